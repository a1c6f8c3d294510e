/*
 * Checks the calculator's history table on a Robolectric application context: entries come back
 * newest first, the table keeps at most 31 rows, and single and full deletes both work.
 */
package buba.electric.mobileelectrician.calculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    @Test
    public void savesNewestFirstKeepsThirtyOneAndDeletes() {
        HistoryDatabase db = new HistoryDatabase(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 35; i++)
            db.addEntry(new CalculatorEntry(0, i + "+1 =", String.valueOf(i + 1), "today"));
        ArrayList<CalculatorEntry> all = db.getAll();
        // The oldest rows give way once the table holds 31.
        assertEquals(31, all.size());
        assertEquals("35+1 =", all.get(0).getExpression());
        assertEquals("36", all.get(0).getResult());
        // 35 inserts against a limit of 31 drop the four oldest, 1+1 to 4+1, so the last row kept
        // is 5+1.
        assertEquals("5+1 =", all.get(30).getExpression());

        db.deleteById(all.get(0).getId());
        assertEquals("34+1 =", db.getAll().get(0).getExpression());
        db.clearAll();
        assertEquals(0, db.getAll().size());
        db.close();
    }
}
