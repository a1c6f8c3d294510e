/*
 * Accepts an edit only if the whole resulting text, trimmed and split on whitespace, is made of
 * tokens that each look like a signed decimal with at most one dot. For example, "1.5 -2" is kept,
 * and "1..2" is dropped.
 */
package buba.electric.mobileelectrician.general;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalInputFilter3 implements InputFilter {

    private String decimalPattern() {

        return "^[-+]?\\d*\\.?\\d*$";
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result =
                dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length()).toString();

        String regex = decimalPattern();

        result = result.trim();
        // A blank result splits into a single empty token, which the pattern matches, so clearing
        // the field is allowed.
        String[] partsString =  result.split("\\s+");

        int i =0;
        while (i<partsString.length && Pattern.matches(regex, partsString[i])) {
            i++;
        }

        // Returning "" drops the typed input; null keeps it as typed.
        if (i < partsString.length)
            return "";
        else
            return null;
    }
}
