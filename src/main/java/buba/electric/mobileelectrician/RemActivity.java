/*
 * Reminder screen for layouts without three panes; on three-pane layouts it closes at once. It
 * hosts ReminderFragment in rem_container and has two menu actions. Send copies an HTML asset,
 * chosen by the "lang" preference, to external storage and shares it as text/html through
 * FileProvider. Print hands off to the fragment on API 19 and above.
 */
package buba.electric.mobileelectrician;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.general.ReminderFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import buba.electric.mobileelectrician.general.MyApplication;

@SuppressWarnings("deprecation")
public class RemActivity extends MainBaseClass {

    /**
     * Asset to send; onCreate switches it to reminder_ua.html when the "lang" preference is "uk".
     */
    String fileName = "reminder_ru.html";

    /**
     * Replaces MobileElectrician/Reminder under the data root with a fresh reminder.html holding
     * the given text. Returns null if writing fails.
     */
    private File writeReminderFile(String butRezult) {
        File dirF = null;
        File file = null;
        BufferedWriter bufferedWriter = null;

        File cDir = MyApplication.getDataRoot();

        dirF = new File(cDir.getAbsolutePath() + "/MobileElectrician/Reminder");
        // The directory is recreated only after a successful delete. If the delete fails, the old
        // directory stays in place and the write goes into it.
        if (dirF.exists()) {
            boolean success = deleteRecursive(dirF);
            if (success) {
                dirF.mkdirs();
            }
        } else {
            dirF.mkdirs();
        }

        file = new File(dirF.getAbsolutePath() + "/reminder.html");
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(butRezult);
            bufferedWriter.close();
        } catch (Exception e) {
            file = null;
        } finally {
            if (bufferedWriter != null) {
                try {
                    // Runs after the close inside try as well, where a second close does nothing.
                    // It matters when write throws and the writer is still open.
                    bufferedWriter.close();
                } catch (IOException e) {
                }
            }
        }

        return file;
    }

    /**
     * readLine drops line breaks, so the asset's lines are joined with no newlines. A read error
     * is ignored, and whatever was read so far is written, possibly an empty file.
     */
    private File readReminderFile() {
        String result;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName), "UTF-8"));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                sb.append(mLine);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        result = sb.toString();

        return writeReminderFile(result);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rem_detail);

        // Local lookup that shadows the inherited field with the same resource value.
        boolean hasThreePanes = getResources().getBoolean(R.bool.has_three_panes);

        if (hasThreePanes) {
            finish();
        } else {
            // Setup toolbar
            setSupportActionBar((Toolbar) findViewById(R.id.reminder_toolbar));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(getResources().getString(R.string.rem_name));
            }

            // Clears the SharedFlags state when it is enabled.
            if (SharedFlags.isEnabled()) {
                SharedFlags.reset();
            }

            if (NetworkUtils.isOnline(this)) {
            }

            // Only "uk" switches to the Ukrainian asset. Every other value keeps the default file.
            String lang = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("lang", "default");
            if (lang.equals("uk")) {
                fileName = "reminder_ua.html";
            }

            // Only on first creation. After recreation the fragment manager restores the existing
            // fragment, and adding another would duplicate it.
            if (savedInstanceState == null) {
                ReminderFragment fragment = new ReminderFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.rem_container, fragment).commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.rem_menu, menu);
        return true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.menu_send: {

                sendReminder();

                break;
            }
            case R.id.menu_print: {
                // Printing through the fragment runs only on API 19 and above.
                // onPrepareOptionsMenu also hides a menu item below that level.
                if (Build.VERSION.SDK_INT >= 19) {
                    fragment = getSupportFragmentManager().findFragmentById(R.id.rem_container);
                    if (fragment != null && fragment instanceof ReminderFragment) {

                        ((ReminderFragment) fragment).printReminder(getContextRef());
                    }
                }
                break;
            }
            default:
                break;
        }

        // Also called for the handled items, so the base class still sees every selection,
        // including Up.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Build.VERSION.SDK_INT < 19) {
            // Depends on the order of rem_menu: the item at index 1 is hidden below API 19.
            MenuItem item = menu.getItem(1);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Requires write permission and mounted storage, otherwise checkStorage shows an error. Each
     * send rewrites the file from the asset before sharing it.
     */
    public void sendReminder() {

        File file;

        boolean rezult;

        rezult = checkStorage();

        if (rezult) {
            file = readReminderFile();

            if (file == null) {
                showToast(R.string.report_send_error);
            } else {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(this, "buba.electric.mobileelectricianvider", file);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.report_send_label) + " " + getResources().getString(R.string.rem_name)));

            }
        }
    }
}
