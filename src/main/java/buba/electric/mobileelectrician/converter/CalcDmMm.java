/*
 * Runs a two-field screen, one field for section and one for diameter. Neither field opens the
 * system keyboard; they take input only through the inherited key listeners, and
 * DecimalInputFilter restricts what they accept. Each field has its own text watcher, which is
 * handed this activity. When the app-wide preference checkbox_vsd_preference is set, both strings
 * are saved to activity-private preferences in onPause and put back in onStart. When it is not
 * set, onCreate blanks them.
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
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.VoltageDropCalc;

public class CalcDmMm extends BaseActivity
{
	MyTextEdit		diameterEdit = null;
	MyTextEdit		sectionEdit = null;
	
	VoltageDropCalc	formatter = new VoltageDropCalc();
	
	double	value = 0;
	
	/**
	 * defaultPreferences holds the app-wide saving switch. preferences is this activity's own
	 * private file, from getPreferences(0), where the field texts are kept.
	 */
	SharedPreferences		defaultPreferences;
	SharedPreferences		preferences;
	SharedPreferences.Editor prefsEditor;
	
	private Button	backButton;
	
    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		calcLayout = R.layout.calc_mm_dm;
		
	    setContentView(R.layout.my_key);
		
	    setTitle(getResources().getString(R.string.dm_mm_name));		
		
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences = getPreferences(0);
		prefsEditor = preferences.edit();
		
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener( new BackClickListener(this));
		
		sectionEdit = (MyTextEdit) findViewById(R.id.et_converter_section);
		// Input type 0 (TYPE_NULL) keeps the system keyboard from opening, so typing arrives
		// through keyTouchListener and keyFocusListener instead.
		sectionEdit.setInputType(0);
		sectionEdit.setOnTouchListener(keyTouchListener);
		sectionEdit.setOnFocusChangeListener(keyFocusListener);
		
		diameterEdit = (MyTextEdit) findViewById(R.id.et_converter_diameter);
		diameterEdit.setInputType(0);
		diameterEdit.setOnTouchListener(keyTouchListener);
		diameterEdit.setOnFocusChangeListener(keyFocusListener);
		
		// Watchers are attached before the blanking below, so those setText calls already fire
		// them.
		sectionEdit.addTextChangedListener( new SectionTextWatcher(this));
		diameterEdit.addTextChangedListener(new DiameterTextWatcher(this));
		
		sectionEdit.setFilters( new InputFilter[]{ new DecimalInputFilter()} );
		diameterEdit.setFilters( new InputFilter[]{new DecimalInputFilter()} );
		
		// With saving off both fields start empty; with it on, onStart fills them after this
		// method returns.
		if (!defaultPreferences.getBoolean("checkbox_vsd_preference", false))
		{
			sectionEdit.setText("");
			diameterEdit.setText("");
		}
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
			// HelpMi receives the fixed Number extra for this screen, and any other menu item
			// falls through to the superclass.
			i.putExtra("Number", 25);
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
			// The keys s and d must match the ones read in onStart. commit() writes synchronously
			// before the activity is left.
			prefsEditor.putString("s", sectionEdit.getText().toString());
			prefsEditor.putString("d", diameterEdit.getText().toString());
			prefsEditor.commit();
		}
    }
	
	protected void onStart()
	{
		super.onStart();
			
		if (defaultPreferences.getBoolean("checkbox_vsd_preference", false))
		{
			// setText fires the watchers, so restored values are processed as if typed; a key
			// never saved restores as an empty field.
			sectionEdit.setText(preferences.getString("s", ""));
			diameterEdit.setText(preferences.getString("d", ""));
		}
	}
}
