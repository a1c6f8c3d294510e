/*
 * Works out the greatest cable length that keeps the voltage drop within a limit, along with the
 * cable's allowed current from a table, conductor temperature, line resistance and reactance,
 * power at the allowed current and a short-circuit current, and can render these as an HTML
 * report. Inputs come from edit fields and spinners wired in onActivityCreated, and every text
 * watcher and spinner listener funnels into recalculate, which either fills the result area or
 * falls back to showInputError. The load is entered either as current or as power, chosen by two
 * radio buttons, and the watchers keep the other field in step. Inputs are saved to a private
 * preferences file in onPause and restored in onStart, which runs after the views exist and ends
 * with a forced recalculation. Results are cached in fields so buildReportHtml can render them
 * when the more button is pressed.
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
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own TextWatcher only for the group-count and voltage-drop fields, whose changes need
 * nothing but a recalculation; the other fields get their own anonymous watchers with extra logic.
 */
public class CableLengthFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Set when the resources report a three-pane layout; the more button then shows the report in
     * a fragment inside this activity instead of starting a new activity.
     */
    private boolean threePanes = false;
    private TextView maxAmpText;
    /**
     * True after the last successful recalculation found the entered current above the allowed
     * current; it colours report rows red and is reset at the start of every calculation.
     */
    private boolean overCurrent = false;

    /**
     * Holds the warning with the allowed current; it is shown only while the entered current
     * exceeds that value.
     */
    private LinearLayout maxAmpLayout;
    private ElMySpinner materialSpinner = null;
    private ElMySpinner installSpinner = null;
    private ElMySpinner temperatureSpinner = null;
    private ElMySpinner currentTypeSpinner = null;
    private ElMySpinner sectionSpinner = null;
    private ElMySpinner dropSpinner = null;
    private ElMyEdit cosEdit=null;
    private ElMyEdit dropEdit=null;
    private ElMyEdit voltageEdit=null;
    private ElMyEdit powerEdit=null;
    private ElMyEdit currentEdit16 =null;
    private ElMyEdit countEdit =null;
    private ElMyEdit userFactorEdit =null;
    private TextView resultText;
    private TextView ambientLabel;
    /**
     * App-wide settings: the switch that decides whether the power field starts editable, and the
     * per-km cable values printed in the report.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Private store for this screen's inputs, written in onPause and read back in onStart under
     * short keys such as rbi, rbp, mat and who.
     */
    private SharedPreferences lengthPrefs;
    private InputError errorBar;
    private RadioButton currentRadio = null;
    private RadioButton powerRadio = null;
    private Button moreButton;
    /**
     * The radio listeners and the clear button always set these two flags opposite to each other;
     * they decide whether power is derived from current or current from power when cos, voltage or
     * current type changes.
     */
    private boolean useCurrentMode = true;    // выбрана ли радиокнопка тока
    private boolean usePowerMode = false;    // выбрана ли радиокнопка мощности
    /**
     * Supplies the section lists, the two ambient-factor arrays, the proximity factor, the
     * allowed-current lookup and the conductor-temperature estimate.
     */
    private WireTable cableData = new WireTable();
    /**
     * Holds the formula helpers; it is replaced in onStart, and recalculate reads
     * getCableResistance from it after running the length formula.
     */
    private NumberFormatter mathHelper = new NumberFormatter();

    /**
     * Its items have the form 'section mm² | diameter mm'; getClipboardText parses the section
     * back out of that text, so the label format must not change.
     */
    private ArrayAdapter<String> sectionAdapter = null; //адаптер для выбора сечения
    //результаты расчетов
    private String lengthResult = "";
    /**
     * Cached result strings with units, rebuilt on each successful recalculation and read only by
     * buildReportHtml.
     */
    private String currentResult = "";
    private String powerResult = "";
    /**
     * Stays 0 until a calculation succeeds; buildReportHtml prints an empty cell for 0.
     */
    private double shortCircuitCurrent = 0;
    /**
     * Estimated conductor temperature, rounded for display; it starts at 20.
     */
    private double conductorTemp = 20;
    /**
     * Ambient and proximity corrections from the last calculation; both are printed in the report,
     * so they start at the neutral value 1.
     */
    private double tempFactor = 1;
    private double resistanceFactor = 1;
    private String resistanceResult = "";
    private String reactanceResult = "";

    /**
     * Sets the layout id and opens both preference stores; views do not exist yet, so all wiring
     * waits for onActivityCreated.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.pue_max_length;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        lengthPrefs = getActivity().getSharedPreferences(getString(R.string.lensave_name), Context.MODE_PRIVATE);
    }

    /**
     * Restores the saved inputs after onActivityCreated has wired the views, then forces one
     * calculation.
     */
    public void onStart() {
        super.onStart();
        mathHelper = new NumberFormatter();
        useCurrentMode = lengthPrefs.getBoolean("rbi", true);
        usePowerMode = lengthPrefs.getBoolean("rbp", false);
        temperatureSpinner.setSelection(lengthPrefs.getInt("amb",0));
        // The section list depends on installation and material, so it is rebuilt for the saved
        // pair before the saved section index is applied; the true argument bypasses the edited
        // gate.
        updateSections(lengthPrefs.getInt("who",0),lengthPrefs.getInt("mat",0),true);
        sectionSpinner.setSelection(lengthPrefs.getInt("sec",0));
        materialSpinner.setSelection(lengthPrefs.getInt("mat",0));
        installSpinner.setSelection(lengthPrefs.getInt("who",0));
        currentTypeSpinner.setSelection(lengthPrefs.getInt("sort",0));
        // Radio state and editability of the current and power fields come from the same two saved
        // flags, so they stay consistent; defaults favour current mode.
        powerRadio.setChecked(lengthPrefs.getBoolean("rbp",false));
        powerEdit.setEnabled(lengthPrefs.getBoolean("rbp",false));
        powerEdit.setFocusable(lengthPrefs.getBoolean("rbp",false));
        powerEdit.setFocusableInTouchMode(lengthPrefs.getBoolean("rbp",false));
        currentRadio.setChecked(lengthPrefs.getBoolean("rbi",true));
        currentEdit16.setEnabled(lengthPrefs.getBoolean("rbi",true));
        currentEdit16.setFocusable(lengthPrefs.getBoolean("rbi",true));
        currentEdit16.setFocusableInTouchMode(lengthPrefs.getBoolean("rbi",true));
        cosEdit.setText(lengthPrefs.getString("cos", ""));
        // Defaults are 3 for the drop and the group count, 1 for the user factor and empty for the
        // other fields.
        dropEdit.setText(lengthPrefs.getString("drop", "3"));
        currentEdit16.setText(lengthPrefs.getString("i", ""));
        powerEdit.setText(lengthPrefs.getString("p", ""));
        voltageEdit.setText(lengthPrefs.getString("u", ""));
        countEdit.setText(lengthPrefs.getString("onp", "3"));
        userFactorEdit.setText(lengthPrefs.getString("user", "1"));
        dropSpinner.setSelection(lengthPrefs.getInt("edd", 0));
        cosEdit.requestFocus();
        // Callbacks fired while restoring pass edited and compute only when it is true, so this
        // forced call guarantees a result from the complete restored state.
        recalculate(true);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        assert getView() != null;
        (getView().findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                edited = false;
                useCurrentMode = true;
                usePowerMode = false;
                powerRadio.setChecked(false);
                powerEdit.setFocusable(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                currentEdit16.setEnabled(true);
                currentEdit16.setFocusable(true);
                currentEdit16.setFocusableInTouchMode(true);
                currentEdit16.setText("");
                currentRadio.setChecked(true);
                dropSpinner.setSelection(0);
                cosEdit.setText("");
                userFactorEdit.setText("1");
                dropEdit.setText("3");
                voltageEdit.setText("");
                powerEdit.setText("");
                countEdit.setText("3");
                // Rebuilds the section list for installation 0 and material 0 before selecting its
                // first entry.
                updateSections(0,0,true);
                sectionSpinner.setSelection(0);
                temperatureSpinner.setSelection(0);
                installSpinner.setSelection(0);
                materialSpinner.setSelection(0);
                currentTypeSpinner.setSelection(0);
                cosEdit.requestFocus();
                showInputError();
            }
        });
        moreButton = ((Button) getView().findViewById(R.id.button_more));
        // Disabled until a recalculation succeeds, so a report is only offered once results exist;
        // showInputError disables it again.
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three panes the report replaces the calculation pane and is added to the
                // back stack so Back returns here; otherwise MainCalcActivity receives the same
                // HTML and title plus category index 41.
                if (threePanes) {
                    CommentFragment outFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.maxlen_name));
                    outFragment.setArguments(args);
                    //добавляем фрагмент
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, outFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    //переход на активити
                    Intent intentMain = new Intent(getActivity(), MainCalcActivity.class);
                    intentMain.putExtra("catIndex", 41);
                    intentMain.putExtra("datacalc", buildReportHtml());
                    intentMain.putExtra("app", getResources().getString(R.string.maxlen_name));
                    startActivity(intentMain);
                }
            }
        });
        errorBar = ((InputError) getView().findViewById(R.id.errBar));
        //инициализация EditText
        ambientLabel = ((TextView) getView().findViewById(R.id.tv_len_t));
        cosEdit = ((ElMyEdit) getView().findViewById(R.id.et_len_cos));
        // TYPE_NULL keeps the system soft keyboard from opening; the inherited keyTouchListener
        // and focusListener handle input for this and every other edit field set up the same way.
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        //напряжение
        voltageEdit = ((ElMyEdit) getView().findViewById(R.id.et_len_u));
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        //количество групп
        countEdit = ((ElMyEdit) getView().findViewById(R.id.et_len_count));
        countEdit.setInputType(InputType.TYPE_NULL);
        countEdit.setOnTouchListener(keyTouchListener);
        countEdit.setOnFocusChangeListener(focusListener);
        // Count and drop changes need only a recalculation, so these two fields use the fragment's
        // own watcher.
        countEdit.addTextChangedListener(this);
        //максимальная сила тока
        currentEdit16 = ((ElMyEdit) getView().findViewById(R.id.et_len_i));
        currentEdit16.setInputType(InputType.TYPE_NULL);
        currentEdit16.setOnTouchListener(keyTouchListener);
        currentEdit16.setOnFocusChangeListener(focusListener);
        //падение напряжения
        dropEdit = ((ElMyEdit) getView().findViewById(R.id.et_len_drop));
        dropEdit.setInputType(InputType.TYPE_NULL);
        dropEdit.setOnTouchListener(keyTouchListener);
        dropEdit.setOnFocusChangeListener(focusListener);
        dropEdit.addTextChangedListener(this);
        //мощность сети
        powerEdit = ((ElMyEdit) getView().findViewById(R.id.et_len_p));
        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        //результат
        resultText = (TextView) getView().findViewById(R.id.tv_len_max);
        maxAmpText = ((TextView) getView().findViewById(R.id.max_amp_text));
        maxAmpLayout = ((LinearLayout) getView().findViewById(R.id.llmax_amp));
        // Hidden until a calculation finds the entered current above the allowed value.
        maxAmpLayout.setVisibility(View.GONE);
        // выбор материала проводника
        materialSpinner = ((ElMySpinner) getView().findViewById(R.id.spin_len_mat));
        //выбор температуры окружающей среды
        temperatureSpinner  = ((ElMySpinner) getView().findViewById(R.id.spin_len_t));
        // The power field stays editable only when checkbox_vsd_preference is true; otherwise it
        // is disabled here, and onStart later sets it again from the saved radio state.
        if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
        } else {
            powerEdit.setEnabled(false);
            powerEdit.setFocusable(false);
            powerEdit.setFocusableInTouchMode(false);
        }
        // Item order matters: the selected index picks the ambient factor in recalculate, and
        // index 0 is printed as a fixed temperature in the report.
        ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.section_temperature));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        temperatureSpinner.setAdapter(adapter);
        temperatureSpinner.setOnTouchListener(consumeTouchListener);
        temperatureSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long row) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        ArrayAdapter<String> adapter2 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.wire_select_mat));
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(adapter2);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long row) {
                // A new material changes which sections are offered, so the list is rebuilt before
                // recalculating.
                updateSections(installSpinner.getSelectedItemPosition(),pos,edited);
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // выбор установки
        installSpinner = ((ElMySpinner) getView().findViewById(R.id.splenWho));
        ArrayAdapter<String> adapter3 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.arr_wire_who));
        adapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
        installSpinner.setAdapter(adapter3);
        installSpinner.setOnTouchListener(consumeTouchListener);
        installSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long row) {
                // Installations 9 and 10 switch the label to the ground-temperature text and, in
                // recalculate, read the second ambient-factor array.
                if (pos == 9 | pos == 10) {
                    ambientLabel.setText(getResources().getString(R.string.res_t_gr));
                } else {
                    ambientLabel.setText(getResources().getString(R.string.ambient_label));
                }
                // Only installations 1 to 5 take a group count; the others force it back to 3 and
                // lock the field, and recalculate then ignores the disabled field and uses 3.
                switch (pos) {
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
                updateSections(pos,materialSpinner.getSelectedItemPosition(),edited);
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        //выбор вида тока
        currentTypeSpinner = ((ElMySpinner) getView().findViewById(R.id.spin_len_sort_of_current));
        ArrayAdapter<String> adapter4 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.short_sort_of_current));
        adapter4.setDropDownViewResource(R.layout.spinner_dropdown_item);
        currentTypeSpinner.setAdapter(adapter4);
        currentTypeSpinner.setOnTouchListener(consumeTouchListener);
        currentTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long row) {
                // Current type 2 forces cos to 1 and locks it; the other types unlock it but keep
                // whatever cos is shown. The type also selects the power formula, so the derived
                // field is refreshed before recalculating.
                if (pos == 2) {
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                } else {
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }
                if (useCurrentMode) {
                    powerEdit.setText(NumberFormatter.formatValue(calcPowerFromCurrent(), 4));
                } else {
                    if(usePowerMode){
                        currentEdit16.setText(NumberFormatter.formatValue(calcCurrentFromPower(), 4).trim());
                    }
                }
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // The first list holds every standard section, each labelled with its area and computed
        // diameter; updateSections later replaces it with the list for the chosen installation and
        // material.
        sectionSpinner = ((ElMySpinner) getView().findViewById(R.id.spin_len_s));
        List<String> izo = new ArrayList<>();
        for (int i = 0; i < cableData.standardSections.length; i++) {
            izo.add(NumberFormatter.formatValue(cableData.standardSections[i], 2) + " mm" + "²" + " | " + NumberFormatter.formatValue(mathHelper.diameterFromArea(cableData.standardSections[i]), 2) + " mm");
        }
        sectionAdapter = new StringArrayAdapter(getActivity(), izo);
        sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setAdapter(sectionAdapter);
        sectionSpinner.setOnTouchListener(consumeTouchListener);
        sectionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Current mode: current is typed and power is derived. Each radio click listener checks
        // its own button and unchecks the other, and it swaps which of the two fields is editable.
        currentRadio = ((RadioButton) getView().findViewById(R.id.rb_len_i));
        currentRadio.setOnTouchListener(consumeTouchListener);
        currentRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                useCurrentMode = true;
                usePowerMode = false;
                powerRadio.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusable(false);
                powerEdit.setFocusableInTouchMode(false);
                currentEdit16.setEnabled(true);
                currentRadio.setChecked(true);
                currentEdit16.setFocusable(true);
                currentEdit16.setFocusableInTouchMode(true);
                currentEdit16.requestFocus();
            }
        });
        // Power mode: power is typed and current is derived.
        powerRadio = ((RadioButton) getView().findViewById(R.id.rb_len_p));
        powerRadio.setOnTouchListener(consumeTouchListener);
        powerRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                useCurrentMode = false;
                usePowerMode = true;
                currentRadio.setChecked(false);
                currentEdit16.setEnabled(false);
                currentEdit16.setFocusable(false);
                currentEdit16.setFocusableInTouchMode(false);
                powerRadio.setChecked(true);
                powerEdit.setEnabled(true);
                powerEdit.setFocusable(true);
                powerEdit.setFocusableInTouchMode(true);
                powerEdit.requestFocus();
            }
        });
        // An empty or lone '.' shows the error state. A cos above 1 is replaced by 1 with a
        // message; that setText re-enters this watcher with '1' before this call continues, so the
        // derived field and the recalculation also run for the corrected value.
        cosEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError();
                } else {
                    if (Float.parseFloat(cosEdit.getText().toString()) > 1.0) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    // In current mode the power field is rewritten from current, and in power mode
                    // the current field is rewritten from power.
                    if (useCurrentMode) {
                        powerEdit.setText(NumberFormatter.formatValue(calcPowerFromCurrent(), 4));
                    } else {
                        if(usePowerMode){
                            currentEdit16.setText(NumberFormatter.formatValue(calcCurrentFromPower(), 4).trim());
                        }
                    }
                    recalculate(edited);
                }
            }
        });
        voltageEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError();
                } else {
                    if (useCurrentMode) {
                        powerEdit.setText(NumberFormatter.formatValue(calcPowerFromCurrent(), 4));
                    } else {
                        if(usePowerMode){
                            currentEdit16.setText(NumberFormatter.formatValue(calcCurrentFromPower(), 4).trim());
                        }
                    }
                    recalculate(edited);
                }
            }
        });
        // Only a change made while this field has focus rewrites power. The power watcher then
        // sees an unfocused field and does not write current back, which would otherwise make the
        // two fields rewrite each other endlessly.
        currentEdit16.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError();
                } else {
                    if (currentEdit16.isFocused()) {
                        powerEdit.setText(NumberFormatter.formatValue(calcPowerFromCurrent(), 4));
                        recalculate(edited);
                    }
                }
            }
        });
        // Mirror of the current watcher; the focus check stops power and current from rewriting
        // each other.
        powerEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError();
                } else {
                    if (powerEdit.isFocused()) {
                        currentEdit16.setText(NumberFormatter.formatValue(calcCurrentFromPower(),4).trim());
                        recalculate(edited);
                    }
                }
            }
        });

        // Decimal filters go on the numeric fields and a digit-only filter on the group count;
        // recalculate still catches any text that fails to parse.
        dropEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        currentEdit16.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        countEdit.setFilters(new InputFilter[]{new DigitInputFilter()});
        //падение напряжения
        dropSpinner = ((ElMySpinner) getView().findViewById(R.id.spinner_drop));
        ArrayAdapter<String> drop = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.maxl_select_drop));
        drop.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropSpinner.setAdapter(drop);
        dropSpinner.setOnTouchListener(consumeTouchListener);
        dropSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long row) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //пользовательский коэффициент
        userFactorEdit = ((ElMyEdit) getView().findViewById(R.id.iec_user_factor));
        userFactorEdit.setInputType(InputType.TYPE_NULL);
        userFactorEdit.setOnTouchListener(keyTouchListener);
        userFactorEdit.setOnFocusChangeListener(focusListener);
        userFactorEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // Starts at the neutral factor 1; the watcher is attached after this, so the initial text
        // does not trigger a recalculation.
        userFactorEdit.setText("1");
        userFactorEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Values above 1 are replaced by 1 with a message. An empty or '.' value leaves the
            // last result in place instead of showing the error state, and recalculate then treats
            // the factor as 1.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    if (Float.parseFloat(userFactorEdit.getText().toString()) > 1.0) {
                        showToast(R.string.no_user);
                        userFactorEdit.setText("1");
                        userFactorEdit.clearFocus();
                        userFactorEdit.requestFocus();
                    }
                    recalculate(edited);
                }
            }
        });
    }
    /**
     * Shared watcher for the group count and the drop: an empty or '.' value shows the error
     * state, and any other text recalculates.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if ("".equals(s.toString()) || ".".equals(s.toString())) {
            showInputError();
        } else {
            recalculate(edited);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
    // обновление данных расчета
    private void recalculate(boolean calculate) {
        if (calculate) {
            double I = 0;
            double Р = 0;
            double U = 0;
            double cos = 0;
            double drop = 0;
            // Default group count, used whenever the count field is disabled.
            double count = 3;
            overCurrent = false;
            try {//проверка заполнения всех полей
                I = Double.parseDouble(currentEdit16.getText().toString()); // максимальная сила тока
                Р = Double.parseDouble(powerEdit.getText().toString()); // мощность нагрузки
                U = Double.parseDouble(voltageEdit.getText().toString()); //напряжение
                cos = Double.parseDouble(cosEdit.getText().toString()); //коэффициент мощности
                drop = Double.parseDouble(dropEdit.getText().toString()); //падение напряжения
                // A disabled count field keeps the default 3 even if it shows other text.
                if(countEdit.isEnabled()){
                    count = Double.parseDouble(countEdit.getText().toString()); //количество групп проводов в одном лотке
                }
            } catch (Exception e) {
                showInputError();
                return;
            }
            // A zero power counts as missing only while the power field is editable.
            if(Р==0 & powerEdit.isEnabled()){
                showInputError();
                return;
            }

            // A zero current, voltage, cos or drop, or a count of zero or less, stops the
            // calculation; a zero voltage would also divide by zero in the drop conversion.
            if ((I == 0 | U == 0 | cos == 0) | drop == 0|count<=0) {//если хоть одно из полей не заполнено
                showInputError();
                return;
            }

            // An empty, '.', zero or negative user factor falls back to 1.
            double user = 1;
            if (!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())) {
                user =  Double.parseDouble(userFactorEdit.getText().toString());
                if(user<=0){
                    user = 1;
                }
            }

            int inst =installSpinner.getSelectedItemPosition(); //индекс установки
            int temp = temperatureSpinner.getSelectedItemPosition(); //индекс температуры
            // Installations 9 and 10 read ambientFactorsB and every other installation reads
            // ambientFactorsA, both indexed by the temperature spinner position.
            if(inst==9|inst==10){
                tempFactor = cableData.ambientFactorsB[temp];
            }else{
                tempFactor = cableData.ambientFactorsA[temp];
            }

            int material = materialSpinner.getSelectedItemPosition(); //индекс материала
            // Section area parsed from the selected spinner label.
            double sectiona = getClipboardText();
            int sort = currentTypeSpinner.getSelectedItemPosition();   // индекс вида тока
            int units = dropSpinner.getSelectedItemPosition();     //индекс единиц падения напряжения

            // The table class turns the group count into a proximity correction.
            resistanceFactor = cableData.getProximityFactor(count);

            // With drop unit 1 the entered drop becomes a percentage of U; for example, U = 400
            // and drop = 12 give 100 / (400 / 12) = 3.
            if (units == 1) {
                drop = (100 / (U / drop));
            }
            // The allowed current is the table value for installation, material and section,
            // scaled by the proximity, ambient and user factors; for example, 30 with factors 0.8,
            // 0.9 and 1 gives 21.6.
            double maxCurrent = (cableData.lookupTableValue(inst, material, sectiona) * resistanceFactor * tempFactor * user);
            currentResult = NumberFormatter.formatValue(maxCurrent, 2) + " " + getResources().getString(R.string.om_label_I);

            // Exceeding the allowed current does not stop the length calculation; it only reveals
            // the warning and marks the report.
            if (I > maxCurrent) {
                maxAmpLayout.setVisibility(View.VISIBLE);
                overCurrent = true;
            } else {
                maxAmpLayout.setVisibility(View.GONE);
            }
            maxAmpText.setText(getResources().getString(R.string.amp_maxi_label).concat(" - ").concat(NumberFormatter.formatValue(maxCurrent, 1)).concat(" ").concat(getResources().getString(R.string.om_label_I)));

            // The helper computes p from 20.0 and the material index; p feeds both the length
            // formula and the resistance result.
            double p = mathHelper.temperatureCorrection(20.0, material);
            double r0;
            // Current type 0 uses the three-phase length formula and every other type the
            // single-phase one; r0 is the resulting length, shown in metres.
            switch (sort) {
                case 0:
                    r0 = mathHelper.maxLengthThreePhase(I, drop, p, U, sectiona, cos);
                    break;
                default:
                    r0 = mathHelper.maxLengthSinglePhase(I, drop, p, U, sectiona, cos);
                    break;
            }
            //расчет тока короткого замыкания
            shortCircuitCurrent = mathHelper.derateCurrent(U, sectiona, 1.0, material, r0, 20.0);

            // Resistance is p / section × length; for example, p = 0.0175, section 2.5 and length
            // 100 give 0.7.
            resistanceResult = NumberFormatter.formatValue(p / sectiona * r0, 5) + " " + getResources().getString(R.string.om_label_R);
            // Reactance takes the helper's cable value, divides it by 1000 and multiplies it by
            // the length.
            reactanceResult = NumberFormatter.formatValue((mathHelper.getCableResistance() / 1000.0) * r0, 5) + " " + getResources().getString(R.string.om_label_R);

            // Power is evaluated at the allowed current, not the entered one, and uses the same
            // three-phase or single-phase split as the length.
            switch (sort) {
                case 0:
                    powerResult = NumberFormatter.formatValue(mathHelper.threePhasePowerFromCurrent(maxCurrent, cos, 1.0, U), 2) + " " + getResources().getString(R.string.kilo_power_ed);
                    break;
                default:
                    powerResult = NumberFormatter.formatValue(mathHelper.powerFromCurrent(maxCurrent, cos, 1.0, U), 2) + " " + getResources().getString(R.string.kilo_power_ed);
                    break;
            }
            // The selected ambient label text is passed to the temperature estimate, and the
            // entered current is divided back by the proximity and user factors before use.
            String temptemp = (String) temperatureSpinner.getAdapter().getItem(temperatureSpinner.getSelectedItemPosition());
            conductorTemp = cableData.calcConductorTemp(temptemp,sectiona, I/(resistanceFactor*user),temp,inst,material);
            // The result line shows the length, a separator and the rounded conductor temperature
            // in °C.
            resultText.setText(NumberFormatter.formatValue(r0, 2).concat(" ").concat(getResources().getString(R.string.metr_ed)).concat(" | ").concat(String.valueOf( Math.round(conductorTemp))).concat(" °C"));
            lengthResult = NumberFormatter.formatValue(r0, 2) + " " + getResources().getString(R.string.metr_ed);
            errorBar.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    //метод пересчета из мощности в ток
    private double calcCurrentFromPower() {
        double power = 0;
        double voltage = 0;
        double cos = 0;
        try {//проверка заполнения всех полей
            power = Double.parseDouble(powerEdit.getText().toString()); // мощность нагрузки
            voltage = Double.parseDouble(voltageEdit.getText().toString()); //напряжение
            cos = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception e) {
            return 0;
        }
        if (power == 0 | voltage == 0) {
            return 0;
        }if(cos==0){
            showInputError();
        } else {
            // Type 0 uses the three-phase formula on kW; every other type uses the single-phase
            // one.
            switch (currentTypeSpinner.getSelectedItemPosition()) {
                case 0:
                    return mathHelper.threePhaseCurrentKw(power, cos, 1.0, voltage);
                default:
                    return mathHelper.currentFromPower(power, cos, 1.0, voltage);
            }
        }
        return 0;
    }

    //метод пересчета из тока в мощность
    private double calcPowerFromCurrent() {
        double current = 0;
        double voltage = 0;
        double cos = 0;
        try {//проверка заполнения всех полей
            current = Double.parseDouble(currentEdit16.getText().toString()); // сила тока нагрузки
            voltage = Double.parseDouble(voltageEdit.getText().toString()); //напряжение
            cos = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception e) {
            return 0;
        }
        if (current == 0 | voltage == 0) {
            return 0;
        }if(cos==0){
            showInputError();
        } else {
            switch (currentTypeSpinner.getSelectedItemPosition()) {
                case 0:
                    return mathHelper.threePhasePowerFromCurrent(current, cos, 1.0, voltage);
                default:
                    return mathHelper.powerFromCurrent(current, cos, 1.0, voltage);
            }
        }
        return 0;
    }

    /**
     * метод обновления рабочих полей при вводе ошибочных данных
     */
    private void showInputError() {
        resultText.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        maxAmpLayout.setVisibility(View.GONE);
        moreButton.setEnabled(false);
    }

    /**
     * Replaces the section list with the sections for the given installation index and material.
     * It keeps the previously chosen section selected when the new list holds the same value and
     * falls back to the first entry otherwise. When installed is false it returns at once, which
     * is how listener calls made while edited is false leave the list alone.
     */
    private void updateSections(int index, int material, boolean installed){
        if(!installed){
            return;
        }
        int selection = 0;
        // Read before the adapter is cleared, because afterwards the old label is gone.
        double current = getClipboardText();//для проверки сохранен ли текущий элемент таблицы

        double[] a = cableData.getSectionsByType(index,material);

        // Only an adapter that already has items is refilled; an empty one stays empty and the
        // selection falls to 0.
        if(sectionAdapter.getCount()!=0){
            sectionAdapter.clear();
            for (int i=0; i<a.length;i++) {
                // Example: with 4 selected and a new list of 1.5, 2.5, 4 and 6, selection becomes
                // 2; if 4 is absent it stays 0.
                if(a[i]==current){
                    selection = i;
                }
                sectionAdapter.add(NumberFormatter.formatValue(a[i], 2) + " mm" + "²" + " | " + NumberFormatter.formatValue(mathHelper.diameterFromArea(a[i]), 2) + " mm");
            }
        }
        sectionSpinner.setSelection(selection);
    }
    //метод лдя получения текущего значения сечения
    private double getClipboardText() {
        String s = (String) sectionSpinner.getAdapter().getItem(sectionSpinner.getSelectedItemPosition());
        s = s.substring(0, s.indexOf('m'));
        double clipboardText;
        try {
            clipboardText = Double.parseDouble(s); // Сечение провода
        } catch (NumberFormatException e) {
            clipboardText = -1;
        }
        return clipboardText;
    }
    //Формирование HTML файла для отображения результата
    private String buildReportHtml(){
        String outAmp = "<tr><td>" + getResources().getString(R.string.amp_output_amp) + "</td>" + "<td >" + currentResult + "</td></tr>";
        String outPower = "<tr><td>" + getResources().getString(R.string.amp_output_p) + "</td>" + "<td >" + powerResult + "</td></tr>";
        // With an overload the current and power rows switch to the maximum-value labels and turn
        // red.
        if (overCurrent) {
            outAmp = "<tr style='color:red'><td>" + getResources().getString(R.string.amp_maxi_label) + "</td>" + "<td >" + currentResult + "</td></tr>";
            outPower = "<tr style='color:red'><td>" + getResources().getString(R.string.amp_maxp_label) + "</td>" + "<td >" + powerResult + "</td></tr>";
        }

        // The count falls back to 3 for empty, '.', zero or negative text and is printed as an
        // integer, so 2.0 prints as 2.
        double count = 3;
        if (!"".equals(countEdit.getText().toString()) && !".".equals(countEdit.getText().toString())) {
            count = Double.parseDouble(countEdit.getText().toString());
            if(count<=0){
                count = 3;
            }
        }
        String countOut = "<tr><td>" + getResources().getString(R.string.drop_count_label) + "</td><td style ='width:35%;'>" + (int)count + "</td></tr>"+
                "<tr><td>" + getResources().getString(R.string.onp_correction_res) + "</td><td style ='width:35%;'>" + resistanceFactor + "</td></tr>";
        String tempLabel = getResources().getString(R.string.factor_temp);
        String ambientOut = temperatureSpinner.getSelectedItem().toString();
        // Temperature index 0 is printed as 25 °C, or as 15 °C for installations 9 and 10, which
        // also use the ground-factor label.
        if(temperatureSpinner.getSelectedItemPosition()==0){
            ambientOut = "25 °C";
        }
        if(installSpinner.getSelectedItemPosition()==9|installSpinner.getSelectedItemPosition()==10){
            if(temperatureSpinner.getSelectedItemPosition()==0){
                ambientOut = "15 °C";
            }
            tempLabel = getResources().getString(R.string.factor_tempg);
        }
        String tempOut = "<tr><td>" + ambientLabel.getText().toString() + "</td><td style ='width:35%;'>" + ambientOut + "</td></tr>"+
                "<tr><td>" + tempLabel + "</td><td style ='width:35%;'>" + tempFactor + "</td></tr>";
        double user = 1;
        if (!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())) {
            user =  Double.parseDouble(userFactorEdit.getText().toString());
            if(user<=0){
                user = 1;
            }
        }
        String kUser = "<tr><td>" + getResources().getString(R.string.user_factor) + "</td><td >" + user + "</td></tr>";

        String uOut = voltageEdit.getText().toString() + " " + getResources().getString(R.string.om_label_V);
        String dropOut = dropEdit.getText().toString() + " " + dropSpinner.getSelectedItem().toString();
        String currentOut = currentEdit16.getText().toString() + " " + getResources().getString(R.string.om_label_I);
        String kvaOut = powerEdit.getText().toString() + " " + getResources().getString(R.string.kilo_power_ed);
        String cosOut = cosEdit.getText().toString();
        String rCableOut="";
        // Material 0 prints the coopr_preference value, defaulting to 17.5; every other material
        // prints alumr_preference, defaulting to 27.1. Both are shown in ohms per km.
        if(materialSpinner.getSelectedItemPosition()==0){
            rCableOut = defaultPrefs.getString("coopr_preference", "17.5") + " " + getResources().getString(R.string.ohms_km);
        }else{
            rCableOut = defaultPrefs.getString("alumr_preference", "27.1") + " " + getResources().getString(R.string.ohms_km);
        }
        String xCableOut;
        // An empty cable_r_preference is printed as 0 rather than as a bare unit.
        if (!"".equals(defaultPrefs.getString("cable_r_preference", "0"))) {
            xCableOut = defaultPrefs.getString("cable_r_preference", "0") + " " + getResources().getString(R.string.ohms_km);
        }else{
            xCableOut = "0 " + getResources().getString(R.string.ohms_km);
        }
        String ikzOut;
        // A zero short-circuit current prints an empty cell. Values of 1000 or more are divided by
        // 1000 and given the kilo unit, so 4560 prints as 4.6. Locale.US keeps a dot as the
        // decimal separator.
        if (shortCircuitCurrent == 0) {
            ikzOut = "";
        } else {
            double ikz = shortCircuitCurrent;
            ikzOut = getResources().getString(R.string.om_label_I);
            if (ikz >= 1000) {
                ikz = ikz / 1000;
                ikzOut = getResources().getString(R.string.kilo_amps_ed);
            }
            ikzOut = (String.format(Locale.US,"%.1f %s", ikz, ikzOut));
        }

        String  tempCond = String.valueOf( Math.round(conductorTemp)) + " °C";//температура проводника

        String resultColor = "";
        if(overCurrent){
            resultColor = "red";
        }
        String html = loadReportText();
        // Timestamp in the device's default date-time format, placed at the bottom right of the
        // page.
        String dateText = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String direction = "";
        // Layout direction 1 is right-to-left, which adds an HTML tag with dir='rtl'.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            direction = "<HTML dir='rtl'>";
        }
        // The section label's units are localised: 'mm²' is replaced first so that the plain 'mm'
        // replacement cannot split it.
        String unitText = sectionSpinner.getSelectedItem().toString();
        unitText = unitText.replace("mm"+"²", getResources().getString(R.string.size_ed));
        unitText = unitText.replace("mm", getResources().getString(R.string.dm_ed));
        //html
        String datac = "<!doctype html>" + direction + "<html class='no-js' lang='ru'><head>" +
                " <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + html + "</style>" +
                "</head><body><div class='content'><p align='center'><i>" + getResources().getString(R.string.maxlen_name) + " (ПУЭ)</i></p>" +
        "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                "<tr><td>" + getResources().getString(R.string.len_output_len) + "</td><td >" + lengthResult + "</td></tr>" +
                "<tr style =color:"+ resultColor +"><td>" + getResources().getString(R.string.res_tCurr) + "</td>" + "<td >" + tempCond + "</td></tr>" +
                outAmp + outPower +
                "<tr><td>" + getResources().getString(R.string.res_RL) + "</td>" + "<td >" + resistanceResult + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_XL) + "</td>" + "<td >" + reactanceResult + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_minKz) + "</td><td style = 'width:35%;'>" + ikzOut + "</td></tr>" +
        "</table><p></p>" +
        "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                "<tr><td>" + getResources().getString(R.string.section_label) + "</td>" + "<td >" + unitText + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_mat) + "</td>" + "<td >" + materialSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td >" + currentTypeSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td  colspan = 2 align='center'>" + installSpinner.getSelectedItem().toString() + "</td></tr>" +
                countOut +
        tempOut + kUser +
        "<tr><td>" + getResources().getString(R.string.res_cos) + "</td><td >" + cosOut + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_u) + "</td><td >" + uOut + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_loss) + "</td><td >" + dropOut + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_I) + "</td><td >" + currentOut + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_P) + "</td><td >" + kvaOut + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_xCable) + "</td><td >" + xCableOut + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_rCable) + "</td><td style = 'width:35%;'>" + rCableOut + "</td></tr>" +
                "</table><p align = 'right'>" + dateText + "</p></div></body></html>";
        return  datac;
    }
    @Override
    public void onPause() {
        super.onPause();
        edited = false;
        SharedPreferences.Editor editor = lengthPrefs.edit();
        editor.putBoolean("rbi", currentRadio.isChecked());
        editor.putBoolean("rbp", powerRadio.isChecked());
        editor.putInt("amb",temperatureSpinner.getSelectedItemPosition());
        editor.putInt("mat",materialSpinner.getSelectedItemPosition());
        editor.putInt("sort",currentTypeSpinner.getSelectedItemPosition());
        editor.putInt("sec",sectionSpinner.getSelectedItemPosition());
        editor.putInt("who",installSpinner.getSelectedItemPosition());
        editor.putString("i", currentEdit16.getText().toString());
        editor.putString("p", powerEdit.getText().toString());
        editor.putString("u", voltageEdit.getText().toString());
        editor.putString("cos", cosEdit.getText().toString());
        editor.putString("drop", dropEdit.getText().toString());
        editor.putString("onp", countEdit.getText().toString());
        editor.putInt("edd", dropSpinner.getSelectedItemPosition());
        editor.putString("user", userFactorEdit.getText().toString());
        editor.apply();
    }
}
