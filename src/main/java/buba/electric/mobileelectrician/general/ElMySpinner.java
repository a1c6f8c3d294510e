/*
 * Provides a spinner whose background and selected-item text colour follow the theme preferences.
 * Setup, skipped in the layout editor, picks a background and a textColor once, then forces
 * left-to-right layout on API 17 and above. Each draw recolours the TextView with id spin_text
 * inside the first child, so the item layouts used with this spinner must contain that id.
 */
package buba.electric.mobileelectrician.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Spinner;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;

@SuppressLint("AppCompatCustomView")
public class ElMySpinner extends Spinner {

	SharedPreferences preferences;
	
	/**
	 * Chosen once in setup: light gray for the themed "th_dark" theme, white for the unthemed
	 * "th_dark" theme, dark gray in every other case.
	 */
	int textColor;
	
	public ElMySpinner   (Context context){
        super(context);
        if (!isInEditMode()) setup(context);
    }
	public ElMySpinner   (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode()) setup(context);
    }
	public ElMySpinner   (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (!isInEditMode()) setup(context);
    }
	
	private void setup(Context context)
	{
		final Context finalcontext = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(finalcontext);
		if (preferences.getBoolean("checkbox_theme_preference", true))
		{
			// The runnable runs at once on the calling thread, so the background and textColor are
			// set before setup returns.
			new Runnable() 
			{
				@Override
                public void run() 
				{
					if (preferences.getString("themes_preference", "th_white").equals("th_dark"))
					{
						setBackgroundResource(R.drawable.app_spinner_dark);
						textColor = Color.LTGRAY;
					}
					else
					{
						setBackgroundResource(R.drawable.app_spinner);
						textColor = Color.DKGRAY;
					}		
				}
			}.run();
		}
		else
		{
			textColor = Color.DKGRAY;
			if (preferences.getString("themes_preference", "th_white").equals("th_dark")) 
			textColor = Color.WHITE;
			// Below API 21 the unthemed spinner gets 14 pixels of padding at the top and bottom
			// only.
			if (Build.VERSION.SDK_INT < 21)
			setPadding(0, 14, 0, 14);	
		}
		
		if (Build.VERSION.SDK_INT >= 17)
			setLayoutDirection(Spinner.LAYOUT_DIRECTION_LTR);
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		// Preferences are null when setup was skipped in edit mode.
		if (preferences == null) return;
		// When "key_text_preference" is on, the text is recoloured and also made bold condensed,
		// even if theming is off. With theming on alone, only the colour changes. With both off,
		// the item's own colour is left as it is. A disabled spinner always shows gray text.
		if (preferences.getBoolean("key_text_preference", false))
		{
			// The first child is the selected-item view and may be absent, for example before an
			// adapter supplies one.
			if (getChildAt(0) != null) 
			{
				if (isEnabled()) ((TextView) getChildAt(0).findViewById(R.id.spin_text)).setTextColor(textColor);
				else ((TextView) getChildAt(0).findViewById(R.id.spin_text)).setTextColor(Color.GRAY);
				@SuppressWarnings("deprecation")
				Typeface tf = Typeface.create("sans-serif-condensed", Typeface.BOLD);
				((TextView) getChildAt(0).findViewById(R.id.spin_text)).setTypeface(tf);
			}
		}
		else if (preferences.getBoolean("checkbox_theme_preference", true))
		{
			if (getChildAt(0) != null) 
			{
				if (isEnabled()) ((TextView) getChildAt(0).findViewById(R.id.spin_text)).setTextColor(textColor);
				else ((TextView) getChildAt(0).findViewById(R.id.spin_text)).setTextColor(Color.GRAY);
			}
		}
	}
	
	@Override
	public boolean performClick ()
	{
		// The click is always reported as handled.
		super.performClick();
		return true;
	}
}
