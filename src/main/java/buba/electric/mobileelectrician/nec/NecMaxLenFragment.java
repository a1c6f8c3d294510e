/*
 * Finds the longest wire run that keeps the voltage drop within the entered limit, the allowable
 * current and power for the chosen wire, and an estimated conductor temperature range, and can
 * export all of these as an HTML report marked NEC. Spinner selections and text watchers on the
 * input fields all lead to recalculate, which reads every field, gets table values from WireTable
 * and runs the formulas on calculator, then writes the result views; clearResults is its failure
 * path. Current and power are linked inputs: the active radio mode decides which one is derived
 * from the other through calcPowerFromCurrent or calcCurrentFromPower. Inputs are restored from a
 * private preference file in onResume and saved back in onPause, and the inherited edited flag
 * gates most listener-driven recalculation.
 */
package buba.electric.mobileelectrician.nec;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
 * Implements TextWatcher itself so that lossEdit and ambientEdit share one listener,
 * onTextChanged, which either recalculates or clears the results.
 */
public class NecMaxLenFragment extends ElectricKeyboardFragment implements TextWatcher {

	private TextView lengthResult, tempResult, maxAmpText;
	private LinearLayout maxAmpLayout;
	private Button moreButton;
	private InputError inputError;
	/**
	 * threePanes is set once in onActivityCreated from a boolean resource and decides where the
	 * report opens; overload records whether the entered current exceeded the allowable current at
	 * the last successful recalculation, and buildReport colours rows red when it is set.
	 */
	private boolean threePanes = false, overload = false;
	/**
	 * Replaced with a new instance in every onResume; recalculate reads getCableResistance from
	 * this same instance right after the length call.
	 */
	private NumberFormatter calculator = new NumberFormatter();
	private SharedPreferences savedPrefs, defaultPrefs;
	private WireTable tables = new WireTable();

	private ArrayAdapter<String> tempAdapter = null;
	private ElMySpinner whoSpinner = null;
	private ElMySpinner typeSpinner = null;
	private ElMySpinner materialSpinner = null;
	private ElMySpinner tempSpinner = null;
	private ElMySpinner sortSpinner = null;
	private ElMySpinner dropSpinner = null;

	/**
	 * Current input, editable only in current mode; in power mode calcCurrentFromPower fills it.
	 */
	private ElMyEdit currentEdit10 ;

	private ElMyEdit powerEdit = null;
	private ElMyEdit cosEdit = null;
	private ElMyEdit voltageEdit = null;
	private ElMyEdit lossEdit = null;
	private ElMyEdit ambientEdit = null;
	private ElMyEdit userFactorEdit;

	/**
	 * The radio handlers and the clear button always set these two as opposites; they choose which
	 * of the current and power fields is derived from the other.
	 */
	private boolean inputModeCurrent = true;
	private boolean inputModePower = false;

	private ArrayAdapter<String> wireTypeAdapter = null;

	private ElMySpinner sizeSpinner = null;
	private ArrayAdapter<String> sizeAdapter = null;

	/**
	 * Formatted allowable current and power from the last successful recalculation, copied into
	 * the report; clearResults does not reset them.
	 */
	private String currentResult = "", powerResult = "";

	/**
	 * Set by derateCurrent in recalculate; buildReport shows it in kilo units at 1000 or more and
	 * leaves the row empty when it is 0.
	 */
	private double currentValue = 0;

	/**
	 * The temperatures keep these starting values until calcSupplyResult replaces them, and
	 * recalculate then derives each Fahrenheit value as C * 1.8 + 32. tempCorrection,
	 * onpCorrection and userFactor are the three multipliers applied to the table current.
	 */
	private double minTemp = 30, maxTemp = 30, minTempF = 78, maxTempF = 86,
			tempCorrection = 1, onpCorrection = 1, userFactor = 1;
	
	private RadioButton radioInput, radioPower;

	/**
	 * Resistance and reactance texts with 5 decimals and the ohm unit; recalculate builds them and
	 * only the report shows them.
	 */
	private String resistanceText = "";
	private String reactanceText = "";

	/**
	 * Rebuilds the size list for material m and wire type t and keeps the previous size if the new
	 * list has it. Material 0 uses sizeLabelsC for type 2 and sizeLabelsA for any other type;
	 * every other material uses sizeLabelsB. Nothing happens when flag is false or the adapter is
	 * empty, and each entry is the label followed by its awgToMillimeters text.
	 */
	private void fillSizes(int m, int t, boolean flag) {
		if (flag) {
			// Read before the adapter is cleared, because the old selection is gone afterwards. If
			// the new list lacks this label, selected stays 0 and the first size is chosen.
			String currSize = getClipboardText();
			int selected = 0;
			if (sizeAdapter.getCount() != 0) {
				sizeAdapter.clear();
				switch (m) {
				case 0:
					switch (t) {
					case 2:
						for (int i = 0; i < tables.sizeLabelsC.length; i++) {
							if(tables.sizeLabelsC[i].equals(currSize))
								selected = i;
							sizeAdapter.add(tables.sizeLabelsC[i]
									+ calculator.awgToMillimeters(tables.sizeLabelsC[i]));
						}
						break;
					default:
						for (int i = 0; i < tables.sizeLabelsA.length; i++) {
							if(tables.sizeLabelsA[i].equals(currSize))
								selected = i;
								sizeAdapter.add(tables.sizeLabelsA[i]
										+ calculator.awgToMillimeters(tables.sizeLabelsA[i]));

						}
						break;
					}
					sizeSpinner.setSelection(selected);
					break;
				default:
					for (int i = 0; i < tables.sizeLabelsB.length; i++) {
						if(tables.sizeLabelsB[i].equals(currSize))
							selected = i;
							sizeAdapter.add(tables.sizeLabelsB[i]
									+ calculator.awgToMillimeters(tables.sizeLabelsB[i]));

					}
					sizeSpinner.setSelection(selected);
					break;
				}
			}
		}
	}

	/**
	 * Does nothing when flag is false. Otherwise it parses and checks every input, then either
	 * fills all result views and report strings or calls clearResults. The power field is parsed
	 * even in current mode, so both linked fields must hold numbers.
	 */
	private void recalculate(boolean flag) {
		if (flag) {
			overload = false;
			// onp defaults to 3 and is read from ambientEdit only while that field is enabled;
			// whoSpinner position 1 disables it.
			double i, p, u, cos, drop, onp = 3;
			try {
				i = Double.parseDouble(currentEdit10.getText()
						.toString());
				p = Double.parseDouble(powerEdit.getText().toString());
				u = Double.parseDouble(voltageEdit.getText().toString());
				cos = Double.parseDouble(cosEdit.getText().toString());
				drop = Double.parseDouble(lossEdit.getText().toString());
				if (ambientEdit.isEnabled())
					onp = Double.parseDouble(ambientEdit.getText().toString());
			} catch (Exception e) {
				clearResults();
				return;
			}
			// Zero power counts only in power mode, where powerEdit is enabled; zero current,
			// voltage, cos or drop, or an onp at or below 0, also clear the results.
			if (p == 0 && powerEdit.isEnabled())
				clearResults();
			else if (i == 0.0 || u == 0.0 || cos == 0.0 || drop == 0.0 || onp <= 0.0)
				clearResults();

			else {
				// An empty or "." field resets userFactor to 1. Non-positive values fall back to
				// 1. The watcher on userFactorEdit caps the value at 1.
				if (!"".equals(userFactorEdit.getText().toString())
						&& !".".equals(userFactorEdit.getText().toString())) {
					userFactor = Double.parseDouble(userFactorEdit.getText()
							.toString());
					if (userFactor <= 0)
						userFactor = 1;
				} else userFactor = 1;
				double l;
				int mat, typ, sec, sort, temperature, what, dropType;
				what = whoSpinner.getSelectedItemPosition();
				temperature = tempSpinner.getSelectedItemPosition();
				mat = materialSpinner.getSelectedItemPosition();
				sort = sortSpinner.getSelectedItemPosition();
				typ = typeSpinner.getSelectedItemPosition();
				sec = sizeSpinner.getSelectedItemPosition();
				// good comes from WireTable by size, type and material; it divides the resistance
				// in resistanceText and feeds both length formulas and the temperature lookup.
				double good = tables.getImpedanceValue(sec, typ, mat);
				dropType = dropSpinner.getSelectedItemPosition();
				onpCorrection = tables.getCorrectionFactor(onp);
				tempCorrection = tables.getCoefficient(typ, temperature);	

				// Position 0 keeps drop as entered and position 1 converts it; any other position
				// leaves it unchanged.
				switch (dropType) {
				case 0: 	
					break;
				case 1: 
					// drop given in volts, convert to percent
					drop = 100 / (u / drop);
					break;
				default:
					break;
				}
				// Allowable current is the table value at the selected size times the three
				// factors, e.g. 30 A × 0.88 × 1 × 1 = 26.4 A. The size index must be in range for
				// the table chosen by who, type and material.
				double maxi = tables.getSectionTable(what, typ, mat)[sec] * onpCorrection
						* tempCorrection * userFactor;

				currentResult = NumberFormatter.formatValue(maxi, 2)
						+ " "
						+ getResources()
								.getString(R.string.om_label_I);
				// Overload when the entered current exceeds the allowable one; e.g. 28 A against
				// 26.4 A shows the warning row and makes buildReport mark its rows red.
				if (i > maxi) {
					maxAmpLayout.setVisibility(View.VISIBLE);
					overload = true;
				} else {
					maxAmpLayout.setVisibility(View.GONE);
				}
				maxAmpText.setText(getResources().getString(
						R.string.amp_maxi_label).concat(" - ")
						.concat(NumberFormatter.formatValue(maxi, 1)).concat(" ")
						.concat(getResources().getString(R.string.om_label_I)));
				// r comes from temperatureCorrection with 20 and the material index; sort position
				// 0 selects the three-phase length formula, and every other position selects the
				// single-phase one.
				double r = calculator.temperatureCorrection(20, mat);

				if (sort == 0)
					l = calculator.maxLengthThreePhase(i, drop, r, u, good, cos);
				else {
					l = calculator.maxLengthSinglePhase(i, drop, r, u, good, cos);

				}
				// Needs the length l, so it must follow the length step; the value is kept for the
				// report.
				currentValue = calculator.derateCurrent(u, good, 1, mat, l, 20);

				resistanceText = NumberFormatter.formatValue(r / good * l, 5)
						+ " "
						+ getResources().getString(R.string.om_label_R);
				// Reads calculator.getCableResistance() after the length call above, divides it by
				// 1000 and scales it by l.
				reactanceText = NumberFormatter.formatValue(calculator.getCableResistance() / 1000.0 * l, 5)
						+ " "
						+ getResources().getString(R.string.om_label_R);

				// Power is computed from the allowable current maxi, not the entered current, so
				// it reports the largest load the selected wire allows.
				switch (sort) {
				case 0:
					p = calculator.threePhasePowerFromCurrent(maxi, cos, 1, u);
					break;

				default:
					p = calculator.powerFromCurrent(maxi, cos, 1, u);
					break;
				}
				powerResult = NumberFormatter.formatValue(p, 2) + " "
						+ getResources().getString(R.string.kilo_power_ed);

				String s = (String) tempSpinner.getAdapter().getItem(
						tempSpinner.getSelectedItemPosition());
				// The entered current is divided by the ambient and user factors before the
				// temperature lookup; e.g. 20 A with onpCorrection 0.8 and userFactor 1 is looked
				// up as 25 A.
				double[] temps = tables.calcSupplyResult(s, good, i / (onpCorrection * userFactor),
						temperature, what, mat, typ);
				minTemp = temps[0];
				maxTemp = temps[1];
				// e.g. 75 °C gives 75 * 1.8 + 32 = 167 °F.
				minTempF = minTemp * 1.8 + 32;
				maxTempF = maxTemp * 1.8 + 32;
				// The length is shown in feet first (l / 0.3048) and then in the metre unit, e.g.
				// l = 30.48 shows as 100.00 ft | 30.48.
				lengthResult.setText(NumberFormatter.formatValue(l / 0.3048, 2)
						.concat(" ")
						.concat(getResources().getString(R.string.ft_ed))
						.concat(" | ")
						.concat(NumberFormatter.formatValue(l, 2))
						.concat(" ")
						.concat(getResources().getString(R.string.metr_ed)));
				// A maxTemp of -1000 from calcSupplyResult selects a single temperature, with
				// less_label added when it is 10 °C or below; otherwise a min-max range is shown
				// in both scales.
				tempResult
						.setText(String
								.valueOf(
										maxTemp == -1000 ? Math.round(minTemp)
												+ " \u00b0C"
												+ " | "
												+ Math.round(minTempF)
												+ " \u00b0F "
												+ (minTemp <= 10 ? getResources()
														.getString(
																R.string.less_label)
														: "")
										: Math.round(minTemp)
												+ "-"
												+ Math.round(maxTemp)
												+ " \u00b0C"
												+ " | "
												+ Math.round(minTempF)
												+ "-"
												+ Math.round(maxTempF)
												+ " \u00b0F"));

				// Success path: hides the error bar, shows the length and enables the report
				// button, which clearResults disables again.
				inputError.setVisibility(View.GONE);
				lengthResult.setVisibility(View.VISIBLE);
				moreButton.setEnabled(true);
			}
		}
	}

	/**
	 * Derives power from current, voltage and cos for the linked power field. Returns 0 when a
	 * field does not parse or current or voltage is not positive; cos 0 clears the results and
	 * also returns 0. Sort position 0 uses the three-phase formula.
	 */
	private double calcPowerFromCurrent() {
		double i, u, cos;
		double power = 0;
		try {
			i = Double.parseDouble(currentEdit10.getText().toString());
			u = Double.parseDouble(voltageEdit.getText().toString());
			cos = Double.parseDouble(cosEdit.getText().toString());
		} catch (Exception e) {
			return power;
		}
		if (i <= 0 || u <= 0)
			return power;

		if (cos == 0)
			clearResults();
		else {
			switch (sortSpinner.getSelectedItemPosition()) {
			case 0:
				power = calculator.threePhasePowerFromCurrent(i, cos, 1, u);
				break;
			default:
				power = calculator.powerFromCurrent(i, cos, 1, u);
				break;
			}
		}
		return power;
	}

	/**
	 * Works like calcPowerFromCurrent the other way round: derives current from power, returns 0
	 * on bad input and clears the results when cos is 0.
	 */
	private double calcCurrentFromPower() {
		double p, u, cos;
		double current = 0;
		try {
			p = Double.parseDouble(powerEdit.getText().toString());
			u = Double.parseDouble(voltageEdit.getText().toString());
			cos = Double.parseDouble(cosEdit.getText().toString());
		} catch (Exception e) {
			return current;
		}
		if (p <= 0 || u <= 0)
			return current;
		else {
			if (cos == 0)
				clearResults();
			else {
				switch (sortSpinner.getSelectedItemPosition()) {
				case 0:
					current = calculator.threePhaseCurrentKw(p, cos, 1, u);
					break;
				default:
					current = calculator.currentFromPower(p, cos, 1, u);
					break;
				}
			}
		}

		return current;
	}
	
	/**
	 * Shared failure state: the length text is hidden but not erased, the temperature text is
	 * emptied, and the report button is disabled so buildReport cannot run on a failed
	 * calculation.
	 */
	private void clearResults() {
		tempResult.setText("");
		lengthResult.setVisibility(View.INVISIBLE);
		inputError.setVisibility(View.VISIBLE);
		collectFlags(inputError);
		maxAmpLayout.setVisibility(View.GONE);
		moreButton.setEnabled(false);
	}

	/**
	 * Builds a complete HTML page from the last result strings, the current field texts and
	 * spinner items, and some default preferences. It relies on recalculate having set the result
	 * strings and temperatures, and the report button is enabled only after that happens.
	 */
	private String buildReport() {
		String currentWord = "<tr><td>"
				+ getResources().getString(
						R.string.amp_output_amp) + "</td><td >"
				+ currentResult + "</td></tr>";
		String powerWord = "<tr><td>"
				+ getResources().getString(
						R.string.amp_output_p) + "</td><td >" + powerResult
				+ "</td></tr>";
		// When overloaded, the rows switch to the maximum-current and maximum-power labels and
		// turn red.
		if (overload) {
			currentWord = "<tr style='color:red'><td>"
					+ getResources().getString(
							R.string.amp_maxi_label) + "</td><td >"
					+ currentResult + "</td></tr>";
			powerWord = "<tr style='color:red'><td>"
					+ getResources().getString(
							R.string.amp_maxp_label) + "</td><td >"
					+ powerResult + "</td></tr>";

		}
		
		String ambient = tempSpinner.getSelectedItem().toString();
		// Temperature position 0 is reported as the fixed 26-30 °C | 78-86 °F band instead of the
		// spinner text.
		if (tempSpinner.getSelectedItemPosition() == 0) {
			ambient = "26-30\u00b0C | 78-86\u00b0F";
		}
		ambient = "<tr><td>"
				+ getResources().getString(
						R.string.ambient_label) + "</td><td style ='width:35%;'>"
				+ ambient + "</td></tr>"
				+ "<tr><td>"
				+ getResources().getString(
						R.string.t_correction_res)
				+ "</td><td style ='width:35%;'>" + tempCorrection
				+ "</td></tr>";

		// Read from ambientEdit, the same field recalculate passes to getCorrectionFactor; empty,
		// '.' or non-positive text falls back to 3, and the int cast truncates, e.g. 3.7 prints as
		// 3.
		double drop = 3;
		if (!"".equals(ambientEdit.getText().toString()) && !".".equals(ambientEdit.getText().toString())) {
			drop = Double.parseDouble(ambientEdit.getText().toString());
			if (drop <= 0)
				drop = 3;
		}
		String dropText = "<tr><td>"
				+ getResources().getString(
						R.string.drop_count_label)
				+ "</td><td style ='width:35%;'>"
				+ (int) drop
				+ "</td></tr><tr><td>"
				+ getResources().getString(
						R.string.onp_correction_res)
				+ "</td><td style ='width:35%;'>" + onpCorrection
				+ "</td></tr>";

		// Applies recalculate's userFactor rule again, so the report shows the factor the
		// calculation used.
		double userF = 1;
		if (!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())) {
			userF = Double.parseDouble(userFactorEdit.getText().toString());
			if (userF <= 0)
				userF = 1;
		}

		String userFactorText = "<tr><td>"
				+ getResources().getString(
						R.string.user_factor)
				+ "</td><td >" + userF + "</td></tr>";		

		String u = voltageEdit.getText().toString() + " "
				+ getResources().getString(R.string.om_label_V);
		String d = lossEdit.getText().toString() + " "
				+ dropSpinner.getSelectedItem().toString();
		String i = currentEdit10.getText().toString() + " "
				+ getResources().getString(R.string.om_label_I);
		String p = powerEdit.getText().toString() + " "
				+ getResources().getString(R.string.kilo_power_ed);
		String cos = cosEdit.getText().toString();

		// Material
		String material = "";
		// Shows the default preference stored for the selected material, falling back to 17.5 for
		// position 0 and 27.1 for any other.
		switch (materialSpinner.getSelectedItemPosition()) {
		case 0:
			material = defaultPrefs.getString("coopr_preference", "17.5")
					+ " "
					+ getResources().getString(R.string.ohms_km);
			break;
		default:
			material = defaultPrefs.getString("alumr_preference", "27.1")
					+ " "
					+ getResources().getString(R.string.ohms_km);
			break;
		}

		// xCable
		String cableX = "".equals(defaultPrefs.getString(
				"cable_r_preference", "0")) ? "0 "
				+ getResources().getString(R.string.ohms_km)
				: defaultPrefs.getString("cable_r_preference", "0")
						+ " "
						+ getResources().getString(R.string.ohms_km);

		// minimum short-circuit current
		String amperes;
		// Values of 1000 or more are divided by 1000 and given the kilo unit, e.g. 2540 becomes
		// 2.5; Locale.US keeps the dot as the decimal mark.
		double temp = currentValue;
		if (temp == 0)
			amperes = "";
		else {
			String unit = getResources().getString(R.string.om_label_I);
			if (temp >= 1000) {
				temp /= 1000;
				unit = getResources().getString(R.string.kilo_amps_ed);
			}
			amperes = String.format(Locale.US, "%.1f %s", temp, unit);
		}

		// temp report
		String minT = String.valueOf(Math.round(minTemp));
		String maxT = String.valueOf(Math.round(maxTemp));
		String minTF = String.valueOf(Math.round(minTempF));
		String maxTF = String.valueOf(Math.round(maxTempF));
		String tempCurr = (minT + "-" + maxT + " \u00b0C"
				+ " | " + minTF + "-" + maxTF + " \u00b0F");

		// Same single-value rule as the temperature result view in recalculate.
		if (maxTemp == -1000) {
			tempCurr = minT
					+ " \u00b0C"
					+ " | "
					+ minTF
					+ " \u00b0F "
					+ (minTemp <= 10 ? getResources()
							.getString(R.string.less_label) : "");

		}
		// Empty when there is no overload, so the temperature row gets no colour value.
		String color = (overload ? "red" : "");
		String css = loadReportText();
		Calendar c = Calendar.getInstance();
		// Stamped with the current date and time in the default locale's format.
		String data = DateFormat.getDateTimeInstance().format(c.getTime());

		// ViewCompat returns 1 for a right-to-left layout, and then a dir='rtl' tag is put in
		// front of the page.
		boolean rtl = ViewCompat.getLayoutDirection(getView()) == 1;
		String dir = "";
		if (rtl)
			dir = "<HTML dir='rtl'>";

		String len = lengthResult.getText().toString();
		// 'mm²' is replaced first, so the second replace only affects plain 'mm' text that is left
		// and not the squared unit.
		String sizeOne = sizeSpinner.getSelectedItem().toString().replace("mm²", getResources().getString(R.string.size_ed));
		String sizeTwo = sizeOne.replace("mm", getResources().getString(R.string.dm_ed));

		String htmlContent = "<!doctype html>" + dir
				+ "<html class='no-js' lang='ru'><head> "
				+ "<meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>"
				+ css
				+ "</style></head><body><div class='content'><p  align='center'><i>"
				+ getResources().getString(R.string.maxlen_name)
				+ " (NEC)"
				+ "</i></p>"
				+ "<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(
						R.string.res_calc_label)
				+ "</th></tr>"
				+ "<tr><td>"
				+ getResources().getString(
						R.string.len_output_len)
				+ "</td><td >"
				+ len
				+ "</td></tr>"
				+ "<tr style = color:"
				+ color
				+ "><td>"
				+ getResources().getString(
						R.string.res_tCurr)
				+ "</td><td >"
				+ tempCurr
				+ "</td></tr>"
				+ currentWord
				+ powerWord
				+ "<tr><td>"
				+ getResources().getString(
						R.string.res_RL)
				+ "</td><td >"
				+ resistanceText
				+ "</td></tr>"
				+ "<tr><td>"
				+ getResources().getString(
						R.string.res_XL)
				+ "</td><td >"
				+ reactanceText
				+ "</td></tr>"
				+ "<tr><td>"
				+ getResources().getString(
						R.string.res_minKz)
				+ "</td><td style = 'width:35%;'>" + amperes + "</td></tr>"

				+ "</table>"
				+ "<p></p>"
				+ "<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(
						R.string.res_data_label)
				+ "</th></tr>"
				+ "<tr><td>"
				+ getResources().getString(
						R.string.section_label)
				+ "</td><td >"
				+ sizeTwo
				+ "</td></tr>"
				+ "<tr><td>"
				+ getResources().getString(
						R.string.res_mat)
				+ "</td><td >"
				+ materialSpinner.getSelectedItem().toString()
				+ "</td></tr>"
				+ "<tr><td>"
				+ getResources().getString(
						R.string.motor_vsort)
				+ "</td><td >"
				+ sortSpinner.getSelectedItem().toString()
				+ "</td></tr>"
				+ "<tr><td  colspan = 2 align='center'>"
				+ whoSpinner.getSelectedItem().toString()
				+ "</td></tr>"
				+ "<tr><td  colspan = 2 align='center'>"
				+ typeSpinner.getSelectedItem().toString()
				+ "</td></tr>"
				+ ambient
				+ dropText
				+ userFactorText
				+ "<tr><td>"
				+ getResources().getString(
						R.string.res_cos)
				+ "</td><td >"
				+ cos
				+ "</td></tr>"
				+ "<tr><td>"
				+ getResources().getString(
						R.string.res_u)
				+ "</td><td >"
				+ u
				+ "</td></tr>"
				+ "<tr><td>"
				+ getResources().getString(
						R.string.res_loss)
				+ "</td><td >"
				+ d
				+ "</td></tr>"
				+ "<tr><td>"
				+ getResources().getString(R.string.res_I)
				+ "</td><td >"
				+ i
				+ "</td></tr>"
				+ "<tr><td>"
				+ getResources().getString(R.string.res_P)
				+ "</td><td >" + p + "</td></tr>"
				+ "<tr><td>" + getResources().getString(R.string.res_xCable)
				+ "</td><td >" + cableX + "</td></tr>"
				+ "<tr><td>" + getResources().getString(R.string.res_rCable)
				+ "</td><td style = 'width:35%;'>" + material
				+ "</td></tr></table>"
				+ "<p align = 'right'>" + data + "</p></div></body>"
				+ "</html>";
		return htmlContent;
	}

	// size part of the selected entry, before the '|' separator
	private String getClipboardText() {
		// The selected entry must contain '|', or indexOf gives -1 and substring throws; fillSizes
		// compares the trimmed prefix with the sizeLabels entries.
		String selected = (String) sizeSpinner.getAdapter().getItem(
				sizeSpinner.getSelectedItemPosition());
		return selected.substring(0, selected.indexOf('|')).trim();
	}

	/**
	 * Reloads the temperature list for wire type t: type 1 uses section_temperature2, type 2 uses
	 * section_temperature3, and any other type uses section_temperature1. The old position c is
	 * clamped to the new list, e.g. c = 5 with 4 entries selects 3; it is skipped when the adapter
	 * is empty.
	 */
	private void fillTemperatures(int t, int c) {
		int current = c;
		if (tempAdapter.getCount() != 0) {
			tempAdapter.clear();
			int length;
			switch (t) {
			case 1:
				length = getResources()
						.getStringArray(R.array.section_temperature2).length;

				for (int i = 0; i < length; i++) {
					tempAdapter.add(String.valueOf(getResources()
							.getStringArray(
									R.array.section_temperature2)[i]));
				}
				current = c >= length ? length - 1 : c;
				break;
			case 2:
				length = getResources()
						.getStringArray(R.array.section_temperature3).length;

				for (int i = 0; i < length; i++) {
					tempAdapter.add(String.valueOf(getResources()
							.getStringArray(
									R.array.section_temperature3)[i]));
				}
				current = c >= length ? length - 1 : c;
				break;
			default:
				length = getResources()
						.getStringArray(R.array.section_temperature1).length;

				for (int i = 0; i < length; i++) {
					tempAdapter.add(String.valueOf(getResources()
							.getStringArray(
									R.array.section_temperature1)[i]));
				}
				current = c >= length ? length - 1 : c;
				break;
			}
			tempSpinner.setSelection(current);
		}
	}

	/**
	 * Reloads the wire types: material 0 takes the carr arrays and any other material the aarr
	 * arrays, while who position 0 takes the base array and any other position the one ending in
	 * 1. It sets no selection and is skipped when the adapter is empty.
	 */
	private void fillWireTypes(int m, int w) {

		if (wireTypeAdapter.getCount() != 0) {
			wireTypeAdapter.clear();
			if (m == 0)
				if (w == 0)
					for (int i = 0; i < getResources()
							.getStringArray(R.array.carr_wire_type).length; i++) {
						wireTypeAdapter.add(String.valueOf(getResources()
								.getStringArray(R.array.carr_wire_type)[i]));
					}
				else
					for (int i = 0; i < getResources()
							.getStringArray(R.array.carr_wire_type1).length; i++) {
						wireTypeAdapter.add(String.valueOf(getResources()
								.getStringArray(R.array.carr_wire_type1)[i]));
					}
			else if (w == 0)
				for (int i = 0; i < getResources()
						.getStringArray(R.array.aarr_wire_type).length; i++) {
					wireTypeAdapter.add(String.valueOf(getResources()
							.getStringArray(R.array.aarr_wire_type)[i]));
				}
			else
				for (int i = 0; i < getResources()
						.getStringArray(R.array.aarr_wire_type1).length; i++) {
					wireTypeAdapter.add(String.valueOf(getResources()
							.getStringArray(R.array.aarr_wire_type1)[i]));
				}
		}
	}

	/**
	 * Sets layoutId for the inherited view creation and opens the default preferences, which the
	 * report reads, and the private file that keeps this screen's inputs between pauses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.nec_max_len;
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		savedPrefs = getActivity().getSharedPreferences(
				getString(R.string.neclsave_name), 0);
	}

	/**
	 * Only onTextChanged reacts for lossEdit and ambientEdit.
	 */
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Restores every input from savedPrefs and ends with recalculate(true), because recalculation
	 * driven by listeners depends on edited. Order matters: the type and material selections come
	 * before the list refills that use them, and the saved size index is applied after fillSizes
	 * so it overrides the index fillSizes picked.
	 */
	@Override
	public void onResume() {
		super.onResume();
		calculator = new NumberFormatter();
        inputModeCurrent = savedPrefs.getBoolean("rbi", true);
		inputModePower = savedPrefs.getBoolean("rbp", false);

		whoSpinner.setSelection(savedPrefs.getInt("who", 0));
		typeSpinner.setSelection(savedPrefs.getInt("type", 0));
		materialSpinner
				.setSelection(savedPrefs.getInt("mat", 0));
		sortSpinner.setSelection(savedPrefs.getInt("sort", 0));
		dropSpinner.setSelection(savedPrefs.getInt("edd", 0));

		// Uses the saved type value, not typeSpinner's current position.
		fillTemperatures(savedPrefs.getInt("type", 0), savedPrefs
				.getInt("temp", 0));

		fillSizes(savedPrefs.getInt("mat", 0),
				savedPrefs.getInt("type", 0), true);

		sizeSpinner.setSelection(savedPrefs.getInt("sec",
				0));
		// Both radios, and the enabled and focusable state of their fields, are restored from the
		// saved rbi and rbp booleans.
		radioPower.setChecked(savedPrefs.getBoolean("rbp", false));
		powerEdit.setEnabled(savedPrefs.getBoolean("rbp", false));
		powerEdit.setFocusable(savedPrefs.getBoolean("rbp", false));
		powerEdit.setFocusableInTouchMode(savedPrefs.getBoolean("rbp",
				false));

		radioInput.setChecked(savedPrefs.getBoolean("rbi", true));
		currentEdit10.setEnabled(savedPrefs.getBoolean("rbi", true));
		currentEdit10.setFocusable(savedPrefs.getBoolean("rbi", true));
		currentEdit10.setFocusableInTouchMode(savedPrefs.getBoolean("rbi",
				true));

		// Each setText fires that field's watcher; missing keys give empty fields, except 3 for
		// loss and onp and 1 for the user factor.
		cosEdit.setText(savedPrefs.getString("cos", ""));
		currentEdit10.setText(savedPrefs.getString("i", ""));
		powerEdit.setText(savedPrefs.getString("p", ""));
		lossEdit.setText(savedPrefs.getString("loss", "3"));
		voltageEdit.setText(savedPrefs.getString("u", ""));
		ambientEdit.setText(savedPrefs.getString("onp", "3"));
		userFactorEdit.setText(savedPrefs.getString("user", "1"));

		lossEdit.requestFocus();
		recalculate(true);
	}

	/**
	 * Finds every view, installs input filters and listeners and builds the spinner adapters;
	 * onResume fills in the saved values afterwards.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getResources().getBoolean(
				R.bool.has_three_panes)) {
			threePanes = true;
		}

		assert getView() != null;
		Button buClear = (Button) getView()
				.findViewById(R.id.button_clear);
		// Returns to current mode with loss and onp at 3 and the user factor at 1, restores the
		// default lists and selections, and ends in clearResults. edited is cleared first, so the
		// watchers and spinner listeners fired by these resets do not recalculate.
		buClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        edited = false;
		        inputModeCurrent = true;
				inputModePower = false;
				
				powerEdit.setFocusable(false);
				powerEdit.setEnabled(false);
				powerEdit.setFocusableInTouchMode(false);
				powerEdit.setText("");
				radioPower.setChecked(false);

				currentEdit10.setFocusable(true);
				currentEdit10.setEnabled(true);
				currentEdit10.setFocusableInTouchMode(true);
				currentEdit10.setText("");
				radioInput.setChecked(true);

				ambientEdit.setEnabled(true);
				ambientEdit.setFocusable(true);
				ambientEdit.setFocusableInTouchMode(true);
				ambientEdit.setText("3");
				userFactorEdit.setText("1");

				cosEdit.setText("");
				voltageEdit.setText("");
				lossEdit.setText("3");

				// The lists are refilled for material 0, who 0 and type 0 before the spinners are
				// moved to position 0; fillSizes is forced with true.
				fillWireTypes(0, 0);
				fillSizes(0, 0, true);
				fillTemperatures(0, 0);

				sizeSpinner.setSelection(0);
				typeSpinner.setSelection(0);
				whoSpinner.setSelection(0);
				materialSpinner.setSelection(0);

				sortSpinner.setSelection(0);
				tempSpinner.setSelection(0);

				dropSpinner.setSelection(0);
				ambientEdit.requestFocus();

				clearResults();
			}
		});
		moreButton = (Button) getView().findViewById(
				R.id.button_more);
		moreButton.setEnabled(false);
		// Builds the report on each click; in a three-pane layout a CommentFragment replaces the
		// calculation fragment on the back stack, and otherwise MainCalcActivity starts with
		// category index 41 and the same extras.
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (threePanes) {
					CommentFragment cf = new CommentFragment();
					Bundle args = new Bundle();
					args.putString("datacalc", buildReport());
					args.putString("app", getResources().getString(
							R.string.maxlen_name));
					cf.setArguments(args);

					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(
							R.id.calculation_fragment, cf);
					ft.addToBackStack(null);
					ft.commit();

				} else {
					Intent intent = new Intent(getActivity(),
							MainCalcActivity.class);
					intent.putExtra("catIndex", 41);
					intent.putExtra("datacalc", buildReport());
					intent.putExtra("app", getResources().getString(
							R.string.maxlen_name));
					startActivity(intent);
				}
			}
		});

		inputError = (InputError) getView().findViewById(
				R.id.errBar);
		lengthResult = (TextView) getView().findViewById(
				R.id.tv_len_max);
		tempResult = (TextView) getView().findViewById(
				R.id.lenres_temp);
		maxAmpText = (TextView) getView().findViewById(
				R.id.max_amp_text);

		maxAmpLayout = (LinearLayout) getView().findViewById(
				R.id.necllmax_amp);
		maxAmpLayout.setVisibility(View.GONE);

		cosEdit = (ElMyEdit) getView().findViewById(
				R.id.neclcosF);

		currentEdit10 = (ElMyEdit) getView().findViewById(
				R.id.neclediti);

		powerEdit = (ElMyEdit) getView().findViewById(
				R.id.necleditp);
		voltageEdit = (ElMyEdit) getView().findViewById(R.id.neclu);

		lossEdit = (ElMyEdit) getView().findViewById(
				R.id.necldrop);
		
		
		ambientEdit = (ElMyEdit) getView().findViewById(
				R.id.neclonp);

		InputFilter dif;
		// TYPE_NULL stops the system soft keyboard from editing the field, and the inherited
		// keyTouchListener and focusListener are attached in its place; each numeric field gets
		// the same setup.
		cosEdit.setInputType(InputType.TYPE_NULL);
		cosEdit.setOnTouchListener(keyTouchListener);
		cosEdit.setOnFocusChangeListener(focusListener);
		dif = new DecimalInputFilter2();
		cosEdit.setFilters(new InputFilter[]{dif});

		currentEdit10.setInputType(InputType.TYPE_NULL);
		currentEdit10.setOnTouchListener(keyTouchListener);
		currentEdit10.setOnFocusChangeListener(focusListener);
		dif = new DecimalInputFilter2();
		currentEdit10.setFilters(new InputFilter[]{dif});

		powerEdit.setInputType(InputType.TYPE_NULL);
		powerEdit.setOnTouchListener(keyTouchListener);
		powerEdit.setOnFocusChangeListener(focusListener);
		dif = new DecimalInputFilter2();
		powerEdit.setFilters(new InputFilter[]{dif});

		voltageEdit.setInputType(InputType.TYPE_NULL);
		voltageEdit.setOnTouchListener(keyTouchListener);
		voltageEdit.setOnFocusChangeListener(focusListener);
		dif = new DecimalInputFilter2();
		voltageEdit.setFilters(new InputFilter[]{dif});

		lossEdit.setInputType(InputType.TYPE_NULL);
		lossEdit.setOnTouchListener(keyTouchListener);
		lossEdit.setOnFocusChangeListener(focusListener);
		// lossEdit and ambientEdit use the fragment itself as their watcher.
		lossEdit.addTextChangedListener(this);
		dif = new DecimalInputFilter2();
		lossEdit.setFilters(new InputFilter[]{dif});


		ambientEdit.setInputType(InputType.TYPE_NULL);
		ambientEdit.setOnTouchListener(keyTouchListener);
		ambientEdit.setOnFocusChangeListener(focusListener);
		ambientEdit.addTextChangedListener(this);
		// ambientEdit gets DigitInputFilter, while the other fields get DecimalInputFilter2.
		DigitInputFilter dif2 = new DigitInputFilter();
		ambientEdit.setFilters(new InputFilter[]{dif2});

		radioInput = (RadioButton) getView().findViewById(
				R.id.neclrbi);
		radioInput.setOnTouchListener(consumeTouchListener);

		radioPower = (RadioButton) getView().findViewById(
				R.id.neclrbp);
		radioPower.setOnTouchListener(consumeTouchListener);
	
		
		ArrayList<String> who = new ArrayList<>();
		Collections.addAll(who, getResources().getStringArray(R.array.arr_wire_necwho));
		
		materialSpinner = (ElMySpinner) getView().findViewById(R.id.neclspMat);

		ArrayAdapter<String> materialAdapter = new StringArrayAdapter(
				getActivity(), getResources().getStringArray(R.array.wire_select_mat));
		materialAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		materialSpinner.setAdapter(materialAdapter);
		materialSpinner.setOnTouchListener(consumeTouchListener);
		// A new material refills the sizes (only when edited) and the wire types, then
		// recalculates when edited.
		materialSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						fillSizes(position, typeSpinner.getSelectedItemPosition(),
								edited);
						fillWireTypes(position, whoSpinner.getSelectedItemPosition());
						recalculate(edited);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		sortSpinner = (ElMySpinner) getView().findViewById(
				R.id.spneclsort_of_current);
		ArrayAdapter<String> sortOfCurrentAdapter = new StringArrayAdapter(
				getActivity(),
				getResources().getStringArray(R.array.short_sort_of_current));
		sortOfCurrentAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		sortSpinner.setAdapter(sortOfCurrentAdapter);
		sortSpinner.setOnTouchListener(consumeTouchListener);
		sortSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Sort position 2 sets cos to 1 and locks the field, and that setText also
						// fires the cos watcher. The derived field is refreshed afterwards,
						// because both conversion formulas depend on the sort.
						if (position == 2){
							cosEdit.setEnabled(false);
							cosEdit.setText("1");
							cosEdit.setFocusable(false);
							cosEdit.setFocusableInTouchMode(false);
						} else {
							cosEdit.setEnabled(true);
							cosEdit.setFocusable(true);
							cosEdit.setFocusableInTouchMode(true);
						}
						if (inputModeCurrent) {
							powerEdit.setText(NumberFormatter.formatValue(
									calcPowerFromCurrent(), 4));
						} else if (inputModePower) {
							currentEdit10.setText(NumberFormatter
									.formatValue(calcCurrentFromPower(), 4));
						}
						recalculate(edited);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		// The starting list is section_temperature1, the same list fillTemperatures uses for any
		// type other than 1 or 2.
		tempSpinner = (ElMySpinner) getView().findViewById(
				R.id.spnecltemp);
		List<String> temps = new ArrayList<>();
		for (int i = 0; i < getResources().getStringArray(
				R.array.section_temperature1).length; i++) {
			temps.add(String.valueOf(getResources().getStringArray(
					R.array.section_temperature1)[i]));
		}
		tempAdapter = new StringArrayAdapter(getActivity(), temps);
		tempAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		tempSpinner.setAdapter(tempAdapter);
		tempSpinner.setOnTouchListener(consumeTouchListener);
		tempSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						recalculate(edited);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		whoSpinner = (ElMySpinner) getView().findViewById(
				R.id.spneclWho);
		ArrayAdapter<String> whoAdapter = new StringArrayAdapter(getActivity(), who);
		whoAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		whoSpinner.setAdapter(whoAdapter);
		whoSpinner.setOnTouchListener(consumeTouchListener);
		whoSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Who position 1 resets ambientEdit to 3 and disables it, so recalculate
						// keeps its default onp of 3.
						if(position == 1) {
							ambientEdit.setText("3");
							ambientEdit.setEnabled(false);
							ambientEdit.setFocusable(false);
							ambientEdit.setFocusableInTouchMode(false);
						} else {
							ambientEdit.setEnabled(true);
							ambientEdit.setFocusable(true);
							ambientEdit.setFocusableInTouchMode(true);
						}
						fillWireTypes(materialSpinner.getSelectedItemPosition(), position);
						recalculate(edited);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		typeSpinner = (ElMySpinner) getView().findViewById(
				R.id.spneclType);
		List<String> types = new ArrayList<>();
		for (int i = 0; i < getResources().getStringArray(R.array.carr_wire_type).length; i++) {
			types.add(String.valueOf(getResources().getStringArray(
					R.array.carr_wire_type)[i]));
		}
		wireTypeAdapter = new StringArrayAdapter(getActivity(),
				types);
		wireTypeAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		typeSpinner.setAdapter(wireTypeAdapter);
		typeSpinner.setOnTouchListener(consumeTouchListener);
		typeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// A new type refills the sizes and the temperature list, and the current
						// temperature position is kept if it fits.
						fillSizes(materialSpinner.getSelectedItemPosition(),
								position, edited);
						fillTemperatures(position,
								tempSpinner.getSelectedItemPosition());
						recalculate(edited);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		sizeSpinner = (ElMySpinner) getView().findViewById(
				R.id.spnecl_size);
		sizeSpinner.setOnTouchListener(consumeTouchListener);
		List<String> sizes = new ArrayList<>();
		// The starting size list uses sizeLabelsA, the list fillSizes picks for material 0 with
		// any type other than 2.
		for (int i = 0; i < tables.sizeLabelsA.length; i++) {
			sizes.add(tables.sizeLabelsA[i] + calculator.awgToMillimeters(tables.sizeLabelsA[i]));
		}
		sizeAdapter = new StringArrayAdapter(getActivity(), sizes);

		sizeAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		sizeSpinner.setAdapter(sizeAdapter);
		sizeSpinner.setOnTouchListener(consumeTouchListener);
		sizeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						recalculate(edited);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});


		// Switches to current mode: the power field becomes derived and locked, and the current
		// field becomes editable and focused. No recalculation happens here; radioPower below does
		// the reverse.
		radioInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputModeCurrent = true;
				inputModePower = false;
				radioPower.setChecked(false);
				powerEdit.setEnabled(false);
				powerEdit.setFocusableInTouchMode(false);
				powerEdit.setFocusable(false);

				currentEdit10.setEnabled(true);
				radioInput.setChecked(true);
				currentEdit10.setFocusable(true);
				currentEdit10.setFocusableInTouchMode(true);
				currentEdit10.requestFocus();
			}
		});
		radioPower.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputModeCurrent = false;
				inputModePower = true;
				radioInput.setChecked(false);
				currentEdit10.setEnabled(false);
				currentEdit10.setFocusable(false);
				currentEdit10.setFocusableInTouchMode(false);
				radioPower.setChecked(true);
				powerEdit.setEnabled(true);
				powerEdit.setFocusable(true);
				powerEdit.setFocusableInTouchMode(true);
				powerEdit.requestFocus();
			}
		});
		cosEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A value above 1 shows a toast and is replaced by 1; that setText runs this
				// watcher again with 1 before the outer call continues. The derived field is then
				// refreshed for the active mode.
				if (!"".equals(s.toString()) && !".".equals(s.toString())) {
					float cos = Float.parseFloat(cosEdit.getText()
							.toString());
					if (cos > 1) {
						showToast(R.string.no_cos);
						cosEdit.setText("1");
						cosEdit.clearFocus();
						cosEdit.requestFocus();
					}
					if (inputModeCurrent) {
						powerEdit.setText(NumberFormatter.formatValue(
								calcPowerFromCurrent(), 4));
					} else if (inputModePower) {
						currentEdit10.setText(NumberFormatter
								.formatValue(calcCurrentFromPower(), 4));
					}
					recalculate(edited);
				} else {
					clearResults();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		powerEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!"".equals(s.toString()) && !".".equals(s.toString())) {
					// Acts only while powerEdit has focus, so text that calcPowerFromCurrent
					// writes into it does not start a reverse computation and loop between the two
					// fields.
					if (powerEdit.isFocused()) {
						currentEdit10.setText(NumberFormatter
								.formatValue(calcCurrentFromPower(), 4));
						recalculate(edited);
					}
				} else {
					clearResults();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		voltageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Voltage feeds both conversions, so the derived field is refreshed for the active
				// mode before recalculating.
				if (!"".equals(s.toString()) && !".".equals(s.toString())) {
					if (inputModeCurrent) {
						powerEdit.setText(NumberFormatter.formatValue(
								calcPowerFromCurrent(), 4));
					} else if (inputModePower) {
						currentEdit10.setText(NumberFormatter
								.formatValue(calcCurrentFromPower(), 4));
					}
					recalculate(edited);
				} else {
					clearResults();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		currentEdit10.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s,
										int start, int before,
										int count) {
				if (!"".equals(s.toString()) && !".".equals(s.toString())) {
					// The focus check works like the one in powerEdit's watcher and breaks the
					// feedback loop between the two linked fields.
					if (currentEdit10.isFocused()) {
						double pow = calcPowerFromCurrent();
						powerEdit.setText(NumberFormatter.formatValue(pow, 4));
						recalculate(edited);
					}
				} else {
					clearResults();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		dropSpinner = (ElMySpinner) getView().findViewById(
				R.id.spinner_drop);
		// Drop spinner position 1 makes recalculate treat the loss value as volts and convert it
		// to a percentage.
		ArrayAdapter<String> dropAdapter = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.maxl_select_drop));
		dropAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		dropSpinner.setAdapter(dropAdapter);
		dropSpinner.setOnTouchListener(consumeTouchListener);
		dropSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						recalculate(edited);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		
		userFactorEdit = (ElMyEdit) getView().findViewById(R.id.iec_user_factor);
		userFactorEdit.setInputType(InputType.TYPE_NULL);
		userFactorEdit.setOnTouchListener(keyTouchListener);
		userFactorEdit.setOnFocusChangeListener(focusListener);
		dif = new DecimalInputFilter2();
		userFactorEdit.setFilters(new InputFilter[]{dif});
		// Set to 1 before the watcher is attached, so this first value does not trigger a
		// recalculation.
		userFactorEdit.setText("1");
		userFactorEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// This watcher has no else branch, so empty or '.' text leaves the results as they
				// are, unlike in the other watchers.
				if (!"".equals(s.toString()) && !".".equals(s.toString())) {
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
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Shared watcher for lossEdit and ambientEdit: any other text recalculates when edited, and
	 * empty or '.' clears the results.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!"".equals(s.toString()) && !".".equals(s.toString())) {
			recalculate(edited);
		} else {
			clearResults();
		}
	}

	/**
	 * Saves every selection and field text under the keys onResume reads, then clears edited, so
	 * spinner and watcher events fired during the next onResume skip recalculate while onResume
	 * calls recalculate(true) itself. apply updates memory at once and writes to disk in the
	 * background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		edited = false;
		SharedPreferences.Editor ed = savedPrefs.edit();
		ed.putBoolean("rbi", radioInput.isChecked());
		ed.putBoolean("rbp", radioPower.isChecked());
		ed.putInt("sec", sizeSpinner.getSelectedItemPosition());
		ed.putInt("mat", materialSpinner.getSelectedItemPosition());
		ed.putInt("sort", sortSpinner.getSelectedItemPosition());
		ed.putInt("temp", tempSpinner.getSelectedItemPosition());
		ed.putInt("who", whoSpinner.getSelectedItemPosition());
		ed.putInt("type", typeSpinner.getSelectedItemPosition());

		ed.putString("i", currentEdit10.getText().toString());
		ed.putString("p", powerEdit.getText().toString());
		ed.putString("u", voltageEdit.getText().toString());
		ed.putString("cos", cosEdit.getText().toString());
		ed.putInt("edd", dropSpinner.getSelectedItemPosition());
		ed.putString("loss", lossEdit.getText().toString());
		ed.putString("onp", ambientEdit.getText().toString());
		ed.putString("user", userFactorEdit.getText().toString());
		ed.apply();
	}

}
