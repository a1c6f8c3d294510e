/*
 * Computes the resistivity and conductivity of a conductor from resistance, cross-section and
 * length, each with a unit chosen in its own spinner, and shows the two results or an input error.
 * onActivityCreated binds the views and attaches listeners. onStart restores the saved inputs and
 * unit positions and runs a forced calculation. After that, every text or spinner change calls
 * calculate, gated by the inherited edited flag. onPause saves the current inputs and unit
 * positions to shared preferences. The more button turns the current state into an HTML report and
 * shows it in a CommentFragment, either in the same screen on three-pane layouts or through
 * MainCalcActivity otherwise.
 */
package buba.electric.mobileelectrician.voltagedrop;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Registers itself as the TextWatcher of all three input fields, so any edit in any field goes
 * through onTextChanged.
 */
public class ResistivityFragment extends ElectricKeyboardFragment implements TextWatcher {

    private Button moreButton;
    private ElMyEdit resistanceEdit = null;
    private ElMyEdit sectionEdit = null;
    private ElMyEdit lengthEdit = null;
    private TextView secWireLabel = null;
    private ElMySpinner edrSpinner = null;
    private ElMySpinner edsSpinner = null;
    private ElMySpinner edlSpinner = null;

    private InputError errorBar;
    private TextView resultText = null;
    private TextView condText = null;

    /**
     * Performs the unit-aware resistivity computation from the three values and the three spinner
     * positions.
     */
    private NumberFormatter calculator = new NumberFormatter();
    /**
     * Holds the inputs between sessions under the keys edr, eds and edl (spinner positions) and
     * ros, ror and rol (section, resistance and length text).
     */
    private SharedPreferences prefs65;
    /**
     * Set from a resource boolean; it decides whether the report opens as an in-place fragment or
     * in a separate activity.
     */
    private boolean hasThreePanes = false;

    /**
     * Производит расчет удельного сопротивления и проводимости
     *
     * @param toCalculate - выполнять ли расчет
     */
    private void calculate(boolean toCalculate) {

        // When false, nothing is touched, so the previous result or error state stays on screen.
        if (toCalculate) {
            int edrPos = edrSpinner.getSelectedItemPosition();
            int edsPos = edsSpinner.getSelectedItemPosition();
            int edlPos = edlSpinner.getSelectedItemPosition();
            double resistance;
            double section;
            double length;
            // Any unparsable field, such as an empty string, ends the calculation in the error
            // state.
            try {
                resistance = Double.parseDouble(resistanceEdit.getText().toString());
                section = Double.parseDouble(sectionEdit.getText().toString());
                length = Double.parseDouble(lengthEdit.getText().toString());
            } catch (Exception e) {
                getClipboardText();
                return;
            }
            // A zero in any of the three inputs shows the error instead of a result, which also
            // avoids computing a reciprocal from those values.
            if (resistance == 0 || section == 0 || length == 0) {
                getClipboardText();
            } else {
                // The spinner positions are passed as they are, so the order of items in each unit
                // array must match what conductorResistance expects.
                double result = calculator.conductorResistance(section, resistance, length, edsPos, edrPos, edlPos);
                resultText.setText(NumberFormatter.formatValue(result, 4)
                        .concat(" ")
                        .concat(getResources()
                                .getString(R.string.resist_res_ed)));
                // Conductivity is the plain reciprocal of the displayed resistivity; for example,
                // a result of 0.0175 gives about 57.14 before formatting to four places.
                condText.setText(NumberFormatter.formatValue(1.0 / result, 4)
                        .concat(" ")
                        .concat(getResources()
                                .getString(R.string.resist_cond_ed)));
                // Hides the error bar, shows the result and re-enables the report button,
                // reversing what getClipboardText does.
                errorBar.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            }
        }
    }

    /*Отчет для CommentFragment*/
    private String buildReport() {
        // Builds table rows from the texts currently shown on screen, so the report reflects the
        // last successful calculation, or empty cells if the error state is showing.
        String commonResPart = "<tr><td>" + getResources()
                .getString(R.string.resist_res_label) + "</td><td style ='width:35%;'>" +
                resultText.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources()
                .getString(R.string.resist_cond_label) + "</td><td style ='width:35%;'>" +
                condText.getText().toString() + "</td></tr>";
        // Each input row pairs the raw field text with the selected unit label from its spinner.
        String resultP2 = sectionEdit.getText().toString() + " " + edsSpinner.getSelectedItem().toString();
        String specResPart = "<tr><td>" + getResources()
                .getString(R.string.section_label) + "</td><td style ='width:35%;'>" +
                resultP2 + "</td></tr>";
        String resultP1 = resistanceEdit.getText().toString() + " " + edrSpinner.getSelectedItem().toString();
        String commonDataPart = "<tr><td>" + getResources()
                .getString(R.string.res_label) + "</td><td style ='width:35%;'>" +
                resultP1 + "</td></tr>";
        String resultP3 = lengthEdit.getText().toString() + " " + edlSpinner.getSelectedItem().toString();
        String specDataPart = "<tr><td>" + getResources()
                .getString(R.string.length_label) + "</td><td style ='width:35%;'>" +
                resultP3 + "</td></tr>";

        // The CSS returned by loadReportText is inlined into the style element of the page.
        String styles = loadReportText();
        // The report is stamped with the current time, formatted in the default locale.
        String timestamp = DateFormat.getDateTimeInstance()
                .format(Calendar.getInstance()
                        .getTime());

        return "<!doctype html>" +
                ((ViewCompat.getLayoutDirection(getView())==1)?("<HTML dir='rtl'>"):(""))+
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'>"+
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" +
                styles + "</style></head><body>" +
                "<div class='content'><p align='center'>" + getResources()
                .getString(R.string.resist_formlabel) + "</p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>ρ = R * (S / L)<br/>σ = 1 / ρ</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources()
                .getString(R.string.res_calc_label) + "</th></tr>" +
                commonResPart +
                "</table><p></p><table width=100%><tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_data_label) + "</th></tr>" +
                specResPart +
                commonDataPart +
                specDataPart +
                "</table><p align = 'right'>"+timestamp+"</p>" +
                "</div></body></html>";

    }

    /**
     * Left empty because all reaction to edits happens in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Очищает поля результата и показывает ошибку ввода
     */
    private void getClipboardText() {
        // Shared error path for bad input, the clear button and empty text: it blanks both
        // results, shows the error bar and disables the report button.
        resultText.setText("");
        resultText.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        condText.setText("");
        moreButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the base keyboard fragment which layout to inflate.
        layoutId = R.layout.calc_resistivity;
        // Opens the private preferences file in onCreate so that it is ready before onStart reads
        // it and onPause writes it.
        prefs65 = getActivity().getSharedPreferences(getString(R.string.rosave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Defaults apply on first run: resistance unit position 4, section and length position 0.
        edrSpinner.setSelection(prefs65.getInt("edr", 4));
        edsSpinner.setSelection(prefs65.getInt("eds", 0));
        edlSpinner.setSelection(prefs65.getInt("edl", 0));
        // Each setText fires onTextChanged, so these lines can already run calculate, depending on
        // edited.
        sectionEdit.setText(prefs65.getString("ros", ""));
        resistanceEdit.setText(prefs65.getString("ror", ""));
        lengthEdit.setText(prefs65.getString("rol", ""));
        sectionEdit.requestFocus();
        // Forces one calculation with the restored values, regardless of edited, so a saved state
        // shows its result at once.
        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here, before the click listener that branches on it is created.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        assert getView() != null;

        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Enabled at first, but onStart's calculation disables it again if the inputs are not
        // valid.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On three-pane layouts the report replaces the calculation fragment in the same
                // activity.
                if (hasThreePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReport());
                    args.putString("app", getResources().getString(R.string.resist_formlabel));
                    commentFragment.setArguments(args);

                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.calculation_fragment, commentFragment);
                    // Adding the transaction to the back stack lets Back return from the report to
                    // the calculator.
                    transaction.addToBackStack((String) null);
                    transaction.commit();

                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    // Both branches pass the report HTML under "datacalc" and the title under
                    // "app"; the activity also gets "catIndex" 41.
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", getResources().getString(R.string.resist_formlabel));
                    startActivity(intent);
                }
            }
        });

        Button clearButton = (Button) getView().findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets edited first, so the spinner change and text changes below do not
                // recalculate on the old flag.
                edited = false;
                resistanceEdit.setText("");
                sectionEdit.setText("");
                lengthEdit.setText("");
                // Only the resistance unit goes back to its default of 4; the section and length
                // units keep their current positions.
                edrSpinner.setSelection(4);
                sectionEdit.requestFocus();
                // Forces the error state, since text clears that end in "" already take that path
                // but spinner callbacks may not.
                getClipboardText();
            }
        });

        // These view lookups run before any click can occur, so the click listeners above can use
        // them.
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        resultText = (TextView) getView().findViewById(R.id.ro_resistivity);
        condText = (TextView) getView().findViewById(R.id.ro_cond);
        secWireLabel = (TextView) getView().findViewById(R.id.tv_ro_secwire);

        edrSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ro_edr);
        ArrayAdapter<String> edrSpinnerAdapter = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.acomhs_edR));
        edrSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edrSpinner.setAdapter(edrSpinnerAdapter);
        // Uses the base fragment's consumeTouchListener on each spinner; with the edit fields it
        // is set up together with the custom keyboard.
        edrSpinner.setOnTouchListener(consumeTouchListener);
        // Applied before the listener is attached; onStart later overrides it with the saved
        // position.
        edrSpinner.setSelection(4);
        edrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        edsSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ro_edsec);
        ArrayAdapter<String> edsSpinnerAdapter = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.ed_sec_wire));
        edsSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edsSpinner.setAdapter(edsSpinnerAdapter);
        edsSpinner.setOnTouchListener(consumeTouchListener);
        edsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                // Position 1 of the section-unit array is a diameter unit, so the field label
                // switches to "diameter"; any other position shows "section".
                if (selectedItemPosition == 1) {
                    secWireLabel.setText(getResources().getString(R.string.diametr_label));
                } else {
                    secWireLabel.setText(getResources().getString(R.string.section_label));
                }
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        edlSpinner = (ElMySpinner) getView().findViewById(R.id.spin_ro_edl);
        ArrayAdapter<String> edlSpinnerAdapter = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.ed_l_wire));
        edlSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edlSpinner.setAdapter(edlSpinnerAdapter);
        edlSpinner.setOnTouchListener(consumeTouchListener);
        edlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        resistanceEdit = (ElMyEdit) getView().findViewById(R.id.et_ro_r);
        sectionEdit = (ElMyEdit) getView().findViewById(R.id.et_ro_sec);
        lengthEdit = (ElMyEdit) getView().findViewById(R.id.et_ro_l);

        // TYPE_NULL stops the system soft keyboard, so input comes only through the touch and
        // focus listeners attached below.
        resistanceEdit.setInputType(InputType.TYPE_NULL);
        resistanceEdit.setOnTouchListener(keyTouchListener);
        resistanceEdit.setOnFocusChangeListener(focusListener);
        resistanceEdit.addTextChangedListener(this);

        sectionEdit.setInputType(InputType.TYPE_NULL);
        sectionEdit.setOnTouchListener(keyTouchListener);
        sectionEdit.setOnFocusChangeListener(focusListener);
        sectionEdit.addTextChangedListener(this);

        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        lengthEdit.addTextChangedListener(this);

        // Each field gets its own DecimalInputFilter2 instance to limit what can be typed.
        resistanceEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        sectionEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A lone "." cannot be parsed, so it is handled like an empty field; for example, "."
        // shows the error while "0.5" proceeds to calculate(edited).
        if (!("".equals(s.toString()) || ".".equals(s.toString()))) {
            calculate(edited);
        } else {
            getClipboardText();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Resets edited so that the restore in onStart does not count as a user edit.
        edited = false;
        SharedPreferences.Editor ed = prefs65.edit();
        ed.putInt("edr", edrSpinner.getSelectedItemPosition());
        ed.putInt("eds", edsSpinner.getSelectedItemPosition());
        ed.putInt("edl", edlSpinner.getSelectedItemPosition());
        ed.putString("ros", sectionEdit.getText().toString());
        ed.putString("ror", resistanceEdit.getText().toString());
        ed.putString("rol", lengthEdit.getText().toString());
        // apply() writes the preferences asynchronously, so onPause does not block on disk.
        ed.apply();
    }
}
