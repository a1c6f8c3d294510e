/*
 * Computes one of five quantities of an electromagnet from the other four, using F =
 * (n·i)²·μ0·S/(2·l²) with μ0 = 4π·10⁻⁷, where F is force, i is current, S is pole area, n is turns
 * and l is length. The calcSpinner position picks the unknown. setInputsForMode disables the
 * matching field, and calculate parses the enabled fields, converts them to SI units, solves, and
 * writes the answer both to the result label and into the disabled field. Every text change and
 * unit change re-runs calculate. Inputs and spinner positions are saved to SharedPreferences in
 * onPause and restored in onStart. buildReportHtml turns the current state into an HTML report,
 * which the more button shows in a CommentFragment or in MainCalcActivity.
 */
package buba.electric.mobileelectrician.cableloss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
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

public class ElMagnetFragment extends ElectricKeyboardFragment implements TextWatcher
{
    /**
     * The calcSpinner position (0 force, 1 current, 2 section, 3 turns, 4 length) selects the
     * branch taken in setInputsForMode, calculate and buildReportHtml. The four unit spinners also
     * set the unit of the result when their field is the output.
     */
    private ElMySpinner calcSpinner = null;
    private ElMySpinner currentUnitSpinner = null;
    private ElMySpinner sectionUnitSpinner = null;
    private ElMySpinner lengthUnitSpinner = null;
    private ElMySpinner forceUnitSpinner = null;
    private ElMyEdit currentEdit = null;
    private ElMyEdit lengthEdit = null;
    private ElMyEdit sectionEdit = null;
    private ElMyEdit turnsEdit = null;
    private ElMyEdit forceEdit = null;
    private TextView labelView = null;
    /**
     * resultView and errorBar are shown in turn: calculate shows resultView on success, and
     * getClipboardText shows errorBar instead.
     */
    private TextView resultView = null;
    private InputError errorBar;
    private boolean autoCalc = true; // false while calculate() writes its result into an input field
    private SharedPreferences prefs;
    private Button moreButton;
    private boolean threePane = false; // true for fragments visible alongside other fragments
    
    // Reset input state (fields to enable/disable) according to calculation option selected in spinner
    private void setInputsForMode(int mode, boolean setMode)
    {
        if(setMode)
        {
            switch(mode)
            {
                case 0: // findForce
                    labelView.setText(getResources().getString(R.string.magnet_force));
                    forceEdit.setEnabled(false);
                    forceEdit.setFocusable(false);
                    forceEdit.setFocusableInTouchMode(false);
                    forceUnitSpinner.setEnabled(false);
                    currentEdit.setEnabled(true);
                    currentEdit.setFocusable(true);
                    currentEdit.setFocusableInTouchMode(true);
                    currentUnitSpinner.setEnabled(true);
                    sectionEdit.setEnabled(true);
                    sectionEdit.setFocusable(true);
                    sectionEdit.setFocusableInTouchMode(true);
                    sectionUnitSpinner.setEnabled(true);
                    lengthEdit.setEnabled(true);
                    lengthEdit.setFocusable(true);
                    lengthEdit.setFocusableInTouchMode(true);
                    lengthUnitSpinner.setEnabled(true);
                    turnsEdit.setEnabled(true);
                    turnsEdit.setFocusable(true);
                    turnsEdit.setFocusableInTouchMode(true);
                    break;
                case 1: // findCurrent
                    labelView.setText(getResources().getString(R.string.current_label));
                    forceEdit.setEnabled(true);
                    forceEdit.setFocusable(true);
                    forceEdit.setFocusableInTouchMode(true);
                    forceUnitSpinner.setEnabled(true);
                    currentEdit.setEnabled(false);
                    currentEdit.setFocusable(false);
                    currentEdit.setFocusableInTouchMode(false);
                    currentUnitSpinner.setEnabled(false);
                    sectionEdit.setEnabled(true);
                    sectionEdit.setFocusable(true);
                    sectionEdit.setFocusableInTouchMode(true);
                    sectionUnitSpinner.setEnabled(true);
                    lengthEdit.setEnabled(true);
                    lengthEdit.setFocusable(true);
                    lengthEdit.setFocusableInTouchMode(true);
                    lengthUnitSpinner.setEnabled(true);
                    turnsEdit.setEnabled(true);
                    turnsEdit.setFocusable(true);
                    turnsEdit.setFocusableInTouchMode(true);
                    break;
                case 2: // findSection
                    labelView.setText(getResources().getString(R.string.section_label));
                    forceEdit.setEnabled(true);
                    forceEdit.setFocusable(true);
                    forceEdit.setFocusableInTouchMode(true);
                    forceUnitSpinner.setEnabled(true);
                    currentEdit.setEnabled(true);
                    currentEdit.setFocusable(true);
                    currentEdit.setFocusableInTouchMode(true);
                    currentUnitSpinner.setEnabled(true);
                    sectionEdit.setEnabled(false);
                    sectionEdit.setFocusable(false);
                    sectionEdit.setFocusableInTouchMode(false);
                    sectionUnitSpinner.setEnabled(false);
                    lengthEdit.setEnabled(true);
                    lengthEdit.setFocusable(true);
                    lengthEdit.setFocusableInTouchMode(true);
                    lengthUnitSpinner.setEnabled(true);
                    turnsEdit.setEnabled(true);
                    turnsEdit.setFocusable(true);
                    turnsEdit.setFocusableInTouchMode(true);
                    break;
                case 3: // findTurns
                    labelView.setText(getResources().getString(R.string.magnet_turns));
                    forceEdit.setEnabled(true);
                    forceEdit.setFocusable(true);
                    forceEdit.setFocusableInTouchMode(true);
                    forceUnitSpinner.setEnabled(true);
                    currentEdit.setEnabled(true);
                    currentEdit.setFocusable(true);
                    currentEdit.setFocusableInTouchMode(true);
                    currentUnitSpinner.setEnabled(true);
                    sectionEdit.setEnabled(true);
                    sectionEdit.setFocusable(true);
                    sectionEdit.setFocusableInTouchMode(true);
                    sectionUnitSpinner.setEnabled(true);
                    lengthEdit.setEnabled(true);
                    lengthEdit.setFocusable(true);
                    lengthEdit.setFocusableInTouchMode(true);
                    lengthUnitSpinner.setEnabled(true);
	                turnsEdit.setEnabled(false);
	                turnsEdit.setFocusable(false);
	                turnsEdit.setFocusableInTouchMode(false);
                    break;
                case 4: // findLen
                    labelView.setText(getResources().getString(R.string.magnet_len));
                    forceEdit.setEnabled(true);
                    forceEdit.setFocusable(true);
                    forceEdit.setFocusableInTouchMode(true);
                    forceUnitSpinner.setEnabled(true);
                    currentEdit.setEnabled(true);
                    currentEdit.setFocusable(true);
                    currentEdit.setFocusableInTouchMode(true);
                    currentUnitSpinner.setEnabled(true);
                    sectionEdit.setEnabled(true);
                    sectionEdit.setFocusable(true);
                    sectionEdit.setFocusableInTouchMode(true);
                    sectionUnitSpinner.setEnabled(true);
                    lengthEdit.setEnabled(false);
                    lengthEdit.setFocusable(false);
                    lengthEdit.setFocusableInTouchMode(false);
                    lengthUnitSpinner.setEnabled(false);
	                turnsEdit.setEnabled(true);
	                turnsEdit.setFocusable(true);
	                turnsEdit.setFocusableInTouchMode(true);
	                break;
                default:
                    break;
            }
        }
    }
  
    /**
     * Does nothing unless setHyp is true. Only enabled fields are parsed, so the output field,
     * which still holds the last result, is ignored. Any parse failure or zero-valued input sends
     * the view to the error state; otherwise the answer is written to resultView and into the
     * output field, and moreButton is enabled.
     */
    private void calculate(boolean setHyp)
    {
        if(setHyp)
        {
            double f = 0;
            double l = 0;
            double i = 0;
            double s = 0;
            double num = 0;
            // Equals lengthUnitSpinner's position; used below to convert an entered length to
            // metres.
            int SpLen_pos = lengthUnitSpinner.getSelectedItemPosition();
            
            // An empty enabled field makes Double.parseDouble throw NumberFormatException. That
            // lands in the catch, which shows the error state and skips the calculation.
            try 
            {
                if(forceEdit.isEnabled()) f = Double.parseDouble(forceEdit.getText().toString());
                if(currentEdit.isEnabled()) i = Double.parseDouble(currentEdit.getText().toString());
                if(lengthEdit.isEnabled()) l = Double.parseDouble(lengthEdit.getText().toString());
                if(sectionEdit.isEnabled()) s = Double.parseDouble(sectionEdit.getText().toString());
                if(turnsEdit.isEnabled()) num = Double.parseDouble(turnsEdit.getText().toString()); // number of turns
            }		
            catch(Exception e)
            {
                getClipboardText();
                return;
            }
            // A zero in any enabled input would put a zero in a divisor or give a zero result, so
            // it is treated as incomplete input and only the error state is shown.
            if(((i == 0)&&(currentEdit.isEnabled()))||((l == 0)&&(lengthEdit.isEnabled()))||((s == 0)&&(sectionEdit.isEnabled()))||((num == 0)&&(turnsEdit.isEnabled()))||((f == 0)&&(forceEdit.isEnabled()))) 
            {
                getClipboardText();
            }
            else 
            {
	            double result;
	            // μ0 ≈ 1.2566e-6 in SI units; all inputs are converted to newtons, amperes, square
	            // metres and metres before the formulas below use it.
	            double mu0 = 4 * Math.PI * Math.pow(10,-7);
	            // Example: 1 kgf becomes 1 / 0.1019716212978 ≈ 9.80665 N.
	            if(forceEdit.isEnabled() && forceUnitSpinner.getSelectedItemPosition() == 1) f /= 0.1019716212978; // convert from kgf to newtons
	            if(currentEdit.isEnabled() && currentUnitSpinner.getSelectedItemPosition() == 1) i /= 1000; // convert from mA to A
	            if(sectionEdit.isEnabled())
	            {
	            	// Example: 5 cm² becomes 5 / 10000 = 0.0005 m², and 5 mm² becomes 0.000005 m².
	            	if(sectionUnitSpinner.getSelectedItemPosition() == 1) s /= 10000; // convert from cm^2 to m^2
	            	else if(sectionUnitSpinner.getSelectedItemPosition() == 2) s /= 1000000; // convert from mm^2 to m^2
	            }
	            if(lengthEdit.isEnabled())
	            {
	            	if(SpLen_pos == 1) l /= 100; // convert from cm to meters
	            	else if(SpLen_pos == 2) l /= 1000; // convert from mm to meters
	            }
                // Each branch solves for the disabled quantity. It converts the SI result back
                // into the unit selected on that quantity's spinner, which the user cannot change
                // while it is disabled.
                switch(calcSpinner.getSelectedItemPosition())
                {
                    case 0: // findForce
                        // Example: n = 100, i = 1 A, S = 1 cm² = 1e-4 m², l = 1 cm = 0.01 m gives
                        // 10000 · 1.2566e-6 · 1e-4 / (2 · 1e-4) ≈ 0.00628 N.
                        result = Math.pow((num * i),2) * mu0 * s / (2 * Math.pow(l,2));
                        String fu = " " + forceUnitSpinner.getSelectedItem().toString();
                        if(forceUnitSpinner.getSelectedItemPosition() == 1) result *= 0.1019716212978; // convert from newtons to kgf
	                    String res = NumberFormatter.formatValue(result,3);
                        resultView.setText(res.concat(fu));
                        // Clearing autoCalc before setText stops onTextChanged from re-entering
                        // calculate when the result is written into the output field.
                        autoCalc = false;
                        forceEdit.setText(res);
                        break;
                    case 1: // findCurrent
                        // Inverse of the force formula. Example: F ≈ 0.006283 N, l = 0.01 m, S =
                        // 1e-4 m², n = 100 gives √(2 · 0.006283 · 1e-4 / 1.2566e-6 / 1e-4) / 100 =
                        // √10000 / 100 = 1 A.
                        result = Math.sqrt(2 * f * Math.pow(l,2) / mu0 / s) / num;
                        String iu = " " + currentUnitSpinner.getSelectedItem().toString();
                        if(currentUnitSpinner.getSelectedItemPosition() == 1) result *= 1000; // convert from A to mA
	                    res = NumberFormatter.formatValue(result,2);
                        resultView.setText(res.concat(iu));
                        autoCalc = false;
                        currentEdit.setText(res);
                        break;
                    case 2: // findSection
                        // Example with F ≈ 0.006283 N, l = 0.01 m, n = 100, i = 1 A: 0.006283 · 2
                        // · 1e-4 / (1.2566e-6 · 10000) = 1e-4 m², which is 1 cm² if that unit is
                        // selected.
                        result = f * 2 * Math.pow(l,2) / (mu0 * Math.pow((num * i),2));
                        String su = " " + sectionUnitSpinner.getSelectedItem().toString();
                        if(sectionUnitSpinner.getSelectedItemPosition() == 1) result *= 10000; // convert from m^2 to cm^2
                        else if(sectionUnitSpinner.getSelectedItemPosition() == 2) result *= 1000000; // convert from m^2 to mm^2
	                    res = NumberFormatter.formatValue(result,2);
                        resultView.setText(res.concat(su));
                        autoCalc = false;
                        sectionEdit.setText(res);
                        break;
                    case 3: // findTurns
                        // Turns are formatted with zero decimals and shown without a unit, since
                        // the turns field has no unit spinner.
                        result = Math.sqrt(2 * Math.pow(l,2) * f / mu0 / s) / i;
	                    res = NumberFormatter.formatValue(result,0);
                        resultView.setText(res);
                        autoCalc = false;
                        turnsEdit.setText(res);
                        break;
                    case 4: // findLen
                        // Example: i = 1 A, n = 100, S = 1e-4 m², F ≈ 0.006283 N gives √(10000 ·
                        // 1.2566e-6 · 1e-4 / 0.006283 / 2) = √1e-4 = 0.01 m, shown as 1 cm or 10
                        // mm depending on the spinner.
                        result = Math.sqrt(Math.pow((i*num),2)*mu0*s/f/2);
                        String le = " " + lengthUnitSpinner.getSelectedItem().toString();
                        if(lengthUnitSpinner.getSelectedItemPosition() == 1) result *= 100; // convert from meters to cm
	                    if(lengthUnitSpinner.getSelectedItemPosition() == 2) result *= 1000; // convert from meters to mm
	                    res = NumberFormatter.formatValue(result,3);
                        resultView.setText(res.concat(le));
                        autoCalc = false;
                        lengthEdit.setText(res);
                        break;
                    default:
                        break;
                }
                // Reached on every non-error path, including a calcSpinner position outside 0–4,
                // where nothing is computed.
                errorBar.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                // autoCalc is restored so later edits by the user trigger recalculation again.
                autoCalc = true;
                moreButton.setEnabled(true);
            }
        }
    }
    
    /**
     * Builds the report from the texts now shown on screen, not from parsed numbers, so it
     * reflects whatever the last calculate or error state left in the views. It needs getView() to
     * be non-null for the layout-direction check.
     */
    private String buildReportHtml()
    {
	    final Resources res = getResources();
        final String div_div = " colspan = 2 ";
        final String tag_td = "</td>";
		// The single result row pairs the mode label with the result text, which already includes
		// its unit.
		String dt_row = "<tr><td>" + labelView.getText().toString() + tag_td + "<td style =\'width:35%;\'>" + resultView.getText().toString() + tag_td + "</tr>";
	    // The force formula is the default; the switch below replaces it for the other four modes.
	    String formula =  "<p dir = 'ltr' style =\'padding-left:8px;\'>F = ((n * i)\u00B2 * k * s) / (2 * l\u00B2)<br />k = 4 * pi * 10^-7 (a constant)</p>";
		
	    final String calc_app = res.getString(R.string.magnet_name);
	    final String result_app = labelView.getText().toString();
	    // Each input string joins the field text with its spinner's unit label, except turns,
	    // which has no unit.
	    final String inp_f = forceEdit.getText().toString() + " " + forceUnitSpinner.getSelectedItem().toString();
	    final String inp_i = currentEdit.getText().toString() + " " + currentUnitSpinner.getSelectedItem().toString();
	    final String inp_s = sectionEdit.getText().toString() + " " + sectionUnitSpinner.getSelectedItem().toString();
	    final String inp_num = turnsEdit.getText().toString();
	    final String inp_l = lengthEdit.getText().toString() + " " + lengthUnitSpinner.getSelectedItem().toString();
	    String row_f = "";
	    String row_i = "";
	    String row_s = "";
	    String row_num = "";
	    String row_l = "";
    
	    // In each case the row for the unknown quantity stays empty, so the data table lists only
	    // the four inputs. With no matching case, every row is empty and the force formula stays.
	    switch(calcSpinner.getSelectedItemPosition())
	    {
	    	case 0:// findForce
	    		row_i = "<tr><td>" + res.getString(R.string.current_label) + tag_td + "<td style =\'width:35%;\'>" + inp_i + tag_td + "</tr>";
	    		row_s = "<tr><td>" + res.getString(R.string.magnet_area) + tag_td + "<td style =\'width:35%;\'>" + inp_s + tag_td + "</tr>";
	    		row_num = "<tr><td>" + res.getString(R.string.magnet_turns) + tag_td + "<td style =\'width:35%;\'>" + inp_num + tag_td + "</tr>";
	    		row_l = "<tr><td>" + res.getString(R.string.magnet_len) + tag_td + "<td style =\'width:35%;\'>" + inp_l + tag_td + "</tr>";
	    		break;
	    	case 1: // findCurrent
	    		formula = "<p dir = 'ltr' style =\'padding-left:8px;\'>I = \u221A(2 * l\u00B2 * f / k / s ) / n<br />k = 4 * pi * 10^-7 (a constant)</p>";
	    		row_f = "<tr><td>" + res.getString(R.string.magnet_force) + tag_td + "<td style =\'width:35%;\'>" + inp_f + tag_td + "</tr>";
	    		row_s = "<tr><td>" + res.getString(R.string.magnet_area) + tag_td + "<td style =\'width:35%;\'>" + inp_s + tag_td + "</tr>";
	    		row_num = "<tr><td>" + res.getString(R.string.magnet_turns) + tag_td + "<td style =\'width:35%;\'>" + inp_num + tag_td + "</tr>";
	    		row_l = "<tr><td>" + res.getString(R.string.magnet_len) + tag_td + "<td style =\'width:35%;\'>" + inp_l + tag_td + "</tr>";
	    		break;
	    	case 2: // findSection
	    		formula = "<p dir = 'ltr' style =\'padding-left:8px;\'>S = (2 * l\u00B2 * f) / ((n * i)\u00B2 * k)<br />k = 4 * pi * 10^-7 (a constant)</p>";
	    		row_f = "<tr><td>" + res.getString(R.string.magnet_force) + tag_td + "<td style =\'width:35%;\'>" + inp_f + tag_td + "</tr>";
	    		row_i = "<tr><td>" + res.getString(R.string.current_label) + tag_td + "<td style =\'width:35%;\'>" + inp_i + tag_td + "</tr>";
	    		row_num = "<tr><td>" + res.getString(R.string.magnet_turns) + tag_td + "<td style =\'width:35%;\'>" + inp_num + tag_td + "</tr>";
	    		row_l = "<tr><td>" + res.getString(R.string.magnet_len) + tag_td + "<td style =\'width:35%;\'>" + inp_l + tag_td + "</tr>";
	    		break;
	    	case 3: // findTurns
	    		formula = "<p dir = 'ltr' style =\'padding-left:8px;\'>n = \u221A(2 * l\u00B2 * f / k / s) / i<br />k = 4 * pi * 10^-7 (a constant)</p>";
	    		row_f = "<tr><td>" + res.getString(R.string.magnet_force) + tag_td + "<td style =\'width:35%;\'>" + inp_f + tag_td + "</tr>";
	    		row_i = "<tr><td>" + res.getString(R.string.current_label) + tag_td + "<td style =\'width:35%;\'>" + inp_i + tag_td + "</tr>";
	    		row_s = "<tr><td>" + res.getString(R.string.magnet_area) + tag_td + "<td style =\'width:35%;\'>" + inp_s + tag_td + "</tr>";
	    		row_l = "<tr><td>" + res.getString(R.string.magnet_len) + tag_td + "<td style =\'width:35%;\'>" + inp_l + tag_td + "</tr>";
	    		break;
	    	case 4: // findLen
	    		formula = "<p dir = 'ltr' style =\'padding-left:8px;\'>L = \u221A(((n * i)\u00B2 * k * s / f) / 2)<br />k = 4 * pi * 10^-7 (a constant)</p>";
	    		row_f = "<tr><td>" + res.getString(R.string.magnet_force) + tag_td + "<td style =\'width:35%;\'>" + inp_f + tag_td + "</tr>";
	    		row_i = "<tr><td>" + res.getString(R.string.current_label) + tag_td + "<td style =\'width:35%;\'>" + inp_i + tag_td + "</tr>";
	    		row_s = "<tr><td>" + res.getString(R.string.magnet_area) + tag_td + "<td style =\'width:35%;\'>" + inp_s + tag_td + "</tr>";
	    		row_num = "<tr><td>" + res.getString(R.string.magnet_turns) + tag_td + "<td style =\'width:35%;\'>" + inp_num + tag_td + "</tr>";
	    		break;
	    }
	    
        // The text from loadReportText is placed inside the style element of the report head.
        final String styleData = loadReportText();
        final String dateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        final String localeTagStart;
        // A layout direction of 1 is ViewCompat's right-to-left value; in that case an extra HTML
        // tag with dir='rtl' is put in front of the document.
        if(android.support.v4.view.ViewCompat.getLayoutDirection(getView()) == 1) {
			localeTagStart = "<HTML dir='rtl'>";
		} else {
			localeTagStart = "";
		}
	    // The report is assembled in this order: app name and mode label, formula, result table,
	    // input table, and the current date and time right-aligned at the end.
	    return  "<!doctype html>" +
			    localeTagStart +
				"<html class=\'no-js\' lang=\'ru\'><head>" +
				" <meta charset=\'utf-8\'>" +
				"<meta name=\'viewport\' content=\'width=device-width, initial-scale=1.0\'>" +
				"<meta name=\'author\' content=\'\'>" +
				"<style type=\'text/css\'>" +
				styleData +
				"</style></head><body>" +
				"<div class=\'content\'>" +
				"<p align=\'center\'><i>" +
				calc_app.concat("</i><br /><u>").concat(result_app) + "</u></p>" + formula +
				"<table width=100%><tr><th " + div_div + ">" + res.getString(R.string.res_calc_label) + "</th></tr>" + dt_row +
				"</table><p></p><table width=100%><tr><th " + div_div + ">" + res.getString(R.string.res_data_label) + "</th></tr>" +
				row_f + row_i + row_s + row_num + row_l +
				"</table><p align = 'right'>" + dateTimeString + "</p>" +
				"</div></body></html>";
    }

    /**
     * Shows the error state: empties and hides the result, shows errorBar, and hands it to the
     * inherited collectFlags. Used for parse failures, zero inputs, an empty or lone "." field,
     * and the clear button.
     */
    private void getClipboardText()
    {
        resultView.setText("");
        resultView.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
	    collectFlags(errorBar);

        // Disabling moreButton keeps a report from being built while no valid result is shown.
        moreButton.setEnabled(false);
    }

    /**
     * Sets the inherited layoutId and opens a private preferences file named by a string resource;
     * onStart reads it and onPause writes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.other_elmagnet;
        prefs = getActivity().getSharedPreferences(getString(R.string.magnet_save_name), Context.MODE_PRIVATE);
    }

    /**
     * Empty because TextWatcher requires it; all handling is in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s)
    {

    }

    /**
     * Empty for the same reason as afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    /**
     * Restores the five texts and five spinner positions saved by onPause, using the same keys.
     * The setText and setSelection calls fire listeners that pass the inherited edited flag, which
     * onPause left false, so those calls compute nothing. The explicit setInputsForMode and
     * calculate calls at the end then apply the restored state once.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        forceEdit.setText(prefs.getString("f", ""));
        currentEdit.setText(prefs.getString("i", ""));
        lengthEdit.setText(prefs.getString("l", ""));
        sectionEdit.setText(prefs.getString("s", ""));
        turnsEdit.setText(prefs.getString("num", ""));

        // A missing key yields position 0, the first unit of each spinner and the force mode.
        forceUnitSpinner.setSelection(prefs.getInt("edf", 0));
        currentUnitSpinner.setSelection(prefs.getInt("edi", 0));
        sectionUnitSpinner.setSelection(prefs.getInt("eds", 0));
        lengthUnitSpinner.setSelection(prefs.getInt("edl", 0));
        calcSpinner.setSelection(prefs.getInt("sel", 0));

        // Called directly with true because the calcSpinner listener passes edited, which is false
        // here, and would leave the field states unchanged.
        setInputsForMode(prefs.getInt("sel", 0), true);
        calculate(true);
    }

    /**
     * Wires up every view and listener. calculate and getClipboardText use fields assigned here,
     * so they must not run before this method, and onStart runs after it in the fragment
     * lifecycle.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // has_three_panes is a boolean resource; when true, the report opens in a fragment beside
        // the others instead of a new activity.
        if (getResources().getBoolean(R.bool.has_three_panes)) threePane = true;

        // clear edit fields on button
        assert getView() != null;
        ((Button)getView().findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With edited false, the setText and setSelection calls below do not run
                // calculations. Clearing the fields still reaches getClipboardText through
                // onTextChanged.
                edited = false;
                currentEdit.setText("");
                lengthEdit.setText("");
                sectionEdit.setText("");
                forceEdit.setText("");
                turnsEdit.setText("");
                calcSpinner.setSelection(0);
                forceUnitSpinner.setSelection(0);
                currentUnitSpinner.setSelection(0);
                sectionUnitSpinner.setSelection(0);
                lengthUnitSpinner.setSelection(0);
                // Force mode is applied directly because the calcSpinner listener would see edited
                // false and change nothing.
                setInputsForMode(0, true);
                currentEdit.requestFocus();
                // Leaves the view in the error state, since every input is now empty.
                getClipboardText();
		}
        });

        // copy formatted data calculation to comments view
        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Starts enabled; getClipboardText or a successful calculate updates it from onStart
        // onward.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Both paths pass the same two values: the report HTML under "datacalc" and the
            	// calculator name under "app".
            	if(threePane)
                {
                    CommentFragment comment = new CommentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("datacalc", buildReportHtml());
                    bundle.putString("app", getResources().getString(R.string.magnet_name));
                    
                    comment.setArguments(bundle);
                    
                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, comment);
                    // Adding the transaction to the back stack lets Back return from the comment
                    // view to this calculator.
                    transaction.addToBackStack((String) null);
                    transaction.commit();
            	}
            	else
            	{
	                // On single-pane layouts a new MainCalcActivity is started with the extras
	                // catIndex, datacalc and app.
	                Intent intent = new Intent(getActivity(), MainCalcActivity.class);
	                intent.putExtra("catIndex", 41);
	                intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.magnet_name));
	                startActivity(intent);
            	}
            }
        });

        // labelView shows the name of the quantity being solved; setInputsForMode sets its text.
        labelView = (TextView) getView().findViewById(R.id.magnet_label);
        resultView = (TextView) getView().findViewById(R.id.magnet_result);
	    errorBar = (InputError)getView().findViewById(R.id.errBar);

        // Each input field follows the same setup: no system input type, the inherited touch and
        // focus listeners, and this fragment as its TextWatcher.
        forceEdit = (ElMyEdit) getView().findViewById(R.id.et_magnet_0);
        // TYPE_NULL stops the system soft keyboard from opening when the field is focused.
        forceEdit.setInputType(InputType.TYPE_NULL);
        forceEdit.setOnTouchListener(keyTouchListener);
        forceEdit.setOnFocusChangeListener(focusListener);
        forceEdit.addTextChangedListener(this);
        currentEdit = (ElMyEdit) getView().findViewById(R.id.et_magnet_1);
        currentEdit.setInputType(InputType.TYPE_NULL);
        currentEdit.setOnTouchListener(keyTouchListener);
        currentEdit.setOnFocusChangeListener(focusListener);
        currentEdit.addTextChangedListener(this);
        sectionEdit = (ElMyEdit) getView().findViewById(R.id.et_magnet_2);
        sectionEdit.setInputType(InputType.TYPE_NULL);
        sectionEdit.setOnTouchListener(keyTouchListener);
        sectionEdit.setOnFocusChangeListener(focusListener);
        sectionEdit.addTextChangedListener(this);
        turnsEdit = (ElMyEdit) getView().findViewById(R.id.et_magnet_3);
        turnsEdit.setInputType(InputType.TYPE_NULL);
        turnsEdit.setOnTouchListener(keyTouchListener);
        turnsEdit.setOnFocusChangeListener(focusListener);
        turnsEdit.addTextChangedListener(this);
        lengthEdit = (ElMyEdit) getView().findViewById(R.id.et_magnet_4);
        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        lengthEdit.addTextChangedListener(this);

        // Each field gets its own DecimalInputFilter2 instance, which replaces any filters set
        // before.
        forceEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });
        currentEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });
        sectionEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });
        turnsEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });
        lengthEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        // setup calculation option spinner, set onSelected listener to reset input fields appropriately
        calcSpinner = (ElMySpinner) getView().findViewById(R.id.magnet_select);
        ArrayAdapter<String> dataAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.magnet_select));
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // consumeTouchListener is inherited and is set on this spinner and on each unit spinner
        // below.
        calcSpinner.setOnTouchListener(consumeTouchListener);
        calcSpinner.setAdapter(dataAdapter);
        // A change of mode resets the field states and recalculates, but only while edited is
        // true; otherwise both calls do nothing.
        calcSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
            	// set necessary inputs for selected calculation
                setInputsForMode(position, edited);

                // force calculation update
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // setup force units spinner
        forceUnitSpinner = (ElMySpinner) getView().findViewById(R.id.sp_magnet_ed_f);
        ArrayAdapter<String> dataAdapter2 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.magnet_force));
        dataAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        forceUnitSpinner.setOnTouchListener(consumeTouchListener);
        forceUnitSpinner.setAdapter(dataAdapter2);
        // Recalculates on a unit change so the result matches the new unit; skipped while edited
        // is false.
        forceUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // setup current units spinner
        currentUnitSpinner = (ElMySpinner) getView().findViewById(R.id.sp_magnet_ed_i);
        ArrayAdapter<String> dataAdapter3 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.magnet_current));
        dataAdapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
        currentUnitSpinner.setOnTouchListener(consumeTouchListener);
        currentUnitSpinner.setAdapter(dataAdapter3);
        // Same as the force unit listener: recalculates with the current edited flag.
        currentUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // setup section units spinner
        sectionUnitSpinner = (ElMySpinner) getView().findViewById(R.id.sp_magnet_ed_s);
        ArrayAdapter<String> dataAdapter4 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.magnet_section));
        dataAdapter4.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    sectionUnitSpinner.setOnTouchListener(consumeTouchListener);
        sectionUnitSpinner.setAdapter(dataAdapter4);
        // Same as the force unit listener: recalculates with the current edited flag.
        sectionUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // setup length units spinner
        lengthUnitSpinner = (ElMySpinner) getView().findViewById(R.id.sp_magnet_ed_l);
        ArrayAdapter<String> dataAdapter5 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.magnet_len));
        dataAdapter5.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    lengthUnitSpinner.setOnTouchListener(consumeTouchListener);
        lengthUnitSpinner.setAdapter(dataAdapter5);
        // Same as the force unit listener: recalculates with the current edited flag.
        lengthUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

    }

    /**
     * Runs for all five fields, including when calculate writes a result into the output field.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // An empty field or a lone "." cannot be parsed, so the error state is shown right away,
        // whatever edited is.
        if(s.toString().equals("") || s.toString().equals("."))
        {
            getClipboardText();
        }
        else
        {
            // autoCalc is false only while calculate writes its own result, which prevents
            // recursive recalculation.
            if (autoCalc) calculate(edited);
        }
    }

    // save current input state
    @Override
    public void onPause()
    {
        // Saves each field's text and spinner position under the keys onStart reads.
        super.onPause();
        // Resetting edited makes the setText and setSelection calls during the next onStart skip
        // calculation.
        edited = false;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("f", forceEdit.getText().toString());
        ed.putString("i", currentEdit.getText().toString());
        ed.putString("l", lengthEdit.getText().toString());
        ed.putString("s", sectionEdit.getText().toString());
        ed.putString("num", turnsEdit.getText().toString());
        ed.putInt("sel", calcSpinner.getSelectedItemPosition());
        ed.putInt("edf", forceUnitSpinner.getSelectedItemPosition());
        ed.putInt("edi", currentUnitSpinner.getSelectedItemPosition());
        ed.putInt("eds", sectionUnitSpinner.getSelectedItemPosition());
        ed.putInt("edl", lengthUnitSpinner.getSelectedItemPosition());

        // apply() commits the edits to memory at once and writes them to disk in the background.
        ed.apply();
    }
}
