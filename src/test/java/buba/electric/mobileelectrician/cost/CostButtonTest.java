/*
 * Checks that CostButton sizes its text from the string stored under "font_size_preference" in the
 * default shared preferences. The helper commits the value before building each button, so each
 * new button sees it, and divides the text size in pixels by one sp so the results compare in sp;
 * values 0, 1, 3 and 4 give 13, 14, 16 and 17.
 */
package buba.electric.mobileelectrician.cost;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CostButtonTest {

    private static float sizeFor(Context context, String pref) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("font_size_preference", pref).commit();
        CostButton button = new CostButton(context, Robolectric.buildAttributeSet().build());
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());
        return button.getTextSize() / sp;
    }

    @Test
    public void textSizeFollowsTheFontSizePreference() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(13, sizeFor(context, "0"), 1e-3);
        assertEquals(14, sizeFor(context, "1"), 1e-3);
        assertEquals(16, sizeFor(context, "3"), 1e-3);
        assertEquals(17, sizeFor(context, "4"), 1e-3);
    }
}
