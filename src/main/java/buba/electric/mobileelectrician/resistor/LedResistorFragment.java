/*
 * Computes a series resistor for a string of LEDs from supply voltage, LED forward voltage, LED
 * current in milliamps and LED count, and shows both the exact resistance and power and a rounded
 * standard resistor and power rating. Every text edit, checkbox toggle and spinner change goes
 * through recalculate, which either fills the two result views or hands off to focusInputByTag to
 * show an error state. onActivityCreated binds the views and listeners, onStart restores the saved
 * inputs from SharedPreferences, and onPause writes them back under the same keys. The "more"
 * button turns the current inputs and results into an HTML report and passes it to a comment
 * screen.
 */
package buba.electric.mobileelectrician.resistor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The fragment registers itself as the TextWatcher on all four input fields, so any change in one
 * of them reaches onTextChanged.
 */
public class LedResistorFragment extends ElectricKeyboardFragment implements TextWatcher{

	// keys with values for shared preferences
	private SharedPreferences prefs;

	// whether the 0.75 current factor is applied
	private boolean kFactorOn = false;

	// fields for calculation result(temporary)
	private TextView resultResView = null;

	// standard value output
	private TextView resultStdView = null;
	

	/**
	 * Position selects the rounding series in recalculate: 0 is E12 at 10%, 1 is E24 at 5%, 2, 3
	 * and 4 are the 48-, 96- and 192-step series at 2%, 1% and 0.5%.
	 */
	private ElMySpinner standardSpinner = null;
	/**
	 * Position 0 stands for a custom LED; positions 1 to 10 load preset forward voltage and
	 * current in fillPresetValues.
	 */
	ElMySpinner ledSelectSpinner;
	
	//layout elements
	private InputError errorBar;
	/**
	 * Enabled only while a valid result is shown; focusInputByTag disables it.
	 */
	private Button moreButton;
	private ElMyEdit inputVoltageEdit;
	private ElMyEdit ledVoltageEdit;
	private ElMyEdit ledCurrentEdit;
	private ElMyEdit ledCountEdit;
	private ImageView kFactorToggle;
	
	// use to determine three pane layout
	private boolean hasThreePanes = false;

	// E24 and E12 standard resistor series
	private double e24Values[] = { 1, 1.1, 1.2, 1.3, 1.5, 1.6, 1.8, 2, 2.2, 2.4, 2.7, 3, 3.3, 3.6, 3.9, 4.3, 4.7, 5.1, 5.6, 6.2,
			6.8, 7.5, 8.2, 9.1 };
	/**
	 * Both E tables hold one decade in ascending order, and findStandardValue depends on that
	 * order to return the first entry not below the target.
	 */
	private double e12Values[] = { 1, 1.2, 1.5, 1.8, 2.2, 2.7, 3.3, 3.9, 4.7, 5.6, 6.8, 8.2 };

	// standard resistor power ratings
	private double decadeValues[] = { 0.01, 0.025, 0.05, 0.125, 0.25, 0.5, 1, 2, 5, 10 };

	/**
	 * Indexed by the LED spinner position, so it must keep the same length and order as the
	 * led_title array; entry 0 belongs to the custom position.
	 */
	int[] ledImages = {0,R.drawable.yellow_led,R.drawable.green_led,R.drawable.red_led,R.drawable.blue_led,R.drawable.yellow_led,R.drawable.green_led,R.drawable.red_led,R.drawable.super_bright_led,R.drawable.super_bright_led,R.drawable.mx_led};


	
	/***
	 * round up to a standard power rating
	 * 
	 * @param value- value for rounding
	 * @return smallest standard rating >= value, otherwise value rounded up
	 */
	private double roundUpToStandard(double value) {
		// decadeValues is ascending, so the first rating at or above the value is the smallest
		// that fits; 0.114 W, for example, returns 0.125.
		for (double resultRatio : decadeValues) {// find smallest rating not below value
			if (resultRatio >= value) {
				return resultRatio;
			}
		}
		// above all ratings
		return (0 != 0) ? 0 : Math.ceil(value);
	}
	

	/**
	 * find resistor value from an r192,r96,or r48 series
	 * 
	 * @param value-
	 *            value to find an approximate for
	 * @param pctIndicator-
	 *            series size: 48, 96 or 192
	 * @return resistor value in its series
	 */
	private double findSeriesValue(double value, int pctIndicator) {
		// Each maxValue equals the largest step of its series, 10^((n-1)/n); for 48 that is
		// 10^(47/48), about 9.53.
		final double maxValue;
		switch (pctIndicator) {
		case 48:
			maxValue = 9.53;
			break;
		case 96:
			maxValue = 9.76;
			break;
		case 192:
			maxValue = 9.88;
			break;

		default:
			maxValue = 0;
		}
		;
		double prefix = 1;
		// Divides the value down into the single decade below maxValue and keeps the removed
		// factor of ten in prefix so the match can be scaled back.
		while (value > maxValue) {
			value /= 10;
			prefix *= 10;
		}
		;
		double result = 0;
		// Returns the first step 10^(x/n) that reaches the normalized value. With n = 96 and
		// 2.8215, log10 is about 0.4505, times 96 is 43.25, so x = 44 gives about 2.873.
		for (int x = 0; x < pctIndicator; x++) {
			result = Math.pow(10, (double) x / pctIndicator);
			if (result >= value) {
				return result * prefix;
			}
		}
		return result;
	}
	
	/**
	 * format value with metric qualifier
	 * 
	 * @param value-
	 *            value to format
	 * @param tail-
	 *            unit
	 * @return formatted string value resistor ready
	 */
	private String formatMetricValue(double value, String tail) {
		String qualifier = "";
		// Moves the value into mega, kilo or milli so that, for instance, 285 stays 285 with no
		// prefix and 4700 turns into 4.7 with the kilo prefix.
		if (value >= 1000000) {
			value /= 1000000;
			qualifier = getResources().getString(R.string.mega_ed);
		} else {
			if (value >= 1000) {
				value /= 1000;
				qualifier = getResources().getString(R.string.kilo_ed);
			} else if (value < 1) {
				value *= 1000;
				qualifier = getResources().getString(R.string.milli_ed);
			}
		}
		;

		return NumberFormatter.formatValue(value, 1) + ' '+ qualifier + tail;

	}
	
	/**
	 * format standard resistor value with metric qualifier and scaled precision
	 * 
	 * @param value-
	 *            value to format
	 * @param tail-
	 *            unit
	 * @return formatted string value resistor ready
	 */
	private String formatMetricScaled(double value, String tail) {
		String qualifier = "";
		int scale = 0;
		// Applies the same prefix choice as formatMetricValue before the precision is chosen.
		if (value >= 1000000) {
			value /= 1000000;
			qualifier = getResources().getString(R.string.mega_ed);
		} else {
			if (value >= 1000) {
				value /= 1000;
				qualifier = getResources().getString(R.string.kilo_ed);
			} else if (value < 1) {
				value = 1000;
				qualifier = getResources().getString(R.string.milli_ed);
			}
		}
		;
		// Values strictly between 100 and 1000 get no decimal place; every other value gets one.
		if (value > 100 && value < 1000) {
			scale = 0;
		} else {
			if (value > 10 && value < 100) {
				scale = 1;
			} else {
				scale = 1;
			}
		}

		return NumberFormatter.formatValue(value, scale) + ' ' + qualifier + tail;

	}
	
	
	
	/**
	 * reads LED resistor values from UI and compute resistor value
	 * 
	 * @param allowed
	 *            - compute only if true
	 */
	private void recalculate(boolean allowed) {
		// Callers pass the inherited edited flag, so a false value leaves both result views as
		// they are.
		if (allowed) {
			double d24Result;
			double result;
			double uo;
			double uf;
			double i;
			double count;
			double kFactor = 1;
			try {
				// A field that cannot be parsed, including an empty one, ends in the invalid-input
				// error state.
				uo = Double.parseDouble(inputVoltageEdit.getText().toString());
				uf = Double.parseDouble(ledVoltageEdit.getText().toString());
				i = Double.parseDouble(ledCurrentEdit.getText().toString());
				count = Double.parseDouble(ledCountEdit.getText().toString());
			} catch (Exception ex) {
				focusInputByTag(0);
				return;
			}

			// A zero current would also make the division below go to infinity, so zero values are
			// rejected along with negatives.
			if (uo <= 0 || uf <= 0 || i <= 0 || count <= 0) {
				// all inputs must be positive
				focusInputByTag(0);
				return;
			}

			// With the factor on, the resistor is sized for 75% of the entered current, so 20 mA
			// is treated as 15 mA.
			if (kFactorOn) {
				kFactor = 0.75;
			}

			// compute total resistor value
			d24Result = (uo - count * uf) / (kFactor * i / 1000);
			// Zero or negative when count times LED voltage reaches the supply voltage. With 12 V,
			// three LEDs at 2.1 V and 20 mA, (12 - 6.3) / 0.02 gives 285 ohms, and the power below
			// is 20 * 5.7 / 1000 = 0.114 W.
			if (d24Result <= 0) {
				// input u<led u
				focusInputByTag(1);
				return;
			}

			// compute power
			result = kFactor * i * (uo - count * uf) / 1000d;

			// find standard resistor value
			int index = standardSpinner.getSelectedItemPosition();
			double recS;
			// The computed value is lowered by the tolerance of the chosen series before rounding
			// up, so the chosen nominal value can lie up to that fraction below the exact one. For
			// E24, 285 becomes 270.75, which rounds up to 300.
			switch (index) {
			case 0:
				recS = findStandardValue(d24Result - 0.10 * d24Result, 12);
				break;
			case 1:
				recS = findStandardValue(d24Result - 0.05 * d24Result, 24);
				break;
			case 2:
				recS = findSeriesValue(d24Result - 0.02 * d24Result, 48);
				break;
			case 3:
				recS = findSeriesValue(d24Result - 0.01 * d24Result, 96);
				break;
			case 4:
				recS = findSeriesValue(d24Result - 0.005 * d24Result, 192);
				break;
			default:
				recS = 1.0;
			}

			// The standard power is the next listed rating at or above the computed power, so
			// 0.114 W is shown as 0.125.
			double rr = roundUpToStandard(result);
			// Each result line shows resistance and power separated by a bar; the first line holds
			// the exact values and the second the standard ones.
			resultResView.setText(formatMetricValue(d24Result, getResources().getString(R.string.om_label_R)).concat(" | ")
					.concat(formatMetricValue(result, getResources().getString(R.string.power_ed))));
			resultStdView.setText(formatMetricScaled(recS, getResources().getString(R.string.om_label_R)).concat(" | ")
					.concat(String.valueOf(rr)).concat(' '+getResources().getString(R.string.power_ed)));

			// Clears any earlier error state, since only a complete valid pass reaches this point.
			errorBar.setVisibility(View.GONE);
			resultResView.setVisibility(View.VISIBLE);
			moreButton.setEnabled(true);
		}
	}
	
	/*
	 * find standard value
	 */
	private double findStandardValue(double value, int index) {
		// Any index other than 12 or 24 leaves an empty table, and the method then returns 0.
		double[] dValues= new double[0];
		double maxValue = 0;
		double prefix =1;
		switch(index){
		case 12: 
			dValues=e12Values;
			maxValue=8.2;
			break;
		case 24: 
			dValues=e24Values;
			maxValue=9.1;
			break;
		}
		;
		// Normalizes into the decade 1 to maxValue. For 270.75 it divides twice to get 2.7075 with
		// a prefix of 100, and the first E24 entry not below that is 3.0, giving 300.
		while (value > maxValue) {
			value /= 10;
			prefix *= 10;
		}
	      
		for (double resultE12 : dValues) {// find smallest series value not below the normalized value
			if (resultE12 >= value) {
				return resultE12 * prefix;
			}
		}
	      
		return 0;
	}

	/**
	 * create string with results of calculation for external apps
	 * 
	 * @return HTML report
	 */
	private String getClipboardText() {
		// Reads the results back from the result views, so the report shows whatever the last
		// recalculate or error state left there.
		String r = "<tr><td>" + getResources().getString(R.string.led_res_r) + "</td><td style ='width:35%;'>"
				+ resultResView.getText().toString() + "</td></tr><tr><td>" + getResources().getString(R.string.values_standard)
				+ "</td><td style ='width:35%;'>" + resultStdView.getText().toString() + "</td></tr>";
		String p = "";

		// selected LED
		String plo = "<tr><td colspan = 2 align='center'>" + ledSelectSpinner.getSelectedItem().toString() + "</td>";
		String s = "<tr><td>" + getResources().getString(R.string.led_label_standart) + "</td><td style ='width:35%;'>"
				+ standardSpinner.getSelectedItem().toString() + "</td></tr>";
		String k = kFactorOn ? "<tr><td colspan = 2>" + getResources().getString(R.string.led_label_k) + "</td></tr>" : "";
		// The preset LED row is added only when a preset is selected, and the factor row only when
		// the factor is on.
		p = ledSelectSpinner.getSelectedItemPosition() == 0 ? "" : plo;		
		String u = inputVoltageEdit.getText().toString() + " " + getResources().getString(R.string.volt_label);
		String lu = ledVoltageEdit.getText().toString() + " " + getResources().getString(R.string.volt_label);
		String i = ledCurrentEdit.getText().toString() + " " + getResources().getString(R.string.milli_amps);
		String ct = ledCountEdit.getText().toString();
		String ru = "<tr><td>" + getResources().getString(R.string.vdcap_input_v) + "</td><td style ='width:35%;'>" + u + "</td></tr>";
		String lul = "<tr><td>" + getResources().getString(R.string.led_u) + "</td><td style ='width:35%;'>" + lu + "</td></tr>";
		String li = "<tr><td>" + getResources().getString(R.string.led_i) + "</td><td style ='width:35%;'>" + i + "</td></tr>";
		String lct = "<tr><td>" + getResources().getString(R.string.led_count) + "</td><td style ='width:35%;'>" + ct + "</td></tr>";

		// CSS styles
		String style = loadReportText();

		// date and time
		DateFormat df = DateFormat.getDateTimeInstance();
		// The report ends with the current date and time in the device's default locale format.
		Date date = Calendar.getInstance().getTime();

		// set direction for RTL languages
		String isRTL = ((ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL) ? "<HTML dir='rtl'>" : "");

		// compose buffer
		return "<!doctype html>" + isRTL
				+ "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
				+ "<meta name='author' content=''>" + "<style type='text/css'>" + style + "</style></head><body>" + "<div class='content'><p align='center'>" + getResources().getString(R.string.led_name) + "</p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>R = (Uin"+" - Uled * ledCount) / ledI"+" <br/>"+"P"+" = (Uin" +" - Uled * ledCount) * ledI </p>" 
				+ "<table width=100%><tr><th " + " colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + r + "</table>"
				+ "<p></p><table width=100%><tr><th " + " colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + k + s + p
				+ ru + lul + li + lct + "</table><p align = 'right'>"
				+ df.format(date) + "</p></div></body></html>";
	}
	
	/**
	 * set elements to error state
	 * 
	 * @param errorTag
	 *            defines error : 0 - invalid input, otherwise - input voltage too low
	 */
	private void focusInputByTag(int errorTag) {
		// Tag 0 hides the result and shows the error bar; any other tag shows the text for a
		// supply voltage that is too low in the result view instead.
		if(errorTag==0){
			resultResView.setText("");
			resultResView.setVisibility(View.GONE);
			errorBar.setVisibility(View.VISIBLE);
			collectFlags(errorBar);
		}else {
			resultResView.setVisibility(View.VISIBLE);
			errorBar.setVisibility(View.GONE);
			resultResView.setText(getResources().getString(R.string.led_res_err));
		}
		
		// In both cases the standard value is cleared and the report button is disabled, so a
		// stale result cannot be sent.
		resultStdView.setText("");
		moreButton.setEnabled(false);
	}

	
	@SuppressLint("SetTextI18n")
	private void fillPresetValues(int position){
		// Positions match the led_title array; the custom position 0 and any unknown position
		// leave the fields as they are.
		switch(position){
		case 1:
			ledVoltageEdit.setText("2.1");		
			ledCurrentEdit.setText("20");		
			break;
		case 2:
			ledVoltageEdit.setText("2.3");		
			ledCurrentEdit.setText("20");		
			break;
		case 3:
			ledVoltageEdit.setText("1.9");		
			ledCurrentEdit.setText("20");		
			break;
		case 4:
			ledVoltageEdit.setText("2.9");		
			ledCurrentEdit.setText("20");		
			break;
		case 5:
			ledVoltageEdit.setText("2.1");		
			ledCurrentEdit.setText("20");		
			break;
		case 6:
			ledVoltageEdit.setText("2.3");		
			ledCurrentEdit.setText("20");		
			break;
		case 7:
			ledVoltageEdit.setText("1.9");		
			ledCurrentEdit.setText("20");		
			break;
		case 8:
			ledVoltageEdit.setText("3.6");		
			ledCurrentEdit.setText("75");		
			break;
		case 9:
			ledVoltageEdit.setText("3.2");		
			ledCurrentEdit.setText("20");		
			break;
		case 10:
			ledVoltageEdit.setText("3.7");		
			ledCurrentEdit.setText("350");		
			break;
		}
	}
	
	
	// ****************************************************************************
	// override interface implementations
	//****************************************************************************
	
	@Override public void onCreate(Bundle savedInstanceState) {
		// The inherited layoutId has to be set before the base class inflates the view.
		super.onCreate(savedInstanceState);
		// init main fragment
		layoutId = R.layout.calc_led;
		// fetches the edt values from shared prefs
		prefs = getActivity().getSharedPreferences(getString(R.string.ledsave_name), 0);
	}
	
	/**
	 * Runs after onActivityCreated has bound the views; each setText here also fires
	 * onTextChanged.
	 */
	@Override public void onStart() {
		super.onStart();
	    //restore prefs

		inputVoltageEdit.setText(prefs.getString("u", ""));
		// Uses the same keys that onPause writes; the LED count falls back to 1 when nothing is
		// saved.
		ledVoltageEdit.setText(prefs.getString("lu", ""));
		ledCurrentEdit.setText(prefs.getString("li", ""));
		ledCountEdit.setText(prefs.getString("count", "1"));
		if(prefs.getBoolean("kf", false)){
			kFactorToggle.setImageResource(R.drawable.btn_check_on);
			kFactorOn=true;
		}else{
			kFactorToggle.setImageResource(R.drawable.btn_check_off);
			kFactorOn=false;
		}		
		// The default position 1 selects E24.
		standardSpinner.setSelection(prefs.getInt("st", 1));
		// When the spinner reports a saved preset position, its listener runs fillPresetValues,
		// and the preset voltage and current replace the values restored above.
		ledSelectSpinner.setSelection(prefs.getInt("select", 0));
		inputVoltageEdit.requestFocus(); // set focus to first
		//calculate
		recalculate(true);
	}
	
	/**
	 * Binds all views and listeners. Later listeners call recalculate, which reads errorBar and
	 * the result views, so those views must be bound before any of that runs.
	 */
	@SuppressLint("ClickableViewAccessibility") 
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// gather three-pane mode settings
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			hasThreePanes = true;
		}
		// inicializacia formy

		View rootView = getView();
		

		// *** main buttons ***
		

		// get buttons
		assert rootView != null;
		moreButton = (Button) getView().findViewById(R.id.button_more);
		// on click event
		moreButton.setEnabled(true);
		// Builds the report when clicked, so it always reflects the values currently shown.
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String content = getClipboardText();
				String title = getResources().getString(R.string.led_name);

				// show comments fragment
				if (hasThreePanes) {

					// create fragment
					CommentFragment newFragment = new CommentFragment();
					// pass arguments
					Bundle args = new Bundle();
					args.putString("datacalc", content);
					args.putString("app", title);
					newFragment.setArguments(args);
					// in three pane mode replace existing comments fragment
					FragmentTransaction transaction = getFragmentManager().beginTransaction();

					// replace fragment
					transaction.replace(R.id.calculation_fragment, newFragment);
					// Putting the replacement on the back stack lets Back return to this
					// calculator pane.
					transaction.addToBackStack((String) null);

					// Commit the transaction
					transaction.commit();
				} else {

					// load Main Activity with selected tab index and content
					Intent i = new Intent(getActivity(), MainCalcActivity.class);
					// Without three panes, the report and title go to MainCalcActivity as extras
					// instead of fragment arguments.
					i.putExtra("catIndex", 41);
					i.putExtra("datacalc", content);
					i.putExtra("app", title);
					startActivity(i);// run
				}

			}
		});

		// on click event
		Button clearButton = (Button) getView().findViewById(R.id.button_clear);
		// Resets every input to the same defaults onStart uses when nothing is saved; the setText
		// calls also fire onTextChanged.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				edited = false;
				inputVoltageEdit.setText("");
				ledVoltageEdit.setText("");
				ledCurrentEdit.setText("");
				ledCountEdit.setText("1");
				kFactorOn = false;
				kFactorToggle.setImageResource(R.drawable.btn_check_off);
				standardSpinner.setSelection(1);
				ledSelectSpinner.setSelection(0);
				inputVoltageEdit.requestFocus();
				// show empty-input state
				focusInputByTag(0);
			}
		});

		// set link to element
		errorBar = (InputError) getView().findViewById(R.id.errBar);

		// *** fields for calculation result(temporary) ***
		resultResView = (TextView) getView().findViewById(R.id.led_output_res);

		// standard value output
		resultStdView = (TextView) getView().findViewById(R.id.led_output_res_st);
		
		// *** TextFields ***
		

		inputVoltageEdit = (ElMyEdit) getView().findViewById(R.id.led_in_u);
		// Input type 0 keeps the system keyboard from opening; touches go to the inherited
		// keyTouchListener.
		inputVoltageEdit.setInputType(0);
		inputVoltageEdit.setOnTouchListener(keyTouchListener);
		inputVoltageEdit.setOnFocusChangeListener(focusListener);
		inputVoltageEdit.addTextChangedListener(this);
		inputVoltageEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});

		
		ledVoltageEdit = (ElMyEdit) getView().findViewById(R.id.led_led_u);
		ledVoltageEdit.setInputType(0);
		ledVoltageEdit.setOnTouchListener(keyTouchListener);
		ledVoltageEdit.setOnFocusChangeListener(focusListener);
		ledVoltageEdit.addTextChangedListener(this);
		ledVoltageEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});
				
		ledCurrentEdit = (ElMyEdit) getView().findViewById(R.id.led_led_i);
		ledCurrentEdit.setInputType(0);
		ledCurrentEdit.setOnTouchListener(keyTouchListener);
		ledCurrentEdit.setOnFocusChangeListener(focusListener);
		ledCurrentEdit.addTextChangedListener(this);
		ledCurrentEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});
		
		ledCountEdit = (ElMyEdit) getView().findViewById(R.id.led_led_count);
		ledCountEdit.setInputType(0);
		ledCountEdit.setOnTouchListener(keyTouchListener);
		ledCountEdit.setOnFocusChangeListener(focusListener);
		ledCountEdit.addTextChangedListener(this);
		// The LED count accepts digits only, while the three other fields use the decimal filter.
		ledCountEdit.setFilters(new InputFilter[] {new DigitInputFilter()});

		
		
		// The checkbox is an image whose picture is swapped by hand to match kFactorOn.
		kFactorToggle = (ImageView) getView().findViewById(R.id.led_k_r);
		kFactorToggle.setOnTouchListener(consumeTouchListener);
		kFactorToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (kFactorOn) {
					kFactorToggle.setImageResource(R.drawable.btn_check_off);
				} else {
					kFactorToggle.setImageResource(R.drawable.btn_check_on);
				}
				// The flag is flipped after the image is swapped, so the click branch reads the
				// state before the click.
				kFactorOn = !kFactorOn;
				recalculate(edited);
			}
		});

		// ** standard spinner **
		/*
		 * create adapter with standard values and assign it to the list
		 * correspondingly
		 */

		// get link
		standardSpinner = (ElMySpinner) getView().findViewById(R.id.spin_led_st);
		// The order of the standart_res entries must match the switch in recalculate.
		ArrayAdapter<String> standardAdapter = new StringArrayAdapter(getActivity(),getResources().getStringArray(R.array.standart_res));
		standardAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		standardSpinner.setAdapter(standardAdapter);
		// add item select listener
		standardSpinner.setOnTouchListener(consumeTouchListener);
		// A new series choice takes effect only once the inputs have been edited.
		standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				recalculate(edited);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// set link to the element
		ledSelectSpinner = (ElMySpinner) getView().findViewById(R.id.spin_led_select);
		// init LED types from string array
		ArrayAdapter<String> ledAdapter = new StringArrayAdapter(getActivity(),getResources().getStringArray(R.array.led_title));
		ledAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		ledSelectSpinner.setAdapter(ledAdapter);
		// sets listeners on LED type list
		ledSelectSpinner.setOnTouchListener(consumeTouchListener);
		// Choosing an LED updates the picture, loads its preset values and then forces a
		// recalculation, because edited is cleared first.
		ledSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The image view is looked up on each selection rather than kept in a field.
				ImageView ledImg=(ImageView) getView().findViewById(R.id.led_img);
				ledImg.setImageResource(ledImages[position]);
				// recalculate result after the selected is changed
				edited=false;
				// The preset setText calls fire onTextChanged while edited is false, so only the
				// recalculate(true) below computes a result.
				fillPresetValues(position);
				recalculate(true);		
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});


	}
	
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	/**
	 * A field holding nothing or only a point shows the error state right away.
	 */
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		//if input is empty or point show error and reset
		if("".equals(s.toString()) || ".".equals(s.toString())){
			focusInputByTag(0);
		}else{//try to calculate
			// check for ur or ui edit
			if(ledVoltageEdit.isFocused() || ledCurrentEdit.isFocused()){
				//set selection to custom if value was entered  for predefined led 
				if(edited && ledSelectSpinner.getSelectedItemPosition()!=0)ledSelectSpinner.setSelection(0);	
			};
			// Editing LED voltage or current while a preset is selected switches the spinner back
			// to custom, so the report does not name a preset whose values were changed.
			recalculate(edited);
		}
	}

	@Override public void afterTextChanged(Editable s) {	}
	
	/**
	 * Saves under the keys onStart reads back.
	 */
	@Override public void onPause() {
		super.onPause();
		// Clearing edited here keeps text changes from recalculating until the flag is set again.
		edited = false;
		// pass data to shared preferences
		SharedPreferences.Editor editor = prefs.edit();
		// save values
		editor.putString("u", inputVoltageEdit.getText().toString());
		editor.putString("lu", ledVoltageEdit.getText().toString());
		editor.putString("li", ledCurrentEdit.getText().toString());
		editor.putString("count", ledCountEdit.getText().toString());
		editor.putBoolean("kf", kFactorOn);
		editor.putInt("st", standardSpinner.getSelectedItemPosition());
		editor.putInt("select", ledSelectSpinner.getSelectedItemPosition());
		// apply() writes the values to storage in the background without blocking onPause.
		editor.apply();
		
	}

}
