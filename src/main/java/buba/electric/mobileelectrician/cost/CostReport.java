/*
 * Builds an HTML electricity-cost report from the items stored in CostDatabase. buildReport joins
 * a header with inline CSS chosen by theme, one row per item, then month and year summary tables
 * and a timestamp footer. Each item's figure comes from elementCost, which parses the item's text
 * fields and returns -1 on any failure, and callers map -1 to 0 or skip it. The summary headers
 * open with "</table>", so they must follow the rows of the previous table.
 */
package buba.electric.mobileelectrician.cost;

import android.content.Context;
import android.content.SharedPreferences;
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

class CostReport {
	/**
	 * Shared across calls; buildReport opens a new one only when it is null or closed.
	 */
	private static CostDatabase costData = null;

	public static double singlePhasePower(double amp, double cosf, double kf,
										  double u) {
		// Voltage times amp, cosf and kf, divided by 1000; e.g. 230 × 10 × 1 × 1 / 1000 = 2.3.
		return (u * amp * cosf * kf) / 1000;
	}

	/**
	 * Returns load × count × hours × days, or -1 if load, work, days or count fails to parse.
	 * Example: load 100 with posLoad 0 becomes 0.1, and with count 2, work 5 and days 30 the
	 * result is 0.1 × 2 × 5 × 30 = 30.
	 */
	static double elementCost(CostItem elem) {
		double load = parseSafe(elem.getLoad());
		if (load != -1) {
			double hourCount = parseSafe(elem.getWork());
			if (hourCount == -1) {
				return -1;
			}
			double days = parseSafe(elem.getDays());
			if (days == -1) {
				return -1;
			}
			int count;
			try {
				// Count must be an integer, so "2.5" fails here and yields -1.
				count = Integer.parseInt(elem.getCount());
			} catch (NumberFormatException nfe) {
				return -1;
			}
			int posLoad = elem.getPosLoad();
			// Positions 0 and 3 divide the load by 1000 before use.
			if (posLoad == 0) {
				load = load / 1000;
			}
			if (posLoad == 3) {
				load = load / 1000;
			}
			int posWork = elem.getPosWork();

			// Positions 2 and 3 replace load with the result of a power formula using voltage and
			// cos; posType 0 picks singlePhasePower, 1 picks threePhasePower, and any other type
			// leaves load unchanged.
			if ((posLoad == 2) || (posLoad == 3)) {

				double u = parseSafe(elem.getVoltage());
				double cosf = parseSafe(elem.getCos());
				switch (elem.getPosType()) {
					case 0:
						// расчитать мощность для однофазной сети
						load = singlePhasePower(load, cosf, 1, u);
						break;
					case 1:
						load = threePhasePower(load, cosf, 1, u);
						break;
				}
			}


			// posWork 1 divides work by 60 first, e.g. 90 becomes 1.5; days then holds the total
			// hours over all days.
			if (posWork == 1) {
				hourCount = hourCount / 60;
				days = hourCount * days;
			} else {
				days = hourCount * days;
			}
			return (load * count) * days;
		} else {
			return -1;
		}
	}

	/**
	 * Returns -1 for text that Double.parseDouble rejects, so an input of "-1" is treated the same
	 * as unparsable text.
	 */
	private static double parseSafe(String s) {
		double result = -1;
		try {
			result = Double.parseDouble(s);
		} catch (NumberFormatException nfe) {
			// unparsable input yields -1
		}
		return result;
	}

	/**
	 * Sums elementCost over the list, skipping items that return -1; an empty list gives 0.
	 */
	static double totalCost(ArrayList<CostItem> list) {
		double sum = 0;
		for (int i = 0; i < list.size(); i++) {
			double c = elementCost(list.get(i));
			if (c != -1) {
				sum = sum + c;
			}
		}
		return sum;

	}


	private static String getReportStyle(Context context) {
		String cssFile = "report";
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Only the value "th_dark" selects report_dark; any other value or a missing preference
		// uses report.
		String thName = sharedPref.getString("themes_preference", "th_white");
		if (thName.equals("th_dark")) {
			cssFile = "report_dark";
		}

		// Resolves the raw resource by its name within the app package.
		return readRawResource(context,
				context.getResources().getIdentifier(cssFile, "raw",
						"buba.electric.mobileelectrician"));
	}


	/**
	 * Reads the resource line by line, ending every line with '\n'; on a read error it returns "",
	 * and the reader is closed in either case.
	 */
	private static String readRawResource(final Context context, int resId) {
		InputStream inputStream = context.getResources().openRawResource(resId);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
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
			} catch (IOException e) {
				// nothing more to release
			}
		}

		return text.toString();
	}

	private static String monthTableHeader(Context context, String currency) {
	 // Closes the item table, then opens the monthly summary table with its two column headings.
	 return "</table><h5>"+context.getResources().getString(R.string.cost_report_month)+"</h5><table style='width:100%'><tr><th>"+context.getResources().getString(R.string.cost_report_title_power)+"</th><th>"
			 +context.getResources().getString(R.string.cost_report_cost)+" "+currency+"</th></tr>";
	}


	/**
	 * Loads all items newest first, renders a row for each and fills the summaries: month is
	 * totalCost, year is twelve times it, and each cost column multiplies by the parsed charge, or
	 * by 0 if the charge fails to parse. E.g. a total of 30 with charge 0.2 gives 6 per month, and
	 * 360 with 72 per year.
	 */
	static String buildReport(Context context, String charge, String name, String style, String currency){
		//получить список значений из бд
		if ((costData == null) || (!costData.isOpen())) {
			costData = new CostDatabase(context);
		}
		ArrayList<CostItem> list = costData.getAllNewestFirst();
		String elementRaws = "";
		for(int i=0;i<list.size();i++){
						elementRaws = elementRaws.concat(elementRow(list.get(i),charge));
		}
		double stat=totalCost(list);
		double cost = parseSafe(charge);
		if (cost == -1) {
			cost = 0;
		}
		String monthSum ="<tr><td>"+NumberFormatter.formatValue(stat,2)+ "</td><td style ='width:25%;'>"+NumberFormatter.formatValue(stat*cost,2)+ "</td></tr>";
		String yearSum = "<tr><td>"+NumberFormatter.formatValue(stat*12,2)+ "</td><td style ='width:25%;'>"+NumberFormatter.formatValue(stat*12*cost,2)+ "</td></tr>";
		DateFormat df = DateFormat.getDateTimeInstance();
		String date = df.format(Calendar.getInstance().getTime());
		// The footer closes the year table and stamps the current date and time in the default
		// locale format.
		String footer = "</table><p align = 'right'>"+date+"</p> </body></html>";
		return reportHeader(context,name,charge,style,currency).concat(
				elementRaws).concat(monthTableHeader(context,currency)
				).concat(monthSum).concat(yearTableHeader(context,currency)).concat(yearSum).concat(footer);
	}

	private static String yearTableHeader(Context context, String currency) {
		return "</table><h5>"+context.getResources().getString(R.string.cost_report_year)+"</h5><table  style='width:100%'><tr><th>"+context.getResources().getString(R.string.cost_report_year_power)+"</th><th>"
				+context.getResources().getString(R.string.cost_report_cost)+" "+currency+"</th></tr>";

	}

	/**
	 * Builds the cells name, count, work (divided by 60 when posWork is 1), days, the item figure
	 * and that figure times charge. An item whose formatted figure is the text "0" produces no row
	 * at all, and failed items are formatted from 0.
	 */
	private static String elementRow(CostItem elem, String charge) {
		String row= "<tr><td>"+ elem.getName()+"</td><td>";
		row = row.concat(elem.getCount()).concat("</td><td>");
		row = row.concat(formatValue(elem.getWork(),elem.getPosWork())).concat("</td><td>");
		row = row.concat(elem.getDays()).concat("</td><td>");
		String cost = formatElementCost(elem);
		if(cost.equals("0")){
			return "";
		}else {
			row = row.concat(cost).concat("</td><td>");
			row = row.concat(formatElementTotal(elem, charge)).concat("</td></tr> ");
			return row;
		}
	}


	/**
	 * Returns "" when the text fails to parse; typeHour 1 divides by 60, and any other value keeps
	 * the number as is.
	 */
	private static String formatValue(String getWork, int typeHour) {
		double result = parseSafe(getWork);
		if (result == -1) {
			return "";
		} else {
			switch (typeHour) {
				case 1:
					result = result / 60;
					break;
			}
		}
		return NumberFormatter.formatValue(result, 2);
	}

	public static double threePhasePower(double load, double cos, double kf, double u) {
		// Like singlePhasePower with an extra factor of √3: 400 × 10 × 1 × 1 × 1.732 / 1000 ≈
		// 6.93.
		return (Math.sqrt(3) * u * load * cos * kf) / 1000;
	}

	private static String reportHeader(Context context, String name, String charge, String style, String currency) {
		// The style argument goes between the doctype and the html tag, while the theme CSS goes
		// into the head; name serves as both title and heading.
		return "<!doctype html>"
				+ style
				+ "<html class='no-js' lang='en'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>"
				+ name
				+ "</title><meta name='author' content=''>"+
				"<style type='text/css'>"
				+ getReportStyle(context)
				+ "</style>"
				+"</head><body><h5  align='center'>"
				+ name
				+ "</h5><p>"+context.getResources().getString(R.string.cost_kwh_cost)+" - "
				+ charge+" "+ currency
				+ "</p><table style='width:100%'><tr><th>"+context.getResources().getString(R.string.cost_report_elem_name)+"</th><th>"
				+context.getResources().getString(R.string.cost_count_elem)+"</th><th>"+context.getResources().getString(R.string.cost_report_title_hour)+"</th><th>"
				+context.getResources().getString(R.string.cost_report_title_day)+"</th><th>"+context.getResources().getString(R.string.cost_report_title_power)+"</th> <th>"
				+context.getResources().getString(R.string.cost_report_cost)+" "+currency+"</th></tr>";
	}

	private static String formatElementCost(CostItem elem) {
		// Item figure formatted to two places, with a failure (-1) shown as 0.
		double  cost = elementCost(elem);
		if (cost == -1) {
			cost = 0;
		}
		return NumberFormatter.formatValue(cost,2);
	}

	private static String formatElementTotal(CostItem elem, String charge) {

		// Item figure times the parsed charge; either one failing to parse counts as 0.
		double  cost = elementCost(elem);
		if (cost == -1) {
			cost = 0;
		}
		double cco = parseSafe(charge);
		if (cco == -1) {
			cco = 0;
		}
		return NumberFormatter.formatValue(cost*cco,2);
	}
}
