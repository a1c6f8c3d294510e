/*
 * Converts between the power values of an AC load from a power factor and one of two power fields,
 * and can also compute a compensation value for a second, target power factor. Each input's text
 * watcher acts only while that field has focus. It fills the other fields through computeP,
 * computeA and computeR, then pushes the values into the result labels through refreshResults.
 * Field text, the compensation toggle and the last-edited field are restored in onStart and saved
 * in onPause. The More button turns the results into an HTML report, shown either in a side pane
 * or in a new activity.
 */
package buba.electric.mobileelectrician.convert;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ConvertPowerFragment extends ElectricKeyboardFragment {

	private NumberFormatter formatter = new NumberFormatter();
	
	/**
	 * editA's value is shown in resP, editP's with unit VA, and editR's with unit VAR; editR is
	 * only ever filled by computeR, while editCos is the base power factor and editNewCos the
	 * target one.
	 */
	private ElMyEdit editA = null;	
	private ElMyEdit editP = null;
	private ElMyEdit editR = null;
	private ElMyEdit editCos = null;
	private ElMyEdit editNewCos = null;	
    private TextView resVa;
    private TextView resP;
    private TextView resVar;
    private TextView resCos;

    private TableRow tcosRow;
    private TextView resKrm;
    private LinearLayout krmLayout;
	private ImageView tcosToggle;
	/**
	 * Changed together with editNewCos's enabled state (here, in onStart and in the toggle), so
	 * the report builders can test editNewCos.isEnabled() instead.
	 */
	boolean krmEnabled = true;
	
	private Button buttonMore;
	
	/**
	 * Set in onActivityCreated from the has_three_panes boolean resource; it picks where the More
	 * button shows the report.
	 */
	private boolean twoPane = false; // flag of view-pane mode
	
	private SharedPreferences prefs18;
	/**
	 * Shared by the editCos and editNewCos watchers: beforeTextChanged stores the text before the
	 * edit, so an out-of-range value can be put back with setText(lastText).
	 */
	private String lastText = "";

    // 0 - a;	1 - p;
    private boolean[] focusFlags = {false, false};
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);         
        layoutId = R.layout.convert_power;           
        // Mode 0 opens a private preferences file; its keys are a, p, r, cos, newcos, ykrm and
        // et_sel, written in onPause.
        prefs18 = getActivity().getSharedPreferences( getString(R.string.convpowersave_name), 0);
    }      
    
    @Override
    public void onStart() {
        super.onStart();

	    // Runs after onActivityCreated has bound every view, so the fields are non-null here;
	    // these setText calls start a recalculation only in a field that already has focus,
	    // because each watcher first checks isFocused().
	    editA.setText(prefs18.getString("a", ""));
        editP.setText(prefs18.getString("p", ""));
        editR.setText(prefs18.getString("r", ""));
        editCos.setText(prefs18.getString("cos", ""));
        editNewCos.setText(prefs18.getString("newcos", ""));
		
		// Defaults to false, so with no saved state the target power factor row and the
		// compensation result stay hidden and editNewCos is disabled.
		if (prefs18.getBoolean("ykrm", false)) {
        	krmEnabled = true;
        	tcosRow.setVisibility(View.VISIBLE);
    		krmLayout.setVisibility(View.VISIBLE);
		    tcosToggle.setImageResource(R.drawable.btn_check_on);
        	editNewCos.setEnabled(true);     		        
        } else {
        	krmEnabled = false;
        	tcosRow.setVisibility(View.GONE);
    		krmLayout.setVisibility(View.GONE);		    
        	tcosToggle.setImageResource(R.drawable.btn_check_off);
        	editNewCos.setEnabled(false);
        }

        // Restores which of editA or editP was edited last; focusField also resets focusFlags, so
        // the report type chosen by buildReport survives a restart.
        focusField(prefs18.getInt("et_sel", 0));
        // Needed because the restored text usually does not pass through the watchers'
        // recalculation, so the result labels would otherwise stay empty.
        refreshResults();
		
    }
	
    @Override
    public void onActivityCreated(Bundle view) {
        super.onActivityCreated(view); 		
		
		if (getResources().getBoolean(R.bool.has_three_panes)) { 
			twoPane = true;
		}
         
        View swipeView = getView();
		assert swipeView != null;      
		
		resVa = (TextView) getView().findViewById(R.id.power_res_va);
		resP = (TextView) getView().findViewById(R.id.power_res_p);
		resVar = (TextView) getView().findViewById(R.id.power_res_var);
		resCos = (TextView) getView().findViewById(R.id.power_res_cos);
		resKrm = (TextView) getView().findViewById(R.id.power_res_krm);
		
		// Clears every field and result; focus then moves to editCos, the field the calculation
		// starts from.
		Button clear = (Button) getView().findViewById(R.id.button_clear);
	    clear.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
				 editA.setText("");
				 editP.setText("");
				 editR.setText("");
				 editCos.setText("");
				 editNewCos.setText("");
				 resCos.setText("");
				 resVa.setText("");
                 resP.setText("");
                 resVar.setText("");
                 resKrm.setText("");
				 editCos.requestFocus();
        	}
    	});
		
        buttonMore = ((Button)getView().findViewById(R.id.button_more));	
        buttonMore.setEnabled(true);
        buttonMore.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
			 
			// Two-pane layouts swap a CommentFragment into the calculation container and add it to
			// the back stack so Back returns here; other layouts send the same report and label to
			// MainCalcActivity.
			if (twoPane) {  // show report in a fragment
				CommentFragment cf = new CommentFragment();
				Bundle extras = new Bundle();								
				extras.putString("datacalc", buildReport());			    
				extras.putString("app", getResources().getString(R.string.conv_power_label));
				cf.setArguments(extras);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.calculation_fragment, cf);				
				ft.addToBackStack((String) null);
				ft.commit();				
			} else {  // show report in an activity
			
				Intent loadAct = new Intent(getActivity(),  MainCalcActivity.class);       // Explicit Intent
				loadAct.putExtra("catIndex", 41); // category
				loadAct.putExtra("datacalc", buildReport()); // body
				loadAct.putExtra("app", getResources().getString(R.string.conv_power_label)); // head			
				startActivity(loadAct);
			}
			
        	}
    	});
		
		// The toggle shows or hides the compensation row and result, and keeps krmEnabled and
		// editNewCos's enabled state in step.
		tcosToggle = ((ImageView)getView().findViewById(R.id.power_t_cos));
		tcosToggle.setOnClickListener( new View.OnClickListener() {		
			public void onClick(View v) {  
				if(!krmEnabled){     
					tcosToggle.setImageResource(R.drawable.btn_check_on);
					tcosRow.setVisibility(View.VISIBLE);
					krmLayout.setVisibility(View.VISIBLE);
					editNewCos.setEnabled(true);
					// request focus to tcos field
					editNewCos.requestFocus();
					krmEnabled = true;
					String tCosText = editNewCos.getText().toString();
					// When compensation is turned back on, a saved target power factor below the
					// current base one is cleared with a toast; isEmptyValue also treats a zero
					// target as empty, so no check is made then.
					if (!isEmptyValue(tCosText) && parseValue(editCos.getText().toString()) > parseValue(tCosText)) {
						showToast(R.string.power_toast_err);
						editNewCos.setText("");
					}
					refreshResults();
				}  else{ 
					// Turning compensation off only hides resKrm; its text stays until the next
					// refresh, clear or clearByMode.
					tcosRow.setVisibility(View.GONE);
					krmLayout.setVisibility(View.GONE);
					tcosToggle.setImageResource(R.drawable.btn_check_off);
					editNewCos.setEnabled(false);
					krmEnabled = false;
				}
				// enable | disable button_more
				updateButtonState();
			}					
		});
	    
        // These are assigned after the toggle listener is created, but before any click can run
        // it, since clicks arrive only after onActivityCreated returns.
        krmLayout = (LinearLayout) getView().findViewById(R.id.ll_res_krm);
        tcosRow = (TableRow) getView().findViewById(R.id.tr_tcos);
        
        // edit cos
 		editCos = (ElMyEdit)getView().findViewById(R.id.et_power_cos);     
 		// TYPE_NULL stops the system soft keyboard, so input comes through the inherited
 		// keyTouchListener and focusListener instead; the same three lines are repeated for every
 		// field.
 		editCos.setInputType(InputType.TYPE_NULL);
 		editCos.setOnTouchListener( keyTouchListener ); // for show keyboard
        editCos.setOnFocusChangeListener(focusListener); // for keyboard				         
        
		// edit a
 		editA = (ElMyEdit)getView().findViewById(R.id.et_power_a);     
 		editA.setInputType(InputType.TYPE_NULL);
 		editA.setOnTouchListener( keyTouchListener ); // for show keyboard
        editA.setOnFocusChangeListener(focusListener); // for keyboard        
		
		// edit p
 		editP = (ElMyEdit)getView().findViewById(R.id.et_power_p);     
 		editP.setInputType(InputType.TYPE_NULL);
 		editP.setOnTouchListener( keyTouchListener ); // for show keyboard
        editP.setOnFocusChangeListener(focusListener); // for keyboard
		
		// edit r
 		editR = (ElMyEdit)getView().findViewById(R.id.et_power_r);     
 		editR.setInputType(InputType.TYPE_NULL);
 		editR.setOnTouchListener( keyTouchListener ); // for show keyboard        
        editR.setOnFocusChangeListener(focusListener); // for keyboard
		// editR only holds the computed value, so it is disabled and cannot take focus, and it has
		// no text watcher.
		editR.setEnabled(false);
    	editR.setFocusable(false);
    	editR.setFocusableInTouchMode(false);
		
		// edit tcos
 		editNewCos = (ElMyEdit)getView().findViewById(R.id.et_power_tcos);     
 		editNewCos.setInputType(InputType.TYPE_NULL);
 		editNewCos.setOnTouchListener( keyTouchListener ); // for show keyboard        
		editNewCos.setOnFocusChangeListener(focusListener); // for keyboard		

		editCos.addTextChangedListener(new TextWatcher() {  // power cos
	        @Override
            public void afterTextChanged(Editable s) {	
				updateButtonState();				
			}
	        @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
				// Captured before each change so that a rejected value can be restored.
				lastText = editCos.getText().toString();
			}
			
	        @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Filters out changes made by setText from other watchers; for example, when editA
				// writes into editP, editP is not focused, so its watcher does nothing and no loop
				// starts.
				if (editCos.isFocused()) { // entered by user							
		   		   if (isEmptyValue(s.toString())) {
		   		      clearByMode("cos");		   		      
		   		   } else {
		   			  double cos;
					  try {
						cos = parseValue(editCos.getText().toString()); // is real number
					  } catch (Exception e) {
						return;
					  }
					  if (cos != 0) {
						// cos > 1 ?
						if ( cos > 1 ) {
						  showToast(R.string.no_cos);
						  editCos.setText(lastText); // last_good					      
						  editCos.clearFocus();
						  editCos.requestFocus( );
						} else {
							
							// With compensation on, the base power factor may not exceed a set
							// target one; the edit is reverted and the method returns before
							// anything is recomputed.
							if (!isEmptyValue(editNewCos.getText().toString())) {
								double tCos = parseValue(editNewCos.getText().toString());
								if (krmEnabled && (cos > tCos)) {
									showToast(R.string.power_toast_err);
									editCos.setText(lastText); // last_good					      
									editCos.clearFocus();
									editCos.requestFocus( );
									return;
								}																
							} 

							// Fills whichever power field is empty; for example, editA 800 and cos
							// 0.8 with an empty editP gives editP = computeP() = 1000.
							if (isEmptyValue(editP.getText().toString())) { // compute p
								editP.setText(computeP());
							} else {
								
								if (isEmptyValue(editA.getText().toString())) { // compute a
									editA.setText(computeA());
								} else { // compute p,a
									editP.setText(computeP());
									editA.setText(computeA());
								}
							}
							// The reactive value always follows once both power fields are
							// settled, since computeR reads both of them.
							editR.setText(computeR());
						
							refreshResults();
						}											
					  }
		   		   }	
				}
			}
		});		

		editA.addTextChangedListener(new TextWatcher() {		
	        @Override
            public void afterTextChanged(Editable s) {	
				updateButtonState();				
			}
	        @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
	        @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Active power entered by the user drives editP and editR, and marks index 0 in
				// focusFlags, which selects the VA report.
				if (editA.isFocused()) {  // entered by user
		   		   if (isEmptyValue(s.toString())) {
		   		      clearByMode("a");		   		      
		   		   } else {	   			  
		   			  editP.setText(computeP());
		   			 editR.setText(computeR());
		   			  refreshResults();
					focusInputByTag(0);
		   		   }
				} 
			}
		});
		
		editP.addTextChangedListener(new TextWatcher() {		
	        @Override
            public void afterTextChanged(Editable s) {	
				updateButtonState();				
			}
	        @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
	        @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Apparent power entered by the user drives editA and editR, and marks index 1 in
				// focusFlags, which selects the W report.
				if (editP.isFocused()) {  // entered by user			   		
		   		   if (isEmptyValue(s.toString())) {
		   		      clearByMode("p");		   		      
		   		   } else {	   			  
					  editA.setText(computeA());
		   			  editR.setText(computeR());
		   			  refreshResults();
					focusInputByTag(1);
				   }
				}
			}
		});
		
		editNewCos.addTextChangedListener(new TextWatcher() {  // tcos cos
	        @Override
            public void afterTextChanged(Editable s) {	
				updateButtonState();				
			}
	        @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
				lastText = editNewCos.getText().toString();
			}
			
	        @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// The target power factor goes through the same range check as the base one, but
				// only the compensation result depends on it, so a valid value just refreshes the
				// labels.
				if (editNewCos.isFocused()) { // entered by user							
		   		   if (isEmptyValue(s.toString())) {
		   		      clearByMode("tcos");		   		      
		   		   } else {
		   			  double cos = parseValue(editNewCos.getText().toString());
					  if (cos != 0) {
						// tcos > 1 ?
						if ( cos > 1 ) {
						  showToast(R.string.no_cos);
						  editNewCos.setText(lastText); // last_good					      
						  editNewCos.clearFocus();
						  editNewCos.requestFocus( );
						} else {
							double baseCos = parseValue(editCos.getText().toString());
							// With compensation on, a target below the base power factor is
							// refused and reverted.
							if (krmEnabled && (baseCos > cos)) {
								showToast(R.string.power_toast_err);
								editNewCos.setText(lastText); // last_good					      
								editNewCos.clearFocus();
								editNewCos.requestFocus( );								
							} else {																
								refreshResults();
							}
						}											
					  }
		   		   }	
				}
			}
		});		
       
		// The same decimal filter goes on all five fields, including the read-only editR.
		editCos.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		editNewCos.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		editA.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		editP.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		editR.setFilters(new InputFilter[]{new DecimalInputFilter2()});
    }

	
    @Override
    public void onPause() {
        super.onPause();

        // Saves every field as raw text, along with the toggle and the last-edited index, for
        // onStart to restore.
        SharedPreferences.Editor prEditor = prefs18.edit();
		 
        prEditor.putString("cos", editCos.getText().toString());
        
        prEditor.putString("a", editA.getText().toString());
        
        prEditor.putString("p", editP.getText().toString());
		
		prEditor.putString("r", editR.getText().toString());

        prEditor.putBoolean("ykrm", krmEnabled);

        prEditor.putString("newcos", editNewCos.getText().toString());

        prEditor.putInt("et_sel", selectedIndex());		
				
        // apply() commits to memory at once and writes to disk in the background, so onPause does
        // not wait on storage.
        prEditor.apply();
    }

    //==============================================================================================
    private String computeP () {

		// Returns "" when editA or editCos is empty or zero; otherwise editA / cos, for example
		// 800 / 0.8 = 1000, passed to NumberFormatter.formatValue with argument 2.
		String res = "";

		if (isEmptyValue(editA.getText().toString())) {						
			return res;
		}	
		double a = parseValue(editA.getText().toString());

		if (isEmptyValue(editCos.getText().toString())) {						
			return res;
		}	
		double cos = parseValue(editCos.getText().toString());
				
		res = NumberFormatter.formatValue(a / cos, 2);
		return res;	   
	} // end computeP

    //==============================================================================================
    private String computeR () {

		// Needs all three of editA, editCos and editP; the result is sqrt((a/cos)² − (cos·p)²),
		// for example a 800, cos 0.8, p 1000 gives sqrt(1000² − 800²) = 600.
		String res = "";

		if (isEmptyValue(editA.getText().toString())) {						
			return res;
		}	
		double a = parseValue(editA.getText().toString());

		if (isEmptyValue(editCos.getText().toString())) {						
			return res;
		}	
		double cos = parseValue(editCos.getText().toString());

		if (isEmptyValue(editP.getText().toString())) {						
			return res;
		}	
		double p = parseValue(editP.getText().toString());
		
		double r = Math.sqrt ( Math.pow(a/cos, 2) - Math.pow(cos*p, 2));
						
		res = NumberFormatter.formatValue(r, 2);
		return res;	   
	} // end computeR
	

    //==============================================================================================	
	private void refreshResults () {			
        
	// power
	double p = parseValue(editP.getText().toString());        
	// Empty or unparsable text reads as 0 through parseValue; the displayed value for 0 is
	// whatever formatWithUnit produces.
	resVa.setText(formatter.formatWithUnit(p, "VA", 2));   
	
	// p
	p = parseValue(editA.getText().toString()); 
	resP.setText(formatter.formatWithUnit(p, getResources().getString(R.string.om_label_P), 2));         
	
	// var
	double var = parseValue(editR.getText().toString());        
	resVar.setText(formatter.formatWithUnit(var, "VAR", 2));         
	
	// power factor
	resCos.setText( getResources().getString(R.string.cos_label)+ " " + editCos.getText().toString());
	    
	// While compensation is off, resKrm is left as it is rather than recomputed.
	if (krmEnabled) {		
		// krm
		resKrm.setText(formatter.formatWithUnit(computeKrm(), "VAR", 2));
	}
	
	}  //end  refreshResults
	
    //==============================================================================================
    
    private double computeKrm () {
	
	// Returns 0 if editA, editCos or editNewCos is empty or zero, so there is no division by a
	// zero power factor.
	double res = 0;

	// 1. get a
	if (isEmptyValue(editA.getText().toString())) return res;
	double a = parseValue(editA.getText().toString());
	
	// 2. get cos1
	if (isEmptyValue(editCos.getText().toString())) return res; // for empty | 0
	double cos1 = parseValue(editCos.getText().toString());
	
	// 3. get cos2
	if (isEmptyValue(editNewCos.getText().toString())) return res; // for empty | 0
	double cos2 = parseValue(editNewCos.getText().toString());
	
	// Each term sqrt(1 − c²) / c is tan φ; for example a 1000, cos1 0.8, cos2 0.95 gives (0.75 −
	// 0.3287) × 1000 ≈ 421.3.
	res = ((Math.sqrt( 1 - (cos1 * cos1)) / cos1 ) - (Math.sqrt(1 - (cos2 * cos2)) / cos2)) * a;	
	
	return res;
    }    


    //==============================================================================================
    private int selectedIndex() {
        // Returns the first flagged index, or 0 when no flag is set, so with no edit yet the VA
        // report is chosen.
        for (int i = 0; i < focusFlags.length; i++) {
            if (focusFlags[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Counts non-empty text, not non-zero values, and ignores editNewCos; More is enabled only
     * when all four of editA, editP, editR and editCos contain text.
     */
    private void updateButtonState() {
        int count = 0;
        if (editA.getText().length() != 0) count++;
        if (editP.getText().length() != 0) count++;
        if (editR.getText().length() != 0) count++;
        if (editCos.getText().length() != 0) count++;

        if (count == 4) {
            buttonMore.setEnabled(true);
        } else {
            buttonMore.setEnabled(false);
        }
    }

    private String buildReport() {
        String result;
        // Index 0 (editA edited last) builds the report with VA as the result; index 1 (editP)
        // builds the one with W as the result.
        switch (selectedIndex()) {
            case 0:
                result = buildVaReport();
                break;
            case 1:
                result = buildWReport();
                break;
            default:
                result = "";
                break;
        }
        return result;
    }




	//==============================================================================================
	private String buildVaReport ( ) {
	// data for result display

		String formula_krm = "";
		// These stay empty unless compensation is on and a target power factor is entered, which
		// leaves the compensation formula and rows out of the report.
		String res_krm = "";
		String res_ncos = "";

		String krm = getResources().getString(R.string.power_label_krm);


		// editNewCos.isEnabled() mirrors krmEnabled, so this is the toggle check.
		if (editNewCos.isEnabled()) {
			if (editNewCos.getText().length() > 0) {
				formula_krm = "<br/>"+krm+" = ((\u221A(1 - tcos(\u03C6)\u00B2) / tcos(\u03C6)) - (\u221A(1 - ncos(\u03C6)\u00B2) / ncos(\u03C6))) * power";
				res_krm = "<tr><td>"+getResources().getString(R.string.power_label_krm)+"</td><td style ='width:35%;'>"+resKrm.getText().toString()+"</td></tr>";
				res_ncos = "<tr><td>"+getResources().getString(R.string.new_cos)+"</td><td style ='width:35%;'>"+editNewCos.getText().toString() +"</td></tr>";
			}
		}

		// The formulas are written left-to-right even in a right-to-left layout.
		String formula = "<p dir = 'ltr' style ='padding-left:8px;'>VA = W / cos(\u03C6)"+"<br/>"+"VAR = \u221A(VA\u00B2 - W\u00B2)"+formula_krm+"</p>";
		String res_1 = "<tr><td>"+getResources().getString(R.string.power_va)
				+"</td><td style ='width:35%;'>"	+resVa.getText().toString()
				+"</td></tr><tr><td>"+getResources().getString(R.string.power_var)
				+"</td><td style ='width:35%;'>"	+resVar.getText().toString()
				+"</td></tr>"+res_krm;

		// The second table lists the inputs: active power and the power factor, plus the target
		// one when present.
		String res_2 = "<tr><td>"+getResources().getString(R.string.power_w)+"</td><td style ='width:35%;'>"	+resP.getText().toString()+"</td></tr>";
		String res_3 = "<tr><td>"+getResources().getString(R.string.power_labelcos)+"</td><td style ='width:35%;'>"	+editCos.getText().toString()+"</td></tr>";

		// The inherited report text goes inside the style element.
		String sb = loadReportText();
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		Date date = Calendar.getInstance().getTime();
		String tdrtl = "";
		// Direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL; an extra opening HTML tag with dir='rtl'
		// is then put before the html element.
		if(ViewCompat.getLayoutDirection(getView()) == 1) {
			tdrtl = "<HTML dir='rtl'>";
		}

		// The page holds the title, the formulas, the results table, the inputs table and a
		// date-time stamp in the device's default format.
		String result =	"<!doctype html>"	+ tdrtl
		+"<html class='no-js' lang='ru'><head>"
		+" <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
		+"<meta name='author' content=''>"
		+"<style type='text/css'>" + sb
		+"</style></head><body><div class='content'><p align='center'><i>"+getResources().getString(R.string.conv_power_label)+"</i></p>"
		+formula
		+"<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"
		+res_1
		+"</table><p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"
		+res_2
		+res_3
		+res_ncos
		+"</table><p align = 'right'>"
		+ dateFormat.format(date)
		+"</p></div></body></html>";

		return result;

	} // end  buildVaReport


	//==============================================================================================
	private String buildWReport ( ) {
	// data for result display

		String formula_krm = "";
		// Same structure as buildVaReport, but with W as the result and VA among the inputs.
		String res_krm = "";
		String res_ncos = "";

		String krm = getResources().getString(R.string.power_label_krm);


		if (editNewCos.isEnabled()) {
			if (editNewCos.getText().length() > 0) {
				formula_krm = "<br/>"+krm+" = ((\u221A(1 - tcos(\u03C6)\u00B2) / tcos(\u03C6)) - (\u221A(1 - ncos(\u03C6)\u00B2) / ncos(\u03C6))) * power";
				res_krm = "<tr><td>"+getResources().getString(R.string.power_label_krm)+"</td><td style ='width:35%;'>"+resKrm.getText().toString()+"</td></tr>";
				res_ncos = "<tr><td>"+getResources().getString(R.string.new_cos)+"</td><td style ='width:35%;'>"+editNewCos.getText().toString() +"</td></tr>";
			}
		}

		// Only the first formula and the order of the table rows differ from the VA report.
		String formula = "<p dir = 'ltr' style ='padding-left:8px;'>W = VA * cos(\u03C6)"+"<br/>"+"VAR = \u221A(VA\u00B2 - W\u00B2)"+formula_krm+"</p>";
		String res_1 = "<tr><td>"+getResources().getString(R.string.power_w)
				+"</td><td style ='width:35%;'>"	+resP.getText().toString()
				+"</td></tr><tr><td>"+getResources().getString(R.string.power_var)
				+"</td><td style ='width:35%;'>"	+resVar.getText().toString()
				+"</td></tr>"+res_krm;

		String res_2 = "<tr><td>"+getResources().getString(R.string.power_va)+"</td><td style ='width:35%;'>"	+resVa.getText().toString()+"</td></tr>";
		String res_3 = "<tr><td>"+getResources().getString(R.string.power_labelcos)+"</td><td style ='width:35%;'>"	+editCos.getText().toString()+"</td></tr>";

		String sb = loadReportText();
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		Date date = Calendar.getInstance().getTime();
		String tdrtl = "";
		if(ViewCompat.getLayoutDirection(getView()) == 1) {
			tdrtl = "<HTML dir='rtl'>";
		}

		String result =	"<!doctype html>"	+ tdrtl
		+"<html class='no-js' lang='ru'><head>"
		+" <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
		+"<meta name='author' content=''>"
		+"<style type='text/css'>" + sb
		+"</style></head><body><div class='content'><p align='center'><i>"+getResources().getString(R.string.conv_power_label)+"</i></p>"
		+formula
		+"<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"
		+res_1
		+"</table><p></p><table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"
		+res_2
		+res_3
		+res_ncos
		+"</table><p align = 'right'>"
		+ dateFormat.format(date)
		+"</p></div></body></html>";

		return result;

	} // end  buildWReport

    //==============================================================================================
	private String computeA()	{
		
		// Returns "" when editP or editCos is empty or zero; otherwise editP × cos, for example
		// 1000 × 0.8 = 800.
		String res = "";			

		if (isEmptyValue(editP.getText().toString())) {						
			return res;
		}	
		double p = parseValue(editP.getText().toString());

		if (isEmptyValue(editCos.getText().toString())) {						
			return res;
		}		
		double cos = parseValue(editCos.getText().toString());		
		
		return NumberFormatter.formatValue(p * cos, 2);
    }

    //==============================================================================================
    private void clearByMode(String mode){	
		
	// Clears what depended on a field the user has just emptied; any other mode string does
	// nothing.
	switch (mode) {		
        // line 1
	   case "a":
		    // An empty editA leaves no source for the other values: the dependent fields editP and
		    // editR and every result label except resCos are cleared.
		    resP.setText("");
			resVa.setText("");
			resVar.setText("");
			editP.setText("");
			editR.setText("");
        	resKrm.setText("");
			break;
        // line 2
	   case "p":    		    
			// An empty editP clears editA and editR and the three power results; resKrm is kept
			// here.
			resVa.setText("");
			resP.setText("");
			resVar.setText("");
			editA.setText("");
			editR.setText("");
			break;        
        // line 3
	   case "cos":	        
			// An empty power factor clears only the results; the entered power fields stay, ready
			// for a new cos.
			resVa.setText("");
			resP.setText("");
			resVar.setText("");
			resCos.setText("");
			resKrm.setText("");
			break;
        // line 4
	   case "tcos":	   
			// An empty target power factor affects only the compensation result.
			resKrm.setText("");
			break;	   		   
      }
    }
	    
    //==============================================================================================
    private boolean isEmptyValue(String text){   
		// Treats "", a lone "." and anything that parses to 0 as empty; since parseValue returns 0
		// on failure, text that cannot be parsed also counts as empty.
		return  "".equals(text) || ".".equals(text) || parseValue(text) == 0;
    }


    /**
     * Any parse failure yields 0.0 instead of an exception, so callers cannot tell a bad string
     * from zero.
     */
    private double parseValue(String text) {
        double result = 0.0;
        try {
            result = Double.parseDouble(text);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Sets only the given index to true, so at most one field is marked as last edited.
     */
    private void focusInputByTag(int tag) {
        for (int i = 0; i < focusFlags.length; i++) {
            focusFlags[i] = (i == tag);
        }
    }

	/**
	 * Indexes other than 0 and 1 leave focus and focusFlags unchanged; the cursor is placed at the
	 * end of the restored text.
	 */
	private void focusField(int index) {
		switch (index) {
			case 0:
				editA.requestFocus();
				editA.setSelection(editA.getText().length());
				focusInputByTag(0);
				break;
			case 1:
				editP.requestFocus();
				editP.setSelection(editP.getText().length());
				focusInputByTag(1);
				break;
		}
	}
   
}// end class
