/*
 * Computes the largest current a chosen NEC conductor can carry within an allowed voltage drop,
 * and the power that current gives, from a form of spinners and keypad fields. Every spinner
 * selection and field edit leads into recalculate. It reads all inputs and takes the smaller of a
 * drop-limited current and the table ampacity times the ambient, onp and user factors, then shows
 * either that result or the error bar through showError. The inherited edited flag gates
 * recalculate and refreshSizeList, so changes made by code while it is false do not compute.
 * onPause stores every input in a private preference file, and onResume restores them, refilling
 * the dependent lists before reselecting indices; the report button then turns the last shown
 * result and the inputs into an HTML page.
 */
package buba.electric.mobileelectrician.nec;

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
 * Serves as its own TextWatcher for the onp, length and drop fields. Only onTextChanged does work;
 * the other two callbacks stay empty to satisfy the interface.
 */
public class NecAmpacityFragment extends ElectricKeyboardFragment
        implements TextWatcher {

    /**
     * Application-wide default preferences, read only by buildReportHtml for the two material
     * resistivity values and the cable resistance shown in the report.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Private preference file named by R.string.necampsave_name that holds this screen's spinner
     * positions and raw field texts. onPause writes it and onResume reads it back with the same
     * keys.
     */
    private SharedPreferences savedPrefs;

    /**
     * Set from R.bool.has_three_panes. It decides whether the report opens in place as a
     * CommentFragment or in MainCalcActivity.
     */
    private boolean threePaneLayout = false;

    /**
     * Shown in place of the result while inputs are incomplete or invalid; only a successful
     * recalculate hides it again.
     */
    private InputError errorBar;

    /**
     * Spinner positions are used directly as table indices by recalculate and are saved by
     * position in onPause, so reordering a spinner's array changes both.
     */
    private ElMySpinner materialSpinner = null;
    private ElMySpinner whoSpinner = null;
    private ElMySpinner tempSpinner = null;
    private ElMySpinner sortSpinner = null;
    private ElMySpinner sizeSpinner = null;
    private ElMySpinner typeSpinner = null;
    /**
     * Position 1 means the length is in feet, which recalculate converts to metres.
     */
    private ElMySpinner lengthSpinner = null;
    /**
     * Position 1 means the drop is entered in volts, which recalculate turns into a percent of the
     * supply voltage.
     */
    private ElMySpinner dropSpinner = null;
    private ElMyEdit cosField = null;
    private ElMyEdit voltageField = null;
    private ElMyEdit dropField = null;
    private ElMyEdit lengthField = null;
    private TextView currentView;
    private TextView powerView;
    /**
     * Value passed to cableTables.getCorrectionFactor and shown in the report under
     * R.string.drop_count_label. It is disabled and forced to 3 when whoSpinner is at position 1.
     */
    private ElMyEdit onpField = null;
    /**
     * Extra multiplier on the table ampacity. Its watcher rejects values above 1, and recalculate
     * counts empty, '.', zero or negative values as 1.
     */
    private ElMyEdit userFactorField = null;


    /**
     * Disabled at creation and by showError, and enabled only at the end of a successful
     * recalculate.
     */
    private Button moreButton;

    /**
     * Source of the size labels, impedance values, ampacity tables and correction factors used by
     * the list builders and by recalculate.
     */
    private WireTable cableTables = new WireTable();
    /**
     * Created here as well as in onResume because onActivityCreated already needs awgToMillimeters
     * to build the first size list, and it runs before onResume.
     */
    private NumberFormatter formulas = new NumberFormatter();

    /**
     * Kept as fields so that refreshSizeList, fillTempList and fillWireTypes can clear and refill
     * these lists in place when material, type or installation changes.
     */
    private ArrayAdapter<String> sizeAdapter = null;
    private ArrayAdapter<String> tempAdapter = null;
    private ArrayAdapter<String> wireTypeAdapter = null;

    /**
     * Result of formulas.derateCurrent from the last successful recalculation. buildReportHtml
     * shows it in the R.string.res_minKz row and leaves that cell empty while it is 0.
     */
    double current = 0.0;
    /**
     * Ambient and onp factors cached by recalculate so the report shows the factors the last
     * result used. A failed recalculation leaves their previous values in place.
     */
    double tempFactor = 1.0;
    double onpFactor = 1.0;
    /**
     * Parsed from userFactorField by recalculate. The report parses the field again on its own and
     * does not read this value.
     */
    private double userFactor = 1.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.nec_max_ampacity;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Uses MODE_PRIVATE and a file separate from the default preferences, so this screen's
        // saved inputs do not mix with the application settings.
        savedPrefs = getActivity().getSharedPreferences(getString(R.string.necampsave_name),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns a power computed from the given current xi with the same cos and voltage. Sort 0
     * uses the three-phase formula, every other sort the single-phase one, and both get 1 as their
     * third argument. recalculate passes the capped current and shows the result with the
     * kilo-power unit.
     */
    private double computeCurrent(Double xi, double u1, double cosF, int sort) {
        double s;

        switch (sort) {
            case 0:
                s = formulas.threePhasePowerFromCurrent(xi, cosF, 1, u1);
                break;
            default:
                s = formulas.powerFromCurrent(xi, cosF, 1, u1);
                break;
        }
        return s;
    }

    /**
     * Refills the size list for material nmat and type ntype, then reselects the entry whose raw
     * label matches the label selected before. A size therefore survives a table switch when it
     * exists in the new table; otherwise position 0 is selected. Material 0 with type 2 uses
     * sizeLabelsC, material 0 with any other type uses sizeLabelsA, and every other material uses
     * sizeLabelsB. Nothing happens when yes is false or the adapter is empty.
     */
    private void refreshSizeList(int nmat, int ntype, boolean yes) {

        if (yes) {
            // Must run before clear(), because it reads the label from the item currently selected
            // in this same adapter.
            String clipdata = getClipboardText();
            int pos = 0;
            if (sizeAdapter.getCount() != 0) {
                sizeAdapter.clear();
                switch (nmat) {

                    case 0:
                        switch (ntype) {
                            case 2:
                                for (int i = 0; i < cableTables.sizeLabelsC.length; i++) {
                                    // Each entry is the raw label plus its awgToMillimeters text,
                                    // and only the raw label is compared. If labels repeat, the
                                    // last match wins.
                                    if (cableTables.sizeLabelsC[i].equals(clipdata)) pos = i;
                                    sizeAdapter.add(cableTables.sizeLabelsC[i] + formulas.awgToMillimeters(cableTables.sizeLabelsC[i]));
                                }
                                break;
                            default:
                                for (int i = 0; i < cableTables.sizeLabelsA.length; i++) {
                                    if (cableTables.sizeLabelsA[i].equals(clipdata)) pos = i;
                                    sizeAdapter.add(cableTables.sizeLabelsA[i] + formulas.awgToMillimeters(cableTables.sizeLabelsA[i]));
                                }
                                break;
                        }
                        break;
                    default:
                        for (int i = 0; i < cableTables.sizeLabelsB.length; i++) {
                            if (cableTables.sizeLabelsB[i].equals(clipdata)) pos = i;
                            sizeAdapter.add(cableTables.sizeLabelsB[i] + formulas.awgToMillimeters(cableTables.sizeLabelsB[i]));
                        }
                        break;

                }
                sizeSpinner.setSelection(pos);
            }
        }
    }


    /**
     * Does nothing unless yes is true. Callers pass the inherited edited flag, while onResume
     * passes true to force a result. Any required field that will not parse, including an empty
     * one, goes to showError and stops here.
     */
    private void recalculate(boolean yes) {
        if (yes) {

            double u, f, p, r, b;
            try {
                u = Double.parseDouble(voltageField.getText().toString());
                f = Double.parseDouble(cosField.getText().toString());
                p = Double.parseDouble(dropField.getText().toString());
                r = Double.parseDouble(lengthField.getText().toString());
                // With the onp field disabled, the factor is looked up for 3, the same value the
                // who spinner writes into the field when it disables it.
                b = 3;
                if (onpField.isEnabled()) {
                    b = Double.parseDouble(onpField.getText().toString());
                }
            } catch (Exception e) {
                showError();
                return;
            }

            // Length is not part of this check because a zero length is replaced by 1 further
            // down.
            if ((u != 0) && (f != 0) && (p != 0) && (b > 0)) {
                // An empty or "." user factor resets it to 1. A value of zero or less falls back
                // to 1.
                if (!"".equals(userFactorField.getText().toString()) && !".".equals(userFactorField.getText().toString())) {
                    userFactor = Double.parseDouble(userFactorField.getText().toString());
                    if (userFactor <= 0) {
                        userFactor = 1;
                    }
                } else userFactor = 1;
                // This happens before the unit conversion, so 0 ft is computed as 1 ft, that is
                // 0.3048 m.
                if (r == 0) {
                    r = 1.0;
                }
                // These positions index cableTables. sec selects the row of the chosen ampacity
                // table, while type, material, who and temp choose the table or factor.
                int nmat = materialSpinner.getSelectedItemPosition();
                int sort = sortSpinner.getSelectedItemPosition();
                int temp = tempSpinner.getSelectedItemPosition();
                int who = whoSpinner.getSelectedItemPosition();
                int sec = sizeSpinner.getSelectedItemPosition();
                int type = typeSpinner.getSelectedItemPosition();
                int edl = lengthSpinner.getSelectedItemPosition();
                int edd = dropSpinner.getSelectedItemPosition();


                // g depends on size, type and material. l is what formulas.temperatureCorrection
                // gives for 20.0 and the material, and it is passed on to the length formula.
                double g = cableTables.getImpedanceValue(sec, type, nmat);
                onpFactor = cableTables.getCorrectionFactor(b);
                tempFactor = cableTables.getCoefficient(type, temp);
                double l = formulas.temperatureCorrection(20.0, nmat);

                // For example, 100 ft becomes 30.48 m.
                if (edl == 1) {
                    r = r * 0.3048;// feet to metres
                }
                // For example, with u = 120 and 3 V entered, p = 100 / (120 / 3) = 2.5 percent.
                if (edd == 1) {
                    // drop given in voltage units, converted to percent
                    p = 100 / (u / p);
                }

                double xi;

                // Sort 0 takes the three-phase formula and every other sort the single-phase one,
                // the same split computeCurrent uses, so the current and the power shown come from
                // the same system.
                if (sort == 0) {
                    xi = formulas.allowedLengthThreePhase(r, p, l, u, g, f);
                } else {
                    xi = formulas.allowedLengthSinglePhase(r, p, l, u, g, f);
                }

                // Table ampacity at row sec for the chosen installation, type and material,
                // derated by all three factors. For example, a 30 A entry with factors 0.8, 0.94
                // and 1 gives 30 * 0.8 * 0.94 = 22.56 A.
                double iAdm = cableTables.getSectionTable(who, type, nmat)[sec] * onpFactor * tempFactor * userFactor;

                // The shown current is the smaller of the drop-limited current and the derated
                // ampacity, so a short run cannot report more than the derated table value.
                if (xi > iAdm) {
                    xi = iAdm;
                }

                currentView.setText(NumberFormatter.formatValue(xi, 2)
                        .concat(" ").concat(getResources().getString(R.string.om_label_I)));
                powerView.setText(NumberFormatter.formatValue(computeCurrent(xi, u, f, sort), 2)
                        .concat(" ").concat(getResources().getString(R.string.kilo_power_ed)));
                // current does not appear on screen; it only feeds the report's R.string.res_minKz
                // row.
                current = formulas.derateCurrent(u, g, 1.0, nmat, r, 20.0);
                // Only this branch hides the error bar and enables the report button.
                errorBar.setVisibility(View.GONE);
                currentView.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            } else {
                showError();
            }
        }
    }

    /**
     * Sets the result to INVISIBLE rather than GONE so the layout keeps its space. It clears the
     * power text and disables the report button, so the report cannot be opened from this state.
     */
    private void showError() {
        currentView.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        powerView.setText("");
        moreButton.setEnabled(false);
    }

    /**
     * Builds a standalone HTML page from the values last shown and the current inputs. It does not
     * recompute, so the result rows are whatever recalculate last put into currentView, powerView
     * and the cached factors. Field texts go into the page exactly as typed.
     */
    private String buildReportHtml() {
        String template;
        String tempString;
        String lossString;
        String cosString;
        String uString;
        String wString;
        String lenString;
        String rString;
        String dateTime;
        String direct;
        String material;
        String xCable;
        String result;
        String lenwireString;
        String onpString = "";
        String onpFactorString = "";
        String userFactorString = "";
        String tempFactorString = "";


        tempString = tempSpinner.getSelectedItem().toString(); //section temp
        // For position 0 the report shows a fixed ambient range text instead of the spinner label.
        if (tempSpinner.getSelectedItemPosition() == 0) tempString = "26-30°C | 78-86°F";

        tempFactorString = "<tr><td>" + getResources().getString(R.string.ambient_label) + "</td><td style ='width:35%;'>" + tempString + "</td></tr>" + "<tr><td>" + getResources().getString(R.string.t_correction_res) + "</td><td style ='width:35%;'>" + tempFactor + "</td></tr>";

        // An empty, '.', zero or negative count becomes 3 here. The int cast below prints it
        // without decimals, for example 4.0 as 4.
        double b = 3;
        if (!"".equals(onpField.getText().toString()) && !".".equals(onpField.getText().toString())) {
            b = Double.parseDouble(onpField.getText().toString());
            if (b <= 0) {
                b = 3;
            }
        }

        onpString = "<tr><td>" + getResources().getString(R.string.drop_count_label) + "</td><td style ='width:35%;'>" + (int) b + "</td></tr>" + "<tr><td>" + getResources().getString(R.string.onp_correction_res) + "</td><td style ='width:35%;'>" + onpFactor + "</td></tr>";

        // Same fallback to 1 that recalculate applies to the user factor.
        double userFactorValue = 1;
        if (!"".equals(userFactorField.getText().toString()) && !".".equals(userFactorField.getText().toString())) {
            userFactorValue = Double.parseDouble(userFactorField.getText().toString());
            if (userFactorValue <= 0) {
                userFactorValue = 1;
            }
        }
        userFactorString = "<tr><td>" + getResources().getString(R.string.user_factor) + "</td><td >" + userFactorValue + "</td></tr>";


        uString = voltageField.getText().toString() +
                " " + getResources().getString(R.string.om_label_V); //voltage
        lossString = dropField.getText().toString() +
                " " + dropSpinner.getSelectedItem().toString();//losses
        lenString = lengthField.getText().toString() +
                " " + lengthSpinner.getSelectedItem().toString();//lines length
        cosString = cosField.getText().toString();//cos fi
        // Material position 0 shows coopr_preference (default 17.5) and any other position shows
        // alumr_preference (default 27.1), both labelled in ohms per km.
        if (materialSpinner.getSelectedItemPosition() == 0) {
            material = defaultPrefs.getString("coopr_preference", "17.5")
                    + " " + getResources().getString(R.string.ohms_km);
        } else
            material = defaultPrefs.getString("alumr_preference", "27.1")
                    + " " + getResources().getString(R.string.ohms_km);

        // A stored empty string is shown as 0 rather than as a bare unit.
        if (("".equals(defaultPrefs.getString("cable_r_preference", "0")))) {
            rString = "0" +
                    " " + getResources().getString(R.string.ohms_km);
        } else {
            rString = defaultPrefs.getString("cable_r_preference", "0") +
                    " " + getResources().getString(R.string.ohms_km);
        }

        tempString = sizeSpinner.getSelectedItem().toString();
        // mm² must be replaced before mm. In the other order the mm inside mm² would become the
        // dm_ed text followed by a stray ².
        tempString = tempString.replace("mm²", getResources().getString(R.string.size_ed));
        tempString = tempString.replace("mm", getResources().getString(R.string.dm_ed));
        template = getResources().getString(R.string.maxamp_name);
        wString = tempString;

        xCable = "<tr><td>" + getResources().getString(R.string.res_minKz) + "</td><td style = 'width:35%;'>" + "</td>";
        // While current is 0 the row keeps an empty value cell. Otherwise it is printed with one
        // decimal in Locale.US, and values of 1000 or more switch to kilo-amps: 2500 becomes 2.5
        // with kilo_amps_ed, and 850 stays 850.0 with the amps label.
        if (current != 0) {
            double shownCurrent = current;
            tempString = getResources().getString(R.string.om_label_I);
            if (shownCurrent >= 1000) {
                shownCurrent = shownCurrent / 1000;
                tempString = getResources().getString(R.string.kilo_amps_ed);
            }
            tempString = String.format(Locale.US, "%.1f %s", shownCurrent, tempString);
            xCable = "<tr><td>" + getResources().getString(R.string.res_minKz) + "</td><td style = 'width:35%;'>" + tempString + "</td>";
        }
        // tempString is reused here for the stylesheet text from loadReportText, which goes into
        // the page's style element.
        tempString = loadReportText();

        // Date and time use the device's default locale format.
        dateTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        direct = "";
        // A layout direction of 1 (right-to-left) adds an HTML dir='rtl' tag ahead of the html
        // element.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            direct = "<HTML dir='rtl'>";
        }

        lenwireString = "<tr><td>" + getResources().getString(R.string.lenamp_label) + "</td><td >" + lenString + "</td></tr>";

        // The first table holds the results and the second the inputs. rString fills the
        // R.string.res_xCable row and material fills the R.string.res_rCable row.
        result = "<!doctype html>" + direct + "<html class='no-js' lang='ru'>" +

                "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>" +
                tempString + "</style></head><body><div class='content'>" +
                "<p  align='center'><i>" + template + " (NEC)</i></p><table width=100%>" +

                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +

                "<tr><td>" + getResources().getString(R.string.amp_output_amp) + "</td><td >" + currentView.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.amp_output_p) + "</td><td >" + powerView.getText().toString() + "</td></tr>" + xCable +
                "</table>" +
                "<p></p><table width=100%>" +

                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +

                "<tr><td>" + getResources().getString(R.string.section_label) + "</td><td >" + wString + "</td></tr>" +
                lenwireString +
                "<tr><td>" + getResources().getString(R.string.res_mat) + "</td><td >" + materialSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td >" + sortSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td  colspan = 2 align='center'>" + whoSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td  colspan = 2 align='center'>" + typeSpinner.getSelectedItem().toString() + "</td></tr>" +
                tempFactorString + onpString + userFactorString +
                "<tr><td>" + getResources().getString(R.string.res_cos) + "</td><td >" + cosString + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_u) + "</td><td >" + uString + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_loss) + "</td><td >" + lossString + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_xCable) + "</td><td >" + rString + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_rCable) + "</td><td style = 'width:35%;'>" + material + "</td></tr>" +
                "</table><p align = 'right'>" + dateTime + "</p></div></body></html>";

        return result;
    }

    /**
     * Returns the raw size label of the selected item, the trimmed text before the first '|'. The
     * selected item must contain '|'; without it substring gets an end index of -1 and throws.
     */
    private String getClipboardText() {
        // size part of the selected item, before the '|'
        String mymess = (String) sizeSpinner.getAdapter().getItem(sizeSpinner.getSelectedItemPosition());
        return mymess.substring(0, mymess.indexOf('|')).trim();
    }

    /**
     * Refills the ambient list for wire type ntype: types 1 and 2 have their own arrays, and any
     * other type uses section_temperature1. It then reselects temp clamped to the last entry, so
     * temp 6 in a 5-entry list becomes 4. Nothing happens when the adapter is empty.
     */
    private void fillTempList(int ntype, int temp) {
        if (tempAdapter.getCount() != 0) {
            tempAdapter.clear();
            switch (ntype) {
                case 1:
                    int length = getResources().getStringArray(R.array.section_temperature2).length;
                    for (int i = 0; i < length; i++) {
                        tempAdapter.add(String.valueOf(
                                getResources().getStringArray(R.array.section_temperature2)[i]));
                    }
                    if (temp >= length) {
                        temp = length - 1;
                    }
                    break;
                case 2:
                    length = getResources().getStringArray(R.array.section_temperature3).length;
                    for (int i = 0; i < length; i++) {
                        tempAdapter.add(String.valueOf(
                                getResources().getStringArray(R.array.section_temperature3)[i]));
                    }
                    if (temp >= length) {
                        temp = length - 1;
                    }
                    break;
                default:
                    length = getResources().getStringArray(R.array.section_temperature1).length;
                    for (int i = 0; i < length; i++) {
                        tempAdapter.add(String.valueOf(
                                getResources().getStringArray(R.array.section_temperature1)[i]));
                    }
                    if (temp >= length) {
                        temp = length - 1;
                    }
                    break;
            }
            tempSpinner.setSelection(temp);
        }

    }

    /**
     * Refills the wire-type list from one of four arrays, chosen by material (0 or any other) and
     * by who (0 or any other). Unlike the other two list builders it sets no selection itself.
     */
    private void fillWireTypes(int nmat, int nwho) {
        if (wireTypeAdapter.getCount() != 0) {
            wireTypeAdapter.clear();
            if (nmat == 0) //copper
            {
                if (nwho == 0)
                {
                    for (int i = 0; i < getResources().getStringArray(R.array.carr_wire_type).length; i++){
                        wireTypeAdapter.add(String.valueOf(
                                getResources().getStringArray(R.array.carr_wire_type)[i]));
                    }
                } else {
                    for (int i = 0; i < getResources().getStringArray(R.array.carr_wire_type1).length; i++){
                        wireTypeAdapter.add(String.valueOf(
                                getResources().getStringArray(R.array.carr_wire_type1)[i]));
                    }
                }
            } else // aluminum
            {
                if (nwho == 0)
                {
                    for (int i = 0; i < getResources().getStringArray(R.array.aarr_wire_type).length; i++){
                        wireTypeAdapter.add(String.valueOf(
                                getResources().getStringArray(R.array.aarr_wire_type)[i]));
                    }
                } else {
                    for (int i = 0; i < getResources().getStringArray(R.array.aarr_wire_type1).length; i++){
                        wireTypeAdapter.add(String.valueOf(
                                getResources().getStringArray(R.array.aarr_wire_type1)[i]));
                    }
                }
            }
        }

    }

    /**
     * Required by TextWatcher and left empty; the fragment reacts only in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Also empty for the same reason.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }


    /**
     * Restores the saved inputs and then forces one calculation through recalculate(true),
     * whatever edited holds.
     */
    @Override
    public void onResume() {
        // Restore preferences
        super.onResume();
        formulas = new NumberFormatter();
        String tmpString = "";

        // Independent spinners are set first. The lists that depend on type and material are
        // refilled next, so the saved temp and sec indices refer to the refilled lists.
        whoSpinner.setSelection(savedPrefs.getInt("who", 0));
        materialSpinner.setSelection(savedPrefs.getInt("mat", 0));
        sortSpinner.setSelection(savedPrefs.getInt("sort", 0));
        lengthSpinner.setSelection(savedPrefs.getInt("edl", 1));
        dropSpinner.setSelection(savedPrefs.getInt("edd", 0));


        // fillTempList clamps the saved temp index if the saved type's list is shorter.
        fillTempList(savedPrefs.getInt("type", 0),
                savedPrefs.getInt("temp", 0));
        // Called with true so the size list matches the saved material and type even while edited
        // is false. The saved sec then overrides the selection this call makes.
        refreshSizeList(savedPrefs.getInt("mat", 0),
                savedPrefs.getInt("type", 0),
                true);
        typeSpinner.setSelection(savedPrefs.getInt("type", 0));
        sizeSpinner.setSelection(savedPrefs.getInt("sec", 0));

        // Defaults when nothing is stored are drop 3, onp 3 and user factor 1, with the rest
        // empty. On a first run the forced calculation therefore shows the error bar until values
        // are entered.
        tmpString = savedPrefs.getString("cos", "");
        cosField.setText(tmpString);
        tmpString = savedPrefs.getString("drop", "3");
        dropField.setText(tmpString);
        tmpString = savedPrefs.getString("u", "");
        voltageField.setText(tmpString);
        tmpString = savedPrefs.getString("onp", "3");
        onpField.setText(tmpString);
        tmpString = savedPrefs.getString("len", "");
        lengthField.setText(tmpString);
        tmpString = savedPrefs.getString("user", "1");
        userFactorField.setText(tmpString);
        lengthField.requestFocus();
        recalculate(true);
    }

    @Override
    public void onPause() {
        // edited is cleared before saving, so callbacks fired by code, such as the setText calls
        // in onResume, do not compute until the flag is set again.
        super.onPause();
        // Save preferences
        edited = false;
        // Keys must match those read in onResume. Field texts are stored raw, so empty or partial
        // entries come back unchanged, and apply() writes asynchronously.
        SharedPreferences.Editor editor = savedPrefs.edit();
        editor.putInt("who", whoSpinner.getSelectedItemPosition());
        editor.putInt("type", typeSpinner.getSelectedItemPosition());
        editor.putInt("temp", tempSpinner.getSelectedItemPosition());
        editor.putInt("mat", materialSpinner.getSelectedItemPosition());
        editor.putInt("sort", sortSpinner.getSelectedItemPosition());
        editor.putInt("sec", sizeSpinner.getSelectedItemPosition());
        editor.putInt("edl", lengthSpinner.getSelectedItemPosition());
        editor.putInt("edd", dropSpinner.getSelectedItemPosition());
        editor.putString("u", voltageField.getText().toString());
        editor.putString("cos", cosField.getText().toString());
        editor.putString("drop", dropField.getText().toString());
        editor.putString("onp", onpField.getText().toString());
        editor.putString("len", lengthField.getText().toString());
        editor.putString("user", userFactorField.getText().toString());
        editor.apply();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag is read on each view creation and later picks the report target for the more
        // button.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePaneLayout = true;
        }

        assert getView() != null;

        ((Button) getView().findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
            // Clears edited first so the many text and selection changes below do not compute one
            // by one. Lists are refilled for material 0, installation 0 and type 0 before the
            // spinners return to position 0, and the final showError leaves the form in its error
            // state with the report button disabled.
            public void onClick(View v) {
                edited = false;
                cosField.setText("");
                dropField.setText("3");
                voltageField.setText("");
                // Re-enabled here because whoSpinner returns to 0, where the onp field is
                // editable.
                onpField.setEnabled(true);
                onpField.setFocusable(true);
                onpField.setFocusableInTouchMode(true);
                onpField.setText("3");
                lengthField.setText("");
                userFactorField.setText("1");
                fillWireTypes(0, 0);
                refreshSizeList(0, 0, true);
                fillTempList(0, 0);
                sizeSpinner.setSelection(0);
                materialSpinner.setSelection(0);
                sortSpinner.setSelection(0);
                tempSpinner.setSelection(0);
                whoSpinner.setSelection(0);
                typeSpinner.setSelection(0);
                dropSpinner.setSelection(0);
                lengthField.requestFocus();
                showError();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both paths pass the same HTML under 'datacalc' and the title under 'app'. In
                // three-pane mode the report replaces the calculation fragment and is added to the
                // back stack so Back returns to this form; otherwise MainCalcActivity is started
                // with catIndex 41.
                if (threePaneLayout) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle myarguments = new Bundle();
                    myarguments.putString("datacalc", buildReportHtml());
                    myarguments.putString("app", getResources().getString(R.string.maxamp_name));
                    commentFragment.setArguments(myarguments);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, commentFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Intent sInt = new Intent(getActivity(), MainCalcActivity.class);
                    sInt.putExtra("catIndex", 41);
                    sInt.putExtra("datacalc", buildReportHtml());
                    sInt.putExtra("app", getResources().getString(R.string.maxamp_name));
                    startActivity(sInt);
                }
            }
        });

        errorBar = getView().findViewById(R.id.errBar);
        cosField = getView().findViewById(R.id.necampcosF);
        // TYPE_NULL keeps the system soft keyboard away; input arrives through the inherited
        // keyTouchListener and focusListener, as for each keypad field below.
        cosField.setInputType(InputType.TYPE_NULL);

        cosField.setOnTouchListener(keyTouchListener);
        cosField.setOnFocusChangeListener(focusListener);

        voltageField = getView().findViewById(R.id.necampu);
        voltageField.setInputType(InputType.TYPE_NULL);

        voltageField.setOnTouchListener(keyTouchListener);
        voltageField.setOnFocusChangeListener(focusListener);
        onpField = getView().findViewById(R.id.necamponp);
        onpField.setInputType(InputType.TYPE_NULL);

        onpField.setOnTouchListener(keyTouchListener);
        onpField.setOnFocusChangeListener(focusListener);
        // onp, length and drop use this fragment as their watcher. Cos, voltage and user factor
        // get their own watchers further down with extra checks.
        onpField.addTextChangedListener(this);
        lengthField = getView().findViewById(R.id.et_necamp_len);
        lengthField.setInputType(InputType.TYPE_NULL);

        lengthField.setOnTouchListener(keyTouchListener);
        lengthField.setOnFocusChangeListener(focusListener);
        lengthField.addTextChangedListener(this);

        dropField = getView().findViewById(R.id.necampdrop);
        dropField.setInputType(InputType.TYPE_NULL);

        dropField.setOnTouchListener(keyTouchListener);
        dropField.setOnFocusChangeListener(focusListener);
        dropField.addTextChangedListener(this);

        currentView = getView().findViewById(R.id.tv_necamp_maxi);

        powerView = getView().findViewById(R.id.tv_necamp_maxp);

        materialSpinner = getView().findViewById(R.id.necampspMat);
        tempSpinner = getView().findViewById(R.id.spnecamptemp);

        // The temperature list starts from section_temperature1, the array fillTempList uses for
        // type 0, which is where the type spinner starts.
        List<String> tempList = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.section_temperature1).length; i++) {

            tempList.add(String.valueOf(getResources().getStringArray(R.array.section_temperature1)[i]));
        }
        tempAdapter = new StringArrayAdapter(getActivity(), tempList);
        tempAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        tempSpinner.setAdapter(tempAdapter);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Every spinner callback passes edited, so selections made by code while it is false
            // change nothing on screen.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        ArrayAdapter<String> newMatAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.wire_select_mat));
        newMatAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(newMatAdapter);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The size list is refilled only when edited is set, while wire types are refilled on
            // every selection. Both calls use the other spinners' current positions.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshSizeList(position,
                        typeSpinner.getSelectedItemPosition(),
                        edited);
                fillWireTypes(position, whoSpinner.getSelectedItemPosition());
                recalculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        whoSpinner = getView().findViewById(R.id.spnecampWho);

        List<String> whoList = new ArrayList<>();
        Collections.addAll(whoList, getResources().getStringArray(R.array.arr_wire_necwho));

        ArrayAdapter<String> newWhoAdapter = new StringArrayAdapter(getActivity(), whoList);
        newWhoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        whoSpinner.setAdapter(newWhoAdapter);
        whoSpinner.setOnTouchListener(consumeTouchListener);
        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int myItemIndex = position;
                // Position 1 fixes the value at 3 and disables the field, and recalculate then
                // uses its own default of 3. Setting the text also fires the fragment's
                // onTextChanged, which may calculate once more.
                if (position == 1) {
                    onpField.setText("3");
                    onpField.setEnabled(false);
                    onpField.setFocusable(false);
                    onpField.setFocusableInTouchMode(false);
                } else {
                    onpField.setEnabled(true);
                    onpField.setFocusable(true);
                    onpField.setFocusableInTouchMode(true);
                }
                fillWireTypes(materialSpinner.getSelectedItemPosition(), myItemIndex);

                recalculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });


        typeSpinner = getView().findViewById(R.id.spnecampType);
        List<String> typeList = new ArrayList<>();
        // The initial type list is the array fillWireTypes uses for material 0 and who 0, matching
        // the positions those spinners start at.
        for (int i = 0; i < getResources().getStringArray(R.array.carr_wire_type).length; i++) {
            typeList.add(String.valueOf(getResources().getStringArray(R.array.carr_wire_type)[i]));
        }

        wireTypeAdapter = new StringArrayAdapter(getActivity(), typeList);
        wireTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        typeSpinner.setAdapter(wireTypeAdapter);
        typeSpinner.setOnTouchListener(consumeTouchListener);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sizes are refilled only when edited is set. The temperature list is always
                // refilled and keeps the current ambient index, clamped to the new list.
                refreshSizeList(materialSpinner.getSelectedItemPosition(),
                        position,
                        edited);
                //refill temp list
                fillTempList(position,
                        tempSpinner.getSelectedItemPosition());
                recalculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });


        sortSpinner = getView().findViewById(R.id.spnecampsort_of_current);

        ArrayAdapter<String> newSortAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.short_sort_of_current));
        newSortAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        sortSpinner.setAdapter(newSortAdapter);
        sortSpinner.setOnTouchListener(consumeTouchListener);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 forces cos to 1 and disables the field. The setText fires the cos
                // watcher, so a calculation can run there as well as below.
                if (position == 2) {

                    cosField.setEnabled(false);
                    cosField.setText("1");
                    cosField.setFocusable(false);
                    cosField.setFocusableInTouchMode(false);
                } else {
                    cosField.setEnabled(true);
                    cosField.setFocusable(true);
                    cosField.setFocusableInTouchMode(true);
                }
                recalculate(edited);

            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        sizeSpinner = getView().findViewById(R.id.spnecamp_size);
        List<String> sizeList = new ArrayList<>();
        // The first size list comes from sizeLabelsA, the same table refreshSizeList picks for
        // material 0 with any type other than 2.
        for (int i = 0; i < cableTables.sizeLabelsA.length; i++) {
            sizeList.add(cableTables.sizeLabelsA[i] + formulas.awgToMillimeters(cableTables.sizeLabelsA[i]));
        }

        sizeAdapter = new StringArrayAdapter(getActivity(), sizeList);
        sizeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        sizeSpinner.setAdapter(sizeAdapter);
        sizeSpinner.setOnTouchListener(consumeTouchListener);
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        cosField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A value above 1 shows a toast and is reset to 1. The reset re-enters this
                // watcher with 1, which passes, and a calculation follows. An empty field or a
                // lone '.' hides the result.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    if (Float.parseFloat(cosField.getText()
                            .toString()) > 1.0) {
                        showToast(R.string.no_cos);
                        cosField.setText("1");
                        cosField.clearFocus();
                        cosField.requestFocus();

                    }
                    recalculate(edited);
                } else {
                    showError();
                }
            }
        });

        voltageField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Same empty and '.' handling as the cos field, but with no range check.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    recalculate(edited);
                } else {
                    showError();
                }
            }
        });

        // The four decimal fields share DecimalInputFilter2 while onp gets DigitInputFilter. The
        // user factor field gets its filter further down.
        dropField.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageField.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        lengthField.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        cosField.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        onpField.setFilters(new InputFilter[]{new DigitInputFilter()});


        lengthSpinner = getView().findViewById(R.id.spinner_len);
        ArrayAdapter<String> newLenAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_section_len));

        newLenAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        lengthSpinner.setAdapter(newLenAdapter);
        lengthSpinner.setOnTouchListener(consumeTouchListener);
        lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        dropSpinner = getView().findViewById(R.id.spinner_drop);


        ArrayAdapter<String> newPsAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.maxl_select_drop));

        newPsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        dropSpinner.setAdapter(newPsAdapter);
        dropSpinner.setOnTouchListener(consumeTouchListener);
        dropSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        userFactorField = getView().findViewById(R.id.iec_user_factor);
        userFactorField.setInputType(InputType.TYPE_NULL);

        userFactorField.setOnTouchListener(keyTouchListener);
        userFactorField.setOnFocusChangeListener(focusListener);
        userFactorField.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // The initial 1 is set before the watcher is attached, so it triggers neither the range
        // check nor a calculation.
        userFactorField.setText("1");
        userFactorField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A value above 1 is refused with a toast and reset to 1. Unlike the other fields,
                // empty or '.' does not show the error bar: the last result stays, and the next
                // calculation treats the factor as 1.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    if (Float.parseFloat(userFactorField.getText()
                            .toString()) > 1.0) {
                        showToast(R.string.no_user);
                        userFactorField.setText("1");
                        userFactorField.clearFocus();
                        userFactorField.requestFocus();
                    }
                    recalculate(edited);
                }
            }
        });
    }


    /**
     * Shared handler for onp, length and drop. Empty or '.' shows the error bar, and anything else
     * recalculates when edited is set. An empty length therefore shows the error bar here, even
     * though recalculate turns a zero length into 1.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        if (!"".equals(s.toString()) && !".".equals(s.toString())) {
            recalculate(edited);
        } else {
            showError();
        }

    }

}
