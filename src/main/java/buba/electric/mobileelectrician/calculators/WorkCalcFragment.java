/*
 * Calculates electrical work from two electrical inputs and a time, in one of three formula modes
 * chosen by tapping one of three labels. Text edits, unit spinner changes and label clicks all
 * lead into calculate. It runs only when the inherited edited flag, or an explicit true, allows
 * it, and then either fills the result views or switches to the error bar. The chosen label sets
 * formulaMode, the two data captions and, through fillUnits, the unit lists of both electrical
 * spinners. Inputs, unit positions and the chosen label are saved to private preferences in
 * onPause and restored in onStart, and the more button turns the shown inputs and results into an
 * HTML report.
 */
package buba.electric.mobileelectrician.calculators;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Registered as the TextWatcher of all three input fields, so an edit in any of them reaches
 * calculate.
 */
public class WorkCalcFragment extends ElectricKeyboardFragment implements TextWatcher {    //класс калькулятора работы (энергии)

    private InputError errorBar;
    private Button moreButton;
    private ElMySpinner spinnerT;
    private ElMySpinner spinnerU;
    private ElMySpinner spinnerI;
    private ArrayAdapter<String> unitAdapterU;       // адаптер для спинера первого поля
    private ArrayAdapter<String> unitAdapterI;       // адаптер для спинера второго поля

    private SharedPreferences worksavePrefs;  //сохраняемые настройки
    private SharedPreferences themePrefs;     //настройки темы оформления

    private String uLabel;
    private String iLabel;
    private String rLabel;

    private TextView defaultLabel;
    private ElMyEdit editT;
    private ElMyEdit editU;
    private ElMyEdit editI;
    /**
     * The formula label now styled as selected. onPause stores its view id under "btn", and
     * labelClickListener restyles it back to the unselected look before switching to another
     * label.
     */
    private TextView selectedLabel = null;

    private NumberFormatter calculator = new NumberFormatter();

    /**
     * A unit change in any of the three spinners reruns the calculation, but only while edited is
     * true.
     */
    public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent,
                                   View itemSelected, int selectedItemPosition, long selectedId) {
            calculate(edited);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private TextView resultValue = null;
    private TextView resultTime = null;
    private TextView dataLine1 = null;
    private TextView dataLine2 = null;
    /**
     * Holds 1, 2 or 3, set by labelClickListener to match w_label_1, w_label_2 and w_label_3. The
     * starting value 1 matches defaultLabel, which onActivityCreated styles as selected.
     */
    private int formulaMode = 1;
    /**
     * Read from a boolean resource. It decides whether the report opens as a fragment inside this
     * screen or as a separate activity.
     */
    private boolean hasThreePanes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        layoutId = R.layout.calc_work;
        themePrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // сохраненные значения полей
        worksavePrefs = getActivity().getSharedPreferences(getString(R.string.worksave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each restored text fires onTextChanged. After a pause edited is false, so these calls
        // skip the calculation until the label click below sets edited true.
        editU.setText(worksavePrefs.getString("w1", ""));
        editI.setText(worksavePrefs.getString("w2", ""));
        editT.setText(worksavePrefs.getString("wt", ""));

        // The fallback positions 4, 4 and 0 are the same ones the clear button resets to.
        spinnerU.setSelection(worksavePrefs.getInt("edw1", 4));
        spinnerI.setSelection(worksavePrefs.getInt("edw2", 4));
        spinnerT.setSelection(worksavePrefs.getInt("edwt", 0));

        try {
            View view = getView();
            assert view != null;
            // The stored value is a view id written by onPause. Without one, the first formula
            // label is used.
            TextView sl = (TextView) view.findViewById(
                    worksavePrefs.getInt("btn", R.id.w_label_1));
            // The click runs labelClickListener just as a user tap would: it sets edited true,
            // picks formulaMode and refills the unit lists.
            sl.performClick();
            selectedLabel = sl;
        } catch (Exception e) {
            defaultLabel.performClick();
            selectedLabel = defaultLabel;
        }

        // Forces a calculation with the restored values, whatever edited holds.
        calculate(true);
        editU.requestFocus();       //ставим фокус на первое поле ввода
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        //читаем из доступных значений из разметки
        uLabel = getResources().getString(R.string.work_u_label);
        iLabel = getResources().getString(R.string.work_i_label);
        rLabel = getResources().getString(R.string.work_r_label);

        View view = getView();
        assert view != null;
        ((Button) getView().findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing edited first keeps the spinner resets and the three setText calls from
                // recalculating. getClipboardText then leaves the screen in its error state, with
                // the result hidden and the report button disabled.
                edited = false;
                spinnerU.setSelection(4);
                spinnerI.setSelection(4);
                spinnerT.setSelection(0);
                editU.setText("");
                editI.setText("");
                editT.setText("");
                getClipboardText();
                editU.requestFocus();       //ставим фокус на первое поле ввода
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches pass the same two values: the HTML from buildReport under
                // "datacalc" and the form name under "app".
                if (hasThreePanes) {    //если это устройство с 3-мя панелями
                    CommentFragment cFrag = new CommentFragment();
                    Bundle dataForComment = new Bundle();
                    dataForComment.putString("datacalc", buildReport());
                    dataForComment.putString("app", getResources().getString(R.string.work_formname));
                    cFrag.setArguments(dataForComment);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, cFrag);
                    // Adding to the back stack lets Back return from the report fragment to this
                    // calculator.
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class); //запустим активность с отчетом
                    intent.putExtra("catIndex", 41); //передаем в данную Activity индекс массива
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", getResources().getString(R.string.work_formname));
                    startActivity(intent);
                }
            }
        });
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        dataLine1 = (TextView) getView().findViewById(R.id.tvwork_1);
        dataLine2 = (TextView) getView().findViewById(R.id.tvwork_2);
        resultValue = (TextView) getView().findViewById(R.id.work_result);
        resultTime = (TextView) getView().findViewById(R.id.work_result1);

        //подключаем поля ввода и устанавливаем нужные обработчики событий
        editU = (ElMyEdit) getView().findViewById(R.id.etwork_1);
        // TYPE_NULL stops the system soft keyboard from opening for this field. editI and editT
        // get the same inherited touch and focus listeners, the text watcher and the decimal
        // filter.
        editU.setInputType(InputType.TYPE_NULL);
        editU.setOnTouchListener(keyTouchListener);
        editU.setOnFocusChangeListener(focusListener);
        editU.addTextChangedListener(this);
        editU.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        editI = (ElMyEdit) getView().findViewById(R.id.etwork_2);
        editI.setInputType(InputType.TYPE_NULL);
        editI.setOnTouchListener(keyTouchListener);
        editI.setOnFocusChangeListener(focusListener);
        editI.addTextChangedListener(this);
        editI.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        editT = (ElMyEdit) getView().findViewById(R.id.etwork_t);
        editT.setInputType(InputType.TYPE_NULL);
        editT.setOnTouchListener(keyTouchListener);
        editT.setOnFocusChangeListener(focusListener);
        editT.addTextChangedListener(this);
        editT.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        // Its positions 0, 1 and 2 are the three cases calculate handles, with 1 and 2 scaled by
        // 60 and 3600.
        spinnerT = (ElMySpinner) getView().findViewById(R.id.spwork_t);
        ArrayAdapter<String> tmAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_time));
        tmAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerT.setAdapter(tmAdapter);
        spinnerT.setOnItemSelectedListener(spinnerListener);
        spinnerT.setOnTouchListener(consumeTouchListener);

        //   подключаем спинеры для ввода данных
        spinnerU = (ElMySpinner) getView().findViewById(R.id.spwork_1);
        // The unit strings are copied into an ArrayList, and fillUnits later clears and refills it
        // through this adapter. The time adapter above is never refilled and takes the array
        // directly.
        ArrayList<String> listU = new ArrayList<>();
        String[] valuesU = getResources().getStringArray(R.array.acomhs_edV);
        for (String str : valuesU) {
            listU.add(String.valueOf(str));
        }

        unitAdapterU = new StringArrayAdapter(getActivity(), listU);
        unitAdapterU.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerU.setAdapter(unitAdapterU);
        spinnerU.setSelection(4);
        spinnerU.setOnItemSelectedListener(spinnerListener);
        spinnerU.setOnTouchListener(consumeTouchListener);

        spinnerI = (ElMySpinner) getView().findViewById(R.id.spwork_2);
        ArrayList<String> listI = new ArrayList<>();
        String[] valuesI = getResources().getStringArray(R.array.acomhs_edI);
        for (String str : valuesI) {
            listI.add(String.valueOf(str));
        }

        unitAdapterI = new StringArrayAdapter(getActivity(), listI);
        unitAdapterI.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerI.setAdapter(unitAdapterI);
        spinnerI.setSelection(4);
        spinnerI.setOnTouchListener(consumeTouchListener);
        spinnerI.setOnItemSelectedListener(spinnerListener);

        //добавляет клик- листенер для элементов типа TextView в layout
        defaultLabel = (TextView) getView().findViewById(R.id.w_label_1);
        defaultLabel.setOnClickListener(labelClickListener);
        // Under th_white, also the default when no theme is saved, a selected label is dark with
        // white text and an unselected one bright with black. Other themes swap the two looks, and
        // labelClickListener applies the same rule.
        if (themePrefs.getString("themes_preference", "th_white").equals("th_white")) {
            defaultLabel.setBackgroundResource(R.drawable.popup_full_dark);
            defaultLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
        } else {
            defaultLabel.setBackgroundResource(R.drawable.popup_full_bright);
            defaultLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_black));
        }
        selectedLabel = defaultLabel;

        TextView label = (TextView) getView().findViewById(R.id.w_label_2);
        label.setOnClickListener(labelClickListener);

        label = (TextView) getView().findViewById(R.id.w_label_3);
        label.setOnClickListener(labelClickListener);

        selectedLabel = defaultLabel;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit in any of the three fields lands here, and nothing is recomputed unless
        // edited is true.
        calculate(edited);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Formats the work value that calculate passes in. Above 3,600,000 it divides by 3,600,000 and
     * appends work_symbol3; otherwise it divides by 3600 and appends work_symbol1. For example,
     * 7200 gives 2 with work_symbol1, and 7,200,000 gives 2 with work_symbol3.
     */
    private String formatTime (double t) {
        String formatedTime;
        double formatedTimeValue;
        // Exactly 3,600,000 is not above the limit, so it takes the 3600 branch and shows as 1000.
        if (t > 3600000) {
            formatedTimeValue = t / 3600000;
            formatedTime = getResources().getString(R.string.work_symbol3);
        } else {
            formatedTimeValue = t / 3600;
            formatedTime = getResources().getString(R.string.work_symbol1);
        }
        return NumberFormatter.formatValue(formatedTimeValue, 5) + " " + formatedTime;
    }

    //-------------------------------------------------------------------------------------
    private void fillUnits(int labelPres, ArrayAdapter<String> adapterTemp) {    // заполняет спинеры значениями единиц измерений
        // This start value is only a fallback: a labelPres other than 0 or 1 refills the first
        // field's adapter with acomhs_edV, and the second field's adapter with the same list.
        @SuppressWarnings("UnusedAssignment") String[] values = getResources().getStringArray(R.array.acomhs_edV);

        // For the first field, 0 gives acomhs_edV and 1 gives acomhs_edI. For the second field, 0
        // gives acomhs_edI and 1 gives acomhs_edR. An adapter that is null, empty or neither of
        // the two is left untouched.
        if (adapterTemp != null && adapterTemp.getCount() != 0 && adapterTemp.equals(unitAdapterU)) {
            switch (labelPres) {
                case 0:
                    values = getResources().getStringArray(R.array.acomhs_edV);
                    break;
                case 1:
                    values = getResources().getStringArray(R.array.acomhs_edI);
                    break;
            }

            // Clearing and adding keeps the same adapter object attached to the spinner, so only
            // the list it shows changes.
            adapterTemp.clear();
            for (String str : values) {
                adapterTemp.add(str);
            }

        } else //если используется адаптер второго поля
            if (adapterTemp != null && adapterTemp.getCount() != 0 && adapterTemp.equals(unitAdapterI)) {
                switch (labelPres) {
                    case 0:
                        values = getResources().getStringArray(R.array.acomhs_edI);
                        break;
                    case 1:
                        values = getResources().getStringArray(R.array.acomhs_edR);
                        break;
                }

                adapterTemp.clear();
                for (String str : values) {
                    adapterTemp.add(str);
                }
            }
    }

    //-------------------------------------------------------------------------------------
    // обработчик выбора формулы расчета
    private View.OnClickListener labelClickListener = new View.OnClickListener() {
        // Sets the two data captions, which buildReport later reads back as the row names of the
        // input table.
        private void setResultLabels(String l1, String l2) {
            dataLine1.setText(l1);
            dataLine2.setText(l2);
        }

        public void onClick(View v) {

            // Any label click leaves edited true, so the calculate call at the end runs and later
            // edits keep recalculating.
            if (edited == false) {
                edited = true;
            }
            TextView l = (TextView) v;

            // The previous label is first returned to the unselected look of the current theme.
            if (selectedLabel != null) {
                if (themePrefs.getString("themes_preference", "th_white").equals("th_white")) {
                    selectedLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_black));
                    selectedLabel.setBackgroundResource(R.drawable.popup_full_bright);
                } else {
                    selectedLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
                    selectedLabel.setBackgroundResource(R.drawable.popup_full_dark);
                }
            }

            // Each label sets the captions, unit lists and formulaMode together: label 1 uses
            // uLabel and iLabel with edV and edI, label 2 uses uLabel and rLabel with edV and edR,
            // and label 3 uses iLabel and rLabel with edI and edR. Any other id changes none of
            // these but is still styled as selected.
            switch (v.getId()) {
                case R.id.w_label_1:
                    setResultLabels(uLabel, iLabel);
                    fillUnits(0, unitAdapterU);
                    fillUnits(0, unitAdapterI);
                    formulaMode = 1;
                    break;
                case R.id.w_label_2:
                    setResultLabels(uLabel, rLabel);
                    fillUnits(0, unitAdapterU);
                    fillUnits(1, unitAdapterI);
                    formulaMode = 2;
                    break;
                case R.id.w_label_3:
                    setResultLabels(iLabel, rLabel);
                    fillUnits(1, unitAdapterU);
                    fillUnits(1, unitAdapterI);
                    formulaMode = 3;
                    break;
            }

            if (themePrefs.getString("themes_preference", "th_white").equals("th_white")) {
                l.setBackgroundResource(R.drawable.popup_full_dark);
                l.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
            } else {
                l.setBackgroundResource(R.drawable.popup_full_bright);
                l.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_black));
            }

            selectedLabel = l;
            calculate(edited);
        }
    };

    //-------------------------------------------------------------------------------------
    private void calculate(boolean shouldRecalculate) {    // расчет работы по введенным данным
        // Callers pass edited, except onStart, which passes true. With false, nothing on screen
        // changes.
        if (shouldRecalculate) {
            double u, i, t;

            //получаем единицы измерения
            int uType = spinnerU.getSelectedItemPosition();
            int iType = spinnerI.getSelectedItemPosition();
            int tType = spinnerT.getSelectedItemPosition();

            // получаем данные и переводим их в "единицы"
            try {
                u = calculator.toBaseUnit(Double.parseDouble(editU.getText().toString()),
                        uType);
                i = calculator.toBaseUnit(Double.parseDouble(editI.getText().toString()),
                        iType);
                // Time is read as typed, and its unit is applied only after validation.
                t = Double.parseDouble(editT.getText().toString());
            } catch (NumberFormatException e) {
                getClipboardText();
                return;
            }

            // Both electrical values must be positive, which also keeps the mode 2 divisor
            // nonzero. Time is only checked against zero.
            if (u <= 0 || i <= 0 || t == 0) {
                getClipboardText();
                return;
            }

            //переводим значение времени в секунды
            if (tType == 1) {
                t *= 60.0;
            } else if (tType == 2) {
                t *= 3600.0;
            }

            // расчет работы в зависимости от выбранной формулы
            double w;
            // In modes 2 and 3 the first field's value is squared, and the second field's value
            // divides or multiplies it. With base values 10 and 2 over 7200, mode 1 gives 144,000,
            // mode 2 gives 360,000 and mode 3 gives 1,440,000.
            switch (formulaMode) {
                case 1:
                    w = t * (u * i); // для U*I*t
                    break;
                case 2:
                    try {
                        w = t * Math.pow(u, 2) / i; // для U2/R*t
                    } catch (NumberFormatException e) {
                        resultValue.setText("");
                        return;
                    }
                    break;
                case 3:
                    try {
                        w = t * Math.pow(u, 2) * i; // для I2*R*t
                    } catch (NumberFormatException e) {
                        resultValue.setText("");
                        return;
                    }
                    break;
                default:
                    w = 0;
                    break;
            }
            //выдаем результат работы
            resultValue.setText(calculator.formatWithUnit(w, getResources().getString(R.string.work_symbol), 3));
            // The second line shows the same value rescaled by formatTime. The 144,000 example
            // above becomes 40 with work_symbol1.
            resultTime.setText(formatTime(w));
            // A valid result hides the error bar, shows the value and re-enables the report button
            // that getClipboardText disables.
            errorBar.setVisibility(View.GONE);
            resultValue.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

//-------------------------------------------------------------------------------------

    private String buildReport(){
        // Every value is read from the views as displayed, so the report mirrors the screen rather
        // than recalculating. Each input row joins the typed text and the selected unit name with
        // a space.
        String label = selectedLabel.getText().toString();
        String u1 = editU.getText().toString().concat(" ").concat(spinnerU.getSelectedItem().toString());
        String i1 = editI.getText().toString().concat(" ").concat(spinnerI.getSelectedItem().toString());
        String t1 = editT.getText().toString().concat(" ").concat(spinnerT.getSelectedItem().toString());
        String dl1 = dataLine1.getText().toString();
        String dl2 = dataLine2.getText().toString();
        String t = getResources().getString(R.string.work_t_label);
        String w = getResources().getString(R.string.work_res_label);
        String w1 = getResources().getString(R.string.work_res_label1);
        String wt = resultValue.getText().toString();
        String wt2 = resultTime.getText().toString();



        // The string from the inherited loadReportText is placed inside the page's style element.
        String clipFontSize = loadReportText();

        // The date and time use the device's default locale format and appear right-aligned at the
        // bottom of the report.
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // A right-to-left layout adds an HTML dir='rtl' tag ahead of the html element, while the
        // formula label paragraph is forced left-to-right.
        return "<!doctype html>" +
                ((ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL) ? "<HTML dir='rtl'>" : "")
                + "<html class='no-js' lang='ru'><head>" +
                " <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>"+ clipFontSize +
                "</style>" +
                "</head><body>"
                + "<div class='content'><p align='center'><i>" + getResources().getString(R.string.work_formname)
                + "</i></p><p dir = 'ltr' " + "style ='padding-left:8px;'>" + label + "</p>"
                + "<table width=100%><tr><th  colspan = 2 >"
                + "<b>" + getResources().getString(R.string.res_calc_label) + "</b></th></tr>"
                + "<tr><td>" + w + "</td><td style ='width:35%;'>" + wt + "</td></tr>"
                + "<tr><td>" + w1 + "</td><td style ='width:35%;'>" + wt2 + "</td></tr></table>"
                + "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) +
                "</th></tr><tr><td>" + dl1 + "</td><td>" + u1
                + "</td></tr><tr><td>" + dl2 + "</td><td style ='width:35%;'>" + i1
                + "</td></tr><tr><td>" + t + "</td><td style ='width:35%;'>" + t1 + "</td></tr></table>"
                + "<p align = 'right'>" + currentDateTimeString + "</p>"
                + "</div></body></html>";
    }

    /**
     * The shared failure path of calculate and the clear button. It empties and hides both
     * results, shows the error bar and hands it to the inherited collectFlags. It also disables
     * the report button, so no report is built from empty results.
     */
    private void getClipboardText() {
        resultValue.setText("");
        resultTime.setText("");
        resultValue.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    //-------------------------------------------------------------------------------------
    @Override
    public void onPause()  // сохраняет данные в настройки при закрытии программы
    {
        super.onPause();
        // edited is cleared before saving, so the text restores in onStart do not recalculate
        // until the saved label is clicked.
        edited = false;
        SharedPreferences.Editor editor = worksavePrefs.edit();
        editor.putString("w1", editU.getText().toString()); //сохраняем ввод поля 1
        editor.putString("w2", editI.getText().toString()); //сохраняем ввод поля 2
        editor.putString("wt", editT.getText().toString()); //сохраняем ввод поля времени

        // onStart looks this stored view id up again to reselect the same formula.
        editor.putInt("btn", selectedLabel.getId()); // сохраняем выбранную формулу
        editor.putInt("edw1", spinnerU.getSelectedItemPosition()); // сохраняем единицы измерения поля 1

        editor.putInt("edw2", spinnerI.getSelectedItemPosition()); // сохраняем единицы измерения поля 2
        editor.putInt("edwt", spinnerT.getSelectedItemPosition());
        // apply writes the preferences in the background rather than blocking the pause.
        editor.apply();
    }
}
