/*
 * Computes the power needed to heat an amount of liquid from a start temperature to an end
 * temperature in a given time. A second variant computes the time needed at a given power, and the
 * answer goes to a result view. Every edit in the four fields and every spinner change funnels
 * into calculate. It parses the inputs and runs three temperature checks that also set field error
 * icons. It then converts gallons and Fahrenheit to liters and Celsius, and either writes the
 * result or falls back to the error state in getClipboardText. Inputs and spinner positions are
 * saved to a private preferences file in onPause and restored in onStart, which then forces one
 * calculation. The report button turns the inputs and result into an HTML page, shown either in a
 * comment fragment or through a new activity depending on the pane layout.
 */
package buba.electric.mobileelectrician.cableloss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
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
import java.util.ArrayList;
import java.util.Calendar;

public class PowerHeatFragment extends ElectricKeyboardFragment
        implements TextWatcher {

    /**
     * Private preferences file opened in onCreate; onPause writes the four field texts and five
     * spinner positions under the same keys onStart reads back.
     */
    private SharedPreferences prefs50;
    private TextView resultView = null;
    private ElMyEdit massEdit = null;
    private ElMyEdit startTempEdit = null;
    private ElMyEdit endTempEdit = null;
    private ElMyEdit timeEdit = null;
    private ElMySpinner timeUnitSpinner = null;
    private ElMySpinner startTempUnitSpinner = null;
    private ElMySpinner endTempUnitSpinner = null;
    private ElMySpinner variantSpinner = null;
    private ElMySpinner massUnitSpinner = null;


    /**
     * Adapter behind timeUnitSpinner; setVariantLabels refills it with two time units for variant
     * 0 or two power units for other variants, so the same index means a time unit or a power unit
     * depending on the variant.
     */
    private ArrayAdapter<String> timeUnitAdapter = null;
    /**
     * Taken from the has_three_panes resource; decides whether the report opens as a fragment in
     * this activity or through MainCalcActivity.
     */
    private boolean hasThreePanes = false;
    private Button moreButton;
    private InputError inputError;


    /**
     * Refills the shared unit adapter and swaps the texts of heat_time_label and heat_result_label
     * for the chosen variant, then recalculates. flag is the inherited edited flag from the
     * listener, or true from onStart; when false nothing changes. The spinner position is read
     * before clear() and set again after the refill, so unit index 1 for time stays index 1 for
     * power.
     */
    private void setVariantLabels(int select, boolean flag) {
        if (flag) {
            int edT = timeUnitSpinner.getSelectedItemPosition();
            TextView currentLabel = (TextView) getView().findViewById(R.id.heat_time_label);
            TextView newLabel = (TextView) getView().findViewById(R.id.heat_result_label);
            switch (select) {
                case 0:
                    if (timeUnitAdapter.getCount() != 0) {
                        timeUnitAdapter.clear();
                        timeUnitAdapter.add(getResources().getStringArray(R.array.cost_ed_work)[0]);
                        timeUnitAdapter.add(getResources().getStringArray(R.array.cost_ed_work)[1]);
                        currentLabel.setText(getResources().getString(R.string.pow_heat_time));
                        newLabel.setText(getResources().getString(R.string.res_P));
                    }
                    break;
                default:
                    if (timeUnitAdapter.getCount() != 0) {
                        timeUnitAdapter.clear();
                        timeUnitAdapter.add(getResources().getStringArray(R.array.heat_ed_power)[0]);
                        timeUnitAdapter.add(getResources().getStringArray(R.array.heat_ed_power)[1]);
                        newLabel.setText(getResources().getString(R.string.pow_heat_time));
                        currentLabel.setText(getResources().getString(R.string.res_P));
                    }
            }
            timeUnitSpinner.setSelection(edT);
            calculate(edited);
        }
    }

    /**
     * Runs only when flag is true; listeners pass the inherited edited flag while onStart passes
     * true. An unparsable field, a zero amount, a zero time or power, or a failed temperature
     * check each lead to getClipboardText, which blanks the result and disables the report button.
     * A full pass shows the result and enables the button again.
     */
    private void calculate(boolean flag) {
        if (flag) {
            double mass;
            double tStart;
            double tEnd;
            double uT;
            int select;
            int eT;
            int eTe;
            int eT2;
            int eM;
            double p;
            double newT;
            int p1;
            select = variantSpinner.getSelectedItemPosition();
            eT = startTempUnitSpinner.getSelectedItemPosition();
            eTe = endTempUnitSpinner.getSelectedItemPosition();
            eT2 = timeUnitSpinner.getSelectedItemPosition();
            eM = massUnitSpinner.getSelectedItemPosition();
            // Double.parseDouble throws on empty or "." text, and the catch turns that into the
            // error state; after this block all four fields are known to hold numbers, which the
            // validators below rely on.
            try {
                mass = Double.parseDouble(massEdit.getText().toString());
                tStart = Double.parseDouble(startTempEdit.getText().toString());
                tEnd = Double.parseDouble(endTempEdit.getText().toString());
                uT = Double.parseDouble(timeEdit.getText().toString());
            } catch (Exception e) {
                getClipboardText();
                return;
            }

            // Zero amount or zero time/power is rejected here, before the divisions below, so
            // neither formula divides by a zero uT.
            if ((mass != 0) && (uT != 0)) {
                // All checks must pass. They also set or clear the field error icons, so a
                // result is never shown next to a flagged field.
                if (validateTemperatures() && validateTemperatureOrder() && endTempInRange()) {
                    //gallon to liter
                    if (eM == 1)
                        mass = mass * 3.785411784;
                    //F to C
                    if (eT == 1)
                        tStart = (tStart - 32) / 1.8;
                    if (eTe == 1)
                        tEnd = (tEnd - 32) / 1.8;
                    switch (select) {
                        case 0: //get power
                            // In the power variant the first time unit counts as 60 of the second:
                            // time unit index 0 multiplies the entry by 60 before the division.
                            switch (eT2) {
                                case 0:
                                    uT = uT * 60;
                                    break;
                            }
                            // Example: 10 liters from 20 to 80 °C with time 30 in unit index 1
                            // gives 60 * 0.011 * 60 / 30 = 1.32; with unit index 0 the 30 becomes
                            // 1800 and the result is 0.022.
                            p = (tEnd - tStart) * (mass * 0.0011) * 60 / uT;
                            resultView.setText(NumberFormatter.formatValue(p, 2).concat(" ").concat(getResources().getString(R.string.kilo_power_ed)));
                            break;
                        case 1: //get time
                            switch (eT2) {
                                case 0: //first power unit is scaled down by 1000
                                    p1 = 1000;
                                    break;
                                default:
                                    p1 = 1;
                            }
                            // Example: the same 10 liters from 20 to 80 °C give 39.6 before the
                            // division; power 2000 in unit index 0 becomes 2, so newT is 19.8,
                            // while power 0.5 in unit index 1 gives 79.2.
                            newT = (tEnd - tStart) * (mass * 0.0011) * 60 / (uT / p1);
                            // Values above 60 are split into whole larger units and whole smaller
                            // units, both truncated by the int casts: 79.2 becomes 1 and 19, since
                            // 79.2 % 60 is 19.2. Exactly 60 stays in the single-unit form as
                            // 60.00.
                            if (newT > 60) {
                                double mi = (int) (newT / 60);
                                double sec = (int) (newT % 60);
                                resultView.setText(NumberFormatter.formatValue(mi, 0).concat(" ").concat(getResources().getStringArray(R.array.cost_ed_work)[0]).concat(" ").concat(NumberFormatter.formatValue(sec, 0)).concat(" ").concat(getResources().getStringArray(R.array.cost_ed_work)[1]));
                            } else {
                                resultView.setText(NumberFormatter.formatValue(newT, 2).concat(" ").concat(getResources().getStringArray(R.array.cost_ed_work)[1]));
                            }
                            break;
                    }
                    // Reached only after every check passed: hide the error bar, show the result
                    // and allow the report again.
                    inputError.setVisibility(View.GONE);
                    resultView.setVisibility(View.VISIBLE);
                    moreButton.setEnabled(true);
                } else {
                    getClipboardText();
                }
            } else {
                getClipboardText();
            }
        }
    }

    /**
     * Checks a single temperature field: the start field if it has focus, otherwise the end field.
     * Its raw value is compared, without conversion, with 212 when that field's unit index is 1
     * and with 100 otherwise, and an error icon naming that limit is set or cleared. Empty or "."
     * text returns false through getClipboardText. Example: 200 with unit index 1 passes, 105 with
     * index 0 fails.
     */
    private boolean validateTemperatures() {
        TextView temp;
        String message;
        double p;
        double maxT = 100;
        boolean valid = false;
        int eTS = startTempUnitSpinner.getSelectedItemPosition();
        int eTE = endTempUnitSpinner.getSelectedItemPosition();
        if (startTempEdit.isFocused()) {
            temp = startTempEdit;
            if (eTS == 1) {
                message = getResources().getString(R.string.temp_error) + " 212°F";
                maxT=212;
            }else {
                message = getResources().getString(R.string.temp_error) + " 100°C";
                maxT=100;
            }
        } else {
            temp = endTempEdit;
            if (eTE == 1) {
                message = getResources().getString(R.string.temp_error) + " 212°F";
                maxT=212;
            }else {
                message = getResources().getString(R.string.temp_error) + " 100°C";
                maxT=100;
            }
        }
        if ("".equals(temp.getText().toString()) || ".".equals(temp.getText().toString())) {
            getClipboardText();
        } else {
            p = Double.parseDouble(temp.getText().toString());
            if (p > maxT) {
                temp.setError(message);
            } else {
                temp.setError(null);
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Converts both temperatures to Celsius when their unit index is 1 and requires start not
     * above end; equal values pass and give a zero result. The error icon always goes on the end
     * field. Example: start 50 °F (10 °C) with end 40 °C passes although 50 is above 40 in raw
     * numbers.
     */
    private boolean validateTemperatureOrder() {
        boolean valid = false;
        int eTS;
        int eTE;
        double tS;
        double tE;
        String message;
        if (("".equals(endTempEdit.getText().toString())) || (".".equals(endTempEdit.getText().toString()))) {
            getClipboardText();
        } else if (("".equals(startTempEdit.getText().toString())) || (".".equals(startTempEdit.getText().toString()))) {
            getClipboardText();
        } else {
            message = getResources().getString(R.string.pow_heat_error);
            eTS = startTempUnitSpinner.getSelectedItemPosition();
            eTE = endTempUnitSpinner.getSelectedItemPosition();
            tE = (Double.parseDouble(endTempEdit.getText().toString()));
            tS = (Double.parseDouble(startTempEdit.getText().toString()));
            if (eTS == 1)
                tS = (tS - 32) / 1.8;
            if (eTE == 1)
                tE = (tE - 32) / 1.8;
            if (tS > tE) {
                endTempEdit.setError(message);
            } else {
                endTempEdit.setError(null);
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Checks the end field against its own limit whichever field has focus, which covers the case
     * where validateTemperatures looked only at the start field. It parses without a guard;
     * calculate calls it only after validateTemperatureOrder has already rejected empty or "." end
     * text.
     */
    private boolean endTempInRange() {
        boolean fahrenheit = endTempUnitSpinner.getSelectedItemPosition() == 1;
        double maxT = fahrenheit ? 212 : 100;
        if (Double.parseDouble(endTempEdit.getText().toString()) > maxT) {
            endTempEdit.setError(getResources().getString(R.string.temp_error) + (fahrenheit ? " 212°F" : " 100°C"));
            return false;
        }
        return true;
    }

    /**
     * Builds the HTML page for the report screen: a title with the variant's formula, a result
     * table with the variant name and result text, and an input table with the four fields and
     * their unit names. The fourth row takes its label from heat_time_label, which
     * setVariantLabels swaps, so it names time or power to match the entered value. Styles come
     * from loadReportText and a local date-time stamp closes the page.
     */
    private String buildReportHtml() {
        String mapT;
        String selVar = variantSpinner.getSelectedItem().toString();
        String resData = resultView.getText().toString();
        String newline = "<tr><td>" + selVar + "</td><td style ='width:35%;'>" + resData + "</td></tr>";
        String fList = "";
        String fTitle = "";
        // Only the time variant adds a subtitle to the title line; both formula lines show the
        // same relation solved for T or for P.
        if (variantSpinner.getSelectedItemPosition() == 1) {
            fTitle = "</i><br /><u>" + getResources().getString(R.string.pow_heat_time) + "</u>";
            fList = "<p dir = 'ltr' style ='padding-left:8px;'>T = 0.0011 * U * (tf - ti) * 60 / P</p>";
        } else {
            fList = "<p dir = 'ltr' style ='padding-left:8px;'>P = 0.0011 * U * (tf - ti) * 60 / T</p>";
        }
        String massData = massEdit.getText().toString() + " " + massUnitSpinner.getSelectedItem().toString();
        String startData = startTempEdit.getText().toString() + " " + startTempUnitSpinner.getSelectedItem().toString();
        String endData = endTempEdit.getText().toString() + " " + endTempUnitSpinner.getSelectedItem().toString();
        String timeData = timeEdit.getText().toString() + " " + timeUnitSpinner.getSelectedItem().toString();

        String massIndicator = getResources().getString(R.string.pow_heat_mass);
        String startIndicator = getResources().getString(R.string.pow_heat_tstart);
        String endIndicator = getResources().getString(R.string.pow_heat_tend);
        String timeIndicator = ((TextView) getView().findViewById(R.id.heat_time_label)).getText().toString();
        mapT = "<tr><td>" + massIndicator + "</td><td style ='width:35%;'>" + massData + "</td></tr>";
        mapT = mapT + "<tr><td>" + startIndicator + "</td><td style ='width:35%;'>" + startData + "</td></tr>";
        mapT = mapT + "<tr><td>" + endIndicator + "</td><td style ='width:35%;'>" + endData + "</td></tr>";
        mapT = mapT + "<tr><td>" + timeIndicator + "</td><td style ='width:35%;'>" + timeData + "</td></tr>";

        String style = "<style type='text/css'>" + loadReportText() + "</style>";

        String dateFormat = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String html;
        // getLayoutDirection returns 1 for right-to-left layouts; in that case an extra root tag
        // carrying dir='rtl' goes before the usual one.
        if (android.support.v4.view.ViewCompat.getLayoutDirection(getView()) != 1) {
            html = "<!doctype html><html class='no-js' lang='ru'><head>";
        } else {
            html = "<!doctype html><HTML dir='rtl'><html class='no-js' lang='ru'><head>";
        }
        html = html + " <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" + style + "</head><body><div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.pow_heat_label).concat(fTitle) + "</p>" + fList +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + newline + "</table>" +
                "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + mapT +
                "</table><p align = 'right'>" + dateFormat + "</p></div></body></html>";
        return html;
    }

    // Clears the result, shows the input error bar and disables the report button
    private void getClipboardText() {
        // Every rejected input in this fragment ends here, so any failed check also leaves the
        // report button disabled.
        resultView.setText("");
        resultView.setVisibility(View.INVISIBLE);
        inputError.setVisibility(View.VISIBLE);
        collectFlags(inputError);
        moreButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutId is the inherited field naming the layout to inflate; it is set here, before the
        // view is created.
        layoutId = R.layout.other_power_heat;
        // The file name comes from a string resource; MODE_PRIVATE keeps the file to this app.
        prefs50 = getActivity().getSharedPreferences(getString(R.string.pheat_name), Context.MODE_PRIVATE);

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onStart() {
        // Restores the saved inputs; it runs after onActivityCreated has found all the views. Each
        // setText fires onTextChanged, which recalculates only while edited is set. End
        // temperature falls back to "60".
        super.onStart();
        int select;
        massEdit.setText(prefs50.getString("mass", ""));
        startTempEdit.setText(prefs50.getString("start", ""));
        endTempEdit.setText(prefs50.getString("end", "60"));
        timeEdit.setText(prefs50.getString("time", ""));
        select = prefs50.getInt("select", 0);
        variantSpinner.setSelection(select);
        // setVariantLabels runs before the time unit is restored, so the restored position applies
        // to the already refilled unit list.
        setVariantLabels(select, true);
        startTempUnitSpinner.setSelection(prefs50.getInt("edtS", 0));
        endTempUnitSpinner.setSelection(prefs50.getInt("edtE", 0));
        timeUnitSpinner.setSelection(prefs50.getInt("edT", 0));
        massUnitSpinner.setSelection(prefs50.getInt("edMass", 0));
        massEdit.requestFocus();
        // Forces one calculation with all restored values, whatever the edited flag holds.
        calculate(true);

    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        assert getView() != null;
        // Clear empties all four fields and removes the temperature error icons; each setText("")
        // fires onTextChanged, which puts the fragment into the error state.
        Button butClear = (Button) getView().findViewById(R.id.button_clear);
        butClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                massEdit.setText("");
                startTempEdit.setText("");
                startTempEdit.setError(null);
                endTempEdit.setText("");
                endTempEdit.setError(null);
                timeEdit.setText("");
                resultView.setText("");
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Enabled here, but the calculate call in onStart sets it again from the actual inputs.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In the three-pane layout the report replaces the calculation_fragment container
                // and goes on the back stack, so Back returns here. Otherwise the same HTML and
                // title go to MainCalcActivity as extras, with catIndex 41.
                if (hasThreePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    String dataInHtml = buildReportHtml();
                    args.putString("datacalc", dataInHtml);
                    args.putString("app",
                            getResources().getString(R.string.pow_heat_label));
                    commentFragment.setArguments(args);
                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, commentFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    String dataInHtml = buildReportHtml();
                    intent.putExtra("datacalc", dataInHtml);
                    intent.putExtra("app",
                            getResources().getString(R.string.pow_heat_label));
                    startActivity(intent);
                }
            }
        });
        inputError = (InputError) getView().findViewById(R.id.errBar);
        resultView = (TextView) getView().findViewById(R.id.pow_heat_result);

        massEdit = (ElMyEdit) getView().findViewById(R.id.et_heat_mass);
        // Input type 0 (TYPE_NULL) keeps the system keyboard closed; touch and focus go to the
        // inherited keyTouchListener and focusListener, and this fragment watches the text.
        massEdit.setInputType(0);
        massEdit.setOnTouchListener(keyTouchListener);
        massEdit.setOnFocusChangeListener(focusListener);
        massEdit.addTextChangedListener(this);

        startTempEdit = (ElMyEdit) getView().findViewById(R.id.et_heat_tstart);
        startTempEdit.setInputType(0);
        startTempEdit.setOnTouchListener(keyTouchListener);
        startTempEdit.setOnFocusChangeListener(focusListener);
        startTempEdit.addTextChangedListener(this);

        endTempEdit = (ElMyEdit) getView().findViewById(R.id.et_heat_tend);
        endTempEdit.setInputType(0);
        // The default 60 is set before the text watcher is attached, so it does not start a
        // calculation.
        endTempEdit.setText("60");
        endTempEdit.setOnTouchListener(keyTouchListener);
        endTempEdit.setOnFocusChangeListener(focusListener);
        endTempEdit.addTextChangedListener(this);

        timeEdit = (ElMyEdit) getView().findViewById(R.id.et_heat_time);
        timeEdit.setInputType(0);
        timeEdit.setOnTouchListener(keyTouchListener);
        timeEdit.setOnFocusChangeListener(focusListener);
        timeEdit.addTextChangedListener(this);

        massEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        startTempEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        endTempEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        timeEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        // The unit list starts with the time units of variant 0; setVariantLabels replaces them
        // with power units for the other variant.
        ArrayList<String> lTime = new ArrayList<>();
        lTime.add(getResources().getStringArray(R.array.cost_ed_work)[0]);
        lTime.add(getResources().getStringArray(R.array.cost_ed_work)[1]);
        timeUnitSpinner = (ElMySpinner) getView().findViewById(R.id.sp_pow_time);
        timeUnitAdapter = new StringArrayAdapter(getActivity(), lTime);
        timeUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        timeUnitSpinner.setOnTouchListener(consumeTouchListener);
        timeUnitSpinner.setAdapter(timeUnitAdapter);
        // Each unit spinner recalculates on change; passing edited means changes fired while the
        // flag is false are ignored.
        timeUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> startTempUnitAdapter;
        startTempUnitSpinner = (ElMySpinner) getView().findViewById(R.id.sp_heat_start);
        startTempUnitAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_t_wire));
        startTempUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        startTempUnitSpinner.setOnTouchListener(consumeTouchListener);
        startTempUnitSpinner.setAdapter(startTempUnitAdapter);
        startTempUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {
                calculate(edited);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> endTempUnitAdapter;
        endTempUnitSpinner = (ElMySpinner) getView().findViewById(R.id.sp_heat_end);
        endTempUnitAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_t_wire));
        endTempUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        endTempUnitSpinner.setOnTouchListener(consumeTouchListener);
        endTempUnitSpinner.setAdapter(endTempUnitAdapter);
        endTempUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        variantSpinner = (ElMySpinner) getView().findViewById(R.id.heat_variant);
        ArrayAdapter<String> VariantAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.heat_variant));
        VariantAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        variantSpinner.setOnTouchListener(consumeTouchListener);
        variantSpinner.setAdapter(VariantAdapter);
        variantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?>
                                               parent, View view, int pos,
                                       long id) {
                // A variant change goes through setVariantLabels, which recalculates after
                // swapping units and labels.
                setVariantLabels(pos, edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> massUnitAdapter;
        massUnitSpinner = (ElMySpinner) getView().findViewById(R.id.sp_heat_mass);
        massUnitAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.heat_ed_mass));
        massUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        massUnitSpinner.setOnTouchListener(consumeTouchListener);
        massUnitSpinner.setAdapter(massUnitAdapter);
        massUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?>
                                               parent, View view, int pos,
                                       long id) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int end) {
        // Empty or lone "." text in the changed field goes straight to the error state without
        // running calculate; s holds only that field, so the others are checked inside calculate.
        if ("".equals(s.toString()) || ".".equals(s.toString())) {
            getClipboardText();
        } else {
            calculate(edited);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited turns listener-driven calculate and setVariantLabels calls into no-ops
        // while it stays false; onStart bypasses this by passing true.
        edited = false;
        // Saved under the same keys onStart reads; apply writes the file asynchronously.
        SharedPreferences.Editor ed = prefs50.edit();
        ed.putString("mass", massEdit.getText().toString());
        ed.putString("start", startTempEdit.getText().toString());
        ed.putString("end", endTempEdit.getText().toString());
        ed.putString("time", timeEdit.getText().toString());
        ed.putInt("select", variantSpinner.getSelectedItemPosition());
        ed.putInt("edtS", startTempUnitSpinner.getSelectedItemPosition());
        ed.putInt("edtE", endTempUnitSpinner.getSelectedItemPosition());
        ed.putInt("edT", timeUnitSpinner.getSelectedItemPosition());
        ed.putInt("edMass", massUnitSpinner.getSelectedItemPosition());
        ed.apply();
    }
}
