/*
 * Computes a percentage voltage drop along a wire run and shows it along with the drop in volts
 * and the voltage left at the end of the run. The inputs are voltage, current or power, power
 * factor, length, temperature, material, phase selection and conductor section. onActivityCreated
 * looks up the views and attaches listeners, and onStart then restores the saved inputs from
 * prefs62, which onPause writes back under the same keys. Most input changes call calculate, which
 * validates the fields and either fills the result views or hands off to focusInputByTag to show
 * the error state. The current and power fields are kept in step through getClipboardText and
 * calcCurrent, and the more button turns the current inputs and results into an HTML report.
 */
package buba.electric.mobileelectrician.voltagedrop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.CheckBox;
import android.widget.RadioButton;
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

/**
 * Acts as the TextWatcher for the temperature, length and custom-section fields, whose changes
 * need no derived-field update before recalculating.
 */
public class VoltageDropFragment extends ElectricKeyboardFragment implements TextWatcher{

	private ElMySpinner materialSpinner = null;
	private ElMySpinner phaseSpinner = null;
	private ElMySpinner sectionSpinner = null;
	private ElMySpinner countSpinner = null;
	private ElMySpinner edSectionSpinner = null;
	private ElMySpinner edLengthSpinner = null;
	private ElMySpinner edTempSpinner = null;
	private ElMyEdit cosEdit = null;
	private ElMyEdit lengthEdit = null;
	private ElMyEdit voltEdit = null;
	private ElMyEdit powerEdit = null;
	private ElMyEdit currentEdit18 = null;
	private ElMyEdit tempEdit = null;
	private RadioButton currentRadio = null;
    private RadioButton powerRadio = null;
    /**
     * Result views: the drop in percent, the drop in volts and the voltage remaining at the end,
     * in that order; focusInputByTag blanks all three.
     */
    private TextView resultDrop, resultVoltage, resultEnd;
    private CheckBox customCheck = null;
    private ElMyEdit customSectionEdit = null;
    private ElMySpinner customSectionSpinner = null;

    /**
     * customMode picks the typed-in section over the table spinners in calculate and
     * buildReportHtml, and only setCustomSection sets it. currentMode and powerMode decide which
     * of current and power is typed and which is derived.
     */
    private boolean customMode = false;
    private boolean currentMode = true;
    private boolean powerMode = false;

    /**
     * Supplies the section tables that fill sectionSpinner and that calculate indexes by the
     * spinner's position.
     */
    private WireTable wireData = new WireTable();
    private NumberFormatter formulas = new NumberFormatter();
    private Button moreButton;
    private InputError errorBar;

    /**
     * prefs62 holds this screen's saved inputs between onPause and onStart, while defaultPrefs is
     * read only for the checkbox_vsd_preference setting.
     */
    private SharedPreferences prefs62;
    private SharedPreferences defaultPrefs;
    /**
     * Kept as a field so fillSections can clear and refill the same adapter when the section unit
     * changes.
     */
    private ArrayAdapter<String> sectionAdapter = null;

    /**
     * Set from the has_three_panes resource; decides whether the report opens in a fragment beside
     * this one or in a new activity.
     */
    private boolean twoPane = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        layoutId = R.layout.calc_drop;
        // The shared preferences are obtained here because onStart reads prefs62 before any view
        // listener can fire; mode 0 is the private mode.
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs62 = getActivity().getSharedPreferences(getString(R.string.losssave_name), 0);
	}

    @Override
    public void afterTextChanged(Editable s) {}
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    /**
     * Runs for the temperature, length and custom-section fields. An empty or lone "." value shows
     * the error state, a temperature over the limit does too, and anything else recalculates when
     * edited is true.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!"".equals(s.toString()) && !".".equals(s.toString())) {
            if (!validateTemperature()) {
                focusInputByTag(0);
            } else {
                calculate(edited);
            }
        } else {
            focusInputByTag(0);
        }
    }

    @Override
    public void onStart(){
        // Restores every input from prefs62. It relies on onActivityCreated having already
        // assigned the view fields, since this method dereferences them without null checks.
        super.onStart();
        formulas = new NumberFormatter();
        currentMode  = prefs62.getBoolean("rbi", true);
        powerMode = prefs62.getBoolean("rbp", false);
        materialSpinner.setSelection(prefs62.getInt("mat", 0));
        phaseSpinner.setSelection(prefs62.getInt("sort", 0));
        edSectionSpinner.setSelection(prefs62.getInt("eds", 0));
        // The unit spinner is set and the section list refilled before the section position is
        // restored, so the saved position indexes the matching list.
        fillSections(prefs62.getInt("eds", 0),true);
        sectionSpinner.setSelection(prefs62.getInt("sec", 0));
        edLengthSpinner.setSelection(prefs62.getInt("edl", 0));
        edTempSpinner.setSelection(prefs62.getInt("edt", 0));
        tempEdit.setText(prefs62.getString("t", "20"));
        // The radio buttons and the enabled and focus states of the two edits are restored from
        // the same rbp and rbi keys, so exactly the saved mode's field accepts input.
        powerRadio.setChecked(prefs62.getBoolean("rbp", false));
        powerEdit.setEnabled(prefs62.getBoolean("rbp", false));
        powerEdit.setFocusable(prefs62.getBoolean("rbp", false));
        powerEdit.setFocusableInTouchMode(prefs62.getBoolean("rbp", false));
        currentRadio.setChecked(prefs62.getBoolean("rbi", true));
        currentEdit18.setEnabled(prefs62.getBoolean("rbi", true));
        currentEdit18.setFocusable(prefs62.getBoolean("rbi", true));
        currentEdit18.setFocusableInTouchMode(prefs62.getBoolean("rbi", true));
        cosEdit.setText(prefs62.getString("cos", ""));
        lengthEdit.setText(prefs62.getString("len", ""));
        currentEdit18.setText(prefs62.getString("i", ""));
        powerEdit.setText(prefs62.getString("p", ""));
        voltEdit.setText(prefs62.getString("u", ""));

        countSpinner.setSelection(prefs62.getInt("count", 0));
        customSectionSpinner.setSelection(prefs62.getInt("edscustom", 0));
        customSectionEdit.setText(prefs62.getString("scust",""));

        // The custom checkbox is restored last so that setCustomSection re-enables or disables the
        // spinners set above. calculate(true) then runs regardless of the edited flag, giving a
        // result straight after restore.
        boolean cust = prefs62.getBoolean("custom", false);
        customCheck.setChecked(cust);
        setCustomSection(cust);
        voltEdit.requestFocus();
        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes))
            twoPane = true;

        assert getView() != null;
        Button clear = (Button) getView().findViewById(R.id.button_clear);
		clear.setOnClickListener(new OnClickListener() {

            @SuppressLint("SetTextI18n")
			@Override
			public void onClick(View v) {
                // edited is cleared first so that every calculate(edited) triggered by the text
                // and spinner resets below does nothing, and the screen ends in the error state
                // rather than computing on half-cleared inputs.
                edited = false;
                currentMode = true;
                powerMode = false;
                powerRadio.setChecked(false);
                powerEdit.setFocusable(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setText("");
                currentEdit18.setEnabled(true);
                currentEdit18.setFocusable(true);
                currentEdit18.setFocusableInTouchMode(true);
                currentEdit18.setText("");
                currentRadio.setChecked(true);
				cosEdit.setText("");
				cosEdit.setError(null);
				lengthEdit.setText("");
				voltEdit.setText("");
                // The temperature default follows the selected unit: 20 in Celsius, or 68 when the
                // unit spinner is at position 1, and 68 °F equals 20 °C.
                if (edTempSpinner.getSelectedItemPosition() == 0)
                    tempEdit.setText("20");
                else
                    tempEdit.setText("68");
                phaseSpinner.setSelection(0);
                materialSpinner.setSelection(0);
                sectionSpinner.setSelection(0);
                countSpinner.setSelection(0);
                voltEdit.requestFocus();
                // Custom mode is switched off before the checkbox is unchecked, restoring the
                // table section spinners.
                setCustomSection(false);
                customSectionEdit.setText("");
                customCheck.setChecked(false);
				focusInputByTag(0);
			}
		});

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a three-pane layout the report replaces the calculation_fragment container in
                // place, and addToBackStack lets the back key return to the inputs.
                if (twoPane) {
                    CommentFragment viewFragment = new CommentFragment();

                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.drop_formlabel));
                    viewFragment.setArguments (args);
                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, viewFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                // On other layouts the report goes to MainCalcActivity in extras, the same
                // datacalc and app values the fragment path passes as arguments.
                Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                intent.putExtra("catIndex", 41);
                intent.putExtra("datacalc", buildReportHtml());
                intent.putExtra("app", getResources().getString(R.string.drop_formlabel));
                    startActivity(intent);
                }

            }
        });

        // The error bar is shown by focusInputByTag(0) and hidden when calculate produces a
        // result.
        errorBar = (InputError) getView().findViewById(R.id.errBar);

		cosEdit = (ElMyEdit) getView().findViewById(R.id.et_drop_cos);
		// TYPE_NULL keeps the system soft keyboard from editing the field, so entry goes through
		// the inherited keyTouchListener and focusListener; every numeric edit below is set up the
		// same way.
		cosEdit.setInputType(InputType.TYPE_NULL);
		cosEdit.setOnTouchListener(keyTouchListener);
		cosEdit.setOnFocusChangeListener(focusListener);

		voltEdit = (ElMyEdit) getView().findViewById(R.id.et_drop_volt);
		voltEdit.setInputType(InputType.TYPE_NULL);
		voltEdit.setOnTouchListener(keyTouchListener);
		voltEdit.setOnFocusChangeListener(focusListener);

		tempEdit = (ElMyEdit) getView().findViewById(R.id.et_drop_temp);
		tempEdit.setInputType(InputType.TYPE_NULL);
		tempEdit.setOnTouchListener(keyTouchListener);
		tempEdit.setOnFocusChangeListener(focusListener);
        // Temperature, length and custom section use this class's own onTextChanged; the other
        // numeric fields get dedicated watchers further down that also update current or power.
        tempEdit.addTextChangedListener(this);

		currentEdit18 = (ElMyEdit) getView().findViewById(R.id.et_drop_i);
		currentEdit18.setInputType(InputType.TYPE_NULL);
		currentEdit18.setOnTouchListener(keyTouchListener);
		currentEdit18.setOnFocusChangeListener(focusListener);

		lengthEdit = (ElMyEdit) getView().findViewById(R.id.et_drop_len);
		lengthEdit.setInputType(InputType.TYPE_NULL);
		lengthEdit.setOnTouchListener(keyTouchListener);
		lengthEdit.setOnFocusChangeListener(focusListener);
        lengthEdit.addTextChangedListener(this);

		powerEdit = (ElMyEdit) getView().findViewById(R.id.et_drop_p);
		powerEdit.setInputType(InputType.TYPE_NULL);
		powerEdit.setOnTouchListener(keyTouchListener);
		powerEdit.setOnFocusChangeListener(focusListener);

        customSectionEdit = (ElMyEdit) getView().findViewById(R.id.et_drop_seccustom);
        customSectionEdit.setInputType(InputType.TYPE_NULL);
        customSectionEdit.setOnTouchListener(keyTouchListener);
        customSectionEdit.setOnFocusChangeListener(focusListener);
        customSectionEdit.addTextChangedListener(this);

        resultDrop = (TextView) getView().findViewById(R.id.res_drop);
        resultVoltage = (TextView) getView().findViewById(R.id.res_drop_volt);
        resultEnd = (TextView) getView().findViewById(R.id.res_drop_end);

		// Material position is passed to formulas.temperatureCorrection in calculate, so any
		// change just recalculates.
		materialSpinner = (ElMySpinner) getView().findViewById(R.id.spin_drop_mat);
		StringArrayAdapter adapter = new StringArrayAdapter(getActivity(),
                                getResources().getStringArray(R.array.wire_select_mat));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(adapter);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	            calculate(edited);
	        }	 
	        @Override
            public void onNothingSelected(AdapterView<?> parentView) {
	        }	 
        });

        phaseSpinner = (ElMySpinner) getView().findViewById(R.id.spin_drop_phase);
		adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.sort_of_current) );
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        phaseSpinner.setAdapter(adapter);
        phaseSpinner.setOnTouchListener(consumeTouchListener);
        phaseSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	            // Position 3 pins the power factor to 1 and locks the field. Any other position
	            // unlocks it but keeps whatever value is there.
	            if (position == 3) {
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                } else {
	                cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }
                // The phase choice changes the power–current relation used by getClipboardText and
                // calcCurrent, so the derived field is refreshed before recalculating.
                if (currentMode)
                    powerEdit.setText(NumberFormatter.formatValue(getClipboardText(), 4));
                else if (powerMode)
                currentEdit18.setText(NumberFormatter.formatValue(calcCurrent(powerEdit.getText().toString()), 4).trim());
                calculate(edited);
	        }	 
	        @Override
            public void onNothingSelected(AdapterView<?> parentView) {
	        }	    
        });

        sectionSpinner = (ElMySpinner) getView().findViewById(R.id.spin_drop_section);
        // Builds the initial section list before any saved state is applied. It uses mm² labels
        // with a two-decimal diameter unless checkbox_vsd_preference is on and the saved edsec
        // value is non-zero, in which case it uses the sizeLabelsC labels.
        ArrayList<String> localData = new ArrayList<>();
        if(defaultPrefs.getBoolean("checkbox_vsd_preference",false))
        {
            int counted = prefs62.getInt("edsec", 0);
            if (counted == 0)
                for (int i = 0; i < wireData.standardSections.length; i++)
                    localData.add(String.valueOf(wireData.standardSections[i]) + " mm\u00B2 | "
                            + NumberFormatter.formatValue(formulas.diameterFromArea(wireData.standardSections[i]), 2) + " mm");
            else
            for (int i = 0; i < wireData.sizeLabelsC.length; i++)
                localData.add(wireData.sizeLabelsC[i] + formulas.awgToMillimeters(wireData.sizeLabelsC[i]));
        } else {
            for (int i = 0; i < wireData.standardSections.length; i++)
                localData.add(String.valueOf(wireData.standardSections[i]) + " mm\u00B2 | " + NumberFormatter.formatValue(formulas.diameterFromArea(wireData.standardSections[i]), 2) + " mm");
        }

        sectionAdapter = new StringArrayAdapter(getActivity(),
                localData);
        sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setAdapter(sectionAdapter);
        sectionSpinner.setOnTouchListener(consumeTouchListener);
        sectionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	            calculate(edited);
	        }	 
	        @Override
            public void onNothingSelected(AdapterView<?> parentView) {
	        }	    
        });

        // Changing the section unit rebuilds the section list through fillSections, which then
        // recalculates; when edited is false nothing is rebuilt.
        edSectionSpinner = (ElMySpinner) getView().findViewById(R.id.spin_drop_edsection);
        adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_section_wire));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edSectionSpinner.setAdapter(adapter);
        edSectionSpinner.setOnTouchListener(consumeTouchListener);
        edSectionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	            fillSections(position,edited);
	        }	 
	        @Override
            public void onNothingSelected(AdapterView<?> parentView) {
	        }	    
        });

        // Unit for the custom section value: calculate treats positions 0, 1 and 2 as three
        // different conversions of the typed number.
        customSectionSpinner = (ElMySpinner) getView().findViewById(R.id.spin_drop_edseccustom);
        adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_sec_wire));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        customSectionSpinner.setAdapter(adapter);
        customSectionSpinner.setOnTouchListener(consumeTouchListener);
        customSectionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Number of parallel conductors; calculate uses the position plus one as the count.
        countSpinner = (ElMySpinner) getView().findViewById(R.id.spin_drop_count);
        adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_drop_count));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        countSpinner.setAdapter(adapter);
        countSpinner.setOnTouchListener(consumeTouchListener);
        countSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        edLengthSpinner = (ElMySpinner) getView().findViewById(R.id.spin_drop_edlen);
        adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_section_len));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edLengthSpinner.setAdapter(adapter);
        edLengthSpinner.setOnTouchListener(consumeTouchListener);
        edLengthSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	            calculate(edited);
	        }	 
	        @Override
            public void onNothingSelected(AdapterView<?> parentView) {
	        }	    
        });

        // Temperature unit: position 0 is treated as Celsius and position 1 as Fahrenheit, both
        // here and in validateTemperature and calculate.
        edTempSpinner = (ElMySpinner) getView().findViewById(R.id.spin_drop_edtemp);
        adapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_t_wire));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edTempSpinner.setAdapter(adapter);
        edTempSpinner.setOnTouchListener(consumeTouchListener);
        edTempSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // An empty temperature field gets the unit's default, and the cursor is moved to
                // the end of the new text.
                if (tempEdit.getText().toString().equals("")) {
                    if (position == 0)
                        tempEdit.setText("20");
                    else
                        tempEdit.setText("68");
                    tempEdit.setSelection(tempEdit.length());
                }
                // validateTemperature re-checks the limit in the newly chosen unit, so a value
                // valid in one unit can turn invalid after switching.
                if (validateTemperature())
                    calculate(edited);
                else
                    focusInputByTag(0);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        currentRadio = (RadioButton) getView().findViewById(R.id.rb_drop_i);
		currentRadio.setOnTouchListener(consumeTouchListener);
		// Switches to typing current and locks the power field. No recalculation happens here; it
		// follows when the current text changes.
		currentRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
                currentMode = true;
                powerMode = false;
                powerRadio.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusable(false);
                powerEdit.setFocusableInTouchMode(false);
                currentEdit18.setEnabled(true);
				currentRadio.setChecked(true);
                currentEdit18.setFocusable(true);
                currentEdit18.setFocusableInTouchMode(true);
				currentEdit18.requestFocus();
			} 
        });
		
		powerRadio = (RadioButton) getView().findViewById(R.id.rb_drop_p);
		powerRadio.setOnTouchListener(consumeTouchListener);
		// Switches to typing power and locks the current field, mirroring the current radio;
		// current will then be derived from power.
		powerRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                currentMode = false;
                powerMode = true;
                currentRadio.setChecked(false);
				currentEdit18.setEnabled(false);
                currentEdit18.setFocusable(false);
                currentEdit18.setFocusableInTouchMode(false);
				powerRadio.setChecked(true);
				powerEdit.setEnabled(true);
				powerEdit.setFocusable(true);
				powerEdit.setFocusableInTouchMode(true);
				powerEdit.requestFocus();
			} 
        });

        cosEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString()) && !".".equals(s.toString()))
                {
                    // A power factor above 1 is replaced with 1 after a toast. The clear and
                    // request of focus afterwards re-focus the same field.
                    if (Float.parseFloat(cosEdit.getText().toString()) > 1) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    // The derived field is refreshed from the new power factor: power from current
                    // in current mode, or current from power in power mode.
                    if (currentMode)
                        powerEdit.setText(NumberFormatter.formatValue(getClipboardText(), 4));
                    else if (powerMode)
                    currentEdit18.setText(NumberFormatter.formatValue(calcCurrent(powerEdit.getText().toString()), 4).trim());
					calculate(edited);
                 } else
                     { cosEdit.setError(null);
                         focusInputByTag(0); }
            }
        });
		
		voltEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!"".equals(s.toString()) && !".".equals(s.toString()))
                {
                    // Voltage enters both conversions, so the derived field is refreshed before
                    // recalculating.
                    if (currentMode)
                        powerEdit.setText(NumberFormatter.formatValue(getClipboardText(), 4));
                    else if (powerMode)
                    currentEdit18.setText(NumberFormatter.formatValue(calcCurrent(powerEdit.getText().toString()), 4).trim());
					calculate(edited);
                 } else
					 focusInputByTag(0);
				}
			});
		
		currentEdit18.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!"".equals(s.toString()) && !".".equals(s.toString()))
				{
                    // Only typing into the focused current field derives power. When other code
                    // sets this field's text while it is unfocused, nothing happens here, which
                    // stops current and power from re-setting each other in a loop.
                    if (currentEdit18.isFocused()) {
                        powerEdit.setText(NumberFormatter.formatValue(getClipboardText(), 4));
                    calculate(edited);}
                     } else
					 focusInputByTag(0);
				}
			});

        powerEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString()) && !".".equals(s.toString()))
                {
                    // Same guard as on the current field: power drives current only while the user
                    // is typing power, so the setText on currentEdit18 does not bounce back here.
                    if (powerEdit.isFocused()) {
                        currentEdit18.setText(NumberFormatter.formatValue(calcCurrent(powerEdit.getText().toString()), 4).trim());
                        calculate(edited);
                    }
                } else
                    focusInputByTag(0);
            }
        });

		// Every numeric edit gets a DecimalInputFilter2, so each field's text passes through that
		// filter before the watchers above see it.
		lengthEdit.setFilters(new InputFilter[] {
			    new DecimalInputFilter2()
			});

        powerEdit.setFilters(new InputFilter[] {
			    new DecimalInputFilter2()
			});
		
		voltEdit.setFilters(new InputFilter[] {
			    new DecimalInputFilter2()
			});

		currentEdit18.setFilters(new InputFilter[] {
			    new DecimalInputFilter2()
			});

		cosEdit.setFilters(new InputFilter[] {
			    new DecimalInputFilter2()
			});

		tempEdit.setFilters(new InputFilter[] {
			    new DecimalInputFilter2()
			});

        customSectionEdit.setFilters(new InputFilter[] {
                new DecimalInputFilter2()
        });

        customCheck = (CheckBox) getView().findViewById(R.id.ch_drop_custom);
        customCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
               // The new checked state is applied to the section controls, then calculate(true)
               // runs even when edited is false.
               CheckBox checkBox = (CheckBox) v;
                setCustomSection(checkBox.isChecked());
                calculate(true);
			}
		});

	}

    /**
     * Rebuilds the section list for the chosen unit: position 0 gives mm² labels with diameters,
     * and any other position gives sizeLabelsC labels with the awgToMillimeters text appended. It
     * does nothing unless change is true, and an empty adapter is left empty.
     */
    private void fillSections(int position, boolean change){
	    if (change) {
	        // The selection is read before the list is cleared, so it can be clamped to the new
	        // list's length.
	        int pos = sectionSpinner.getSelectedItemPosition();
            switch (position) {
                case 0:
                    if (sectionAdapter.getCount() != 0) {
                        sectionAdapter.clear();
                        for (double val: wireData.standardSections) {
                            sectionAdapter.add(String.valueOf(val) + " mm\u00B2 | "
                                    + NumberFormatter.formatValue(formulas.diameterFromArea(val), 2) + " mm");
                        }
                        // Example: if the previous list was longer than standardSections and
                        // position 20 was selected while standardSections has 15 entries,
                        // selection moves to 14, the last entry.
                        if (pos > wireData.standardSections.length - 1)
                            sectionSpinner.setSelection(wireData.standardSections.length - 1);
                    }
                    break;
                default:
                    if (sectionAdapter.getCount() != 0) {
                        sectionAdapter.clear();
                        for (String value : wireData.sizeLabelsC) {
                            sectionAdapter.add(value + formulas.awgToMillimeters(value));
                        }
                    }
                    break;
            }
            // Recalculation here is still gated by edited, not by the change argument.
            calculate(edited);
        }
    }

	/**
	 * Runs only when intime is true. It parses every input, rejects zero or out-of-range values,
	 * converts units, and passes them to the single-phase or three-phase percent helper, then
	 * fills the result views. Every failure path shows the error state through focusInputByTag.
	 */
	private void calculate(boolean intime) {
	    if (intime) {
            double u = 0d;
            double u0 = 0d;
            double i = 0d;
            double cos = 0d;
            double tk = 0d;
            double len = 0d;
            double sectional = 0d;
            double custom = 0d;

            // All six main fields are parsed in one try block, so any unparsable field aborts the
            // run, including the inactive one of current and power.
            try {
                u = Double.parseDouble(voltEdit.getText().toString());
                u0 = Double.parseDouble(powerEdit.getText().toString());
                i = Double.parseDouble(currentEdit18.getText().toString());
                tk = Double.parseDouble(tempEdit.getText().toString());
                cos = Double.parseDouble(cosEdit.getText().toString());
                len = Double.parseDouble(lengthEdit.getText().toString());
                // The custom section is parsed only in custom mode, so in table mode custom stays
                // 0.
                if (customMode)
                    custom = Double.parseDouble(customSectionEdit.getText().toString());

            } catch (Exception ignored) {
                focusInputByTag(0);
                return;
            }
            // The isEnabled checks tie each zero test to the active mode: zero power fails only in
            // power mode, and zero current only in current mode.
            if (u0 == 0 && powerEdit.isEnabled()) {
                focusInputByTag(0);
                return;
            } else if (i == 0 && currentEdit18.isEnabled()) {
                focusInputByTag(0);
                return;
            } else if (u == 0 || cos == 0 || len == 0 || cos > 1) {
                focusInputByTag(0);
                return;
            } else if (custom == 0 && customSectionEdit.isEnabled()) {
                focusInputByTag(0);
                return;
            }

            // The temperature is validated again because calculate can be reached from listeners
            // that never check it.
            if (validateTemperature()) {
                int materialSelect = materialSpinner.getSelectedItemPosition();
                int powerSelect = phaseSpinner.getSelectedItemPosition();
                int formulaSelect = edSectionSpinner.getSelectedItemPosition();
                int formulaLength = edLengthSpinner.getSelectedItemPosition();
                int formulaTemp = edTempSpinner.getSelectedItemPosition();
                int sectionSel = sectionSpinner.getSelectedItemPosition();
                int sectionCustom = customSectionSpinner.getSelectedItemPosition();
                int counted = countSpinner.getSelectedItemPosition();

                // The count spinner is zero-based, so position 2 means 3 conductors. For example,
                // a 2.5 mm² section is then treated as 7.5 mm² further down.
                int count = counted + 1;

                // section used when no unit selection matches
                double countWire = 6d;
                // The temperature text is kept in tk for the Fahrenheit conversion, while
                // temperature receives the Celsius value. For example, 68 °F gives (68 − 32) / 1.8
                // = 20 °C.
                double temperature = tk;

                // Fahrenheit to Celsius
                if (formulaTemp == 1)
                    temperature = (tk - 32) / 1.8;

                // resist comes from the Celsius temperature and material position, and is computed
                // before the length conversion below. For example, 100 ft becomes 100 × 0.3048 =
                // 30.48 m.
                double resist = formulas.temperatureCorrection(temperature, materialSelect);
                // feet to metres
                len = (formulaLength == 1 ? len * 0.3048 : len);

                // Custom unit position 0 uses the typed number as is, position 1 passes it through
                // formulas.areaFromDiameter, and position 2 multiplies it by 0.5067.
                if (customMode)
                    switch (sectionCustom) {
                        case 0:
                            countWire = custom;
                            break;
                        case 1:
                            countWire = formulas.areaFromDiameter(custom);
                            break;
                        case 2:
                            countWire = custom * 0.5067;
                            break;
                    }
                else
                    switch (formulaSelect) {
                        case 0:
                            countWire = wireData.standardSections[sectionSel];
                            break;
                        case 1:
                            countWire = wireData.impedanceRes[sectionSel];
                            break;
                    }

                // parallel conductors add up their sections
                countWire = countWire * count;
                double result;
                // Phase position 0 uses voltageDropThreePhasePercent and all other positions use
                // voltageDropPercent, which is a different split from the 0-or-1 split in
                // getClipboardText and calcCurrent.
                if (powerSelect == 0)
                    result = formulas.voltageDropThreePhasePercent(i, len, resist, u, countWire, cos);
                else
                    result = formulas.voltageDropPercent(i, len, resist, u, countWire, cos);

                // A drop above 100 % is not displayed as a number; focusInputByTag(1) shows the
                // err_drop message in the result view instead.
                if (result > 100) {
                    focusInputByTag(1);
                } else {
                    String resultS = NumberFormatter.formatValue(result, 3).concat(" %");

                    // Volts dropped are u / 100 × result, and the end voltage is u minus that. For
                    // example, 230 V at 2 % gives 4.6 V dropped and 225.4 V left.
                    resultVoltage.setText(NumberFormatter.formatValue((u / 100) * result, 2).concat(" ").
                            concat(getResources().getString(R.string.om_label_V)));
                    resultEnd.setText(NumberFormatter.formatValue((u - (result * (u / 100))), 2).concat(" ").
                            concat(getResources().getString(R.string.om_label_V)));
                    resultDrop.setText(resultS);
                    // Only a successful run hides the error bar and re-enables the report button.
                    errorBar.setVisibility(View.GONE);
                    resultDrop.setVisibility(View.VISIBLE);
                    moreButton.setEnabled(true);
                }
            } else focusInputByTag(0);
        }
	}
	
	/**
	 * Returns true only when the temperature parses and is at most 90 °C. A Fahrenheit entry is
	 * converted before the comparison: 194 °F becomes 90 °C and passes, while 200 °F becomes about
	 * 93.3 °C and fails. Empty or "." input shows the error state and returns false without
	 * touching the field's error.
	 */
	private boolean validateTemperature(){
        boolean parse = false;
        if ("".equals(tempEdit.getText().toString()) || ".".equals(tempEdit.getText().toString()))
        focusInputByTag(0);
        else {
            double temp = Double.parseDouble(tempEdit.getText().toString());
            // The error text names the limit in the unit the user is typing, 90 °C or 194 °F.
            String error = getResources().getString(R.string.temp_error) + " 90°C";

            if (edTempSpinner.getSelectedItemPosition() == 1) {
                temp = (temp - 32) / 1.8;
                error = getResources().getString(R.string.temp_error) + " 194°F";
            }

            // An over-limit value gets a field error and leaves parse false; a valid value clears
            // any earlier error.
            if (temp > 90)
                tempEdit.setError(error);
            else {
                tempEdit.setError(null);
                parse = true;
            }
        }
        return parse;
    }

    /**
     * Assembles a full HTML page from the current result texts, the selected spinner labels and
     * the raw field texts. It reads the views as they are, so after a failed calculation the
     * result cells are empty.
     */
    private String buildReportHtml(){

        String resDrop = "<tr><td>" + getResources().getString(R.string.drop_output) +
            "</td><td style =\'width:35%;\'>" + resultDrop.getText().toString() +
            "</td></tr>" + "<tr><td>" +
            getResources().getString(R.string.drop_output_volt) +
            "</td><td style =\'width:35%;\'>" + resultVoltage.getText().toString() +
            "</td></tr>" + "<tr><td>" +
            getResources().getString(R.string.drop_output_end) +
            "</td><td style =\'width:35%;\'>" + resultEnd.getText().toString() + "</td></tr>";

        // The formula line uses the factor 2 by default and √3 only for phase position 0, matching
        // the three-phase branch choice in calculate.
        String formula = "<p dir = \'ltr\' style =\'padding-left:8px;\'>&Delta;[U] =  2 * " +
                " I * (\u03c1 / S * cos(\u03c6) + X * sin(\u03c6)) * L<br/>" +
                "&Delta;[&#37;] = &Delta;[U] * 100 / U</p>";

        switch (phaseSpinner.getSelectedItemPosition()) {
            case 0:
                formula = "<p dir = \'ltr\' style =\'padding-left:8px;\'>&Delta;[U] =  \u221a3 * " +
                        " I * (\u03c1 / S * cos(\u03c6) + X * sin(\u03c6)) * L<br/>" +
                        "&Delta;[&#37;] = &Delta;[U] * 100 / U</p>";
                break;
        }

        String material = materialSpinner.getSelectedItem().toString();
        String phase = phaseSpinner.getSelectedItem().toString();
        // The table section row combines the section label and unit label. In custom mode it is
        // replaced below by the typed value and the custom unit.
        String section = sectionSpinner.getSelectedItem().toString() + " " +
                edSectionSpinner.getSelectedItem().toString();
        String sectionCustom = customSectionEdit.getText().toString() + " " +
                customSectionSpinner.getSelectedItem().toString();
        String count = countSpinner.getSelectedItem().toString();
        String lenOm = lengthEdit.getText().toString() + " " + edLengthSpinner.getSelectedItem().toString();
        String temp = tempEdit.getText().toString() + " " + edTempSpinner.getSelectedItem().toString();
        String vOm = voltEdit.getText().toString() + " " + getResources().getString(R.string.volt_label);
        String aOm = currentEdit18.getText().toString() + " " + getResources().getString(R.string.amps_label);
        String pOm = powerEdit.getText().toString() + " " + getResources().getString(R.string.kwt_label);

        String resMaterial = "<tr><td>" + getResources().getString(R.string.material_label) +
                "</td><td style =\'width:35%;\'>" + material + "</td></tr>";
        String resPhase = "<tr><td>" + getResources().getString(R.string.motor_vsort) +
                "</td><td style =\'width:35%;\'>" + phase + "</td></tr>";
        String resSection = "<tr><td>" + getResources().getString(R.string.section_label) +
                "</td><td style =\'width:35%;\'>" + section + "</td></tr>";
        if (customMode)
            resSection = "<tr><td>" + getResources().getString(R.string.section_label) +
                    "</td><td style =\'width:35%;\'>" + sectionCustom + "</td></tr>";

        // The conductor-count label fills a whole row with no separate caption.
        String resCount = "<tr><td colspan = 2>" + count + "</td></tr>";
        String resLength = "<tr><td>" + getResources().getString(R.string.length_label) +
                "</td><td style =\'width:35%;\'>" + lenOm + "</td></tr>";
        String resTemp = "<tr><td>" + getResources().getString(R.string.r_t_name) +
                "</td><td style =\'width:35%;\'>" + temp + "</td></tr>";
        String resVolt = "<tr><td>" + getResources().getString(R.string.voltage_label) +
                "</td><td style =\'width:35%;\'>" + vOm + "</td></tr>";
        String resCos = "<tr><td>" + getResources().getString(R.string.pf_label) +
                "</td><td style =\'width:35%;\'>" + cosEdit.getText().toString() + "</td></tr>";
        String resAmps = "<tr><td>" + getResources().getString(R.string.current_label) +
                "</td><td style =\'width:35%;\'>" + aOm + "</td></tr>";
        String resPow =  "<tr><td>" + getResources().getString(R.string.power_label) +
                "</td><td style =\'width:35%;\'>" + pOm + "</td></tr>";

        // The text returned by loadReportText is placed inside the style element of the page head.
        String sty = loadReportText();

        String time = DateFormat.getDateTimeInstance().
                format(Calendar.getInstance().getTime());
        String rtl = "";

        // A layout direction of 1 means right-to-left, in which case an extra opening html tag
        // with dir rtl goes before the main one.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            rtl = "<HTML dir=\'rtl\'>";
        }

            // The report ends with the date and time of generation, formatted by the default
            // locale's DateFormat.
            return "<!doctype html>" + rtl + "<html class=\'no-js\' lang=\'ru\'><head> <meta " +
                    "charset=\'utf-8\'><meta name=\'" +
                    "viewport\' content=\'width=device-width, initial-scale=1.0\'><meta " +
                    "name=\'author\' content=\'\'><style " +
                    "type=\'text/css\'>" + sty + "</style>" +
                    "</head><body><div class=\'content\'><p align=\'center\'>" +
                    getResources().getString(R.string.drop_formlabel) +
                    "</p>" + formula + "<table width=100%><tr><th " +
                    " colspan = 2 >" +
                    getResources().getString(R.string.res_calc_label) +
                    "</th></tr>" + resDrop + "</table><p></p><table width=100%><tr><th " +
                    " colspan = 2 >" +
                    getResources().getString(R.string.res_data_label) +
                    "</th></tr>" + resMaterial + resPhase + resSection + resCount + resLength +
                    resTemp + resVolt + resCos + resAmps + resPow + "</table>" +
                    "<p align = \'right\'>"
                    + time + "</p></div></body></html>";
    }

    /**
     * Argument 0 hides the result, shows the error bar and passes it to the inherited
     * collectFlags. Any other value shows the err_drop text in the result view instead. Both paths
     * clear the volt results and disable the report button.
     */
    private void focusInputByTag(int error){
        if (error == 0) {
            resultDrop.setText("");
            resultDrop.setVisibility(View.INVISIBLE);
            errorBar.setVisibility(View.VISIBLE);
            collectFlags(errorBar);
        }
        else {
            resultDrop.setVisibility(View.VISIBLE);
            errorBar.setVisibility(View.GONE);
            resultDrop.setText(getResources().getString(R.string.err_drop));
        }
        // The volt results are cleared in both branches, so the screen never shows volts next to
        // an error.
        resultVoltage.setText("");
        resultEnd.setText("");
        moreButton.setEnabled(false);
    }

    /**
     * Switches between the typed-in section and the table spinners. The enabled state set here is
     * what calculate checks, and customMode is what it branches on.
     */
    private void setCustomSection(boolean state){
        if (state){
            customSectionEdit.setFocusable(true);
            customSectionEdit.setEnabled(true);
            customSectionEdit.setFocusableInTouchMode(true);
            customSectionSpinner.setEnabled(true);
            sectionSpinner.setEnabled(false);
            edSectionSpinner.setEnabled(false);
            customMode = true;
        } else {
            customSectionEdit.setFocusable(false);
            customSectionEdit.setEnabled(false);
            customSectionEdit.setFocusableInTouchMode(false);
            customSectionSpinner.setEnabled(false);
            sectionSpinner.setEnabled(true);
            edSectionSpinner.setEnabled(true);
            customMode = false;
        }
    }

    /**
     * Returns power derived from the current, voltage and power factor fields, or 0 when any of
     * them fails to parse, current or voltage is not positive, or the power factor is 0 or above
     * 1. Callers format the 0 like any other value and write it into the power field.
     */
    private double getClipboardText() {
        double power = 0d;
        double current = 0d;
        double cos = 0d;
        double volt = 0d;
        try {
            current = Double.parseDouble(currentEdit18.getText().toString());
            volt = Double.parseDouble(voltEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception ignored) { return power; }

        if (current <= 0 || volt <= 0) {
            return power;
        }
        else if (cos == 0 || cos > 1) {
            // An invalid power factor also switches the screen to the error state, while a
            // non-positive current or voltage only returns 0.
            focusInputByTag(0);
            return power;
        } else {
            // Phase positions 0 and 1 use threePhasePowerFromCurrent and all other positions use
            // powerFromCurrent, with 1 passed as the third argument in both.
            switch (phaseSpinner.getSelectedItemPosition()) {
                case 0: case 1:
                    power = formulas.threePhasePowerFromCurrent(current, cos, 1, volt);
                    break;
                default:
                    power = formulas.powerFromCurrent(current, cos, 1, volt);
                    break;
            }
        }
        return power;
    }

    /**
     * Reverse of getClipboardText: derives current from the given power text plus the voltage and
     * power factor fields. It returns 0 under the same failure conditions, and an invalid power
     * factor likewise shows the error state.
     */
    private double calcCurrent(String power) {
        double pow = 0d;
        double current = 0d;
        double cos = 0d;
        double volt = 0d;
        try {
            pow = Double.parseDouble(power);
            volt = Double.parseDouble(voltEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception ignored) { return current; }

        if (pow <= 0 || volt <= 0) {
            return current;
        }
        else if (cos == 0 || cos > 1) {
            focusInputByTag(0);
            return current;
        } else {
            // Uses the same phase split as getClipboardText, so positions 0 and 1 go through
            // threePhaseCurrentKw and all others through currentFromPower.
            switch (phaseSpinner.getSelectedItemPosition()) {
                case 0: case 1:
                    current = formulas.threePhaseCurrentKw(pow, cos, 1, volt);
                    break;
                default:
                    current = formulas.currentFromPower(pow, cos, 1, volt);
                    break;
            }
        }
        return current;
    }

    @Override
    public void onPause(){
        super.onPause();
        // edited is cleared so that listener callbacks while the screen is not in the foreground
        // do not compute. onStart then recalculates explicitly with true.
        edited = false;
        // Every key written here is read back in onStart. The same key names must be used in both
        // places, or the value falls back to onStart's default.
        SharedPreferences.Editor editor = prefs62.edit();
        editor.putBoolean("rbi", currentRadio.isChecked());
        editor.putBoolean("rbp", powerRadio.isChecked());
        editor.putBoolean("custom", customCheck.isChecked());
        editor.putInt("mat", materialSpinner.getSelectedItemPosition());
        editor.putInt("sort", phaseSpinner.getSelectedItemPosition());
        editor.putInt("sec", sectionSpinner.getSelectedItemPosition());
        editor.putInt("eds", edSectionSpinner.getSelectedItemPosition());
        editor.putInt("edl", edLengthSpinner.getSelectedItemPosition());
        editor.putInt("edt", edTempSpinner.getSelectedItemPosition());
        editor.putString("i", currentEdit18.getText().toString());
        editor.putString("p", powerEdit.getText().toString());
        editor.putString("u", voltEdit.getText().toString());
        editor.putString("cos", cosEdit.getText().toString());
        editor.putString("len", lengthEdit.getText().toString());
        editor.putString("t", tempEdit.getText().toString());
        editor.putString("scust", customSectionEdit.getText().toString());
        editor.putInt("edscustom", customSectionSpinner.getSelectedItemPosition());
        editor.putInt("count", countSpinner.getSelectedItemPosition());
        // apply writes the preferences asynchronously, so onPause does not wait for the disk
        // write.
        editor.apply();
    }

}
