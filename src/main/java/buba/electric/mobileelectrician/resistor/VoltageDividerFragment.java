/*
 * Runs a two-resistor voltage divider calculator. The find spinner picks the unknown: output
 * voltage, input voltage, R1, R2, or R1 and R2 from a load resistance. focusInputByTag enables
 * only the fields that question reads, and calculate parses the enabled fields, passes them
 * through the formatter with their unit spinner positions, solves the chosen formula and writes
 * the result back into the unknown field and the result views. Changes to fields and spinners lead
 * to calculate, and suppressListener stops its own writes from re-entering it. State is saved to
 * shared preferences in onPause and restored in onStart, and the more button turns inputs and
 * result into an HTML report.
 */
package buba.electric.mobileelectrician.resistor;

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
import android.widget.LinearLayout;
import android.widget.TableRow;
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

/**
 * Serves as the TextWatcher for the input voltage, output voltage, R1 and R2 fields; the load
 * resistance field has its own watcher. layoutId, edited, the touch and focus listeners,
 * showToast, collectFlags and loadReportText are not declared here and come from
 * ElectricKeyboardFragment.
 */
public class VoltageDividerFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Caption views for R1 and R2; onActivityCreated builds their text and buildReport reads it
     * back as row labels.
     */
    TextView labelR1;
    TextView labelR2;
    /**
     * Caption for the second result row, which buildReport adds only for question 4.
     */
    TextView outputLabelR2;
    /**
     * True when the bool resource reports a three-pane layout; decides whether the more button
     * swaps in a fragment or starts an activity.
     */
    private boolean hasThreePanes;
    /**
     * Holds the formatted R2 result for question 4; buildReport includes it only for that
     * question.
     */
    private TextView outputResHide = null;
    /**
     * Load resistance input, parsed by calculate only while rowShown is true.
     */
    private ElMyEdit rPower;
    /**
     * Caption of the main result, rewritten by focusInputByTag to name the unknown quantity.
     */
    private TextView outputResLabel= null;
    /**
     * Store that onPause writes and onStart reads back, under keys that must match in both places.
     */
    private SharedPreferences prefs57;
    /**
     * Shown whenever the result is cleared and hidden after a successful calculation.
     */
    private InputError errBar;
    /**
     * Opens the report; disabled while no valid result is shown.
     */
    private Button moreButton;
    private ElMyEdit inputU;
    private ElMyEdit outputU;
    private ElMyEdit inputR1;
    private ElMyEdit inputR2;
    /**
     * Used by calculate through toBaseUnit, formatParts and formatWithUnit; created once in the
     * constructor.
     */
    private NumberFormatter calc ;
    private TextView outputRes = null;

    /**
     * Container of the load resistance input; made visible only for question 4 or by a restored
     * "row" flag.
     */
    private LinearLayout rPowerRow;

    /**
     * Row for the R2 result of question 4; hidden for every other question.
     */
    private TableRow r2Row;

    /**
     * Position 0 to 4 selects the matching case in focusInputByTag, calculate and buildReport.
     */
    private ElMySpinner findSpinner = null;
    /**
     * Unit spinners for input voltage, output voltage, load resistance, R2 and R1; each defaults
     * to position 4. calculate hands each position to toBaseUnit with its value and sets a
     * position back from formatParts when it writes a result.
     */
    private ElMySpinner u1Spinner = null;
    private ElMySpinner u2Spinner = null;
    private ElMySpinner rSpinner = null;
    private ElMySpinner r2Spinner = null;
    private ElMySpinner r1Spinner = null;
    /**
     * Despite the name, true means listeners may recalculate; calculate sets it false while it
     * writes results into fields and spinners so those writes do not call calculate again, then
     * sets it back to true.
     */
    private boolean suppressListener = true;

    /**
     * Mirrors whether the load row is visible; calculate parses the load resistance only when it
     * is true, and onPause saves it as "row".
     */
    private boolean rowShown =false;



    /*
* Unit spinner listener: recalculates when a unit changes
 */

    public AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {

        // Recalculates with the inherited edited flag, so a unit change does work only when
        // calculate's changed check passes; skipped while calculate itself is moving spinners.
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {

            if (suppressListener) {
                calculate(edited);
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * The formatter is created here so it exists before any view callback reaches calculate.
     */
    public VoltageDividerFragment() {
        calc = new NumberFormatter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the inherited layoutId to the divider layout before the view is created.
        layoutId = R.layout.calc_vd;
  /*
    Where we'll store the user's preferences. We want it to be private
   So that no other application can access those preferences
 */
        prefs57 = this.getActivity().getSharedPreferences(getString(R.string.vdsave_name), 0);
    }


    /**
     * Looks up and wires every view; onStart relies on all these fields being set, since it runs
     * later in the fragment lifecycle.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // hasThreePanes starts false and is only ever set to true here.
        if(getResources().getBoolean(R.bool.has_three_panes)){
            hasThreePanes = true;
        }
        View calc= getView();
        assert calc != null;
        // Enabled at start; getClipboardText and a successful calculate toggle it afterwards.
        moreButton = (Button)getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {



                // In a three-pane layout the comment fragment replaces the calculation pane and
                // goes on the back stack, so Back returns to the calculator.
                if (hasThreePanes) {
                    CommentFragment nextFrag = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReport());
                    args.putString("app", getResources().getString(R.string.vd_name));

                    nextFrag.setArguments(args);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, nextFrag);
                    transaction.addToBackStack((String) null);
                    transaction.commit();

                } else {

                    // Otherwise the same report and title go to MainCalcActivity as extras,
                    // together with catIndex 41.
                    Intent i = new Intent(getActivity(),
                            MainCalcActivity.class);


                    i.putExtra("catIndex", 41);
                    i.putExtra("datacalc", buildReport());
                    i. putExtra("app", getResources().getString(R.string.vd_name));
                    startActivity(i);

                }
            }
        });




        labelR1 =(TextView) getView().findViewById(R.id.vd_labelR1);
        labelR2 =(TextView) getView().findViewById(R.id.vd_labelR2);
        outputLabelR2 = (TextView)getView().findViewById(R.id.vd_output_reshidelabel);


      // Both captions share one resource string with " R1" or " R2" appended; buildReport reuses
      // these texts.
      labelR1.setText(getResources().getString(R.string.led_res_r).concat(" R1"));
        labelR2.setText(getResources().getString(R.string.led_res_r).concat(" R2"));
        outputLabelR2.setText(getResources().getString(R.string.led_res_r).concat(" R2"));
        Button btClear= ((Button)getView().findViewById(R.id.button_clear));
        // Empties every field, resets all unit spinners to position 4, returns to question 0 with
        // the load row hidden, and clears the result.
        btClear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                inputU.setText("");
                outputU.setText("");
                inputR1.setText("");
                inputR2.setText("");
                // Emptying the load field fires its own watcher, which also clears the result.
                rPower.setText("");
                u1Spinner.setSelection(4);
                u2Spinner.setSelection(4);
                r1Spinner.setSelection(4);
                r2Spinner.setSelection(4);
                rSpinner.setSelection(4);
               rPowerRow.setVisibility(View.GONE);
               rowShown =false;
                // Selecting question 0 goes through the find spinner listener, which reconfigures
                // the fields through focusInputByTag.
                findSpinner.setSelection(0);
                outputU.setEnabled(false);
                inputU.requestFocus();

                // Called last so the result ends up cleared after all the field changes above.
                getClipboardText();
            }

        });




        errBar = (InputError)getView().findViewById(R.id.errBar);



        findSpinner = (ElMySpinner) getView().findViewById(R.id.spin_vd_find);

        // Question texts come from a string array whose order must match cases 0 to 4 in
        // focusInputByTag, calculate and buildReport.
        ArrayAdapter<String> m = new StringArrayAdapter(
                this.getActivity(), getResources().getStringArray(R.array.spin_vd_find));
        m.setDropDownViewResource(R.layout.spinner_dropdown_item);
        findSpinner.setAdapter(m);
        findSpinner.setOnTouchListener(consumeTouchListener);

        // focusInputByTag runs first to enable the fields of the new question, then calculate
        // reads only enabled fields; in the other order it would parse the fields of the old
        // question.
        findSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                        focusInputByTag(pos);
                        inputU.requestFocus();

                // Skipped while calculate writes results; the fields were still reconfigured for
                // the new question above.
                if (suppressListener) {
                    calculate(edited);
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });




        // Main result text, also copied into the report's result row.
        outputRes = (TextView) getView().findViewById(R.id.vd_output_res);


        outputResHide = (TextView) getView().findViewById(R.id.vd_output_reshide);



        outputResLabel = (TextView) getView().findViewById(R.id.vd_output_reslabel);

       rPowerRow = (LinearLayout)getView().findViewById(R.id.tr_rpower);

        r2Row  = (TableRow)getView().findViewById(R.id.rowr2_hide);

        inputU = (ElMyEdit) getView().findViewById(R.id.vd_inputU);
        // TYPE_NULL keeps the system soft keyboard from editing this field; every text change
        // reaches onTextChanged, which recalculates.
        inputU.setInputType(InputType.TYPE_NULL);
        inputU.setOnTouchListener(keyTouchListener);
        inputU.setOnFocusChangeListener(focusListener);
        inputU.addTextChangedListener(this);
        inputU.setFilters(new InputFilter[]{new DecimalInputFilter2()});



        outputU = (ElMyEdit) getView().findViewById(R.id.vd_outU);
        outputU.setInputType(InputType.TYPE_NULL);
        outputU.setOnTouchListener(keyTouchListener);
        outputU.setOnFocusChangeListener(focusListener);
        outputU.addTextChangedListener(this);
        outputU.setFilters(new InputFilter[]{new DecimalInputFilter2()});


        // The load field gets no shared watcher; its own watcher below handles its changes.
        rPower = (ElMyEdit) getView().findViewById(R.id.vd_r_power);
        rPower.setInputType(InputType.TYPE_NULL);
        rPower.setOnTouchListener(keyTouchListener);
        rPower.setOnFocusChangeListener(focusListener);
        rPower.setFilters(new InputFilter[]{new DecimalInputFilter2()});



        inputR1 = (ElMyEdit) getView().findViewById(R.id.vd_inputR1);
        inputR1.setInputType(InputType.TYPE_NULL);
        inputR1.setOnTouchListener(keyTouchListener);
        inputR1.setOnFocusChangeListener(focusListener);
        inputR1.addTextChangedListener(this);
        inputR1.setFilters(new InputFilter[]{new DecimalInputFilter2()});


        inputR2 = (ElMyEdit) getView().findViewById(R.id.vd_inputR2);
        inputR2.setInputType(InputType.TYPE_NULL);
        inputR2.setOnTouchListener(keyTouchListener);
        inputR2.setOnFocusChangeListener(focusListener);
        inputR2.addTextChangedListener(this);
        inputR2.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        //load resistance input: empty or lone point clears the result
        rPower.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty text or a lone point clears the result at once; any other text goes to
                // calculate, which clears on other parse failures anyway.
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    getClipboardText();

                } else {
                    // Non-empty text recalculates with the edited flag, like the other fields.
                    calculate(edited);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });


        // All five unit spinners start at position 4; onStart later replaces this with saved
        // positions.
        u1Spinner = (ElMySpinner) getView().findViewById(R.id.spvded_U1);

        ArrayAdapter<String> n = new StringArrayAdapter(
                this.getActivity(), getResources().getStringArray(R.array.acomhs_edV));
        n.setDropDownViewResource(R.layout.spinner_dropdown_item);
        u1Spinner.setAdapter(n);
        u1Spinner.setOnItemSelectedListener(itemListener);
        u1Spinner.setOnTouchListener(consumeTouchListener);
        u1Spinner.setSelection(4);

        u2Spinner = (ElMySpinner) getView().findViewById(R.id.spvded_U2);

        ArrayAdapter<String> nn = new StringArrayAdapter(
                this.getActivity(), getResources().getStringArray(R.array.acomhs_edV));
        nn.setDropDownViewResource(R.layout.spinner_dropdown_item);
        u2Spinner.setAdapter(nn);
        u2Spinner.setOnItemSelectedListener(itemListener);
        u2Spinner.setSelection(4);
        u2Spinner.setOnTouchListener(consumeTouchListener);


        r1Spinner = (ElMySpinner) getView().findViewById(R.id.spvded_R1);

        ArrayAdapter<String> p = new StringArrayAdapter(
                this.getActivity(), getResources().getStringArray(R.array.acomhs_edR));
        p.setDropDownViewResource(R.layout.spinner_dropdown_item);
        r1Spinner.setAdapter(p);
        r1Spinner.setOnItemSelectedListener(itemListener);
        r1Spinner.setSelection(4);
        r1Spinner.setOnTouchListener(consumeTouchListener);


        r2Spinner = (ElMySpinner) getView().findViewById(R.id.spvded_R2);

        ArrayAdapter<String> q = new StringArrayAdapter(
                this.getActivity(), getResources().getStringArray(R.array.acomhs_edR));
        q.setDropDownViewResource(R.layout.spinner_dropdown_item);
        r2Spinner.setAdapter(q);
        r2Spinner.setOnItemSelectedListener(itemListener);
        r2Spinner.setSelection(4);
        r2Spinner.setOnTouchListener(consumeTouchListener);



        rSpinner = (ElMySpinner) getView().findViewById(R.id.spvded_R);

        ArrayAdapter<String> s = new StringArrayAdapter(
                this.getActivity(), getResources().getStringArray(R.array.acomhs_edR));
        s.setDropDownViewResource(R.layout.spinner_dropdown_item);
        rSpinner.setAdapter(s);
        rSpinner.setOnItemSelectedListener(itemListener);
        rSpinner.setSelection(4);
        rSpinner.setOnTouchListener(consumeTouchListener);





    }





    @Override
    public void onStart() {
        super.onStart();

        // Setting these texts fires the watchers, whose calculate(edited) calls do nothing while
        // edited is false as onPause leaves it; calculate(true) at the end then computes once with
        // everything restored.
        inputU.setText(prefs57.getString("u", ""));
        outputU.setText(prefs57.getString("uout", ""));
        inputR1.setText(prefs57.getString("r1", ""));
        inputR2.setText(prefs57.getString("r2", ""));
        rPower.setText(prefs57.getString("rp", ""));
        // Besides setSelection, focusInputByTag is called directly so the fields are configured
        // before calculate(true) below checks which of them are enabled.
        findSpinner.setSelection(prefs57.getInt("vdwho", 0));
        focusInputByTag(prefs57.getInt("vdwho", 0));
        u1Spinner.setSelection(prefs57.getInt("vdedv1", 4));
        u2Spinner.setSelection(prefs57.getInt("vdedv2", 4));
        r1Spinner.setSelection(prefs57.getInt("vdedr1", 4));
        r2Spinner.setSelection(prefs57.getInt("vdedr2", 4));
        rSpinner.setSelection(prefs57.getInt("vdedr", 4));
        // The saved row flag is applied after focusInputByTag, so it overrides the visibility that
        // call chose.
        if (prefs57.getBoolean("row",false)) {
            rPowerRow.setVisibility(View.VISIBLE);
            rowShown = true;
        } else {
            rPowerRow.setVisibility(View.GONE);
            rowShown = false;
        }
        // Passing true bypasses the edited check, so restored values show a result straight away.
        calculate(true);

    }


    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited first means the changes onStart makes on return do not recalculate until
        // its calculate(true) runs.
        edited = false;
        SharedPreferences.Editor editor = prefs57.edit();

        // Keys must match those read in onStart, where unit positions default to 4 and the
        // question to 0.
        editor.putInt("vdwho", findSpinner.getSelectedItemPosition());
        editor.putInt("vdedv1", u1Spinner.getSelectedItemPosition());
        editor.putInt("vdedv2", u2Spinner.getSelectedItemPosition());
        editor.putInt("vdedr1", r1Spinner.getSelectedItemPosition());
        editor.putInt("vdedr2", r2Spinner.getSelectedItemPosition());
        editor.putInt("vdedr", rSpinner.getSelectedItemPosition());
        editor.putString("u", inputU.getText().toString());
        editor.putString("uout", outputU.getText().toString());
        editor.putString("r1", inputR1.getText().toString());
        editor.putString("r2", inputR2.getText().toString());
        editor.putString("rp", rPower.getText().toString());
      if(rowShown){editor.putBoolean("row", true);
       }else{
            editor.putBoolean("row", false);
        }
        // apply writes the preferences asynchronously, without blocking the pause.
        editor.apply();
        inputU.requestFocus();

    }
   @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


    /**
     * Shared by the four numeric fields; ignored while calculate writes results itself.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (suppressListener) {
            calculate(edited);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    /**
     * Empties both result views, shows the error bar and passes it to the inherited collectFlags,
     * and disables the report button; used for empty, unparsable, zero or impossible input and by
     * the clear button.
     */
    private void getClipboardText() {

     outputRes.setText("");
        outputRes.setVisibility(View.GONE);
        errBar.setVisibility(View.VISIBLE);
        collectFlags(errBar);
        outputResHide.setText("");
        moreButton.setEnabled(false);

    }

    /*
 Sets  Output View Field Visibility
 associated with the specific question that user selects
 */



    private void focusInputByTag(int i) {

        // Cases 0 to 3 enable the three known fields with their unit spinners and disable the
        // single unknown one so calculate skips parsing it; case 4 disables both resistors and
        // enables the load field. Any other position changes nothing.
        switch (i) {
            case 0: //find U2

                // U2 is the result here, so outputU and its unit spinner are locked.
                outputResLabel.setText(getResources().getString(R.string.vdcap_output_v));
                outputU.setEnabled(false);
                outputU.setFocusable(false);
                outputU.setFocusableInTouchMode(false);
                u2Spinner.setEnabled(false);
             inputU.setEnabled(true);
                inputU.setFocusable(true);
                inputU.setFocusableInTouchMode(true);
               u1Spinner.setEnabled(true);
                inputR1.setEnabled(true);
                inputR1.setFocusable(true);
                inputR1.setFocusableInTouchMode(true);
                r1Spinner.setEnabled(true);
                inputR2.setEnabled(true);
                inputR2.setFocusable(true);
                inputR2.setFocusableInTouchMode(true);
                r2Spinner.setEnabled(true);

                // The load field, its unit spinner and both extra rows belong only to question 4.
                rPower.setEnabled(false);
                rPower.setFocusable(false);
                rPower.setFocusableInTouchMode(false);
                rSpinner.setEnabled(false);
                rPowerRow.setVisibility(View.GONE);
                r2Row.setVisibility(View.GONE);
                rowShown =false;



                break;
            case 1: //find U1


                outputResLabel.setText(getResources().getString(R.string.vdcap_input_v));
                outputU.setEnabled(true);
                outputU.setFocusable(true);
                outputU.setFocusableInTouchMode(true);
                u2Spinner.setEnabled(true);
               inputU.setEnabled(false);
                inputU.setFocusable(false);
                inputU.setFocusableInTouchMode(false);
               u1Spinner.setEnabled(false);
                inputR1.setEnabled(true);
                inputR1.setFocusable(true);
                inputR1.setFocusableInTouchMode(true);
               r1Spinner.setEnabled(true);
                inputR2.setEnabled(true);
                inputR2.setFocusable(true);
                inputR2.setFocusableInTouchMode(true);
                r2Spinner.setEnabled(true);

                rPower.setEnabled(false);
                rPower.setFocusable(false);
                rPower.setFocusableInTouchMode(false);
                rSpinner.setEnabled(false);
               rPowerRow.setVisibility(View.GONE);
                r2Row.setVisibility(View.GONE);
                inputR1.requestFocus();
                rowShown =false;

                break;
            case 2: //find R1

                outputResLabel.setText(getResources().getString(R.string.led_res_r).concat(" R1"));
               inputU.setEnabled(true);
                inputU.setFocusable(true);
                inputU.setFocusableInTouchMode(true);
                u1Spinner.setEnabled(true);
             outputU.setEnabled(true);
               outputU.setFocusable(true);
                outputU.setFocusableInTouchMode(true);
                u2Spinner.setEnabled(true);
              inputR1.setEnabled(false);
                inputR1.setFocusable(false);
                inputR1.setFocusableInTouchMode(false);
               r1Spinner.setEnabled(false);
                inputR2.setEnabled(true);
                inputR2.setFocusable(true);
                inputR2.setFocusableInTouchMode(true);
                r2Spinner.setEnabled(true);

                rPower.setEnabled(false);
                rPower.setFocusable(false);
                rPower.setFocusableInTouchMode(false);
                rSpinner.setEnabled(false);
             rPowerRow.setVisibility(View.GONE);
                r2Row.setVisibility(View.GONE);
                rowShown =false;

                break;

            case 3: //find R2

                outputResLabel.setText(getResources().getString(R.string.led_res_r).concat(" R2"));
               inputU.setEnabled(true);
                inputU.setFocusable(true);
                inputU.setFocusableInTouchMode(true);
               u1Spinner.setEnabled(true);
               outputU.setEnabled(true);
               outputU.setFocusable(true);
               outputU.setFocusableInTouchMode(true);
                u2Spinner.setEnabled(true);
                inputR1.setEnabled(true);
                inputR1.setFocusable(true);
                inputR1.setFocusableInTouchMode(true);
               r1Spinner.setEnabled(true);
                inputR2.setEnabled(false);
                inputR2.setFocusable(false);
                inputR2.setFocusableInTouchMode(false);
                r2Spinner.setEnabled(false);

                rPower.setEnabled(false);
                rPower.setFocusable(false);
                rPower.setFocusableInTouchMode(false);
                rSpinner.setEnabled(false);
              rPowerRow.setVisibility(View.GONE);
                r2Row.setVisibility(View.GONE);
                rowShown =false;

                break;


            // R2 follows from the load resistance and R1 from the voltages, so both resistor
            // fields are locked, the load and R2 rows are shown, and rowShown is set for calculate
            // and onPause.
            case 4: //find R1 protect R2


                outputResLabel.setText(getResources().getString(R.string.led_res_r).concat(" R1"));
                inputU.setEnabled(true);
                inputU.setFocusable(true);
                inputU.setFocusableInTouchMode(true);
               u1Spinner.setEnabled(true);
               outputU.setEnabled(true);
                outputU.setFocusable(true);
                outputU.setFocusableInTouchMode(true);
                u2Spinner.setEnabled(true);
                inputR1.setEnabled(false);
                inputR1.setFocusable(false);
                inputR1.setFocusableInTouchMode(false);
                r1Spinner.setEnabled(false);
                inputR2.setEnabled(false);
                inputR2.setFocusable(false);
                inputR2.setFocusableInTouchMode(false);
               r2Spinner.setEnabled(false);

               rPower.setEnabled(true);
               rPower.setFocusable(true);
               rPower.setFocusableInTouchMode(true);
               rSpinner.setEnabled(true);
               rPowerRow.setVisibility(View.VISIBLE);
                r2Row.setVisibility(View.VISIBLE);

                rowShown =true;

                break;



        }





    }




    /*
    Based on question and inputs performs calculation
    */
    private void calculate(boolean changed) {


        // Disabled fields keep these defaults; rp starts at 1 because the zero check below tests
        // it even when the load row is hidden.
        double u=0.0;
        double uout=1.0;
        double r1=0.0;
        double r2=0.0;
        double rp=1.0;

        // With changed false nothing happens at all and the result views keep what they show.
        if (changed){

            // Empty or malformed text makes parseDouble throw; any exception clears the result,
            // for example an empty R1 while R1 is enabled.
            try {

                if (inputU.isEnabled()){
                    u =   Double.parseDouble(inputU.getText().toString());}

                if (outputU.isEnabled()){
                    uout =   Double.parseDouble(outputU.getText().toString());}

                if (inputR1.isEnabled()){
                    r1 =   Double.parseDouble(inputR1.getText().toString());}

                if (inputR2.isEnabled()){
                    r2 =   Double.parseDouble(inputR2.getText().toString());}


                // The load resistance is read only when the row is shown, that is for question 4
                // or a restored "row" flag.
                if(rowShown){
                    rp =   Double.parseDouble(rPower.getText().toString());}



            } catch (final Exception ex) {
                getClipboardText();
                return;
            }

            // A zero in any field that was read, or a zero load resistance, clears instead of
            // computing; for example R2 = 0 in question 1 would divide by zero.
            if ((u == 0 && inputU.isEnabled()) || (uout == 0 && outputU.isEnabled())
                || (r1 == 0 && inputR1.isEnabled()) || (r2 == 0 && inputR2.isEnabled() || rp == 0)) {

                getClipboardText();

            } else {


                // These positions identify each value's unit for conversion and for the result
                // write-back.
                int u1Save = u1Spinner.getSelectedItemPosition();
                int rSave = rSpinner.getSelectedItemPosition();
                int r1Save = r1Spinner.getSelectedItemPosition();
                int r2Save = r2Spinner.getSelectedItemPosition();
                int u2Save = u2Spinner.getSelectedItemPosition();


                // Every value, including those of disabled fields, goes through toBaseUnit with
                // its unit spinner position before the formulas combine them.
                u = calc.toBaseUnit(u, u1Save);
                uout = calc.toBaseUnit(uout, u2Save);
                r1  = calc.toBaseUnit(r1, r1Save);
                r2  = calc.toBaseUnit(r2, r2Save);
                rp  = calc.toBaseUnit(rp, rSave);

                // formatWithUnit produces the result text, while formatParts splits the same value
                // into field text at index 0 and a unit spinner position at index 2.
                switch (findSpinner.getSelectedItemPosition()) {

                    case 0: //U2=U1*[R2/(R1+R2)]


                        // Example: U1 = 12, R1 = 10, R2 = 2 gives 2 / (10 + 2) * 12 = 2.
                        double uout1 = r2/(r1+r2)*u;
                        final String[] out = calc.formatParts(uout1, getResources().getString(R.string.om_label_V), 3);


                        // The writes below would fire the watcher and the unit listener; with the
                        // flag false those skip calculate.
                        suppressListener = false;

                        // The unit spinner and the field text come from the same formatParts
                        // result, so they stay consistent.
                        u2Spinner.setSelection(Integer.parseInt(out[2]));
                        outputU.setText(out[0]);
                        outputRes.setText(calc.formatWithUnit(uout1, getResources().getString(R.string.om_label_V), 2));



                        break;


                    case 1:   //U1=U2*[(R1+R2)/R2]

                        // Example: U2 = 2, R1 = 10, R2 = 2 gives (10 + 2) / 2 * 2 = 12.
                        double u1 = (r1+r2)/r2*uout;

                        final String[] outs = calc.formatParts(u1, getResources().getString(R.string.om_label_V), 3);


                        suppressListener = false;

                        u1Spinner.setSelection(Integer.parseInt(outs[2]));
                        inputU.setText(outs[0]);
                        outputRes.setText(calc.formatWithUnit(u1, getResources().getString(R.string.om_label_V), 2));



                        break;


                    case 2:  //R1 = U1 * R2 / U2 - R2
                        // U2 equal to U1 would make R1 zero and U2 above U1 would make it
                        // negative, so both are refused with a toast and a cleared result.
                        if (uout >= u) {
                            showToast(R.string.vd_err);
                            getClipboardText();
                            return;
                        }


                        // Example: U1 = 12, U2 = 3, R2 = 1 gives 12 * 1 / 3 - 1 = 3.
                        double r11 = (u*r2/uout)-r2;

                        final String[] r1out = calc.formatParts(r11, getResources().getString(R.string.om_label_R), 3);


                        suppressListener = false;

                        r1Spinner.setSelection(Integer.parseInt(r1out[2]));
                        inputR1.setText(r1out[0]);


                        outputRes.setText(calc.formatWithUnit(r11, getResources().getString(R.string.om_label_R), 2));
                        break;



                    case 3:  //R2 = U2 * R1 / (U1 - U2)


                        // Here U2 equal to U1 would divide by zero, and U2 above U1 would give a
                        // negative R2.
                        if (uout >= u) {
                            showToast(R.string.vd_err);
                            getClipboardText();
                            return;
                        }


                        // Example: U1 = 12, U2 = 3, R1 = 3 gives 3 * 3 / (12 - 3) = 1.
                        double r22 = uout*r1/(u-uout);

                        final String[] r2out = calc.formatParts(r22, getResources().getString(R.string.om_label_R), 3);


                        suppressListener = false;

                        r2Spinner.setSelection(Integer.parseInt(r2out[2]));
                        inputR2.setText(r2out[0]);


                        outputRes.setText(calc.formatWithUnit(r22, getResources().getString(R.string.om_label_R), 2));


                        break;



                    case 4:  //R2 = RL / 100
                        //R1 = U1 * R2 / U2 - R2


                        if (uout >= u) {
                            showToast(R.string.vd_err);
                            getClipboardText();
                            return;
                        }

                        // R2 is one hundredth of the load resistance. Example: load 1000, U1 = 12,
                        // U2 = 3 gives R2 = 10 and R1 = 12 * 10 / 3 - 10 = 30.
                        double r21 = rp/100;
                        double r111 = (u*r21/uout)-r21;

                        suppressListener = false;

                        // Both resistors use precision argument 2 instead of 3; R1 goes to the
                        // main result and R2 to outputResHide.
                        final String[] r1out1 = calc.formatParts(r111, getResources().getString(R.string.om_label_R), 2);
                        r1Spinner.setSelection(Integer.parseInt(r1out1[2]));
                        outputRes.setText(calc.formatWithUnit(r111, getResources().getString(R.string.om_label_R), 2));
                        inputR1.setText(r1out1[0]);


                        final String[] r2out1 = calc.formatParts(r21, getResources().getString(R.string.om_label_R), 2);
                        r2Spinner.setSelection(Integer.parseInt(r2out1[2]));
                        outputResHide.setText(calc.formatWithUnit(r21, getResources().getString(R.string.om_label_R), 2));
                        inputR2.setText(r2out1[0]);


                        break;


                }

                // Reached after any case that did not return early; a find position outside 0 to 4
                // also lands here without writing any result.
                errBar.setVisibility(View.GONE);
                outputRes.setVisibility(View.VISIBLE);
                // Only restored on this path; the early returns above all happen before the flag
                // is cleared.
                suppressListener = true;

                // The report becomes available only after a complete successful pass.
                moreButton.setEnabled(true);
            }
        }

    }


    /*
  * Builds  HTML  report
   */
    private String buildReport() {

        // Each question reports only the inputs it reads; unused rows stay empty strings and add
        // nothing to the table.
        int question = findSpinner.getSelectedItemPosition();
        String save ="";


        // Each value string is the field text followed by the selected unit label.
        String uStr = inputU.getText().toString() + " "
                + u1Spinner.getSelectedItem().toString();
        String r1Str = inputR1.getText().toString() + " "
                + r1Spinner.getSelectedItem().toString();
        String r2Str = inputR2.getText().toString() + " "
               + r2Spinner.getSelectedItem().toString();
        String uoutStr = outputU.getText().toString() + " "
                + u2Spinner.getSelectedItem().toString();
        String rpStr = rPower.getText().toString() + " "
                + rSpinner.getSelectedItem().toString();

        String uIn = "";
        String r1 = "";
        String r2 = "";
        String uOut = "";
        String rPw = "";

        // The question text becomes the underlined subtitle of the report.
        String qestions = findSpinner.getSelectedItem().toString();
        String templ ="";




        String uInlab = getResources().getString(R.string.vdcap_input_v);
        String r1lab =  labelR1.getText().toString();
        String r2lab = labelR2.getText().toString();
        String uOutlab = getResources().getString(R.string.vdcap_output_v);
        String rlab = getResources().getString(R.string.vd_tor);
        // Default result row with caption and main result; question 4 replaces it with two rows.
        String outputRow = "<tr><td>" + outputResLabel.getText().toString() + "</td><td "
                + "style ='width:35%;'>"+
                outputRes.getText().toString() + "</td></tr>";


        // Case numbers follow the find spinner order used in focusInputByTag and calculate.
        switch (question) {

            case 0: //find U2

                uIn = "<tr><td>" + uInlab + "</td><td "
                        + "style ='width:35%;'>"+

                        uStr+ "</td></tr>";

                r1 = "<tr><td>" + r1lab + "</td><td "
                      + "style ='width:35%;'>"+

                        r1Str+ "</td></tr>";

                r2 = "<tr><td>" + r2lab + "</td><td "
                        + "style ='width:35%;'>"+

                        r2Str + "</td></tr>";


                // Formula lines are fixed left-to-right text for every locale.
                templ = "<p dir = 'ltr' style ='padding-left:8px;'>Uout = Uin * (R2 / (R1 + R2))</p>";


                break;

            case 1: //find U1

                r1 = "<tr><td>" + r1lab + "</td><td "
                        + "style ='width:35%;'>"+

                        r1Str + "</td></tr>";

                r2 = "<tr><td>" + r2lab + "</td><td "
                    + "style ='width:35%;'>"+

                    r2Str + "</td></tr>";

                uOut = "<tr><td>" + uOutlab + "</td><td "
                        + "style ='width:35%;'>"+

                        uoutStr + "</td></tr>";

                templ= "<p dir = 'ltr' style ='padding-left:8px;'>Uin = Uout * (R1 + R2) / R2</p>";

                break;

            case 2: //find R1

                uIn = "<tr><td>" + uInlab + "</td><td "
                        + "style ='width:35%;'>"+

                        uStr+ "</td></tr>";



                 r2 = "<tr><td>" + r2lab + "</td><td "
                        + "style ='width:35%;'>"+

                        r2Str + "</td></tr>";

                uOut = "<tr><td>" + uOutlab + "</td><td "
                        + "style ='width:35%;'>"+

                        uoutStr + "</td></tr>";


                templ= "<p dir = 'ltr' style ='padding-left:8px;'>R1 = Uin * R2 / Uout - R2</p>";



                break;

            case 3: //find R2

                uIn = "<tr><td>" + uInlab + "</td><td "
                        + "style ='width:35%;'>"+
                        uStr+ "</td></tr>";

                r1 = "<tr><td>" + r1lab + "</td><td "
                        + "style ='width:35%;'>"+
                        r1Str + "</td></tr>";

                uOut = "<tr><td>" + uOutlab + "</td><td "
                        + "style ='width:35%;'>"+
                        uoutStr + "</td></tr>";


                templ= "<p dir = 'ltr' style ='padding-left:8px;'>R2 = Uout * R1 / (Uin - Uout)</p>";



                break;


            case 4: //find R1 protect R2

                uIn = "<tr><td>" + uInlab + "</td><td "
                        + "style ='width:35%;'>"+
                        uStr+ "</td></tr>";

                rPw = "<tr><td>" + rlab + "</td><td "
                        + "style ='width:35%;'>"+
                        rpStr + "</td></tr>";

                uOut = "<tr><td>" + uOutlab + "</td><td "
                        + "style ='width:35%;'>"+
                        uoutStr + "</td></tr>";


                templ= "<p dir = 'ltr' style ='padding-left:8px;'>R2 =  RL / 100 <br/>R1 =  Uin * R2 / Uout - R2</p>";

                // Adds the R2 result from outputResHide under the outputLabelR2 caption.
                outputRow = "<tr><td>" + outputResLabel.getText().toString() + "</td><td "
                            + "style ='width:35%;'>"+
                               outputRes.getText().toString() + "</td></tr>"
            + "<tr><td>" + outputLabelR2.getText().toString() + "</td><td "
            +"style ='width:35%;'>"+
            outputResHide.getText().toString() + "</td></tr>";

                break;


        }


        // Style text comes from the inherited loadReportText; the date uses the default locale's
        // date-time format.
        String style = loadReportText();
        String dateText = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        //apply html tags with modified style
        save = ("<!doctype html>"+(ViewCompat.getLayoutDirection(getView())==1?"<HTML dir='rtl'>":"")
                +"<html class='no-js' lang='ru'>" + "<head> "
                + "<meta charset='utf-8'>"
                + "<meta "
                + "name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "<meta name='author' "
                + "content=''>" + "<style " + "type='text/css'>" +
                style + "</style>" + "</head>" + "<body>" + "<div class='content'>"

                + "<p align='center'>"+

                getResources().getString(R.string.vd_name).concat("<br /><u>").concat(qestions) + "</u></p>"


                + templ + "<table "
                + "width=100%><tr><th  colspan = 2 >"
                + getResources().getString(R.string.res_calc_label)
                + "</th></tr>"
                + outputRow
                + "</table><p></p>"
                + "<table " + "width=100%><tr><th  colspan = 2 >"
                + getResources().getString(R.string.res_data_label)
                + "</th></tr>"
                + uIn + r1 + r2 + uOut + rPw + "</table>" + "<p align = 'right'>"

                + dateText + "</p>" + "</div>"
                + "</body></html>");


        // The returned string becomes the "datacalc" argument or extra of the more button.
        return save;
    }
}
