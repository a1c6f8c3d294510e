/*
 * Checks that bookmark links written by the store read back in order, with their path, name and
 * size. It also checks that pruning drops each link whose document no longer exists, together with
 * that document's page and bookmark files in the store's folder. The test builds the layout
 * itself: documents sit in the parent of the store's temp folder, and the helper files are named
 * after the document without its extension, plus "_page.xml" or "_bookmark.xml".
 */
package buba.electric.mobileelectrician.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {

    @Test
    public void linksAreSavedReadAndMissingDocumentsRemoved() throws Exception {
        // The store fixes its folder when the class loads; each test has its own external storage.
        File temp = new File((String) ReflectionHelpers.getStaticField(BookmarkStore.class, "tempDirPath"));
        // The folder must exist first, or createNewFile below fails.
        temp.mkdirs();
        File book = new File(temp.getParentFile(), "Manual.pdf");
        assertTrue(book.createNewFile());
        // "Old.pdf" is never created, so its link stands for a document that has gone missing.
        File gone = new File(temp.getParentFile(), "Old.pdf");
        File gonePage = new File(temp, "Old_page.xml");
        File goneBookmark = new File(temp, "Old_bookmark.xml");
        assertTrue(gonePage.createNewFile());
        assertTrue(goneBookmark.createNewFile());

        ArrayList<BookmarkEntry> links = new ArrayList<>();
        links.add(new BookmarkEntry(book.getAbsolutePath(), "Manual.pdf", "1 MB"));
        links.add(new BookmarkEntry(gone.getAbsolutePath(), "Old.pdf", "2 MB"));
        BookmarkStore.writeLinks(links);

        ArrayList<BookmarkEntry> read = BookmarkStore.readLinks();
        assertEquals(2, read.size());
        assertEquals(gone.getAbsolutePath(), read.get(1).getPath());
        assertEquals("Old.pdf", read.get(1).getName());
        assertEquals("2 MB", read.get(1).getSize());

        // Manual.pdf exists on disk, so it should be the only link left, and both helper files for
        // "Old" should be deleted with its link.
        BookmarkStore.removeMissingLinks();
        read = BookmarkStore.readLinks();
        assertEquals(1, read.size());
        assertEquals("Manual.pdf", read.get(0).getName());
        assertFalse(gonePage.exists());
        assertFalse(goneBookmark.exists());
    }
}
