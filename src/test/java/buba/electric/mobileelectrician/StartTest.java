/*
 * Drives the app from the main screen to a calculator in three hops, each activity built by
 * Robolectric from the intent the previous one started rather than by a real launch. A button on
 * MainActivity starts CategoryActivity with index 3, the list's fourth row starts
 * MainCalcActivity, and that activity's title and calculation fragment are checked.
 * ShadowLooper.idleMainLooper runs the work queued on the main looper after each setup, before the
 * screen's views are read.
 */
package buba.electric.mobileelectrician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import buba.electric.mobileelectrician.list.CategoryActivity;
import buba.electric.mobileelectrician.voltagedrop.VoltageDropFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void categoryButtonOpensListAndRowOpensCalculator() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_wire).performClick();
        // The shadow records the started intent instead of launching anything, so the next
        // activity has to be built from it by hand.
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        // The -1 default makes a missing "index" extra fail the check instead of matching.
        assertEquals(3, category.getIntExtra("index", -1));

        CategoryActivity list = Robolectric.buildActivity(CategoryActivity.class, category).setup().get();
        ShadowLooper.idleMainLooper();
        ListView rows = ((ListFragment) list.getSupportFragmentManager()
                .findFragmentById(R.id.category_container)).getListView();
        // The helper is given the list and 6 and must return 6 before any row is read by its
        // position.
        assertEquals(6, FrameJobTest.rows(rows, 6));
        assertEquals("Voltage drop", ((TextView) rows.getChildAt(3).findViewById(R.id.category_label)).getText().toString());
        // Position 3 and id 3 point at the same row whose label was just checked, so the click
        // opens the voltage drop calculator.
        rows.performItemClick(rows.getChildAt(3), 3, 3);

        Intent calculation = shadowOf(list).getNextStartedActivity();
        assertEquals(MainCalcActivity.class.getName(), calculation.getComponent().getClassName());
        MainCalcActivity calc = Robolectric.buildActivity(MainCalcActivity.class, calculation).setup().get();
        ShadowLooper.idleMainLooper();
        // The title shows that the calculator was chosen by the clicked row, not by a default.
        assertEquals("Voltage drop", calc.getSupportActionBar().getTitle().toString());
        assertTrue(calc.getSupportFragmentManager().findFragmentById(R.id.calculation_container)
                instanceof VoltageDropFragment);
    }
}
