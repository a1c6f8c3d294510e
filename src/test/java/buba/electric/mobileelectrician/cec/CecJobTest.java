package buba.electric.mobileelectrician.cec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class CecJobTest {

    @Test
    public void allowableCurrentIsTableCurrentTimesFactors() {
        CalcScreen screen = CalcScreen.open(6, 0);
        assertTrue(screen.fragment() instanceof CsaWireFragment);
        // copper 60 °C in raceway, AWG 6 (55 A), 35 °C (0.91), 5 conductors (0.8): 55 × 0.91 × 0.8 = 40.04 A
        screen.touch(R.id.spwho_currcsa).select(R.id.spwho_currcsa, 1);
        screen.touch(R.id.spSection_currcsa).select(R.id.spSection_currcsa, 4);
        screen.touch(R.id.spTemp_currcsa).select(R.id.spTemp_currcsa, 1);
        screen.enter(R.id.onp_currcsa, "5");
        assertEquals("Allowable current: 40.04 A", screen.text(R.id.tv_currcsa_res));
    }

    @Test
    public void sizeFromLoadGrowsUntilTheDropFits() {
        CalcScreen screen = CalcScreen.open(6, 1);
        assertTrue(screen.fragment() instanceof CsaSectionFragment);
        // 20 A three-phase at 208 V, cos 1, 100 m, 3 %, copper 60 °C in free air: AWG 14 (25 A,
        // 2.0808 mm²) drops 0.0175 / 2.0808 × √3 × 20 × 100 × 100 / 208 = 14 %, AWG 8 (8.365 mm²)
        // 3.48 %, AWG 6 (13.3 mm², 80 A) 2.19 %; heating 30 + 30 × 20² / 80² = 32 °C
        screen.enter(R.id.csa_et_i, "20");
        screen.enter(R.id.csa_et_u, "208");
        screen.enter(R.id.csa_et_cos, "1");
        screen.enter(R.id.csa_et_len, "100");
        assertEquals("AWG 6", screen.text(R.id.csares_sec));
        assertEquals("32 °C", screen.text(R.id.csares_temp));
    }

    @Test
    public void maxLengthForTheDropAndHeating() {
        CalcScreen screen = CalcScreen.open(6, 2);
        assertTrue(screen.fragment() instanceof MaxCableLengthFragment);
        // 20 A single-phase at 240 V, cos 1, 3 %, copper 60 °C AWG 12 in free air (3.30859 mm², 30 A):
        // L = 240 × 0.03 / (0.0175 / 3.30859 × 2 × 20) = 34.03 m = 111.65 ft; 30 + 30 × 20² / 30² = 43 °C
        screen.touch(R.id.spcsalsort_of_current).select(R.id.spcsalsort_of_current, 1);
        screen.touch(R.id.spcsal_size).select(R.id.spcsal_size, 1);
        screen.enter(R.id.csalediti, "20");
        screen.enter(R.id.csalu, "240");
        screen.enter(R.id.csalcosF, "1");
        assertEquals("34.03 m | 111.65 ft | 43 °C", screen.text(R.id.csa_len_max));
    }

    @Test
    public void maxCurrentAndPowerForTheDropCappedByTheTable() {
        CalcScreen screen = CalcScreen.open(6, 3);
        assertTrue(screen.fragment() instanceof CableMaxPowerFragment);
        // single-phase 240 V, cos 1, 3 %, copper 60 °C AWG 12 in free air (30 A), 100 m:
        // I = 240 × 0.03 / (0.0175 / 3.30859 × 2 × 100) = 6.81 A, P = 240 × 6.806 = 1.63 kW
        screen.touch(R.id.spcsaampsort_of_current).select(R.id.spcsaampsort_of_current, 1);
        screen.touch(R.id.spcsaamp_size).select(R.id.spcsaamp_size, 1);
        screen.enter(R.id.csaampu, "240");
        screen.enter(R.id.csaampcosF, "1");
        screen.enter(R.id.et_csaamp_len, "100");
        assertEquals("6.81 A", screen.text(R.id.tv_csaamp_maxi));
        assertEquals("1.63 kW", screen.text(R.id.tv_csaamp_maxp));
        // at 10 m the drop allows 68.06 A, more than the table's 30 A
        screen.enter(R.id.et_csaamp_len, "10");
        assertEquals("30 A", screen.text(R.id.tv_csaamp_maxi));
    }
    @Test
    public void sizeFromTheLoadCalculationsPower() {
        // the load calculation hands over 4.8 kW at cos 0.9: I = 4800 / (√3 × 240 × 0.9) = 12.83 A;
        // 100 m: AWG 14 drops 7 %, AWG 12 4.4 %, AWG 10 (40 A) 2.8 %; 30 + 30 × 12.83² / 40² = 33 °C
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class);
        intent.putExtra("catIndex", 6);
        intent.putExtra("calcIndex", 1);
        intent.putExtra("isGroups", true);
        intent.putExtra("group_power", 4.8);
        intent.putExtra("group_cos", 0.9);
        CalcScreen screen = CalcScreen.open(intent);
        assertEquals("4.8", screen.text(R.id.csa_et_p));
        assertEquals("0.9", screen.text(R.id.csa_et_cos));
        screen.enter(R.id.csa_et_u, "240");
        screen.enter(R.id.csa_et_len, "100");
        assertEquals("12.83", screen.text(R.id.csa_et_i));
        assertEquals("AWG 10", screen.text(R.id.csares_sec));
        assertEquals("33 °C", screen.text(R.id.csares_temp));
    }

    @Test
    public void sizeWithBreakerAndItsErrors() {
        CalcScreen screen = CalcScreen.open(6, 1);
        // 12 A three-phase at 240 V, cos 1, 100 m: AWG 10 drops 2.88 % and carries 12.5 A within 3 %
        screen.enter(R.id.csa_et_i, "12");
        screen.enter(R.id.csa_et_u, "240");
        screen.enter(R.id.csa_et_cos, "1");
        screen.enter(R.id.csa_et_len, "100");
        assertEquals("AWG 10", screen.text(R.id.csares_sec));
        // breaker with 25 % reserve: 15 A > 12.5 A, AWG 8 carries 19.87 A and 1.45 × 15 ≤ 1.1 × 60 A;
        // 30 + 30 × 12² / 60² = 31 °C
        screen.touch(R.id.cec_breaker_check).click(R.id.cec_breaker_check);
        screen.enter(R.id.cec_reserve_breaker, "25");
        assertEquals("AWG 8", screen.text(R.id.csares_sec));
        assertEquals("31 °C", screen.text(R.id.csares_temp));
        screen.enter(R.id.csa_et_u, "0");
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.errBar).getVisibility());
        assertEquals("", screen.text(R.id.csares_sec));
    }
}
