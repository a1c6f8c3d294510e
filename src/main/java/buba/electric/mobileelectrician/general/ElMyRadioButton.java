/*
 * Shows a help icon beside a radio button's label and opens context help for it on a long press.
 * It works like the check box version but recognises only the current, power and motor power
 * labels. Setup, called by every constructor, adds the icon and listener only if the button is
 * enabled at that moment and "key_help_context_preference" is on (default true). Both conditions
 * are checked once, so enabling the button later adds neither. The long press opens HelpActivity
 * on layouts without three panes, and otherwise a HelpFragment in the calculation_fragment
 * container.
 */
package buba.electric.mobileelectrician.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.R;

import java.util.Locale;

public class ElMyRadioButton extends android.support.v7.widget.AppCompatRadioButton { 

	SharedPreferences preferences;
	
	public ElMyRadioButton(Context context) {
        super(context);
        setup(context);
    }
	
	public ElMyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }
	
	public ElMyRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }
	
	/**
	 * All three labels are read from string resources, so matching follows the current locale. Any
	 * other trimmed text gives null, and the long press then falls through unhandled.
	 */
	private String contextKeyFor (String name){
		return (name.equals(getContext().getResources().getString(R.string.current_label)) ? "context_current" :
					(name.equals(getContext().getResources().getString(R.string.power_label)) ? "context_power" :
						(name.equals(getContext().getResources().getString(R.string.motor_power)) ? "context_motor_power" : null)));
	}
	
	/**
	 * The context must be an AppCompatActivity. The method does nothing while help, a report, a
	 * report list, a comment or a reminder fragment fills the container. Otherwise help replaces
	 * the container's content and is added to the back stack, so Back returns to the previous
	 * fragment.
	 */
	private void showCalculationFragment(Context context, String name) {
		android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) context;
		Fragment currentFragment = activity.getSupportFragmentManager().findFragmentById(R.id.calculation_fragment);
		if (currentFragment != null) if (currentFragment instanceof HelpFragment ||
										 currentFragment instanceof ReportListFragment ||
										 currentFragment instanceof ReportFragment ||
										 currentFragment instanceof CommentFragment ||
										 currentFragment instanceof ReminderFragment) return; 
	    HelpFragment newFragment = new HelpFragment();
	    Bundle args = new Bundle();
	    args.putString("name", name);
	    newFragment.setArguments(args);
	    android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
	    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
	    transaction.replace(R.id.calculation_fragment, newFragment);
	    transaction.addToBackStack((String) null);
	    transaction.commit();
	}
	
	void setup(final Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		setGravity(16); //center_vertical
		
		if(isEnabled() && preferences.getBoolean("key_help_context_preference", true))
		{		
			// A non-zero direction from the locale means right-to-left.
			boolean rtl = (android.support.v4.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) != 0);
			Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_help_label);
			// This is captured by the listener, so the layout mode chosen when the view is built
			// applies to every later long press.
			final boolean hasThreePanes = getResources().getBoolean(R.bool.has_three_panes);
				setOnLongClickListener(new OnLongClickListener()
    		{
				
            	@Override
            	public boolean onLongClick(View v)
            	{
            		String contextKey = contextKeyFor(getText().toString().trim());
            		if (contextKey != null)
            		{
            			// The key goes in the "name" extra on both paths. The fade transition
            			// below requires the context to be an Activity.
            			if ( ! hasThreePanes )
            			{
            				Intent intent = new Intent(context, HelpActivity.class);
            				intent.putExtra("name", contextKeyFor(getText().toString().trim()));
            				context.startActivity(intent);
            				((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            			} else showCalculationFragment(context, contextKey);
            		}
            		// The long press is consumed only when help was opened for a known label.
            		return contextKey != null;
            	}
        	});
			// The icon sits at the text's starting edge: the right for right-to-left locales and
			// the left otherwise.
			if (rtl) setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			else setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			setCompoundDrawablePadding(getResources().getInteger(R.integer.info_padding_size));
		}
	}
	
	@Override
	public boolean performClick ()
	{
		// This returns true even if super reported the click as unhandled.
		super.performClick();
		return true;
	}
}
