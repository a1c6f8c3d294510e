/*
 * Computes a motor's apparent power in kVA from its shaft power, power factor and efficiency as P
 * / (cos φ · η). The power field uses the fragment itself as TextWatcher, while the cos φ and
 * efficiency fields each have their own watcher that clamps oversized values before recalculating.
 * calculate either fills resultView or calls getClipboardText to clear it. Efficiency can be
 * entered as a fraction or as a percent, and switching its unit spinner rescales the typed value.
 * onPause saves the three texts and both spinner positions, onStart restores them and forces one
 * calculation, and the More button turns the current values into an HTML report.
 */
package buba.electric.mobileelectrician.motor;

import android.annotation.SuppressLint;
import android.content.Context;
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
 * Gets keyboard, touch and focus handling from ElectricKeyboardFragment; it watches only the power
 * field itself.
 */
public class MotorKvaFragment extends ElectricKeyboardFragment implements TextWatcher {
    private ElMySpinner powerUnitSpinner = null;
    private ElMyEdit powerKwInput;
    private ElMyEdit cosPhiInput;
    private ElMyEdit kpdInput;
    private TextView resultView = null;
    /**
     * Used here only for getHorsepowerWatts, when the power unit is not the first spinner entry.
     */
    private NumberFormatter calculator = new NumberFormatter();

    private boolean threePanes = false;
    private Button moreButton;
    /**
     * Preferences file named by R.string.mkvasave_name, holding keys "ed", "w", "kpd", "edkpd" and
     * "cos".
     */
    private SharedPreferences prefs35;
    private InputError inputError;
    /**
     * Position 0 treats the efficiency text as a fraction and position 1 as a percent, both in
     * calculate and in the report.
     */
    private ElMySpinner kpdUnitSpinner;

    /**
     * Runs only when input is true; onStart passes true and the listeners pass edited. A zero in
     * any of the three fields clears the result. No upper bound is checked here, because the cos φ
     * and efficiency watchers clamp those values before calling in.
     */
    private void calculate(boolean input) {
        double power_kva;
        if (input) {
            double power_kw;
            double cosPhi;
            double kpd;
            try {
                power_kw = Double.parseDouble(powerKwInput.getText().toString());
                cosPhi = Double.parseDouble(cosPhiInput.getText().toString());
                kpd = Double.parseDouble(kpdInput.getText().toString());
            } catch (Exception e) {
                getClipboardText();
                return;
            }
            if (cosPhi == 0 || kpd == 0 || power_kw == 0) {
                getClipboardText();
            } else {
                int powerUnitsPosition = powerUnitSpinner.getSelectedItemPosition();

                // Converts only the local copy; for example a typed 90 becomes 0.9 while the field
                // still shows 90.
                if (kpdUnitSpinner.getSelectedItemPosition() == 1) {
                    kpd = kpd / 100;
                }
                try {
                    // Example: 5.5 with cos φ 0.85 and efficiency 0.9 gives 5.5 / 0.765 = 7.1895…,
                    // displayed through formatValue with precision 2.
                    if (powerUnitsPosition == 0) {
                        power_kva = power_kw / (cosPhi * kpd);
                    } else {
                        // Other power units are first scaled by getHorsepowerWatts()/1000 and then
                        // divided the same way.
                        double power_w = power_kw * (calculator.getHorsepowerWatts() / 1000);
                        power_kva = power_w / (kpd * cosPhi);
                    }
                } catch (Exception e) {
                    // Reached only if getHorsepowerWatts throws; the result then reads 0 KVA and
                    // More stays enabled.
                    power_kva = 0;
                }
                // The " KVA" suffix is fixed whichever power unit is selected.
                resultView.setText(NumberFormatter.formatValue(power_kva, 2).concat(" KVA"));

                inputError.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            }
        }
    }

    /**
     * Every invalid-input path ends here. It empties and hides the result, shows the error bar,
     * passes it to collectFlags and disables More.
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
        layoutId = R.layout.motor_kva;
        // Preferences must be open before onStart restores the saved values.
        prefs35 = getActivity().getSharedPreferences(getString(R.string.mkvasave_name), Context.MODE_PRIVATE);
    }

    /**
     * Builds the report from the current widget texts, so the result row repeats whatever
     * resultView last showed. Power carries its spinner label, and cos φ is printed bare.
     */
    private String buildReportHtml() {
        String result_head = getResources().getString(R.string.res_calc_label);
        String val1_head = getResources().getString(R.string.res_data_label);

        //report body
        String result = "<tr><td>" + getResources().getString(R.string.motor_kva)
                + "</td><td style ='width:35%;'>" + resultView.getText().toString() + "</td></tr>";
        String power_kw = powerKwInput.getText().toString() + " " + powerUnitSpinner.getSelectedItem().toString();
        String kpd = kpdInput.getText().toString() + " " + kpdUnitSpinner.getSelectedItem().toString();
        // A fractional efficiency (position 0) is printed without a unit; a percent keeps the
        // spinner label.
        if (kpdUnitSpinner.getSelectedItemPosition() == 0)
            kpd = kpdInput.getText().toString();
        String cosphi = cosPhiInput.getText().toString();
        String power_row = "<tr><td>" + getResources().getString(R.string.motor_power)
                + "</td><td style ='width:35%;'>" + power_kw + "</td></tr>";
        String kpd_row = "<tr><td>" + getResources().getString(R.string.motor_kpd)
                + "</td><td style ='width:35%;'>" + kpd + "</td></tr>";
        String cosphi_row = "<tr><td>" + getResources().getString(R.string.pf_label)
                + "</td><td style ='width:35%;'>" + cosphi + "</td></tr>";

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
                "<p align='center'><i>" + getResources().getString(R.string.mkva_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>KVA = P  / (cos(f) *  \u03B7)</b</p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + result_head + "</th></tr>" + result +
                "</table>" +
                "<p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + val1_head + "</th></tr>" + power_row
                + kpd_row + cosphi_row + "</table>" +
                "<p align = 'right'>" + date +
                "</p></div></body></html>";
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
                // edited is cleared first, so the efficiency watcher ignores its emptied text and
                // the power spinner reset computes nothing. The emptied cos φ and power fields
                // reach getClipboardText through their watchers.
                edited = false;
                powerUnitSpinner.setSelection(0);
                cosPhiInput.setText("");
                kpdInput.setText("");
                powerKwInput.setText("");
                powerKwInput.requestFocus();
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
                    b.putString("app", getResources().getString(R.string.mkva_name));
                    comment.setArguments(b);

                    FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                    mFragmentTransaction.replace(R.id.calculation_fragment, comment);
                    mFragmentTransaction.addToBackStack((String) null);
                    mFragmentTransaction.commit();
                } else {
                    // Single-pane layouts pass the report HTML and title to MainCalcActivity as
                    // extras.
                    Intent myIntent = new Intent(getActivity(),
                            MainCalcActivity.class);
                    myIntent.putExtra("catIndex", 41);
                    myIntent.putExtra("datacalc", buildReportHtml());
                    myIntent.putExtra("app", getResources().getString(R.string.mkva_name));
                    startActivity(myIntent);
                }
            }
        });
        inputError = getView().findViewById(R.id.errBar);
        resultView = getView().findViewById(R.id.tv_motorkva_res);
        powerKwInput = getView().findViewById(R.id.et_kvamotor_kw);
        // Input type 0 is InputType.TYPE_NULL; entry relies on keyTouchListener and focusListener
        // from the base class.
        powerKwInput.setInputType(0);
        powerKwInput.setOnTouchListener(keyTouchListener);
        powerKwInput.setOnFocusChangeListener(focusListener);

        // Only the power field uses this fragment as its TextWatcher; cos φ and efficiency get
        // their own watchers further down.
        powerKwInput.addTextChangedListener(this);
        powerKwInput.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        cosPhiInput = getView().findViewById(R.id.et_kvamotor_cos);
        cosPhiInput.setInputType(0);

        cosPhiInput.setOnTouchListener(keyTouchListener);
        cosPhiInput.setOnFocusChangeListener(focusListener);
        cosPhiInput.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        kpdInput = getView().findViewById(R.id.et_kvamotor_kpd);
        kpdInput.setInputType(0);
        kpdInput.setOnTouchListener(keyTouchListener);
        kpdInput.setOnFocusChangeListener(focusListener);
        kpdInput.setFilters(new InputFilter[]{new DecimalInputFilter2()});


        powerUnitSpinner = getView().findViewById(R.id.motorkva_ed);
        ArrayAdapter<String> tlSpAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.motor_pow_ed));
        tlSpAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        powerUnitSpinner.setAdapter(tlSpAdapter);
        powerUnitSpinner.setOnTouchListener(consumeTouchListener);
        powerUnitSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // A power unit change recomputes with the current edited flag.
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs on every cos φ change, whatever the edited flag, but still computes through
        // calculate(edited).
        cosPhiInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    getClipboardText();
                } else {

                    // A power factor above 1 is replaced by "1" after a toast; for example 1.2
                    // becomes 1. That setText re-enters this watcher with "1" before the outer
                    // call reaches calculate.
                    if (Float.parseFloat(cosPhiInput.getText().toString()) > 1) {
                        showToast(R.string.no_cos);
                        cosPhiInput.setText("1");
                        cosPhiInput.clearFocus();
                        cosPhiInput.requestFocus();
                    }
                    calculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        kpdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    getClipboardText();
                } else {
                    // Clamping and recalculation happen only while edited is true, so the text
                    // restored in onStart is neither clamped nor computed here.
                    if (edited) {
                        if (kpdUnitSpinner.getSelectedItemPosition() == 0) {
                            // The limit is 1 for a fraction and 100 for a percent; for example 105
                            // typed as a percent is replaced by "100", and the setText re-enters
                            // this watcher.
                            if (Double.parseDouble(s.toString()) > 1) {
                                showToast(R.string.no_kpd);
                                kpdInput.setText("1");
                                kpdInput.clearFocus();
                                kpdInput.requestFocus();
                            }
                        } else {
                            if (Double.parseDouble(s.toString()) > 100) {
                                showToast(R.string.no_kpd_percent);
                                kpdInput.setText("100");
                                kpdInput.clearFocus();
                                kpdInput.requestFocus();
                            }
                        }
                        calculate(edited);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The efficiency unit list comes from R.array.demand_ed.
        kpdUnitSpinner = getView().findViewById(R.id.sp_kpd);
        ArrayAdapter<String> kpdSpAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.demand_ed));
        kpdSpAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        kpdUnitSpinner.setAdapter(kpdSpAdapter);
        kpdUnitSpinner.setOnTouchListener(consumeTouchListener);
        kpdUnitSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                // Rescales the typed efficiency only while edited is true and isNonPositive
                // rejects the text. Switching to position 0 divides by 100, so 90 becomes 0.9
                // formatted with 4 decimals; any other position multiplies by 100, so 0.9 becomes
                // 90 with 2 decimals. This listener never calls calculate itself; the setText
                // fires the efficiency watcher, which clamps and recalculates.
                if (edited && !isNonPositive(kpdInput.getText().toString())) {
                    float value = Float.parseFloat(kpdInput.getText().toString());
                    float newval;
                    switch (position) {
                        case 0:
                            newval = value / 100.0F;
                            break;
                        default:
                            newval = value * 100.0F;
                            break;
                    }
                    kpdInput.setText(NumberFormatter.formatValue(newval, position == 0 ? 4 : 2));
                    // Moves the cursor past the replaced text.
                    kpdInput.setSelection(kpdInput.length());
                }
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
        // An empty field or a lone "." cannot be parsed, so both clear the result directly. Other
        // text goes through calculate, which catches parse failures.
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
        // Spinners are restored before the texts. While edited is false, as onPause leaves it, a
        // restored efficiency unit does not rescale the text, and the restored texts compute
        // nothing. calculate(true) then computes once.
        kpdUnitSpinner.setSelection(prefs35.getInt("edkpd", 0));
        powerUnitSpinner.setSelection(prefs35.getInt("ed", 0));
        cosPhiInput.setText(prefs35.getString("cos", ""));
        kpdInput.setText(prefs35.getString("kpd", ""));
        powerKwInput.setText(prefs35.getString("w", ""));
        powerKwInput.requestFocus();
        calculate(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so that the restore in the next onStart neither rescales nor clamps the
        // saved efficiency.
        edited = false;
        SharedPreferences.Editor ed = prefs35.edit();
        ed.putInt("ed", powerUnitSpinner.getSelectedItemPosition());
        ed.putString("w", powerKwInput.getText().toString());
        ed.putString("kpd", kpdInput.getText().toString());
        ed.putInt("edkpd", kpdUnitSpinner.getSelectedItemPosition());
        ed.putString("cos", cosPhiInput.getText().toString());
        ed.apply();
    }
}
