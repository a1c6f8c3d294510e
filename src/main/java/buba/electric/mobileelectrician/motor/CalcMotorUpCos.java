/*
 * Computes reactive-power compensation for a motor from its power, voltage, frequency and starting
 * and target power factors, and shows the per-phase capacitance and the reactive power. Field
 * watchers and spinner listeners lead to recalculate, which reads every field and sends empty,
 * unparsable or zero input to showError. Otherwise it fills the two result views and the result
 * array. The ready flag holds recalculation off until onStart has restored saved input, and
 * onPause writes that input back when the saving preference is on. In the second compensation mode
 * getCor's per-contactor tables cap the reactive power, and the reachable power factor is searched
 * for instead of taken from input.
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

public class CalcMotorUpCos  extends BaseActivity implements TextWatcher {

	MyTextEdit kwField;
	MyTextEdit cosField;
	MyTextEdit newCosField = null;
	MyTextEdit voltsField;
	MyTextEdit hzField;
	MyElSpinner typeSpinner = null;
	private MyElSpinner powerSpinner = null;
	private MyElSpinner contSpinner = null;	
	
	private SharedPreferences statePrefs; // для хранения параметров
	private SharedPreferences defaultPrefs; // для хранения параметров по
											// умолчанию
	private SharedPreferences.Editor prefsEditor; // для записи параметров в
													// префы
	private Button backButton;
	private Button moreButton;
	private Button clearButton;
	private TextView resultText = null;
	private TextView resultVarText=null;
	double result[];  //  вар / ёмкость / мощность / напряжение / частота / тип контактора
							//  / исход кос ф / тип компенсации / разрядный резистор / новый кос ф / ток / ед. мощности
	String emptyText = "";
	private boolean ready = false; // признак того, что все готово для перерасчета
	String title = "";
	
	//=====
	private double[] powTable = { 2, 3, 4, 5, 6, 7, 8, 11, 15, 18, 22, 30, 37,
			45, 55, 75, 90, 110, 132, 160, 200, 250, 280, 355, 400, 450, 500,
			1000, 1400, 1600, 2000, 2240, 3150, 4000, 5000 };

	/**
	 * cosTab1 to cosTab4 run parallel to powTable with one value per power step, and getCor picks
	 * the array by contactor spinner position 0 to 3.
	 */
	private double[] cosTab1 = { 0, 1.2, 1.7, 2.3, 2.9, 3.5, 4.6, 6, 8, 10, 10,
			12.5, 16, 17, 21, 28, 30, 37, 43, 52, 61, 71, 79, 98, 106, 117,
			175, 350, 490, 560, 700, 780, 1100, 1400, 1750 };

	private double[] cosTab2 = { 0, 1.1, 1.6, 2.1, 2.6, 3.2, 4.2, 5, 6, 7.5, 9,
			11, 12.5, 14, 18, 25, 27, 33, 38, 44, 53, 63, 70, 86, 97, 107,
			150, 300, 420, 480, 600, 680, 950, 1200, 1500 };

	private double[] cosTab3 = { 0, 1, 1.5, 2, 2.5, 3, 4, 5, 6, 7, 8, 10, 11,
			13, 17, 22, 25, 29, 36, 41, 47, 57, 63, 76, 82, 93, 125, 250, 350,
			400, 500, 560, 800, 1000, 1250 };
	private double[] cosTab4={0,0.7,1.2,1.3,1.5,1.7,2,3,4,5,6,7.5,9,11,13,17,20,24,31,35,43,52,
			57,67,78,87,100,200,280,320,400,450,630,800,1000};

	//==============
	//---------- табличное ограничение компенсации по мощности и типу контактора
	private double getCor(int v, double kw) {
		// The loop visits every entry, so res ends as the value for the largest powTable step not
		// above kw; below 8 the next column is used instead. Example: kw 5 with v 0 last matches
		// step 5 at index 3 and returns cosTab1[4] = 2.9, while kw 30 matches index 11 and returns
		// 12.5. A kw under 2 or a v outside 0 to 3 returns 0.
		int i = 0;
		double res=0;
		while (i < powTable.length) {
			if (kw >= powTable[i]) {
				
				switch (v) {
				case 0:
					if (kw>=8) res=cosTab1[i]; else res=cosTab1[i+1];
					
					break;
				case 1:
					if (kw>=8) res=cosTab2[i]; else res=cosTab2[i+1];
					
					break;
				case 2:
					if (kw>=8) res=cosTab3[i]; else res=cosTab3[i+1];
					break;
				case 3:
					if (kw>=8) res=cosTab4[i]; else res=cosTab4[i+1];
					break;
				default:
					break;
				}
			}
			i++;
		}
		return res;		
	}
	//=====

	// форматирование значения с приставкой СИ
	private String Format_SI(double value, String unit) {
		// Divides by 1E6 or 1000, or multiplies for small values, and prefixes the unit: 1500
		// becomes 1.50 kVAr and 0.5 becomes 500.00 mVAr, while values from 1 to 1000 keep the bare
		// unit.
		if (value > 1E06) {
			value /= 1E06;
			unit = "M" + unit;
		} else if (value > 1000.) {
			value /= 1000.;
			unit = "k" + unit;
		} else if (value < 0.001) {
			value *= 1E06;
			unit = "\u03bc" + unit;
		} else if (value < 1.) {
			value *= 1000.;
			unit = "m" + unit;
		}
		return String.format("%.2f %s", value, unit);
	}
	
	/**
	 * Disables the detail button and clears the reactive-power view, so no earlier result stays
	 * beside the error text.
	 */
	final void showError() {
		moreButton.setEnabled(false);
		resultText.setText(getResources().getString(R.string.error));
		resultVarText.setText("");
	}

	final void recalculate() {
		double cos,cosn,hz,kw,u;
		
		// Calls made before onStart sets ready, such as those fired while saved text is restored,
		// return here.
		if (!ready)return;
		
		//===========================
		moreButton.setEnabled(true);
		
		double dwScaled = 0.;  // приведённая мощность вне диапазона таблицы
		
		//--------------------------------------
		try {
			kw = Double.parseDouble(kwField.getText().toString()); // мощность
			u = Double.parseDouble(voltsField.getText().toString()); // напряжение
			cos = Double.parseDouble(cosField.getText().toString()); // исходный косинус
			hz = Double.parseDouble(hzField.getText().toString()); // частота
			cosn =Double.parseDouble(newCosField.getText().toString()); // новый косинус
			
		} catch (Exception e) {
			showError();  // ошибка в полях ввода 
			return;
		}

		// A zero would divide by zero in the tangent terms, the capacitance formula or the
		// resistor formula, so it is reported as an error instead.
		if ( (cos == 0)|| (cosn == 0)||(u == 0)||(kw == 0)||(hz == 0)) {
			// показать ошибку
			showError();
			return;
		}

		//-----------------------------------------------------
		
		double dw = 0.;
		double var=0;
		double cosf;
		double cosc=0;
		double c1,c2,rd;  //  ёмкость и разрядный резистор
		
		int v=typeSpinner.getSelectedItemPosition();  // компенсация 
		int ed=powerSpinner.getSelectedItemPosition();  // размерность мощности
		int cont=contSpinner.getSelectedItemPosition();  // тип контактора
		
		// The power-factor search in the second mode takes square roots of 1 - cos², so factors
		// above 1 are refused for it.
		if ((v == 1) && ((cos > 1) || (cosn > 1))) {
			showError();
			return;
		}
		
		
		//----------- расчет
		if (ed==0) dw=kw; else dw=0.7457*kw; // опеределилась мощность двигателя в квт
		
		// dw is the power in kW: equal to kw for the first unit and kw × 0.7457 otherwise. Every
		// branch below works from dw.
		switch (v)
		{
		// cosf is tan φ1 − tan φ2, each computed as √(1−c²)/c. Example: cos 0.8 and cosn 0.95 give
		// 0.75 − 0.329 = 0.421, so dw 10 needs var ≈ 4.21 in the units of dw.
		case 0:
			cosf=Math.sqrt(1. - cos * cos) / cos - Math.sqrt(1. - cosn
					* cosn)
					/ cosn;
			var = cosf * dw;
			cosc = 0;
			break;
		case 1:
			//--- проверим допустимые значения
			if ((dw<2)||(dw>5000)) {
				// Outside the 2 to 5000 span of powTable the table is not used. Instead the
				// reactive power comes from the tangent difference at half of dw below 2, or at
				// 0.3 of dw above 5000.
				if (dw < 2) dwScaled=dw*0.5; else
					if (dw >5000) dwScaled=dw*0.3;
				//-----------------------------------
				cosf=Math.sqrt(1. - cos * cos) / cos - Math.sqrt(1. - cosn
						* cosn)
						/ cosn;
				// The empty for loop that follows lowers cosc from 1 in steps of 0.001 until the
				// compensation needed to reach cosc at the full dw no longer exceeds var. cosc
				// thus ends as the highest factor that var reaches, to within 0.001.
				var = cosf * dwScaled;
				// подбор косинуса, достижимого при найденной компенсации
				for (cosc = 1.; !((Math.sqrt(1. - cos * cos) / cos - Math.sqrt(1. - cosc
						* cosc)
						/ cosc) * dw <= var); cosc -= 0.001) {}
			}
			else //---- опеределим из таблицы
			{
				
				cosf=Math.sqrt(1. - cos * cos) / cos - Math.sqrt(1. - cosn
						* cosn)
						/ cosn;
				double varFull = cosf * dw;
				// var becomes the table limit for this contactor and dw, and the next line keeps
				// the full demand when that is smaller, so var = min(varFull, limit). The search
				// after it finds the factor this var reaches.
				var=getCor(cont,dw);
				if (!(varFull>var)) var=varFull;
				// подбор косинуса, достижимого при найденной компенсации
				for (cosc = 1.; !((Math.sqrt(1. - cos * cos) / cos - Math.sqrt(1. - cosc
						* cosc)
						/ cosc) * dw <= var); cosc -= 0.001) {}
			} //-----------------------------------
			break;
		// Any other type position gives no compensation, so var and cosc are 0 and the
		// capacitances come out 0.
		default:
			cosc = 0;
			var = 0;
			break;
		}
		
		if (v==0) {  //  если конденсаторы
			// Only the capacitor mode gets a discharge resistor, (u/1000)² / var × 1E6 × 15.
			// Example: 400 V and var 4.213 give 0.16 / 4.213 × 1E6 × 15 ≈ 569 700.
			double uk = u / 1000.;
			rd = uk * uk / var * Math.pow(10, 6) * 15;  // разрядный резистор
		} else {
			// In the searched mode the reported new factor is the reachable cosc rather than the
			// typed target, and no resistor is given.
			cosn = cosc;
			rd = 0;
		}

	// var is in kilo-units, so 1E9 × var / (2π f U²) yields microfarads. Example: var 4.213 at 50
	// Hz and 400 V gives about 83.8, and c2, shown as three times its value, about 27.9.
	c1=Math.pow(10, 9)*var/(6.28318*hz*(u*u));  // для линейных
	c2=c1/3.;       // для фазных
	//---- сформирвать результат
	resultText.setText(String.format("3 \u0445 %.1f %s ", c2, "\u03bcF"));
	// The display and result[0] both use var × 1000, the value without the kilo prefix.
	resultVarText.setText(Format_SI(var*1000, "VAr"));
	// result follows the order listed at its declaration. The eleventh entry is var / (U/1000 ×
	// √3), e.g. 4.213 / (0.4 × 1.732) ≈ 6.08.
	result = new double[]{var*1000, c1, kw, u, hz, cont, cos, v, rd, cosn,
			var/(u/1000.*Math.sqrt(3.)), ed};
	}

	/**
	 * Only onTextChanged of this TextWatcher does work; the activity is attached as watcher to the
	 * power, voltage and frequency fields.
	 */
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

		//===========
		contentLayout = R.layout.motorup_cos;
		setContentView(R.layout.my_key);
		final Intent iin = getIntent();
		Bundle b = iin.getExtras();
		title = b.getString("title");
        setTitle(title);  //  читали заголовок

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// statePrefs is private to this activity and holds the last inputs, while defaultPrefs
		// only supplies the switch that enables saving them.
		statePrefs = getPreferences(MODE_PRIVATE);
		prefsEditor = statePrefs.edit();

		// Кнопка назад
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new BackButtonListener(this));

		// Кнопка очистки поля ввода
		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new ClearButtonListener(this));

		// Кнопка подробного результата
		moreButton = (Button) findViewById(R.id.button_more);
		// Stays disabled until recalculate gets past its input checks.
		moreButton.setEnabled(false);
		moreButton.setOnClickListener(new MoreButtonListener(this));

		resultText = (TextView) findViewById(R.id.tv_motorcosc_res);
		resultVarText = (TextView) findViewById(R.id.tv_motor_cos_resv);

		// Поле ввода мощности
		kwField = (MyTextEdit) findViewById(R.id.et_motorcos_kw);
		// TYPE_NULL keeps the system soft keyboard from editing the field. The touch and focus
		// listeners are the shared ones inherited from the base activity, and DecimalInputFilter
		// limits what text is accepted.
		kwField.setInputType(InputType.TYPE_NULL);
		kwField.setOnTouchListener(fieldTouchListener);
		kwField.setOnFocusChangeListener(fieldFocusListener);
		kwField.addTextChangedListener(this);
		InputFilter[] filterArravw = new InputFilter[1];
		filterArravw[0] = new DecimalInputFilter();
		kwField.setFilters(filterArravw);

		// Поле ввода кос
		cosField = (MyTextEdit) findViewById(R.id.et_cosmotor_cos);
		cosField.setInputType(InputType.TYPE_NULL);
		cosField.setOnTouchListener(fieldTouchListener);
		cosField.setOnFocusChangeListener(fieldFocusListener);
		InputFilter[] filterArray4 = new InputFilter[1];
		filterArray4[0] = new DecimalInputFilter();
		cosField.setFilters(filterArray4);
		
		
		// Новый кос
		newCosField = (MyTextEdit) findViewById(R.id.et_motorcos_newcos);
		newCosField.setInputType(InputType.TYPE_NULL);
		newCosField.setOnTouchListener(fieldTouchListener);
		newCosField.setOnFocusChangeListener(fieldFocusListener);
		InputFilter[] filterArray5 = new InputFilter[1];
		filterArray5[0] = new DecimalInputFilter();
		newCosField.setFilters(filterArray5);
		
		// Поле ввода напряжения
		voltsField = (MyTextEdit) findViewById(R.id.et_cosmotor_volts);
		voltsField.setInputType(InputType.TYPE_NULL);
		voltsField.setOnTouchListener(fieldTouchListener);
		voltsField.setOnFocusChangeListener(fieldFocusListener);
		voltsField.addTextChangedListener(this);
		InputFilter[] filterArray2 = new InputFilter[1];
		filterArray2[0] = new DecimalInputFilter();
		voltsField.setFilters(filterArray2);

		// Гц
		hzField = (MyTextEdit) findViewById(R.id.et_cosmotor_hz);
		hzField.setInputType(InputType.TYPE_NULL);
		hzField.setOnTouchListener(fieldTouchListener);
		hzField.setOnFocusChangeListener(fieldFocusListener);
		hzField.addTextChangedListener(this);
		InputFilter[] filterArray4x = new InputFilter[1];
		filterArray4x[0] = new DecimalInputFilter();
		hzField.setFilters(filterArray4x);
		
		//--------------------------
		
		typeSpinner = (MyElSpinner) findViewById(R.id.motorupcos_type);
		// The position chosen here becomes v in recalculate: 0 is the capacitor mode, 1 the
		// table-limited mode, and others give no compensation.
		ArrayAdapter adapter3 = new SpinnerArrayAdapter(this,
				getResources()

				.getStringArray(R.array.motor_c_cont));
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter3);
		typeSpinner.setOnItemSelectedListener(new TypeSelectListener(this));
		
		//---------------
		
		powerSpinner = (MyElSpinner) findViewById(R.id.motorcosw_ed);
		ArrayAdapter adapterp2 = new SpinnerArrayAdapter(this,
				getResources()
						.getStringArray(R.array.motor_pow_ed));
		adapterp2
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		powerSpinner.setAdapter(adapterp2);
		powerSpinner.setOnItemSelectedListener(new PowerSelectListener(this));
		
		//----------------
		
		contSpinner = (MyElSpinner) findViewById(R.id.motorcos_ob);
		ArrayAdapter adapteror = new SpinnerArrayAdapter(this,
				getResources()
						.getStringArray(R.array.motor_cont_type));
		adapteror
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		contSpinner.setAdapter(adapteror);
		contSpinner.setOnItemSelectedListener(new ContSelectListener(this));
		
		// добавление ватч`ей
		cosField.addTextChangedListener(new CosTextWatcher(this));
		newCosField.addTextChangedListener(new NewCosTextWatcher(this));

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
			iin.putExtra("Number", 12);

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
			prefsEditor.putInt("sort", typeSpinner.getSelectedItemPosition());
			prefsEditor.putInt("type", contSpinner.getSelectedItemPosition());
			prefsEditor.putInt("ed", powerSpinner.getSelectedItemPosition());
			prefsEditor.putString("hz", hzField.getText().toString());
			prefsEditor.putString("w", kwField.getText().toString());
			prefsEditor.putString("u", voltsField.getText().toString());
			prefsEditor.putString("cos", cosField.getText().toString());
			prefsEditor.putString("ncos", newCosField.getText().toString());

			prefsEditor.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Если запоминание параметров включено, считываем их
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
			typeSpinner.setSelection(statePrefs.getInt("sort", 0));
			powerSpinner.setSelection(statePrefs.getInt("ed", 0));
			contSpinner.setSelection(statePrefs.getInt("type", 0));
			cosField.setText(statePrefs.getString("cos", ""));
			hzField.setText(statePrefs.getString("hz", ""));
			newCosField.setText(statePrefs.getString("ncos", ""));
			kwField.setText(statePrefs.getString("w", ""));
			voltsField.setText(statePrefs.getString("u", ""));
		}
		// On the first start ready is set only after restoring, so the setText calls above don't
		// each trigger a partial recalculation; this call then computes once from the full state.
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
	//========
}
