/*
 * Drives the five NEC calculators of category 5 through `CalcScreen` and compares their results
 * with hand-worked values. The five cover ampacity with correction factors, conductor size from
 * load, maximum length, maximum current, and conduit fill. Two tests start the screen from an
 * `Intent` instead: one passes power and cos from a group load calculation, and one builds the
 * activity with its own controller so it can pause, destroy and reopen the screen to see the
 * conduit rows restored. `fillRow` edits a conduit row directly and runs the main looper after
 * each change so its handlers run before the next step.
 */
package buba.electric.mobileelectrician.nec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class NecJobTest {

    @Test
    public void ampacityIsTableCurrentTimesFactors() {
        CalcScreen screen = CalcScreen.open(5, 0);
        assertTrue(screen.fragment() instanceof NecCurrentFragment);
        // copper 75 °C, AWG 6 (65 A), 36-40 °C (0.88), 5 conductors (0.8): 65 × 0.88 × 0.8 = 45.76 A
        screen.touch(R.id.sptype_currNec).select(R.id.sptype_currNec, 1);
        screen.touch(R.id.spSection_currNec).select(R.id.spSection_currNec, 4);
        screen.touch(R.id.spTemp_currNec).select(R.id.spTemp_currNec, 7);
        // Five conductors take the 0.8 adjustment factor used in the product above.
        screen.enter(R.id.onp_currNec, "5");
        assertEquals("Allowable current: 45.76 A", screen.text(R.id.tv_currNec_res));
    }

    @Test
    public void sizeFromLoadGrowsUntilTheDropFits() {
        CalcScreen screen = CalcScreen.open(5, 1);
        assertTrue(screen.fragment() instanceof NecSizeFragment);
        // 20 A three-phase at 480 V, cos 1, 300 ft (91.44 m), 3 %, copper 60 °C: AWG 12 (20 A,
        // 3.30859 mm²) drops 0.0175 / 3.30859 × √3 × 20 × 91.44 × 100 / 480 = 3.49 %, AWG 10
        // (30 A, 5.26084 mm²) 2.2 %; heating 26 (30) + 30 × 20² / 30² = 39 (43) °C, 103 (110) °F
        screen.enter(R.id.sediti, "20");
        screen.enter(R.id.seditu, "480");
        screen.enter(R.id.seditcosF, "1");
        screen.enter(R.id.seditl, "300");
        // AWG 12 carries 20 A but drops 3.49 % against the 3 % limit, so the next size, AWG 10, is
        // chosen.
        assertEquals("AWG 10", screen.text(R.id.tvres_sec));
        // The °F range comes from the unrounded 39.33 and 43.33 °C: 102.8 and 110.0, rounded to
        // 103 and 110.
        assertEquals("39-43 °C | 103-110 °F", screen.text(R.id.tvres_temp));
    }
    @Test
    public void maxLengthForTheDropAndHeating() {
        CalcScreen screen = CalcScreen.open(5, 2);
        assertTrue(screen.fragment() instanceof NecMaxLenFragment);
        // 20 A single-phase at 240 V, cos 1, 3 %, copper 60 °C AWG 12 (3.30859 mm², 20 A):
        // L = 240 × 0.03 / (0.0175 / 3.30859 × 2 × 20) = 34.03 m = 111.65 ft;
        // heating 26 (30) + 30 × 20² / 20² = 56 (60) °C, 133 (140) °F
        screen.touch(R.id.spneclsort_of_current).select(R.id.spneclsort_of_current, 1);
        screen.touch(R.id.spnecl_size).select(R.id.spnecl_size, 1);
        screen.enter(R.id.neclediti, "20");
        screen.enter(R.id.neclu, "240");
        screen.enter(R.id.neclcosF, "1");
        assertEquals("111.65 ft | 34.03 m", screen.text(R.id.tv_len_max));
        // 56 × 1.8 + 32 = 132.8, which rounds to 133, and 60 × 1.8 + 32 = 140.
        assertEquals("56-60 °C | 133-140 °F", screen.text(R.id.lenres_temp));
    }

    @Test
    public void maxCurrentAndPowerForTheDropCappedByTheTable() {
        CalcScreen screen = CalcScreen.open(5, 3);
        assertTrue(screen.fragment() instanceof NecAmpacityFragment);
        // single-phase 240 V, cos 1, 3 %, copper 60 °C AWG 12 (20 A), 200 ft = 60.96 m:
        // I = 240 × 0.03 / (0.0175 / 3.30859 × 2 × 60.96) = 11.17 A, P = 240 × 11.17 = 2.68 kW
        screen.touch(R.id.spnecampsort_of_current).select(R.id.spnecampsort_of_current, 1);
        screen.touch(R.id.spnecamp_size).select(R.id.spnecamp_size, 1);
        screen.enter(R.id.necampu, "240");
        screen.enter(R.id.necampcosF, "1");
        screen.enter(R.id.et_necamp_len, "200");
        assertEquals("11.17 A", screen.text(R.id.tv_necamp_maxi));
        // 240 × 11.17 = 2681 W, shown in kW.
        assertEquals("2.68 kW", screen.text(R.id.tv_necamp_maxp));
        // at 50 ft the drop allows 44.66 A, more than the table's 20 A
        screen.enter(R.id.et_necamp_len, "50");
        // The result is the lower of the drop limit and the table current; at 200 ft the 11.17 A
        // was already below 20 A, so it stood.
        assertEquals("20 A", screen.text(R.id.tv_necamp_maxi));
    }

    // A conduit row: insulation, size and count
    private static void fillRow(CalcScreen screen, int index, int size, String count) {
        // Row children are the custom area text at 0, the size spinner at 1 and the count text at
        // 2.
        ViewGroup row = (ViewGroup) ((ViewGroup) screen.activity.findViewById(R.id.conduit_data_load)).getChildAt(index);
        ((Spinner) row.getChildAt(1)).setSelection(size);
        // Runs the posted selection callback so the size takes effect before the count is entered.
        ShadowLooper.idleMainLooper();
        CalcScreen.touch(row.getChildAt(2));
        ((TextView) row.getChildAt(2)).setText(count);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void conduitFillFollowsTheAddedAndRemovedRows() {
        CalcScreen screen = CalcScreen.open(5, 4);
        assertTrue(screen.fragment() instanceof ConduitCalcFragment);
        ViewGroup rows = screen.activity.findViewById(R.id.conduit_data_load);
        screen.touch(R.id.conduit_add_new).click(R.id.conduit_add_new);
        assertEquals(1, rows.getChildCount());
        // EMT, 3 × 12 AWG THHN (8.581 mm²) = 25.74 mm², 40 % of 1/2'' (196 mm²) is 78: 13.13 %
        fillRow(screen, 0, 1, "3");
        assertEquals("1/2''", screen.text(R.id.conduit_res_size));
        assertEquals("13.13 %", screen.text(R.id.conduit_res_fill));
        // plus 1 × 1 AWG (100.8 mm²) = 126.54 mm² > 78, within 40 % of 3/4'' (343 mm²): 36.89 %
        screen.touch(R.id.conduit_add_new).click(R.id.conduit_add_new);
        // 25.74 + 100.8 = 126.54, and 126.54 / 343 = 36.89 %.
        fillRow(screen, 1, 8, "1");
        assertEquals("3/4''", screen.text(R.id.conduit_res_size));
        assertEquals("36.89 %", screen.text(R.id.conduit_res_fill));
        // Removing the last row brings the result back to the one-row values without any other
        // input.
        screen.touch(R.id.conduit_del_last).click(R.id.conduit_del_last);
        assertEquals(1, rows.getChildCount());
        assertEquals("1/2''", screen.text(R.id.conduit_res_size));
        assertEquals("13.13 %", screen.text(R.id.conduit_res_fill));
        screen.touch(R.id.conduit_del_last).click(R.id.conduit_del_last);
        assertEquals(0, rows.getChildCount());
        // With no rows left, the size field is blank.
        assertEquals("", screen.text(R.id.conduit_res_size));
    }
    @Test
    public void sizeFromTheLoadCalculationsPower() {
        // the load calculation hands over 4.8 kW at cos 0.9: I = 4800 / (√3 × 240 × 0.9) = 12.83 A;
        // 100 ft, AWG 14 (15 A); heating 26 (30) + 30 × 12.83² / 15² = 48 (52) °C, 118 (126) °F
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class);
        intent.putExtra("catIndex", 5);
        intent.putExtra("calcIndex", 1);
        intent.putExtra("isGroups", true);
        // The group extras prefill power and cos, so the current follows once voltage is entered.
        intent.putExtra("group_power", 4.8);
        intent.putExtra("group_cos", 0.9);
        CalcScreen screen = CalcScreen.open(intent);
        assertEquals("4.8", screen.text(R.id.seditp));
        assertEquals("0.9", screen.text(R.id.seditcosF));
        screen.enter(R.id.seditu, "240");
        screen.enter(R.id.seditl, "100");
        // √3 × 240 × 0.9 = 374.1, and 4800 / 374.1 = 12.83.
        assertEquals("12.83", screen.text(R.id.sediti));
        assertEquals("AWG 14", screen.text(R.id.tvres_sec));
        // 12.83² / 15² × 30 = 21.95, giving 47.95 and 51.95 °C, or 118.3 and 125.5 °F after
        // rounding.
        assertEquals("48-52 °C | 118-126 °F", screen.text(R.id.tvres_temp));
    }

    @Test
    public void conduitCustomRowNippleFillAndRestoredRows() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class);
        intent.putExtra("catIndex", 5);
        intent.putExtra("calcIndex", 4);
        // Built through `ActivityController` so the test can drive pause, stop and destroy itself
        // further down.
        ActivityController<MainCalcActivity> controller = Robolectric.buildActivity(MainCalcActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        MainCalcActivity activity = controller.get();
        // a conductor of 0.5 in² = 322.58 mm²: one conductor may fill 53 %, 1-1/4'' EMT (968 mm²)
        // is the first with 513 mm², 33.32 %; a nipple may fill 60 %: 1'' (556 mm², 334) 58.02 %
        CalcScreen.touch(activity.findViewById(R.id.ch_custom));
        // The custom check box makes the row take a typed area in its first field instead of a
        // size from the spinner.
        activity.findViewById(R.id.ch_custom).performClick();
        CalcScreen.touch(activity.findViewById(R.id.conduit_add_new));
        activity.findViewById(R.id.conduit_add_new).performClick();
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.conduit_data_load)).getChildAt(0);
        CalcScreen.touch(row.getChildAt(0));
        ((TextView) row.getChildAt(0)).setText("0.5");
        CalcScreen.touch(row.getChildAt(2));
        ((TextView) row.getChildAt(2)).setText("1");
        ShadowLooper.idleMainLooper();
        assertEquals("1-1/4''", ((TextView) activity.findViewById(R.id.conduit_res_size)).getText().toString());
        assertEquals("33.32 %", ((TextView) activity.findViewById(R.id.conduit_res_fill)).getText().toString());
        ((Spinner) activity.findViewById(R.id.sp_conduit_fill)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("1''", ((TextView) activity.findViewById(R.id.conduit_res_size)).getText().toString());
        assertEquals("58.02 %", ((TextView) activity.findViewById(R.id.conduit_res_fill)).getText().toString());
        // the rows are saved on pause and come back when the screen opens again
        controller.pause().stop().destroy();
        // Reopened with the same intent. The expected 1'' at 58.02 % shows that the nipple choice
        // comes back along with the rows.
        CalcScreen screen = CalcScreen.open(intent);
        row = (ViewGroup) ((ViewGroup) screen.activity.findViewById(R.id.conduit_data_load)).getChildAt(0);
        assertEquals("0.5", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("1''", screen.text(R.id.conduit_res_size));
        assertEquals("58.02 %", screen.text(R.id.conduit_res_fill));
    }
}
