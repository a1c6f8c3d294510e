/*
 * Keeps six volume fields (cubic metres, litres, cubic inches, cubic feet, US gallons and UK
 * gallons) in step: typing in one field converts its value into the other five. Each field's
 * TextWatcher converts only while that field has focus, so the setText calls it makes on the other
 * five reach their watchers without starting another round of conversion. A six-slot flag array
 * records which field was edited last. That index picks one of six HTML report builders for the
 * "more" button, and the report goes either to a CommentFragment on the same screen or to
 * MainCalcActivity. Field texts and the index are saved to SharedPreferences in onPause and put
 * back in onStart, which relies on onActivityCreated having already bound the views.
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
import android.widget.Button;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

public class VolumeConverterFragment extends ElectricKeyboardFragment {

	/**
	 * Bound in onActivityCreated; null until then, so no conversion or report method may run
	 * before that.
	 */
	private ElMyEdit edtM3 = null;
	private ElMyEdit edtFt = null;
	private ElMyEdit edtIn = null;
	private ElMyEdit edtLiter = null;
	private ElMyEdit edtGallonUs = null;
	private ElMyEdit edtGallonUk = null;
	/**
	 * Enabled by updateMoreButtonState only when all six fields hold text; it opens the report for
	 * the last edited field.
	 */
	private Button moreButton;
	/**
	 * Read from the has_three_panes boolean resource; when true the report replaces the
	 * calculation fragment in place instead of starting a new activity.
	 */
	private boolean threePanes = false;

	/**
	 * Slot order is shared by focusInputByTag, focusField, getFocusedIndex and buildReport: 0
	 * cubic metres, 1 litres, 2 cubic inches, 3 cubic feet, 4 US gallons, 5 UK gallons. After
	 * focusInputByTag with a tag from 0 to 5, exactly one slot is true.
	 */
	private boolean[] focusFlags = new boolean[] { false, false, false, false, false, false };

	/**
	 * Opened in onCreate, read in onStart and written in onPause under the keys m, ft, in, l, gus,
	 * guk and et_sel.
	 */
	private SharedPreferences prefs24;

	/**
	 * Every converter below follows this pattern: parse one field's text as a double, multiply by
	 * a fixed factor, and format the product with NumberFormatter.formatValue using 7 as its
	 * second argument. Empty text or text such as a lone "." makes parseDouble throw, and the
	 * caught exception returns "", which clears the target field. Here the UK gallon field feeds
	 * the cubic-metre result, e.g. 2 gives 2 * 0.00454609 = 0.00909218.
	 */
	private CharSequence ukGallonToM3() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtGallonUk.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.00454609),
				7);
		return finish;
	}

	/**
	 * US gallons to cubic inches; 2 gives 2 * 231 = 462.
	 */
	private CharSequence usGallonToInches3() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtGallonUs.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 231),
				7);
		return finish;
	}

	/**
	 * UK gallons to cubic inches; 10 gives 10 * 277.41943279 = 2774.1943279.
	 */
	private CharSequence ukGallonToInches3() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtGallonUk.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 277.41943279),
				7);
		return finish;
	}

	/**
	 * US gallons to UK gallons; 10 gives 10 * 0.8326741846 = 8.326741846.
	 */
	private CharSequence usGallonToUkGallon() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtGallonUs.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.8326741846),
				7);
		return finish;
	}

	/**
	 * UK gallons to US gallons; 10 gives 10 * 1.2009499255 = 12.009499255.
	 */
	private CharSequence ukGallonToUsGallon() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtGallonUk.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 1.2009499255),
				7);
		return finish;
	}

	/**
	 * Cubic metres to US gallons; 0.5 gives 0.5 * 264.17205236 = 132.08602618.
	 */
	private CharSequence m3ToUsGallon() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtM3.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 264.17205236),
				7);
		return finish;
	}

	/**
	 * Cubic metres to UK gallons; 2 gives 2 * 219.9692483 = 439.9384966.
	 */
	private CharSequence m3ToUkGallon() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtM3.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 219.9692483),
				7);
		return finish;
	}

	/**
	 * Cubic inches to US gallons; 231 gives 231 * 0.0043290043 = 0.9999999933 before formatting.
	 */
	private CharSequence inches3ToUsGallon() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtIn.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.0043290043),
				7);
		return finish;
	}

	/**
	 * Cubic inches to UK gallons; 1000 gives 1000 * 0.0036046501 = 3.6046501.
	 */
	private CharSequence inches3ToUkGallon() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtIn.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.0036046501),
				7);
		return finish;
	}

	/**
	 * Cubic feet to US gallons; 2 gives 2 * 7.4805194805 = 14.961038961.
	 */
	private CharSequence feet3ToUsGallon() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtFt.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 7.4805194805),
				7);
		return finish;
	}

	/**
	 * Cubic feet to UK gallons; 10 gives 10 * 6.228835459 = 62.28835459.
	 */
	private CharSequence feet3ToUkGallon() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtFt.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 6.228835459),
				7);
		return finish;
	}

	/**
	 * Returns the first true slot, or 0 when none is set, for example before any edit on a fresh
	 * install. That default makes the cubic-metre report and the cubic-metre field the fallback
	 * for buildReport and for the index saved in onPause.
	 */
	private int getFocusedIndex() {
		for (int i = 0; i < focusFlags.length; i++) {
			if (focusFlags[i]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Runs from every field's afterTextChanged, including the ones fired by a conversion's own
	 * setText calls. The last call in a round comes from the edited field itself, after all five
	 * others have been rewritten, so the final state reflects all six texts. One empty field, e.g.
	 * after an unparsable input cleared the results, disables the button.
	 */
	private void updateMoreButtonState() {
		if (edtM3.getText().length() == 0 || edtFt.getText().length() == 0 || edtIn.getText().length() == 0
				|| edtLiter.getText().length() == 0 || edtGallonUs.getText().length() == 0
				|| edtGallonUk.getText().length() == 0) {
			moreButton.setEnabled(false);
		} else {
			moreButton.setEnabled(true);
		}
	}

	/**
	 * Chooses the report whose input is the last edited field. The index comes from
	 * getFocusedIndex, which only returns a value inside the six-slot array, so one of the six
	 * cases always runs.
	 */
	private String buildReport() {
		String report = "";

		int focusedIndex = getFocusedIndex();

		switch (focusedIndex) {
		case 0:
			report = buildReportFromM3();
			break;
		case 1:
			report = buildReportFromLiters();
			break;
		case 2:
			report = buildReportFromInches3();
			break;
		case 3:
			report = buildReportFromFeet3();
			break;
		case 4:
			report = buildReportFromUsGallons();
			break;
		case 5:
			report = buildReportFromUkGallons();
			break;
		}

		return report;
	}

	/**
	 * Builds a full HTML page with cubic metres as the input. The page holds the styled head, a
	 * reference paragraph in cubic metres, a results table with the other five fields, a one-row
	 * input table, and a timestamp. Values are the texts shown in the fields, not recomputed
	 * numbers.
	 */
	private String buildReportFromM3() {

		// Each result row pairs a localized unit label from string resources with the field's
		// current text in a cell fixed at 35% width. The rows cover litres, cubic inches, cubic
		// feet, US gallons and UK gallons.
		String resultstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_l_label)
				+ "</td><td style ='width:35%;'>" + edtLiter.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_in_label)
				+ "</td><td style ='width:35%;'>" + edtIn.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_ft_label)
				+ "</td><td style ='width:35%;'>" + edtFt.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_gus_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUs.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_guk_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUk.getText().toString() + "</td></tr>";

		// The single source row, shown in the second table under the input heading.
		String ingridientsstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_m_label)
				+ "</td><td style ='width:35%;'>" + edtM3.getText().toString() + "</td></tr>";

		// The stylesheet text comes from the inherited loadReportText and is placed inside the
		// style element of the head.
		String style = loadReportText();
		String head, body, titleresstr, titleingstr, forexample, creat, dirstyle;

		// Uses the default locale's date-time format at the moment the report is built, so each
		// press of the button stamps a new time.
		String cTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		dirstyle = "";

		// Reads the layout direction of the fragment's root view. For right-to-left layouts an
		// extra opening HTML tag carrying dir='rtl' is placed ahead of the regular html tag.
		if ((ViewCompat.getLayoutDirection(getView())) == View.LAYOUT_DIRECTION_RTL)
			dirstyle = "<HTML dir='rtl'>";

		head = "<!doctype html>" + dirstyle
				+ "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>";

		head += style + "</style></head>" + "<body>";

		forexample = getResources().getString(buba.electric.mobileelectrician.R.string.volumeform_label);

		// The reference paragraph is forced to dir='ltr', so its fixed ASCII equations read left
		// to right even inside a right-to-left page. The table opened at its end is closed after
		// the result rows.
		body = "<div class='content'><p align='center'><i>" + forexample
				+ "</i></p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>1 liters = 0.001 m\u00b3<br/>1 inches\u00b3 = 0.0000164 m\u00b3<br/>1 feet\u00b3 = 0.0283 m\u00b3<br/>1 gallon(US) =  0.0037854118 m\u00b3<br/>1 gallon(UK) = 0.00454609 m\u00b3</p><table width=100%>";
		titleresstr = "<tr><th  colspan = 2 >" + getResources().getString(buba.electric.mobileelectrician.R.string.res_calc_label)
				+ "</th></tr>";
		body += titleresstr + resultstr + "</table>";

		body += "<p></p>";

		// Opens a second full-width table so the input row is set apart from the results by the
		// empty paragraph above.
		titleingstr = "<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.res_data_label) + "</th></tr>";
		body += titleingstr + ingridientsstr + "</table>";

		// Closes the content div, body and html, with the timestamp right-aligned as the last
		// line.
		creat = "<p align = 'right'>" + cTime + "</p></div>" + "</body></html>";

		return head + body + creat;

	}

	/**
	 * Same page layout as the cubic-metre report, with litres as the input row and cubic metres
	 * first among the results.
	 */
	private String buildReportFromLiters() {

		String resultstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_m_label)
				+ "</td><td style ='width:35%;'>" + edtM3.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_in_label)
				+ "</td><td style ='width:35%;'>" + edtIn.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_ft_label)
				+ "</td><td style ='width:35%;'>" + edtFt.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_gus_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUs.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_guk_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUk.getText().toString() + "</td></tr>";

		String ingridientsstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_l_label)
				+ "</td><td style ='width:35%;'>" + edtLiter.getText().toString() + "</td></tr>";

		String style = loadReportText();
		String head, body, titleresstr, titleingstr, forexample, creat, dirstyle;

		String cTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		dirstyle = "";

		if ((ViewCompat.getLayoutDirection(getView())) == View.LAYOUT_DIRECTION_RTL)
			dirstyle = "<HTML dir='rtl'>";

		head = "<!doctype html>" + dirstyle
				+ "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>";

		head += style + "</style></head>" + "<body>";

		forexample = getResources().getString(buba.electric.mobileelectrician.R.string.volumeform_label);

		// The reference equations are all expressed in litres, e.g. 1 cubic foot = 28.3 litres.
		body = "<div class='content'><p align='center'><i>" + forexample
				+ "</i></p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>1 m\u00b3 = 1000 liters<br/>1 inches\u00b3 = 0.0164 liters<br/>1 feet\u00b3 = 28.3 liters<br/>1 gallon(US) = 3.785411784 liters<br/>1 gallon(UK) = 4.54609 liters</p><table width=100%>";
		titleresstr = "<tr><th  colspan = 2 >" + getResources().getString(buba.electric.mobileelectrician.R.string.res_calc_label)
				+ "</th></tr>";
		body += titleresstr + resultstr + "</table>";

		body += "<p></p>";

		titleingstr = "<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.res_data_label) + "</th></tr>";
		body += titleingstr + ingridientsstr + "</table>";

		creat = "<p align = 'right'>" + cTime + "</p></div>" + "</body></html>";

		return head + body + creat;

	}

	/**
	 * Same page layout with cubic inches as the input; results list cubic metres, litres, cubic
	 * feet and both gallons.
	 */
	private String buildReportFromInches3() {
		String resultstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_m_label)
				+ "</td><td style ='width:35%;'>" + edtM3.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_l_label)
				+ "</td><td style ='width:35%;'>" + edtLiter.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_ft_label)
				+ "</td><td style ='width:35%;'>" + edtFt.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_gus_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUs.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_guk_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUk.getText().toString() + "</td></tr>";

		String ingridientsstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_in_label)
				+ "</td><td style ='width:35%;'>" + edtIn.getText().toString() + "</td></tr>";

		String style = loadReportText();
		String head, body, titleresstr, titleingstr, forexample, creat, dirstyle;

		String cTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		dirstyle = "";

		if ((ViewCompat.getLayoutDirection(getView())) == View.LAYOUT_DIRECTION_RTL)
			dirstyle = "<HTML dir='rtl'>";

		head = "<!doctype html>" + dirstyle
				+ "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>";

		head += style + "</style></head>" + "<body>";

		forexample = getResources().getString(buba.electric.mobileelectrician.R.string.volumeform_label);

		// The reference equations are expressed in cubic inches, e.g. 1 US gallon = 231 cubic
		// inches.
		body = "<div class='content'><p align='center'><i>" + forexample
				+ "</i></p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>1 m\u00b3 = 61024 inches\u00b3<br/>1 liters = 61 inches\u00b3<br/>1 feet\u00b3 = 1728 inches\u00b3<br/>1 gallon(US) = 231 inches\u00b3<br/>1 gallon(UK) = 277.41943279 inches\u00b3</p><table width=100%>";
		titleresstr = "<tr><th  colspan = 2 >" + getResources().getString(buba.electric.mobileelectrician.R.string.res_calc_label)
				+ "</th></tr>";
		body += titleresstr + resultstr + "</table>";

		body += "<p></p>";

		titleingstr = "<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.res_data_label) + "</th></tr>";
		body += titleingstr + ingridientsstr + "</table>";

		creat = "<p align = 'right'>" + cTime + "</p></div>" + "</body></html>";

		return head + body + creat;
	}

	/**
	 * Same page layout with cubic feet as the input; results list cubic metres, litres, cubic
	 * inches and both gallons.
	 */
	private String buildReportFromFeet3() {
		String resultstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_m_label)
				+ "</td><td style ='width:35%;'>" + edtM3.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_l_label)
				+ "</td><td style ='width:35%;'>" + edtLiter.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_in_label)
				+ "</td><td style ='width:35%;'>" + edtIn.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_gus_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUs.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_guk_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUk.getText().toString() + "</td></tr>";

		String ingridientsstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_ft_label)
				+ "</td><td style ='width:35%;'>" + edtFt.getText().toString() + "</td></tr>";

		String style = loadReportText();
		String head, body, titleresstr, titleingstr, forexample, creat, dirstyle;

		String cTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		dirstyle = "";

		if ((ViewCompat.getLayoutDirection(getView())) == View.LAYOUT_DIRECTION_RTL)
			dirstyle = "<HTML dir='rtl'>";

		head = "<!doctype html>" + dirstyle
				+ "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>";

		head += style + "</style></head>" + "<body>";

		forexample = getResources().getString(buba.electric.mobileelectrician.R.string.volumeform_label);

		// The reference equations are expressed in cubic feet, e.g. 1 cubic metre = 35.3 cubic
		// feet.
		body = "<div class='content'><p align='center'><i>" + forexample
				+ "</i></p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>1 m\u00b3 = 35.3 feet\u00b3<br/>1 liters = 0.0353 feet\u00b3<br/>1 inches\u00b3 = 0.000579 feet\u00b3<br/>1 gallon(US) = 0.1336805556 feet\u00b3<br/>1 gallon(UK) = 0.1605436532 feet\u00b3</p><table width=100%>";
		titleresstr = "<tr><th  colspan = 2 >" + getResources().getString(buba.electric.mobileelectrician.R.string.res_calc_label)
				+ "</th></tr>";
		body += titleresstr + resultstr + "</table>";

		body += "<p></p>";

		titleingstr = "<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.res_data_label) + "</th></tr>";
		body += titleingstr + ingridientsstr + "</table>";

		creat = "<p align = 'right'>" + cTime + "</p></div>" + "</body></html>";

		return head + body + creat;
	}

	/**
	 * Same page layout with US gallons as the input; the UK gallon row closes the results table.
	 */
	private String buildReportFromUsGallons() {
		String resultstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_m_label)
				+ "</td><td style ='width:35%;'>" + edtM3.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_l_label)
				+ "</td><td style ='width:35%;'>" + edtLiter.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_in_label)
				+ "</td><td style ='width:35%;'>" + edtIn.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_ft_label)
				+ "</td><td style ='width:35%;'>" + edtFt.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_guk_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUk.getText().toString() + "</td></tr>";

		String ingridientsstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_gus_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUs.getText().toString() + "</td></tr>";

		String style = loadReportText();
		String head, body, titleresstr, titleingstr, forexample, creat, dirstyle;

		String cTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		dirstyle = "";

		if ((ViewCompat.getLayoutDirection(getView())) == View.LAYOUT_DIRECTION_RTL)
			dirstyle = "<HTML dir='rtl'>";

		head = "<!doctype html>" + dirstyle
				+ "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>";

		head += style + "</style></head>" + "<body>";

		forexample = getResources().getString(buba.electric.mobileelectrician.R.string.volumeform_label);

		// The reference equations are expressed in US gallons, e.g. 1 litre = 0.2641720524 US
		// gallons.
		body = "<div class='content'><p align='center'><i>" + forexample
				+ "</i></p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>1 m\u00b3 = 264.17205236 gallon(US)<br/>1 liters = 0.2641720524 gallon(US)<br/>1 inches\u00b3 = 0.0043290043 gallon(US)<br/>1 feet\u00b3 = 7.4805194805 gallon(US)<br/>1 gallon(UK) = 1.2009499255 gallon(US)</p><table width=100%>";
		titleresstr = "<tr><th  colspan = 2 >" + getResources().getString(buba.electric.mobileelectrician.R.string.res_calc_label)
				+ "</th></tr>";
		body += titleresstr + resultstr + "</table>";

		body += "<p></p>";

		titleingstr = "<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.res_data_label) + "</th></tr>";
		body += titleingstr + ingridientsstr + "</table>";

		creat = "<p align = 'right'>" + cTime + "</p></div>" + "</body></html>";

		return head + body + creat;
	}

	/**
	 * Same page layout with UK gallons as the input; the US gallon row closes the results table.
	 */
	private String buildReportFromUkGallons() {
		String resultstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_m_label)
				+ "</td><td style ='width:35%;'>" + edtM3.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_l_label)
				+ "</td><td style ='width:35%;'>" + edtLiter.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_in_label)
				+ "</td><td style ='width:35%;'>" + edtIn.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_ft_label)
				+ "</td><td style ='width:35%;'>" + edtFt.getText().toString() + "</td></tr><tr><td>"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.volume_gus_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUs.getText().toString() + "</td></tr>";

		String ingridientsstr = "<tr><td>" + getResources().getString(buba.electric.mobileelectrician.R.string.volume_guk_label)
				+ "</td><td style ='width:35%;'>" + edtGallonUk.getText().toString() + "</td></tr>";

		String style = loadReportText();
		String head, body, titleresstr, titleingstr, forexample, creat, dirstyle;

		String cTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		dirstyle = "";

		if ((ViewCompat.getLayoutDirection(getView())) == View.LAYOUT_DIRECTION_RTL)
			dirstyle = "<HTML dir='rtl'>";

		head = "<!doctype html>" + dirstyle
				+ "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>";

		head += style + "</style></head>" + "<body>";

		forexample = getResources().getString(buba.electric.mobileelectrician.R.string.volumeform_label);

		// The reference equations are expressed in UK gallons, e.g. 1 US gallon = 0.8326741846 UK
		// gallons.
		body = "<div class='content'><p align='center'><i>" + forexample
				+ "</i></p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>1 m\u00b3 = 219.9692483 gallon(UK)<br/>1 liters = 0.2199692483 gallon(UK)<br/>1 inches\u00b3 = 0.0036046501 gallon(UK)<br/>1 feet\u00b3 = 6.228835459 gallon(UK)<br/>1 gallon(US) = 0.8326741846 gallon(UK)</p><table width=100%>";
		titleresstr = "<tr><th  colspan = 2 >" + getResources().getString(buba.electric.mobileelectrician.R.string.res_calc_label)
				+ "</th></tr>";
		body += titleresstr + resultstr + "</table>";

		body += "<p></p>";

		titleingstr = "<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(buba.electric.mobileelectrician.R.string.res_data_label) + "</th></tr>";
		body += titleingstr + ingridientsstr + "</table>";

		creat = "<p align = 'right'>" + cTime + "</p></div>" + "</body></html>";

		return head + body + creat;
	}

	/**
	 * Cubic metres to litres; 1.5 gives 1.5 * 1000 = 1500.
	 */
	private CharSequence m3ToLiters() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtM3.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 1000),
				7);
		return finish;
	}

	/**
	 * Cubic metres to cubic inches; 0.5 gives 0.5 * 61024 = 30512.
	 */
	private CharSequence m3ToInches3() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtM3.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 61024),
				7);
		return finish;
	}

	/**
	 * Cubic feet to litres; 10 gives 10 * 28.3 = 283.
	 */
	private CharSequence feet3ToLiters() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtFt.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 28.3),
				7);
		return finish;
	}

	/**
	 * Cubic feet to cubic inches; 2 gives 2 * 1728 = 3456.
	 */
	private CharSequence feet3ToInches3() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtFt.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 1728),
				7);
		return finish;
	}

	/**
	 * Cubic feet to cubic metres; 100 gives 100 * 0.0283 = 2.83.
	 */
	private CharSequence feet3ToM3() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtFt.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.0283),
				7);
		return finish;
	}

	/**
	 * Cubic inches to litres; 100 gives 100 * 0.0164 = 1.64.
	 */
	private CharSequence inches3ToLiters() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtIn.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.0164),
				7);
		return finish;
	}

	/**
	 * Cubic inches to cubic feet; 1000 gives 1000 * 0.000579 = 0.579.
	 */
	private CharSequence inches3ToFeet3() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtIn.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.000579),
				7);
		return finish;
	}

	/**
	 * Cubic inches to cubic metres; 1000 gives 1000 * 0.0000164 = 0.0164.
	 */
	private CharSequence inches3ToM3() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtIn.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.0000164),
				7);
		return finish;
	}

	/**
	 * Litres to cubic metres; 250 gives 250 * 0.001 = 0.25.
	 */
	private CharSequence literToM3() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtLiter.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.001),
				7);
		return finish;
	}

	/**
	 * Litres to cubic inches; 2 gives 2 * 61 = 122.
	 */
	private CharSequence literToInches3() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtLiter.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 61),
				7);
		return finish;
	}

	/**
	 * Litres to cubic feet; 100 gives 100 * 0.0353 = 3.53.
	 */
	private CharSequence literToFeet3() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtLiter.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.0353),
				7);
		return finish;
	}

	/**
	 * Litres to US gallons; 10 gives 10 * 0.2641720524 = 2.641720524.
	 */
	private CharSequence literToUsGallon() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtLiter.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.2641720524),
				7);
		return finish;
	}

	/**
	 * Litres to UK gallons; 10 gives 10 * 0.2199692483 = 2.199692483.
	 */
	private CharSequence literToUkGallon() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtLiter.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.2199692483),
				7);
		return finish;
	}

	/**
	 * US gallons to litres; 2 gives 2 * 3.785411784 = 7.570823568.
	 */
	private CharSequence usGallonToLiters() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtGallonUs.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 3.785411784),
				7);
		return finish;
	}

	/**
	 * UK gallons to litres; 2 gives 2 * 4.54609 = 9.09218.
	 */
	private CharSequence ukGallonToLiters() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtGallonUk.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 4.54609),
				7);
		return finish;
	}

	/**
	 * US gallons to cubic feet; 10 gives 10 * 0.1336805556 = 1.336805556.
	 */
	private CharSequence usGallonToFeet3() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtGallonUs.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.1336805556),
				7);
		return finish;
	}

	/**
	 * UK gallons to cubic feet; 10 gives 10 * 0.1605436532 = 1.605436532.
	 */
	private CharSequence ukGallonToFeet3() {

		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtGallonUk.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.1605436532),
				7);
		return finish;
	}

	/**
	 * US gallons to cubic metres; 1000 gives 1000 * 0.0037854118 = 3.7854118.
	 */
	private CharSequence usGallonToM3() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtGallonUs.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 0.0037854118),
				7);
		return finish;
	}

	/**
	 * Cubic metres to cubic feet; 2 gives 2 * 35.3 = 70.6.
	 */
	private CharSequence m3ToFeet3() {
		double ini;
		String finish = "";
		try {
			ini = Double.parseDouble(edtM3.getText().toString());
		} catch (Exception e) {
			return finish;
		}
		finish = NumberFormatter.formatValue((ini * 35.3),
				7);
		return finish;
	}

	/**
	 * Sets only the slot equal to tag and clears the rest; tag 3 gives false, false, false, true,
	 * false, false. A tag outside 0 to 5 clears every slot, and getFocusedIndex then falls back to
	 * 0.
	 */
	private void focusInputByTag(int tag) {
		for (int i = 0; i < focusFlags.length; i++) {
			focusFlags[i] = i == tag;
		}
	}

	/**
	 * Moves focus to the field for a stored index, using the same slot order as the flags, and
	 * marks that slot. An index with no matching case changes neither focus nor flags.
	 */
	private void focusField(int index) {
		switch (index) {
		case 0:
			edtM3.requestFocus();
			// Putting the caret after the last character lets further key presses append to the
			// restored value instead of inserting at the start.
			edtM3.setSelection(edtM3.getText().length());
			focusInputByTag(0);
			break;
		case 1:
			edtLiter.requestFocus();
			edtLiter.setSelection(edtLiter.getText().length());
			focusInputByTag(1);
			break;
		case 2:
			edtIn.requestFocus();
			edtIn.setSelection(edtIn.getText().length());
			focusInputByTag(2);
			break;
		case 3:
			edtFt.requestFocus();
			edtFt.setSelection(edtFt.getText().length());
			focusInputByTag(3);
			break;
		case 4:
			edtGallonUs.requestFocus();
			edtGallonUs.setSelection(edtGallonUs.getText().length());
			focusInputByTag(4);
			break;
		case 5:
			edtGallonUk.requestFocus();
			edtGallonUk.setSelection(edtGallonUk.getText().length());
			focusInputByTag(5);
			break;
		}
	}

	// Sets the layout and opens the stored values.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.convert_volume;
		// The same private preferences file is read back in onStart and rewritten in onPause, so
		// values survive leaving and returning to the screen.
		prefs24 = getActivity().getSharedPreferences(getString(R.string.volsave_name), Context.MODE_PRIVATE);
	}

	// Restores the stored values and the focused field.
	@Override
	public void onStart() {
		super.onStart();

		// A missing key yields "", so on first run every field starts empty. These setText calls
		// fire the watchers, but each watcher converts only when its own field is focused.
		edtM3.setText(prefs24.getString("m", ""));
		edtFt.setText(prefs24.getString("ft", ""));
		edtIn.setText(prefs24.getString("in", ""));
		edtLiter.setText(prefs24.getString("l", ""));
		edtGallonUs.setText(prefs24.getString("gus", ""));
		edtGallonUk.setText(prefs24.getString("guk", ""));
		// Restores focus and the flag slot together; with no stored index, 0 selects the
		// cubic-metre field.
		focusField(prefs24.getInt("et_sel", 0));
	}

	// Binds the views once the layout exists.
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);

		// Layout variants decide this through the boolean resource; it is read once here, and the
		// more button's click handler uses it.
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			threePanes = true;
		}

		assert getView() != null;
		Button clearButton = (Button) getView().findViewById(R.id.button_clear);

		// Each setText("") fires that field's watcher. If the cleared field is the focused one,
		// its converter parses "" and writes "" to the others too. Either way every field ends
		// empty, updateMoreButtonState disables the more button, and the focus flags are left as
		// they were.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edtFt.setText("");
				edtIn.setText("");
				edtLiter.setText("");
				edtM3.setText("");
				edtGallonUs.setText("");
				edtGallonUk.setText("");
			}
		});

		moreButton = (Button) getView().findViewById(R.id.button_more);

		// Enabled at first, then recalculated by updateMoreButtonState on the next text change,
		// e.g. when onStart restores the saved values.
		moreButton.setEnabled(true);

		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The report is built at click time from the texts then in the fields and from the
				// current flags. It is passed under the key datacalc, with the calculator's title
				// under app.
				if (threePanes) {
					CommentFragment detailFragment = new CommentFragment();
					Bundle args = new Bundle();
					args.putString("datacalc", buildReport());
					args.putString("app", getResources().getString(R.string.volumeform_label));
					detailFragment.setArguments(args);
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.calculation_fragment, detailFragment);
					// Adding the replacement to the back stack lets Back bring this converter
					// fragment back.
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				} else {

					Intent intent = new Intent(getActivity(), MainCalcActivity.class);

					// The same datacalc and app extras as the fragment branch, plus catIndex 41,
					// go to MainCalcActivity.
					intent.putExtra("catIndex", 41);
					intent.putExtra("datacalc", buildReport());
					intent.putExtra("app", getResources().getString(R.string.volumeform_label));
					startActivity(intent);
				}

			}
		});

		// initialize text fields
		int inputType = InputType.TYPE_NULL;
		// TYPE_NULL tells the platform the field has no text content type for an input method.
		// Touches and focus changes go to the inherited keyTouchListener and focusListener
		// instead.
		edtM3 = (ElMyEdit) getView().findViewById(R.id.et_convert_m3);
		edtM3.setInputType(inputType);
		edtM3.setOnTouchListener(keyTouchListener);
		edtM3.setOnFocusChangeListener(focusListener);

		edtFt = (ElMyEdit) getView().findViewById(R.id.et_convert_ft);
		edtFt.setInputType(inputType);
		edtFt.setOnTouchListener(keyTouchListener);
		edtFt.setOnFocusChangeListener(focusListener);

		edtIn = (ElMyEdit) getView().findViewById(R.id.et_convert_in);
		edtIn.setInputType(inputType);
		edtIn.setOnTouchListener(keyTouchListener);
		edtIn.setOnFocusChangeListener(focusListener);

		edtLiter = (ElMyEdit) getView().findViewById(R.id.et_convert_liter);
		edtLiter.setInputType(inputType);
		edtLiter.setOnTouchListener(keyTouchListener);
		edtLiter.setOnFocusChangeListener(focusListener);

		edtGallonUs = (ElMyEdit) getView().findViewById(R.id.et_convert_gUs);
		edtGallonUs.setInputType(inputType);
		edtGallonUs.setOnTouchListener(keyTouchListener);
		edtGallonUs.setOnFocusChangeListener(focusListener);

		edtGallonUk = (ElMyEdit) getView().findViewById(R.id.et_convert_gUk);
		edtGallonUk.setInputType(inputType);
		edtGallonUk.setOnTouchListener(keyTouchListener);
		edtGallonUk.setOnFocusChangeListener(focusListener);

		edtLiter = (ElMyEdit) getView().findViewById(R.id.et_convert_liter);
		edtLiter.setInputType(inputType);
		edtLiter.setOnTouchListener(keyTouchListener);
		edtLiter.setOnFocusChangeListener(focusListener);

		// Each field gets its own array holding a fresh DecimalInputFilter, applied to every text
		// change including the converters' setText output.
		InputFilter[] fArray1 = new InputFilter[] { new DecimalInputFilter() };
		edtM3.setFilters(fArray1);

		InputFilter[] fArray2 = new InputFilter[] { new DecimalInputFilter() };
		edtFt.setFilters(fArray2);

		InputFilter[] fArray3 = new InputFilter[] { new DecimalInputFilter() };
		edtIn.setFilters(fArray3);

		InputFilter[] fArray4 = new InputFilter[] { new DecimalInputFilter() };
		edtLiter.setFilters(fArray4);

		InputFilter[] fArray5 = new InputFilter[] { new DecimalInputFilter() };
		edtGallonUs.setFilters(fArray5);

		InputFilter[] fArray6 = new InputFilter[] { new DecimalInputFilter() };
		edtGallonUk.setFilters(fArray6);

		// Watcher for the cubic-metre field (slot 0). Each of the six watchers has the same shape:
		// convert on the text change, then refresh the button state afterwards.
		edtM3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				// The focus check separates typing from programmatic updates. The five setText
				// calls below fire the other fields' watchers, but those fields are not focused,
				// so they do not convert back and overwrite this field's value.
				if (edtM3.isFocused()) {

					edtFt.setText(m3ToFeet3());
					edtIn.setText(m3ToInches3());
					edtLiter.setText(m3ToLiters());
					edtGallonUs.setText(m3ToUsGallon());
					edtGallonUk.setText(m3ToUkGallon());

					// Marks cubic metres as the source for the report and the saved selection,
					// after the five results are written.
					focusInputByTag(0);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs for every text change, whether typed or set by another field's conversion.
				updateMoreButtonState();
			}
		});

		// Watcher for the cubic-feet field, which is slot 3 in the flag order although it is bound
		// second.
		edtFt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				if (edtFt.isFocused()) {

					edtM3.setText(feet3ToM3());
					edtIn.setText(feet3ToInches3());
					edtLiter.setText(feet3ToLiters());
					edtGallonUs.setText(feet3ToUsGallon());
					edtGallonUk.setText(feet3ToUkGallon());

					focusInputByTag(3);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateMoreButtonState();
			}
		});

		// Watcher for the cubic-inch field, slot 2.
		edtIn.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				if (edtIn.isFocused()) {

					edtM3.setText(inches3ToM3());
					edtFt.setText(inches3ToFeet3());
					edtLiter.setText(inches3ToLiters());
					edtGallonUs.setText(inches3ToUsGallon());
					edtGallonUk.setText(inches3ToUkGallon());

					focusInputByTag(2);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateMoreButtonState();
			}
		});

		// Watcher for the litre field, slot 1.
		edtLiter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				if (edtLiter.isFocused()) {

					edtFt.setText(literToFeet3());
					edtIn.setText(literToInches3());
					edtM3.setText(literToM3());
					edtGallonUs.setText(literToUsGallon());
					edtGallonUk.setText(literToUkGallon());

					focusInputByTag(1);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateMoreButtonState();
			}
		});

		// Watcher for the US gallon field, slot 4. Besides the metric and cubic results it also
		// writes the UK gallon field.
		edtGallonUs.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				if (edtGallonUs.isFocused()) {

					edtLiter.setText(usGallonToLiters());
					edtFt.setText(usGallonToFeet3());
					edtM3.setText(usGallonToM3());
					edtIn.setText(usGallonToInches3());
					edtGallonUk.setText(usGallonToUkGallon());

					focusInputByTag(4);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateMoreButtonState();
			}
		});

		// Watcher for the UK gallon field, slot 5. Its last write goes to the US gallon field.
		edtGallonUk.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				if (edtGallonUk.isFocused()) {

					edtLiter.setText(ukGallonToLiters());
					edtFt.setText(ukGallonToFeet3());
					edtM3.setText(ukGallonToM3());
					edtIn.setText(ukGallonToInches3());
					edtGallonUs.setText(ukGallonToUsGallon());

					focusInputByTag(5);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateMoreButtonState();
			}
		});

	}

	// Stores the current values and the focused field.
	@Override
	public void onPause() {
		super.onPause();
		// Writes the raw texts, including empty ones, under the same keys onStart reads. apply()
		// queues the write without waiting for it to finish.
		SharedPreferences.Editor ed = prefs24.edit();

		ed.putString("m", edtM3.getText().toString());
		ed.putString("ft", edtFt.getText().toString());
		ed.putString("in", edtIn.getText().toString());
		ed.putString("l", edtLiter.getText().toString());
		ed.putString("gus", edtGallonUs.getText().toString());
		ed.putString("guk", edtGallonUk.getText().toString());
		// Saves the flagged slot, or 0 when no flag is set, so onStart's focusField puts focus
		// back on the last edited field.
		ed.putInt("et_sel", getFocusedIndex());
		ed.apply();

	}

}
