/*
 * Checks the lookup tables of ResistorCodes. Label and multiplier arrays decode sample colour
 * codes, and drawable arrays give each colour's picture. Parallel arrays must keep equal lengths,
 * so that one index picks both a label and its image. The E-series arrays hold one decade in
 * rising order, and each coarser series takes every second value of the next finer one.
 */
package buba.electric.mobileelectrician.resistor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import buba.electric.mobileelectrician.R;

public class ResistorCodesTest {
    /**
     * JUnit builds the test class anew for each method, so each test reads the tables of its own
     * instance; all tables are plain fields.
     */
    private final ResistorCodes codes = new ResistorCodes();

    @Test
    public void bandsDecodeDigitsMultiplierAndTolerance() {
        // yellow, violet, red: 47 * 100 = 4700 ohm
        assertEquals(4700, Double.parseDouble(codes.digitLabels1To9[3] + codes.altDigitLabels0To9[7])
                * codes.multiplierValues[2], 0);
        // The tables start at different colours, so one colour has different indexes. Yellow is
        // index 3 in the brown-to-white drawables, matching digit 4 at index 3 of the 1-to-9
        // labels, but index 4 in a black-based table.
        assertEquals(R.drawable.band_yellow, codes.bandBrownToWhite[3]);
        assertEquals(R.drawable.violetline, codes.altLineBlackToWhite[7]);
        // brown, black, black, brown: 100 * 10 = 1000 ohm in the five-band code
        assertEquals(1000, Double.parseDouble(codes.altDigitLabels1To9[0] + codes.digitLabels0To9[0]
                + codes.altDigitLabels0To9[0]) * codes.multiplierValues[1], 0);
        // gold and silver multipliers
        assertEquals(0.1, codes.multiplierValues[10], 0);
        assertEquals(R.drawable.band_gold, codes.bandBlackToSilver[10]);
        assertEquals(0.01, codes.multiplierValues[11], 0);
        assertEquals(R.drawable.silverline, codes.lineBlackToSilver[11]);
        // tolerance: gold 5 %, silver 10 %, brown 1 %
        assertEquals("5", codes.toleranceLabels[6]);
        assertEquals(R.drawable.band_gold, codes.toleranceBands[6]);
        assertEquals("10", codes.toleranceLabels[7]);
        assertEquals(R.drawable.silverline, codes.toleranceLines[7]);
        assertEquals("1", codes.toleranceLabels[0]);
        assertEquals(R.drawable.band_brown, codes.toleranceBands[0]);
        // temperature coefficient: orange 15 ppm/K
        assertEquals("15 ppm/K", codes.tempCoefficientLabels[3]);
        assertEquals(R.drawable.band_orange6, codes.ppmBandBlackToGray[3]);
        assertEquals(R.drawable.orangeline, codes.lineBlackToGray[3]);
    }

    @Test
    public void bandTablesRunParallel() {
        // Each label or value table must be exactly as long as every drawable table read with it,
        // because one index selects an entry from each.
        assertEquals(codes.digitLabels1To9.length, codes.bandBrownToWhite.length);
        assertEquals(codes.digitLabels1To9.length, codes.lineBrownToWhite.length);
        assertEquals(codes.altDigitLabels1To9.length, codes.altBandBrownToWhite.length);
        assertEquals(codes.digitLabels0To9.length, codes.bandBlackToWhite.length);
        assertEquals(codes.altDigitLabels0To9.length, codes.altLineBlackToWhite.length);
        assertEquals(codes.multiplierValues.length, codes.bandBlackToSilver.length);
        assertEquals(codes.multiplierValues.length, codes.lineBlackToSilver.length);
        assertEquals(codes.toleranceLabels.length, codes.toleranceBands.length);
        assertEquals(codes.toleranceLabels.length, codes.toleranceLines.length);
        assertEquals(codes.multiplierBands.length, codes.multiplierLines.length);
        assertEquals(codes.tempCoefficientLabels.length, codes.ppmBandBlackToGray.length);
        assertEquals(codes.tempCoefficientLabels.length, codes.lineBlackToGray.length);
    }

    @Test
    public void eSeriesHoldOneDecadeAndNest() {
        // Series sizes double from 6 to 192. Each series must start at 0.1, rise strictly and stay
        // below 1, so it is one decade scaled into [0.1, 1).
        double[][] series = {codes.e6Values, codes.e12Values, codes.e24Values,
                codes.e48Values, codes.e96Values, codes.e192Values};
        int[] sizes = {6, 12, 24, 48, 96, 192};
        for (int s = 0; s < series.length; s++) {
            assertEquals(sizes[s], series[s].length);
            assertEquals(0.1, series[s][0], 0);
            for (int i = 1; i < series[s].length; i++) {
                assertTrue(series[s][i] > series[s][i - 1] && series[s][i] < 1);
            }
        }
        // each series takes every second value of the next finer one
        assertArrayEquals(codes.e6Values, everySecond(codes.e12Values), 0);
        assertArrayEquals(codes.e12Values, everySecond(codes.e24Values), 0);
        assertArrayEquals(codes.e48Values, everySecond(codes.e96Values), 0);
        assertArrayEquals(codes.e96Values, everySecond(codes.e192Values), 0);
        // E6 index 4 is 0.47, which gives the 4.7 kΩ the encoder tests expect.
        assertEquals(0.47, codes.e6Values[4], 0);
        // E96 index 67 is 0.499, which gives the 4.99 kΩ that the standard-value screen reports
        // for 5 kΩ.
        assertEquals(0.499, codes.e96Values[67], 0);
    }

    /**
     * Copies elements 0, 2, 4, … into an array half as long; for example, 12 values give 6. With
     * an odd length, integer division drops the last element.
     */
    private static double[] everySecond(double[] values) {
        double[] half = new double[values.length / 2];
        for (int i = 0; i < half.length; i++) half[i] = values[2 * i];
        return half;
    }
}
