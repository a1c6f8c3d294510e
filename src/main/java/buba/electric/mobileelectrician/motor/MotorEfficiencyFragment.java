/*
 * Computes a motor's efficiency as mechanical output power divided by electrical input power, and
 * shows it both as a fraction and as a percentage. Both power fields and the unit spinner call
 * calculate. calculate either fills resultView or calls getClipboardText, which blanks the result,
 * shows the error bar and disables the More button. onPause saves the two texts and the unit
 * position to SharedPreferences, and onStart restores them and forces one calculation. The More
 * button turns the current inputs and result into an HTML report, shown in a CommentFragment on
 * three-pane layouts and passed to MainCalcActivity otherwise.
 */
package buba.electric.mobileelectrician.motor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
 * Gets its touch and focus handling from ElectricKeyboardFragment and is itself the TextWatcher
 * for both power fields.
 */
public class MotorEfficiencyFragment extends ElectricKeyboardFragment implements TextWatcher {
    private ElMySpinner unitSpinner = null;
    private ElMyEdit elPowerInput;
    private ElMyEdit mechPowerInput;

    private TextView resultView = null;
    /**
     * Used here only for getHorsepowerWatts, when the mechanical power unit is not the first
     * spinner entry.
     */
    private NumberFormatter calculator = new NumberFormatter();
    /**
     * Made visible when a computed efficiency falls outside (0, 1]; tapping it opens errorDialog.
     */
    private ImageView errorIcon;

    /**
     * Read from the has_three_panes resource in onActivityCreated; it decides where the report
     * opens.
     */
    private boolean threePanes = false;
    private Button moreButton;
    /**
     * Preferences file named by R.string.mnmsave_name, holding keys "pe", "pm" and "edw".
     */
    private SharedPreferences prefs34;
    private InputError inputError;
    private Dialog errorDialog;


    /**
     * Does nothing unless input is true. Listeners pass the inherited edited flag, while onStart
     * passes true. Text that will not parse as a double ends in getClipboardText.
     */
    private void calculate(boolean input) {
        double kpd;
        if (input) {
            double electPower;
            double mechPower;
            try {
                electPower = Double.parseDouble(elPowerInput.getText().toString());
                mechPower = Double.parseDouble(mechPowerInput.getText().toString());
            } catch (Exception e) {
                getClipboardText();
                return;
            }
            // A zero electrical power would divide to Infinity, and a zero mechanical power would
            // give an efficiency of 0, so both are rejected before dividing.
            if (electPower == 0 || mechPower == 0) {
                getClipboardText();
            } else {
                // Position 0 divides the two powers directly; any other unit first scales
                // mechanical power by getHorsepowerWatts()/1000 to match the electrical power,
                // which the report labels in kW.
                if (unitSpinner.getSelectedItemPosition() == 0) {
                    kpd = mechPower / electPower;
                } else {
                    try {
                        kpd = (mechPower * (calculator.getHorsepowerWatts() / 1000)) / electPower;
                    } catch (Exception e) {
                        // A kpd of 0 fails the range check below, so a failing conversion shows
                        // the error icon instead of a result.
                        kpd = 0;
                    }
                }

                // An output larger than the input is rejected; for example 10 mechanical over 8
                // electrical gives 1.25 and shows the error icon.
                if (kpd <= 0 || kpd > 1) {
                    errorIcon.setVisibility(View.VISIBLE);
                    getClipboardText();
                } else {
                    errorIcon.setVisibility(View.INVISIBLE);

                    // Example: 7.5 mechanical over 8.5 electrical gives 0.88235…, which is
                    // formatted with 2 as the precision argument and then again as 88.235… for the
                    // percent.
                    String res_text1 = NumberFormatter.formatValue(kpd, 2);

                    kpd = kpd * 100;
                    String res_text2 = NumberFormatter.formatValue(kpd, 2);

                    // The displayed text "fraction | percent %" is copied as-is into the report by
                    // buildReportHtml.
                    resultView.setText(res_text1.concat(" | ").concat(res_text2).concat(" %"));
                    inputError.setVisibility(View.GONE);
                    resultView.setVisibility(View.VISIBLE);
                    moreButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Builds the report from the current widget texts rather than by recomputing, so it shows
     * whatever calculate last displayed. Mechanical power carries the selected spinner label and
     * electrical power the fixed kW label. The CSS comes from loadReportText and the timestamp
     * uses the default locale's date-time format.
     */
    private String buildReportHtml() {

        //report header
        String result_head = getResources().getString(R.string.res_calc_label);
        String val1_head = getResources().getString(R.string.res_data_label);

        //report body
        String result = "<tr><td>" + getResources().getString(R.string.motor_kpd)
                + "</td><td style ='width:35%;'>" + resultView.getText().toString() + "</td></tr>";

        String mech_power = mechPowerInput.getText().toString() + " " + unitSpinner.getSelectedItem().toString();
        String el_power = elPowerInput.getText().toString() + " " + getResources().getString(R.string.kwt_label);


        String mech_power_row = "<tr><td>" + getResources().getString(R.string.motor_p_mech)
                + "</td><td style ='width:35%;'>" + mech_power + "</td></tr>";
        String el_power_row = "<tr><td>" + getResources().getString(R.string.motor_p_inp)
                + "</td><td style ='width:35%;'>" + el_power + "</td></tr>";

        //style formatting
        String style = loadReportText();

        //time
        DateFormat df = DateFormat.getDateTimeInstance();
        String date = df.format(Calendar.getInstance().getTime());

        return "<!doctype html>" +
                ((ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + style + "</style></head>" +
                "<body>" +
                "<div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.meff_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>\u03b7 = Pn / Pe </b</p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + result_head + "</th></tr>" + result +
                "</table>" +
                "<p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + val1_head + "</th></tr>" + mech_power_row
                + el_power_row + "</table>" +
                "<p align = 'right'>" + date +
                "</p></div></body></html>";
    }

    /**
     * Every invalid-input path ends here. It empties and hides the result, shows the input error
     * bar, passes it to collectFlags and disables More, so no report can be built from a stale
     * result.
     */
    private void getClipboardText() {
        resultView.setText("");
        resultView.setVisibility(View.INVISIBLE);
        inputError.setVisibility(View.VISIBLE);
        collectFlags(inputError);
        moreButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutId and the preferences must exist before onActivityCreated looks up views and
        // onStart reads the saved values.
        layoutId = R.layout.motor_efficiency;
        prefs34 = getActivity().getSharedPreferences(getString(R.string.mnmsave_name), Context.MODE_PRIVATE);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        assert getView() != null;
        Button clrButton = getView().findViewById(R.id.button_clear);
        clrButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // edited is cleared first, so the calculate call triggered by the spinner reset
                // returns without work. The emptied texts reach getClipboardText through
                // onTextChanged as well as through the explicit call below.
                edited = false;
                elPowerInput.setText("");
                mechPowerInput.setText("");
                unitSpinner.setSelection(0);
                mechPowerInput.requestFocus();
                errorIcon.setVisibility(View.INVISIBLE);
                getClipboardText();
            }
        });

        moreButton = getView().findViewById(R.id.button_more);

        // Starts enabled; the first failed calculation disables it.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On three-pane layouts the report replaces the calculation pane, and the back
                // stack entry lets Back return to the calculator.
                if (threePanes) {
                    CommentFragment comment = new CommentFragment();
                    Bundle b = new Bundle();
                    b.putString("datacalc", buildReportHtml());
                    b.putString("app", getResources().getString(R.string.meff_name));
                    comment.setArguments(b);

                    FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                    mFragmentTransaction.replace(R.id.calculation_fragment, comment);
                    mFragmentTransaction.addToBackStack((String) null);
                    mFragmentTransaction.commit();
                } else {
                    // Single-pane layouts hand the report HTML and title to MainCalcActivity as
                    // extras instead.
                    Intent myIntent = new Intent(getActivity(),
                            MainCalcActivity.class);
                    myIntent.putExtra("catIndex", 41);
                    myIntent.putExtra("datacalc", buildReportHtml());
                    myIntent.putExtra("app", getResources().getString(R.string.meff_name));
                    startActivity(myIntent);
                }
            }
        });


        errorIcon = getView().findViewById(R.id.motoreff_err);
        errorIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a field so that onDestroy can cancel it if it is still showing.
                errorDialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setMessage(R.string.meffform_error)
                        .setPositiveButton(R.string.buttons_Ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).create();
                errorDialog.show();
            }
        });


        resultView = getView().findViewById(R.id.tv_motoreff_res);
        inputError = getView().findViewById(R.id.errBar);

        elPowerInput = getView().findViewById(R.id.et_motor_inp);
        // Input type 0 is InputType.TYPE_NULL; entry goes through keyTouchListener and
        // focusListener from the base class, and this fragment watches the text.
        elPowerInput.setInputType(0);
        elPowerInput.setOnTouchListener(keyTouchListener);
        elPowerInput.setOnFocusChangeListener(focusListener);
        elPowerInput.addTextChangedListener(this);
        elPowerInput.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        mechPowerInput = getView().findViewById(R.id.et_motor_mech);
        mechPowerInput.setInputType(0);
        mechPowerInput.setOnTouchListener(keyTouchListener);
        mechPowerInput.setOnFocusChangeListener(focusListener);
        mechPowerInput.addTextChangedListener(this);
        mechPowerInput.setFilters(new InputFilter[]{new DecimalInputFilter2()});


        unitSpinner = getView().findViewById(R.id.motormech_ed);
        ArrayAdapter<String> tlSpAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.motor_pow_ed));
        tlSpAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        unitSpinner.setAdapter(tlSpAdapter);
        unitSpinner.setOnTouchListener(consumeTouchListener);
        unitSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Changing the unit recomputes with the current edited flag, so a change made
                // while edited is false leaves the result as it was.
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty field or a lone "." cannot be parsed, so both clear the result directly. Any
        // other text goes through calculate, which still catches parse failures.
        if ("".equals(s.toString()) || ".".equals(s.toString())) {
            getClipboardText();
        } else {
            calculate(edited);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // These setText calls fire onTextChanged, which only computes when edited is true;
        // calculate(true) at the end forces one computation from the restored values.
        elPowerInput.setText(prefs34.getString("pe", ""));
        mechPowerInput.setText(prefs34.getString("pm", ""));
        unitSpinner.setSelection(prefs34.getInt("edw", 0));
        mechPowerInput.requestFocus();
        calculate(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited means the texts restored in the next onStart do not trigger computations
        // on their own.
        edited = false;
        SharedPreferences.Editor ed = prefs34.edit();
        ed.putString("pe", elPowerInput.getText().toString());
        ed.putString("pm", mechPowerInput.getText().toString());
        ed.putInt("edw", unitSpinner.getSelectedItemPosition());
        ed.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the error dialog so it does not outlive the fragment.
        if (errorDialog != null) {
            errorDialog.cancel();
            errorDialog.dismiss();
        }
    }
}
