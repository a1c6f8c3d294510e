/*
 * Computes a motor's output power in kilowatts and horsepower from current, voltage, power factor
 * and efficiency, using VoltageDropCalc. Edits to the current or voltage field reach
 * onTextChanged, which shows the error string for empty or lone-dot text and otherwise calls
 * calculate. calculate rereads all four fields and rejects unparsable or zero values. It then
 * picks the threePhase or singlePhase methods by the sortSpinner position and writes kW to
 * powerView with two decimals and horsepower to hpView with none. The ready flag and the
 * checkbox_vsd_preference setting govern restoring and saving inputs around onStart and onPause.
 */
package buba.electric.mobileelectrician.motor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.BaseActivity;
import buba.electric.mobileelectrician.HelpMi;
import buba.electric.mobileelectrician.MyElSpinner;
import buba.electric.mobileelectrician.MyTextEdit;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.SpinnerArrayAdapter;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.VoltageDropCalc;

public class CalcMotorPower extends BaseActivity implements TextWatcher {
	private Button backButton;
	private Button clearButton;
	/**
	 * Provides the four power methods; each branch of calculate calls two of them with the same
	 * arguments.
	 */
	private VoltageDropCalc calculator = new VoltageDropCalc();
	MyElSpinner sortSpinner = null;
	private TextView powerView = null;
	private TextView hpView = null;
	MyTextEdit current, voltage, cosPhi, efficiency;

	String pendingText = "", pendingUnit = "";
	/**
	 * False until the first onStart has restored the inputs, so the text-change events fired by
	 * that restore do not compute.
	 */
	private boolean ready = false;

	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	private SharedPreferences defaultPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentLayout = R.layout.motor_power;
		setContentView(R.layout.my_key);

		// getExtras returns null when the intent has no extras, so the caller must supply a title
		// extra.
		setTitle(getIntent().getExtras().getString("title"));
		
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences = getPreferences(Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();

		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new MotorPowerBackListener(this));
		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new MotorPowerClearListener(this));

		powerView = (TextView) findViewById(R.id.tv_motorpower_res);
		hpView = (TextView) findViewById(R.id.tv_motorhp_res);
		current = (MyTextEdit) findViewById(R.id.et_pmotor_amps);
		// TYPE_NULL keeps the system soft keyboard off this field; the field uses the inherited
		// keyTouchListener and keyFocusListener instead.
		current.setInputType(InputType.TYPE_NULL);
		current.setOnTouchListener(keyTouchListener);
		current.setOnFocusChangeListener(keyFocusListener);
		// Current and voltage report to this class; cos phi and efficiency get their own watchers
		// at the end of onCreate.
		current.addTextChangedListener(this);
		current.setFilters(new InputFilter[] { new DecimalInputFilter() });

		cosPhi = (MyTextEdit) findViewById(R.id.et_pmotor_cos);
		cosPhi.setInputType(InputType.TYPE_NULL);
		cosPhi.setOnTouchListener(keyTouchListener);
		cosPhi.setOnFocusChangeListener(keyFocusListener);
		cosPhi.setFilters(new InputFilter[] { new DecimalInputFilter() });

		efficiency = (MyTextEdit) findViewById(R.id.et_pmotor_kpd);
		efficiency.setInputType(InputType.TYPE_NULL);
		efficiency.setOnTouchListener(keyTouchListener);
		efficiency.setOnFocusChangeListener(keyFocusListener);
		efficiency.setFilters(new InputFilter[] { new DecimalInputFilter() });

		voltage = (MyTextEdit) findViewById(R.id.et_pmotor_volts);
		voltage.setInputType(InputType.TYPE_NULL);
		voltage.setOnTouchListener(keyTouchListener);
		voltage.setOnFocusChangeListener(keyFocusListener);
		voltage.addTextChangedListener(this);
		voltage.setFilters(new InputFilter[] { new DecimalInputFilter() });

		sortSpinner = (MyElSpinner) findViewById(R.id.motorsort_of_current);
		ArrayAdapter<String> spinnerSortAdapter = new SpinnerArrayAdapter(
				this, getResources().getStringArray(R.array.sort_motor_current));
		spinnerSortAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(spinnerSortAdapter);
		sortSpinner.setOnItemSelectedListener(new MotorPowerSortListener(this));

		cosPhi.addTextChangedListener(new MotorPowerCosWatcher(this));
		efficiency.addTextChangedListener(new MotorPowerKpdWatcher(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.helpmi:
			Intent intent = new Intent();
			intent.setClass(this, HelpMi.class);
			intent.putExtra("Number", 10);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	final void calculate() {

		if (ready) {
			double currentDouble;
			double motorVoltage;
			double motorCosPhi;
			double motorEfficiency;
			try {
				currentDouble = Double
						.parseDouble(current.getText().toString());
				motorVoltage = Double.parseDouble(voltage.getText().toString());
				motorCosPhi = Double.parseDouble(cosPhi.getText().toString());
				motorEfficiency = Double.parseDouble(efficiency.getText()
						.toString());

			} catch (Exception e) {
				showError();
				return;
			}
			// Any zero input shows the error text instead of calling the calculator.
			if (motorCosPhi == 0 || motorEfficiency == 0 || motorVoltage == 0
					|| currentDouble == 0) {
				showError();
			} else {
				// Position 0 takes the threePhase methods; any other position takes the
				// singlePhase ones.
				int whichSort = sortSpinner.getSelectedItemPosition();
				double result = 0, resultHp = 0;
				try {
					// the kW result is kept only when the HP result succeeds too
					if (whichSort == 0) {
						// трехфаз
						double power = calculator.threePhasePower(currentDouble, motorCosPhi,
								motorEfficiency, motorVoltage);
						resultHp = calculator.threePhasePowerHp(currentDouble, motorCosPhi,
								motorEfficiency, motorVoltage);
						result = power;
					} else {
						// однофаз
						double power = calculator.singlePhasePower(currentDouble, motorCosPhi,
								motorEfficiency, motorVoltage);
						resultHp = calculator.singlePhasePowerHp(currentDouble, motorCosPhi,
								motorEfficiency, motorVoltage);
						result = power;
					}
				} catch (Exception e) {
					// Either failure ends with 0.00 in powerView and 0 in hpView rather than the
					// error text.
					resultHp = 0;
				}
				powerView.setText(String.format("%.2f", result));				
				// %.0f rounds the horsepower half-up to a whole number, so 7.5 shows as 8; both
				// formats follow the default locale.
				hpView.setText(String.format("%.0f", resultHp));				
			}
		}
	}

	final void showError() {
		Resources res = getResources();
		String result = res.getString(R.string.error);

		powerView.setText(result);
		// Clearing hpView keeps a stale horsepower figure from standing beside the error text.
		hpView.setText("");
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Empty text or a lone dot fails at once; other text goes to calculate, which reparses
		// every field.
		if ("".equals(s.toString()) || ".".equals(s.toString())) {
			showError();
		} else {
			calculate();
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves to this activity's private preferences, so key names such as kpd and cos, which
		// the other motor screens also use, stay separate; commit writes before onPause returns.
		if (defaultPreferences.getBoolean("checkbox_vsd_preference", false)) {
			preferencesEditor.putInt("sort", sortSpinner.getSelectedItemPosition());					
			preferencesEditor.putString("i", current.getText().toString()); 	
			preferencesEditor.putString("kpd", efficiency.getText().toString());
			preferencesEditor.putString("u", voltage.getText().toString());
			preferencesEditor.putString("cos", cosPhi.getText().toString());
			preferencesEditor.commit();	
		} 
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (defaultPreferences.getBoolean("checkbox_vsd_preference", false)) {
			// On the first start ready is still false, so these setText calls do not compute with
			// half-restored inputs; on later starts each change to a watched field recalculates.
			sortSpinner.setSelection(preferences.getInt("sort", 0));			
			cosPhi.setText(preferences.getString("cos", ""));
			efficiency.setText(preferences.getString("kpd", ""));
			current.setText(preferences.getString("i", ""));
			voltage.setText(preferences.getString("u", ""));			
		}
		// Set once and never cleared, then calculate shows the result for the restored inputs.
		ready = true;
		calculate();
	}
	
}
