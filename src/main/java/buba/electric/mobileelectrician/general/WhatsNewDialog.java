/*
 * Shows a "what's new" dialog once for each app version. showWhatsNew compares the installed
 * versionCode with the "last_version_code" preference (0 when missing) and, if they differ, shows
 * the what_new layout with the app name and version as the title. The new code is stored only when
 * OK is pressed, so closing the dialog any other way shows it again on the next call.
 */
package buba.electric.mobileelectrician.general;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import buba.electric.mobileelectrician.R;

public class WhatsNewDialog {

    private Activity activity;

    public WhatsNewDialog(Activity _activity){
        activity = _activity;
    }

    public void showWhatsNew(){

        try {
            // Looks up this app's own package; if that fails the exception is swallowed and no
            // dialog is shown.
            final PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            long lastVersionCode = prefs.getLong("last_version_code", 0);
            // A fresh install has no stored value, so 0 differs from any real version code and the
            // dialog appears.
            if (info.versionCode != lastVersionCode){
                String title = activity.getString(R.string.app_name) + " v " + info.versionName;

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent because the dialog supplies the container.
                @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.what_new, null);
                builder.setTitle(title);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // сохраняем новый код версии - диалог для этой версии больше не показывается
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("last_version_code", info.versionCode);
                        // apply() writes in the background; the value in memory is updated at
                        // once.
                        editor.apply();
                        dialog.dismiss();
                    }
                });

                builder.setView(view);
                builder.create().show();
            }
        } catch (PackageManager.NameNotFoundException e) {}
    }
}
