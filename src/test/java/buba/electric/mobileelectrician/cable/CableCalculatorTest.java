package buba.electric.mobileelectrician.cable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CableCalculatorTest {
    private final CableCalculator table = new CableCalculator();

    @Test
    public void ratingTablesFollowTheirSectionLists() {
        // every material, method and insulation has one rating per listed section
        for (int mat = 0; mat < 2; mat++) {
            for (int who = 0; who < 10; who++) {
                for (int isol = 0; isol < (who == 6 ? 6 : 4); isol++) {
                    assertEquals(table.getBaseValues(mat, who).length, table.getRatingTable(mat, who, isol).length);
                }
            }
        }
        // copper, A1, PVC with 2 loaded conductors, 2.5 mm²
        assertEquals(19.5, table.getRatingForValue(0, 0, 1, 2.5), 0);
        // copper, F, PVC with 2 loaded conductors, 25 mm² (first busbar section)
        assertEquals(131, table.getRatingForValue(0, 6, 1, 25), 0);
        // aluminium, D2, PVC with 3 loaded conductors, 16 mm² (first section of that list)
        assertEquals(53, table.getRatingForValue(1, 9, 0, 16), 0);
        // a section missing from the list gives 0
        assertEquals(0, table.getRatingForValue(1, 9, 0, 2.5), 0);
    }

    @Test
    public void correctionFactorsByTemperatureGroupingAndSoil() {
        // air: 40 °C is position 7, PVC (isolation 0, 1 and 4) and XLPE differ
        assertEquals(0.87, table.getAmbientCorrection(0, 0, 7), 0);
        assertEquals(0.91, table.getAmbientCorrection(0, 2, 7), 0);
        assertEquals(0.5, table.getAmbientCorrection(6, 4, 11), 0);
        // ground: 30 °C PVC and 80 °C XLPE
        assertEquals(0.89, table.getAmbientCorrection(9, 1, 5), 0);
        assertEquals(0.38, table.getAmbientCorrection(7, 3, 15), 0);
        // grouping in air by count position, in the ground by type and clearance
        assertEquals(0.7, table.getCorrectionFactor(2), 0);
        assertEquals(0.85, table.getDerateFactor(7, 1, 0), 0);
        assertEquals(0.8, table.getDerateFactor(8, 1, 0), 0);
        assertEquals(0.66, table.getDerateFactor(9, 11, 4), 0);
        assertEquals(1.0, table.getDerateFactor(9, 0, 3), 0);
        // soil thermal resistivity 0.5 K·m/W: direct in the ground and in ducts
        assertEquals(1.88, table.getGroupingFactor(9, 1), 0);
        assertEquals(1.28, table.getGroupingFactor(7, 1), 0);
    }

    @Test
    public void selectsSmallestSectionAndParallelRuns() {
        double[] sections = table.getBaseValues(0, 0);
        double[] ratings = table.getRatingTable(0, 0, 1);
        assertArrayEquals(new double[]{70, 1, 20.8, 120.8}, table.selectSection(sections, ratings, 100, 0.8, 100), 1e-9);
        // 800 A: no single or double run fits (367 A at most), three runs of 185 mm² do
        assertEquals(185, table.selectSection(sections, ratings, 800, 1, 800)[0], 0);
        assertEquals(3, table.selectSection(sections, ratings, 800, 1, 800)[1], 0);
        assertArrayEquals(new double[]{0, 0, 0, 0}, table.selectSection(sections, ratings, 2000, 1, 2000), 0);
    }

    @Test
    public void breakerRatingRoundsUp() {
        assertEquals(20, table.roundUpToBreaker(17), 0);
        assertEquals(20, table.roundUpToBreaker(20), 0);
        assertEquals(630, table.roundUpToBreaker(501), 0);
        assertEquals(0, table.roundUpToBreaker(6001), 0);
    }

    @Test
    public void conductorTemperatureRisesWithSquareOfLoad() {
        // reference ambient (position 0): at the rated 19.5 A a PVC conductor reaches 70 °C
        assertEquals(70, table.calculateTemperature("", 2.5, 19.5, 0, 0, 1, 0, 1.0), 1e-9);
        // 40 °C air and half the rating: 40 + 0.25 * 40
        assertEquals(50, table.calculateTemperature("40 °C", 2.5, 9.75, 7, 0, 1, 0, 1.0), 1e-9);
        // XLPE in the ground at its rating (23 A): 20 + 70
        assertEquals(90, table.calculateTemperature("", 1.5, 23, 0, 9, 2, 0, 1.0), 1e-9);
    }
}
