/*
 * Checks the favorites store against Robolectric's application context. An empty store reports a
 * last position of -1, and three added rows raise it to 2. Deleting by a name that two rows share
 * removes only the earliest of them, and clearing leaves no rows.
 */
package buba.electric.mobileelectrician.favority;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteDatabaseTest {

    @Test
    public void addDeleteByNameAndClear() {
        FavoriteDatabase db = new FavoriteDatabase(RuntimeEnvironment.getApplication());
        assertEquals(-1, db.getLastPosition());
        db.addFavorite(new FavoriteEntry(0, "Motor current", 8, 0));
        db.addFavorite(new FavoriteEntry(1, "Voltage drop", 3, 3));
        db.addFavorite(new FavoriteEntry(2, "Motor current", 8, 1));
        assertEquals(2, db.getLastPosition());

        // Only the first row of that name goes.
        db.deleteByName("Motor current");
        // The rows come back in insertion order. The surviving "Motor current" row (calculation 1)
        // follows "Voltage drop", which shows that the earlier row with calculation 0 was the one
        // deleted.
        List<FavoriteEntry> all = db.getAll();
        assertEquals(2, all.size());
        assertEquals("Voltage drop", all.get(0).getName());
        assertEquals(3, all.get(0).getCategory());
        assertEquals(3, all.get(0).getCalculation());
        assertEquals(1, all.get(1).getCalculation());

        db.deleteAll();
        assertEquals(0, db.getAll().size());
        // Closes the database after the last use in this test.
        db.close();
    }
}
