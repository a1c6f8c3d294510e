/*
 * Computes a result value from four typed inputs and a table constant chosen by a spinner, showing
 * it with two decimals and, scaled by 1.34, as a whole number. Text changes on the work field
 * reach recalculate through onTextChanged, while the kpd, kpd1 and kf fields and the spinner have
 * their own listener classes. recalculate parses every field, sends empty, unparsable or zero
 * input to showError and otherwise fills both result views. The ready flag keeps recalculation off
 * until onStart has restored saved inputs, and onPause stores them when the saving preference is
 * on.
 */
package buba.electric.mobileelectrician.motor;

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

import buba.electric.mobileelectrician.BaseActivity;
import buba.electric.mobileelectrician.HelpMi;
import buba.electric.mobileelectrician.MyElSpinner;
import buba.electric.mobileelectrician.MyTextEdit;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.SpinnerArrayAdapter;
import buba.electric.mobileelectrician.general.DecimalInputFilter;

public class CalcPowerAir extends BaseActivity implements TextWatcher {
	MyTextEdit kpdField;
	MyTextEdit kpd1Field;
	MyTextEdit workField;
	MyTextEdit kfField;

	private SharedPreferences statePrefs; // для хранения параметров
	private SharedPreferences defaultPrefs; // для хранения параметров по
											// умолчанию
	private SharedPreferences.Editor prefsEditor; // для записи параметров в
													// префы
	private Button backButton;
	private Button clearButton;

	private MyElSpinner paSpinner = null;

	private TextView resultText = null;
	private TextView resultHText = null;

	String emptyText = "";
	private boolean ready = false; // признак того, что все готово для перерасчета

	/**
	 * Indexed by the paSpinner position, so the spinner's array must have at most these nine
	 * entries.
	 */
	public int[] times6 = { 71600, 117300, 152200, 179000, 203000, 224000,
			242000, 263000, 273000 };

	/**
	 * Clears the second view so no earlier figure stays next to the error text.
	 */
	final void showError() {
		resultText.setText(getResources().getString(R.string.error));
		resultHText.setText("");
	}

	final void recalculate() {

		double kpds, kpds1, kfw, work;
		// Calls made before onStart sets ready, including those fired while saved text is
		// restored, stop here.
		if (!ready)
			return;
		// --------------------------------------------------
		try {
			kpds = Double.parseDouble(kpdField.getText().toString());
			kpds1 = Double.parseDouble(kpd1Field.getText().toString());
			kfw = Double.parseDouble(kfField.getText().toString());
			work = Double.parseDouble(workField.getText().toString());

		} catch (Exception e) {
			showError(); // ошибка в полях ввода
			return;
		}

		// kpd and kpd1 are divisors and kf and work are factors, so a zero would divide by zero or
		// give zero; it is shown as an error instead.
		if ((kpds == 0) || (kpds1 == 0) || (kfw == 0)
				|| (work == 0)) {
			showError();
			return;
		}
		// ================= 
        
		double V;
		
		// V = kf × table × (work/1000) / (kpd × 1000 × kpd1 × 60). Example: position 0 (71600), kf
		// 1.2, work 1000, kpd 0.8 and kpd1 0.9 give 85920 / 43200 ≈ 1.99.
		V=kfw * times6[paSpinner.getSelectedItemPosition()] * (work/1000) / (kpds * 1000 * kpds1 * 60); 
				
		resultText.setText(String.format("%.2f", V));
		// The second view shows V × 1.34 rounded to a whole number, 3 for the example above.
		resultHText.setText(String.format("%.0f", V*1.34));
	}

	@Override
	public void afterTextChanged(Editable s) {
		// не используется
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// не используется
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		contentLayout = R.layout.power_air;
		setContentView(R.layout.my_key);

		final Intent iin = getIntent();
		Bundle b = iin.getExtras();
		// The title comes from the launching Intent's extras under the key "title".
		setTitle(b.getString("title"));

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		statePrefs = getPreferences(MODE_PRIVATE);
		prefsEditor = statePrefs.edit();

		// Кнопка назад
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new PowerBackListener(this));

		// Кнопка очистки полей ввода
		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new PowerClearListener(this));

		resultText = (TextView) findViewById(R.id.tv_air_res);
		resultHText = (TextView) findViewById(R.id.tv_air_resh);

		workField = (MyTextEdit) findViewById(R.id.et_air_work);
		// TYPE_NULL keeps the system soft keyboard from editing the field. The touch and focus
		// listeners are inherited from the base activity, and DecimalInputFilter limits the
		// accepted text.
		workField.setInputType(InputType.TYPE_NULL);
		workField.setOnTouchListener(fieldTouchListener);
		workField.setOnFocusChangeListener(fieldFocusListener);
		workField.addTextChangedListener(this);
		InputFilter[] filterzarray = new InputFilter[1];
		filterzarray[0] = new DecimalInputFilter();
		workField.setFilters(filterzarray);

		kpdField = (MyTextEdit) findViewById(R.id.et_air_kpd);
		kpdField.setInputType(InputType.TYPE_NULL);
		kpdField.setOnTouchListener(fieldTouchListener);
		kpdField.setOnFocusChangeListener(fieldFocusListener);
		InputFilter[] filterArray4y = new InputFilter[1];
		filterArray4y[0] = new DecimalInputFilter();
		kpdField.setFilters(filterArray4y);

		kpd1Field = (MyTextEdit) findViewById(R.id.et_air_kpd1);
		kpd1Field.setInputType(InputType.TYPE_NULL);
		kpd1Field.setOnTouchListener(fieldTouchListener);
		kpd1Field.setOnFocusChangeListener(fieldFocusListener);
		InputFilter[] filterArray2 = new InputFilter[1];
		filterArray2[0] = new DecimalInputFilter();
		kpd1Field.setFilters(filterArray2);

		kfField = (MyTextEdit) findViewById(R.id.et_air_kf);
		kfField.setInputType(InputType.TYPE_NULL);
		kfField.setOnTouchListener(fieldTouchListener);
		kfField.setOnFocusChangeListener(fieldFocusListener);
		InputFilter[] filterArray2x = new InputFilter[1];
		filterArray2x[0] = new DecimalInputFilter();
		kfField.setFilters(filterArray2x);

		paSpinner = (MyElSpinner) findViewById(R.id.air_pa);
		ArrayAdapter adapter1 = new SpinnerArrayAdapter(this,
				getResources().getStringArray(R.array.air_pa));
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paSpinner.setAdapter(adapter1);
		paSpinner.setOnItemSelectedListener(new PaSelectListener(this));

		// These fields use their own watcher classes, so this activity's onTextChanged sees only
		// edits to the work field.
		kpdField.addTextChangedListener(new KpdTextWatcher(this));
		kpd1Field.addTextChangedListener(new Kpd1TextWatcher(this));
		kfField.addTextChangedListener(new KfTextWatcher(this));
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
			Intent iin = new Intent();
			iin.setClass(this, HelpMi.class);
			// Number selects this calculator's help topic in HelpMi.
			iin.putExtra("Number", 14);

			startActivity(iin);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Если сохранение значений включено, то записываем
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
			prefsEditor.putString("kpd", kpdField.getText().toString());
			prefsEditor.putString("kpd1", kpd1Field.getText().toString());
			prefsEditor.putInt("spa", paSpinner.getSelectedItemPosition());
			prefsEditor.putString("work", workField.getText().toString());
			prefsEditor.putString("kf", kfField.getText().toString());
			

			prefsEditor.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Если запоминание параметров включено, считываем их
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
			paSpinner.setSelection(statePrefs.getInt("spa", 0));
			kpdField.setText(statePrefs.getString("kpd", ""));
			kpd1Field.setText(statePrefs.getString("kpd1", ""));
			kfField.setText(statePrefs.getString("kf", ""));
			workField.setText(statePrefs.getString("work", ""));
		}
		// On the first start ready is set only after restoring, so the setText calls above don't
		// recalculate from half-filled fields; this call then computes once.
		ready = true; // разрешаем пересчет
		recalculate();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty field or a lone decimal point cannot be parsed, so the error is shown without
		// trying.
		if ((!"".equals(s.toString())) && (!".".equals(s.toString())))
			recalculate();
		else
			showError();
	}
}
