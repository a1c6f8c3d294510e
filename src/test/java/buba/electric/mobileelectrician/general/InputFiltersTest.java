/*
 * Checks the numeric input filters by calling them as an EditText does while typing; a null result
 * keeps the typed text and an empty string rejects it. DecimalInputFilter takes one minus sign in
 * front, one point and at most 15 characters. DecimalInputFilter2 caps input at 10 characters and
 * LimitedNumberInputFilter at 20. DecimalInputFilter3 checks each space-separated number for its
 * own sign and point, and DigitInputFilter takes only digits, up to 10.
 */
package buba.electric.mobileelectrician.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {

    /** Types source at the end of dest (or at position 0 when atStart), as an EditText does. */
    private static CharSequence type(InputFilter filter, String dest, String source, boolean atStart) {
        // The whole source is passed as the replacement with an empty destination range at the
        // insert point, so dstart equals dend.
        int at = atStart ? 0 : dest.length();
        return filter.filter(source, 0, source.length(), new SpannedString(dest), at, at);
    }

    @Test
    public void decimalFilterTakesOneSignInFrontAndFifteenChars() {
        DecimalInputFilter filter = new DecimalInputFilter();
        assertNull(type(filter, "12.", "5", false));
        assertNull(type(filter, "12", "-", true));
        // "-12" already has its sign, so a second "-" in front is rejected.
        assertEquals("", type(filter, "-12", "-", true));
        assertEquals("", type(filter, "1.2", ".", false));
        // "12345678901234." is 15 characters long, so one more would make 16, over the cap.
        assertEquals("", type(filter, "12345678901234.", "5", false));
        assertEquals("", type(filter, "12", "a", false));
    }

    @Test
    public void decimalFilter2CapsAtTenChars() {
        DecimalInputFilter2 filter = new DecimalInputFilter2();
        assertNull(type(filter, "123456789", "0", false));
        assertEquals("", type(filter, "1234567890", "1", false));
        assertEquals("", type(filter, "1.5", ".", false));
    }

    @Test
    public void limitedFilterCapsAtTwentyChars() {
        LimitedNumberInputFilter filter = new LimitedNumberInputFilter();
        assertNull(type(filter, "1234567890123456789", "0", false));
        assertEquals("", type(filter, "12345678901234567890", "1", false));
    }

    @Test
    public void listFilterChecksEachSpaceSeparatedNumber() {
        DecimalInputFilter3 filter = new DecimalInputFilter3();
        // The last number, "+.7", is new after the space and may take its own sign and point.
        assertNull(type(filter, "12 -3.5 ", "+.7", false));
        // The last number "3.5" already has a point, so another is rejected even though "12" has
        // none.
        assertEquals("", type(filter, "12 3.5", ".", false));
        assertEquals("", type(filter, "12 ", "x", false));
    }

    @Test
    public void digitFilterTakesOnlyDigits() {
        DigitInputFilter filter = new DigitInputFilter();
        assertNull(type(filter, "123", "4", false));
        assertEquals("", type(filter, "123", ".", false));
        assertEquals("", type(filter, "1234567890", "1", false));
    }
}
