/*
 * Checks that each list of conduit or wire sizes in `CableTables` has as many entries as the value
 * arrays paired with it. It also spot-checks the first and last entries against values the NEC
 * screen tests rely on.
 */
package buba.electric.mobileelectrician.nec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CableTablesTest {
    private final CableTables tables = new CableTables();

    @Test
    public void conduitSizesLineUpWithTheirAreas() {
        // Each `sizes` entry is paired by position with the `areas` entry in the next literal, so
        // both literals must list the sets in the same order.
        String[][] sizes = {tables.sizesSet10A, tables.sizesSet6A, tables.sizesSet11A, tables.sizesSet10B,
                tables.sizesSet7A, tables.sizesSet7B, tables.sizesSet11B, tables.sizesSet12A,
                tables.sizesSet12B, tables.sizesSet12C, tables.sizesSet10C, tables.sizesSet6B};
        double[][] areas = {tables.pricesSet10A, tables.pricesSet6A, tables.pricesSet11A, tables.pricesSet10B,
                tables.pricesSet7A, tables.pricesSet7B, tables.pricesSet11B, tables.pricesSet12A,
                tables.pricesSet12B, tables.pricesSet12C, tables.pricesSet10C, tables.pricesSet6B};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i].length, areas[i].length);
        }
        assertEquals("1/2", tables.sizesSet10A[0]);
        // A delta of 0 demands an exact match; 196 is the 1/2'' area that `NecJobTest` uses for
        // conduit fill.
        assertEquals(196, tables.pricesSet10A[0], 0);
        assertEquals("2", tables.sizesSet6B[0]);
        assertEquals(2498, tables.pricesSet6B[0], 0);
    }

    @Test
    public void wireAreasLineUpWithTheSizeLists() {
        assertEquals(tables.awgSizesSet24.length, tables.resistancesSet24.length);
        assertEquals(tables.awgSizesSet28.length, tables.ratingsSet28A.length);
        assertEquals(tables.awgSizesSet28.length, tables.ratingsSet28B.length);
        assertEquals(tables.awgSizesSet28.length, tables.ratingsSet28C.length);
        // Compares only the first `awgSizesSet24.length` names, so `awgSizesSet28` must start with
        // the same sizes in the same order.
        for (int i = 0; i < tables.awgSizesSet24.length; i++) {
            assertEquals(tables.awgSizesSet24[i], tables.awgSizesSet28[i]);
        }
        assertEquals("12 AWG", tables.awgSizesSet24[1]);
        // 8.581 is the figure `NecJobTest` uses per 12 AWG THHN conductor in conduit fill.
        assertEquals(8.581, tables.resistancesSet24[1], 0);
        assertEquals("2000 kcmil", tables.awgSizesSet28[27]);
        // Index 27 is the last size checked, so `awgSizesSet28` and the `ratingsSet28` arrays hold
        // at least 28 entries.
        assertEquals(2175, tables.ratingsSet28C[27], 0);
    }
}
