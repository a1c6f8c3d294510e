/*
 * Drives the app's shared screens through Robolectric: calculation reports with comments, saving
 * and sharing, the saved-report list, the on-screen keypad with its field menu and calculator
 * round trip, long-press context help, the theme setting and the what's-new dialog. Tests open
 * screens with CalcScreen or activity controllers and act through clicks, touches and menu items.
 * They then idle the main looper so that posted work finishes before the asserts. The @Before
 * method runs first: it mounts external storage, grants write permission and empties
 * FileProvider's cache, because the report tests write under external storage and share through
 * the provider. Two tests use large-tablet landscape qualifiers, where screens open as fragments
 * in the main activity's pane instead of as new activities.
 */
package buba.electric.mobileelectrician.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainActivity;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.calculator.Elcalculator;

@RunWith(RobolectricTestRunner.class)
public class GeneralJobTest {

    /**
     * The folder where saved reports are expected; the save, list and delete tests read and write
     * files here.
     */
    private final File reports = new File(Environment.getExternalStorageDirectory(), "MobileElectrician/Report");

    @Before
    public void storage() {
        // With storage mounted, saving shows the file-name dialog. reportSaveNeedsMountedStorage
        // unmounts it again after this has run, to reach the error path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write access is granted to the shadow application up front, so report files can be
        // written under external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps its roots in a static cache; each test has its own external storage.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Returns the HTML last loaded into the given WebView through loadDataWithBaseURL; this is how
     * the asserts read report and help pages.
     */
    private static String page(Activity activity, int webId) {
        return shadowOf((WebView) activity.findViewById(webId)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Returns the most recently shown dialog of any screen. The what's-new test calls
     * ShadowDialog.reset so that a later call sees only the dialog opened after the reset.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button of the latest dialog, then idles the main looper so that work
     * posted by the click runs before the next assert.
     */
    private static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first for the first TextView whose text equals the given string exactly, and
     * returns null when none matches; labels are found by their displayed string this way.
     */
    private static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Ohm's law 12 V / 4 Ω, then "More": the report screen as MainCalcActivity 41. */
    private static MainCalcActivity ohmReport() {
        CalcScreen ohm = CalcScreen.open(0, 0).type(R.id.om_etxt1, "12").type(R.id.om_etxt2, "4").click(R.id.button_more);
        // "More" starts a new activity rather than changing the current screen. Its intent is
        // therefore taken from the shadow and opened as a second screen, which must carry catIndex
        // 41.
        Intent more = shadowOf(ohm.activity).getNextStartedActivity();
        assertEquals(41, more.getIntExtra("catIndex", -1));
        return CalcScreen.open(more).activity;
    }

    /** The calculator menu as prepared for this screen. */
    private static Menu menu(MainCalcActivity activity) {
        // Creating and then preparing the menu follows the framework's order, so the visibility
        // set in onPrepareOptionsMenu is what the asserts read.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Types text into the comment box and confirms with OK, then idles the looper so the page is
     * reloaded before the caller checks it.
     */
    private static void comment(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_comment)).setText(text);
        activity.findViewById(R.id.comment_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    // S-rep: the report shows the result, takes a comment, is saved under the calculator's name
    // and shared through the file provider.
    @Test
    public void reportIsCommentedSavedAndShared() throws Exception {
        MainCalcActivity report = ohmReport();
        assertTrue(report.getSupportFragmentManager().findFragmentById(R.id.calculation_container) instanceof CommentFragment);
        // 12 V over 4 Ω gives 12 / 4 = 3 A, which the report page must show.
        assertTrue(page(report, R.id.webviewres).contains("3 A"));
        Menu menu = menu(report);
        // A fresh report offers only saving and sending; help and delete stay hidden.
        assertTrue(menu.findItem(R.id.action_save).isVisible() && menu.findItem(R.id.action_send).isVisible());
        assertFalse(menu.findItem(R.id.action_help).isVisible() || menu.findItem(R.id.action_delete).isVisible());
        comment(report, "checked on site");
        // The comment becomes the last paragraph, directly before </body>.
        assertTrue(page(report, R.id.webviewres).contains("checked on site</p></body>"));
        // Bold, then the colour key once (red); the text is HTML-encoded and lines become <br />.
        report.findViewById(R.id.comment_bold).performClick();
        report.findViewById(R.id.comment_black).performClick();
        comment(report, "I < 5 A\nok");
        assertTrue(page(report, R.id.webviewres).contains("<p class = 'clrr' style = 'font-weight: bold;'>I &lt; 5 A<br />ok</p></body>"));

        shadowOf(report).clickMenuItem(R.id.action_save);
        // The save dialog offers the calculator's title as the default file name, and confirming
        // writes that name plus ".html" into the reports folder.
        assertEquals("Ohm's law", ((EditText) dialog().findViewById(R.id.dlg_edt_fname)).getText().toString());
        yes();
        String saved = new String(Files.readAllBytes(new File(reports, "Ohm's law.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("3 A") && saved.contains("checked on site"));

        // Sharing a fresh report asks for confirmation first. After that, the started activity is
        // a chooser wrapping the ACTION_SEND intent.
        shadowOf(report).clickMenuItem(R.id.action_send);
        yes();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI is served by the FileProvider under this authority. Clearing sCache in
        // storage() lets it resolve its roots against this test's storage.
        assertEquals("buba.electric.mobileelectricianvider", stream.getAuthority());
        // Sharing also writes a copy of the report, under the same name, into TempReport.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MobileElectrician/TempReport/Ohm's law.html").exists());
    }

    // S-rep error path: without mounted storage saving shows the storage error, no file dialog.
    @Test
    public void reportSaveNeedsMountedStorage() {
        MainCalcActivity report = ohmReport();
        // Storage is unmounted only after the report is open, so that only the save step sees the
        // change.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(report).clickMenuItem(R.id.action_save);
        // The dialog that appears is the storage error, which has no file-name field, and the
        // reports folder is never created.
        assertNull(dialog().findViewById(R.id.dlg_edt_fname));
        assertFalse(reports.exists());
    }

    // S-reps: the saved list opens a report, a comment is written into its file, delete removes it.
    @Test
    public void savedReportIsListedCommentedAndDeleted() throws Exception {
        // Both reports are written before the launcher opens, so the list shows two rows.
        reports.mkdirs();
        File file = new File(reports, "Pump.html");
        Files.write(file.toPath(), "<html><body><p>pump 5 kW</p></body></html>".getBytes(StandardCharsets.UTF_8));
        File fan = new File(reports, "Fan.html");
        Files.write(fan.toPath(), "<html><body></body></html>".getBytes(StandardCharsets.UTF_8));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_reports);
        MainCalcActivity list = CalcScreen.open(shadowOf(main).getNextStartedActivity()).activity;
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.calculation_container) instanceof ReportListFragment);
        ListView rows = list.findViewById(R.id.loadlist);
        assertEquals(2, rows.getAdapter().getCount());
        // The test does not fix the order of the listing, so the Fan row is found by its item
        // text.
        int fanRow = "Fan".equals(rows.getAdapter().getItem(0)) ? 0 : 1;
        // A long press asks whether to delete. Confirming removes both the file and its row,
        // leaving only "Pump".
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, fanRow, fanRow);
        yes();
        assertFalse(fan.exists());
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Pump", rows.getAdapter().getItem(0));
        // Clicking the row starts another MainCalcActivity, which is built with setup so that it
        // runs through to resume.
        rows.performItemClick(null, 0, 0);

        ActivityController<MainCalcActivity> shown = Robolectric.buildActivity(MainCalcActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        MainCalcActivity report = shown.get();
        ShadowLooper.idleMainLooper();
        assertTrue(report.getSupportFragmentManager().findFragmentById(R.id.calculation_container) instanceof ReportFragment);
        // The title is the file name without ".html".
        assertEquals("Pump", report.getSupportActionBar().getTitle().toString());
        assertTrue(page(report, R.id.webviewres).contains("pump 5 kW"));
        // leaving the screen and coming back shows the report again
        shown.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, report.findViewById(R.id.webviewres).getVisibility());
        Menu menu = menu(report);
        // A saved report shows delete and send, while save and favorite are hidden.
        assertTrue(menu.findItem(R.id.action_delete).isVisible() && menu.findItem(R.id.action_send).isVisible());
        assertFalse(menu.findItem(R.id.action_save).isVisible() || menu.findItem(R.id.action_favority).isVisible());
        comment(report, "motor replaced");
        // On a saved report, a comment is written straight into its file, again directly before
        // </body>.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("motor replaced</p></body>"));

        shadowOf(report).clickMenuItem(R.id.action_send);
        // Unlike a fresh report, send starts the chooser here without a confirmation dialog.
        Intent send = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        // Delete asks for confirmation, then removes the file and finishes the screen.
        shadowOf(report).clickMenuItem(R.id.action_delete);
        yes();
        assertFalse(file.exists());
        assertTrue(report.isFinishing());
    }

    // S-rep and S-reps on a large tablet: the report, the saved list and a saved report open in the pane.
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void reportsOpenInThePane() throws Exception {
        reports.mkdirs();
        Files.write(new File(reports, "Pump.html").toPath(), "<html><body><p>pump 5 kW</p></body></html>".getBytes(StandardCharsets.UTF_8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the tablet the launcher itself hosts the category list and the calculator. The fields
        // are therefore filled with setText on the main activity instead of through CalcScreen.
        main.findViewById(R.id.main_btn_om).performClick();
        ShadowLooper.idleMainLooper();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((EditText) main.findViewById(R.id.om_etxt1)).setText("12");
        ((EditText) main.findViewById(R.id.om_etxt2)).setText("4");
        // "More" puts the comment fragment in the pane instead of starting an activity.
        main.findViewById(R.id.button_more).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.calculation_fragment) instanceof CommentFragment);
        assertTrue(page(main, R.id.webviewres).contains("3 A"));

        // The reports item also swaps the list into the pane, and picking the first row shows that
        // report in the same pane.
        shadowOf(main).clickMenuItem(R.id.action_reports);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.calculation_fragment) instanceof ReportListFragment);
        ((ListView) main.findViewById(R.id.loadlist)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.calculation_fragment) instanceof ReportFragment);
        assertTrue(page(main, R.id.webviewres).contains("pump 5 kW"));
    }

    // S-kbd: digits, delete, next/prev by tag; the result follows what the keypad typed.
    @Test
    public void keypadTypesMovesAndDeletes() {
        CalcScreen ohm = CalcScreen.open(0, 0);
        // Both fields are emptied first, so that only the keypad's input counts.
        ohm.type(R.id.om_etxt1, "").type(R.id.om_etxt2, "");
        ohm.activity.findViewById(R.id.om_etxt1).requestFocus();
        // The keys 1, 2 and point give "12."; the two deletes remove "." and then "2", leaving
        // "1".
        ohm.click(R.id.button_1).click(R.id.button_2).click(R.id.button_point).click(R.id.button_del).click(R.id.button_del);
        assertEquals("1", ohm.text(R.id.om_etxt1));
        // Another 2 makes "12", next moves focus to the second field, and 4 types "4" there. The
        // result 12 / 4 = "3 A" then shows without any button press.
        ohm.click(R.id.button_2).click(R.id.button_next).click(R.id.button_4);
        assertTrue(ohm.activity.findViewById(R.id.om_etxt2).isFocused());
        assertEquals("4", ohm.text(R.id.om_etxt2));
        assertEquals("3 A", ohm.text(R.id.om_res));
        ohm.click(R.id.button_prew);
        assertTrue(ohm.activity.findViewById(R.id.om_etxt1).isFocused());

        // Done hides the keypad, a tap on a field brings it back, Back hides it again.
        View keypad = ohm.activity.findViewById(R.id.key_content);
        ohm.click(R.id.button_done);
        assertEquals(View.GONE, keypad.getVisibility());
        View field = ohm.activity.findViewById(R.id.om_etxt2);
        // A down event comes before the click, as in a real tap, and the keypad is then expected
        // to show again.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());
        // While the keypad is up, Back only hides it and does not finish the activity.
        ohm.activity.onBackPressed();
        assertEquals(View.GONE, keypad.getVisibility());
        assertFalse(ohm.activity.isFinishing());
    }

    /** A finger down and up on a key, at its place on the screen, as the keypad reads touches. */
    private static void press(View key) {
        Rect place = new Rect();
        // The up event is sent 10 ms after the down.
        key.getGlobalVisibleRect(place);
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, place.centerX(), place.centerY(), 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, place.centerX(), place.centerY(), 0));
        ShadowLooper.idleMainLooper();
    }

    // S-kbd: keys are pressed by touch; with the vibration setting on each press vibrates 50 ms.
    @Test
    public void keyTouchTypesAndVibrates() {
        // commit writes the setting synchronously, so the screen reads it as on when it opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("key_vibration_preference", true).commit();
        CalcScreen ohm = CalcScreen.open(0, 0).type(R.id.om_etxt1, "");
        ohm.activity.findViewById(R.id.om_etxt1).requestFocus();
        press(ohm.activity.findViewById(R.id.button_7));
        press(ohm.activity.findViewById(R.id.button_point));
        assertEquals("7.", ohm.text(R.id.om_etxt1));
        Vibrator vibrator = (Vibrator) ohm.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // getMilliseconds gives the duration of the last vibrate call.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }

    // S-kbd: the field's menu cuts, copies and pastes; a paste is checked and cut to 10 characters.
    @Test
    public void fieldMenuCutsCopiesAndPastes() {
        CalcScreen ohm = CalcScreen.open(0, 0).type(R.id.om_etxt1, "12");
        EditText field = ohm.activity.findViewById(R.id.om_etxt1);
        field.requestFocus();
        // The context-menu items are handled by the screen's fragment, which is called directly
        // with fake items chosen by id.
        android.support.v4.app.Fragment keypad = ohm.fragment();
        ClipboardManager clipboard = (ClipboardManager) ohm.activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // According to the asserts, item 2 copies, item 1 cuts and item 3 pastes. Copying leaves
        // "12" on the clipboard, and cutting then empties the field.
        keypad.onContextItemSelected(new RoboMenuItem(2));
        assertEquals("12", clipboard.getText().toString());
        keypad.onContextItemSelected(new RoboMenuItem(1));
        assertEquals("", field.getText().toString());

        clipboard.setText("-5");
        // The filter rejects "-5", so the field stays empty.
        keypad.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("", field.getText().toString());
        clipboard.setText("3.14159265358");
        // "3.14159265358" is 13 characters long, and the paste keeps only its first 10,
        // "3.14159265".
        keypad.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("3.14159265", field.getText().toString());
    }

    // S-kbd: the field's long-press menu opens the calculator, whose result lands in that field.
    @Test
    public void calculatorResultReturnsToTheField() {
        // The screen is built by hand rather than through CalcScreen, so the controller stays
        // available for the pause and resume around the result.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class);
        intent.putExtra("catIndex", 0);
        intent.putExtra("calcIndex", 0);
        ActivityController<MainCalcActivity> controller = Robolectric.buildActivity(MainCalcActivity.class, intent).setup();
        MainCalcActivity calc = controller.get();
        ShadowLooper.idleMainLooper();
        calc.findViewById(R.id.om_etxt1).requestFocus();
        ((EditText) calc.findViewById(R.id.om_etxt1)).setText("6");
        // Item 0 opens Elcalculator for a result. It passes the field's text "6" as "data" and
        // sets "getResult" to true.
        calc.getSupportFragmentManager().findFragmentById(R.id.calculation_container).onContextItemSelected(new RoboMenuItem(0));

        Intent calculator = shadowOf(calc).getNextStartedActivityForResult().intent;
        assertEquals(Elcalculator.class.getName(), calculator.getComponent().getClassName());
        assertEquals("6", calculator.getStringExtra("data"));
        assertTrue(calculator.getBooleanExtra("getResult", false));
        // The result is delivered between pause and resume, as when returning from another
        // activity. "1 250" lands in the focused field as "1250", with the space dropped.
        controller.pause();
        shadowOf(calc).receiveResult(calculator, Activity.RESULT_OK, new Intent().putExtra("result", "1 250"));
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("1250", ((EditText) calc.findViewById(R.id.om_etxt1)).getText().toString());
    }

    // S-ctx: a long press on a label opens its help topic; the menu switch turns that off.
    @Test
    public void labelLongPressOpensContextHelp() {
        MainCalcActivity motor = CalcScreen.open(8, 0).activity;
        // Category 8, calculation 0 is the motor screen; its voltage label is found by its text
        // and must be an ElMyTextView.
        View label = viewWithText(motor.findViewById(R.id.calculation_container), motor.getString(R.string.voltage_label));
        assertTrue(label instanceof ElMyTextView);
        label.performLongClick();
        Intent help = shadowOf(motor).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("context_voltage", help.getStringExtra("name"));
        // The help activity loads the topic "context_voltage", and its page must contain that raw
        // resource's text.
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertTrue(page(page, R.id.webview).contains(HelpFragment.readRawResource(page, R.raw.context_voltage)));

        // The starting menu is inflated and prepared by hand, so that the context-help switch item
        // exists to be selected.
        Menu menu = new RoboMenu(motor);
        motor.getMenuInflater().inflate(R.menu.main_start, menu);
        motor.onPrepareOptionsMenu(menu);
        motor.onOptionsItemSelected(menu.findItem(R.id.action_context));
        // Selecting the item stores false under key_help_context_preference and reopens the
        // screen. On the reopened screen, the same long press starts nothing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(motor).getBoolean("key_help_context_preference", true));
        MainCalcActivity again = CalcScreen.open(shadowOf(motor).getNextStartedActivity()).activity;
        label = viewWithText(again.findViewById(R.id.calculation_container), motor.getString(R.string.voltage_label));
        label.performLongClick();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    // S-ctx: check box labels of the impedance helper (MainCalcActivity 101) open their topics too.
    @Test
    public void checkBoxLongPressOpensContextHelp() {
        // Only catIndex 101 is passed, with no calcIndex.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class).putExtra("catIndex", 101);
        MainCalcActivity impedance = CalcScreen.open(intent).activity;
        ElMyCheckBox inductance = impedance.findViewById(R.id.cbacohms_L);
        inductance.performLongClick();
        assertEquals("context_inductance", shadowOf(impedance).getNextStartedActivity().getStringExtra("name"));
    }

    // S-ctx on a large tablet: the topic opens in the calculation pane.
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void labelLongPressShowsHelpInThePane() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_motor).performClick();
        ShadowLooper.idleMainLooper();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        View label = viewWithText(main.findViewById(R.id.calculation_fragment), main.getString(R.string.voltage_label));
        label.performLongClick();
        ShadowLooper.idleMainLooper();
        // On the tablet the topic appears as a HelpFragment in the calculation pane, with the
        // topic name in its "name" argument.
        HelpFragment help = (HelpFragment) main.getSupportFragmentManager().findFragmentById(R.id.calculation_fragment);
        assertEquals("context_voltage", help.getArguments().getString("name"));
    }

    // S-set: choosing the dark theme restarts the app; later screens read it (help in dark style).
    @Test
    public void darkThemeChosenInSettingsReachesOtherScreens() {
        SettingsClass settings = Robolectric.buildActivity(SettingsClass.class).setup().get();
        ListView list = settings.getListView();
        // Scans the preference list for the themes ListPreference and clicks it to open its choice
        // dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListPreference && "themes_preference".equals(((ListPreference) item).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        android.app.AlertDialog themes = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Choice 1 is stored as "th_dark".
        themes.getListView().performItemClick(null, 1, 1);
        // The list dialog closes itself by a post on its decor view, which Robolectric leaves queued.
        themes.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("th_dark", PreferenceManager.getDefaultSharedPreferences(settings).getString("themes_preference", ""));
        // Choosing a theme starts SettingsClass again and then MainActivity, in that order.
        assertEquals(SettingsClass.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        Intent intent = new Intent(settings, HelpActivity.class).putExtra("name", "omlaw0");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // A help page opened later includes the dark style sheet from R.raw.darkstyle.
        assertTrue(page(help, R.id.webview).contains(HelpFragment.readRawResource(help, R.raw.darkstyle)));
    }

    // S-new: the launcher shows what's new on a new version; the menu shows it again.
    @Test
    public void whatsNewShownOnFirstStartAndFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh launcher shows the dialog, and confirming stores 1 under last_version_code.
        assertTrue(dialog().isShowing());
        yes();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getLong("last_version_code", 0));
        // The reset clears the dialog record, so dialog() can only return the one the menu item
        // opens.
        ShadowDialog.reset();
        shadowOf(main).clickMenuItem(R.id.action_whats_new);
        assertTrue(dialog().isShowing());
    }
}
