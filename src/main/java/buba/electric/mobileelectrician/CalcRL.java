/*
 * Turns two number fields, a temperature field and three spinner choices into one result shown in
 * metres or kilometres. onCreate connects the spinners, the inherited keyTouchListener and
 * keyFocusListener, and this class's TextWatcher, so each edit of rWireLength or secWireLength
 * runs calculate. calculate parses the fields, stops early on bad or non-positive input, passes
 * the rest to VoltageDropCalc.wireLength and scales the answer. With checkbox_vsd_preference on,
 * onPause saves the inputs and onStart restores them; with it off, onCreate resets the fields
 * instead.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.VoltageDropCalc;

public class CalcRL extends BaseActivity implements TextWatcher
{
	private Button					backButton;
	private Button					clearButton;

	MyTextEdit	rWireLength			= null;
	MyTextEdit	secWireLength		= null;
	MyTextEdit	wireTemperature		= null;

	TextView	secWireLabel		= null;

	MyElSpinner	rWireSpinner		= null;
	MyElSpinner	secWireSpinner		= null;
	MyElSpinner	materialSpinner		= null;

	private TextView				resultView			= null;
	private VoltageDropCalc			calculator			= new VoltageDropCalc();

	private SharedPreferences		defaultPrefs;
	private SharedPreferences		prefs;
	private SharedPreferences.Editor prefsEditor;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		contentLayout = R.layout.calc_rl;
		setContentView(R.layout.my_key);

		// The launching intent must carry extras, because getExtras() returns null when there are
		// none and the title lookup below would then throw.
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Set the activity title
		setTitle(getIntent().getExtras().getString("title"));

		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new RlBackClickListener(this));

		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new RlClearClickListener(this));

		// getPreferences gives a file tied to this activity class, so the short keys spr, sps,
		// spm, etr, ets and ett do not clash with the same keys on other screens.
		prefs = getPreferences(MODE_PRIVATE);
		prefsEditor = prefs.edit();

		resultView = (TextView) findViewById(R.id.rl_res);

		secWireLabel = (TextView) findViewById(R.id.tv_r_secwire);

		// Set the arrayAdapter for rWireSpinner and set the listener
		rWireSpinner = (MyElSpinner) findViewById(R.id.spin_ed_rwire);
		ArrayAdapter rwire_aa = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.ed_r_wire));
		rwire_aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rWireSpinner.setAdapter(rwire_aa);
		rWireSpinner.setOnItemSelectedListener(new RlWireSpinnerListener(this));
		
		// Set the arrayAdapter for secWireSpinner and set the listener
		secWireSpinner = (MyElSpinner) findViewById(R.id.spin_ed_rsecwire);
		ArrayAdapter secwire_aa = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.ed_sec_wire));
		secwire_aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		secWireSpinner.setAdapter(secwire_aa);
		secWireSpinner.setOnItemSelectedListener(new RlSecWireSpinnerListener(this));
		
		// Set the arrayAdapter for materialSpinner and set the listener
		materialSpinner = (MyElSpinner) findViewById(R.id.spin_mat_rwire);
		ArrayAdapter material_aa = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.ar_mat_wire));
		material_aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		materialSpinner.setAdapter(material_aa);
		materialSpinner.setOnItemSelectedListener(new RlMaterialSpinnerListener(this));

		// Find the input fields
		rWireLength = (MyTextEdit) findViewById(R.id.et_r_wire);
		secWireLength = (MyTextEdit) findViewById(R.id.et_sec_rwire);
		wireTemperature = (MyTextEdit) findViewById(R.id.et_t_rwire);

		// Disable the system keyboard
		rWireLength.setInputType(InputType.TYPE_NULL);
		rWireLength.setOnTouchListener(keyTouchListener);
		rWireLength.setOnFocusChangeListener(keyFocusListener);

		// Each text change in this field reaches onTextChanged and recalculates at once.
		rWireLength.addTextChangedListener(this);
			
		secWireLength.setInputType(InputType.TYPE_NULL);
		secWireLength.setOnTouchListener(keyTouchListener);
		secWireLength.setOnFocusChangeListener(keyFocusListener);

		secWireLength.addTextChangedListener(this);

		wireTemperature.setInputType(InputType.TYPE_NULL);
		wireTemperature.setOnTouchListener(keyTouchListener);
		wireTemperature.setOnFocusChangeListener(keyFocusListener);

		// Temperature edits go to RlTemperatureWatcher, not through this activity's onTextChanged;
		// calculate still reads the temperature field whenever it runs.
		wireTemperature.addTextChangedListener(new RlTemperatureWatcher(this));

		rWireLength.setFilters(new InputFilter[] { new DecimalInputFilter() });
		secWireLength.setFilters(new InputFilter[] { new DecimalInputFilter() });
		wireTemperature.setFilters(new InputFilter[] { new DecimalInputFilter() });
		
		// Each setText here already fires the watchers registered above, so with empty length and
		// section the result shows the error text until both hold numbers.
		if (!defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
			rWireLength.setText("");
			secWireLength.setText("");
			wireTemperature.setText("20");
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
				gameIntent.putExtra("Number", 6);
				startActivity(gameIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Saving happens only while checkbox_vsd_preference is on, and text is stored as typed, even
	 * if it does not parse.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save user preferences. We need an Editor object
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
		    // Store values between instances here
			// Put the values from the UI
			prefsEditor.putInt("spr", rWireSpinner.getSelectedItemPosition());
			prefsEditor.putInt("sps", secWireSpinner.getSelectedItemPosition());
			prefsEditor.putInt("spm", materialSpinner.getSelectedItemPosition());

			prefsEditor.putString("ets", secWireLength.getText().toString());
			prefsEditor.putString("etr", rWireLength.getText().toString());
			prefsEditor.putString("ett", wireTemperature.getText().toString());

			// Commit to storage
			prefsEditor.commit();
		}  
	}

	/**
	 * onStart runs after onCreate and on every return to the screen, so with persistence on the
	 * saved values overwrite the fields; defaults are position 0, "20" for temperature and empty
	 * for the others.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Set the values from last start to the UI
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
		    // Restore values here
			// Restore preferences
			rWireSpinner.setSelection(prefs.getInt("spr", 0));
			secWireSpinner.setSelection(prefs.getInt("sps", 0));
			materialSpinner.setSelection(prefs.getInt("spm", 0));
			
			wireTemperature.setText(prefs.getString("ett", "20"));
			secWireLength.setText(prefs.getString("ets", ""));
			// rWireLength is restored last, so the calculate it triggers sees the other restored
			// fields; the secWireLength restore above already ran calculate with the old
			// rWireLength text.
			rWireLength.setText(prefs.getString("etr", ""));
		}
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
		// The arguments are ignored; calculate rereads all three fields whichever one changed.
		calculate();
	}

	// Recalculates the result from the current input
	final void calculate()
	{
		double	rWire = 0, secWire = 0, temprhvWire = 0;

		// Spinner positions go to the calculator as raw indices, so their meaning follows the item
		// order of the ed_r_wire, ed_sec_wire and ar_mat_wire arrays.
		int rwireSP = rWireSpinner.getSelectedItemPosition();
		int secwireSP = secWireSpinner.getSelectedItemPosition();
		int matwireSP = materialSpinner.getSelectedItemPosition();

		// Double.parseDouble throws on "" or ".", so any unfilled field, temperature included,
		// replaces the result with the error string.
		try {
			rWire = Double.parseDouble(rWireLength.getText().toString());
			secWire = Double.parseDouble(secWireLength.getText().toString());
			temprhvWire = Double.parseDouble(wireTemperature.getText().toString());
		} catch (Exception ex) {
			resultView.setText(getResources().getString(R.string.error));
			return;
		}
		
		// Zero or negative length or section shows "0 m" without calling the calculator;
		// temperature is not range-checked.
		if (rWire <= 0 || secWire <= 0) {
			resultView.setText("0 m");
			return;
		}

		// Calculate the wire length
		double Rl = calculator.wireLength(secWire,
								 rWire,
								 secwireSP,
								 rwireSP,
								 matwireSP,
								 temprhvWire);

		// Only results strictly above 1000 switch to km: 2500 is shown as "2.500" then a tab and
		// "km", while exactly 1000 stays "1000.000" m. String.format uses the default locale, so
		// the decimal separator may be a comma.
		String multi = "m";
		if (Rl > 1000) {
			Rl = Rl / 1000;
			multi = "km";
		}
		
		// Write the result to the result screen
		resultView.setText(String.format("%2.3f\t%s",
										 Rl,
										 multi));
	}

}
