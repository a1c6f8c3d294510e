/*
 * Computes a transformer's apparent power in kVA from a load, a supply voltage, an optional power
 * factor and a reserve percentage, and shows the result in a text view. Values are typed on the
 * app's own keyboard into four edit fields. Each text change and spinner selection calls
 * calculate, which parses the fields, turns a power load into current, applies the reserve and
 * formats the result; when input is missing or zero it clears the result and shows the error bar
 * instead. Field values and spinner positions are saved to shared preferences in onPause and
 * restored in onResume, which then forces one calculation, and the more button passes an HTML
 * report either to a CommentFragment in the same screen or to MainCalcActivity.
 */
package buba.electric.mobileelectrician.cableloss;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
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
 * The fragment itself is the TextWatcher only for the load and voltage fields; the power-factor
 * and reserve fields use their own anonymous watchers.
 */
public class TransformerRatingFragment extends ElectricKeyboardFragment implements TextWatcher {

    //входные
    private ElMyEdit loadEdit = null;//нагрузка
    private ElMyEdit voltageEdit = null;//напряжение
    private ElMyEdit cosEdit = null;//cos
    private ElMyEdit reserveEdit = null;//запас, %
    /**
     * Position 0 is handled as alternating current with three-phase formulas; any other position
     * is handled as direct current with single-phase formulas.
     */
    private ElMySpinner currentTypeSpinner = null;//тип тока - переменный или постоянный
    /**
     * Position 0 takes the load as a current used directly; positions 1 and 2 are converted to
     * current and also enable the power-factor field.
     */
    private ElMySpinner loadTypeSpinner = null;// единицы измерения нагрузки
    //выходные
    NumberFormatter calculator = new NumberFormatter();
    private TextView resultView;
    /**
     * True on layouts with three panes; it decides whether the report opens in place or in a new
     * activity.
     */
    private boolean threePanes = false;

    private InputError inputErrorBar;

    private LinearLayout cosLayout;
    private Button moreButton;

    /**
     * Holds the keys type, edi, u, reserv, load and cos, written in onPause and read back in
     * onResume.
     */
    private SharedPreferences prefs52;//для хранения введенных значений

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.other_trans_rating;
        // The preferences are opened here so they are ready before onResume reads them.
        prefs52 = getActivity().getSharedPreferences(getString(R.string.trans_save_name), Context.MODE_PRIVATE);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // setText on the fields fires their text watchers, which call calculate with the inherited
        // edited flag; the explicit calculate(true) at the end shows a result whatever that flag
        // holds.
        currentTypeSpinner.setSelection(prefs52.getInt("type", 0));
        int edi2 = prefs52.getInt("edi", 0);
        loadTypeSpinner.setSelection(edi2);
        // The power-factor field is usable only when the saved load unit is not position 0, which
        // matches the load-unit spinner listener.
        cosEdit.setEnabled(edi2 != 0);
        cosEdit.setText(prefs52.getString("cos", ""));
        loadEdit.setText(prefs52.getString("load", ""));
        voltageEdit.setText(prefs52.getString("u", ""));
        // An empty store gives a 20 percent reserve, the same default that the clear button sets.
        reserveEdit.setText(prefs52.getString("reserv", "20"));
        loadEdit.requestFocus();
        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }

        assert getView() != null;
        Button clearButton = (Button) getView().findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onClick(View v) {
                // edited is cleared first so the setText calls below reach calculate(false), which
                // does nothing.
                edited = false;
                loadEdit.setText("");
                voltageEdit.setText("");
                cosEdit.setText("");
                reserveEdit.setText("20");
                currentTypeSpinner.setSelection(0);
                loadTypeSpinner.setSelection(0);
                cosLayout.setVisibility(View.GONE);
                loadEdit.requestFocus();
                // The fields are now empty, so the clear ends with the result cleared and the
                // error bar shown.
                getClipboardText();
            }
        });

        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three panes the report replaces the calculation pane and can be popped with
                // Back; otherwise MainCalcActivity is started with the same report and title
                // extras.
                if (threePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    // The report is built from the views' current text, so it reflects what is on
                    // screen at the moment of the click.
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.trans_rating));
                    commentFragment.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.replace(R.id.calculation_fragment, commentFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.trans_rating));
                    startActivity(intent);
                }
            }
        });

        inputErrorBar = getView().findViewById(R.id.errBar);
        resultView = getView().findViewById(R.id.tv_transpower_res);
        cosLayout = getView().findViewById(R.id.ll_trans_cos);
        // The power-factor row stays hidden until a load unit other than position 0 is selected.
        cosLayout.setVisibility(View.GONE);

        loadEdit = getView().findViewById(R.id.et_trans_load);
        // TYPE_NULL keeps the system keyboard closed; input arrives through keyTouchListener from
        // the app keyboard.
        loadEdit.setInputType(InputType.TYPE_NULL);//запрет на всплывание клавиатуры
        loadEdit.setOnTouchListener(keyTouchListener);//клавиатура приложения
        loadEdit.setOnFocusChangeListener(focusListener);//для обработки переходов по полям
        loadEdit.addTextChangedListener(this);//пересчет при изменении текста

        voltageEdit = getView().findViewById(R.id.et_trans_u);
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.addTextChangedListener(this);

        cosEdit = getView().findViewById(R.id.et_trans_cos);
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        // Disabled by default, so calculate keeps cos at 1 until the load unit needs it.
        cosEdit.setEnabled(false);
        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text or a lone point cannot be parsed yet, so the result is cleared
                // instead of calculated.
                if (!"".equals(s.toString()) && !(".".equals(s.toString()))) {
                    // A power factor above 1 is rejected. For example, 1.5 is replaced by 1, and
                    // that setText fires this watcher again with 1, which passes the check and
                    // calculates.
                    if (Float.parseFloat(cosEdit.getText().toString()) > 1) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    calculate(edited);
                } else {
                    getClipboardText();
                }
            }
        });

        reserveEdit = getView().findViewById(R.id.et_trans_reserve);
        reserveEdit.setInputType(InputType.TYPE_NULL);
        reserveEdit.setOnTouchListener(keyTouchListener);
        reserveEdit.setOnFocusChangeListener(focusListener);
        reserveEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the other watchers, an empty reserve still triggers a calculation;
                // calculate then uses a factor of 1.
                calculate(edited);
            }
        });

        loadEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        reserveEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        currentTypeSpinner = (ElMySpinner) getView().findViewById(R.id.type_of_current);
        ArrayAdapter<String> tToASpinnerAdapter;//адаптер для спинера
        tToASpinnerAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.sort_motor_current));
        tToASpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);//используем свое представление
        currentTypeSpinner.setAdapter(tToASpinnerAdapter);//устанавливаем адаптер на спинер
        currentTypeSpinner.setOnTouchListener(consumeTouchListener);
        currentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        loadTypeSpinner = (ElMySpinner) getView().findViewById(R.id.ed_load_trans);
        ArrayAdapter<String> spinnerAdapter;//адаптер для спинера
        spinnerAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_load));
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);//используем свое представление
        loadTypeSpinner.setAdapter(spinnerAdapter);//устанавливаем адаптер на спинер
        loadTypeSpinner.setOnTouchListener(consumeTouchListener);
        loadTypeSpinner.setSelection(0);
        loadTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 hides and disables the power-factor field so calculate uses cos = 1;
                // other positions show it and move focus there for entry.
                switch (position) {
                    case 0:
                        cosLayout.setVisibility(View.GONE);
                        cosEdit.setEnabled(false);
                        break;
                    default:
                        cosLayout.setVisibility(View.VISIBLE);
                        cosEdit.setEnabled(true);
                        cosEdit.requestFocus();
                }
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Does nothing when calc is false, so listener calls made while edited is false leave the view
     * untouched. Load and voltage are always parsed, and cos only while its field is enabled; a
     * parse failure or a zero in any of them clears the result and shows the error bar.
     */
    private void calculate(boolean calc) {
        if (calc) {
            double load;
            double res;
            // cos keeps this value of 1 whenever its field is disabled.
            double cos = 1;
            double reserve = 0;
            int load_type = loadTypeSpinner.getSelectedItemPosition();
            int current_type = currentTypeSpinner.getSelectedItemPosition();
            try {//попытка выполнить расчет
                load = Double.parseDouble(loadEdit.getText().toString());
                res = Double.parseDouble(voltageEdit.getText().toString());
                if (cosEdit.isEnabled()) cos = Double.parseDouble(cosEdit.getText().toString());
            } catch (Exception e) {//если ошибка, очищаем результат и включаем сообщение об ошибке
                getClipboardText();
                return;
            }

            if (load == 0 || res == 0 || cos == 0) {
                getClipboardText();
                return;
            }

            // The reserve percentage becomes a multiplier. For example, 20 gives 1 + 20/100 = 1.2,
            // an empty field or a lone point gives 1, and any result at or below zero, such as
            // from -100, is reset to 1.
            if (reserveEdit.isEnabled()) {
                if ("".equals(reserveEdit.getText().toString()) || (".".equals(reserveEdit.getText().toString()))) {
                    reserve = 1;
                } else {
                    reserve = 1 + Double.parseDouble(reserveEdit.getText().toString()) / 100;
                    if (reserve <= 0) {
                        reserve = 1;
                    }
                }
            }

            // пересчет нагрузки в ток для выбранных единиц
            switch (load_type) {
                // Units at positions 1 and 2 are turned into current through the calculator,
                // three-phase for AC and single-phase for DC. Position 0 has no case, so the
                // entered value is used unchanged as the current.
                case 1:
                    if (current_type == 0) {// выбрано переменное, считаем как трехфазное
                        load = calculator.threePhaseCurrentKw(load, cos, 1, res);
                    } else {// выбрано постоянное, считаем как однофазное
                        load = calculator.currentFromPower(load, cos, 1, res);
                    }
                    break;
                case 2:
                    if (current_type == 0) {// выбрано переменное, считаем как трехфазное
                        load = calculator.threePhaseCurrentHorsepower(load, cos, 1, res);
                    } else {// выбрано постоянное, считаем как однофазное
                        load = calculator.currentFromHp(load, cos, 1, res);
                    }
                    break;
            }

            // res is reused here: it held the voltage and now receives the power in kVA. For
            // example, 100 A at 400 V AC with a 20 percent reserve gives 100 * 1.2 * 400 * 1.732 /
            // 1000 ≈ 83.14, and the same inputs on DC give 48.
            if (current_type == 0) {// выбрано переменное, считаем как трехфазное
                res = load * reserve * res * Math.sqrt(3) / 1000;
            } else {// выбрано постоянное, считаем как однофазное
                res = load * reserve * res / 1000;
            }

            // The value is shown with two decimals and the kVA unit string; the error bar is
            // hidden and the report button enabled only on this success path.
            resultView.setText(NumberFormatter.formatValue(res, 2).concat(" ").concat(getResources().getString(R.string.kva_ed)));
            inputErrorBar.setVisibility(View.GONE);
            moreButton.setEnabled(true);
        }
    }

    /**
     * Builds a full HTML page holding the formula, a result row and a table of inputs, styled with
     * the CSS text returned by loadReportText.
     */
    private String buildReportHtml() {
        String results = "<tr><td>" + getResources().getString(R.string.power_label) + "</td><td style ='width:35%;'>" + resultView.getText().toString() + "</td></tr>";//results
        String formula;
        // Position 1 of the current-type spinner selects the formula without √3, matching the DC
        // branch of calculate.
        if (currentTypeSpinner.getSelectedItemPosition() == 1) {
            formula = "<p dir = 'ltr' style ='padding-left:8px;'>P = (U * I) / 1000</p>";
        } else {
            formula = "<p dir = 'ltr' style ='padding-left:8px;'>P = (U * I * √3) / 1000</p>";
        }
        String Type = currentTypeSpinner.getSelectedItem().toString();
        String v = voltageEdit.getText().toString();
        String load = loadEdit.getText().toString() + " " + loadTypeSpinner.getSelectedItem().toString();
        String cos = cosEdit.getText().toString();//параметры
        double reserve = 0;
        // The reserve is shown as the entered percentage, or 0 when the field is empty or a lone
        // point; string concatenation of the double prints, for example, 20.0.
        if (!"".equals(reserveEdit.getText().toString()) && !(".".equals(reserveEdit.getText().toString()))) {
            reserve = Double.parseDouble(reserveEdit.getText().toString());
        }

        String reserve_resume = "<tr><td>" + getResources().getString(R.string.res_gen_stok) + "</td><td style ='width:35%;'>" + reserve + " %</td></tr>";
        String Type_resume = "<tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td style ='width:35%;'>" + Type + "</td></tr>";
        String power = "<tr><td>" + getResources().getString(R.string.tr_u_label) + "</td><td style ='width:35%;'>" + v + "</td></tr>";
        String speed = "<tr><td>" + getResources().getString(R.string.charge_label) + "</td><td style ='width:40%;'>" + load + "</td></tr>";
        String efficiency = "";
        // The power-factor row appears only for load units other than position 0, when that field
        // is in use.
        if (loadTypeSpinner.getSelectedItemPosition() != 0)
            efficiency = "<tr><td>" + getResources().getString(R.string.pf_label) + "</td><td style ='width:35%;'>" + cos + "</td></tr>";
        String css = loadReportText();
        // The date and time use the default locale's date-time format.
        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // A layout direction of 1 means right-to-left, which adds an opening HTML tag with
        // dir='rtl' ahead of the regular html tag.
        return "<!doctype html>" + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>" + css + "</style></head><body><div class='content'><p align='center'><i>" + getResources().getString(R.string.trans_rating) + "</i></p>" + formula + "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + results + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + Type_resume + power + speed + efficiency + reserve_resume + "</table><p align = 'right'>" + date + "</p></div></body></html>";
    }

    /**
     * This is the failure path shared by calculate and the watchers. It clears the result, shows
     * the error bar, passes the bar to collectFlags and disables the report button, so no report
     * is built from an empty result.
     */
    private void getClipboardText() {
        resultView.setText("");
        inputErrorBar.setVisibility(View.VISIBLE);
        collectFlags(inputErrorBar);
        moreButton.setEnabled(false);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Handles the load and voltage fields; empty text or a lone point clears the result
        // instead of calculating.
        if (!"".equals(s.toString()) && !(".".equals(s.toString()))) {
            calculate(edited);
        } else {
            getClipboardText();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // edited is reset before saving; the values written here are read back in onResume under
        // the same keys.
        edited = false;
        SharedPreferences.Editor ed = prefs52.edit();//сохранение параметров
        ed.putInt("type", currentTypeSpinner.getSelectedItemPosition());
        ed.putInt("edi", loadTypeSpinner.getSelectedItemPosition());
        ed.putString("u", voltageEdit.getText().toString());
        ed.putString("reserv", reserveEdit.getText().toString());
        ed.putString("load", loadEdit.getText().toString());
        ed.putString("cos", cosEdit.getText().toString());
        // apply writes in the background, so onPause is not held up by disk access.
        ed.apply();
    }

}
