/*
 * Tests NumberFormatter in four ways: its static rounding, the scaling of a value by a prefix
 * index, the choice of SI prefix when printing with a unit, and the horsepower figure it takes
 * from the default shared preferences. Robolectric supplies the application context that the
 * preference test writes into.
 */
package buba.electric.mobileelectrician.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberFormatterTest {

    @Test
    public void formatValueRoundsToDigitsAndDropsTrailingZeros() {
        // Values are rounded to the given digits and trailing zeros are dropped. 1234.5678 gives
        // 1234.57 at two digits and 1235 at zero digits, 2.50 prints as 2.5, and 3.0 loses its
        // decimal point.
        assertEquals("1234.57", NumberFormatter.formatValue(1234.5678, 2));
        assertEquals("2.5", NumberFormatter.formatValue(2.50, 3));
        assertEquals("3", NumberFormatter.formatValue(3.0, 2));
        assertEquals("1235", NumberFormatter.formatValue(1234.5678, 0));
    }

    @Test
    public void toBaseUnitScalesPicoToGiga() {
        NumberFormatter formatter = new NumberFormatter();
        // Each index step is a factor of a thousand: index 3 turns 5 into 0.005, index 0 into
        // 5e-12 and index 7 into 5e9, and index 8 lies past the scale and yields 0. Each tolerance
        // is scaled to the size of its expected value.
        assertEquals(0.005, formatter.toBaseUnit(5, 3), 1e-15);
        assertEquals(5e-12, formatter.toBaseUnit(5, 0), 1e-24);
        assertEquals(5e9, formatter.toBaseUnit(5, 7), 1e-3);
        assertEquals(0, formatter.toBaseUnit(5, 8), 0);
    }

    @Test
    public void formatWithUnitPicksThePrefix() {
        NumberFormatter formatter = new NumberFormatter();
        // In these cases the prefix is chosen so the printed number lies between 1 and 1000: 4700
        // becomes 4.7 k, 1e-7 becomes 100 n, and 12 needs no prefix.
        assertEquals("4.7 kΩ", formatter.formatWithUnit(4700, "Ω", 2));
        assertEquals("100 nF", formatter.formatWithUnit(1e-7, "F", 2));
        assertEquals("12 V", formatter.formatWithUnit(12, "V", 2));
    }

    @Test
    public void formatPartsReturnsTextUnitAndMultiplierCode() {
        NumberFormatter formatter = new NumberFormatter();
        // The third part is the same index toBaseUnit takes: 6 for M, 2 for µ and 4 for no prefix.
        assertArrayEquals(new String[]{"2.2", "MΩ", "6"}, formatter.formatParts(2.2e6, "Ω", 2));
        assertArrayEquals(new String[]{"330", "µF", "2"}, formatter.formatParts(330e-6, "F", 2));
        assertArrayEquals(new String[]{"5", "V", "4"}, formatter.formatParts(5, "V", 2));
    }

    @Test
    public void horsepowerFollowsThePreference() {
        assertEquals(746, new NumberFormatter().getHorsepowerWatts(), 0);
        // commit() writes synchronously, and a new formatter is built after it so the stored
        // choice is seen; without it the figure is 746 W.
        android.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance())
                .edit().putString("hp_preference", "cv").commit();
        assertEquals(735.49875, new NumberFormatter().getHorsepowerWatts(), 1e-9);
    }
}
