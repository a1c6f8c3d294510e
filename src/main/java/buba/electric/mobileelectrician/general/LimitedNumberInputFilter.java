package buba.electric.mobileelectrician.general;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class LimitedNumberInputFilter implements InputFilter
{
	private String numberPattern()
	{
		return "^[-+]?\\d*\\.?\\d*$";
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			String input = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString()
					+ dest.subSequence(dend, dest.length()).toString();
			// Checks the text as it would be after the edit is applied at the cursor or selection. It
			// allows an optional sign, digits, and one dot, up to 20 characters. Returning null
			// keeps the edit; "" rejects it.
			if(Pattern.matches(numberPattern(), input) && input.length() <= 20)
			{
				return null;
			}
			return "";	
		
	}
}
