/*
 * Edits the time calculator's settings: the spinner value "time_logic" and the flags "time_minus",
 * "hide_bar" and "ch_vibro". onStart loads the widgets from the shared preferences file and
 * onPause writes them back. The keys and file name must match those TimeCalculator reads in its
 * own onStart. Because this activity's onPause runs before the returning calculator's onStart, and
 * apply() updates the in-memory values at once, new settings are visible there immediately.
 */
package buba.electric.mobileelectrician.time;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

public class TimeSettings extends MainBaseClass {

	private SharedPreferences prefs;
	private ElMySpinner logicSpinner;
	private CheckBox minusCheckBox;
	private CheckBox hideBarCheckBox;
	private CheckBox vibroCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
		setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.preferences_name));
        }

		// Same file name as TimeCalculator, which both reads these settings and stores its own
		// state here.
		prefs = getSharedPreferences(getString(R.string.time_calc_save), MODE_PRIVATE);

		// The spinner's selected position, not its label, is stored, so reordering
		// R.array.time_logic changes what each saved value means.
		final ArrayAdapter<String> adapter = new StringArrayAdapter(this, getResources().getStringArray(R.array.time_logic));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		logicSpinner = (ElMySpinner) findViewById(R.id.time_logic);
		logicSpinner.setAdapter(adapter);
		minusCheckBox = (CheckBox) findViewById(R.id.time_minus);
        hideBarCheckBox = (CheckBox) findViewById(R.id.pr_hide_bar);
		vibroCheckBox = (CheckBox) findViewById(R.id.is_vibro);
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences.Editor ed = prefs.edit();
		// Defaults written here match the defaults TimeCalculator reads: 0 for the logic index and
		// false for each flag.
		ed.putInt("time_logic", logicSpinner.getSelectedItemPosition());
		ed.putBoolean("time_minus", minusCheckBox.isChecked());
        ed.putBoolean("hide_bar", hideBarCheckBox.isChecked());
		ed.putBoolean("ch_vibro", vibroCheckBox.isChecked());
		ed.apply();

        overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Loading happens in onStart instead of onCreate, so the widgets reflect stored values
		// each time the screen returns.
		minusCheckBox.setChecked(prefs.getBoolean("time_minus", false));
		logicSpinner.setSelection(prefs.getInt("time_logic", 0));
		hideBarCheckBox.setChecked(prefs.getBoolean("hide_bar", false));
		vibroCheckBox.setChecked(prefs.getBoolean("ch_vibro", false));
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Acts like the back key, returning to the calculator, which re-reads the settings in its
		// onStart.
		onBackPressed();
		return true;
	}
}
