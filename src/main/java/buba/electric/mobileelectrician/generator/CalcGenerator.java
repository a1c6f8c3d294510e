/*
 * Lets the user tick individual consumer units and enter each unit's power and start factor, then
 * totals the load a generator must carry. onActivityResult opens the shared ConsumerStore and
 * calls buildRows. buildRows creates one table row per unit of every consumer whose stored state
 * is non-zero. collectData later reads those rows back into four parallel lists and totalPower, so
 * rows must exist before it runs. The store stays open until onDestroy closes it.
 */
package buba.electric.mobileelectrician.generator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import buba.electric.mobileelectrician.BaseActivity;
import buba.electric.mobileelectrician.HelpMi;
import buba.electric.mobileelectrician.MyTextEdit;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.DecimalInputFilter;

import java.util.ArrayList;

public class CalcGenerator extends BaseActivity {

	private Button okButton;
	private Button editButton;
	private Button backButton;
	
	/**
	 * Holds the rows built by buildRows. Each row is a checkbox, then a power field, then (when
	 * present) a start-factor field, and collectData reads them in that order.
	 */
	TableLayout listLayout;
	TableLayout hideLayout;
	TableLayout buttonLayout;
	MyTextEdit firstEdit;
	MyTextEdit secondEdit;
	Button choiceButton;
	
	/**
	 * Sum of power times start factor over the checked rows, set by collectData.
	 */
	double totalPower = 0.0;
	double fixedPower = 0.0; 
	double reserve = 0.0;
	ConsumerStore store = null;
	
	/**
	 * Parallel lists filled by collectData, one entry per row at the same index. states holds 1
	 * for checked, 0 for unchecked, and 2 for an unchecked unit whose own load exceeds the checked
	 * total.
	 */
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> powers = new ArrayList<String>();
	ArrayList<String> starts = new ArrayList<String>();
	ArrayList<Integer> states = new ArrayList<Integer>();
	
	CheckBox checkBox;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.generator_calc;
		
		setContentView(R.layout.my_key);
		setTitle(getResources().getString(R.string.gen_name));
		
		listLayout = (TableLayout)findViewById(R.id.gen_Layout);
		hideLayout = (TableLayout)findViewById(R.id.gen_hide_Layout);
		buttonLayout = (TableLayout)findViewById(R.id.gen_table_btn_hide);
		
		okButton = (Button) findViewById( R.id.button_gen_ok );
		okButton.setOnClickListener(new CalcOkListener(this));
		
		editButton = (Button) findViewById( R.id.button_gen_edit );
		editButton.setOnClickListener(new CalcEditListener(this));
		
		backButton = (Button) findViewById( R.id.button_back );
		backButton.setOnClickListener(new CalcBackListener(this));
		
		choiceButton = (Button) findViewById( R.id.gen_choice_cust );
		choiceButton.setOnClickListener(new CalcChoiceListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
	        // Only request code 0 with RESULT_OK reveals the hidden layouts and builds rows. The
	        // store is reopened first because buildRows reads from it.
	        case (0) : {
	            if (resultCode == Activity.RESULT_OK) {
	            	if(store==null || !store.isOpen()) store = new ConsumerStore(this);
	            	choiceButton.setVisibility(View.GONE);
	            	hideLayout.setVisibility(View.VISIBLE);
	            	buttonLayout.setVisibility(View.VISIBLE);
	            	buildRows();
	            }
	            break;
	        }
	    }
	}
	
	/**
	 * Returns false after showing an alert as soon as any row fails to parse, leaving the lists
	 * partly filled. On success it returns true with totalPower and the lists updated. The lists
	 * are cleared first so repeated calls do not accumulate.
	 */
	final boolean collectData(){
		double p = 0.0;
		names.clear();
		powers.clear();
		starts.clear();
		states.clear();
		fixedPower = 0.0;
		reserve = 0.0;
		for (int i = 0; i < listLayout.getChildCount(); i++) {
			TableRow row = (TableRow) listLayout.getChildAt(i);
			CheckBox c1 = (CheckBox) row.getChildAt(0);
			MyTextEdit p1 = (MyTextEdit) row.getChildAt(1);
			MyTextEdit p2 = (MyTextEdit) row.getChildAt(2);
		    double pw1 = 0.0, pw2 = 0.0;
		    try{
		    	pw1 = Double.parseDouble(p1.getText().toString());
		    	pw2 = Double.parseDouble(p2.getText().toString()); 
		    	// A start factor of zero counts as 1, so the unit still contributes its plain
		    	// power; for example, 800 W with 0 gives 800.
		    	if(pw2 == 0.0) pw2 = 1.0;
		    }catch(Exception e){
	        	showError();
	        	return false;
	        }
		    names.add(c1.getText().toString());
		    powers.add(p1.getText().toString());
			starts.add(p2.getText().toString());
		    if(c1.isChecked()){
		    	// Example: checked rows of 1000 W × 1 and 500 W × 2 give p = 2000.
		    	p += pw1 * pw2;
		    	states.add(1);
		    }else states.add(0);
		}
		totalPower = p;
		// Second pass over the collected strings. With p = 2000, an unchecked 1500 W × 3 = 4500
		// row exceeds the total and is marked 2, while an unchecked 300 W × 1 stays 0. With
		// nothing checked, p is 0, so every unchecked row with a positive product becomes 2.
		for (int i = 0; i < names.size(); i++) {
			try{
				double pw1 = Double.parseDouble(powers.get(i).toString());
				double pw2 = Double.parseDouble(starts.get(i).toString());
				if(pw2 == 0.0) pw2 = 1.0;
				if((pw1 * pw2)>p && states.get(i)==0) states.set(i, 2);
				if(p==0.0) totalPower = 0.0;
			}catch(Exception e){
				showError();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Shows a modal alert with the generic error text; its OK button is handled by
	 * CalcAlertListener.
	 */
	private void showError() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(R.string.error);
		alertDialog.setPositiveButton(R.string.buttons_Ok, new CalcAlertListener(this));		
		alertDialog.create().show();
	}

	/*Создание строк таблицы для выбора потребителей*/
	public void buildRows(){
		// Rebuilds the table from scratch on each call. A consumer with count 3 yields three rows
		// labelled 1-name, 2-name and 3-name, and consumers with state 0 get no row.
		ArrayList<Consumer> tmp = store.getAll();			
		listLayout.removeAllViews();
		int i = 0;
		for (int j = 0; j < tmp.size(); j++) {
			if(tmp.get(j).getState()!=0){
				int count = tmp.get(j).getCount();
				for (int k = 0; k < count; k++) {
					TableRow r = new TableRow(this);
					listLayout.addView(r);
					checkBox = new CheckBox(this);
					checkBox.setText(""+ (k+1) + "-" + tmp.get(j).getName());
					r.addView(checkBox);
					
					firstEdit = (MyTextEdit) getLayoutInflater().inflate(R.layout.my_et_text, null);
					// The counter i grows once per field created, so each field gets a distinct id
					// and a tag one past the counter's new value.
					firstEdit.setId(2131361794 - i++);
					firstEdit.setText(tmp.get(j).getPower());
					firstEdit.setTag(String.valueOf(i+1));
					// TYPE_NULL suppresses the system keyboard, so input arrives through the
					// inherited touch and focus listeners. The text passes through
					// DecimalInputFilter.
					firstEdit.setInputType(InputType.TYPE_NULL);
					firstEdit.setOnTouchListener(touchListener);
					firstEdit.setOnFocusChangeListener(focusListener);
					firstEdit.setFilters(new InputFilter[]{new DecimalInputFilter(),});
					r.addView(firstEdit);
					
					if(tmp.get(j).getStart() != "1"){
						secondEdit = (MyTextEdit) getLayoutInflater().inflate(R.layout.my_et_text, null);
						secondEdit.setId(2131361792 - i++);
						secondEdit.setText(tmp.get(j).getStart());
						secondEdit.setTag(String.valueOf(i+1));
						secondEdit.setInputType(InputType.TYPE_NULL);
						secondEdit.setOnTouchListener(touchListener);
						secondEdit.setOnFocusChangeListener(focusListener);
						secondEdit.setFilters(new InputFilter[]{new DecimalInputFilter(),});
						r.addView(secondEdit);
					}				
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the store opened in onActivityResult, if one was opened.
		if(store!=null)store.close();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_menu, menu);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rezult = false;
		switch (item.getItemId()) {
			// Help opens HelpMi with topic number 24.
			case R.id.helpmi:
			{
				Intent intent = new Intent();
				intent.setClass(this, HelpMi.class);
				intent.putExtra("Number", 24);
				startActivity(intent);
				rezult = true;
				break;
			}
			default: rezult = super.onOptionsItemSelected(item);  
		}
		return rezult;
	}
}
