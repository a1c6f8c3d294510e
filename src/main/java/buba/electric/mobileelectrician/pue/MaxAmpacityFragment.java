/*
 * Computes the largest current a chosen wire or cable section may carry over a given line length,
 * and the power that current delivers, from inputs on an Android screen. The spinner and text
 * listeners lead into recalculate, or into showError for empty text. recalculate takes the smaller
 * of a voltage-drop-limited current and a table rating scaled by grouping, temperature and user
 * factors, then writes the current and power views. It also leaves the grouping and temperature
 * factors and a short-circuit value in fields that buildReport later reads to build an HTML report
 * for the details screen. onStart restores the inputs from a private preference file and forces
 * one calculation; onPause writes them back under the same keys.
 */
package buba.electric.mobileelectrician.pue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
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
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Views are bound in onActivityCreated, so the fields holding them stay null until then; onStart,
 * which Android calls afterwards, is the first lifecycle method here that reads them.
 */
public class MaxAmpacityFragment extends ElectricKeyboardFragment implements TextWatcher {
	private boolean threePanes = false;
	private ElMySpinner  matSpinner = null;
	private ElMySpinner  whoSpinner = null;
	private ElMySpinner  tempSpinner = null;
	private ElMySpinner  sortSpinner = null;
	private ElMySpinner  sectionSpinner = null;
	private ElMySpinner  lengthUnitSpinner = null;
	private ElMySpinner  dropUnitSpinner = null;
	private ElMyEdit	cosEdit = null;
	private ElMyEdit	lengthEdit = null;
	private ElMyEdit	dropEdit = null;
	private ElMyEdit	voltageEdit = null;
	private ElMyEdit	countEdit = null;
	private ElMyEdit	userFactorEdit = null;
	private TextView	currentView=null;
	private TextView	powerView=null;
	private TextView	ambientLabel=null;
	private InputError	errorBar=null;
	private Button		moreButton=null;
	/**
	 * Supplies the section lists, ambient and proximity factors, table ratings and the standard
	 * section list used to fill the section spinner.
	 */
	private WireTable 	cableData = new WireTable();
	/**
	 * Replaced with a new instance in onStart; used for the drop, power, diameter and
	 * short-circuit formulas.
	 */
	private NumberFormatter calc = new NumberFormatter();
    private ArrayAdapter<String> sectionAdapter=null;
	private SharedPreferences defaultPrefs, savedPrefs;
	/**
	 * Set by each successful recalculate and read by buildReport; while it is 0 the report's
	 * minimum short-circuit cell is left blank.
	 */
	private double	shortCircuitCurrent = 0;
	/**
	 * tempFactor and groupFactor keep the factors of the last successful recalculate, so the
	 * report prints the same values the result used; both start at 1.0.
	 */
	private double tempFactor=1.0;
	private double groupFactor=1.0;

	
	/**
	 * Returns the power for the given current through NumberFormatter: sort 0 uses the three-phase
	 * formula, every other sort the single-phase one, with 1.0 passed to both. recalculate shows
	 * the result as the kW/kVA figure.
	 */
	private double computeCurrent(Double current, double voltage, double cos, int sort){
		double i = 0;
		switch (sort) {
		case 0:
			i = calc.threePhasePowerFromCurrent(current, cos, 1.0, voltage);
			break;
		default:
			i =calc.powerFromCurrent(current, cos, 1.0, voltage);
			break;
		}
		return i; 
	}



	// refresh list of wire or cable sections
	private void updateSections(int who, int mat, boolean runflag){
		// With runflag false nothing happens, so listeners passing edited do no work while it is
		// cleared. The current section is read before the adapter is cleared, because afterwards
		// the spinner no longer holds it; the new list keeps that section selected when it holds
		// exactly the same value, e.g. 2.5 selected and a new list of 1.5, 2.5, 4 selects index 1.
		if (runflag) {
            double cable = getClipboardText();
			int curr = 0;
			double[] sections = cableData.getSectionsByType(who, mat);
			// The list is rebuilt only when the adapter already holds items; onActivityCreated
			// fills it with the standard sections first.
			if (sectionAdapter.getCount()!= 0){
				sectionAdapter.clear();
				for(int i=0; i<sections.length; i++){
					if (sections[i] == cable) {
						curr=i;
					}
					// Each item shows the area, then the diameter from calc.diameterFromArea, each
					// to two places; getClipboardText and buildReport both depend on this exact
					// text layout.
					sectionAdapter.add(
                            NumberFormatter.formatValue(sections[i], 2)+
                            " mm\u00b2 | "+
                            NumberFormatter.formatValue(calc.diameterFromArea(sections[i]), 2) +
                            " mm");
				}
			}
			// curr stays 0 when the adapter was empty or no entry matched, so the first section is
			// then selected.
			sectionSpinner.setSelection(curr);
		}
	}

	/**
	 * Does nothing unless runflag is true; listeners pass the inherited edited flag, while onStart
	 * passes true to force a result. On unparsable or zero input it calls showError and returns
	 * before any factor field is changed.
	 */
	private void recalculate(boolean runflag){

		if (runflag) {
            // count stays 3 when countEdit is disabled, which the assembly spinner does for every
            // position outside 1 to 5 after writing 3 into it.
            double count = 3;
			double maxCurrent=0;
			double maxPower=0;
			double phaseFactor=1.0;
            double voltage;
            double cos;
            double drop;
            double length;
			
			// Any parse failure, including an empty field, lands in the catch and shows the error
			// bar instead of a result.
			try {// try parse user's editline input
                voltage = Double.parseDouble( voltageEdit.getText().toString());
                cos = Double.parseDouble( cosEdit.getText().toString());
                drop = Double.parseDouble( dropEdit.getText().toString());
                length = Double.parseDouble( lengthEdit.getText().toString());
				if (countEdit.isEnabled()){
                    count = Double.parseDouble(countEdit.getText().toString());
				}
			} catch (Exception ex) {
				showError();
				return;
			}
			// Zero values and a non-positive count are rejected the same way as unparsable text.
			if (voltage == 0||cos==0||drop==0||length==0||count<=0) {
				showError();
				return;
			}


			// An empty or lone-dot user factor keeps phaseFactor at 1.0, and 0 or less is also
			// replaced with 1.0; entries above 1 are reset by the field's own watcher.
			if ("".equals(userFactorEdit.getText().toString())|| ".".equals(userFactorEdit.getText().toString())){
			} else {
				phaseFactor = Double.parseDouble( userFactorEdit.getText().toString());
				if (phaseFactor<=0) {
					phaseFactor = 1.0;
				}
			}

            // Here mat is the assembly position from whoSpinner and matSel the material position;
            // keep that pairing when passing them to cableData and calc.
            int matSel = matSpinner.getSelectedItemPosition();// material id
            int sort = sortSpinner.getSelectedItemPosition(); // type of current id
            int temp = tempSpinner.getSelectedItemPosition();// temperature id
            int mat = whoSpinner.getSelectedItemPosition();// assembly id
            int units = lengthUnitSpinner.getSelectedItemPosition();//units id
            int ddrop = dropUnitSpinner.getSelectedItemPosition();
            // area is the section parsed from the selected item, or -1.0 when it fails to parse.
            double area = getClipboardText();//wire section
			
		    // The factors go into fields rather than locals so buildReport can print them later.
		    tempFactor = cableData.getAmbientFactor(mat, temp);
		    // rAmb is calc.temperatureCorrection at 20.0 for the selected material and feeds both
		    // drop formulas.
		    double rAmb = calc.temperatureCorrection(20.0, matSel);
		    groupFactor = cableData.getProximityFactor(count);
		    // E.g. 100 entered with unit position 1 becomes 30.48 before it reaches the drop
		    // formulas and derateCurrent.
		    if (units == 1) {//convert length to meters
		    	length *= 0.3048;
		    }
		    // The volts are turned into percent of the voltage as 100/(U/dU), e.g. U 400 and 12 V
		    // gives 100/(400/12) = 3.
		    if (ddrop == 1) {//convert volts to % UD
		    	drop = 100.0/(voltage/drop);
		    }
		    // Sort 0 uses the three-phase drop formula and every other sort position the
		    // single-phase one, matching computeCurrent's choice for power.
		    if (sort == 0) {
				maxCurrent = calc.allowedLengthThreePhase(length, drop,  rAmb, voltage, area, cos);
		    } else {
			    maxCurrent = calc.allowedLengthSinglePhase(length, drop,  rAmb, voltage, area, cos);
		    }
		    // maxPower first holds the table rating for assembly, material and area, scaled by the
		    // three factors, and is reused for the power further down.
		    maxPower = cableData.lookupTableValue(mat, matSel, area);
		    maxPower = maxPower * groupFactor * tempFactor * phaseFactor;
			// The result is the smaller limit: e.g. a table rating of 27 with group 0.8,
			// temperature 1.0 and user 1.0 gives 21.6, which replaces a drop-limited 30.
			if (maxCurrent > maxPower){
				maxCurrent = maxPower;
			}


		    
		    currentView.setText(NumberFormatter.formatValue(maxCurrent,2)
                    .concat(" ")
                    .concat(getResources().getString(R.string.om_label_I)));
			//compute power in kW/kVA
            maxPower = computeCurrent(maxCurrent, voltage, cos, sort);
			
			// The power shown is computed from the capped current, not from the table rating.
			powerView.setText(NumberFormatter.formatValue(maxPower, 2)
                    .concat(" ")
                    .concat(getResources().getString(R.string.kilo_power_ed)));
			
			// Uses the length after unit conversion, with 1.0 and 20.0 as fixed arguments; the
			// value is only shown in the report.
			shortCircuitCurrent = calc.derateCurrent(voltage, area, 1.0, matSel, length, 20.0);
			// Only a fully successful pass gets here, so the details button is enabled only while
			// a computed result is on screen.
			errorBar.setVisibility(View.GONE);
			currentView.setVisibility(View.VISIBLE);
			moreButton.setEnabled(true);

		}
	}
	
	/**
	 * Counterpart of the success branch in recalculate: hides the current, clears the power and
	 * disables the details button so no report can be built without a result; collectFlags is
	 * given the error bar.
	 */
	private void showError(){
    	currentView.setVisibility(View.INVISIBLE);
		errorBar.setVisibility(View.VISIBLE);
		collectFlags(errorBar);
		powerView.setText("");
		moreButton.setEnabled(false);
	}
	
	/**
	 * Builds the HTML passed to the details screen from the view texts, spinner items and factor
	 * fields left by the last recalculate. Count parsing mirrors recalculate but ignores whether
	 * countEdit is enabled; empty, lone dot or a value at or below 0 becomes 3.
	 */
	private String buildReport() {
		double count = 3.0;
		if ("".equals(countEdit.getText().toString()) || ".".equals(countEdit.getText().toString())){
		} else {
			count = Double.parseDouble( countEdit.getText().toString());
			if (count <= 0) {
			    count = 3.0;
		    }
		}
		// The (int) cast drops any fraction, e.g. 2.5 prints as 2.
		String grF = "<tr><td>"+
				getResources().getString(R.string.drop_count_label)+
				"</td><td style ='width:35%;'>"+
				(int)count+
				"</td></tr>"+
				"<tr><td>"+
				getResources().getString(R.string.onp_correction_res)+
				"</td><td style ='width:35%;'>"+
				groupFactor+"</td></tr>";
		String tmpS = getResources().getString(R.string.factor_temp);
		String tmpnS = tempSpinner.getSelectedItem().toString();
		// Temperature position 0 prints a fixed base temperature: 25 °C, or 15 °C with the ground
		// factor label for assembly positions 9 and 10, the same positions that switch
		// ambientLabel to the ground text.
		if (tempSpinner.getSelectedItemPosition() == 0) tmpnS = "25 \u00B0C";
		if ((whoSpinner.getSelectedItemPosition() == 9)||(whoSpinner.getSelectedItemPosition() == 10)) {
			if (tempSpinner.getSelectedItemPosition() == 0) tmpnS = "15 \u00B0C";
			tmpS = getResources().getString(R.string.factor_tempg);
			}
		String taF = "<tr><td>"+ambientLabel.getText().toString()+
				"</td><td style ='width:35%;'>"+
				tmpnS+
				"</td></tr>"+
				"<tr><td>"+
				tmpS+
				"</td><td style ='width:35%;'>"+
				tempFactor+"</td></tr>";
		// Same defaulting as recalculate: empty, lone dot or non-positive becomes 1.0.
		double userFactor = 1.0;
		if ("".equals(userFactorEdit.getText().toString()) || ".".equals(userFactorEdit.getText().toString())){
		} else {
			userFactor = Double.parseDouble( userFactorEdit.getText().toString());
			if (userFactor <= 0) {
                userFactor = 1.0;
            }
		}
		String usF = "<tr><td>"+
				getResources().getString(R.string.user_factor)+
				"</td><td >"+
				userFactor+
				"</td></tr>";
		String uNetwork = voltageEdit.getText().toString()
                +" "
                +getResources().getString(R.string.om_label_V);
		String dNetwork = dropEdit.getText().toString()
                +" "
                +dropUnitSpinner.getSelectedItem().toString();
		String lNetwork = lengthEdit.getText().toString()
                +" "
                +lengthUnitSpinner.getSelectedItem().toString();
		String cosNetwork = cosEdit.getText().toString();		
		// Material position 0 reads coopr_preference (default 17.5), any other position reads
		// alumr_preference (default 27.1).
		String rCable = defaultPrefs.getString("coopr_preference" , "17.5")
                +" "
		        +getResources().getString(R.string.ohms_km);

		if (matSpinner.getSelectedItemPosition() != 0)
			rCable=defaultPrefs.getString("alumr_preference" , "27.1")
                    +" "
                    +getResources().getString(R.string.ohms_km);
		String xCable = "0 "+ getResources().getString(R.string.ohms_km);
		// An empty stored cable_r_preference leaves this row at 0.
		if (!("".equals(defaultPrefs.getString("cable_r_preference" , "0")))){
			xCable=defaultPrefs.getString("cable_r_preference" , "0")
                    +" "
		            +getResources().getString(R.string.ohms_km);
		}
		String minKz="";
		if (shortCircuitCurrent !=0) {
			double kzCurrent = shortCircuitCurrent;
			String units =getResources().getString(R.string.om_label_I);
			// Values of 1000 or more switch to the kilo label, e.g. 2500 prints as 2.5 kA;
			// Locale.US keeps a dot as the decimal separator.
			if (kzCurrent >= 1000) {
                kzCurrent = kzCurrent / 1000.0;
                units = getResources().getString(R.string.kilo_amps_ed);
			}
			minKz = String.format(Locale.US,
                    "%.1f %s",
                    kzCurrent,
                    units);
		}
		// The style text is inserted unchanged into the head's style element.
		String style = loadReportText();
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		Calendar cal = Calendar.getInstance();
		String now = dateFormat.format(cal.getTime());
		String dir=""; 
		// Layout direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL; in that case an extra opening
		// HTML tag with dir='rtl' goes before the regular one.
		int function = ViewCompat.getLayoutDirection(getView());
		if( function == 1) {
			dir ="<HTML dir='rtl'>";
		}
		// The mm² replacement must run before the mm one; in the other order the second replace
		// would eat the mm of mm² and leave a stray ².
		String wSize = sectionSpinner.getSelectedItem().toString().replace("mm\u00B2", getResources().getString(R.string.size_ed));
		wSize = wSize.replace("mm", getResources().getString(R.string.dm_ed));
		return      "<!doctype html>"
	+dir
	+"<html class='no-js' lang='ru'>"
	+"<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
	+"<meta name='author' content=''>"
	+"<style type='text/css'>"
	+style
	+"</style></head>"			
			+"<body><div class='content'><p align = 'center'><i>"
			+getResources().getString(R.string.maxamp_name)
			+" (ПУЭ)</i></p>"
			+"<table width=100%>"
			+"<tr><th  colspan = 2 >"+
			getResources().getString(R.string.res_calc_label)
			+"</th></tr>"
			+"<tr><td>"
			+getResources().getString(R.string.amp_output_amp)
			+"</td><td >"
			+currentView.getText().toString()
			+"</td></tr>"
			+"<tr><td>"
			+getResources().getString(R.string.amp_output_p)
			+"</td><td >"
			+powerView.getText().toString()
			+"</td></tr>"
			+"<tr><td>"
			+getResources().getString(R.string.res_minKz)
			+"</td><td style = 'width:35%;'>"
			+minKz
			+"</td></table><p></p>"
	
	
			+"<table width=100%>"
			+"<tr><th  colspan = 2 >"+
			getResources().getString(R.string.res_data_label)
			+"</th></tr><tr><td>"
			+getResources().getString(R.string.section_label)
			+"</td><td >"
			+wSize
			+"</td></tr><tr><td>"
			+getResources().getString(R.string.lenamp_label)
			+"</td><td >"
			+lNetwork
			+"</td></tr><tr><td>"
			+getResources().getString(R.string.res_mat)
			+"</td><td>"
			+matSpinner.getSelectedItem().toString()
			+"</td></tr><tr><td>"
			+getResources().getString(R.string.motor_vsort)
			+"</td><td>"
			+sortSpinner.getSelectedItem().toString()
			+"</td></tr><tr><td  colspan = 2 align='center'>"
			+whoSpinner.getSelectedItem().toString()
			+"</td></tr>"
			+grF
			+taF
			+usF			
			+"<tr><td>"
			+getResources().getString(R.string.res_cos)
			+"</td><td >"
			+cosNetwork
			+"</td></tr><tr><td>"
			+getResources().getString(R.string.res_u)
			+"</td><td >"
			+uNetwork
			+"</td></tr><tr><td>"
			+getResources().getString(R.string.res_loss)
			+"</td><td >"
			+dNetwork
			+"</td></tr>"
			+"<tr><td>"
			+getResources().getString(R.string.res_xCable)
			+"</td><td >"
			+xCable
			+"</td></tr>"
			+"<tr><td>"
			+getResources().getString(R.string.res_rCable)
			+"</td><td  style = 'width:35%;'>"
			+rCable
			+"</td></tr>"
			+"</table>"+
				"<p align = 'right'>"+
			now
			+"</p></div></body></html>";
	}// end of function buildReport()

	// selected wire section parsed from the spinner item text
	private double getClipboardText(){
		// E.g. an item starting "2.5 mm²" is cut at the first 'm' to "2.5 ", which parseDouble
		// accepts because it ignores surrounding whitespace; unparsable text gives -1.0.
		String buff= (String) sectionSpinner.getAdapter().getItem(sectionSpinner.getSelectedItemPosition());
		buff=buff.substring(0, buff.indexOf('m'));
        double cable=-1.0;
		try {
			cable = Double.parseDouble(buff);
		} catch (NumberFormatException ex) {
		}
        return cable;
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// layoutId is inherited and set here, before the view is created. savedPrefs is the
		// private file for the inputs; defaultPrefs supplies the resistance settings for the
		// report.
		layoutId =R.layout.pue_max_ampacity;
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		savedPrefs = getActivity().getSharedPreferences(getString(R.string.ampsave_name) , Context.MODE_PRIVATE);
	}

	/**
	 * Required by TextWatcher; only onTextChanged does work for this fragment.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	/**
	 * Restores the inputs saved by onPause. who and mat are applied and the section list rebuilt
	 * for them before the saved section index is set, since that index refers to the rebuilt list.
	 * Ends with recalculate(true), which runs whatever edited holds.
	 */
	@Override
	public void onStart(){
		super.onStart();
		calc = new NumberFormatter();
		whoSpinner.setSelection(savedPrefs.getInt("who", 0));
		matSpinner.setSelection(savedPrefs.getInt("mat", 0));
		updateSections(savedPrefs.getInt("who", 0), savedPrefs.getInt("mat", 0), true);
		sortSpinner.setSelection(savedPrefs.getInt("sort", 0));
		sectionSpinner.setSelection(savedPrefs.getInt("sec", 0));
		tempSpinner.setSelection(savedPrefs.getInt("amb", 0));
		// With nothing saved, drop starts at 3, user factor at 1 and count at 1, while cos,
		// voltage and length start empty, so the first calculation shows the error bar.
		cosEdit.setText(savedPrefs.getString("cos", ""));
		dropEdit.setText(savedPrefs.getString("drop", "3"));
		userFactorEdit.setText(savedPrefs.getString("user", "1"));
		voltageEdit.setText(savedPrefs.getString("u", ""));
		countEdit.setText(savedPrefs.getString("onp", "1"));
		lengthEdit.setText(savedPrefs.getString("len", ""));
		lengthUnitSpinner.setSelection(savedPrefs.getInt("edl", 0));
		dropUnitSpinner.setSelection(savedPrefs.getInt("edd", 0));
		lengthEdit.requestFocus();
		recalculate(true);
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// threePanes decides in moreButton whether the report replaces calculation_fragment or
		// opens in a new MainCalcActivity.
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			//the current layout has three panes
			threePanes = true; 
		}
	    
		assert getView() != null;

        Button cancelB = (Button) getView().findViewById(R.id.button_clear); //cancel button
		cancelB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// edited is cleared first so the text and selection changes below call recalculate
				// with false and do nothing; the empty-text watchers still call showError, as does
				// the final line.
				edited=false;
				cosEdit.setText("");
				dropEdit.setText("3");
				voltageEdit.setText("");
				countEdit.setText("3");
				lengthEdit.setText("");
				userFactorEdit.setText("1");
				// The section list is rebuilt for assembly 0 and material 0 before those spinners
				// are reset, the same order onStart uses.
				updateSections(0, 0, true);
				sectionSpinner.setSelection(0);
				matSpinner.setSelection(0);
				sortSpinner.setSelection(0);
				tempSpinner.setSelection(0);
				whoSpinner.setSelection(0);
				dropUnitSpinner.setSelection(0);
				lengthEdit.requestFocus();
				showError();
			}
		}); //end of cancel button
		
		moreButton =(Button) getView().findViewById(R.id.button_more); // extra decription button
		moreButton.setEnabled(false);// no result - allways disable
		moreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The CommentFragment goes on the back stack, so Back brings the calculation
				// fragment back.
				if (threePanes){// if layout has three panes
					CommentFragment commentFragment = new CommentFragment();
					Bundle arguments = new Bundle();
					arguments.putString("datacalc", buildReport());//HTML report
					arguments.putString("app",
                             getResources().getString(R.string.maxamp_name));// application name
					commentFragment.setArguments(arguments);//set fragment argument
					FragmentTransaction ft = getFragmentManager().beginTransaction();// get managment fragments
					ft.replace(R.id.calculation_fragment, commentFragment);
					ft.addToBackStack((String) null);
					ft.commit();
				}else{
					// Otherwise the report, the screen title and catIndex 41 travel as extras to a
					// new MainCalcActivity.
					Intent i = new Intent(getActivity(), MainCalcActivity.class);
					i.putExtra("catIndex", 41);
					i.putExtra("datacalc", buildReport());
					i.putExtra("app", 
                               getResources().getString(R.string.maxamp_name));
					startActivity(i);	
				}
			}
		});// end for more button


		errorBar=(InputError) getView().findViewById(R.id.errBar);//result bar
		ambientLabel=(TextView) getView().findViewById(R.id.tv_amp_t);//string "ambient temp"

		cosEdit = (ElMyEdit) getView().findViewById(R.id.et_amp_cos);//power factor
		// Input type 0 is InputType.TYPE_NULL, which keeps the system soft keyboard from opening
		// for this field.
		cosEdit.setInputType(0);
		cosEdit.setOnTouchListener(keyTouchListener);
		cosEdit.setOnFocusChangeListener(focusListener);
	    
		voltageEdit = (ElMyEdit) getView().findViewById(R.id.et_amp_u);//input u
		voltageEdit.setInputType(0);
		voltageEdit.setOnTouchListener(keyTouchListener);
		voltageEdit.setOnFocusChangeListener(focusListener);
	    
		countEdit = (ElMyEdit) getView().findViewById(R.id.et_amp_count);//input count
		countEdit.setInputType(0);
		countEdit.setOnTouchListener(keyTouchListener);
		countEdit.setOnFocusChangeListener(focusListener);
		// countEdit, lengthEdit and dropEdit share this fragment's own onTextChanged.
		countEdit.addTextChangedListener(this);

		lengthEdit = (ElMyEdit) getView().findViewById(R.id.et_amp_len);//input line length
		lengthEdit.setInputType(0);
		lengthEdit.setOnTouchListener(keyTouchListener);
		lengthEdit.setOnFocusChangeListener(focusListener);
		lengthEdit.addTextChangedListener(this);

		
		dropEdit = (ElMyEdit) getView().findViewById(R.id.et_amp_drop);//input dropU
		dropEdit.setInputType(0);
		dropEdit.setOnTouchListener(keyTouchListener);
		dropEdit.setOnFocusChangeListener(focusListener);
		dropEdit.addTextChangedListener(this);


		currentView=(TextView) getView().findViewById(R.id.tv_amp_maxi);//result current
		powerView=(TextView) getView().findViewById(R.id.tv_amp_maxp);//result kW

		
		matSpinner = (ElMySpinner) getView().findViewById(R.id.spin_amp_mat);//spinner array material
		tempSpinner= (ElMySpinner)getView().findViewById(R.id.spin_amp_t);//spinner on ambient temperature
		ArrayAdapter<String> spinnerArrayAdapter = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.section_temperature));
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		tempSpinner.setAdapter(spinnerArrayAdapter);
		tempSpinner.setOnTouchListener(consumeTouchListener);
		tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Selection callbacks recompute only while edited is set.
				recalculate(edited);	
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});//end for tempSpinner

		//----------material spinner----------

		spinnerArrayAdapter = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.wire_select_mat));
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		matSpinner.setAdapter(spinnerArrayAdapter);
		matSpinner.setOnTouchListener(consumeTouchListener);
		matSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
			                           int arg2, long arg3) {
				updateSections(whoSpinner.getSelectedItemPosition(), arg2, edited);
				recalculate(edited);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});//end for materials spinner
		//----------assembly spinner----------

		whoSpinner = (ElMySpinner) getView().findViewById(R.id.spampWho);
		spinnerArrayAdapter = new StringArrayAdapter(getActivity(),
			getResources().getStringArray(R.array.arr_wire_who));
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		whoSpinner.setAdapter(spinnerArrayAdapter);
		whoSpinner.setOnTouchListener(consumeTouchListener);
		whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
			                           int arg2, long arg3) {
				// Positions 9 and 10 relabel the ambient row with the ground text; buildReport
				// checks the same positions.
				if (arg2 == 9|| arg2 == 10){
					ambientLabel.setText(getResources().getString(R.string.res_t_gr));
				}	else {
					ambientLabel.setText(getResources().getString(R.string.ambient_label));
				}
				// Only positions 1 to 5 let the user enter a conductor count; any other writes 3
				// and disables the field, and recalculate then uses its own 3 without parsing it.
				switch(arg2){
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						countEdit.setEnabled(true);
						countEdit.setFocusable(true);
						countEdit.setFocusableInTouchMode(true);
						break;
					default:
						countEdit.setText("3");
						countEdit.setEnabled(false);
						countEdit.setFocusable(false);
						countEdit.setFocusableInTouchMode(false);
						break;
				}
				
				// Rebuilding here keeps the current section selected when the new assembly offers
				// the same size.
				updateSections(arg2, matSpinner.getSelectedItemPosition(), edited);
				recalculate(edited);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		//----------type current spinner----------
		sortSpinner = (ElMySpinner) getView().findViewById(R.id.spin_amp_sort_of_current);
		spinnerArrayAdapter = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.short_sort_of_current));
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		sortSpinner.setAdapter(spinnerArrayAdapter);
		sortSpinner.setOnTouchListener(consumeTouchListener);
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
			                           int arg2, long arg3) {
				// Position 2 fixes cos at 1 and locks the field; other positions unlock it but
				// keep whatever value it holds.
				if (arg2 == 2) {
					cosEdit.setEnabled(false);
					cosEdit.setText("1");
					cosEdit.setFocusable(false);
					cosEdit.setFocusableInTouchMode(false);
				} else {	
					cosEdit.setEnabled(true);
					cosEdit.setFocusable(true);
					cosEdit.setFocusableInTouchMode(true);
				}
				recalculate(edited);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});//end for type of current spinner
		
		sectionSpinner = (ElMySpinner) getView().findViewById(R.id.spin_amp_s);
		List<String> sList = new ArrayList<>();
		// The first list holds the standard sections in the same text layout updateSections
		// writes; updateSections only rebuilds a non-empty adapter.
		for (int i=0; i<cableData.standardSections.length; i++){
			sList.add(NumberFormatter.formatValue(cableData.standardSections[i], 2)+
                    " mm\u00b2 | "+
                    NumberFormatter.formatValue(calc.diameterFromArea(cableData.standardSections[i]), 2) +
                    " mm");
		}	
		sectionAdapter = new StringArrayAdapter(getActivity(), sList);
		sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		sectionSpinner.setAdapter(sectionAdapter);
		sectionSpinner.setOnTouchListener(consumeTouchListener);
		sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
			                           int arg2, long arg3) {
				recalculate(edited);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		cosEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Empty or lone-dot text shows the error bar without parsing. Above 1 a toast is
				// shown and the text replaced by 1; that setText fires this watcher again, which
				// recalculates with 1 before the outer call recalculates too.
				if ("".equals(arg0.toString()) || ".".equals(arg0.toString())){
					showError();
				}else{
					if ( Float.parseFloat(cosEdit.getText().toString())>1) {
						showToast(R.string.no_cos);
						cosEdit.setText("1");
						cosEdit.clearFocus();
						cosEdit.requestFocus();
					}
					recalculate(edited);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
			                              int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		voltageEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Empty or lone-dot voltage shows the error bar at once; anything else goes to
				// recalculate, which still rejects 0.
				if ("".equals(arg0.toString()) || ".".equals(arg0.toString())){
					showError();
				}else{
					recalculate(edited);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
			                              int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});


	    dropEdit.setFilters(new InputFilter[]{ new DecimalInputFilter2() }); 
	    voltageEdit.setFilters(new InputFilter[]{ new DecimalInputFilter2() }); 
	    lengthEdit.setFilters(new InputFilter[]{ new DecimalInputFilter2() }); 
	    cosEdit.setFilters(new InputFilter[]{ new DecimalInputFilter2() }); 
	    // The count field gets DigitInputFilter, the other fields DecimalInputFilter2.
	    countEdit.setFilters(new InputFilter[]{ new DigitInputFilter() }); 

		lengthUnitSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_len);
		spinnerArrayAdapter = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.ed_section_len));
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		lengthUnitSpinner.setAdapter(spinnerArrayAdapter);
		lengthUnitSpinner.setOnTouchListener(consumeTouchListener);
		lengthUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
			                           int arg2, long arg3) {
				recalculate(edited);				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		dropUnitSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_drop);
		spinnerArrayAdapter = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.maxl_select_drop));
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		dropUnitSpinner.setAdapter(spinnerArrayAdapter);
		dropUnitSpinner.setOnTouchListener(consumeTouchListener);
		dropUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
			                           int arg2, long arg3) {
				recalculate(edited);				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	    userFactorEdit = (ElMyEdit) getView().findViewById(R.id.iec_user_factor);
		userFactorEdit.setInputType(0);
		userFactorEdit.setOnTouchListener(keyTouchListener);
		userFactorEdit.setOnFocusChangeListener(focusListener);
	    userFactorEdit.setFilters(new InputFilter[]{ new DecimalInputFilter2() });
	    // Set before the watcher below is added, so this initial text does not trigger it.
	    userFactorEdit.setText("1");
	    userFactorEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Unlike cos, an empty or lone-dot factor leaves the last result on screen; the
				// next recalculate reads it as 1.0.
				if ("".equals(arg0.toString()) || ".".equals(arg0.toString())){
					
				}else{
					// Values above 1 are replaced by 1, which fires this watcher again before the
					// outer recalculate.
					if ( Float.parseFloat(userFactorEdit.getText().toString())>1) {
						showToast(R.string.no_user);
						userFactorEdit.setText("1");
						userFactorEdit.clearFocus();
						userFactorEdit.requestFocus();
					}
					recalculate(edited);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
			                              int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		
	}	
	
	

		
	/**
	 * Shared by count, length and drop: empty or lone-dot text shows the error bar, anything else
	 * recomputes when edited is set.
	 */
	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		if ("".equals(arg0.toString()) || ".".equals(arg0.toString())){
			showError();
		}else{
			recalculate(edited);			
		}

	}


	/**
	 * Clears edited so listener callbacks do no work until it is set again, then saves each input
	 * under the key onStart reads; apply writes the file asynchronously.
	 */
	@Override
	public void onPause()	{ //keep data
		super.onPause();
		edited=false;
		SharedPreferences.Editor ed = savedPrefs.edit();	
		ed.putInt("who", whoSpinner.getSelectedItemPosition());
		ed.putInt("amb", tempSpinner.getSelectedItemPosition());
		ed.putInt("mat", matSpinner.getSelectedItemPosition());
		ed.putInt("sort", sortSpinner.getSelectedItemPosition());
		ed.putInt("sec", sectionSpinner.getSelectedItemPosition());
		ed.putInt("edl", lengthUnitSpinner.getSelectedItemPosition());
		ed.putInt("edd", dropUnitSpinner.getSelectedItemPosition());
		ed.putString("u", voltageEdit.getText().toString());
		ed.putString("cos", cosEdit.getText().toString());
		ed.putString("drop", dropEdit.getText().toString());
		ed.putString("onp", countEdit.getText().toString());
		ed.putString("len", lengthEdit.getText().toString());
		ed.putString("user", userFactorEdit.getText().toString());
		ed.apply();
	}

}
