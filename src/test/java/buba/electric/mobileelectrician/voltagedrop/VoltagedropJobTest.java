package buba.electric.mobileelectrician.voltagedrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class VoltagedropJobTest {

    /** Spinners tell their listener of a new selection only, as on a device. */
    @Before
    public void realSpinnerSelection() {
        CalcScreen.realSpinnerSelection();
    }

    @After
    public void plainSpinnerSelection() {
        CalcScreen.plainSpinnerSelection();
    }

    @Test
    public void wireResistance() {
        CalcScreen screen = CalcScreen.open(3, 0);
        assertTrue(screen.fragment() instanceof WireResistanceFragment);
        screen.touch(R.id.et_l_wire).type(R.id.et_l_wire, "100").type(R.id.et_sec_wire, "2.5")
                .type(R.id.et_t_wire, "20");
        // R = 0.0175 * 100 m / 2.5 mm² (copper at 20 °C)
        assertEquals("0.7 Ω", screen.text(R.id.rr_res));
        // aluminium (0.0271) at 68 °F = 20 °C: 0.0271 * 100 / 2.5
        screen.select(R.id.spin_mat_wire, 1).select(R.id.spin_ed_twire, 1).type(R.id.et_t_wire, "68");
        assertEquals("1.084 Ω", screen.text(R.id.rr_res));
        // copper, a diameter of 2 mm = π mm²: 0.0175 * 100 / π
        screen.select(R.id.spin_mat_wire, 0).select(R.id.spin_ed_secwire, 1).type(R.id.et_sec_wire, "2");
        assertEquals("0.5570423 Ω", screen.text(R.id.rr_res));
    }

    @Test
    public void wireLengthAndZeroResistance() {
        CalcScreen screen = CalcScreen.open(3, 1);
        assertTrue(screen.fragment() instanceof WireLengthFragment);
        screen.touch(R.id.et_r_wire).type(R.id.et_r_wire, "1").type(R.id.et_sec_rwire, "2.5")
                .type(R.id.et_t_rwire, "20");
        // L = R * S / rho = 1 * 2.5 / 0.0175
        assertEquals("142.857 m", screen.text(R.id.rl_res));
        screen.type(R.id.et_r_wire, "0");
        assertTrue(screen.shown(R.id.errBar));
        assertFalse(screen.shown(R.id.rl_res));
    }

    @Test
    public void wireSectionFromAllowedDropLimitedByDensity() {
        CalcScreen screen = CalcScreen.open(3, 2);
        assertTrue(screen.fragment() instanceof WireSectionFragment);
        screen.touch(R.id.et_volt_wire).type(R.id.et_volt_wire, "230").type(R.id.et_amp_wire, "16")
                .type(R.id.et_sec_lenght, "10").type(R.id.et_drop_wire, "5");
        // S = 10 m * 16 A * 0.0175 * 2 / (5 % of 230 V) = 0.487 mm², J = 32.9 A/mm² is above
        // the 5 A/mm² set, so S = 16 / 5 = 3.2 mm²: nearest 3 mm², AWG 12
        assertEquals("3.2 mm² | J = 5 A/mm²", screen.text(R.id.section_output_f));
        assertEquals("3.0 mm² | AWG 12", screen.text(R.id.section_output_st));
        assertFalse(screen.shown(R.id.recomLayout));
        // the load as power: 3.68 kW single-phase at cos 1 is 16 A again; three-phase it is
        // 3680 / (1.732 * 230) = 9.238 A, so S = 9.238 / 5 = 1.848 mm²
        screen.select(R.id.spin_ed_ampwire, 2).select(R.id.spin_type_i, 1).type(R.id.et_section_cos, "1")
                .type(R.id.et_amp_wire, "3.68");
        assertEquals("3.2 mm² | J = 5 A/mm²", screen.text(R.id.section_output_f));
        screen.select(R.id.spin_type_i, 0);
        assertEquals("1.848 mm² | J = 5 A/mm²", screen.text(R.id.section_output_f));
    }

    @Test
    public void wireSectionRecommendsTheTableDensityAndRefusesAHotWire() {
        CalcScreen screen = CalcScreen.open(3, 2);
        screen.touch(R.id.et_volt_wire).type(R.id.et_volt_wire, "230").type(R.id.et_amp_wire, "16")
                .type(R.id.et_sec_lenght, "10").type(R.id.et_drop_wire, "5").click(R.id.cb_density);
        // no density set: the drop gives 0.487 mm²; 16 A allows 17 * 0.87 = 14.79 A/mm² in copper,
        // so 16 / 14.79 = 1.082 mm² is recommended
        assertEquals("0.487 mm² | J = 32.9 A/mm²", screen.text(R.id.section_output_f));
        assertTrue(screen.shown(R.id.recomLayout));
        assertEquals("1.082 mm² | J = 14.8 A/mm²", screen.text(R.id.section_recomended_f));
        assertEquals("1.0 mm² | AWG 16", screen.text(R.id.section_recomended_st));
        screen.type(R.id.et_temp_wire, "95");
        assertTrue(screen.shown(R.id.errBar));
        assertEquals("", screen.text(R.id.section_output_f));
        assertEquals(screen.activity.getString(R.string.temp_error) + " 90°C",
                ((TextView) screen.activity.findViewById(R.id.et_temp_wire)).getError().toString());
    }

    @Test
    public void voltageDropSinglePhase() {
        CalcScreen screen = CalcScreen.open(3, 3);
        assertTrue(screen.fragment() instanceof VoltageDropFragment);
        screen.select(R.id.spin_drop_phase, 2).select(R.id.spin_drop_section, 6);
        screen.touch(R.id.et_drop_i).type(R.id.et_drop_i, "10").type(R.id.et_drop_cos, "1")
                .type(R.id.et_drop_volt, "230").type(R.id.et_drop_len, "100");
        // dU = 2 * 10 A * 0.0175 / 2.5 mm² * 100 m = 14 V = 6.087 % of 230 V
        assertEquals("6.087 %", screen.text(R.id.res_drop));
        assertEquals("14 V", screen.text(R.id.res_drop_volt));
        assertEquals("216 V", screen.text(R.id.res_drop_end));
        assertEquals("2.3", screen.text(R.id.et_drop_p));
    }

    @Test
    public void voltageDropThreePhaseFromPowerAndParallelConductors() {
        CalcScreen screen = CalcScreen.open(3, 3).select(R.id.spin_drop_section, 6);
        screen.touch(R.id.et_drop_cos).type(R.id.et_drop_cos, "0.8").type(R.id.et_drop_volt, "400")
                .type(R.id.et_drop_len, "100").click(R.id.rb_drop_p);
        screen.touch(R.id.et_drop_p).type(R.id.et_drop_p, "3");
        // I = 3000 W / (1.732 * 400 V * 0.8) = 5.4127 A;
        // dU = 1.732 * 5.4127 A * 0.0175 / 2.5 * 0.8 * 100 m = 5.25 V, 1.3125 % of 400 V
        assertEquals("5.4127", screen.text(R.id.et_drop_i));
        assertEquals("1.313 %", screen.text(R.id.res_drop));
        // two conductors in parallel halve the drop
        screen.select(R.id.spin_drop_count, 1);
        assertEquals("2.63 V", screen.text(R.id.res_drop_volt));
        // 100 km of it loses more than the whole voltage
        screen.type(R.id.et_drop_len, "100000");
        assertEquals(screen.activity.getString(R.string.err_drop), screen.text(R.id.res_drop));
        assertEquals("", screen.text(R.id.res_drop_volt));
    }

    @Test
    public void resistivityAndConductivity() {
        CalcScreen screen = CalcScreen.open(3, 4);
        assertTrue(screen.fragment() instanceof ResistivityFragment);
        screen.touch(R.id.et_ro_r).type(R.id.et_ro_r, "0.7").type(R.id.et_ro_sec, "2.5")
                .type(R.id.et_ro_l, "100");
        // rho = R * S / L = 0.7 * 2.5 / 100, sigma = 1 / rho
        assertEquals("0.0175 Ω·mm²/m", screen.text(R.id.ro_resistivity));
        assertEquals("57.1429 m/(Ω·mm²)", screen.text(R.id.ro_cond));
    }

    @Test
    public void maxLineLengthForAllowedDrop() {
        CalcScreen screen = CalcScreen.open(3, 5);
        assertTrue(screen.fragment() instanceof MaxLengthFragment);
        screen.touch(R.id.et_maxr_amp).type(R.id.et_maxr_amp, "10").type(R.id.et_maxr_v, "230")
                .type(R.id.et_maxr_drop, "5").type(R.id.et_sec_maxrwire, "2.5").type(R.id.et_t_maxrwire, "20");
        // L = (230 V * 5 %) / (2 * 10 A * 0.0175 / 2.5) = 11.5 / 0.14 = 82.14 m = 269.5 ft
        assertEquals("82.14 m | 269.5 ft", screen.text(R.id.maxrl_res));
        // the same drop given in volts, the load as 2.3 kW
        screen.select(R.id.spin_ed_drop, 1).type(R.id.et_maxr_drop, "11.5")
                .select(R.id.spin_ed_maxi, 2).type(R.id.et_maxr_amp, "2.3");
        assertEquals("82.14 m | 269.5 ft", screen.text(R.id.maxrl_res));
    }

    @Test
    public void lineInductiveReactance() {
        CalcScreen screen = CalcScreen.open(11, 3);
        assertTrue(screen.fragment() instanceof CableReactanceFragment);
        screen.select(R.id.spin_ed_seccwire, 1);
        screen.touch(R.id.et_cabrf_wire).type(R.id.et_cabrf_wire, "50").type(R.id.et_secc_wire, "1")
                .type(R.id.et_cabrl_wire, "10");
        // X = 2 pi * 50 Hz * (0.0778 + 0.2 * ln(2 * 10 / 1)) * 0.001 (3 strands in a triangle)
        assertEquals("0.2127  Ω/km", screen.text(R.id.cabrxc_res));
        // the solid conductor takes k = 0.05: 2 pi * 50 * (0.05 + 0.2 * ln(20)) * 0.001
        assertEquals("Solid conductor", ((Spinner) screen.activity.findViewById(R.id.spcabr_count_wire)).getItemAtPosition(5));
        screen.select(R.id.spcabr_count_wire, 5);
        assertEquals("0.2039  Ω/km", screen.text(R.id.cabrxc_res));
        // wires farther apart than their diameter only
        screen.type(R.id.et_cabrl_wire, "1");
        assertTrue(screen.shown(R.id.cabr_err));
        assertEquals("", screen.text(R.id.cabrxc_res));
    }
}
