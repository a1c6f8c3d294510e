/*
 * Sizes cables from fixed lookup tables: parallel arrays of section sizes, per-section values,
 * position-indexed factor arrays and a list of breaker steps. getBaseValues picks a key array of
 * sections, and getRatingTable picks the value array from the same insulation and HSDtable indices
 * plus LDStable, so index i in one lines up with index i in the other. getRatingForValue,
 * lookupByValue and calculateTemperature search those keys by exact equality. selectSection walks
 * a value array scaled by a correction factor from the caller, and the factor getters each return
 * one array entry. The only state is the arrays set when an instance is built, and no method
 * writes to them.
 */
package buba.electric.mobileelectrician.cable;

/**
 * Holds nothing but the arrays below, initialised per instance; since every method only reads
 * them, one instance can serve any number of calculations in any order.
 */
class CableCalculator {

    /**
     * Sixteen section keys. getBaseValues returns this array itself, not a copy, for insulation
     * type 0 unless HSDtable is 6, pairing it with the sixteen-entry value arrays.
     */
    private double[] sectionsStandard = {1.5, 2.5, 4, 6, 10, 16, 25, 35, 50, 70, 95, 120, 150, 185, 240, 300};
    /**
     * sectionsLarge (13 entries) pairs with the thirteen-entry busbarRatings arrays when HSDtable
     * is 6; sectionsMedium (15) pairs with the fifteen-entry arrays chosen for insulation type 1;
     * sectionsFrom16 (11) pairs with the eleven-entry voltageDropTable arrays for insulation type
     * 1 with HSDtable 9.
     */
    private double[]  sectionsLarge = {25, 35, 50, 70, 95, 120, 150, 185, 240, 300, 400, 500, 630},
            sectionsMedium = {2.5, 4, 6, 10, 16, 25, 35, 50, 70, 95, 120, 150, 185, 240, 300},
            sectionsFrom16 = {16, 25, 35, 50, 70, 95, 120, 150, 185, 240, 300};
    /**
     * Read only by index, so entry i belongs to section sectionsStandard[i]: index 0 pairs with
     * 1.5 and index 15 with 300.
     */
    private double[] ratingsCopperPvcA = {14.5, 19.5, 26, 34, 46, 61, 80, 99, 119, 151, 182, 210, 240, 273, 321, 367};
    /**
     * Holds the same sixteen values as sectionsStandard, but is package-visible rather than
     * private.
     */
    double[] sectionsCommon = {1.5, 2.5, 4, 6, 10, 16, 25, 35, 50, 70, 95, 120, 150, 185, 240, 300};
    /**
     * Each value array must be as long as the key array it is paired with in getBaseValues,
     * because a key's index is used directly on it: sixteen-entry arrays go with sectionsStandard,
     * fifteen-entry ones with sectionsMedium, thirteen-entry busbarRatings with sectionsLarge and
     * eleven-entry voltageDropTable with sectionsFrom16. The factor arrays near the end are read
     * by position: correctionFactors has 12 entries, each groupingFactors array 5, each
     * ambientFactors array 4 and each harmonicFactors array 8.
     */
    private double[] ratingsCopperPvcB = {13.5, 18, 24, 31, 42, 56, 73, 89, 108, 136, 164, 188, 216, 245, 286, 328},
            ratingsCopperPvcC = {19, 26, 35, 45, 61, 81, 106, 131, 158, 200, 241, 278, 318, 362, 424, 486},
            ratingsCopperPvcD = {17, 23, 31, 40, 54, 73, 95, 117, 141, 179, 216, 249, 285, 324, 380, 435},
            ratingsCopperPvcE = {15, 20, 26, 36, 48, 63, 77, 93, 118, 142, 164, 189, 215, 252, 289},
            ratingsCopperPvcF = {14, 18.5, 24, 32, 43, 57, 70, 84, 107, 129, 149, 170, 194, 227, 261},
            ratingsCopperPvcG = {20, 27, 35, 48, 64, 84, 103, 125, 158, 191, 220, 253, 288, 338, 387},
            ratingsCopperPvcH = {19, 25, 32, 44, 58, 76, 94, 113, 142, 171, 197, 226, 256, 300, 344},
            ratingsAluminumPvcA = {14, 18.5, 25, 32, 43, 57, 75, 92, 110, 139, 167, 192, 219, 248, 291, 334},
            ratingsAluminumPvcB = {13, 17.5, 23, 29, 39, 52, 68, 83, 99, 125, 150, 172, 196, 223, 261, 298},
            ratingsAluminumPvcC = {16.5, 22, 30, 38, 51, 68, 89, 109, 130, 164, 197, 227, 259, 295, 346, 396},
            ratingsAluminumPvcD = {18.5, 25, 33, 42, 57, 76, 99, 121, 145, 183, 220, 253, 290, 329, 386, 442},
            ratingsAluminumPvcE = {14.5, 19.5, 25, 33, 44, 58, 71, 86, 108, 130, 150, 172, 195, 229, 263},
            ratingsAluminumPvcF = {13.5, 17.5, 23, 31, 41, 53, 65, 78, 98, 118, 135, 155, 176, 207, 237},
            ratingsAluminumPvcG = {18, 24, 31, 41, 55, 71, 87, 104, 131, 157, 180, 206, 233, 273, 313},
            ratingsAluminumPvcH = {19.5, 26, 33, 45, 60, 78, 96, 115, 145, 175, 201, 230, 262, 307, 352},
            ratingsXlpeA = {15.5, 21, 28, 36, 50, 68, 89, 110, 134, 171, 207, 239, 262, 296, 346, 394},
            ratingsXlpeB = {17.5, 24, 32, 41, 57, 76, 101, 125, 151, 192, 232, 269, 300, 341, 400, 458},
            ratingsXlpeC = {20, 28, 37, 48, 66, 88, 117, 144, 175, 222, 269, 312, 342, 384, 450, 514},
            ratingsXlpeD = {23, 31, 42, 54, 75, 100, 133, 164, 198, 253, 306, 354, 393, 449, 528, 603},
            ratingsXlpeE = {16.5, 22, 28, 39, 53, 70, 86, 104, 133, 161, 186, 204, 230, 269, 306},
            ratingsXlpeF = {18.5, 25, 32, 44, 60, 79, 97, 118, 150, 181, 210, 234, 266, 312, 358},
            ratingsXlpeG = {22, 29, 38, 52, 71, 93, 116, 140, 179, 217, 251, 267, 300, 351, 402},
            ratingsXlpeH = {25, 33, 43, 59, 79, 105, 130, 157, 200, 242, 281, 307, 351, 412, 471},
            ratingsCopperXlpeA = {15, 20, 27, 34, 46, 62, 80, 99, 118, 149, 179, 206, 225, 255, 297, 339},
            ratingsCopperXlpeB = {16.5, 23, 30, 38, 52, 69, 90, 111, 133, 168, 201, 232, 258, 294, 344, 394},
            ratingsCopperXlpeC = {19.5, 26, 35, 44, 60, 80, 105, 128, 154, 194, 233, 268, 300, 340, 398, 455},
            ratingsCopperXlpeD = {22, 30, 40, 51, 69, 91, 119, 146, 175, 221, 265, 305, 334, 384, 459, 532},
            ratingsAluminumXlpeA = {15.5, 21, 27, 36, 48, 62, 77, 92, 116, 139, 160, 176, 199, 232, 265},
            ratingsAluminumXlpeB = {17.5, 24, 30, 41, 54, 71, 86, 104, 131, 157, 181, 201, 230, 269, 308},
            ratingsAluminumXlpeC = {21, 28, 35, 48, 64, 84, 103, 124, 156, 188, 216, 240, 272, 318, 364},
            ratingsAluminumXlpeD = {23, 31, 40, 54, 72, 94, 115, 138, 175, 210, 242, 261, 300, 358, 415},
            ratingsCopperBuriedA = {17.5, 24, 32, 41, 57, 76, 96, 119, 144, 184, 223, 259, 299, 341, 403, 464},
            ratingsCopperBuriedB = {19.5, 27, 36, 46, 63, 85, 112, 138, 168, 213, 258, 299, 344, 392, 461, 530},
            ratingsCopperBuriedC = {22, 30, 40, 52, 71, 96, 119, 147, 179, 229, 278, 322, 371, 424, 500, 576},
            ratingsCopperBuriedD = {24, 33, 45, 58, 80, 107, 138, 171, 209, 269, 328, 382, 441, 506, 599, 693},
            ratingsAluminumBuriedA = {18.5, 25, 32, 44, 59, 73, 90, 110, 140, 170, 197, 227, 259, 305, 351},
            ratingsAluminumBuriedB = {21, 28, 36, 49, 66, 83, 103, 125, 160, 195, 226, 261, 298, 352, 406},
            ratingsAluminumBuriedC = {24, 32, 41, 57, 76, 90, 112, 136, 174, 211, 245, 283, 323, 382, 440},
            ratingsAluminumBuriedD = {26, 35, 45, 62, 84, 101, 126, 154, 198, 241, 280, 324, 371, 439, 508},
            ratingsCopperAirA = {18.5, 25, 34, 43, 60, 80, 101, 126, 153, 196, 238, 276, 319, 364, 430, 497},
            ratingsCopperAirB = {22, 30, 40, 51, 70, 94, 119, 148, 180, 232, 282, 328, 379, 434, 514, 593},
            ratingsCopperAirC = {23, 32, 42, 54, 75, 100, 127, 158, 192, 246, 298, 346, 399, 456, 538, 621},
            ratingsCopperAirD = {26, 36, 49, 63, 86, 115, 149, 185, 225, 289, 352, 410, 473, 542, 641, 741},
            ratingsAluminumAirA = {19.5, 26, 33, 46, 61, 78, 96, 117, 150, 183, 212, 245, 280, 330, 381},
            ratingsAluminumAirB = {23, 31, 39, 54, 73, 89, 111, 135, 173, 210, 244, 282, 322, 380, 439},
            ratingsAluminumAirC = {24, 32, 42, 58, 77, 97, 120, 146, 187, 227, 263, 304, 347, 409, 471},
            ratingsAluminumAirD = {28, 38, 49, 67, 91, 108, 135, 164, 211, 257, 300, 346, 397, 470, 543},
            busbarRatingsA = {131, 162, 196, 251, 304, 352, 406, 463, 546, 629, 754, 868, 1005},
            busbarRatingsB = {110, 137, 167, 216, 264, 308, 356, 409, 485, 561, 656, 749, 855},
            busbarRatingsC = {161, 200, 242, 310, 377, 437, 504, 575, 679, 783, 940, 1083, 1254},
            busbarRatingsD = {135, 169, 207, 268, 328, 383, 444, 510, 607, 703, 823, 946, 1088},
            busbarRatingsE = {114, 143, 174, 225, 275, 321, 372, 427, 507, 587, 689, 789, 905},
            busbarRatingsF = {141, 176, 216, 279, 342, 400, 464, 533, 634, 736, 868, 998, 1151},
            busbarRatingsG = {98, 122, 149, 192, 235, 273, 316, 363, 430, 497, 600, 694, 808},
            busbarRatingsH = {121, 150, 184, 237, 289, 337, 389, 447, 530, 613, 740, 856, 996},
            busbarRatingsI = {87, 109, 133, 173, 212, 247, 287, 330, 392, 455, 552, 640, 746},
            busbarRatingsJ = {107, 135, 165, 215, 264, 308, 358, 413, 492, 571, 694, 806, 942},
            busbarRatingsK = {84, 105, 128, 166, 203, 237, 274, 315, 375, 434, 526, 610, 711},
            busbarRatingsL = {103, 129, 159, 206, 253, 296, 343, 395, 471, 547, 663, 770, 899},
            resistanceTableA = {21, 28, 36, 44, 58, 75, 96, 115, 135, 167, 197, 223, 251, 281, 324, 365},
            resistanceTableB = {25, 33, 48, 53, 71, 91, 116, 139, 164, 203, 239, 271, 306, 343, 395, 496},
            resistanceTableC = {22, 29, 37, 46, 60, 78, 99, 119, 140, 173, 204, 231, 261, 292, 336, 379},
            resistanceTableD = {18, 24, 30, 38, 50, 64, 82, 98, 116, 143, 169, 192, 217, 243, 280, 316},
            resistanceTableE = {22, 28, 35, 46, 59, 75, 90, 106, 130, 154, 174, 197, 220, 253, 286},
            resistanceTableF = {26, 33, 42, 55, 71, 90, 108, 128, 158, 186, 211, 238, 267, 307, 346},
            resistanceTableG = {22, 29, 36, 47, 61, 77, 93, 109, 135, 159, 180, 204, 228, 262, 296},
            resistanceTableH = {18.5, 24, 30, 39, 50, 64, 77, 91, 112, 132, 150, 169, 190, 218, 247},
            reactanceTableA = {23, 30, 39, 49, 65, 74, 107, 129, 153, 188, 226, 257, 287, 324, 375, 419},
            reactanceTableB = {27, 35, 46, 58, 77, 100, 129, 155, 183, 225, 270, 306, 343, 387, 448, 502},
            reactanceTableC = {22, 28, 38, 48, 64, 83, 110, 132, 156, 192, 230, 261, 293, 331, 382, 427},
            reactanceTableD = {19, 24, 33, 41, 54, 70, 92, 110, 130, 162, 193, 220, 246, 278, 320, 359},
            voltageDropTableA = {64, 82, 98, 117, 144, 172, 197, 220, 250, 290, 326},
            voltageDropTableB = {76, 98, 117, 139, 170, 204, 233, 261, 296, 343, 386},
            voltageDropTableC = {63, 82, 98, 117, 145, 173, 200, 224, 255, 298, 336},
            voltageDropTableD = {53, 69, 83, 99, 122, 148, 169, 189, 214, 250, 282},
            correctionFactors = {1.0, 0.8, 0.7, 0.65, 0.6, 0.57, 0.54, 0.52, 0.5, 0.45, 0.41, 0.38},
            groupingFactorsA = {0.75, 0.8, 0.85, 0.9, 0.9},
            groupingFactorsB = {0.65, 0.7, 0.75, 0.8, 0.85},
            groupingFactorsC = {0.6, 0.6, 0.7, 0.75, 0.8},
            groupingFactorsD = {0.55, 0.55, 0.65, 0.7, 0.8},
            groupingFactorsE = {0.5, 0.55, 0.6, 0.7, 0.8},
            groupingFactorsF = {0.45, 0.51, 0.59, 0.67, 0.76},
            groupingFactorsG = {0.43, 0.48, 0.57, 0.65, 0.75},
            groupingFactorsH = {0.41, 0.46, 0.55, 0.63, 0.74},
            groupingFactorsI = {0.36, 0.42, 0.51, 0.59, 0.71},
            groupingFactorsJ = {0.32, 0.38, 0.47, 0.56, 0.68},
            groupingFactorsK = {0.29, 0.35, 0.44, 0.53, 0.66},
            ambientFactorsXlpeA = {0.85, 0.9, 0.95, 0.95},
            ambientFactorsXlpeB = {0.75, 0.85, 0.9, 0.95},
            ambientFactorsXlpeC = {0.7, 0.8, 0.85, 0.9},
            ambientFactorsXlpeD = {0.65, 0.8, 0.85, 0.9},
            ambientFactorsXlpeE = {0.6, 0.8, 0.8, 0.9},
            ambientFactorsXlpeF = {0.57, 0.76, 0.8, 0.88},
            ambientFactorsXlpeG = {0.54, 0.74, 0.78, 0.88},
            ambientFactorsXlpeH = {0.52, 0.73, 0.77, 0.87},
            ambientFactorsXlpeI = {0.49, 0.72, 0.76, 0.86},
            ambientFactorsXlpeJ = {0.47, 0.70, 0.75, 0.86},
            ambientFactorsXlpeK = {0.45, 0.69, 0.74, 0.85},
            ambientFactorsXlpeL = {0.44, 0.68, 0.73, 0.85},
            ambientFactorsXlpeM = {0.42, 0.68, 0.72, 0.84},
            ambientFactorsXlpeN = {0.41, 0.67, 0.72, 0.84},
            ambientFactorsXlpeO = {0.39, 0.66, 0.71, 0.83},
            ambientFactorsXlpeP = {0.38, 0.65, 0.70, 0.83},
            ambientFactorsXlpeQ = {0.37, 0.65, 0.70, 0.83},
            ambientFactorsXlpeR = {0.35, 0.64, 0.69, 0.82},
            ambientFactorsXlpeS = {0.34, 0.63, 0.68, 0.82},
            ambientFactorsPvcA = {0.8, 0.9, 0.9, 0.95},
            ambientFactorsPvcB = {0.7, 0.8, 0.85, 0.9},
            ambientFactorsPvcC = {0.65, 0.75, 0.8, 0.9},
            ambientFactorsPvcD = {0.6, 0.7, 0.8, 0.9},
            ambientFactorsPvcE = {0.6, 0.7, 0.8, 0.9},
            ambientFactorsPvcF = {0.53, 0.66, 0.76, 0.87},
            ambientFactorsPvcG = {0.50, 0.63, 0.74, 0.87},
            ambientFactorsPvcH = {0.47, 0.61, 0.73, 0.86},
            ambientFactorsPvcI = {0.45, 0.59, 0.72, 0.85},
            ambientFactorsPvcJ = {0.43, 0.57, 0.70, 0.85},
            ambientFactorsPvcK = {0.41, 0.56, 0.69, 0.84},
            ambientFactorsPvcL = {0.39, 0.54, 0.68, 0.84},
            ambientFactorsPvcM = {0.37, 0.53, 0.68, 0.83},
            ambientFactorsPvcN = {0.35, 0.52, 0.67, 0.83},
            ambientFactorsPvcO = {0.34, 0.51, 0.66, 0.83},
            ambientFactorsPvcP = {0.33, 0.50, 0.65, 0.82},
            ambientFactorsPvcQ = {0.31, 0.49, 0.65, 0.82},
            ambientFactorsPvcR = {0.30, 0.48, 0.64, 0.82},
            ambientFactorsPvcS = {0.29, 0.47, 0.63, 0.81},
            harmonicFactorsA = {1, 1.88, 1.62, 1.5, 1.28, 1.12, 1, 0.9},
            harmonicFactorsB = {1, 1.28, 1.2, 1.18, 1.1, 1.05, 1, 0.96};
        /**
         * Package-visible. getAmbientCorrection reads it for insulation types other than 7, 8 and
         * 9 when installMethod is 0, 1 or 4, so positions 0 to 11 are valid.
         */
        double[] groupingFactorsMain = {1, 1.22, 1.17, 1.12, 1.06, 1, 0.94, 0.87, 0.79, 0.71, 0.61, 0.5};
        /**
         * ambientFactorsMain (16 entries) serves the other installMethods of that same branch;
         * ambientFactorsAlt (12) and ambientFactorsAlt2 (16) serve insulation types 7, 8 and 9.
         * Each of these, like groupingFactorsMain, holds 1 at position 0.
         */
        double[] ambientFactorsMain = {1, 1.15, 1.12, 1.08, 1.04, 1, 0.96, 0.91, 0.87, 0.82, 0.76, 0.71, 0.65, 0.58, 0.5, 0.41},
            ambientFactorsAlt = {1, 1.1, 1.05, 1, 0.95, 0.89, 0.84, 0.77, 0.71, 0.63, 0.55, 0.45},
            ambientFactorsAlt2 = {1, 1.07, 1.04, 1, 0.96, 0.93, 0.89, 0.85, 0.8, 0.76, 0.71, 0.65, 0.6, 0.53, 0.46, 0.38};

    /**
     * Ascending steps searched from the front by roundUpToBreaker. The order matters because the
     * first entry at or above the request wins; the leading 0 is what any request of zero or less
     * gets.
     */
    private double[] breakerRatings = {0, 0.5, 1.0, 1.6, 2, 3, 4, 5, 6, 8, 10, 13, 16, 20, 25, 32, 40, 50, 63, 80, 100, 125, 150, 160, 175, 200, 225, 250, 315, 350, 400, 450, 500, 630, 700, 800, 1000, 1200, 1600, 2000, 2500, 3000, 4000, 5000, 6000};

    /**
     * Returns the smallest step not below amps: 17 gives 20, and 20 gives 20 itself. Requests
     * above 6000, and NaN (every comparison with it is false), fall out of the loop and get 0, the
     * same value a request of zero or less gets from the first step.
     */
    double roundUpToBreaker(double amps) {
        for (double breakerRating : breakerRatings) {
            if (breakerRating >= amps) {
                return breakerRating;
            }
        }
        return 0;
    }

    /**
     * Reads the twelve-entry correctionFactors directly, so pos must be 0 to 11 or
     * ArrayIndexOutOfBoundsException is thrown. Position 0 gives 1.0 and the values fall to 0.38
     * at position 11.
     */
    double getCorrectionFactor(int pos) {
        return correctionFactors[pos];
    }

    /**
     * Despite its name, current is matched against section keys, not ratings. With insulation 0,
     * cableType 0 and installationMethod 1, a current of 4 hits key index 2 and returns
     * ratingsCopperPvcA[2], which is 26. No match gives 0. If installationMethod is not mapped for
     * this pair, the value array is empty and a matching key throws
     * ArrayIndexOutOfBoundsException.
     */
    double getRatingForValue(int insulation, int cableType, int installationMethod, double current) {
        //section sizes used as lookup keys
        double[] ratingTableKeys = getBaseValues(insulation, cableType);
        //use key to select rating
        double[] ratingTableValues = getRatingTable(insulation, cableType, installationMethod);
        double result = 0;
        for (int i = 0; i < ratingTableKeys.length; i++) {
            // Exact double equality, so the argument must be one of the literal section values:
            // 2.5 matches, 2.50001 does not.
            if (ratingTableKeys[i] == current) {
                result = ratingTableValues[i];
                break;
            }
        }
        return result;
    }

    /**
     * Looks up the rating for section baseCurrentMotor and scales it by correcteur. It then adds
     * to the ambient a rise of deltaTemp times (watts / rating) squared. Example: insulationType
     * 0, HSDtable 0, LDStable 1, baseCurrentMotor 4 and correcteur 1 give a rating of 26. loadForm
     * 0 gives ambient 30, maxTemp 70 and deltaTemp 40. With watts 13 the result is 169 / 676 * 40
     * + 30 = 40.
     */
    double calculateTemperature(String ambiantString, double baseCurrentMotor, double watts, int loadForm, int
            HSDtable, int LDStable, int insulationType, double correcteur) {
        //estimates the conductor temperature for the given load current
        double[] ratingTableValue = getRatingTable(insulationType, HSDtable, LDStable);
        // Both arrays come from the same insulationType and HSDtable, with LDStable choosing only
        // the values, so their indices line up.
        double[] ratingTableKey = getBaseValues(insulationType, HSDtable);
        // If baseCurrentMotor is not an exact key, the rating is 0. A correcteur of 0 has the same
        // effect. The division below then yields Infinity, or NaN when watts is also 0.
        double ratingForValuePrecise = (lookupByValue(ratingTableKey, ratingTableValue, baseCurrentMotor)) * correcteur;
        double maxTemp, ambiant, temperatureAtOperation, deltaTemp;//delta temperature is temperature increase at rated current
        // With loadForm 0 the ambient is fixed: 20 for HSDtable 7, 8 or 9 and 30 otherwise. The
        // else-if is the exact complement of the first test, so only a non-zero loadForm reaches
        // the string parse.
        if (loadForm == 0 && (HSDtable == 7 || HSDtable == 8 || HSDtable == 9)) {
            ambiant = 20;
        } else if (loadForm == 0 && HSDtable != 7 && HSDtable != 8 && HSDtable != 9) {
            ambiant = 30;
        } else {
            // Only the first two characters are parsed, so a string beginning with 35 gives 35 and
            // one beginning with -5 gives -5. ambiantString must be non-null and at least two
            // characters long, otherwise substring throws. Only NumberFormatException is caught,
            // and it falls back to 30.
            String ambiantTempSelect = ambiantString.substring(0, 2);
            try {
                ambiant = Double.parseDouble(ambiantTempSelect);
            } catch (NumberFormatException ex) {
                ambiant = 30;
            }
        }

        // maxTemp is 90 for LDStable 2 or 3 and 70 for any other value. With HSDtable 6, LDStable
        // 5 also gives 90.
        if (HSDtable != 6) {
            switch (LDStable) {
                case 2:
                case 3:
                    maxTemp = 90;
                    break;
                default:
                    maxTemp = 70;
                    break;
            }
        } else {
            switch (LDStable) {
                case 2:
                case 3:
                case 5:
                    maxTemp = 90;
                    break;
                default:
                    maxTemp = 70;
                    break;
            }
        }
        // Subtracts the same 20 or 30 that loadForm 0 uses as the ambient. At that default
        // ambient, a load equal to the rating therefore lands exactly on maxTemp: 1 * 40 + 30 =
        // 70.
        deltaTemp = maxTemp - (HSDtable == 7 || HSDtable == 8 || HSDtable == 9 ? 20 : 30);

        //temperature rise scales with the square of the load current relative to the rating
        temperatureAtOperation = Math.pow(watts, 2) / Math.pow(ratingForValuePrecise, 2) * deltaTemp + ambiant;
        return temperatureAtOperation;
    }


    /**
     * Linear scan returning valueTable at the first index whose key equals value exactly. It
     * returns 0 when nothing matches or keyTable is empty. valueTable must reach the matching
     * index; with sectionsStandard keys, for example, a value of 4 reads valueTable[2].
     */
    double lookupByValue(double[] keyTable, double[] valueTable, double value) {
        double result = 0;
        for (int i = 0; i < keyTable.length; i++) {
            if (keyTable[i] == value) {
                result = valueTable[i];
                break;
            }
        }
        return result;
    }

    /**
     * HSDtable 6 gives sectionsLarge for either insulation type. Otherwise type 0 gives
     * sectionsStandard, and type 1 gives sectionsFrom16 for HSDtable 9 and sectionsMedium for
     * anything else. Any other insulationType returns a fresh empty array, so every lookup on it
     * yields 0. The shared arrays are handed out themselves, so a caller writing into one changes
     * later lookups.
     */
    double[] getBaseValues(int insulationType, int HSDtable) {
        double[] baseTable = new double[0];
        switch (insulationType) {
            case 0:
                baseTable = HSDtable == 6 ? sectionsLarge : sectionsStandard;
                break;
            case 1:
                baseTable = HSDtable == 6 ? sectionsLarge : HSDtable == 9 ? sectionsFrom16 : sectionsMedium;
                break;
        }
        return baseTable;
    }

    //selects the current-rating table matching the section table of getBaseValues
    double[] getRatingTable(int insulationType, int HSDtable, int LDStable) {
        // Starts as an empty array, so any combination not listed returns zero length. That
        // includes LDStable 4 or 5 with HSDtable other than 6, and any insulationType other than 0
        // and 1.
        double[] baseTable = new double[0];
        switch (insulationType) {
            case 0:
                // For insulation 0, HSDtable 7 and 8 share the resistanceTable A to D arrays and
                // HSDtable 9 uses reactanceTable A to D. All of these have sixteen entries to
                // match sectionsStandard. LDStable does not follow letter order here: LDStable 0
                // gives the D array.
                if ((HSDtable == 7 || HSDtable == 8) && LDStable == 0) {
                    baseTable = resistanceTableD;
                } else if ((HSDtable == 7 || HSDtable == 8) && LDStable == 1) {
                    baseTable = resistanceTableC;
                } else if ((HSDtable == 7 || HSDtable == 8) && LDStable == 2) {
                    baseTable = resistanceTableA;
                } else if ((HSDtable == 7 || HSDtable == 8) && LDStable == 3) {
                    baseTable = resistanceTableB;
                } else if (HSDtable == 9 && LDStable == 0) {
                    baseTable = reactanceTableD;
                } else if (HSDtable == 9 && LDStable == 1) {
                    baseTable = reactanceTableC;
                } else if (HSDtable == 9 && LDStable == 2) {
                    baseTable = reactanceTableA;
                } else if (HSDtable == 9 && LDStable == 3) {
                    baseTable = reactanceTableB;
                } else if (HSDtable == 0 && LDStable == 0) {
                    baseTable = ratingsCopperPvcB;
                } else if (HSDtable == 0 && LDStable == 1) {
                    baseTable = ratingsCopperPvcA;
                } else if (HSDtable == 0 && LDStable == 2) {
                    baseTable = ratingsCopperPvcD;
                } else if (HSDtable == 0 && LDStable == 3) {
                    baseTable = ratingsCopperPvcC;
                } else if (HSDtable == 1 && LDStable == 0) {
                    baseTable = ratingsAluminumPvcB;
                } else if (HSDtable == 1 && LDStable == 1) {
                    baseTable = ratingsAluminumPvcA;
                } else if (HSDtable == 1 && LDStable == 2) {
                    baseTable = ratingsAluminumPvcC;
                } else if (HSDtable == 1 && LDStable == 3) {
                    baseTable = ratingsAluminumPvcD;
                } else if (HSDtable == 2 && LDStable == 0) {
                    baseTable = ratingsXlpeA;
                } else if (HSDtable == 2 && LDStable == 1) {
                    baseTable = ratingsXlpeB;
                } else if (HSDtable == 2 && LDStable == 2) {
                    baseTable = ratingsXlpeC;
                } else if (HSDtable == 2 && LDStable == 3) {
                    baseTable = ratingsXlpeD;
                } else if (HSDtable == 3 && LDStable == 0) {
                    baseTable = ratingsCopperXlpeA;
                } else if (HSDtable == 3 && LDStable == 1) {
                    baseTable = ratingsCopperXlpeB;
                } else if (HSDtable == 3 && LDStable == 2) {
                    baseTable = ratingsCopperXlpeC;
                } else if (HSDtable == 3 && LDStable == 3) {
                    baseTable = ratingsCopperXlpeD;
                } else if (HSDtable == 4 && LDStable == 0) {
                    baseTable = ratingsCopperBuriedA;
                } else if (HSDtable == 4 && LDStable == 1) {
                    baseTable = ratingsCopperBuriedB;
                } else if (HSDtable == 4 && LDStable == 2) {
                    baseTable = ratingsCopperBuriedC;
                } else if (HSDtable == 4 && LDStable == 3) {
                    baseTable = ratingsCopperBuriedD;
                } else if (HSDtable == 5 && LDStable == 0) {
                    baseTable = ratingsCopperAirA;
                } else if (HSDtable == 5 && LDStable == 1) {
                    baseTable = ratingsCopperAirB;
                } else if (HSDtable == 5 && LDStable == 2) {
                    baseTable = ratingsCopperAirC;
                } else if (HSDtable == 5 && LDStable == 3) {
                    baseTable = ratingsCopperAirD;
                } else if (HSDtable == 6 && LDStable == 0) {
                    baseTable = busbarRatingsE;
                } else if (HSDtable == 6 && LDStable == 1) {
                    baseTable = busbarRatingsA;
                } else if (HSDtable == 6 && LDStable == 2) {
                    baseTable = busbarRatingsF;
                } else if (HSDtable == 6 && LDStable == 3) {
                    baseTable = busbarRatingsC;
                } else if (HSDtable == 6 && LDStable == 4) {
                    baseTable = busbarRatingsB;
                } else if (HSDtable == 6 && LDStable == 5) {
                    baseTable = busbarRatingsD;
                }
                break;

            case 1:
                // Insulation 1 keeps the same HSDtable and LDStable layout but uses fifteen-entry
                // arrays aligned with sectionsMedium. The exception is HSDtable 9, whose
                // eleven-entry voltageDropTable arrays align with sectionsFrom16.
                if ((HSDtable == 7 || HSDtable == 8) && LDStable == 0) {
                    baseTable = resistanceTableH;
                } else if ((HSDtable == 7 || HSDtable == 8) && LDStable == 1) {
                    baseTable = resistanceTableG;
                } else if ((HSDtable == 7 || HSDtable == 8) && LDStable == 2) {
                    baseTable = resistanceTableE;
                } else if ((HSDtable == 7 || HSDtable == 8) && LDStable == 3) {
                    baseTable = resistanceTableF;
                } else if (HSDtable == 9 && LDStable == 0) {
                    baseTable = voltageDropTableD;
                } else if (HSDtable == 9 && LDStable == 1) {
                    baseTable = voltageDropTableC;
                } else if (HSDtable == 9 && LDStable == 2) {
                    baseTable = voltageDropTableA;
                } else if (HSDtable == 9 && LDStable == 3) {
                    baseTable = voltageDropTableB;
                } else if (HSDtable == 0 && LDStable == 0) {
                    baseTable = ratingsCopperPvcF;
                } else if (HSDtable == 0 && LDStable == 1) {
                    baseTable = ratingsCopperPvcE;
                } else if (HSDtable == 0 && LDStable == 2) {
                    baseTable = ratingsCopperPvcH;
                } else if (HSDtable == 0 && LDStable == 3) {
                    baseTable = ratingsCopperPvcG;
                } else if (HSDtable == 1 && LDStable == 0) {
                    baseTable = ratingsAluminumPvcF;
                } else if (HSDtable == 1 && LDStable == 1) {
                    baseTable = ratingsAluminumPvcE;
                } else if (HSDtable == 1 && LDStable == 2) {
                    baseTable = ratingsAluminumPvcG;
                } else if (HSDtable == 1 && LDStable == 3) {
                    baseTable = ratingsAluminumPvcH;
                } else if (HSDtable == 2 && LDStable == 0) {
                    baseTable = ratingsXlpeE;
                } else if (HSDtable == 2 && LDStable == 1) {
                    baseTable = ratingsXlpeF;
                } else if (HSDtable == 2 && LDStable == 2) {
                    baseTable = ratingsXlpeG;
                } else if (HSDtable == 2 && LDStable == 3) {
                    baseTable = ratingsXlpeH;
                } else if (HSDtable == 3 && LDStable == 0) {
                    baseTable = ratingsAluminumXlpeA;
                } else if (HSDtable == 3 && LDStable == 1) {
                    baseTable = ratingsAluminumXlpeB;
                } else if (HSDtable == 3 && LDStable == 2) {
                    baseTable = ratingsAluminumXlpeC;
                } else if (HSDtable == 3 && LDStable == 3) {
                    baseTable = ratingsAluminumXlpeD;
                } else if (HSDtable == 4 && LDStable == 0) {
                    baseTable = ratingsAluminumBuriedA;
                } else if (HSDtable == 4 && LDStable == 1) {
                    baseTable = ratingsAluminumBuriedB;
                } else if (HSDtable == 4 && LDStable == 2) {
                    baseTable = ratingsAluminumBuriedC;
                } else if (HSDtable == 4 && LDStable == 3) {
                    baseTable = ratingsAluminumBuriedD;
                } else if (HSDtable == 5 && LDStable == 0) {
                    baseTable = ratingsAluminumAirA;
                } else if (HSDtable == 5 && LDStable == 1) {
                    baseTable = ratingsAluminumAirB;
                } else if (HSDtable == 5 && LDStable == 2) {
                    baseTable = ratingsAluminumAirC;
                } else if (HSDtable == 5 && LDStable == 3) {
                    baseTable = ratingsAluminumAirD;
                } else if (HSDtable == 6 && LDStable == 0) {
                    baseTable = busbarRatingsI;
                } else if (HSDtable == 6 && LDStable == 1) {
                    baseTable = busbarRatingsG;
                } else if (HSDtable == 6 && LDStable == 2) {
                    baseTable = busbarRatingsJ;
                } else if (HSDtable == 6 && LDStable == 3) {
                    baseTable = busbarRatingsH;
                } else if (HSDtable == 6 && LDStable == 4) {
                    baseTable = busbarRatingsK;
                } else if (HSDtable == 6 && LDStable == 5) {
                    baseTable = busbarRatingsL;
                }
                break;
        }

        return baseTable;
    }

    /**
     * Returns {section, i, voltageDropPercent, total scaled capacity} for the first fit. Every
     * section is tried with i = 1 before any with i = 2, so a smaller i always wins over a smaller
     * section. Example with ratingsCopperPvcA, sectionsStandard, primaryCorrection 0.8 and
     * motorCurrent 100: 151 * 0.8 = 120.8 is the first value of at least 100, giving section 70, i
     * = 1 and capacity 120.8.
     */
    double[] selectSection(double[] baseTableCopy, double[] ratingsTableCopy, double voltageDropAllowance, double primaryCorrection, double motorCurrent) {
        //tries 1 to 4 parallel runs, returning the first section whose corrected rating carries the current
        for (int i = 1; i < 5; i++) {
            // Entries are tried in index order, so with ascending arrays the first fit is the
            // smallest section. baseTableCopy must be at least as long as ratingsTableCopy.
            // Example: motorCurrent 600 with factor 0.8 fails at i = 1 and at i = 2, since 367 *
            // 0.8 = 293.6 < 300. At i = 3 it needs 200, first met by 273 * 0.8 = 218.4, giving
            // section 185, i = 3 and capacity 655.2.
            for (int f = 0; f < ratingsTableCopy.length; f++) {
                if (ratingsTableCopy[f] * primaryCorrection >= motorCurrent / i) {
                    // Total scaled capacity divided by voltageDropAllowance / 100, minus 100. With
                    // 120.8 and an allowance of 110 this is 120.8 / 1.1 - 100 ≈ 9.82. An allowance
                    // of 0 gives Infinity.
                    double voltageDropPercent = ((i * ratingsTableCopy[f] * primaryCorrection) / (voltageDropAllowance / 100)) - 100;
                    return new double[]{baseTableCopy[f], i, voltageDropPercent, i * ratingsTableCopy[f] * primaryCorrection};
                }
            }
        }
        // All zeros when even i = 4 with the largest entry falls short, or when ratingsTableCopy
        // is empty. The second element is 0 only here, since a found result carries 1 to 4.
        return new double[]{0, 0, 0, 0};
    }

    /**
     * Reads harmonicFactorsB for installMethod 7 or 8 and harmonicFactorsA for any other, so
     * groupingNumber must be 0 to 7. Example: groupingNumber 1 gives 1.28 with installMethod 7 and
     * 1.88 otherwise. Both arrays hold 1 at positions 0 and 6.
     */
    double getGroupingFactor(int installMethod, int groupingNumber) {
        if (installMethod == 7 || installMethod == 8) {
            return harmonicFactorsB[groupingNumber];
        }
        return harmonicFactorsA[groupingNumber];
    }

    /**
     * Returns 1.0 unless correctionFactorType is non-zero, insulationType is 7, 8 or 9 and a
     * listed case matches. correctionFactorType selects the array and correctionFactorPos the
     * entry. Positions must be 0 to 3 for the four-entry ambient arrays and 0 to 4 for the
     * five-entry grouping arrays, or the index throws. Example: insulationType 9, type 3, pos 2
     * gives groupingFactorsC[2] = 0.7.
     */
    double getDerateFactor(int insulationType, int correctionFactorType, int correctionFactorPos) {
        double derateFactor = 1.0;
        if (correctionFactorType != 0) {
            // Insulation 7 maps types 1 to 19 onto ambientFactorsXlpe A to S in order. Type 20 or
            // higher, or a negative type, keeps 1.0.
            if (insulationType == 7) {
                switch (correctionFactorType) {
                    case 1:
                        derateFactor = ambientFactorsXlpeA[correctionFactorPos];
                        break;
                    case 2:
                        derateFactor = ambientFactorsXlpeB[correctionFactorPos];
                        break;
                    case 3:
                        derateFactor = ambientFactorsXlpeC[correctionFactorPos];
                        break;
                    case 4:
                        derateFactor = ambientFactorsXlpeD[correctionFactorPos];
                        break;
                    case 5:
                        derateFactor = ambientFactorsXlpeE[correctionFactorPos];
                        break;
                    case 6:
                        derateFactor = ambientFactorsXlpeF[correctionFactorPos];
                        break;
                    case 7:
                        derateFactor = ambientFactorsXlpeG[correctionFactorPos];
                        break;
                    case 8:
                        derateFactor = ambientFactorsXlpeH[correctionFactorPos];
                        break;
                    case 9:
                        derateFactor = ambientFactorsXlpeI[correctionFactorPos];
                        break;
                    case 10:
                        derateFactor = ambientFactorsXlpeJ[correctionFactorPos];
                        break;
                    case 11:
                        derateFactor = ambientFactorsXlpeK[correctionFactorPos];
                        break;
                    case 12:
                        derateFactor = ambientFactorsXlpeL[correctionFactorPos];
                        break;
                    case 13:
                        derateFactor = ambientFactorsXlpeM[correctionFactorPos];
                        break;
                    case 14:
                        derateFactor = ambientFactorsXlpeN[correctionFactorPos];
                        break;
                    case 15:
                        derateFactor = ambientFactorsXlpeO[correctionFactorPos];
                        break;
                    case 16:
                        derateFactor = ambientFactorsXlpeP[correctionFactorPos];
                        break;
                    case 17:
                        derateFactor = ambientFactorsXlpeQ[correctionFactorPos];
                        break;
                    case 18:
                        derateFactor = ambientFactorsXlpeR[correctionFactorPos];
                        break;
                    case 19:
                        derateFactor = ambientFactorsXlpeS[correctionFactorPos];
                        break;
                    default:
                        break;
                }
            } else if (insulationType == 8) {
                // Insulation 8 uses the same 1-to-19 mapping onto ambientFactorsPvc A to S.
                switch (correctionFactorType) {
                    case 1:
                        derateFactor = ambientFactorsPvcA[correctionFactorPos];
                        break;
                    case 2:
                        derateFactor = ambientFactorsPvcB[correctionFactorPos];
                        break;
                    case 3:
                        derateFactor = ambientFactorsPvcC[correctionFactorPos];
                        break;
                    case 4:
                        derateFactor = ambientFactorsPvcD[correctionFactorPos];
                        break;
                    case 5:
                        derateFactor = ambientFactorsPvcE[correctionFactorPos];
                        break;
                    case 6:
                        derateFactor = ambientFactorsPvcF[correctionFactorPos];
                        break;
                    case 7:
                        derateFactor = ambientFactorsPvcG[correctionFactorPos];
                        break;
                    case 8:
                        derateFactor = ambientFactorsPvcH[correctionFactorPos];
                        break;
                    case 9:
                        derateFactor = ambientFactorsPvcI[correctionFactorPos];
                        break;
                    case 10:
                        derateFactor = ambientFactorsPvcJ[correctionFactorPos];
                        break;
                    case 11:
                        derateFactor = ambientFactorsPvcK[correctionFactorPos];
                        break;
                    case 12:
                        derateFactor = ambientFactorsPvcL[correctionFactorPos];
                        break;
                    case 13:
                        derateFactor = ambientFactorsPvcM[correctionFactorPos];
                        break;
                    case 14:
                        derateFactor = ambientFactorsPvcN[correctionFactorPos];
                        break;
                    case 15:
                        derateFactor = ambientFactorsPvcO[correctionFactorPos];
                        break;
                    case 16:
                        derateFactor = ambientFactorsPvcP[correctionFactorPos];
                        break;
                    case 17:
                        derateFactor = ambientFactorsPvcQ[correctionFactorPos];
                        break;
                    case 18:
                        derateFactor = ambientFactorsPvcR[correctionFactorPos];
                        break;
                    case 19:
                        derateFactor = ambientFactorsPvcS[correctionFactorPos];
                        break;
                    default:
                        break;
                }
            } else if (insulationType == 9) {
                // Insulation 9 has only eleven grouping arrays, so types 12 and above fall to
                // default and keep 1.0.
                switch (correctionFactorType) {
                    case 1:
                        derateFactor = groupingFactorsA[correctionFactorPos];
                        break;
                    case 2:
                        derateFactor = groupingFactorsB[correctionFactorPos];
                        break;
                    case 3:
                        derateFactor = groupingFactorsC[correctionFactorPos];
                        break;
                    case 4:
                        derateFactor = groupingFactorsD[correctionFactorPos];
                        break;
                    case 5:
                        derateFactor = groupingFactorsE[correctionFactorPos];
                        break;
                    case 6:
                        derateFactor = groupingFactorsF[correctionFactorPos];
                        break;
                    case 7:
                        derateFactor = groupingFactorsG[correctionFactorPos];
                        break;
                    case 8:
                        derateFactor = groupingFactorsH[correctionFactorPos];
                        break;
                    case 9:
                        derateFactor = groupingFactorsI[correctionFactorPos];
                        break;
                    case 10:
                        derateFactor = groupingFactorsJ[correctionFactorPos];
                        break;
                    case 11:
                        derateFactor = groupingFactorsK[correctionFactorPos];
                        break;
                    default:
                        break;
                }
            }
        }
        return derateFactor;
    }


    /**
     * For insulationType 7, 8 or 9, installMethod 0 or 1 reads ambientFactorsAlt (12 entries) and
     * any other reads ambientFactorsAlt2 (16). For other insulation types, installMethod 0, 1 or 4
     * reads groupingFactorsMain (12) and any other reads ambientFactorsMain (16). Positions 12 to
     * 15 are valid only for the sixteen-entry arrays. Example: insulationType 0, installMethod 2,
     * pos 3 gives 1.08.
     */
    double getAmbientCorrection(int insulationType, int installMethod, int ambientCorrectionPos) {
        double ambientCorrectionFactor;
        if (insulationType == 7 || insulationType == 8 || insulationType == 9) {
            ambientCorrectionFactor = installMethod == 0 || installMethod == 1 ? ambientFactorsAlt[ambientCorrectionPos] : ambientFactorsAlt2[ambientCorrectionPos];
        } else {
            ambientCorrectionFactor = installMethod != 0 && installMethod != 1 && installMethod != 4 ? ambientFactorsMain[ambientCorrectionPos] : groupingFactorsMain[ambientCorrectionPos];
        }
        return ambientCorrectionFactor;
    }
}
