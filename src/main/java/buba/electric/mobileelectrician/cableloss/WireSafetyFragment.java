/*
 * Computes, for one load entered either as current or as power, a rating tagged with a fuse-class
 * label, a diameter and a size, and keeps the current and power inputs in step. Text watchers,
 * spinner listeners and radio listeners set up in onActivityCreated send each edit through
 * calcCurrent or getClipboardText, which produce the derived input. They then call updateResults,
 * which runs the NumberFormatter chain and fills the result views, or sends the view to an error
 * or no-data state through focusInputByTag. The currentInputMode and powerInputMode flags decide
 * which of the two inputs is derived. onPause stores every input in a private SharedPreferences
 * file, and onStart restores them, replays the saved mode radio and recomputes. The more button
 * turns the displayed state into an HTML report built by buildReport and shows it in a side pane
 * or a new activity.
 */
package buba.electric.mobileelectrician.cableloss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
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
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The lifecycle order matters here: onCreate opens prefs51, onActivityCreated finds every view and
 * installs the listeners, onStart restores the inputs and recomputes, and onPause saves them.
 * Every view field stays null until onActivityCreated has run, so onStart and the helpers rely on
 * that order.
 */
public class WireSafetyFragment extends ElectricKeyboardFragment {

    /**
     * Selections from these spinners feed the formulas. Their positions are also persisted under
     * the keys "var", "mat", "start" and "sort".
     */
    private ElMySpinner variantSpinner = null, materialSpinner = null, startSpinner = null, currentTypeSpinner = null;
    /**
     * All six fields take decimal text. currentEdit15 and powerEdit are the pair that is either
     * typed in or derived from the other, depending on the mode.
     */
    private ElMyEdit startEdit = null, currentEdit15 = null, voltageEdit = null, powerEdit = null, kpdEdit = null, cosEdit = null;
    /**
     * All calculations go through this one instance. Its formatValue helper is static and is also
     * used to write derived values back into the fields.
     */
    private NumberFormatter formulas = new NumberFormatter();
    private TextView currentResult, sectionResult, sizeResult;
    private RadioButton currentModeRadio, powerModeRadio;
    private Button moreButton;
    private LinearLayout rowKwStart, rowStart, rowPower, rowCos, rowVoltage, rowEfficiency;
    private InputError errorBar;
    /**
     * The radio handlers and the clear button always set these two flags to opposite values.
     * Listeners check currentInputMode first, so current mode wins if both are ever true.
     */
    private boolean currentInputMode = false, powerInputMode = true, hasThreePanes = false;
    /**
     * onStart reads this file and onPause writes it, using the same keys. It stays null until
     * onCreate runs.
     */
    private SharedPreferences prefs51;
    private ElMySpinner kpdTypeSpinner;
    /**
     * Set by a real touch on kpdTypeSpinner, so that only a selection made by the user converts
     * the efficiency value between fraction and percent.
     */
    private boolean kpdTouched = false;

    /**
     * Recomputes and shows all three results only when the flag is true. Listeners pass the
     * base-class edited flag, and onStart passes true. Any failed or out-of-range input ends in
     * focusInputByTag instead.
     */
    private void updateResults(boolean b) {

        if (b) {
            int variant = variantSpinner.getSelectedItemPosition();
            int materialIndex = materialSpinner.getSelectedItemPosition();
            // Despite its name, voltage holds the index selected in startSpinner. It is passed to
            // the formulas as that index.
            int voltage = startSpinner.getSelectedItemPosition();
            double start = 1;
            try {
                // Only variant 0 reads the start coefficient from startEdit; every other variant
                // fixes it at 1.0. Under variant 0, an empty or unparsable field throws here and
                // leads to the error state.
                start = variant == 0 ? Double.parseDouble(startEdit.getText().toString()) : 1.0;
            } catch (Exception e) {
                focusInputByTag(0);
                return;
            }
            // A coefficient of zero is treated as 1. This also makes the label below read gG/gL.
            if (start == 0) start = 1;
            double currentI, powerP, amperage, section, diameter, size;

            // Both fields are parsed even in current mode, where power holds a derived value. If
            // either field is empty, the parse fails and the error state is shown.
            try {
                currentI = Double.parseDouble(currentEdit15.getText().toString());
                powerP = Double.parseDouble(powerEdit.getText().toString());
            } catch (Exception e) {
                focusInputByTag(0);
                return;
            }
            if (currentI <= 0) {
                focusInputByTag(0);
                return;
            }

            // The power check applies only while powerEdit is enabled, which is power mode. In
            // current mode, a derived power of zero does not block the results.
            if (powerP <= 0 && powerEdit.isEnabled()) {
                focusInputByTag(0);
                return;
            }

            // A zero from selectCableSize leads to tag 1, which shows the no_data text rather than
            // the error bar.
            amperage = formulas.selectCableSize(currentI, start, voltage, variant);
            if (amperage == 0) {
                focusInputByTag(1);
                return;
            }
            // The values form a chain: scaledCurrent feeds wireResistance together with the
            // material index, its result is shown as the diameter, and that same value feeds
            // areaFromDiameter for the size.
            section = formulas.scaledCurrent(currentI, start, voltage, variant);
            diameter = formulas.wireResistance(section, materialIndex);
            size = formulas.areaFromDiameter(diameter);
            // For example, variant 0 with start 6 gives "aM". Variant 0 with start 1 or 0, and
            // every other variant (whose start is 1.0), give "gG/gL".
            String start_units = variant != 1 && start != 1 ? "aM" : "gG/gL";
            // Produces text like "aM | " followed by the amperage to two decimals and the unit
            // string from resources.
            String resstr = start_units.concat(" | ").concat(NumberFormatter.formatValue(amperage, 2)).concat(getResources().getString(R.string.om_label_I));

            currentResult.setText(resstr);
            String resstr2 = NumberFormatter.formatValue(diameter, 2).concat(" ").concat(getResources().getString(R.string.dm_ed));
            sectionResult.setText(resstr2);
            String resstr3 = NumberFormatter.formatValue(size, 3).concat(" ").concat(getResources().getString(R.string.size_ed));
            sizeResult.setText(resstr3);
            // On the success path the error bar is hidden, the result is shown and the more button
            // is enabled. focusInputByTag undoes all three.
            errorBar.setVisibility(View.GONE);
            currentResult.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    /**
     * Derives current from power, voltage, cos and efficiency for power mode. It returns 0
     * whenever it cannot compute, and callers write that value into currentEdit15.
     */
    private double calcCurrent() {
        double powerP, voltage, cos, kpd;
        int sort_of_current_index;
        double currentI = 0;
        try {
            powerP = Double.parseDouble(powerEdit.getText().toString());
            voltage = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
            kpd = Double.parseDouble(kpdEdit.getText().toString());
        } catch (Exception e) {
            // Any empty or unparsable field returns 0 without showing the error state here.
            return currentI;
        }

        // Non-positive power or voltage also returns 0 silently. The caller then writes that 0
        // into the current field, and updateResults shows the error state because the current is
        // not above zero.
        if (powerP <= 0 || voltage <= 0) return currentI;
        // A zero cos or efficiency shows the error state directly, as well as returning 0.
        if (cos == 0 || kpd == 0) {
            focusInputByTag(0);
            return currentI;
        }
        sort_of_current_index = currentTypeSpinner.getSelectedItemPosition();
        // In percent mode the value is scaled only for the formula, so 85 becomes 0.85; the field
        // text is left unchanged.
        if (kpdTypeSpinner.getSelectedItemPosition() == 1) kpd = kpd / 100;

        // Current-type indices 0 and 1 share the threePhaseCurrentKw formula. Every other index,
        // including 3 where cos and efficiency are locked to 1, uses currentFromPower.
        switch (sort_of_current_index) {
            case 0:
            case 1:
                currentI = formulas.threePhaseCurrentKw(powerP, cos, kpd, voltage);
                break;
            default:
                currentI = formulas.currentFromPower(powerP, cos, kpd, voltage);
                break;
        }
        return currentI;
    }

    /**
     * Builds a self-contained HTML page from the texts currently displayed rather than recomputing
     * them. Whatever the last update left, including empty or no_data texts, ends up in the
     * report.
     */
    private String buildReport() {
        String res1 = "<tr><td>" + getResources().getString(R.string.wiresafety_res) + "</td><td style ='width:35%;'>" + currentResult.getText().toString() + "</td></tr>";
        String res2 = "<tr><td>" + getResources().getString(R.string.wiresafety_res1) + "</td><td style ='width:35%;'>" + sectionResult.getText().toString() + "</td></tr>";
        String res3 = "<tr><td>" + getResources().getString(R.string.wiresafety_res2) + "</td><td style ='width:35%;'>" + sizeResult.getText().toString() + "</td></tr>";

        String vars = variantSpinner.getSelectedItem().toString();
        String currentStr = currentEdit15.getText().toString();
        String amps = getResources().getString(R.string.amps_label);
        // The current row is always included, with the amps label, in both input modes.
        currentStr += " " + amps;
        String var = "<tr><td colspan = 2 align='center'>" + vars + "</td></tr>";
        String kstart = "", pickKStart = "";
        // The start spinner and coefficient rows appear only for variant 0. This matches
        // updateResults, which reads the coefficient only in that case.
        if (variantSpinner.getSelectedItemPosition() == 0) {
            String s = startEdit.getText().toString();
            pickKStart = "<tr><td colspan = 2>" + startSpinner.getSelectedItem().toString() + "</td></tr>";
            kstart = "<tr><td>" + getResources().getString(R.string.br_k_start) + "</td><td style ='width:35%;'>" + s + "</td></tr>";
        }
        String material = "<tr><td>" + getResources().getString(R.string.safety_material_label) + "</td><td style ='width:35%;'>" + materialSpinner.getSelectedItem().toString() + "</td></tr>";
        String amperage = "<tr><td>" + getResources().getString(R.string.current_label) + "</td><td style ='width:35%;'>" + currentStr + "</td></tr>";
        String power = "", cos = "", kpd = "", voltage = "", sortofCurrent = "";
        // The power-mode rows are filled only when the power radio is checked and the power text
        // parses to a positive number. Otherwise they stay empty strings and add nothing to the
        // page.
        if (powerModeRadio.isChecked()) {
            if (!isNonPositive(powerEdit.getText().toString())) {
                String s = powerEdit.getText().toString();
                s += " " + getResources().getString(R.string.kwt_label);
                power = "<tr><td>" + getResources().getString(R.string.power_label) + "</td><td style ='width:35%;'>" + s + "</td></tr>";
                String cosString = cosEdit.getText().toString();
                cos = "<tr><td>" + getResources().getString(R.string.pf_label) + "</td><td style ='width:35%;'>" + cosString + "</td></tr>";
                String kpdString = kpdEdit.getText().toString();
                // The percent sign is appended only when the efficiency spinner is at index 1,
                // matching the division by 100 in the formulas.
                String kpdType = kpdTypeSpinner.getSelectedItemPosition() == 1 ? " %" : "";
                kpd = "<tr><td>" + getResources().getString(R.string.motor_kpd) + "</td><td style ='width:35%;'>" + kpdString + kpdType + "</td></tr>";
                String voltageString = voltageEdit.getText().toString();
                voltageString += " " + getResources().getString(R.string.volt_label);
                voltage = "<tr><td>" + getResources().getString(R.string.voltage_label) + "</td><td style ='width:35%;'>" + voltageString + "</td></tr>";
                sortofCurrent = "<tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td style ='width:35%;'>" + currentTypeSpinner.getSelectedItem().toString() + "</td></tr>";
            }
        }

        // The text returned by the base-class loadReportText is placed inside the style element
        // below.
        String head = loadReportText();
        // The timestamp uses the default locale's date-time format for the current moment.
        String dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String html;
        // ViewCompat reports 1 for a right-to-left layout. In that case an extra element with
        // dir='rtl' is written before the html element.
        int layDirection = android.support.v4.view.ViewCompat.getLayoutDirection(getView());
        html = "<!doctype html>";
        if (layDirection == 1) html += "<HTML dir='rtl'>";
        html += "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>";
        html += head;
        html += "</style></head><body><div class='content'><p align='center'><i>";
        html += getResources().getString(R.string.wire_safety_name);
        html += "</i></p><table width=100%>";
        String result_label = "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>";
        html += result_label;
        html += res1;
        html += res2;
        html += res3;
        html += "</table>";
        html += "<p></p>";
        String data_label = "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>";
        html += "<table width=100%>";
        html += data_label;
        // The input rows are appended in this order, which differs from the order they were built
        // in: variant, start rows, cos, efficiency, current type, voltage, current, power and
        // material.
        html += var;
        html += pickKStart;
        html += kstart;

        html += cos;
        html += kpd;
        html += sortofCurrent;
        html += voltage;
        html += amperage;
        html += power;
        html += material;
        html += "</table>";

        html += "<p align = 'right'>";
        html += dateString;
        html += "</p></div></body></html>";
        return html;
    }

    /**
     * Despite its name, this computes power from current, voltage, cos and efficiency for current
     * mode, mirroring calcCurrent. Its result is written into powerEdit by the callers.
     */
    private double getClipboardText() {
        int sort_of_current_index;
        double powerP, currentI = 0, voltage, cos, kpd;
        try {
            currentI = Double.parseDouble(currentEdit15.getText().toString());
            voltage = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
            kpd = Double.parseDouble(kpdEdit.getText().toString());
        } catch (Exception e) {
            // Any empty or unparsable field, including the voltage field that is hidden in current
            // mode, gives a power of 0.
            return powerP = 0;
        }
        // Non-positive current or voltage returns 0 without showing the error state.
        if (currentI <= 0 || voltage <= 0) return 0;

        if (cos == 0 || kpd == 0) {
            focusInputByTag(0);
            return powerP = 0;
        }
        sort_of_current_index = currentTypeSpinner.getSelectedItemPosition();
        // In percent mode the value is divided by 100 for the formula only, so 90 becomes 0.9.
        if (kpdTypeSpinner.getSelectedItemPosition() == 1) kpd = kpd / 100;

        // The same index split as calcCurrent applies here: indices 0 and 1 use the three-phase
        // formula, and all others use powerFromCurrent.
        switch (sort_of_current_index) {
            case 0:
            case 1:
                powerP = formulas.threePhasePowerFromCurrent(currentI, cos, kpd, voltage);
                break;
            default:
                powerP = formulas.powerFromCurrent(currentI, cos, kpd, voltage);
                break;
        }
        return powerP;
    }

    /**
     * Tag 0 shows the error bar and hides the first result. Any other tag hides the bar and shows
     * the no_data text instead.
     */
    private void focusInputByTag(int tag) {
        if (tag == 0) {
            currentResult.setText("");
            currentResult.setVisibility(View.INVISIBLE);
            errorBar.setVisibility(View.VISIBLE);
            collectFlags(errorBar);
        } else {
            errorBar.setVisibility(View.GONE);
            currentResult.setVisibility(View.VISIBLE);
            String temp = getResources().getString(R.string.no_data);
            currentResult.setText(temp);
        }

        // Both branches clear the other two results and disable the more button, so no report can
        // be opened from a half-computed state.
        sectionResult.setText("");
        sizeResult.setText("");
        moreButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutId is a base-class field. It is set here, in onCreate, which runs before the
        // fragment's view is created.
        layoutId = R.layout.other_safety_device;
        // The preferences file name comes from a string resource and is opened in private mode.
        prefs51 = getActivity().getSharedPreferences(getString(R.string.safetysave_name), Context.MODE_PRIVATE);
    }

    /**
     * Returns true for any text that does not parse or parses to zero or less. For example, "" and
     * "0" give true, while "2.5" gives false.
     */
    @Override
    public boolean isNonPositive(String stringValue) {
        double valueDouble;
        boolean res = true;
        try {
            valueDouble = Double.parseDouble(stringValue);
            res = valueDouble <= 0 ? true : false;
        } catch (NumberFormatException e) {
            res = true;
        }
        return res;

    }

    @Override
    public void onStart() {
        super.onStart();
        // The defaults, rbi false and rbp true, make the first run start in power mode.
        currentInputMode = prefs51.getBoolean("rbi", false);
        powerInputMode = prefs51.getBoolean("rbp", true);
        variantSpinner.setSelection(prefs51.getInt("var", 0));
        // startEdit's enabled and focusable state is set here from the saved variant, matching
        // what the variant listener does for position 1.
        if (prefs51.getInt("var", 0) == 1) {
            startEdit.setEnabled(false);
            startEdit.setFocusable(false);
            startEdit.setFocusableInTouchMode(false);
        } else {
            startEdit.setEnabled(true);
            startEdit.setFocusable(true);
            startEdit.setFocusableInTouchMode(true);
        }
        startSpinner.setSelection(prefs51.getInt("start", 0));
        materialSpinner.setSelection(prefs51.getInt("mat", 0));
        kpdTypeSpinner.setSelection(prefs51.getInt("edkpd", 0));
        currentTypeSpinner.setSelection(prefs51.getInt("sort", 0));
        // The saved radio flags restore both which radio is checked and whether the power and
        // current fields can be edited.
        powerModeRadio.setChecked(prefs51.getBoolean("rbp", true));
        powerEdit.setEnabled(prefs51.getBoolean("rbp", true));
        powerEdit.setFocusable(prefs51.getBoolean("rbp", true));
        powerEdit.setFocusableInTouchMode(prefs51.getBoolean("rbp", true));
        currentModeRadio.setChecked(prefs51.getBoolean("rbi", false));
        currentEdit15.setEnabled(prefs51.getBoolean("rbi", false));
        currentEdit15.setFocusable(prefs51.getBoolean("rbi", false));
        currentEdit15.setFocusableInTouchMode(prefs51.getBoolean("rbi", false));
        // The texts are restored after the enable states are set. Each setText also fires that
        // field's watcher.
        startEdit.setText(prefs51.getString("etstart", ""));
        cosEdit.setText(prefs51.getString("cos", ""));
        kpdEdit.setText(prefs51.getString("kpd", ""));
        currentEdit15.setText(prefs51.getString("i", ""));
        powerEdit.setText(prefs51.getString("p", ""));
        voltageEdit.setText(prefs51.getString("u", ""));

        // performClick runs the radio's click handler, which sets the mode flags, row visibility,
        // focus and the enable state of the cos, efficiency and voltage fields. Power mode takes
        // precedence if both flags were stored as true.
        if (prefs51.getBoolean("rbp", true)) {
            powerModeRadio.performClick();
        } else if (prefs51.getBoolean("rbi", false)) currentModeRadio.performClick();
        // Passing true forces a recompute even when edited is false, so the restored inputs show
        // their results at once.
        updateResults(true);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This resource flag decides whether the more button shows the report in a side pane or in
        // a new activity.
        if (getResources().getBoolean(R.bool.has_three_panes))
            hasThreePanes = true;
        assert getView() != null;

        //Кнопка очистки полей ввода
        Button clear = (Button) getView().findViewById(R.id.button_clear);
        // Resets every input to power mode with empty fields. edited is cleared first, so the
        // updateResults calls triggered by the listeners do nothing. The handler ends in the error
        // state with startEdit focused.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edited = false;
                currentInputMode = false;
                powerInputMode = true;
                variantSpinner.setSelection(0);
                materialSpinner.setSelection(0);
                currentTypeSpinner.setSelection(0);
                startSpinner.setSelection(0);
                rowKwStart.setVisibility(View.VISIBLE);
                rowCos.setVisibility(View.VISIBLE);
                rowPower.setVisibility(View.VISIBLE);
                rowEfficiency.setVisibility(View.VISIBLE);
                rowVoltage.setVisibility(View.VISIBLE);
                powerModeRadio.setChecked(true);
                powerEdit.setFocusable(true);
                powerEdit.setEnabled(true);
                powerEdit.setFocusableInTouchMode(true);
                currentEdit15.setEnabled(false);
                currentEdit15.setFocusable(false);
                currentEdit15.setFocusableInTouchMode(false);
                currentEdit15.setText("");
                powerEdit.setText("");
                currentModeRadio.setChecked(false);
                powerModeRadio.setChecked(true);
                cosEdit.setText("");
                cosEdit.setEnabled(true);
                cosEdit.setFocusable(true);
                cosEdit.setFocusableInTouchMode(true);
                kpdEdit.setEnabled(true);
                kpdEdit.setFocusable(true);
                kpdEdit.setFocusableInTouchMode(true);
                startEdit.setEnabled(true);
                startEdit.setFocusable(true);
                startEdit.setFocusableInTouchMode(true);
                voltageEdit.setEnabled(true);
                voltageEdit.setFocusable(true);
                voltageEdit.setFocusableInTouchMode(true);
                kpdEdit.setText("");
                voltageEdit.setText("");
                startEdit.setText("");

                startEdit.requestFocus();
                focusInputByTag(0);
            }
        });

        //Кнопка расширенного экрана (или перехода на него)
        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        // On three-pane layouts the report replaces the calculation_fragment container and is
        // added to the back stack, so Back returns to this calculator. Otherwise MainCalcActivity
        // is started with catIndex 41 and the same two extras.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasThreePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReport());
                    args.putString("app", getResources().getString(R.string.wire_safety_name));
                    commentFragment.setArguments(args);
                    android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, commentFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", getResources().getString(R.string.wire_safety_name));
                    startActivity(intent);
                }
            }
        });

        errorBar = (InputError) getView().findViewById(R.id.errBar);
        rowKwStart = (LinearLayout) getView().findViewById(R.id.rowkwstart);
        rowStart = (LinearLayout) getView().findViewById(R.id.rowstart);
        rowPower = (LinearLayout) getView().findViewById(R.id.rowP);
        rowCos = (LinearLayout) getView().findViewById(R.id.rowcos);
        rowVoltage = (LinearLayout) getView().findViewById(R.id.rowV);
        rowEfficiency = (LinearLayout) getView().findViewById(R.id.rowkpd);

        currentResult = (TextView) getView().findViewById(R.id.tv_wiresafety_res);
        // These placeholder texts stay visible until the first successful update or the first call
        // to focusInputByTag.
        currentResult.setText("0 A");

        sectionResult = (TextView) getView().findViewById(R.id.tv_wiresafety_res1);
        sectionResult.setText("0 mm");

        sizeResult = (TextView) getView().findViewById(R.id.tv_wiresafety_res2);
        sizeResult.setText("0 mm\u00B2");

        variantSpinner = (ElMySpinner) getView().findViewById(R.id.spin_safety_variant);
        variantSpinner.setOnTouchListener(consumeTouchListener);

        currentTypeSpinner = (ElMySpinner) getView().findViewById(R.id.saf_spinnersort_of_current);
        currentTypeSpinner.setOnTouchListener(consumeTouchListener);

        materialSpinner = (ElMySpinner) getView().findViewById(R.id.spin_safety_material);
        materialSpinner.setOnTouchListener(consumeTouchListener);

        startSpinner = (ElMySpinner) getView().findViewById(R.id.spin_safety_kwstart);
        startSpinner.setOnTouchListener(consumeTouchListener);

        cosEdit = (ElMyEdit) getView().findViewById(R.id.saf_seditcosF);
        // TYPE_NULL keeps the system soft keyboard from opening for this field. The touch and
        // focus listeners come from the base class, and the same setup is repeated for the other
        // five fields.
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);

        kpdEdit = (ElMyEdit) getView().findViewById(R.id.saf_seditkpd);
        kpdEdit.setInputType(InputType.TYPE_NULL);
        kpdEdit.setOnTouchListener(keyTouchListener);
        kpdEdit.setOnFocusChangeListener(focusListener);

        voltageEdit = (ElMyEdit) getView().findViewById(R.id.saf_seditu);
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);

        startEdit = (ElMyEdit) getView().findViewById(R.id.edit_safety_kstart);
        startEdit.setInputType(InputType.TYPE_NULL);
        startEdit.setOnTouchListener(keyTouchListener);
        startEdit.setOnFocusChangeListener(focusListener);

        currentEdit15 = (ElMyEdit) getView().findViewById(R.id.saf_sediti);
        currentEdit15.setInputType(InputType.TYPE_NULL);
        currentEdit15.setOnTouchListener(keyTouchListener);
        currentEdit15.setOnFocusChangeListener(focusListener);

        powerEdit = (ElMyEdit) getView().findViewById(R.id.saf_seditp);
        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);

        ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.safety_select_variant));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        variantSpinner.setAdapter(adapter);
        // Position 1 hides both start rows and disables startEdit. Every other position shows and
        // enables them.
        variantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    rowKwStart.setVisibility(View.GONE);
                    rowStart.setVisibility(View.GONE);
                    startEdit.setEnabled(false);
                    startEdit.setFocusable(false);
                    startEdit.setFocusableInTouchMode(false);
                } else {
                    rowKwStart.setVisibility(View.VISIBLE);
                    rowStart.setVisibility(View.VISIBLE);
                    startEdit.setEnabled(true);
                    startEdit.setFocusable(true);
                    startEdit.setFocusableInTouchMode(true);
                }
                updateResults(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter1 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.sort_of_current));
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        currentTypeSpinner.setAdapter(adapter1);
        // The current type decides which formula derives the other value, so a change here
        // recomputes the derived field before the results.
        currentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 3 forces power factor and efficiency to 1 (100 when efficiency is in
                // percent) and locks them; these setText calls also fire their watchers.
                switch (position) {
                    case 3:
                        cosEdit.setText("1");
                        kpdEdit.setText(kpdTypeSpinner.getSelectedItemPosition() == 1 ? "100" : "1");
                        cosEdit.setEnabled(false);
                        cosEdit.setFocusable(false);
                        cosEdit.setFocusableInTouchMode(false);
                        kpdEdit.setEnabled(false);
                        kpdEdit.setFocusable(false);
                        kpdEdit.setFocusableInTouchMode(false);
                        break;
                    default:
                        cosEdit.setEnabled(true);
                        cosEdit.setFocusable(true);
                        cosEdit.setFocusableInTouchMode(true);
                        kpdEdit.setEnabled(true);
                        kpdEdit.setFocusable(true);
                        kpdEdit.setFocusableInTouchMode(true);
                        break;
                }
                // After a type change, current mode recomputes power and power mode recomputes
                // current. Each value is formatted to four decimals and trimmed before being
                // written.
                if (currentInputMode) {
                    powerEdit.setText(NumberFormatter.formatValue(getClipboardText(), 4).trim());
                } else if (powerInputMode) {
                    currentEdit15.setText(NumberFormatter.formatValue(calcCurrent(), 4).trim());
                }
                updateResults(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter2 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.safety_select_material));
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(adapter2);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateResults(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter3 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.safety_select_kwstart));
        adapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
        startSpinner.setAdapter(adapter3);
        startSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateResults(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        currentModeRadio = (RadioButton) getView().findViewById(R.id.saf_srbi);
        currentModeRadio.setOnTouchListener(consumeTouchListener);
        // Current mode hides the cos, power, efficiency and voltage rows and makes only
        // currentEdit15 editable. getClipboardText still reads the hidden voltage, cos and
        // efficiency texts.
        currentModeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rowCos.setVisibility(View.GONE);
                rowPower.setVisibility(View.GONE);
                rowEfficiency.setVisibility(View.GONE);
                rowVoltage.setVisibility(View.GONE);
                currentInputMode = true;
                powerInputMode = false;
                cosEdit.setEnabled(false);
                cosEdit.setFocusable(false);
                cosEdit.setFocusableInTouchMode(false);
                kpdEdit.setEnabled(false);
                kpdEdit.setFocusable(false);
                kpdEdit.setFocusableInTouchMode(false);
                voltageEdit.setEnabled(false);
                voltageEdit.setFocusable(false);
                voltageEdit.setFocusableInTouchMode(false);

                powerModeRadio.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusable(false);
                powerEdit.setFocusableInTouchMode(false);

                currentEdit15.setEnabled(true);
                currentModeRadio.setChecked(true);
                currentEdit15.setFocusable(true);
                currentEdit15.setFocusableInTouchMode(true);
                currentEdit15.requestFocus();
                updateResults(edited);
            }
        });

        powerModeRadio = (RadioButton) getView().findViewById(R.id.saf_srbp);
        powerModeRadio.setOnTouchListener(consumeTouchListener);
        // Power mode shows the four rows again. cos and efficiency are re-enabled only if the
        // current type is not index 3, which keeps them locked at 1.
        powerModeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rowCos.setVisibility(View.VISIBLE);
                rowPower.setVisibility(View.VISIBLE);
                rowEfficiency.setVisibility(View.VISIBLE);
                rowVoltage.setVisibility(View.VISIBLE);
                currentInputMode = false;
                powerInputMode = true;
                int sort_of_current_index = currentTypeSpinner.getSelectedItemPosition();
                if (sort_of_current_index != 3) {
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                    kpdEdit.setEnabled(true);
                    kpdEdit.setFocusable(true);
                    kpdEdit.setFocusableInTouchMode(true);
                } else {
                    cosEdit.setEnabled(false);
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                    kpdEdit.setEnabled(false);
                    kpdEdit.setFocusable(false);
                    kpdEdit.setFocusableInTouchMode(false);
                }
                voltageEdit.setEnabled(true);
                voltageEdit.setFocusable(true);
                voltageEdit.setFocusableInTouchMode(true);

                currentModeRadio.setChecked(false);
                currentEdit15.setEnabled(false);
                currentEdit15.setFocusable(false);
                currentEdit15.setFocusableInTouchMode(false);

                powerModeRadio.setChecked(true);
                powerEdit.setEnabled(true);
                powerEdit.setFocusable(true);
                powerEdit.setFocusableInTouchMode(true);
                powerEdit.requestFocus();
                updateResults(edited);
            }
        });

        // Clearing the start coefficient shows the error state at once. Any other change
        // recomputes only when edited is set.
        startEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence str, int start, int offs, int count) {
            }

            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {
                if ("".equals(str.toString())) {
                    focusInputByTag(0);
                } else {
                    updateResults(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        voltageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence str, int start, int offs, int count) {
            }

            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {
                // An empty field or a lone "." would fail to parse, so both go straight to the
                // error state instead of recomputing.
                if (!"".equals(str.toString()) && !".".equals(str.toString())) {
                    if (currentInputMode) {
                        powerEdit.setText(NumberFormatter.formatValue(getClipboardText(), 4).trim());
                    } else if (powerInputMode) {
                        currentEdit15.setText(NumberFormatter.formatValue(calcCurrent(), 4).trim());
                    }
                    updateResults(edited);
                } else focusInputByTag(0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        currentEdit15.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence str, int start, int offs, int count) {
            }

            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {
                if (!"".equals(str.toString()) && !".".equals(str.toString())) {
                    // Power is recomputed only while the user is typing in this field. Values
                    // written into it by calcCurrent, while powerEdit has focus, therefore do not
                    // bounce back into powerEdit and start a loop between the two watchers.
                    if (currentEdit15.isFocused()) {
                        powerEdit.setText(NumberFormatter.formatValue(getClipboardText(), 4).trim());
                        updateResults(edited);
                    }
                } else focusInputByTag(0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        powerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence str, int start, int offs, int count) {
            }

            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {
                if (!"".equals(str.toString()) && !".".equals(str.toString())) {
                    // The same focus guard as on currentEdit15 applies. Power typed by the user
                    // updates the current, but power written by getClipboardText does not trigger
                    // a recompute back.
                    if (powerEdit.isFocused()) {
                        currentEdit15.setText(NumberFormatter.formatValue(calcCurrent(), 4).trim());
                        updateResults(edited);
                    }
                } else focusInputByTag(0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence str, int start, int offs, int count) {
            }

            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {
                if (!"".equals(str.toString()) && !".".equals(str.toString())) {
                    double cos = Double.parseDouble(str.toString());
                    // A cos above 1 is replaced. For example, typing 1.2 shows a toast and writes
                    // "1", which re-enters this watcher and recomputes. The outer call then
                    // continues and recomputes once more with the corrected text.
                    if (cos > 1) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    if (currentInputMode) {
                        powerEdit.setText(NumberFormatter.formatValue(getClipboardText(), 4).trim());
                    } else if (powerInputMode) {
                        currentEdit15.setText(NumberFormatter.formatValue(calcCurrent(), 4).trim());
                    }
                    updateResults(edited);
                } else focusInputByTag(0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        kpdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence str, int start, int offs, int count) {
            }

            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {
                if (!"".equals(str.toString()) && !".".equals(str.toString())) {
                    // The range checks and recomputation run only when edited is true. Restoring
                    // the text in onStart, or the current-type listener forcing 1 or 100 while
                    // edited is false, therefore skips them.
                    if (edited) {
                        // The limit depends on the unit: 1 at index 0 (fraction) and 100 at index
                        // 1 (percent). For example, typing 120 in percent mode is replaced by 100.
                        if (kpdTypeSpinner.getSelectedItemPosition() == 0) {
                            if (Double.parseDouble(str.toString()) > 1) {
                                showToast(R.string.no_kpd);
                                kpdEdit.setText("1");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        } else {
                            if (Double.parseDouble(str.toString()) > 100) {
                                showToast(R.string.no_kpd_percent);
                                kpdEdit.setText("100");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        }
                        if (currentInputMode) {
                            powerEdit.setText(NumberFormatter.formatValue(getClipboardText(), 4).trim());
                        } else if (powerInputMode) {
                            currentEdit15.setText(NumberFormatter.formatValue(calcCurrent(), 4).trim());
                        }
                        updateResults(edited);
                    }
                } else focusInputByTag(0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        kpdTypeSpinner = (ElMySpinner) getView().findViewById(R.id.sp_kpd);
        ArrayAdapter<String> adapter31 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.demand_ed));
        adapter31.setDropDownViewResource(R.layout.spinner_dropdown_item);
        kpdTypeSpinner.setAdapter(adapter31);

        // The flag separates a user's choice from the setSelection calls in onStart and the clear
        // button. Returning false lets the spinner still handle the touch and open.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                kpdTouched = true;
                return false;
            }
        };
        kpdTypeSpinner.setOnTouchListener(listener);

        kpdTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Converts the efficiency text to the newly chosen unit. For example, 85 switched
                // to index 0 becomes 0.85 with four decimals, and 0.9 switched to index 1 becomes
                // 90 with two decimals. The new text fires the efficiency watcher, and the flag is
                // cleared only after a conversion has happened.
                if (kpdTouched && !isNonPositive(kpdEdit.getText().toString())) {
                    float kpd = Float.parseFloat(kpdEdit.getText().toString());
                    float kpdNew;
                    switch (i) {
                        case 0:
                            kpdNew = kpd / 100;
                            break;
                        default:
                            kpdNew = kpd * 100;
                            break;
                    }
                    // The converted value is written with four decimals as a fraction and two as a
                    // percent, and the cursor is moved to the end.
                    kpdEdit.setText(NumberFormatter.formatValue(kpdNew, i == 0 ? 4 : 2));
                    kpdEdit.setSelection(kpdEdit.length());
                    kpdTouched = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // setFilters replaces whatever filter array each field already had with this single
        // DecimalInputFilter2.
        currentEdit15.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        startEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        kpdEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited makes listener-triggered updates do nothing until it is set again.
        // onStart does not depend on it, because it passes true directly.
        edited = false;
        SharedPreferences.Editor ed = prefs51.edit();
        ed.putBoolean("rbi", currentModeRadio.isChecked());
        ed.putBoolean("rbp", powerModeRadio.isChecked());
        ed.putInt("mat", materialSpinner.getSelectedItemPosition());
        ed.putInt("sort", currentTypeSpinner.getSelectedItemPosition());
        ed.putInt("start", startSpinner.getSelectedItemPosition());
        ed.putInt("var", variantSpinner.getSelectedItemPosition());
        ed.putInt("edkpd", kpdTypeSpinner.getSelectedItemPosition());
        ed.putString("i", currentEdit15.getText().toString());
        ed.putString("p", powerEdit.getText().toString());
        ed.putString("u", voltageEdit.getText().toString());
        ed.putString("cos", cosEdit.getText().toString());
        ed.putString("kpd", kpdEdit.getText().toString());
        ed.putString("etstart", startEdit.getText().toString());
        // apply commits the editor without waiting for the write. The keys stored here are exactly
        // the ones onStart reads back.
        ed.apply();
    }
}
