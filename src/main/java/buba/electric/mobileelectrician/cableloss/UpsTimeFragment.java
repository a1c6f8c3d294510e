/*
 * Estimates how long a battery can run a load from six numeric fields and three spinners, and
 * shows the result as hours and minutes. Text watchers and spinner listeners feed calculate, which
 * only computes when passed true. They usually pass it the inherited edited flag, while onStart
 * forces a run after restoring the saved inputs. Any input that fails to parse or is zero goes to
 * getClipboardText, which replaces the result with the error bar and disables the report button.
 * onPause writes the same preference keys that onStart reads, and the report button turns the
 * current inputs and result into an HTML page.
 */
package buba.electric.mobileelectrician.cableloss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.CommentFragment;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Registered as the text watcher of five input fields; kpdEdit has its own watcher instead, so it
 * can clamp the value before calculating.
 */
public class UpsTimeFragment extends ElectricKeyboardFragment implements TextWatcher {
    private ElMyEdit capacityEdit = null, powerEdit = null, voltageEdit = null, depthEdit = null, wearEdit = null, kpdEdit = null;
    private ElMySpinner demandSpinner = null, powerSpinner = null, ambientSpinner = null;
    private TextView resultView = null;
    private InputError inputError;
    /**
     * Set from the has_three_panes resource; it decides whether the report opens inside this
     * screen or in a new activity.
     */
    private boolean threePanes = false;
    private Button moreButton;
    private SharedPreferences preferences;
    /**
     * Ambient multipliers indexed directly by the ambient spinner position, used both in calculate
     * and in the report, so ups_ambient must have at most seven entries and keep the same order.
     */
    private double temp_factors[] = {1, 0.75, 0.85, 0.9, 0.95, 0.975, 1};

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.other_ups_time;
        // Inputs persist in a private preferences file named by a string resource; onStart reads
        // it and onPause writes it.
        preferences = getActivity().getSharedPreferences(getString(R.string.upstimesave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        ArrayAdapter<String> powerAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.gen_ed_w));
        powerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ArrayAdapter<String> durationAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.cost_ed_work));
        durationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        View v = getView();
        assert v != null;

        //Очистить данные
        ((Button) getView().findViewById(R.id.button_clear)).setOnClickListener(new OnClickListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onClick(View v) {
                // Cleared before the fields are reset so the watchers do not compute on each reset
                // value; the empty capacity and power then leave the error bar showing.
                edited = false;
                capacityEdit.setText("");
                powerEdit.setText("");
                voltageEdit.setText("12");
                depthEdit.setText("50");
                wearEdit.setText("0");
                // The default efficiency follows the unit spinner: 0.9 as a fraction at position
                // 0, 90 as a percent otherwise.
                if (demandSpinner.getSelectedItemPosition() == 0) {
                    kpdEdit.setText("0.9");
                } else {
                    kpdEdit.setText("90");
                }

                powerSpinner.setSelection(0);
                ambientSpinner.setSelection(0);
                powerEdit.requestFocus();
                // Sets the error state explicitly, since with edited off the reset values do not
                // trigger a calculation.
                getClipboardText();

            }
        });

        //Расширенное меню
        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wide layouts put the report into the calculation pane and add a back-stack
                // entry, so Back returns to the calculator; narrow layouts start a separate
                // activity with the same datacalc and app extras.
                if (threePanes) {
                    CommentFragment fragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.calc_ups_time));
                    fragment.setArguments(args);
                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, fragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.calc_ups_time));
                    startActivity(intent);
                }
            }
        });

        resultView = (TextView) getView().findViewById(R.id.ups_time_res);
        inputError = (InputError) getView().findViewById(R.id.errBar);
        //Выпадающее меню выбора единиц измерения мощности
        powerSpinner = (ElMySpinner) getView().findViewById(R.id.ed_ups_time_power);
        powerSpinner.setAdapter(powerAdapter);
        powerSpinner.setSelection(0);
        powerSpinner.setOnTouchListener(consumeTouchListener);
        powerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long id) {

                // Power unit position 1 makes calculate scale the load by 1000; like the other
                // listeners, this recomputes only while edited is true.
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        //Выпадающее меню выбора температуры эксплуатации
        ambientSpinner = (ElMySpinner) getView().findViewById(R.id.ups_time_amb);
        ArrayAdapter<String> ambientAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ups_ambient));
        ambientAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ambientSpinner.setAdapter(ambientAdapter);
        ambientSpinner.setOnTouchListener(consumeTouchListener);

        ambientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long id) {

                // The selected position picks the temp_factors entry used in the runtime and in
                // the report.
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        capacityEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_time_capacity);
        powerEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_time_power);
        voltageEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_time_voltage);
        depthEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_time_depth);
        wearEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_time_wear);
        kpdEdit = (ElMyEdit) getView().findViewById(R.id.et_ups_time_kpd);
        //Слушатель изменения КПД
        kpdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field or a lone decimal point cannot be parsed, so either one shows the
                // error state instead.
                if (!("".equals(s.toString())) && !(".".equals(s.toString()))) {
                    // Limits are checked only while edited is set, so values restored in onStart
                    // are not clamped here.
                    if (edited) {
                        // Fraction mode caps efficiency at 1 and percent mode at 100; the
                        // replacing setText re-enters this watcher with a value that passes, and
                        // that pass then calculates.
                        if (demandSpinner.getSelectedItemPosition() == 0) {
                            if (Double.parseDouble(s.toString()) > 1) {
                                showToast(R.string.no_kpd);
                                kpdEdit.setText("1");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        } else {
                            if (Double.parseDouble(s.toString()) > 100) {
                                showToast(R.string.no_kpd_percent);
                                kpdEdit.setText("100");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        }
                        calculate(edited);
                    }

                } else {
                    getClipboardText();

                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Фильтр на EditText
        capacityEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        depthEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        wearEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        kpdEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});

        // TYPE_NULL stops the system soft keyboard from editing these fields; input comes through
        // the base fragment's key touch and focus listeners instead.
        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.addTextChangedListener(this);

        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.addTextChangedListener(this);

        capacityEdit.setInputType(InputType.TYPE_NULL);
        capacityEdit.setOnTouchListener(keyTouchListener);
        capacityEdit.setOnFocusChangeListener(focusListener);
        capacityEdit.addTextChangedListener(this);

        depthEdit.setInputType(InputType.TYPE_NULL);
        depthEdit.setOnTouchListener(keyTouchListener);
        depthEdit.setOnFocusChangeListener(focusListener);
        depthEdit.addTextChangedListener(this);

        wearEdit.setInputType(InputType.TYPE_NULL);
        wearEdit.setOnTouchListener(keyTouchListener);
        wearEdit.setOnFocusChangeListener(focusListener);
        wearEdit.addTextChangedListener(this);

        // kpdEdit gets no watcher of this class, since its own watcher above already calls
        // calculate.
        kpdEdit.setInputType(InputType.TYPE_NULL);
        kpdEdit.setOnTouchListener(keyTouchListener);
        kpdEdit.setOnFocusChangeListener(focusListener);

        //Выпадающее меню выбора единиц измерения КПД
        demandSpinner = (ElMySpinner) v.findViewById(R.id.sp_kpd);
        ArrayAdapter<String> demandEdAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.demand_ed));
        demandEdAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        demandSpinner.setAdapter(demandEdAdapter);
        demandSpinner.setOnTouchListener(consumeTouchListener);
        demandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converting the existing value keeps the efficiency unchanged when only its unit
                // changes: at position 0 a percent becomes a fraction, for example 90 becomes 0.9,
                // and at any other position 0.9 becomes 90.
                if (edited) {
                    if (!isNonPositive(kpdEdit.getText().toString())) {
                        float kpd = Float.parseFloat(kpdEdit.getText().toString());
                        switch (position) {
                            case 0:
                                kpd /= 100;
                                break;
                            default:
                                kpd *= 100;
                        }
                        // Four decimals in fraction mode keep values like 0.9125. The setText
                        // fires the efficiency watcher, which checks the range against the new
                        // unit and recalculates.
                        kpdEdit.setText(NumberFormatter.formatValue(kpd, position == 0 ? 4 : 2));
                        kpdEdit.setSelection(kpdEdit.length());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();
        // Keys and defaults match the ones onPause writes and the clear button uses; a missing key
        // gives 12 V, depth 50, wear 0 and efficiency 0.9.
        powerSpinner.setSelection(preferences.getInt("edp", 0));
        demandSpinner.setSelection(preferences.getInt("edkpd", 0));
        ambientSpinner.setSelection(preferences.getInt("temp", 0));
        capacityEdit.setText(preferences.getString("capacity", ""));
        powerEdit.setText(preferences.getString("power", ""));
        voltageEdit.setText(preferences.getString("volt", "12"));
        depthEdit.setText(preferences.getString("depth", "50"));
        wearEdit.setText(preferences.getString("wear", "0"));
        kpdEdit.setText(preferences.getString("kpd", "0.9"));

        powerEdit.requestFocus();
        // Forces one calculation whatever edited holds, so the restored inputs show either a
        // result or the error bar at once.
        calculate(true);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Uses the same check for an empty field or a lone point as the efficiency watcher; any
        // other change recomputes only while edited is set.
        if (!("".equals(s.toString())) && !(".".equals(s.toString()))) {
            calculate(edited);
        } else {
            getClipboardText();

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Reset here, so text set again later in onStart only shows the error state or does
        // nothing, and does not compute until calculate(true) or a user edit.
        edited = false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("edp", powerSpinner.getSelectedItemPosition());
        editor.putInt("temp", ambientSpinner.getSelectedItemPosition());
        editor.putInt("edkpd", demandSpinner.getSelectedItemPosition());
        editor.putString("capacity", capacityEdit.getText().toString());
        editor.putString("power", powerEdit.getText().toString());
        editor.putString("volt", voltageEdit.getText().toString());
        editor.putString("depth", depthEdit.getText().toString());
        editor.putString("wear", wearEdit.getText().toString());
        editor.putString("kpd", kpdEdit.getText().toString());
        // apply writes asynchronously; every key must stay in step with the reads in onStart.
        editor.apply();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Запускаем расчёт
     */

    private void calculate(boolean iss) {
        int item_power;
        int item_temp;

        // With iss false nothing happens and the current display stays as it is.
        if (iss) {
            item_power = powerSpinner.getSelectedItemPosition();
            item_temp = ambientSpinner.getSelectedItemPosition();

            double capacity, power, time, voltage, depth, k, wear, kpd;
            // Any field that cannot be parsed, including an empty one, stops the calculation and
            // shows the error state.
            try {
                capacity = Double
                        .parseDouble(capacityEdit.getText().toString());
                voltage = Double
                        .parseDouble(voltageEdit.getText().toString());
                depth = Double
                        .parseDouble(depthEdit.getText().toString());
                wear = Double
                        .parseDouble(wearEdit.getText().toString());
                kpd = Double
                        .parseDouble(kpdEdit.getText().toString());
                power = Double
                        .parseDouble(powerEdit.getText().toString());
            } catch (Exception e) {
                getClipboardText();
                return;
            }
            // A zero load, capacity, voltage or efficiency is rejected before dividing or
            // multiplying; depth and wear may be zero.
            if ((power == 0) || (capacity == 0) || (voltage == 0) || (kpd == 0)) {
                getClipboardText();
                return;
            }

            // Efficiency unit position 1 is a percent and is turned into a fraction; other
            // positions use the value as entered.
            if (demandSpinner.getSelectedItemPosition() == 1) {
                k = kpd / 100;
            } else {
                k = kpd;
            }

            // Power unit position 1 multiplies the load by 1000, so 0.3 becomes 300; other
            // positions leave it unchanged.
            switch (item_power) {
                case 1:
                    power *= 1000;
                    break;
                default:
                    break;
            }

            // Depth and wear percentages both reduce the usable capacity: 100 with depth 50 and
            // wear 0 leaves 50. A sum above 100 would make it negative, so it clamps to zero,
            // giving a runtime of 0.
            capacity = capacity - ((capacity * (depth + wear)) / 100);
            if (capacity < 0) {
                capacity = 0;
            }
            // Example: 50 * 12 * 0.9 * 1 / 300 = 1.8, which derateCapacity cuts to about 1.09 and
            // formatTime shows as 1 and 05 with the two unit labels.
            time = ((capacity) * (voltage) * (k) * (temp_factors[item_temp])) / (power);
            resultView.setText(formatTime(derateCapacity(time)));
            inputError.setVisibility(View.GONE);

            resultView.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);

        }


    }

    /**
     * Treats the value as hours, converts it to seconds and truncates to whole hours and the
     * minutes left over. For 1.0915: 3929.4 s, 65.49 minutes mod 60 gives 5, and the hour is 1.
     * Minutes below 10 get a leading zero, and the labels are the first two entries of
     * cost_ed_work.
     */
    String formatTime(double time) {
        double sec = time * 3600;
        int minute = (int) (sec / 60 % 60);
        int hour = (int) (sec / 3600);

        return NumberFormatter.formatValue(hour, 0) + " " + getResources().getStringArray(R.array.cost_ed_work)[0] + " " +
                (minute < 10 ? "0" + minute : NumberFormatter.formatValue(minute, 0)) + " " + getResources().getStringArray(R.array.cost_ed_work)[1];
    }

    /**
     * Scales the value calculate passes, the runtime, by 51.437 * t^0.28 percent, held between 30
     * and 100. For example t = 1.8 gives about 60.6 %; above roughly 10.75 the value is returned
     * unchanged, and below roughly 0.146 it is cut to 30 %.
     */
    double derateCapacity(double capacitySource) {
        double percentDerate = 51.437 * Math.pow(capacitySource, 0.28);
        if (percentDerate < 30) {
            percentDerate = 30;
        } else if (percentDerate > 100) {
            percentDerate = 100;
        }
        return capacitySource * percentDerate / 100;
    }

    /**
     * Заполнить области вывода с информацией по умолчанию
     */
    private void getClipboardText() {
        // Used by every path that cannot produce a result: it empties and hides the result, shows
        // the error bar, lets collectFlags fill the bar, and disables the report button so no
        // report can be opened without a result.
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        inputError.setVisibility(View.VISIBLE);
        collectFlags(inputError);
        moreButton.setEnabled(false);

    }

    /**
     * Builds a self-contained HTML page with a result table and an input table, where each row is
     * a label cell followed by a value cell 35% wide.
     */
    private String buildReportHtml() {
        String result = "<tr><td>" +
                getResources().getString(R.string.calc_ups_time) +
                "</td><td style ='width:35%;'>" + resultView.getText().toString() +
                "</td></tr>";

        String power = powerEdit.getText().toString() + " " + powerSpinner.getSelectedItem().toString();
        String depth = depthEdit.getText().toString() + " %";
        String kpd = kpdEdit.getText().toString() + " " + demandSpinner.getSelectedItem().toString();
        // In fraction mode the efficiency is shown as a bare number without a unit label.
        if (demandSpinner.getSelectedItemPosition() == 0) {
            kpd = kpdEdit.getText().toString();
        }
        String capacity = capacityEdit.getText().toString() + " " + getResources().getString(R.string.calc_ups_ah);
        String volt = voltageEdit.getText().toString() + " " + getResources().getString(R.string.volt_label);
        String temp = ambientSpinner.getSelectedItem().toString();
        String wear = wearEdit.getText().toString() + " %";
        String tempFactor = getResources().getString(R.string.factor_temp);

        // Position 0 prints a fixed temperature string in place of the spinner text; the factor
        // row below prints the matching temp_factors entry.
        if (ambientSpinner.getSelectedItemPosition() == 0) {
            temp = "25°C | 77°F";
        }

        power = "<tr><td>" + getResources().getString(R.string.calc_ups_load) +
                "</td><td style ='width:35%;'>" + power +
                "</td></tr>";

        capacity = "<tr><td>" + getResources().getString(R.string.calc_ups_time_capacity) +
                "</td><td style ='width:35%;'>" + capacity +
                "</td></tr>";
        volt = "<tr><td>" + getResources().getString(R.string.calc_ups_voltage) +
                "</td><td style ='width:35%;'>" + volt +
                "</td></tr>";

        depth = "<tr><td>" + getResources().getString(R.string.calc_ups_discharge) +
                "</td><td style ='width:35%;'>" + depth +
                "</td></tr>";
        wear = "<tr><td>" + getResources().getString(R.string.calc_ups_time_wear) +
                "</td><td style ='width:35%;'>" + wear +
                "</td></tr>";

        temp = "<tr><td>" + getResources().getString(R.string.ambient_label) +
                "</td><td style ='width:35%;'>" + temp +
                "</td></tr>"+
                "<tr><td>"+tempFactor +
                "</td><td style ='width:35%;'>" + temp_factors[ambientSpinner.getSelectedItemPosition()] +
                "</td></tr>";

        kpd = "<tr><td>" + getResources().getString(R.string.calc_ups_kpd) +
                "</td><td style ='width:35%;'>" + kpd +
                "</td></tr>";

        // loadReportText supplies the CSS placed inside the style element of the head.
        String style = loadReportText();
        // The timestamp uses the device's default locale format and goes at the bottom right of
        // the page.
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // In ViewCompat a layout direction of 1 means right-to-left, which adds an extra root tag
        // carrying dir='rtl' before the html element.
        return "<!doctype html>"
                + (android.support.v4.view.ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") + "<html class='no-js' lang='ru'><head>"
                + " <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>"
                + "<style type='text/css'>" + style + "</style></head>"
                + "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.calc_ups_time) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>T = (Q * V * k * Kt * Kw * Kc  * \u03B7) / P</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                result + "</table>" +
                "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                power + capacity + volt + depth + wear + temp + kpd
                + "</table><p align = 'right'>" + currentDateTimeString + "</p></div></body></html>";
    }
}
