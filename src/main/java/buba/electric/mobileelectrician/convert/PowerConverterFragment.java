/*
 * Keeps four power fields in step: kilowatts, electrical horsepower, metric horsepower and BTU per
 * hour. Whichever field has focus is the source, and its text watcher parses it, multiplies it by
 * a fixed factor for each of the other three units and writes the results there. A one-hot flag
 * array records which field was last the source; onPause saves it with all four texts, and onStart
 * restores them. The More button turns the current values into an HTML report, shown either in a
 * side pane or through MainCalcActivity.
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
import android.view.View.OnClickListener;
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
 * Uses members it does not declare (layoutId, keyTouchListener, focusListener, loadReportText), so
 * they come from ElectricKeyboardFragment. The edit fields stay null until onActivityCreated,
 * which the fragment lifecycle runs before onStart and onPause touch them.
 */
public class PowerConverterFragment extends ElectricKeyboardFragment 
{

	  /**
	   * Each of the four edits holds one unit; a change in the focused one rewrites the other
	   * three.
	   */
	  private 	ElMyEdit kwEdit = null;
	  private 	ElMyEdit elHpEdit = null;
	  private 	ElMyEdit metricHpEdit = null;
	  private 	ElMyEdit btuEdit = null;
	  private 	Button moreButton;
	  /**
	   * Holds the four field texts under the keys kw, elhp, mehp and btu, plus the source index
	   * under et_sel; onPause writes them and onStart reads them back.
	   */
	  private 	SharedPreferences prefs23;
	  /**
	   * Set once in onActivityCreated from a resource boolean; it decides how the More button
	   * shows the report.
	   */
	  private boolean threePane = false;
		/**
		 * Indexed 0 kW, 1 electrical HP, 2 metric HP, 3 BTU; focusInputByTag keeps at most one
		 * entry true.
		 */
		private boolean[] fieldFocused = {false, false, false, false};

	  
	  /**
	   * Each converter reads one source field and returns a formatted string. Empty or unparsable
	   * text makes parseDouble throw, and the catch turns that into an empty string, so clearing
	   * the source field also clears the targets.
	   */
	  private String kwToMetricHp(){
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(kwEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  // Example: 2 kW gives 2 * 1.359622 = 2.719244 before NumberFormatter formats it.
		  s=NumberFormatter.formatValue(value*1.359622,5);
		  return s;
	  	}
	  private String kwToElectricalHp(){
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(kwEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  s=NumberFormatter.formatValue(value*1.340483,5);
		  return s;
	  	}
	  private String kwToBtu(){
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(kwEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  s=NumberFormatter.formatValue(value*3412.141286,5);
		  return s;
	  	}
	  private String elHpToKw(){
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(elHpEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  // Example: 10 electrical HP gives 10 * 0.746 = 7.46 kW.
		  s=NumberFormatter.formatValue(value*0.746,5);
		  return s;
	  	}
	  private String elHpToMetricHp() {
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(elHpEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  s=NumberFormatter.formatValue(value*1.014278,5);
		  return s;
	  	}
	  private String elHpToBtu(){
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(elHpEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  s=NumberFormatter.formatValue(value*2545.457399,5);
		  return s;
	  	}
	  private String metricHpToKw() {
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(metricHpEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  s=NumberFormatter.formatValue(value*0.735499,5);
		  return s;
	  	}
	  private String metricHpToElectricalHp() {
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(metricHpEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  s=NumberFormatter.formatValue(value*0.985923,5);
		  return s;
	  	}
	  private String metricHpToBtu() {
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(metricHpEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  s=NumberFormatter.formatValue(value*2509.625821,5);
		  return s;
	  	}
	  /**
	   * The BTU converters use the same parse-or-empty pattern as the others, reading btuEdit.
	   */
	  private String btuToKw() {
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(btuEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  s=NumberFormatter.formatValue(value*0.000293,5);
		  return s;
	  	}
	  private String btuToElectricalHp() {
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(btuEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  s=NumberFormatter.formatValue(value*0.000393,5);
		  return s;
	  	}
	  private String btuToMetricHp() {
		  String s="";
		  double value;
		  try{
		  value=Double.parseDouble(btuEdit.getText().toString());
		  }
		  catch (Exception e){
			  return s;
		  }
		  s=NumberFormatter.formatValue(value*0.000398,5);
		  return s;
	  	}

	//применение переключения между TextEdit
	private void focusInputByTag(int index) {
		// Sets only the given index to true. An index outside 0 to 3 clears every flag, and
		// selectedField then falls back to 0.
		for (int i = 0; i < fieldFocused.length; i++) {
			fieldFocused[i] = i == index;
		}
	}

	/**
	 * Moves focus to the field with this index, places the cursor after its last character and
	 * records it as the source. An unknown stored index changes nothing.
	 */
	private void focusField(int fieldIndex) {
		switch (fieldIndex) {
			case 0:
				kwEdit.requestFocus();
				kwEdit.setSelection(kwEdit.getText().length());
				focusInputByTag(0);
				return;
			case 1:
				elHpEdit.requestFocus();
				elHpEdit.setSelection(elHpEdit.getText().length());
				focusInputByTag(1);
				return;
			case 2:
				metricHpEdit.requestFocus();
				metricHpEdit.setSelection(metricHpEdit.getText().length());
				focusInputByTag(2);
				return;
			case 3:
				btuEdit.requestFocus();
				btuEdit.setSelection(btuEdit.getText().length());
				focusInputByTag(3);
				return;
			default:
				return;
		}
	}


	/**
	 * Returns the first flagged index, or 0 (kW) when none is set. Both the saved et_sel value and
	 * the report layout come from this.
	 */
	private int selectedField() {
		for (int i = 0; i < fieldFocused.length; i++) {
			if (fieldFocused[i]) {
				return i;
			}
		}
		return 0;
	}

	private void updateMoreButton() {
		// More is enabled only when all four fields have text, so a report is never built from a
		// partly empty set. Every watcher calls this from afterTextChanged.
		if (this.kwEdit.getText().length() == 0 || this.elHpEdit.getText().length() == 0 || this.metricHpEdit.getText().length() == 0 || this.btuEdit.getText().length() == 0)
			this.moreButton.setEnabled(false);
		else
			this.moreButton.setEnabled(true);
	}


	  @Override
	  public void onStart(){
		  super.onStart();
		  // The saved texts are restored first, then focus is set on the saved field, which makes
		  // it the source again.
		  kwEdit.setText(prefs23.getString("kw", ""));
		  elHpEdit.setText(prefs23.getString("elhp", ""));
		  metricHpEdit.setText(prefs23.getString("mehp", ""));
		  btuEdit.setText(prefs23.getString("btu", ""));
			focusField(prefs23.getInt("et_sel", 0));
	  }
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      
	      // Chooses the power-converter layout through the inherited layoutId field.
	      layoutId=R.layout.convert_ed_power;
	      // A private preferences file named by a string resource; the same object serves onStart
	      // and onPause.
	      prefs23 = getActivity().getSharedPreferences(getString(R.string.conv_unitp_save_name), Context.MODE_PRIVATE);
	     }
	  @Override
	    public void onActivityCreated(Bundle savedInstanceState) 
	  	{
	        super.onActivityCreated(savedInstanceState);
	        
	        	// The has_three_panes resource decides whether the report replaces a fragment in
	        	// this activity or opens a new one.
	        	if (getResources().getBoolean(R.bool.has_three_panes)) 
	        	{
	        		threePane=true;

	        	}
	        // Every findViewById below needs the fragment's view, which exists by this point in
	        // the lifecycle.
	        assert getView() != null;
			Button clearButton = (Button)getView().findViewById(R.id.button_clear);
	         clearButton.setOnClickListener(new OnClickListener() 
	         {
	      		public void onClick(View v) { 	     			
	      			
	      			// Clearing all four fields fires each watcher; afterTextChanged then disables
	      			// More, and a focused source converts its empty text back to empty targets.
	      			kwEdit.setText("");
	      			elHpEdit.setText("");
	      			metricHpEdit.setText("");
	      			btuEdit.setText("");
	       		} });
	        
	         moreButton = (Button)getView().findViewById(R.id.button_more);
	 		// Starts enabled; the first text change in any field sets the real state through
	 		// updateMoreButton.
	 		moreButton.setEnabled(true);
	 		moreButton.setOnClickListener(new OnClickListener()
	 		{
	 			public void onClick(View v) 
	 			{
	 				// Wide layouts swap a CommentFragment into calculation_fragment and add the
	 				// swap to the back stack, so Back returns to the converter. Other layouts
	 				// start MainCalcActivity with the same datacalc and app extras.
	 				if (threePane)//другой способ для больших экранов
	 				{
	 					CommentFragment details = new CommentFragment();
	 					Bundle args = new Bundle();
	 					args.putString("datacalc",buildReportHtml());
	 					args.putString("app",getResources().getString(R.string.convert_unit_power));
	 					details.setArguments(args);

	 					FragmentTransaction fTrans = getFragmentManager().beginTransaction();
	 					fTrans.replace(R.id.calculation_fragment, details);
	 					fTrans.addToBackStack((String) null);
	 					fTrans.commit();
	 					}
	 	     			else{
	 				Intent intent = new Intent(getActivity(), MainCalcActivity.class);
	     			intent.putExtra("catIndex", 41);
	 				intent.putExtra("datacalc", buildReportHtml());
	 				intent.putExtra("app", getResources().getString(R.string.convert_unit_power));
	 				startActivity(intent);}
	 			}
	 		});

			kwEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_kW);
			// TYPE_NULL keeps the system soft keyboard closed; input arrives through the inherited
			// touch and focus listeners.
			kwEdit.setInputType(InputType.TYPE_NULL);
			kwEdit.setOnTouchListener(keyTouchListener);
			kwEdit.setOnFocusChangeListener(focusListener);

			elHpEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_elHp);
			elHpEdit.setInputType(InputType.TYPE_NULL);
			elHpEdit.setOnTouchListener(keyTouchListener);
			elHpEdit.setOnFocusChangeListener(focusListener);

			metricHpEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_meHp);
			metricHpEdit.setInputType(InputType.TYPE_NULL);
			metricHpEdit.setOnTouchListener(keyTouchListener);
			metricHpEdit.setOnFocusChangeListener(focusListener);

			btuEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_Btu);
			btuEdit.setInputType(InputType.TYPE_NULL);
			btuEdit.setOnTouchListener(keyTouchListener);
			btuEdit.setOnFocusChangeListener(focusListener);

			// Each field gets its own DecimalInputFilter instance, set after the input type.
			kwEdit.setFilters(new InputFilter[] { new DecimalInputFilter() });
			elHpEdit.setFilters(new InputFilter[] { new DecimalInputFilter() });
			metricHpEdit.setFilters(new InputFilter[] { new DecimalInputFilter() });
			btuEdit.setFilters(new InputFilter[] { new DecimalInputFilter() });

			kwEdit.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s){ updateMoreButton();}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The isFocused check stops a loop. The setText calls below fire the watchers
					// of the other fields, but those fields lack focus and skip converting, so
					// only the source field drives the update.
					if(kwEdit.isFocused()) {
						elHpEdit.setText(kwToElectricalHp());
						metricHpEdit.setText(kwToMetricHp());
						btuEdit.setText(kwToBtu());
						// Marks kW as the source, so onPause saves it and the report puts it in
						// the data table.
						focusInputByTag(0);
						}
				}
				});
			
elHpEdit.addTextChangedListener(new TextWatcher() 
{
	@Override
	public void afterTextChanged(Editable s){updateMoreButton();}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		// Same pattern with electrical HP as the source; the targets are written in the order kW,
		// metric HP, BTU.
		if(elHpEdit.isFocused()) { kwEdit.setText(elHpToKw());
		metricHpEdit.setText(elHpToMetricHp());
		btuEdit.setText(elHpToBtu());
		focusInputByTag(1);
		}
	}});

metricHpEdit.addTextChangedListener(new TextWatcher() 
{
	@Override
	public void afterTextChanged(Editable s){updateMoreButton();}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(metricHpEdit.isFocused()) { kwEdit.setText(metricHpToKw());
		elHpEdit.setText(metricHpToElectricalHp());
		btuEdit.setText(metricHpToBtu());
		focusInputByTag(2);}
	}});
	
	btuEdit.addTextChangedListener(new TextWatcher() 
	{
		@Override
		public void afterTextChanged(Editable s){updateMoreButton();}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// BTU source: the targets are written in the order electrical HP, metric HP, then kW,
			// and index 3 is recorded.
			if(btuEdit.isFocused()) { elHpEdit.setText(btuToElectricalHp());
			metricHpEdit.setText(btuToMetricHp());

			kwEdit.setText(btuToKw());
			focusInputByTag(3);}
			
		}});
	
	}


	@Override
	public void onPause(){
	    super.onPause();
		// Saves the four texts and the source index under the keys onStart reads; apply writes
		// them in the background without blocking the pause.
		SharedPreferences.Editor ed=prefs23.edit();
		ed.putString("kw", kwEdit.getText().toString());
		ed.putString("elhp", elHpEdit.getText().toString());
		ed.putString("mehp", metricHpEdit.getText().toString());
		ed.putString("btu", btuEdit.getText().toString());
		// selectedField returns 0 when no flag is set, so a valid index is always stored.
		ed.putInt("et_sel", selectedField());
		ed.apply();
		
		
	   }

	private String buildReportHtml(){
	// The timestamp uses the default locale's date-time format and is placed at the bottom right
	// of the report.
	Calendar cal = Calendar.getInstance();
	DateFormat df=DateFormat.getDateTimeInstance();
	String date=df.format(cal.getTime());
	String calc="";String data="";String resultData="";
		
	calc="<p align='center'><i>"+getResources().getString(R.string.convert_unit_power)+"</i></p>";
	
	// the field the user typed into is the source value, the others are results
	switch (selectedField()) 
	{
		// The source field becomes the single data row, the other three become result rows, and
		// the header lists the factors into the source unit. Example: with kW as the source, the
		// data row shows kW and the results show both HP fields and BTU.
		case 0:
		calc=calc+"<p dir = 'ltr' style ='padding-left:8px;'>1 electrical HP = 0.746 kW<br/>1 metric HP = 0.735499 kW<br/>1 BTU per hour = 0.000293 kW</p>";
		resultData="<tr><td>"+getResources().getString(R.string.unitelHP_label)+"</td><td style ='width:35%;'>"+elHpEdit.getText().toString()+"</td></tr>"
		+"<tr><td>"+getResources().getString(R.string.unitmeHP_label)+"</td><td style ='width:35%;'>"+metricHpEdit.getText().toString()+"</td></tr>"
		+"<tr><td>"+getResources().getString(R.string.unitBtu_label)+"</td><td style ='width:35%;'>"+btuEdit.getText().toString()+"</td></tr>";
		data="<tr><td>"+getResources().getString(R.string.unitP_label)+"</td><td style ='width:35%;'>"+kwEdit.getText().toString()+"</td></tr>";
		break;
		case 1:
		calc=calc+"<p dir = 'ltr' style ='padding-left:8px;'>1 kW = 1,340483 electrical HP<br/>1 metric HP = 0.985923 electrical HP<br/>1 BTU per hour = 0.000393 electrical HP</p>";
		resultData="<tr><td>"+getResources().getString(R.string.unitP_label)+"</td><td style ='width:35%;'>"+kwEdit.getText().toString()+"</td></tr>"
		+"<tr><td>"+getResources().getString(R.string.unitmeHP_label)+"</td><td style ='width:35%;'>"+metricHpEdit.getText().toString()+"</td></tr>"
		+"<tr><td>"+getResources().getString(R.string.unitBtu_label)+"</td><td style ='width:35%;'>"+btuEdit.getText().toString()+"</td></tr>";
		data="<tr><td>"+getResources().getString(R.string.unitelHP_label)+"</td><td style ='width:35%;'>"+elHpEdit.getText().toString()+"</td></tr>";
		break;
		case 2:
		calc=calc+"<p dir = 'ltr' style ='padding-left:8px;'>1 kW = 1.359622 metric HP<br/>1 electrical HP = 1.014278 metric HP<br/>1 BTU per hour = 0.000398 metric HP</p>";
		resultData="<tr><td>"+getResources().getString(R.string.unitP_label)+"</td><td style ='width:35%;'>"+kwEdit.getText().toString()+"</td></tr>"
		+"<tr><td>"+getResources().getString(R.string.unitelHP_label)+"</td><td style ='width:35%;'>"+elHpEdit.getText().toString()+"</td></tr>"
		+"<tr><td>"+getResources().getString(R.string.unitBtu_label)+"</td><td style ='width:35%;'>"+btuEdit.getText().toString()+"</td></tr>";
		data="<tr><td>"+getResources().getString(R.string.unitmeHP_label)+"</td><td style ='width:35%;'>"+metricHpEdit.getText().toString()+"</td></tr>";
		break;
		case 3:
		calc=calc+"<p dir = 'ltr' style ='padding-left:8px;'>1 kW = 3412,141286 BTU per hour<br/>1 electrical HP = 2545,457399 BTU per hour<br/>1 metric HP = 2509.625821 BTU per hour</p>";
		resultData="<tr><td>"+getResources().getString(R.string.unitP_label)+"</td><td style ='width:35%;'>"+kwEdit.getText().toString()+"</td></tr>"		
		+"<tr><td>"+getResources().getString(R.string.unitelHP_label)+"</td><td style ='width:35%;'>"+elHpEdit.getText().toString()+"</td></tr>"
		+"<tr><td>"+getResources().getString(R.string.unitmeHP_label)+"</td><td style ='width:35%;'>"+metricHpEdit.getText().toString()+"</td></tr>";
		data="<tr><td>"+getResources().getString(R.string.unitBtu_label)+"</td><td style ='width:35%;'>"+btuEdit.getText().toString()+"</td></tr>";
		break;
		// selectedField returns only 0 to 3, so this empty result is not reached from here.
		default:
		return "";
	}
	
	// The returned text is inlined into the style element of the page head.
	String style=loadReportText();
  
   String head=null;
	// A layout direction of 1 is ViewCompat's right-to-left value; in that case the page gets
	// dir='rtl' so it mirrors the screen.
	if(ViewCompat.getLayoutDirection(getView())==1) {
		head= "<!doctype html><HTML dir='rtl'>";
	}
	else {
		head= "<!doctype html>";
	}
   
   
	// Builds the page as a title paragraph with factors, a results table, a data table and the
	// date. Labels come from string resources, and values are the raw field texts.
	String html=head+"<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
			"<meta name='author' content=''><style type='text/css'>"+style+"</style></head>" +
			"<body><div class='content'>"+calc+"<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"+resultData+"</table>"+"<p></p>"+
 "<table width=100%><tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"+data+"</table>"+
	"<p align = 'right'>"+date+"</p>"+  "</div></body></html>";
	return html;
}

}
