/*
 * Picks activity themes from the "themes_preference" setting, where "th_white", also used when the
 * setting is missing, means light and any other value means dark. setTheme takes effect only when
 * called before the activity builds its views, so restartActivity finishes the activity and starts
 * a new one of the same class to apply a changed theme.
 */
package buba.electric.mobileelectrician.general;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import buba.electric.mobileelectrician.R;

public class ThemeUtil {
    static void restartActivity(Activity a) {
        a.finish();
        a.startActivity(new Intent(a, a.getClass()));
    }

    public static void applyDarkTheme(Activity a) {
        a.setTheme(R.style.AppThemeDark);
    }

    public static void applyLightTheme(Activity a) {
        a.setTheme(R.style.AppTheme);
    }

    public static void applyTheme(Activity a) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(a);
        if (prefs.getString("themes_preference", "th_white").equals("th_white"))
            a.setTheme(R.style.AppTheme);
        else a.setTheme(R.style.AppThemeDark);
    }

    /**
     * Same rule as applyTheme, but with the settings-screen theme pair.
     */
    static void applySettingsTheme(Activity a) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(a);
        if (prefs.getString("themes_preference", "th_white").equals("th_white"))
            a.setTheme(R.style.SettingsTheme);
        else a.setTheme(R.style.SettingsThemeDark);
    }
}
