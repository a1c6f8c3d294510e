/*
 * Drives the PDF book viewer end to end under Robolectric. A book named pdfMotors is installed
 * into mounted storage and opened from the ElBookStart list. The MyPdfActivity it starts is then
 * exercised: pager, contents menu, go-to dialog, bookmarks and screenshot. Three shadows stand in
 * for PdfRenderer, its pages and the descriptor's close, so the page count comes from the file's
 * own text while the screen's logic runs unchanged. Storage is mounted before each test and
 * removed once after the class, so files a screen writes, such as bookmark.xml or the remembered
 * page, are read back within the same test.
 */
package buba.electric.mobileelectrician.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.handbook.ElBookStart;
import buba.electric.mobileelectrician.handbook.HandbookJobTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric has no PDF engine. PdfEngine stands in for it: it opens a file that starts as a PDF
 * does, reads the page count from its page tree and draws nothing; other files it refuses as the
 * engine does. The screen's own work around the pages runs as it is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfJobTest.PdfEngine.class, PdfJobTest.PdfEnginePage.class, PdfJobTest.PdfFile.class})
public class PdfJobTest {

    // Bound to PdfRenderer by @Implements and listed in @Config, so each renderer the screen
    // creates in these tests runs these methods instead of a native engine.
    @Implements(PdfRenderer.class)
    public static class PdfEngine {
        /**
         * Set once by the constructor from the file's page tree and returned unchanged by
         * getPageCount.
         */
        private int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // The shadowed descriptor keeps the File it was opened from in a field named origFile,
            // which gives the path without touching a real file descriptor.
            File file = ReflectionHelpers.getField(Shadow.extract(input), "origFile");
            // ISO-8859-1 maps every byte to one char, so binary PDF content decodes without errors
            // and the regex sees the bytes as written.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            // The lazy .*? takes the first "/Count n" after "/Type /Pages". For example, "/Type
            // /Pages /Count 2" gives 2, the two pages the first test expects. Without DOTALL the
            // dot does not cross line breaks, so both parts must sit on one line.
            Matcher count = Pattern.compile("/Type /Pages .*?/Count (\\d+)").matcher(text);
            // Either a missing %PDF- header or a missing count raises IOException. This is the
            // refusal that brokenPdfIsRefused triggers with its plain-text file.
            if (!text.startsWith("%PDF-") || !count.find()) {
                throw new IOException("file not in PDF format or corrupted");
            }
            pages = Integer.parseInt(count.group(1));
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Shadow.newInstance creates a real Page through the named constructor signature,
            // which PdfEnginePage replaces with an empty body, so the null renderer is never used.
            return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{null, index});
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PdfEnginePage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            // Every page reports the same 612 × 792 size, the US Letter page in PDF points.
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        /**
         * Drawing is skipped, so the bitmap keeps whatever it held. The screenshot test only
         * checks that the PNG file is not empty.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }

    /** Closes the opened file itself: the framework's close reaches into java.io, which the test JVM keeps closed. */
    @Implements(ParcelFileDescriptor.class)
    public static class PdfFile extends ShadowParcelFileDescriptor {
        @Implementation
        @Override
        protected void close() throws IOException {
            // The base shadow holds the opened file in a field named "file"; the null check skips
            // descriptors that have none.
            RandomAccessFile file = ReflectionHelpers.getField(this, "file");
            if (file != null) file.close();
        }
    }

    @Before
    public void storage() throws Exception {
        // Mounted before each test so that installing and saving write to external storage.
        HandbookJobTest.mountStorage();
    }

    @AfterClass
    public static void removeStorage() throws Exception {
        HandbookJobTest.removeStorage();
    }

    // Confirms the newest AlertDialog through its positive button, then idles the main looper so
    // the work the click posts has finished before the next assertion.
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Installs the book, builds the book list and clicks each row titled "Motor starting (PDF)".
    // It then asserts that the started intent targets MyPdfActivity and builds that activity with
    // the intent. If no row matches, nothing starts and reading the component from the null intent
    // throws.
    private static ActivityController<MyPdfActivity> openPdfBook() throws Exception {
        HandbookJobTest.install("pdfMotors");
        ElBookStart start = Robolectric.buildActivity(ElBookStart.class).setup().get();
        ListView books = start.findViewById(R.id.hand_list);
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            if ("Motor starting (PDF)".equals(books.getAdapter().getItem(i))) books.performItemClick(null, i, i);
        }
        Intent open = shadowOf(start).getNextStartedActivity();
        assertEquals(MyPdfActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(MyPdfActivity.class, open).setup();
    }

    private static String title(MyPdfActivity pdf) {
        // The title reads " current / total" with one-based pages, e.g. " 1 / 2".
        return pdf.getSupportActionBar().getTitle().toString();
    }

    // S-pdf: a PDF book opens at its first page; the contents menu and go-to page move through it;
    // the page reached is kept for the next visit.
    @Test
    public void pdfBookOpensAndMovesThroughPages() throws Exception {
        ActivityController<MyPdfActivity> controller = openPdfBook();
        MyPdfActivity pdf = controller.get();
        ViewPager pager = pdf.findViewById(R.id.pager);
        assertEquals(" 1 / 2", title(pdf));
        assertEquals(2, pager.getAdapter().getCount());

        // The contents adapter is not in place as soon as the screen is set up, so the test polls
        // until it exists.
        HandbookJobTest.waitFor(() -> ((ExpandableListView) pdfMenu(pdf)).getExpandableListAdapter() != null);
        ExpandableListView contents = (ExpandableListView) pdfMenu(pdf);
        assertEquals(2, contents.getExpandableListAdapter().getGroupCount());
        // Group 1 is the second top-level entry and child 0 its first sub-entry.
        View starting = contents.getExpandableListAdapter().getGroupView(1, false, null, contents);
        assertEquals("Reduced-voltage starting", ((TextView) starting.findViewById(R.id.textGroup)).getText().toString());
        View starDelta = contents.getExpandableListAdapter().getChildView(1, 0, true, null, contents);
        assertEquals("Star-delta starting", ((TextView) starDelta.findViewById(R.id.textChild)).getText().toString());
        pdf.findViewById(R.id.button_menu).performClick();
        contents.expandGroup(1);
        ShadowLooper.idleMainLooper();
        // With group 0 collapsed and group 1 expanded, flat position 2 is group 1's first child.
        // Clicking it moves the pager to index 1, shown as " 2 / 2".
        contents.performItemClick(starDelta, 2, contents.getExpandableListAdapter().getChildId(1, 0));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(" 2 / 2", title(pdf));

        shadowOf(pdf).clickMenuItem(R.id.menu_go);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.hand_bookmark_name)).setText("1");
        yes();
        assertEquals(0, pager.getCurrentItem());
        // The end item jumps to the last page, index 1 of 2.
        shadowOf(pdf).clickMenuItem(R.id.menu_end);
        assertEquals(1, pager.getCurrentItem());

        // The screenshot item saves the page shown as PNG and opens the viewer on it.
        shadowOf(pdf).clickMenuItem(R.id.action_screenshots);
        Intent shot = shadowOf(pdf).getNextStartedActivity();
        // The name uses the one-based page, so index 1 becomes Page_2.png in the handbook's
        // temp_screenshots folder. The path reaches the viewer as the "path" extra.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "MobileElectrician/HandBook/temp_screenshots/Page_2.png").getAbsolutePath(), shot.getStringExtra("path"));
        assertTrue(new File(shot.getStringExtra("path")).length() > 0);

        // Pausing, stopping and destroying gives the screen its chance to store the page.
        // Reopening then starts at index 1, not 0.
        controller.pause().stop().destroy();
        MyPdfActivity again = openPdfBook().get();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    private static View pdfMenu(MyPdfActivity pdf) {
        // pdfMenuView is private and read by reflection; its elvMain child is the contents list.
        return ((View) ReflectionHelpers.getField(pdf, "pdfMenuView")).findViewById(R.id.elvMain);
    }

    // S-pdf: a page bookmark is saved under the name given and leads back to its page; a long
    // press deletes it.
    @Test
    public void pageBookmarksLeadBackToTheirPage() throws Exception {
        MyPdfActivity pdf = openPdfBook().get();
        ViewPager pager = pdf.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        shadowOf(pdf).clickMenuItem(R.id.action_bookmark);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.hand_bookmark_name);
        // The name field is prefilled with the pdf_page_name string and the one-based number, " 2"
        // for index 1.
        assertEquals(pdf.getString(R.string.pdf_page_name) + " 2", name.getText().toString());
        name.setText("Star-delta");
        yes();
        // Confirming writes bookmark.xml into the book's folder, and the raw file is searched for
        // the given name.
        assertTrue(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "MobileElectrician/HandBook/pdfMotors/bookmark.xml").toPath()), "UTF-8").contains("Star-delta"));

        pager.setCurrentItem(0);
        shadowOf(pdf).clickMenuItem(R.id.menu_bookmark);
        // bookmarkView is private and read by reflection; its list holds the saved marks.
        ListView marks = ((View) ReflectionHelpers.getField(pdf, "bookmarkView")).findViewById(R.id.pdf_bookmark_list);
        assertEquals(1, marks.getAdapter().getCount());
        // From page index 0, clicking the only mark returns to index 1.
        marks.performItemClick(null, 0, 0);
        assertEquals(1, pager.getCurrentItem());

        // The long-click listener is called directly, and the confirmation that follows is
        // accepted by yes().
        marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
        yes();
        assertEquals(0, marks.getAdapter().getCount());
        // A fresh screen must also show no marks, so the deletion has to reach the stored file and
        // not only the adapter.
        MyPdfActivity again = openPdfBook().get();
        shadowOf(again).clickMenuItem(R.id.menu_bookmark);
        assertEquals(0, ((ListView) ((View) ReflectionHelpers.getField(again, "bookmarkView")).findViewById(R.id.pdf_bookmark_list)).getAdapter().getCount());
    }

    // S-pdf: a file that is no PDF is refused with a message, and no viewer opens.
    @Test
    public void brokenPdfIsRefused() throws Exception {
        File book = HandbookJobTest.install("pdfMotors");
        // Replaces the installed PDF with plain text, so PdfEngine's header check throws.
        Files.write(new File(book, "pdfMotors.pdf").toPath(), "not a pdf".getBytes("UTF-8"));
        ElBookStart start = Robolectric.buildActivity(ElBookStart.class).setup().get();
        ListView books = start.findViewById(R.id.hand_list);
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            if ("Motor starting (PDF)".equals(books.getAdapter().getItem(i))) books.performItemClick(null, i, i);
        }
        // No viewer starts; the list screen instead shows a dialog with the pdf_book_not_read
        // message.
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        assertEquals(start.getString(R.string.pdf_book_not_read),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
