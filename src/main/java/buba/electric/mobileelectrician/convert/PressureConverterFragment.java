/*
 * Keeps four linked pressure fields (Pa, bar, psi, psf) in agreement. Typing into one field
 * recomputes the other three through the matching converter, which parses the typed text and
 * multiplies it by a fixed factor. A one-hot flag array records which field drove the last change.
 * That index decides which field gets focus on restart and how the HTML report is laid out. Field
 * texts and the index are written to SharedPreferences in onPause and read back in onStart, so
 * onCreate must open the preferences and onActivityCreated must bind the edit views before either
 * runs.
 */
package buba.electric.mobileelectrician.convert;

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
 * Relies on the inherited layoutId, keyTouchListener, focusListener and loadReportText members of
 * ElectricKeyboardFragment.
 */
public class PressureConverterFragment extends ElectricKeyboardFragment {

    /**
     * Opened in onCreate. onPause writes the keys pa, bar, psi, psf and et_sel, and onStart reads
     * them back.
     */
    private SharedPreferences saveValues;
    private ElMyEdit prs1; // pascal
    private ElMyEdit prs2; // bar
    private ElMyEdit prs3; // psi
    private ElMyEdit prs4; // psf
    private Button moreButton;
    /**
     * Set from the has_three_panes boolean resource in onActivityCreated; the More button uses it
     * to choose between a side pane and a new activity for the report.
     */
    private boolean threePanesOnScreen = false;
    /**
     * Index i follows prs1..prs4 in the order Pa, bar, psi, psf; reselection leaves exactly one
     * entry true for an index from 0 to 3.
     */
    private boolean[] focusSelection = {false, false, false, false};

    /**
     * The edit fields stay null until onActivityCreated binds them, so no converter, report, save
     * or restore method may run before that.
     */
    public PressureConverterFragment() {
        prs1 = null;
        prs2 = null;
        prs3 = null;
        prs4 = null;
    }

    /**
     * Returns an empty string when prs1 does not parse as a double, for example when it is empty,
     * so the caller blanks the psi field instead of keeping an old number. Example: 100000 Pa
     * times 0.000145 gives 14.5 psi.
     */
    private String convertPascalToPsi() {

        String result = "";
        double value;

        try {
            value = Double.parseDouble(prs1.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 0.000145, 5);

        return result;
    }

    /**
     * Same parse-or-empty pattern as the other converters; 1000 Pa times 0.02089 gives 20.89 psf.
     */
    private String convertPascalToPsf() {

        String result = "";
        double value;
        try {
            value = Double.parseDouble(prs1.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 0.02089, 5);

        return result;
    }

    /**
     * Reads the bar field; 2 bar times 2089 gives 4178 psf.
     */
    private String convertBarToPsf() {

        String result = "";
        double value;

        try {
            value = Double.parseDouble(prs2.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 2089, 5);

        return result;
    }

    /**
     * 2 bar times 14.5 gives 29 psi. As in every converter here, the product goes through
     * NumberFormatter.formatValue with 5 as its second argument.
     */
    private String convertBarToPsi() {

        String result = "";
        double value;

        try {
            value = Double.parseDouble(prs2.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 14.5, 5);

        return result;
    }

    /**
     * 2 bar times 100000 gives 200000 Pa.
     */
    private String convertBarToPascal() {

        String result = "";
        double value;

        try {
            value = Double.parseDouble(prs2.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 100000, 5);

        return result;
    }

    /**
     * One psi is taken as 144 psf, so 2 psi gives 288 psf.
     */
    private String convertPsiToPsf() {

        String result = "";
        double value;

        try {
            value = Double.parseDouble(prs3.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 144, 5);

        return result;
    }

    /**
     * 10 psi times 0.06895 gives 0.6895 bar.
     */
    private String convertPsiToBar() {

        String result = "";
        double value;

        try {
            value = Double.parseDouble(prs3.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 0.06895, 5);

        return result;
    }

    /**
     * 10 psi times 6895 gives 68950 Pa.
     */
    private String convertPsiToPascal() {

        String result = "";
        double value;

        try {
            value = Double.parseDouble(prs3.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 6895, 5);

        return result;
    }

    /**
     * 144 psf times 0.006944 gives 0.999936 psi before formatting.
     */
    private String convertPsfToPsi() {

        String result = "";
        double value;

        try {
            value = Double.parseDouble(prs4.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 0.006944, 5);

        return result;
    }

    /**
     * 1000 psf times 0.0004788 gives 0.4788 bar.
     */
    private String convertPsfToBar() {

        String result = "";
        double value;

        try {
            value = Double.parseDouble(prs4.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 0.0004788, 5);

        return result;
    }

    /**
     * 100 psf times 47.88 gives 4788 Pa.
     */
    private String convertPsfToPascal() {

        String result = "";
        double value;

        try {
            value = Double.parseDouble(prs4.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        result = NumberFormatter.formatValue(value * 47.88, 5);

        return result;
    }

    // index of the field the user last typed into, 0 if none
    private int getSel() {
        int selected;
        // Returns the first true flag. Because reselection keeps only one flag set, that flag is
        // the active field.
        for (selected = 0; selected < focusSelection.length; selected += 1) {
            if (focusSelection[selected]) {
                return selected;
            }
        }
        return 0;
    }

    /**
     * Enables More only when all four fields hold text. The converters fill the other fields only
     * when the typed text parses, so a cleared or unparsable entry disables the button.
     */
    private void setMoreButtonState() {
        if (prs1.getText().length() == 0 || prs2.getText().length() == 0 ||
            prs3.getText().length() == 0 || prs4.getText().length() == 0) {
            moreButton.setEnabled(false);
        }
        else {
            moreButton.setEnabled(true);
        }
    }

    /**
     * Appends one HTML row per unit other than Pa, with the label in the first cell and the field
     * text in a 35%-wide second cell. The three sibling methods do the same, each skipping the
     * unit that was typed into.
     */
    private void pascalReport(StringBuilder _aCalcGet) {

        String separator = "</td><td style ='width:35%;'>";

        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.bar_label)).append(separator).append(prs2.getText().toString()).append("</td></tr>");
        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.psi_label)).append(separator).append(prs3.getText().toString()).append("</td></tr>");
        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.psf_label)).append(separator).append(prs4.getText().toString()).append("</td></tr>");

    }

    /**
     * Rows for Pa, psi and psf, used when bar is the active field.
     */
    private void barReport(StringBuilder _aCalcGet) {

        String separator = "</td><td style ='width:35%;'>";

        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.pascal_label)).append(separator).append(prs1.getText().toString()).append("</td></tr>");
        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.psi_label)).append(separator).append(prs3.getText().toString()).append("</td></tr>");
        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.psf_label)).append(separator).append(prs4.getText().toString()).append("</td></tr>");

    }

    /**
     * Rows for Pa, bar and psf, used when psi is the active field.
     */
    private void psiReport(StringBuilder _aCalcGet) {

        String separator = "</td><td style ='width:35%;'>";

        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.pascal_label)).append(separator).append(prs1.getText().toString()).append("</td></tr>");
        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.bar_label)).append(separator).append(prs2.getText().toString()).append("</td></tr>");
        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.psf_label)).append(separator).append(prs4.getText().toString()).append("</td></tr>");

    }

    /**
     * Rows for Pa, bar and psi, used when psf is the active field.
     */
    private void psfReport(StringBuilder _aCalcGet) {

        String separator = "</td><td style ='width:35%;'>";

        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.pascal_label)).append(separator).append(prs1.getText().toString()).append("</td></tr>");
        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.bar_label)).append(separator).append(prs2.getText().toString()).append("</td></tr>");
        _aCalcGet.append("<tr><td>").append(getResources().getString(R.string.psi_label)).append(separator).append(prs3.getText().toString()).append("</td></tr>");

    }

    /**
     * Builds a complete HTML page whose layout depends on getSel. It shows the conversion factors
     * toward the active unit, then a results table of the three other fields, then a table holding
     * the active field's value.
     */
    private String getReport() {

        String result = "";
        final String reportResult = getResources().getString(R.string.res_calc_label);
        final String reportData = getResources().getString(R.string.res_data_label);
        String inputData = "";
        StringBuilder inputBar = new StringBuilder();
        String data = "<tr><th  colspan = 2 >" + reportData + "</th></tr>";
        DateFormat formatter = DateFormat.getDateTimeInstance();
        String currentDate = formatter.format(Calendar.getInstance().getTime());
        String preformHtml = getResources().getString(R.string.pressform_label);

        // Example: with bar active (index 1), barReport adds Pa, psi and psf rows to inputBar, and
        // result becomes the bar row. getSel returns only 0 to 3, so one case always runs.
        switch (getSel()) {
            case 0:
                // from pascal
                pascalReport(inputBar);
                inputData = "1 bar = 100000 Pa<br/>1 psi = 6895 Pa<br/>1 psf = 47.88 Pa";
                inputData = "<p dir = 'ltr' style ='padding-left:8px;'>" + inputData + "</p>";
                result = "<tr><td>" + getResources().getString(R.string.pascal_label) + "</td><td style ='width:35%;'>" + prs1.getText().toString() +
                         "</td></tr>";
                break;
            case 1:
                // from bar
                barReport(inputBar);
                inputData = "1 Pa = 0.00001 bar<br/>1 psi = 0.06895 bar<br/>1 psf = 0.0004788 bar";
                inputData = "<p dir = 'ltr' style ='padding-left:8px;'>" + inputData + "</p>";
                result = "<tr><td>" + getResources().getString(R.string.bar_label) + "</td><td style ='width:35%;'>" + prs2.getText().toString() +
                         "</td></tr>";
                break;
            case 2:
                // from psi
                psiReport(inputBar);
                inputData = "1 Pa = 0.000145 psi<br/>1 bar = 14.5 psi<br/>1 psf = 0.00694 psi";
                inputData = "<p dir = 'ltr' style ='padding-left:8px;'>" + inputData + "</p>";
                result = "<tr><td>" + getResources().getString(R.string.psi_label) + "</td><td style ='width:35%;'>" + prs3.getText().toString() +
                         "</td></tr>";
                break;
            case 3:
                //'from psf
                psfReport(inputBar);
                inputData = "1 Pa = 0.02089 psf<br/>1 bar = 2089 psf<br/>1 psi = 144 psf";
                inputData = "<p dir = 'ltr' style ='padding-left:8px;'>" + inputData + "</p>";
                result = "<tr><td>" + getResources().getString(R.string.psf_label) + "</td><td style ='width:35%;'>" + prs4.getText().toString() +
                         "</td></tr>";
                break;
        }

        // inputData now holds the factors paragraph followed by the results table built from
        // inputBar.
        inputData += "<table width=100%>" + "<tr><th  colspan = 2 >" + reportResult + "</th></tr>" + inputBar.toString() + "</table>";
        inputData += "<p></p>";

        // Final body order: factors, results table, empty paragraph, then the input data table
        // wrapping the active field's row.
        result = inputData + "<table width=100%>" + data + result + "</table>";

        // подготовить стили
        String styleCss = loadReportText();
        // конструируем HML
        String reportHeaderDeclaration = "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>";
        // The text from the inherited loadReportText is inlined as the page stylesheet.
        String reportStyles = "<style type='text/css'>" + styleCss + "</style>";
        String reportHeaderEnd = "</head>";
        // RTL support
        String rtlDeclaration = ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL ? "<HTML dir='rtl'>" : "";
        // When present, the RTL html tag comes before the main html tag. The pressform_label title
        // and the current date and time, in the default locale's format, frame the tables.
        String html = "<!doctype html>" + rtlDeclaration + reportHeaderDeclaration + reportStyles + reportHeaderEnd + "<body><div class='content'>" +
                      "<p align='center'><i>" + preformHtml + "</i></p>" + result + "<p align = 'right'>" + currentDate + "</p>" +
                      "</div></body></html>";

        return html;
    }

    /**
     * Pascal-to-bar conversion used by the Pa watcher: 200000 Pa times 0.00001 gives 2 bar. An
     * unparsable field yields an empty string.
     */
    private String getPa() {

        String resultGet = "";
        double value;

        try {
            value = Double.parseDouble(prs1.getText().toString());
        } catch (Exception ex) {
            return resultGet;
        }
        resultGet = NumberFormatter.formatValue(value * 0.00001, 5);
        return resultGet;
    }

    /**
     * Focuses the edit box for the index, puts the caret at the end of its text so new keys
     * append, and records the index. An index outside 0..3 matches no case and changes nothing.
     */
    private void setFocus(int _aFSel) {
        switch (_aFSel) {
            case 0:
                prs1.requestFocus();
                prs1.setSelection(prs1.getText().length());
                reselection(0);
                break;
            case 1:
                prs2.requestFocus();
                prs2.setSelection(prs2.getText().length());
                reselection(1);
                break;
            case 2:
                prs3.requestFocus();
                prs3.setSelection(prs3.getText().length());
                reselection(2);
                break;
            case 3:
                prs4.requestFocus();
                prs4.setSelection(prs4.getText().length());
                reselection(3);
                break;
        }
    }

    /**
     * Sets only focusSelection[_aNumber] true and clears the rest. An out-of-range number clears
     * all flags, after which getSel falls back to 0.
     */
    private void reselection(int _aNumber) {
        for (int i = 0; i < focusSelection.length; i++) {
            focusSelection[i] = i == _aNumber;
        }
    }

    @Override
    public void onStart() {
        // The four texts are restored before focus is set, so the caret placement in setFocus sees
        // the restored length.
        super.onStart();
        // set state
        prs1.setText(saveValues.getString("pa", ""));
        prs2.setText(saveValues.getString("bar", ""));
        prs3.setText(saveValues.getString("psi", ""));
        prs4.setText(saveValues.getString("psf", ""));
        // ввод в осмысленное поле
        setFocus(saveValues.getInt("et_sel", 0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // has_three_panes is a resource boolean, so the pane mode follows the configuration in
        // effect each time the activity is created.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanesOnScreen = true;
        }

        assert (getView() != null);

        // Button clear
        Button b = getView().findViewById(R.id.button_clear);
        // Clearing each field fires its watcher. Only the focused field recomputes, and its empty
        // parse writes empty text to the others, after which More is disabled.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prs1.setText("");
                prs2.setText("");
                prs3.setText("");
                prs4.setText("");
            }
        });

        // more ...
        moreButton = getView().findViewById(R.id.button_more);
        // This enabled state is provisional. Any later setText, such as the restore in onStart,
        // runs afterTextChanged and recomputes it.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V) {
                // With three panes, the report replaces the content of calculation_fragment and
                // the transaction goes on the back stack, so Back returns to the previous pane
                // content. Otherwise MainCalcActivity starts with the same report under datacalc,
                // the label under app, and catIndex 41.
                if (threePanesOnScreen) {
                    // есть три панели - отсылаем данные кальку
                    CommentFragment calc = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", getReport());
                    args.putString("app", getResources().getString(R.string.pressform_label));

                    calc.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, calc);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                }
                else {
                    // нет трех панелей, однако...
                    // отсылаем данные для обчсёта
                    // Press converter
                    Intent page = new Intent(getActivity(), MainCalcActivity.class);
                    page.putExtra("catIndex", 41);
                    page.putExtra("datacalc", getReport());
                    page.putExtra("app", getResources().getString(R.string.pressform_label));
                    // open new activity
                    startActivity(page);
                }
            }
        });

        // edit box
        prs1 = getView().findViewById(R.id.et_convert_pa);
        // TYPE_NULL keeps the system soft keyboard from opening for this field. Touch and focus
        // events go to the listeners inherited from ElectricKeyboardFragment.
        prs1.setInputType(InputType.TYPE_NULL);
        prs1.setOnTouchListener(keyTouchListener);
        prs1.setOnFocusChangeListener(focusListener);

        prs2 = getView().findViewById(R.id.et_convert_bar);
        prs2.setInputType(InputType.TYPE_NULL);
        prs2.setOnTouchListener(keyTouchListener);
        prs2.setOnFocusChangeListener(focusListener);

        prs3 = getView().findViewById(R.id.et_convert_psi);
        prs3.setInputType(InputType.TYPE_NULL);
        prs3.setOnTouchListener(keyTouchListener);
        prs3.setOnFocusChangeListener(focusListener);

        prs4 = getView().findViewById(R.id.et_convert_psf);
        prs4.setInputType(InputType.TYPE_NULL);
        prs4.setOnTouchListener(keyTouchListener);
        prs4.setOnFocusChangeListener(focusListener);

        // filters
        prs1.setFilters(new InputFilter[] {new DecimalInputFilter()});
        prs2.setFilters(new InputFilter[] {new DecimalInputFilter()});
        prs3.setFilters(new InputFilter[] {new DecimalInputFilter()});
        prs4.setFilters(new InputFilter[] {new DecimalInputFilter()});

        // listeners
        prs1.addTextChangedListener(new TextWatcher() {

            // Runs after every change, including the setText calls made by the other watchers, so
            // the More button tracks all four fields.
            public void afterTextChanged(Editable s) {
                setMoreButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The isFocused guard stops recursion. setText on the other three fields fires their
            // watchers, but those fields are not focused, so they only refresh the button.
            // Example: typing 100000 gives 1 bar, 14.5 psi and 2089 psf.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (prs1.isFocused()) {
                    prs2.setText(getPa());
                    prs3.setText(convertPascalToPsi());
                    prs4.setText(convertPascalToPsf());
                    // Marks Pa as the active unit, both for the report layout and for the focus
                    // restored in onStart.
                    reselection(0);
                }
            }
        });

        prs2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setMoreButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Example: typing 2 into the focused bar field writes 200000 Pa, 29 psi and 4178 psf.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (prs2.isFocused()) {
                    prs1.setText(convertBarToPascal());
                    prs3.setText(convertBarToPsi());
                    prs4.setText(convertBarToPsf());
                    // Marks bar as the active unit.
                    reselection(1);
                }
            }
        });

        prs3.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setMoreButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Example: typing 10 into the focused psi field writes 68950 Pa, 0.6895 bar and 1440
            // psf.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (prs3.isFocused()) {
                    prs1.setText(convertPsiToPascal());
                    prs2.setText(convertPsiToBar());
                    prs4.setText(convertPsiToPsf());
                    // Marks psi as the active unit.
                    reselection(2);
                }
            }
        });

        prs4.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setMoreButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Example: typing 100 into the focused psf field writes 4788 Pa, 0.04788 bar and
            // 0.6944 psi.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (prs4.isFocused()) {
                    prs1.setText(convertPsfToPascal());
                    prs2.setText(convertPsfToBar());
                    prs3.setText(convertPsfToPsi());
                    // Marks psf as the active unit.
                    reselection(3);
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the inherited layoutId field the convert_pressure layout resource.
        layoutId = R.layout.convert_pressure;
        // The preferences are opened here, before onStart reads them. Mode 0 is
        // Context.MODE_PRIVATE, which limits the file to this app.
        saveValues = getActivity().getSharedPreferences(getString(R.string.presssave_name), 0);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the four texts and the active index under the same keys onStart reads back.
        SharedPreferences.Editor ed = saveValues.edit();
        ed.putString("pa", prs1.getText().toString());
        ed.putString("bar", prs2.getText().toString());
        ed.putString("psi", prs3.getText().toString());
        ed.putString("psf", prs4.getText().toString());
        ed.putInt("et_sel", getSel());

        // apply writes the preferences asynchronously, so saving does not block the pause.
        ed.apply();

    }
}
