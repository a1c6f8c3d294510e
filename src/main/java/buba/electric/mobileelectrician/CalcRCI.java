/*
 * Computes a capacitor's reactance, 1/(2πfC), from a frequency and a capacitance, each entered as
 * a number with a unit picked in a spinner. Every text change or spinner selection calls
 * recalculate. It parses both fields, converts them with computeReactance and prints the result in
 * Om, kOm or MOm. When "checkbox_vsd_preference" is set, onPause stores both fields and spinner
 * positions in this activity's private preferences and onStart puts them back; otherwise onCreate
 * clears the fields.
 */
package buba.electric.mobileelectrician;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.general.DecimalInputFilter;

/*
 * element's reactance calculation activity
 */
public class CalcRCI extends BaseActivity implements TextWatcher {
	MyTextEdit frequencyEdit=null;
	MyTextEdit capacityEdit=null;
	MyElSpinner frequencySpinner=null;
	MyElSpinner capacitySpinner=null;
	private TextView resultView = null;
	private Button backButton;
	private Button clearButton;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private SharedPreferences defaultPrefs;
	
	
	// capacitive reactance 1/(2*pi*f*C) after unit conversion
	private double computeReactance(double frequency, double capacitance, 
									int frequencySelect, int capacitanceSelect){
		// Capacitance spinner indexes 0, 1 and 2 mean µF, nF and pF and are scaled to farads; an
		// index outside 0 to 2 leaves a value unscaled. For example, 50 at frequency index 0 with
		// 10 µF gives 1/(2π·50·0.00001) ≈ 318.31 Ω.
		double omega;
		//convert values according to the spinner selections
		switch(capacitanceSelect){
		case 0: capacitance/=1000000; break; //microFarads
		case 1: capacitance/=1000000000; break; //nanoFarads
		case 2: capacitance/=1000000000000.0; break; //picoFarads
		}
		// At index 0 the frequency is used as entered; indexes 1 and 2 multiply it by 1000 and
		// 1000000.
		switch(frequencySelect){
		case 0: frequency*=1; break;
		case 1: frequency*=1000; break;
		case 2: frequency*=1000000; break;
		}
		omega=2*Math.PI*frequency*capacitance;
		return 1/omega;
	}
	/**
	 * Both fields must parse. Double.parseDouble also rejects an empty string, so a blank or
	 * just-cleared field shows the error string, not zero.
	 */
	final void recalculate(){
		double res, frequency,capacitance=0;
		String unit;
		int frequencySelect = frequencySpinner.getSelectedItemPosition();
		int capacitanceSelect = capacitySpinner.getSelectedItemPosition();
		try{
			frequency = Double.parseDouble(frequencyEdit.getText().toString());
			capacitance = Double.parseDouble(capacityEdit.getText().toString());
		} catch(Exception e){
			resultView.setText(getResources().getString(R.string.error));
			return;
		}
		// Only strictly positive frequency and capacitance reach the formula; zero or negative
		// input shows 0 Om.
		if(!(frequency<=0) && !(capacitance<=0)){
			// enter errors, insure that no division by zero are made
			res=computeReactance(frequency,capacitance,frequencySelect,capacitanceSelect);
			if(res==-1) resultView.setText("0 Om");
			else{
				// Above 1000000 Ω the result is shown in MOm, and above 1000 in kOm. For example,
				// 318.31 stays in Om and 3183.1 becomes 3.18 kOm.
				if(res>1000000) {
					res=res/1000000;
					unit = "MOm";
				}
				else if(res>1000){
					res=res/1000;
					unit = "kOm";
				}
				else unit = "Om";
				resultView.setText(String.format("%2.2f\t%s", res, unit));
				return;
					
			}	
		}
		else{
			resultView.setText("0 Om");
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentLayout=R.layout.calc_rci;
		setContentView(R.layout.my_key);
		defaultPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
		// The launching intent must carry extras with a "title" string.
		setTitle(getIntent().getExtras().getString("title"));
		prefs = getPreferences(MODE_PRIVATE);
    	editor = prefs.edit();
		backButton=(Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		clearButton=(Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				frequencyEdit.setText("");
				capacityEdit.setText("");
				recalculate();
			}
		});
		resultView=(TextView) findViewById(R.id.rci_res);
		frequencySpinner = (MyElSpinner) findViewById(R.id.spin_ed_frequency) ;
		// The order of this string array sets the spinner positions that computeReactance maps to
		// frequency multipliers.
		ArrayAdapter adapter = new SpinnerArrayAdapter(this,getResources().getStringArray(R.array.ed_frequency_select));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		frequencySpinner.setAdapter(adapter);
		frequencySpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View selectedItem,
					int selectedItemPosition, long selectedId) {
				recalculate();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}	
		});
		capacitySpinner = (MyElSpinner) findViewById(R.id.spin_ed_capacity) ;
		// Positions in this array must follow the µF, nF, pF order that computeReactance expects.
		adapter = new SpinnerArrayAdapter(this,getResources().getStringArray(R.array.ed_capacity_select));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		capacitySpinner.setAdapter(adapter);
		capacitySpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View selectedItem,
					int selectedItemPosition, long selectedId) {
				recalculate();

			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		frequencyEdit = (MyTextEdit)findViewById(R.id.et_frequency);
		capacityEdit = (MyTextEdit)findViewById(R.id.et_capacity);
		// restrict the input to numbers
		frequencyEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
		capacityEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});	
		//hide soft keyboard
		frequencyEdit.setInputType(0);
		frequencyEdit.setOnTouchListener(editTouchListener);
		frequencyEdit.setOnFocusChangeListener(editFocusListener);
		frequencyEdit.addTextChangedListener(this);
		capacityEdit.setInputType(0);
		capacityEdit.setOnTouchListener(editTouchListener);
		capacityEdit.setOnFocusChangeListener(editFocusListener);
		capacityEdit.addTextChangedListener(this);
		// With saving off, the fields start empty.
		if(!defaultPrefs.getBoolean("checkbox_vsd_preference", false)){
			capacityEdit.setText("");
			frequencyEdit.setText("");
		} 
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
        case R.id.helpmi: {
        	Intent intent = new Intent();
            intent.setClass(this,HelpMi.class);
            // Help topic 3 is fixed for this screen.
            intent.putExtra("Number", 3);
            startActivity(intent);
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	// The keys spc and spf hold spinner positions; fc and fr hold the raw field text.
	if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)){
		editor.putInt("spc", capacitySpinner.getSelectedItemPosition());
		editor.putInt("spf", frequencySpinner.getSelectedItemPosition());
		editor.putString("fc", capacityEdit.getText().toString());
		editor.putString("fr", frequencyEdit.getText().toString());
		editor.commit();
	}
	}
	protected void onStart() {
		super.onStart();
	if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)){
		// Spinners are restored before the text, so the recalculations triggered by each setText
		// use the saved units.
		capacitySpinner.setSelection(prefs.getInt("spc", 0));
		frequencySpinner.setSelection(prefs.getInt("spf", 0));
		frequencyEdit.setText(prefs.getString("fr", ""));
		capacityEdit.setText(prefs.getString("fc", ""));
	}
	}
	public void afterTextChanged(Editable s) {
	}
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	/**
	 * Both fields share this watcher, so editing either one recomputes the reactance.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		recalculate();
	}
}
