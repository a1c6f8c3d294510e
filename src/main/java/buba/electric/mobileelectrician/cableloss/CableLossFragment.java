/*
 * Computes the power lost in a cable run from its section, length, material and temperature, the
 * supply voltage, the power factor, and either the load current or the load power. The result is
 * shown in a power unit and as a percentage of the load power. Two radio-button modes decide which
 * of current and power the user types; computePower or computeCurrent derives the other whenever
 * voltage, power factor, current type or the typed field changes. recalculate then shows the
 * result, but only while the inherited edited flag is set. Every field, spinner and radio state is
 * saved to shared preferences in onPause and restored in onStart. The more button turns inputs and
 * result into an HTML report for a comment screen, shown in a side pane or a new activity.
 */
package buba.electric.mobileelectrician.cableloss;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The class is its own TextWatcher for the length, section and temperature fields. Voltage, power
 * factor, current and power each get a dedicated watcher, because changing them can also rewrite
 * the derived current or power field.
 */
public class CableLossFragment extends ElectricKeyboardFragment implements TextWatcher {

    private InputError errorBar;
    private Button moreButton;

    private RadioButton instantRadio;
    private RadioButton powerRadio;

    private ElMyEdit lengthEdit = null;
    private ElMyEdit sectionEdit = null;
    private ElMyEdit tempEdit = null;
    private ElMyEdit voltageEdit = null;
    private ElMyEdit cosEdit = null;
    /**
     * Load current in amperes. It is typed in instant mode, and derived from power, voltage and
     * power factor in power mode.
     */
    private ElMyEdit currentEdit12 = null;
    /**
     * Load power, scaled by 1000 in recalculate and labelled with the kilowatt string in the
     * report. It is typed in power mode and derived in instant mode.
     */
    private ElMyEdit powerEdit = null;

    private ElMySpinner wireLengthSpinner = null;
    private ElMySpinner sectionSpinner = null;
    private ElMySpinner materialSpinner = null;
    private ElMySpinner currentTypeSpinner = null;
    private ElMySpinner tempSpinner = null;
    private ElMySpinner voltageSpinner = null;

    private TextView resultView = null;

    /**
     * Stores every input under short keys: rbi/rbp for the radios, edl/eds/mat/sort/edt/edu for
     * spinner positions, and i/p/u/cos/len/s/t for field texts.
     */
    private SharedPreferences prefs42;
    /**
     * Used for the physics formulas and the result formatting; onStart replaces it with a fresh
     * instance.
     */
    private NumberFormatter calculator = new NumberFormatter();

    /**
     * instantMode and powerMode are kept opposite by the radio and clear handlers. When both are
     * false, spinner and voltage changes leave current and power untouched.
     */
    private boolean instantMode = true;
    private boolean powerMode;
    /**
     * Set from a resource flag in onActivityCreated. It decides whether the report opens in this
     * activity's calculation pane or in a new activity.
     */
    private boolean hasThreePanes = false;

    /**
     * Parses all inputs, rejects zero values, applies phase and wire factors and the temperature
     * unit, then writes either the loss with its percentage or the drop error message. The caller
     * passes the inherited edited flag, so spinner and text events do nothing until it is true;
     * onStart passes true directly.
     */
    private void recalculate(boolean edited) {
        if (edited) {
            double currentDouble;
            double powerDouble;
            double lengthDouble;
            double sectionDouble;
            double tempDouble;
            String resultDouble;
            double cosDouble;


            double phaseFactor = 1;
            double wireFactor;
            double lossPower;
            double resultPercent;
            double check = 100;
            double tempK;
            try {
                // All seven fields must parse, including voltage and the one that is derived from
                // the others. An empty field or a lone "." throws, and the result is cleared.
                Double.parseDouble(voltageEdit.getText().toString());
                currentDouble = Double.parseDouble(currentEdit12.getText().toString());
                powerDouble = Double.parseDouble(powerEdit.getText().toString());
                lengthDouble = Double.parseDouble(lengthEdit.getText().toString());
                sectionDouble = Double.parseDouble(sectionEdit.getText().toString());
                tempDouble = Double.parseDouble(tempEdit.getText().toString());
                cosDouble = Double.parseDouble(cosEdit.getText().toString());
            } catch (Exception ex) {
                clearResult();
                return;
            }
            // A zero power factor, current, section or length cannot give a meaningful loss, so
            // the result is hidden and the error bar is shown instead.
            if (cosDouble == 0) {
                clearResult();
            } else if (powerDouble == 0 && (powerEdit.isEnabled())) {
                clearResult();
            } else if (currentDouble == 0 || sectionDouble == 0 || lengthDouble == 0) {
                clearResult();
            } else {
                // Spinner position 0 uses the three-phase factors 3 and 1. Every other position
                // uses phase factor 1 with wire factor 2, for the outgoing and return conductors.
                // These match the two formulas written into the report.
                switch (currentTypeSpinner.getSelectedItemPosition()) {
                    case 0:
                        phaseFactor = 3.f;
                        wireFactor = 1.f;
                        break;
                    default:
                        phaseFactor = 1.f;
                        wireFactor = 2.f;
                }

                // Position 1 treats the input as Fahrenheit; for example 68 becomes (68 - 32) /
                // 1.8 = 20. Any other position passes the value through unchanged.
                switch (tempSpinner.getSelectedItemPosition()) {
                    case 1:
                        // Fahrenheit to Celsius
                        tempK = (tempDouble - 32) / 1.8;
                        break;
                    default:
                        tempK = tempDouble;
                }
                // Loss is resistance times wireFactor times current squared times phaseFactor. For
                // example, with a three-phase run, a resistance of 0.5 and 10 A, the loss is 0.5 *
                // 1 * 100 * 3 = 150.
                lossPower = calculator.resistanceAtTemperature(sectionDouble, lengthDouble, sectionSpinner.getSelectedItemPosition(), wireLengthSpinner.getSelectedItemPosition(), materialSpinner.getSelectedItemPosition(), tempK) * wireFactor * (Math.pow(currentDouble, 2) * phaseFactor);
                resultDouble = calculator.formatWithUnit(lossPower, getResources().getString(R.string.power_ed), 2);
                // Percentage of the load power after scaling power by 1000. For example, a loss of
                // 150 against a power of 10 gives 100 * 150 / 10000 = 1.5 %.
                resultPercent = 100 * lossPower / (1000 * powerDouble);
                // A loss larger than the whole load power makes no physical sense, so the error
                // text replaces the numbers.
                if (resultPercent > check) {
                    resultView.setText(getResources().getString(R.string.err_drop));
                } else {
                    resultView.setText(resultDouble.concat(" | ").concat(calculator.formatValue(resultPercent, 2)).concat(" %"));
                }
                // This undoes what clearResult hides and disables, so the report button works only
                // while a result is shown.
                resultView.setVisibility(View.VISIBLE);
                errorBar.setVisibility(View.GONE);
                moreButton.setEnabled(true);
            }
        }
    }

    /**
     * Derives load power from current, voltage and power factor for instant mode. It returns 0
     * when any field fails to parse or when current or voltage is not positive. The caller writes
     * that 0 into the power field.
     */
    private double computePower() {
        double result = 0;
        double currentDouble;
        double voltageDouble;
        double cosDouble;

        try {
            currentDouble = Double.parseDouble(currentEdit12.getText().toString());
            voltageDouble = Double.parseDouble(voltageEdit.getText().toString());
            cosDouble = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception ex) {
            return result;
        }
        if (currentDouble <= 0 || voltageDouble <= 0) {
            return result;
        } else if (cosDouble == 0) {
            clearResult();
        } else {
            switch (voltageSpinner.getSelectedItemPosition()) {
                case 1:
                    // kilovolts to volts
                    voltageDouble *= 1000.0;
                    break;
            }
            // Three-phase formula for current-type position 0, single-phase for the rest. The
            // constant 1 is passed unchanged to both helpers.
            switch (currentTypeSpinner.getSelectedItemPosition()) {
                case 0:
                    result = calculator.threePhasePowerFromCurrent(currentDouble, cosDouble, 1, voltageDouble);
                    break;
                default:
                    result = calculator.powerFromCurrent(currentDouble, cosDouble, 1, voltageDouble);
            }
        }
        return result;
    }

    /**
     * Mirror of computePower for power mode: it derives current from power, voltage and power
     * factor, with the same parse, sign and zero-power-factor handling.
     */
    private double computeCurrent() {
        double result = 0;
        double powerDouble;
        double voltageDouble;
        double cosDouble;

        try {
            powerDouble = Double.parseDouble(powerEdit.getText().toString());
            voltageDouble = Double.parseDouble(voltageEdit.getText().toString());
            cosDouble = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception ex) {
            return result;
        }

        if (powerDouble <= 0 || voltageDouble <= 0) {
            return result;
        } else if (cosDouble == 0) {
            clearResult();
        } else {
            switch (voltageSpinner.getSelectedItemPosition()) {
                case 1:
                    // kilovolts to volts
                    voltageDouble *= 1000.0;
                    break;
            }
            // Same current-type split as computePower, using the inverse formulas so the current
            // field matches the typed power.
            switch (currentTypeSpinner.getSelectedItemPosition()) {
                case 0:
                    result = calculator.threePhaseCurrentKw(powerDouble, cosDouble, 1, voltageDouble);
                    break;
                default:
                    result = calculator.currentFromPower(powerDouble, cosDouble, 1, voltageDouble);
            }
        }
        return result;
    }

    /**
     * Builds a self-contained HTML page with the result, the formula for the chosen current type,
     * and one table row per input. Each row shows the raw field text followed by the selected unit
     * label. Styling comes from loadReportText.
     */
    private String buildReport() {
        String template1;
        String resultDouble;
        String catType;
        String wireSect;
        String wireLen;
        String tempStr;
        String voltageStr;
        String cosStr;
        String currentStr;
        String powerStr;
        String currentNom;
        String materialStr;
        String matRes;
        String matMaterial;
        String matType;
        String matSect;
        String matLen;
        String matTemp;
        String matVoltage;
        String matCos;
        String matCurrent;
        String matPower;

        // The visible result text is copied as shown, so it may be the drop error message instead
        // of numbers.
        resultDouble = resultView.getText().toString();


        template1 = loadReportText();

        matRes = "<tr><td>" + getResources().getString(R.string.loss_power) + "</td><td style ='width:35%;'>" +
                resultDouble + "</td></tr>";

        // The formula line follows the same position-0 test as recalculate. The Greek rho and
        // superscript two are written as Unicode escapes.
        switch (currentTypeSpinner.getSelectedItemPosition()) {
            case 0:
                catType = "<p dir = 'ltr' style ='padding-left:8px;'> Pl = 3 * ( \u03C1 * L / S) * I\u00B2" + "</p>";
                break;
            default:
                catType = "<p dir = 'ltr' style ='padding-left:8px;'> Pl = (2 * \u03C1 * L / S) * I\u00B2" + "</p>";
        }
        materialStr = materialSpinner.getSelectedItem().toString();
        currentNom = currentTypeSpinner.getSelectedItem().toString();
        wireSect = sectionEdit.getText().toString() + " " + sectionSpinner.getSelectedItem().toString();
        wireLen = lengthEdit.getText().toString() + " " + wireLengthSpinner.getSelectedItem().toString();
        tempStr = tempEdit.getText().toString() + " " + tempSpinner.getSelectedItem().toString();
        voltageStr = voltageEdit.getText().toString() + " " + voltageSpinner.getSelectedItem().toString();
        cosStr = cosEdit.getText().toString();
        currentStr = currentEdit12.getText().toString() + " " + getResources().getString(R.string.amps_label);
        powerStr = powerEdit.getText().toString() + " " + getResources().getString(R.string.kwt_label);

        matPower = "<tr><td>" + getResources().getString(R.string.power_label) + "</td><td style ='width:35%;'>" +
                powerStr + "</td></tr>";
        matCurrent = "<tr><td>" + getResources().getString(R.string.current_label) + "</td><td style ='width:35%;'>" +
                currentStr + "</td></tr>";
        matCos = "<tr><td>" + getResources().getString(R.string.pf_label) + "</td><td style ='width:35%;'>" +
                cosStr + "</td></tr>";
        matVoltage = "<tr><td>" + getResources().getString(R.string.voltage_label) + "</td><td style ='width:35%;'>" +
                voltageStr + "</td></tr>";
        matTemp = "<tr><td>" + getResources().getString(R.string.r_t_name) + "</td><td style ='width:35%;'>" +
                tempStr + "</td></tr>";
        matLen = "<tr><td>" + getResources().getString(R.string.length_label) + "</td><td style ='width:35%;'>" +
                wireLen + "</td></tr>";
        matSect = "<tr><td>" + getResources().getString(R.string.section_label) + "</td><td style ='width:35%;'>" +
                wireSect + "</td></tr>";
        matType = "<tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td style ='width:35%;'>" +
                currentNom + "</td></tr>";
        matMaterial = "<tr><td>" + getResources().getString(R.string.material_label) + "</td><td style ='width:35%;'>" +
                materialStr + "</td></tr>";

        // Date and time are formatted in the device's default locale at the moment the report is
        // built.
        String dateReportString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // A layout direction of 1 is right-to-left in ViewCompat. In that case an extra opening
        // tag with dir='rtl' is written before the fixed html element.
        return "<!doctype html>" + (android.support.v4.view.ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head>" +
                " <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + template1 + "</style>" +
                "</head>" +
                "<body>" +
                "<div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.loss_power) + "</i></p>" +
                catType +
                "<table width=100%>" + "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                matRes +
                "</table>" + "<p></p>" +
                "<table width=100%>" + "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                matMaterial +
                matType +
                matSect +
                matLen +
                matTemp +
                matVoltage +
                matCos +
                matCurrent +
                matPower +
                "</table>" +
                "<p align = 'right'>" + dateReportString + "</p>" +
                "</div>" +
                "</body>" +
                "</html>";
    }



    /**
     * Shared by every failure path and by the clear button. It empties and hides the result, shows
     * the error bar and disables the report button, so a stale result cannot be exported.
     */
    private void clearResult() {
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited layoutId must be set before the base class inflates the view.
        layoutId = R.layout.cable_loss;
        // Mode 0 is Context.MODE_PRIVATE.
        prefs42 = getActivity().getSharedPreferences(getString(R.string.ploss_save_name), 0);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onStart() {
        super.onStart();
        calculator = new NumberFormatter();
        // Modes come from the saved radio states. On first run the defaults give instant mode,
        // with current editable and power locked.
        instantMode = prefs42.getBoolean("rbi", true);
        powerMode = prefs42.getBoolean("rbp", false);
        voltageSpinner.setSelection(prefs42.getInt("edu", 0));
        materialSpinner.setSelection(prefs42.getInt("mat", 0));
        currentTypeSpinner.setSelection(prefs42.getInt("sort", 0));
        tempSpinner.setSelection(prefs42.getInt("edt", 0));

        // Restores which of power and current is editable, so the derived field stays
        // non-focusable, as the radio handlers leave it.
        powerRadio.setChecked(prefs42.getBoolean("rbp", false));
        powerEdit.setEnabled(prefs42.getBoolean("rbp", false));
        powerEdit.setFocusable(prefs42.getBoolean("rbp", false));
        powerEdit.setFocusableInTouchMode(prefs42.getBoolean("rbp", false));

        instantRadio.setChecked(prefs42.getBoolean("rbi", true));
        currentEdit12.setEnabled(prefs42.getBoolean("rbi", true));
        currentEdit12.setFocusable(prefs42.getBoolean("rbi", true));
        currentEdit12.setFocusableInTouchMode(prefs42.getBoolean("rbi", true));

        // Each setText fires that field's watcher. Voltage is restored after current and power, so
        // its watcher recomputes the derived field from the restored values.
        cosEdit.setText(prefs42.getString("cos", ""));
        lengthEdit.setText(prefs42.getString("len", ""));
        currentEdit12.setText(prefs42.getString("i", ""));
        powerEdit.setText(prefs42.getString("p", ""));
        sectionEdit.setText(prefs42.getString("s", ""));
        voltageEdit.setText(prefs42.getString("u", ""));
        tempEdit.setText(prefs42.getString("t", ""));
        wireLengthSpinner.setSelection(prefs42.getInt("edl", 0));
        sectionSpinner.setSelection(prefs42.getInt("eds", 0));
        // The section field gets focus so the keypad starts there after returning to the screen.
        sectionEdit.requestFocus();
        // Passes true instead of edited, because onPause reset edited to false; this shows the
        // restored result at once.
        recalculate(true);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A resource boolean selects the multi-pane layout; this decides how the report is opened.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }

        Button clearButton;

        View view = getView();
        assert view != null;
        clearButton = getView().findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resetting edited first stops the watchers fired by the setText calls below from
                // recalculating. It also returns the screen to instant mode.
                edited = false;
                instantMode = true;
                powerMode = false;
                powerEdit.setFocusable(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setText("");
                powerRadio.setChecked(false);
                currentEdit12.setFocusable(true);
                currentEdit12.setEnabled(true);
                currentEdit12.setFocusableInTouchMode(true);
                currentEdit12.setText("");
                instantRadio.setChecked(true);
                lengthEdit.setText("");
                sectionEdit.setText("");
                tempEdit.setText("");
                voltageEdit.setText("");
                cosEdit.setText("");
                // Only the voltage, current-type and material spinners are reset here.
                voltageSpinner.setSelection(0);
                currentTypeSpinner.setSelection(0);
                materialSpinner.setSelection(0);
                sectionEdit.requestFocus();
                // Called after the fields are emptied, so the result ends hidden and the report
                // button disabled.
                clearResult();
            }
        });
        moreButton = getView().findViewById(R.id.button_more);
        // Starts enabled; clearResult and recalculate switch it as inputs become invalid or valid.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In the multi-pane layout the comment fragment replaces the calculation pane and
                // is added to the back stack, so Back returns here.
                if (hasThreePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReport());
                    args.putString("app", getResources().getString(R.string.loss_power));
                    commentFragment.setArguments(args);

                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, commentFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    // On other layouts the report, its title and a category index are passed to
                    // the main calculation activity as extras.
                    Intent i = new Intent(getActivity(), MainCalcActivity.class);
                    i.putExtra("catIndex", 41);
                    i.putExtra("datacalc", buildReport());
                    i.putExtra("app", getResources().getString(R.string.loss_power));
                    startActivity(i);
                }
            }
        });
        errorBar = getView().findViewById(R.id.loss_power_errBar);
        resultView = getView().findViewById(R.id.loss_power_res);

        instantRadio = getView().findViewById(R.id.loss_power_rbi);
        // The radios and spinners all receive the inherited consumeTouchListener.
        instantRadio.setOnTouchListener(consumeTouchListener);
        powerRadio = getView().findViewById(R.id.loss_power_rbp);
        powerRadio.setOnTouchListener(consumeTouchListener);

        wireLengthSpinner = getView().findViewById(R.id.loss_power_edl);
        ArrayAdapter<String> lengthUnitAdapter =
                new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_l_wire));
        lengthUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        wireLengthSpinner.setOnTouchListener(consumeTouchListener);
        wireLengthSpinner.setAdapter(lengthUnitAdapter);
        // Unit and material spinners only need a new result, not a new derived current or power,
        // because they do not enter those formulas.
        wireLengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        tempSpinner = getView().findViewById(R.id.loss_power_edt);
        ArrayAdapter<String> tempUnitAdapter =
                new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_t_wire));
        tempUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        tempSpinner.setAdapter(tempUnitAdapter);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sectionSpinner = getView().findViewById(R.id.loss_power_eds);
        ArrayAdapter<String> sectionUnitAdapter =
                new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_sec_wire));
        sectionUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setAdapter(sectionUnitAdapter);
        sectionSpinner.setOnTouchListener(consumeTouchListener);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        voltageSpinner = getView().findViewById(R.id.loss_power_edu);
        ArrayAdapter<String> voltageUnitAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_seckz_v));
        voltageUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        voltageSpinner.setAdapter(voltageUnitAdapter);
        voltageSpinner.setOnTouchListener(consumeTouchListener);
        voltageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Voltage unit changes the derived field: power is recomputed in instant mode and
                // current in power mode, before the loss is refreshed.
                if(instantMode) {
                    powerEdit.setText(NumberFormatter.formatValue(computePower(), 4));
                }else{
                    if(powerMode){
                        currentEdit12.setText(NumberFormatter.formatValue(computeCurrent(), 4));
                    }
                }
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        materialSpinner = getView().findViewById(R.id.loss_power_material);
        ArrayAdapter<String> materialAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.wire_select_mat));
        materialAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(materialAdapter);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        currentTypeSpinner = getView().findViewById(R.id.loss_power_type);
        ArrayAdapter<String> currentTypeAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.short_sort_of_current));
        currentTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        currentTypeSpinner.setAdapter(currentTypeAdapter);
        currentTypeSpinner.setOnTouchListener(consumeTouchListener);
        currentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The third current type fixes the power factor at 1 and locks the field. Setting
                // the text also fires the power-factor watcher, which recomputes the derived
                // value.
                if (i == 2) {
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                }else{
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }
                // The current type selects single- or three-phase formulas, so the derived field
                // is recomputed before the loss.
                if(instantMode) {
                    powerEdit.setText(NumberFormatter.formatValue(computePower(), 4));
                }else{
                    if(powerMode){
                        currentEdit12.setText(NumberFormatter.formatValue(computeCurrent(), 4));
                    }
                }
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        lengthEdit = getView().findViewById(R.id.loss_power_len);
        sectionEdit = getView().findViewById(R.id.loss_power_section);
        tempEdit = getView().findViewById(R.id.loss_power_t);
        voltageEdit = getView().findViewById(R.id.loss_power_u);
        cosEdit = getView().findViewById(R.id.loss_power_cos);
        currentEdit12 = getView().findViewById(R.id.loss_power_i);
        powerEdit = getView().findViewById(R.id.loss_power_p);


        // TYPE_NULL suppresses the system soft keyboard; input comes through the inherited key
        // touch and focus listeners.
        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        // Length, section and temperature only affect the loss, so the shared watcher at the end
        // of the class is enough for them.
        lengthEdit.addTextChangedListener(this);
        sectionEdit.setInputType(InputType.TYPE_NULL);
        sectionEdit.setOnTouchListener(keyTouchListener);
        sectionEdit.setOnFocusChangeListener(focusListener);
        sectionEdit.addTextChangedListener(this);
        tempEdit.setInputType(InputType.TYPE_NULL);
        tempEdit.setOnTouchListener(keyTouchListener);
        tempEdit.setOnFocusChangeListener(focusListener);
        tempEdit.addTextChangedListener(this);

        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        // Voltage enters both the derived current or power and the loss, so this watcher refreshes
        // the derived field before recalculating.
        voltageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field or a lone decimal point cannot be parsed, so the result is
                // cleared instead of computing.
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResult();
                } else {
                    if(instantMode) {
                        powerEdit.setText(NumberFormatter.formatValue(computePower(), 4));
                    }else{
                        if(powerMode){
                            currentEdit12.setText(NumberFormatter.formatValue(computeCurrent(), 4));
                        }
                    }
                    recalculate(edited);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResult();
                } else {
                    // A power factor above 1 is replaced by 1 with a warning. The setText call
                    // re-enters this watcher with "1" before the rest of this call continues.
                    // Clearing and requesting focus puts the keypad back on the field.
                    if (Float.parseFloat(cosEdit.getText().toString()) > 1) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();

                    }
                    if(instantMode) {
                        powerEdit.setText(NumberFormatter.formatValue(computePower(), 4));
                    }else{
                        if(powerMode){
                            currentEdit12.setText(NumberFormatter.formatValue(computeCurrent(), 4));
                        }
                    }
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        currentEdit12.setInputType(InputType.TYPE_NULL);
        currentEdit12.setOnTouchListener(keyTouchListener);
        currentEdit12.setOnFocusChangeListener(focusListener);
        currentEdit12.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResult();
                } else {
                    // Only typing into the focused field derives power. When computeCurrent writes
                    // this field from code it is not focused, so the two watchers do not feed each
                    // other in a loop.
                    if(currentEdit12.isFocused()) {
                        powerEdit.setText(NumberFormatter.formatValue(computePower(), 4));
                        recalculate(edited);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    clearResult();
                } else {
                    // Same focus check as the current watcher, so a power value written from code
                    // does not trigger a recomputation of current.
                    if(powerEdit.isFocused()) {
                        currentEdit12.setText(NumberFormatter.formatValue(computeCurrent(), 4));
                        recalculate(edited);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Each field gets its own DecimalInputFilter2 instance.
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        sectionEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        tempEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        currentEdit12.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        // Switches to instant mode: current becomes editable and focused, and power is locked as a
        // derived field. No recalculation happens until the next edit.
        instantRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instantMode = true;
                powerMode = false;
                powerRadio.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setFocusable(false);
                currentEdit12.setEnabled(true);
                instantRadio.setChecked(true);
                currentEdit12.setFocusable(true);
                currentEdit12.setFocusableInTouchMode(true);
                currentEdit12.requestFocus();
            }
        });
        // Switches to power mode, the reverse of the instant radio: power becomes the typed field
        // and current is derived and locked.
        powerRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instantMode = false;
                powerMode = true;
                instantRadio.setChecked(false);
                currentEdit12.setEnabled(false);
                currentEdit12.setFocusable(false);
                currentEdit12.setFocusableInTouchMode(false);
                powerRadio.setChecked(true);
                powerEdit.setEnabled(true);
                powerEdit.setFocusable(true);
                powerEdit.setFocusableInTouchMode(true);
                powerEdit.requestFocus();
            }
        });
    }

    /**
     * Shared by length, section and temperature. It clears on unparsable text and otherwise
     * recalculates if the edited flag is set.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if ("".equals(s.toString()) || ".".equals(s.toString())) {
            clearResult();
        } else {
            recalculate(edited);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting edited means watchers fired while the screen is restored do not compute;
        // onStart forces the final recalculation.
        edited = false;
        SharedPreferences.Editor editor = prefs42.edit();
        // The radio checked states are saved instead of the mode flags; onStart rebuilds both
        // flags from them.
        editor.putBoolean("rbi", instantRadio.isChecked());
        editor.putBoolean("rbp", powerRadio.isChecked());

        editor.putInt("edl", wireLengthSpinner.getSelectedItemPosition());
        editor.putInt("eds", sectionSpinner.getSelectedItemPosition());
        editor.putInt("mat", materialSpinner.getSelectedItemPosition());
        editor.putInt("sort", currentTypeSpinner.getSelectedItemPosition());
        editor.putInt("edt", tempSpinner.getSelectedItemPosition());
        editor.putInt("edu", voltageSpinner.getSelectedItemPosition());

        editor.putString("i", currentEdit12.getText().toString());
        editor.putString("p", powerEdit.getText().toString());
        editor.putString("u", voltageEdit.getText().toString());
        editor.putString("cos", cosEdit.getText().toString());
        editor.putString("len", lengthEdit.getText().toString());
        editor.putString("s", sectionEdit.getText().toString());
        editor.putString("t", tempEdit.getText().toString());
        // apply writes in the background, so onPause does not block on disk.
        editor.apply();
    }

}
