/*
 * Computes a cable length from the load current, the allowed loss, the voltage, the power factor
 * and a table value for the chosen size, insulation and material, and shows it in metres and feet
 * with a rounded conductor temperature. Every spinner, edit field and radio is wired in
 * onActivityCreated to listeners that funnel into calculate. calculate parses the fields, takes
 * factors from WireTable and formulas from NumberFormatter, and caches formatted result strings in
 * fields. buildReport turns those cached strings plus the live widget text into an HTML page that
 * the "more" button hands on. The size and temperature lists are rebuilt when material or
 * insulation change, and the inputs round-trip through a private SharedPreferences file between
 * onPause and onStart.
 */
package buba.electric.mobileelectrician.cec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own TextWatcher, but it is registered only on the loss field and the
 * bundling-count field. For those two fields a text change just recalculates; the power, current,
 * voltage, cos and user fields get their own anonymous watchers below.
 */
public class MaxCableLengthFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Set once from the has_three_panes boolean resource; the "more" button uses it to choose
     * between swapping a CommentFragment into this screen and starting MainCalcActivity.
     */
    private boolean hasThreePanes = false;
    /**
     * Reset to false at the start of every edited calculation and set to true when the entered
     * current is strictly above the derated current; buildReport reads it to colour rows red and
     * switch to the maximum labels.
     */
    private boolean overloaded = false;

    /**
     * Replaced with a fresh instance in onStart, so any state it keeps between calls starts over
     * each time the screen is shown.
     */
    private NumberFormatter formulas = new NumberFormatter();
    private WireTable tables = new WireTable();
    private ArrayAdapter<String> tempAdapter = null;
    private ElMySpinner whoSpinner = null;
    private ElMySpinner insulationSpinner = null;
    private ElMySpinner materialSpinner = null;
    private ElMySpinner tempSpinner = null;
    private ElMySpinner sortSpinner = null;
    private ElMySpinner dropSpinner = null;
    private ElMyEdit currentEdit6 = null;
    private ElMyEdit powerEdit = null;
    private ElMyEdit cosEdit = null;
    private ElMyEdit voltageEdit = null;
    private ElMyEdit lossEdit = null;
    private ElMyEdit onpEdit = null;
    private ElMyEdit userEdit = null;
    /**
     * The radio click handlers and the clear button always set these two to opposite values;
     * onStart restores each one from its own key. They decide which of the current and power
     * fields is typed into and which one is derived from the other.
     */
    private boolean powerByCurrent = true;
    private boolean powerByPower = false;
    private ElMySpinner sizeSpinner = null;
    private ArrayAdapter<String> sizeAdapter = null;

    /**
     * These formatted result strings are written only by a successful calculate and are read by
     * buildReport, so a report shows the last successful calculation.
     */
    private String ampResult = "";
    private String powerResult = "";
    /**
     * A value of zero makes buildReport leave its row empty.
     */
    private double shortCircuitCurrent = 0;
    /**
     * The default of 30 is only what the report would show before the first successful calculation
     * overwrites it.
     */
    private double conductorTemp = 30;
    /**
     * The last temperature and bundling factors used by calculate; buildReport prints them as they
     * are.
     */
    private double tempCorrection = 1.0;
    private double onpCorrection = 1.0;
    private double userFactor = 1.0;
    private String resistanceResult = "";
    private String reactanceResult = "";
    private String lengthResult = "";
    /**
     * stateStore keeps this screen's inputs under the keys written in onPause. defaultPrefs holds
     * app-wide settings that are read here only to fill the cable resistance rows of the report.
     */
    private SharedPreferences stateStore;
    private RadioButton currentRadio;
    private RadioButton powerRadio;
    private LinearLayout overloadPanel;
    private TextView ampText;
    private TextView resultText;
    private InputError errorBar;
    private Button moreButton;
    private SharedPreferences defaultPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout resource is chosen here, after super.onCreate has run.
        layoutId = R.layout.csa_max_len;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A private preferences file, named by a string resource, that is separate from the
        // default preferences; onStart reads it and onPause writes it.
        stateStore = getActivity().getSharedPreferences(getString(R.string.csal_save_name), Context.MODE_PRIVATE);
    }

    /**
     * Left empty because recalculation happens in onTextChanged as soon as the text changes.
     */
    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onStart() {
        // Restoring is done in an order that matters. The spinner indices come first. Then the
        // temperature and size lists are rebuilt for the saved insulation and material. Only after
        // that is the saved size index applied, so it points into the rebuilt list and not the
        // initial default list.
        super.onStart();
        formulas = new NumberFormatter();
        powerByCurrent = stateStore.getBoolean("rbi", true);
        powerByPower = stateStore.getBoolean("rbp", false);
        whoSpinner.setSelection(stateStore.getInt("who", 0));
        insulationSpinner.setSelection(stateStore.getInt("type", 0));
        materialSpinner.setSelection(stateStore.getInt("mat", 0));
        sortSpinner.setSelection(stateStore.getInt("sort", 0));
        dropSpinner.setSelection(stateStore.getInt("edd", 0));
        // fillTempOptions clamps the saved temperature index to the length of the list it
        // rebuilds, so an index saved for a longer list can't select past the end.
        fillTempOptions(stateStore.getInt("type", 0), stateStore.getInt("temp", 0));
        // Passes true so the size list is rebuilt whatever the inherited edited flag is; onPause
        // has just cleared that flag.
        fillSizes(stateStore.getInt("mat", 0), stateStore.getInt("type", 0), true);
        sizeSpinner.setSelection(stateStore.getInt("sec", 0));

        // The enabled and focusable states come from the same saved radio flags, so only the field
        // of the checked mode can take input; the other field is filled by the watchers.
        powerRadio.setChecked(stateStore.getBoolean("rbp", false));
        powerEdit.setEnabled(stateStore.getBoolean("rbp", false));
        powerEdit.setFocusable(stateStore.getBoolean("rbp", false));
        powerEdit.setFocusableInTouchMode(stateStore.getBoolean("rbp", false));
        currentRadio.setChecked(stateStore.getBoolean("rbi", true));
        currentEdit6.setEnabled(stateStore.getBoolean("rbi", true));
        currentEdit6.setFocusable(stateStore.getBoolean("rbi", true));
        currentEdit6.setFocusableInTouchMode(stateStore.getBoolean("rbi", true));


        // Text is restored last. Missing keys give empty current, power, voltage and cos fields,
        // which keep calculate on the error bar, while loss and bundling default to "3" and the
        // user factor to "1".
        cosEdit.setText(stateStore.getString("cos", ""));
        currentEdit6.setText(stateStore.getString("i", ""));
        powerEdit.setText(stateStore.getString("p", ""));
        lossEdit.setText(stateStore.getString("loss", "3"));
        voltageEdit.setText(stateStore.getString("u", ""));
        onpEdit.setText(stateStore.getString("onp", "3"));
        userEdit.setText(stateStore.getString("user", "1"));

        lossEdit.requestFocus();
        // Called with true so the restored inputs give results at once; the listener callbacks
        // triggered by the restore pass the edited flag and do nothing while it is false.
        calculate(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The resource may only ever turn the flag on; it stays false when the boolean is false.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        View rootView = getView();
        assert rootView != null;

        ((Button) getView().findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // edited is cleared first, so the calculate(edited) calls fired by the following
                // setText and setSelection changes return without computing anything.
                edited = false;
                powerByCurrent = true;
                powerByPower = false;
                // Resets the screen to current mode: the power field is emptied and locked, and
                // the current field is emptied and made editable.
                powerEdit.setFocusable(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setText("");
                powerRadio.setChecked(false);

                currentEdit6.setFocusable(true);
                currentEdit6.setEnabled(true);
                currentEdit6.setFocusableInTouchMode(true);
                currentEdit6.setText("");
                currentRadio.setChecked(true);

                onpEdit.setText("3");
                userEdit.setText("1");
                cosEdit.setText("");
                voltageEdit.setText("");
                lossEdit.setText("3");

                // Called with true so the copper default size list is restored even though edited
                // is now false; fillTempOptions(0, 0) puts back the csa_temp60 list at its first
                // entry.
                fillSizes(0, 0, true);
                fillTempOptions(0, 0);
                insulationSpinner.setSelection(0);
                whoSpinner.setSelection(0);
                materialSpinner.setSelection(0);
                sortSpinner.setSelection(0);
                tempSpinner.setSelection(0);
                dropSpinner.setSelection(0);
                onpEdit.requestFocus();
                // The reset leaves current, voltage and cos empty, so the old result is hidden and
                // the "more" button is disabled until a new calculation succeeds.
                showInputError();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Starts disabled; only a successful calculate enables it, and showInputError disables it
        // again.
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasThreePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    // The report is built at click time from the cached results and the widget
                    // contents as they are at that moment.
                    args.putString("datacalc", buildReport());
                    args.putString("app", getResources().getString(R.string.maxlen_name));
                    commentFragment.setArguments(args);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.calculation_fragment, commentFragment);
                    // Added to the back stack so that Back returns to this calculator.
                    fragmentTransaction.addToBackStack((String) null);
                    fragmentTransaction.commit();
                } else {
                    Intent moreIntent = new Intent(getActivity(), MainCalcActivity.class);
                    // On a single-pane layout the same report HTML and title go to
                    // MainCalcActivity as extras, together with a fixed category index.
                    moreIntent.putExtra("catIndex", 41);
                    moreIntent.putExtra("datacalc", buildReport());
                    moreIntent.putExtra("app", getResources().getString(R.string.maxlen_name));
                    startActivity(moreIntent);
                }
            }
        });

        errorBar = (InputError) getView().findViewById(R.id.errBar);
        resultText = (TextView) getView().findViewById(R.id.csa_len_max);
        ampText = (TextView) getView().findViewById(R.id.csa_amp_text);
        overloadPanel = (LinearLayout) getView().findViewById(R.id.csallmax_amp);
        // Hidden until calculate finds the current above the derated value.
        overloadPanel.setVisibility(View.GONE);

        cosEdit = (ElMyEdit) getView().findViewById(R.id.csalcosF);
        currentEdit6 = (ElMyEdit) getView().findViewById(R.id.csalediti);
        powerEdit = (ElMyEdit) getView().findViewById(R.id.csaleditp);
        voltageEdit = (ElMyEdit) getView().findViewById(R.id.csalu);
        lossEdit = (ElMyEdit) getView().findViewById(R.id.csaldrop);
        onpEdit = (ElMyEdit) getView().findViewById(R.id.csalonp);

        // TYPE_NULL keeps the system soft keyboard from opening; the fields are wired instead to
        // the inherited touch and focus listeners.
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        currentEdit6.setInputType(InputType.TYPE_NULL);
        currentEdit6.setOnTouchListener(keyTouchListener);
        currentEdit6.setOnFocusChangeListener(focusListener);
        currentEdit6.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        lossEdit.setInputType(InputType.TYPE_NULL);
        lossEdit.setOnTouchListener(keyTouchListener);
        lossEdit.setOnFocusChangeListener(focusListener);
        // The loss and bundling fields use the fragment's own onTextChanged, which only
        // recalculates; unlike the cos, voltage, current and power watchers, it never rewrites
        // another field.
        lossEdit.addTextChangedListener(this);
        lossEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        onpEdit.setInputType(InputType.TYPE_NULL);
        onpEdit.setOnTouchListener(keyTouchListener);
        onpEdit.setOnFocusChangeListener(focusListener);
        onpEdit.addTextChangedListener(this);
        // The bundling count is filtered with DigitInputFilter, while every other numeric field
        // uses DecimalInputFilter2.
        onpEdit.setFilters(new InputFilter[]{new DigitInputFilter()});

        currentRadio = (RadioButton) getView().findViewById(R.id.csalrbi);
        // Both radios get the inherited consumeTouchListener; the mode switch itself is done by
        // the click listeners set further down.
        currentRadio.setOnTouchListener(consumeTouchListener);
        powerRadio = (RadioButton) getView().findViewById(R.id.csalrbp);
        powerRadio.setOnTouchListener(consumeTouchListener);

        materialSpinner = (ElMySpinner) getView().findViewById(R.id.csalspMat);
        ArrayAdapter<String> matAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.wire_select_mat));
        matAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(matAdapter);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new material needs a different size list. fillSizes keeps the same size label
                // when the new list has it, then the result is recalculated.
                fillSizes(position, insulationSpinner.getSelectedItemPosition(), edited);
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sortSpinner = (ElMySpinner) getView().findViewById(R.id.spcsalsort_of_current);
        ArrayAdapter<String> sortAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.short_sort_of_current));
        sortAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setOnTouchListener(consumeTouchListener);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                // Index 2 locks cos at "1". Setting that text fires the cos watcher, which also
                // recalculates. Any other index unlocks the field and leaves its value as it is.
                if (index == 2) {
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                } else {
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }
                // The phase choice changes the conversion formula, so the derived field is
                // recomputed: in current mode power is filled from current, in power mode current
                // is filled from power, each to four decimals.
                if (powerByCurrent) {
                    powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 4));
                } else if (powerByPower) {
                    currentEdit6.setText(NumberFormatter.formatValue(currentFromPower(), 4));
                }
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tempSpinner = (ElMySpinner) getView().findViewById(R.id.spcsaltemp);
        List<String> temp1 = new ArrayList<>();
        // The initial temperature list is csa_temp60, the same array that fillTempOptions uses for
        // insulation index 0 and for any index it does not list.
        for (int i = 0; i < getResources().getStringArray(R.array.csa_temp60).length; i++) {
            temp1.add(String.valueOf(getResources().getStringArray(R.array.csa_temp60)[i]));
        }
        tempAdapter = new StringArrayAdapter(getActivity(), temp1);
        tempAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tempSpinner.setAdapter(tempAdapter);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayList<String> temp2 = new ArrayList<>();
        Collections.addAll(temp2, getResources().getStringArray(R.array.arr_wire_csawho));
        whoSpinner = (ElMySpinner) getView().findViewById(R.id.spcsalWho);
        ArrayAdapter<String> whoAdapter = new StringArrayAdapter(getActivity(), temp2);
        whoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        whoSpinner.setAdapter(whoAdapter);
        whoSpinner.setOnTouchListener(consumeTouchListener);
        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 forces the bundling count to "3" and locks the field. While the field
                // is disabled, calculate skips parsing it and uses its own default of 3.0.
                if (position == 0) {
                    onpEdit.setText("3");
                    onpEdit.setEnabled(false);
                    onpEdit.setFocusable(false);
                    onpEdit.setFocusableInTouchMode(false);
                } else {
                    onpEdit.setEnabled(true);
                    onpEdit.setFocusable(true);
                    onpEdit.setFocusableInTouchMode(true);
                }
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        insulationSpinner = (ElMySpinner) getView().findViewById(R.id.spcsalType);
        List<String> temp3 = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.csa_insulation).length; i++) {
            temp3.add(String.valueOf(getResources().getStringArray(R.array.csa_insulation)[i]));
        }
        ArrayAdapter<String> iAdapter = new StringArrayAdapter(getActivity(), temp3);
        iAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        insulationSpinner.setAdapter(iAdapter);
        insulationSpinner.setOnTouchListener(consumeTouchListener);
        insulationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An insulation change rebuilds both the size list, which keeps the same label if
                // present, and the temperature list, which keeps the index clamped to the new
                // length, before recalculating.
                fillSizes(materialSpinner.getSelectedItemPosition(), position, edited);
                fillTempOptions(position, tempSpinner.getSelectedItemPosition());
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sizeSpinner = (ElMySpinner) getView().findViewById(R.id.spcsal_size);
        sizeSpinner.setOnTouchListener(consumeTouchListener);
        List<String> temp4 = new ArrayList<>();
        // Each item is a size label followed by the text from awgToMillimeters. This matches the
        // copper default branch of fillSizes, and getClipboardText later reads the part before
        // '|'.
        for (int i = 0; i < tables.sizeLabelsD.length; i++) {
            temp4.add(tables.sizeLabelsD[i] + formulas.awgToMillimeters(tables.sizeLabelsD[i]));
        }
        sizeAdapter = new StringArrayAdapter(getActivity(), temp4);
        sizeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sizeSpinner.setAdapter(sizeAdapter);
        sizeSpinner.setOnTouchListener(consumeTouchListener);
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        currentRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to current mode only changes which field is editable and moves focus;
                // nothing is recalculated until the next edit.
                powerByCurrent = true;
                powerByPower = false;
                powerRadio.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setFocusable(false);
                currentEdit6.setEnabled(true);
                currentRadio.setChecked(true);
                currentEdit6.setFocusable(true);
                currentEdit6.setFocusableInTouchMode(true);
                currentEdit6.requestFocus();
            }
        });
        powerRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to power mode is the mirror image: current becomes derived, and power
                // gets the focus so that its watcher's isFocused check passes when the user types.
                powerByCurrent = false;
                powerByPower = true;
                currentRadio.setChecked(false);
                currentEdit6.setEnabled(false);
                currentEdit6.setFocusable(false);
                currentEdit6.setFocusableInTouchMode(false);
                powerRadio.setChecked(true);
                powerEdit.setEnabled(true);
                powerEdit.setFocusable(true);
                powerEdit.setFocusableInTouchMode(true);
                powerEdit.requestFocus();
            }
        });
        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field or a lone "." counts as no value and shows the error bar, so
                // nothing is parsed.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    // A value above 1 shows a toast and is replaced with "1". That setText
                    // re-enters this watcher with "1", which passes the check and recalculates;
                    // then the outer call goes on and recalculates again with the same text.
                    if (Float.parseFloat(cosEdit.getText().toString()) > 1.0000) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    // The power factor enters both conversions, so the derived field is refreshed
                    // before calculate reads it.
                    if (powerByCurrent) {
                        powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 4));
                    } else if (powerByPower) {
                        currentEdit6.setText(NumberFormatter.formatValue(currentFromPower(), 4));
                    }
                    calculate(edited);
                } else
                    showInputError();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        powerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    // The isFocused guard derives current only while the user is typing in the
                    // power field. When the current watcher writes power text, the power field is
                    // not focused, so no value is written back and the two watchers can't loop.
                    if (powerEdit.isFocused()) {
                        currentEdit6.setText(NumberFormatter.formatValue(currentFromPower(), 4));
                        calculate(edited);
                    }
                } else
                    showInputError();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        voltageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The voltage enters both conversions, so whichever field is derived is refreshed
                // before calculate.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    if (powerByCurrent) {
                        powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 4));
                    } else if (powerByPower) {
                        currentEdit6.setText(NumberFormatter.formatValue(currentFromPower(), 4));
                    }
                    calculate(edited);
                } else
                    showInputError();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        currentEdit6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    // This guard mirrors the one on the power watcher: power is derived only while
                    // the user types a current, not when currentFromPower writes this field.
                    if (currentEdit6.isFocused()) {
                        powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 4));
                        calculate(edited);
                    }
                } else
                    showInputError();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dropSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_drop);
        // Index 1 of this spinner makes calculate turn the entered loss into a percentage of the
        // voltage before the length formulas run.
        ArrayAdapter<String> aAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.maxl_select_drop));
        aAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropSpinner.setAdapter(aAdapter);
        dropSpinner.setOnTouchListener(consumeTouchListener);
        dropSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        userEdit = (ElMyEdit) getView().findViewById(R.id.iec_user_factor);
        userEdit.setInputType(InputType.TYPE_NULL);
        userEdit.setOnTouchListener(keyTouchListener);
        userEdit.setOnFocusChangeListener(focusListener);
        userEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // The default "1" is set before the watcher is added, so it does not trigger a
        // calculation.
        userEdit.setText("1");
        userEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // There is no else branch: clearing this field leaves the last result on screen,
                // and the next calculate treats the empty field as a factor of 1.0.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    // Values above 1 are refused the same way as cos: a toast, then the text is
                    // reset to "1", and the re-entered watcher recalculates.
                    if (Float.parseFloat(userEdit.getText().toString()) > 1.0000) {
                        showToast(R.string.no_user);
                        userEdit.setText("1");
                        userEdit.clearFocus();
                        userEdit.requestFocus();
                    }
                    calculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shared by the loss and bundling fields. An empty value or a lone "." shows the error
        // bar; anything else recalculates.
        if (!"".equals(s.toString()) && !".".equals(s.toString())) {
            calculate(edited);
        } else
            showInputError();
    }

    private void calculate(boolean aEdited) {
        // Does nothing unless aEdited is true. onStart passes true; the listeners pass the
        // inherited edited flag.
        if (aEdited) {
            overloaded = false;
            double currentCurr = 0.0;
            double currentPower = 0.0;
            double currentVoltage = 0.0;
            double currentLoss = 0.0;
            double currentCos = 0.0;
            // 3.0 is kept when the bundling field is disabled, which is the case at position 0 of
            // the installation spinner.
            double currentOnp = 3.0;

            try {
                // Current, power, voltage, cos and loss are all parsed whatever the mode, so the
                // derived field must also hold a number. Any parse failure, such as an empty
                // field, shows the error bar and ends the calculation.
                currentCurr = Double.parseDouble(currentEdit6.getText().toString());
                currentPower = Double.parseDouble(powerEdit.getText().toString());
                currentVoltage = Double.parseDouble(voltageEdit.getText().toString());
                currentCos = Double.parseDouble(cosEdit.getText().toString());
                currentLoss = Double.parseDouble(lossEdit.getText().toString());
                if (onpEdit.isEnabled())
                    currentOnp = Double.parseDouble(onpEdit.getText().toString());
            } catch (Exception e) {
                showInputError();
                return;
            }

            // Zero power is rejected only while the power field is enabled, which is power mode.
            // Zero current, voltage, cos or loss and a non-positive bundling count are rejected in
            // both modes.
            if (currentPower == 0.0 && powerEdit.isEnabled()) {
                showInputError();
            } else if (currentCurr == 0.0 || currentVoltage == 0.0 || currentCos == 0.0 ||
                    currentLoss == 0.0 || currentOnp <= 0.0) {
                showInputError();
            } else {

                // An empty or "." user field resets userFactor to 1.0. A non-positive value is
                // replaced by 1.0, and the report applies the same fallback.
                if (!"".equals(userEdit.getText().toString())
                        && !".".equals(userEdit.getText().toString())) {
                    userFactor = Double.parseDouble(userEdit.getText().toString());
                    if (userFactor <= 0.0) userFactor = 1.0;
                } else userFactor = 1.0;

                int state = whoSpinner.getSelectedItemPosition();
                int temp = tempSpinner.getSelectedItemPosition();
                int mat = materialSpinner.getSelectedItemPosition();
                int sort = sortSpinner.getSelectedItemPosition();
                int type = insulationSpinner.getSelectedItemPosition();
                int section = sizeSpinner.getSelectedItemPosition();
                int drop = dropSpinner.getSelectedItemPosition();

                // This table value for the selected size, insulation and material is used as the
                // divisor in the resistance result and is passed into both length formulas.
                double currentC = tables.getTableEntry(section, type, mat);
                onpCorrection = tables.getBundlingFactor(currentOnp);

                //если падение напряжения выбрано на % от Uном
                if (drop == 1) {
                    // 100 / (V / loss) equals 100 × loss / V. For example, 240 with a loss of 12
                    // gives 100 / 20 = 5, and that value replaces the entered loss for the length
                    // formulas.
                    currentLoss = (100 / (currentVoltage / currentLoss));
                }

                //коррекция на темпер
                tempCorrection = tables.getFactorByIndex(type, temp);

                // The table current for the size is multiplied by the bundling, temperature and
                // user factors. For example, 30 × 0.8 × 0.88 × 1.0 = 21.12 is stored as "21.12" in
                // ampResult and shown as "21.1" on screen.
                double amp = tables.getCurrentTable(state, type, mat)[section] * onpCorrection
                        * tempCorrection * userFactor;
                ampResult = NumberFormatter.formatValue(amp, 2)
                        + " " + getResources().getString(R.string.om_label_I);

                // The comparison is strict, so a current equal to the derated value does not count
                // as an overload.
                if (currentCurr > amp) {
                    overloadPanel.setVisibility(View.VISIBLE);
                    overloaded = true;
                } else {
                    overloadPanel.setVisibility(View.GONE);
                }
                ampText.setText(getResources().getString(R.string.amp_maxi_label) + " - " + NumberFormatter.formatValue(amp, 1)
                        + " " + getResources().getString(R.string.om_label_I));

                // материал 20 градусов
                double c = formulas.temperatureCorrection(20.0, mat);
                double len;

                // Sort index 0 uses the three-phase length formula and every other index uses the
                // single-phase one, the same split used in powerFromCurrent and currentFromPower.
                switch (sort) {
                    case 0: {
                        len = formulas.maxLengthThreePhase(
                                currentCurr,
                                currentLoss,
                                c,
                                currentVoltage,
                                currentC,
                                currentCos);
                        break;
                    }
                    default: {
                        len = formulas.maxLengthSinglePhase(
                                currentCurr,
                                currentLoss,
                                c,
                                currentVoltage,
                                currentC,
                                currentCos);
                        break;
                    }
                }
                // Takes the length just computed, so it has to come after the switch; buildReport
                // shows the result under its minimum-current label.
                shortCircuitCurrent = formulas.derateCurrent(
                        currentVoltage,
                        currentC,
                        1.0,
                        mat,
                        len,
                        20);
                // Resistance is c / tableValue × length to five decimals. For example, c = 0.02, a
                // table value of 2 and 100 m give 0.02 / 2 × 100 = 1.0.
                resistanceResult = NumberFormatter.formatValue(c / currentC * len, 5)
                        + " " + getResources().getString(R.string.om_label_R);

                // The value from getCableResistance is divided by 1000 and scaled by the length.
                // For example, 0.08 over 50 m gives 0.08 / 1000 × 50 = 0.004.
                reactanceResult = NumberFormatter.formatValue((formulas.getCableResistance() / 1000 * len), 5)
                        + " " + getResources().getString(R.string.om_label_R);

                // This power is computed at the derated current amp, not at the entered load
                // current, so it is the power the selected size can carry.
                double tempPower;
                switch (sort) {
                    case 0: {
                        tempPower = formulas.threePhasePowerFromCurrent(
                                amp,
                                currentCos,
                                1.0,
                                currentVoltage);
                        break;
                    }
                    default: {
                        tempPower = formulas.powerFromCurrent(
                                amp,
                                currentCos,
                                1.0,
                                currentVoltage);
                        break;
                    }
                }
                powerResult = NumberFormatter.formatValue(tempPower, 2)
                        + " " + getResources().getString(R.string.kilo_power_ed);

                // The label text of the selected temperature item is passed as it stands; it is
                // not the list index.
                String sTemp = (String) tempSpinner.getAdapter().getItem(tempSpinner.getSelectedItemPosition());

                // The load current is divided by the bundling and user factors before the
                // temperature is derived. For example, 10 A with factors 0.8 and 1.0 gives 10 /
                // 0.8 = 12.5.
                conductorTemp = tables.calcTempDerating(
                        sTemp,
                        currentC,
                        currentCurr / (onpCorrection * userFactor),
                        state,
                        mat,
                        type);

                // Feet are metres divided by 0.3048, so 30.48 m shows as "30.48 m | 100.00 ft" in
                // the units of the string resources.
                lengthResult = NumberFormatter.formatValue(len, 2)
                        + " "
                        + getResources().getString(R.string.metr_ed)
                        + " | "
                        + NumberFormatter.formatValue(len / 0.3048, 2)
                        + " "
                        + getResources().getString(R.string.ft_ed);
                // Math.round rounds half up, so a temperature of 67.5 appears as 68.
                resultText.setText(lengthResult + " | " + Math.round(conductorTemp)
                        + " \u00B0C");
                errorBar.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
                // This is the only place that enables the report button, so a report is always
                // backed by a successful calculation.
                moreButton.setEnabled(true);
            }
        }
    }

    /**
     * Returns 0 instead of throwing when a field can't be parsed or when the current or voltage is
     * not positive. A zero cos also shows the error bar. Callers write the result, formatted to
     * four decimals, into the power field.
     */
    private double powerFromCurrent() {
        double currentCurr = 0.0;
        double currentVoltage = 0.0;
        double currentCos = 0.0;
        double powerValue = 0.0;

        try {
            currentCurr = Double.parseDouble(currentEdit6.getText().toString());
            currentVoltage = Double.parseDouble(voltageEdit.getText().toString());
            currentCos = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception nfe) {
            return powerValue;
        }

        if (currentCurr <= 0.0 || currentVoltage <= 0.0) {
            return powerValue;
        } else if (currentCos == 0.0) {
            showInputError();
            return powerValue;
        } else {
            // Sort index 0 uses the three-phase conversion; every other index uses the
            // single-phase one.
            switch (sortSpinner.getSelectedItemPosition()) {
                case 0: {
                    powerValue = formulas.threePhasePowerFromCurrent(
                            currentCurr,
                            currentCos,
                            1.0,
                            currentVoltage);
                    break;
                }
                default: {
                    powerValue = formulas.powerFromCurrent(
                            currentCurr,
                            currentCos,
                            1.0,
                            currentVoltage);
                    break;
                }
            }
        }
        return powerValue;
    }

    /**
     * The mirror of powerFromCurrent. It returns 0 for unparseable fields or non-positive power or
     * voltage, and it shows the error bar for a zero cos.
     */
    private double currentFromPower() {
        double currentPower = 0.0;
        double currentVoltage = 0.0;
        double currentCos = 0.0;
        double currentValue = 0.0;

        try {
            currentPower = Double.parseDouble(powerEdit.getText().toString());
            currentVoltage = Double.parseDouble(voltageEdit.getText().toString());
            currentCos = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception nfe) {
            return currentValue;
        }

        if (currentPower <= 0.0 || currentVoltage <= 0.0) {
            return currentValue;
        } else if (currentCos == 0.0) {
            showInputError();
            return currentValue;
        } else {
            // The same phase split by sort index as in powerFromCurrent, so both directions use
            // matching formulas.
            switch (sortSpinner.getSelectedItemPosition()) {
                case 0: {
                    currentValue = formulas.threePhaseCurrentKw(
                            currentPower,
                            currentCos,
                            1.0,
                            currentVoltage);
                    break;
                }
                default: {
                    currentValue = formulas.currentFromPower(
                            currentPower,
                            currentCos,
                            1.0,
                            currentVoltage);
                    break;
                }
            }
        }
        return currentValue;
    }

    private void showInputError() {
        // INVISIBLE keeps the result's layout space, while the overload panel is set to GONE.
        resultText.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        overloadPanel.setVisibility(View.GONE);
        // Disabling the button means a stale result can't be reported after the inputs become
        // invalid.
        moreButton.setEnabled(false);
    }


    private String buildReport() {
        String stringPower = "<tr><td>" + getResources().getString(R.string.amp_output_p)
                + "</td><td >" + powerResult + "</td></tr>";
        String stringAmp = "<tr><td>" + getResources().getString(R.string.amp_output_amp)
                + "</td><td >" + ampResult + "</td></tr>";
        // With an overload, the current and power rows switch to the maximum labels and are drawn
        // in red.
        if (overloaded) {
            stringAmp = "<tr style='color:red'><td>" + getResources().getString(R.string.amp_maxi_label)
                    + "</td><td >" + ampResult + "</td></tr>";
            stringPower = "<tr style='color:red'><td>" + getResources().getString(R.string.amp_maxp_label)
                    + "</td><td >" + powerResult + "</td></tr>";
        }

        String temp = tempSpinner.getSelectedItem().toString();
        String stringTemp = "<tr><td>" + getResources().getString(R.string.ambient_label)
                + "</td><td style =\'width:35%;\'>" + temp + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.t_correction_res)
                + "</td><td style =\'width:35%;\'>" + tempCorrection + "</td></tr>";

        // The bundling count is parsed again from the field's text. Empty, "." or non-positive
        // text gives 3, and the cast to int truncates, so 2.9 would print as 2.
        double currentOnp = 3.0;
        if (!"".equals(onpEdit.getText().toString())
                && !".".equals(onpEdit.getText().toString())) {
            currentOnp = Double.parseDouble(onpEdit.getText().toString());
            if (currentOnp <= 0.0) {
                currentOnp = 3.0;
            }
        }

        String stringOnp = "<tr><td>" + getResources().getString(R.string.drop_count_label)
                + "</td><td style =\'width:35%;\'>" + (int) currentOnp + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.onp_correction_res)
                + "</td><td style =\'width:35%;\'>" + onpCorrection + "</td></tr>";

        // The user factor is parsed again here in the same way instead of reading the userFactor
        // field.
        double currentUser = 1.0;
        if (!"".equals(userEdit.getText().toString())
                && !".".equals(userEdit.getText().toString())) {
            currentUser = Double.parseDouble(userEdit.getText().toString());
            if (currentUser <= 0.0) {
                currentUser = 1.0;
            }
        }

        String stringUser = "<tr><td>" + getResources().getString(R.string.user_factor)
                + "</td><td >" + currentUser + "</td></tr>";

        // The input rows use the raw field text with unit labels appended; the loss unit is the
        // selected text of the drop spinner.
        String stringU = voltageEdit.getText().toString()
                + " " + getResources().getString(R.string.om_label_V);

        String stringLoss = lossEdit.getText().toString()
                + " " + dropSpinner.getSelectedItem().toString();

        String stringI = currentEdit6.getText().toString()
                + " " + getResources().getString(R.string.om_label_I);

        String stringP = powerEdit.getText().toString()
                + " " + getResources().getString(R.string.kilo_power_ed);

        String stringCos = cosEdit.getText().toString();

        String sStringR;
        // Material index 0 prints the coopr_preference setting (default "17.5"); any other index
        // prints alumr_preference (default "27.1"). These values appear only in the report.
        if (materialSpinner.getSelectedItemPosition() == 0) {
            sStringR = defaultPrefs.getString("coopr_preference", "17.5") + " " + getResources().getString(R.string.ohms_km);
        } else {
            sStringR = defaultPrefs.getString("alumr_preference", "27.1") + " " + getResources().getString(R.string.ohms_km);
        }

        String sStringX;
        // An empty setting is printed as 0 instead of leaving the cell with only the unit.
        if ("".equals(defaultPrefs.getString("cable_r_preference", "0"))) {
            sStringX = "0" + " " + getResources().getString(R.string.ohms_km);
        } else {
            sStringX = defaultPrefs.getString("cable_r_preference", "0") + " " + getResources().getString(R.string.ohms_km);
        }

        String str_knz;
        // Zero leaves the cell empty. Values of 1000 or more are divided by 1000 and given the
        // kilo unit, so 2500 prints as "2.5"; Locale.US keeps the decimal point a '.' in every
        // locale.
        if (shortCircuitCurrent == 0) str_knz = "";
        else {
            double knz = shortCircuitCurrent;
            String sDim = getResources().getString(R.string.om_label_I);
            if (knz >= 1000) {
                knz /= 1000;
                sDim = getResources().getString(R.string.kilo_amps_ed);
            }
            str_knz = String.format(Locale.US, "%.1f %s", knz,
                    sDim);
        }

        String stringTCurrent = Math.round(conductorTemp)
                + " \u00B0C";

        String alert = "";
        // Colours the temperature row red with an overload; otherwise the style carries an empty
        // colour value.
        if (overloaded) alert = "red";

        String htmlText = loadReportText();

        // Uses the default locale's date and time format at the moment the report is built.
        String timeStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // A layout direction of 1 is ViewCompat.LAYOUT_DIRECTION_RTL, and only then is the rtl
        // wrapper put ahead of the html element.
        int rtl = ViewCompat.getLayoutDirection(getView());
        String rtlStr = "";
        if (rtl == 1) {
            rtlStr = "<HTML dir='rtl'>";
        }
        // "mm²" must be replaced before "mm"; in the other order the "mm" inside "mm²" would be
        // replaced first and leave a stray "²".
        String strSize = sizeSpinner.getSelectedItem().toString()
                .replace("mm\u00B2", getResources().getString(R.string.size_ed)).replace("mm", getResources().getString(R.string.dm_ed));

        // The page is one string: the stylesheet from loadReportText, a results table, an input
        // data table, and then the timestamp.
        return "<!doctype html>" +
                rtlStr +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type=\'text/css\'>" +
                htmlText +
                "</style></head>" +
                "<body><div class=\'content\'><p align='center'><i>" + getResources().getString(R.string.maxlen_name) + " (CEC)</i></p><table width=100%>"
                + "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>"
                + "<tr><td>" + getResources().getString(R.string.len_output_len) + "</td><td >" + lengthResult + "</td></tr>"
                + "<tr style =color:" + alert + "><td>" + getResources().getString(R.string.res_tCurr) + "</td><td >" + stringTCurrent + "</td></tr>"
                + stringAmp + stringPower
                + "<tr><td>" + getResources().getString(R.string.res_RL) + "</td><td >" + resistanceResult + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.res_XL) + "</td><td >" + reactanceResult + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.res_minKz) + "</td><td style = \'width:35%;\'>" + str_knz + "</td></tr>"
                + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>"
                + "<tr><td>" + getResources().getString(R.string.section_label) + "</td><td >" + strSize + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.res_mat) + "</td><td >" + materialSpinner.getSelectedItem().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td >" + sortSpinner.getSelectedItem().toString() + "</td></tr>"
                + "<tr><td  colspan = 2 align='center'>" + whoSpinner.getSelectedItem().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.res_insul_type) + "</td><td >" + insulationSpinner.getSelectedItem().toString() + "</td></tr>"
                + stringTemp + stringOnp + stringUser
                + "<tr><td>" + getResources().getString(R.string.res_cos) + "</td><td >" + stringCos + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.res_u) + "</td><td >" + stringU + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.res_loss) + "</td><td >" + stringLoss + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.res_I) + "</td><td >" + stringI + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.res_P) + "</td><td >" + stringP + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.res_xCable) + "</td><td >" + sStringX + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.res_rCable) + "</td><td style = \'width:35%;\'>" + sStringR + "</td></tr>"
                + "</table>"
                + "<p align = 'right'>" + timeStamp + "</p>"
                + "</div></body></html>";
    }

    // Cross-section part of the selected size item, i.e. the text before '|'
    private String getClipboardText() {
        String s = (String) sizeSpinner.getAdapter().getItem(sizeSpinner.getSelectedItemPosition());
        // The item must contain '|'; without it indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. The items are built as a label followed by
        // awgToMillimeters text, so this depends on that text.
        return s.substring(0, s.indexOf('|')).trim();
    }

    private void fillTempOptions(int i, int ii) {
        // ii is the index the caller wants kept, and it is clamped below to the length of the new
        // list.
        int currentTemp = ii;

        // The list is rebuilt only when the adapter already has items; it starts filled with
        // csa_temp60 from onActivityCreated.
        if (0 != tempAdapter.getCount()) {
            tempAdapter.clear();
            // The insulation index picks the array: 1 csa_temp75, 2 csa_temp90, 3 csa_temp110, 4
            // csa_temp125, 5 csa_temp200, and any other index csa_temp60.
            switch (i) {
                case 1: {
                    for (int t = 0; t < getResources().getStringArray(R.array.csa_temp75).length; t++) {
                        tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp75)[t]));
                    }
                    // An index past the end is clamped to the last entry. For example, index 6
                    // with a 5-entry list becomes 4.
                    if (currentTemp >= getResources().getStringArray(R.array.csa_temp75).length) {
                        currentTemp = getResources().getStringArray(R.array.csa_temp75).length - 1;
                    }
                    break;
                }
                case 2: {
                    for (int t = 0; t < getResources().getStringArray(R.array.csa_temp90).length; t++) {
                        tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp90)[t]));
                    }
                    if (currentTemp >= getResources().getStringArray(R.array.csa_temp90).length) {
                        currentTemp = getResources().getStringArray(R.array.csa_temp90).length - 1;
                    }
                    break;
                }
                case 3: {
                    for (int t = 0; t < getResources().getStringArray(R.array.csa_temp110).length; t++) {
                        tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp110)[t]));
                    }
                    if (currentTemp >= getResources().getStringArray(R.array.csa_temp110).length) {
                        currentTemp = getResources().getStringArray(R.array.csa_temp110).length - 1;
                    }
                    break;
                }
                case 4: {
                    for (int t = 0; t < getResources().getStringArray(R.array.csa_temp125).length; t++) {
                        tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp125)[t]));
                    }
                    if (currentTemp >= getResources().getStringArray(R.array.csa_temp125).length) {
                        currentTemp = getResources().getStringArray(R.array.csa_temp125).length - 1;
                    }
                    break;
                }
                case 5: {
                    for (int t = 0; t < getResources().getStringArray(R.array.csa_temp200).length; t++) {
                        tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp200)[t]));
                    }
                    if (currentTemp >= getResources().getStringArray(R.array.csa_temp200).length) {
                        currentTemp = getResources().getStringArray(R.array.csa_temp200).length - 1;
                    }
                    break;
                }
                default: {
                    for (int t = 0; t < getResources().getStringArray(R.array.csa_temp60).length; t++) {
                        tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp60)[t]));
                    }
                    if (currentTemp >= getResources().getStringArray(R.array.csa_temp60).length) {
                        currentTemp = getResources().getStringArray(R.array.csa_temp60).length - 1;
                    }
                }
            }
            // The selection is applied after the adapter is refilled so that it points into the
            // new list.
            tempSpinner.setSelection(currentTemp);
        }
    }

    private void fillSizes(int i, int iI, boolean mEdited) {
        // With mEdited false nothing changes, which is why onStart and the clear button pass true
        // explicitly.
        if (mEdited) {
            // The current size label is captured before the adapter is cleared, since the
            // selection is gone once the items are removed.
            String s = getClipboardText();
            if (0 != sizeAdapter.getCount()) {
                sizeAdapter.clear();
                int current = 0;
                // Material 0 is copper and material 1 is aluminium. Any other index clears the
                // adapter and adds nothing back.
                switch (i) {
                    case 0: {//copper
                        switch (iI) {
                            case 4: {
                                for (int t = 0; t < tables.sizeLabelsE.length; t++) {
                                    // The raw label is compared with the text before '|' of the
                                    // old item. If the label appears more than once the last match
                                    // wins, and with no match the selection falls back to index 0.
                                    if (tables.sizeLabelsE[t].equals(s)) {
                                        current = t;
                                    }
                                    sizeAdapter.add(tables.sizeLabelsE[t] + formulas.awgToMillimeters(tables.sizeLabelsE[t]));
                                }

                                break;
                            }
                            case 5: {
                                for (int t = 0; t < tables.sizeLabelsF.length; t++) {
                                    if (tables.sizeLabelsF[t].equals(s)) {
                                        current = t;
                                    }
                                    sizeAdapter.add(tables.sizeLabelsF[t] + formulas.awgToMillimeters(tables.sizeLabelsF[t]));
                                }
                                break;
                            }
                            default: {
                                for (int t = 0; t < tables.sizeLabelsD.length; t++) {
                                    if (tables.sizeLabelsD[t].equals(s)) {
                                        current = t;
                                    }
                                    sizeAdapter.add(tables.sizeLabelsD[t] + formulas.awgToMillimeters(tables.sizeLabelsD[t]));
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {//aluminum
                        switch (iI) {
                            case 4: {
                                for (int t = 0; t < tables.sizeLabelsH.length; t++) {
                                    if (tables.sizeLabelsH[t].equals(s)) {
                                        current = t;
                                    }
                                    sizeAdapter.add(tables.sizeLabelsH[t] + formulas.awgToMillimeters(tables.sizeLabelsH[t]));
                                }
                                break;
                            }
                            case 5: {
                                for (int t = 0; t < tables.sizeLabelsI.length; t++) {
                                    if (tables.sizeLabelsI[t].equals(s)) {
                                        current = t;
                                    }
                                    sizeAdapter.add(tables.sizeLabelsI[t] + formulas.awgToMillimeters(tables.sizeLabelsI[t]));
                                }
                                break;
                            }
                            default: {
                                for (int t = 0; t < tables.sizeLabelsG.length; t++) {
                                    if (tables.sizeLabelsG[t].equals(s)) {
                                        current = t;
                                    }
                                    sizeAdapter.add(tables.sizeLabelsG[t] + formulas.awgToMillimeters(tables.sizeLabelsG[t]));
                                }
                                break;
                            }
                        }
                    }
                }
                // Selects the matched or default size; the spinner's listener then recalculates if
                // edited is set.
                sizeSpinner.setSelection(current);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited means the listener callbacks fired while onStart restores the spinners
        // do no work; onStart rebuilds the lists and calculates explicitly instead.
        edited = false;
        SharedPreferences.Editor editor = stateStore.edit();
        // The keys here are the ones onStart reads. apply() writes them asynchronously, so onPause
        // does not block on the disk.
        editor.putBoolean("rbi", currentRadio.isChecked());
        editor.putBoolean("rbp", powerRadio.isChecked());
        editor.putInt("sec", sizeSpinner.getSelectedItemPosition());
        editor.putInt("mat", materialSpinner.getSelectedItemPosition());
        editor.putInt("sort", sortSpinner.getSelectedItemPosition());
        editor.putInt("temp", tempSpinner.getSelectedItemPosition());
        editor.putInt("who", whoSpinner.getSelectedItemPosition());
        editor.putInt("type", insulationSpinner.getSelectedItemPosition());
        editor.putInt("edd", dropSpinner.getSelectedItemPosition());
        editor.putString("i", currentEdit6.getText().toString());
        editor.putString("p", powerEdit.getText().toString());
        editor.putString("u", voltageEdit.getText().toString());
        editor.putString("cos", cosEdit.getText().toString());
        editor.putString("user", userEdit.getText().toString());
        editor.putString("loss", lossEdit.getText().toString());
        editor.putString("onp", onpEdit.getText().toString());
        editor.apply();
    }
}
