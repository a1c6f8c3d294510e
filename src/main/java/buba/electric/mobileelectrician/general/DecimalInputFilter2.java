/*
 * An input filter that allows an edit only if the resulting text matches an optional sign, digits
 * and at most one dot, within 10 characters. Null keeps the edit and "" rejects it.
 */
package buba.electric.mobileelectrician.general;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalInputFilter2 implements InputFilter
{
	private String numberPattern()
	{
		return "^[-+]?\\d*\\.?\\d*$";
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			String input = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString();
			if(Pattern.matches(numberPattern(), input) && input.length() <= 10)
			{
				return null;
			}
			return "";	
		
	}
}
