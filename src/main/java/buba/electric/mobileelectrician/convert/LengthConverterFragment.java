/*
 * Converts a length typed into any one of four fields (metre, foot, inch, yard) into the other
 * three. Each field's TextWatcher runs only while its own field has focus: it parses that field's
 * text, multiplies it by fixed factors, writes the formatted results into the other three fields
 * and records in fieldFocused which field was the source. The "more" button builds an HTML report
 * around that source field. The report opens in CommentFragment on three-pane layouts and in
 * MainCalcActivity otherwise. All four texts and the source index are written to SharedPreferences
 * in onPause and restored in onStart.
 */
package buba.electric.mobileelectrician.convert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

public class LengthConverterFragment extends ElectricKeyboardFragment {
    /**
     * Bound in onActivityCreated and null before it, so no method that reads a field may run
     * before that callback.
     */
    private ElMyEdit meterEdit = null;
    private ElMyEdit footEdit = null;
    private ElMyEdit inchEdit = null;
    private ElMyEdit yardEdit = null;
    /**
     * Taken from the has_three_panes resource. It decides whether the report replaces a fragment
     * in place or starts a new activity.
     */
    private boolean hasThreePanes=false;
    private  Button moreButton;
    /**
     * Private preferences file holding the four field texts under keys "c", "f", "k", "r" and the
     * source index under "et_sel".
     */
    private SharedPreferences prefs17;
    /**
     * One-hot flags for the field that last drove a conversion: index 0 metre, 1 foot, 2 inch, 3
     * yard. focusInputByTag writes them, and getFocusedIndex reads them for the report and for
     * saving.
     */
    private boolean[] fieldFocused=new boolean[]{false, false, false, false};

    /**
     * Every conversion method below has the same shape: parse the source field, multiply by one
     * factor, format the product with NumberFormatter. Text that does not parse gives "" instead
     * of a number.
     */
    private String meterToInch(){
        String res="";
        double kTemp;
        // Double.parseDouble throws on "" or a lone ".", so clearing the source field returns ""
        // and empties all three target fields.
        try {
            kTemp = Double.parseDouble(meterEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // 1 / 0.0254, which the inch report rounds to "1 m = 39.37 inch". For example, 2 m gives
        // 78.74 inches.
        kTemp*=39.370078740157;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }


    private String meterToYard(){
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(meterEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // Factor is 1 / 0.9144, so 10 m gives about 10.936 yards.
        kTemp*=1.0936132983377;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }

    private String footToMeter(){
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(footEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // Exact definition of the foot, so 5 ft gives 1.524 m.
        kTemp*=0.3048;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }


    private String footToInch(){
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(footEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // Twelve inches per foot, so 3 ft gives 36 inches.
        kTemp*=12;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }
    private String footToYard(){
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(footEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // One third cut to 14 digits, so 9 ft gives 2.99999999999997 before formatting.
        kTemp*=0.33333333333333;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }

    private String inchToMeter(){
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(inchEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // Exact definition of the inch, so 100 inches gives 2.54 m.
        kTemp*=0.0254;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }

    private String inchToFoot(){
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(inchEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // One twelfth cut to 15 digits, so 24 inches gives about 1.999999999999992 before
        // formatting.
        kTemp*=0.083333333333333;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }

    private String inchToYard(){
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(inchEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // One thirty-sixth, so 72 inches gives about 2 yards.
        kTemp*=0.027777777777778;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }

    private String yardToMeter(){
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(yardEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // Exact definition of the yard, so 2 yd gives 1.8288 m.
        kTemp*=0.9144;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }

    private String yardToFoot(){
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(yardEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // Three feet per yard, so 2 yd gives 6 ft.
        kTemp*=3.0;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }

    private String yardToInch(){
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(yardEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        // Thirty-six inches per yard, so 2 yd gives 72 inches.
        kTemp*=36.0;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }

    /**
     * Returns the first set flag. When no flag is set it returns 0, so metre is the default source
     * for the report and for the saved index.
     */
    private int getFocusedIndex(){
        int res=0;
        for(int i=0; i<fieldFocused.length; i++){
            if (fieldFocused[i])
                return i;
        }
        return res;
    }

    /**
     * Enables the more button only when all four fields hold text. One empty field is enough to
     * disable it.
     */
    private void updateMoreButton(){
        if (meterEdit.getText().length() != 0 && footEdit.getText().length() != 0
                && inchEdit.getText().length() != 0 && yardEdit.getText().length() != 0){
            moreButton.setEnabled(true);
        }else {
            moreButton.setEnabled(false);
        }
    }

    /**
     * Picks the report whose input section is the field that last drove a conversion. The default
     * branch is reached only if getFocusedIndex returns something outside 0 to 3.
     */
    private String getResultHtml(){
        String temp;
        switch(getFocusedIndex()){
            case 0:
                temp = buildMeterReport();
                break;
            case 1:
                temp = buildFootReport();
                break;
            case 2:
                temp = buildInchReport();
                break;
            case 3:
                temp = buildYardReport();
                break;
            default:
                temp = "";
                break;
        }
        return temp;
    }

    /**
     * Report for metre input: the three other fields go in the table under res_calc_label, and the
     * metre field goes in the table under res_data_label. The CSS comes from the inherited
     * loadReportText, and the timestamp uses the default locale's date-time format.
     */
    private String buildMeterReport(){
        String resultHTMLTable="<tr><td>"+ getResources().getString(R.string.foot_label) +"</td><td style ='width:35%;'>"
                +footEdit.getText().toString()+"</td></tr><tr><td>"+ getResources().getString(R.string.inch_label)
                +"</td><td style ='width:35%;'>"
                +inchEdit.getText().toString()+"</td></tr><tr><td>"+ getResources().getString(R.string.yard_label)
                +"</td><td style ='width:35%;'>"
                +yardEdit.getText().toString()+"</td></tr>";

        String targetHTMLTable="<tr><td>"+ getResources().getString(R.string.meter_label)
                +"</td><td style ='width:35%;'>"
                +meterEdit.getText().toString()+"</td></tr>";
        String cssCode= loadReportText();
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String docType="";
        // ViewCompat.getLayoutDirection returns 1 for right-to-left, and in that case a dir='rtl'
        // tag is put before the html element.
        if (ViewCompat.getLayoutDirection(getView()) == 1){
            docType="<HTML dir='rtl'>";
        }
        // The factor paragraph carries dir='ltr', so the factor lines read left to right even in a
        // right-to-left layout.
        String content = "<!doctype html>"+docType+"<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>"
                +"<style type='text/css'>"+cssCode+"</style></head><body><div class='content'><p align='center'><i>"
                +getResources().getString(R.string.lform_label)+"</i></p><p dir = 'ltr' style ='padding-left:8px;'>1 ft = 0.3048 m<br/>1 inch = 0.0254 m<br/>1 yard = 0.9144 m</p>"
                + "<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"
                +resultHTMLTable+"</table><p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"
                +targetHTMLTable+"</table><p align = 'right'>"+currentDateTimeString+"</p>"+"</div></body></html>";
        return content;
    }

    /**
     * Same layout as buildMeterReport with foot as the input. The factor lines express each other
     * unit in feet.
     */
    private String buildFootReport(){
        String resultHTMLTable="<tr><td>"+ getResources().getString(R.string.meter_label) +"</td><td style ='width:35%;'>"
                +meterEdit.getText().toString()+"</td></tr><tr><td>"+ getResources().getString(R.string.inch_label)
                +"</td><td style ='width:35%;'>"
                +inchEdit.getText().toString()+"</td></tr><tr><td>"+ getResources().getString(R.string.yard_label)
                +"</td><td style ='width:35%;'>"
                +yardEdit.getText().toString()+"</td></tr>";

        String targetHTMLTable="<tr><td>"+ getResources().getString(R.string.foot_label)
                +"</td><td style ='width:35%;'>"
                +footEdit.getText().toString()+"</td></tr>";
        String cssCode= loadReportText();
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String docType="";
        if (ViewCompat.getLayoutDirection(getView()) == 1){
            docType="<HTML dir='rtl'>";
        }
        String content = "<!doctype html>"+docType+"<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>"
                +"<style type='text/css'>"+cssCode+"</style></head><body><div class='content'><p align='center'><i>"
                +getResources().getString(R.string.lform_label)+"</i></p><p dir = 'ltr' style ='padding-left:8px;'>1 m = 3.2808398950131 ft"
                +"<br/>1 inch = 0.083333333333333 ft<br/>1 yard = 3 ft</p>"
                + "<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"
                +resultHTMLTable+"</table><p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"+targetHTMLTable+"</table><p align = 'right'>"+currentDateTimeString+"</p>"+"</div></body></html>";
        return content;
    }

    /**
     * Same layout with inch as the input. The factor lines express each other unit in inches, with
     * the metre factor shortened to 39.37.
     */
    private String buildInchReport(){
        String resultHTMLTable="<tr><td>"+ getResources().getString(R.string.meter_label) +"</td><td style ='width:35%;'>"
                +meterEdit.getText().toString()+"</td></tr><tr><td>"+ getResources().getString(R.string.foot_label)
                +"</td><td style ='width:35%;'>"
                +footEdit.getText().toString()+"</td></tr><tr><td>"+ getResources().getString(R.string.yard_label)
                +"</td><td style ='width:35%;'>"
                +yardEdit.getText().toString()+"</td></tr>";

        String targetHTMLTable="<tr><td>"+ getResources().getString(R.string.inch_label)
                +"</td><td style ='width:35%;'>"
                +inchEdit.getText().toString()+"</td></tr>";
        String cssCode= loadReportText();
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String docType="";
        if (ViewCompat.getLayoutDirection(getView()) == 1){
            docType="<HTML dir='rtl'>";
        }
        String content = "<!doctype html>"+docType+"<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>"
                +"<style type='text/css'>"+cssCode+"</style></head><body><div class='content'><p align='center'><i>"
                +getResources().getString(R.string.lform_label)+"</i></p><p dir = 'ltr' style ='padding-left:8px;'>1 m = 39.37 inch"
                +"<br/>1 ft = 12 inch<br/>1 yard = 36 inch</p>"
                + "<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"
                +resultHTMLTable+"</table><p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"+targetHTMLTable+"</table><p align = 'right'>"+currentDateTimeString+"</p>"+"</div></body></html>";
        return content;
    }

    /**
     * Same layout with yard as the input. The factor lines repeat the multipliers used by
     * meterToYard, footToYard and inchToYard.
     */
    private String buildYardReport(){
        String resultHTMLTable="<tr><td>"+ getResources().getString(R.string.meter_label) +"</td><td style ='width:35%;'>"
                +meterEdit.getText().toString()+"</td></tr><tr><td>"+ getResources().getString(R.string.foot_label)
                +"</td><td style ='width:35%;'>"
                +footEdit.getText().toString()+"</td></tr><tr><td>"+ getResources().getString(R.string.inch_label)
                +"</td><td style ='width:35%;'>"
                +inchEdit.getText().toString()+"</td></tr>";

        String targetHTMLTable="<tr><td>"+ getResources().getString(R.string.yard_label)
                +"</td><td style ='width:35%;'>"
                +yardEdit.getText().toString()+"</td></tr>";
        String cssCode= loadReportText();
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String docType="";
        if (ViewCompat.getLayoutDirection(getView()) == 1){
            docType="<HTML dir='rtl'>";
        }
        String content = "<!doctype html>"+docType+"<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>"
                +"<style type='text/css'>"+cssCode+"</style></head><body><div class='content'><p align='center'><i>"
                +getResources().getString(R.string.lform_label)+"</i></p><p dir = 'ltr' style ='padding-left:8px;'>1 m = 1.0936132983377 yard"
                +"<br/>1 ft = 0.33333333333333 yard<br/>1 inch = 0.027777777777778 yard</p>"
                + "<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"
                +resultHTMLTable+"</table><p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"+targetHTMLTable+"</table><p align = 'right'>"+currentDateTimeString+"</p>"+"</div></body></html>";
        return content;
    }

    /**
     * Factor is 1 / 0.3048, so 1 m gives about 3.2808 ft.
     */
    private String meterToFoot() {
        String res="";
        double kTemp;
        try {
            kTemp = Double.parseDouble(meterEdit.getText().toString());
        } catch (Exception e) {
            return res;
        }
        kTemp*=3.2808398950131;
        res = NumberFormatter.formatValue(kTemp, 3);
        return res;
    }

    /**
     * Sets the flag at index tag and clears the other three. A tag outside 0 to 3 clears all four,
     * which makes getFocusedIndex fall back to 0.
     */
    private  void focusInputByTag(int tag){
        for(int i=0; i<fieldFocused.length; i++){
            if (i==tag)
                fieldFocused[i]=true;
            else
                fieldFocused[i]=false;
        }
    }

    /**
     * Gives the field focus, puts the cursor after its last character and marks it as the source.
     * An unknown index changes neither focus nor flags.
     */
    private void focusField(int indx){
        switch (indx) {
            case 0:
                meterEdit.requestFocus();
                meterEdit.setSelection(meterEdit.getText().length());
                focusInputByTag(0);
                break;
            case 1:
                footEdit.requestFocus();
                footEdit.setSelection(footEdit.getText().length());
                focusInputByTag(1);
                break;
            case 2:
                inchEdit.requestFocus();
                inchEdit.setSelection(inchEdit.getText().length());
                focusInputByTag(2);
                break;
            case 3:
                yardEdit.requestFocus();
                yardEdit.setSelection(yardEdit.getText().length());
                focusInputByTag(3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // layoutId is an inherited field and must be set here, before the fragment reaches its
        // view stage.
        super.onCreate(savedInstanceState);
        layoutId = R.layout.convert_len;
        // The preference file name comes from the convlsave_name string resource, and MODE_PRIVATE
        // keeps the file to this app.
        prefs17 = getActivity().getSharedPreferences(getString(R.string.convlsave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restoring text fires each field's watcher, but only a focused field recomputes the
        // others, so the saved values go back in as stored. Focus is restored after the text so
        // the cursor lands after the restored characters.
        meterEdit.setText(prefs17.getString("c", ""));
        footEdit.setText(prefs17.getString("f", ""));
        inchEdit.setText(prefs17.getString("k", ""));
        yardEdit.setText(prefs17.getString("r", ""));
        // Missing "et_sel" defaults to 0, which focuses the metre field on first launch.
        focusField(prefs17.getInt("et_sel", 0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        // Java assertions are off unless enabled, so this line does not stop a null view at
        // runtime.
        assert getView() != null;
        Button clearButton = (Button) getView().findViewById(R.id.button_clear);

        // Clearing each field fires that field's afterTextChanged, which disables the more button.
        // If a field has focus, its watcher turns "" into "" for the others.
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                footEdit.setText("");
                inchEdit.setText("");
                yardEdit.setText("");
                meterEdit.setText("");
            }
        });
        moreButton=(Button) getView().findViewById(R.id.button_more);
        // Starts enabled even before the fields are filled. The first text change hands the state
        // over to updateMoreButton.
        moreButton.setEnabled(true);
        // In the three-pane layout, CommentFragment replaces the calculation pane with the report
        // HTML under "datacalc" and the title under "app". It goes on the back stack so Back
        // returns here. Otherwise the same extras and catIndex 41 go to MainCalcActivity.
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                if (hasThreePanes){
                    CommentFragment nextFragment = new CommentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("datacalc", getResultHtml());
                    bundle.putString("app", getResources().getString(R.string.lform_label));
                    nextFragment.setArguments(bundle);
                    FragmentTransaction ftr = getFragmentManager().beginTransaction();
                    ftr.replace(R.id.calculation_fragment, nextFragment);
                    ftr.addToBackStack((String) null);
                    ftr.commit();
                }else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", getResultHtml());
                    intent.putExtra("app", getResources().getString(R.string.lform_label));
                    startActivity(intent);
                }
            }
        });

        meterEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_meter);
        // The touch and focus listeners passed below are inherited from the base fragment and take
        // over input for this field.
        meterEdit.setInputType(0); //android.text.InputType.TYPE_NULL
        meterEdit.setOnTouchListener(keyTouchListener);
        meterEdit.setOnFocusChangeListener(focusListener);

        footEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_foot);
        footEdit.setInputType(0); //android.text.InputType.TYPE_NULL
        footEdit.setOnTouchListener(keyTouchListener);
        footEdit.setOnFocusChangeListener(focusListener);

        inchEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_inch);
        inchEdit.setInputType(0); //android.text.InputType.TYPE_NULL
        inchEdit.setOnTouchListener(keyTouchListener);
        inchEdit.setOnFocusChangeListener(focusListener);

        yardEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_yard);
        yardEdit.setInputType(0); //android.text.InputType.TYPE_NULL
        yardEdit.setOnTouchListener(keyTouchListener);
        yardEdit.setOnFocusChangeListener(focusListener);

        // Each field gets its own DecimalInputFilter instance.
        meterEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        footEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        inchEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        yardEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        // The isFocused guard stops conversions from bouncing back. When the metre watcher writes
        // the foot field, the foot watcher fires, but foot is not focused, so it does not rewrite
        // metre. Without the guard the fields would keep rewriting one another.
        meterEdit.addTextChangedListener(new TextWatcher() {
            // afterTextChanged also runs for text set from code, so the button state follows
            // conversions, clearing and restore.
            public void afterTextChanged(Editable param1Editable) {
                updateMoreButton();
            }

            public void beforeTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {}

            public void onTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {
                if (meterEdit.isFocused()) {
                    footEdit.setText(meterToFoot());
                    inchEdit.setText(meterToInch());
                    yardEdit.setText(meterToYard());
                    // Marked after the three writes, so the metre field becomes the report and
                    // save source whenever it drives a change.
                    focusInputByTag(0);
                }
            }
        });

        // Foot source: writes metre, inch and yard, then marks index 1.
        footEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable param1Editable) {
                updateMoreButton();
            }

            public void beforeTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {}

            public void onTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {
                if (footEdit.isFocused()) {
                    meterEdit.setText(footToMeter());
                    inchEdit.setText(footToInch());
                    yardEdit.setText(footToYard());
                    focusInputByTag(1);
                }
            }
        });

        // Inch source: writes metre, foot and yard, then marks index 2.
        inchEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable param1Editable) {
                updateMoreButton();
            }

            public void beforeTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {}

            public void onTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {
                if (inchEdit.isFocused()) {
                    meterEdit.setText(inchToMeter());
                    footEdit.setText(inchToFoot());
                    yardEdit.setText(inchToYard());
                    focusInputByTag(2);
                }
            }
        });
        // Yard source: writes foot, inch and metre, then marks index 3. The write order does not
        // matter because each value comes from the yard text alone.
        yardEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable param1Editable) {
                updateMoreButton();
            }

            public void beforeTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {}

            public void onTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {
                if (yardEdit.isFocused()) {
                    footEdit.setText(yardToFoot());
                    inchEdit.setText(yardToInch());
                    meterEdit.setText(yardToMeter());
                    focusInputByTag(3);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves what onStart restores. apply writes in the background without blocking the pause,
        // and "et_sel" records the current source index.
        SharedPreferences.Editor ed = prefs17.edit();
        ed.putString("c", meterEdit.getText().toString());
        ed.putString("f", footEdit.getText().toString());
        ed.putString("k", inchEdit.getText().toString());
        ed.putString("r", yardEdit.getText().toString());
        ed.putInt("et_sel", getFocusedIndex());
        ed.apply();
    }
}
