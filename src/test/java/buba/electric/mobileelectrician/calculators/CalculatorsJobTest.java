/*
 * Robolectric tests that open calculator screens through CalcScreen, enter values into their
 * fields and compare the formatted results with hand-worked formulas. The two impedance tests link
 * two screens. The AC Ohm's law screen starts the impedance helper for a result, and the helper
 * opens from that request intent. The result of the helper's OK button is then handed back with
 * receiveResult, so the first screen fills a field and recalculates. The resonance test switches
 * spinner selection reporting to a device-like mode for its duration and restores it in finally.
 */
package buba.electric.mobileelectrician.calculators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class CalculatorsJobTest {

    /** AcOhmFragment's impedance button asks MainCalcActivity 101 (the helper) for a result. */
    private static Intent clickImpedance(CalcScreen acOhm) {
        acOhm.click(R.id.bt_impedance);
        // Only the intent is returned; receiveResult later matches it to the request code the
        // fragment used.
        return shadowOf(acOhm.activity).getNextStartedActivityForResult().intent;
    }

    /** OK in the helper finishes it; its result goes back to the waiting AC Ohm's law screen. */
    private static void returnResult(CalcScreen acOhm, Intent request, CalcScreen helper) {
        helper.click(R.id.button_ok);
        assertTrue(helper.activity.isFinishing());
        ShadowActivity finished = shadowOf(helper.activity);
        // receiveResult hands the helper's result code and intent to the AC Ohm's law activity as
        // if the helper had returned; idling then lets the screen fill its field and recalculate.
        shadowOf(acOhm.activity).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ohmsLawGivesCurrentFromVoltageAndResistance() {
        CalcScreen screen = CalcScreen.open(0, 0);
        // Screen 0, 0 shows OhmLawFragment, where 12 V over 4 Ω gives 3 A.
        assertTrue(screen.fragment() instanceof OhmLawFragment);
        screen.type(R.id.om_etxt1, "12").type(R.id.om_etxt2, "4");
        assertEquals("3 A", screen.text(R.id.om_res));
    }

    @Test
    public void acOhmsLawGivesCurrentFromPowerVoltageAndPowerFactor() {
        CalcScreen screen = CalcScreen.open(0, 1);
        assertTrue(screen.fragment() instanceof AcOhmFragment);
        // This label switches the screen to current from power, voltage and power factor.
        screen.click(R.id.acom_label_i2);
        screen.type(R.id.acom_etxt1, "1000").type(R.id.acom_etxt2, "250").type(R.id.acom_cos, "0.8");
        // I = P / (cos * U) = 1000 / (0.8 * 250)
        assertEquals("5 A", screen.text(R.id.acom_res));
    }

    @Test
    public void impedanceHelperReturnsSeriesImpedanceToAcOhmsLaw() {
        CalcScreen acOhm = CalcScreen.open(0, 1);
        acOhm.type(R.id.acom_etxt1, "230");
        Intent request = clickImpedance(acOhm);
        CalcScreen helper = CalcScreen.open(request);
        assertTrue(helper.fragment() instanceof AcOhmsFragment);
        helper.click(R.id.radioXL).click(R.id.radioXC);
        // The entered 60 and 20 differ by 40, so Z = sqrt(30² + 40²) = sqrt(2500) = 50.
        helper.enter(R.id.etacohms_F, "50");
        helper.enter(R.id.etacohms_R, "30");
        helper.enter(R.id.etacohms_L, "60");
        helper.enter(R.id.etacohms_C, "20");
        // Z = sqrt(R^2 + (XL - XC)^2) = sqrt(900 + 1600)
        assertEquals("50 Ω", helper.text(R.id.acohms_result));
        returnResult(acOhm, request, helper);
        // The impedance lands in the second input, which the current formula then uses as Z.
        assertEquals("50", acOhm.text(R.id.acom_etxt2));
        // I = U / Z = 230 / 50
        assertEquals("4.6 A", acOhm.text(R.id.acom_res));
    }

    @Test
    public void impedanceHelperReturnsPowerFactorToAcOhmsLaw() {
        CalcScreen acOhm = CalcScreen.open(0, 1);
        acOhm.click(R.id.acom_label_i2);
        acOhm.type(R.id.acom_etxt1, "1000").type(R.id.acom_etxt2, "250");
        // In the power-based current mode, the same button gets a power factor back instead of an
        // impedance.
        Intent request = clickImpedance(acOhm);
        CalcScreen helper = CalcScreen.open(request);
        assertTrue(helper.fragment() instanceof AcOhmsFragment);
        // Spinner position 1 selects a parallel connection; after the capacitor box is clicked,
        // the worked formula below has no capacitive term.
        helper.select(R.id.spacohms_rlc_connect, 1).click(R.id.radioXL).click(R.id.cbacohms_C);
        helper.enter(R.id.etacohms_F, "50");
        helper.enter(R.id.etacohms_R, "4");
        helper.enter(R.id.etacohms_L, "3");
        // parallel: Z = 1 / sqrt(1/R^2 + 1/XL^2) = 2.4 Ω, cos = Z / R = 0.6
        assertEquals("0.6", helper.text(R.id.acohms_result));
        returnResult(acOhm, request, helper);
        assertEquals("0.6", acOhm.text(R.id.acom_cos));
        // I = 1000 / (0.6 * 250)
        assertEquals("6.667 A", acOhm.text(R.id.acom_res));
    }

    @Test
    public void resonanceGivesFrequencyFromInductanceAndCapacitance() {
        // The result sets its own unit spinner; as on a device, that reports only a changed
        // selection (Robolectric's default reports every setSelection at once, endlessly here).
        CalcScreen.realSpinnerSelection();
        // finally puts the default spinner reporting back even when an assertion fails, so the
        // switch does not reach later tests.
        try {
            CalcScreen screen = CalcScreen.open(0, 2);
            assertTrue(screen.fragment() instanceof AcResonanceFragment);
            // These unit positions make 10 read as 0.01 H and 1 read as 1 µF, the values in the
            // formula below.
            screen.select(R.id.spacresonans_L, 3).select(R.id.spacresonans_C, 2);
            screen.enter(R.id.etacresonans_L, "10");
            screen.enter(R.id.etacresonans_C, "1");
            // f = 1 / (2π sqrt(0.01 H * 1e-6 F)) = 1591.5494 Hz
            assertEquals("1.5915494 kHz", screen.text(R.id.acresonans_result));
            // The frequency field gets the same value, 1591.5494 Hz, rounded to three decimals in
            // kHz.
            assertEquals("1.592", screen.text(R.id.etacresonans_F));
        } finally {
            CalcScreen.plainSpinnerSelection();
        }
    }

    @Test
    public void starDeltaTransformsBothWays() {
        CalcScreen screen = CalcScreen.open(0, 3);
        assertTrue(screen.fragment() instanceof StarDeltaFragment);
        screen.enter(R.id.et_sd_z1, "10");
        screen.enter(R.id.et_sd_z2, "20");
        screen.enter(R.id.et_sd_z3, "30");
        // delta to star: Z1 = Z12*Z13/ΣZ, Z2 = Z12*Z23/ΣZ, Z3 = Z13*Z23/ΣZ with ΣZ = 60
        assertEquals("3.333 Ω", screen.text(R.id.txtresZ1));
        // The three inputs act here as Z12, Z13 and Z23: 10·20/60 = 3.333, 10·30/60 = 5 and
        // 20·30/60 = 10.
        assertEquals("5 Ω", screen.text(R.id.txtresZ2));
        assertEquals("10 Ω", screen.text(R.id.txtresZ3));
        // The switch reads the same 10, 20 and 30 as star impedances: 10+20+200/30 = 36.667,
        // 10+30+300/20 = 55 and 20+30+600/10 = 110.
        screen.click(R.id.imageStoD);
        // star to delta: Z12 = Z1+Z2+Z1*Z2/Z3, Z13 = Z1+Z3+Z1*Z3/Z2, Z23 = Z2+Z3+Z2*Z3/Z1
        assertEquals("36.667 Ω", screen.text(R.id.txtresZ1));
        assertEquals("55 Ω", screen.text(R.id.txtresZ2));
        assertEquals("110 Ω", screen.text(R.id.txtresZ3));
    }

    @Test
    public void workGivesEnergyFromVoltageCurrentAndTime() {
        CalcScreen screen = CalcScreen.open(0, 4);
        assertTrue(screen.fragment() instanceof WorkCalcFragment);
        // Time unit position 2 makes the 2 below count as hours, that is 7200 s.
        screen.select(R.id.spwork_t, 2);
        screen.type(R.id.etwork_1, "230").type(R.id.etwork_2, "5").type(R.id.etwork_t, "2");
        // W = U * I * t = 230 * 5 * 7200 s = 8.28 MJ = 2.3 kWh
        assertEquals("8.28 MJ", screen.text(R.id.work_result));
        // 8,280,000 J divided by 3,600,000 J per kWh gives 2.3 kWh.
        assertEquals("2.3 kWh", screen.text(R.id.work_result1));
    }

    @Test
    public void densityGivesCurrentDensityFromCurrentAndSection() {
        CalcScreen screen = CalcScreen.open(0, 5);
        assertTrue(screen.fragment() instanceof DensityFragment);
        screen.enter(R.id.etdensity_i, "25");
        screen.enter(R.id.etdensity_s, "10");
        // J = I / S = 25 / 10
        assertEquals("2.5 A/mm²", screen.text(R.id.density_result));
    }

    @Test
    public void transformerGivesPrimaryVoltageFromTurnsRatio() {
        CalcScreen screen = CalcScreen.open(0, 6);
        assertTrue(screen.fragment() instanceof TransformerCalcFragment);
        screen.enter(R.id.et_convert_tru2, "12");
        screen.enter(R.id.et_convert_trv1, "1000");
        screen.enter(R.id.et_convert_trv2, "50");
        // U1 = N1 / N2 * U2 = 1000 / 50 * 12
        assertEquals("240 V", screen.text(R.id.trans_result));
        // The computed primary voltage is also written back into its own input field.
        assertEquals("240", screen.text(R.id.et_convert_tru1));
    }

    @Test
    public void powerTriangleGivesThreePhasePower() {
        CalcScreen screen = CalcScreen.open(0, 7);
        assertTrue(screen.fragment() instanceof OhmPowerFragment);
        screen.enter(R.id.ohm_power_amps, "10");
        screen.enter(R.id.ohm_power_volts, "400");
        screen.enter(R.id.ohm_power_cos, "0.8");
        // P = √3 * 10 A * 400 V * 0.8 = 5542.6 W, S = P / cos = 6928 VA, Q = sqrt(S² - P²) = 4157 VAR
        assertEquals("5.54", screen.text(R.id.ohm_power_kw));
        // The kW field keeps two decimals (5.54), while the summary rounds to one (5.5 kW); S =
        // 5542.6/0.8 = 6928 VA.
        assertEquals("5.5 kW", screen.text(R.id.ohm_power_res));
        assertEquals("6.9 kVA", screen.text(R.id.ohm_power_va));
        assertEquals("4.2 kVAR", screen.text(R.id.ohm_power_var));
    }

    @Test
    public void snubberGivesCapacitanceAndNominalResistor() {
        CalcScreen screen = CalcScreen.open(0, 8);
        assertTrue(screen.fragment() instanceof SnubberFragment);
        screen.enter(R.id.et_rc_current, "2");
        screen.enter(R.id.et_rc_volts, "230");
        // C = I² / 10 = 0.4 µF; R = U / (sqrt(C) * 31.6 * (1 + 50 / U)) = 9.45 Ω -> E24 nominal 9.1 Ω
        assertEquals("0.4 µF", screen.text(R.id.rcc_result));
        // 9.45 Ω lies between the E24 values 9.1 and 10, and the lower value, 9.1, is shown with a
        // 0.5 W rating.
        assertEquals("9.1 Ω | 0.5 W", screen.text(R.id.rcr_result));
    }

    @Test
    public void ohmsLawPowerFormulaAndZeroInput() {
        CalcScreen screen = CalcScreen.open(0, 0);
        // This label selects power from voltage and resistance.
        screen.click(R.id.om_label_p3);
        screen.type(R.id.om_etxt1, "230").type(R.id.om_etxt2, "100");
        // P = U² / R = 230² / 100
        assertEquals("529 W", screen.text(R.id.om_res));
        // A resistance of 0 shows the error bar and hides the result instead of dividing by zero.
        screen.type(R.id.om_etxt2, "0");
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.errBar).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.om_res).getVisibility());
    }

    @Test
    public void acOhmsLawLimitsPowerFactorAndResistanceModesNeedNoImpedance() {
        CalcScreen screen = CalcScreen.open(0, 1);
        screen.click(R.id.acom_label_i2);
        // 1.5 is above the largest possible power factor, so the screen clamps it to 1 and writes
        // that back into the field.
        screen.type(R.id.acom_etxt1, "1000").type(R.id.acom_etxt2, "250").type(R.id.acom_cos, "1.5");
        // a power factor above 1 becomes 1: I = 1000 / (1 * 250)
        assertEquals("1", screen.text(R.id.acom_cos));
        assertEquals("4 A", screen.text(R.id.acom_res));
        // This label switches to resistance from voltage and current. The same 1000 and 250 are
        // read as volts and amps, and the impedance button is disabled.
        screen.click(R.id.acom_label_r1);
        assertFalse(screen.activity.findViewById(R.id.bt_impedance).isEnabled());
        // R = U / I = 1000 V / 250 A
        assertEquals("4 Ω", screen.text(R.id.acom_res));
    }

    @Test
    public void densitySectionUnitsAndSectionFromCurrent() {
        CalcScreen screen = CalcScreen.open(0, 5);
        Spinner units = screen.activity.findViewById(R.id.spdensity_ed_s);
        screen.select(R.id.spdensity_ed_s, 1);
        // Position 1 of the section unit spinner is in².
        assertEquals("in²", units.getSelectedItem());
        screen.enter(R.id.etdensity_i, "25");
        screen.enter(R.id.etdensity_s, "0.01");
        // 0.01 in² = 0.01 / 0.00155 mm² = 6.4516 mm²: J = 25 / 6.4516
        assertEquals("3.875 A/mm²", screen.text(R.id.density_result));
        screen.select(R.id.spdensity_ed_s, 2);
        // 10 kcmil = 10 * 0.5067 mm²: J = 25 / 5.067
        screen.enter(R.id.etdensity_s, "10");
        assertEquals("4.934 A/mm²", screen.text(R.id.density_result));
        // This goes back to mm², and position 2 of the find spinner solves for section from
        // current and density.
        screen.select(R.id.spdensity_ed_s, 0).select(R.id.spdensity_find, 2);
        // 25 A / 2.5 A/mm² = 10 mm², shown in all three units; 0.0155 in² is rounded to 0.02.
        screen.enter(R.id.etdensity_d, "2.5");
        // S = I / J = 10 mm² = 0.0155 in² = 10 / 0.5068 kcmil
        assertEquals("10 mm² | 0.02 in² | 19.73 kcmil", screen.text(R.id.density_result));
    }

    @Test
    public void transformerSecondaryTurnsAndZeroInput() {
        CalcScreen screen = CalcScreen.open(0, 6);
        // Find position 3 solves for secondary turns: 240/12 = 20 gives the voltage ratio.
        screen.select(R.id.sptrans_find, 3);
        screen.enter(R.id.et_convert_tru1, "240");
        screen.enter(R.id.et_convert_tru2, "12");
        screen.enter(R.id.et_convert_trv1, "1000");
        // N2 = N1 / (U1 / U2) = 1000 / 20
        assertEquals("50 turns", screen.text(R.id.trans_result));
        // U2 = 0 would divide by zero in U1/U2, so the error bar shows.
        screen.enter(R.id.et_convert_tru2, "0");
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.errBar).getVisibility());
    }

    @Test
    public void powerTriangleSinglePhaseAndPowerFactorAboveOne() {
        CalcScreen screen = CalcScreen.open(0, 7);
        // Type position 1 is single-phase.
        screen.select(R.id.ohm_power_type, 1);
        screen.enter(R.id.ohm_power_amps, "10");
        screen.enter(R.id.ohm_power_volts, "400");
        screen.enter(R.id.ohm_power_cos, "0.8");
        // single-phase: P = I * U * cos = 3200 W
        assertEquals("3.2 kW", screen.text(R.id.ohm_power_res));
        // Position 3 solves for power factor from kW, so cos is computed rather than entered.
        screen.select(R.id.ohm_power_who, 3);
        screen.enter(R.id.ohm_power_kw, "5");
        // cos = 5000 W / (10 A * 400 V) = 1.25 is impossible: the error sign shows and cos stays empty
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.ohm_power_err).getVisibility());
        assertEquals("", screen.text(R.id.ohm_power_cos));
    }

    @Test
    public void workFromCurrentAndResistance() {
        CalcScreen screen = CalcScreen.open(0, 4);
        // This label selects work from current and resistance, so the inputs read as 2 A, 10 Ω and
        // 60 s.
        screen.click(R.id.w_label_3);
        screen.type(R.id.etwork_1, "2").type(R.id.etwork_2, "10").type(R.id.etwork_t, "60");
        // W = I² * R * t = 4 * 10 * 60 = 2400 J = 0.66667 Wh
        assertEquals("2.4 kJ", screen.text(R.id.work_result));
        // 2400 J divided by 3600 J per Wh gives 0.66667 Wh.
        assertEquals("0.66667 Wh", screen.text(R.id.work_result1));
    }
}
