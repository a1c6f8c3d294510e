/*
 * Computes the equivalent value of up to three groups of capacitors or resistors, combined in
 * parallel or in series. The launching intent's "Number" extra chooses capacitors or resistors.
 * Each of the three fields takes space-separated values in its own unit: µF/nF/pF or MΩ/kΩ/Ω, as
 * the labels show. Every text change or radio switch calls recalculate. It parses each field with
 * parseSeriesValue (plain sum) or parseParallelValue (reciprocal sum), converts to µF or MΩ,
 * combines the fields and formats the result. When the default "checkbox_vsd_preference" setting
 * is on, onPause saves the fields and series flag under mode-specific keys, and onStart restores
 * them.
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
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import buba.electric.mobileelectrician.general.NumberListInputFilter;

public class CalcRC extends BaseActivity implements TextWatcher {
	private RadioGroup modeGroup;
	/**
	 * Set once in onCreate from the intent; it selects the labels, the storage keys, the formula
	 * branch in recalculate and the result formatter.
	 */
	private int mode=0; // mode - 0 - condensators, 1 - resistors
	private TextView label1=null;
	private TextView label2=null;
	private TextView label3=null;
	private TextView plusLabel1=null;
	private TextView plusLabel2=null;
	private TextView resultView=null;
	private TextView resultLabel=null;
	private Button backButton;
	private Button clearButton;
	MyTextEdit valueField1;
	MyTextEdit valueField2;
	MyTextEdit valueField3;
	/**
	 * false means parallel and true means series; it is changed only by the radio group listener,
	 * which then recalculates.
	 */
	boolean isSeries=false;
	private SharedPreferences prefs;
	/**
	 * Writes to this activity's own private preferences, not to the default preferences that hold
	 * the save switch.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences defaultPrefs;
	// help topic passed to HelpMi
	int unitType=1; 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentLayout=R.layout.calc_rc;
		setContentView(R.layout.my_key);
        setTitle(getResources().getString(R.string.parallel));
        defaultPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        prefs = getPreferences(MODE_PRIVATE);
    	editor = prefs.edit();
        backButton=(Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
        // The launching intent must carry extras with an int "Number"; a value other than 0 or 1
        // leaves the labels unset and makes recalculate always give 0.
        mode=getIntent().getExtras().getInt("Number");
        plusLabel1 = (TextView) findViewById(R.id.tv_plus);
        plusLabel2 = (TextView) findViewById(R.id.tv_plus1);
        plusLabel1.setText("+");
        plusLabel2.setText("+");
        label1 = (TextView) findViewById(R.id.rc_tv1);
        label2 = (TextView) findViewById(R.id.rc_tv2);
        label3 = (TextView) findViewById(R.id.rc_tv3);
        resultView = (TextView) findViewById(R.id.rc_res);
        resultLabel = (TextView) findViewById(R.id.rc_res_label);
        modeGroup = (RadioGroup) findViewById(R.id.radioGroup);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup arg0, int id) {
				switch(id){
				case R.id.rcp:
					isSeries=false;
					break;
				case R.id.rcs:
					isSeries=true;
					break;
				}
				recalculate();
			}
        });
        valueField1 = (MyTextEdit) findViewById(R.id.rc_et1);
        // Input type 0 keeps the soft keyboard from opening; entry goes through the shared touch
        // and focus listeners instead.
        valueField1.setInputType(0);
        valueField1.setOnTouchListener(editTouchListener);
        valueField1.setOnFocusChangeListener(editFocusListener);
        // This activity watches all three fields, so any edit in any of them recomputes the whole
        // result.
        valueField1.addTextChangedListener(this);
        valueField1.setFilters(new InputFilter[]{new NumberListInputFilter()});
        valueField2 = (MyTextEdit) findViewById(R.id.rc_et2);
        valueField2.setInputType(0);
        valueField2.setOnTouchListener(editTouchListener);
        valueField2.setOnFocusChangeListener(editFocusListener);
        valueField2.addTextChangedListener(this);
        valueField2.setFilters(new InputFilter[]{new NumberListInputFilter()});
        valueField3 = (MyTextEdit) findViewById(R.id.rc_et3);
        valueField3.setInputType(0);
        valueField3.setOnTouchListener(editTouchListener);
        valueField3.setOnFocusChangeListener(editFocusListener);
        valueField3.addTextChangedListener(this);
        valueField3.setFilters(new InputFilter[]{new NumberListInputFilter()});
        switch(mode){
        case 0: // condensators
        	resultLabel.setText(getResources().getString(R.string.general_c));
        	resultView.setText("O \u00B5F");
        	label1.setText(R.string.etmF_name);
            label2.setText(R.string.etnF_name);
            label3.setText(R.string.etpF_name);
            // unitType is passed to HelpMi as its "Number" extra: 1 for capacitors, 2 for
            // resistors.
            unitType=1;
        	break;
        case 1: // resistors
        	resultLabel.setText(getResources().getString(R.string.general_r));
        	resultView.setText("O \u03A9");
        	label1.setText(R.string.etMOm_name);
            label2.setText(R.string.etKOm_name);
            label3.setText(R.string.etOm_name);
            unitType=2;
        	break;
        }
        clearButton=(Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				valueField1.setText("");
				valueField2.setText("");
				valueField3.setText("");
				recalculate();
			}
		});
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
            intent.putExtra("Number", unitType);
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
	// Values are kept only when the user has enabled the save setting; otherwise nothing is
	// written.
	if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)){
    	switch(mode){
    	// Capacitor and resistor screens use separate keys, so each mode keeps its own last input.
    	case 0: 
    		editor.putString("c1", valueField1.getText().toString());
    		editor.putString("c2", valueField2.getText().toString());
    		editor.putString("c3", valueField3.getText().toString());
    		editor.putBoolean("cseries", isSeries);
    		break;
    	case 1: 
    		editor.putString("r1", valueField1.getText().toString());
    		editor.putString("r2", valueField2.getText().toString());
    		editor.putString("r3", valueField3.getText().toString());
    		editor.putBoolean("rseries", isSeries);
    		break;
    	}
    	// commit writes synchronously before the activity is paused further.
    	editor.commit();
	}	
	}
	protected void onStart() {
		super.onStart();
	// Runs after onCreate, so the watchers are already attached and each restored setText triggers
	// recalculate.
	if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)){
    	switch(mode){
    	case 0: 
    		valueField1.setText(prefs.getString("c1", ""));
    		valueField2.setText(prefs.getString("c2", ""));
    		valueField3.setText(prefs.getString("c3", ""));
    		if(!prefs.getBoolean("cseries", false)) modeGroup.check(R.id.rcp);
    		else modeGroup.check(R.id.rcs);
    		break;
    	case 1: 
    		valueField1.setText(prefs.getString("r1", ""));
    		valueField2.setText(prefs.getString("r2", ""));
    		valueField3.setText(prefs.getString("r3", ""));
    		if(!prefs.getBoolean("rseries", false)) modeGroup.check(R.id.rcp);
    		else modeGroup.check(R.id.rcs);
    		break;
    	}
	}	
	}
	   
	/**
	 * Takes a capacitance in µF. Above 0.0000001 and below 0.001 it is shown in pF (×1000000),
	 * from 0.001 up to below 0.9 in nF (×1000), and anything else stays in µF. For example,
	 * 0.00047 gives 470.000 pF and 1.4701 gives 1.470 µF.
	 */
	private String formatValue(double value, String unitType){
		// 1 nF = 10^(-9) F;
		// 1 MF = 10^(6) F;
		// 1 kOm = 10^3 Oms;
		// 1 MOm = 10^6 Om;
		String unit = "";
		if(value>0.0000001 && value <0.001){
			value = value*1000000;
			unit = "p" + unitType;
		}
		else if(value>=0.001 && value<0.9){
			value = value*1000;
			unit = "n" + unitType;
		}
		else{
			unit = "\u00B5" + unitType;
		}
		return String.format("%2.3f\t%s", value, unit);
	}
	/**
	 * Takes a resistance in MΩ with the same thresholds as formatValue, but shows Ω, kΩ or MΩ with
	 * two decimals. For example, 0.00005 gives 50.00 Ω and 0.0033 gives 3.30 kΩ.
	 */
	private String formatKiloValue(double value, String unitType){
		// 1 nF = 10^(-9) F;
		// 1 MF = 10^(6) F;
		// 1 kOm = 10^3 Oms;
		// 1 MOm = 10^6 Om;
		String unit = "";
		if(value>0.0000001 && value <0.001){
			value = value*1000000;
			unit = unitType;
		}
		else if(value>=0.001 && value<0.9){
			value = value*1000;
			unit = "k" + unitType;
		}
		else{
			unit = "M" + unitType;
		}
		return String.format("%2.2f\t%s", value, unit);
	}
	/**
	 * Modes 3 and 4 share the resistor text; any other mode leaves the result view unchanged.
	 */
	private void resetResult(int mode){
		// zero value for the given mode
		switch(mode){
		case 0: resultView.setText("0 \u00B5F"); break; // condensator
		case 1:
		case 3:
		case 4: resultView.setText("0 \u03A9"); break; // resistor
		}
	}
	/**
	 * Each field is optional; a blank field adds nothing. Any field that fails to parse stops the
	 * calculation and shows an error text instead of a number.
	 */
	final void recalculate(){
		double result=0;
		double value1=0;
		double value2=0;
		double value3=0;
		switch(mode){
		// Parallel example: "1" µF, "470" nF and "100" pF give 1 + 470/1000 + 100/1000000 = 1.4701
		// µF, shown as 1.470 µF.
		case 0/*condensator*/:
			if(!isSeries){
				//Parallel: capacitances add up
				//value1 is in microfarads
				if("".equals(valueField1.getText().toString().trim()));
				else{
					// The blank check above is needed because parseSeriesValue returns -1 for an
					// empty string; -1 marks a parse failure.
					value1=parseSeriesValue(valueField1.getText().toString());
					if(value1==-1){
						resultView.setText("Input error!");
						return;
					}
				}
				//value2 is in nanoFarads
				if("".equals(valueField2.getText().toString().trim()));
				else{
					value2=parseSeriesValue(valueField2.getText().toString());
					if(value2==-1){
						resultView.setText("Input error!");
						return;
					}
				}
				//value3 is in picofarads
				if("".equals(valueField3.getText().toString().trim()));
				else{
					value3=parseSeriesValue(valueField3.getText().toString());
					if(value3==-1){
						resultView.setText("Input error!");
						return;
					}
				}
				// final result is in microfarads
				result=value1+value2/1000+value3/1000000;
			}
			else{
				//Serial: reciprocals add up
				//value1 is in microfarads
				if("".equals(valueField1.getText().toString().trim()));
				else{
				// In series, capacitors combine by reciprocals. Each field's values are first
				// merged by parseParallelValue and then inverted here. For example, "10 10" µF
				// gives 5, then 1/5 = 0.2, and with no other field the result is 1/0.2 = 5 µF.
				value1=1/parseParallelValue(valueField1.getText().toString());
					if(value1==-1){
						resultView.setText("input error!");
						return;
					}
				}
				//value2 is in nanoFarads
				if("".equals(valueField2.getText().toString().trim()));
				else{
					value2=parseParallelValue(valueField2.getText().toString());
					if(value2==-1){
						resultView.setText("input error!");
						return;
					}
					// The nF total is turned into µF before inverting, so every term is in 1/µF.
					// For example, 100 nF becomes 1/0.1 = 10.
					value2=1/(value2/1000);
				}
				//value3 is in picofarads
				if("".equals(valueField3.getText().toString().trim()));
				else{
					value3=parseParallelValue(valueField3.getText().toString());
					if(value3==-1){
						resultView.setText("input error!");
						return;
					}
					// pF are divided by 1000000 to µF before inverting; for example, 100 pF
					// becomes 1/0.0001 = 10000.
					value3=1/(value3/1000000);
				}
				// final result is in microfarads
				double res = value1+value2+value3;
				// nothing positive entered: result is 0
				if(res>0) result=1/(value1+value2+value3);
				else result=0;
			}
			break;
			
		case 1/*resistor*/: 
			if(!isSeries){
				//Paralell
				//value1 is in MegaOhms
				if("".equals(valueField1.getText().toString().trim()));
				else{
					// A field with no positive value makes parseParallelValue return positive
					// infinity, whose inverse is 0, so that field adds nothing to the sum.
					value1=parseParallelValue(valueField1.getText().toString());
					if(value1==-1){
						resultView.setText("input error!");
						return;
					}
					value1=1/value1;
				}
				//value2 is in kiloOhms
				if("".equals(valueField2.getText().toString().trim()));
				else{
					value2=parseParallelValue(valueField2.getText().toString());
					if(value2==-1){
						resultView.setText("input error!");
						return;
					}
					value2=1/(value2/1000);
				}
				//value3 is in Ohms
				if("".equals(valueField3.getText().toString().trim()));
				else{
					value3=parseParallelValue(valueField3.getText().toString());
					if(value3==-1){
						resultView.setText("input error!");
						return;
					}
					// For example, "100 100" Ω gives 50, then 1/(50/1000000) = 20000. With nothing
					// else the result is 1/20000 = 0.00005 MΩ, shown as 50.00 Ω.
					value3=1/(value3/1000000);
				}
				// final result is in MegaOhms
				double res = value1+value2+value3;
				// nothing positive entered: result is 0
				if(res>0) result=1/(value1+value2+value3);
				else result=0;
			}
			else{
				//Serial
				//value1 is in MegaOhms
				if("".equals(valueField1.getText().toString().trim()));
				else{
					value1=parseSeriesValue(valueField1.getText().toString());
					if(value1==-1){
						resultView.setText("input error!");
						return;
					}
				}
				//value2 is in KiloOhms
				if("".equals(valueField2.getText().toString().trim()));
				else{
					// Series resistors just add after scaling to MΩ. For example, "1 2.3" in the
					// kΩ field gives 3.3, then 0.0033 MΩ, shown as 3.30 kΩ.
					value2=parseSeriesValue(valueField2.getText().toString());
					if(value2==-1){
						resultView.setText("input error!");
						return;
					}
				}
				//value3 is in Ohms
				if("".equals(valueField3.getText().toString().trim()));
				else{
					value3=parseSeriesValue(valueField3.getText().toString());
					if(value3==-1){
						resultView.setText("input error!");
						return;
					}
				}
				// final result is in MegaOhms
				result=value1+value2/1000+value3/1000000;
			}
			break;
		}
		// Every all-blank input ends here with 0, so the view shows the mode's zero text rather
		// than a formatted number.
		if(result==0) resetResult(mode);
		else{
			// formating result in mode for formating
			switch(mode){
			// Mode 0 results are in µF and mode 1 results are in MΩ, matching the scaling inside
			// each formatter.
			case 0: resultView.setText(formatValue(result,"F"));break;
			case 1: resultView.setText(formatKiloValue(result,"\u03A9"));break;
			}
		}
	}


	
	/**
	 * Sums the space-separated numbers in input and returns -1 at the first token
	 * Double.parseDouble rejects. A space is appended so the last token is closed too. Each token
	 * is parsed with its trailing space, which parseDouble ignores. For example, "1  2.5" gives
	 * 3.5, and an empty input gives -1 because the lone space does not parse.
	 */
	public double parseSeriesValue(String input){
		/*
		 * Calculate series value
		 * if Parse error occurs, return -1;
		 */
		double res=0;
		String str= input.trim();
		String parse = str+" ";
		char[] chars = parse.toCharArray();
		int space=0;
		String temp="";
		for(int i=0;i<chars.length;i++){
			temp+=chars[i];
			if(chars[i]==' '){
				space++;
				// Only the first space of a run ends a token; later spaces just reset temp, which
				// then holds only that space.
				if(space==1){
					// detected number
					try{
						res+=Double.parseDouble(temp);
					}
					catch (Exception e) {
						return -1;
					}
				}
				temp="";
			}
			else{
				space=0;
			}
		}
		return res;
	}
	/**
	 * Tokenizes like parseSeriesValue but adds 1/x for each positive token and returns the inverse
	 * of that sum. For example, "2 2" gives 1/(0.5 + 0.5) = 1. Zero and negative tokens are left
	 * out. If none is positive, the sum stays 0 and the double division returns positive infinity.
	 * A parse failure returns -1.
	 */
	public double parseParallelValue(String input){
		/*
		 * Calculate parallel value
		 * if Parse error occurs, return -1;
		 */
		double res=0;
		String str= input.trim();
		String parse = str+" ";
		char[] chars = parse.toCharArray();
		int space=0;
		String temp="";
		for(int i=0;i<chars.length;i++){
			temp+=chars[i];
			if(chars[i]==' '){
				space++;
				if(space==1){
					// detected number
					try{
						if(Double.parseDouble(temp)>0)
							// positive number
							res+=1/Double.parseDouble(temp);
					}
					catch (Exception e) {
						return -1;
					}
				}
				temp="";
			}
			else{
				space=0;
			}
		}
		return 1/res;
	}
	public void afterTextChanged(Editable s) {
	}
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	/**
	 * Fires on every edit in any of the three fields, including setText calls from onStart and the
	 * clear button.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		recalculate();
	}
}
