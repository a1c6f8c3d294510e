/*
 * Holds fixed lookup tables as parallel arrays. Each String array of size labels pairs, index by
 * index, with the double array or arrays declared after it. Lengths match within every pair, and
 * within every value array the numbers rise with the index. The fields are instance fields, so
 * callers need a CableTables object to read them.
 */
package buba.electric.mobileelectrician.nec;

class CableTables {

    String[] sizesSet10A = {"1/2", 		"3/4", 		"1",	"1-1/4", 	"1-1/2", 	"2", "2-1/2", "3",		"3-1/2", 	"4"};
    double[] pricesSet10A = {196,		343,		556,	968,		1314, 		2165,	3783,	5701,	7451,		9521};

    String[] sizesSet6A = {"1/2", 		"3/4", 		"1",	"1-1/4", 	"1-1/2", 	"2"};
    double[] pricesSet6A = {158,		293,		507,	908,		1250, 		2067};

    /**
     * Unlike sizesSet10A, this list starts one size lower at "3/8", so the same index points to
     * different sizes in the two sets: index 1 is "1/2" here but "3/4" there.
     */
    String[] sizesSet11A = {"3/8",		"1/2", 		"3/4", 		"1",	"1-1/4", 	"1-1/2", 	"2", "2-1/2", "3",		"3-1/2", 	"4"};
    double[] pricesSet11A = {74,		204,		343,	527,	824,			1201,	2107,	3167,	4560,	6207,	8107};

    String[] sizesSet10B = {"1/2", "3/4", "1", "1-1/4", "1-1/2", "2", "2-1/2", "3", "3-1/2", "4"};
    double[] pricesSet10B = {222, 377, 620, 1064, 1432, 2341, 3308, 5115, 6822, 8725};

    /**
     * pricesSet7A holds the same numbers as the first seven entries of pricesSet11B.
     */
    String[] sizesSet7A = {"3/8", "1/2", "3/4", "1", "1-1/4", "1-1/2", "2"};
    double[] pricesSet7A = {123, 204, 350, 564, 984, 1276, 2091};

    String[] sizesSet7B = {"3/8", "1/2", "3/4", "1", "1-1/4", "1-1/2", "2"};
    double[] pricesSet7B = {125, 201, 346, 552, 968, 1301, 2157};

    String[] sizesSet11B = {"3/8", "1/2", "3/4", "1", "1-1/4", "1-1/2", "2", "2-1/2", "3", "3-1/2", "4"};
    double[] pricesSet11B = {123, 204, 350,	564, 984, 1276, 2091, 3147, 4827, 6277, 8187};

    String[] sizesSet12A = {"1/2", 	"3/4", 	"1", 	"1-1/4", 	"1-1/2", "2", 	"2-1/2", 	"3", 	"3-1/2", 	"4", 	"5", 	"6"};
    double[] pricesSet12A = {204,	353,	573,	984,		1333,	2198,	3137,		4840,	6461,		8316,	13050,	18821};

    String[] sizesSet12B = {"1/2", 	"3/4", 	"1", 	"1-1/4", 	"1-1/2", "2", 	"2-1/2", 	"3", 	"3-1/2", 	"4", 	"5", 	"6"};
    double[] pricesSet12B = {141,	263,	445,	799,		1104,	1855,	2660,		4151,	5608,		7268,	11518,	16513};

    String[] sizesSet12C = {"1/2",	"3/4", 	"1", 	"1-1/4", 	"1-1/2", "2", 	"2-1/2", 	"3", 	"3-1/2", 	"4", 	"5", 	"6"};
    double[] pricesSet12C = {184,	327,	535,	935,		1282,	2124,	3029,		4693,	6277,		8091,	12748,	18433};

    String[] sizesSet10C = {"1/2", "3/4", "1", 	"1-1/4", 	"1-1/2", "2", 	"2-1/2", "3", 	"3-1/2", "4"};
    double[] pricesSet10C = {249,	419,	697,	1140,		1500,	2350,	3515,		5281,	6896	,8858};

    /**
     * Starts at "2" and skips "2-1/2", so its indexes do not line up with the other sets.
     */
    String[] sizesSet6B = {"2",		 "3", 	 "3-1/2", "4", 	     "5", 	"6"};
    double[] pricesSet6B ={2498,	 5621,	 7329,	9314,	    14314, 20333};

    /**
     * 24 labels: thirteen AWG sizes from 14 AWG to 4/0 AWG, then eleven kcmil sizes from 250 to
     * 1000; resistancesSet24 has one value per label.
     */
    String[] awgSizesSet24 = {"14 AWG","12 AWG", "10 AWG","8 AWG", 	"6 AWG", 	"4 AWG", 	"3 AWG", 	"2 AWG", 	"1 AWG", 	"1/0 AWG", "2/0 AWG", "3/0 AWG", "4/0 AWG",
    "250 kcmil", "300 kcmil", "350 kcmil", "400 kcmil", "500 kcmil", "600 kcmil", "700 kcmil", "750 kcmil", "800 kcmil", "900 kcmil", "1000 kcmil"};
    double[] resistancesSet24 = {6.258, 8.581, 13.61, 23.61, 32.71, 53.16, 62.77, 74.71, 100.8, 119.7, 143.4, 172.8, 208.8, 256.1, 297.3, 338.2, 378.3, 456.3, 559.7, 637.9, 677.2, 715.2, 794.3, 869.5};

    /**
     * The same 24 labels extended by four more kcmil sizes up to 2000, 28 in all; three value
     * arrays share these labels.
     */
    String[] awgSizesSet28 = {"14 AWG","12 AWG", "10 AWG","8 AWG", 	"6 AWG", 	"4 AWG", 	"3 AWG", 	"2 AWG", 	"1 AWG", 	"1/0 AWG", "2/0 AWG", "3/0 AWG", "4/0 AWG",
     "250 kcmil", "300 kcmil", "350 kcmil", "400 kcmil", "500 kcmil", "600 kcmil", "700 kcmil", "750 kcmil", "800 kcmil", "900 kcmil", "1000 kcmil", "1250 kcmil", "1500 kcmil", "1750 kcmil", "2000 kcmil"};
    double[] ratingsSet28A = {8.968, 11.68, 15.68, 28.19, 46.84, 62.77, 73.16, 86, 122.6, 143.4, 169.3, 201.1, 239.9, 296.5, 340.7, 384.4, 427.0, 509.7, 627.7, 710.3, 751.7, 791.7, 874.9, 953.8, 1200, 1400, 1598, 1795 };
    /**
     * Matches ratingsSet28A for the first four sizes, 14 AWG to 8 AWG, and is lower from 6 AWG on.
     */
    double[] ratingsSet28B = {8.968, 11.68, 15.68, 28.19, 38.06, 52.52, 62.06, 73.94, 98.97, 117.7, 141.3, 170.5, 206.3, 251.9, 292.6, 333.3, 373.0, 450.6, 561.9, 640.2, 679.5, 717.5, 796.8, 872.2, 1108, 1300, 1492, 1682};
    double[] ratingsSet28C = {18.9, 22.77, 28.19, 53.87, 67.16, 86, 98.13, 112.9, 171.6, 196.1, 226.1, 262.7, 306.7, 405.9, 457.3, 507.7, 556.5, 650.5, 782.9, 874.9, 920.8, 965.0, 1057.0, 1143.0, 1515, 1738, 1959, 2175};
}
