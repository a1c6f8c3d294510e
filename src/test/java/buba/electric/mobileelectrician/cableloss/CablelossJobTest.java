package buba.electric.mobileelectrician.cableloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class CablelossJobTest {

    private static String page(CalcScreen screen, int webViewId) {
        return shadowOf((WebView) screen.activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
    }

    // C9.0: Ik = 0.8 U / (1.5 rho 2 L / S) = 0.8*230 / (1.5*0.0175*2*100/2.5) = 87.62 A
    @Test
    public void shortCircuitCurrentAtCableEnd() {
        CalcScreen screen = CalcScreen.open(9, 0).touch(R.id.et_kz_u);
        assertTrue(screen.fragment() instanceof ShortCircuitFragment);
        screen.select(R.id.spin_kz_secf, 6).type(R.id.et_kz_u, "230").type(R.id.et_kz_l, "100");
        assertEquals("87.62 A", screen.text(R.id.tv_kz_res));
    }

    // Formula mode takes the neutral: (1 + m) with m = 2.5/1.5 gives 65.71 A; a zero length is an error.
    @Test
    public void shortCircuitNeutralSectionAndZeroLength() {
        CalcScreen screen = CalcScreen.open(9, 0).touch(R.id.et_kz_u);
        screen.select(R.id.spin_kz_secf, 6).type(R.id.et_kz_u, "230").type(R.id.et_kz_l, "100");
        screen.click(R.id.kzrbf).select(R.id.spin_kz_sec0, 4);
        assertEquals("65.71 A", screen.text(R.id.tv_kz_res));
        screen.type(R.id.et_kz_l, "0");
        assertEquals("", screen.text(R.id.tv_kz_res));
        assertTrue(screen.shown(R.id.errBar));
    }

    // AWG sizes take their area from the AWG table: AWG 12 = 3.30859 mm² -> 184 / (1.5 * 0.0175 * 200 / 3.30859) = 115.96 A
    @Test
    public void shortCircuitWithAwgSize() {
        CalcScreen screen = CalcScreen.open(9, 0).touch(R.id.et_kz_u);
        screen.select(R.id.spin_ed_kzwire, 1).select(R.id.spin_kz_secf, 3).type(R.id.et_kz_u, "230").type(R.id.et_kz_l, "100");
        assertTrue(((Spinner) screen.activity.findViewById(R.id.spin_kz_secf)).getSelectedItem().toString().startsWith("AWG 12"));
        assertEquals("115.96 A", screen.text(R.id.tv_kz_res));
    }

    // C9.1: In = 400 kVA / (400 V * sqrt3) = 577.4 A; Ik = In * 100 / 4 % = 14.4 kA
    @Test
    public void transformerRatedAndShortCircuitCurrent() {
        CalcScreen screen = CalcScreen.open(9, 1).touch(R.id.et_tr_power);
        assertTrue(screen.fragment() instanceof TransformerShortCircuitFragment);
        screen.type(R.id.et_tr_power, "400").type(R.id.et_tr_u, "400");
        assertEquals("577.4 A", screen.text(R.id.tr_result));
        assertEquals("14.4 kA", screen.text(R.id.tr_result1));
        // a dry-type transformer sets Usc to 6 %: 577.35 * 100 / 6 = 9.6 kA
        screen.select(R.id.tr_select, 1);
        assertEquals("6", screen.text(R.id.et_tr_vK));
        assertEquals("9.6 kA", screen.text(R.id.tr_result1));
    }

    // C9.2: motor start 5 x 14 A / 1.6 = 43.75 -> aM 50 A; fuse wire d = (43.75/80)^(2/3) = 0.67 mm
    @Test
    public void protectiveDeviceAndFuseWireForMotorLoad() {
        CalcScreen screen = CalcScreen.open(9, 2);
        assertTrue(screen.fragment() instanceof WireSafetyFragment);
        screen.click(R.id.saf_srbi);
        screen.touch(R.id.saf_sediti).type(R.id.edit_safety_kstart, "5").type(R.id.saf_sediti, "14");
        assertEquals("aM | 50A", screen.text(R.id.tv_wiresafety_res));
        assertEquals("0.67 mm", screen.text(R.id.tv_wiresafety_res1));
        assertEquals("0.351 mm²", screen.text(R.id.tv_wiresafety_res2));
    }

    // Power mode: I = 3 kW / (sqrt3 * 400 * 0.85 * 0.9) = 5.6603 A; without start current -> gG/gL 6 A
    @Test
    public void protectiveDeviceFromPowerWithoutStartCurrent() {
        CalcScreen screen = CalcScreen.open(9, 2).touch(R.id.saf_seditp);
        screen.select(R.id.spin_safety_variant, 1);
        screen.type(R.id.saf_seditu, "400").type(R.id.saf_seditcosF, "0.85").type(R.id.saf_seditkpd, "0.9")
                .type(R.id.saf_seditp, "3");
        assertEquals("5.6603", screen.text(R.id.saf_sediti));
        assertEquals("gG/gL | 6A", screen.text(R.id.tv_wiresafety_res));
        // direct current with the efficiency in percent sets it to 100 %: I = 3 kW / 400 V
        screen.select(R.id.sp_kpd, 1).select(R.id.saf_spinnersort_of_current, 3);
        assertEquals("100", screen.text(R.id.saf_seditkpd));
        assertEquals("7.5", screen.text(R.id.saf_sediti));
    }

    // C9.3: P = dT * m * 0.0011 * 60 / (t h * 60) = 50 * 40 * 0.0011 / 1.5 = 1.47 kW
    @Test
    public void heatingPowerForWater() {
        CalcScreen screen = CalcScreen.open(9, 3).touch(R.id.et_heat_mass);
        assertTrue(screen.fragment() instanceof PowerHeatFragment);
        screen.type(R.id.et_heat_mass, "40").type(R.id.et_heat_tstart, "10").type(R.id.et_heat_tend, "60")
                .type(R.id.et_heat_time, "1.5");
        assertEquals("1.47 kW", screen.text(R.id.pow_heat_result));
    }

    // Time variant: t = 50 * 40 * 0.0011 * 60 / 2 kW = 66 min = 1 h 6 min; an end above 100 °C is refused.
    @Test
    public void heatingTimeAndBoilingLimit() {
        CalcScreen screen = CalcScreen.open(9, 3).touch(R.id.et_heat_mass);
        screen.select(R.id.heat_variant, 1);
        screen.type(R.id.et_heat_mass, "40").type(R.id.et_heat_tstart, "10").type(R.id.et_heat_tend, "60")
                .type(R.id.et_heat_time, "2000");
        assertEquals("1 h 6 min", screen.text(R.id.pow_heat_result));
        screen.type(R.id.et_heat_tend, "110");
        assertEquals("", screen.text(R.id.pow_heat_result));
    }

    // C9.4: I = 1000/220 = 4.55 A -> 1.0 mm at 200 °C; L = R * S / 1.1 = 48.4 * 0.785 / 1.1 = 34.56 m
    @Test
    public void heaterElementWire() {
        CalcScreen screen = CalcScreen.open(9, 4).touch(R.id.et_heater_u);
        assertTrue(screen.fragment() instanceof HeaterFragment);
        screen.type(R.id.et_heater_u, "220").type(R.id.et_heater_p, "1000");
        assertEquals("1 mm", screen.text(R.id.tv_heater_resd));
        assertEquals("34.56 m | 113.38 ft", screen.text(R.id.tv_heater_resl));
    }

    // C9.5: line 0.01 mA/m * 50 m, load 0.4 mA/A * 20 A, total 8.5 mA; RCD >= 3 * 8.5 -> 30 mA
    @Test
    public void leakageCurrentAndRcdRating() {
        CalcScreen screen = CalcScreen.open(9, 5).touch(R.id.et_lossi_i);
        assertTrue(screen.fragment() instanceof LeakageCurrentFragment);
        screen.type(R.id.et_lossi_i, "20").type(R.id.et_lossi_l, "50");
        assertEquals("0.5 mA", screen.text(R.id.tv_lossi_res));
        assertEquals("8 mA", screen.text(R.id.tv_lossi_res1));
        assertEquals("8.5 mA", screen.text(R.id.tv_lossi_res2));
        assertEquals("30 mA", screen.text(R.id.tv_lossi_res3));
    }

    // C9.7: IP54 shows the meaning of each digit
    @Test
    public void ipCodeMeaning() {
        CalcScreen screen = CalcScreen.open(9, 7);
        assertTrue(screen.fragment() instanceof IpFragment);
        screen.select(R.id.ip1, 5).select(R.id.ip2, 4);
        String html = page(screen, R.id.ipview);
        assertTrue(html.contains(screen.activity.getString(R.string.ip_1_5)));
        assertTrue(html.contains(screen.activity.getString(R.string.ip_2_4)));
    }

    // C9.8: class II text with its sign; class 0 has no sign
    @Test
    public void applianceProtectionClass() {
        CalcScreen screen = CalcScreen.open(9, 8);
        assertTrue(screen.fragment() instanceof OtherApplianceFragment);
        screen.select(R.id.sp_appl, 2);
        assertTrue(page(screen, R.id.applview).contains(screen.activity.getString(R.string.class2)));
        assertTrue(screen.shown(R.id.img_class));
        screen.select(R.id.sp_appl, 0);
        assertFalse(screen.shown(R.id.img_class));
    }

    // C9.9: F = (n i)^2 mu0 S / (2 l^2) = 1e6 * 1.2566e-6 * 1e-3 / 2e-6 = 628.319 N; solving back for n gives 1000
    @Test
    public void electromagnetForceAndTurns() {
        CalcScreen screen = CalcScreen.open(9, 9).touch(R.id.et_magnet_3);
        assertTrue(screen.fragment() instanceof ElMagnetFragment);
        screen.select(R.id.sp_magnet_ed_s, 1).select(R.id.sp_magnet_ed_l, 2);
        screen.type(R.id.et_magnet_3, "1000").type(R.id.et_magnet_1, "1").type(R.id.et_magnet_2, "10")
                .type(R.id.et_magnet_4, "1");
        assertEquals("628.319 N", screen.text(R.id.magnet_result));
        screen.select(R.id.magnet_select, 3);
        assertEquals("1000", screen.text(R.id.magnet_result));
    }

    // C9.12: Q = P * t/Kt / (U * (1 - DoD) * eta * Kc); Kt = 51.437 * 2^0.28 % -> 200 * 3.2023 / 10.8 = 59 Ah
    @Test
    public void upsBatteryCapacity() {
        CalcScreen screen = CalcScreen.open(9, 12).touch(R.id.et_ups_time);
        assertTrue(screen.fragment() instanceof UpsCalcFragment);
        assertEquals(0, ((Spinner) screen.activity.findViewById(R.id.ups_ed_power)).getSelectedItemPosition());
        screen.type(R.id.et_ups_time, "2").type(R.id.et_ups_power, "200").type(R.id.et_ups_voltage, "24");
        assertEquals("59 Ah", screen.text(R.id.calc_ups_res));
        // 0.2 kW is the same load; a full discharge depth leaves no usable capacity
        screen.select(R.id.ups_ed_power, 1).type(R.id.et_ups_power, "0.2");
        assertEquals("59 Ah", screen.text(R.id.calc_ups_res));
        screen.type(R.id.et_ups_depth, "100");
        assertEquals(screen.activity.getString(R.string.battery_low), screen.text(R.id.calc_ups_res));
    }

    // C9.13: 200 Ah less 50 % depth and 10 % wear = 80 Ah; 80 * 24 * 0.9 / 1000 W = 1.728 h,
    // times 51.437 * 1.728^0.28 % = 59.95 % -> 1.036 h = 1 h 02 min
    @Test
    public void upsBackupTime() {
        CalcScreen screen = CalcScreen.open(9, 13).touch(R.id.et_ups_time_capacity);
        assertTrue(screen.fragment() instanceof UpsTimeFragment);
        screen.select(R.id.ed_ups_time_power, 1);
        screen.type(R.id.et_ups_time_capacity, "200").type(R.id.et_ups_time_power, "1")
                .type(R.id.et_ups_time_voltage, "24").type(R.id.et_ups_time_wear, "10");
        assertEquals("1 h 02 min", screen.text(R.id.ups_time_res));
    }

    // C9.14: S = I * 1.2 * U * sqrt3 / 1000 = 100 * 1.2 * 400 * 1.732 / 1000 = 83.14 kVA
    @Test
    public void transformerRating() {
        CalcScreen screen = CalcScreen.open(9, 14).touch(R.id.et_trans_load);
        assertTrue(screen.fragment() instanceof TransformerRatingFragment);
        screen.type(R.id.et_trans_load, "100").type(R.id.et_trans_u, "400");
        assertEquals("83.14 kVA", screen.text(R.id.tv_transpower_res));
    }

    // kW load: 50 kW / cos 0.8 * 1.2 = 75 kVA; DC: 100 A * 1.2 * 230 V / 1000 = 27.6 kVA
    @Test
    public void transformerRatingFromPowerAndOnDirectCurrent() {
        CalcScreen screen = CalcScreen.open(9, 14).touch(R.id.et_trans_load);
        screen.type(R.id.et_trans_u, "400").select(R.id.ed_load_trans, 1).type(R.id.et_trans_cos, "0.8")
                .type(R.id.et_trans_load, "50");
        assertEquals("75 kVA", screen.text(R.id.tv_transpower_res));
        screen.select(R.id.ed_load_trans, 0).select(R.id.type_of_current, 1).type(R.id.et_trans_u, "230")
                .type(R.id.et_trans_load, "100");
        assertEquals("27.6 kVA", screen.text(R.id.tv_transpower_res));
    }

    // C11.0: pipe 40, cable 10: ring r = 30 holds 9, ring r = 10 holds 2 -> 11 cables at 100 %
    @Test
    public void cablesInPipe() throws InterruptedException {
        CalcScreen screen = CalcScreen.open(11, 0);
        assertTrue(screen.fragment() instanceof PipeCalcFragment);
        screen.type(R.id.et_pipe_pipe, "40").type(R.id.et_pipe_cable, "10").click(R.id.button_calculate);
        for (int i = 0; i < 200 && screen.text(R.id.tv_pipe_res).isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("11", screen.text(R.id.tv_pipe_res));
        // 33 mm holds a ring of 6 and one in the middle
        screen.type(R.id.et_pipe_pipe, "33").click(R.id.button_calculate);
        for (int i = 0; i < 200 && !screen.text(R.id.tv_pipe_res).equals("7"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("7", screen.text(R.id.tv_pipe_res));
        // a cable wider than the pipe is refused
        screen.type(R.id.et_pipe_cable, "50");
        assertFalse(screen.activity.findViewById(R.id.button_calculate).isEnabled());
        assertTrue(((TextView) screen.activity.findViewById(R.id.et_pipe_cable)).getError() != null);
    }

    // C11.1: turns 600/25 - 2 = 22, layers ((1000-500)/2 - 25)/25 = 9, L = 725 mm * pi * 9 * 22 = 451 m
    @Test
    public void cableLengthOnDrum() {
        CalcScreen screen = CalcScreen.open(11, 1).touch(R.id.et_sd_A);
        assertTrue(screen.fragment() instanceof DrumFragment);
        screen.type(R.id.et_sd_A, "1000").type(R.id.et_sd_B, "500").type(R.id.et_sd_C, "600").type(R.id.et_sd_S, "25");
        assertEquals(screen.activity.getString(R.string.drum_res) + "\n\n451 m", screen.text(R.id.drum_res));
    }

    // C11.2: L = pi * 500 * (1000² - 400²) / (4 * 20²) mm = 825 m
    @Test
    public void cableLengthOnReel() {
        CalcScreen screen = CalcScreen.open(11, 2).touch(R.id.et_reel_B);
        assertTrue(screen.fragment() instanceof CableReelFragment);
        screen.type(R.id.et_reel_B, "400").type(R.id.et_reel_W, "1000").type(R.id.et_reel_C, "500").type(R.id.et_reel_S, "20");
        assertEquals(screen.activity.getString(R.string.reel_res) + "\n\n825 m", screen.text(R.id.reel_res));
    }

    // C11.4: 0.1 km * 4 mm² * 2 cores * 8.89 * 1.03 = 7.33 kg
    @Test
    public void conductorWeight() {
        CalcScreen screen = CalcScreen.open(11, 4).touch(R.id.weight_l_wire);
        assertTrue(screen.fragment() instanceof WireWeightFragment);
        screen.type(R.id.weight_l_wire, "100").type(R.id.weight_phase_section, "4").type(R.id.weight_phase_num, "2");
        assertEquals("7.33 kg | 16.15 lbs", screen.text(R.id.weight_res));
    }

    // C11.5: cores 0.1 * 4 * 3 * 8.89 * 1.03 = 10.99 kg; PVC sheath (15² - 12²) pi/4 mm² * 100 m * 1.38 = 8.78 kg
    @Test
    public void cableWeightWithSheath() {
        CalcScreen screen = CalcScreen.open(11, 5).touch(R.id.fweight_l_wire);
        assertTrue(screen.fragment() instanceof CableWeightFragment);
        screen.type(R.id.fweight_l_wire, "100").type(R.id.fweight_phase_section, "4").type(R.id.fweight_phase_num, "3")
                .type(R.id.fweight_dm_over_jacket, "15").type(R.id.fweight_dm_under_jacket, "1.5");
        assertEquals("19.77 kg | 43.58 lbs", screen.text(R.id.fweight_res));
    }

    // C11.6: the US table for the second standard
    @Test
    public void cableColourCodes() {
        CalcScreen screen = CalcScreen.open(11, 6);
        assertTrue(screen.fragment() instanceof CableColorFragment);
        assertTrue(page(screen, R.id.colorview).contains("IEC"));
        screen.select(R.id.sp_standard_color, 1);
        assertTrue(page(screen, R.id.colorview).contains("USA"));
    }

    // C11.7: L = S + 8 d² / (3 S) = 100 + 72/300 = 100.24 m = 328.871 ft
    @Test
    public void conductorLengthInSaggingSpan() {
        CalcScreen screen = CalcScreen.open(11, 7).touch(R.id.et_span);
        assertTrue(screen.fragment() instanceof SagCalcFragment);
        screen.type(R.id.et_span, "100").type(R.id.et_sag, "3");
        assertEquals("100.24 m | 328.871 ft", screen.text(R.id.sag_result));
    }

    // C11.8: R = 0.0175 * 100 / 2.5 = 0.7 ohm; 3 * R * 10² = 210 W of P = sqrt3 * 10 * 400 * 0.8 = 5.5426 kW -> 3.79 %
    @Test
    public void powerLossInCable() {
        CalcScreen screen = CalcScreen.open(11, 8).touch(R.id.loss_power_i);
        assertTrue(screen.fragment() instanceof CableLossFragment);
        screen.type(R.id.loss_power_i, "10").type(R.id.loss_power_cos, "0.8").type(R.id.loss_power_section, "2.5")
                .type(R.id.loss_power_len, "100").type(R.id.loss_power_t, "20").type(R.id.loss_power_u, "400");
        assertEquals("5.5426", screen.text(R.id.loss_power_p));
        assertEquals("210 W | 3.79 %", screen.text(R.id.loss_power_res));
    }

    // Power mode on DC: I = 5542.6 W / 400 V = 13.8565 A (cos locked to 1); two conductors: 2 * 0.7 * I² = 268.8 W = 4.85 %
    @Test
    public void powerLossFromPowerOnDirectCurrent() {
        CalcScreen screen = CalcScreen.open(11, 8).click(R.id.loss_power_rbp);
        screen.touch(R.id.loss_power_p).select(R.id.loss_power_type, 2);
        assertEquals("1", screen.text(R.id.loss_power_cos));
        screen.type(R.id.loss_power_section, "2.5").type(R.id.loss_power_len, "100").type(R.id.loss_power_t, "20")
                .type(R.id.loss_power_u, "400").type(R.id.loss_power_p, "5.5426");
        assertEquals("13.8565", screen.text(R.id.loss_power_i));
        assertEquals("268.8 W | 4.85 %", screen.text(R.id.loss_power_res));
    }

    // C11.9: S = sqrt(I² t) / k = sqrt(2000² * 0.5) / 143 = 9.9 mm² (copper, XLPE)
    @Test
    public void protectiveEarthConductorSize() {
        CalcScreen screen = CalcScreen.open(11, 9).touch(R.id.et_earth_fault);
        assertTrue(screen.fragment() instanceof EarthCalcFragment);
        screen.select(R.id.type_earth, 1).type(R.id.et_earth_fault, "2").type(R.id.et_earth_second, "0.5");
        assertEquals("9.9 mm²", screen.text(R.id.earth_result));
    }

    // Aluminium with PVC takes k = 76: 1414.2 / 76 = 19 mm²; a time over 5 s is refused with its sign
    @Test
    public void earthConductorMaterialAndTimeLimit() {
        CalcScreen screen = CalcScreen.open(11, 9).touch(R.id.et_earth_fault);
        screen.select(R.id.mat_earth, 1).type(R.id.et_earth_fault, "2").type(R.id.et_earth_second, "0.5");
        assertEquals("19 mm²", screen.text(R.id.earth_result));
        screen.type(R.id.et_earth_second, "6");
        assertEquals("", screen.text(R.id.earth_result));
        assertTrue(screen.shown(R.id.earth_err));
    }
}
