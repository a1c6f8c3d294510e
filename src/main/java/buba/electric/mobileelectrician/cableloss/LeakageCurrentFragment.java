/*
 * Computes two leakage-current figures in milliamps from a current and a cable length, adds them,
 * and shows their sum multiplied by 3 and passed through a WireTable rounding. Text watchers on
 * both inputs and the unit spinner all feed calculate(), which parses the fields and either fills
 * the four result views or resets them through getClipboardText(). The inherited edited flag gates
 * every automatic recalculation. onStart restores the saved inputs and forces one calculation, and
 * onPause writes them back. The "more" button turns the current results into an HTML report and
 * shows it either in a pane or in a new activity.
 */
package buba.electric.mobileelectrician.cableloss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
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
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.Calendar;

public class LeakageCurrentFragment extends ElectricKeyboardFragment implements TextWatcher {

    private ElMySpinner unitSpinner = null;
    /**
     * Used only for roundUpBreaker on the tripled total leakage.
     */
    private WireTable leakageCalculator = new WireTable();
    private ElMyEdit currentEdit13 = null;
    private ElMyEdit lengthEdit = null;
    /**
     * Keeps the inputs between onPause and onStart under the keys "i" (current), "l" (length) and
     * "spl" (unit spinner position).
     */
    private SharedPreferences prefs48;
    private InputError errorBar;
    private Button moreButton;
    private TextView currentResult = null;
    private TextView resultLoss1 = null;
    private TextView resultLoss2 = null;
    private TextView resultLoss3 = null;
    /**
     * Taken from a boolean resource; it decides whether the report replaces the calculation pane
     * or opens MainCalcActivity.
     */
    private boolean hasThreePanes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.other_leakage;
        // The preferences file name comes from a string resource, so this screen's saved values
        // stay apart from those of other calculators.
        prefs48 = getActivity().getSharedPreferences(getString(R.string.lossisave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes))
            hasThreePanes = true;


        assert getView() != null;
        Button clearButton = (Button) getView().findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // edited is cleared first so that the two setText("") calls below do not start a
                // calculation; the empty text still reaches onTextChanged, which resets the
                // results.
                edited = false;
                currentEdit13.setText("");
                lengthEdit.setText("");
                currentEdit13.requestFocus();
                getClipboardText();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (hasThreePanes) {
                    CommentFragment someFragment = new CommentFragment();
                    Bundle someBundle = new Bundle();
                    // The report is built at click time, so it holds whatever the result views
                    // show right now.
                    someBundle.putString("datacalc", buildReportHtml());
                    someBundle.putString("app", getResources().getString(R.string.loss_i_name));
                    someFragment.setArguments(someBundle);
                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, someFragment);
                    // Adding to the back stack lets the Back key bring the calculation pane back.
                    transaction.addToBackStack((String) null);
                    transaction.commit();

                } else {
                    Intent i = new Intent(getActivity(), MainCalcActivity.class);
                    i.putExtra("catIndex", 41);
                    i.putExtra("datacalc", buildReportHtml());
                    i.putExtra("app", getResources().getString(R.string.loss_i_name));
                    startActivity(i);
                }
            }
        });

        currentResult = (TextView) getView().findViewById(R.id.tv_lossi_res);
        resultLoss1 = (TextView) getView().findViewById(R.id.tv_lossi_res1);
        resultLoss2 = (TextView) getView().findViewById(R.id.tv_lossi_res2);
        resultLoss3 = (TextView) getView().findViewById(R.id.tv_lossi_res3);
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        currentEdit13 = (ElMyEdit) getView().findViewById(R.id.et_lossi_i);
        // Input type 0 is InputType.TYPE_NULL, so the system soft keyboard is not set up for this
        // field; typing goes through the inherited touch and focus listeners.
        currentEdit13.setInputType(0);
        currentEdit13.setOnTouchListener(keyTouchListener);
        currentEdit13.setOnFocusChangeListener(focusListener);
        currentEdit13.addTextChangedListener(this);

        lengthEdit = (ElMyEdit) getView().findViewById(R.id.et_lossi_l);
        lengthEdit.setInputType(0);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        lengthEdit.addTextChangedListener(this);

        // The same DecimalInputFilter2 restricts what both fields accept.
        currentEdit13.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        unitSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ed_len);
        ArrayAdapter<String> sAdaptSec = new StringArrayAdapter(getActivity(), getResources()
                .getStringArray(R.array.ed_seckz_l));
        sAdaptSec
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        unitSpinner.setOnTouchListener(consumeTouchListener);
        unitSpinner.setAdapter(sAdaptSec);
        unitSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(
                            AdapterView<?> arg0, View arg1,
                            int arg2, long arg3) {
                        // A change of length unit recalculates with the existing numbers, but only
                        // when edited is set.
                        calculate(edited);
                    }

                    public void onNothingSelected(
                            AdapterView<?> arg0) {
                    }
                });
    }


    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // An empty field or a lone "." cannot be parsed, so the results are reset without trying
        // to calculate.
        if (("".equals(s.toString())) || (".".equals(s.toString()))) {
            getClipboardText();
        } else {
            calculate(edited);

        }

    }

    /**
     * Does nothing unless editedCalc is true. A field that fails to parse, or a zero in either
     * field, resets the results. Otherwise it fills currentResult, resultLoss1, resultLoss2 and
     * resultLoss3 and hides the error bar.
     */
    private void calculate(boolean editedCalc) {
        if (editedCalc) {
            double current;
            double lengthWire;
            try {
                current = Double.parseDouble(currentEdit13.getText()
                        .toString());
                lengthWire = Double.parseDouble(lengthEdit.getText()
                        .toString());
            } catch (Exception e) {
                // Both fields are parsed together, so one bad field resets all results.
                getClipboardText();
                return;
            }
            if (!((current == 0) || (lengthWire == 0))) {
                String s;
                // Fixed multipliers: kSl scales the length in metres and kSi scales the current.
                double kSi = 0.4, kSl = 0.01;
                double flowLoss, lengthLoss, fullLoss2, fullLoss;
                StringBuilder builder = new StringBuilder();

                // second spinner item means the length is given in feet
                int pos11 = unitSpinner.getSelectedItemPosition();
                // Example: 100 ft becomes 30.48 m before the length multiplier is applied.
                if (pos11 == 1)
                    lengthWire *= 0.3048;

                // Example: with 10 A and 100 m, this gives 0.01 × 100 = 1.00 mA. The next value is
                // 0.4 × 10 = 4.00 mA, and the total is 5.00 mA.
                flowLoss = kSl * lengthWire;
                s = NumberFormatter.formatValue(flowLoss, 2);
                builder.append(s);
                builder.append(" ");
                s = getResources().getString(R.string.milli_amps);
                builder.append(s);
                currentResult.setText(builder.toString());
                // One builder is reused for each result, so it is emptied after every setText.
                builder.delete(0, builder.length());
                lengthLoss = kSi * current;
                s = NumberFormatter.formatValue(lengthLoss, 2);
                builder.append(s);
                builder.append(" ");
                s = getResources().getString(R.string.milli_amps);
                builder.append(s);
                resultLoss1.setText(builder.toString());
                builder.delete(0, builder.length());
                fullLoss = flowLoss + lengthLoss;
                s = NumberFormatter.formatValue(fullLoss, 2);
                builder.append(s);
                builder.append(" ");
                s = getResources().getString(R.string.milli_amps);
                builder.append(s);
                resultLoss2.setText(builder.toString());
                builder.delete(0, builder.length());
                // The 5.00 mA total from the example becomes 15 before rounding. This is the only
                // result shown with no decimals.
                fullLoss2 = leakageCalculator.roundUpBreaker(fullLoss * 3);
                // A rounded value of 0 is shown as "-" instead of "0 mA".
                if (fullLoss2 == 0) {
                    s = "-";
                    resultLoss3.setText(s);
                } else {
                    s = NumberFormatter.formatValue(fullLoss2, 0);
                    builder.append(s);
                    builder.append(" ");
                    s = getResources().getString(R.string.milli_amps);
                    builder.append(s);
                    resultLoss3.setText(builder.toString());
                }
                errorBar.setVisibility(View.GONE);
                // Only currentResult's visibility is switched; the three other result views are
                // only cleared by getClipboardText.
                currentResult.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);

            } else
                getClipboardText();
        }
    }

    /**
     * Builds a full HTML page with a results table (the four result texts) and an input table
     * (current in amps and length with the unit label picked in the spinner). It uses the
     * inherited report stylesheet text and adds the current date and time.
     */
    private String buildReportHtml() {
        String r = "<tr><td>" + getResources().getString(R.string.loss_i_res) + "</td><td style ='width:35%;'>" + currentResult.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.loss_i_res1) + "</td><td style ='width:35%;'>" + resultLoss1.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.loss_i_res2) + "</td><td style ='width:35%;'>" + resultLoss2.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.loss_i_res3) + "</td><td style ='width:35%;'>" + resultLoss3.getText().toString() + "</td></tr>";

        String current = currentEdit13.getText().toString() + " " + getResources().getString(R.string.amps_label);
        String length = lengthEdit.getText().toString() + " " + unitSpinner.getSelectedItem().toString();
        current = "<tr><td>" + getResources().getString(R.string.label_lossi) + "</td><td style ='width:35%;'>" + current + "</td></tr>";
        length = "<tr><td>" + getResources().getString(R.string.label_lossl) + "</td><td style ='width:35%;'>" + length + "</td></tr>";

        String css = loadReportText();
        // Layout direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL, so a right-to-left layout adds a
        // dir='rtl' tag in front of the html element.
        String base = android.support.v4.view.ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "";
        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        return "<!doctype html>" + base + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" + css + "</style></head><body><div class='content'><p align='center'><i>" + getResources().getString(R.string.loss_i_name) + "</i></p>"
                + "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + r + "</table><p></p><table width=100%><tr><th  colspan = 2 >"
                + getResources().getString(R.string.res_data_label) + "</th></tr>" + current + length + "</table>" +
                "<p align = 'right'>" + date + "</p></div></body></html>";
    }

    /**
     * Puts the screen into its "no result" state: it empties all four results, hides
     * currentResult, shows the error bar with collectFlags, and disables the report button so no
     * empty report can be opened.
     */
    private void getClipboardText() {
        currentResult.setText("");
        currentResult.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        resultLoss1.setText("");
        resultLoss2.setText("");
        resultLoss3.setText("");
        moreButton.setEnabled(false);
    }


    public void afterTextChanged(Editable s) {

    }


    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // edited is cleared so that restoring the text in onStart does not trigger a calculation
        // for each field.
        edited = false;
        SharedPreferences.Editor ed = prefs48.edit();
        ed.putString("i", currentEdit13.getText().toString());
        ed.putString("l", lengthEdit.getText().toString());
        ed.putInt("spl", unitSpinner.getSelectedItemPosition());
        // apply() writes the preferences in the background without blocking onPause.
        ed.apply();

    }

    @Override
    public void onStart() {
        super.onStart();
        currentEdit13.setText(prefs48.getString("i", ""));
        lengthEdit.setText(prefs48.getString("l", ""));
        unitSpinner.setSelection(prefs48.getInt("spl", 0));
        currentEdit13.requestFocus();
        // Each restored setText runs while edited is false, so this forced call gives the one
        // calculation; with empty saved fields it only resets the results.
        calculate(true);
    }
}
