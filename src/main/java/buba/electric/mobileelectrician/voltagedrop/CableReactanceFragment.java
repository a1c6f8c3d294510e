/*
 * Computes the inductive reactance of a cable line from frequency, conductor section or diameter,
 * a spacing geometry with one or three distances, and a wire-count choice, and updates the result
 * as inputs change. onActivityCreated binds the views, adapters and listeners. onStart restores
 * the saved inputs from shared preferences and forces a first calculation, and onPause writes them
 * back under the same keys. Each edit or spinner change goes through calculate, which either shows
 * the formatted result or calls setErrorState to hide it and disable the More button. The More
 * button turns the current inputs and result into an HTML report, opened in a side pane on
 * three-pane layouts or passed to MainCalcActivity otherwise.
 */
package buba.electric.mobileelectrician.voltagedrop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
 * Serves as the TextWatcher for the main length, both extra lengths and the frequency field; the
 * section field has its own watcher with the same empty-or-dot rule.
 */
public class CableReactanceFragment extends ElectricKeyboardFragment implements TextWatcher {
    /**
     * wireLength1Edit and wireLength2Edit matter only when the geometry spinner is at position 3,
     * where calculate needs three distances.
     */
    private ElMyEdit wireLengthEdit=null, wireLength1Edit=null, wireLength2Edit=null,sectionEdit=null,frequencyEdit=null;
    private ElMySpinner wireCountSpinner=null,geomSpinner=null, sectionSpinner=null;
    private TextView resultView=null;
    private InputError errorBar;
    private TableRow wire1Row,wire2Row;
    private NumberFormatter calcHelper=new NumberFormatter();
    private TextView sectionLabel=null;
    private Button moreButton;
    /**
     * Holds the persisted inputs; the key strings used in onStart and onPause must stay identical.
     */
    private SharedPreferences prefs61;
    private Dialog errorDialog;
    /**
     * Read from a boolean resource once in onActivityCreated; it decides whether More replaces the
     * calculation pane or starts a new activity.
     */
    private boolean hasThreePanes = false;
    /**
     * Visible only in error state 1, when a distance is not larger than the conductor size;
     * tapping it explains that case in a dialog.
     */
    private ImageView errorIcon;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId=R.layout.calc_cable_reactance;
        // A private preferences file whose name comes from a string resource, so all saved values
        // for this screen live together.
        prefs61 = getActivity().getSharedPreferences(getString(R.string.cabrsave_name),
                Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Two or threepanes


        View cableReactanceScreen = getView();

        if(getResources().getBoolean(R.bool.has_three_panes)) hasThreePanes = true;



        assert cableReactanceScreen != null;
        ((Button) getView().findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing edited first makes the setText calls below reach calculate(false),
                // which does nothing, so no half-cleared form is evaluated.
                edited=false;
                wireLengthEdit.setText("");
                wireLength1Edit.setText("");
                wireLength2Edit.setText("");
                sectionEdit.setText("");
                frequencyEdit.setText("");
                wireCountSpinner.setSelection(0);
                geomSpinner.setSelection(0);
                frequencyEdit.requestFocus();
                // Puts the form in the empty-input error state explicitly, since the watchers' own
                // handling of the cleared text has already run.
                setErrorState(0);
            }
        });


        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On three-pane layouts the report opens in place of this fragment; elsewhere it
                // is handed to a new activity with the same two extras.
                if (hasThreePanes) {
                    CommentFragment commentFragment = new CommentFragment();

                    Bundle dataToShow = new Bundle();
                    String savedData = CableReactanceFragment.this.getClipboardText();
                    dataToShow.putString("datacalc", savedData);
                    dataToShow.putString("app", getResources().getString(R.string.cabr_formname));
                    commentFragment.setArguments(dataToShow);

                    FragmentTransaction calcFragmentManager = getFragmentManager().beginTransaction();
                    calcFragmentManager.replace(R.id.calculation_fragment, commentFragment);
                    // Adding to the back stack lets Back return from the report to the calculator.
                    calcFragmentManager.addToBackStack((String) null);
                    calcFragmentManager.commit();

                } else {
                    Intent shareIntent = new Intent(CableReactanceFragment.this.getActivity(), MainCalcActivity.class);
                    shareIntent.putExtra("catIndex", 41);
                    shareIntent.putExtra("datacalc", CableReactanceFragment.this.getClipboardText());
                    shareIntent.putExtra("app", CableReactanceFragment.this.getResources().getString(R.string.cabr_formname));
                    CableReactanceFragment.this.startActivity(shareIntent);
                }

            }
        });







        errorIcon = (ImageView) getView().findViewById(R.id.cabr_err);
        errorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a field so onDestroy can cancel a dialog that is still open.
                errorDialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.cabr_error)
                        .setPositiveButton(R.string.buttons_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create();
                errorDialog.show();

            }});
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        wire1Row =  (TableRow) getView().findViewById(R.id.tr_cabrl1_wire);
        wire2Row =  (TableRow) getView().findViewById(R.id.tr_cabrl2_wire);
        resultView =  (TextView) getView().findViewById(R.id.cabrxc_res);
        sectionLabel = (TextView) getView().findViewById(R.id.tv_r_secc);
//******Editviews begin***************************
        wireCountSpinner = (ElMySpinner) getView().findViewById(R.id.spcabr_count_wire);
        ArrayAdapter<String> spinner_c_adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.spin_cabr_count));
        spinner_c_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        wireCountSpinner.setAdapter(spinner_c_adapter);
        wireCountSpinner.setOnTouchListener(consumeTouchListener);
        wireCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                // Recalculates only when edited is true, so selection events raised while the form
                // is being restored or cleared do not evaluate it.
                calculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        geomSpinner = (ElMySpinner) getView().findViewById(R.id.spcabr_geom_wire);
        ArrayAdapter<String> spinner_geom_adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.spin_cabr_geom));
        spinner_geom_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        geomSpinner.setAdapter(spinner_geom_adapter);
        geomSpinner.setOnTouchListener(consumeTouchListener);
        geomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                // The rows must be shown or hidden before calculate runs, because calculate checks
                // wire1Row's visibility to decide whether the two extra distances are required.
                focusInputByTag(arg2);
                calculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        sectionSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ed_seccwire);
        ArrayAdapter<String> spinner_input_adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_sec_wire));
        spinner_input_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setAdapter(spinner_input_adapter);
        sectionSpinner.setOnTouchListener(consumeTouchListener);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {



            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                // Position 1 relabels the field as a diameter; it is also the one position that
                // calculate uses without passing the value through diameterFromArea.
                if(arg2==1) {
                    sectionLabel.setText(
                            getResources().getString(R.string.diametr_label));
                }
                else {
                    sectionLabel.setText(
                            getResources().getString(R.string.section_label));
                }
                calculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        wireLengthEdit = (ElMyEdit) getView().findViewById(R.id.et_cabrl_wire);
        wireLength1Edit = (ElMyEdit) getView().findViewById(R.id.et_cabrl1_wire);
        wireLength2Edit = (ElMyEdit) getView().findViewById(R.id.et_cabrl2_wire);
        sectionEdit=(ElMyEdit) getView().findViewById(R.id.et_secc_wire);
        frequencyEdit=(ElMyEdit) getView().findViewById(R.id.et_cabrf_wire);

        // TYPE_NULL keeps the system soft keyboard from opening; these fields are served by the
        // shared keyTouchListener and focusListener instead.
        wireLengthEdit.setInputType(InputType.TYPE_NULL);
        wireLengthEdit.setOnTouchListener(keyTouchListener);
        wireLengthEdit.setOnFocusChangeListener(focusListener);
        wireLengthEdit.addTextChangedListener(this);


        wireLength1Edit.setInputType(InputType.TYPE_NULL);
        wireLength1Edit.setOnTouchListener(keyTouchListener);
        wireLength1Edit.setOnFocusChangeListener(focusListener);
        wireLength1Edit.addTextChangedListener(this);

        wireLength2Edit.setInputType(InputType.TYPE_NULL);
        wireLength2Edit.setOnTouchListener(keyTouchListener);
        wireLength2Edit.setOnFocusChangeListener(focusListener);
        wireLength2Edit.addTextChangedListener(this);

        sectionEdit.setInputType(InputType.TYPE_NULL);
        sectionEdit.setOnTouchListener(keyTouchListener);
        sectionEdit.setOnFocusChangeListener(focusListener);
        sectionEdit.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable e) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A lone decimal point or an empty field cannot be parsed, so those cases show the
                // error bar rather than trying to calculate.
                if(!"".equals(s.toString()) && !".".equals(s.toString())){
                    calculate(edited);
                }
                else{
                    errorIcon.setVisibility(View.INVISIBLE);
                    setErrorState(0);

                }
            }});

        frequencyEdit.setInputType(InputType.TYPE_NULL);
        frequencyEdit.setOnTouchListener(keyTouchListener);
        frequencyEdit.setOnFocusChangeListener(focusListener);
        frequencyEdit.addTextChangedListener(this);

        // Each field gets its own DecimalInputFilter2 instance.
        wireLengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        wireLength1Edit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        wireLength2Edit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        sectionEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        frequencyEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
//******Editviews end***************************
    }

    @Override
    public void onStart() {
        super.onStart();
        // Spinner positions are restored before the texts so the text watchers see the final
        // section unit and geometry.
        sectionSpinner.setSelection(prefs61.getInt("eds", 0));
        wireCountSpinner.setSelection(prefs61.getInt("cabrcount", 0));
        geomSpinner.setSelection(prefs61.getInt("cabrgeom", 0));
        // Applies the row visibility directly instead of relying on the geometry spinner's
        // selection callback.
        focusInputByTag(prefs61.getInt("cabrgeom", 0));
        frequencyEdit.setText(prefs61.getString("cabretf", ""));
        sectionEdit.setText(prefs61.getString("cabrets", ""));
        wireLengthEdit.setText(prefs61.getString("cabretl", ""));
        wireLength1Edit.setText(prefs61.getString("cabretl1", ""));
        wireLength2Edit.setText(prefs61.getString("cabretl2", ""));
        // Frequency always starts focused, matching the clear button.
        frequencyEdit.requestFocus();
        // Forces one evaluation with the restored values regardless of edited.
        calculate(true);
    }


    /**
     * Position 3 shows both extra distance rows and makes their fields enabled and focusable; any
     * other position removes the rows from layout (GONE) and disables the fields so focus cannot
     * move into hidden inputs.
     */
    private void focusInputByTag(int arg2){
        if(arg2==3){
            wire1Row.setVisibility(View.VISIBLE);
            wire2Row.setVisibility(View.VISIBLE);

            wireLength1Edit.setEnabled(true);
            wireLength1Edit.setFocusable(true);
            wireLength1Edit.setFocusableInTouchMode(true);

            wireLength2Edit.setEnabled(true);
            wireLength2Edit.setFocusable(true);
            wireLength2Edit.setFocusableInTouchMode(true);
        }
        else{
            wire1Row.setVisibility(View.GONE);
            wire2Row.setVisibility(View.GONE);

            wireLength1Edit.setEnabled(false);
            wireLength1Edit.setFocusable(false);
            wireLength1Edit.setFocusableInTouchMode(false);

            wireLength2Edit.setEnabled(false);
            wireLength2Edit.setFocusable(false);
            wireLength2Edit.setFocusableInTouchMode(false);
        }
    }

    /**
     * Does nothing when go is false. Otherwise it parses all inputs, converts the section value to
     * the size used in the formula, picks k from the wire count and an effective spacing from the
     * geometry, checks that every distance exceeds the conductor size, and then displays XL or an
     * error state.
     */
    private void calculate(boolean go) {

        if(go){
            double res=0;
            double len=0;
            // -1 marks the extra distances as unused; they are parsed only for geometry position
            // 3.
            double len1=-1;
            double len2=-1;
            // Default k; it is kept if the wire-count position falls outside 0 to 5.
            double meg=0.0778;
            double sec=0;
            double f=0;
            int load=wireCountSpinner.getSelectedItemPosition();
            int geom=geomSpinner.getSelectedItemPosition();
            int dd=sectionSpinner.getSelectedItemPosition();
            // Any empty or non-numeric field, including the two extra distances at geometry 3,
            // throws here and leads to error state 0 without a result.
            try {
                len=Double.parseDouble(wireLengthEdit.getText().toString());
                if(geom==3) {
                    len1 = Double.parseDouble(wireLength1Edit.getText().toString());
                    len2 = Double.parseDouble(wireLength2Edit.getText().toString());
                }
                sec=Double.parseDouble(sectionEdit.getText().toString());
                f=Double.parseDouble(frequencyEdit.getText().toString());

            }
            catch(Exception e) {
                setErrorState(0);
                return;

            }
            // A zero length, section or frequency would make the result meaningless or the log
            // argument zero, so it is rejected as incomplete input.
            if( len==0||
                    sec==0||
                    f==0)
            {
                setErrorState(0);
                return;
            }

            // Visibility stands in for geometry position 3 here, because focusInputByTag shows the
            // row only in that case.
            if(wire1Row.getVisibility()==View.VISIBLE){
                if( len1==0 || len2==0)
                {
                    setErrorState(0);
                    return;
                }
            }

            // Positions 0 and 2 pass the entered value through diameterFromArea, position 2 after
            // scaling by 0.5067; position 1 keeps the entered value as is.
            if(dd==0)sec=calcHelper.diameterFromArea(sec);

            else if(dd==2)sec=calcHelper.diameterFromArea(sec*0.5067);

            // Maps the wire-count position to the constant k used in the formula; positions 0 to 5
            // give values falling from 0.0778 to 0.05.
            switch (load){

                case 0:
                    meg=0.0778;
                    break;

                case 1:
                    meg=0.0642;
                    break;

                case 2:
                    meg=0.0554;
                    break;

                case 3:
                    meg=0.0528;
                    break;

                case 4:
                    meg=0.0514;
                    break;

                case 5:
                    meg=0.05;
                    break;

                default:
                    break;

            }

            // Turns the entered distance into the effective spacing: position 0 keeps it, 1 scales
            // by 1.122 (10 becomes 11.22), 2 by 1.26 (10 becomes 12.6), and 3 takes the cube root
            // of the three distances (2, 4 and 8 give the cube root of 64, which is 4).
            switch (geom){

                case 0:
                    res=len;
                    break;

                case 1:
                    res=len*1.122;
                    break;

                case 2:
                    res=len*1.26;
                    break;

                case 3:
                    // geometric mean of the three distances
                    res=Math.pow((len*len1*len2),1.0 / 3);
                    break;

                default:
                    break;


            }

            // Requiring every distance to exceed the conductor size keeps the spacing above it, so
            // 2*res/sec is above 2 and the logarithm stays positive.
            if(len<=sec) setErrorState(1);
            else{
                errorIcon.setVisibility(View.INVISIBLE);                 //hide error
                if(wire1Row.getVisibility()==View.VISIBLE){
                    // Both extra distances must also exceed the conductor size; otherwise error
                    // state 1 is shown and the result is not written.
                    if(len1>sec && len2>sec) {
                        errorIcon.setVisibility(View.INVISIBLE);
                    } else{setErrorState(1);return;}
                }

                // XL = 2*pi*f * (k + 0.2 * ln(2s/d)) * 0.001
                double x= 2 * Math.PI*f*(meg+0.2*Math.log((2*res)/sec))*0.001;

                // Example: f = 50, wire count 0 (k = 0.0778), geometry 0 with distance 10, and 2
                // entered at section position 1. ln(20/2) = 2.3026, 0.2 * 2.3026 + 0.0778 =
                // 0.5383, 2π * 50 * 0.5383 = 169.11, and times 0.001 gives x ≈ 0.1691, passed to
                // formatValue with 4 decimals.
                resultView.setText(NumberFormatter.formatValue(x, 4)+"  "+
                        getResources().getString(R.string.cabr_ed_res));

                // Reverses what setErrorState hid, so a valid result always re-enables the More
                // button.
                errorBar.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            }

        }}

//***************For text changed  ******************************************************************
    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // Same rule as the section watcher: skip empty or dot-only text and show the input error
        // bar.
        if(!"".equals(s.toString()) && !".".equals(s.toString())){
            calculate(edited);
        }
        else{
            errorIcon.setVisibility(View.INVISIBLE);
            setErrorState(0);

        }
    }


    @Override
    public void afterTextChanged(Editable s) {


    }



    /**
     * Always clears and hides the result and disables More, so no stale value can be reported.
     * State 0 means missing or zero input and shows the error bar. Any other value means a
     * distance that is too small and shows the tappable error icon instead.
     */
    private void setErrorState(int arg){
        resultView.setText("");
        if(arg==0) {
            errorIcon.setVisibility(View.INVISIBLE);
            resultView.setVisibility(View.GONE);
            errorBar.setVisibility(View.VISIBLE);
            collectFlags(errorBar);
        }
        else{
            errorIcon.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
            errorBar.setVisibility(View.GONE);
        }
        moreButton.setEnabled(false);

    }

    /**
     * Builds a complete HTML page for the report. It holds the formula line, a results table with
     * the displayed result, and an input table with frequency, section with its unit, geometry,
     * distances and wire count. The two extra distance rows appear only for geometry position 3.
     */
    private String getClipboardText(){
        String resPrefix = "XL";
        String resName1 = resPrefix+" = 2\u03C0\u03C6 * (k + 0.2 * lg((2 * s) / d)) * 0.001";
        // This is the text on screen, unit included; in error states it is empty, but More is
        // disabled then.
        String resVal = resultView.getText().toString();
        String frems = frequencyEdit.getText().toString()+" "+getResources().getString(R.string.hertz_ed);
        String secms = sectionEdit.getText().toString()+" "+sectionSpinner.getSelectedItem().toString();
        String geoms = geomSpinner.getSelectedItem().toString();
        String lns = wireLengthEdit.getText().toString()+" "+ getResources().getString(R.string.dm_ed);
        String result= "<tr><td>" + resPrefix + "</td><td style ='width:35%;'>" + resVal +"</td></tr>";
        String lns1="";
        String lns2="";
        // At other geometry positions lns1 and lns2 stay empty strings and add nothing to the
        // table.
        if(geomSpinner.getSelectedItemPosition()==3){
            String ln1s = wireLength1Edit.getText().toString()+" "+ getResources().getString(R.string.dm_ed);
            String ln2s = wireLength2Edit.getText().toString()+" "+ getResources().getString(R.string.dm_ed);
            lns1="<tr><td>" +getResources().getString(R.string.cabr_lname1)+"</td><td style ='width:35%;'>" + ln1s + "</td></tr>";
            lns2="<tr><td>" + getResources().getString(R.string.cabr_lname2)+"</td><td style ='width:35%;'>" + ln2s +"</td></tr>";
        }
        String wcs=wireCountSpinner.getSelectedItem().toString();




        // Spinner entries are copied as their displayed text, so the report shows labels rather
        // than positions.
        String inputData = "<tr><td>" + getResources().getString(R.string.frequency_label) + "</td><td style ='width:35%;'>" + frems + "</td></tr>"+

                "<tr><td>" + getResources().getString(R.string.section_label) + "</td><td style ='width:35%;'>" + secms + "</td></tr>"+

                "<tr><td>" + getResources().getString(R.string.cabr_type_name) + "</td><td style ='width:35%;'>" + geoms + "</td></tr>"+

                "<tr><td>" + getResources().getString(R.string.cabr_lname) + "</td><td style ='width:35%;'>" + lns + "</td></tr>"+lns1+lns2+

                "<tr><td>" + getResources().getString(R.string.cabr_count_name) + "</td><td style ='width:35%;'>" + wcs + "</td></tr>";


        String style = loadReportText();
        // For right-to-left layouts an extra opening HTML tag with dir='rtl' is added so the
        // report reads in the same direction as the screen.
        String direction = ViewCompat.getLayoutDirection(getView())==View.LAYOUT_DIRECTION_RTL ? "<HTML dir='rtl'>":"";

        // The page ends with the current date and time, formatted by the default DateFormat for
        // the device locale.
        return "<!doctype html>"+direction+"<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>" +
                style +
                "</style></head><body><div class='content'>" +
                "<p align='center'>"+getResources().getString(R.string.cabr_formname)+
                "</p><p dir = 'ltr' style ='padding-left:8px;'>"+resName1+"</p>"+
                "<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>" +
                result
                +"</table>"

                +"<p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>" +
                inputData+
                "</table><p align = 'right'>"+ DateFormat.getDateTimeInstance()
                .format(Calendar.getInstance().getTime())+
                "</p></div></body></html>";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets edited so spinner and text events during the next restore do not calculate before
        // onStart forces it.
        edited=false;
        // These keys must match the ones read in onStart; a renamed key silently restores a
        // default.
        SharedPreferences.Editor ed = prefs61.edit();
        ed.putInt("eds", sectionSpinner.getSelectedItemPosition());
        ed.putInt("cabrcount", wireCountSpinner.getSelectedItemPosition());
        ed.putInt("cabrgeom", geomSpinner.getSelectedItemPosition());
        ed.putString("cabrets", sectionEdit.getText().toString());
        ed.putString("cabretl", wireLengthEdit.getText().toString());
        ed.putString("cabretl1", wireLength1Edit.getText().toString());
        ed.putString("cabretl2", wireLength2Edit.getText().toString());
        ed.putString("cabretf", frequencyEdit.getText().toString());
        // apply writes the values in the background, so onPause does not block on disk.
        ed.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a dialog opened from the error icon exists; cancelling it here keeps it from
        // outliving the fragment.
        if(errorDialog !=null ){
            errorDialog.cancel();
            errorDialog.dismiss();
        }
    }
}
