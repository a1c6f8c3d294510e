/*
 * Solves the LC resonance relation for whichever of frequency, inductance or capacitance the find
 * spinner selects, using the other two entered values and their unit spinners. onActivityCreated
 * wires the views and listeners. onStart restores saved text and selections and forces one
 * calculation, and onPause writes them back. Edits, unit changes and find changes all go through
 * calculate, which parses the enabled fields and calls one of three calc methods, or switches to
 * the error bar via getClipboardText. The more button packs the inputs and result into an HTML
 * report for CommentFragment or MainCalcActivity.
 */
package buba.electric.mobileelectrician.calculators;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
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
import java.util.Calendar;

/**
 * Uses layoutId, edited, consumeTouchListener, keyTouchListener, focusListener, collectFlags and
 * loadReportText, which come from ElectricKeyboardFragment rather than being declared here.
 */
public class AcResonanceFragment  extends ElectricKeyboardFragment {

    /**
     * spFind positions 0, 1 and 2 mean solve for frequency, inductance and capacitance in
     * focusInputByTag, calculate and buildReportHtml alike.
     */
    private ElMySpinner spFrequency, spInductance, spCapacitance, spFind;
    private ElMyEdit etFrequency, etInductance, etCapacitance;
    private TextView resultView, symbolView;
    private Button moreButton;
    /**
     * Holds the saved inputs under the keys omF, omL, omC, find, edf, edl and edc; onStart and
     * onPause must use the same keys.
     */
    private SharedPreferences prefs5;
    /**
     * Shared by all three unit spinners, so changing any unit reruns calculate, but only while the
     * inherited edited flag is true.
     */
    public AdapterView.OnItemSelectedListener unitListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            calculate(edited);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };
    private InputError errorBar;
    /**
     * One instance converts inputs to base units by spinner position and formats every result.
     */
    private NumberFormatter calc = new NumberFormatter();
    /**
     * Decides whether the more button swaps a fragment into this screen or starts a separate
     * activity.
     */
    private boolean threePanes = false;

    /**
     * Locks the field and unit spinner of the quantity being solved and unlocks the other two;
     * positions other than 0 to 2 change nothing. This matters beyond looks, because calculate
     * picks which fields to parse from isEnabled.
     */
    private void focusInputByTag(int selectedIndex) {

        switch (selectedIndex) {
            // Solving for frequency, so focus goes to inductance as the first input; cases 1 and 2
            // put focus on frequency instead.
            case 0:
                symbolView.setText(getResources().getString(
                        R.string.frequency_label));

                etFrequency.setEnabled(false);
                etFrequency.setFocusable(false);
                etFrequency.setFocusableInTouchMode(false);
                spFrequency.setEnabled(false);

                etInductance.setEnabled(true);
                etInductance.setFocusable(true);
                etInductance.setFocusableInTouchMode(true);
                spInductance.setEnabled(true);

                etCapacitance.setEnabled(true);
                etCapacitance.setFocusable(true);
                etCapacitance.setFocusableInTouchMode(true);
                spCapacitance.setEnabled(true);
                etInductance.requestFocus();
                break;
            case 1:
                symbolView.setText(getResources().getString(
                        R.string.inductance_label));
                etInductance.setEnabled(false);
                etInductance.setFocusable(false);
                etInductance.setFocusableInTouchMode(false);
                spInductance.setEnabled(false);

                etCapacitance.setEnabled(true);
                etCapacitance.setFocusable(true);
                etCapacitance.setFocusableInTouchMode(true);
                spCapacitance.setEnabled(true);

                etFrequency.setEnabled(true);
                etFrequency.setFocusable(true);
                etFrequency.setFocusableInTouchMode(true);
                spFrequency.setEnabled(true);
                etFrequency.requestFocus();
                break;
            case 2:
                symbolView.setText(getResources().getString(
                        R.string.capacitance_label));
                etCapacitance.setEnabled(false);
                etCapacitance.setFocusable(false);
                etCapacitance.setFocusableInTouchMode(false);
                spCapacitance.setEnabled(false);

                etInductance.setEnabled(true);
                etInductance.setFocusable(true);
                etInductance.setFocusableInTouchMode(true);
                spInductance.setEnabled(true);

                etFrequency.setEnabled(true);
                etFrequency.setFocusable(true);
                etFrequency.setFocusableInTouchMode(true);
                spFrequency.setEnabled(true);
                etFrequency.requestFocus();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inherited field naming this calculator's layout resource, assigned before any view
        // exists.
        layoutId = R.layout.calc_resonance;
        // Opened in onCreate so that both onStart and onPause can use prefs5.
        prefs5 = getActivity().getSharedPreferences(
                getString(R.string.acresonanssave_name),
                Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // An empty default leaves a field blank, and calculate treats a blank enabled field as a
        // parse failure and shows the error bar.
        etFrequency.setText(prefs5.getString("omF", ""));
        etInductance.setText(prefs5.getString("omL", ""));
        etCapacitance.setText(prefs5.getString("omC", ""));
        // The find selection and focusInputByTag are applied before calculate(true) so the enabled
        // states that calculate reads match the restored mode. Unit spinners default to position
        // 4, as in onActivityCreated and the clear button.
        spFind.setSelection(prefs5.getInt("find", 0));
        focusInputByTag(prefs5.getInt("find", 0));
        spFrequency.setSelection(prefs5.getInt("edf", 4));
        spInductance.setSelection(prefs5.getInt("edl", 4));
        spCapacitance.setSelection(prefs5.getInt("edc", 4));

        // Passing true bypasses the edited flag, so a restored screen shows its result or error
        // bar at once.
        calculate(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A boolean resource chooses the report path used by the more button.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        assert getView() != null;
        resultView = (TextView) getView().findViewById(R.id.acresonans_result);
        symbolView = (TextView) getView().findViewById(R.id.acresonans_symbol);
        // Matches find position 0, the default mode.
        symbolView.setText(getResources().getString(R.string.frequency_label));

        Button clean = (Button) getView().findViewById(R.id.button_clear);
        clean.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // edited is cleared first so the spinner and text changes below pass false to
                // calculate. The error bar is then shown directly, and focus goes to inductance,
                // the first input in frequency mode.
                edited = false;
                spFrequency.setSelection(4);
                spInductance.setSelection(4);
                spCapacitance.setSelection(4);
                etInductance.setText("");
                etCapacitance.setText("");
                etFrequency.setText("");
                spFind.setSelection(0);
                getClipboardText();
                etInductance.requestFocus();

            }
        });
        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In three-pane layouts the report replaces the calculation pane; otherwise it
                // opens in MainCalcActivity with the same datacalc and app extras.
                if (threePanes) {
                    CommentFragment frag = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(
                            R.string.acresonans_name));
                    frag.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction
                            .replace(R.id.calculation_fragment,
                                    frag);
                    // Added to the back stack so Back returns from the report to the calculator.
                    transaction.addToBackStack((String) null);
                    transaction.commit();

                } else {
                    Intent intent = new Intent(getActivity(),
                            MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(
                            R.string.acresonans_name));
                    startActivity(intent);
                }

            }
        });
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        // Assigned after the clear button listener is built; that listener reads spFind only when
        // clicked.
        spFind = (ElMySpinner) getView().findViewById(R.id.spacresonans_find);

        ArrayAdapter<String> adapterFind = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acresonans_find));
        adapterFind.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spFind.setAdapter(adapterFind);
        spFind.setOnTouchListener(consumeTouchListener);
        spFind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Fields are relocked before calculate runs, because calculate reads isEnabled to
                // decide what to parse.
                focusInputByTag(position);
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spFrequency = (ElMySpinner) getView().findViewById(R.id.spacresonans_F);
        ArrayAdapter<String> adapterF = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edF));
        adapterF.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spFrequency.setAdapter(adapterF);
        // Position 4 is the same default used by onStart and the clear button.
        spFrequency.setSelection(4);
        spFrequency.setOnItemSelectedListener(unitListener);
        spFrequency.setOnTouchListener(consumeTouchListener);

        spInductance = (ElMySpinner) getView().findViewById(R.id.spacresonans_L);
        ArrayAdapter<String> adapterL = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edL));
        adapterL.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spInductance.setAdapter(adapterL);
        spInductance.setSelection(4);
        spInductance.setOnItemSelectedListener(unitListener);
        spInductance.setOnTouchListener(consumeTouchListener);

        spCapacitance = (ElMySpinner) getView().findViewById(R.id.spacresonans_C);
        ArrayAdapter<String> adapterC = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edC));
        adapterC.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spCapacitance.setAdapter(adapterC);
        spCapacitance.setSelection(4);
        spCapacitance.setOnItemSelectedListener(unitListener);
        spCapacitance.setOnTouchListener(consumeTouchListener);

        etFrequency = (ElMyEdit) getView().findViewById(R.id.etacresonans_F);
        // Input type 0 (TYPE_NULL) stops the system soft keyboard from editing the field, and
        // touches go to the inherited keyTouchListener.
        etFrequency.setInputType(0);
        etFrequency.setOnTouchListener(keyTouchListener);
        etFrequency.setOnFocusChangeListener(focusListener);

        etInductance = (ElMyEdit) getView().findViewById(R.id.etacresonans_L);
        etInductance.setInputType(0);
        etInductance.setOnTouchListener(keyTouchListener);
        etInductance.setOnFocusChangeListener(focusListener);

        etCapacitance = (ElMyEdit) getView().findViewById(R.id.etacresonans_C);
        etCapacitance.setInputType(0);
        etCapacitance.setOnTouchListener(keyTouchListener);
        etCapacitance.setOnFocusChangeListener(focusListener);


        // The same filter class is used on all three fields, each with its own instance.
        etFrequency.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        etInductance.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        etCapacitance.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        etFrequency.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the focused field reacts. setText on the solved field, which is disabled
                // and unfocusable, never triggers a recalculation here. A lone "." or empty text
                // shows the error bar instead of being parsed.
                if (etFrequency.isFocused()) {
                    if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                        calculate(edited);
                    } else {
                        getClipboardText();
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

        etInductance.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etInductance.isFocused()) {
                    if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                        calculate(edited);
                    } else {
                        getClipboardText();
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

        etCapacitance.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etCapacitance.isFocused()) {
                    if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                        calculate(edited);
                    } else {
                        getClipboardText();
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
    }

    /**
     * Returns at once when touch is false. A disabled field gets -1, which passes the zero check
     * and is never read by the chosen calc method, as long as focusInputByTag ran for the same
     * find position. Any enabled field that fails to parse, for example empty or just "-", throws
     * and leads to the error bar.
     */
    private void calculate(boolean touch) {
        if (!touch) return;

        double f, inductance, capacitance;
        int find = spFind.getSelectedItemPosition();
        try {
            if (etFrequency.isEnabled())
                f = Double.parseDouble(etFrequency.getText().toString());
            else
                f = -1;
            if (etInductance.isEnabled())
                inductance = Double.parseDouble(etInductance.getText().toString());
            else
                inductance = -1;
            if (etCapacitance.isEnabled())
                capacitance = Double.parseDouble(etCapacitance.getText()
                        .toString());
            else
                capacitance = -1;
        } catch (Exception e) {
            getClipboardText();
            return;
        }
        // A zero in any enabled input would divide by zero in the formulas, so it is sent to the
        // error bar instead.
        if (f == 0 || inductance == 0 || capacitance == 0) {
            getClipboardText();
            return;
        }

        // Unit positions are passed through to toBaseUnit, so each input is converted with its own
        // spinner's unit.
        int fPosition = spFrequency.getSelectedItemPosition();
        int lPosition = spInductance.getSelectedItemPosition();
        int cPosition = spCapacitance.getSelectedItemPosition();
        switch (find) {
            case 0:
                resultView.setText(calcFrequency(inductance, capacitance, lPosition,
                        cPosition));
                break;
            case 1:
                resultView.setText(calcInductance(f, capacitance, fPosition,
                        cPosition));
                break;
            case 2:
                resultView.setText(calcCapacitance(f, inductance, fPosition,
                        lPosition));
                break;
        }
        // Only reached on success, which also re-enables the report button that getClipboardText
        // disabled.
        errorBar.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        moreButton.setEnabled(true);
    }

    /**
     * Computes f = 1 / (2π√(LC)) from base-unit values. Example: L = 0.001 and C = 0.000001 give
     * LC = 1e-9, √ = 3.162e-5, times 2π = 1.987e-4, so f ≈ 5033 Hz. formatParts (3 digits) fills
     * the frequency field and its unit spinner, and formatWithUnit (7 digits) gives the text for
     * resultView.
     */
    private String calcFrequency(double inductance, double capacitance, int lPosition,
                                 int cPosition) {
        double result = 1 / (Math.sqrt(calc.toBaseUnit(inductance, lPosition)
                * calc.toBaseUnit(capacitance, cPosition)) * 2 * Math.PI);

        String[] resArray = calc.formatParts(result,
                getResources().getString(R.string.hertz_ed), 3);

        // The field is disabled in this mode, so its text watcher ignores this change.
        etFrequency.setText(resArray[0]);

        // Element 2 of formatParts is read as the unit spinner position. If it differs from the
        // current one, the spinner's selection listener can rerun calculate.
        spFrequency.setSelection(Integer.parseInt(resArray[2]));

        return calc.formatWithUnit(result,
                getResources().getString(R.string.hertz_ed), 7);
    }

    /**
     * Puts the screen in its error state: the result is blanked and hidden, the error bar is shown
     * and handed to the inherited collectFlags, and more is disabled so no report is built without
     * a result.
     */
    private void getClipboardText() {
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    /**
     * Computes L = 1 / (4π² f² C). Example: f = 5033 and C = 0.000001 give f² ≈ 2.533e7, times C =
     * 25.33, times 4π² ≈ 39.48, so L ≈ 0.001, matching the calcFrequency example.
     */
    private String calcInductance(double f, double capacitance, int fPosition, int cPosition) {
        double result = 1 / (calc.toBaseUnit(capacitance, cPosition)
                * Math.pow(calc.toBaseUnit(f, fPosition), 2) * (4 * Math.PI * Math.PI));

        String[] resArray = calc.formatParts(result,
                getResources().getString(R.string.henry_ed), 3);

        etInductance.setText(resArray[0]);

        spInductance.setSelection(Integer.parseInt(resArray[2]));

        return calc.formatWithUnit(result,
                getResources().getString(R.string.henry_ed), 7);
    }

    /**
     * Mirrors calcInductance with L and C swapped: C = 1 / (4π² f² L). f = 5033 and L = 0.001 give
     * C ≈ 0.000001.
     */
    private String calcCapacitance(double f, double inductance, int fPosition, int lPosition) {
        double result = 1 / (calc.toBaseUnit(inductance, lPosition)
                * Math.pow(calc.toBaseUnit(f, fPosition), 2) * (4 * Math.PI * Math.PI));

        String[] resArray = calc.formatParts(result,
                getResources().getString(R.string.farad_ed), 3);

        etCapacitance.setText(resArray[0]);

        spCapacitance.setSelection(Integer.parseInt(resArray[2]));

        return calc.formatWithUnit(result,
                getResources().getString(R.string.farad_ed), 7);
    }

    /**
     * Builds the report from the current screen: field text plus unit label for each input, and
     * the result and its label from resultView and symbolView. The solved quantity is left out of
     * the input table because it appears in the result table.
     */
    private String buildReportHtml() {
        int find = spFind.getSelectedItemPosition();
        String f = etFrequency.getText().toString() + " "
                + spFrequency.getSelectedItem().toString();
        String inductance = etInductance.getText().toString() + " "
                + spInductance.getSelectedItem().toString();
        String capacitance = etCapacitance.getText().toString() + " "
                + spCapacitance.getSelectedItem().toString();

        String fName = getResources().getString(R.string.frequency_label);
        String lName = getResources().getString(R.string.inductance_label);
        String cName = getResources().getString(R.string.capacitance_label);

        String data1 = "", data2 = "", data3 = "", formula = "";
        // Each case blanks one of data1 to data3, the row for the quantity being solved, and picks
        // the matching formula line.
        switch (find) {
            case 0:
                data1 = "";
                data2 = "<tr><td>" + lName + "</td><td style ='width:35%;'>" + inductance
                        + "</td></tr>";
                data3 = "<tr><td>" + cName + "</td><td style ='width:35%;'>" + capacitance
                        + "</td></tr>";
                formula = "<p dir = 'ltr' style ='padding-left:8px;'>"
                        + "F = 1 / (2 * π * √(L * C))"
                        + "</p>";
                break;
            case 1:
                data1 = "<tr><td>" + fName + "</td><td style ='width:35%;'>" + f + "</td></tr>";
                data2 = "";
                data3 = "<tr><td>" + cName + "</td><td style ='width:35%;'>" + capacitance
                        + "</td></tr>";
                formula = "<p dir = 'ltr' style ='padding-left:8px;'>"
                        + "L = 1 / (4 * π² * (F² * C))"
                        + "</p>";
                break;
            case 2:
                data1 = "<tr><td>" + fName + "</td><td style ='width:35%;'>" + f + "</td></tr>";
                data2 = "<tr><td>" + lName + "</td><td style ='width:35%;'>" + inductance
                        + "</td></tr>";
                data3 = "";
                formula = "<p dir = 'ltr' style ='padding-left:8px;'>"
                        + "C = 1 / (4 * π² * (F² * L))"
                        + "</p>";
                break;
        }
        String res = resultView.getText().toString();
        String rName = symbolView.getText().toString();

        // The inherited loadReportText supplies the stylesheet placed inside the style element
        // below.
        String report = loadReportText();

        String appName = getResources().getString(R.string.acresonans_name);
        // Formatted with the default locale's date and time style at the moment the report is
        // built.
        String dateStamp = DateFormat.getDateTimeInstance().format(
                Calendar.getInstance().getTime());
        // layout direction 1 is right-to-left
        String htdata = "<!doctype html>"
                + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "")
                + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "<meta name='author' content=''>"
                + "<style type='text/css'>"
                + report
                + "</style>"
                + "</head><body><div class='content'>"
                + "<p align='center'><i>" + appName + "</i><br /><u>"
                + rName + "</u></p>"
                + formula
                + "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr><tr>"
                + "<td>"
                + rName
                + "</td><td style ='width:35%;'>"
                + res + "</td></tr></table>"
                + "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>"
                + data1 + data2 + data3 + "</table><p align = 'right'>"
                + dateStamp + "</p></div></body></html>";
        return htdata;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears edited so later selection and text callbacks pass false to calculate until the
        // flag is set again.
        edited = false;
        // Saves every field's text and every spinner position under the keys onStart reads; apply
        // writes them asynchronously.
        SharedPreferences.Editor ed = prefs5.edit();
        ed.putString("omF", etFrequency.getText().toString());
        ed.putString("omL", etInductance.getText().toString());
        ed.putString("omC", etCapacitance.getText().toString());
        ed.putInt("find", spFind.getSelectedItemPosition());
        ed.putInt("edf", spFrequency.getSelectedItemPosition());
        ed.putInt("edl", spInductance.getSelectedItemPosition());
        ed.putInt("edc", spCapacitance.getSelectedItemPosition());
        ed.apply();
    }

}
