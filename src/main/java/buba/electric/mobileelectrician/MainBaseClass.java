/*
 * Base activity that subclasses extend for the shared setup and helpers listed here. onCreate
 * applies the theme, loads the default preferences and the layout flags, and resets saved grid
 * settings when the app's version code differs from the stored one. onStart asks once for storage
 * write permission. The "permission" preference remembers that the request was made, and the exit
 * dialog clears it. Screenshot and print both draw the view R.id.form onto a bitmap filled with
 * the theme background. Help, report and dialog helpers pick a fragment on three-pane layouts and
 * a separate activity otherwise.
 */
package buba.electric.mobileelectrician;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import buba.electric.mobileelectrician.calculators.AcOhmsFragment;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.HelpFragment;
import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.general.ReminderFragment;
import buba.electric.mobileelectrician.general.ReportListFragment;
import buba.electric.mobileelectrician.general.ReportFragment;
import buba.electric.mobileelectrician.general.ScreenshotsView;
import buba.electric.mobileelectrician.general.ThemeUtil;
import buba.electric.mobileelectrician.locale.LocaleHelper;
import buba.electric.mobileelectrician.search.FindGoogle;

import java.io.File;
import java.io.FileOutputStream;
import buba.electric.mobileelectrician.general.MyApplication;

public class MainBaseClass extends AppCompatActivity implements
        Callback {

    /**
     * Default shared preferences, assigned in onCreate; every helper that reads or writes flags
     * depends on onCreate having run first.
     */
    protected SharedPreferences prefs;
    protected boolean hasTablet = false;
    protected boolean hasThreePanes = false;
    /**
     * Help page name that onClickHelp passes to openHelp on layouts without three panes;
     * subclasses may overwrite it.
     */
    protected String helpName = "omlaw0";
    /**
     * Kept so onDestroy can close a dialog that is still showing.
     */
    protected Dialog exitDialog = null;
    protected String screenshotName = "screenshot";
    protected Toolbar toolbar;
    /**
     * Toggled by onClickHideBar so that each click reverses the previous action.
     */
    boolean barHidden = false;
    private Dialog infoDialog = null;
    /**
     * Starts as this activity and is replaced in attachBaseContext by the base context as passed
     * in, before locale wrapping.
     */
    private Context context = this;

    /**
     * Fills the bitmap with one solid colour. An immutable input is first copied to a mutable
     * ARGB_8888 bitmap, so the caller must use the returned bitmap, which may not be the argument.
     */
    private Bitmap tintBitmap(Bitmap bitmap, int color) {
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        return bitmap;
    }

    /**
     * Shows HelpFragment in the calculation pane on three-pane layouts. It does nothing when that
     * pane already holds a help, report list, report, comment or reminder fragment.
     */
    private void getScreenWidth() {
        Fragment fragment;
        fragment = getSupportFragmentManager().findFragmentById(R.id.calculation_fragment);

        if (fragment == null || !((fragment instanceof HelpFragment) || (fragment instanceof ReportListFragment)
                || (fragment instanceof ReportFragment) || (fragment instanceof CommentFragment) || (fragment instanceof ReminderFragment))) {

            if (hasThreePanes) {
                // Setup common elements of Help Fragment
                SharedPreferences savePrefs = this.getSharedPreferences(getString(R.string.listsave_name), Context.MODE_PRIVATE);
                // Page saved under "help" in the list preferences, with "omlaw0" as the default
                // when nothing is stored.
                String listHelpName = savePrefs.getString("help", "omlaw0");

                HelpFragment newFragment = new HelpFragment();
                Bundle args = new Bundle();
                args.putString("name", listHelpName);
                args.putBoolean("ishide", false);

                // Sets "imp" to 1 only when the pane being replaced holds AcOhmsFragment, and to 0
                // otherwise.
                if (fragment != null && fragment instanceof AcOhmsFragment) {
                    args.putInt("imp", 1);
                } else {
                    args.putInt("imp", 0);
                }
                newFragment.setArguments(args);

                android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.calculation_fragment, newFragment);
                // Added to the back stack, so Back brings back the fragment that was replaced.
                ft.addToBackStack((String) null);
                ft.commit();
            }
        }
    }

    /**
     * Sets the int "edi" to 0 in two separate preference files. onCreate calls this when the
     * version code has changed.
     */
    private void configureGrid() {
        SharedPreferences.Editor setEd = this.getSharedPreferences(getString(R.string.section_save_name), Context.MODE_PRIVATE).edit();
        setEd.putInt("edi", 0);
        setEd.apply();

        SharedPreferences.Editor nDataEd = this.getSharedPreferences(getString(R.string.maxrlsave_name), Context.MODE_PRIVATE).edit();
        nDataEd.putInt("edi", 0);
        nDataEd.apply();
    }

    /**
     * Requests write permission with request code 112 when it is not already granted. The result
     * handler below ignores that code.
     */
    private void confirmClear() {
        boolean swipe;

        swipe = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!swipe) {
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    112);
        }
    }

    protected int getBitmapSize(Bitmap bitmap) {
        int size;
        // Before KitKat only getByteCount exists. From KitKat on, getAllocationByteCount gives the
        // full backing allocation, which can be larger than the pixel data of a reused bitmap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            size = bitmap.getByteCount();
        } else {
            size = bitmap.getAllocationByteCount();
        }

        return size;
    }

    /**
     * Opens the help page in its own activity with a fade transition instead of the default slide.
     */
    public void openHelp(String name) {
        Intent launchHelp = new Intent(this, HelpActivity.class);
        launchHelp.putExtra("name", name);
        startActivity(launchHelp);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * saved is passed on as the "save" extra together with the absolute file path.
     */
    public void openScreenshots(String path, boolean saved) {
        Intent viewScreenshot = new Intent();
        viewScreenshot.putExtra("path", path);
        viewScreenshot.putExtra("save", saved);
        viewScreenshot.setClass(getApplicationContext(), ScreenshotsView.class);
        startActivity(viewScreenshot);
    }

    // True when the free space is not larger than the given byte count
    protected boolean isSpaceLow(double byteCount) {
        // Measures free space on the internal files directory, not on the external storage where
        // saveScreenshot writes.
        File filesDir = new File(getBaseContext().getFilesDir().getAbsoluteFile().toString());
        long freeSpace = filesDir.getFreeSpace();
        // Example: a 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes, so this is true when 4,000,000
        // bytes or fewer are free.
        return freeSpace <= byteCount;
    }

    /**
     * Deletes children depth-first, then the entry itself. It stops at the first child that cannot
     * be deleted and returns false, leaving the remaining children and the parent in place. An
     * empty directory or a plain file goes straight to delete.
     */
    protected boolean deleteRecursive(File fileOrDirectory) {
        boolean success = false;
        if (fileOrDirectory.isDirectory()) {
            for (String childFile : fileOrDirectory.list()) {
                File file = new File(fileOrDirectory, childFile);
                if (!deleteRecursive(file)) {
                    return success;
                }
            }
        }
        success = fileOrDirectory.delete();
        return success;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Stores the unwrapped context for getContextRef, while the activity itself runs on the
        // locale-wrapped one.
        context = newBase;
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    /**
     * Renders R.id.form to a PNG in a temp folder and opens it in ScreenshotsView. The folder is
     * emptied first, so only the latest screenshot is kept there. Any Throwable, including running
     * out of memory, is logged and swallowed.
     */
    protected void saveScreenshot(String saveName) {
        try {
            boolean validStorage = checkStorage();
            if (validStorage) {
                // Also stored in the field, so the last sanitized name stays available to
                // subclasses.
                screenshotName = sanitizeFileName(saveName);
                View sv = findViewById(R.id.form);
                sv.setDrawingCacheEnabled(true);
                sv.buildDrawingCache(); // need this for building the bitmap

                // Sized to the view's current on-screen size, so content scrolled out of view is
                // not captured. Compare createFormBitmap.
                Bitmap bitmap = Bitmap.createBitmap(sv.getWidth(),
                        sv.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                Paint paint = new Paint();
                int bitmapHeight = bitmap.getHeight();
                Bitmap ftimg;
                String background = prefs.getString("themes_preference", "th_white");

                // The new bitmap is mutable, so tintBitmap fills it in place with the theme
                // background and ftimg is the same bitmap that c draws into.
                if (background.equals("th_white")) {
                    ftimg = tintBitmap(bitmap, Color.WHITE);
                } else {
                    ftimg = tintBitmap(bitmap, android.support.v4.content.ContextCompat.getColor(this, R.color.dark_bg));
                }
                c.drawBitmap(ftimg, 0f, bitmapHeight, paint);
                // Draws the view over the background fill. The view's own transparent areas
                // therefore show white or the dark theme colour instead of being transparent.
                sv.draw(c); // the view know how to make bitmap from
                // everything

                sv.setDrawingCacheEnabled(false);

                File cDir = MyApplication.getDataRoot();
                File dirF = new File(cDir.getAbsolutePath()
                        + "/MobileElectrician/HandBook/temp_screenshots");
                // Clears leftovers from the previous screenshot before recreating the folder.
                if (dirF.exists()) {
                    deleteRecursive(dirF);
                    dirF.mkdirs();
                } else {
                    dirF.mkdirs();
                }

                File file = new File(dirF.getAbsolutePath() + "/" + screenshotName
                        + ".png");
                FileOutputStream fo;

                fo = new FileOutputStream(file);
                try {
                    // The PNG is written before the space check, so on low space the file may
                    // exist but is neither flushed here nor opened.
                    ftimg.compress(Bitmap.CompressFormat.PNG, 100, fo);

                    // The check uses the uncompressed bitmap size, which is an upper estimate for
                    // the PNG.
                    boolean lowSpace = isSpaceLow(getBitmapSize(ftimg));

                    if (lowSpace) {
                        Toast.makeText(this,
                                getResources().getString(R.string.size_sd_error),
                                Toast.LENGTH_LONG).show();
                    } else {
                        fo.flush();
                        fo.close();
                        openScreenshots(file.getAbsolutePath(), true);
                    }
                } finally {
                    // Runs on every path. On the success path the stream has already been closed,
                    // and closing it again does nothing.
                    fo.close();
                }
            }
        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }
    }

    /**
     * Builds a file-name-safe string. Names longer than 127 chars are cut to their first 126. The
     * characters \ / : * < > " ? | are removed, and edge whitespace is trimmed. Example: "a:b?c "
     * gives "abc". An empty name returns "".
     */
    protected String sanitizeFileName(String filename) {
        if (filename.length() > 127) {
            filename = filename.substring(0, 126);
        }
        int len = filename.length();
        char buffFileName[] = new char[len];
        filename.getChars(0, len, buffFileName, 0);
        StringBuilder TempFileName = new StringBuilder();
        String forbidenSimbols = "\\/:*<>\"?|\\";
        for (int i = 0; i < len; i++) {
            int result = forbidenSimbols.indexOf(buffFileName[i]);
            if (result < 0) {
                TempFileName.append(buffFileName[i]);
            }
        }

        return TempFileName.toString().trim();
    }

    @Override
    public void onDone() {
        finish();
    }

    /**
     * Only a VISIBLE view is changed. INVISIBLE and GONE views are left as they are.
     */
    public void hideView(int viewId) {
        View view = findViewById(viewId);
        int visibility = view.getVisibility();
        if (visibility == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    protected void showMessage(String errMsg) {
        // Only the most recent dialog is kept, so onDestroy closes only that one.
        infoDialog = new AlertDialog.Builder(this)
                .setMessage(errMsg)
                .setPositiveButton(R.string.yes_ap,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create();
        infoDialog.show();
    }

    /**
     * Only a GONE view is shown. An INVISIBLE view stays invisible.
     */
    public void showView(int viewId) {
        View view = findViewById(viewId);
        int visibility = view.getVisibility();
        if (visibility == View.GONE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    protected void showToast(int rId) {
        Toast toast = Toast.makeText(this, rId, Toast.LENGTH_SHORT);
        // Centred vertically on screen instead of the default bottom position.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Opens the report list after storage passes the check. Three-pane layouts put
     * ReportListFragment in the calculation pane unless it is already there. Other layouts launch
     * MainCalcActivity with catIndex 43 unless calculation_container already holds that fragment.
     */
    protected void showCalculationFragment() {

        boolean rezult;

        rezult = checkStorage();

        if (rezult) {
            if (hasThreePanes) {

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.calculation_fragment);

                if (fragment == null || (!(fragment instanceof ReportListFragment))) {

                    ReportListFragment newFragment = new ReportListFragment();
                    android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, newFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                }

            } else {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.calculation_container);

                if (fragment == null || (!(fragment instanceof ReportListFragment))) {
                    Intent createReport = new Intent(this, MainCalcActivity.class);
                    createReport.putExtra("catIndex", 43);
                    startActivity(createReport);

                }
            }
        }
    }

    public void showExitDialog() {

        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.exit_ap)
                .setPositiveButton(R.string.yes_ap,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                clearPreferencesAndExit();
                            }
                        })
                .setNegativeButton(R.string.no_ap,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create();
        exitDialog.show();
    }

    /**
     * Resets "reklama" to false, which makes showAds register again, and "permission" to false,
     * which makes the next onStart check permission again. Then it finishes the activity.
     */
    public void clearPreferencesAndExit() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(
                "reklama",
                false);
        editor.putBoolean("permission", false);
        editor.apply();

        finish();
    }

    /**
     * Like saveScreenshot, but measured with UNSPECIFIED specs, so the bitmap holds the form's
     * full content size even where it is larger than the screen. Returns null if any step throws.
     */
    protected Bitmap createFormBitmap() {
        Bitmap bitmap;

        try {
            // Stretches top_view to the display width at 1px high and hides it. It stays that way
            // after this call.
            int spec = getWindowManager().getDefaultDisplay().getWidth();
            View v = findViewById(R.id.top_view);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(spec, 1);
            v.setLayoutParams(linearParams);
            v.setVisibility(View.INVISIBLE);

            View sv = findViewById(R.id.form);
            sv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); //Specifies the view does not have any specific size requirement

            // Forces a layout at the measured size so that draw below renders the whole content.
            sv.layout(0, 0, sv.getMeasuredWidth(), sv.getMeasuredHeight()); //Layout this view, and all of its children, to the given size
            sv.setDrawingCacheEnabled(true); //Indicates whether the drawing cache is enabled for this view.
            sv.buildDrawingCache();

            Bitmap ftimg;
            ftimg = Bitmap.createBitmap(sv.getMeasuredWidth(),
                    sv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(ftimg);
            Paint paint = new Paint();
            int bitmapHeight = ftimg.getHeight();
            String background = prefs.getString("themes_preference", "th_white");

            if (background.equals("th_white")) {
                // ftimg is mutable, so the returned bitmap is ftimg itself, filled with the
                // background before the view is drawn over it.
                bitmap = tintBitmap(ftimg, Color.WHITE);
            } else {
                bitmap = tintBitmap(ftimg, android.support.v4.content.ContextCompat.getColor(this, R.color.dark_bg));
            }

            c.drawBitmap(bitmap, 0f, bitmapHeight, paint);
            sv.draw(c); // the view know how to make bitmap from everything
            sv.setDrawingCacheEnabled(false);
        } catch (Throwable e) {
            bitmap = null;
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Schedules the current intent to start again one second from now via an RTC alarm, then kills
     * the process with System.exit. The alarm must be set before exit, or nothing restarts the
     * app.
     */
    protected void restartApp() {
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(
                getIntent()), 0);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
        System.exit(1);
    }

    public void onClickGet(View v) {
        boolean isOnline = NetworkUtils.isOnline(getApplicationContext());
        if (!isOnline) {
            showMessage(getResources().getString(R.string.no_connect));
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Any failure to open the store link, for example when no app handles market: URIs, is
            // ignored.
            i.setData(Uri.parse("market://details?id=buba.electric.mobileelectrician.pro"));
            try {
                startActivity(i);
            } catch (Exception e) {
                // just eat exception
            }

        }
    }

    public void onClickHelp(View v) {

        // Three-pane layouts show help inside the calculation pane. Other layouts open
        // HelpActivity with helpName.
        if (!hasThreePanes) {
            openHelp(helpName);
        } else {
            getScreenWidth();
        }
    }

    public void onClickHideBar(View view) {
        if (barHidden) {
            showActionBar();
        } else {
            hideActionBar();
        }
        barHidden = !barHidden;
    }

    public void onClickShowSite(View v) {
        boolean isOnline = NetworkUtils.isOnline(getApplicationContext());
        if (!isOnline) {
            showMessage(getResources().getString(R.string.no_connect));
        } else {
            Intent visit = new Intent();
            // FindGoogle is opened with "who" set to 10.
            visit.putExtra("who", 10);
            visit.setClass(getApplicationContext(), FindGoogle.class);
            try {
                startActivity(visit);
            } catch (ActivityNotFoundException e) {
                // just eat exception
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so that the theme is in place before any view is created.
        ThemeUtil.applyTheme(this);
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Resource booleans, so their values follow the configuration qualifiers of the current
        // device.
        hasThreePanes = getResources().getBoolean(R.bool.has_three_panes);
        hasTablet = getResources().getBoolean(R.bool.has_tablet);

        // Keeps the soft keyboard hidden when the activity opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            long newVersion = packageInfo.versionCode;
            // Defaults to 0 when unset, so a first run always counts as a version change.
            long oldVersion = prefs.getLong("last_version_code", 0l);

            if (newVersion != oldVersion) {
                configureGrid();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // it is ok this is must be successful always
        }

        // From API 26 on, the white theme asks for a light navigation bar so that its icons are
        // drawn dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String background = prefs.getString("themes_preference", "th_white");
            if (background.equals("th_white")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels and dismisses open dialogs so they do not outlive the destroyed window.
        if (exitDialog != null) {
            exitDialog.cancel();
            exitDialog.dismiss();
        }

        if (infoDialog != null) {
            infoDialog.cancel();
            infoDialog.dismiss();
        }
    }

    /**
     * Sets "permission" to true for any request code and for any grant result. A denied request is
     * therefore not asked again until clearPreferencesAndExit resets the flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCo,
                                           String[] paramArrayOfString, int[] paramArrayOfInt) {
        super.onRequestPermissionsResult(requestCo,
                paramArrayOfString, paramArrayOfInt);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("permission", true);
        editor.apply();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag is false until a permission result has been received.
        boolean requested = prefs.getBoolean("permission", false);

        if (!requested) {
            confirmClear();
        }

    }

    /**
     * Same test as checkStorage, but it shows no message. True only when write permission is
     * granted and external storage is mounted.
     */
    protected boolean hasStoragePermission() {
        boolean granted;

        granted = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (granted && Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    /**
     * Shows the storage error dialog and returns false when permission is missing or external
     * storage is not mounted.
     */
    protected boolean checkStorage() {
        boolean state;

        state = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!state || !Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            showMessage(getResources().getString(R.string.con_sd_error));
            return false;
        }

        return true;
    }

    protected void printScreen() {
        final android.support.v4.print.PrintHelper photoPrinter = new android.support.v4.print.PrintHelper(getContextRef());
        // Prints in black and white. When createFormBitmap fails, nothing is printed.
        photoPrinter.setColorMode(android.support.v4.print.PrintHelper.COLOR_MODE_MONOCHROME);
        Bitmap bitmap = createFormBitmap();
        if (bitmap != null) {
            photoPrinter.printBitmap("Screen print", bitmap);
        }
    }

    public Context getContextRef() {
        return context;
    }

    protected void showAds() {
        boolean adsOff = prefs.getBoolean("reklama", false);

        if (!adsOff) {
            // Registers this activity with SharedFlags only while "reklama" is false.
            SharedFlags.setCallback(this);
        }
    }

    /**
     * Needs a support action bar already set by the subclass. getSupportActionBar is not
     * null-checked here.
     */
    protected void hideActionBar() {
        if (getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
        }
    }

    protected void showActionBar() {
        if (!getSupportActionBar().isShowing()) {
            getSupportActionBar().show();
        }
    }

}
