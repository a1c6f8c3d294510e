/*
 * Tests WireTable's lookups: rounding a section up to the next listed value, grouping factors
 * chosen by conductor count, the search for the smallest section that still carries the load after
 * derating, and lookups that match one array's index to another's. Plain JUnit is enough because
 * no Android class is touched.
 */
package buba.electric.mobileelectrician.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WireTableTest {
    private final WireTable table = new WireTable();

    @Test
    public void roundUpsTakeTheFirstRatingNotBelow() {
        // A value already in the table is kept, and a value past the last entry gives 0 instead of
        // a section.
        assertEquals(20, table.roundUpSection(17), 0);
        assertEquals(20, table.roundUpSection(20), 0);
        assertEquals(0, table.roundUpSection(5000), 0);
        assertEquals(20, table.roundUpStandard(17), 0);
    }

    @Test
    public void groupingFactorsFollowTheConductorCount() {
        assertEquals(1.0, table.getProximityFactor(4), 0);
        assertEquals(0.68, table.getProximityFactor(6), 0);
        assertEquals(0.63, table.getProximityFactor(9), 0);
        assertEquals(0.6, table.getProximityFactor(10), 0);
        assertEquals(0.5, table.getCorrectionFactor(20), 0);
        assertEquals(0.35, table.getCorrectionFactor(41), 0);
        assertEquals(0.7, table.getBundlingFactor(24), 0);
        assertEquals(0.5, table.getBundlingFactor(43), 0);
    }

    @Test
    public void smallestSectionCoversTheDeratedLoad() {
        double[] sections = {1.5, 2.5, 4, 6};
        double[] ratings = {19, 25, 35, 42};
        // With factor 0.8 the ratings derate to 15.2, 20, 28 and 33.6, and the first to reach the
        // 26 passed last is 28, for section 4 with one run in slot 1. For 60 no single section is
        // enough, so every slot is 0 unless parallel runs are allowed; then two runs of 6 give
        // 67.2.
        assertArrayEquals(new double[]{4, 1, 40, 28}, table.findSmallestSection(sections, ratings, 20, 0.8, false, 26), 1e-9);
        assertArrayEquals(new double[]{0, 0, 0, 0}, table.findSmallestSection(sections, ratings, 20, 0.8, false, 60), 0);
        assertEquals(2, table.findSmallestSection(sections, ratings, 20, 0.8, true, 60)[1], 0);
    }

    @Test
    public void lookupsMatchKeyToValue() {
        double[] keys = {1.5, 2.5, 4};
        // 2.5 sits at index 1, so lookupParallel returns index 1 of the second array, 25. 7
        // matches nothing in the three-entry array and yields 0.
        assertEquals(1, table.indexOfValue(keys, 2.5));
        assertEquals(0, table.getOrZero(keys, 7), 0);
        assertEquals(25, table.lookupParallel(keys, new double[]{19, 25, 35}, 2.5), 0);
    }
}
