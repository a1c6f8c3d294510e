/*
 * Converts a length among metres, feet, inches and yards on a four-field screen that takes input
 * through the inherited key listeners. Each of the twelve xToY helpers parses one edit box and
 * multiplies it by a fixed factor. It returns the result to three decimals with a dot separator,
 * or an empty string when the box does not parse. The text watchers bound in onCreate are handed
 * this activity. When checkbox_vsd_preference is on, the four texts are saved to activity-private
 * preferences in onPause and put back in onStart.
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
import android.widget.Button;

import buba.electric.mobileelectrician.BaseActivity;
import buba.electric.mobileelectrician.HelpMi;
import buba.electric.mobileelectrician.MyTextEdit;
import buba.electric.mobileelectrician.R;

public class LConvert extends BaseActivity {
	
	MyTextEdit			meterEdit = null;
	MyTextEdit			footEdit = null;
	MyTextEdit			inchEdit = null;
	MyTextEdit			yardEdit = null;
	
    Button				backButton;
    Button				clearButton;
	
	private SharedPreferences		preferences;
	private SharedPreferences		defaultPreferences;
	private SharedPreferences.Editor prefsEditor;
	
    /**
     * Parses meterEdit and multiplies by feet per metre, so 2 m gives 6.562. Empty or malformed
     * text returns an empty string.
     */
    final String meterToFeet() {
		
		String result = "";
		
		double c = 0;
		
		try {
			c = Double.parseDouble(meterEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		// %.3f follows the default locale, so a decimal comma is swapped for a dot. No grouping
		// separators are produced, so nothing else is changed.
		result = String.format("%.3f", c*3.2808398950131).replace(",", ".");
		
		return result;
    }
    
    /**
     * One metre is about 39.3701 inches, so 0.5 m gives 19.685.
     */
    final String meterToInches() {
    	
		String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(meterEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*
			    39.370078740157).replace(",", ".");
		
		return result;
    }
    
    /**
     * One metre is about 1.0936 yards, so 10 m gives 10.936.
     */
    final String meterToYards() {
    	
		String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(meterEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*
			    1.0936132983377).replace(",", ".");
		
		return result;
    }
    
    /**
     * 0.3048 is the exact metre length of a foot, so 10 ft gives 3.048.
     */
    final String footToMeters() {
    	
		String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(footEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*
			    0.3048).replace(",", ".");
		
		return result;
    }
    
    /**
     * Twelve inches to the foot, so 1.5 ft gives 18.000.
     */
    final String footToInches() {
    	
		String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(footEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*
			    12.0).replace(",", ".");
		
		return result;
    }
    
    /**
     * The factor is one third to 14 places, so 9 ft gives 3.000 after rounding.
     */
    final String footToYards() {
    	
		String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(footEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*
			    0.33333333333333).replace(",", ".");
		
		return result;
    }
    
    /**
     * 0.0254 is the exact metre length of an inch, so 12 in gives 0.305, which is 0.3048 rounded
     * to three places.
     */
    final String inchToMeters() {
    	
		String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(inchEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*
			    0.0254).replace(",", ".");
		
		return result;
    }
    
    /**
     * The factor is 1/12, so 30 in gives 2.49999… which prints as 2.500.
     */
    final String inchToFeet() {
    	
		String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(inchEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*
			    0.083333333333333).replace(",", ".");
		
		return result;
    }
    
    /**
     * The factor is 1/36, so 72 in gives 2.000.
     */
    final String inchToYards() {
    	String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(inchEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*
			    0.027777777777778).replace(",", ".");
		
		return result;
    }
    
    /**
     * 0.9144 is the exact metre length of a yard, so 5 yd gives 4.572.
     */
    final String yardToMeters() {
    	String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(yardEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*
			    0.9144).replace(",", ".");
		
		return result;
    }
    
    /**
     * Three feet to the yard, so 2.5 yd gives 7.500.
     */
    final String yardToFeet() {
    	String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(yardEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*3).replace(",", ".");
		
		return result;
    }
    
    /**
     * Thirty-six inches to the yard, so 0.25 yd gives 9.000.
     */
    final String yardToInches() {
    	String result = "";
	
		double c = 0;
		
		try {
			c = Double.parseDouble(yardEdit.getText().toString());
		} catch (Exception e) {
			// Not a valid number
			return result;
		}
		
		result = String.format("%.3f", c*36).replace(",", ".");
		
		return result;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
			calcLayout = R.layout.l_convert;
	    setContentView(R.layout.my_key);
	
	    setTitle(getResources().getString(R.string.lform_label));
		
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences = getPreferences(0);
		prefsEditor = preferences.edit();
		
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener( new BackClickListener4(this) );
		
		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener( new ClearClickListener3(this) );
		
		meterEdit = (MyTextEdit) findViewById(R.id.et_convert_meter);
		// Input type 0 (TYPE_NULL) keeps the system keyboard closed, so entry goes through
		// keyTouchListener and keyFocusListener.
		meterEdit.setInputType(0);
		meterEdit.setOnTouchListener(keyTouchListener);
		meterEdit.setOnFocusChangeListener(keyFocusListener);

		footEdit = (MyTextEdit) findViewById(R.id.et_convert_foot);
		footEdit.setInputType(0);
		footEdit.setOnTouchListener(keyTouchListener);
		footEdit.setOnFocusChangeListener(keyFocusListener);
		
		inchEdit = (MyTextEdit) findViewById(R.id.et_convert_inch);
		inchEdit.setInputType(0);
		inchEdit.setOnTouchListener(keyTouchListener);
		inchEdit.setOnFocusChangeListener(keyFocusListener);
		
		yardEdit = (MyTextEdit) findViewById(R.id.et_convert_yard);
		yardEdit.setInputType(0);
		yardEdit.setOnTouchListener(keyTouchListener);
		yardEdit.setOnFocusChangeListener(keyFocusListener);
		
		meterEdit.setFilters( new InputFilter[]{new DigitInputFilter()} );
		footEdit.setFilters(  new InputFilter[]{new DigitInputFilter()} );
		inchEdit.setFilters(  new InputFilter[]{new DigitInputFilter()} );
		yardEdit.setFilters(  new InputFilter[]{new DigitInputFilter()} );
		
		// Watchers are attached after the filters, so any text they see has already passed
		// DigitInputFilter.
		meterEdit.addTextChangedListener( new MeterTextWatcher(this) );
		footEdit.addTextChangedListener(  new FootTextWatcher(this) );
		inchEdit.addTextChangedListener(  new InchTextWatcher(this) );
		yardEdit.addTextChangedListener(  new YardTextWatcher(this) );
    }
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.help_menu, menu );
		return true;
	}
	
	public boolean onOptionsItemSelected( MenuItem item ) {
	    boolean result;

	    switch ( item.getItemId() )
	    {
		case R.id.helpmi:
			Intent i = new Intent();
			i.setClass(this, HelpMi.class);
			// HelpMi receives the fixed Number extra for this screen, and any other menu item goes
			// to the superclass.
			i.putExtra("Number", 29);
			startActivity(i);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
    }
	
	protected void onPause() {
		super.onPause();
		if (defaultPreferences.getBoolean("checkbox_vsd_preference", false)) {
			// The keys c, f, k and r must match those read in onStart, and commit() writes
			// synchronously before the activity is left.
			prefsEditor.putString("c", meterEdit.getText().toString());
			prefsEditor.putString("f", footEdit.getText().toString());
			prefsEditor.putString("k", inchEdit.getText().toString());
			prefsEditor.putString("r", yardEdit.getText().toString());
			prefsEditor.commit();
		}
    }
	
	protected void onStart() {
		super.onStart();
		
		if (defaultPreferences.getBoolean("checkbox_vsd_preference", false)) {
			// Each setText fires its watcher, from the meter field first to the yard field last. A
			// key never saved restores as an empty field.
			meterEdit.setText(preferences.getString("c", ""));
			footEdit.setText(preferences.getString("f", ""));
			inchEdit.setText(preferences.getString("k", ""));
			yardEdit.setText(preferences.getString("r", ""));
		}
	}
}
