/*
 * Converts a resistance typed on the fragment's own keyboard into the nearest standard value of
 * each of six E series, and shows each value with its percentage deviation. It can also pass an
 * HTML report of the result to another screen. onActivityCreated looks up the views and wires the
 * listeners, onStart restores the last input from shared preferences and recalculates, and onPause
 * saves the input again. Text edits and unit changes go through updateResults, which converts the
 * input to ohms, asks nearestStandard for each series, and writes the formatResistance and
 * percentError results into paired text views. clearResults resets every row to "n/a" and disables
 * the report button, which a successful updateResults enables again.
 */
package buba.electric.mobileelectrician.resistor;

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
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The fragment is its own TextWatcher, so every edit of valueInput reaches onTextChanged.
 */
public class ResistorStandardFragment extends ElectricKeyboardFragment implements TextWatcher {

    private ElMyEdit valueInput;
    /**
     * Holds the tables that nearestStandard reads; it is created in onActivityCreated, so no
     * calculation may run before that.
     */
    private ResistorCodes series;
    /**
     * Copied from the has_three_panes boolean resource; it decides whether the report opens inside
     * this activity or in a new one.
     */
    private boolean threePanes=false;
    private ElMySpinner unitSpinner = null;
    /**
     * Each eNValue view shows the nearest standard value for its series and the matching eNError
     * view shows the signed deviation; updateResults fills both and clearResults resets both.
     */
    private TextView e6Value = null;
    private TextView e12Value = null;
    private TextView e24Value = null;
    private TextView e48Value = null;
    private TextView e96Value = null;
    private TextView e192Value = null;
    private TextView e6Error = null;
    private TextView e12Error = null;
    private TextView e24Error = null;
    private TextView e48Error = null;
    private TextView e96Error = null;
    private TextView e192Error = null;
    /**
     * Opens the report built by buildReportHtml; clearResults disables it and a successful
     * updateResults enables it.
     */
    private Button moreButton;
    /**
     * Keeps the last input text under PREF_VALUE from onPause to the next onStart.
     */
    private SharedPreferences preferences;

    /**
     * Determines the nearest E series standard value.
     *
     * @param inputValue a resistance
     * @param rowNum index of the E series (0 = E6 ... 5 = E192)
     * @return standard value, nearest to the given resistance
     */
    private double nearestStandard(double inputValue, int rowNum){
        // Stays 0 if no branch of the search loop sets it, and the method then returns 0 times
        // divider.
        double eValue = 0.;
        double[] eSeries=new double[0];
        // Upper bound of the scaled range for the chosen series; the input is divided by 10 until
        // it no longer exceeds this bound.
        double maxintValue =0;

        // Callers must pass 0 to 5; any other rowNum leaves eSeries empty, and the eSeries[0]
        // access below then throws ArrayIndexOutOfBoundsException.
        switch (rowNum){
            case 0:
                maxintValue = 0.68;
                eSeries = series.e6Values;
                break;
            case 1:
                maxintValue = 0.82;
                eSeries = series.e12Values;
                break;
            case 2:
                maxintValue = 0.91;
                eSeries = series.e24Values;
                break;
            case 3:
                maxintValue = 0.953;
                eSeries = series.e48Values;
                break;
            case 4:
                maxintValue = 0.976;
                eSeries = series.e96Values;
                break;
            case 5:
                maxintValue = 0.988;
                eSeries = series.e192Values;
                break;
        }



        // Compared before any scaling, so an input below the first table entry returns that entry
        // as it is, not a decade multiple of it.
        if (inputValue < eSeries[0]){
            return eSeries[0];
        }
        double divider = 1;
        // Example for row 0 (bound 0.68): 4700 becomes 470, 47, 4.7 and then 0.47, with divider
        // 10000, and the result is eValue * 10000. An input already at or below the bound keeps
        // divider 1.
        while (inputValue > maxintValue) {
            inputValue /= 10.0;
            divider *= 10.0;
        }
        // The scan relies on ascending order: it stops at the first entry that equals or exceeds
        // the scaled value, and if none does, eValue stays 0.
        for (int i=0; i<eSeries.length; i++){
            // Exact double comparison; if dividing by 10 leaves a rounding error, the value falls
            // through to the next branches, which still pick the nearer neighbour.
            if (eSeries[i] == inputValue){
                eValue = eSeries[i];
                break;
            }else if ((eSeries[i] >= inputValue) && (i==0)) {
                double upper = eSeries[i];
                double lower = eSeries[eSeries.length - 1] / 10.0;
                // The strict > sends a tie to the upper value. For example, between neighbours 0.4
                // and 0.6, an input of 0.5 returns 0.6 and 0.45 returns 0.4.
                eValue = (upper - inputValue > inputValue - lower) ? lower : upper;
                break;
            }else if (eSeries[i] > inputValue){
                double upper = eSeries[i];
                // i is at least 1 here because i == 0 is handled above, so i - 1 is a valid index.
                double lower = eSeries[i - 1];
                eValue = (upper - inputValue > inputValue - lower) ? lower : upper;
                break;
            }
        }
        // Undoes the decade scaling, so a chosen 0.47 with divider 10000 gives 4700.
        return eValue * divider;
    }


    /**
     * Formats the nearest standard resistance in a more readable form.
     *
     * @param resistance a resistance
     * @return textual representation of the resistance
     */
    private String formatResistance(double resistance){
        // The prefix is chosen by magnitude: 4700 becomes 4.7 with the kilo prefix, 2200000
        // becomes 2.2 with mega, and 0.47 becomes 470 with milli. Values from 1 up to below 1000
        // keep the plain ohm label.
        double resisinfR = resistance;
        String EdR = getResources().getString(R.string.om_label_R);
        if (resistance >= 1000000.0) {
            resisinfR = (resisinfR) / 1000000;
            EdR = getResources().getString(R.string.mega_ed) + EdR;
        } else if (resistance >= 1000.0) {
            resisinfR = (resisinfR) / 1000;
            EdR = getResources().getString(R.string.kilo_ed) + EdR;
        } else if (resistance < 1.0) {
            resisinfR = (resisinfR) * 1000;
            EdR = getResources().getString(R.string.milli_ed) + EdR;
        }


        // NumberFormatter.formatValue receives 2 as its precision argument, and the unit text
        // follows after a space.
        return NumberFormatter.formatValue(resisinfR, 2) + " " + EdR;
    }


    /**
     * Calculates a percentage error.
     *
     * @param referenceValue a real value
     * @param standardValue a standard value
     * @return a calculation result as a string
     */
    private String percentError(double referenceValue, double standardValue){
        // The result is signed and is positive when the standard value lies above the input. For
        // an input of 5000 and a standard value of 4700 it is 100 * (4700 - 5000) / 5000 = -6.
        // referenceValue must be non-zero, so updateResults clears the rows instead of calling
        // this with 0.
        return NumberFormatter.formatValue(100 * (standardValue - referenceValue) / referenceValue, 2).concat(" %");
    }

    /**
     * Updates the results.
     *
     * @param edited flag, indicating the calculation needs to be updated
     */
    private void updateResults(boolean edited){
        // When edited is false nothing is changed, and the rows keep whatever text they already
        // show.
        if (edited){
            double resistance;
            try {
                // Text that Double.parseDouble rejects, such as a lone sign, clears all rows
                // instead of calculating.
                resistance = Double.parseDouble(valueInput.getText().toString());
            } catch(Exception e){
                clearResults();
                return;
            }

            // Zero is cleared rather than calculated because percentError divides by the input.
            if (resistance == 0.0){
                clearResults();
            } else {
                // Spinner position 1 multiplies by 1000 and position 2 by 1000000, and any other
                // position keeps the number as ohms. For example, 4.7 at position 1 becomes 4700.
                switch (unitSpinner.getSelectedItemPosition()) {
                    case 1: resistance = resistance*1000.0;
                        break;
                    case 2: resistance = resistance*1000000.0;
                        break;
                }
                //E6 series
                double standardValue_e6 = nearestStandard(resistance, 0);
                e6Value.setText(formatResistance(standardValue_e6));
                e6Error.setText(percentError(resistance, standardValue_e6));
                //E12 series
                double standardValue_e12 = nearestStandard(resistance, 1);
                e12Value.setText(formatResistance(standardValue_e12));
                e12Error.setText(percentError(resistance, standardValue_e12));
                //E24 series
                double standardValue_e24 = nearestStandard(resistance,2);
                e24Value.setText(formatResistance(standardValue_e24));
                e24Error.setText(percentError(resistance, standardValue_e24));
                //E48 series
                double standardValue_e48 = nearestStandard(resistance,3);
                e48Value.setText(formatResistance(standardValue_e48));
                e48Error.setText(percentError(resistance, standardValue_e48));
                //E96 series
                double standardValue_e96 = nearestStandard(resistance,4);
                e96Value.setText(formatResistance(standardValue_e96));
                e96Error.setText(percentError(resistance, standardValue_e96));
                //E192 series
                double standardValue_e192 = nearestStandard(resistance,5);
                e192Value.setText(formatResistance(standardValue_e192));
                e192Error.setText(percentError(resistance, standardValue_e192));

                // Enable the "more" button
                moreButton.setEnabled(true);
            }
        }
    }

    /**
     * Builds an HTML report of the input data and the calculation results.
     *
     * @return a resistor data and results of calculation as an HTML string
     */
    private String buildReportHtml(){
        //Исходные данные
        String resist_calc = valueInput.getText().toString() + " " + unitSpinner.getSelectedItem().toString();
        // The input row uses the raw text and the spinner label as shown, not the converted ohm
        // value.
        String result_html = "<tr>" +
                "<td>"+ getResources().getString(R.string.res_label)+ "</td>"+
                "<td style ='width:25%;'>"+ resist_calc +"</td>"+
                "</tr>";

        //Результаты расчета
        String resname_html = "<th style ='height: 20px;'>" + getResources().getString(R.string.series_name) + "</th>";
        String maxrating_html = "<th style ='width:35%;height:20px;'>" + getResources().getString(R.string.res_section_output) + "</th>";
        String minrating_html = "<th style ='width:25%;height:20px;'>" + getResources().getString(R.string.hand_error_info) + "</th>";

        // Header row of the results table: series name, standard value and error columns.
        String datacalc_html = "<tr>" + resname_html + maxrating_html + minrating_html +
                "</tr>";

        // Each row copies the text currently in the views, so the report reflects the last
        // updateResults or clearResults, including "n/a".
        String e6_html = "<tr>" +
                "<td>" + "E6" + "</td>"+
                "<td  style ='width:35%;'>"+ e6Value.getText().toString()+ "</td>"+
                "<td  style ='width:25%;'>"+ e6Error.getText().toString()+ "</td>"+
                "</tr>";

        String e12_html = "<tr>" +
                "<td>" + "E12" + "</td>"+
                "<td  style ='width:35%;'>"+ e12Value.getText().toString()+ "</td>"+
                "<td  style ='width:25%;'>"+ e12Error.getText().toString()+ "</td>"+
                "</tr>";

        String e24_html = "<tr>" +
                "<td>" + "E24" + "</td>"+
                "<td  style ='width:35%;'>"+ e24Value.getText().toString()+ "</td>"+
                "<td  style ='width:25%;'>"+ e24Error.getText().toString()+ "</td>"+
                "</tr>";

        String e48_html = "<tr>" +
                "<td>" + "E48" + "</td>"+
                "<td  style ='width:35%;'>"+ e48Value.getText().toString()+ "</td>"+
                "<td  style ='width:25%;'>"+ e48Error.getText().toString()+ "</td>"+
                "</tr>";

        String e96_html = "<tr>" +
                "<td>" + "E96" + "</td>"+
                "<td  style ='width:35%;'>"+ e96Value.getText().toString()+ "</td>"+
                "<td  style ='width:25%;'>"+ e96Error.getText().toString()+ "</td>"+
                "</tr>";

        String e192_html = "<tr>" +
                "<td>" + "E192" + "</td>"+
                "<td  style ='width:35%;'>"+ e192Value.getText().toString()+ "</td>"+
                "<td  style ='width:25%;'>"+ e192Error.getText().toString()+ "</td>"+
                "</tr>";

        //Шаблон страницы
        String pattern_file=loadReportText();
        // Timestamp in the device's default date-time format, taken when the report is built.
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        String definitHTMLpage ="<!doctype html>";
        // Layout direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL. getView() must be non-null here,
        // so the report can only be built while the view exists.
        if(ViewCompat.getLayoutDirection(getView())==1) {
            definitHTMLpage =definitHTMLpage+ "<HTML dir='rtl'>";
        }

        // The text returned by loadReportText is placed inside the style element. The results
        // table comes before the input-data table.
        return definitHTMLpage +
                "<html class='no-js' lang='ru'>"+
                "<head> <meta charset='utf-8'>"+
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"+
                "<meta name='author' content=''>"+
                "<style type='text/css'>"+pattern_file+"</style>"+
                "</head>" +
                "<body>"+
                "<div class='content'>"+
                "<p align='center'>"+ getResources().getString(R.string.standard_name)+"</p>"+
                "<table width=100%>"+"<tr>"+"<th  colspan = 3 >"+ getResources().getString(R.string.res_calc_label)+"</th>"+"</tr>"+
                datacalc_html +e6_html+e12_html+e24_html+e48_html+e96_html+e192_html+
                "</table>" +
                "<p></p>"+
                "<table width=100%>"+
                "<tr>"+"<th  colspan = 2 >"+ getResources().getString(R.string.res_data_label)+"</th>"+"</tr>"+
                result_html+"</table>" +
                "<p align = 'right'>"+currentDateTimeString+"</p>"+"</div>"+"</body>" +
                "</html>";
    }

    /**
     * Clears the results.
     */
    private void clearResults(){
        // Each value and error view is reset to the literal "n/a", which also becomes the report's
        // text until the next calculation.
        e6Value.setText("n/a");
        e12Value.setText("n/a");
        e24Value.setText("n/a");
        e48Value.setText("n/a");
        e96Value.setText("n/a");
        e192Value.setText("n/a");
        e6Error.setText("n/a");
        e12Error.setText("n/a");
        e24Error.setText("n/a");
        e48Error.setText("n/a");
        e96Error.setText("n/a");
        e192Error.setText("n/a");

        // Keeps the report closed while no calculated values are shown.
        moreButton.setEnabled(false);
    }

    // Preferences
    private static final String PREF_VALUE = "rval";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        layoutId = R.layout.res_standard;

        // Preferences
        preferences = getActivity().getSharedPreferences(getString(R.string.standard_res_value),
                Context.MODE_PRIVATE);
    }

    @Override
    public void afterTextChanged(Editable s){

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){

        // Empty text and a lone "." clear the rows whatever edited is, so the clear button's
        // setText("") always resets them. Any other text is recalculated only while edited is
        // true.
        if (!"".equals(s.toString()) && !".".equals(s.toString())) {
            updateResults(edited);
        } else {
            clearResults();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){

    }

    @Override
    public void onStart(){
        super.onStart();

        // Restore UI state from preferences
        valueInput.setText(preferences.getString(PREF_VALUE, ""));
        // The setText above reaches onTextChanged while edited is still false from onPause, which
        // changes nothing, so true is passed here to recalculate the restored value. This relies
        // on onActivityCreated having run first, as the fragment lifecycle orders it.
        updateResults(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);
        // threePanes is only ever set to true here and never cleared.
        final boolean hasThreePanes = getResources().getBoolean(R.bool.has_three_panes);
        if (hasThreePanes) threePanes = true;

        assert getView()!= null;

        Button btn_edit = (Button) getView().findViewById(R.id.button_clear);

        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing edited stops later text changes and unit selections from recalculating
                // until edited is set again.
                edited = false;
                valueInput.setText("");
                clearResults();

            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Enabled before any result exists; the first updateResults or clearResults then sets its
        // real state.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In three-pane layouts the report replaces the calculation_fragment container and
                // goes on the back stack, so Back returns to the calculator. Otherwise
                // MainCalcActivity is started with the report, the title and catIndex 41 as
                // extras.
                if (threePanes) {
                    CommentFragment newFragment = new CommentFragment();

                    // Set the arguments to be displayed in the fragment
                    Bundle arguments = new Bundle();
                    arguments.putString("datacalc", buildReportHtml());
                    arguments.putString("app", getResources().getString(R.string.standard_name));
                    newFragment.setArguments(arguments);

                    FragmentTransaction transition = getFragmentManager().beginTransaction();

                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack
                    transition.replace(R.id.calculation_fragment, newFragment);
                    transition.addToBackStack((String) null);

                    // Commit the transaction
                    transition.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc",buildReportHtml());
                    intent.putExtra("app",getResources().getString(R.string.standard_name));
                    startActivity(intent);

                }
            }
        });

        // Created before onStart can trigger a calculation, because nearestStandard reads its
        // tables.
        series=new ResistorCodes();

        valueInput = (ElMyEdit) getView().findViewById(R.id.et_value_res);
        // TYPE_NULL stops the system soft keyboard from opening, so input arrives through the
        // fragment's own touch and focus listeners.
        valueInput.setInputType(InputType.TYPE_NULL);
        valueInput.setOnTouchListener(keyTouchListener);
        valueInput.setOnFocusChangeListener(focusListener);
        // No text is set before the result views below are assigned. A text change before that
        // point would reach updateResults or clearResults while those views are still null.
        valueInput.addTextChangedListener(this);
        // setFilters replaces any filters the view had, leaving DecimalInputFilter2 as the only
        // one.
        InputFilter[] filterr_ed = new InputFilter[1];
        filterr_ed[0] = new DecimalInputFilter2();
        valueInput.setFilters(filterr_ed);
        e6Value = (TextView) getView().findViewById(R.id.resE6);
        e12Value = (TextView) getView().findViewById(R.id.resE12);
        e24Value = (TextView) getView().findViewById(R.id.resE24);
        e48Value = (TextView) getView().findViewById(R.id.resE48);
        e96Value = (TextView) getView().findViewById(R.id.resE96);
        e192Value = (TextView) getView().findViewById(R.id.resE192);
        e6Error = (TextView) getView().findViewById(R.id.err_resE6);
        e12Error = (TextView) getView().findViewById(R.id.err_resE12);
        e24Error = (TextView) getView().findViewById(R.id.err_resE24);
        e48Error = (TextView) getView().findViewById(R.id.err_resE48);
        e96Error = (TextView) getView().findViewById(R.id.err_resE96);
        e192Error = (TextView) getView().findViewById(R.id.err_resE192);


        unitSpinner = (ElMySpinner)getView().findViewById(R.id.res_ed_res);
        ArrayAdapter<String> unitsAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_r_wire));
        unitsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        unitSpinner.setAdapter(unitsAdapter);
        unitSpinner.setOnTouchListener(consumeTouchListener);
        // Changing the unit recalculates only while edited is true; otherwise the rows keep their
        // old values.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                updateResults(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        // Resetting edited means the text restored in onStart does not recalculate through
        // onTextChanged; onStart calls updateResults(true) itself.
        edited = false;

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // apply() writes in the background, and onStart reads the value back under the same key.
        preferencesEditor.putString(PREF_VALUE, valueInput.getText().toString());
        preferencesEditor.apply();
    }

}
