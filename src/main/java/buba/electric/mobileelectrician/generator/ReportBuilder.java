/*
 * Turns stored generator entries into load figures and an HTML report. calculateLoad holds the
 * formula: sumLoads totals it over a list, and buildRow formats it per row, skipping rows that
 * format as zero. buildReport reads all rows newest first from a database handle kept in a static
 * field. It wraps them between a header with themed CSS from a raw resource and a footer with
 * caller-supplied totals, then stamps the current date and time. A value of -1 marks input that
 * cannot be used, and callers treat it as no load.
 */
package buba.electric.mobileelectrician.generator;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

class ReportBuilder {

    /**
     * Shared across calls and created lazily in buildReport; it is recreated when null or when its
     * handle was closed.
     */
    private static GeneratorDatabase database = null;

    /**
     * Computes power / cos * start * count, returning -1 if any text field fails to parse or count
     * is 0. Example: power "2" with edLoad 1 becomes 2000, and with cos "0.8", start "3" and count
     * 2 the result is 2000 / 0.8 * 3 * 2 = 15000.
     */
    static double calculateLoad(GeneratorEntry entry) {
        double power = parseValue(entry.getPower());
        if (power == -1) return -1;
        int count = entry.getCount();
        if (count == 0) return -1;
        double start = parseValue(entry.getStart());
        if (start == -1) return -1;
        double cos = parseValue(entry.getCos());
        if (cos == -1) return -1;

        int edIn = entry.getEdLoad();
        // Brings edLoad 1 values onto the same scale as edLoad 0 values before the formula is
        // applied.
        if (edIn == 1) power = power * 1000;
        return (power / cos * start) * count;
    }

    /**
     * Returns -1 for unparseable text; a stored "-1" looks the same and is also treated as
     * invalid.
     */
    private static double parseValue(String cos) {
        double value = -1;
        try {
            value = Double.parseDouble(cos);
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /**
     * Entries whose load is -1 add nothing, so an empty list or one with only invalid entries
     * totals 0.
     */
    static double sumLoads(ArrayList<GeneratorEntry> list) {
        double totalLoad = 0;
        for (int i = 0; i < list.size(); i++) {
            double load = calculateLoad(list.get(i));
            if (load != -1) {
                totalLoad = totalLoad + load;
            }
        }
        return totalLoad;
    }

    /**
     * Chooses the raw resource by name from the theme preference. It uses "report_dark" only for
     * "th_dark" and "report" otherwise, including when the preference is unset.
     */
    private static String loadStyles(Context context) {
        String themes_val = PreferenceManager.getDefaultSharedPreferences(context).getString("themes_preference", "th_white");
        String loadStyle = "report";
        if (themes_val.equals("th_dark")) {
            loadStyle = "report_dark";
        }
        Resources resources = context.getResources();
        final int styleI = resources.getIdentifier(loadStyle, "raw", "buba.electric.mobileelectrician");
        return readRawResource(context, styleI);
    }

    /**
     * Reads the resource line by line, adding a newline after each. An IOException mid-read
     * returns an empty string, so the report renders without styles. The reader is closed in
     * finally either way.
     */
    private static String readRawResource(Context context, int resId) {
        InputStream styleI = context.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(styleI);
        BufferedReader buffreader = new BufferedReader(inputreader, 8192);
        StringBuilder text = new StringBuilder();
        String line;
        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return "";
        } finally {
            try {
                buffreader.close();
            } catch (IOException ignored) {
            }
        }
        return text.toString();
    }

    /**
     * englStr goes verbatim between the doctype and the html tag. title is placed unescaped in
     * both the page title and the heading. The six header cells set the column count that buildRow
     * and the footer's colspan of 5 plus one cell follow.
     */
    private static String buildHeader(Context context, String title, String englStr) {
        String header =
                "<!doctype html>" + englStr + "<html class='no-js' lang='ru'>" +
                        "<head>" +
                        "<meta charset='utf-8'>" +
                        "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                        "<title>" + title + "</title><meta name='author' content=''>" +
                        "<style type='text/css'>" +
                        loadStyles(context) +
                        "</style></head><body>" +
                        "<h5  align ='center'>" + title + "</h5>" +
                        "<table style='width:100%'>" +
                        "<tr>" +
                        "<th>" + context.getResources().getString(R.string.cost_report_elem_name) + "</th>" +
                        "<th>" + context.getResources().getString(R.string.cost_count_elem) + "</th>" +
                        "<th>" + context.getResources().getString(R.string.group_install_power) + "</th>" +
                        "<th>" + context.getResources().getString(R.string.cos_label) + "</th>" +
                        "<th>" + context.getResources().getString(R.string.br_k_start) + "</th>" +
                        "<th>" + context.getResources().getString(R.string.group_active_l) + "</th>" +
                        "</tr>";
        return header;
    }

    static String buildReport(Context context, String title, String englStr, String cos,
                              String reserve, String load_kw, String load_ka, String loadTotal) {
        String table = "";
        // A handle closed by close() cannot be reused, so a fresh GeneratorDatabase is opened in
        // that case.
        if (database == null || !(database.isOpen())) {
            database = new GeneratorDatabase(context);
        }
        ArrayList<GeneratorEntry> list = database.getAllDescending();
        for (int i = 0; i < list.size(); i++) {
            String rowStr = buildRow(list.get(i));
            table = table.concat(rowStr);
        }

        // Date and time are formatted in the device's default locale and time zone.
        DateFormat df = DateFormat.getDateTimeInstance();
        Calendar calendar = Calendar.getInstance();
        String date = df.format(calendar.getTime());
        String la_h = "<p>" + context.getResources().getString(R.string.gen_label_reserve) + " - <b>" + reserve + " %</b></p>";
        String la_s = "<p>" + context.getResources().getString(R.string.gen_label_cos) + " - <b>" + cos + "</b></p>";
        String res = "<p>" + context.getResources().getString(R.string.gen_label_res) +
                " - <b>" + load_kw + "</b> | <b>" + load_ka + "</b></p>";
        // The total cell shows loadTotal as the caller passes it; it is not summed here from the
        // rows.
        String ending = "<tr><td colspan = 5>" + context.getResources().getString(R.string.group_total) + "</td><td>" + loadTotal + "</td></tr></table>" + la_s + la_h + res +
                "<p align = 'right'>" + date + "</p> </body></html>";
        return buildHeader(context, title, englStr).concat(table).concat(ending);
    }

    /**
     * Text that fails to parse shows as 0. edLoad 0 values are divided by 1000, so "1500" is
     * formatted from 1.5, while an edLoad 1 value of "1.5" is formatted unchanged.
     */
    private static String formatValue(String power_s, int edIn) {
        double power = 0;
        try {
            power = Double.parseDouble(power_s);
        } catch (NumberFormatException ignored) {
        }
        if (edIn == 0) power = power / 1000;
        return NumberFormatter.formatValue(power, 2);
    }

    /**
     * Rows whose load formats as "0" are left out of the table. This includes invalid entries,
     * since formatLoad maps -1 to 0.
     */
    private static String buildRow(GeneratorEntry entry) {

        String lo = formatLoad(entry);

        if (lo.equals("0")) {
            return "";
        }

        String table =
                "<tr>" +
                        "<td>" + entry.getTitle() + "</td>" +
                        "<td>" + entry.getCount() + "</td>" +
                        "<td>" + formatValue(entry.getPower(), entry.getEdLoad()) + "</td>" +
                        "<td>" + entry.getCos() + "</td>" +
                        "<td>" + entry.getStart() + "</td>" +
                        "<td>" + lo + "</td>" +
                        "</tr> ";

        return table;
    }


    /**
     * Converts the calculateLoad result to the display scale by dividing by 1000, so the 15000
     * example is formatted from 15.
     */
    private static String formatLoad(GeneratorEntry entry) {
        double load = calculateLoad(entry);
        if (load == -1) load = 0.0;
        load = load / 1000;
        return NumberFormatter.formatValue(load, 2);
    }

}
