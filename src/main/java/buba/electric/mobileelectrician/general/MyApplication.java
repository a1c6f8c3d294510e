package buba.electric.mobileelectrician.general;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import buba.electric.mobileelectrician.locale.LocaleHelper;

public class MyApplication extends Application {

	/**
	 * Assigned in onCreate; getInstance returns null before that.
	 */
	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * The folder that holds MobileElectrician: the app's external files folder once QActivity has
	 * moved the data there ("gsdk_rename_file_free"), the external storage folder before.
	 */
	public static File getDataRoot() {
		if (PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("gsdk_rename_file_free", false))
			return instance.getExternalFilesDir(null);
		return Environment.getExternalStorageDirectory();
	}

	@Override protected void attachBaseContext(Context base) {
		// The locale is applied before the base context is attached, so application resources use
		// it.
		super.attachBaseContext(LocaleHelper.applyLocale(base));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The locale is reapplied on every configuration change.
		LocaleHelper.applyLocale(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
	}

}
