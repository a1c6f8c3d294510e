/*
 * Browses device storage from a detected root and lists visible folders and then files, each group
 * sorted by name. Tapping a folder descends into it; tapping a file opens it with an in-app or
 * external viewer chosen by its extension. A long-press menu can copy a file into the handbook
 * folder through CopyService or save it as a bookmark. Each showDirectory call updates
 * currentDir's parent path and name, and the back button and title button climb to the parent
 * until the name equals rootName, then finish. Copy progress comes in as CopyService broadcasts,
 * which progressReceiver handles only between onStart and onStop.
 */
package buba.electric.mobileelectrician.fileexplorer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.SharedFlags;
import buba.electric.mobileelectrician.general.BookmarkEntry;
import buba.electric.mobileelectrician.general.BookmarkStore;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.handbook.ElBookView;
import buba.electric.mobileelectrician.handbook.ElBookView4;
import buba.electric.mobileelectrician.pdf.MyPdfActivity;
import buba.electric.mobileelectrician.pdf.PdfValidator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import buba.electric.mobileelectrician.general.MyApplication;

public class FileChooser extends MainBaseClass {

    private AlertDialog confirmDialog;
    private Dialog messageDialog = null;
    /**
     * Directory on screen; the context menu compares its name with the handbook folder name.
     */
    private File currentDir;
    /**
     * parentPath and currentName are set by showDirectory and read by back navigation.
     */
    private String parentPath;
    private String currentName;
    /**
     * Replaced in onCreate by the real root's name; back navigation finishes once currentName
     * equals it, ignoring case.
     */
    private String rootName = "sdcard";
    /**
     * Destination folder for copies, built in onCreate.
     */
    private String handbookDir;
    /**
     * Replaced by a fresh read from BookmarkStore each time addLink runs.
     */
    private ArrayList<BookmarkEntry> links = new ArrayList<>();

    private ListView fileList;
    private FileAdapter adapter;
    private ProgressBar progressBar;


    /**
     * Passes the source file's length to isSpaceLow. If that reports too little room, it shows an
     * error. Otherwise it shows the progress bar and starts CopyService with the three extras the
     * service reads.
     */
    private void copyItem(String dstPath, int position){
        long length = (new File(adapter.getFileItem(position).getPath())).length();
        if(isSpaceLow(length)){
            showMessage(getString(R.string.size_sd_error));
        }else{
            progressBar.setVisibility(View.VISIBLE);
            Intent service = new Intent(this, CopyService.class);
            service.putExtra("src_path", adapter.getFileItem(position).getPath());
            service.putExtra("dst_path", dstPath);
            service.putExtra("dir_path", handbookDir);
            startService(service);
        }
    }

    /**
     * Returns true when the directory holds an entry with exactly that name, and false when the
     * directory does not exist. If listFiles returns null, the loop throws, the catch returns
     * true, and the caller then asks whether to replace.
     */
    private boolean fileExists(String dirPath, String fileName){
        boolean flag = false;
        File dir = new File(dirPath);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            try{
                for (File f : files) {
                    if (f.getName().equals(fileName)) {
                        flag = true;
                        break;
                    }
                }
            }catch(Exception e){
                return true;
            }
        }
        return flag;
    }

    /**
     * Reloads the bookmarks, appends the new entry and writes the whole list back. Returns true
     * only if the read gave a non-null list and the write raised no IOException. The same path can
     * be added more than once.
     */
    private boolean addLink(String path, String name, String info){
        boolean flag = false;
        if(links != null) links.clear();
        links = BookmarkStore.readLinks();
        if(links != null) {
            links.add(new BookmarkEntry(path, name, info));
            try {
                BookmarkStore.writeLinks(links);
                flag = true;
            } catch (IOException e) {
            }
        }
        return flag;
    }
    
    /**
     * Uses strict greater-than tests with binary units. Example: 1536 becomes 1536/1024 = 1.5 with
     * "KB", while exactly 1024 stays in "Bytes". The value is passed to NumberFormatter with 2 as
     * its second argument.
     */
    private String formatSize(double size){
        String unitSize;
        if(size > 1_073_741_824){
            size = size / 1_073_741_824;
            unitSize = "GB";
        }else if(size > 1_048_576){
            size = size / 1_048_576;
            unitSize = "MB";
        }else if(size > 1024){
            size = size / 1024;
            unitSize = "KB";
        }else {
            unitSize = "Bytes";
        }
        return NumberFormatter.formatValue(size, 2) + " " + unitSize;
    }

    private BroadcastReceiver progressReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            // progressBar is checked for null before use.
            if(progressBar != null) {
                int progress = intent.getIntExtra("progress", 0);
                // 100 or more marks the end of a copy and hides the bar; smaller values only move
                // it.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progress);
                }
            }
        }
    };

    /**
     * Rebuilds the adapter, the context menu registration and the click listener on every call.
     * Entries whose names start with "." are skipped.
     */
    private void showDirectory(File dir){
        int size;
        // listFiles returns null for an unreadable directory; the loop then throws into the catch
        // below, and the list shows empty.
        File[] files = dir.listFiles();
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(dir.getName());
        }
        List<FileItem> directory = new ArrayList<>();
        List<FileItem> fls = new ArrayList<>();
        try {
            for (File ff : files)
            {
                if (ff.isDirectory())
                {
                    File[] fbuf = ff.listFiles();
                    if(fbuf != null){
                        // The count includes hidden children, because every entry returned by
                        // listFiles is counted.
                        size = fbuf.length;
                    }
                    else size = 0;
                    String num_item = String.valueOf(size);
                    if(size == 1) num_item += " item"; else num_item += " items";
                    if(!ff.getName().substring(0,1).equals("."))
                        directory.add(new FileItem(ff.getName(), num_item, ff.getAbsolutePath(),"folder", false));
                }
                else
                {
                    String type;
                    // files without an extension are listed as "other"
                    int dot = ff.getName().lastIndexOf(".");
                    // Uses the text from the last dot. For example, "a.tar.PDF" gives ".PDF",
                    // which is lowercased to ".pdf" and typed "pdf".
                    String s = dot >= 0 ? ff.getName().substring(dot) : "";
                    switch(s.toLowerCase()) {
                        case ".pdf":
                            type = "pdf";
                            break;
                        case ".png":
                        case ".jpg":
                        case ".gif":
                            type = "image";
                            break;
                        case ".html":
                        case ".htm":
                        case ".shtml":
                            type = "html";
                            break;
                        default:
                            type = "other";
                    }
                    if(!ff.getName().substring(0,1).equals("."))
                        fls.add(new FileItem(ff.getName(), formatSize(ff.length()), ff.getAbsolutePath(), type, false));
                }
            }
        }catch(Exception e)    {
            e.printStackTrace();
        }
        // FileItem orders by lowercase name, and folders are placed ahead of files.
        Collections.sort(directory);
        Collections.sort(fls);
        directory.addAll(fls);
        parentPath = dir.getParent();
        currentName = dir.getName();
        adapter = new FileAdapter(FileChooser.this, R.layout.handbook_file_view, directory);
        fileList.setAdapter(adapter);
        registerForContextMenu(fileList);

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent , View view, int position, long id)
            {
                FileItem fi = adapter.getFileItem(position);
                // Folders replace currentDir and are listed in place; every other type is passed
                // to openFile.
                if(fi.getType().equalsIgnoreCase("folder")){
                    currentDir = new File(fi.getPath());
                    showDirectory(currentDir);
                }else{
                    openFile(fi.getPath());
                }
            }
        });
    }

    /**
     * Chooses a viewer from the lowercase extension. .xml and .css files, which the list shows as
     * "other", go to the book view here.
     */
    private void openFile(String fName){
        int dot = fName.lastIndexOf(".");
        String str = dot >= 0 ? fName.substring(dot) : "";
        Intent intent = new Intent();
        switch(str.toLowerCase()) {
            case ".pdf":
                // On API 21 and above, the preference decides: true sends the file to an external
                // viewer through openPdf, and false checks it with PdfValidator before showing it
                // in MyPdfActivity. Older versions always use openPdf.
                if (Build.VERSION.SDK_INT >= 21) {
                    boolean pdfBuildIn = prefs.getBoolean("pdf_viewer_preference", false);
                    if (pdfBuildIn) {
                        openPdf(fName);
                    } else {
                        if (!PdfValidator.openPdf(fName)) {
                            showMessageDialog(getString(R.string.pdf_book_not_read));
                        } else {
                            Intent i = new Intent(this, MyPdfActivity.class);
                            i.putExtra("pdf_path", fName);
                            i.putExtra("folder_name", "temp");
                            i.putExtra("flag", false);
                            startActivity(i);
                        }
                    }
                }else{
                    openPdf(fName);
                }
                break;
            case ".png":
            case ".jpg":
            case ".gif":
                openScreenshots(fName, false);
                break;
            case ".html":
            case ".shtml":
            case ".htm":
            case ".xml":
            case ".css":

                intent.putExtra("index", 3002);
                intent.putExtra("url_link",fName);
                // API 19 and above use ElBookView4; older versions use ElBookView.
                if (Build.VERSION.SDK_INT >= 19) {
                    intent.setClass(this, ElBookView4.class);
                }else{
                    intent.setClass(this, ElBookView.class);
                }
                this.startActivity(intent);
                break;
            default:
                openExternal(fName);

        }
    }

    /**
     * Shares the file through a FileProvider content URI with a read grant. The MIME type is
     * looked up from the extension of that URI string.
     */
    private void openExternal(String fpath){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri myUri = FileProvider.getUriForFile(FileChooser.this, "buba.electric.mobileelectricianvider", new File(fpath));
            String ur = myUri.toString();
            String extension = MimeTypeMap.getFileExtensionFromUrl(ur);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent.setDataAndType(myUri, mime);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(FileChooser.this, "No Application Available to View file", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The dialog cannot be cancelled by touching outside it, and OK calls onDone. It is kept in a
     * field so onDestroy can close it.
     */
    private void showMessageDialog(String message){
        messageDialog = new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        onDone();
                    }
                }).create();
        messageDialog.show();
    }

    /**
     * Does nothing if the file is missing. setFlags replaces any existing flags, so the
     * read-permission grant is added after it with addFlags.
     */
    private void openPdf(String fName){
        File file = new File(fName);
        if (file.exists()) {
            Uri myPdfUri = FileProvider.getUriForFile(FileChooser.this, "buba.electric.mobileelectricianvider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(myPdfUri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(FileChooser.this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void exit(){
        this.finish();
    }

    /**
     * Starts from primary external storage. If any of the three listed mount points exists, the
     * root becomes /storage/ instead.
     */
    private File findStorageRoot(){
        File root = Environment.getExternalStorageDirectory();
        if(new File("/storage/extSdCard/").exists())
            root = new File("/storage/");
        else if(new File("/storage/sdcard1/").exists())
            root = new File("/storage/");
        else if(new File("/storage/usbcard1/").exists())
            root = new File("/storage/");
        return root;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The toolbar's up arrow finishes at any depth, unlike the back button, which climbs one
        // level.
        finish();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handbook_file_list);

        Toolbar fileToolbar = (Toolbar) findViewById(R.id.explorer_toolbar);
        setSupportActionBar(fileToolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            fileToolbar.setNavigationIcon(R.drawable.ic_web_exit);
        }

        if (SharedFlags.isEnabled()) {
            SharedFlags.reset();
        }

        // Copies and the context menu's folder check both depend on this path and on
        // R.string.hand_my_folder.
        handbookDir = MyApplication.getDataRoot() + "/MobileElectrician/HandBook/" +
                getResources().getString(R.string.hand_my_folder);

        ImageButton titleFileBack = (ImageButton) findViewById(R.id.title_file_back);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        titleFileBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same climb-or-finish rule as onBackPressed.
                if (!currentName.equalsIgnoreCase(rootName)) {
                    progressBar.setVisibility(View.GONE);
                    currentDir = new File(parentPath);
                    showDirectory(currentDir);
                } else {
                    exit();
                }
            }
        });

        fileList = (ListView) findViewById(R.id.list_file);
        currentDir = findStorageRoot();
        // File drops the trailing slash, so choosing "/storage/" makes rootName "storage".
        rootName = currentDir.getName();

        // The list is shown only when hasStoragePermission returns true; otherwise the activity
        // finishes.
        if(hasStoragePermission()){
            showDirectory(currentDir);
        }else{
            exit();
        }

    }

    /**
     * The menu is built only for plain files in the list. Item ids are the positions in
     * R.array.file_menu, and onContextItemSelected treats 0 as open, 1 as copy and 2 as bookmark.
     * Inside a folder named like the handbook folder, copy and bookmark are hidden.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        File currentFile = new File(adapter.getFileItem(info.position).getPath());
        if (v.getId() == R.id.list_file && currentFile.isFile()) {
            menu.setHeaderTitle(adapter.getFileItem(info.position).getName());
            String[] menuItems = getResources().getStringArray(R.array.file_menu);
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
            if(currentDir.getName().equals(getResources().getString(R.string.hand_my_folder))) {
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        // The copy keeps the source name inside handbookDir.
        String path = handbookDir + "/" + adapter.getFileItem(info.position).getName();
        switch (menuItemIndex) {
            case 0:
                openFile(adapter.getFileItem(info.position).getPath());
                break;
            case 1:
                // An existing name asks for confirmation first; answering yes copies over the old
                // file, because FileOutputStream truncates it.
                if (fileExists(handbookDir, adapter.getFileItem(info.position).getName())) {
                    confirmDialog =  new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.dlg_file_exists))
                        .setMessage(getResources().getString(R.string.dlg_file_replace))
                        .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            copyItem(path, info.position);
                                dialog.dismiss();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                dialog.cancel();
                            }
                        }).create();
                    confirmDialog.show();
                } else {
                    copyItem(path, info.position);
                }
                break;
            case 2:
                // The bookmark stores the file's path, name and size text.
                if (addLink(adapter.getFileItem(info.position).getPath(),
                        adapter.getFileItem(info.position).getName(),adapter.getFileItem(info.position).getInfo())) {
                    showMessage(getString(R.string.link_yes));
                } else {
                    showMessage(getString(R.string.link_no));
                }
                break;
        }
        // Returns true for every id, so the selection is always treated as handled.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Below the root, this hides any progress bar and lists the parent; at the root, it
        // finishes.
        if (!currentName.equalsIgnoreCase(rootName))
        {
            progressBar.setVisibility(View.GONE);
            currentDir = new File(parentPath);
            showDirectory(currentDir);
        }
        else
        {
            exit();
        }
    }

    @Override
    public void onDestroy()
    {
        // Closes any open dialogs so none outlives the activity's window.
        if (confirmDialog != null)
        {
            confirmDialog.cancel();
            confirmDialog.dismiss();
        }
        if (messageDialog != null)
        {
            messageDialog.cancel();
            messageDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onStart()  {
        // Broadcasts sent while the activity is stopped are missed, because the receiver exists
        // only from onStart to onStop.
        registerReceiver(progressReceiver, new IntentFilter(CopyService.broadcastAction));
        super.onStart();
    }

    @Override
    public void onStop() {
        unregisterReceiver(progressReceiver);
        super.onStop();
    }

}
