/*
 * Sizes a protective device and a conductor for a load. recalculate reads the current, power and
 * start-coefficient fields plus the variant, material and start-type spinner positions, and passes
 * them through VoltageDropCalc. It prints the device rating with a class label, a wire diameter
 * and a cross-section, or an error text through showError. recalculate does nothing until onStart
 * sets the initialized flag. When the preference checkbox_vsd_preference is on, onPause stores
 * every field, spinner and radio state in the activity's private preferences, and onStart restores
 * them before the first recalculation; otherwise onCreate empties the fields and disables the
 * current field. calcCurrent and calcPower derive one quantity from the others, using the
 * sort-of-current spinner to choose three-phase or single-phase formulas.
 */
package buba.electric.mobileelectrician;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.VoltageDropCalc;

public class CalcWireSafety extends BaseActivity {
	 TableRow rowKwStart;
	 TableRow rowCos;
	 TableRow rowP;
	 RadioButton radioInductive;
	 RadioButton radioPower;
	 private Button buttonBack;
	 /**
	  * Activity-private store for the values saved in onPause under keys such as "i", "u" and
	  * "rbp"; prefsEditor is its editor, created once in onCreate and reused on every pause.
	  */
	 SharedPreferences savedPrefs;
	 SharedPreferences.Editor prefsEditor;
	 private TextView resultCurrent;
	 private TextView resultSection;
	 private TextView resultWire;
	 
	 MyElSpinner variantSpinner=null;
	 MyElSpinner materialSpinner=null;
	 MyElSpinner startSpinner=null;
	 MyElSpinner sortSpinner=null;
	 MyTextEdit startCurrentEdit=null;
	 MyTextEdit currentEdit=null;
	 MyTextEdit voltageEdit=null;
	 MyTextEdit powerEdit=null;
	 MyTextEdit efficiencyEdit=null;
	 MyTextEdit cosPhiEdit=null;	 
	 private VoltageDropCalc calculator =new VoltageDropCalc();
	 /**
	  * Restored from the saved "rbi" and "rbp" keys in onStart; the defaults false and true are
	  * the same defaults onStart uses when nothing was saved.
	  */
	 boolean inductiveChecked=false;
	 boolean powerChecked=true;
	 /**
	  * Guard read by recalculate: false from onCreate until the end of onStart, so on the first
	  * start no result is computed from half-wired views or partly restored fields.
	  */
	 private boolean initialized=false;
	 /**
	  * Default shared preferences, read here only for the checkbox_vsd_preference switch that
	  * decides whether input is cleared or saved and restored.
	  */
	 SharedPreferences prefs;
	 
	 String stateA="";
	 String stateB="";
	 boolean pending=false;
	 /**
	  * Mode 0 shows R.string.error and any other mode shows R.string.error1 in the current result;
	  * section and wire are blanked in both cases so no stale size stays beside an error.
	  */
	 private void showError(int mode) {
		 	if (mode==0)
		 		resultCurrent.setText (getResources().getString(R.string.error));
		 	else
		 		resultCurrent.setText (getResources().getString(R.string.error1));
		 	resultSection.setText ("");
		 	resultWire.setText("");
	 }
     
	 /**
	  * Returns 0 with no message when a field fails to parse or when current or voltage is not
	  * positive; only a zero cos phi calls showError. Efficiency is fixed at 1 here, so the result
	  * depends on current, cos phi and voltage alone.
	  */
	 private double calcCurrent(String p) {
		 double current,voltg,cosPh;
		 double result=0;
		 try {
		 current=Double.parseDouble(currentEdit.getText().toString());
		 voltg=Double.parseDouble(voltageEdit.getText().toString());
		 cosPh=Double.parseDouble(cosPhiEdit.getText().toString());
		 }
		 catch (Exception e) {
			 return result;
		 }             
	    	  if (current <=0 || voltg<=0) {
	    			result=0;	    	     
	    		}  
	    	  else
	    		  if (cosPh==0) {
	                  showError(0);
	                  result=0;
	              } else {
	            	  // Sort positions 0 and 1 both use the three-phase formula; every other
	            	  // position uses the single-phase one.
	            	  switch (sortSpinner.getSelectedItemPosition()) {
	            	  case 0:
	            	  case 1:
	            		  result=calculator.powerThreePhase(current, cosPh, 1, voltg);
	            		  break;
	            	  default:
	            		  result=calculator.powerSinglePhase(current, cosPh, 1, voltg);
	            		  break;
	              	}
	              	
	            }     
	       return result;
	 }
/**
 * pValue is parsed into the first argument of currentThreePhase or currentSinglePhase, with
 * voltage, cos phi and efficiency read from their fields. A failed parse or a non-positive first
 * value or voltage yields 0 silently, while a zero cos phi or efficiency shows error mode 0 and
 * yields 0.
 */
final double calcPower(String pValue) {
	double voltg,current,cosPhi,efficiency;
	double result=0;
	
	try {
		 current=Double.parseDouble(pValue);
		 voltg=Double.parseDouble(voltageEdit.getText().toString());
		 cosPhi=Double.parseDouble(cosPhiEdit.getText().toString());
		 efficiency=Double.parseDouble(efficiencyEdit.getText().toString());
		 }
		 catch (Exception e) {
			 return result;
		 }
	  if (current <=0 || voltg<=0) {
 			result=0;	    	     
 		}  
	  else
		  if (cosPhi==0 || efficiency==0){
		  		showError(0);
		  		result=0;
		  } else {
		  		// Same phase choice as calcCurrent: positions 0 and 1 are three-phase, the rest
		  		// single-phase.
		  		switch (sortSpinner.getSelectedItemPosition()) {
		  		case 0:
		  		case 1:
		  			result=calculator.currentThreePhase(current, cosPhi, efficiency, voltg);
		  			break;
		  		default:
		  			result=calculator.currentSinglePhase(current, cosPhi, efficiency, voltg);
		  			break;
		  		};   	      	
		  }
	   return result;
}
/* пересчёт номинала защитного аппарата и сечения провода;
 * пустой или нулевой коэффициент пуска заменяется единицей
 */
	 final void recalculate() {
		 // Listeners can fire while views are still being set up or restored; this guard ignores
		 // those calls until onStart sets initialized.
		 if (!initialized)
			 return;		
		 int variant=variantSpinner.getSelectedItemPosition();
		 int material=materialSpinner.getSelectedItemPosition();
		 int startType=startSpinner.getSelectedItemPosition();
		 double startCurrent=0;
		 double current=0;
		 double power=0;
		 

		try {
			 // Only the exact texts "" and "0" become 1; a text such as "0.0" is parsed and passed
			 // on as 0. Power is parsed even while its field is disabled, so a non-numeric power
			 // text ends in error mode 0 like any other parse failure.
			 if (  (startCurrentEdit.getText().toString().equals(""))
				 ||  (startCurrentEdit.getText().toString().equals("0"))
			    )
			 	  startCurrent=1; //dummy нужная величина
			 else
				 startCurrent=Double.parseDouble(startCurrentEdit.getText().toString());
			 current=Double.parseDouble(currentEdit.getText().toString());	
			 power=Double.parseDouble(powerEdit.getText().toString());	
			}
		 catch (Exception e) {
			 showError(0);
			 return;
		 }
		 if (current<=0) {
			 showError(0);
			 return;
		 }
		 // A non-positive power counts as an error only while the power field is enabled, and
		 // onStart ties that state to the saved power radio.
		 if (power<=0 && powerEdit.isEnabled()){
			 	showError(0);
				 return;	 
		 }
		 
		 // A protection current of exactly 0 selects error mode 1, and no diameter or section is
		 // computed.
		 double result1=calculator.protectionCurrent(current, material, startCurrent, startType, variant);
		 if (result1==0) { 
			 showError(1);
			
		 } else {
			 // current is overwritten with the design current, so wireDiameter receives that value
			 // rather than the typed one; sectionFromDiameter then turns the diameter sr into the
			 // area sk.
			 current=calculator.designCurrent(current, startCurrent, startType, variant);
			 double sr=calculator.wireDiameter(current, material, startCurrent, startType);
			 double sk=calculator.sectionFromDiameter(sr);
			 // Variant 1, or a start coefficient of exactly 1 (including an empty or "0" field
			 // replaced above), gives "gG/gL"; for example, variant 0 with coefficient 5 gives
			 // "aM".
			 String autogg=variant==1 || startCurrent==1 ?"gG/gL":"aM";
			 // With result1 = 16, the line reads the label, a tab and "16.00 A"; diameter and area
			 // are printed with two decimals.
			 resultCurrent.setText (String.format("%s\t %3.2f A",autogg, result1));
			 resultSection.setText (String.format("%.2f mm",sr));
			 resultWire.setText (String.format("%.2f mm\u00B2",sk));		 
		 }
	 }
	 @Override
	protected void  onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The screen's layout id goes into the inherited contentLayout field before
			// setContentView is called with the shared my_key layout.
			contentLayout=R.layout.safety_device;
			setContentView(R.layout.my_key);
			this.setTitle(getResources().getString(R.string.wire_safety_name));
			// Reset here so that adapter and text changes during setup cannot reach recalculate
			// before onStart.
			initialized=false;
			prefs=PreferenceManager.getDefaultSharedPreferences(this);
			savedPrefs=getPreferences(Context.MODE_PRIVATE);
			prefsEditor=savedPrefs.edit();
		
			Button buttonClear=(Button) findViewById(R.id.button_clear);
			buttonClear.setOnClickListener(new ClearClickListener(this));
			buttonBack=(Button) findViewById(R.id.button_back);
			buttonBack.setOnClickListener(new BackClickListener2(this));

			rowKwStart=(TableRow)findViewById(R.id.rowkwstart);
			rowP=(TableRow)findViewById(R.id.rowP);
			rowCos=(TableRow)findViewById(R.id.rowcos);
			
			resultCurrent=(TextView)findViewById(R.id.tv_wiresafety_res);
			resultCurrent.setText("0 A");
			resultSection=(TextView)findViewById(R.id.tv_wiresafety_res1);
			resultSection.setText("0 mm");
			resultWire=(TextView)findViewById(R.id.tv_wiresafety_res2);
			resultWire.setText("0 mm\u00B2");
			
			variantSpinner=(MyElSpinner)findViewById(R.id.spin_safety_variant);
			sortSpinner=(MyElSpinner)findViewById(R.id.saf_spinnersort_of_current);
			materialSpinner=(MyElSpinner)findViewById(R.id.spin_safety_material);
			startSpinner=(MyElSpinner)findViewById(R.id.spin_safety_kwstart);
			cosPhiEdit=(MyTextEdit)findViewById(R.id.saf_seditcosF);			
			// TYPE_NULL keeps the system soft keyboard from opening; each numeric field instead
			// gets the shared editTouchListener and editFocusListener.
			cosPhiEdit.setInputType(InputType.TYPE_NULL);
			cosPhiEdit.setOnTouchListener(editTouchListener);
			cosPhiEdit.setOnFocusChangeListener(editFocusListener);
			efficiencyEdit =(MyTextEdit)findViewById(R.id.saf_seditkpd);
			efficiencyEdit.setInputType(InputType.TYPE_NULL);
			efficiencyEdit.setOnTouchListener(editTouchListener);
			efficiencyEdit.setOnFocusChangeListener(editFocusListener);
			voltageEdit=(MyTextEdit)findViewById(R.id.saf_seditu);
			voltageEdit.setInputType(InputType.TYPE_NULL);
			voltageEdit.setOnTouchListener(editTouchListener);
			voltageEdit.setOnFocusChangeListener(editFocusListener);

			startCurrentEdit=(MyTextEdit)findViewById(R.id.edit_safety_kstart);
			startCurrentEdit.setInputType(InputType.TYPE_NULL);
			startCurrentEdit.setOnTouchListener(editTouchListener);
			startCurrentEdit.setOnFocusChangeListener(editFocusListener);
			currentEdit=(MyTextEdit)findViewById(R.id.saf_sediti);
			currentEdit.setInputType(InputType.TYPE_NULL);
			currentEdit.setOnTouchListener(editTouchListener);
			currentEdit.setOnFocusChangeListener(editFocusListener);
			powerEdit=(MyTextEdit)findViewById(R.id.saf_seditp);
			powerEdit.setInputType(InputType.TYPE_NULL);
			powerEdit.setOnTouchListener(editTouchListener);
			powerEdit.setOnFocusChangeListener(editFocusListener);
			
			// With saving off, every input starts empty, the current field is disabled and
			// unfocusable, and the cos phi, power and start-coefficient rows are shown; with
			// saving on, onStart sets all of this from the stored state.
			if (!prefs.getBoolean("checkbox_vsd_preference", false)) { //если настройка не включена
				currentEdit.setEnabled(false);
				currentEdit.setFocusable(false);				
				currentEdit.setFocusableInTouchMode(false);
				cosPhiEdit.setText("");
				efficiencyEdit.setText("");
				startCurrentEdit.setText("");
				powerEdit.setText("");
				voltageEdit.setText("");							
				rowCos.setVisibility(TableRow.VISIBLE);
				rowP.setVisibility(TableRow.VISIBLE);
				rowKwStart.setVisibility(TableRow.VISIBLE);		
			}
			
			
			
			// Each spinner gets its own string array and selection listener; recalculate and the
			// phase switches read positions, not texts.
			ArrayAdapter adapter1 = 
			      new SpinnerArrayAdapter(this,getResources().getStringArray(R.array.safety_select_variant));			    	
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			variantSpinner.setAdapter(adapter1);
			variantSpinner.setOnItemSelectedListener(new  VariantSelectListener(this));

			ArrayAdapter adapter4 = 
			      new SpinnerArrayAdapter(this,getResources().getStringArray(R.array.sort_of_current));			    	
			adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sortSpinner.setAdapter(adapter4);
			sortSpinner.setOnItemSelectedListener(new  SortSelectListener(this));

			
			
			ArrayAdapter adapter2 = 
			      new SpinnerArrayAdapter(this,getResources().getStringArray(R.array.safety_select_material));			    	
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			materialSpinner.setAdapter(adapter2);
			materialSpinner.setOnItemSelectedListener(new  MaterialSelectListener(this));

			
			ArrayAdapter adapter3 = 
			      new SpinnerArrayAdapter(this,getResources().getStringArray(R.array.safety_select_kwstart));			    	
			adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			startSpinner.setAdapter(adapter3);
			startSpinner.setOnItemSelectedListener(new  StartSelectListener(this));
			
			radioInductive=(RadioButton)findViewById(R.id.saf_srbi);
			radioInductive.setOnClickListener(new InductiveClickListener(this));
			radioPower=(RadioButton)findViewById(R.id.saf_srbp);
			radioPower.setOnClickListener(new PowerClickListener(this));
			// Watchers are attached before onStart fills the fields, so the restore in onStart
			// fires them too; on the first start, initialized is still false at that point.
			startCurrentEdit.addTextChangedListener(new StartCurrentWatcher(this));
			voltageEdit.addTextChangedListener(new VoltageWatcher(this));
			currentEdit.addTextChangedListener(new CurrentWatcher(this));
			powerEdit.addTextChangedListener(new PowerWatcher(this));
			cosPhiEdit.addTextChangedListener(new CosPhiWatcher(this));
			efficiencyEdit.addTextChangedListener(new EfficiencyWatcher(this));
			currentEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
			powerEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
			startCurrentEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
			voltageEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
			cosPhiEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
			efficiencyEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
			
	    }
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) {
	    	getMenuInflater().inflate(R.menu.help_menu, menu);
	    	return true;
		}	
		@Override
		public boolean onOptionsItemSelected(MenuItem item){
			boolean result=true;
			switch (item.getItemId()) {
			// The help item opens HelpMi with the extra "Number" set to 21; all other items go to
			// the base class, whose answer is returned.
			case R.id.helpmi: 
				final Intent intent=new Intent();
				intent.setClass(this, HelpMi.class);
				intent.putExtra("Number",21);
				startActivity(intent);
				break;    	
			default: 
				result=super.onOptionsItemSelected(item);
			}   	
			return result;  
		}
	    /** При паузе сохраняем значения, введенные пользователем (если включен параметр в настройках)*/
		@Override
	    protected void onPause() { 
	    	super.onPause();   
	    	// Saved only when the setting is on; the keys written here are the ones onStart reads
	    	// back.
	    	if (prefs.getBoolean("checkbox_vsd_preference", false)) {
	    		prefsEditor.putBoolean("rbi", radioInductive.isChecked());
	    		prefsEditor.putBoolean("rbp", radioPower.isChecked());
	    		prefsEditor.putInt("mat",materialSpinner.getSelectedItemPosition());
	    		prefsEditor.putInt("sort",sortSpinner.getSelectedItemPosition());
	    		prefsEditor.putInt("start", startSpinner.getSelectedItemPosition());
	    		prefsEditor.putInt("var", variantSpinner.getSelectedItemPosition());
	    		prefsEditor.putString("i", currentEdit.getText().toString());
	       		prefsEditor.putString("p", powerEdit.getText().toString());
	       		prefsEditor.putString("u", voltageEdit.getText().toString());	  
	       		prefsEditor.putString("cos", cosPhiEdit.getText().toString());
	       		prefsEditor.putString("kpd", efficiencyEdit.getText().toString());
	       		prefsEditor.putString("etstart", startCurrentEdit.getText().toString());
	  		
	    		// commit writes synchronously, so the values are stored before onPause returns.
	    		prefsEditor.commit();	    		
	    	}
	    }
		/** При каждом показе закладки читаем сохраненные значения и подставляем их в поля ввода (если включен параметр в настройках) 
		 * и пересчитываем значения (методом recalculate())*/
	    @Override
	    protected void onStart()
	    {
	        super.onStart();        
	        if (prefs.getBoolean("checkbox_vsd_preference", false)) {
	        	  // Restore order: spinners and radios first, then field enabled states, then
	        	  // texts, and visibility last; recalculate runs after all of it.
	        	  inductiveChecked=savedPrefs.getBoolean("rbi", false);
	        	  powerChecked=savedPrefs.getBoolean("rbp", true);
	        	  variantSpinner.setSelection(savedPrefs.getInt("var", 0));
	        	  startSpinner.setSelection(savedPrefs.getInt("start",0));
	        	  materialSpinner.setSelection(savedPrefs.getInt("mat",0));        
	        	  sortSpinner.setSelection(savedPrefs.getInt("sort",0));
	        	  radioPower.setChecked(savedPrefs.getBoolean("rbp", true));
	        	  // The power field is enabled and focusable exactly when the power radio was
	        	  // saved as checked, and the current field exactly when the inductive radio was;
	        	  // the defaults give power on and current off.
	        	  powerEdit.setEnabled(savedPrefs.getBoolean("rbp", true));                
	        	  powerEdit.setFocusable(savedPrefs.getBoolean("rbp", true));
	        	  powerEdit.setFocusableInTouchMode(savedPrefs.getBoolean("rbp", true));
	        	  radioInductive.setChecked(savedPrefs.getBoolean("rbi", false));
	        	  currentEdit.setEnabled(savedPrefs.getBoolean("rbi", false));                
	        	  currentEdit.setFocusable(savedPrefs.getBoolean("rbi", false));
	        	  currentEdit.setFocusableInTouchMode(savedPrefs.getBoolean("rbi", false));        	 
	        	  startCurrentEdit.setText(savedPrefs.getString("etstart", ""));
	        	  cosPhiEdit.setText(savedPrefs.getString("cos", ""));
	        	  efficiencyEdit.setText(savedPrefs.getString("kpd", ""));
	        	  currentEdit.setText(savedPrefs.getString("i", ""));
	        	  powerEdit.setText(savedPrefs.getString("p", ""));                
	        	  voltageEdit.setText(savedPrefs.getString("u", ""));	 
	        	        
	        	  // The power state wins when both keys are true; when both are false, neither
	        	  // branch runs and the rows keep their current visibility.
	        	  if (savedPrefs.getBoolean("rbp", true)) {
			            rowCos.setVisibility(TableRow.VISIBLE);
			            rowP.setVisibility(TableRow.VISIBLE);
			            rowKwStart.setVisibility(TableRow.VISIBLE);	
	        	  } else if (savedPrefs.getBoolean("rbi", false)) {
	                    rowCos.setVisibility(TableRow.GONE);
	                    rowP.setVisibility(TableRow.GONE);
	                    rowKwStart.setVisibility(TableRow.GONE);        
	        	  }        	        
	        }        
	        // This call shows results for the restored or empty inputs; an empty current field
	        // ends in error mode 0 because parsing fails.
	        initialized=true;        
	        recalculate();
	    }
}
