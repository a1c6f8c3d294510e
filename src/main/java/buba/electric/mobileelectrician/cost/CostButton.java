/*
 * Styles a button from the default shared preferences. Two preferences choose the font family
 * (sans-serif or sans-serif-condensed) and the style (normal, bold, italic or bold-italic). A
 * third preference chooses the text size in sp. Preference values outside the handled cases leave
 * the typeface the button already had. Layout preview mode skips all of this.
 */
package buba.electric.mobileelectrician.cost;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;

import android.support.v7.widget.AppCompatButton;

//Класс, кастомизирующий кнопку

public class CostButton extends android.support.v7.widget.AppCompatButton {
	//provide constructor with context and attributes for view inflate
	public SharedPreferences prefs;

	public CostButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The preference lookups and styling run only on a real device, not in the layout editor.
		if (!this.isInEditMode()) {
			// Set font family and size
			String fFamily;
			String font;
			// The preferences are kept in a field because getFontSize reads them, so it must not
			// run before this assignment.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			fFamily = prefs.getString("font_preference", "0");
			font = prefs.getString("font_style_preference", "0");
			// Family "0" gives sans-serif and "1" gives sans-serif-condensed, with style "0"–"3"
			// mapped to normal, bold, italic and bold-italic. For example, family "1" with style
			// "2" gives condensed italic.
			switch (fFamily) {
				case "0":
					switch (font) {
						case "0":
							Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
							setTypeface(typeface);
							break;
						case "1":
							Typeface typeface1 = Typeface.create("sans-serif", Typeface.BOLD);
							setTypeface(typeface1);
							break;
						case "2":
							Typeface typeface2 = Typeface.create("sans-serif", Typeface.ITALIC);
							setTypeface(typeface2);
							break;
						case "3":
							Typeface typeface3 = Typeface.create("sans-serif", Typeface.BOLD_ITALIC);
							setTypeface(typeface3);
							break;
					}
					break;
				case "1":
					switch (font) {
						case "0":
							Typeface typeface;
							typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
							setTypeface(typeface);
							break;
						case "1":
							typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
							setTypeface(typeface);
							break;
						case "2":
							typeface = Typeface.create("sans-serif-condensed", Typeface.ITALIC);
							setTypeface(typeface);
							break;
						case "3":
							typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC);
							setTypeface(typeface);
							break;
					}
					break;

			}
			float fontSize;
			fontSize = getFontSize();
			// The size is set in sp, so the user's system font scale still applies on top of it.
			setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		}
	}

	private float getFontSize(){
		float fontSize;

		// The string values map to sizes: "0" is 13, "2" is 15, "3" is 16 and "4" is 17. "1", a
		// missing key or any other string gives 14, so "4" yields 17sp.
		switch (prefs.getString("font_size_preference", "1")) {
			case "0":
				fontSize = 13;
				break;
			case "2":
				fontSize = 15;
				break;
			case "3":
				fontSize = 16;
				break;
			case "4":
				fontSize = 17;
				break;
			default:
				fontSize = 14;
				break;
		}
		return fontSize;
	}

}
