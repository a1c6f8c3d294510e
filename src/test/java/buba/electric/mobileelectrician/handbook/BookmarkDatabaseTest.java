/*
 * Checks BookmarkDatabase's add, update, delete-by-title and clear operations against a database
 * built on the Robolectric application context, reading the rows back through getBookmarks after
 * each change.
 */
package buba.electric.mobileelectrician.handbook;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDatabaseTest {

    @Test
    public void addUpdateDeleteByTitleAndClear() {
        BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
        // Two of the three rows share the title "Cables" but differ in URL and location, so the
        // later title-based delete has a duplicate to choose between.
        db.addBookmark(new BookmarkItem(1, "Cables", "http://host/handbook/wiring/cables.html", "Internet"));
        db.addBookmark(new BookmarkItem(2, "Notes", "file:///sdcard/notes.html", "Device"));
        db.addBookmark(new BookmarkItem(3, "Cables", "file:///sdcard/cables.html", "Device"));
        assertEquals(2, db.countBookmarks());

        List<BookmarkItem> all = db.getBookmarks();
        // Index 1 of getBookmarks is the second row added ("Notes"); the update keeps its id and
        // replaces title, URL and location together.
        db.updateBookmark(new BookmarkItem(all.get(1).getId(), "My notes", "file:///sdcard/notes2.html", "Device"));
        // Deleting by title removes only the first row of that title.
        db.deleteByUrl("Cables");
        // After the update and the delete, the first remaining row is the updated one and the
        // second is the device copy of "Cables", so the list keeps insertion order.
        all = db.getBookmarks();
        assertEquals(2, all.size());
        assertEquals("My notes", all.get(0).getTitle());
        assertEquals("file:///sdcard/notes2.html", all.get(0).getUrl());
        assertEquals("Device", all.get(0).getLocation());
        assertEquals("file:///sdcard/cables.html", all.get(1).getUrl());

        // deleteAll leaves an empty list rather than failing, and close releases the database at
        // the end of the test.
        db.deleteAll();
        assertEquals(0, db.getBookmarks().size());
        db.close();
    }
}
