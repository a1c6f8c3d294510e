/*
 * Holds many parallel lookup tables and the methods that pick and read them. The tables are
 * numeric key columns, numeric value columns and string label columns, paired by index. Integer
 * selectors choose a pair of arrays: getSectionsByType with getRatedCurrents, getSectionTable with
 * getMaxCurrentTable, and getCurrentTable with getRatedCurrentTable. A value is then found either
 * by exact match through lookupParallel or lookupParallelAlt, or by scanning an ascending list for
 * the first entry that is large enough. calcConductorTemp, calcSupplyResult and calcTempDerating
 * chain a table choice, a lookup and a formula that scales a temperature rise by the square of a
 * current ratio. Every method only reads the fields, so calls may come in any order.
 */
package buba.electric.mobileelectrician.general;

public class WireTable {

    /**
     * Key column used for position 0 with phase 0, paired index by index with ratedCurrentsA; both
     * hold 25 entries, so 2.5 at index 6 maps to 30. The array is public and is returned by
     * reference, so writing into it changes every later lookup on this instance.
     */
    public double[] standardSections = new double[]{
            0.5, 0.75, 1.0, 1.2, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0,
            16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0, 150.0, 185.0, 240.0, 300.0, 400.0
    };

    /**
     * Key columns that getSectionsByType returns for phase 0 and positions 1 to 5. Each must stay
     * as long as the value column it is paired with: sectionsSetA and ratedCurrentsE both hold 18
     * entries, and sectionsSetC and ratedCurrentsB both hold 19.
     */
    private double[] sectionsSetA = {1.0, 1.2, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0};
    private double[] sectionsSetB = {1.0, 1.2, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0};
    private double[] sectionsSetC = {1.0, 1.2, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0, 150.0};
    private double[] sectionsSetD = {1.0, 1.2, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0, 150.0};
    private double[] sectionsSetE = {1.0, 1.2, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0};

    /**
     * Key columns for any phase other than 0, positions 0 to 5. sectionsAltA has 20 entries,
     * matching ratedCurrentsG. sectionsAltD and sectionsAltE have 16 each, matching ratedCurrentsH
     * and ratedCurrentsI.
     */
    public double[] sectionsAltA = {2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0, 150.0, 185.0, 240.0, 300.0, 400.0};
    private double[] sectionsAltB = {2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0};
    private double[] sectionsAltC = {2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0};
    private double[] sectionsAltD = {2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0, 150.0};
    private double[] sectionsAltE = {2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0, 150.0};
    private double[] sectionsAltF = {2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0};
    /**
     * sectionsAltG and sectionsAltH are the position 6 keys for phase 0 and for other phases,
     * paired with ratedCurrentsM and ratedCurrentsR; sectionsAltH and ratedCurrentsR hold 14
     * entries each.
     */
    private double[] sectionsAltG = {1.5, 2.5, 4.0, 6.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0, 150.0, 185.0, 240.0};
    private double[] sectionsAltH = {2.5, 4.0, 6.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0, 150.0, 185.0, 240.0};
    /**
     * Shared 14-entry key column for phase 0 at every position that getSectionsByType does not
     * list (7 and up). It is paired with ratedCurrentsN, O, P or Q, which each hold 14 entries;
     * sectionsAltI plays the same role for other phases with 13 entries.
     */
    public double[] sectionsCopper = {1.5, 2.5, 4.0, 6.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0, 150.0, 185.0};
    private double[] sectionsAltI = {2.5, 4.0, 6.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0, 150.0, 185.0};
    /**
     * Value columns read at the index where a section key matched. getRatedCurrents and
     * lookupTableValue fix which key column each one belongs to, so inserting or removing an entry
     * here shifts the result for every later section of that pairing.
     */
    private double[] ratedCurrentsA = {11.0, 15.0, 17.0, 20.0, 23.0, 26.0, 30.0, 34.0, 41.0, 46.0, 50.0, 62.0, 80.0, 100.0, 140.0, 170.0, 215.0, 270.0, 330.0, 385.0, 440.0, 510.0, 605.0, 695.0, 830.0};
    private double[] ratedCurrentsB = {16.0, 18.0, 19.0, 24.0, 27.0, 32.0, 38.0, 42.0, 46.0, 54.0, 70.0, 85.0, 115.0, 135.0, 185.0, 225.0, 275.0, 315.0, 360.0};
    private double[] ratedCurrentsC = {15.0, 16.0, 17.0, 22.0, 25.0, 28.0, 35.0, 39.0, 42.0, 51.0, 60.0, 80.0, 100.0, 125.0, 170.0, 210.0, 255.0, 290.0, 330.0};
    private double[] ratedCurrentsD = {14.0, 15.0, 16.0, 20.0, 25.0, 26.0, 30.0, 34.0, 40.0, 46.0, 50.0, 75.0, 90.0, 115.0, 150.0, 185.0, 225.0, 260.0};
    private double[] ratedCurrentsE = {15.0, 16.0, 18.0, 23.0, 25.0, 28.0, 32.0, 37.0, 40.0, 48.0, 55.0, 80.0, 100.0, 125.0, 160.0, 195.0, 245.0, 295.0};
    private double[] ratedCurrentsF = {14.0, 14.5, 15.0, 19.0, 21.0, 24.0, 27.0, 31.0, 34.0, 43.0, 50.0, 70.0, 85.0, 100.0, 135.0, 175.0, 215.0, 250.0};
    private double[] ratedCurrentsG = {21.0, 24.0, 27.0, 32.0, 36.0, 39.0, 46.0, 60.0, 75.0, 105.0, 130.0, 165.0, 210.0, 255.0, 295.0, 340.0, 390.0, 465.0, 535.0, 645.0};
    private double[] ratedCurrentsH = {19.0, 20.0, 24.0, 28.0, 32.0, 36.0, 43.0, 50.0, 60.0, 85.0, 100.0, 140.0, 175.0, 215.0, 245.0, 275.0};
    private double[] ratedCurrentsI = {18.0, 19.0, 22.0, 28.0, 30.0, 32.0, 40.0, 47.0, 60.0, 80.0, 95.0, 130.0, 165.0, 200.0, 220.0, 255.0};
    private double[] ratedCurrentsJ = {15.0, 19.0, 21.0, 23.0, 27.0, 30.0, 37.0, 39.0, 55.0, 70.0, 85.0, 120.0, 140.0, 175.0, 200.0};
    private double[] ratedCurrentsK = {17.0, 19.0, 22.0, 25.0, 28.0, 31.0, 38.0, 42.0, 60.0, 75.0, 95.0, 125.0, 150.0, 190.0, 230.0};
    private double[] ratedCurrentsL = {14.0, 16.0, 18.0, 21.0, 24.0, 26.0, 32.0, 38.0, 55.0, 65.0, 75.0, 105.0, 135.0, 165.0, 190.0};
    private double[] ratedCurrentsM = {23.0, 30.0, 41.0, 50.0, 80.0, 100.0, 140.0, 170.0, 215.0, 270.0, 325.0, 385.0, 440.0, 510.0, 605.0};
    private double[] ratedCurrentsN = {19.0, 27.0, 38.0, 50.0, 70.0, 90.0, 115.0, 140.0, 175.0, 215.0, 260.0, 300.0, 350.0, 405.0};
    public double[] ratedCurrentsO = {19.0, 25.0, 35.0, 42.0, 55.0, 75.0, 95.0, 120.0, 145.0, 180.0, 220.0, 260.0, 305.0, 350.0};
    private double[] ratedCurrentsP = {33.0, 44.0, 55.0, 70.0, 105.0, 135.0, 175.0, 210.0, 265.0, 320.0, 385.0, 445.0, 505.0, 570.0};
    private double[] ratedCurrentsQ = {27.0, 38.0, 49.0, 60.0, 90.0, 115.0, 150.0, 180.0, 225.0, 275.0, 330.0, 385.0, 435.0, 500.0};
    private double[] ratedCurrentsR = {23.0, 31.0, 38.0, 60.0, 75.0, 105.0, 130.0, 165.0, 210.0, 250.0, 295.0, 340.0, 390.0, 465.0};
    private double[] ratedCurrentsS = {21.0, 29.0, 38.0, 55.0, 70.0, 90.0, 105.0, 135.0, 165.0, 200.0, 230.0, 270.0, 310.0};
    private double[] ratedCurrentsT = {19.0, 27.0, 32.0, 42.0, 60.0, 75.0, 90.0, 110.0, 140.0, 170.0, 200.0, 235.0, 270.0};
    private double[] ratedCurrentsU = {34.0, 42.0, 55.0, 80.0, 105.0, 135.0, 160.0, 205.0, 245.0, 295.0, 340.0, 390.0, 440.0};
    private double[] ratedCurrentsV = {29.0, 38.0, 46.0, 70.0, 90.0, 115.0, 140.0, 175.0, 210.0, 255.0, 295.0, 335.0, 385.0};

    /**
     * Ascending list scanned by roundUpSection. Its leading 0.0 means any input of zero or below
     * returns 0.0, the same value returned for an input above 4000.
     */
    double[] standardRatings = {0.0, 0.5, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 10.0, 13.0, 16.0, 20.0, 25.0, 32.0, 40.0, 50.0, 63.0, 80.0, 100.0, 125.0, 160.0, 200.0, 250.0, 320.0, 400.0, 500.0, 630.0, 800.0, 1000.0, 1200.0, 1250.0, 1500.0, 1600.0, 2000.0, 2500.0, 3200.0, 4000.0};
    double[] fuseRatingsA = {2.0, 4.0, 6.0, 8.0, 10.0, 12.0, 16.0, 20.0, 25.0, 32.0, 40.0, 50.0, 63.0, 80.0, 100.0, 125.0, 160.0, 200.0, 250.0, 315.0, 400.0, 500.0, 630.0, 800.0, 1000.0, 1250.0};
    double[] fuseRatingsB = {0.5, 1.0, 2.0, 4.0, 6.0, 8.0, 10.0, 12.0, 16.0, 20.0, 25.0, 32.0, 40.0, 50.0, 63.0, 80.0, 100.0, 125.0, 160.0, 200.0, 250.0, 315.0, 400.0, 500.0, 630.0, 800.0, 1000.0};
    /**
     * Result column for getTempFactor. Its 29 entries line up by index with each of the seven
     * tempFactors rows below, which also hold 29 entries each.
     */
    private double[] factorAxisA = {0.1, 0.15, 0.2, 0.25, 0.3, 0.35, 0.4, 0.45, 0.5, 0.55, 0.6, 0.65, 0.7, 0.75, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.8, 2.0, 2.5, 3.0, 4.0, 5.0};

    /**
     * Seven rows chosen by the index argument of getTempFactor. Each row ascends, so the first
     * entry above the input fixes which factorAxisA value is returned.
     */
    private double[] tempFactorsA = {0.1, 0.46, 0.65, 0.84, 1.05, 1.27, 1.5, 1.74, 2.0, 2.25, 2.52, 2.82, 3.1, 3.4, 3.7, 4.25, 4.85, 5.4, 6.0, 6.6, 7.25, 7.9, 8.6, 10.0, 11.7, 16.6, 22.3, 37.0, 52.0};
    private double[] tempFactorsB = {0.47, 0.74, 1.03, 1.33, 1.63, 1.95, 2.34, 2.75, 3.15, 3.55, 4.0, 4.4, 4.8, 5.3, 5.7, 6.7, 7.7, 8.7, 9.8, 10.9, 12.0, 13.2, 14.4, 16.9, 19.6, 27.5, 37.5, 60.0, 83.0};
    private double[] tempFactorsC = {0.63, 0.99, 1.4, 1.83, 2.27, 2.76, 3.3, 3.9, 4.5, 5.1, 5.7, 6.3, 6.95, 7.55, 8.15, 9.35, 10.8, 12.4, 14.0, 15.6, 17.4, 19.2, 21.0, 24.9, 28.7, 40.0, 54.5, 80.0, 105.0};
    private double[] tempFactorsD = {0.72, 1.15, 1.65, 2.15, 2.7, 3.3, 3.85, 4.45, 5.2, 5.8, 6.5, 7.15, 7.8, 8.4, 9.15, 10.45, 12.1, 13.9, 15.8, 17.8, 20.0, 22.4, 24.5, 29.0, 33.8, 46.6, 64.0, 93.0, 124.0};
    private double[] tempFactorsE = {0.8, 1.28, 1.82, 2.4, 3.05, 3.75, 4.4, 5.2, 5.9, 6.75, 7.5, 8.25, 9.1, 9.95, 10.8, 12.3, 14.3, 16.5, 18.7, 21.0, 23.3, 25.7, 28.0, 33.1, 39.5, 57.5, 77.0, 110.0, 146.0};
    private double[] tempFactorsF = {0.9, 1.4, 2.0, 2.7, 3.4, 4.15, 5.0, 5.85, 6.75, 7.6, 8.5, 9.3, 10.3, 11.25, 12.3, 14.5, 16.8, 19.1, 21.6, 24.4, 27.0, 30.0, 32.9, 39.0, 47.0, 66.5, 88.0, 129.0, 173.0};
    private double[] tempFactorsG = {1.0, 1.62, 2.3, 3.1, 3.85, 4.75, 5.7, 6.75, 7.7, 8.7, 9.7, 10.75, 11.8, 12.85, 14.0, 16.5, 19.2, 21.5, 24.3, 27.0, 30.0, 33.0, 36.0, 43.2, 51.0, 73.0, 102.0, 151.0, 206.0};

    /**
     * Two 13-entry tables indexed directly by getAmbientFactor; ambientFactorsB is chosen only
     * when proximity is 9 or 10.
     */
    public double[] ambientFactorsA = {1.0, 1.32, 1.27, 1.22, 1.17, 1.12, 1.06, 1.0, 0.94, 0.87, 0.79, 0.71, 0.61};
    public double[] ambientFactorsB = {1.0, 1.18, 1.14, 1.1, 1.05, 1.0, 0.95, 0.89, 0.84, 0.77, 0.71, 0.63, 0.55};

    /**
     * Labels aligned index by index with impedanceResAlt; both hold 28 entries. getSizeLabel
     * returns the label at the index where the numeric key matched.
     */
    public String[] sizeLabelsA = {"AWG 14", "AWG 12", "AWG 10", "AWG 8", "AWG 6", "AWG 4", "AWG 3", "AWG 2", "AWG 1", "AWG 1/0", "AWG 2/0", "AWG 3/0", "AWG 4/0", "250 kcmil", "300 kcmil", "350 kcmil", "400 kcmil", "500 kcmil", "600 kcmil", "700 kcmil", "750 kcmil", "800 kcmil", "900 kcmil", "1000 kcmil", "1250 kcmil", "1500 kcmil", "1750 kcmil", "2000 kcmil"};

    /**
     * Aligned with reactanceA; both hold 27 entries. getSizeLabel uses this pair when phase is 1.
     */
    public String[] sizeLabelsB = {"AWG 12", "AWG 10", "AWG 8", "AWG 6", "AWG 4", "AWG 3", "AWG 2", "AWG 1", "AWG 1/0", "AWG 2/0", "AWG 3/0", "AWG 4/0", "250 kcmil", "300 kcmil", "350 kcmil", "400 kcmil", "500 kcmil", "600 kcmil", "700 kcmil", "750 kcmil", "800 kcmil", "900 kcmil", "1000 kcmil", "1250 kcmil", "1500 kcmil", "1750 kcmil", "2000 kcmil"};

    /**
     * Aligned with impedanceRes; both hold 30 entries. getSizeLabel uses this pair when phase is
     * not 1 and position is 2.
     */
    public String[] sizeLabelsC = {"AWG 18", "AWG 16", "AWG 14", "AWG 12", "AWG 10", "AWG 8", "AWG 6", "AWG 4", "AWG 3", "AWG 2", "AWG 1", "AWG 1/0", "AWG 2/0", "AWG 3/0", "AWG 4/0", "250 kcmil", "300 kcmil", "350 kcmil", "400 kcmil", "500 kcmil", "600 kcmil", "700 kcmil", "750 kcmil", "800 kcmil", "900 kcmil", "1000 kcmil", "1250 kcmil", "1500 kcmil", "1750 kcmil", "2000 kcmil"};

    /**
     * Key column compared with == by getSizeLabel and getMaxCurrentTable. It pairs with the
     * 30-entry loadLimitsC and loadLimitsI when indexPhase is 0 and insulationClass is 2. A caller
     * must pass back a value read from this same array, such as one from getImpedanceValue,
     * because a recomputed double may not compare equal.
     */
    public double[] impedanceRes = {
            .823010, 1.308640, 2.080800, 3.308590, 5.260840,
            8.365010, 13.300800, 21.149000, 26.668400, 33.628100, 42.404200,
            53.470500, 67.424900, 85.021000, 107.209000,126.677000,152.012000,
            177.348000, 202.683000, 253.354000, 304.025000, 354.695000, 380.031000,
            405.366000, 456.037000, 506.708000, 633.384000, 760.061000, 886.738000, 1013.415000
    };

    /**
     * Holds the same values as impedanceRes from its third entry on. It is the key column for
     * getSizeLabel and getImpedanceValue when phase is not 1 and position is not 2. It also serves
     * calcSupplyResult when indexPhase is 0 and insulationClass is 0 or 1, aligned there with the
     * 28-entry loadLimitsA, B, G and H.
     */
    private double[] impedanceResAlt = {2.0808, 3.30859, 5.26084, 8.36501, 13.3008,
            21.149, 26.6684, 33.6281, 42.4042, 53.4705, 67.4249, 85.021, 107.209,
            126.677, 152.012, 177.348, 202.683, 253.354, 304.025, 354.695, 380.031,
            405.366, 456.037, 506.708, 633.384, 760.061, 886.738, 1013.415
    };

    /**
     * Key column for phase 1 in getSizeLabel and getImpedanceValue, and for every non-zero
     * indexPhase in getMaxCurrentTable. There it aligns with the 27-entry loadLimitsD, E, F, J, K
     * and L.
     */
    public double[] reactanceA = {3.30859, 5.26084, 8.36501, 13.3008, 21.149, 26.6684,
            33.6281, 42.4042, 53.4705, 67.4249, 85.021, 107.209, 126.677, 152.012,
            177.348, 202.683, 253.354, 304.025, 354.695, 380.031, 405.366, 456.037,
            506.708, 633.384, 760.061, 886.738, 1013.415
    };

    /**
     * Value columns returned by getSectionTable. loadProfile 0 uses A to F and loadProfile 1 uses
     * G to L; within each group the first three serve position 0 and the last three serve any
     * other position. Lengths must match the key column getMaxCurrentTable chooses for the same
     * selectors, for example 30 entries in loadLimitsC to match impedanceRes.
     */
    private double[] loadLimitsA = {15, 20, 30, 40, 55, 70, 85, 95, 110, 125, 145, 165, 195, 215, 240, 260, 280, 320, 350, 385, 400, 410, 435, 455, 495, 525, 545, 555};
    private double[] loadLimitsB = {20, 25, 35, 50, 65, 85, 100, 115, 130, 150, 175, 200, 230, 255, 285, 310, 335, 380, 420, 460, 475, 490, 520, 545, 590, 625, 650, 665};
    public double[] loadLimitsC = {14, 18, 25, 30, 40, 55, 75, 95, 115, 130, 145, 170, 195, 225, 260, 290, 320, 350, 380, 430, 475, 520, 535, 555, 585, 615, 665, 705, 735, 750};
    private double[] loadLimitsD = {15, 25, 35, 40, 55, 65, 75, 85, 100, 115, 130, 150, 170, 195, 210, 225, 260, 285, 315, 320, 330, 355, 375, 405, 435, 455, 470};
    private double[] loadLimitsE = {20, 30, 40, 50, 65, 75, 90, 100, 120, 135, 155, 180, 205, 230, 250, 270, 310, 340, 375, 385, 395, 425, 445, 485, 520, 545, 560};
    private double[] loadLimitsF = {25, 35, 45, 55, 75, 85, 100, 115, 135, 150, 175, 205, 230, 260, 280, 305, 350, 385, 425, 435, 445, 480, 500, 545, 585, 615, 630};
    private double[] loadLimitsG = {25, 30, 40, 60, 80, 105, 120, 140, 165, 195, 225, 260, 300, 340, 375, 420, 455, 515, 575, 630, 655, 680, 730, 780, 890, 980, 1070, 1155};
    private double[] loadLimitsH = {30, 35, 50, 70, 95, 125, 145, 170, 195, 230, 265, 310, 360, 405, 445, 505, 545, 620, 690, 755, 785, 815, 870, 935, 1065, 1175, 1280, 1385};
    private double[] loadLimitsI = {18, 24, 35, 40, 55, 80, 105, 140, 165, 190, 220, 260, 300, 350, 405, 455, 500, 570, 615, 700, 780, 850, 885, 920, 980, 1055, 1200, 1325, 1445, 1560};
    private double[] loadLimitsJ = {25, 35, 45, 60, 80, 95, 110, 130, 150, 175, 200, 235, 265, 290, 330, 355, 405, 455, 500, 515, 535, 580, 625, 710, 795, 875, 960};
    private double[] loadLimitsK = {30, 40, 55, 75, 100, 115, 135, 155, 180, 210, 240, 280, 315, 350, 395, 425, 485, 545, 595, 620, 645, 700, 750, 855, 950, 1050, 1150};
    private double[] loadLimitsL = {35, 45, 60, 85, 115, 130, 150, 175, 205, 235, 270, 315, 355, 395, 445, 480, 545, 615, 670, 700, 725, 790, 845, 965, 1070, 1185, 1295};

    /**
     * Rows chosen by the first argument of getCoefficient and indexed by its second. They hold 11,
     * 14 and 17 entries, so an index past the chosen row throws ArrayIndexOutOfBoundsException.
     */
    private double[] correctionAxisA = {1.0, 1.29, 1.22, 1.15, 1.08, 1.0, 0.91, 0.82, 0.71, 0.58, 0.41};
    private double[] correctionAxisB = {1.0, 1.20, 1.15, 1.11, 1.05, 1.0, 0.94, 0.88, 0.82, 0.75, 0.67, 0.58, 0.47, 0.33};
    private double[] correctionAxisC = {1.0, 1.15, 1.12, 1.08, 1.04, 1.0, 0.96, 0.91, 0.87, 0.82, 0.76, 0.71, 0.65, 0.58, 0.5, 0.41, 0.29};

    /**
     * sizeLabelsD, E and F pair with impedanceResB, C and D, at 28, 24 and 13 entries.
     * getSizeLabelAlt reads them when typeA is not 1, and getTableEntry and getRatedCurrentTable
     * return the numeric columns for phase or cableType 0.
     */
    public String[] sizeLabelsD = {"AWG 14", "AWG 12", "AWG 10", "AWG 8", "AWG 6", "AWG 4", "AWG 3", "AWG 2", "AWG 1", "AWG 1/0", "AWG 2/0", "AWG 3/0", "AWG 4/0", "250 kcmil", "300 kcmil", "350 kcmil", "400 kcmil", "500 kcmil", "600 kcmil", "700 kcmil", "750 kcmil", "800 kcmil", "900 kcmil", "1000 kcmil", "1250 kcmil", "1500 kcmil", "1750 kcmil", "2000 kcmil"};
    private double[] impedanceResB = {2.0808, 3.30859, 5.26084, 8.36501, 13.3008, 21.149, 26.6684, 33.6281, 42.4042, 53.4705, 67.4249, 85.021, 107.209, 126.677, 152.012, 177.348, 202.683, 253.354, 304.025, 354.695, 380.031, 405.366, 456.037, 506.708, 633.384, 760.061, 886.738, 1013.415};
    public String[] sizeLabelsE = {"AWG 14", "AWG 12", "AWG 10", "AWG 8", "AWG 6", "AWG 4", "AWG 3", "AWG 2", "AWG 1", "AWG 1/0", "AWG 2/0", "AWG 3/0", "AWG 4/0", "250 kcmil", "300 kcmil", "350 kcmil", "400 kcmil", "500 kcmil", "600 kcmil", "700 kcmil", "750 kcmil", "800 kcmil", "900 kcmil", "1000 kcmil"};
    private double[] impedanceResC = {2.0808, 3.30859, 5.26084, 8.36501, 13.3008, 21.149, 26.6684, 33.6281, 42.4042, 53.4705, 67.4249, 85.021, 107.209, 126.677, 152.012, 177.348, 202.683, 253.354, 304.025, 354.695, 380.031, 405.366, 456.037, 506.708};
    public String[] sizeLabelsF = {"AWG 14", "AWG 12", "AWG 10", "AWG 8", "AWG 6", "AWG 4", "AWG 3", "AWG 2", "AWG 1", "AWG 1/0", "AWG 2/0", "AWG 3/0", "AWG 4/0"};
    private double[] impedanceResD = {2.0808, 3.30859, 5.26084, 8.36501, 13.3008, 21.149, 26.6684, 33.6281, 42.4042, 53.4705, 67.4249, 85.021, 107.209};

    /**
     * Value columns that getCurrentTable returns for loadProfile 0 with ratedCurrent 0, one per
     * cableType from 0 to 5. calcTempDerating pairs them with impedanceResB, C or D, so A to D
     * must keep 28 entries, E 24 and F 13.
     */
    private double[] breakerCurrentsA = {25, 30, 40, 60, 80, 105, 120, 140, 165, 195, 220, 260, 300, 340, 370, 425, 455, 520, 580, 630, 655, 680, 730, 785, 890, 985, 1070, 1160};
    private double[] breakerCurrentsB = {30, 35, 50, 70, 95, 125, 145, 170, 195, 230, 265, 310, 360, 405, 445, 505, 545, 620, 690, 755, 785, 815, 870, 935, 1065, 1175, 1280, 1385};
    private double[] breakerCurrentsC = {35, 40, 55, 80, 105, 140, 165, 190, 220, 260, 300, 350, 405, 455, 500, 570, 615, 700, 780, 850, 885, 920, 980, 1055, 1200, 1325, 1445, 1560};
    private double[] breakerCurrentsD = {40, 45, 65, 90, 120, 160, 185, 215, 245, 290, 335, 390, 455, 510, 560, 640, 690, 785, 870, 955, 990, 1030, 1100, 1180, 1345, 1485, 1620, 1750};
    private double[] breakerCurrentsE = {40, 45, 65, 95, 130, 170, 195, 230, 265, 310, 355, 420, 485, 545, 600, 680, 735, 835, 930, 1020, 1060, 1100, 1175, 1260};
    private double[] breakerCurrentsF = {50, 55, 80, 115, 155, 205, 240, 280, 320, 375, 435, 510, 590};

    /**
     * loadProfile 1 counterparts of the breakerCurrents rows, used when ratedCurrent is 0. The
     * same length rule holds: 28 entries for M to P, 24 for Q and 13 for R.
     */
    private double[] loadLimitsM = {20, 25, 30, 40, 55, 70, 85, 95, 110, 125, 145, 165, 195, 215, 240, 260, 280, 320, 350, 385, 400, 410, 435, 455, 495, 525, 545, 555};
    private double[] loadLimitsN = {20, 25, 35, 50, 65, 85, 100, 115, 130, 150, 175, 200, 230, 255, 285, 310, 335, 380, 420, 460, 475, 490, 520, 545, 590, 625, 650, 665};
    private double[] loadLimitsO = {25, 30, 40, 55, 75, 95, 115, 130, 145, 170, 195, 225, 260, 290, 320, 350, 380, 430, 475, 520, 535, 555, 585, 615, 665, 705, 735, 750};
    private double[] loadLimitsP = {25, 30, 45, 65, 80, 105, 125, 145, 165, 190, 220, 255, 290, 320, 360, 390, 425, 480, 530, 580, 600, 620, 655, 690, 745, 790, 820, 840};
    private double[] loadLimitsQ = {30, 35, 45, 65, 90, 115, 135, 155, 175, 200, 235, 270, 310, 345, 385, 420, 450, 510, 565, 620, 640, 660, 700, 735};
    private double[] loadLimitsR = {35, 40, 65, 105, 155, 205, 240, 280, 320, 375, 435, 510, 590};

    public String[] sizeLabelsG = {"AWG 12", "AWG 10", "AWG 8", "AWG 6", "AWG 4", "AWG 3", "AWG 2", "AWG 1", "AWG 1/0", "AWG 2/0", "AWG 3/0", "AWG 4/0", "250 kcmil", "300 kcmil", "350 kcmil", "400 kcmil", "500 kcmil", "600 kcmil", "700 kcmil", "750 kcmil", "800 kcmil", "900 kcmil", "1000 kcmil", "1250 kcmil", "1500 kcmil", "1750 kcmil", "2000 kcmil"};
    private double[] impedanceResE = {3.30859, 5.26084, 8.36501, 13.3008, 21.149, 26.6684, 33.6281, 42.4042, 53.4705, 67.4249, 85.021, 107.209, 126.677, 152.012, 177.348, 202.683, 253.354, 304.025, 354.695, 380.031, 405.366, 456.037, 506.708, 633.384, 760.061, 886.738, 1013.415};

    public String[] sizeLabelsH = {"AWG 12", "AWG 10", "AWG 8", "AWG 6", "AWG 4", "AWG 3", "AWG 2", "AWG 1", "AWG 1/0", "AWG 2/0", "AWG 3/0", "AWG 4/0", "250 kcmil", "300 kcmil", "350 kcmil", "400 kcmil", "500 kcmil", "600 kcmil", "700 kcmil", "750 kcmil", "800 kcmil", "900 kcmil", "1000 kcmil"};
    private double[] impedanceResF = {3.30859, 5.26084, 8.36501, 13.3008, 21.149, 26.6684, 33.6281, 42.4042, 53.4705, 67.4249, 85.021, 107.209, 126.677, 152.012, 177.348, 202.683, 253.354, 304.025, 354.695, 380.031, 405.366, 456.037, 506.708};
    public String[] sizeLabelsI = {"AWG 12", "AWG 10", "AWG 8", "AWG 6", "AWG 4", "AWG 3", "AWG 2", "AWG 1", "AWG 1/0", "AWG 2/0", "AWG 3/0", "AWG 4/0"};
    private double[] impedanceResG = {3.30859, 5.26084, 8.36501, 13.3008, 21.149, 26.6684, 33.6281, 42.4042, 53.4705, 67.4249, 85.021, 107.209};

    /**
     * Value columns that getCurrentTable returns for a non-zero ratedCurrent. A to F serve
     * loadProfile 0 and G to L serve loadProfile 1, one per cableType. They must match
     * impedanceResE, F and G: 27 entries for the first four of each group, then 23, then 12.
     */
    private double[] ampacityA = {25, 35, 45, 65, 85, 95, 115, 130, 150, 175, 200, 235, 265, 295, 330, 355, 405, 455, 500, 520, 540, 585, 630, 715, 795, 880, 965};
    private double[] ampacityB = {30, 40, 55, 75, 100, 115, 135, 155, 180, 210, 240, 280, 315, 350, 395, 425, 485, 545, 595, 620, 645, 700, 750, 855, 950, 1050, 1150};
    private double[] ampacityC = {35, 40, 60, 85, 115, 130, 150, 175, 205, 235, 270, 315, 355, 395, 445, 480, 545, 615, 670, 700, 725, 790, 845, 965, 1070, 1185, 1295};
    private double[] ampacityD = {40, 50, 70, 95, 125, 145, 170, 195, 225, 265, 305, 355, 400, 440, 500, 535, 615, 690, 750, 785, 815, 885, 950, 1080, 1200, 1325, 1455};
    private double[] ampacityE = {40, 55, 75, 100, 135, 155, 180, 210, 245, 285, 325, 375, 425, 470, 535, 575, 655, 735, 800, 835, 870, 945, 1010};
    private double[] ampacityF = {50, 65, 90, 125, 165, 190, 220, 255, 295, 345, 395, 460};
    private double[] ampacityG = {20, 25, 35, 40, 55, 65, 75, 85, 100, 115, 130, 150, 170, 195, 210, 225, 260, 285, 315, 320, 330, 355, 375, 405, 435, 455, 470};
    private double[] ampacityH = {20, 30, 40, 50, 65, 75, 90, 100, 120, 135, 155, 180, 205, 230, 250, 270, 310, 340, 375, 385, 395, 425, 445, 485, 520, 545, 560};
    private double[] ampacityI = {25, 35, 45, 55, 75, 85, 100, 115, 135, 150, 175, 205, 230, 260, 280, 305, 350, 385, 425, 435, 445, 480, 500, 545, 585, 615, 630};
    private double[] ampacityJ = {25, 40, 50, 65, 80, 95, 115, 125, 150, 170, 195, 225, 260, 290, 315, 340, 390, 430, 475, 485, 500, 535, 560, 615, 655, 690, 710};
    private double[] ampacityK = {25, 40, 55, 70, 90, 100, 120, 135, 160, 180, 210, 245, 275, 310, 335, 365, 420, 460, 505, 520, 535, 575, 600};
    private double[] ampacityL = {35, 50, 65, 80, 105, 125, 150, 165, 195, 220, 255, 295};
    /**
     * Rows for getFactorByIndex, indexed by its second argument. They hold 6, 9, 11, 13, 15 and 17
     * entries in order.
     */
    private double[] groupFactorsA = {1.0, 0.91, 0.82, 0.71, 0.58, 0.41};
    private double[] groupFactorsB = {1.0, 0.94, 0.88, 0.82, 0.75, 0.67, 0.58, 0.47, 0.33};
    private double[] groupFactorsC = {1.0, 0.96, 0.91, 0.87, 0.82, 0.76, 0.71, 0.65, 0.58, 0.5, 0.41};
    private double[] groupFactorsD = {1.0, 0.97, 0.94, 0.9, 0.87, 0.83, 0.79, 0.75, 0.71, 0.66, 0.61, 0.5, 0.35};
    private double[] groupFactorsE = {1.0, 0.97, 0.95, 0.92, 0.89, 0.86, 0.83, 0.79, 0.76, 0.73, 0.69, 0.61, 0.51, 0.4, 0.23};
    private double[] groupFactorsF = {1.0, 0.99, 0.97, 0.95, 0.94, 0.92, 0.91, 0.89, 0.87, 0.86, 0.84, 0.8, 0.77, 0.73, 0.69, 0.64, 0.59};
    /**
     * Ascending list for roundUpBreaker; any input above its last entry has no match and yields 0.
     */
    private double[] breakerRatings = {10, 30, 100, 300, 500};
    /**
     * Ascending list for roundUpFuse, which takes the first entry strictly above the input.
     */
    private double[] fuseRatingsC = {3, 6, 10, 16, 20, 25, 32, 40, 50, 63, 80, 100, 125};
    /**
     * Ascending list for roundUpStandard. Its leading 0 means a non-positive input returns 0, the
     * same value as for an input above the last entry.
     */
    private double[] standardRatingsAlt = {0, 0.5, 1, 1.6, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 16, 20, 25, 30, 35, 40, 45, 50, 60, 70, 80, 90, 100, 110, 125, 150, 175, 200, 225, 250, 300, 350, 400, 450, 500, 600, 700, 800, 1000, 1200, 1600, 2000, 2500, 3000, 4000, 5000, 6000};

    /**
     * Returns the first standardRatings entry at or above in; the list ascends, so this is the
     * smallest such entry. For example, 7 gives 10.0 and 16 gives 16.0. An input above 4000 finds
     * nothing and returns 0.
     */
    public double roundUpSection(double in){
        for (double rating : standardRatings) {
            if (rating >= in) {
                return rating;
            }
        }
        return 0;
    }

    /**
     * Inverse lookup: the index selects one of seven threshold rows, and the result is the
     * factorAxisA entry at the position of the first threshold greater than temp.
     */
    double getTempFactor(double temp, int index) {
        // Starting from an empty array makes any index outside 0 to 6 skip the loop below and
        // return 0.
        double[] tempFactors = new double[0];

        switch (index) {
            case 0: {
                tempFactors = tempFactorsA;
                break;
            }
            case 1: {
                tempFactors = tempFactorsB;
                break;
            }
            case 2: {
                tempFactors = tempFactorsC;
                break;
            }
            case 3: {
                tempFactors = tempFactorsD;
                break;
            }
            case 4: {
                tempFactors = tempFactorsE;
                break;
            }
            case 5: {
                tempFactors = tempFactorsF;
                break;
            }
            case 6: {
                tempFactors = tempFactorsG;
                break;
            }
        }

        // The comparison is strict, so a temp equal to an entry moves to the next index. With
        // index 0 and temp 2.0, the scan passes 2.0, stops at 2.25 (index 9) and returns 0.55. A
        // temp at or above the row's last entry returns 0.
        for (int i = 0; i < tempFactors.length; i++) {
            if (tempFactors[i] > temp) {
                return factorAxisA[i];
            }
        }
        return 0;
    }

    /**
     * Picks the table by proximity and returns the entry at index without any range check. An
     * index outside 0 to 12 throws ArrayIndexOutOfBoundsException.
     */
    public double getAmbientFactor(int proximity, int index) {
        double[] ambientTemps = ambientFactorsA;
        if (proximity == 9 || proximity == 10) {
            ambientTemps = ambientFactorsB;
        }
        return ambientTemps[index];
    }

    /**
     * Uses current as a section key and returns the matching value from the pair of arrays chosen
     * by ratedCurrent and phase. For example, ratedCurrent 0, phase 0 and current 2.5 give 30. The
     * pairs are the same ones that getSectionsByType and getRatedCurrents return for positions 0
     * to 10.
     */
    public double lookupTableValue(int ratedCurrent, int phase, double current) {

        // Phase 0 uses the first set of pairs; every other phase value falls into the second set.
        if (phase == 0) {
            switch (ratedCurrent) {
                case 0: {
                    return lookupParallel(standardSections, ratedCurrentsA, current);
                }
                case 1: {
                    return lookupParallel(sectionsSetA, ratedCurrentsE, current);
                }
                case 2: {
                    return lookupParallel(sectionsSetB, ratedCurrentsF, current);
                }
                case 3: {
                    return lookupParallel(sectionsSetC, ratedCurrentsB, current);
                }
                case 4: {
                    return lookupParallel(sectionsSetD, ratedCurrentsC, current);
                }
                case 5: {
                    return lookupParallel(sectionsSetE, ratedCurrentsD, current);
                }
                case 6: {
                    return lookupParallel(sectionsAltG, ratedCurrentsM, current);
                }
                case 7: {
                    return lookupParallel(sectionsCopper, ratedCurrentsN, current);
                }
                case 8: {
                    return lookupParallel(sectionsCopper, ratedCurrentsO, current);
                }
                case 9: {
                    return lookupParallel(sectionsCopper, ratedCurrentsP, current);
                }
                case 10: {
                    return lookupParallel(sectionsCopper, ratedCurrentsQ, current);
                }
            }
        } else {
            switch (ratedCurrent) {
                case 0: {
                    return lookupParallel(sectionsAltA, ratedCurrentsG, current);
                }
                case 1: {
                    return lookupParallel(sectionsAltB, ratedCurrentsK, current);
                }
                case 2: {
                    return lookupParallel(sectionsAltC, ratedCurrentsL, current);
                }
                case 3: {
                    return lookupParallel(sectionsAltD, ratedCurrentsH, current);
                }
                case 4: {
                    return lookupParallel(sectionsAltE, ratedCurrentsI, current);
                }
                case 5: {
                    return lookupParallel(sectionsAltF, ratedCurrentsJ, current);
                }
                case 6: {
                    return lookupParallel(sectionsAltH, ratedCurrentsR, current);
                }
                case 7: {
                    return lookupParallel(sectionsAltI, ratedCurrentsS, current);
                }
                case 8: {
                    return lookupParallel(sectionsAltI, ratedCurrentsT, current);
                }
                case 9: {
                    return lookupParallel(sectionsAltI, ratedCurrentsU, current);
                }
                case 10: {
                    return lookupParallel(sectionsAltI, ratedCurrentsV, current);
                }
            }
        }

        // Reached only when ratedCurrent is outside 0 to 10. A section with no exact match returns
        // 0 from lookupParallel instead.
        return 0;
    }

    /**
     * Looks up iMax for wireSection, then adds a rise of (65 minus a base value) scaled by the
     * square of cableLength over iMax to a working temperature. That working temperature is either
     * the same base value or is read from ambientTemp.
     */
    public double calcConductorTemp(String ambientTemp, double wireSection, double cableLength, int phase, int ratedCurrent, int ambientIndex) {

        // ambientIndex, not phase, chooses between the phase 0 and other-phase tables here. phase
        // only decides below how workTemp is obtained.
        double[] ratedCurrents = getRatedCurrents(ratedCurrent, ambientIndex);
        double[] sections = getSectionsByType(ratedCurrent, ambientIndex);
        double iMax = lookupParallel(sections, ratedCurrents, wireSection);
        // Only tables 9 and 10 use a base of 15; all other tables use 25. The same split repeats
        // for workTemp when phase is 0.
        double temperatureInsulation = (ratedCurrent == 9 || ratedCurrent == 10) ? 15 : 25;
        double workTemp, environmentTempSupply;

        if (phase == 0) {
            if (ratedCurrent == 9 || ratedCurrent == 10) {
                workTemp = 15;
            } else {
                workTemp = 25;
            }
        } else {
            // Only the first two characters are parsed, so "35 °C" gives 35. "5°C" fails to parse
            // and falls back to 30. A string shorter than two characters throws
            // StringIndexOutOfBoundsException before the try block is reached.
            String startTxt = ambientTemp.substring(0, 2);

            try {
                workTemp = Double.parseDouble(startTxt);
            } catch (NumberFormatException ignored) {
                workTemp = 30;
            }
        }

        // Example with table 0, section 2.5 (iMax 30), cableLength 15 and phase 0: (65 − 25) × 225
        // / 900 + 25 = 35. A section missing from the table gives iMax 0, and the division then
        // yields Infinity, or NaN when cableLength is also 0.
        environmentTempSupply = (65 - temperatureInsulation) * (Math.pow(cableLength, 2) / Math.pow(iMax, 2)) + workTemp;


        return environmentTempSupply;
    }

    /**
     * Returns 0 for any index past the end instead of throwing. A negative index still throws
     * ArrayIndexOutOfBoundsException.
     */
    public double getOrZero(double[] array, int arrayIndex) {

        if (arrayIndex > array.length - 1) {
            return 0;
        } else {
            return array[arrayIndex];
        }

    }

    /**
     * Returns values[i] for the first i where keys[i] == searchKey, or 0 when nothing matches.
     * Equality is exact, so 2.5 finds the 2.5 entry but 2.4999 returns 0. values must have an
     * entry at the matched index.
     */
    public double lookupParallel(double[] keys, double[] values, double searchKey) {

        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == searchKey) {
                return values[i];
            }
        }
        return 0;
    }

    /**
     * Returns the index of the first exact match. A missing key also returns 0, which looks the
     * same as a match at index 0.
     */
    public int indexOfValue(double[] array, double key) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == key)
                return i;
        }
        return 0;
    }

    /**
     * Chooses a numeric key column and its aligned label column, then returns the label at the
     * first exact match of in. phase 1 overrides position; otherwise position 2 selects the
     * 30-entry pair and every other position selects the 28-entry pair.
     */
    public String getSizeLabel(double in, int position, int phase) {
        String[] sizeLabels;
        double[] impedanceRes1;

        if (phase == 1) {
            sizeLabels = sizeLabelsB;
            impedanceRes1 = reactanceA;
        } else {
            if(position == 2){
                sizeLabels = sizeLabelsC;
                impedanceRes1 = impedanceRes;
            }else {
                sizeLabels = sizeLabelsA;
                impedanceRes1 = impedanceResAlt;
            }
        }

        // Example: phase 1 and in = 5.26084 match reactanceA[1] and return "AWG 10". A value not
        // in the chosen column returns the empty string.
        for (int i = 0; i < impedanceRes1.length; i++) {
            if (impedanceRes1[i] == in) {
                return sizeLabels[i];
            }
        }
        return "";
    }

    /**
     * Chooses one load-limit column by loadProfile (0 or 1), then by position (0 versus any other
     * value), then by admissibleCurrent (0 to 2). Any selector outside those ranges leaves the
     * empty array, and the internal array itself is returned, not a copy.
     */
    public double[] getSectionTable(int loadProfile, int admissibleCurrent, int position) {
        double[] loadList = new double[0];
        switch (loadProfile) {
            case 0: {
                if (position == 0) {
                    switch (admissibleCurrent) {
                        case 0: {
                            loadList = loadLimitsA;
                            break;
                        }
                        case 1: {
                            loadList = loadLimitsB;
                            break;
                        }
                        case 2: {
                            loadList = loadLimitsC;
                            break;
                        }
                    }
                } else {
                    switch (admissibleCurrent) {
                        case 0: {
                            loadList = loadLimitsD;
                            break;
                        }
                        case 1: {
                            loadList = loadLimitsE;
                            break;
                        }
                        case 2: {
                            loadList = loadLimitsF;
                            break;
                        }
                    }
                }
                break;
            }
            case 1: {
                if (position == 0) {
                    switch (admissibleCurrent) {
                        case 0: {
                            loadList = loadLimitsG;
                            break;
                        }
                        case 1: {
                            loadList = loadLimitsH;
                            break;
                        }
                        case 2: {
                            loadList = loadLimitsI;
                            break;
                        }
                    }
                } else {
                    switch (admissibleCurrent) {
                        case 0: {
                            loadList = loadLimitsJ;
                            break;
                        }
                        case 1: {
                            loadList = loadLimitsK;
                            break;
                        }
                        case 2: {
                            loadList = loadLimitsL;
                            break;
                        }
                    }
                }
                break;
            }
        }

        return loadList;
    }

    /**
     * Finds a rated value from calculationValue by exact match and returns two temperatures, each
     * equal to a starting temperature plus (limit − 30) × iMax² / rated². The limit is 60, 75 or
     * 90 depending on insulationClass.
     */
    public double[] calcSupplyResult(String ambientTempText, double calculationValue, double iMax, int position, int loadProfile, int indexPhase, int insulationClass) {
        // insulationClass is passed as getSectionTable's admissibleCurrent and indexPhase as its
        // position. getMaxCurrentTable below uses the same two selectors, which keeps the key and
        // value columns the same length.
        double[] sections = getSectionTable(loadProfile, insulationClass, indexPhase);
        // calculationValue must equal an entry of the key column exactly. Otherwise ratedCurrent
        // is 0, and both temperatures below divide by zero, giving Infinity, or NaN when iMax is
        // also 0.
        double ratedCurrent = lookupParallelAlt(getMaxCurrentTable(indexPhase, insulationClass), sections, calculationValue);
        double tempFinal, limitTemp, ambientTemp;
        final double ambientTemp25 = 26;
        final double ambientTemp30 = 30;
        // With position 0 the text is ignored and the fixed starting values 26 and 30 are used.
        if (position == 0) {
            tempFinal = ambientTemp30;
            ambientTemp = ambientTemp25;
        } else {
            // Reads a start value from the first two characters and an optional end value between
            // a U+2212 minus sign and a degree sign. For example, "21−25°C" gives 21 and 25, and
            // an unparsable start leaves 26.
            int limitIndex = ambientTempText.indexOf("\u2212");
            int suffixIndex = ambientTempText.indexOf("\u00B0");
            String startTxt = ambientTempText.substring(0, 2);
            double startTemp = ambientTemp25;

            try {
                startTemp = Double.parseDouble(startTxt);
            } catch (NumberFormatException ignored) {
            }
            ambientTemp = startTemp;
            String startTxt2;

            // Without the minus sign the second starting value is fixed at 10. When the minus sign
            // is present, a degree sign must follow it, or substring throws
            // StringIndexOutOfBoundsException.
            if (limitIndex == -1) {
                startTxt2 = "10";
            } else {
                startTxt2 = ambientTempText.substring(limitIndex + 1, suffixIndex);
            }

            try {
                startTemp = Double.parseDouble(startTxt2);
            } catch (NumberFormatException ignored) {
                startTemp = 30;
            }

            tempFinal = startTemp;
        }

        // insulationClass 2 and every other value outside 0 and 1 use the 90 limit.
        switch (insulationClass) {
            case 0: {
                limitTemp = 60;
                break;
            }
            case 1: {
                limitTemp = 75;
                break;
            }
            default: {
                limitTemp = 90;
            }
        }

        // Example with position 0, insulationClass 1, iMax 40 and rated 80: the rise is 45 × 1600
        // / 6400 = 11.25. The two results are then 26 + 11.25 = 37.25 and 30 + 11.25 = 41.25.
        double deltaTemp = limitTemp - ambientTemp30;
        double finalTemperature1 = ambientTemp + deltaTemp * (Math.pow(iMax, 2) / Math.pow(ratedCurrent, 2));
        double finalTemperature2 = tempFinal + deltaTemp * (Math.pow(iMax, 2) / Math.pow(ratedCurrent, 2));

        // -1000 marks that there is no second temperature when both ambient values are equal
        return new double[]{finalTemperature1, ambientTemp == tempFinal ? -1000 : finalTemperature2};
    }

    /**
     * Scans rateTable for the first entry that, times ampacityCoefficient, reaches
     * requiredCapacity / i. It returns {section, i, percent above inputValue, i × entry ×
     * coefficient}. Because the scan stops at the first qualifying index, the result is the
     * smallest section only when rateTable ascends, and sectionTable must be at least as long as
     * rateTable.
     */
    public double[] findSmallestSection(double[] sectionTable, double[] rateTable, double inputValue, double ampacityCoefficient, boolean isGroupMode, double requiredCapacity) {
        int upperLimit = 2;
        if (isGroupMode) {
            upperLimit = 5;
        }

        // i divides requiredCapacity and multiplies the chosen entry. Without group mode only i =
        // 1 is tried; with it, i runs from 1 to 4, and the first i that finds any entry returns.
        for (int i = 1; i < upperLimit; i++) {
            for (int j = 0; j < rateTable.length; j++) {
                if (rateTable[j] * ampacityCoefficient >= requiredCapacity / (double) i) {
                    // Example with coefficient 1.0, required 14 and inputValue 14 on a table
                    // starting 11, 15: index 1 qualifies, and utilization is 15 / 0.14 − 100 ≈
                    // 7.14. An inputValue of 0 makes this Infinity.
                    double utilization = (double) i * rateTable[j] * ampacityCoefficient / (inputValue / 100) - 100;
                    return new double[]{sectionTable[j], i, utilization, (double) i * rateTable[j] * ampacityCoefficient};
                }
            }
        }
        // No entry qualified for any i, so all four fields are 0.
        return new double[]{0, 0, 0, 0};
    }

    /**
     * Maps a spacing to a factor by range. With whole numbers, 5 and 6 give 0.68, 7 to 9 give
     * 0.63, 10 and up give 0.6, and 4 or below gives 1.0. The ranges overlap only where earlier
     * tests already won: for example, 6.5 gets 0.68.
     */
    public double getProximityFactor(double spacing) {
        double k5;
        if (spacing > 4 && spacing < 7) {
            k5 = 0.68;
        } else if (spacing > 6 && spacing < 10) {
            k5 = 0.63;
        } else if (spacing > 9) {
            k5 = 0.6;
        } else {
            k5 = 1.0;
        }
        return k5;
    }

    /**
     * Uses the same column choice as getSizeLabel and returns the entry at index without a range
     * check. A value read here can be passed back to getSizeLabel and will match exactly.
     */
    public double getImpedanceValue(int index, int position, int phase) {
        double[] impedanceRes1 = reactanceA;
        if (phase != 1) {
            if(position == 2){
                impedanceRes1 = impedanceRes;
            }else {
                impedanceRes1 = impedanceResAlt;
            }
        }
        return impedanceRes1[index];
    }

    /**
     * Finds a rated value by exact match of calculationValue, then returns ambient + (limit − 30)
     * × iMax² / rated². The ambient is read from the text, and the limit depends on cableType.
     */
    public double calcTempDerating(String ambientTempText, double calculationValue, double iMax, int loadProfile, int ratedCurrent, int cableType) {
        // ratedCurrent here selects the breakerCurrents or loadLimits rows (0) versus the ampacity
        // rows (other). The same value is passed as the first argument of getRatedCurrentTable so
        // that the key and value columns line up. An empty value array, from an out-of-range
        // loadProfile or cableType, makes lookupParallelAlt throw when a key matches.
        double[] sections = getCurrentTable(loadProfile, cableType, ratedCurrent);
        // A calculationValue that is not in the key column gives 0 here, and the formula below
        // then divides by zero.
        double ratedCurrent1 = lookupParallelAlt(getRatedCurrentTable(ratedCurrent, cableType), sections, calculationValue);
        double limitTemp, tempFinal;
        // Everything before the degree sign is parsed after trimming, so "40 °C" gives 40; an
        // unparsable prefix keeps 30. The degree sign must be present, because an index of -1
        // makes substring throw StringIndexOutOfBoundsException.
        int suffixIndex = ambientTempText.indexOf("\u00B0");
        String startTxt = ambientTempText.substring(0, suffixIndex);
        double startTemp = 30;

        try {
            startTemp = Double.parseDouble(startTxt.trim());
        } catch (NumberFormatException ignored) {
        }

        tempFinal = startTemp;
        // cableType values 0 to 5 map to limits of 60, 75, 90, 110, 125 and 200. Any other value
        // falls back to 60.
        switch (cableType) {
            case 0: {
                limitTemp = 60;
                break;
            }
            case 1: {
                limitTemp = 75;
                break;
            }
            case 2: {
                limitTemp = 90;
                break;
            }
            case 3: {
                limitTemp = 110;
                break;
            }
            case 4: {
                limitTemp = 125;
                break;
            }
            case 5: {
                limitTemp = 200;
                break;
            }
            default: {
                limitTemp = 60;
            }
        }

        double deltaTemp = limitTemp - 30;
        // Example: an ambient of 40, cableType 2, iMax 50 and rated 100 give 40 + 60 × 0.25 = 55.
        double finalTemperature2 = tempFinal + deltaTemp * (Math.pow(iMax, 2) / Math.pow(ratedCurrent1, 2));

        return finalTemperature2;
    }

    /**
     * Returns 0 past the end, like getOrZero. A negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public double safeGet(double[] array, int arrayIndex) {

        if (arrayIndex > array.length - 1) {
            return 0;
        } else {
            return array[arrayIndex];
        }

    }

    /**
     * Same first-exact-match lookup as lookupParallel. It returns 0 on no match, and values must
     * have an entry at the matched index.
     */
    public double lookupParallelAlt(double[] keys, double[] values, double searchKey) {

        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == searchKey) {
                return values[i];
            }
        }
        return 0;
    }

    /**
     * Chooses a numeric key column and its aligned labels, then returns the label at the first
     * exact match of in, or the empty string. typeA 1 pairs with the E, F and G key columns and
     * any other typeA with B, C and D. cableType 4 and 5 choose the shorter columns, and every
     * other cableType, including values outside 0 to 5, chooses the longest.
     */
    public String getSizeLabelAlt(double in, int cableType, int typeA) {
        String[] sizeLabels;
        double[] impedanceRes1;

        if (typeA == 1) {
            switch (cableType) {
                case 4: {
                    sizeLabels = sizeLabelsH;
                    impedanceRes1 = impedanceResF;
                    break;
                }
                case 5: {
                    sizeLabels = sizeLabelsI;
                    impedanceRes1 = impedanceResG;
                    break;
                }
                default: {
                    sizeLabels = sizeLabelsG;
                    impedanceRes1 = impedanceResE;
                }
            }
        } else {
            switch (cableType) {
                case 4: {
                    sizeLabels = sizeLabelsE;
                    impedanceRes1 = impedanceResC;
                    break;
                }
                case 5: {
                    sizeLabels = sizeLabelsF;
                    impedanceRes1 = impedanceResD;
                    break;
                }
                default: {
                    sizeLabels = sizeLabelsD;
                    impedanceRes1 = impedanceResB;
                    break;
                }
            }
        }


        for (int i = 0; i < impedanceRes1.length; i++) {
            if (impedanceRes1[i] == in) {
                return sizeLabels[i];
            }
        }
        return "";
    }

    /**
     * Returns the key column for a position and phase: phase 0 uses the first array and any other
     * phase the second. Position 7 and above, and negative positions, fall to the default pair,
     * unlike getRatedCurrents, which returns an empty array outside 0 to 10.
     */
    public double[] getSectionsByType(int position, int phase) {
        double[] sectionList;
        switch (position) {
            case 0: {
                sectionList = phase == 0 ? standardSections : sectionsAltA;
                break;
            }
            case 1: {
                sectionList = phase == 0 ? sectionsSetA : sectionsAltB;
                break;
            }
            case 2: {
                sectionList = phase == 0 ? sectionsSetB : sectionsAltC;
                break;
            }
            case 3: {
                sectionList = phase == 0 ? sectionsSetC : sectionsAltD;
                break;
            }
            case 4: {
                sectionList = phase == 0 ? sectionsSetD : sectionsAltE;
                break;
            }
            case 5: {
                sectionList = phase == 0 ? sectionsSetE : sectionsAltF;
                break;
            }
            case 6: {
                sectionList = phase == 0 ? sectionsAltG : sectionsAltH;
                break;
            }
            default: {
                sectionList = phase == 0 ? sectionsCopper : sectionsAltI;
                break;
            }
        }
        return sectionList;
    }

    /**
     * Same search as findSmallestSection, with the same return layout, the same {0, 0, 0, 0}
     * result when nothing qualifies, and the same requirement that sectionTable be at least as
     * long as rateTable.
     */
    public double[] findSmallestSectionAlt(double[] sectionTable, double[] rateTable, double inputValue, double ampacityCoefficient, boolean isGroupMode, double requiredCapacity) {
        int upperLimit = 2;
        if (isGroupMode) {
            upperLimit = 5;
        }

        for (int i = 1; i < upperLimit; i++) {
            for (int j = 0; j < rateTable.length; j++) {
                if (rateTable[j] * ampacityCoefficient >= requiredCapacity / (double) i) {
                    double utilization = (double) i * rateTable[j] * ampacityCoefficient / (inputValue / 100) - 100;
                    return new double[]{sectionTable[j], i, utilization, (double) i * rateTable[j] * ampacityCoefficient};
                }
            }
        }
        return new double[]{0, 0, 0, 0};
    }

    /**
     * Maps a spacing to a factor by range. With whole numbers, 4 to 6 give 0.8, 7 to 9 give 0.7,
     * 10 to 20 give 0.5, 21 to 30 give 0.45, 31 to 40 give 0.4, 41 and up give 0.35, and 3 or
     * below gives 1.0.
     */
    public double getCorrectionFactor(double spacing) {
        double k5;
        if (spacing > 3 && spacing < 7) {
            k5 = 0.8;
        } else if (spacing > 6 && spacing < 10) {
            k5 = 0.7;
        } else if (spacing > 9 && spacing < 21) {
            k5 = 0.5;
        } else if (spacing > 20 && spacing < 31) {
            k5 = 0.45;
        } else if (spacing > 30 && spacing < 41) {
            k5 = 0.4;
        } else if (spacing > 40) {
            k5 = 0.35;
        } else {
            k5 = 1.0;
        }
        return k5;
    }

    /**
     * Returns the value column for a position and phase, using the same pairing as
     * lookupTableValue. A position outside 0 to 10 returns an empty array, which makes any lookup
     * against it throw when a key matches.
     */
    public double[] getRatedCurrents(int position, int phase) {
        double[] ratedList = new double[0];
        switch (position) {
            case 0: {
                ratedList = (phase == 0) ? ratedCurrentsA : ratedCurrentsG;
                break;
            }
            case 1: {
                ratedList = (phase == 0) ? ratedCurrentsE : ratedCurrentsK;
                break;
            }
            case 2: {
                ratedList = (phase == 0) ? ratedCurrentsF : ratedCurrentsL;
                break;
            }
            case 3: {
                ratedList = (phase == 0) ? ratedCurrentsB : ratedCurrentsH;
                break;
            }
            case 4: {
                ratedList = (phase == 0) ? ratedCurrentsC : ratedCurrentsI;
                break;
            }
            case 5: {
                ratedList = (phase == 0) ? ratedCurrentsD : ratedCurrentsJ;
                break;
            }
            case 6: {
                ratedList = (phase == 0) ? ratedCurrentsM : ratedCurrentsR;
                break;
            }
            case 7: {
                ratedList = (phase == 0) ? ratedCurrentsN : ratedCurrentsS;
                break;
            }
            case 8: {
                ratedList = (phase == 0) ? ratedCurrentsO : ratedCurrentsT;
                break;
            }
            case 9: {
                ratedList = (phase == 0) ? ratedCurrentsP : ratedCurrentsU;
                break;
            }
            case 10: {
                ratedList = (phase == 0) ? ratedCurrentsQ : ratedCurrentsV;
                break;
            }
        }
        return ratedList;
    }

    /**
     * Chooses a value column by loadProfile (0 or 1), then by ratedCurrent (0 versus any other
     * value), then by cableType (0 to 5). Anything outside those ranges returns the empty array.
     */
    public double[] getCurrentTable(int loadProfile, int cableType, int ratedCurrent) {
        double[] loadList = new double[0];
        switch (loadProfile) {
            case 0: {
                if (ratedCurrent == 0) {
                    switch (cableType) {
                        case 0: {
                            loadList = breakerCurrentsA;
                            break;
                        }
                        case 1: {
                            loadList = breakerCurrentsB;
                            break;
                        }
                        case 2: {
                            loadList = breakerCurrentsC;
                            break;
                        }
                        case 3: {
                            loadList = breakerCurrentsD;
                            break;
                        }
                        case 4: {
                            loadList = breakerCurrentsE;
                            break;
                        }
                        case 5: {
                            loadList = breakerCurrentsF;
                            break;
                        }
                    }
                } else {
                    switch (cableType) {
                        case 0: {
                            loadList = ampacityA;
                            break;
                        }
                        case 1: {
                            loadList = ampacityB;
                            break;
                        }
                        case 2: {
                            loadList = ampacityC;
                            break;
                        }
                        case 3: {
                            loadList = ampacityD;
                            break;
                        }
                        case 4: {
                            loadList = ampacityE;
                            break;
                        }
                        case 5: {
                            loadList = ampacityF;
                            break;
                        }
                    }
                }
                break;
            }
            case 1: {
                if (ratedCurrent == 0) {
                    switch (cableType) {
                        case 0: {
                            loadList = loadLimitsM;
                            break;
                        }
                        case 1: {
                            loadList = loadLimitsN;
                            break;
                        }
                        case 2: {
                            loadList = loadLimitsO;
                            break;
                        }
                        case 3: {
                            loadList = loadLimitsP;
                            break;
                        }
                        case 4: {
                            loadList = loadLimitsQ;
                            break;
                        }
                        case 5: {
                            loadList = loadLimitsR;
                            break;
                        }
                    }
                } else {
                    switch (cableType) {
                        case 0: {
                            loadList = ampacityG;
                            break;
                        }
                        case 1: {
                            loadList = ampacityH;
                            break;
                        }
                        case 2: {
                            loadList = ampacityI;
                            break;
                        }
                        case 3: {
                            loadList = ampacityJ;
                            break;
                        }
                        case 4: {
                            loadList = ampacityK;
                            break;
                        }
                        case 5: {
                            loadList = ampacityL;
                            break;
                        }
                    }
                }
                break;
            }
        }
        return loadList;
    }

    /**
     * Maps a spacing to a factor by range. With whole numbers, 4 to 6 give 0.8, 7 to 24 give 0.7,
     * 25 to 42 give 0.6, 43 and up give 0.5, and 3 or below gives 1.0.
     */
    public double getBundlingFactor(double spacing) {
        double k5;
        if (spacing > 3 && spacing < 7) {
            k5 = 0.8;
        } else if (spacing > 6 && spacing < 25) {
            k5 = 0.7;
        } else if (spacing > 24 && spacing < 43) {
            k5 = 0.6;
        } else if (spacing > 42) {
            k5 = 0.5;
        } else {
            k5 = 1.0;
        }
        return k5;
    }

    /**
     * Chooses a key column the same way getRatedCurrentTable does, with phase in place of its
     * first argument, and returns the entry at index. A cableType outside 0 to 5 leaves the empty
     * array, so any index throws ArrayIndexOutOfBoundsException.
     */
    public double getTableEntry(int index, int cableType, int phase) {
        double[] ratedList = new double[0];

        if (phase == 0) {
            switch (cableType) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    ratedList = impedanceResB;
                    break;
                }
                case 4: {
                    ratedList = impedanceResC;
                    break;
                }
                case 5: {
                    ratedList = impedanceResD;
                    break;

                }
            }
        } else {
            switch (cableType) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    ratedList = impedanceResE;
                    break;
                }
                case 4: {
                    ratedList = impedanceResF;
                    break;
                }
                case 5: {
                    ratedList = impedanceResG;
                    break;
                }
            }
        }

        return ratedList[index];
    }

    /**
     * Returns the key column that calcSupplyResult matches calculationValue against. When
     * indexPhase is 0, insulationClass 0 or 1 gives the 28-entry column and 2 gives the 30-entry
     * one, and any other insulationClass gives an empty array. Every other indexPhase gives the
     * 27-entry column.
     */
    public double[] getMaxCurrentTable(int indexPhase, int insulationClass) {
        double[] ratedList = new double[0];
        if (indexPhase == 0) {
            switch (insulationClass) {
                case 0:
                    ratedList = impedanceResAlt;
                    break;
                case 1:
                    ratedList = impedanceResAlt;
                    break;
                case 2:
                    ratedList = impedanceRes;
                    break;
            }
        } else {
            ratedList = reactanceA;
        }
        return ratedList;
    }

    /**
     * Returns the first breakerRatings entry at or above in; for example, 45 gives 100. An input
     * above 500 returns 0.
     */
    public double roundUpBreaker(double in){
        for (double section : breakerRatings) {
            if (section >= in) {
                return section;
            }
        }
        return 0;
    }

    /**
     * Chooses a row by indexPhase, where 2 and every other value use the longest row, and returns
     * the entry at insulationClass. For example, indexPhase 1 with insulationClass 6 gives 0.94.
     */
    public double getCoefficient(int indexPhase, int insulationClass) {
        double[] correctionTable;
        switch (indexPhase) {
            case 0:
                correctionTable = correctionAxisA;
                break;
            case 1:
                correctionTable = correctionAxisB;
                break;
            case 2:
            default:
                correctionTable = correctionAxisC;
                break;
        }
        return correctionTable[insulationClass];
    }

    /**
     * Uses a strict comparison, so an input that equals an entry moves up one step: 16 gives 20.
     * Any input of 125 or more returns 0.
     */
    public double roundUpFuse(double in){
        for (double section : fuseRatingsC) {
            if (section > in) {
                return section;
            }
        }
        return 0;
    }

    /**
     * Returns the entry at indexPhase from the row chosen by index. For example, index 2 with
     * indexPhase 3 gives 0.87; an indexPhase past the row throws.
     */
    public double getFactorByIndex(int index, int indexPhase) {
        double[] correctionTable;
        switch (index) {
            case 0:
                correctionTable = groupFactorsA;
                break;
            case 1:
                correctionTable = groupFactorsB;
                break;
            case 2:
                correctionTable = groupFactorsC;
                break;
            case 3:
                correctionTable = groupFactorsD;
                break;
            case 4:
                correctionTable = groupFactorsE;
                break;
            case 5:
                correctionTable = groupFactorsF;
                break;
            // An index outside 0 to 5 returns a neutral 1 without reading indexPhase at all.
            default:
                return 1;
        }
        return correctionTable[indexPhase];
    }

    /**
     * Returns the first standardRatingsAlt entry at or above in; for example, 13 gives 15. An
     * input above 6000 returns 0.
     */
    public double roundUpStandard(double in){
        for (double rating : standardRatingsAlt) {
            if (rating >= in) {
                return rating;
            }
        }
        return 0;
    }

    /**
     * Returns the key column that calcTempDerating matches against. cableType 0 chooses among B, C
     * and D and any other value among E, F and G. indexPhase 0 to 3 take the longest column, 4 and
     * 5 the shorter ones, and any other indexPhase returns an empty array.
     */
    public double[] getRatedCurrentTable(int cableType, int indexPhase) {
        double[] ratedList = new double[0];
        if (cableType == 0) {
            switch (indexPhase) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    ratedList = impedanceResB;
                    break;
                }
                case 4: {
                    ratedList = impedanceResC;
                    break;
                }
                case 5: {
                    ratedList = impedanceResD;
                    break;

                }
            }
        } else {
            switch (indexPhase) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    ratedList = impedanceResE;
                    break;
                }
                case 4: {
                    ratedList = impedanceResF;
                    break;
                }
                case 5: {
                    ratedList = impedanceResG;
                    break;
                }
            }
        }

        return ratedList;
    }
}
