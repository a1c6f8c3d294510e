/*
 * Runs FindOfflineService's onHandleIntent directly on a handbook copied to external storage, then
 * reads the broadcasts it sends. Found pages arrive as broadcasts carrying the page path and a
 * highlighted snippet, followed by a final broadcast with end_find -1. A first broadcast with
 * end_find -2 means there is no book to search. Search options come from the shared preferences
 * named by search_save_name, which the test changes between searches.
 */
package buba.electric.mobileelectrician.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import buba.electric.mobileelectrician.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindOfflineServiceTest {

    @Test
    public void findsTheWordInInstalledBooksOfItsLanguage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The pages of stubs/data/books/wiring are copied into MobileElectrician/HandBook/wiring,
        // the folder the results point to.
        File book = new File(Environment.getExternalStorageDirectory(), "MobileElectrician/HandBook/wiring");
        book.mkdirs();
        for (File page : new File("stubs/data/books/wiring").listFiles()) {
            Files.copy(page.toPath(), new File(book, page.getName()).toPath());
        }

        // Extra spaces and upper case still match "voltage drop" in the page.
        List<Intent> found = search(app, "Voltage   DROP");
        // One found page plus the end marker.
        assertEquals(2, found.size());
        assertEquals(new File(book, "cables.html").getAbsolutePath(), found.get(0).getStringExtra("search_url"));
        String text = found.get(0).getStringExtra("search_text");
        // The snippet is HTML that opens with bold-italic tags.
        assertTrue(text.startsWith("<b><i>"));
        assertTrue(text.contains("The voltage drop along a cable"));
        assertEquals(-1, found.get(1).getIntExtra("end_find", 0));

        // Whole words only: "volt" is no word of the book.
        app.getSharedPreferences(app.getString(R.string.search_save_name), Context.MODE_PRIVATE)
                .edit().putBoolean("ch_word", true).commit();
        // With whole words on, "volt" matches no word of the page, so only the end marker arrives.
        assertEquals(1, search(app, "volt").size());

        // A text in another script, or a book left out in the settings: no book to search (-2).
        assertEquals(-2, search(app, "кабель").get(0).getIntExtra("end_find", 0));
        // Setting the book's folder name "wiring" to false in the same preferences leaves the book
        // out of the search.
        app.getSharedPreferences(app.getString(R.string.search_save_name), Context.MODE_PRIVATE)
                .edit().putBoolean("wiring", false).commit();
        assertEquals(-2, search(app, "cable").get(0).getIntExtra("end_find", 0));
    }

    private List<Intent> search(Application app, String text) {
        // The application shadow keeps every broadcast across searches, so only those sent after
        // this count are returned.
        int before = shadowOf(app).getBroadcastIntents().size();
        Intent intent = new Intent(app, FindOfflineService.class).putExtra("find_text", text);
        // The service is built through Robolectric so it has a context, and onHandleIntent then
        // runs synchronously on the test thread.
        FindOfflineService service = Robolectric.buildIntentService(FindOfflineService.class, intent).create().get();
        service.onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return new ArrayList<>(sent.subList(before, sent.size()));
    }
}
