/*
 * Computes one unknown out of active power, current, voltage and power factor from the other
 * three, for single-phase or three-phase circuits. For power it also shows apparent (VA) and
 * reactive (VAR) power. Each text change on an input calls recalculate, which checks the enabled
 * fields, calls one compute method and writes the result back into the disabled edit and the
 * result label. The isUpdating flag stops that write-back from starting another recalculation.
 * Spinner positions and field texts are saved to shared preferences in onPause and restored in
 * onResume, and the more button turns the current state into an HTML report.
 */
package buba.electric.mobileelectrician.calculators;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

public class OhmPowerFragment extends ElectricKeyboardFragment implements
		TextWatcher {
	/**
	 * showInputError disables this button and a successful recalculate enables it again, so the
	 * report is only offered after valid input.
	 */
	private Button moreButton;
	private TextView resultText;

	private ImageView errorIcon;
	/**
	 * Position 0 selects the √3 formulas in every compute method and in the report formulas; any
	 * other position selects the single-phase formulas.
	 */
	private ElMySpinner typeSpinner;

	/**
	 * Position selects the unknown: 0 power, 1 current, 2 voltage, 3 power factor. It decides
	 * which edit focusInputByTag disables and which branch recalculate and buildReport take.
	 */
	private ElMySpinner whoSpinner = null;

	/**
	 * Used both to format values with a unit suffix and for the current and power helpers called
	 * by computePower and computeCurrent.
	 */
	private NumberFormatter calculator = new NumberFormatter();
	/**
	 * While false, text-change callbacks skip recalculate. recalculate sets it false before
	 * writing its result into an edit, so the setText there does not run recalculate again.
	 */
	private boolean isUpdating = true;

	private InputError errorBar;
	private ElMyEdit powerEdit;
	private ElMyEdit currentEdit2;
	private ElMyEdit voltageEdit;
	private ElMyEdit cosEdit;

	private TextView labelText;
	private TextView vaText;
	private TextView varText;

	private LinearLayout vaLayout;
	private LinearLayout varLayout;

	/**
	 * Set from a resource flag in onActivityCreated; the more button uses it to choose between an
	 * in-place fragment and a new activity.
	 */
	private boolean threePane = false;
	/**
	 * Kept so onDestroyView can close the power-factor error dialog if it is still open.
	 */
	private Dialog errorDialog;

	private double divide(double a, double b) {
		return a / b;
	}

	/**
	 * Holds the spinner positions and the four field texts; the keys written in onPause must match
	 * those read in onResume.
	 */
	private SharedPreferences prefs2;

	/**
	 * The factor 1000 scales the power field against current times cos. For example, p=2.2,
	 * current=10, cos=1 gives 2200/10 = 220.
	 */
	private double singlePhaseVoltage(double power, double current, double cos) {
		return 1000 * power / (current * cos);
	}

	/**
	 * Does nothing when change is false. Callers pass the base-class edited flag, and onResume
	 * passes true to force a run.
	 */
	private void recalculate(boolean change) {
		if (change) {
			errorIcon.setVisibility(View.GONE);
			// -1 marks the field being computed, which is disabled and not parsed here, so it does
			// not trip the zero check below.
			double p = -1;
			double i = -1;
			double u = -1;
			double cos = -1;
			int sort = whoSpinner.getSelectedItemPosition();
			// An empty or unparsable enabled field throws here and ends in the input error state.
			// For example, an empty voltage field makes parseDouble fail.
			try {
				if (powerEdit.isEnabled()) {
					p = Double.parseDouble(powerEdit.getText().toString());
				}
				if (currentEdit2.isEnabled()) {
					i = Double.parseDouble(currentEdit2.getText().toString());
				}
				if (voltageEdit.isEnabled()) {
					u = Double.parseDouble(voltageEdit.getText().toString());
				}
				if (cosEdit.isEnabled()) {
					cos = Double.parseDouble(cosEdit.getText().toString());
				}
			} catch (Exception ignored) {
				showInputError();
				return;
			}

			// A zero in any entered field is rejected before a compute method can divide by it.
			if (p == 0 || i == 0 || u == 0 || cos == 0) {
				showInputError();
				return;
			}
			double two = 0;
			String iStr;
			String pStr;
			String uStr;
			String cosStr;
			String vaStr;
			String varStr;
			switch (sort) {
			case 0:
				// computePower's result is shown with 2 decimals in the power edit, and multiplied
				// by 1000 for the result label and for VA and VAR.
				two = computePower();
				pStr = NumberFormatter.formatValue(two, 2);
				uStr = calculator.formatWithUnit(two * 1000, getResources().getString(R.string.power_ed),
						1);
				// VA = P / cos and VAR = √(VA² − P²). For example, P=1000 and cos=0.8 give VA=1250
				// and VAR=√(1562500−1000000)=750.
				vaStr = calculator.formatWithUnit(divide(two * 1000, cos), "VA", 1);
				varStr = calculator.formatWithUnit(reactivePower(two * 1000, cos), "VAR", 1);

				// Must come before setText on an edit, because that setText fires onTextChanged,
				// which would otherwise run recalculate again.
				isUpdating = false;
				powerEdit.setText(pStr);
                resultText.setText(uStr);
                vaText.setText(vaStr);
                varText.setText(varStr);
                break;
			case 1:
				two = computeCurrent();
				iStr = calculator.formatWithUnit(two, getResources().getString(R.string.amps_ed), 1);
				vaStr = NumberFormatter.formatValue(two, 2);

				isUpdating = false;
				currentEdit2.setText(vaStr);
                resultText.setText(iStr);
                break;
			case 2:
				two = computeVoltage();

				iStr = calculator.formatWithUnit(two, getResources().getString(R.string.volt_ed), 1);

				pStr = NumberFormatter.formatValue(two, 1);

				isUpdating = false;
				voltageEdit.setText(pStr);
                resultText.setText(iStr);
                break;
			case 3:
				// A computed power factor above 1 means the three entered values cannot belong
				// together.
				two = computePowerFactor();
				// Shows the error icon, whose click opens the explanation dialog, and returns
				// early. Clearing cosEdit makes its watcher see an empty string and show the input
				// error bar.
				if (two > 1){
					errorIcon.setVisibility(View.VISIBLE);
					cosEdit.setText("");
					return;
				}
				cosStr = NumberFormatter.formatValue(two, 2);
				isUpdating = false;
				cosEdit.setText(cosStr);

                resultText.setText(cosStr);
                break;
			}
			// Reached only after a branch wrote its result; it hides the error bar and shows the
			// result again.
			errorBar.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);

			// Reset after the write-back so that later user edits recalculate again.
			isUpdating = true;
			moreButton.setEnabled(true);

		}
	}

	/**
	 * Reads current, voltage and cos again itself rather than using recalculate's values. Returns
	 * 0 on unparsable or non-positive current or voltage, and also shows the input error for a
	 * zero cos.
	 */
	private double computePower() {
		double res = 0;
		double i;
		double u;
		double cos;
		int sort = typeSpinner.getSelectedItemPosition();
		try {
			i = Double.parseDouble(currentEdit2.getText().toString());
			u = Double.parseDouble(voltageEdit.getText().toString());
			cos = Double.parseDouble(cosEdit.getText().toString());
		} catch (Exception ignored) {
			return res;
		}
		if (i <= 0 || u <= 0)
			return res;

		if (cos == 0) {
			showInputError();
			return res;
		}
		// The fixed 1 passed to the calculator helpers is given as-is in both branches.
		switch (sort) {
		case 0:
			res = calculator.threePhasePowerFromCurrent(i, cos, 1, u);
			break;
		default:
			res = calculator.powerFromCurrent(i, cos, 1, u);
			break;
		}
		return res;
	}

	/**
	 * Same checks as computePower, but takes power, voltage and cos as inputs and returns 0 on any
	 * rejected input.
	 */
	private double computeCurrent() {
		double res = 0;
		double p;
		double u;
		double cos;

		int sort = typeSpinner.getSelectedItemPosition();

		try {
			p = Double.parseDouble(powerEdit.getText().toString());
			u = Double.parseDouble(voltageEdit.getText().toString());
			cos = Double.parseDouble(cosEdit.getText().toString());
		} catch (Exception ignored) {
			return res;
		}
		if (p <= 0 || u <= 0)
			return res;

		if (cos == 0) {
			showInputError();
			return res;
		}
		switch (sort) {
		case 0:
			res = calculator.threePhaseCurrentKw(p, cos, 1, u);
			break;
		default:
			res = calculator.currentFromPower(p, cos, 1, u);
			break;
		}
		return res;
	}

	/**
	 * Takes power, current and cos and chooses the voltage formula from typeSpinner. Returns 0
	 * when power or current is non-positive or cannot be parsed.
	 */
	private double computeVoltage() {
		double res = 0;
		double i;
		double p;
		double cos;
		int sort = typeSpinner.getSelectedItemPosition();
		try {
			p = Double.parseDouble(powerEdit.getText().toString());
			i = Double.parseDouble(currentEdit2.getText().toString());
			cos = Double.parseDouble(cosEdit.getText().toString());
		} catch (Exception ignored) {
			return res;
		}
		if (p <= 0 || i <= 0)
			return res;

		if (cos == 0) {
			showInputError();
			return res;
		}
		switch (sort) {
		case 0:
			res = threePhaseVoltage(p, i, cos);
			break;
		default:
			res = singlePhaseVoltage(p, i, cos);
			break;
		}
		return res;
	}

	/**
	 * Needs no cos input, so unlike the other compute methods it has no zero-cos check. Its result
	 * may exceed 1, which recalculate then rejects.
	 */
	private double computePowerFactor() {
		double res = 0;
		double p;
		double i;
		double u;
		int sort = typeSpinner.getSelectedItemPosition();
		try {
			p = Double.parseDouble(powerEdit.getText().toString());
			i = Double.parseDouble(currentEdit2.getText().toString());
			u = Double.parseDouble(voltageEdit.getText().toString());
		} catch (Exception ignored) {
			return res;
		}
		if (p <= 0 || i <= 0 || u <= 0)
			return res;
		switch (sort) {
		case 0:
			res = threePhasePowerFactor(p, i, u);
			break;
		default:
			res = singlePhasePowerFactor(p, i, u);
			break;
		}
		return res;
	}

	/**
	 * Builds a standalone HTML page from the current field texts and labels. It is not
	 * recalculated, so it shows whatever is displayed at the time of the call.
	 */
	private String buildReport() {
		int sort = whoSpinner.getSelectedItemPosition();

		String uStr, pStr, iStr, cosStr, cat, uThFStr, power, resl = "";
		uStr = voltageEdit.getText().toString() + " " +
				getResources().getString(R.string.volt_label);
		pStr = powerEdit.getText().toString() + " " +
				getResources().getString(R.string.kwt_label);
		iStr = currentEdit2.getText().toString() + " " +
				getResources().getString(R.string.amps_label);
		cosStr = cosEdit.getText().toString();

		uThFStr = getResources().getString(R.string.voltage_label);
		power = getResources().getString(R.string.power_label);
		cat = getResources().getString(R.string.current_label);
		String cos = getResources().getString(R.string.pf_label);
		String formula="";

		// Each f row holds one input. The row for the quantity being computed is left empty, so
		// the data table lists only the three given values.
		String f1 = "", f2 = "", f3 = "", f4 = "", t1, vaRes, varRes, tres;
		t1 = "<tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td style ='width:30%;'>" +
				typeSpinner.getSelectedItem().toString() +
		"</td></tr>";
		vaRes = "";
		varRes = "";
		// The result row takes both label and value from the on-screen views, so it matches what
		// recalculate last wrote.
		tres = "<tr><td>" + labelText.getText().toString() + "</td><td style ='width:30%;'>" +
                resultText.getText().toString() +
				"</td></tr>";
		// Only the power case fills vaRes and varRes; in the other cases they stay empty and add
		// nothing to the result table.
		switch (sort) {
		case 0:
            resl = power;
			f1 = "<tr><td>" + uThFStr + "</td><td style ='width:30%;'>" + uStr + "</td></tr>";
			f2 = "";
			f3 = "<tr><td>" + cat + "</td><td style ='width:30%;'>" + iStr + "</td></tr>";
			f4 = "<tr><td>" + cos + "</td><td style ='width:30%;'>" + cosStr + "</td></tr>";
			vaRes = "<tr><td>" + getResources().getString(R.string.power_va) + "</td><td style ='width:30%;'>" +
                    vaText.getText().toString() +
					"</td></tr>";
			varRes = "<tr><td>" + getResources().getString(R.string.power_var) + "</td><td style ='width:30%;'>" +
                    varText.getText().toString() +
					"</td></tr>";
			// Within each case, typeSpinner position 0 picks the √3 form of the formula to match
			// the compute methods.
			if (typeSpinner.getSelectedItemPosition() == 0){
				formula = "<p dir = 'ltr' style ='padding-left:8px;'>P = √3 * U * I * cos(φ)<br />VA = P / cos(φ) <br />VAR = √((P / cos(φ))² - P²)" + "</p>";
			}else {
				formula = "<p dir = 'ltr' style ='padding-left:8px;'>P = U * I * cos(φ)<br />VA = P / cos(φ)<br />VAR = √((P / cos(φ))² - P²)" + "</p>";
			}
			break;

		case 1:
            resl = cat;
			f1 = "<tr><td>" + uThFStr + "</td><td style ='width:30%;'>" + uStr + "</td></tr>";
			f2 = "<tr><td>" + power + "</td><td style ='width:30%;'>" + pStr + "</td></tr>";
			f3 = "";
			f4 = "<tr><td>" + cos + "</td><td style ='width:30%;'>" + cosStr + "</td></tr>";
			if (typeSpinner.getSelectedItemPosition() == 0){
				formula = "<p dir = 'ltr' style ='padding-left:8px;'>I = P / (√3 * U * cos(φ))" + "</p>";
			}else {
				formula = "<p dir = 'ltr' style ='padding-left:8px;'>I = P / (U * cos(φ))" + "</p>";

			}
			break;

		case 2:

            resl = uThFStr;
			f1 = "";
			f2 = "<tr><td>" + power + "</td><td style ='width:30%;'>" + pStr + "</td></tr>";
			f3 = "<tr><td>" + cat + "</td><td style ='width:30%;'>" + iStr + "</td></tr>";
			f4 = "<tr><td>" + cos + "</td><td style ='width:30%;'>" + cosStr + "</td></tr>";
			if (typeSpinner.getSelectedItemPosition() == 0){
				formula = "<p dir = 'ltr' style ='padding-left:8px;'>U = P / (√3 * I * cos(φ))" + "</p>";
			}else {
				formula = "<p dir = 'ltr'style ='padding-left:8px;' >U = P / (I * cos(φ))" + "</p>";
			}
			break;

		case 3:
            resl = cos;
			f1 = "<tr><td>" + uThFStr + "</td><td style ='width:30%;'>" + uStr + "</td></tr>";
			f2 = "<tr><td>" + power + "</td><td style ='width:30%;'>" + pStr + "</td></tr>";
			f3 = "<tr><td>" + cat + "</td><td style ='width:30%;'>" + iStr + "</td></tr>";
			f4 = "";
			if (typeSpinner.getSelectedItemPosition() == 0){
				formula = "<p dir = 'ltr' style ='padding-left:8px;'>cos(φ) =  P / (√3 * I * U)" + "</p>";
			}else {
				formula = "<p dir = 'ltr' style ='padding-left:8px;'>cos(φ) =  P / (I * U)" + "</p>";
			}
			break;
		default:
			break;
		}

		String results1 = "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label)
				+ "</th></tr>" + tres + vaRes + varRes +
				"</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label)
				+ "</th></tr>" + t1 + f1 + f2 + f3 + f4
				+ "</table>";
		// Comes from the base class and is placed inside the style element.
		String pre = loadReportText();
        String times = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // A layout direction of 1 is ViewCompat.LAYOUT_DIRECTION_RTL, in which case an extra rtl
        // html tag is placed before the main one.
        return "<!doctype html>" +
                (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
				"<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
				"<meta name='author' content=''><style type='text/css'>" + pre + "</style></head>" +
				"<body><div class='content'><p align='center'><i>" +
				getResources().getString(R.string.ohm_circuit_title).concat("</i><br /><u>")
						.concat(resl) +
				"</u></p>" + formula + results1 +
                "<p align = 'right'>" + times + "</p>" +
                "</div></body></html>";
	}

	/**
	 * For 0 < cos ≤ 1 the value under the root is non-negative. For example, p=1000 and cos=0.6
	 * give √(1666.7²−1000²) ≈ 1333.3.
	 */
	private double reactivePower(double p, double cos) {
		return Math.sqrt(Math.pow(p / cos, 2) - Math.pow(p, 2));
	}


	/**
	 * For example, p=11, i=20, cos=0.8 gives 11000 / (1.732·16 = 27.71) ≈ 396.9.
	 */
	private double threePhaseVoltage(double p, double i, double cos) {
		return (1000 * p / (Math.sqrt(3) * (i * cos)));
	}


	// Clears the results and shows the input error bar
	private void showInputError() {
		resultText.setText("");
		vaText.setText("");
		varText.setText("");

        // INVISIBLE rather than GONE keeps the result's space in the layout, so the rows below do
        // not shift.
        resultText.setVisibility(View.INVISIBLE);
		errorBar.setVisibility(View.VISIBLE);
		collectFlags(errorBar);
		// Stops the report from being built while the inputs are in error.
		moreButton.setEnabled(false);


	}


	/**
	 * For example, p=2.5, i=10, u=230 gives 2500/2300 ≈ 1.087. That is above 1, so recalculate
	 * shows the error icon.
	 */
	private double singlePhasePowerFactor(double p, double i, double u) {
		return 1000 * p / (i * u);
	}


	/**
	 * For example, p=10, i=20, u=400 gives 10000 / (1.732·8000 ≈ 13856) ≈ 0.72.
	 */
	private double threePhasePowerFactor(double p, double i, double u) {
		return (1000 * p / (Math.sqrt(3) * (i * u)));
	}



	// Locks the edit of the value to be calculated and enables the others
	private void focusInputByTag(int i) {
		// VA and VAR rows are hidden first and shown again only for the power case. A tag outside
		// 0–3 leaves them hidden and changes no edit.
		vaLayout.setVisibility(View.GONE);
		varLayout.setVisibility(View.GONE);
		switch (i) {
		case 0:
            vaLayout.setVisibility(View.VISIBLE);
            varLayout.setVisibility(View.VISIBLE);
            labelText.setText(R.string.power_w);

            // The disabled edit is the output. recalculate relies on isEnabled to skip parsing it,
            // and clearing focusability keeps the keyboard off it.
            powerEdit.setEnabled(false);
			powerEdit.setFocusable(false);
			powerEdit.setFocusableInTouchMode(false);

			currentEdit2.setEnabled(true);
			currentEdit2.setFocusable(true);
			currentEdit2.setFocusableInTouchMode(true);

			voltageEdit.setEnabled(true);
			voltageEdit.setFocusable(true);
			voltageEdit.setFocusableInTouchMode(true);

			cosEdit.setEnabled(true);
			cosEdit.setFocusable(true);
			cosEdit.setFocusableInTouchMode(true);

			voltageEdit.requestFocus();
			break;
		case 1:
            labelText.setText(R.string.current_label);

            currentEdit2.setEnabled(false);
			currentEdit2.setFocusable(false);
			currentEdit2.setFocusableInTouchMode(false);

			powerEdit.setEnabled(true);
			powerEdit.setFocusable(true);
			powerEdit.setFocusableInTouchMode(true);

			voltageEdit.setEnabled(true);
			voltageEdit.setFocusable(true);
			voltageEdit.setFocusableInTouchMode(true);


			cosEdit.setEnabled(true);
			cosEdit.setFocusable(true);
			cosEdit.setFocusableInTouchMode(true);
			powerEdit.requestFocus();
			break;
		case 2:

            labelText.setText(R.string.voltage_label);
			voltageEdit.setEnabled(false);
			voltageEdit.setFocusable(false);
			voltageEdit.setFocusableInTouchMode(false);

			currentEdit2.setEnabled(true);
			currentEdit2.setFocusable(true);
			currentEdit2.setFocusableInTouchMode(true);

			powerEdit.setEnabled(true);
			powerEdit.setFocusable(true);
			powerEdit.setFocusableInTouchMode(true);

			cosEdit.setEnabled(true);
			cosEdit.setFocusable(true);
			cosEdit.setFocusableInTouchMode(true);

			currentEdit2.requestFocus();

			break;
		case 3:
            labelText.setText(R.string.pf_label);
            cosEdit.setEnabled(false);
			cosEdit.setFocusable(false);
			cosEdit.setFocusableInTouchMode(false);

			voltageEdit.setEnabled(true);
			voltageEdit.setFocusable(true);
			voltageEdit.setFocusableInTouchMode(true);

			currentEdit2.setEnabled(true);
			currentEdit2.setFocusable(true);
			currentEdit2.setFocusableInTouchMode(true);

			powerEdit.setEnabled(true);
			powerEdit.setFocusable(true);
			powerEdit.setFocusableInTouchMode(true);

			currentEdit2.requestFocus();
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.ohm_power;
		// Mode 0 is Context.MODE_PRIVATE.
		prefs2 = getActivity().getSharedPreferences(getString(R.string.circuit_save_name), 0);

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// focusInputByTag runs before the texts are restored, so the enabled state matches the
		// restored unknown when recalculate checks isEnabled.
		int tag = prefs2.getInt("who", 0);
		whoSpinner.setSelection(tag);
		focusInputByTag(tag);
		typeSpinner.setSelection(prefs2.getInt("sort", 0));
		currentEdit2.setText(prefs2.getString("i", ""));
		powerEdit.setText(prefs2.getString("p", ""));
		cosEdit.setText(prefs2.getString("cos", ""));
		voltageEdit.setText(prefs2.getString("u", ""));
		// The setText calls above only recalculate if edited is set. This call runs once with all
		// four fields restored.
		recalculate(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The three-pane flag is read here and is fixed for this view's lifetime.
		if (getResources().getBoolean(R.bool.has_three_panes))
			threePane = true;
		View v = getView();
		assert v != null;

        resultText = (TextView) getView().findViewById(R.id.ohm_power_res);
        labelText = (TextView) getView().findViewById(R.id.ohm_power_label);
        labelText.setText(R.string.power_label);
		vaText = (TextView) getView().findViewById(R.id.ohm_power_va);
		varText = (TextView) getView().findViewById(R.id.ohm_power_var);

		vaLayout = (LinearLayout) getView().findViewById(R.id.ll_res_va);
		varLayout = (LinearLayout) getView().findViewById(R.id.ll_res_var);

		errorIcon = (ImageView) getView().findViewById(R.id.ohm_power_err);
        // The dialog is stored in errorDialog so that onDestroyView can close it together with the
        // view.
        errorIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorDialog = new AlertDialog.Builder(getActivity())
						.setMessage(R.string.mpfform_error)
						.setPositiveButton(R.string.buttons_Ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).create();
				errorDialog.show();
			}
		});
		Button button_clear = (Button) getView().findViewById(R.id.button_clear);
		// Clearing each field fires its watcher with an empty string, which shows the input error.
		// The explicit showInputError below covers the state as a whole.
		button_clear.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// With edited false, the spinner resets below pass false to recalculate, which
				// then computes nothing.
				edited = false;
				currentEdit2.setText("");
				powerEdit.setText("");
				voltageEdit.setText("");
				cosEdit.setText("");
                typeSpinner.setSelection(0);
				whoSpinner.setSelection(0);
                errorIcon.setVisibility(View.GONE);
				showInputError();
			}
		});

		moreButton = (Button) getView().findViewById(R.id.button_more);
		moreButton.setEnabled(true);

		// Both paths pass the report HTML as datacalc and the calculator title as app.
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// With three panes the report fragment replaces the calculation pane and is added
				// to the back stack, so Back returns to this calculator.
				if (threePane) {

					CommentFragment some = new CommentFragment();
					Bundle args = new Bundle();
					args.putString("datacalc", buildReport());
					args.putString("app",
							getResources().getString(R.string.ohm_circuit_title));
					some.setArguments(args);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.calculation_fragment, some);
					transaction.addToBackStack(null);
					transaction.commit();
				}
				else {
					Intent start;
					start = new Intent(getActivity(), MainCalcActivity.class);
					// The catIndex value 41 is passed unchanged to MainCalcActivity.
					start.putExtra("catIndex", 41);
					start.putExtra("datacalc", buildReport());
					start.putExtra("app",
							getResources().getString(R.string.ohm_circuit_title));
					startActivity(start);
				}
			}
		});

		errorBar = (InputError) getView().findViewById(R.id.errBar);

		powerEdit = (ElMyEdit) getView().findViewById(R.id.ohm_power_kw);
		// TYPE_NULL treats the field as non-text input, so the system soft keyboard is not used.
		// Touches and focus go to the base class's listeners.
		powerEdit.setInputType(InputType.TYPE_NULL);
		powerEdit.setOnTouchListener(keyTouchListener);
		powerEdit.setOnFocusChangeListener(focusListener);
		// This fragment's own onTextChanged handles power, current and voltage; cosEdit gets a
		// separate watcher below.
		powerEdit.addTextChangedListener(this);

		currentEdit2 = (ElMyEdit) getView().findViewById(R.id.ohm_power_amps);
		currentEdit2.setInputType(InputType.TYPE_NULL);
		currentEdit2.setOnTouchListener(keyTouchListener);
		currentEdit2.setOnFocusChangeListener(focusListener);
		currentEdit2.addTextChangedListener(this);

		voltageEdit = (ElMyEdit) getView().findViewById(R.id.ohm_power_volts);
		voltageEdit.setInputType(InputType.TYPE_NULL);
		voltageEdit.setOnTouchListener(keyTouchListener);
		voltageEdit.setOnFocusChangeListener(focusListener);
		voltageEdit.addTextChangedListener(this);


		cosEdit = (ElMyEdit) getView().findViewById(R.id.ohm_power_cos);
		cosEdit.setInputType(InputType.TYPE_NULL);
		cosEdit.setOnTouchListener(keyTouchListener);
		cosEdit.setOnFocusChangeListener(focusListener);

		// Each edit gets its own filter instance.
		powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		currentEdit2.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});


		cosEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// An empty field or a lone "." cannot be parsed, so both show the input
						// error instead of calculating.
						if (!"".equals(s.toString()) && !".".equals(s.toString())){
							  float cos = Float.parseFloat(cosEdit.getText().toString());
							// A power factor above 1 is replaced by "1". That setText runs this
							// watcher again with "1" before the recalculation below runs.
							if (cos > 1) {
								showToast(R.string.no_cos);
								cosEdit.setText("1");
								cosEdit.clearFocus();
								cosEdit.requestFocus();
							}

							// Skipped while recalculate is writing its own result into cosEdit.
							if (isUpdating)
								recalculate(edited);
						} else
							showInputError();

					}
				});

		typeSpinner = (ElMySpinner) getView().findViewById(R.id.ohm_power_type);
		ArrayAdapter<String> adapter1 = new StringArrayAdapter(getActivity(), getResources()
				.getStringArray(R.array.sort_motor_current));
		adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
		typeSpinner.setAdapter(adapter1);
		typeSpinner.setOnTouchListener(consumeTouchListener);
		// A change of circuit type only recalculates, because the same edits stay enabled.
		typeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						recalculate(edited);

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});


		whoSpinner = (ElMySpinner) getView().findViewById(R.id.ohm_power_who);

		ArrayAdapter<String> mAdapter = new StringArrayAdapter(getActivity(), getResources()
				.getStringArray(R.array.ohm_power));
		mAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		whoSpinner.setAdapter(mAdapter);
		whoSpinner.setOnTouchListener(consumeTouchListener);
		// A new unknown first swaps which edit is disabled, then recalculates with the new roles.
		whoSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int i, long arg3) {
						focusInputByTag(i);
						recalculate(edited);

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Same rule as the cos watcher, without the upper bound check.
		if (!"".equals(s.toString()) && !".".equals(s.toString())) {
			if (isUpdating)
				recalculate(edited);
		} else
			showInputError();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reset so that restoring texts in onResume does not recalculate on each setText.
		edited = false;
		SharedPreferences.Editor save = prefs2.edit();
		save.putInt("sort", typeSpinner.getSelectedItemPosition());
		save.putInt("who", whoSpinner.getSelectedItemPosition());
		save.putString("i", currentEdit2.getText().toString());
		save.putString("p", powerEdit.getText().toString());
		save.putString("u", voltageEdit.getText().toString());
		save.putString("cos", cosEdit.getText().toString());

		// apply() writes asynchronously; onResume reads from the same preferences object.
		save.apply();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Prevents the dialog from outliving the fragment's view.
		if (errorDialog != null) {
			errorDialog.cancel();
			errorDialog.dismiss();
		}
	}
}
