/*
 * End-to-end Robolectric tests drive the app's screens (launcher, search, calculators, favorites,
 * help, printing, about, exit, data move and pro buttons) by clicking views and menu items, then
 * inspect the intents the shadows record instead of really starting activities. A following screen
 * is built by passing a recorded intent to Robolectric.buildActivity, so each step hands its
 * extras on to the next. Preferences, files and the favorites database written earlier in a test
 * are read back later in the same test, which the restart and move checks depend on. Small helpers
 * wait for the loader, press dialog buttons and find views by their text.
 */
package buba.electric.mobileelectrician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import buba.electric.mobileelectrician.favority.FavoriteDatabase;
import buba.electric.mobileelectrician.favority.FavoriteEntry;
import buba.electric.mobileelectrician.favority.FavorityLoad;
import buba.electric.mobileelectrician.favority.FavorityView;
import buba.electric.mobileelectrician.general.HelpFragment;
import buba.electric.mobileelectrician.general.ScreenshotsView;
import buba.electric.mobileelectrician.handbook.ElBookStart;
import buba.electric.mobileelectrician.search.FindGoogle;
import buba.electric.mobileelectrician.voltagedrop.VoltageDropFragment;

@RunWith(RobolectricTestRunner.class)
public class FrameJobTest {

    @Before
    public void storage() {
        // Every test starts with external storage reported as mounted and write permission
        // granted, because the screenshot, report and move paths write there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static MainActivity launcher() {
        // setup() takes the launcher through create, start and resume; idling the main looper then
        // runs the work posted during startup before the test looks at views or started intents.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    // CategoryList loads its rows on a loader thread: wait (bounded) until the list holds count rows.
    static int rows(ListView list, int count) throws InterruptedException {
        // At most 300 tries of 10 ms, about 3 seconds; the main looper is idled between sleeps so
        // that loader results posted to the main thread reach the adapter. The real count is
        // returned even on timeout, so a failing assert shows the number actually reached.
        for (int i = 0; i < 300 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return list.getAdapter().getCount();
    }

    /**
     * Carries the three extras the tests expect MainCalcActivity to read: category index,
     * calculator index and display name.
     */
    private static Intent calculator(int cat, int calc, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class);
        intent.putExtra("catIndex", cat);
        intent.putExtra("calcIndex", calc);
        intent.putExtra("calcName", name);
        return intent;
    }

    /**
     * Returns the HTML the help WebView last received through loadDataWithBaseURL, as recorded by
     * its shadow; tests compare it with the raw help resource.
     */
    private static String page(HelpActivity help) {
        WebView web = help.findViewById(R.id.webview);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Clicks the positive button of the most recently shown dialog; it assumes that dialog is a
     * support AlertDialog, and any other dialog type fails the cast.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted (delete, save, finish) before the caller asserts on its
        // result.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search from root for the first TextView whose text equals the string exactly;
     * Buttons match too because they extend TextView. It returns null if nothing matches, so a
     * caller's performClick would then throw.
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

    // S-start: the start panel's search label, help and handbook buttons open their screens.
    @Test
    public void startPanelOpensSearchHelpAndHandbook() {
        MainActivity main = launcher();
        main.findViewById(R.id.label_search).performClick();
        // getNextStartedActivity removes the intent it returns, so each assert sees only the
        // intent started by the click just before it.
        assertEquals(SearchCalcActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.main_btn_help).performClick();
        assertEquals(HelpContainerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.main_btn_hand).performClick();
        assertEquals(ElBookStart.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // S-list on a large tablet: a category button fills the list in place and a row puts the
    // calculator into the calculation pane, with its help key saved for the help button.
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void threePaneListShowsCalculatorInPane() throws InterruptedException {
        // The controller is kept so that this activity can be torn down later and the restart
        // checked.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        ShadowLooper.idleMainLooper();
        ListView rows = main.findViewById(android.R.id.list);
        // Only waits for the first list of 9 rows to load; the result is not asserted.
        rows(rows, 9);
        main.findViewById(R.id.main_btn_wire).performClick();
        ShadowLooper.idleMainLooper();
        // null means that no activity was started: on this layout the category list fills in
        // place.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(6, rows(rows, 6));
        // Position 3 of the 6-row wires list is voltage drop; the view is null and the id is 3.
        rows.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.calculation_fragment) instanceof VoltageDropFragment);
        // The calculator's help key is stored as "help" in the preferences named by listsave_name,
        // which the help button reads later.
        assertEquals("w3", main.getSharedPreferences(main.getString(R.string.listsave_name), 0).getString("help", ""));

        // The help button is found by its label text rather than by an id.
        viewWithText(main.findViewById(android.R.id.content), main.getString(R.string.start_help)).performClick();
        ShadowLooper.idleMainLooper();
        // The help page replaces the calculator in the same pane, receiving the stored key as its
        // "name" argument.
        HelpFragment help = (HelpFragment) main.getSupportFragmentManager().findFragmentById(R.id.calculation_fragment);
        assertEquals("w3", help.getArguments().getString("name"));

        // The next start comes back to the same category and row.
        first.pause().stop().destroy();
        // A new launcher should bring back the 6-row wires list and put the voltage drop
        // calculator back into the pane from the saved state.
        MainActivity again = launcher();
        assertEquals(6, rows(again.findViewById(android.R.id.list), 6));
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.calculation_fragment) instanceof VoltageDropFragment);
    }

    // S-list on a tablet: the list fills in place beside the buttons; a row opens the calculator screen.
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletListOpensCalculatorScreen() throws InterruptedException {
        MainActivity main = launcher();
        ListView rows = main.findViewById(android.R.id.list);
        rows(rows, 9);
        main.findViewById(R.id.main_btn_wire).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(6, rows(rows, 6));
        rows.performItemClick(null, 3, 3);
        // On this narrower tablet the same row starts MainCalcActivity with category 3, calculator
        // 3 and the name "Voltage drop", rather than filling a pane.
        Intent calc = shadowOf(main).getNextStartedActivity();
        assertEquals(3, calc.getIntExtra("catIndex", -1));
        assertEquals(3, calc.getIntExtra("calcIndex", -1));
        assertEquals("Voltage drop", calc.getStringExtra("calcName"));
    }

    // S-search: typing narrows the list; a row opens its calculator.
    @Test
    public void searchOpensTheCalculatorFound() {
        SearchCalcActivity search = Robolectric.buildActivity(SearchCalcActivity.class).setup().get();
        ListView rows = search.findViewById(R.id.list_view);
        // The unfiltered search list holds all 103 calculators.
        assertEquals(103, rows.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.search)).setText("voltage drop");
        // Lets the filtering triggered by the text change finish before the row count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows.getAdapter().getCount());
        // Row 0 of the one-row filtered list is voltage drop.
        rows.performItemClick(null, 0, 0);
        Intent calc = shadowOf(search).getNextStartedActivity();
        assertEquals(3, calc.getIntExtra("catIndex", -1));
        assertEquals(3, calc.getIntExtra("calcIndex", -1));
        assertEquals("Voltage drop", calc.getStringExtra("calcName"));
    }

    // S-favadd: the calculator's favorites item stores its name and indices.
    @Test
    public void favoritesItemAddsTheCalculator() {
        MainCalcActivity calc = Robolectric.buildActivity(MainCalcActivity.class, calculator(8, 0, "Motor current")).setup().get();
        shadowOf(calc).clickMenuItem(R.id.action_favority);
        // The entry is read straight from the database; index 0 is this calculator because the
        // database starts empty in each test.
        FavoriteDatabase db = new FavoriteDatabase(calc);
        FavoriteEntry entry = db.getAll().get(0);
        db.close();
        assertEquals("Motor current", entry.getName());
        assertEquals(8, entry.getCategory());
        assertEquals(0, entry.getCalculation());
    }

    // S-fav: add from the category tree, open, delete after a long press.
    @Test
    public void favoritesAddOpenAndDelete() {
        MainActivity main = launcher();
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        // The favorites screen is built from the intent the launcher's menu item recorded.
        FavorityView view = Robolectric.buildActivity(FavorityView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // With no favorites stored, the "none" label is shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.favority_none).getVisibility());

        shadowOf(view).clickMenuItem(R.id.action_add);
        // The add item starts FavorityLoad, a category tree to pick a calculator from.
        FavorityLoad load = Robolectric.buildActivity(FavorityLoad.class, shadowOf(view).getNextStartedActivity()).setup().get();
        ExpandableListView tree = load.findViewById(R.id.list_favority_load);
        // Only group 3 is expanded, so flat positions 0 to 3 are group headers and children of
        // group 3 start at 4; position 7 is therefore child 3 of group 3, voltage drop. The item
        // id comes from the adapter for that same flat position.
        tree.expandGroup(3);
        ShadowLooper.idleMainLooper();
        tree.performItemClick(null, 7, tree.getAdapter().getItemId(7));
        // Choosing a calculator finishes the picker.
        assertTrue(load.isFinishing());

        // A fresh favorites screen rereads the database and should list the new entry.
        view = Robolectric.buildActivity(FavorityView.class).setup().get();
        ListView rows = view.findViewById(R.id.list_favority);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        // The row shows the category name, "Wires", beside the calculator name.
        assertEquals("Wires", ((TextView) row.findViewById(R.id.f_cat)).getText().toString());
        assertEquals("Voltage drop", ((TextView) row.findViewById(R.id.f_calc)).getText().toString());
        rows.performItemClick(row, 0, 0);
        Intent calc = shadowOf(view).getNextStartedActivity();
        assertEquals(3, calc.getIntExtra("catIndex", -1));
        assertEquals(3, calc.getIntExtra("calcIndex", -1));

        // The long press goes through the list's listener directly, then the delete is confirmed
        // in the dialog.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
        yes();
        // The list view is looked up again in case the screen replaced it after the delete.
        assertEquals(0, ((ListView) view.findViewById(R.id.list_favority)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.favority_none).getVisibility());
    }

    // S-fav: clear is offered only while there are favorites, and empties the list.
    @Test
    public void favoritesClearEmptiesTheList() {
        FavoriteDatabase db = new FavoriteDatabase(RuntimeEnvironment.getApplication());
        // Two favorites are written straight to the database so the screen opens with a non-empty
        // list.
        db.addFavorite(new FavoriteEntry(0, "Motor current", 8, 0));
        db.addFavorite(new FavoriteEntry(1, "Voltage drop", 3, 3));
        db.close();
        FavorityView view = Robolectric.buildActivity(FavorityView.class).setup().get();
        // The options menu is built by hand so that onPrepareOptionsMenu can be called again after
        // the clear.
        Menu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        view.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_clear).isEnabled());
        view.onOptionsItemSelected(menu.findItem(R.id.action_clear));
        yes();
        assertEquals(0, ((ListView) view.findViewById(R.id.list_favority)).getAdapter().getCount());
        view.onPrepareOptionsMenu(menu);
        // After the clear the list is empty, so the clear item is disabled.
        assertFalse(menu.findItem(R.id.action_clear).isEnabled());
    }

    // S-help: the calculator's help item opens its page (key w3 for voltage drop).
    @Test
    public void helpItemShowsTheCalculatorsPage() {
        // Opens calculator 3 of category 3, voltage drop, and takes its activity.
        MainCalcActivity calc = CalcScreen.open(3, 3).activity;
        shadowOf(calc).clickMenuItem(R.id.action_help);
        Intent intent = shadowOf(calc).getNextStartedActivity();
        // The help item sends the calculator's key, w3, as the "name" extra.
        assertEquals("w3", intent.getStringExtra("name"));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.help_detail_container) instanceof HelpFragment);
        // The loaded page must contain the text of raw resource w3, read the same way HelpFragment
        // reads it.
        assertTrue(page(help).contains(HelpFragment.readRawResource(help, R.raw.w3)));
    }

    // S-helpidx: a category picture lists its topics; a topic opens its page.
    @Test
    public void helpIndexOpensTopicsOfTheChosenCategory() {
        ActivityController<HelpContainerActivity> first = Robolectric.buildActivity(HelpContainerActivity.class).setup();
        HelpContainerActivity index = first.get();
        // This picture's category lists 13 topics; topic 2 opens help key "m2".
        index.findViewById(R.id.imageView8).performClick();
        ListView topics = index.findViewById(R.id.list);
        assertEquals(13, topics.getAdapter().getCount());
        topics.performItemClick(null, 2, 2);
        assertEquals("m2", shadowOf(index).getNextStartedActivity().getStringExtra("name"));

        // Another picture replaces the list with 10 topics; the last one, position 9, has key
        // "cable9".
        index.findViewById(R.id.imageView12).performClick();
        assertEquals(10, topics.getAdapter().getCount());
        topics.performItemClick(null, 9, 9);
        assertEquals("cable9", shadowOf(index).getNextStartedActivity().getStringExtra("name"));

        index.findViewById(R.id.imageView14).performClick();
        // This picture has no topic list: it starts the help screen directly with key "setting1".
        Intent settingsHelp = shadowOf(index).getNextStartedActivity();
        assertEquals("setting1", settingsHelp.getStringExtra("name"));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, settingsHelp).setup().get();
        assertTrue(page(help).contains(HelpFragment.readRawResource(help, R.raw.setting1)));

        // The chosen category comes back on the next visit.
        first.pause().stop().destroy();
        index = Robolectric.buildActivity(HelpContainerActivity.class).setup().get();
        // A new index screen should reopen the last chosen category: 10 topics, titled "Cables".
        assertEquals(10, ((ListView) index.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Cables", index.getSupportActionBar().getTitle().toString());
    }

    // S-shot: the screenshot item writes the form as PNG and opens the viewer on it.
    @Test
    public void screenshotIsSavedAndShown() {
        MainCalcActivity calc = CalcScreen.open(3, 3).activity;
        shadowOf(calc).clickMenuItem(R.id.action_screenshots);
        // The screenshot item starts ScreenshotsView with the saved file's path in the "path"
        // extra.
        Intent viewer = shadowOf(calc).getNextStartedActivity();
        assertEquals(ScreenshotsView.class.getName(), viewer.getComponent().getClassName());
        File png = new File(viewer.getStringExtra("path"));
        // The file is named after the calculator and sits under
        // MobileElectrician/HandBook/temp_screenshots in external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "MobileElectrician/HandBook/temp_screenshots/Voltage drop.png"), png);
        assertTrue(png.length() > 0);
    }

    /** Records the jobs handed to the print service. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static, so it keeps its contents across tests; the print test clears it before use.
         */
        static final List<String> jobs = new ArrayList<>();

        /**
         * Takes the place of PrintManager.print: it only records the job name, adding a suffix
         * when no adapter is passed, and returns null, so callers get no PrintJob object.
         */
        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName + (documentAdapter != null ? "" : " without adapter"));
            return null;
        }
    }

    // S-print: the print item hands the rendered form, a report screen its page, to the print
    // service; the help screen's print button its page.
    @Test
    @Config(shadows = PrintRecorder.class)
    public void printItemPrintsTheFormOrTheReport() {
        // Empties the recorder, since its static list may hold jobs from an earlier test.
        PrintRecorder.jobs.clear();
        MainCalcActivity calc = CalcScreen.open(3, 3).activity;
        // The form bitmap to be printed must have content, with a height above zero.
        assertTrue(calc.createFormBitmap().getHeight() > 0);
        shadowOf(calc).clickMenuItem(R.id.action_print);
        Intent more = new Intent(calc, MainCalcActivity.class).putExtra("catIndex", 41)
                .putExtra("datacalc", "<html><body>x</body></html>").putExtra("app", "Voltage drop");
        // Category 41 with a "datacalc" HTML extra opens the report screen, whose print item
        // prints that page.
        MainCalcActivity report = CalcScreen.open(more).activity;
        shadowOf(report).clickMenuItem(R.id.action_print);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(calc, HelpActivity.class).putExtra("name", "w3")).setup().get();
        help.findViewById(R.id.button_print).performClick();
        // Three jobs are expected: form, report page and help page; the first is named "Screen
        // print".
        assertEquals(3, PrintRecorder.jobs.size());
        assertEquals("Screen print", PrintRecorder.jobs.get(0));
    }

    // S-about: site and privacy open the in-app browser with their page numbers.
    @Test
    public void aboutOpensSiteAndPrivacy() {
        MainActivity main = launcher();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        about.findViewById(R.id.about_site).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(FindGoogle.class.getName(), site.getComponent().getClassName());
        // The site button opens FindGoogle with "who" 10; the privacy button uses 11.
        assertEquals(10, site.getIntExtra("who", 0));
        about.findViewById(R.id.about_privacy).performClick();
        assertEquals(11, shadowOf(about).getNextStartedActivity().getIntExtra("who", 0));

        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // A made-up mail app is registered for the mailto intent, so the package manager finds a
        // handler and the mail button can start ACTION_SENDTO.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:developer@mobile.example")), mailApp);
        about.findViewById(R.id.about_mail).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(about).getNextStartedActivity().getAction());
    }

    // S-exit: yes in the exit dialog resets the ad and permission flags and closes the app.
    @Test
    public void exitDialogClosesTheLauncher() {
        MainActivity main = launcher();
        shadowOf(main).clickMenuItem(R.id.action_exit);
        yes();
        assertTrue(main.isFinishing());
        // The read defaults to true, so false means the exit wrote false to the "permission" flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("permission", true));
    }

    // S-move: an old data folder makes the launcher offer the move; transfer moves it, and the
    // saved reports are then read, saved and shared there.
    @Test
    public void oldDataFolderIsMovedIntoAppStorage() throws Exception {
        // A report in the old external MobileElectrician folder makes the launcher ask whether to
        // move the data.
        File old = new File(Environment.getExternalStorageDirectory(), "MobileElectrician/Report/a.html");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "<html/>".getBytes());
        MainActivity main = launcher();
        // The question screen is started for a result, so the launcher can act on the answer.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QActivity.class.getName(), ask.getComponent().getClassName());

        QActivity move = Robolectric.buildActivity(QActivity.class, ask).setup().get();
        move.findViewById(R.id.btTransfer).performClick();
        assertTrue(move.isFinishing());
        // Transfer moves the data: the old file is gone, the copy is in app storage, and the
        // "gsdk_rename_file_free" flag is set.
        assertFalse(old.exists());
        assertTrue(new File(move.getExternalFilesDir(null), "MobileElectrician/Report/a.html").exists());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(move).getBoolean("gsdk_rename_file_free", false));

        shadowOf(main).clickMenuItem(R.id.action_reports);
        MainCalcActivity list = CalcScreen.open(shadowOf(main).getNextStartedActivity()).activity;
        ListView rows = list.findViewById(R.id.loadlist);
        // The reports list shows the moved file by its name without the extension: "a".
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("a", rows.getAdapter().getItem(0));

        // Ohm's law with 12 and 4 entered; the more button opens its report screen.
        CalcScreen ohm = CalcScreen.open(0, 0).type(R.id.om_etxt1, "12").type(R.id.om_etxt2, "4").click(R.id.button_more);
        MainCalcActivity report = CalcScreen.open(shadowOf(ohm.activity).getNextStartedActivity()).activity;
        shadowOf(report).clickMenuItem(R.id.action_save);
        yes();
        // The saved report goes to app storage, and the old external root must not be created
        // again.
        assertTrue(new File(move.getExternalFilesDir(null), "MobileElectrician/Report/Ohm's law.html").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "MobileElectrician").exists());
        // The FileProvider root cache is emptied so sharing resolves paths against this test's
        // storage and not roots cached by an earlier test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        shadowOf(report).clickMenuItem(R.id.action_send);
        yes();
        // The share is wrapped in a chooser whose inner intent is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, shadowOf(report).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    }

    // S-move: Back in the question leaves the app.
    @Test
    public void backFromMoveQuestionLeavesTheApp() {
        // An existing old root folder on its own is enough for the launcher to ask about moving.
        new File(Environment.getExternalStorageDirectory(), "MobileElectrician").mkdirs();
        MainActivity main = launcher();
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        QActivity move = Robolectric.buildActivity(QActivity.class, ask).setup().get();
        move.findViewById(R.id.btCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) move.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the app storage path, ending in "/MobileElectrician/", on the
        // clipboard.
        assertEquals(move.getExternalFilesDir(null) + "/MobileElectrician/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        move.onBackPressed();
        // Robolectric does not pass the result back by itself, so the question's result code and
        // intent are handed to the launcher by hand; the launcher is then expected to finish.
        shadowOf(main).receiveResult(ask, shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
        assertTrue(main.isFinishing());
    }

    // S-pro: Get Pro fires the store link, Site opens the browser, Hide bar toggles the bar.
    @Test
    public void proButtonsOpenStoreAndSiteAndToggleBar() {
        MainActivity main = launcher();
        // Get Pro opens the store page of the pro package with ACTION_VIEW.
        viewWithText(main.findViewById(android.R.id.content), main.getString(R.string.start_get_pro)).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=buba.electric.mobileelectrician.pro", store.getDataString());
        viewWithText(main.findViewById(android.R.id.content), main.getString(R.string.start_site)).performClick();
        // Site opens the in-app browser with "who" 10, the same as on the about screen.
        assertEquals(10, shadowOf(main).getNextStartedActivity().getIntExtra("who", 0));
        Button hide = (Button) viewWithText(main.findViewById(android.R.id.content), main.getString(R.string.start_hide_bar));
        // Each click toggles the action bar: the first hides it, the second shows it again.
        hide.performClick();
        assertFalse(main.getSupportActionBar().isShowing());
        hide.performClick();
        assertTrue(main.getSupportActionBar().isShowing());

        // Offline, the store link is not fired; a message says why.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        viewWithText(main.findViewById(android.R.id.content), main.getString(R.string.start_get_pro)).performClick();
        // Offline, nothing is started and a dialog with the message is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
