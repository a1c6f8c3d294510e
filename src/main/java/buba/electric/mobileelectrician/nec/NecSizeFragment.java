/*
 * Picks a conductor size for a load given as current or power, plus voltage, power factor, run
 * length, allowed voltage drop, conductor count and derating inputs, then shows the size with a
 * temperature range and can build an HTML report of the whole calculation. onActivityCreated finds
 * the views and attaches listeners, and onStart then fills them either from the group values
 * passed in the arguments or from the private preferences that onPause wrote. Input changes route
 * to calculate, which parses and converts the fields and calls computeCable; that method retries
 * with a test current raised one unit per pass until the voltage drop and, when breaker checking
 * is on, the breaker rating both fit. The twelve-slot array it returns is kept in result and read
 * again by showResults, the More button guard and buildReportHtml, so all three depend on the same
 * slot order. computePower and computeCurrent keep whichever of current and power is not being
 * typed in step with the other.
 */
package buba.electric.mobileelectrician.nec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.HelpFragment;
import buba.electric.mobileelectrician.general.CommentFragment;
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
 * Acts as its own TextWatcher so that the length, drop and conductor-count fields share one
 * recalculation handler; every other field gets a dedicated watcher.
 */
public class NecSizeFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * The keys written here in onPause are the same ones onStart reads back, so renaming a key on
     * one side silently drops that stored value.
     */
    private SharedPreferences savedState;     // сохранение состояния при выходе
    /**
     * Supplies the theme settings used for text colour, plus the conductor resistivity and cable
     * preferences echoed in the report.
     */
    private SharedPreferences defaultPrefs;   // значение по умолчанию

    /**
     * Set from the has_three_panes resource; when true, help and report screens replace
     * calculation_fragment in place instead of starting a new activity.
     */
    private boolean threePanes = false;           // признак режима двух или трех панелей

    /**
     * Holds the electrical formulas as well as formatting; onStart replaces it with a fresh
     * instance each time the fragment starts.
     */
    private NumberFormatter formulas = new NumberFormatter();
    private WireTable wireTable = new WireTable();

    /**
     * Refilled by loadTemperatures from one of three temperature arrays depending on the selected
     * wire type, so its item count can change between calculations.
     */
    private ArrayAdapter<String> tempAdapter = null;   			        // адаптер выбора температуры окр. среды
    private ElMySpinner whoSpinner = null;              // who spinner
    private ElMySpinner typeSpinner = null;	     					    // spinner for type_of_wires
    private ElMySpinner matSpinner = null;	     					    // spinner for mat_wires
    private ElMySpinner tempSpinner = null;	     					    // spinner for temperature
    private ElMySpinner sortSpinner = null;	     					    // spinner for sort_of_current
    private ElMySpinner lenSpinner = null;	     					    // spinner for spinner_len
    private ElMySpinner dropSpinner = null;	     					    // spinner for spinner_drop

    private ImageView infoIcon;            // info В таблице характеристики проводов
    private Button moreButton;          // более подробно

    private ImageView breakerCheck; 	// включить проверку защитного аппарата
    private LinearLayout breakerLayout;
    private InputError errorBar;        // строка ошибки
    private TextView sectionText, tempText;  // найденное сечение

    private ElMyEdit currentEdit11 = null;			    		// поле ввода для тока
    private ElMyEdit powerEdit = null;			    			// поле ввода для мощности
    private ElMyEdit cosEdit = null;			        		// поле ввода для косинуса
    private ElMyEdit lengthEdit = null;			        		// поле ввода для длины проводника
    private ElMyEdit voltageEdit = null;		        		// поле ввода для напряжения
    private ElMyEdit lossEdit = null;				        	// поле ввода для потери напряжения
    private ElMyEdit reserveEdit = null;				        // поле ввода для резерв тока защитного аппарата
    private ElMyEdit onpEdit = null;		        	        // поле ввода для число ОНП
    private ElMyEdit userFactorEdit = null;		    	    // поле ввода к-та пользователя

    private RadioButton currentRadio;                      // расчет по току
    private RadioButton powerRadio;                        // расчет по мощности

    /**
     * The radio handlers, the clear button and the group branch of onStart set exactly one of the
     * two mode flags; the field of the set mode is typed and the other is derived from it.
     */
    private boolean byCurrentMode = true;
    private boolean byPowerMode = false;
    /**
     * Null before the first calculation, an empty array while calculate is validating input, {-1}
     * when no size fits, {-2} when no breaker rating is found, otherwise twelve values: area,
     * parallel count, drop percent, drop volts, current reserve percent, length reserve percent,
     * maximum length divided by 0.3048, maximum current, maximum power, cable current, cable power
     * and breaker size (0 when breaker checking is off).
     */
    private double[] result = null;
    private ArrayAdapter<String> wireTypeAdapter = null;
    /**
     * Start-up values shown until a calculation runs; afterwards both Fahrenheit values are
     * derived as 1.8·C+32, tempCorrection and onpCorrection hold the last derating factors printed
     * in the report, and userFactor is read by computeCable as part of the derating product.
     */
    private double tempMinC = 30, tempMaxC = 30, tempMinF = 78, tempMaxF = 86, tempCorrection = 1, onpCorrection = 1, userFactor = 1;
    /**
     * The breaker click handler flips this flag, so code that wants a given end state sets the
     * opposite value first and then calls performClick.
     */
    private boolean breakerOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Задаём свой макет пользователя
        layoutId = R.layout.nec_size;

        // Работа с сохранением/восстановлением данных
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A separate private file named by the necssave_name string holds this screen's saved
        // inputs, apart from the app-wide defaults.
        savedState = getActivity().getSharedPreferences(getString(R.string.necssave_name), Context.MODE_PRIVATE);

        // Arguments are present when the screen is opened for a group load; without them group
        // mode stays off and onStart restores the saved inputs instead.
        Bundle bn = this.getArguments();
        if (bn != null) {
            // One argument drives both flags: restoring is consumed once by onStart, while
            // groupsMode stays on until the clear button resets it.
            restoring = groupsMode = bn.getBoolean("isGroups", false);
            try {
                // The group power factor is stored as text with two decimals so it can be placed
                // straight into the cos field; a format failure falls back to "1".
                groupCos = NumberFormatter.formatValue(bn.getDouble("group_cos"), 2);
            } catch (NumberFormatException e) {
                groupCos = "1";
            }
            try {
                groupPower = NumberFormatter.formatValue(bn.getDouble("group_power"), 2);
            } catch (NumberFormatException e) {
                groupPower = "0";
            }
            // The HTML carried here is appended to the report only while the fields still hold the
            // group values.
            groupsResult = bn.getString("groups_result");
        }
    }

    /**
     * restoring makes the next onStart load group values instead of saved ones; groupsMode enables
     * highlighting and the group section of the report.
     */
    boolean restoring = false, groupsMode = false;

    /**
     * The group strings are parsed again on every comparison, so a blank string reads as 0 and
     * disables the match.
     */
    private String groupCos = "1", groupPower = "0", groupsResult = "", groupDataHtml = "";

    /**
     * In group mode only, marks the given field red and sets its highlighted flag when its number
     * equals the nonzero group value, and otherwise restores the theme colour; text that does not
     * parse counts as 0 and so never matches.
     */
    void collectFilledFlags(ElMyEdit fr) {
        double leftValue, rigthValue = 0;
        String tm = defaultPrefs.getString("themes_preference", "th_white");
        // White text is used only when the theme checkbox is off and the theme is other than
        // th_white; every other combination gives black.
        int color = !defaultPrefs.getBoolean("checkbox_theme_preference", true) && !tm.equals("th_white") ? Color.WHITE : Color.BLACK;
        if (groupsMode) {
            if (fr.equals(cosEdit)) {
                if (cosEdit.getText().length() > 0) {
                    leftValue = 0;
                    try {
                        leftValue = Double.parseDouble(cosEdit.getText().toString());
                    } catch (Exception e) {
                    }
                } else {
                    leftValue = 0;
                }
                if (!"".equals(groupCos)) {
                    rigthValue = 0;
                    try {
                        rigthValue = Double.parseDouble(groupCos);
                    } catch (Exception e) {
                    }
                } else {
                    rigthValue = 0;
                }
                // Requiring a nonzero group value keeps an empty field, read as 0, from matching a
                // group value of 0.
                if ((rigthValue != 0) && (leftValue == rigthValue)) {
                    cosEdit.highlighted = true;
                    cosEdit.setTextColor(Color.RED);
                } else {
                    cosEdit.highlighted = false;
                    cosEdit.setTextColor(color);
                }
            }
            if (fr.equals(powerEdit)) {
                if (powerEdit.getText().length() > 0) {
                    leftValue = 0;
                    try {
                        leftValue = Double.parseDouble(powerEdit.getText().toString());
                    } catch (Exception e) {
                    }
                } else {
                    leftValue = 0;
                }
                if (!"".equals(groupPower)) {
                    rigthValue = 0;
                    try {
                        rigthValue = Double.parseDouble(groupPower);
                    } catch (Exception e) {
                    }
                } else {
                    rigthValue = 0;
                }
                if ((rigthValue != 0) && (leftValue == rigthValue)) {
                    powerEdit.highlighted = true;
                    powerEdit.setTextColor(Color.RED);
                } else {
                    powerEdit.highlighted = false;
                    powerEdit.setTextColor(color);
                }
            }
        }
    }

    /**
     * Reports whether the cos and power fields still match the group values; a group value of 0 or
     * blank counts as a match. Example: group cos "0.85" and power "12.5" with the same numbers in
     * both fields gives true, while changing power to "10" gives false.
     */
    boolean getClipboardText() {
        double leftValue, rigthValue = 0;
        boolean erasePower;
        if (cosEdit.getText().length() > 0) {
            leftValue = 0;
            try {
                leftValue = Double.parseDouble(cosEdit.getText().toString());
            } catch (Exception e) {
            }
        } else {
            leftValue = 0;
        }
        if (!"".equals(groupCos)) {
            rigthValue = 0;
            try {
                rigthValue = Double.parseDouble(groupCos);
            } catch (Exception e) {
            }
        } else {
            rigthValue = 0;
        }
        // The power comparison only runs when the cos test has passed; a cos mismatch goes to the
        // else branch and returns false.
        if ((rigthValue == 0) || (leftValue == rigthValue)) {
            if (powerEdit.getText().length() > 0) {
                leftValue = 0;
                try {
                    leftValue = Double.parseDouble(powerEdit.getText().toString());
                } catch (Exception e) {
                }
            }
            if (!"".equals(groupPower)) {
                rigthValue = 0;
                try {
                    rigthValue = Double.parseDouble(groupPower);
                } catch (Exception e) {
                }
            }
            erasePower = (rigthValue == 0) || (leftValue == rigthValue);
        } else
            erasePower = false;
        return erasePower;
    }

    /**
     * Builds the full report page from result and the current field values, so it must only be
     * called after a successful calculation, which the More button guard checks. A nonblank
     * clipboard string is the group HTML; it is kept, and the cos and power cells are tinted, only
     * when getClipboardText confirms the fields still hold the group values.
     */
    private String buildReportHtml(String clipboard) {
        String htmlData = "<td>";
        groupDataHtml = "";
        if (!clipboard.equals("")) {
            groupDataHtml = clipboard;
            if (!getClipboardText())
                groupDataHtml = "";
            else
                htmlData = "<td style = 'color:black; background-color: #ffffbb'>";
        }
        // With more than one parallel conductor the area and diameter are prefixed by the count.
        // Example: result[1] = 2 and result[0] = 33.62 give "<size> | 2 × 33.62 <area unit> | 2 ×
        // <diameter> <diameter unit>", where the diameter comes from diameterFromArea.
        String section = result[1] > 1 ? (sectionText.getText().toString() + " | " + NumberFormatter.formatValue(result[1], 0) + " \u00D7 " + NumberFormatter.formatValue(result[0], 2) + " " + getResources().getString(R.string.size_ed) + " | " + NumberFormatter.formatValue(result[1], 0) + " \u00D7 " + NumberFormatter.formatValue(formulas.diameterFromArea(result[0]), 2) + " " + getResources().getString(R.string.dm_ed)) : (sectionText.getText().toString() + " | " + NumberFormatter.formatValue(result[0], 2) + " " + getResources().getString(R.string.size_ed) + " | " + NumberFormatter.formatValue(formulas.diameterFromArea(result[0]), 2) + " " + getResources().getString(R.string.dm_ed));
        // Locale.US keeps the decimal point as '.' whatever the device language; the drop percent
        // uses two decimals and the other values one.
        String drop1 = String.format(Locale.US, "%.2f %s", result[2], "%");
        String drop2 = String.format(Locale.US, " %.1f %s", result[3], getResources().getString(R.string.om_label_V));
        String drop3 = String.format(Locale.US, "%.1f %s", result[4], "%");
        String drop4 = String.format(Locale.US, "%.1f %s", result[5], "%");
        String drop5 = String.format(Locale.US, "%.1f %s", result[6], getResources().getString(R.string.ft_ed));
        String drop6 = String.format(Locale.US, "%.1f %s", result[7], getResources().getString(R.string.om_label_I));
        String drop7 = String.format(Locale.US, "%.1f %s", result[8], getResources().getString(R.string.kilo_power_ed));
        String drop8 = String.format(Locale.US, "%.1f %s", result[9], getResources().getString(R.string.om_label_I));
        String drop9 = String.format(Locale.US, "%.1f %s", result[10], getResources().getString(R.string.kilo_power_ed));
        // Slot 11 is 0 whenever breaker checking is off, so the report shows a dash instead of a
        // rating.
        String bReport = result[11] == 0 ? "-" : String.format(Locale.US, "%.1f %s", result[11], getResources().getString(R.string.om_label_I));
        String strType = tempSpinner.getSelectedItem().toString();
        // The first temperature entry is replaced by a fixed label showing both the Celsius and
        // Fahrenheit ranges.
        if (tempSpinner.getSelectedItemPosition() == 0)
            strType = "26-30" + "\u00B0C" + " | " + "78-86" + "\u00B0F";
        String amb1 = "<tr><td>" + getResources().getString(R.string.ambient_label) + "</td><td style ='width:35%;'>" + strType + "</td></tr>";
        String amb2 = "<tr><td>" + getResources().getString(R.string.t_correction_res) + "</td><td style ='width:35%;'>" + tempCorrection + "</td></tr>";
        // Shows 3 when the count field is blank, "." or not positive, and prints it as a whole
        // number; e.g. "4" shows 4.
        double onp = 3;
        if (!"".equals(onpEdit.getText().toString()) && !".".equals(onpEdit.getText().toString())) {
            onp = Double.parseDouble(onpEdit.getText().toString());
            if (onp <= 0) onp = 3;
        }
        String amb3 = "<tr><td>" + getResources().getString(R.string.drop_count_label) + "</td><td style ='width:35%;'>" + (int) onp + "</td></tr>";
        String amb4 = "<tr><td>" + getResources().getString(R.string.onp_correction_res) + "</td><td style ='width:35%;'>" + onpCorrection + "</td></tr>";
        // Same fallback rule as the count, with a default of 1.
        double user = 1;
        if (!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())) {
            user = Double.parseDouble(userFactorEdit.getText().toString());
            if (user <= 0) user = 1;
        }
        String amb5 = "<tr><td>" + getResources().getString(R.string.user_factor) + "</td><td >" + user + "</td></tr>";

        // These rows echo the raw field text next to unit labels, so they show whatever was typed,
        // not converted values.
        String lod1 = lengthEdit.getText().toString() + " " + lenSpinner.getSelectedItem().toString();
        String lod2 = voltageEdit.getText().toString() + " " + getResources().getString(R.string.om_label_V);
        String lod3 = lossEdit.getText().toString() + " " + dropSpinner.getSelectedItem().toString();
        String lod4 = currentEdit11.getText().toString() + " " + getResources().getString(R.string.om_label_I);
        String lod5 = powerEdit.getText().toString() + " " + getResources().getString(R.string.kilo_power_ed);

        // Spinner position 0 takes the coopr_preference resistivity (default "17.5"), any other
        // position alumr_preference (default "27.1").
        String lod7 = matSpinner.getSelectedItemPosition() == 0 ? defaultPrefs.getString("coopr_preference", "17.5") + " " + getResources().getString(R.string.ohms_km) : defaultPrefs.getString("alumr_preference", "27.1") + " " + getResources().getString(R.string.ohms_km);

        // The reserve percent is printed only while the reserve field is enabled and holds a
        // number; otherwise a dash.
        String breaker = reserveEdit.isEnabled() && !"".equals(reserveEdit.getText().toString()) && !".".equals(reserveEdit.getText().toString()) ? (reserveEdit.getText().toString() + " %") : "-";
        String f1 = "0 " + getResources().getString(R.string.ohms_km);
        // An empty cable_r_preference keeps the "0" label built just above.
        if (!"".equals(defaultPrefs.getString("cable_r_preference", "0")))
            f1 = defaultPrefs.getString("cable_r_preference", "0") + " " + getResources().getString(R.string.ohms_km);
        String outNec1 = String.valueOf(Math.round(tempMinC));
        String outNec2 = String.valueOf(Math.round(tempMaxC));
        String outNec3 = String.valueOf(Math.round(tempMinF));
        String outNec4 = String.valueOf(Math.round(tempMaxF));
        String outNec5 = outNec1 + "-" + outNec2 + " " + "\u00B0C" + " | " + " " + outNec3 + "-" + outNec4 + " " + "\u00B0F";
        // A tempMaxC of -1000 marks a single-bound result: only the lower temperature is printed,
        // with less_label added when it is 10 °C or below. Otherwise the min-max range in both
        // scales is used.
        String tCurr = tempMaxC == -1000 ? outNec1 + " " + "\u00B0C" + " | " + outNec3 + " " + "\u00B0F" + " " + (tempMinC <= 10 ? getResources().getString(R.string.less_label) : "") : outNec5;

        // The stylesheet comes from loadReportText and is inlined into a style block of the page.
        String cssSt = loadReportText();
        Calendar c = Calendar.getInstance();
        // The stamp at the bottom uses the device's default date and time format.
        String formattedDate = DateFormat.getDateTimeInstance().format(c.getTime());
        String tmp1 = "<!doctype html>", tmp2 = "<html class='no-js' lang='ru'><head> " +
                "<meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>";

        // Layout direction 1 is right-to-left in ViewCompat, which adds a dir='rtl' html tag ahead
        // of the main one.
        String typehtml = ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "";
        // The page holds a results table, an input-data table, then the group HTML (possibly
        // empty) and the date.
        String str = tmp1 + typehtml + tmp2 + "<style type='text/css'>"

                + cssSt + "</style></head><body><div class='content'><p  align='center'><i>"
                + getResources().getString(R.string.res_output_puesize) + " (NEC)" + "</i></p><table width=100%><tr><th  colspan = 2 >"
                + getResources().getString(R.string.res_calc_label) + "</th></tr><tr>" + "<td>" + getResources().getString(R.string.section_label)
                + "</td><td >" + section + "</td></tr><tr><td>" + getResources().getString(R.string.res_tCurr)
                + "</td><td >" + tCurr + "</td></tr><tr><td>" + getResources().getString(R.string.drop_output)
                + "</td><td >" + drop1 + "</td></tr><tr><td>" + getResources().getString(R.string.drop_output_volt)
                + "</td><td >" + drop2 + "</td></tr><tr><td>" + getResources().getString(R.string.res_stokI)
                + "</td><td >" + drop3 + "</td></tr><tr><td>" + getResources().getString(R.string.res_stokS)
                + "</td><td >" + drop4 + "</td></tr><tr><td>" + getResources().getString(R.string.res_maxL)
                + "</td><td >" + drop5 + "</td></tr><tr><td>" + getResources().getString(R.string.res_maxI)
                + "</td><td >" + drop6 + "</td></tr><tr><td>" + getResources().getString(R.string.res_maxP)
                + "</td><td >" + drop7 + "</td></tr><tr><td>" + getResources().getString(R.string.res_maxCurrCable)
                + "</td><td >" + drop8 + "</td></tr><tr><td>" + getResources().getString(R.string.res_maxPCable)
                + "</td><td>" + drop9 + "</td></tr><tr><td>" + getResources().getString(R.string.res_br)
                + "</td><td  style = 'width:35%;'>" + bReport + "</td></tr></table>" + "" + "<p></p><table width=100%><tr><th  colspan = 2 >"
                + getResources().getString(R.string.res_data_label) + "</th></tr><tr><td>"
                + getResources().getString(R.string.res_mat) + "</td><td >" + matSpinner.getSelectedItem().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td >"
                + sortSpinner.getSelectedItem().toString() + "</td></tr><tr><td  colspan = 2 align='center'>"
                + whoSpinner.getSelectedItem().toString() + "</td></tr><tr><td  colspan = 2 align='center'>"
                + typeSpinner.getSelectedItem().toString() + "</td></tr>"
                + amb1 + amb2 + amb3 + amb4 + amb5
                + "<tr><td>" + getResources().getString(R.string.res_cos)
                + "</td>" + htmlData + cosEdit.getText().toString() + "</td></tr><tr><td>" + getResources().getString(R.string.res_l)
                +             "</td><td >" + lod1 + "</td></tr><tr><td>" + getResources().getString(R.string.res_u)
                + "</td><td >" + lod2 + "</td></tr><tr><td>" + getResources().getString(R.string.res_loss)
                + "</td><td >" + lod3 + "</td></tr><tr><td>" + getResources().getString(R.string.res_I)
                + "</td><td >" + lod4 + "</td></tr><tr><td>" + getResources().getString(R.string.res_P)
                + "</td>"+ htmlData + lod5 + "</td></tr>" + "<tr><td>" + getResources().getString(R.string.res_stokbrI)
                + "</td><td >" + breaker + "</td></tr><tr><td>" + getResources().getString(R.string.res_xCable)
                + "</td><td >" + f1 + "</td></tr><tr><td>" + getResources().getString(R.string.res_rCable)
                + "</td><td style = 'width:35%;'>" + lod7 + "</td></tr></table>" + groupDataHtml + "<p align = 'right'>"
                + formattedDate + "</p></div></body></html>";
        return str;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must run before onStart, which uses the view fields assigned here.
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        View view = getView();
        assert view != null;

        ((Button) getView().findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing edited first makes each calculate call triggered by the setText and
                // setSelection calls below return at once while it stays false, so no half-cleared
                // input is computed.
                edited = false;
                byCurrentMode = true;
                byPowerMode = false;
                powerEdit.setFocusable(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setText("");
                powerRadio.setChecked(false);
                currentEdit11.setFocusable(true);
                currentEdit11.setEnabled(true);
                currentEdit11.setFocusableInTouchMode(true);
                currentEdit11.setText("");
                currentRadio.setChecked(true);
                onpEdit.setEnabled(true);
                onpEdit.setFocusable(true);
                onpEdit.setFocusableInTouchMode(true);
                onpEdit.setText("3");
                userFactorEdit.setText("1");
                cosEdit.setText("");
                lengthEdit.setText("");
                voltageEdit.setText("");
                lossEdit.setText("3");
                reserveEdit.setText("");
                reserveEdit.setEnabled(false);
                // Setting breakerOn to true before the click means the toggle turns breaker
                // checking off and hides the reserve row.
                breakerOn = true;
                breakerCheck.performClick();
                typeSpinner.setSelection(0);
                whoSpinner.setSelection(0);
                matSpinner.setSelection(0);
                sortSpinner.setSelection(0);
                tempSpinner.setSelection(0);
                dropSpinner.setSelection(0);

                // focusInputByTag(0) blanks the result and shows the error bar; leaving group mode
                // drops highlighting and the group section from later reports.
                onpEdit.requestFocus();
                focusInputByTag(0);
                groupsMode = false;
            }
        });

        infoIcon = getView().findViewById(R.id.nec_info1);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Wide layouts replace the calculation pane and push the change on the back stack;
                // otherwise a HelpActivity opens. The topic key differs between the two paths:
                // "nec_wire" versus "nec_wire1".
                if (threePanes) {
                    HelpFragment helpFragment = new HelpFragment();
                    Bundle args = new Bundle();
                    args.putString("name", "nec_wire");
                    helpFragment.setArguments(args);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, helpFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    intent.putExtra("name", "nec_wire1");
                    startActivity(intent);
                }
            }
        });

        moreButton = getView().findViewById(R.id.button_more);
        // Stays disabled until calculate succeeds; focusInputByTag disables it again on any
        // failure.
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rejects the empty array calculate leaves on invalid input and the {-1} and {-2}
                // failure markers.
                if (result == null || result.length == 0 || result[0] == -1 || result[0] == -2)
                    return;
                if (threePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    // In group mode the group HTML is passed so it can be appended to the report.
                    if (groupsMode)
                        args.putString("datacalc", buildReportHtml(groupsResult));
                    else
                        args.putString("datacalc", buildReportHtml(""));
                    args.putString("app", getResources().getString(R.string.res_output_puesize));
                    commentFragment.setArguments(args);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, commentFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    if (groupsMode)
                        intent.putExtra("datacalc", buildReportHtml(groupsResult));
                    else
                        intent.putExtra("datacalc", buildReportHtml(""));
                    intent.putExtra("app", getResources().getString(R.string.res_output_puesize));
                    startActivity(intent);
                }
            }
        });

        breakerLayout = getView().findViewById(R.id.ll_nec_breaker);
        breakerCheck = getView().findViewById(R.id.nec_breaker_check);
        breakerCheck.setOnTouchListener(consumeTouchListener);
        // Toggles breaker checking; the reserve field's enabled state matters because calculate
        // and the report read the reserve percent only while it is enabled. The flag flips after
        // the views change, and a recalculation follows.
        breakerCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (breakerOn) {
                    reserveEdit.setEnabled(false);
                    breakerCheck.setImageResource(R.drawable.btn_check_off);
                    breakerLayout.setVisibility(View.GONE);
                } else {
                    breakerCheck.setImageResource(R.drawable.btn_check_on);
                    reserveEdit.setEnabled(true);
                    breakerLayout.setVisibility(View.VISIBLE);
                }
                breakerOn = !breakerOn;
                calculate(edited);
            }
        });
        errorBar = getView().findViewById(R.id.errBar);

        sectionText = getView().findViewById(R.id.tvres_sec);
        tempText = getView().findViewById(R.id.tvres_temp);

        cosEdit = getView().findViewById(R.id.seditcosF);
        lengthEdit = getView().findViewById(R.id.seditl);
        reserveEdit = getView().findViewById(R.id.nec_reserve_breaker);

        currentEdit11 = getView().findViewById(R.id.sediti);
        powerEdit = getView().findViewById(R.id.seditp);
        voltageEdit = getView().findViewById(R.id.seditu);
        lossEdit = getView().findViewById(R.id.seditloss);
        onpEdit = getView().findViewById(R.id.seditonp);

        // TYPE_NULL stops the system keyboard from opening for this field; touches and focus are
        // handled by keyTouchListener and focusListener.
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        // Length, loss and conductor count use this fragment's own onTextChanged; the remaining
        // fields get dedicated watchers further down.
        lengthEdit.addTextChangedListener(this);
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        reserveEdit.setInputType(InputType.TYPE_NULL);
        reserveEdit.setOnTouchListener(keyTouchListener);
        reserveEdit.setOnFocusChangeListener(focusListener);
        reserveEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        currentEdit11.setInputType(InputType.TYPE_NULL);
        currentEdit11.setOnTouchListener(keyTouchListener);
        currentEdit11.setOnFocusChangeListener(focusListener);
        currentEdit11.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        lossEdit.setInputType(InputType.TYPE_NULL);
        lossEdit.setOnTouchListener(keyTouchListener);
        lossEdit.setOnFocusChangeListener(focusListener);
        lossEdit.addTextChangedListener(this);
        lossEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        onpEdit.setInputType(InputType.TYPE_NULL);
        onpEdit.setOnTouchListener(keyTouchListener);
        onpEdit.setOnFocusChangeListener(focusListener);
        onpEdit.addTextChangedListener(this);
        // The conductor count accepts input through DigitInputFilter, while the other fields use
        // DecimalInputFilter2.
        onpEdit.setFilters(new InputFilter[]{new DigitInputFilter()});

        currentRadio = getView().findViewById(R.id.srbi);
        currentRadio.setOnTouchListener(consumeTouchListener);
        powerRadio = getView().findViewById(R.id.srbp);
        powerRadio.setOnTouchListener(consumeTouchListener);


        List<String> wireWhoList = new ArrayList<>();

        Collections.addAll(wireWhoList, getResources().getStringArray(R.array.arr_wire_necwho));

        //создаем адаптер выбора материала проводника
        matSpinner = getView().findViewById(R.id.spinnerMat);
        ArrayAdapter<String> matAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.wire_select_mat));
        matAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        matSpinner.setAdapter(matAdapter);
        matSpinner.setOnTouchListener(consumeTouchListener);
        // A material change reloads the wire-type list for that material and the current who
        // position before recalculating.
        matSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
                loadWireTypes(i, whoSpinner.getSelectedItemPosition());
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // создаем адаптер выбора рода тока
        sortSpinner = getView().findViewById(R.id.spinnersort_of_current);
        ArrayAdapter<String> sortofcurrentAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.short_sort_of_current));
        sortofcurrentAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sortSpinner.setAdapter(sortofcurrentAdapter);
        sortSpinner.setOnTouchListener(consumeTouchListener);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
                // Position 2 locks the power factor at "1" and disables its field; other positions
                // re-enable it but keep its text.
                if (i == 2) {
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                } else {
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }
                // The sort position chooses between three-phase and other formulas, so the derived
                // field is recomputed before the calculation.
                if (byCurrentMode) {
                    powerEdit.setText(NumberFormatter.formatValue(computePower(), 4));
                } else if (byPowerMode)
                    currentEdit11.setText(NumberFormatter.formatValue(computeCurrent(), 4));
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        tempSpinner = getView().findViewById(R.id.spinnertemperature);
        List<String> wireTempList = new ArrayList<>();
        // The initial temperature list comes from section_temperature1; loadTemperatures later
        // swaps in another array when the wire type changes.
        for (int i = 0; i < getResources().getStringArray(R.array.section_temperature1).length; i++)
            wireTempList.add(String.valueOf(getResources().getStringArray(R.array.section_temperature1)[i]));
        tempAdapter = new StringArrayAdapter(getActivity(), wireTempList);
        tempAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tempSpinner.setAdapter(tempAdapter);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        whoSpinner = getView().findViewById(R.id.spinnerWho);
        ArrayAdapter<String> whoAdapter = new StringArrayAdapter(getActivity(), wireWhoList);
        whoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        whoSpinner.setAdapter(whoAdapter);
        whoSpinner.setOnTouchListener(consumeTouchListener);
        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
                // Who position 1 fixes the conductor count at "3" and disables the field;
                // calculate then uses 3 because it reads the field only while enabled.
                if (i == 1) {
                    onpEdit.setText("3");
                    onpEdit.setEnabled(false);
                    onpEdit.setFocusable(false);
                    onpEdit.setFocusableInTouchMode(false);
                } else {
                    onpEdit.setEnabled(true);
                    onpEdit.setFocusable(true);
                    onpEdit.setFocusableInTouchMode(true);
                }
                // The wire-type list also depends on the material, so both positions are passed.
                loadWireTypes(matSpinner.getSelectedItemPosition(), i);

                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        typeSpinner = getView().findViewById(R.id.necspinnerType);

        List<String> wireTypeList = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.carr_wire_type).length; i++)
            wireTypeList.add(String.valueOf(getResources().getStringArray(R.array.carr_wire_type)[i]));
        wireTypeAdapter = new StringArrayAdapter(getActivity(), wireTypeList);
        wireTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeSpinner.setAdapter(wireTypeAdapter);
        typeSpinner.setOnTouchListener(consumeTouchListener);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
                // The temperature list is rebuilt for the new type, keeping the current position
                // where the new array is long enough.
                loadTemperatures(i, tempSpinner.getSelectedItemPosition());
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Switching to current mode makes current the typed field and power the derived one; no
        // recalculation happens until a field changes.
        currentRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                byCurrentMode = true;
                byPowerMode = false;
                powerRadio.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setFocusable(false);
                currentEdit11.setEnabled(true);
                currentRadio.setChecked(true);
                currentEdit11.setFocusable(true);
                currentEdit11.setFocusableInTouchMode(true);
                currentEdit11.requestFocus();
            }
        });
        powerRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                byCurrentMode = false;
                byPowerMode = true;
                currentRadio.setChecked(false);
                currentEdit11.setEnabled(false);
                currentEdit11.setFocusable(false);
                currentEdit11.setFocusableInTouchMode(false);
                powerRadio.setChecked(true);
                powerEdit.setEnabled(true);
                powerEdit.setFocusable(true);
                powerEdit.setFocusableInTouchMode(true);
                powerEdit.requestFocus();
            }
        });
        // Any change, including clearing the field, recalculates; a blank reserve is treated as a
        // factor of 1.
        reserveEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculate(edited);
            }
        });
        cosEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //проверка на дурака
                if (("".equals(s.toString())) || (".".equals(s.toString()))) {
                    focusInputByTag(0);
                    return;
                }
                // Values above 1 are rejected with a toast and replaced by "1"; that setText
                // re-enters this watcher, which then passes the check.
                if (Float.parseFloat(cosEdit.getText().toString()) > 1) {
                    showToast(R.string.no_cos);
                    cosEdit.setText("1");
                    cosEdit.clearFocus();
                    cosEdit.requestFocus();
                }
                if (byCurrentMode) {
                    powerEdit.setText(NumberFormatter.formatValue(computePower(), 4));
                } else if (byPowerMode)
                    currentEdit11.setText(NumberFormatter.formatValue(computeCurrent(), 4));
                // In group mode, flags the field when it still equals the group power factor.
                collectFilledFlags(cosEdit);
                calculate(edited);

            }
        });
        powerEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (("".equals(s.toString())) || (".".equals(s.toString()))) {
                    focusInputByTag(0);
                    return;
                }
                // Only a change in the focused power field updates current; text written by
                // computePower while the current field has focus is ignored here, which keeps the
                // two watchers from rewriting each other in a loop.
                if (powerEdit.isFocused()) {
                    currentEdit11.setText(NumberFormatter.formatValue(computeCurrent(), 4));
                    calculate(edited);
                }
                // Runs for every nonblank change, so the highlight also follows values filled in
                // by code.
                collectFilledFlags(powerEdit);
            }
        });

        voltageEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (("".equals(s.toString())) || (".".equals(s.toString()))) {
                    focusInputByTag(0);
                    return;
                }
                // Voltage feeds both conversions, so the derived field is refreshed before
                // recalculating.
                if (byCurrentMode) {
                    powerEdit.setText(NumberFormatter.formatValue(computePower(), 4));
                } else if (byPowerMode)
                    currentEdit11.setText(NumberFormatter.formatValue(computeCurrent(), 4));
                calculate(edited);
            }
        });
        currentEdit11.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (("".equals(s.toString())) || (".".equals(s.toString()))) {
                    focusInputByTag(0);
                    return;
                }
                // Mirrors the power watcher: only changes in the focused current field rewrite
                // power and recalculate.
                if (currentEdit11.isFocused()) {
                    powerEdit.setText(NumberFormatter.formatValue(computePower(), 4));
                    calculate(edited);
                }
            }
        });
        lenSpinner = getView().findViewById(R.id.spinner_len);
        // Position 1 of this spinner makes calculate multiply the length by 0.3048; onStart
        // restores position 1 when nothing was saved.
        ArrayAdapter<String> len_section_selectAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_section_len));
        len_section_selectAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        lenSpinner.setAdapter(len_section_selectAdapter);
        lenSpinner.setOnTouchListener(consumeTouchListener);
        lenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        dropSpinner = getView().findViewById(R.id.spinner_drop);
        // Position 1 of this spinner makes calculate read the loss value as volts rather than
        // percent.
        ArrayAdapter<String> s_i_selectAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.maxl_select_drop));
        s_i_selectAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropSpinner.setAdapter(s_i_selectAdapter);
        dropSpinner.setOnTouchListener(consumeTouchListener);
        dropSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        userFactorEdit = getView().findViewById(R.id.iec_user_factor);
        userFactorEdit.setInputType(InputType.TYPE_NULL);
        userFactorEdit.setOnTouchListener(keyTouchListener);
        userFactorEdit.setOnFocusChangeListener(focusListener);
        userFactorEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // The field is set to "1" before its watcher is attached, so this first value triggers no
        // calculation.
        userFactorEdit.setText("1");

        userFactorEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //проверка на дурака
                if (("".equals(s.toString())) || (".".equals(s.toString()))) {
                    return;
                }
                // The user factor is capped at 1 in the same way as the power factor, with its own
                // toast.
                if (Float.parseFloat(userFactorEdit.getText().toString()) > 1) {
                    showToast(R.string.no_user);
                    userFactorEdit.setText("1");
                    userFactorEdit.clearFocus();
                    userFactorEdit.requestFocus();
                }
                calculate(edited);
            }
        });
    }

    /**
     * Shared handler for length, loss and count: blank or "." clears the result, anything else
     * recalculates.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (("".equals(s.toString())) || (".".equals(s.toString()))) {
            focusInputByTag(0);
            return;
        }
        calculate(edited);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Each field's text and each spinner position are saved on every pause, along with both
        // radio states and the breaker flag.
        SharedPreferences.Editor ed = savedState.edit();
        // With edited cleared, the setText calls made while restoring in onStart do not each start
        // a calculation; the normal branch of onStart ends with its own calculate(true).
        edited = false;
        ed.putBoolean("rbi", currentRadio.isChecked());
        ed.putBoolean("rbp", powerRadio.isChecked());
        ed.putInt("edl", lenSpinner.getSelectedItemPosition());
        ed.putInt("edd", dropSpinner.getSelectedItemPosition());
        ed.putInt("mat", matSpinner.getSelectedItemPosition());
        ed.putInt("sort", sortSpinner.getSelectedItemPosition());
        ed.putInt("temp", tempSpinner.getSelectedItemPosition());
        ed.putInt("who", whoSpinner.getSelectedItemPosition());
        ed.putInt("type", typeSpinner.getSelectedItemPosition());
        ed.putString("i", currentEdit11.getText().toString());
        ed.putString("p", powerEdit.getText().toString());
        ed.putString("u", voltageEdit.getText().toString());
        ed.putString("cos", cosEdit.getText().toString());
        ed.putString("len", lengthEdit.getText().toString());
        ed.putString("loss", lossEdit.getText().toString());
        ed.putString("onp", onpEdit.getText().toString());
        ed.putString("user", userFactorEdit.getText().toString());
        ed.putString("reserve", reserveEdit.getText().toString());
        // Stored as the live flag value; onStart inverts it before performClick so the toggle
        // lands back on this state.
        ed.putBoolean("box", breakerOn);
        // apply writes the file in the background and does not report failure.
        ed.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        formulas = new NumberFormatter();
        // Group start: power mode with the group power and power factor, blank length and voltage,
        // default count, factor and drop, and breaker checking left off.
        if (restoring) {
            edited = false;
            byCurrentMode = false;
            byPowerMode = true;
            powerEdit.setFocusable(true);
            powerEdit.setEnabled(true);
            powerEdit.setFocusableInTouchMode(true);
            powerEdit.setText(groupPower);
            powerRadio.setChecked(true);
            currentEdit11.setFocusable(false);
            currentEdit11.setEnabled(false);
            currentEdit11.setFocusableInTouchMode(false);
            currentEdit11.setText("");
            currentRadio.setChecked(false);
            onpEdit.setText("3");
            userFactorEdit.setText("1");
            cosEdit.setText(groupCos);
            lengthEdit.setText("");
            voltageEdit.setText("");
            reserveEdit.setText("");
            reserveEdit.setEnabled(true);
            lossEdit.setText("3");
            lenSpinner.setSelection(savedState.getInt("edl", 1));
            // With breakerOn true the click disables the reserve field again and hides its row,
            // even though it was enabled just above.
            breakerOn = true;
            breakerCheck.performClick();

            // The error bar stays up until the blank length and voltage are entered; clearing
            // restoring makes the next onStart restore saved inputs instead.
            lengthEdit.requestFocus();
            focusInputByTag(0);
            restoring = false;

        } else {
            // Normal start: mode flags, spinner positions and field text all come from savedState,
            // with the same defaults the clear button uses.
            byCurrentMode = savedState.getBoolean("rbi", true);
            byPowerMode = savedState.getBoolean("rbp", false);
            whoSpinner.setSelection(savedState.getInt("who", 0));
            typeSpinner.setSelection(savedState.getInt("type", 0));
            matSpinner.setSelection(savedState.getInt("mat", 0));
            sortSpinner.setSelection(savedState.getInt("sort", 0));
            lenSpinner.setSelection(savedState.getInt("edl", 1));
            dropSpinner.setSelection(savedState.getInt("edd", 0));
            // Rebuilds the temperature list from the saved type index and applies the saved
            // temperature position, clamped to that list's length.
            loadTemperatures(savedState.getInt("type", 0), savedState.getInt("temp", 0));

            powerRadio.setChecked(savedState.getBoolean("rbp", false));
            powerEdit.setEnabled(savedState.getBoolean("rbp", false));
            powerEdit.setFocusable(savedState.getBoolean("rbp", false));
            powerEdit.setFocusableInTouchMode(savedState.getBoolean("rbp", false));

            currentRadio.setChecked(savedState.getBoolean("rbi", true));
            currentEdit11.setEnabled(savedState.getBoolean("rbi", true));
            currentEdit11.setFocusable(savedState.getBoolean("rbi", true));
            currentEdit11.setFocusableInTouchMode(savedState.getBoolean("rbi", true));

            cosEdit.setText(savedState.getString("cos", ""));
            lengthEdit.setText(savedState.getString("len", ""));
            currentEdit11.setText(savedState.getString("i", ""));
            powerEdit.setText(savedState.getString("p", ""));
            lossEdit.setText(savedState.getString("loss", "3"));
            voltageEdit.setText(savedState.getString("u", ""));
            onpEdit.setText(savedState.getString("onp", "3"));
            userFactorEdit.setText(savedState.getString("user", "1"));
            reserveEdit.setText(savedState.getString("reserve", ""));
            // Inverting the stored flag before performClick makes the toggle end on the saved
            // state; e.g. a stored true becomes false, and the click turns checking back on.
            breakerOn = !savedState.getBoolean("box", false);
            breakerCheck.performClick();

            lengthEdit.requestFocus();
            // Forces one calculation with the restored inputs regardless of edited.
            calculate(true);
        }


    }

    /**
     * Switches the result area to an error state and disables the More button. Type 0 clears the
     * size and temperature and shows the error bar filled by collectFlags; type 1 shows nec_error,
     * used when no size fits (result -1); any other value shows br_error, used when no breaker
     * rating is found (result -2).
     */
    private void focusInputByTag(int type) {
        if (type == 0) {
            sectionText.setText("");
            tempText.setText("");
            sectionText.setVisibility(View.GONE);
            errorBar.setVisibility(View.VISIBLE);
            collectFlags(errorBar);
            infoIcon.setVisibility(View.GONE);
        } else if (type == 1) {
            sectionText.setVisibility(View.VISIBLE);
            tempText.setText("");
            errorBar.setVisibility(View.GONE);
            infoIcon.setVisibility(View.GONE);
            sectionText.setText(getResources().getString(R.string.nec_error));
        } else {
            sectionText.setVisibility(View.VISIBLE);
            errorBar.setVisibility(View.GONE);
            infoIcon.setVisibility(View.GONE);
            sectionText.setText(getResources().getString(R.string.br_error));
        }
        moreButton.setEnabled(false);

    }

    /**
     * Derives power from current, voltage and power factor; returns 0 when any field fails to
     * parse or current or voltage is not positive, and also shows the error state when the power
     * factor is 0.
     */
    private double computePower() {
        double p = 0;
        double i, u, cos;
        try {
            i = Double.parseDouble(currentEdit11.getText()
                    .toString());
            u = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception e) {
            return p;
        }

        if ((i <= 0) || (u <= 0)) {
            return p;
        }
        if (cos == 0) {
            focusInputByTag(0);
            return p;
        }
        // Sort position 0 uses the three-phase formula; every other position uses the single-phase
        // one.
        switch (sortSpinner.getSelectedItemPosition()) {
            case 0:
                p = formulas.threePhasePowerFromCurrent(i, cos, 1, u);
                break;
            default:
                p = formulas.powerFromCurrent(i, cos, 1, u);
                break;
        }
        return p;
    }

    /**
     * Mirror of computePower: derives current from power, voltage and power factor with the same 0
     * returns and the same split on sort position.
     */
    private double computeCurrent() {
        {
            double i = 0;
            double p = 0, u, cos;
            try {
                p = Double.parseDouble(powerEdit.getText().toString());
                u = Double.parseDouble(voltageEdit.getText().toString());
                cos = Double.parseDouble(cosEdit.getText().toString());
            } catch (Exception e) {
                return i;
            }

            if ((p <= 0) || (u <= 0)) {
                return i;
            }
            if (cos == 0) {
                focusInputByTag(0);
                return i;
            }
            switch (sortSpinner.getSelectedItemPosition()) {
                case 0:
                    i = formulas.threePhaseCurrentKw(p, cos, 1, u);
                    break;
                default:
                    i = formulas.currentFromPower(p, cos, 1, u);
                    break;
            }
            return i;
        }
    }

    /**
     * Refills the temperature list for the wire type and selects position, clamped to the new
     * list. Example: position 5 with a four-item array selects index 3. An empty adapter returns
     * at once, leaving the list untouched.
     */
    private void loadTemperatures(int lastWireType, int position) {
        if (0 == tempAdapter.getCount()) return;
        tempAdapter.clear();
        int lastTemp = position;
        switch (lastWireType) {
            // Type 1 uses section_temperature2, type 2 section_temperature3, any other type
            // section_temperature1.
            case 1 :
                lastTemp = position >= getResources().getStringArray(R.array.section_temperature2).length ? getResources().getStringArray(R.array.section_temperature2).length - 1 : position;
                for (int i = 0; i < getResources().getStringArray(R.array.section_temperature2).length; i++)
                    tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.section_temperature2)[i]));
                break;
            case 2 :
                lastTemp = position >= getResources().getStringArray(R.array.section_temperature3).length ? getResources().getStringArray(R.array.section_temperature3).length - 1 : position;
                for (int i = 0; i < getResources().getStringArray(R.array.section_temperature3).length; i++) tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.section_temperature3)[i]));
                break;
            default:
                lastTemp = position >= getResources().getStringArray(R.array.section_temperature1).length ? getResources().getStringArray(R.array.section_temperature1).length - 1 : position;
                for (int i = 0; i < getResources().getStringArray(R.array.section_temperature1).length; i++) tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.section_temperature1)[i]));
                break;
        }
        tempSpinner.setSelection(lastTemp);
    }

    /**
     * Refills the wire-type list from one of four arrays: material position 0 or other, crossed
     * with who position 0 or other. The type spinner keeps its index, which now refers to the
     * entry at that index in the new list.
     */
    private void loadWireTypes(int lastMaterial, int position) {
        if (0 == wireTypeAdapter.getCount()) return;
        wireTypeAdapter.clear();

        if (lastMaterial == 0) {
            switch (position) {
                case 0 :
                    for(int i = 0; i < getResources().getStringArray(R.array.carr_wire_type).length; i++)
                        wireTypeAdapter.add(String.valueOf(getResources().getStringArray(R.array.carr_wire_type)[i]));
                    break;
                default:
                    for(int i = 0; i < getResources().getStringArray(R.array.carr_wire_type1).length; i++)
                        wireTypeAdapter.add(String.valueOf(getResources().getStringArray(R.array.carr_wire_type1)[i]));
                    break;
            }
        } else {
            switch (position) {
                case 0 :
                    for(int i = 0; i < getResources().getStringArray(R.array.aarr_wire_type).length; i++)
                        wireTypeAdapter.add(String.valueOf(getResources().getStringArray(R.array.aarr_wire_type)[i]));
                    break;
                default:
                    for(int i = 0; i < getResources().getStringArray(R.array.aarr_wire_type1).length; i++)
                        wireTypeAdapter.add(String.valueOf(getResources().getStringArray(R.array.aarr_wire_type1)[i]));
                    break;
            }
        }
    }

    /**
     * Finds the smallest conductor arrangement for the load. Each pass asks WireTable for a
     * section and parallel count for cur plus addCurrent under the combined derating, checks the
     * voltage drop and, with breaker checking on, the breaker rating; any failed check raises
     * addCurrent by 1 and tries again. The loop leaves only through a return: the twelve-value
     * success array, {-1} when WireTable throws or finds no section, or {-2} when no standard
     * breaker rating is found.
     */
    private double[] computeCable(double cur, int resMatType, int typeofcur, double voltage, int tempIndex, int whoIndex, int typeofcableIndex, double l, double loss, double cos, double onp, double reserveCoef, boolean reserveBreaker) {
        double breakerSize = 0;
        // tempCorrection is kept in the field as well, since the report prints it.
        tempCorrection = wireTable.getCoefficient(typeofcableIndex, tempIndex);
        // res20 is the value temperatureCorrection gives for 20 and this material; every drop and
        // length formula below uses it.
        double res20 = formulas.temperatureCorrection(20, resMatType);
        double[] sections = wireTable.getMaxCurrentTable(resMatType, typeofcableIndex);
        double[] currents = wireTable.getSectionTable(whoIndex, typeofcableIndex, resMatType);
        double addCurrent = 0;
        while (true) {
            double[] currentToEssence;
            try {
                // The derating product multiplies the temperature factor, the conductor-count
                // factor passed as onp and userFactor; e.g. 0.88 × 0.8 × 1 = 0.704. Slot 0 of the
                // answer is the area and slot 1 the parallel count; their product is the total
                // area used in the drop formulas.
                currentToEssence = wireTable.findSmallestSectionAlt(sections, currents, cur, tempCorrection * onp * userFactor, true, cur + addCurrent);
            } catch (Exception e) {
                return new double[]{-1d};
            }
            // A zero area also counts as no fit and ends the search.
            if ((currentToEssence[0] == 0)) {
                return new double[]{-1d};
            }
            double drop;
            double maxCurrent;
            // найти потерю в %
            if (typeofcur == 0) {
                // Sort position 0 uses the three-phase drop and limit formulas, all others
                // single-phase; maxCurrent comes from the allowed-length formula with the same
                // inputs.
                drop = formulas.voltageDropThreePhasePercent(cur, l, res20, voltage, currentToEssence[0] * currentToEssence[1], cos);
                maxCurrent = formulas.allowedLengthThreePhase(l, loss, res20, voltage, currentToEssence[0] * currentToEssence[1], cos);
            } else {
                drop = formulas.voltageDropPercent(cur, l, res20, voltage, currentToEssence[0] * currentToEssence[1], cos);
                maxCurrent = formulas.allowedLengthSinglePhase(l, loss, res20, voltage, currentToEssence[0] * currentToEssence[1], cos);
            }
            // A drop above the allowed loss fails this pass and goes straight to the next, larger
            // test current.
            if (drop <= loss) {
                //потеря меньше нормы - дальше...
                double currentReserve = maxCurrent / (cur / 100) - 100;
                // When maxCurrent reaches the table value in slot 3, that value and the reserve in
                // slot 2 are used instead.
                if (maxCurrent >= currentToEssence[3]) {
                    maxCurrent = currentToEssence[3];
                    currentReserve = currentToEssence[2];
                }
                double maxPower;
                double maxLength;
                // максимальная длина и мощность: для AC и DC отличается
                if (typeofcur == 0) {
                    // Maximum length is taken at the load current and maximum power at maxCurrent,
                    // with the same phase split as the drop.
                    maxLength = formulas.maxLengthThreePhase(cur, loss, res20, voltage, currentToEssence[0] * currentToEssence[1], cos);
                    maxPower = formulas.threePhasePowerFromCurrent(maxCurrent, cos, 1, voltage);
                } else {
                    maxLength = formulas.maxLengthSinglePhase(cur, loss, res20, voltage, currentToEssence[0] * currentToEssence[1], cos);
                    maxPower = formulas.powerFromCurrent(maxCurrent, cos, 1, voltage);
                }
                // Cable current is the table current for the chosen area times the parallel count,
                // the conductor-count factor and the temperature factor.
                double cableCurrent = wireTable.lookupParallelAlt(sections, currents, currentToEssence[0]) * currentToEssence[1] * onp * tempCorrection;
                double cablePower;
                double lengthReserve;
                double dropVolts;

                // Without breaker checking the first size that meets the drop is returned; length
                // reserve follows the same percent rule as current, e.g. maxLength 150 with l 100
                // gives 50, and maxLength / 0.3048 converts metres to feet.
                if (!reserveBreaker) {
                    cablePower = typeofcur == 0 ? formulas.threePhasePowerFromCurrent(cableCurrent, cos, 1, voltage) : formulas.powerFromCurrent(cableCurrent, cos, 1, voltage);
                    lengthReserve = maxLength / (l / 100) - 100;
                    dropVolts = drop / 100 * voltage;
                    return new double[]{currentToEssence[0], currentToEssence[1], drop, dropVolts, currentReserve, lengthReserve, maxLength / 0.3048, maxCurrent, maxPower, cableCurrent, cablePower, breakerSize};
                }

                // подбор номинала защитного аппарата
                if (reserveCoef == 0) reserveCoef = 1;
                breakerSize = wireTable.roundUpStandard(cur * reserveCoef);
                // roundUpStandard returning 0 ends the search with {-2} instead of retrying.
                if (breakerSize == 0)
                    return new double[]{-2d};

                // The rating must lie between the load and maxCurrent; then maxCurrent becomes the
                // rating divided by the reserve factor, e.g. 50 / 1.25 = 40, and reserve, length
                // and power are recomputed from it.
                if ((breakerSize >= cur) && (breakerSize <= maxCurrent)) {
                    maxCurrent = breakerSize / reserveCoef;
                    currentReserve = maxCurrent / (cur / 100) - 100;
                    if (typeofcur == 0) {
                        maxLength = formulas.maxLengthThreePhase(maxCurrent * reserveCoef, loss, res20, voltage, currentToEssence[0] * currentToEssence[1], cos);
                        maxPower = formulas.threePhasePowerFromCurrent(maxCurrent, cos, 1, voltage);
                    } else {
                        maxLength = formulas.maxLengthSinglePhase(maxCurrent * reserveCoef, loss, res20, voltage, currentToEssence[0] * currentToEssence[1], cos);
                        maxPower = formulas.powerFromCurrent(maxCurrent, cos, 1, voltage);
                    }
                    // The rating times 1.45 must be at least the load and at most 1.1 times the
                    // cable current. Example: rating 50 and cable current 70 give 72.5 ≤ 77,
                    // accepted; with cable current 60 the limit is 66 and the pass fails.
                    if ((breakerSize * 1.45 >= cur) && (1.45 * breakerSize <= 1.1 * cableCurrent)) {
                        cablePower = typeofcur == 0 ? formulas.threePhasePowerFromCurrent(cableCurrent, cos, 1, voltage) : formulas.powerFromCurrent(cableCurrent, cos, 1, voltage);
                        lengthReserve = maxLength / (l / 100) - 100;
                        dropVolts = drop / 100 * voltage;
                        return new double[]{currentToEssence[0], currentToEssence[1], drop, dropVolts, currentReserve, lengthReserve, maxLength / 0.3048, maxCurrent, maxPower, cableCurrent, cablePower, breakerSize};
                    }
                }
            }
            // Each failed pass asks for a section one unit of current larger than the last.
            addCurrent = 1.0 + addCurrent;
        }
    }

    /**
     * Recalculates from the current inputs and updates the display; the parameter shadows the
     * inherited field, and a false value skips all work. Invalid input shows the error bar and
     * leaves result empty, which keeps the More button's guard closed.
     */
    private void calculate(final boolean edited) {
        if (!edited) return;
        result = new double[]{};
        double cos, lenProp, resM, cur, po, vol, onp;
        int resMatType, sortCur, tempIndex, whoIndex, typeofcableIndex, kol1, kol;

        try {
            // Current is parsed in both modes; in power mode its text is the value computeCurrent
            // last wrote.
            cur = Double.parseDouble(currentEdit11.getText().toString());
            po = Double.parseDouble(powerEdit.getText().toString());
            vol = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
            lenProp = Double.parseDouble(lengthEdit.getText().toString());
            resM = Double.parseDouble(lossEdit.getText().toString());
            onp = 3;
            // A disabled count field means the fixed value 3 is used regardless of its text.
            if (onpEdit.isEnabled())
                onp = Double.parseDouble(onpEdit.getText().toString());
            if (cos == 0) {
                focusInputByTag(0);
                return;
            }
            // A zero length is treated as 1 so the length reserve formula in computeCable does not
            // divide by zero.
            if (lenProp == 0)
                lenProp = 1;
            // Power must be positive only while its field is enabled; in current mode it is
            // derived and not checked here.
            if ((po <= 0) && (powerEdit.isEnabled())) {
                focusInputByTag(0);
                return;
            }
            if ((cur <= 0) || (vol <= 0) || (onp <= 0)) {
                focusInputByTag(0);
                return;
            }
        } catch (Exception e) {
            focusInputByTag(0);
            return;
        }
        double reserveCoef = 1;
        // Percent to factor: 25 becomes 1.25; a value of −100 or below gives 0 or less and falls
        // back to 1.
        if (reserveEdit.isEnabled() && !"".equals(reserveEdit.getText().toString()) && !".".equals(reserveEdit.getText().toString())) {
            reserveCoef = Double.parseDouble(reserveEdit.getText().toString()) / 100 + 1;
            if (reserveCoef <= 0) reserveCoef = 1;
        }
        // userFactor is reset to 1 when the field is empty or ".".
        if (!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())) {
            // Zero or negative entries also fall back to 1.
            userFactor = Double.parseDouble(userFactorEdit.getText().toString());
            if (userFactor <= 0) userFactor = 1;
        } else userFactor = 1;
        resMatType = matSpinner.getSelectedItemPosition();
        sortCur = sortSpinner.getSelectedItemPosition();
        tempIndex = tempSpinner.getSelectedItemPosition();
        whoIndex = whoSpinner.getSelectedItemPosition();
        typeofcableIndex = typeSpinner.getSelectedItemPosition();
        kol1 = lenSpinner.getSelectedItemPosition();
        kol = dropSpinner.getSelectedItemPosition();
        // The count is turned into its correction factor here, and that factor, not the raw count,
        // is what computeCable receives as onp.
        onpCorrection = wireTable.getCorrectionFactor(onp);

        // Length spinner position 1 multiplies by 0.3048, so 100 becomes 30.48; computeCable works
        // in these units.
        double propLength = kol1 == 1 ? 0.3048 * lenProp : lenProp;
        // Drop spinner position 1 reads the loss as volts and turns it into percent of supply: 6
        // on 240 gives 100 / 40 = 2.5.
        double drop = kol == 1 ? 100 / (vol / resM) : resM;

        try {
            // A runtime exception from the sizing code is shown as the generic error and stored as
            // {-1}.
            result = computeCable(cur, resMatType, sortCur, vol, tempIndex, whoIndex, typeofcableIndex, propLength, drop, cos, onpCorrection, reserveCoef, breakerOn);
        } catch (Exception e) {
            result = new double[]{-1d};
            focusInputByTag(0);
            return;
        }
        // The two failure markers choose different messages in focusInputByTag.
        if (result[0] == -1) {
            focusInputByTag(1);
            return;
        } else if (result[0] == -2) {
            focusInputByTag(2);
            return;
        }
        // The ambient label is the selected text of the current temperature list, which depends on
        // wire type.
        String ambient = (String) tempSpinner.getAdapter().getItem(tempSpinner.getSelectedItemPosition());
        // With parallel conductors the temperature lookup uses the current per conductor: 300 over
        // 2 gives 150.
        double effectiveCurrent = result[1] > 1 ? cur / result[1] : cur;
        double[] tempArray = wireTable.calcSupplyResult(ambient, result[0],
                effectiveCurrent, tempIndex, whoIndex, resMatType, typeofcableIndex);
        // Slot 0 is the lower and slot 1 the upper Celsius bound; they stay in the fields so the
        // report can print them later.
        tempMinC = tempArray[0];
        tempMaxC = tempArray[1];
        // Fahrenheit is derived from Celsius: 30 °C gives 86 °F.
        tempMinF = 1.8 * tempMinC + 32;
        tempMaxF = 1.8 * tempMaxC + 32;
        showResults(result, tempMinC, tempMaxC, tempMinF, tempMaxF);
        moreButton.setEnabled(true);
    }

    /**
     * Writes the size and temperature text and sets the info icon; the parameters shadow the
     * fields of the same names.
     */
    private void showResults(double[] result, double tempMinC, double tempMaxC, double tempMinF, double tempMaxF) {
        String resultTempClassStr = String.valueOf(Math.round(tempMinC)) + "-" + String.valueOf(Math.round(tempMaxC)) + " " + "\u00B0C" + " | " + String.valueOf(Math.round(tempMinF)) + "-" + String.valueOf(Math.round(tempMaxF)) + " " + "\u00B0F";
        // -1000 in tempMaxC again marks a single-bound result, printed the same way as in the
        // report.
        resultTempClassStr = tempMaxC == -1000 ? String.valueOf(Math.round(tempMinC)) + " " + "\u00B0C" + " | " + String.valueOf(Math.round(tempMinF)) + " " + "\u00B0F " + (tempMinC <= 10 ? getResources().getString(R.string.less_label) : "") : resultTempClassStr;
        int resType = matSpinner.getSelectedItemPosition();
        int typeofcableIndex = typeSpinner.getSelectedItemPosition();
        String sectionStr;
        // More than one parallel conductor prefixes the size label with the count, e.g. "2 × "
        // followed by the label.
        if (result[1] > 1) {
            sectionStr = wireTable.getSizeLabel(result[0], typeofcableIndex, resType);
            sectionText.setText(NumberFormatter.formatValue(result[1], 0).concat(" \u00D7 ").concat(sectionStr));
            tempText.setText(resultTempClassStr);
        } else {
            sectionStr = wireTable.getSizeLabel(result[0], typeofcableIndex, resType);
            sectionText.setText(sectionStr);
            tempText.setText(resultTempClassStr);
        }
        errorBar.setVisibility(View.GONE);
        sectionText.setVisibility(View.VISIBLE);

        // The info icon appears for material position 0 at the AWG 18 to 10 labels listed and for
        // position 1 at AWG 12 and 10; other positions leave it as it was.
        switch (resType) {
            case 0:
                if (sectionStr.equals("AWG 18") || sectionStr.equals("AWG 16") || sectionStr.equals("AWG 14") || sectionStr.equals("AWG 12") || sectionStr.equals("AWG 10"))
                    infoIcon.setVisibility(View.VISIBLE);
                else
                    infoIcon.setVisibility(View.GONE);
                break;
            case 1:
                if (sectionStr.equals("AWG 12") || sectionStr.equals("AWG 10"))
                    infoIcon.setVisibility(View.VISIBLE);
                else
                    infoIcon.setVisibility(View.GONE);
                break;
        }
    }

}
