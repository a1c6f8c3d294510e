/*
 * End-to-end Robolectric tests of the handbook screens: installed book list, online catalogue and
 * download, reader, saved online pages, bookmarks, the Wikipedia list and My files. Before each
 * test mountStorage empties one shared external-storage folder, because the app fixes its handbook
 * path in static fields the first time its classes load. Helpers copy sample books from stubs/data
 * into that folder, run IntentServices in-process, build option and context menus, and idle the
 * main looper until a background result arrives. Tests that need the server start StubServer
 * themselves and stop it in a finally block, so a failed assertion leaves no server running.
 */
package buba.electric.mobileelectrician.handbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.fileexplorer.FileChooser;
import buba.electric.mobileelectrician.pdf.MyPdfActivity;
import buba.electric.mobileelectrician.search.FindGoogle;

import org.junit.AfterClass;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HandbookJobTest {

    /**
     * One storage folder for the whole run: the app's classes fix the handbook path in static
     * fields when they load, as on a device, where it never changes. The first of them loaded in
     * the run decides it.
     */
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "handbook-storage-" + ProcessHandle.current().pid());

    /**
     * Runs before every test, so each test starts from an empty, mounted, writable storage root.
     */
    @Before
    public void storage() throws Exception {
        mountStorage();
    }

    /** Mounts an empty external storage with write permission granted. */
    public static void mountStorage() throws Exception {
        // Storage is pointed at STORAGE first so that, if reading tempDirPath is what first loads
        // BookmarkStore, its static paths are fixed under STORAGE.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        String temp = ReflectionHelpers.getStaticField(buba.electric.mobileelectrician.general.BookmarkStore.class, "tempDirPath");
        // The root is taken three folders above the already-fixed tempDirPath rather than from
        // STORAGE, so the emptied and mounted folder is the one the app's static paths actually
        // point into.
        File root = new File(temp).getParentFile().getParentFile().getParentFile();
        if (root.exists()) {
            // Paths are deleted in reverse sorted order, so a folder's contents come before the
            // folder itself and every directory is empty when deleted; the root itself is kept,
            // and the stream is closed by try-with-resources.
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).filter(f -> !f.equals(root)).forEach(File::delete);
            }
        }
        root.mkdirs();
        // Storage is re-pointed at the root found above, which can differ from STORAGE when the
        // static path was fixed earlier in the run.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // The app's storage checks need both the mounted state and the write permission, or
        // screens would refuse to read or install books.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @AfterClass
    public static void removeStorage() throws Exception {
        // Runs once after all tests and removes STORAGE including the folder itself, so repeated
        // runs do not pile up temp folders.
        if (STORAGE.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(STORAGE.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Copies a sample book of the stand-in server into the handbook folder, as an install leaves it. */
    public static File install(String name) throws Exception {
        // Each file of stubs/data/books/<name> is copied into HandBook/<name>, and
        // REPLACE_EXISTING lets a test install the same book twice; the sample folder must exist,
        // since listFiles on a missing folder returns null and the loop then throws.
        File book = new File(Environment.getExternalStorageDirectory(), "MobileElectrician/HandBook/" + name);
        book.mkdirs();
        for (File page : new File("stubs/data/books/" + name).listFiles()) {
            Files.copy(page.toPath(), new File(book, page.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return book;
    }

    /**
     * Returns the first adapter position whose item equals the text, so this only works for lists
     * whose adapter items are the shown strings; a missing row fails the test with its name.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) return i;
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * Presses the positive button of the most recently shown dialog, then idles the main looper so
     * the work the button posts finishes before the next assertion.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // S-hb: the installed books are listed by their titles; a row opens its reader, a long press deletes it.
    @Test
    public void handbookListsInstalledBooksAndOpensThem() throws Exception {
        // Both books are installed before the screen is set up, because the list is built during
        // setup.
        install("wiring");
        install("pdfMotors");
        ElBookStart start = Robolectric.buildActivity(ElBookStart.class).setup().get();
        // The first visit shows the notice; ticking its box keeps it from showing again.
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.alert_checkbox)).setChecked(true);
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok)).performClick();
        // The notice's checkbox is stored under "alert_view" in the default preferences file,
        // whose name is the package name plus "_preferences".
        assertTrue(start.getSharedPreferences(start.getPackageName() + "_preferences", 0).getBoolean("alert_view", false));

        ListView list = start.findViewById(R.id.hand_list);
        // Three rows: the two installed books plus the fixed "My files" entry.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, row(list, "Home wiring basics"), 0);
        Intent read = shadowOf(start).getNextStartedActivity();
        assertEquals(ElBookView4.class.getName(), read.getComponent().getClassName());
        assertEquals("wiring", read.getStringExtra("book"));
        // Installed books open in ElBookView4 with index 1 and the book's folder name in the
        // "book" extra.
        assertEquals(1, read.getIntExtra("index", 0));

        list.performItemClick(null, row(list, "My files"), 0);
        assertEquals(BookMyFiles.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // With the device's PDF viewer chosen in the settings, the PDF book is handed to it.
        start.getSharedPreferences(start.getPackageName() + "_preferences", 0).edit().putBoolean("pdf_viewer_preference", true).commit();
        // With pdf_viewer_preference set, the PDF row starts an ACTION_VIEW intent of type
        // application/pdf on a content URI for the book's PDF instead of the in-app reader.
        list.performItemClick(null, row(list, "Motor starting (PDF)"), 0);
        Intent pdf = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content://buba.electric.mobileelectricianvider/external/MobileElectrician/HandBook/pdfMotors/pdfMotors.pdf", pdf.getDataString());

        // The long-click listener is called directly; the row is gone as soon as the dialog is
        // confirmed, but the folder is removed off the main thread, hence the waitFor.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Home wiring basics"), 0);
        yes();
        assertEquals(2, list.getAdapter().getCount());
        HandbookJobTest.waitFor(() -> !new File(Environment.getExternalStorageDirectory(), "MobileElectrician/HandBook/wiring").exists());
    }

    /** Idles the main looper until the condition holds (loaders run on a real background thread). */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 20 ms sleeps, so it gives up after roughly four seconds; the
        // final assertion makes a timeout fail the test instead of passing silently.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** Runs the service the screen started, as the system would. */
    static <T extends android.app.IntentService> void runService(Class<T> type, Intent intent) throws Exception {
        // onHandleIntent is found with getDeclaredMethod, so the service class must declare it
        // itself; it is made accessible and invoked on the current thread, and the looper is then
        // idled so the toasts and broadcasts the service posts reach the screen.
        T service = Robolectric.buildIntentService(type, intent).create().get();
        java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        ShadowLooper.idleMainLooper();
    }

    // S-hbdl: the online catalogue shows the server's books; Download installs one, the card says so.
    @Test
    public void onlineCatalogueDownloadsAndInstallsABook() throws Exception {
        // This test starts its own server because HandbookDownloadTest's class-level server is not
        // running here.
        String server = StubServer.start();
        try {
            HandbookOnline online = Robolectric.buildActivity(HandbookOnline.class).setup().get();
            LinearLayout cards = online.findViewById(R.id.linear_en);
            // The catalogue is loaded on a background thread, so the test waits until both cards
            // have been added.
            waitFor(() -> cards.getChildCount() == 2);
            assertEquals("English", ((TextView) online.findViewById(R.id.title_en)).getText().toString());
            // Card 0 is the PDF book and card 1 the HTML book, in catalogue order.
            CardBook wiring = (CardBook) cards.getChildAt(1);
            assertEquals("wiring", wiring.getName());
            assertEquals("Download", wiring.loadButton.getText().toString());

            wiring.loadButton.performClick();
            // The click only starts DownloadService; Robolectric does not run it, so the test runs
            // the recorded intent itself.
            Intent download = shadowOf(online).getNextStartedService();
            runService(DownloadService.class, download);
            assertTrue(new File(Environment.getExternalStorageDirectory(), "MobileElectrician/HandBook/wiring/index.html").isFile());
            assertEquals("Installed", wiring.loadButton.getText().toString());
            assertEquals("Home wiring basics  Installed", ShadowToast.getTextOfLatestToast());

            // A card opens the book's online pages; a PDF book's card its pages in the server's viewer.
            wiring.performClick();
            Intent read = shadowOf(online).getNextStartedActivity();
            // An online card opens the reader with index 0 and the book's relative path in
            // url_link.
            assertEquals(0, read.getIntExtra("index", -1));
            assertEquals("wiring/index.html", read.getStringExtra("url_link"));
            cards.getChildAt(0).performClick();
            // The PDF card's intent is started as ElBookView4; once the page finishes it shows the
            // server's viewer page, with bookmark and save hidden but find still offered.
            ElBookView4 viewer = reader(shadowOf(online).getNextStartedActivity());
            WebView web = finishPage(viewer);
            assertEquals(server + "/web/viewer.html?file=/handbook/pdf_file/pdfMotors/pdfMotors.pdf", shadowOf(web).getLastLoadedUrl());
            Menu menu = menu(viewer);
            assertFalse(menu.findItem(R.id.action_bookmark).isVisible());
            assertFalse(menu.findItem(R.id.action_save).isVisible());
            assertTrue(menu.findItem(R.id.action_find).isVisible());
        } finally {
            StubServer.stop();
        }
    }

    /**
     * setClass replaces any component, so intents that carry only extras can still be launched as
     * ElBookView4.
     */
    private static ElBookView4 reader(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ElBookView4.class);
        return Robolectric.buildActivity(ElBookView4.class, intent).setup().get();
    }

    /** The web engine finishes loading the page the reader asked for. */
    private static WebView finishPage(android.app.Activity reader) {
        // Robolectric's WebView loads nothing, so the test fires the client's onPageFinished for
        // the last requested URL, which is what the reader waits for before updating its state.
        WebView web = reader.findViewById(R.id.webView1);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    private static Menu menu(android.app.Activity screen) {
        // onCreateOptionsMenu fills the menu and onPrepareOptionsMenu then sets visibility from
        // the screen's current page, so the order of the two calls matters.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Records the documents handed to the print service. */
    @Implements(android.print.PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static list shared by every test that uses this shadow; callers clear it before
         * printing, and print returns no PrintJob.
         */
        static final java.util.List<android.print.PrintDocumentAdapter> printed = new java.util.ArrayList<>();

        @Implementation
        protected android.print.PrintJob print(String name, android.print.PrintDocumentAdapter adapter, android.print.PrintAttributes attributes) {
            printed.add(adapter);
            return null;
        }
    }

    // S-hbread: an installed book opens at its index page; find opens the find bar, Back closes it;
    // print hands the page to the print service; the bookmark item hands the page to the bookmarks
    // as a device page; saving is not offered.
    @Test
    @Config(shadows = PrintRecorder.class)
    public void readerShowsInstalledBookPage() throws Exception {
        File book = install("wiring");
        // Index 1 plus a book folder name opens the installed book's index.html as a file URL.
        ElBookView4 reader = reader(new Intent().putExtra("index", 1).putExtra("book", "wiring"));
        assertEquals("Handbook", reader.getSupportActionBar().getTitle().toString());
        WebView web = finishPage(reader);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:"));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(new File(book, "index.html").getAbsolutePath()));

        Menu menu = menu(reader);
        assertFalse(menu.findItem(R.id.action_save).isVisible());
        assertTrue(menu.findItem(R.id.action_bookmark).isVisible());

        // After following a link the back arrow shows and steps back.
        shadowOf(web).setCanGoBack(true);
        // With back history set and progress at 100 the back arrow shows; forward stays hidden
        // because no forward history is set.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.title_back).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.title_forward).getVisibility());
        reader.findViewById(R.id.title_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Find shows the find bar, and a Back key press while it shows hides the bar instead of
        // leaving the reader.
        shadowOf(reader).clickMenuItem(R.id.action_find);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.find_layout).getVisibility());
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, reader.findViewById(R.id.find_layout).getVisibility());

        // Cleared first because the recorder's list is static and may hold adapters from earlier
        // prints.
        PrintRecorder.printed.clear();
        shadowOf(reader).clickMenuItem(R.id.action_print);
        assertEquals(1, PrintRecorder.printed.size());
        shadowOf(reader).clickMenuItem(R.id.action_bookmark);
        Intent mark = shadowOf(reader).getNextStartedActivity();
        assertEquals(ElBookmark.class.getName(), mark.getComponent().getClassName());
        assertEquals(shadowOf(web).getLastLoadedUrl(), mark.getStringExtra("urladdr"));
        // The bookmark screen receives the current page URL and location 1, the value that the
        // bookmark list later shows as "Device".
        assertEquals(1, mark.getIntExtra("location", -1));
    }

    // S-hbread: a book page linking to a PDF file; the PDF's page offers no bookmark, save or
    // screenshot; back on the book's page, bookmark and screenshot are offered again.
    @Test
    public void pdfLinkHidesPageItemsOnlyWhileShown() throws Exception {
        install("wiring");
        ElBookView4 reader = reader(new Intent().putExtra("index", 1).putExtra("book", "wiring"));
        WebView web = finishPage(reader);
        Menu menu = menu(reader);
        String page = shadowOf(web).getLastLoadedUrl();
        // The PDF link is a sibling of index.html in the same book folder.
        String pdf = page.replace("index.html", "rules.pdf");
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The client callbacks are fired in the WebView's own order (override check, page started,
        // page finished) before the same menu is prepared again.
        client.shouldOverrideUrlLoading(web, pdf);
        client.onPageStarted(web, pdf, null);
        client.onPageFinished(web, pdf);
        reader.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_bookmark).isVisible());
        assertFalse(menu.findItem(R.id.action_screenshots).isVisible());
        // Returning to the book's page restores bookmark and screenshot, while save stays hidden
        // for an installed book.
        client.onPageStarted(web, page, null);
        client.onPageFinished(web, page);
        reader.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_bookmark).isVisible());
        assertTrue(menu.findItem(R.id.action_screenshots).isVisible());
        assertFalse(menu.findItem(R.id.action_save).isVisible());
    }

    // S-hbread + S-other: an online page saved under a name goes into the Other folder, which
    // the handbook lists as one book; its rows open the saved pages, a long press deletes one.
    @Test
    public void savedOnlinePageIsReadFromOtherBooks() throws Exception {
        String server = StubServer.start();
        try {
            // Index 0 with a relative url_link makes the reader load the server's /handbook/ path
            // for that page, and save is offered for it.
            ElBookView4 reader = reader(new Intent().putExtra("index", 0).putExtra("url_link", "wiring/cables.html"));
            WebView web = finishPage(reader);
            assertEquals(server + "/handbook/wiring/cables.html", shadowOf(web).getLastLoadedUrl());
            assertTrue(menu(reader).findItem(R.id.action_save).isVisible());
            shadowOf(reader).clickMenuItem(R.id.action_save);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ask.findViewById(R.id.hand_f_fname)).setText("Cable sizes");
            yes();
            // The save service fetches the page from the server, so it must run before the finally
            // block stops the server.
            runService(SaveFileService.class, shadowOf(reader).getNextStartedService());
        } finally {
            StubServer.stop();
        }
        // The page is stored as index.html inside Other/<name>, and its text must contain the
        // page's content.
        File saved = new File(Environment.getExternalStorageDirectory(), "MobileElectrician/HandBook/Other/Cable sizes/index.html");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("voltage drop"));

        ElBookStart start = Robolectric.buildActivity(ElBookStart.class).setup().get();
        ListView books = start.findViewById(R.id.hand_list);
        // Once the Other folder has a saved page, the handbook list shows an "Other" row that
        // opens BookOtherStart.
        books.performItemClick(null, row(books, "Other"), 0);
        assertEquals(BookOtherStart.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        BookOtherStart other = Robolectric.buildActivity(BookOtherStart.class).setup().get();
        ListView pages = other.findViewById(R.id.listother);
        assertEquals(1, pages.getAdapter().getCount());
        pages.performItemClick(null, row(pages, "Cable sizes"), 0);
        Intent open = shadowOf(other).getNextStartedActivity();
        // The row's intent is opened in the reader, which loads the saved file by its absolute
        // path.
        ElBookView4 savedPage = reader(open);
        assertTrue(shadowOf((WebView) savedPage.findViewById(R.id.webView1)).getLastLoadedUrl().endsWith(saved.getAbsolutePath()));

        // Deleting the only page leaves the adapter with one placeholder row holding
        // hand_other_nodata, not zero rows.
        pages.getOnItemLongClickListener().onItemLongClick(pages, null, 0, 0);
        yes();
        assertEquals(other.getString(R.string.hand_other_nodata), pages.getAdapter().getItem(0));
    }

    /**
     * Opens the bookmark screen with a page URL, title and location, which makes it show the add
     * dialog during setup.
     */
    private static ElBookmark bookmarks(String url, String title, int location) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElBookmark.class)
                .putExtra("urladdr", url).putExtra("ptitle", title).putExtra("location", location);
        return Robolectric.buildActivity(ElBookmark.class, intent).setup().get();
    }

    /**
     * Builds the row view with no view to reuse and reads the text of the given child view.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    // S-bm: a page is added under the name given; a row opens the page again in the reader, a
    // second add under the same name replaces it, a long press deletes, the clear button empties the list.
    @Test
    public void bookmarksAddOpenReplaceAndDelete() {
        ElBookmark marks = bookmarks("file:///sdcard/wiring/cables.html", "Cables", 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.hand_bookmark_name)).setText("Cable sizes");
        yes();
        ListView list = marks.findViewById(R.id.hand_bookmark_list);
        // The added bookmark is listed under the typed name, with location 1 shown as "Device" and
        // the empty notice hidden.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Cable sizes", rowText(list, 0, R.id.name_bookmark));
        assertEquals("Device", rowText(list, 0, R.id.name_location));
        assertEquals(View.GONE, marks.findViewById(R.id.bookmark_none).getVisibility());
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(marks).getNextStartedActivity();
        assertEquals(ElBookView4.class.getName(), open.getComponent().getClassName());
        // A device bookmark reopens in ElBookView4 with index 3 and its URL in the "book" extra.
        assertEquals(3, open.getIntExtra("index", 0));
        assertEquals("file:///sdcard/wiring/cables.html", open.getStringExtra("book"));

        // An internet page under the same name: the old bookmark is replaced after a yes.
        marks = bookmarks("http://host.example/cables.html", "Cable sizes", 0);
        // The first yes confirms the add dialog and the second confirms replacing the bookmark of
        // the same name, so the count stays at one.
        yes();
        yes();
        list = marks.findViewById(R.id.hand_bookmark_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Internet", rowText(list, 0, R.id.name_location));
        list.performItemClick(null, 0, 0);
        open = shadowOf(marks).getNextStartedActivity();
        // An internet bookmark (location 0) reopens with index 2 instead of 3.
        assertEquals(2, open.getIntExtra("index", 0));
        assertEquals("http://host.example/cables.html", open.getStringExtra("book"));

        // A search result page opens in the browser.
        marks = bookmarks("http://search.example/?q=rcd", "RCD", 4);
        yes();
        list = marks.findViewById(R.id.hand_bookmark_list);
        // The search page is added as a second row after the existing one; its location 4 makes a
        // click open FindGoogle with the URL in url_adress.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        open = shadowOf(marks).getNextStartedActivity();
        assertEquals(FindGoogle.class.getName(), open.getComponent().getClassName());
        assertEquals("http://search.example/?q=rcd", open.getStringExtra("url_adress"));

        // Row 0 is deleted after confirmation, leaving only the search bookmark.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        yes();
        list = marks.findViewById(R.id.hand_bookmark_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("RCD", rowText(list, 0, R.id.name_bookmark));

        // The clear button empties the list after confirmation, shows the empty notice and hides
        // itself.
        marks.findViewById(R.id.title_delete).performClick();
        yes();
        assertEquals(0, ((ListView) marks.findViewById(R.id.hand_bookmark_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, marks.findViewById(R.id.bookmark_none).getVisibility());
        assertEquals(View.GONE, marks.findViewById(R.id.title_delete).getVisibility());
    }

    // S-bm: from the handbook's Bookmarks button the list opens without an add dialog; No in
    // the add dialog of a page leaves the screen.
    @Test
    public void bookmarksButtonOnlyListsAndNoLeaves() {
        ElBookStart start = Robolectric.buildActivity(ElBookStart.class).setup().get();
        // Counting the shown dialogs before and after setup proves that the bookmark screen opened
        // without extras adds no dialog.
        start.openBookmark(null);
        Intent intent = shadowOf(start).getNextStartedActivity();
        int dialogs = ShadowDialog.getShownDialogs().size();
        ElBookmark marks = Robolectric.buildActivity(ElBookmark.class, intent).setup().get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, marks.findViewById(R.id.bookmark_none).getVisibility());

        marks = bookmarks("http://host.example/a.html", "A", 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(marks.isFinishing());
    }

    // S-wiki: the topics show the words of their addresses; a topic opens the page in the browser.
    @Test
    public void wikipediaTopicOpensInBrowser() {
        WikiListView wiki = Robolectric.buildActivity(WikiListView.class).setup().get();
        ListView topics = wiki.findViewById(R.id.wiki_list);
        String[] links = wiki.getResources().getStringArray(R.array.wiki_link_array);
        // One row per entry of the wiki_link_array resource.
        assertEquals(links.length, topics.getAdapter().getCount());
        View row = topics.getAdapter().getView(3, null, topics);
        assertEquals("Voltage drop", ((TextView) row.findViewById(R.id.txtlink)).getText().toString());
        topics.performItemClick(row, 3, 3);
        Intent open = shadowOf(wiki).getNextStartedActivity();
        assertEquals(FindGoogle.class.getName(), open.getComponent().getClassName());
        // The clicked row's address is passed unchanged in wiki_link, and FindGoogle loads exactly
        // that URL.
        assertEquals(links[3], open.getStringExtra("wiki_link"));
        FindGoogle page = Robolectric.buildActivity(FindGoogle.class, open).setup().get();
        assertEquals(links[3], shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());

        // Offline, no page is opened; a message says why.
        ConnectivityManager net = (ConnectivityManager) wiki.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the same click starts no activity and shows a dialog with the
        // no_connect text.
        shadowOf(net).setActiveNetworkInfo(null);
        topics.performItemClick(row, 3, 3);
        assertEquals(null, shadowOf(wiki).getNextStartedActivity());
        assertEquals(wiki.getString(R.string.no_connect), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The context menu of a list row, as a long press builds it. */
    public static android.view.ContextMenu contextMenu(android.app.Activity screen, ListView list, int position) {
        // Uses the position as both position and id of the menu info, lets the screen fill a
        // ContextMenuBuilder, and attaches the info to every item so onContextItemSelected can
        // tell from getMenuInfo which row was pressed.
        View row = list.getAdapter().getView(position, null, list);
        android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(row, position, position);
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list, info);
        for (int i = 0; i < menu.size(); i++) {
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(menu.getItem(i), "setMenuInfo",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.view.ContextMenu.ContextMenuInfo.class, info));
        }
        return menu;
    }

    /**
     * Matches the name shown in each built row's TextView01 rather than the adapter item, so it
     * works for file lists whatever their adapter items are.
     */
    private static int fileRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(rowText(list, i, R.id.TextView01))) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Text of the most recently shown dialog's message view.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    // S-myfiles: the file browser copies a device file into My files and links another; My files
    // lists both and opens them; a long press removes the link or deletes the copy.
    @Test
    public void myFilesCopiesAndLinksDeviceFiles() throws Exception {
        // Three files in Download: an HTML page, a three-byte PNG and a .pdf file whose contents
        // are plain text.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Files.write(new File(download, "notes.html").toPath(), "<html><body>Notes</body></html>".getBytes("UTF-8"));
        Files.write(new File(download, "photo.png").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(download, "manual.pdf").toPath(), "not a pdf".getBytes("UTF-8"));
        Robolectric.buildActivity(ElBookStart.class).setup();

        // The controller is kept so stop().start() can later make My files reload its list.
        ActivityController<BookMyFiles> mine = Robolectric.buildActivity(BookMyFiles.class).setup();
        BookMyFiles files = mine.get();
        // The start hint shows while My files is empty.
        assertEquals(View.VISIBLE, files.findViewById(R.id.expl_txt_start).getVisibility());
        files.findViewById(R.id.explorer_button).performClick();
        Intent browse = shadowOf(files).getNextStartedActivity();
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, browse).setup().get();
        ListView list = chooser.findViewById(R.id.list_file);
        // Opening the Download row enters that folder, whose name becomes the bar title, and its
        // three files are listed.
        list.performItemClick(null, fileRow(list, "Download"), 0);
        assertEquals("Download", chooser.getSupportActionBar().getTitle().toString());
        assertEquals(3, list.getAdapter().getCount());

        // Copy: the service copies the file into My files; the bar goes when it reaches 100.
        chooser.onContextItemSelected(contextMenu(chooser, list, fileRow(list, "notes.html")).findItem(1));
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.progressBar).getVisibility());
        Intent copy = shadowOf(chooser).getNextStartedService();
        runService(buba.electric.mobileelectrician.fileexplorer.CopyService.class, copy);
        assertEquals(View.GONE, chooser.findViewById(R.id.progressBar).getVisibility());
        assertEquals("File copied to My files", ShadowToast.getTextOfLatestToast());
        // Link: the file stays where it is.
        chooser.onContextItemSelected(contextMenu(chooser, list, fileRow(list, "photo.png")).findItem(2));
        assertEquals(chooser.getString(R.string.link_yes), message());
        // A PDF the viewer can't read is refused.
        list.performItemClick(null, fileRow(list, "manual.pdf"), 0);
        // Clicking the .pdf file brings up pdf_book_not_read instead of opening it.
        assertEquals(chooser.getString(R.string.pdf_book_not_read), message());
        // Back climbs to the storage root, then leaves.
        chooser.onBackPressed();
        assertEquals(Environment.getExternalStorageDirectory().getName(), chooser.getSupportActionBar().getTitle().toString());
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());

        // Restarting My files lists both the copy and the link, and hides the start hint.
        mine.stop().start();
        list = files.findViewById(R.id.listother);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, files.findViewById(R.id.expl_txt_start).getVisibility());
        list.performItemClick(null, fileRow(list, "notes.html"), 0);
        Intent page = shadowOf(files).getNextStartedActivity();
        // The copied page opens in the reader with index 3002 and the path of the copy inside My
        // files.
        assertEquals(3002, page.getIntExtra("index", 0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "MobileElectrician/HandBook/My files/notes.html").getAbsolutePath(), page.getStringExtra("url_link"));
        list.performItemClick(null, fileRow(list, "photo.png"), 0);
        // The linked file opens from its original place, passed in the "path" extra.
        assertEquals(new File(download, "photo.png").getAbsolutePath(), shadowOf(files).getNextStartedActivity().getStringExtra("path"));

        // The link is removed first, then the copy deleted; the original PNG stays because only
        // the link pointed to it, and after a restart nothing is listed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, fileRow(list, "photo.png"), 0);
        yes();
        list.getOnItemLongClickListener().onItemLongClick(list, null, fileRow(list, "notes.html"), 0);
        yes();
        assertEquals(View.VISIBLE, files.findViewById(R.id.expl_txt_start).getVisibility());
        assertTrue(new File(download, "photo.png").exists());
        mine.stop().start();
        assertEquals(0, ((ListView) files.findViewById(R.id.listother)).getAdapter().getCount());
    }

    // S-hbdl: a book already installed says so; downloading it again asks first and then replaces
    // it. Offline, the handbook does not open the catalogue.
    @Test
    public void installedBookIsReplacedOnlyAfterAsking() throws Exception {
        // The book is installed before the catalogue loads, so its card reads Installed.
        install("wiring");
        StubServer.start();
        try {
            HandbookOnline online = Robolectric.buildActivity(HandbookOnline.class).setup().get();
            LinearLayout cards = online.findViewById(R.id.linear_en);
            waitFor(() -> cards.getChildCount() == 2);
            CardBook wiring = (CardBook) cards.getChildAt(1);
            assertEquals("Installed", wiring.loadButton.getText().toString());
            wiring.loadButton.performClick();
            // A click on an installed book starts no download until the dlg_book_replace question
            // is answered.
            assertEquals(null, shadowOf(online).getNextStartedService());
            assertEquals(online.getString(R.string.dlg_book_replace), message());
            yes();
            Intent download = shadowOf(online).getNextStartedService();
            // The download intent carries the book's title in fname and the wiring archive's URL
            // in fdpath.
            assertEquals("Home wiring basics", download.getStringExtra("fname"));
            assertTrue(download.getStringExtra("fdpath").endsWith("/handbook/loading/wiring.zip"));
        } finally {
            StubServer.stop();
        }

        ElBookStart start = Robolectric.buildActivity(ElBookStart.class).setup().get();
        ConnectivityManager net = (ConnectivityManager) start.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Offline, openOnline starts nothing and shows the no_connect message.
        shadowOf(net).setActiveNetworkInfo(null);
        start.openOnline(null);
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        assertEquals(start.getString(R.string.no_connect), message());
    }

    // S-myfiles: a linked file that went away while the list showed offers to drop the link.
    @Test
    public void vanishedLinkedFileOffersToDropTheLink() throws Exception {
        File doc = new File(Environment.getExternalStorageDirectory(), "Download/guide.html");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "<html/>".getBytes("UTF-8"));
        Robolectric.buildActivity(ElBookStart.class).setup();
        // A link entry with the file's path, shown name and path again is written straight to
        // BookmarkStore before My files opens, so the list starts with it.
        java.util.ArrayList<buba.electric.mobileelectrician.general.BookmarkEntry> links = new java.util.ArrayList<>();
        links.add(new buba.electric.mobileelectrician.general.BookmarkEntry(doc.getAbsolutePath(), "guide.html", doc.getAbsolutePath()));
        buba.electric.mobileelectrician.general.BookmarkStore.writeLinks(links);
        BookMyFiles files = Robolectric.buildActivity(BookMyFiles.class).setup().get();
        ListView list = files.findViewById(R.id.listother);
        assertEquals(1, list.getAdapter().getCount());
        // The file is deleted after the list was built, so the click starts nothing and asks
        // instead; yes removes both the row and the stored link.
        doc.delete();
        list.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(files).getNextStartedActivity());
        yes();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, buba.electric.mobileelectrician.general.BookmarkStore.readLinks().size());
    }
}
