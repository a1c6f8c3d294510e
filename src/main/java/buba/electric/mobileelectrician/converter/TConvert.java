/*
 * Converts a temperature between Celsius, Fahrenheit, Kelvin and Réaumur on a screen of four text
 * fields, one per scale. There are twelve conversion methods. Each one parses one field, applies a
 * fixed formula and returns the result as text with two decimals and a dot separator, or an empty
 * string when the field does not parse. onCreate sets up each field with the base class's touch
 * and focus listeners, a digit filter and its own text watcher, built with this activity. When an
 * app-wide preference switch is on, onPause stores the four texts and onStart puts them back.
 */
package buba.electric.mobileelectrician.converter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;

import buba.electric.mobileelectrician.HelpMi;
import buba.electric.mobileelectrician.MyTextEdit;
import buba.electric.mobileelectrician.R;

public class TConvert extends ConvertBaseActivity
{
    /**
     * The four temperature inputs, one per scale; each conversion method below reads exactly one
     * of them, so its result depends only on that field's text.
     */
    MyTextEdit celsiusField = null;
    MyTextEdit fahrenheitField = null;
    MyTextEdit kelvinField = null;
    MyTextEdit reaumurField = null;

    /**
     * defaultPrefs holds the app-wide switch that enables saving. prefs is this activity's own
     * private store for the field texts, written through prefsEditor, which is created once in
     * onCreate and reused on every pause.
     */
    private SharedPreferences defaultPrefs;
    private SharedPreferences prefs;
    private Editor prefsEditor;

    Button backButton;
    Button clearButton;

    /**
     * Any exception while parsing, such as for empty or non-numeric text, yields an empty string
     * instead of a number. Example: 100 gives 9*100/5+32 = 212, returned as 212.00.
     */
    final String celsiusToFahrenheit()
    {
        double val;
        try
        {
            val = Double.parseDouble(celsiusField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = 9.0 * val / 5.0 + 32.0;
        // %.2f follows the default locale, which may print a comma as the decimal separator;
        // replacing it with a dot keeps the text readable by Double.parseDouble, which accepts
        // only a dot. Example: 212,00 becomes 212.00.
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * Example: 25 plus 273.15 gives 298.15.
     */
    final String celsiusToKelvin()
    {
        double val;
        try
        {
            val = Double.parseDouble(celsiusField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = val + 273.15;
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * Réaumur is 0.8 times Celsius: 100 gives 80.00.
     */
    final String celsiusToReaumur()
    {
        double val;
        try
        {
            val = Double.parseDouble(celsiusField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = 0.8 * val;
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * Inverse of celsiusToFahrenheit: 212 gives (212-32)*5/9 = 100.00.
     */
    final String fahrenheitToCelsius()
    {
        double val;
        try
        {
            val = Double.parseDouble(fahrenheitField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = (val - 32.0) * 5.0 / 9.0;
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * Goes straight from Fahrenheit to Kelvin using the 459.67 offset: 32 gives (32+459.67)/1.8 =
     * 273.15.
     */
    final String fahrenheitToKelvin()
    {
        double val;
        try
        {
            val = Double.parseDouble(fahrenheitField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = (val + 459.67) / 1.8;
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * The factor 4/9 is 5/9 times 0.8, so 212 gives (212-32)*4/9 = 80.00.
     */
    final String fahrenheitToReaumur()
    {
        double val;
        try
        {
            val = Double.parseDouble(fahrenheitField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = (val -32.0) * 4.0 / 9.0;
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * Example: 0 gives -273.15.
     */
    final String kelvinToCelsius()
    {
        double val;
        try
        {
            val = Double.parseDouble(kelvinField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = val - 273.15;
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * Inverse of fahrenheitToKelvin: 0 gives 0*1.8-459.67 = -459.67.
     */
    final String kelvinToFahrenheit()
    {
        double val;
        try
        {
            val = Double.parseDouble(kelvinField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = val * 1.8 - 459.67 ;
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * 8/10 is the same 0.8 factor as celsiusToReaumur: 373.15 gives 100*0.8 = 80.00.
     */
    final String kelvinToReaumur()
    {
        double val;
        try
        {
            val = Double.parseDouble(kelvinField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = (val - 273.15) *8.0 / 10.0;
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * Example: 80 gives 80*10/8 = 100.00.
     */
    final String reaumurToCelsius()
    {
        double val;
        try
        {
            val = Double.parseDouble(reaumurField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = val * 10.0 / 8.0;
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * Example: 80 gives 80*9/4+32 = 212.00.
     */
    final String reaumurToFahrenheit()
    {
        double val;
        try
        {
            val = Double.parseDouble(reaumurField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = val *9.0 / 4.0 + 32.0;
        return String.format("%.2f",val).replace(",",".");
    }
    /**
     * Example: 80 gives 100 + 273.15 = 373.15.
     */
    final String reaumurToKelvin()
    {
        double val;
        try
        {
            val = Double.parseDouble(reaumurField.getText().toString());
        }
        catch (Exception e)
        {
            return "";
        }
        val = val * 10.0 / 8.0 + 273.15;
        return String.format("%.2f",val).replace(",",".");
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // innerLayoutId is inherited from ConvertBaseActivity; it is given the temperature layout
        // before setContentView loads convert_key.
        innerLayoutId = R.layout.t_convert;
        setContentView(R.layout.convert_key);

        setTitle(this.getResources().getString(R.string.tform_label));

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs = this.getPreferences(Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        backButton = (Button) this.findViewById(R.id.button_back);
        backButton.setOnClickListener(new BackClickListener2(this));
        clearButton = (Button) this.findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new ClearClickListener(this));

        celsiusField =(MyTextEdit) findViewById(R.id.et_convert_c);
        // TYPE_NULL keeps the system soft keyboard from opening for this field. touchListener and
        // focusListener are inherited from ConvertBaseActivity and are shared by all four fields.
        celsiusField.setInputType(InputType.TYPE_NULL);
        celsiusField.setOnTouchListener(touchListener);
        celsiusField.setOnFocusChangeListener(focusListener) ;

        fahrenheitField =(MyTextEdit) findViewById(R.id.et_convert_f);
        fahrenheitField.setInputType(InputType.TYPE_NULL);
        fahrenheitField.setOnTouchListener(touchListener);
        fahrenheitField.setOnFocusChangeListener(focusListener) ;

        kelvinField =(MyTextEdit) findViewById(R.id.et_convert_k);
        kelvinField.setInputType(InputType.TYPE_NULL);
        kelvinField.setOnTouchListener(touchListener);
        kelvinField.setOnFocusChangeListener(focusListener) ;

        reaumurField =(MyTextEdit) findViewById(R.id.et_convert_r);
        reaumurField.setInputType(InputType.TYPE_NULL);
        reaumurField.setOnTouchListener(touchListener);
        reaumurField.setOnFocusChangeListener(focusListener) ;

        // setFilters replaces any filters already on a field, so each field ends up with exactly
        // one DigitInputFilter, a separate instance per field.
        celsiusField.setFilters(new InputFilter[] { new DigitInputFilter() });
        fahrenheitField.setFilters(new InputFilter[] { new DigitInputFilter() });
        kelvinField.setFilters(new InputFilter[] { new DigitInputFilter() });
        reaumurField.setFilters(new InputFilter[] { new DigitInputFilter() });

        // Each field gets its own watcher type, constructed with this activity. Once registered
        // here, any later setText, including the restore in onStart, notifies them.
        celsiusField.addTextChangedListener(new CelsiusTextWatcher(this));
        fahrenheitField.addTextChangedListener(new FahrenheitTextWatcher(this));
        kelvinField.addTextChangedListener(new KelvinTextWatcher(this));
        reaumurField.addTextChangedListener(new ReaumurTextWatcher(this));
    }
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        //СОЗДАЕМ МЕНЮ (читай файл help_menu)
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_menu, menu);
        return true;   //Означает, что меню создано
    }

    //ОБРАБАТЫВАЕМ НАЖАТИЕ МЕНЮ
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        switch (item.getItemId())
        {
            // The help item opens HelpMi with the integer 28 under the key Number; any other item
            // goes to the superclass.
            case (R.id.helpmi) :
            {

                Intent startIntent_NewActivity;
                startIntent_NewActivity = new Intent();
                startIntent_NewActivity.setClass(this, HelpMi.class);
                startIntent_NewActivity.putExtra("Number", 28);
                startActivity(startIntent_NewActivity);
                ret = true;
                break;
            }
            default :
            {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }
        return ret;
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Saving happens only when the app-wide checkbox_vsd_preference is on; it defaults to
        // false, so nothing is stored until it has been set. The raw field texts go under keys c,
        // f, k and r, and commit writes them synchronously before onPause returns.
        if (defaultPrefs.getBoolean("checkbox_vsd_preference", false) == true)
        {
            prefsEditor.putString("c", celsiusField.getText().toString());
            prefsEditor.putString("f", fahrenheitField.getText().toString());
            prefsEditor.putString("k", kelvinField.getText().toString());
            prefsEditor.putString("r", reaumurField.getText().toString());
            prefsEditor.commit();
        }
    }

    @Override protected void onStart()
    {
        super.onStart();
        // onStart runs after onCreate and again whenever the activity comes back from the stopped
        // state, so the texts saved by the last onPause are put back each time. A missing key
        // gives an empty field. Each setText notifies that field's watcher registered in onCreate.
        if (defaultPrefs.getBoolean("checkbox_vsd_preference", false) == true)
        {
            celsiusField.setText(prefs.getString("c", ""));
            fahrenheitField.setText(prefs.getString("f", ""));
            kelvinField.setText(prefs.getString("k", ""));
            reaumurField.setText(prefs.getString("r", ""));
        }
    }
}
