/*
 * Computes the weight of a cable from its conductor, outer jacket and core insulation, and shows
 * the total in kilograms and pounds. Views are wired in onActivityCreated, saved inputs are
 * restored and calculated once in onStart, and they are written back to private preferences in
 * onPause. Each text change or spinner selection calls recalculate, which parses the inputs, fills
 * the weight fields and either shows the result or the error bar. The More button turns those
 * stored weights, plus conductor resistance and 50/60 Hz reactance, into an HTML report for
 * CommentFragment or MainCalcActivity.
 */
package buba.electric.mobileelectrician.cableloss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Uses layoutId, edited, consumeTouchListener, keyTouchListener, focusListener and collectFlags,
 * none of which is declared here, so they come from ElectricKeyboardFragment.
 */
public class CableWeightFragment extends ElectricKeyboardFragment implements TextWatcher {

    private ImageView montageView;
    private LinearLayout montageLayout;
    private Button moreButton;
    private InputError inputErrorBar;
    private NumberFormatter calcHelper;
    private SharedPreferences stateStore;
    private SharedPreferences defaultPrefs;
    /**
     * Set from the has_three_panes resource bool; it chooses whether the report opens as a
     * fragment in this activity or as a new MainCalcActivity.
     */
    private boolean hasThreePanes = false;
    private ElMyEdit lengthEdit = null;
    private ElMyEdit phaseSectionEdit = null;
    private ElMyEdit phaseCountEdit = null;
    private ElMySpinner lengthSpinner = null;
    private ElMySpinner phaseSectionSpinner = null;
    private ElMySpinner materialSpinner = null;
    private ElMySpinner strandsSpinner = null;
    private TextView resultView = null;
    private ElMySpinner jacketInsulSpinner = null;
    private ElMySpinner phaseInsulSpinner = null;
    private ElMyEdit jacketOverEdit = null;
    private ElMyEdit jacketUnderEdit = null;
    private ElMyEdit insulationEdit = null;
    /**
     * Tracks whether the cable image panel is open, so the image button can toggle it; the panel's
     * own click handler and getClipboardText also clear it.
     */
    private boolean montageShown = false;
    /**
     * These three part weights, in kilograms, are written by recalculate and read again by
     * buildReportHtml, so the report shows the last values that were calculated.
     */
    private double conductorWeight = 0.0;
    private double jacketWeight = 0.0;
    private double insulationWeight = 0.0;
    /**
     * Length converted to metres (feet times 0.3048 when the length unit index is 1); the report
     * passes it to the resistance calculation.
     */
    private double lengthMeters = 0.0;
    /**
     * Both fields are set by recalculate and later read by buildReportHtml to decide whether
     * reactance can be shown.
     */
    double insulationDiameter = 0.0;
    double phaseCount = 0.0;
    // insulation densities, indexed by the insulation spinner position
    private double[] materialDensities = new double[]{2.15, 2.15, 1.76, 1.67, 1.4, 1.39, 1.38, 1.38, 1.3, 1.29, 1.26, 1.24, 1.12, 1.09, 0.95, 0.91, 0.55};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // layoutId must be set here, before the view is built, because the inflated layout is not
        // chosen anywhere else in this class.
        super.onCreate(savedInstanceState);
        layoutId = R.layout.other_full_weight;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Inputs are stored in their own named preference file, separate from the default
        // preferences that hold the resistivity settings.
        stateStore = getActivity().getSharedPreferences(getString(R.string.full_weight_save_name), Context.MODE_PRIVATE);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // recalculate does nothing while edited is false, so text set from code after onPause or
        // by the Clear button does not start a calculation.
        recalculate(edited);
    }

    /**
     * Hides the cable image panel if it is visible and returns true; it returns false when no
     * panel was open.
     */
    public boolean getClipboardText() {
        if (montageLayout.getVisibility() == View.VISIBLE) {
            montageLayout.setVisibility(View.GONE);
            montageShown = false;
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    /**
     * Rejects only the empty string and a lone "."; any other text counts as numeric here.
     * buildReportHtml uses it to decide which optional rows go into the report.
     */
    boolean isNumericInput(String s) {
        return !"".equals(s) && !".".equals(s);

    }

    @Override
    public void onStart() {
        super.onStart();
        // A new NumberFormatter is created on every start, before recalculate and both a()
        // overloads need it.
        calcHelper = new NumberFormatter();

        // Keys and defaults here must match those written in onPause; both insulation spinners
        // default to position 6, the same value the Clear button selects.
        lengthSpinner.setSelection(stateStore.getInt("wlen", 0));
        phaseSectionSpinner.setSelection(stateStore.getInt("wsphase", 0));
        materialSpinner.setSelection(stateStore.getInt("wmat", 0));
        jacketInsulSpinner.setSelection(stateStore.getInt("isol", 6));
        phaseInsulSpinner.setSelection(stateStore.getInt("isol1", 6));
        // These setText calls fire afterTextChanged, but that does nothing while edited is false,
        // so the explicit call below does the single real calculation.
        phaseSectionEdit.setText(stateStore.getString("etsphase", ""));
        phaseCountEdit.setText(stateStore.getString("etnphase", ""));
        lengthEdit.setText(stateStore.getString("etlen", ""));
        jacketOverEdit.setText(stateStore.getString("jacket_over", ""));
        jacketUnderEdit.setText(stateStore.getString("jacket_under", ""));
        insulationEdit.setText(stateStore.getString("phase_over", ""));

        lengthEdit.requestFocus();


        // Forced to true so the restored values are calculated even when edited is false.
        recalculate(true);
    }

    /**
     * Runs only when visible is true. Length, section and phase count are required; a parse
     * failure or a zero in any of them shows the error bar and stops. Jacket and insulation sizes
     * are optional, and a missing one makes that part weigh zero.
     */
    private void recalculate(boolean visible) {

        if (visible) {
            int indexLength = lengthSpinner.getSelectedItemPosition();
            int indexSection = phaseSectionSpinner.getSelectedItemPosition();
            int indexMaterial = materialSpinner.getSelectedItemPosition();
            int indexStrands = strandsSpinner.getSelectedItemPosition();
            int jacketSpinner  = jacketInsulSpinner.getSelectedItemPosition();
            int phaseSpinner = phaseInsulSpinner.getSelectedItemPosition();
            // Only jacketInsulation is initialised; jacketDiameter gets its value in the try or
            // the catch below.
            double tLength, tSection, jacketDiameter, jacketInsulation = 0.0;


            try {
                tLength = Double.parseDouble(lengthEdit.getText().toString());
                tSection = Double.parseDouble(phaseSectionEdit.getText().toString());
                phaseCount = Double.parseDouble(phaseCountEdit.getText().toString());
            } catch (Exception e) {

                showInputError();
                return;


            }
            // A zero length, section or phase count would give a zero or meaningless weight, so it
            // is reported as an input error rather than shown as a result.
            if (tLength == 0 || tSection == 0 || phaseCount == 0) {
                showInputError();
                return;

            }

            lengthMeters = tLength;

            // Index 1 of the length spinner is treated as feet, so 100 ft gives 100 × 0.3048 =
            // 30.48 m.
            if (indexLength == 1) {
                lengthMeters = tLength * 0.3048;
            }

            // Both jacket values are parsed together, so if either fails jacketDiameter is reset
            // to 0, and the check below then leaves the jacket weight at zero.
            try {
                jacketDiameter = Double.parseDouble(jacketOverEdit.getText().toString());
                jacketInsulation = Double.parseDouble(jacketUnderEdit.getText().toString());
            } catch (Exception e) {
                jacketDiameter = 0.0;

            }
            try {
                insulationDiameter = Double.parseDouble(insulationEdit.getText().toString());
            } catch (Exception e) {

                insulationDiameter = 0.0;
            }

            // lineLoss gets the raw length together with the length unit index, not lengthMeters,
            // along with the section, material and strands indexes.
            conductorWeight = calcHelper.lineLoss(tSection, tLength, phaseCount, indexMaterial, indexSection, indexLength, indexStrands);

            if (jacketDiameter !=0 && jacketInsulation !=0){
                // a() converts feet to centimetres itself from lengthSpinner, which is why it gets
                // the raw length too.
                jacketWeight = a(jacketDiameter, jacketInsulation, jacketSpinner, tLength);

            }else{
                jacketWeight = 0.0;
            }

            if (insulationDiameter !=0 ){
                // The overload with six parameters computes the insulation of all cores together;
                // it multiplies by phaseCount inside.
                insulationWeight = a(tSection, indexSection, insulationDiameter, phaseSpinner, tLength, phaseCount);
                // With more than one core the insulation weight is raised by 3%; for example, 2.0
                // kg becomes 2.06 kg. A single core is left unchanged.
                if(phaseCount>1.0){
                    insulationWeight = 1.03*insulationWeight;
                }

            } else{
                insulationWeight = 0.0;
            }
            double weightTotal = jacketWeight + conductorWeight + insulationWeight;

            // If the three parts add up to zero or less, the error bar is shown instead of a
            // result.
            if (weightTotal <= 0.0) {

                showInputError();

            } else {
                // The kilogram total and its pound value (× 2.2046226218488, so 10 kg gives 22.046
                // lbs) are both formatted to 2 digits and joined by " | "; buildReportHtml later
                // splits on that bar.
                resultView.setText(NumberFormatter.formatValue(weightTotal, 2).concat(" ").concat(getResources().getString(R.string.kg_ed)).concat(" | ").concat(NumberFormatter.formatValue(weightTotal * 2.2046226218488, 2)).concat(" lbs"));
                inputErrorBar.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                // The More button is enabled only here, after a positive result, and
                // showInputError disables it again, so a report is built only from a successful
                // calculation.
                moreButton.setEnabled(true);


            }
        }

    }

    /**
     * Clears and hides the result, shows the error bar and disables More, so no stale result can
     * be turned into a report.
     */
    private void showInputError() {

        resultView.setText("");
        resultView.setVisibility(View.GONE);
        inputErrorBar.setVisibility(View.VISIBLE);
        moreButton.setEnabled(false);

        collectFlags(inputErrorBar);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited stops recalculations while onStart restores the fields on the next
        // resume.
        edited = false;
        // Writes the same keys that onStart reads; apply() saves them without blocking the pause.
        SharedPreferences.Editor ed = stateStore.edit();
        ed.putInt("wlen", lengthSpinner.getSelectedItemPosition());
        ed.putInt("wsphase", phaseSectionSpinner.getSelectedItemPosition());
        ed.putInt("wmat", materialSpinner.getSelectedItemPosition());
        ed.putInt("isol", jacketInsulSpinner.getSelectedItemPosition());
        ed.putInt("isol1", phaseInsulSpinner.getSelectedItemPosition());
        ed.putString("etlen", lengthEdit.getText().toString());
        ed.putString("etsphase", phaseSectionEdit.getText().toString());
        ed.putString("etnphase", phaseCountEdit.getText().toString());
        ed.putString("jacket_over", jacketOverEdit.getText().toString());
        ed.putString("jacket_under", jacketUnderEdit.getText().toString());
        ed.putString("phase_over", insulationEdit.getText().toString());
        ed.apply();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bool resource decides between the in-place fragment report and launching an
        // activity.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }

        View view = getView();

        assert view != null;
        Button bt_clear = getView().findViewById(R.id.button_clear);
        bt_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edited is cleared first, so each setText and setSelection below does not start
                // its own calculation; the form ends in the error state through showInputError.
                edited = false;
                lengthEdit.setText("");
                phaseSectionEdit.setText("");
                phaseCountEdit.setText("");
                insulationEdit.setText("");
                jacketOverEdit.setText("");
                jacketUnderEdit.setText("");
                // Position 6 matches the default that onStart uses for both insulation spinners.
                jacketInsulSpinner.setSelection(6);
                phaseInsulSpinner.setSelection(6);
                lengthSpinner.setSelection(0);
                phaseSectionSpinner.setSelection(0);
                materialSpinner.setSelection(0);
                strandsSpinner.setSelection(0);

                lengthEdit.requestFocus();
                showInputError();

            }
        });

        montageLayout = getView().findViewById(R.id.montageLayout);
        montageView = getView().findViewById(R.id.montageView);
        montageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image itself closes the panel and resets the flag, so the next tap
                // on the button opens it again.
                montageLayout.setVisibility(View.GONE);
                montageShown = false;
            }
        });

        final ImageButton button4 = getView().findViewById(R.id.bt_cable_montage);
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image is loaded from the asset cable.png each time the panel opens; the
                // stream is closed in finally, even when decoding fails.
                if (!montageShown) {
                    Drawable stream;
                    try {
                        InputStream in = getActivity().getAssets().open("cable.png");
                        try {
                            stream = Drawable.createFromStream(in, null);
                        } finally {
                            in.close();
                        }
                        montageView.setImageDrawable(stream);
                    } catch (Exception e) {
                        // On any load failure the method returns before montageShown is flipped,
                        // so the panel stays closed and the next tap tries again.
                        return;
                    }
                    montageLayout.setVisibility(View.VISIBLE);
                } else {
                    montageLayout.setVisibility(View.GONE);
                }
                montageShown = !montageShown;
            }
        });

        moreButton = getView().findViewById(R.id.button_more);
        // Starts disabled until recalculate produces a positive total.
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String conclusion = buildReportHtml();

                if (!conclusion.equals("")) {
                    // On three-pane screens the report replaces the calculation_fragment
                    // container, and addToBackStack lets Back return to this calculator.
                    if (hasThreePanes) {
                        CommentFragment firstFragment = new CommentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("datacalc", conclusion);
                        bundle.putString("app", getResources().getString(R.string.cable_weight_name));
                        firstFragment.setArguments(bundle);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.calculation_fragment, firstFragment);
                        transaction.addToBackStack((String) null);
                        transaction.commit();
                    } else {
                        // Otherwise the same report text and title are passed as extras to a new
                        // MainCalcActivity, with catIndex set to 41.
                        Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                        intent.putExtra("catIndex", 41);
                        intent.putExtra("datacalc", conclusion);
                        intent.putExtra("app", getResources().getString(R.string.cable_weight_name));
                        startActivity(intent);
                    }
                }

            }
        });


        inputErrorBar = getView().findViewById(R.id.ferrBar);
        resultView = getView().findViewById(R.id.fweight_res);


        lengthSpinner = getView().findViewById(R.id.fweight_ed_lwire);
        ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_section_len));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Every spinner selection handler calls recalculate(edited), so a selection made from code
        // while edited is false does not calculate.
        lengthSpinner.setOnTouchListener(consumeTouchListener);
        lengthSpinner.setAdapter(adapter);
        lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        phaseSectionSpinner = getView().findViewById(R.id.fweight_phase_ed_section);
        ArrayAdapter<String> adapter1 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_sec_wire));
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        phaseSectionSpinner.setAdapter(adapter1);

        phaseSectionSpinner.setOnTouchListener(consumeTouchListener);
        phaseSectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        materialSpinner = getView().findViewById(R.id.fweight_mat_wire);
        ArrayAdapter<String> adapter2 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.wire_select_mat));
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(adapter2);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        strandsSpinner = getView().findViewById(R.id.fweight_phase_strands);
        ArrayAdapter<String> adapter3 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.spin_strands_count));
        adapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
        strandsSpinner.setAdapter(adapter3);
        strandsSpinner.setOnTouchListener(consumeTouchListener);
        strandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        lengthEdit = getView().findViewById(R.id.fweight_l_wire);
        phaseSectionEdit = getView().findViewById(R.id.fweight_phase_section);
        phaseCountEdit = getView().findViewById(R.id.fweight_phase_num);
        jacketOverEdit = getView().findViewById(R.id.fweight_dm_over_jacket);
        jacketUnderEdit = getView().findViewById(R.id.fweight_dm_under_jacket);
        insulationEdit = getView().findViewById(R.id.fweight_dm_insulation);


        // TYPE_NULL keeps the system soft keyboard away from these fields; input comes through the
        // inherited keyTouchListener and focusListener instead.
        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        // This fragment is the TextWatcher for all six fields, so any edit goes to
        // afterTextChanged and then recalculate.
        lengthEdit.addTextChangedListener(this);


        phaseSectionEdit.setInputType(InputType.TYPE_NULL);
        phaseSectionEdit.setOnTouchListener(keyTouchListener);
        phaseSectionEdit.setOnFocusChangeListener(focusListener);
        phaseSectionEdit.addTextChangedListener(this);


        phaseCountEdit.setInputType(InputType.TYPE_NULL);
        phaseCountEdit.setOnTouchListener(keyTouchListener);
        phaseCountEdit.setOnFocusChangeListener(focusListener);
        phaseCountEdit.addTextChangedListener(this);

        jacketOverEdit.setInputType(InputType.TYPE_NULL);
        jacketOverEdit.setOnTouchListener(keyTouchListener);
        jacketOverEdit.setOnFocusChangeListener(focusListener);
        jacketOverEdit.addTextChangedListener(this);

        jacketUnderEdit.setInputType(InputType.TYPE_NULL);
        jacketUnderEdit.setOnTouchListener(keyTouchListener);
        jacketUnderEdit.setOnFocusChangeListener(focusListener);
        jacketUnderEdit.addTextChangedListener(this);

        insulationEdit.setInputType(InputType.TYPE_NULL);
        insulationEdit.setOnTouchListener(keyTouchListener);
        insulationEdit.setOnFocusChangeListener(focusListener);
        insulationEdit.addTextChangedListener(this);


        // The phase count field gets DigitInputFilter, while the five size and length fields share
        // DecimalInputFilter2.
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        phaseSectionEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        phaseCountEdit.setFilters(new InputFilter[]{new DigitInputFilter()});
        jacketOverEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        jacketUnderEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        insulationEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});


        jacketInsulSpinner = getView().findViewById(R.id.fweight_jacket_insul);
        // Jacket and core insulation use the same spin_cable_insulation list, so one spinner
        // position picks the same entry of materialDensities for both.
        ArrayAdapter<String> adapter4 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.spin_cable_insulation));
        adapter4.setDropDownViewResource(R.layout.spinner_dropdown_item);
        jacketInsulSpinner.setAdapter(adapter4);
        jacketInsulSpinner.setOnTouchListener(consumeTouchListener);
        jacketInsulSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        phaseInsulSpinner = getView().findViewById(R.id.fweight_phase_insul);
        ArrayAdapter<String> adapter5 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.spin_cable_insulation));
        adapter5.setDropDownViewResource(R.layout.spinner_dropdown_item);
        phaseInsulSpinner.setAdapter(adapter5);
        phaseInsulSpinner.setOnTouchListener(consumeTouchListener);
        phaseInsulSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }
    /**
     * Jacket weight as a hollow cylinder: the inner diameter is the outer diameter minus twice the
     * wall. The area is (D² − d²)·π/4, divided by 100, times the length in centimetres, times
     * density, divided by 1000. For example D 10, wall 1: d = 8, (100 − 64)·π/4 = 28.27, then /100
     * = 0.2827; over 100 m (10000 cm) that is 2827 volume units, times density 1.38 (index 6) =
     * 3902, and /1000 = 3.90.
     */
    double a(double overJacket, double underJacket, int index, double len){
        double insideJacket = overJacket - 2.0*underJacket;

        double lenCm = 100 * len;
        // The length unit is read again from lengthSpinner rather than passed in; for feet, 100 ft
        // becomes 0.3048 × 100 × 100 = 3048 cm.
        if(lengthSpinner.getSelectedItemPosition()==1){
            lenCm = 0.3048*len*100;
        }
        double volume = (Math.pow(overJacket,2) - Math.pow(insideJacket,2))*Math.PI/4/100*lenCm;
        double weight = volume*materialDensities[index]/1000;
        return weight;

    }

    /**
     * Insulation weight of all cores. The conductor size is first turned into a diameter: section
     * index 0 goes through diameterFromArea, index 2 is scaled by 0.506707479 before the same
     * call, and any other index is used as a diameter already. The outer diameter of the insulated
     * core is that diameter plus twice the insulation thickness; the ring area, length and density
     * are then handled as in the jacket overload, and the result is multiplied by phaseCount.
     */
    double a(double phaseOver, int sectionIndex, double insulation, int materialIndex, double len, double phaseCount){

        if (sectionIndex == 0){
            phaseOver = calcHelper.diameterFromArea(phaseOver);
        } else if(sectionIndex == 2){
            phaseOver = calcHelper.diameterFromArea(phaseOver * 0.506707479);
        }

        double overPhase = 2*insulation + phaseOver;

        double lenCm = 100 * len;
        if(lengthSpinner.getSelectedItemPosition()==1){
            lenCm = 0.3048*len*100;
        }
        double volume = (Math.pow(overPhase,2) - Math.pow(phaseOver,2))*Math.PI/4/100*lenCm;
        double weight = volume*materialDensities[materialIndex]/1000*phaseCount;
        return weight;
    }

    /**
     * Parses the section text again instead of using the value from recalculate; on failure it
     * switches the form to the error state and returns an empty string, which the report then
     * shows in the resistance cell.
     */
    String conductorResistanceText(double len, int lengthIndex, int materialIndex){
        double section;
        try {
            section = Double.parseDouble(phaseSectionEdit.getText().toString());
        } catch (Exception e) {

            showInputError();
            return "";

        }
        // The fixed 20.0 and 0 arguments, together with the given length, section and material
        // indexes, go to resistanceAtTemperature; the result is formatted to 3 digits with the ohm
        // label.
        double resistance = calcHelper.resistanceAtTemperature(section, len, lengthIndex, 0, materialIndex, 20.0);

        return  calcHelper.formatWithUnit(resistance,getResources().getString(R.string.om_label_R), 3);
    }

    /**
     * resistanceTemp is added inside the bracket before multiplying by ω; buildReportHtml passes
     * the strands coefficient there, and passes twice the insulation thickness as phaseDiameter.
     */
    String reactanceText(int freq, double phaseDiameter, double resistanceTemp){
        double section;
        try {
            section = Double.parseDouble(phaseSectionEdit.getText().toString());
        } catch (Exception e) {

            showInputError();
            return "";

        }
        // The section is turned into a conductor diameter using the same unit indexes as the
        // insulation overload of a().
        if (phaseSectionSpinner.getSelectedItemPosition() == 0){
            section = calcHelper.diameterFromArea(section);
        } else if(phaseSectionSpinner.getSelectedItemPosition() == 2){
            section = calcHelper.diameterFromArea(section * 0.5067);
        }
        double tFreq = 2 * Math.PI * freq;
        // For example, at 50 Hz ω = 314.16; with section diameter 2, phaseDiameter 2 and
        // coefficient 0.05: ln(2·4/2) = 1.386, × 0.2 = 0.277, + 0.05 = 0.327, × 314.16 × 0.001 ≈
        // 0.1028, formatted to 4 digits.
        double reactance = (resistanceTemp + 0.2 * Math.log(2 * (phaseDiameter + section) / section) ) * tFreq * 0.001;
        String sReactanceMile = NumberFormatter.formatValue(reactance, 4);
        return sReactanceMile + "  " + getResources().getString(R.string.cabr_ed_res);
    }


    /**
     * Builds the HTML report from the weights stored by the last recalculate and from the current
     * field and spinner values. It contains a result table (total, conductor, jacket, insulation,
     * resistance, two reactances) and an input table, followed by a time stamp.
     */
    private String buildReportHtml() {
        double cWLBS = conductorWeight * 2.2046226218488;
        double jWLBS = jacketWeight * 2.2046226218488;
        double iWLBS = insulationWeight * 2.2046226218488;


        String spinSectionDataSelect = phaseSectionEdit.getText().toString() + " " + phaseSectionSpinner.getSelectedItem().toString();
        String etPhaseNumberText = phaseCountEdit.getText().toString();


        // The result text is reused, with its " | " separator turned into a line break so
        // kilograms and pounds stack in one cell.
        String cWText = resultView.getText().toString().replace("|", "<br />");
        String wireMaterial;
        String cWeight = NumberFormatter.formatValue(conductorWeight, 3) + " " + getResources().getString(R.string.kg_ed) + " <br /> " + NumberFormatter.formatValue(cWLBS, 3) + " lbs";
        String jWeight = NumberFormatter.formatValue(jacketWeight, 3) + " " + getResources().getString(R.string.kg_ed) + " <br /> " + NumberFormatter.formatValue(jWLBS, 3) + " lbs";
        String iWeight = NumberFormatter.formatValue(insulationWeight, 3) + " " + getResources().getString(R.string.kg_ed) + " <br /> " + NumberFormatter.formatValue(iWLBS, 3) + " lbs";
        String cRText;
        String cReactance500, cReactance600;

        // coefficient per strands option; the last value applies to any other position
        double[] koef = new double[]{0.05,
                0.0642,
                0.0554,
                0.0528,
                0.0514,
                0.0778};

        String cableInsulationSelect;
        String phaseInsulationSelect;

        String dlDataSelect;
        String sectionMatDataSelect;
        String jacketInsuDataSelect;
        String insulationDataSelect;
        String spinSectionData;
        String jacketOverText;
        String jacketUnderText;
        String insulationText;

        String conductorRData;
        String endText;
        // The CSS text from loadReportText is placed inside the style element of the page head.
        String theme = loadReportText();

        DateFormat df = DateFormat.getDateTimeInstance();
        Calendar calendar = Calendar.getInstance();
        String formattedDate = df.format(calendar.getTime());

        String lang = "";
        // Layout direction 1 is right-to-left, and then an rtl html tag is placed before the main
        // one; in left-to-right layouts lang stays empty.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            lang = "<HTML dir='rtl'>";
        }



            // Material position 1 is labelled aluminium and every other position copper; ind1 is
            // used again below to pick the resistivity preference.
            int ind1 = materialSpinner.getSelectedItemPosition();
            if (ind1 == 1) {
                wireMaterial = getResources().getString(R.string.weight_aluminum_name);
            } else {
                wireMaterial = getResources().getString(R.string.weight_copper_name);
            }

        // Uses lengthMeters from the last recalculate, the section spinner position and the
        // material spinner position.
        cRText = conductorResistanceText(lengthMeters, phaseSectionSpinner.getSelectedItemPosition(), materialSpinner.getSelectedItemPosition());

        int strandsIndex = strandsSpinner.getSelectedItemPosition();
        // A spinner with no selection reports position -1, which also takes the fallback
        // coefficient.
        double koef_ind = strandsIndex >= 0 && strandsIndex < koef.length ? koef[strandsIndex] : 0.0778;


        cReactance500 = "-";
        cReactance600 = "-";

        // Reactance is only computed for three or more cores with an insulation thickness;
        // otherwise both cells keep "-". Twice the thickness is passed as the spacing term.
        if (phaseCount > 2 && insulationDiameter != 0) {
            cReactance500 = reactanceText(50, insulationDiameter * 2, koef_ind);
            cReactance600 = reactanceText(60, insulationDiameter * 2, koef_ind);
        }

        cableInsulationSelect = jacketInsulSpinner.getSelectedItem().toString();
        phaseInsulationSelect = phaseInsulSpinner.getSelectedItem().toString();

        dlDataSelect = lengthEdit.getText().toString() + " " + lengthSpinner.getSelectedItem().toString();
        sectionMatDataSelect = materialSpinner.getSelectedItem().toString();
        // Holds the strands spinner's text; it fills the strands row below.
        jacketInsuDataSelect = strandsSpinner.getSelectedItem().toString();

        jacketOverText =  getResources().getString(R.string.cable_weight_diametr);
        jacketUnderText = getResources().getString(R.string.cable_weight_sheath_thickness);



        spinSectionData = "";
        conductorRData = getResources().getString(R.string.cable_conductor_resistance);

        insulationDataSelect = "";
        String insulationDim = "";
        String strandsNumber =  "";
        String cRDataDefault;

        // Section, insulation thickness and strands rows are built only when both section and
        // phase count texts pass isNumericInput. The insulation material row also needs an
        // insulation thickness, so left empty strings drop those rows.
        if (isNumericInput(phaseSectionEdit.getText().toString()) && isNumericInput(phaseCountEdit.getText().toString())) {
            spinSectionData = "<tr><td>" + getResources().getString(R.string.cable_conductor_section) + "</td><td >" + spinSectionDataSelect + "</td></tr>";
            insulationText = getResources().getString(R.string.cable_weight_insul_thickness);
            insulationDataSelect = isNumericInput(insulationEdit.getText().toString()) ?  "<tr><td>" + getResources().getString(R.string.cable_conductor_insulation) + "</td><td >" + phaseInsulationSelect + "</td></tr>" : "";
            strandsNumber= "<tr><td>" +  getResources().getString(R.string.cable_strands_name) + "</td><td>" + jacketInsuDataSelect + "</td></tr>";
            insulationDim =  "<tr><td>" + insulationText + "</td><td >" + insulationEdit.getText().toString() + "</td></tr>";
        }

            String resC = "";
            // The resistivity shown comes from the default preferences, falling back to "17.5" for
            // material 0 and "27.1" for any other, with the ohms per km label added.
            if(ind1 == 0){
                resC = defaultPrefs.getString("coopr_preference", "17.5") + " " + getResources().getString(R.string.ohms_km);

            }else{
                resC = defaultPrefs.getString("alumr_preference", "27.1") + " " + getResources().getString(R.string.ohms_km);

            }


            cRDataDefault = "<tr><td>" + getResources().getString(R.string.res_rCable)  + "</td><td style = 'width:35%;'>" + resC + "</td></tr>";



        // Closes the input table and the page, with the current date and time from the default
        // locale format right-aligned.
        endText = "</table><p align = 'right'>" + formattedDate + "</p></div></body></html>";


        StringBuilder sb = new StringBuilder();
        // The optional rtl tag is placed between the doctype and the html tag, so it only appears
        // in right-to-left layouts.
        sb.append("<!doctype html>");
        sb.append(lang);
        sb.append("<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>");
        sb.append("<style type='text/css'>");
        sb.append(theme);
        sb.append("</style>");
        sb.append("</head><body><div class='content'><p align='center'><i>" + getResources().getString(R.string.cable_weight_name) + "</i></p>");
        sb.append("<table width=100%>");
        sb.append("<tr><th  colspan = 2 >");
        sb.append(getResources().getString(R.string.res_calc_label));
        sb.append("</th></tr>");
        sb.append("<tr><td>");
        sb.append(getResources().getString(R.string.cable_weight_res));
        sb.append("</td><td >");
        sb.append(cWText);
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(wireMaterial);
        sb.append("</td><td >");
        sb.append(cWeight);
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(getResources().getString(R.string.jacket_weight_res));
        sb.append("</td><td >");
        sb.append(jWeight);
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(getResources().getString(R.string.insulation_weight_res));
        sb.append("</td><td >");
        sb.append(iWeight);
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(conductorRData);
        sb.append("</td><td >");
        sb.append(cRText);
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(getResources().getString(R.string.cable_reactance50));
        sb.append("</td><td >");
        sb.append(cReactance500);
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(getResources().getString(R.string.cable_reactance60));
        sb.append("</td><td style = 'width:35%;'>");
        sb.append(cReactance600);
        sb.append("</td></tr>");

        sb.append("</table>");

        sb.append("<p></p><table width=100%>");

        sb.append("<tr><th  colspan = 2 >");
        sb.append(getResources().getString(R.string.res_data_label));
        sb.append("</th></tr>");




        sb.append("<tr><td>");
        sb.append( getResources().getString(R.string.res_mat));
        sb.append("</td><td >");
        sb.append(sectionMatDataSelect);
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(getResources().getString(R.string.cable_weight_len));
        sb.append("</td><td >");
        sb.append(dlDataSelect);
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(getResources().getString(R.string.cable_sheath_insulation));
        sb.append("</td><td >");
        sb.append(cableInsulationSelect);
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(jacketOverText);
        sb.append("</td><td >");
        sb.append(jacketOverEdit.getText().toString());
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(jacketUnderText);
        sb.append("</td><td >");
        sb.append(jacketUnderEdit.getText().toString());
        sb.append("</td></tr>");

        sb.append("<tr><td>");
        sb.append(getResources().getString(R.string.cable_conductor_num));
        sb.append("</td><td >");
        sb.append(etPhaseNumberText);
        sb.append("</td></tr>");

        // Each of these may be an empty string, in which case the row is simply missing from the
        // input table.
        sb.append(spinSectionData);
        sb.append(insulationDataSelect);
        sb.append(strandsNumber);
        sb.append(insulationDim);

        // The resistivity row comes last, just before endText closes the table.
        sb.append(cRDataDefault);
        sb.append(endText);

        return sb.toString();
    }
}
