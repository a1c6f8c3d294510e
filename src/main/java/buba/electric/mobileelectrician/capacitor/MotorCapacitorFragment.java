/*
 * Calculates a motor's working and starting capacitance in microfarads, plus a capacitor voltage,
 * from supply voltage, frequency, current and a connection variant, and builds an HTML report of
 * the result. onActivityCreated looks up and wires every view. onStart then refills the fields
 * from the SharedPreferences that onPause writes, and ends with a forced calculate(true). Text
 * watchers and spinner callbacks call calculate(edited), so results only change once the base
 * class's edited flag is set; clearResults is the shared path that blanks results and shows the
 * error bar. In power mode the current is derived from power, three-phase voltage, cos φ and
 * efficiency, and in current mode power is derived from current; the focused field decides which
 * way a typed change flows.
 */
package buba.electric.mobileelectrician.capacitor;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
 * Расчет емкости конденсаторов для двигателя
 */
public class MotorCapacitorFragment extends ElectricKeyboardFragment {
    //Ссылки на поля редактирования, спинеры, радиокнопки
    private ElMyEdit voltageEdit = null;
    private ElMyEdit frequencyEdit = null;
    private ElMyEdit voltage3Edit = null;
    /**
     * Current input, read by calculate in every mode; in power mode it holds the value derived by
     * currentFromPower.
     */
    private ElMyEdit currentEdit5 = null;
    /**
     * Motor power in kW, editable only in power mode; in current mode it shows the power derived
     * from current.
     */
    private ElMyEdit powerEdit = null;
    private ElMyEdit kpdEdit = null;
    private ElMyEdit cosEdit = null;
    /**
     * Unit of kpdEdit: position 0 is read as a fraction, position 1 as a percentage.
     */
    private ElMySpinner kpdSpinner;
    /**
     * Connection variant, positions 0 to 3, which selects the coefficients in calculate and the
     * formula and picture in buildReport.
     */
    private ElMySpinner variantSpinner = null;
    private RadioButton currentRadio;
    private RadioButton powerRadio;
    //Ссылки на поля отображения результатов и строки таблицы
    private LinearLayout cosRow;
    private LinearLayout kpdRow;
    private LinearLayout voltageRow;
    private LinearLayout powerRow;
    /**
     * Shows the starting capacitance range, not a power.
     */
    private TextView powerResult;
    private TextView capacitanceResult;
    /**
     * Shows the supply voltage multiplied by the variant's voltage factor.
     */
    private TextView voltageResult;
    /**
     * Enabled by a successful calculate and disabled by clearResults; opens the HTML report.
     */
    private Button moreButton;
    private InputError inputError;

    //Класс для вычислений
    private NumberFormatter calculator = new NumberFormatter();
    //Флаги режима расчета и состояния интерфейса
    private boolean currentMode = false;
    /**
     * With currentMode set, the cos φ, efficiency and three-phase voltage watchers rebuild power
     * from current; otherwise, with powerMode set, they rebuild current from power.
     */
    private boolean powerMode = true;
    /**
     * Set in onActivityCreated from a resource; decides whether the report opens as a fragment or
     * as a new activity.
     */
    private boolean twoPane = false;
    /**
     * Set by kpdTouchListener and cleared after a unit conversion, so only a hand-made selection
     * rescales the efficiency.
     */
    private boolean kpdTouched = false;
    //Объект для хранения параметров программы    
    private SharedPreferences prefs9;

    /**
     * Treats text that does not parse as a number, and also zero and negatives, as non-positive:
     * "0", "-3" and "abc" give true, "0.5" gives false. buildReport uses it to decide whether the
     * motor data block is included. The efficiency spinner callback uses it to skip converting an
     * empty or zero value.
     */
    @Override
    public boolean isNonPositive(String valueStr) {
        boolean error;
        try {
            error = Double.parseDouble(valueStr) <= 0;
        } catch (NumberFormatException e) {
            error = true;
        }
        return error;
    }

    /**
     * Runs before the views exist, so it only chooses the layout through the inherited layoutId
     * and opens the private preferences file named by a string resource. onStart and onPause both
     * rely on prefs9 being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.calc_cap_motor;
        prefs9 = getActivity().getSharedPreferences(getString(R.string.c3to1save_name), Context.MODE_PRIVATE);
    }

    //Восстановление полей из сохраненных настроек
    @Override
    public void onStart() {
        // Runs after onActivityCreated has looked up every view, so the fields used below are
        // already assigned. The efficiency spinner is restored without a touch having set
        // kpdTouched, so its selection callback does not rescale the stored value.
        super.onStart();
        //Заполнить поля данными пользователя
        kpdSpinner.setSelection(prefs9.getInt("edkpd", 0));
        // The mode flags follow the saved radio states. On first run, when nothing is stored,
        // current mode is the default.
        currentMode = prefs9.getBoolean("rbi", true);
        powerMode = prefs9.getBoolean("rbp", false);
        variantSpinner.setSelection(prefs9.getInt("type", 0));
        powerRadio.setChecked(prefs9.getBoolean("rbp", false));
        powerEdit.setEnabled(prefs9.getBoolean("rbp", false));
        powerEdit.setFocusable(prefs9.getBoolean("rbp", false));
        powerEdit.setFocusableInTouchMode(prefs9.getBoolean("rbp", false));
        currentRadio.setChecked(prefs9.getBoolean("rbi", true));
        currentEdit5.setEnabled(prefs9.getBoolean("rbi", true));
        currentEdit5.setFocusable(prefs9.getBoolean("rbi", true));
        currentEdit5.setFocusableInTouchMode(prefs9.getBoolean("rbi", true));
        
        // Setting text here fires the text watchers. Cos φ and efficiency are restored before
        // current and power, so the saved current and power end up in their fields even if the cos
        // watcher first wrote a derived value into one of them.
        cosEdit.setText(prefs9.getString("cos", ""));
        kpdEdit.setText(prefs9.getString("kpd", ""));
        currentEdit5.setText(prefs9.getString("i", ""));
        powerEdit.setText(prefs9.getString("p", ""));
        voltageEdit.setText(prefs9.getString("u", "220"));
        frequencyEdit.setText(prefs9.getString("f", "50"));
        voltage3Edit.setText(prefs9.getString("u3", "220"));
        kpdEdit.setText(prefs9.getString("kpd", ""));
        //Восстановление активности полей
        if (prefs9.getBoolean("rbp", false)) {
            // When the power radio was saved as checked, the motor rows are shown and their fields
            // made editable. Otherwise they stay hidden and disabled, matching what the radio
            // click handlers do.
            cosRow.setVisibility(View.VISIBLE);
            kpdRow.setVisibility(View.VISIBLE);
            voltageRow.setVisibility(View.VISIBLE);
            powerRow.setVisibility(View.VISIBLE);
            voltage3Edit.setEnabled(true);
            voltage3Edit.setFocusableInTouchMode(true);
            voltage3Edit.setFocusable(true);
            cosEdit.setEnabled(true);
            cosEdit.setFocusableInTouchMode(true);
            cosEdit.setFocusable(true);
            kpdEdit.setEnabled(true);
            kpdEdit.setFocusableInTouchMode(true);
            kpdEdit.setFocusable(true);

        } else {
            voltage3Edit.setEnabled(false);
            cosEdit.setEnabled(false);
            kpdEdit.setEnabled(false);
            cosRow.setVisibility(View.GONE);
            kpdRow.setVisibility(View.GONE);
            voltageRow.setVisibility(View.GONE);
            powerRow.setVisibility(View.GONE);
        }
        voltageEdit.requestFocus();
        // calculate(true) ignores the edited flag, so results appear for the restored values even
        // though onPause left edited false; empty or invalid values go through clearResults
        // instead.
        calculate(true);
    }

    //Настроить все компоненты после их создания
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Looks up and configures every view, installs all listeners and applies the default
        // current-input layout; onStart fills the fields later.
        super.onActivityCreated(savedInstanceState);
        //Проверяем, планшет ли это, или нет
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            // A true has_three_panes resource makes the report open inside this activity's
            // calculation_fragment container instead of a new activity.
            twoPane = true;
        }
        assert getView() != null;
        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        // The report is built at click time from whatever the result views and input fields
        // currently hold.
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (twoPane) {
                    // Создаём фрагмент с отчетом
                    CommentFragment details = new CommentFragment();
                    // Передаём отчет и название расчета
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReport());
                    args.putString("app", getResources().getString(R.string.to1f_name));
                    details.setArguments(args);

                    // Выполняем транзакцию по замене фрагмента
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // addToBackStack lets the back button return from the report to this
                    // calculator.
                    ft.replace(R.id.calculation_fragment, details);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    // Without the extra pane, the same report and title travel as intent extras to
                    // MainCalcActivity, together with the catIndex value.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", getResources().getString(R.string.to1f_name));
                    startActivity(intent);
                }
            }
        });
        // Shown by clearResults and hidden by a successful calculate.
        inputError = (InputError) getView().findViewById(R.id.errBar);
        //Ссылки на поля отображения результатов и самих результатов
        powerResult = (TextView) getView().findViewById(R.id.f31f_rescp);
        capacitanceResult = (TextView) getView().findViewById(R.id.f31f_rescw);
        voltageResult = (TextView) getView().findViewById(R.id.f31f_rescu);
        //Ссылки на поля ввода
        voltageEdit = (ElMyEdit) getView().findViewById(R.id.f3f1_inputU); //Напряжение
        // TYPE_NULL keeps the system soft keyboard from treating the field as text input. Touches
        // and focus changes go to the base class's keyTouchListener and focusListener, and every
        // input field below is set up the same way.
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        frequencyEdit = (ElMyEdit) getView().findViewById(R.id.f3f1_inputF); //Частота
        frequencyEdit.setInputType(InputType.TYPE_NULL);
        frequencyEdit.setOnTouchListener(keyTouchListener);
        frequencyEdit.setOnFocusChangeListener(focusListener);
        frequencyEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltage3Edit = (ElMyEdit) getView().findViewById(R.id.f3f1_inputU3); //Напряжение
        voltage3Edit.setInputType(InputType.TYPE_NULL);
        voltage3Edit.setOnTouchListener(keyTouchListener);
        voltage3Edit.setOnFocusChangeListener(focusListener);
        voltage3Edit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // The three-phase voltage, cos φ and efficiency fields start disabled, and power starts
        // disabled and unfocusable, because the initial layout is current-input mode.
        voltage3Edit.setEnabled(false);
        //Ток и мощность
        currentEdit5 = (ElMyEdit) getView().findViewById(R.id.f13f_editi); // Ток
        currentEdit5.setInputType(InputType.TYPE_NULL);
        currentEdit5.setOnTouchListener(keyTouchListener);
        currentEdit5.setOnFocusChangeListener(focusListener);
        currentEdit5.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        powerEdit = (ElMyEdit) getView().findViewById(R.id.f13f_editp); //Мощность
        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        powerEdit.setEnabled(false);
        powerEdit.setFocusableInTouchMode(false);
        powerEdit.setFocusable(false);
        //Коэффициент мощности и КПД
        cosEdit = (ElMyEdit) getView().findViewById(R.id.f31f_seditcosF); // cos φ
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        cosEdit.setEnabled(false);
        kpdEdit = (ElMyEdit) getView().findViewById(R.id.f31f_seditkpd); //КПД
        kpdEdit.setInputType(InputType.TYPE_NULL);
        kpdEdit.setOnTouchListener(keyTouchListener);
        kpdEdit.setOnFocusChangeListener(focusListener);
        kpdEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        kpdEdit.setEnabled(false);

        currentRadio = (RadioButton) getView().findViewById(R.id.f13f_rbi);
        currentRadio.setOnTouchListener(consumeTouchListener);
        powerRadio = (RadioButton) getView().findViewById(R.id.f13f_rbp);
        powerRadio.setOnTouchListener(consumeTouchListener);
        // The four motor rows start hidden; only the power radio or a saved power mode shows them.
        cosRow = (LinearLayout) getView().findViewById(R.id.f31frowcos);
        cosRow.setVisibility(View.GONE);
        kpdRow = (LinearLayout) getView().findViewById(R.id.f31frowkpd);
        kpdRow.setVisibility(View.GONE);
        voltageRow = (LinearLayout) getView().findViewById(R.id.f31frowu);
        voltageRow.setVisibility(View.GONE);
        powerRow = (LinearLayout) getView().findViewById(R.id.f31frowph);
        powerRow.setVisibility(View.GONE);
        //Кнопка очистить
        Button mButtonClear = (Button) getView().findViewById(R.id.button_clear);
        mButtonClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Очистить все поля ввода и переконфигурировать кнопки
                edited = false;
                currentMode = false;
                powerMode = true;
                cosEdit.setText("");
                kpdEdit.setText("");
                powerEdit.setFocusable(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setText("");
                powerRadio.setChecked(false);
                currentEdit5.setFocusable(true);
                currentEdit5.setEnabled(true);
                currentEdit5.setFocusableInTouchMode(true);
                currentEdit5.setText("");
                currentRadio.setChecked(true);
                voltage3Edit.setText("");
                voltageEdit.setText("");
                frequencyEdit.setText("");
                variantSpinner.setSelection(0);
                voltageEdit.requestFocus();
                voltage3Edit.setEnabled(false);
                cosEdit.setEnabled(false);
                kpdEdit.setEnabled(false);
                cosRow.setVisibility(View.GONE);
                kpdRow.setVisibility(View.GONE);
                voltageRow.setVisibility(View.GONE);
                powerRow.setVisibility(View.GONE);
                clearResults();
            }
        });
        // Switches to entering current directly. Power, three-phase voltage, cos φ and efficiency
        // become disabled and hidden, and current gets focus; results are recalculated only if
        // edited is set.
        currentRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentMode = true;
                powerMode = false;
                powerRadio.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setFocusable(false);
                currentEdit5.setEnabled(true);
                currentRadio.setChecked(true);
                currentEdit5.setFocusable(true);
                voltage3Edit.setEnabled(false);
                voltage3Edit.setFocusableInTouchMode(false);
                voltage3Edit.setFocusable(false);
                cosEdit.setEnabled(false);
                cosEdit.setFocusableInTouchMode(false);
                cosEdit.setFocusable(false);
                kpdEdit.setEnabled(false);
                kpdEdit.setFocusableInTouchMode(false);
                kpdEdit.setFocusable(false);
                currentEdit5.setFocusableInTouchMode(true);
                currentEdit5.requestFocus();
                cosRow.setVisibility(View.GONE);
                kpdRow.setVisibility(View.GONE);
                voltageRow.setVisibility(View.GONE);
                powerRow.setVisibility(View.GONE);
                // Recalculates with the existing current value, which the capacitance depends on
                // in either mode.
                calculate(edited);
            }
        });

        // Switches to entering motor power. Current is locked and derived from power, the motor
        // rows are shown and editable, and focus moves to the three-phase voltage.
        powerRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentMode = false;
                powerMode = true;
                currentRadio.setChecked(false);
                currentEdit5.setEnabled(false);
                currentEdit5.setFocusable(false);
                currentEdit5.setFocusableInTouchMode(false);
                powerRadio.setChecked(true);
                powerEdit.setEnabled(true);
                powerEdit.setFocusable(true);
                powerEdit.setFocusableInTouchMode(true);
                voltage3Edit.setEnabled(true);
                voltage3Edit.setFocusableInTouchMode(true);
                voltage3Edit.setFocusable(true);
                cosEdit.setEnabled(true);
                cosEdit.setFocusableInTouchMode(true);
                cosEdit.setFocusable(true);
                kpdEdit.setEnabled(true);
                kpdEdit.setFocusableInTouchMode(true);
                kpdEdit.setFocusable(true);
                cosRow.setVisibility(View.VISIBLE);
                kpdRow.setVisibility(View.VISIBLE);
                voltageRow.setVisibility(View.VISIBLE);
                powerRow.setVisibility(View.VISIBLE);
                voltage3Edit.requestFocus();
                calculate(edited);
            }
        });
        // The position selects the coefficients used by calculate and the formula and picture used
        // by buildReport.
        variantSpinner = (ElMySpinner) getView().findViewById(R.id.f31f_variant);
        ArrayAdapter<String> variantAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.f31f_select_type));
        
        // Определяем разметку для использования при выборе элемента
        variantAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // Применяем адаптер к элементу spinner
        variantSpinner.setAdapter(variantAdapter);
        variantSpinner.setOnTouchListener(consumeTouchListener);
        variantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
                // Changing the variant reruns the calculation with the new coefficients.
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                //Ничего не менять
            }
        });
        powerEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Ничего не делать
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field or a lone decimal point cannot be parsed, so results are cleared
                // instead; every watcher below applies the same rule.
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResults();
                } else {
                    // Only a power change made while power is focused rewrites the current. The
                    // current watcher likewise updates power only when current is focused, so a
                    // value written into the other field does not bounce back. The derived
                    // current, formatted to two decimals, is what calculate then reads.
                    if (powerEdit.isFocused()) {
                        currentEdit5.setText(NumberFormatter.formatValue(currentFromPower(), 2).trim());
                        calculate(edited);
                    }
                }
            }
        });
        currentEdit5.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Ничего не делать
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResults();
                } else {
                    // Mirror of the power watcher: typing a current recomputes the motor power
                    // shown in the power field, then the capacitance.
                    if (currentEdit5.isFocused()) {
                        powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 2));
                        calculate(edited);
                    }
                }
            }
        });
        cosEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Ничего не делать
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResults();
                } else {
                    // A value above 1 is replaced by 1 and a message is shown. That setText
                    // re-enters this watcher with "1", which runs the derivation and calculation.
                    // The outer call then repeats them, reading the same "1" from the field.
                    double cosF = Double.parseDouble(s.toString());
                    if (cosF > 1) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    // The mode flags choose the direction: with currentMode, power is rebuilt from
                    // current; with powerMode, current is rebuilt from power.
                    if (currentMode) {
                        powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 2).trim());
                    } else if (powerMode) {
                        currentEdit5.setText(NumberFormatter.formatValue(currentFromPower(), 2).trim());
                    }
                    calculate(edited);
                }
            }
        });
        kpdEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Ничего не делать
            }

            @SuppressLint("SetTextI18n")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResults();
                } else {
                    // Efficiency is checked and propagated only while edited is set, so values
                    // written while it is false, as in onStart, are neither clamped nor passed on.
                    // The limit depends on the unit spinner: at position 0 a fraction up to 1, at
                    // any other position a percentage up to 100. For example, 120 entered as a
                    // percentage becomes 100.
                    if (edited) {
                        if (kpdSpinner.getSelectedItemPosition() == 0) {
                            double kpd = Double.parseDouble(s.toString());
                            if (kpd > 1) {
                                showToast(R.string.no_kpd);
                                kpdEdit.setText("1");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        } else {
                            double kpd = Double.parseDouble(s.toString());
                            if (kpd > 100) {
                                showToast(R.string.no_kpd_percent);
                                kpdEdit.setText("100");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        }
                        // As in the cos φ watcher, the mode flags choose whether power or current
                        // is rebuilt before the capacitance is recalculated.
                        if (currentMode) {
                            powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 2).trim());
                        } else if (powerMode) {
                            currentEdit5.setText(NumberFormatter.formatValue(currentFromPower(), 2).trim());
                        }
                        calculate(edited);
                    }
                }
            }
        });
        // Supply voltage and frequency feed calculate directly and do not take part in the power
        // and current conversion.
        voltageEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Ничего не делать
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResults();
                } else {
                    calculate(edited);
                }
            }
        });
        frequencyEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Ничего не делать
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResults();
                } else {
                    calculate(edited);
                }
            }
        });
        // The three-phase voltage enters only the power and current conversion, so a change here
        // first rebuilds the derived value and then recalculates.
        voltage3Edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Ничего не делать
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResults();
                } else {
                    if (currentMode) {
                        powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 2).trim());
                    } else if (powerMode) {
                        currentEdit5.setText(NumberFormatter.formatValue(currentFromPower(), 2).trim());
                    }
                    calculate(edited);
                }
            }
        });
        // powerFromCurrent, currentFromPower and the report read position 1 as a percentage and
        // position 0 as a fraction.
        kpdSpinner = (ElMySpinner) getView().findViewById(R.id.f31f_spkpd);
        ArrayAdapter<String> kpdAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.demand_ed));
        // Определяем разметку для использования при выборе элемента
        kpdAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Применяем адаптер к элементу spinner
        kpdSpinner.setAdapter(kpdAdapter);
        // kpdTouchListener marks a user touch, so a selection set from code, as in onStart, does
        // not trigger a unit conversion.
        kpdSpinner.setOnTouchListener(kpdTouchListener);
        kpdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
                // Conversion runs only after a touch and only for a positive value. Switching to
                // position 0 divides by 100; any other position multiplies by 100. For example, 85
                // at position 1 becomes 0.85, formatted with four decimals, after switching to 0,
                // and 0.85 becomes 85 with two decimals when switching back.
                if (kpdTouched) {
                    if (!isNonPositive(kpdEdit.getText().toString())) {
                        float kpdV = Float.parseFloat(kpdEdit.getText().toString());
                        switch (pos) {
                            case 0:
                                kpdV /= 100;
                                break;
                            default:
                                kpdV *= 100;
                                break;
                        }
                        // The new text fires the efficiency watcher, which rebuilds the derived
                        // power or current while edited is set.
                        kpdEdit.setText(NumberFormatter.formatValue(kpdV, pos == 0 ? 4 : 2));
                        // The cursor moves to the end of the rewritten text, and clearing the flag
                        // leaves later selections set from code alone.
                        kpdEdit.setSelection(kpdEdit.length());
                        kpdTouched = false;
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    // Запоминаем, что spinner КПД нажали перед onItemSelected()
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener kpdTouchListener = new View.OnTouchListener() {
        // Returning false leaves the event unconsumed, so the spinner still handles the touch as
        // usual.
        public boolean onTouch(View v, MotionEvent event) {
            kpdTouched = true;
            return false;
        }
    };
    
    //Мощность двигателя по току, напряжению, cos φ и КПД
    private double powerFromCurrent() {
        // Derives motor power from current, three-phase voltage, cos φ and efficiency, for display
        // in the power field. It returns 0 when any of them fails to parse, and callers write that
        // formatted 0 into the field.
        double current;
        double voltage;
        double kpd;
        double cosF;
        double power = 0;
        try {
            current = Double.parseDouble(currentEdit5.getText().toString());
            voltage = Double.parseDouble(voltage3Edit.getText().toString());
            cosF = Double.parseDouble(cosEdit.getText().toString());
            kpd = Double.parseDouble(kpdEdit.getText().toString());
        } catch (Exception e) {
            return power;
        }
        // A non-positive current or voltage yields 0 without touching the results.
        if (current <= 0 || voltage <= 0) {
            return power;
        }
        // A zero cos φ or efficiency also clears the results, so the error bar appears, and 0 is
        // returned.
        if (cosF == 0 || kpd == 0) {
            clearResults();
        } else {
            // A percentage efficiency is turned into a fraction first: at position 1, 90 becomes
            // 0.9 before the conversion.
            if (kpdSpinner.getSelectedItemPosition() == 1) {
                kpd = kpd / 100;
            }
            power = calculator.threePhasePowerFromCurrent(current, cosF, kpd, voltage);
        }
        return power;
    }
    
    //Ток двигателя по мощности, напряжению, cos φ и КПД
    private double currentFromPower() {
        // Inverse of powerFromCurrent: derives current from power, three-phase voltage, cos φ and
        // efficiency. It uses the same rules: 0 on a parse failure or non-positive power or
        // voltage, clearResults on a zero cos φ or efficiency.
        double power;
        double voltage;
        double kpd;
        double cosF;
        double current = 0;
        try {
            power = Double.parseDouble(powerEdit.getText().toString());
            voltage = Double.parseDouble(voltage3Edit.getText().toString());
            cosF = Double.parseDouble(cosEdit.getText().toString());
            kpd = Double.parseDouble(kpdEdit.getText().toString());
        } catch (Exception e) {
            return current;
        }
        if (power <= 0 || voltage <= 0) {
            return current;
        }
        if (cosF == 0 || kpd == 0) {
            clearResults();
        } else {
            // At position 1 the percentage is converted to a fraction, e.g. 85 becomes 0.85.
            if (kpdSpinner.getSelectedItemPosition() == 1) {
                kpd = kpd / 100;
            }
            current = calculator.threePhaseCurrentKw(power, cosF, kpd, voltage);
        }
        return current;
    }

    //Рассчитать все данные
    private void calculate(boolean changed) {
        // Does nothing unless changed is true, which is why callbacks pass edited and onStart
        // passes true. Capacitance depends only on supply voltage, frequency and current; power
        // mode affects it only through the current it writes into currentEdit5.
        if (changed) {
            double voltage;
            double current;
            double frequency;
            // The defaults, √3 for the capacitance factor and 1.15 for the voltage factor, apply
            // to variant 1 and to any position without a case below.
            double deltaK = Math.sqrt(3);
            double starK = 1.15;
            try {
                current = Double.parseDouble(currentEdit5.getText().toString());
                voltage = Double.parseDouble(voltageEdit.getText().toString());
                frequency = Double.parseDouble(frequencyEdit.getText().toString());
            } catch (Exception e) {
                clearResults();
                return;
            }
            // A zero frequency or voltage would divide by zero, and a zero current gives no
            // capacitance, so all three are shown as an input error.
            if (current == 0 || voltage == 0 || frequency == 0) {
                clearResults();
            } else {
                //Получаем тип соединения
                int variant = variantSpinner.getSelectedItemPosition();
                // Variant 0 uses factor 3; variant 2 uses 1 with voltage factor 2.2; variant 3
                // keeps √3 with voltage factor 2.2.
                switch (variant) {
                    case 0:
                        deltaK = 3.0;
                        break;
                    case 2:
                        deltaK = 1.0;
                        starK = 2.2;
                        break;
                    case 3:
                        starK = 2.2;
                        break;
                    default:
                        break;
                }
                // Working capacitance in µF is factor / 2 × I / (2π·f·U) × 10^6. Example with
                // variant 0, 2 A, 50 Hz and 220 V: 2π·50·220 ≈ 69115, 2 / 69115 ≈ 2.894e-5, and
                // times 1.5 that is ≈ 4.341e-5 F, about 43 µF.
                double resF = deltaK / 2 * (current / (frequency * 2 * Math.PI * voltage)) * 1e6;
                // The starting capacitance is shown as a range of 2.5 to 3 times the working
                // value, about 108.5 to 130.2 µF before formatting in the example above, and it
                // goes into powerResult.
                double resS = resF * 2.5;
                double resT = resF * 3.0;
                capacitanceResult.setText(NumberFormatter.formatValue(resF, 0).concat(" ").concat(getResources().getString(R.string.mk_farad)));
                powerResult.setText(NumberFormatter.formatValue(resS, 0).concat(" - ").concat(NumberFormatter.formatValue(resT, 0)).concat(" ").concat(getResources().getString(R.string.mk_farad)));
                //Дополнительный расчет напряжения
                double voltageStartFreq = voltage * starK;
                // The voltage result is the supply voltage times the variant's factor, e.g. 220 ×
                // 1.15 = 253 V.
                voltageResult.setText(NumberFormatter.formatValue(voltageStartFreq, 0).concat(" ").concat(getResources().getString(R.string.om_label_V)));
                // A successful run undoes what clearResults did: the error bar is hidden, the
                // capacitance is visible and the report button is enabled.
                inputError.setVisibility(View.GONE);
                capacitanceResult.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            }
        }
    }

    //Подготовить данные для передачи
    private String buildReport() {
        // Assembles a self-contained HTML page from the displayed results and the current field
        // texts, so it reflects the last successful calculate.
        String cosFi = "";
        String kpdTxt = "";
        String type;
        String uName;
        String fName;
        String iName;
        // Each result row reuses the text already shown in its result view rather than recomputing
        // it.
        String rescs = "<tr><t" + "d>" + getResources().getString(R.string.f31f_rescw) + "</t" + "d><t" + "d style ='width:35%;'>" + capacitanceResult.getText().toString() + "</td></tr>";
        String restr = "<tr><t" + "d>" + getResources().getString(R.string.f31f_rescp) + "</t" + "d><t" + "d style ='width:35%;'>" + powerResult.getText().toString() + "</td></tr>";
        String resu = "<tr><t" + "d>" + getResources().getString(R.string.f31f_rescu) + "</t" + "d><t" + "d style ='width:35%;'>" + voltageResult.getText().toString() + "</td></tr>";
        // The delta picture from the app's assets is the default; variants 1 to 3 replace it with
        // their own asset.
        String imageBody = "<div style='padding:4px; '><img  src= 'file://"
                + "/android_asset/delta.png'" + "/></div>";
        int variant = variantSpinner.getSelectedItemPosition();
        // The formula paragraph is chosen by the same variant position as calculate; a position
        // outside 0 to 3 leaves it empty.
        switch (variant) {
            case 0:
                type = "<p dir = 'ltr' style ='padding-left:8px;'>C " + getResources().getString(R.string.f31f_rescw) + " = 3 / (2 * ( I / ( 2πφ * U))) * 1000000<br />C " + getResources().getString(R.string.f31f_rescp) + " = C " + getResources().getString(R.string.f31f_rescw) + " * (2.3....3)<br />" + getResources().getString(R.string.f31f_rescu) + " = " + getResources().getString(R.string.voltage_label) + " * 1.15</p>";
                break;
            case 1:
                type = "<p dir = 'ltr' style ='padding-left:8px;'>C " + getResources().getString(R.string.f31f_rescw) + " = √3 / 2 * (I / (2πφ * U)) * 1000000<br />C " + getResources().getString(R.string.f31f_rescp) + " = C " + getResources().getString(R.string.f31f_rescw) + " * (2.3....3) <br />" + getResources().getString(R.string.f31f_rescu) + " = " + getResources().getString(R.string.voltage_label) + " * 1.15</p>";
                imageBody = "<div style='padding:4px;'><img  src= 'file://"
                        + "/android_asset/star1.png'" + "/></div>";
                break;
            case 2:
                type = "<p dir = 'ltr' style ='padding-left:8px;'>C " + getResources().getString(R.string.f31f_rescw) + " = 1 / 2 * (I / (2πφ * U)) * 1000000<br />C " + getResources().getString(R.string.f31f_rescp) + " = C " + getResources().getString(R.string.f31f_rescw) + " * (2.3....3) <br />" + getResources().getString(R.string.f31f_rescu) + " = " + getResources().getString(R.string.voltage_label) + " * 2.2</p>";
                imageBody = "<div style='padding:4px;'><img  src= 'file://"
                        + "/android_asset/star2.png'" + "/></div>";
                break;
            case 3:
                type = "<p dir = 'ltr' style ='padding-left:8px;'>C " + getResources().getString(R.string.f31f_rescw) + " = √3 / 2 * (I / (2πφ * U)) * 1000000<br />C " + getResources().getString(R.string.f31f_rescp) + " = C " + getResources().getString(R.string.f31f_rescw) + " * (2.3....3) <br />" + getResources().getString(R.string.f31f_rescu) + " = " + getResources().getString(R.string.voltage_label) + " * 2.2</p>";
                imageBody = "<div style='padding:4px;'><img  src= 'file://"
                        + "/android_asset/star3.png'" + "/></div>";
                break;
            default:
                type = "";
                break;
        }
        String voltageName = getResources().getString(R.string.voltage_label);
        String frequencyName = getResources().getString(R.string.frequency_label);
        String voltage3Name = getResources().getString(R.string.f31f_input_v3);
        String currentName = getResources().getString(R.string.current_label);
        String cosFiName = getResources().getString(R.string.pf_label);
        String kpdName = getResources().getString(R.string.motor_kpd);
        String power3Name = getResources().getString(R.string.motor_power);
        String voltage = voltageEdit.getText().toString() + " " + getResources().getString(R.string.volt_label);
        String frequency = frequencyEdit.getText().toString() + " " + getResources().getString(R.string.hz_label);
        String current = currentEdit5.getText().toString() + " " + getResources().getString(R.string.amps_label);
        String power3 = "";
        String kpd = "";
        String voltage3 = "";
        uName = "<tr><t" + "d>" + voltageName + "</t" + "d><t" + "d style ='width:35%;'>"
                + voltage + "</td></tr>";
        fName = "<tr><t" + "d>" + frequencyName + "</t" + "d><t" + "d style ='width:35%;'>"
                + frequency + "</td></tr>";
        iName = "<tr><t" + "d>" + currentName + "</t" + "d><t" + "d style ='width:35%;'>"
                + current + "</td></tr>";
        // The motor data block is included only in power mode and only when the power field holds
        // a positive number. Otherwise the input table lists voltage, frequency and current alone.
        if (powerRadio.isChecked() && !isNonPositive(powerEdit.getText().toString())) {
            String motorName = "<tr><th" + " style ='height: 20px;' colspan = 2 align='center'>"
                    + getResources().getString(R.string.f31f_data) + "</th></tr>";
            voltage3 = "<tr><t" + "d>" + voltage3Name + "</t" + "d><t" + "d style ='width:35%;'>"
                    + voltage3Edit.getText().toString() + " " + getResources().getString(R.string.volt_label) + "</td></tr>";
            cosFi = "<tr><t" + "d>" + cosFiName + "</t" + "d><t" + "d style ='width:35%;'>"
                    + cosEdit.getText().toString() + "</td></tr>";
            // A percent sign is appended only at spinner position 1, matching how the conversions
            // read the value.
            kpdTxt = (kpdSpinner.getSelectedItemPosition() == 1) ? " %" : "";
            kpd = "<tr><t" + "d>" + kpdName + "</t" + "d><t" + "d style ='width:35%;'>"
                    + kpdEdit.getText().toString() + kpdTxt + "</td></tr>";
            power3 = "<tr><t" + "d>" + power3Name + "</t" + "d><t" + "d style ='width:35%;'>"
                    + powerEdit.getText().toString() + " " + getResources().getString(R.string.kwt_label) + "</td></tr>";
            power3 = motorName + voltage3 + cosFi + kpd + power3;
        }
        // The selected variant's label becomes the report subtitle under the calculator name.
        String name = variantSpinner.getSelectedItem().toString();
        String name1 = "<div  align='center'>" + rescs + restr + resu + "</div>";
        String calcFormula = "<table width=100%><tr><th" + "  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + name1;
        String result = imageBody + calcFormula + "</table><p></p>";
        String input = "<table width=100%><tr><th" + "  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + uName + fName + iName + power3;
        input += "</table>";
        // The timestamp uses the default locale's date-time format and is placed at the bottom of
        // the page.
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String date = "<p align = 'right'>" + currentDateTimeString + "</p>";
        // The page body runs: formula text, then picture and results table, then input table, then
        // the date. CSS from loadReportText is embedded in the head, and layout direction 1
        // (right-to-left) adds a dir='rtl' tag in front.
        String report = type + result + input;
        //Прочитать CSS
        String style = loadReportText();
        //Если направление текста справа налево
        String directionality = (ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "";
        //Оформление страницы
        return "<!doctype html>" + directionality
                + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content="
                + "'width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>"
                + style + "</style></head><body><div class='content'>" + "<p align='center'><i>" + getResources().getString(R.string.to1f_name).concat("</i><br /><u>").concat(name) + "</u></p>" + report + date + "</div></body></html>";
    }

    //Очистить строку результата и кнопки при ошибке
    private void clearResults() {
        // Shared error path for parse failures, empty or zero inputs, and a zero cos φ or
        // efficiency. It blanks all three results and disables the report button until calculate
        // succeeds again.
        capacitanceResult.setText("");
        // INVISIBLE rather than GONE keeps the capacitance view's space in the layout while the
        // error bar is shown.
        capacitanceResult.setVisibility(View.INVISIBLE);
        inputError.setVisibility(View.VISIBLE);
        collectFlags(inputError);
        powerResult.setText("");
        voltageResult.setText("");
        moreButton.setEnabled(false);
    }

    //Сохранить все значения перед закрытием приложения
    @Override
    public void onPause() {
        super.onPause();
        // edited is reset so that onStart's refilling of the fields does not run the calculations
        // gated on it; onStart ends with calculate(true) instead.
        edited = false;
        //Сохранить все данные в настройки для восстановления после закрытия
        SharedPreferences.Editor editor = prefs9.edit();
        //Сохраняем состояние радиокнопок
        editor.putBoolean("rbi", currentRadio.isChecked());
        // The keys here must match the ones onStart reads. Both radio states are saved; onStart
        // uses them for the mode flags and to decide which input is editable, and apply writes
        // them without blocking onPause.
        editor.putBoolean("rbp", powerRadio.isChecked());
        //Сохранить тип соединения
        editor.putInt("type", variantSpinner.getSelectedItemPosition());
        //Сохранить КПД
        editor.putInt("edkpd", kpdSpinner.getSelectedItemPosition());
        //Сохранить данные из полей ввода
        editor.putString("i", currentEdit5.getText().toString());
        // Field texts are stored as they are, including empty strings, so onStart's defaults of
        // 220 V, 50 Hz and 220 V three-phase apply only when a key was never saved.
        editor.putString("p", powerEdit.getText().toString());
        editor.putString("u", voltageEdit.getText().toString());
        editor.putString("f", frequencyEdit.getText().toString());
        editor.putString("u3", voltage3Edit.getText().toString());
        editor.putString("cos", cosEdit.getText().toString());
        editor.putString("kpd", kpdEdit.getText().toString());
        //Записать все изменения
        editor.apply();
    }
}
