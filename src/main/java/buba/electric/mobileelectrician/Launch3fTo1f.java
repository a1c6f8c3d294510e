/*
 * Computes a capacitor value, its range and a capacitor voltage from current, voltage and
 * frequency entered on a custom keypad screen. onCreate wires seven numeric fields, two radio
 * buttons and a variant spinner to listeners. When the "checkbox_vsd_preference" setting is off,
 * onCreate also fills in default values. When that setting is on, onPause writes every field and
 * selection to this activity's private preferences, and onStart reads them back. updateCapacitance
 * runs only after onStart sets the initialized flag, and there a failed parse or a zero input
 * clears the results through showError.
 */
package buba.electric.mobileelectrician;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.VoltageDropCalc;

public class Launch3fTo1f extends BaseActivity {

	private Button clearButton, backButton;
	private SharedPreferences prefs, defaultPrefs;
	private SharedPreferences.Editor prefsEditor;
	private TextView voltageResult, capacitanceResult, capacitanceRangeResult;
	private VoltageDropCalc calculator = new VoltageDropCalc();
	TableRow cosRow, voltageRow;
	MyTextEdit uInput = null, u3Input = null, cosInput = null, kpdInput = null, currentInput = null, powerInput = null;
	private MyTextEdit fInput = null;
	RadioButton currentRadio, powerRadio;
	MyElSpinner variantSpinner = null;
	/**
	 * Kept in step with the two radio buttons: onCreate's defaults and onStart's restore both set
	 * them.
	 */
	boolean currentChecked = false, powerChecked  = true;
	/**
	 * Stays false until onStart, so updateCapacitance ignores calls made while onCreate is still
	 * setting field text.
	 */
	private boolean initialized = false;
	
	String tempStringOne = "", tempStringTwo = "";
	
	/**
	 * Parses the argument and the three-phase voltage, cos and kpd fields. It returns 0 on any
	 * parse failure or when either of the first two values is not positive, and it shows the error
	 * text when either of the other two is zero. Otherwise the result comes from
	 * VoltageDropCalc.currentFromPower with the values in that order.
	 */
	private double calculateCurrent(String cableLengthString) {
		double result = 0, b = 0, kpd = 0, cable = 0, faza = 0;
		try {
			cable = Double.parseDouble(cableLengthString);
			faza = Double.parseDouble(u3Input.getText().toString());
			kpd = Double.parseDouble(cosInput.getText().toString());
			b = Double.parseDouble(kpdInput.getText().toString());
		}
		catch(Exception e) { return result; }
		if (cable <= 0 || faza <= 0) result = 0;
		else {
			if (kpd == 0 || b == 0) { showError(0); result = 0; }
			else { result = calculator.currentFromPower(cable, kpd, b, faza); }
		}
		return result;
	}
	private void showError(int type) { // 0 shows the error message
		if (type == 0) capacitanceResult.setText(getResources().getString(R.string.error));
		// Both results are cleared for every type, so a stale range or voltage never stays next to
		// an error.
		capacitanceRangeResult.setText("");
		voltageResult.setText("");
	}
	/**
	 * Reads its numbers from the current, three-phase voltage, cos and kpd fields and follows the
	 * same rules as calculateCurrent. It returns 0 on a parse failure or a non-positive first or
	 * second value, shows the error text when cos or kpd is zero, and otherwise returns
	 * VoltageDropCalc.powerFromCurrent.
	 */
	final double calculateFromPower(String powerString) {
		double result = 0, power = 0, u = 0, cable = 0, faza = 0;
		try { 
			power = Double.parseDouble(currentInput.getText().toString());
			faza = Double.parseDouble(u3Input.getText().toString());
			u = Double.parseDouble(cosInput.getText().toString());
			cable = Double.parseDouble(kpdInput.getText().toString());
		}
		catch (Exception e) { return result = 0; }
		if (power <= 0 || faza <= 0) { result = 0; }
			else if (u == 0 || cable == 0) { showError(0); result = 0; }
				else { result = calculator.powerFromCurrent(power, u, cable, faza);  }
		return result;
	}
	final void updateCapacitance() {
		if (initialized) {
			// The defaults k = 1.15 and km = √3 are what spinner position 1 uses. Position 0 sets
			// km to 3, position 2 sets km to 1 and k to 2.2, and position 3 keeps √3 with k = 2.2.
			double k = 1.15, I = 0, km = Math.sqrt(3.0), u = 0, f = 0, C = 0;
			try {
				I = Double.parseDouble(currentInput.getText().toString());
				u = Double.parseDouble(uInput.getText().toString());
				f = Double.parseDouble(fInput.getText().toString());
			}
			catch (Exception e) { showError(0); return; }
			// A zero frequency or voltage would divide by zero and a zero current would give a
			// zero capacitance, so all three are reported as an error instead.
			if (I == 0 || u == 0 || f == 0) showError(0);
			else {
				int varNumber = variantSpinner.getSelectedItemPosition();
				if (varNumber == 0) km = 3.0;
				if (varNumber == 2) { km = 1.0; k = 2.2; }
				if (varNumber == 3) k = 2.2;
				// C = km/2 · I/(2πfU) in farads, times 10^6 for µF. Example at position 1 with I =
				// 1 A, U = 220 V and f = 50 Hz: 2π·50·220 ≈ 69115, 1/69115 F ≈ 14.47 µF, and
				// multiplying by √3/2 gives about 12.5 µF.
				C = km / 2.0 * (I / (f * 2.0 * Math.PI * u)) * 1000000;
				capacitanceResult.setText(String.format("%.1f \u00B5F", C));
				// The range is 2.5 to 3 times C, so the example above shows 31.3 µF - 37.6 µF, and
				// the voltage line shows k·U = 1.15·220 = 253.0 V.
				capacitanceRangeResult.setText(String.format("%.1f \u00B5F - %.1f \u00B5F", C * 2.5, C * 3));
				voltageResult.setText(String.format("%.1f V", k * u));
		  }
		  }
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		calcLayoutId =  R.layout.calc_c3fto1f;
		setContentView(R.layout.my_key);
		this.setTitle(getIntent().getExtras().getString("title"));
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs = getPreferences(0);
		prefsEditor = prefs.edit();
		capacitanceRangeResult = (TextView)findViewById(R.id.f31f_rescp);
		capacitanceResult = (TextView)findViewById(R.id.f31f_rescw);
		voltageResult = (TextView)findViewById(R.id.f31f_rescu);
		uInput = (MyTextEdit)findViewById(R.id.f3f1_inputU);
		// Input type 0 (no input class) keeps the system keyboard from opening on focus. The same
		// setup, with a DecimalInputFilter, is repeated for each numeric field.
		uInput.setInputType(0);
		uInput.setOnTouchListener(touchListener);
		uInput.setOnFocusChangeListener(focusChangeListener);
		uInput.setFilters(new InputFilter[] {new DecimalInputFilter()} );
		fInput = (MyTextEdit)findViewById(R.id.f3f1_inputF);
		fInput.setInputType(0);
		fInput.setOnTouchListener(touchListener);
		fInput.setOnFocusChangeListener(focusChangeListener);
		fInput.setFilters(new InputFilter[] {new DecimalInputFilter()} );
		u3Input = (MyTextEdit)findViewById(R.id.f3f1_inputU3);
		u3Input.setInputType(0);
		u3Input.setOnTouchListener(touchListener);
		u3Input.setOnFocusChangeListener(focusChangeListener);
		u3Input.setFilters(new InputFilter[] {new DecimalInputFilter()} );
		currentInput = (MyTextEdit)findViewById(R.id.f13f_editi);
		currentInput.setInputType(0);
		currentInput.setOnTouchListener(touchListener);
		currentInput.setOnFocusChangeListener(focusChangeListener);
		currentInput.setFilters(new InputFilter[] {new DecimalInputFilter()} );
		powerInput = (MyTextEdit)findViewById(R.id.f13f_editp);
		powerInput.setInputType(0);
		powerInput.setOnTouchListener(touchListener);
		powerInput.setOnFocusChangeListener(focusChangeListener);
		powerInput.setFilters(new InputFilter[] {new DecimalInputFilter()} );
		cosInput = (MyTextEdit)findViewById(R.id.f31f_seditcosF);
		cosInput.setInputType(0);
		cosInput.setOnTouchListener(touchListener);
		cosInput.setOnFocusChangeListener(focusChangeListener);
		cosInput.setFilters(new InputFilter[] {new DecimalInputFilter()} );
		kpdInput = (MyTextEdit)findViewById(R.id.f31f_seditkpd);
		kpdInput.setInputType(0);
		kpdInput.setFilters(new InputFilter[] {new DecimalInputFilter()} );
		kpdInput.setOnTouchListener(touchListener);
		kpdInput.setOnFocusChangeListener(focusChangeListener);
		currentRadio = (RadioButton)findViewById(R.id.f13f_rbi);
		powerRadio = (RadioButton)findViewById(R.id.f13f_rbp);
		cosRow = (TableRow) findViewById(R.id.f31frowcos);
		// Both rows start hidden and are shown only when onStart restores the power radio button
		// as checked.
		cosRow.setVisibility(View.GONE);
		voltageRow = (TableRow) findViewById(R.id.f31frowu);
		voltageRow.setVisibility(View.GONE);
		backButton = (Button) this.findViewById(R.id.button_back);
		backButton.setOnClickListener(new BackButtonListener2(this));
		clearButton = (Button) this.findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new ClearButtonListener2(this));
		currentRadio.setOnClickListener(new InputRadioListener(this));
		powerRadio.setOnClickListener(new PowerRadioListener2(this));
		variantSpinner = (MyElSpinner)findViewById(R.id.f31f_variant);
		// Spinner positions follow the order of the f31f_select_type array, which
		// updateCapacitance reads by index.
		ArrayAdapter<String> variantAdapter = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.f31f_select_type));
		variantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		variantSpinner.setAdapter(variantAdapter); 
		variantSpinner.setOnItemSelectedListener(new VariantSelectedListener(this));
		powerInput.addTextChangedListener(new PowerTextWatcher2(this)); 
		currentInput.addTextChangedListener(new InputTextWatcher(this)); 
		cosInput.addTextChangedListener(new CosTextWatcher2(this)); 
		kpdInput.addTextChangedListener(new KpdTextWatcher(this)); 
		uInput.addTextChangedListener(new UTextWatcher(this)); 
		fInput.addTextChangedListener(new FreqTextWatcher(this)); 
		u3Input.addTextChangedListener(new U3TextWatcher(this)); 
		// defaults when saving input is disabled
		if (!defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
			// Current mode is the default: the current field is enabled and cleared, the power
			// field is disabled, and the voltages and frequency start at 220 V, 220 V and 50 Hz.
			currentChecked = true; powerChecked = false;
			variantSpinner.setSelection(0);
			cosInput.setText(""); kpdInput.setText("");
			currentInput.setFocusable(true); currentInput.setEnabled(true); currentInput.setFocusableInTouchMode(true);
			currentInput.setText("");
			currentRadio.setChecked(true);
			powerInput.setFocusable(false); powerInput.setEnabled(false); powerInput.setFocusableInTouchMode(false);
			powerInput.setText("");
			powerRadio.setChecked(false);
			uInput.setText( "220"); fInput.setText("50"); u3Input.setText("220");
			cosRow.setVisibility(View.GONE);
			voltageRow.setVisibility(View.GONE);
		}
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		Intent intent = null;
		switch(item.getItemId()) {
		case R.id.helpmi:
			intent = new Intent();
			intent.setClass(this, HelpMi.class);
			// Passes 4, so HelpMi loads the help4 resource.
			intent.putExtra("Number", 4);
			startActivity(intent);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		break;
		}
		return ret;
	}
	@Override
	protected void onPause() { 
		super.onPause(); 
		// Saving happens only while the preference is on; with it off nothing is written, and
		// onCreate's defaults apply on the next launch.
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false) == true) {
		prefsEditor.putBoolean("rbi", currentRadio.isChecked()); prefsEditor.putBoolean("rbp", powerRadio.isChecked());
		prefsEditor.putInt("type", variantSpinner.getSelectedItemPosition());
		prefsEditor.putString("i", currentInput.getText().toString()); prefsEditor.putString("p", powerInput.getText().toString());
			prefsEditor.putString("u", uInput.getText().toString()); prefsEditor.putString("f", fInput.getText().toString()); prefsEditor.putString("u3", u3Input.getText().toString());
			prefsEditor.putString("cos", cosInput.getText().toString());
			prefsEditor.putString("kpd", kpdInput.getText().toString());
		// commit writes synchronously before onPause returns; onStart reads the same keys with
		// matching defaults.
		prefsEditor.commit(); }
	}
	@Override
	protected void onStart() { 
		super.onStart();
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false) == true) {
		// Restores the radio state and enables each input only when its radio was saved as
		// checked. The defaults (current mode, 220 V, 50 Hz) match the ones onCreate uses.
		currentChecked = prefs.getBoolean("rbi", true); powerChecked = prefs.getBoolean("rbp", false);
		variantSpinner.setSelection(prefs.getInt("type", 0));
			powerRadio.setChecked(prefs.getBoolean("rbp", false));
				powerInput.setEnabled((boolean)prefs.getBoolean("rbp", false)); powerInput.setFocusable((boolean)prefs.getBoolean("rbp", false)); powerInput.setFocusableInTouchMode((boolean)prefs.getBoolean("rbp", false));
			currentRadio.setChecked(prefs.getBoolean("rbi", true));
				currentInput.setEnabled((boolean)prefs.getBoolean("rbi", true)); currentInput.setFocusable((boolean)prefs.getBoolean("rbi", true)); currentInput.setFocusableInTouchMode((boolean)prefs.getBoolean("rbi", true));
			cosInput.setText(prefs.getString("cos", "")); kpdInput.setText(prefs.getString("kpd", ""));
			currentInput.setText(prefs.getString("i", "")); powerInput.setText(prefs.getString("p", ""));
			uInput.setText(prefs.getString("u", "220")); fInput.setText(prefs.getString("f", "50")); u3Input.setText(prefs.getString("u3", "220"));
			if (prefs.getBoolean("rbp", false) == true) { cosRow.setVisibility(View.VISIBLE); voltageRow.setVisibility(View.VISIBLE); }
			else { cosRow.setVisibility(View.GONE); voltageRow.setVisibility(View.GONE); }
		}
		// The flag is set whether or not values were restored, so the first calculation happens
		// here with whatever the fields now hold.
		initialized = true;
		updateCapacitance();
	}
}
