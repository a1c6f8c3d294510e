/*
 * Computes the magnitude of AC impedance for a resistor, inductor and capacitor joined in series
 * or parallel, or in power-factor mode the ratio of resistance to impedance, and updates the
 * result live as inputs change. Text, spinner, checkbox and radio listeners all lead into
 * calculate. It reads only the visible fields, marks hidden components with -1 and passes them to
 * seriesImpedance or parallelImpedance, which write the result view and return the value kept in
 * result. The inherited edited flag gates every listener-driven recalculation, so onStart restores
 * saved inputs without computing and then forces one pass with calculate(true); onPause saves
 * everything to shared preferences. The OK button hands result back and the more button turns the
 * current screen state into an HTML report.
 */
package buba.electric.mobileelectrician.calculators;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyCheckBox;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements TextWatcher itself so the four value fields share one watcher; only onTextChanged
 * does any work.
 */
public class AcOhmsFragment extends ElectricKeyboardFragment implements TextWatcher {


    /**
     * Heading text, set from mode to the impedance or power-factor label; also used as the report
     * title and as the label of the report's result row.
     */
    TextView symbolView;
    /**
     * Container hidden and shown together with the L row, following lCheckBox.
     */
    private LinearLayout inductorLayout;
    private LinearLayout capacitorLayout;
    /**
     * Unit adapters for the L and C spinners, kept as fields because loadUnits clears and refills
     * them when the radio groups switch between component values and direct reactance.
     */
    private ArrayAdapter<String> capacitorAdapter;
    private ArrayAdapter<String> inductorAdapter;
    private ElMySpinner cSpinner;
    private ElMySpinner lSpinner;
    private ElMySpinner rSpinner;
    private ElMySpinner fSpinner;
    private ElMySpinner connectSpinner;
    /**
     * Unit suffix appended to every value the impedance methods write; in power-factor mode
     * calculate replaces that text with a bare number.
     */
    private String unitLabel;
    /**
     * Last computed value, formatted to three digits by the OK button; left unchanged when input
     * fails.
     */
    private double result;
    /**
     * Holds inputs between sessions: written in onPause, read back in onStart.
     */
    private SharedPreferences prefs3;
    private ElMyEdit fEdit;
    private ElMyEdit rEdit;
    private ElMyEdit lEdit;
    private ElMyEdit cEdit;
    private TextView resultView;
    private Button okButton;
    private Button moreButton;
    /**
     * 0 computes impedance, 1 computes power factor; read from the "Number" argument and stays 0
     * when the fragment has no arguments.
     */
    private int mode;
    /**
     * True when the field holds capacitance (or inductance) that must be turned into reactance
     * using frequency; false when it already holds XC (or XL) in ohms. Set by the radio group
     * listeners.
     */
    private boolean capacitanceMode = true,
            inductanceMode = true;
    private ElMyCheckBox rCheckBox;
    private ElMyCheckBox lCheckBox;
    private ElMyCheckBox cCheckBox;
    private RadioGroup inductorGroup;
    private RadioGroup capacitorGroup;
    /**
     * Set from the has_three_panes resource; decides whether OK, back and more swap fragments in
     * place or go through activities.
     */
    private boolean twoPane = false;
    private InputError errorBar;

    /**
     * Scales a value by the unit at a spinner index; every entered value goes through toBaseUnit
     * before any formula uses it.
     */
    private NumberFormatter unitHelper = new NumberFormatter();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.calc_impedance;
        // Opened here so both onStart and onPause can use the same preferences.
        prefs3 = getActivity().getSharedPreferences(getString(R.string.acrlcsave_name),
                Context.MODE_PRIVATE);
    }

    /**
     * Values equal to -1 mark components that are not in the circuit
     *
     * @return - полное комплексное сопротивление в Омах
     */
    private double seriesImpedance(double fValue, double rValue, double lValue, double cValue, int fIndex,
                                   int rIndex, int lIndex, int cIndex) {
        double result;


        double xl;

        double xc;

        // Angular frequency ω = 2πf, computed before branching; the R-only and direct-reactance
        // paths do not use it. Example: 50 Hz gives about 314.16 rad/s.
        double omega = 2.0 * Math.PI * unitHelper.toBaseUnit(fValue, fIndex);

        // Only R present: the result is R in base units, with no frequency involved.
        if (lValue == -1 && cValue == -1) {
            // calculate only R
            xl = unitHelper.toBaseUnit(rValue, rIndex);
            resultView.setText(String.format("%s " + unitLabel, NumberFormatter.formatValue(xl, 7)));
            result = xl;
            return result;
        } else if (rValue == -1 && lValue == -1) {
            // calculate only C
            result = unitHelper.toBaseUnit(cValue, cIndex);
            // With capacitance input XC = 1/(ωC); with XC input the value is used as given.
            // Example: 100 µF at 50 Hz gives 1/(314.16 × 0.0001) ≈ 31.83 Ω.
            if (capacitanceMode) {
                result = 1.0 / (omega * result);
            }
            resultView.setText(String.format("%s " + unitLabel, NumberFormatter.formatValue(result, 7)));
            return result;
        } else if (rValue == -1 && cValue == -1) {
            // calculate only L
            result = unitHelper.toBaseUnit(lValue, lIndex);
            // With inductance input XL = ωL; with XL input the value is used as given. Example:
            // 0.1 H at 50 Hz gives ≈ 31.42 Ω.
            if (inductanceMode) {
                result = omega * result;

            }
            resultView.setText(String.format("%s " + unitLabel, NumberFormatter.formatValue(result, 7)));
            return result;
        } else {
            // R-L-C series connected impedance
            xl = unitHelper.toBaseUnit(lValue, lIndex);
            if (lValue == -1) {
                xl = 0;
            } else if (inductanceMode) {
                xl = omega * xl;
            }
            if (!capacitanceMode) {
                if (cValue == -1) {
                    xc = 0;
                } else {
                    xc = unitHelper.toBaseUnit(cValue, cIndex);
                }
            } else {
                if (cValue == -1) {
                    xc = 0;
                } else {
                    xc = 1.0 / (omega * unitHelper.toBaseUnit(cValue, cIndex));
                }
            }
            double rA;
            if (rValue == -1) {
                rA = 0;
            } else {
                rA = unitHelper.toBaseUnit(rValue, rIndex);
            }
            // Z = √(R² + (XL − XC)²); e.g. R = 3, XL = 8 and XC = 4 ohms give √(9 + 16) = 5 Ω.
            result = Math.sqrt(Math.pow(rA, 2) +
                    Math.pow(xl - xc, 2));
            resultView.setText(String.format("%s " + unitLabel, NumberFormatter.formatValue(result, 7)));
            return result;
        }
    }

    /**
     * Values equal to -1 mark components that are not in the circuit
     *
     * @return - полное комплексное сопротивление в Омах
     */
    private double parallelImpedance(double fValue, double rValue, double lValue, double cValue, int fIndex,
                                     int rIndex, int lIndex, int cIndex) {
        double result;

        double xl;

        double xc;

        // Same ω = 2πf as the series case; the R-only and direct-reactance paths do not use it.
        double omega = 2.0 * Math.PI * unitHelper.toBaseUnit(fValue, fIndex);

        // The single-component cases match seriesImpedance, since one component alone has the same
        // impedance in either connection.
        if (lValue == -1 && cValue == -1) {
            // calculate only R
            xl = unitHelper.toBaseUnit(rValue, rIndex);
            resultView.setText(String.format("%s " + unitLabel, NumberFormatter.formatValue(xl, 7)));
            result = xl;
            return result;
        } else if (rValue == -1 && lValue == -1) {
            // calculate only C
            result = unitHelper.toBaseUnit(cValue, cIndex);
            if (capacitanceMode) {
                result = 1.0 / (omega * result);
            }
            resultView.setText(String.format("%s " + unitLabel, NumberFormatter.formatValue(result, 7)));
            return result;
        } else if (rValue == -1 && cValue == -1) {
            // calculate only L
            result = unitHelper.toBaseUnit(lValue, lIndex);
            if (inductanceMode) {
                result = omega * result;

            }
            resultView.setText(String.format("%s " + unitLabel, NumberFormatter.formatValue(result, 7)));
            return result;
        } else {
            // R-L-C parallel connected impedance
            if (!inductanceMode) {
                // In this general branch xl and xc hold susceptances 1/XL and 1/XC rather than
                // reactances, and an absent component contributes 0. With XL input the field is
                // already in ohms, so only the reciprocal is taken.
                if (lValue == -1) {
                    xl = 0;
                } else {
                    xl = 1.0 / (unitHelper.toBaseUnit(lValue, lIndex));
                }
            } else {
                if (lValue == -1) {
                    xl = 0;
                } else {
                    xl = 1.0 / (unitHelper.toBaseUnit(lValue, lIndex) * omega);
                }
            }
            if (!capacitanceMode) {
                if (cValue == -1) {
                    xc = 0;
                } else {
                    xc = 1.0 / (unitHelper.toBaseUnit(cValue, cIndex));
                }
            } else {
                if (cValue == -1) {
                    xc = 0;
                } else {
                    // 1/(1/(ωC)) equals ωC, which is the capacitive susceptance 1/XC.
                    xc = 1.0 / (1 / (omega * unitHelper.toBaseUnit(cValue, cIndex)));
                }
            }
            double rA;
            if (rValue == -1) {
                rA = 0;
            } else {
                // rA holds 1/R² directly, the squared conductance, so it is added below without
                // squaring again.
                rA = 1.0 / (Math.pow(unitHelper.toBaseUnit(rValue, rIndex), 2));
            }
            // Z = 1/√(1/R² + (1/XL − 1/XC)²); e.g. R = 5, XL = 4 and XC = 10 ohms give 1/√(0.04 +
            // (0.25 − 0.1)²) = 1/√0.0625 = 4 Ω.
            result = 1.0 / Math.sqrt(rA + Math.pow(xl - xc, 2));
            resultView.setText(String.format("%s " + unitLabel, NumberFormatter.formatValue(result, 7)));
            return result;
        }
    }


    /**
     * Any unit or connection change recalculates, subject to the edited flag.
     */
    public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            calculate(AcOhmsFragment.this.edited);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Keeps at least one of R, L and C checked: unchecking the last one checks it again. That
     * setChecked call runs this listener a second time with isChecked true, which takes the else
     * path, shows the row again and recalculates.
     */
    public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ElMyCheckBox cb = (ElMyCheckBox) buttonView;

            // Проверка на нажатие последнего чекбокса - не дать ему выключиться
            if (!rCheckBox.isChecked() && !lCheckBox.isChecked() && !cCheckBox.isChecked()) {
                cb.setChecked(true);
            } else {
                setBranchVisible(cb, isChecked);
                calculate(edited);
            }


        }
    };

    /**
     * Field visibility is what calculate uses to decide which values to read, so hiding a row
     * removes that component from the formula. INVISIBLE keeps the row's space in the layout. In
     * power-factor mode the R row is never hidden, because R is the numerator of the ratio.
     */
    private void setBranchVisible(ElMyCheckBox cb, boolean isChecked) {
        if (cb.equals(rCheckBox)) {
            if (isChecked) {
                rEdit.setVisibility(View.VISIBLE);
                rSpinner.setVisibility(View.VISIBLE);
            } else if (mode == 0) {
                rEdit.setVisibility(View.INVISIBLE);
                rSpinner.setVisibility(View.INVISIBLE);
            }
        } else if (cb.equals(lCheckBox)) {
            if (isChecked) {
                lEdit.setVisibility(View.VISIBLE);
                lSpinner.setVisibility(View.VISIBLE);
                inductorLayout.setVisibility(View.VISIBLE);
            } else {
                lEdit.setVisibility(View.INVISIBLE);
                lSpinner.setVisibility(View.INVISIBLE);
                inductorLayout.setVisibility(View.INVISIBLE);
            }

        } else if (cb.equals(cCheckBox)) {
            if (isChecked) {
                cEdit.setVisibility(View.VISIBLE);
                cSpinner.setVisibility(View.VISIBLE);
                capacitorLayout.setVisibility(View.VISIBLE);
            } else {
                cEdit.setVisibility(View.INVISIBLE);
                cSpinner.setVisibility(View.INVISIBLE);
                capacitorLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Depending on the connect type and calculation mode this method invokes
     * corresponding calculation formula
     */
    void calculate(boolean edited) {
        // Listener calls pass the inherited edited flag; when it is false nothing is read,
        // computed or shown.
        if (edited) {
            // -1 marks a component whose field is hidden. Frequency has no sentinel and is always
            // parsed, so it must hold a number even when only R is used.
            double R = -1, L = -1, F, C = -1;

            int connectIndex = connectSpinner.getSelectedItemPosition();
            // An empty or unparsable visible field throws here, and the error bar takes the place
            // of the result.
            try {
                F = Double.parseDouble(fEdit.getText().toString());
                if (rEdit.getVisibility() == View.VISIBLE) {
                    R = Double.parseDouble(rEdit.getText().toString());
                }
                if (lEdit.getVisibility() == View.VISIBLE) {
                    L = Double.parseDouble(lEdit.getText().toString());
                }
                if (cEdit.getVisibility() == View.VISIBLE) {
                    C = Double.parseDouble(cEdit.getText().toString());
                }
            } catch (Exception e) {
                showError();
                return;
            }

            // Zero is rejected for every entered value so no reactance, susceptance or ratio
            // divides by zero; absent components are -1, not 0, and pass this check.
            if (F == 0 || R == 0 || L == 0 || C == 0) {
                showError();
                return;
            }

            int fIndex = fSpinner.getSelectedItemPosition(),
                    rIndex = rSpinner.getSelectedItemPosition(),
                    lIndex = lSpinner.getSelectedItemPosition(),
                    cIndex = cSpinner.getSelectedItemPosition();

            // Position 0 of the connect spinner is series, 1 is parallel.
            switch (connectIndex) {
                case 0:
                    if (mode == 0) {
                        result = seriesImpedance(F, R, L, C, fIndex, rIndex, lIndex, cIndex);
                    } else {
                        // Series power factor is R/Z; e.g. R = 3 and Z = 5 give 0.6. The impedance
                        // method writes Z with its unit first, so this setText must come after it
                        // to replace that text with the bare ratio.
                        result = unitHelper.toBaseUnit(R, rIndex) / seriesImpedance(F, R, L, C, fIndex, rIndex, lIndex, cIndex);
                        resultView.setText(NumberFormatter.formatValue(result, 7));
                    }

                    break;

                case 1:
                    if (mode == 0) {
                        result = parallelImpedance(F, R, L, C, fIndex, rIndex, lIndex, cIndex);
                    } else {
                        // (1/R)/(1/Z) reduces to Z/R; e.g. R = 5 and Z = 4 give 0.8. The impedance
                        // text written inside the call is again overwritten just after.
                        result = (1.0 / unitHelper.toBaseUnit(R, rIndex)) / (1.0 / parallelImpedance(F, R, L, C, fIndex, rIndex, lIndex, cIndex));
                        resultView.setText(NumberFormatter.formatValue(result, 7));
                    }
                    break;
            }
            // Reached only after a successful pass: the error bar is hidden and the result and
            // both buttons are enabled again.
            errorBar.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            okButton.setEnabled(true);
            moreButton.setEnabled(true);
        }
    }

    /**
     * Disables OK and more so no stale value is returned or reported while input is invalid;
     * collectFlags is inherited and receives the error bar.
     */
    private void showError() {
        okButton.setEnabled(false);
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    /**
     * Refills a unit adapter in place. Index 0 loads the physical units for that adapter (the L or
     * C list) and index 1 loads the ohm list used by R. Nothing changes unless the adapter is one
     * of the two field adapters and is not empty.
     */
    private void loadUnits(int index, ArrayAdapter<String> adapter) {
        String[] values = getResources().getStringArray(R.array.acomhs_edR);
        if (adapter != null && adapter.getCount() != 0 && adapter.equals(inductorAdapter)) {
            switch (index) {
                case 0:
                    values = getResources().getStringArray(R.array.acomhs_edL);
                    break;
                case 1:
                    values = getResources().getStringArray(R.array.acomhs_edR);
            }
            adapter.clear();
            for (String value : values) {
                adapter.add(value);
            }
        } else if (adapter != null && adapter.getCount() != 0 && adapter.equals(capacitorAdapter)) {
            switch (index) {
                case 0:
                    values = getResources().getStringArray(R.array.acomhs_edC);
                    break;
                case 1:
                    values = getResources().getStringArray(R.array.acomhs_edR);
            }
            adapter.clear();
            for (String value : values) {
                adapter.add(value);
            }
        }
    }

    /**
     * Required by TextWatcher; recalculation is done in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Replaces the fragment in the calculation_fragment container with a new AcOhmFragment that
     * has no arguments and no back stack entry; called by the back button in two-pane layouts.
     */
    public void getClipboardText() {
        AcOhmFragment AcP = new AcOhmFragment();
        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.calculation_fragment, AcP);
        ft.commit();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Builds the report from the displayed text rather than from result, so it shows exactly what
     * is on screen, units included.
     */
    private String buildReport() {

        String resCalc = "<tr><td>" + symbolView.getText().toString() + "</td><td style ='width:35%;'>" +
                resultView.getText().toString() + "</td></tr>";

        String formula = buildFormulas();


        // All four fields are read even when hidden; only rows for checked components are added
        // below.
        String dataF = fEdit.getText().toString() + " " + fSpinner.getSelectedItem().toString();
        String dataR = rEdit.getText().toString() + " " + rSpinner.getSelectedItem().toString();
        String dataL = lEdit.getText().toString() + " " + lSpinner.getSelectedItem().toString();
        String dataC = cEdit.getText().toString() + " " + cSpinner.getSelectedItem().toString();

        String schLabel = "<tr><td colspan = 2 align='center'>" +
                connectSpinner.getSelectedItem().toString()
                + "</td></tr>";
        String dataFLabel = "<tr><td>" + getResources().getString(R.string.frequency_label) + "</td><td style ='width:30%;'>"
                + dataF + "</td></tr>";
        String dataRLabel = "";
        String dataLLabel = "";
        String dataCLabel = "";

        if (rCheckBox.isChecked()) {
            dataRLabel = "<tr><td>" + rCheckBox.getText().toString() + "</td><td style ='width:30%;'>"
                    + dataR + "</td></tr>";
        }
        if (lCheckBox.isChecked()) {
            dataLLabel = "<tr><td>" + lCheckBox.getText().toString() + "</td><td style ='width:30%;'>"
                    + dataL + "</td></tr>";
        }
        if (cCheckBox.isChecked()) {
            dataCLabel = "<tr><td>" + cCheckBox.getText().toString() + "</td><td style ='width:30%;'>"
                    + dataC + "</td></tr>";
        }
        // If no inductance or capacitance is given, no need to print frequency
        if (lCheckBox.getText().toString().equals("XL") || !lCheckBox.isChecked()) {
            // Checkbox text also marks the mode: the radio listeners set it to XL or XC for direct
            // reactance, which needs no frequency.
            if (cCheckBox.getText().toString().equals("XC") || !cCheckBox.isChecked()) {
                dataFLabel = "";
            }
        }

        // Inherited report styling, placed inside the style element.
        String header = loadReportText();
        String timeStamp = DateFormat.getDateTimeInstance()
                .format(Calendar.getInstance().getTime());

        // RTL or LTR direction
        String rtl_definition = "";
        // ViewCompat reports 1 for a right-to-left layout; the page then gets a dir='rtl' element
        // so its text runs the same way as the screen.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            rtl_definition = "<HTML dir='rtl'>";
        }

        // Generate HTML report page
        return "<!doctype html>" + rtl_definition +
                "<html class='no-js' lang='ru'>" +
                "<head> " +
                "<meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + header + "</style></head>" +
                "<body><div class='content'>" +
                "<p align='center'><i>" + symbolView.getText().toString() + "</i></p>" +
                formula +
                "<table  width=100%><tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                resCalc + "</table><p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                schLabel + dataFLabel + dataRLabel + dataLLabel + dataCLabel +
                "</table>" + "<p align = 'right'>" + timeStamp + "</p>" +
                "</div></body></html>";
    }

    /**
     * Formula block for the report. Connect position 0 gives the series formula and 1 the parallel
     * one, and power-factor mode adds cos(φ) = R / Z first. The XL and XC lines are left out when
     * that component is unchecked or entered directly as reactance, using the same checkbox-text
     * test as buildReport.
     */
    private String buildFormulas() {
        String parallelFormulaPart = "";
        String seriesFormulaPart = "";
        String xcFormula = "<br />XC = 1 / (2 * π * φ * C)";
        String xlFormula = "<br />XL = 2 * π * φ * L";

        if (lCheckBox.getText().toString().equals("XL") || !lCheckBox.isChecked()) {
            xlFormula = "";
        }
        if (cCheckBox.getText().toString().equals("XC") || !cCheckBox.isChecked()) {
            xcFormula = "";
        }


        if (connectSpinner.getSelectedItemPosition() == 0) {
            if (mode == 0) {
                parallelFormulaPart = "<p dir = 'ltr' style ='padding-left:8px;'>Z = √(R² + (XL - XC)²)" +
                        xlFormula + xcFormula + "</p>";
            } else {
                parallelFormulaPart = "<p dir = 'ltr' style ='padding-left:8px;'>cos(φ) = R / Z<br />Z = √(R² + (XL - XC)²)" +
                        xlFormula + xcFormula + "</p>";
            }
            return parallelFormulaPart;
        } else {
            if (mode == 0) {
                seriesFormulaPart = "<p dir = 'ltr' style ='padding-left:8px;'>" +
                        "Z = 1 / √(( 1 / R)² + (1 / XL - 1 / XC)²)" +
                        xlFormula + xcFormula + "</p>";
            } else {
                seriesFormulaPart = "<p dir = 'ltr' style ='padding-left:8px;'>" +
                        "cos(φ) = R / Z<br />Z = 1 / √(( 1 / R)² + (1 / XL - 1 / XC)²)" +
                        xlFormula + xcFormula + "</p>";
            }
            return seriesFormulaPart;
        }
    }

    /**
     * Every text change in any of the four fields recalculates, gated by edited.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        calculate(edited);
    }

    /**
     * Restores saved state. When edited is false, as onPause leaves it, the setText, setSelection
     * and check calls below fire the watchers and listeners without computing, and the final
     * calculate(true) does a single full pass.
     */
    @Override
    public void onStart() {
        super.onStart();
        fEdit.setText(prefs3.getString("omF", ""));
        rEdit.setText(prefs3.getString("omR", ""));
        lEdit.setText(prefs3.getString("omL", ""));
        cEdit.setText(prefs3.getString("omC", ""));
        connectSpinner.setSelection(prefs3.getInt("spconnect",0));
        // Unit spinners default to index 4, the same index set in onActivityCreated and by the
        // clear button.
        fSpinner.setSelection(prefs3.getInt("edf", 4));
        rSpinner.setSelection(prefs3.getInt("edr", 4));
        lSpinner.setSelection(prefs3.getInt("edl", 4));
        cSpinner.setSelection(prefs3.getInt("edc", 4));
        // Restoring the radio groups runs their listeners, which reload the L and C unit lists and
        // set inductanceMode and capacitanceMode before the pass at the end. Saved values are view
        // IDs, with the L and C buttons as defaults.
        inductorGroup.check(prefs3.getInt("rbl", R.id.radioL));
        capacitorGroup.check(prefs3.getInt("rbc", R.id.radioC));
        // Power-factor mode always needs R, so the saved checkbox state is ignored there; onPause
        // does not save it in that mode either.
        if (mode == 1) {
            rCheckBox.setChecked(true);
        } else {
            rCheckBox.setChecked(prefs3.getBoolean("chr", true));
        }

        // Checkbox changes run checkListener, which sets field visibility; that visibility decides
        // what calculate(true) reads.
        lCheckBox.setChecked(prefs3.getBoolean("chl", true));
        cCheckBox.setChecked(prefs3.getBoolean("chc", true));
        // Forces one pass regardless of edited, so the restored values show a result or the error
        // bar at once.
        calculate(true);
        fEdit.requestFocus();
    }

    /**
     * Finds the views and wires every listener. The radio group listeners use lCheckBox, cCheckBox
     * and the unit adapters, which are assigned further down; nothing here calls check(), so they
     * first run from onStart, once every field is set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            twoPane = true;
        }
        assert (getView() != null);
        resultView = getView().findViewById(R.id.acohms_result);
        unitLabel = getResources().getString(R.string.om_label_R);
        symbolView = getView().findViewById(R.id.acohms_symbol);
        Bundle arguments = getArguments();
        // Without arguments mode stays 0 and the heading keeps its layout text.
        if (arguments != null) {
            mode = arguments.getInt("Number", 0);
            if (mode == 0)
                symbolView.setText(getResources().getString(R.string.impendance));
            else
                symbolView.setText(getResources().getString(R.string.pf_label));
        }

        okButton = getView().findViewById(R.id.button_ok);
        // Single pane returns the result, rounded to 3 digits, to the calling activity as RESULT
        // and closes it. Two-pane shows an AcOhmFragment in the same container, passing the
        // rounded result and the mode under resCalc.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                if (!twoPane) {
                    returnIntent.putExtra("RESULT", NumberFormatter.formatValue(result, 3));
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                } else {
                    AcOhmFragment AcP = new AcOhmFragment();
                    Bundle arg = new Bundle();
                    arg.putInt("resCalc", mode);
                    arg.putString("RESULT",
                            NumberFormatter.formatValue(result, 3));
                    AcP.setArguments(arg);
                    android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, AcP);
                    ft.commit();
                }
            }

        });

        // The back button is shown, and acts, only in the two-pane layout.
        Button backButton = getView().findViewById(R.id.button_back);
        if (twoPane)
            backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (twoPane) {
                    getClipboardText();
                }
            }

        });

        // edited is cleared first so the resets below, which fire the text watchers and the
        // spinner and check listeners, do not recalculate; showError then leaves the empty form in
        // the error state.
        Button clear = getView().findViewById(R.id.button_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edited = false;
                fSpinner.setSelection(4);
                rSpinner.setSelection(4);
                lSpinner.setSelection(4);
                cSpinner.setSelection(4);
                rEdit.setText("");
                lEdit.setText("");
                cEdit.setText("");
                fEdit.setText("");
                rCheckBox.setChecked(true);
                lCheckBox.setChecked(true);
                cCheckBox.setChecked(true);
                connectSpinner.setSelection(0);
                inductorGroup.check(R.id.radioL);
                capacitorGroup.check(R.id.radioC);
                showError();
                fEdit.requestFocus();
            }
        });

        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        // Passes the HTML report and heading text on: in two-pane to a CommentFragment in the same
        // container, added to the back stack so back returns here; otherwise to MainCalcActivity
        // with catIndex 41.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (twoPane) {
                    CommentFragment nFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReport());
                    args.putString("app", symbolView.getText().toString());
                    nFragment.setArguments(args);
                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, nFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent in = new Intent(getActivity(), MainCalcActivity.class);
                    in.putExtra("catIndex", 41);
                    in.putExtra("datacalc", buildReport());
                    in.putExtra("app", symbolView.getText().toString());
                    startActivity(in);
                }

            }
        });

        inductorGroup = getView().findViewById(R.id.radioGroupL);
        // Switching between L and XL relabels the checkbox, swaps the unit list and sets
        // inductanceMode; buildReport and buildFormulas later test the checkbox text.
        inductorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioL:
                        lCheckBox.setText("L");
                        loadUnits(0, inductorAdapter);
                        inductanceMode = true;
                        break;
                    case R.id.radioXL:
                        lCheckBox.setText("XL");
                        loadUnits(1, inductorAdapter);
                        inductanceMode = false;
                        break;
                }
                calculate(edited);
            }
        });
        capacitorGroup = getView().findViewById(R.id.radioGroupC);
        // Same switch for C and XC, driving capacitanceMode and the C unit list.
        capacitorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioC:
                        cCheckBox.setText("C");
                        loadUnits(0, capacitorAdapter);
                        capacitanceMode = true;
                        break;
                    case R.id.radioXC:
                        cCheckBox.setText("XC");
                        loadUnits(1, capacitorAdapter);
                        capacitanceMode = false;
                        break;
                }
                calculate(edited);
            }
        });

        errorBar = getView().findViewById(R.id.errBar);
        getView().findViewById(R.id.radioL).setOnTouchListener(consumeTouchListener);
        getView().findViewById(R.id.radioXL).setOnTouchListener(consumeTouchListener);
        getView().findViewById(R.id.radioC).setOnTouchListener(consumeTouchListener);
        getView().findViewById(R.id.radioXC).setOnTouchListener(consumeTouchListener);

        // Connect spinner: position 0 is series and 1 is parallel, as calculate and buildFormulas
        // read it.
        connectSpinner = getView().findViewById(R.id.spacohms_rlc_connect);
        ArrayAdapter<String> catAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_connect));
        catAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        connectSpinner.setAdapter(catAdapter);
        connectSpinner.setOnTouchListener(consumeTouchListener);
        connectSpinner.setOnItemSelectedListener(spinnerListener);

        fSpinner = getView().findViewById(R.id.spacohms_F);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapterF = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edF));
        // Specify the layout to use when the list of choices appears
        adapterF.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        fSpinner.setAdapter(adapterF);
        // Index 4 is the default unit, also used by onStart and the clear button.
        fSpinner.setSelection(4);
        fSpinner.setOnItemSelectedListener(spinnerListener);
        fSpinner.setOnTouchListener(consumeTouchListener);

        rSpinner = getView().findViewById(R.id.spacohms_R);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapterR = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edR));
        // Specify the layout to use when the list of choices appears
        adapterR.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        rSpinner.setAdapter(adapterR);
        rSpinner.setSelection(4);
        rSpinner.setOnItemSelectedListener(spinnerListener);
        rSpinner.setOnTouchListener(consumeTouchListener);

        lSpinner = getView().findViewById(R.id.spacohms_L);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayList<String> list = new ArrayList<>();
        // Add default values from resources
        String[] items2 = getResources().getStringArray(R.array.acomhs_edL);
        for (String i2 : items2) {
            list.add(String.valueOf(i2));
        }
        // Built from a growable list, unlike the F and R adapters, because loadUnits clears and
        // refills this adapter; the C adapter below is built the same way.
        inductorAdapter = new StringArrayAdapter(getActivity(), list);
        // Specify the layout to use when the list of choices appears
        inductorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        lSpinner.setAdapter(inductorAdapter);
        lSpinner.setSelection(4);
        lSpinner.setOnItemSelectedListener(spinnerListener);
        lSpinner.setOnTouchListener(consumeTouchListener);

        cSpinner = getView().findViewById(R.id.spacohms_C);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayList<String> list3 = new ArrayList<>();
        // Add default values from resources
        String[] items3 = getResources().getStringArray(R.array.acomhs_edC);
        for (String i3 : items3) {
            list3.add(String.valueOf(i3));
        }
        capacitorAdapter = new StringArrayAdapter(getActivity(), list3);
        // Specify the layout to use when the list of choices appears
        capacitorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        cSpinner.setAdapter(capacitorAdapter);
        cSpinner.setSelection(4);
        cSpinner.setOnTouchListener(consumeTouchListener);
        cSpinner.setOnItemSelectedListener(spinnerListener);

        fEdit = getView().findViewById(R.id.etacohms_F);
        // TYPE_NULL keeps the system keyboard from opening; entry comes through the inherited
        // touch and focus listeners. Each field registers this fragment as its text watcher.
        fEdit.setInputType(InputType.TYPE_NULL);
        fEdit.setOnTouchListener(keyTouchListener);
        fEdit.setOnFocusChangeListener(focusListener);
        fEdit.addTextChangedListener(this);
        rEdit = getView().findViewById(R.id.etacohms_R);
        rEdit.setInputType(InputType.TYPE_NULL);
        rEdit.setOnTouchListener(keyTouchListener);
        rEdit.setOnFocusChangeListener(focusListener);
        rEdit.addTextChangedListener(this);
        lEdit = getView().findViewById(R.id.etacohms_L);
        lEdit.setInputType(InputType.TYPE_NULL);
        lEdit.setOnTouchListener(keyTouchListener);
        lEdit.setOnFocusChangeListener(focusListener);
        lEdit.addTextChangedListener(this);
        cEdit = getView().findViewById(R.id.etacohms_C);
        cEdit.setInputType(InputType.TYPE_NULL);
        cEdit.setOnTouchListener(keyTouchListener);
        cEdit.setOnFocusChangeListener(focusListener);
        cEdit.addTextChangedListener(this);

        fEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        rEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        lEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        cEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        rCheckBox = getView().findViewById(R.id.cbacohms_R);
        rCheckBox.setOnTouchListener(consumeTouchListener);
        rCheckBox.setOnCheckedChangeListener(checkListener);
        // Power-factor mode needs R, so its checkbox cannot be changed there; onStart also forces
        // it checked.
        if (mode == 1) {
            rCheckBox.setEnabled(false);
        }

        lCheckBox = getView().findViewById(R.id.cbacohms_L);
        lCheckBox.setOnCheckedChangeListener(checkListener);
        lCheckBox.setOnTouchListener(consumeTouchListener);
        cCheckBox = getView().findViewById(R.id.cbacohms_C);
        cCheckBox.setOnCheckedChangeListener(checkListener);
        cCheckBox.setOnTouchListener(consumeTouchListener);

        // Hidden along with the L and C rows in setBranchVisible.
        inductorLayout = getView().findViewById(R.id.LLGroupL);
        capacitorLayout = getView().findViewById(R.id.LLGroupC);


    }


    /**
     * Saves every field, unit index, radio choice and checkbox for onStart. edited is cleared
     * first so the next onStart restores quietly until its forced pass.
     */
    @Override
    public void onPause() {
        super.onPause();
        edited = false;
        SharedPreferences.Editor editor = prefs3.edit();
        editor.putString("omF", fEdit.getText().toString());
        editor.putString("omR", rEdit.getText().toString());
        editor.putString("omL", lEdit.getText().toString());
        editor.putString("omC", cEdit.getText().toString());
        editor.putInt("spconnect", connectSpinner.getSelectedItemPosition());
        editor.putInt("edf", fSpinner.getSelectedItemPosition());
        editor.putInt("edr", rSpinner.getSelectedItemPosition());
        editor.putInt("edl", lSpinner.getSelectedItemPosition());
        editor.putInt("edc", cSpinner.getSelectedItemPosition());
        // Radio button view IDs are stored and later passed back to check().
        editor.putInt("rbl", inductorGroup.getCheckedRadioButtonId());
        editor.putInt("rbc", capacitorGroup.getCheckedRadioButtonId());
        // R's checkbox is saved only in impedance mode, since power-factor mode forces it on and
        // would otherwise overwrite the impedance-mode choice.
        if (mode == 0) {
            editor.putBoolean("chr", rCheckBox.isChecked());
        }
        editor.putBoolean("chl", lCheckBox.isChecked());
        editor.putBoolean("chc", cCheckBox.isChecked());
        // apply() commits to memory at once and writes to disk in the background.
        editor.apply();

    }

}
