/*
 * Drives the percent calculator screen under Robolectric through its key buttons. Opened from a
 * calculator screen's menu, it shows a result and a worded explanation, and another operator key
 * re-asks the question with the same two numbers. Opened for a result from Elcalculator, it
 * receives that calculator's number and hands the final value back through setResult.
 */
package buba.electric.mobileelectrician.percent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.calculator.Elcalculator;

@RunWith(RobolectricTestRunner.class)
public class PercentJobTest {

    /**
     * Clicks every key in order, then idles the main looper once so posted updates have run before
     * any text is read.
     */
    private static void press(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The percent calculator as a calculator screen's menu opens it.
    private static PercentCalculator fromMenu() {
        // The screen opened with indexes 0, 0 offers the percentages menu item. The intent that
        // item starts is used to build the percent activity.
        CalcScreen screen = CalcScreen.open(0, 0);
        shadowOf(screen.activity).clickMenuItem(R.id.action_percentages);
        return Robolectric.buildActivity(PercentCalculator.class, shadowOf(screen.activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void percentIsAddedToTheNumberWithAnExplanation() {
        PercentCalculator pct = fromMenu();
        press(pct, R.id.calculator_2, R.id.calculator_0, R.id.calculator_0, R.id.calculator_plus,
                R.id.calculator_1, R.id.calculator_0, R.id.calculator_percent1);
        // 200 + 10 % of 200
        assertEquals("= 220", text(pct, R.id.calculator_result));
        // Both words come from string resources, so the check holds in any language the resources
        // provide.
        assertEquals(pct.getString(R.string.calculator_percent_plus) + " 200 " + pct.getString(R.string.calculator_percent_by) + " 10%",
                text(pct, R.id.calculator_input1));
    }

    @Test
    public void operatorKeysSwitchTheQuestion() {
        PercentCalculator pct = fromMenu();
        // 50 of 200 is 25 %
        press(pct, R.id.calculator_5, R.id.calculator_0, R.id.calculator_ot, R.id.calculator_2, R.id.calculator_0, R.id.calculator_0);
        assertEquals("= 25%", text(pct, R.id.calculator_result));
        // Another operator key replaces "of": 50 is 75 % less than 200
        press(pct, R.id.calculator_less);
        assertEquals("50 < 200", text(pct, R.id.calculator_input));
        assertEquals("by 75%", text(pct, R.id.calculator_result));
        press(pct, R.id.calculator_div);
        // The division key gives the plain quotient 50 / 200 = 0.25.
        assertEquals("= 0.25", text(pct, R.id.calculator_result));
        // 5 ÷ 0
        PercentCalculator zero = fromMenu();
        press(zero, R.id.calculator_5, R.id.calculator_div, R.id.calculator_0);
        // A zero divisor shows the calculator_zero message instead of a number.
        assertEquals(zero.getString(R.string.calculator_zero), text(zero, R.id.calculator_result));
    }

    @Test
    public void resultGoesBackToTheCalculator() {
        ActivityController<Elcalculator> life = Robolectric.buildActivity(Elcalculator.class,
                new Intent(RuntimeEnvironment.getApplication(), Elcalculator.class)).setup();
        Elcalculator calc = life.get();
        // Typing 200 and pressing "more" opens a popup window. Its percent item starts the percent
        // screen for a result, passing the current input "200" as the "data" extra.
        press(calc, R.id.calculator_2, R.id.calculator_0, R.id.calculator_0, R.id.calculator_more);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.calculator_more_percent).performClick();
        ShadowActivity.IntentForResult request = shadowOf(calc).getNextStartedActivityForResult();
        assertEquals("200", request.intent.getStringExtra("data"));
        // Pausing and stopping stands for the calculator lying behind the percent screen.
        life.pause().stop();

        PercentCalculator pct = Robolectric.buildActivity(PercentCalculator.class, request.intent).setup().get();
        assertEquals("200", text(pct, R.id.calculator_input));
        // 200 − 10 % of 200 = 180. The paste key finishes the screen and puts "180" in the result
        // intent's "expr" extra.
        press(pct, R.id.calculator_minus, R.id.calculator_1, R.id.calculator_0, R.id.calculator_percent1, R.id.calculator_paste);
        assertTrue(pct.isFinishing());
        assertEquals("180", shadowOf(pct).getResultIntent().getStringExtra("expr"));

        // Restart, result, resume follows the platform's order for a returning activity.
        // receiveResult matches the result to the original request intent.
        life.restart();
        shadowOf(calc).receiveResult(request.intent, shadowOf(pct).getResultCode(), shadowOf(pct).getResultIntent());
        life.resume();
        assertEquals("180", text(calc, R.id.calculator_input));
    }
}
