/*
 * Calculates one of current density, current or cross-section from the other two, using J = I / S,
 * and shows the answer both in the computed field and in a result line. The mode spinner picks the
 * unknown; focusInputByTag disables that field. recalculate then parses only the enabled fields,
 * converts the section to the base unit and dispatches to computeDensity, computeCurrent or
 * computeSection. Text watchers and both spinners call recalculate, which computes only while the
 * inherited edited flag is true. Inputs, mode and section unit are saved to private shared
 * preferences on pause and restored on start, and the report button turns the current state into
 * an HTML page.
 */
package buba.electric.mobileelectrician.calculators;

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

public class DensityFragment extends ElectricKeyboardFragment {

    /**
     * Private preference file named by densitysave_name; onPause writes and onStart reads the keys
     * omD, omI, omS, find and ds.
     */
    private SharedPreferences preferences;
    private ElMySpinner findSpinner;
    /**
     * The three numeric inputs; in each mode one of them is disabled and receives the computed
     * value instead of being read.
     */
    private ElMyEdit currentEdit3, densityEdit, sectionEdit;
    private InputError errorBar;
    private TextView resultView;
    private Button moreButton;
    /**
     * Stays null until onActivityCreated; recalculate and computeSection dereference it, so they
     * must not run before then.
     */
    private ElMySpinner sectionSpinner = null;
    /**
     * Instance used for square-inch conversions in both directions; number formatting goes through
     * the static formatValue instead.
     */
    private NumberFormatter converter = new NumberFormatter();
    private TextView symbolView;
    /**
     * Set from the has_three_panes boolean resource; decides whether the report opens as a
     * fragment in place or in a separate activity.
     */
    private boolean threePanes = false;



    /* Вычисление и вывод общего результата */
    private void computeDensity(double current, double section) {
        // Both arguments are already in the base section unit here; for example I = 10 and S = 2.5
        // gives 4, written with three decimals into the density field and followed by the amps_mm
        // string in the result line.
        double result = current / section;
        // Writing to the disabled, unfocused density field does not re-enter recalculate, because
        // each text watcher acts only while its own field has focus.
        densityEdit.setText(NumberFormatter.formatValue(result, 3));
        resultView.setText(String.format("%s " + getResources().getString(R.string.amps_mm), NumberFormatter.formatValue(result, 3)));
    }

    // пересчёт результата
    private void recalculate(boolean edited) {
        // With edited false, as after clear or pause, this returns without touching the display.
        if (edited) {
            //запрос активного пункта рассчитываемой величины входным данным
            int find = findSpinner.getSelectedItemPosition();
            // Unit position: 0 is used as is, 1 goes through the square-inch conversion, 2 is
            // scaled by the factor below.
            int section = sectionSpinner.getSelectedItemPosition();

            //значения входных данных
            double I = -1.;
            // -1 marks a value left unparsed because its field is the computed one; being nonzero,
            // it passes the check below.
            double S = -1.;
            double D = -1.;
            // попытка перевода данных в числовой формат
            try {
                // Only enabled fields are parsed; an empty or malformed enabled field throws
                // NumberFormatException and falls into the catch, which shows the input error
                // instead of a result.
                if (densityEdit.isEnabled())
                    D = Double.parseDouble(densityEdit.getText().toString());

                if (currentEdit3.isEnabled())
                    I = Double.parseDouble(currentEdit3.getText().toString());

                if (sectionEdit.isEnabled())
                    S = Double.parseDouble(sectionEdit.getText().toString());
            }
            catch (Exception ex) {
                getClipboardText();
                return;
            }
            // проверка открытия ввода параметров (ненулевые)
            if (D != 0 && I != 0 && S != 0) {
                // Converting S before dispatch lets every compute method work in the base unit; in
                // the section mode S is still -1 here, but computeSection does not use it.
                if (section == 1) {//кв.дюйм
                    S = converter.fromSquareInches(S);
                } else if (section == 2) {//мил
                    S = S * 0.5067;
                }
                // открытие режимов расчета
                switch (find) {
                    case 0:
                        computeDensity(I, S);
                        break;
                    case 1:
                        computeCurrent(D, S);
                        break;
                    case 2:
                        computeSection(I, D);
                        break;
                    default:
                        break;
                }
                // Убираем информацию о вводе данных
                errorBar.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            }
            else
                getClipboardText();
        }
    }

    // сброс результата и показ ошибки ввода
    private void getClipboardText(){
        // Clears and hides the result line, shows the error bar and disables the report, so no
        // report is built from a stale result; collectFlags is inherited and is handed the error
        // bar.
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    //вычисление тока
    private void computeCurrent(double density, double section) {
        // Inputs are in base units: D = 4 and S = 2.5 give I = 10, written into the disabled
        // current field and shown with the amps_ed string.
        double result = density * section;
        currentEdit3.setText(NumberFormatter.formatValue(result, 3));
        resultView.setText(String.format("%s " + getResources().getString(R.string.amps_ed), NumberFormatter.formatValue(result, 3)));
    }

    private void computeSection(double current, double density) {
        double result = current / density;
        // The result is computed once in the base unit and converted into the other two units, so
        // the field and the three-unit result line agree.
        double resultInch = converter.toSquareInches(result);
        double resultMil = result / 0.5068;

        // The field is written in the unit the section spinner shows; in this mode the spinner is
        // disabled, so that unit is whichever was selected before. Example: I = 20 and D = 4 give
        // 5 in the base unit, written unchanged when position 0 is selected.
        if (sectionSpinner.getSelectedItemPosition() == 0)
            sectionEdit.setText(NumberFormatter.formatValue(result, 3));

        else if (sectionSpinner.getSelectedItemPosition() == 1)
            sectionEdit.setText(NumberFormatter.formatValue(resultInch, 3));

        else
            sectionEdit.setText(NumberFormatter.formatValue(resultMil, 3));
        //сечение в ед.сечения
        resultView.setText(NumberFormatter.formatValue(result, 2)
                .concat(" ").concat(getResources().getString(R.string.size_ed))
                .concat(" | ").concat(NumberFormatter.formatValue(resultInch, 2))

                        //сечение в кв. дюймах
                .concat(" ").concat(getResources().getString(R.string.sq_in_ed))
                .concat(" | ").concat(NumberFormatter.formatValue(resultMil, 2))
                        //сечение в круглых милах
                .concat(" kcmil"));
    }

    /**
     * Position 0 solves for density, 1 for current, 2 for section; the unknown's field is disabled
     * and made non-focusable so it can neither be typed into nor parsed, and focus moves to a
     * remaining input. recalculate reads these enabled states, so this must run before it.
     */
    private void focusInputByTag(int input) {
        switch (input) {
            default:
                break;
            case 0://расчет по Jlabel
                symbolView.setText(getResources().getString(R.string.density_jlabel));
                densityEdit.setEnabled(false);
                densityEdit.setFocusable(false);
                densityEdit.setFocusableInTouchMode(false);

                currentEdit3.setEnabled(true);
                currentEdit3.setFocusable(true);
                currentEdit3.setFocusableInTouchMode(true);


                sectionEdit.setEnabled(true);
                sectionEdit.setFocusable(true);
                sectionEdit.setFocusableInTouchMode(true);


                sectionSpinner.setEnabled(true);
                currentEdit3.requestFocus();
                break;

            case 1://расчет по Ilabel
                symbolView.setText(getResources().getString(R.string.density_ilabel));
                currentEdit3.setEnabled(false);
                currentEdit3.setFocusable(false);
                currentEdit3.setFocusableInTouchMode(false);

                sectionEdit.setEnabled(true);
                sectionEdit.setFocusable(true);
                sectionEdit.setFocusableInTouchMode(true);

                densityEdit.setEnabled(true);
                densityEdit.setFocusable(true);
                densityEdit.setFocusableInTouchMode(true);




                sectionSpinner.setEnabled(true);
                densityEdit.requestFocus();
                break;

            // Only the section mode also disables the unit spinner, since the section field is
            // output there; its selection still decides the unit computeSection writes.
            case 2:
                symbolView.setText(getResources().getString(R.string.density_slabel));
                sectionEdit.setEnabled(false);
                sectionEdit.setFocusable(false);
                sectionEdit.setFocusableInTouchMode(false);

                currentEdit3.setEnabled(true);
                currentEdit3.setFocusable(true);
                currentEdit3.setFocusableInTouchMode(true);

                densityEdit.setEnabled(true);
                densityEdit.setFocusable(true);
                densityEdit.setFocusableInTouchMode(true);



                sectionSpinner.setEnabled(false);
                densityEdit.requestFocus();
                break;
        }
    }


    // создание фрагмента
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutId is a field of the inherited keyboard fragment and is set here, before the view
        // is built.
        layoutId = R.layout.calc_density;
        preferences = getActivity().getSharedPreferences(getString(R.string.densitysave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Setting text here can fire the text watchers, but while edited is false, as onPause
        // leaves it, they do not compute; the explicit recalculate(true) below does.
        densityEdit.setText(preferences.getString("omD", ""));
        currentEdit3.setText(preferences.getString("omI", ""));
        sectionEdit.setText(preferences.getString("omS", ""));
        findSpinner.setSelection(preferences.getInt("find", 0));
        sectionSpinner.setSelection(preferences.getInt("ds", 0));
        // Applying the saved mode directly, rather than waiting for the spinner callback, makes
        // the enabled fields correct before the forced recalculation on the next line.
        focusInputByTag(preferences.getInt("find", 0));
        // Passing true bypasses the edited flag, so the restored inputs produce a result or the
        // error bar immediately.
        recalculate(true);
        currentEdit3.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        // Views are looked up here; the fragment lifecycle runs this before onStart, which relies
        // on these fields being set.
        assert getView() != null;
        resultView = (TextView) getView()
                .findViewById(R.id.density_result);
        symbolView = (TextView) getView()
                .findViewById(R.id.density_symbol);
        symbolView.setText(getResources().getString(R.string.density_jlabel));


        Button clearbutton = (Button) getView()
                .findViewById(R.id.button_clear);
        clearbutton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing edited first means the text and spinner changes below do not
                        // compute; the error state is then set explicitly by the last call.
                        edited = false;
                        currentEdit3.setText("");
                        sectionEdit.setText("");
                        densityEdit.setText("");
                        findSpinner.setSelection(0);
                        getClipboardText();
                    }
                }
        );

        // обработчик кнопки вывода отчёта
        moreButton = (Button) getView()
                .findViewById(R.id.button_more);
        // Enabled at start; recalculate and the error path then toggle it with the validity of the
        // inputs.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On three-pane layouts the report replaces the calculation_fragment
                        // container and joins the back stack, so Back returns to the calculator;
                        // otherwise MainCalcActivity is started. Both paths pass the HTML under
                        // datacalc and the form name under app.
                        if (threePanes) {
                            CommentFragment f = new CommentFragment();
                            Bundle b = new Bundle();
                            b.putString("datacalc", buildReportHtml());
                            b.putString("app", getResources().getString(R.string.density_formname));
                            f.setArguments(b);
                            FragmentTransaction ftrans = getFragmentManager().beginTransaction();
                            ftrans.replace(R.id.calculation_fragment, f);
                            ftrans.addToBackStack((String) null);
                            ftrans.commit();
                        } else {
                            Intent comment = new Intent(getActivity(), MainCalcActivity.class);
                            comment.putExtra("catIndex", 41);
                            comment.putExtra("datacalc", buildReportHtml());
                            comment.putExtra("app", getResources().getString(R.string.density_formname));
                            startActivity(comment);
                        }
                    }
                }
        );


        // установка выпадающих списков

        // создание массива строк  состояний
        findSpinner = (ElMySpinner) getView()
                .findViewById(R.id.spdensity_find);
        ArrayAdapter<String> findAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.density_find));
        findAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        findSpinner.setAdapter(findAdapter);
        findSpinner.setOnTouchListener(consumeTouchListener);
        // On a mode change the fields are re-enabled first, then the result is recomputed for the
        // new unknown.
        findSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int input, long id) {
                focusInputByTag(input);
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // используемые единицы сечения
        sectionSpinner = (ElMySpinner) getView()
                .findViewById(R.id.spdensity_ed_s);
        ArrayAdapter<String> sectionAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.density_ed_s));
        sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setAdapter(sectionAdapter);
        sectionSpinner.setOnTouchListener(consumeTouchListener);
        // A unit change re-reads the section value in the new unit and recomputes the result.
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // «Моргалка» для указания о неверном вводе
        errorBar = (InputError) getView()
                .findViewById(R.id.errBar);

        // Поля ввода
        densityEdit = (ElMyEdit) getView()
                .findViewById(R.id.etdensity_d);
        // TYPE_NULL keeps the system soft keyboard from opening for this field; the base class's
        // touch and focus listeners are attached instead.
        densityEdit.setInputType(InputType.TYPE_NULL);
        densityEdit.setOnTouchListener(keyTouchListener);
        densityEdit.setOnFocusChangeListener(focusListener);


        currentEdit3 = (ElMyEdit) getView()
                .findViewById(R.id.etdensity_i);
        currentEdit3.setInputType(InputType.TYPE_NULL);
        currentEdit3.setOnTouchListener(keyTouchListener);
        currentEdit3.setOnFocusChangeListener(focusListener);

        sectionEdit = (ElMyEdit) getView()
                .findViewById(R.id.etdensity_s);
        sectionEdit.setInputType(InputType.TYPE_NULL);
        sectionEdit.setOnTouchListener(keyTouchListener);
        sectionEdit.setOnFocusChangeListener(focusListener);

        // установка фильтра на входную последовательность
        densityEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        currentEdit3.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        sectionEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // обработчики текста
        densityEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // включаем "моргалку"
                if(densityEdit.isFocused()){
                    if(!("".equals(s.toString())) && !(".".equals(s.toString())))
                        recalculate(edited);
                    else
                        getClipboardText();
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        currentEdit3.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // включаем "моргалку"
                if(currentEdit3.isFocused()){
                    if(!("".equals(s.toString())) && !(".".equals(s.toString())))
                        recalculate(edited);
                    else
                        getClipboardText();
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        sectionEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // включаем "моргалку"
                if(sectionEdit.isFocused()){
                    if(!("".equals(s.toString())) && !(".".equals(s.toString())))
                        recalculate(edited);
                    else
                        getClipboardText();
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // установить пустое значение для флага ввода
        edited = false;
        // получаем редактор настроек
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("omD", densityEdit.getText().toString());
        ed.putInt("ds", sectionSpinner.getSelectedItemPosition());
        //запоминаем переменные активити
        ed.putString("omI", currentEdit3.getText().toString());
        ed.putString("omS", sectionEdit.getText().toString());
        ed.putInt("find", findSpinner.getSelectedItemPosition());
        // apply writes the preferences asynchronously, so pausing does not wait on storage.
        ed.apply();
    }




    // Создание HTML-отчёта
    private String buildReportHtml() {
        // The report is built from what the views show now; nothing is recomputed.
        int input = findSpinner.getSelectedItemPosition();

        String inputJ = densityEdit.getText().toString();
        String unitJ = getResources().getString(R.string.amps_mm);
        String paramJ = inputJ + " " + unitJ;

        String inputI = currentEdit3.getText().toString();
        String unitI = getResources().getString(R.string.amps_label);
        String paramI = inputI + " " + unitI;

        String inputS = sectionEdit.getText().toString();
        // The section unit is the spinner's visible item text, so the report shows the section in
        // the selected unit.
        String unitS = sectionSpinner.getSelectedItem().toString();
        String paramS = inputS + " " + unitS;


        String labelJ = getResources().getString(R.string.density_jlabel);
        String labelI = getResources().getString(R.string.density_ilabel);
        String labelS = getResources().getString(R.string.section_label);


        String data = "";
        String j = "";
        String i = "";
        String s = "";
        String formula = "";
        // значение поля вычислений
        String result = resultView.getText().toString();
        // Символ рассчитываемой функции
        String c = symbolView.getText().toString();

        // Each case adds rows only for the two given inputs and leaves the computed quantity's row
        // empty, since the result block shows it; the formula line matches the mode.
        switch (input) {
            default:
                break;
            case 0:
                j = "";
                i = "<tr><td>" + labelI + "</td><td style ='width:35%;'>" + (paramI) + "</td></tr>";
                s = "<tr><td>" + labelS + "</td><td style ='width:35%;'>" + (paramS) + "</td></tr>";
                formula = "<p dir = 'ltr' style ='padding-left:8px;'>J = I / S</p>";
                break;

            case 1:
                j = "<tr><td>" + labelJ + "</td><td style ='width:35%;'>" + (paramJ) + "</td></tr>";
                i = "";
                s = "<tr><td>" + labelS + "</td><td style ='width:35%;'>" + (paramS) + "</td></tr>";
                formula = "<p dir = 'ltr' style ='padding-left:8px;'>I = J * S</p>";
                break;

            case 2:
                j = "<tr><td>" + labelJ + "</td><td style ='width:35%;'>" + (paramJ) + "</td></tr>";
                i = "<tr><td>" + labelI + "</td><td style ='width:35%;'>" + (paramI) + "</td></tr>";
                s = "";
                formula = "<p dir = 'ltr' style ='padding-left:8px;'>S = I / J</p>";
                break;

        }
        data = j + i + s;
        String calcName = getResources().getString(R.string.density_formname);
        String inputText = data.concat("</table>");

        String text = "<table width=100%><tr><th  colspan = 2 >";
        // Блок результата расчета
        String calc = text + getResources().getString(R.string.res_calc_label) + "</th></tr><tr><td>" + c + "</td><td style ='width:35%;'>" + result + "</td></tr></table>";

        // Блок заголовка и формулы
        String calcTitle = "<p align='center'><i>" + calcName + "</i><br /><u>" + c;
        String calcIllustration = "</u></p>" + formula;

        // Заголовок исходных данных
        String inputTitle = "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>";

        // loadReportText is inherited; its output is inlined as the page's stylesheet.
        String style = loadReportText();
        String reportHTML = "<!doctype html>";
        // Direction 1 is ViewCompat's right-to-left value; in that case an extra HTML element with
        // dir='rtl' is emitted before the regular one.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            reportHTML += "<HTML dir='rtl'>";
        }

        reportHTML +=
                "<html class='no-js' lang='ru'><head> " +
                        "<meta charset='utf-8'>" +
                        "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                        "<meta name='author' content=''>" +
                        "<style type='text/css'>" +
                        style +
                        "</style>" +
                        "</head><body>" +
                        "<div class='content'>" +
                        calcTitle + calcIllustration + calc + inputTitle + inputText;
        // The timestamp uses the device's default locale and time zone through
        // DateFormat.getDateTimeInstance.
        DateFormat df = DateFormat.getDateTimeInstance();
        String dateCurDev = df.format(Calendar.getInstance().getTime());
        reportHTML = reportHTML + "<p align = 'right'>" + dateCurDev + "</p></div></body></html>";
        return reportHTML;
    }

}
