/*
 * Computes a current value from supply voltage, line length, conductor material and phase and
 * neutral cross-sections, shows it, and can export the inputs and result as an HTML report.
 * onActivityCreated binds the views and attaches listeners; every text change, spinner pick, radio
 * click or checkbox click funnels into calculate. calculate reads all inputs, converts their
 * units, passes them to the NumberFormatter helper, and on bad input falls back to
 * getClipboardText, which shows the error bar instead of a result. The inherited edited flag gates
 * calculation: onPause and the Clear button set it false, while setCustomMode and onResume call
 * calculate(true) to force a run. onPause writes every input to savedPrefs, and onResume restores
 * them in an order that keeps section indexes valid for the list currently shown.
 */
package buba.electric.mobileelectrician.cableloss;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
 * Serves as the TextWatcher for the length, voltage and custom phase fields; the custom neutral
 * field gets its own anonymous watcher in onActivityCreated.
 */
public class ShortCircuitFragment extends ElectricKeyboardFragment implements TextWatcher {
    /**
     * Exactly one of these is checked at a time. lengthRadio selects the single-section method.
     * formulaRadio selects the phase-to-neutral ratio method and also enables the neutral inputs.
     */
    private RadioButton lengthRadio, formulaRadio;
    /**
     * Shared by the voltage, length, material, phase-section and neutral-section spinners, so any
     * of them changing reruns calculate under the current edited flag.
     */
    public AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            calculate(edited);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * defaultPrefs is read only for checkbox_vsd_preference. savedPrefs holds this screen's inputs
     * under short keys, written in onPause and read back in onResume.
     */
    private SharedPreferences defaultPrefs, savedPrefs;
    /**
     * Kept as fields so refreshSections and refreshSection0 can clear and refill the spinner lists
     * in place without replacing the adapters.
     */
    private ArrayAdapter<String> sectionAdapter = null, section0Adapter = null;
    private ElMyEdit lengthEdit = null, voltageEdit = null, customPhaseEdit = null, customNeutralEdit = null;
    private ElMySpinner phaseSpinner = null, neutralSpinner = null;
    private CheckBox customCheckBox = null;
    private ElMySpinner sectionSpinner = null, section0Spinner = null, materialSpinner = null,
            wireSpinner = null, wireSpinner0 = null, voltageSpinner = null, lengthSpinner = null;
    private TextView resultText;
    private LinearLayout formulaRowsLayout, customRowsLayout, wireLayout, customLayout;
    /**
     * Source of the section lists; a section spinner position is used directly as an index into
     * standardSections or impedanceRes.
     */
    private WireTable wireTable = new WireTable();
    private NumberFormatter calculator = new NumberFormatter();
    /**
     * Set from the has_three_panes resource; the More button uses it to choose between an in-place
     * CommentFragment and a new activity.
     */
    private boolean threePanes = false;
    private Button moreButton;
    private InputError errorBar;

    /**
     * Rebuilds the phase section list for the unit chosen in wireSpinner: item 0 gives metric
     * areas with their diameters, any other item gives the sizeLabelsC labels with their
     * millimetre text. The work is done only when the flag is true; wireSpinner passes the edited
     * flag and onResume passes true.
     */
    private void refreshSections(int item, boolean isAwg) {
        if (isAwg) {
            int tPos = sectionSpinner.getSelectedItemPosition();
            switch (item) {
                case 0:
                    double[] tDoubles = wireTable.standardSections;
                    // The list is refilled only when the adapter already holds entries; an empty
                    // adapter is left empty.
                    if (sectionAdapter.getCount() != 0) {
                        sectionAdapter.clear();
                        for (double tDouble : tDoubles)
                            sectionAdapter.add(tDouble + " mm\u00B2 | " + NumberFormatter.formatValue(calculator.diameterFromArea(tDouble), 2) + " mm");
                        // If the old position came from a longer list, the spinner is moved to the
                        // last metric entry so that calculate never indexes past the end of
                        // standardSections.
                        if (tPos > wireTable.standardSections.length - 1)
                            sectionSpinner.setSelection(wireTable.standardSections.length - 1);
                    }
                    break;
                default:
                    // The label list has no matching clamp, so the old position is kept as it is.
                    String[] tStrings = wireTable.sizeLabelsC;
                    if (sectionAdapter.getCount() != 0) {
                        sectionAdapter.clear();
                        for (String tString : tStrings)
                            sectionAdapter.add(tString + calculator.awgToMillimeters(tString));
                    }
                    break;
            }
            // Recalculates only inside the flagged branch, so a call with false changes neither
            // the list nor the result.
            calculate(edited);
        }
    }

    /**
     * Switches between picking sections from the wire lists and typing them. The custom phase
     * field is enabled whenever custom mode is shown. The custom neutral field is enabled only in
     * formula mode, because in length mode calculate copies the phase section into the neutral.
     */
    private void setCustomMode(boolean showLayout) {
        if (showLayout) {
            wireLayout.setVisibility(View.GONE);
            customLayout.setVisibility(View.VISIBLE);
            if (formulaRadio.isChecked()) {
                customNeutralEdit.setFocusable(true);
                customNeutralEdit.setEnabled(true);
                customNeutralEdit.setFocusableInTouchMode(true);
            }
            customPhaseEdit.setFocusable(true);
            customPhaseEdit.setEnabled(true);
            customPhaseEdit.setFocusableInTouchMode(true);
        } else {
            wireLayout.setVisibility(View.VISIBLE);
            customLayout.setVisibility(View.GONE);
            customNeutralEdit.setFocusable(false);
            customNeutralEdit.setEnabled(false);
            customNeutralEdit.setFocusableInTouchMode(false);
            customPhaseEdit.setFocusable(false);
            customPhaseEdit.setEnabled(false);
            customPhaseEdit.setFocusableInTouchMode(false);
        }
        // Passes true rather than edited, so toggling custom mode always recalculates, even right
        // after Clear or onPause has reset the flag.
        calculate(true);
    }

    /**
     * Builds a self-contained HTML page: a heading, the formula text for the chosen method, a
     * result table, and an input table. The result is copied from resultText exactly as displayed,
     * so after an error the result cell is empty.
     */
    private String buildReport() {
        String resultData, lengthData, sectionData, section0Data, wireMatData, vData, kzMethod, kzFormula;
        resultData = "<tr><td>" + getResources().getString(R.string.kz_res) + "</td><td style ='width:40%;'>" + resultText.getText().toString() + "</td></tr>";
        wireMatData = materialSpinner.getSelectedItem().toString();
        vData = voltageEdit.getText().toString() + " " + voltageSpinner.getSelectedItem().toString();
        sectionData = sectionSpinner.getSelectedItem().toString();
        section0Data = section0Spinner.getSelectedItem().toString();
        lengthData = lengthEdit.getText().toString() + " " + lengthSpinner.getSelectedItem().toString();
        wireMatData = "<tr><td>" + getResources().getString(R.string.material_label) + "</td><td style ='width:40%;'>" + wireMatData + "</td></tr>";
        vData = "<tr><td>" + getResources().getString(R.string.voltage_label) + "</td><td style ='width:40%;'>" + vData + "</td></tr>";
        sectionData = "<tr><td>" + getResources().getString(R.string.kz_secf) + "</td><td style ='width:40%;'>" + sectionData + "</td></tr>";
        section0Data = "<tr><td>" + getResources().getString(R.string.kz_sec0) + "</td><td style ='width:40%;'>" + section0Data + "</td></tr>";
        lengthData = "<tr><td>" + getResources().getString(R.string.length_label) + "</td><td style ='width:40%;'>" + lengthData + "</td></tr>";
        kzMethod = "<tr><td colspan = 2  align='center'>" + formulaRadio.getText().toString() + "</td></tr>";
        // для своего сечения
        if (customCheckBox.isChecked()) {
            // In custom mode the phase and neutral rows show the typed value plus the unit spinner
            // text instead of the section spinner entries.
            sectionData = customPhaseEdit.getText().toString() + " " + phaseSpinner.getSelectedItem().toString();
            sectionData = "<tr><td>" + getResources().getString(R.string.kz_secf) + "</td><td style ='width:40%;'>" + sectionData + "</td></tr>";
            section0Data = customNeutralEdit.getText().toString() + " " + neutralSpinner.getSelectedItem().toString();
            section0Data = "<tr><td>" + getResources().getString(R.string.kz_sec0) + "</td><td style ='width:40%;'>" + section0Data + "</td></tr>";
        }
        // The single-section method shows the formula with a factor of 2 in place of (1 + m), and
        // repeats the phase row as the neutral row because that method uses only one section.
        if (lengthRadio.isChecked()) {
            kzFormula = "<p dir = 'ltr' style ='padding-left:8px;'>I = 0.8 * U / (1.5 * \u03c1 * 2 * L / S )</p>";
            kzMethod = "<tr><td colspan = 2 style ='padding-left:8px;'>" + lengthRadio.getText().toString() + "</td></tr>";
            section0Data = sectionData;
        } else {
            kzFormula = "<p dir = 'ltr' style ='padding-left:8px;'>I = 0.8 * U / (1.5 * \u03c1 * (1 + m) * L / S )</p>";
        }
        // Stylesheet text supplied by the base class, embedded inline in the page's style element.
        String tStyle = loadReportText();
        // build report
        return "<!doctype html>" + (android.support.v4.view.ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") + "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + tStyle + "</style>" +
                "</head><body><div class='content'><p align='center'><i>" + getResources().getString(R.string.kz_name) + "</i></p>" + kzFormula +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + resultData + "</table>" +
                "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                kzMethod + wireMatData + vData + sectionData + section0Data + lengthData +
                "</table><p align = 'right'>" + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()) + "</p></div></body></html>";
    }

    /**
     * Puts the screen into its error state: the result is cleared and hidden, the error bar is
     * shown and handed to the base class, and the More button is disabled so no report can be
     * built from a stale result.
     */
    private void getClipboardText() {
        resultText.setText("");
        resultText.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    /**
     * Counterpart of refreshSections for the neutral list, driven by wireSpinner0 and writing into
     * section0Adapter and section0Spinner with the same refill, clamp and recalculate rules.
     */
    private void refreshSection0(int item, boolean isAwg) {
        if (isAwg) {
            int tPos = section0Spinner.getSelectedItemPosition();
            switch (item) {
                case 0:
                    double[] tDoubles = wireTable.standardSections;
                    if (section0Adapter.getCount() != 0) {
                        section0Adapter.clear();
                        for (double tDouble : tDoubles)
                            section0Adapter.add(tDouble + " mm\u00B2 | " + NumberFormatter.formatValue(calculator.diameterFromArea(tDouble), 2) + " mm");
                        if (tPos > wireTable.standardSections.length - 1)
                            section0Spinner.setSelection(wireTable.standardSections.length - 1);
                    }
                    break;
                default:
                    String[] tStrings = wireTable.sizeLabelsC;
                    if (section0Adapter.getCount() != 0) {
                        section0Adapter.clear();
                        for (String tString : tStrings)
                            section0Adapter.add(tString + calculator.awgToMillimeters(tString));
                    }
                    break;
            }
            calculate(edited);
        }
    }

    /**
     * Does nothing unless edited is true. It picks sections from the tables or from the custom
     * fields, parses length and voltage, rejects zero or unparseable values through
     * getClipboardText, scales units, and shows the value returned by derateCurrent.
     */
    private void calculate(boolean edited) {
        if (edited) {
            // The 0.5 defaults remain only where a section is never read: s0 in length mode, where
            // the ratio is not used, and both values in custom mode until they are parsed.
            double s = 0.5, s0 = 0.5, l = 0, u = 0;
            // Position 0 means the metric list, so the section value is taken from
            // standardSections; any other position takes impedanceRes at the same index.
            int cXSection = wireSpinner.getSelectedItemPosition(); // mm2 or AWG?
            int cXSection0 = wireSpinner0.getSelectedItemPosition(); // mm2 or AWG?
            int i = sectionSpinner.getSelectedItemPosition();
            int i0 = section0Spinner.getSelectedItemPosition();
            if (!customCheckBox.isChecked()) {
                s = (cXSection == 0) ? wireTable.standardSections[i] : wireTable.impedanceRes[i];
                // The neutral section is looked up only in formula mode; length mode leaves s0
                // unused.
                if (formulaRadio.isChecked()) {
                    s0 = ((cXSection0 == 0) ? wireTable.standardSections[i0] : wireTable.impedanceRes[i0]);
                }
            }
            int cMaterialType = materialSpinner.getSelectedItemPosition();

            try {
                // parseDouble throws on empty or malformed text, such as an empty length field,
                // and the catch below turns that into the error state.
                l = Double.parseDouble(lengthEdit.getText().toString().trim());
                u = Double.parseDouble(voltageEdit.getText().toString().trim());
                if (customCheckBox.isChecked()) {
                    s = Double.parseDouble(customPhaseEdit.getText().toString().trim());
                    // The neutral field is enabled only in custom mode combined with formula mode,
                    // so this branch alone parses a separate neutral section.
                    if (customNeutralEdit.isEnabled())
                        s0 = Double.parseDouble(customNeutralEdit.getText().toString().trim());
                    if (customNeutralEdit.isEnabled()) {
                        // Rejecting zero before the unit conversion keeps s / s0 below from
                        // dividing by zero.
                        if (s == 0 || s0 == 0) {
                            getClipboardText();
                            return;
                        }
                        // Unit spinner position 0 leaves the value as an area, position 1 treats
                        // it as a diameter and converts it to an area, and position 2 scales it by
                        // 0.5067, so a typed 2 becomes 1.0134.
                        switch (phaseSpinner.getSelectedItemPosition()) {
                            case 1:
                                s = calculator.areaFromDiameter(s);
                                break;
                            case 2:
                                s = 0.5067 * s;
                                break;
                        }
                        switch (neutralSpinner.getSelectedItemPosition()) {
                            case 1:
                                s0 = calculator.areaFromDiameter(s0);
                                break;
                            case 2:
                                s0 = 0.5067 * s0;
                                break;
                        }
                    } else {
                        // With the neutral field disabled, only the phase section is checked and
                        // converted; the neutral then takes the same value.
                        if (s == 0) {
                            getClipboardText();
                            return;
                        }
                        switch (phaseSpinner.getSelectedItemPosition()) {
                            case 1:
                                s = calculator.areaFromDiameter(s);
                                break;
                            case 2:
                                s = 0.5067 * s;
                                break;
                        }
                        // Makes s / s0 equal 1, matching the single-section method.
                        s0 = s;
                    }
                }
                // A zero length or voltage gives no meaningful result, so it is shown as an error
                // rather than passed on.
                if (l == 0 || u == 0) {
                    getClipboardText();
                    return;
                }
            } catch (Exception ignored) {
                // Catches any parse failure from the fields above; the error bar replaces the
                // result and calculation stops.
                getClipboardText();
                return;
            }

            // Length unit position 1 scales by 0.3048 before the call, for example 100 becomes
            // 30.48.
            if (lengthSpinner.getSelectedItemPosition() == 1)
                l = 0.3048 * l;
            // Voltage unit position 1 multiplies by 1000, for example 0.4 becomes 400.
            if (voltageSpinner.getSelectedItemPosition() == 1)
                u = 1000 * u;
            double tr, i_kz;
            // Fixed at 20 and passed as the last argument to derateCurrent.
            tr = 20;
            // For example, a phase section of 10 and a neutral section of 16 give 0.625. In length
            // mode the ratio is computed but not used.
            double m_p0 = s / s0;

            // Formula mode passes the phase-to-neutral ratio, while length mode passes 1 in its
            // place.
            if (formulaRadio.isChecked())
                i_kz = calculator.derateCurrent(u, s, m_p0, cMaterialType, l, tr);
            else
                i_kz = calculator.derateCurrent(u, s, 1, cMaterialType, l, tr);
            // Formats the value to two decimals with the current unit label, then swaps the error
            // bar for the result and re-enables the report button.
            resultText.setText(calculator.formatWithUnit(i_kz, getResources().getString(R.string.om_label_I), 2));
            errorBar.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    /**
     * Sets the layout resource for the base class and opens both preference stores; the named
     * store uses mode 0, which is private to the app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.other_calc_kz;

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        savedPrefs = getActivity().getSharedPreferences(getString(R.string.kzsave_name), 0);

    }

    /**
     * Only onTextChanged reacts to edits; the other two TextWatcher callbacks are required by the
     * interface and left empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
    }

    /**
     * Restores every input saved in onPause, then forces one calculation.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Replaces the helper with a fresh instance each time the fragment resumes.
        calculator = new NumberFormatter();
        // The unit is selected first and the list is rebuilt with a forced true, and only then is
        // the saved index applied, so that index refers to the list it was saved from.
        wireSpinner.setSelection(savedPrefs.getInt("edsec", 0));
        refreshSections(savedPrefs.getInt("edsec", 0), true);
        sectionSpinner.setSelection(savedPrefs.getInt("sec", 0));

        wireSpinner0.setSelection(savedPrefs.getInt("edsec1", 0));
        refreshSection0(savedPrefs.getInt("edsec1", 0), true);
        section0Spinner.setSelection(savedPrefs.getInt("sec1", 0));

        voltageSpinner.setSelection(savedPrefs.getInt("edv", 0));
        materialSpinner.setSelection(savedPrefs.getInt("mat", 0));

        lengthSpinner.setSelection(savedPrefs.getInt("edl", 0));
        // Setting these texts fires the watchers, which recalculate only if edited is already
        // true; the forced calculate at the end covers the case where it is not.
        voltageEdit.setText(savedPrefs.getString("u", ""));
        customPhaseEdit.setText(savedPrefs.getString("ph", ""));
        customNeutralEdit.setText(savedPrefs.getString("n", ""));
        lengthEdit.setText(savedPrefs.getString("len", ""));

        phaseSpinner.setSelection(savedPrefs.getInt("edPh", 0));
        neutralSpinner.setSelection(savedPrefs.getInt("edN", 0));

        // The checkbox and custom mode are restored together so the visible layout matches the
        // saved state.
        boolean showCustom = savedPrefs.getBoolean("custom", false);
        customCheckBox.setChecked(showCustom);
        setCustomMode(showCustom);

        // Defaults to the length method when nothing has been saved. The formula rows are shown
        // only for the formula method.
        formulaRadio.setChecked(savedPrefs.getBoolean("rbf", false));
        lengthRadio.setChecked(savedPrefs.getBoolean("rbl", true));
        if (formulaRadio.isChecked()) {
            formulaRowsLayout.setVisibility(View.VISIBLE);
            customRowsLayout.setVisibility(View.VISIBLE);
        } else {
            formulaRowsLayout.setVisibility(View.GONE);
            customRowsLayout.setVisibility(View.GONE);
        }

        voltageEdit.requestFocus();
        // Forced run so the restored inputs produce a result, or the error bar, regardless of the
        // edited flag.
        calculate(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Decides whether the report opens in-place in three-pane layouts or in a new activity.
        if (getResources().getBoolean(R.bool.has_three_panes))
            threePanes = true;
        assert getView() != null;
        Button tButton = getView().findViewById(R.id.button_clear);
        tButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing edited first stops the spinner resets below from recalculating.
                // setCustomMode then forces a run that fails on the empty fields and shows the
                // error state. Clear does not reset the length unit, the wire unit spinners, the
                // phase and neutral unit spinners, or the method radios.
                ShortCircuitFragment.this.edited = false;
                lengthEdit.setText("");
                voltageEdit.setText("");
                customPhaseEdit.setText("");
                customNeutralEdit.setText("");
                customNeutralEdit.setFocusable(false);
                customNeutralEdit.setEnabled(false);
                customNeutralEdit.setFocusableInTouchMode(false);
                customPhaseEdit.setFocusable(false);
                customPhaseEdit.setEnabled(false);
                customPhaseEdit.setFocusableInTouchMode(false);
                sectionSpinner.setSelection(0);
                voltageSpinner.setSelection(0);
                section0Spinner.setSelection(0);
                materialSpinner.setSelection(0);
                voltageEdit.requestFocus();
                setCustomMode(false);
                customCheckBox.setChecked(false);
                getClipboardText();
            }
        });
        // Enabled here, then disabled by getClipboardText and re-enabled by calculate, so it is
        // usable only while a result is shown.
        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three-pane layouts swap a CommentFragment into R.id.calculation_fragment, with
                // the report under the key datacalc and the title under app.
                if (threePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("datacalc", buildReport());
                    bundle.putString("app", getResources().getString(R.string.kz_name));
                    commentFragment.setArguments(bundle);
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.calculation_fragment, commentFragment);
                    // Adding the transaction to the back stack lets Back return to this
                    // calculator.
                    fragmentTransaction.addToBackStack((String) null);
                    fragmentTransaction.commit();
                } else {
                    // Other layouts start MainCalcActivity with catIndex 41 and the same datacalc
                    // and app extras.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", getResources().getString(R.string.kz_name));
                    startActivity(intent);
                }
            }
        });

        errorBar = getView().findViewById(R.id.errBar);
        formulaRowsLayout = getView().findViewById(R.id.trs0);
        customRowsLayout = getView().findViewById(R.id.trcustom0);
        wireLayout = getView().findViewById(R.id.ll_wire);
        customLayout = getView().findViewById(R.id.ll_custom);
        resultText = getView().findViewById(R.id.tv_kz_res);

        lengthEdit = getView().findViewById(R.id.et_kz_l);
        // TYPE_NULL keeps the system soft keyboard from opening; input arrives through the base
        // class touch and focus listeners.
        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        lengthEdit.addTextChangedListener(this);
        voltageEdit = getView().findViewById(R.id.et_kz_u);
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.addTextChangedListener(this);

        customPhaseEdit = getView().findViewById(R.id.et_custom_ph);
        customPhaseEdit.setInputType(InputType.TYPE_NULL);
        customPhaseEdit.setOnTouchListener(keyTouchListener);
        customPhaseEdit.setOnFocusChangeListener(focusListener);
        customPhaseEdit.addTextChangedListener(this);
        // The custom phase field starts disabled, and setCustomMode enables it when custom mode is
        // switched on.
        customPhaseEdit.setFocusable(false);
        customPhaseEdit.setEnabled(false);
        customPhaseEdit.setFocusableInTouchMode(false);
        customNeutralEdit = getView().findViewById(R.id.et_custom_n);
        customNeutralEdit.setInputType(InputType.TYPE_NULL);
        customNeutralEdit.setOnTouchListener(keyTouchListener);
        customNeutralEdit.setOnFocusChangeListener(focusListener);
        // Unlike the shared onTextChanged, this watcher does not treat empty or "." text itself;
        // it always calls calculate, which shows the error state if the enabled field cannot be
        // parsed.
        customNeutralEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculate(edited);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lengthRadio = getView().findViewById(R.id.kzrbl);
        // The base class touch listener is attached to the radios and to every spinner.
        lengthRadio.setOnTouchListener(consumeTouchListener);
        formulaRadio = getView().findViewById(R.id.kzrbf);
        formulaRadio.setOnTouchListener(consumeTouchListener);

        formulaRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each radio handler checks its own button and unchecks the other, shows or hides
                // the formula and custom neutral rows, toggles the neutral field, and
                // recalculates.
                formulaRadio.setChecked(true);
                lengthRadio.setChecked(false);
                formulaRowsLayout.setVisibility(View.VISIBLE);
                customRowsLayout.setVisibility(View.VISIBLE);
                customNeutralEdit.setFocusable(true);
                customNeutralEdit.setEnabled(true);
                customNeutralEdit.setFocusableInTouchMode(true);
                calculate(edited);
            }
        });

        lengthRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lengthRadio.setChecked(true);
                formulaRadio.setChecked(false);
                formulaRowsLayout.setVisibility(View.GONE);
                customRowsLayout.setVisibility(View.GONE);
                // Disabling the neutral field routes calculate into the branch that copies the
                // phase section into s0.
                customNeutralEdit.setFocusable(false);
                customNeutralEdit.setEnabled(false);
                customNeutralEdit.setFocusableInTouchMode(false);
                calculate(edited);
            }
        });

        // Phase and neutral unit spinners share the ed_sec_wire entries, and their positions 0, 1
        // and 2 select the conversions in calculate.
        phaseSpinner = getView().findViewById(R.id.ed_kz_ph);
        ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_sec_wire));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        phaseSpinner.setAdapter(adapter);
        phaseSpinner.setOnTouchListener(consumeTouchListener);
        phaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        neutralSpinner = getView().findViewById(R.id.ed_kz_n);
        adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_sec_wire));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        neutralSpinner.setAdapter(adapter);
        neutralSpinner.setOnTouchListener(consumeTouchListener);
        neutralSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Choosing metric or AWG for either conductor rebuilds that conductor's section list
        // through refreshSections or refreshSection0, and that happens only when edited is true.
        wireSpinner = getView().findViewById(R.id.spin_ed_kzwire);
        adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_seckz_wire));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        wireSpinner.setAdapter(adapter);
        wireSpinner.setOnTouchListener(consumeTouchListener);
        wireSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                refreshSections(position, edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        wireSpinner0 = getView().findViewById(R.id.spin_ed_kzwire0);
        adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_seckz_wire));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        wireSpinner0.setAdapter(adapter);
        wireSpinner0.setOnTouchListener(consumeTouchListener);
        wireSpinner0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                refreshSection0(position, edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Voltage, length and material changes all go through the shared itemSelectedListener.
        voltageSpinner = getView().findViewById(R.id.spinkz_ed_v);
        adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_seckz_v));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        voltageSpinner.setAdapter(adapter);
        voltageSpinner.setOnItemSelectedListener(itemSelectedListener);
        voltageSpinner.setOnTouchListener(consumeTouchListener);
        lengthSpinner = getView().findViewById(R.id.spinkz_ed_l);
        adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_seckz_l));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        lengthSpinner.setAdapter(adapter);
        lengthSpinner.setOnItemSelectedListener(itemSelectedListener);
        lengthSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner = getView().findViewById(R.id.spin_kz_mat);
        adapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.wire_select_mat));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(adapter);
        materialSpinner.setOnItemSelectedListener(itemSelectedListener);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        /**фаза*/
        ArrayList<String> wireSectionsArray = new ArrayList<>();
        // The initial phase list uses AWG labels only when checkbox_vsd_preference is on and the
        // saved phase unit is not 0; otherwise it lists metric sections.
        if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
            if (savedPrefs.getInt("edsec", 0) == 0) {
                for (int i = 0; i < wireTable.standardSections.length; i++)
                    wireSectionsArray.add(wireTable.standardSections[i] + " mm\u00B2 / (" + NumberFormatter.formatValue(calculator.diameterFromArea(wireTable.standardSections[i]), 2) + " mm)");
            } else {
                for (int i = 0; i < wireTable.sizeLabelsC.length; i++) {
                    wireSectionsArray.add(wireTable.sizeLabelsC[i] + calculator.awgToMillimeters(wireTable.sizeLabelsC[i]));
                }
            }
        } else {
            for (int i = 0; i < wireTable.standardSections.length; i++)
                wireSectionsArray.add(wireTable.standardSections[i] + " mm\u00B2 / (" + NumberFormatter.formatValue(calculator.diameterFromArea(wireTable.standardSections[i]), 2) + " mm)");
        }
        sectionSpinner = getView().findViewById(R.id.spin_kz_secf);
        sectionAdapter = new StringArrayAdapter(getActivity(), wireSectionsArray);
        sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setAdapter(sectionAdapter);
        sectionSpinner.setOnItemSelectedListener(itemSelectedListener);
        sectionSpinner.setOnTouchListener(consumeTouchListener);

        /**нуль*/
        section0Spinner = getView().findViewById(R.id.spin_kz_sec0);
        // Built with the same rule as the phase list, but it reads the neutral unit saved under
        // edsec1.
        ArrayList<String> wire0SectionsArray = new ArrayList<>();
        if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
            if (savedPrefs.getInt("edsec1", 0) == 0) {
                for (int i = 0; i < wireTable.standardSections.length; i++)
                    wire0SectionsArray.add(wireTable.standardSections[i] + " mm\u00B2 | " + NumberFormatter.formatValue(calculator.diameterFromArea(wireTable.standardSections[i]), 2) + " mm");
            } else {
                for (int i = 0; i < wireTable.sizeLabelsC.length; i++) {
                    wire0SectionsArray.add(wireTable.sizeLabelsC[i] + calculator.awgToMillimeters(wireTable.sizeLabelsC[i]));
                }
            }
        } else {
            for (int i = 0; i < wireTable.standardSections.length; i++)
                wire0SectionsArray.add(wireTable.standardSections[i] + " mm\u00B2 | " + NumberFormatter.formatValue(calculator.diameterFromArea(wireTable.standardSections[i]), 2) + " mm");
        }
        section0Adapter = new StringArrayAdapter(getActivity(), wire0SectionsArray);
        section0Adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        section0Spinner.setAdapter(section0Adapter);
        section0Spinner.setOnItemSelectedListener(itemSelectedListener);
        section0Spinner.setOnTouchListener(consumeTouchListener);

        // Each numeric field gets its own DecimalInputFilter2 instance.
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        customPhaseEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        customNeutralEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        // A click passes the new checked state to setCustomMode, which swaps the layouts and
        // forces a recalculation.
        customCheckBox = getView().findViewById(R.id.ch_kz_custom);
        customCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox tCb = (CheckBox) v;
                setCustomMode(tCb.isChecked());
            }
        });

    }

    /**
     * Empty text or a lone "." shows the error state directly without calling calculate; any other
     * text recalculates under the edited flag.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (("".equals(charSequence.toString())) || (".".equals(charSequence.toString())))
            getClipboardText();
        else
            calculate(edited);
    }

    /**
     * Clears edited so no recalculation runs while the fragment is paused, then saves every input
     * under the keys onResume reads. apply() writes the values asynchronously.
     */
    @Override
    public void onPause() {
        super.onPause();
        edited = false;
        SharedPreferences.Editor tEd = savedPrefs.edit();
        tEd.putBoolean("rbf", formulaRadio.isChecked());
        tEd.putBoolean("rbl", lengthRadio.isChecked());
        tEd.putInt("mat", materialSpinner.getSelectedItemPosition());
        tEd.putInt("sec", sectionSpinner.getSelectedItemPosition());
        tEd.putInt("sec1", section0Spinner.getSelectedItemPosition());
        tEd.putInt("edsec", wireSpinner.getSelectedItemPosition());
        tEd.putInt("edsec1", wireSpinner0.getSelectedItemPosition());
        tEd.putInt("edv", voltageSpinner.getSelectedItemPosition());
        tEd.putInt("edl", lengthSpinner.getSelectedItemPosition());
        tEd.putString("u", voltageEdit.getText().toString());
        tEd.putString("len", lengthEdit.getText().toString());
        tEd.putString("ph", customPhaseEdit.getText().toString());
        tEd.putString("n", customNeutralEdit.getText().toString());
        tEd.putBoolean("custom", customCheckBox.isChecked());

        tEd.putInt("edPh", phaseSpinner.getSelectedItemPosition());
        tEd.putInt("edN", neutralSpinner.getSelectedItemPosition());
        tEd.apply();
    }
}
