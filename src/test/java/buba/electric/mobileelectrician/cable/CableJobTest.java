/*
 * Tests the four calculators of category 7 under Robolectric: allowable current, section for a
 * load, maximum length and maximum current and power. Each test opens a screen with CalcScreen by
 * category and calculator index, types values and picks spinner positions, then compares the
 * result text and the report with values worked out from the rating tables, correction factors and
 * the voltage drop formula. Two tests build the MainCalcActivity intent themselves: one passes
 * extras from the load calculation, the other destroys the activity and checks a spinner choice
 * after it is opened again.
 */
package buba.electric.mobileelectrician.cable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class CableJobTest {

    @Test
    public void allowableCurrentByInstallationMethod() {
        CalcScreen screen = CalcScreen.open(7, 0).touch(R.id.iec_user_factor);
        assertTrue(screen.fragment() instanceof IecCableFragment);
        // A1, copper, PVC with 3 loaded conductors, 2.5 mm² (18 A), 3 circuits (0.7), 40 °C air (0.87)
        screen.select(R.id.spSection_vde, 1).select(R.id.spCount_vde, 2).select(R.id.spTemp_vde, 7);
        // 18 A × 0.7 × 0.87 = 10.962 A, shown with two decimals.
        assertEquals("Allowable current: 10.96 A", screen.text(R.id.tv_currvde_res));
        assertTrue(screen.report().contains("Allowable current: 10.96 A"));
    }

    @Test
    public void sectionForLoadGrowsUntilTheDropFits() {
        CalcScreen screen = CalcScreen.open(7, 1).touch(R.id.etiec_sec_i);
        assertTrue(screen.fragment() instanceof IecFragment);
        screen.type(R.id.etiec_sec_i, "20").type(R.id.etiec_sec_u, "400").type(R.id.etiec_sec_cos, "0.9")
                .type(R.id.etiec_sec_len, "200");
        // 20 A fits 4 mm² (24 A), but its drop √3 * 20 * 200 * 0.0175 / 4 * 0.9 / 400 = 6.8 % exceeds 3 %;
        // 10 mm² gives 2.7 %; 30 °C + 40 K * (20 / 42)² = 39 °C
        assertEquals("10 mm² | 39 °C", screen.text(R.id.tviec_sec_res));
        assertTrue(screen.report().contains("10 mm²"));
    }

    @Test
    public void maxLengthForDropAndSection() {
        CalcScreen screen = CalcScreen.open(7, 2).touch(R.id.etiec_maxl_i);
        assertTrue(screen.fragment() instanceof IecMaxLengthFragment);
        screen.select(R.id.spiec_maxl_sec, 2).type(R.id.etiec_maxl_i, "20").type(R.id.etiec_maxl_u, "400")
                .type(R.id.etiec_maxl_cos, "0.9");
        // 4 mm², 3 %: 400 * 0.03 / (√3 * 20 * 0.0175 / 4 * 0.9); 30 °C + 40 K * (20 / 24)²
        assertEquals("87.98 m | 58 °C", screen.text(R.id.tviec_len_max));
        assertTrue(screen.report().contains("87.98 m"));
    }

    @Test
    public void maxCurrentAndPowerForLengthAndDrop() {
        CalcScreen screen = CalcScreen.open(7, 3).touch(R.id.etiec_maxp_len);
        assertTrue(screen.fragment() instanceof IecMaxPowerFragment);
        screen.select(R.id.spiec_maxp_sec, 2).type(R.id.etiec_maxp_len, "100").type(R.id.etiec_maxp_u, "400")
                .type(R.id.etiec_maxp_cos, "0.9");
        // 4 mm², 3 %: 400 * 0.03 / (√3 * 100 * 0.0175 / 4 * 0.9) = 17.6 A (below the 24 A rating)
        assertEquals("17.6 A", screen.text(R.id.tv_iecamp_maxi));
        // Power is √3 × 400 V × 17.6 A × 0.9 = 10974 W, shown as 10.97 kW.
        assertEquals("10.97 kW", screen.text(R.id.tv_iecamp_maxp));
        assertTrue(screen.report().contains("10.97 kW"));
    }

    @Test
    public void groundInstallationTakesSoilResistivityAndAluminiumSections() {
        CalcScreen screen = CalcScreen.open(7, 0).touch(R.id.iec_user_factor);
        // D2 direct in the ground, aluminium: the section list starts at 16 mm² (53 A), soil 0.5 K·m/W (1.88)
        screen.select(R.id.spWho_vde, 9).select(R.id.spMat_vde, 1).select(R.id.sp_thermal_iec, 1);
        // The soil resistivity row is expected to be visible once ground method 9 is chosen.
        assertTrue(screen.activity.findViewById(R.id.tr_cur_therm).getVisibility() == View.VISIBLE);
        // 53 A × 1.88 = 99.64 A.
        assertEquals("Allowable current: 99.64 A", screen.text(R.id.tv_currvde_res));
    }

    @Test
    public void sectionForLoadWithBreakerAndOverTheTables() {
        CalcScreen screen = CalcScreen.open(7, 1).touch(R.id.etiec_sec_i);
        screen.type(R.id.etiec_sec_i, "20").type(R.id.etiec_sec_u, "400").type(R.id.etiec_sec_cos, "0.9")
                .type(R.id.etiec_sec_len, "50");
        // At 50 m the drop on 4 mm² is 6.8 % × 50 / 200 = 1.7 %, and 20 A stays under the 24 A
        // rating; 30 °C + 40 K × (20 / 24)² = 57.8 °C, which rounds to 58.
        assertEquals("4 mm² | 58 °C", screen.text(R.id.tviec_sec_res));
        // a breaker for 20 A + 25 % (25 A) must not exceed the cable's 24 A: 6 mm² (31 A)
        screen.click(R.id.is_breaker_check).type(R.id.et_reserve_breaker, "25");
        // 30 °C + 40 K × (20 / 31)² = 46.6 °C, which rounds to 47.
        assertEquals("6 mm² | 47 °C", screen.text(R.id.tviec_sec_res));
        // The report must carry the 25 A breaker as its own table cell.
        assertTrue(screen.report().contains("<td >25 A</td>"));
        // the reserve may stay empty: a 20 A breaker, which 4 mm² takes
        screen.type(R.id.et_reserve_breaker, "");
        assertEquals("4 mm² | 58 °C", screen.text(R.id.tviec_sec_res));
        // four runs of 300 mm² carry 1312 A at most
        screen.type(R.id.etiec_sec_i, "2000");
        // The load now exceeds 4 × 328 A, so no section and run count fits, and an error text
        // replaces the result.
        assertEquals("No suitable cross-section in the IEC tables", screen.text(R.id.tviec_sec_res));
    }

    @Test
    public void sectionForLoadHandedOverByTheLoadCalculation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class)
                .putExtra("catIndex", 7).putExtra("calcIndex", 1).putExtra("isGroups", true)
                .putExtra("group_power", 11.0).putExtra("group_cos", 0.9).putExtra("groups_result", "<p>load groups</p>");
        CalcScreen screen = CalcScreen.open(intent).touch(R.id.etiec_sec_u);
        // The group power extra of 11.0 is shown in the power field as 11.
        assertEquals("11", screen.text(R.id.etiec_sec_p));
        screen.type(R.id.etiec_sec_u, "400").type(R.id.etiec_sec_len, "200");
        // 11 kW / (√3 * 400 * 0.9) = 17.64 A: 2.5 mm² carries it, the 3 % drop needs 10 mm²
        assertEquals("17.6413", screen.text(R.id.etiec_sec_i));
        // 30 °C + 40 K × (17.64 / 42)² = 37.06 °C, which rounds to 37.
        assertEquals("10 mm² | 37 °C", screen.text(R.id.tviec_sec_res));
        // The HTML handed over in groups_result is expected inside this screen's report.
        assertTrue(screen.report().contains("<p>load groups</p>"));
    }

    @Test
    public void maxLengthWarnsOfOverloadAndSwitchesToSinglePhase() {
        CalcScreen screen = CalcScreen.open(7, 2).touch(R.id.etiec_maxl_i);
        screen.select(R.id.spiec_maxl_sec, 2).type(R.id.etiec_maxl_i, "30").type(R.id.etiec_maxl_u, "230")
                .type(R.id.etiec_maxl_cos, "1");
        // The overload notice shows because 30 A exceeds the 24 A rating of 4 mm².
        assertTrue(screen.activity.findViewById(R.id.iecllmax_amp).getVisibility() == View.VISIBLE);
        // Phase position 1 is single phase, which replaces √3 with the factor 2 in the length
        // formula.
        screen.select(R.id.spiec_maxl_phase, 1);
        // 230 * 0.03 / (2 * 30 * 0.0175 / 4); 30 °C + 40 K * (30 / 24)²
        assertEquals("26.29 m | 93 °C", screen.text(R.id.tviec_len_max));
    }

    @Test
    public void maxCurrentIsCappedByTheCableRating() {
        CalcScreen screen = CalcScreen.open(7, 3).touch(R.id.etiec_maxp_len);
        screen.select(R.id.spiec_maxp_sec, 2).type(R.id.etiec_maxp_len, "10").type(R.id.etiec_maxp_u, "400")
                .type(R.id.etiec_maxp_cos, "0.9");
        // the 3 % drop allows 176 A, the 4 mm² cable 24 A
        assertEquals("24 A", screen.text(R.id.tv_iecamp_maxi));
        // 24 A × √3 × 400 V × 0.9 = 14965 W, shown as 14.96 kW.
        assertEquals("14.96 kW", screen.text(R.id.tv_iecamp_maxp));
    }

    @Test
    public void installationPictureClosesOnBack() {
        // Each of the four calculators has its own installation picture button, so all four are
        // checked.
        for (int calc = 0; calc < 4; calc++) {
            CalcScreen screen = CalcScreen.open(7, calc).click(R.id.bt_iec_montage);
            View picture = screen.activity.findViewById(R.id.montageLayout);
            assertEquals(View.VISIBLE, picture.getVisibility());
            View keypad = screen.activity.findViewById(R.id.key_content);
            // The keypad is only sometimes visible after the click, and when it is, the first back
            // is expected to close it while leaving the picture open.
            if (keypad.getVisibility() == View.VISIBLE) {
                // the first back hides the keypad
                screen.activity.onBackPressed();
                assertEquals(View.VISIBLE, picture.getVisibility());
            }
            screen.activity.onBackPressed();
            assertEquals(View.GONE, picture.getVisibility());
            // The activity is not finishing, so the last back closed only the picture and did not
            // leave the screen.
            assertFalse(screen.activity.isFinishing());
        }
    }

    @Test
    public void sectionScreenKeepsTheGroundClearanceAcrossARestart() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class)
                .putExtra("catIndex", 7).putExtra("calcIndex", 1);
        // The controller is kept so that the lifecycle can be driven by hand below.
        ActivityController<MainCalcActivity> first = Robolectric.buildActivity(MainCalcActivity.class, intent).setup();
        CalcScreen.touch(first.get().findViewById(R.id.etiec_sec_i));
        // D1 in ducts, 2 ducts 0.5 m apart, then a method in air
        for (int[] choice : new int[][]{{R.id.spiec_sec_who, 7}, {R.id.spiec_sec_count, 1}, {R.id.sp_clearance_sec, 2}, {R.id.spiec_sec_who, 0}}) {
            ((Spinner) first.get().findViewById(choice[0])).setSelection(choice[1]);
        }
        // Pausing, stopping and destroying runs the full teardown before a new activity is opened
        // with the same intent.
        first.pause().stop().destroy();
        CalcScreen screen = CalcScreen.open(intent);
        screen.touch(R.id.etiec_sec_i).select(R.id.spiec_sec_who, 7);
        // Choosing method 7 again must bring back clearance position 2 from the destroyed
        // activity.
        assertEquals(2, ((Spinner) screen.activity.findViewById(R.id.sp_clearance_sec)).getSelectedItemPosition());
    }
}
