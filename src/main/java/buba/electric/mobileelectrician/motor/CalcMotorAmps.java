/*
 * Computes a motor's current from power, voltage, power factor and efficiency, and shows it to two
 * decimals in resultView. Each edit to the power or voltage field goes through onTextChanged to
 * calculate, which rereads all four fields and shows the error string for empty, unparsable or
 * zero values. Otherwise it hands the values to a VoltageDropCalc method chosen by the two
 * spinners. The ready flag, set at the end of onStart, keeps calculate idle while fields are being
 * filled in. When the checkbox_vsd_preference setting is on, onPause saves the spinner positions
 * and field texts and onStart restores them.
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

public class CalcMotorAmps extends BaseActivity implements TextWatcher {
	private Button backButton;
	private Button clearButton;
	/**
	 * Holds the current formulas; calculate only picks which of its four methods to call.
	 */
	private VoltageDropCalc calculator = new VoltageDropCalc();
	MyElSpinner sortSpinner = null;
	MyElSpinner edSpinner = null;
	private TextView resultView = null;
	MyTextEdit power, voltage, cosPhi, efficiency;
	String pendingText = "", pendingUnit = "";
	/**
	 * False until the end of the first onStart, so calculate ignores the text-change events fired
	 * while fields are restored.
	 */
	private boolean ready = false;

	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	/**
	 * Holds the user setting that turns saving and restoring on; preferences is this activity's
	 * own private file, so the keys used here do not clash with same-named keys in the other motor
	 * screens.
	 */
	private SharedPreferences defaultPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentLayout = R.layout.motor_amps;
		setContentView(R.layout.my_key);
		// The launching intent must carry extras with a title, because getExtras returns null when
		// there are none and this line would then throw.
		setTitle(getIntent().getExtras().getString("title"));

		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences = getPreferences(Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();

		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new AmpsBackListener(this));
		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new AmpsClearListener(this));

		resultView = (TextView) findViewById(R.id.tv_motoramps_res);
		power = (MyTextEdit) findViewById(R.id.et_amotor_kw);
		// TYPE_NULL keeps the system soft keyboard from being used on this field; the field is
		// wired instead to the inherited keyTouchListener and keyFocusListener.
		power.setInputType(InputType.TYPE_NULL);
		power.setOnTouchListener(keyTouchListener);
		power.setOnFocusChangeListener(keyFocusListener);
		// Only power and voltage use this class as their watcher; cos phi and efficiency get their
		// own watchers at the end of onCreate.
		power.addTextChangedListener(this);
		power.setFilters(new InputFilter[] { new DecimalInputFilter() });

		cosPhi = (MyTextEdit) findViewById(R.id.et_amotor_cos);
		cosPhi.setInputType(InputType.TYPE_NULL);
		cosPhi.setOnTouchListener(keyTouchListener);
		cosPhi.setOnFocusChangeListener(keyFocusListener);
		cosPhi.setFilters(new InputFilter[] { new DecimalInputFilter() });

		efficiency = (MyTextEdit) findViewById(R.id.et_amotor_kpd);
		efficiency.setInputType(InputType.TYPE_NULL);
		efficiency.setOnTouchListener(keyTouchListener);
		efficiency.setOnFocusChangeListener(keyFocusListener);
		efficiency.setFilters(new InputFilter[] { new DecimalInputFilter() });

		voltage = (MyTextEdit) findViewById(R.id.et_amotor_volts);
		voltage.setInputType(InputType.TYPE_NULL);
		voltage.setOnTouchListener(keyTouchListener);
		voltage.setOnFocusChangeListener(keyFocusListener);
		voltage.addTextChangedListener(this);
		voltage.setFilters(new InputFilter[] { new DecimalInputFilter() });

		sortSpinner = (MyElSpinner) findViewById(R.id.motorasort_of_current);
		ArrayAdapter<String> spinnerSortAdapter = new SpinnerArrayAdapter(
				this, getResources().getStringArray(R.array.sort_motor_current));
		spinnerSortAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(spinnerSortAdapter);
		sortSpinner.setOnItemSelectedListener(new AmpsSortListener(this));

		edSpinner = (MyElSpinner) findViewById(R.id.motora_ed);
		ArrayAdapter<String> spinnerEdAdapter = new SpinnerArrayAdapter(
				this, getResources().getStringArray(R.array.motor_pow_ed));
		spinnerEdAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		edSpinner.setAdapter(spinnerEdAdapter);
		edSpinner.setOnItemSelectedListener(new AmpsEdListener(this));

		cosPhi.addTextChangedListener(new AmpsCosWatcher(this));
		efficiency.addTextChangedListener(new AmpsKpdWatcher(this));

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
			intent.putExtra("Number", 9);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	final void calculate() {

		if (ready) {
			double motorPower;
			double motorVoltage;
			double motorCosPhi;
			double motorEfficiency;
			try {
				// An empty field makes parseDouble throw, so a cleared field ends in the catch
				// below with the error text rather than a stale result.
				motorPower = Double.parseDouble(power.getText().toString());
				motorVoltage = Double.parseDouble(voltage.getText().toString());
				motorCosPhi = Double.parseDouble(cosPhi.getText().toString());
				motorEfficiency = Double.parseDouble(efficiency.getText()
						.toString());

			} catch (Exception e) {
				showError();
				return;
			}
			// A zero in any input is shown as an error rather than passed to the formulas.
			if (motorCosPhi == 0 || motorEfficiency == 0 || motorVoltage == 0
					|| motorPower == 0) {
				showError();
			} else {
				// whichEd is read from sortSpinner and whichSort from edSpinner, so sortSpinner at
				// 0 takes the threePhase branch and edSpinner at 0 takes the FromKw method; for
				// example, sortSpinner 0 with edSpinner 1 calls threePhaseCurrentFromHp.
				int whichEd = sortSpinner.getSelectedItemPosition();
				int whichSort = edSpinner.getSelectedItemPosition();
				double current = 0;
				try {
					if (whichEd == 0) {
						if (whichSort == 0) {
							current = calculator.threePhaseCurrentFromKw(motorPower, motorCosPhi,
									motorEfficiency, motorVoltage);
						} else {
							current = calculator.threePhaseCurrentFromHp(motorPower, motorCosPhi,
									motorEfficiency, motorVoltage);
						}
					} else if (whichSort == 0) {
						current = calculator.singlePhaseCurrentFromKw(motorPower, motorCosPhi,
								motorEfficiency, motorVoltage);
					} else {
						current = calculator.singlePhaseCurrentFromHp(motorPower, motorCosPhi,
								motorEfficiency, motorVoltage);
					}
				} catch (Exception ex) {
				}
				// If a calculator method throws, the empty catch leaves current at 0, so 0.00 is
				// shown rather than the error string; String.format uses the default locale, so
				// the decimal separator may be a comma.
				resultView.setText(String.format("%.2f", current));
			}
		}
	}

	final void showError() {
		Resources res = getResources();
		String result = res.getString(R.string.error);

		resultView.setText(result);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Empty text and a lone decimal point are rejected at once; any other text triggers
		// calculate, which reads all four fields, not just s.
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
		// Nothing is saved when the setting is off, and earlier saved values stay in place; commit
		// writes synchronously before onPause returns.
		if (defaultPreferences.getBoolean("checkbox_vsd_preference", false)) {
			preferencesEditor.putInt("sort", sortSpinner.getSelectedItemPosition());
			preferencesEditor.putInt("ed", edSpinner.getSelectedItemPosition());
			preferencesEditor.putString("w", power.getText().toString()); 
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
			// On the first start ready is still false here, so the setText calls below do not
			// compute with half-restored fields; on later starts ready stays true and each setText
			// on a watched field recalculates.
			sortSpinner.setSelection(preferences.getInt("sort", 0));			
			edSpinner.setSelection(preferences.getInt("ed", 0));			
			cosPhi.setText(preferences.getString("cos", ""));
			efficiency.setText(preferences.getString("kpd", ""));
			power.setText(preferences.getString("w", ""));
			voltage.setText(preferences.getString("u", ""));			
		}
		// Set before the final calculate so the restored inputs produce a result immediately; it
		// is never reset afterward.
		ready = true;
		calculate();
	}	

}
