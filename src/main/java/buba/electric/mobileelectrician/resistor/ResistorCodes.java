/*
 * Lookup tables for a resistor color-code screen: drawable IDs for color bands and lines, the text
 * labels and numeric values that go with them, and E-series preferred values. Within each group
 * the arrays share one index, so a single selected position picks the band image, the line image
 * and the label or value together. The class has no methods and no shared state beyond these
 * instance fields. The color-code tables are package-private; only the E-series arrays are public.
 */
package buba.electric.mobileelectrician.resistor;

import buba.electric.mobileelectrician.R;

/**
 * Every field is built fresh in each instance. A caller reads or indexes the arrays directly, so
 * any index must stay below the length of the group it comes from.
 */
public class ResistorCodes {
    /**
     * Significant-digit colors that exclude black: index i stands for digit i+1, so digit 4 is at
     * index 3, which is band_yellow.
     */
    int[] bandBrownToWhite = new int[]{
            // 1, 2, 3, 4, 5, 6, 7, 8, 9
            R.drawable.band_brown,
            R.drawable.band_red, R.drawable.band_orange, R.drawable.band_yellow, R.drawable.band_green,
            R.drawable.band_blue, R.drawable.band_violet, R.drawable.band_gray, R.drawable.band_white};
    /**
     * Parallel to bandBrownToWhite and lineBrownToWhite: the label at each index is the digit that
     * the colors at that index encode.
     */
    String[] digitLabels1To9 = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"};
    int[] lineBrownToWhite = new int[]{
            // 1, 2, 3, 4, 5, 6, 7, 8, 9
            R.drawable.brownline, R.drawable.redline, R.drawable.orangeline, R.drawable.yellowline,
            R.drawable.greenline, R.drawable.blueline, R.drawable.violetline, R.drawable.grayline, R.drawable.whiteline};
    /**
     * Same digit colors with black added first, so here the index equals the digit itself: digit 4
     * is at index 4, band_yellow.
     */
    int[] bandBlackToWhite = new int[]{
            // 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
            R.drawable.band_black,
            R.drawable.band_brown, R.drawable.band_red, R.drawable.band_orange, R.drawable.band_yellow, R.drawable.band_green,
            R.drawable.band_blue, R.drawable.band_violet, R.drawable.band_gray, R.drawable.band_white};
    /**
     * Ten labels, parallel to bandBlackToWhite and lineBlackToWhite, with index 0 shown as "0".
     */
    String[] digitLabels0To9 = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Line images parallel to bandBlackToWhite; index 0 is blackline.
     */
    int[] lineBlackToWhite = new int[]{
            // 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
            R.drawable.blackline,
            R.drawable.brownline, R.drawable.redline, R.drawable.orangeline, R.drawable.yellowline, R.drawable.greenline,
            R.drawable.blueline, R.drawable.violetline, R.drawable.grayline, R.drawable.whiteline};
    /**
     * Second set of first-digit colors using the "1"-suffixed band drawables. It keeps the same
     * brown-to-white order, so index i still means digit i+1.
     */
    int[] altBandBrownToWhite = new int[]{
            // 1, 2, 3, 4, 5, 6, 7, 8, 9
            R.drawable.band_brown1,
            R.drawable.band_red1, R.drawable.band_orange1, R.drawable.band_yellow1, R.drawable.band_green1,
            R.drawable.band_blue1, R.drawable.band_violet1, R.drawable.band_gray1, R.drawable.band_white1};
    /**
     * Labels for the alternate first-digit set, one per index of altBandBrownToWhite.
     */
    String[] altDigitLabels1To9 = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Line images for the alternate first-digit set; they are the same line drawables as in
     * lineBrownToWhite.
     */
    int[] altLineBrownToWhite = new int[]{
            // 1, 2, 3, 4, 5, 6, 7, 8, 9
            R.drawable.brownline, R.drawable.redline, R.drawable.orangeline, R.drawable.yellowline,
            R.drawable.greenline, R.drawable.blueline, R.drawable.violetline, R.drawable.grayline, R.drawable.whiteline};
    /**
     * Alternate zero-to-nine band set. It uses the plain band drawables, and its index again
     * equals the digit.
     */
    int[] altBandBlackToWhite = new int[]{
            // 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
            R.drawable.band_black,
            R.drawable.band_brown, R.drawable.band_red, R.drawable.band_orange, R.drawable.band_yellow, R.drawable.band_green,
            R.drawable.band_blue, R.drawable.band_violet, R.drawable.band_gray, R.drawable.band_white};
    /**
     * Labels for the alternate zero-to-nine set.
     */
    String[] altDigitLabels0To9 = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Line images for the alternate zero-to-nine set.
     */
    int[] altLineBlackToWhite = new int[]{
            // 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
            R.drawable.blackline,
            R.drawable.brownline, R.drawable.redline, R.drawable.orangeline, R.drawable.yellowline, R.drawable.greenline,
            R.drawable.blueline, R.drawable.violetline, R.drawable.grayline, R.drawable.whiteline};
    /**
     * Multiplier colors: indices 0 to 9 run black to white, and gold and silver follow at 10 and
     * 11. The index lines up with multiplierValues, so band_gold at 10 means ×0.1.
     */
    int[] bandBlackToSilver = new int[]{
            // 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0.1, 0.01
            R.drawable.band_black,
            R.drawable.band_brown, R.drawable.band_red, R.drawable.band_orange, R.drawable.band_yellow, R.drawable.band_green,
            R.drawable.band_blue, R.drawable.band_violet, R.drawable.band_gray, R.drawable.band_white, R.drawable.band_gold, R.drawable.band_silver};
    /**
     * Factor for each multiplier band. Up to index 9 the factor is 10 to the power of the index;
     * the last two entries are below one. For example, digits 4 and 7 with red (index 2) give 47 ×
     * 1e2 = 4700.
     */
    double[] multiplierValues = new double[]{
            // 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0.1, 0.01
            1e0, 1e1, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 0.1, 0.01};
    /**
     * Line images in the same twelve-entry order as bandBlackToSilver and multiplierValues.
     */
    int[] lineBlackToSilver = new int[]{
            // 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0.1, 0.01
            R.drawable.blackline,
            R.drawable.brownline, R.drawable.redline, R.drawable.orangeline, R.drawable.yellowline,
            R.drawable.greenline, R.drawable.blueline, R.drawable.violetline, R.drawable.grayline, R.drawable.whiteline,
            R.drawable.goldline, R.drawable.silverline};
    //        1%, 2%, 0.5%, 0.25%, 0.1%, 0.05%, 5%, 10%
    int[] toleranceBands = new int[]{
            R.drawable.band_brown,
            R.drawable.band_red, R.drawable.band_green, R.drawable.band_blue, R.drawable.band_violet,
            R.drawable.band_gray, R.drawable.band_gold, R.drawable.band_silver};
    /**
     * Tolerance percentages, parallel to toleranceBands and toleranceLines. The order follows the
     * colors, not the size: index 6 is gold, "5", and index 7 is silver, "10".
     */
    String[] toleranceLabels = new String[]{"1", "2", "0.5", "0.25", "0.1", "0.05", "5", "10"};
    /**
     * Eight multiplier colors starting with silver and gold. This order differs from
     * bandBlackToSilver, so an index here does not select the factor at the same index of
     * multiplierValues.
     */
    int[] multiplierBands = new int[]{
            R.drawable.band_silver, R.drawable.band_gold,
            R.drawable.band_red, R.drawable.band_brown, R.drawable.band_green, R.drawable.band_blue, R.drawable.band_violet, R.drawable.band_gray};
    /**
     * Line images matching multiplierBands index for index.
     */
    int[] multiplierLines = new int[]{
            R.drawable.silverline, R.drawable.goldline,
            R.drawable.redline, R.drawable.brownline, R.drawable.greenline, R.drawable.blueline, R.drawable.violetline, R.drawable.grayline};
    //        1%, 2%, 0.5%, 0.25%, 0.1%, 0.05%, 5%, 10%
    int[] toleranceLines = new int[]{
            R.drawable.brownline,
            R.drawable.redline, R.drawable.greenline, R.drawable.blueline, R.drawable.violetline,
            R.drawable.grayline, R.drawable.goldline, R.drawable.silverline};
    /**
     * Temperature-coefficient colors, black through gray, using the "6"-suffixed band drawables.
     * The index matches tempCoefficientLabels; for example, index 4 is yellow, which is "25
     * ppm/K".
     */
    int[] ppmBandBlackToGray = new int[]{
            // 250,100, 50, 15, 25, 20, 10, 5, 1
            R.drawable.band_black6, R.drawable.band_brown6, R.drawable.band_red6, R.drawable.band_orange6, R.drawable.band_yellow6,
            R.drawable.band_green6, R.drawable.band_blue6, R.drawable.band_violet6, R.drawable.band_gray6};
    /**
     * Labels given in color order, so the values are not sorted: 15 sits before 25 and 20.
     */
    String[] tempCoefficientLabels = new String[]{"250 ppm/K", "100 ppm/K", "50 ppm/K", "15 ppm/K", "25 ppm/K", "20 ppm/K",
            "10 ppm/K", "5 ppm/K", "1 ppm/K"};
    /**
     * Line images for the coefficient bands: nine entries from blackline to grayline, parallel to
     * ppmBandBlackToGray.
     */
    int[] lineBlackToGray = new int[]{
            // 250,100, 50, 15, 25, 20, 10, 5, 1
            R.drawable.blackline,
            R.drawable.brownline, R.drawable.redline, R.drawable.orangeline, R.drawable.yellowline, R.drawable.greenline,
            R.drawable.blueline, R.drawable.violetline, R.drawable.grayline};

    // E-series preferred values, scaled to one decade starting at 0.1
    public double[] e192Values = new double[]{0.1, 0.101, 0.102, 0.104, 0.105, 0.106, 0.107, 0.109, 0.110, 0.111, 0.113, 0.114, 0.115,
            0.117, 0.118, 0.120, 0.121, 0.123, 0.124, 0.126, 0.127, 0.129, 0.130, 0.132, 0.133, 0.135, 0.137, 0.138, 0.140, 0.142,
            0.143, 0.145, 0.147, 0.149, 0.150, 0.152, 0.154, 0.156, 0.158, 0.160, 0.162, 0.164, 0.165, 0.167, 0.169, 0.172, 0.174,
            0.176, 0.178, 0.180, 0.182, 0.184, 0.187, 0.189, 0.191, 0.193, 0.196, 0.198, 0.200, 0.203, 0.205, 0.208, 0.210, 0.213,
            0.215, 0.218, 0.221, 0.223, 0.226, 0.229, 0.232, 0.234, 0.237, 0.240, 0.243, 0.246, 0.249, 0.252, 0.255, 0.258, 0.261,
            0.264, 0.267, 0.271, 0.274, 0.277, 0.280, 0.284, 0.287, 0.291, 0.294, 0.298, 0.301, 0.305, 0.309, 0.312, 0.316, 0.320,
            0.324, 0.328, 0.332, 0.336, 0.340, 0.344, 0.348, 0.352, 0.357, 0.361, 0.365, 0.370, 0.374, 0.379, 0.383, 0.388, 0.392,
            0.397, 0.402, 0.407, 0.412, 0.417, 0.422, 0.427, 0.432, 0.437, 0.442, 0.448, 0.453, 0.459, 0.464, 0.470, 0.475, 0.481,
            0.487, 0.493, 0.499, 0.505, 0.511, 0.517, 0.523, 0.530, 0.536, 0.542, 0.549, 0.556, 0.562, 0.569, 0.576, 0.583, 0.590,
            0.597, 0.604, 0.612, 0.619, 0.626, 0.634, 0.642, 0.649, 0.657, 0.665, 0.673, 0.681, 0.690, 0.698, 0.706, 0.715, 0.723,
            0.732, 0.741, 0.750, 0.759, 0.768, 0.777, 0.787, 0.796, 0.806, 0.816, 0.825, 0.835, 0.845, 0.856, 0.866, 0.876, 0.887,
            0.898, 0.909, 0.920, 0.931, 0.942, 0.953, 0.965, 0.976, 0.988};
    /**
     * Sorted ascending from 0.1 to below 1. Each entry of e48Values is at an even index here:
     * index 2 holds 0.105, index 4 holds 0.110.
     */
    public double[] e96Values = new double[]{0.1, 0.102, 0.105, 0.107, 0.110, 0.113, 0.115, 0.118,
            0.121, 0.124, 0.127, 0.130, 0.133, 0.137, 0.140, 0.143, 0.147, 0.150, 0.154, 0.158, 0.162, 0.165, 0.169, 0.174, 0.178,
            0.182, 0.187, 0.191, 0.196, 0.200, 0.205, 0.210, 0.215, 0.221, 0.226, 0.232, 0.237, 0.243, 0.249, 0.255, 0.261, 0.267,
            0.274, 0.280, 0.287, 0.294, 0.301, 0.309, 0.316, 0.324, 0.332, 0.340, 0.348, 0.357, 0.365, 0.374, 0.383, 0.392, 0.402,
            0.412, 0.422, 0.432, 0.442, 0.453, 0.464, 0.475, 0.487, 0.499, 0.511, 0.523, 0.536, 0.549, 0.562, 0.576, 0.590, 0.604,
            0.619, 0.634, 0.649, 0.665, 0.681, 0.698, 0.715, 0.732, 0.750, 0.768, 0.787, 0.806, 0.825, 0.845, 0.866, 0.887, 0.909,
            0.931, 0.953, 0.976};
    /**
     * Forty-eight ascending values, each equal to every second entry of e96Values.
     */
    public double[] e48Values = new double[]{0.1, 0.105, 0.110, 0.115, 0.121, 0.127, 0.133, 0.140,
            0.147, 0.154, 0.162, 0.169, 0.178, 0.187, 0.196, 0.205, 0.215, 0.226, 0.237, 0.249, 0.261, 0.274, 0.287, 0.301, 0.316,
            0.332, 0.348, 0.365, 0.383, 0.402, 0.422, 0.442, 0.464, 0.487, 0.511, 0.536, 0.562, 0.590, 0.619, 0.649, 0.681, 0.715,
            0.750, 0.787, 0.825, 0.866, 0.909, 0.953};
    /**
     * Twenty-four values stored with two significant digits; a value scales by a power of ten, so
     * 0.47 × 1e3 = 470.
     */
    public double[] e24Values = new double[]{0.1, 0.11, 0.12, 0.13, 0.15, 0.16, 0.18, 0.2, 0.22, 0.24,
            0.27, 0.3, 0.33, 0.36, 0.39, 0.43, 0.47, 0.51, 0.56, 0.62, 0.68, 0.75, 0.82, 0.91};
    /**
     * Every second entry of e24Values, starting from 0.1.
     */
    public double[] e12Values = new double[]{0.1, 0.12, 0.15, 0.18, 0.22, 0.27, 0.33, 0.39, 0.47, 0.56, 0.68, 0.82};
    /**
     * Every second entry of e12Values: 0.1, 0.15, 0.22, 0.33, 0.47 and 0.68 sit at indices 0, 2,
     * 4, 6, 8 and 10 there.
     */
    public double[] e6Values = new double[]{0.1, 0.15, 0.22, 0.33, 0.47, 0.68};
}
