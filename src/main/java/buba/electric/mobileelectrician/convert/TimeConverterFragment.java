/*
 * Keeps six numeric fields (months, weeks, days, hours, minutes and seconds) converted into one
 * another, using a month of 730 hours. Typing in the focused field makes its watcher rewrite the
 * other five through fixed factors. The seconds value is also shown in timeText as a day, hour,
 * minute, second and millisecond breakdown. The last edited field is tracked in focusFlags, and it
 * is saved with all six texts to shared preferences in onPause and restored in onStart. The more
 * button builds an HTML report around that field and shows it in a CommentFragment in three-pane
 * layouts, or in MainCalcActivity otherwise.
 */
package buba.electric.mobileelectrician.convert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TimeConverterFragment extends ElectricKeyboardFragment {

    /**
     * Shows the breakdown that showDuration produces; its plain text also becomes the first row of
     * every report's result table.
     */
    private TextView timeText;
    /**
     * Enabled by updateButtonState only while all six fields hold text; opens the report.
     */
    private Button moreButton;
    /**
     * All six fields stay null until onActivityCreated finds them, so onStart, onPause and every
     * watcher depend on that lookup having run first.
     */
    private ElMyEdit monthEdit = null;
    private ElMyEdit weekEdit = null;
    private ElMyEdit dayEdit = null;
    private ElMyEdit hourEdit = null;
    private ElMyEdit minuteEdit = null;
    private ElMyEdit secondEdit = null;
    /**
     * Set from R.bool.has_three_panes and read by the more button to choose between an in-place
     * fragment and a new activity.
     */
    private boolean threePanes = false;
    // Marks which field the user edited last (month, week, day, hour, minute, second).
    private boolean[] focusFlags = new boolean[] {false, false, false, false, false, false};
    /**
     * A private preferences file named by R.string.conv_time_save_name, holding the six field
     * texts and the "et_sel" index.
     */
    private SharedPreferences prefs21;

    // Shows a millisecond duration as days, hours, minutes, seconds and milliseconds.
    private void showDuration(long time){
        // Labels in the same order as the diff slots, largest unit first; "ms" has no trailing
        // space, and trim later removes the space after the other labels.
        String[] unit = {"d ","h ","m ","s ","ms"};
        Long[] diff = new Long[unit.length];
        // A negative value throws; zero clears the text, so an empty or unparsable seconds field
        // blanks the display.
        if(time < 0){
            throw new RuntimeException("negative");
        }else if(time == 0){
            timeText.setText("");
        } else {
            // Each step takes the whole count of one unit and subtracts its milliseconds before
            // the next, smaller unit. For 90061001 ms: 1 d leaves 3661001, 1 h leaves 61001, 1 m
            // leaves 1001, 1 s leaves 1, giving 1 ms.
            diff[0] = TimeUnit.MILLISECONDS.toDays(time);
            time = time - TimeUnit.DAYS.toMillis(diff[0]);
            diff[1] = TimeUnit.MILLISECONDS.toHours(time);
            time = time - TimeUnit.HOURS.toMillis(diff[1]);
            diff[2] = TimeUnit.MILLISECONDS.toMinutes(time);
            time = time - TimeUnit.MINUTES.toMillis(diff[2]);
            diff[3] = TimeUnit.MILLISECONDS.toSeconds(time);
            time = time - TimeUnit.SECONDS.toMillis(diff[3]);
            // What remains is already under 1000 ms, so it is taken unchanged as the millisecond
            // count.
            diff[4] = TimeUnit.MILLISECONDS.toMillis(time);
            // Both conditions require a nonzero value, so any zero unit is skipped, not only
            // leading ones. 86400005 ms prints "1d 5ms", and 3600000 ms prints just "1h".
            boolean printedSomething = false;
            StringBuilder sb = new StringBuilder(64);
            for(int i = 0; i < unit.length; i++){
                if(!printedSomething && diff[i]!=0){
                    printedSomething = true;
                }
                if(printedSomething && diff[i]!=0){
                   sb.append(diff[i]).append(unit[i]);
                }
            }
            // Trim drops the trailing space, then each unit letter is wrapped in a colored font
            // tag. The inserted tag text contains none of d, h, m or s, so later replacements
            // never touch earlier tags. Both letters of "ms" are wrapped separately.
            String info = sb.toString().trim().replace("d", "<font color='#F57F17'>d</font>").
            replace("h", "<font color='#F57F17'>h</font>").
            replace("m", "<font color='#F57F17'>m</font>").
            replace("s", "<font color='#F57F17'>s</font>");

            // Html.fromHtml turns the font tags into colored spans before display.
            timeText.setText(Html.fromHtml(info));
        }
    }
    
    /**
     * Assigns the inherited layoutId to the convert_time layout and opens the preferences file
     * that onStart reads and onPause writes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                layoutId = R.layout.convert_time;

        prefs21 = getActivity().getSharedPreferences(getString(R.string.conv_time_save_name),Context.MODE_PRIVATE);

    }

    /**
     * onActivityCreated has already attached the watchers by now, so each restored setText fires
     * afterTextChanged. That refreshes the more button and, for the seconds field, the duration
     * text.
     */
    @Override
    public void onStart() {
        super.onStart();
        monthEdit.setText(prefs21.getString("month", ""));
        weekEdit.setText(prefs21.getString("week", ""));
        dayEdit.setText(prefs21.getString("day", ""));
        hourEdit.setText(prefs21.getString("hour", ""));
        // The key is spelled "minut" here and in onPause; both must match or the minutes value is
        // lost.
        minuteEdit.setText(prefs21.getString("minut", ""));
        secondEdit.setText(prefs21.getString("second", ""));
        // With nothing saved, the default 0 selects the month field.
        int selection = prefs21.getInt("et_sel", 0);
        // focusField moves focus and also resets focusFlags, so the report and the next save use
        // the restored field.
        focusField(selection);
    }

    /**
     * Like every converter below, it returns "" when the source text does not parse, for example
     * when it is empty, so clearing one field blanks the others. Otherwise it formats value times
     * 3600: 2 h gives 7200.
     */
    private String hourToSecond() {
        double vhod;
        try {
            vhod = Double.parseDouble(hourEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 3600,4);
    }
    /**
     * 2.2831E-5 is about 1/43800, the minutes in a 730 h month; 43800 min gives 0.9999978 before
     * formatting.
     */
    private String minuteToMonth() {
        double vhod;
        try {
            vhod = Double.parseDouble(minuteEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 2.2831E-5,4);
    }
    /**
     * 9.9206E-5 is about 1/10080, the minutes in a week; 10080 min gives 0.99999648 before
     * formatting.
     */
    private String minuteToWeek() {
        double vhod;
        try {
            vhod = Double.parseDouble(minuteEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 9.9206E-5,4);
    }
    /**
     * 0.000694444 is about 1/1440, the minutes in a day; 1440 min gives 0.99999936 before
     * formatting.
     */
    private String minuteToDay() {
        double vhod;
        try {
            vhod = Double.parseDouble(minuteEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 0.000694444,4);
    }
    /**
     * 0.016666667 is about 1/60; 90 min gives 1.50000003 before formatting.
     */
    private String minuteToHour() {
        double vhod;
        try {
            vhod = Double.parseDouble(minuteEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 0.016666667,4);
    }
    /**
     * Sixty seconds per minute: 2.5 min gives 150.
     */
    private String minuteToSecond() {
        double vhod;
        try {
            vhod = Double.parseDouble(minuteEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 60,4);
    }
    /**
     * Divides by 2628000, the seconds in the 730 h month, so 2628000 s gives 1.
     */
    private String secondToMonth() {
        double vhod;
        try {
            vhod = Double.parseDouble(secondEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod / 2628000,4);
    }
    /**
     * Divides by 604800, the seconds in a week, so 604800 s gives 1.
     */
    private String secondToWeek() {
        double vhod;
        try{
            vhod = Double.parseDouble(secondEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod / 604800,4);
    }
    /**
     * 1.1574E-5 is about 1/86400, the seconds in a day; 86400 s gives 0.9999936 before formatting.
     */
    private String secondToDay() {
        double vhod;
        try {
            vhod = Double.parseDouble(secondEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 1.1574E-5,4);
    }
    /**
     * 0.000277778 is about 1/3600; 3600 s gives 1.0000008 before formatting.
     */
    private String secondToHour() {
        double vhod;
        try {
            vhod = Double.parseDouble(secondEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 0.000277778,4);
    }
    /**
     * 0.016666667 is about 1/60; 120 s gives 2.00000004 before formatting.
     */
    private String secondToMinute() {
        double vhod;
        try {
            vhod = Double.parseDouble(secondEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 0.016666667,4);
    }
    /**
     * Returns the index of the first set flag, 0 to 5, falling back to 0 (month) when no flag is
     * set. It feeds the report choice and the saved "et_sel".
     */
    private int selectedIndex() {
        for (int i = 0; i < focusFlags.length; i++) {
            if (focusFlags[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Called from every field's afterTextChanged, so emptying any one field disables the more
     * button until all six hold text again.
     */
    private void updateButtonState() {
        if (monthEdit.getText().length() == 0 || weekEdit.getText().length() == 0 || dayEdit.getText().length() == 0 ||
                hourEdit.getText().length() == 0 || minuteEdit.getText().length() == 0 ||
                secondEdit.getText().length() == 0) {
            moreButton.setEnabled(false);
        } else {
            moreButton.setEnabled(true);
        }
    }

    /**
     * Dispatches on the recorded source field; since selectedIndex only returns 0 to 5, one branch
     * always runs.
     */
    private String buildResultHtml() {
        String body = "";
        switch (selectedIndex()) {
            case 0:
                body = buildMonthReport();
                break;
            case 1:
                body = buildWeekReport();
                break;
            case 2:
                body = buildDayReport();
                break;
            case 3:
                body = buildHourReport();
                break;
            case 4:
                body = buildMinuteReport();
                break;
            case 5:
                body = buildSecondReport();
                break;
        }
        return body;
    }

    /**
     * Month report: the month field goes into the input-data table, and the duration text plus the
     * other five fields go into the results table. A fixed list of each unit's value in months is
     * shown above.
     */
    private String buildMonthReport() {
        String calcBody = "<tr><td colspan = 2 align='center'><strong>" + timeText.getText().toString() + "</strong></td></tr>" +
                "<tr><td>" + getResources().getString(R.string.week_label) + "</td><td style ='width:35%;'>" + weekEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.day_label) + "</td><td style ='width:35%;'>" + dayEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.hour_label) + "</td><td style ='width:35%;'>" + hourEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.minut_label) + "</td><td style ='width:35%;'>" + minuteEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.second_label) + "</td><td style ='width:35%;'>" + secondEdit.getText().toString() + "</td></tr>";
        // The input-data table has this single row, holding the field the user typed in.
        String vhodBody = "<tr><td>" + getResources().getString(R.string.month_label) + "</td><td style ='width:35%;'>" + monthEdit.getText().toString() + "</td></tr>";
        // The returned text is placed inline inside the style element of the page head.
        String css = loadReportText();
        // The current date and time in the default locale's format, printed right-aligned at the
        // bottom of the page.
        String data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // ViewCompat reports 1 for a right-to-left layout direction, which adds a dir='rtl'
        // element ahead of the html tag.
        int rtl = ViewCompat.getLayoutDirection(getView());
        return "<!doctype html>" +
                ((rtl == 1) ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                "<style type='text/css'>" + css + "</style></head>" +
                "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.convert_time_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>1 week = 0.230136986 month" + "<br/>1 d = 0.032876712  month" + "<br/>1 h = 0.001369863 month" +
                "<br/>1 min = 0.000022831 month" + "<br/>1 s = 0.000000381 month</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + calcBody + "</table>" +
                "<p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + vhodBody + "</table>" +
                "<p align = 'right'>" + data + "</p></div></body></html>";
    }

    /**
     * Same page as the month report, with the week field as input and the reference lines given in
     * weeks, for example 1 month = 4.345238095 week, which is 730/168.
     */
    private String buildWeekReport() {
        String calcBody = "<tr><td colspan = 2 align='center'><strong>" + timeText.getText().toString() + "</strong></td></tr>" +
                "<tr><td>" + getResources().getString(R.string.month_label) + "</td><td style ='width:35%;'>" + monthEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.day_label) + "</td><td style ='width:35%;'>" + dayEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.hour_label) + "</td><td style ='width:35%;'>" + hourEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.minut_label) + "</td><td style ='width:35%;'>" + minuteEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.second_label) + "</td><td style ='width:35%;'>" + secondEdit.getText().toString() + "</td></tr>";
        String vhodBody = "<tr><td>" + getResources().getString(R.string.week_label) + "</td><td style ='width:35%;'>" + weekEdit.getText().toString() + "</td></tr>";
        String css = loadReportText();
        String data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        int rtl = ViewCompat.getLayoutDirection(getView());
        return "<!doctype html>" +
                ((rtl == 1) ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                "<style type='text/css'>" + css + "</style></head>" +
                "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.convert_time_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>1 month = 4.345238095 week" + "<br/>1 d = 0.142857143 week" + "<br/>1 h = 0.005952381 week" +
                "<br/>1 min = 0.000099206 week" + "<br/>1 s = 0.000001653 week</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + calcBody + "</table>" +
                "<p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + vhodBody + "</table>" +
                "<p align = 'right'>" + data + "</p></div></body></html>";
    }

    /**
     * Day variant: the day field is the input, and the reference lines are in days, with 1 month =
     * 30.416666667 day, which is 730/24.
     */
    private String buildDayReport() {
        String calcBody = "<tr><td colspan = 2 align='center'><strong>" + timeText.getText().toString() + "</strong></td></tr>" +
                "<tr><td>" + getResources().getString(R.string.month_label) + "</td><td style ='width:35%;'>" + monthEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.week_label) + "</td><td style ='width:35%;'>" + weekEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.hour_label) + "</td><td style ='width:35%;'>" + hourEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.minut_label) + "</td><td style ='width:35%;'>" + minuteEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.second_label) + "</td><td style ='width:35%;'>" + secondEdit.getText().toString() + "</td></tr>";
        String vhodBody = "<tr><td>" + getResources().getString(R.string.day_label) + "</td><td style ='width:35%;'>" + dayEdit.getText().toString() + "</td></tr>";
        String css = loadReportText();
        String data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        int rtl = ViewCompat.getLayoutDirection(getView());
        return "<!doctype html>" +
                ((rtl == 1) ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                "<style type='text/css'>" + css + "</style></head>" +
                "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.convert_time_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>1 month = 30.416666667 day" + "<br/>1 week = 7 day" + "<br/>1 h = 0.041666667 day" +
                "<br/>1 min = 0.000694444 day" + "<br/>1 s = 0.000011574 day</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + calcBody + "</table>" +
                "<p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + vhodBody + "</table>" +
                "<p align = 'right'>" + data + "</p></div></body></html>";
    }

    /**
     * Hour variant: the hour field is the input, and the reference lines are in hours, with 1
     * month = 730 hour, the month used by every converter.
     */
    private String buildHourReport() {
        String calcBody = "<tr><td colspan = 2 align='center'><strong>" + timeText.getText().toString() + "</strong></td></tr>" +
                "<tr><td>" + getResources().getString(R.string.month_label) + "</td><td style ='width:35%;'>" + monthEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.week_label) + "</td><td style ='width:35%;'>" + weekEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.day_label) + "</td><td style ='width:35%;'>" + dayEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.minut_label) + "</td><td style ='width:35%;'>" + minuteEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.second_label) + "</td><td style ='width:35%;'>" + secondEdit.getText().toString() + "</td></tr>";
        String vhodBody = "<tr><td>" + getResources().getString(R.string.hour_label) + "</td><td style ='width:35%;'>" + hourEdit.getText().toString() + "</td></tr>";
        String css = loadReportText();
        String data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        int rtl = ViewCompat.getLayoutDirection(getView());
        return "<!doctype html>" +
                ((rtl == 1) ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                "<style type='text/css'>" + css + "</style></head>" +
                "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.convert_time_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>1 month = 730 hour" + "<br/>1 week = 168 hour" + "<br/>1 day = 24 hour" +
                "<br/>1 min = 0.016666667 hour" + "<br/>1 s = 0.000277778 hour</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + calcBody + "</table>" +
                "<p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + vhodBody + "</table>" +
                "<p align = 'right'>" + data + "</p></div></body></html>";
    }

    /**
     * Minute variant: the minute field is the input, and the reference lines are in minutes, with
     * 1 month = 43800 minute (730 × 60).
     */
    private String buildMinuteReport() {
        String calcBody = "<tr><td colspan = 2 align='center'><strong>" + timeText.getText().toString() + "</strong></td></tr>" +
                "<tr><td>" + getResources().getString(R.string.month_label) + "</td><td style ='width:35%;'>" + monthEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.week_label) + "</td><td style ='width:35%;'>" + weekEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.day_label) + "</td><td style ='width:35%;'>" + dayEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.hour_label) + "</td><td style ='width:35%;'>" + hourEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.second_label) + "</td><td style ='width:35%;'>" + secondEdit.getText().toString() + "</td></tr>";
        String vhodBody = "<tr><td>" + getResources().getString(R.string.minut_label) + "</td><td style ='width:35%;'>" + minuteEdit.getText().toString() + "</td></tr>";
        String css = loadReportText();
        String data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        int rtl = ViewCompat.getLayoutDirection(getView());
        return "<!doctype html>" +
                ((rtl == 1) ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                "<style type='text/css'>" + css + "</style></head>" +
                "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.convert_time_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>1 month = 43800 minute" + "<br/>1 week = 10080 minute" + "<br/>1 day = 1440 minute" +
                "<br/>1 hour = 60 minute" + "<br/>1 s = 0.016666667 minute</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + calcBody + "</table>" +
                "<p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + vhodBody + "</table>" +
                "<p align = 'right'>" + data + "</p></div></body></html>";
    }

    /**
     * Second variant: the second field is the input, and the reference lines are in seconds, with
     * 1 month = 2628000 second (730 × 3600).
     */
    private String buildSecondReport() {
        String calcBody = "<tr><td colspan = 2 align='center'><strong>" + timeText.getText().toString() + "</strong></td></tr>" +
                "<tr><td>" + getResources().getString(R.string.month_label) + "</td><td style ='width:35%;'>" + monthEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.week_label) + "</td><td style ='width:35%;'>" + weekEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.day_label) + "</td><td style ='width:35%;'>" + dayEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.hour_label) + "</td><td style ='width:35%;'>" + hourEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.minut_label) + "</td><td style ='width:35%;'>" + minuteEdit.getText().toString() + "</td></tr>";
        String vhodBody = "<tr><td>" + getResources().getString(R.string.second_label) + "</td><td style ='width:35%;'>" + secondEdit.getText().toString() + "</td></tr>";
        String css = loadReportText();
        String data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        int rtl = ViewCompat.getLayoutDirection(getView());
        return "<!doctype html>" +
                ((rtl == 1) ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                "<style type='text/css'>" + css + "</style></head>" +
                "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.convert_time_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>1 month = 2628000 second" + "<br/>1 week = 604800 second" + "<br/>1 day = 86400 second" +
                "<br/>1 hour = 3600 second" + "<br/>1 min = 60 second</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + calcBody + "</table>" +
                "<p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + vhodBody + "</table>" +
                "<p align = 'right'>" + data + "</p></div></body></html>";
    }

    /**
     * 30.416666667 is 730 h / 24: 2 months gives 60.833333334 before formatting.
     */
    private String monthToDay() {
        double vhod;
        try {
            vhod = Double.parseDouble(monthEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 30.416666667,4);
    }
    /**
     * Seven hundred thirty hours per month: 2 months gives 1460.
     */
    private String monthToHour() {
        double vhod;
        try {
            vhod = Double.parseDouble(monthEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 730,4);
    }
    /**
     * 730 × 60 minutes: 0.5 month gives 21900.
     */
    private String monthToMinute() {
        double vhod;
        try {
            vhod = Double.parseDouble(monthEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 43800,4);
    }
    /**
     * 730 × 3600 seconds: 2 months gives 5256000.
     */
    private String monthToSecond() {
        double vhod;
        try {
            vhod = Double.parseDouble(monthEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 2628000,4);
    }
    /**
     * 0.230136986 is about 168/730: 1 week is that fraction of a month, and 4.345238095 weeks give
     * about 1.
     */
    private String weekToMonth() {
        double vhod;
        try {
            vhod = Double.parseDouble(weekEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 0.230136986,4);
    }
    /**
     * Seven days per week: 3 weeks gives 21.
     */
    private String weekToDay() {
        double vhod;
        try {
            vhod = Double.parseDouble(weekEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 7,4);
    }
    /**
     * 7 × 24 hours: 2 weeks gives 336.
     */
    private String weekToHour() {
        double vhod;
        try {
            vhod = Double.parseDouble(weekEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 168,4);
    }
    /**
     * 168 × 60 minutes: 1 week gives 10080.
     */
    private String weekToMinute() {
        double vhod;
        try {
            vhod = Double.parseDouble(weekEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 10080,4);
    }
    /**
     * 168 × 3600 seconds: 1 week gives 604800.
     */
    private String weekToSecond() {
        double vhod;
        try {
            vhod = Double.parseDouble(weekEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 604800,4);
    }
    /**
     * 0.032876712 is about 24/730: 30.416666667 days gives about 1.
     */
    private String dayToMonth() {
        double vhod;
        try {
            vhod = Double.parseDouble(dayEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 0.032876712,4);
    }
    /**
     * 0.142857143 is about 1/7: 14 days gives 2.000000002 before formatting.
     */
    private String dayToWeek() {
        double vhod;
        try {
            vhod = Double.parseDouble(dayEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 0.142857143,4);
    }
    /**
     * Twenty-four hours per day: 1.5 days gives 36.
     */
    private String dayToHour() {
        double vhod;
        try {
            vhod = Double.parseDouble(dayEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 24,4);
    }
    /**
     * 24 × 60 minutes: 2 days gives 2880.
     */
    private String dayToMinute() {
        double vhod;
        try {
            vhod = Double.parseDouble(dayEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 1440,4);
    }
    /**
     * 24 × 3600 seconds: 1 day gives 86400.
     */
    private String dayToSecond() {
        double vhod;
        try {
            vhod = Double.parseDouble(dayEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 86400,4);
    }
    /**
     * 0.001369863 is about 1/730: 730 h gives 0.99999999 before formatting.
     */
    private String hourToMonth() {
        double vhod;
        try {
            vhod = Double.parseDouble(hourEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 0.001369863,4);
    }
    /**
     * 0.005952381 is about 1/168: 168 h gives 1.000000008 before formatting.
     */
    private String hourToWeek() {
        double vhod;
        try {
            vhod = Double.parseDouble(hourEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 0.005952381,4);
    }
    /**
     * 0.041666667 is about 1/24: 48 h gives 2.000000016 before formatting.
     */
    private String hourToDay() {
        double vhod;
        try {
            vhod = Double.parseDouble(hourEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 0.041666667,4);
    }
    /**
     * Sixty minutes per hour: 1.5 h gives 90.
     */
    private String hourToMinute() {
        double vhod;
        try {
            vhod = Double.parseDouble(hourEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 60,4);
    }

    /**
     * Despite its name, this turns the month field into weeks for the month watcher. 4.345238095
     * is about 730/168: 2 months gives 8.69047619 before formatting.
     */
    private String getClipboardText() {
        double vhod;
        try {
            vhod = Double.parseDouble(monthEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(vhod * 4.345238095,4);
    }

    // Converts the entered seconds to milliseconds and shows them as a duration.
    private void showDurationFromSeconds(String seconds) {
        // A failed parse leaves 0, which makes showDuration clear the text instead of throwing.
        double milliseconds = 0;
        try {
            milliseconds = Double.parseDouble(seconds) * 1000;
        } catch (Exception ignored) {
        }
        // The cast drops any fraction of a millisecond: 1.5 s gives 1500 and "1s 500ms", while
        // 0.0004 s gives 0 and a blank display.
        showDuration((long) milliseconds);
    }

    /**
     * Sets exactly one flag for an index from 0 to 5. Any other index clears them all, and
     * selectedIndex then falls back to 0.
     */
    private void focusInputByTag(int index) {
        for (int i = 0; i < focusFlags.length; i++) {
            focusFlags[i] = (i == index);
        }
    }

    /**
     * Places the cursor at the end of the text so keyboard input appends, then records the field
     * in focusFlags. An index outside 0 to 5 changes nothing.
     */
    private void focusField(int index) {
        switch (index) {
            case 0:
                monthEdit.requestFocus();
                monthEdit.setSelection(monthEdit.getText().length());
                focusInputByTag(0);
                break;
            case 1:
                weekEdit.requestFocus();
                weekEdit.setSelection(weekEdit.getText().length());
                focusInputByTag(1);
                break;
            case 2:
                dayEdit.requestFocus();
                dayEdit.setSelection(dayEdit.getText().length());
                focusInputByTag(2);
                break;
            case 3:
                hourEdit.requestFocus();
                hourEdit.setSelection(hourEdit.getText().length());
                focusInputByTag(3);
                break;
            case 4:
                minuteEdit.requestFocus();
                minuteEdit.setSelection(minuteEdit.getText().length());
                focusInputByTag(4);
                break;
            case 5:
                secondEdit.requestFocus();
                secondEdit.setSelection(secondEdit.getText().length());
                focusInputByTag(5);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Three-pane layouts show the report beside the converter instead of in a new activity.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }

        final Button refreshButton;
        assert getView() != null;
        // Each setText("") fires watchers. If a field has focus, its onTextChanged writes "" into
        // the other five because the parse fails, and every afterTextChanged disables the more
        // button.
        refreshButton = (Button) getView().findViewById(R.id.button_clear);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dayEdit.setText("");
                hourEdit.setText("");
                minuteEdit.setText("");
                monthEdit.setText("");
                secondEdit.setText("");
                weekEdit.setText("");
                // Cleared directly as well, so the breakdown disappears even if the seconds
                // watcher is not triggered.
                timeText.setText("");
            }
        });


        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Starts enabled whatever the fields hold; the first afterTextChanged, such as from
        // onStart's restore, then applies the all-fields rule.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps a CommentFragment carrying the HTML and title into
                // R.id.calculation_fragment, and adds it to the back stack so Back returns to the
                // converter.
                if (threePanes) {
                    CommentFragment cf1 = new CommentFragment();
                    Bundle b1 = new Bundle();
                    b1.putString("datacalc", buildResultHtml());
                    b1.putString("app", getResources().getString(R.string.convert_time_name));
                    cf1.setArguments(b1);
                    FragmentTransaction f1 = getFragmentManager().beginTransaction();
                    f1.replace(R.id.calculation_fragment, cf1);
                    f1.addToBackStack((String) null);
                    f1.commit();
                } else {
                    // Other layouts start MainCalcActivity with category index 41 and the same
                    // HTML and title extras.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildResultHtml());
                    intent.putExtra("app", getResources().getString(R.string.convert_time_name));
                    startActivity(intent);
                }
            }
        });

        // Looked up before any watcher is attached, because the seconds watcher writes to it on
        // its first change.
        timeText = (TextView) getView().findViewById(R.id.txt_time);

        monthEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_month);
        // TYPE_NULL stops the system soft keyboard for this field; input comes through the
        // inherited touch and focus listeners, and the same setup is repeated for the other five
        // fields.
        monthEdit.setInputType(InputType.TYPE_NULL);
        monthEdit.setOnTouchListener(keyTouchListener);
        monthEdit.setOnFocusChangeListener(focusListener);

        weekEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_week);
        weekEdit.setInputType(InputType.TYPE_NULL);
        weekEdit.setOnTouchListener(keyTouchListener);
        weekEdit.setOnFocusChangeListener(focusListener);

        dayEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_day);
        dayEdit.setInputType(InputType.TYPE_NULL);
        dayEdit.setOnTouchListener(keyTouchListener);
        dayEdit.setOnFocusChangeListener(focusListener);

        hourEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_hour);
        hourEdit.setInputType(InputType.TYPE_NULL);
        hourEdit.setOnTouchListener(keyTouchListener);
        hourEdit.setOnFocusChangeListener(focusListener);

        minuteEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_minut);
        minuteEdit.setInputType(InputType.TYPE_NULL);
        minuteEdit.setOnTouchListener(keyTouchListener);
        minuteEdit.setOnFocusChangeListener(focusListener);

        secondEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_second);
        secondEdit.setInputType(InputType.TYPE_NULL);
        secondEdit.setOnTouchListener(keyTouchListener);
        secondEdit.setOnFocusChangeListener(focusListener);

        // Every field gets its own DecimalInputFilter instance as its only filter.
        monthEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
        weekEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
        dayEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
        hourEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
        minuteEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
        secondEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});

        // The month watcher only converts while month has focus. Its writes into the other fields
        // fire their watchers, but their isFocused checks fail, so the updates never loop back.
        // Their afterTextChanged still runs, keeping the button and duration in step.
        monthEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (monthEdit.isFocused()) {
                    weekEdit.setText(getClipboardText());
                    dayEdit.setText(monthToDay());
                    hourEdit.setText(monthToHour());
                    minuteEdit.setText(monthToMinute());
                    secondEdit.setText(monthToSecond());
                    // Records month as the source field for the report and for the saved
                    // selection.
                    focusInputByTag(0);
                }
            }
        });
        // Same pattern with week as the source; only the focused field drives conversions.
        weekEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (weekEdit.isFocused()) {
                    monthEdit.setText(weekToMonth());
                    dayEdit.setText(weekToDay());
                    hourEdit.setText(weekToHour());
                    minuteEdit.setText(weekToMinute());
                    secondEdit.setText(weekToSecond());
                    focusInputByTag(1);
                }
            }
        });
        // Day as the source: it fills month, week, hour, minute and second, then flags index 2.
        dayEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (dayEdit.isFocused()) {
                    monthEdit.setText(dayToMonth());
                    weekEdit.setText(dayToWeek());
                    hourEdit.setText(dayToHour());
                    minuteEdit.setText(dayToMinute());
                    secondEdit.setText(dayToSecond());
                    focusInputByTag(2);
                }
            }
        });
        // Hour as the source. For example, typing 1 writes hourToSecond's 3600-based result into
        // the seconds field, whose afterTextChanged then updates the breakdown.
        hourEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (hourEdit.isFocused()) {
                    monthEdit.setText(hourToMonth());
                    weekEdit.setText(hourToWeek());
                    dayEdit.setText(hourToDay());
                    minuteEdit.setText(hourToMinute());
                    secondEdit.setText(hourToSecond());
                    focusInputByTag(3);
                }
            }
        });
        // Minute as the source: it fills the other five fields and flags index 4.
        minuteEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (minuteEdit.isFocused()) {
                    monthEdit.setText(minuteToMonth());
                    weekEdit.setText(minuteToWeek());
                    dayEdit.setText(minuteToDay());
                    hourEdit.setText(minuteToHour());
                    secondEdit.setText(minuteToSecond());
                    focusInputByTag(4);
                }
            }
        });
        // Seconds watcher; besides the shared pattern, it also drives the duration display.
        secondEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateButtonState();
                // This runs outside any focus check, so the breakdown refreshes whenever the
                // seconds text changes, including when another field's watcher writes it.
                showDurationFromSeconds(secondEdit.getText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While seconds has focus it fills the other five fields, using the existing
                // divisors for month and week and the factors for the rest.
                if (secondEdit.isFocused()) {
                    monthEdit.setText(secondToMonth());
                    weekEdit.setText(secondToWeek());
                    dayEdit.setText(secondToDay());
                    hourEdit.setText(secondToHour());
                    minuteEdit.setText(secondToMinute());
                    focusInputByTag(5);
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the six texts under the same keys onStart reads, plus the selected field index.
        // apply writes the file asynchronously, so onPause does not wait for disk.
        SharedPreferences.Editor et21 = prefs21.edit();
        et21.putString("month", monthEdit.getText().toString());
        et21.putString("week", weekEdit.getText().toString());
        et21.putString("day", dayEdit.getText().toString());
        et21.putString("hour", hourEdit.getText().toString());
        et21.putString("minut", minuteEdit.getText().toString());
        et21.putString("second", secondEdit.getText().toString());
        et21.putInt("et_sel", selectedIndex());
        et21.apply();
    }

}
