/*
 * Checks ExpressionConverter.convert on token strings of the percent calculator, compared within
 * 1e-9. Single letters and signs stand for percent questions, a leading "$" marks a negative first
 * number, and errors surface as a RuntimeException whose message is a code.
 */
package buba.electric.mobileelectrician.percent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExpressionConverterTest {

    /**
     * Returns the exception's message; if convert returns normally, fail throws with the input as
     * its text, so the null return only satisfies the compiler.
     */
    private static String errorOf(String tokens) {
        try {
            ExpressionConverter.convert(tokens);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        fail(tokens);
        return null;
    }

    @Test
    public void percentOfTheFirstNumberWithPlusAndMinus() {
        assertEquals(220, ExpressionConverter.convert("200+10%"), 1e-9);
        assertEquals(180, ExpressionConverter.convert("200-10%"), 1e-9);
        // Without "%" the second number is added as it is: 200 + 10 = 210.
        assertEquals(210, ExpressionConverter.convert("200+10"), 1e-9);
        // "$" marks a negative first number
        assertEquals(-220, ExpressionConverter.convert("$-200+10%"), 1e-9);
        // With a lone negative percent the result is the percent as a fraction: -10 % gives -0.1.
        assertEquals(-0.1, ExpressionConverter.convert("$-10%"), 1e-9);
    }

    @Test
    public void multiplyDivideAndPercentForms() {
        assertEquals(20, ExpressionConverter.convert("200*10%"), 1e-9);
        assertEquals(2000, ExpressionConverter.convert("200/10%"), 1e-9);
        assertEquals(-40, ExpressionConverter.convert("200d5"), 1e-9);
        // 50 of 200 is 25 %; 20 % of 50 is 10
        assertEquals(25, ExpressionConverter.convert("50z200"), 1e-9);
        assertEquals(10, ExpressionConverter.convert("20y50"), 1e-9);
        assertEquals(-10, ExpressionConverter.convert("20Y50"), 1e-9);
        // 80 is 20 % less than 100; 120 is 20 % greater than 100
        assertEquals(20, ExpressionConverter.convert("80<100"), 1e-9);
        assertEquals(20, ExpressionConverter.convert("120>100"), 1e-9);
    }

    @Test
    public void errorsComeAsCodes() {
        // Code "1" is a zero divisor, for both "/" and "z". Code "0" is malformed input, such as a
        // bare "$" or a second operator. Code "2" is a result beyond the double range.
        assertEquals("1", errorOf("5/0"));
        assertEquals("1", errorOf("5z0"));
        assertEquals("0", errorOf("$"));
        assertEquals("0", errorOf("5+3+2"));
        // 9 followed by 307 zeros, times 100, is beyond the double range
        assertEquals("2", errorOf("9" + "0".repeat(307) + "*100"));
    }
}
