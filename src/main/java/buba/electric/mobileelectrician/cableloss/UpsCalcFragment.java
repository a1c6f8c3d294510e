/*
 * Computes a UPS battery capacity from load power, backup time, battery voltage, efficiency, depth
 * of discharge and an ambient-temperature factor, shows it in resultView, and can export the
 * inputs and result as an HTML report. onActivityCreated binds the views and listeners, onStart
 * restores saved inputs from shared preferences and forces one calculation, and onPause writes the
 * inputs back. Between those calls, field edits and spinner changes lead to calculate, which does
 * work only while the inherited edited flag is true. Empty, unparsable or zero input replaces the
 * result with the error bar through getClipboardText, which also disables the report button.
 */
package buba.electric.mobileelectrician.cableloss;

import android.annotation.SuppressLint;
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

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Registered as the TextWatcher for the time, power, voltage and depth fields; the efficiency
 * field gets its own watcher so it can enforce its range before recalculating.
 */
public class UpsCalcFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Opens the report; getClipboardText disables it and a successful calculate enables it again.
     */
    private Button moreButton;
    /**
     * Shown in place of resultView while the input cannot produce a result.
     */
    private InputError errorBar;


    private ElMyEdit timeEdit = null;
    private ElMyEdit powerEdit = null;
    private ElMyEdit voltageEdit = null;
    /**
     * Efficiency, held as a ratio when kpdSpinner is at position 0 or as a percentage at position
     * 1; the text is converted when that spinner changes.
     */
    private ElMyEdit kpdEdit = null;
    /**
     * Depth of discharge in percent; 100 or more shows the battery_low message instead of a
     * number.
     */
    private ElMyEdit depthEdit = null;
    private ElMySpinner kpdSpinner;
    private ElMySpinner timeSpinner = null;
    private ElMySpinner powerSpinner = null;
    private ElMySpinner ambientSpinner = null;
    private TextView resultView = null;
    /**
     * Read from R.bool.has_three_panes; decides whether the report replaces the calculation pane
     * or opens in MainCalcActivity.
     */
    private boolean hasThreePanes = false;
    /**
     * Private preferences file holding spinner positions and field texts; the keys written in
     * onPause must match those read in onStart.
     */
    private SharedPreferences prefs53;
    // Capacity factor for each ambient temperature choice
    private double[] ambientFactors = {1, 0.75, 0.85, 0.9, 0.95, 0.975, 1};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.other_ups_calc;
        prefs53 = getActivity().getSharedPreferences(getString(R.string.upscalcsave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text or a lone decimal point cannot be parsed, so the result is hidden at once
        // rather than left to calculate's parse failure.
        if ("".equals(s.toString()) || ".".equals(s.toString()))
            getClipboardText();
        else
            calculate(edited);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onActivityCreated, so the views exist; setting the texts fires the watchers,
        // but they compute only while edited is true.
        timeSpinner.setSelection(prefs53.getInt("edt", 0));
        kpdSpinner.setSelection(prefs53.getInt("edkpd", 0));
        powerSpinner.setSelection(prefs53.getInt("edp", 0));
        ambientSpinner.setSelection(prefs53.getInt("temp", 0));

        timeEdit.setText(prefs53.getString("time", ""));
        powerEdit.setText(prefs53.getString("power", ""));
        // Defaults when nothing is saved: 12 for voltage, 0.9 efficiency as a ratio and 50 percent
        // depth.
        voltageEdit.setText(prefs53.getString("volt", "12"));
        kpdEdit.setText(prefs53.getString("kpd", "0.9"));
        depthEdit.setText(prefs53.getString("depth", "50"));

        timeEdit.requestFocus();
        // Forces a result from the restored values regardless of the edited flag.
        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes))
            hasThreePanes = true;

        assert getView() != null;
        // edited is cleared first, so the text resets below neither trigger calculations nor the
        // efficiency range check with its toast.
        Button ClearButton = (Button) getView().findViewById(R.id.button_clear);
        ClearButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                edited = false;
                timeEdit.setText("");
                powerEdit.setText("");
                voltageEdit.setText("12");
                // The efficiency default must match the current unit: 0.9 as a ratio, 90 as a
                // percent.
                if (kpdSpinner.getSelectedItemPosition() == 0)
                    kpdEdit.setText("0.9");
                else
                    kpdEdit.setText("90");

                depthEdit.setText("50");
                timeSpinner.setSelection(0);
                powerSpinner.setSelection(0);
                ambientSpinner.setSelection(0);
                timeEdit.requestFocus();
                // Time and power are now empty, so the fragment is put into the error state
                // directly.
                getClipboardText();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both branches pass the same report HTML and title; wide layouts swap the
                // calculation pane for a CommentFragment that Back can undo.
                if (hasThreePanes) {
                    CommentFragment newFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.calc_ups));
                    newFragment.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, newFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    // Narrow layouts open a separate activity carrying the report extras plus a
                    // category index.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.calc_ups));
                    startActivity(intent);
                }
            }
        });
        resultView = (TextView) getView().findViewById(R.id.calc_ups_res);
        errorBar = (InputError) getView().findViewById(R.id.errBar);

        timeSpinner = (ElMySpinner) getView().findViewById(R.id.ups_ed_time);
        ArrayAdapter<String> adapter_temp = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.cost_ed_work));
        adapter_temp.setDropDownViewResource(R.layout.spinner_dropdown_item);
        timeSpinner.setAdapter(adapter_temp);
        timeSpinner.setSelection(0);
        timeSpinner.setOnTouchListener(consumeTouchListener);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                // Unit changes recalculate only after the user has edited a field.
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        powerSpinner = (ElMySpinner) getView().findViewById(R.id.ups_ed_power);
        ArrayAdapter<String> adapterPower = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.gen_ed_w));
        adapterPower.setDropDownViewResource(R.layout.spinner_dropdown_item);
        powerSpinner.setAdapter(adapterPower);
        // onStart later overrides this with the saved position, whose default is 0.
        powerSpinner.setSelection(4);
        powerSpinner.setOnTouchListener(consumeTouchListener);
        powerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ambientSpinner = (ElMySpinner) getView().findViewById(R.id.ups_amb);
        ArrayAdapter<String> adapterAmb = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ups_ambient));
        adapterAmb.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ambientSpinner.setAdapter(adapterAmb);
        ambientSpinner.setOnTouchListener(consumeTouchListener);
        ambientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        timeEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_time);
        powerEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_power);
        voltageEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_voltage);
        kpdEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_kpd);
        // Own watcher for the efficiency field, which is not registered with this fragment's
        // watcher.
        kpdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString()))
                    getClipboardText();
                else {
                    // Range checks run only while edited, so restoring or clearing the text raises
                    // no toast.
                    if (edited) {
                        if (kpdSpinner.getSelectedItemPosition() == 0) {
                            // In ratio mode the limit is 1, in percent mode 100; writing the limit
                            // re-enters this watcher, which then finds the value in range and
                            // recalculates, after which this call recalculates again.
                            if (Double.parseDouble(s.toString()) > 1) {
                                showToast(R.string.no_kpd);
                                kpdEdit.setText("1");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        } else {
                            if (Double.parseDouble(s.toString()) > 100) {
                                showToast(R.string.no_kpd_percent);
                                kpdEdit.setText("100");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        }
                        calculate(edited);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        depthEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_depth);

        timeEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        kpdEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        depthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        // TYPE_NULL keeps the system keyboard away; the inherited keyTouchListener and
        // focusListener handle touches and focus instead.
        timeEdit.setInputType(InputType.TYPE_NULL);
        timeEdit.setOnTouchListener(keyTouchListener);
        timeEdit.setOnFocusChangeListener(focusListener);
        timeEdit.addTextChangedListener(this);

        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.addTextChangedListener(this);

        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.addTextChangedListener(this);

        // No addTextChangedListener(this) here: the dedicated watcher above already recalculates
        // for this field.
        kpdEdit.setInputType(InputType.TYPE_NULL);
        kpdEdit.setOnTouchListener(keyTouchListener);
        kpdEdit.setOnFocusChangeListener(focusListener);

        depthEdit.setInputType(InputType.TYPE_NULL);
        depthEdit.setOnTouchListener(keyTouchListener);
        depthEdit.setOnFocusChangeListener(focusListener);
        depthEdit.addTextChangedListener(this);

        kpdSpinner = (ElMySpinner) getView().findViewById(R.id.sp_kpd);
        ArrayAdapter<String> adapterKpd = new StringArrayAdapter(getActivity(),
                    getResources().getStringArray(R.array.demand_ed));
        adapterKpd.setDropDownViewResource(R.layout.spinner_dropdown_item);
        kpdSpinner.setAdapter(adapterKpd);
        kpdSpinner.setOnTouchListener(consumeTouchListener);

        kpdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // Converts the current value to the newly chosen unit: position 0 divides by 100
                // and any other multiplies by 100, so 90 becomes 0.9 and 0.9 becomes 90; it runs
                // only while edited and when the inherited isNonPositive check returns false.
                if (edited && !isNonPositive(kpdEdit.getText().toString())) {
                    float kpd = Float.parseFloat(kpdEdit.getText().toString());
                    switch (i) {
                        case 0:
                            kpd = kpd / 100;
                            break;
                        default:
                            kpd = kpd * 100;
                            break;
                    }
                    // Ratios keep 4 decimals and percents 2; writing the text fires the efficiency
                    // watcher, which checks the range under the new unit and recalculates.
                    kpdEdit.setText(NumberFormatter.formatValue(kpd, i == 0 ? 4 : 2));
                    // Moves the cursor to the end of the converted text.
                    kpdEdit.setSelection(kpdEdit.length());
                }
            }

            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * Reads all fields and spinners, normalises units and writes the capacity to resultView; does
     * nothing when f is false, and falls back to the error state on bad input.
     */
    private void calculate(boolean f) {
        if (f) {
            int timeEd = timeSpinner.getSelectedItemPosition();
            int powEd = powerSpinner.getSelectedItemPosition();
            int ambTemp = ambientSpinner.getSelectedItemPosition();
            double time, volt, kpd, depth, power, result;
            // Any parse failure, an empty field included, ends in the error state.
            try {
                time = Double.parseDouble(timeEdit.getText().toString());
                volt = Double.parseDouble(voltageEdit.getText().toString());
                kpd = Double.parseDouble(kpdEdit.getText().toString());
                depth = Double.parseDouble(depthEdit.getText().toString());
                power = Double.parseDouble(powerEdit.getText().toString());
            } catch (Exception e) {
                getClipboardText();
                return;
            }
            // Zero voltage or efficiency would divide by zero and zero power or time gives no
            // capacity; depth is not checked here because 0 is a valid depth.
            if ((power == 0) || (time == 0) || (volt == 0) || (kpd == 0)) {
                getClipboardText();
                return;
            } else {
                // Percent mode: 90 becomes 0.9, so the formula always sees a ratio.
                if (kpdSpinner.getSelectedItemPosition() == 1)
                    kpd = kpd / 100;
            }
            // Position 1 scales by 1000; positions 0 and 2, and any other, leave the value as
            // entered.
            switch (powEd) {
                case 2:
                    break;
                case 1:
                    power *= 1000;
                    break;
                case 0:
                    power *= 1;
                    break;
            }
            // Position 1 divides by 60; positions 0 and 2 keep the value as entered.
            switch (timeEd) {
                case 0:
                    time *= 1;
                    break;
                case 1:
                    time *= 0.016666667;
                    break;
                case 2:
                    break;
            }
            // At 100 percent or more, (1 - depth / 100) would be zero or negative, so a message
            // replaces the number.
            if (depth >= 100)
                resultView.setText(R.string.battery_low);
            else {
                // Example: power 1000, time 1, volt 12, kpd 0.9, depth 50, ambient position 0
                // (factor 1) gives 1000 * 1.944 / (12 * 0.5 * 0.9 * 1) = 1944 / 5.4, about 360.
                result = power * calcLoadPercent(time) / (volt * (1 - (depth / 100)) * kpd * ambientFactors[ambTemp]);
                resultView.setText(NumberFormatter.formatValue(result, 0).concat(" ").concat(getResources().getString(R.string.calc_ups_ah)));
            }
            // Reached by both branches, so even the battery_low message is shown with the report
            // button enabled.
            errorBar.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    // Divides the time by an empirical capacity percentage, limited to the range 30..100
    double calcLoadPercent(double t) {
        double x;
        // For t = 1, x = 51.437 and the result is 100 / 51.437, about 1.944; x reaches the 100 cap
        // once t exceeds about 10.75, so the result equals t, and falls to the 30 floor below
        // about 0.146, so the result is t * 100 / 30.
        x = 51.437 * Math.pow(t, 0.28);
        if (x > 100)
            x = 100;
        if (x < 30)
            x = 30;
        return (t / x) * 100;
    }

    /**
     * Builds a self-contained HTML page with the result row and one row per input, each value
     * shown with its unit text as currently on screen.
     */
    private String buildReportHtml() {
        String table53 = "";
        String r53 = "<tr><td>" + getResources().getString(R.string.calc_ups_time_capacity) + "</td><td style ='width:35%;'>" + resultView.getText().toString() + "</td></tr>";
        String c53 = voltageEdit.getText().toString() + " " + getResources().getString(R.string.volt_label);
        String d53 = depthEdit.getText().toString() + " %";
        String e53 = kpdEdit.getText().toString() + " " + kpdSpinner.getSelectedItem().toString();
        // Ratio mode shows the bare number; percent mode appends the spinner label.
        if (kpdSpinner.getSelectedItemPosition() == 0)
            e53 = kpdEdit.getText().toString();
        String f53 = timeEdit.getText().toString() + " " + timeSpinner.getSelectedItem().toString();
        String g53 = powerEdit.getText().toString() + " " + powerSpinner.getSelectedItem().toString();
        String h53 = ambientSpinner.getSelectedItem().toString();
        String h531 = getResources().getString(R.string.factor_temp);
        int pos53 = ambientSpinner.getSelectedItemPosition();
        // Position 0 shows a fixed 25°C | 77°F label instead of the spinner text; its factor in
        // ambientFactors is 1.
        if (pos53 == 0)
            h53 = "25°C | 77°F";
        // Six label/value rows; the last shows the ambientFactors entry at the same spinner
        // position that calculate uses.
        table53 = table53.concat("<tr><td>").concat(getResources().getString(R.string.calc_ups_voltage))
                .concat("</td><td style ='width:35%;'>").concat(c53).concat("</td></tr>").concat("<tr><td>")
                .concat(getResources().getString(R.string.calc_ups_discharge)).concat("</td><td style ='width:35%;'>")
                .concat(d53).concat("</td></tr>").concat("<tr><td>").concat(getResources().getString(R.string.calc_ups_kpd))
                .concat("</td><td style ='width:35%;'>").concat(e53).concat("</td></tr>").concat("<tr><td>")
                .concat(getResources().getString(R.string.calc_ups_required)).concat("</td><td style ='width:35%;'>")
                .concat(f53).concat("</td></tr>").concat("<tr><td>").concat(getResources().getString(R.string.calc_ups_load))
                .concat("</td><td style ='width:35%;'>").concat(g53).concat("</td></tr>").concat("<tr><td>")
                .concat(getResources().getString(R.string.ambient_label)).concat("</td><td style ='width:35%;'>")
                .concat(h53).concat("</td></tr>").concat("<tr><td>").concat(h531)
                .concat("</td><td style ='width:35%;'>").concat(String.valueOf(ambientFactors[pos53])).concat("</td></tr>");

        // Inlined as the page's stylesheet inside the style element.
        String fonts53 = loadReportText();

        // Timestamp in the device's default locale format, placed right-aligned at the bottom.
        String date53 = DateFormat.getDateTimeInstance().
                format(Calendar.getInstance().getTime());

        final StringBuilder sb = new StringBuilder();
        // A layout direction of 1 (right-to-left) adds an rtl html element before the main one;
        // the formula line is forced left-to-right.
        sb
                .append("<!doctype html>")
                .append(ViewCompat.getLayoutDirection(getView()) == 1 ?
                        "<HTML dir='rtl'>" : "")
                .append("<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' " +
                        "content='width=device-width, initial-scale=1.0'><meta name='author' content=''>")
                .append("<style type='text/css'>")
                .append(fonts53)
                .append("</style></head><body><div class='content'><p align='center'><i>")
                .append(getResources().getString(R.string.calc_ups))
                .append("</i></p><p dir = 'ltr' style ='padding-left:8px;'>Q = (P * (t * Kt)) / (U * k * Kc * η)</p>")
                .append("<table width=100%><tr><th  colspan = 2 >")
                .append(getResources().getString(R.string.res_calc_label))
                .append("</th></tr>")
                .append(r53)
                .append("</table><p></p><table width=100%><tr><th  colspan = 2 >")
                .append(getResources().getString(R.string.res_data_label))
                .append("</th></tr>")
                .append(table53)
                .append("</table>")
                .append("<p align = 'right'>")
                .append(date53)
                .append("</p></div></body></html>");
        return sb.toString();
    }

    /**
     * Puts the screen into the error state: clears and hides the result, shows errorBar, passes it
     * to the inherited collectFlags and disables the report button.
     */
    private void getClipboardText() {
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting edited means the texts set in onStart trigger only the explicit
        // calculate(true); apply writes the preferences in the background.
        edited = false;
        SharedPreferences.Editor editor = prefs53.edit();
        editor.putInt("edt", timeSpinner.getSelectedItemPosition());
        editor.putInt("edp", powerSpinner.getSelectedItemPosition());
        editor.putInt("edkpd", kpdSpinner.getSelectedItemPosition());
        editor.putInt("temp", ambientSpinner.getSelectedItemPosition());
        editor.putString("time", timeEdit.getText().toString());
        editor.putString("power", powerEdit.getText().toString());
        editor.putString("kpd", kpdEdit.getText().toString());
        editor.putString("volt", voltageEdit.getText().toString());
        editor.putString("depth", depthEdit.getText().toString());
        editor.apply();
    }
}
