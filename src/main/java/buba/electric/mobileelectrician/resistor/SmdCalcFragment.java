/*
 * Converts a resistance typed on the fragment's own keypad, in the unit picked from a spinner,
 * into the nearest values of several resistor series and the SMD marking code for each of five
 * marking systems. Every text change and every spinner selection goes through calculate. calculate
 * scales the input to ohms, finds a series value per row through the nearest-value helpers, and
 * caps it. It writes a formatted value and a code per row into ten TextViews. The report builder
 * later reads those TextViews back, so they are the only shared result state. The typed text and
 * unit position are saved to SharedPreferences on pause and restored on start, where a forced
 * calculation repaints the rows.
 */
package buba.electric.mobileelectrician.resistor;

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

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Text watcher for the code field; the keyboard listeners, the edited flag and the report style
 * loader it uses come from ElectricKeyboardFragment.
 */
public class SmdCalcFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Holds the last typed text under "rval" and the spinner position under "wh".
     */
    private SharedPreferences prefs59;
    private ElMyEdit codeEdit;
    private ElMySpinner unitSpinner = null;
    private TextView resBS = null;
    private TextView res2 = null;
    private TextView res3 = null;
    private TextView res4 = null;
    private TextView resEIA = null;
    private TextView stresBS = null;
    private TextView stres2 = null;
    private TextView stres3 = null;
    private TextView stres4 = null;
    private TextView stresEIA = null;
    /**
     * True when the resource flag for a three-pane layout is set; it decides whether the report
     * opens in place or in MainCalcActivity.
     */
    private boolean hasThreePanes = false;
    private Button moreButton;

    //2D series values
    private double[] eSeriesValues = {1.0, 1.1, 1.2, 1.3, 1.5, 1.6, 1.8, 2.0, 2.2, 2.4, 2.5, 2.7, 3.0, 3.3,
            3.5, 3.6, 3.9, 4.0, 4.3,  4.5, 4.7, 5.0, 5.1, 5.6, 6.0, 6.2,
            6.8, 7.0, 7.5, 8.0, 8.2, 9.0, 9.1};
    //Letter codes matching the 2D series values
    private String[] codeLetters = {"A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "a", "L", "M", "N", "b",
            "P", "Q", "d", "R", "e", "S", "f", "T", "U", "m", "V", "W", "n", "X", "t", "Y", "y", "Z"};

    /**
     * Series tables read by nearestInSeries; created in onActivityCreated, which runs before
     * onStart's first calculate call.
     */
    private ResistorCodes series;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.code_smd;
        prefs59 = getActivity().getSharedPreferences(getString(R.string.smdmark_save_name), Context.MODE_PRIVATE);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text or a lone decimal point cannot be parsed, so those cases blank the rows
        // instead of calculating; otherwise the inherited edited flag decides whether calculate
        // does anything.
        if (!"".equals(s.toString()) && !".".equals(s.toString())) {
            calculate(edited);
        } else clearResults();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Setting the text here also fires onTextChanged, but edited may still be false, so
        // calculate(true) follows to force the restored value to be shown.
        unitSpinner.setSelection(prefs59.getInt("wh", 0));
        codeEdit.setText(prefs59.getString("rval", ""));
        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes))
            hasThreePanes = true;
        assert getView() != null;
        Button but = getView().findViewById(R.id.button_clear);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edited is cleared before the text, so the resulting onTextChanged only blanks
                // the rows and never recalculates.
                edited = false;
                codeEdit.setText("");
                clearResults();
            }
        });
        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches pass the same report HTML and title; on a wide layout it replaces
                // the calculation pane and can be undone with Back.
                if (hasThreePanes) {
                    FragmentTransaction trans;
                    CommentFragment df = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.smd_name));
                    df.setArguments(args);
                    trans = getFragmentManager().beginTransaction();
                    // Replace whatever is in the calculation_fragment view with this fragment,
                    // and add the transaction to the back stack
                    trans.replace(R.id.calculation_fragment, df);
                    trans.addToBackStack((String) null);
                    // Commit the transaction
                    trans.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.smd_name));
                    startActivity(intent);
                }
            }
        });

        series = new ResistorCodes();

        resBS = getView().findViewById(R.id.smd_resBS);
        resBS.setText("n/a");
        res2 = getView().findViewById(R.id.smd_res2);
        res2.setText("n/a");
        res3 = getView().findViewById(R.id.smd_res3);
        res3.setText("n/a");
        res4 = getView().findViewById(R.id.smd_res4);
        res4.setText("n/a");
        resEIA = getView().findViewById(R.id.smd_resEIA);
        resEIA.setText("n/a");

        stresBS = getView().findViewById(R.id.smd_stresBS);
        stresBS.setText("n/a");
        stres2 = getView().findViewById(R.id.smd_stres2);
        stres2.setText("n/a");
        stres3 = getView().findViewById(R.id.smd_stres3);
        stres3.setText("n/a");
        stres4 = getView().findViewById(R.id.smd_stres4);
        stres4.setText("n/a");
        stresEIA = getView().findViewById(R.id.smd_stresEIA);
        stresEIA.setText("n/a");

        codeEdit = getView().findViewById(R.id.et_code_smd);
        // TYPE_NULL keeps the system keyboard from appearing; input arrives only through
        // keyTouchListener and the fragment's keypad.
        codeEdit.setInputType(InputType.TYPE_NULL);
        codeEdit.setOnTouchListener(keyTouchListener);
        codeEdit.setOnFocusChangeListener(focusListener);
        codeEdit.addTextChangedListener(this);
        // Restricts what the keypad may insert; the parse in calculate still guards against text
        // this filter lets through.
        codeEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});


        unitSpinner = getView().findViewById(R.id.smd_ed_res);

        // Position 0 is treated as ohms, 1 as kilo-ohms and 2 as mega-ohms by the switch in
        // calculate, so the array order must stay that way.
        ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_r_wire));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);
        unitSpinner.setOnTouchListener(consumeTouchListener);
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the unit recomputes only if the user has typed since the last pause or
                // clear.
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reset so a later text change from restoring state does not recalculate on its own.
        edited = false;
        SharedPreferences.Editor editor = prefs59.edit();
        editor.putString("rval", codeEdit.getText().toString());
        editor.putInt("wh", unitSpinner.getSelectedItemPosition());
        editor.apply();
    }

    private void calculate(boolean edited) {
        // When edited is false nothing changes, so whatever the rows last showed stays on screen.
        if (edited) {
            double value;

            try {
                // Any parse failure, such as a number with two points, blanks every row and
                // disables the report button.
                value = Double.parseDouble(codeEdit.getText().toString());
            } catch (Exception e) {
                clearResults();
                return;
            }

            // Zero has no series value or code, so it is shown as "n/a" like an empty field.
            if (value == 0.0) {
                clearResults();
            } else {
                // Converts to ohms; for example 4.7 with position 1 becomes 4700. Any other
                // position leaves the number as typed.
                switch (unitSpinner.getSelectedItemPosition()) {
                    case 0:
                        break;
                    case 1:
                        value = 1000 * value;
                        break;
                    case 2:
                        value = 1000000 * value;
                        break;
                }

                // The first row takes whichever series matches or lies closest to the input across
                // all six series tables.
                double resistor = nearestStandard(value);
                double resistorMax = resistor;


                // Each row's value is clamped to its own upper limit before display; the codes
                // below are built from these clamped values.
                if (resistorMax > 0.988e09) {
                    resistorMax = 0.988e09;
                }

                // Despite its name, nearestE96 searches the two-digit eSeriesValues table used by
                // the letter code.
                double resistor2max = nearestE96(value);
                if (resistor2max > 0.91e09) {
                    resistor2max = 0.91e09;
                }


                // Three-digit row uses series 2; the EIA row below uses series 4.
                double resistor3max = nearestInSeries(value, 2);
                if (resistor3max > 0.91e11) {
                    resistor3max = 0.91e11;
                }

                // Four-digit row picks the nearest of series 2, 3 or 4.
                double resistor4max = nearestRoundedSeries(value);
                if (resistor4max > 0.976e12) {
                    resistor4max = 0.976e12;
                }

                double resistorEIA = nearestInSeries(value, 4);
                if (resistorEIA > 0.976e08) {
                    resistorEIA = 0.976e08;
                }

                stresBS.setText(formatOhms(resistorMax));
                stres2.setText(formatOhms(resistor2max));
                stres3.setText(formatOhms(resistor3max));
                stres4.setText(formatOhms(resistor4max));
                stresEIA.setText(formatOhms(resistorEIA));

                // The first row's code is built from its displayed text: the part before the space
                // is the number, the part after it the unit. For example "4.7 kΩ" gives "4K7".
                // This relies on formatOhms always putting one space before the unit.
                resBS.setText(applyMultiplierLetter(stresBS.getText().toString().substring(0,
                        stresBS.getText().toString().indexOf(" ")),
                        stresBS.getText().toString().substring(stresBS.getText().toString().indexOf(" ") + 1)));
                // Codes are computed from the numeric values, not the displayed strings, so they
                // do not depend on display rounding.
                res2.setText(toLetterCode(resistor2max));
                res3.setText(toResistorCode(resistor3max));
                res4.setText(toCompactCode(resistor4max));
                resEIA.setText(toEiaCode(resistorEIA));

                // Re-enabled because clearResults may have disabled it on an earlier empty or zero
                // input.
                moreButton.setEnabled(true);
            }
        }
    }

    private String buildReportHtml() {
        // The report repeats the input exactly as typed together with the unit label, not the
        // value converted to ohms.
        String val = codeEdit.getText().toString() + " " + unitSpinner.getSelectedItem().toString();
        String r1 = "<tr><td>" + getResources().getString(R.string.res_label) + "</td><td style ='width:25%;'>" + val + "</td></tr>";

        String cell1 = getResources().getString(R.string.smd_metod_name);
        String cell2 = getResources().getString(R.string.res_section_output);
        String cell3 = getResources().getString(R.string.smd_value_name);
        String cell1bs = "<th style ='height: 20px;'>" + cell1 + "</th>";
        String cell2bs = "<th style ='width:25%;height:20px;'>" + cell2 + "</th>";
        String cell3bs = "<th style ='width:25%;height:20px;'>" + cell3 + "</th>";
        String header = "<tr>" +
                cell1bs +
                cell2bs +
                cell3bs +
                "</tr>";
        // Rows are read from the TextViews, so the report shows what is on screen, including "n/a"
        // after a clear.
        String row1 = "<tr><td>" + getResources().getString(R.string.smd_bs_name) + "</td><td  style ='width:25%;'>" + stresBS.getText().toString() + "</td><td  style ='width:25%;'>" + resBS.getText().toString() + "</td></tr>";
        String row2 = "<tr><td>" + getResources().getString(R.string.smd_2d_name) + "</td><td  style ='width:25%;'>" + stres2.getText().toString() + "</td><td  style ='width:25%;'>" + res2.getText().toString() + "</td></tr>";
        String row3 = "<tr><td>" + getResources().getString(R.string.smd_3d_name) + "</td><td  style ='width:25%;'>" + stres3.getText().toString() + "</td><td  style ='width:25%;'>" + res3.getText().toString() + "</td></tr>";
        String row4 = "<tr><td>" + getResources().getString(R.string.smd_4d_name) + "</td><td  style ='width:25%;'>" + stres4.getText().toString() + "</td><td  style ='width:25%;'>" + res4.getText().toString() + "</td></tr>";
        String row5 = "<tr><td>" + getResources().getString(R.string.smd_eia_name) + "</td><td  style ='width:25%;'>" + stresEIA.getText().toString() + "</td><td  style ='width:25%;'>" + resEIA.getText().toString() + "</td></tr>";

        String text = loadReportText();

        // Layout direction 1 is ViewCompat's right-to-left value, which adds an rtl root element;
        // the timestamp uses the default locale's date-time format.
        String datastring = "<!doctype html>" + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' " +
                "content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                "<style type='text/css'>" + text + "</style></head>" +
                "<body><div class='content'><p align='center'>" + getResources().getString(R.string.smd_name) + "</p><table width=100%><tr><th  colspan = 3 >"
                + getResources().getString(R.string.res_calc_label) + "</th></tr>" + header + row1 +
                row2 + row3 + row4 + row5 + "</table><p></p><table width=100%><tr><th  colspan = 2 >"
                + getResources().getString(R.string.res_data_label) + "</th></tr>" + r1 + "</table><p align = 'right'>"
                + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime())

                + "</p></div></body></html>";
        return datastring;
    }

    /**
     * Resets all ten rows to "n/a" and disables the report button until calculate succeeds again.
     */
    private void clearResults() {
        stresBS.setText("n/a");
        stres2.setText("n/a");
        stres3.setText("n/a");
        stres4.setText("n/a");
        stresEIA.setText("n/a");

        resBS.setText("n/a");
        res2.setText("n/a");
        res3.setText("n/a");
        res4.setText("n/a");
        resEIA.setText("n/a");
        moreButton.setEnabled(false);
    }

    private double nearestStandard(final double resistance) {
        // Rounds to three decimals so that the exact equality tests below can match series values
        // that carry rounding noise.
        double resistorR = Math.round(resistance * 1000) / 1000.0;

        // Series 0 to 5 are tried in order, and the first candidate equal to the rounded input is
        // returned at once. The first four candidates are rounded to two decimals and the last two
        // to three.
        double resistorr1 = Math.round(nearestInSeries(resistorR, 0) * 100) / 100.0;
        double resistorr2 = resistorr1;
        double resistorr3;
        double resistorr4;
        double resistorr5;
        double resistorr6;
        if (resistorr1 != resistorR) {
            resistorr2 = Math.round(nearestInSeries(resistorR, 1) * 100) / 100.0;
            if (resistorr2 != resistorR) {
                resistorr3 = Math.round(nearestInSeries(resistorR, 2) * 100) / 100.0;
                if (resistorr3 != resistorR) {
                    resistorr4 = Math.round(nearestInSeries(resistorR, 3) * 100) / 100.0;
                    if (resistorr4 != resistorR) {
                        resistorr5 = Math.round(nearestInSeries(resistorR, 4) * 1000) / 1000.0;
                        if (resistorr5 != resistorR) {
                            resistorr6 = Math.round(nearestInSeries(resistorR, 5) * 1000) / 1000.0;
                            if (resistorr6 != resistorR) {
                                // No series matched exactly, so all six candidates and the input
                                // go into one array. The value adjacent to the input after sorting
                                // that lies closest wins.
                                double[] dataSet = {resistorr1, resistorr2, resistorr3, resistorr4, resistorr5, resistorr6, resistorR};
                                // nearestNeighbor sorts dataSet in place, so the local array's
                                // order changes here.
                                resistorr1 = nearestNeighbor(dataSet, resistorR);
                            } else {
                                return resistorr6;
                            }
                        } else {
                            return resistorr5;
                        }
                    } else {
                        return resistorr4;
                    }
                } else {
                    return resistorr3;
                }
            } else {
                return resistorr2;
            }
        } else {
            return resistorr1;
        }

        return resistorr1;
    }

    private double nearestRoundedSeries(final double resistance) {
        // Same scheme as nearestStandard but limited to series 2, 3 and 4.
        double resistorR = Math.round(resistance * 1000) / 1000.0;

        double resistorr1 = Math.round(nearestInSeries(resistorR, 2) * 100) / 100.0;
        double resistorr2 = resistorr1;
        double resistorr3;
        double resistorr4;
        if (resistorr1 != resistorR) {
            resistorr2 = Math.round(nearestInSeries(resistorR, 3) * 100) / 100.0;
            if (resistorr2 != resistorR) {
                resistorr3 = Math.round(nearestInSeries(resistorR, 4) * 1000) / 1000.0;
                if (resistorr3 != resistorR) {
                    // The input itself is the fourth element so that nearestNeighbor can locate it
                    // among the three candidates.
                    resistorr4 = resistorR;
                    double[] dataSet = {resistorr1, resistorr2, resistorr3, resistorr4};
                    resistorr1 = nearestNeighbor(dataSet, resistorR);
                } else {
                    return resistorr3;
                }
            } else {
                return resistorr2;
            }
        } else {
            return resistorr1;
        }

        return resistorr1;
    }

    /**
     * Returns the value of the given series table nearest to resistorResult, in ohms. series must
     * be 0 to 5; the switch maps each to a table and to the ceiling used when scaling.
     */
    private double nearestInSeries(final double resistorResult, final int series) {
        double numbersVal = 0.0;
        double[] dataSet = new double[]{};
        switch (series) {
            case 0:
                dataSet = this.series.e6Values;
                numbersVal = 0.68;
                break;
            case 1:
                dataSet = this.series.e12Values;
                numbersVal = 0.82;
                break;
            case 2:
                dataSet = this.series.e24Values;
                numbersVal = 0.91;
                break;
            case 3:
                dataSet = this.series.e48Values;
                numbersVal = 0.953;
                break;
            case 4:
                dataSet = this.series.e96Values;
                numbersVal = 0.976;
                break;
            case 5:
                dataSet = this.series.e192Values;
                numbersVal = 0.988;
                break;
        }
        // Inputs below the table's first entry return that entry directly, without decade scaling.
        if (resistorResult < dataSet[0]) return dataSet[0];

        double t = 1;
        double resistorR = resistorResult;
        // Divides by 10 until the value is no more than numbersVal, counting the factor in t. For
        // example 4700 with series 2 goes 470, 47, 4.7, 0.47, leaving t = 10000.
        while (resistorR > numbersVal) {
            resistorR /= 10;
            t *= 10;
        }

        int iterator = 0;
        double nr1 = 0;
        while (iterator < dataSet.length) {
            // An exact entry wins; otherwise the first entry above the scaled value is compared
            // with its lower neighbour, and ties go to the upper one. If no entry is equal or
            // larger, nr1 stays 0 and the method returns 0.
            if (dataSet[iterator] == resistorR) {
                nr1 = dataSet[iterator];
                break;
            } else if (dataSet[iterator] >= resistorR && iterator == 0) {
                // When the scaled value is at or below the first entry, the lower neighbour is the
                // table's last entry divided by 10, the top of the decade below.
                double r1 = dataSet[iterator];
                double r2 = dataSet[dataSet.length - 1] / 10;

                if (r1 - resistorR > resistorR - r2)
                    nr1 = r2;
                else nr1 = r1;
                break;
            } else if (dataSet[iterator] > resistorR) {
                double r1 = dataSet[iterator];
                double r2 = dataSet[iterator - 1];

                if (r1 - resistorR > resistorR - r2)
                    nr1 = r2;
                else nr1 = r1;
                break;
            }
            iterator++;
        }
        // Undoes the decade scaling, so a match of 0.47 with t = 10000 returns 4700.
        resistorR = nr1 * t;

        return resistorR;
    }

    /**
     * Returns the element just above resistor after sorting. If resistor is last, it returns the
     * one just below instead. If resistor is not found, the index stays 0 and the second element
     * is returned.
     */
    private double nextLarger(final double[] dataSet, final double resistor) {
        double[] blackDap = sortAscending(dataSet);
        int indexInSet = 0;
        double returnV;
        for (int k = 0; k < blackDap.length; k++) {
            if (blackDap[k] == resistor) {
                indexInSet = k;
                break;
            }
        }

        // Needs at least two elements; a one-element array would index -1 here.
        if (indexInSet == blackDap.length - 1) returnV = blackDap[indexInSet - 1];
        else returnV = blackDap[indexInSet + 1];
        return returnV;
    }

    /**
     * Mirror of nextLarger: returns the element just below resistor, or the second element when
     * resistor is first or absent.
     */
    private double nextSmaller(final double[] dataSet, final double resistor) {

        double[] blackDap = sortAscending(dataSet);
        int indexInSet = 0;
        double returnV;
        for (int k = 0; k < blackDap.length; k++) {
            if (blackDap[k] == resistor) {
                indexInSet = k;
                break;
            }
        }

        if (indexInSet == 0) returnV = blackDap[1];
        else returnV = blackDap[indexInSet - 1];
        return returnV;
    }

    /**
     * For {5.6, 4.7, 4.75} and 4.75 the sort gives {4.7, 4.75, 5.6}. The larger side is 0.85 away
     * and the smaller 0.05, so 4.7 is returned; ties go to the smaller value.
     */
    private double nearestNeighbor(final double[] dataSet, final double resistor) {
        double returnV;
        double resistA = nextLarger(dataSet, resistor);
        double resistB = nextSmaller(dataSet, resistor);
        if (resistA - resistor < resistor - resistB) returnV = resistA;
        else returnV = resistB;
        return returnV;
    }

    /**
     * Selection sort done in place; the returned array is the same object that was passed in, now
     * reordered.
     */
    public double[] sortAscending(double[] dataSet) {
        int i, j;
        int index;
        double x;
        for (i = 0; i < dataSet.length; i++) {
            x = dataSet[i];
            index = i;
            for (j = (i + 1); j < dataSet.length; j++) {
                if (dataSet[j] < x) {
                    x = dataSet[j];
                    index = j;
                }
            }
            if (i != index) {
                x = dataSet[i];
                dataSet[i] = dataSet[index];
                dataSet[index] = x;
            }
        }
        return dataSet;
    }

    /**
     * Letter is the unit text written by formatOhms. A unit with no case below, such as GΩ,
     * returns the number without any letter.
     */
    private String applyMultiplierLetter(final String digit, final String Letter) {
        String text = digit;
        switch (Letter) {

            // The multiplier letter takes the decimal point's place, so "4.7" becomes "4K7", or is
            // appended, so "10" becomes "10K".
            case "kΩ":
                if (!digit.contains(".")) text = digit + "K";
                else text = digit.replace(".", "K");
                break;
            case "MΩ":
                if (!digit.contains(".")) text = digit + "M";
                else text = digit.replace(".", "M");
                break;
            // Ohms use R: "47" gives "47R", "4.7" gives "4R7", and a leading "0." is dropped, so
            // "0.47" gives "R47".
            case "Ω":
                if (!digit.contains(".")) text = digit + "R";
                else if (digit.startsWith("0.")) text = "R" + digit.substring(2);
                else text = digit.replace(".", "R");
                break;
        }
        return text;
    }

    /**
     * Calculate the matching {@code Letter code} for the input value.
     * We have a lookup table with values of 2D-series. Using this table we find the proper
     * 2D value for the input and after find the equal Letter code from the second table.
     *
     * @param code Input resistance
     * @return {@code String} with the Letter code
     */
    private String toLetterCode(double code) {
        int multiplierIterator = 0;
        double result;

        // Values at or below 0.1 clamp to 0.1, which then takes the branch below and gives
        // multiplier digit 9.
        if (code <= 0.1) {
            code = 0.1;                                         //values below 0.1 are treated as 0.1
        }
        if (code >= 0.1 && code < 1) {
            result = code * 10.0;                               //if the value from 0.1 to 1 multiply it on 10;
            multiplierIterator = 9;                             //and use 9 as the multiplier digit
        } else {
            result = code;
            // Counts powers of ten until the value fits the table's span; for example 4700 goes
            // 470, 47, 4.7 with multiplier 3.
            while (result > 9.1) {
                result /= 10.0;
                multiplierIterator++;
            }
        }

        String letter = "";
        // The table and codeLetters are parallel arrays of 33 entries each, matched by index after
        // rounding to two decimals; 4.7 is at index 20, giving "S".
        for (int i = 0; i < eSeriesValues.length; i++) {
            if (eSeriesValues[i] == Math.round(100 * result) / 100.0) {
                letter = codeLetters[i];
                break;
            }
        }
        // If no table entry equals the rounded value, letter stays empty and only the multiplier
        // digit is returned; 4700 gives "S3".
        return (letter + String.valueOf(multiplierIterator));
    }

    /**
     * Builds the three-character code: two significant digits plus a power-of-ten digit, or R as
     * the decimal point below 10 ohms.
     */
    private String toResistorCode(double resistor) {
        String result;
        if (resistor < 10.0) {
            result = NumberFormatter.formatValue(resistor, 2);
            // Branches cover the shapes of the two-decimal text: no point gets "R0" appended,
            // "0.5" becomes "R50", "0.47" becomes "R47", and "4.7" becomes "4R7".
            if (!result.contains(".")) result += "R0";
            else if (result.contains("0.") && result.length() == 3)
                result = result.replace("0.", "R") + "0";
            else if (result.contains("0.") && result.length() == 4) result = result.replace("0.", "R");
            else result = result.replace(".", "R");
        } else {
            // Takes the first two characters of the whole-number text, then counts divisions by 10
            // until the value is at most 91; 470 gives "47" plus 1, so "471".
            result = NumberFormatter.formatValue(resistor, 0).substring(0, 2);
            int t = 0;

            while (resistor > 91.0) {
                resistor /= 10.0;
                t++;
            }
            result += NumberFormatter.formatValue(t, 0);
        }
        return result;
    }

    /**
     * Four-character code: three significant digits plus a power-of-ten digit, or R in place of
     * the decimal point below 100 ohms.
     */
    private String toCompactCode(double resistor) {
        String result;

        if (resistor < 100) {
            result = NumberFormatter.formatValue(resistor, 5);
            String Letter;
            // Whole numbers are padded to four characters: 1 to 10 get "R00", so "5" becomes
            // "5R00", and 10 to 100 get "R0".
            if (!result.contains(".")) {
                if (resistor >= 1 && resistor < 10) result += "R00";
                else if (resistor >= 10 && resistor < 100) result += "R0";
            } else if (result.contains(".") && result.length() == 3) {
                // A single-decimal value below 10 such as "4.7" becomes "4R70".
                Letter = result.replace(".", "R");
                result = Letter + "0";
            } else if (result.contains("0.") && result.length() == 5) result = result.replace("0.", "R");
            else result = result.replace(".", "R");
        } else {
            // First three characters plus the count of divisions by 10 until the value is at most
            // 976; 475 needs none, giving "4750".
            result = NumberFormatter.formatValue(resistor, 0).substring(0, 3);
            int t = 0;
            while (resistor > 976.0) {
                resistor /= 10;
                t++;
            }
            result += NumberFormatter.formatValue(t, 0);
        }
        return result;
    }

    /**
     * Calculate the matching EIA 96 code for the input value.
     * The EIA 96 values are computed as 10^((n-1)/96); the matching index n is
     * combined with the multiplier letter.
     *
     * @param code Input resistance
     * @return {@code String} with the EIA 96 code
     */
    private String toEiaCode(double code) {
        double value;

        int multiplierIterator = 0;
        // Each range is scaled into 100 to 976 with a negative exponent that maps to Z, Y or X;
        // inputs at or below 0.1 clamp to 100 with exponent -3.
        if (code <= 0.1) {
            value = 0.1 * 1000;
            multiplierIterator = -3;
        } else if (code > 0.1 && code < 1) {
            value = code * 1000;
            multiplierIterator = -3;
        } else if (code >= 1 && code < 10) {
            value = code * 100;
            multiplierIterator = -2;
        } else if (code >= 10 && code < 100) {
            value = code * 10;
            multiplierIterator = -1;
        } else {
            value = code;
            // For 100 ohms and above, 4750 becomes 475 with exponent 1.
            while (value > 976) {
                value /= 10;
                multiplierIterator++;
            }
        }

        // The series values are compared after rounding to whole numbers, so only scaled values
        // that round to a whole number to two decimals can match.
        double MatchValue = Math.round(100 * value) / 100.0;
        String result = "";
        double eiaTolerance = 0;
        // For 475, i = 66 gives 10^(65/96) × 100 ≈ 475.43, which rounds to 475, so the index is
        // 66; 4750 therefore becomes "66B".
        for (int i = 1; i < 97; i++) {
            eiaTolerance = Math.round(Math.pow(10, (i - 1) / 96.0) * 100);
            if (eiaTolerance == MatchValue) {
                result = String.valueOf(i);
                // Indexes below 10 get a leading zero so every number part has two digits.
                if (i < 10) result = "0" + result;
            }
        }
        // With no match, result stays empty and only the letter is returned.
        String letter = toMultiplierLetter(multiplierIterator);
        result += letter;

        return result;
    }

    /**
     * Exponents 0 to 5 map to A to F and -1 to -3 to X, Y, Z.
     */
    private String toMultiplierLetter(int multiplier) {
        String letter = "A";
        switch (multiplier) {
            case 0:
                letter = "A";
                break;
            case 1:
                letter = "B";
                break;
            case 2:
                letter = "C";
                break;
            case 3:
                letter = "D";
                break;
            case 4:
                letter = "E";
                break;
            case 5:
                letter = "F";
                break;
            case -1:
                letter = "X";
                break;
            case -2:
                letter = "Y";
                break;
            case -3:
                letter = "Z";
                break;
            // Any other exponent, including larger ones, is shown as F.
            default:
                letter = "F";
                break;
        }
        return letter;
    }

    /**
     * Picks the largest unit that keeps the number at or above 1, so 4700 is shown in kΩ.
     */
    private String formatOhms(final double resistance) {
        String unit = "Ω";
        double value = resistance;
        if (resistance >= 1e9) {
            unit = "GΩ";
            value = resistance / 1e9;
        } else if (resistance >= 1e6) {
            unit = "MΩ";
            value = resistance / 1e6;
        } else if (resistance >= 1e3) {
            unit = "kΩ";
            value = resistance / 1e3;
        }

        // The single space before the unit is what calculate splits on to build the first row's
        // code.
        return NumberFormatter.formatValue(value, 3) + " " + unit;
    }

    /**
     * Calculate the nearest value of the 2D series for the input value.
     *
     * @param result1 Input resistance
     * @return the nearest value
     */
    private double nearestE96(final double result1) {
        double result = result1;
        int multiplierIterator = 0;
        double returnA;
        double divider = 1.0;
        // Inputs below the table's first entry divided by 10, that is 0.1, are raised to 0.1.
        if (result < (eSeriesValues[0] / 10.0)) result = (eSeriesValues[0] / 10.0);
        // Values from 0.1 to 0.91 are multiplied by 10 and marked for a final division; for
        // example 0.55 becomes 5.5 and ends as 0.56.
        if (result <= (eSeriesValues[eSeriesValues.length - 1] / 10.0) && result >= (eSeriesValues[0] / 10.0)) {
            result *= 10.0;      // scale the value by 10 into the range 1-9.1
            multiplierIterator++;
            divider = 10.0;

        } else {
            // Larger values are divided down to at most 9.0 with the factor kept in divider, so
            // 4700 becomes 4.7 with divider 1000.
            while (result > 9.0) {
                result /= 10.0;
                divider *= 10.0;
            }
        }

        double nr1 = 0;
        int j = 0;
        // Same nearest search as nearestInSeries, ties going to the upper entry; 5.5 lies between
        // 5.1 and 5.6 and picks 5.6.
        while (j < eSeriesValues.length) {
            if (eSeriesValues[j] == result) {
                nr1 = eSeriesValues[j]; //if the input value matched any of the 2D series values return that.
                break;
            } else if (eSeriesValues[j] >= result && j == 0) {
                // Wrap case: 9.05 is divided to 0.905, which is below 1.0. The lower neighbour 9.1
                // / 10 = 0.91 is closer, so 0.91 is chosen and 9.1 is returned.
                double r1 = eSeriesValues[j];
                double r2 = eSeriesValues[eSeriesValues.length - 1] / 10.0;

                if (r1 - result > result - r2) nr1 = r2;
                else nr1 = r1;
                break;
            } else if (eSeriesValues[j] > result) {
                double r1 = eSeriesValues[j];
                double r2 = eSeriesValues[j - 1];

                if (r1 - result > result - r2) nr1 = r2;
                else nr1 = r1;
                break;
            }
            j++;
        }

        // When the value was multiplied by 10, divider holds 10 and the result is divided back;
        // otherwise the decade factor is restored by multiplying.
        if (multiplierIterator != 0) returnA = nr1 / divider;
        else returnA = nr1 * divider;
        return returnA;
    }

}
