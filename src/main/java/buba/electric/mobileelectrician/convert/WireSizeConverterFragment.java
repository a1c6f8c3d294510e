/*
 * Converts one wire size between cross-section in mm², diameter in mm, kcmil and diameter in
 * inches, and matches it to an AWG entry using four parallel tables indexed by spinner position.
 * Each field's TextWatcher recomputes the other three only while its own field has focus, so the
 * setText calls it makes do not cascade back. The diameter watcher also moves the spinner to the
 * nearest table diameter, and picking a spinner entry fills all four fields from the tables. The
 * focusFlags array records which input drove the last change; it selects the HTML report the More
 * button builds and is saved with the field texts on pause and restored on start.
 */
package buba.electric.mobileelectrician.convert;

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
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Every view field is looked up in onActivityCreated and is null before it, so onStart, onPause
 * and all listeners rely on the lifecycle calling onActivityCreated first.
 */
public class WireSizeConverterFragment extends ElectricKeyboardFragment {

    /**
     * Instance helper whose areaFromDiameter and diameterFromArea calls do every area/diameter
     * step in the conversions below; the fixed mm²-per-kcmil and mm-to-inch factors are applied
     * here around those calls.
     */
    private NumberFormatter converter = new NumberFormatter();

    /**
     * Opens the report; after the first text change its enabled state is set by updateButtonState,
     * which requires all four fields to hold text.
     */
    private Button moreButton;
    /**
     * Private preferences file named by R.string.mmdmsave_name and opened in onCreate; the keys s,
     * d, i, k, sp_pos, et_sel and txt_visible are written in onPause and read back in onStart.
     */
    private SharedPreferences prefs26;
    /**
     * Made visible by the diameter watcher while the diameter holds text, and hidden when any
     * field is emptied, when the spinner is picked by hand or when Clear is pressed; its
     * visibility is persisted as txt_visible.
     */
    private TextView avgText;
    private ElMyEdit sectionEdit = null;
    private ElMyEdit diameterEdit = null;
    private ElMyEdit kcmilEdit = null;
    private ElMyEdit inchesEdit = null;
    private ElMySpinner avgSpinner = null;
    /**
     * Receives focus after a spinner pick so that none of the four input fields is focused, which
     * keeps their watchers from propagating; focus index 4 restores it.
     */
    private ElMyEdit fakeEdit = null;
    /**
     * Set from the has_three_panes resource; when true the More button shows the report in a
     * fragment inside this activity instead of starting MainCalcActivity.
     */
    private boolean threePanes = false;

    /**
     * Spinner labels. Index 0 is "none" and pairs with the empty strings at index 0 of the three
     * tables below, so picking it writes empty text into every field.
     */
    String[] awgNames = {"none", "AWG 13.7/0", "AWG 13.1/0", "AWG 12.4/0", "AWG 11.7/0", "AWG 10.7/0", "AWG 10.2/0", "AWG 9.7/0", "AWG 9.5/0", "AWG 9.2/0", "AWG 8.5/0", "AWG 7.7/0", "AWG 7.3/0", "AWG 6.7/0", "AWG 6.2/0", "AWG 5.5/0", "AWG 4.7/0", "AWG 4/0", "AWG 3/0", "AWG 2/0", "AWG 1/0", "AWG 1", "AWG 2", "AWG 3", "AWG 4", "AWG 5", "AWG 6", "AWG 7", "AWG 8", "AWG 9", "AWG 10", "AWG 11", "AWG 12", "AWG 13", "AWG 14", "AWG 15", "AWG 16", "AWG 17", "AWG 18", "AWG 19", "AWG 20", "AWG 21", "AWG 22", "AWG 23", "AWG 24", "AWG 25", "AWG 26", "AWG 27", "AWG 28", "AWG 29", "AWG 30", "AWG 31", "AWG 32", "AWG 33", "AWG 34", "AWG 35", "AWG 36", "AWG 37", "AWG 38", "AWG 39", "AWG 40"};
    /**
     * Cross-sections in mm² in the same order as awgNames; for example index 30, "AWG 10", holds
     * 5.26.
     */
    String[] sectionsMm2 = {"", "1013.4", "886.7", "760.1", "633.4", "506.7", "456.4", "405.4", "380.03", "354.7", "304.02", "253.4", "228.02", "202.7", "177.3", "152", "126.7", "107.2", "85", "67.43", "53.5", "42.41", "33.62", "26.7", "21.2", "16.8", "13.3", "10.5", "8.37", "6.63", "5.26", "4.17", "3.31", "2.62", "2.08", "1.65", "1.31", "1.04", "0.823", "0.653", "0.518", "0.41", "0.326", "0.258", "0.205", "0.162", "0.129", "0.102", "0.081", "0.0642", "0.0509", "0.0404", "0.0320", "0.0254", "0.0201", "0.0160", "0.0127", "0.0100", "0.00797", "0.00632", "0.00501"};
    /**
     * Diameters in mm ordered from largest to smallest; findAwgIndex depends on this descending
     * order to find the pair of neighbours around a typed value. Index 30 ("AWG 10") holds 2.588.
     */
    String[] diametersMm = {"", "35.92", "33.60", "31.11", "28.40", "25.4", "24.10", "22.72", "22.00", "21.25", "19.67", "17.96", "17.04", "16.06", "15.03", "13.91", "12.7", "11.68", "10.404", "9.266", "8.252", "7.348", "6.544", "5.827", "5.189", "4.621", "4.115", "3.665", "3.264", "2.906", "2.588", "2.305", "2.053", "1.828", "1.628", "1.450", "1.291", "1.150", "1.024", "0.912", "0.812", "0.723", "0.644", "0.573", "0.511", "0.455", "0.405", "0.361", "0.321", "0.286", "0.255", "0.227", "0.202", "0.180", "0.160", "0.143", "0.127", "0.113", "0.101", "0.0897", "0.0799"};
    /**
     * Diameters in inches for the same positions; index 30 ("AWG 10") holds 0.1019. There is no
     * kcmil table, so kcmil for a pick is computed from diametersMm.
     */
    String[] diametersInch = {"", "1.414", "1.323", "1.225", "1.118", "1.00", "0.949", "0.894", "0.866", "0.837", "0.775", "0.707", "0.671", "0.632", "0.592", "0.548", "0.500", "0.460", "0.410", "0.3648", "0.3249", "0.2893", "0.2576", "0.2294", "0.2043", "0.1819", "0.1620", "0.1443", "0.1285", "0.1144", "0.1019", "0.0907", "0.0808", "0.0720", "0.0641", "0.0571", "0.0508", "0.0453", "0.0403", "0.0359", "0.0320", "0.0285", "0.0253", "0.0226", "0.0201", "0.0179", "0.0159", "0.0142", "0.0126", "0.0113", "0.0100", "0.00893", "0.00795", "0.00708", "0.00630", "0.00561", "0.00500", "0.00445", "0.00397", "0.00353", "0.00314"};
    /**
     * One flag per input: 0 section, 1 diameter, 2 kcmil, 3 inches, 4 the spinner through
     * fakeEdit. Before the first focusInputByTag call none is set and getFocusedIndex falls back
     * to 0; afterwards exactly one is set.
     */
    private boolean[] focusFlags = {false, false, false, false, false};

    /**
     * Divides mm² by 0.506707479, the mm² in one kcmil, so 126.7 mm² gives about 250.05 kcmil. An
     * empty or unparsable field makes parseDouble throw and the method returns "", which blanks
     * the target field as well.
     */
    private String sectionToKcmil() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(sectionEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = d / 0.506707479;
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * Turns the area into a mm diameter with diameterFromArea, then multiplies by 0.0393700787402,
     * which is 1/25.4, so a 25.4 mm result becomes 1 inch.
     */
    private String sectionToInches() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(sectionEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = converter.diameterFromArea(d) * 0.0393700787402;
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * Area in mm² from the typed mm diameter via areaFromDiameter; like every converter here it
     * returns "" on empty or unparsable input.
     */
    private String diameterToSection() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(diameterEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = converter.areaFromDiameter(d);
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * The same area as diameterToSection, divided by 0.506707479 to express it in kcmil.
     */
    private String diameterToKcmil() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(diameterEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = converter.areaFromDiameter(d) / 0.506707479;
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * Plain mm-to-inch scaling: 2.588 mm × 0.0393700787402 ≈ 0.1019 inch, matching the AWG 10 row
     * of the tables.
     */
    private String diameterToInches() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(diameterEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = d * 0.0393700787402;
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * kcmil times 0.506707479, so 250 kcmil gives about 126.68 mm².
     */
    private String kcmilToSection() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(kcmilEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = d * 0.506707479;
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * Converts kcmil to mm² first and then to a mm diameter, so it uses the same factor as
     * kcmilToSection.
     */
    private String kcmilToDiameter() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(kcmilEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = converter.diameterFromArea(d * 0.506707479);
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * The kcmilToDiameter arithmetic followed by the 1/25.4 mm-to-inch factor.
     */
    private String kcmilToInches() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(kcmilEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = converter.diameterFromArea(d * 0.506707479) * 0.0393700787402;
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * Scales inches to mm by 25.4 before computing the area, because areaFromDiameter receives mm
     * values everywhere in this class.
     */
    private String inchesToSection() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(inchesEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = converter.areaFromDiameter(d * 25.4);
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * Inverse of diameterToInches: 1 inch becomes 25.4 mm.
     */
    private String inchesToDiameter() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(inchesEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = d * 25.4;
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * Chains inch to mm, mm to area through areaFromDiameter, then area to kcmil by dividing by
     * 0.506707479.
     */
    private String inchesToKcmil() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(inchesEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = converter.areaFromDiameter(d * 25.4) / 0.506707479;
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }

    /**
     * Returns the index of the first set flag; with no flag set it returns 0, so the section
     * report and section focus are the defaults.
     */
    private int getFocusedIndex(){
        for (int i = 0; i < focusFlags.length; i++) {
            if (focusFlags[i]) return i;
        }
        return 0;
    }

    /**
     * Called from every watcher's afterTextChanged whether or not its field is focused, so
     * programmatic setText calls update the button too; a single empty field disables it.
     */
    private void updateButtonState(){

        if((sectionEdit.getText().length() == 0) ||
                (diameterEdit.getText().length() == 0)
                || (kcmilEdit.getText().length() == 0)
                || (inchesEdit.getText().length() == 0)) {
            moreButton.setEnabled(false);
        } else {
            moreButton.setEnabled(true);
        }
    }
    /**
     * Chooses the report by the input that drove the last change: 0 to 3 give a page with that
     * field as input data and the other three plus the AWG label as results, 4 gives the page for
     * a spinner pick.
     */
    private String buildReportHtml() {
        String result = "";

        switch (getFocusedIndex()){
            case 0:{result = buildSectionFormulaHtml(); break;}
            case 1:{result = buildDiameterFormulaHtml(); break;}
            case 2:{result = buildKcmilFormulaHtml(); break;}
            case 3:{result = buildInchFormulaHtml(); break;}
            case 4:{result = buildAllReportHtml(); break;}
        }

        return result;
    }

    /**
     * Builds a full HTML page with the CSS from loadReportText inlined in a style element, the
     * formula text, a results table, a data table holding the section input, and the current date
     * and time in the default locale's format.
     */
    private String buildSectionFormulaHtml() {
        String data = getResources().getString(R.string.dm_mm_text) + " " + getResources().getString(R.string.avg_label);

        // Result rows read straight from the other edits, so they show whatever the watchers last
        // wrote; the last row shows the spinner's label.
        String htmlString2 = "<tr><td>" + getResources().getString(R.string.dm_mm_dlabel) + "</td><td style ='width:35%;'>" + diameterEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_kcmillabel) + "</td><td style ='width:35%;'>" + kcmilEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_inchlabel) + "</td><td style ='width:35%;'>" + inchesEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + data + "</td><td style ='width:35%;'>" + avgSpinner.getSelectedItem().toString() + "</td></tr>";

        String htmlString1 = "<tr><td>" + getResources().getString(R.string.dm_mm_slabel) + "</td><td style ='width:35%;'>" + sectionEdit.getText().toString() + "</td></tr>";

        String cssString = loadReportText();
        String dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance()
                .getTime());

        // A layout direction of 1 is ViewCompat.LAYOUT_DIRECTION_RTL; in that case an extra
        // element carrying dir='rtl' is emitted right after the doctype, ahead of the regular html
        // tag.
        String mString = "<!doctype html>" + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "");

        String result =
// HTML headers
                mString + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' " +
                        "content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                        "<style type='text/css'>" +
                        cssString +
                        "</style></head>" +
// opening body tag
                        "<body><div class='content'><p align='center'><i>" +
                        getResources().getString(R.string.section_formlabel) +
                        "</i></p>" +
// description
                        "<p dir = 'ltr' style ='padding-left:8px;'>D = √(S * 4 / 3.14159)<br/>kcmil = D / 0.506707479" +
                        "<br/>inch = D * 0.0393700787402" +
                        "</p>" +
                        // first table
                        "<table width=100%><tr><th  colspan = 2 >" +
                        getResources().getString(R.string.res_calc_label) +
                        "</th></tr>" +
                        htmlString2 +
                        "</table><p></p>" +
// second table
                        "<table width=100%><tr><th  colspan = 2 >" +
                        getResources().getString(R.string.res_data_label) +
                        "</th></tr>" +
                        htmlString1 +
// date
                        "</table><p align = 'right'>" +
                        dateString +
                        "</p></div></body></html>";
        return result;
    }

    /**
     * The same page layout as buildSectionFormulaHtml, with the diameter as input data and
     * section, kcmil and inches as results.
     */
    private String buildDiameterFormulaHtml() {
        String data = getResources().getString(R.string.dm_mm_text) + " " + getResources().getString(R.string.avg_label);

        String htmlString2 = "<tr><td>" + getResources().getString(R.string.dm_mm_slabel) + "</td><td style ='width:35%;'>" + sectionEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_kcmillabel) + "</td><td style ='width:35%;'>" + kcmilEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_inchlabel) + "</td><td style ='width:35%;'>" + inchesEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + data + "</td><td style ='width:35%;'>" + avgSpinner.getSelectedItem().toString() + "</td></tr>";

        String htmlString1 = "<tr><td>" + getResources().getString(R.string.dm_mm_dlabel) + "</td><td style ='width:35%;'>" + diameterEdit.getText().toString() + "</td></tr>";

        String cssString = loadReportText();
        String dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance()
                .getTime());

        String mString = "<!doctype html>" + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "");

        String result =
// HTML headers
                mString + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' " +
                        "content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                        "<style type='text/css'>" +
                        cssString +
                        "</style></head>" +
// opening body tag
                        "<body><div class='content'><p align='center'><i>" +
                        getResources().getString(R.string.section_formlabel) +
                        "</i></p>" +
// description
                        "<p dir = 'ltr' style ='padding-left:8px;'>S = (D² * 3.14159) / 4" +
                        "<br/>kcmil = D / 0.506707479<br/>inch = D * 0.0393700787402" +
                        "</p>" +
                        // first table
                        "<table width=100%><tr><th  colspan = 2 >" +
                        getResources().getString(R.string.res_calc_label) +
                        "</th></tr>" +
                        htmlString2 +
                        "</table><p></p>" +
// second table
                        "<table width=100%><tr><th  colspan = 2 >" +
                        getResources().getString(R.string.res_data_label) +
                        "</th></tr>" +
                        htmlString1 +
// date
                        "</table><p align = 'right'>" +
                        dateString +
                        "</p></div></body></html>";
        return result;
    }

    /**
     * The same page layout with kcmil as input data and section, diameter and inches as results.
     */
    private String buildKcmilFormulaHtml() {
        String data = getResources().getString(R.string.dm_mm_text) + " " + getResources().getString(R.string.avg_label);

        String htmlString2 = "<tr><td>" + getResources().getString(R.string.dm_mm_slabel) + "</td><td style ='width:35%;'>" + sectionEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_dlabel) + "</td><td style ='width:35%;'>" + diameterEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_inchlabel) + "</td><td style ='width:35%;'>" + inchesEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + data + "</td><td style ='width:35%;'>" + avgSpinner.getSelectedItem().toString() + "</td></tr>";

        String htmlString1 = "<tr><td>" + getResources().getString(R.string.dm_mm_kcmillabel) + "</td><td style ='width:35%;'>" + kcmilEdit.getText().toString() + "</td></tr>";

        String cssString = loadReportText();
        String dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance()
                .getTime());

        String mString = "<!doctype html>" + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "");

        String result =
// HTML headers
                mString + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' " +
                        "content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                        "<style type='text/css'>" +
                        cssString +
                        "</style></head>" +
// opening body tag
                        "<body><div class='content'><p align='center'><i>" +
                        getResources().getString(R.string.section_formlabel) +
                        "</i></p>" +
// description
                        "<p dir = 'ltr' style ='padding-left:8px;'>D = √(S * 4 / 3.14159)<br/>S = (D² * 3.14159) / 4<br/>inch = D * 0.0393700787402" +
                        "</p>" +
                        // first table
                        "<table width=100%><tr><th  colspan = 2 >" +
                        getResources().getString(R.string.res_calc_label) +
                        "</th></tr>" +
                        htmlString2 +
                        "</table><p></p>" +
// second table
                        "<table width=100%><tr><th  colspan = 2 >" +
                        getResources().getString(R.string.res_data_label) +
                        "</th></tr>" +
                        htmlString1 +
// date
                        "</table><p align = 'right'>" +
                        dateString +
                        "</p></div></body></html>";
        return result;
    }

    /**
     * The same page layout with inches as input data and section, diameter and kcmil as results.
     */
    private String buildInchFormulaHtml() {
        String data = getResources().getString(R.string.dm_mm_text) + " " + getResources().getString(R.string.avg_label);

        String htmlString2 = "<tr><td>" + getResources().getString(R.string.dm_mm_slabel) + "</td><td style ='width:35%;'>" + sectionEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_dlabel) + "</td><td style ='width:35%;'>" + diameterEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_kcmillabel) + "</td><td style ='width:35%;'>" + kcmilEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + data + "</td><td style ='width:35%;'>" + avgSpinner.getSelectedItem().toString() + "</td></tr>";

        String htmlString1 = "<tr><td>" + getResources().getString(R.string.dm_mm_inchlabel) + "</td><td style ='width:35%;'>" + inchesEdit.getText().toString() + "</td></tr>";

        String cssString = loadReportText();
        String dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance()
                .getTime());

        String mString = "<!doctype html>" + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "");

        String result =
// HTML headers
                mString + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' " +
                        "content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                        "<style type='text/css'>" +
                        cssString +
                        "</style></head>" +
// opening body tag
                        "<body><div class='content'><p align='center'><i>" +
                        getResources().getString(R.string.section_formlabel) +
                        "</i></p>" +
// description
                        "<p dir = 'ltr' style ='padding-left:8px;'>D = √(S * 4 / 3.14159)<br/>S = (D² * 3.14159) / 4" +
                        "<br/>kcmil = D / 0.506707479" +
                        "</p>" +
                        // first table
                        "<table width=100%><tr><th  colspan = 2 >" +
                        getResources().getString(R.string.res_calc_label) +
                        "</th></tr>" +
                        htmlString2 +
                        "</table><p></p>" +
// second table
                        "<table width=100%><tr><th  colspan = 2 >" +
                        getResources().getString(R.string.res_data_label) +
                        "</th></tr>" +
                        htmlString1 +
// date
                        "</table><p align = 'right'>" +
                        dateString +
                        "</p></div></body></html>";
        return result;
    }

    /**
     * Converts the section field's mm² value to a mm diameter with diameterFromArea; the section
     * watcher writes the result into diameterEdit.
     */
    private String getClipboardText() {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(sectionEdit.getText().toString());
        } catch (Exception e){
            return res;
        }
        d = converter.diameterFromArea(d);
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }
    /**
     * Same arithmetic as diameterToKcmil but on a passed string; used for a spinner pick, where
     * the table diameter is the source because there is no kcmil table.
     */
    private String diameterStringToKcmil(String s) {
        String res = "";
        double d;
        try {
            d = Double.parseDouble(s);
        } catch (Exception e){
            return res;
        }
        d = converter.areaFromDiameter(d) / 0.506707479;
        res = NumberFormatter.formatValue(d, 5);

        return res;
    }
    /**
     * Returns the spinner position whose table diameter is nearest to the given mm value, scanning
     * diametersMm from its largest entry down. An empty or unparsable string returns 0, the "none"
     * entry.
     */
    private int findAwgIndex(String s) {
        int position = 0;
        double d;
        try {
            d = Double.parseDouble(s);
        } catch (Exception e){
            return position;
        }

        // A value of 0 or above 40 mm keeps position 0; values between 35.92 and 40 fall into the
        // first-entry branch below.
        if(!(d == 0 || d > 40)) {
            double toIter;

            for (int i = 1; i < diametersMm.length; i++) {
                double temp = 0;
                try {
                    toIter = Double.parseDouble(diametersMm[i]);
                    // temp is the previous, larger table diameter; it stays 0 at i == 1, where no
                    // larger neighbour exists.
                    if(i > 1) temp = Double.parseDouble(diametersMm[i - 1]);
                } catch (Exception e) {

                    return position;
                }
                //exact value  break it
                if (d == toIter) {
                    position = i;
                    break;
                    //between ranges process first and last ranges
                } else {
                    // Above the largest table diameter, 35.92, the first entry is taken.
                    if (i == 1 && d > toIter) {
                        position = i;
                        break;
                    }
                    // Below the smallest table diameter, 0.0799, the last entry is taken.
                    if (i == diametersMm.length - 1 && d < toIter) {
                        position = i;
                        break;
                    }
                }
                //between ranges
                if (i > 1 && d < temp && d > toIter) {
                    // Here temp > d > toIter, so both differences are negative and the test picks
                    // i when d lies nearer toIter and i - 1 otherwise, with ties going to the
                    // larger wire. Example: d = 5.0 lies between 5.189 at index 24 and 4.621 at
                    // index 25; at i = 25, -0.379 > -0.189 is false, so 24 is returned. With d =
                    // 4.7, -0.079 > -0.489 holds and 25 is returned.
                    if ((toIter - d) > (d - temp)) {
                        position = i;
                        break;
                    } else {
                        position = --i;
                        break;
                    }
                }
            }
        }
        return position;
    }

    /**
     * Report for a spinner pick: all four fields appear as results and the AWG label alone as
     * input data, with no formula paragraph.
     */
    private String buildAllReportHtml() {
        String htmlString2 = "<tr><td>" + getResources().getString(R.string.dm_mm_slabel) + "</td><td style ='width:35%;'>" + sectionEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_dlabel) + "</td><td style ='width:35%;'>" + diameterEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_kcmillabel) + "</td><td style ='width:35%;'>" + kcmilEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.dm_mm_inchlabel) + "</td><td style ='width:35%;'>" + inchesEdit.getText().toString() + "</td></tr>";

        String htmlString1 = "<tr><td>" + getResources().getString(R.string.avg_label) + "</td><td style ='width:35%;'>" + avgSpinner.getSelectedItem().toString() + "</td></tr>";

        String cssString = loadReportText();
        String dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance()
                .getTime());

        String mString = "<!doctype html>" + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "");

        String result =
// HTML headers
                mString + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' " +
                        "content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                        "<style type='text/css'>" +
                        cssString +
                        "</style></head>" +
// opening body tag
                        "<body><div class='content'><p align='center'><i>" +
                        getResources().getString(R.string.section_formlabel) +
                        "</i></p>" +
// first table
                        "<table width=100%><tr><th  colspan = 2 >" +
                        getResources().getString(R.string.res_calc_label) +
                        "</th></tr>" +
                        htmlString2 +
                        "</table><p></p>" +
// second table
                        "<table width=100%><tr><th  colspan = 2 >" +
                        getResources().getString(R.string.res_data_label) +
                        "</th></tr>" +
                        htmlString1 +
// date
                        "</table><p align = 'right'>" +
                        dateString +
                        "</p></div></body></html>";
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the inherited layoutId before the view is created and opens the preferences file;
        // no view is touched here because the views are only bound in onActivityCreated.
        super.onCreate(savedInstanceState);
        layoutId = R.layout.convert_wire_size;
        prefs26 = getActivity().getSharedPreferences(getString(R.string.mmdmsave_name),
                Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        // Runs after onActivityCreated, so the views are bound. The texts are restored first, and
        // their watchers may move the spinner and change avgText; the saved spinner position and
        // avgText visibility are applied afterwards so the saved state wins, and focus is restored
        // last so the flags match the saved et_sel.
        super.onStart();
        sectionEdit.setText(prefs26.getString("s", ""));
        diameterEdit.setText(prefs26.getString("d", ""));
        inchesEdit.setText(prefs26.getString("i", ""));
        kcmilEdit.setText(prefs26.getString("k", ""));
        avgSpinner.setSelection(prefs26.getInt("sp_pos", 0));
        int index = prefs26.getInt("et_sel", 0);
        if (prefs26.getBoolean("txt_visible", false)) avgText.setVisibility(View.VISIBLE);
        else avgText.setVisibility(View.INVISIBLE);
        focusField(index);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read once here; the More listener checks it at click time.
        if (getResources().getBoolean(R.bool.has_three_panes)) threePanes = true;

        View view = getView();
        assert view != null;

        // The Clear and More listeners are only invoked on a click, after the rest of this method
        // has bound the fields they use.
        Button b = (Button) getView().findViewById(R.id.button_clear);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edited is cleared before the spinner is moved to 0 so the selection callback
                // does not write table values; the setText("") calls fire the watchers, which hide
                // avgText as the text becomes empty.
                edited = false;
                inchesEdit.setText("");
                kcmilEdit.setText("");
                sectionEdit.setText("");
                diameterEdit.setText("");
                avgSpinner.setSelection(0);
                avgText.setVisibility(View.INVISIBLE);

                // Focus and flag 0 go back to the section field, the same state getFocusedIndex
                // assumes by default.
                sectionEdit.requestFocus();
                focusInputByTag(0);

            }
        });

        // enable More button
        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Enabled unconditionally here; from the first text change in any field, updateButtonState
        // controls it.
        moreButton.setEnabled(true);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a three-pane layout the report opens in a CommentFragment that replaces the
                // calculation pane and is added to the back stack, so Back returns to the
                // converter; otherwise MainCalcActivity is started with the same datacalc and app
                // extras plus catIndex 41.
                if (threePanes) {
                    CommentFragment fragment = new CommentFragment();
                    Bundle bundle1 = new Bundle();
                    // The HTML is built at click time, so it reflects the current fields and the
                    // last edited input.
                    bundle1.putString("datacalc", buildReportHtml());
                    bundle1.putString("app", getResources().getString(R.string.dm_mm_name));
                    fragment.setArguments(bundle1);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, fragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.dm_mm_name));
                    startActivity(intent);
                }
            }
        });

        avgText = (TextView) getView().findViewById(R.id.text_avg);

        fakeEdit = (ElMyEdit) getView().findViewById(R.id.fake);


        sectionEdit = (ElMyEdit) getView().findViewById(R.id.et_converter_section);
        // TYPE_NULL keeps the system input method from editing the field; touches go to the
        // inherited keyTouchListener instead.
        sectionEdit.setInputType(InputType.TYPE_NULL);
        sectionEdit.setOnTouchListener(keyTouchListener);
        sectionEdit.setOnFocusChangeListener(focusListener);

        diameterEdit = (ElMyEdit) getView().findViewById(R.id.et_converter_diameter);
        diameterEdit.setInputType(InputType.TYPE_NULL);
        diameterEdit.setOnTouchListener(keyTouchListener);
        diameterEdit.setOnFocusChangeListener(focusListener);

        sectionEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any field being emptied hides avgText, whichever field it is.
                if (s.length() == 0)
                    avgText.setVisibility(View.INVISIBLE);
                // Only the field being edited propagates. The three setText calls below fire the
                // other watchers, but those fields are not focused, so they do not write back and
                // no loop forms.
                if (sectionEdit.isFocused()) {
                    diameterEdit.setText(getClipboardText());
                    kcmilEdit.setText(sectionToKcmil());
                    inchesEdit.setText(sectionToInches());
                    // Marks section as the last edited input, which picks the report and the saved
                    // et_sel.
                    focusInputByTag(0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including those written by other watchers, so the More
                // button follows all four fields.
                updateButtonState();
            }
        });

        diameterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0)
                    avgText.setVisibility(View.INVISIBLE);
                if (diameterEdit.isFocused()) {
                    sectionEdit.setText(diameterToSection());
                    kcmilEdit.setText(diameterToKcmil());
                    inchesEdit.setText(diameterToInches());
                    focusInputByTag(1);
                }
                // Runs on every diameter change, typed or written by another watcher. edited is
                // cleared before the spinner moves so onItemSelected does not overwrite the fields
                // with table values; the spinner shows the nearest AWG and avgText stays visible
                // while a diameter is present.
                edited = false;
                int position = findAwgIndex(s.toString());
                avgSpinner.setSelection(position);
                avgText.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });

        kcmilEdit = (ElMyEdit) getView().findViewById(R.id.et_converter_kcmil);
        kcmilEdit.setInputType(InputType.TYPE_NULL);
        kcmilEdit.setOnTouchListener(keyTouchListener);
        kcmilEdit.setOnFocusChangeListener(focusListener);

        kcmilEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0)
                    avgText.setVisibility(View.INVISIBLE);

                // Same focus guard as the section watcher; a typed kcmil value feeds section,
                // diameter and inches.
                if (kcmilEdit.isFocused()) {
                    sectionEdit.setText(kcmilToSection());
                    diameterEdit.setText(kcmilToDiameter());
                    inchesEdit.setText(kcmilToInches());
                    focusInputByTag(2);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });

        inchesEdit = (ElMyEdit) getView().findViewById(R.id.et_converter_inches);
        inchesEdit.setInputType(InputType.TYPE_NULL);
        inchesEdit.setOnTouchListener(keyTouchListener);
        inchesEdit.setOnFocusChangeListener(focusListener);

        inchesEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0)
                    avgText.setVisibility(View.INVISIBLE);
                // Same focus guard; a typed inch value feeds section, diameter and kcmil, and flag
                // 3 marks inches as the input.
                if (inchesEdit.isFocused()) {
                    sectionEdit.setText(inchesToSection());
                    diameterEdit.setText(inchesToDiameter());
                    kcmilEdit.setText(inchesToKcmil());
                    focusInputByTag(3);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });

        // Each field gets its own DecimalInputFilter instance; setFilters replaces any filters the
        // field already had.
        sectionEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});

        diameterEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        kcmilEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        inchesEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});

        avgSpinner = (ElMySpinner) getView().findViewById(R.id.sp_converter_avg);
        // The adapter is built over awgNames, so spinner positions index the three value tables
        // directly.
        ArrayAdapter<String> adapter1 = new StringArrayAdapter(getActivity(),
                awgNames);

        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);

        avgSpinner.setAdapter(adapter1);
        avgSpinner.setOnTouchListener(consumeTouchListener);
        avgSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int pos,
                    long id) {

                // Only a selection made while the inherited edited flag is set fills the fields;
                // the setSelection calls in the diameter watcher and in Clear are preceded by
                // edited = false.
                if (edited) {
                    sectionEdit.setText(sectionsMm2[pos]);
                    // Writing diameterEdit fires the diameter watcher, which finds an exact match
                    // in the table, reselects the same position and clears edited.
                    diameterEdit.setText(diametersMm[pos]);

                    inchesEdit.setText(diametersInch[pos]);
                    // kcmil from string of mm diameter
                    kcmilEdit.setText(diameterStringToKcmil(diametersMm[pos]));

                    // Must follow the setText calls: the diameter watcher has just made avgText
                    // visible, and a hand pick hides it.
                    avgText.setVisibility(View.INVISIBLE);
                    hideKeyboard();
                    // Focus moves to fakeEdit so no input field is focused, and flag 4 makes the
                    // report treat the AWG pick as the input.
                    fakeEdit.requestFocus();
                    fakeEdit.setSelection(fakeEdit.getText().length());
                    focusInputByTag(4);
                }
                }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Sets only the flag at id and clears the rest; an id outside 0 to 4 clears them all, and
     * getFocusedIndex then returns 0.
     */
    private void focusInputByTag(int id) {
        for (int i = 0; i < focusFlags.length; i++) {

            if (i == id)
                focusFlags[i] = true;
            else
                focusFlags[i] = false;
        }
    }

    /**
     * Restores focus from a saved index and puts the cursor at the end of the text, with no cursor
     * move for fakeEdit. An index outside 0 to 4 does nothing and leaves the flags unchanged.
     */
    private void focusField(int index) {
        switch (index) {
            case 0: {
                sectionEdit.requestFocus();
                sectionEdit.setSelection(sectionEdit.getText().length());
                focusInputByTag(0);
                break;
            }
            case 1: {
                diameterEdit.requestFocus();
                diameterEdit.setSelection(diameterEdit.getText().length());
                focusInputByTag(1);
                break;
            }
            case 2: {
                kcmilEdit.requestFocus();
                kcmilEdit.setSelection(kcmilEdit.getText().length());
                focusInputByTag(2);
                break;
            }
            case 3: {
                inchesEdit.requestFocus();
                inchesEdit.setSelection(inchesEdit.getText().length());
                focusInputByTag(3);
                break;
            }
            case 4: {
                fakeEdit.requestFocus();
                focusInputByTag(4);
                break;
            }
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        // Saves the state that onStart reads back; apply() commits to the in-memory preferences at
        // once and writes to disk in the background.
        SharedPreferences.Editor ed = prefs26.edit();

        ed.putString("s", sectionEdit.getText().toString());
        ed.putString("d", diameterEdit.getText().toString());
        ed.putString("i", inchesEdit.getText().toString());
        ed.putString("k", kcmilEdit.getText().toString());
        ed.putInt("sp_pos",avgSpinner.getSelectedItemPosition());
        // et_sel holds the last edited input recorded in focusFlags, which is not necessarily the
        // view that has focus now.
        ed.putInt("et_sel", getFocusedIndex());

        if (avgText.getVisibility() == View.VISIBLE) {
            ed.putBoolean("txt_visible", true);
        } else{
            ed.putBoolean("txt_visible", false);
        }
        ed.apply();
    }
}
