/*
 * Drives the generator sizing screens end to end through CalcScreen: the consumer list opened with
 * 9 and 6, the per-consumer editor it launches, the popup menu for save, clear and open, and the
 * load screen that reads a saved file back. Pressing OK in the editor stores the consumer and
 * finishes it, and the list is opened again to see recalculated totals, so each step depends on
 * what the one before stored. The expected texts trace the starting load through the generator cos
 * and the reserve percentage.
 */
package buba.electric.mobileelectrician.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class GeneratorJobTest {

    // Taps a consumer row of the generator list and opens the editor it asks for (MCA 46).
    private static CalcScreen openEditor(CalcScreen list, String rowTag) {
        // The tap only records the started intent without launching the editor, so the editor is
        // rebuilt from that intent.
        list.activity.getWindow().getDecorView().findViewWithTag(rowTag).performClick();
        Intent intent = shadowOf(list.activity).getNextStartedActivity();
        assertEquals(46, intent.getIntExtra("catIndex", 0));
        return CalcScreen.open(intent);
    }

    private static void clickMenu(CalcScreen list, int id) {
        // The menu items live in a popup window, not in the activity, so they are found through
        // the latest popup. Idling the looper lets the dialogs and list updates the click posts
        // run before the caller checks them.
        list.click(R.id.gen_menu);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void generatorPowerIsStartingLoadPlusReserve() {
        CalcScreen list = CalcScreen.open(9, 6);
        assertTrue(list.fragment() instanceof GeneratorFragment);
        CalcScreen editor = openEditor(list, "edit0");
        assertTrue(editor.fragment() instanceof GeneratorFragment2);
        // 2 kW motor, 2 pieces, cos 0.8, starting ratio 1.5: 2000 / 0.8 * 1.5 * 2 = 7500 W
        editor.type(R.id.gen_et_watt, "2").select(R.id.gen_ed_watt, 1).type(R.id.gen_et_count, "2")
                .type(R.id.gen_et_cos, "0.8").type(R.id.gen_et_start, "1.5");
        assertEquals("7.5 kW", editor.text(R.id.gen_power_result));
        // OK finishes the editor, and the totals that include this consumer appear only in a newly
        // opened list.
        editor.click(R.id.button_ok);
        assertTrue(editor.activity.isFinishing());

        // Default generator cos 0.8 and reserve 20 %: 7500 * 1.2 = 9000 W, 9000 / 0.8 = 11250 VA
        CalcScreen result = CalcScreen.open(9, 6);
        assertEquals("9 kW", result.text(R.id.gen_result));
        assertEquals("11.25 kVA", result.text(R.id.gen_result1));
        result.activity.findViewById(R.id.gen_reserve).requestFocus();
        result.type(R.id.gen_reserve, "10");
        // With a 10 % reserve: 7500 * 1.1 = 8250 W.
        assertEquals("8.25 kW", result.text(R.id.gen_result));
    }

    @Test
    public void savedConsumerListLoadsBack() {
        // Saving needs both the write permission and mounted external storage, so both are set
        // before the list opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CalcScreen list = CalcScreen.open(9, 6);
        CalcScreen editor = openEditor(list, "edit0");
        // The count is left at its default; the expected 2000 W below means one piece.
        editor.type(R.id.gen_et_watt, "1000").type(R.id.gen_et_cos, "1").type(R.id.gen_et_start, "2");
        editor.click(R.id.button_ok);

        list = CalcScreen.open(9, 6);
        clickMenu(list, R.id.cost_menu_save);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.dlg_edt_fname)).setText("cottage");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A successful save names the list screen after the file.
        assertEquals("cottage", list.title());

        // Clear the list, then open the saved file from the load screen (MCA 47)
        clickMenu(list, R.id.cost_menu_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After clearing, the result field is empty rather than showing 0 W.
        assertEquals("", list.text(R.id.gen_result));
        clickMenu(list, R.id.cost_menu_open);
        Intent intent = shadowOf(list.activity).getNextStartedActivity();
        assertEquals(47, intent.getIntExtra("catIndex", 0));
        CalcScreen load = CalcScreen.open(intent);
        ListView files = load.activity.findViewById(R.id.loadlist);
        // The ListView creates its item views only once populated, and clicking by text needs
        // them.
        shadowOf(files).populateItems();
        shadowOf(files).clickFirstItemContainingText("cottage");
        ShadowLooper.idleMainLooper();
        // Picking a file finishes the load screen; the list opened next shows the loaded
        // consumers.
        assertTrue(load.activity.isFinishing());

        // 1000 W * 2 = 2000 W, reserve 20 % gives 2400 W, cos 0.8 gives 3000 VA
        CalcScreen loaded = CalcScreen.open(9, 6);
        assertEquals("cottage", loaded.title());
        assertEquals("2.4 kW", loaded.text(R.id.gen_result));
        assertEquals("3 kVA", loaded.text(R.id.gen_result1));
    }

    @Test
    public void editorRefusesZeroCountAndCosAboveOne() {
        CalcScreen editor = openEditor(CalcScreen.open(9, 6), "edit0");
        editor.type(R.id.gen_et_watt, "500").type(R.id.gen_et_cos, "0.5").type(R.id.gen_et_start, "1")
                .type(R.id.gen_et_count, "0");
        // A count of 0 keeps OK disabled.
        assertFalse(editor.activity.findViewById(R.id.button_ok).isEnabled());
        editor.type(R.id.gen_et_count, "1");
        // Once the count is 1: 500 W / 0.5 * 1 * 1 = 1000 W.
        assertEquals("1000 W", editor.text(R.id.gen_power_result));
        editor.activity.findViewById(R.id.gen_et_cos).requestFocus();
        editor.type(R.id.gen_et_cos, "5");
        // A cos of 5 is above 1, so the field falls back to its last valid value, 0.5.
        assertEquals("0.5", editor.text(R.id.gen_et_cos));
    }
}
