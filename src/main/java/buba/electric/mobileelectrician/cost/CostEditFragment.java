/*
 * Edits one stored cost entry: it reads the entry from CostDatabase by the id passed in the
 * fragment arguments, fills six text fields and three spinners, and recomputes the energy and
 * money figures whenever text or a spinner selection changes. The TextWatcher callbacks snapshot
 * the cos, days and work values before an edit, revert edits that go over a limit, and then call
 * updateCost, which enables OK only when isIncomplete finds nothing missing. OK writes buildData()
 * back to the store, and both OK and Cancel then pass through saveAndClose. The ready flag holds
 * back all recalculation until loading in applyTypeface has finished.
 */
package buba.electric.mobileelectrician.cost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

public class CostEditFragment extends ElectricKeyboardFragment implements TextWatcher {
    private ElMySpinner workSpinner;
    private SharedPreferences sharedPreferences;
    private Button okButton;
    private TextView loadCostText;
    private TextView manyCostText;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    private ElMyEdit cosEdit;
    private ElMyEdit daysEdit;
    private ElMyEdit workEdit;
    private ElMyEdit wattEdit;
    private ElMyEdit countEdit;
    private ElMyEdit voltEdit;

    private LinearLayout cosLayout;
    private LinearLayout voltLayout;

    private ElMySpinner wattSpinner;
    private ElMySpinner typeSpinner;

    /**
     * Values captured in beforeTextChanged for the focused field, so onTextChanged can put them
     * back when a new value goes over its limit.
     */
    private String lastCos, lastDays, lastWork;

    private CostDatabase store = null;

    /**
     * Taken from the has_three_panes boolean resource; it decides whether closing swaps fragments
     * or finishes the activity, and whether the action bar title is updated.
     */
    private boolean threePanes = false;

    /**
     * Price per unit read from the "Many" argument; the money label shows the computed energy
     * value multiplied by it.
     */
    private double many = 0.0;
    private long costId = 0;
    /**
     * Replaced in onActivityCreated by the "ed_cost" argument.
     */
    private String currency = "€";

    /**
     * Stays false while applyTypeface fills the fields, so the text watcher does not recalculate
     * or clamp on every loading setText call.
     */
    private boolean ready = false;

    /**
     * Sets the layout resource for the keyboard base class and opens the private preferences file
     * that saveAndClose writes to.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.cost_data;
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.cost_save_name), Activity.MODE_PRIVATE);
    }

    /**
     * Finds every view before reading the arguments, and only then calls applyTypeface, because
     * that method needs both the views and costId. getArguments() must be non-null and carry
     * "Many", "Id" and "ed_cost", or reading the bundle throws.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }

        okButton = getView().findViewById(R.id.button_ok);
        okButton.setEnabled(false);

        nameEdit = getView().findViewById(R.id.cost_name_new);
        nameEdit.addTextChangedListener(this);
        nameEdit.setOnTouchListener(touchListener);

        wattEdit = getView().findViewById(R.id.cost_et_watt);
        wattEdit.addTextChangedListener(this);
        // TYPE_NULL keeps the system soft keyboard from opening for the numeric fields, which are
        // driven through keyTouchListener and focusListener instead.
        wattEdit.setInputType(InputType.TYPE_NULL);
        wattEdit.setOnTouchListener(keyTouchListener);
        wattEdit.setOnFocusChangeListener(focusListener);
        wattEdit.setFilters(new InputFilter[]{ new DecimalInputFilter2() });

        voltEdit = getView().findViewById(R.id.cost_et_volt);
        voltEdit.setInputType(InputType.TYPE_NULL);
        voltEdit.setOnTouchListener(keyTouchListener);
        voltEdit.setOnFocusChangeListener(focusListener);
        voltEdit.addTextChangedListener(this);
        voltEdit.setFilters(new InputFilter[]{ new DecimalInputFilter2() });

        cosEdit = getView().findViewById(R.id.cost_et_cos);
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.addTextChangedListener(this);
        cosEdit.setFilters(new InputFilter[]{ new DecimalInputFilter2() });

        countEdit = getView().findViewById(R.id.cost_et_count);
        countEdit.addTextChangedListener(this);
        countEdit.setInputType(InputType.TYPE_NULL);
        countEdit.setOnTouchListener(keyTouchListener);
        countEdit.setOnFocusChangeListener(focusListener);
        // Count alone takes a digit filter; the other numeric fields use the decimal filter.
        countEdit.setFilters(new InputFilter[]{ new DigitInputFilter() });

        workEdit = getView().findViewById(R.id.cost_et_work);
        workEdit.setInputType(InputType.TYPE_NULL);
        workEdit.setOnTouchListener(keyTouchListener);
        workEdit.setOnFocusChangeListener(focusListener);
        workEdit.addTextChangedListener(this);
        workEdit.setFilters(new InputFilter[]{ new DecimalInputFilter2() });

        daysEdit = getView().findViewById(R.id.cost_et_days);
        daysEdit.setInputType(InputType.TYPE_NULL);
        daysEdit.setOnTouchListener(keyTouchListener);
        daysEdit.setOnFocusChangeListener(focusListener);
        daysEdit.addTextChangedListener(this);
        daysEdit.setFilters(new InputFilter[]{ new DecimalInputFilter2() });

        cosLayout = getView().findViewById(R.id.cost_ll_cos);
        voltLayout = getView().findViewById(R.id.cost_ll_volt);

        wattSpinner = getView().findViewById(R.id.cost_ed_watt);
        typeSpinner = getView().findViewById(R.id.cost_ed_type);
        workSpinner = getView().findViewById(R.id.cost_ed_work);

        loadCostText = getView().findViewById(R.id.cost_load_custom);
        manyCostText = getView().findViewById(R.id.cost_many_custom);

        Bundle bundle = getArguments();
        many = bundle.getDouble("Many");
        costId = bundle.getLong("Id");
        currency = bundle.getString("ed_cost");

        applyTypeface(getView());
    }

    /**
     * Used only on the name field: a touch there hides the custom numeric keyboard if it is
     * showing. Returning false lets the normal touch handling go on, so the field still gets focus
     * and the cursor.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(keyContent != null && keyContent.getVisibility() == View.VISIBLE) {
                hideKeyboard();
            }
            return false;
        }
    };

    /**
     * Builds an entry from the current inputs; when it is complete, the energy value from
     * CostReport.elementCost is shown with 2 decimals and multiplied by many for the money label.
     * For example, a result of 3.5 with many = 0.2 shows 0.70 followed by the currency. If
     * elementCost returns -1.0, both labels keep their previous text while OK is still enabled.
     */
    private void updateCost() {
        CostItem ci = buildData();
        if(!isIncomplete(ci)) {
            okButton.setEnabled(true);
            double c = CostReport.elementCost(ci);
            if(c != -1.0) {
                loadCostText.setText(NumberFormatter.formatValue(c, 2)
                        + " " + getResources().getString(R.string.cost_kW_name));
                manyCostText.setText(NumberFormatter.formatValue(c * many, 2) + " " + currency);
            }
        } else if(ci != null && isIncomplete(ci)) {
            loadCostText.setText("0" + " " + getResources().getString(R.string.cost_kW_name));
            manyCostText.setText("0" + " " + currency);
            okButton.setEnabled(false);
        }
    }

    /**
     * Produces an entry from what is on screen, keeping the id of the entry being edited so
     * store.update overwrites that row. Numeric values are kept as the raw field strings, and
     * spinners are stored as positions.
     */
    private CostItem buildData()  {
        CostItem ci = new CostItem();
        ci.setId(costId);
        if(nameEdit.getText().toString().length() == 0) {
            // An empty name is saved as the placeholder "Not name", not as an empty string.
            ci.setName("Not name");
        } else {
            ci.setName(nameEdit.getText().toString());
        }
        ci.setLoad(wattEdit.getText().toString());
        ci.setVoltage(voltEdit.getText().toString());
        ci.setCos(cosEdit.getText().toString());
        ci.setCount(countEdit.getText().toString());
        ci.setWork(workEdit.getText().toString());
        ci.setDays(daysEdit.getText().toString());
        ci.setPosLoad(wattSpinner.getSelectedItemPosition());
        ci.setPosType(typeSpinner.getSelectedItemPosition());
        ci.setPosWork(workSpinner.getSelectedItemPosition());
        // A non-positive rate is stored as an empty string.
        ci.setCost(many > 0.0 ? String.valueOf(many) : "");
        return ci;
    }

    /**
     * Runs the same checks as isIncomplete, but reads the screen directly: cos and voltage count
     * only while their rows are visible, which the load spinner arranges for positions 2 and 3.
     */
    private boolean hasEmptyFields() {
        if((cosLayout.getVisibility() == View.VISIBLE && isNonPositive(cosEdit.getText().toString())) ||
                (voltLayout.getVisibility() == View.VISIBLE && isNonPositive(voltEdit.getText().toString()))
                || isNonPositive(daysEdit.getText().toString())
                || isNonPositive(workEdit.getText().toString())
                || isNonPositive(countEdit.getText().toString())
                || isNonPositive(wattEdit.getText().toString())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the current rate under "many_cost" with apply(), which writes asynchronously. A
     * three-pane layout then swaps in the cost list fragment, and any other layout finishes the
     * hosting activity.
     */
    private void saveAndClose() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("many_cost", many > 0.0 ? String.valueOf(many) : "");
        editor.apply();
        if(threePanes) {
            getClipboardText();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Despite its name, this loads the entry for costId, fills every field, sets up the three
     * spinners and all button handlers, and finally sets ready and runs the first calculation. The
     * database is reopened here if it is null or closed.
     */
    private void applyTypeface(View mainView) {
        if(store == null || !store.isOpen()) {
            store = new CostDatabase(getActivity());
        }
        CostItem ci = store.findById(costId);

        nameEdit.setText(ci.getName());
        if(!threePanes) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(nameEdit.getText().toString());
        }
        nameEdit.requestFocus();
        // Puts the cursor after the loaded name.
        nameEdit.setSelection(ci.getName().length());

        wattEdit.setText(ci.getLoad());
        voltEdit.setText(ci.getVoltage());
        cosEdit.setText(ci.getCos());
        countEdit.setText(ci.getCount());
        workEdit.setText(ci.getWork());
        daysEdit.setText(ci.getDays());
        final String items1[] = getResources().getStringArray(R.array.cost_ed_power);
        ArrayAdapter<String> spinnerArrayAdapter1 = new StringArrayAdapter(getActivity(), items1);
        spinnerArrayAdapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        wattSpinner.setAdapter(spinnerArrayAdapter1);
        // Restoring saved positions triggers the selection listeners once the spinners lay out,
        // which also sets the cos and voltage visibility to match the stored load unit.
        wattSpinner.setSelection(ci.getPosLoad());
        wattSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // cos and voltage are only needed for the load units at positions 2 and 3
                if(position == 2 || position == 3) {
                    cosLayout.setVisibility(View.VISIBLE);
                    voltLayout.setVisibility(View.VISIBLE);
                    cosEdit.setFocusable(true);
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusableInTouchMode(true);
                    voltEdit.setFocusable(true);
                    voltEdit.setEnabled(true);
                    voltEdit.setFocusableInTouchMode(true);
                } else {
                    cosLayout.setVisibility(View.GONE);
                    voltLayout.setVisibility(View.GONE);
                    // Turning focus and enabled off together keeps hidden fields from taking focus
                    // or keyboard input.
                    cosEdit.setFocusable(false);
                    cosEdit.setEnabled(false);
                    cosEdit.setFocusableInTouchMode(false);
                    voltEdit.setFocusable(false);
                    voltEdit.setEnabled(false);
                    voltEdit.setFocusableInTouchMode(false);
                }
                updateCost();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        final String items2[] = getResources().getStringArray(R.array.cost_ed_type);
        ArrayAdapter<String> spinnerArrayAdapter2 = new StringArrayAdapter(getActivity(), items2);
        spinnerArrayAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeSpinner.setAdapter(spinnerArrayAdapter2);
        typeSpinner.setSelection(ci.getPosType());
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                updateCost();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        final String items3[] = getResources().getStringArray(R.array.cost_ed_work);
        ArrayAdapter<String> spinnerArrayAdapter3 = new StringArrayAdapter(getActivity(), items3);
        spinnerArrayAdapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
        workSpinner.setAdapter(spinnerArrayAdapter3);
        workSpinner.setSelection(ci.getPosWork());
        workSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // An empty or unparsable field leaves w at 0, so nothing is clamped.
                double w = 0.0;
                try {
                    w = Double.parseDouble(workEdit.getText().toString());
                } catch (NumberFormatException ignored) {}
                // clamp the working time to the maximum of the selected unit
                if(position == 0 && w >= 24.0) {
                    // Example: working time "30" with position 0 selected becomes "24". That
                    // setText runs the watcher again, which recalculates.
                    workEdit.setText("24");
                }
                if(position == 1 && w >= 1440.0) {
                    workEdit.setText("1440");
                }
                updateCost();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        ImageView btnManyLoad = mainView.findViewById(R.id.cost_btn_new);
        btnManyLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // keyContent is read here without the null check used in touchListener.
                if(keyContent.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                }

                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(getResources().getString(R.string.cost_typical_name));

                // The dialog list is filled from select_consumer in array order, so the tapped row
                // index matches the same index in focusInputByTag.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
                String[] list = getResources().getStringArray(R.array.select_consumer);
                for (String l : list) {
                    adapter.add(l);
                }
                dialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.buttons_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                });
                dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        focusInputByTag(which);
                        dialog.dismiss();
                        return;
                    }
                });
                dialog = dialogBuilder.show();
            }
        });

        Button btnClear = mainView.findViewById(R.id.button_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each cleared field fires afterTextChanged, so the labels drop to 0 and OK is
                // disabled.
                wattEdit.setText("");
                voltEdit.setText("");
                cosEdit.setText("");
                countEdit.setText("");
                workEdit.setText("");
                daysEdit.setText("");
                nameEdit.setText("");
                nameEdit.requestFocus();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The fields are checked again at click time, so a click is ignored whenever a
                // required value is missing or not positive.
                if(!hasEmptyFields()) {
                    if(store == null || !store.isOpen()) {
                        store = new CostDatabase(getActivity());
                    }
                    store.update(buildData());
                    saveAndClose();
                } else {
                    return;
                }
            }
        });

        Button btnCancel = mainView.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel writes nothing to the database but still saves the rate and closes like
                // OK does.
                saveAndClose();
            }
        });

        // Set only after all fields and listeners are in place; the one updateCost call that
        // follows then shows the loaded entry's figures.
        ready = true;
        updateCost();
    }

    /**
     * Fills the form from a preset consumer: the name and power come from two parallel resource
     * arrays, both indexed by the dialog row, so select_consumer_power must have at least as many
     * items as select_consumer. Cos and count reset to 1, while voltage, work time and days are
     * cleared, so OK stays disabled until work time and days are entered.
     */
    private void focusInputByTag(int tag) {
        String nameArray[] = getResources().getStringArray(R.array.select_consumer);
        String powerArray[] = getResources().getStringArray(R.array.select_consumer_power);
        nameEdit.setText(nameArray[tag]);
        wattEdit.setText(powerArray[tag]);
        voltEdit.setText("");
        cosEdit.setText("1");
        countEdit.setText("1");
        workEdit.setText("");
        daysEdit.setText("");
        wattSpinner.setSelection(0);
        typeSpinner.setSelection(0);
        workSpinner.setSelection(0);
        nameEdit.requestFocus();
        nameEdit.setSelection(nameEdit.getText().length());
    }

    /**
     * An entry is incomplete when load, count, work time or days is missing, not a number, or not
     * positive. Cos and voltage are checked only for load positions 2 and 3; for example, position
     * 0 with an empty cos still counts as complete.
     */
    public boolean isIncomplete(CostItem ci) {
        return isNonPositive(ci.getLoad()) || isNonPositive(ci.getCount())
                || isNonPositive(ci.getWork()) || isNonPositive(ci.getDays())
                || ((ci.getPosLoad() == 2 || ci.getPosLoad() == 3)
                    && (isNonPositive(ci.getCos()) || isNonPositive(ci.getVoltage())));
    }

    /**
     * Snapshots the text of whichever limited field has focus just before it changes;
     * onTextChanged restores this snapshot to undo an edit that goes too far.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if(ready) {
            if (cosEdit != null && cosEdit.isFocused()) {
                lastCos = cosEdit.getText().toString();
            }
            if (daysEdit != null && daysEdit.isFocused()) {
                lastDays = daysEdit.getText().toString();
            }
            if (workEdit != null && workEdit.isFocused()) {
                lastWork = workEdit.getText().toString();
            }
        }
    }

    // restores the previous text when a value exceeds its allowed maximum
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(ready) {
            if (cosEdit != null && cosEdit.isFocused()) {
                // Parsing is reached only after isNonPositive has parsed the text as a number, so
                // parseFloat will not throw here.
                if (!isNonPositive(cosEdit.getText().toString())) {
                    float data = Float.parseFloat(cosEdit.getText().toString());
                    if (data > 1) {
                        // Example: cos "1" with a "2" typed becomes "12", which is more than 1, so
                        // it goes back to "1" and the cursor moves to the end. The restored text
                        // is within range, so the nested watcher call does not revert it again.
                        cosEdit.setText(lastCos);
                        cosEdit.setSelection(cosEdit.getText().length());
                    }
                }
            }
            if (daysEdit != null && daysEdit.isFocused()) {
                if (!isNonPositive(daysEdit.getText().toString())) {
                    float data = Float.parseFloat(daysEdit.getText().toString());
                    // Days are limited to 31.
                    if (data > 31) {
                        daysEdit.setText(lastDays);
                        daysEdit.setSelection(daysEdit.getText().length());
                    }
                }
            }
            if (workEdit != null && workEdit.isFocused()) {
                if (!isNonPositive(workEdit.getText().toString())) {
                    float data = Float.parseFloat(workEdit.getText().toString());
                    if (workSpinner != null) {
                        int position = workSpinner.getSelectedItemPosition();
                        // The limit depends on the work spinner: 24 for position 0 and 1440 for
                        // position 1. Other positions have no limit here.
                        if ((position == 0 && data > 24) || (position == 1 && data > 1440)) {
                            workEdit.setText(lastWork);
                            workEdit.setSelection(workEdit.getText().length());
                        }
                    }
                }
            }
        }
    }

    /**
     * Recalculates after every edit once loading is done. Outside three-pane layouts, changes to
     * the focused name field are mirrored into the action bar title.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(ready) {
            updateCost();
        }
        if(!threePanes && nameEdit.isFocused()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(nameEdit.getText().toString());
        }
    }

    /**
     * Despite its name, this replaces the calculation_fragment container with a new CostFragment,
     * which takes the editor off screen. commit() runs the transaction asynchronously.
     */
    public void getClipboardText() {
        CostFragment costFragment = new CostFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.calculation_fragment, costFragment);
        fragmentTransaction.commit();
    }

    /**
     * Treats empty or non-numeric text as missing by returning true; "0" and negative numbers also
     * give true.
     */
    @Override
    public boolean isNonPositive(String str) {
        try {
            return Double.parseDouble(str) <= 0;
        } catch (NumberFormatException nfe) {
            return true;
        }
    }

    /**
     * Closes the database opened in applyTypeface or in the OK handler, and closes the preset
     * dialog if one was shown, so neither outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(store != null) {
            store.close();
        }
        if(dialog != null) {
            dialog.cancel();
            dialog.dismiss();
        }
    }
}
