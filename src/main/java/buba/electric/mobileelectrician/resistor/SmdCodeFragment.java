/*
 * Decodes a resistor's surface-mount marking typed into one edit field and shows the resistance. A
 * spinner chooses one of five marking methods (positions 0 to 4), and each has its own parser and
 * its own typing rules. Every edit passes CalcInputFilter, which refuses characters that do not
 * fit the chosen method; onTextChanged then mirrors the code into a preview and updateResult
 * dispatches on the spinner position. The code and the method are saved in onPause and restored in
 * onStart, and the report button wraps result, method and code into an HTML page. Views are bound
 * in onActivityCreated, which runs before onStart, and both the restore and updateResult use them.
 */
package buba.electric.mobileelectrician.resistor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Acts as its own TextWatcher on the code field; touched, layoutId, previewView and the keypad
 * listeners are inherited.
 */
public class SmdCodeFragment extends KeypadFragment  implements  TextWatcher {

    /**
     * Holds the saved code under "rval" and the method position under "wh"; onPause writes them
     * and onStart reads them.
     */
    private SharedPreferences prefs60;
    /**
     * updateResult enables it before parsing, and clearResult disables it when the parse gives
     * zero or the field is cleared.
     */
    private Button moreButton;
    /**
     * Selects the marking method; its position 0 to 4 picks both the parser in updateResult and
     * the character rules in CalcInputFilter.
     */
    private ElMySpinner wattSpinner = null;
    private ElMyEdit smdCodeEdit;

    /**
     * Shows the formatted resistance, or stays empty when the code gives no value; its text is
     * copied into the report.
     */
    TextView resultView = null;
    NumberFormatter formatter = new NumberFormatter();
    /**
     * Set from the has_three_panes resource; decides whether the report opens in place as a
     * fragment or in a new activity.
     */
    private boolean threePanes = false;
    /**
     * Mirrors the typed code on a drawable that onItemSelected switches between two marking
     * styles.
     */
    private TextView numberView = null;

    /**
     * Letters for parseLetterCode; index n here pairs with index n of eia96Values, and both arrays
     * hold 33 entries, so a new letter needs a value at the same position.
     */
    private String [] eia96Codes = {"A", "B", "C","D", "E", "F", "G", "H", "J", "K","L", "M", "N", "P","Q", "R", "S", "T",
            "U", "V", "W", "X", "Y","Z", "a", "b","d", "e", "f", "m", "n", "t", "y", };
    private double [] eia96Values = {1,1.1,1.2,1.3,1.5,1.6,1.8,2.0,2.2,2.4,2.7,3.0,3.3,3.6,3.9,4.3,4.7,
            5.1,5.6,6.2,6.8,7.5,8.2,9.1,2.5,3.5,4,4.5,5,6,7,8,9};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.smd_code;


        // Opened once per fragment creation; onStart and onPause both depend on it being set here.
        prefs60 = getActivity().getSharedPreferences(getString(R.string.smdsave_name),
                Context.MODE_PRIVATE);
    }

    /**
     * Recomputes the resistance when touched is true and does nothing otherwise. Positions 0 to 4
     * map to parseResistance, parseLetterCode, parseThreeDigitCode, parseFourDigitCode and
     * parseEia96Code. Every parser signals "no value" by returning 0, so a code that really
     * decodes to zero, such as '000' in position 2, is cleared like an incomplete one.
     */
    private void updateResult(boolean touched){

        double value = 0;
        if (touched) {
            // Turned on before parsing; clearResult below turns it off again if the parse gives
            // zero.
            moreButton.setEnabled(true);
            String stringValue = smdCodeEdit.getText().toString();

            int wattPosition = wattSpinner.getSelectedItemPosition();

            if (wattPosition == 0){ // bs metod
                // For example '4K7' gives 4700, shown with the om_label_R unit.
                value = parseResistance(stringValue);
                if (value == 0.0)
                    clearResult();
                else
                    resultView.setText(formatter.formatWithUnit(value,
                            getResources().getString(R.string.om_label_R),2));

            } else if (wattPosition == 1){
                // For example 'K2' gives 2.4 x 10^2 = 240.
                value = parseLetterCode(stringValue);
                if (value == 0.0)
                    clearResult();
                else
                    resultView.setText(formatter.formatWithUnit(value,
                            getResources().getString(R.string.om_label_R),2));

            } else if (wattPosition == 2) {
                // For example '472' gives 47 x 10^2 = 4700.
                value = parseThreeDigitCode(stringValue);
                if (value == 0.0)
                    clearResult();
                else
                    resultView.setText(formatter.formatWithUnit(value,
                            getResources().getString(R.string.om_label_R),2));

            } else if (wattPosition == 3) {
                // For example '4701' gives 470 x 10^1 = 4700.
                value = parseFourDigitCode(stringValue);
                if (value == 0.0)
                    clearResult();
                else
                    resultView.setText(formatter.formatWithUnit(value,
                            getResources().getString(R.string.om_label_R),2));

            } else if (wattPosition == 4) {
                // For example '01C' gives 100 x 10^2 = 10000.
                value = parseEia96Code(stringValue);
                if (value == 0.0)
                    clearResult();
                else
                    resultView.setText(formatter.formatWithUnit(value,
                            getResources().getString(R.string.om_label_R),2));
            }


        }
    }

    /**
     * Empties the result and disables the report button, so no report is built from an empty
     * result.
     */
    private void clearResult(){
        resultView.setText("");
        moreButton.setEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner position is restored before the text, so the filter and updateResult see the
        // saved method when the saved code is set.
        wattSpinner.setSelection(prefs60.getInt("wh", 0));
        smdCodeEdit.setText(prefs60.getString("rval", ""));
        smdCodeEdit.requestFocus();
        // Forces one computation as if touched were true, so a restored code shows its result even
        // when the text change above skipped updateResult.
        updateResult(true);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes))
        {
            // Three-pane layout
            threePanes = true;
        }

        assert getView() != null;
        Button clearButton = (Button) getView().findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so that CalcInputFilter and updateResult do nothing for the
                // emptied text; clearResult then empties the output itself.
                touched = false;
                smdCodeEdit.setText("");
                clearResult();
            }
        });
        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Starts enabled; from here on updateResult and clearResult manage it.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the three-pane layout the report replaces the calculation_fragment pane and
                // goes on the back stack, so Back returns here; otherwise MainCalcActivity is
                // started with the same "datacalc" and "app" extras plus a category index.
                if (threePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.smd_name));
                    commentFragment.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, commentFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                }
                else
                {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.smd_name));
                    startActivity(intent);
                }
            }
        });

        previewView = (TextView) getView().findViewById(R.id.res_preview);

        numberView = (TextView) getView().findViewById(R.id.smd_num);
        resultView = (TextView) getView().findViewById(R.id.smd_res);
        smdCodeEdit = (ElMyEdit)getView().findViewById(R.id.et_smd_code);
        // Input type 0 is TYPE_NULL, so the system soft keyboard is not used for this field.
        smdCodeEdit.setInputType(0);

        smdCodeEdit.setOnTouchListener(contentTouchListener);
        smdCodeEdit.setOnFocusChangeListener(focusListener);

        smdCodeEdit.addTextChangedListener(this);
        // Every change, including setText from code, passes through CalcInputFilter before
        // onTextChanged fires.
        smdCodeEdit.setFilters(new InputFilter[]{ new CalcInputFilter()} );

        wattSpinner = (ElMySpinner)getView().findViewById(R.id.spin_smd_markname);
        ArrayAdapter<String> appsadapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.smd_metod));
        appsadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        wattSpinner.setAdapter(appsadapter);

        wattSpinner.setOnTouchListener(touchFlagListener);
        // When the method changes, the preview style changes, a typed code is dropped because it
        // would not fit the new format, and the new position is passed to applyKeyboardMode.
        wattSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Preview style depends on the marking method
                switch (i){
                    // Position 0 uses the smd_bs drawable with black text; every other method
                    // shares eia_smd with white text.
                    case 0: numberView.setBackgroundResource(R.drawable.smd_bs);
                        numberView.setTextColor(Color.BLACK);
                        break;
                    default: numberView.setBackgroundResource(R.drawable.eia_smd);
                        numberView.setTextColor(Color.WHITE);
                        break;
                }
                // Guarded by touched, so a selection made while touched is false keeps the current
                // code.
                if (touched)
                    smdCodeEdit.setText("");
                applyKeyboardMode(i);
                updateResult(touched);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Mirrors the raw code into the preview and recomputes; updateResult skips the work while
        // touched is false.
        numberView.setText(charSequence);
        updateResult(touched);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before saving; while it stays false, CalcInputFilter accepts any text and
        // updateResult skips work.
        touched =false;
        SharedPreferences.Editor editor = prefs60.edit();
        // The keys match the reads in onStart; apply() writes to disk asynchronously.
        editor.putString("rval", smdCodeEdit.getText().toString());
        editor.putInt("wh", wattSpinner.getSelectedItemPosition());
        editor.apply();

    }

    /**
     * Enforces the shape of the code for each method as it is typed. Returning null keeps the
     * change as given, and returning "" drops the inserted text.
     */
    private class CalcInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String result = null;
            String typedText;
            int wattPosition;

            if (touched) {
                // The length checks below use dest followed by source; for a deletion source is
                // empty, so this is just the current text.
                typedText = dest.toString() + source.toString();
                // invalidCount returns to 0 while the field is empty or all digits, and grows by
                // one on each filtered change while the field holds a non-digit, so a positive
                // count means a letter is already present.
                if (isNumeric(smdCodeEdit.getText().toString()) || "".equals(smdCodeEdit.getText().toString()))
                    invalidCount = 0;
                else
                    invalidCount++;

                // A second non-digit is refused once one is present, so a typed code carries at
                // most one letter. Deletions also land here, but their source is empty, so
                // returning "" leaves them unchanged.
                if (!isNumeric(source.toString()) && invalidCount > 0) {
                    result = "";
                } else {
                    wattPosition = wattSpinner.getSelectedItemPosition();

                    // Position 0 allows up to four characters, and a fourth character may be a
                    // digit only when a letter is already present, so four plain digits are
                    // refused. '3K45' is accepted, while '3450' stops at '345'.
                    if (wattPosition == 0) { // bs metod
                        if (typedText.length() > 4) {
                            result = "";
                        } else if (typedText.length() == 4 && invalidCount == 0 && isNumeric(source.toString())) {
                            result = "";
                        }

                    } else if (wattPosition == 1) {
                        // Position 1 allows exactly a letter then a digit. A digit at index 0, a
                        // non-digit at index 1 and a digit after a digit are all refused; 'K2'
                        // passes.
                        if (typedText.length() > 2) {
                            result = "";
                        } else if (!isNumeric(source.toString()) && dstart == 1) {
                            result = "";
                        } else if (isNumeric(source.toString()) && dstart == 0) {
                            result = "";
                        } else if (isNumeric(typedText) && isNumeric(source.toString())) {
                            result = "";
                        }

                    } else if (wattPosition == 2){
                        // Position 2 has only a three-character limit here; letters are governed
                        // by the one-letter rule above.
                        if (typedText.length() > 3) {
                            result = "";
                        }
                    } else if (wattPosition == 3) { // чет. 4-х знач
                        // Position 3 has only a four-character limit.
                        if (typedText.length() > 4) {
                            result = "";
                        }

                    } else if (wattPosition == 4) {
                        // Position 4 takes two digits then a letter, as in '01C'. The first two
                        // characters must be digits.
                        if (typedText.length() > 3) {
                            result = "";
                        } else if (typedText.length() == 1 && !isNumeric(source.toString())) {
                            result = "";
                        } else if (typedText.length() == 2 && !isNumeric(source.toString())) {
                            result = "";
                        } else if (typedText.length() == 3 ) {
                            // On a three-character edit, a letter anywhere but index 2 is refused,
                            // and so is a digit at index 2.
                            if (!isNumeric(source.toString()) && dstart != 2) {
                                result = "";
                            } else if (isNumeric(source.toString()) && dstart == 2) {
                                result = "";
                            }

                        }
                    }
                }
            }

            // null accepts source unchanged, including every edit made while touched is false.
            return result;
        }
        /**
         * Kept per filter instance across calls; only the check at the top of filter resets it.
         */
        int invalidCount = 0;
    }

    /**
     * Builds the report page from the current result text, the selected method's label and the raw
     * code. It is wrapped in the CSS from readReport and stamped with the current date and time in
     * the default locale format.
     */
    private String buildReportHtml() {

        String custResult = "<tr><td>"+getResources().getString(R.string.res_label)
                + "</td><td style ='width:35%;'>"
                +resultView.getText().toString() +"</td></tr>";


        String dataParams = "<tr><td colspan = 2>"+wattSpinner.getSelectedItem().toString() +"</td></tr>";

        String inputParams = "<tr><td>"+getResources().getString(R.string.smd_value_name)
                + "</td><td style ='width:35%;'>"
                +smdCodeEdit.getText().toString() +"</td></tr>";

        String reportCss = readReport();
        DateFormat df = DateFormat.getDateTimeInstance();
        String CurrentTime = df.format(Calendar.getInstance().getTime());
        // Layout direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL; for right-to-left layouts a
        // dir='rtl' tag is put in front of the html tag.
        String isRTL = (ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "";
        String reportHTML = "<!doctype html>" +
                isRTL +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + reportCss + "</style>" +
                "</head><body><div class='content'>" +
                "<p align='center'>" +
                getResources().getString(R.string.smd_name) +
                "</p><table width=100%><tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_calc_label) +
                "</th></tr>" +
                custResult +
                "</table><p></p><table width=100%><tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_data_label)+
                "</th></tr>" +
                dataParams +
                inputParams  +
                "</table><p align = 'right'>" + CurrentTime + "</p></div></body></html>";


        return reportHTML;
    }

    /**
     * Decodes position 0 codes of one to four characters. Digits are the significant figures, and
     * a letter R, K or M both marks the decimal point and sets ohms, kilo-ohms or megohms. Each
     * letter position sets value to that unit divided by ten for each digit after it, and the
     * joined digits are multiplied by it. An empty string, a lone letter and four plain digits
     * give 0.
     */
    private double parseResistance (String newValue){
        double output = 0;

        StringBuilder sb = new StringBuilder();
        // split into single characters
        String[] list = newValue.split("(?<=\\G.{1})");

            if (list.length == 1) {
                if (isNumeric(newValue)) {
                    // single digit
                    sb.append(list[0]);
                    output = Double.parseDouble(sb.toString());
                }
            } else if (list.length == 2) {

                if (isNumeric(newValue)) {
                    // two digits
                    sb.append(list[0]);
                    sb.append(list[1]);
                    output = Double.parseDouble(sb.toString());
                } else {
                    // 4R, R5, 4K
                    double value = 1;
                    // For 'R5', the R has one digit after it, so value is 0.1 and the result is 5
                    // x 0.1 = 0.5. '4K' gives 4 x 1000 = 4000.
                    if (isNumeric(list[0])) {
                        sb.append(list[0]);
                    } else {
                        if ("R".equals(list[0]))
                            value = 0.1;
                        else if ("K".equals(list[0]))
                            value = 100;
                        else if ("M".equals(list[0]))
                            value = 100000;
                    }

                    if (isNumeric(list[1])) {
                        sb.append(list[1]);
                    } else {
                        if ("R".equals(list[1]))
                            value = 1;
                        else if ("K".equals(list[1]))
                            value = 1000;
                        else if ("M".equals(list[1]))
                            value = 1000000;
                    }
                    output = Double.parseDouble(sb.toString()) * value;
                }
            } else if (list.length == 3) {
                if (isNumeric(newValue)) {
                    // three digits
                    sb.append(list[0]);
                    sb.append(list[1]);
                    sb.append(list[2]);
                    output = Double.parseDouble(sb.toString());
                } else {
                    // 4R7, 4K7, 47K
                    double value = 1;
                    // '4K7' gives 47 x 100 = 4700, '47K' gives 47 x 1000 = 47000 and 'R47' gives
                    // 47 x 0.01 = 0.47.
                    if (isNumeric(list[0])) {
                        sb.append(list[0]);
                    } else {
                        if ("R".equals(list[0]))
                            value = 0.01;
                        else if ("K".equals(list[0]))
                            value = 10;
                        else if ("M".equals(list[0]))
                            value = 10000;
                    }

                    if (isNumeric(list[1])) {
                        sb.append(list[1]);
                    } else {
                        if ("R".equals(list[1]))
                            value = 0.1;
                        else if ("K".equals(list[1]))
                            value = 100;
                        else if ("M".equals(list[1]))
                            value = 100000;
                    }

                    if (isNumeric(list[2])) {
                        sb.append(list[2]);
                    } else {
                        if ("R".equals(list[2]))
                            value = 1;
                        else if ("K".equals(list[2]))
                            value = 1000;
                        else if ("M".equals(list[2]))
                            value = 1000000;
                    }
                    output = Double.parseDouble(sb.toString()) * value;
                }
            } else if (list.length == 4) {

                // Four plain digits leave output at 0; the filter refuses this case for position 0
                // as well.
                if (isNumeric(newValue)) {
                    // do nothing
                } else {
                    // 3K45 -> 3450
                    double value = 1;
                    // '3K45' gives 345 x 10 = 3450; 'R470' gives 470 x 0.001 = 0.47.
                    if (isNumeric(list[0])) {
                        sb.append(list[0]);
                    } else {
                        if ("R".equals(list[0]))
                            value = 0.001;
                        else if ("K".equals(list[0]))
                            value = 1;
                        else if ("M".equals(list[0]))
                            value = 1000;
                    }

                    if (isNumeric(list[1])) {
                        sb.append(list[1]);
                    } else {
                        if ("R".equals(list[1]))
                            value = 0.01;
                        else if ("K".equals(list[1]))
                            value = 10;
                        else if ("M".equals(list[1]))
                            value = 10000;
                    }

                    if (isNumeric(list[2])) {
                        sb.append(list[2]);
                    } else {
                        if ("R".equals(list[2]))
                            value = 0.1;
                        else if ("K".equals(list[2]))
                            value = 100;
                        else if ("M".equals(list[2]))
                            value = 100000;
                    }

                    if (isNumeric(list[3])) {
                        sb.append(list[3]);
                    } else {
                        if ("R".equals(list[3]))
                            value = 1;
                        else if ("K".equals(list[3]))
                            value = 1000;
                        else if ("M".equals(list[3]))
                            value = 1000000;
                    }

                    output = Double.parseDouble(sb.toString()) * value;

                }
            }

        return output;
    }
    /**
     * Decodes position 1. The first character is looked up in eia96Codes for a mantissa, and the
     * second digit is a power of ten, where 9 stands for ten to the minus one. An unknown letter
     * leaves the mantissa at 0. A non-numeric second character throws inside the try and becomes
     * 0, so both cases show no result. 'A9' gives 1 x 0.1 = 0.1.
     */
    private double parseLetterCode(String newValue){
        double value = 0;
        double output = 0;
        String[] list = newValue.split("(?<=\\G.{1})");

        if (list.length >= 2) {
            try {
                int charIndex = 0;
                while (charIndex < eia96Codes.length) {
                    // A linear search over the paired arrays; the first match wins, and its index
                    // picks the value.
                    if (eia96Codes[charIndex].equals(list[0])) {
                        value = eia96Values[charIndex];
                        break;
                    }
                    charIndex++;
                }

                // Math.pow(-1, 1) is -1, so digit 9 yields 10^-1, and any other digit d yields
                // 10^d.
                if (Double.parseDouble(list[1]) == 9){
                    output = Math.pow(10, Math.pow(-1, 1)) * value;
                } else {
                    output = Math.pow(10, Double.parseDouble(list[1])) * value;
                }

            } catch (Exception e){
                output = 0;
            }
        }

        return output;
    }

    /**
     * Decodes position 3. Four digits are three significant figures and a power-of-ten digit.
     * Otherwise one letter marks the decimal point: R means ohms, and M or m means milliohms,
     * scaled by a tenth for each digit after the letter. Fewer than four characters give 0.
     */
    private double parseFourDigitCode(String newValue){
        double output = 0;
        String[] list = newValue.split("(?<=\\G.{1})");

        if (list.length < 4){
            // no value
        } else {

            if (isNumeric(newValue)) {
                // 4 digmt nums
                int number = Integer.parseInt(list[0] + list[1] + list[2]);
                // '4701' gives 470 x 10^1 = 4700; '1000' gives 100 x 1 = 100.
                output = number * Math.pow(10, Integer.parseInt(list[3]));
            } else {
                // 4 digmt letters
                StringBuilder sb = new StringBuilder();
                double value = 1;
                if (isNumeric(list[0])) {
                    sb.append(list[0]);
                } else {
                    if ("M".equals(list[0]) || "m".equals(list[0]))
                        value = 0.000001;
                    else if ("R".equals(list[0]))
                        value = 0.001;
                }

                if (isNumeric(list[1])) {
                    sb.append(list[1]);
                } else {
                    if ("M".equals(list[1]) || "m".equals(list[1]))
                        value = 0.00001;
                    else if ("R".equals(list[1]))
                        value = 0.01;
                }

                if (isNumeric(list[2])) {
                    sb.append(list[2]);
                } else {
                    if ("M".equals(list[2]) || "m".equals(list[2]))
                        value = 0.0001;
                    else if ("R".equals(list[2]))
                        value = 0.1;
                }

                if (isNumeric(list[3])) {
                    sb.append(list[3]);
                } else {
                    if ("M".equals(list[3]) || "m".equals(list[3]))
                        value = 0.001;
                    else if ("R".equals(list[3]))
                        value = 1;
                }
                // '47R0' gives 470 x 0.1 = 47; '4m70' gives 470 x 0.00001 = 0.0047.
                output = Double.parseDouble(sb.toString()) * value;
            }
        }

        return output;
    }

    /**
     * Decodes position 2 the same way with two significant figures. Three digits mean two figures
     * and a power-of-ten digit; otherwise R, or M or m, marks the decimal point in ohms or
     * milliohms. Fewer than three characters give 0.
     */
    private double parseThreeDigitCode(String newValue){
        double output = 0;

        String[] list = newValue.split("(?<=\\G.{1})");

        if (list.length < 3){
            // no value
        } else {

            if (isNumeric(newValue)) {
                // 3 digmt nums
                int number = Integer.parseInt(list[0] + list[1]);
                // '472' gives 47 x 10^2 = 4700; '100' gives 10 x 1 = 10; '000' gives 0 and so
                // shows no result.
                output = number * Math.pow(10, Integer.parseInt(list[2]));
            } else {
                // 3 digmt letters
                double value = 1;
                StringBuilder sb = new StringBuilder();
                if (isNumeric(list[0])) {
                    sb.append(list[0]);
                } else {
                    if ("M".equals(list[0]) || "m".equals(list[0]))
                        value = 0.00001;
                    else if ("R".equals(list[0]))
                        value = 0.01;
                }

                if (isNumeric(list[1])) {
                    sb.append(list[1]);
                } else {
                    if ("M".equals(list[1]) || "m".equals(list[1]))
                        value = 0.0001;
                    else if ("R".equals(list[1]))
                        value = 0.1;
                }

                if (isNumeric(list[2])) {
                    sb.append(list[2]);
                } else {
                    if ("M".equals(list[2]) || "m".equals(list[2]))
                        value = 0.001;
                    else if ("R".equals(list[2]))
                        value = 1;
                }
                // '4R7' gives 47 x 0.1 = 4.7; 'R47' gives 47 x 0.01 = 0.47; '4m7' gives 47 x
                // 0.0001 = 0.0047.
                output = Double.parseDouble(sb.toString()) * value;
            }
        }

        return output;
    }

    /**
     * Decodes position 4. The first two digits are an index from 01 to 96 into the E96 series, and
     * the third character is a multiplier letter. The series value for index i is 100 x
     * 10^((i-1)/96), rounded, so 01 gives 100 and 96 gives 976. The result is that value times ten
     * to the multiplierForLetter power.
     */
    private double parseEia96Code(String newValue){
        double output = 0;
        String[] list = newValue.split("(?<=\\G.{1})");
        if (list.length >= 3) {
            StringBuilder sb = new StringBuilder();
            double termFilter96row;
            sb.append(list[0]);
            sb.append(list[1]);
            double code = 0;
            try {
                // First characters that do not parse as a number return 0 without a message.
                code = Double.parseDouble(sb.toString());
            } catch (Exception e) {
                return output;
            }

            // Indexes above 96 show the smd_eia_err toast and give 0. An index of 0 or below
            // passes this check but never matches in the loop, so it also gives 0.
            if (code > 96) {
                showToast(R.string.smd_eia_err);
                return  output;
            }
            int i = 1;
            while (i < 97) {
                // For code 49: 10^(48/96) x 100 = 316.2, which rounds to 316.
                termFilter96row = Math.pow(10.0, ((double) (i - 1) / 96.0));
                termFilter96row *= 100;
                if (i == code) {
                    // '49B' gives 316 x 10^1 = 3160.
                    output = Math.pow(10, multiplierForLetter(list[2])) * Math.round(termFilter96row);
                    break;
                }
                i++;
            }
        }

        return output;
    }

    /**
     * Maps the third EIA-96 character to a power of ten: A is 0, B or H is 1, C is 2, D is 3, E is
     * 4, F is 5, X or S is -1, Y or R is -2, and Z is -3. Any other string keeps the initial 0, so
     * it reads like A.
     */
    private double multiplierForLetter(String eiaLetterCode){
        double multiplier = 0;
        switch (eiaLetterCode){
            case "A":
                multiplier = 0;
                break;
            case "B":
            case "H":
                multiplier = 1;
                break;
            case "C":
                multiplier = 2;
                break;
            case "D":
                multiplier = 3;
                break;
            case "E":
                multiplier = 4;
                break;
            case "F":
                multiplier = 5;
                break;
            case "X":
            case "S":
                multiplier = -1;
                break;
            case "Y":
            case "R":
                multiplier = -2;
                break;
            case "Z":
                multiplier = -3;
                break;
        }

        return  multiplier;
    }

    /**
     * True only when the whole string parses as an int. Empty strings, null, values beyond int
     * range and anything containing a letter give false, while a leading sign is accepted by
     * Integer.parseInt.
     */
    private boolean isNumeric(String str) {
        boolean result = false;
        try {
            int d = Integer.parseInt(str);
            result = true;
        } catch (Exception e) {

        }

        return result;
    }
}
