/*
 * Plain unit tests of the expression engine: each display string is rewritten by ExpressionHelper,
 * then evaluated, and a failure is read from the exception message, which carries a numeric error
 * code.
 */
package buba.electric.mobileelectrician.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExpressionEvaluatorTest {

    // The calculator first rewrites the display text, then evaluates it.
    private static double eval(String display, boolean radians) {
        // The flag chooses radians; with false, trigonometric arguments are in degrees, as sin(30)
        // = 0.5 shows.
        return ExpressionEvaluator.evaluate(ExpressionHelper.normalizeExpression(display), radians);
    }

    private static String errorOf(String display) {
        try {
            eval(display, true);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        // Reaching fail means the expression evaluated without throwing; the return after it only
        // satisfies the compiler.
        fail(display);
        return null;
    }

    @Test
    public void operatorsBindByPriority() {
        assertEquals(14, eval("2+3×4", true), 1e-9);
        assertEquals(20, eval("(2+3)×4", true), 1e-9);
        assertEquals(64, eval("2^3^2", true), 1e-9);
        assertEquals(-3, eval("−5+2", true), 1e-9);
        // A number next to a bracket multiplies it: 2(3) = 6.
        assertEquals(6, eval("2(3)", true), 1e-9);
    }

    @Test
    public void functionsRootsAndAngleUnit() {
        assertEquals(3, eval("√(9)", true), 1e-9);
        assertEquals(-2, eval("³√(−8)", true), 1e-9);
        assertEquals(120, eval("5!", true), 1e-9);
        assertEquals(0.5, eval("sin(30)", false), 1e-9);
        assertEquals(1, eval("sin(π÷2)", true), 1e-9);
        assertEquals(2, eval("log(100)", true), 1e-9);
    }

    @Test
    public void percentTakesItsShareOfTheValueBefore() {
        // After + or −, a percent takes that share of the left value: 200+10% = 200+20 = 220, and
        // 200−10% = 180. After ×, it is just 0.1, and alone, 50% is 0.5.
        assertEquals(220, eval("200+10%", true), 1e-9);
        assertEquals(180, eval("200−10%", true), 1e-9);
        assertEquals(20, eval("200×10%", true), 1e-9);
        assertEquals(0.5, eval("50%", true), 1e-9);
    }

    @Test
    public void errorsComeAsCodes() {
        // The codes seen here are 4 for division by zero, 1 for an unclosed bracket, 0 for a
        // leading operator and 3 for the factorial of a non-integer.
        assertEquals("4", errorOf("5÷0"));
        assertEquals("1", errorOf("(2+3"));
        assertEquals("0", errorOf("×2"));
        assertEquals("3", errorOf("2.5!"));
    }
}
