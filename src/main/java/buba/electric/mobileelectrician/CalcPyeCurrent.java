/*
 * Computes a current value for a cable from four spinner choices and a count typed into onpInput,
 * with every figure taken from CableSectionTable. The whoSpinner choice decides whether the
 * temperature spinner and the count input are enabled. Together with the material choice, it also
 * decides the section list that updateSections offers. calculate reads every control, takes the
 * base current for the chosen section and multiplies it by a factor for the count and one for
 * temperature. The initialized flag, set at the end of onStart, holds back most listeners from
 * calculating until setup and any restore from saved preferences are done.
 */
package buba.electric.mobileelectrician;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import buba.electric.mobileelectrician.general.CableSectionTable;
import buba.electric.mobileelectrician.general.CountInputFilter;

public class CalcPyeCurrent extends BaseActivity
{
	private Button backButton;
	private Button clearButton;
	private SharedPreferences defaultPrefs;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Supplies section lists, base currents and correction factors; its full sections array fills
	 * the section spinner at creation.
	 */
	private CableSectionTable calculator = new CableSectionTable();
	TextView tempView;
	MyElSpinner whoSpinner = null;
	MyElSpinner matSpinner = null;
	MyElSpinner tempSpinner = null;
	MyElSpinner sectionSpinner =null;
	private TextView resultView;
	/**
	 * Holds the section strings on show; updateSections clears and refills it in place, so spinner
	 * positions index into the current list.
	 */
	private ArrayAdapter sectionAdapter = null;
	private List sectionList = null;
	/**
	 * The material and who positions the section list was last built for; -1 forces a rebuild on
	 * the first updateSections call.
	 */
	private int sectionsMat = -1;
	private int sectionsWho = -1;
	/**
	 * False until onStart ends; the who, mat, temp and count listeners skip calculate while it is
	 * false.
	 */
	boolean initialized = false;
	MyTextEdit onpInput=null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    contentLayout = R.layout.calc_pye_current;
	    setContentView(R.layout.my_key);
	    setTitle(getResources().getString(R.string.calc_i_res));
	    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs = getPreferences(MODE_PRIVATE);
		prefsEditor = prefs.edit();
		backButton = (Button)findViewById(R.id.button_back);
	    backButton.setOnClickListener(new View.OnClickListener(){
	      public void onClick(View view)
	      {
	        CalcPyeCurrent.this.finish();
	      }
	    });
		clearButton = (Button)findViewById(R.id.button_clear);
	    clearButton.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View view)
	    	{
	    		onpInput.setText("");
	    	}
	      });
		resultView = (TextView)findViewById(R.id.tv_currPye_res);
		tempView = (TextView)findViewById(R.id.tv_temp_currPye);
		whoSpinner = (MyElSpinner)findViewById(R.id.spWho_currPye);
		ArrayAdapter whoAdapter = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.arr_wire_who));
		whoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		whoSpinner.setAdapter(whoAdapter);
		whoSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long arg3)
			{
				// Position 2 disables temperature and enables the count, 4 enables both, and any
				// other position enables temperature and disables the count; calculate uses a
				// count of 3 whenever the input is disabled.
				if (pos == 2)
				{
					tempSpinner.setEnabled(false);
					tempView.setEnabled(false);
					onpInput.setEnabled(true);
				}
				else if (pos == 4)
				{
					tempSpinner.setEnabled(true);
					tempView.setEnabled(true);
					onpInput.setEnabled(true);
				}
				else
				{
					tempSpinner.setEnabled(true);
					tempView.setEnabled(true);
					onpInput.setEnabled(false);
				}
				// Rebuilds the sections for the new choice; updateSections skips the rebuild if
				// mat and who are unchanged.
				updateSections(matSpinner.getSelectedItemPosition(), whoSpinner.getSelectedItemPosition());
				if (initialized) calculate();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		matSpinner = (MyElSpinner)findViewById(R.id.spMat_currPye);
		ArrayAdapter matAdapter = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.pye_select_mat));
		matAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		matSpinner.setAdapter(matAdapter);
		matSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long arg3)
			{
				// The section list is rebuilt on a material or installation change, using the
				// current who position.
				updateSections(matSpinner.getSelectedItemPosition(), whoSpinner.getSelectedItemPosition());
				if (initialized) calculate();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		tempSpinner = (MyElSpinner)findViewById(R.id.spTemp_currPye);
		ArrayAdapter tempAdapter = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.section_temperature));
		tempAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tempSpinner.setAdapter(tempAdapter);
		tempSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long arg3)
			{
				if (initialized) calculate();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		onpInput = (MyTextEdit)findViewById(R.id.onp_currPye);
		onpInput.setInputType(InputType.TYPE_NULL);
		onpInput.setOnTouchListener(keyboardTouchListener);
		onpInput.setOnFocusChangeListener(keyboardFocusListener);
		onpInput.setFilters(new InputFilter[]{new CountInputFilter()});
		onpInput.addTextChangedListener(new TextWatcher()
		{			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (initialized) calculate();
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void afterTextChanged(Editable s){}
		});
		sectionSpinner = (MyElSpinner)findViewById(R.id.spSection_currPye);
		sectionList = new ArrayList();
		// Starts with the full sections list; updateSections narrows it once a spinner reports a
		// selection.
		for (int i=0; i<calculator.sections.length; i++)
		{
			sectionList.add(String.valueOf(calculator.sections[i]));
		}
		sectionAdapter = new SpinnerArrayAdapter(this, sectionList);
		sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sectionSpinner.setAdapter(sectionAdapter);
		sectionSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long arg3)
			{
				// Unlike the other listeners, this one does not wait for initialized.
				calculate();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		if (!defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
			// Default count of 3 without the saved-state setting; initialized is still false, so
			// this text does not trigger a calculation.
			onpInput.setText("3");
		}
	}
//	-----||||||-----------  Создание меню инфы  ----------------|||||||--------------------------
    public boolean onCreateOptionsMenu(Menu paramMenu)
    {
      getMenuInflater().inflate(R.menu.help_menu, paramMenu);
      return true;
    }
//	-----||||||-----------  Обработчики нажатий кнопки деталей  ----------------|||||||--------------------------
    public boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
      boolean bool = false;
      switch (paramMenuItem.getItemId())
      {
      case R.id.helpmi:
  		// The help screen receives 16 in the Number extra; any other item goes to the base class
  		// handling.
  		Intent i = new Intent();
  		i.setClass(this, HelpMi.class);
  		i.putExtra("Number", 16);
  		startActivity(i);
        bool = true;
        break;
      default:
        bool = super.onOptionsItemSelected(paramMenuItem);
      }
      return bool;
    }
//	--------||||||||------------------ Обновляет варианты сечения -------------------|||||||||-----------------------
	final void updateSections (int mat, int who)
	{
		// Rebuilds only when the adapter is not empty and mat or who differs from the cached pair,
		// and a rebuild resets the choice to the first section. Because of the cache, repeated
		// calls with the same pair, such as spinner callbacks after a restore, leave a restored
		// section choice alone.
		double[] list = calculator.getSections(mat, who);
		if (sectionAdapter.getCount() != 0 && (mat != sectionsMat || who != sectionsWho))
		{
			sectionsMat = mat;
			sectionsWho = who;
			sectionAdapter.clear();
			for (int i=0; i<list.length; i++) sectionAdapter.add(String.valueOf(list[i]));
			sectionSpinner.setSelection(0);
		}
	}
//--------||||||||||----------------- Выводит сообщение об ошибке ---------||||||||||||||------
	final void showError(int errorCode)
	{
		// Only code 0 writes the error text; any other code changes nothing.
		if (errorCode == 0)
		{
			resultView.setText(getResources().getString(R.string.error));
		}
	}
//------|||||||||||------------------------------------------------ Рассчет ----------||||||||||||||||||||||||||||||||
	final void calculate()
	{
		int mat = matSpinner.getSelectedItemPosition();
		int section = sectionSpinner.getSelectedItemPosition();
		int who = whoSpinner.getSelectedItemPosition();
		int temp = tempSpinner.getSelectedItemPosition();
		// Base current: the table row for who and mat, indexed by the section position in the
		// current list.
		double[] dop = calculator.getCurrents(who, mat);
        double curr = calculator.getCurrent(dop, section);
        // Count used when onpInput is disabled; an enabled but empty or unparsable field shows the
        // error text and stops the calculation.
        double onp = 3;
        // Проверяем на число
        try
        {
        	if (onpInput.isEnabled()) onp = Double.parseDouble(onpInput.getText().toString());
        }
        catch (Exception ex)
        {
        	showError(0);
        	return;
        }
        // поправка на количество жил в кабеле
        curr *= calculator.getCoreFactor(onp);
        // Поправка на температуру
        curr *= calculator.getTemperatureFactor(who, temp);
        // For example a base current of 20 with factors 1.0 and 0.9 shows 18.00 А, after the
        // calc_i_res caption and two tabs.
        resultView.setText(String.format("%s\t\t%.2f А", getResources().getString(R.string.calc_i_res), curr));
	}
// ------|||||||||||||||------------------------------------------ Действие при паузе ----------||||||||||||||||||||||||||||||||
	@Override
	protected void onPause()
	{
		super.onPause();
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
			// Saves the spinner positions, the count text and the temperature caption; commit
			// writes them before onPause returns.
			prefsEditor.putInt("who", whoSpinner.getSelectedItemPosition());
			prefsEditor.putInt("mat", matSpinner.getSelectedItemPosition());
			prefsEditor.putInt("temp",tempSpinner.getSelectedItemPosition());
			prefsEditor.putString("onp", onpInput.getText().toString());
			prefsEditor.putString("tv_temp", tempView.getText().toString());
			prefsEditor.putInt("sec", sectionSpinner.getSelectedItemPosition());
			prefsEditor.commit();
		}
	}
// ------|||||||||||||||------------------------------------------ Действие при старте ----------||||||||||||||||||||||||||||||||
	@Override
	protected void onStart()
	{
		super.onStart();
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false))
		{
			// Order matters: who and mat are set, and updateSections rebuilds the list for them,
			// before the saved section position is applied. The cached pair then stops later
			// spinner callbacks from resetting that position to 0.
			whoSpinner.setSelection(prefs.getInt("who", 0));
			matSpinner.setSelection(prefs.getInt("mat", 0));
			updateSections(matSpinner.getSelectedItemPosition(), whoSpinner.getSelectedItemPosition());
			sectionSpinner.setSelection(prefs.getInt("sec", 0));
			tempSpinner.setSelection(prefs.getInt("temp", 0));
			onpInput.setText(prefs.getString("onp", "3"));
			tempView.setText(prefs.getString("tv_temp", getResources().getString(R.string.ta_label)));
		}
		// From here on every listener may recalculate; the explicit call shows a result even if no
		// callback fires.
		initialized = true;
		calculate();
	}
}
