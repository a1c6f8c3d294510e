/*
 * Computes the longest single-phase cable run that stays within an allowed voltage drop, from
 * current, conductor size, temperature, material, drop and voltage. Edits to any of the five
 * fields, or a change on any of the six spinners, rerun calculate, which parses the inputs,
 * converts them to the units the length formula takes, and shows the length in metres or
 * kilometres and in feet, or shows the error bar instead. Inputs are saved to private
 * SharedPreferences in onPause and restored and recomputed in onStart. Views are looked up in
 * onActivityCreated, which the fragment lifecycle runs before onStart, so onStart can use them.
 * The more button builds an HTML report from the screen and sends it to a CommentFragment in
 * three-pane layouts, or to MainCalcActivity otherwise.
 */
package buba.electric.mobileelectrician.voltagedrop;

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
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

public class MaxLengthFragment extends ElectricKeyboardFragment implements TextWatcher {
	/**
	 * Preferences store named by R.string.maxrlsave_name. onPause writes the five field texts and
	 * six spinner positions under short keys, and onStart reads them back with the same keys, so a
	 * key renamed in one place must be renamed in the other.
	 */
	private SharedPreferences prefs64;
	private ElMyEdit ampEdit = null;
	private ElMyEdit sectionEdit = null;
	private ElMyEdit tWireEdit = null;
	private ElMyEdit dropEdit = null;
	private ElMySpinner dropSpinner = null;
	private ElMyEdit voltageEdit = null;
	private ElMySpinner voltageUnitSpinner = null;
	private TextView sectionLabelView = null;
	private ElMySpinner currentUnitSpinner = null;
	private ElMySpinner sectionUnitSpinner = null;
	private ElMySpinner materialSpinner = null;
	private ElMySpinner wireSpinner = null;
	private InputError errorBar;
	private TextView resultView = null;
	private Button moreButton;
	/**
	 * Supplies the unit conversions and length formula that calculate relies on; onStart replaces
	 * it with a fresh instance each time the fragment starts.
	 */
	private NumberFormatter calculator = new NumberFormatter();
	/**
	 * Set from the has_three_panes boolean resource in onActivityCreated; decides where the more
	 * button sends the report.
	 */
	private boolean hasThreePanes = false;

	/**
	 * Does nothing unless isEdited is true, so listeners can pass the inherited edited flag and
	 * skip work while fields are being filled or cleared. Otherwise it reads all five fields and
	 * six spinner positions, converts each value, and either shows the result or falls back to the
	 * error state.
	 */
	private void calculate(boolean isEdited) {
		if (isEdited) {
			double current, drop, voltage, diametr, lenTrans;
			double sng, sk, rkm;// результаты расчетов
			int is = currentUnitSpinner.getSelectedItemPosition();
			int iv = voltageUnitSpinner.getSelectedItemPosition();
			int ie = sectionUnitSpinner.getSelectedItemPosition();
			int iv1 = dropSpinner.getSelectedItemPosition();
			int im = materialSpinner.getSelectedItemPosition();
			int iw = wireSpinner.getSelectedItemPosition();
			// An empty or non-numeric field makes parseDouble throw; the catch switches to the
			// error state and returns without a result.
			try {
				current = Double.parseDouble((ampEdit.getText()).toString());
				diametr = Double.parseDouble((sectionEdit.getText()).toString());
				lenTrans = Double.parseDouble(tWireEdit.getText().toString());
				drop = Double.parseDouble((dropEdit.getText()).toString());
				voltage = Double.parseDouble((voltageEdit.getText()).toString());
			} catch (Exception e) {
				getClipboardText();
				return;
			}
			// Zero current, section, drop or voltage gives no usable length and is treated like
			// bad input; a temperature of zero is accepted.
			if (current == 0 || diametr == 0 || drop == 0 || voltage == 0) {
				getClipboardText();
				return;
			}
			// Position 1 is the unit for which the section spinner listener relabels the field as
			// a diameter, so the value goes through areaFromDiameter; position 2 is scaled by a
			// fixed factor; position 0 is used as entered.
			if (ie == 1) {// диаметр
				diametr = calculator.areaFromDiameter(diametr);
			} else if (ie == 2) {
				diametr = diametr * 0.5067;
			}
			// The second temperature unit is turned into the first with the Fahrenheit-to-Celsius
			// formula, e.g. 68 becomes (68 - 32) / 1.8 = 20.
			if (iw == 1) {
				lenTrans = (lenTrans - 32) / 1.8;
			}
			// The voltage is normalized before the drop and current conversions because both use
			// it.
			sk = calculator.toBaseUnit(voltage, iv);
			rkm = calculator.temperatureCorrection(lenTrans, im);// высчитываем сопротивление в заданной температуре
			// With the drop spinner at position 1 the drop is entered as an absolute value and
			// becomes a percentage of the voltage, e.g. 11 on 220 gives 11 / 220 * 100 = 5.
			if (iv1 == 1) {
				drop = drop / sk * 100;
			}
			// Position 0 is used as it is; position 1 is divided by 1000, so 2500 becomes 2.5;
			// positions 2 and 3 become a current through currentFromPower at the normalized
			// voltage, and position 3 is also divided by 1000. Any other position leaves the value
			// untouched.
			switch (is) {
			case 0:break;
			case 1:current = current / 1000;break;
			case 2:current = calculator.currentFromPower(current, 1, 1, sk);break;
			case 3:current = calculator.currentFromPower(current, 1, 1, sk) / 1000;break;
			}
			sng = calculator.maxLengthSinglePhase(current, drop, rkm, sk, diametr, 1);// считаем
			double sngBox = sng;
			String rf2, rf3;
			// Lengths above 1000 are divided by 1000 and shown with the km string, while the feet
			// figure always uses the undivided value: 1500 shows as 1.5 km and 1500 / 0.3048 ≈
			// 4921.26 ft.
			if (sng > 1000) {
				sngBox = sngBox / 1000;
				rf2 = getResources().getString(R.string.km_ed);// km
			} else {
				rf2 = getResources().getString(R.string.metr_ed);// m
			}
			rf3 = getResources().getString(R.string.ft_ed);// f;
			resultView.setText(
					(NumberFormatter.formatValue(sngBox, 2)).concat(" ")
					.concat(rf2).concat(" | ")
					.concat(NumberFormatter.formatValue(sng / 0.3048, 2))
					.concat(" ").concat(rf3)

			);
			// Success path: hide the error bar, show the result and enable the more button so a
			// report can be built from it.
			errorBar.setVisibility(View.GONE);
			resultView.setVisibility(View.VISIBLE);
			moreButton.setEnabled(true);// также включим кнопку просмотра заметок
		}

	}

	/**
	 * Builds a self-contained HTML page from what is on screen now. The result is read back from
	 * resultView, and each input is its raw field text plus the selected spinner label, so the
	 * report shows the entered values, not the converted numbers calculate used.
	 */
	private String buildReportHtml() {
		String reportString;
		String dataCalc1 = (getResources().getString(R.string.max_length_label));
		String dataCalc1Result = (resultView.getText()).toString();
		String matSect = materialSpinner.getSelectedItem().toString();
		String section = (sectionEdit.getText().toString()).concat(" ")
				.concat(sectionUnitSpinner.getSelectedItem().toString());
		String lenTr = (tWireEdit.getText().toString()).concat(" ")
				.concat(wireSpinner.getSelectedItem().toString());
		String volt = (voltageEdit.getText().toString()).concat(" ")
				.concat(voltageUnitSpinner.getSelectedItem().toString());
		String cur = (ampEdit.getText().toString()).concat(" ")
				.concat(currentUnitSpinner.getSelectedItem().toString());
		String drop = (dropEdit.getText().toString()).concat(" ")
				.concat(dropSpinner.getSelectedItem().toString());

		// Each row is a two-cell table row with the value cell fixed at 35% width; dataCalc1 is
		// reused as the label holder for every row after the first.
		String row1 = "<tr><td>" + dataCalc1 + "</td><td style ='width:35%;'>"
				+ dataCalc1Result + "</td></tr>";
		dataCalc1 = (getResources().getString(R.string.material_label));
		String row2 = "<tr><td>" + dataCalc1 + "</td><td style ='width:35%;'>"
				+ matSect + "</td></tr>";
		dataCalc1 = (getResources().getString(R.string.section_label));
		String row3 = "<tr><td>" + dataCalc1 + "</td><td style ='width:35%;'>"
				+ section + "</td></tr>";
		dataCalc1 = (getResources().getString(R.string.r_t_name));
		String row4 = "<tr><td>" + dataCalc1 + "</td><td style ='width:35%;'>"
				+ lenTr + "</td></tr>";
		dataCalc1 = (getResources().getString(R.string.voltage_label));
		String row5 = "<tr><td>" + dataCalc1 + "</td><td style ='width:35%;'>"
				+ volt + "</td></tr>";
		dataCalc1 = (getResources().getString(R.string.charge_label));
		String row6 = "<tr><td>" + dataCalc1 + "</td><td style ='width:35%;'>"
				+ cur + "</td></tr>";
		dataCalc1 = (getResources().getString(R.string.drop_label));
		String row7 = "<tr><td>" + dataCalc1 + "</td><td style ='width:35%;'>"
				+ drop + "</td></tr>";
		// Stylesheet text from loadReportText is placed inside the page's style element, so the
		// report needs no separate stylesheet.
		String fileContents = loadReportText();
		// The timestamp uses the device's default locale and time zone at the moment the report is
		// built.
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		Calendar cal = Calendar.getInstance();
		String date = dateFormat.format(cal.getTime());
		// When the fragment's view is laid out right to left, an extra HTML tag with dir='rtl'
		// goes before the regular html tag; the formula paragraph is forced left to right either
		// way.
		reportString = "<!doctype html>"
				+ (ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL ? "<HTML dir='rtl'>"
						: "")
				+ "<html class='no-js' lang='ru'><head> "
				+ "<meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
				+ "<meta name='author' content=''>" + "<style type='text/css'>"
				+ fileContents
				+ "</style></head><body><div class='content'>"
				+ "<p align='center'>" + getResources().getString(R.string.maxl_name) + "</p>" + "<p dir = 'ltr' style ='padding-left:8px;'>"+"Lm = (U * Δ[%] / 100) / (2 * I * R )"
				+ "</p>" + "<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(R.string.res_calc_label) + "</th></tr>" + row1
				+ "</table>" + "<p></p>" + "<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(R.string.res_data_label) + "</th></tr>" + row2 + row3
				+ row4 + row5 + row6 + row7 + "</table>" + "<p align = 'right'>"
				+ date + "</p>"

				+ "</div></body></html>";
		return reportString;

	}

	/**
	 * Puts the screen into the error state: clears and hides the result, shows the error bar,
	 * passes it to the inherited collectFlags, and disables the more button so no report is built
	 * from an empty result. Called by calculate on bad input, by the text watchers on empty text,
	 * and by the clear button.
	 */
	private void getClipboardText() {

		resultView.setText("");
		resultView.setVisibility(View.GONE);
		errorBar.setVisibility(View.VISIBLE);
		collectFlags(errorBar);
		moreButton.setEnabled(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// layoutId is an inherited field, set here before the view is created, that chooses this
		// calculator's layout.
		layoutId = R.layout.calc_max_len;
		prefs64 = getActivity()
				.getSharedPreferences(
						getString(R.string.maxrlsave_name),
						Context.MODE_PRIVATE);
	}

	/**
	 * Only onTextChanged does work; this and beforeTextChanged are required by TextWatcher and
	 * left empty.
	 */
	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onStart() {
		super.onStart();
		calculator = new NumberFormatter();
		// Spinner positions default to 0 except the voltage unit, which falls back to 4, as in the
		// clear button and onActivityCreated. Setting the texts fires the text watchers, which
		// compute only if edited is set.
		currentUnitSpinner.setSelection(prefs64.getInt("edi", 0));
		dropSpinner.setSelection(prefs64.getInt("edd", 0));
		wireSpinner.setSelection(prefs64.getInt("templ", 0));
		sectionUnitSpinner.setSelection(prefs64.getInt("sps", 0));
		materialSpinner.setSelection(prefs64.getInt("spm", 0));
		voltageUnitSpinner.setSelection(prefs64.getInt("edu", 4));
		tWireEdit.setText(prefs64.getString("ett", ""));
		sectionEdit.setText(prefs64.getString("ets", ""));
		ampEdit.setText(prefs64.getString("eti", ""));
		dropEdit.setText(prefs64.getString("etdrop", ""));
		voltageEdit.setText(prefs64.getString("etu", ""));
		// Focus goes to the section field, the same field the clear button focuses.
		sectionEdit.requestFocus();
		// Passing true forces a computation, so a complete set of restored inputs shows its result
		// at once even though onPause cleared edited; incomplete input ends in the error state.
		calculate(true);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			hasThreePanes = true;
		}
		Button buttonClear;// кнопка очистки
		View myView = getView();
		assert myView != null;
		buttonClear = (Button) (getView().findViewById(R.id.button_clear));
		// Clear resets edited first, so the spinner callbacks fired by setSelection skip
		// calculate. Only four spinners are reset; the temperature and section unit spinners keep
		// their positions. It ends in the error state with focus on the section field.
		buttonClear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				edited = false;
				ampEdit.setText("");
				sectionEdit.setText("");
				tWireEdit.setText("");
				dropEdit.setText("");
				voltageEdit.setText("");
				currentUnitSpinner.setSelection(0);
				materialSpinner.setSelection(0);
				dropSpinner.setSelection(0);
				voltageUnitSpinner.setSelection(4);
				sectionEdit.requestFocus();
				getClipboardText();

			}
		});
		// Enabled here, but calculate in onStart disables it again when the restored inputs give
		// no result.
		moreButton = (Button) (getView().findViewById(R.id.button_more));
		moreButton.setEnabled(true);
		moreButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// In a three-pane layout the report opens in a CommentFragment in place of the
				// calculation fragment, added to the back stack so Back returns here; otherwise
				// MainCalcActivity starts with category index 41. Both paths pass the HTML under
				// "datacalc" and the title under "app".
				if (hasThreePanes) {
					CommentFragment details = new CommentFragment();
					Bundle bundle = new Bundle();
					bundle.putString("datacalc", buildReportHtml());
					bundle.putString("app",
							getResources().getString(R.string.maxl_name));
					details.setArguments(bundle);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.calculation_fragment, details);
					ft.addToBackStack((String) null);
					ft.commit();

				} else {
					Intent intent = new Intent(getActivity(),
							MainCalcActivity.class);
					intent.putExtra("catIndex", 41);
					intent.putExtra("datacalc", buildReportHtml());
					intent.putExtra("app",
							getResources().getString(R.string.maxl_name));
					startActivity(intent);
				}

			}
		});

		// These views are found after the button listeners are set, which works because the
		// listeners use them only when clicked, after this method has finished.
		errorBar = (InputError) (getView().findViewById(R.id.errBar));
		resultView = (TextView) (getView().findViewById(R.id.maxrl_res));
		sectionLabelView = (TextView) (getView()
				.findViewById(R.id.tv_maxr_secwire));
		currentUnitSpinner = (ElMySpinner) getView().findViewById(
				R.id.spin_ed_maxi);
		ArrayAdapter<String> army = new StringArrayAdapter(
				getActivity(), getResources().getStringArray(R.array.ed_pow_amp));
		army.setDropDownViewResource(R.layout.spinner_dropdown_item);
		currentUnitSpinner.setAdapter(army);
		// Each spinner gets the inherited consumeTouchListener and a selection listener that
		// reruns calculate with the current edited flag, so changing a unit recomputes only once
		// edits have begun.
		currentUnitSpinner.setOnTouchListener(consumeTouchListener);
		currentUnitSpinner.setSelection(0);
		currentUnitSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View itemSelected, int selectedItemPosition,
							long selectedId) {
						calculate(edited);

					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		wireSpinner = (ElMySpinner) getView().findViewById(
				R.id.spin_maxr_ltwire);
		ArrayAdapter<String> cold = new StringArrayAdapter(
				getActivity(), getResources().getStringArray(R.array.ed_t_wire));
		cold.setDropDownViewResource(R.layout.spinner_dropdown_item);
		wireSpinner.setOnTouchListener(consumeTouchListener);
		wireSpinner.setAdapter(cold);
		wireSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View itemSelected, int selectedItemPosition,
							long selectedId) {
						calculate(edited);

					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		sectionUnitSpinner = (ElMySpinner) getView().findViewById(
				R.id.spin_ed_maxrsecwire);
		ArrayAdapter<String> sectionAdapter = new StringArrayAdapter(
				getActivity(), getResources().getStringArray(R.array.ed_sec_wire));
		sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		sectionUnitSpinner.setOnTouchListener(consumeTouchListener);
		sectionUnitSpinner.setAdapter(sectionAdapter);
		sectionUnitSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View itemSelected, int selectedItemPosition,
							long selectedId) {
						// Position 1 switches the field label to diameter, matching how calculate
						// treats that position; every other position shows the section label.
						if (selectedItemPosition == 1) {
							sectionLabelView.setText(getResources().getString(
									R.string.diametr_label));
						} else
							sectionLabelView.setText(getResources().getString(
									R.string.section_label));
						calculate(edited);
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		voltageUnitSpinner = (ElMySpinner) getView().findViewById(
				R.id.spmaxr_ed_v);
		ArrayAdapter<String> acom = new StringArrayAdapter(
				getActivity(), getResources().getStringArray(R.array.acomhs_edV));
		acom.setDropDownViewResource(R.layout.spinner_dropdown_item);
		voltageUnitSpinner.setAdapter(acom);
		voltageUnitSpinner.setOnTouchListener(consumeTouchListener);
		// Position 4 is the voltage unit default, the same value onStart and the clear button use.
		voltageUnitSpinner.setSelection(4);
		voltageUnitSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View itemSelected, int selectedItemPosition,
							long selectedId) {
						calculate(edited);
						
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		dropSpinner = (ElMySpinner) getView().findViewById(
				R.id.spin_ed_drop);
		ArrayAdapter<String> dropAdapter = new StringArrayAdapter(
				getActivity(), getResources().getStringArray(R.array.maxl_select_drop));
		dropAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		dropSpinner.setAdapter(dropAdapter);
		dropSpinner.setOnTouchListener(consumeTouchListener);
		dropSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View itemSelected, int selectedItemPosition,
							long selectedId) {
						calculate(edited);

					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		materialSpinner = (ElMySpinner) getView().findViewById(
				R.id.spin_mat_maxrwire);
		ArrayAdapter<String> army1 = new StringArrayAdapter(
				getActivity(), getResources().getStringArray(R.array.ar_mat_wire));
		army1.setDropDownViewResource(R.layout.spinner_dropdown_item);
		materialSpinner.setAdapter(army1);
		materialSpinner.setOnTouchListener(consumeTouchListener);
		materialSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View itemSelected, int selectedItemPosition,
							long selectedId) {
						calculate(edited);

					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		ampEdit = (ElMyEdit) getView().findViewById(
				R.id.et_maxr_amp);
		sectionEdit = (ElMyEdit) getView()
				.findViewById(R.id.et_sec_maxrwire);
		tWireEdit = (ElMyEdit) getView().findViewById(
				R.id.et_t_maxrwire);
		voltageEdit = (ElMyEdit) (getView().findViewById(R.id.et_maxr_v));
		dropEdit = (ElMyEdit) (getView().findViewById(R.id.et_maxr_drop));
		// Each field gets TYPE_NULL so the system keyboard stays hidden and input comes through
		// the inherited key and focus listeners; four of the fields share this fragment as their
		// text watcher.
		dropEdit.setInputType(InputType.TYPE_NULL);
		dropEdit.setOnTouchListener(keyTouchListener);
		dropEdit.setOnFocusChangeListener(focusListener);
		dropEdit.addTextChangedListener(this);
		ampEdit.setInputType(InputType.TYPE_NULL);
		ampEdit.setOnTouchListener(keyTouchListener);
		ampEdit.setOnFocusChangeListener(focusListener);
		ampEdit.addTextChangedListener(this);
		voltageEdit.setInputType(InputType.TYPE_NULL);
		voltageEdit.setOnTouchListener(keyTouchListener);
		voltageEdit.setOnFocusChangeListener(focusListener);
		voltageEdit.addTextChangedListener(this);
		sectionEdit.setInputType(InputType.TYPE_NULL);
		sectionEdit.setOnTouchListener(keyTouchListener);
		sectionEdit.setOnFocusChangeListener(focusListener);
		sectionEdit.addTextChangedListener(this);
		tWireEdit.setInputType(InputType.TYPE_NULL);
		tWireEdit.setOnTouchListener(keyTouchListener);
		tWireEdit.setOnFocusChangeListener(focusListener);
		// The temperature field gets its own watcher with the same checks as onTextChanged.
		tWireEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				boolean vam = !"".equals(s.toString());
				boolean som = !".".equals(s.toString());
				if (vam && som)
					calculate(edited);
				else
					getClipboardText();

			}
		});
		dropEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		ampEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		sectionEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		tWireEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
	}

	/**
	 * Runs on each change in the drop, current, voltage and section fields. Only the changed text
	 * is checked: empty text or a lone decimal point switches to the error state, and anything
	 * else reruns calculate, which parses all five fields and fails if any other one is unusable.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		boolean vam = !"".equals(s.toString());
		boolean som = !".".equals(s.toString());
		if (vam && som)
			calculate(edited);
		else
			getClipboardText();
	}

	@Override
	public void onPause() {
		super.onPause();
		// With edited cleared, the text watchers fired while onStart restores the fields skip
		// calculate, leaving the forced calculate at the end of onStart to produce the result.
		edited = false;
		// Saves under the keys onStart reads; apply commits the edit in memory at once and writes
		// the file in the background without blocking the UI thread.
		SharedPreferences.Editor ed = prefs64.edit();
		ed.putInt("edi", currentUnitSpinner.getSelectedItemPosition());
		ed.putInt("edd", dropSpinner.getSelectedItemPosition());
		ed.putInt("edu", voltageUnitSpinner.getSelectedItemPosition());
		ed.putInt("templ", wireSpinner.getSelectedItemPosition());
		ed.putInt("sps", sectionUnitSpinner.getSelectedItemPosition());
		ed.putInt("spm", materialSpinner.getSelectedItemPosition());
		ed.putString("ets", sectionEdit.getText().toString());
		ed.putString("eti", ampEdit.getText().toString());
		ed.putString("ett", tWireEdit.getText().toString());
		ed.putString("etdrop", dropEdit.getText().toString());
		ed.putString("etu", voltageEdit.getText().toString());
		ed.apply();

	}
}
