/*
 * Keeps four linked weight fields for kilograms, pounds, ounces and carats in step, so that typing
 * into one rewrites the other three using fixed multiplication factors. Each field's TextWatcher
 * converts only while its own field has focus, marks that field as the source in selectedFlags,
 * and re-checks whether all four fields hold text so it can enable the more button. The more
 * button builds an HTML report from the current values. On three-pane layouts the report opens in
 * a CommentFragment in the same screen; otherwise it opens in MainCalcActivity. Field texts and
 * the source index are saved to SharedPreferences in onPause and restored in onStart, which needs
 * prefs25 from onCreate and the field lookups from onActivityCreated.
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
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Uses the inherited keyTouchListener, focusListener, layoutId and loadReportText from
 * ElectricKeyboardFragment.
 */
public class WeightConverterFragment extends ElectricKeyboardFragment
{
    /**
     * Opened in onCreate under the name in R.string.conv_weight_save_name. It holds the string
     * keys kg, lb, oz and ct and the int key et_sel for the source index.
     */
    private SharedPreferences prefs25;

    /**
     * Enabled only while all four fields are non-empty; updateMoreEnabled re-evaluates this after
     * every text change in any field.
     */
    private Button moreButton;

    /**
     * Null until onActivityCreated looks the fields up, so any use before that point throws
     * NullPointerException. onStart and onPause both run after that lookup.
     */
    private ElMyEdit kgField = null;
    private ElMyEdit lbField = null;
    private ElMyEdit ctField = null;
    private ElMyEdit ozField = null;

    /**
     * Set from the has_three_panes boolean resource; it decides whether the report opens as an
     * in-place fragment or as a new activity.
     */
    private boolean threePanes = false;
    // Which field (kg, lb, oz, ct) was last edited as the source value
    private boolean[] selectedFlags = {false, false, false, false};

    /**
     * Parses the kilogram text and multiplies it by 35.273962 ounces per kilogram, then formats
     * the result with NumberFormatter.formatValue and 4. For "2" the raw product is 70.547924. Any
     * text that Double.parseDouble rejects, such as an empty field or a lone point, returns "", so
     * the target field is cleared instead of keeping a stale value. Every conversion helper below
     * uses this same parse, multiply and format pattern.
     */
    private String kgToOz()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(kgField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 35.273962, 4);

        return result;
    }

    /**
     * Uses 5000 carats per kilogram; "0.5" kg gives 2500 before formatting.
     */
    private String kgToCt()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(kgField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 5000, 4);

        return result;
    }

    /**
     * Uses 0.453592374 kg per pound; "1" gives 0.453592374 before formatting.
     */
    private String lbToKg()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(lbField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 0.453592374, 4);

        return result;
    }

    /**
     * Uses 16 ounces per pound; "2.5" gives 40.
     */
    private String lbToOz()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(lbField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 16, 4);

        return result;
    }

    /**
     * Uses 2267.96187 carats per pound; "1" gives 2267.96187.
     */
    private String lbToCt()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(lbField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 2267.96187, 4);

        return result;
    }

    /**
     * Uses 0.0283495231 kg per ounce; "16" gives 0.4535923696, which differs from lbToKg's factor
     * only in the late digits.
     */
    private String ozToKg()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(ozField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 0.0283495231, 4);

        return result;
    }

    /**
     * 0.0625 is 1/16 and is exact in binary, so "8" gives exactly 0.5.
     */
    private String ozToLb()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(ozField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 0.0625, 4);

        return result;
    }

    /**
     * Uses 141.747615 carats per ounce; "1" gives 141.747615.
     */
    private String ozToCt()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(ozField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 141.747615, 4);

        return result;
    }

    /**
     * Uses 0.0002 kg per carat; "5" gives about 0.001.
     */
    private String ctToKg()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(ctField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 0.0002, 4);

        return result;
    }


    /**
     * Uses 0.00044092452 lb per carat; "1000" gives 0.44092452.
     */
    private String ctToLb()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(ctField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 0.00044092452, 4);

        return result;
    }

    /**
     * Uses 0.0070547924 oz per carat; "100" gives 0.70547924.
     */
    private String ctToOz()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(ctField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 0.0070547924, 4);

        return result;
    }

    /**
     * Returns the first index whose flag is set: 0 for kg, 1 for lb, 2 for oz, 3 for ct. When no
     * flag is set, as on a fresh fragment before any focus or edit, it falls back to 0. Because
     * focusInputByTag sets exactly one flag, at most one index is true after any call to it.
     */
    private int selectedIndex()
    {
        int i;
        for (i = 0; i < selectedFlags.length; i++)
        {
            if (selectedFlags[i])
                return i;
        }
        return 0;
    }

    /**
     * Called from each field's afterTextChanged. For example, deleting the last digit of kg leaves
     * kg empty, its watcher then writes "" into lb, oz and ct, and this check disables the button.
     */
    private void updateMoreEnabled()
    {
        if (kgField.getText().length() != 0 && lbField.getText().length() != 0 && ozField.getText().length() != 0 && ctField.getText().length() != 0)
        {
            moreButton.setEnabled(true);
        }
        else
            moreButton.setEnabled(false);
    }

    /**
     * Chooses the report by source index: 0 (kg edited) uses buildHtmlLb, 1 (lb) uses buildHtmlKg,
     * 2 (oz) uses buildHtmlOz and 3 (ct) uses buildHtmlCt. In each report the source unit is the
     * only row of the data table and the other three units are the result rows. selectedIndex
     * never returns anything outside 0 to 3, so the "" default is not reached from here.
     */
    private String buildCalcData()
    {
        String result = "";
        switch (selectedIndex())
        {
            case 0: result = buildHtmlLb();
                break;
            case 1: result = buildHtmlKg();
                break;
            case 2: result = buildHtmlOz();
                break;
            case 3: result = buildHtmlCt();
                break;
        }
        return result;
    }

    /**
     * Builds the report for a kilogram source. The lb, oz and ct rows form the result table, kg is
     * the only data row, and the header paragraph states each of those units in kilograms. Field
     * text is inserted into the markup as it stands.
     */
    private String buildHtmlLb()
    {
        String resultCalc = "<tr><td>" + getResources().getString(R.string.weight_conv_lb) + "</td><td style ='width:35%;'>" + lbField.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.weight_conv_oz) + "</td><td style ='width:35%;'>" + ozField.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.weight_conv_ct) + "</td><td style ='width:35%;'>" + ctField.getText().toString() + "</td></tr>";
        String resultData = "<tr><td>" + getResources().getString(R.string.weight_conv_kg) + "</td><td style ='width:35%;'>" + kgField.getText().toString() + "</td></tr>";
        // Styling comes from the inherited loadReportText and is embedded inline inside the style
        // element.
        String style = loadReportText();
        // Current time in the device's default date-time format, printed right-aligned at the foot
        // of the report.
        String data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // Layout direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL; in that case an extra HTML tag
        // carrying dir='rtl' is placed before the html element. The factor paragraph is forced to
        // dir='ltr' so the unit equations read left to right in either direction.
        String html = "<!doctype html>"
                + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" + style + "</style></head><body><div class='content'>" +
                "<p align='center'><i>" +
                getResources().getString(R.string.weight_conv_name) + "</i></p><p dir = 'ltr' style ='padding-left:8px;'>1" + " lb = 0.453592374 kg" + "<br/>" + "1" + " oz = 0.0283495231 kg" + "<br/>" +
                "1" + " ct = 0.0002 kg" + "</p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                resultCalc + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                resultData + "</table><p align = 'right'>" + data + "</p>" +
                "</div></body></html>";

        return html;
    }

    /**
     * Same structure for a pound source: lb becomes the data row and kg, oz and ct the results.
     * The header's 1 kg = 2.2046226218488 lb is the factor used by getClipboardText.
     */
    private String buildHtmlKg()
    {
        String resultCalc = "<tr><td>" + getResources().getString(R.string.weight_conv_kg) + "</td><td style ='width:35%;'>" + kgField.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.weight_conv_oz) + "</td><td style ='width:35%;'>" + ozField.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.weight_conv_ct) + "</td><td style ='width:35%;'>" + ctField.getText().toString() + "</td></tr>";
        String resultData = "<tr><td>" + getResources().getString(R.string.weight_conv_lb) + "</td><td style ='width:35%;'>" + lbField.getText().toString() + "</td></tr>";
        String style = loadReportText();
        String data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        String html = "<!doctype html>"
                + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" + style + "</style></head><body><div class='content'>" +
                "<p align='center'><i>" +
                getResources().getString(R.string.weight_conv_name) + "</i></p><p dir = 'ltr' style ='padding-left:8px;'>1" + " kg = 2.2046226218488 lb" + "<br/>" + "1" + " oz = 0.0625 lb" + "<br/>" +
                "1" + " ct = 0.00044092452 lb" + "</p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                resultCalc + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                resultData + "</table><p align = 'right'>" + data + "</p>" +
                "</div></body></html>";

        return html;
    }

    /**
     * Report for an ounce source, with oz as the data row. The header factors 35.273962, 16 and
     * 0.0070547924 match kgToOz, lbToOz and ctToOz.
     */
    private String buildHtmlOz()
    {
        String resultCalc = "<tr><td>" + getResources().getString(R.string.weight_conv_kg) + "</td><td style ='width:35%;'>" + kgField.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.weight_conv_lb) + "</td><td style ='width:35%;'>" + lbField.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.weight_conv_ct) + "</td><td style ='width:35%;'>" + ctField.getText().toString() + "</td></tr>";
        String resultData = "<tr><td>" + getResources().getString(R.string.weight_conv_oz) + "</td><td style ='width:35%;'>" + ozField.getText().toString() + "</td></tr>";
        String style = loadReportText();
        String data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        String html = "<!doctype html>"
                + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" + style + "</style></head><body><div class='content'>" +
                "<p align='center'><i>" +
                getResources().getString(R.string.weight_conv_name) + "</i></p><p dir = 'ltr' style ='padding-left:8px;'>1" + " kg = 35.273962 oz" + "<br/>" + "1" + " lb = 16 oz" + "<br/>" +
                "1" + " ct = 0.0070547924 oz" + "</p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                resultCalc + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                resultData + "</table><p align = 'right'>" + data + "</p>" +
                "</div></body></html>";

        return html;
    }

    /**
     * Report for a carat source, with ct as the data row. The header factors 5000, 2267.96187 and
     * 141.747615 match kgToCt, lbToCt and ozToCt.
     */
    private String buildHtmlCt()
    {
        String resultCalc = "<tr><td>" + getResources().getString(R.string.weight_conv_kg) + "</td><td style ='width:35%;'>" + kgField.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.weight_conv_lb) + "</td><td style ='width:35%;'>" + lbField.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.weight_conv_oz) + "</td><td style ='width:35%;'>" + ozField.getText().toString() + "</td></tr>";
        String resultData = "<tr><td>" + getResources().getString(R.string.weight_conv_ct) + "</td><td style ='width:35%;'>" + ctField.getText().toString() + "</td></tr>";
        String style = loadReportText();
        String data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        String html = "<!doctype html>"
                + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" + style + "</style></head><body><div class='content'>" +
                "<p align='center'><i>" +
                getResources().getString(R.string.weight_conv_name) + "</i></p><p dir = 'ltr' style ='padding-left:8px;'>1" + " kg = 5000 ct" + "<br/>" + "1" + " lb = 2267.96187 ct" + "<br/>" +
                "1" + " oz = 141.747615 ct" + "</p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                resultCalc + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                resultData + "</table><p align = 'right'>" + data + "</p>" +
                "</div></body></html>";

        return html;
    }

    /**
     * Converts the kilogram text to pounds at 2.2046226218488 lb per kg; the kg watcher writes
     * this value into lbField. "1" gives 2.2046226218488 before formatting, and unparsable text
     * yields "".
     */
    private String getClipboardText()
    {
        double d;
        String result = "";

        try
        {
            d = Double.parseDouble(kgField.getText().toString());
        }
        catch (Exception e)
        {
            return result;
        }

        result = NumberFormatter.formatValue(d * 2.2046226218488, 4);

        return result;
    }

    // Marks only the field at the given index as the selected source field
    private void focusInputByTag(int tag)
    {
        // Each call clears the previous source flag, so a tag outside 0 to 3 leaves no flag set
        // and selectedIndex then reports 0.
        for (int i = 0; i < selectedFlags.length; i++)
        {
            selectedFlags[i] = i == tag;
        }
    }

    /**
     * Focuses the field for the index, places the cursor after its last character, and marks it as
     * the source. Any other index does nothing, leaving both focus and flags unchanged. Focus
     * matters because only the focused field's watcher spreads edits to the others.
     */
    private void focusField(int index)
    {
        switch (index)
        {
            case 0:
            {
                kgField.requestFocus();
                kgField.setSelection(kgField.getText().length());
                focusInputByTag(0);
                break;
            }
            case 1:
            {
                lbField.requestFocus();
                lbField.setSelection(lbField.getText().length());
                focusInputByTag(1);
                break;
            }
            case 2:
            {
                ozField.requestFocus();
                ozField.setSelection(ozField.getText().length());
                focusInputByTag(2);
                break;
            }
            case 3:
            {
                ctField.requestFocus();
                ctField.setSelection(ctField.getText().length());
                focusInputByTag(3);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.convert_weight;

        // Opened here so that prefs25 is ready before onStart restores values from it.
        prefs25 = getActivity().getSharedPreferences(getString(R.string.conv_weight_save_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A missing key falls back to "", which leaves the field empty. Each setText fires that
        // field's afterTextChanged, so the more button reflects the restored values.
        kgField.setText(prefs25.getString("kg", ""));
        lbField.setText(prefs25.getString("lb", ""));
        ozField.setText(prefs25.getString("oz", ""));
        ctField.setText(prefs25.getString("ct", ""));

        // Restores the focus and source flag saved as et_sel; when nothing was saved, index 0
        // focuses the kilogram field.
        focusField(prefs25.getInt("et_sel", 0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes))
            threePanes = true;

        View v = getView();
        assert v != null;
        Button buttClear = (Button) getView().findViewById(R.id.button_clear);
        // Empties all four fields and puts focus on kg. Each setText("") passes through
        // afterTextChanged, so the more button ends up disabled.
        buttClear.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                kgField.setText("");
                lbField.setText("");
                ozField.setText("");
                ctField.setText("");
                kgField.requestFocus();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Starts enabled, but the setText calls in onStart then run updateMoreEnabled, which
        // disables it unless all four restored values are non-empty.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the report HTML as datacalc and the converter title as app, whichever
                // route is taken.
                if (threePanes)
                {
                    CommentFragment newFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildCalcData());
                    args.putString("app", getResources().getString(R.string.weight_conv_name));
                    newFragment.setArguments(args);

                    // Replaces the content of the calculation_fragment container and adds the
                    // change to the back stack, so Back returns to the converter.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, newFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                else
                {
                    // Single-pane route: opens MainCalcActivity with catIndex 41 plus the same
                    // datacalc and app extras.
                    Intent myIntent = new Intent(getActivity(), MainCalcActivity.class);
                    myIntent.putExtra("catIndex", 41);
                    myIntent.putExtra("datacalc", buildCalcData());
                    myIntent.putExtra("app", getResources().getString(R.string.weight_conv_name));
                    startActivity(myIntent);
                }
            }
        });

        // moreButton is assigned above, before any watcher is attached, so updateMoreEnabled never
        // runs before the button exists.
        kgField = (ElMyEdit) getView().findViewById(R.id.et_wconvert_kg);
        // TYPE_NULL keeps the system soft keyboard from editing these fields; touch and focus
        // events go to the inherited keyTouchListener and focusListener.
        kgField.setInputType(InputType.TYPE_NULL);
        kgField.setOnTouchListener(keyTouchListener);
        kgField.setOnFocusChangeListener(focusListener);
        lbField = (ElMyEdit) getView().findViewById(R.id.et_wconvert_lb);
        lbField.setInputType(InputType.TYPE_NULL);
        lbField.setOnTouchListener(keyTouchListener);
        lbField.setOnFocusChangeListener(focusListener);
        ozField = (ElMyEdit) getView().findViewById(R.id.et_wconvert_oz);
        ozField.setInputType(InputType.TYPE_NULL);
        ozField.setOnTouchListener(keyTouchListener);
        ozField.setOnFocusChangeListener(focusListener);
        ctField = (ElMyEdit) getView().findViewById(R.id.et_wconvert_ct);
        ctField.setInputType(InputType.TYPE_NULL);
        ctField.setOnTouchListener(keyTouchListener);
        ctField.setOnFocusChangeListener(focusListener);

        kgField.setFilters(new InputFilter[]{new DecimalInputFilter()});
        lbField.setFilters(new InputFilter[]{new DecimalInputFilter()});
        ozField.setFilters(new InputFilter[]{new DecimalInputFilter()});
        ctField.setFilters(new InputFilter[]{new DecimalInputFilter()});

        kgField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
                // This guard stops the fields from converting back and forth. setText on the other
                // three fields fires their watchers too, but those fields are not focused, so they
                // skip conversion and only refresh the button. For example, typing "1" in kg
                // writes 2.2046226218488 into lb, and lb's watcher sees lbField unfocused and does
                // not call lbToKg.
                if (kgField.isFocused())
                {
                    lbField.setText(getClipboardText());
                    ozField.setText(kgToOz());
                    ctField.setText(kgToCt());
                    // Records kg as the source after the writes; buildCalcData and the saved
                    // et_sel use this to choose the report's input row.
                    focusInputByTag(0);
                }
            }

            @Override
            public void afterTextChanged(Editable text)
            {
                updateMoreEnabled();
            }
        });

        lbField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
                if (lbField.isFocused())
                {
                    // For "2" lb the raw values are 0.907184748 kg, 32 oz and 4535.92374 ct before
                    // formatting.
                    kgField.setText(lbToKg());
                    ozField.setText(lbToOz());
                    ctField.setText(lbToCt());
                    focusInputByTag(1);
                }
            }

            @Override
            public void afterTextChanged(Editable text)
            {
                updateMoreEnabled();
            }
        });

        ozField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
                if (ozField.isFocused())
                {
                    // For "4" oz the raw values are 0.1133980924 kg, 0.25 lb and 566.99046 ct.
                    kgField.setText(ozToKg());
                    lbField.setText(ozToLb());
                    ctField.setText(ozToCt());
                    focusInputByTag(2);
                }
            }

            @Override
            public void afterTextChanged(Editable text)
            {
                updateMoreEnabled();
            }
        });

        ctField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
                if (ctField.isFocused())
                {
                    // For "1000" ct the raw values are 0.2 kg, 0.44092452 lb and 7.0547924 oz.
                    kgField.setText(ctToKg());
                    lbField.setText(ctToLb());
                    ozField.setText(ctToOz());
                    focusInputByTag(3);
                }
            }

            @Override
            public void afterTextChanged(Editable text)
            {
                updateMoreEnabled();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the texts as shown, so computed fields keep their formatted values. et_sel comes
        // from selectedIndex, which is 0 when no flag was ever set. apply writes in the background
        // without blocking the pause.
        SharedPreferences.Editor editor = prefs25.edit();
        editor.putString("kg", kgField.getText().toString());
        editor.putString("lb", lbField.getText().toString());
        editor.putString("oz", ozField.getText().toString());
        editor.putString("ct", ctField.getText().toString());
        editor.putInt("et_sel", selectedIndex());
        editor.apply();
    }
}
