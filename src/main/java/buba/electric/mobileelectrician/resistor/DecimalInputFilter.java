package buba.electric.mobileelectrician.resistor;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an optional sign, digits and at most one dot, up to 12 characters in total. Returning
 * null keeps the edit, and "" drops it.
 */
class DecimalInputFilter implements InputFilter {
    private String numberPattern() {
        return "^[-+]?\\d*\\.?\\d*$";
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        String oldContent = dest.toString();
        // The inserted text replaces the edited range of the old text, so "12" plus "." at the end
        // is checked as "12.".
        String newContent = oldContent.substring(0, dstart) + source.subSequence(start, end)
                + oldContent.substring(dend);
        int maxLength = 12;

        if(Pattern.matches(numberPattern(), newContent) && newContent.length()<= maxLength)
        {
            return null;
        }
        else
        {
            return "";
        }
    }
}
