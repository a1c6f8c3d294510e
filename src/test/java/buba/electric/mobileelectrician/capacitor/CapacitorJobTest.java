/*
 * Robolectric tests of the capacitor calculator screens and of the resistor series-parallel
 * screen, opened through CalcScreen with a group index of 1 or 2 and a screen index. Each test
 * enters values, sometimes after picking units or a solve-for mode on a spinner, and compares the
 * formatted results with a hand-worked formula. A few tests check that impossible input shows an
 * error bar or a message instead of a value.
 */
package buba.electric.mobileelectrician.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class CapacitorJobTest {

    @Test
    public void capacitorsInParallelAndSeries() {
        CalcScreen screen = CalcScreen.open(1, 0);
        assertTrue(screen.fragment() instanceof RcConnectFragment);
        // One field takes several values separated by a space, each in that row's unit, so "1 2"
        // adds 1 µF and 2 µF.
        screen.enter(R.id.rc_et1, "1 2");
        screen.enter(R.id.rc_et2, "500");
        // parallel: 1 µF + 2 µF + 500 nF
        assertEquals("3.5 µF", screen.text(R.id.rc_res));
        // 1/1 + 1/2 + 1/0.5 = 3.5 per µF, so the series value is 0.285714 µF, shown in nF.
        screen.click(R.id.rcs);
        // series: 1 / (1/1 + 1/2 + 1/0.5) µF = 285.71429 nF
        assertEquals("285.71429 nF", screen.text(R.id.rc_res));
    }

    @Test
    public void resistorsInParallelAndSeries() {
        CalcScreen screen = CalcScreen.open(2, 0);
        assertTrue(screen.fragment() instanceof RcConnectFragment);
        // Group 2 reuses RcConnectFragment for resistors, under its own title.
        assertEquals("Resistors in series and parallel", screen.title());
        screen.enter(R.id.rc_et1, "1");
        screen.enter(R.id.rc_et2, "1000");
        // With the rows in MΩ, kΩ and Ω, the inputs are 1, 1 and 2 MΩ, so the parallel value is
        // 1/(1+1+0.5) = 0.4 MΩ.
        screen.enter(R.id.rc_et3, "2000000");
        // parallel: 1 / (1/1 MΩ + 1/1000 kΩ + 1/2000000 Ω) = 0.4 MΩ
        assertEquals("400 kΩ", screen.text(R.id.rc_res));
        screen.click(R.id.rcs);
        // series: 1 MΩ + 1000 kΩ + 2000000 Ω
        assertEquals("4 MΩ", screen.text(R.id.rc_res));
    }

    @Test
    public void capacitiveReactanceFromFrequencyAndCapacitance() {
        CalcScreen screen = CalcScreen.open(1, 1);
        assertTrue(screen.fragment() instanceof CapacitiveReactanceFragment);
        // Unit position 2 is µF, so 10 means 1e-5 F; 2π·50·1e-5 = 0.0031416, and 1/0.0031416 =
        // 318.31.
        screen.select(R.id.spin_ed_capacity, 2);
        screen.enter(R.id.et_frequency, "50");
        screen.enter(R.id.et_capacity, "10");
        // Xc = 1 / (2π * 50 Hz * 10 µF) = 318.30989 Ω
        assertEquals("318.31 Ω", screen.text(R.id.rci_res));
    }

    @Test
    public void motorCapacitorsFromCurrentForDeltaConnection() {
        CalcScreen screen = CalcScreen.open(1, 2);
        assertTrue(screen.fragment() instanceof MotorCapacitorFragment);
        // supply 220 V and 50 Hz are filled in on first start
        screen.enter(R.id.f13f_editi, "1");
        // delta: Cw = 3/2 * I / (2π f U) = 1.5 * 1 / (2π * 50 * 220) F = 21.7 µF, Cs = 2.5..3 Cw, Uc = 1.15 U
        assertEquals("22 µF", screen.text(R.id.f31f_rescw));
        assertEquals("54 - 65 µF", screen.text(R.id.f31f_rescp));
        assertEquals("253 V", screen.text(R.id.f31f_rescu));
    }

    @Test
    public void capacitiveDividerGivesOutputVoltage() {
        CalcScreen screen = CalcScreen.open(1, 3);
        assertTrue(screen.fragment() instanceof VdCapCalcFragment);
        screen.enter(R.id.vdcap_inputU, "100");
        screen.enter(R.id.vdcap_inputC1, "1");
        screen.enter(R.id.vdcap_inputC2, "4");
        // Uout = Uin * C1 / (C1 + C2) = 100 * 1 / 5
        assertEquals("20 V", screen.text(R.id.vdcap_output_res));
        // The output voltage is also written into its own input field.
        assertEquals("20", screen.text(R.id.vdcap_outU));
    }

    @Test
    public void chargeAndEnergyFromCapacitanceAndVoltage() {
        CalcScreen screen = CalcScreen.open(1, 4);
        assertTrue(screen.fragment() instanceof ChargeEnergyFragment);
        // Capacity unit position 2 is µF, so 1000 means 1e-3 F.
        screen.select(R.id.cap_ed_capacity, 2);
        screen.enter(R.id.et_cap_chargev, "100");
        screen.enter(R.id.et_cap_chargec, "1000");
        // Q = C * U = 1e-3 F * 100 V = 0.1 C; E = C * U² / 2 = 5 J
        assertEquals("100 mC", screen.text(R.id.cap_charge_res));
        // E = 1e-3 · 100² / 2 = 5 J.
        assertEquals("5 J", screen.text(R.id.cap_energy_res));
    }

    @Test
    public void capacitorCodeDecodesTwoDigitsAndMultiplier() {
        CalcScreen screen = CalcScreen.open(1, 5);
        assertTrue(screen.fragment() instanceof CapCodeFragment);
        screen.click(R.id.button_1).click(R.id.button_0).click(R.id.button_4);
        // 10 * 10^4 pF
        assertEquals("104", screen.text(R.id.cap_num));
        assertEquals("100000 pF | 100 nF | 0.1 µF", screen.text(R.id.cap_resp));
    }

    @Test
    public void smdMarkingsOfCapacitance() {
        CalcScreen screen = CalcScreen.open(1, 6);
        assertTrue(screen.fragment() instanceof SmdCapacitorFragment);
        screen.select(R.id.smd_ed_cap, 1);
        screen.enter(R.id.et_capcode_smd, "4.7");
        // 4.7 nF = 4700 pF: EIA letter S (4.7) with 10^3, 47 * 10^2, 470 * 10^1, n as decimal point
        assertEquals("4.7 nF", screen.text(R.id.smd_stcap2));
        assertEquals("S3", screen.text(R.id.smd_cap2));
        assertEquals("472", screen.text(R.id.smd_cap3));
        assertEquals("4701", screen.text(R.id.smd_cap4));
        assertEquals("4n7", screen.text(R.id.smd_capDL));
    }

    @Test
    public void droppingCapacitorAndDischargeResistor() {
        CalcScreen screen = CalcScreen.open(1, 7);
        assertTrue(screen.fragment() instanceof CapacitorReduceFragment);
        screen.enter(R.id.etin_voltage, "230");
        screen.enter(R.id.etout_voltage, "12");
        screen.enter(R.id.et_load, "0.1");
        // C = I / (2π f sqrt(U² - Uout²)) = 0.1 / (314.16 * 229.69) F = 1.386 µF
        assertEquals("1.39 µF", screen.text(R.id.output_cap));
        // R = 19.6 / (C[µF] * lg(0.34 * 1.1 U)) MΩ = 7.31 MΩ -> E24 7.5 MΩ; P = 3 (1.1 U)² / R = 0.026 W -> 0.05 W
        assertEquals("7.5 MΩ | 0.05 W", screen.text(R.id.output_res));
    }

    @Test
    public void motorCapacitorsFromPowerForStarConnection() {
        CalcScreen screen = CalcScreen.open(1, 2);
        // The power option and the star variant make the current a computed field, filled from
        // power, voltage, power factor and efficiency.
        screen.click(R.id.f13f_rbp).select(R.id.f31f_variant, 1);
        screen.enter(R.id.f3f1_inputU3, "380");
        screen.enter(R.id.f31f_seditcosF, "0.8");
        screen.enter(R.id.f31f_seditkpd, "0.85");
        // 1500/(1.732·380·0.8·0.85) = 1500/447.5 = 3.35 A. This value is written into the current
        // field, which then drives the capacitor results.
        screen.enter(R.id.f13f_editp, "1.5");
        // I = P / (√3 U cos η) = 1500 / (√3 * 380 * 0.8 * 0.85) = 3.35 A
        assertEquals("3.35", screen.text(R.id.f13f_editi));
        // star: Cw = √3/2 * 3.35 / (2π * 50 * 220) F = 42 µF, Cs = 2.5..3 Cw, Uc = 1.15 * 220 V
        assertEquals("42 µF", screen.text(R.id.f31f_rescw));
        // 2.5·42 = 105 and 3·42 = 126.
        assertEquals("105 - 126 µF", screen.text(R.id.f31f_rescp));
        assertEquals("253 V", screen.text(R.id.f31f_rescu));
    }

    @Test
    public void capacitiveDividerSolvesC1AndRejectsOutputAboveInput() {
        CalcScreen screen = CalcScreen.open(1, 3);
        // Find position 3 solves for the missing capacitance from the input and output voltages
        // and C1.
        screen.select(R.id.spin_vdcap_find, 3);
        screen.enter(R.id.vdcap_inputU, "100");
        screen.enter(R.id.vdcap_outU, "20");
        screen.enter(R.id.vdcap_inputC1, "1");
        // C2 = Uin * C1 / Uout - C1 = 100 * 1 µF / 20 - 1 µF
        assertEquals("4 µF", screen.text(R.id.vdcap_output_res));
        // An output of 120 V is above the 100 V input and cannot be divided down, so the error bar
        // shows and the result is emptied.
        screen.enter(R.id.vdcap_outU, "120");
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.errBar).getVisibility());
        assertEquals("", screen.text(R.id.vdcap_output_res));
    }

    @Test
    public void capacitorCodeLetterSchemes() {
        CalcScreen screen = CalcScreen.open(1, 5);
        // Key 1 is typed first so that the next step can show that changing the scheme clears it.
        screen.click(R.id.button_1);
        screen.select(R.id.spin_cap_markname, 2);
        // a new scheme empties the code; in this scheme the T key types "n"
        assertEquals("", screen.text(R.id.et_cap_code));
        screen.click(R.id.button_4).click(R.id.button_T).click(R.id.button_7);
        // 4n7 = 4.7 nF
        assertEquals("4700 pF | 4.7 nF | 0.0047 µF", screen.text(R.id.cap_resp));
        screen.select(R.id.spin_cap_markname, 3);
        screen.click(R.id.button_C).click(R.id.button_3);
        // EIA: C = 1.2, digit 3 = 10^3 pF
        assertEquals("1200 pF | 1.2 nF | 0.0012 µF", screen.text(R.id.cap_resp));
    }

    @Test
    public void droppingCapacitorFromLoadPowerAndTooLowSupply() {
        CalcScreen screen = CalcScreen.open(1, 7);
        // Load unit position 3 takes watts and frequency position 1 is 60 Hz, giving 1.2 W / 12 V
        // = 0.1 A.
        screen.select(R.id.spin_ed_load, 3).select(R.id.sp_hz, 1);
        screen.enter(R.id.etin_voltage, "230");
        screen.enter(R.id.etout_voltage, "12");
        screen.enter(R.id.et_load, "1.2");
        // I = P / Uout = 0.1 A; C = 0.1 / (2π * 60 * 229.69) F = 1.155 µF
        assertEquals("1.15 µF", screen.text(R.id.output_cap));
        // An output above the 230 V supply puts a message in the capacitance field instead of a
        // value.
        screen.enter(R.id.etout_voltage, "240");
        assertEquals("The supply voltage is too low", screen.text(R.id.output_cap));
    }

    @Test
    public void zeroCapacitanceShowsTheErrorBar() {
        CalcScreen screen = CalcScreen.open(1, 4);
        screen.enter(R.id.et_cap_chargev, "100");
        screen.enter(R.id.et_cap_chargec, "0");
        // Zero capacitance shows the error bar and leaves the energy result empty.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.errBar).getVisibility());
        assertEquals("", screen.text(R.id.cap_energy_res));
    }
}
