/*
 * Checks that CalcSearchAdapter's filter keeps the entries whose name contains the query in any
 * letter case, in their input order, and that an empty query brings back every entry; the adapter
 * is built on Robolectric's application context.
 */
package buba.electric.mobileelectrician;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CalcSearchAdapterTest {

    @Test
    public void filterMatchesPartOfTheNameIgnoringCase() {
        ArrayList<CalcItem> items = new ArrayList<>();
        items.add(new CalcItem("Motor current", "Motors", 8, 0));
        items.add(new CalcItem("Voltage drop", "Wires", 3, 3));
        items.add(new CalcItem("Current density", "Ohm's law", 0, 5));
        CalcSearchAdapter adapter = new CalcSearchAdapter(RuntimeEnvironment.getApplication(), items);

        // "CURR" matches "Motor current" and "Current density" but not "Voltage drop", so two rows
        // remain: the first has category index 8 and the second has calculator index 5.
        adapter.filter("CURR");
        assertEquals(2, adapter.getCount());
        assertEquals(8, adapter.getEntry(0).getCatIndex());
        assertEquals(5, adapter.getEntry(1).getCalcIndex());

        adapter.filter("");
        assertEquals(3, adapter.getCount());
    }
}
