/*
 * Computes the largest current and power a cable run may carry. The result is the smaller of a
 * voltage-drop-limited value and a table rating scaled by correction factors, shown on screen and
 * in a report. onActivityCreated binds the views and gives every spinner and numeric field a
 * listener that calls recalculate, which reads the inputs and combines CableCalculator tables with
 * NumberFormatter formulas. The update...List methods refill spinners whose choices depend on
 * installation, isolation or material. The inherited edited flag gates recalculation and list
 * rebuilds; onPause saves every selection and text to savedPrefs, and onResume restores them in
 * dependency order, then recalculates once.
 */
package buba.electric.mobileelectrician.cable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.HelpFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements TextWatcher itself only for lengthEdit and dropEdit; the cos, user factor and voltage
 * fields get their own anonymous watchers.
 */
public class IecMaxPowerFragment extends ElectricKeyboardFragment
        implements android.text.TextWatcher {

    /**
     * Set from the has_three_panes boolean resource; when true the report and help open as
     * fragments in the calculation_fragment container, otherwise as separate activities.
     */
    private boolean hasThreePanes = false;
    /**
     * Shown by showInputError in place of the results, and hidden again after each successful
     * recalculate.
     */
    private InputError errorBar;
    private TextView maxCurrentText;
    private TextView maxPowerText;
    /**
     * sectionRow is visible only for installation positions 7 to 9 with a nonzero count; thermRow
     * is visible for positions 7 to 9; montageLayout is the overlay that holds the installation
     * picture.
     */
    private LinearLayout sectionRow, thermRow, montageLayout;
    private TextView clearLabel, tempLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutId is a field of ElectricKeyboardFragment and is set here, before the fragment's
        // view is created.
        layoutId = R.layout.iec_max_power;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A private preference file named by the iecmpsave_name string; onPause writes every
        // spinner position and field text into it under short keys, and onResume reads them back.
        savedPrefs = getActivity().getSharedPreferences(getString(R.string.iecmpsave_name), Context.MODE_PRIVATE);
    }

    /**
     * Both preference objects are assigned in onCreate; defaultPrefs is read only by
     * buildReportHtml, for the two ohms_km rows of the report.
     */
    private SharedPreferences savedPrefs;
    private SharedPreferences defaultPrefs;
    /**
     * All spinners stay null until onActivityCreated looks them up, so every method that reads a
     * selection position must run after it.
     */
    private ElMySpinner isolationSpinner = null,
            materialSpinner = null,
            temperatureSpinner = null,
            countSpinner = null,
            installSpinner = null,
            sectionSpinner = null,
            phaseSpinner = null,
            clearanceSpinner = null,
            thermalSpinner = null,
            lengthSpinner = null,
            dropSpinner = null;
    /**
     * Created in onActivityCreated from ArrayList contents; the update methods clear and refill
     * them, and they skip the refill whenever an adapter is already empty.
     */
    private ArrayAdapter<String> temperatureAdapter = null,
            sectionAdapter = null,
            clearanceAdapter = null;
    /**
     * Holds arr_wire_vdecountD1 for installation positions 7 and 8 and arr_wire_vdecount for all
     * others, as chosen by updateCountList.
     */
    ArrayAdapter<String> countAdapter = null;

    private ElMyEdit cosEdit = null,
            lengthEdit = null, voltageEdit = null,
            dropEdit = null, userFactorEdit = null;
    private Button moreButton;
    /**
     * Recreated in onResume; supplies every formula recalculate uses, plus the diameters shown in
     * the section entries.
     */
    private NumberFormatter mathUtils = new NumberFormatter();

    /**
     * These four are reset to 1 at the start of each recalculate. resistanceFactor is always
     * overwritten, groupFactor only outside positions 7 to 9, and clearanceFactor and
     * thermalFactor only inside them. buildReportHtml prints the values left by the last
     * recalculate.
     */
    double resistanceFactor = 1;
    double groupFactor = 1;
    double thermalFactor = 1;
    double clearanceFactor = 1;
    /**
     * Set by recalculate from derateCurrent and shown in the report's res_minKz row; it keeps its
     * last value when a later recalculate fails.
     */
    double current = 0;

    /**
     * Provides base section areas, ratings and correction factors, all looked up by spinner
     * positions, plus the sectionsCommon list that seeds the section spinner.
     */
    CableCalculator tables = new CableCalculator();

    /**
     * Refills the temperature choices for isolation position aindex and reselects bindex, clamped
     * into the new list: with a list of n entries, any bindex of n or more selects n − 1. Nothing
     * happens when edited is false or the adapter is empty.
     */
    private void updateTemperatureList(int aindex, int bindex, boolean edited) {
        if (edited && (temperatureAdapter.getCount() != 0)) {
            temperatureAdapter.clear();
            // Isolation positions 0, 1 and 4 get the shorter temperature list. Every other position
            // gets the full one.
            switch (aindex) {
                case 0:
                case 1:
                case 4: {
                    for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdetemp).length; i++) {
                        temperatureAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdetemp)[i]));
                    }
                    // Clamping is needed because bindex may come from the other list or from saved
                    // preferences.
                    if (bindex >= getResources().getStringArray(R.array.arr_wire_vdetemp).length) {
                        bindex = getResources().getStringArray(R.array.arr_wire_vdetemp).length - 1;
                    }
                }
                break;
                default: {
                    for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdetempall).length; i++) {
                        temperatureAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdetempall)[i]));
                    }
                    if (bindex >= getResources().getStringArray(R.array.arr_wire_vdetempall).length) {
                        bindex = getResources().getStringArray(R.array.arr_wire_vdetempall).length - 1;
                    }
                }
                break;
            }
            // The selection can fire the temperature spinner's listener, which recalculates when
            // edited is true.
            temperatureSpinner.setSelection(bindex);
        }
    }

    /**
     * Refills the isolation choices for installation position aindex: position 6 gets
     * arr_wire_vdeisolF and every other position gets arr_wire_vdeisol. The previous isolation
     * selection is kept, except that 4 becomes 0 and 5 becomes 2 when the regular list is loaded.
     * The temperature list is then rebuilt for the resulting isolation position.
     */
    private void updateIsolationList(int aindex, boolean edited) {
        if (edited) {
            // Read before the adapter is cleared, so the previous choice can be restored below.
            int bindex = isolationSpinner.getSelectedItemPosition();
            if (isolationAdapter.getCount() != 0) {
                isolationAdapter.clear();
                if (aindex == 6) {
                    for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeisolF).length; i++) {
                        isolationAdapter.add(getResources().getStringArray(R.array.arr_wire_vdeisolF)[i]);
                    }
                }
                else {
                    for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeisol).length; i++) {
                        isolationAdapter.add(getResources().getStringArray(R.array.arr_wire_vdeisol)[i]);
                    }
                    // Example: an isolation selection at position 5 is restored as position 2 once
                    // the regular list replaces the other one.
                    if (bindex == 4) bindex = 0;
                    if (bindex == 5) bindex = 2;
                }
            }
            isolationSpinner.setSelection(bindex);
            // The temperature rebuild uses the edited field, not the edited argument, so a call
            // with true still skips it while the field is false. onResume and the clear button
            // therefore call updateTemperatureList themselves afterwards.
            updateTemperatureList(bindex, temperatureSpinner.getSelectedItemPosition(), this.edited);
        }
    }

    /**
     * Converts a current into power with NumberFormatter, passing 1.0 as the third argument. sort
     * is the phase spinner position, so only position 0 takes the three-phase formula, and
     * positions 1 and 2 share the single-phase one. recalculate labels the result with
     * kilo_power_ed.
     */
    private double calcFactor(Double valueAmp, double valueU, double cosf, int sort) {
        switch (sort) {
            case 0:
                //трехфазный
                return mathUtils.threePhasePowerFromCurrent(valueAmp, cosf, 1.0, valueU);
            default:
                //однофазный
                return mathUtils.powerFromCurrent(valueAmp, cosf, 1.0, valueU);
        }
    }

    /**
     * Recomputes the results only when edited is true. res starts as the length-based current from
     * allowedLengthThreePhase or allowedLengthSinglePhase and is capped by the table rating times
     * all correction factors. The result texts, current and the report button are then updated, or
     * showInputError runs on unparsable or zero input.
     */
    private void recalculate(boolean edited) {
        if (edited) {
            double res = 0;
            // Without this reset, a clearance or thermal factor set for positions 7 to 9 would
            // still scale the rating after switching to another installation position.
            resistanceFactor = 1;
            groupFactor = 1;
            thermalFactor = 1;
            clearanceFactor = 1;
            double voltageVal;
            double costVal;
            double dropval;
            double lenval;
            double userFactor;
            // Any text that Double.parseDouble rejects in the voltage, cos, drop or length field,
            // such as an empty field or a lone point, lands in the catch and shows the error
            // state.
            try {
                voltageVal = Double.parseDouble(voltageEdit.getText().toString());
                costVal = Double.parseDouble(cosEdit.getText().toString());
                dropval = Double.parseDouble(dropEdit.getText().toString());
                lenval = Double.parseDouble(lengthEdit.getText().toString());
            } catch (Exception e) {
                showInputError();
                return;
            }
            // All four values must be nonzero; & evaluates each comparison, and a zero in any of
            // them shows the error instead of a result.
            if ((voltageVal != 0) & (costVal != 0) & (dropval != 0) &
                    (lenval != 0)) {
                // Empty text or a lone point counts as a user factor of 1, and so does any value
                // of zero or below; the user factor watcher already rejects values above 1.
                if ("".equals(userFactorEdit.getText().toString()) || ".".equals(userFactorEdit.getText().toString())) {
                    userFactor = 1;
                }
                else {
                    userFactor = Double.parseDouble(userFactorEdit.getText().toString());
                    if (userFactor <= 0) {
                        userFactor = 1;
                    }
                }
                int materialSpinpos = materialSpinner.getSelectedItemPosition();
                int phaseSpinpos = phaseSpinner.getSelectedItemPosition();
                int tempspinpos = temperatureSpinner.getSelectedItemPosition();
                int whospinpos = installSpinner.getSelectedItemPosition();
                int isolspinpos = isolationSpinner.getSelectedItemPosition();
                int countspinpos = countSpinner.getSelectedItemPosition();
                int clearancepos = clearanceSpinner.getSelectedItemPosition();
                int thermalpos = thermalSpinner.getSelectedItemPosition();
                int lenspinpos = lengthSpinner.getSelectedItemPosition();
                int dropspinpos = dropSpinner.getSelectedItemPosition();
                // Length spinner position 1 converts the value with 0.3048 metres per foot, so 100
                // becomes 30.48 before the length formulas and derateCurrent see it.
                if (lenspinpos == 1) lenval *= 0.3048;
                // Worked example: 4.6 V at 230 V gives 100 / (230 / 4.6) = 100 / 50 = 2.
                if (dropspinpos == 1) dropval = 100 / (voltageVal / dropval); // из вольт в %
                // Positions 7, 8 and 9 take clearanceFactor from getDerateFactor and thermalFactor
                // from getGroupingFactor and leave groupFactor at 1. Every other position takes
                // only groupFactor, from the count position alone.
                if (whospinpos == 7 || whospinpos == 8 || whospinpos == 9) {
                    clearanceFactor = tables.getDerateFactor(whospinpos, countspinpos, clearancepos);
                    thermalFactor = tables.getGroupingFactor(whospinpos, thermalpos);
                }
                else {
                    groupFactor = tables.getCorrectionFactor(countspinpos);
                }
                // selectedSectionArea returns -1 when the section text does not parse, and that
                // value goes into both the length formula and the rating lookup.
                double ploshad = selectedSectionArea();
                // tn depends only on the material position, with 20.0 passed as the first
                // argument.
                double tn = mathUtils.temperatureCorrection(20.0, materialSpinpos);
                // resistanceFactor receives getAmbientCorrection's result for the installation,
                // isolation and temperature positions; the report prints it in the temperature
                // factor row.
                resistanceFactor = tables.getAmbientCorrection(whospinpos, isolspinpos, tempspinpos);
                // Phase position 0 uses the three-phase length formula; positions 1 and 2 both use
                // the single-phase one.
                if (phaseSpinpos == 0) {
                    res = mathUtils.allowedLengthThreePhase(lenval, dropval, tn, voltageVal, ploshad, costVal);
                }
                else {
                    res = mathUtils.allowedLengthSinglePhase(lenval, dropval, tn, voltageVal, ploshad, costVal);
                }
                // The ceiling is the table rating for material, installation, isolation and
                // section times every factor. For example, a rating of 24 with resistanceFactor
                // 0.94, the other table factors at 1 and userFactor 0.8 gives 24 × 0.94 × 0.8 =
                // 18.048.
                double maxRating = tables.getRatingForValue(materialSpinpos, whospinpos, isolspinpos, ploshad)
                        * resistanceFactor * groupFactor * clearanceFactor * thermalFactor * userFactor;
                // The shown current is the smaller of the two limits: with res 30 and maxRating
                // 18.048, res becomes 18.048, and the power below is computed from that capped
                // value.
                if (res > maxRating) {
                    res = maxRating;
                }

                maxCurrentText.setText(NumberFormatter.formatValue(res, 2).concat(" ").concat(getResources().getString(R.string.om_label_I)));
                maxPowerText.setText(NumberFormatter.formatValue(calcFactor(res, voltageVal, costVal, phaseSpinpos), 2).concat(" ").
                        concat(getResources().getString(R.string.kilo_power_ed)));
                // Computed from voltage, section, material and the length already converted to
                // metres, with 1.0 and 20 as fixed arguments, independently of the capped res.
                current = mathUtils.derateCurrent(voltageVal, ploshad, 1.0, materialSpinpos, lenval, 20);
                // Success hides the error bar, shows the current and enables the report button;
                // showInputError reverses each of these.
                errorBar.setVisibility(View.GONE);
                maxCurrentText.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            }
            else {
                showInputError();
            }
        }
    }

    /**
     * Tracks whether montageLayout is showing, so the montage button knows whether to load the
     * picture or hide it; tapping the picture and calling getClipboardText both reset it.
     */
    private boolean montageShown = false;

    /**
     * Package-visible field holding the isolation choices; onActivityCreated assigns an adapter
     * over an ArrayList copy, and updateIsolationList clears and refills it.
     */
    ArrayAdapter<String> isolationAdapter = null;

    /**
     * Picks the asset path of the installation picture from the installation position. Positions 5
     * and 6 also look at the isolation position, and any position outside 0 to 9 keeps vde/a1.png.
     * Example: installation 6 with isolation 4 yields vde/f31.png, and with isolation 2 yields
     * vde/f3.png.
     */
    private String montageImagePath() {
        int whospinpos = installSpinner.getSelectedItemPosition();
        int isolspinpos = isolationSpinner.getSelectedItemPosition();
        String fileImage = "vde/a1.png";
        switch (whospinpos) {
            case 0:
                fileImage = "vde/a1.png";
                break;
            case 1:
                fileImage = "vde/a2.png";
                break;
            case 2:
                fileImage = "vde/b1.png";
                break;
            case 3:
                fileImage = "vde/b2.png";
                break;
            case 4:
                fileImage = "vde/c.png";
                break;
            case 5: {
                if (isolspinpos == 1 || isolspinpos == 3) {
                    fileImage = "vde/e2.png";
                }
                else {
                    fileImage = "vde/e3.png";
                }
            }
            break;
            case 6: {
                if (isolspinpos == 1 || isolspinpos == 3) {
                    fileImage = "vde/f2.png";
                }
                else if (isolspinpos == 0 || isolspinpos == 2) {
                    fileImage = "vde/f3.png";
                }
                else {
                    fileImage = "vde/f31.png";
                }
            }
            break;
            case 7:
            case 8:
                fileImage = "vde/d1.png";
                break;
            case 9:
                fileImage = "vde/d2.png";
                break;
        }
        return fileImage;

    }

    /**
     * Reads the area from the selected entry, built as "<area> mm² | <diameter> mm", by parsing
     * the text before the first 'm'. For an entry beginning "2.5 mm²", the index of 'm' is 4 and
     * the substring is "2.5 ". parseDouble ignores the trailing space and returns 2.5; unparsable
     * text yields -1.
     */
    private double selectedSectionArea() {
        String selObj = (String) sectionSpinner.getAdapter().getItem(sectionSpinner.getSelectedItemPosition());
        double sectionValue = -1;
        try {
            sectionValue = Double.parseDouble(selObj.substring(0, selObj.indexOf('m')));
        } catch (NumberFormatException e) {
        }
        return sectionValue;
    }

    /**
     * Switches to the error state. The current text turns INVISIBLE, so it keeps its space; the
     * error bar appears and is passed to the parent class's collectFlags; the power text is
     * emptied; and the report button stays disabled until the next successful recalculate.
     */
    private void showInputError() {
        maxCurrentText.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        maxPowerText.setText("");
        moreButton.setEnabled(false);
    }

    /**
     * Builds the report as one HTML string from the widgets' current texts and the factor fields
     * left by the last recalculate. Rows differ by installation position: positions 7 to 9 add
     * thermal rows and a ground temperature label. Positions 7 and 8 use res_iec_clear_labelD1 and
     * position 9 uses res_iec_clear_labelD2, and those clearance rows appear only for a nonzero
     * count.
     */
    private String buildReportHtml() {

        String datacalc;
        String res_factorTemp = getResources().getString(R.string.factor_temp_iec);
        String res_factorD1 = getResources().getString(R.string.factor_tempgD1_iec);
        String res_factorD2 = getResources().getString(R.string.factor_tempgD2_iec);
        String res_t = getResources().getString(R.string.res_t);
        String res_resist = "";
        String res_resistLabel = "";
        String res_user = getResources().getString(R.string.user_factor);
        String res_usf;
        double userl;
        // The user factor is parsed again with recalculate's rule, so empty text, a lone point or
        // a value of zero or less prints as 1.0.
        if ("".equals(userFactorEdit.getText().toString()) || ".".equals(userFactorEdit.getText().toString())) {
            userl = 1;
        }
        else {
            userl = Double.parseDouble(userFactorEdit.getText().toString());
            if (userl <= 0) {
                userl = 1;
            }
        }
        res_usf = "<tr><td>" + res_user + "</td><td >" + userl + "</td></tr>";
        // Default rows used outside positions 7 to 9: the count choice and groupFactor; the
        // branches below replace them for positions 7 to 9.
        res_resistLabel = "<tr><td>" + getResources().getString(R.string.res_count_type_iec) + "</td><td >" + countSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.factor_group_iec) + "</td><td >" + String.valueOf(groupFactor) + "</td></tr>";
        String tr_temperature = temperatureSpinner.getSelectedItem().toString();
        // Temperature position 0 is printed as 30 °C instead of its spinner text, and as 20 °C for
        // positions 7 to 9.
        if (temperatureSpinner.getSelectedItemPosition() == 0) tr_temperature = "30" + " " + "\u00B0C";
        if ((installSpinner.getSelectedItemPosition() == 7) || (installSpinner.getSelectedItemPosition() == 8) ||
                (installSpinner.getSelectedItemPosition() == 9)) {
            res_factorTemp = getResources().getString(R.string.factor_tempg_iec);
            res_t = getResources().getString(R.string.res_t_gr);
            if (temperatureSpinner.getSelectedItemPosition() == 0) {
                tr_temperature = "20" + " " + "\u00B0C";
            }
            String tr_term = thermalSpinner.getSelectedItem().toString();
            // Thermal position 0 prints as "2,5 Km/W" instead of its spinner text.
            if (thermalSpinner.getSelectedItemPosition() == 0) tr_term = "2,5 Km/W";
            res_resist = "<tr><td>" + getResources().getString(R.string.iec_therm_labelres) + "</td><td >" + tr_term + "</td></tr>" +
                    "<tr><td>" + getResources().getString(R.string.factor_resist_iec) + "</td><td >" + String.valueOf(thermalFactor) + "</td></tr>";
        }
        // For positions 7 and 8 the group rows are dropped. The clearance rows are added only when
        // the count position is above 0, and the count row is then put in front so it always comes
        // first.
        if ((installSpinner.getSelectedItemPosition() == 7) || (installSpinner.getSelectedItemPosition() == 8)) {
            res_resistLabel = "";
            if (countSpinner.getSelectedItemPosition() > 0) {
                res_resistLabel = "<tr ><td>" + getResources().getString(R.string.res_iec_clear_labelD1) + "</td><td >" + clearanceSpinner.getSelectedItem().toString() + "</td></tr>" +
                        "<tr><td>" + res_factorD1 + "</td><td >" + String.valueOf(clearanceFactor) + "</td></tr>";
            }
            res_resistLabel = "<tr ><td>" + getResources().getString(R.string.res_count_type_iec) + "</td><td >" + countSpinner.getSelectedItem().toString() + "</td></tr>" + res_resistLabel;
        }
        // Position 9 builds the same rows with the res_iec_clear_labelD2 label and res_factorD2
        // text.
        if (installSpinner.getSelectedItemPosition() == 9) {
            res_resistLabel = "";
            if (countSpinner.getSelectedItemPosition() > 0) {
                res_resistLabel = "<tr><td>" + getResources().getString(R.string.res_iec_clear_labelD2) + "</td><td >" + clearanceSpinner.getSelectedItem().toString() + "</td></tr>" +
                        "<tr><td>" + res_factorD2 + "</td><td >" + String.valueOf(clearanceFactor) + "</td></tr>";
            }
            res_resistLabel = "<tr><td>" + getResources().getString(R.string.res_count_type_iec) + "</td><td >" + countSpinner.getSelectedItem().toString() + "</td></tr>" + res_resistLabel;
        }
        String res_volt = voltageEdit.getText().toString() + " " + getResources().getString(R.string.om_label_V);
        String res_u = getResources().getString(R.string.res_u);
        String res_perc = dropEdit.getText().toString() + " " + dropSpinner.getSelectedItem().toString();
        String res_loss = getResources().getString(R.string.res_loss);
        String res_len = lengthEdit.getText().toString() + " " + lengthSpinner.getSelectedItem().toString();
        String res_lenl = getResources().getString(R.string.lenamp_label);
        String res_cos = cosEdit.getText().toString();
        String res_cosL = getResources().getString(R.string.res_cos);
        String res_ca;
        String res_mt = materialSpinner.getSelectedItem().toString();
        String res_mat = getResources().getString(R.string.res_mat);
        String res_sec = sectionSpinner.getSelectedItem().toString();
        // "mm²" must be replaced before "mm"; in the other order, the first replacement would also
        // match inside "mm²" and leave a stray "²".
        res_sec = res_sec.replace("mm\u00B2", getResources().getString(R.string.size_ed));
        res_sec = res_sec.replace("mm", getResources().getString(R.string.dm_ed));
        String res_sectl = getResources().getString(R.string.section_label);
        String res_ph = phaseSpinner.getSelectedItem().toString();
        String res_phl = getResources().getString(R.string.motor_vsort);
        String res_rc;
        // Material position 0 reads coopr_preference with default "17.5", and any other position
        // reads alumr_preference with default "27.1". Both are printed in ohms_km units under the
        // same res_rCable label.
        if (materialSpinner.getSelectedItemPosition() == 0) {
            res_ca = defaultPrefs.getString("coopr_preference", "17.5") + " " +
                    getResources().getString(R.string.ohms_km);
            res_rc = getResources().getString(R.string.res_rCable);
        }
        else {
            res_ca = defaultPrefs.getString("alumr_preference", "27.1") + " " +
                    getResources().getString(R.string.ohms_km);
            res_rc = getResources().getString(R.string.res_rCable);
        }
        String res_xc;
        // An empty cable_r_preference prints as 0; a missing one falls back to its "0" default.
        if ("".equals(defaultPrefs.getString("cable_r_preference", "0"))) {
            res_xc = "0" + " " + getResources().getString(R.string.ohms_km);
        }
        else {
            res_xc = defaultPrefs.getString("cable_r_preference", "0") + " " +
                    getResources().getString(R.string.ohms_km);
        }
        String auamp = "";
        // A zero current leaves the cell empty. Otherwise one decimal is printed with Locale.US,
        // so the separator is a point, and values of 1000 or more switch to kilo_amps_ed: 1530
        // becomes "1.5" followed by that unit.
        if (current != 0) {
            auamp = getResources().getString(R.string.om_label_I);
            double shownCurrent = current;
            if (current >= 1000) {
                shownCurrent = current / 1000;
                auamp = getResources().getString(R.string.kilo_amps_ed);
            }
            auamp = String.format(Locale.US, "%.1f %s", shownCurrent, auamp);
        }
        String in_data_ampl = getResources().getString(R.string.res_minKz);
        String in_data = getResources().getString(R.string.res_data_label);
        String out_amp = maxCurrentText.getText().toString();
        String out_tv_ampl = getResources().getString(R.string.amp_output_amp);
        String out_pow = maxPowerText.getText().toString();
        String out_tv_powl = getResources().getString(R.string.amp_output_p);
        String calc_res = getResources().getString(R.string.res_calc_label);
        // Formatted with the device's default locale and time zone, at report time rather than
        // calculation time.
        String date_time = DateFormat.getDateTimeInstance().format(
                Calendar.getInstance().getTime());
        String alignment = "";
        // Layout direction 1 is right-to-left in ViewCompat; in that case an extra HTML tag with
        // dir='rtl' goes before the document's html element.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            alignment = "<HTML dir='rtl'>";
        }
        // The CSS comes from loadReportText, a parent-class method. The body holds a results table
        // with current, power and the derived current, then an input table with section, length,
        // material, phase, installation with isolation, the position-dependent rows, temperature,
        // factors, cos, voltage, drop, the res_xCable row and the res_rCable row, then the
        // timestamp.
        datacalc = "<!doctype html>" + alignment +
                "<html class='no-js' lang='ru'><head>" +
                " <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" +
                loadReportText() +
                "</style></head><body><div class='content'>" +
                "<p align='center'><i>" +
                getResources().getString(R.string.maxamp_name) + " (IEC)" + "</i></p>" +
                "<table width=100%><tr><th  colspan = 2 >" +
                calc_res + "</th></tr>" +
                "<tr><td>" + out_tv_ampl + "</td><td >" + out_amp +
                "</td></tr><tr><td>" + out_tv_powl + "</td><td >" +
                out_pow + "</td></tr>" +
                "<tr><td>" + in_data_ampl + "</td><td style = 'width:35%;'>" +
                auamp + "</td></table><p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" +
                in_data + "</th></tr>" +
                "<tr><td>" + res_sectl + "</td><td >" +
                res_sec + "</td></tr>" +
                "<tr><td>" + res_lenl + "</td><td >" +
                res_len + "</td></tr>" +
                "<tr><td>" + res_mat + "</td><td >" +
                res_mt + "</td></tr>" +
                "<tr><td>" + res_phl + "</td><td >" +
                res_ph + "</td></tr>" +
                "<tr><td  colspan = 2 align='center'>" + installSpinner.getSelectedItem().toString() + " &nbsp;&nbsp; " +
                isolationSpinner.getSelectedItem().toString() + "</td></tr>" +
                res_resistLabel + res_resist +
                "<tr><td>" + res_t + "</td><td >" + tr_temperature + "</td></tr>" +
                "<tr><td>" + res_factorTemp + "</td><td >" + String.valueOf(resistanceFactor) + "</td></tr>" +
                res_usf +
                "<tr><td>" + res_cosL + "</td><td >" +
                res_cos + "</td></tr>" +
                "<tr><td>" + res_u + "</td><td >" + res_volt + "</td></tr>" +
                "<tr><td>" + res_loss + "</td><td >" +
                res_perc + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_xCable) + "</td><td >" +
                res_xc + "</td></tr>" +
                "<tr><td>" + res_rc + "</td><td style = 'width:35%;'>" + res_ca +
                "</td></tr>" +
                "</table><p align = 'right'>" + date_time + "</p>" +
                "</div></body></html>";
        return datacalc;
    }

    /**
     * Refills the section list for material aindex and installation bindex from getBaseValues,
     * keeping the chosen area when it appears in the new list and otherwise selecting index 0.
     */
    private void updateSectionList(int aindex, int bindex, boolean edited) {
        if (edited) {
            int currentIndex = 0;
            double[] sectionTable = tables.getBaseValues(aindex, bindex);
            // The current area is read before clearing, because selectedSectionArea reads the
            // spinner's adapter, which is emptied on the next lines.
            double section = selectedSectionArea();
            if (sectionAdapter.getCount() != 0) {
                sectionAdapter.clear();
                for (int i = 0; i < sectionTable.length; i++) {
                    // The match uses exact double equality; with duplicate areas the last matching
                    // index wins.
                    if (sectionTable[i] == section) {
                        currentIndex = i;
                    }
                    // Entries use the same "<area> mm² | <diameter> mm" form as the initial list,
                    // which selectedSectionArea depends on.
                    sectionAdapter.add(NumberFormatter.formatValue(sectionTable[i], 1) + " mm\u00B2" + " | " +
                            NumberFormatter.formatValue(mathUtils.diameterFromArea(sectionTable[i]), 2) + " mm");
                }
            }
            // When the adapter was empty, nothing is refilled and index 0 is selected.
            sectionSpinner.setSelection(currentIndex);
        }
    }

    /**
     * Refills the clearance list only for installation positions 7 and 8 (arr_wire_vdeclearD1) and
     * 9 (arr_wire_vdeclearD2), also switching clearLabel. For any other position the list stays as
     * it was, but bindex is still selected, unclamped.
     */
    private void updateClearanceList(int aindex, int bindex, boolean edited) {
        if (edited) {
            if (clearanceAdapter.getCount() != 0) {
                switch (aindex) {
                    case 7:
                    case 8: {
                        clearanceAdapter.clear();
                        clearLabel.setText(getResources().getString(R.string.iec_clear_labelD1));
                        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeclearD1).length; i++) {
                            clearanceAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdeclearD1)[i]));
                        }
                        // Clamped like the temperature list, because bindex may come from the
                        // other list or from saved preferences.
                        if (bindex >= getResources().getStringArray(R.array.arr_wire_vdeclearD1).length) {
                            bindex = getResources().getStringArray(R.array.arr_wire_vdeclearD1).length - 1;
                        }
                    }
                    break;
                    case 9: {
                        clearanceAdapter.clear();
                        clearLabel.setText(getResources().getString(R.string.iec_clear_labelD2));
                        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeclearD2).length; i++) {
                            clearanceAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdeclearD2)[i]));
                        }
                        if (bindex >= getResources().getStringArray(R.array.arr_wire_vdeclearD2).length) {
                            bindex = getResources().getStringArray(R.array.arr_wire_vdeclearD2).length - 1;
                        }
                    }
                    break;
                }
                clearanceSpinner.setSelection(bindex);
            }
        }
    }

    /**
     * Refills the count list: installation positions 7 and 8 get arr_wire_vdecountD1, and every
     * other position, 9 included, gets arr_wire_vdecount. bindex is clamped to the last entry as
     * in the other update methods, and nothing happens on an empty adapter.
     */
    private void updateCountList(int aindex, int bindex, boolean edited) {
        if (edited) {
            if (countAdapter.getCount() != 0) {
                countAdapter.clear();
                if ((aindex == 7) || (aindex == 8)) {
                    for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdecountD1).length; i++) {
                        countAdapter.add(getResources().getStringArray(R.array.arr_wire_vdecountD1)[i]);
                    }
                    if (bindex >= getResources().getStringArray(R.array.arr_wire_vdecountD1).length) {
                        bindex = getResources().getStringArray(R.array.arr_wire_vdecountD1).length - 1;
                    }
                }
                else {
                    for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdecount).length; i++) {
                        countAdapter.add(getResources().getStringArray(R.array.arr_wire_vdecount)[i]);
                    }
                    if (bindex >= getResources().getStringArray(R.array.arr_wire_vdecount).length) {
                        bindex = getResources().getStringArray(R.array.arr_wire_vdecount).length - 1;
                    }
                }
                countSpinner.setSelection(bindex);
            }
        }
    }

    /**
     * Left empty; only onTextChanged does work for lengthEdit and dropEdit.
     */
    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Empty text or a lone point shows the error at once, since neither parses. Any other text
     * goes to recalculate, which parses all fields again and is skipped while edited is false.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (("".equals(s.toString())) || (".".equals(s.toString()))) {
            showInputError();
            return;
        }
        recalculate(edited);
    }

    /**
     * Restores the saved state in dependency order. The installation, material, phase and unit
     * spinners come first, then the isolation, temperature, count, clearance and section lists
     * built from those saved positions, then the remaining selections and field texts, and finally
     * a forced recalculate. Missing keys fall back to position 0, empty voltage, length and cos,
     * drop "3" and user factor "1".
     */
    @Override
    public void onResume() {
        super.onResume();
        mathUtils = new NumberFormatter();
        installSpinner.setSelection(savedPrefs.getInt("who", 0));
        materialSpinner.setSelection(savedPrefs.getInt("mat", 0));
        phaseSpinner.setSelection(savedPrefs.getInt("sort", 0));
        lengthSpinner.setSelection(savedPrefs.getInt("edl", 0));
        dropSpinner.setSelection(savedPrefs.getInt("edd", 0));
        // The lists are rebuilt with true because onPause leaves edited false; updateIsolationList
        // then skips its own temperature rebuild, which the next call performs.
        updateIsolationList(savedPrefs.getInt("who", 0), true);
        isolationSpinner.setSelection(savedPrefs.getInt("isol", 0));
        updateTemperatureList(savedPrefs.getInt("isol", 0), savedPrefs.getInt("temp", 0), true);
        updateCountList(savedPrefs.getInt("who", 0), savedPrefs.getInt("count", 0), true);
        updateClearanceList(savedPrefs.getInt("who", 0), savedPrefs.getInt("clear", 0), true);
        updateSectionList(savedPrefs.getInt("mat", 0), savedPrefs.getInt("who", 0), true);
        thermalSpinner.setSelection(savedPrefs.getInt("therm", 0));
        // Restored after updateSectionList, whose own selection would otherwise replace the saved
        // index.
        sectionSpinner.setSelection(savedPrefs.getInt("sec", 0));
        // Setting the texts runs the watchers, but their recalculate calls are gated by edited;
        // the call below runs regardless.
        cosEdit.setText(savedPrefs.getString("cos", ""));
        dropEdit.setText(savedPrefs.getString("loss", "3"));
        voltageEdit.setText(savedPrefs.getString("u", ""));
        lengthEdit.setText(savedPrefs.getString("len", ""));
        userFactorEdit.setText(savedPrefs.getString("user", "1"));
        recalculate(true);
    }

    /**
     * Looks up every view, sets up adapters and listeners, and configures the custom keyboard
     * input. The spinners get their first contents here; onResume, which runs afterwards, fills
     * them with saved values.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        assert (getView() != null);

        ((Button) getView().findViewById(R.id.button_clear)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // edited goes false first, so the text and selection changes below do not
                        // each trigger a recalculate.
                        edited = false;
                        cosEdit.setText("");
                        lengthEdit.setText("");
                        voltageEdit.setText("");
                        dropEdit.setText("3");
                        userFactorEdit.setText("1");
                        // Lists are rebuilt with true as in onResume, and the temperature list is
                        // rebuilt explicitly because updateIsolationList defers to the now-false
                        // edited field.
                        updateSectionList(0, 0, true);
                        updateIsolationList(0, true);
                        updateTemperatureList(0, 0, true);
                        updateCountList(0, 0, true);
                        installSpinner.setSelection(0);
                        materialSpinner.setSelection(0);
                        phaseSpinner.setSelection(0);
                        temperatureSpinner.setSelection(0);
                        isolationSpinner.setSelection(0);
                        countSpinner.setSelection(0);
                        sectionSpinner.setSelection(0);
                        clearanceSpinner.setSelection(0);
                        dropSpinner.setSelection(0);
                        thermalSpinner.setSelection(0);
                        // The error state is shown directly, since the cleared fields cannot
                        // produce a result.
                        showInputError();
                    }
                });
        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Stays disabled until a successful recalculate enables it.
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The report goes as the HTML string under "datacalc", with the calculator name
                // under "app". Tablets get it through a CommentFragment placed on the back stack,
                // and phones through MainCalcActivity with the catIndex extra.
                if (hasThreePanes) {// Tablet UI
                    CommentFragment calcFragment = new CommentFragment();
                    Bundle calcArgs = new Bundle();
                    calcArgs.putString("datacalc", buildReportHtml());
                    calcArgs.putString("app", getResources().getString(R.string.maxamp_name));
                    calcFragment.setArguments(calcArgs);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, calcFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                }
                else {
                    Intent startIntent = new Intent(getActivity(), MainCalcActivity.class);
                    startIntent.putExtra("catIndex", 41);
                    startIntent.putExtra("datacalc", buildReportHtml());
                    startIntent.putExtra("app", getResources().getString(R.string.maxamp_name));
                    startActivity(startIntent);
                }
            }
        });

        montageView = (ImageView) getView().findViewById(R.id.montageView);
        // Tapping the picture hides the overlay and clears montageShown, so the next button tap
        // shows it again.
        montageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                montageLayout.setVisibility(View.GONE);
                montageShown = false;
            }
        });

        ((ImageButton) getView().findViewById(R.id.bt_iec_montage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the overlay is hidden, the picture for the current installation and
                // isolation is loaded from assets. If opening or decoding throws, the handler
                // returns before the visibility and flag change, so the overlay stays hidden.
                if (!montageShown) {
                    InputStream ims = null;
                    try {
                        ims = getActivity().getAssets().open(montageImagePath());
                        Drawable montage = Drawable.createFromStream(ims, null);
                        montageView.setImageDrawable(montage);

                    }
                    catch (Exception e) {
                        return;
                    }
                    finally {
                        // The finally block closes the stream on every path, including the early
                        // return; a close failure is ignored.
                        if (ims != null) {
                            try {
                                ims.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    montageLayout.setVisibility(View.VISIBLE);
                }
                else {
                    montageLayout.setVisibility(View.GONE);
                }
                // The flag flips only after a successful load or after hiding.
                montageShown = !montageShown;
            }
        });

        ((ImageButton) getView().findViewById(R.id.iec_maxp_info)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Help opens with the name "iec_type", in a HelpFragment on the back stack for
                // tablets or in HelpActivity for phones.
                if (hasThreePanes) {// Tablet UI
                    HelpFragment helpFragment = new HelpFragment();
                    Bundle helpArgs = new Bundle();
                    helpArgs.putString("name", "iec_type");
                    helpFragment.setArguments(helpArgs);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, helpFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                }
                else {
                    // Phone UI
                    Intent startIntent = new Intent(getActivity(), HelpActivity.class);
                    startIntent.putExtra("name", "iec_type");
                    startActivity(startIntent);
                }
            }
        });

        // These views are looked up before the spinners are set up below, because the spinner
        // listeners use clearLabel, tempLabel, thermRow and sectionRow.
        clearLabel = (TextView) getView().findViewById(R.id.iec_clear_label);
        sectionRow = (LinearLayout) (getView().findViewById(R.id.iec_sec_row));
        thermRow = (LinearLayout) (getView().findViewById(R.id.tr_cur_therm));
        montageLayout = (LinearLayout) getView().findViewById(R.id.montageLayout);
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        tempLabel = (TextView) getView().findViewById(R.id.tviec_maxp_temp);
        maxCurrentText = (TextView) getView().findViewById(R.id.tv_iecamp_maxi);
        maxPowerText = (TextView) getView().findViewById(R.id.tv_iecamp_maxp);
        cosEdit = (ElMyEdit) getView().findViewById(R.id.etiec_maxp_cos);
        lengthEdit = (ElMyEdit) getView().findViewById(R.id.etiec_maxp_len);
        voltageEdit = (ElMyEdit) getView().findViewById(R.id.etiec_maxp_u);
        dropEdit = (ElMyEdit) getView().findViewById(R.id.etiec_maxp_drop);
        userFactorEdit = (ElMyEdit) getView().findViewById(R.id.iec_user_factor);

        // TYPE_NULL keeps the system keyboard away; input comes through the inherited
        // keyTouchListener and focusListener, and DecimalInputFilter2 filters each field's text.
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        // Only lengthEdit and dropEdit use this fragment as their watcher; cos, user factor and
        // voltage get their own watchers below.
        lengthEdit.addTextChangedListener(this);
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        dropEdit.setInputType(InputType.TYPE_NULL);
        dropEdit.setOnTouchListener(keyTouchListener);
        dropEdit.setOnFocusChangeListener(focusListener);
        dropEdit.addTextChangedListener(this);
        dropEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        userFactorEdit.setInputType(InputType.TYPE_NULL);
        userFactorEdit.setOnTouchListener(keyTouchListener);
        userFactorEdit.setOnFocusChangeListener(focusListener);
        userFactorEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // Set before its watcher is attached further down, so this assignment triggers no
        // recalculate.
        userFactorEdit.setText("1");

        isolationSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxp_isol);
        List<String> isolation = new ArrayList<>(Arrays.asList(getResources().
                getStringArray(R.array.arr_wire_vdeisol)));
        // A new ArrayList copy, not the resource array itself, backs this adapter, and
        // updateIsolationList clears and refills it.
        isolationAdapter = new StringArrayAdapter(getActivity(), isolation);
        isolationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        isolationSpinner.setAdapter(isolationAdapter);
        isolationSpinner.setOnTouchListener(consumeTouchListener);
        isolationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // A new isolation position rebuilds the temperature list for that position and the
                // section list for the current material and installation, then recalculates.
                updateTemperatureList(arg2, temperatureSpinner.
                        getSelectedItemPosition(), edited);
                updateSectionList(materialSpinner.getSelectedItemPosition(),
                        installSpinner.getSelectedItemPosition(), edited);
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        installSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxp_who);
        ArrayAdapter<String> installAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.arr_wire_vdewho));
        installAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        installSpinner.setAdapter(installAdapter);
        installSpinner.setOnTouchListener(consumeTouchListener);
        installSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Positions 7, 8 and 9 switch the temperature label to temp_ground and show the
                // thermal row; the others use temp_air and hide it.
                if ((arg2 == 7) || (arg2 == 8) || (arg2 == 9)) {
                    tempLabel.setText(getResources().getString(R.string.temp_ground));
                    thermRow.setVisibility(View.VISIBLE);
                }
                else {
                    tempLabel.setText(getResources().getString(R.string.temp_air));
                    thermRow.setVisibility(View.GONE);
                }
                // The clearance row appears only for positions 7 to 9 with a count other than 0,
                // and its list is refreshed for the new position; countSpinner still holds the
                // count chosen before updateCountList below.
                if (((arg2 == 7) || (arg2 == 8) || (arg2 == 9)) && (countSpinner.getSelectedItemPosition() != 0)) {
                    sectionRow.setVisibility(View.VISIBLE);
                    updateClearanceList(arg2, clearanceSpinner.getSelectedItemPosition(),
                            edited);
                }
                else {
                    sectionRow.setVisibility(View.GONE);
                }
                // Isolation, section and count lists are rebuilt in this order for the new
                // installation before recalculating.
                updateIsolationList(arg2, edited);
                updateSectionList(materialSpinner.getSelectedItemPosition(),
                        arg2, edited);
                updateCountList(arg2, countSpinner.getSelectedItemPosition(), edited);
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        materialSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxp_mat);
        ArrayAdapter<String> materialAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.wire_select_mat));
        materialAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(materialAdapter);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // A new material changes the section areas offered, so the section list is rebuilt
                // for it.
                updateSectionList(arg2, installSpinner.getSelectedItemPosition(),
                        edited);
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        temperatureSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxp_temp);
        List<String> temperature = new ArrayList<>();
        // Starts with arr_wire_vdetemp, the list updateTemperatureList uses for isolation
        // positions 0, 1 and 4, which matches the initial isolation position 0.
        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdetemp).length; i++) {
            temperature.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdetemp)[i]));
        }
        temperatureAdapter = new StringArrayAdapter(getActivity(), temperature);
        temperatureAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        temperatureSpinner.setAdapter(temperatureAdapter);
        temperatureSpinner.setOnTouchListener(consumeTouchListener);
        temperatureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        countSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxp_count);
        List<String> count = new ArrayList<>();
        // Starts with arr_wire_vdecount, the list updateCountList uses for installations other
        // than 7 and 8.
        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdecount).length; i++) {
            count.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdecount)[i]));
        }
        countAdapter = new StringArrayAdapter(getActivity(), count);
        countAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        countSpinner.setAdapter(countAdapter);
        countSpinner.setOnTouchListener(consumeTouchListener);
        countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Count position 0 hides the clearance row. Otherwise positions 7 and 8 show it
                // with the iec_clear_labelD1 label and list, and position 9 with the
                // iec_clear_labelD2 ones; any other installation leaves the row as it was.
                if (arg2 == 0) {
                    sectionRow.setVisibility(View.GONE);
                }
                else {
                    if ((installSpinner.getSelectedItemPosition() == 7) ||
                            (installSpinner.getSelectedItemPosition() == 8)) {
                        clearLabel.setText(getResources().getString(R.string.iec_clear_labelD1));
                        updateClearanceList(installSpinner.getSelectedItemPosition(),
                                clearanceSpinner.getSelectedItemPosition(), edited);
                        sectionRow.setVisibility(View.VISIBLE);
                    }
                    if (installSpinner.getSelectedItemPosition() == 9) {
                        clearLabel.setText(getResources().getString(R.string.iec_clear_labelD2));
                        sectionRow.setVisibility(View.VISIBLE);
                        updateClearanceList(installSpinner.getSelectedItemPosition(),
                                clearanceSpinner.getSelectedItemPosition(), edited);
                    }
                }
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        phaseSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxp_phase);
        ArrayAdapter<String> phaseAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.short_sort_of_current));
        phaseAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        phaseSpinner.setAdapter(phaseAdapter);
        phaseSpinner.setOnTouchListener(consumeTouchListener);
        phaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Phase position 2 fixes cos at 1 and makes the field uneditable, and the setText
                // goes through the cos watcher. Other positions re-enable the field but keep
                // whatever text it has, including that 1.
                if (arg2 == 2) {
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                }
                else {
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        sectionSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxp_sec);
        List<String> section = new ArrayList<>();
        // Seeds the section list from tables.sectionsCommon in the "<area> mm² | <diameter> mm"
        // form that selectedSectionArea parses; onResume then refills it through
        // updateSectionList.
        for (int i = 0; i < tables.sectionsCommon.length; i++) {
            section.add(NumberFormatter.formatValue(tables.sectionsCommon[i], 1) +
                    " mm\u00B2" + " | " +
                    NumberFormatter.formatValue(mathUtils.diameterFromArea(tables.sectionsCommon[i]), 2) + " mm");
        }
        sectionAdapter = new StringArrayAdapter(getActivity(), section);

        sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setAdapter(sectionAdapter);
        sectionSpinner.setOnTouchListener(consumeTouchListener);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        clearanceSpinner = (ElMySpinner) getView().findViewById(R.id.sp_clearance_maxp);
        List<String> clearance = new ArrayList<>();
        // Starts with arr_wire_vdeclearD1, the list used for installation positions 7 and 8.
        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeclearD1).length; i++) {
            clearance.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdeclearD1)[i]));
        }
        clearanceAdapter = new StringArrayAdapter(getActivity(), clearance);
        clearanceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        clearanceSpinner.setAdapter(clearanceAdapter);
        clearanceSpinner.setOnTouchListener(consumeTouchListener);
        clearanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        thermalSpinner = (ElMySpinner) getView().findViewById(R.id.sp_therm_maxp);
        ArrayAdapter<String> thermalSpinAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.arr_wire_vdetherm));
        thermalSpinAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        thermalSpinner.setAdapter(thermalSpinAdapter);
        thermalSpinner.setOnTouchListener(consumeTouchListener);
        thermalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text or a lone point shows the error; any other text is parsed with
                // Float.parseFloat.
                if (("".equals(s.toString())) || (".".equals(s.toString()))) {
                    showInputError();
                    return;
                }
                double cosI = Float.parseFloat(cosEdit.getText().toString());
                // A cos above 1 is rejected with a toast and reset to "1". That setText re-enters
                // this watcher, which recalculates, and the outer call then recalculates again.
                if (cosI > 1) {
                    showToast(R.string.no_cos);
                    cosEdit.setText("1");
                    cosEdit.clearFocus();
                    cosEdit.requestFocus();
                }
                recalculate(edited);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        userFactorEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the other watchers, empty text or a lone point returns without the error
                // state or a recalculate; recalculate treats such text as a factor of 1 when it
                // next runs.
                if (("".equals(s.toString())) || (".".equals(s.toString()))) {
                    return;
                }
                double factI = Float.parseFloat(userFactorEdit.getText().toString());
                // Values above 1 are refused with a toast and reset to "1". Together with
                // recalculate's rule for zero or less, this keeps the factor between 0 and 1.
                if (factI > 1.0) {
                    showToast(R.string.no_user);
                    userFactorEdit.setText("1");
                    userFactorEdit.clearFocus();
                    userFactorEdit.requestFocus();
                }
                recalculate(edited);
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
            public void onTextChanged(CharSequence s1, int start, int before, int count) {
                // Follows the same empty and lone-point rule as lengthEdit and dropEdit.
                if (("".equals(s1.toString())) || (".".equals(s1.toString()))) {
                    showInputError();
                    return;
                }

                recalculate(edited);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Unit choice for the length; position 1 triggers the 0.3048 conversion in recalculate.
        lengthSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_len);
        ArrayAdapter<String> lengthAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_section_len));
        lengthAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        lengthSpinner.setAdapter(lengthAdapter);
        lengthSpinner.setOnTouchListener(consumeTouchListener);
        lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Unit choice for the drop; position 1 makes recalculate treat the drop as volts and
        // convert it to percent.
        dropSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_drop);
        ArrayAdapter<String> dropAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.maxl_select_drop));
        dropAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropSpinner.setAdapter(dropAdapter);
        dropSpinner.setOnTouchListener(consumeTouchListener);
        dropSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    /**
     * Shows the installation picture inside montageLayout; assigned in onActivityCreated.
     */
    ImageView montageView;

    /**
     * Hides the montage picture if it is shown; returns true when it was hidden.
     */
    public boolean getClipboardText() {
        // montageShown is reset together with the visibility, so the montage button's next tap
        // loads and shows the picture again.
        boolean hidden = false;
        if (montageLayout.getVisibility() == View.VISIBLE) {
            montageLayout.setVisibility(View.GONE);
            montageShown = false;
            hidden = true;
        }
        return hidden;
    }

    /**
     * Saves every spinner position and field text under the keys onResume reads: "sort" is the
     * phase position, "who" the installation, and "edl" and "edd" the length and drop units.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor ed = savedPrefs.edit();
        // With edited false, text and selection events fired while paused, or during onResume's
        // restoring, do not recalculate.
        edited = false;
        ed.putInt("sec", sectionSpinner.getSelectedItemPosition());
        ed.putInt("mat", materialSpinner.getSelectedItemPosition());
        ed.putInt("sort", phaseSpinner.getSelectedItemPosition());
        ed.putInt("temp", temperatureSpinner.getSelectedItemPosition());
        ed.putInt("who", installSpinner.getSelectedItemPosition());
        ed.putInt("isol", isolationSpinner.getSelectedItemPosition());
        ed.putInt("count", countSpinner.getSelectedItemPosition());
        ed.putInt("clear", clearanceSpinner.getSelectedItemPosition());
        ed.putInt("therm", thermalSpinner.getSelectedItemPosition());
        ed.putInt("edl", lengthSpinner.getSelectedItemPosition());
        ed.putInt("edd", dropSpinner.getSelectedItemPosition());
        ed.putString("u", voltageEdit.getText().toString());
        ed.putString("len", lengthEdit.getText().toString());
        ed.putString("cos", cosEdit.getText().toString());
        ed.putString("loss", dropEdit.getText().toString());
        ed.putString("user", userFactorEdit.getText().toString());
        // apply updates the in-memory preferences at once and writes them to storage in the
        // background.
        ed.apply();
    }
}
