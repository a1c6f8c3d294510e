/*
 * Sizes a cable conductor from the entered load, voltage, length and allowed voltage drop, then
 * shows the chosen section and its estimated conductor temperature. It can also build an HTML
 * report of the run. Text watchers, spinner listeners and the breaker check feed into calculate,
 * which validates the fields, turns spinner positions and optional factors into numbers and hands
 * them to findSection. findSection walks candidate sections from WireTable and returns either
 * sixteen values or a one-element error code, -1 or -2. The results, the applied factors and the
 * heating temperature stay in fields so the More button can pass them to buildReport later. Inputs
 * are saved to a private preferences file in onPause and restored in onStart, unless the arguments
 * carry a groups result; in that case power and cos are preloaded from them once.
 */
package buba.electric.mobileelectrician.pue;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Implements TextWatcher itself so the length, loss and conductor-count fields can share one
 * watcher, onTextChanged at the end of the class. That watcher recalculates on any non-empty entry
 * and shows the error bar otherwise.
 */
public class PueSectionFragment extends ElectricKeyboardFragment implements TextWatcher {
    /**
     * Load current field: editable in current mode; in power mode calcCurrent writes to it.
     */
    private ElMyEdit currentEdit17 = null;
    /**
     * Load power field: editable in power mode; in current mode calcPower writes to it.
     */
    private ElMyEdit powerEdit = null;
    private ElMyEdit cosEdit = null;
    private ElMyEdit lengthEdit = null;
    private ElMyEdit voltageEdit = null;
    private ElMyEdit lossEdit = null;
    /**
     * Value passed to cables.getProximityFactor. calculate reads it only while the field is
     * enabled, which whoSpinner allows for positions 1 to 5; otherwise 3 is used.
     */
    private ElMyEdit onpEdit = null;
    /**
     * Reserve percentage for the breaker current. The breaker check enables and disables this
     * field, and calculate only turns it into a multiplier while it is enabled.
     */
    private ElMyEdit reserveEdit;
    private ElMyEdit userFactorEdit = null;
    private TextView resultView;
    private TextView tempLabel;
    private RadioButton currentModeRadio;
    private RadioButton powerModeRadio;
    private ElMySpinner materialSpinner = null;
    private ElMySpinner sortSpinner = null;
    private ElMySpinner dropSpinner = null;
    private ElMySpinner temperatureSpinner = null;
    private ElMySpinner whoSpinner = null;
    private ElMySpinner lengthSpinner = null;
    /**
     * Radio clicks, the clear button and the groups path set one of these true and the other
     * false. They decide whether an edit derives power from current or current from power.
     */
    private boolean currentMode = true;
    private boolean powerMode = false;
    /**
     * savePrefs holds this screen's inputs under short keys written in onPause. defaultPrefs
     * supplies the theme and the cable resistance and reactance settings used by the report.
     */
    private SharedPreferences savePrefs;
    private SharedPreferences defaultPrefs;
    private InputError errorBar;
    /**
     * Conductor temperature from the last successful calculation, shown in the result line and the
     * report. It stays at 65 until a run succeeds.
     */
    private double maxTemp=65;
    /**
     * Chooses how the report opens: in the calculation pane of this activity or through a new
     * MainCalcActivity.
     */
    private boolean hasThreePanes = false;
    private Button moreButton;
    private LinearLayout breakerLayout;
    private ImageView breakerCheck;

    /**
     * Output of the last findSection call. It is null before any run and empty once calculate
     * starts; it holds {-1} or {-2} on failure and sixteen values on success. The More button
     * checks each of these states before building a report.
     */
    private double[] results = null;
    /**
     * Ambient factor set by every findSection call. buildReport prints it, so it always reflects
     * the most recent search.
     */
    double tempFactor = 1.0;
    /**
     * Proximity factor from the count field. It is set in calculate before findSection uses it,
     * and buildReport prints it.
     */
    double resistanceFactor = 1.0;
    /**
     * Mirrors the breaker check. findSection receives it as isAuto and applies the breaker checks
     * only while it is true.
     */
    private boolean breakerOn = false;
    /**
     * groupsMode asks the next onStart to load the group values and is cleared right after.
     * hasGroupsResult stays set until the clear button, so highlighting and the report note keep
     * working across restarts.
     */
    boolean groupsMode = false;
    boolean hasGroupsResult = false;
    /**
     * Group values kept as text with two decimals and compared numerically with the field
     * contents. "1" and "0" are used when formatting throws.
     */
    private String groupCos = "1";
    private String groupPower = "0";
    private String groupsResult = "";
    /**
     * Groups note appended to the report. buildReport resets it on each call and keeps it only
     * while the fields still match the group values.
     */
    private String extraNote = "";
    private WireTable cables = new WireTable();
    private NumberFormatter formulas = new NumberFormatter();
    /**
     * User correction factor that findSection reads from this field, not from a parameter.
     * calculate resets it to 1.0 on every run so a cleared field does not keep an old factor.
     */
    private double userFactor = 1.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.pue_section;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        savePrefs = getActivity().getSharedPreferences(getString(R.string.pyessave_name), Context.MODE_PRIVATE);
        // Arguments carry the groups result. isGroups turns on both groupsMode and
        // hasGroupsResult, and missing doubles read as 0.0.
        Bundle args = getArguments();
        if (args != null) {
            hasGroupsResult = groupsMode = args.getBoolean("isGroups", false);
            try {
                // A group cos of zero later counts as "no group value" in highlightGroupValue and
                // matchesGroupValues. The catch falls back to "1" only when formatting throws.
                groupCos = NumberFormatter.formatValue(args.getDouble("group_cos"), 2);
            } catch (NumberFormatException nfe) {
                groupCos = "1";
            }
            try {
                groupPower = NumberFormatter.formatValue(args.getDouble("group_power"), 2);
            } catch (NumberFormatException nfe) {
                groupPower = "0";
            }
            // Passed unchanged to buildReport as the report note whenever hasGroupsResult is set.
            groupsResult = args.getString("groups_result");
        }
    }

    /**
     * Returns a correction ratio for the derating step in findSection; findSection passes the
     * chosen section as resCurrent. The ratio can differ from 1.0 only for sort positions 1 and 3,
     * and only above 16 for who 0 or above 25 for who 1. The value is then divided by the entry of
     * m one index below indexOfValue's result, with index 0 moved to 1 so j-1 is never negative.
     * For example, who 0 and resCurrent 25, with indexOfValue giving 3 and m[2] being 10, gives
     * 2.5.
     */
    private double cableRatio(int who, int sort, double resCurrent, double[] m){
            int j = 0;
            double kCorrector = 1.0;
        switch (sort) {
            case 1:
            case 3:
                // && binds tighter than ||, so this reads (who 0 and at most 16) or (who 1 and at
                // most 25). Either case keeps the ratio at 1.0.
                if (who == 0 && resCurrent <= 16 || who == 1 && resCurrent <= 25) break;
                j = cables.indexOfValue(m, resCurrent);
                if (j == 0) j = 1;
                double r = cables.getOrZero(m,j-1);
                // A zero entry yields 1.0 instead of a division by zero.
                kCorrector = (r != 0.0) ? resCurrent / r : 1.0;
                break;
        }
        return kCorrector;
    }

    /**
     * Validates every input, derives the numbers findSection needs and shows its outcome. It does
     * nothing when fromEdit is false, which is how listeners skip work while the inherited edited
     * flag is off; onStart passes true to force a run. Every failed check ends in focusInputByTag,
     * so the More button is disabled whenever no valid result is on screen.
     */
    private void calculate(boolean fromEdit){
        if(fromEdit){
            double uSect;
            userFactor = 1.0;
            // Cleared before validation so a failed run leaves no stale result for the More
            // button.
            results = new double[0];
            double current,power,voltage,cos, length, loss;
            double correspSection;
            // onp defaults to 3 when its field is disabled, the same value whoSpinner writes when
            // it locks the field.
            double expCurrent = 0.0, onp = 3.0;
            double stokCur = 1.0;
            try {
                // An empty or unparsable field throws here and shows the error bar. Every field is
                // parsed even when its value is derived, so the derived field must also hold a
                // number.
                current=Double.parseDouble(currentEdit17.getText().toString());
                power = Double.parseDouble(powerEdit.getText().toString());
                voltage = Double.parseDouble(voltageEdit.getText().toString());
                cos = Double.parseDouble(cosEdit.getText().toString());
                length = Double.parseDouble(lengthEdit.getText().toString());
                loss = Double.parseDouble(lossEdit.getText().toString());
                if (onpEdit.isEnabled()) onp = Double.parseDouble(onpEdit.getText().toString());
            }catch(Exception e){
                focusInputByTag(0);
                return;
            }
            if(cos == 0.0){
                focusInputByTag(0);
                return;
            }
            // Zero power is rejected only in power mode, where the power field is enabled. In
            // current mode power is only derived, so a zero there does not block the run.
            if( (power == 0.0) && (powerEdit.isEnabled())){
                focusInputByTag(0);
                return;
            }
            // Zero current, voltage or length, or a count of 0 or less, also shows the error bar.
            // Negative values of the other fields pass this check unchanged.
            if((current==0)||(voltage==0)||(length==0)||(onp<=0.0)){
                focusInputByTag(0);
                return;
            }else {

                //поправочный коэфициент пользователя
                if(!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())){
                    userFactor = Double.parseDouble(userFactorEdit.getText().toString());
                    // A value of 0 or less falls back to 1.0. The field's own watcher already
                    // resets anything above 1 to "1".
                    if (userFactor <= 0.0) userFactor = 1.0;
                }
                // запас по току - корректирующий коэфициент пользователя
                if (reserveEdit.isEnabled() && !"".equals(reserveEdit.getText().toString()) && !".".equals(reserveEdit.getText().toString())) {
                    // The reserve percentage becomes a multiplier: 20 gives 1.2. Anything at or
                    // below -100 falls back to 1.0; for example -150 gives -0.5, which is
                    // replaced.
                    stokCur = 1.0 + Double.parseDouble(reserveEdit.getText().toString()) / 100.0;
                    if (stokCur <= 0.0) stokCur = 1.0;
                }

                // Positions are passed on as plain indexes: who is the material position, prod the
                // whoSpinner position and env the temperature position.
                int who = materialSpinner.getSelectedItemPosition();
                int sort = sortSpinner.getSelectedItemPosition();
                int env = temperatureSpinner.getSelectedItemPosition();
                int prod = whoSpinner.getSelectedItemPosition();
                int len = lengthSpinner.getSelectedItemPosition();
                int dropId = dropSpinner.getSelectedItemPosition();

                // Computed before findSection so the search and the report use the same factor.
                resistanceFactor = cables.getProximityFactor(onp);
                // Length position 1 scales the length by 0.3048, so 100 becomes 30.48. The report
                // still prints the text as typed, with its unit.
                if (len == 1) length *= 0.3048;
                double drop = loss;
                // Drop position 1 treats the loss as volts and converts it to a percentage of the
                // voltage: 6.9 at 230 gives 100 / (230 / 6.9) = 3. Position 0 uses the loss as
                // typed.
                if (dropId == 1){
                    drop = 100 / (voltage / loss);
                }
                try {
                    // breakerOn is sent as isAuto, which turns on the breaker checks inside the
                    // search.
                    results = findSection(current, who, sort, voltage, env, prod, length, drop, cos, resistanceFactor, stokCur, breakerOn);
                }catch (Exception e){
                    // An exception from the search is stored as {-1} but shown through the error
                    // bar, not the section message.
                    results = new double[]{-1};
                    focusInputByTag(0);
                    return;
                }
                // -1 from findSection shows the pye_error text. -2 comes from a zero
                // roundUpSection result on the breaker path and shows br_error.
                if (results[0] == -1) {
                    focusInputByTag(1);
                }else{
                    if (results[0] == -2) {
                        focusInputByTag(2);
                    }else {

                        uSect = results[0];
                        correspSection = results[1];
                        // The selected temperature item's text is passed to calcConductorTemp
                        // along with its position.
                        String mark = (String) temperatureSpinner.getAdapter().getItem(temperatureSpinner.getSelectedItemPosition());
                        // With parallel conductors, the current per conductor is used, so 200 over
                        // 2 gives 100. A count of 1 or less keeps the full current.
                        if (correspSection > 1) expCurrent = current / correspSection;
                        else expCurrent = current;
                        //расчет максимальной температуры нагрева провода
                        maxTemp = cables.calcConductorTemp(mark, uSect, expCurrent, env, prod, who);
                        // maxTemp stays in a field because buildReport prints it later.
                        showResult(results, maxTemp);
                        // The only place the More button is enabled: it is reached only after a
                        // result that is neither -1 nor -2.
                        moreButton.setEnabled(true);
                    }
                }
            }
        }
    }
    /**
     * Writes the one-line result as "count × section unit | temperature °C" for parallel runs, or
     * "section unit | temperature °C" otherwise. The temperature is rounded to a whole degree, so
     * 64.6 shows as 65. The error bar is hidden and the result line is shown.
     */
    private void showResult(double[] out, double temp){
        String s;
        if(out[1]>1){
            s= NumberFormatter.formatValue(out[1], 0).concat(" × ").concat(NumberFormatter.formatValue(out[0], 2)).concat(" ")
                   .concat(getResources().getString(R.string.size_ed)).concat(" | ").concat(String.valueOf(Math.round(temp))).concat(" °C");
               }
        else{
            s = NumberFormatter.formatValue(out[0], 2).concat(" ").concat(getResources().getString(R.string.size_ed)).concat(" | ")
                    .concat(String.valueOf(Math.round(temp))).concat(" °C");
        }
            resultView.setText(s);
            errorBar.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
    }
    //result[] =  0:uSect, 1:correspSection, 2:drop current, 3:drop volt, 4:stokCur, 5:stok sett, 6:maxCableLen, 7:maxCableCur, 8: cableMaxPower,
    //9: autoLoadCurr, 10: minKz 11: cableCurMax 12: cablePowerMax  13: leakageCur 14: minYZO, 15: current YZO
   private double[] findSection(double current, int who, int sort, double voltage, int env, int prod,
                                double length, double loss, double cos, double rFactor, double stockFactor, boolean isAuto) {

        // The search tries candidate sections until one passes the drop test and, when isAuto is
        // set, the breaker tests. Each pass asks cables.findSmallestSection for a candidate with
        // the combined factor and an upper current of current + x. A zero first element or an
        // exception ends the search with {-1}, and the loop exits only through its return
        // statements. The passing candidate returns sixteen values; buildReport reads them by
        // index.
        double x = 0.0;
        double uCalc = voltage;
        double stockCurr = 0.0;
        double hazard = 0.0;
        // tempFactor is a field, so it keeps the last value computed here even when the search
        // then fails.
        tempFactor = cables.getAmbientFactor(prod, env);
        // alpha is evaluated at 20 for the selected material and used in every drop and length
        // formula below.
        double alpha = formulas.temperatureCorrection(20, who);
       // найдем коэффициенты сечений
        double[] m = cables.getSectionsByType(prod, who);
       // найдем сопротивления сечений
       double[] zArr = cables.getRatedCurrents(prod, who);
        // Sort positions 1 and 3 divide the voltage by 1.73 for the derating step only, so 400
        // becomes about 231.2. The drop formulas still get the full voltage.
        if (sort == 1 || sort == 3) uCalc = voltage / 1.73;
        // every rejected candidate widens the search by one more ampere
        for (;; x++) {
            double[] solution;
            try {
                // rFactor * tempFactor * userFactor merges all derating into one multiplier; for
                // example 0.8 * 0.94 * 1.0 = 0.752.
                solution = cables.findSmallestSection(m, zArr, current, rFactor * tempFactor * userFactor, true, current + x);
            }catch (Exception e){
                return new double[] {-1};
            }
           //выбираем первый из коэф.сечения, который результирует потерю напряжения меньше заданной
            if (solution[0] == 0) return new double[] {-1};
            double dropCurrent;
            double dropVolt;

            // Sort positions 0 and 1 use the three-phase formulas and every other position uses
            // the single-phase ones. The area passed is section times parallel count, so 2 × 16
            // gives 32.
            if(sort == 0 || sort == 1) {
                dropCurrent = formulas.voltageDropThreePhasePercent(current, length, alpha, voltage, solution[0] * solution[1], cos);
                dropVolt = formulas.allowedLengthThreePhase(length, loss, alpha, voltage, solution[0] * solution[1], cos);
            }else {
                dropCurrent = formulas.voltageDropPercent(current, length, alpha, voltage, solution[0] * solution[1], cos);
                dropVolt = formulas.allowedLengthSinglePhase(length, loss, alpha, voltage, solution[0] * solution[1], cos);
            }
            // A candidate whose drop exceeds the allowed loss fails this test; with no return the
            // loop just moves on to the next x.
            if (dropCurrent <= loss) {
                // Reserve as a percentage over the load: an allowed 30 against a load of 25 gives
                // 30 / 0.25 - 100 = 20.
                double stockCur = (dropVolt/ (current / 100.0)) - 100;
                // The allowed value is capped at the candidate's solution[3], and the reserve then
                // comes from solution[2] instead of the formula.
                if (dropVolt >= solution[3]) {
                    dropVolt = solution[3];
                    stockCur = solution[2];
                }
                double dropTons, dropVolts, sumDrop;
                if(sort == 0 || sort == 1) {
                    dropTons = formulas.maxLengthThreePhase(current, loss, alpha, voltage, solution[0] * solution[1], cos);
                    dropVolts = formulas.threePhasePowerFromCurrent(dropVolt, cos, 1.0, voltage);
                }else {
                    dropTons = formulas.maxLengthSinglePhase(current, loss, alpha, voltage, solution[0] * solution[1], cos);
                    dropVolts = formulas.powerFromCurrent(dropVolt, cos, 1.0, voltage);
                }
                // The value lookupParallel gives for the section, scaled by parallel count and the
                // proximity and ambient factors but not the user factor.
                double maxCurrCable = cables.lookupParallel(m, zArr, solution[0]) * solution[1] * rFactor * tempFactor;
                if (isAuto) {
                    // A zero reserve factor is treated as 1.0. Then, for example, a load of 20
                    // with factor 1.2 is rounded up from 24.
                    if (stockFactor == 0.0) stockFactor = 1.0;
                    stockCurr = cables.roundUpSection(current * stockFactor);
                    // A zero rounded value returns {-2}, which calculate shows as the br_error
                    // message.
                    if (stockCurr==0) return new double[] {-2 };
                    // The rounded breaker value must lie between the load and the allowed current.
                    // Otherwise this candidate is rejected and the next pass runs.
                    if (stockCurr >= current && stockCurr <= dropVolt) {
                        // The allowed current and the length and power derived from it are
                        // recomputed around the breaker value divided by the reserve factor: 32
                        // with factor 1.2 gives about 26.7.
                        dropVolt = stockCurr / stockFactor;
                        stockCur = (dropVolt/ (current / 100.0)) - 100;
                        if(sort == 0 || sort == 1){
                            dropTons = formulas.maxLengthThreePhase(dropVolt * stockFactor, loss, alpha, voltage, solution[0] * solution[1], cos);
                            dropVolts = formulas.threePhasePowerFromCurrent(dropVolt, cos, 1.0, voltage);
                        }else{
                            dropTons = formulas.maxLengthSinglePhase(dropVolt * stockFactor, loss, alpha, voltage, solution[0] * solution[1], cos);
                            dropVolts = formulas.powerFromCurrent(dropVolt, cos, 1.0, voltage);
                        }
                        // cableRatio receives the candidate section here, not a current.
                        double auKpa = cableRatio(who, sort, solution[0], m);
                        hazard = formulas.derateCurrent(uCalc, solution[0], auKpa, who, length, 20);
                        // The check current is 1.26 times the breaker value from 100 upward and
                        // 1.4 times below that: 100 gives 126 and 80 gives 112.
                        double corrCurrent = (stockCurr >= 100.0) ? stockCurr * 1.26 : stockCurr * 1.4;
                        // All three conditions must hold to keep the candidate. The derated value
                        // must be at least the check current; 1.45 times the breaker must be at
                        // least the load; and 1.45 times the breaker must be at most 1.1 times the
                        // cable current. With breaker 25 and cable current 30, 36.25 exceeds 33,
                        // so the search moves on.
                        if (!(hazard >= corrCurrent) || !(stockCurr * 1.45 >= current) || !(stockCurr * 1.45 <= maxCurrCable * 1.1)) {
                            continue;
                        }
                    } else continue;
                }
                double maxCableCur;
                // The cable current is turned into power using the same phase split as the drop
                // formulas.
                if(sort == 0 || sort == 1) maxCableCur = formulas.threePhasePowerFromCurrent(maxCurrCable, cos, 1.0, voltage);
                else maxCableCur = formulas.powerFromCurrent(maxCurrCable, cos, 1.0, voltage);
                // Reserve of the maximum length over the actual length: 150 against 100 gives 50.
                double stockSect = dropTons/ (length / 100.0) - 100;
                // The drop percentage is turned into volts: 3 at 230 gives 6.9.
                sumDrop = (dropCurrent/100.0) * voltage;
                // For example, length 50 and current 20 give 0.5 + 8 = 8.5. This value goes to
                // slot 13, which buildReport prints with the milliamp unit.
                double autoCurrent = ((length* 0.01) + (0.4*current));
                double cableCurrentMax = 0.0;
                double cablePowerMax = 0.0;
                // Without the breaker, slots 14 and 15 stay 0 and stockCurr in slot 9 stays 0 too.
                // buildReport then prints "-" for the breaker row and leaves the rows that read
                // slots 14 and 15 as "-".
                if(isAuto){
                    cableCurrentMax = cables.roundUpFuse(stockCurr);
                    // Three times the slot-13 value is rounded by roundUpBreaker; 8.5 gives 25.5
                    // before rounding.
                    cablePowerMax = cables.roundUpBreaker(3 * autoCurrent);
                }
                return new double[] {solution[0], solution[1], dropCurrent, sumDrop, stockCur, stockSect, dropTons, dropVolt,
                        dropVolts, stockCurr, hazard, maxCurrCable, maxCableCur, autoCurrent, cableCurrentMax, cablePowerMax};

            }
        }
    }

    /**
     * Derives power from the current, voltage and cos fields so the power field can follow edits
     * in current mode. It returns 0 for unparsable text or for a current or voltage of 0 or less.
     * A zero cos also shows the error bar. Sort positions 0 and 1 use the three-phase formula.
     */
    private double calcPower (){
        double power = 0.0;
        double resCurrent, voltage, cos;
        try{
            resCurrent = Double.parseDouble(currentEdit17.getText().toString());
            voltage = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        }catch (Exception e){
            return power;
        }
        if((resCurrent <= 0) || (voltage <= 0)) return power;
        if (cos == 0) focusInputByTag(0);
        else {
            switch (sortSpinner.getSelectedItemPosition()){
                case 0:
                case 1:
                    power = formulas.threePhasePowerFromCurrent(resCurrent, cos, 1, voltage);
                    break;
                default:
                    power = formulas.powerFromCurrent(resCurrent, cos, 1, voltage);
            }
        }
        return power;
    }

    /**
     * Mirror of calcPower that derives current from the power, voltage and cos fields for power
     * mode. It has the same zero returns, the same cos check and the same split between sort
     * positions 0 and 1 and all others.
     */
    private double calcCurrent(){
        double resCurrent = 0.0;
        double resPower, voltage, cos;
        try{
            resPower = Double.parseDouble(powerEdit.getText().toString());
            voltage = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        }catch (Exception e){
            return resCurrent;
        }
        if((resPower <= 0) || (voltage <= 0)) return resCurrent;
        if (cos == 0) focusInputByTag(0);
        else {
            switch (sortSpinner.getSelectedItemPosition()){
                case 0:
                case 1:
                    resCurrent = formulas.threePhaseCurrentKw(resPower, cos, 1, voltage);
                    break;
                default:
                    resCurrent = formulas.currentFromPower(resPower, cos, 1, voltage);
            }
        }
        return resCurrent;
    }

    /**
     * Assembles the HTML report from results, the shared factor fields and the current field and
     * spinner texts, all read at call time. It assumes results holds a successful sixteen-value
     * result, which the More button checks before calling.
     */
    private String buildReport(String groupsResult) {
        String color = "<td>";
        extraNote = "";
        // A groups note is kept only while cos and power still match the group values. In that
        // case those two input cells also get the highlighted cell style.
        if (!groupsResult.equals("")) {
            extraNote = groupsResult;
            if (matchesGroupValues()) {
                color = "<td style = 'color:black;background-color: #ffffbb'>";
            }
            else extraNote = "";
        }
        String outputSection = "";
        // Parallel runs show "count × section" and "count × diameter" on two lines. Single runs
        // put section and diameter on one line, separated by "|".
        if(results[1] > 1) outputSection = NumberFormatter.formatValue(results[1], 0).concat(" × ")
                .concat(NumberFormatter.formatValue(results[0], 2)).concat(" ").concat(getResources().getString(R.string.size_ed))
                .concat("<br /> ").concat(NumberFormatter.formatValue(results[1], 0)).concat(" × ")
                .concat(NumberFormatter.formatValue(formulas.diameterFromArea(results[0]), 2)).concat(" ").concat(getResources().getString(R.string.dm_ed));
        else outputSection = NumberFormatter.formatValue(results[0], 2).concat(" ").concat(getResources().getString(R.string.size_ed))
                .concat(" | ").concat(NumberFormatter.formatValue(formulas.diameterFromArea(results[0]), 2)).concat(" ").concat(getResources().getString(R.string.dm_ed));
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        String stockTon = String.format(Locale.US,"%.2f %s", results[2], "%");
        String stockVolt = String.format(Locale.US," %.1f %s",results[3], getResources().getString(R.string.om_label_V));
        String stockPow = String.format(Locale.US,"%.1f %s", results[4], "%");
        String density = String.format(Locale.US,"%.1f %s", results[5], "%");
        String cableLen = String.format(Locale.US,"%.1f %s", results[6], getResources().getString(R.string.metr_ed));
        String cableCur = String.format(Locale.US,"%.1f %s", results[7], getResources().getString(R.string.om_label_I));
        String cablePower = String.format(Locale.US,"%.1f %s", results[8], getResources().getString(R.string.kilo_power_ed));
        String CableCurMax = String.format(Locale.US,"%.1f %s", results[11], getResources().getString(R.string.om_label_I));
        String cablePowerMax = String.format(Locale.US,"%.1f %s", results[12], getResources().getString(R.string.kilo_power_ed));
        String leakage = String.format(Locale.US,"%.2f %s", results[13], getResources().getString(R.string.milli_amps));
        String hazard = "-";
        String autoCurrent = "-";
        String leakageZO = "-";
        // A zero breaker value in slot 9 prints "-". Slots 14 and 15 are printed only when slot 14
        // is non-zero; otherwise those rows keep "-".
        if(results[9] == 0) autoCurrent = "-";
        else {
            autoCurrent = String.format(Locale.US,"%.1f %s", results[9], getResources().getString(R.string.om_label_I));
            if (results[14] != 0.0) {
                hazard = String.format(Locale.US, "%.1f %s", results[14], getResources().getString(R.string.om_label_I));
                leakageZO = String.format(Locale.US, "%.2f %s", results[15], getResources().getString(R.string.milli_amps));
            }
        }
        String minKz = "";
        String eMeasure = getResources().getString(R.string.om_label_I);
        if (results[10] == 0) minKz = "";
        else {
            double minKzValue = results[10];
            // Values of 1000 or more switch to the kilo unit, so 2500 prints as 2.5 with
            // kilo_amps_ed. A zero value leaves the row empty.
            if (minKzValue >= 1000) {
                minKzValue /= 1000;
                eMeasure = getResources().getString(R.string.kilo_amps_ed);
            }
            minKz = String.format(Locale.US, "%.1f %s", minKzValue, eMeasure);
        }
        double phase = 3.0;
        // The count is parsed again from its field and shown as a whole number, so 3.7 prints as
        // 3. Empty text, "." or a value of 0 or less shows 3.
        if(!"".equals(onpEdit.getText().toString()) && !".".equals(onpEdit.getText().toString())){
            phase = Double.parseDouble(onpEdit.getText().toString());
            if (phase <= 0.0) phase = 3.0;
        }
        String phones = "<tr><td>".concat(getResources().getString(R.string.drop_count_label))
                .concat("</td><td style ='width:35%;'>").concat(String.valueOf((int) phase)).concat("</td></tr>")
                .concat("<tr><td>").concat(getResources().getString(R.string.onp_correction_res)).concat("</td><td style ='width:35%;'>")
                .concat(String.valueOf(resistanceFactor)).concat("</td></tr>");
        String temper = getResources().getString(R.string.factor_temp);
        String tVal = (temperatureSpinner.getSelectedItem()).toString();
        // Temperature position 0 prints a fixed 25 °C, or 15 °C for whoSpinner positions 9 and 10.
        // Those two positions also switch to the factor_tempg label.
        if(temperatureSpinner.getSelectedItemPosition() == 0){
            tVal = "25 °C";
        }
        if(whoSpinner.getSelectedItemPosition() == 9 || whoSpinner.getSelectedItemPosition() == 10){
            if(temperatureSpinner.getSelectedItemPosition() == 0){
                tVal = "15 °C";
            }
            temper = getResources().getString(R.string.factor_tempg);
        }
        String tempFactors = "<tr><td>".concat(tempLabel.getText().toString()).concat("</td>")
                .concat("<td style ='width:35%;'>").concat(tVal).concat("</td></tr><tr><td>")
                .concat(temper).concat("</td><td style ='width:35%;'>").concat(String.valueOf(tempFactor)).concat("</td></tr>");

        // The user factor is parsed again from its field, with the same fallback to 1.0 that
        // calculate uses.
        double coef = 1.0;
        if(!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())){
            coef = Double.parseDouble(userFactorEdit.getText().toString());
            if (coef <= 0.0) coef = 1.0;
        }
        String moreFactor = "<tr><td>".concat(getResources().getString(R.string.user_factor)).concat("</td><td >")
                .concat(String.valueOf(coef)).concat("</td></tr>");
        String cableLength = lengthEdit.getText().toString().concat(" ").concat(lengthSpinner.getSelectedItem().toString());
        String voltage = voltageEdit.getText().toString().concat(" ").concat(getResources().getString(R.string.om_label_V));
        String drops = lossEdit.getText().toString().concat(" ").concat(dropSpinner.getSelectedItem().toString());
        String current = currentEdit17.getText().toString().concat(" ").concat(getResources().getString(R.string.om_label_I));
        String power = powerEdit.getText().toString().concat(" ").concat(getResources().getString(R.string.kilo_power_ed));
        String cableRes = "";
        // Resistance comes from default preferences, with fallbacks 17.5 for material position 0
        // and 27.1 for any other position.
        if (materialSpinner.getSelectedItemPosition() == 0) cableRes = defaultPrefs.getString("coopr_preference", "17.5").concat(" ")
                .concat(getResources().getString(R.string.ohms_km));
        else cableRes = defaultPrefs.getString("alumr_preference", "27.1").concat(" ").concat(getResources().getString(R.string.ohms_km));
        String safety = "-";
        if (reserveEdit.isEnabled() && !"".equals(reserveEdit.getText().toString()) && !".".equals(reserveEdit.getText().toString())) {
            safety = reserveEdit.getText().toString().concat(" %");
        }
        String reactivity = "0 ".concat(getResources().getString(R.string.ohms_km));
        // An empty cable_r_preference keeps the "0" text built just above.
        if(!("".equals(defaultPrefs.getString("cable_r_preference", "0")))) reactivity = defaultPrefs.getString("cable_r_preference", "0").concat(" ")
                .concat(getResources().getString(R.string.ohms_km));
        String heat = String.valueOf(Math.round(maxTemp)).concat(" °C");
        // Style text from loadReportText is placed inside the style element of the head.
        String style = loadReportText();
        Calendar c = Calendar.getInstance();
        DateFormat df = DateFormat.getDateTimeInstance();
        String formattedDate = df.format(c.getTime());
        String html = "<!doctype html>";
        // ViewCompat returns 1 for a right-to-left layout, so the report then opens with an
        // element carrying dir='rtl'.
        if (ViewCompat.getLayoutDirection(getView()) == 1 ) html = "<!doctype html><HTML dir='rtl'>";
        String pue = "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" +
                style + "</style></head><body>" +
                "<div class='content'><p align = 'center'><i>" + getResources().getString(R.string.res_output_puesize) + " (ПУЭ)</i></p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                "<tr><td>" + getResources().getString(R.string.section_label) + "</td><td >" + outputSection + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_tCurr) + "</td><td >" + heat + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.drop_output) + "</td><td >" + stockTon + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.drop_output_volt) + "</td><td >" + stockVolt + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_stokI) + "</td><td >" + stockPow + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_stokS) + "</td><td >" + density + "</td></tr>" +
                "<tr ><td>" + getResources().getString(R.string.res_maxL) + "</td><td >" + cableLen + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_maxI) + "</td><td >" + cableCur + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_maxP) + "</td><td >" + cablePower + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_maxCurrCable) + "</td><td >" + CableCurMax + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_maxPCable) + "</td><td >" + cablePowerMax + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_br) + "</td><td >" + autoCurrent +"</td></tr>" +
                "<td>" + getResources().getString(R.string.res_leakage) + "</td><td >" + leakage +"</td></tr>" +
                "<td>" + getResources().getString(R.string.res_yzo) + "</td><td >" + hazard +"</td></tr>" +
                "<td>" + getResources().getString(R.string.res_yzoCurrent) + "</td><td >" + leakageZO +"</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_minKz) + "</td><td style = 'width:35%;'>" + minKz + "</td>" +
                "</table>" +
                "<p></p><table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_mat) + "</td><td >" + materialSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td >" + sortSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td align='center' colspan = 2 >" + whoSpinner.getSelectedItem().toString() + "</td></tr>" +
                phones +
                tempFactors +
                moreFactor +
                "<tr><td>" + getResources().getString(R.string.res_cos) + "</td>" + color + cosEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_l) + "</td><td >" + cableLength + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_u) + "</td><td >" + voltage + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_loss) + "</td><td >" + drops + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_I) + "</td><td >" + current + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_P) + "</td>" + color + power + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_stokbrI) + "</td><td >" + safety + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_xCable) + "</td><td >" + reactivity + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_rCable) + "</td><td  style = 'width:35%;'>" + cableRes + "</td></tr>" +
                "</table>" +
                extraNote + "<p align = 'right'>" + formattedDate + "</p></div></body></html>";
        return html + pue;
        }

    // colors the edit red while it still holds the value taken over from the groups calculation
   void highlightGroupValue(ElMyEdit focusedEdit) {
        // Works only after a groups result. The normal text colour is black unless
        // checkbox_theme_preference is off and the theme is not th_white, in which case it is
        // white.
        if (hasGroupsResult) {
            String theme = defaultPrefs.getString("themes_preference", "th_white");
            int targetColor = Color.BLACK;
            if (!defaultPrefs.getBoolean("checkbox_theme_preference", true)) {
                if(!theme.equals("th_white")) targetColor = Color.WHITE;
            }
            double val = 0.0, groupVal = 0.0;
            if (focusedEdit.equals(cosEdit)) {
                if (cosEdit.getText().length() > 0) {
                    try {
                        val = Double.parseDouble(cosEdit.getText().toString());
                    } catch (Exception ignored) {
                    }
                }
                if (!"".equals(groupCos)) {
                    try {
                        groupVal = Double.parseDouble(groupCos);
                    } catch (Exception ignored) {
                    }
                }
                // A zero group value never highlights. With groupCos 0.85, text 0.85 turns red and
                // 0.9 returns to the normal colour.
                if (groupVal != 0.0 && val == groupVal) {
                    cosEdit.highlighted = true;
                    cosEdit.setTextColor(Color.RED);
                } else {
                    cosEdit.highlighted = false;
                    cosEdit.setTextColor(targetColor);
                }
            }
            // Each call checks only the edit it was given, so cos and power highlights update
            // independently.
            if (focusedEdit.equals(powerEdit)) {
                if (powerEdit.getText().length() > 0) {
                    val = 0.0;
                    try {
                        val = Double.parseDouble(powerEdit.getText().toString());
                    } catch (Exception ignored) {
                    }
                }
                if (!"".equals(groupPower)) {
                    groupVal = 0.0;
                    try {
                        groupVal = Double.parseDouble(groupPower);
                    } catch (Exception ignored) {
                    }
                }
                if (groupVal != 0.0 && val == groupVal) {
                    powerEdit.highlighted = true;
                    powerEdit.setTextColor(Color.RED);
                } else {
                    powerEdit.highlighted = false;
                    powerEdit.setTextColor(targetColor);
                }
            }
        }
    }

    // true while cos and power still equal the values taken over from the groups calculation
    boolean matchesGroupValues() {
       // A group value that parses to zero counts as a match, so with a zero group power only cos
       // decides. Cos 0.85 against a group cos of 0.85 gives true, and 0.9 gives false.
       boolean result = false;
        double val = 0.0, groupVal = 0.0;
        if (cosEdit.getText().length() > 0) {
            try {
                val = Double.parseDouble(cosEdit.getText().toString());
            } catch (Exception ignored) {
            }
        }
        if (!"".equals(groupCos)) {
            try {
                groupVal = Double.parseDouble(groupCos);
            } catch (Exception ignored) {
            }
        }
        // Power is compared only after cos matches, and both must match for the result to be true.
        if (groupVal == 0.0 || val == groupVal) {
            if (powerEdit.getText().length() > 0) {
                val = 0.0;
                try {
                    val = Double.parseDouble(powerEdit.getText().toString());
                } catch (Exception ignored) {
                }
            }
            if (!"".equals(groupPower)) {
                groupVal = 0.0;
                try {
                    groupVal = Double.parseDouble(groupPower);
                } catch (Exception ignored) {
                }
            }

            if (groupVal == 0.0 || val == groupVal) {
                result = true;
            }
            }
            return result;
    }

    @Override
    public void onStart() {
        // Runs each time the fragment starts. In groups mode it loads power and cos once and
        // clears the other inputs for the user. Otherwise it restores the saved inputs and forces
        // a calculation.
        super.onStart();

        formulas = new NumberFormatter();
        if (groupsMode) {
            // edited is cleared first so the setText calls below, which fire the watchers, reach
            // calculate with false and do no work on half-filled fields.
            edited = false;
            currentMode = false;
            powerMode = true;
            powerEdit.setFocusable(true);
            powerEdit.setEnabled(true);
            powerEdit.setFocusableInTouchMode(true);
            powerEdit.setText(groupPower);
            powerModeRadio.setChecked(true);
            currentEdit17.setFocusable(false);
            currentEdit17.setEnabled(false);
            currentEdit17.setFocusableInTouchMode(false);
            currentEdit17.setText("");
            currentModeRadio.setChecked(false);
            onpEdit.setText("3");
            cosEdit.setText(groupCos);
            lengthEdit.setText("");
            voltageEdit.setText("");
            userFactorEdit.setText("1");
            reserveEdit.setText("");
            reserveEdit.setEnabled(true);
            lossEdit.setText("3");
            lengthSpinner.setSelection(savePrefs.getInt("edl", 0));
            // breakerOn is set to the opposite of the wanted state because performClick flips it.
            // Here true becomes false, which hides the breaker row and disables the reserve field
            // enabled just above.
            breakerOn = true;
            breakerCheck.performClick();
            lengthEdit.requestFocus();
            focusInputByTag(0);
            // Cleared so the next onStart restores the saved inputs instead of reloading the group
            // values.
            groupsMode = !groupsMode;
        } else {
            currentMode = savePrefs.getBoolean("rbi", true);
            powerMode = savePrefs.getBoolean("rbp", false);
            whoSpinner.setSelection(savePrefs.getInt("who", 0));
            materialSpinner.setSelection(savePrefs.getInt("mat", 0));
            sortSpinner.setSelection(savePrefs.getInt("sort", 0));
            temperatureSpinner.setSelection(savePrefs.getInt("temp", 0));
            powerModeRadio.setChecked(savePrefs.getBoolean("rbp", false));
            powerEdit.setEnabled(savePrefs.getBoolean("rbp", false));
            powerEdit.setFocusable(savePrefs.getBoolean("rbp", false));
            powerEdit.setFocusableInTouchMode(savePrefs.getBoolean("rbp", false));
            currentModeRadio.setChecked(savePrefs.getBoolean("rbi", true));
            currentEdit17.setEnabled(savePrefs.getBoolean("rbi", true));
            currentEdit17.setFocusable(savePrefs.getBoolean("rbi", true));
            currentEdit17.setFocusableInTouchMode(savePrefs.getBoolean("rbi", true));
            cosEdit.setText(savePrefs.getString("cos", ""));
            lengthEdit.setText(savePrefs.getString("len", ""));
            currentEdit17.setText(savePrefs.getString("i", ""));
            powerEdit.setText(savePrefs.getString("p", ""));
            lossEdit.setText(savePrefs.getString("loss", "3"));
            voltageEdit.setText(savePrefs.getString("u", ""));
            onpEdit.setText(savePrefs.getString("onp", "3"));
            userFactorEdit.setText(savePrefs.getString("user", "1"));
            reserveEdit.setText(savePrefs.getString("reserve", ""));
            lengthSpinner.setSelection(savePrefs.getInt("edl", 0));
            dropSpinner.setSelection(savePrefs.getInt("edd", 0));
            // The saved "box" value is inverted here so performClick flips it back. That click
            // also sets the check image, the reserve field and the breaker row to match.
            breakerOn = !savePrefs.getBoolean("box", false);
            breakerCheck.performClick();
            cosEdit.requestFocus();
            // Forced with true because onPause leaves edited false.
            calculate(true);
        }
    }

    /**
     * Shows one of three states. 0 hides the result, shows the error bar and hands it to
     * collectFlags; 1 shows pye_error; any other value shows br_error in the result line. Each
     * state disables the More button.
     */
    private void focusInputByTag(int tags) {
        if (tags == 0) {
            resultView.setText("");
            resultView.setVisibility(View.GONE);
            errorBar.setVisibility(View.VISIBLE);
            collectFlags(errorBar);
        } else {
            if (tags == 1) {
                resultView.setVisibility(View.VISIBLE);
                errorBar.setVisibility(View.GONE);
                resultView.setText(getResources().getString(R.string.pye_error));
            }
            else {
                resultView.setVisibility(View.VISIBLE);
                errorBar.setVisibility(View.GONE);
                resultView.setText(getResources().getString(R.string.br_error));
            }
        }
        moreButton.setEnabled(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Finds the views and attaches every listener. onStart runs after this and fills the
        // fields, so the watchers are in place before its setText calls.
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) hasThreePanes = true;
        assert getView() != null;
        Button bClear = (Button) getView().findViewById(R.id.button_clear);
        bClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to current mode with 3 for count and loss and 1 for the user factor.
                // edited is cleared first so the resets do not calculate. Dropping hasGroupsResult
                // stops the highlighting and the groups note.
                edited = false;
                currentMode = true;
                powerMode = false;
                powerEdit.setFocusable(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setText("");
                powerModeRadio.setChecked(false);
                currentEdit17.setFocusable(true);
                currentEdit17.setEnabled(true);
                currentEdit17.setFocusableInTouchMode(true);
                currentEdit17.setText("");
                currentModeRadio.setChecked(true);
                onpEdit.setText("3");
                cosEdit.setText("");
                lengthEdit.setText("");
                voltageEdit.setText("");
                reserveEdit.setText("");
                reserveEdit.setEnabled(false);
                lossEdit.setText("3");
                userFactorEdit.setText("1");
                // Set true so that performClick turns the breaker off.
                breakerOn = true;
                breakerCheck.performClick();
                whoSpinner.setSelection(0);
                materialSpinner.setSelection(0);
                sortSpinner.setSelection(0);
                temperatureSpinner.setSelection(0);
                dropSpinner.setSelection(0);
                cosEdit.requestFocus();
                focusInputByTag(0);
                hasGroupsResult = false;
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against no run yet, a failed validation (empty array) and the two error
                // codes.
                if (results == null || results.length ==0 || results[0] == -1 || results[0] == -2) return;
                // Wide layouts put the report in a CommentFragment inside calculation_fragment and
                // add it to the back stack. Other layouts start MainCalcActivity with category
                // index 41.
                if(hasThreePanes){
                    CommentFragment comment = new CommentFragment();
                    Bundle bundle = new Bundle();

                    // The groups note is passed only while hasGroupsResult is set. buildReport
                    // still drops it if cos or power no longer match.
                    if (hasGroupsResult) bundle.putString("datacalc",buildReport(groupsResult));
                    else bundle.putString("datacalc",buildReport(""));
                    bundle.putString("app", getResources().getString(R.string.res_output_puesize));
                    comment.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, comment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                }
                else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    if (hasGroupsResult) intent.putExtra("datacalc", buildReport(groupsResult));
                    else intent.putExtra("datacalc", buildReport(""));
                    intent.putExtra("app", getResources().getString(R.string.res_output_puesize));
                    startActivity(intent);
                }
            }
        });
        breakerLayout = (LinearLayout) getView().findViewById(R.id.ll_is_breaker);
        breakerCheck = (ImageView) getView().findViewById(R.id.is_breaker_check);
        breakerCheck.setOnTouchListener(consumeTouchListener);
        breakerCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the breaker option. Off disables the reserve field and hides the breaker
                // row; on does the reverse. The flag flips afterwards and a recalculation follows.
                if(breakerOn){
                    reserveEdit.setEnabled(false);
                    breakerCheck.setImageResource(R.drawable.btn_check_off);
                    breakerLayout.setVisibility(View.GONE);
                }else {
                    breakerCheck.setImageResource(R.drawable.btn_check_on);
                    reserveEdit.setEnabled(true);
                    breakerLayout.setVisibility(View.VISIBLE);
                }
                breakerOn = !breakerOn;
                calculate(edited);
            }
        });

       errorBar = (InputError) getView().findViewById(R.id.errBar);

        resultView = (TextView) getView().findViewById(R.id.tvres_sec);
        tempLabel = (TextView) getView().findViewById(R.id.tv_temp_pye);

        cosEdit = (ElMyEdit)getView().findViewById(R.id.seditcosF);
        lengthEdit = (ElMyEdit)getView().findViewById(R.id.seditl);
        reserveEdit = (ElMyEdit)getView().findViewById(R.id.et_reserve_breaker);
        currentEdit17 = (ElMyEdit)getView().findViewById(R.id.sediti);
        powerEdit = (ElMyEdit)getView().findViewById(R.id.seditp);
        voltageEdit = (ElMyEdit)getView().findViewById(R.id.seditu);
        lossEdit = (ElMyEdit)getView().findViewById(R.id.seditloss);
        onpEdit = (ElMyEdit)getView().findViewById(R.id.seditonp);

        // TYPE_NULL keeps the system soft keyboard from opening for this field. keyTouchListener
        // and focusListener come from the parent class; the same setup repeats for each numeric
        // field below.
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        // Length, loss and count use the fragment's own watcher; the other fields get their own
        // watchers further down.
        lengthEdit.addTextChangedListener(this);
        lengthEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        reserveEdit.setInputType(InputType.TYPE_NULL);
        reserveEdit.setOnTouchListener(keyTouchListener);
        reserveEdit.setOnFocusChangeListener(focusListener);
        reserveEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        currentEdit17.setInputType(InputType.TYPE_NULL);
        currentEdit17.setOnTouchListener(keyTouchListener);
        currentEdit17.setOnFocusChangeListener(focusListener);
        currentEdit17.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        lossEdit.setInputType(InputType.TYPE_NULL);
        lossEdit.setOnTouchListener(keyTouchListener);
        lossEdit.setOnFocusChangeListener(focusListener);
        lossEdit.addTextChangedListener(this);
        lossEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        onpEdit.setInputType(InputType.TYPE_NULL);
        onpEdit.setOnTouchListener(keyTouchListener);
        onpEdit.setOnFocusChangeListener(focusListener);
        onpEdit.addTextChangedListener(this);
        // The count field uses DigitInputFilter instead of the decimal filter the other fields
        // use.
        onpEdit.setFilters(new InputFilter[] { new DigitInputFilter() });

        currentModeRadio = (RadioButton) getView().findViewById(R.id.srbi);
        currentModeRadio.setOnTouchListener(consumeTouchListener);
        powerModeRadio = (RadioButton) getView().findViewById(R.id.srbp);
        powerModeRadio.setOnTouchListener(consumeTouchListener);

        ArrayList<String> whoValues = new ArrayList<>();
        Collections.addAll(whoValues, getResources().getStringArray(R.array.arr_wire_who));
        materialSpinner = (ElMySpinner) getView().findViewById(R.id.spinnerMat);
        ArrayAdapter<String> adapterArr  = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.wire_select_mat));
        adapterArr.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(adapterArr);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sortSpinner = (ElMySpinner) getView().findViewById(R.id.spinnersort_of_current);
        ArrayAdapter<String> adapterSort  = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.section_sort_of_current));
        adapterSort.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sortSpinner.setAdapter(adapterSort);
        sortSpinner.setOnTouchListener(consumeTouchListener);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Sort position 5 forces cos to 1 and locks the field; any other position unlocks
                // it without changing its text. The linked current or power is then recomputed,
                // because the phase formula depends on the sort position.
                if (i == 5) {
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                } else {
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }
                if (currentMode) {
                    powerEdit.setText(NumberFormatter.formatValue(calcPower(), 4));
                } else {
                    if (powerMode) {
                        currentEdit17.setText(NumberFormatter.formatValue(calcCurrent(), 4));
                    }
                }
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        temperatureSpinner = (ElMySpinner) getView().findViewById(R.id.spinnertemperature);
        ArrayAdapter<String> adapterTemp  = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.section_temperature));
        adapterTemp.setDropDownViewResource(R.layout.spinner_dropdown_item);
        temperatureSpinner.setAdapter(adapterTemp);
        temperatureSpinner.setOnTouchListener(consumeTouchListener);
        temperatureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        whoSpinner = (ElMySpinner) getView().findViewById(R.id.spinnerWho);
        ArrayAdapter<String> adapterWho = new StringArrayAdapter(getActivity(), whoValues);
        adapterWho.setDropDownViewResource(R.layout.spinner_dropdown_item);
        whoSpinner.setAdapter(adapterWho);
        whoSpinner.setOnTouchListener(consumeTouchListener);
        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Positions 9 and 10 switch the temperature label to res_t_gr. buildReport checks
                // the same two positions for its temperature row.
                if (i == 9 || i == 10) {
                    tempLabel.setText(getResources().getString(R.string.res_t_gr));
                } else {
                    tempLabel.setText(getResources().getString(R.string.ambient_label));
                }
                // Only positions 1 to 5 let the user edit the count. Any other position writes 3
                // and locks the field, so calculate falls back to 3.
                switch (i) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        onpEdit.setEnabled(true);
                        onpEdit.setFocusable(true);
                        onpEdit.setFocusableInTouchMode(true);
                        break;
                    default:
                        onpEdit.setText("3");
                        onpEdit.setEnabled(false);
                        onpEdit.setFocusable(false);
                        onpEdit.setFocusableInTouchMode(false);
                }
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> adapterLen = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.ed_section_len));
        ArrayAdapter<String> adapterDrop = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.maxl_select_drop));

        // Radio clicks only change which of current and power is editable. They do not recalculate
        // or refresh the other field.
        currentModeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentMode = true;
                powerMode = false;
                powerModeRadio.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setFocusable(false);
                currentEdit17.setEnabled(true);
                currentModeRadio.setChecked(true);
                currentEdit17.setFocusable(true);
                currentEdit17.setFocusableInTouchMode(true);
                currentEdit17.requestFocus();
            }
        });
        powerModeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentMode = false;
                powerMode = true;
                currentModeRadio.setChecked(false);
                currentEdit17.setEnabled(false);
                currentEdit17.setFocusable(false);
                currentEdit17.setFocusableInTouchMode(false);
                powerModeRadio.setChecked(true);
                powerEdit.setEnabled(true);
                powerEdit.setFocusable(true);
                powerEdit.setFocusableInTouchMode(true);
                powerEdit.requestFocus();
            }
        });

        // Recalculates on any change, including empty text, which calculate then treats as no
        // reserve.
        reserveEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                calculate(edited);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Empty text or "." shows the error bar. A cos above 1 shows a toast and is reset
                // to 1, which runs this watcher again with the new text; focus is cleared and
                // requested again.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    if (Float.parseFloat(cosEdit.getText().toString()) > 1) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    // The field that is not being edited is refreshed from the new cos, formatted
                    // to four decimals.
                    if (currentMode) {
                        powerEdit.setText(NumberFormatter.formatValue(calcPower(), 4));
                    } else {
                        if (powerMode) {
                            currentEdit17.setText(NumberFormatter.formatValue(calcCurrent(), 4));
                        }
                    }
                    highlightGroupValue(cosEdit);
                    calculate(edited);
                } else focusInputByTag(0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        powerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    // Only a focused, user-edited field recomputes current. So calcPower writing
                    // here in current mode does not trigger calcCurrent, while the highlight check
                    // still runs.
                    if (powerEdit.isFocused()) {
                        currentEdit17.setText(NumberFormatter.formatValue(calcCurrent(), 4));
                        calculate(edited);
                    }
                    highlightGroupValue(powerEdit);
                } else  focusInputByTag(0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        voltageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // A voltage change refreshes whichever of power or current is derived, then
                // recalculates.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    if (currentMode) {
                        powerEdit.setText(NumberFormatter.formatValue(calcPower(), 4));
                    } else {
                        if (powerMode) {
                            currentEdit17.setText(NumberFormatter.formatValue(calcCurrent(), 4));
                        }
                    }
                    calculate(edited);
                } else focusInputByTag(0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        currentEdit17.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    // Same focus rule as the power watcher, with current as the source and power
                    // derived.
                    if (currentEdit17.isFocused()) {
                        powerEdit.setText(NumberFormatter.formatValue(calcPower(), 4));
                        calculate(edited);
                    }
                } else focusInputByTag(0);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lengthSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_len);
        lengthSpinner.setAdapter(adapterLen);
        lengthSpinner.setOnTouchListener(consumeTouchListener);
        lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Drop-down layouts for the length and drop adapters are set after the adapters are
        // attached.
        adapterLen.setDropDownViewResource(R.layout.spinner_dropdown_item);

        dropSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_drop);
        dropSpinner.setAdapter(adapterDrop);
        dropSpinner.setOnTouchListener(consumeTouchListener);
        dropSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        adapterDrop.setDropDownViewResource(R.layout.spinner_dropdown_item);

        userFactorEdit = (ElMyEdit)getView().findViewById(R.id.iec_user_factor);
        userFactorEdit.setInputType(InputType.TYPE_NULL);
        userFactorEdit.setOnTouchListener(keyTouchListener);
        userFactorEdit.setOnFocusChangeListener(focusListener);
        userFactorEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });
        // Set before the watcher is added, so this initial 1 does not trigger a calculation.
        userFactorEdit.setText("1");
        userFactorEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    // Factors above 1 show a toast and are reset to 1, so the field never keeps a
                    // value above 1.
                    if (Float.parseFloat(userFactorEdit.getText().toString()) > 1) {
                        showToast(R.string.no_user);
                        userFactorEdit.setText("1");
                        userFactorEdit.clearFocus();
                        userFactorEdit.requestFocus();
                    }
                    calculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // edited is cleared on leaving, so the setText calls in the next onStart do not calculate
        // before its forced run.
        edited = false;
        SharedPreferences.Editor e = savePrefs.edit();
        e.putBoolean("rbi", currentModeRadio.isChecked());
        e.putBoolean("rbp", powerModeRadio.isChecked());
        e.putInt("edl", lengthSpinner.getSelectedItemPosition());
        e.putInt("edd", dropSpinner.getSelectedItemPosition());
        e.putInt("mat", materialSpinner.getSelectedItemPosition());
        e.putInt("sort", sortSpinner.getSelectedItemPosition());
        e.putInt("temp", temperatureSpinner.getSelectedItemPosition());
        e.putInt("who", whoSpinner.getSelectedItemPosition());
        e.putString("i", currentEdit17.getText().toString());
        e.putString("p", powerEdit.getText().toString());
        e.putString("u", voltageEdit.getText().toString());
        e.putString("cos", cosEdit.getText().toString());
        e.putString("len", lengthEdit.getText().toString());
        e.putString("loss", lossEdit.getText().toString());
        e.putString("onp", onpEdit.getText().toString());
        e.putString("tv_temp", tempLabel.getText().toString());
        e.putString("reserve", reserveEdit.getText().toString());
        // box stores breakerOn itself; onStart inverts it before performClick.
        e.putBoolean("box", breakerOn);
        e.putString("user", userFactorEdit.getText().toString());

        // apply stores the values in memory at once and writes them to disk in the background.
        e.apply();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Non-empty text from length, loss or count recalculates while edited is set. Empty text
        // or "." shows the error bar.
        if(!"".equals(s.toString()) && !".".equals(s.toString())) calculate(edited);
        else focusInputByTag(0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
