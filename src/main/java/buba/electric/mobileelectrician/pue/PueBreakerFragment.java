/*
 * Sizes a motor feed cable and its protective device from the values the user types in, and builds
 * an HTML report of the result. recalculate reads the edit fields and spinners and turns power
 * into load current when needed. It then calls searchSection, and sometimes searchSectionLimited,
 * to step through WireTable lookups until a row passes three checks: voltage drop, the rating
 * window and the short-circuit current. The winning row is stored in the shared results array.
 * showResult reads that array for the on-screen text, and getClipboardText reads it for the
 * report. Text watchers and spinner listeners call recalculate again on each change, and onStart
 * and onPause restore and save every input through stateStorage under matching keys.
 */
package buba.electric.mobileelectrician.pue;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Spinner positions and edit texts are the inputs; results, tempFactor and ambientTemp are the
 * outputs of the last recalculate that succeeded, which the report reads later.
 */
public class PueBreakerFragment extends ElectricKeyboardFragment {
	
	private Button moreButton;
	private TextView sectionText;
	private TextView breakerText;
	private InputError errorBar;
	
	/**
	 * Power factor used for the voltage-drop check at starting current in both search methods. The
	 * report prints the literal "0.35", so a change here must also be made in getClipboardText.
	 */
	private double cosStart = 0.35;
	/**
	 * The conductor temperature of the last successful recalculate, shown and put in the report.
	 */
	private double ambientTemp = 20;
	
	/**
	 * Ambient factor from the last recalculate; the searches multiply it by userFactor, and the
	 * report prints it as is.
	 */
	private double tempFactor = 1;
	/**
	 * Reset to 1 at the start of each recalculate and then taken from editUserFactor; any value
	 * that is not positive falls back to 1.
	 */
	private double userFactor = 1;
	/**
	 * Layout after a successful search: 0 section, 1 parallel count, 2 knom, 3 1.17×load, 4
	 * 1.2×start, 5 load, 6 table value at index 3, 7 start, 8 and 9 voltage drops, 10 itype, 11
	 * short-circuit current, 12 leakage, 13 and 14 device values. The two-element start value and
	 * the {-1} failure value hold fewer entries, so only read indices above 1 after a success.
	 */
	private double[] results = new double[]{0,0};
	
	/**
	 * Set in onActivityCreated from a resource flag; it decides whether the report opens in this
	 * activity or in MainCalcActivity.
	 */
	private boolean threePanes = false;
		
	private NumberFormatter formulas = new NumberFormatter();
	private WireTable cableCalc = new WireTable();
	
	private SharedPreferences stateStorage;
	private SharedPreferences defaultPrefs; 
		
	private TextView tempLabel; 
	
	private ElMySpinner spinnerWho = null;
	private ElMySpinner spinnerMat = null;
	private ElMySpinner spinnerTemp = null;
	private ElMySpinner spinnerPv = null;
	private ElMySpinner spinnerSort = null;
	private ElMySpinner spinnerLen = null;
	private ElMySpinner spinnerDrop = null;
	private ElMySpinner spinnerCharge = null;
	private ElMyEdit editPower = null;
	private ElMyEdit editStartCurrent = null;
	private ElMyEdit editVoltage = null;
	private ElMyEdit editLength = null;
	private ElMyEdit editDeltaU = null;
	private ElMyEdit editCos = null;
	private ElMyEdit editKpd = null;
	private ElMyEdit editUserFactor = null;
	private ElMySpinner kpdSpinner;
	
	/**
	 * Returns 1 unless sort is 1 or 3 and the value is above 16 (material 0) or above 25 (material
	 * 1). In that case the value is divided by the table entry just before it. For example, if
	 * resTable held 16 right before 25, then 25 / 16 = 1.5625. Index 0 is bumped to 1 so that the
	 * previous-entry lookup stays in range, and a zero entry yields 1 rather than a division by
	 * zero.
	 */
	private double getCorrectFactor(int material, int sort, double current, double[] resTable){
		
		double correctFactor = 1;
		
		switch (sort) {
		case 1:
		case 3:			
			if( !(material == 0 && current <= 16 || material == 1 && current <= 25) ){
				int numberCurrent = cableCalc.indexOfValue(resTable, current);
				
				if(numberCurrent == 0) numberCurrent = 1;
				double onCorrectFactor = cableCalc.getOrZero(resTable, numberCurrent-1);
				
				correctFactor = onCorrectFactor == 0 ? 1 : (current/onCorrectFactor);
			}
			break;			
		}

		return correctFactor;
	}
	
	/**
	 * n is the parallel count and is printed as an "n × " prefix only when above 1. t is rounded
	 * to whole degrees, and ir is shown with one decimal. The error bar is hidden so that the
	 * result replaces any earlier error state.
	 */
	private void showResult(double s, double n, double ir, double t){
		
		String ms = getResources().getString(R.string.om_label_I);			
		
		if( n > 1 )
			sectionText.setText(
					NumberFormatter.formatValue(n, 0) + " \u00D7 " +
					NumberFormatter.formatValue(s, 2) + " " + getResources().getString(R.string.size_ed) + 
					" | " + String.valueOf(Math.round(t)) + " " + "\u00b0C");
		else	
			sectionText.setText(
					NumberFormatter.formatValue(s, 2) + " " + getResources().getString(R.string.size_ed) + 
					" | " + String.valueOf(Math.round(t)) + " " + "\u00b0C");
			
		breakerText.setText(NumberFormatter.formatValue(ir,1) + " " + ms);
		errorBar.setVisibility(View.GONE);
		sectionText.setVisibility(View.VISIBLE);	
	}
	
	/**
	 * Does nothing when valid is false. Listeners pass the inherited edited flag, so updates made
	 * in code while edited is false cost no computation. Every failure path ends in
	 * focusInputByTag, which clears the breaker text and disables moreButton. Only a full success
	 * reaches showResult and enables the button.
	 */
	private void recalculate(boolean valid){
		
		if(!valid) return;
		
		userFactor = 1;
		
		double mp, mu, ml, mdu, mcos, mkpd, ip, knom = 1;
		int mat, sort , temp, pv, ed, eled, eledr, edi;
		
		/* parse input */
		try {
			// Any empty or unparsable field among these seven throws, and the whole calculation is
			// abandoned with the generic error state.
			ip = Double.parseDouble(editStartCurrent.getText().toString());
			mp = Double.parseDouble(editPower.getText().toString());
			mu = Double.parseDouble(editVoltage.getText().toString());
			mdu = Double.parseDouble(editDeltaU.getText().toString());			
			ml = Double.parseDouble(editLength.getText().toString());
			mkpd = Double.parseDouble(editKpd.getText().toString());
			mcos = Double.parseDouble(editCos.getText().toString());
			
		} catch (Exception e) {
			focusInputByTag(0);
			return;
		}
		
		// Zero power, voltage or allowed drop is rejected here, before any of them can be used as
		// a divisor further down.
		if(mp == 0 || mu == 0 || mdu == 0) {
			focusInputByTag(0);
			return;
		}
		
		// A starting multiple that is zero or negative is treated as 1, so the starting current
		// equals the load current.
		if (ip <= 0) ip = 1;
		
		if(mcos == 0){
			focusInputByTag(0);
			return;			
		}
		
		if(mkpd == 0){
			focusInputByTag(0);
			return;			
		}
					
		// Position 1 of kpdSpinner means the efficiency was typed in percent, so 85 becomes 0.85
		// before the formulas use it.
		if(kpdSpinner.getSelectedItemPosition() == 1){
			mkpd = mkpd / 100;
		}

		// An empty field or a lone "." keeps userFactor at 1, because neither can be parsed.
		if(!"".equals(editUserFactor.getText().toString()) && !".".equals(editUserFactor.getText().toString())){
			userFactor = Double.parseDouble(editUserFactor.getText().toString());
			if(userFactor <=0) userFactor = 1;
		}
		
		mat = spinnerMat.getSelectedItemPosition();
		sort = spinnerSort.getSelectedItemPosition();
		temp = spinnerTemp.getSelectedItemPosition();
		pv = spinnerPv.getSelectedItemPosition();		
		ed = spinnerWho.getSelectedItemPosition();
		
		edi = spinnerCharge.getSelectedItemPosition();		
		eled = spinnerLen.getSelectedItemPosition();		
		eledr = spinnerDrop.getSelectedItemPosition();
		
		// With charge unit 0 the power field is converted to current: sorts 0 and 1 use the
		// three-phase formula, and the others use the single-phase one. For other units the typed
		// value is used as the current directly. From here on mp holds the load current in both
		// cases.
		if(edi == 0){
			/* calculated nominal current */
			if (sort == 0 || sort == 1)
				mp = formulas.threePhaseCurrentKw(mp, mcos, mkpd, mu);
			else
				mp = formulas.currentFromPower(mp, mcos, mkpd, mu);
		}
		
		/* operating duty factor */
		double kpv;
		// Maps the duty spinner to a fraction: positions 1 to 4 give 0.15, 0.25, 0.4 and 0.6, and
		// position 0 or any other gives 1.
		switch (pv) {
		case 1:
			kpv = 0.15;
			break;
		case 2:
			kpv = 0.25;
			break;
		case 3:
			kpv = 0.4;
			break;
		case 4:
			kpv = 0.6;
			break;
		default:
			kpv = 1;
			break;
		}
			
		// Example: a load current of 20 gives 23.4, and knom is whatever roundUpSection returns
		// for that. A zero result means no value was found, and tag 2 shows the breaker error text
		// instead of the cable error.
		double ratedCurrent = 1.17 * mp;

		knom = cableCalc.roundUpSection(ratedCurrent);
		
		if(knom == 0){
			focusInputByTag(2);
			return;
		}
				
		// Both tables depend only on the installation type (ed) and the material, and both
		// searches and getCorrectFactor receive them unchanged.
		double[] resistanceTable = cableCalc.getSectionsByType(ed, mat);
		double[] reactanceTable = cableCalc.getRatedCurrents(ed, mat);
		
		tempFactor =  cableCalc.getAmbientFactor(ed, temp);
		
		/* temperature correction factor */
		double tempCorrect = formulas.temperatureCorrection(20, mat);
		
		/* motor starting current */
		double is = ip * mp;
		
		/* voltage for the short-circuit check */
		double lv;
		
		// Sorts 1 and 3 divide the line voltage by 1.73, close to the square root of three. For
		// example, 400 gives about 231.2, which derateCurrent then uses for the short-circuit
		// check.
		if (sort == 1 || sort == 3)
			lv = mu/1.73;
		else
			lv = mu;
		
		// Used only by the second search. For example, pv 3 gives 0.875 / sqrt(0.4) ≈ 1.383, and
		// pv 1 gives 0.875 / sqrt(0.15) ≈ 2.259.
		double reducePvFactor; 
		
		if (pv > 0) 
			reducePvFactor = 0.875 / Math.sqrt(kpv);
		else
			reducePvFactor = 1;

		// Length unit position 1 is scaled by 0.3048 (metres per foot), so the rest of the
		// calculation works in metres.
		if (eled == 1) 
			ml = ml * 0.3048;
			
		/* permitted voltage drop in percent */
		double maxDrop = eledr == 1 ? 100 / (mu / mdu) : mdu;

		// Any exception from the search is reported as the generic input error, while a normal
		// "nothing fits" result below gives tag 1, the table-exhausted message.
		try {
			
			results = searchSection(resistanceTable, reactanceTable, mp, tempFactor, sort, maxDrop, 
					mu, ml, mcos, tempCorrect, knom, is, mat, lv, ip);
			
		} catch (Exception e) {
			results[0] = -1;
			focusInputByTag(0);
			return;
		}

		// searchSection returns {-1} when the table runs out, so index 0 is the only entry that is
		// checked.
		if(results[0] == -1){
			focusInputByTag(1);
			return;
		}
		
		/* repeat the search with the duty-reduced temperature factor for larger sections */
		if (pv > 0 && (mat == 0 && results[0] > 6 || mat == 1 && results[0] > 10)) {
			
			// Runs only when a duty cycle is set and the first result is above 6 (material 0) or
			// above 10 (material 1). It searches again with the ambient factor scaled by
			// reducePvFactor, and it accepts only sections above the same limits, so results is
			// replaced by a row that is at least as large.
			try {
				
				results = searchSectionLimited(resistanceTable, reactanceTable, mp, tempFactor * reducePvFactor, sort, maxDrop, 
						mu, ml, mcos, tempCorrect, knom, is, mat, lv, ip);
				
				} catch (Exception e) {
					results[0] = -1;
					focusInputByTag(0);
					return;
				}

			if(results[0] == -1){
				focusInputByTag(1);
				return;
			}
		
		}
		
		// The selected insulation label is passed as text to calcConductorTemp together with the
		// chosen section.
		String tInsulationText = (String) spinnerTemp.getAdapter().getItem(spinnerTemp.getSelectedItemPosition()); 
		
		/* current per parallel conductor */
		double phaseCurrent = mp;

		// With parallel conductors the load is split evenly. For example, 120 A over 2 conductors
		// puts 60 A into the temperature estimate.
		if(results[1] > 1){
			phaseCurrent = mp / results[1]; 				
		}

		// This value is shown and put in the report.
		ambientTemp = cableCalc.calcConductorTemp(tInsulationText, results[0], phaseCurrent, temp, ed, mat);

		// results[2] is knom, so the breaker line shows the rounded rating and not the raw load
		// current.
		showResult(results[0], results[1], results[2], ambientTemp);
		moreButton.setEnabled(true);
	}
	
	/**
	 * Tries successive WireTable rows. findSmallestSection gets the load current plus tableRow as
	 * its last argument, and tableRow grows by one on each failed attempt, so each pass asks for a
	 * later row. The loop ends only by returning: the first row that passes every check returns
	 * the 15-value result, and a zero section or an exception returns {-1}.
	 */
	private double[] searchSection(double[] resistanceTable, double[] reactanceTable, 
			double loadCurrent, double tempFactor, int sortTabr, double maxVoltDrop, 
			double voltage, double length, double cosFi, double Kt, double knom,
			double is, int mat, double lv, double ip){
	
		int tableRow = 0;
		double[] temComRes;	
		
		while (true) {
					
			// The effective ambient factor is tempFactor × userFactor. userFactor is the field set
			// by recalculate, so that method must run before this one.
			try {
				temComRes = cableCalc
						.findSmallestSection(resistanceTable, reactanceTable, loadCurrent, tempFactor * userFactor,
								true, loadCurrent + tableRow);
			} catch (Exception e) {
				return new double[]{-1};
			}

			/* no further section in the table */
			if (temComRes[0] == 0)
				return new double[]{-1};
			
			/* check voltage drop at nominal and starting current */
			double vdrop,vstart,worstDrop;

			// Sorts 0 and 1 use the three-phase drop formula and the others the single-phase one.
			// The area passed is section × parallel count, so two conductors of 50 count as 100.
			if (sortTabr == 0 || sortTabr == 1) {
				
				vdrop = formulas.voltageDropThreePhasePercent(loadCurrent, length, Kt, voltage,
						temComRes[0] * temComRes[1], cosFi);
				
				vstart = formulas.voltageDropThreePhasePercent(is, length, Kt, voltage,
						temComRes[0] * temComRes[1], cosStart);
				
				// The larger of the running drop and the starting drop (at cosStart) must fit the
				// limit. For example, 2.1 % and 4.8 % gives 4.8 %, which passes a 5 % limit.
				worstDrop = vdrop > vstart ? vdrop : vstart;
				
			} else {
				
				vdrop = formulas.voltageDropPercent(loadCurrent, length, Kt, voltage,
						temComRes[0] * temComRes[1], cosFi);
				
				vstart = formulas.voltageDropPercent(is, length, Kt, voltage,
						temComRes[0] * temComRes[1], cosStart);
				
				worstDrop = vdrop > vstart ? vdrop : vstart;
				
			}

			if (worstDrop <= maxVoltDrop) {
								
			    // knom must be at least the load current and at most the fourth value returned for
			    // this row; otherwise the loop moves to the next row.
			    if (knom >= loadCurrent && knom <= temComRes[3]) {

					double importFactor = getCorrectFactor(mat, sortTabr, temComRes[0], 
							resistanceTable);
					
					// getCorrectFactor receives the section value, and derateCurrent turns it into
					// the short-circuit current that is compared below. The fixed 20 is the same
					// temperature used for tempCorrect in recalculate.
					double kzCurrent = formulas.derateCurrent(lv, temComRes[0], importFactor, mat, length, 20);
										
					double ureq = ip * loadCurrent * 1.2;
					
					// Example: a starting multiple of 7 and a load of 20 A give ureq = 168; 20 ×
					// 1.17 = 23.4 is not over 100, so the required current is 168 × 1.4 = 235.2.
					double ureq1 = loadCurrent * 1.17 > 100 ? ureq * 1.26 : ureq * 1.4;
																
					if(kzCurrent >= ureq1){ 
						
						// Example for the leakage line: a 20 A load over 50 m gives 8 + 0.5 = 8.5,
						// and roundUpBreaker then receives 25.5.
						double itype = cableCalc.roundUpSection(knom);
						double currentLeakage = 0.4*loadCurrent + 0.01 * length;
						double yzo = cableCalc.roundUpFuse(itype);
						double yzoCurrent = cableCalc.roundUpBreaker(3*currentLeakage);
																			
						// The order of these 15 values is the layout that showResult and
						// getClipboardText read by index; keep all three in step when changing it.
						return new double[]{temComRes[0], temComRes[1], knom,
								1.17 * loadCurrent, ip * loadCurrent * 1.2, 
								loadCurrent, temComRes[3], ip * loadCurrent, vdrop, vstart,
								itype, kzCurrent,currentLeakage,yzo,yzoCurrent};
					}
						
				}
					
			}
			
			// A row that fails any check falls through to here, and the next pass asks
			// findSmallestSection for a later row.
			tableRow++;
		}		
		
	}
	
	/**
	 * Same loop as searchSection, with one more rule at the acceptance step: a row counts only if
	 * its section is above 6 for material 0 or above 10 for material 1, so the result never falls
	 * back below the limit that triggered this search.
	 */
	private double[] searchSectionLimited(double[] resistanceTable, double[] reactanceTable, 
			double loadCurrent, double tempFactor, int sortTabr, double maxVoltDrop, 
			double voltage, double length, double cosFi, double Kt, double knom,
			double is, int mat, double lv, double ip){
	
		int tableRow = 0;
		double[] temComRes;	
		
		while (true) {
					
			try {
				temComRes = cableCalc
						.findSmallestSection(resistanceTable, reactanceTable, loadCurrent, tempFactor * userFactor,
								true, loadCurrent + tableRow);
			} catch (Exception e) {
				return new double[]{-1};
			}

			/* no further section in the table */
			if (temComRes[0] == 0)
				return new double[]{-1};
			
			/* check voltage drop at nominal and starting current */
			double vdrop,vstart,worstDrop;

			if (sortTabr == 0 || sortTabr == 1) {
				
				vdrop = formulas.voltageDropThreePhasePercent(loadCurrent, length, Kt, voltage,
						temComRes[0] * temComRes[1], cosFi);
				
				vstart = formulas.voltageDropThreePhasePercent(is, length, Kt, voltage,
						temComRes[0] * temComRes[1], cosStart);
				
				worstDrop = vdrop > vstart ? vdrop : vstart;
				
			} else {
				
				vdrop = formulas.voltageDropPercent(loadCurrent, length, Kt, voltage,
						temComRes[0] * temComRes[1], cosFi);
				
				vstart = formulas.voltageDropPercent(is, length, Kt, voltage,
						temComRes[0] * temComRes[1], cosStart);
				
				worstDrop = vdrop > vstart ? vdrop : vstart;
				
			}

			if (worstDrop <= maxVoltDrop) {
								
			    // The size limit is part of the same condition as the knom window, so smaller rows
			    // are skipped even when their voltage drop fits.
			    if( (mat == 0 && temComRes[0] > 6 || mat == 1 && temComRes[0] > 10) 
			    		&& knom >= loadCurrent && knom <= temComRes[3]) {

					double importFactor = getCorrectFactor(mat, sortTabr, temComRes[0], 
							resistanceTable);
					
					double kzCurrent = formulas.derateCurrent(lv, temComRes[0], importFactor, mat, length, 20);
										
					double ureq = ip * loadCurrent * 1.2;
					
					double ureq1 = loadCurrent * 1.17 > 100 ? ureq * 1.26 : ureq * 1.4;
																
					if(kzCurrent >= ureq1){ 
						
						double itype = cableCalc.roundUpSection(knom);
						double currentLeakage = 0.4*loadCurrent + 0.01 * length;
						double yzo = cableCalc.roundUpFuse(itype);
						double yzoCurrent = cableCalc.roundUpBreaker(3*currentLeakage);
																			
						return new double[]{temComRes[0], temComRes[1], knom,
								1.17 * loadCurrent, ip * loadCurrent * 1.2, 
								loadCurrent, temComRes[3], ip * loadCurrent, vdrop, vstart,
								itype, kzCurrent,currentLeakage,yzo,yzoCurrent};
						
					}
						
				}
					
			}
			
			// Skipped rows, including those below the size limit, move the lookup on by one.
			tableRow++;
		}		
		
	}
	
	/**
	 * Reads results by index, so it must only run after a successful recalculate; moreButton is
	 * disabled in every other state. Input values are copied as typed, together with their unit
	 * spinner labels. All numbers use Locale.US, so the decimal point is always a dot.
	 */
	private String getClipboardText(){
			
		String volt = "%";
		
		double transIn;
			
		// Percent drops at running and starting current, each with two decimals.
		String voltageDrop = String.format(Locale.US, "%.2f %s", results[8], volt);
		String voltageStart = String.format(Locale.US, "%.2f %s", results[9], volt);
		String nominalCurrent = String.format(Locale.US, "%.2f %s", results[5], 
				getResources().getString(R.string.om_label_I));
		String startCurrent = String.format(Locale.US, "%.2f %s", results[7], 
				getResources().getString(R.string.om_label_I));
		String loadCurrent = String.format(Locale.US, "%.2f %s",  results[6],					
				getResources().getString(R.string.om_label_I));
		String valueCurrent = String.format(Locale.US, "%.2f %s",  results[10],					
				getResources().getString(R.string.om_label_I));
		String trIn = String.format(Locale.US, "%.2f %s",  results[2],
				getResources().getString(R.string.om_label_I));
		String ratingCurrent = String.format(Locale.US, "%.2f %s",  results[3],					
				getResources().getString(R.string.om_label_I));
		
		// The typed power is paired with the charge-unit label, so it is printed in the unit the
		// user chose.
		String powerValue = editPower.getText().toString() + " " +
				spinnerCharge.getSelectedItem().toString();
		
		String lineVoltage = editVoltage.getText().toString() + " " + getResources().getString(R.string.om_label_V);
		
		String lineLength = editLength.getText().toString() + " " +
			spinnerLen.getSelectedItem().toString();
		
		String lineLoss = editDeltaU.getText().toString() + " " + 
			spinnerDrop.getSelectedItem().toString();
		
		String leakageCurrent = String.format(Locale.US, "%.2f %s", results[12],
				getResources().getString(R.string.milli_amps));
		
		// The two device rows print "-" unless results[13] is non-zero.
		String fuseValue = "-";
		String fuseLeakage = "-";
		
		if(results[13] != 0){
			
			fuseValue = String.format(Locale.US, "%.1f %s", results[13],
					getResources().getString(R.string.om_label_I));
			fuseLeakage = String.format(Locale.US, "%.2f %s", results[14],
					getResources().getString(R.string.milli_amps));			
		}

		// k is the trip multiple over knom, rounded up. For example, a release of 168 A and a knom
		// of 25 give 168 / 25 = 6.72, printed as "7In". The cast to double keeps the division from
		// being truncated.
		double releaseCurrent = results[4];
		double k = Math.ceil( (double)(int)Math.round(releaseCurrent) / (int)Math.round(results[2]));
		String thisA = getResources().getString(R.string.om_label_I);
		
		// Values of 1000 A or more are printed in kiloamps. For example, 1250 becomes "1.3" with
		// the kilo-amp unit.
		if(releaseCurrent >= 1000){
			releaseCurrent = releaseCurrent/1000;
			thisA = getResources().getString(R.string.kilo_amps_ed);
		}
		
		String loadRelease = getResources().getString(R.string.breaker_label_tr);
		String loadReleaseValue = String.format(Locale.US, "%.1f %s <br /> %.0fIn %s",  
				releaseCurrent, thisA, k, loadRelease);

		String tableResult; 

		// The parallel count prefixes both the section and the diameter from diameterFromArea; a
		// single conductor prints neither.
		if(results[1] > 1){
				
			tableResult = NumberFormatter.formatValue(results[1], 0) + " \u00D7 " + 
					NumberFormatter.formatValue(results[0], 2) + 
					" " + getResources().getString(R.string.size_ed) + " | " + NumberFormatter.formatValue(results[1], 0) + 
					" \u00D7 " + NumberFormatter.formatValue(formulas.diameterFromArea(results[0]), 2) + 
					" "+ getResources().getString(R.string.dm_ed);
			
			
		}else{
			
			tableResult = NumberFormatter.formatValue(results[0], 2) + " " + 
					getResources().getString(R.string.size_ed) + " | " + NumberFormatter.formatValue(formulas.diameterFromArea(results[0]), 2) + 
					" "+ getResources().getString(R.string.dm_ed);
			
		}
		
		String shortCurrent = "";
		
		// The short-circuit row stays blank when results[11] is zero, and switches to kiloamps at
		// 1000 or more, as the release value does.
		if(results[11] != 0){
		
			String shortCurrentText = getResources().getString(R.string.om_label_I);
			
			double index = results[11];
			
			if(index >= 1000){
				
				index = index / 1000;			
				shortCurrentText = getResources().getString(R.string.kilo_amps_ed);
			}
			
			shortCurrent = String.format(Locale.US, "%.1f %s", index, shortCurrentText);
			
		}
		
		String kpd = "";
		
		if(kpdSpinner.getSelectedItemPosition() == 1)
			kpd = "%";
		
		String tempDescrip = getResources().getString(R.string.factor_temp);

		String tempFactorValue = spinnerTemp.getSelectedItem().toString();
		
		// Temperature position 0 is printed as 25 °C. For installation types 9 and 10 it is
		// printed as 15 °C instead, and the factor label changes; these are the same two positions
		// for which the spinnerWho listener relabels tempLabel.
		if(spinnerTemp.getSelectedItemPosition() == 0){
			tempFactorValue = "25 \u00B0C";
		}
		
		if(spinnerWho.getSelectedItemPosition() == 9 || spinnerWho.getSelectedItemPosition() == 10){
			
			if(spinnerTemp.getSelectedItemPosition() == 0){
				tempFactorValue = "15 \u00B0C";
			}
			
			tempDescrip = getResources().getString(R.string.factor_tempg);
		}

		// Parses the user factor again with the same rules as recalculate, so the report shows the
		// value that was used, with 1 for an empty or non-positive field.
		transIn = 1;
		
		if (!"".equals(editUserFactor.getText().toString())
					&& !".".equals(editUserFactor.getText().toString())) {
			transIn = Double.parseDouble(editUserFactor.getText().toString());
			if (transIn <= 0)
				transIn = 1;
		}
		
		// tempFactor here is the ambient factor itself, without the user factor or the duty
		// reduction.
		String transUkz = "<tr><td>" + tempLabel.getText().toString()
				+ "</td><td style ='width:35%;'>" + tempFactorValue + 
				"</td></tr>" + "<tr><td>" + tempDescrip + "</td><td style ='width:35%;'>" 
				+ tempFactor + "</td></tr>"; 

		String kt = "<tr><td>" + getResources().getString(R.string.user_factor) + "</td><td >" + 
				transIn + "</td></tr>";
		
		String fKpd = "<tr><td>" + getResources().getString(R.string.br_eff_label) + "</td><td >" + 
				editKpd.getText().toString() + kpd + "</td></tr>";
		
		
		String fEfficiency = "<tr><td>" + getResources().getString(R.string.res_cos) + "</td><td >" + 
				editCos.getText().toString() + "</td></tr>";
	
		String fStartFactor = "<tr><td>" + getResources().getString(R.string.br_cos_start) + "</td><td >" + 
				"0.35" + "</td></tr>";
		
		// ambientTemp is rounded to whole degrees here, matching the result line that showResult
		// prints.
		String fAmbTemp = "<tr><td>" + getResources().getString(R.string.res_tCurr) + "</td><td >" + 
				String.valueOf(Math.round(ambientTemp)) + " " + "\u00b0C" + "</td></tr>";

		String rCableText;
		
		// Resistance comes from the default preferences, with 17.5 for copper position 0 and 27.1
		// otherwise when nothing is stored.
		if(spinnerMat.getSelectedItemPosition() == 0){
			
			rCableText = defaultPrefs.getString("coopr_preference","17.5") + " " +
					getResources().getString(R.string.ohms_km);	
			
		}else{
			
			rCableText = defaultPrefs.getString("alumr_preference","27.1") + " " +
					getResources().getString(R.string.ohms_km);
			
		}
		
		String xCableText = "0 " +
				getResources().getString(R.string.ohms_km);
		
		// Reactance falls back to "0" when the preference holds an empty string.
		if(!"".equals(defaultPrefs.getString("cable_r_preference","0"))){
				
			xCableText = defaultPrefs.getString("cable_r_preference","0") + " " +
					getResources().getString(R.string.ohms_km);			
		}
		
		String shortCircuit = getResources().getString(R.string.res_minKz); 
		String section = getResources().getString(R.string.section_label);
		
		String matDescription = spinnerMat.getSelectedItem().toString();
			
		String sortDescription = spinnerSort.getSelectedItem().toString();
					
		String resistanceDescription = getResources().getString(R.string.res_rCable);
		String reactanceDescription = getResources().getString(R.string.res_xCable);
		
		String motorVoltageDescription = getResources().getString(R.string.res_u);
		String motorPower = getResources().getString(R.string.res_P);
		String cableLength = getResources().getString(R.string.res_l);
		
		String voltDescription = getResources().getString(R.string.res_loss);
		String deltauDescription = getResources().getString(R.string.br_deltar_label);
		String deltapDescription = getResources().getString(R.string.br_deltap_label);
		
		String startCurrentDescription = getResources().getString(R.string.br_k_start);
		String ipVoltDescription = getResources().getString(R.string.br_ir_label);
		String innomDescription = getResources().getString(R.string.br_ip_label);
		String ivDescription = getResources().getString(R.string.br_im_label);
		String itypeDescription = getResources().getString(R.string.breaker_label_itype);
		String inomDescription = getResources().getString(R.string.breaker_label_inom);
		String ivDescr = getResources().getString(R.string.breaker_label_iv);
		String imDescription = getResources().getString(R.string.breaker_label_im);
		
		String leakage = getResources().getString(R.string.res_leakage);
		String yzoDescription = getResources().getString(R.string.res_yzo);
		String yzoCurrent = getResources().getString(R.string.res_yzoCurrent);
		
		String motorSort = getResources().getString(R.string.motor_vsort);
		String pv = getResources().getString(R.string.br_pv_label);
		
		// The timestamp uses the device's default date-time format and locale, unlike the numbers
		// above.
		String timeResult = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
		
		String outputType = getResources().getString(R.string.res_output_puebr);
		
		String pyeText = " (ПУЭ)";
		
		String dir = "";

		String report = loadReportText();
		
		/* 1 - right-to-left layout direction */
		if(ViewCompat.getLayoutDirection(getView()) == 1) {
			
			dir = "<HTML dir='rtl'>";
		}

		// report, from loadReportText, is placed inside the style element, so it supplies the CSS
		// for the page.
		String html=
				"<!doctype html>" + dir +
				"<html class='no-js' lang='ru'>" +			
	            "<head> <meta charset='utf-8'>" + 
	            "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" + 
	            "<meta name='author' content=''>" + 
	            "<style type='text/css'>" + report + 
	            "</style>" +
	        	"</head>" +
	        	"<body><div class='content'>" +
	        	"<p align='center'><i>" + outputType + pyeText + "</i></p>" +
	        	"<table width=100%>" +	        		        	
	        	"<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
	        	"<tr><td>" + section + "</td><td >" + tableResult + "</td></tr>" +
	        	fAmbTemp +
	        	"<tr><td>" + deltauDescription + "</td><td >" + voltageDrop + "</td></tr>" +
	        	"<tr><td>" + deltapDescription + "</td><td >" +  voltageStart + "</td></tr>" +
	        	"<tr><td>" + ipVoltDescription + "</td><td >" + nominalCurrent + "</td></tr>" +
	        	"<tr><td>" + innomDescription + "</td><td >" + startCurrent + "</td></tr>" +
	        	"<tr><td>" + ivDescription + "</td><td >" + loadCurrent + "</td></tr>" +	        	
	        	"<tr><td>" + itypeDescription + "</td><td >" + valueCurrent + "</td></tr>" +         	
	        	"<tr><td>" + inomDescription + "</td><td >" + trIn + "</td></tr>" + 
	        	"<tr><td>" + ivDescr + "</td><td >" + ratingCurrent + "</td></tr>" +         	
	        	"<tr><td>" + leakage + "</td><td >" + leakageCurrent + "</td></tr>" + 
	        	"<td>" + yzoDescription + "</td><td >" + fuseValue + "</td></tr>" +
	        	"<td>" + yzoCurrent + "</td><td >" + fuseLeakage + "</td></tr>" +  
	        	"<td>" + imDescription + "</td><td >" + loadReleaseValue  + "</td></tr>" +  
	        	        	        	
	        	"<tr><td >" + shortCircuit + "</td><td style = 'width:35%;'>" + shortCurrent + "</td></tr>" +	        	
	        	"<tr><td  colspan = 2 align='center'><i>" + getResources().getString(R.string.br_label_kz) + "</i></td></tr></table>" +
	        	"<p></p><table width=100%>" +
	        	"<tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
	        	"<tr><td>" + getResources().getString(R.string.res_mat) + "</td><td >" + matDescription + "</td></tr>" +
	        	"<tr><td>" + motorSort + "</td><td >" + sortDescription + "</td></tr>" +
	        	"<tr><td  colspan = 2 align='center'>" + spinnerWho.getSelectedItem().toString() + "</td></tr>" +
	        	
	        	"<tr><td>" + pv + "</td><td >" + spinnerPv.getSelectedItem().toString() + "</td></tr>" +
	        	transUkz +
	        	kt + 
	        	fEfficiency + 
	        	fStartFactor +
	        	fKpd +
	        	"<tr><td>" + motorVoltageDescription + "</td><td >" + lineVoltage + "</td></tr>" +
	        	"<tr><td>" + cableLength + "</td><td >" + lineLength + "</td></tr>" +
	        	"<tr><td>" + voltDescription + "</td><td >" + lineLoss + "</td></tr>" +
	        	"<tr><td>" + startCurrentDescription  + "</td><td >" + editStartCurrent.getText().toString() + "</td></tr>" +
	        	"<tr><td>" + motorPower + "</td><td>" + powerValue + "</td></tr>" +
	        	"<tr><td>" + reactanceDescription + "</td><td >" + xCableText + "</td></tr>" +
	        	"<tr><td>" + resistanceDescription + "</td><td style = 'width:35%;'>" + rCableText +
	        	"</td></tr></table>" +	        	
	        	"<p align = 'right'>" + timeResult + "</p></div></body></html>";
	        			
		// The HTML string is passed as "datacalc" to either CommentFragment or MainCalcActivity by
		// the moreButton listener.
		return html;
	}
			
	/**
	 * Tag 0 hides the section text and shows the error bar. Tag 1 shows the pye_error message when
	 * no table row fits, and any other tag shows br_error; recalculate uses 2 when knom is zero.
	 * Every tag clears the breaker text and disables moreButton, so no report can be opened from a
	 * failed state.
	 */
	private void focusInputByTag(int tag){
		
		if(tag == 0){

			sectionText.setText("");
			sectionText.setVisibility(View.INVISIBLE);
			errorBar.setVisibility(View.VISIBLE);
			collectFlags(errorBar);			
			
		}else if(tag == 1){
						
			sectionText.setVisibility(View.VISIBLE);
			errorBar.setVisibility(View.GONE);	
			sectionText.setText(getResources().getString(R.string.pye_error));
			
		}else{
						
			sectionText.setVisibility(View.VISIBLE);
			errorBar.setVisibility(View.GONE);	
			sectionText.setText(getResources().getString(R.string.br_error));
		}
		
		// moreButton is always disabled here, which keeps getClipboardText from reading a results
		// array that no longer matches the inputs.
		breakerText.setText("");		
		moreButton.setEnabled(false);
	}
	
	/**
	 * Gets both preference stores early, so they exist before onStart reads stateStorage and the
	 * report reads defaultPrefs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		
		// layoutId is the inherited field that names this screen's layout.
		layoutId = R.layout.pue_breaker;
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// stateStorage is private to the app and named by a string resource, and it holds only
		// this screen's inputs.
		stateStorage = getActivity().getSharedPreferences(getString(R.string.pyebrsave_name),
				Activity.MODE_PRIVATE);
	}

	/**
	 * Runs after onActivityCreated has wired the views. Each setText or setSelection here may fire
	 * a listener that calls recalculate(edited); while edited is false those calls return at once.
	 * The explicit recalculate(true) at the end then computes the restored state a single time.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// A fresh formatter on each start replaces the one made at field initialisation.
		formulas = new NumberFormatter();
		 		
	    // Keys and defaults must match those written in onPause; the drop field defaults to 5 and
	    // the user factor to 1.
	    spinnerWho.setSelection(stateStorage.getInt("who", 0));
	    kpdSpinner.setSelection(stateStorage.getInt("edkpd", 0));
	    spinnerMat.setSelection(stateStorage.getInt("mat", 0));
	    spinnerSort.setSelection(stateStorage.getInt("sort", 0));
	    spinnerTemp.setSelection(stateStorage.getInt("temp", 0));
	    spinnerPv.setSelection(stateStorage.getInt("pv", 0));
	    	    
	    editCos.setText(stateStorage.getString("cos", ""));
	    editKpd.setText(stateStorage.getString("kpd", ""));
	    editLength.setText(stateStorage.getString("len", ""));
	    editPower.setText(stateStorage.getString("p", ""));
	    editUserFactor.setText(stateStorage.getString("user", "1"));
	    editDeltaU.setText(stateStorage.getString("delta", "5"));
	    editVoltage.setText(stateStorage.getString("u", ""));
	    editStartCurrent.setText(stateStorage.getString("start", ""));
	    spinnerLen.setSelection(stateStorage.getInt("edl", 0));
	    spinnerDrop.setSelection(stateStorage.getInt("edd", 0));
	    spinnerCharge.setSelection(stateStorage.getInt("edi", 0));
	    
	    editVoltage.requestFocus();
	    
		// Passing true bypasses the edited flag, so a saved valid input shows its result as soon
		// as the screen appears.
		recalculate(true);
		
    }

	/**
	 * Finds every view, gives each edit field the custom keyboard listeners and
	 * DecimalInputFilter2, and attaches change listeners that feed recalculate.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
			
		super.onActivityCreated(savedInstanceState);
		
		// A device whose resources set has_three_panes opens the report inside this activity
		// instead of starting a new one.
		if(getResources().getBoolean(R.bool.has_three_panes)){
			threePanes = true;
		}
		
		
		assert (getView() != null);
				
		moreButton = (Button) getView().findViewById(R.id.button_more);
		moreButton.setEnabled(false);
		// The check guards against the starting {0,0}, the -1 failure value and -2. In practice
		// the button is enabled only after a successful recalculate.
		moreButton.setOnClickListener(new OnClickListener() {
			  
			  @Override
			  public void onClick(View v) {
						
					if(results == null || results.length == 0 || results[0] == -1 || results[0] == -2)	{  
						return; 
					}else{
						
						String logData = getClipboardText();
						
						// Replaces calculation_fragment and adds the change to the back stack, so
						// Back returns to this calculator.
						if(threePanes){
							CommentFragment details = new CommentFragment();
     										        
							Bundle args = new Bundle();
							args.putString("datacalc", logData);
							args.putString("app", getResources().getString(R.string.res_output_puebr));
					        
							details.setArguments(args);
					       
							FragmentTransaction transaction = getFragmentManager() 
								.beginTransaction(); 
 
							transaction.replace(R.id.calculation_fragment, details);
							transaction.addToBackStack((String) null); 
							transaction.commit();
							
						}else{
							// On other layouts the same report and title go to MainCalcActivity as
							// extras, with category index 41.
							Intent i = new Intent(getActivity(), MainCalcActivity.class);
							
							i.putExtra("catIndex", 41);
							i.putExtra("datacalc", logData);
							i.putExtra("app", getResources().getString(R.string.res_output_puebr));
							
							startActivity(i); 
						}							
					}
				}
			});
		
		
		// Resets every input to its empty or default state and ends in the generic error state.
		OnClickListener bListenerClear = new OnClickListener() {
			  
			  @Override
			  public void onClick(View v) {
			   
				  	// Clearing edited first makes each following setText and setSelection skip its
				  	// recalculation.
				  	edited = false;
				  	
				  	editPower.setText("");
				  	editLength.setText("");				  	
				  	editCos.setText("");
				  	editKpd.setText("");
					editVoltage.setText("");	
					editDeltaU.setText("5");
					editUserFactor.setText("1");
					editStartCurrent.setText("");
					
					spinnerDrop.setSelection(0);
					spinnerCharge.setSelection(0);
					spinnerWho.setSelection(0);
					spinnerMat.setSelection(0);
					spinnerSort.setSelection(0);
					spinnerTemp.setSelection(0);
					spinnerPv.setSelection(0);
					
				  editVoltage.requestFocus();
				  
				  // Done last so that the empty fields end with the error bar showing and
				  // moreButton disabled.
				  focusInputByTag(0);
			  }
		};
	 
		Button button1 = (Button) getView().findViewById(R.id.button_clear);
		button1.setOnClickListener(bListenerClear);
		
		errorBar = (InputError) getView().findViewById(R.id.errBar);		
		tempLabel = (TextView) getView().findViewById(R.id.tv_temp_pye);
		
		// Input type TYPE_NULL keeps the system keyboard away, so input comes through
		// keyTouchListener and focusListener, inherited from ElectricKeyboardFragment.
		editPower = (ElMyEdit) getView().findViewById(R.id.seditp);
		editPower.setInputType(InputType.TYPE_NULL);	
	    editPower.setOnTouchListener(keyTouchListener);
	    editPower.setOnFocusChangeListener(focusListener);
	    editPower.setFilters(new InputFilter[] { new DecimalInputFilter2()});
		  
		editStartCurrent = (ElMyEdit) getView().findViewById(R.id.seditk);
		editStartCurrent.setInputType(InputType.TYPE_NULL);	
		editStartCurrent.setOnTouchListener(keyTouchListener);
		editStartCurrent.setOnFocusChangeListener(focusListener);
	    editStartCurrent.setFilters(new InputFilter[] { new DecimalInputFilter2()});
	    
		editVoltage = (ElMyEdit) getView().findViewById(R.id.seditu);
		editVoltage.setInputType(InputType.TYPE_NULL);	
		editVoltage.setOnTouchListener(keyTouchListener);
		editVoltage.setOnFocusChangeListener(focusListener);
	    editVoltage.setFilters(new InputFilter[] { new DecimalInputFilter2()});
	    
		editLength = (ElMyEdit) getView().findViewById(R.id.seditl);
		editLength.setInputType(InputType.TYPE_NULL);	
		editLength.setOnTouchListener(keyTouchListener);
		editLength.setOnFocusChangeListener(focusListener);
	    editLength.setFilters(new InputFilter[] { new DecimalInputFilter2()});
	    		
	    editDeltaU = (ElMyEdit) getView().findViewById(R.id.br_deltau);
	    editDeltaU.setInputType(InputType.TYPE_NULL);
	    editDeltaU.setOnTouchListener(keyTouchListener);
	    editDeltaU.setOnFocusChangeListener(focusListener);
	    editDeltaU.setFilters(new InputFilter[] { new DecimalInputFilter2()});
	    
	    editCos = (ElMyEdit) getView().findViewById(R.id.seditcosF);
	    editCos.setInputType(InputType.TYPE_NULL);
	    editCos.setOnTouchListener(keyTouchListener);
	    editCos.setOnFocusChangeListener(focusListener);
	    editCos.setFilters(new InputFilter[] { new DecimalInputFilter2()});
	    
	    editKpd = (ElMyEdit) getView().findViewById(R.id.seditkpd);
	    editKpd.setInputType(InputType.TYPE_NULL);
	    editKpd.setOnTouchListener(keyTouchListener);
	    editKpd.setOnFocusChangeListener(focusListener);
	    editKpd.setFilters(new InputFilter[] { new DecimalInputFilter2()});
	    	    
	    editUserFactor = (ElMyEdit) getView().findViewById(R.id.iec_user_factor);
	    editUserFactor.setInputType(InputType.TYPE_NULL);
	    editUserFactor.setOnTouchListener(keyTouchListener);
	    editUserFactor.setOnFocusChangeListener(focusListener);
	    editUserFactor.setFilters(new InputFilter[] { new DecimalInputFilter2()});
	    // Set before the watcher is attached, so this initial "1" triggers no recalculation.
	    editUserFactor.setText("1");
	    // Values above 1 are reset to "1" with a toast. That setText fires this watcher again with
	    // "1", which recalculates, and then the outer call recalculates once more.
	    editUserFactor.addTextChangedListener(new TextWatcher() {
			
    		public void afterTextChanged(Editable s) {}
    		public void beforeTextChanged(CharSequence s, int start,
    	    int count, int after) {}

    		public void onTextChanged(CharSequence s, int start,
    			int before, int count) {
    			
    			// An empty field or a lone "." would throw in parseFloat, so the watcher leaves
    			// without a recalculation.
    			if("".equals(s.toString()) || ".".equals(s.toString())){ 					
    				return;		
    			}
    			
        		if( Float.parseFloat(editUserFactor.getText().toString()) > 1 ){
					
        			showToast(R.string.no_user);
					editUserFactor.setText("1");
					editUserFactor.clearFocus();
					editUserFactor.requestFocus();
				}
        		

	    		recalculate(edited);
    		}
    	});
	    
		sectionText = (TextView) getView().findViewById(R.id.tv_brline_res_sec);
		breakerText = (TextView) getView().findViewById(R.id.tv_brline_res_br);
			
		// The installation-type list is copied into an ArrayList, so the adapter gets its own
		// mutable list.
		ArrayList < String > wireWho = new ArrayList < String > ();
		Collections.addAll(wireWho, getResources().getStringArray(R.array.arr_wire_who));
		
		spinnerMat = (ElMySpinner) getView().findViewById(R.id.spinnerMat);
		
		ArrayAdapter<String> adapterCable = new StringArrayAdapter(getActivity(), 
				getResources().getStringArray(R.array.wire_select_mat));
		adapterCable.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerMat.setAdapter(adapterCable);
		spinnerMat.setOnTouchListener(consumeTouchListener);	

		// Each spinner listener below just recalculates, subject to edited, except spinnerWho,
		// which also relabels the temperature field.
		spinnerMat.setOnItemSelectedListener(new OnItemSelectedListener() {
			  public void onItemSelected(AdapterView <? > parent, View view,
			    int position, long id) {
							
				  recalculate(edited);
			  }
			  public void onNothingSelected(AdapterView <? > parent) {

			  }
		});

		spinnerTemp = (ElMySpinner) getView().findViewById(R.id.spinnertemperature);
		
		ArrayAdapter<String> adapterInsulatrion =  new StringArrayAdapter(getActivity(), 
				getResources().getStringArray(R.array.section_temperature));
		
		adapterInsulatrion.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerTemp.setAdapter(adapterInsulatrion);
		spinnerTemp.setOnTouchListener(consumeTouchListener);

		spinnerTemp.setOnItemSelectedListener(new OnItemSelectedListener() {
			  public void onItemSelected(AdapterView <? > parent, View view,
			    int position, long id) {			
				  recalculate(edited);
			  }
			  public void onNothingSelected(AdapterView <? > parent) {

			  }
		});
		
		spinnerWho = (ElMySpinner) getView().findViewById(R.id.spinnerWho);
					
		ArrayAdapter<String> adapterWho = new StringArrayAdapter(getActivity(), wireWho);
		
		adapterWho.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerWho.setAdapter(adapterWho);
		spinnerWho.setOnTouchListener(consumeTouchListener);
		
		// Positions 9 and 10 switch the temperature label to the res_t_gr text, as the report does
		// for the same two positions.
		spinnerWho.setOnItemSelectedListener(new OnItemSelectedListener() {
			  public void onItemSelected(AdapterView <? > parent, View view,
			    int position, long id) {
				  
				if (position == 9 || position == 10) {
					tempLabel.setText(getResources().getString(R.string.res_t_gr));
				} else {
					tempLabel.setText(getResources().getString(R.string.ambient_label));
				}  
				
				recalculate(edited);
			  }
			  public void onNothingSelected(AdapterView <? > parent) {

			  }
		});
		
		
		spinnerSort = (ElMySpinner) getView().findViewById(R.id.spinnersort_of_current);
		
		ArrayAdapter<String> adapterSort = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.breaker_sort_of_current));				
	
		adapterSort.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerSort.setAdapter(adapterSort);				
		spinnerSort.setOnTouchListener(consumeTouchListener);
	
		spinnerSort.setOnItemSelectedListener(new OnItemSelectedListener() {
			  public void onItemSelected(AdapterView <? > parent, View view,
			    int position, long id) {			
				  recalculate(edited);
			  }
			  public void onNothingSelected(AdapterView <? > parent) {

			  }
		});
		
		
		spinnerPv = (ElMySpinner) getView().findViewById(R.id.spinner_pv);
		
		ArrayAdapter<String> adapterPv =  new StringArrayAdapter(getActivity(), 
				getResources().getStringArray(R.array.motor_pv));
		
		adapterPv.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerPv.setAdapter(adapterPv);
		spinnerPv.setOnTouchListener(consumeTouchListener);

		spinnerPv.setOnItemSelectedListener(new OnItemSelectedListener() {
			  public void onItemSelected(AdapterView <? > parent, View view,
			    int position, long id) {	
				  recalculate(edited);
				  
			  }
			  public void onNothingSelected(AdapterView <? > parent) {

			  }
		});
		
		// Unlike some of the watchers below, the power watcher does no empty check here;
		// recalculate's own parse catches an empty value and shows the error.
		editPower.addTextChangedListener(new TextWatcher() {
			
  		public void afterTextChanged(Editable s) {}
  		public void beforeTextChanged(CharSequence s, int start,
  	    int count, int after) {}

		public void onTextChanged(CharSequence s, int start,
  			int before, int count) {
				
	    		recalculate(edited);
  		}
  	});
		
		editStartCurrent.addTextChangedListener(new TextWatcher() {
			
	  		public void afterTextChanged(Editable s) {}
	  		public void beforeTextChanged(CharSequence s, int start,
	  	    int count, int after) {}

			public void onTextChanged(CharSequence s, int start,
	  			int before, int count) {
				
				// Empty or "." starting multiple, drop or cos shows the error bar at once, even
				// while edited is false.
				if("".equals(s.toString()) || ".".equals(s.toString())){
	  				
	  				focusInputByTag(0);		
	  				return;
	  				
	  			}
				
	    		recalculate(edited);
	  		}
	  	});		
		
	    editVoltage.addTextChangedListener(new TextWatcher() {
			
	  		public void afterTextChanged(Editable s) {}
	  		public void beforeTextChanged(CharSequence s, int start,
	  	    int count, int after) {}

	  		public void onTextChanged(CharSequence s, int start,
	  			int before, int count) {
	    				    				    			
	    		recalculate(edited);
	  		}
	  	});
	    
	    editDeltaU.addTextChangedListener(new TextWatcher() {
			
	  		public void afterTextChanged(Editable s) {}
	  		public void beforeTextChanged(CharSequence s, int start,
	  	    int count, int after) {}

	  		public void onTextChanged(CharSequence s, int start,
	  			int before, int count) {
	    				
	  			if("".equals(s.toString()) || ".".equals(s.toString())){
	  				
	  				focusInputByTag(0);		
	  				return;
	  				
	  			}			

	    		recalculate(edited);
	  		}
	  	});
		
	    editLength.addTextChangedListener(new TextWatcher() {
			
	  		public void afterTextChanged(Editable s) {}
	  		public void beforeTextChanged(CharSequence s, int start,
	  	    int count, int after) {}

	  		public void onTextChanged(CharSequence s, int start,
	  			int before, int count) {
	  			 
		    		recalculate(edited);
	  		}
	  	});
	    
	    editCos.addTextChangedListener(new TextWatcher() {
			
	  		public void afterTextChanged(Editable s) {}
	  		public void beforeTextChanged(CharSequence s, int start,
	  	    int count, int after) {}

	  		public void onTextChanged(CharSequence s, int start,
	  			int before, int count) {
	  			
	  			if("".equals(s.toString()) || ".".equals(s.toString())){ 					
	  				
	  				focusInputByTag(0);		
	  				return;		
	  			}
	  			
	    		// A power factor above 1 is reset to "1". That setText re-enters this watcher and
	    		// recalculates, and then the outer call recalculates again.
	    		if( Float.parseFloat(editCos.getText().toString()) > 1 ){
					
	    			showToast(R.string.no_cos);
					editCos.setText("1");
					editCos.clearFocus();
					editCos.requestFocus();
				}
	    		
	    		recalculate(edited);
	  		}
	  	});
	    
	    editKpd.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {}
	  		public void beforeTextChanged(CharSequence s, int start,
	  	    int count, int after) {}

			@SuppressLint("SetTextI18n")
			public void onTextChanged(CharSequence s, int start,
	  			int before, int count) {
	  			
				if("".equals(s.toString()) || ".".equals(s.toString())){
	  				
	  				focusInputByTag(0);		
	  				return;
	  				
	  			}			
	  			
	  			// Unlike the other watchers, efficiency clamps and recalculates only while edited
	  			// is true. The limit depends on the unit: 1 as a factor or 100 as a percent.
	  			if(edited){
	  				
	  				/* 0 - factor / 1 - percent */
	  				if( kpdSpinner.getSelectedItemPosition() == 0){
			    		
			    		// Position 0 is factor mode; for example, a typed 1.2 becomes "1" with a
			    		// toast.
			    		if(Double.parseDouble(s.toString()) > 1){

			    			showToast(R.string.no_kpd);
		  					editKpd.setText("1");
		  					editKpd.clearFocus();
		  					editKpd.requestFocus();
			    		}
			    		
			    	}else{
			    		
			    		if(Double.parseDouble(s.toString()) > 100){

			    			showToast(R.string.no_kpd_percent);
		  					editKpd.setText("100");
		  					editKpd.clearFocus();
		  					editKpd.requestFocus();
			    		}
			    		
			    	}		 	    				    			

		    		recalculate(edited);
			    }
	  		}
	  	});
	    
		spinnerCharge = (ElMySpinner) getView().findViewById(R.id.spinner_charge);
			
		ArrayAdapter<String> adapterAm = new StringArrayAdapter(getActivity(), 
				getResources().getStringArray(R.array.ed_charge));

		adapterAm.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerCharge.setAdapter(adapterAm);
		spinnerCharge.setOnTouchListener(consumeTouchListener);
		
		// Set before the listener is attached, so it triggers no recalculation.
		spinnerCharge.setSelection(0);
				
		spinnerCharge.setOnItemSelectedListener(new OnItemSelectedListener() {
			  public void onItemSelected(AdapterView <? > parent, View view,
			    int position, long id) {			
				  
				   recalculate(edited);
			  }
			  public void onNothingSelected(AdapterView <? > parent) {

			  }
		});
		
		ArrayAdapter<String> adapterAml= new StringArrayAdapter(getActivity(),
					getResources().getStringArray(R.array.ed_section_len));
			
		spinnerLen = (ElMySpinner) getView().findViewById(R.id.spinner_len); 
		adapterAml.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerLen.setAdapter(adapterAml);
		spinnerLen.setOnTouchListener(consumeTouchListener);
		
		spinnerLen.setOnItemSelectedListener(new OnItemSelectedListener() {
			  public void onItemSelected(AdapterView <? > parent, View view,
			    int position, long id) {			
				  
				  recalculate(edited);
			  }
			  public void onNothingSelected(AdapterView <? > parent) {

			  }
		});
		
		ArrayAdapter<String> adapterDrop = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.maxl_select_drop));
			
		spinnerDrop = (ElMySpinner) getView().findViewById(R.id.spinner_drop);
		adapterDrop.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerDrop.setAdapter(adapterDrop);
		spinnerDrop.setOnTouchListener(consumeTouchListener);

		spinnerDrop.setOnItemSelectedListener(new OnItemSelectedListener() {
			  public void onItemSelected(AdapterView <? > parent, View view,
			    int position, long id) {
				  
				  recalculate(edited);
			  }
			  public void onNothingSelected(AdapterView <? > parent) {

			  }
		});
		
		kpdSpinner = (ElMySpinner) getView().findViewById(R.id.sp_kpd);
		
		ArrayAdapter<String> adapterKpd = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.demand_ed));
		
		adapterKpd.setDropDownViewResource(R.layout.spinner_dropdown_item);
		kpdSpinner.setAdapter(adapterKpd);
		kpdSpinner.setOnTouchListener(consumeTouchListener);
		
		// Converts the efficiency when its unit changes, keeping the same value. Example: 85 in
		// percent becomes 0.85 when position 0 is chosen.
		kpdSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// isNonPositive, an inherited helper, is checked first so that parseFloat only
				// sees text it has accepted.
				if (edited && !isNonPositive(editKpd.getText().toString())) {

					float capacity = Float.parseFloat(editKpd.getText().toString());

					// Position 0 divides by 100 and any other position multiplies by 100, so
					// switching back and forth round-trips. For example, 0.85 becomes 85 and then
					// 0.85 again.
					switch (position) {
					case 0:
						capacity = capacity / 100;
						break;
					default:
						capacity = capacity * 100;
						break;
					}
					
		    		// Four decimals in factor mode and two in percent mode; the setText fires
		    		// editKpd's watcher, which then recalculates.
		    		editKpd.setText(NumberFormatter.formatValue(capacity, position == 0 ? 4 : 2));
		    		
		    		// Moves the cursor to the end of the new text, so further typing appends.
		    		int pos = editKpd.length();
		    		editKpd.setSelection(pos);
			    	
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});    
	}
		
	/**
	 * Saves every input under the same keys onStart reads, so the screen reopens as it was left.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Clearing edited here means listener calls caused by the restore in the next onStart skip
		// recalculation until onStart forces one.
		edited = false;
	    
	    // Saves the edit fields as raw text, so empty or partial values come back exactly as
	    // typed.
	    SharedPreferences.Editor ed = stateStorage.edit();
	    
	    ed.putInt("mat", spinnerMat.getSelectedItemPosition());
	    ed.putInt("sort", spinnerSort.getSelectedItemPosition());
	    ed.putInt("temp", spinnerTemp.getSelectedItemPosition());
	    ed.putInt("pv", spinnerPv.getSelectedItemPosition());
	    ed.putInt("who", spinnerWho.getSelectedItemPosition());
	    ed.putInt("edl", spinnerLen.getSelectedItemPosition());
	    ed.putInt("edd", spinnerDrop.getSelectedItemPosition());
	    ed.putInt("edi", spinnerCharge.getSelectedItemPosition());
	    ed.putInt("edkpd", kpdSpinner.getSelectedItemPosition());
	    	    
	    ed.putString("p", editPower.getText().toString());
	    ed.putString("u", editVoltage.getText().toString());
	    ed.putString("cos", editCos.getText().toString());
	    ed.putString("kpd", editKpd.getText().toString());	    
	    ed.putString("len", editLength.getText().toString());
	    ed.putString("delta", editDeltaU.getText().toString());
	    ed.putString("start", editStartCurrent.getText().toString());
	    ed.putString("user", editUserFactor.getText().toString());
	    
	    // apply writes asynchronously, so onPause does not wait for disk I/O.
	    ed.apply();	
	}
}
