/*
 * A four-field temperature converter screen where typing into any one field recomputes the other
 * three, and a "more" button turns the current values into an HTML report. Each field's
 * TextWatcher converts only while its own field holds focus, so the setText calls it makes on the
 * other fields do not cascade back. The watcher also records in focusFlags which field drove the
 * last conversion. That index picks which of the four report builders runs, and which field
 * regains focus after a restart. Field texts and the index are written to SharedPreferences in
 * onPause and read back in onStart, which relies on onActivityCreated having already looked up the
 * four editors.
 */
package buba.electric.mobileelectrician.convert;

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
import android.widget.Button;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Конвертер температур.
 */
public class TemperatureConverterFragment extends ElectricKeyboardFragment {


    /**
     * Private preferences file opened in onCreate. Keys "c", "f", "k" and "r" hold the four field
     * texts, and "et_sel" holds the index of the field that drove the last conversion.
     */
    private SharedPreferences prefs20;
    /**
     * The four editors stay null until onActivityCreated looks them up by id. Every converter,
     * watcher and report builder dereferences them, so none of those may run before that lookup.
     */
    private ElMyEdit celsiusEdit = null;
    private ElMyEdit fahrenheitEdit = null;
    private ElMyEdit kelvinEdit = null;
    private ElMyEdit rankineEdit = null;
    /**
     * Enabled only while all four fields contain text (see updateButtonState). A click opens the
     * report for the current values.
     */
    private Button moreButton;
    /**
     * Set from the has_three_panes resource. When true, the report opens in a fragment inside this
     * screen; otherwise it opens in MainCalcActivity.
     */
    private boolean threePanes = false;
    /**
     * One-hot record of the field that last drove a conversion: index 0 is celsiusEdit, 1
     * fahrenheitEdit, 2 kelvinEdit, 3 rankineEdit. All entries are false until focusField or a
     * watcher sets one, and focusedIndex treats that state as index 0.
     */
    private boolean[] focusFlags = { false, false, false, false };


    //построение отчета для C
    private String buildReportForC() {

        // Builds the report for the case where Celsius was the input. The three other fields fill
        // the computed-results table, and the typed Celsius value fills the source-data table.
        // Texts are copied exactly as they appear in the editors, formatting included.
        String dataCalc ="";
        //расчитанные данные
        String calculated = "<tr><td>" + getResources().getString(R.string.f_label) + "</td>" +
                "<td style ='width:35%;'>" + fahrenheitEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.k_label) + "</td>" +
                "<td style ='width:35%;'>" + kelvinEdit.getText().toString()+ "</td></tr>"+
                "<tr><td>" + getResources().getString(R.string.r_label) + "</td>" +
                "<td style ='width:35%;'>" + rankineEdit.getText().toString() + "</td></tr>" ;

        //исходные данные
        String data ="<tr><td>"+ getResources().getString(R.string.c_label) + "</td>" +
                "<td style ='width:35%;'>" + celsiusEdit.getText().toString() + "</td></tr>";

        // loadReportText is inherited. Its result is inlined as the page's style sheet inside the
        // style element.
        String css = loadReportText();

        // getDateTimeInstance uses the default locale, so the timestamp printed at the bottom of
        // the report follows the device's language and format settings.
        DateFormat timeFormat = DateFormat.getDateTimeInstance();

        String formattedDateTime = timeFormat.format(Calendar.getInstance().getTime());

        // 1 - направление справа налево
        String aligned = (ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "";


        // In an RTL layout (ViewCompat reports direction 1), an extra html tag with dir='rtl' is
        // placed before the main html element. The formula paragraph forces dir='ltr' so the
        // equations still read left to right.
        dataCalc = "<!doctype html>" +
                aligned +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +

                "<meta name='author' content=''><style type='text/css'>" +
                css +
                "</style></head><body>" +

                "<div class='content'><p align='center'><i>" + getResources().getString(R.string.tform_label) + "</i></p>"+

                "<p dir = 'ltr' style ='padding-left:8px;'>F = C \u00D7 1.8 + 32<br/>K = C  + 273.15<br/>R = C \u00D7 0.8</p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_calc_label) +
                "</th></tr>" +
                calculated +
                "</table><p></p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_data_label) +
                "</th></tr>" +
                data +
                "</table>" +

                "<p align = 'right'>" + formattedDateTime + "</p>" +

                "</div></body></html>";

        return dataCalc;
    }

    //построение отчета для F
    private String buildReportForF() {

        // Same page layout as buildReportForC, with Fahrenheit as the source row and Celsius,
        // Kelvin and the r field as computed rows. Only the table contents and the formula block
        // differ between the four builders.
        String dataCalc ="";
        //расчитанные данные
        String calculated = "<tr><td>" + getResources().getString(R.string.c_label) + "</td>" +
                "<td style ='width:35%;'>" + celsiusEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.k_label) + "</td>" +
                "<td style ='width:35%;'>" + kelvinEdit.getText().toString()+ "</td></tr>"+
                "<tr><td>" + getResources().getString(R.string.r_label) + "</td>" +
                "<td style ='width:35%;'>" + rankineEdit.getText().toString() + "</td></tr>" ;

        //исходные данные
        String data ="<tr><td>"+ getResources().getString(R.string.f_label) + "</td>" +
                "<td style ='width:35%;'>" + fahrenheitEdit.getText().toString() + "</td></tr>";

        String css = loadReportText();

        DateFormat timeFormat = DateFormat.getDateTimeInstance();

        String formattedDateTime = timeFormat.format(Calendar.getInstance().getTime());

        // 1 - направление справа налево
        String aligned = (ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "";


        dataCalc = "<!doctype html>" +
                aligned +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +

                "<meta name='author' content=''><style type='text/css'>" +
                css +
                "</style></head><body>" +

                "<div class='content'><p align='center'><i>" + getResources().getString(R.string.tform_label) + "</i></p>"+

                "<p dir = 'ltr' style ='padding-left:8px;'>C = ( F - 32) / 1.8<br/>K = ( F + 459.67) / 1.8<br/>R = ( F - 32) / 2.25</p>" +

                "<table width=100%>" +
                "<tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_calc_label) +
                "</th></tr>" +
                calculated +
                "</table><p></p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_data_label) +
                "</th></tr>" +
                data +
                "</table>" +

                "<p align = 'right'>" + formattedDateTime + "</p>" +

                "</div></body></html>";

        return dataCalc;
    }

    //построение отчета для K
    private String buildReportForK() {

        // Kelvin variant of the report. kelvinEdit becomes the source row, and the formula block
        // expresses the other three scales in terms of K.
        String dataCalc ="";
        //расчитанные данные
        String calculated = "<tr><td>" + getResources().getString(R.string.c_label) + "</td>" +
                "<td style ='width:35%;'>" + celsiusEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.f_label) + "</td>" +
                "<td style ='width:35%;'>" + fahrenheitEdit.getText().toString()+ "</td></tr>"+
                "<tr><td>" + getResources().getString(R.string.r_label) + "</td>" +
                "<td style ='width:35%;'>" + rankineEdit.getText().toString() + "</td></tr>" ;

        //исходные данные
        String data ="<tr><td>"+ getResources().getString(R.string.k_label) + "</td>" +
                "<td style ='width:35%;'>" + kelvinEdit.getText().toString() + "</td></tr>";

        String css = loadReportText();

        DateFormat timeFormat = DateFormat.getDateTimeInstance();

        String formattedDateTime = timeFormat.format(Calendar.getInstance().getTime());

        // 1 - направление справа налево
        String aligned = (ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "";


        dataCalc = "<!doctype html>" +
                aligned +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" +
                css +
                "</style></head><body>" +
                "<div class='content'><p align='center'><i>" + getResources().getString(R.string.tform_label) + "</i></p>"+
                "<p dir = 'ltr' style ='padding-left:8px;'>C = K - 273.15<br/>F = K \u00D7 1.8 - 459.67<br/>R = (K - 273.15) \u00D7 0.8</p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_calc_label) +
                "</th></tr>" +
                calculated +
                "</table><p></p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_data_label) +
                "</th></tr>" +
                data +
                "</table>" +
                "<p align = 'right'>" + formattedDateTime + "</p>" +
                "</div></body></html>";

        return dataCalc;
    }

    //построение отчета для R
    private String buildReportForR() {

        // Variant for the fourth field. rankineEdit becomes the source row, and the formula block
        // shows the 1.25 factor that undoes the ×0.8 used when converting from Celsius.
        String dataCalc ="";
        //расчитанные данные
        String calculated = "<tr><td>" + getResources().getString(R.string.c_label) + "</td>" +
                "<td style ='width:35%;'>" + celsiusEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.f_label) + "</td>" +
                "<td style ='width:35%;'>" + fahrenheitEdit.getText().toString()+ "</td></tr>"+
                "<tr><td>" + getResources().getString(R.string.k_label) + "</td>" +
                "<td style ='width:35%;'>" + kelvinEdit.getText().toString() + "</td></tr>" ;

        //исходные данные
        String data ="<tr><td>"+ getResources().getString(R.string.r_label) + "</td>" +
                "<td style ='width:35%;'>" + rankineEdit.getText().toString() + "</td></tr>";

        String css = loadReportText();

        DateFormat timeFormat = DateFormat.getDateTimeInstance();

        String formattedDateTime = timeFormat.format(Calendar.getInstance().getTime());

        // 1 - направление справа налево
        String aligned = (ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "";


        dataCalc = "<!doctype html>" +
                aligned +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +

                "<meta name='author' content=''><style type='text/css'>" +
                css +
                "</style></head><body>" +
                "<div class='content'><p align='center'><i>" + getResources().getString(R.string.tform_label) + "</i></p>"+
                "<p dir = 'ltr' style ='padding-left:8px;'>C = R \u00D7 1.25<br/>F = R \u00D7 2.25 + 32<br/>K = R \u00D7 1.25 + 273.15</p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_calc_label) +
                "</th></tr>" +
                calculated +
                "</table><p></p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_data_label) +
                "</th></tr>" +
                data +
                "</table>" +
                "<p align = 'right'>" + formattedDateTime + "</p>" +
                "</div></body></html>";

        return dataCalc;
    }

    /**
     * Parses the Celsius text, converts it and returns the Fahrenheit value formatted by
     * NumberFormatter.formatValue with 2 as its second argument. The other eleven converters
     * follow the same parse, compute, format pattern.
     */
    private String celsiusToFahrenheit(){
        String result = "";
        double celsius;

        try {
            celsius = Double.parseDouble(celsiusEdit.getText().toString());
        } catch (Exception e) {
            // Double.parseDouble throws for an empty field, a lone '-' or a lone '.', and the
            // method returns "". The watcher then blanks the dependent field instead of leaving a
            // stale number in it.
            return result;
        }
        // Example: 100 gives 100 × 9 / 5 + 32 = 212. The variable is a double, so the division is
        // not truncated.
        double fahrenheit = celsius * 9 / 5 + 32;
        result = NumberFormatter.formatValue( fahrenheit, 2);

        return result;
    }

    /**
     * Adds the fixed 273.15 offset. For example, 25 gives 298.15, and an empty or unparsable field
     * gives "".
     */
    private String celsiusToKelvin() {
        String result = "";
        double celsius;
        try {
            celsius = Double.parseDouble(celsiusEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }
        double kelvin = celsius + 273.15;
        result = NumberFormatter.formatValue( kelvin, 2);
        return result;
    }

    private String celsiusToRankine() {
        String result = "";
        double celsius;
        try {
            celsius = Double.parseDouble(celsiusEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }

        // The fourth scale is Celsius scaled by 0.8, with no offset. For example, 25 gives 20 and
        // 100 gives 80. rankineToCelsius reverses this with × 10 / 8.
        double rankine = celsius * 0.8;
        result = NumberFormatter.formatValue(rankine, 2);

        return result;
    }

    private String fahrenheitToCelsius() {
        String result = "";
        double fahrenheit;
        try {
            fahrenheit = Double.parseDouble(fahrenheitEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }

        // Example: 212 gives (212 − 32) × 5 / 9 = 100, and -40 gives -40, where both scales meet.
        double celsius = (fahrenheit - 32) * 5 / 9;
        result = NumberFormatter.formatValue(celsius, 2);

        return result;
    }

    private String fahrenheitToKelvin() {
        String result = "";
        double fahrenheit;
        try {
            fahrenheit = Double.parseDouble(fahrenheitEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }
        // Example: 32 gives (32 + 459.67) / 1.8 = 273.15, which matches celsiusToKelvin for 0.
        double kelvin = (fahrenheit + 459.67) / 1.8;
        result = NumberFormatter.formatValue(kelvin, 2);

        return result;
    }

    private String fahrenheitToRankine() {
        String result = "";
        double fahrenheit;
        try {
            fahrenheit = Double.parseDouble(fahrenheitEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }
        // (F − 32) × 4 / 9 is the Celsius value times 0.8, so it agrees with celsiusToRankine. For
        // example, 212 gives 180 × 4 / 9 = 80.
        double rankine = (fahrenheit - 32) * 4 / 9;
        result = NumberFormatter.formatValue(rankine, 2);

        return result;
    }

    private String kelvinToCelsius() {

        String result = "";
        double kelvin;
        try {
            kelvin = Double.parseDouble(kelvinEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }
        // Example: 300 gives 26.85. A negative Kelvin text still converts here; the reset to
        // absolute zero happens afterwards in getClipboardText.
        double celsius = kelvin - 273.15;
        result = NumberFormatter.formatValue( celsius, 2);

        return result;

    }

    private String kelvinToFahrenheit() {
        String result = "";
        double kelvin;
        try {
            kelvin = Double.parseDouble(kelvinEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }
        // Example: 273.15 × 1.8 − 459.67 = 32, which is the freezing point again.
        double fahrenheit = kelvin * 1.8 - 459.67;
        result = NumberFormatter.formatValue(fahrenheit, 2);

        return result;

    }

    private String kelvinToRankine() {

        String result = "";
        double kelvin;
        try {
            kelvin = Double.parseDouble(kelvinEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }
        // Shifts to Celsius first and then scales by 8 / 10. For example, 373.15 gives 100 × 0.8 =
        // 80.
        double rankine = (kelvin - 273.15) * 8 / 10;
        result = NumberFormatter.formatValue(rankine, 2);

        return result;


    }

    private String rankineToCelsius() {

        String result = "";
        double rankine;
        try {
            rankine = Double.parseDouble(rankineEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }
        // Undoes the 0.8 factor. For example, 80 gives 80 × 10 / 8 = 100.
        double celsius = rankine * 10 / 8;
        result = NumberFormatter.formatValue(celsius, 2);

        return result;
    }

    private String rankineToFahrenheit() {

        String result = "";
        double rankine;
        try {
            rankine = Double.parseDouble(rankineEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }
        // 9 / 4 is 1.8 × 1.25, so this goes through Celsius implicitly. For example, 80 gives 180
        // + 32 = 212.
        double fahrenheit = rankine * 9 / 4 + 32;
        result = NumberFormatter.formatValue( fahrenheit, 2);

        return result;
    }

    private String rankineToKelvin() {

        String result = "";
        double rankine;
        try {
            rankine = Double.parseDouble(rankineEdit.getText().toString());
        } catch (Exception e) {
            return result;
        }
        // Same scaling as rankineToCelsius plus the Kelvin offset. For example, 80 gives 100 +
        // 273.15 = 373.15.
        double kelvin = rankine * 10 / 8 + 273.15;
        result = NumberFormatter.formatValue( kelvin, 2);

        return result;
    }

    //определение редактора, находящийся в фокусе.
    private int focusedIndex(){
        // Returns the index of the first set flag. When no flag is set it returns 0, so the result
        // is always in the range 0–3, and Celsius is the default report source and restore target
        // before any field has been touched.
        for (int i = 0; i < focusFlags.length; i++)
            if (focusFlags[i])
                return i;

        return 0;
    }

    /**
     * Запоминает индекс поля ввода, выбранного последним.
     */
    private void focusInputByTag(int index) {

        // Leaves at most one flag set. An index outside 0–3 would clear them all, and focusedIndex
        // would then fall back to 0.
        for (int i = 0; i < focusFlags.length; i++ ) {
            focusFlags[i] = (i == index);
        }
    }

    /**
     * Focuses the field at the index, moves the cursor after its last character and records the
     * index in focusFlags. Any value other than 0–3 matches no case and does nothing. The stored
     * "et_sel" value always comes from focusedIndex, so it stays in range.
     */
    private void focusField(int index) {
        switch (index) {
            case 0:
                celsiusEdit.requestFocus();
                celsiusEdit.setSelection(celsiusEdit.getText().length());
                focusInputByTag(0);
            break;
            case 1:
                fahrenheitEdit.requestFocus();
                fahrenheitEdit.setSelection(fahrenheitEdit.getText().length());
                focusInputByTag(1);
                break;
            case 2:
                kelvinEdit.requestFocus();
                kelvinEdit.setSelection(kelvinEdit.getText().length());
                focusInputByTag(2);
                break;
            case 3:
                rankineEdit.requestFocus();
                rankineEdit.setSelection(rankineEdit.getText().length());
                focusInputByTag(3);
                break;
        }
    }

    /**
     * Sets the inherited layoutId to the converter layout and opens the preferences file. prefs20
     * must exist before onStart and onPause use it, and onCreate runs before both in the fragment
     * lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        //разметка фрагмента
        layoutId = R.layout.convert_temp;
        prefs20 = getActivity().getSharedPreferences(getString(R.string.convtsave_name), Context.MODE_PRIVATE);
    }

    /**
     * Runs after onActivityCreated, so the editors already exist. Missing keys yield "" and index
     * 0, which means blank fields with Celsius focused. Each setText also fires that field's
     * afterTextChanged, which refreshes the more button.
     */
    @Override
    public void onStart() {
        super.onStart();

        // извлекаем значения из ранее сохранённых настроек и вписываем в наши поля ввода
        celsiusEdit.setText(prefs20.getString("c", ""));
        fahrenheitEdit.setText(prefs20.getString("f", ""));
        kelvinEdit.setText(prefs20.getString("k", ""));
        rankineEdit.setText(prefs20.getString("r", ""));

        //фокус на нужном поле
        //with setSelection - чтобы курсор в конце
        focusField(prefs20.getInt("et_sel", 0));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // has_three_panes is a boolean resource, so its value can differ between layout
        // configurations; threePanes keeps its initial false when the resource is false.
        if (getResources().getBoolean(R.bool.has_three_panes)) threePanes = true;

        View view = getView();
        assert view != null;

        Button button = (Button) getView().findViewById(R.id.button_clear);

        // Clearing empties every field. Each watcher's afterTextChanged disables the more button,
        // and the field that is focused converts its own empty text to "" for the others.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fahrenheitEdit.setText("");
                kelvinEdit.setText("");
                rankineEdit.setText("");
                celsiusEdit.setText("");

            }
        });



        moreButton = (Button) getView().findViewById(R.id.button_more);

        // Enabled at first. It is then recomputed from the field contents on every text change.
        moreButton.setEnabled(true);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report is built at click time from whichever field last drove a conversion.
                // In the three-pane case it replaces whatever occupies the calculation_fragment
                // container and can be undone with Back.
                if (threePanes) {
                    CommentFragment newFragment = new CommentFragment();
                    //передаем значение из EditText - достаточно для простых расчетов
                    Bundle args =  new Bundle();
                    // Both the fragment arguments and the activity extras carry the same two
                    // values: the report HTML under "datacalc" and the tform_label title under
                    // "app".
                    args.putString("datacalc", buildReport());
                    args.putString("app", getResources().getString(R.string.tform_label));
                    newFragment.setArguments(args);

                    // Замена фрагмента, вне зависимости от его наличия
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    //replace вместо add - если ранее в этом же контейнере был другой фрагмент, то он убирается
                    ft.replace(R.id.calculation_fragment, newFragment);
                    //добавляем в BackStack чтобы можно было вернуться в предыдущий фрагмент
                    ft.addToBackStack((String) null);
                    //применяем изменения
                    ft.commit();


                }
                else{
                    // Without three panes, the report goes to MainCalcActivity. Besides the report
                    // and title, the intent carries a fixed catIndex extra of 41.
                    Intent dataIntent = new Intent(getActivity(), MainCalcActivity.class);

                    // индекс категории
                    dataIntent.putExtra("catIndex", 41);

                    //строка html доклада о расчете
                    dataIntent.putExtra("datacalc", buildReport());

                    dataIntent.putExtra("app", getResources().getString(R.string.tform_label));

                    // команда для запуска второго Activity
                    startActivity(dataIntent);

                }
            }
        });

        // TYPE_NULL keeps the system soft keyboard from opening for the field. Touches go to the
        // inherited keyTouchListener, and focus changes go to the inherited focusListener. The
        // same three settings are repeated for each editor.
        celsiusEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_c);
        celsiusEdit.setInputType(InputType.TYPE_NULL);
        celsiusEdit.setOnTouchListener(keyTouchListener);
        //обработчик фокусировки
        celsiusEdit.setOnFocusChangeListener(focusListener);

        fahrenheitEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_f);
        fahrenheitEdit.setInputType(InputType.TYPE_NULL);
        fahrenheitEdit.setOnTouchListener(keyTouchListener);
        //обработчик фокусировки
        fahrenheitEdit.setOnFocusChangeListener(focusListener);

        kelvinEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_k);
        kelvinEdit.setInputType(InputType.TYPE_NULL);
        kelvinEdit.setOnTouchListener(keyTouchListener);
        //обработчик фокусировки
        kelvinEdit.setOnFocusChangeListener(focusListener);

        rankineEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_r);
        rankineEdit.setInputType(InputType.TYPE_NULL);
        rankineEdit.setOnTouchListener(keyTouchListener);
        //обработчик фокусировки
        rankineEdit.setOnFocusChangeListener(focusListener);


        celsiusEdit.setMinus(true);
        fahrenheitEdit.setMinus(true);
        rankineEdit.setMinus(true);

        // Each field gets its own DecimalInputFilter instance, which replaces any filters the
        // field had before.
        celsiusEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        fahrenheitEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        kelvinEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        rankineEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});




        celsiusEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The isFocused check stops ping-pong updates. setText on the other three fields
                // fires their watchers too, but those fields are not focused, so only their
                // afterTextChanged runs. Without the check, each computed field would immediately
                // recompute the others from its own rounded value.
                if (celsiusEdit.isFocused()) {

                    //устанавливаем другие единицы измерения
                    fahrenheitEdit.setText(celsiusToFahrenheit());
                    kelvinEdit.setText(celsiusToKelvin());
                    rankineEdit.setText(celsiusToRankine());
                    // Must run after the three dependent fields are written, because it reads the
                    // Kelvin result. For example, -300 °C gives -26.85 K, so all four fields are
                    // reset to absolute zero. Only after that does focusInputByTag record index 0.
                    getClipboardText();
                    //запоминаем фокус
                    focusInputByTag(0);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for every change, whether typed or set programmatically, so the more button
                // tracks updates made by the other watchers and by onStart.
                updateButtonState();
            }

        });
        fahrenheitEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same scheme as the Celsius watcher with index 1. Each target is computed from
                // fahrenheitEdit's text alone, so the order of the three setText calls does not
                // change the result.
                if (fahrenheitEdit.isFocused()) {
                    //устанавливаем другие единицы измерения
                    celsiusEdit.setText(fahrenheitToCelsius());
                    kelvinEdit.setText(fahrenheitToKelvin());
                    rankineEdit.setText(fahrenheitToRankine());
                    getClipboardText();
                    //запоминаем фокус
                    focusInputByTag(1);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {updateButtonState();
            }
        });

        kelvinEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // If the typed Kelvin value is negative, getClipboardText writes "0" into this
                // still-focused field, which re-enters this watcher. The other fields are
                // recomputed from 0, and the nested check stops because 0 is not below 0.
                if (kelvinEdit.isFocused()) {
                    //устанавливаем другие единицы измерения
                    celsiusEdit.setText(kelvinToCelsius());
                    fahrenheitEdit.setText(kelvinToFahrenheit());
                    rankineEdit.setText(kelvinToRankine());
                    getClipboardText();
                   //запоминаем фокус
                    focusInputByTag(2);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {updateButtonState();
            }
        });

        rankineEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Fills Fahrenheit, Kelvin and then Celsius, each computed from rankineEdit's text
                // alone. It records index 3 after the Kelvin check.
                if (rankineEdit.isFocused()) {
                    //устанавливаем другие единицы измерения
                    fahrenheitEdit.setText(rankineToFahrenheit());
                    kelvinEdit.setText(rankineToKelvin());
                    celsiusEdit.setText(rankineToCelsius());
                    getClipboardText();
                    //запоминаем фокус
                    focusInputByTag(3);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {updateButtonState();
            }
        });


    }

    // при отрицательной температуре по Кельвину выставляет абсолютный ноль во всех полях
    @SuppressLint("SetTextI18n")
    private void getClipboardText() {

        // Reads only the Kelvin field, whether it was typed or just computed by a watcher.
        // Unparsable text, such as an empty field, returns at once. A negative value shows the
        // tform_error message and then overwrites all four fields.
        double value;

        try {
            value = Double.parseDouble(kelvinEdit.getText().toString());
        }catch (Exception e){
            return;
        }
        if (value < 0) {
            showToast(R.string.tform_error);
            // The constants match the converters at 0 K: -273.15 × 1.8 + 32 = -459.67, and -273.15
            // × 0.8 = -218.52 for the fourth field. Writing the focused field re-enters its own
            // watcher, which recomputes the others from that constant.
            fahrenheitEdit.setText("-459.67");
            rankineEdit.setText("-218.52");
            kelvinEdit.setText("0");
            celsiusEdit.setText("-273.15");
        }

    }
    /**
     * Disables the more button if any one of the four fields is empty, so a report always has all
     * four values. A field can be empty after a clear or when a parse failure blanked the computed
     * fields.
     */
    private void updateButtonState() {

        if ((celsiusEdit.getText().length() == 0) ||
                (fahrenheitEdit.getText().length() == 0) ||
                (kelvinEdit.getText().length() == 0) ||
                (rankineEdit.getText().length() == 0))
            moreButton.setEnabled(false);
        else
            moreButton.setEnabled(true);
    }

    /**
     * Dispatches on focusedIndex, which always returns 0–3, so one of the four cases returns and
     * the trailing empty result is not reached.
     */
    private String buildReport(){

        String result = "";

        switch (focusedIndex()) {
            case 0:
                return buildReportForC();
            case 1:
                return (buildReportForF());
            case 2:
                return (buildReportForK());
            case 3:
                return (buildReportForR());
        }

        return result;

    }

    /**
     * Saves the four texts and the driving-field index under the keys that onStart reads back.
     * apply commits the edit in memory at once and writes it to disk in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // сохраняем текущее состояние
        SharedPreferences.Editor ed20 = prefs20.edit();
        ed20.putString("c", celsiusEdit.getText().toString());
        ed20.putString("f", fahrenheitEdit.getText().toString());
        ed20.putString("k", kelvinEdit.getText().toString());
        ed20.putString("r", rankineEdit.getText().toString());

        // Saves the index of the field that last drove a conversion, not necessarily the field
        // focused at pause time. onStart passes it to focusField.
        ed20.putInt("et_sel", focusedIndex());

        ed20.apply();
    }



}
