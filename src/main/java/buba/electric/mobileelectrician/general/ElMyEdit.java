/*
 * Provides an edit text that can be selected but never shows the selection action bar, and whose
 * text colour follows the theme preferences and a public highlighted flag. Setup runs only outside
 * the layout editor. It makes the text selectable, installs a callback that cancels the action
 * mode, and applies the themed background when "checkbox_theme_preference" is on. Each drawable
 * state change then picks the text colour again from the current preferences. A minus flag is
 * stored for callers through getMinus and setMinus.
 */
package buba.electric.mobileelectrician.general;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import buba.electric.mobileelectrician.R;

public class ElMyEdit extends android.support.v7.widget.AppCompatEditText  {
	
	SharedPreferences preferences;

	public ElMyEdit(Context context) {
        super(context);
        if (!isInEditMode()) setup(context);
        
    }
	
	public ElMyEdit(Context context, AttributeSet attrs) {
        super(context, attrs); 
        if (!isInEditMode()) setup(context);
    }
	
	public ElMyEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) setup(context);
    }
	
	/**
	 * Used only from setup. Returning false from onCreateActionMode stops the action mode from
	 * starting, so the cut, copy and paste toolbar never opens.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class ActionModeCallback implements ActionMode.Callback {
	// Called when the action mode is created; startActionMode() was called
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        return false;
	    }

	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return false; // Return false if nothing is done
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	return false;
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    }
	}
	
	private boolean minus = false;
	/**
	 * Turns the text red in every enabled state. The colour updates only on the next drawable
	 * state change, because assigning this field does not refresh anything.
	 */
	public boolean highlighted = false;
	
	public boolean getMinus()
	{
		return minus;
	}
	
	public void setMinus(final boolean isMinus)
	{
		minus = isMinus;
	}
	
	/**
	 * Returning true marks the view as a text editor, so an input method can attach to it.
	 */
	@Override
	public boolean onCheckIsTextEditor ()
	{
		return true;
	}
	
	private void setup(Context context)
	{
		// The runnable runs at once on the constructor's thread. It exists so the API-level
		// annotation covers just these two calls.
		new Runnable() 
		{
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
            public void run() 
			{
				setTextIsSelectable(true);
		
				setCustomSelectionActionModeCallback(new ActionModeCallback());
			}
		}.run();		
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The unthemed branch changes only the padding, and only below API 21.
		if (preferences.getBoolean("checkbox_theme_preference", true))
		{
			setBackgroundResource(R.drawable.app_edittext);
			setTextColor(Color.BLACK);
			setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		}
		else if (Build.VERSION.SDK_INT < 21)
		setPadding(14, 14, 14, 14);		
	}
	
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Preferences stay null until setup assigns them, and setup is skipped in edit mode.
		if (preferences == null) return;
		// Themed and enabled: red when highlighted, otherwise dark gray if "key_text_preference"
		// is on, else black. Themed and disabled: gray on "th_white" and dark gray on other
		// themes. Unthemed: gray when disabled, red when highlighted, otherwise black on
		// "th_white" and white on other themes.
		if (preferences.getBoolean("checkbox_theme_preference", true))
		{
			if (isEnabled())
			{
				if (preferences.getBoolean("key_text_preference", false)) 
				{
					if (highlighted) setTextColor(Color.RED);
					else setTextColor(Color.DKGRAY);
				}
				else
				{
					if (highlighted) setTextColor(Color.RED);
					else setTextColor(Color.BLACK);
				}
			}
			else if (preferences.getString("themes_preference", "th_white").equals("th_white")) 
				setTextColor(Color.GRAY);
			else setTextColor(Color.DKGRAY);			
		}
		else
		{
			if (!isEnabled())
			setTextColor(Color.GRAY);	
			else
			{
				if (highlighted) setTextColor(Color.RED);
				else if (preferences.getString("themes_preference", "th_white").equals("th_white"))
					setTextColor(Color.BLACK); 
				else setTextColor(Color.WHITE);	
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
