/*
 * Computes a conductor's resistance from its length, cross-section, material and temperature,
 * shows it with a metric prefix, and can pass an HTML report of the inputs and result to a comment
 * screen. onActivityCreated binds the views and attaches listeners. Every field edit or spinner
 * selection then goes into calculate, which either shows a result or falls back to clearResults.
 * onPause saves spinner positions and field texts to SharedPreferences, and onResume restores them
 * under the same keys and then forces one calculation. The views must be bound in
 * onActivityCreated before onResume or onPause touch them.
 */
package buba.electric.mobileelectrician.voltagedrop;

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
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

public class WireResistanceFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Shown whenever no valid result is displayed and hidden when one is.
     */
    private InputError errorBar;                  //информационная панель
    /**
     * Enabled by a successful calculate and disabled by clearResults.
     */
    private Button moreButton;                    //кнопка подробнее
    /**
     * Opened in onCreate on the file named by R.string.rrsave_name. It holds the keys spl, templ,
     * sps, spm, ets, etl and ett, written in onPause and read in onResume.
     */
    private SharedPreferences preferences;                //ссылка для сохранения/загрузки предпочтений

    private ElMyEdit lengthEdit = null;       //длина
    private ElMyEdit sectionEdit = null;      //сечение
    private ElMyEdit tempEdit = null;      //температура

    private TextView sectionLabel = null;              //лейбл для сечения проводника
    private ElMySpinner lengthSpinner = null;     //спиннер ед изм длинны
    private ElMySpinner sectionSpinner = null;    //спиннер ед изм сечения
    private ElMySpinner materialSpinner = null;   //спиннер материала
    private ElMySpinner tempSpinner = null;   //спиннер единиц температуры

    private TextView resultView = null;

    /**
     * Replaced with a new instance on every onResume.
     */
    private NumberFormatter calculator = new NumberFormatter();

    /**
     * Set from the has_three_panes boolean resource in onActivityCreated. It chooses whether the
     * report opens a new activity or replaces the fragment in place.
     */
    private boolean hasThreePanes = false;

    //расчет; при showInputError == false ничего не делает
    private void calculate (boolean showInputError)
    {
        // Spinner and text listeners pass the inherited edited flag, so changes made while it is
        // false (restoring in onResume, the clear button) do not recompute here.
        if (!showInputError) return;

        int l_units = lengthSpinner.getSelectedItemPosition();
        int p_units = sectionSpinner.getSelectedItemPosition();
        int material = materialSpinner.getSelectedItemPosition();
        int temp_units = tempSpinner.getSelectedItemPosition();
        double length;
        double secion;
        double temp;

        // An empty field makes parseDouble throw, so if any of the three fields cannot be parsed,
        // the result is hidden instead of computed.
        try {
            length = Double.parseDouble(lengthEdit.getText().toString());
            secion = Double.parseDouble(sectionEdit.getText().toString());
            temp = Double.parseDouble(tempEdit.getText().toString());
        } catch (Exception e) {
            //число не ввели
            clearResults();
            return;
        }
        // Zero length or zero section cannot give a meaningful result, so the result is hidden;
        // for example a length of "0" clears the display.
        if (length == 0 || secion == 0) {
            clearResults();
            return;
        }

        // Position 1 of the temperature unit spinner is treated as Fahrenheit and converted to
        // Celsius; any other position is passed on unchanged. For example, 68 becomes (68 - 32) /
        // 1.8 = 20.
        if (temp_units == 1) {
            //fahrenheit to celsius
            temp = (temp - 32) / 1.8;
        }

        // The unit and material values are raw spinner positions, so the order of the ed_sec_wire,
        // ed_l_wire and ar_mat_wire arrays must match what resistanceAtTemperature expects for
        // those indices.
        double r = (double) calculator.resistanceAtTemperature(secion, length, p_units, l_units, material, temp);

        // This displayed text is reused word for word by buildReportHtml.
        resultView.setText(formatResistance(r));
        errorBar.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        moreButton.setEnabled(true);
    }

    /*
      формирует строку html с результатами расчета
     */
    private String buildReportHtml (){

        String rows_res ="";
        String rows_data = "";

        // The result comes from resultView's text, so the report shows the last displayed value
        // and is empty after clearResults.
        String res_value = "<tr><td>" + getResources().getString(R.string.res_label) + "</td><td style ='width:35%;'>" + resultView.getText().toString() + "</td></tr>";

        // Each input row is the raw field text followed by the label of the currently selected
        // spinner item.
        String materialName = materialSpinner.getSelectedItem().toString();
        String section = sectionEdit.getText().toString() + " " + sectionSpinner.getSelectedItem().toString();
        String length = lengthEdit.getText().toString() + " " + lengthSpinner.getSelectedItem().toString();
        String temp = tempEdit.getText().toString() + " " + tempSpinner.getSelectedItem().toString();

        rows_res = res_value;

        rows_data = "<tr><td>" + getResources().getString(R.string.material_label) + "</td><td style ='width:35%;'>" + materialName + "</td></tr>";
        rows_data = rows_data + "<tr><td>" + getResources().getString(R.string.section_label) + "</td><td style ='width:35%;'>" + section + "</td></tr>";
        rows_data = rows_data + "<tr><td>" + getResources().getString(R.string.length_label) + "</td><td style ='width:35%;'>" + length + "</td></tr>";
        rows_data = rows_data + "<tr><td>" + getResources().getString(R.string.r_t_name)+ "</td><td style ='width:35%;'>" + temp + "</td></tr>";


        // The text from the inherited loadReportText is inlined into the report's style element.
        String html_style = loadReportText();
        // The timestamp uses the default locale's date-time format at the moment the report is
        // built.
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // When the view's layout direction is RTL, an extra "<HTML dir='rtl'>" tag is placed
        // before the html element. The formula paragraph is always forced to ltr.
        return "<!doctype html>" + (ViewCompat.getLayoutDirection(getView()) == ViewCompat.LAYOUT_DIRECTION_RTL ? "<HTML dir='rtl'>" :"") +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' " +
                "content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                "<style type='text/css'>" + html_style + "</style></head><body><div class='content'>" +
                "<p align='center'>" + getResources().getString(R.string.r_name) + "</p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>R = \u03c1 * L / S</p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) +
                "</th></tr>" + rows_res + "</table>" +
                "<p></p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) +
                "</th></tr>" + rows_data +
                "</table>" +
                "<p align = 'right'>" + currentDateTimeString + "</p></div></body></html>";
    }

    /**
     * Puts the screen into the no-result state: result emptied and hidden, errorBar shown and
     * passed to the inherited collectFlags, report button disabled.
     */
    private void clearResults ()
    {
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    /**
     * Scales ohms by the largest prefix the value strictly exceeds. For example, 2500 becomes 2.5
     * with kilo_ed, and 3e7 becomes 30 with mega_ed. Exactly 1000, and anything smaller including
     * fractions, stays in plain ohms.
     */
    String formatResistance (double r)
    {
        String value;
        if (r > 1e9)
        {
            r = r / 1e9;
            value = getString(R.string.giga_ed) + getResources().getString(R.string.om_label_R);
        }
        else if (r > 1e6)
        {
            r = r / 1e6;
            value = getString(R.string.mega_ed) + getResources().getString(R.string.om_label_R);
        }
        else if (r > 1e3)
        {
            r = r / 1e3;
            value = getString(R.string.kilo_ed) + getResources().getString(R.string.om_label_R);
        }
        else
        {
            value = getResources().getString(R.string.om_label_R);
        }
        // The scaled number goes through NumberFormatter.formatValue with 7, followed by a space
        // and the prefixed unit label.
        return NumberFormatter.formatValue(r, 7) + " " + value;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.calc_res_wire;
        // Private mode keeps the saved inputs to this app.
        preferences = getActivity().getSharedPreferences(getString(R.string.rrsave_name), Context.MODE_PRIVATE);
    }

    /**
     * Required by TextWatcher; only onTextChanged reacts to changes in the length and section
     * fields.
     */
    public void afterTextChanged(Editable s) {}

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onResume ()
    {
        super.onResume();
        calculator = new NumberFormatter();

        // Restoring selections and texts fires the spinner and text listeners, which recompute
        // only when edited allows. Without saved values, the spinners go to position 0 and the
        // fields are empty.
        lengthSpinner.setSelection(preferences.getInt("spl", 0));
        tempSpinner.setSelection(preferences.getInt("templ", 0));
        sectionSpinner.setSelection(preferences.getInt("sps", 0));
        materialSpinner.setSelection(preferences.getInt("spm", 0));
        tempEdit.setText(preferences.getString("ett", ""));
        sectionEdit.setText(preferences.getString("ets", ""));
        lengthEdit.setText(preferences.getString("etl", ""));
        sectionEdit.requestFocus();
        // Forced to true so the restored values are computed even when edited is false; if any
        // restored field is empty, this ends in clearResults.
        calculate(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        View v = getView();
        assert v != null;

        final Button clearButton = (Button) getView().findViewById(R.id.button_clear); //кнопка очистить поля
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edited is cleared first so the listener callbacks triggered by the resets below
                // do not recompute. Only the material spinner is reset; the unit spinners keep
                // their selections.
                edited = false;
                lengthEdit.setText("");
                sectionEdit.setText("");
                tempEdit.setText("");

                materialSpinner.setSelection(0);

                sectionEdit.requestFocus();
                clearResults();
            }
        });


        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On layouts without three panes, a MainCalcActivity is started with the report
                // HTML, the title and the category index 41 as extras.
                if  (! hasThreePanes ) {
                    Intent commentIntent = new Intent(getActivity(), MainCalcActivity.class);
                    commentIntent.putExtra("catIndex", 41);
                    commentIntent.putExtra("datacalc", buildReportHtml());
                    commentIntent.putExtra("app", getResources().getString(R.string.r_name));
                    startActivity(commentIntent);
                } else {
                    // On three-pane layouts, the CommentFragment replaces the calculation_fragment
                    // container and is added to the back stack so Back returns to the calculator.
                    CommentFragment dcfr = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.r_name));
                    dcfr.setArguments(args);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, dcfr);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        resultView = (TextView) getView().findViewById(R.id.rr_res);
        sectionLabel = (TextView) getView().findViewById(R.id.tv_r_secwire); //метка сечения

        //заполняем единицы измерения для длины
        lengthSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ed_lwire);
        // Spinner entries come from string arrays; the selected position is what calculate passes
        // on as the unit index.
        ArrayAdapter<String> adapterSpin = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_l_wire));
        adapterSpin.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Touches go through the inherited consumeTouchListener.
        lengthSpinner.setOnTouchListener(consumeTouchListener);
        lengthSpinner.setAdapter(adapterSpin);
        //событие
        lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        //заполняем единицы измерения температуры
        tempSpinner= (ElMySpinner) getView().findViewById(R.id.spin_ed_twire);
        ArrayAdapter<String> adapterTSpin = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_t_wire));
        adapterTSpin.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        tempSpinner.setAdapter(adapterTSpin);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}

        });

        //заполняем единицы измерения сечения
        sectionSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ed_secwire);
        ArrayAdapter<String> adapterPSpin = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_sec_wire));
        adapterPSpin.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setAdapter(adapterPSpin);
        sectionSpinner.setOnTouchListener(consumeTouchListener);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 1 of the section unit spinner relabels the input with diametr_label;
                // any other position uses section_label.
                if (i == 1) sectionLabel.setText(getResources().getString(R.string.diametr_label)); else sectionLabel.setText(getResources().getString(R.string.section_label));
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}

        });


        //заполняем материалы
        materialSpinner = (ElMySpinner) getView().findViewById(R.id.spin_mat_wire);
        ArrayAdapter<String> adapterMSpin = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ar_mat_wire));
        adapterMSpin.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(adapterMSpin);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}

        });


        lengthEdit = (ElMyEdit) getView().findViewById(R.id.et_l_wire);

        sectionEdit = (ElMyEdit) getView().findViewById(R.id.et_sec_wire);

        tempEdit = (ElMyEdit) getView().findViewById(R.id.et_t_wire);

        // TYPE_NULL keeps the system soft keyboard from editing the field; input arrives through
        // the inherited keyTouchListener and focusListener.
        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        // Length and section share this fragment's own onTextChanged.
        lengthEdit.addTextChangedListener(this);

        sectionEdit.setInputType(InputType.TYPE_NULL);
        sectionEdit.setOnTouchListener(keyTouchListener);
        sectionEdit.setOnFocusChangeListener(focusListener);
        sectionEdit.addTextChangedListener(this);

        tempEdit.setInputType(InputType.TYPE_NULL);
        tempEdit.setOnTouchListener(keyTouchListener);
        tempEdit.setOnFocusChangeListener(focusListener);
        // Temperature gets its own anonymous watcher that applies the same rule as onTextChanged.
        tempEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // A lone "." cannot be parsed, so it clears the display directly, as an empty
                // field does.
                if (!"".equals(text) && !".".equals(text))
                    calculate(edited);
                else
                    clearResults();

            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Each field gets a DecimalInputFilter2; setFilters replaces any filters already set on
        // the field.
        lengthEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});
        sectionEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});
        tempEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString();
        if (!"".equals(text) && !".".equals(text))
            calculate(edited);
        else
            clearResults();
    }

    @Override
    public void onPause ()
    {
        super.onPause();       //сохраняем значения
        // Resetting edited means the listener callbacks fired while the next onResume restores
        // values do not recompute, leaving its single forced calculate.
        edited = false;
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("spl", lengthSpinner.getSelectedItemPosition());
        ed.putInt("templ", tempSpinner.getSelectedItemPosition());
        ed.putInt("sps", sectionSpinner.getSelectedItemPosition());
        ed.putInt("spm", materialSpinner.getSelectedItemPosition());
        ed.putString("ets", sectionEdit.getText().toString());
        ed.putString("etl", lengthEdit.getText().toString());
        ed.putString("ett", tempEdit.getText().toString());
        // apply commits to memory at once and writes to disk in the background.
        ed.apply();
    }

}
