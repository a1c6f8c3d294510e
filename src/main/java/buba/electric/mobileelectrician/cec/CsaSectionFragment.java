/*
 * Sizes a conductor for a load. The inputs are current or power, voltage, power factor, length,
 * allowed voltage drop, material, insulation, installation, ambient temperature, number of
 * conductors bundled together and an optional breaker check. The result is the chosen size and its
 * estimated conductor temperature. Input watchers and spinner listeners all lead into calculate,
 * which validates the fields, converts units and factors, and passes them to solveCable;
 * solveCable loops over candidate sizes until the drop and breaker checks pass and returns a
 * twelve-value array that showResult and buildReport read by position. calculate does nothing
 * unless passed true, so the recomputing listeners pass the edited flag, and onResume forces one
 * run after restoring the state onPause saved. A groups-mode argument replaces that restore with
 * preset cos and power values, which buildReport and collectFilledFlags compare the fields
 * against.
 */
package buba.electric.mobileelectrician.cec;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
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

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.HelpFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CsaSectionFragment extends ElectricKeyboardFragment implements TextWatcher{

    /**
     * App-wide preferences, read only by buildReport (resistance values printed in the report) and
     * collectFilledFlags (theme settings that pick the normal text colour).
     */
    private SharedPreferences defaultPrefs;
    /**
     * Per-calculator store written in onPause and read in onResume; a key must be spelled the same
     * in both places, or the value falls back to its default on restore.
     */
    private SharedPreferences statePrefs;

    /**
     * Set from a boolean resource in onActivityCreated; when true, the report and help open as a
     * replacement fragment in this activity instead of starting a new activity.
     */
    private boolean threePanes = false;
    /**
     * Voltage-drop, length, power and current formulas used by solveCable and the conversion
     * helpers; onResume replaces it with a new instance.
     */
    private NumberFormatter calc = new NumberFormatter();
    /**
     * Section tables, correction factors, size labels and breaker ratings, all looked up by
     * spinner indexes.
     */
    private WireTable wireCalc = new WireTable();
    private TextView resultText, tempText;
    /**
     * Backs tempSpinner; loadTempOptions empties and refills it so the ambient-temperature list
     * matches the selected insulation type.
     */
    private ArrayAdapter<String> tempAdapter = null;
    private ElMySpinner whoSpinner = null;
    private ElMySpinner typeSpinner = null;
    private ElMySpinner matSpinner = null;
    private ElMySpinner tempSpinner = null;
    private ElMySpinner phaseSpinner = null;
    private ElMySpinner lenSpinner = null;
    private ElMySpinner dropSpinner = null;
    private ElMyEdit currentEdit7 = null;
    private ElMyEdit powerEdit = null;
    private ElMyEdit cosEdit = null;
    private ElMyEdit lengthEdit = null;
    private ElMyEdit voltageEdit = null;
    private ElMyEdit lossEdit = null;
    private ElMyEdit onpEdit = null;
    private ElMyEdit userFactorEdit = null;
    private Button moreButton;
    /**
     * Container for the reserve field, shown only while the breaker check is on.
     */
    private LinearLayout breakerLayout;
    /**
     * Which of current and power the user types; whenever voltage, cos or phase changes, the other
     * field is derived from it by powerFromCurrent or currentFromPower.
     */
    private boolean currentMode = true;
    private boolean powerMode = false;
    /**
     * Last output of solveCable. It is null before any run and an empty array after a calculate
     * that returned early on bad input. It is {-1} for no cable or a solver exception, {-2} for no
     * breaker, and otherwise twelve values read by index in showResult and buildReport.
     */
    private double[] results = null;
    /**
     * Estimated conductor temperature from the last successful calculate, shown in tempText and
     * repeated in the report; it starts at 30.
     */
    private double conductorTemp = 30;
    /**
     * Ambient-temperature factor, reset by solveCable on every run and printed in the report.
     */
    private double tempCorrection = 1;
    /**
     * Bundling factor for the conductor count, computed in calculate, passed into solveCable and
     * printed in the report.
     */
    private double onpCorrection = 1;
    /**
     * Reset to 1 when the field is emptied; see calculate.
     */
    private double userFactor = 1; // по умолчанию
    /**
     * Shown by focusInputByTag(0) in place of resultText when inputs are missing or invalid.
     */
    private InputError errorBar;
    private RadioButton currentRadio, powerRadio;
    private ImageView infoIcon, breakerCheck;
    /**
     * Reserve percentage added to the load before a breaker rating is chosen; calculate and
     * buildReport read it only while it is enabled, that is while the breaker check is on.
     */
    private ElMyEdit reserveEdit;
    /**
     * Whether the breaker check runs. Only breakerCheck's click handler flips it, so code that
     * wants a given final state sets the opposite value first and then performs the click.
     */
    private boolean breakerEnabled = false;

    /**
     * Reads every input, rejects bad ones through focusInputByTag, converts units and factors into
     * the form solveCable expects, and displays the result. With isEdited false it returns without
     * touching anything, which keeps listener calls idle while edited is false.
     */
    private void calculate(boolean isEdited) {
        if (isEdited) {
            double current, power, reserveFactor = 1, voltage, cos, length, loss, onp ;
            // Cleared up front so any early return below leaves an empty array, which the report
            // button treats as no result.
            results = new double[0];
            try {
                // All six fields must parse, including power in current mode, where powerEdit
                // holds a derived value; an empty field throws and lands in the catch as an input
                // error.
                current = Double.parseDouble(currentEdit7.getText().toString());
                power = Double.parseDouble(powerEdit.getText().toString());
                voltage = Double.parseDouble(voltageEdit.getText().toString());
                cos = Double.parseDouble(cosEdit.getText().toString());
                length = Double.parseDouble(lengthEdit.getText().toString());
                loss = Double.parseDouble(lossEdit.getText().toString());
                // When onpEdit is disabled (installation index 0 fixes it), 3 is used whatever its
                // text says.
                if (onpEdit.isEnabled())
                    onp = Double.parseDouble(onpEdit.getText().toString());
                else
                    onp = 3;
            } catch (Exception e) {
                focusInputByTag(0);
                return;
            }
            // A zero power factor counts as an input error and stops before any sizing.
            if (cos == 0) {
                focusInputByTag(0);
                return;
            }

            // A typed 0 becomes 1 so the length margin later computed as maxL / (L / 100) never
            // divides by zero.
            if (length == 0)
                length = 1;

            // Power is validated only while its field is enabled (power mode); in current mode a
            // derived power of 0 does not block the calculation.
            if (power <= 0 && powerEdit.isEnabled()) {
                focusInputByTag(0);
                return;
            }

            // Current must be positive in both modes, because in power mode currentEdit7 holds the
            // value derived from power.
            if (current <= 0 || voltage <= 0 || onp <= 0) {
                focusInputByTag(0);
                return;
            }

            // коэффициент надежности
            if (reserveEdit.isEnabled()) {
                // Reserve is a percentage: 25 gives 1 + 25 / 100 = 1.25. An empty or lone '.'
                // entry keeps 1, and a result of zero or below, such as -150 giving -0.5, also
                // falls back to 1.
                if (!"".equals(reserveEdit.getText().toString()) && !".".equals(reserveEdit.getText().toString())) {
                    reserveFactor = (1 + Double.parseDouble(reserveEdit.getText().toString()) / 100);
                    if (reserveFactor <= 0) // Защитный ноль
                        reserveFactor = 1;
                }
            }

            // коэффициент пользователя
            if (!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())) {
                // Stored in the field userFactor that solveCable reads. An empty or "." entry
                // resets it to 1.
                userFactor = (Double.parseDouble(userFactorEdit.getText().toString()));
                if (userFactor <= 0) // Защитный ноль
                    userFactor = 1;
            } else {
                userFactor = 1; // по умолчанию
            }


            // Spinner positions go on as plain indexes into WireTable lookups, so reordering a
            // spinner's string array changes what its index selects.
            int indexMat = matSpinner.getSelectedItemPosition();
            int indexTypePhase = phaseSpinner.getSelectedItemPosition();
            int indexTemp = tempSpinner.getSelectedItemPosition();
            int indexWho = whoSpinner.getSelectedItemPosition();
            int indexTypeInsulation = typeSpinner.getSelectedItemPosition();
            int indexLen = lenSpinner.getSelectedItemPosition();
            int indexLoss = dropSpinner.getSelectedItemPosition();
            // Uses the possibly defaulted onp and keeps the factor in a field so buildReport can
            // print the same value.
            onpCorrection = wireCalc.getBundlingFactor(onp); //  коррекция на кол-во проводов в канале

            // Index 1 of the length-unit spinner means the length is in feet: 100 becomes 100 ×
            // 0.3048 = 30.48. Likewise index 1 of the drop-unit spinner means the drop is in volts
            // and is turned into a percent of the supply: 6 on 240 gives 100 / (240 / 6) = 2.5.
            if (indexLen == 1) // В метры
                length = length * 0.3048;

            // Пересчет падения в %
            if (indexLoss == 1)
                loss = 100 / (voltage / loss);

            // solveCable also updates tempCorrection; any exception it throws is shown as an input
            // error, with results left as {-1}.
            try {
                results = solveCable(current, indexMat, indexTypePhase, voltage, indexTemp, indexWho, indexTypeInsulation, length, loss, cos, onpCorrection, reserveFactor, breakerEnabled);
            } catch (Exception e) {
                // Если во время расчета возникла ошибка
                results = new double[]{-1};
                focusInputByTag(0);
                return;
            }

            // Нет подходящего сечения
            if (results[0] == -1) {
                // -1 means no listed size passed the drop and breaker checks, and -2 means no
                // breaker rating was found; each shows its own message in resultText instead of
                // the error bar.
                focusInputByTag(1);
                return;
            } else if (results[0] == -2) { // автомат не найден
                focusInputByTag(2);
                return;
            }

            // Вывод расчитанной температуры
            String CodeTemp = (String) tempSpinner.getAdapter().getItem(tempSpinner.getSelectedItemPosition());
            // Ток на 1 провод
            double I1wire = results[1] > 1 ? current / results[1] : current;
            // When results[1] is above 1 the load is split over that many parallel conductors, so
            // the temperature is estimated for one of them: 90 A over 3 gives 30 A each. The
            // ambient temperature is passed as the selected spinner label, not as its index.
            conductorTemp = wireCalc.calcTempDerating(CodeTemp, results[0], I1wire, indexWho, indexMat, indexTypeInsulation);
            tempText.setText(String.valueOf(Math.round(conductorTemp)).concat(" °C"));
            // Only a complete run reaches this point, so the error bar hides and the report button
            // is enabled.
            showResult(results);
            errorBar.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    /**
     * Shows the size label for the chosen section, prefixed by the parallel count and a
     * multiplication sign when results[1] exceeds 1. The info icon is then set from the bare
     * label, so a parallel result is matched on the label alone, without its count.
     */
    private void showResult(double[] results) {
        int indexMat = matSpinner.getSelectedItemPosition();
        int indexTypeInsulation = typeSpinner.getSelectedItemPosition();
        String size;
        if (results[1] > 1) {
            size = wireCalc.getSizeLabelAlt(results[0], indexTypeInsulation, indexMat);
            // Формирование вывода
            resultText.setText(NumberFormatter.formatValue(results[1], 0).concat(" \u00D7 ").concat(size)); // Знак умножения
        } else {
            size = wireCalc.getSizeLabelAlt(results[0], indexTypeInsulation, indexMat);
            resultText.setText(size);
        }

        // Сигнальная иконка
        switch (indexMat) {
            // The icon appears for copper AWG 14, 12 and 10 and for aluminium AWG 12 and 10,
            // matched on the exact label text; a material index above 1 leaves the icon as it was.
            case 0: // Медный
                if (size.equals("AWG 14") || size.equals("AWG 12") || size.equals("AWG 10"))
                    infoIcon.setVisibility(View.VISIBLE);
                else
                    infoIcon.setVisibility(View.INVISIBLE);
                break;
            case 1: // Алюминиевый
                if (size.equals("AWG 12") || size.equals("AWG 10"))
                    infoIcon.setVisibility(View.VISIBLE);
                else
                    infoIcon.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

    }

    /**
     * Searches for the smallest section, or group of parallel sections, that meets ampacity and
     * voltage drop and, when checkMCB is true, breaker coordination. It returns {section, parallel
     * count, drop %, drop V, current margin %, length margin %, max length, max current, max
     * power, cable current, cable power, breaker}. Errors come back as {-1} when nothing fits or
     * the lookup throws, and {-2} when no breaker rating exists.
     */
    private double[] solveCable(double I, int indexMat, int indexTypePhase, double U, int indexTemp, int indexWho, int indexTypeInsulation, double L, double Umax, double cos, double onpCorrection, double reserveFactor, boolean checkMCB) {
        // Stays 0 when checkMCB is false, which the report prints as '-'.
        double br = 0;

        // коэффициент коррекции на окружающую температуру
        tempCorrection = wireCalc.getFactorByIndex(indexTypeInsulation, indexTemp);

        // Resistivity is always taken at a fixed temp of 20, independent of the ambient spinner.
        double temp = 20;

        // Удельное сопротивление материала жилы
        double ro;
        ro = calc.temperatureCorrection(temp, indexMat);

        // Both tables depend only on spinner indexes, so they are fetched once outside the loop
        // and shared by findSmallestSection and lookupParallel.
        double rxl[] = wireCalc.getRatedCurrentTable(indexMat, indexTypeInsulation);
        double dsCur[] = wireCalc.getCurrentTable(indexWho, indexTypeInsulation, indexMat);
        // Добавка к току при подборе следующего сечения
        double count = 0;
        // The loop ends only through a return. Each pass that fails the drop or breaker check
        // raises count by 1, so the next pass asks findSmallestSection for a section carrying I +
        // count, until it returns 0 or throws and the method answers {-1}.
        while (true) {
            double[] result;
            try {
                // The user factor multiplies the temperature and bundling factors: 0.88, 0.8 and a
                // user factor of 1 search the tables with 0.704.
                double coeff = tempCorrection * onpCorrection;
                result = wireCalc.findSmallestSection(rxl, dsCur, I, userFactor * coeff, true, I + count);
            } catch (Exception e) {
                return new double[]{-1};
            }
            if (result[0] == 0) { // сечение не подобрано
                return new double[]{-1};
            }
            // secbyI, section times result[1], is the combined conductor area fed to the drop
            // formulas; two parallel sections of 50 count as 100.
            double section = result[0];
            double secType = result[1];
            // Площадь выбраного провода
            double secbyI = section * secType;
            // Определение падения
            double loss, maxI;
            // Phase index 0 uses the three-phase formulas; every other index, including the one
            // that locks cos to 1, uses the single-phase formulas.
            if (indexTypePhase == 0) {
                loss = calc.voltageDropThreePhasePercent(I, L, ro, U, secbyI, cos);
                maxI = calc.allowedLengthThreePhase(L, Umax, ro, U, secbyI, cos);
            } else {
                loss = calc.voltageDropPercent(I, L, ro, U, secbyI, cos);
                maxI = calc.allowedLengthSinglePhase(L, Umax, ro, U, secbyI, cos);
            }

            // A candidate whose drop exceeds the allowed percent Umax goes straight to count++.
            if (loss <= Umax) {
                // Current margin in percent over the load: maxI 40 with I 32 gives 40 / 0.32 − 100
                // = 25. When the drop-limited current reaches result[3] it is capped there and the
                // margin is taken from result[2] instead.
                double stokI = (maxI / (I / 100)) - 100;
                if (maxI >= result[3]) {
                    // Максимальные значения ограничены возможностью провода
                    maxI = result[3];
                    stokI = result[2];
                }
                double maxL, maxP;
                if (indexTypePhase == 0) {
                    maxL = calc.maxLengthThreePhase(I, Umax, ro, U, secbyI, cos);
                    maxP = calc.threePhasePowerFromCurrent(maxI, cos, 1.0, U);
                } else {
                    maxL = calc.maxLengthSinglePhase(I, Umax, ro, U, secbyI, cos);
                    maxP = calc.powerFromCurrent(maxI, cos, 1.0, U);
                }
                // Максимальный ток выбранного кабеля
                double cableI = wireCalc.lookupParallel(rxl, dsCur, section) * secType * onpCorrection * tempCorrection;
                double maxPcable, stokL, lossV;
                // Without the breaker check, the first candidate passing the drop test is returned
                // with br still 0. stokL is the length margin: maxL 150 with L 100 gives 50. lossV
                // turns the percent back into volts: 2.5 % of 240 gives 6.
                if (!checkMCB) {
                    maxPcable = indexTypePhase == 0 ? calc.threePhasePowerFromCurrent(cableI, cos, 1.0, U) : calc.powerFromCurrent(cableI, cos, 1.0, U);
                    stokL = maxL / (L / 100) - 100;
                    lossV = loss / 100 * U;
                    return new double[]{section, secType, loss, lossV, stokI, stokL, maxL, maxI, maxP, cableI, maxPcable, br};
                }
                // calculate never passes a factor of 0 or below, but a zero here would divide maxI
                // by zero further down.
                if (reserveFactor == 0)
                    reserveFactor = 1;
                // Подбор автомата с учетом запаса
                br = wireCalc.roundUpStandard(I * reserveFactor);
                if (br == 0)
                    return new double[]{-2};
                // The rating must lie between the load and the drop-limited maximum. maxI then
                // becomes the rating without the reserve (25 / 1.25 = 20), and the length limit is
                // recomputed for the full rating.
                if (br >= I && br <= maxI) {
                    maxI = br / reserveFactor;
                    stokI = (maxI / (I / 100)) - 100;
                    // Расчет максимальных значений для типа фаз
                    if (indexTypePhase == 0) {
                        maxL = calc.maxLengthThreePhase(maxI * reserveFactor, Umax, ro, U, secbyI, cos);
                        maxP = calc.threePhasePowerFromCurrent(maxI, cos, 1.0, U);
                    } else {
                        maxL = calc.maxLengthSinglePhase(maxI * reserveFactor, Umax, ro, U, secbyI, cos);
                        maxP = calc.powerFromCurrent(maxI, cos, 1.0, U);
                    }
                    // Проверка надежности выбранной защиты
                    if ((br * 1.45 >= I) && ((1.45 * br) <= (1.1 * cableI))) {
                        maxPcable = indexTypePhase == 0 ? calc.threePhasePowerFromCurrent(cableI, cos, 1.0, U) : calc.powerFromCurrent(cableI, cos, 1.0, U);
                        stokL = maxL / (L / 100) - 100;
                        lossV = loss / 100 * U;
                        return new double[]{section, secType, loss, lossV, stokI, stokL, maxL, maxI, maxP, cableI, maxPcable, br};
                    }
                }
            }
            // Reached whenever the drop or breaker test fails; the next pass searches with one
            // more unit added to the current.
            count++;
        }
    }

    /**
     * Derives the value for the power field from the current, voltage and cos fields, with
     * three-phase math for phase index 0. It returns 0 when a field fails to parse or current or
     * voltage is not positive; a zero cos also brings up the error bar.
     */
    private double powerFromCurrent() {
        double current, voltage, cos;
        double result = 0;
        try {
            current = Double.parseDouble(currentEdit7.getText().toString());
            voltage = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        }
        catch (Exception ex){
            return result;
        }

        if (current <= 0 || voltage <= 0)
            return result;

        if (cos == 0) {
            focusInputByTag(0);
            return result;
        }

        int indexSort = phaseSpinner.getSelectedItemPosition();
        switch (indexSort) {
            case 0:
                result = calc.threePhasePowerFromCurrent(current, cos, 1, voltage);
                break;
            default:
                result = calc.powerFromCurrent(current, cos, 1, voltage);
        }
        return result;
    }

    /**
     * Counterpart of powerFromCurrent for power mode: derives current from power, voltage and cos,
     * returning 0 under the same conditions.
     */
    private double currentFromPower() {
        double power, voltage, cos;
        double result = 0;
        try {
            power = Double.parseDouble(powerEdit.getText().toString());
            voltage = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        }
        catch (Exception ex){
            return result;
        }

        if ( power <= 0 ||  voltage <= 0)
            return result;

        if (cos == 0) {
            focusInputByTag(0);
            return result;
        }

        int indexSort = phaseSpinner.getSelectedItemPosition();
        switch (indexSort) {
            case 0:
                result = calc.threePhaseCurrentKw(power, cos, 1, voltage);
                break;
            default:
                result = calc.currentFromPower(power, cos, 1, voltage);
        }
        return result;
    }

    /**
     * Builds the HTML report from the last results plus the current field and spinner values.
     * extras is the groups-mode HTML; it is kept in extraHtml and appended only when
     * getClipboardText confirms cos and power still match the group values, in which case those
     * two input cells get the highlight style held in ok. It needs results to hold all twelve
     * values, which the report button checks before calling.
     */
    private String buildReport(String extras) {
        extraHtml = extras;
        String ok = "<td>";
        if (!extras.equals("")) {
            if (getClipboardText())
                ok = "<td style = 'color:black;background-color: #ffffbb'>";
            else
                extraHtml = "";
        }
        String Result1 = "", Result2 = "", Result3 = "", Result4 = "", Result5 = "",Result6 = "",Result7 = "",Result8 = "",Result9 = "",Result10 = "",Result11 = "";
        String body1, body2, body3, body4,body5,body6;

        // Result1 repeats the on-screen label, then the area and the diameter from
        // diameterFromArea, each prefixed by the parallel count when it exceeds 1.
        if (results[1] > 1) {// не 1 провод
            Result1 = resultText.getText().toString() + " | "
                    + NumberFormatter.formatValue(results[1], 0) + " \u00D7 " + NumberFormatter.formatValue(results[0], 2) + " " + getString(R.string.size_ed) + " | "
                    + NumberFormatter.formatValue(results[1], 0) + " \u00D7 " + NumberFormatter.formatValue(calc.diameterFromArea(results[0]), 2) + " " + getString(R.string.dm_ed);
        } else {
            Result1 = resultText.getText().toString() + " | "
                    + NumberFormatter.formatValue(results[0], 2) + " " + getString(R.string.size_ed) + " | "
                    + NumberFormatter.formatValue(calc.diameterFromArea(results[0]), 2) + " " + getString(R.string.dm_ed);
        }
        // Locale.US fixes '.' as the decimal separator whatever the device locale is.
        Result2 = String.format(Locale.US,"%.2f %s", results[2], "%");
        Result3 = String.format(Locale.US," %.1f %s", results[3], getString(R.string.om_label_V));
        Result4 = String.format(Locale.US,"%.1f %s", results[4], "%");
        Result5 = String.format(Locale.US,"%.1f %s", results[5], "%");
        Result6 = String.format(Locale.US,"%.1f %s", results[6], getString(R.string.metr_ed));
        Result7 = String.format(Locale.US,"%.1f %s", results[7], getString(R.string.om_label_I));
        Result8 = String.format(Locale.US,"%.1f %s", results[8], getString(R.string.kilo_power_ed));
        Result9 = String.format(Locale.US,"%.1f %s", results[9], getString(R.string.om_label_I));
        Result10 = String.format(Locale.US,"%.1f %s", results[10], getString(R.string.kilo_power_ed));
        // A breaker value of 0 means the check was off, shown as '-'.
        if (results[11] == 0)
            Result11 = "-";
        else
            Result11 = String.format(Locale.US,"%.1f %s", results[11], getString(R.string.om_label_I));

        // Uses the temperature from the last successful calculate, rounded to whole degrees as on
        // screen.
        String tempcur = String.valueOf(Math.round(conductorTemp)).concat(" °C");
        // Окружающая температура
        String ambientTemp = tempSpinner.getSelectedItem().toString();
        // tempCorrection and onpCorrection come from the same calculate that produced results, so
        // they match the printed values.
        String ambientTempList = "<tr><td>" + getString(R.string.ambient_label) + "</td><td style ='width:35%;'>" + ambientTemp + "</td></tr>"
                +"<tr><td>" + getString(R.string.t_correction_res) + "</td><td style ='width:35%;'>" + tempCorrection + "</td></tr>";
        // Количество проводов в канале
        double onp;
        // onp is re-read from the field with its own defaults: empty, '.' or non-positive gives 3.
        // The (int) cast below drops any fraction, so 4.0 prints as 4.
        if (!"".equals(onpEdit.getText().toString())&& !".".equals(onpEdit.getText().toString())) {
            onp = Double.parseDouble(onpEdit.getText().toString());
            if (onp <= 0) // Защитный ноль
                onp = 3;
        } else {
            onp = 3; // по умолчанию
        }

        String drop = "<tr><td>" + getString(R.string.drop_count_label) + "</td><td style ='width:35%;'>" + (int) onp + "</td></tr>"+
                "<tr><td>" + getString(R.string.onp_correction_res) + "</td><td style ='width:35%;'>" + (onpCorrection) + "</td></tr>"  ;
        // Коэффициент пользователя
        double userF = 1;
        // Same rules calculate applies to the user factor: empty, '.', zero or negative shows 1.
        // The local string called userFactor below hides the field of that name inside this
        // method.
        if (!"".equals(userFactorEdit.getText().toString())&& !".".equals(userFactorEdit.getText().toString())) {
            userF = Double.parseDouble(userFactorEdit.getText().toString());
            if (userF <= 0) // Защитный ноль
                userF = 1;
        } else {
            userF = 1; // по умолчанию
        }

        String userFactor = "<tr><td>" + getString(R.string.user_factor) + "</td><td >" + (userF) + "</td></tr>" ;

        body1 = "<tr><th  colspan = 2 >" + getString(R.string.res_calc_label) + "</th></tr>"
                + "<tr><td>" + getString(R.string.section_label) + "</td><td >" + Result1 + "</td></tr>"
                + "<tr><td>" + getString(R.string.res_tCurr) + "</td><td >" + tempcur + "</td></tr>"
                + "<tr><td>" + getString(R.string.drop_output) + "</td><td >" + Result2 + "</td></tr>"
                + "<tr><td>" + getString(R.string.drop_output_volt) + "</td><td >" + Result3 + "</td></tr>"
                + "<tr><td>" + getString(R.string.res_stokI) + "</td><td >" + Result4 + "</td></tr>"
                + "<tr><td>" + getString(R.string.res_stokS) + "</td><td >" + Result5 + "</td></tr>"
                + "<tr><td>" + getString(R.string.res_maxL) + "</td><td >" + Result6 + "</td></tr>"
                + "<tr><td>" + getString(R.string.res_maxI) + "</td><td >" + Result7 + "</td></tr>"
                + "<tr><td>" + getString(R.string.res_maxP) + "</td><td >" + Result8 + "</td></tr>"
                + "<tr><td>" + getString(R.string.res_maxCurrCable) + "</td><td >" + Result9 + "</td></tr>"
                + "<tr><td>" + getString(R.string.res_maxPCable) + "</td><td>" + Result10 + "</td></tr>"
                + "<tr><td>" + getString(R.string.res_br) + "</td><td  style = 'width:35%;'>" + Result11 + "</td></tr>";
        body2 = "<tr><th  colspan = 2 >" + getString(R.string.res_data_label) + "</th></tr>"
                + "<tr><td>" +  getString(R.string.res_mat) + "</td><td >" + matSpinner.getSelectedItem().toString() + "</td></tr>"
                + "<tr><td>" + getString(R.string.motor_vsort) + "</td><td >" + phaseSpinner.getSelectedItem().toString() + "</td></tr>"
                + "<tr><td  colspan = 2 align='center'>" + whoSpinner.getSelectedItem().toString() + "</td></tr>"
                + "<tr><td>" +  getString(R.string.res_insul_type) + "</td><td  >" + typeSpinner.getSelectedItem().toString() + "</td></tr>"
                + ambientTempList
                + drop
                + userFactor;
        // ok is either a plain cell or the highlighted cell chosen at the top, so in a matched
        // groups report the cos and power inputs stand out.
        body3 = "<tr><td>" + getString(R.string.res_cos) + "</td>" + ok + cosEdit.getText().toString() + "</td></tr>";
        body4 = "<tr><td>" + getString(R.string.res_l) + "</td><td >" + lengthEdit.getText().toString() + " " + lenSpinner.getSelectedItem().toString() + "</td></tr>";
        body5 = "<tr><td>" + getString(R.string.res_u) + "</td><td >" + voltageEdit.getText().toString() + " " + getString(R.string.om_label_V) + "</td></tr>"
                + "<tr><td>" +  getString(R.string.res_loss) + "</td><td >" + lossEdit.getText().toString() + " " + dropSpinner.getSelectedItem().toString() + "</td></tr>";

        body6 = "<tr><td>" +  getString(R.string.res_I) + "</td><td >" + currentEdit7.getText().toString() + " " + getString(R.string.om_label_I) + "</td></tr>"
                + "<tr><td>" +  getString(R.string.res_P) + "</td>" + ok + powerEdit.getText().toString() + " " + getString(R.string.kilo_power_ed) + "</td></tr>";

        String rcu;
        // Resistance text comes from default preferences, with fallback strings when unset;
        // material index 0 picks the copper key.
        if (matSpinner.getSelectedItemPosition() == 0)
            rcu= defaultPrefs.getString("coopr_preference", "17.5") + " " + getString(R.string.ohms_km);
        else
            rcu = defaultPrefs.getString("alumr_preference", "27.1") + " " + getString(R.string.ohms_km);

        String stoksi;
        // The reserve percent is printed only while the breaker field is enabled and holds a
        // value; otherwise '-'.
        if((reserveEdit.isEnabled()) && (!"".equals(reserveEdit.getText().toString())) && (!".".equals(reserveEdit.getText().toString()))) {
        stoksi = reserveEdit.getText().toString() + " %";
        } else {
        stoksi = "-";
        }
        String xc;
        // An empty stored preference prints as 0 instead of a blank.
        if("".equals(defaultPrefs.getString("cable_r_preference", "0")))
        xc = "0 " + getString(R.string.ohms_km) ;
        else
        xc = defaultPrefs.getString("cable_r_preference", "0") + " " + getString(R.string.ohms_km) ;

        String body7 = "<tr><td>" + getString(R.string.res_stokbrI) + "</td><td >" + stoksi + "</td></tr>"
                + "<tr><td>" + getString(R.string.res_xCable) + "</td><td >" + xc + "</td></tr>"
                + "<tr><td>" +  getString(R.string.res_rCable) + "</td><td style = 'width:35%;'>" + rcu + "</td></tr>";
        // Custom css
        String css = loadReportText();

        // Get current date
        DateFormat df = DateFormat.getDateTimeInstance();
        Calendar calendar = Calendar.getInstance();
        String formattedDate = df.format(calendar.getTime());

        // Prepare html
        String prefixPersianRTL= "";
        // In a right-to-left layout an extra dir='rtl' tag is emitted ahead of the html element so
        // the page reads right to left.
        if (ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL) {
            prefixPersianRTL= "<HTML dir='rtl'>";
        }
        // Page order: result table, then inputs and settings in a second table, then any matched
        // group HTML, then the date.
        return "<!doctype html>" + prefixPersianRTL + "<html class='no-js' lang='en'>" +
                "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, " +
                "initial-scale=1.0'><meta name='author' content=''>" + "<style type='text/css'>"
                + css + "</style></head><body><div class='content'>" +
                "<p align='center'><i>" + getString(R.string.res_output_puesize)
                + " (CEC)" + "</i>" + "</p>" + "<table width=100%>" + body1 + "</table>" +
                "<p></p><table width=100%>" + body2 +
                body3 + body4 + body5 + body6 + body7 + "</table>" + extraHtml +
                "<p align = 'right'>" + formattedDate + "</p></div></body></html>";
    }

    // focusError: 0 — ошибка ввода, 1 — нет подходящего сечения, иначе — нет подходящего автомата
    private void focusInputByTag(int focusError) {
        // Every path clears the temperature and disables the report button, so a report can only
        // open after a successful calculate. Only the input-error case hands the error bar to
        // collectFlags.
        if (focusError == 0) {
            resultText.setText("");
            resultText.setVisibility(View.GONE);
            errorBar.setVisibility(View.VISIBLE);
            collectFlags(errorBar);
            infoIcon.setVisibility(View.INVISIBLE);
        } else if (focusError == 1) {
            resultText.setVisibility(View.VISIBLE);
            errorBar.setVisibility(View.GONE);
            infoIcon.setVisibility(View.INVISIBLE);
            resultText.setText(getString(R.string.csa_error));
        } else {
            resultText.setVisibility(View.VISIBLE);
            errorBar.setVisibility(View.GONE);
            infoIcon.setVisibility(View.INVISIBLE);
            resultText.setText(getString(R.string.br_error));
        }
        tempText.setText("");
        moreButton.setEnabled(false);
    }

    /**
     * Replaces the ambient list with the array for insulation index typeIndex: 1 to 5 each have
     * their own array, and 0 or any other index uses the 60 list. It then reselects tempIndex,
     * clamped to the last entry, so index 7 on a 5-entry list becomes 4. Nothing happens when
     * mustChange is false or the adapter is empty.
     */
    private void loadTempOptions(int typeIndex, int tempIndex, boolean mustChange ) {
        if (mustChange) {
            // Список обновляется только если адаптер уже заполнен
            if (tempAdapter.getCount() != 0) {
                // Удаляем существующее
                tempAdapter.clear();
                // Добавляем нужное
                switch (typeIndex) {
                    default: {
                        int count = getResources().getStringArray(R.array.csa_temp60).length;
                        for (int i = 0; i < count; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp60)[i]));
                        }
                        if (tempIndex >= count)
                            tempIndex = count - 1;
                        break;
                    }
                    case 1: {
                        int count = getResources().getStringArray(R.array.csa_temp75).length;
                        for (int i = 0; i < count; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp75)[i]));
                        }
                        if (tempIndex >= count)
                            tempIndex = count - 1;
                        break;
                    }
                    case 2: {
                        int count = getResources().getStringArray(R.array.csa_temp90).length;
                        for (int i = 0; i < count; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp90)[i]));
                        }
                        if (tempIndex >= count)
                            tempIndex = count - 1;
                        break;
                    }
                    case 3: {
                        int count = getResources().getStringArray(R.array.csa_temp110).length;
                        for (int i = 0; i < count; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp110)[i]));
                        }
                        if (tempIndex >= count)
                            tempIndex = count - 1;
                        break;
                    }
                    case 4: {
                        int count = getResources().getStringArray(R.array.csa_temp125).length;
                        for (int i = 0; i < count; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp125)[i]));
                        }
                        if (tempIndex >= count)
                            tempIndex = count - 1;
                        break;
                    }
                    case 5: {
                        int count = getResources().getStringArray(R.array.csa_temp200).length;
                        for (int i = 0; i < count; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp200)[i]));
                        }
                        if (tempIndex >= count)
                            tempIndex = count - 1;
                        break;
                    }
                }
                tempSpinner.setSelection(tempIndex);
            }
        }
    }

    /**
     * Set from the isGroups argument in onCreate and cleared once onResume has applied the group
     * values, so later resumes restore the saved state instead.
     */
    boolean pendingRestore = false;

    /**
     * Chooses the layout, opens both preference stores and reads the groups-mode arguments. Group
     * cos and power are formatted to two decimals, falling back to '1' and '0' when formatting
     * throws NumberFormatException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.csa_section;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        statePrefs = getActivity().getSharedPreferences(getString(R.string.csas_save_name), 0);
        Bundle arguments = getArguments();
        if (arguments != null) {
            groupsMode = pendingRestore = arguments.getBoolean("isGroups", false);
            try {
                groupCos = NumberFormatter.formatValue(arguments.getDouble("group_cos"), 2);
            } catch (NumberFormatException e) {
                groupCos = "1";
            }
            try {
                groupPower = NumberFormatter.formatValue(arguments.getDouble("group_power"), 2);
            } catch (NumberFormatException e) {
                groupPower = "0";
            }
            groupsResult = arguments.getString("groups_result");
        }
    }

    /**
     * Only onTextChanged of this watcher does work; it serves the length, loss and onp fields.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    // Флаги
    boolean groupsMode = false;
    /**
     * Group values from the arguments; buildReport and collectFilledFlags compare the cos and
     * power fields against them, and a group value that parses to 0 disables the comparison.
     */
    private String groupCos = "1";
    private String groupPower = "0";
    /**
     * HTML from the group calculation, handed to buildReport as extras while groupsMode is on.
     */
    private String groupsResult = "";
    /**
     * Set by buildReport to the extras it will append, or emptied when the fields no longer match
     * the group values.
     */
    private String extraHtml = "";

    /**
     * Returns true when the cos and power fields still equal the group values. Parsed doubles are
     * compared exactly, so '0.850' matches a group cos of 0.85. A group cos that is empty,
     * unparsable or 0 counts as matching, as does an unparsable or 0 group power. An unparsable
     * field reads as 0.
     */
    boolean getClipboardText() {
        boolean cos_ok = false, power_ok = false;
        double cos_, power_;

        ///сверка косинуса
        if(cosEdit.getText().length() > 0) {
            cos_ = 0;
            try {
                 cos_ =  Double.parseDouble(cosEdit.getText().toString());
            } catch (Exception ex){}
        } else {
            cos_ = 0;
        }
        double cos__ = 0;
        if (!"".equals(groupCos)){
            try{
                cos__ = Double.parseDouble(groupCos);
            } catch (Exception ex){}
        }

        if (!(cos__ == 0)) {
            if (cos_ == cos__)
                cos_ok = true;
            else
                cos_ok = false;
        }
        else
            cos_ok = true;

        ///сверка мощности

        // При пустых полях сравниваются значения, оставшиеся от сверки косинуса
        if(powerEdit.getText().length() > 0) {
            power_ = 0;
            try {
                power_ =  Double.parseDouble(powerEdit.getText().toString());
            } catch (Exception ex){}
        } else {
            power_ = cos_;
        }
        double power__ = cos__;
        if (!"".equals(groupPower)){
            power__ = 0;
            try{
                power__= Double.parseDouble(groupPower);
            } catch (Exception ex){}
        }

        if (!(power__ == 0)) {
            if (power_ == power__)
                power_ok = true;
            else
                power_ok = false;
        }
        else
            power_ok = true;

        return  (cos_ok && power_ok);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Restores the screen before the first calculation. In groups mode it loads the group power
     * and cos, switches to power input and blanks length and voltage, so the error bar stays until
     * those are typed. Otherwise it reloads every saved field and spinner and then runs one
     * calculation; listener calls made during these setText and setSelection calls pass edited,
     * which onPause cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        calc = new NumberFormatter();

        if (pendingRestore) {
            // Групповой расчет
            edited = false;
            currentMode = false;
            powerMode = true;
            powerEdit.setFocusable(true);
            powerEdit.setEnabled(true);
            powerEdit.setFocusableInTouchMode(true);
            powerEdit.setText(groupPower);
            powerRadio.setChecked(true);
            currentEdit7.setFocusable(false);
            currentEdit7.setEnabled(false);
            currentEdit7.setFocusableInTouchMode(false);
            currentEdit7.setText("");
            currentRadio.setChecked(false);
            // Groups mode starts from the same onp, loss and user-factor defaults as the clear
            // button.
            onpEdit.setText("3");
            cosEdit.setText(groupCos);
            lengthEdit.setText("");
            voltageEdit.setText("");
            reserveEdit.setText("");
            reserveEdit.setEnabled(true); // activate breaker field
            lossEdit.setText("3");
            userFactorEdit.setText("1");
            lenSpinner.setSelection(statePrefs.getInt("edl", 0));
            breakerEnabled = true;
            breakerCheck.performClick();
            lengthEdit.requestFocus();
            focusInputByTag(0);
            pendingRestore = false;
        } else {
            currentMode = statePrefs.getBoolean("rbi", true);
            powerMode = statePrefs.getBoolean("rbp", false);
            whoSpinner.setSelection(statePrefs.getInt("who", 0));
            typeSpinner.setSelection(statePrefs.getInt("type", 0));
            matSpinner.setSelection(statePrefs.getInt("mat", 0));
            phaseSpinner.setSelection(statePrefs.getInt("sort", 0));
            lenSpinner.setSelection(statePrefs.getInt("edl", 0));
            dropSpinner.setSelection(statePrefs.getInt("edd", 0));
            // The list is rebuilt for the saved insulation type before the saved temperature index
            // is applied, so an index that only fit a longer list is clamped.
            loadTempOptions(statePrefs.getInt("type", 0), statePrefs.getInt("temp", 0), true);
            powerRadio.setChecked(statePrefs.getBoolean("rbp", false));
            powerEdit.setEnabled(statePrefs.getBoolean("rbp", false));
            powerEdit.setFocusable(statePrefs.getBoolean("rbp", false));
            powerEdit.setFocusableInTouchMode(statePrefs.getBoolean("rbp", false));
            currentRadio.setChecked(statePrefs.getBoolean("rbi", true));
            currentEdit7.setEnabled(statePrefs.getBoolean("rbi", true));
            currentEdit7.setFocusable(statePrefs.getBoolean("rbi", true));
            currentEdit7.setFocusableInTouchMode(statePrefs.getBoolean("rbi", true));
            cosEdit.setText(statePrefs.getString("cos", ""));
            lengthEdit.setText(statePrefs.getString("len", ""));
            currentEdit7.setText(statePrefs.getString("i", ""));
            powerEdit.setText(statePrefs.getString("p", ""));
            lossEdit.setText(statePrefs.getString("loss", "3"));
            voltageEdit.setText(statePrefs.getString("u", ""));
            onpEdit.setText(statePrefs.getString("onp", "3"));
            userFactorEdit.setText(statePrefs.getString("user", "1"));
            reserveEdit.setText(statePrefs.getString("reserve", ""));
            // the click below inverts the stored breaker state back
            breakerEnabled = !statePrefs.getBoolean("box", false);
            breakerCheck.performClick();
            lengthEdit.requestFocus();
            // Forced true so the restored values produce a result even while edited is false.
            calculate(true);
        }
    }

    /**
     * Finds every view, fills the spinners and wires all listeners; onResume, which runs after
     * this, relies on these fields being set.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes))
            threePanes = true;
        View view = getView();
        assert view != null;
        Button clearButton = (Button) getView().findViewById(R.id.button_clear);
        // Set a clear button listener that erases all output and values
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // Unset partial calculation flags
                edited = false;
                // Returns to current mode with the default onp, user factor and loss, and blanks
                // the other inputs.
                currentMode = true;
                powerMode = false;
                // Clear all inputs
                powerEdit.setFocusable(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setText("");
                powerRadio.setChecked(false);
                currentEdit7.setFocusable(true);
                currentEdit7.setEnabled(true);
                currentEdit7.setFocusableInTouchMode(true);
                currentEdit7.setText("");
                currentRadio.setChecked(true);
                onpEdit.setText("3");
                userFactorEdit.setText("1");
                cosEdit.setText("");
                lengthEdit.setText("");
                voltageEdit.setText("");
                lossEdit.setText("3");
                reserveEdit.setText("");
                reserveEdit.setEnabled(false); // deactivate breaker field
                // The click inverts this, leaving the breaker check off with its field disabled
                // and hidden and the unchecked image shown.
                breakerEnabled = true;
                breakerCheck.performClick();
                // The temperature list goes back to the 60 list before the spinners are reset to
                // their first entries.
                loadTempOptions(0, 0, true);
                typeSpinner.setSelection(0);
                whoSpinner.setSelection(0);
                matSpinner.setSelection(0);
                phaseSpinner.setSelection(0);
                tempSpinner.setSelection(0);
                dropSpinner.setSelection(0);
                onpEdit.requestFocus();
                // Unset groups mode
                groupsMode = false;
            }
        });
        // Info button
        infoIcon = (ImageView) getView().findViewById(R.id.csa_info1);
        // Opens help under the name csa_wire, as a back-stack fragment in three-pane layouts or as
        // a separate activity otherwise.
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (threePanes){ // If three panes
                    Bundle args = new Bundle();
                    args.putString("name", "csa_wire");
                    HelpFragment helpFragment = new HelpFragment();
                    helpFragment.setArguments(args);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.calculation_fragment, helpFragment);
                    ft.addToBackStack(null);
                    ft.commit();

                }
                else {
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    intent.putExtra("name", "csa_wire");
                    startActivity(intent);
                }
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // Refuses to open the report unless the last calculate produced a full result; in
                // groups mode the group HTML goes in as extras.
                if (results == null || results.length == 0 || results[0] == -1 || results[0] == -2) return;
                if (threePanes) {
                    Bundle args = new Bundle();
                    if (groupsMode)
                        args.putString("datacalc", buildReport(groupsResult));
                    else
                        args.putString("datacalc", buildReport(""));
                    args.putString("app", getResources().getString(R.string.res_output_puesize));
                    CommentFragment commentFragment = new CommentFragment();
                    commentFragment.setArguments(args);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.calculation_fragment, commentFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    if (groupsMode)
                        intent.putExtra("datacalc", buildReport(groupsResult));
                    else
                        intent.putExtra("datacalc", buildReport(""));
                    intent.putExtra("app", getResources().getString(R.string.res_output_puesize));
                    startActivity(intent);
                }
            }
        });

        breakerLayout = (LinearLayout) getView().findViewById(R.id.ll_cec_breaker);
        breakerCheck = (ImageView) getView().findViewById(R.id.cec_breaker_check);
        breakerCheck.setOnTouchListener(consumeTouchListener);
        // Toggles the breaker check. Turning it on shows and enables the reserve field so
        // calculate reads it; turning it off hides and disables it. Either way the handler
        // recalculates with the edited flag.
        breakerCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // Changing button state
                if (breakerEnabled) {
                    reserveEdit.setEnabled(false); // do not check breaker
                    breakerCheck.setImageResource(R.drawable.btn_check_off);
                   breakerLayout.setVisibility(View.GONE);
                } else {
                    breakerCheck.setImageResource(R.drawable.btn_check_on);
                    reserveEdit.setEnabled(true); // check breaker
                    breakerLayout.setVisibility(View.VISIBLE);
                }
                // Invert state
                breakerEnabled = !breakerEnabled;
                // Recalculate
                calculate(edited);
            }
        });


        // Error bar
        errorBar = (InputError) getView().findViewById(R.id.errBar);

        resultText = (TextView) getView().findViewById(R.id.csares_sec);
        tempText = (TextView) getView().findViewById(R.id.csares_temp);

        // Input fields
        cosEdit = (ElMyEdit) getView().findViewById(R.id.csa_et_cos);
        lengthEdit = (ElMyEdit) getView().findViewById(R.id.csa_et_len);
        reserveEdit = (ElMyEdit) getView().findViewById(R.id.cec_reserve_breaker);
        currentEdit7 = (ElMyEdit) getView().findViewById(R.id.csa_et_i);
        powerEdit = (ElMyEdit) getView().findViewById(R.id.csa_et_p);
        voltageEdit = (ElMyEdit) getView().findViewById(R.id.csa_et_u);
        lossEdit = (ElMyEdit) getView().findViewById(R.id.csa_et_drop);
        onpEdit = (ElMyEdit) getView().findViewById(R.id.csa_et_onp);

        // set-up for all inputs
        // only the in-app keyboard is used for input
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        lengthEdit.setInputType(InputType.TYPE_NULL);
        lengthEdit.setOnTouchListener(keyTouchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        // Length, loss and onp use this fragment's own onTextChanged, which only recalculates or
        // shows the error bar; the other fields get dedicated watchers below.
        lengthEdit.addTextChangedListener(this);
        lengthEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        reserveEdit.setInputType(InputType.TYPE_NULL);
        reserveEdit.setOnTouchListener(keyTouchListener);
        reserveEdit.setOnFocusChangeListener(focusListener);
        reserveEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

        currentEdit7.setInputType(InputType.TYPE_NULL);
        currentEdit7.setOnTouchListener(keyTouchListener);
        currentEdit7.setOnFocusChangeListener(focusListener);
        currentEdit7.setFilters(new InputFilter[]{new DecimalInputFilter2() });

        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2() });

        lossEdit.setInputType(InputType.TYPE_NULL);
        lossEdit.setOnTouchListener(keyTouchListener);
        lossEdit.setOnFocusChangeListener(focusListener);
        lossEdit.addTextChangedListener(this);
        lossEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});


        onpEdit.setInputType(InputType.TYPE_NULL);
        onpEdit.setOnTouchListener(keyTouchListener);
        onpEdit.setOnFocusChangeListener(focusListener);
        onpEdit.addTextChangedListener(this);
        onpEdit.setFilters(new InputFilter[]{new DigitInputFilter()});
        currentRadio = (RadioButton) getView().findViewById(R.id.csa_rb_i);
        currentRadio.setOnTouchListener(consumeTouchListener);
        powerRadio = (RadioButton) getView().findViewById(R.id.csa_rb_p);
        powerRadio.setOnTouchListener(consumeTouchListener);


        // Opens material spinner
        matSpinner = (ElMySpinner) getView().findViewById(R.id.csa_sp_mat);
        ArrayAdapter<String> matAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.wire_select_mat));

        matAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        matSpinner.setAdapter(matAdapter);
        matSpinner.setOnTouchListener(consumeTouchListener);
        matSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> pArg0) {
            }
        });

        // Opens spinner for the current type
        phaseSpinner = (ElMySpinner) getView().findViewById(R.id.csa_sp_phase);
        ArrayAdapter<String> AAfaza = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.short_sort_of_current));
        AAfaza.setDropDownViewResource(R.layout.spinner_dropdown_item);
        phaseSpinner.setAdapter(AAfaza);
        phaseSpinner.setOnTouchListener(consumeTouchListener);
        phaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (arg2 == 2) {
                    // Постоянный ток, отключаем cos
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                } else {
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }

                // After a phase change the derived field is recomputed, because power and current
                // relate differently for three-phase and single-phase; in current mode the power
                // shown is rewritten from the current.
                if (currentMode) {
                    powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 4));
                } else if (powerMode) {
                    currentEdit7.setText(NumberFormatter.formatValue(currentFromPower(), 4));
                }
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> pArg0) {
            }
        });

        // Opens temperature spinner
        tempSpinner = (ElMySpinner) getView().findViewById(R.id.csa_sp_temp);

        // Starts with the 60 list; loadTempOptions swaps it later and needs it non-empty to do so.
        List<String> objects = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.csa_temp60).length; i++) {
            objects.add(String.valueOf(getResources().getStringArray(R.array.csa_temp60)[i]));
        }
        tempAdapter = new StringArrayAdapter(getActivity(), objects);
        tempAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tempSpinner.setAdapter(tempAdapter);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> pArg0, View pArg1, int pArg2, long pArg3) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> pArg0) {
            }
        });

        // Opens spinner for installation conditions
        List<String> objects3 = new ArrayList<>();
        Collections.addAll(objects3, getResources().getStringArray(R.array.arr_wire_csawho));
        whoSpinner = (ElMySpinner) getView().findViewById(R.id.csa_sp_who);
        ArrayAdapter<String> AAwho = new StringArrayAdapter(getActivity(), objects3);
        AAwho.setDropDownViewResource(R.layout.spinner_dropdown_item);
        whoSpinner.setAdapter(AAwho);
        whoSpinner.setOnTouchListener(consumeTouchListener);
        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (arg2 == 0){ // для первого варианта количество проводов фиксировано: 3

                    onpEdit.setText("3");
                    onpEdit.setEnabled(false);
                    onpEdit.setFocusable(false);
                    onpEdit.setFocusableInTouchMode(false);
                }else{
                    onpEdit.setEnabled(true);
                    onpEdit.setFocusable(true);
                    onpEdit.setFocusableInTouchMode(true);
                }

                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> pArg0) {
            }
        });


        // Opens spinner for a insulation type
        typeSpinner = (ElMySpinner) getView().findViewById(R.id.csa_sp_type);

        List<String> objects2 = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.csa_insulation).length; i++) {
            objects2.add(String.valueOf(getResources().getStringArray(R.array.csa_insulation)[i]));
        }
        ArrayAdapter<String> AAtype = new StringArrayAdapter(getActivity(), objects2);
        AAtype.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeSpinner.setAdapter(AAtype);
        typeSpinner.setOnTouchListener(consumeTouchListener);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> pArg0, View pArg1, int pArg2, long pArg3) {
                // Passing edited as mustChange keeps the temperature list unchanged until edited
                // is true; onResume calls loadTempOptions with true directly.
                loadTempOptions(pArg2, tempSpinner.getSelectedItemPosition(), edited);
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> pArg0) {
            }
        });

        // Current radio button
        currentRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // Current becomes the typed value; the power field is disabled and from then on is
                // only written as a derived value.
                currentMode = true;
                powerMode = false;
                powerRadio.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setFocusable(false);
                currentEdit7.setEnabled(true);
                currentRadio.setChecked(true);
                currentEdit7.setFocusable(true);
                currentEdit7.setFocusableInTouchMode(true);
                currentEdit7.requestFocus();
            }
        });

        // Power radio button
        powerRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // Power becomes the typed value; the current field is disabled and only receives
                // the value currentFromPower derives.
                currentMode = false;
                powerMode = true;
                currentRadio.setChecked(false);
                currentEdit7.setEnabled(false);
                currentEdit7.setFocusable(false);
                currentEdit7.setFocusableInTouchMode(false);
                powerRadio.setChecked(true);
                powerEdit.setEnabled(true);
                powerEdit.setFocusable(true);
                powerEdit.setFocusableInTouchMode(true);
                powerEdit.requestFocus();
            }
        });

        reserveEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable pEditable) {
            }

            @Override
            public void beforeTextChanged(CharSequence pCharSequence,  int st, int c, int af) {
            }

            @Override
            public void onTextChanged(CharSequence pCharSequence,int st, int b, int c) {
                // Any reserve change recalculates; calculate reads the reserve only while the
                // field is enabled.
                calculate(edited);
            }
        });

        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable pEditable) {

            }

            @Override
            public void beforeTextChanged(CharSequence pCharSequence,int st, int c, int af) {

            }

            @Override
            public void onTextChanged(CharSequence pCharSequence,int st, int b, int c) {
                // A cos above 1 is reset to '1' with a toast, and that setText runs this watcher
                // again with '1'. The derived field is then refreshed and, in groups mode, the cos
                // field is recoloured against the group value.
                if (!"".equals(pCharSequence.toString())&& !".".equals(pCharSequence.toString())) {
                    if (Float.parseFloat(cosEdit.getText().toString()) > 1.0) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();}
                    if (currentMode) {
                        powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 4));
                    } else if (powerMode) {
                        currentEdit7.setText(NumberFormatter.formatValue(currentFromPower(), 4));
                    }
                    collectFilledFlags(cosEdit);
                    calculate(edited);
                } else {
                    focusInputByTag(0);
                }
            }
        });

        powerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable pEditable) {
            }

            @Override
            public void beforeTextChanged(CharSequence pCharSequence, int st, int c, int af) {
            }

            @Override
            public void onTextChanged(CharSequence pCharSequence,int st, int b, int c) {
                if (!"".equals(pCharSequence.toString())&& !".".equals(pCharSequence.toString())) {
                    // Only a change made while powerEdit has focus updates current. The value
                    // powerFromCurrent writes here from the current watcher therefore does not
                    // feed back into currentEdit7.
                    if (powerEdit.isFocused()) {
                        currentEdit7.setText(NumberFormatter.formatValue(currentFromPower(), 4));
                        calculate(edited);
                    }
                    collectFilledFlags(powerEdit);
                } else {
                    focusInputByTag(0);
                }
            }
        });

        voltageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable pEditable) {
            }

            @Override
            public void beforeTextChanged(CharSequence pCharSequence, int st, int c, int af) {
            }

            @Override
            public void onTextChanged(CharSequence pCharSequence, int st, int b, int c) {
                if (!"".equals(pCharSequence.toString())&& !".".equals(pCharSequence.toString())) {
                    // Voltage refreshes the derived field the same way cos does, then
                    // recalculates.
                    if (currentMode) {
                        powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 4));
                    } else if (powerMode) {
                        currentEdit7.setText(NumberFormatter.formatValue(currentFromPower(), 4));
                    }
                    calculate(edited);
                } else {
                    focusInputByTag(0);
                }
            }

        });

        currentEdit7.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable pEditable) {
            }

            @Override
            public void beforeTextChanged(CharSequence pCharSequence, int st, int c, int af) {
            }

            @Override
            public void onTextChanged(CharSequence pCharSequence, int st, int b, int c) {
                if (!"".equals(pCharSequence.toString())&& !".".equals(pCharSequence.toString())) {
                    // Same focus guard as the power field: current values written by
                    // currentFromPower leave the power field alone.
                    if (currentEdit7.isFocused()) {
                        powerEdit.setText(NumberFormatter.formatValue(powerFromCurrent(), 4));
                        calculate(edited);
                    }
                } else {
                    focusInputByTag(0);
                }
            }
        });

        // Открытие спиннера единиц длины
        lenSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_len);
        ArrayAdapter<String> AAedit = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_section_len));
        AAedit.setDropDownViewResource(R.layout.spinner_dropdown_item);
        lenSpinner.setAdapter(AAedit);
        lenSpinner.setOnTouchListener(consumeTouchListener);
        lenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> pArg0, View pArg1, int pArg2, long pArg3) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> pArg0) {
            }
        });

        // Открытие спиннера единиц падения
        dropSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_drop);
        ArrayAdapter<String> AAedit2 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.maxl_select_drop));
        AAedit2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropSpinner.setAdapter(AAedit2);
        dropSpinner.setOnTouchListener(consumeTouchListener);
        dropSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> pArg0) {
            }
        });

        // Коэффициент пользователя
        userFactorEdit = (ElMyEdit) getView().findViewById(R.id.iec_user_factor);
        userFactorEdit.setInputType(InputType.TYPE_NULL);
        userFactorEdit.setOnTouchListener(keyTouchListener);
        userFactorEdit.setOnFocusChangeListener(focusListener);
        userFactorEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });
        // Set before the watcher below is attached, so this default does not trigger a
        // calculation.
        userFactorEdit.setText("1"); // по умолчанию
        userFactorEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable pEditable) {

            }

            @Override
            public void beforeTextChanged(CharSequence pCharSequence, int st, int c, int af) {

            }

            @Override
            public void onTextChanged(CharSequence pCharSequence,int st, int b, int c) {
                // Values above 1 are rejected with a toast and reset to '1'. An empty field does
                // nothing here, and calculate later treats it as 1.
                if (!"".equals(pCharSequence.toString())&& !".".equals(pCharSequence.toString())) {
                    if (Float.parseFloat(userFactorEdit.getText().toString()) > 1.0) {
                        showToast(R.string.no_user);
                        userFactorEdit.setText("1");
                        userFactorEdit.clearFocus();
                        userFactorEdit.requestFocus();}
                    calculate(edited);}}
        });

    }

    /**
     * Shared by length, loss and onp: any text other than empty or '.' recalculates, otherwise the
     * error bar appears.
     */
    @Override
    public void onTextChanged(CharSequence pCharSequence, int st, int b, int c) {
        if (!"".equals(pCharSequence.toString())&& !".".equals(pCharSequence.toString()))
            calculate(edited);
        else
            focusInputByTag(0);
    }

    /**
     * Saves the state onResume reads back. edited is cleared first so listener calls during the
     * next restore do not calculate. The stored box value is the breaker state, which onResume
     * inverts before its click.
     */
    @Override
    public void onPause() {
        super.onPause();
        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = statePrefs.edit();
        edited = false;
        editor.putBoolean("rbi", currentRadio.isChecked());
        editor.putBoolean("rbp",  powerRadio.isChecked());
        editor.putInt("edl", lenSpinner.getSelectedItemPosition());
        editor.putInt("edd", dropSpinner.getSelectedItemPosition());
        editor.putInt("mat", matSpinner.getSelectedItemPosition());
        editor.putInt("sort", phaseSpinner.getSelectedItemPosition());
        editor.putInt("temp", tempSpinner.getSelectedItemPosition());
        editor.putInt("who", whoSpinner.getSelectedItemPosition());
        editor.putInt("type", typeSpinner.getSelectedItemPosition());
        editor.putString("i", currentEdit7.getText().toString());
        editor.putString("p", powerEdit.getText().toString());
        editor.putString("u", voltageEdit.getText().toString());
        editor.putString("cos", cosEdit.getText().toString());
        editor.putString("len", lengthEdit.getText().toString());
        editor.putString("loss", lossEdit.getText().toString());
        editor.putString("onp", onpEdit.getText().toString());
        editor.putString("user", userFactorEdit.getText().toString());
        editor.putString("reserve", reserveEdit.getText().toString());
        editor.putBoolean("box", breakerEnabled);
        editor.apply();
    }
    /**
     * Only in groups mode: colours the cos or power field red and marks it highlighted when its
     * value equals the nonzero group value. Otherwise it restores the theme colour: white when
     * checkbox_theme_preference is false and the theme is not th_white, black in all other cases.
     */
    void collectFilledFlags(ElMyEdit pEditText){
        double cos_ = 0;
        double cos__ = 0;
        double power_ = 0;
        double power__ = 0;
        if (groupsMode) {
            int color = Color.BLACK;
            String namestyle = defaultPrefs.getString("themes_preference", "th_white");
            boolean land = defaultPrefs.getBoolean("checkbox_theme_preference", true);
            if (!land && !namestyle.equals("th_white")) {
                color = Color.WHITE;
            }
            if (pEditText.equals(cosEdit)) {
                if(cosEdit.getText().length() > 0) {
                    cos_ = 0;
                    try {
                        cos_ = Double.parseDouble(cosEdit.getText().toString());
                    } catch (Exception ex) {
                    }
                }
                if (!"".equals(groupCos)) {
                    try {
                        cos__ = Double.parseDouble(groupCos);
                    } catch (Exception ex) {
                    }
                }
                if (!(cos__  == 0) && cos_ == cos__)
                {
                    cosEdit.highlighted = true;
                    cosEdit.setTextColor(Color.RED);
                }
                else
                {
                    cosEdit.highlighted = false;
                    cosEdit.setTextColor(color);
                }
            }
            if (pEditText.equals(powerEdit)) {
                if(powerEdit.getText().length() > 0) {
                    power_ = 0;
                    try {
                        power_ = Double.parseDouble(powerEdit.getText().toString());
                    } catch (Exception ex) {
                    }
                }
                if (!"".equals(groupPower)) {
                    try {
                        power__= Double.parseDouble(groupPower);
                    } catch (Exception ex) {
                    }
                }
                if (!(power__ == 0) && power_ == power__)
                {
                    powerEdit.highlighted = true;
                    powerEdit.setTextColor(Color.RED);
                }
                else
                {
                    powerEdit.highlighted = false;
                    powerEdit.setTextColor(color);
                }
            }
        }
    }
}
