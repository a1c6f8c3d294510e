/*
 * Drives the time calculator through Robolectric as a user would: it is opened from the launcher's
 * menu, keys are pressed by view id, and the result is read from whichever input view is visible.
 * The second test also passes through the settings screen. The calculator is stopped while
 * settings is in front, settings is destroyed, and then the calculator is restarted and resumed.
 * The results after that show the new order and negative-result choices in effect.
 */
package buba.electric.mobileelectrician.time;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import buba.electric.mobileelectrician.MainActivity;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class TimeJobTest {

    // The time calculator as the launcher's menu opens it.
    private static ActivityController<TimeCalculator> fromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the started intent instead of launching it, so the calculator is
        // built with exactly the extras the menu sends.
        shadowOf(main).clickMenuItem(R.id.action_time);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TimeCalculator.class, intent).setup();
    }

    private static void press(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        // Idling runs whatever the clicks posted to the main thread before the test reads any
        // view.
        ShadowLooper.idleMainLooper();
    }

    // The shown result: the input that is visible after "="
    private static String shown(Activity activity) {
        TextView input = activity.findViewById(R.id.time_input);
        // The result may sit in either of two input views, so the hidden one is skipped.
        if (!input.isShown()) input = activity.findViewById(R.id.time_input1);
        return input.getText().toString();
    }

    @Test
    public void durationsAddUp() {
        TimeCalculator time = fromMenu().get();
        press(time, R.id.time_1, R.id.time_h, R.id.time_plus, R.id.time_4, R.id.time_5, R.id.time_m,
                R.id.time_mult, R.id.time_2, R.id.time_equal);
        // Left to right: (1 h + 45 min) * 2 = 3 h 30 min
        assertEquals("3h 30m", shown(time));
        // After "=", the expression view keeps the typed expression, with × as the multiply sign.
        assertEquals("1h+45m×2", ((TextView) time.findViewById(R.id.time_view)).getText().toString());
    }

    @Test
    public void settingsChooseOrderAndNegativeResults() {
        ActivityController<TimeCalculator> life = fromMenu();
        TimeCalculator time = life.get();
        press(time, R.id.time_2, R.id.time_h, R.id.time_minus, R.id.time_3, R.id.time_h, R.id.time_equal);
        // Under the default settings, 2h − 3h is refused, and the error text replaces the
        // expression.
        assertEquals(time.getString(R.string.error_time_negative), ((TextView) time.findViewById(R.id.time_view)).getText().toString());

        // This button opens the settings screen; its intent is captured to build it.
        press(time, R.id.time_convert);
        Intent intent = shadowOf(time).getNextStartedActivity();
        // The calculator goes to the background as it would behind a new screen.
        life.pause().stop();
        ActivityController<TimeSettings> settings = Robolectric.buildActivity(TimeSettings.class, intent).setup();
        ((Spinner) settings.get().findViewById(R.id.time_logic)).setSelection(1);
        ((CheckBox) settings.get().findViewById(R.id.time_minus)).setChecked(true);
        // Settings is fully closed before the calculator comes back, matching real back
        // navigation.
        settings.pause().stop().destroy();
        life.restart().resume();

        // "=" again re-evaluates the unchanged 2h − 3h; it now succeeds and shows the minus sign
        // "−" rather than a hyphen.
        press(time, R.id.time_equal);
        assertEquals("−1h", shown(time));
        // AC clears the previous result before the new expression is typed.
        press(time, R.id.time_ac, R.id.time_1, R.id.time_plus, R.id.time_2, R.id.time_mult, R.id.time_3, R.id.time_equal);
        // × before +: 1 + 2 * 3 = 7
        assertEquals("7", shown(time));
    }
}
