/*
 * Computes the output of a two-resistor voltage divider, U * R2 / (R1 + R2), from three number
 * fields and shows it with a metric prefix. Every edit of the three fields reaches onTextChanged,
 * which calls calculate unless the edited field is empty or a lone dot. onStart also calls
 * calculate, so the result matches the fields each time the screen starts. With
 * checkbox_vsd_preference on, onPause saves the three texts and onStart restores them; with it
 * off, onCreate clears them and focuses the voltage field.
 */
package buba.electric.mobileelectrician;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.general.DecimalInputFilter;

public class CalcVD extends BaseActivity implements TextWatcher
{
	MyTextEdit	voltageInput		;
	MyTextEdit	resistor1Input		;
	MyTextEdit	resistor2Input		;

	private Button					backButton;
	private Button					clearButton;

	private TextView				resultView			= null;

	private SharedPreferences		defaultPrefs;
	private SharedPreferences		prefs;
	private SharedPreferences.Editor prefsEditor;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		contentLayout = R.layout.calc_vd;
		setContentView(R.layout.my_key);

		// Set the activity title
		setTitle(getIntent().getExtras().getString("title"));

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Activity-specific file, so the keys u, r1 and r2 do not clash with other screens.
		prefs = getPreferences(MODE_PRIVATE);
		prefsEditor = prefs.edit();

		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new VdBackClickListener(this));

		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new VdClearClickListener(this));

		resultView = (TextView) findViewById(R.id.vd_output_res);
		
		// Find the input fields
		voltageInput = (MyTextEdit) findViewById(R.id.vd_inputU);

		// Disable the system keyboard
		voltageInput.setInputType(InputType.TYPE_NULL);
		voltageInput.setOnTouchListener(keyTouchListener);
		voltageInput.setOnFocusChangeListener(keyFocusListener);

		voltageInput.addTextChangedListener(this);
		voltageInput.setFilters(new InputFilter[] { new DecimalInputFilter() });
			
		resistor1Input = (MyTextEdit) findViewById(R.id.vd_inputR1);

		// Disable the system keyboard
		resistor1Input.setInputType(InputType.TYPE_NULL);
		resistor1Input.setOnTouchListener(keyTouchListener);
		resistor1Input.setOnFocusChangeListener(keyFocusListener);

		resistor1Input.addTextChangedListener(this);
		resistor1Input.setFilters(new InputFilter[] { new DecimalInputFilter() });
			
		resistor2Input = (MyTextEdit) findViewById(R.id.vd_inputR2);

		// Disable the system keyboard
		resistor2Input.setInputType(InputType.TYPE_NULL);
		resistor2Input.setOnTouchListener(keyTouchListener);
		resistor2Input.setOnFocusChangeListener(keyFocusListener);

		resistor2Input.addTextChangedListener(this);
		resistor2Input.setFilters(new InputFilter[] { new DecimalInputFilter() });
			
		if (!defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
			voltageInput.setText("");
			resistor1Input.setText("");
			resistor2Input.setText("");
			
			voltageInput.requestFocus();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.help_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.helpmi:
				Intent gameIntent = new Intent();

				gameIntent.setClass(this, HelpMi.class);
				gameIntent.putExtra("Number", 7);
				startActivity(gameIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save user preferences. We need an Editor object
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
		    // Store values between instances here
			// Put the values from the UI
			prefsEditor.putString("u", voltageInput.getText().toString());

			prefsEditor.putString("r1", resistor1Input.getText().toString());
			prefsEditor.putString("r2", resistor2Input.getText().toString());

			// Commit to storage
			prefsEditor.commit();
		}  
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Restored text fires onTextChanged for each field in turn; voltageInput gets focus either
		// way, here or in onCreate.
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
		    // Restore values here
			voltageInput.setText(prefs.getString("u", ""));
			
			resistor1Input.setText(prefs.getString("r1", ""));
			resistor2Input.setText(prefs.getString("r2", ""));

			voltageInput.requestFocus();
		}

		// Runs on every start, persistence on or off; with empty fields it just shows the error
		// text.
		calculate();
	}
	
	// TextWatcher functions
	@Override
	public void afterTextChanged(Editable s)
	{}

	@Override
	public void beforeTextChanged(CharSequence s, int start,
		int count, int after)
	{}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// s is the whole text of the field that changed; "" or "." shows the error at once, as
		// calculate would too, since neither parses. Other fields are not checked here, so
		// calculate can still fail on them.
		if ((!("".equals(s.toString())) && (!(".").equals(s.toString())))) {
			calculate();
		} else {
			showError(0);
		}
	}

	// Formats a value with a metric prefix
	private String formatValue(double value, String suffix) {
		// Thresholds are strict and checked largest first: 2500 gives "2.50 kV", 0.5 gives "500.00
		// mV", 0.0005 gives "500.00 μV", exactly 1000 stays "1000.00 V" and exactly 0.001 gives
		// "1.00 mV".
		if (value > 1e6) {
			value /= 1e6;
			suffix = "M" + suffix;
		} else if (value > 1e3) {
			value /= 1e3;
			suffix = "k" + suffix;
		} else if (value < 1e-3) {
			value *= 1e6;
			suffix = "\u03BC" + suffix;
		} else if (value < 1) {
			value *= 1e3;
			suffix = "m" + suffix;
		}
		// Two decimals, a space before the unit and the default locale's decimal separator.
		return String.format("%.2f %s", value, suffix);
	}

	private void showError(int t) {
		// Only code 0 changes the display; every call in this class passes 0.
		if (t == 0) {
			resultView.setText(getResources().getString(R.string.error));
		}
	}
	
	// Recalculates the result from the current input
	private void calculate()
	{
		// Example: U = 12, R1 = 1000, R2 = 2000 gives 12 * 2000 / 3000 = 8, shown as "8.00 V";
		// with both resistors positive the result stays below U.
		double	voltage, resistor1, resistor2;

		try {
			voltage = Double.parseDouble(voltageInput.getText().toString());
			resistor1 = Double.parseDouble(resistor1Input.getText().toString());
			resistor2 = Double.parseDouble(resistor2Input.getText().toString());
		} catch (Exception ex) {
			showError(0);
			return;
		}
		
		// Any non-positive input shows the error rather than a zero; requiring all three positive
		// also keeps R1 + R2 from being zero.
		if (voltage <= 0 || resistor1 <= 0 || resistor2 <= 0) {
			showError(0);
			return;
		}

		// Calculate the voltage across resistor 2
		double voltageResistor2 = voltage *
	        (resistor2 / (resistor1 + resistor2));
		
		// Write the result to the result screen
		resultView.setText(formatValue(voltageResistor2, "V"));
	}

}
