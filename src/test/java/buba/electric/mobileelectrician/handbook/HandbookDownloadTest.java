/*
 * Exercises the online handbook's data path against a StubServer that is started once for the
 * class. One test reads the catalogue XML with a pull parser into BookInfo objects, binds them to
 * inflated CardBook views and checks each card's name, URL, size and title. The other runs
 * DownloadService in-process to install archives into the handbook folder under external storage.
 * That test also resumes an archive whose first bytes are already on disk, and checks the
 * broadcast the service sends last.
 */
package buba.electric.mobileelectrician.handbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandbookDownloadTest {

    /**
     * Base URL returned by StubServer.start; both tests build every request URL and expected value
     * from it.
     */
    private static String server;

    /**
     * Runs once before any test, so both tests share one server, and stopServer shuts it after the
     * last test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void catalogueEntriesBecomeBookCards() throws Exception {
        // book_file attributes by position, as the online handbook reads them
        List<BookInfo> books = new ArrayList<>();
        // The parser reads the catalogue straight from the server, decoded as UTF-8, and is walked
        // event by event until END_DOCUMENT.
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new URL(server + "/handbook/xml_file/handbook_android.xml").openStream(), "UTF-8");
        while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
            // Only book_file start tags make a book; the first five attributes go to BookInfo in
            // document order, so reordering them in the XML changes which field gets which value.
            if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("book_file")) {
                books.add(new BookInfo(xpp.getAttributeValue(0), xpp.getAttributeValue(1), xpp.getAttributeValue(2),
                        xpp.getAttributeValue(3), xpp.getAttributeValue(4)));
            }
            // Advancing here for every event, not only for matches, is what lets the loop reach
            // END_DOCUMENT.
            xpp.next();
        }
        // The catalogue holds two book entries: index 0 is the PDF book and index 1 the HTML book,
        // and later assertions rely on that order.
        assertEquals(2, books.size());

        // The card layout is inflated through a themed context so that theme attributes used by
        // the layout resolve; a null parent makes the CardBook itself the returned root.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        CardBook pdfCard = (CardBook) inflater.inflate(R.layout.list_online_card, null);
        pdfCard.bind(books.get(0));
        assertEquals("pdfMotors", pdfCard.getName());
        // A PDF book's card URL is the server's web viewer page with the PDF path passed as its
        // file parameter.
        assertEquals(server + "/web/viewer.html?file=/handbook/pdf_file/pdfMotors/pdfMotors.pdf", pdfCard.getUrl());
        // The card's total size is the packed size plus the unpacked size, compared with no
        // tolerance.
        assertEquals(books.get(0).getSizeMb() + books.get(0).getUnpackedSizeMb(), pdfCard.getAllSize(), 0);
        // sizes are bytes shown in the largest unit they exceed: about 1.2 KB here
        assertTrue(((TextView) pdfCard.findViewById(R.id.itemSize)).getText().toString().matches("1\\.\\d+ KB"));

        CardBook htmlCard = (CardBook) inflater.inflate(R.layout.list_online_card, null);
        htmlCard.bind(books.get(1));
        assertEquals("Home wiring basics", ((TextView) htmlCard.findViewById(R.id.itemTitle)).getText().toString());
        // An HTML book's URL stays a path relative to the handbook, with no server prefix.
        assertEquals("wiring/index.html", htmlCard.getUrl());
    }

    @Test
    public void downloadServiceInstallsAndResumesArchives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Handbook root with a trailing slash, because install appends book names and "temp/" to
        // it directly.
        String handbook = Environment.getExternalStorageDirectory() + "/MobileElectrician/HandBook/";

        install(handbook, "wiring");
        assertTrue(new File(handbook + "wiring/index.html").isFile());
        assertTrue(new File(handbook + "wiring/list.xml").isFile());
        // A completed install leaves the book's pages and list.xml and removes the downloaded
        // archive from temp.
        assertFalse(new File(handbook + "temp/wiring.zip").exists());

        // A broken download left part of the archive: the rest is fetched from there on.
        byte[] zip;
        // The whole archive is fetched directly from the server only to write its first bytes to
        // disk as an interrupted download.
        try (InputStream in = new URL(server + "/handbook/loading/pdfMotors.zip").openStream()) {
            zip = in.readAllBytes();
        }
        new File(handbook + "temp").mkdirs();
        try (FileOutputStream out = new FileOutputStream(handbook + "temp/pdfMotors.zip")) {
            // Exactly 300 bytes are left in the temp archive, so the service must request the rest
            // from byte 300 on for the unpacked PDF to come out whole.
            out.write(Arrays.copyOf(zip, 300));
        }
        install(handbook, "pdfMotors");
        // Comparing with the sample PDF's length shows the archive that was continued unpacked to
        // a complete file.
        assertEquals(new File("stubs/data/books/pdfMotors/pdfMotors.pdf").length(),
                new File(handbook + "pdfMotors/pdfMotors.pdf").length());

        // Robolectric records every broadcast the application sent; the last one must carry the
        // service's broadcastAction with a "who" value of 2.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(DownloadService.broadcastAction, last.getAction());
        assertEquals(2, last.getIntExtra("who", -1));
    }

    /**
     * Builds the intent the online screen would send, with operation 0, the book name, the archive
     * URL, the local temp archive path and the handbook root, then calls onHandleIntent on the
     * current thread so the files exist when it returns.
     */
    private void install(String handbook, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
        intent.putExtra("operation", 0);
        intent.putExtra("fname", name);
        intent.putExtra("fdpath", server + "/handbook/loading/" + name + ".zip");
        intent.putExtra("fzipname", handbook + "temp/" + name + ".zip");
        intent.putExtra("dirname", handbook);
        DownloadService service = Robolectric.buildIntentService(DownloadService.class, intent).create().get();
        service.onHandleIntent(intent);
    }
}
