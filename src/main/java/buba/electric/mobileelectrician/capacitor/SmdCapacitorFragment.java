/*
 * Converts a capacitance entered in the value field into four SMD capacitor markings and shows
 * each one next to the standard value it was rounded to. Text changes and unit selections call
 * calculate with the inherited edited flag, and calculate only works when that flag is true. It
 * converts the input to picofarads and sends it down four paths: snapToStandard with toMarking,
 * roundToSeries on the E24 table with toShortCode, snapToSeries with toThreeDigitCode, and
 * snapToSeries with formatValue and applyUnitMarker. The eight result TextViews are shared state:
 * clearResults resets them to n/a, and buildReportHtml reads them back into an HTML report. The
 * last input and unit go to private preferences in onPause and are restored and recalculated in
 * onStart.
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
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.resistor.ResistorCodes;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Registers itself as the TextWatcher of the value field, and only onTextChanged does any work.
 */
public class SmdCapacitorFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Series selectors for roundToSeries; only SERIES24 is tested, so any other id takes the E192
     * branch.
     */
    private static final int SERIES24 = 24;
    private static final int SERIES192 = 192;

    //для хранения введенных значений
    private SharedPreferences prefs11;

    private ElMyEdit valueEdit;
    private ElMySpinner unitSpinner = null;

    private TextView smdCap3 = null;
    private TextView smdCap4 = null;
    private TextView smdCapDl = null;
    private TextView smdCap2 = null;

    private TextView smdStCap3 = null;
    private TextView smdStCap4 = null;
    private TextView smdStCapDl = null;
    private TextView smdStCap2 = null;
    private Button moreButton;

    /**
     * Read from a resource flag and used by the more button to choose between an in-place fragment
     * and a new activity.
     */
    private boolean threePanes = false;

    //серии кодов резисторов
    private ResistorCodes series;

    //коды SMD конденсаторов - в пФ
    private String[] letterCodes = {"A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "a",
            "L", "M", "N", "b", "P", "Q", "d", "R", "e", "S", "f", "T", "U", "m", "V", "W",
            "n", "X", "t", "Y", "y", "Z"};

    /**
     * Parallel to letterCodes: both hold 33 entries, and valueCodes[i] is the mantissa written as
     * letterCodes[i]. The ascending order is required by the nearest-value scan in snapToStandard,
     * which also uses the first and last entries divided by ten as its sub-decade bounds.
     */
    private double[] valueCodes = {1.0, 1.1, 1.2, 1.3, 1.5,
            1.6, 1.8, 2.0, 2.2, 2.4,
            2.5, 2.7, 3.0, 3.3, 3.5,
            3.6, 3.9, 4.0, 4.3, 4.5,
            4.7, 5.0, 5.1, 5.6, 6.0,
            6.2, 6.8, 7.0, 7.5, 8.0,
            8.2, 9.0, 9.1};

    /**
     * Rounds val to the nearest entry of the chosen series while keeping its decade. E24 is always
     * used below 1, even when E192 is requested. The value is scaled down into the series range,
     * matched, and then scaled back up by the same power of ten. The result is 0 when no entry is
     * at least the scaled value.
     */
    private double roundToSeries(double val, int seriesId) {
        double maxY;
        double[] series;

        if (seriesId == SERIES24) {
            series = this.series.e24Values;
            maxY = 0.91;
        } else {
            if (val < 1) {
                series = this.series.e24Values;
                maxY = 0.91;
            } else {
                series = this.series.e192Values;
                maxY = 0.988;
            }
        }

        double mul = 1;
        double result = 0d;

        // Values below the first series entry are lifted to it, so tiny inputs round to the
        // smallest standard value rather than to zero.
        if (val < series[0]) {
            val = series[0];
        }

        // Example: 4700 with maxY 0.91 is divided four times to 0.47 and mul becomes 10000, so the
        // match is multiplied back to the same decade at the end.
        while (val > maxY) {
            val = val / 10;
            mul = mul * 10;
        }

        boolean found = false;

        // The scan stops at the first entry that is at least val, so the series array must be
        // ascending.
        for (int i = 0; i < series.length; i++) {
            if (series[i] == val) {
                found = true;
                result = series[i];
                break;
            } else if (series[i] >= val) {

                // When val lies below the first entry, the other neighbour is the last entry of
                // the decade below, which is the last entry divided by ten.
                if (i == 0) {
                    found = true;
                    if (series[i] - val > val - series[series.length - 1] / 10) {
                        result = series[series.length - 1] / 10;
                    } else {
                        result = series[i];
                    }
                    break;
                }

                // Picks the nearer of the two bracketing entries. On an exact tie the upper entry
                // wins, because the lower is taken only when the upper gap is strictly larger.
                if (series[i] > val) {
                    found = true;
                    if (series[i] - val > val - series[i - 1]) {
                        result = series[i - 1];
                    } else {
                        result = series[i];
                    }
                    break;
                }
            }
        }

        result = found ? result * mul : 0d;
        return result;
    }

    /**
     * Sorts arr in place through the neighbour helpers and returns whichever neighbour of value
     * lies nearer. A tie goes to the lower neighbour. When value is the smallest or largest
     * element, both helpers return the same element.
     */
    private double closestNeighbor(double[] arr, double value) {
        double upper = upperNeighbor(arr, value);
        double lower = lowerNeighbor(arr, value);
        return upper - value < (value - lower) ? upper : lower;
    }

    /**
     * Builds the two-character code: a letter for the mantissa from letterCodes plus a decade
     * digit. Example: 4700 is divided three times to 4.7 with mul 3, and 4.7 sits at index 20, so
     * the result is S3. Values from 0.1 up to 1 are multiplied by ten and get digit 9, so 0.5
     * becomes 5.0 at index 21, giving f9.
     */
    private String toMarking(double val) {
        int mul = 0;

        if (val <= 0.1) {
            val = 0.1;
        }

        if (val >= 0.1 && val < 1) {
            val = val * 10;
            mul = 9;
        } else {

            while (val > 9.1) {
                val = val / 10;
                mul += 1;
            }
        }

        String marking = "";

        for (int i = 0; i < valueCodes.length; i++) {

            // Rounding to three decimals absorbs the error left by the repeated divisions, so that
            // exact double comparison can still match a table entry.
            if (valueCodes[i] == Math.round(val * 1000) / 1000d) {
                marking = letterCodes[i];
                break;
            }
        }

        // If no table entry matches, the marking stays empty and only the decade digit is
        // returned.
        return marking + String.valueOf(mul);
    }


    /**
     * Turns the number part of a formatted value into a code where the unit letter stands in for
     * the decimal point. Examples: 47 with pF gives 47p, 4 gives 4p0, 4.7 gives 4p7, and 0.5 gives
     * p50. A unit that matches no case leaves the code unchanged.
     */
    private String applyUnitMarker(String code, String unit) {
        switch (unit) {
            case "pF":
                if (!code.contains(".") && code.length() > 1) {
                    code = code + "p";
                } else if (!code.contains(".") && code.length() == 1) {
                    code = code + "p0";
                } else if (code.startsWith("0.")) {
                    code = code.replace("0.", "p");

                    if (code.length() <= 2) {
                        code = code + "0";
                    }

                } else {
                    code = code.replace(".", "p");
                }
                break;

            case "nF":
                if (!code.contains(".") && code.length() > 1) {
                    code = code + "n";
                } else if (!code.contains(".") && code.length() == 1) {
                    code = code + "n0";
                } else {
                    code = code.replace(".", "n");
                }
                break;

            // The case label is the Greek mu that formatValue writes, while the marker appended is
            // the micro sign, so input and output use different characters.
            case "\u03bcF":
                if (!code.contains(".") && code.length() > 1) {
                    code = code + "\u00B5";
                } else if (!code.contains(".") && code.length() == 1) {
                    code = code + "\u00B50";
                } else {
                    code = code.replace(".", "\u00B5");
                }
                break;
        }

        return code;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.codecap_smd;
        // Private preferences file holding the last entered value and unit between sessions; it is
        // written in onPause and read in onStart.
        prefs11 = getActivity().getSharedPreferences(getString(R.string.capmark_save_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes))
            threePanes = true;

        View v = getView();
        assert v != null;
        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In a three-pane layout the report replaces the calculation pane and is put on
                // the back stack, so Back returns to the calculator. Otherwise the same report and
                // title are sent as extras to a new MainCalcActivity.
                if (threePanes) {
                    CommentFragment cf = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.capcode_name));
                    cf.setArguments(args);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, cf);
                    ft.addToBackStack((String) null);
                    ft.commit();

                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.capcode_name));
                    startActivity(intent);
                }
            }
        });

        Button btnReset = getView().findViewById(R.id.button_clear);

        btnReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The edited flag is cleared before the text is emptied, so the resulting
                // onTextChanged call and later spinner events do not recalculate until the flag is
                // set again.
                edited = false;
                valueEdit.setText("");
                clearResults();
            }
        });

        series = new ResistorCodes();

        smdCap2 = getView().findViewById(R.id.smd_cap2);
        // Every result field starts as n/a, the same placeholder that clearResults writes.
        smdCap2.setText("n/a");

        smdCapDl = getView().findViewById(R.id.smd_capDL);
        smdCapDl.setText("n/a");

        smdCap3 = getView().findViewById(R.id.smd_cap3);
        smdCap3.setText("n/a");

        smdCap4 = getView().findViewById(R.id.smd_cap4);
        smdCap4.setText("n/a");

        smdStCap2 = getView().findViewById(R.id.smd_stcap2);
        smdStCap2.setText("n/a");

        smdStCapDl = getView().findViewById(R.id.smd_stcapDL);
        smdStCapDl.setText("n/a");
        smdStCap3 = getView().findViewById(R.id.smd_stcap3);
        smdStCap3.setText("n/a");
        smdStCap4 = getView().findViewById(R.id.smd_stcap4);
        smdStCap4.setText("n/a");

        valueEdit = getView().findViewById(R.id.et_capcode_smd);
        // TYPE_NULL stops the platform soft keyboard from opening. Input comes through the touch
        // and focus listeners installed next.
        valueEdit.setInputType(InputType.TYPE_NULL);
        valueEdit.setOnTouchListener(keyTouchListener);
        valueEdit.setOnFocusChangeListener(focusListener);
        valueEdit.addTextChangedListener(this);
        valueEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        unitSpinner = getView().findViewById(R.id.smd_ed_cap);
        ArrayAdapter<String> spinnerArrayAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.smd_edC));
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        unitSpinner.setAdapter(spinnerArrayAdapter);
        unitSpinner.setOnTouchListener(consumeTouchListener);

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                // A unit change only recalculates when edited is true. The value is reinterpreted
                // in the new unit rather than converted.
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Does nothing when byCapacitance is false. Otherwise it fills all four result rows and
     * re-enables the more button. Input that cannot be parsed, including an empty string, clears
     * the results, and so does an input of zero.
     */
    private void calculate(boolean byCapacitance) {
        if (byCapacitance) {
            double value;

            try {
                value = Double.parseDouble(valueEdit.getText().toString());
            } catch (Exception e) {
                clearResults();
                return;
            }

            if (value == 0) {
                clearResults();
                return;
            }

            // Spinner positions 0, 1 and 2 map to pF, nF and μF, and the value is converted to
            // picofarads. Any other position leaves the number as if it were already in pF.
            switch (unitSpinner.getSelectedItemPosition()) {
                case 0: { //pF
                    break;
                }
                case 1: {//nF
                    value = value * 1000;
                    break;
                }
                case 2: {//μF
                    value = value * 1000000;
                    break;
                }
            }

            // Two-character row: nearest entry of the letter-code table, capped at a fixed maximum
            // before it is formatted and encoded.
            double standardC = snapToStandard(value);
            if (standardC > 910000000) standardC = 910000000;
            smdStCap2.setText(formatValue(standardC));
            smdCap2.setText(toMarking(standardC));

            // Three-digit row uses plain E24 rounding, with its own cap.
            standardC = roundToSeries(value, SERIES24);
            if (standardC > 9100000) standardC = 9100000;
            smdStCap3.setText(formatValue(standardC));
            smdCap3.setText(toShortCode(standardC));

            // Four-digit row and the unit-letter row both call snapToSeries on the same input.
            // They differ only in the cap applied afterwards.
            standardC = snapToSeries(value);
            if (standardC > 98800000) standardC = 98800000;
            smdStCap4.setText(formatValue(standardC));
            smdCap4.setText(toThreeDigitCode(standardC));

            standardC = snapToSeries(value);
            if (standardC > 988000000) standardC = 988000000;
            smdStCapDl.setText(formatValue(standardC));
            // Splits the formatted standard value at its first space, which formatValue always
            // writes between the number and the unit, and passes the two halves to
            // applyUnitMarker.
            smdCapDl.setText(applyUnitMarker(smdStCapDl.getText().toString().substring(0, smdStCapDl.getText().toString().indexOf(" ")),
                    smdStCapDl.getText().toString().substring(smdStCapDl.getText().toString().indexOf(" ") + 1)));
            moreButton.setEnabled(true);

        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty field or a lone decimal point clears the results straight away, without calling
        // calculate.
        if ("".equals(s.toString()) || ".".equals(s.toString())) {
            clearResults();
        } else {
            calculate(edited);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Three-character code: two significant digits followed by a decade digit. Below 1 the digit
     * is 8 and the value is multiplied by 100; from 1 up to 10 the digit is 9 and the value is
     * multiplied by 10. Larger values are divided by ten while above 91, and the division count
     * becomes the digit. For example, 4700 becomes 47 after two divisions, so the code is the
     * formatted 47 followed by 2.
     */
    private String toShortCode(double value) {
        String val;
        if (value < 1) {
            val = NumberFormatter.formatValue(value * 100, 2)  + 8;
        } else if (value >= 1 && value < 10) {
            val = NumberFormatter.formatValue(value * 10, 2)  + 9;
        } else {
            int ordCount = 0;
            while (value > 91) {
                value = value / 10;
                ordCount++;
            }
            val = NumberFormatter.formatValue(value, 2) + NumberFormatter.formatValue(ordCount, 0);
        }
        return val;
    }

    /**
     * Assembles a standalone HTML page from the current contents of the result TextViews. It must
     * run after calculate has filled them, otherwise the report shows n/a. The rows appear in the
     * order three-digit, four-digit, unit-letter, then two-character, and the entered value and
     * unit follow in a separate table.
     */
    private String buildReportHtml() {
        String capVal = valueEdit.getText().toString() + " " + unitSpinner.getSelectedItem().toString();
        String capacitance = "<tr><td>" + getResources().getString(R.string.capacitance_label) + "</td><td style ='width:25%;'>"
                + capVal + "</td></tr>";
        String headNomVal = getResources().getString(R.string.smd_metod_name);
        String headNomResVal = getResources().getString(R.string.res_section_output);
        String headCommentVal = getResources().getString(R.string.smd_value_name);

        String calculationHead = "<th style ='height: 20px;'><b>" + headNomVal + "</b></th>"
                + "<th style ='width:25%; height:20px;'><b>" + headNomResVal + "</b></th>"
                + "<th style ='width:25%;height:20px;'><b>" + headCommentVal + "</b></th>";
        calculationHead = "<tr>" + calculationHead + "</tr>";


        String smd3CalcVal = getResources().getString(R.string.smd_3d_name) + "</td><td  style ='width:25%;'>"
                + smdStCap3.getText().toString() + "</td><td  style ='width:25%;'>" + smdCap3.getText().toString() + "</td></tr>";
        String smd3Calc = "<tr><td>" + smd3CalcVal;

        String smd4CalcVal = getResources().getString(R.string.smd_4d_name) + "</td><td  style ='width:25%;'>"
                + smdStCap4.getText().toString() + "</td><td  style ='width:25%;'>" + smdCap4.getText().toString() + "</td></tr>";
        String smd4Calc = "<tr><td>" + smd4CalcVal;

        String smdDlCalcVal = getResources().getString(R.string.smd_dl_name) + "</td><td  style ='width:25%;'>"
                + smdStCapDl.getText().toString() + "</td><td  style ='width:25%;'>" + smdCapDl.getText().toString() + "</td></tr>";
        String smdDlCalc = "<tr><td>" + smdDlCalcVal;

        String smd2CalcVal = getResources().getString(R.string.smd_2smd_name) + "</td><td  style ='width:25%;'>"
                + smdStCap2.getText().toString() + "</td><td  style ='width:25%;'>" + smdCap2.getText().toString() + "</td></tr>";
        String smd2Calc = "<tr><td>" + smd2CalcVal;


        String code = "<!doctype html>";
        String rtl = "";
        String styles = loadReportText();

        // An extra opening tag with dir='rtl' is added only when the fragment's view is laid out
        // right to left.
        if (ViewCompat.getLayoutDirection(getView()) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            rtl = "<HTML dir='rtl'>";
        }

        String lang = "<html class='no-js' lang='ru'>";
        String encoding = "<head> <meta charset='utf-8'>";
        String viewport = "<meta name='viewport' content='width=device-width, initial-scale=1.0'>";
        String author = "<meta name='author' content=''>";
        String styleSheet = "<style type='text/css'>" + styles + "</style>";
        String header = "</head>";
        String body = "<body>";

        String mainheader = "<div class='content'><p align='center'><i>" + getResources().getString(R.string.capcode_name) + "</i></p>";

        String calculationTable = "<table width=100%>" + "<tr><th  colspan = 3 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>";
        String resultTableheader = "<table width=100%>" + "<tr ><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>";

        calculationTable += calculationHead + smd3Calc + smd4Calc + smdDlCalc + smd2Calc + "</table>" + "<p></p>";
        resultTableheader += capacitance + "</table>";

        String bodyClose = "</body>";
        String htmlClose = "</html>";

        // Stamped with the current date and time in the default locale's format.
        String datetime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        return code + rtl + lang + encoding + viewport + author + styleSheet + header + body + mainheader + calculationTable
                + resultTableheader + "<p align = 'right'>" + datetime + "</p></div>" + bodyClose + htmlClose;
    }

    /**
     * Picks the largest unit that keeps the number at or above 1: 4700 becomes 4.7 nF and 2200000
     * becomes 2.2 μF. The number is formatted to three decimals, and the unit always follows a
     * single space.
     */
    private String formatValue(double value) {
        String units = "pF";

        if (value >= 1000000) {
            value = value / 1000000;
            units = "\u03bcF";
        } else if (value >= 1000) {
            value = value / 1000;
            units = "nF";
        }

        String rus = NumberFormatter.formatValue(value, 3) + " " + units;
        return rus;
    }

    /**
     * Selection sort done in place: the caller's array is reordered, and the same array is
     * returned.
     */
    public double[] sortAscending(double[] arr) {
        int j;
        double temp;

        for (int i = 0; i < arr.length; i++) {
            j = i;
            temp = arr[i];
            for (int k = i + 1; k < arr.length; k++) {
                if (arr[k] < temp) {
                    j = k;
                    temp = arr[k];
                }
            }
            if (i != j) {
                double temp2 = arr[i];
                arr[i] = arr[j];
                arr[j] = temp2;
            }
        }

        return arr;
    }

    /**
     * Resets every result field to n/a and disables the more button, so no report can be built
     * from empty results.
     */
    private void clearResults() {
        smdStCap2.setText("n/a");
        smdStCapDl.setText("n/a");
        smdStCap3.setText("n/a");
        smdStCap4.setText("n/a");
        smdCap2.setText("n/a");
        smdCapDl.setText("n/a");
        smdCap3.setText("n/a");
        smdCap4.setText("n/a");
        moreButton.setEnabled(false);
    }

    /**
     * Four-character code. Below 10 the value is multiplied by 100 and suffixed with 8, with a
     * leading 0 added below 1. Larger values are divided by ten while above 988, and the formatted
     * digits, with any decimal point removed, get a suffix: 09 when fewer than three digits
     * remain, 9 for an undivided value under 100, and otherwise the division count. For example,
     * 4700 becomes 470 after one division, which is suffixed with 1.
     */
    private String toThreeDigitCode(double value) {
        String val;

        if (value < 1) {
            val = "0" + NumberFormatter.formatValue(value * 100, 2) + "8";
        } else if (value >= 1 && value < 10) {
            val = NumberFormatter.formatValue(value * 100, 2) + "8";
        } else {
            int ordCount = 0;
            while (value > 988) {
                value /= 10;
                ordCount++;
            }

            String v = NumberFormatter.formatValue(value, 3);
            v = v.replace(".", "");

            if (v.length() < 3) {
                val = v + "09";
            } else if (value < 100 && ordCount == 0) {
                val = v + "9";
            } else {
                val = v + NumberFormatter.formatValue(ordCount, 0);
            }
        }
        return val;
    }

    private double snapToSeries(double val) {
        // Rounding to three decimals first makes the exact equality tests below stable.
        val = Math.round(val * 1000) / 1000d;
        double[] newVal = new double[3];
        double normalizedVal = roundToSeries(val, SERIES24);
        newVal[0] = normalizedVal;

        // E24 is tried first. E192 is tried only when E24 does not already give the input exactly.
        // When neither does, the input is placed between the two candidates, and closestNeighbor
        // returns whichever candidate lies nearer to it.
        if (normalizedVal != val) {
            normalizedVal = roundToSeries(val, SERIES192);
            newVal[1] = normalizedVal;
            if (normalizedVal != val) {
                newVal[2] = val;
                normalizedVal = closestNeighbor(newVal, val);
            }
        }

        val = normalizedVal;
        return val;
    }


    /**
     * Returns the element after v in the sorted array, or the one before it when v is last. If v
     * is not found, index 0 is used.
     */
    private double upperNeighbor(double[] arr, double v) {
        int x = 0;
        double ret = 0;
        double[] sorted = sortAscending(arr);

        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i] == v) {
                x = i;
                break;
            }
        }

        if (x == sorted.length - 1) {
            ret = sorted[x - 1];
        } else {
            ret = sorted[x + 1];
        }

        return ret;
    }

    /**
     * Returns the element before v in the sorted array, or sorted[1] when v is first. The array
     * must therefore hold at least two elements.
     */
    private double lowerNeighbor(double[] arr, double v) {
        int x = 0;
        double ret = 0;

        double[] sorted = sortAscending(arr);

        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i] == v) {
                x = i;
                break;
            }
        }

        if (x == 0) {
            ret = sorted[1];
        } else {
            ret = sorted[x - 1];
        }

        return ret;
    }

    /**
     * Rounds a picofarad value to the nearest mantissa in valueCodes while keeping its decade.
     * Values from 0.1 up to 0.91 are multiplied by ten for the lookup and divided back afterwards;
     * larger values are divided down to at most 9.1. Inputs below 0.1 are raised to 0.1.
     */
    private double snapToStandard(double value) {
        double mul = 1;
        double result = 0d;
        boolean mulFlag = false;

        if (value < valueCodes[0] / 10) {
            value = valueCodes[0] / 10;
        }

        // Example: 0.95 is above 0.91, so it is left unscaled with mul 1. It falls below the first
        // entry 1.0, and the gap 0.05 is larger than 0.95 − 0.91 = 0.04, so the result is 0.91.
        if (value > valueCodes[valueCodes.length - 1] / 10 || value < valueCodes[0] / 10) {
            while (value > 9.1) {
                value = value / 10;
                mul = mul * 10;
            }
        } else {
            value = value * 10;
            mul = 10;
            mulFlag = true;
        }

        boolean found = false;

        for (int i = 0; i < valueCodes.length; i++) {

            if (valueCodes[i] == value) {
                found = true;
                result = valueCodes[i];
                break;
            } else if (valueCodes[i] >= value) {

                if (i == 0) {
                    found = true;
                    // Below the first entry, the lower neighbour is the last entry divided by ten,
                    // which crosses into the decade below.
                    if (valueCodes[i] - value > value - valueCodes[valueCodes.length - 1] / 10) {
                        result = valueCodes[valueCodes.length - 1] / 10;
                    } else {
                        result = valueCodes[i];
                    }
                    break;
                }

                if (valueCodes[i] > value) {
                    found = true;
                    if (valueCodes[i] - value > value - valueCodes[i - 1]) {
                        result = valueCodes[i - 1];
                    } else {
                        result = valueCodes[i];
                    }
                    break;
                }
            }
        }

        result = found ? result : 0d;

        // values below one were scaled up by ten before the lookup
        if (mulFlag) {
            result = result / mul;
        } else {
            result = result * mul;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited here makes the listener calls triggered by restoring the field and
        // spinner in onStart do nothing. onStart then forces one calculation itself.
        edited = false;
        SharedPreferences.Editor ed = prefs11.edit();
        String val = valueEdit.getText().toString();
        ed.putString("cval", val);
        ed.putInt("wh", unitSpinner.getSelectedItemPosition());
        ed.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        unitSpinner.setSelection(prefs11.getInt("wh", 0));
        valueEdit.setText(prefs11.getString("cval", ""));
        // Forces a calculation whatever edited holds. An empty saved value fails to parse, so the
        // results are simply cleared.
        calculate(true);
    }
}
