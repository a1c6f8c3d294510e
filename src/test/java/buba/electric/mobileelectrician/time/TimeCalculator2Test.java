/*
 * Checks the time calculator's arithmetic without a screen. Display text is first rewritten by
 * CalculatorTextHelper.prepareExpression for the chosen order setting, then
 * TimeCalculator2.evaluate gets it along with whether the text holds a time unit and whether
 * negative results are allowed. Results come back as formatted duration or number strings, and
 * failures as RuntimeException messages.
 */
package buba.electric.mobileelectrician.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TimeCalculator2Test {

    // What the screen does on "=": prepare the display text, then evaluate it.
    private static String calc(String display, int logic, boolean negativeAllowed) {
        return TimeCalculator2.evaluate(CalculatorTextHelper.prepareExpression(display, logic),
                CalculatorTextHelper.containsTimeUnit(display), negativeAllowed);
    }

    @Test
    public void durationsAddMultiplyAndFormat() {
        assertEquals("3h", calc("1h 30m×2", 0, false));
        // One day is 24 h, so 1d − 2h leaves 22h.
        assertEquals("22h", calc("1d−2h", 0, false));
        // The percent is taken of the value before it: 1h + 50 % of 1h = 1h 30m.
        assertEquals("1h 30m", calc("1h+50%", 0, false));
        // 61.5 s carries upward: 60 s becomes 1m, leaving 1s and 500ms.
        assertEquals("1m 1s 500ms", calc("61.5s", 0, false));
        assertEquals("-1h", calc("1h−2h", 0, true));
    }

    @Test
    public void orderOfOperationsFollowsTheSetting() {
        // 0: left to right as typed, 1: × and ÷ first
        assertEquals("9", calc("1+2×3", 0, false));
        assertEquals("7", calc("1+2×3", 1, false));
    }

    @Test
    public void errorsComeAsCodes() {
        try {
            // The same 1h − 2h that gave -1h above fails once negatives are not allowed.
            calc("1h−2h", 0, false);
            fail();
        } catch (RuntimeException e) {
            assertEquals("negative", e.getMessage());
        }
        try {
            calc("5÷0", 0, false);
            fail();
        } catch (RuntimeException e) {
            // Division by zero reports the bare code "1" as its message.
            assertEquals("1", e.getMessage());
        }
    }
}
