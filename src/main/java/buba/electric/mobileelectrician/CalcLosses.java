/*
 * Computes the percentage voltage loss along a cable plus the volts lost and remaining, from
 * current, power, voltage, power factor, length, temperature, conductor material, current type and
 * cross-section. updateResults does the work through LossCalculator; it is called from this
 * activity's own TextWatcher on the temperature and length fields and from onStart, while the
 * other inputs get separate watcher and listener objects. It does nothing until allInitDone is set
 * at the end of the first onStart. Inputs and selections are saved in onPause and restored in
 * onStart when the global save setting is on, and cable resistance and rated temperature are
 * re-read from global settings on each onStart.
 */
package buba.electric.mobileelectrician;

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
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import buba.electric.mobileelectrician.general.CableSections;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.LossCalculator;

public class CalcLosses extends BaseActivity implements TextWatcher 
{
	private Button backButton;
	MyElSpinner materialSpinner = null;
	MyElSpinner currentSortSpinner = null;
	MyElSpinner sectionSpinner = null;
	MyTextEdit et_cos = null;
	MyTextEdit et_len = null;
	MyTextEdit et_v = null;
	MyTextEdit et_p = null;
	MyTextEdit et_i = null;
	MyTextEdit et_t = null;
	RadioButton rb_i = null;
	RadioButton rb_p = null;
	private TextView lossResultView;
	private TextView lossVoltageView;
	private TextView voltageDropView;
	/**
	 * Mode flags for the current and power formulas; onStart sets them from the saved radio states
	 * rbi and rbp, defaulting to current mode.
	 */
	boolean current = true;//формула с i
	boolean power = false;//формула с p
	private SharedPreferences settingsPrefs;
	private SharedPreferences statePrefs;
	private SharedPreferences.Editor editor;
	/**
	 * Stays false until the end of the first onStart, so text set while fields are being restored
	 * cannot run updateResults on a half-filled form; it is never reset afterwards.
	 */
	private boolean allInitDone = false;//булевская переменная, ней в начале значение лож
	//то есть значение, определяющее завершение инициализации
	String info_inp_losses = "";
	/**
	 * Its sections array fills the cross-section spinner as strings, which updateResults parses
	 * back into numbers.
	 */
	private CableSections lenSectionKit = new CableSections();
	private LossCalculator losses = new LossCalculator();
	//значение по умолчанию, из настроек читается в onStart():
	private double CABLE_R0 = 0.08;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	super.onCreate(savedInstanceState);
	contentLayoutId = R.layout.calc_losses;//layout калькулятора для базового класса
	setContentView(R.layout.my_key);
	setTitle(getResources().getString(R.string.loss_name));
	 //ПРЕФЕРНСЫ:
	 settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	 statePrefs = getPreferences(MODE_PRIVATE);
	 editor = statePrefs.edit();
	 //1.нажатие кнопки "очистить"
	 Button clearButton = (Button) findViewById(R.id.button_clear);
	 clearButton.setOnClickListener(new LossClearListener(this));
	 
	//2.Кнопка назад:
	 backButton = (Button) findViewById(R.id.button_back);
	 backButton.setOnClickListener(new LossBackListener(this));
	 
	 //3.Поле ввода cosфи
	 et_cos = (MyTextEdit) findViewById(R.id.et_loss_cos);
	 // TYPE_NULL keeps the platform soft keyboard off this field, as for every input here.
	 et_cos.setInputType(InputType.TYPE_NULL);
	 et_cos.setOnTouchListener(touchListener);
	 et_cos.setOnFocusChangeListener(focusListener);
	 //4.Поле ввода напряжения
	 et_v = (MyTextEdit) findViewById(R.id.et_loss_u);
	 et_v.setInputType(InputType.TYPE_NULL);
	 et_v.setOnTouchListener(touchListener);
	 et_v.setOnFocusChangeListener(focusListener);
	 //5.Поле ввода температуры среды
	 et_t = (MyTextEdit) findViewById(R.id.et_loss_t);
	 et_t.setInputType(InputType.TYPE_NULL);
	 et_t.setOnTouchListener(touchListener);
	 et_t.setOnFocusChangeListener(focusListener);
	 // Only temperature and length use this activity as watcher; power factor, voltage, current
	 // and power get their own watcher objects further down.
	 et_t.addTextChangedListener(this);
	 //6.Поле ввода тока нагрузки
	 et_i = (MyTextEdit) findViewById(R.id.et_loss_i);
	 et_i.setInputType(InputType.TYPE_NULL);
	 et_i.setOnTouchListener(touchListener);
	 et_i.setOnFocusChangeListener(focusListener);
	 //7.Поле ввода длины кабеля
	 et_len = (MyTextEdit) findViewById(R.id.et_loss_l);
	 et_len.setInputType(InputType.TYPE_NULL);
	 et_len.setOnTouchListener(touchListener);
	 et_len.setOnFocusChangeListener(focusListener);
	 et_len.addTextChangedListener(this);
	 //8.Поле ввода мощности нагрузки
	 et_p = (MyTextEdit) findViewById(R.id.et_loss_p);
	 et_p.setInputType(InputType.TYPE_NULL);
	 et_p.setOnTouchListener(touchListener);
	 et_p.setOnFocusChangeListener(focusListener);
	 //поля вывода результатов
	 lossResultView = (TextView) findViewById(R.id.tv_loss_pr);
	 lossVoltageView = (TextView) findViewById(R.id.tv_lossv);
	 voltageDropView = (TextView) findViewById(R.id.tv_lossv1);
	 //5.спиннер выбора материала провода
	  materialSpinner = (MyElSpinner) findViewById(R.id.spin_loss_mat);
	 //2.2 если чекбокс сохранения настроек выключен
	 if (!settingsPrefs.getBoolean("checkbox_vsd_preference", false) ) 
	  {  
		 // Without saving, the form starts empty with the power field disabled and unable to take
		 // focus.
		 et_cos.setText("");
		 et_v.setText("");
		 et_t.setText("");
		 et_i.setText("");
		 et_len.setText("");
		 et_p.setEnabled(false);
		 et_p.setFocusable(false);
		 et_p.setFocusableInTouchMode(false);
		
	  }
	  String[] data = getResources().getStringArray(R.array.pye_select_mat);//выводим массив материалов проводов  
	  SpinnerArrayAdapter matAdapter = new SpinnerArrayAdapter(this, data);
	  matAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	  materialSpinner.setAdapter(matAdapter);
	  materialSpinner.setOnItemSelectedListener(new MaterialSpinnerListener(this));
	  
	  currentSortSpinner = (MyElSpinner) findViewById(R.id.spin_loss_sort_of_current);
	  String[] sort = getResources().getStringArray(R.array.sort_of_current);//выводим массив видов тока  
	  SpinnerArrayAdapter sortAdapter = new SpinnerArrayAdapter(this, sort);
	  sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	  currentSortSpinner.setAdapter(sortAdapter);
	  currentSortSpinner.setOnItemSelectedListener(new CurrentSortSpinnerListener(this));
	  //8.спинер выбора площади сечения
	  sectionSpinner = (MyElSpinner) findViewById(R.id.spin_loss_s);
	  List<String> list = new ArrayList<String>();
	  for (int i = 0; i < lenSectionKit.sections.length; i++) {
		  list.add(String.valueOf(lenSectionKit.sections[i]));
		  }
	  SpinnerArrayAdapter sAdapter = new SpinnerArrayAdapter(this, list);
	  sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	  sectionSpinner.setAdapter(sAdapter);
	  sectionSpinner.setOnItemSelectedListener(new SectionSpinnerListener(this));
	  //радио-кнопки
	  //i:
	  rb_i = (RadioButton) findViewById(R.id.rb_loss_i);
	  rb_i.setOnClickListener(new CurrentRadioListener(this));
	  //P:
	  rb_p = (RadioButton) findViewById(R.id.rb_loss_p);
	  rb_p.setOnClickListener(new PowerRadioListener(this));
	  //TextWatcher'ы
	  et_cos.addTextChangedListener(new CosTextWatcher(this));
	  et_v.addTextChangedListener(new VoltageTextWatcher(this));
	  et_i.addTextChangedListener(new CurrentTextWatcher(this));
	  et_p.addTextChangedListener(new PowerTextWatcher(this));
	  et_len.setFilters(new InputFilter[] { new DecimalInputFilter() });
	  et_p.setFilters(new InputFilter[] { new DecimalInputFilter() });
	  et_v.setFilters(new InputFilter[] { new DecimalInputFilter() });
	  et_i.setFilters(new InputFilter[] { new DecimalInputFilter() });
	  et_cos.setFilters(new InputFilter[] { new DecimalInputFilter() });
	  et_t.setFilters(new InputFilter[] { new DecimalInputFilter() });
	}//конец onCreate
	/**
	 * A parse failure returns 0 without a message, non-positive current or voltage returns 0, and
	 * a zero power factor returns 0 and also shows error 0. Current-type positions 0 and 1 use
	 * loadByCurrent and any other position the polyphase variant, always with phase 1.
	 */
	private double lossByCurrent(String str_p){
		  
		  //Исходные данные
		  double i;   // ток кабеля
		  double CosF; // сos (фи)
		  double phase = 1; // число фаз
		  double u;    // напряжение кабеля на концах
		  
		  double res = 0;
		  
		  //получаем данннные из окошек:
		  try {
			  i = Double.parseDouble(et_i.getText().toString());
			  u = Double.parseDouble(et_v.getText().toString());
			   CosF = Double.parseDouble(et_cos.getText().toString());
			  } catch (Exception e){ return res; }
		  if ((i <= 0) || (u <= 0)) {res = 0.0;}
		  else
		  {
			  if (CosF == 0)
				  {
				   res = 0.0;
				   showError(0);
				  }//конец if cosf
		    else
		    {
		     switch (currentSortSpinner.getSelectedItemPosition())
		    	  {
		           case 0: res = losses.loadByCurrent(i, CosF, phase, u);
		           break;
		           case 1: res = losses.loadByCurrent(i, CosF, phase, u);
		           break;
		           default: res = losses.loadByCurrentPolyphase(i, CosF, phase, u);
		          }//конец switch
		     }//конец если с не ноль
		    }//конец если ток или напряжение не ноль
		    return res;
		 
	 }	
	 
	 /**
	  * Codes 0, 1 and 2 choose the message for the main view; any other code leaves that text
	  * unchanged. The two voltage views are cleared in every case.
	  */
	 private void showError(int error) {
		  if (error == 0) {
		   lossResultView.setText(getResources().getString(R.string.error));
		  }
		  else{
		  if (error == 1) {
		  lossResultView.setText(getResources().getString(R.string.error1));//берем значения из ресурсов по ключу
		  }
		 else
		 { 
			 if (error == 2) {
		  lossResultView.setText(getResources().getString(R.string.errloss));
			 }
		  }
		  }
		  lossVoltageView.setText("");
		  voltageDropView.setText("");
		 }
	 
	 
	/**
	 * Same pattern as lossByCurrent, but the power comes from str_p instead of a field; a parse
	 * failure or non-positive power or voltage returns 0, and a zero power factor also shows error
	 * 0.
	 */
	final double lossByPower(String str_p)
	{
	  double poss = 0;       // мощность нагрузки
	  
	  //Исходные данные
	  double u;   // напряжение кабеля на концах
	  double CosF; // сos (фи)
	  double res = 0;
	  { try {
		  poss = Double.parseDouble(str_p);
		  u = Double.parseDouble(et_v.getText().toString());
		   CosF = Double.parseDouble(et_cos.getText().toString());
		  } catch (Exception e){ return res; }
	  if ((poss <= 0) || (u <= 0)) {res = 0.0;}
	  else
	  {
		 if (CosF == 0)
		  {
		   res = 0.0;
		   showError(0);
		  }
	     else
	    {
		
	      switch (currentSortSpinner.getSelectedItemPosition())
	    	  {
               case 0:   res = losses.loadByPower(poss, CosF, 1, u);//Используем переменную из списка
		       break;
               case 1: res = losses.loadByPower(poss, CosF, 1, u);//Используем переменную из списка
               break;
               default:  res = losses.loadByPowerPolyphase(poss, CosF, 1, u);
	    	  }//switch
	    }
	  }
	}
	return res;
	}
	/**
	 * Reads all six fields, so both current and power need numbers whichever mode is chosen; any
	 * empty or non-numeric field shows error 0. A disabled power field holding a non-positive
	 * value shows error 1; otherwise current, power, voltage, power factor and length must all be
	 * positive, while temperature may be any number.
	 */
	final void updateResults()//метод вычисления        
	{
	 if (allInitDone)//считаем только после завершения инициализации
	 {
	 //Исходные данные
	  double i;   // ток кабеля
	  double u;   // напряжение кабеля на концах
	  double s;//площадь сечения кабеля
	  double poss; // мощность кабеля
	  double t;//температура проводника
	  double CosF; // сos (фи)
	  double res;
	  double l;    // длина кабеля
	  try {
		  i = Double.parseDouble(et_i.getText().toString());
		  poss = Double.parseDouble(et_p.getText().toString());
		  u = Double.parseDouble(et_v.getText().toString());
		  t = Double.parseDouble(et_t.getText().toString());
		  CosF = Double.parseDouble(et_cos.getText().toString());
		  l = Double.parseDouble(et_len.getText().toString());
		  } catch (Exception e){ showError(0); return;}
	  if ((poss <= 0) && (et_p.isEnabled() != true)) {showError(1);}
	  else {if ((i <= 0) || (poss <= 0) || (u <= 0)|| (CosF <= 0)|| (l <= 0))
	  {
		  showError(0);
	  }
	  else
	  {
		//получаем данные из списков:
		int number_material = materialSpinner.getSelectedItemPosition();
		int number_of_current =  currentSortSpinner.getSelectedItemPosition();
		// Parsing the selected spinner text works because the adapter holds String.valueOf of each
		// sections entry.
		s =  Double.parseDouble((String) sectionSpinner.getAdapter().getItem(sectionSpinner.getSelectedItemPosition()));
		// The temperature and material position go to getUdRez; current-type position 0 then uses
		// voltageLoss and any other position voltageLossAc, both with CABLE_R0.
		double udRez = losses.getUdRez(t, number_material);
		if (number_of_current == 0)
		{			
			res = losses.voltageLoss(i, l, udRez, u, s, CosF, CABLE_R0);
		}
		else
		{
			res = losses.voltageLossAc(i, l, udRez, u, s, CosF, CABLE_R0);
		}
		// res is a percentage of u; above 100 shows error 2 instead of results.
		if (res > 100)
		{
			showError(2);
		}
		else
		{
		String result = String.format("%.2f %s", res, "%");// вывод как есть
		lossResultView.setText(result);
		// Volts lost, then volts left: u = 230 and res = 2.5 print 5.75 v and 224.25 v.
		result = String.format("%.2f v", u/100.0*res);
		lossVoltageView.setText(result);
		result = String.format("%.2f v", u-(res*(u/100.0)));
		voltageDropView.setText(result);
		}
	  }//выбор режима if
	}//конец if
	 }
	}//конец updateResults()
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {//получаем объект деффлятор
	 MenuInflater inflater = getMenuInflater();
	 //и заполняем меню из ресурса all_menu
	 inflater.inflate(R.menu.all_menu, menu);
	 return true;
	 }
    @Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
	 switch (item.getItemId()) 
	 {
	 case R.id.helpmi://для помощи
	 Intent intent = new Intent();
	 intent.setClass(this, HelpMi.class);
	 intent.putExtra("Number", 19);
	 startActivity(intent);
	 return true;
	 // New cable resistance and rated temperature chosen here take effect when onStart runs again
	 // on return to this screen.
	 case R.id.ref://для настроек
	 Intent i = new Intent();
	 i.setClass(this, ElPreferences.class);
	 startActivity(i);
	 return true;
	 default:
	 return super.onOptionsItemSelected(item);
	 }
	 }
	/**
	 * Stores the radio states, spinner positions and six texts only when the global save setting
	 * is on; commit writes them before returning.
	 */
	@Override
	 protected void onPause()
	 {
	 super.onPause();
	 if (settingsPrefs.getBoolean("checkbox_vsd_preference", false)) //если чекбокс сохранения настроек включен
	 {	  
	  //кладем в приложение необходимые  для сохранения значения
	  editor.putBoolean("rbi", rb_i.isChecked());
	  editor.putBoolean("rbp", rb_p.isChecked());
	  editor.putInt("mat", materialSpinner.getSelectedItemPosition());
	  editor.putInt("sort", currentSortSpinner.getSelectedItemPosition());
	  editor.putInt("sec", sectionSpinner.getSelectedItemPosition());
	  editor.putString("i", et_i.getText().toString());
	  editor.putString("p", et_p.getText().toString());
	  editor.putString("u", et_v.getText().toString());
	  editor.putString("cos", et_cos.getText().toString());
	  editor.putString("len", et_len.getText().toString());
	  editor.putString("t", et_t.getText().toString());
	  editor.commit();
	  }//if (settingsPrefs
	  }//конец onPause
	
	@Override
	 protected void onStart()
	 {
	 super.onStart();
     try {
		  // Cable resistance defaults to 0.08 when the setting is absent and becomes 0 when its
		  // text is not a number; it feeds both loss formulas.
		  CABLE_R0 = Double.parseDouble(settingsPrefs.getString("cable_r_preference", "0.08"));
		  } catch (Exception e) {CABLE_R0 = 0;}
	 // Rated temperature comes from listr_preference with default text 70 and reaches
	 // LossCalculator before any result is computed below.
	 losses.setRatedTemperature(Double.parseDouble(settingsPrefs.getString("listr_preference", "70")));
	 //читаем настройки
	 if (settingsPrefs.getBoolean("checkbox_vsd_preference", false)) //если чекбокс сохранения настроек включен
	    {
		// Each radio state also sets its field's enabled and focus state, so only the field of the
		// chosen mode is editable after restoring.
		current = statePrefs.getBoolean("rbi", true);
		power = statePrefs.getBoolean("rbp", false);
		materialSpinner.setSelection(statePrefs.getInt("mat", 0));
		currentSortSpinner.setSelection(statePrefs.getInt("sort", 0));
		sectionSpinner.setSelection(statePrefs.getInt("sec", 0));
		et_t.setText(statePrefs.getString("t", ""));
		rb_p.setChecked(statePrefs.getBoolean("rbp", false));
		et_p.setEnabled(statePrefs.getBoolean("rbp", false));
		et_p.setFocusable(statePrefs.getBoolean("rbp", false));
		et_p.setFocusableInTouchMode(statePrefs.getBoolean("rbp", false));
		rb_i.setChecked(statePrefs.getBoolean("rbi", true));
		et_i.setEnabled(statePrefs.getBoolean("rbi", true));
		et_i.setFocusable(statePrefs.getBoolean("rbi", true));
		et_i.setFocusableInTouchMode(statePrefs.getBoolean("rbi", true));
		et_cos.setText(statePrefs.getString("cos", ""));
		et_len.setText(statePrefs.getString("len", ""));
		et_i.setText(statePrefs.getString("i", ""));
		et_p.setText(statePrefs.getString("p", ""));
		et_v.setText(statePrefs.getString("u", ""));
	  }
	 // Only from here on may updateResults run; the call below draws the result once for the
	 // restored form.
	 allInitDone = true;//устанавливаем, что инициализация завершена
	 updateResults();
	 }
	 public void afterTextChanged(Editable s){}
	 public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	 /**
	  * Fired for temperature and length; an empty or lone "." in the edited field shows error 0,
	  * even before initialization ends, while any other text goes to updateResults.
	  */
	 public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if( ("".equals(s.toString())) || (".".equals(s.toString())) )//если строка не содержит символов, то очищаем выходные данные
	   {
		showError(0);
	    }
	    else
	    {
		updateResults();
	    }
	}
	 
}//конец класса
