/*
 * Shows four spinners that list the same 60 wire sizes as AWG gauge, cross-section in mm²,
 * diameter in mm and diameter in inches. The four string arrays are index-aligned, so one position
 * names the same wire in every list. onCreate binds each array to its spinner through
 * SpinnerArrayAdapter and gives each spinner its own selection listener, built with this activity.
 * When an app-wide preference switch is on, onPause saves the selected positions and onStart
 * restores them. The help menu item opens HelpMi.
 */
package buba.electric.mobileelectrician.converter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpMi;
import buba.electric.mobileelectrician.MyElSpinner;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.SpinnerArrayAdapter;

public class WireConvert extends Activity
{
    /**
     * defaultPrefs holds the app-wide saving switch. prefs is this activity's private store for
     * the four spinner positions, written through prefsEditor, which is created once in onCreate
     * and reused on every pause.
     */
    private SharedPreferences defaultPrefs;
    private SharedPreferences prefs;
    private Editor prefsEditor;

    /**
     * Result views looked up in onCreate by their conv_res ids.
     */
    TextView avgView;
    TextView mm2View;
    TextView mmView;
    TextView inView;
    Button backButton;

    /**
     * One spinner per unit; each is bound to the array of the same unit below.
     */
    MyElSpinner avgSpinner = null;
    MyElSpinner mm2Spinner = null;
    MyElSpinner mmSpinner = null;
    MyElSpinner inSpinner = null;

    /**
     * The four arrays have 60 entries each, ordered from thickest to thinnest wire, and they share
     * indexes: position 20 is AWG 1, 42.41 mm², 7.348 mm and 0.2893 inch. Adding or removing an
     * entry in one array without the others breaks this alignment and shifts the meaning of saved
     * positions. The trailing comma adds no element.
     */
    String [] awgSizes = {"AWG 13.7/0", "AWG 13.1/0", "AWG 12.4/0", "AWG 11.7/0", "AWG 10.7/0", "AWG 10.2/0", "AWG 9.7/0", "AWG 9.5/0", "AWG 9.2/0", "AWG 8.5/0", "AWG 7.7/0", "AWG 7.3/0", "AWG 6.7/0", "AWG 6.2/0", "AWG 5.5/0", "AWG 4.7/0", "AWG 4/0", "AWG 3/0", "AWG 2/0", "AWG 1/0", "AWG 1", "AWG 2", "AWG 3", "AWG 4", "AWG 5", "AWG 6", "AWG 7", "AWG 8", "AWG 9", "AWG 10", "AWG 11", "AWG 12", "AWG 13", "AWG 14", "AWG 15", "AWG 16", "AWG 17", "AWG 18", "AWG 19", "AWG 20", "AWG 21", "AWG 22", "AWG 23", "AWG 24", "AWG 25", "AWG 26", "AWG 27", "AWG 28", "AWG 29", "AWG 30", "AWG 31", "AWG 32", "AWG 33", "AWG 34", "AWG 35", "AWG 36", "AWG 37", "AWG 38", "AWG 39", "AWG 40",};
    String [] mm2Sizes = {"1013.4 mm\u00B2", "886.7 mm\u00B2", "760.1 mm\u00B2", "633.4 mm\u00B2", "506.7 mm\u00B2", "456.4 mm\u00B2", "405.4 mm\u00B2", "380.03 mm\u00B2", "354.7 mm\u00B2", "304.02 mm\u00B2", "253.4 mm\u00B2", "228.02 mm\u00B2", "202.7 mm\u00B2", "177.3 mm\u00B2", "152 mm\u00B2", "126.7 mm\u00B2", "107.2 mm\u00B2", "85 mm\u00B2", "67.43 mm\u00B2", "53.5 mm\u00B2", "42.41 mm\u00B2", "33.62 mm\u00B2", "26.7 mm\u00B2", "21.2 mm\u00B2", "16.8 mm\u00B2", "13.3 mm\u00B2", "10.5 mm\u00B2", "8.37 mm\u00B2", "6.63 mm\u00B2", "5.26 mm\u00B2", "4.17 mm\u00B2", "3.31 mm\u00B2", "2.62 mm\u00B2", "2.08 mm\u00B2", "1.65 mm\u00B2", "1.31 mm\u00B2", "1.04 mm\u00B2", "0.823 mm\u00B2", "0.653 mm\u00B2", "0.518 mm\u00B2", "0.41 mm\u00B2", "0.326 mm\u00B2", "0.258 mm\u00B2", "0.205 mm\u00B2", "0.162 mm\u00B2", "0.129 mm\u00B2", "0.102 mm\u00B2", "0.081 mm\u00B2", "0.0642 mm\u00B2", "0.0509 mm\u00B2", "0.0404 mm\u00B2", "0.0320 mm\u00B2", "0.0254 mm\u00B2", "0.0201 mm\u00B2", "0.0160 mm\u00B2", "0.0127 mm\u00B2", "0.0100 mm\u00B2", "0.00797 mm\u00B2", "0.00632 mm\u00B2", "0.00501 mm\u00B2",};
    String [] mmSizes = {"35.92 mm", "33.60 mm", "31.11 mm", "28.40 mm", "25.4 mm", "24.10 mm", "22.72 mm", "22.00 mm", "21.25 mm", "19.67 mm", "17.96 mm", "17.04 mm", "16.06 mm", "15.03 mm", "13.91 mm", "12.7 mm", "11.68 mm", "10.404 mm", "9.266 mm", "8.252 mm", "7.348 mm", "6.544 mm", "5.827 mm", "5.189 mm", "4.621 mm", "4.115 mm", "3.665 mm", "3.264 mm", "2.906 mm", "2.588 mm", "2.305 mm", "2.053 mm", "1.828 mm", "1.628 mm", "1.450 mm", "1.291 mm", "1.150 mm", "1.024 mm", "0.912 mm", "0.812 mm", "0.723 mm", "0.644 mm", "0.573 mm", "0.511 mm", "0.455 mm", "0.405 mm", "0.361 mm", "0.321 mm", "0.286 mm", "0.255 mm", "0.227 mm", "0.202 mm", "0.180 mm", "0.160 mm", "0.143 mm", "0.127 mm", "0.113 mm", "0.101 mm", "0.0897 mm", "0.0799 mm",};
    String [] inSizes = {"1.414 inch", "1.323 inch", "1.225 inch", "1.118 inch", "1.00 inch", "0.949 inch", "0.894 inch", "0.866 inch", "0.837 inch", "0.775 inch", "0.707 inch", "0.671 inch", "0.632 inch", "0.592 inch", "0.548 inch", "0.500 inch", "0.460 inch", "0.410 inch", "0.3648 inch", "0.3249 inch", "0.2893 inch", "0.2576 inch", "0.2294 inch", "0.2043 inch", "0.1819 inch", "0.1620 inch", "0.1443 inch", "0.1285 inch", "0.1144 inch", "0.1019 inch", "0.0907 inch", "0.0808 inch", "0.0720 inch", "0.0641 inch", "0.0571 inch", "0.0508 inch", "0.0453 inch", "0.0403 inch", "0.0359 inch", "0.0320 inch", "0.0285 inch", "0.0253 inch", "0.0226 inch", "0.0201 inch", "0.0179 inch", "0.0159 inch", "0.0142 inch", "0.0126 inch", "0.0113 inch", "0.0100 inch", "0.00893 inch", "0.00795 inch", "0.00708 inch", "0.00630 inch", "0.00561 inch", "0.00500 inch", "0.00445 inch", "0.00397 inch", "0.00353 inch", "0.00314 inch",};

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wire_convert);

        setTitle(this.getResources().getString(R.string.awgform_label));

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs = this.getPreferences(Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        avgView =(TextView) findViewById(R.id.conv_res_avg);
        mm2View =(TextView) findViewById(R.id.conv_res_mm2);
        mmView = (TextView) findViewById(R.id.conv_res_mm);
        inView = (TextView) findViewById(R.id.conv_res_in);
        backButton = (Button) this.findViewById(R.id.button_back);
        backButton.setOnClickListener(new WireBackClickListener(this));

        avgSpinner = (MyElSpinner)findViewById(R.id.convert_avg);
        // The drop-down rows use the platform's simple_spinner_dropdown_item layout; the same
        // pattern repeats for the other three spinners.
        ArrayAdapter<String> spinnerAdapter1 = new SpinnerArrayAdapter(this, awgSizes);
        spinnerAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        avgSpinner.setAdapter(spinnerAdapter1);
        // Each spinner gets its own listener type, constructed with this activity.
        avgSpinner.setOnItemSelectedListener(new AvgItemSelectedListener(this));

        mm2Spinner= (MyElSpinner)findViewById(R.id.convert_mm2);
        ArrayAdapter<String> spinnerAdapter2 = new SpinnerArrayAdapter(this, mm2Sizes);
        spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mm2Spinner.setAdapter(spinnerAdapter2);
        mm2Spinner.setOnItemSelectedListener(new Mm2ItemSelectedListener(this));

        mmSpinner = (MyElSpinner)findViewById(R.id.convert_mm);
        ArrayAdapter<String> spinnerAdapter3 = new SpinnerArrayAdapter(this, mmSizes);
        spinnerAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mmSpinner.setAdapter(spinnerAdapter3);
        mmSpinner.setOnItemSelectedListener(new MmItemSelectedListener(this));

        inSpinner = (MyElSpinner)findViewById(R.id.convert_in);
        ArrayAdapter<String> spinnerAdapter4 = new SpinnerArrayAdapter(this, inSizes);
        spinnerAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inSpinner.setAdapter(spinnerAdapter4);
        inSpinner.setOnItemSelectedListener(new InchItemSelectedListener(this));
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
            // The help item opens HelpMi with the integer 27 under the key Number; any other item
            // goes to the superclass.
            case (R.id.helpmi) :
            {
                Intent startIntent_NewActivity;
                startIntent_NewActivity = new Intent();
                startIntent_NewActivity.setClass(this, HelpMi.class);
                startIntent_NewActivity.putExtra("Number", 27);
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
        // Positions rather than texts are saved, under awg, mm2, mm and inch, and only when
        // checkbox_vsd_preference is on. commit writes them before onPause returns. A stored
        // position stays meaningful only while the arrays keep their order and length.
        if (defaultPrefs.getBoolean("checkbox_vsd_preference", false) == true)
        {
            prefsEditor.putInt("awg", avgSpinner.getSelectedItemPosition());
            prefsEditor.putInt("mm2", mm2Spinner.getSelectedItemPosition());
            prefsEditor.putInt("mm", mmSpinner.getSelectedItemPosition());
            prefsEditor.putInt("inch", inSpinner.getSelectedItemPosition());
            prefsEditor.commit();
        }
    }

    @Override protected void onStart()
    {
        super.onStart();
        // A missing key gives position 0, the first and largest size. setSelection may make each
        // spinner report the selection to the listener set in onCreate.
        if (defaultPrefs.getBoolean("checkbox_vsd_preference", false) == true)
        {
            avgSpinner.setSelection(prefs.getInt("awg", 0));
            mm2Spinner.setSelection(prefs.getInt("mm2", 0));
            mmSpinner.setSelection(prefs.getInt("mm", 0));
            inSpinner.setSelection(prefs.getInt("inch", 0));
        }
    }
}
