/*
 * Builds the row list of each calculator category with the real resources and checks its size
 * against a table of expected calculator counts. It also checks that category 13 has no rows and
 * that a few rows carry the expected string resources.
 */
package buba.electric.mobileelectrician.list;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import buba.electric.mobileelectrician.R;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryLoaderTest {

    // Number of calculators per category in CategoryList.openCalculation and MainCalcActivity
    private static final int[] CALCULATORS = {9, 8, 9, 6, 5, 5, 4, 4, 13, 15, 15, 10, 3};

    @Test
    public void buildsOneRowPerCalculatorOfTheCategory() {
        Context context = RuntimeEnvironment.getApplication();
        for (int cat = 0; cat < CALCULATORS.length; cat++) {
            // The category index doubles as the index into `CALCULATORS`, so the array order must
            // follow the category numbers 0 to 12.
            assertEquals("category " + cat, CALCULATORS[cat], new CategoryLoader(context, cat).buildItems().size());
        }
        // Category 13 is one past the last entry in the table, and its list is expected to be
        // empty rather than an error.
        assertEquals(0, new CategoryLoader(context, 13).buildItems().size());

        List<CategoryItem> motor = new CategoryLoader(context, 8).buildItems();
        // Row 9 of category 8 is the calculator that `MotorJobTest` opens with `open(8, 9)`.
        assertEquals(context.getString(R.string.mair_name), motor.get(9).getLabel());
        assertEquals(context.getString(R.string.unbal_titleI), motor.get(12).getLabel());
        assertEquals(context.getString(R.string.breaker_name), new CategoryLoader(context, 4).buildItems().get(2).getLabel());
        assertEquals(context.getString(R.string.cos_sin_tang_name), new CategoryLoader(context, 10).buildItems().get(2).getLabel());
    }
}
