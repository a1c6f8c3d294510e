/*
 * A settings screen built from R.xml.preferences, plus a static number formatter used elsewhere.
 * onCreate loads the preferences, sets each summary from the stored value and attaches change
 * listeners. Changing the language or the theme restarts the app so the change takes effect. The
 * language change schedules a relaunch through a PendingIntent created earlier in onCreate, then
 * exits the process. The theme and position changes relaunch through the launcher intent. Some
 * options are turned on or off by resource flags or by API level, and the three resistance fields
 * share a decimal input filter and a cursor-placing click listener.
 */
package buba.electric.mobileelectrician.general;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.locale.LocaleHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class SettingsClass extends PreferenceActivity  {

    SharedPreferences preferences;
    PendingIntent restartIntent;

	/**
	 * Formats d with at most nn decimal places. Trailing zeros are dropped because the pattern
	 * uses "#", and any nn outside 0–12 keeps the two-place "###.##" pattern. For example,
	 * formatNumber(3.14159, 2) gives "3.14" and formatNumber(2.50, 2) gives "2.5".
	 */
	public static String formatNumber(double d, int nn) {
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        formatter.applyPattern("###.##");
		switch (nn) {
		case 0:
			formatter.applyPattern("##");
			break;
		case 1:
			formatter.applyPattern("##.#");
			break;
		case 2:
            formatter.applyPattern("##.##");
            break;
		case 3:
            formatter.applyPattern("##.###");
            break;
		case 4:
            formatter.applyPattern("##.####");
            break;
		case 5:
            formatter.applyPattern("##.#####");
            break;
		case 6:
            formatter.applyPattern("##.######");
            break;
		case 7:
            formatter.applyPattern("##.#######");
            break;
		case 8:
            formatter.applyPattern("##.########");
            break;
		case 9:
            formatter.applyPattern("##.#########");
            break;
		case 10:
            formatter.applyPattern("##.##########");
            break;
		case 11:
            formatter.applyPattern("##.###########");
            break;
		case 12:
            formatter.applyPattern("##.############");
            break;
		default:
            break;
		}
		String numStr = String.valueOf(formatter.format(d));
        // Turns any comma in the output into a dot, so the result always uses a dot as the decimal
        // separator.
        numStr=numStr.replace(",",".");
		return numStr;
	}
    	
    /**
     * Builds the second summary line for a resistance value. The value is divided by 1000 and
     * shown with up to 4 decimals in parentheses, followed by the ohms_mm string. For example,
     * "17.5" gives "\n(0.0175 …)". Text that does not parse is treated as 0.
     */
    private String formatOhmsPerMm(Object newValue){
    	double x=0;
    	try {
    		x = Double.parseDouble(newValue.toString());
		} catch (Exception e) {
		}
   		return "\n"+"("+formatNumber(x/1000,4)+" "+ getResources().getString(R.string.ohms_mm)+")";
    }

    private void setAppLocale(String localeCode) {
        LocaleHelper.setLocale(MyApplication.getInstance(), localeCode);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

	@SuppressLint({ "ResourceAsColor", "NewApi" })
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and addPreferencesFromResource, so any theme it sets is in
        // place before the preference views are created.
        ThemeUtil.applySettingsTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
        ActionBar actionBar=getActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getResources().getString(R.string.preferences_name));
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("screen_preference");
        Activity preferenceActivity = (Activity) preferenceScreen.getContext();
		ThemeUtil.applySettingsTheme(preferenceActivity);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (preferences.getString("themes_preference", "th_white").equals("th_white")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Only on API 26 and later with the white theme: asks the system to draw the bar
                // backgrounds and switches the navigation bar to its light style.
                findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        getListView().setCacheColorHint(Color.TRANSPARENT);

        Preference lang = findPreference("lang");

        // Built once from a copy of the intent that opened this screen, so the language listener
        // can relaunch this same screen after the process exits.
        restartIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_IMMUTABLE);

        assert lang != null;
        lang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value "default" is replaced by the system's own language. On API 24 and
                // later this is the first locale in the system list.
                String locale = newValue.toString();
                if(locale.equals("default")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locale = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
                    } else {
                        locale = Resources.getSystem().getConfiguration().locale.getLanguage();
                    }
                }
                setAppLocale(locale);
                // Schedule a relaunch, then kill the process so the new locale is applied
                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
                // System.exit does not return, so the following return true is never reached. The
                // alarm set one second earlier then starts a new process that uses the locale set
                // just before.
                System.exit(1);
                return true;

            }
        });
	     
	    ListPreference p = (ListPreference) findPreference("themes_preference");
	    // The summary shows light for "th_white", which is also the default when nothing is
	    // stored, and dark for any other value.
	    if(preferences.getString("themes_preference", "th_white").equals("th_white")) {
            p.setSummary(getResources().getString(R.string.theme_light));
        } else {
            p.setSummary(getResources().getString(R.string.theme_dark));
        }
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	        @Override
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Brings the app's launcher activity to the front with CLEAR_TOP, then restarts
                // this screen so it is rebuilt with the new theme. The summary is not updated here
                // because the rebuilt screen sets it again.
                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName() );
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ThemeUtil.restartActivity(SettingsClass.this);
	            return true;
	        }
	    }); 		    
				
	    ListPreference p2 = (ListPreference) findPreference("position_preference");
	    // The position option can only be changed when the has_three_panes resource flag is true.
	    if (getResources().getBoolean(R.bool.has_three_panes)) {
    		p2.setEnabled(true);		
    	}else{
    		p2.setEnabled(false); 
	    }
	    // Maps the stored value to a summary: "pos_right" (also the default) gives right,
	    // "pos_center" gives center, and any other value gives left.
	    if(preferences.getString("position_preference", "pos_right").equals("pos_right")) {
            p2.setSummary(getResources().getString(R.string.right_pos));
	    } else if(preferences.getString("position_preference", "pos_right").equals("pos_center")) {
	        p2.setSummary(getResources().getString(R.string.center_pos));
	    } else {
            p2.setSummary(getResources().getString(R.string.left_pos));
        }
	    p2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	        @Override
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
        	    Intent intent = getBaseContext().getPackageManager()
        	    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    startActivity(intent);
	        	// Finishes this instance and starts a new one of the same class, so the settings
	        	// screen opens again after the launcher activity.
	        	finish(); 
	        	startActivity(new Intent(SettingsClass.this, SettingsClass.this.getClass()));
	            return true;
	        }
	    });
	    
	    final CheckBoxPreference check1=(CheckBoxPreference) findPreference("checkbox_run_preference");
	    // The run option is disabled on tablet layouts and enabled everywhere else.
	    if (getResources().getBoolean(R.bool.has_tablet)) {
		    check1.setEnabled(false);
	    }else{
		    check1.setEnabled(true);		    	
	    }
	    
	    final CheckBoxPreference check2=(CheckBoxPreference) findPreference("pdf_viewer_preference");
	    // The PDF viewer option needs API 21 or later, and the key text option needs API 17 or
	    // later. Below those levels each box is shown but disabled.
	    if (Build.VERSION.SDK_INT >= 21) {
	    	check2.setEnabled(true);	    	
	    }else{
	    	check2.setEnabled(false);	    	
	    }	    
	    
	    final CheckBoxPreference check3=(CheckBoxPreference) findPreference("key_text_preference");
	    if (Build.VERSION.SDK_INT >= 17) {
	    	check3.setEnabled(true);
	    }else{
	    	check3.setEnabled(false);	    	
	    }

	    final ListPreference p3 = (ListPreference) findPreference("hp_preference");
	    if(preferences.getString("hp_preference", "hp").equals("hp")){
		    p3.setSummary(getResources().getString(R.string.hp_el));    		    	
	    }else{
		    p3.setSummary(getResources().getString(R.string.hp_metric));    		    	    		
	    }
	    p3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        @Override
		        public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	    // Only the exact value "hp" shows the hp_el summary. Any other value shows the
		    	    // metric one.
		    	    if(newValue.toString().equals("hp")){
		    		    preference.setSummary(getResources().getString(R.string.hp_el));
		    	    }else{
		    		    preference.setSummary(getResources().getString(R.string.hp_metric));
		    	    }
		            return true;
		        }
		});
	    

	    final EditTextPreference p4 = (EditTextPreference) findPreference("cable_r_preference");
	    // The summary shows the stored value, or "0" if none is stored, followed by the ohms_km
	    // unit string. The listener below rebuilds it from the new value.
	    p4.setSummary(getResources().getString(R.string.title_all_preference)+
        preferences.getString("cable_r_preference", "0")+" "+ getResources().getString(R.string.ohms_km));
	    p4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        @Override
		        public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	    preference.setSummary(
		    	    getResources().getString(R.string.title_all_preference)+
		    	    newValue.toString()+" "+getResources().getString(R.string.ohms_km));
		            return true;
		        }
		});
	    
	    final EditTextPreference p6 = (EditTextPreference) findPreference("coopr_preference");   
	    // Same summary pattern as the cable field, with a default of "17.5" and the extra line
	    // from formatOhmsPerMm. The alumr field below does the same with a default of "27.1".
	    p6.setSummary(getResources().getString(R.string.title_all_preference)+
	    preferences.getString("coopr_preference", "17.5")+" "+ getResources().getString(R.string.ohms_km)+
	    formatOhmsPerMm(preferences.getString("coopr_preference", "17.5")));
	    p6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        @Override
		        public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	    preference.setSummary(
		    	    getResources().getString(R.string.title_all_preference)+
		    	    newValue.toString()+" "+getResources().getString(R.string.ohms_km)+formatOhmsPerMm(newValue));
		            return true;
		        }
		});   
	    
	    final EditTextPreference p7 = (EditTextPreference) findPreference("alumr_preference");   
	    p7.setSummary(getResources().getString(R.string.title_all_preference)+
	    preferences.getString("alumr_preference", "27.1")+" "+ getResources().getString(R.string.ohms_km)+
	    formatOhmsPerMm(preferences.getString("alumr_preference", "27.1")));
	    p7.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        @Override
		        public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	    preference.setSummary(
		    	    getResources().getString(R.string.title_all_preference)+
		    	    newValue.toString()+" "+getResources().getString(R.string.ohms_km)+formatOhmsPerMm(newValue));
		            return true;
		        }
		});
	    
	    p4.setOnPreferenceClickListener(selectAllClickListener);
	    p7.setOnPreferenceClickListener(selectAllClickListener);
	    p6.setOnPreferenceClickListener(selectAllClickListener);	    
	    // Each of the three fields gets its own DecimalInputFilter2, which limits its text to a
	    // decimal number of 10 characters or fewer.
	    p4.getEditText().setFilters(new InputFilter[]{new DecimalInputFilter2()});
	    p7.getEditText().setFilters(new InputFilter[]{new DecimalInputFilter2()});
	    p6.getEditText().setFilters(new InputFilter[]{new DecimalInputFilter2()});	    	    	    	    
	}
  	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	    // When the clicked item is a nested PreferenceScreen with an open dialog, the dialog gets
	    // a copy of this window's background, so the sub-screen looks like the themed main screen.
	    // Returning false lets normal handling continue.
	    super.onPreferenceTreeClick(preferenceScreen, preference);
	    if (preference!=null)
	    if (preference instanceof PreferenceScreen)
	    if (((PreferenceScreen)preference).getDialog()!=null)
	    	((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(
	    	this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
	    return false;
	}
	
	
	 @Override
	 public boolean onCreateOptionsMenu(android.view.Menu menu) {
	     getMenuInflater().inflate(R.menu.settings_menu, menu);
	     return true;
	 }  	
	 
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
	    // Home closes the screen. Help opens HelpActivity with the "name" extra set to "setting1"
	    // and a fade transition. In every case the call then goes on to the superclass.
	    switch (item.getItemId()){
        case android.R.id.home:
		    finish();
		    break;
	    case R.id.action_help_settings:
	    		Intent intent= new Intent(this, HelpActivity.class);
	    		intent.putExtra("name", "setting1");
	    		startActivity(intent);
	    		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);    	
	    	break;
	    default:
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}	    
	
    // Places the cursor at the end of the current text when the edit dialog opens
    private Preference.OnPreferenceClickListener selectAllClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            EditTextPreference pref = (EditTextPreference) preference;
            EditText editText = pref.getEditText();
            editText.setSelection(pref.getText().length());
            // Returning false lets the preference go on to open its edit dialog as usual.
            return false;
        }
    };		
	
}
