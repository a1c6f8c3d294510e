/*
 * Computes the output power of an electric motor in kilowatts and horsepower from current,
 * voltage, power factor and efficiency, for a supply type picked in a spinner, and shows the two
 * results or an error bar. The two supply types use the formulas P = √3 * U * I * cos(φ) * η and P
 * = U * I * cos(φ) * η, which are also written into the report. Views are looked up and listeners
 * attached in onActivityCreated, which Android runs before onStart. onStart then restores the last
 * inputs from private preferences and recalculates. Every text watcher and spinner listener
 * funnels into updateResult, which only recalculates when the base-class flag edited is true.
 * onPause resets that flag and saves all inputs, and the "more" button turns the current inputs
 * and results into an HTML report that is passed to a comment screen.
 */
package buba.electric.mobileelectrician.motor;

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
import java.util.Calendar;

public class MotorPowerFragment extends ElectricKeyboardFragment implements  TextWatcher {

    /**
     * Private preferences file that holds the six saved inputs between onPause and onStart, under
     * the keys sort, edkpd, i, kpd, u and cos.
     */
    private SharedPreferences prefs37;

    /**
     * Instance used for the power formulas; the static formatValue helper of the same class does
     * the number formatting.
     */
    private NumberFormatter calc = new NumberFormatter();

    private Button moreButton;
    private ElMySpinner sortSpinner = null;
    private ElMySpinner kpdSpinner;
    private ElMyEdit ampsEdit;
    private ElMyEdit voltsEdit;
    private ElMyEdit cosEdit;
    private ElMyEdit kpdEdit;
    private TextView resultPowerView = null;
    private TextView resultHpView = null;
    private InputError errorBar;
    /**
     * Set from a boolean resource; it decides whether the report opens in a fragment next to this
     * one or in a new activity.
     */
    private boolean threePanes = false;

    // ================ What to do after changing input data ===========================
    private void updateResult(boolean proceed) {
        // Callers pass the base-class edited flag, so this is a no-op until editing is enabled;
        // onStart passes true so restored values show at once.
        if (!proceed) return;

        double dPowAmps, dCos, dKpd, dPowVolt;

        // An empty field or a lone "." fails to parse and falls through to the cleared error state
        // instead of showing a stale result.
        try {
            dPowAmps = Double.parseDouble(ampsEdit.getText().toString());
            dPowVolt = Double.parseDouble(voltsEdit.getText().toString());
            dCos = Double.parseDouble(cosEdit.getText().toString());
            dKpd = Double.parseDouble(kpdEdit.getText().toString());
        } catch (Exception e) {
            getClipboardText();
            return;
        }
        // A zero in any field is treated like missing input. Negative values are not caught here.
        if (dCos == 0 || dKpd == 0|| dPowVolt==0|| dPowAmps==0) {
            getClipboardText();
            return;
        }

        // The order of the spinner's entries comes from the sort_motor_current array; index 1
        // selects the single-phase formula, which matches the report text.
        int pos = sortSpinner.getSelectedItemPosition();//0 - трёхфазный, 1 - однофазный
        int kpdPos = kpdSpinner.getSelectedItemPosition();
        // Index 1 of the efficiency spinner means the field holds a percentage, so 90 becomes 0.9
        // before it reaches the formulas, which take efficiency as a fraction.
        if (kpdPos == 1) {                          // percent
            dKpd = dKpd/100;
        }

        double dPowKilo = 0, dPowHp = 0;

        // Index 0 uses the three-phase methods and any other index the single-phase ones. Each
        // pair gives kilowatts and horsepower from the same four inputs.
        try {
            if (pos == 0) {
                dPowKilo = calc.threePhasePowerFromCurrent(dPowAmps, dCos, dKpd, dPowVolt);
                dPowHp = calc.threePhasePowerWithHorsepower(dPowAmps, dCos, dKpd, dPowVolt);
            } else {
                dPowKilo = calc.powerFromCurrent(dPowAmps, dCos, dKpd, dPowVolt);
                dPowHp = calc.powerWithHorsepower(dPowAmps, dCos, dKpd, dPowVolt);
            }

        }catch( Exception ex ){
            // If a formula throws, the kW result falls back to 0 and is still shown; the
            // horsepower value keeps whatever was assigned before the throw.
            dPowKilo = 0;
        }

        // ---------- вывод результата на экран --------

        String kvtFormatted = NumberFormatter.formatValue(dPowKilo, 2);
        // The kW unit label comes from resources, so it follows the app's locale; the horsepower
        // unit is always the literal " HP".
        String kvt = kvtFormatted.concat(" ").concat(
                getResources().getString(R.string.kilo_power_ed)) ;

        resultPowerView.setText( kvt );
        resultHpView.setText( NumberFormatter.formatValue(dPowHp, 2).concat(" HP") );
        // A successful result hides the error bar and enables the report button. getClipboardText
        // undoes both of these.
        errorBar.setVisibility(View.GONE);
        resultPowerView.setVisibility(View.VISIBLE);
        moreButton.setEnabled(true);
    }

    /**
     * Assembles a self-contained HTML page from the text currently on screen, so it reflects the
     * last displayed result rather than recomputing. The page holds the title, the formula for the
     * selected supply type, a results table, an input table and a timestamp.
     */
    private String buildReportHtml() {
        int spinnerPosition = sortSpinner.getSelectedItemPosition();
        // Closes one table row and opens the next, so consecutive label/value pairs can be chained
        // into one string.
        String sNewLine = "</td></tr><tr><td>";

        String textDataResult = "<tr><td>".concat(
                getResources().getString(R.string.motor_res_pow))
                .concat("</td><td style ='width:35%;'>").concat( resultPowerView.getText().toString() )
                .concat(sNewLine).concat(
                        getResources().getString( R.string.motor_res_hp) )
                .concat("</td><td style ='width:35%;'>").concat( resultHpView.getText().toString()  )
                .concat( "</td></tr>" );

        //----------------Формулы-------------------
        String textFormula;
        // Position 1 is single-phase and gets the formula without the √3 factor; every other
        // position gets the three-phase one.
        if(spinnerPosition ==1){
            textFormula = "<p dir = 'ltr' style ='padding-left:8px;'>P =  U * I * cos(φ) * η</b</p>";
        }else {
            textFormula = "<p dir = 'ltr' style ='padding-left:8px;'>P = √3 * U * I * cos(φ) * η</b</p>";
        }

        //--------------Вывод переменных-------------

        String volt = voltsEdit.getText().toString().concat(" ").concat(getResources().getString(R.string.volt_label));
        String kpd;
        String amps = ampsEdit.getText().toString().concat(" ").concat(getResources().getString(R.string.amps_label));

        String demand = kpdEdit.getText().toString().concat(" ").concat(kpdSpinner.getSelectedItem().toString());

        // In fraction mode the efficiency is shown bare, e.g. 0.9. In percent mode it is followed
        // by the spinner's unit label, e.g. 90 and the label of entry 1.
        if(kpdSpinner.getSelectedItemPosition() == 0)
            kpd = kpdEdit.getText().toString();
        else
            kpd = demand;

        String cos = cosEdit.getText().toString();

        // значения
        String sortOfCurrentAndValue = "<tr><td>".concat(
                getResources().getString(R.string.motor_vsort))
                .concat("</td><td style ='width:35%;'>")
                .concat( sortSpinner.getSelectedItem().toString()  )
                .concat( "</td></tr>" );
        // The input table lists the supply type, current, efficiency, power factor and voltage in
        // that order, each value already carrying its unit label.
        String textDataValues = sortOfCurrentAndValue.concat( "<tr><td>".concat( getResources().getString(R.string.current_label) )
                        .concat("</td><td style ='width:35%;'>").concat( amps )
                        .concat(sNewLine).concat( getResources().getString( R.string.motor_kpd) )
                        .concat("</td><td style ='width:35%;'>").concat( kpd )
                        .concat(sNewLine).concat( getResources().getString( R.string.pf_label) )
                        .concat("</td><td style ='width:35%;'>").concat( cos )
                        .concat(sNewLine).concat( getResources().getString( R.string.voltage_label)  )
                        .concat("</td><td style ='width:35%;'>").concat( volt ).concat("</td></tr>" ));
        // Wraps the input rows in their own full-width table with a heading; below, the results
        // table is placed first and this one after it.
        textDataValues = "<table width=100%><tr><th  colspan = 2 >".concat( getResources().getString( R.string.res_data_label )  ).concat("</th></tr>")
                .concat(textDataValues).concat("</table>");

        //--------------------------- результаты расчёта -----------------------------
        String textPower = "<table width=100%><tr><th  colspan = 2 >".concat( getResources().getString( R.string.res_calc_label )  ).concat("</th></tr>")
                .concat(textDataResult).concat("</table><p></p>").concat(textDataValues);

        // The text from loadReportText is inserted unchanged as the contents of the page's style
        // element.
        String dataSave = loadReportText();

        //---------------------------Дата--------------------------------------
        java.util.Date currentDate = Calendar.getInstance().getTime();
        // Uses the device's default locale for both date and time, so the stamp's format differs
        // between devices.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String dateText = dateFormat.format(currentDate);

        String directionRtl= "<!doctype html>";
        // ViewCompat reports 1 for a right-to-left layout. In that case an element with dir='rtl'
        // is prepended so the report reads in the same direction as the screen.
        if(ViewCompat.getLayoutDirection(getView()) == 1){
            directionRtl = directionRtl.concat("<HTML dir='rtl'>");
        }

        String emailText = directionRtl.concat("<html class='no-js' lang='ru'><head> " +
                "<meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" + dataSave +
                "</style></head><body><div class='content'><p align='center'><i>".concat( getResources().getString(R.string.mp_name)) +
                "</i></p>" +  textFormula +  textPower +
                "<p align = 'right'>" + dateText + "</p></div></body></html>" );

        return emailText;
    }

    // ================ There is nothing to show ===========================
    private void getClipboardText() {
        // Clears both results, hides the power text, shows the error bar and disables the report
        // button, so no report can be built from missing input. It runs after a parse failure, a
        // zero input, an emptied field and the clear button.
        resultPowerView.setText( "" );
        resultPowerView.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        // collectFlags comes from the base class and is passed the error bar each time the error
        // state is entered.
        collectFlags(errorBar);
        resultHpView.setText( "" );
        moreButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Selects the motor_power layout through the base-class field layoutId.
        layoutId = R.layout.motor_power;
        // Stored in a private preferences file whose name comes from a string resource.
        prefs37 = getActivity().getSharedPreferences( getString( R.string.mpowsave_name ), Context.MODE_PRIVATE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Restoring the spinners first means updateResult below reads the saved supply type and
        // efficiency unit together with the saved texts.
        kpdSpinner.setSelection( prefs37.getInt("edkpd",0) );
        sortSpinner.setSelection(prefs37.getInt("sort",0));

        // Missing keys default to "" and 0, so on first launch all fields start empty and
        // updateResult falls into the error state.
        cosEdit.setText(prefs37.getString("cos",""));
        kpdEdit.setText(prefs37.getString("kpd",""));
        ampsEdit.setText(prefs37.getString("i",""));
        voltsEdit.setText(prefs37.getString("u",""));

        ampsEdit.requestFocus();

        // Passes true directly because onPause leaves edited false, so a call with edited would do
        // nothing.
        updateResult(true);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if ( getResources().getBoolean(R.bool.has_three_panes )) {
            threePanes = true;
        }

        assert getView() != null;
        Button clearButton = getView().findViewById(R.id.button_clear);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first stops the text watchers from recalculating or clamping
                // while the fields are emptied one by one.
                edited = false;
                sortSpinner.setSelection(0);
                cosEdit.setText("");
                kpdEdit.setText("");
                ampsEdit.setText("");
                voltsEdit.setText("");
                ampsEdit.requestFocus();

                // Called explicitly because with edited false the watchers return early and would
                // not reset the result views.
                getClipboardText();
            }

        });

        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three panes the report replaces the calculation fragment in the same
                // activity and can be undone with Back. Otherwise MainCalcActivity is started with
                // category index 41 and the same two extras.
                if ( threePanes ) {
                    CommentFragment commentFragment = new CommentFragment();

                    Bundle args = new Bundle();
                    // The HTML is built at click time, so it holds the inputs and results on
                    // screen at that moment.
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.mp_name));
                    commentFragment.setArguments(args);

                    FragmentTransaction ft = MotorPowerFragment.this.getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, commentFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    Intent m = new Intent(getActivity(), MainCalcActivity.class);
                    m.putExtra("catIndex", 41);
                    m.putExtra("datacalc", buildReportHtml());
                    m.putExtra("app", getResources().getString(R.string.mp_name));
                    startActivity(m);
                }

            }

        });

        errorBar = getView().findViewById(R.id.errBar);

        resultPowerView = getView().findViewById(R.id.tv_motorpower_res);
        resultHpView= getView().findViewById(R.id.tv_motorhp_res);

        ampsEdit =  getView().findViewById(R.id.et_pmotor_amps);
        // TYPE_NULL stops the system keyboard from treating the field as a text field. Touch and
        // focus go to listeners from the base class instead.
        ampsEdit.setInputType(InputType.TYPE_NULL);
        ampsEdit.setOnTouchListener(keyTouchListener);
        ampsEdit.setOnFocusChangeListener(focusListener);
        // Current and voltage share the fragment's own onTextChanged. Power factor and efficiency
        // get their own watchers below because they also enforce upper limits.
        ampsEdit.addTextChangedListener(this);
        ampsEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        cosEdit = getView().findViewById(R.id.et_pmotor_cos);
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        // No watcher is added here; the power-factor watcher with the limit of 1 is added further
        // down.
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        kpdEdit = getView().findViewById(R.id.et_pmotor_kpd);
        kpdEdit.setInputType(InputType.TYPE_NULL);
        kpdEdit.setOnTouchListener(keyTouchListener);
        kpdEdit.setOnFocusChangeListener(focusListener);
        kpdEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        voltsEdit = getView().findViewById(R.id.et_pmotor_volts);
        voltsEdit.setInputType(InputType.TYPE_NULL);
        voltsEdit.setOnTouchListener(keyTouchListener);
        voltsEdit.setOnFocusChangeListener(focusListener);
        voltsEdit.addTextChangedListener(this);
        voltsEdit.setFilters( new InputFilter[] { new DecimalInputFilter2() } );

        sortSpinner = getView().findViewById(R.id.motorsort_of_current);
        ArrayAdapter<String> spinnerAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.sort_motor_current));
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sortSpinner.setAdapter(spinnerAdapter);
        // consumeTouchListener comes from the base class and is set on both spinners.
        sortSpinner.setOnTouchListener(consumeTouchListener);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Changing the supply type recalculates only while edited is true.
                updateResult(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty text or a lone "." is treated as incomplete input, which clears the
                // result instead of being parsed.
                if(!"".equals(s.toString()) && !".".equals(s.toString())){
                    float temp = Float.parseFloat(cosEdit.getText().toString());
                    // A power factor above 1 is replaced with "1". That setText fires this watcher
                    // again with "1", which then passes the check and recalculates.
                    if (temp > 1) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        // Clearing and re-requesting focus is done after the text is replaced.
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    updateResult(edited);
                }else{
                    getClipboardText();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        kpdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the power-factor watcher, the limit check and recalculation below run
                // only while edited is true, but emptying the field always clears the result.
                if(!"".equals(s.toString()) && !".".equals(s.toString())){
                    if (edited) {
                        // The upper limit depends on the unit in the efficiency spinner: 1 for a
                        // fraction at index 0 and 100 for percent. For example, 120 typed in
                        // percent mode is reset to "100".
                        if( kpdSpinner.getSelectedItemPosition() == 0 ) {
                            double temp = Double.parseDouble(s.toString());
                            if (temp > 1) {
                                showToast(R.string.no_kpd);
                                kpdEdit.setText("1");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        } else {
                            double temp = Double.parseDouble(s.toString());
                            if (temp > 100) {
                                showToast(R.string.no_kpd_percent);
                                kpdEdit.setText("100");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                        }
                        // Runs after any clamping; when the text was reset, the nested watcher
                        // call has already recalculated with the clamped value.
                        updateResult(edited);
                    }
                }else{
                    getClipboardText();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        kpdSpinner = getView().findViewById(R.id.sp_kpd);
        ArrayAdapter<String> spinnerKpdAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.demand_ed));
        spinnerKpdAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        kpdSpinner.setAdapter(spinnerKpdAdapter);
        kpdSpinner.setOnTouchListener(consumeTouchListener);
        kpdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // Converts the existing value when the unit is switched so it keeps its meaning.
                // The text is not parsed when edited is false or when isNonPositive returns true
                // for it.
                if(edited && !isNonPositive(kpdEdit.getText().toString())) {
                    float tempFloat = Float.parseFloat(kpdEdit.getText().toString());
                    // Index 0 means the new unit is a fraction, so 85 becomes 0.85. Any other
                    // index means percent, so 0.85 becomes 85.
                    switch (position) {
                        case 0:                        // percent -> units
                            tempFloat /= 100f;
                            break;
                        default:   // units -> percent
                            tempFloat *= 100f;
                            break;
                    }
                    // Fractions are formatted with 4 decimals and percentages with 2. Setting the
                    // text fires the efficiency watcher, which checks the limit for the new unit
                    // and recalculates.
                    kpdEdit.setText( NumberFormatter.formatValue(tempFloat, position == 0 ? 4 : 2) );
                    // Moves the cursor to the end of the replaced text.
                    kpdEdit.setSelection( kpdEdit.length() );
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Shared watcher for the current and voltage fields. Empty text or a lone "." clears the
     * result, and anything else triggers a recalculation while edited is true.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(!"".equals(s.toString()) && !".".equals(s.toString())){
            updateResult(edited);
        }else{
            getClipboardText();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reset so that spinner and text callbacks fired while the screen is restored in onStart
        // do not recalculate or convert values. onStart then recalculates itself with an explicit
        // true.
        edited = false;

        SharedPreferences.Editor ed = prefs37.edit();

        // The spinners are saved as positions, so a restored selection only keeps its meaning
        // while the order of the string arrays stays the same.
        ed.putInt("sort", sortSpinner.getSelectedItemPosition());
        ed.putInt("edkpd", kpdSpinner.getSelectedItemPosition());

        ed.putString("i", ampsEdit.getText().toString());
        ed.putString("kpd",kpdEdit.getText().toString());
        ed.putString("u",voltsEdit.getText().toString());
        ed.putString("cos",cosEdit.getText().toString());
        // apply writes the values asynchronously, so onPause does not block on disk.
        ed.apply();
    }

}
