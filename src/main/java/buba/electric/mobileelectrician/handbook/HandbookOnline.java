/*
 * Lists the handbooks available online, grouped by language, and lets the user download, replace
 * or open them. On create, BookListLoader fetches the catalog XML on a background thread and fills
 * one list per language; back on the main thread, showBookLists turns each non-empty list into
 * cards. A card's load button sends an intent to DownloadService. The service's broadcasts reach
 * progressReceiver, which updates selectedBook's button and bar through updateDownloadStatus and
 * sets busy. The click handler and receiver share selectedBook and busy, so progress is shown for
 * one book at a time, and only between onStart and onStop.
 */
package buba.electric.mobileelectrician.handbook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.SharedFlags;
import buba.electric.mobileelectrician.general.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import buba.electric.mobileelectrician.general.MyApplication;

public class HandbookOnline extends MainBaseClass {
    /**
     * Both paths are built once when the class loads; tempDir lies inside handbookDir and receives
     * the downloaded zip files (see startDownload).
     */
    private static String handbookDir = MyApplication.getDataRoot()
            + "/MobileElectrician/HandBook/";
    private static String tempDir = MyApplication.getDataRoot()
            + "/MobileElectrician/HandBook/temp/";
    ProgressBar progressBar;
    BookListLoader loadTask;
    /**
     * There is one list per language code the catalog can name. BookListLoader appends to them and
     * showBookLists reads them, so they must exist before the loader starts.
     */
    ArrayList<BookInfo> enBooks;
    ArrayList<BookInfo> ruBooks;
    ArrayList<BookInfo> ukBooks;
    ArrayList<BookInfo> deBooks;
    ArrayList<BookInfo> esBooks;
    ArrayList<BookInfo> frBooks;
    ArrayList<BookInfo> ptBooks;
    ArrayList<BookInfo> itBooks;
    ArrayList<BookInfo> plBooks;
    ArrayList<BookInfo> arBooks;
    ArrayList<BookInfo> trBooks;
    /**
     * This is the book whose download was last requested; progressReceiver and
     * updateDownloadStatus act on it, and busy keeps it from changing while a download runs.
     */
    CardBook selectedBook;
    private Intent serviceIntent;
    /**
     * Set by status codes 0 and 1 and cleared by 2 and 4 in updateDownloadStatus; it starts false.
     */
    private boolean busy; // флаг показывающий, что выполняется загрузка
    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The guards run in order: a download already running, unavailable storage, no
            // network, then too little free space. Each failing check ends the click, and only the
            // network and space checks show a message.
            if (busy)
                return;
            if (isOffline())
                return;
            if (!NetworkUtils.isOnline(HandbookOnline.this)) {
                showMessage(getResources().getString(R.string.no_connect));
                return;
            }
            // The clicked button's tag is cast to its CardBook. It becomes selectedBook before any
            // download starts, so the following broadcasts update this card.
            selectedBook = (CardBook) v.getTag();
            if (hasNotEnoughSpace(selectedBook.getAllSize())) {
                showMessage(getResources().getString(R.string.size_sd_error));
                return;
            }
            // The button text doubles as the installed state: addBookCards and
            // updateDownloadStatus set it to hand_msg_install for a present book, and only then
            // does the user confirm a replacement first.
            if (selectedBook.loadButton.getText().toString()
                    .equals(getResources().getString(R.string.hand_msg_install))) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        HandbookOnline.this);
                builder.setTitle(getResources().getString(R.string.dlg_book_exists));
                builder.setMessage(getResources().getString(R.string.dlg_book_replace));
                builder.setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The old folder is deleted synchronously on the main thread before the
                        // download is started, so the download begins with that folder gone.
                        File dir = new File(handbookDir + selectedBook.getName());
                        if (dir.exists()) {
                            new FileDeleter(dir).run();
                        }
                        startDownload(selectedBook.getName(), selectedBook.getTitle());
                    }
                });

                builder.setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.create().show();
            } else {
                startDownload(selectedBook.getName(), selectedBook.getTitle());
            }
        }
    };
    private View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Handles a click on the card itself; the view is cast back to CardBook to get the
            // book's url.
            CardBook book = (CardBook) v;
            Intent intent = new Intent();
            intent.putExtra("index", 0);
            intent.putExtra("url_link", book.getUrl());
            // API level 19 and up opens ElBookView4 and older devices open ElBookView; both
            // receive index 0 and the url.
            if (Build.VERSION.SDK_INT >= 19) {
                intent.setClass(HandbookOnline.this, ElBookView4.class);
            } else {
                intent.setClass(HandbookOnline.this, ElBookView.class);
            }
            startActivity(intent);
        }
    };
    public BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before any book was chosen are ignored.
            if (selectedBook == null) {
                return;
            }
            if (selectedBook.progressBar != null) {
                selectedBook.progressBar.setProgress(intent.getIntExtra("progress", 0));
            }
            // Missing extras default to 0, so a broadcast without "who" is handled as status 0
            // (loading).
            updateDownloadStatus(intent.getIntExtra("who", 0));
        }
    };

    private boolean isOffline() {
        // Returns true when checkStorage() from the base class reports false.
        return !checkStorage();
    }

    /**
     * Checks that path, once canonicalized, lies strictly below baseDir. The appended separator
     * keeps out the base itself and siblings with a shared prefix: with base /a/HandBook, the path
     * /a/HandBook2/x is rejected. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handbook_online);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.hand_name_online));
        }
        progressBar = (ProgressBar) findViewById(R.id.prBar);
        // One intent is reused for every download; startDownload overwrites its extras each time.
        serviceIntent = new Intent(this, DownloadService.class);
        // The lists are created before startBookListLoad below, because the loader adds to them.
        enBooks = new ArrayList<>();
        ruBooks = new ArrayList<>();
        ukBooks = new ArrayList<>();
        deBooks = new ArrayList<>();
        esBooks = new ArrayList<>();
        frBooks = new ArrayList<>();
        ptBooks = new ArrayList<>();
        itBooks = new ArrayList<>();
        plBooks = new ArrayList<>();
        arBooks = new ArrayList<>();
        trBooks = new ArrayList<>();
        updateStorageInfo();

        // Without a network the catalog is never requested, and this class has no later retry, so
        // the screen stays without cards.
        if (!NetworkUtils.isOnline(this)) {
            showMessage(getResources().getString(R.string.no_connect));
        } else
            startBookListLoad();
        if (SharedFlags.isEnabled()) {
            SharedFlags.reset();
        }
    }

    private void startDownload(String name, String title) {
        // Extras for DownloadService: operation 0, the title as display name, the zip URL on the
        // server, the zip's place in tempDir and the handbook root as the target directory.
        serviceIntent.putExtra("operation", 0);
        serviceIntent.putExtra("fname", title);
        // The server base comes from the system property handbook.server, with a built-in default;
        // for the name "motors" the path becomes <base>/handbook/loading/motors.zip.
        serviceIntent.putExtra("fdpath", System.getProperty("handbook.server", "https://www.handbook-host.example") + "/handbook/loading/"
                + name + ".zip");
        serviceIntent.putExtra("fzipname", tempDir + name + ".zip");
        serviceIntent.putExtra("dirname", handbookDir);
        startService(serviceIntent);
    }

    private void addBookCards(ArrayList<BookInfo> books, String lang) {
        LayoutInflater ltInflater = getLayoutInflater();
        // Starts as the English container, so an unknown language code falls through the default
        // branch and its cards land there.
        LinearLayout linear = (LinearLayout) findViewById(R.id.linear_en);
        switch (lang) {
            case "en":
                linear = (LinearLayout) findViewById(R.id.linear_en);
                break;
            case "ru":
                linear = (LinearLayout) findViewById(R.id.linear_ru);
                break;
            case "uk":
                linear = (LinearLayout) findViewById(R.id.linear_uk);
                break;
            case "de":
                linear = (LinearLayout) findViewById(R.id.linear_de);
                break;
            case "es":
                linear = (LinearLayout) findViewById(R.id.linear_es);
                break;
            case "fr":
                linear = (LinearLayout) findViewById(R.id.linear_fr);
                break;
            case "pt":
                linear = (LinearLayout) findViewById(R.id.linear_pt);
                break;
            case "it":
                linear = (LinearLayout) findViewById(R.id.linear_it);
                break;
            case "pl":
                linear = (LinearLayout) findViewById(R.id.linear_pl);
                break;
            case "ar":
                linear = (LinearLayout) findViewById(R.id.linear_ar);
                break;
            case "tr":
                linear = (LinearLayout) findViewById(R.id.linear_tr);
                break;
            default:
                break;
        }
        for (int i = 0; i < books.size(); i++) {
            // The card is inflated with no parent, so the root layout attributes of
            // list_online_card are not applied.
            CardBook cardsView = (CardBook) ltInflater.inflate(R.layout.list_online_card, null);
            cardsView.bind(books.get(i));
            // The card itself opens the book. The load button gets the install handler, and its
            // text shows whether the book folder already exists.
            cardsView.setOnClickListener(openClickListener);
            Button load = cardsView.loadButton;
            if (!isInstalled(cardsView.getName())) {
                load.setText(getResources().getString(R.string.hand_btn_load));
            } else {
                load.setText(getResources().getString(R.string.hand_msg_install));
            }
            load.setOnClickListener(installClickListener);
            linear.addView(cardsView);
        }

    }

    private void deleteAsync(File file) {
        FileDeleter deleter = new FileDeleter(file);
        new Thread(deleter).start();
    }

    /**
     * Returns true when the free bytes in the app's files directory are at or below spaceRequired;
     * with 500 free and 500 required, it already reports not enough.
     */
    private boolean hasNotEnoughSpace(double spaceRequired) {
        File sdDir = new File(this.getFilesDir().getAbsoluteFile().toString());
        return sdDir.getFreeSpace() <= spaceRequired;
    }


    /**
     * Maps DownloadService status codes to the card: 0 loading, 1 extracting, 2 done, 4 error; any
     * other code, 3 included, changes nothing. Done resets the button to the installed label,
     * hides the bar and refreshes the storage figures. Error shows the error label and leaves the
     * bar as it was.
     */
    private void updateDownloadStatus(int who) {
        switch (who) {
            case 0:
                busy = true;
                // selectedBook itself is non-null here, because progressReceiver returns early
                // otherwise.
                if (selectedBook.loadButton != null) {
                    selectedBook.loadButton.setText(getResources().getString(R.string.hand_msg_loading));
                }
                if (selectedBook.progressBar != null)
                    selectedBook.progressBar.setVisibility(View.VISIBLE);
                break;
            case 1:
                busy = true;
                if (selectedBook.loadButton != null) {
                    selectedBook.loadButton.setText(getResources().getString(R.string.hand_msg_extraction));
                }
                if (selectedBook.progressBar != null)
                    selectedBook.progressBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                busy = false;
                if (selectedBook.loadButton != null) {
                    selectedBook.loadButton.setText(getResources().getString(R.string.hand_msg_install));
                }
                if (selectedBook.progressBar != null)
                    selectedBook.progressBar.setVisibility(View.INVISIBLE);
                updateStorageInfo();
                break;
            case 4:
                busy = false;
                if (selectedBook.loadButton != null) {
                    selectedBook.loadButton.setText(getResources().getString(R.string.hand_error_info));
                }
                break;
            default:
                break;
        }
    }

    private void startBookListLoad() {
        // A new loader starts only when none exists or the last one finished or was cancelled, so
        // two loaders never append to the lists at once. A new instance is needed because an
        // AsyncTask can be executed only once.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED
                || loadTask.isCancelled()) {
            loadTask = new BookListLoader();
            // The empty array is only a placeholder; loadBooks reads the catalog address from its
            // own xmlUrl field.
            loadTask.execute(new String[0]);
        }
    }

    private boolean isInstalled(String name) {
        boolean ret = false;
        // Without storage permission, every book reports as not installed.
        if (hasStoragePermission()) {
            File dir = new File(handbookDir);
            if (dir.exists() && dir.isDirectory()) {
                File[] dirs = dir.listFiles();
                // Only direct subfolders count, matched by exact name; plain files with that name
                // are skipped.
                for (File f : dirs) {
                    // пропускаем файлы
                    if (!f.isDirectory()) {
                        continue;
                    }
                    if (f.getName().equals(name)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so progress broadcasts sent while the
        // screen is stopped are lost and the card keeps its last text.
        registerReceiver(progressReceiver, new IntentFilter(DownloadService.broadcastAction));
    }

    @Override
    public void onStop() {
        try {
            unregisterReceiver(progressReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
        super.onStop();
    }

    public void showBookLists() {
        TextView title;
        // Each language reads a fixed index of this array: en 1, uk 2, ru 3, de 4, es 5, fr 6, pt
        // 7, it 8, pl 9, ar 10, tr 11; index 0 is not read here, and Turkish books need at least
        // 12 entries.
        String[] sLang = getResources().getStringArray(
                R.array.entries_lang);
        // Empty languages get neither cards nor a title. Each call appends cards, so a second call
        // would list every book twice.
        if (!enBooks.isEmpty()) {
            addBookCards(enBooks, "en");
            title = (TextView) findViewById(R.id.title_en);
            title.setText(sLang[1]);
            title.setPadding(32, 16, 16, 16);
        }
        if (!ukBooks.isEmpty()) {
            addBookCards(ukBooks, "uk");
            title = (TextView) findViewById(R.id.title_uk);
            title.setText(sLang[2]);
            title.setPadding(32, 16, 16, 16);
        }
        if (!ruBooks.isEmpty()) {
            addBookCards(ruBooks, "ru");
            title = (TextView) findViewById(R.id.title_ru);
            title.setText(sLang[3]);
            title.setPadding(32, 16, 16, 16);
        }
        if (!deBooks.isEmpty()) {
            addBookCards(deBooks, "de");
            title = (TextView) findViewById(R.id.title_de);
            title.setText(sLang[4]);
            title.setPadding(32, 16, 16, 16);
        }
        if (!esBooks.isEmpty()) {
            addBookCards(esBooks, "es");
            title = (TextView) findViewById(R.id.title_es);
            title.setText(sLang[5]);
            title.setPadding(32, 16, 16, 16);
        }
        if (!frBooks.isEmpty()) {
            addBookCards(frBooks, "fr");
            title = (TextView) findViewById(R.id.title_fr);
            title.setText(sLang[6]);
            title.setPadding(32, 16, 16, 16);
        }
        if (!ptBooks.isEmpty()) {
            addBookCards(ptBooks, "pt");
            title = (TextView) findViewById(R.id.title_pt);
            title.setText(sLang[7]);
            title.setPadding(32, 16, 16, 16);
        }
        if (!itBooks.isEmpty()) {
            addBookCards(itBooks, "it");
            title = (TextView) findViewById(R.id.title_it);
            title.setText(sLang[8]);
            title.setPadding(32, 16, 16, 16);
        }
        if (!plBooks.isEmpty()) {
            addBookCards(plBooks, "pl");
            title = (TextView) findViewById(R.id.title_pl);
            title.setText(sLang[9]);
            title.setPadding(32, 16, 16, 16);
        }
        if (!arBooks.isEmpty()) {
            addBookCards(arBooks, "ar");
            title = (TextView) findViewById(R.id.title_ar);
            title.setText(sLang[10]);
            title.setPadding(32, 16, 16, 16);
        }
        if (!trBooks.isEmpty()) {
            addBookCards(trBooks, "tr");
            title = (TextView) findViewById(R.id.title_tr);
            title.setText(sLang[11]);
            title.setPadding(32, 16, 16, 16);
        }
    }

    void updateStorageInfo() {
        // The figures come from the volume holding the app's files directory. With 32 GB total and
        // 8 GB free, used is 24 GB and the bar shows 100*24/32 = 75.
        File sdDir = new File(this.getBaseContext().getFilesDir().getAbsoluteFile().toString());
        long fullSize = sdDir.getTotalSpace();
        long free = sdDir.getFreeSpace();
        long used = fullSize - free;
        String sfree = Formatter.formatShortFileSize(this, free);
        String sUsed = Formatter.formatShortFileSize(this, used);
        TextView tvtot = (TextView) findViewById(R.id.tvTotal);
        TextView tvfree = (TextView) findViewById(R.id.tvFree);
        tvtot.setText("Used ".concat(sUsed));
        tvfree.setText("Free ".concat(sfree));
        // The product is taken in long before dividing, so large byte counts do not overflow; the
        // result 0 to 100 fits in an int.
        int uses = (int) (100 * used / fullSize);
        ProgressBar pb = (ProgressBar) findViewById(R.id.pb_space);
        pb.setMax(100);
        pb.setProgress(uses);

    }

    /**
     * A raw AsyncTask: doInBackground parses the catalog off the main thread, and onPostExecute
     * passes the result to onBooksLoaded on the main thread. Success is reported through loadedOk,
     * since loadBooks returns null on both paths.
     */
    @SuppressLint("StaticFieldLeak")
    private class BookListLoader extends AsyncTask {
        /**
         * Reads the same system property as startDownload, so the catalog and the zips come from
         * one server.
         */
        private String xmlUrl = System.getProperty("handbook.server", "https://www.handbook-host.example") + "/handbook/xml_file/handbook_android.xml";
        /**
         * Text flag that becomes "true" only after the whole document is parsed without an
         * exception.
         */
        private String loadedOk = "false";

        /**
         * The varargs parameter is ignored; this.xmlUrl, the field, is what gets opened.
         */
        protected String loadBooks(String... xmlUrl) {
            URLConnection connection = null;
            InputStream in = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                connection = new URL(this.xmlUrl).openConnection();
                in = connection.getInputStream();
                xpp.setInput(in,
                        "UTF-8");
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("book_file")) { // каждый < book_file > описываем в виде
                            // объекта
                            BookInfo book = new BookInfo(
                                    xpp.getAttributeValue(0),// folder name
                                    xpp.getAttributeValue(1),// title
                                    xpp.getAttributeValue(2),// archive size
                                    xpp.getAttributeValue(3),// unpacked size
                                    xpp.getAttributeValue(4));// url
                            // Attribute 5 is the language code. An element with fewer than six
                            // attributes makes getAttributeValue throw, and the catch below then
                            // fails the whole load.
                            String lang = xpp.getAttributeValue(5);
                            // A name that would resolve outside handbookDir, or a zip outside
                            // tempDir, drops the book; for example, "../x" resolves to
                            // MobileElectrician/x. The next() before continue is required because
                            // continue skips the next() at the loop end, which would leave the
                            // parser on the same tag forever.
                            if (!isInsideDir(handbookDir, handbookDir + book.getName())
                                    || !isInsideDir(tempDir, tempDir + book.getName() + ".zip")) {
                                xpp.next();
                                continue;
                            }
                            // Books with an unknown language code are dropped without notice.
                            switch (lang) {
                                case "en":
                                    enBooks.add(book);
                                    break;
                                case "ru":
                                    ruBooks.add(book);
                                    break;
                                case "uk":
                                    ukBooks.add(book);
                                    break;
                                case "de":
                                    deBooks.add(book);
                                    break;
                                case "es":
                                    esBooks.add(book);
                                    break;
                                case "fr":
                                    frBooks.add(book);
                                    break;
                                case "pt":
                                    ptBooks.add(book);
                                    break;
                                case "it":
                                    itBooks.add(book);
                                    break;
                                case "pl":
                                    plBooks.add(book);
                                    break;
                                case "ar":
                                    arBooks.add(book);
                                    break;
                                case "tr":
                                    trBooks.add(book);
                                    break;
                                default:
                                    break;
                            }

                        }
                    }

                    xpp.next();
                }
            } catch (Exception e) {
                loadedOk = "false";
                return null;
            } finally {
                // The stream and the HTTP connection are released on success and on failure.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            loadedOk = "true";
            return null;
        }

        protected void onBooksLoaded(String result) {
            // The spinner is hidden whatever the outcome.
            progressBar.setVisibility(ProgressBar.GONE);
            // The error message is skipped when the activity is already finishing, since the
            // result can arrive after the user has left.
            if (loadedOk.equalsIgnoreCase("true")) {
                showBookLists();
            } else if (!isFinishing()) {
                showMessage(getResources().getString(R.string.hand_err_loadxml));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the empty String array passed by startBookListLoad.
            return loadBooks((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBooksLoaded((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work begins; onBooksLoaded hides the
            // spinner again.
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
    }
}
