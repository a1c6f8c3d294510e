/*
 * Computes a power figure from four decimal inputs (h, l, work, kpd) and multiplies it by a
 * reserve factor chosen from its own size. It shows the result with two decimals and, multiplied
 * by 1.34, as a whole number. The head, l and work fields report to this activity's onTextChanged,
 * while kpd has its own watcher object. The ready flag is set in onStart after an optional restore
 * of saved inputs, which keeps calculate idle until then. onPause saves the inputs when the
 * checkbox_vsd_preference setting is on.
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

public class CalcPowerPump extends BaseActivity implements TextWatcher {

	private Button clearButton, backButton;
	MyTextEdit headField, kpdField, lField, workField;
	private TextView resultText = null, resultHText = null;
	String lastText = "";
	private SharedPreferences prefs, defaultPrefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * False until the end of the first onStart, so the restoring setText calls there do not
	 * compute with half-filled fields.
	 */
	private boolean ready = false;

	final void showError() {
		resultText.setText(getResources().getString(R.string.error));
		resultHText.setText("");
	}

	final void calculate() {
		if (ready) {
			double h, kpd, l, work, P1, P1h;
			// Each call re-parses all four fields; any empty or unparseable one throws, and the
			// catch shows the error text.
			try {
				h = Double.parseDouble(headField.getText().toString());
				l = Double.parseDouble(lField.getText().toString());
				kpd = Double.parseDouble(kpdField.getText().toString());
				work = Double.parseDouble(workField.getText().toString());
			} catch (Exception e) {
				showError();
				return;
			}
			// A zero in any of the four fields, not only in the divisor kpd, gives the error text.
			if (kpd != 0 && h != 0 && l != 0 && work != 0) {

				// Example: h 1000, l 1, work 360, kpd 0.5 gives 1 × 1 × 100 × 9.81 / 500 = 1.962,
				// below 7.5, so it is scaled by 1.2 to 2.3544, shown as 2.35.
				P1 = h / 1000 * l * (work / 3.6) * 9.81 / (1000 * kpd);
				// reserve factor depends on the computed power
				double kz;
				// Below 7.5 uses 1.2, from 7.5 up to but not including 40 uses 1.15, anything
				// else uses 1.1; 10 becomes 11.5.
				if (P1 < 7.5)
					kz = 1.2;
				else if (P1 >= 7.5 && P1 < 40.0)
					kz = 1.15;
				else
					kz = 1.1;
				// P1 is scaled in place, so both shown figures include the reserve factor; in the
				// example P1h is 2.3544 × 1.34 = 3.15, shown as 3.
				P1 *= kz;
				P1h = P1 * 1.34;
				resultText.setText(String.format("%.2f", P1));
				resultHText.setText(String.format("%.0f", P1h));
			} else
				showError();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.power_pump;
		setContentView(R.layout.my_key);
		// The launching intent must carry extras with a "title" string, or getExtras() returns
		// null and this line throws.
		setTitle(getIntent().getExtras().getString("title"));
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs = this.getPreferences(MODE_PRIVATE);
		prefsEditor = prefs.edit();
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new PumpBackListener(this));
		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new PumpClearListener(this));
		resultText = (TextView) findViewById(R.id.tv_pump_res);
		resultHText = (TextView) findViewById(R.id.tv_pump_resh);

		workField = (MyTextEdit) findViewById(R.id.et_pump_work);
		// Input type 0 is InputType.TYPE_NULL, so the system soft keyboard does not open for these
		// fields.
		workField.setInputType(0);
		workField.setOnTouchListener(touchListener);
		workField.setOnFocusChangeListener(focusListener);
		workField.addTextChangedListener(this);
		workField.setFilters(new InputFilter[] { new DecimalInputFilter() });

		lField = (MyTextEdit) findViewById(R.id.et_pump_l);
		lField.setInputType(0);
		lField.setOnTouchListener(touchListener);
		lField.setOnFocusChangeListener(focusListener);
		lField.addTextChangedListener(this);
		lField.setFilters(new InputFilter[] { new DecimalInputFilter() });

		headField = (MyTextEdit) findViewById(R.id.et_pump_h);
		headField.setInputType(0);
		headField.setOnTouchListener(touchListener);
		headField.setOnFocusChangeListener(focusListener);
		headField.addTextChangedListener(this);
		headField.setFilters(new InputFilter[] { new DecimalInputFilter() });
		kpdField = (MyTextEdit) findViewById(R.id.et_pump_kpd);
		kpdField.setInputType(0);
		kpdField.setOnTouchListener(touchListener);
		kpdField.setOnFocusChangeListener(focusListener);
		kpdField.setFilters(new InputFilter[] { new DecimalInputFilter() });

		// Only kpd has its own watcher; its edits do not pass through this activity's
		// onTextChanged.
		kpdField.addTextChangedListener(new PumpKpdWatcher(this));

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
			i.setClass(CalcPowerPump.this, HelpMi.class);
			i.putExtra("Number", 13);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving is controlled by the app-wide setting, and commit writes the four values
		// synchronously to this activity's own preferences.
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
			prefsEditor.putString("h", headField.getText().toString());
			prefsEditor.putString("kpd", kpdField.getText().toString());
			prefsEditor.putString("l", lField.getText().toString());
			prefsEditor.putString("work", workField.getText().toString());
			prefsEditor.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
			headField.setText(prefs.getString("h", ""));
			kpdField.setText(prefs.getString("kpd", ""));
			lField.setText(prefs.getString("l", ""));
			workField.setText(prefs.getString("work", ""));
		}
		// Ready is set after the restore, and a single calculate call then shows a result built
		// from all restored fields.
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
		// An empty field or a lone decimal point shows the error without parsing; any other text
		// recalculates from every field.
		if (!"".equals(s.toString()) && !".".equals(s.toString()))
			calculate();
		else
			showError();
	}

}
