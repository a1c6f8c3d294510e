/*
 * Converts a flow rate among four linked input fields and builds an HTML report of the result.
 * Each field's TextWatcher acts only while its field has focus: it parses the text, multiplies it
 * by a fixed factor for each target, writes the other three fields and records the source in
 * selected. That index and all four texts are saved to shared preferences in onPause and read back
 * in onStart, where the index also decides which field regains focus. The More button turns the
 * selected input and the three derived values into HTML. It shows them in a CommentFragment when
 * three panes are available, or through MainCalcActivity otherwise.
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
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Relies on the ElectricKeyboardFragment superclass for layoutId, loadReportText, keyTouchListener
 * and focusListener; the rest of the converter's state lives in the fields below.
 */
public class ConvertFlowFragment extends ElectricKeyboardFragment {

    /**
     * The four inputs stay null until onActivityCreated binds them. Going by the report formulas,
     * minHourEdit holds m³/h, minMinEdit gpm, litersEdit liters/min and cfmEdit CFM. Their order 0
     * to 3 is shared by selected, focusField, setSelectedIndex and buildReportHtml.
     */
    private ElMyEdit minHourEdit = null;
    private ElMyEdit minMinEdit = null;
    private ElMyEdit litersEdit = null;
    private ElMyEdit cfmEdit = null;
    private Button moreButton;
    /**
     * Opened in onCreate and read or written only through the keys mh, mm, lm, cfm and et_sel.
     */
    private SharedPreferences prefs16;
    /**
     * Set from the has_three_panes resource; it picks where the More button sends the report.
     */
    private boolean threePanes = false;
    // Marks which of the four inputs was last edited by the user
    private boolean[] selected= {false,false,false,false};

    /**
     * Each converter reads one source field and returns a formatted string, or an empty string
     * when the text does not parse.
     */
    private String convertMinHourToLiters() {
        String sFlow = "";
        double value = 0;
        // Empty text or a lone "." makes parseDouble throw, so the returned empty string blanks
        // the dependent fields instead of showing a number.
        try {
            value = Double.parseDouble(minHourEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        // Example: 2 in minHourEdit gives 2 × 16.667 = 33.334 before NumberFormatter formats it
        // with argument 3.
        sFlow = NumberFormatter.formatValue(value * 16.667d, 3);
        return sFlow;
    }

    /**
     * Example: 2 in minHourEdit gives 2 × 4.403 = 8.806 for minMinEdit.
     */
    private String convertMinHourToGpm() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(minHourEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 4.403d, 3);
        return sFlow;
    }

    /**
     * Example: 10 in minMinEdit gives 10 × 0.1337 = 1.337 for cfmEdit.
     */
    private String convertGpmToCfm() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(minMinEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 0.1337d, 3);
        return sFlow;
    }

    /**
     * Example: 10 in minMinEdit gives 10 × 3.785 = 37.85 for litersEdit.
     */
    private String convertGpmToLiters() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(minMinEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 3.785d, 3);
        return sFlow;
    }

    /**
     * Example: 10 in minMinEdit gives 10 × 0.227 = 2.27 for minHourEdit.
     */
    private String convertGpmToMinHour() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(minMinEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 0.227d, 3);
        return sFlow;
    }

    /**
     * Example: 100 in litersEdit gives 100 × 0.035 = 3.5 for cfmEdit.
     */
    private String convertLitersToCfm() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(litersEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 0.035d, 3);
        return sFlow;
    }

    /**
     * Example: 100 in litersEdit gives 100 × 0.2642 = 26.42 for minMinEdit.
     */
    private String convertLitersToGpm() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(litersEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 0.2642d, 3);
        return sFlow;
    }

    /**
     * Example: 100 in litersEdit gives 100 × 0.06 = 6 for minHourEdit.
     */
    private String convertLitersToMinHour() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(litersEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 0.06d, 3);
        return sFlow;
    }

    /**
     * Example: 2 in cfmEdit gives 2 × 28.57 = 57.14 for litersEdit.
     */
    private String convertCfmToLiters() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(cfmEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 28.57d, 3);
        return sFlow;
    }

    /**
     * Example: 2 in cfmEdit gives 2 × 7.48 = 14.96 for minMinEdit.
     */
    private String convertCfmToGpm() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(cfmEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 7.48d, 3);
        return sFlow;
    }

    /**
     * Example: 2 in cfmEdit gives 2 × 1.7 = 3.4 for minHourEdit.
     */
    private String convertCfmToMinHour() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(cfmEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 1.7d, 3);
        return sFlow;
    }

    /**
     * Returns the first index marked true. When none is marked, as on a fresh instance or after an
     * out-of-range setSelectedIndex, it falls back to 0, the minHourEdit field.
     */
    private int selectedIndex() {
        int i;
        for (i=0; i<selected.length; i++) {
            if (selected[i]) {return i;}
        }
        return 0;
    }

    /**
     * The report needs all four values, so the button is enabled only when every field has text.
     * Clearing all fields, or typing just "." into the focused field (which blanks the other
     * three), disables it.
     */
    private void updateMoreButton() {
        if ((minHourEdit.getText().length() == 0)||(minMinEdit.getText().length() == 0)
            ||(litersEdit.getText().length() == 0)||(cfmEdit.getText().length() == 0)) {
            moreButton.setEnabled(false);
        } else {
            moreButton.setEnabled(true);
        }
    }

    /**
     * The selected index decides which field is reported as the input data and which three appear
     * as calculated results. Any other value would return an empty string, but selectedIndex only
     * yields 0 to 3.
     */
    private String buildReportHtml() {
        String ctemp = "";
        switch (selectedIndex()) {
            case 0: ctemp = buildReportForMinHour();
                break;
            case 1: ctemp = buildReportForMinMin();
                break;
            case 2: ctemp = buildReportForLiters();
                break;
            case 3: ctemp = buildReportForCfm();
                break;
        }
        return ctemp;
    }

        /**
         * Puts the three derived values (gpm, liters, CFM) in the res_calc_label table and
         * minHourEdit's own value in the res_data_label table. Field texts are inserted as they
         * appear, without escaping.
         */
        private String buildReportForMinHour() {
        String dataPart1;
        String dataPart2;
        dataPart1 = "<tr><td>" + getResources().getString(R.string.minmin_label) + "</td><td style ='width:35%;'>" + minMinEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.lins_label) + "</td><td style ='width:35%;'>" + litersEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.cfm_label) + "</td><td style ='width:35%;'>" + cfmEdit.getText().toString() + "</td></tr>";
        dataPart2 = "<tr><td>" + getResources().getString(R.string.minhour_label) + "</td><td style ='width:35%;'>" + minHourEdit.getText().toString() + "</td></tr>";

        // Stylesheet text from the superclass, placed inside the style element below.
        String ctemp = loadReportText();
        // Timestamp uses the default locale's date-time format and is printed right-aligned at the
        // foot of the report.
        String dt = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String cbuilder = "<!doctype html>";
        // ViewCompat.LAYOUT_DIRECTION_RTL has the value 1. In a right-to-left layout an extra html
        // tag carrying dir='rtl' is written before the main html tag.
        if (ViewCompat.getLayoutDirection(getView()) == 1){
            cbuilder += "<HTML dir='rtl'>";
        }
        // The fixed formula paragraph is forced left-to-right and lists the same factors the
        // converters use into m³/h: 0.227 for gpm, 0.06 for liters/min and 1.7 for CFM.
        cbuilder += "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                +"<meta name='author' content=''><style type='text/css'>"
                +ctemp
                +"</style></head><body><div class='content'>"
                +"<p align='center'><i>"+getResources().getString(R.string.flowform_label)+"</i></p>"
                +"<p dir = 'ltr' style ='padding-left:8px;'>1 gpm = 0.227 m³/h<br/>1 liters/min = 0.06 m³/h<br/>1 CFM = 1.7 m³/h</p>"
                +"<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"
                +dataPart1
                +"</table><p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"
                +dataPart2
                +"</table>"
                +"<p align = 'right'>"+ dt+"</p></div></body></html>";

        return cbuilder;
    }

    /**
     * Same layout as the m³/h report, with minMinEdit as the input. Its formula lines repeat the
     * factors 4.403, 0.264 (0.2642 rounded) and 7.48 that produce gpm.
     */
    private String buildReportForMinMin() {
        String dataPart1;
        String dataPart2;
        dataPart1 = "<tr><td>" + getResources().getString(R.string.minhour_label) + "</td><td style ='width:35%;'>" + minHourEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.lins_label) + "</td><td style ='width:35%;'>" + litersEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.cfm_label) + "</td><td style ='width:35%;'>" + cfmEdit.getText().toString() + "</td></tr>";
        dataPart2 = "<tr><td>" + getResources().getString(R.string.minmin_label) + "</td><td style ='width:35%;'>" + minMinEdit.getText().toString() + "</td></tr>";

        String ctemp = loadReportText();
        String dt = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String cbuilder = "<!doctype html>";
        if (ViewCompat.getLayoutDirection(getView()) == 1){
            cbuilder += "<HTML dir='rtl'>";
        }
        cbuilder += "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                +"<meta name='author' content=''><style type='text/css'>"
                +ctemp
                +"</style></head><body><div class='content'>"
                +"<p align='center'><i>"+getResources().getString(R.string.flowform_label)+"</i></p>"
                +"<p dir = 'ltr' style ='padding-left:8px;'>1 m³/h = 4.403 gpm<br/>1 liters/min = 0.264 gpm<br/>1 CFM = 7.48 gpm</p>"
                +"<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"
                +dataPart1
                +"</table><p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"
                +dataPart2
                +"</table>"
                +"<p align = 'right'>"+ dt+"</p></div></body></html>";

        return cbuilder;
    }

    /**
     * Same layout with litersEdit as the input. Its formula lines show the factors 16.667, 3.785
     * and 28.57 that produce liters/min.
     */
    private String buildReportForLiters() {
        String dataPart1;
        String dataPart2;
        dataPart1 = "<tr><td>" + getResources().getString(R.string.minhour_label) + "</td><td style ='width:35%;'>" + minHourEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.minmin_label) + "</td><td style ='width:35%;'>" + minMinEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.cfm_label) + "</td><td style ='width:35%;'>" + cfmEdit.getText().toString() + "</td></tr>";
        dataPart2 = "<tr><td>" + getResources().getString(R.string.lins_label) + "</td><td style ='width:35%;'>" + litersEdit.getText().toString() + "</td></tr>";

        String ctemp = loadReportText();
        String dt = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String cbuilder = "<!doctype html>";
        if (ViewCompat.getLayoutDirection(getView()) == 1){
            cbuilder += "<HTML dir='rtl'>";
        }
        cbuilder += "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                +"<meta name='author' content=''><style type='text/css'>"
                +ctemp
                +"</style></head><body><div class='content'>"
                +"<p align='center'><i>"+getResources().getString(R.string.flowform_label)+"</i></p>"
                +"<p dir = 'ltr' style ='padding-left:8px;'>1 m³/h = 16.667 liters/min<br/>1 gpm = 3.785 liters/min<br/>1 CFM = 28.57 liters/min</p>"
                +"<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"
                +dataPart1
                +"</table><p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"
                +dataPart2
                +"</table>"
                +"<p align = 'right'>"+ dt+"</p></div></body></html>";

        return cbuilder;
    }

    /**
     * Same layout with cfmEdit as the input. Its formula lines show 0.588, 0.134 (0.1337 rounded)
     * and 0.035, the factors that produce CFM.
     */
    private String buildReportForCfm() {
        String dataPart1;
        String dataPart2;
        dataPart1 = "<tr><td>" + getResources().getString(R.string.minhour_label) + "</td><td style ='width:35%;'>" + minHourEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.minmin_label) + "</td><td style ='width:35%;'>" + minMinEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.lins_label) + "</td><td style ='width:35%;'>" + litersEdit.getText().toString() + "</td></tr>";
        dataPart2 = "<tr><td>" + getResources().getString(R.string.cfm_label) + "</td><td style ='width:35%;'>" + cfmEdit.getText().toString() + "</td></tr>";

        String ctemp = loadReportText();
        String dt = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String cbuilder = "<!doctype html>";
        if (ViewCompat.getLayoutDirection(getView()) == 1){
            cbuilder += "<HTML dir='rtl'>";
        }
        cbuilder += "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                +"<meta name='author' content=''><style type='text/css'>"
                +ctemp
                +"</style></head><body><div class='content'>"
                +"<p align='center'><i>"+getResources().getString(R.string.flowform_label)+"</i></p>"
                +"<p dir = 'ltr' style ='padding-left:8px;'>1 m³/h = 0.588 CFM<br/>1 gpm = 0.134 CFM<br/>1 liters/min = 0.035 CFM</p>"
                +"<table width=100%><tr ><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"
                +dataPart1
                +"</table><p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"
                +dataPart2
                +"</table>"
                +"<p align = 'right'>"+ dt+"</p></div></body></html>";

        return cbuilder;
    }

    /**
     * Example: 2 in minHourEdit gives 2 × 0.588 = 1.176 for cfmEdit.
     */
    private String convertMinHourToCfm() {
        String sFlow = "";
        double value = 0;
        try {
            value = Double.parseDouble(minHourEdit.getText().toString());
        } catch (Exception e) {
            return sFlow;
        }
        sFlow = NumberFormatter.formatValue(value * 0.588d, 3);
        return sFlow;
    }

    /**
     * Leaves exactly one entry true for tag 0 to 3. Any other tag clears every entry, and
     * selectedIndex then reports 0.
     */
    private void setSelectedIndex(int tag) {
        boolean b;
        int i;
        for (i=0; i<selected.length; i++) {
            b = i == tag;
            selected[i] = b;
        }
    }

    /**
     * Moves focus to the chosen field with the cursor at its end, so typed input appends, and
     * marks that field as selected. Numbers outside 0 to 3 do nothing and leave selected
     * unchanged.
     */
    private void focusField (int et_no) {
        switch (et_no) {
            case 0: minHourEdit.requestFocus();
                minHourEdit.setSelection((minHourEdit.getText()).length());
                setSelectedIndex(0);
                break;
            case 1: minMinEdit.requestFocus();
                minMinEdit.setSelection((minMinEdit.getText()).length());
                setSelectedIndex(1);
                break;
            case 2: litersEdit.requestFocus();
                litersEdit.setSelection((litersEdit.getText()).length());
                setSelectedIndex(2);
                break;
            case 3: cfmEdit.requestFocus();
                cfmEdit.setSelection((cfmEdit.getText()).length());
                setSelectedIndex(3);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, which runs before the fragment's view is created.
        layoutId = R.layout.convert_flow;
        prefs16 = getActivity().getSharedPreferences(getString(R.string.flowsave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onActivityCreated, so the fields already exist. Each setText fires
        // that field's watcher. Conversion happens only if the field already has focus, while
        // afterTextChanged always re-evaluates the More button. The keys must match those written
        // in onPause.
        minHourEdit.setText(prefs16.getString("mh", ""));

        minMinEdit.setText(prefs16.getString("mm", ""));

        litersEdit.setText(prefs16.getString("lm", ""));

        cfmEdit.setText(prefs16.getString("cfm", ""));

        // Defaults to the first field when nothing has been saved yet.
        focusField(prefs16.getInt("et_sel", 0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)){
            threePanes = true;
        }

        View rootView = getView();
        assert rootView != null;

        // Blanks all four fields. If one field is focused, its watcher parses the empty text,
        // fails, and writes empty strings to the others, so the end state is the same. The last
        // afterTextChanged then disables the More button.
        Button clearBtn = (Button) getView().findViewById(R.id.button_clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                minHourEdit.setText("");
                minMinEdit.setText("");
                litersEdit.setText("");
                cfmEdit.setText("");
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Enabled only for a start. Every later text change re-evaluates it through
        // updateMoreButton, beginning with the texts restored in onStart.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three panes, the report goes to a CommentFragment that replaces
                // calculation_fragment. The transaction is added to the back stack, so Back
                // returns to the converter.
                if (threePanes) {
                    CommentFragment com = new CommentFragment();

                    Bundle dataBundle = new Bundle();
                    // The HTML under "datacalc" and the title under "app" are the two arguments
                    // CommentFragment receives here.
                    String cReport = buildReportHtml();
                    dataBundle.putString("datacalc", cReport);
                    String s = getResources().getString(R.string.flowform_label);
                    dataBundle.putString("app", s);
                    com.setArguments(dataBundle);

                    FragmentTransaction supportFragmentTransaction = getFragmentManager().beginTransaction();
                    supportFragmentTransaction.replace(R.id.calculation_fragment, com);
                    supportFragmentTransaction.addToBackStack((String) null);
                    supportFragmentTransaction.commit();
                }else {
                    // Otherwise the same two values go as extras to MainCalcActivity, together
                    // with catIndex 41.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.flowform_label));
                    startActivity(intent);
                }
            }
        });

        minHourEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_minhour);
        // TYPE_NULL keeps the system soft keyboard from taking input. Typing arrives through the
        // superclass's touch and focus listeners attached next, and the same setup repeats for
        // each of the four fields.
        minHourEdit.setInputType(InputType.TYPE_NULL);
        minHourEdit.setOnTouchListener(keyTouchListener);
        minHourEdit.setOnFocusChangeListener(focusListener);

        minMinEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_minmin);
        minMinEdit.setInputType(InputType.TYPE_NULL);
        minMinEdit.setOnTouchListener(keyTouchListener);
        minMinEdit.setOnFocusChangeListener(focusListener);

        litersEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_lins);
        litersEdit.setInputType(InputType.TYPE_NULL);
        litersEdit.setOnTouchListener(keyTouchListener);
        litersEdit.setOnFocusChangeListener(focusListener);

        cfmEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_cfm);
        cfmEdit.setInputType(InputType.TYPE_NULL);
        cfmEdit.setOnTouchListener(keyTouchListener);
        cfmEdit.setOnFocusChangeListener(focusListener);

        // Each field gets its own DecimalInputFilter instance, and these replace any filters set
        // before.
        minHourEdit.setFilters(new InputFilter[]{ new DecimalInputFilter() });
        minMinEdit.setFilters(new InputFilter[]{ new DecimalInputFilter() });
        litersEdit.setFilters(new InputFilter[]{ new DecimalInputFilter() });
        cfmEdit.setFilters(new InputFilter[]{ new DecimalInputFilter() });

        // Only the field being typed in drives the conversion of the other three
        minHourEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The focus check stops the cascade from looping. Writing the other three fields
                // fires their watchers, but those fields are not focused, so they only update the
                // More button. Restored or cleared text in an unfocused field converts nothing.
                if (minHourEdit.isFocused()) {
                    minMinEdit.setText(convertMinHourToGpm());
                    litersEdit.setText(convertMinHourToLiters());
                    cfmEdit.setText(convertMinHourToCfm());
                    // Marked after the conversions, so onPause and the report treat this field as
                    // the input.
                    setSelectedIndex(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for every change, including the programmatic ones made by other watchers,
                // so the button always matches all four fields.
                updateMoreButton();
            }
        });

        minMinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The gpm field drives the other three with factors 0.227, 3.785 and 0.1337.
                if (minMinEdit.isFocused()) {
                    minHourEdit.setText(convertGpmToMinHour());
                    litersEdit.setText(convertGpmToLiters());
                    cfmEdit.setText(convertGpmToCfm());
                    setSelectedIndex(1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateMoreButton();
            }
        });

        litersEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The liters field drives the other three with factors 0.06, 0.2642 and 0.035.
                if (litersEdit.isFocused()) {
                    minHourEdit.setText(convertLitersToMinHour());
                    minMinEdit.setText(convertLitersToGpm());
                    cfmEdit.setText(convertLitersToCfm());
                    setSelectedIndex(2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateMoreButton();
            }
        });

        cfmEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The CFM field drives the other three with factors 1.7, 7.48 and 28.57.
                if (cfmEdit.isFocused()) {
                    minHourEdit.setText(convertCfmToMinHour());
                    minMinEdit.setText(convertCfmToGpm());
                    litersEdit.setText(convertCfmToLiters());
                    setSelectedIndex(3);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateMoreButton();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the current texts and selection under the same keys onStart reads, so the
        // converter reopens with the same values and focus.
        SharedPreferences.Editor ed16 = prefs16.edit();

        ed16.putString("mh", minHourEdit.getText().toString());

        ed16.putString("mm", minMinEdit.getText().toString());

        ed16.putString("lm", litersEdit.getText().toString());

        ed16.putString("cfm", cfmEdit.getText().toString());

        // Stores the field that last drove a conversion, or the one focused by focusField, or 0
        // when none is marked.
        ed16.putInt("et_sel", selectedIndex());

        // apply() writes the preferences asynchronously and does not report failure.
        ed16.apply();
    }
}
