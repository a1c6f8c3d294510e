/*
 * Runs the appliance cost screens end to end: the list screen (category 9, calculation 10) opens
 * an editor activity (category 45) through an intent, the editor computes energy and price for one
 * appliance, and the list's sum shows the saved items when it is shown again. The @Before and
 * @After pair switch CalcScreen spinners to device-like selection reporting around every test and
 * back. The last test saves the list to a named file through the popup menu, clears it, reopens it
 * through the load screen (category 44), and checks the title and total that come back. Screens
 * opened later in a test see the items entered earlier.
 */
package buba.electric.mobileelectrician.cost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class CostJobTest {

    // As on a device, a spinner reports a new selection at its next layout, after the screen has
    // started, and not inside setSelection.
    @Before
    public void realSpinnerSelection() {
        CalcScreen.realSpinnerSelection();
    }

    @After
    public void shadowSpinnerSelection() {
        // Puts the default reporting back after each test, including failed ones.
        CalcScreen.plainSpinnerSelection();
    }

    // Taps an appliance row of the cost list and opens the editor it asks for (MCA 45).
    private static CalcScreen openEditor(Activity list, String rowTag) {
        // The click only records the started intent; CalcScreen.open then actually launches the
        // editor from it.
        list.getWindow().getDecorView().findViewWithTag(rowTag).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(45, intent.getIntExtra("catIndex", 0));
        return CalcScreen.open(intent);
    }

    private static void clickMenu(CalcScreen list, int id) {
        list.click(R.id.cost_menu);
        // The menu items live in a popup window, not the activity, so the item is found there;
        // idling runs the work the click posts.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void monthlyCostIsEnergyTimesPrice() {
        // The list is kept in its controller: it stops while the editor is open and starts again
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class);
        start.putExtra("catIndex", 9);
        start.putExtra("calcIndex", 10);
        // setup runs create, start and resume; the controller is kept so the list's lifecycle can
        // be driven by hand below.
        ActivityController<MainCalcActivity> listLife = Robolectric.buildActivity(MainCalcActivity.class, start).setup();
        MainCalcActivity list = listLife.get();
        ShadowLooper.idleMainLooper();
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.calculation_container) instanceof CostFragment);
        ((TextView) list.findViewById(R.id.cost_many)).setText("0.2");
        CalcScreen editor = openEditor(list, "edit0");
        // Moves the list behind the editor as on a device, so the resume below is what shows the
        // new sum.
        listLife.pause().stop();
        assertTrue(editor.fragment() instanceof CostEditFragment);
        // 100 W for 4 h a day on 30 days: 0.1 kW * 4 * 30 = 12 kWh, at 0.2 per kWh = 2.4
        editor.type(R.id.cost_et_watt, "100").type(R.id.cost_et_count, "1").type(R.id.cost_et_work, "4")
                .type(R.id.cost_et_days, "30");
        assertEquals("12 kWh", editor.text(R.id.cost_load_custom));
        // 12 kWh × 0.2 = 2.4, with € as the currency before any is chosen.
        assertEquals("2.4 €", editor.text(R.id.cost_many_custom));
        editor.click(R.id.button_ok);
        assertTrue(editor.activity.isFinishing());

        // Bringing the list back is the step that lets it show the item the editor saved.
        listLife.restart().start().resume();
        ShadowLooper.idleMainLooper();
        TextView sum = list.findViewById(R.id.cost_sum);
        assertEquals("2.4 € - 12 kWh", sum.getText().toString());
        ((Spinner) list.findViewById(R.id.cost_ed_cost)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("2.4 $ - 12 kWh", sum.getText().toString());
    }

    @Test
    public void currentLoadNeedsVoltageAndCos() {
        CalcScreen list = CalcScreen.open(9, 10);
        list.type(R.id.cost_many, "1");
        CalcScreen editor = openEditor(list.activity, "edit0");
        // Position 2 of the load unit spinner is amperes, which needs voltage and cos to become
        // watts.
        editor.type(R.id.cost_et_watt, "10").type(R.id.cost_et_count, "1").type(R.id.cost_et_work, "1")
                .type(R.id.cost_et_days, "10").select(R.id.cost_ed_watt, 2);
        // A: the voltage and cos rows appear and OK waits for them
        assertFalse(editor.activity.findViewById(R.id.button_ok).isEnabled());
        assertEquals("0 kWh", editor.text(R.id.cost_load_custom));
        // 10 A at 230 V, cos 0.9, single-phase: 2.07 kW * 1 h * 10 days = 20.7 kWh
        editor.type(R.id.cost_et_volt, "230").type(R.id.cost_et_cos, "0.9");
        // 10 A × 230 V × 0.9 = 2070 W = 2.07 kW, × 1 h × 10 days = 20.7 kWh.
        assertEquals("20.7 kWh", editor.text(R.id.cost_load_custom));
        // Work time above 24 h a day is refused
        editor.activity.findViewById(R.id.cost_et_work).requestFocus();
        editor.type(R.id.cost_et_work, "25");
        // 25 is refused and the previous 1 stays.
        assertEquals("1", editor.text(R.id.cost_et_work));
    }

    @Test
    public void savedApplianceListLoadsBack() {
        // Saving writes to external storage, so the permission is granted and the storage mounted
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CalcScreen list = CalcScreen.open(9, 10);
        list.type(R.id.cost_many, "0.5");
        CalcScreen editor = openEditor(list.activity, "edit0");
        // Position 1 of the load unit spinner is kW, so this is a 2 kW appliance.
        editor.type(R.id.cost_et_watt, "2").select(R.id.cost_ed_watt, 1).type(R.id.cost_et_count, "1")
                .type(R.id.cost_et_work, "1").type(R.id.cost_et_days, "10");
        editor.click(R.id.button_ok);

        // A fresh list screen shows the item the editor just saved.
        list = CalcScreen.open(9, 10);
        clickMenu(list, R.id.cost_menu_save);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.dlg_edt_fname)).setText("flat");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After saving, the list's title becomes the file name.
        assertEquals("flat", list.title());

        clickMenu(list, R.id.cost_menu_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        clickMenu(list, R.id.cost_menu_open);
        // Open starts the load screen as a separate activity, recorded here rather than launched.
        Intent intent = shadowOf(list.activity).getNextStartedActivity();
        assertEquals(44, intent.getIntExtra("catIndex", 0));
        CalcScreen load = CalcScreen.open(intent);
        ListView files = load.activity.findViewById(R.id.loadlist);
        // Rows are only created once the list is populated, and clickFirstItemContainingText needs
        // them.
        shadowOf(files).populateItems();
        shadowOf(files).clickFirstItemContainingText("flat");
        ShadowLooper.idleMainLooper();
        // Choosing a file loads it and finishes the load screen.
        assertTrue(load.activity.isFinishing());

        // 2 kW for 1 h on 10 days = 20 kWh, at 0.5 = 10
        CalcScreen loaded = CalcScreen.open(9, 10);
        assertEquals("flat", loaded.title());
        // 20 kWh × 0.5 = 10, in the default €.
        assertEquals("10 € - 20 kWh", loaded.text(R.id.cost_sum));
    }
}
