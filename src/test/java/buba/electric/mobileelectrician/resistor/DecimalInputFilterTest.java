/*
 * Checks whether DecimalInputFilter lets one keystroke through at the end of existing text: a null
 * result accepts the source and an empty string drops it.
 */
package buba.electric.mobileelectrician.resistor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecimalInputFilterTest {

    /**
     * Simulates typing source at a caret after the whole of dest, so the replaced range is empty
     * and sits at dest.length().
     */
    private static CharSequence type(String dest, String source) {
        return new DecimalInputFilter().filter(source, 0, source.length(), new SpannedString(dest),
                dest.length(), dest.length());
    }

    @Test
    public void takesSignDigitsOneDotAndTwelveChars() {
        assertNull(type("4.", "7"));
        assertNull(type("", "-"));
        // Eleven characters plus one makes twelve, which is still accepted; the next line shows a
        // thirteenth is dropped.
        assertNull(type("12345678901", "2"));
        assertEquals("", type("123456789012", "3"));
        assertEquals("", type("4.7", "."));
        assertEquals("", type("47", "k"));
        // A minus sign is accepted on empty text but refused once digits are present.
        assertEquals("", type("47", "-"));
    }
}
