/*
 * Converts between star (Y) and delta (Δ) impedance networks: three entered values, each scaled by
 * the unit chosen in its spinner, become three results shown with the resistance unit label. The
 * starToDelta flag picks the formula set, and focusInputByTag picks which labels name the inputs
 * and which name the outputs; the two direction images set both. Text watchers, spinner listeners
 * and the direction images all go through recalculate, which computes only while the inherited
 * edited flag is true, and showInputError clears that flag. Inputs, units and direction are saved
 * to shared preferences in onPause and restored in onResume, and the more button turns the shown
 * results into an HTML report.
 */
package buba.electric.mobileelectrician.calculators;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.ImageView;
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

/**
 * Uses members that are not declared here and so come from the keyboard base class: edited,
 * layoutId, keyTouchListener, focusListener, consumeTouchListener, collectFlags and
 * loadReportText.
 */
public class StarDeltaFragment extends ElectricKeyboardFragment {

	/**
	 * Shown by showInputError and hidden again after each successful calculation.
	 */
	private InputError errorBar;
	/**
	 * The labelZ views name the three outputs and the inputZ Text views name the three inputs;
	 * focusInputByTag swaps their texts by direction, and buildReportHtml copies them into the
	 * report.
	 */
	private TextView labelZ1, labelZ2, labelZ3,
			inputZ1Text, inputZ2Text, inputZ3Text,
			resultZ1, resultZ2, resultZ3;
	private ImageView dtoSImage, stoDImage;
	/**
	 * Stay null until onActivityCreated finds them, so every method that reads them needs that
	 * step done first.
	 */
	private ElMyEdit z1Edit = null, z2Edit = null, z3Edit = null;
	private Button moreButton;
	/**
	 * The selected position of each spinner is the unit index passed to toBaseUnit for the
	 * matching field.
	 */
	private ElMySpinner z1Spinner = null, z2Spinner = null, z3Spinner = null;
	@SuppressWarnings("FieldCanBeLocal")
	private NumberFormatter calculator;
	// true: delta values are entered and the star values are computed
	private boolean starToDelta, threePane;

	/**
	 * Defaults only; onResume replaces starToDelta with the saved value, and onActivityCreated
	 * sets threePane from a resource.
	 */
	public StarDeltaFragment() {
		calculator = new NumberFormatter();
		starToDelta = true;
		threePane = false;
	}

	/**
	 * Opened in onCreate; holds the keys z1–z3 (texts), edz1–edz3 (spinner positions) and idts
	 * (direction), written in onPause and read in onResume.
	 */
	private SharedPreferences prefs7;

	/**
	 * Does nothing while edited is false, so callers that pass the edited field cannot recompute
	 * after an error until something calls this with true, as onResume does.
	 */
	private void recalculate(boolean edited) {
		if (edited) {
			if (starToDelta) {
				calcStarToDelta();
			} else {
				getClipboardText();
			}
		}
	}

	/**
	 * Changing a unit recomputes with the current edited value; a selection event raised by
	 * setSelection calls made in code is blocked the same way when edited is false.
	 */
	public AdapterView.OnItemSelectedListener spinnerListener =
			new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(
						AdapterView<?> adapterView, View view, int position, long id) {
					recalculate(edited);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			};


	// Computes the star impedances Z1, Z2, Z3 from the delta impedances Z12, Z13, Z23.
	private void calcStarToDelta() {
		// Positions are read before parsing so that each value is scaled by its own unit.
		int sz1 = z1Spinner.getSelectedItemPosition();
		int sz2 = z2Spinner.getSelectedItemPosition();
		int sz3 = z3Spinner.getSelectedItemPosition();
		double result[] = new double[3];
		double R1, R2, R3;
		// Text that fails to parse ends in the error state rather than a crash, and the method
		// returns before any result is touched.
		try {
			R1 = calculator.toBaseUnit(Double.parseDouble(z1Edit.getText().toString()), sz1);
			R2 = calculator.toBaseUnit(Double.parseDouble(z2Edit.getText().toString()), sz2);
			R3 = calculator.toBaseUnit(Double.parseDouble(z3Edit.getText().toString()), sz3);
		} catch (Exception e) {
			showInputError();
			return;
		}

		// A zero in any input is rejected even though the denominators here are sums, so both
		// directions accept the same inputs.
		if (R1 == 0 || R2 == 0 || R3 == 0) {
			showInputError();
		} else {
			// Example: Z12 = Z13 = Z23 = 30 Ω gives 30 * 30 / 90 = 10 Ω for each star value.
			result[0] = R1 * R2 / (R1 + R3 + R2);
			result[1] = R1 * R3 / (R1 + R3 + R2);
			// Same sum as the two lines above with different grouping, so the value matches up to
			// floating-point rounding.
			result[2] = R2 * R3 / (R2 + (R3 + R1));
			resultZ1.setText(calculator.formatWithUnit(result[0],
					getResources().getString(R.string.om_label_R), 3));
			resultZ2.setText(calculator.formatWithUnit(result[1],
					getResources().getString(R.string.om_label_R), 3));
			resultZ3.setText(calculator.formatWithUnit(result[2],
					getResources().getString(R.string.om_label_R), 3));
			// Only resultZ1 changes visibility; the other two results are hidden by having their
			// text cleared.
			resultZ1.setVisibility(View.VISIBLE);
			errorBar.setVisibility(View.GONE);
			moreButton.setEnabled(true);
		}
	}

	/**
	 * Besides showing the error bar, clears edited, so later listener-driven recalculations are
	 * skipped until a call passes true.
	 */
	private void showInputError(){
		edited = false;
		resultZ1.setText("");
		resultZ2.setText("");
		resultZ3.setText("");
		resultZ1.setVisibility(View.INVISIBLE);
		errorBar.setVisibility(View.VISIBLE);
		collectFlags(errorBar);
		// Disabled so that no report is built from the emptied results.
		moreButton.setEnabled(false);
	}

	/**
	 * Builds the report from the texts on screen when it is called, so it reflects the last
	 * displayed results and the current labels.
	 */
	private String buildReportHtml() {
		String om = "Y - \u0394";
		String formulasDescription = "<p dir = 'ltr' style ='padding-left:8px;'>" +
				"Z12 = Z1 + Z2 + (Z1 * Z2 / Z3)<br/>" +
				"Z13 = Z1 + Z3 + (Z1 * Z3 / Z2)<br />" +
				"Z23 = Z2 + Z3 + (Z2 * Z3 / Z1)" +
				"</p>";
		String inputZ1 = z1Edit.getText().toString() + " " + z1Spinner.getSelectedItem().toString();
		String inputZ2 = z2Edit.getText().toString() + " " + z2Spinner.getSelectedItem().toString();
		String inputZ3 = z3Edit.getText().toString() + " " + z3Spinner.getSelectedItem().toString();
		String outLabelZ1 = labelZ1.getText().toString();
		String outLabelZ2 = labelZ2.getText().toString();
		String outLabelZ3 = labelZ3.getText().toString();
		String inLabelZ1 = inputZ1Text.getText().toString();
		String inLabelZ2 = inputZ2Text.getText().toString();
		String inLabelZ3 = inputZ3Text.getText().toString();
		String resultZ1S = "<tr><td>" + outLabelZ1 + "</td><td>" +
				resultZ1.getText().toString() + "</td></tr>";
		String resultZ2S = "<tr><td>" + outLabelZ2 + "</td><td>" +
				resultZ2.getText().toString() + "</td></tr>";
		String resultZ3S = "<tr><td>" + outLabelZ3 + "</td>" +
				"<td style ='width:35%;'>" + resultZ3.getText().toString() + "</td></tr>";
		String z1Source = "<tr><td>" + inLabelZ1 + "</td><td>" +
				inputZ1 + "</td></tr>";
		String z2Source = "<tr><td>" + inLabelZ2 + "</td><td>" +
				inputZ2 + "</td></tr>";
		String z3Source = "<tr><td>" + inLabelZ3 + "</td>" +
				"<td style ='width:35%;'>" + inputZ3 + "</td></tr>";

		// The default picture order and heading are for the star-to-delta case (starToDelta
		// false); the branch below reverses both for the other direction.
		String sds = "<div style='padding-top:4px;'>" +
				"<img" +
				"  src= 'file:///android_asset/stard.png'" +
				" style= 'width: 30%; height: 30%'/>" +
				"<img" +
				"  src= 'file:///android_asset/forward.png'" +
				" style = 'position:absolute' align='middle'/>" +
				"<img" +
				"  src= 'file:///android_asset/deltas.png'" +
				" style= 'width: 30%; height: 30%' align='right'/>" +
				"</div>";
		if (starToDelta) {
			om = "\u0394 - Y";
			sds = "<div style='padding-top:4px;'>" +
					"<img" +
					"  src= 'file:///android_asset/deltas.png'" +
					" style= 'width: 30%; height: 30%'/>" +
					"<img" +
					"  src= 'file:///android_asset/forward.png'" +
					" style = 'position:absolute' align='middle'/>" +
					"<img" +
					"  src= 'file:///android_asset/stard.png'" +
					" style= 'width: 30%; height: 30%' align='right'/>" +
					"</div>";
			formulasDescription =
					"<p " +
							"dir = 'ltr' " +
							"style ='padding-left:8px;'" +
							">Z1 = Z12 * Z13 / (Z12 + Z23 + Z13) <br/>" +
							"Z2 = Z12 * Z23 / (Z12 + Z23 + Z13)<br />" +
							"Z3 = Z13 * Z23 / (Z12 + Z23 + Z13)" +
							"</p>";

		}

		// The loaded text goes inside the style element, so it is used as the report's CSS.
		String dataCalc = loadReportText();
		// Formatted in the device's default locale.
		String dateTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
		// An extra rtl HTML tag is added only when the fragment's view is laid out right to left.
		return "<!doctype html>" +
				(ViewCompat.getLayoutDirection(getView()) == ViewCompat.LAYOUT_DIRECTION_RTL ?
						"<HTML dir='rtl'>" : "") +
				"<html class='no-js' lang='ru'>" +
				"<head>" +
				" <meta charset='utf-8'>" +
				"<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
				"<meta name='author' content=''>" +
				"<style type='text/css'>" + dataCalc + "</style>" +
				"</head>" +
				"<body>" +
				"<div class='content'>" +
				"<p align='center'>" +
				"<i>" + om + "</i>" +
				"</p>" +
				sds +
				formulasDescription +
				"<table width=100%>" +
				"<tr><th  colspan = 2 >" +
				getResources().getString(R.string.res_calc_label) +
				"</th></tr>" +
				resultZ1S +
				resultZ2S +
				resultZ3S +
				"</table><p></p>" +
				"<table width=100%>" +
				"<tr><th  colspan = 2 >" +
				getResources().getString(R.string.res_data_label) +
				"</th></tr>" +
				z1Source +
				z2Source +
				z3Source +
				"</table>" +
				"<p align = 'right'>" + dateTime + "</p>" +
				"</div>" +
				"</body>" +
				"</html>";
	}

	// Computes the delta impedances Z12, Z13, Z23 from the star impedances Z1, Z2, Z3.
	private void getClipboardText() {
		// The result order matches the labels set by focusInputByTag(1): Z12, Z13, Z23.
		double result[] = new double[3];
		double Z1, Z2, Z3;
		int sz1 = z1Spinner.getSelectedItemPosition();
		int sz2 = z2Spinner.getSelectedItemPosition();
		int sz3 = z3Spinner.getSelectedItemPosition();

		try {
			Z1 = calculator.toBaseUnit(Double.parseDouble(z1Edit.getText().toString()), sz1);
			Z2 = calculator.toBaseUnit(Double.parseDouble(z2Edit.getText().toString()), sz2);
			Z3 = calculator.toBaseUnit(Double.parseDouble(z3Edit.getText().toString()), sz3);
		} catch (Exception e) {
			showInputError();
			return;
		}
		// Each result divides by one of the inputs, so a zero input would divide by zero; it goes
		// to the error state instead.
		if (Z1 == 0 || Z2 == 0 || Z3 == 0) {
			showInputError();
		} else {
			// Example: Z1 = Z2 = Z3 = 10 Ω gives 10 + 10 + 10 * 10 / 10 = 30 Ω, the reverse of the
			// delta-to-star example.
			result[0] = Z1 + Z2 + (Z1 * Z2 / Z3);
			result[1] = Z1 + Z3 + (Z1 * Z3 / Z2);
			result[2] = Z2 + Z3 + (Z2 * Z3 / Z1);
			resultZ1.setText(calculator.formatWithUnit(result[0],
					getResources().getString(R.string.om_label_R), 3));
			resultZ2.setText(calculator.formatWithUnit(result[1],
					getResources().getString(R.string.om_label_R), 3));
			resultZ3.setText(calculator.formatWithUnit(result[2],
					getResources().getString(R.string.om_label_R), 3));
			resultZ1.setVisibility(View.VISIBLE);
			errorBar.setVisibility(View.GONE);
			moreButton.setEnabled(true);
		}
	}

	// Sets the result and input labels for the selected conversion direction.
	@SuppressLint("SetTextI18n")
	private void focusInputByTag(int tag) {
		// Tag 0 is used when starToDelta is true (delta inputs, star outputs) and tag 1 when it is
		// false; any other tag leaves the labels as they are.
		switch (tag) {
			case 0:
				labelZ1.setText("Z1");
				labelZ2.setText("Z2");
				labelZ3.setText("Z3");
				inputZ1Text.setText("Z12");
				inputZ2Text.setText("Z13");
				inputZ3Text.setText("Z23");
				break;
			case 1:
				labelZ1.setText("Z12");
				labelZ2.setText("Z13");
				labelZ3.setText("Z23");
				inputZ1Text.setText("Z1");
				inputZ2Text.setText("Z2");
				inputZ3Text.setText("Z3");
				break;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the view is created so the base class can use this layout.
		layoutId = R.layout.calc_star_delta;
		// Mode 0 is Context.MODE_PRIVATE.
		prefs7 = getActivity().getSharedPreferences(getString(R.string.sdsave_name), 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty saved text falls back to an empty field, and missing unit positions fall back
		// to 4, the same default used by clear and onActivityCreated.
		z1Edit.setText(prefs7.getString("z1", ""));
		z2Edit.setText(prefs7.getString("z2", ""));
		z3Edit.setText(prefs7.getString("z3", ""));
		z1Spinner.setSelection(prefs7.getInt("edz1", 4));
		z2Spinner.setSelection(prefs7.getInt("edz2", 4));
		z3Spinner.setSelection(prefs7.getInt("edz3", 4));
		starToDelta = prefs7.getBoolean("idts", true);
		// performClick runs the image's click handler, so the background, labels and flag are set
		// exactly as if the user had tapped it.
		if (starToDelta) {
			dtoSImage.performClick();
		} else {
			stoDImage.performClick();
		}
		// Passing true skips the edited check, so saved valid inputs show their results at once;
		// invalid ones lead to the error state.
		recalculate(true);
		z1Edit.requestFocus();
	}

	@SuppressWarnings("ConstantConditions")
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Selects between showing the report in place and starting a separate activity.
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			threePane = true;
		}
		View view = getView();
		assert view != null;
		Button clearButton = getView().findViewById(R.id.button_clear);
		clearButton.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						// edited is cleared first so that the spinner resets below do not trigger
						// a recalculation.
						edited = false;
						z1Spinner.setSelection(4);
						z2Spinner.setSelection(4);
						z3Spinner.setSelection(4);
						z1Edit.setText("");
						z2Edit.setText("");
						z3Edit.setText("");
						showInputError();
						z1Edit.requestFocus();
					}
				}
		);
		moreButton = getView().findViewById(R.id.button_more);
		// Enabled here, but onResume's recalculation disables it again when the restored inputs
		// are invalid.
		moreButton.setEnabled(true);
		moreButton.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						// With three panes, the report fragment replaces the calculation fragment
						// and is added to the back stack, so Back returns to this calculator.
						if (threePane) {
							CommentFragment commentFragment = new CommentFragment();
							Bundle moreInfo = new Bundle();
							moreInfo.putString("datacalc", buildReportHtml());
							moreInfo.putString(
									"app",
									getResources().getString(R.string.acsd_name)
							);
							commentFragment.setArguments(moreInfo);
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							ft.replace(R.id.calculation_fragment, commentFragment);
							ft.addToBackStack(null);
							ft.commit();
						} else {
							Intent intent = new Intent(getActivity(), MainCalcActivity.class);
							// The report HTML and app name travel as extras under the same keys
							// used in the Bundle branch.
							intent.putExtra("catIndex", 41);
							intent.putExtra("datacalc", buildReportHtml());
							intent.putExtra("app", getResources().getString(R.string.acsd_name));
							startActivity(intent);
						}
					}
				}
		);
		errorBar = getView().findViewById(R.id.errBar);
		dtoSImage = getView().findViewById(R.id.imageDtoS);
		// Both direction images and all spinners use consumeTouchListener for touches; clicks on
		// the images are handled by the listeners set below.
		dtoSImage.setOnTouchListener(consumeTouchListener);
		dtoSImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dtoSImage.setBackgroundResource(R.color.text_green);
				stoDImage.setBackgroundResource(R.color.transparent);
				focusInputByTag(0);
				starToDelta = true;
				// The flag is set before recalculate so that the new direction's formulas are
				// used.
				recalculate(edited);
			}
		});
		stoDImage = getView().findViewById(R.id.imageStoD);
		stoDImage.setOnTouchListener(consumeTouchListener);
		stoDImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dtoSImage.setBackgroundResource(R.color.transparent);
				stoDImage.setBackgroundResource(R.color.text_green);
				focusInputByTag(1);
				starToDelta = false;
				recalculate(edited);
			}
		});
		labelZ1 = getView().findViewById(R.id.txtlabelZ1);
		labelZ2 = getView().findViewById(R.id.txtlabelZ2);
		labelZ3 = getView().findViewById(R.id.txtlabelZ3);
		inputZ1Text = getView().findViewById(R.id.txtsdZ1);
		inputZ2Text = getView().findViewById(R.id.txtsdZ2);
		inputZ3Text = getView().findViewById(R.id.txtsdZ3);
		resultZ1 = getView().findViewById(R.id.txtresZ1);
		resultZ2 = getView().findViewById(R.id.txtresZ2);
		resultZ3 = getView().findViewById(R.id.txtresZ3);
		z1Edit = getView().findViewById(R.id.et_sd_z1);
		// TYPE_NULL keeps the system soft keyboard from treating the field as text input; touches
		// go to keyTouchListener, and DecimalInputFilter2 limits what is typed.
		z1Edit.setInputType(InputType.TYPE_NULL);
		z1Edit.setOnTouchListener(keyTouchListener);
		z1Edit.setOnFocusChangeListener(focusListener);
		z1Edit.setFilters(new InputFilter[]{
				new DecimalInputFilter2()
		});
		z2Edit = getView().findViewById(R.id.et_sd_z2);
		z2Edit.setInputType(InputType.TYPE_NULL);
		z2Edit.setOnTouchListener(keyTouchListener);
		z2Edit.setOnFocusChangeListener(focusListener);
		z2Edit.setFilters(new InputFilter[]{
				new DecimalInputFilter2()
		});
		z3Edit = getView().findViewById(R.id.et_sd_z3);
		z3Edit.setInputType(InputType.TYPE_NULL);
		z3Edit.setOnTouchListener(keyTouchListener);
		z3Edit.setOnFocusChangeListener(focusListener);
		z3Edit.setFilters(new InputFilter[]{
				new DecimalInputFilter2()
		});
		z1Spinner = getView().findViewById(R.id.sp_sd_z1);
		// Each spinner gets its own adapter over the same unit array, so the three unit choices
		// stay independent.
		StringArrayAdapter spAdapter = new StringArrayAdapter(
				getActivity(),
				getResources().getStringArray(R.array.acomhs_edR)
		);
		spAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		z1Spinner.setAdapter(spAdapter);
		// Position 4 is the starting unit, matching the fallback in onResume and the value
		// restored by clear.
		z1Spinner.setSelection(4);
		z1Spinner.setOnItemSelectedListener(spinnerListener);
		z1Spinner.setOnTouchListener(consumeTouchListener);
		z2Spinner = getView().findViewById(R.id.sp_sd_z2);
		spAdapter = new StringArrayAdapter(
				getActivity(),
				getResources().getStringArray(R.array.acomhs_edR)
		);
		spAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		z2Spinner.setAdapter(spAdapter);
		z2Spinner.setSelection(4);
		z2Spinner.setOnItemSelectedListener(spinnerListener);
		z2Spinner.setOnTouchListener(consumeTouchListener);
		z3Spinner = getView().findViewById(R.id.sp_sd_z3);
		spAdapter = new StringArrayAdapter(
				getActivity(),
				getResources().getStringArray(R.array.acomhs_edR)
		);
		spAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		z3Spinner.setAdapter(spAdapter);
		z3Spinner.setSelection(4);
		z3Spinner.setOnItemSelectedListener(spinnerListener);
		z3Spinner.setOnTouchListener(consumeTouchListener);
		z1Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only edits made while this field has focus react, so setText calls made in code
				// on an unfocused field do not trigger a recalculation.
				if (z1Edit.isFocused()) {
					// An empty field or a lone decimal point goes straight to the error state
					// instead of reaching parseDouble.
					if (!"".equals(s.toString()) && !".".equals(s.toString()))
						recalculate(edited);
					else showInputError();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		z2Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (z2Edit.isFocused()) {
					if (!"".equals(s.toString()) && !".".equals(s.toString()))
						recalculate(edited);
					else showInputError();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		z3Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (z3Edit.isFocused()) {
					if (!"".equals(s.toString()) && !".".equals(s.toString()))
						recalculate(edited);
					else showInputError();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared so that listener events fired while the fragment is paused or being restored do
		// not recompute before onResume forces a calculation.
		edited = false;
		SharedPreferences.Editor editor = prefs7.edit();
		editor.putString("z1", z1Edit.getText().toString());
		editor.putString("z2", z2Edit.getText().toString());
		editor.putString("z3", z3Edit.getText().toString());
		editor.putInt("edz1", z1Spinner.getSelectedItemPosition());
		editor.putInt("edz2", z2Spinner.getSelectedItemPosition());
		editor.putInt("edz3", z3Spinner.getSelectedItemPosition());
		editor.putBoolean("idts", starToDelta);
		// apply writes in the background; onResume reads the same keys back.
		editor.apply();
	}

}
