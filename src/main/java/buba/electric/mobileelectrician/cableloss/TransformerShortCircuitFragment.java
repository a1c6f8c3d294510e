/*
 * Works out a transformer's rated current from its power and voltage, and its short-circuit
 * current from that rated current and the short-circuit voltage Usc in percent. Three text fields
 * and a spinner feed calculate(), which either fills two result views or resets them through
 * getClipboardText(). Choosing a spinner entry rewrites the Usc field with a preset value before
 * recalculating. Inputs are saved in onPause and restored in onStart, which then forces one
 * calculation. The "more" button turns the results, the inputs and the formula into an HTML
 * report, shown either in a pane or in a new activity.
 */
package buba.electric.mobileelectrician.cableloss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

public class TransformerShortCircuitFragment extends ElectricKeyboardFragment implements TextWatcher {

    private ElMyEdit powerEdit = null;
    private ElMyEdit voltageEdit = null;
    private ElMyEdit uscEdit = null;
    private ElMySpinner uscSpinner = null;
    private TextView resultCurrent;
    private TextView resultShortCircuit;
    /**
     * Formats both currents with the unit label and one as the digits argument.
     */
    NumberFormatter formatter = new NumberFormatter();
    /**
     * Holds the inputs under the keys "sel" (spinner position), "u", "p" and "usc".
     */
    private SharedPreferences prefs47;
    private InputError errorBar;
    private Button moreButton;
    private boolean hasThreePanes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.other_kz_trans;
        prefs47 = getActivity().getSharedPreferences(getString(R.string.kztrsave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes))
            hasThreePanes = true;

        assert getView() != null;
        Button clearButton = (Button) getView().findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing edited first stops the resets below from calculating. Usc goes back to
                // "4" and the spinner to its first entry, matching the first-entry default that
                // onItemSelected applies when no power is entered.
                edited = false;
                powerEdit.setText("");
                voltageEdit.setText("");
                uscEdit.setText("4");
                uscSpinner.setSelection(0);
                powerEdit.requestFocus();
                getClipboardText();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (hasThreePanes) {
                    CommentFragment someFragment = new CommentFragment();
                    Bundle someBundle = new Bundle();
                    someBundle.putString("datacalc", buildReportHtml());
                    someBundle.putString("app", getResources().getString(R.string.tr_kz_name));
                    someFragment.setArguments(someBundle);
                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, someFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();

                } else {
                    Intent i = new Intent(getActivity(), MainCalcActivity.class);
                    // Uses the same catIndex and extras as the leakage screen, with this
                    // calculator's name under "app".
                    i.putExtra("catIndex", 41);
                    i.putExtra("datacalc", buildReportHtml());
                    i.putExtra("app", getResources().getString(R.string.tr_kz_name));
                    startActivity(i);
                }
            }
        });

        errorBar = (InputError) getView().findViewById(R.id.errBar);
        resultCurrent = (TextView) getView().findViewById(R.id.tr_result);
        resultShortCircuit = (TextView) getView().findViewById(R.id.tr_result1);

        powerEdit = (ElMyEdit) getView().findViewById(R.id.et_tr_power);
        // Input type 0 (TYPE_NULL) keeps the system keyboard from handling these fields; entry
        // goes through the inherited listeners.
        powerEdit.setInputType(0);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.addTextChangedListener(this);
        voltageEdit = (ElMyEdit) getView().findViewById(R.id.et_tr_u);
        voltageEdit.setInputType(0);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.addTextChangedListener(this);
        uscEdit = (ElMyEdit) getView().findViewById(R.id.et_tr_vK);
        uscEdit.setInputType(0);
        uscEdit.setOnTouchListener(keyTouchListener);
        uscEdit.setOnFocusChangeListener(focusListener);
        uscEdit.addTextChangedListener(this);

        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        uscEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        uscSpinner = (ElMySpinner) getView().findViewById(
                R.id.tr_select);
        ArrayAdapter<String> dataAdapter = new StringArrayAdapter(getActivity(), getResources()
                .getStringArray(R.array.tr_kz_usc));
        dataAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        uscSpinner.setAdapter(dataAdapter);
        uscSpinner.setOnTouchListener(consumeTouchListener);
        uscSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0,
                                               View arg1, int arg2, long arg3) {
                        // First entry: Usc is 4 with no power entered or power up to 750, and 6
                        // above 750 (for example 1000 gives 6). Every other entry sets 6.
                        switch (arg2) {
                            case 0:
                                if ("".equals(powerEdit.getText().toString()) || ".".equals(powerEdit.getText().toString()))
                                    uscEdit.setText("4");
                                else {
                                    if (Double.parseDouble(powerEdit.getText().toString().trim()) > 750)
                                        uscEdit.setText("6");
                                    else
                                        uscEdit.setText("4");
                                }

                                break;
                            default:
                                uscEdit.setText("6");
                        }
                        // The preset Usc text is fully selected, so the next key typed replaces
                        // it.
                        uscEdit.setSelection(0, uscEdit.getText().length());
                        // Setting uscEdit above already fires onTextChanged; this call
                        // recalculates again with the same gate.
                        calculate(edited);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // An empty or "." field cannot be parsed, so the results are reset.
        if (("".equals(s.toString())) || (".".equals(s.toString()))) {
            getClipboardText();
        } else {
            calculate(edited);
        }
    }

    /**
     * Runs only when editedCalc is true. A field that fails to parse, or any zero among power,
     * voltage and Usc, resets the results; a zero voltage would also make the division below
     * infinite.
     */
    private void calculate(boolean editedCalc) {
        if (editedCalc) {
            double inVoltage;
            double outVoltage;
            double vK;
            try {
                // inVoltage holds the power field and outVoltage the voltage field, matching the S
                // and U of the report formula.
                inVoltage = Double.parseDouble(powerEdit.getText().toString()
                        .trim());
                outVoltage = Double.parseDouble(voltageEdit.getText()
                        .toString().trim());
                vK = Double
                        .parseDouble(uscEdit.getText().toString().trim());
            } catch (Exception e) {
                getClipboardText();
                return;
            }
            if (!((inVoltage == 0) || (outVoltage == 0) || (vK == 0))) {
                // In = S × 1000 / (U × √3). Example: S = 1000 and U = 400 give 1e6 / 692.82 ≈
                // 1443.38.
                double pCurrent = inVoltage * 1000 / (outVoltage * Math.sqrt(3));
                resultCurrent.setText(formatter.formatWithUnit(pCurrent, getResources().getString(R.string.om_label_I), 1));

                // Isc = In × 100 / Usc. Example: 1443.38 × 100 / 6 ≈ 24056.3.
                resultShortCircuit.setText(formatter.formatWithUnit((pCurrent * 100 / vK), getResources().getString(R.string.om_label_I), 1));

                errorBar.setVisibility(View.GONE);
                resultCurrent.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            } else
                getClipboardText();
        }
    }

    /**
     * Builds an HTML page with the formula line, a results table with both currents, and an input
     * table with the spinner label, Usc in percent, power and voltage. It uses the inherited
     * stylesheet text, an RTL tag when the view's layout direction is 1, and the current date and
     * time.
     */
    private String buildReportHtml() {

        String r = "<tr><td>" + getResources().getString(R.string.tr_res_i) + "</td><td style ='width:40%;'>" + resultCurrent.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.tr_res_kz) + "</td><td style ='width:40%;'>" + resultShortCircuit.getText().toString() + "</td></tr>";

        String uscSpinnerString = uscSpinner.getSelectedItem().toString();
        String uscEditString = uscEdit.getText().toString();
        String p = powerEdit.getText().toString();
        String u = voltageEdit.getText().toString();
        uscSpinnerString = "<tr><td colspan = 2 align='center'>" + uscSpinnerString + "</td></tr>";
        uscEditString = "<tr><td>Usc </td><td style ='width:40%;'>" + uscEditString + " %</td></tr>";
        p = "<tr><td>" + getResources().getString(R.string.tr_p_label) + "</td><td style ='width:40%;'>" + p + "</td></tr>";
        u = "<tr><td>" + getResources().getString(R.string.tr_u_label) + "</td><td style ='width:40%;'>" + u + "</td></tr>";

        String css = loadReportText();
        String base = android.support.v4.view.ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "";
        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        return "<!doctype html>" + base + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" + css + "</style></head><body><div class='content'><p align='center'><i>" + getResources().getString(R.string.tr_kz_name) + "</i></p>"
                + "<p dir = 'ltr' style ='padding-left:8px;'>In = S * 10³ / U * √3<br />Isc = In * 100 / Usc</p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label)
                + "</th></tr>" + r + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + uscSpinnerString + uscEditString + p + u + "</table>" +
                "<p align = 'right'>" + date + "</p></div></body></html>";
    }

    /**
     * Clears only the short-circuit text and hides the rated-current view, then shows the error
     * bar through collectFlags and disables the report button.
     */
    private void getClipboardText() {
        resultShortCircuit.setText("");
        resultCurrent.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so the restores in onStart do not calculate once per field.
        edited = false;
        SharedPreferences.Editor ed = prefs47.edit();
        ed.putInt("sel", uscSpinner.getSelectedItemPosition());
        ed.putString("u", voltageEdit.getText().toString());
        ed.putString("p", powerEdit.getText().toString());
        ed.putString("usc", uscEdit.getText().toString());
        ed.apply();

    }

    @Override
    public void onStart() {
        super.onStart();
        voltageEdit.setText(prefs47.getString("u", ""));
        powerEdit.setText(prefs47.getString("p", ""));
        // The spinner is set before Usc, so the saved Usc text, or "4" if nothing was saved, is
        // the last value written by this method.
        uscSpinner.setSelection(prefs47.getInt("sel", 0));
        uscEdit.setText(prefs47.getString("usc", "4"));
        powerEdit.requestFocus();
        // The single forced calculation after all inputs are restored; with missing values it only
        // resets the results.
        calculate(true);

    }
}
