/*
 * Computes a three-phase motor's power factor from power, current and voltage typed on the app's
 * own keypad, shows the result or an error state, and builds an HTML report of it. The three
 * fields and the unit spinner all lead into calculate. It either shows the formatted result and
 * enables the report button, or falls back to getClipboardText, which hides the result and
 * disables that button. Field text and the spinner position are saved to shared preferences in
 * onPause and restored in onStart, so prefs36 must be set up in onCreate first.
 */
package buba.electric.mobileelectrician.motor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.CommentFragment;

import java.text.DateFormat;
import java.util.Calendar;

public class MotorCosFragment extends ElectricKeyboardFragment implements TextWatcher {
    private SharedPreferences prefs36;
    /**
     * Set from a bool resource; decides whether the report opens in a fragment in this activity or
     * in a new MainCalcActivity.
     */
    private boolean hasThreePanes = false;
    private Dialog errorDialog;
    private ElMyEdit powerEdit, currentEdit9, voltageEdit;
    private Button moreButton;
    private ImageView errorIcon;
    private ElMySpinner unitSpinner = null;
    private TextView resultView = null;
    private InputError inputError;
    private NumberFormatter converter = new NumberFormatter();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) hasThreePanes = true;

        {
            assert getView() != null;
            Button cl = (Button) getView().findViewById(R.id.button_clear);
            cl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing edited stops the text watchers from recomputing while the fields
                    // are emptied. The closing getClipboardText call leaves the no-result state in
                    // place whatever the watchers did.
                    edited = false;
                    unitSpinner.setSelection(0);
                    currentEdit9.setText("");
                    voltageEdit.setText("");
                    powerEdit.setText("");
                    powerEdit.requestFocus();
                    errorIcon.setVisibility(View.INVISIBLE);
                    getClipboardText();
                }
            });
        }
        {
            moreButton = (Button) getView().findViewById(R.id.button_more);
            moreButton.setEnabled(true);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wide layouts swap a CommentFragment into the calculation pane and push it on
                    // the back stack, so Back returns here. Otherwise the same report and name
                    // travel as extras under the same keys.
                    if (hasThreePanes) {
                        CommentFragment cf = new CommentFragment();
                        Bundle args = new Bundle();
                        args.putString("datacalc", buildReportHtml());
                        args.putString("app", getResources().getString(R.string.mpf_name));
                        cf.setArguments(args);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.calculation_fragment, cf);
                        fragmentTransaction.addToBackStack((String) null);
                        fragmentTransaction.commit();
                    } else {
                        Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                        intent.putExtra("catIndex", 41);
                        intent.putExtra("datacalc", buildReportHtml());
                        intent.putExtra("app", getResources().getString(R.string.mpf_name));
                        startActivity(intent);
                    }
                }
            });
        }
        // Shown only by calculate when a computed factor falls outside the accepted range. Tapping
        // it explains the error in a dialog kept in errorDialog, so onDestroy can close it.
        errorIcon = ((ImageView) getView().findViewById(R.id.motorcos_err));
        errorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog = (new android.support.v7.app.AlertDialog.Builder(getActivity()))
                        .setMessage(R.string.mpfform_error)
                        .setPositiveButton(R.string.buttons_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create();
                errorDialog.show();
            }
        });
        // resultView and inputError are looked up before any text watcher is attached, because
        // watcher callbacks can reach getClipboardText, which writes to both. moreButton was
        // looked up above for the same reason.
        resultView = (TextView) getView().findViewById(R.id.tv_motorcos_res);
        inputError = (InputError) getView().findViewById(R.id.errBar);
        powerEdit = ((ElMyEdit) getView().findViewById(R.id.et_cosmotor_kw));
        // TYPE_NULL keeps the system keyboard closed, so touches go to keyTouchListener from the
        // base class. DecimalInputFilter2 filters what reaches the field. The same setup repeats
        // for current and voltage.
        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.addTextChangedListener(this);
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        currentEdit9 = ((ElMyEdit) getView().findViewById(R.id.et_cosmotor_i));
        currentEdit9.setInputType(InputType.TYPE_NULL);
        currentEdit9.setOnTouchListener(keyTouchListener);
        currentEdit9.setOnFocusChangeListener(focusListener);
        currentEdit9.addTextChangedListener(this);
        currentEdit9.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        voltageEdit = ((ElMyEdit) getView().findViewById(R.id.et_cosmotor_u));
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.addTextChangedListener(this);
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        unitSpinner = ((ElMySpinner) getView().findViewById(R.id.motorcos_ed));
        ArrayAdapter<String> unitAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.motor_pow_ed));
        unitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);
        unitSpinner.setOnTouchListener(consumeTouchListener);
        // A unit change recomputes only when edited is true, just as the text watchers do.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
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
        // Empty text or a lone dot cannot be parsed, so those cases go straight to the no-result
        // state. Any other text recomputes only when edited is true, and calculate still rejects
        // text that fails to parse.
        String val = s.toString();
        if (!("".equals(val)) && !(".".equals(val)))
            calculate(edited);
        else {
            getClipboardText();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Values come back under the same keys onPause writes. Setting each field fires the text
        // watchers, and the final calculate(true) computes regardless of edited, so saved valid
        // input shows its result at once.
        unitSpinner.setSelection(prefs36.getInt("ed", 0));
        currentEdit9.setText(prefs36.getString("i", ""));
        voltageEdit.setText(prefs36.getString("u", ""));
        powerEdit.setText(prefs36.getString("w", ""));
        powerEdit.requestFocus();
        calculate(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        edited = false;
        // Stores the spinner position and the raw field text, empty or invalid text included.
        // apply writes in the background.
        SharedPreferences.Editor ed = prefs36.edit();
        ed.putInt("ed", unitSpinner.getSelectedItemPosition());
        ed.putString("w", powerEdit.getText().toString());
        ed.putString("i", currentEdit9.getText().toString());
        ed.putString("u", voltageEdit.getText().toString());
        ed.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.motor_cos;
        // layoutId is consumed by the base class. The preferences file is named by a string
        // resource and opened here because onStart reads it.
        prefs36 = getActivity().getSharedPreferences(getString(R.string.mpfsave_name), Activity.MODE_PRIVATE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // errorDialog exists only after the error icon was tapped. Cancelling and dismissing
        // closes a dialog still on screen along with the fragment.
        if (errorDialog != null) {
            errorDialog.cancel();
            errorDialog.dismiss();
        }
    }

    /**
     * Puts the screen into its no-result state: a blank, hidden result, the error bar shown and
     * refreshed by collectFlags from the base class, and the report button disabled so no report
     * is built from stale output.
     */
    private void getClipboardText() {
        resultView.setText("");
        resultView.setVisibility(View.INVISIBLE);
        inputError.setVisibility(View.VISIBLE);
        collectFlags(inputError);
        moreButton.setEnabled(false);
    }

    // Power factor cos(f) = 1000 * P / (sqrt(3) * U * I); only values in (0, 1] are accepted
    private void calculate(boolean p) {
        // With p false nothing on screen changes, so edits made while edited is false leave the
        // previous display as it was.
        if (p) {
            double power;
            double volt;
            double res = -1;
            double amps;
            try {
                // A field that fails to parse, empty text included, aborts to the no-result state
                // before any division.
                power = Double.parseDouble(powerEdit.getText().toString());
                amps = Double.parseDouble(currentEdit9.getText().toString());
                volt = Double.parseDouble(voltageEdit.getText().toString());
            } catch (Exception e) {
                getClipboardText();
                return;
            }
            // A zero in any field gives no usable factor; this path shows the error bar but not
            // the error icon.
            if ((amps == 0) || (volt == 0) || (power == 0)) {
                getClipboardText();
            } else {
                int pos = unitSpinner.getSelectedItemPosition();
                try {
                    // Position 0 takes power in kilowatts: 5.5 kW at 400 V and 10 A gives 5500 /
                    // (400 * 10 * 1.732) ≈ 0.794. Other positions take horsepower. There the 1000
                    // and the division by 1000 cancel, so the numerator is power times
                    // converter.getHorsepowerWatts().
                    if (pos == 0) {
                        res = (1000 * power) / (volt * amps * Math.sqrt(3));
                    } else {
                        res = (power * 1000 * (converter.getHorsepowerWatts() / 1000))
                                / (amps * volt * Math.sqrt(3));
                    }
                } catch (Exception e) {
                }
                // If the computation threw, res is still -1 and is rejected here. A factor above 1
                // is impossible, so those inputs show the icon that opens the error dialog.
                if ((res <= 0) || (res > 1)) {
                    errorIcon.setVisibility(View.VISIBLE);
                    getClipboardText();
                } else {
                    errorIcon.setVisibility(View.INVISIBLE);
                    // Rounded with two as the precision argument, so 0.794 is shown to two places.
                    resultView.setText(NumberFormatter.formatValue(res, 2));
                    inputError.setVisibility(View.GONE);
                    resultView.setVisibility(View.VISIBLE);
                    moreButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Assembles a standalone HTML page. The result row sits in one table, and the entered power
     * with its selected unit, the current and the voltage sit in a second, with a timestamp below.
     * It reads the views as they stand, so its output matches a real result only while the report
     * button is enabled.
     */
    private String buildReportHtml() {
        String data;
        String control;
        String motorPower;
        String voltage;
        String current;
        String s = "<tr><td>" + getResources().getString(R.string.motor_cos1) + "</td>" +
                "<td style ='width:35%;'>" + resultView.getText().toString() + "</td></tr>";

        motorPower = powerEdit.getText().toString() + " " + unitSpinner.getSelectedItem().toString();
        current = currentEdit9.getText().toString() + " " + getResources().getString(R.string.amps_label);
        voltage = voltageEdit.getText().toString() + " " + getResources().getString(R.string.volt_label);

        motorPower = "<tr><td>" + getResources().getString(R.string.motor_power) + "</td>" +
                "<td style ='width:35%;'>" + motorPower + "</td></tr>";

        current = "<tr><td>" + getResources().getString(R.string.current_label) + "</td>" +
                "<td style ='width:35%;'>" + current + "</td></tr>";

        voltage = "<tr><td>" + getResources().getString(R.string.voltage_label) + "</td>" +
                "<td style ='width:35%;'>" + voltage + "</td></tr>";

        // Whatever loadReportText returns is placed inside the page's style element.
        String formula = loadReportText();

        // data itself closes the result table and opens the input table, so the outer table tags
        // around data enclose both tables.
        data = "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + s +
                "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                motorPower + current + voltage;

        // Formatted in the device's default locale and placed right-aligned under the tables.
        String time = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        control = "<p align = 'right'>" + time + "</p>";
        // Right-to-left layouts get an extra dir attribute ahead of the html element. The formula
        // line is forced left-to-right in either case.
        String direction = ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL ? "<HTML dir='rtl'>" : "";
        return "<!doctype html>" + direction
                + "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" + formula +
                "</style></head><body>" + "<div class='content'><p align='center'><i>" +
                getResources().getString(R.string.mpf_name) +
                "</i></p>" + "<p dir = 'ltr' style ='padding-left:8px;'>cos(f)  = (1000 * P) / (√3  * U * I)</p>" +
                "<table width=100%>" + data +
                "</table>" + control + "</div></body></html>";
    }

}
