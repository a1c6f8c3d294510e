/*
 * An Android screen that loads a language-specific XML catalogue of handbook files and shows each
 * one as a row with its install or download state. It also drives a DownloadService that saves a
 * zip into the temp folder and extracts it into the handbook folder. onCreate picks the catalogue
 * URL and starts BookListTask, which parses book_file entries off the UI thread into bookFiles;
 * showBooks then builds one tagged row per entry. Taps go through loadClickListener to
 * toggleDownload, which checks free space and then starts or stops the service. Service broadcasts
 * update the row bound by selectItem and the downloading/extracting flags, and those flags gate
 * later taps and back navigation. The selected row index and its button tag are saved to
 * preferences in onPause and read back in onStart.
 */
package buba.electric.mobileelectrician.handbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.general.NumberUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ElBookLoader extends MainBaseClass {

    /**
     * Index of the selected row, kept as a numeric string because currentButton parses it with
     * Integer.parseInt; being static, it is shared by every instance in the process and is
     * overwritten from preferences in onStart.
     */
    private static String currentIndex = "0";
    /**
     * Default catalogue address, replaced in onCreate by the locale-specific file before the list
     * is loaded.
     */
    private static String bookUrl = "https://www.handbook-host.example/handbook/uahand_book.xml";
    /**
     * Both paths end with a separator, so appending a file name gives tempDir/name.zip for
     * downloaded archives and bookDir/name for extracted book folders.
     */
    private static String tempDir = Environment.getExternalStorageDirectory() + "/MobileElectrician/HandBook/temp/";
    private static String bookDir = Environment.getExternalStorageDirectory() + "/MobileElectrician/HandBook/";
    /**
     * Flags mirror the service state reported through updateStatus; they decide whether a tap
     * starts, stops or is ignored, and whether back navigation asks for confirmation.
     */
    private boolean downloading = false;
    private boolean extracting = false;

    TextView totalText, freeText;

    private LinearLayout progressLayout;
    private ProgressBar spaceBar, itemProgressBar, loadingBar;
    private TextView statusText, percentText;
    private LayoutInflater inflater;
    private AlertDialog infoDialog;
    /**
     * Dialogs are kept in fields so onDestroy can dismiss any that are still showing.
     */
    private Dialog stopDialog, replaceDialog, errorDialog;
    private Intent serviceIntent;
    /**
     * Position in this list is the row index used in view tags and in currentIndex.
     */
    private ArrayList<BookFile> bookFiles = new ArrayList<>();
    private LinearLayout bookListLayout;
    private BookListTask loadTask;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;


    private void loadBookList(){
        // A new task is created only when none exists or the previous one finished or was
        // cancelled, so repeated calls while loading never run two parsers over bookFiles.
        if ((loadTask == null) || loadTask.getStatus()== AsyncTask.Status.FINISHED || loadTask.isCancelled()) {
            loadTask = new BookListTask();
            // The array is empty because the address comes from the static bookUrl, not from the
            // task parameters.
            loadTask.execute(new String[0]);
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class BookListTask extends AsyncTask {

        /**
         * Outcome flag written in the background and read by showLoadResult on the UI thread;
         * compared case-insensitively against "true".
         */
        private String loadOk = "false";

        /**
         * Returns null on every path; success or failure is signalled only through loadOk.
         */
        protected String parseBookList(String... urls){

            InputStream in_s = null;
            try{
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(true);
                XmlPullParser parser = pullParserFactory.newPullParser();
                in_s = new URL(bookUrl).openConnection().getInputStream();
                parser.setInput(in_s,"UTF-8");
                // The list is cleared only after the stream opens, so a failure to connect leaves
                // the earlier entries in place.
                bookFiles.clear();

                // парсим
                while (parser.getEventType()!= XmlPullParser.END_DOCUMENT){

                    if (parser.getEventType()==XmlPullParser.START_TAG) {
                        if (parser.getName().equals("book_file")) {
                            // The first four attributes are passed to BookFile by position, so
                            // their order in the XML matters, not their names.
                            BookFile bookFile = new BookFile(parser.getAttributeValue(0),
                                    parser.getAttributeValue(1),
                                    parser.getAttributeValue(2),
                                    parser.getAttributeValue(3));
                            // Entries whose file name would resolve outside bookDir or tempDir are
                            // dropped. For example, a name of "../x" canonicalizes to a sibling of
                            // HandBook and fails the prefix test.
                            if (isInsideDir(bookDir, bookDir + bookFile.getFileName())
                                    && isInsideDir(tempDir, tempDir + bookFile.getFileName() + ".zip")) {
                                bookFiles.add(bookFile);
                            }
                        }
                    }
                    // Advances to the next parser event; the loop ends once END_DOCUMENT is
                    // reached.
                    parser.next();
                }

            }catch (Exception e){
                // Any network, parser or attribute-index exception marks the load as failed; the
                // finally block still closes the stream.
                loadOk = "false";
                return null;
            } finally {
                if (in_s != null) {
                    try {
                        in_s.close();
                    } catch (IOException e) {
                        // no - op
                    }
                }
            }
            loadOk = "true";
            return null;
        }

        /**
         * Runs on the UI thread: it hides the spinner, then either builds the rows or shows an
         * error dialog that closes the screen, unless the activity is already finishing.
         */
        protected void showLoadResult(String result){
            loadingBar.setVisibility(View.GONE);
            if (loadOk.equalsIgnoreCase("true")) {
                showBooks();
            } else {
                if (!isFinishing()) {
                    showErrorDialog(getResources().getString(R.string.hand_err_loadxml), true);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        // выполняем в фоновом потоке
        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because execute receives the String[] from loadBookList directly as
            // its varargs array.
            return parseBookList((String[])params);
        }

        // выполняем в потоке UI
        @Override
        protected void onPostExecute(Object result) {
            showLoadResult((String)result);
        }

    }


    // отображение списка книг и кнопок
    private void showBooks() {
        // Old rows are removed first, so each call rebuilds the whole list from bookFiles.
        bookListLayout.removeAllViews();
        // пробегаем список книг
        for (int i = 0; i <  bookFiles.size(); i++) {

            // Each row's progress area, percent text, status text and bar are tagged with a prefix
            // plus the row index i, which is how selectItem finds them later.
            View rowView = inflater.inflate(R.layout.hand_loading_data, null);

            TextView textName = (TextView) rowView.findViewById(R.id.text_fname);
            String fName = bookFiles.get(i).getTitle();
            // Any "PDF" in the title is wrapped in bold coloured HTML so PDF books stand out.
            if (fName.contains("PDF")) {
                textName.setText(Html.fromHtml(fName.replace("PDF", "<font color='#cc4500'><b>PDF</b></font>")));
            } else {
                textName.setText(fName);
            }
            LinearLayout pr = (LinearLayout) rowView.findViewById(R.id.llprogress);
            pr.setTag("lprogress" + String.valueOf(i));
            pr.setVisibility(View.GONE);
            TextView persent = (TextView) rowView.findViewById(R.id.text_persent);
            persent.setTag("persent" + String.valueOf(i));
            TextView status = (TextView) rowView.findViewById(R.id.text_status);
            status.setTag("status" + String.valueOf(i));
            ProgressBar bar = (ProgressBar) rowView.findViewById(R.id.p_progress);
            bar.setTag("bar" + String.valueOf(i));
            bar.setMax(100);

            // если книга установлена
            if (isBookInstalled(bookFiles.get(i).getFileName())) {
                // показываем сообщение - Установлена
                status.setText(getResources().getString(R.string.hand_msg_install));
                // убираем нижнюю часть
                pr.setVisibility(View.GONE);
                // задаем проценты
                bar.setProgress(0);
                persent.setText("0%");
            } else {
                // если не установлена
                // находим процент закачки файла-книги
                int ze_size = (int) (getZipSize(bookFiles.get(i).getFileName()) * 100 / bookFiles.get(i).getFileSize());
                // 0 means no zip exists yet, so the book is shown as not loaded.
                if (ze_size == 0) {
                    status.setText(getResources().getString(R.string.hand_msg_noload));
                    persent.setText("0%");
                } else if (ze_size == 100) {
                    status.setText(getResources().getString(R.string.hand_msg_noextract));
                    bar.setProgress(0);
                    persent.setText("0%");
                    pr.setVisibility(View.VISIBLE);
                } else {
                    status.setText(getResources().getString(R.string.hand_msg_pause));
                    persent.setText(String.valueOf(ze_size) + "%");
                    pr.setVisibility(View.VISIBLE);
                    bar.setProgress(ze_size);
                }
            }

            // инфо кнопка
            ImageButton ib_info = (ImageButton) rowView.findViewById(R.id.bt_info);
            // The info tag is the file name plus the row index, so it differs from the load button
            // tag and findViewWithTag(fileName) in currentButton can only match the load button.
            ib_info.setTag(bookFiles.get(i).getFileName() + String.valueOf(i));
            ib_info.setClickable(true);
            ib_info.setOnClickListener(infoClickListener);

            // загрузочная кнопка
            ImageButton ib_load = (ImageButton) rowView.findViewById(R.id.bt_loads);
            // The file name tag is what currentButton, toggleDownload, isBookInstalled and
            // startDownloadService all work from.
            ib_load.setTag(bookFiles.get(i).getFileName());  // файл для закачки
            ib_load.setClickable(true); // активна
            ib_load.setOnClickListener(loadClickListener);
            bookListLayout.addView(rowView);
        }

        // находим элементы строки с текущей книгой
        selectItem(currentIndex); // по-умолчанию текущая строка - первая
    }


    /**
     * Returns the load button of row currentIndex, or null when no row has that index.
     */
    private ImageButton currentButton(){
        for (int i = 0; i < bookFiles.size(); i++) {
            if (i==Integer.parseInt(currentIndex)) {
                return (ImageButton)bookListLayout.findViewWithTag(bookFiles.get(i).getFileName());
            }
        }
        return null;
    }


    private OnClickListener infoClickListener = new OnClickListener() {
        public void onClick(View v) {
            ImageButton btn = (ImageButton)v;

            AlertDialog.Builder adb = new AlertDialog.Builder(ElBookLoader.this);
            View view = LayoutInflater.from(ElBookLoader.this).inflate(R.layout.hand_info, null);

            TextView textInfo_fname = (TextView)view.findViewById(R.id.text_fname);
            TextView textInfo_fsize = (TextView)view.findViewById(R.id.text_fsize);
            TextView textInfo_sdsize = (TextView)view.findViewById(R.id.text_sdsize);
            TextView textInfo_status = (TextView)view.findViewById(R.id.text_infstatus);

            String btn_nb;

            for (int i = 0; i < bookFiles.size(); i++) {
                if (i<10) {
                    btn_nb = btn.getTag().toString().substring(0, btn.getTag().toString().length() - 1);
                } else {
                    btn_nb = btn.getTag().toString().substring(0, btn.getTag().toString().length() - 2);
                }

                if (bookFiles.get(i).getFileName().equals(btn_nb)) {

                    String r = bookFiles.get(i).getTitle();

                    if (r.contains("PDF")){
                        textInfo_fname.setText(Html.fromHtml(r.replace("PDF", "<font color='#cc4500'><b>PDF</b></font>")));
                    } else {
                        textInfo_fname.setText(bookFiles.get(i).getTitle());
                    }
                    // Shows the catalogue's download size and installed size in readable units.
                    textInfo_fsize.setText(formatSize(bookFiles.get(i).getFileSize()));
                    textInfo_sdsize.setText(formatSize(bookFiles.get(i).getInstallSize()));

                    // Copies the row's current status text so the dialog matches what the list
                    // shows.
                    TextView status = (TextView)bookListLayout.findViewWithTag("status" + String.valueOf(i));
                    if (status!=null) {
                        textInfo_status.setText(status.getText());
                    }
                    break;
                }
            }

            adb.setView(view);
            adb.setTitle(getResources().getString(R.string.hand_title_info));
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            infoDialog = adb.create();
            infoDialog.show();
        }
    };


    private OnClickListener loadClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Checks run in order: writable storage, then network, then no extraction in progress;
            // a failed network check shows an error but keeps the screen open.
            if (!isOffline()) {
                if (!NetworkUtils.isConnected(ElBookLoader.this)) {
                    showErrorDialog(getResources().getString(R.string.no_connect), false);
                } else {
                    if (!extracting) {
                        final ImageButton bookButton = (ImageButton)v;

                        // While a download runs, only the current row's button responds and taps
                        // on other rows are ignored.
                        if (!(bookButton.equals(currentButton())) && downloading) {
                            return;
                        }

                        // An installed book tapped while idle needs confirmation, because
                        // accepting deletes its folder before downloading again.
                        if (isBookInstalled(bookButton.getTag().toString()) && !downloading && !extracting) {   // заменить книгу?
                            replaceDialog = new AlertDialog.Builder(ElBookLoader.this)
                                    .setTitle(getResources().getString(R.string.dlg_book_exists))
                                    .setMessage(getResources().getString(R.string.dlg_book_replace))
                                    .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // запускаем закачку и разархивацию новой книги
                                            File delFile = new File(bookDir + bookButton.getTag().toString());
                                            // The folder is deleted only if it lies inside
                                            // bookDir; deletion runs on its own thread while
                                            // toggleDownload continues at once.
                                            if (delFile.exists() && isInsideDir(bookDir, delFile.getPath())) {
                                                deleteBookFiles(delFile);
                                            }
                                            toggleDownload(bookButton);
                                        }
                                    })
                                    .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .create();
                            replaceDialog.show();
                        } else {
                            // запускаем закачку и разархивацию новой книги
                            toggleDownload(bookButton);
                        }
                    }
                }
            }
        }
    };


    /**
     * "Offline" here means external storage is not writable, not a missing network.
     */
    private boolean isOffline() {
        return !isStorageWritable();
    }


    // запуск или остановка закачки конкретного файла
    private void toggleDownload(final ImageButton bookButton) {
        String currBook = "";
        // Makes the tapped row current and rebinds the row fields to it before any status update
        // arrives.
        for (int i = 0; i < bookFiles.size(); i++) {
            if (bookFiles.get(i).getFileName().equals(bookButton.getTag().toString())) {
                currentIndex = String.valueOf(i);
                currBook = bookFiles.get(i).getTitle();

                selectItem(currentIndex);
                break;
            }
        }

        if (!downloading) {
            double curSize = 0;
            double totalSize = 0;
            double needSize = 0;

            for (int i=0;i<bookFiles.size();i++){
                if (bookFiles.get(i).getFileName().equals(bookButton.getTag().toString())) {
                    curSize = getZipSize(bookFiles.get(i).getFileName());
                    totalSize = bookFiles.get(i).getFileSize();
                    // Space needed is the rest of the download plus the installed size. For
                    // example, a 10 MB file with 4 MB already downloaded and 30 MB installed needs
                    // 36 MB.
                    needSize = totalSize - curSize + bookFiles.get(i).getInstallSize();
                    break;
                }
            }

            // определяем, хватает ли свободного места
            if (isLowSpace(needSize)) {
                showErrorDialog(getResources().getString(R.string.size_sd_error), false);
                return;
            }

            // если хватает - запускаем закачку книги
            if ((curSize==totalSize) && !downloading && !extracting) {
                startDownloadService(bookButton.getTag().toString(), 1, currBook); // 1 - разархивация
            } else {
                if (!downloading && !extracting) {
                    startDownloadService(bookButton.getTag().toString(), 0, currBook); // 0 - закачка
                }
            }

        } else {
            // Since only the current row's button reaches this point while downloading, this stops
            // the service running that row's download.
            stopService(serviceIntent);
        }
    }



    // вызываем сервис для скачивания или разархивирования файла
    private void startDownloadService(String url, int download, String currBook) {
        // The same serviceIntent instance is reused everywhere, so stopService here and in
        // showStopDialog addresses the service that was started.
        serviceIntent.putExtra("operation", download);
        serviceIntent.putExtra("fname", currBook);
        // The remote archive and the local temp zip share the name file name + ".zip", which is
        // the path getZipSize measures.
        serviceIntent.putExtra("fdpath", "https://www.handbook-host.example/handbook/loading/"+url+".zip");
        serviceIntent.putExtra("fzipname", tempDir + url+".zip");
        serviceIntent.putExtra("dirname", bookDir);
        startService(serviceIntent);
    }


    // проверяем, что путь находится внутри каталога
    private static boolean isInsideDir(String baseDir, String path) {
        // Canonical paths resolve ".." and links. Requiring the base plus a separator as a prefix
        // rejects both the base itself and siblings: with base /x/HandBook, the target
        // /x/HandBookOld/a fails because it does not start with "/x/HandBook/". An IOException
        // counts as outside.
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    // удаляем книгу
    private void deleteBookFiles(File fldBook) {
        // Deletion runs on a separate thread so the UI is not blocked; nothing reports when it has
        // finished.
        FolderDeleter folderDeleteTask = new FolderDeleter(fldBook);
        Thread folderDeleteThread = new Thread(folderDeleteTask);
        folderDeleteThread.start();
    }


    // диалоговое окно об ошибке
    private void showErrorDialog(final String msgTxt, final boolean finish) {
        // When finish is true, pressing OK also closes the activity, which is used for errors that
        // leave the screen with nothing to show.
        errorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.hand_error_info)
                .setCancelable(true)
                .setMessage(msgTxt)
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (finish) {
                            finish();
                        }
                    }
                })
                .create();
        errorDialog.show();
    }


    // проверяем, хватает ли свободной памяти
    private boolean isLowSpace(double needSpace) {
        // Checks free bytes on the filesystem holding the app's files directory; free space
        // exactly equal to the need also counts as too little.
        File hByteRoot = new File(getBaseContext().getFilesDir().getAbsoluteFile().toString());
        double maybeFree = hByteRoot.getFreeSpace();
        return maybeFree<=needSpace;
    }


    // количество нужной памяти в кб, Мб, Гб
    private String formatSize(double filesize){
        String suffix = null;

        // Thresholds are strict, so exactly 1024 stays in Bytes while 1536 becomes 1.5 KB.
        if (filesize>1024*1024*1024){  // Гигабайты
            filesize = filesize / (1024*1024*1024);
            suffix = "GB";
        } else if(filesize>1024*1024) { // Мегабайты
            filesize = filesize / (1024*1024);
            suffix = "MB";
        } else if (filesize>1024){  // килобайты
            filesize = filesize / 1024;
            suffix = "KB";
        } else {
            suffix = "Bytes";
        }
        // The scaled value and 3 go to NumberUtils.format, followed by the unit.
        return NumberUtils.format(filesize, 3) + " " + suffix;
    }


    // обновление статуса
    private void updateStatus(int status) {
        ImageButton btn = currentButton();
        // Codes come from the broadcast's "who" extra: 0 download started, 1 extraction started, 2
        // installed, 3 paused, 4 connection error.
        switch (status) {
            case 0:  // старт
                // Both flags change only when the current row's status view was found.
                if (statusText!=null) {
                    downloading = true;
                    extracting = false;
                    statusText.setText(getResources().getString(R.string.hand_msg_loading));
                }
                if (btn!=null) {
                    // The block icon shows that tapping this button now stops the download.
                    btn.setImageResource(R.drawable.ic_block);
                }
                if (progressLayout!=null) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 1:   // закончили грузить, начали разарх.
                if (statusText!=null) {
                    extracting = true;
                    downloading = false;
                    statusText.setText(getResources().getString(R.string.hand_msg_extraction));
                }
                if (btn!=null) {
                    btn.setImageResource(R.drawable.ic_file_download);
                }
                if (progressLayout!=null) {
                    progressLayout.setVisibility(View.VISIBLE);
                }

                // The stop dialog only concerns downloads, so it is closed once extraction starts.
                if (stopDialog!=null) {
                    stopDialog.cancel();
                    stopDialog.dismiss();
                }
                break;
            case 2:   // закончили разархивацию
                downloading = false;
                extracting = false;
                if (statusText!=null) {
                    // скачана
                    statusText.setText(getResources().getString(R.string.hand_msg_install));
                }
                if (progressLayout!=null) {
                    progressLayout.setVisibility(View.GONE);
                }
                if (btn!=null){
                    btn.setImageResource(R.drawable.ic_file_download);
                }
                break;
            // Pause and error leave the progress area visible so the partial percentage stays on
            // screen.
            case 3:  // пауза
                downloading = false;
                extracting = false;
                if (statusText!=null) {
                    statusText.setText(getResources().getString(R.string.hand_msg_pause));
                }
                if (btn!=null){
                    btn.setImageResource(R.drawable.ic_file_download);
                }
                break;
            case 4:  // ошибка соединения
                downloading = false;
                extracting = false;
                if (statusText!=null) {
                    statusText.setText(getResources().getString(R.string.hand_err_timeout));
                }
                if (btn!=null){
                    btn.setImageResource(R.drawable.ic_file_download);
                }
                break;
            default:
                break;
        }
    }


    // находим элементы строки выбранной книги
    private void selectItem(String view_id) {
        // Looks up the four tagged views of row view_id; any view that is not found becomes null,
        // and every user checks for that.
        statusText = (TextView)bookListLayout.findViewWithTag("status" + String.valueOf(view_id));

        percentText = (TextView)bookListLayout.findViewWithTag("persent" + String.valueOf(view_id));
        progressLayout = (LinearLayout)bookListLayout.findViewWithTag("lprogress" + String.valueOf(view_id));
        itemProgressBar = (ProgressBar)bookListLayout.findViewWithTag("bar" + String.valueOf(view_id));
    }


    // размер zip-файла в каталоге temp
    private double getZipSize(String bookFileName) {
        // Size in bytes of the temp archive, or 0 when it is missing. Callers read 0 as either
        // nothing downloaded yet or already extracted.
        File zipFile = new File(tempDir + bookFileName + ".zip");
        if (zipFile.exists()){
            return zipFile.length();
        }

        return 0;
    }


    // проверка, есть ли уже установленная книга
    private boolean isBookInstalled(String fName) {
        // A book counts as installed only when bookDir holds a folder with that name and its temp
        // zip is missing or empty; it is false when storage is unreadable.
        boolean isFound = false;
        if (isStorageReadable()) {
            File dir = new File(bookDir);
            if (dir.exists() && dir.isDirectory()){
                File[] listOfFiles = dir.listFiles();
                for (File tmpFolderFile : listOfFiles) {
                    if (tmpFolderFile.isDirectory()) {
                        if (tmpFolderFile.getName().equals(fName)) {
                            if (getZipSize(fName)==0) {
                                isFound = true;
                            }
                            // Stops at the first folder with the matching name, whatever the zip
                            // check decided.
                            break;
                        }
                    }
                }
            }
        }
        return isFound;
    }


    // кнопка возврата вверху
    @Override
    public boolean onSupportNavigateUp() {
        // Only a running download asks for confirmation; during extraction or when idle the screen
        // closes directly.
        if (downloading) {
            // показываем диалог, останавливающий службу и закрывающий акт
            showStopDialog();
        } else {
            finish();
        }
        return true;
    }


    // кнопка назад
    @Override
    public void onBackPressed() {
        if (downloading) {
            showStopDialog();
        } else {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hand_load_unzip);
        setSupportActionBar((Toolbar)findViewById(R.id.load_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.hand_name_loading));
        }

        // Private preferences hold "viewid" and "bwork" across pauses and restarts.
        prefs = getSharedPreferences(getString(R.string.dloadsave_name), Activity.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        totalText = (TextView)findViewById(R.id.tvTotal);
        freeText = (TextView)findViewById(R.id.tvFree);
        spaceBar = (ProgressBar)findViewById(R.id.progressBarSpace);
        spaceBar.setMax(100);
        // Must run after the three space views above are found.
        updateSpaceInfo();

        String langFile = "";
        // Ukrainian and Russian locales get their own catalogues; every other language falls back
        // to the English file.
        switch(Locale.getDefault().getLanguage()) {
            case "uk":
                langFile = "uahand_book19.xml";
                break;
            case "ru":
                langFile = "ruhand_book19.xml";
                break;
            default:
                langFile = "enhand_book19.xml";
                break;
        }
        // Must be set before loadBookList, because the task reads the static bookUrl.
        bookUrl = "https://www.handbook-host.example/handbook/"+langFile;

        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bookListLayout = (LinearLayout) findViewById(R.id.llLoad);
        // Created once so the start and stop calls share one intent.
        serviceIntent = new Intent(ElBookLoader.this, DownloadService.class);
        loadingBar = (ProgressBar)findViewById(R.id.prBar);

        // проверка подключения к интернету
        if (!NetworkUtils.isConnected(this)) {
            // Without a network the catalogue cannot load, so the error dialog closes the screen.
            showErrorDialog(getResources().getString(R.string.no_connect), true);
        } else {
            loadBookList();
        }
    }


    @Override
    public void onDestroy() {
        // Dialogs still showing are dismissed before destruction so their windows are not leaked.
        if (infoDialog!=null) {
            infoDialog.cancel();
            infoDialog.dismiss();
        }
        if (stopDialog!=null) {
            stopDialog.cancel();
            stopDialog.dismiss();
        }
        if (replaceDialog!=null) {
            replaceDialog.cancel();
            replaceDialog.dismiss();
        }
        if (errorDialog!=null) {
            errorDialog.cancel();
            errorDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // сохраняем значения переменных при выходе из активити
        ImageButton btn = currentButton();
        if (btn!=null) {
            prefsEditor.putString("bwork", btn.getTag().toString());
        }
        prefsEditor.putString("viewid", currentIndex);
        prefsEditor.apply();
    }


    // получаем данные с сервиса
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // A missing "progress" extra shows as 0%, and a missing "who" extra is handled as
            // status 0 (download started).
            if (percentText!=null) {
                percentText.setText(String.valueOf(i.getIntExtra("progress", 0))+"%");
            }
            if (itemProgressBar!=null) {
                itemProgressBar.setProgress(i.getIntExtra("progress", 0));
            }
            updateStatus(i.getIntExtra("who", 0));
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens only for DownloadService.NOTIFICATION broadcasts while the screen
        // is in front.
        registerReceiver(progressReceiver, new IntentFilter(DownloadService.NOTIFICATION));
    }


    @Override
    public void onStart() {
        super.onStart();

        // получаем значения переменных
        currentIndex = prefs.getString("viewid", "0");
        String bWork = prefs.getString("bwork", "");

        selectItem(currentIndex);
        // An empty "bwork" means no book was active, so no status is restored.
        if (!bWork.equals("")) {
            // проверяем - установлен ли ранее работавший файл
            if (isBookInstalled(bWork)) {
                // проверяем на наличие скачанного архива
                if (getZipSize(bWork)!=0) {  // если архив не пустой (не разархивирован)
                    updateStatus(3);
                } else {   // если файл-архив пустой
                    updateStatus(2);
                }
            } else {
                // A previously active book that is not installed is shown as paused.
                updateStatus(3);
            }
        }
    }


    // при закрытии акт - отписываемся от трансляции с сервиса
    @Override
    public void onStop() {
        try {
            // Unregistering a receiver that is not registered throws, and that exception is
            // swallowed here.
            unregisterReceiver(progressReceiver);
        } catch (Exception e) {
            // no - op
        }
        super.onStop();
    }


    // информация о занятом и свободном месте
    void updateSpaceInfo() {
        File hByteRoot = new File(getBaseContext().getFilesDir().getAbsoluteFile().toString());
        // Used space is total minus free. For example, 24 GB used of 32 GB gives 75 on the bar.
        long availableSpace = hByteRoot.getFreeSpace();
        long sdCardSize = new File(getBaseContext().getFilesDir().getAbsoluteFile().toString()).getTotalSpace();
        long usedSpace = sdCardSize - availableSpace;

        String mfree = Formatter.formatShortFileSize(this, availableSpace);
        String musedSpace = Formatter.formatShortFileSize(this, usedSpace);

        totalText.setText("Used " + musedSpace);
        freeText.setText("Free " + mfree);
        // Multiplying by 100 before dividing, in long arithmetic, keeps the percentage from
        // truncating to 0.
        int persent = (int) (100 * usedSpace / (sdCardSize));
        spaceBar.setProgress(persent);
    }


    // диалоговое окно остановки службы
    void showStopDialog() {
        // Offers three choices: stop the download, leave it running in the background and close
        // the screen, or carry on.
        stopDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.hand_title_stopload))
                .setMessage(getResources().getString(R.string.hand_msg_stopload))
                .setPositiveButton(R.string.buttons_stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stop ends the service but keeps the screen open.
                        stopService(serviceIntent);
                        dialog.cancel();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.hand_msg_background, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                        // Background closes only the activity; the service keeps running.
                        finish();
                    }
                })
                .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                })
                .create();
        stopDialog.show();
    }
}
