/*
 * Computes a motor's apparent power from its rated power, power factor and efficiency, and shows
 * it with two decimals. Edits to the power field reach onTextChanged, which shows the error string
 * for empty or lone-dot text and otherwise runs calculate. calculate rereads all three fields and
 * does the arithmetic itself, switching on the unit spinner. The ready flag keeps calculate idle
 * until onStart has restored the inputs, and the checkbox_vsd_preference setting decides whether
 * onPause saves and onStart restores the spinner and field texts.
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

public class CalcMotorKva extends BaseActivity implements TextWatcher {
	private Button backButton;
	private Button clearButton;

	MyElSpinner edSpinner = null;
	private TextView resultView = null;
	MyTextEdit power, cosPhi, efficiency;
	String pendingText = "", pendingUnit = "";
	/**
	 * Stays false until the end of the first onStart, so restoring field text there does not
	 * compute while other fields are still unset.
	 */
	private boolean ready = false;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	private SharedPreferences defaultPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentLayout = R.layout.motor_kva;
		setContentView(R.layout.my_key);
		// The launching intent must carry extras, since getExtras returns null otherwise and this
		// line throws.
		setTitle(getIntent().getExtras().getString("title"));

		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences = getPreferences(Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();

		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new KvaBackListener(this));
		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new KvaClearListener(this));

		resultView = (TextView) findViewById(R.id.tv_motorkva_res);

		power = (MyTextEdit) findViewById(R.id.et_kvamotor_kw);
		power.setInputType(InputType.TYPE_NULL);
		power.setOnTouchListener(keyTouchListener);
		power.setOnFocusChangeListener(keyFocusListener);
		// Only the power field reports to this class; cos phi and efficiency are watched by
		// KvaCosWatcher and KvaKpdWatcher.
		power.addTextChangedListener(this);
		power.setFilters(new InputFilter[] { new DecimalInputFilter() });

		cosPhi = (MyTextEdit) findViewById(R.id.et_kvamotor_cos);
		cosPhi.setInputType(InputType.TYPE_NULL);
		cosPhi.setOnTouchListener(keyTouchListener);
		cosPhi.setOnFocusChangeListener(keyFocusListener);
		cosPhi.setFilters(new InputFilter[] { new DecimalInputFilter() });

		efficiency = (MyTextEdit) findViewById(R.id.et_kvamotor_kpd);
		efficiency.setInputType(InputType.TYPE_NULL);
		efficiency.setOnTouchListener(keyTouchListener);
		efficiency.setOnFocusChangeListener(keyFocusListener);
		efficiency.setFilters(new InputFilter[] { new DecimalInputFilter() });

		edSpinner = (MyElSpinner) findViewById(R.id.motorkva_ed);
		ArrayAdapter<String> spinnerEdAdapter = new SpinnerArrayAdapter(
				this, getResources().getStringArray(R.array.motor_pow_ed));
		spinnerEdAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		edSpinner.setAdapter(spinnerEdAdapter);
		edSpinner.setOnItemSelectedListener(new KvaEdListener(this));

		cosPhi.addTextChangedListener(new KvaCosWatcher(this));
		efficiency.addTextChangedListener(new KvaKpdWatcher(this));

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
			intent.putExtra("Number", 11);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	final void calculate() {

		if (ready) {
			double motorPower;
			double motorCosPhi;
			double motorEfficiency;
			try {
				motorPower = Double.parseDouble(power.getText().toString());
				motorCosPhi = Double.parseDouble(cosPhi.getText().toString());
				motorEfficiency = Double.parseDouble(efficiency.getText()
						.toString());

			} catch (Exception e) {
				showError();
				return;
			}
			// Rejecting zero here also keeps the divisions below from dividing by zero.
			if (motorCosPhi == 0 || motorEfficiency == 0 || motorPower == 0) {
				showError();
			} else {
				// 0 - кВт
				// 1 - HP
				double result = 0;
				if (edSpinner.getSelectedItemPosition() == 0) {
					// Inputs are used as typed: 10 kW with cos phi 0.8 and efficiency 0.9 gives 10
					// / 0.72 = 13.89, while an efficiency typed as 90 would give 0.14.
					result = motorPower / (motorCosPhi * motorEfficiency);
				} else {
					// Horsepower is first turned into kilowatts with the 0.746 factor: 10 HP, cos
					// phi 0.8 and efficiency 0.9 give 7.46 / 0.72 = 10.36.
					result = motorPower * 0.746
							/ (motorCosPhi * motorEfficiency);
				}

				// String.format uses the default locale, so the decimal separator may be a comma.
				resultView.setText(String.format("%.2f", result));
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
		// Any text other than empty or a lone dot leads to calculate, which reparses every field
		// rather than only s.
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
		// Values go to this activity's private preferences file, so the key names w, kpd and cos
		// do not mix with the other motor screens' saved values; commit writes them synchronously.
		if (defaultPreferences.getBoolean("checkbox_vsd_preference", false)) {
			preferencesEditor.putInt("ed",
					edSpinner.getSelectedItemPosition());
			preferencesEditor.putString("w", power.getText().toString());
			preferencesEditor.putString("kpd", efficiency.getText().toString());
			preferencesEditor.putString("cos", cosPhi.getText().toString());
			preferencesEditor.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (defaultPreferences.getBoolean("checkbox_vsd_preference", false)) {
			// The spinner is set before the fields; on later starts ready is already true, so each
			// restored power value recalculates at once.
			edSpinner.setSelection(preferences.getInt("ed", 0));
			cosPhi.setText(preferences.getString("cos", ""));
			efficiency.setText(preferences.getString("kpd", ""));
			power.setText(preferences.getString("w", ""));
		}
		ready = true;
		calculate();
	}

}
