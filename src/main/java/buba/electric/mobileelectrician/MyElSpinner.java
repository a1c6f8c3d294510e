/*
 * A Spinner that switches to the el_spinner background when the "checkbox_theme_preference"
 * setting is on; all three constructors apply it.
 */
package buba.electric.mobileelectrician;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MyElSpinner extends Spinner {
	
	private SharedPreferences preferences;
	
	public MyElSpinner(Context context) {
		super(context);
        applyTheme(context);
	}
	
	public MyElSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
        applyTheme(context);
	}
	
	public MyElSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        applyTheme(context);
	}
	
	@SuppressWarnings("deprecation")
    private void applyTheme(Context context) {
        // The setting is read once, at construction, so a change shows only on spinners created
        // afterwards; while it is off, the default background stays.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	if (preferences.getBoolean("checkbox_theme_preference", false) == true) 
	    	{ this.setBackgroundResource(R.drawable.el_spinner);
	    	}
    }

}
