/*
 * Calculates the conductor cross-section that keeps the voltage drop along a line within a chosen
 * limit, and shows it with its current density, the nearest standard section and that section's
 * size label. Edits to the fields, spinner choices and clicks on the density checkbox lead to
 * calculate, which reads every input, converts units, applies S = L·I·r·2/ΔU, caps the density at
 * the user's value when one is set, and checks the result against a per-material density table.
 * When the table limit is reached it switches on a highlighted recommended section. Empty or
 * invalid input goes to showInputError, which blanks the results and disables the report button.
 * Spinner positions and field texts are saved to a private SharedPreferences file in onPause and
 * restored in onStart, which then forces one calculation; the report button turns the values on
 * screen into an HTML page.
 */
package buba.electric.mobileelectrician.voltagedrop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Implements TextWatcher itself so one watcher serves the voltage, current, length, drop and
 * density fields; the temperature and cos fields get their own anonymous watchers because they
 * need extra checks before calculating.
 */
public class WireSectionFragment extends ElectricKeyboardFragment implements TextWatcher {
    /**
     * Made visible by showInputError and hidden again at the end of each successful calculation.
     */
    private InputError errorBar;
    /**
     * Disabled by showInputError and re-enabled after a successful calculation, so the report
     * normally describes results that are actually on screen.
     */
    private Button moreButton;
    private ElMySpinner materialSpinner = null;
    private ElMySpinner dropWireSpinner = null;
    private ElMySpinner lengthSpinner = null;
    private ElMySpinner tempSpinner = null;
    private ElMySpinner ampSpinner = null;
    private ElMySpinner voltSpinner = null;
    private ElMyEdit lengthEdit = null;
    private ElMyEdit voltageEdit = null;
    private ElMyEdit currentEdit = null;
    private ElMyEdit tempEdit = null;
    private ElMyEdit dropEdit = null;
    private ElMyEdit cosEdit = null;
    private ElMyEdit densityEdit = null;
    /**
     * Visible only after getClipboardText has flagged a recommended section; applyNormalColors
     * hides it, and buildReportHtml adds the recommended rows only while it is visible.
     */
    private LinearLayout recommendedLayout;
    private TextView sectionOutputF;
    private TextView sectionOutputSt;
    private TextView recommendedF;
    private TextView recommendedSt;
    /**
     * Provides the section lists and the parallel size-label arrays that formatSection and
     * nameSection search.
     */
    private WireTable wireTable = new WireTable();
    /**
     * Used by calculate for temperature correction, base-unit conversion and power-to-current
     * conversion; onStart replaces it with a fresh instance.
     */
    private NumberFormatter calculator = new NumberFormatter();

    private CheckBox densityCheckBox;


    private LinearLayout cosLayout;
    private LinearLayout typeLayout;
    private ElMySpinner typeSpinner = null;
    /**
     * Set from the has_three_panes boolean resource; decides whether the report replaces the
     * calculation_fragment container here or opens in a new MainCalcActivity.
     */
    private boolean hasThreePanes = false;

    // Current thresholds and the matching density factors for the first material
    private double[] sectionListA = {11.0, 15.0, 17.0,
            20.0, 23.0, 26.0,
            30.0, 34.0, 41.0,
            46.0, 50.0, 62.0,
            80.0, 100.0, 140.0,
            170.0, 215.0, 270.0,
            330.0, 385.0, 440.0,
            510.0, 605.0, 695.0,
            830.0};

    /**
     * Parallel to sectionListA index for index (25 entries each); lookupSection returns the factor
     * at the first threshold not below the current, scaled by 0.87.
     */
    private double[] factorListA = {22, 20, 17,
            16.6, 15.3, 13,
            12, 11.3, 10.2,
            9.2, 8.3, 7.75,
            8, 6.25, 5.6,
            4.85, 4.3, 3.85,
            3.47, 3.2, 2.93,
            2.75, 2.52, 2.3,
            2.07};
    // Current thresholds and the matching density factors for the second material
    private double[] sectionListB = {21.0, 24.0, 27.0,
            32.0, 36.0, 39.0,
            46.0, 60.0, 75.0,
            105.0, 130.0, 165.0,
            210.0, 255.0, 295.0,
            340.0, 390.0, 465.0,
            535.0, 645.0};

    /**
     * Parallel to sectionListB index for index (20 entries each) and read the same way by
     * lookupSectionAlt; the two lists must stay the same length or the lookup reads the wrong
     * factor.
     */
    private double[] factorListB = {10.5, 9.6, 9.0,
            8.0, 7.2, 6.5,
            5.75, 5.7, 4.7,
            4.2, 3.71, 3.3,
            3.0, 2.68, 2.46,
            2.27, 2.11, 1.94,
            1.8, 1.61};


    // Nearest standard section to the given one
    private String formatSection(double section, int type) {
        // Returned unchanged when the section is larger than every listed value, because wireS
        // then stays 0.
        String workWireName = getResources().getString(R.string.no_data);
        // Any type other than 1 searches the standard list; type 1 (the second material position)
        // searches sectionsAltA.
        double[] workSection = wireTable.standardSections;
        double wireS = 0;
        if (type == 1) {
            workSection = wireTable.sectionsAltA;
        }
        // Depends on the list being ascending: the first entry greater than the section is the
        // upper neighbour and the entry before it the lower one.
        for (int i = 0; i < workSection.length; i++) {

            if (workSection[i] == section) {
                wireS = workSection[i];
                break;
            }
            // A section below the smallest listed value snaps up to that smallest value; the i ==
            // 0 guard also keeps workSection[i - 1] from reading index -1 below.
            if (workSection[i] >= section && i == 0) {
                wireS = workSection[i];
                break;
            } else if (workSection[i] > section) {
                double row1 = workSection[i];
                double row2 = workSection[i - 1];
                // Picks the closer neighbour; a tie keeps the larger one. With neighbours 2.5 and
                // 4, a section of 3.1 gives 0.9 > 0.6 and returns 2.5, while 3.25 gives 0.75 >
                // 0.75 false and returns 4.
                if ((row1 - section) > (section - row2)) {
                    row1 = row2;
                }
                wireS = row1;
                break;
            }
        }
        // A match is appended with the size_ed unit text, e.g. "2.5" plus that unit.
        if (wireS != 0) {
            workWireName = String.valueOf(wireS) + " " + getResources().getString(R.string.size_ed);
        }
        return workWireName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutId and prefs are assigned here because onActivityCreated, onStart and onPause all
        // rely on them.
        layoutId = R.layout.calc_section;
        // Private preferences file holding this calculator's saved inputs, separate from the
        // default preferences read for the theme.
        prefs = getActivity().getSharedPreferences(getString(R.string.section_save_name), Context.MODE_PRIVATE);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A single boolean resource selects the report path used by the more button.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        assert (getView() != null);
        // Restores every input to its default. edited is cleared first, so the text changes this
        // triggers do nothing in calculate. The handler ends in the error state, because the
        // required fields are now empty.
        Button clrButton = (Button) getView().findViewById(R.id.button_clear);
        clrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edited = false;
                currentEdit.setText("");
                // The density default of 5 matches the "etdens" default that onStart uses.
                densityEdit.setText("5");
                densityCheckBox.setChecked(true);
                lengthEdit.setText("");
                voltageEdit.setText("");
                tempEdit.setText("");
                dropEdit.setText("");
                ampSpinner.setSelection(0);
                typeLayout.setVisibility(View.GONE);
                cosLayout.setVisibility(View.GONE);
                cosEdit.setText("");
                cosEdit.setEnabled(false);
                // Position 4 is the same default voltage unit that onStart uses for the "edu" key.
                voltSpinner.setSelection(4);
                dropWireSpinner.setSelection(0);
                tempEdit.setError(null);
                materialSpinner.setSelection(0);
                typeSpinner.setSelection(0);
                lengthEdit.requestFocus();
                applyNormalColors();
                showInputError();

            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches pass the same HTML from buildReportHtml under "datacalc" and the
                // section_formlabel title under "app".
                if (hasThreePanes) {
                    CommentFragment fragment2 = new CommentFragment();
                    Bundle args2 = new Bundle();
                    args2.putString("datacalc", buildReportHtml());
                    args2.putString("app", getResources().getString(R.string.section_formlabel));
                    fragment2.setArguments(args2);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.calculation_fragment, fragment2);
                    // Added to the back stack so Back returns from the report to this calculator.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                } else {
                    Intent callbackIntent = new Intent(getActivity(), MainCalcActivity.class);
                    // catIndex is read by MainCalcActivity to choose which screen to show for the
                    // report.
                    callbackIntent.putExtra("catIndex", 41);
                    callbackIntent.putExtra("datacalc", buildReportHtml());
                    callbackIntent.putExtra("app", getResources().getString(R.string.section_formlabel));
                    startActivity(callbackIntent);
                }
            }
        });
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        recommendedLayout = (LinearLayout) getView().findViewById(R.id.recomLayout);
        cosLayout = (LinearLayout) getView().findViewById(R.id.ll_section_cos);
        cosLayout.setVisibility(View.GONE);
        typeLayout = (LinearLayout) getView().findViewById(R.id.ll_type_i);
        typeLayout.setVisibility(View.GONE);
        voltageEdit = (ElMyEdit) getView().findViewById(R.id.et_volt_wire);
        // TYPE_NULL keeps the system soft keyboard from opening for this field; touches and focus
        // changes go to keyTouchListener and focusListener instead. Every numeric field below is
        // set up the same way.
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        // Registers this fragment as the watcher, so onTextChanged below recalculates or shows the
        // error state for this field.
        voltageEdit.addTextChangedListener(this);
        tempEdit = (ElMyEdit) getView().findViewById(R.id.et_temp_wire);
        tempEdit.setInputType(InputType.TYPE_NULL);
        tempEdit.setOnTouchListener(keyTouchListener);
        tempEdit.setOnFocusChangeListener(focusListener);
        cosEdit = (ElMyEdit) getView().findViewById(R.id.et_section_cos);
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        // The cos field gets its decimal filter here; the other fields get theirs at the end of
        // this method.
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        currentEdit = (ElMyEdit) getView().findViewById(R.id.et_amp_wire);
        currentEdit.setInputType(InputType.TYPE_NULL);
        currentEdit.setOnTouchListener(keyTouchListener);
        currentEdit.setOnFocusChangeListener(focusListener);
        currentEdit.addTextChangedListener(this);
        lengthEdit = (ElMyEdit) getView().findViewById(R.id.et_sec_lenght);
        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        lengthEdit.addTextChangedListener(this);
        dropEdit = (ElMyEdit) getView().findViewById(R.id.et_drop_wire);
        dropEdit.setInputType(InputType.TYPE_NULL);
        dropEdit.setOnTouchListener(keyTouchListener);
        dropEdit.setOnFocusChangeListener(focusListener);
        dropEdit.addTextChangedListener(this);
        densityEdit = (ElMyEdit) getView().findViewById(R.id.et_density_wire);
        densityEdit.setInputType(InputType.TYPE_NULL);
        densityEdit.setOnTouchListener(keyTouchListener);
        densityEdit.setOnFocusChangeListener(focusListener);
        densityEdit.addTextChangedListener(this);
        sectionOutputF = (TextView) getView().findViewById(R.id.section_output_f);
        sectionOutputSt = (TextView) getView().findViewById(R.id.section_output_st);
        recommendedF = (TextView) getView().findViewById(R.id.section_recomended_f);
        recommendedSt = (TextView) getView().findViewById(R.id.section_recomended_st);
        densityCheckBox = (CheckBox) getView().findViewById(R.id.cb_density);
        // Spinners and the checkbox share consumeTouchListener with the edit fields' key handling.
        densityCheckBox.setOnTouchListener(consumeTouchListener);
        densityCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabling density also makes the field focusable and moves focus to it. Disabling
                // it makes calculate ignore its text, because dens becomes -1.
                if (densityCheckBox.isChecked()) {
                    densityEdit.setEnabled(true);
                    densityEdit.setFocusable(true);
                    densityEdit.setFocusableInTouchMode(true);
                    densityEdit.requestFocus();
                } else {
                    densityEdit.setEnabled(false);
                    densityEdit.setFocusable(false);
                    densityEdit.setFocusableInTouchMode(false);
                }
                // Recalculates, since switching the density limit on or off changes both the
                // section and whether a recommendation appears.
                calculate(edited);
            }
        });
        materialSpinner = (ElMySpinner) getView().findViewById(R.id.spin_material_wire);
        ArrayAdapter<String> dataAdapter3 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.wire_select_mat));
        dataAdapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(dataAdapter3);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // A material change selects a different density table and different section and
                // label lists, so all results change.
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        typeSpinner = (ElMySpinner) getView().findViewById(R.id.spin_type_i);
        ArrayAdapter<String> dataAdapter13 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.sort_motor_current));
        dataAdapter13.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeSpinner.setAdapter(dataAdapter13);
        typeSpinner.setOnTouchListener(consumeTouchListener);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The type spinner only affects results for the two power units, where it picks
                // the three-phase or the single-phase formula.
                calculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Выбор нормы падения напряжения
        dropWireSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ed_dropwire);
        ArrayAdapter<String> dataAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.maxl_select_drop));
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropWireSpinner.setAdapter(dataAdapter);
        dropWireSpinner.setOnTouchListener(consumeTouchListener);
        dropWireSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Changes whether the drop value is read as a percentage of the voltage or as
                // volts.
                calculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Выбор ед длины
        lengthSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ed_lenghtwire);
        ArrayAdapter<String> dataAdapter2 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_section_len));
        dataAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        lengthSpinner.setAdapter(dataAdapter2);
        lengthSpinner.setOnTouchListener(consumeTouchListener);
        lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Changes whether the length is read in metres or converted from feet.
                calculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Выбор ед т
        tempSpinner = (ElMySpinner) getView().findViewById(R.id.spin_temp_wire);
        ArrayAdapter<String> dataAdapter4 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_t_wire));
        dataAdapter4.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tempSpinner.setAdapter(dataAdapter4);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The limit is checked in the new unit, since the same number can pass as °F and
                // fail as °C.
                if (validateTemperature()) {
                    calculate(edited);
                } else {
                    showInputError();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Выбор ед тока
        ampSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ed_ampwire);
        ArrayAdapter<String> dataAdapter5 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_pow_amp));
        dataAdapter5.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ampSpinner.setAdapter(dataAdapter5);
        ampSpinner.setOnTouchListener(consumeTouchListener);
        ampSpinner.setSelection(0);
        ampSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Positions 0 and 1 are current units; positions 2 and 3 are power units that need
                // a power factor and a supply type, so only these show and enable the cos and type
                // rows.
                switch (position) {
                    case 0:
                    case 1:
                        typeLayout.setVisibility(View.GONE);
                        cosLayout.setVisibility(View.GONE);
                        cosEdit.setEnabled(false);
                        break;
                    default:
                        typeLayout.setVisibility(View.VISIBLE);
                        cosLayout.setVisibility(View.VISIBLE);
                        cosEdit.setEnabled(true);
                        // Focus moves to the power factor, since calculate cannot finish for a
                        // power unit without it.
                        cosEdit.requestFocus();

                }
                calculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Выбор ед напряжения
        voltSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ed_voltwire);
        ArrayAdapter<String> dataAdapter6 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edV));
        dataAdapter6.setDropDownViewResource(R.layout.spinner_dropdown_item);
        voltSpinner.setAdapter(dataAdapter6);
        voltSpinner.setOnTouchListener(consumeTouchListener);
        // Default voltage unit, the same position used by the clear button and the onStart
        // default.
        voltSpinner.setSelection(4);
        voltSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                calculate(edited);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        cosEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text and a lone "." are treated as missing input rather than parsed, which
                // would throw.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    float cosMax = Float.parseFloat(cosEdit.getText().toString());
                    // A power factor above 1 is replaced by "1" after a toast. That setText runs
                    // this watcher again with "1" before the outer call goes on to calculate, so
                    // the calculation runs twice.
                    if (cosMax > 1) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        // Clearing focus and requesting it again keeps this field as the active
                        // input after its text is replaced.
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();

                    }
                    calculate(edited);
                } else {
                    showInputError();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tempEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recalculates only after the temperature passes the 90 °C / 194 °F limit;
                // otherwise results give way to the error state, and validateTemperature has
                // already set the field's error text.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    if (validateTemperature()) {
                        calculate(edited);
                    } else {
                        showInputError();
                    }
                } else {
                    showInputError();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Each numeric field uses the same DecimalInputFilter2.
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        currentEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        tempEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        dropEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        densityEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shared by the fields registered with addTextChangedListener(this); empty text or a lone
        // "." shows the error state instead of parsing.
        if (!"".equals(s.toString()) && !".".equals(s.toString())) {
            calculate(edited);
        } else {
            showInputError();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Called by calculate when the computed density reaches the table limit: shows the recommended
     * section and switches both main result lines to the highlight color, until applyNormalColors
     * undoes this.
     */
    public void getClipboardText() {
        recommendedLayout.setVisibility(View.VISIBLE);
        sectionOutputF.setTextColor(Color.parseColor("#ff6600"));
        sectionOutputSt.setTextColor(Color.parseColor("#ff6600"));
    }

    @Override
    public void onStart() {
        super.onStart();


        // A fresh NumberFormatter each time the fragment starts.
        calculator = new NumberFormatter();


        // Getting the stored values of spinners
        materialSpinner.setSelection(prefs.getInt("mat", 0));
        // Spinner positions are restored before the texts, so the units are in place when the
        // restored values are read; the default for each key matches the clear button's reset.
        lengthSpinner.setSelection(prefs.getInt("edl", 0));
        tempSpinner.setSelection(prefs.getInt("edt", 0));
        voltSpinner.setSelection(prefs.getInt("edu", 4));
        int ampSpinnerPosition = prefs.getInt("edi", 0);
        ampSpinner.setSelection(ampSpinnerPosition);
        dropWireSpinner.setSelection(prefs.getInt("edd", 0));
        typeSpinner.setSelection(prefs.getInt("edtype", 0));
        // The saved checkbox state defaults to checked and drives the density field's enabled and
        // focusable state the same way the checkbox click does.
        densityCheckBox.setChecked(prefs.getBoolean("chd", true));
        if (prefs.getBoolean("chd", true)) {
            densityEdit.setEnabled(true);
            densityEdit.setFocusable(true);
            densityEdit.setFocusableInTouchMode(true);
        } else {
            densityEdit.setEnabled(false);
            densityEdit.setFocusable(false);
            densityEdit.setFocusableInTouchMode(false);
        }

        // Temperature falls back to "20" when nothing was saved.
        tempEdit.setText(prefs.getString("t", "20"));

        // Restore the contents of the fields
        dropEdit.setText(prefs.getString("etd", ""));
        lengthEdit.setText(prefs.getString("len", ""));
        currentEdit.setText(prefs.getString("i", ""));
        voltageEdit.setText(prefs.getString("u", ""));
        dropEdit.setText(prefs.getString("etd", ""));
        cosEdit.setText(prefs.getString("etcos", ""));
        // Density falls back to "5", as on clear.
        densityEdit.setText(prefs.getString("etdens", "5"));


        // Length takes focus as the first field to fill.
        lengthEdit.requestFocus();
        // Passes true explicitly, because the text and selection changes above call calculate with
        // the edited flag, which onPause has set to false, so they compute nothing.
        calculate(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited here makes the restore in onStart trigger no listener-driven
        // calculations.
        edited = false;
        // Each key written here is read back with the same name in onStart; renaming one on only
        // one side loses that value.
        SharedPreferences.Editor ed = prefs.edit();
        // Save the last spinner selections
        ed.putInt("mat", materialSpinner.getSelectedItemPosition());
        ed.putInt("edl", lengthSpinner.getSelectedItemPosition());
        ed.putInt("edt", tempSpinner.getSelectedItemPosition());
        ed.putInt("edd", dropWireSpinner.getSelectedItemPosition());
        ed.putInt("edu", voltSpinner.getSelectedItemPosition());
        ed.putInt("edi", ampSpinner.getSelectedItemPosition());
        ed.putInt("edtype", typeSpinner.getSelectedItemPosition());
        ed.putBoolean("chd", densityCheckBox.isChecked());

        ed.putString("i", currentEdit.getText().toString());
        ed.putString("u", voltageEdit.getText().toString());
        ed.putString("len", lengthEdit.getText().toString());
        ed.putString("t", tempEdit.getText().toString());
        ed.putString("etd", dropEdit.getText().toString());
        ed.putString("etdens", densityEdit.getText().toString());
        ed.putString("etcos", cosEdit.getText().toString());
        // apply writes in the background without blocking the pause.
        ed.apply();
    }


    /**
     * The parameter shadows the edited field. Listeners pass the field's current value, and
     * onStart passes true to force a result.
     */
    private void calculate(boolean edited) {
        // When edited is false the method does nothing and the current outputs stay as they are.
        if (edited) {
            // Stays 1 for current units, since the power factor is only read for positions 2 and
            // 3.
            double cos = 1;
            // converting spinners to int
            int convertedL = lengthSpinner.getSelectedItemPosition();
            int convertedTemp = tempSpinner.getSelectedItemPosition();
            int convertedDrop = dropWireSpinner.getSelectedItemPosition();
            int materialValue = materialSpinner.getSelectedItemPosition();
            int convertedAmp = ampSpinner.getSelectedItemPosition();
            int convertedVolt = voltSpinner.getSelectedItemPosition();
            int convertedAmpType = typeSpinner.getSelectedItemPosition();
            double current;
            double u;
            double voltageLength;
            double dropVoltage;
            double temp;
            double splitCurrent;
            double dens;


            // Reading the contents of the value fields
            try {
                current = Double.parseDouble(currentEdit.getText().toString());
                u = Double.parseDouble(voltageEdit.getText().toString());
                voltageLength = Double.parseDouble(lengthEdit.getText().toString());
                dropVoltage = Double.parseDouble(dropEdit.getText().toString());
                temp = Double.parseDouble(tempEdit.getText().toString());
                // -1 marks an unchecked density box; every later density test compares against
                // this value.
                if (densityCheckBox.isChecked()) {
                    dens = Double.parseDouble(densityEdit.getText().toString());
                } else {
                    dens = -1;
                }

                // Power units need the power factor; a parse failure here lands in the same catch
                // as any other field.
                if (convertedAmp == 2 || convertedAmp == 3) {
                    cos = Double.parseDouble(cosEdit.getText().toString());
                }
            } catch (Exception e) {
                // Any field that is empty or unparsable ends the calculation in the error state.
                showInputError();
                return;
            }

            //checks emptiness and nullity data fields
            if (current == 0 || u == 0 || voltageLength == 0 || dropVoltage == 0) {
                showInputError();
                return;
            } else if ((densityCheckBox.isChecked()) && (dens == 0)) {
                showInputError();
                return;
            } else if ((convertedAmp == 2 || convertedAmp == 3) && (cos == 0)) {
                showInputError();
                return;
            }

            // temperature.
            if (!validateTemperature()) {
                // Rejects temperatures above the 90 °C limit; validateTemperature has already set
                // the field's error text.
                showInputError();
                return;
            }
            // Converted here only for the correction; the °F text stays in the field. Example: 68
            // °F gives (68 - 32) / 1.8 = 20 °C.
            double tempC = temp;
            if (convertedTemp == 1) {
                tempC = (temp - 32) / 1.8;
            }
            //converting all units to the SI system
            double r = calculator.temperatureCorrection(tempC, materialValue);
            // The voltage is converted before the power and percentage conversions below, which
            // both use u.
            u = calculator.toBaseUnit(u, convertedVolt);


            // Power units are converted to current
            switch (convertedAmp) {
                // Position 0 takes the entered current as it is; position 1 divides it by 1000.
                case 0:
                    break;
                case 1:
                    current = current / 1000;
                    break;
                case 2:
                    // Position 0 of typeSpinner selects the three-phase formula; any other
                    // position selects the single-phase one.
                    if (convertedAmpType == 0) {
                        // Power is turned into current with the chosen power factor and the
                        // converted voltage.
                        current = calculator.threePhaseCurrentKw(current, cos, 1, u);
                    } else {
                        current = calculator.currentFromPower(current, cos, 1, u);
                    }
                    break;
                case 3:
                    if (convertedAmpType == 0) {
                        // Same conversion as position 2, with the result divided by 1000.
                        current = calculator.threePhaseCurrentKw(current, cos, 1, u) / 1000;
                    } else {
                        current = calculator.currentFromPower(current, cos, 1, u) / 1000;
                    }
                    break;
            }

            // Calculation of the cross-section according to the formula S = (I * Rho * 2 * L) / ΔU
            // Where ΔU is the allowed drop in volts; a drop given in percent is converted using the voltage.
            double len = voltageLength;
            // Length in feet is converted to metres, e.g. 100 ft becomes 30.48 m.
            if (convertedL == 1) {
                len = voltageLength * 0.3048;
            }
            if (convertedDrop == 0) {
                // A percentage drop becomes volts: 5 % of 230 V is 11.5 V.
                dropVoltage = dropVoltage / 100 * u;
            }
            // Example: L = 100 m, I = 10 A, r = 0.0175 and ΔU = 11.5 V give s =
            // 100·(10·0.0175·2)/11.5 ≈ 3.043, and the density below is 10/3.043 ≈ 3.29.
            double s = len * (current * r * 2) / dropVoltage;
            // The density that results from the drop-limited section.
            splitCurrent = current / s;

            // Allowed current density for this current
            double maxDensity;
            // Material position 0 uses table A; every other position uses table B. Both return 0
            // when the current is above the last threshold.
            if (materialValue == 0) {
                maxDensity = lookupSection(current);
            } else {
                maxDensity = lookupSectionAlt(current);
            }
            // Hides any earlier recommendation and resets the colors, so only this run can switch
            // the recommendation back on.
            applyNormalColors();

            // Section limited by the user's density, if one is set
            double section;
            // A density at or above the user's limit enlarges the section to current / dens.
            // Example: I = 10 A and s = 1.5 give J ≈ 6.67 ≥ 5, so the section becomes 2.0 and J
            // becomes 5.
            if (dens != -1) {
                if (splitCurrent < dens) {
                    section = s;
                } else {
                    section = current / dens;
                    splitCurrent = current / section;
                }
            } else {
                section = s;
            }

            // The table check runs only when no user density is set or the user's value is above
            // the table limit; otherwise the user's limit already governs and the recommended
            // texts are left untouched but hidden.
            if (dens == -1 || dens > maxDensity) {
                // Example for material 0 with I = 18 A: the limit is 16.6·0.87 = 14.442, so a
                // section of 1.0 (J = 18) is replaced by a recommended 18/14.442 ≈ 1.246.
                if (!(splitCurrent < maxDensity)) {
                    s = current / maxDensity;
                    getClipboardText();
                }

                //Formatting the text output
                String jValue = "J = " + NumberFormatter.formatValue(maxDensity, 1) + " A/mm²";
                String wire = NumberFormatter.formatValue(s, 3) + " mm²";
                // A current beyond the table gives a limit of 0; the recommended value and density
                // are then shown as no_data instead of a division result.
                if (maxDensity == 0) {
                    jValue = getResources().getString(R.string.no_data);
                    wire = getResources().getString(R.string.no_data);
                }
                recommendedF.setText(wire.concat(" | ").concat(jValue));
                // The recommended section gets the same standard-size and label lookup as the main
                // result.
                recommendedSt.setText(formatSection(s, materialValue).concat(" | ").concat(nameSection(s, materialValue)));
            }

            // The main line shows the section to three decimals and the density to one decimal.
            sectionOutputF.setText(NumberFormatter.formatValue(section, 3).concat(" ").concat(getResources().getString(R.string.size_ed)).concat(" | J = ").concat(NumberFormatter.formatValue(splitCurrent, 1).concat(" ").concat(getResources().getString(R.string.amps_mm))));
            sectionOutputSt.setText(formatSection(section, materialValue).concat(" | ").concat(nameSection(section, materialValue)));


            sectionOutputF.setVisibility(View.VISIBLE);
            // A successful run hides the error bar and re-enables the report, undoing
            // showInputError.
            errorBar.setVisibility(View.GONE);
            moreButton.setEnabled(true);


        }
    }

    // Temperature validation
    private boolean validateTemperature() {
        // An empty or "." field counts as invalid and also switches the screen to the error state.
        if ("".equals(tempEdit.getText().toString()) || ".".equals(tempEdit.getText().toString())) {
            showInputError();
            return false;
        } else {
            double temp = Double.parseDouble(tempEdit.getText().toString());
            String errorText = getResources().getString(R.string.temp_error) + " 90°C";
            // A Fahrenheit value is converted before the comparison, so 194 °F equals the 90 °C
            // limit exactly and still passes.
            if (tempSpinner.getSelectedItemPosition() == 1) {
                temp = (temp - 32) / 1.8;
                errorText = getResources().getString(R.string.temp_error) + " 194°F";
            }

            if (temp > 90) {
                // Values above the limit set the field's error text and return false; passing
                // values clear it.
                tempEdit.setError(errorText);
                return false;
            } else {
                tempEdit.setError(null);
            }
            return true;
        }
    }

    // Restores the normal result colors and hides the recommendation
    public void applyNormalColors() {
        // Reads the app's default preferences for the theme, through a local variable that shadows
        // the calculator's own prefs field.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String value_check = prefs.getString("themes_preference", "th_white");

        if (value_check.equals("th_dark")) {
            sectionOutputF.setTextColor(Color.parseColor("#4DB6AC"));
            sectionOutputSt.setTextColor(Color.parseColor("#4DB6AC"));
        } else {
            sectionOutputF.setTextColor(Color.parseColor("#007aff"));
            sectionOutputSt.setTextColor(Color.parseColor("#007aff"));
        }
        // Hiding the recommendation here means each calculation has to switch it on again if it
        // still applies.
        recommendedLayout.setVisibility(View.GONE);
    }

    //Update for the upper inscription "insufficient data"
    private void showInputError() {
        // Only the first result line is hidden; the second is just emptied.
        sectionOutputF.setText("");
        sectionOutputSt.setText("");
        sectionOutputF.setVisibility(View.GONE);

        applyNormalColors();
        errorBar.setVisibility(View.VISIBLE);
        // The error bar is passed to collectFlags.
        collectFlags(errorBar);
        // Blocks the report while the results are blank.
        moreButton.setEnabled(false);
    }

    // Generate a report for output to the comment fragment
    private String buildReportHtml() {
        String sectionF;
        String recommendedOut;
        String voltageDrop;
        String temperature;
        String amp;
        String ampType;
        String cosOut;
        String dropVoltageLine;
        String wireMaterial;
        String wireLength;
        String densityOut;
        // The report style text from loadReportText is placed inline in the page's style element.
        String css = loadReportText();
        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String checkl = "";
        // A layout direction of 1 is right-to-left, so an RTL html tag is placed ahead of the
        // page.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            checkl = "<HTML dir='rtl'>";
        }


        // The result rows copy the texts shown on screen, so the report matches the last displayed
        // calculation.
        sectionF = "<tr><td>" + getResources().getString(R.string.section_label) + "</td><td style ='width:35%;'>" + sectionOutputF.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_section_output) + "</td><td style ='width:35%;'>" + sectionOutputSt.getText().toString() + "</td></tr>";


        recommendedOut = "";
        // The recommended rows appear only when the recommendation is currently visible.
        if (recommendedLayout.getVisibility() == View.VISIBLE) {
            recommendedOut = "<tr><td>" + getResources().getString(R.string.recomendedLabel) + "</td><td style ='width:35%;'>" + recommendedF.getText().toString() + "</td></tr>" +
                    "<tr><td>" + getResources().getString(R.string.res_section_output) + "</td><td style ='width:35%;'>" + recommendedSt.getText().toString() + "</td></tr>";
        }


        wireMaterial = "<tr><td>" + getResources().getString(R.string.material_label) + "</td><td style ='width:35%;'>" + materialSpinner.getSelectedItem().toString() + "</td></tr>";
        wireLength = "<tr><td>" + getResources().getString(R.string.length_label) + "</td><td style ='width:35%;'>" + lengthEdit.getText().toString() + " " + lengthSpinner.getSelectedItem().toString() + "</td></tr>";
        temperature = "<tr><td>" + getResources().getString(R.string.r_t_name) + "</td><td style ='width:35%;'>" + tempEdit.getText().toString() + " " + tempSpinner.getSelectedItem().toString() + "</td></tr>";
        voltageDrop = "<tr><td>" + getResources().getString(R.string.voltage_label) + "</td><td style ='width:35%;'>" + voltageEdit.getText().toString() + " " + voltSpinner.getSelectedItem().toString() + "</td></tr>";
        amp = "<tr><td>" + getResources().getString(R.string.charge_label) + "</td><td style ='width:35%;'>" + currentEdit.getText().toString() + " " + ampSpinner.getSelectedItem().toString() + "</td></tr>";
        ampType = "";
        cosOut = "";


        // The supply type and power factor rows are added only while a power unit is selected,
        // since typeLayout is visible only then.
        if ((typeLayout.getVisibility() == View.VISIBLE)) {
            String amptype = typeSpinner.getSelectedItem().toString();
            ampType = "<tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td style ='width:35%;'>" + amptype + "</td></tr>";
            cosOut = "<tr><td>" + getResources().getString(R.string.pf_label) + "</td><td style ='width:35%;'>" + cosEdit.getText().toString() + "</td></tr>";
        }
        dropVoltageLine = "<tr><td>" + getResources().getString(R.string.drop_label) + "</td><td style ='width:35%;'>" + dropEdit.getText().toString() + " " + dropWireSpinner.getSelectedItem().toString() + "</td></tr>";

        densityOut = "";
        // The density row is added only when the density limit is switched on.
        if (densityCheckBox.isChecked()) {
            String densityString = densityEdit.getText().toString() + " " + getResources().getString(R.string.amps_mm);
            densityOut = "<tr><td>" + getResources().getString(R.string.density_jlabel) + "</td><td style ='width:35%;'>" + densityString + "</td></tr>";
        }


        // The page shows the formulas, a results table, an input table and the current date and
        // time.
        String out = "<!doctype html>" + checkl +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + css + "</style>" +
                "</head><body>" +
                "<div class='content'>" +
                "<p align='center'>" + getResources().getString(R.string.section_formlabel) + "</p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>S = ( I * ρ * 2 * L ) / ΔU  <br/>J = I / S</p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                sectionF +
                recommendedOut +
                "</table>" +
                "<p></p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                wireMaterial +
                wireLength +
                temperature +
                voltageDrop +
                amp +
                ampType +
                cosOut +
                dropVoltageLine +
                densityOut +
                "</table>" +
                "<p align = 'right'>" + date + "</p>" +
                "</div></body></html>";


        return out;
    }

    // Allowed current density for the first material, 0 when the current is beyond the table
    private double lookupSection(double current) {
        // Returns at the first threshold not below the current. Example: 18 A stops at 20.0 (index
        // 3) and gives 16.6·0.87 = 14.442; exactly 20 A stops there too, and 0.5 A gives 22·0.87 =
        // 19.14.
        for (int i = 0; i < sectionListA.length; i++) {
            if (sectionListA[i] >= current) {
                return factorListA[i] * 0.87;
            }
        }
        // Above 830 A there is no entry, and calculate shows no_data for the recommendation.
        return 0;
    }

    // Allowed current density for the second material, 0 when the current is beyond the table
    private double lookupSectionAlt(double current) {
        for (int i = 0; i < sectionListB.length; i++) {
            // Example: 30 A stops at 32.0 (index 3) and gives 8.0·0.87 = 6.96; above 645 A the
            // method returns 0.
            if (sectionListB[i] >= current) {
                return factorListB[i] * 0.87;
            }
        }
        return 0;
    }

    // Designation of the nearest listed section
    private String nameSection(double section, int type) {
        // Returned when the section is above every listed value, because wireS then stays empty.
        String workWireName = getResources().getString(R.string.no_data);
        String wireS = "";
        // Each value array is searched together with the label array at the same index, so the two
        // arrays must stay aligned and equally long.
        double[] workSection = wireTable.impedanceRes;
        String[] workName = wireTable.sizeLabelsC;
        // Type 1 (the second material position) uses the alternate value and label arrays; any
        // other type uses the defaults.
        if (type == 1) {
            workSection = wireTable.reactanceA;
            workName = wireTable.sizeLabelsB;
        }
        // Same nearest-neighbour search as formatSection over an ascending list, but it returns a
        // label instead of a number.
        for (int i = 0; i < workSection.length; i++) {
            if (workSection[i] == section) {
                wireS = workName[i];
                break;
            }
            // A section below the first value takes the first label, which also keeps index i - 1
            // from being read at i = 0.
            if (workSection[i] >= section && i == 0) {
                wireS = workName[i];
                break;
            } else if (workSection[i] > section) {
                double row1 = workSection[i];
                double row2 = workSection[i - 1];
                wireS = workName[i];
                // The lower label wins only when it is strictly closer, so a tie keeps the upper
                // label, as in formatSection.
                if ((row1 - section) > (section - row2)) {
                    wireS = workName[i - 1];
                }
                break;
            }
        }
        // No match means the section lies beyond the list, and no_data is returned.
        if (wireS.equals("")) {
            wireS = workWireName;
        }
        return wireS;
    }


    /**
     * Opened in onCreate, written by onPause and read by onStart; applyNormalColors uses the
     * default preferences instead of this file.
     */
    private SharedPreferences prefs;
}
