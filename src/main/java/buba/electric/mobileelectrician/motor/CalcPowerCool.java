/*
 * Computes a power figure from five decimal inputs and shows it twice: once with two decimals, and
 * once multiplied by 1.34 and rounded to a whole number. Every input field gets input type 0 and a
 * DecimalInputFilter. The work and head fields report changes to this activity's onTextChanged,
 * while kpd, kpd1 and Kf get their own watcher objects built with this activity. The ready flag
 * keeps calculate idle until onStart has run; onStart restores saved inputs and onPause stores
 * them, both only when the checkbox_vsd_preference setting is on.
 */
package buba.electric.mobileelectrician.motor;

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
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.BaseActivity;
import buba.electric.mobileelectrician.HelpMi;
import buba.electric.mobileelectrician.MyTextEdit;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.DecimalInputFilter;

public class CalcPowerCool extends BaseActivity implements TextWatcher {

	private Button clearButton, backButton;
	MyTextEdit headField, kpdField, kpd1Field, workField, kfField;
	private TextView resultText = null, resultHText = null;
	String lastText = "";
	/**
	 * defaultPrefs holds the app-wide setting that switches saving on and off, while prefs is this
	 * activity's own preferences file that holds the field values.
	 */
	private SharedPreferences prefs, defaultPrefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Stays false until the end of the first onStart, so the restoring setText calls there cannot
	 * run a calculation before every field has its value.
	 */
	private boolean ready = false;

	final void showError() {
		resultText.setText(getResources().getString(R.string.error));
		resultHText.setText("");
	}

	final void calculate() {
		if (ready) {
			double h, kpd, kpd1, work, Kf, P1, P1h;
			// Every field is parsed on each call, so an empty or unparseable field makes
			// Double.parseDouble throw and the catch shows the error text instead of a result.
			try {
				h = Double.parseDouble(headField.getText().toString());
				kpd = Double.parseDouble(kpdField.getText().toString());
				kpd1 = Double.parseDouble(kpd1Field.getText().toString());
				Kf = Double.parseDouble(kfField.getText().toString());
				work = Double.parseDouble(workField.getText().toString());

			} catch (Exception e) {
				showError();
				return;
			}
			// All five values must be nonzero, not only the divisors kpd and kpd1, so a zero in
			// any field gives the error text.
			if (kpd != 0 && kpd1 != 0 && Kf != 0 && h != 0 && work != 0) {

				// Example: Kf 1, h 7200, work 1000, kpd 0.5, kpd1 1 gives 7,200,000 / (0.5 × 1000
				// × 1 × 3600) = 4, shown as 4.00; P1h is then 5.36, shown as 5.
				P1 = Kf * h * work / (kpd * 1000 * kpd1 * 3600);

				P1h = P1 * 1.34;
				// String.format uses the default locale, so the decimal separator may be a comma
				// on some devices.
				resultText.setText(String.format("%.2f", P1));
				resultHText.setText(String.format("%.0f", P1h));
			} else
				showError();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.power_cool;
		setContentView(R.layout.my_key);
		// The launching intent must carry extras with a "title" string; with no extras getExtras()
		// returns null and this line throws.
		setTitle(getIntent().getExtras().getString("title"));
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs = this.getPreferences(MODE_PRIVATE);
		prefsEditor = prefs.edit();
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new CoolBackListener(this));
		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new CoolClearListener(this));
		resultText = (TextView) findViewById(R.id.tv_cool_res);
		resultHText = (TextView) findViewById(R.id.tv_cool_resh);

		workField = (MyTextEdit) findViewById(R.id.et_cool_work);
		// Input type 0 is InputType.TYPE_NULL, so the system soft keyboard does not open for these
		// fields.
		workField.setInputType(0);
		workField.setOnTouchListener(touchListener);
		workField.setOnFocusChangeListener(focusListener);
		workField.addTextChangedListener(this);
		workField.setFilters(new InputFilter[] { new DecimalInputFilter() });

		headField = (MyTextEdit) findViewById(R.id.et_cool_h);
		headField.setInputType(0);
		headField.setOnTouchListener(touchListener);
		headField.setOnFocusChangeListener(focusListener);
		headField.addTextChangedListener(this);
		headField.setFilters(new InputFilter[] { new DecimalInputFilter() });
		kpdField = (MyTextEdit) findViewById(R.id.et_cool_kpd);
		kpdField.setInputType(0);
		kpdField.setOnTouchListener(touchListener);
		kpdField.setOnFocusChangeListener(focusListener);
		kpdField.setFilters(new InputFilter[] { new DecimalInputFilter() });

		kpd1Field = (MyTextEdit) findViewById(R.id.et_cool_kpd1);
		kpd1Field.setInputType(0);
		kpd1Field.setOnTouchListener(touchListener);
		kpd1Field.setOnFocusChangeListener(focusListener);
		kpd1Field.setFilters(new InputFilter[] { new DecimalInputFilter() });

		kfField = (MyTextEdit) findViewById(R.id.et_cool_kf);
		kfField.setInputType(0);
		kfField.setOnTouchListener(touchListener);
		kfField.setOnFocusChangeListener(focusListener);
		kfField.setFilters(new InputFilter[] { new DecimalInputFilter() });

		// These three fields are watched by dedicated objects rather than by onTextChanged below,
		// so their edits follow whatever those watchers do.
		kpdField.addTextChangedListener(new CoolKpdWatcher(this));
		kpd1Field.addTextChangedListener(new CoolKpd1Watcher(this));
		kfField.addTextChangedListener(new CoolKfWatcher(this));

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
		case R.id.helpmi:
			Intent i = new Intent();
			i.setClass(CalcPowerCool.this, HelpMi.class);
			i.putExtra("Number", 15);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The values go to this activity's private preferences, and commit writes them
		// synchronously before onPause returns.
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
			prefsEditor.putString("h", headField.getText().toString());
			prefsEditor.putString("kpd", kpdField.getText().toString());
			prefsEditor.putString("kpd1", kpd1Field.getText().toString());
			prefsEditor.putString("work", workField.getText().toString());
			prefsEditor.putString("kf", kfField.getText().toString());
			prefsEditor.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
			headField.setText(prefs.getString("h", ""));
			kpdField.setText(prefs.getString("kpd", ""));
			kpd1Field.setText(prefs.getString("kpd1", ""));
			kfField.setText(prefs.getString("kf", ""));
			workField.setText(prefs.getString("work", ""));
		}
		// Setting ready only after the restore and then calling calculate once makes the first
		// result reflect all five restored fields together.
		ready = true;
		calculate();
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty field or a lone decimal point shows the error at once; any other text
		// recalculates from all fields, not just the one that changed.
		if (!"".equals(s.toString()) && !".".equals(s.toString()))
			calculate();
		else
			showError();
	}

}
