/*
 * Shows the generator size needed for a given active load. onCreate reads the load and four
 * parallel consumer lists from the launching intent, then sets a default power factor of 0.8 and a
 * 25 % reserve. fillTable lists the consumers and updateResult computes apparent and active power.
 * Later edits of the two fields go to ResultCosWatcher and ResultStockWatcher.
 */
package buba.electric.mobileelectrician.generator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import buba.electric.mobileelectrician.BaseActivity;
import buba.electric.mobileelectrician.HelpMi;
import buba.electric.mobileelectrician.MyTextEdit;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.DecimalInputFilter;

import java.util.ArrayList;

public class ResultGenerator extends BaseActivity {

	private Button closeButton;
	TextView resultView;
	MyTextEdit cosEdit;
	MyTextEdit stockEdit;
	TableLayout resultTable;
	TableRow redRow;
	
	String suffix = "";
	/**
	 * Active load in watts, taken from the intent extra "res"; it is 0.0 if the extra is absent.
	 */
	double inputPower = 0.0;
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> powers = new ArrayList<String>();
	ArrayList<String> starts = new ArrayList<String>();
	ArrayList<Integer> states = new ArrayList<Integer>();

	/**
	 * Scales to an SI prefix with two decimals: 2500 gives "2.50 k" plus the unit, 0.5 gives
	 * "500.00 m" and 3e6 gives "3.00 M". Zero and negative values fall into the micro branch, so 0
	 * gives "0.00 μ" plus the unit. Formatting uses the default locale, so the decimal separator
	 * follows the device.
	 */
	private String formatValue(double v, String sf){
		if(v > 1000000){
			v /= 1000000;
			sf = "M" + sf;
		}else if(v>1000){
			v /= 1000;
			sf = "k" + sf;
		}else if(v < 0.001){
			v *= 1000000;
			sf = "\u03BC" + sf;
		}else if(v < 1){
			v *= 1000;
			sf = "m" + sf;
		}
		return String.format("%.2f %s", v,sf);
	}
	
	/**
	 * Draws nothing when inputPower is 0. Otherwise it adds one row per entry of names, so the
	 * other three lists must be at least that long.
	 */
	private void fillTable(){
		resultTable.removeAllViews();
		if (inputPower != 0.0)	{
			for (int i = 0; i < names.size(); i++) {
				TableRow r = new TableRow(this);
				resultTable.addView(r);
				// The row is added first so it carries the TableLayout's default params, which
				// extend LinearLayout.LayoutParams; this makes the cast valid.
				LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) r.getLayoutParams();
				l.setMargins(0, 10, 0, 0);
				r.setLayoutParams(l);
				
				TextView t1 = new TextView(this);
				t1.setText(names.get(i));
				r.addView(t1);
				TextView t2 = new TextView(this);
				t2.setText(powers.get(i) + " W");
				r.addView(t2);
				TextView t3 = new TextView(this);
				t3.setText(getResources().getString(R.string.dlg_gen_start)+ " " +starts.get(i));
				r.addView(t3);
				
				// State 1 (checked) is highlighted yellow. State 2 is the code collectData gives
				// an unchecked unit heavier than the checked total; it shows red and also reveals
				// the warning row.
				if(states.get(i)==1){
					r.setBackgroundColor(Color.YELLOW);
					t1.setTextColor(Color.BLACK);
					t2.setTextColor(Color.BLACK);
					t3.setTextColor(Color.BLACK);
				}else if(states.get(i)==2){
					r.setBackgroundColor(Color.RED);
					t1.setTextColor(Color.WHITE);
					t2.setTextColor(Color.WHITE);
					t3.setTextColor(Color.WHITE);
					redRow.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Reserve is a percentage of inputPower, and apparent power is (load + reserve) / cos.
	 * Example: 4000 W, 25 % and 0.8 give a reserve of 1000, 5000 W active and 6250 VA, shown as
	 * "6.25 kVA|5.00 kW". A zero or negative reserve adds nothing. An unparsable field or a cos of
	 * 0 shows the error text instead.
	 */
	final void updateResult() {
		double st = 0.0;
		double c = 0.0;
		double res = 0.0;
		try{
			c = Double.parseDouble(cosEdit.getText().toString());
			st = Double.parseDouble(stockEdit.getText().toString());
		}catch (Exception e) {
			showError();
			return;
		}
		if (c == 0.0) {
			showError();
		}else{
			if(st > 0.0) st = st /100 * inputPower;
			else st = 0.0;
			res = (inputPower + st) / c;
			resultView.setText(formatValue(res,"VA")
					+ "|"+ formatValue(st+inputPower,"W"));
		}
	}
	
	final void showError() {
		resultView.setText(getResources().getString(R.string.error));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.result_generator;
		setContentView(R.layout.my_key);
		setTitle(getResources().getString(R.string.gen_name));
		inputPower = getIntent().getDoubleExtra("res", 0.0);
		redRow = (TableRow) findViewById(R.id.tr_gen_red);
		resultView = (TextView) findViewById(R.id.gen_res);
		cosEdit = (MyTextEdit) findViewById(R.id.gen_cos);
		cosEdit.setInputType(InputType.TYPE_NULL);
		cosEdit.setOnTouchListener(touchListener );
		cosEdit.setOnFocusChangeListener(focusListener);
		cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter(),});
		// The default text is set before the watcher is added, so this setText does not reach the
		// watcher; onCreate calls updateResult explicitly at the end instead.
		cosEdit.setText("0.8");
		cosEdit.addTextChangedListener(new ResultCosWatcher(this));
		stockEdit = (MyTextEdit) findViewById(R.id.gen_stock);
		stockEdit.setInputType(InputType.TYPE_NULL);
		stockEdit.setOnTouchListener(touchListener);
		stockEdit.setOnFocusChangeListener(focusListener);
		stockEdit.setFilters(new InputFilter[]{new DecimalInputFilter(),});
		stockEdit.setText("25");
		stockEdit.addTextChangedListener(new ResultStockWatcher(this));
		resultTable = (TableLayout) findViewById(R.id.tl_gen_res);
		// The lists are keyed "name", "power", "start" and "who"; the last one carries the state
		// codes that fillTable colours by.
		names = getIntent().getExtras().getStringArrayList("name");
		powers = getIntent().getExtras().getStringArrayList("power");
		starts = getIntent().getExtras().getStringArrayList("start");
		states = getIntent().getExtras().getIntegerArrayList("who");
		closeButton = (Button) findViewById( R.id.button_close );
		closeButton.setOnClickListener( new ResultCloseListener(this) );
		
		fillTable();
		updateResult();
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
			case R.id.helpmi:
			{
				Intent intent = new Intent();
				intent.setClass(this, HelpMi.class);
				intent.putExtra("Number", 18);
				startActivity(intent);
				rezult = true;
				break;
			}
			default: rezult = super.onOptionsItemSelected(item);  
		}
		return rezult;
	}

}
