/*
 * Searches the app's help pages with PageSearcher and identifies results by title, which is the
 * page name, such as handbook1. One searcher is reused to show that results do not carry over. The
 * whole-word option in the search_save_name preferences takes effect on the next call after it
 * changes.
 */
package buba.electric.mobileelectrician.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import buba.electric.mobileelectrician.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageSearcherTest {

    @Test
    public void findsTheWordInTheHelpPages() {
        Application app = RuntimeEnvironment.getApplication();
        PageSearcher searcher = new PageSearcher(app);

        // The query is a folder path, which matches the handbook help page's sentence about that
        // folder.
        List<PageSearcher.SearchResult> results = searcher.search("MobileElectrician/HandBook");
        PageSearcher.SearchResult handbook = null;
        for (PageSearcher.SearchResult r : results) {
            if (r.getTitle().equals("handbook1")) handbook = r;
        }
        assertTrue(handbook.getText().startsWith("<b><i> Handbook"));
        assertTrue(handbook.getText().contains("folder MobileElectrician/HandBook on the device"));

        // Each search starts afresh.
        assertEquals(0, searcher.search("qqxxzz").size());

        // "handboo" matches inside "handbook" until the whole-word option is set.
        assertTrue(titles(searcher.search("handboo")).contains("handbook1"));
        app.getSharedPreferences(app.getString(R.string.search_save_name), Context.MODE_PRIVATE)
                .edit().putBoolean("ch_word", true).commit();
        assertFalse(titles(searcher.search("handboo")).contains("handbook1"));
    }

    private List<String> titles(List<PageSearcher.SearchResult> results) {
        List<String> titles = new ArrayList<>();
        for (PageSearcher.SearchResult r : results) {
            titles.add(r.getTitle());
        }
        return titles;
    }
}
