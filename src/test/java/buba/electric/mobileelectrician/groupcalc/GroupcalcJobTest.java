/*
 * Drives the group load calculator end to end: the object list opened with 9 and 11, the object
 * screen each row opens, the group editor each group row opens, the popup hand-off to the cable
 * section calculator, the HTML report screens, and saving and loading the objects file. The
 * helpers chain these screens by taking each started intent and opening it with CalcScreen. Group
 * editors finish on OK, and the object screen is opened again from its intent to pick up the new
 * figures. The expected numbers trace power times demand factor, reactive power from cos, and the
 * coincidence factor applied to the sum of the groups.
 */
package buba.electric.mobileelectrician.groupcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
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
import buba.electric.mobileelectrician.pue.PueSectionFragment;

@RunWith(RobolectricTestRunner.class)
public class GroupcalcJobTest {

    // Taps the name of row `index` in a list of objects or groups and returns the screen it starts.
    private static Intent tapRow(CalcScreen screen, int listId, int index) {
        ((ViewGroup) screen.activity.findViewById(listId)).getChildAt(index).findViewById(R.id.group_name).performClick();
        // This returns the intent the tap started, or null if it started none.
        return shadowOf(screen.activity).getNextStartedActivity();
    }

    // Fills in group `index` of an object screen (MCA 103) and saves it with OK.
    private static void fillGroup(CalcScreen object, int index, String power, String ks, String cos) {
        Intent intent = tapRow(object, R.id.objLayout, index);
        assertEquals(103, intent.getIntExtra("catIndex", 0));
        CalcScreen group = CalcScreen.open(intent);
        assertTrue(group.fragment() instanceof GroupsCalcFragment);
        // OK stores the group and finishes the editor, so the caller must open the object screen
        // again to see new totals.
        group.type(R.id.obj_et_watt, power).type(R.id.obj_et_ks, ks).type(R.id.obj_et_cos, cos).click(R.id.button_ok);
        assertTrue(group.activity.isFinishing());
    }

    // Picks the PUE section calculator from the "size cable" popup and returns the hand-off.
    private static Intent handOffToPue(CalcScreen screen) {
        screen.click(R.id.calculate_view);
        // The popup's whole content view is a ListView, and item 0 is the PUE section calculator.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(menu).performItemClick(0);
        ShadowLooper.idleMainLooper();
        return shadowOf(screen.activity).getNextStartedActivity();
    }

    // One new object with its groups filled in; returns the intent that opens the object.
    private static Intent newObject(String... groups) {
        CalcScreen objects = CalcScreen.open(9, 11);
        objects.click(R.id.objects_add_new);
        Intent open = tapRow(objects, R.id.objectsLayout, 0);
        assertEquals(102, open.getIntExtra("catIndex", 0));
        CalcScreen object = CalcScreen.open(open);
        // Groups come as triples of power, demand factor and cos, and the row just added is read
        // at index i / 3.
        for (int i = 0; i < groups.length; i += 3) {
            object.click(R.id.group_add_new);
            fillGroup(object, i / 3, groups[i], groups[i + 1], groups[i + 2]);
        }
        // The intent is returned instead of the screen because callers open it again after the
        // group editors finish.
        return open;
    }

    @Test
    public void groupLoadGoesToTheCableSectionCalculator() {
        // 10 kW, demand factor 0.8, cos 0.8: P = 8 kW, Q = 8 * 0.75 = 6 kvar, S = 10 kVA
        Intent open = newObject("10", "0.8", "0.8");
        CalcScreen object = CalcScreen.open(open);
        Intent pue = handOffToPue(object);
        // The hand-off carries the active power in kW and the cos, and the section calculator
        // fills its power and cos fields from them.
        assertEquals(4, pue.getIntExtra("catIndex", 0));
        assertEquals(1, pue.getIntExtra("calcIndex", 0));
        assertEquals(8, pue.getDoubleExtra("group_power", 0), 1e-9);
        assertEquals(0.8, pue.getDoubleExtra("group_cos", 0), 1e-9);
        CalcScreen section = CalcScreen.open(pue);
        assertTrue(section.fragment() instanceof PueSectionFragment);
        assertEquals("8", section.text(R.id.seditp));
        assertEquals("0.8", section.text(R.id.seditcosF));

        // The object list now offers its report: the object row carries P, Q and S
        CalcScreen objects = CalcScreen.open(9, 11);
        // The report button is visible now that the object has a calculated group.
        assertEquals(View.VISIBLE, objects.activity.findViewById(R.id.objects_view).getVisibility());
        objects.click(R.id.objects_view);
        String report = shadowOf(objects.activity).getNextStartedActivity().getStringExtra("datacalc");
        // The columns trace 10 kW at demand factor 0.8 and cos 0.8, with tan 0.75 (0.6 / 0.8).
        // That gives P = 8, Q = 8 * 0.75 = 6 and S = 10.
        assertTrue(report, report.contains("<td>10</td><td>0.8 (80%)</td><td>1</td><td>0.8</td><td>0.75</td><td>8</td><td>6</td><td>10</td>"));
    }

    @Test
    public void coincidenceFactorScalesTheObjectLoad() {
        // Two groups of 8 kW each; the factor 0.5 appears with the second calculated group
        Intent open = newObject("10", "0.8", "0.8", "20", "0.4", "0.8");
        CalcScreen object = CalcScreen.open(open);
        // With two calculated groups the coincidence factor row is shown.
        assertEquals(View.VISIBLE, object.activity.findViewById(R.id.ll_ko).getVisibility());
        // Until the factor is turned on, the hand-off sends the plain sum, 8 + 8 = 16 kW; with 0.5
        // it sends 16 * 0.5 = 8.
        assertEquals(16, handOffToPue(object).getDoubleExtra("group_power", 0), 1e-9);
        object.click(R.id.is_ko_check);
        object.type(R.id.group_et_ko, "0.5");
        assertEquals(8, handOffToPue(object).getDoubleExtra("group_power", 0), 1e-9);
    }

    @Test
    public void demandFactorInPercentAndMissingValues() {
        CalcScreen objects = CalcScreen.open(9, 11);
        objects.click(R.id.objects_add_new);
        CalcScreen object = CalcScreen.open(tapRow(objects, R.id.objectsLayout, 0));
        object.click(R.id.group_add_new);
        CalcScreen group = CalcScreen.open(tapRow(object, R.id.objLayout, 0));
        // No demand factor has been typed, so OK stays disabled and the hand-off button is hidden.
        group.type(R.id.obj_et_watt, "10").type(R.id.obj_et_cos, "0.8");
        assertFalse(group.activity.findViewById(R.id.button_ok).isEnabled());
        assertEquals(View.GONE, group.activity.findViewById(R.id.calculate_view).getVisibility());
        // Choosing entry 1 of the demand spinner makes the field take percent, so 80 stands for
        // 0.8.
        group.select(R.id.ed_demand, 1).type(R.id.obj_et_ks, "80");
        assertTrue(group.activity.findViewById(R.id.button_ok).isEnabled());
        group.activity.findViewById(R.id.obj_et_ks).requestFocus();
        group.type(R.id.obj_et_ks, "120");
        // 120 % is rejected and the field keeps 80.
        assertEquals("80", group.text(R.id.obj_et_ks));
        // 80 % of 10 kW
        group.click(R.id.group_btn_view);
        String report = shadowOf(group.activity).getNextStartedActivity().getStringExtra("datacalc");
        assertTrue(report, report.contains("<td >80%</td>") && report.contains("<td style = 'color:black; background-color: #ffffbb;'>8</td>"));
    }

    @Test
    public void savedObjectsLoadBack() {
        // Saving needs both the write permission and mounted external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newObject("10", "0.8", "0.8");
        CalcScreen objects = CalcScreen.open(9, 11);
        objects.click(R.id.objects_save);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.dlg_edt_fname)).setText("workshop");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A successful save names the object list after the file.
        assertEquals("workshop", objects.title());

        objects.click(R.id.objects_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the clear removes every object row.
        assertEquals(0, ((ViewGroup) objects.activity.findViewById(R.id.objectsLayout)).getChildCount());
        objects.click(R.id.objects_open);
        Intent intent = shadowOf(objects.activity).getNextStartedActivity();
        assertEquals(104, intent.getIntExtra("catIndex", 0));
        CalcScreen load = CalcScreen.open(intent);
        assertTrue(load.fragment() instanceof GroupLoadFragment);
        ListView files = load.activity.findViewById(R.id.loadlist);
        shadowOf(files).populateItems();
        shadowOf(files).clickFirstItemContainingText("workshop");
        ShadowLooper.idleMainLooper();
        assertTrue(load.activity.isFinishing());

        CalcScreen loaded = CalcScreen.open(9, 11);
        assertEquals("workshop", loaded.title());
        // After loading, the first object again hands off 8 kW, so its group came back with its
        // values.
        assertEquals(8, handOffToPue(CalcScreen.open(tapRow(loaded, R.id.objectsLayout, 0)))
                .getDoubleExtra("group_power", 0), 1e-9);
    }
}
