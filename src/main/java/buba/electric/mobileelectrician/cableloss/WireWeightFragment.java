/*
 * Computes the weight of a set of phase and neutral wires from a length, a cross-section and wire
 * count per group, a material and strand choices, and shows it in kilograms and pounds. Views are
 * looked up and wired in onActivityCreated. Saved inputs are restored from SharedPreferences in
 * onStart and written back in onPause, so the keys and their types must match between those two
 * methods. Every text change and spinner selection goes to calculate, which only works when passed
 * true, and the inherited edited flag gates those listener-driven calls. The More button turns the
 * current inputs and result into an HTML report, shown either in a side pane or through
 * MainCalcActivity.
 */
package buba.electric.mobileelectrician.cableloss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Acts as its own TextWatcher for all five edit fields, so a change in any of them reaches the
 * same onTextChanged handler.
 */
public class WireWeightFragment extends ElectricKeyboardFragment implements TextWatcher {


    /**
     * Preferences file named by the weight_save_name string; it holds six spinner positions as
     * ints and five field texts as strings.
     */
    private SharedPreferences prefs54;


    /**
     * Bound in onActivityCreated and null until then, so onStart and calculate depend on that
     * callback having run first, which the fragment lifecycle guarantees.
     */
    private ElMyEdit lengthEdit = null;
    private ElMyEdit phaseSectionEdit = null;
    private ElMyEdit neutralSectionEdit = null;
    private ElMyEdit phaseCountEdit = null;
    private ElMyEdit neutralCountEdit = null;


    /**
     * calculate hands the selected positions of these spinners to the formatter; their item texts
     * appear only in the report.
     */
    private ElMySpinner lengthSpinner = null;
    private ElMySpinner phaseSectionSpinner = null;
    private ElMySpinner neutralSectionSpinner = null;
    private ElMySpinner materialSpinner = null;
    private ElMySpinner phaseStrandsSpinner = null;
    private ElMySpinner neutralStrandsSpinner = null;

    /**
     * resultView holds the "kg | lbs" text, or is emptied and hidden on error; resultLabelView
     * names the material and becomes the first cell of the report's result row.
     */
    private TextView resultView = null;
    private TextView resultLabelView = null;


    /**
     * Disabled by showInputError and re-enabled after a successful calculation, so a report is
     * normally offered while a result is showing.
     */
    private Button moreButton;

    /**
     * Created anew in each onStart; calculate uses this instance for lineLoss, while formatValue
     * is called statically.
     */
    private NumberFormatter calculator;


    private InputError errorBar;

    /**
     * Read from the has_three_panes boolean resource; decides whether More opens the report in a
     * side fragment or in a new activity.
     */
    private boolean hasThreePanes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.other_weight;
        // Mode 0 is Context.MODE_PRIVATE.
        prefs54 = this.getActivity().getSharedPreferences(getString(R.string.weight_save_name), 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change in any of the five fields; while edited is false, as after clearing
        // or pausing, nothing is recomputed.
        calculate(edited);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Treats an empty field and a lone decimal point as not filled; it only decides which wire
     * rows the report includes, while calculate relies on parse failures instead.
     */
    boolean isFilled(String t) {
        return !"".equals(t) && !".".equals(t);
    }

    @Override
    public void onStart() {
        super.onStart();
        calculator = new NumberFormatter();
        // Spinner positions are restored before the texts; the default 0 picks the first entry of
        // each list when nothing was saved yet.
        lengthSpinner.setSelection(prefs54.getInt("wlen", 0));
        neutralSectionSpinner.setSelection(prefs54.getInt("wsneutral", 0));
        phaseSectionSpinner.setSelection(prefs54.getInt("wsphase", 0));
        materialSpinner.setSelection(prefs54.getInt("wmat", 0));
        phaseStrandsSpinner.setSelection(prefs54.getInt("strandsph", 0));
        neutralStrandsSpinner.setSelection(prefs54.getInt("strandsnt", 0));
        // Each setText fires onTextChanged, which does nothing while edited is still false from
        // onPause.
        phaseSectionEdit.setText(prefs54.getString("etsphase", ""));
        neutralSectionEdit.setText(prefs54.getString("etsneutral", ""));
        phaseCountEdit.setText(prefs54.getString("etnphase", ""));
        neutralCountEdit.setText(prefs54.getString("etnneutral", ""));
        lengthEdit.setText(prefs54.getString("etlen", ""));
        lengthEdit.requestFocus();
        // Forces one calculation from the fully restored state regardless of edited; with all
        // fields empty this ends in showInputError.
        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        assert getView() != null;
        Button b = getView()
                .findViewById(R.id.button_clear);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing edited first makes the five setText calls below skip calculate, and the
                // explicit showInputError afterwards hides the stale result once; spinner
                // selections are kept.
                edited = false;
                lengthEdit.setText("");
                phaseSectionEdit.setText("");
                neutralSectionEdit.setText("");
                phaseCountEdit.setText("");
                neutralCountEdit.setText("");
                lengthEdit.requestFocus();
                showInputError();
            }
        });

        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches pass the same report under the datacalc key and the title under
                // app; this branch swaps the calculation area for CommentFragment and adds it to
                // the back stack so Back returns to this calculator.
                if (hasThreePanes) {
                    CommentFragment comment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.weight_name));
                    comment.setArguments(args);
                    android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, comment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    // Single-pane layouts pass the report through extras to a new
                    // MainCalcActivity, with catIndex set to 41.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.weight_name));
                    startActivity(intent);
                }
            }
        });

        errorBar = getView().findViewById(R.id.errBar);
        resultView = getView().findViewById(R.id.weight_res);
        resultLabelView = getView().findViewById(R.id.weight_res_label);
        lengthSpinner = getView().findViewById(R.id.weight_ed_lwire);

        // The local adapter variable is reassigned for each spinner below, and each spinner keeps
        // its own adapter instance.
        StringArrayAdapter ad = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_section_len));
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item);
        lengthSpinner.setOnTouchListener(consumeTouchListener);
        lengthSpinner.setAdapter(ad);
        // Each spinner's selection listener reruns calculate with the current edited flag, so unit
        // and material changes only update the result while edited is true.
        lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        phaseSectionSpinner = getView().findViewById(R.id.weight_phase_ed_section);

        // Phase and neutral section spinners use the same ed_sec_wire list, so a given position
        // stands for the same unit in both groups.
        ad = new StringArrayAdapter(getActivity(), getResources()
                .getStringArray(R.array.ed_sec_wire));
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item);
        phaseSectionSpinner.setAdapter(ad);
        phaseSectionSpinner.setOnTouchListener(consumeTouchListener);
        phaseSectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        neutralSectionSpinner = getView().findViewById(R.id.weight_neutral_ed_section);

        ad = new StringArrayAdapter(getActivity(), getResources()
                .getStringArray(R.array.ed_sec_wire));
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item);
        neutralSectionSpinner.setAdapter(ad);
        neutralSectionSpinner.setOnTouchListener(consumeTouchListener);
        neutralSectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        materialSpinner = getView().findViewById(R.id.weight_mat_wire);

        // Position 0 of this list is what calculate treats as copper for the result label; any
        // other position gets the aluminum label.
        ad = new StringArrayAdapter(getActivity(), getResources()
                .getStringArray(R.array.wire_select_mat));
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(ad);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        phaseStrandsSpinner = getView().findViewById(R.id.weight_phase_strands);

        // Both strand spinners use the spin_strands_count list, and their positions go to lineLoss
        // as the last argument.
        ad = new StringArrayAdapter(getActivity(), getResources()
                .getStringArray(R.array.spin_strands_count));
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item);
        phaseStrandsSpinner.setAdapter(ad);

        phaseStrandsSpinner.setOnTouchListener(consumeTouchListener);
        phaseStrandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        neutralStrandsSpinner = getView().findViewById(R.id.weight_neutral_strands);

        ad = new StringArrayAdapter(getActivity(), getResources()
                .getStringArray(R.array.spin_strands_count));
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item);
        neutralStrandsSpinner.setAdapter(ad);

        neutralStrandsSpinner.setOnTouchListener(consumeTouchListener);
        neutralStrandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        lengthEdit = getView().findViewById(R.id.weight_l_wire);
        phaseSectionEdit = getView().findViewById(R.id.weight_phase_section);
        neutralSectionEdit = getView().findViewById(R.id.weight_neutral_section);
        phaseCountEdit = getView().findViewById(R.id.weight_phase_num);
        neutralCountEdit = getView().findViewById(R.id.weight_neutral_num);
        // TYPE_NULL keeps the system soft keyboard from being the input path; entry goes through
        // the inherited key touch and focus listeners, and this fragment watches the text.
        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        lengthEdit.addTextChangedListener(this);

        phaseSectionEdit.setInputType(InputType.TYPE_NULL);
        phaseSectionEdit.setOnTouchListener(keyTouchListener);
        phaseSectionEdit.setOnFocusChangeListener(focusListener);
        phaseSectionEdit.addTextChangedListener(this);

        phaseCountEdit.setInputType(InputType.TYPE_NULL);
        phaseCountEdit.setOnTouchListener(keyTouchListener);
        phaseCountEdit.setOnFocusChangeListener(focusListener);
        phaseCountEdit.addTextChangedListener(this);

        neutralSectionEdit.setInputType(InputType.TYPE_NULL);
        neutralSectionEdit.setOnTouchListener(keyTouchListener);
        neutralSectionEdit.setOnFocusChangeListener(focusListener);
        neutralSectionEdit.addTextChangedListener(this);

        neutralCountEdit.setInputType(InputType.TYPE_NULL);
        neutralCountEdit.setOnTouchListener(keyTouchListener);
        neutralCountEdit.setOnFocusChangeListener(focusListener);
        neutralCountEdit.addTextChangedListener(this);

        // Length and both sections take the decimal filter, while the two count fields take the
        // digit filter.
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        phaseSectionEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        phaseCountEdit.setFilters(new InputFilter[]{new DigitInputFilter()});
        neutralSectionEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        neutralCountEdit.setFilters(new InputFilter[]{new DigitInputFilter()});
    }

    /**
     * Does nothing unless t is true; otherwise it parses the fields and adds one lineLoss result
     * for the phase group and one for the neutral group, each only when length, section and count
     * are all nonzero, then shows the sum or the error bar.
     */
    private void calculate(boolean t) {
        if (t) {

            double d = 0;
            double s = 0;
            double n = 0;
            double nNeutral = 0;
            final int i0;
            final int i2;
            final int i3;
            final int i4;
            final int i5;
            final int i6;
            // These positions go to lineLoss after section, length and count, in the order
            // material, section unit, length unit, strands.
            i0 = lengthSpinner.getSelectedItemPosition();
            i2 = phaseSectionSpinner.getSelectedItemPosition();
            i3 = neutralSectionSpinner.getSelectedItemPosition();
            i4 = materialSpinner.getSelectedItemPosition();
            i5 = phaseStrandsSpinner.getSelectedItemPosition();
            i6 = neutralStrandsSpinner.getSelectedItemPosition();

            double w = 0;
            // Only index 0 selects the copper label; every other material index shows the aluminum
            // label.
            if (i4 == 0) {
                resultLabelView.setText(getResources().getString(R.string.weight_copper_name));
            } else {
                resultLabelView.setText(getResources().getString(R.string.weight_aluminum_name));
            }

            // The three parses share one try, so the first failure leaves it and later values stay
            // 0: length 10, empty phase section and count 3 give d = 10, s = 0, n = 0, and the
            // phase group is skipped.
            try {
                d = Double.parseDouble(lengthEdit.getText().toString());
                s = Double.parseDouble(phaseSectionEdit.getText().toString());
                n = Double.parseDouble(phaseCountEdit.getText().toString());

            } catch (Exception ignored) {
            }

            // Without a nonzero length neither group below can add weight, so w stays 0 and the
            // error is shown again at the end.
            if (d == 0) {
                showInputError();
            }

            // Neutral values are parsed in their own try so an incomplete phase group doesn't stop
            // the neutral group from counting.
            double wneutral = 0;
            try {
                wneutral = Double.parseDouble(neutralSectionEdit.getText().toString());
                nNeutral = Double.parseDouble(neutralCountEdit.getText().toString());
            } catch (Exception ignored) {
            }


            double tweight;
            double sweight;

            // Each group's else branch shows the error only when the other group is also
            // incomplete, so one complete group is enough; phase 3 x 2.5 with empty neutral fields
            // still yields a weight.
            if ((d != 0) && (s != 0) && (n != 0)) {
                // The phase call uses section unit i2 and strands i5; the neutral call below swaps
                // in i3 and i6 while sharing length, length unit and material.
                sweight = calculator.lineLoss(s, d, n, i4, i2, i0, i5);
                w += sweight;
            } else if ((wneutral == 0 || nNeutral == 0)) {
                showInputError();
            }

            if ((d != 0) && (wneutral != 0) && (nNeutral != 0)) {
                tweight = calculator.lineLoss(wneutral, d, nNeutral, i4, i3, i0, i6);
                w += tweight;
            } else if ((s == 0 || n == 0)) {
                showInputError();
            }
            // Any nonzero sum counts as success; the pound figure is w times 2.2046226218488, so
            // 10 kg shows about 22.05 lbs.
            if (w == 0) {
                showInputError();
            } else {

                // kilograms and pounds
                resultView.setText((NumberFormatter.formatValue(w, 2)).
                        concat(" ")
                        .concat(getResources().getString(R.string.kg_ed))
                        .concat(" | ")
                        .concat(NumberFormatter.formatValue(w * 2.2046226218488d, 2))
                        .concat(" lbs")
                );
                // Success undoes showInputError's changes: error bar hidden, result visible, More
                // enabled again.
                errorBar.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            }
        }
    }

    /**
     * Builds the report from what the views show right now rather than recomputing, so the result
     * row repeats resultView's text and the label's material name as they are.
     */
    private String buildReportHtml() {

        final String dataCalc = resultLabelView.getText().toString();
        final String dataRes = resultView.getText().toString();
        final String dataMaterial = materialSpinner.getSelectedItem()
                .toString();
        final String lineLength = lengthEdit.getText().toString()
                + " "
                + lengthSpinner.getSelectedItem()
                .toString();
        // Optional rows stay empty strings, so an incomplete group adds nothing to the data table.
        String countPhaseWire = "";
        String countPhaseWireСross = "";
        String countNeutralWire = "";
        String countNeutralWireСross = "";
        String countPhaseWireStrands = "";
        String countNeutralWireStrands = "";

        // Phase rows appear only when both the section and count fields are filled; the length
        // field and the spinners play no part in this check.
        if ((isFilled(phaseSectionEdit.getText().toString()))
                && isFilled(phaseCountEdit.getText()
                .toString())) {
            // Count 3 and section 2.5 give "3 x 2.5 " followed by the selected section unit text.
            countPhaseWire = phaseCountEdit.getText()
                    .toString() + " x "
                    + phaseSectionEdit.getText()
                    .toString() + " " +
                    phaseSectionSpinner
                            .getSelectedItem().toString();
            // Holds the strand spinner text first and is then replaced by the full table row that
            // wraps it.
            countPhaseWireStrands = phaseStrandsSpinner
                    .getSelectedItem().toString();
            countPhaseWireСross = "<tr><td>" + getResources().getString(R.string.weight_phase_num) + "</td><td " +
                    "style ='width:35%;'>" +
                    countPhaseWire + "</td></tr>";
            countPhaseWireStrands = "<tr><td>" + getResources().getString(R.string.cabr_count_name) + "</td><td " +
                    "style ='width:35%;'>" +
                    countPhaseWireStrands + "</td></tr>";
        }

        // Mirrors the phase block with the neutral fields and spinners, using the same two-field
        // check.
        if ((isFilled(neutralSectionEdit.getText().toString()))
                && isFilled(neutralCountEdit.getText()
                .toString())) {
            // Same two-step use as the phase strands variable: spinner text first, then the row
            // that wraps it.
            countNeutralWireStrands = neutralStrandsSpinner
                    .getSelectedItem().toString();
            countNeutralWire = neutralCountEdit.getText()
                    .toString() + " x " +
                    neutralSectionEdit.getText()
                            .toString() + " " +
                    neutralSectionSpinner
                            .getSelectedItem()
                            .toString();
            countNeutralWireСross = "<tr><td>" + getResources().getString(R.string.weight_neutral_num) + "</td><td " +
                    "style ='width:35%;'>" +
                    countNeutralWire + "</td></tr>";
            countNeutralWireStrands = "<tr><td>" + getResources().getString(R.string.cabr_count_name) + "</td><td " +
                    "style ='width:35%;'>" +
                    countNeutralWireStrands + "</td></tr>";
        }


        // The returned text is placed verbatim inside the style element of the page head.
        String cssText = loadReportText();

        String table1Data = "<tr><td>" + dataCalc + "</td><td " +
                "style ='width:35%;'>" +
                dataRes + "</td></tr>";

        String table11Data = "<tr><td>" + getResources().getString(R.string.material_label) + "</td><td " +
                "style ='width:35%;'>" +
                dataMaterial + "</td></tr>";

        String table12Data = "<tr><td>" + getResources().getString(R.string.length_label) + "</td><td " +
                "style ='width:35%;'>" +
                lineLength + "</td></tr>";
        // Formatted with the device's default locale and time zone at the moment the report is
        // built.
        String dataDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance()
                .getTime());
        // Prepended only for right-to-left layouts, ahead of the regular html tag.
        String locRTL = "<HTML dir='rtl'>";

        // layout direction 1 is right-to-left
        return "<!doctype html>" + ((android.support.v4.view.ViewCompat.getLayoutDirection(getView()) == 1) ? locRTL : "") +
                "<html class='no-js' " +
                "lang='ru'" +
                "><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, " +
                "initial-scale=1.0'" +
                "><meta name='author' content=''" +
                "><style type='text/css'" +
                ">" + cssText +
                "</style></head><body><div class='content'" +
                "><p align='center'" +
                "><i>" + getResources().getString(R.string.weight_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>W = s * l * n * g * K * 1.03" +
                "</p><table width=100%><tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_calc_label) +
                "</th></tr>" + table1Data +
                "</table><p></p><table width=100%><tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_data_label) +
                "</th></tr>" + table11Data + table12Data + countPhaseWireСross + countPhaseWireStrands + countNeutralWireСross + countNeutralWireStrands + "</table>" +
                "<p align = 'right'" +
                ">" +
                dataDate + "</p></div></body></html>";
    }

    /**
     * Shared by every failing path in calculate and by the clear button; it empties and hides the
     * result, shows the error bar, passes it to the inherited collectFlags, and disables More so
     * no report is built from an empty result.
     */
    private void showInputError() {

        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing edited here lets onStart restore the field texts without a recalculation on
        // each setText.
        edited = false;
        // Every key written here is read back in onStart with the same int or string type, so a
        // renamed key must change in both places.
        final SharedPreferences.Editor edit1 = prefs54.edit();
        edit1.putInt("wlen",
                lengthSpinner.getSelectedItemPosition());
        edit1.putInt(
                "wsneutral",
                neutralSectionSpinner
                        .getSelectedItemPosition());
        edit1.putInt("wsphase",
                phaseSectionSpinner.getSelectedItemPosition());
        edit1.putInt("wmat",
                materialSpinner.getSelectedItemPosition());
        edit1.putInt("strandsph",
                phaseStrandsSpinner.getSelectedItemPosition());
        edit1.putInt("strandsnt",
                neutralStrandsSpinner.getSelectedItemPosition());
        edit1.putString("etlen", lengthEdit.getText()
                .toString());
        edit1.putString("etsphase",
                phaseSectionEdit.getText().toString());
        edit1.putString("etsneutral", neutralSectionEdit
                .getText().toString());
        edit1.putString("etnphase",
                phaseCountEdit.getText().toString());
        edit1.putString("etnneutral",
                neutralCountEdit.getText().toString());
        // apply commits to memory at once and writes to disk in the background, so pausing doesn't
        // wait on storage.
        edit1.apply();
    }
}
