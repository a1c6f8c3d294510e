/*
 * Uses HistoryDatabase as a store of search visits. addEntry writes each item's word, page title,
 * URL, date text and id string; getAll reads them back in the order they were added. deleteEntry
 * removes one row by the id addEntry returned, and clearAll removes every row.
 */
package buba.electric.mobileelectrician.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    @Test
    public void addReadDeleteAndClear() {
        HistoryDatabase db = new HistoryDatabase(RuntimeEnvironment.getApplication());
        db.addEntry(new HistoryItem(0, "breaker", "Circuit breakers", "wiring/protection.html", "1 Jan", "1002"));
        long id = db.addEntry(new HistoryItem(1, "cable", "Cables", "/sdcard/HandBook/wiring/cables.html", "2 Jan", "2002"));
        db.addEntry(new HistoryItem(2, "ohm", "Ohm's law", "omlaw0", "3 Jan", "5000"));
        // After three entries getLastPosition is 2. That is both the last item's position argument
        // and its zero-based index.
        assertEquals(2, db.getLastPosition());

        // The id returned for the second entry removes only that row, leaving breaker and ohm.
        db.deleteEntry(id);
        List<HistoryItem> all = db.getAll();
        assertEquals(2, all.size());
        assertEquals("breaker", all.get(0).getWord());
        assertEquals("Circuit breakers", all.get(0).getPage());
        assertEquals("wiring/protection.html", all.get(0).getUrl());
        assertEquals("1 Jan", all.get(0).getData());
        assertEquals("1002", all.get(0).getIdOff());
        // The URL column holds a relative page path, an absolute file path or a bare help name
        // such as omlaw0, all as text.
        assertEquals("omlaw0", all.get(1).getUrl());

        db.clearAll();
        assertEquals(0, db.getAll().size());
        db.close();
    }
}
