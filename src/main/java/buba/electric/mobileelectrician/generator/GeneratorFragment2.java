/*
 * Lets the user edit one stored generator load entry: its name, power, power factor, starting
 * value, count and unit index. onActivityCreated finds the views and attaches this fragment as
 * text watcher, then initViews loads the row for the "Id" argument, fills the form and wires the
 * buttons. After initViews sets the ready flag, every text change or spinner selection runs
 * updateResult, which validates the form, enables or disables OK and shows
 * ReportBuilder.calculateLoad's result. OK writes the form back over the same row. OK and Cancel
 * then show the list fragment in the multi-pane layout or finish the activity otherwise.
 */
package buba.electric.mobileelectrician.generator;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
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
import android.widget.TextView;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.cost.CostNameEdit;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

public class GeneratorFragment2 extends ElectricKeyboardFragment implements TextWatcher {

    private TextView powerText;
    private ElMyEdit wattEdit;
    private ElMyEdit countEdit;
    private ElMyEdit cosEdit;
    private ElMyEdit startEdit;
    private ElMySpinner unitSpinner;
    private Button okButton;

    private GeneratorDatabase dbHelper = null;

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    /**
     * Power-factor text captured just before each edit while that field is focused, so
     * onTextChanged can put it back when a value above 1 is typed.
     */
    private String lastCosText;

    private boolean twoPane = false;

    /**
     * Row id read from the "Id" argument; used both to load the entry and as the row id of the
     * entry written by save.
     */
    private long generatorId = 0;

    private NumberFormatter formatter = new NumberFormatter();

    private View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (keyContent != null && keyContent.getVisibility() == View.VISIBLE) {
                hideKeyboard();
            }
            // Returning false lets the touch still reach the field, so it gets focus and cursor
            // placement after the custom keyboard is hidden.
            return false;
        }
    };

    /**
     * Stays false until initViews has filled every field, so the setText calls made while loading
     * don't trigger updateResult on a half-filled form.
     */
    private boolean ready = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.generator_data;
    }

    private void save() {
        // The helper is created again when absent or closed, because save closes it after each
        // update and onDestroy closes it too.
        if(dbHelper == null || !dbHelper.isOpen()) {
            dbHelper = new GeneratorDatabase(getActivity());
        }

        dbHelper.update(collectInput());
        dbHelper.close();

        if(twoPane) {
            showGeneratorList();
        }
        else {
            getActivity().finish();
        }
    }

    private void updateResult() {
        GeneratorEntry entry = collectInput();

        // A result of -1.0 leaves the previous text in powerText; any other value is formatted
        // with two decimals and the power unit.
        if(!hasInvalidValue(entry)) {
            okButton.setEnabled(true);

            double result = ReportBuilder.calculateLoad(entry);

            if(result != -1.0) {
                powerText.setText(formatter.formatWithUnit(result, getResources().getString(R.string.power_ed), 2));
            }
        }
        else if(entry != null && hasInvalidValue(entry)) {
            // When any field is invalid the shown load is zero and OK is disabled, so save can't
            // run with these values.
            powerText.setText("0 " + getResources().getString(R.string.cost_kW_name));
            okButton.setEnabled(false);
        }
    }

    private GeneratorEntry collectInput() {
        GeneratorEntry entry = new GeneratorEntry();
        entry.setRowId(generatorId);

        // An empty name is stored as the fixed placeholder title rather than an empty string.
        if(nameEdit.getText().toString().length() == 0)
            entry.setTitle("Not name");
        else
            entry.setTitle(nameEdit.getText().toString());

        entry.setPower(wattEdit.getText().toString());
        entry.setStart(startEdit.getText().toString());

        int count;
        try {
            count = Integer.parseInt(countEdit.getText().toString());
        } catch (NumberFormatException ex) {
            // An empty or non-integer count becomes 0, which hasInvalidValue then rejects.
            count = 0;
        }
        entry.setCount(count);
        entry.setCos(cosEdit.getText().toString());

        entry.setEdLoad(unitSpinner.getSelectedItemPosition());

        return entry;
    }

    private void initViews(View parent) {
        if(dbHelper == null || !dbHelper.isOpen()) {
            dbHelper = new GeneratorDatabase(getActivity());
        }

        // Whatever the database returns for generatorId supplies the values that start the form.
        GeneratorEntry entry = dbHelper.getById(generatorId);

        nameEdit.setText(entry.getTitle());
        if(!twoPane) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(nameEdit.getText().toString());
        }

        nameEdit.requestFocus();
        nameEdit.setSelection(entry.getTitle().length());
        wattEdit.setText(entry.getPower());
        startEdit.setText(entry.getStart());
        cosEdit.setText(entry.getCos());

        String count;
        // A count of 0 or less is shown as an empty field instead of "0".
        if(entry.getCount() > 0) {
            count = String.valueOf(entry.getCount());
        }
        else {
            count = "";
        }
        countEdit.setText(count);

        String[] unitList = getResources().getStringArray(R.array.gen_ed_w);
        ArrayAdapter<String> spinnerAdapter = new StringArrayAdapter(getActivity(), unitList);

        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        unitSpinner.setAdapter(spinnerAdapter);

        // The stored unit index is selected before the listener is attached; later selections
        // recompute the result.
        unitSpinner.setSelection(entry.getEdLoad());
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });


        Button clearButton = (Button) parent.findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                wattEdit.setText("");
                cosEdit.setText("");
                countEdit.setText("");
                startEdit.setText("");

                wattEdit.requestFocus();
            }
        });

        ImageView latest = (ImageView) parent.findViewById(R.id.gen_btn_new);
        latest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(keyContent.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                }

                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(getResources().getString(R.string.cost_typical_name));

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);

                String[] elem = getResources().getStringArray(R.array.select_consumer);
                for(String str: elem)
                    arrayAdapter.add(str);

                dialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.buttons_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The clicked position indexes the select_consumer array, the same array that
                // filled this adapter in order.
                dialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        selectTypicalConsumer(item);
                        dialog.dismiss();
                    }
                });
                dialog = dialogBuilder.show();
            }

        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        Button escButton = (Button) parent.findViewById(R.id.button_cancel);
        escButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(twoPane) {
                    showGeneratorList();
                }
                else {
                    getActivity().finish();
                }
            }
        });

        // Set only after every field and the spinner hold the loaded values; the following call
        // then shows the result for them.
        ready = true;

        updateResult();
    }

    // Fills the form with the chosen typical consumer and its power
    private void selectTypicalConsumer(int index) {
        String[] elemName = getResources().getStringArray(R.array.select_consumer);
        String[] elemPower = getResources().getStringArray(R.array.select_consumer_power);

        // elemName and elemPower are read as parallel arrays, so the power array needs at least as
        // many entries as the name array. Each setText here also runs afterTextChanged and so
        // updateResult.
        nameEdit.setText(elemName[index]);
        wattEdit.setText(elemPower[index]);
        cosEdit.setText("");
        // With count 1 and power filled, the form still stays invalid until the cleared power
        // factor and start fields get positive values.
        countEdit.setText("1");
        startEdit.setText("");
        unitSpinner.setSelection(0);


        nameEdit.requestFocus();
        nameEdit.setSelection(nameEdit.getText().length());
    }

    /**
     * True when any of the four numeric values is empty, unparsable, zero or negative. Example:
     * power "5", cos "0.8", start "2", count 0 gives true, because "0" parses to 0 ≤ 0.
     */
    public boolean hasInvalidValue(GeneratorEntry entry) {
        return (isNonPositive(entry.getPower()) ||
                isNonPositive(entry.getCos()) ||
                isNonPositive(entry.getStart()) ||
                isNonPositive(String.valueOf(entry.getCount())));
    }


    @Override
    public void afterTextChanged(Editable s) {
        if(ready) {
            updateResult();
        }

        // The action-bar title follows the name only while the name field is focused, so
        // programmatic changes to other fields leave the title alone.
        if(!twoPane && nameEdit.isFocused()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(nameEdit.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This watcher is shared by all five text fields; the focus check limits the snapshot to
        // edits made while the power-factor field is focused.
        if(ready && cosEdit != null && cosEdit.isFocused()) {
            lastCosText = cosEdit.getText().toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A power factor above 1 is rejected by restoring the previous text
        if(ready && cosEdit != null && cosEdit.isFocused() &&
                !isNonPositive(cosEdit.getText().toString()) && Float.parseFloat(cosEdit.getText().toString()) > 1f) {
           // Example: with "1" in the field, typing "2" gives "12", which is above 1, so the text
           // reverts to "1". The isNonPositive test runs first, so parseFloat is only reached for
           // text that already parsed as a positive number.
           cosEdit.setText(lastCosText);
           // After setText the cursor is moved to the end so typing continues after the restored
           // text.
           cosEdit.setSelection(cosEdit.getText().length());
        }
    }

    public void showGeneratorList() {
        GeneratorFragment fragment = new GeneratorFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The list fragment takes this fragment's place in the calculation_fragment container.
        transaction.replace(R.id.calculation_fragment, fragment);
        transaction.commit();
    }

    @Override
    public boolean isNonPositive(String str) {
        boolean result;
        try {
            // Example: "0.0" and "-3" give true, "0.5" gives false; empty text or a lone "."
            // throws and is also treated as non-positive.
            result = Double.parseDouble(str) <= 0;
        }
        catch (NumberFormatException e) {
            result = true;
        }

        return result;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getResources().getBoolean(R.bool.has_three_panes)) {
            // When the has_three_panes resource is true, twoPane is set and the list is shown in
            // place of finishing the activity.
            twoPane = true;
        }

        okButton = (Button) getView().findViewById(R.id.button_ok);
        // OK starts disabled; only updateResult enables it, once every value is valid.
        okButton.setEnabled(false);

        powerText = (TextView) getView().findViewById(R.id.gen_power_result);

        nameEdit = (CostNameEdit) getView().findViewById(R.id.gen_name_new);
        nameEdit.addTextChangedListener(this);
        nameEdit.setOnTouchListener(hideKeyboardListener);

        wattEdit = (ElMyEdit) getView().findViewById(R.id.gen_et_watt);
        wattEdit.addTextChangedListener(this);
        // TYPE_NULL keeps the system soft keyboard from opening for this field; touches go to
        // keyTouchListener instead.
        wattEdit.setInputType(InputType.TYPE_NULL);
        wattEdit.setOnTouchListener(keyTouchListener);
        wattEdit.setOnFocusChangeListener(focusListener);
        wattEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        cosEdit = (ElMyEdit) getView().findViewById(R.id.gen_et_cos);
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.addTextChangedListener(this);
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        startEdit = (ElMyEdit) getView().findViewById(R.id.gen_et_start);
        startEdit.addTextChangedListener(this);
        startEdit.setInputType(InputType.TYPE_NULL);
        startEdit.setOnTouchListener(keyTouchListener);
        startEdit.setOnFocusChangeListener(focusListener);
        startEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        countEdit = (ElMyEdit) getView().findViewById(R.id.gen_et_count);
        countEdit.addTextChangedListener(this);
        countEdit.setInputType(InputType.TYPE_NULL);
        countEdit.setOnTouchListener(keyTouchListener);
        countEdit.setOnFocusChangeListener(focusListener);
        // Count gets a different filter from the decimal fields; collectInput reads it with
        // Integer.parseInt.
        countEdit.setFilters(new InputFilter[]{new DigitInputFilter()});

        // The spinner has no text watcher; its changes reach updateResult through the item
        // listener set in initViews.
        unitSpinner = (ElMySpinner) getView().findViewById(R.id.gen_ed_watt);

        Bundle args = getArguments();
        // A missing "Id" key yields 0 from getLong.
        generatorId = args.getLong("Id");

        // Runs last because initViews fills every view found above and calls updateResult on them.
        initViews(getView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(dbHelper != null){
            // Closes the database helper in case it is still open when the fragment is destroyed.
            dbHelper.close();
        }

        if(dialog != null) {
            // A typical-consumer dialog that is still open is closed here when the fragment is
            // destroyed.
            dialog.cancel();
            dialog.dismiss();
        }
    }

}
