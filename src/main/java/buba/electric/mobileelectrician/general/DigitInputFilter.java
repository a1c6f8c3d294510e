package buba.electric.mobileelectrician.general;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts a keystroke only when the text that would result from the edit is all digits and
 * at most 10 long. Returning null keeps the input and returning "" drops it. For example, "123"
 * plus "4" gives "1234", which is kept.
 */
public class DigitInputFilter implements InputFilter {


    public DigitInputFilter() {
    }

    private String digitsPattern() {

        return "^\\d*$";
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result =
                dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
        if (Pattern.matches(digitsPattern(), result) && result.length()<=10)
            return null;
        else
            return "";
    }
}
