/*
 * Sizes a series capacitor that drops a higher AC input voltage to a lower output voltage for a
 * given load, plus a discharge resistor and its power rating. Each text change and spinner
 * selection calls recalculate, which parses the three fields, converts the load to amperes,
 * computes the results and either fills the two output views or switches to an error state through
 * focusInputByTag. The inputs are saved to shared preferences in onPause and restored in onStart,
 * which then forces a recalculation. The report button builds an HTML report and shows it either
 * in a side pane or in a new activity.
 */
package buba.electric.mobileelectrician.capacitor;

import android.content.Context;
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
 * The fragment is the single TextWatcher for all three edit fields, so onTextChanged cannot tell
 * which field changed and reacts the same way for each.
 */
public class CapacitorReduceFragment extends ElectricKeyboardFragment implements TextWatcher {
    /**
     * Shows the discharge resistor and its power, or stays empty when the input voltage is 12 or
     * less or when there is an error.
     */
    private TextView txtVRes = null;
    /**
     * Shows either the capacitance or the voltage error message set by focusInputByTag(1).
     */
    private TextView txtResult = null;
    private ElMySpinner spEdLoad = null;
    private ElMySpinner spHz = null;
    private ElMyEdit etVoltage;
    private ElMyEdit etoutVoltage;
    private ElMyEdit etLoad;
    private SharedPreferences sp;

    private Button bMoreDecadr;
    private InputError errBar;
    /**
     * Set from a resource boolean in onActivityCreated; it decides whether the report opens in a
     * pane of this activity or in a new activity.
     */
    private boolean hasThreePanes = false;
    // E24 series values 1.0–9.1
    private final double[] E24 = {1.0, 1.1, 1.2, 1.3, 1.5, 1.6, 1.8, 2.0, 2.2, 2.4, 2.7, 3.0, 3.3, 3.6, 3.9, 4.3, 4.7, 5.1, 5.6, 6.2, 6.8, 7.5, 8.2, 9.1};
    // standard resistor power ratings
    private final double[] E3 = {0.05, 0.125, 0.25, 0.5, 1.0, 2.0, 5.0, 10.0};

    /**
     * Return the smallest standard power rating **not smaller** than the input.
     * If the value exceeds the table, it is rounded up to a whole number.
     */
    private double roundUpToStandard(double value) {
        // E3 is in ascending order, so the first entry that is not smaller is the smallest fitting
        // one: 0.3 gives 0.5, and 0.05 gives 0.05.
        for (double v : E3) {
            if (v >= value) return v;
        }
        // Beyond the largest entry (10.0) the value is only rounded up, so 12.4 gives 13.0.
        return Math.ceil(value);
    }

    /**
     * Values of 1e6 and up are divided by 1e6 and get the mega prefix, and values from 1e3 up to
     * 1e6 get the kilo prefix; for example 4700 becomes 4.7 with the kilo prefix.
     */
    private String formatWithUnit(double value, String unit) {
        double v = value;
        String u = unit;

        if (value >= 1e6) {              // mega range
            v = value / 1e6;
            u = getResources().getString(R.string.mega_ed) + unit;
        } else if (value >= 1e3) {       // kilo range
            v = value / 1e3;
            u = getResources().getString(R.string.kilo_ed) + unit;
        } else if (value < 1) {          // milli range
            v = 1e3;
            u = getResources().getString(R.string.milli_ed) + unit;
        }

        // Scaled values strictly between 100 and 1000 are shown with no decimals (470000 shows as
        // "470" with kilo); every other value gets one decimal.
        if (v > 100 && v < 1000) return NumberFormatter.formatValue(v, 0) + " " + u;
        if (v > 10 && v < 100) return NumberFormatter.formatValue(v, 1) + " " + u;
        return NumberFormatter.formatValue(v, 1) + " " + u;
    }

    /**
     * b is the inherited edited flag; when it is false nothing is recalculated and the outputs
     * keep their state.
     */
    private void recalculate(boolean b) {
        if (b) {
            int tUed = spEdLoad.getSelectedItemPosition();
            int tUhz = spHz.getSelectedItemPosition();
            double dtU, dtUou, dtCo;
            // ловим ошибки пустых окон
            try {
                // An empty or unparsable field throws here, and any failure switches the screen to
                // the empty-input error state.
                dtU = Double.parseDouble(etVoltage.getText().toString());
                dtUou = Double.parseDouble(etoutVoltage.getText().toString());
                dtCo = Double.parseDouble(etLoad.getText().toString());

            } catch (Exception e) {
                focusInputByTag(0);
                return;
            }
            // проверка нулевых значений
            if ((dtU <= 0) || (dtUou <= 0) || (dtCo <= 0)) {
                focusInputByTag(0);
                return;
            }
            // приводим нагрузку к току в амперах
            switch (tUed) {
                case 0:
                    break;
                case 1: {
                    dtCo /= 1000;
                    break;
                }
                case 2: {
                    dtCo = (dtCo / dtUou) * 1000;
                    break;
                }
                case 3: {
                    dtCo = dtCo / dtUou;
                    break;
                }
            }
            double dtHz;
            // Position 0 means 50 Hz; every other position means 60 Hz.
            if (tUhz == 0)
                dtHz = 50.0;
            else
                dtHz = 60.0;
            // проверка ошибки напряжений и вывод ошибки
            if (dtU <= dtUou) {
                focusInputByTag(1);
                return;
            }
            // расчет конденсатора
            double ttC = (dtCo / (2 * Math.PI * dtHz * Math.sqrt(Math.pow(dtU, 2) - Math.pow(dtUou, 2)))) * 1000000;
            // коэффициент напряжения x1.1 для расчета разряжающего резистора
            double ttR = (19.6 / ((ttC * Math.log10(0.34 * dtU * 1.1)))) * 1000000;
            // мощность резистора 3 * (1.1 * U)^2 / R, округляем вверх по стандартному ряду
            double ttP = roundUpToStandard((3.0 * Math.pow((dtU * 1.1), 2)) / ttR);

            // ttC is I / (2π·f·√(U² − Uout²)) scaled by 1e6. For 230 V in, 12 V out, 0.1 A and 50
            // Hz: √52756 ≈ 229.69, 314.16 × 229.69 ≈ 72159, and 0.1 / 72159 × 1e6 ≈ 1.39. ttR is
            // then 19.6 / (1.39 × log10(86.02)) × 1e6 ≈ 7.31e6, and ttP is 3 × 253² / 7.31e6 ≈
            // 0.026, which rounds up to 0.05.
            txtResult.setText(NumberFormatter.formatValue(ttC, 2).concat(" ").concat(getResources().getString(R.string.mk_farad)));
            // сопротивление | мощность разряжающего резистора
            if (dtU > 12) {
                // The resistor is rounded up to an E24 value and formatted with a prefix; in the
                // example 7.31e6 becomes 7.5e6 and is shown as 7.5 with the mega prefix. The power
                // is printed as a raw double.
                txtVRes.setText(
                        formatWithUnit(pickResistor(ttR), getResources().getString(R.string.om_label_R)).concat(" | ").concat(String.valueOf(ttP)).concat(" ").concat(getResources().getString(R.string.power_ed)));
            } else {
                txtVRes.setText("");
            }

            // A successful run undoes both error states and enables the report button again.
            errBar.setVisibility(View.GONE);
            txtResult.setVisibility(View.VISIBLE);
            bMoreDecadr.setEnabled(true);
        }
    }

    /**
     * Divides by 10 until the mantissa is at most 9.1, then takes the first E24 value not smaller
     * than it and scales it back. For example, 7.31e6 gives 7.31 × 1e6, which becomes 7.5e6.
     * Values of 9.1 or less are used as they are, so 0.5 gives 1.0.
     */
    private double pickResistor(double ohm) {
        double scale = 1.0;
        while (ohm > 9.1) {
            ohm /= 10.0;
            scale *= 10.0;
        }
        for (double v : E24) {
            if (v >= ohm) return v * scale;
        }
        // Reached only when no comparison holds, which happens for NaN.
        return 0.0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.capacitor_to_reduce;
        // The same preferences file is read in onStart and written in onPause.
        sp = getActivity().getSharedPreferences(getString(R.string.cap_led_save_name), Context.MODE_PRIVATE);
    }

    //построение строки отчета
    private String buildReport() {
        // обработка и вывод
        String rep = "<tr><td>" + getResources().getString(R.string.capacitance_label) + "</td><td style ='width:35%;'>" + txtResult.getText().toString() + "</td></tr>";
        // Reads the displayed output texts, so the report shows whatever the screen currently
        // holds, including error text.
        String rep1 = "<tr><td>" + getResources().getString(R.string.cap_discharge) + "</td><td style ='width:35%;'>" + txtVRes.getText().toString() + "</td></tr>";
        //вывод и обработка параметров
        String par1 = "<tr><td>" + getResources().getString(R.string.frequency_label) + "</td><td style ='width:35%;'>" + spHz.getSelectedItem().toString() + "</td></tr>";
        String par2 = "<tr><td>" + getResources().getString(R.string.vdcap_input_v) + "</td><td style ='width:35%;'>" + etVoltage.getText().toString() + " " + getResources().getString(R.string.volt_label) + "</td></tr>";
        String par3 = "<tr><td>" + getResources().getString(R.string.vdcap_output_v) + "</td><td style ='width:35%;'>" + etoutVoltage.getText().toString() + " " + getResources().getString(R.string.volt_label) + "</td></tr>";
        String par5 = "<tr><td>" + getResources().getString(R.string.charge_label) + "</td><td style ='width:35%;'>" + etLoad.getText().toString() + " " + spEdLoad.getSelectedItem().toString() + "</td></tr>";
        // стиль отчета и текущие дата и время
        String style = loadReportText();
        // The date and time use the device's default locale format.
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // getView() must be non-null here; this holds because the report is only built from the
        // button click.
        boolean rtl = (ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL);
        return "<!doctype html>" +
                (rtl ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head>" +
                " <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" +
                style +
                "</style>" +
                "</head>" +
                "<body>" +
                "<div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.cap_reduce_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>C = I / 2*π*φ * √(U² - U²н)<br />R = 19.6 / (C * lg(0.34 * U))</p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                rep +
                rep1 +
                "</table>" +
                "<p></p><table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                par1 +
                par2 +
                par3 +
                par5 +
                "</table>" +
                "<p align = 'right'>" + currentDateTimeString + "</p>" +
                "</div></body></html>";
    }

    /**
     * Stage 0, used for missing, unparsable or non-positive input, clears both outputs and shows
     * the error bar. Any other stage shows the voltage error text in the result view. Both stages
     * disable the report button.
     */
    private void focusInputByTag(int stage) {
        if (stage == 0) {
            txtResult.setText("");
            txtResult.setVisibility(View.GONE);
            errBar.setVisibility(View.VISIBLE);
            txtVRes.setText("");
            collectFlags(errBar);
        } else {
            txtResult.setVisibility(View.VISIBLE);
            errBar.setVisibility(View.GONE);
            txtResult.setText(getResources().getString(R.string.led_res_err));
            txtVRes.setText("");
        }
        bMoreDecadr.setEnabled(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) hasThreePanes = true;
        assert getView() != null;
        // Enabled at first; recalculate and focusInputByTag toggle it afterwards.
        bMoreDecadr = (Button) getView().findViewById(R.id.button_more);
        bMoreDecadr.setEnabled(true);
        bMoreDecadr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasThreePanes) {
                    CommentFragment CommentFragment = new CommentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("datacalc", buildReport());
                    bundle.putString("app", getResources().getString(R.string.cap_reduce_name));
                    CommentFragment.setArguments(bundle);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.calculation_fragment, CommentFragment);
                    // Adding the transaction to the back stack lets Back return from the report to
                    // the calculator.
                    fragmentTransaction.addToBackStack((String) null);
                    fragmentTransaction.commit();
                } else {
                    Intent iView = new Intent(getActivity(), MainCalcActivity.class);
                    iView.putExtra("catIndex", 41);
                    iView.putExtra("datacalc", buildReport());
                    iView.putExtra("app", getResources().getString(R.string.cap_reduce_name));
                    startActivity(iView);
                }
            }
        });
        final Button bClear = (Button) getView().findViewById(R.id.button_clear);
        bClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edited is cleared before the fields are emptied so that the spinner reset below
                // is a no-op in recalculate. The emptied fields still reach the error state
                // through onTextChanged.
                edited = false;
                etVoltage.setText("");
                etoutVoltage.setText("");
                etLoad.setText("");
                spEdLoad.setSelection(0);
                etVoltage.requestFocus();
                focusInputByTag(0);
            }
        });
        errBar = (InputError) getView().findViewById(R.id.errBar);
        txtResult = (TextView) getView().findViewById(R.id.output_cap);
        txtVRes = (TextView) getView().findViewById(R.id.output_res);

        etVoltage = (ElMyEdit) getView().findViewById(R.id.etin_voltage);
        // With TYPE_NULL the field takes no input-method editing; touches go to the inherited
        // keyTouchListener instead.
        etVoltage.setInputType(InputType.TYPE_NULL);
        etVoltage.setOnTouchListener(this.keyTouchListener);
        etVoltage.setOnFocusChangeListener(this.focusListener);
        etVoltage.addTextChangedListener(this);
        etVoltage.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        etoutVoltage = (ElMyEdit) getView().findViewById(R.id.etout_voltage);
        etoutVoltage.setInputType(InputType.TYPE_NULL);
        etoutVoltage.setOnTouchListener(this.keyTouchListener);
        etoutVoltage.setOnFocusChangeListener(this.focusListener);
        etoutVoltage.addTextChangedListener(this);
        etoutVoltage.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        etLoad = (ElMyEdit) getView().findViewById(R.id.et_load);
        etLoad.setInputType(InputType.TYPE_NULL);
        etLoad.setOnTouchListener(this.keyTouchListener);
        etLoad.setOnFocusChangeListener(this.focusListener);
        etLoad.addTextChangedListener(this);
        etLoad.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        spEdLoad = (ElMySpinner) getView().findViewById(R.id.spin_ed_load);
        ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_pow_amp));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spEdLoad.setAdapter(adapter);
        spEdLoad.setOnTouchListener(this.consumeTouchListener);
        spEdLoad.setSelection(0);
        spEdLoad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                recalculate(edited);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spHz = (ElMySpinner) getView().findViewById(R.id.sp_hz);

        // The adapter variable is reused for the frequency spinner.
        adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.motor_hz));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spHz.setAdapter(adapter);
        spHz.setOnTouchListener(this.consumeTouchListener);
        spHz.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                recalculate(edited);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restoring each field fires onTextChanged. That only recalculates if edited is already
        // set, so the call to recalculate(true) below forces one pass with the restored values.
        etVoltage.setText(sp.getString("uin", ""));
        etoutVoltage.setText(sp.getString("uout", ""));
        etLoad.setText(sp.getString("load", ""));
        int edi = sp.getInt("edi", 0);
        spEdLoad.setSelection(edi);
        spHz.setSelection(sp.getInt("hz", 0));
        etVoltage.requestFocus();
        recalculate(true);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty field or a lone decimal point shows the input error at once, without trying to
        // parse.
        if (("".equals(s.toString())) || (".".equals(s.toString()))) {
            focusInputByTag(0);
        } else {
            recalculate(edited);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // edited is reset so that no recalculation happens until the user edits again after
        // resuming. onStart still forces one.
        edited = false;
        SharedPreferences.Editor e = sp.edit();
        e.putString("uin", etVoltage.getText().toString());
        e.putString("uout", etoutVoltage.getText().toString());
        e.putString("load", etLoad.getText().toString());
        e.putInt("edi", spEdLoad.getSelectedItemPosition());
        e.putInt("hz", spHz.getSelectedItemPosition());

        // apply() writes the preferences asynchronously without blocking the pause.
        e.apply();
    }


}
