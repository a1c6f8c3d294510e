/*
 * Fragment that applies Ohm's law and the power formulas. Two numeric inputs, each with a unit
 * spinner, produce a single result. Clicking one of twelve formula labels does four things: it
 * highlights that label, renames the two input labels and the result label, stores the formula in
 * formulaNumber, and refills both spinners with the matching unit lists. Each text change, unit
 * change or label click leads to calculate. calculate scales the inputs through NumberFormatter
 * and either shows the formatted result or switches to the error bar. The inputs, spinner
 * positions and chosen label are saved to private preferences in onPause and restored in onStart.
 * A button turns the current state into an HTML report.
 */
package buba.electric.mobileelectrician.calculators;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Acts as its own TextWatcher for both inputs, so every keystroke in either field calls calculate;
 * the inherited edited flag decides whether that call does anything.
 */
public class OhmLawFragment extends ElectricKeyboardFragment implements TextWatcher{
    /**
     * Default app preferences, read only for the "themes_preference" key to choose highlighted and
     * plain label colours.
     */
    private SharedPreferences themePrefs;
    private boolean hasThreePanes;
    /**
     * Shown in place of the result whenever the inputs cannot produce a value.
     */
    private InputError errorBar;
    private ElMyEdit input1,input2;
    private ElMySpinner unitSpinner1,unitSpinner2;
    /**
     * selectedLabel is the highlighted formula label; it is saved by id in onPause and its text
     * heads the report.
     */
    private TextView resultView, resultLabelView, label1View,label2View, selectedLabel = null;
    private Button moreButton;
    /**
     * Picks the branch in calculate, 1 to 12; the default of 1 matches the initial layout, where
     * the inputs are voltage and resistance and the result is current.
     */
    private int formulaNumber =1;
    /**
     * Long labels name the input and result rows; the short symbols are appended to the formatted
     * result.
     */
    private String voltageLabel, currentLabel,resistanceLabel,powerLabel, symbolV,symbolI,symbolR,symbolP;
    /**
     * Kept as fields so refreshUnits can swap their contents when another formula is chosen,
     * without replacing the spinners' adapters.
     */
    private ArrayAdapter<String> unitAdapter1 = null, unitAdapter2 = null;
    private TextView firstLabel;
    /**
     * Private preferences file holding the saved inputs (om1, om2), spinner positions (ed1, ed2)
     * and selected label id (btn).
     */
    private android.content.SharedPreferences mySharedPreferences;

    /**
     * Sets the layout resource and opens both preference stores before any view exists, so
     * onActivityCreated and onStart can read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.calc_om;
        themePrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mySharedPreferences =getActivity().getSharedPreferences(getString(R.string.omsave_name),Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The resource flag chooses where the report opens: inside this activity's calculation
        // pane, or in a new MainCalcActivity.
        if(getResources().getBoolean(R.bool.has_three_panes)){
            hasThreePanes = true;
        }
        View rootView = getView();
        assert rootView != null;
        moreButton = (Button)getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        // Builds the report when clicked, not when set up, so it reflects the inputs and result at
        // that moment. showResult enables this button and the error path disables it.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hasThreePanes){
                    CommentFragment commentF = new CommentFragment();
                    Bundle commentData = new Bundle();
                    commentData.putString("datacalc",buildReportHtml());
                    commentData.putString("app",getResources().getString(R.string.om_name));
                    commentF.setArguments(commentData);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Replaces the calculation pane and adds to the back stack, so Back returns to
                    // this calculator.
                    transaction.replace(R.id.calculation_fragment, commentF);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                }else{
                    // Without three panes, the report HTML and the app title travel as intent
                    // extras, with a fixed catIndex of 41.
                    Intent commentI = new Intent(getActivity(), MainCalcActivity.class);
                    commentI.putExtra("catIndex", 41);
                    commentI.putExtra("datacalc", buildReportHtml());
                    commentI.putExtra("app",getResources().getString(R.string.om_name));
                    startActivity(commentI);
                }
            }
        });
        // Labels and symbols are loaded once here; olistener and calculate reuse these strings
        // rather than reading resources again.
        voltageLabel = getResources().getString(R.string.voltage_label);
        currentLabel = getResources().getString(R.string.current_label);
        powerLabel = getResources().getString(R.string.power_label);
        resistanceLabel = getResources().getString(R.string.res_label);
        symbolV = getResources().getString(R.string.om_label_V);
        symbolI = getResources().getString(R.string.om_label_I);
        symbolP = getResources().getString(R.string.om_label_P);
        symbolR = getResources().getString(R.string.om_label_R);
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        label1View = (TextView) getView().findViewById(R.id.om_label_1);
        label1View.setText(voltageLabel);
        label2View = (TextView) getView().findViewById(R.id.om_label_2);
        label2View.setText(resistanceLabel);
        resultView = (TextView) getView().findViewById(R.id.om_res);
        resultLabelView = (TextView) getView().findViewById(R.id.om_res_label);
        resultLabelView.setText(currentLabel);
        input1 = (ElMyEdit) getView().findViewById(R.id.om_etxt1);
        // TYPE_NULL keeps the system soft keyboard away; input arrives through keyTouchListener
        // and focusListener instead. Each text change reaches onTextChanged, and
        // DecimalInputFilter2 filters what is typed.
        input1.setInputType(InputType.TYPE_NULL);
        input1.setOnTouchListener(keyTouchListener);
        input1.setOnFocusChangeListener(focusListener);
        input1.addTextChangedListener(this);
        input1.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        input2 = (ElMyEdit) getView().findViewById(R.id.om_etxt2);
        input2.setInputType(InputType.TYPE_NULL);
        input2.setOnTouchListener(keyTouchListener);
        input2.setOnFocusChangeListener(focusListener);
        input2.addTextChangedListener(this);
        input2.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        firstLabel = (TextView) getView().findViewById(R.id.om_label_i1);
        firstLabel.setOnClickListener(olistener);
        // Highlights the default label (current from voltage and resistance) with the inverse of
        // the plain style. In the white theme that is a dark background with white text; otherwise
        // a bright background with black text.
        if(themePrefs.getString("themes_preference","th_white").equals("th_white")){
            firstLabel.setBackgroundResource(R.drawable.popup_full_dark);
            firstLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(),R.color.text_white));
        }else{
            firstLabel.setBackgroundResource(R.drawable.popup_full_bright);
            firstLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(),R.color.text_black));
        }
        // Makes selectedLabel non-null from the start, which buildReportHtml and onPause rely on
        // when they read its text and id.
        selectedLabel = firstLabel;
        ((TextView) getView().findViewById(R.id.om_label_i2)).setOnClickListener(olistener);
        ((TextView) getView().findViewById(R.id.om_label_i3)).setOnClickListener(olistener);
        ((TextView) getView().findViewById(R.id.om_label_u1)).setOnClickListener(olistener);
        ((TextView) getView().findViewById(R.id.om_label_u2)).setOnClickListener(olistener);
        ((TextView) getView().findViewById(R.id.om_label_u3)).setOnClickListener(olistener);
        ((TextView) getView().findViewById(R.id.om_label_p1)).setOnClickListener(olistener);
        ((TextView) getView().findViewById(R.id.om_label_p2)).setOnClickListener(olistener);
        ((TextView) getView().findViewById(R.id.om_label_p3)).setOnClickListener(olistener);
        ((TextView) getView().findViewById(R.id.om_label_r1)).setOnClickListener(olistener);
        ((TextView) getView().findViewById(R.id.om_label_r2)).setOnClickListener(olistener);
        ((TextView) getView().findViewById(R.id.om_label_r3)).setOnClickListener(olistener);
        // The listener only runs after unitSpinner1 and unitSpinner2 are assigned below, so
        // referring to them here is fine.
        Button buttonClear = (Button) getView().findViewById(R.id.button_clear);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing edited first makes the text and spinner changes below hit calculate
                // with false, so nothing is computed while the fields are being reset.
                edited = false;
                input1.setText("");
                input2.setText("");
                // Both spinners go back to position 4, the same default used at setup and when
                // restoring from preferences.
                unitSpinner1.setSelection(4);
                unitSpinner2.setSelection(4);
                // Puts the screen in the error state directly, since the suppressed calculate
                // would not do it: the result is blanked and hidden, the error bar is shown and
                // the report button is disabled.
                getClipboardText();
                input1.requestFocus();
            }
        });
        // Both spinners start with the voltage and resistance unit lists, matching formula 1.
        // refreshUnits later changes the contents of the same adapters.
        unitSpinner1 = (ElMySpinner) getView().findViewById(R.id.om_ed1);
        // The resource array is copied into an ArrayList so the adapter can later clear and add
        // items.
        ArrayList<String> items =  new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.acomhs_edV)));
        unitAdapter1 = new StringArrayAdapter(getActivity(),items);
        unitAdapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        unitSpinner1.setAdapter(unitAdapter1);
        unitSpinner1.setSelection(4);
        // Each unit change recalculates. toBaseUnit receives only the spinner position, so a given
        // position is scaled the same way whichever unit list is shown.
        unitSpinner1.setOnItemSelectedListener(unitSelectedListener);
        unitSpinner1.setOnTouchListener(consumeTouchListener);
        unitSpinner2 = (ElMySpinner) getView().findViewById(R.id.om_ed2);
        ArrayList<String> units2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.acomhs_edR)));
        unitAdapter2 = new StringArrayAdapter(getActivity(),units2);
        unitAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        unitSpinner2.setAdapter(unitAdapter2);
        unitSpinner2.setSelection(4);
        unitSpinner2.setOnItemSelectedListener(unitSelectedListener);
        unitSpinner2.setOnTouchListener(consumeTouchListener);
    }

    /**
     * Handles a click on any formula label. It sets edited to true, restyles the old and new
     * labels, configures labels and formula from the clicked id, then refreshes units and
     * recalculates.
     */
    private View.OnClickListener olistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            edited = true;
            TextView labelView = (TextView) v;
            // Returns the previously highlighted label to the plain style. In the white theme that
            // is black text on a bright background, the reverse of the highlight.
            if(selectedLabel!=null) {
                if(themePrefs.getString("themes_preference","th_white").equals("th_white")){
                    selectedLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.text_black));
                    selectedLabel.setBackgroundResource(R.drawable.popup_full_bright);
                }else{
                    selectedLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.text_white));
                    selectedLabel.setBackgroundResource(R.drawable.popup_full_dark);
                }
            }
            // Each case fixes the order of the inputs, and calculate depends on that order. For
            // example, formula 12 puts voltage first and power second, so it computes first
            // squared over second.
            switch(v.getId()) {
                case R.id.om_label_i1:
                    setLabels(voltageLabel, resistanceLabel);
                    resultLabelView.setText(currentLabel);
                    formulaNumber = 1;
                    //res = U/R
                    break;
                case R.id.om_label_i2:
                    setLabels(powerLabel, voltageLabel);
                    resultLabelView.setText(currentLabel);
                    formulaNumber = 2;
                    //res = P/U
                    break;
                case R.id.om_label_i3:
                    setLabels(powerLabel, resistanceLabel);
                    resultLabelView.setText(currentLabel);
                    formulaNumber = 3;
                    //res = Sqrt(P/R)
                    break;
                case R.id.om_label_u1:
                    setLabels(currentLabel, resistanceLabel);
                    resultLabelView.setText(voltageLabel);
                    formulaNumber = 4;
                    //res = I*R
                    break;
                case R.id.om_label_u2:
                    setLabels(powerLabel, currentLabel);
                    resultLabelView.setText(voltageLabel);
                    formulaNumber = 5;
                    //res = P/I
                    break;
                case R.id.om_label_u3:
                    setLabels(powerLabel, resistanceLabel);
                    resultLabelView.setText(voltageLabel);
                    formulaNumber = 6;
                    //res = sqrt(P*R)
                    break;
                case R.id.om_label_p1:
                    setLabels(currentLabel, voltageLabel);
                    resultLabelView.setText(powerLabel);
                    formulaNumber = 7;
                    //res = I*U
                    break;
                case R.id.om_label_p2:
                    setLabels(currentLabel, resistanceLabel);
                    resultLabelView.setText(powerLabel);
                    formulaNumber = 8;
                    //res = I*I*R
                    break;
                case R.id.om_label_p3:
                    setLabels(voltageLabel, resistanceLabel);
                    resultLabelView.setText(powerLabel);
                    formulaNumber = 9;
                    //res = U*U/R
                    break;
                case R.id.om_label_r1:
                    setLabels(voltageLabel, currentLabel);
                    resultLabelView.setText(resistanceLabel);
                    formulaNumber = 10;
                    //res = U/I
                    break;
                case R.id.om_label_r2:
                    setLabels(powerLabel, currentLabel);
                    resultLabelView.setText(resistanceLabel);
                    formulaNumber = 11;
                    //res = P/(I*I)
                    break;
                case R.id.om_label_r3:
                    setLabels(voltageLabel, powerLabel);
                    resultLabelView.setText(resistanceLabel);
                    formulaNumber = 12;
                    //res = U*U/P
                    break;
                // An unknown id leaves the labels and formulaNumber as they were. The clicked view
                // is still highlighted, and refreshUnits falls back to the voltage and resistance
                // lists.
                default:
                    break;
            }
            // Applies the same theme-dependent highlight that onActivityCreated gives firstLabel
            // at startup.
            if(themePrefs.getString("themes_preference","th_white").equals("th_white")){
                labelView.setBackgroundResource(R.drawable.popup_full_dark);
                labelView.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(),R.color.text_white));
            }else{
                labelView.setBackgroundResource(R.drawable.popup_full_bright);
                labelView.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(),R.color.text_black));
            }
            selectedLabel = labelView;
            // Receives the local edited value, which was just set to true, so the unit lists are
            // always refreshed on a click. The result is computed again afterwards.
            refreshUnits(v.getId(),edited);
            calculate(edited);
        }
    };

    /**
     * Refills both spinner adapters with the unit lists for the chosen formula, then recalculates.
     * It does nothing when edited is false.
     */
    private void refreshUnits(int i, boolean edited) { //modify the units displayed according to the switched mode
        if(edited) {
            // Voltage and resistance lists are preloaded as defaults, so an id not covered by the
            // switch still yields valid lists.
            String[] unitV1Sub = getResources().getStringArray(R.array.acomhs_edV);
            String[] unitV2Sub = getResources().getStringArray(R.array.acomhs_edR);
            switch (i) {
                case R.id.om_label_i1:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edV);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edR);
                    break;
                case R.id.om_label_i2:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edW);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edV);
                    break;
                case R.id.om_label_i3:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edW);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edR);
                    break;
                case R.id.om_label_u1:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edI);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edR);
                    break;
                case R.id.om_label_u2:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edW);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edI);
                    break;
                case R.id.om_label_u3:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edW);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edR);
                    break;
                case R.id.om_label_p1:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edI);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edV);
                    break;
                case R.id.om_label_p2:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edI);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edR);
                    break;
                case R.id.om_label_p3:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edV);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edR);
                    break;
                case R.id.om_label_r1:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edV);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edI);
                    break;
                case R.id.om_label_r2:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edW);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edI);
                    break;
                case R.id.om_label_r3:
                    unitV1Sub = getResources().getStringArray(R.array.acomhs_edV);
                    unitV2Sub = getResources().getStringArray(R.array.acomhs_edW);
                    break;
            }
            // An adapter is refilled only if it exists and is not empty, so an empty adapter stays
            // empty. clear and add on ArrayAdapter refresh the spinner, but the selected position
            // is not reset here.
            if ((unitAdapter1 != null) && (unitAdapter1.getCount() != 0)) {
                unitAdapter1.clear();
                for (String temp : unitV1Sub) {
                    unitAdapter1.add(temp);
                }
            }
            if ((unitAdapter2 != null) && (unitAdapter2.getCount() != 0)) {
                unitAdapter2.clear();
                for (String temp : unitV2Sub) {
                    unitAdapter2.add(temp);
                }
            }
            // Recomputes under the new units. Because the spinner positions are kept, the same
            // position now reads as a unit from the new list.
            calculate(edited);
        }
    }

    /**
     * Sets the captions of the first and second input rows; calculate treats the first caption's
     * quantity as firstValue.
     */
    private void setLabels(String s1, String s2){
        label1View.setText(s1);
        label2View.setText(s2);
    }

    /**
     * Shared converter: toBaseUnit scales a typed value by its spinner position, and
     * formatWithUnit turns a result into display text with a symbol.
     */
    private NumberFormatter calcEngine = new NumberFormatter();

    /**
     * Computes the result for formulaNumber from the two inputs and shows it. If either input
     * fails to parse, or either value is zero, it shows the error state and returns.
     */
    private void calculate(boolean edited) {
        if(edited) {
            double firstValue, secondValue, result;
            try {
                // An empty or partial field such as "" or "." throws NumberFormatException and
                // leads to the error state, so the previous result never stays visible.
                firstValue = Double.parseDouble(input1.getText().toString());
                secondValue = Double.parseDouble(input2.getText().toString());
            } catch (NumberFormatException nfe) {
                getClipboardText();
                return;
            }
            // A zero in either field counts as invalid for every formula, which also means none of
            // the divisions can divide by an exact zero typed by the user.
            if ((firstValue == 0.0) || (secondValue == 0.0)) {
                getClipboardText();
                return;
            }
            // Positions are read after parsing and both values are converted before any formula
            // runs, so every case works in the scaled units.
            int i = unitSpinner1.getSelectedItemPosition();
            int j = unitSpinner2.getSelectedItemPosition();
            firstValue = calcEngine.toBaseUnit(firstValue, i);
            secondValue = calcEngine.toBaseUnit(secondValue, j);

            switch (formulaNumber) {
                // Formulas 1 and 2 share code because both divide the first input by the second
                // and label the result as current, for example U = 10, R = 5 gives 2.
                case 1: //res = U/R
                case 2: //res = P/U
                    result = firstValue / secondValue;
                    showResult(calcEngine.formatWithUnit(result, symbolI, 3));
                    break;
                case 3: //res = sqrt (P/R)
                    try {
                        result = Math.sqrt(firstValue / secondValue);
                    } catch (NumberFormatException e) {
                        getClipboardText();
                        return;
                    }
                    showResult(calcEngine.formatWithUnit(result, symbolI, 3));
                    break;
                case 4: // res = I*R
                    // For example, I = 2 and R = 5 after conversion give U = 10, formatted with
                    // the voltage symbol.
                    result = firstValue * secondValue;
                    showResult(calcEngine.formatWithUnit(result, symbolV, 3));
                    break;
                case 5: // res = P/I
                    result = firstValue / secondValue;
                    showResult(calcEngine.formatWithUnit(result, symbolV, 3));
                    break;
                case 6: // res = sqrt (P*R)
                    try {
                        result = Math.sqrt(firstValue * secondValue);
                    } catch (NumberFormatException e) {
                        resultView.setText("");
                        return;
                    }
                    showResult(calcEngine.formatWithUnit(result, symbolV, 3));
                    break;
                case 7: // res = I*U
                    result = firstValue * secondValue;
                    showResult(calcEngine.formatWithUnit(result, symbolP, 3));
                    break;
                case 8: // res = I*I*R
                    // Squares the first input (current). For example, I = 2 and R = 5 give 2 * 2 *
                    // 5 = 20 for power.
                    result = firstValue * firstValue * secondValue;
                    showResult(calcEngine.formatWithUnit(result, symbolP, 3));
                    break;
                case 9: // res = U*U/R
                    result = firstValue * firstValue / secondValue;
                    showResult(calcEngine.formatWithUnit(result, symbolP, 3));
                    break;
                case 10: // res = U/I
                    result = firstValue / secondValue;
                    showResult(calcEngine.formatWithUnit(result, symbolR, 3));
                    break;
                case 11: // res = P/(I*I)
                    // Only the second input (current) is squared. For example, P = 20 and I = 2
                    // give 20 / (2 * 2) = 5 for resistance.
                    result = firstValue / (secondValue * secondValue);
                    showResult(calcEngine.formatWithUnit(result, symbolR, 3));
                    break;
                case 12: // res = U*U/P
                    // Same arithmetic as formula 9, but the divisor is power and the result is
                    // labelled with the resistance symbol. For example, U = 10 and P = 20 give 10
                    // * 10 / 20 = 5.
                    result = firstValue * firstValue / secondValue;
                    showResult(calcEngine.formatWithUnit(result, symbolR, 3));
                    break;
            }
        }
    }

    /**
     * Builds the HTML report from what is on screen: the values and unit names in the inputs, the
     * current captions, the highlighted label's text and the shown result. The style comes from
     * loadReportText, and a timestamp in the default locale format is added.
     */
    private String buildReportHtml(){
        String res = input1.getText().toString()+" "+unitSpinner1.getSelectedItem().toString(),
                res2 = input2.getText().toString()+" "+unitSpinner2.getSelectedItem().toString(),
                res1Custom = label1View.getText().toString(),
                res2Custom = label2View.getText().toString(),
                res1 = selectedLabel.getText().toString(),
                result1 = resultView.getText().toString(),
                result2 = resultLabelView.getText().toString(),
                css = loadReportText(),
                pupa = getResources().getString(R.string.res_calc_label),
                popa =  getResources().getString(R.string.res_data_label),
                caldata = getResources().getString(R.string.om_name),
                datetime = DateFormat.getDateTimeInstance().
                        format(Calendar.getInstance().getTime());
        // A value of 1 equals ViewCompat.LAYOUT_DIRECTION_RTL. In that case an extra HTML tag with
        // dir='rtl' is put before the regular html element.
        int checkRTL = ViewCompat.getLayoutDirection(getView());
	    String reportString = "<!doctype html>" + ((checkRTL == 1) ? "<HTML dir='rtl'>" : "")+
                "<html class='no-js' lang='en'><head> <meta charset='utf-8'>" +
	            "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"+
	            "<meta name='author' content=''>"+
	            "<style type='text/css'>"+css+"</style>"+
	            "</head><body><div class='content'>"+
	            "<p align='center'><i>" + caldata +"</i>"+"<br /><u>"+result2+"</u>"+"</p>" +
	            "<p dir = 'ltr' style ='padding-left:8px;'>"+res1+"</p>"+
	            "<table width=100%><tr><th  colspan = 2 >"+pupa+"</th></tr>"+
	            "<tr><td>"+result2+"</td><td style ='width:30%;'>"+result1+"</td></tr></table>"+
	            "<p></p>"+
	            "<table width=100%><tr><th  colspan = 2 >"+popa+"</th></tr>"+
	            "<tr><td>"+res1Custom+"</td><td>"+res+"</td></tr>"+
	            "<tr><td>"+res2Custom+"</td><td style ='width:30%;'>"+res2+"</td></tr></table>"+
	            "<p align = 'right'>"+datetime+"</p>"+
	            "</div></body></html>";
	    return reportString;
    }

    /**
     * A unit change uses the current edited flag, so changes made while edited is false are
     * ignored.
     */
    public AdapterView.OnItemSelectedListener unitSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
            calculate(edited);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

    };

    /**
     * Switches to the error state: the result is cleared and hidden, the error bar is shown and
     * passed to collectFlags, and the report button is disabled.
     */
    private void getClipboardText(){
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    /**
     * Reverses the error state: hides the error bar, shows the result text and enables the report
     * button.
     */
    private void showResult(String s){
        errorBar.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        resultView.setText(s);
        moreButton.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Recalculates on every edit of either input field, since both register this fragment as their
     * TextWatcher.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        calculate(edited);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Restores the saved inputs and spinner positions, then clicks the saved formula label. The
     * click sets edited to true and refreshes the units, which is needed because onPause left
     * edited false and setting the text alone does not compute.
     */
    @Override
    public void onStart() {
        super.onStart();
        input1.setText(mySharedPreferences.getString("om1",""));
        input2.setText(mySharedPreferences.getString("om2",""));
        unitSpinner1.setSelection(mySharedPreferences.getInt("ed1",4));
        unitSpinner2.setSelection(mySharedPreferences.getInt("ed2",4));
        // When no label was saved, the key falls back to firstLabel's id, so a first start selects
        // formula 1.
        int def = firstLabel.getId();
        int flag = mySharedPreferences.getInt("btn", def);
        // -1 equals View.NO_ID, the id a label without an id would have stored. In that case
        // formula 1 is chosen, and the focus and explicit calculation of the other branch are
        // skipped.
        if(flag == -1){
            firstLabel.performClick();
            selectedLabel = firstLabel;
        }else {
            // If the stored id finds no view or a view of another type, the resulting exception is
            // caught and formula 1 is chosen instead.
            try{
                View v = getView();
                assert v!=null;
                TextView textV = (TextView)v.findViewById(flag);
                textV.performClick();
                selectedLabel = textV;
            }catch (Exception e){
                firstLabel.performClick();
                selectedLabel = firstLabel;
            }
            // Gives focus back to the first input and forces one calculation with edited true,
            // whatever the flag holds after the click.
            input1.requestFocus();
            calculate(true);
        }
    }

    /**
     * Saves inputs, the selected label id and spinner positions to the private preferences that
     * onStart reads. The preferences are written with apply, which does not wait for the write.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited means the text restored in onStart triggers no calculation until a label
        // click turns it back on.
        edited = false;
        android.content.SharedPreferences.Editor editor = mySharedPreferences.edit();
        //input
        editor.putString("om1", input1.getText().toString());
        editor.putString("om2", input2.getText().toString());
        //label
        editor.putInt("btn", selectedLabel.getId());
        //spinner
        editor.putInt("ed1", unitSpinner1.getSelectedItemPosition());
        // Positions are saved rather than unit strings. On restore they are set before the label
        // click refills the lists, and calculate reads them from the refilled lists.
        editor.putInt("ed2", unitSpinner2.getSelectedItemPosition());
        editor.apply();
    }
}
