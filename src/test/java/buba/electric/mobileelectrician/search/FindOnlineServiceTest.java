/*
 * Runs FindOnlineService's onHandleIntent on the test thread against StubServer, which is started
 * once for the class, and reads the results from the broadcasts sent. Results carry page paths
 * relative to a book, such as wiring/index.html, followed by an end broadcast with end_find -1.
 * Books are chosen in the shared preferences named by find_save_name, a different store from the
 * offline search's search_save_name.
 */
package buba.electric.mobileelectrician.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.handbook.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindOnlineServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void findsTheWordInTheChosenOnlineBooks() {
        Application app = RuntimeEnvironment.getApplication();
        // The double space still matches; two pages are found, then the end marker.
        List<Intent> found = search(app, "circuit  breaker");
        assertEquals(3, found.size());
        assertEquals("wiring/index.html", found.get(0).getStringExtra("search_url"));
        assertEquals("wiring/protection.html", found.get(1).getStringExtra("search_url"));
        assertTrue(found.get(1).getStringExtra("search_text").contains("A circuit breaker protects"));
        assertEquals(-1, found.get(2).getIntExtra("end_find", 0));

        // A book left out in the search settings is not searched.
        app.getSharedPreferences(app.getString(R.string.find_save_name), Context.MODE_PRIVATE)
                .edit().putBoolean("wiring", false).commit();
        // With wiring unticked, only the end marker arrives.
        found = search(app, "breaker");
        assertEquals(1, found.size());
        assertEquals(-1, found.get(0).getIntExtra("end_find", 0));
    }

    private List<Intent> search(Application app, String text) {
        // The application shadow keeps every broadcast, so only those sent after this count belong
        // to this search.
        int before = shadowOf(app).getBroadcastIntents().size();
        Intent intent = new Intent(app, FindOnlineService.class).putExtra("find_text", text);
        FindOnlineService service = Robolectric.buildIntentService(FindOnlineService.class, intent).create().get();
        service.onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return new ArrayList<>(sent.subList(before, sent.size()));
    }
}
