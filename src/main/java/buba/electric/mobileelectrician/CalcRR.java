/*
 * Turns two number fields, a temperature field and three spinner choices into one value shown in
 * Om, kOm or MOm. onCreate connects the spinners, the inherited keypad handlers and this class's
 * TextWatcher, so each edit of lWireLength or secWireLength runs calculate. calculate parses the
 * fields, returns early on bad or non-positive input, passes the rest to
 * VoltageDropCalc.wireResistance and scales the answer. With checkbox_vsd_preference on, onPause
 * stores the inputs and onStart brings them back; with it off, onCreate empties all three fields.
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

public class CalcRR extends BaseActivity implements TextWatcher
{
	private Button					backButton;
	private Button					clearButton;

	MyTextEdit	lWireLength			= null;
	MyTextEdit	secWireLength		= null;
	MyTextEdit	wireTemperature		= null;

	TextView	secWireLabel		= null;

	MyElSpinner	lWireSpinner		= null;
	MyElSpinner	secWireSpinner		= null;
	MyElSpinner	materialSpinner		= null;

	private TextView				resultView			= null;
	/**
	 * One instance serves every calculate call for the life of the activity.
	 */
	private VoltageDropCalc			calculator			= new VoltageDropCalc();

	private SharedPreferences		defaultPrefs;
	private SharedPreferences		prefs;
	private SharedPreferences.Editor prefsEditor;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		contentLayout = R.layout.calc_rr;
		setContentView(R.layout.my_key);

		// The launching intent must carry extras; getExtras() returns null otherwise and the title
		// lookup below throws.
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Set the activity title
		setTitle(getIntent().getExtras().getString("title"));

		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new RrBackClickListener(this));

		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new RrClearClickListener(this));

		// This file belongs to this activity class, so the keys spl, sps, spm, etl, ets and ett
		// stay apart from the same short keys used on other screens.
		prefs = getPreferences(MODE_PRIVATE);
		prefsEditor = prefs.edit();

		resultView = (TextView) findViewById(R.id.rr_res);

		secWireLabel = (TextView) findViewById(R.id.tv_r_secwire);

		// Set the arrayAdapter for lWireSpinner and set the listener
		lWireSpinner = (MyElSpinner) findViewById(R.id.spin_ed_lwire);
		ArrayAdapter lwire_aa = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.ed_l_wire));
		lwire_aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lWireSpinner.setAdapter(lwire_aa);
		lWireSpinner.setOnItemSelectedListener(new RrWireSpinnerListener(this));

		// Set the arrayAdapter for secWireSpinner and set the listener
		secWireSpinner = (MyElSpinner) findViewById(R.id.spin_ed_secwire);
		ArrayAdapter secwire_aa = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.ed_sec_wire));
		secwire_aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		secWireSpinner.setAdapter(secwire_aa);
		secWireSpinner.setOnItemSelectedListener(new RrSecWireSpinnerListener(this));
		
		// Set the arrayAdapter for materialSpinner and set the listener
		materialSpinner = (MyElSpinner) findViewById(R.id.spin_mat_wire);
		ArrayAdapter material_aa = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.ar_mat_wire));
		material_aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		materialSpinner.setAdapter(material_aa);
		materialSpinner.setOnItemSelectedListener(new RrMaterialSpinnerListener(this));

		// Find the input fields
		lWireLength = (MyTextEdit) findViewById(R.id.et_l_wire);
		secWireLength = (MyTextEdit) findViewById(R.id.et_sec_wire);
		wireTemperature = (MyTextEdit) findViewById(R.id.et_t_wire);

		// Disable the system keyboard
		lWireLength.setInputType(InputType.TYPE_NULL);
		lWireLength.setOnTouchListener(keyTouchListener);
		lWireLength.setOnFocusChangeListener(keyFocusListener);

		lWireLength.addTextChangedListener(this);
			
		secWireLength.setInputType(InputType.TYPE_NULL);
		secWireLength.setOnTouchListener(keyTouchListener);
		secWireLength.setOnFocusChangeListener(keyFocusListener);

		secWireLength.addTextChangedListener(this);

		wireTemperature.setInputType(InputType.TYPE_NULL);
		wireTemperature.setOnTouchListener(keyTouchListener);
		wireTemperature.setOnFocusChangeListener(keyFocusListener);

		// Temperature changes are handled by RrTemperatureWatcher, not by this activity's
		// onTextChanged.
		wireTemperature.addTextChangedListener(new RrTemperatureWatcher(this));

		lWireLength.setFilters(new InputFilter[] { new DecimalInputFilter() });
		secWireLength.setFilters(new InputFilter[] { new DecimalInputFilter() });
		wireTemperature.setFilters(new InputFilter[] { new DecimalInputFilter() });
		
		// Temperature starts empty here, so calculate shows the error text until a temperature is
		// typed, whatever the other fields hold.
		if (!defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
			lWireLength.setText("");
			secWireLength.setText("");
			wireTemperature.setText("");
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
				gameIntent.putExtra("Number", 5);
				startActivity(gameIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Spinner positions and raw field text are written only while checkbox_vsd_preference is set;
	 * commit writes them before returning.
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
			prefsEditor.putInt("spl", lWireSpinner.getSelectedItemPosition());
			prefsEditor.putInt("sps", secWireSpinner.getSelectedItemPosition());
			prefsEditor.putInt("spm", materialSpinner.getSelectedItemPosition());

			prefsEditor.putString("ets", secWireLength.getText().toString());
			prefsEditor.putString("etl", lWireLength.getText().toString());
			prefsEditor.putString("ett", wireTemperature.getText().toString());

			// Commit to storage
			prefsEditor.commit();
		}  
	}

	/**
	 * With persistence on, this runs on every start and overwrites the fields; the temperature
	 * default on restore is empty, matching onCreate.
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
			lWireSpinner.setSelection(prefs.getInt("spl", 0));
			secWireSpinner.setSelection(prefs.getInt("sps", 0));
			materialSpinner.setSelection(prefs.getInt("spm", 0));
			
			wireTemperature.setText(prefs.getString("ett", ""));
			secWireLength.setText(prefs.getString("ets", ""));
			// lWireLength goes last, so the calculate its change triggers is the one that sees all
			// restored text.
			lWireLength.setText(prefs.getString("etl", ""));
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
		// Every edit of lWireLength or secWireLength lands here; the arguments are ignored and
		// calculate reads the fields afresh.
		calculate();
	}

	// Recalculates the result from the current input
	final void calculate()
	{
		double	rWire = 0, secWire = 0, temprhvWire = 0;

		// The locals keep the rWire names, but rWire comes from lWireLength and rwireSP from
		// lWireSpinner, passed as a raw index into the ed_l_wire item order.
		int rwireSP = lWireSpinner.getSelectedItemPosition();
		int secwireSP = secWireSpinner.getSelectedItemPosition();
		int matwireSP = materialSpinner.getSelectedItemPosition();

		// An empty or lone "." field, temperature included, throws here and shows the error
		// string.
		try {
			rWire = Double.parseDouble(lWireLength.getText().toString());
			secWire = Double.parseDouble(secWireLength.getText().toString());
			temprhvWire = Double.parseDouble(wireTemperature.getText().toString());
		} catch (Exception ex) {
			resultView.setText(getResources().getString(R.string.error));
			return;
		}
		
		// Zero or negative length or section prints "0 Om" without calling the calculator; any
		// parsed temperature, negative included, is passed on.
		if (rWire <= 0 || secWire <= 0) {
			resultView.setText("0 Om");
			return;
		}

		// Calculate the wire resistance
		double Rl = calculator.wireResistance(secWire,
								 rWire,
								 secwireSP,
								 rwireSP,
								 matwireSP,
								 temprhvWire);

		// The largest prefix whose threshold the value strictly exceeds is chosen: 1500000 becomes
		// "1.500" MOm, 2500 becomes "2.500" kOm, and exactly 1000 stays "1000.000" Om. Output has
		// three decimals, a tab before the unit and the default locale's separator.
		String multi = "Om";
		if (Rl > 1e6) {
			Rl = Rl / 1e6;
			multi = "MOm";
		} else if (Rl > 1000) {
			Rl = Rl / 1000;
			multi = "kOm";
		}
		
		// Write the result to the result screen
		resultView.setText(String.format("%2.3f\t%s",
										 Rl,
										 multi));
	}

}
