/*
 * End-to-end checks of the search screens. FindHandBook picks a search kind from spin_search: 0
 * online, 1 offline, 2 help pages, 3 and 4 web searches. It starts a service or activity and lists
 * the results broadcast back. runService takes the started service intent and calls onHandleIntent
 * itself. Results open ElBookView4, HelpActivity or FindGoogle. Visits are kept by HistoryDatabase
 * and shown by FindHistory, and FindSetting writes the preferences the searches read.
 */
package buba.electric.mobileelectrician.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.HelpFragment;
import buba.electric.mobileelectrician.handbook.ElBookView4;
import buba.electric.mobileelectrician.handbook.ElBookmark;
import buba.electric.mobileelectrician.handbook.HandbookJobTest;
import buba.electric.mobileelectrician.handbook.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Before
    public void storage() throws Exception {
        // Storage is mounted before every test but removed only once, after the whole class.
        HandbookJobTest.mountStorage();
    }

    @AfterClass
    public static void removeStorage() throws Exception {
        HandbookJobTest.removeStorage();
    }

    private static ActivityController<FindHandBook> openSearch() {
        // With help_container false, the screen opens as a plain search rather than from the help
        // index.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindHandBook.class).putExtra("help_container", false);
        return Robolectric.buildActivity(FindHandBook.class, intent).setup();
    }

    /** Chooses the kind of search, types the text and presses the start button. */
    private static void search(FindHandBook find, int kind, String text) {
        ((Spinner) find.findViewById(R.id.spin_search)).setSelection(kind);
        ((EditText) find.findViewById(R.id.et_find)).setText(text);
        // Idling the main looper runs the work the start click queued on the main thread before
        // the test checks the screen.
        find.findViewById(R.id.find_start).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the search service the screen started, as the system would; its broadcasts reach the screen. */
    private static void runService(FindHandBook find) throws Exception {
        // Which service was started depends on the kind chosen, so its class name picks the
        // builder.
        Intent started = shadowOf(find).getNextStartedService();
        if (started.getComponent().getClassName().equals(FindOnlineService.class.getName())) {
            Robolectric.buildIntentService(FindOnlineService.class, started).create().get().onHandleIntent(started);
        } else {
            Robolectric.buildIntentService(FindOfflineService.class, started).create().get().onHandleIntent(started);
        }
        // The service runs on the test thread; idling the looper delivers its broadcasts to the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    private static ListView results(FindHandBook find) {
        return find.findViewById(R.id.find_list);
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds the row view straight from the adapter, so its text can be read without a
        // laid-out list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // S-find offline: the word is found in the installed book; the result opens the page with the
    // word in the find bar, and the visit goes into the search history.
    @Test
    public void offlineSearchFindsInstalledPageAndKeepsHistory() throws Exception {
        File book = HandbookJobTest.install("wiring");
        FindHandBook find = openSearch().get();
        // Fewer than three letters can't be searched.
        ((EditText) find.findViewById(R.id.et_find)).setText("vo");
        assertFalse(find.findViewById(R.id.find_start).isEnabled());
        search(find, 1, "voltage  drop");
        // While the offline search runs, the start button reads Stop; it returns to Search once
        // the results arrive.
        assertEquals("Stop", ((Button) find.findViewById(R.id.find_start)).getText().toString());
        runService(find);
        ListView list = results(find);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 found", find.getSupportActionBar().getTitle().toString());
        assertTrue(rowText(list, 0, R.id.text_find).contains("The voltage drop along a cable"));
        assertEquals("Search", ((Button) find.findViewById(R.id.find_start)).getText().toString());

        // The row click starts the reader with the page index, the file path and the search text,
        // which is reduced to single spaces.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(find).getNextStartedActivity();
        assertEquals(2002, open.getIntExtra("index", 0));
        assertEquals(new File(book, "cables.html").getAbsolutePath(), open.getStringExtra("url_link"));
        assertEquals("voltage drop", open.getStringExtra("find_text"));

        ElBookView4 reader = Robolectric.buildActivity(ElBookView4.class, open.setClass(find, ElBookView4.class)).setup().get();
        WebView web = reader.findViewById(R.id.webView1);
        // The shadow WebView does not call its client itself, so onPageFinished is called by hand,
        // and it opens the find bar with the searched words.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.find_layout).getVisibility());
        assertEquals("voltage drop", ((EditText) reader.findViewById(R.id.find_text)).getText().toString());

        // Opening the result recorded the visit, so the history lists one row, and that row
        // reopens the same page.
        FindHistory history = Robolectric.buildActivity(FindHistory.class).setup().get();
        ListView visits = history.findViewById(R.id.history_list);
        assertEquals(1, visits.getAdapter().getCount());
        assertEquals("voltage drop", rowText(visits, 0, R.id.word_history));
        visits.performItemClick(null, 0, 0);
        Intent again = shadowOf(history).getNextStartedActivity();
        assertEquals(ElBookView4.class.getName(), again.getComponent().getClassName());
        assertEquals(2002, again.getIntExtra("index", 0));
        assertEquals(new File(book, "cables.html").getAbsolutePath(), again.getStringExtra("url_link"));
    }

    // S-find online: the server's search finds the pages; a result opens the online page.
    @Test
    public void onlineSearchOpensTheOnlinePage() throws Exception {
        // The server is stopped in finally so that a failing assertion does not leave it running
        // for later tests.
        StubServer.start();
        try {
            FindHandBook find = openSearch().get();
            search(find, 0, "circuit breaker");
            // While the online search runs, the start button is disabled rather than showing Stop.
            assertFalse(find.findViewById(R.id.find_start).isEnabled());
            runService(find);
            ListView list = results(find);
            // Row 1 is the protection page, opened by its relative path and index 1002.
            assertEquals(2, list.getAdapter().getCount());
            assertTrue(find.findViewById(R.id.find_start).isEnabled());
            list.performItemClick(null, 1, 1);
            Intent open = shadowOf(find).getNextStartedActivity();
            assertEquals(1002, open.getIntExtra("index", 0));
            assertEquals("wiring/protection.html", open.getStringExtra("url_link"));
        } finally {
            StubServer.stop();
        }
    }

    // S-find help pages: the help pages holding the words are listed; a result opens the help page.
    @Test
    public void helpPageSearchOpensTheHelpPage() throws Exception {
        FindHandBook find = openSearch().get();
        search(find, 2, "voltage drop");
        ListView list = results(find);
        // The help-page search runs without a service and fills the list later, so waitFor polls
        // until rows exist and the title ends with "found".
        HandbookJobTest.waitFor(() -> list.getAdapter().getCount() > 0 && find.getSupportActionBar().getTitle().toString().endsWith("found"));
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(find).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), open.getComponent().getClassName());
        // The result names a raw help resource; resolving it to an id and reading its text
        // confirms the page holds the words.
        int raw = find.getResources().getIdentifier(open.getStringExtra("name"), "raw", find.getPackageName());
        assertTrue(HelpFragment.readRawResource(find, raw).toLowerCase().contains("voltage drop"));

        // The help page read goes into the history, which opens it again.
        Robolectric.buildActivity(HelpActivity.class, open).setup();
        FindHistory history = Robolectric.buildActivity(FindHistory.class).setup().get();
        ListView visits = history.findViewById(R.id.history_list);
        assertEquals("voltage drop", rowText(visits, 0, R.id.word_history));
        visits.performItemClick(null, 0, 0);
        Intent again = shadowOf(history).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(open.getStringExtra("name"), again.getStringExtra("name"));

        // From the help index's search button the help pages are the kind chosen.
        Intent fromHelp = new Intent(find, FindHandBook.class).putExtra("help_container", true);
        FindHandBook helpSearch = Robolectric.buildActivity(FindHandBook.class, fromHelp).setup().get();
        assertEquals(2, ((Spinner) helpSearch.findViewById(R.id.spin_search)).getSelectedItemPosition());
    }

    /** Unticks the book of the given title in the settings' book list and presses OK. */
    private static void untick(String title) {
        // The latest dialog is the book list the settings button opened. The row whose text equals
        // the title is clicked to toggle it, and yes presses OK to save.
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView books = choose.getListView();
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            if (title.equals(books.getAdapter().getItem(i).toString())) {
                books.performItemClick(books.getAdapter().getView(i, null, books), i, i);
            }
        }
        yes();
    }

    // S-find settings: a book left out of the installed books is not searched; left out of the
    // online books, the server is not asked about it; the options are kept.
    @Test
    public void settingsLeaveBooksOutOfTheSearch() throws Exception {
        HandbookJobTest.install("wiring");
        ActivityController<FindSetting> settings = Robolectric.buildActivity(FindSetting.class).setup();
        FindSetting setting = settings.get();
        setting.findViewById(R.id.bt_setting_offline).performClick();
        // The offline list drops the book, and whole-word matching is ticked.
        untick("Home wiring basics");
        ((android.widget.CheckBox) setting.findViewById(R.id.ch_setting_word)).setChecked(true);
        StubServer.start();
        try {
            // The online book list comes from the server later, so waitFor holds until a dialog
            // other than the offline one is shown.
            android.app.Dialog installed = ShadowDialog.getLatestDialog();
            setting.findViewById(R.id.bt_setting_online).performClick();
            HandbookJobTest.waitFor(() -> ShadowDialog.getLatestDialog() != installed);
            untick("Home wiring basics");
            settings.pause().stop().destroy();
            Context app = RuntimeEnvironment.getApplication();
            // The whole-word tick is in the preferences once the settings screen has been
            // destroyed.
            assertTrue(app.getSharedPreferences(app.getString(R.string.search_save_name), 0).getBoolean("ch_word", false));

            FindHandBook find = openSearch().get();
            search(find, 1, "voltage drop");
            runService(find);
            // With the only installed book left out, the offline search shows search_sd_err in a
            // dialog.
            assertEquals(find.getString(R.string.search_sd_err), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            search(find, 0, "circuit breaker");
            runService(find);
            // With the book also left out online, the online search lists no results.
            assertEquals(0, results(find).getAdapter().getCount());

            // The words kept for suggestions are deleted after a yes.
            Context app2 = RuntimeEnvironment.getApplication();
            // The fword_save_name store holds words kept for suggestions; the clear button empties
            // it after yes.
            app2.getSharedPreferences(app2.getString(R.string.fword_save_name), 0).edit().putString("breaker", "breaker").commit();
            FindSetting again = Robolectric.buildActivity(FindSetting.class).setup().get();
            again.findViewById(R.id.find_clear_auto).performClick();
            yes();
            assertEquals(0, app2.getSharedPreferences(app2.getString(R.string.fword_save_name), 0).getAll().size());

            // A list opened again shows the stored choices and saves the new tick.
            again.findViewById(R.id.bt_setting_offline).performClick();
            untick("Home wiring basics");
            again.findViewById(R.id.bt_setting_offline).performClick();
            untick("Home wiring basics");
            assertFalse(app2.getSharedPreferences(app2.getString(R.string.search_save_name), 0).getBoolean("wiring", true));
        } finally {
            StubServer.stop();
        }
    }

    // S-find history: a help page and an online page visited from search results; the context
    // menu opens, bookmarks (online pages only) and deletes; the delete button clears all.
    @Test
    public void historyOpensBookmarksAndDeletes() {
        HistoryDatabase db = new HistoryDatabase(RuntimeEnvironment.getApplication());
        db.addEntry(new HistoryItem(0, "ohm", "Ohm's law", "omlaw0", "1 Jan", "5000"));
        db.addEntry(new HistoryItem(1, "breaker", "Protection", "wiring/protection.html", "2 Jan", "1002"));
        // The entries are written straight to the database and it is closed before the history
        // screen opens and reads them.
        db.close();
        FindHistory history = Robolectric.buildActivity(FindHistory.class).setup().get();
        ListView visits = history.findViewById(R.id.history_list);
        assertEquals(2, visits.getAdapter().getCount());

        // Row 0 holds a bare help name, so it opens HelpActivity with that name.
        visits.performItemClick(null, 0, 0);
        Intent help = shadowOf(history).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("omlaw0", help.getStringExtra("name"));

        android.view.Menu menu = HandbookJobTest.contextMenu(history, visits, 0);
        // Menu item 1, the bookmark, is hidden for help-page visits and shown for online pages;
        // item 2 deletes.
        assertFalse(menu.findItem(1).isVisible());
        menu = HandbookJobTest.contextMenu(history, visits, 1);
        assertTrue(menu.findItem(1).isVisible());
        history.onContextItemSelected(menu.findItem(1));
        Intent mark = shadowOf(history).getNextStartedActivity();
        assertEquals(ElBookmark.class.getName(), mark.getComponent().getClassName());
        // The bookmark address joins the server base from the handbook.server system property,
        // "/handbook/" and the stored relative path; location 0 marks a handbook page.
        assertEquals(System.getProperty("handbook.server", "http://www.handbook-site.example") + "/handbook/wiring/protection.html", mark.getStringExtra("urladdr"));
        assertEquals(0, mark.getIntExtra("location", -1));

        // The list view is read again after each change before its count is checked.
        history.onContextItemSelected(HandbookJobTest.contextMenu(history, visits, 1).findItem(2));
        visits = history.findViewById(R.id.history_list);
        assertEquals(1, visits.getAdapter().getCount());
        history.findViewById(R.id.title_delete).performClick();
        yes();
        visits = history.findViewById(R.id.history_list);
        // After the clear-all and yes, the list shows one placeholder row with
        // search_history_nodata, and the delete button is hidden.
        assertEquals(history.getString(R.string.search_history_nodata), rowText(visits, 0, R.id.word_history));
        assertEquals(View.GONE, history.findViewById(R.id.title_delete).getVisibility());
    }


    /**
     * Builds FindGoogle from the given intent and calls onPageFinished by hand, since the shadow
     * WebView does not call it itself.
     */
    private static FindGoogle browser(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), FindGoogle.class);
        FindGoogle page = Robolectric.buildActivity(FindGoogle.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webView1);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return page;
    }

    private static String loaded(FindGoogle page) {
        return shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    // S-web: Google and Wikipedia searches open their result pages; the find bar opens and Back
    // closes it; a result page is bookmarked as a search page.
    @Test
    public void browserShowsSearchPagesAndBookmarksThem() {
        ActivityController<FindHandBook> first = openSearch();
        FindHandBook find = first.get();
        search(find, 3, "voltage drop");
        Intent google = shadowOf(find).getNextStartedActivity();
        FindGoogle page = browser(google);
        // Spaces in the search text are encoded as %20 in the loaded query.
        assertEquals("http://www.google.com/search?q=voltage%20drop", loaded(page));

        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        // On a search page the bookmark item shows and the save item is hidden.
        assertTrue(menu.findItem(R.id.action_bookmark).isVisible());
        assertFalse(menu.findItem(R.id.action_save).isVisible());
        shadowOf(page).clickMenuItem(R.id.action_find);
        assertEquals(View.VISIBLE, page.findViewById(R.id.find_layout).getVisibility());
        // Back with the find bar open closes the bar.
        page.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, page.findViewById(R.id.find_layout).getVisibility());
        shadowOf(page).clickMenuItem(R.id.action_bookmark);
        Intent mark = shadowOf(page).getNextStartedActivity();
        assertEquals(ElBookmark.class.getName(), mark.getComponent().getClassName());
        assertEquals(loaded(page), mark.getStringExtra("urladdr"));
        // Bookmarks record location 4 for a kind-3 search page and 5 for a kind-4 search page.
        assertEquals(4, mark.getIntExtra("location", -1));

        search(find, 4, "voltage drop");
        Intent wiki = shadowOf(find).getNextStartedActivity();
        // The kind-4 search starts the browser with who 12, and its lang extra builds the page's
        // host.
        assertEquals(12, wiki.getIntExtra("who", 0));
        page = browser(wiki);
        assertEquals("http://" + wiki.getStringExtra("lang") + ".m.wikipedia.org/w/index.php?search=voltage%20drop", loaded(page));
        shadowOf(page).clickMenuItem(R.id.action_bookmark);
        assertEquals(5, shadowOf(page).getNextStartedActivity().getIntExtra("location", -1));

        // The words searched are offered again on the next visit.
        first.pause().stop();
        FindHandBook next = openSearch().get();
        android.widget.ListAdapter words = ((android.widget.AutoCompleteTextView) next.findViewById(R.id.et_find)).getAdapter();
        assertEquals(1, words.getCount());
        assertEquals("voltage drop", words.getItem(0));
    }

    // S-web: the screenshot item saves the page as PNG and opens the viewer on it.
    @Test
    public void browserScreenshotIsSavedAndShown() {
        // who 10 opens the browser on a fixed page with no search text.
        FindGoogle page = browser(new Intent().putExtra("who", 10));
        assertEquals("http://www.app-home.example", loaded(page));
        shadowOf(page).clickMenuItem(R.id.action_screenshots);
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(buba.electric.mobileelectrician.general.ScreenshotsView.class.getName(), viewer.getComponent().getClassName());
        assertTrue(new File(viewer.getStringExtra("path")).length() > 0);
        // The screenshot is written, non-empty, under MobileElectrician/HandBook/temp_screenshots
        // on external storage, and the viewer gets that path.
        assertTrue(viewer.getStringExtra("path").startsWith(Environment.getExternalStorageDirectory() + "/MobileElectrician/HandBook/temp_screenshots/"));
    }
}
