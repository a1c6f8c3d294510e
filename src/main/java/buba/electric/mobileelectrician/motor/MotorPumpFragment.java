/*
 * Works out a pump's required power from four values typed into custom edit fields: height,
 * length, consumption and efficiency. Efficiency can be given as a fraction or a percentage. Every
 * text change goes through a watcher into calculate, which either fills the kW and HP results or
 * clears them through getClipboardText and shows the error bar. The fields and the efficiency unit
 * are saved to shared preferences in onPause and restored in onStart, which then forces one
 * calculation. The "more" button builds an HTML report from the current texts. It shows the report
 * in a CommentFragment on three-pane layouts, otherwise in MainCalcActivity.
 */
package buba.electric.mobileelectrician.motor;

import android.annotation.SuppressLint;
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

public class MotorPumpFragment extends ElectricKeyboardFragment implements TextWatcher {

    private TextView resultView = null;
    private TextView resultHpView = null;
    /**
     * Supplies the watts-per-horsepower value that calculate divides by to get the HP result.
     */
    private NumberFormatter powerUtils = new NumberFormatter();

    /**
     * Shown in place of the result whenever the inputs are empty, unparsable or zero.
     */
    private InputError errorBar;
    private Button moreButton;
    private ElMyEdit lengthEdit;  // дальность подачи
    private ElMyEdit heightEdit;            // высота подачи
    private ElMySpinner kpdSpinner;         // единица измерения кпд
    private ElMyEdit kpdEdit;     // кпд
    private ElMyEdit workEdit;    // водопотребление

    private SharedPreferences prefs40; // сохраняем параметры
    /**
     * Chooses where buildReportHtml output is shown: an in-place fragment when true, a new
     * activity when false.
     */
    private boolean hasThreePanes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.motor_power_pump;
        // Mode 0 is the private mode; the keys read here in onStart are the same ones written in
        // onPause.
        prefs40 = getActivity().getSharedPreferences(getString(R.string.mpumpsave_name), 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Shared by the consumption, length and height fields. A lone "." cannot be parsed, so it is
     * treated like an empty field and clears the result.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if ("".equals(s.toString()) || ".".equals(s.toString())) {
            getClipboardText();
        } else {
            calculate(edited);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The unit is restored before the texts, so the efficiency watcher already sees the right
        // unit if it fires for the restored value.
        kpdSpinner.setSelection(prefs40.getInt("edkpd", 0));
        heightEdit.setText(prefs40.getString("h", ""));
        kpdEdit.setText(prefs40.getString("kpd", ""));
        lengthEdit.setText(prefs40.getString("l", ""));
        workEdit.setText(prefs40.getString("work", ""));
        // Forced with true because the field watchers pass edited, which onPause has cleared.
        // Without this call, restored values would show no result.
        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read once here, before any click can reach the more button.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }

        assert getView() != null;
        Button btnClear = getView().findViewById(R.id.button_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each setText("") below fires a watcher and clears the result. With edited false,
                // later watcher calls do not recalculate until edited is set again.
                edited = false;
                heightEdit.setText("");
                workEdit.setText("");
                lengthEdit.setText("");
                kpdEdit.setText("");
                heightEdit.requestFocus();
                getClipboardText();
            }
        });

        // подробный отчёт
        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both branches pass the same two extras, datacalc with the report HTML and app
                // with the calculator title. The activity path also passes catIndex 41.
                if (hasThreePanes) {
                    CommentFragment cmtFragment = new CommentFragment();
                    Bundle addr = new Bundle();
                    addr.putString("datacalc", buildReportHtml());
                    addr.putString("app", getResources().getString(R.string.mpump_name));
                    cmtFragment.setArguments(addr);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, cmtFragment);
                    // Adding to the back stack lets Back return from the report to this
                    // calculator.
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.mpump_name));
                    MotorPumpFragment.this.startActivity(intent);
                }
            }
        });
        errorBar = getView().findViewById(R.id.errBar);

        // результаты вычислений
        resultView = getView().findViewById(R.id.tv_pump_res);
        resultHpView = getView().findViewById(R.id.tv_pump_resh);

        // поля ввода
        workEdit = getView().findViewById(R.id.et_pump_work);
        // No input type keeps the system keyboard closed, so text arrives through the fragment's
        // own touch and focus listeners.
        workEdit.setInputType(InputType.TYPE_NULL);
        workEdit.setOnTouchListener(keyTouchListener);
        workEdit.setOnFocusChangeListener(focusListener);
        workEdit.addTextChangedListener(this);
        workEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});


        lengthEdit = getView().findViewById(R.id.et_pump_l);
        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        lengthEdit.addTextChangedListener(this);
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        heightEdit = getView().findViewById(R.id.et_pump_h);
        heightEdit.setInputType(InputType.TYPE_NULL);
        heightEdit.setOnTouchListener(keyTouchListener);
        heightEdit.setOnFocusChangeListener(focusListener);
        heightEdit.addTextChangedListener(this);
        heightEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // Height gets focus first on a fresh layout, the same field that the clear button focuses.
        heightEdit.requestFocus();

        kpdEdit = getView().findViewById(R.id.et_pump_kpd);
        kpdEdit.setInputType(InputType.TYPE_NULL);
        kpdEdit.setOnTouchListener(keyTouchListener);
        kpdEdit.setOnFocusChangeListener(focusListener);
        // Efficiency is not given the shared watcher but its own, below, because it also limits
        // the value to the selected unit.
        kpdEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        kpdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // recompute result
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    getClipboardText();
                } else {
                    // Clamps only while edited is true, so values restored in onStart are never
                    // rewritten. Setting "1" or "100" fires this watcher again with an in-range
                    // value, which then recalculates.
                    if (edited) {
                        if (kpdSpinner.getSelectedItemPosition() == 0) {
                            // Fraction mode allows at most 1: typing 1.5 shows the no_kpd toast
                            // and replaces the text with "1".
                            if (Double.parseDouble(s.toString()) > 1d) {
                                showToast(R.string.no_kpd);
                                kpdEdit.setText("1");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        } else {
                            // Percent mode allows at most 100: typing 120 becomes "100".
                            if (Double.parseDouble(s.toString()) > 100d) {
                                showToast(R.string.no_kpd_percent);
                                kpdEdit.setText("100");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        } // единица измерения кпд
                        calculate(edited);
                    }
                }
            }
        });


        kpdSpinner = getView().findViewById(R.id.sp_kpd);

        // Position 0 of the demand_ed array is treated as a fraction and any other position as
        // percent, by this listener, the efficiency watcher and calculate alike.
        ArrayAdapter kpdAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.demand_ed));

        kpdAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        kpdSpinner.setAdapter(kpdAdapter);
        // The spinner gets its own consumeTouchListener instead of the fields' keyTouchListener.
        kpdSpinner.setOnTouchListener(consumeTouchListener);
        kpdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Skips conversion for restored or cleared state and for values isNonPositive
                // rejects, so the parse below only sees text it accepted.
                if (!edited || isNonPositive(kpdEdit.getText().toString())) {
                    return;
                }
                float value = Float.parseFloat(kpdEdit.getText().toString());
                // Converts the existing number into the new unit, for example 85 % becomes 0.85
                // when position 0 is chosen, and 0.85 becomes 85 otherwise. The new text re-enters
                // the efficiency watcher, which clamps and recalculates.
                switch (position) {
                    case 0:
                        value = value / 100.0f;
                        break;
                    default:
                        value = value * 100.0f;
                        break;
                }
                // A fraction keeps four decimals and percent two, so 85.5 % round-trips as 0.855.
                // The cursor moves to the end of the new text.
                kpdEdit.setText(NumberFormatter.formatValue(value, position == 0 ? 4 : 2));
                kpdEdit.setSelection(kpdEdit.length());
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
    }

    // расчет работы насоса
    private void calculate(boolean upgrade) {
        // Does nothing when upgrade is false, leaving the last result on screen.
        if (upgrade) {
            double h;
            double l;
            double kpd;
            double w;
            // An empty or malformed field throws here, and the catch clears the result instead of
            // showing a stale value.
            try {
                h = Double.parseDouble(heightEdit.getText().toString());
                l = Double.parseDouble(lengthEdit.getText().toString());
                kpd = Double.parseDouble(kpdEdit.getText().toString());
                w = Double.parseDouble(workEdit.getText().toString());
            } catch (Exception e) {
                getClipboardText();
                return;
            }

            // проверяем нулевые значения
            if ((kpd == 0d) || (h == 0d) || (l == 0d) || (w == 0d)) {
                getClipboardText();
                return;
            }

            // поправка на единицы измерения кпд
            if (kpdSpinner.getSelectedItemPosition() == 1) {
                // Percent input is brought to a fraction, for example 80 becomes 0.8.
                kpd = kpd / 100;
            }

            // расчет потребляемой мощности насоса
            double res = ((h / 1000) * l * (w/ 3.6) * 9.81) / (kpd * 1000);

            // выбираем коэфициент запаса
            if (res < 7.5) res *= 1.2;
            else if ((res >= 7.5) && (res < 40)) res *= 1.15;
            else res *= 1.1;

            // вывод результата
            resultView.setText(NumberFormatter.formatValue(res, 2).concat(getResources().getString(R.string.kilo_power_ed)));
            // The HP figure divides the kW result by the horsepower expressed in kilowatts.
            resultHpView.setText(NumberFormatter.formatValue(res / (powerUtils.getHorsepowerWatts() / 1000.0), 2).concat(" HP"));

            // Undoes getClipboardText: hides the error bar, shows the result and re-enables the
            // report.
            errorBar.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    // генерация отчета html
    private String buildReportHtml() {
        // строка результата
        String resultRow = "<tr><td>" + getResources().getString(R.string.motor_power) + "</td><td style ='width:35%;'>" + resultView.getText().toString() + "</td></tr>" +
        "<tr><td>" + getResources().getString(R.string.motor_res_hp) + "</td><td style ='width:35%;'>" + resultHpView.getText().toString() + "</td></tr>";

        // параметры
        String heightRow = heightEdit.getText().toString();
        String workRow = workEdit.getText().toString();
        String lengthRow = lengthEdit.getText().toString();
        // Percent values carry the spinner's unit text; the next check drops it for a fraction,
        // which has no unit.
        String kpdRow = kpdEdit.getText().toString() + " " + kpdSpinner.getSelectedItem().toString();
        if (kpdSpinner.getSelectedItemPosition() == 0) {    // десятичная дробь
            kpdRow = (kpdEdit.getText().toString());
        }

        // строки таблицы исходных данных
        heightRow = "<tr><td>" + getResources().getString(R.string.motor_h) + "</td><td style ='width:35%;'>" + heightRow + "</td></tr>";
        workRow = "<tr><td>" + getResources().getString(R.string.motor_work) + "</td><td style ='width:35%;'>" + workRow + "</td></tr>";
        lengthRow = "<tr><td>" + getResources().getString(R.string.motor_length) + "</td><td style ='width:35%;'>" + lengthRow + "</td></tr>";
        kpdRow = "<tr><td>" + getResources().getString(R.string.motorpump_kpd_label) + "</td><td style ='width:35%;'>" + kpdRow + "</td></tr>";

        // сам документ
        String css = loadReportText();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String formattedDate = dateFormat.format(Calendar.getInstance().getTime());
        String rtl = "";
        // A layout direction of 1 is right-to-left, so an rtl root tag is put in front for those
        // locales.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            rtl = "<HTML dir='rtl'>";
        }
        // The report reads the result and input texts as they currently appear on screen, so it
        // mirrors the last successful calculation. It ends with the current date and time in the
        // device's default format.
        return "<!doctype html>" + rtl + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>"
                + css + "</style>"
                + "</head><body><div class='content'><p align='center'><i>" + getResources().getString(R.string.mpump_name) + "</i></p>"
                + "<p dir = 'ltr' style ='padding-left:8px;'>P = (k * g * Y * Q * H) / (1000 * η)</b</p>"
                + "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>"
                + resultRow + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>"
                + heightRow
                + workRow
                + lengthRow
                + kpdRow
                + "</table>"
                + "<p align = 'right'>" + formattedDate + "</p></div></body></html>";
    }

    // нет входных данных
    private void getClipboardText() {
        // Result texts are emptied as well as hidden, so a report cannot pick up an old value. The
        // disabled more button also blocks building one.
        resultView.setText("");
        resultView.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        resultHpView.setText("");
        moreButton.setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before saving so the setText calls in onStart restore values without clamping,
        // converting or recalculating until calculate(true) runs.
        edited = false;
        SharedPreferences.Editor e = prefs40.edit();
        e.putString("h", heightEdit.getText().toString());
        e.putString("kpd", kpdEdit.getText().toString());
        e.putInt("edkpd", kpdSpinner.getSelectedItemPosition());
        e.putString("l", lengthEdit.getText().toString());
        e.putString("work", workEdit.getText().toString());
        // apply writes in the background; the keys must match those read in onStart.
        e.apply();
    }

}
