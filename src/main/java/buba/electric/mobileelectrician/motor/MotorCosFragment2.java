/*
 * Calculates the capacitor bank needed to raise a three-phase motor's power factor from an entered
 * cos φ to a target cos φ, and shows the reactive power, the capacitance per phase and a report.
 * Four keypad-driven edits (power, voltage, current cos, target cos) and four spinners
 * (calculation mode, power unit, operating type, frequency) feed calculate(). calculate() runs
 * only while the inherited edited flag is true and stores its numbers in the shared results array,
 * which buildReportHtml() later reads to build an HTML page. Inputs go to SharedPreferences in
 * onPause and are restored in onStart. The views must be wired in onActivityCreated before either
 * of those runs.
 */
package buba.electric.mobileelectrician.motor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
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
import java.util.List;
import java.util.Locale;

public class MotorCosFragment2 extends ElectricKeyboardFragment implements TextWatcher {
    private WireTable sizer = new WireTable();
    /**
     * Set from the has_three_panes resource; decides whether the report replaces the calculation
     * pane in place or opens MainCalcActivity.
     */
    private boolean threePanes = false;
    private NumberFormatter math = new NumberFormatter();
    private ElMyEdit newCosEdit = null;
    private ElMyEdit cosEdit;
    private ElMyEdit powerEdit;
    private ElMyEdit voltsEdit;
    private ElMySpinner typeSpinner = null;
    private ElMySpinner edSpinner = null;
    private ElMySpinner obSpinner = null;
    private ElMySpinner hzSpinner;
    private TextView resultView = null;
    private TextView resultVarView = null;
    private SharedPreferences prefs38;
    private InputError errorBar;
    private Button moreButton;
    /**
     * Holds the last successful calculation, by index: 0 VAR, 1 total µF, 2 entered power, 3
     * volts, 4 Hz, 5 operating-type position, 6 cos, 7 mode, 8 resistance, 9 resulting cos, 10
     * current, 11 power-unit position; buildReportHtml depends on this order.
     */
    private double[] results;
    /**
     * Shared by both cos watchers: beforeTextChanged stores the text here so a rejected edit can
     * be put back.
     */
    private String previousText = "";
    /**
     * Kept as a field so updateTypeItems can swap the operating-type list when the frequency
     * changes.
     */
    private ArrayAdapter<String> typeAdapter = null;
    /**
     * Power breakpoints in kW, ascending; lookupCoefficient relies on that order, and each index
     * pairs with the same index in the four coefficient tables below.
     */
    private double powerSteps[] =
            {2, 3, 4, 5, 6, 7, 8, 11, 15, 18, 22, 30, 37, 45, 55, 75, 90, 110, 132, 160, 200, 250, 280, 355, 400, 450, 500, 1000, 1400, 1600, 2000, 2240, 3150, 4000, 5000};
    /**
     * One table per operating-type spinner position (A=0, B=1, C=2, D=3), each with the same
     * length as powerSteps.
     */
    private double coefficientsA[] =
            {0, 1.2, 1.7, 2.3, 2.9, 3.5, 4.6, 6, 8, 10, 10, 12.5, 16, 17, 21, 28, 30, 37, 43, 52, 61, 71, 79, 98, 106, 117, 175, 350, 490, 560, 700, 780, 1100, 1400, 1750};
    private double coefficientsB[] =
            {0, 1.1, 1.6, 2.1, 2.6, 3.2, 4.2, 5, 6, 7.5, 9, 11, 12.5, 14, 18, 25, 27, 33, 38, 44, 53, 63, 70, 86, 97, 107, 150, 300, 420, 480, 600, 680, 950, 1200, 1500};
    private double coefficientsC[] =
            {0, 1, 1.5, 2, 2.5, 3, 4, 5, 6, 7, 8, 10, 11, 13, 17, 22, 25, 29, 36, 41, 47, 57, 63, 76, 82, 93, 125, 250, 350, 400, 500, 560, 800, 1000, 1250};
    private double coefficientsD[] =
            {0, 0.7, 1.2, 1.3, 1.5, 1.7, 2, 3, 4, 5, 6, 7.5, 9, 11, 13, 17, 20, 24, 31, 35, 43, 52, 57, 67, 78, 87, 100, 200, 280, 320, 400, 450, 630, 800, 1000};


    /**
     * Scans every breakpoint and keeps the value from the last one not above power, i.e. the
     * largest step ≤ power; e.g. type 0, power 45 matches index 13 and returns 17. Below 8 kW it
     * reads one index further, so power 3 (last match index 1) returns coefficientsA[2]=1.7. Power
     * below 2, or a type outside 0..3, returns 0.
     */
    private double lookupCoefficient(int type, double power) {
        double result = 0;
        for (int x = 0; x < powerSteps.length; x++) {

            if (power >= powerSteps[x]) {
                switch (type) {
                    case (0): {
                        if (power >= 8) result = coefficientsA[x];
                        else result = coefficientsA[x + 1];
                    }
                    break;
                    case (1): {
                        if (power >= 8) result = coefficientsB[x];
                        else result = coefficientsB[x + 1];
                    }
                    break;
                    case (2): {
                        if (power >= 8) result = coefficientsC[x];
                        else result = coefficientsC[x + 1];
                    }
                    break;
                    case (3): {
                        if (power >= 8) result = coefficientsD[x];
                        else result = coefficientsD[x + 1];
                    }
                    break;
                }

            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the inherited fragment which layout to inflate.
        layoutId = R.layout.motorup_cos;
        // Private preferences file shared by onPause (writes) and onStart (reads).
        prefs38 = getActivity().getSharedPreferences(getString(R.string.mcossave_name), Context.MODE_PRIVATE);

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Shared by the power and voltage fields; an empty entry or a lone decimal point clears the
     * result instead of being parsed.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (("").equals(s.toString()) || (".").equals(s.toString())) {
            showInputError();
        } else {
            calculate(edited);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited stops the text and selection callbacks from recalculating until the
        // fragment sets it again.
        this.edited = false;
        SharedPreferences.Editor ed = prefs38.edit();
        // The key "sort" holds the calculation-mode spinner and "type" holds the operating-type
        // spinner; onStart must read the same keys.
        ed.putInt("sort", typeSpinner.getSelectedItemPosition());
        ed.putInt("type", obSpinner.getSelectedItemPosition());
        ed.putInt("ed", edSpinner.getSelectedItemPosition());
        ed.putInt("hz", hzSpinner.getSelectedItemPosition());
        ed.putString("w", powerEdit.getText().toString());
        ed.putString("u", voltsEdit.getText().toString());
        ed.putString("cos", cosEdit.getText().toString());
        ed.putString("ncos", newCosEdit.getText().toString());

        ed.apply();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Each restored value fires its listener, and those listeners pass edited through to
        // calculate, so they may do nothing here.
        typeSpinner.setSelection(prefs38.getInt("sort", 0));
        edSpinner.setSelection(prefs38.getInt("ed", 0));
        obSpinner.setSelection(prefs38.getInt("type", 0));
        hzSpinner.setSelection(prefs38.getInt("hz", 0));
        cosEdit.setText(prefs38.getString("cos", ""));
        newCosEdit.setText(prefs38.getString("ncos", ""));
        powerEdit.setText(prefs38.getString("w", ""));
        voltsEdit.setText(prefs38.getString("u", ""));
        // Puts focus on voltage as the first field for the custom keypad.
        voltsEdit.requestFocus();
        // Forces one calculation after all fields are restored, whatever edited holds.
        calculate(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        // Every lookup below needs the inflated view, so this must run after onCreateView.
        assert getView() != null;

        final Button clearbutton = (Button) getView().findViewById(R.id.button_clear);
        clearbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets edited first so that clearing the fields below does not start a
                // calculation. The power-unit and operating-type spinners keep their positions.
                edited = false;
                typeSpinner.setSelection(0);
                cosEdit.setText("");
                powerEdit.setText("");
                voltsEdit.setText("");
                newCosEdit.setText("");
                hzSpinner.setSelection(0);
                voltsEdit.requestFocus();
                showInputError();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Stays disabled until calculate succeeds; showInputError disables it again.
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No report is built before a calculation has stored results, or when the first
                // value is one of the -1/-2 markers.
                if (results == null || results.length == 0 || results[0] == -1 || results[0] == -2) {
                    return;
                }
                // On three-pane layouts the report fragment takes over the calculation pane, and
                // Back returns to the calculator through the back stack.
                if (threePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.mcomp_name));
                    commentFragment.setArguments(args);
                    FragmentTransaction fragmentTransaction;
                    fragmentTransaction = getFragmentManager().beginTransaction();

                    // Put the report into the calculation pane and add the transaction to the back stack
                    fragmentTransaction.replace(R.id.calculation_fragment, commentFragment);
                    fragmentTransaction.addToBackStack((String) null);
                    // Commit the transaction
                    fragmentTransaction.commit();

                } else {
                    // On smaller layouts the report is opened in MainCalcActivity, with the HTML
                    // and app title passed as extras under category index 41.
                    Intent calcIntent = new Intent(getActivity(), MainCalcActivity.class);
                    calcIntent.putExtra("catIndex", 41);
                    calcIntent.putExtra("datacalc", buildReportHtml());
                    calcIntent.putExtra("app", getResources().getString(R.string.mcomp_name));
                    startActivity(calcIntent);
                }

            }
        });
        resultView = (TextView) getView().findViewById(R.id.tv_motorcosc_res);
        resultVarView = (TextView) getView().findViewById(R.id.tv_motor_cos_resv);
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        //----------------------KW -----------------
        powerEdit = (ElMyEdit) getView().findViewById(R.id.et_motorcos_kw);
        // TYPE_NULL suppresses the system keyboard; the inherited touch and focus listeners drive
        // the fragment's own keypad instead.
        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);

        powerEdit.setOnFocusChangeListener(focusListener);
        // Power and voltage use this fragment's onTextChanged, while the two cos fields get their
        // own watchers below that also check the range.
        powerEdit.addTextChangedListener(this);
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        //--------------------COS
        cosEdit = (ElMyEdit) getView().findViewById(R.id.et_cosmotor_cos);
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        //--------NEW COS
        newCosEdit = (ElMyEdit) getView().findViewById(R.id.et_motorcos_newcos);
        newCosEdit.setInputType(InputType.TYPE_NULL);
        newCosEdit.setOnTouchListener(keyTouchListener);
        newCosEdit.setOnFocusChangeListener(focusListener);
        newCosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        //--------------VOLTS
        voltsEdit = (ElMyEdit) getView().findViewById(R.id.et_cosmotor_volts);
        voltsEdit.setInputType(InputType.TYPE_NULL);
        voltsEdit.setOnTouchListener(keyTouchListener);
        voltsEdit.setOnFocusChangeListener(focusListener);
        voltsEdit.addTextChangedListener(this);
        voltsEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        // Position 0 means 50 Hz and any other position means 60 Hz in calculate; the same
        // position also chooses the operating-type list.
        hzSpinner = (ElMySpinner) getView().findViewById(R.id.sp_cosmotor_hz);
        ArrayAdapter<String> hzAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.motor_hz));
        hzAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        hzSpinner.setAdapter(hzAdapter);
        hzSpinner.setOnTouchListener(consumeTouchListener);
        hzSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The operating-type list is refreshed before recalculating so that the list
                // matches the new frequency.
                updateTypeItems(position);
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        //------------------ТИПи
        typeSpinner = (ElMySpinner) getView().findViewById(R.id.motorupcos_type);
        ArrayAdapter<String> sortAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.motor_c_cont));
        sortAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeSpinner.setAdapter(sortAdapter);

        typeSpinner.setOnTouchListener(consumeTouchListener);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        edSpinner = (ElMySpinner) getView().findViewById(R.id.motorcosw_ed);
        ArrayAdapter<String> pAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.motor_pow_ed));
        pAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edSpinner.setAdapter(pAdapter);
        edSpinner.setOnTouchListener(consumeTouchListener);
        edSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        obSpinner = (ElMySpinner) getView().findViewById(R.id.motorcos_ob);

        // Copied into a growable ArrayList so that updateTypeItems can clear and refill the
        // adapter later.
        List<String> categories3 = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.motor_cont_type).length; i++) {

            categories3.add(String.valueOf(getResources().getStringArray(R.array.motor_cont_type)[i]));
        }

        typeAdapter = new StringArrayAdapter(getActivity(), categories3);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        obSpinner.setAdapter(typeAdapter);
        obSpinner.setOnTouchListener(consumeTouchListener);
        obSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        //============================= обработка COS
        cosEdit.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captured before every change, including the one made by the revert below, so it
                // always holds the text as it was just before the edit.
                previousText = cosEdit.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // These handlers keep 0 < cos ≤ new cos ≤ 1; e.g. cos 0.8 with a target of 0.95 is
                // accepted, while 0.96 against 0.95 is reverted.
                if (("").equals(s.toString()) || (".").equals(s.toString())) {
                    showInputError();
                } else {
                    double newCos;
                    double pcf;
                    try {
                        // Unparsable text returns silently and leaves the previous result on
                        // screen.
                        pcf = (double) Float.parseFloat(cosEdit.getText().toString());
                    } catch (Exception e) {
                        return;
                    }
                    if (pcf == 0) {
                        showInputError();
                    } else if (pcf > 1) {
                        // A value above 1 is undone by writing back previousText; that write runs
                        // this watcher again with the old text. Dropping and retaking focus keeps
                        // the keypad on this field.
                        showToast(R.string.no_cos);
                        cosEdit.setText(previousText);
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    } else {
                        try {
                            // If the target field is still empty, this parse fails and nothing is
                            // calculated yet.
                            newCos = (double) Float.parseFloat(newCosEdit.getText().toString());
                        } catch (Exception e) {
                            return;
                        }
                        if (newCos == 0) {
                            showInputError();
                            return;
                        }
                        // A current cos above the target would need negative compensation, so the
                        // edit is undone.
                        if (pcf > newCos) {
                            showToast(R.string.new_cos_err);
                            cosEdit.setText(previousText);
                            cosEdit.clearFocus();
                            cosEdit.requestFocus();
                            return;
                        }

                        // Runs only after both cos values have passed every check.
                        calculate(edited);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newCosEdit.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Mirrors the current-cos watcher with the roles swapped: here the target is
                // validated first, then compared with the current cos.
                previousText = newCosEdit.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (("").equals(s.toString()) || (".").equals(s.toString())) {
                    showInputError();
                } else {
                    double newCos;
                    double pcf;
                    try {
                        newCos = (double) Float.parseFloat(newCosEdit.getText().toString());
                    } catch (Exception e) {
                        return;
                    }
                    // Zero would be a division by zero in calculate's tangent formula, so it is
                    // shown as an input error.
                    if (newCos == 0) {
                        showInputError();
                    } else if (newCos > 1) {
                        showToast(R.string.no_cos);
                        newCosEdit.setText(previousText);
                        newCosEdit.clearFocus();
                        newCosEdit.requestFocus();
                    } else {
                        try {
                            pcf = (double) Float.parseFloat(cosEdit.getText().toString());
                        } catch (Exception e) {
                            return;
                        }
                        if (pcf == 0) {
                            showInputError();
                            return;
                        }
                        // The rule is the same as in the other watcher: the target must not be
                        // below the current cos.
                        if (pcf > newCos) {
                            showToast(R.string.new_cos_err);
                            newCosEdit.setText(previousText);
                            newCosEdit.clearFocus();
                            newCosEdit.requestFocus();
                            return;
                        }
                        calculate(edited);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Puts the screen into its "no result" state. The VAR text is cleared but that view stays
     * visible, and collectFlags receives the error bar.
     */
    private void showInputError() {
        moreButton.setEnabled(false);
        resultView.setText("");
        resultView.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        resultVarView.setText("");

    }


    /**
     * Q = P·(tan φ1 − tan φ2), with tan written as √(1−cos²)/cos. For P=10 kW, cos 0.8 → 0.95:
     * 10·(0.75−0.3287)=4.213 kvar. Then C = Q·10⁹/(2π·f·U²) µF: at 50 Hz and 400 V that is 83.8
     * µF, shown as "3 × 27.94". When isEdited is false nothing changes.
     */
    private void calculate(boolean isEdited) {
        if (isEdited) {
            final double powerCos2;
            final double volts1;
            final double pc2;
            double pc3;
            final double freq;
            double qref;

            final String f = getResources().getString(R.string.mk_farad);

            // Any unparsable field, including an empty one, leads to the error state, not a
            // partial result.
            try {
                powerCos2 = (double) Double.parseDouble(powerEdit.getText().toString());
                volts1 = (double) Double.parseDouble(voltsEdit.getText().toString());
                pc2 = (double) Double.parseDouble(cosEdit.getText().toString());
                pc3 = (double) Double.parseDouble(newCosEdit.getText().toString());
            } catch (Exception e) {
                showInputError();
                return;
            }


            // Zero volts or a zero cos would divide by zero below, and zero power has nothing to
            // compensate.
            if ((pc2 == 0) || (pc3 == 0) || (volts1 == 0) || (powerCos2 == 0)) {
                showInputError();
                return;
            }

            double K1;
            double qrefCapasity;
            int vType2;

            vType2 = typeSpinner.getSelectedItemPosition();
            int edP = edSpinner.getSelectedItemPosition();
            int type = obSpinner.getSelectedItemPosition();
            if (hzSpinner.getSelectedItemPosition() == 0) freq = 50;
            else freq = 60;

            // Position 0 takes the entry as kW. Any other position treats it as horsepower and
            // scales it by getHorsepowerWatts()/1000 so that K1 is in kW.
            if (edP == 0) K1 = powerCos2;
            else K1 = (math.getHorsepowerWatts() / 1000) * powerCos2;


            switch (vType2) {
                case (0): {
                    // Mode 0 uses the full compensation the two cos values ask for, and the
                    // entered target becomes the resulting cos.
                    qrefCapasity = K1 * (Math.sqrt(1 - Math.pow(pc2, 2)) / pc2 - Math.sqrt(1 - Math.pow(pc3, 2)) / pc3);
                    qref = 0;
                }
                break;
                case (1): {
                    double ll;
                    // Inside the table range the compensation is capped at the table value. For 10
                    // kW, type 0, the table gives 4.6 kvar, so 4.213 kvar passes unchanged. A
                    // target of 1.0 would ask for 7.5 kvar and be cut to 4.6.
                    if ((K1 >= 2) && (K1 <= 5000)) {
                        ll = K1 * (Math.sqrt(1 - Math.pow(pc2, 2)) / pc2 - Math.sqrt(1 - Math.pow(pc3, 2)) / pc3);
                        qref = lookupCoefficient(type, K1);
                        // the compensation power is limited by the table value
                        if (!(ll > qref)) {
                            qref = ll;
                        }
                        qrefCapasity = qref;
                        double koef = 1;
                        // Lowers the trial cos from 1 in steps of 0.001 until the compensation it
                        // would need fits the chosen kvar; this gives the best cos reachable to
                        // three decimals. With 4.213 kvar it stops near 0.950, and with 4.6 kvar
                        // near 0.960.
                        while (true) {
                            if (K1 * (Math.sqrt(1 - Math.pow(pc2, 2)) / pc2 - Math.sqrt(1 - Math.pow(koef, 2)) / koef) <= qrefCapasity) {
                                pc3 = koef;
                                break;
                            }
                            koef = koef - 0.001;
                        }
                    } else {
                        // Outside the table range the full compensation is scaled: by 0.5 below 2
                        // kW and by 0.3 above 5000 kW.
                        if (K1 < 2)
                            ll = (K1 * (Math.sqrt(1 - Math.pow(pc2, 2)) / pc2 - Math.sqrt(1 - Math.pow(pc3, 2)) / pc3)) * 0.5;
                        else {
                            if (K1 > 5000)
                                ll = (K1 * (Math.sqrt(1 - Math.pow(pc2, 2)) / pc2 - Math.sqrt(1 - Math.pow(pc3, 2)) / pc3)) * 0.3;
                            else
                                ll = K1 * (Math.sqrt(1 - Math.pow(pc2, 2)) / pc2 - Math.sqrt(1 - Math.pow(pc3, 2)) / pc3);
                        }

                        // The same downward search as above finds the cos that this reduced
                        // compensation reaches.
                        qrefCapasity = ll;
                        double koef = 1;
                        while (true) {
                            if (K1 * (Math.sqrt(1 - Math.pow(pc2, 2)) / pc2 - Math.sqrt(1 - Math.pow(koef, 2)) / koef) <= qrefCapasity) {
                                pc3 = koef;
                                break;
                            }
                            koef = koef - 0.001;
                        }

                    }
                }
                break;
                default:
                    // Any other mode position reports zero compensation and a zero cos.
                    qrefCapasity = 0;
                    pc3 = 0;
            }//--------- switch (vType2)

            double r = 0;

            // The resistance is computed only in mode 0. For 400 V and 4.213 kvar: 0.16/4.213 =
            // 0.03798, × 10⁶ × 15 ≈ 569,700 before the report splits it by 3.
            if (vType2 == 0) {
                try {
                    r = (volts1 / 1000) * (volts1 / 1000) / qrefCapasity;
                    r = r * Math.pow(10, 6) * 15;
                } catch (Exception e) {
                    return;
                }
            }
            // 6.28318 is 2π. The kvar value times 10⁹ over f·U² gives the total capacitance in µF,
            // shared by the three phases.
            double c = (qrefCapasity * Math.pow(10, 9)) / (6.28318 * freq * (volts1 * volts1));

            resultView.setText("3 × ".concat(NumberFormatter.formatValue(c / 3, 2)).concat(" ").concat(f));
            // Line current of the capacitor bank, Q/(√3·U) with U in kV; e.g. 4.213/(0.4·1.732) ≈
            // 6.08 A.
            double in = (qrefCapasity / ((volts1 / 1000) * Math.sqrt(3)));
            resultVarView.setText(math.formatWithUnit(qrefCapasity * 1000, "VAR", 2));

            // The resistance is stored as 0 when the resulting cos equals the entered cos.
            results = new double[]{(qrefCapasity * 1000), c, powerCos2, volts1, freq, type, pc2, vType2, (pc2 == pc3) ? 0 : r, pc3, in, edP};

            // The result is shown and the report enabled only after every value has been computed
            // and stored.
            errorBar.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }


    /**
     * Builds the report from the stored results and the current field and spinner text. It needs a
     * successful calculate first, which the More button's guard ensures.
     */
    private String buildReportHtml() {
        //---------------------------вводимое-------------------------------
        String voltage = (voltsEdit.getText().toString()).concat(" ").concat(getResources().getString(R.string.om_label_V));
        String motor_freq = hzSpinner.getSelectedItem().toString();
        // results[11] is the power-unit position, so 0 gets the kW label and any other value the
        // "HP" suffix.
        String power = (results[11] == 0) ? (powerEdit.getText().toString()).concat(" ").concat(getResources().getString(R.string.kilo_power_ed)) : ((powerEdit.getText().toString()).concat(" ").concat("HP"));
        //---------------------------результаты----------------------------
        String labelVar = math.formatWithUnit(results[0], "VAR", 2);
        // Like the on-screen result, the total capacitance is divided by 3 for a per-phase figure,
        // here with one decimal.
        String labelC = String.format(Locale.US, "3 × %.1f %s ", results[1] / 3, getResources().getString(R.string.mk_farad));
        String labelNewCos = String.format(Locale.US, "%.2f", results[9]);
        String labelIn = String.format(Locale.US, "%.3f %s", results[10], getResources().getString(R.string.om_label_I));
        // The resistance row is filled only for mode 0; other modes show "-".
        String labelR = (results[7] == 0) ? ("3 × " + math.formatWithUnit(results[8] / 3, getResources().getString(R.string.om_label_R), 2)) : "-";
        //-----------------вычисление сечения кабеля----------------

        double newIn = 1.5 * results[10];

        double[] wire;
        try {
            // The cable is sized for 1.5 times the bank current. The returned array is read as [0]
            // cross-section and [1] number of parallel conductors.
            wire = sizer.findSmallestSection(sizer.sectionsCopper, sizer.ratedCurrentsO, newIn, 1, true, newIn);
        } catch (Exception e) {
            wire = new double[]{-1};
        }
        // A failed lookup, or a zero cross-section, is turned into -1 so that a single branch
        // shows the error string.
        if (wire[0] == 0) wire = new double[]{-1};

        String wireText;
        if (wire[0] == -1) {
            wireText = getResources().getString(R.string.pye_error);
        } else if (wire[1] > 1) {
            wireText = String.format(Locale.US, "%.0f × %.2f " + getResources().getString(R.string.size_ed), wire[1], wire[0]);
        } else
            wireText = String.format(Locale.US, "%.2f %s", wire[0], getResources().getString(R.string.size_ed));

        double[] nec;
        try {
            // A second sizing with the alternative tables, read the same way; a count above 1 is
            // shown as "n × size".
            nec = sizer.findSmallestSectionAlt(sizer.impedanceRes, sizer.loadLimitsC, newIn, 1, true, newIn);
        } catch (Exception e) {
            nec = new double[]{-1};
        }

        if (nec[0] == 0) nec = new double[]{-1};

        String necText;
        String necWire;
        if (nec[0] == -1) {
            necText = getResources().getString(R.string.nec_error);
        } else if (nec[1] > 1) {
            necWire = sizer.getSizeLabel(nec[0], 2, 0);
            String paralel = NumberFormatter.formatValue(nec[1], 0);
            necText = paralel + " × " + necWire;
        } else {
            necWire = sizer.getSizeLabel(nec[0], 2, 0);
            necText = necWire;
        }

        String head;
        // Style-sheet text placed inside the page's style element.
        head = loadReportText();
        // Timestamp in the device's default locale and format, printed at the bottom right of the
        // report.
        String head_text = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // In right-to-left layouts an extra dir='rtl' html tag goes before the normal one. The
        // first table holds results, the second the inputs.
        return new StringBuilder()
                .append("<!doctype html>")
                .append(ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL ? "<HTML dir='rtl'>" : "")
                .append("<html class='no-js' lang='ru'>")
                .append("<head> <meta charset='utf-8'>")
                .append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>")
                .append("<meta name='author' content=''>")
                .append("<style type='text/css'>").append(head).append("</style>")
                .append("</head><body><div class='content'>")
                .append("<p align='center'><i>")
                .append(getResources().getString(R.string.mcomp_name))
                .append("</i></p>")
                .append("<table width=100%>")
                .append("<tr><th  colspan = 2 >").append(getResources().getString(R.string.res_calc_label)).append("</th></tr>")
                .append("<tr><td  colspan = 2 align='center'>")
                .append(typeSpinner.getSelectedItem().toString())
                .append("</td>")
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_labelvar)).append("</td><td >").append(labelVar).append("</td></tr>")
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_resultc)).append("</td><td >").append(labelC).append("</td>")
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_resultr)).append("</td><td >").append(labelR).append("</td></tr>")
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_resultcos)).append("</td><td style='color:black;background-color: #ffffbb'>").append(labelNewCos).append("</td></tr>")
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_resulti)).append("</td><td >").append(labelIn).append("</td></tr>")
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_results)).append("</td><td >").append(wireText).append("</td></tr>")
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_necresults)).append("</td><td style ='width:35%;'>").append(necText).append("</td></tr>")
                .append("</table>")
                .append("<p></p>")
                .append("<table width=100%>")
                .append("<tr><th  colspan = 2 >").append(getResources().getString(R.string.res_data_label)).append("</th></tr>")
                //мощность
                .append("<tr><td>").append(getResources().getString(R.string.motor_power)).append("</td><td >").append(power).append("</td></tr>")
                //напряжение
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_volts)).append("</td><td >").append(voltage).append("</td></tr>")
                //частота
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_hz)).append("</td><td >").append(motor_freq).append("</td></tr>")
                //режим
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_ob)).append("</td><td >").append(obSpinner.getSelectedItem().toString()).append("</td></tr>")
                //сos
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_rescos)).append("</td><td >").append(cosEdit.getText().toString()).append("</td></tr>")
                // нов сos
                .append("<tr><td>").append(getResources().getString(R.string.motor_cos_resnevcos)).append("</td><td style ='width:35%;'>").append(newCosEdit.getText().toString()).append("</td></tr>")
                .append("</table>")
                .append("<p align = 'right'>")
                .append(head_text)
                .append("</p></div></body></html>")
                .toString();
    }

    /**
     * Fills the operating-type spinner with the 50 Hz list for position 0 and the 60 Hz list
     * otherwise. The selected position is kept by index, so the same row number now reads from the
     * other table.
     */
    private void updateTypeItems(int hzPosition) {
        String[] adapterArray;
        if (hzPosition == 0) {
            adapterArray = getResources().getStringArray(R.array.motor_cont_type);
        } else {
            adapterArray = getResources().getStringArray(R.array.motor_cont_type60);
        }
        // Returns early if the adapter is missing or empty, which leaves the list unchanged.
        if (typeAdapter == null || typeAdapter.getCount() == 0) return;
        // The adapter is cleared and then refilled item by item, because it is backed by the
        // growable list built in onActivityCreated.
        typeAdapter.clear();
        for (String s : adapterArray) {
            typeAdapter.add(s);
        }
    }

}
