/*
 * An input filter that accepts an edit only if the resulting text is a signed decimal number of at
 * most 15 characters, with any sign kept in front.
 */
package buba.electric.mobileelectrician.general;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter
{
    private String numberPattern()
    {
        return "^[-+]?\\d*\\.?\\d*$";
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String input = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if ((source.equals("+") || source.equals("-")) && dend == 0) {
            input = source.toString() + dest.toString();
        }
        // When an edit inserts at position 0 and the text already holds a sign, it is rejected, so
        // nothing can be put before the sign. For example, with "-12", typing "5" at the start is
        // refused, while "-" typed before "12" gives "-12", which is accepted.
        if (dend == 0 && (dest.toString().contains("-") || dest.toString().contains("+"))) {
            return "";
        } else if(Pattern.matches(numberPattern(), input) && input.length() <= 15)
        {
            return null;
        }
        return "";

    }
}
