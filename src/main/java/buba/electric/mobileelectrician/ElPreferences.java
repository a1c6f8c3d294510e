/*
 * Builds the settings screen from the preferences XML and keeps several entries' summaries showing
 * their stored values. onCreate finds each preference by key and writes its summary from the
 * default shared preferences, using a hard-coded default when nothing is stored. It then attaches
 * a change listener that receives this activity. The three numeric text entries get a
 * DecimalInputFilter on their edit boxes, and the options menu opens the help screen at page 31.
 */
package buba.electric.mobileelectrician;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import buba.electric.mobileelectrician.general.DecimalInputFilter;

public class ElPreferences extends PreferenceActivity {

	private ListPreference listrPreference;
	CheckBoxPreference vsdPreference;
	CheckBoxPreference themePreference;
	private EditTextPreference breakerPreference = null;
	private EditTextPreference cablePreference = null;	
	private EditTextPreference twirePreference = null;	
	AlertDialog.Builder dialogBuilder = null;
	
	PendingIntent pendingIntent;
	
	SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		addPreferencesFromResource(R.xml.preferences);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		Preference onLangPrefChange = (Preference) findPreference("lang");
		// Built from a copy of the intent that started this screen, with request code 0 and no
		// flags, before the language listener is attached.
		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
				new Intent(getIntent()), 0);
		onLangPrefChange.setOnPreferenceChangeListener(new LangChangeListener(this));
		listrPreference = (ListPreference) findPreference("listr_preference");
		// With nothing stored, the summary reads the title string followed by " > 95 mm²".
		listrPreference.setSummary(getResources().getString(R.string.title_all_preference) + " > " + preferences.getString("listr_preference", "95") + " mm\u00B2");
		listrPreference.setOnPreferenceChangeListener(new ListrChangeListener(this));
		vsdPreference = (CheckBoxPreference) findPreference("checkbox_vsd_preference");
		vsdPreference.setOnPreferenceChangeListener(new VsdChangeListener(this));
		themePreference = (CheckBoxPreference) findPreference("checkbox_theme_preference");
		// The theme checkbox can only be toggled on API level 11 and above; on older devices it
		// stays visible but cannot be selected.
		if (Build.VERSION.SDK_INT >= 11.0) { themePreference.setSelectable(true); }
		else { themePreference.setSelectable(false); }
		breakerPreference = (EditTextPreference) findPreference("breaker_stocked_preference");
		// Unlike the other summaries, this one has no unit and no separator after the title, so
		// with nothing stored it ends in "1.2".
		breakerPreference.setSummary(getResources().getString(R.string.title_all_preference) + preferences.getString("breaker_stocked_preference", "1.2"));
		breakerPreference.setOnPreferenceChangeListener(new BreakerChangeListener(this));
		cablePreference = (EditTextPreference) findPreference("cable_r_preference");
		cablePreference.setSummary(getResources().getString(R.string.title_all_preference) + preferences.getString("cable_r_preference", "0.08") + " Om/km");
		cablePreference.setOnPreferenceChangeListener(new CableChangeListener(this));
		twirePreference = (EditTextPreference) findPreference("twire_preference");
		twirePreference.setSummary(getResources().getString(R.string.title_all_preference) + preferences.getString("twire_preference", "0") + " \u00B0C");
		twirePreference.setOnPreferenceChangeListener(new TwireChangeListener(this));
		((EditTextPreference) twirePreference).getEditText().setFilters(new InputFilter[] {new DecimalInputFilter()} );
		((EditTextPreference) cablePreference).getEditText().setFilters(new InputFilter[] {new DecimalInputFilter()} );
		((EditTextPreference) breakerPreference).getEditText().setFilters(new InputFilter[] {new DecimalInputFilter()} );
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
			// Passes 31 as the "Number" extra, so HelpMi loads the raw resource named help31.
			intent.putExtra("Number", 31);
			startActivity(intent);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		break;
		}
		return ret;
	}	
}
