/*
 * Calculates one unknown of a two-capacitor voltage divider (output voltage, input voltage, C1 or
 * C2) from the other three, with the find spinner choosing which one is sought. That spinner's
 * position drives focusInputByTag, which disables the sought field, and solve, which picks the
 * formula. calculate parses only the enabled fields and passes them with their unit positions to
 * solve, which writes the answer back into the disabled field and the result view. Text and
 * unit-spinner changes re-run calculate while autoCalc is set. Field texts, mode and unit
 * positions are saved in onPause and restored in onStart, and the more button turns the current
 * state into an HTML report.
 */
package buba.electric.mobileelectrician.capacitor;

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

public class VdCapCalcFragment extends ElectricKeyboardFragment
        implements TextWatcher {
    /**
     * Preferences file named by the vdcapsave_name string; onPause writes and onStart reads the
     * same keys (vdcapwho, capu, capuout, capC1, capC2, edv1, edc1, edc2, edv2).
     */
    private SharedPreferences prefs10;

    /**
     * Mode selector: position 0 seeks the output voltage, 1 the input voltage, 2 C1 and 3 C2;
     * every switch in this class uses that numbering.
     */
    private ElMySpinner findSpinner=null;
    /**
     * Unit selectors: each position is passed to toBaseUnit with the matching value, and is set
     * from formatParts when that value is the computed result.
     */
    private ElMySpinner u1Spinner=null;
    private ElMySpinner c1Spinner=null;
    private ElMySpinner c2Spinner=null;
    private ElMySpinner u2Spinner=null;
    /**
     * The four value fields; whichever one is sought is disabled by focusInputByTag and receives
     * the result text from solve.
     */
    private ElMyEdit inputU;
    private ElMyEdit outputU;
    private ElMyEdit c1Input;
    private ElMyEdit c2Input;
    private TextView resultView=null;
    private TextView resultLabel=null;
    private Button moreButton;
    private InputError errorBar;
    /**
     * Formatter shared by every step of solve: it converts each input by its unit position and
     * formats the result both as parts and as a single string.
     */
    private NumberFormatter calculator = new NumberFormatter();
    /**
     * Gate checked by every listener before recalculating; solve clears it while it writes its own
     * result into a field and a spinner.
     */
    private boolean autoCalc=true;
    /**
     * Set from the has_three_panes resource; decides whether the report opens in a fragment on
     * this screen or in a new activity.
     */
    private boolean twoPane=false;

    /**
     * Does nothing unless edit is true. Enabled fields are parsed as doubles. A disabled field
     * stands for the sought value and gets a placeholder (1 for output voltage, 0 otherwise) that
     * the chosen formula does not read. Unparsable text or a zero in any enabled field switches to
     * the error state. Otherwise the values and the four unit positions go to solve, and only a
     * true return shows the result and enables the more button.
     */
    private void calculate (boolean edit){
        if (edit)
        {
            double inputV, outputV, c1Value, c2Value;
            try {

                inputV=inputU.isEnabled()?Double.parseDouble(inputU.getText().toString()):0;

                outputV=outputU.isEnabled()?Double.parseDouble(outputU.getText().toString()):1;

                c1Value=c1Input.isEnabled()?Double.parseDouble(c1Input.getText().toString()):0;
                c2Value=c2Input.isEnabled()?Double.parseDouble(c2Input.getText().toString()):0;
            }
            catch (Exception e){
                // An empty field makes parseDouble throw, so a blank input lands here too.
                getClipboardText();
                return;
            }
            // Rejecting zeros rules out a zero C1 divisor in mode 1, a zero Uout divisor in mode 3
            // and a zero C1 + C2 from two zero capacitances in modes 0 and 1.
            if ((inputV==0&&inputU.isEnabled())||(outputV==0&&outputU.isEnabled())||(c1Value==0&&c1Input.isEnabled())||(c2Value==0&&c2Input.isEnabled()))
            {
                getClipboardText();
                return;
            }

            else if (solve(inputV,
                    outputV,
                    c1Value,
                    c2Value,
                    u1Spinner.getSelectedItemPosition(),
                    c1Spinner.getSelectedItemPosition(),
                    c2Spinner.getSelectedItemPosition(),
                    u2Spinner.getSelectedItemPosition()))
            {
                errorBar.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            }

        }
    }
    /**
     * Converts each value with toBaseUnit using its unit position and evaluates the formula for
     * the selected mode. The answer is written in two forms: formatParts gives the number text
     * (index 0) and a unit position (index 2) for the sought field and its spinner, and
     * formatWithUnit gives the result view's text. Example in mode 0 with Uin = 10 V, C1 = 1 µF,
     * C2 = 4 µF: 10 × 1 / (1 + 4) = 2 V. Returns false only when mode 2 or 3 gets Uout ≥ Uin. A
     * mode outside 0 to 3 leaves the fields untouched and still returns true.
     */
    private boolean solve(double in, double out, double c1, double c2, int posU1, int posC1, int posC2, int posU2){
        double u1,u2,s1,s2;
        double result=1;
        String[] splResult;
        u1=calculator.toBaseUnit(in,posU1);
        u2=calculator.toBaseUnit(out,posU2);
        s1=calculator.toBaseUnit(c1,posC1);
        s2=calculator.toBaseUnit(c2,posC2);
        // autoCalc is cleared so that writing the result back does not trigger a new calculation
        switch (findSpinner.getSelectedItemPosition()){
            case 0: {
                result=u1*(s1/(s1+s2));
                splResult=calculator.formatParts(result,getResources().getString(R.string.om_label_V),3);
                autoCalc=false;
                // formatParts returns the unit position as text, so it is parsed before being
                // selected on the result's spinner.
                u2Spinner.setSelection(Integer.parseInt(splResult[2]));
                outputU.setText(splResult[0]);
                resultView.setText(calculator.formatWithUnit(result,getResources().getString(R.string.om_label_V),2));
            }
            break;
            case 1: {
                // Example: Uout = 2 V, C1 = 1 µF, C2 = 4 µF gives (1 + 4) / 1 × 2 = 10 V; Uin is
                // not read, since its field is disabled in this mode.
                result=(s1+s2)/s1*u2;
                splResult=calculator.formatParts(result,getResources().getString(R.string.om_label_V),3);
                autoCalc=false;
                u1Spinner.setSelection(Integer.parseInt(splResult[2]));
                inputU.setText(splResult[0]);
                resultView.setText(calculator.formatWithUnit(result,getResources().getString(R.string.om_label_V),2));
            }
            break;
            case 2: {
                // Capacitor modes need Uout below Uin: equal values would divide by zero, and a
                // larger Uout would give a negative capacitance, so the error state is shown
                // instead.
                if (u2>=u1)
                {
                    showToast(R.string.vd_err);
                    getClipboardText();
                    return false;
                }
                // Example: Uin = 10 V, Uout = 2 V, C2 = 4 µF gives 2 × 4 / (10 − 2) = 1 µF.
                result=u2*s2/(u1-u2);
                splResult=calculator.formatParts(result,getResources().getString(R.string.farad_ed),3);
                autoCalc=false;
                c1Spinner.setSelection(Integer.parseInt(splResult[2]));
                c1Input.setText(splResult[0]);
                resultView.setText(calculator.formatWithUnit(result,getResources().getString(R.string.farad_ed),2));
            }
            break;
            case 3:{
                // Same bound as mode 2: with Uout = Uin the formula yields C1 − C1 = 0, and with
                // Uout above Uin a negative C2.
                if (u2>=u1)
                {
                    showToast(R.string.vd_err);
                    getClipboardText();
                    return false;
                }
                // Example: Uin = 10 V, Uout = 2 V, C1 = 1 µF gives 10 × 1 / 2 − 1 = 4 µF.
                result=u1*s1/u2-s1;
                splResult=calculator.formatParts(result,getResources().getString(R.string.farad_ed),3);
                autoCalc=false;
                c2Spinner.setSelection(Integer.parseInt(splResult[2]));
                c2Input.setText(splResult[0]);
                resultView.setText(calculator.formatWithUnit(result,getResources().getString(R.string.farad_ed),2));
            }
            break;
        }
        // The early false returns of modes 2 and 3 happen before autoCalc is cleared, so returning
        // only here never leaves it off.
        autoCalc=true;
        return true;
    }
    /**
     * Builds a self-contained HTML page for the report. It holds a heading with the calculator
     * name and the sought quantity's label, the mode's formula, and a result table with the
     * current result label and text. A data table follows with one row per known value, each
     * value's text followed by its spinner's selected unit. The style block comes from
     * loadReportText, and the footer shows the current date and time in the default locale format.
     */
    private String buildReportHtml(){
        String
                input1,
                input2,
                input3,
                output1,
                result,
                form,
                header,
                style,
                date;

        // Uses whatever the result view currently shows, so after an error the result cell is
        // empty.
        String resultString="<tr><td>"+resultLabel.getText().toString()+"</td><td style ='width:35%;'>"+
                resultView.getText().toString()+"</td></tr>";
        int component=findSpinner.getSelectedItemPosition();
        input1=inputU.getText().toString()+" " +
                u1Spinner.getSelectedItem().toString();
        input2=c1Input.getText().toString()+" " +
                c1Spinner.getSelectedItem().toString();
        input3=c2Input.getText().toString() +" "+
                c2Spinner.getSelectedItem().toString();
        output1=outputU.getText().toString()+" " +
                u2Spinner.getSelectedItem().toString();
        String
                lab1=getResources().getString(R.string.vdcap_input_v),
                lab2=getResources().getString(R.string.vdcap_c1),
                lab3=getResources().getString(R.string.vdcap_c2),
                lab4=getResources().getString(R.string.vdcap_output_v);
        // Each case blanks the row of the sought quantity. Once lab4 has labelled its own row, it
        // is reassigned to the sought quantity's label for the heading; in mode 0 lab4 already
        // names the output voltage.
        switch (component){
            case 0:{
                form="<p dir = 'ltr' style ='padding-left:8px;'>Uout = Uin * (C1 / (C1 + C2))</p>";
                output1="";
                input3="<tr><td>"+lab3+"</td><td style ='width:35%;'>"+input3+"</td></tr>";
                input2="<tr><td>"+lab2+"</td><td style ='width:35%;'>"+input2+"</td></tr>";
                input1="<tr><td>"+lab1+"</td><td style ='width:35%;'>"+input1+"</td></tr>";
            }
            break;
            case 1:{
                form="<p dir = 'ltr' style ='padding-left:8px;'>Uin = Uout * ((C1 + C2) / C1)</p>";
                input1="";
                input3="<tr><td>"+lab3+"</td><td style ='width:35%;'>"+input3+"</td></tr>";
                input2="<tr><td>"+lab2+"</td><td style ='width:35%;'>"+input2+"</td></tr>";
                output1="<tr><td>"+lab4+"</td><td style ='width:35%;'>"+output1+"</td></tr>";
                lab4=lab1;
            }
            break;
            case 2:{
                form="<p dir = 'ltr' style ='padding-left:8px;'>C1 = (Uout * C2) / (Uin - Uout)</p>";
                input1="<tr><td>"+lab1+"</td><td style ='width:35%;'>"+input1+"</td></tr>";
                input2="";
                input3="<tr><td>"+lab3+"</td><td style ='width:35%;'>"+input3+"</td></tr>";
                output1="<tr><td>"+lab4+"</td><td style ='width:35%;'>"+output1+"</td></tr>";
                lab4=lab2;
            }
            break;
            case 3:{
                form="<p dir = 'ltr' style ='padding-left:8px;'>C2 = Uin * C1 / Uout - C1</p>";
                input1="<tr><td>"+lab1+"</td><td style ='width:35%;'>"+input1+"</td></tr>";
                input2="<tr><td>"+lab2+"</td><td style ='width:35%;'>"+input2+"</td></tr>";
                input3="";
                output1="<tr><td>"+lab4+"</td><td style ='width:35%;'>"+output1+"</td></tr>";
                lab4=lab3;
            }
            break;
            // An unknown position produces a page with an empty heading label, formula and data
            // rows.
            default:{
                lab4="";
                form="";
                input1="";
                input2="";
                input3="";
                output1="";
            }
            break;
        }
        header=getResources().getString(R.string.res_data_label);
        result=getResources().getString(R.string.res_calc_label);
        style=loadReportText();
        date=DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // When the view is laid out right to left, an extra opening tag carrying dir='rtl' is
        // placed before the html tag.
        return "<!doctype html>"+
                (ViewCompat.getLayoutDirection(getView())==ViewCompat.LAYOUT_DIRECTION_RTL?"<HTML dir='rtl'>":"")+
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content=" +
                "'width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>"+
                style+
                "</style></head><body><div class='content'><p align='center'><i>" +
                getResources().getString(R.string.vdcap_name).concat("</i><br /><u>")
                        .concat(lab4)+"</u></p>"+
                form+
                "<table width=100%><tr><th  colspan = 2 >" +
                result +
                "</th></tr>" +
                resultString +
                "</table><p></p><table width=100%><tr><th  colspan = 2 >" +
                header +
                "</th></tr>" +
                input1+
                input2+
                input3+
                output1+
                "</table><p align = 'right'>"+date+
                "</p></div></body></html>";
    }
    /**
     * Puts the screen into its error state: it clears and hides the result, shows the error bar
     * (handing it to collectFlags) and disables the more button, so no report is built from a
     * stale result. Used for bad input, a rejected voltage pair and the clear button.
     */
    private void getClipboardText(){
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }
    /**
     * Applies a mode. The sought quantity's field and unit spinner are disabled and made
     * non-focusable, so they only show the result; the other three pairs are enabled, and the
     * result label is set to the sought quantity's name. Because calculate reads disabled fields
     * as placeholders, this must run for the same position that findSpinner holds. A tag outside 0
     * to 3 changes nothing.
     */
    private void focusInputByTag(int tag){
        switch (tag){
            case 0:{
                resultLabel.setText(getResources().getString(R.string.vdcap_output_v));
                outputU.setEnabled(false);
                outputU.setFocusable(false);
                outputU.setFocusableInTouchMode(false);
                u2Spinner.setEnabled(false);
                inputU.setEnabled(true);
                inputU.setFocusable(true);
                inputU.setFocusableInTouchMode(true);
                u1Spinner.setEnabled(true);
                c1Input.setEnabled(true);
                c1Input.setFocusable(true);
                c1Input.setFocusableInTouchMode(true);
                c1Spinner.setEnabled(true);
                c2Input.setEnabled(true);
                c2Input.setFocusable(true);
                c2Input.setFocusableInTouchMode(true);
                c2Spinner.setEnabled(true);
            }
            break;
            case 1:{
                resultLabel.setText(getResources().getString(R.string.vdcap_input_v));
                outputU.setEnabled(true);
                outputU.setFocusable(true);
                outputU.setFocusableInTouchMode(true);
                u2Spinner.setEnabled(true);
                inputU.setEnabled(false);
                inputU.setFocusable(false);
                inputU.setFocusableInTouchMode(false);
                u1Spinner.setEnabled(false);
                c1Input.setEnabled(true);
                c1Input.setFocusable(true);
                c1Input.setFocusableInTouchMode(true);
                c1Spinner.setEnabled(true);
                c2Input.setEnabled(true);
                c2Input.setFocusable(true);
                c2Input.setFocusableInTouchMode(true);
                c2Spinner.setEnabled(true);
                // Input voltage is disabled in this mode, so focus goes to C1; later
                // inputU.requestFocus calls fail on the non-focusable field and leave focus there.
                c1Input.requestFocus();
            }
            break;
            case 2:{
                resultLabel.setText(getResources().getString(R.string.vdcap_c1));
                inputU.setEnabled(true);
                inputU.setFocusable(true);
                inputU.setFocusableInTouchMode(true);
                u1Spinner.setEnabled(true);
                outputU.setEnabled(true);
                outputU.setFocusable(true);
                outputU.setFocusableInTouchMode(true);
                u2Spinner.setEnabled(true);
                c1Input.setEnabled(false);
                c1Input.setFocusable(false);
                c1Input.setFocusableInTouchMode(false);
                c1Spinner.setEnabled(false);
                c2Input.setEnabled(true);
                c2Input.setFocusable(true);
                c2Input.setFocusableInTouchMode(true);
                c2Spinner.setEnabled(true);
            }
            break;
            case 3:{
                resultLabel.setText(getResources().getString(R.string.vdcap_c2));
                inputU.setEnabled(true);
                inputU.setFocusable(true);
                inputU.setFocusableInTouchMode(true);
                u1Spinner.setEnabled(true);
                outputU.setEnabled(true);
                outputU.setFocusable(true);
                outputU.setFocusableInTouchMode(true);
                u2Spinner.setEnabled(true);
                c1Input.setEnabled(true);
                c1Input.setFocusable(true);
                c1Input.setFocusableInTouchMode(true);
                c1Spinner.setEnabled(true);
                c2Input.setEnabled(false);
                c2Input.setFocusable(false);
                c2Input.setFocusableInTouchMode(false);
                c2Spinner.setEnabled(false);
            }
            break;
        }
    }
    /**
     * Sets the inherited layoutId for the base class and opens the private preferences file (mode
     * 0) before any view exists, so onStart and onPause can use prefs10.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        layoutId= R.layout.calc_capvd;
        String PREFS = getString(R.string.vdcapsave_name);
        prefs10 = getActivity().getSharedPreferences(PREFS, 0);
    }
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Restores the saved state into views that onActivityCreated has already looked up. Setting
     * the texts fires onTextChanged, but those calls only calculate while edited is set, so the
     * closing calculate(true) forces one calculation from the restored values. The unit defaults 4
     * and 2 match the ones the clear button sets.
     */
    @Override
    public void onStart(){
        super.onStart();
        inputU.setText(prefs10.getString("capu",""));
        outputU.setText(prefs10.getString("capuout",""));
        c1Input.setText(prefs10.getString("capC1",""));
        c2Input.setText(prefs10.getString("capC2",""));

        findSpinner.setSelection(prefs10.getInt("vdcapwho",0));
        // The mode is applied directly as well as through setSelection, so field enablement
        // matches it for the final calculate call without depending on the selection listener.
        focusInputByTag(prefs10.getInt("vdcapwho",0));
        u1Spinner.setSelection(prefs10.getInt("edv1",4));
        c1Spinner.setSelection(prefs10.getInt("edc1",2));
        c2Spinner.setSelection(prefs10.getInt("edc2",2));
        u2Spinner.setSelection(prefs10.getInt("edv2",4));
        inputU.requestFocus();
        inputU.requestFocus();
        calculate(true);
    }
    /**
     * Looks up and wires every view. Each value field gets input type TYPE_NULL, so the system
     * soft keyboard does not open, plus the base class's touch and focus listeners, this fragment
     * as its text watcher and a DecimalInputFilter2. The unit spinners get string-array adapters
     * and spinnerListener, while findSpinner has its own listener that switches mode.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)){
            twoPane=true;
        }
        assert getView() != null;
        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches carry the same report HTML and calculator name under the keys
                // datacalc and app. A wide layout swaps a CommentFragment into the
                // calculation_fragment container and adds the swap to the back stack, so Back
                // returns to the calculator; otherwise MainCalcActivity is started with catIndex
                // 41.
                if (twoPane){
                    CommentFragment commentText = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.vdcap_name));
                    commentText.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, commentText);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                }
                else{
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.vdcap_name));
                    startActivity(intent);
                }
            }
        });
        resultView= getView().findViewById(R.id.vdcap_output_res);
        resultLabel= getView().findViewById(R.id.vdcap_output_reslabel);
        errorBar= getView().findViewById(R.id.errBar);
        inputU= getView().findViewById(R.id.vdcap_inputU);
        inputU.setInputType(InputType.TYPE_NULL);
        inputU.setOnTouchListener(keyTouchListener);
        inputU.setOnFocusChangeListener(focusListener);
        inputU.addTextChangedListener(this);
        inputU.setFilters(new InputFilter[] {new DecimalInputFilter2()});

        outputU = getView().findViewById(R.id.vdcap_outU);
        outputU.setInputType(InputType.TYPE_NULL);
        outputU.setOnTouchListener(keyTouchListener);
        outputU.setOnFocusChangeListener(focusListener);
        outputU.addTextChangedListener(this);
        outputU.setFilters(new InputFilter[] {new DecimalInputFilter2()});

        c1Input = getView().findViewById(R.id.vdcap_inputC1);
        c1Input.setInputType(InputType.TYPE_NULL);
        c1Input.setOnTouchListener(keyTouchListener);
        c1Input.setOnFocusChangeListener(focusListener);
        c1Input.addTextChangedListener(this);
        c1Input.setFilters(new InputFilter[] {new DecimalInputFilter2()});

        c2Input = getView().findViewById(R.id.vdcap_inputC2);
        c2Input.setInputType(InputType.TYPE_NULL);
        c2Input.setOnTouchListener(keyTouchListener);
        c2Input.setOnFocusChangeListener(focusListener);
        c2Input.addTextChangedListener(this);
        c2Input.setFilters(new InputFilter[] {new DecimalInputFilter2()});

        ((Button)getView().findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edited is cleared first, so the text and spinner changes below reach
                // calculate(false), which does nothing. The mode returns to 0 with output voltage
                // disabled, units return to their defaults, and the screen stays in the error
                // state until new values are entered.
                edited=false;
                inputU.setText("");
                outputU.setText("");
                c1Input.setText("");
                c2Input.setText("");
                findSpinner.setSelection(0);
                outputU.setEnabled(false);
                u1Spinner.setSelection(4);
                c1Spinner.setSelection(2);
                c2Spinner.setSelection(2);
                u2Spinner.setSelection(4);
                inputU.requestFocus();
                getClipboardText();
            }
        });
        /* spinners*/
        // spinner C1
        c1Spinner =getView().findViewById(R.id.spcaped_C1);
        // Both capacitance spinners share the acomhs_edC list and both voltage spinners share
        // acomhs_edV, so one position denotes the same unit on each spinner of a pair.
        ArrayAdapter<String> adapter2 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edC));

        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);

        c1Spinner.setAdapter(adapter2);
        c1Spinner.setOnItemSelectedListener(spinnerListener);
        c1Spinner.setOnTouchListener(consumeTouchListener);

        // spinner C2
        c2Spinner =getView().findViewById(R.id.spcaped_C2);
        ArrayAdapter<String> adapter4 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edC));

        adapter4.setDropDownViewResource(R.layout.spinner_dropdown_item);

        c2Spinner.setAdapter(adapter4);
        c2Spinner.setOnItemSelectedListener(spinnerListener);
        c2Spinner.setOnTouchListener(consumeTouchListener);

        // spinner U1
        u1Spinner= getView().findViewById(R.id.spcaped_U1);
        ArrayAdapter<String> adapter1 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edV));

        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);

        u1Spinner.setAdapter(adapter1);
        u1Spinner.setOnItemSelectedListener(spinnerListener);
        u1Spinner.setOnTouchListener(consumeTouchListener);
        // spinner U2
        u2Spinner = getView().findViewById(R.id.spcaped_U2);
        ArrayAdapter<String> adapter3= new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edV));

        adapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);

        u2Spinner.setAdapter(adapter3);
        u2Spinner.setOnItemSelectedListener(spinnerListener);
        u2Spinner.setOnTouchListener(consumeTouchListener);

        // spinner find
        findSpinner = getView().findViewById(R.id.spin_vdcap_find);
        ArrayAdapter<String> adapterW = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.sp_vdcap_find));

        adapterW.setDropDownViewResource(R.layout.spinner_dropdown_item);

        findSpinner.setAdapter(adapterW);
        findSpinner.setOnTouchListener(consumeTouchListener);
        findSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {

                // Applies the new mode and then recalculates, so picking another unknown solves
                // for it at once from the values already entered.
                focusInputByTag(itemPosition);
                inputU.requestFocus();
                if  (autoCalc)calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Shared by the four unit spinners: a changed unit recalculates with the current values,
     * unless solve itself is setting the spinner (autoCalc off) or no edit has been made (edited
     * false).
     */
    public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {

            if (autoCalc)calculate(edited);

        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * Recalculates on every text change in any of the four fields under the same autoCalc and
     * edited conditions; autoCalc keeps solve's own setText on the sought field from starting
     * another calculation.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (autoCalc)calculate(edited);
    }

    /**
     * With edited reset, the text that onStart restores does not trigger calculations until its
     * final forced one. The mode, all four field texts and the unit positions are saved under the
     * keys onStart reads, and apply writes them in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        edited = false;
        SharedPreferences.Editor editor = prefs10.edit();
        editor.putInt("vdcapwho", findSpinner.getSelectedItemPosition());
        editor.putString("capu", inputU.getText().toString());
        editor.putString("capuout", outputU.getText().toString());
        editor.putString("capC1", c1Input.getText().toString());
        editor.putString("capC2", c2Input.getText().toString());
        editor.putInt("edv1", u1Spinner.getSelectedItemPosition());
        editor.putInt("edc1", c1Spinner.getSelectedItemPosition());
        editor.putInt("edc2", c2Spinner.getSelectedItemPosition());
        editor.putInt("edv2", u2Spinner.getSelectedItemPosition());
        editor.apply();
    }
}
