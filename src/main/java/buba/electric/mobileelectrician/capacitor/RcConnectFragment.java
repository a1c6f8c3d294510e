/*
 * Calculates the total capacitance (mode 0) or resistance (mode 1) of parts wired in parallel or
 * in series. Three fields each hold space-separated values in a different unit, and each field is
 * scaled to the first field's unit by a factor of 1000. onActivityCreated reads the mode from the
 * arguments and wires up the fields, buttons and radio group. onStart then restores the saved
 * inputs for that mode, and onPause stores them again under keys for that mode. Text and radio
 * changes call calculate, gated by the inherited edited flag; it parses the fields, combines the
 * values, shows a prefixed result and enables the button that opens an HTML summary.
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
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter3;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Serves as the TextWatcher for all three inputs; only onTextChanged does any work.
 */
public class RcConnectFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Set from the has_three_panes resource. It decides whether the summary replaces the
     * calculation_fragment container or opens in MainCalcActivity, and whether the action bar
     * title is set.
     */
    private boolean threePanes = false;
    private ElMyEdit firstInput;
    private ElMyEdit secondInput;
    private ElMyEdit thirdInput;
    private RadioGroup modeGroup;
    /**
     * The report builders copy this view's current text, so a summary always shows the last
     * displayed result.
     */
    private TextView resultView = null;
    private SharedPreferences prefs13;
    /**
     * 0 selects capacitance and 1 selects resistance; it picks the labels, prefs keys, formulas
     * and formatter.
     */
    private int mode = 0;
    /**
     * Enabled after a nonzero result is shown; focusInputByTag disables it whenever the result is
     * cleared.
     */
    private Button moreButton;
    /**
     * True when rcs is checked; only the radio listener sets it, so the check restored in onStart
     * drives it.
     */
    private boolean seriesMode = false;

    /**
     * Does nothing when Calculate is false, which is how callers that pass edited skip work. Blank
     * fields add zero. A field that fails to parse shows an error text and returns, leaving
     * moreButton and the old state untouched.
     */
    @SuppressLint("SetTextI18n")
    private void calculate(boolean Calculate) {

        if (Calculate) {

            // Every value ends up in the first field's unit; the second and third fields are
            // divided by 1000 and 1000000 to get there.
            double result = 0, valueOne = 0, valueTwo = 0, valueThree = 0;

            switch (mode) {
                case 0://Capacitor
                    if (!seriesMode) {//parallel
                        if (!"".equals(firstInput.getText().toString().trim())) {
                            valueOne = parseSumOfValues(firstInput.getText().toString());
                            // -1 is the parse-error sentinel from parseSumOfValues.
                            if (valueOne == -1) {
                                resultView.setText("Input error!");
                                return;
                            }
                        }
                        if (!"".equals(secondInput.getText().toString().trim())) {
                            valueTwo = parseSumOfValues(secondInput.getText().toString());
                            if (valueTwo == -1) {
                                resultView.setText("Input error!");
                                return;
                            }
                        }
                        if (!"".equals(thirdInput.getText().toString().trim())) {
                            valueThree = parseSumOfValues(thirdInput.getText().toString());
                            if (valueThree == -1) {
                                resultView.setText("Input error!");
                                return;
                            }
                        }
                        // Example: first "1", second "470", third "2200" gives 1 + 0.47 + 0.0022 =
                        // 1.4722 in the first field's unit.
                        result = valueOne + valueTwo / 1000 + valueThree / 1000000;
                    } else {//series
                        if (!"".equals(firstInput.getText().toString().trim())) {
                            // parseReciprocalSum returns 1/(sum of 1/value), so its reciprocal is
                            // the field's sum of reciprocals. A parse error gives 1/-1 = -1, which
                            // the check catches. A field with no positive value returns Infinity
                            // and adds 0.
                            double one = 1 / parseReciprocalSum(firstInput.getText().toString());
                            if (one == -1) {
                                resultView.setText("input error!");
                                return;
                            }
                            valueOne += one;
                        }
                        if (!"".equals(secondInput.getText().toString().trim())) {
                            // After the division the error sentinel becomes 1/(-0.001) = -1000, so
                            // a sign test is used here instead of a test for -1.
                            double one = 1 / (parseReciprocalSum(secondInput.getText().toString()) / 1000.0);
                            if (one < 0) {
                                resultView.setText("input error!");
                                return;
                            }
                            valueTwo += one;
                        }
                        if (!"".equals(thirdInput.getText().toString().trim())) {
                            double one = 1 / (parseReciprocalSum(thirdInput.getText().toString()) / 1000000.0);
                            if (one < 0) {
                                resultView.setText("input error!");
                                return;
                            }
                            valueThree += one;
                        }
                        result = valueOne + valueTwo + valueThree;
                        // Zero means no field held a positive value; it avoids dividing by zero
                        // and leads to the cleared-result path below.
                        result = result > 0 ? 1 / result : 0;
                    }
                    break;

                case 1://Resistor
                    if (!seriesMode) {//parallel
                        if (!"".equals(firstInput.getText().toString().trim())) {
                            // This is already the parallel equivalent of this field's values; its
                            // reciprocal is added as a conductance. If no value is positive,
                            // 1/Infinity adds 0.
                            double one = parseReciprocalSum(firstInput.getText().toString());
                            if (one == -1) {
                                resultView.setText("input error!");
                                return;
                            }
                            valueOne += 1 / one;
                        }
                        if (!"".equals(secondInput.getText().toString().trim())) {
                            double one = parseReciprocalSum(secondInput.getText().toString());
                            if (one == -1) {
                                resultView.setText("input error!");
                                return;
                            }
                            // Scales to the first field's unit: for "2 2", one is 1, so 1/0.001 =
                            // 1000 is added.
                            valueTwo += 1 / (one / 1000.0);
                        }
                        if (!"".equals(thirdInput.getText().toString().trim())) {
                            double one = parseReciprocalSum(thirdInput.getText().toString());
                            if (one == -1) {
                                resultView.setText("input error!");
                                return;
                            }
                            valueThree += 1 / (one / 1000000.0);
                        }
                        result = valueOne + valueTwo + valueThree;
                        // Same zero guard as the capacitor series branch.
                        result = result > 0 ? 1 / result : 0;
                    } else {//series
                        if (!"".equals(firstInput.getText().toString().trim())) {
                            valueOne = parseSumOfValues(firstInput.getText().toString());
                            if (valueOne == -1) {
                                resultView.setText("input error!");
                                return;
                            }
                        }
                        if (!"".equals(secondInput.getText().toString().trim())) {
                            valueTwo = parseSumOfValues(secondInput.getText().toString());
                            if (valueTwo == -1) {
                                resultView.setText("input error!");
                                return;
                            }
                        }
                        if (!"".equals(thirdInput.getText().toString().trim())) {
                            valueThree = parseSumOfValues(thirdInput.getText().toString());
                            if (valueThree == -1) {
                                resultView.setText("input error!");
                                return;
                            }
                        }
                        // Example: first "1" and second "500" give 1 + 0.5 = 1.5 in the first
                        // field's unit.
                        result = valueOne + valueTwo / 1000.0 + valueThree / 1000000.0;
                    }
                    break;
            }

            // A zero total, for example with all fields blank, clears the result and disables the
            // summary button instead of showing "0".
            if (result == 0) {
                focusInputByTag(mode);
            } else {

                switch (mode) {
                    case 0:
                        resultView.setText(formatFarads(result, getResources().getString(R.string.farad_ed)));
                        break;
                    case 1:
                        resultView.setText(formatOhms(result, getResources().getString(R.string.om_label_R)));
                        break;
                }

                // The summary is only reachable once a nonzero result is on screen.
                moreButton.setEnabled(true);
            }
        }
    }

    /**
     * The value is in the first resistor field's unit. Below 1e-3 it is multiplied by 1e6 and
     * keeps the plain unit. From 1e-3 up to 0.9 it is multiplied by 1000 and gets the kilo_ed
     * prefix; 0.9 and above stay unscaled with the mega_ed prefix. Examples: 0.0047 gives 4.7 with
     * kilo_ed, and 0.0002 gives 200 with the plain unit.
     */
    private String formatOhms(double value, String unit) {
        if (value < 1e-3) {
            value *= 1e6;
        } else {
            if (value >= 1e-3 && value < 0.9) {
                value *= 1e3;
                unit = getResources().getString(R.string.kilo_ed) + unit;
            } else {
                unit = getResources().getString(R.string.mega_ed) + unit;
            }
        }

        return NumberFormatter.formatValue(value, 5) + " " + unit;
    }

    /**
     * Uses the same thresholds as formatOhms, with the pico_ed, nano_ed and micro_ed prefixes.
     * Example: 0.47 gives 470 with nano_ed, and 1.5 stays 1.5 with micro_ed.
     */
    private String formatFarads(double value, String unit) {
        if (value < 1e-3) {
            value *= 1e6;
            unit = getResources().getString(R.string.pico_ed) + unit;
        } else {
            if (value >= 1e-3 && value < 0.9) {
                value *= 1e3;
                unit = getResources().getString(R.string.nano_ed) + unit;
            } else {
                unit = getResources().getString(R.string.micro_ed) + unit;
            }
        }

        return NumberFormatter.formatValue(value, 5) + " " + unit;
    }

    /**
     * Builds the HTML passed as "datacalc" to CommentFragment or MainCalcActivity. It holds a
     * title, the connection name and formula, the displayed result and one row per non-blank
     * input.
     */
    private String buildCapacitanceReport() {
        // Series is the default; the parallel branch below replaces both the name and the formula.
        String connectionName = getResources().getString(R.string.rb_series);
        String formula = "1/Ct = 1/\u04211 + 1/\u04212 + ... + 1/\u0421n";
        if (!seriesMode) {
            connectionName = getResources().getString(R.string.rb_parallel);
            formula = "Ct = \u04211 + \u04212 + ... + \u0421n";
        }
        String quantityName = getResources().getString(R.string.general_c);
        String resultValue = resultView.getText().toString();

        String line1 = "";
        // Each run of whitespace other than line breaks becomes the unit label plus ", ", and the
        // label is appended once at the end. With label U, "10 22" reads "10U, 22U".
        if (!firstInput.getText().toString().trim().equals(""))
            line1 = "<tr><td>" + firstInput.getText().toString().trim().replaceAll("[\\s&&[^\r?\n]]{1,}", getResources().getString(R.string.etmF_name).concat(", ")).concat(getResources().getString(R.string.etmF_name)) + "</td></tr>";

        String line2 = "";
        if (!secondInput.getText().toString().trim().equals(""))
            line2 = "<tr><td>" + secondInput.getText().toString().trim().replaceAll("[\\s&&[^\r?\n]]{1,}", getResources().getString(R.string.etnF_name).concat(", ")).concat(getResources().getString(R.string.etnF_name)) + "</td></tr>";

        String line3 = "";
        if (!thirdInput.getText().toString().trim().equals(""))
            line3 = "<tr><td>" + thirdInput.getText().toString().trim().replaceAll("[\\s&&[^\r?\n]]{1,}", getResources().getString(R.string.etpF_name).concat(", ")).concat(getResources().getString(R.string.etpF_name)) + "</td></tr>";


        // The inherited report text goes inside the style element.
        String textStyle = loadReportText();
        String dateStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // ViewCompat uses 1 for right-to-left layout; in that case an extra dir='rtl' HTML element
        // is put in front.
        String rtl = (ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "";

        // The heading uses the parallel string, the same title the action bar shows in mode 0,
        // above the underlined connection name.
        return "<!doctype html>" + rtl + "<html class='no-js' lang='ru'>"
                + "<head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "<meta name='author' content=''>" +
                "<style type='text/css'>" +
                textStyle +
                "</style></head>" +
                "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.parallel).concat("</i><br /><u>").concat(connectionName) + "</u></p>"
                + "<p dir = 'ltr' align='center'>" + formula + "</p>"
                + "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr><tr><td>" + quantityName + "</td><td style ='width:35%;'>" + resultValue + "</td></tr></table>"
                + "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>"

                + line1
                + line2
                + line3

                + "</table><p align = 'right'>" + dateStamp + "</p></div></body></html>";
    }

    /**
     * Same structure as the capacitance report, with resistance formulas, the three resistor unit
     * labels, the series title string and a left-padded formula line.
     */
    private String buildResistanceReport() {
        String connectionName = getResources().getString(R.string.rb_series);
        // Series is the default; the parallel branch swaps in the reciprocal formula and the
        // parallel name.
        String formula = "Rt = R1 + R2 + ... + Rn";
        if (!seriesMode) {
            connectionName = getResources().getString(R.string.rb_parallel);
            formula = "1/Rt = 1/R1 + 1/R2 + ... + 1/Rn";
        }
        String quantityName = getResources().getString(R.string.general_r);
        String resultValue = resultView.getText().toString();

        String line1 = "";
        // Rows use the same whitespace-to-label substitution as in the capacitance report.
        if (!firstInput.getText().toString().trim().equals(""))
            line1 = "<tr><td>" + firstInput.getText().toString().trim().replaceAll("[\\s&&[^\r?\n]]{1,}", getResources().getString(R.string.etMOm_name).concat(", ")).concat(getResources().getString(R.string.etMOm_name)) + "</td></tr>";

        String line2 = "";
        if (!secondInput.getText().toString().trim().equals(""))
            line2 = "<tr><td>" + secondInput.getText().toString().trim().replaceAll("[\\s&&[^\r?\n]]{1,}", getResources().getString(R.string.etKOm_name).concat(", ")).concat(getResources().getString(R.string.etKOm_name)) + "</td></tr>";

        String line3 = "";
        if (!thirdInput.getText().toString().trim().equals(""))
            line3 = "<tr><td>" + thirdInput.getText().toString().trim().replaceAll("[\\s&&[^\r?\n]]{1,}", getResources().getString(R.string.etOm_name).concat(", ")).concat(getResources().getString(R.string.etOm_name)) + "</td></tr>";


        String textStyle = loadReportText();
        String dateStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String rtl = (ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "";

        return "<!doctype html>" + rtl + "<html class='no-js' lang='ru'>"
                + "<head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "<meta name='author' content=''>" +
                "<style type='text/css'>" +
                textStyle +
                "</style></head>" +
                "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.series).concat("</i><br /><u>").concat(connectionName) + "</u></p>"
                + "<p dir = 'ltr' style ='padding-left:8px;'>" + formula + "</p>"
                + "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr><tr><td>" + quantityName + "</td><td style ='width:35%;'>" + resultValue + "</td></tr></table>"
                + "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>"

                + line1
                + line2
                + line3

                + "</table><p align = 'right'>" + dateStamp + "</p></div></body></html>";
    }


    /**
     * Called on every moreButton click, so the report reflects the inputs and result text at that
     * moment.
     */
    private String getClipboardText() {
        String resultString;

        if (mode == 0)
            resultString = buildCapacitanceReport();
        else
            resultString = buildResistanceReport();

        return resultString;
    }

    /**
     * Both tags do the same thing, and moreButton is disabled for any tag.
     */
    private void focusInputByTag(int tag) {

        switch (tag) {
            case 0:
                resultView.setText("");
                break;
            case 1:
                resultView.setText("");
                break;
        }
        moreButton.setEnabled(false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited layoutId before the view is built. The rcsave_name prefs file keeps
        // both modes' inputs under separate keys.
        layoutId = R.layout.calc_rc_connect;
        prefs13 = getActivity().getSharedPreferences(getString(R.string.rcsave_name), Context.MODE_PRIVATE);
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Appending a space lets the last value end on a separator; Double.parseDouble ignores the
     * space left in nxtval. Zero and negative values are skipped, so with none positive the sum
     * stays 0 and the method returns Infinity. A blank argument returns -1, because the lone space
     * is parsed; calculate skips blank fields first. Example: "6  3" gives 1/(1/6 + 1/3) = 2,
     * where the second space only clears nxtval.
     */
    public double parseReciprocalSum(String instr) {
        // space-separated values: returns 1 / (sum of 1/value over positive values), or -1 on a parse error
        instr = instr.trim() + " ";
        double result = 0;

        char[] sar = instr.toCharArray();

        //parse
        String nxtval = "";
        int spacecount = 0;
        for (int n = 0; n < sar.length; n++) {

            // Each character, including the separating space, is added before the check, so a
            // parsed token looks like "6 ".
            nxtval += sar[n];

            if (sar[n] == ' ') {

                spacecount++;

                try {

                    if (spacecount == 1) {// only the first of consecutive spaces ends a value


                        double temp = Double.parseDouble(nxtval);

                        // Non-positive values are left out of the sum rather than reported as
                        // errors.
                        if (temp>0) result += 1 / temp;
                    }

                    nxtval = "";

                } catch (Exception e) {
                    // Any unparsable token rejects the whole field.
                    return -1;
                }

            } else spacecount = 0;

        }

        // With an all-zero sum this is Infinity, which the callers turn into 0 by taking the
        // reciprocal.
        return 1 / result;
    }

    /**
     * Uses the same tokenising as parseReciprocalSum but adds the values directly, zero and
     * negatives included. Example: "1.5  2" gives 3.5. A blank argument also returns -1.
     */
    public double parseSumOfValues(String instr) {
        // space-separated values: returns their sum, or -1 on a parse error
        instr = instr.trim() + " ";
        double result = 0;

        char[] sar = instr.toCharArray();

        //parse
        String nxtval = "";
        int spacecount = 0;
        for (int n = 0; n < sar.length; n++) {

            nxtval += sar[n];

            if (sar[n] == ' ') {

                spacecount++;

                try {

                    if (spacecount == 1) {// only the first of consecutive spaces ends a value

                        result += Double.parseDouble(nxtval);
                    }

                    nxtval = "";

                } catch (Exception e) {
                    // One bad token returns -1 for the whole field.
                    return -1;
                }

            } else spacecount = 0;

        }

        return result;
    }

    /**
     * Runs after onActivityCreated, so mode and the views are set. Each setText fires
     * onTextChanged, which only recalculates if edited is set. Checking a radio button updates
     * seriesMode through the listener when the checked button changes.
     */
    @Override
    public void onStart() {
        super.onStart();

        switch (mode) {
            case 0:
                firstInput.setText(prefs13.getString("c1", ""));
                secondInput.setText(prefs13.getString("c2", ""));
                thirdInput.setText(prefs13.getString("c3", ""));
                // Parallel is used when nothing was saved.
                if (!prefs13.getBoolean("cseries", false)) modeGroup.check(R.id.rcp);
                else modeGroup.check(R.id.rcs);
                break;
            case 1:
                firstInput.setText(prefs13.getString("r1", ""));
                secondInput.setText(prefs13.getString("r2", ""));
                thirdInput.setText(prefs13.getString("r3", ""));
                if (!prefs13.getBoolean("rseries", false)) modeGroup.check(R.id.rcp);
                else modeGroup.check(R.id.rcs);
                break;
        }

        firstInput.requestFocus();
        // Forced true so the restored values show a result whatever edited holds.
        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //определяем, используется ли двух- или трех-окочный режим
        if (getResources().getBoolean(R.bool.has_three_panes)) threePanes = true;

        // The fragment needs arguments; a missing "Number" entry means capacitance.
        mode = getArguments().getInt("Number", 0);
        assert getView() != null;

        // Button "конспект решения" setting here:
        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the calculation title passed as "app": the parallel string for mode 0
                // and series for mode 1, matching the action bar title.
                String connectionName = getResources().getString(R.string.series);
                if (mode == 0)
                    connectionName = getResources().getString(R.string.parallel);

                if (threePanes) {//comment opens in right-hand slot

                    // The report is built at click time from the current fields and result.
                    CommentFragment details = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", getClipboardText());
                    args.putString("app", connectionName);
                    details.setArguments(args);

                    FragmentTransaction childFragTrans = getFragmentManager().beginTransaction();
                    childFragTrans.replace(R.id.calculation_fragment, details);
                    // The back stack entry lets Back return to the calculator pane.
                    childFragTrans.addToBackStack((String) null);

                    childFragTrans.commit();
                }
                else {//comment opens separately
                    // Passes the same datacalc and app extras as the pane version, along with
                    // catIndex.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", getClipboardText());
                    intent.putExtra("app", connectionName);
                    startActivity(intent);
                }
            }
        });

        TextView plusLabel1 = getView().findViewById(R.id.tv_plus);
        TextView plusLabel2 = getView().findViewById(R.id.tv_plus1);
        plusLabel1.setText("+");
        plusLabel2.setText("+");

        TextView label1 = getView().findViewById(R.id.rc_tv1);
        TextView label2 = getView().findViewById(R.id.rc_tv2);
        TextView label3 = getView().findViewById(R.id.rc_tv3);
        resultView = getView().findViewById(R.id.rc_res);
        TextView resultViewLabel = getView().findViewById(R.id.rc_res_label);

        modeGroup = getView().findViewById(R.id.radioGroup);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // Other ids leave seriesMode unchanged. The recalculation is gated by edited, so
                // switching before any edit leaves the result as it is.
                switch (i) {
                    case R.id.rcp://parallel connection is selected

                        seriesMode = false;
                        break;

                    case R.id.rcs://series connection is selected

                        seriesMode = true;
                        break;
                }

                // edited is the inherited flag shared with onTextChanged, the clear button and
                // onPause.
                calculate(edited);
            }
        });

        firstInput = getView().findViewById(R.id.rc_et1);

        // TYPE_NULL keeps the system keyboard from opening; input goes through the inherited
        // keyTouchListener and focusListener.
        firstInput.setInputType(InputType.TYPE_NULL);
        firstInput.setOnTouchListener(keyTouchListener);
        firstInput.setOnFocusChangeListener(focusListener);
        firstInput.addTextChangedListener(this);
        // Each field gets its own filter array holding a DecimalInputFilter3.
        InputFilter[] Filter = new InputFilter[1];
        Filter[0] = new DecimalInputFilter3();
        firstInput.setFilters(Filter);

        secondInput = getView().findViewById(R.id.rc_et2);
        secondInput.setInputType(InputType.TYPE_NULL);
        secondInput.setOnTouchListener(keyTouchListener);
        secondInput.setOnFocusChangeListener(focusListener);
        secondInput.addTextChangedListener(this);
        InputFilter[] Filter1 = new InputFilter[1];
        Filter1[0] = new DecimalInputFilter3();
        secondInput.setFilters(Filter1);

        thirdInput = getView().findViewById(R.id.rc_et3);
        thirdInput.setInputType(InputType.TYPE_NULL);
        thirdInput.setOnTouchListener(keyTouchListener);
        thirdInput.setOnFocusChangeListener(focusListener);
        thirdInput.addTextChangedListener(this);
        InputFilter[] Filter2 = new InputFilter[1];
        Filter2[0] = new DecimalInputFilter3();
        thirdInput.setFilters(Filter2);

        // Both radio buttons also get the inherited consumeTouchListener.
        View filterView = getView().findViewById(R.id.rcp);
        filterView.setOnTouchListener(consumeTouchListener);

        View filterView1 = getView().findViewById(R.id.rcs);
        filterView1.setOnTouchListener(consumeTouchListener);

        // Sets the result label and the three unit labels for the mode; their order matches the
        // scaling in calculate.
        switch (mode) {
            case 0://capacitance selected

                resultViewLabel.setText(getResources().getString(R.string.general_c));
                resultView.setText("");

                label1.setText(R.string.etmF_name);
                label2.setText(R.string.etnF_name);
                label3.setText(R.string.etpF_name);

                // In the three-pane layout the action bar title is left alone.
                if (!threePanes) {
                    android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null)
                        actionBar.setTitle(getResources().getString(R.string.parallel));
                }
                break;
            case 1://resistance selected

                resultViewLabel.setText(getResources().getString(R.string.general_r));
                resultView.setText("");

                label1.setText(R.string.etMOm_name);
                label2.setText(R.string.etKOm_name);
                label3.setText(R.string.etOm_name);

                if (!threePanes) {
                    // add calculation name in action bar
                    android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null)
                        actionBar.setTitle(getResources().getString(R.string.series));
                }
                break;
        }

        // clear button setting here:
        Button clearButton = getView().findViewById(R.id.button_clear);
        // edited is cleared first so the three setText calls skip calculate. focusInputByTag then
        // blanks the result and disables moreButton.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                edited = false;
                firstInput.setText("");
                secondInput.setText("");
                thirdInput.setText("");

                focusInputByTag(mode);
                firstInput.requestFocus();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        edited = false;

        SharedPreferences.Editor editor = prefs13.edit();
        switch (mode) {
            case 0:
                editor.putString("c1", firstInput.getText().toString());
                editor.putString("c2", secondInput.getText().toString());
                editor.putString("c3", thirdInput.getText().toString());
                editor.putBoolean("cseries", seriesMode);
                break;
            case 1:
                editor.putString("r1", firstInput.getText().toString());
                editor.putString("r2", secondInput.getText().toString());
                editor.putString("r3", thirdInput.getText().toString());
                editor.putBoolean("rseries", seriesMode);
                break;
        }

        editor.apply();
    }

    /**
     * Fires for all three fields, including setText calls from onStart and the clear button, which
     * is why calculation is gated by edited.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        calculate(edited);
    }

}
