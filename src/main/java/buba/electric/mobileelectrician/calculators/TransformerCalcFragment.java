/*
 * Solves the ideal transformer relation Uin / Uout = W1 / W2 for whichever of the four quantities
 * the mode spinner selects. The other three values come from edit fields that have the system
 * keyboard switched off. Each field's text watcher recalculates while that field has focus. The
 * result is shown in resultView and also written into the one disabled field, with recalcEnabled
 * cleared during the write. onStart restores the mode and field texts from SharedPreferences and
 * onPause saves them. The more button turns the current state into an HTML report, shown in a
 * CommentFragment or through MainCalcActivity.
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
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

public class TransformerCalcFragment extends ElectricKeyboardFragment {

    /**
     * Cleared only while calculate writes the computed value into the disabled field, so the
     * watchers and the mode listener do not start a nested recalculation.
     */
    private boolean recalcEnabled = true;
    /**
     * Chosen once from the has_three_panes boolean resource; it decides whether the report opens
     * in place or in a new activity.
     */
    private boolean hasThreePanes = false;
    /**
     * resultView holds the formatted answer and symbolView holds the label of the quantity being
     * solved for; both are copied into the report.
     */
    private TextView resultView = null;
    private TextView symbolView = null;
    private ElMySpinner modeSpinner = null;
    /**
     * In mode 0 the input voltage field holds the answer, in mode 1 the output voltage field, in
     * mode 2 the primary turns field and in mode 3 the secondary turns field.
     */
    private ElMyEdit inputVoltageEdit = null;
    private ElMyEdit outputVoltageEdit = null;
    private ElMyEdit primaryTurnsEdit = null;
    private ElMyEdit secondaryTurnsEdit = null;
    private Button moreButton;
    private InputError inputError;
    private NumberFormatter formatter = new NumberFormatter();
    /**
     * Private preferences file named by the transsave_name resource, holding the keys twho (mode
     * index), u1, u2, v1 and v2 (field texts).
     */
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.calc_trans;
        // Opened in onCreate so it is ready before onStart reads from it and onPause writes to it.
        preferences = getActivity().getSharedPreferences(getString(R.string.transsave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }

        View rootView = getView();
        assert rootView != null;
        Button buttonClear = (Button) getView().findViewById(R.id.button_clear);

        buttonClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing edited means later watcher calls pass false to calculate and do nothing
                // until the flag is true again. Emptying the fields makes each watcher show the
                // input error. Mode 0 leaves the output voltage field editable, so focusing it is
                // possible.
                edited = false;
                modeSpinner.setSelection(0);
                outputVoltageEdit.setText("");
                primaryTurnsEdit.setText("");
                secondaryTurnsEdit.setText("");
                inputVoltageEdit.setText("");
                outputVoltageEdit.requestFocus();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Both branches build the report at click time, so it reflects the fields and
                // result as they are now; the button is disabled while the inputs are invalid.
                if (hasThreePanes) {
                    CommentFragment newFragment = new CommentFragment();
                    Bundle b1 = new Bundle();
                    b1.putString("datacalc", buildReportHtml());
                    b1.putString("app", getResources().getString(R.string.tru_name));
                    newFragment.setArguments(b1);

                    // Replaces the calculation pane and adds the step to the back stack, so Back
                    // returns to the calculator.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, newFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.tru_name));
                    startActivity(intent);
                }
            }
        });

        inputError = (InputError) getView().findViewById(R.id.errBar);
        resultView = (TextView) getView().findViewById(R.id.trans_result);
        symbolView = (TextView) getView().findViewById(R.id.trans_symbol);
        modeSpinner = (ElMySpinner) getView().findViewById(R.id.sptrans_find);
        String[] modeStrings = getResources().getStringArray(R.array.select_trans_find);
        // Spinner positions 0 to 3 are the mode indexes used by focusInputByTag, calculate and
        // buildReportHtml, so the select_trans_find array must keep that order.
        ArrayAdapter<String> modeAdapter = new StringArrayAdapter(getActivity(), modeStrings);
        modeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setOnTouchListener(consumeTouchListener);
        modeSpinner.setOnItemSelectedListener(new ModeOnItemSelectedListener());

        inputVoltageEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_tru1);
        // TYPE_NULL keeps the system soft keyboard from opening; text reaches the field through
        // the touch and focus listeners set next.
        inputVoltageEdit.setInputType(InputType.TYPE_NULL);
        inputVoltageEdit.setOnTouchListener(keyTouchListener);
        inputVoltageEdit.setOnFocusChangeListener(focusListener);
        outputVoltageEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_tru2);
        outputVoltageEdit.setInputType(InputType.TYPE_NULL);
        outputVoltageEdit.setOnTouchListener(keyTouchListener);
        outputVoltageEdit.setOnFocusChangeListener(focusListener);
        primaryTurnsEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_trv1);
        primaryTurnsEdit.setInputType(InputType.TYPE_NULL);
        primaryTurnsEdit.setOnTouchListener(keyTouchListener);
        primaryTurnsEdit.setOnFocusChangeListener(focusListener);
        secondaryTurnsEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_trv2);
        secondaryTurnsEdit.setInputType(InputType.TYPE_NULL);
        secondaryTurnsEdit.setOnTouchListener(keyTouchListener);
        secondaryTurnsEdit.setOnFocusChangeListener(focusListener);
        // Each field gets its own DecimalInputFilter instance to restrict typed text to a decimal
        // number.
        inputVoltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        outputVoltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        primaryTurnsEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        secondaryTurnsEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});

        inputVoltageEdit.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field or a lone "." cannot be parsed, so it shows the error whether or
                // not the field has focus. Otherwise only the focused field triggers calculate,
                // which keeps programmatic setText calls on unfocused fields from recalculating.
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError();
                } else if (inputVoltageEdit.isFocused() && recalcEnabled) {
                    calculate(edited);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Same rule as the input voltage watcher, applied to the output voltage field.
        outputVoltageEdit.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError();
                } else if (outputVoltageEdit.isFocused() && recalcEnabled) {
                    calculate(edited);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Same rule for the primary turns field, whose text is written back by mode 2.
        primaryTurnsEdit.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError();
                } else if (primaryTurnsEdit.isFocused() && recalcEnabled) {
                    calculate(edited);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Same rule for the secondary turns field, whose text is written back by mode 3.
        secondaryTurnsEdit.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError();
                } else if (secondaryTurnsEdit.isFocused() && recalcEnabled) {
                    calculate(edited);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // The spinner selection is restored before the texts. The watchers see unfocused fields at
        // this point, so only empty saved values act on them, by showing the error.
        modeSpinner.setSelection(preferences.getInt("twho", 0));
        inputVoltageEdit.setText(preferences.getString("u1", ""));
        outputVoltageEdit.setText(preferences.getString("u2", ""));
        primaryTurnsEdit.setText(preferences.getString("v1", ""));
        secondaryTurnsEdit.setText(preferences.getString("v2", ""));
        // Sets the enabled states for the saved mode right away, before calculate relies on
        // isEnabled to pick which fields to parse.
        focusInputByTag(preferences.getInt("twho", 0));
        outputVoltageEdit.requestFocus();
        // Forced with true so the restored values are computed even though the edited flag may be
        // false.
        calculate(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets edited before saving; the mode index and the raw text of all four fields,
        // including the computed one, are stored with apply.
        edited = false;
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("twho", modeSpinner.getSelectedItemPosition());
        ed.putString("u1", inputVoltageEdit.getText().toString());
        ed.putString("u2", outputVoltageEdit.getText().toString());
        ed.putString("v1", primaryTurnsEdit.getText().toString());
        ed.putString("v2", secondaryTurnsEdit.getText().toString());
        ed.apply();
    }

    /**
     * Does nothing when rec is false. Otherwise it parses only the enabled fields, rejects any
     * that fail to parse or are zero or negative, and computes the disabled field's value for the
     * current mode.
     */
    private void calculate(boolean rec) {

        if (rec) {
            double v1 = 0;
            double v2 = 0;
            double w1 = 0;
            double w2 = 0;

            // The disabled field is never parsed, so its variable stays 0; the check below also
            // skips it, so its stale or empty text never causes an error.
            try {
                if (inputVoltageEdit.isEnabled()) {
                    v1 = Double.parseDouble(inputVoltageEdit.getText().toString());
                }
                if (outputVoltageEdit.isEnabled()) {
                    v2 = Double.parseDouble(outputVoltageEdit.getText().toString());
                }
                if (primaryTurnsEdit.isEnabled()) {
                    w1 = Double.parseDouble(primaryTurnsEdit.getText().toString());
                }
                if (secondaryTurnsEdit.isEnabled()) {
                    w2 = Double.parseDouble(secondaryTurnsEdit.getText().toString());
                }
            } catch (Exception e) {
                showInputError();
                return;
            }

            // Requiring positive values keeps each divisor in the formulas above zero, so no case
            // divides by zero.
            if ((v1 <= 0 && inputVoltageEdit.isEnabled())
                    || (v2 <= 0 && outputVoltageEdit.isEnabled())
                    || (w1 <= 0 && primaryTurnsEdit.isEnabled())
                    || (w2 <= 0 && secondaryTurnsEdit.isEnabled())) {
                showInputError();
                return;
            }

            // The selected mode decides which value is computed; the result is written back into
            // the disabled field with recalculation suspended so the text watchers do not re-enter.
            switch (modeSpinner.getSelectedItemPosition()) {

                case 0:
                    // Uin = (W1 / W2) * Uout; for example W1 = 100, W2 = 50 and Uout = 110 give
                    // (100 / 50) * 110 = 220 V.
                    double out_tru = (w1 / w2) * v2;
                    resultView.setText(formatter.formatWithUnit(out_tru, getResources().getString(R.string.om_label_V), 2));
                    recalcEnabled = false;
                    inputVoltageEdit.setText(NumberFormatter.formatValue(out_tru, 2));
                    break;

                case 1:
                    // Uout = Uin / (W1 / W2); for example Uin = 220, W1 = 100 and W2 = 50 give 220
                    // / 2 = 110 V.
                    double out_tru2 = v1 / (w1 / w2);
                    resultView.setText(formatter.formatWithUnit(out_tru2, getResources().getString(R.string.om_label_V), 2));
                    recalcEnabled = false;
                    outputVoltageEdit.setText(NumberFormatter.formatValue(out_tru2, 2));
                    break;

                case 2:
                    // W1 = W2 * (Uin / Uout); for example W2 = 50, Uin = 220 and Uout = 110 give
                    // 50 * 2 = 100 turns.
                    double out_trv1 = w2 * (v1 / v2);
                    resultView.setText(NumberFormatter.formatValue(out_trv1, 2).concat(" ").concat(getResources().getString(R.string.tr_turn_res)));
                    recalcEnabled = false;
                    primaryTurnsEdit.setText(NumberFormatter.formatValue(out_trv1, 2));
                    break;

                case 3:
                    // W2 = W1 / (Uin / Uout); for example W1 = 100, Uin = 220 and Uout = 110 give
                    // 100 / 2 = 50 turns.
                    double out_trv2 = w1 / (v1 / v2);
                    resultView.setText(NumberFormatter.formatValue(out_trv2, 2).concat(" ").concat(getResources().getString(R.string.tr_turn_res)));
                    recalcEnabled = false;
                    secondaryTurnsEdit.setText(NumberFormatter.formatValue(out_trv2, 2));
                    break;
            }

            // Reached only after valid input. It hides the error, shows the result and re-enables
            // both recalculation and the report button, which showInputError had disabled.
            inputError.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            recalcEnabled = true;
            moreButton.setEnabled(true);
        }
    }

    private String buildReportHtml() {
        // The mode index picks the formula line and which of the four input rows appear in the
        // report.
        int type = modeSpinner.getSelectedItemPosition();

        // Values are taken as the texts shown in the fields, each followed by its unit string, so
        // a computed value appears at two decimals as calculate wrote it.
        String au1 = inputVoltageEdit.getText().toString() + " " + getResources().getString(R.string.om_label_V);
        String au2 = outputVoltageEdit.getText().toString() + " " + getResources().getString(R.string.om_label_V);
        String av1 = primaryTurnsEdit.getText().toString() + " " + getResources().getString(R.string.tr_turn_res);
        String av2 = secondaryTurnsEdit.getText().toString() + " " + getResources().getString(R.string.tr_turn_res);

        String pu1 = getResources().getString(R.string.tr_input_v);
        String pu2 = getResources().getString(R.string.tr_output_v);
        String pv1 = getResources().getString(R.string.tr_turns1);
        String pv2 = getResources().getString(R.string.tr_turns2);

        String du1 = "";
        String du2 = "";
        String dv1 = "";
        String dv2 = "";
        String dcalc = "";

        // The computed value is left out of the input data table.
        switch (type) {
            // Each case fills the three rows of the known quantities and leaves the row of the
            // computed one as an empty string, so it adds nothing to the table.
            case 0:
                du2 = "<tr><td>" + pu2 + "</td><td style ='width:35%;'>" + au2 + "</td></tr>";
                dv1 = "<tr><td>" + pv1 + "</td><td style ='width:35%;'>" + av1 + "</td></tr>";
                dv2 = "<tr><td>" + pv2 + "</td><td style ='width:35%;'>" + av2 + "</td></tr>";
                dcalc = "<p dir = 'ltr' style ='padding-left:8px;'>Uin = Uout * (W1 / W2)</p>";
                break;

            case 1:
                du1 = "<tr><td>" + pu1 + "</td><td style ='width:35%;'>" + au1 + "</td></tr>";
                dv1 = "<tr><td>" + pv1 + "</td><td style ='width:35%;'>" + av1 + "</td></tr>";
                dv2 = "<tr><td>" + pv2 + "</td><td style ='width:35%;'>" + av2 + "</td></tr>";
                dcalc = "<p dir = 'ltr' style ='padding-left:8px;'>Uout = Uin / (W1 / W2)</p>";
                break;

            case 2:
                du1 = "<tr><td>" + pu1 + "</td><td style ='width:35%;'>" + au1 + "</td></tr>";
                du2 = "<tr><td>" + pu2 + "</td><td style ='width:35%;'>" + au2 + "</td></tr>";
                dv2 = "<tr><td>" + pv2 + "</td><td style ='width:35%;'>" + av2 + "</td></tr>";
                dcalc = "<p dir = 'ltr' style ='padding-left:8px;'>W1 = W2 * (Uin / Uout))</p>";
                break;

            case 3:
                du1 = "<tr><td>" + pu1 + "</td><td style ='width:35%;'>" + au1 + "</td></tr>";
                du2 = "<tr><td>" + pu2 + "</td><td style ='width:35%;'>" + au2 + "</td></tr>";
                dv1 = "<tr><td>" + pv1 + "</td><td style ='width:35%;'>" + av1 + "</td></tr>";
                dcalc = "<p dir = 'ltr' style ='padding-left:8px;'>W2 = W1 / (Uin / Uout)</p>";
                break;
        }

        // The result table pairs symbolView's label with resultView's text; after an input error
        // resultView is empty, which is why the report button is disabled then.
        String resultstring = resultView.getText().toString();
        String symbolstring = symbolView.getText().toString();
        String css = loadReportText();
        // Date and time are formatted in the default locale's style when the report is built.
        String currentDateandTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // A right-to-left layout on the fragment's view adds a dir='rtl' prefix; the formula
        // paragraphs keep dir='ltr' so the formulas read left to right.
        int layoutDirection = ViewCompat.getLayoutDirection(getView());
        String dir = "";
        if (layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL) {
            dir = "<HTML dir='rtl'>";
        }

        // The page contains the style block from loadReportText, a title with the calculator name
        // and solved quantity, the formula, a result table, then the input data table and the
        // timestamp.
        return   "<!doctype html>" + dir +
                "<html class='no-js' lang='ru'><head>" +
                " <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + css + "</style>" +
                "</head><body><div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.tru_name).concat("</i><br /><u>").concat(symbolstring) + "</u></p>" +
                dcalc + "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr><tr><td>" + symbolstring + "</td><td style ='width:35%;'>"
                + resultstring + "</td></tr></table><p></p><table width=100%><tr><th  colspan = 2 >"
                + getResources().getString(R.string.res_data_label) + "</th></tr>"
                + du1 + du2 + dv1 + dv2 + "</table><p align = 'right'>" + currentDateandTime + "</p></div></body></html>";
    }

    private void showInputError() {
        // The result text is cleared as well as hidden, so a report or later read of resultView
        // never shows a value from earlier valid inputs.
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        inputError.setVisibility(View.VISIBLE);
        collectFlags(inputError);
        // Disabling the report button here is undone only by a successful calculate.
        moreButton.setEnabled(false);
    }

    /**
     * Maps a mode index to the field that holds the answer. That field becomes disabled and
     * unfocusable so it cannot be typed into, and calculate skips it. The other three are enabled
     * and focusable, and symbolView is set to the label of the solved quantity. Indexes outside 0
     * to 3 change nothing.
     */
    private void focusInputByTag(int type) {

        switch (type) {
            case 0:
                symbolView.setText(getResources().getString(R.string.tr_input_v));
                inputVoltageEdit.setEnabled(false);
                inputVoltageEdit.setFocusable(false);
                inputVoltageEdit.setFocusableInTouchMode(false);

                outputVoltageEdit.setEnabled(true);
                outputVoltageEdit.setFocusable(true);
                outputVoltageEdit.setFocusableInTouchMode(true);

                primaryTurnsEdit.setEnabled(true);
                primaryTurnsEdit.setFocusable(true);
                primaryTurnsEdit.setFocusableInTouchMode(true);

                secondaryTurnsEdit.setEnabled(true);
                secondaryTurnsEdit.setFocusable(true);
                secondaryTurnsEdit.setFocusableInTouchMode(true);

                // Only mode 0 moves focus here, to the output voltage field, which is editable in
                // this mode.
                outputVoltageEdit.requestFocus();
                break;

            case 1:
                symbolView.setText(getResources().getString(R.string.tr_output_v));
                inputVoltageEdit.setEnabled(true);
                inputVoltageEdit.setFocusable(true);
                inputVoltageEdit.setFocusableInTouchMode(true);

                outputVoltageEdit.setEnabled(false);
                outputVoltageEdit.setFocusable(false);
                outputVoltageEdit.setFocusableInTouchMode(false);

                primaryTurnsEdit.setEnabled(true);
                primaryTurnsEdit.setFocusable(true);
                primaryTurnsEdit.setFocusableInTouchMode(true);

                secondaryTurnsEdit.setEnabled(true);
                secondaryTurnsEdit.setFocusable(true);
                secondaryTurnsEdit.setFocusableInTouchMode(true);
                break;

            case 2:
                symbolView.setText(getResources().getString(R.string.tr_turns1));
                inputVoltageEdit.setEnabled(true);
                inputVoltageEdit.setFocusable(true);
                inputVoltageEdit.setFocusableInTouchMode(true);

                outputVoltageEdit.setEnabled(true);
                outputVoltageEdit.setFocusable(true);
                outputVoltageEdit.setFocusableInTouchMode(true);

                primaryTurnsEdit.setEnabled(false);
                primaryTurnsEdit.setFocusable(false);
                primaryTurnsEdit.setFocusableInTouchMode(false);

                secondaryTurnsEdit.setEnabled(true);
                secondaryTurnsEdit.setFocusable(true);
                secondaryTurnsEdit.setFocusableInTouchMode(true);
                break;

            case 3:
                symbolView.setText(getResources().getString(R.string.tr_turns2));
                inputVoltageEdit.setEnabled(true);
                inputVoltageEdit.setFocusable(true);
                inputVoltageEdit.setFocusableInTouchMode(true);

                outputVoltageEdit.setEnabled(true);
                outputVoltageEdit.setFocusable(true);
                outputVoltageEdit.setFocusableInTouchMode(true);

                primaryTurnsEdit.setEnabled(true);
                primaryTurnsEdit.setFocusable(true);
                primaryTurnsEdit.setFocusableInTouchMode(true);

                secondaryTurnsEdit.setEnabled(false);
                secondaryTurnsEdit.setFocusable(false);
                secondaryTurnsEdit.setFocusableInTouchMode(false);
                break;
        }
    }

    /**
     * Runs when the spinner selection is applied, including after the restore in onStart and after
     * the clear button.
     */
    private class ModeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // Field states must be switched before calculating, because calculate decides what to
            // parse and validate from isEnabled.
            focusInputByTag(pos);

            // Skipped while calculate is writing its result, and does nothing unless edited is
            // true.
            if (recalcEnabled) {
                calculate(edited);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

}
