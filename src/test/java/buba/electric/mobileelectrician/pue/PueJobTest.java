package buba.electric.mobileelectrician.pue;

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
public class PueJobTest {

    @Test
    public void allowedCurrentIsTableCurrentTimesFactors() {
        CalcScreen screen = CalcScreen.open(4, 0);
        assertTrue(screen.fragment() instanceof CurrentCalcFragment);
        // open copper wires, 2.5 mm² (30 A), 30 °C (0.94), user factor 0.9: 30 × 0.94 × 0.9 = 25.38 A
        screen.touch(R.id.spSection_currPye).select(R.id.spSection_currPye, 6);
        screen.touch(R.id.spTemp_currPye).select(R.id.spTemp_currPye, 8);
        screen.enter(R.id.iec_user_factor, "0.9");
        assertEquals("Allowable current: 25.38 A", screen.text(R.id.tv_currPye_res));
    }

    @Test
    public void sectionFromLoadGrowsUntilTheDropFits() {
        CalcScreen screen = CalcScreen.open(4, 1);
        assertTrue(screen.fragment() instanceof PueSectionFragment);
        // 20 A three-phase at 400 V, cos 1, 100 m, 3 %: 1.2 mm² carries 20 A but drops
        // 0.0175 / 1.2 × √3 × 20 × 100 × 100 / 400 = 12.6 %; the drop falls as 1 / S, so the first
        // section under 3 % is 6 mm² (5 mm² gives 3.03 %); heating 40 × 20² / 50² + 25 = 31 °C
        screen.enter(R.id.sediti, "20");
        screen.enter(R.id.seditu, "400");
        screen.enter(R.id.seditcosF, "1");
        screen.enter(R.id.seditl, "100");
        assertEquals("6 mm² | 31 °C", screen.text(R.id.tvres_sec));
    }
    @Test
    public void motorLineGetsBreakerAndSection() {
        CalcScreen screen = CalcScreen.open(4, 2);
        assertTrue(screen.fragment() instanceof PueBreakerFragment);
        // 5.5 kW three-phase at 400 V, cos 0.85, efficiency 0.9: I = 5500 / (√3 × 400 × 0.85 × 0.9)
        // = 10.38 A; breaker: next standard rating above 1.17 × I = 12.14 A is 13 A; 0.5 mm² (11 A)
        // is below 13 A, so 0.75 mm² (15 A); heating 40 × 10.38² / 15² + 25 = 44 °C
        screen.enter(R.id.seditp, "5.5");
        screen.enter(R.id.seditu, "400");
        screen.enter(R.id.seditcosF, "0.85");
        screen.enter(R.id.seditkpd, "0.9");
        screen.enter(R.id.seditk, "7");
        screen.enter(R.id.seditl, "10");
        assertEquals("13 A", screen.text(R.id.tv_brline_res_br));
        assertEquals("0.75 mm² | 44 °C", screen.text(R.id.tv_brline_res_sec));
    }

    @Test
    public void motorLineGivesTheSameResultForTheSameInput() {
        CalcScreen screen = CalcScreen.open(4, 2);
        screen.enter(R.id.seditp, "11");
        screen.enter(R.id.seditu, "400");
        screen.enter(R.id.seditcosF, "0.86");
        screen.enter(R.id.seditkpd, "0.88");
        screen.enter(R.id.seditk, "6");
        screen.enter(R.id.seditl, "74");
        assertEquals("5 mm² | 33 °C", screen.text(R.id.tv_brline_res_sec));
        // the resistivity is taken at 20 °C each run, not at the conductor temperature shown
        screen.enter(R.id.seditl, "74");
        assertEquals("5 mm² | 33 °C", screen.text(R.id.tv_brline_res_sec));
    }

    @Test
    public void maxLengthForTheDropAndHeating() {
        CalcScreen screen = CalcScreen.open(4, 3);
        assertTrue(screen.fragment() instanceof CableLengthFragment);
        // 20 A three-phase, 400 V, cos 1, 3 %, copper 2.5 mm² in the open (30 A):
        // L = 400 × 0.03 / (0.0175 / 2.5 × √3 × 20) = 49.49 m; heating 40 × 20² / 30² + 25 = 43 °C
        screen.touch(R.id.spin_len_s).select(R.id.spin_len_s, 6);
        screen.enter(R.id.et_len_i, "20");
        screen.enter(R.id.et_len_u, "400");
        screen.enter(R.id.et_len_cos, "1");
        assertEquals("49.49 m | 43 °C", screen.text(R.id.tv_len_max));
    }

    @Test
    public void maxCurrentAndPowerForTheDropCappedByTheTable() {
        CalcScreen screen = CalcScreen.open(4, 4);
        assertTrue(screen.fragment() instanceof MaxAmpacityFragment);
        // three-phase 400 V, cos 1, 3 %, copper 2.5 mm², 100 m:
        // I = 400 × 0.03 / (0.0175 / 2.5 × √3 × 100) = 9.9 A, P = √3 × 400 × 9.897 = 6.86 kW
        screen.touch(R.id.spin_amp_s).select(R.id.spin_amp_s, 6);
        screen.enter(R.id.et_amp_u, "400");
        screen.enter(R.id.et_amp_cos, "1");
        screen.enter(R.id.et_amp_len, "100");
        assertEquals("9.9 A", screen.text(R.id.tv_amp_maxi));
        assertEquals("6.86 kW", screen.text(R.id.tv_amp_maxp));
        // at 10 m the drop allows 98.97 A, more than the table's 30 A for 2.5 mm²
        screen.enter(R.id.et_amp_len, "10");
        assertEquals("30 A", screen.text(R.id.tv_amp_maxi));
    }
    @Test
    public void sectionFromTheLoadCalculationsPower() {
        // the load calculation hands over 13.8564 kW at cos 1: power mode, I = 13.86 / (√3 × 0.4) = 20.0052 A
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class);
        intent.putExtra("catIndex", 4);
        intent.putExtra("calcIndex", 1);
        intent.putExtra("isGroups", true);
        intent.putExtra("group_power", 13.8564);
        intent.putExtra("group_cos", 1.0);
        CalcScreen screen = CalcScreen.open(intent);
        assertEquals("13.86", screen.text(R.id.seditp));
        assertEquals("1", screen.text(R.id.seditcosF));
        screen.enter(R.id.seditu, "400");
        screen.enter(R.id.seditl, "100");
        assertEquals("20.0052", screen.text(R.id.sediti));
        assertEquals("6 mm² | 31 °C", screen.text(R.id.tvres_sec));
    }

    @Test
    public void sectionWithBreakerAndItsErrors() {
        CalcScreen screen = CalcScreen.open(4, 1);
        screen.enter(R.id.sediti, "20");
        screen.enter(R.id.seditu, "400");
        screen.enter(R.id.seditcosF, "1");
        screen.enter(R.id.seditl, "100");
        // breaker with 25 % reserve: 25 A is more than the 23.76 A that 6 mm² carries within 3 %,
        // 8 mm² allows 31.67 A and 1.45 × 25 A ≤ 1.1 × 62 A; heating 40 × 20² / 62² + 25 = 29 °C
        screen.touch(R.id.is_breaker_check).click(R.id.is_breaker_check);
        screen.enter(R.id.et_reserve_breaker, "25");
        assertEquals("8 mm² | 29 °C", screen.text(R.id.tvres_sec));
        // 5000 A is more than four parallel 400 mm² (4 × 830 A)
        screen.enter(R.id.sediti, "5000");
        assertEquals("No suitable cross-section in the PUE tables", screen.text(R.id.tvres_sec));
        screen.enter(R.id.seditu, "0");
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.errBar).getVisibility());
        assertEquals("", screen.text(R.id.tvres_sec));
    }
}
