/*
 * Computes the largest current a cable run can carry and the matching power. The current is the
 * smaller of a voltage-drop limit and a table current derated by bundling, temperature and a user
 * factor, and the inputs and results can be written out as an HTML report. onActivityCreated finds
 * and wires the fields and spinners, and their watchers and selection listeners send changes to
 * recalculate. recalculate parses the inputs, looks up WireTable values and calls NumberFormatter
 * formulas, then either fills the result views or falls back to showError. Material and insulation
 * choices first rebuild the size and temperature lists through loadSizeOptions and
 * loadTempOptions, and the inherited edited flag lets the clear button and onPause stop these
 * paths. onStart restores the saved form from a private preferences file and forces one
 * calculation, and onPause writes the form back.
 */
package buba.electric.mobileelectrician.cec;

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
 * Takes layoutId, edited, the touch and focus listeners, collectFlags, showToast and
 * loadReportText from the keyboard base fragment, and is itself the TextWatcher shared by onpEdit,
 * lengthEdit and dropEdit.
 */
public class CableMaxPowerFragment extends ElectricKeyboardFragment
        implements TextWatcher {
    /**
     * Spinner positions, not their texts, drive the calculation: each position is used as a
     * WireTable index or picks a branch in recalculate, so the order of each resource array
     * matters.
     */
    private ElMySpinner materialSpinner = null;
    private ElMySpinner whoSpinner = null;
    private ElMySpinner tempSpinner = null;
    private ElMySpinner currentSortSpinner = null;
    private ElMySpinner sizeSpinner = null;
    private ElMySpinner insulationSpinner = null;
    private ElMySpinner lengthSpinner = null;
    private ElMySpinner dropSpinner = null;
    /**
     * Numeric inputs, all read as text and parsed in recalculate; an empty or partial value leads
     * to showError, except in userFactorEdit, where empty means a factor of 1.
     */
    private ElMyEdit cosEdit = null;
    private ElMyEdit lengthEdit = null;
    private ElMyEdit dropEdit = null;
    private ElMyEdit voltageEdit = null;
    private ElMyEdit onpEdit = null;
    private ElMyEdit userFactorEdit = null;
    /**
     * Supplies the rCable table entry, the current tables, the bundling and temperature factors,
     * and the size label arrays that fill sizeSpinner.
     */
    private WireTable cableTable = new WireTable();
    /**
     * Replaced by a fresh instance on every onStart; it provides the length, power and derate
     * formulas and the millimetre text appended to each size label.
     */
    private NumberFormatter formulas = new NumberFormatter();
    /**
     * Cleared and refilled in place by loadSizeOptions; if it ever ends up empty, every later
     * loadSizeOptions call returns early and the list is not rebuilt.
     */
    private ArrayAdapter<String> sizeAdapter = null;
    /**
     * Cleared and refilled in place by loadTempOptions, with the same early return once it is
     * empty.
     */
    private ArrayAdapter<String> tempAdapter = null;
    private TextView maxPowerView;
    private TextView maxCurrentView;
    private InputError errorBar;
    private Button moreButton;
    /**
     * Private file named by R.string.csaamp_save_name that holds spinner positions and field texts
     * between onPause and onStart.
     */
    private SharedPreferences savedPrefs;
    /**
     * App-wide default preferences, read only in buildReport for the two stored per-kilometre
     * values shown there.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Result of derateCurrent from the last recalculate that passed the input checks; buildReport
     * prints it, switching to kilo units from 1000 up, and leaves the row blank while it is 0.
     */
    private double minKz = 0;
    /**
     * Temperature factor written by the last successful recalculate, kept as a field so
     * buildReport prints the factor that was actually used.
     */
    private double tempCorrection = 1.0;
    /**
     * Bundling factor written by the last successful recalculate, printed by buildReport next to
     * the onp count.
     */
    private double onpCorrection = 1.0;
    /**
     * Set by recalculate from userFactorEdit; buildReport declares its own local of the same name
     * and parses the text again, so this field never reaches the report.
     */
    private double userFactor = 1.0;
    /**
     * True when the has_three_panes bool resource is set; it decides whether the report opens as a
     * CommentFragment in this activity or in a new MainCalcActivity.
     */
    private boolean threePanes = false;

    /**
     * Turns the limiting current into power for the current-kind position sort. Position 0 uses
     * the three-phase formula and any other position the single-phase one, each given the power
     * factor and voltage; the caller prints the result with the kilo-power label.
     */
    private double calcPower(Double current,
                             double voltage,
                             double cos, int sort) {
        switch (sort) {
            case 0:
                return formulas.threePhasePowerFromCurrent(current,
                        cos, 1, voltage);
            default:
                return formulas.powerFromCurrent(current,
                        cos, 1, voltage);
        }
    }


    /**
     * Refills tempSpinner with the temperature choices for insulation position type and keeps the
     * old selection where it still fits. Positions 1 to 5 pick csa_temp75, csa_temp90,
     * csa_temp110, csa_temp125 and csa_temp200, and any other position picks csa_temp60. An index
     * past the end of the new list is clamped to its last entry, so index 6 with a five-entry list
     * becomes 4.
     */
    private void loadTempOptions(final int type,
                                 final int currentTempIndex,
                                 boolean edited) {
        // Returns when edited is false, so restoring or clearing the form does not rebuild the
        // list; onStart and the clear button pass true to force a rebuild.
        if (!edited) {
            return;
        }
        // An empty adapter leaves the list untouched and the selection unchanged.
        if (tempAdapter.getCount() == 0) {
            return;
        }
        // Cleared in place, so tempSpinner keeps the same adapter; the selection is set only after
        // refilling, because the cleared list has no valid index.
        tempAdapter.clear();
        int currentOptionIndex = currentTempIndex;

        switch (type) {
            case 1:
                for (int i = 0; i < getResources().getStringArray(
                        R.array.csa_temp75).length; i++) {
                    tempAdapter.add(String.valueOf(getResources().getStringArray(
                            R.array.csa_temp75)[i]));
                }
                if (currentTempIndex
                        >= getResources().getStringArray(R.array.csa_temp75).length) {
                    currentOptionIndex =
                            getResources().getStringArray(R.array.csa_temp75).length - 1;
                }
                break;

            case 2:
                for (int i = 0; i < getResources().getStringArray(
                        R.array.csa_temp90).length; i++) {
                    tempAdapter.add(String.valueOf(getResources().getStringArray(
                            R.array.csa_temp90)[i]));
                }

                if (currentTempIndex
                        >= getResources().getStringArray(R.array.csa_temp90).length) {
                    currentOptionIndex =
                            getResources().getStringArray(R.array.csa_temp90).length - 1;
                }
                break;

            case 3:
                for (int i = 0; i < getResources().getStringArray(
                        R.array.csa_temp110).length; i++) {
                    tempAdapter.add(String.valueOf(getResources().getStringArray(
                            R.array.csa_temp110)[i]));
                }
                if (currentTempIndex
                        >= getResources().getStringArray(R.array.csa_temp110).length) {
                    currentOptionIndex =
                            getResources().getStringArray(R.array.csa_temp110).length - 1;
                }
                break;
            case 4:
                for (int i = 0; i < getResources().getStringArray(
                        R.array.csa_temp125).length; i++) {
                    tempAdapter.add(String.valueOf(getResources().getStringArray(
                            R.array.csa_temp125)[i]));
                }
                if (currentTempIndex
                        >= getResources().getStringArray(R.array.csa_temp125).length) {
                    currentOptionIndex =
                            getResources().getStringArray(R.array.csa_temp125).length - 1;
                }
                break;
            case 5:
                for (int i = 0; i < getResources().getStringArray(
                        R.array.csa_temp200).length; i++) {
                    tempAdapter.add(String.valueOf(getResources().getStringArray(
                            R.array.csa_temp200)[i]));
                }
                if (currentTempIndex
                        >= getResources().getStringArray(R.array.csa_temp200).length) {
                    currentOptionIndex =
                            getResources().getStringArray(R.array.csa_temp200).length - 1;
                }
                break;
            default:
                for (int i = 0; i < getResources().getStringArray(
                        R.array.csa_temp60).length; i++) {
                    tempAdapter.add(String.valueOf(getResources().getStringArray(
                            R.array.csa_temp60)[i]));
                }
                if (currentTempIndex
                        >= getResources().getStringArray(R.array.csa_temp60).length) {
                    currentOptionIndex =
                            getResources().getStringArray(R.array.csa_temp60).length - 1;
                }
                break;
        }
        tempSpinner.setSelection(currentOptionIndex);
    }


    /**
     * Main calculation path. It parses and checks the inputs, looks up cable data, takes the lower
     * of a voltage-drop current and a derated table current, and shows that current with its
     * power. A parse failure, a zero voltage, power factor or drop, or an onp of 0 or less ends in
     * showError and leaves minKz and the two correction fields unchanged. On success it also
     * refreshes minKz and enables the report button.
     */
    private void recalculate(boolean edited) {
        // Listeners pass the inherited edited flag; only onStart calls with a literal true.
        if (!edited) {
            return;
        }
        double schrPower;
        // Default used while onpEdit is disabled (whoSpinner at position 0), in which case its
        // text is not parsed at all.
        double onp = 3;
        double powerFactor;      //используемый коэффициент
        double absorbedPower;
        double actualVoltage;    //фактическое напряжение
        /*... предварительная подготовка исходных данных для расчета ...*/
        try {
            // An empty field, a lone '.' or any other text parseDouble rejects throws here, and
            // the catch below routes it to showError.
            actualVoltage = Double.parseDouble(voltageEdit.getText().toString());
            powerFactor = Double.parseDouble(cosEdit.getText().toString());
            schrPower = Double.parseDouble(
                    dropEdit.getText().toString());
            absorbedPower = Double.parseDouble(lengthEdit.getText().toString());
            if (onpEdit.isEnabled()) {
                onp = Double.parseDouble(onpEdit.getText().toString());
            }
        } catch (Exception e) {
            showError();
            return;
        }
        // Zero voltage, power factor or drop, and an onp of 0 or less, count as invalid input; the
        // voltage is also a divisor in the drop conversion below.
        if ((actualVoltage == 0)
                || powerFactor == 0 || schrPower == 0 || onp <= 0) {
            showError();
            return;
        }
        // A zero length becomes 1, so the length-based formulas still get a positive value, while
        // the report still prints the text as entered.
        if (absorbedPower == 0) {
            absorbedPower = 1;
        }
        // Empty or "." text resets userFactor to 1 rather than failing.
        if (!("".equals(userFactorEdit.getText().toString()))
                && !(".".equals(userFactorEdit.getText().toString()))) {
            // A factor of 0 or below is replaced by 1, so it can never zero out or flip the sign
            // of the table current.
            userFactor = Double.parseDouble(userFactorEdit.getText().toString());
            if (userFactor <= 0) {
                userFactor = 1.0;
            }
        } else userFactor = 1.0;
        // Positions are read only after the text checks pass; indexSection is a position in the
        // list loadSizeOptions built for the current material and insulation, and it is used below
        // as an index into the matching current table.
        int options = materialSpinner.getSelectedItemPosition();
        int part = currentSortSpinner.getSelectedItemPosition();
        int temp = tempSpinner.getSelectedItemPosition();
        int who = whoSpinner.getSelectedItemPosition();
        int indexSection = sizeSpinner.getSelectedItemPosition();
        int indexType = insulationSpinner.getSelectedItemPosition();
        int edw = lengthSpinner.getSelectedItemPosition();
        int edu = dropSpinner.getSelectedItemPosition();
        /*... вспомогательные величины ...*/
        // расчетное сопротивление кабеля
        double rCable = cableTable.getTableEntry(indexSection, indexType, options);
        // Both factors are stored in fields before the final result, so buildReport later prints
        // the same values used in temp_cur.
        onpCorrection = cableTable.getBundlingFactor(onp);
        tempCorrection = cableTable.getFactorByIndex(indexType, temp);
        // Length unit position 1 scales by 0.3048, the metres in one foot, so 100 entered becomes
        // 30.48; other positions pass the value through unchanged.
        if (edw == 1) {
            absorbedPower = absorbedPower * 0.3048;
        }
        // Drop unit position 1 turns a drop in volts into a percent of the supply voltage: 3.6 at
        // 120 gives 100 / (120 / 3.6) = 3. Other positions pass the value through unchanged.
        if (edu == 1) {
            schrPower = 100 / (actualVoltage / schrPower);
        }
        // температурная поправка к сопротивлению меди и алюминия
        double rCor = formulas.temperatureCorrection(20, options);
        /*--- Расчет по потере напряжения ---*/
        if (part == 0) {
            // Despite the method name, the result replaces schrPower and from here on is handled
            // as a current: it is capped by the table current and printed with the current label.
            // currentSortSpinner position 0 picks the three-phase formula and any other position
            // the single-phase one, matching calcPower.
            schrPower =
                    formulas.allowedLengthThreePhase(absorbedPower, schrPower, rCor, actualVoltage, rCable, powerFactor);
        } else {
            schrPower =
                    formulas.allowedLengthSinglePhase(absorbedPower, schrPower, rCor, actualVoltage, rCable, powerFactor);
        }

        double temp_cur;
        // Table current for the chosen who, insulation and material at the selected size, times
        // the three factors: 30 with 0.8, 0.94 and 1.0 gives 30 × 0.8 × 0.94 = 22.56.
        temp_cur = cableTable.getCurrentTable(who, indexType, options)[indexSection]
                * onpCorrection * tempCorrection * userFactor;
        // The smaller limit wins: a drop-limited 40 against the 22.56 above gives 22.56, while a
        // drop-limited 15 stays 15.
        if (schrPower > temp_cur) schrPower = temp_cur;

        // Formatted to two decimals by NumberFormatter.formatValue.
        maxCurrentView.setText(NumberFormatter.formatValue(schrPower, 2)
                .concat(" ").concat(getResources().getString(R.string.om_label_I)));

        // Power is computed from the capped current, so it also reflects the table limit.
        maxPowerView.setText(
                NumberFormatter.formatValue(calcPower(schrPower, actualVoltage, powerFactor, part), 2)
                        .concat(" ").concat(getResources().getString(R.string.kilo_power_ed)));

        // Uses rCable and the converted length with the constants 1 and 20; the value is only
        // stored here and appears later in buildReport.
        minKz = formulas.derateCurrent(actualVoltage, rCable, 1, options, absorbedPower, 20);
        // Reverses showError: hides the error bar, shows the current again and lets the report be
        // opened.
        errorBar.setVisibility(View.GONE);
        maxCurrentView.setVisibility(View.VISIBLE);
        moreButton.setEnabled(true);
    }

    /**
     * Shared failure path. INVISIBLE hides the current but keeps its layout space. The inherited
     * collectFlags fills the error bar, the power text is cleared, and the report button is
     * disabled so no report is built from a stale result.
     */
    private void showError() {
        maxCurrentView.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        maxPowerView.setText("");
        moreButton.setEnabled(false);
    }

    /**
     * Builds a standalone HTML page of results and inputs for the report screen. Result values
     * come from the two result views as displayed, inputs from the spinner items and field texts,
     * and factors from the fields set by the last successful recalculate. onp and the user factor
     * are parsed again from their fields with the same defaults as recalculate. It runs only from
     * the report button, which is enabled only after a successful calculation.
     */
    private String buildReport() {
        String typeString;

        typeString = tempSpinner.getSelectedItem().toString();

        String tAttr = "<tr>" +
                "<td>" + getResources().getString(R.string.ambient_label) + "</td>" +
                "<td style =\'width:35%;\'>" + typeString + "</td></tr>";
        tAttr = tAttr +
                "<tr>" +
                "<td>" + getResources().getString(R.string.t_correction_res) + "</td>" +
                "<td style =\'width:35%;\'>" + tempCorrection + "</td></tr>";

        // Parsed again rather than reused, with 3 for empty text, '.' or values at or below 0; the
        // row prints it cut to an int, so 3.0 shows as 3.
        double onp = 3;
        if (!("".equals(onpEdit.getText().toString()))
                && !(".".equals(onpEdit.getText().toString()))) {
            onp = Double.parseDouble(onpEdit.getText().toString());
            if (onp <= 0) {
                onp = 3;
            }
        }

        String ondAttr = "<tr>" +
                "<td>" + getResources().getString(R.string.drop_count_label) + "</td>" +
                "<td style =\'width:35%;\'>" + (int) onp + "</td></tr>";
        ondAttr = ondAttr +
                "<tr>" +
                "<td>" + getResources().getString(R.string.onp_correction_res) + "</td>" +
                "<td style =\'width:35%;\'>" + onpCorrection + "</td></tr>";

        // This local shadows the userFactor field and follows the same rule as recalculate: empty
        // text, '.' or a value at or below 0 gives 1.0.
        double userFactor = 1.0;
        if (!("".equals(userFactorEdit.getText().toString()))
                && !(".".equals(userFactorEdit.getText().toString()))) {
            userFactor = Double.parseDouble(userFactorEdit.getText().toString());
            if (userFactor <= 0) {
                userFactor = 1.0;
            }
        }

        String uAttr = "<tr>" +
                "<td>" + getResources().getString(R.string.user_factor) + "</td>" +
                "<td >" + userFactor + "</td></tr>";


        String volAttr = voltageEdit.getText().toString() + " "
                + getResources().getString(R.string.om_label_V);

        // Units come from the selected spinner items, so drop and length appear as entered and in
        // the chosen units, not as the converted values recalculate used.
        String telAttr = dropEdit.getText().toString() + " "
                + dropSpinner.getSelectedItem().toString();

        String minLenAttr = lengthEdit.getText().toString() + " "
                + lengthSpinner.getSelectedItem().toString();

        String cosAttr = cosEdit.getText().toString();

        String conAttr;
        // Material position 0 reads coopr_preference and any other position reads
        // alumr_preference; the stored string is printed as is, with the given defaults when the
        // key is unset.
        if (materialSpinner.getSelectedItemPosition() == 0) {
            conAttr = defaultPrefs.getString("coopr_preference", "17.5") +
                    " " + getResources().getString(R.string.ohms_km);
        } else {
            conAttr = defaultPrefs.getString("alumr_preference", "27.1") +
                    " " + getResources().getString(R.string.ohms_km);
        }

        String xAttr;
        // An empty stored string prints as 0, and a missing key also gives 0 through the default.
        if ("".equals(defaultPrefs.getString("cable_r_preference", "0"))) {
            xAttr = "0 " + getResources().getString(R.string.ohms_km);
        } else {
            xAttr = defaultPrefs.getString("cable_r_preference", "0") +
                    " " + getResources().getString(R.string.ohms_km);
        }

        String minKzAttr = "";
        // A minKz of exactly 0 leaves the row empty. From 1000 up the value is divided by 1000 and
        // labelled kilo_amps_ed, so 2480 prints as 2.5 with that label, and 640 prints as 640.0
        // with the om_label_I label.
        if (minKz != 0) {
            minKzAttr = getResources().getString(R.string.om_label_I);
            double kzValue = minKz;
            if (minKz >= 1000) {
                kzValue = minKz / 1000;
                minKzAttr = getResources().getString(R.string.kilo_amps_ed);
            }
            // Locale.US fixes '.' as the decimal separator whatever the device locale.
            minKzAttr =
                    String.format(Locale.US, "%.1f %s", kzValue, minKzAttr);
        }

        // The inherited loadReportText supplies the CSS that is embedded inline in the style
        // element.
        String styleString = loadReportText();
        // Timestamp in the device's default date-time style and locale, printed right-aligned
        // below the tables.
        DateFormat df = DateFormat.getDateTimeInstance();
        String cd = df.format(Calendar.getInstance().getTime());
        String head = "<!doctype html>";
        String dirAttr = "";
        // Layout direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL; in that case an html element with
        // dir='rtl' is written ahead of the main one.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            dirAttr = "<HTML dir='rtl'>";
        }
        String size = sizeSpinner.getSelectedItem().toString();
        // 'mm²' must be replaced before plain 'mm'. In the other order the first replacement would
        // leave a stray '²' after the dm_ed text, and the size_ed replacement would never match.
        size = size.replace("mm\u00b2",
                getResources().getString(R.string.size_ed));
        size = size.replace("mm",
                getResources().getString(R.string.dm_ed));

        // One string holding a results table (current, power, minKz), then an input table with
        // tAttr, ondAttr and uAttr spliced in after the insulation row, then the date.
        return (
                head + dirAttr +
                        "<html class=\'no-js\' lang=\'ru\'><head>" +
                        " <meta charset=\'utf-8\'>" +
                        "<meta name=\'viewport\' " +
                        "content=\'width=device-width, initial-scale=1.0\'>" +
                        "<meta name=\'author\' content=\'\'>" +
                        "<style type=\'text/css\'>" +
                        styleString + "</style>" +
                        "</head>" +
                        "<body>" +
                        "<div class=\'content\'>" +
                        "<p align=\'center\'><i>" +
                        getResources().getString(R.string.maxamp_name) +
                        " (CEC)</i></p>" +
                        "<table width=100%>" +
                        "<tr>" +
                        "<th  colspan = 2 >" +
                        getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                        "<tr><td>" + getResources().getString(R.string.amp_output_amp) +
                        "</td><td >" + maxCurrentView.getText().toString() + "</td></tr>" +
                        "<tr><td>" + getResources().getString(R.string.amp_output_p) +
                        "</td><td >" + maxPowerView.getText().toString() + "</td></tr>" +
                        "<tr><td>" + getResources().getString(R.string.res_minKz) +
                        "</td><td style = \'width:35%;\'>" +
                        minKzAttr + "</td></tr>" +
                        "</table><p></p>" +
                        "<table width=100%>" +
                        "<tr>" +
                        "<th  colspan = 2 >" +
                        getResources().getString(R.string.res_data_label) + "</th></tr>" +
                        "<tr><td>" + getResources().getString(R.string.section_label) +
                        "</td><td >" + size + "</td></tr>" +
                        "<tr><td>" + getResources().getString(R.string.lenamp_label) +
                        "</td><td >" + minLenAttr + "</td></tr>" +
                        "<tr><td>" + getResources().getString(R.string.res_mat) +
                        "</td><td >" + materialSpinner.getSelectedItem().toString() + "</td></tr>" +
                        "<tr><td>" + getResources().getString(R.string.motor_vsort) +
                        "</td><td >" + currentSortSpinner.getSelectedItem().toString() + "</td></tr>" +
                        "<tr><td  colspan = 2 align='center'>" + whoSpinner.getSelectedItem().toString() +
                        "</td></tr>" +
                        "<tr><td>" + getResources().getString(R.string.res_insul_type) +
                        "</td><td >" + insulationSpinner.getSelectedItem().toString() + "</td></tr>" + tAttr + ondAttr + uAttr +
                        "<tr><td>" + getResources().getString(R.string.res_cos) +
                        "</td><td >" + cosAttr + "</td></tr>" +
                        "<tr><td>" + getResources().getString(R.string.res_u) +
                        "</td><td >" + volAttr + "</td></tr>" +
                        "<tr><td>" + getResources().getString(R.string.res_loss) +
                        "</td><td >" + telAttr + "</td></tr>" +
                        "<tr><td>" + getResources().getString(R.string.res_xCable) +
                        "</td><td >" + xAttr + "</td></tr>" +
                        "<tr><td>" + getResources().getString(R.string.res_rCable) +
                        "</td><td style = \'width:35%;\'>" + conAttr + "</td></tr>" +
                        "</table>" +
                        "<p align = \'right\'>" + cd + "</p>" +
                        "</div></body></html>");
    }

    /**
     * Returns the raw size label of the selected item, meaning the text before its first '|',
     * trimmed. loadSizeOptions compares this with the raw label arrays to keep the same size after
     * a rebuild. Each item must therefore contain '|' after the label, since indexOf would return
     * -1 and substring would throw.
     */
    private String getClipboardText() {
        String str = (String) sizeSpinner.getAdapter().getItem(
                sizeSpinner.getSelectedItemPosition());
        return str.substring(0, str.indexOf('|')).trim();

    }

    private void loadSizeOptions(int options, int indexType, boolean edited) {
        if (!edited) {
            return;
        }
        // Read before the adapter is cleared, since the old selection is gone afterwards.
        String size = getClipboardText();
        // An empty adapter means there is nothing to rebuild, and the method does nothing.
        if (sizeAdapter.getCount() == 0) {
            return;
        }
        sizeAdapter.clear();
        // Falls back to the first size when the old label is missing from the new array; if a
        // label appeared twice, the later index would win because the loop keeps overwriting.
        int currOption = 0;
        // A material position other than 0 or 1 matches no case, so the cleared adapter stays
        // empty and later calls stop at the empty check above.
        switch (options) {
            case 0:
                switch (indexType) {
                    case 4:
                        for (int i = 0; i < cableTable.sizeLabelsE.length; i++) {
                            if (cableTable.sizeLabelsE[i].equals(size)) {
                                currOption = i;
                            }
                            sizeAdapter.add(
                                    cableTable.sizeLabelsE[i] + formulas.awgToMillimeters(cableTable.sizeLabelsE[i]));
                        }
                        break;
                    case 5:
                        for (int i = 0; i < cableTable.sizeLabelsF.length; i++) {
                            if (cableTable.sizeLabelsF[i].equals(size)) {
                                currOption = i;
                            }
                            sizeAdapter.add(
                                    cableTable.sizeLabelsF[i] + formulas.awgToMillimeters(cableTable.sizeLabelsF[i]));
                        }
                        break;
                    default:
                        //Медь
                        for (int i = 0; i < cableTable.sizeLabelsD.length; i++) {
                            if (cableTable.sizeLabelsD[i].equals(size)) {
                                currOption = i;
                            }
                            sizeAdapter.add(
                                    cableTable.sizeLabelsD[i] + formulas.awgToMillimeters(cableTable.sizeLabelsD[i]));
                        }
                        break;
                }
                break;

            case 1:
                switch (indexType) {
                    case 4:
                        for (int i = 0; i < cableTable.sizeLabelsH.length; i++) {
                            if (cableTable.sizeLabelsH[i].equals(size)) {
                                currOption = i;
                            }
                            sizeAdapter.add(
                                    cableTable.sizeLabelsH[i] + formulas.awgToMillimeters(cableTable.sizeLabelsH[i]));
                        }
                        break;
                    case 5:
                        for (int i = 0; i < cableTable.sizeLabelsI.length; i++) {
                            if (cableTable.sizeLabelsI[i].equals(size)) {
                                currOption = i;
                            }
                            sizeAdapter.add(
                                    cableTable.sizeLabelsI[i] + formulas.awgToMillimeters(cableTable.sizeLabelsI[i]));
                        }
                        break;
                    default:
                        //Алюминий
                        for (int i = 0; i < cableTable.sizeLabelsG.length; i++) {
                            if (cableTable.sizeLabelsG[i].equals(size)) {
                                currOption = i;
                            }
                            sizeAdapter.add(
                                    cableTable.sizeLabelsG[i] + formulas.awgToMillimeters(cableTable.sizeLabelsG[i]));
                        }
                        break;
                }
                break;

        }
        // Applied after the loop, so the index points into the refilled list: an old label found
        // at position 10 of the new array is selected at 10.
        sizeSpinner.setSelection(currOption);
    }

    /**
     * Sets the inherited layoutId to csa_max_power and opens both preference stores; view lookups
     * wait until onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.csa_max_power;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Mode 0 is Context.MODE_PRIVATE, so the saved form state is readable only by this app.
        savedPrefs =
                getActivity().getSharedPreferences(getString(R.string.csaamp_save_name),
                        0);
    }

    /**
     * Finds and wires the fields, result views, buttons and spinners. Edits get the inherited
     * keyboard touch and focus listeners and a watcher that leads to recalculate. Spinners get
     * adapters and selection listeners that call recalculate, some after reloading a dependent
     * list or locking a field. Views are looked up through getView(), so this needs the layout to
     * exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
//определяем количество окон фрагмента
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            // Read from a bool resource, so the pane count can differ by screen configuration.
            threePanes = true;
        }

        assert (getView() != null);
        Button buttonClear =
                (Button) getView().findViewById(R.id.button_clear);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // edited goes false first, so the text and selection changes below that reach
                // recalculate return early; the two list reloads pass true to rebuild the lists
                // for material 0 and insulation 0 anyway.
                edited = false;
                cosEdit.setText("");
                dropEdit.setText("3");
                voltageEdit.setText("");
                onpEdit.setText("3");
                userFactorEdit.setText("1");
                lengthEdit.setText("");
                loadSizeOptions(0, 0, true);
                loadTempOptions(0, 0, true);
                insulationSpinner.setSelection(0);
                sizeSpinner.setSelection(0);
                materialSpinner.setSelection(0);
                currentSortSpinner.setSelection(0);
                tempSpinner.setSelection(0);
                whoSpinner.setSelection(0);
                dropSpinner.setSelection(0);
                lengthEdit.requestFocus();
                // Ends in the error state, because power factor, voltage and length are now empty.
                showError();
            }
        });

        moreButton =
                (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report is built at click time, so it reflects what the views show at that
                // moment.
                if (threePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle mbundle = new Bundle();
                    mbundle.putString("datacalc", buildReport());
                    mbundle.putString("app", getResources().getString(R.string.maxamp_name));
                    commentFragment.setArguments(mbundle);
                    FragmentTransaction ft =
                            getFragmentManager().beginTransaction();
                    // Replaces the calculation pane and adds the transaction to the back stack, so
                    // Back returns to this calculator.
                    ft.replace(R.id.calculation_fragment, commentFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    // Single-pane layouts open the report in a new MainCalcActivity, with catIndex
                    // 41, datacalc and app passed as extras.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", getResources().getString(R.string.maxamp_name));
                    startActivity(intent);
                }

            }
        });

        //сообщения о недостающих данных или ошибках ввода
        errorBar =
                (InputError) getView().findViewById(R.id.errBar);

        cosEdit = (ElMyEdit) getView().findViewById(R.id.csaampcosF);
        // TYPE_NULL keeps the system soft keyboard from taking text for this field, and entry
        // comes through the inherited keyTouchListener and focusListener; the other edits are set
        // up the same way.
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);

        voltageEdit = (ElMyEdit) getView().findViewById(R.id.csaampu);
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);

        onpEdit = (ElMyEdit) getView().findViewById(R.id.csaamponp);
        onpEdit.setInputType(InputType.TYPE_NULL);
        onpEdit.setOnTouchListener(keyTouchListener);
        onpEdit.setOnFocusChangeListener(focusListener);
        // onpEdit, lengthEdit and dropEdit share this fragment's own onTextChanged; voltage, power
        // factor and user factor get separate watchers further down.
        onpEdit.addTextChangedListener(this);

        lengthEdit =
                (ElMyEdit) getView().findViewById(R.id.et_csaamp_len);
        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        lengthEdit.addTextChangedListener(this);

        dropEdit =
                (ElMyEdit) getView().findViewById(R.id.csaampdrop);
        dropEdit.setInputType(InputType.TYPE_NULL);
        dropEdit.setOnTouchListener(keyTouchListener);
        dropEdit.setOnFocusChangeListener(focusListener);
        dropEdit.addTextChangedListener(this);

        maxCurrentView =
                (TextView) getView().findViewById(R.id.tv_csaamp_maxi);
        //сколько максимум можно передать по кабелю названной длины
        //и заданной величине падения напряжения в кабеле
        maxPowerView =
                (TextView) getView().findViewById(R.id.tv_csaamp_maxp);

        //спиннер выбора материала проводника медь или алюминий
        materialSpinner =
                (ElMySpinner) getView().findViewById(R.id.csaampspMat);

        tempSpinner =
                (ElMySpinner) getView().findViewById(R.id.spcsaamptemp);

        // Starts with csa_temp60, the same list loadTempOptions picks for insulation position 0,
        // so the initial list matches the default insulation.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.csa_temp60).length; i++) {
            items.add(String.valueOf(getResources().getStringArray(R.array.csa_temp60)[i]));
        }

        tempAdapter = new StringArrayAdapter(getActivity(), items);
        tempAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tempSpinner.setAdapter(tempAdapter);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new temperature choice changes only the factor index, so no list reload is
                // needed before recalculating.
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        //адаптер спиннера
        ArrayAdapter<String> adapter =
                new StringArrayAdapter(
                        getActivity(),
                        getResources().getStringArray(R.array.wire_select_mat));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        //применяем адаптер к спинеру
        materialSpinner.setAdapter(adapter);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        //слушатель изменения позиции
        materialSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                               int selectedItemPosition,
                                               long selectedId) {
                        //при изменении материала проводника необходимо
                        //перезагрузить опции диаметра
                        loadSizeOptions(
                                selectedItemPosition,
                                insulationSpinner.getSelectedItemPosition(),
                                edited);
                        // Called after loadSizeOptions, so indexSection is read from the rebuilt
                        // list.
                        recalculate(edited);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Если сейчас нечего выбрать - так тому и быть
                    }
                });


        whoSpinner =
                (ElMySpinner) getView().findViewById(R.id.spcsaampWho);

        List<String> itemsWSpinner = new ArrayList<>();

        Collections.addAll(itemsWSpinner, getResources().getStringArray(R.array.arr_wire_csawho));
        ArrayAdapter<String> whoAdapter =
                new StringArrayAdapter(getActivity(), itemsWSpinner);

        whoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        whoSpinner.setAdapter(whoAdapter);

        whoSpinner.setOnTouchListener(consumeTouchListener);

        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 locks onp at 3 and disables the field, so recalculate skips parsing
                // it and uses its own default of 3; this setText also runs the fragment's shared
                // watcher.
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
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        insulationSpinner =
                (ElMySpinner) getView().findViewById(R.id.spcsaampType);
        //список элементов спиннера
        List<String> website = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.csa_insulation).length; i++) {
            website.add(String.valueOf(getResources().getStringArray(R.array.csa_insulation)[i]));
        }
        //адаптер спиннера
        adapter = new StringArrayAdapter(getActivity(), website);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        //применяем адаптер к спинеру
        insulationSpinner.setAdapter(adapter);
        insulationSpinner.setOnTouchListener(consumeTouchListener);
        //слушатель изменения позиции
        insulationSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                               int selectedItemPosition,
                                               long selectedId) {
                        //при изменении типа изоляции проводника необходимо
                        //перезагрузить опции диаметра
                        loadSizeOptions(
                                materialSpinner.getSelectedItemPosition(),
                                selectedItemPosition,
                                edited);
                        //и опции температур
                        loadTempOptions(
                                selectedItemPosition,
                                tempSpinner.getSelectedItemPosition(),
                                edited
                        );
                        // Insulation affects both the size and the temperature lists, and both are
                        // rebuilt before recalculate reads their positions; the current
                        // temperature position is passed in so it can be kept or clamped.
                        recalculate(edited);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Если сейчас нечего выбрать - так тому и быть
                    }
                });

        currentSortSpinner =
                (ElMySpinner) getView().findViewById(R.id.spcsaampsort_of_current);
        //адаптер спиннера
        adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.short_sort_of_current));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        currentSortSpinner.setAdapter(adapter);
        currentSortSpinner.setOnTouchListener(consumeTouchListener);
        currentSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 forces a power factor of 1 and locks the field; leaving that position
                // re-enables the field but keeps 1 until it is edited.
                if (position == 2) {
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                } else {
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //спиннер выбора диаметра проводника или сечения
        sizeSpinner =
                (ElMySpinner) getView().findViewById(R.id.spcsaamp_size);

        List<String> cables = new ArrayList<>();

        // Initial sizes are sizeLabelsD, the labels loadSizeOptions picks for material 0 with any
        // insulation other than 4 or 5.
        for (int i = 0; i < cableTable.sizeLabelsD.length; i++) {
            cables.add(
                    cableTable.sizeLabelsD[i] + formulas.awgToMillimeters(cableTable.sizeLabelsD[i]));
        }

        sizeAdapter = new StringArrayAdapter(getActivity(), cables);
        sizeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sizeSpinner.setAdapter(sizeAdapter);
        sizeSpinner.setOnTouchListener(consumeTouchListener);
        //слушатель изменения позиции
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //edittext с установленным фильтром для проверки коэффициента мощности
        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text or a lone '.' is an incomplete number, so the form goes into the
                // error state without parsing.
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showError();
                } else {
                    // A power factor above 1 is rejected with a toast and replaced by '1'. That
                    // setText runs this watcher again with '1', which recalculates, and clearFocus
                    // followed by requestFocus moves focus off the field and back.
                    if (Float.parseFloat(cosEdit.getText().toString()) > 1) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    // Also runs after a reset, so a rejected value ends up calculated with a
                    // factor of 1.
                    recalculate(edited);
                }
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
                // Same rule as the shared watcher: empty text or '.' shows the error, and anything
                // else recalculates.
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showError();
                } else {
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // DecimalInputFilter2 goes on the four decimal fields, while onpEdit takes
        // DigitInputFilter instead.
        dropEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        onpEdit.setFilters(new InputFilter[]{new DigitInputFilter()});

        //спиннер выбора единиц измерения
        lengthSpinner =
                (ElMySpinner) getView().findViewById(R.id.spinner_len);
        //адаптер спиннера
        adapter =
                new StringArrayAdapter(
                        getActivity(),
                        getResources().getStringArray(R.array.ed_section_len));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        //применяем адаптер к спинеру
        lengthSpinner.setAdapter(adapter);
        lengthSpinner.setOnTouchListener(consumeTouchListener);
        //слушатель изменения позиции
        lengthSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                               int selectedItemPosition,
                                               long selectedId) {
                        recalculate(edited);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Если сейчас нечего выбрать - так тому и быть
                    }
                });

        //выбор единицы измерения падения напряжения
        dropSpinner =
                (ElMySpinner) getView().findViewById(R.id.spinner_drop);
        //адаптер спиннера
        adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.maxl_select_drop));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        //применяем адаптер к спинеру
        dropSpinner.setAdapter(adapter);
        dropSpinner.setOnTouchListener(consumeTouchListener);
        //слушатель изменения позиции
        dropSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                               int selectedItemPosition,
                                               long selectedId) {
                        recalculate(edited);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Если сейчас нечего выбрать - так тому и быть
                    }
                });

        userFactorEdit =
                (ElMyEdit) getView().findViewById(R.id.iec_user_factor);
        // Wired like the other edits, but with its own watcher and a '1' default.
        userFactorEdit.setInputType(InputType.TYPE_NULL);
        userFactorEdit.setOnTouchListener(keyTouchListener);
        userFactorEdit.setOnFocusChangeListener(focusListener);
        userFactorEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // Set before its watcher is attached, so this default does not start a calculation.
        userFactorEdit.setText("1");

        userFactorEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the other fields, empty text or '.' shows no error: nothing runs, and the
                // next recalculate uses a factor of 1. A value above 1 is rejected with a toast
                // and reset to '1', which runs this watcher again.
                if (!("".equals(s.toString())
                        || ".".equals(s.toString()))) {
                    if (Float.parseFloat(userFactorEdit.getText().toString()) > 1) {
                        showToast(R.string.no_user);
                        userFactorEdit.setText("1");
                        userFactorEdit.clearFocus();
                        userFactorEdit.requestFocus();
                    }
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any of the three fields going empty or to '.' puts the whole form in the error state;
        // otherwise recalculate reads every field, not just the one that changed.
        if ("".equals(s.toString()) || ".".equals(s.toString())) {
            showError();
        } else {
            recalculate(edited);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // A new NumberFormatter on each start, while the WireTable is kept from construction.
        formulas = new NumberFormatter();
        // Restore order matters: the plain spinners first, then both lists rebuilt from the saved
        // insulation and material with edited forced to true, and only then the insulation and
        // size positions, so "sec" indexes the list built for the saved choices.
        whoSpinner.setSelection(savedPrefs.getInt("who", 0));
        materialSpinner.setSelection(savedPrefs.getInt("mat", 0));
        currentSortSpinner.setSelection(savedPrefs.getInt("sort", 0));
        lengthSpinner.setSelection(savedPrefs.getInt("edl", 0));
        dropSpinner.setSelection(savedPrefs.getInt("edd", 0));

        // The saved temperature position is passed in and clamped by loadTempOptions to the list
        // for the saved insulation.
        loadTempOptions(savedPrefs.getInt("type", 0),
                savedPrefs.getInt("temp", 0), true);

        loadSizeOptions(
                savedPrefs.getInt("mat", 0),
                savedPrefs.getInt("type", 0), true);

        insulationSpinner.setSelection(savedPrefs.getInt("type", 0));

        // Overrides the position loadSizeOptions chose by label with the saved index.
        sizeSpinner.setSelection(savedPrefs.getInt("sec", 0));
        // Defaults when nothing is saved: empty power factor, voltage and length, drop and onp of
        // 3, and a user factor of 1, the same values the clear button sets.
        cosEdit.setText(savedPrefs.getString("cos", ""));
        dropEdit.setText(savedPrefs.getString("drop", "3"));
        voltageEdit.setText(savedPrefs.getString("u", ""));
        onpEdit.setText(savedPrefs.getString("onp", "3"));
        lengthEdit.setText(savedPrefs.getString("len", ""));
        userFactorEdit.setText(savedPrefs.getString("user", "1"));
        lengthEdit.requestFocus();
        // Forced with true, so the restored inputs are calculated even while the inherited edited
        // flag is false after onPause.
        recalculate(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first, so listener callbacks during and after the pause return without
        // recalculating.
        edited = false;
        // Keys match the reads in onStart; positions are stored as ints and field texts as
        // entered, without parsing.
        SharedPreferences.Editor prefsEditor = savedPrefs.edit();
        prefsEditor.putInt("who", whoSpinner.getSelectedItemPosition());
        prefsEditor.putInt("type", insulationSpinner.getSelectedItemPosition());
        prefsEditor.putInt("temp", tempSpinner.getSelectedItemPosition());
        prefsEditor.putInt("mat", materialSpinner.getSelectedItemPosition());
        prefsEditor.putInt("sort", currentSortSpinner.getSelectedItemPosition());
        prefsEditor.putInt("edl", lengthSpinner.getSelectedItemPosition());
        prefsEditor.putInt("edd", dropSpinner.getSelectedItemPosition());
        prefsEditor.putInt("sec", sizeSpinner.getSelectedItemPosition());
        prefsEditor.putString("user", userFactorEdit.getText().toString());
        prefsEditor.putString("u", voltageEdit.getText().toString());
        prefsEditor.putString("cos", cosEdit.getText().toString());
        prefsEditor.putString("drop", dropEdit.getText().toString());
        prefsEditor.putString("onp", onpEdit.getText().toString());
        prefsEditor.putString("len", lengthEdit.getText().toString());
        // apply writes the changes in the background without blocking the pause.
        prefsEditor.apply();
    }
}
