/*
 * Computes the series resistor and its dissipated power for a chain of LEDs from supply voltage,
 * LED voltage, LED current and LED count, then rounds both up to standard values. Every edit of
 * the four input fields reaches onTextChanged, which either shows an error or runs calculate, and
 * onStart runs calculate once more after restoring values. calculate picks a rounding helper by
 * spinner position, and the two formatters build the two result lines. Inputs, the checkbox and
 * the series choice go to activity-private preferences in onPause and come back in onStart when
 * the global save setting is on.
 */
package buba.electric.mobileelectrician;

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
import android.widget.CheckBox;
import android.widget.TextView;

import buba.electric.mobileelectrician.general.CountInputFilter;
import buba.electric.mobileelectrician.general.DecimalInputFilter;

public class CalcLedResistors extends BaseActivity implements TextWatcher
{
 private Button backButton;
 	private Button clearButton;
 private TextView resistorView = null;
 private TextView powerView = null;
 MyTextEdit inputVoltage;
 MyTextEdit ledVoltage;
 MyTextEdit ledCurrent;
 MyTextEdit ledCount;
 CheckBox ledCheckBox;
 MyElSpinner seriesSpinner = null;
 private SharedPreferences settingsPrefs;
 /**
  * Activity-private store for the saved inputs under keys u, lu, li, count, kf and st; the single
  * editor below is created once and reused by every onPause.
  */
 private SharedPreferences defaultPrefs;
 private SharedPreferences.Editor prefsEditor;
 //стандарт E24:
 private double[] e24Values = new double[] {1.0, 1.1, 1.2, 1.3,
	        1.5, 1.6, 1.8, 2.0, 2.2, 2.4, 2.7, 3.0, 3.3, 3.6, 3.9, 4.3,
	        4.7, 5.1, 5.6, 6.2, 6.8, 7.5, 8.2, 9.1};
 //стандарт E12:
 private double[] e12Values = new double[] {1.0, 1.2, 1.5,
	        1.8, 2.2, 2.7, 3.3, 3.9, 4.7, 5.6, 6.8, 8.2};
 //стандартные мощности резисторов, Вт
 private double[] decadeValues = new double[] {0.01, 0.025, 0.05, 0.125, 0.25,
	     0.5, 1, 2, 5, 10};
 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
 super.onCreate(savedInstanceState);
 contentLayoutId = R.layout.calc_led_res;
 setContentView(R.layout.my_key);
 Bundle extras = getIntent().getExtras();
 String name = extras.getString("title");//принимаем заголовок из интента
 setTitle(name);//устанавливаем заголовок экрана
  //ПРЕФЕРНСЫ
 settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
 defaultPrefs = getPreferences(MODE_PRIVATE);
 prefsEditor = defaultPrefs.edit();
  //КНОПКИ
 backButton = (Button) findViewById(R.id.button_back);
 backButton.setOnClickListener(new BackButtonListener(this));
 clearButton = (Button) findViewById(R.id.button_clear);//кнопка "Очистить"
 clearButton.setOnClickListener(new ClearButtonListener(this));
 //TEXTEDIT:
 resistorView = (TextView) findViewById(R.id.led_output_res);
 powerView = (TextView) findViewById(R.id.led_output_res_st);
 inputVoltage = (MyTextEdit) findViewById(R.id.led_in_u);
 // Input type 0 is InputType.TYPE_NULL, so the platform soft keyboard is not offered for this
 // field; the same setup repeats for the other three inputs.
 inputVoltage.setInputType(0);
 inputVoltage.setOnTouchListener(touchListener);
 inputVoltage.setOnFocusChangeListener(focusListener);
 inputVoltage.addTextChangedListener(this);
 inputVoltage.setFilters(new InputFilter[] { new DecimalInputFilter() });
 ledVoltage = (MyTextEdit) findViewById(R.id.led_led_u);
 ledVoltage.setInputType(0);
 ledVoltage.setOnTouchListener(touchListener);
 ledVoltage.setOnFocusChangeListener(focusListener);
 ledVoltage.addTextChangedListener(this);
 ledVoltage.setFilters(new InputFilter[] { new DecimalInputFilter() });
 ledCurrent = (MyTextEdit) findViewById(R.id.led_led_i);
 ledCurrent.setInputType(0);
 ledCurrent.setOnTouchListener(touchListener);
 ledCurrent.setOnFocusChangeListener(focusListener);
 ledCurrent.addTextChangedListener(this);
 ledCurrent.setFilters(new InputFilter[] { new DecimalInputFilter() });
 ledCount = (MyTextEdit) findViewById(R.id.led_led_count);
 ledCount.setInputType(0);
 ledCount.setOnTouchListener(touchListener);
 ledCount.setOnFocusChangeListener(focusListener);
 ledCount.addTextChangedListener(this);
 ledCount.setFilters(new InputFilter[] { new CountInputFilter() });
 //FLAG:
 ledCheckBox = (CheckBox) findViewById(R.id.led_k_r);
   ledCheckBox.setOnClickListener(new FlagCheckListener(this));
 //SPINNER:
  seriesSpinner = (MyElSpinner) findViewById(R.id.spin_led_st);
  String[] data = getResources().getStringArray(R.array.led_st_res);//выводим массив стандартных рядов
  SpinnerArrayAdapter ledResAdapter = new SpinnerArrayAdapter(this, data);
  ledResAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  seriesSpinner.setAdapter(ledResAdapter);
   seriesSpinner.setOnItemSelectedListener(new SpinnerListener(this));
 //PREFERENCES:
 if (!settingsPrefs.getBoolean("checkbox_vsd_preference", false)) //если чекбокс сохранения значений настройках выключен
	{  
	 // Without saving enabled, the form starts with empty numbers, a count of 1, the 0.75 current
	 // factor off and spinner position 1, which calculate maps to the 24-value series.
	 inputVoltage.setText("");
	 ledVoltage.setText("");
	 ledCurrent.setText("");
	 ledCount.setText("1");
	 ledCheckBox.setChecked(false);
	 seriesSpinner.setSelection(1);
	 
	}
 }
 public void afterTextChanged(Editable s) 
 {
 }


 public void beforeTextChanged(CharSequence s, int start, int count, int after) 
 {
 }


 /**
  * s is only the edited field's text, so an empty or lone "." there shows error 0, while the other
  * fields are checked inside calculate.
  */
 public void onTextChanged(CharSequence s, int start, int before, int count)
 {
	 if( ("".equals(s.toString())) || (".".equals(s.toString())) )//если строка не содержит символов, то очищаем выходные данные
	   {
		 showError(0);
	    }
	    else
	    {
	 calculate();//вычисляем
	    }
 }
 @Override
 //В нем с помощью деффлятора указываем ресурс меню,
 //склеиваем файл ресурса с объектом Menu
 public boolean onCreateOptionsMenu(Menu menu) 
 {//получаем объект деффлятор
 MenuInflater inflater = getMenuInflater();
 //и заполняем меню из ресурса help_menu
 inflater.inflate(R.menu.help_menu, menu);
 return true;
 }


 /**
  * Any parse failure or non-positive input shows error 0. Current is multiplied by 0.75 when the
  * checkbox is on and divided by 1000, so it is taken in milliamps. Example: 12 V supply, 2 V LED,
  * 3 LEDs, 20 mA, box off gives S = (12 - 6) / 0.02 = 300 and power = 20 * 6 / 1000 = 0.12.
  */
 final void calculate()//метод вычисления        
 {
  double U_pit; //напряжение питания
  double U_led; //рабочее напряжение светодиода
  double led_dc; //ток через светодиод
  double N; //количество светодиодов
  double power, I, S;
  double st = 1.0;//стандартизированное значение для 1 ресистора
  try {
	   U_pit = Double.parseDouble(inputVoltage.getText().toString());
	   U_led = Double.parseDouble(ledVoltage.getText().toString());
	   led_dc = Double.parseDouble(ledCurrent.getText().toString());
	   N = Double.parseDouble(ledCount.getText().toString());
	  } catch (Exception e){ showError(0); return;}
  if ((U_pit <= 0) || (U_led <= 0) || (led_dc <= 0)|| (N <= 0))
  {
	  showError(0);
  }
  else 
  {
   if (ledCheckBox.isChecked()) {I = 0.75;} else {I = 1.0;}
   S = (U_pit - U_led*N)/((led_dc*I)/1000);
   // A supply not above N times the LED voltage gives S <= 0 and shows error 1 instead of a
   // result.
   if (S <= 0)
   {
	   showError(1);
   }
   else
   {
	//Рассеиваемая мощность на ресисторе:
    power = I * led_dc * (U_pit - U_led*N)/1000;
    // Each position first lowers S by its tolerance (10, 5, 2, 1 or 0.5 percent) and then rounds
    // up into the series; for S = 300 with position 1 this gives 285, which becomes 300. Any other
    // position leaves st at 1.0.
    switch (seriesSpinner.getSelectedItemPosition()){
    case 0: st = nearestSeriesValue(S - S*0.1, 12); break;
    case 1: st = nearestSeriesValue(S - S*0.05, 24); break;
    case 2: st = nearestPreferredValue(S - S*0.02, 48); break;
    case 3: st = nearestPreferredValue(S - S*0.01, 96); break;
    case 4: st = nearestPreferredValue(S - S*0.005, 192); break;
 }//end of switch
    // For 0.12 the first table entry at or above it is 0.125.
    double stPower = nearestDecadeValue(power);//стандартизируем мощность
 //выводим результат:
    resistorView.setText(formatWithPrefix(S, "\u03A9") + "|" + formatWithPrefix(power, "W"));
    // For the worked example the exact line reads "300.00 Ω|120.00 mW" and this line "300 Ω|0.125
    // W".
    powerView.setText(formatResistance(st, "\u03A9") + "|" + String.valueOf(stPower) + " W");
   }
  }
 }//end of calc()
 /**
  * Returns the first entry at or above value. On a pass where the entry is still below value and
  * min is unset, min becomes ceil(value); that is kept only if no entry reaches value, so 12.3 W
  * gives 13.0.
  */
 private double nearestDecadeValue(double value) {
	  double min = 0.0;
	  for (int i = 0; i < decadeValues.length; i++) {
	   if (decadeValues[i] >= value) {
	    min = decadeValues[i];
	    break;
	   }
	   if (min == 0.0) {
	    min = Math.ceil(value);
	   }
	  }
	  return min;
	 }
 //E48, E96, E192
	 private double nearestPreferredValue(double value, int numberOfDivisionsByDecade) {
		  // Divides by ten until value is at most the series' top value, takes the first 10^(i/n)
		  // at or above it and multiplies back. With 48 steps, 285 becomes 2.85 with multiplier
		  // 100; 10^(22/48) is about 2.87, so the result is about 287. A value below 1 is not
		  // scaled up and yields 1.0.
		  double min = 0.0;
		  double multiplier = 1.0;
		  double limit = 0.0;

		  switch (numberOfDivisionsByDecade) {
		  case 48:
		   limit = 9.53;
		   break;
		  case 96:
		   limit = 9.76;
		   break;
		  case 192:
		   limit = 9.88;
		   break;
		  }

		  while (value > limit) {
		   value = value / 10.0;
		   multiplier *= 10.0;
		  }

		  for (int i = 0; i < numberOfDivisionsByDecade; i++) {
		   double factor = Math.pow(10.0, ((double) i) / ((double) numberOfDivisionsByDecade));
		   if (factor >= value) {
		    min = factor;
		    break;
		   }
		  }

		  min = min * multiplier;
		  return min;
		 }
  //E24, E12
	 private double nearestSeriesValue(double value, int numberOfDivisionsByDecade) {
		  // Same scaling as nearestPreferredValue, but over the fixed E24 or E12 table. For E12
		  // and S = 500: 450 scales to 4.5 with multiplier 100, the first entry at or above it is
		  // 4.7, giving 470.
		  int idx = 0;
		  double min = 0.0;
		  double multiplier = 1.0;
		  double limit = 0.0;
		  double[] values = new double[] {};

		  switch (numberOfDivisionsByDecade) {
		  case 24:
		   limit = 9.1;
		   values = e24Values;
		   break;
		  case 12:
		   limit = 8.2;
		   values = e12Values;
		   break;
		  }

		  while (value > limit) {
		   value = value / 10.0;
		   multiplier *= 10.0;
		  }

		  while (idx < values.length) {
		   if (values[idx] >= value) {
		    min = values[idx];
		    break;
		   }
		   idx++;
		  }

		  min = min * multiplier;
		  return min;
		 }
  /**
   * Values from 1 to below 1000 keep the bare unit and all get two decimals, so 0.12 W prints as
   * 120.00 mW.
   */
  private String formatWithPrefix(double value, String unit) {
	  String prefixUnit = unit;

	  if (value >= 1000000.0) {
	   value = value / 1000000.0;
	   prefixUnit = "M" + prefixUnit;
	  } else if (value >= 1000.0) {
	   value = value / 1000.0;
	   prefixUnit = "k" + prefixUnit;
	  } else if (value < 1.0) {
	   value = value * 1000.0;
	   prefixUnit = "m" + prefixUnit;
	  }

	  return String.format("%.2f %s", value, prefixUnit);
	 }

	 /**
	  * Decimals shrink as the scaled number grows: above 100 none, above 10 one, otherwise two, so
	  * exactly 10 or 100 keeps two; 470 prints as 470 Ω.
	  */
	 private String formatResistance(double value, String unit) {
	  String prefixUnit = unit;

	  if (value >= 1000000.0) {
	   value = value / 1000000.0;
	   prefixUnit = "M" + prefixUnit;
	  } else if (value >= 1000.0) {
	   value = value / 1000.0;
	   prefixUnit = "k" + prefixUnit;
	  } else if (value < 1.0) {
	   value = value * 1000.0;
	   prefixUnit = "m" + prefixUnit;
	  }

	  String formattingString;
	  if ((value > 100.0) && (value < 1000.0)) {
	   formattingString = "%.0f %s";
	  } else if ((value > 10.0) && (value < 100.0)) {
	   formattingString = "%.1f %s";
	  } else {
	   formattingString = "%.2f %s";
	  }

	  return String.format(formattingString, value, prefixUnit);
	 }
 @Override
 public boolean onOptionsItemSelected(MenuItem item) 
 {
 switch (item.getItemId()) 
 {
 case R.id.helpmi://для помощи
 Intent intent = new Intent();
 intent.setClass(this, HelpMi.class);
 intent.putExtra("Number", 8);
 startActivity(intent);
 return true;
 default:
 return super.onOptionsItemSelected(item);
 }
 }
 /**
  * Code 0 shows the generic error and 1 the LED resistor message; another code leaves that text
  * unchanged, while the power view is cleared in every case.
  */
 private void showError(int e)
 {
  if (e == 0 ) {resistorView.setText(getResources().getString(R.string.error));} 
  else {if (e == 1) {resistorView.setText(getResources().getString(R.string.led_res_err));}}
  powerView.setText("");
 }
 @Override
 protected void onPause()
 {
 super.onPause();
 if (settingsPrefs.getBoolean("checkbox_vsd_preference", false)) //если чекбокс сохранения настроек включен
 {
  //кладем в приложение необходимые  для сохранения значения
  prefsEditor.putString("u", inputVoltage.getText().toString());
  prefsEditor.putString("lu", ledVoltage.getText().toString());
  prefsEditor.putString("li", ledCurrent.getText().toString());
  prefsEditor.putString("count", ledCount.getText().toString());
  prefsEditor.putBoolean("kf", ledCheckBox.isChecked());
  prefsEditor.putInt("st", seriesSpinner.getSelectedItemPosition());
  // commit writes synchronously, so the values are stored before the activity moves on.
  prefsEditor.commit();
 }
 }//конец onPause
 @Override
 protected void onStart()
 {
 super.onStart();
 //читаем настройки
 if (settingsPrefs.getBoolean("checkbox_vsd_preference", false)) //если чекбокс сохранения настроек включен
 {
  inputVoltage.setText(defaultPrefs.getString("u", ""));
  ledVoltage.setText(defaultPrefs.getString("lu", ""));
  ledCurrent.setText(defaultPrefs.getString("li", ""));
  ledCount.setText(defaultPrefs.getString("count", "1"));//count
  ledCheckBox.setChecked(defaultPrefs.getBoolean("kf", false));
  int st = defaultPrefs.getInt("st", 1);//спинер
  seriesSpinner.setSelection(st);
  
 }
 // Restored text already fires onTextChanged, but this call also covers the case where nothing was
 // restored, where empty fields show error 0.
 calculate();
 }//конец onStart()
}//конец класса
