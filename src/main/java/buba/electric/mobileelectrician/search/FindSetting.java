/*
 * Lets the user set the search options and choose which handbooks are searched, taking the book
 * list either from a server index or from the book folders on storage. Four checkboxes are loaded
 * from the search preferences in onStart and written back in onPause. The online and offline
 * buttons both fill the shared bookEntries list, build parallel title and tick arrays from it and
 * show a multi-choice dialog. Pressing OK calls getScreenWidth, which uses the online flag to pick
 * the current arrays and stores each tick. A separate button asks for confirmation and then
 * empties the saved autocomplete words.
 */
package buba.electric.mobileelectrician.search;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import buba.electric.mobileelectrician.general.MyApplication;

public class FindSetting extends MainBaseClass {
    private CheckBox  regCheck;
    private CheckBox  autoCheck;
    private CheckBox  historyCheck;
    private CheckBox  wordCheck;
    private SharedPreferences searchPrefs;
    private SharedPreferences.Editor searchEditor;
    private SharedPreferences.Editor findEditor;
    private Dialog clearDialog = null;
    /**
     * Titles and tick states for the online dialog. Both are rebuilt on each successful index load
     * and follow the index order of bookEntries.
     */
    protected CharSequence[] onlineOptions;
    protected boolean[] onlineChecked;
    /**
     * Titles and tick states for the offline dialog, rebuilt by configureGrid in the same order as
     * bookEntries.
     */
    protected CharSequence[] offlineOptions;
    protected boolean[] offlineChecked;
    /**
     * Books from whichever source was loaded last. Each load clears it, so its positions match the
     * option arrays of that source only.
     */
    private ArrayList<BookEntry> bookEntries = new ArrayList<BookEntry>();
    /**
     * Root folder whose subfolders are scanned as offline books. Each book folder must hold a
     * list.xml that names the book.
     */
    private String handBookDir = MyApplication.getDataRoot() + "/MobileElectrician/HandBook/";
    /**
     * Set just before a list is loaded. getScreenWidth reads it to decide whether the online or
     * the offline arrays are saved.
     */
    boolean online;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.find_settings_toolbar));

        if( null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.search_setting_title));
        }

        Context context = getApplicationContext();
        // Mode 0 is private mode. searchPrefs holds the checkbox states and the
        // opt_online/opt_offline ticks, and findEditor writes to a second store keyed by book
        // folder name.
        searchPrefs  = context.getSharedPreferences(getString(R.string.search_save_name), 0);
        searchEditor = searchPrefs.edit();
        findEditor   = context.getSharedPreferences(getString(R.string.find_save_name), 0).edit();

        Button onlineButton = (Button) findViewById(R.id.bt_setting_online);
        onlineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a connection only a message is shown, and the earlier online arrays stay
                // as they were.
                if (!NetworkUtils.isOnline(FindSetting.this)) {
                    showMessage(getResources().getString(R.string.no_connect));
                } else {
                    // online is set before the task starts, so a later OK on the dialog saves the
                    // online arrays.
                    online = true;
                    new LoadOnlineIndexTask().execute();
                }
            }
        });

        ImageButton clearButton = (ImageButton) findViewById(R.id.find_clear_auto);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmClear();
            }
        });

        Button offlineButton = (Button) findViewById(R.id.bt_setting_offline);
        offlineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The offline list is built only when checkStorage passes. A scan that finds no
                // book shows an error instead of an empty dialog.
                if (checkStorage()) {
                    online = false;
                    if (loadOfflineBooks()) {
                        configureGrid();
                    } else {
                        showMessage(getResources().getString(R.string.search_sd_err));
                    }
                }
            }
        });

        // The checkboxes are only looked up here. Their states are filled in onStart, which runs
        // after onCreate.
        wordCheck    = (CheckBox) findViewById(R.id.ch_setting_word);
        regCheck     = (CheckBox) findViewById(R.id.ch_setting_reg);
        autoCheck    = (CheckBox) findViewById(R.id.ch_setting_auto);
        historyCheck = (CheckBox) findViewById(R.id.ch_setting_save);
    }

    /**
     * Downloads the book index off the main thread and fills bookEntries. The result string is not
     * used: success reaches onPostExecute through the loaded field.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadOnlineIndexTask extends AsyncTask<String, Void, String> {
        private String loaded = "false";
        /**
         * The server base can be overridden with the handbook.server system property, and the
         * index path is appended to it.
         */
        private String indexUrl = System.getProperty("handbook.server", "http://www.app-data.example") + "/handbook/data_to_find.xml";

        protected String doInBackground(String... urls) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                URL url = new URL(indexUrl);
                parser.setInput(url.openConnection().getInputStream(), "UTF-8");
                // The list is cleared only after the stream has opened, so a failed request leaves
                // the previous entries in place.
                bookEntries.clear();

                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // Each find_file element becomes one entry. Attribute 0 is taken as the
                        // folder name and attribute 1 as the title, so the order of the attributes
                        // in the XML matters, not their names.
                        if (name.equals("find_file")) {
                            BookEntry bookFind = new BookEntry();
                            bookFind.setBookFile(parser.getAttributeValue(1));
                            bookFind.setDirName(parser.getAttributeValue(0));
                            bookEntries.add(bookFind);
                        }
                    }
                    // next() moves past every event, including the start tag just handled, until
                    // END_DOCUMENT ends the loop.
                    parser.next();
                }
            } catch (Exception e) {
                loaded = "false";
                return null;
            }
            loaded = "true";
            return null;
        }

        protected void onPostExecute(String result) {
            if (loaded.equalsIgnoreCase("true")) {
                // The arrays are sized to the entries just parsed. With three books, options 0 to
                // 2 read opt_online0 to opt_online2, and each is ticked when no value is saved.
                onlineOptions = new CharSequence[bookEntries.size()];
                onlineChecked = new boolean[onlineOptions.length];

                for (int mm = 0; mm < bookEntries.size(); mm++) {
                    onlineOptions[mm] = bookEntries.get(mm).getBookFile();
                }
                for (int nm = 0; nm < onlineOptions.length; nm++) {
                    onlineChecked[nm] = searchPrefs.getBoolean("opt_online" + nm, true);
                }
                // removeDialog discards the cached dialog, so showDialog makes onCreateDialog
                // build it again with these new arrays.
                removeDialog(0);
                showDialog(0);
            } else {
                showToast(R.string.hand_err_loadxml);
            }
        }
    }

    /**
     * Each list is removed before it is shown, so the dialog is built again on the arrays just
     * filled. Id 0 is the online list and any other id is the offline list.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog mDialog = null;

        switch (id) {
            case 0:
                final ContextThemeWrapper selectTheme = new ContextThemeWrapper(this, R.style.myDialogStyle);
                mDialog = new android.support.v7.app.AlertDialog.Builder(selectTheme)
                    .setTitle(getResources().getString(R.string.search_setting_online_select))
                    .setMultiChoiceItems(onlineOptions, onlineChecked, new ChoiceClickListener())
                    .setPositiveButton("OK", new OkClickListener())
                    .create();
                break;
            default:
                final ContextThemeWrapper selectTheme1 = new ContextThemeWrapper(this, R.style.myDialogStyle);
                mDialog = new android.support.v7.app.AlertDialog.Builder(selectTheme1)
                    .setTitle(getResources().getString(R.string.search_setting_offline_select))
                    .setMultiChoiceItems(offlineOptions, offlineChecked, new ChoiceClickListener())
                    .setPositiveButton("OK", new OkClickListener())
                    .create();
                 break;
        }
         return mDialog;
    }

    /**
     * The confirmation dialog is closed here so it is not left attached to the destroyed activity.
     */
    @Override protected void onDestroy() {
       super.onDestroy();
       if (clearDialog != null) {
          clearDialog.cancel();
          clearDialog.dismiss();
      }
    }

    /**
     * The multi-choice dialog writes each tick change into the boolean array passed to
     * setMultiChoiceItems. This listener can therefore stay empty, and OK reads the arrays
     * directly.
     */
    private class ChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        }
    }

    /**
     * Only the positive button is handled. It saves the current ticks through getScreenWidth.
     */
    private class OkClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case Dialog.BUTTON_POSITIVE:
                getScreenWidth();
                break;
           }
        }
    }

    /**
     * The Up arrow closes the screen, and super still runs for every item.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the checkbox states each time the screen leaves the foreground. apply writes them in
     * the background.
     */
    @Override public void onPause() {
        super.onPause();
        searchEditor.putBoolean("ch_word", wordCheck.isChecked());
        searchEditor.putBoolean("ch_reg", regCheck.isChecked());
        searchEditor.putBoolean("ch_auto", autoCheck.isChecked());
        searchEditor.putBoolean("ch_history", historyCheck.isChecked());
        searchEditor.apply();
    }

    /**
     * Runs after onCreate and on every return to the screen, so values saved in onPause reappear.
     * When nothing is saved, word and reg start off and auto and history start on.
     */
    @Override public void onStart() {
        super.onStart();

        regCheck.setChecked(searchPrefs.getBoolean("ch_reg", false));
        wordCheck.setChecked(searchPrefs.getBoolean("ch_word", false));
        autoCheck.setChecked(searchPrefs.getBoolean("ch_auto", true));
        historyCheck.setChecked(searchPrefs.getBoolean("ch_history", true));
    }

    /**
     * Saves the ticks of the list that was loaded last. For the online list, position i is stored
     * as opt_online plus i, so the next dialog restores it, and also under the folder name of
     * bookEntries entry i in the find store. For example, the third book is saved as opt_online2
     * and under its folder name.
     */
    protected void getScreenWidth() {//СОХРАННЯЕМ ВЫБОР В НАСТРОЙКАХ ПОИСКА
        if (online) {
            for (int mm = 0; mm < onlineOptions.length; mm++) {
                searchEditor.putBoolean("opt_online" + mm, onlineChecked[mm]);
                findEditor.putBoolean(bookEntries.get(mm).getDirName(), onlineChecked[mm]);
            }
            findEditor.apply();
        } else {
            // Offline ticks go to the search preferences only, both by position as opt_offline
            // plus i and by folder name.
            for (int nn = 0; nn < offlineOptions.length; nn++) {
                searchEditor.putBoolean("opt_offline" + nn, offlineChecked[nn]);
                searchEditor.putBoolean(bookEntries.get(nn).getDirName(), offlineChecked[nn]);
            }
            searchEditor.apply();
        }
    }

    /**
     * Removes every key from the fword preferences one by one, which leaves that store empty.
     */
    private void clearFindWords() {
        SharedPreferences fword = getSharedPreferences(getString(R.string.fword_save_name), 0);
        SharedPreferences.Editor fwordEditor = fword.edit();
        Map<String, ?> prefsMap = fword.getAll();

        for( Map.Entry<String, ?> v : prefsMap.entrySet() ) {
            fwordEditor.remove(v.getKey());
        }
        fwordEditor.apply();
    }

    /**
     * Shows a yes/no dialog and clears the saved words only on yes. The dialog is kept in
     * clearDialog so onDestroy can close it.
     */
    private void confirmClear() {//ПОТВЕРЖДЕНИЕ ДЛЯ ОЧИСТКИ
        String title = getResources().getString(R.string.search_setting_auto);
        String msg   = getResources().getString(R.string.search_setting_autodel);

        clearDialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    clearFindWords();
                    dialog.dismiss();
                    dialog.cancel();
                }
            }).setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            }).create();
        clearDialog.show();
    }

    /**
     * Returns attribute 0 of the first book_file element in the given list.xml. It returns null
     * when the file is missing, when it has no such element, or when anything is thrown while
     * reading. The break leaves the loop but still reaches fis.close().
     */
    private String readBookFile(String filePath) {//ЧТЕНИЕ НАЗВАНИЯ КНИГИ ИЗ list.xml
        String book = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            File file = new File(filePath);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                // This reader uses the platform default charset, while the online index is read as
                // UTF-8.
                parser.setInput(new InputStreamReader(fis));

                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.equals("book_file")) {
                            book = parser.getAttributeValue(0);
                            break;
                        }
                    }
                    parser.next();
                }
                fis.close();
            }
        } catch (Throwable t) {
        }
        return book;
    }

    /**
     * Scans each subfolder of handBookDir, skipping temp, MIX, Screenshots and any name containing
     * pdf_. It adds one entry for each folder whose list.xml yields a title. It returns true only
     * when at least one book was found, because error stays false.
     */
    private boolean loadOfflineBooks() {//ЗАГРУЗКА СПИСКА КНИГ В ЛОКАЛЬНОМ РЕЖИМЕ
        boolean error = false;
        File mainDir = new File(handBookDir);
        bookEntries.clear();

        if (mainDir.isDirectory()) {
            for (final File file : mainDir.listFiles()) {
                if (file.isDirectory() && !file.getName().equals("temp") && !file.getName().equals("MIX")
                        && !file.getName().equals("Screenshots") && !file.getName().contains("pdf_")) {
                    String book_answer = readBookFile(file.getAbsolutePath() + "/list.xml");
                    if (book_answer != null) {
                        BookEntry bookFind = new BookEntry();
                        bookFind.setBookFile(book_answer);
                        bookFind.setDirName(file.getName());
                        bookEntries.add(bookFind);
                    }
                }
            }
        }
        return (bookEntries.size() > 0) ? true : error;
    }

    /**
     * Builds the offline dialog arrays from bookEntries the same way the online task does. Each
     * book is ticked unless opt_offline plus its position was saved as false. It then rebuilds and
     * shows dialog 1.
     */
    protected void configureGrid() {//ВЫДЕЛЕНИЕ В СПИСКЕ ВЫБРАННЫХ КНИГ
        offlineOptions = new CharSequence[bookEntries.size()];
        offlineChecked = new boolean[offlineOptions.length];

        for (int m = 0; m < bookEntries.size(); m++) {
            offlineOptions[m] = bookEntries.get(m).getBookFile();
        }
        for (int mn = 0; mn < offlineOptions.length; mn++) {
            offlineChecked[mn] = searchPrefs.getBoolean("opt_offline" + mn, true);
        }
        removeDialog(1);
        showDialog(1);
    }

    /**
     * Pairs the book title shown in the dialogs with the folder name used as that book's
     * preference key.
     */
    private class BookEntry {//ЭЛЕМЕНТ СПИСКА КНИГ
        String bookFile;
        String dirName;

        public String getBookFile() {
            return bookFile;
        }

        public void setBookFile(String bookFile) {
            this.bookFile = bookFile;
        }

        String getDirName() {
            return dirName;
        }

        void setDirName(String dirName) {
            this.dirName = dirName;
        }
    }
}
