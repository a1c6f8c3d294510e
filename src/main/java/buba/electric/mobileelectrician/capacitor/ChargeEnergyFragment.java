/*
 * Computes the charge and energy stored in a capacitor from a voltage and a capacitance, each
 * entered as a number plus a unit picked in a spinner. Every edit of either field and every
 * spinner change runs calculate. It scales both inputs by the selected unit position, writes Q =
 * C·U and E = C·U²/2 into two result views, and on bad input hides the results and shows the error
 * bar instead. Views and listeners are bound in onActivityCreated, inputs are restored from shared
 * preferences in onStart and saved in onPause. The more button turns the current inputs and
 * results into an HTML report.
 */
package buba.electric.mobileelectrician.capacitor;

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
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Registered as the TextWatcher of both edit fields, so one onTextChanged serves voltage and
 * capacitance alike.
 */
public class ChargeEnergyFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Preferences file named by a string resource, opened with mode 0 (private); it holds the two
     * unit positions and the two input texts between sessions.
     */
    private SharedPreferences prefs8;
    /**
     * True when the has_three_panes resource is set; decides whether the report opens in this
     * activity or a new one.
     */
    private boolean twoPane;

    private InputError errorBar;

    private ElMyEdit voltageEdit = null;
    private ElMyEdit capacityEdit = null;
    private ElMySpinner voltageSpinner = null;
    private ElMySpinner capacitySpinner = null;

    private Button moreButton;

    private TextView chargeResultView = null;
    private TextView energyResultView = null;


    /**
     * Does both the unit scaling by spinner position and the result formatting with a unit symbol.
     */
    private NumberFormatter calculator = new NumberFormatter();

    public ChargeEnergyFragment() {
        this.twoPane = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.calc_charge_energy;
        prefs8 = getActivity().getSharedPreferences(getString(R.string.chargesave_name), 0);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)  {
        // An empty field or a lone decimal point cannot be parsed, so those texts clear the
        // results at once instead of reaching calculate.
        if(!"".equals(s.toString()) && !".".equals(s.toString()))
            calculate(edited);
        else getClipboardText();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    // Q = C * U, E = C * U^2 / 2
    private void calculate(boolean calc){
        if (calc) {
            double charge, energy;
            double capacity, voltage;
            // The spinner positions are passed to toBaseUnit, so the order of each unit array must
            // match the scaling used there.
            int voltageItemIndex = voltageSpinner.getSelectedItemPosition();
            int capacityItemIndex = capacitySpinner.getSelectedItemPosition();
            try {
                voltage = Double.parseDouble(voltageEdit.getText().toString());
                capacity = Double.parseDouble(capacityEdit.getText().toString());
            } catch (Exception ex) {
                // A number that fails to parse, for example in the other, still empty field,
                // clears the results rather than leaving stale values visible.
                getClipboardText();
                return;
            }
            // A zero in either input gives no result and shows the error bar, even though the
            // formulas themselves would just return zero.
            if (capacity != 0 && voltage != 0) {
                // Both values must be scaled before the formulas; mixing units shown in the
                // spinners would give wrong magnitudes.
                voltage = calculator.toBaseUnit(voltage, voltageItemIndex);
                capacity = calculator.toBaseUnit(capacity, capacityItemIndex);

                energy = capacity * Math.pow(voltage, 2) / 2;
                charge = capacity * voltage;
                chargeResultView.setText(calculator.formatWithUnit(charge, getResources().getString(R.string.coulombs_symbol), 3));
                energyResultView.setText(calculator.formatWithUnit(energy, getResources().getString(R.string.work_symbol), 3));

                errorBar.setVisibility(View.GONE);
                chargeResultView.setVisibility(View.VISIBLE);
                // The report is offered only while a valid result is shown; getClipboardText
                // disables this button again.
                moreButton.setEnabled(true);
            }else getClipboardText();
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        // Units are restored before the texts, so the text changes that setText fires already see
        // the saved units; 4 is the default position also used by the clear button.
        capacitySpinner.setSelection(prefs8.getInt("ced", 4));
        voltageSpinner.setSelection(prefs8.getInt("ved", 4));

        voltageEdit.setText(prefs8.getString("capv", ""));
        capacityEdit.setText(prefs8.getString("capc", ""));
        // Forces one calculation with the restored values regardless of the edited flag, so
        // results show on return without any new edit.
        calculate(true);
        voltageEdit.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getResources().getBoolean(R.bool.has_three_panes)) {
            this.twoPane = true;
        }

        View view = getView();
        assert view != null;

        // Enabled here but disabled again by the first invalid calculation.
        moreButton = (Button)getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(twoPane) {
                    CommentFragment newFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    // The report is built at click time, so it reflects the inputs and results on
                    // screen at that moment.
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.cap_charge_name));
                    newFragment.setArguments(args);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, newFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                }else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    // The extras carry the report HTML and title to MainCalcActivity; 41 is passed
                    // as the category index.
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.cap_charge_name));
                    startActivity(intent);
                }
            }
        });

        Button clearButton = (Button)getView().findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cleared first so that the spinner resets below do not trigger a calculation on
                // empty fields.
                edited = false;
                voltageEdit.setText("");
                capacityEdit.setText("");
                voltageSpinner.setSelection(4);
                capacitySpinner.setSelection(4);
                voltageEdit.requestFocus();
                // Called explicitly so the results are blanked and the button disabled even if a
                // text change did not run.
                getClipboardText();
            }
        });

        errorBar = (InputError)getView().findViewById(R.id.errBar);
        chargeResultView = (TextView)getView().findViewById(R.id.cap_charge_res);
        energyResultView = (TextView)getView().findViewById(R.id.cap_energy_res);

        // The spinner and edit lookups must happen here, before onStart, which uses them right
        // away.
        voltageSpinner = (ElMySpinner)getView().findViewById(R.id.cap_ed_voltage);
        ArrayAdapter<String> adapter_voltage = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edV));
        adapter_voltage.setDropDownViewResource(R.layout.spinner_dropdown_item);
        voltageSpinner.setAdapter(adapter_voltage);
        voltageSpinner.setSelection(4);
        voltageSpinner.setOnTouchListener(consumeTouchListener);

        voltageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long id) {
                // A unit change recalculates with the current texts, but only once the edited flag
                // is set.
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0){}
        });

        capacitySpinner = (ElMySpinner) getView().findViewById(R.id.cap_ed_capacity);
        ArrayAdapter<String> adapter_capacity = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edC));
        adapter_capacity.setDropDownViewResource(R.layout.spinner_dropdown_item);
        capacitySpinner.setAdapter(adapter_capacity);
        capacitySpinner.setSelection(4);
        capacitySpinner.setOnTouchListener(consumeTouchListener);
        capacitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long id) {
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0){}
        });

        voltageEdit = (ElMyEdit)getView().findViewById(R.id.et_cap_chargev);
        capacityEdit = (ElMyEdit)getView().findViewById(R.id.et_cap_chargec);
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        capacityEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        // TYPE_NULL keeps the system keyboard from opening; input goes through the inherited key
        // and focus listeners.
        voltageEdit.setInputType(android.text.InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.addTextChangedListener(this);

        capacityEdit.setInputType(android.text.InputType.TYPE_NULL);
        capacityEdit.setOnTouchListener(keyTouchListener);
        capacityEdit.setOnFocusChangeListener(focusListener);
        capacityEdit.addTextChangedListener(this);
    }

    // Clears the results and shows the input error bar
    private void getClipboardText(){
        chargeResultView.setText("");
        chargeResultView.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);

        energyResultView.setText("");
        moreButton.setEnabled(false);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Reset so that restoring values in onStart does not count as user edits.
        edited = false;

        SharedPreferences.Editor ed = prefs8.edit();

        ed.putInt("ced", capacitySpinner.getSelectedItemPosition());
        ed.putInt("ved", voltageSpinner.getSelectedItemPosition());

        ed.putString("capc", capacityEdit.getText().toString());
        ed.putString("capv", voltageEdit.getText().toString());

        // apply writes the four values in the background; the keys must match those read in
        // onStart.
        ed.apply();
    }

    /**
     * Builds a standalone HTML page with the formulas, a results table and an input table, styled
     * by the text from loadReportText.
     */
    private String buildReportHtml() {

        // Uses the raw field text and the spinner label, so the report shows inputs exactly as
        // typed, not scaled to base units.
        String voltage = voltageEdit.getText().toString() + " " + voltageSpinner.getSelectedItem().toString();
        String capacitance = capacityEdit.getText().toString() + " " + capacitySpinner.getSelectedItem().toString();

        String voltageRow = "<tr><td>" + getResources().getString(R.string.voltage_label) + "</td><td style ='width:35%;'>"
                + voltage + "</td></tr>";
        String capacitanceRow = "<tr><td>" + getResources().getString(R.string.capacitance_label) + "</td><td style ='width:35%;'>"
                + capacitance + "</td></tr>";

        // Results are copied from the result views, so after an invalid input these cells are
        // empty.
        String charge = "<tr><td>" + getResources().getString(R.string.cap_charge_resq) + "</td><td style ='width:35%;'>"
                + chargeResultView.getText().toString() + "</td></tr>";

        String energy  = "<tr><td>" + getResources().getString(R.string.cap_charge_rese) + "</td><td style ='width:35%;'>"
                + energyResultView.getText().toString() + "</td></tr>";


        String styleBootstrap = loadReportText();


        DateFormat df = DateFormat.getDateTimeInstance();
        // Formatted in the device's default locale and time zone at the moment of the click.
        String formattedDate = df.format(Calendar.getInstance().getTime());

        String lang = "";
        // A layout direction of 1 means right to left; only then is a dir='rtl' tag put in front
        // of the page's html element.
        if(ViewCompat.getLayoutDirection(getView()) == 1) {
            lang = "<HTML dir='rtl'>";
        }
        return "<!doctype html>" + lang + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' " +
                "content='width=device-width, initial-scale=1.0'><meta " +
                "name='author' content=''><style type='text/css'>" + styleBootstrap + "</style></head><body>" +
                "<div class='content'><p align='center'><i>" +
                getResources().getString(R.string.cap_charge_name) + "</i></p><p dir = 'ltr'" +
                " style ='padding-left:8px;'>Q = C * U<br />E = C * U² / 2</p>" +
                "<table width=100%><tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                charge + energy + "</table><p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_data_label) + "</th></tr>" +
                voltageRow + capacitanceRow + "</table>" +
                "<p align = 'right'>" + formattedDate + "</p></div></body></html>";
    }

}
