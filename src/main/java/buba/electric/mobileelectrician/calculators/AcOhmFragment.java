/*
 * Computes one AC quantity (current, voltage, power or resistance) from two entered values and, in
 * three of the twelve modes, a power factor. Twelve mode buttons go through modeClickListener,
 * which sets the input labels, the integer mode, the power factor row and the unit lists.
 * calculate then reads the fields, scales them by the selected spinner units, and shows either the
 * formatted result or the error bar. Text, spinner and button changes all lead to calculate, but
 * it does nothing unless the edited flag is true; the mode listener sets that flag, and onPause
 * and the clear button reset it. Field values, units and the selected button persist in a named
 * preferences file between onPause and onResume, and a report button turns the current form into
 * an HTML page.
 */
package buba.electric.mobileelectrician.calculators;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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
import buba.electric.mobileelectrician.general.LimitedNumberInputFilter;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * AC current, power, voltage, resistance
 */
public class AcOhmFragment extends ElectricKeyboardFragment implements TextWatcher {
	/**
	 * Opens the HTML report; showResult enables it and getClipboardText disables it, so it follows
	 * whether a result is on screen.
	 */
	private Button moreButton;
	/**
	 * The highlighted mode button; onPause saves its view id under "btn", and its text heads the
	 * report.
	 */
	private Button selectedButton = null;
	private ElMyEdit firstValueEdit;
	private ElMyEdit secondValueEdit;
	private ElMyEdit cosEdit;
	private ElMySpinner firstSpinner;
	private ElMySpinner secondSpinner;
	private InputError errorBar;
	private TextView label1, label2, resultLabel, resultValue, cosLabel;
	/**
	 * Unit lists for the two spinners; updateUnits clears and refills them for each mode.
	 */
	ArrayAdapter<String> firstUnitAdapter = null;
	ArrayAdapter<String> secondUnitAdapter = null;
	private Button impedanceButton;
	private Button defaultButton;
	/**
	 * Formula selector, 1 to 12, for calculate's switch; 1 matches defaultButton, which is
	 * highlighted first.
	 */
	private int mode = 1;
	private String voltageLabel, currentLabel, powerLabel, resistanceLabel,
		voltageUnit, currentUnit, powerUnit, resistanceUnit;
	/**
	 * Scales entered values by spinner position and formats results with a unit suffix.
	 */
	private NumberFormatter unitConverter = new NumberFormatter();
	/**
	 * True only in modes 2, 5 and 8, where the power factor field is shown; when false, calculate
	 * uses 1.0 and the report omits the power factor row.
	 */
	private boolean cosEnabled = false;
	/**
	 * themePrefs holds the app-wide theme choice; prefs4 and its editor hold this calculator's
	 * saved state under om1, om2, cos, btn, ed1 and ed2.
	 */
	private SharedPreferences themePrefs;
	private SharedPreferences prefs4;
	private SharedPreferences.Editor prefsEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Selects this calculator's layout through the inherited layoutId field.
		layoutId = R.layout.calc_om_ac;
		themePrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Mode 0 opens the file private to the app; the editor is kept for every later save.
		prefs4 = getActivity().getSharedPreferences(getString(R.string.acomsave_name), 0);
		prefsEditor = prefs4.edit();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// если экран трёхпанельный
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			threePanes = true;
		}

		View view = getView();
		assert view != null;
		moreButton = (Button) getView().findViewById(R.id.button_more);
		moreButton.setEnabled(true);

		moreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// In three panes the report replaces this calculator in the same container and
				// goes on the back stack, so Back returns here; otherwise MainCalcActivity is
				// started with catIndex 41.
				if (threePanes) {
					// если есть второй фрагмент, на нём и будем показывать, заменяя первый
					CommentFragment cmnt = new CommentFragment();
					// The report HTML and the calculator name travel under datacalc and app in
					// both branches.
					Bundle args = new Bundle();
					// формируем данные отчёта
					args.putString("datacalc", buildReportHtml());
					args.putString("app", getResources().getString(R.string.acom_name));
					cmnt.setArguments(args);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.calculation_fragment, cmnt);
					ft.addToBackStack((String) null);
					ft.commit();
				} else {
					// формируем данные отчёта
					Intent intent = new Intent(getActivity(), MainCalcActivity.class);
					intent.putExtra("catIndex", 41);
					intent.putExtra("datacalc", buildReportHtml());
					intent.putExtra("app", getResources().getString(R.string.acom_name));
					// запускаем активити
					startActivity(intent);
				}
			}
		});

		// These label and unit strings are loaded once and reused by the mode switch, the result
		// formatting and the report.
		voltageLabel = getResources().getString(R.string.voltage_label);
		currentLabel = getResources().getString(R.string.current_label);
		powerLabel = getResources().getString(R.string.power_label);
		resistanceLabel = getResources().getString(R.string.res_label);

		voltageUnit = getResources().getString(R.string.om_label_V);
		currentUnit = getResources().getString(R.string.om_label_I);
		powerUnit = getResources().getString(R.string.om_label_P);
		resistanceUnit = getResources().getString(R.string.om_label_R);

		errorBar = (InputError) getView().findViewById(R.id.errBar);
		label1 = (TextView) getView().findViewById(R.id.acom_label_1);
		// Initial labels match mode 1: voltage and resistance in, current out.
		label1.setText(voltageLabel);

		label2 = (TextView) getView().findViewById(R.id.acom_label_2);
		label2.setText(resistanceLabel);

		resultValue = (TextView) getView().findViewById(R.id.acom_res);
		resultValue.setText("");

		resultLabel = (TextView) getView().findViewById(R.id.acom_res_label);
		resultLabel.setText(currentLabel.concat(" ="));
		cosLabel = (TextView) getView().findViewById(R.id.acom_label_cos);

		firstValueEdit = (ElMyEdit) getView().findViewById(R.id.acom_etxt1);
		// TYPE_NULL keeps the system soft keyboard from opening; touch and focus go to listeners
		// inherited from the base class.
		firstValueEdit.setInputType(InputType.TYPE_NULL);
		firstValueEdit.setOnTouchListener(this.keyTouchListener);
		firstValueEdit.setOnFocusChangeListener(this.focusListener);
		// Any text change in the two value fields calls calculate through this fragment's
		// onTextChanged.
		firstValueEdit.addTextChangedListener(this);
		firstValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

		secondValueEdit = (ElMyEdit) getView().findViewById(R.id.acom_etxt2);
		secondValueEdit.setInputType(InputType.TYPE_NULL);
		secondValueEdit.setOnTouchListener(this.keyTouchListener);
		secondValueEdit.setOnFocusChangeListener(this.focusListener);
		secondValueEdit.addTextChangedListener(this);
		secondValueEdit.setFilters(new InputFilter[] { new LimitedNumberInputFilter() });

		cosEdit = (ElMyEdit) getView().findViewById(R.id.acom_cos);
		cosEdit.setInputType(InputType.TYPE_NULL);
		cosEdit.setOnTouchListener(this.keyTouchListener);
		cosEdit.setOnFocusChangeListener(this.focusListener);
		// cosEdit gets its own watcher further down instead of this fragment, so it can clamp
		// values above 1 before recalculating.
		cosEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

		// acom_label_i1, current from voltage and resistance, is the default mode button.
		defaultButton = (Button) getView().findViewById(R.id.acom_label_i1);
		defaultButton.setOnClickListener(modeClickListener);

		// Highlight colours depend on the theme: under th_white the selected button is dark with
		// white text and the others are bright with black text, and other themes invert this.
		// modeClickListener repeats the same rule.
		if (themePrefs.getString("themes_preference", "th_white").equals("th_white")) {
			defaultButton.setBackgroundResource(R.drawable.popup_full_dark);
			defaultButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
		} else {
			defaultButton.setBackgroundResource(R.drawable.popup_full_bright);
			defaultButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_black));
		}
		// defaultButton starts as selected, so the first mode click has a button to unhighlight.
		selectedButton = defaultButton;

		((Button) getView().findViewById(R.id.acom_label_i2)).setOnClickListener(modeClickListener);
		((Button) getView().findViewById(R.id.acom_label_i3)).setOnClickListener(modeClickListener);
		((Button) getView().findViewById(R.id.acom_label_u1)).setOnClickListener(modeClickListener);
		((Button) getView().findViewById(R.id.acom_label_u2)).setOnClickListener(modeClickListener);
		((Button) getView().findViewById(R.id.acom_label_u3)).setOnClickListener(modeClickListener);
		((Button) getView().findViewById(R.id.acom_label_p1)).setOnClickListener(modeClickListener);
		((Button) getView().findViewById(R.id.acom_label_p2)).setOnClickListener(modeClickListener);
		((Button) getView().findViewById(R.id.acom_label_p3)).setOnClickListener(modeClickListener);
		((Button) getView().findViewById(R.id.acom_label_r1)).setOnClickListener(modeClickListener);
		((Button) getView().findViewById(R.id.acom_label_r2)).setOnClickListener(modeClickListener);
		((Button) getView().findViewById(R.id.acom_label_r3)).setOnClickListener(modeClickListener);

		((Button) getView().findViewById(R.id.button_clear)).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// сбрасываем редактирование
					edited = false;
					// With edited false, the field watchers call calculate as a no-op, so these
					// resets do not recompute; the cos watcher still shows the error bar when its
					// field is emptied.
					firstValueEdit.setText("");
					secondValueEdit.setText("");
					// Position 4 is the unit index used as the default throughout this file.
					firstSpinner.setSelection(4);
					secondSpinner.setSelection(4);
					cosEdit.setText("");
					cosEdit.setError(null);
					// очищаем сохранённые данные
					prefsEditor.putString("om1", "");
					prefsEditor.putString("om2", "");
					prefsEditor.putString("cos", "");
					// btn is stored as -1, so the next onResume finds no button and falls back to
					// defaultButton.
					prefsEditor.putInt("btn", -1);
					prefsEditor.apply();
					// возвращаем пустой результат
					getClipboardText();
					firstValueEdit.requestFocus();
				}
			}
		);

		// Opens a helper calculator whose value comes back into the second field or, when the
		// power factor is shown, into the power factor field.
		impedanceButton = (Button) getView().findViewById(R.id.bt_impedance);
		impedanceButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// In three panes the helper fragment replaces this one without a back stack
					// entry, and Number is 0 without the power factor and 1 with it; onResume
					// later reads a RESULT argument and uses resCalc to choose the target field.
					if (threePanes) {
						// если есть второй фрагмент, на нём и будем показывать, заменяя первый
						AcOhmsFragment acohms = new AcOhmsFragment();
						Bundle args = new Bundle();
						if(!cosEnabled){
							args.putInt("Number", 0);
						} else {
							args.putInt("Number", 1);
						}
						acohms.setArguments(args);
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.replace(R.id.calculation_fragment, acohms);
						ft.commit();
					} else {
						// формируем данные для вызова активити
						Intent intent = new Intent(getActivity(), MainCalcActivity.class);
						intent.putExtra("catIndex", 101);
						if(!cosEnabled){
							intent.putExtra("Number", 0);
							startActivityForResult(intent, 1);
						} else {
							intent.putExtra("Number", 1);
							startActivityForResult(intent, 2);
						}
					}
				}
			}
		);

		// проверка коэффициента мощности и пересчёт
		cosEdit.addTextChangedListener(
			new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// An empty field or a lone decimal point cannot be parsed, so the error bar is
					// shown instead of calling calculate.
					if ("".equals(s.toString()) || ".".equals(s.toString())) {
						getClipboardText();
					} else {
						// проверить, что не больше 1
						if (Float.parseFloat(cosEdit.getText().toString()) > 1) {
							showToast(R.string.no_cos);
							cosEdit.setText("1");
							cosEdit.clearFocus();
							cosEdit.requestFocus();
						}
						calculate(edited);
					}
				}
			}
		);

		// выбор единицы первой величины
		firstSpinner = (ElMySpinner) getView().findViewById(R.id.acom_ed1);
		// The first list starts with the voltage units and the second with the resistance units,
		// matching mode 1; updateUnits swaps their contents by mode.
		ArrayList<String> spinnerArray = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.acomhs_edV)));
		firstUnitAdapter = new StringArrayAdapter(getActivity(), spinnerArray);
		firstUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		firstSpinner.setAdapter(firstUnitAdapter);
		firstSpinner.setSelection(4);
		firstSpinner.setOnItemSelectedListener(itemSelectedListener);
		// Any unit change recalculates through itemSelectedListener; touches on the spinner go to
		// the inherited consumeTouchListener.
		firstSpinner.setOnTouchListener(consumeTouchListener);

		// выбор единицы второй величины
		secondSpinner = (ElMySpinner) getView().findViewById(R.id.acom_ed2);
		ArrayList<String> spinnerArray2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.acomhs_edR)));
		secondUnitAdapter = new StringArrayAdapter(getActivity(), spinnerArray2);
		secondUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		secondSpinner.setAdapter(secondUnitAdapter);
		secondSpinner.setSelection(4);
		secondSpinner.setOnItemSelectedListener(itemSelectedListener);
		secondSpinner.setOnTouchListener(consumeTouchListener);
	}

	/**
	 * Refills both unit spinners with the lists for a mode button; the first argument is a view
	 * id, compared against the button ids, and nothing happens when oper is false. Adapters that
	 * are null or empty are skipped, so only lists already filled in onActivityCreated are
	 * swapped, and the spinners' selected positions are not changed here. The method ends with
	 * calculate, so the result reflects the new lists.
	 */
	private void updateUnits(int mode, boolean oper) {
		if (oper) {
			// Fallback for an id that matches no case: voltage and resistance units, as in mode 1.
			String[] st1 = getResources().getStringArray(R.array.acomhs_edV);
			String[] st2 = getResources().getStringArray(R.array.acomhs_edR);

			switch (mode) {
				case R.id.acom_label_u1:
					st1 = getResources().getStringArray(R.array.acomhs_edI);
					st2 = getResources().getStringArray(R.array.acomhs_edR);
					break;
				case R.id.acom_label_u2:
					st1 = getResources().getStringArray(R.array.acomhs_edW);
					st2 = getResources().getStringArray(R.array.acomhs_edI);
					break;
				case R.id.acom_label_u3:
					st1 = getResources().getStringArray(R.array.acomhs_edW);
					st2 = getResources().getStringArray(R.array.acomhs_edR);
					break;
				case R.id.acom_label_i1:
					st1 = getResources().getStringArray(R.array.acomhs_edV);
					st2 = getResources().getStringArray(R.array.acomhs_edR);
					break;
				case R.id.acom_label_i2:
					st1 = getResources().getStringArray(R.array.acomhs_edW);
					st2 = getResources().getStringArray(R.array.acomhs_edV);
					break;
				case R.id.acom_label_i3:
					st1 = getResources().getStringArray(R.array.acomhs_edW);
					st2 = getResources().getStringArray(R.array.acomhs_edR);
					break;
				case R.id.acom_label_p1:
					st1 = getResources().getStringArray(R.array.acomhs_edI);
					st2 = getResources().getStringArray(R.array.acomhs_edR);
					break;
				case R.id.acom_label_p2:
					st1 = getResources().getStringArray(R.array.acomhs_edI);
					st2 = getResources().getStringArray(R.array.acomhs_edV);
					break;
				case R.id.acom_label_p3:
					st1 = getResources().getStringArray(R.array.acomhs_edV);
					st2 = getResources().getStringArray(R.array.acomhs_edR);
					break;
				case R.id.acom_label_r1:
					st1 = getResources().getStringArray(R.array.acomhs_edV);
					st2 = getResources().getStringArray(R.array.acomhs_edI);
					break;
				case R.id.acom_label_r2:
					st1 = getResources().getStringArray(R.array.acomhs_edW);
					st2 = getResources().getStringArray(R.array.acomhs_edI);
					break;
				case R.id.acom_label_r3:
					st1 = getResources().getStringArray(R.array.acomhs_edV);
					st2 = getResources().getStringArray(R.array.acomhs_edW);
					break;
			}

			// The empty statement makes the first branch a skip for a missing or empty adapter.
			if (firstUnitAdapter == null || firstUnitAdapter.getCount() == 0) {
				;
			} else {
				// очищаем адаптер
				firstUnitAdapter.clear();
				// заполняем по-новой
				for (String s : st1) {
					firstUnitAdapter.add(s);
				}
			}

			if (secondUnitAdapter == null || secondUnitAdapter.getCount() == 0) {
				;
			} else {
				// очищаем адаптер
				secondUnitAdapter.clear();
				// заполняем по-новой
				for (String s : st2) {
					secondUnitAdapter.add(s);
				}
			}

			calculate(edited);
		}
	}

	/**
	 * useLabel goes to the first input label and resultLabel to the second input label; the result
	 * caption is set separately by the caller.
	 */
	private void setLabels(String useLabel, String resultLabel) {
		label1.setText(useLabel);
		label2.setText(resultLabel);
	}

	// выбор искомой величины
	private View.OnClickListener modeClickListener = new View.OnClickListener() {
		// Runs both on user taps and on performClick from onResume; setting edited is what lets
		// calculate take effect afterwards.
		public void onClick(View v) {
			// ставим флаг редактирования
			edited = true;
			Button button = (Button) v;
			// гасим старую кнопку
			if (selectedButton != null) {
				if (themePrefs.getString("themes_preference", "th_white").equals("th_white")) {
					selectedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_black));
					selectedButton.setBackgroundResource(R.drawable.popup_full_bright);
				} else {
					selectedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
					selectedButton.setBackgroundResource(R.drawable.popup_full_dark);
				}
			}
			// Each case pairs a mode number with the labels of its two inputs and its result.
			// Modes 2, 5 and 8 show and focus the power factor field and label the helper button
			// aclabel_getpf. Modes 10 to 12 disable the helper button and leave its text as it
			// was. The rest label it aclabel_getz.
			switch (v.getId()) {
				case R.id.acom_label_i1:
					setLabels(voltageLabel, resistanceLabel);
					resultLabel.setText(currentLabel);
					mode = 1;
					impedanceButton.setEnabled(true);
					cosEdit.setVisibility(View.INVISIBLE);
					cosLabel.setVisibility(View.INVISIBLE);
					impedanceButton.setText(getResources().getString(R.string.aclabel_getz));
					cosEnabled = false;
					break;
				case R.id.acom_label_i2:
					setLabels(powerLabel, voltageLabel);
					resultLabel.setText(currentLabel);
					impedanceButton.setEnabled(true);
					mode = 2;
					cosEdit.setVisibility(View.VISIBLE);
					cosLabel.setVisibility(View.VISIBLE);
					impedanceButton.setText(getResources().getString(R.string.aclabel_getpf));
					cosEnabled = true;
					cosEdit.requestFocus();
					break;
				case R.id.acom_label_i3:
					setLabels(powerLabel, resistanceLabel);
					resultLabel.setText(currentLabel);
					impedanceButton.setEnabled(true);
					mode = 3;
					cosEdit.setVisibility(View.INVISIBLE);
					cosLabel.setVisibility(View.INVISIBLE);
					impedanceButton.setText(getResources().getString(R.string.aclabel_getz));
					cosEnabled = false;
					break;
				case R.id.acom_label_u1:
					setLabels(currentLabel, resistanceLabel);
					resultLabel.setText(voltageLabel);
					impedanceButton.setEnabled(true);
					mode = 4;
					cosEdit.setVisibility(View.INVISIBLE);
					cosLabel.setVisibility(View.INVISIBLE);
					impedanceButton.setText(getResources().getString(R.string.aclabel_getz));
					cosEnabled = false;
					break;
				case R.id.acom_label_u2:
					setLabels(powerLabel, currentLabel);
					resultLabel.setText(voltageLabel);
					impedanceButton.setEnabled(true);
					mode = 5;
					cosEdit.setVisibility(View.VISIBLE);
					cosLabel.setVisibility(View.VISIBLE);
					impedanceButton.setText(getResources().getString(R.string.aclabel_getpf));
					cosEnabled = true;
					cosEdit.requestFocus();
					break;
				case R.id.acom_label_u3:
					setLabels(powerLabel, resistanceLabel);
					resultLabel.setText(voltageLabel);
					impedanceButton.setEnabled(true);
					mode = 6;
					cosEdit.setVisibility(View.INVISIBLE);
					cosLabel.setVisibility(View.INVISIBLE);
					impedanceButton.setText(getResources().getString(R.string.aclabel_getz));
					cosEnabled = false;
					break;
				case R.id.acom_label_p1:
					setLabels(currentLabel, resistanceLabel);
					resultLabel.setText(powerLabel);
					impedanceButton.setEnabled(true);
					mode = 7;
					cosEdit.setVisibility(View.INVISIBLE);
					cosLabel.setVisibility(View.INVISIBLE);
					impedanceButton.setText(getResources().getString(R.string.aclabel_getz));
					cosEnabled = false;
					break;
				case R.id.acom_label_p2:
					setLabels(currentLabel, voltageLabel);
					resultLabel.setText(powerLabel);
					impedanceButton.setEnabled(true);
					mode = 8;
					cosEdit.setVisibility(View.VISIBLE);
					cosLabel.setVisibility(View.VISIBLE);
					impedanceButton.setText(getResources().getString(R.string.aclabel_getpf));
					cosEnabled = true;
					cosEdit.requestFocus();
					break;
				case R.id.acom_label_p3:
					setLabels(voltageLabel, resistanceLabel);
					resultLabel.setText(powerLabel);
					impedanceButton.setEnabled(true);
					mode = 9;
					cosEdit.setVisibility(View.INVISIBLE);
					cosLabel.setVisibility(View.INVISIBLE);
					impedanceButton.setText(getResources().getString(R.string.aclabel_getz));
					cosEnabled = false;
					break;
				case R.id.acom_label_r1:
					setLabels(voltageLabel, currentLabel);
					resultLabel.setText(resistanceLabel);
					mode = 10;
					impedanceButton.setEnabled(false);
					cosEdit.setVisibility(View.INVISIBLE);
					cosLabel.setVisibility(View.INVISIBLE);
					cosEnabled = false;
					break;
				case R.id.acom_label_r2:
					setLabels(powerLabel, currentLabel);
					resultLabel.setText(resistanceLabel);
					mode = 11;
					impedanceButton.setEnabled(false);
					cosEdit.setVisibility(View.INVISIBLE);
					cosLabel.setVisibility(View.INVISIBLE);
					cosEnabled = false;
					break;
				case R.id.acom_label_r3:
					setLabels(voltageLabel, powerLabel);
					resultLabel.setText(resistanceLabel);
					mode = 12;
					cosEdit.setVisibility(View.INVISIBLE);
					cosLabel.setVisibility(View.INVISIBLE);
					impedanceButton.setEnabled(false);
					cosEnabled = false;
					break;
			}
			// включаем новую кнопку независимо от того, нажата она программно или пользователем
			// здесь она будет текущей
			if (themePrefs.getString("themes_preference", "th_white").equals("th_white")) {
				button.setBackgroundResource(R.drawable.popup_full_dark);
				button.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
			} else {
				button.setBackgroundResource(R.drawable.popup_full_bright);
				button.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_black));
			}
			// запоминаем кнопку
			selectedButton = button;
			// устанавливаем единицы измерения
			updateUnits(v.getId(), edited);
			// рассчитываем результат
			calculate(edited);
		}
	};

	// Пересчёт при изменении величин
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shared watcher for the two value fields; the cos field has its own.
		calculate(edited);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Set in onActivityCreated from the has_three_panes resource; it chooses between replacing
	 * fragments and starting MainCalcActivity.
	 */
	private boolean threePanes = false;


	@Override
	public void onResume() {
		super.onResume();

		// считываем результат, переданный в аргументах
		if (threePanes) {
			Bundle extras = getArguments();
			if (extras != null && extras.containsKey("RESULT")) {
				String resultFromActivity = extras.getString("RESULT");
				// resCalc == 0 - значение для второго поля, иначе - для коэффициента мощности
				if (extras.getInt("resCalc") == 0) {
					setSecondValue(resultFromActivity);
				} else {
					setCosValue(resultFromActivity);
				}
				// значение применяется один раз
				extras.remove("RESULT");
			}
		}
		// восстанавливаем сохранённые значения
		firstSpinner.setSelection(prefs4.getInt("ed1", 4));
		secondSpinner.setSelection(prefs4.getInt("ed2", 4));

		firstValueEdit.setText(prefs4.getString("om1", ""));
		secondValueEdit.setText(prefs4.getString("om2", ""));
		cosEdit.setText(prefs4.getString("cos", ""));

		try {
			assert getView() != null;
			// The saved id defaults to defaultButton's id. The -1 written by the clear button
			// finds no view, so the null button throws and the catch falls back to defaultButton;
			// a stored impedance button id also falls back.
			Button button = (Button) getView().findViewById(prefs4.getInt("btn", defaultButton.getId()));
			if(button.getId() == impedanceButton.getId()){
				defaultButton.performClick();//Нажатие кнопки
				selectedButton = defaultButton;
			} else {
				button.performClick();//Нажатие кнопки
				selectedButton = button;
			}
		}catch (Exception e) {
			defaultButton.performClick();//Нажатие кнопки
			selectedButton = defaultButton;
		}
		firstValueEdit.requestFocus();

		// Forces one last recalculation with edited true, whatever the flag holds.
		calculate(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cleared, so calculate stays a no-op until a mode button click sets it again, including
		// during onResume's restore of the texts.
		edited = false;
		prefsEditor.putString("om1", firstValueEdit.getText().toString());
		prefsEditor.putString("om2", secondValueEdit.getText().toString());
		prefsEditor.putString("cos", cosEdit.getText().toString());
		// Stores the selected mode button's view id, which onResume looks up again with
		// findViewById.
		prefsEditor.putInt("btn", selectedButton.getId());
		prefsEditor.putInt("ed1", firstSpinner.getSelectedItemPosition());
		prefsEditor.putInt("ed2", secondSpinner.getSelectedItemPosition());

		prefsEditor.apply();
	}

	/**
	 * A change of either unit spinner recalculates with the current edited flag.
	 */
	public AdapterView.OnItemSelectedListener itemSelectedListener =
		new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// рассчитываем результат
				calculate(edited);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		};

	/**
	 * Считывание показаний с виджетов ввода, вызов пересчёта, вывод результата
	 */
	private void calculate(boolean edited) {
		// Does nothing when edited is false. Otherwise it parses both fields and, only when
		// cosEnabled, the power factor (1.0 otherwise); unparsable text, a zero in any input or a
		// power factor above 1 shows the error bar. Both values are then scaled by their spinner
		// positions, and the formula chosen by mode is shown with its unit.
		String firstValueStr;
		double firstValue;
		String secondValueStr;
		double secondValue;
		double cosValue;

		if (edited) // только если из полей
		{
			// получить входы, проверить число
			try {
				firstValueStr = firstValueEdit.getText().toString();
				firstValue = Double.parseDouble(firstValueStr);
				secondValueStr = secondValueEdit.getText().toString();
				secondValue = Double.parseDouble(secondValueStr);
				if (cosEnabled) {
					cosValue = Double.parseDouble(cosEdit.getText().toString());
				}
				else {
					cosValue = 1.0;
				}

				// Rejecting any zero input also keeps every division below from dividing by zero;
				// negative numbers pass this check.
				if (firstValue != 0 && secondValue != 0 && cosValue != 0 && !(cosValue > 1)) {
					;  // оба числа не нулевые, продолжим далее
				} else {
					getClipboardText();
					return;
				}
			} catch (NumberFormatException e) {
				getClipboardText();
				return;
			}

			// считываем коэффициенты масштабирования
			int firstt = firstSpinner.getSelectedItemPosition();
			int secondd = secondSpinner.getSelectedItemPosition();

			firstValue = unitConverter.toBaseUnit(firstValue, firstt);
			secondValue = unitConverter.toBaseUnit(secondValue, secondd);

			switch (mode) {
				// mode only takes the values 1 to 12, so default leaves the display unchanged.
				default:
					break;
				// I = U / R: scaled values 230 and 46 give 5.
				case 1:
					// находим ток по напряжению и сопротивлению
					double responeI = firstValue / secondValue;
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeI, currentUnit, 3
						)
					);
					break;
				// I = P / (cos × U): 1000 and 250 with cos 0.8 give 1000 / 200 = 5.
				case 2:
					// находим ток по мощности
					double responeI2 = firstValue / (cosValue * secondValue);
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeI2, currentUnit, 3
						)
					);
					break;
				// I = √(P / R): 500 and 20 give √25 = 5.
				case 3:
					// находим ток по сопротивлению
					double responeI3;
					try {
						responeI3 = Math.sqrt(firstValue / secondValue);
					} catch (NumberFormatException e) {
						getClipboardText();
						return;
					}
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeI3, currentUnit, 3
						)
					);
					break;
				// U = I × R: 5 and 46 give 230.
				case 4:
					// находим напряжение по току
					double responeU = firstValue * secondValue;
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeU, voltageUnit, 3
						)
					);
					break;
				// U = P / (cos × I): 1000 and 5 with cos 0.8 give 1000 / 4 = 250.
				case 5:
					// находим напряжение по мощности
					double responeU2 = firstValue / (cosValue * secondValue);
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeU2, voltageUnit, 3
						)
					);
					break;
				// U = √(P × R): 500 and 20 give √10000 = 100.
				case 6:
					// находим напряжение по сопротивлению
					double responeU3;
					try {
						responeU3 = Math.sqrt(firstValue * secondValue);
					} catch (NumberFormatException e) {
						getClipboardText();
						return;
					}
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeU3, voltageUnit, 3
						)
					);
					break;
				// P = I² × R, the first field being current: 5 and 20 give 500.
				case 7:
					// находим мощность по току
					double responeP = firstValue * firstValue * secondValue;
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeP, powerUnit, 3
						)
					);
					break;
				// P = cos × I × U, the first field being current and the second voltage: 5 and 250
				// with cos 0.8 give 1000.
				case 8:
					// находим мощность по току, напряжению и коэффициенту мощности
					double responeP2 = cosValue * (secondValue * firstValue);
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeP2, powerUnit, 3
						)
					);
					break;
				// P = U² / R: 100 and 20 give 500.
				case 9:
					// находим мощность по сопротивлению
					double responeP3 = (firstValue * firstValue) / secondValue;
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeP3, powerUnit, 3
						)
					);
					break;
				// R = U / I: 230 and 5 give 46.
				case 10:
					// находим сопротивление по напряжению
					double responeR = firstValue / secondValue;
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeR, resistanceUnit, 3
						)
					);
					break;
				// R = P / I²: 500 and 5 give 20.
				case 11:
					// находим сопротивление по мощности
					double responeR2 = firstValue / (secondValue * secondValue);
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeR2, resistanceUnit, 3
						)
					);
					break;
				// R = U² / P, the second field being power: 100 and 500 give 20.
				case 12:
					// находим сопротивление по напряжению и мощности
					double responeR3 = (firstValue * firstValue) / secondValue;
					// показываем в правильных единицах
					showResult(
						unitConverter.formatWithUnit(
							responeR3, resistanceUnit, 3
						)
					);
					break;
			}
		}
	}

	/**
	 * Shows the error state: empties and hides the result, shows the error bar and passes it to
	 * the inherited collectFlags, and disables the report button so no report is built without a
	 * result.
	 */
	private void getClipboardText() {
		resultValue.setText("");
		resultValue.setVisibility(View.GONE);
		errorBar.setVisibility(View.VISIBLE);
		collectFlags(errorBar);
		moreButton.setEnabled(false);
	}

	/**
	 * The reverse of getClipboardText: hides the error bar, shows the formatted result and enables
	 * the report button.
	 */
	private void showResult(String result) {
		errorBar.setVisibility(View.GONE);
		resultValue.setVisibility(View.VISIBLE);
		resultValue.setText(result);
		moreButton.setEnabled(true);
	}

	/**
	 * записываем полученное значение во второе поле
	 *
	 * @param units - значение
	 */
	private void setSecondValue(String units) {
		// Saves the value and resets the second unit to position 4 in prefs4 before showing it.
		// onResume restores om2 and ed2 from prefs4 after this runs, both from arguments and from
		// onActivityResult, which is delivered before resume, so the value survives that restore.
		// setText also triggers calculate.
		prefsEditor.putInt("ed2", 4);
		prefsEditor.putString("om2", units);
		prefsEditor.apply();
		secondValueEdit.setText(units);
		secondValueEdit.requestFocus();
	}

	/**
	 * записываем полученное значение в поле коэффициента мощности
	 *
	 * @param units - значение
	 */
	private void setCosValue(String units) {
		// Like setSecondValue for the power factor; the text change fires cosEdit's watcher, so a
		// value above 1 is clamped to 1.
		prefsEditor.putString("cos", units);
		prefsEditor.apply();
		cosEdit.setText(units);
		cosEdit.requestFocus();
	}

	/**
	 * строим строку с HTML-разметкой для отчёта
	 *
	 * @return собранная строка HTML
	 */
	private String buildReportHtml() {
		// Builds the report from what is on screen: each input with its spinner's unit name, the
		// input and result labels, the selected button's text, the result, and a power factor row
		// only when cosEnabled. The CSS comes from the inherited loadReportText.
		String unit1 = firstValueEdit.getText().toString() + " " + firstSpinner.getSelectedItem().toString();
		String unit2 = secondValueEdit.getText().toString() + " " + secondSpinner.getSelectedItem().toString();
		String label1Str = label1.getText().toString();
		String label2Str = label2.getText().toString();
		String selected = selectedButton.getText().toString();
		String result1 = resultValue.getText().toString();
		String label = resultLabel.getText().toString();
		String rl = "";
		if(cosEnabled){
			String cos = cosEdit.getText().toString();
			rl = "<tr><td>" + getResources().getString(R.string.pf_label) + "</td><td>"+cos+"</td></tr>";
		}

		String style = loadReportText();

		// Timestamp in the default locale's date-time format, printed right-aligned at the end of
		// the page.
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		Calendar cal = Calendar.getInstance();
		String fulldate = dateFormat.format(cal.getTime());

		String html_begin = "<!doctype html>";
		// Layout direction 1 is right-to-left, so the page also gets an rtl HTML tag.
		if (ViewCompat.getLayoutDirection(getView()) == 1) {
			html_begin += "<HTML dir='rtl'>"; // вёрстка справа налево
		}

		String html_end = "<p align = 'right'>" + fulldate + "</p></div></body></html>";

		return html_begin
			+ "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>"
			+ style + "</style></head>" +
			"<body><div class='content'><p align='center'><i>" +
			getResources().getString(R.string.acom_name).concat("</i><br /><u>").concat(label) + "</u></p>" +

			"<p dir = 'ltr' style ='padding-left:8px;'>" +
			selected + "</p>" +
			"<table  width=100%><tr>" +
			"<th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
			"<tr><td>" + label + "</td><td style ='width:30%;'>" + result1 + "</td></tr>" +
			"</table><p></p><table width=100%><tr>" +
			"<th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
			rl +
			"<tr><td>" + label1Str + "</td><td>" + unit1 + "</td></tr>" +
			"<tr><td>" + label2Str + "</td><td style ='width:30%;'>" + unit2 + "</td></tr>" +
			"</table>" +
			html_end;
	}

	/**
	 * Обрабатываем результат, возвращённый из вызываемой активити
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// если результат получен
		if (requestCode == 1) {
			// Request code 1 comes from the launch without the power factor and fills the second
			// field; code 2 fills the power factor field. Results other than RESULT_OK are
			// ignored.
			if (resultCode == Activity.RESULT_OK) {
				// выводим в поле значение, полученное из активити
				setSecondValue(data.getStringExtra("RESULT"));
			}
		}
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				// выводим в поле значение, полученное из активити
				setCosValue(data.getStringExtra("RESULT"));
			}
		}
	}
}
