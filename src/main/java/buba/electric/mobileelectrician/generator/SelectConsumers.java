/*
 * Manages the stored list of consumers that the generator calculation picks from. On first run,
 * onCreate seeds the ConsumerStore from resource arrays and records that in a preference flag.
 * fillTable then shows one checkbox and count field per stored consumer. saveStates writes ticks
 * and counts back as state 1 or 0, and a non-zero state is what CalcGenerator.buildRows selects.
 * New consumers arrive through onActivityResult and addConsumer, which rebuilds the table.
 */
package buba.electric.mobileelectrician.generator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import buba.electric.mobileelectrician.general.CountInputFilter;

import java.util.ArrayList;

public class SelectConsumers extends BaseActivity {

	private Button addButton, backButton, okButton;
	private TableLayout consumerTable;
	private CheckBox checkBox;
	private MyTextEdit powerEdit;
	private SharedPreferences prefs;

	AlertDialog.Builder dialogBuilder = null;
	ConsumerStore store = null;
	
	/**
	 * Добавление нового потребителя
	 * @param n - наименование
	 * @param s - мощность
	 * @param o - пусковая мощность
	 */
	private void addConsumer(String n, String s, String o) {
		// The new id is one past the current maximum, so it does not clash with existing ids. The
		// table is rebuilt so the new consumer appears at once.
		long id = store.getMaxId();
		Consumer consumer = new Consumer(++id, n, s, o, 0, 1);
		store.insert(consumer);
		fillTable();
	}
	
	/**
	 * Rebuilds from the store on each call. A consumer saved with state 1 appears ticked, and its
	 * stored count fills the field beside it; that field's text passes through CountInputFilter.
	 */
	final void fillTable() {
		@SuppressWarnings("unchecked")
		ArrayList<Consumer> tmp = store.getAll();
		consumerTable.removeAllViews();
		for (int i = 0; i < tmp.size(); i++) {
			TableRow r = new TableRow(SelectConsumers.this);
			consumerTable.addView(r);
			checkBox = new CheckBox(SelectConsumers.this);
			checkBox.setText(tmp.get(i).getName());
			if (tmp.get(i).getState() == 1)
				checkBox.setChecked(true);
			checkBox.setOnLongClickListener(new SelectLongClickListener(SelectConsumers.this));
			r.addView(checkBox);
			powerEdit = (MyTextEdit) getLayoutInflater().inflate(R.layout.my_et_text, null);
			// Ids count down from a resource id by row index, and tags start at 1, so each count
			// field is distinct.
			powerEdit.setId(R.id.text_generator_menu_count - i);
			powerEdit.setText(String.valueOf(tmp.get(i).getCount()));
			powerEdit.setTag(String.valueOf(i+1));
			powerEdit.setEms(4);
			powerEdit.setInputType(InputType.TYPE_NULL);
			powerEdit.setOnTouchListener(touchListener);
			powerEdit.setOnFocusChangeListener(focusListener);
			powerEdit.setFilters(new InputFilter[]{new CountInputFilter(),});
			r.addView(powerEdit);
		}
	}
	
	/**
	 * Matches rows to stored consumers by name, not by position. A ticked row stores state 1 and
	 * its count, falling back to 1 when the field is empty or not an integer. An unticked row
	 * stores state 0 and count 1. If two consumers share a name, every row with that name updates
	 * both, so the last such row's values remain.
	 */
	final void saveStates() {
		@SuppressWarnings("unchecked")
		ArrayList<Consumer> tmp = store.getAll();
		for (int i = 0; i < consumerTable.getChildCount(); i++) {
			TableRow tf = (TableRow) consumerTable.getChildAt(i);
			View c = tf.getChildAt(0);
			View t = tf.getChildAt(1);
			CheckBox chc = (CheckBox) c;
			MyTextEdit edc = (MyTextEdit) t;
			for (int m = 0; m < tmp.size(); m++) {
				if (tmp.get(m).getName().equals(chc.getText().toString())) {
					if (chc.isChecked()) {
						tmp.get(m).setState(1);
						int count = 1;
						try{
							count = Integer.parseInt(edc.getText().toString());
						}catch (Exception e) {}
						tmp.get(m).setCount(count);
					}else{
						tmp.get(m).setState(0);
						tmp.get(m).setCount(1);
					}
					store.update(tmp.get(m));
				}
			}
		}
	}
	
	private void loadDefaults(){
		// Three parallel resource arrays; powers and starts need at least as many entries as
		// names. Entries are inserted with ids 0 upwards.
		String[] names = getResources().getStringArray(R.array.select_consumer);
		String[] powers = getResources().getStringArray(R.array.select_consumer_power);
		String[] starts = getResources().getStringArray(R.array.select_consumer_start);
		for (int i = 0; i < names.length; i++) {
			Consumer consumer = new Consumer((long)i, names[i], powers[i], starts[i], 0, 1);
			store.insert(consumer);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
	        // Request code 1 with RESULT_OK carries the new consumer's name, power and start as
	        // TNAME, TPOWER and TSTART. The store is reopened first in case it was closed.
	        case (1) : {
	            if (resultCode == Activity.RESULT_OK) {
	            	if(store==null || !store.isOpen()) store = new ConsumerStore(this);
	            	addConsumer(data.getStringExtra("TNAME"), 
								data.getStringExtra("TPOWER"),
								data.getStringExtra("TSTART"));
	            }
	            break;
	        }
	    }
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.select_consumers;
		
		setContentView(R.layout.my_key);
		setTitle(getResources().getString(R.string.gen_v_consumer));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		consumerTable = (TableLayout) findViewById(R.id.gen_sel_layout);
		if(store==null || !store.isOpen()) store = new ConsumerStore(this);
		// The flag makes seeding happen once: after it is committed, later launches keep whatever
		// the store holds.
		if(!prefs.getBoolean("BASE_STATE_GENERATOR_KEY", false)){
			loadDefaults();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("BASE_STATE_GENERATOR_KEY", true);
			edit.commit();
		}
		
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new SelectBackListener(this));

		addButton = (Button) findViewById(R.id.button_add);
		addButton.setOnClickListener(new SelectAddListener(this));

		okButton = (Button) findViewById(R.id.button_Ok);
		okButton.setOnClickListener(new SelectOkListener(this));

		fillTable();

	}/* onCreate */

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the store opened in onCreate.
		if(store!=null)store.close();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_menu, menu);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rezult = false;
		switch (item.getItemId()) {
			// Help opens HelpMi with topic number 18.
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
