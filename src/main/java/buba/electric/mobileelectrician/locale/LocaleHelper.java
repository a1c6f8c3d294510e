/*
 * Returns a context whose resources use the stored language code. wrap, wrapContext and onAttach
 * all just call applyLocale; setLocale also stores the code first. On API 17 and above a new
 * configuration context is returned; on older versions the given context's resources are updated
 * in place and that same context is returned.
 */
package buba.electric.mobileelectrician.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the app language chosen in the settings ("lang" preference; "default" or none keeps the
 * device language) to a context.
 */
public class LocaleHelper {

    public static Context wrap(Context context) {
        return applyLocale(context);
    }

    public static Context wrapContext(Context context) {
        return applyLocale(context);
    }

    public static Context onAttach(Context context) {
        return applyLocale(context);
    }

    public static Context applyLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("lang", "default");
        if (language.equals("default")) return context;
        return updateResources(context, language);
    }

    /** Stores the language code and applies it to the context. */
    public static Context setLocale(Context context, String language) {
        // commit writes synchronously, so the code is stored before the resources change.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lang", language).commit();
        return updateResources(context, language);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Also changes the JVM default locale, so default-locale formatting follows this language
        // for the whole process.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            return context.createConfigurationContext(config);
        }
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }
}
