/*
 * Solves one Ohm's-law or power relation among voltage, current, power and resistance from two
 * typed values. Twelve clickable labels pick the relation. Their shared click listener relabels
 * the two inputs and the result caption, stores the choice in mode and recalculates. Every edit of
 * either input also recalculates, through onTextChanged. calculate parses both inputs, applies the
 * formula for mode and hands the result to showValue, which adds a metric prefix. When
 * checkbox_vsd_preference is on, the inputs and the highlighted label's id are saved in onPause
 * and restored in onStart; otherwise onCreate starts blank on the first relation.
 */
package buba.electric.mobileelectrician;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.general.DecimalInputFilter;

public class CalcOm extends BaseActivity
implements TextWatcher
{
	/**
	 * Caption texts from resources, passed to setLabels and used in the result caption; the Unit
	 * fields below are the symbols that showValue prefixes.
	 */
	String voltLabel;
	String currentLabel;
	String resistanceLabel;
	String powerLabel;
	String voltUnit;
	String currentUnit;
	String resistanceUnit;
	String powerUnit;
	MyTextEdit firstInput;
	MyTextEdit secondInput;
	TextView resultLabel;
	/**
	 * Stays null until the first label click; onPause reads its id whenever the saved-state
	 * setting is on.
	 */
	TextView selectedLabel = null;
	private TextView resultView;
	private TextView label1;
	private TextView editLabel1;
	private TextView label2;
	private TextView editLabel2;
    private TextView iLabel1;
    private TextView iLabel2;
    private TextView iLabel3;
    private TextView uLabel1;
    private TextView uLabel2;
    private TextView uLabel3;
    private TextView pLabel1;
    private TextView pLabel2;
    private TextView pLabel3;
    private TextView rLabel1;
    private TextView rLabel2;
    private TextView rLabel3;
	private Button backButton;
	private Button clearButton;
	private SharedPreferences defaultPrefs;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Selected relation, 1 to 12, read by calculate; each value fixes which quantities the first
	 * and second inputs hold, with 1 (current from voltage and resistance) as the starting choice.
	 */
	int mode = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        contentLayout = R.layout.calc_om;
		setContentView(R.layout.my_key);
        backButton = (Button)findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener(){
          public void onClick(View view)
          {
            CalcOm.this.finish();
          }
        });
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs = getPreferences(MODE_PRIVATE);
		prefsEditor = prefs.edit();
		voltLabel = getResources().getString(R.string.omvolt);
		currentLabel = getResources().getString(R.string.omcurr);
		powerLabel = getResources().getString(R.string.ompow);
		resistanceLabel = getResources().getString(R.string.omres);
		voltUnit = getResources().getString(R.string.om_label_V);
		currentUnit = getResources().getString(R.string.om_label_I);
		powerUnit = getResources().getString(R.string.om_label_P);
		resistanceUnit = getResources().getString(R.string.om_label_R);
		label1 = (TextView)findViewById(R.id.om_label_1);
		label1.setText(voltLabel);
		label2 = (TextView)findViewById(R.id.om_label_2);
		label2.setText(resistanceLabel);
		editLabel1 = (TextView)findViewById(R.id.om_label_ed1);
		editLabel1.setText(voltUnit);
		editLabel2 = (TextView)findViewById(R.id.om_label_ed2);
		editLabel2.setText(resistanceUnit);
		resultView = (TextView)findViewById(R.id.om_res);
		resultView.setText("");
		resultLabel = (TextView)findViewById(R.id.om_res_label);
		resultLabel.setText(currentLabel + " =");
		firstInput = (MyTextEdit)findViewById(R.id.om_etxt1);
		secondInput = (MyTextEdit)findViewById(R.id.om_etxt2);
		// TYPE_NULL keeps the system soft keyboard from opening, so input goes through the
		// keyboardTouchListener and keyboardFocusListener inherited from BaseActivity; this
		// activity, as TextWatcher, recalculates on each change.
		firstInput.setInputType(InputType.TYPE_NULL);
		firstInput.setOnTouchListener(keyboardTouchListener);
		firstInput.setOnFocusChangeListener(keyboardFocusListener);
		firstInput.addTextChangedListener(this);
		secondInput.setInputType(InputType.TYPE_NULL);
		secondInput.setOnTouchListener(keyboardTouchListener);
		secondInput.setOnFocusChangeListener(keyboardFocusListener);
		secondInput.addTextChangedListener(this);
		firstInput.setFilters(new InputFilter[]{new DecimalInputFilter()});
		secondInput.setFilters(new InputFilter[]{new DecimalInputFilter()});
		
	    // All twelve relation labels share one listener, which tells them apart by view id.
	    iLabel1 = (TextView)findViewById(R.id.om_label_i1);
	    iLabel1.setOnClickListener(labelClickListener);
	    iLabel2 = (TextView)findViewById(R.id.om_label_i2);
	    iLabel2.setOnClickListener(labelClickListener);
	    iLabel3 = (TextView)findViewById(R.id.om_label_i3);
	    iLabel3.setOnClickListener(labelClickListener);
	    uLabel1 = (TextView)findViewById(R.id.om_label_u1);
	    uLabel1.setOnClickListener(labelClickListener);
	    uLabel2 = (TextView)findViewById(R.id.om_label_u2);
	    uLabel2.setOnClickListener(labelClickListener);
	    uLabel3 = (TextView)findViewById(R.id.om_label_u3);
	    uLabel3.setOnClickListener(labelClickListener);
	    pLabel1 = (TextView)findViewById(R.id.om_label_p1);
	    pLabel1.setOnClickListener(labelClickListener);
	    pLabel2 = (TextView)findViewById(R.id.om_label_p2);
	    pLabel2.setOnClickListener(labelClickListener);
	    pLabel3 = (TextView)findViewById(R.id.om_label_p3);
	    pLabel3.setOnClickListener(labelClickListener);
	    rLabel1 = (TextView)findViewById(R.id.om_label_r1);
	    rLabel1.setOnClickListener(labelClickListener);
	    rLabel2 = (TextView)findViewById(R.id.om_label_r2);
	    rLabel2.setOnClickListener(labelClickListener);
	    rLabel3 = (TextView)findViewById(R.id.om_label_r3);
	    rLabel3.setOnClickListener(labelClickListener);
		clearButton = (Button)findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                // Clears the focused input, or the first one when neither has focus; the clear
                // fires onTextChanged, and the empty text blanks the result.
                if (secondInput.hasFocus())
                secondInput.setText("");
                else
                firstInput.setText("");
            }
          });
        // Without the saved-state setting the screen starts empty: clicking iLabel1 selects mode
        // 1, sets the captions and highlights it.
        if (!defaultPrefs.getBoolean("checkbox_vsd_preference", false))
        {
			firstInput.setText("");
			secondInput.setText("");
			firstInput.requestFocus();
			iLabel1.performClick();
			selectedLabel = iLabel1;
            if (keyboardView.getVisibility() == View.VISIBLE)
            {
            	updateKeyboard();
            }
        }
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves both input texts and the highlighted label's id in this activity's private
		// preferences; commit writes them before onPause returns.
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
			prefsEditor.putString("om1", firstInput.getText().toString());
			prefsEditor.putString("om2", secondInput.getText().toString());
			prefsEditor.putInt("btn", selectedLabel.getId());
			prefsEditor.commit();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
			// Restoring the texts fires calculate under the current mode; the label click that
			// follows sets the saved mode and recalculates, so the shown result matches the
			// restored relation.
			firstInput.setText(prefs.getString("om1", ""));
			secondInput.setText(prefs.getString("om2", ""));
			try
			{
				// Falls back to iLabel1's id when none is stored; if findViewById finds no view
				// for the id, performClick on null throws and the catch selects iLabel1 instead.
				TextView tv = (TextView)findViewById(prefs.getInt("btn", R.id.om_label_i1));
				tv.performClick();
				selectedLabel = tv;
			}
			catch (Exception ex)
			{
				iLabel1.performClick();
				selectedLabel = iLabel1;
			}
		}
		if (keyboardView.getVisibility() == View.VISIBLE)
		{
			updateKeyboard();
		}
	}
// ---|||||||||------ Обработчики нажатий на кнопки ----||||||||||||||----
	private View.OnClickListener labelClickListener = new View.OnClickListener()
	{
		public void onClick(View paramView)
		{
			// Each case sets the first and second captions in the order calculate reads the
			// inputs; for example i2 puts power first and voltage second for I = P/U.
			switch (paramView.getId())
			{
			case R.id.om_label_i1:
				setLabels(voltLabel, voltUnit, resistanceLabel, resistanceUnit);
				resultLabel.setText(currentLabel + " =");
				mode = 1;
				break;
			case R.id.om_label_i2:
				setLabels(powerLabel, powerUnit, voltLabel, voltUnit);
				resultLabel.setText(currentLabel + " =");
				mode = 2;
				break;
			case R.id.om_label_i3:
				setLabels(powerLabel, powerUnit, resistanceLabel, resistanceUnit);
				resultLabel.setText(currentLabel + " =");
				mode = 3;
				break;
			case R.id.om_label_u1:
				setLabels(currentLabel, currentUnit, resistanceLabel, resistanceUnit);
				resultLabel.setText(voltLabel + " =");
				mode = 4;
				break;
			case R.id.om_label_u2:
				setLabels(powerLabel, powerUnit, currentLabel, currentUnit);
				resultLabel.setText(voltLabel + " =");
				mode = 5;
				break;
			case R.id.om_label_u3:
				setLabels(powerLabel, powerUnit, resistanceLabel, resistanceUnit);
				resultLabel.setText(voltLabel + " =");
				mode = 6;
				break;
			case R.id.om_label_p1:
				setLabels(voltLabel, voltUnit, currentLabel, currentUnit);
				resultLabel.setText(powerLabel + " =");
				mode = 7;
				break;
			case R.id.om_label_p2:
				setLabels(currentLabel, currentUnit, resistanceLabel, resistanceUnit);
				resultLabel.setText(powerLabel + " =");
				mode = 8;
				break;
			case R.id.om_label_p3:
				setLabels(voltLabel, voltUnit, resistanceLabel, resistanceUnit);
				resultLabel.setText(powerLabel + " =");
				mode = 9;
				break;
			case R.id.om_label_r1:
				setLabels(voltLabel, voltUnit, currentLabel, currentUnit);
				resultLabel.setText(resistanceLabel + " =");
				mode = 10;
				break;
			case R.id.om_label_r2:
				setLabels(powerLabel, powerUnit, currentLabel, currentUnit);
				resultLabel.setText(resistanceLabel + " =");
				mode = 11;
				break;
			case R.id.om_label_r3:
				setLabels(voltLabel, voltUnit, powerLabel, powerUnit);
				resultLabel.setText(resistanceLabel + " =");
				mode = 12;
				break;
			}
			// Recalculates with the inputs unchanged, so the same two numbers are reread under the
			// new relation.
			calculate();
			if (selectedLabel != null)
			{
				// Moves the highlight: the previous label loses its background before the clicked
				// one gets om_label_back.
				selectedLabel.setBackgroundDrawable(null);
			}
			paramView.setBackgroundDrawable(getResources().getDrawable(R.drawable.om_label_back));
			selectedLabel = (TextView)paramView;
		}
	};
// ---|||||||--- Показывает [u], [i], [p], [r] ---||||||----
	private void showValue(double value, String unit)
	{
		// Picks a prefix by magnitude: above 1e6 divides by a million (M), above 1e3 by a thousand
		// (k), below 1e-3 multiplies by a million (μ), below 1 by a thousand (m), and leaves 1 to
		// 1000 as is. For example 0.0005 becomes 500.00 μ, 0.25 becomes 250.00 m and 1500 becomes
		// 1.50 k; exactly 1e6 is not above 1e6, so it shows 1000.00 k.
		if (value > 1e6)
		{
			value /= 1e6f;
			unit = "M" + unit;
		}
		else
		{
			if (value > 1e3)
			{
				value /= 1e3f;
				unit = "k" + unit;
			}
			else
			{
				if (value < 1e-3)
				{
					value *= 1e6f;
					unit = "\u03BC" + unit;
				}
				else
				{
					if (value < 1)
					{
						value *= 1e3f;
						unit = "m" + unit;
					}
				}
			}
		}
		// Two decimals, then the prefixed unit.
		resultView.setText(String.format("%2.2f %s", value, unit));
	}
// ---||||||--- Изменяет подписи кнопок-выбора параметра и единиц измерения ---|||||----
	final void setLabels (String label1, String units1, String label2, String units2)
	{
		// The parameters shadow the label1 and label2 fields, so the fields need this.; the units
		// go to the captions beside each input.
		this.label1.setText(label1);
		this.editLabel1.setText(units1);
		this.label2.setText(label2);
		this.editLabel2.setText(units2);
	}
// --||||||----------- Производит расчет ------------|||||||||----
	final void calculate()
	{
		double first, second, result;
		// Определяем введенное число и проверяем на 0
		try 
		{
			// Both inputs must parse: an empty field, or text Double.parseDouble rejects, blanks
			// the result instead of leaving an old value.
			first = Double.parseDouble(firstInput.getText().toString());
			second = Double.parseDouble(secondInput.getText().toString());
		}
		catch (NumberFormatException ex)
		{
			resultView.setText("");
			return;
		}
		// Zero and negative inputs also blank the result, so every division and square root below
		// gets positive operands.
		if (first <= 0 || second <= 0)
		{
			resultView.setText("");
			return;
		}
		// The first input is whichever quantity the click listener captioned first. Example, mode
		// 9 with 230 and 50: 230*230/50 = 1058, shown as 1.06 with k before the power unit.
		switch (mode)
		{
		// Находим величину, на основании выбранного режима
		case 1: // I=U/R
		// Modes 1 and 2 share one quotient, first/second, since U/R and P/U have the same shape.
		case 2: //I=P/U
			result = first/second;
			showValue(result, currentUnit);
			break;
		case 3: //I=sqrt(P/R)
			try
			{
				result = Math.sqrt(first/second);
			}
			catch (NumberFormatException ex)
			{
				resultView.setText("");
				return;
			}
			showValue(result, currentUnit);
			break;
		case 4: //U=IR
			result = first*second;
			showValue(result, voltUnit);
			break;
		case 5: //U=P/I
			result = first/second;
			showValue(result, voltUnit);
			break;
		case 6: //U=sqrt(PR)
			try
			{
			result = Math.sqrt(first*second);
			}
			catch (NumberFormatException ex)
			{
				resultView.setText("");
				return;
			}
			showValue(result, voltUnit);
			break;
		case 7: //P=UI
			result = first*second;
			showValue(result, powerUnit);
			break;
		case 8: //P=I^2R
			// Current comes first here: 2 and 50 give 2*2*50 = 200.
			result = first*first*second;
			showValue(result, powerUnit);
			break;
		case 9: //P=U^2/R
			result = first*first/second;
			showValue(result, powerUnit);
			break;
		case 10: //R=U/I
			result = first/second;
			showValue(result, resistanceUnit);
			break;
		case 11: //R=P/I^2
			// Power comes first, current second: 100 and 2 give 100/(2*2) = 25.
			result = first/(second*second);
			showValue(result, resistanceUnit);
			break;
		case 12: //R=U^2/P
			result = first*first/second;
			showValue(result, resistanceUnit);
			break;
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Called for edits in both inputs, since both register this activity as their watcher.
		calculate();
	}
}
