/*
 * Relates apparent, active and reactive power through cos phi, and works out the reactive
 * compensation needed to reach a new cos phi. Inputs come only from the inherited key listeners.
 * onCreate binds text watchers to cosEdit, apparentEdit, activeEdit and newCosEdit. The compute
 * helpers read those shared edit fields and treat blank or zero text as missing through
 * isEmptyOrZero; they return either a dot-decimal string or an empty one. updateResults copies the
 * edit values into the result TextViews with metric prefixes and adds the compensation figure only
 * while cosCheckBox is checked. When checkbox_vsd_preference is on, field texts and the checkbox
 * state persist through onPause and onStart.
 */
package buba.electric.mobileelectrician.converter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import buba.electric.mobileelectrician.BaseActivity;
import buba.electric.mobileelectrician.HelpMi;
import buba.electric.mobileelectrician.MyTextEdit;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.DecimalInputFilter;

public class CalcPower extends BaseActivity{
	
	/**
	 * Scales the value by one metric prefix and prints two decimals in the default locale. For
	 * example, 2500 with VA gives 2.50 kVA, and 0.0005 gives 500.00 with the μ prefix. Zero and
	 * negative values fall into the below-0.001 branch, so 0 prints as 0.00 with the μ prefix.
	 */
	private String formatMetric(double value, String unit)
	{
    	if (value > 1000*1000*1.0)
    	{
    		value = value/(1000*1000);
    		unit = "M" + unit;
    	}
    	else if (value > 1000.0)
    	{
    		value = value/1000;
    		unit = "k" + unit;
    	}
    	else if (value < 0.001)
    	{
    		value = value*1000*1000;
    		unit = "\u03bc" + unit;
    	}
    	else if (value < 1.0)
    	{
    		value = value*1000;
    		unit = "m" + unit;
    	}
    	
    	return String.format("%.2f %s", value, unit);
	}
	
	// Buttons
	private Button	backButton;
	private Button	clearButton;
	
	// CheckBox
	CheckBox		cosCheckBox;
	
	// TextView
	TextView		vaView;
	TextView		activePowerView;
	TextView		reactivePowerView;
	TextView		cosView;
	TextView		krmView;
	
	// TableRow
	TableRow		tcosRow;
	
	// LinearLayout
	LinearLayout	krmLayout;
	
	MyTextEdit		apparentEdit = null;
	MyTextEdit		activeEdit = null;
	MyTextEdit		reactiveEdit = null;
	MyTextEdit		cosEdit = null;
	MyTextEdit		newCosEdit = null;
	
	String			placeholder = "";
	
	SharedPreferences		defaultPreferences;
	SharedPreferences		preferences;
	SharedPreferences.Editor prefsEditor;
	
	/**
	 * Blanks result views according to the mode string; modes a and p also blank two of the edit
	 * boxes. Mode cos clears only the five result views, tcos clears only krmView, and an
	 * unmatched mode clears nothing.
	 */
	final void clearByMode(String mode)
	{
		if (mode == "cos")
		{
			vaView.setText("");
			activePowerView.setText("");
			reactivePowerView.setText("");
			cosView.setText("");
			krmView.setText("");
		}
		else if (mode == "a")
		{
			activePowerView.setText("");
			vaView.setText("");
			reactivePowerView.setText("");
			activeEdit.setText("");
			reactiveEdit.setText("");
			krmView.setText("");
		}
		else if (mode == "p")
		{
			vaView.setText("");
			activePowerView.setText("");
			reactivePowerView.setText("");
			apparentEdit.setText("");
			reactiveEdit.setText("");
		}
		else if (mode == "tcos")
		{
			krmView.setText("");
		}
	}
	
	/**
	 * Uses the same prefix scaling as formatMetric but with integer thresholds. It formats the
	 * compensation value, so the 0 that computeReactiveDifference returns for missing input prints
	 * as 0.00 with the μ prefix.
	 */
	private String formatMetricUnit(double value, String unit) {
		if( value > 1000*1000 ) {
			value = value / (1000*1000);
			unit = "M" + unit;
		} else if( value > 1000 ) {
			value = value / 1000;
			unit = "k" + unit;
		} else if( value < 0.001 ) {
			value = value * 1000 * 1000;
			unit = "\u03bc" + unit;
		} else if( value < 1 ) {
			value = value * 1000;
			unit = "m" + unit;
		}
		
		return String.format("%.2f %s", value, unit);
	}
	
	/**
	 * True for empty text, a lone dot, or anything parseOrZero turns into 0, so unparsable text
	 * also counts as missing.
	 */
	final boolean isEmptyOrZero( String text ) {
		return "".equals(text) || ".".equals(text) || ( parseOrZero(text)==0 );
	}
	
	/**
	 * Any parse failure, including null or malformed text, yields 0 instead of an exception.
	 */
	final double parseOrZero( String text ) {
		double value = 0;
		try {
			value = Double.parseDouble(text);
		} catch( Exception e ) {
		}
		return value;
	}
	
	/**
	 * Multiplies the activeEdit number by cos and prints it to two decimals; if either value is
	 * blank or zero it returns an empty string. For example, 100 and 0.8 give 80.00.
	 */
	final String computeApparent() {
		String result;
		
		if( isEmptyOrZero(activeEdit.getText().toString()) ) {
			result = "";
		} else {
			double apparent = 0;
			double active = parseOrZero(activeEdit.getText().toString());
			double cos = 0;
			
			if( isEmptyOrZero(cosEdit.getText().toString()) ) {
				result = "";
			} else {
				cos = parseOrZero(cosEdit.getText().toString());
				apparent = active * cos;
				// %.2f follows the default locale, so a decimal comma is swapped for a dot. The
				// format adds no grouping, so only the separator changes.
				result = String.format("%.2f", apparent).replace(",", ".");
			}
		}
		
		return result;
	}
	
	/**
	 * Divides the apparentEdit number by cos. The zero check on cos below rules out division by
	 * zero. For example, 80 over 0.8 gives 100.00.
	 */
	final String computeRatioByCos() {
		String result;
		
		if( isEmptyOrZero(apparentEdit.getText().toString()) ) {
			result = "";
		} else {
			double apparent = parseOrZero(apparentEdit.getText().toString());
			double ratio = 0;
			double cos = 0;
			
			if( isEmptyOrZero(cosEdit.getText().toString()) ) {
				result = "";
			} else {
				cos = parseOrZero(cosEdit.getText().toString());
				ratio = apparent / cos;
				result = String.format("%.2f", ratio).replace(",", ".");
			}
		}
		
		return result;
	}
	
	/**
	 * Needs all three of apparent, cos and active to be non-blank and non-zero, otherwise it
	 * returns an empty string.
	 */
	final String computeReactiveFromApparent() {
		String result;
		
		if( isEmptyOrZero(apparentEdit.getText().toString()) ) {
			result = "";
		} else {
			double apparent = parseOrZero(apparentEdit.getText().toString());
			double reactive = 0;
			double cos = 0;
			double active = 0;
			
			if( isEmptyOrZero(cosEdit.getText().toString()) ) {
				result = "";
			} else {
				cos = parseOrZero(cosEdit.getText().toString());
				
				if( isEmptyOrZero(activeEdit.getText().toString()) ) {
					result = "";
				} else {
					active = parseOrZero(activeEdit.getText().toString());
					// Worked example with apparent 80, cos 0.8 and active 100: (80/0.8)² −
					// (0.8·100)² = 10000 − 6400 = 3600, whose root is 60.00. If the difference is
					// negative, Math.sqrt gives NaN, which String.format prints as NaN.
					reactive = Math.sqrt(Math.pow(apparent/cos, 2) - Math.pow(cos*active, 2));
					result = String.format("%.2f", reactive).replace(",", ".");
				}
			}
		}
		
		return result;
	}
	
	/**
	 * vaView shows the activeEdit number with VA, activePowerView the apparentEdit number with W,
	 * and reactivePowerView the reactiveEdit number with VAr. Blank fields parse as 0 and print
	 * 0.00 with the μ prefix. While the checkbox is off, krmView is left unchanged.
	 */
	final void updateResults()
	{
		vaView.setText(formatMetric(parseOrZero(activeEdit.getText().toString()), "VA"));
		activePowerView.setText(formatMetric(parseOrZero(apparentEdit.getText().toString()), "W"));
		reactivePowerView.setText(formatMetric(parseOrZero(reactiveEdit.getText().toString()), "VAr"));
		cosView.setText("cos(f) " + cosEdit.getText().toString());
		if (cosCheckBox.isChecked())
		{
			krmView.setText(formatMetricUnit(computeReactiveDifference(), "VAr"));
		}
	}
	
	/**
	 * Returns the compensation as a raw double. The result is 0 unless apparent, cos and the new
	 * cos are all present and non-zero.
	 */
	private double computeReactiveDifference() {
		double result = 0;
		double apparent = 0;
		double cos = 0;
		double newCos = 0;
		
		if( !isEmptyOrZero(apparentEdit.getText().toString()) ) {
			apparent = parseOrZero(apparentEdit.getText().toString());
			
			if( !isEmptyOrZero(cosEdit.getText().toString()) ) {
				cos = parseOrZero(cosEdit.getText().toString());
			
				if( !isEmptyOrZero(newCosEdit.getText().toString()) ) {
					newCos = parseOrZero(newCosEdit.getText().toString());
					
					// Multiplies apparent by tan φ1 − tan φ2, where each tan is sqrt(1 − c²)/c.
					// For example, apparent 100, cos 0.8 and new cos 1.0 give 0.6/0.8 = 0.75 minus
					// 0, so the result is 75. A cos above 1 makes the root NaN.
					result = apparent * ( (Math.sqrt(1 - cos*cos) / cos) - (Math.sqrt(1 - newCos*newCos)/newCos) );
				}
			}
		}
		
		return result;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calcLayout = R.layout.calc_power;
        setContentView(R.layout.my_key);
        
        setTitle(getResources().getText(R.string.conv_power_label));

		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences = getPreferences(0);
		prefsEditor = preferences.edit();
		
		vaView = (TextView) findViewById(R.id.power_res_va);
		activePowerView = (TextView) findViewById(R.id.power_res_p);
		reactivePowerView = (TextView) findViewById(R.id.power_res_var);
		cosView = (TextView) findViewById(R.id.power_res_cos);
        krmView = (TextView) findViewById(R.id.power_res_krm);
        
        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener( new BackClickListener3( this ) );
        
        clearButton = (Button) findViewById(R.id.button_clear);
        clearButton.setOnClickListener( new ClearClickListener2( this ) );
        
        cosCheckBox = (CheckBox) findViewById(R.id.power_t_cos);
        cosCheckBox.setOnClickListener( new CosCheckListener(this));
        
        krmLayout = (LinearLayout) findViewById(R.id.ll_res_krm);
        
        tcosRow = (TableRow) findViewById(R.id.tr_tcos);
        
        cosEdit = (MyTextEdit) findViewById(R.id.et_power_cos);
        // As with the other edits here, input type 0 keeps the system keyboard closed, and entry
        // goes through the inherited key listeners.
        cosEdit.setInputType(0);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(keyFocusListener);

        apparentEdit = (MyTextEdit) findViewById(R.id.et_power_a);
        apparentEdit.setInputType(0);
        apparentEdit.setOnTouchListener(keyTouchListener);
        apparentEdit.setOnFocusChangeListener(keyFocusListener);
        
        activeEdit = (MyTextEdit) findViewById(R.id.et_power_p);
        activeEdit.setInputType(0);
        activeEdit.setOnTouchListener(keyTouchListener);
        activeEdit.setOnFocusChangeListener(keyFocusListener);
        
        reactiveEdit = (MyTextEdit) findViewById(R.id.et_power_r);
        reactiveEdit.setInputType(0);
        reactiveEdit.setOnTouchListener(keyTouchListener);
        reactiveEdit.setOnFocusChangeListener(keyFocusListener);
        // The user cannot focus or edit reactiveEdit. Its text changes only from code, such as the
        // restore in onStart, and no watcher is attached to it.
        reactiveEdit.setEnabled(false);
        reactiveEdit.setFocusable(false);
        reactiveEdit.setFocusableInTouchMode(false);
        
        newCosEdit = (MyTextEdit) findViewById(R.id.et_power_tcos);
        newCosEdit.setInputType(0);
        newCosEdit.setOnTouchListener(keyTouchListener);
        newCosEdit.setOnFocusChangeListener(keyFocusListener);
        
        cosEdit.addTextChangedListener( new CosTextWatcher(this) );
        apparentEdit.addTextChangedListener( new ATextWatcher(this) );
        activeEdit.addTextChangedListener( new PTextWatcher(this) );
        newCosEdit.addTextChangedListener( new TcosTextWatcher(this) );
        
        cosEdit.setFilters( new InputFilter[]{new DecimalInputFilter()} );
        newCosEdit.setFilters( new InputFilter[]{new DecimalInputFilter()} );
        apparentEdit.setFilters( new InputFilter[]{new DecimalInputFilter()} );
        activeEdit.setFilters( new InputFilter[]{new DecimalInputFilter()} );
        reactiveEdit.setFilters( new InputFilter[]{new DecimalInputFilter()} );
    }
    
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.help_menu, menu );
		return true;
	}
	
	public boolean onOptionsItemSelected( MenuItem item )
    {
		boolean retValue;
		
	    switch ( item.getItemId() )
	    {
		case R.id.helpmi:
			Intent i = new Intent();
			i.setClass(this, HelpMi.class);
			// HelpMi receives the fixed Number extra for this screen, and any other menu item goes
			// to the superclass.
			i.putExtra("Number", 26);
			startActivity(i);
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
    }
	
	@Override
    protected void onPause()
	{
		super.onPause();
 		
		if (defaultPreferences.getBoolean("checkbox_vsd_preference", false))
		{
			// Saves all five field texts plus the checkbox state. The key names must match those
			// read in onStart, and commit() writes synchronously.
			prefsEditor.putString("cos", cosEdit.getText().toString());
			prefsEditor.putString("a", apparentEdit.getText().toString());
			prefsEditor.putString("p", activeEdit.getText().toString());
			prefsEditor.putString("r", reactiveEdit.getText().toString());
			prefsEditor.putBoolean("ykrm", cosCheckBox.isChecked());
			prefsEditor.putString("newcos", newCosEdit.getText().toString());
			prefsEditor.commit();
		}
    }
	
	protected void onStart()
	{
		super.onStart();
		
		if (defaultPreferences.getBoolean("checkbox_vsd_preference", false))
		{
			// Each setText fires the watcher bound in onCreate, in the order apparent, active,
			// reactive, cos, new cos.
			apparentEdit.setText(preferences.getString("a", ""));
			activeEdit.setText(preferences.getString("p", ""));
			reactiveEdit.setText(preferences.getString("r", ""));
			cosEdit.setText(preferences.getString("cos", ""));
			newCosEdit.setText(preferences.getString("newcos", ""));
			
			// A saved true re-checks the box and shows the target-cos row and the compensation
			// block. A saved false leaves them as the layout set them.
			if (preferences.getBoolean("ykrm", false))
			{
				cosCheckBox.setChecked(true);
				tcosRow.setVisibility(View.VISIBLE);
				krmLayout.setVisibility(View.VISIBLE);
			}
		}
		// Runs whether or not saving is on, so the result views reflect the current edits whenever
		// the screen starts.
		updateResults();
	}
}
