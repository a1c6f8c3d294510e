/*
 * Shows a wire size converter in which four drop-down lists are tied to four parallel tables: AWG
 * gauge, cross-section area, diameter in millimetres and diameter in inches. Choosing an entry in
 * any list moves the other three to the same index. Touching a list marks it as the chosen one in
 * a shared flag array, and that mark decides which value an HTML report shows as the result and
 * which three it lists as inputs. The report is built when the button is pressed, styled with CSS
 * read from a raw resource picked by the theme preference, and shown either in a fragment inside
 * this activity or in a separate activity. The four list positions and the marked list are
 * restored from private preferences in onStart and saved again in onPause.
 */
package buba.electric.mobileelectrician.convert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Holds no conversion arithmetic: every result is a lookup of the same index across the four
 * string tables below, so those tables must keep the same length and order.
 */
public class AwgConverterFragment extends Fragment {
    /**
     * AWG labels from the largest to the smallest conductor, 60 entries; index i here matches
     * index i in sectionAreas, diametersMm and diametersInch, for example index 20 is AWG 1, 42.41
     * mm², 7.348 mm and 0.2893 inch.
     */
    String[] awgSizes = {
            "AWG 13.7/0",
            "AWG 13.1/0",
            "AWG 12.4/0",
            "AWG 11.7/0",
            "AWG 10.7/0",
            "AWG 10.2/0",
            "AWG 9.7/0",
            "AWG 9.5/0",
            "AWG 9.2/0",
            "AWG 8.5/0",
            "AWG 7.7/0",
            "AWG 7.3/0",
            "AWG 6.7/0",
            "AWG 6.2/0",
            "AWG 5.5/0",
            "AWG 4.7/0",
            "AWG 4/0",
            "AWG 3/0",
            "AWG 2/0",
            "AWG 1/0",
            "AWG 1",
            "AWG 2",
            "AWG 3",
            "AWG 4",
            "AWG 5",
            "AWG 6",
            "AWG 7",
            "AWG 8",
            "AWG 9",
            "AWG 10",
            "AWG 11",
            "AWG 12",
            "AWG 13",
            "AWG 14",
            "AWG 15",
            "AWG 16",
            "AWG 17",
            "AWG 18",
            "AWG 19",
            "AWG 20",
            "AWG 21",
            "AWG 22",
            "AWG 23",
            "AWG 24",
            "AWG 25",
            "AWG 26",
            "AWG 27",
            "AWG 28",
            "AWG 29",
            "AWG 30",
            "AWG 31",
            "AWG 32",
            "AWG 33",
            "AWG 34",
            "AWG 35",
            "AWG 36",
            "AWG 37",
            "AWG 38",
            "AWG 39",
            "AWG 40"
    };

    /**
     * Cross-section areas in the order of awgSizes, 60 entries; adding or removing an entry in
     * only this table would shift every later row out of step with the other three, so the synced
     * spinners would show values from different rows.
     */
    String[] sectionAreas = {
            "1013.4 mm²",
            "886.7 mm²",
            "760.1 mm²",
            "633.4 mm²",
            "506.7 mm²",
            "456.4 mm²",
            "405.4 mm²",
            "380.03 mm²",
            "354.7 mm²",
            "304.02 mm²",
            "253.4 mm²",
            "228.02 mm²",
            "202.7 mm²",
            "177.3 mm²",
            "152 mm²",
            "126.7 mm²",
            "107.2 mm²",
            "85 mm²",
            "67.43 mm²",
            "53.5 mm²",
            "42.41 mm²",
            "33.62 mm²",
            "26.7 mm²",
            "21.2 mm²",
            "16.8 mm²",
            "13.3 mm²",
            "10.5 mm²",
            "8.37 mm²",
            "6.63 mm²",
            "5.26 mm²",
            "4.17 mm²",
            "3.31 mm²",
            "2.62 mm²",
            "2.08 mm²",
            "1.65 mm²",
            "1.31 mm²",
            "1.04 mm²",
            "0.823 mm²",
            "0.653 mm²",
            "0.518 mm²",
            "0.41 mm²",
            "0.326 mm²",
            "0.258 mm²",
            "0.205 mm²",
            "0.162 mm²",
            "0.129 mm²",
            "0.102 mm²",
            "0.081 mm²",
            "0.0642 mm²",
            "0.0509 mm²",
            "0.0404 mm²",
            "0.0320 mm²",
            "0.0254 mm²",
            "0.0201 mm²",
            "0.0160 mm²",
            "0.0127 mm²",
            "0.0100 mm²",
            "0.00797 mm²",
            "0.00632 mm²",
            "0.00501 mm²"
    };

    /**
     * Diameters in millimetres, 60 entries, index-aligned with awgSizes.
     */
    String[] diametersMm = {
            "35.92 mm",
            "33.60 mm",
            "31.11 mm",
            "28.40 mm",
            "25.4 mm",
            "24.10 mm",
            "22.72 mm",
            "22.00 mm",
            "21.25 mm",
            "19.67 mm",
            "17.96 mm",
            "17.04 mm",
            "16.06 mm",
            "15.03 mm",
            "13.91 mm",
            "12.7 mm",
            "11.68 mm",
            "10.404 mm",
            "9.266 mm",
            "8.252 mm",
            "7.348 mm",
            "6.544 mm",
            "5.827 mm",
            "5.189 mm",
            "4.621 mm",
            "4.115 mm",
            "3.665 mm",
            "3.264 mm",
            "2.906 mm",
            "2.588 mm",
            "2.305 mm",
            "2.053 mm",
            "1.828 mm",
            "1.628 mm",
            "1.450 mm",
            "1.291 mm",
            "1.150 mm",
            "1.024 mm",
            "0.912 mm",
            "0.812 mm",
            "0.723 mm",
            "0.644 mm",
            "0.573 mm",
            "0.511 mm",
            "0.455 mm",
            "0.405 mm",
            "0.361 mm",
            "0.321 mm",
            "0.286 mm",
            "0.255 mm",
            "0.227 mm",
            "0.202 mm",
            "0.180 mm",
            "0.160 mm",
            "0.143 mm",
            "0.127 mm",
            "0.113 mm",
            "0.101 mm",
            "0.0897 mm",
            "0.0799 mm"
    };

    /**
     * Diameters in inches, 60 entries, index-aligned with the other three tables; the trailing
     * comma after the last entry adds no element.
     */
    String[] diametersInch = {
            "1.414 inch",
            "1.323 inch",
            "1.225 inch",
            "1.118 inch",
            "1.00 inch",
            "0.949 inch",
            "0.894 inch",
            "0.866 inch",
            "0.837 inch",
            "0.775 inch",
            "0.707 inch",
            "0.671 inch",
            "0.632 inch",
            "0.592 inch",
            "0.548 inch",
            "0.500 inch",
            "0.460 inch",
            "0.410 inch",
            "0.3648 inch",
            "0.3249 inch",
            "0.2893 inch",
            "0.2576 inch",
            "0.2294 inch",
            "0.2043 inch",
            "0.1819 inch",
            "0.1620 inch",
            "0.1443 inch",
            "0.1285 inch",
            "0.1144 inch",
            "0.1019 inch",
            "0.0907 inch",
            "0.0808 inch",
            "0.0720 inch",
            "0.0641 inch",
            "0.0571 inch",
            "0.0508 inch",
            "0.0453 inch",
            "0.0403 inch",
            "0.0359 inch",
            "0.0320 inch",
            "0.0285 inch",
            "0.0253 inch",
            "0.0226 inch",
            "0.0201 inch",
            "0.0179 inch",
            "0.0159 inch",
            "0.0142 inch",
            "0.0126 inch",
            "0.0113 inch",
            "0.0100 inch",
            "0.00893 inch",
            "0.00795 inch",
            "0.00708 inch",
            "0.00630 inch",
            "0.00561 inch",
            "0.00500 inch",
            "0.00445 inch",
            "0.00397 inch",
            "0.00353 inch",
            "0.00314 inch",
    };


    /**
     * Private preferences file named by convwiresave_name, opened in onCreateView and used by
     * onStart and onPause to keep the four positions and the marked spinner.
     */
    private SharedPreferences prefs;
    /**
     * Result labels, filled from the four spinners only by the AWG spinner's listener.
     */
    private TextView resultAvgText;
    private TextView resultMm2Text;
    private TextView resultMmText;
    private TextView resultInText;
    /**
     * Null until onCreateView looks them up; onStart, onPause and the report builders use these
     * spinners without checks, so they rely on onCreateView having run first.
     */
    private ElMySpinner awgSpinner = null;
    private ElMySpinner sectionSpinner = null;
    private ElMySpinner diameterMmSpinner = null;
    private ElMySpinner diameterInSpinner = null;
    /**
     * Set from the has_three_panes resource; when true, the report button shows the report in this
     * activity instead of starting a new one.
     */
    private boolean threePanes =  false;

    /**
     * All false until select is first called; select with 0 to 3 leaves exactly one entry true, in
     * the order AWG, area, mm diameter, inch diameter, matching the cases of buildReport.
     */
    private boolean selectedFlags[] = {false, false, false, false}; //выбран


    /**
     * Shared by all four spinners: whichever one the user touches becomes the marked spinner, so
     * the report shows its value as the result. Marking happens on touch, so the setSelection
     * calls the listeners make to sync the other spinners do not move the mark.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (view.getId()) {
                case R.id.convert_avg:
                    select(0);
                    break;
                case R.id.convert_mm2:
                    select(1);
                    break;
                case R.id.convert_mm:
                    select(2);
                    break;
                case R.id.convert_in:
                    select(3);
                    break;
                // Touches from any other view leave the flags as they are.
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the spinner still handles the touch
            // and opens its list.
            return false;
        }
    };

    /**
     * Reads a raw resource as text and returns an empty string if reading fails, so the report
     * then gets an empty style block rather than no report.
     */
    private String readRawResource(Context context, int Id) {
        InputStream inputStream = context.getResources().openRawResource(Id);
        InputStreamReader in_s = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(in_s, 8192);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            // readLine drops each line terminator and the loop puts a '\n' back after every line,
            // including the last, so the CSS keeps its line breaks.
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return "";
        } finally {
            // The reader is closed on both the normal and the failing path; an error while closing
            // is ignored because the text is already built or already discarded.
            try {
                buffreader.close();
            } catch (IOException e) {
            }
        }
        return text.toString();
    }

    /**
     * Picks the report builder for the marked spinner. With no flag set, selectedIndex returns 0
     * and the AWG report is built; selectedIndex only returns 0 to 3 with the four-element flag
     * array, so the default branch is not reached.
     */
    private String buildReport() {
        String out;
        switch (selectedIndex()) {
            case 0:
                out = buildReportAvg();
                break;
            case 1:
                out = buildReportSection();
                break;
            case 2:
                out = buildReportMm();
                break;
            case 3:
                out = buildReportInch();
                break;
            default:
                out = "";
                break;
        }

        return out;
    }

    /**
     * Builds the report for the AWG spinner: area and both diameters go in the input table, and
     * the AWG label goes in the result table. It reads all four spinners' current items, so each
     * spinner must have a selected item. The other three builders use the same page layout with a
     * different spinner moved to the result row.
     */
    private String buildReportAvg() {
        String str1 = "";
        String str_datainp = "<tr><td>" + getResources().getString(R.string.section_label) + "</td><td style ='width:35%;'>" +
                sectionSpinner.getSelectedItem().toString() + "</td></tr><tr><td>" +
                getResources().getString(R.string.diametr_label) + "</td><td style ='width:35%;'>" + diameterMmSpinner.getSelectedItem().toString() + "</td></tr><tr><td>"
                + getResources().getString(R.string.inch_label) + "</td><td style ='width:35%;'>" + diameterInSpinner.getSelectedItem().toString() + "</td></tr>";
        String str_dataout = "<tr><td>" + getResources().getString(R.string.avg_label) +
                "</td><td style ='width:35%;'>" + awgSpinner.getSelectedItem().toString() + "</td></tr>";
        // CSS text chosen by theme, inlined into the page's style element.
        String appTheme = loadThemeCss();
        DateFormat df = DateFormat.getDateTimeInstance();
        Calendar cal = Calendar.getInstance();
        // Timestamp in the device's default locale format, shown right-aligned under the tables.
        String datetime = df.format(cal.getTime());
        // 1: right-to-left layout direction
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            // Inserted before the lower-case html tag, so a right-to-left view yields a page that
            // begins with an extra html element carrying dir='rtl'.
            str1 = "<HTML dir='rtl'>";
        }
        // Page layout: a centred italic title, the input table under res_calc_label, the result
        // table under res_data_label, then the timestamp.
        String htmlPage1 = "<!doctype html>" + str1 +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" +
                appTheme +
                "</style>" +
                "</head><body><div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.awgform_label) + "</i></p>" +
                "<table width=100%>" + "<tr>" + "<th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + str_datainp + "</table>" +
                "<p></p>" + "<table width=100%>" + "<tr>" + "<th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + str_dataout + "</table>" +
                "<p align = 'right'>" + datetime + "</p>" +
                "</div></body></html>";

        return htmlPage1;
    }

    /**
     * Same page as buildReportAvg, with the area as the result and AWG and both diameters as the
     * inputs.
     */
    private String buildReportSection() {
        String str1 = "";
        String str_datainp = "<tr><td>" + getResources().getString(R.string.avg_label) + "</td><td style ='width:35%;'>" +
                awgSpinner.getSelectedItem().toString() + "</td></tr><tr><td>" +
                getResources().getString(R.string.diametr_label) + "</td><td style ='width:35%;'>" + diameterMmSpinner.getSelectedItem().toString() + "</td></tr><tr><td>"
                + getResources().getString(R.string.inch_label) + "</td><td style ='width:35%;'>" + diameterInSpinner.getSelectedItem().toString() + "</td></tr>";
        String str_dataout = "<tr><td>" + getResources().getString(R.string.section_label) +
                "</td><td style ='width:35%;'>" + sectionSpinner.getSelectedItem().toString() + "</td></tr>";
        String appTheme = loadThemeCss();
        DateFormat df = DateFormat.getDateTimeInstance();
        Calendar cal = Calendar.getInstance();
        String datetime = df.format(cal.getTime());
        // 1: right-to-left layout direction
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            str1 = "<HTML dir='rtl'>";
        }
        String htmlPage1 = "<!doctype html>" + str1 +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" +
                appTheme +
                "</style>" +
                "</head><body><div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.awgform_label) + "</i></p>" +
                "<table width=100%>" + "<tr>" + "<th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + str_datainp + "</table>" +
                "<p></p>" + "<table width=100%>" + "<tr>" + "<th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + str_dataout + "</table>" +
                "<p align = 'right'>" + datetime + "</p>" +
                "</div></body></html>";

        return htmlPage1;
    }

    /**
     * Same page with the millimetre diameter as the result; AWG, area and inch diameter are the
     * inputs.
     */
    private String buildReportMm() {
        String str1 = "";
        String str_datainp = "<tr><td>" + getResources().getString(R.string.avg_label) + "</td><td style ='width:35%;'>" +
                awgSpinner.getSelectedItem().toString() + "</td></tr><tr><td>" +
                getResources().getString(R.string.section_label) + "</td><td style ='width:35%;'>" + sectionSpinner.getSelectedItem().toString() + "</td></tr><tr><td>"
                + getResources().getString(R.string.inch_label) + "</td><td style ='width:35%;'>" + diameterInSpinner.getSelectedItem().toString() + "</td></tr>";
        String str_dataout = "<tr><td>" + getResources().getString(R.string.diametr_label) +
                "</td><td style ='width:35%;'>" + diameterMmSpinner.getSelectedItem().toString() + "</td></tr>";
        String appTheme = loadThemeCss();
        DateFormat df = DateFormat.getDateTimeInstance();
        Calendar cal = Calendar.getInstance();
        String datetime = df.format(cal.getTime());
        // 1: right-to-left layout direction
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            str1 = "<HTML dir='rtl'>";
        }
        String htmlPage1 = "<!doctype html>" + str1 +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" +
                appTheme +
                "</style>" +
                "</head><body><div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.awgform_label) + "</i></p>" +
                "<table width=100%>" + "<tr>" + "<th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + str_datainp + "</table>" +
                "<p></p>" + "<table width=100%>" + "<tr>" + "<th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + str_dataout + "</table>" +
                "<p align = 'right'>" + datetime + "</p>" +
                "</div></body></html>";

        return htmlPage1;
    }

    /**
     * Same page with the inch diameter as the result; AWG, area and millimetre diameter are the
     * inputs.
     */
    private String buildReportInch() {
        String str1 = "";
        String str_datainp = "<tr><td>" + getResources().getString(R.string.avg_label) + "</td><td style ='width:35%;'>" +
                awgSpinner.getSelectedItem().toString() + "</td></tr><tr><td>" +
                getResources().getString(R.string.section_label) + "</td><td style ='width:35%;'>" + sectionSpinner.getSelectedItem().toString() + "</td></tr><tr><td>"
                + getResources().getString(R.string.diametr_label) + "</td><td style ='width:35%;'>" + diameterMmSpinner.getSelectedItem().toString() + "</td></tr>";
        String str_dataout = "<tr><td>" + getResources().getString(R.string.inch_label) +
                "</td><td style ='width:35%;'>" + diameterInSpinner.getSelectedItem().toString() + "</td></tr>";
        String appTheme = loadThemeCss();
        DateFormat df = DateFormat.getDateTimeInstance();
        Calendar cal = Calendar.getInstance();
        String datetime = df.format(cal.getTime());
        // 1: right-to-left layout direction
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            str1 = "<HTML dir='rtl'>";
        }
        String htmlPage1 = "<!doctype html>" + str1 +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" +
                appTheme +
                "</style>" +
                "</head><body><div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.awgform_label) + "</i></p>" +
                "<table width=100%>" + "<tr>" + "<th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + str_datainp + "</table>" +
                "<p></p>" + "<table width=100%>" + "<tr>" + "<th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + str_dataout + "</table>" +
                "<p align = 'right'>" + datetime + "</p>" +
                "</div></body></html>";

        return htmlPage1;
    }

    /**
     * Returns the CSS for the report: the value th_dark of themes_preference selects the raw
     * resource report_dark, and any other value selects report. The resource is found by name at
     * run time, so renaming either raw file breaks the lookup without a compile error.
     */
    private String loadThemeCss() {
        String appTheme;
        SharedPreferences mprefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The inner call is the fallback for the outer one and reads the same key, so the
        // effective default when the key is absent is th_white.
        String theme = mprefs.getString("themes_preference", mprefs.getString("themes_preference", "th_white"));
        if (theme.equals("th_dark")) {
            appTheme = "report_dark";
        } else {
            appTheme = "report";
        }
        // Looked up by name and type in the fixed package; the id is 0 if no raw resource has that
        // name.
        int resID = getResources().getIdentifier(appTheme, "raw", "buba.electric.mobileelectrician");
        appTheme = readRawResource(getActivity(), resID);
        return appTheme;
    }

    /**
     * Returns the index of the first true flag, or 0 when all flags are false, so an unmarked
     * state reports as AWG. For flags {false, false, true, false} the loop stops at i = 2.
     */
    private int selectedIndex() {
        int len = selectedFlags.length;
        int selectedIdx = 0;
        for (int i = 0; i < len; i++) {
            if (selectedFlags[i]) {
                selectedIdx = i;
                break;
            }
        }
        return selectedIdx;
    }

    /**
     * Sets only the flag at value and clears the rest. A value outside 0 to 3 clears all four,
     * which selectedIndex then reads as 0. For select(1) the flags become {false, true, false,
     * false}.
     */
    private void select(int value) {
        int len = selectedFlags.length;
        for (int i = 0; i < len; i++) {
            selectedFlags[i] = (i == value);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle icicle) {
        // attachToRoot is false because the fragment manager adds the returned view to the parent
        // itself.
        View result = inflater.inflate(R.layout.convert_avg, parent, false);

        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        // Opened before onStart, which reads the saved positions from it.
        prefs = getActivity().getSharedPreferences(getString(R.string.convwiresave_name), Context.MODE_PRIVATE);

        {
            // The report button builds the HTML at the moment of the click, from whatever the
            // spinners and the marked flag hold then.
            Button button = result.findViewById(R.id.button_more);
            button.setEnabled(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On wide layouts the report replaces the calculation_fragment container in
                    // this activity and is put on the back stack, so Back returns to the
                    // converter.
                    if (threePanes) {
                        CommentFragment comment = new CommentFragment();
                        Bundle arguments = new Bundle();

                        String reportBody;

                        reportBody = buildReport();

                        // Both paths pass the HTML under datacalc and the title under app, so the
                        // receiver reads the same keys either way.
                        arguments.putString("datacalc", reportBody);
                        arguments.putString("app", getResources().getString(R.string.awgform_label));
                        comment.setArguments(arguments);
                        FragmentTransaction trans = getFragmentManager().beginTransaction();
                        trans.replace(R.id.calculation_fragment, comment);
                        trans.addToBackStack((String) null);
                        trans.commit();
                    } else {
                        String reportBody;
                        Intent intent = new Intent(getActivity(),
                                MainCalcActivity.class);
                        // catIndex travels with the report extras to MainCalcActivity.
                        intent.putExtra("catIndex", 41);
                        reportBody = buildReport();

                        intent.putExtra("datacalc", reportBody);

                        intent.putExtra("app", getResources().getString(R.string.awgform_label));
                        startActivity(intent);
                    }
                }
            });
        }
        // Looked up before the spinners are wired, so updateResults can write to these labels when
        // the first selection event arrives.
        resultAvgText = result.findViewById(R.id.conv_res_avg);
        resultMm2Text = result.findViewById(R.id.conv_res_mm2);
        resultMmText = result.findViewById(R.id.conv_res_mm);
        resultInText = result.findViewById(R.id.conv_res_in);

        {
            // Each of the four blocks binds one table to one spinner with the same adapter,
            // dropdown layout and shared touch listener; because the tables share one order, a
            // single position serves all four.
            awgSpinner = result.findViewById(R.id.convert_avg);
            ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(), awgSizes);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            awgSpinner.setAdapter(adapter);
            awgSpinner.setOnTouchListener(touchListener);
            awgSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Copies each spinner's current item into its result label. It is called only from
                // this spinner's listener, so the labels refresh when the AWG spinner's selection
                // event fires.
                private void updateResults() {
                    String strAvg = awgSpinner.getSelectedItem().toString();
                    resultAvgText.setText(strAvg);
                    String strMm2 = sectionSpinner.getSelectedItem().toString();
                    resultMm2Text.setText(strMm2);
                    String strMm = diameterMmSpinner.getSelectedItem().toString();
                    resultMmText.setText(strMm);
                    String strIn = diameterInSpinner.getSelectedItem().toString();
                    resultInText.setText(strIn);
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Moves the other three spinners to the same row before reading them, so
                    // updateResults shows one consistent row; for example, position 20 gives AWG
                    // 1, 42.41 mm², 7.348 mm and 0.2893 inch.
                    sectionSpinner.setSelection(position);
                    diameterMmSpinner.setSelection(position);
                    diameterInSpinner.setSelection(position);
                    updateResults();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        {
            sectionSpinner = result.findViewById(R.id.convert_mm2);
            ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(), sectionAreas);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            sectionSpinner.setAdapter(adapter);
            sectionSpinner.setOnTouchListener(touchListener);
            sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Syncs the other three spinners to this row; the result labels change only
                    // when the AWG spinner's own listener runs for the new position.
                    awgSpinner.setSelection(position);
                    diameterMmSpinner.setSelection(position);
                    diameterInSpinner.setSelection(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        {
            diameterMmSpinner = result.findViewById(R.id.convert_mm);
            ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(), diametersMm);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            diameterMmSpinner.setAdapter(adapter);
            diameterMmSpinner.setOnTouchListener(touchListener);
            diameterMmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Same syncing as the area spinner, starting from the millimetre diameter.
                    sectionSpinner.setSelection(position);
                    awgSpinner.setSelection(position);
                    diameterInSpinner.setSelection(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        {
            diameterInSpinner = result.findViewById(R.id.convert_in);
            ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(), diametersInch);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            diameterInSpinner.setAdapter(adapter);
            diameterInSpinner.setOnTouchListener(touchListener);
            diameterInSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Same syncing, starting from the inch diameter.
                    sectionSpinner.setSelection(position);
                    diameterMmSpinner.setSelection(position);
                    awgSpinner.setSelection(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores each saved position, with 0 when nothing is stored yet. The four were saved
        // from synced spinners, so they normally name the same row.
        awgSpinner.setSelection(prefs.getInt("awg", 0));
        sectionSpinner.setSelection(prefs.getInt("mm2", 0));
        diameterMmSpinner.setSelection(prefs.getInt("mm", 0));
        diameterInSpinner.setSelection(prefs.getInt("inch", 0));
        // Restores the marked spinner; a stored index above 3 would clear every flag, and the
        // report would then fall back to AWG.
        select(prefs.getInt("sp_sel", 0));

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the state on every pause using the same keys that onStart reads; apply writes in
        // the background without blocking the pause.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("awg", awgSpinner.getSelectedItemPosition());
        ed.putInt("mm2", sectionSpinner.getSelectedItemPosition());
        ed.putInt("mm", diameterMmSpinner.getSelectedItemPosition());
        ed.putInt("inch", diameterInSpinner.getSelectedItemPosition());
        // Stores the marked index, or 0 when no spinner has been touched.
        ed.putInt("sp_sel", selectedIndex());
        ed.apply();
    }
}
