/*
 * Shows a help icon beside a check box's label and opens context help for that label on a long
 * press, when the "key_help_context_preference" preference is on (default true). Every constructor
 * calls setup, which reads the preference once, so toggling it later affects only check boxes
 * created afterwards. A long press turns the trimmed label text into a help key with
 * contextKeyFor. On single- or two-pane layouts the key goes to HelpActivity as the "name" extra.
 * On three-pane layouts it goes into a HelpFragment placed in the calculation_fragment container.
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

public class ElMyCheckBox extends android.support.v7.widget.AppCompatCheckBox {
	
	SharedPreferences preferences;
	
	public ElMyCheckBox(Context context) {
        super(context);
        setup(context);
    }
	
	public ElMyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }
	
	public ElMyCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }
	
	/**
	 * The first match wins, and two spellings can share one key: both "L" and the inductance label
	 * give "context_inductance", and both "C" and the capacitance label give
	 * "context_capacitance". "L", "R", "XL", "C" and "XC" are compared literally, and the other
	 * labels come from string resources in the current locale. Any other text, such as "U", gives
	 * null.
	 */
	private String contextKeyFor (String name){
		return (name.equals(getContext().getResources().getString(R.string.current_label)) ? "context_current" :
			(name.equals(getContext().getResources().getString(R.string.power_label)) ? "context_power" :
				(name.equals("L") ? "context_inductance" : (name.equals("R") ? "context_resistance" : //Active resistance
					(name.equals(getContext().getResources().getString(R.string.inductance_label)) ? "context_inductance" :
						(name.equals("XL") ? "context_xl" : 
							(name.equals(getContext().getResources().getString(R.string.capacitance_label)) ? "context_capacitance" :
								(name.equals("C") ? "context_capacitance" : //Capacitance
									(name.equals("XC") ? "context_xc" : //Reactance
										(name.equals(getContext().getResources().getString(R.string.density_jlabel)) ? "context_density" : null //Current density
)))))))))); 
	}
	
	/**
	 * The context must be an AppCompatActivity, or the cast throws. Nothing happens if the
	 * container already holds help, a report, a report list, a comment or a reminder, so one long
	 * press cannot stack help over those screens.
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
	    // Adding the replacement to the back stack makes Back restore the calculation fragment
	    // that was shown before.
	    transaction.addToBackStack((String) null);
	    transaction.commit();
	}
	
	void setup(final Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		setGravity(16); //center_vertical
		
		if (preferences.getBoolean("key_help_context_preference", true))
		{		
			// A non-zero result means the locale is not left-to-right.
			boolean rtl = (android.support.v4.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) != 0);
			Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_help_label);
			// This is read once here and captured by the listener, so the pane mode is fixed for
			// the life of the view.
			final boolean hasThreePanes = getResources().getBoolean(R.bool.has_three_panes);
				setOnLongClickListener(new View.OnLongClickListener()
    		{
				
            	@Override
            	public boolean onLongClick(View v)
            	{
            		String contextKey = contextKeyFor(getText().toString().trim());
            		if (contextKey != null)
            		{
            			// The key is sent as the "name" extra, whichever path opens help. The fade
            			// transition below casts the context to Activity.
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
			// The icon goes on the side where the text starts: the right in right-to-left locales
			// and the left otherwise.
			if (rtl) setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			else setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			setCompoundDrawablePadding(getResources().getInteger(R.integer.info_padding_size));
		}
	}
	
	@Override
	public boolean performClick ()
	{
		// The click is always reported as handled, whatever super returned.
		super.performClick();
		return true;
	}
}
