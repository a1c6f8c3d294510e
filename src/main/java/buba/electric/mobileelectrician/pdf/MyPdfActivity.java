/*
 * Shows a PDF as a swipeable pager of page fragments and adds named bookmarks, a saved reading
 * position, an optional table-of-contents popup, page screenshots and printing. onCreate reads a
 * path, a folder flag and a folder name from the intent extras, opens the file only long enough to
 * learn its page count, builds the pager and starts a background parse of the folder's menu XML,
 * which later fills an expandable list or hides the menu button. onPause writes the current page
 * to a small XML file and onStart reads it back, together with the bookmark XML, so reading
 * resumes where it stopped. The flag decides whether the bookmark and position files sit in the
 * handbook folder or in the shared temp directory under a name derived from the PDF file name, and
 * each of their readers and writers uses the same derivation.
 */
package buba.electric.mobileelectrician.pdf;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.NetworkUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;
import buba.electric.mobileelectrician.general.MyApplication;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyPdfActivity extends MainBaseClass {

    /**
     * getDataRoot() returns a File that is joined with plain strings, so its path string leads;
     * this directory ends in a slash, so a folder name can be appended directly.
     */
    private static String handBookDir = MyApplication.getDataRoot() + "/" + "MobileElectrician/HandBook/";
    /**
     * Unlike handBookDir this path has no trailing slash, so each use adds "/" before the file
     * name.
     */
    private static String tempDir = MyApplication.getDataRoot() + "/" + "MobileElectrician/HandBook/temp";

    private PopupWindow pdfMenuPopup;
    private View pdfMenuView;
    private ExpandableListView menuList;
    private String pdfPath;
    private ViewPager pager;
    private PdfRenderer renderer;
    private ParcelFileDescriptor fileDescriptor;
    /**
     * Starts at 5 and is replaced by the renderer's count in openDocument; if the file cannot be
     * found the activity finishes and the 5 remains. It bounds the pager, the title and the go-to
     * and end navigation.
     */
    private int pageCount = 5;

    /**
     * When true, bookmark and position XML live in the folder named by folderName under
     * handBookDir; otherwise they go to tempDir under a name built from the PDF file name.
     */
    private boolean fromFolder;
    private String folderName;

    private PopupWindow bookmarkPopup;
    private View bookmarkView;
    private Dialog bookmarkDialog;
    private Dialog deleteDialog;
    /**
     * Created only in confirmClear; clearBookmarks and removeBookmark use it directly and are
     * reached only from controls inside that popup, after it has been set.
     */
    private BookmarkAdapter bookmarkAdapter;
    private Dialog gotoDialog;

    private LoadMenuTask loadTask;
    /**
     * Parallel to menuNames: the child labels of group i sit at menuItems index i. Both are filled
     * by LoadMenuTask off the main thread and handed to PdfTreeAdapter in setupMenuList.
     */
    private ArrayList<ArrayList<String>> menuItems = new ArrayList<>();
    private ArrayList<String> menuNames = new ArrayList<>();

    Toolbar toolbar5;
    ImageButton menuButton;
    /**
     * The bookmark list adapter wraps this same list, so edits here appear after
     * notifyDataSetChanged; onStart swaps in a freshly read list each time the activity starts.
     */
    private ArrayList<Bookmark> bookmarks = new ArrayList<>();;

    /**
     * Opens the file read-only only to learn its page count, then closes both renderer and
     * descriptor at once; the page fragments receive the path, not this renderer. A missing file
     * finishes the activity and returns with pageCount untouched, while other IO errors propagate
     * to onCreate.
     */
    private void openDocument() throws IOException {
        try {
            fileDescriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException fe) {
            finish();
            return;
        }
        renderer = new PdfRenderer(fileDescriptor);
        pageCount = renderer.getPageCount ();
        closeDocument();
    }

    /**
     * Closes the renderer first, then the descriptor it was built on; both steps are skipped when
     * openDocument never created a renderer.
     */
    private void closeDocument() throws IOException {
        if (renderer != null) renderer.close();
        if (renderer != null) fileDescriptor.close();
    }

    /**
     * Builds, but does not show, the add-bookmark dialog; the caller stores it in bookmarkDialog
     * before showing it, because the text watcher reaches the positive button through that field.
     */
    private android.support.v7.app.AlertDialog createBookmarkDialog(){
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(MyPdfActivity.this);
        View promptView0 = layoutInflaterAndroid.inflate(R.layout.handdialog_add_bookmark, null);
        final EditText nameField = (EditText) promptView0.findViewById(R.id.hand_bookmark_name);
        // The default name is the page label plus the one-based page number, e.g. current item 4
        // gives the label followed by " 5". The text is set before the watcher is attached, so
        // this initial value does not fire onTextChanged.
        nameField.setText(getResources().getString(R.string.pdf_page_name) + " " + (pager.getCurrentItem() + 1));

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the OK button only while the name is non-empty, so clearing the field
                // blocks saving until something is typed again.
                if (!"".equals(s.toString())) {
                    ((android.support.v7.app.AlertDialog) bookmarkDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((android.support.v7.app.AlertDialog) bookmarkDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Puts the cursor after the prefilled name so typing appends to it.
        nameField.setSelection (nameField.length ());

        android.support.v7.app.AlertDialog bmDialog = new android.support.v7.app.AlertDialog.Builder (MyPdfActivity.this)
                .setTitle(R.string.menu_bookmark)
                .setView(promptView0)
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (bookmarks != null) {
                                // Stores the zero-based pager index; exist=false makes
                                // saveBookmarks append a new entry before rewriting the whole
                                // file.
                                saveBookmarks (nameField.getText().toString(), pager.getCurrentItem(), false);
                            }
                        } catch (IOException ignored) {
                            ignored.printStackTrace();
                        }
                        // Closes the table-of-contents popup if it is still open over the page.
                        if (pdfMenuPopup != null && pdfMenuPopup.isShowing()) {
                            pdfMenuPopup.dismiss();
                        }
                        hideKeyboard(nameField);
                    }
                })
                .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideKeyboard(nameField);
                    }
                })
                .create();
        return bmDialog;
    }

    /**
     * Returns the bookmarks stored for this document: an empty list when no file exists yet, or
     * null when anything fails during parsing, which onStart turns into an empty list.
     */
    private ArrayList<Bookmark> readBookmarks () {
        ArrayList<Bookmark> book_pages = new ArrayList<> ();
        File file;
        FileInputStream in = null;
        XmlPullParser parser;
        String type;
        String path;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser ();
            if (fromFolder) {
                String xml = "bookmark";
                file = new File (handBookDir + folderName + "/" + xml + ".xml");
            } else {
                // Takes the extension from the last dot, e.g. "Guide.pdf" gives ".pdf", and
                // removes its lower-case form, leaving "Guide" and the file "Guide_bookmark.xml".
                // An upper-case ".PDF" is not matched, so the name keeps it; a name with no dot
                // makes substring(-1) throw, which the catch below turns into null.
                path = new File (pdfPath).getName ().substring(new File (pdfPath).getName ().lastIndexOf("."));
                String xml = new File (pdfPath).getName ().replace(path.toLowerCase(), "");
                file = new File(tempDir + "/" + xml + "_bookmark.xml");
            }
            if (file.exists ()) {
                in = new FileInputStream (file);
                parser.setInput(new InputStreamReader(in));
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        type = parser.getName ();
                        if (type.equals ("book_page")) {
                            // Attribute 0 is read as the name and attribute 1 as the page,
                            // matching the order saveBookmarks writes them.
                            book_pages.add (new Bookmark(parser.getAttributeValue(0), parser.getAttributeValue(1)));
                        }
                    }
                    parser.next();
                }
            }
        } catch (Throwable th){ book_pages = null; } finally { closeQuietly (in); }
        return book_pages;
    }

    /**
     * Binds the parsed menu data to the expandable list and makes its rows move the pager; each
     * row's tag is read as a one-based page number and converted to the pager's zero-based index.
     */
    private void setupMenuList() {
        PdfTreeAdapter twAdapter = new PdfTreeAdapter(this, menuItems, menuNames);
        menuList.setAdapter (twAdapter);
        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String hp_number = String.valueOf(v.getTag());
                // A tag that is not a number throws NumberFormatException here, inside the click
                // handler.
                int hp = Integer.parseInt(hp_number);
                pager.setCurrentItem (hp - 1);
                if (pdfMenuPopup != null && pdfMenuPopup.isShowing()) {
                    pdfMenuPopup.dismiss();
                }
                return false;
            }
        });

        menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean stat = false;
                // Groups without a tag act as plain headers: returning false lets the list expand
                // or collapse them as usual.
                if (v.getTag() != null) {
                    String hp_number = String.valueOf(v.getTag());
                    int hp = Integer.parseInt(hp_number);
                    pager.setCurrentItem (hp - 1);
                    if (pdfMenuPopup != null && pdfMenuPopup.isShowing()) {
                        pdfMenuPopup.dismiss();
                    }
                    // Returning true consumes the click, so a tagged group navigates instead of
                    // expanding.
                    stat = true;
                }
                return stat;
            }
        });
    }

    /**
     * Starts a parse only when no task exists, the last one finished, or it was cancelled; a task
     * that is pending or running and not cancelled is left alone.
     */
    private void loadMenus() {
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new LoadMenuTask ();
            // Raw AsyncTask.execute takes Object varargs, so this String[] becomes the params
            // array itself, which is why doInBackground can cast it back to String[].
            loadTask.execute (new String[0]);
        } else if (loadTask.isCancelled()) {
            loadTask = new LoadMenuTask ();
            loadTask.execute (new String[0]);
        }
    }

    /**
     * Renders the page view in focus into a PNG under temp_screenshots and hands its path to
     * openScreenshots; nothing happens when checkStorage returns false, and every error is
     * swallowed by the outer catch.
     */
    private void takeScreenshot() {
        try {
            if (checkStorage()) {
                int index = findLeftmostChildIndex (pager);
                int indexA = findCenteredChildIndex (pager);
                // On the first page, the child with the smallest left edge is used. Otherwise the child with the
                // second-smallest left edge is taken, since child order in a ViewPager follows
                // creation rather than screen position.
                if (pager.getCurrentItem () != 0) {
                    index = indexA;
                }
                // With current item 3 and the pager's default of one page kept on each side, it
                // holds pages 2, 3 and 4; page 2 has the smallest left edge, so the
                // second-smallest, page 3, is the view drawn.
                View u = pager.getChildAt (index);
                u.setDrawingCacheEnabled(true);
                // The bitmap matches the view's current size, so a view not yet laid out, with
                // zero width or height, makes createBitmap throw and ends the method through the
                // catch.
                Bitmap b = Bitmap.createBitmap(u.getWidth(), u.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                u.draw(c);

                u.setDrawingCacheEnabled(false);
                Bitmap screenBitmap = b;

                File extStore = MyApplication.getDataRoot();
                File myPath = new File(extStore.getAbsolutePath() + "/MobileElectrician/HandBook/temp_screenshots");
                // The folder is wiped and recreated each time, so it holds only the latest
                // screenshot.
                if (myPath.exists()) {
                    deleteRecursive (myPath);
                    myPath.mkdirs();
                } else {
                    myPath.mkdirs();
                }
                // Named after the one-based page, e.g. current item 4 gives Page_5.png.
                File finalPath = new File(myPath.getAbsolutePath() + "/Page_" + (pager.getCurrentItem () + 1) + ".png");
                FileOutputStream fos = new FileOutputStream(finalPath);
                try {
                    // PNG is lossless, so compress ignores the quality value of 100.
                    screenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    // Closed in finally so a failed compress or flush does not leave the stream
                    // open.
                    fos.close();
                }
                openScreenshots (finalPath.getAbsolutePath(), true);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Prints the page in focus as a bitmap through the support PrintHelper; nothing is sent when
     * captureCurrentPage returns null.
     */
    private void printPage() {
        android.support.v4.print.PrintHelper printHelper = new android.support.v4.print.PrintHelper(getContextRef());
        printHelper.setScaleMode (1);
        Bitmap bitmap = captureCurrentPage ();
        if (bitmap != null) {
            printHelper.printBitmap("Screen print", bitmap);
        }
    }

    /**
     * Returns a bitmap of the page in focus using the same child choice as takeScreenshot, or null
     * if any step throws, for example when the pager has no children and getChildAt returns null.
     */
    private Bitmap captureCurrentPage() {
        Bitmap finalBitmap = null;
        try {
            int index = findLeftmostChildIndex (pager);
            int indexA = findCenteredChildIndex (pager);
            if (pager.getCurrentItem () != 0) {
                index = indexA;
            }
            View u = pager.getChildAt (index);
            u.setDrawingCacheEnabled(true);
            Bitmap b = Bitmap.createBitmap(u.getWidth(), u.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            u.draw(c);
            u.setDrawingCacheEnabled(false);
            finalBitmap = b;
        } catch (Throwable e) {
            e.printStackTrace ();
        }
        return finalBitmap;
    }

    /**
     * Deletes this document's bookmark file, empties the shared list and refreshes the adapter;
     * since the list is then empty, the popup is dismissed whenever it is showing.
     */
    private void clearBookmarks() {
        File file;
        if (fromFolder) {
            file = new File (handBookDir + folderName + "/bookmark.xml");
        } else {
            String path = new File (pdfPath).getName ().substring(new File (pdfPath).getName ().lastIndexOf("."));
            String xml = new File (pdfPath).getName ().replace(path.toLowerCase(), "");
            file = new File(tempDir + "/" + xml + "_bookmark.xml");
        }
        if (file.exists ()) file.delete ();
        bookmarks.clear ();
        bookmarkAdapter.notifyDataSetChanged ();
        if (bookmarkAdapter.isEmpty() && bookmarkPopup != null && bookmarkPopup.isShowing()) {
            bookmarkPopup.dismiss ();
        }
    }

    /**
     * Reuses the bookmark layout's text field as a centred numeric page entry and builds, but does
     * not show, the go-to dialog.
     */
    private android.support.v7.app.AlertDialog createGoToPageDialog (){
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(MyPdfActivity.this);
        View promptView0 = layoutInflaterAndroid.inflate(R.layout.handdialog_add_bookmark, null);
        final EditText pageField = (EditText) promptView0.findViewById(R.id.hand_bookmark_name);
        pageField.setInputType(InputType.TYPE_CLASS_NUMBER);
        pageField.setGravity(Gravity.CENTER);

        android.support.v7.app.AlertDialog bmDialog = new android.support.v7.app.AlertDialog.Builder (MyPdfActivity.this)
                .setTitle(R.string.pdf_go)
                .setView(promptView0)
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int p;
                        try {
                            // Empty input or a number too large for int lands in the catch, and
                            // the dialog just closes with the keyboard hidden.
                            p = Integer.parseInt(pageField.getText().toString());
                        } catch (NumberFormatException e) {
                            hideKeyboard (pageField);
                            return;
                        }
                        // Converts the one-based entry to a pager index and clamps it to
                        // 0..pageCount; e.g. 0 becomes -1 then 0, and 500 with 120 pages becomes
                        // 499 then 120. ViewPager itself then limits an index at or past the count
                        // to the last page.
                        p = p - 1;
                        if (p > pageCount) p = pageCount;
                        if (p < 0) p = 0;
                        pager.setCurrentItem(p);
                        hideKeyboard(pageField);
                    }
                })
                .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideKeyboard(pageField);
                    }
                })
                .create();
        return bmDialog;
    }

    // Returns the index of the child with the second-smallest left edge
    private int findCenteredChildIndex(ViewPager pager) {
        // Tracks the two smallest left edges in one pass: a new minimum pushes the old one into
        // second place. E.g. left edges 1080, 0 and -1080 for children 0, 1 and 2 end with the
        // minimum at child 2 and second place at child 1, so 1 is returned.
        int min1, min10, minIndex1, minIndex10;
        min1 = min10 = 99999999;
        int childCount = pager.getChildCount();
        // With a single child nothing reaches second place, so the returned index is this 99999999
        // copied from minIndex1, and getChildAt gives null for it; with no children the result is
        // 0.
        minIndex1 = 99999999;
        minIndex10 = 0;
        for (int i = 0; i < childCount; i++) {
            int left = pager.getChildAt(i).getLeft();
            if (left < min1) {
                min10 = min1;
                minIndex10 = minIndex1;
                min1 = left;
                minIndex1 = i;
            } else if (left < min10) {
                min10 = left;
                minIndex10 = i;
            }
        }
        return minIndex10;
    }

    // Returns the index of the child with the smallest left edge
    private int findLeftmostChildIndex(ViewPager pager) {
        // Only strictly smaller edges replace the current one, so among equal edges the earliest
        // child is kept; with no children it returns 0.
        int minIndex = 0;
        for (int i = 1; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() < pager.getChildAt(minIndex).getLeft()) minIndex = i;
        }
        return minIndex;
    }

    /**
     * Null-tolerant close that swallows IOException, used in finally blocks where a close failure
     * should not replace the method's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try { c.close(); } catch (IOException ignored) { }
        }
    }

    private void hideKeyboard (EditText editText) {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Writes the whole bookmarks list to this document's bookmark file, replacing its content;
     * exist=false first appends (name, page), while exist=true rewrites the list as it stands, as
     * removeBookmark does with a null name.
     */
    private void saveBookmarks(String name, int page, boolean exist) throws IOException {
        XmlSerializer serializer;
        FileOutputStream out;
        File file = null;
        String type;
        if (!exist) bookmarks.add(new Bookmark(name, String.valueOf (page)));

        if (fromFolder) {
            file = new File(handBookDir + folderName + "/bookmark.xml");
        } else {
            String path = new File (pdfPath).getName ().substring(new File (pdfPath).getName ().lastIndexOf("."));
            String xml = new File (pdfPath).getName ().replace(path.toLowerCase(), "");
            file = new File(tempDir + "/" + xml + "_bookmark.xml");
        }
        // If the file cannot be created, for instance because its directory is missing, the method
        // returns without writing; an entry appended above then stays only in memory.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) return;
            } catch (IOException e) { return; }
        }
        // Opening without append truncates the file, which is why the loop below writes every
        // bookmark, not only the new one.
        out = new FileOutputStream (file);
        serializer = Xml.newSerializer ();
        try {
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument(null, Boolean.valueOf(true));
            // Indentation only changes layout; readBookmarks acts on start tags alone, so the
            // added whitespace is skipped.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "bookmark");
            for (int i = 0; i < bookmarks.size(); i++) {
                type = "book_page";
                serializer.startTag (null, type);
                // Name is written first and page second; readBookmarks reads them back by this
                // position.
                serializer.attribute(null, "name", bookmarks.get (i).getName3());
                serializer.attribute(null, "page", bookmarks.get (i).getPage());
                serializer.endTag(null, type);
            }
            serializer.endTag(null, "bookmark");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) { }
        out.flush();
        out.close ();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bookmarkPopup != null && bookmarkPopup.isShowing()) {
            bookmarkPopup.dismiss ();
        }
        if (pdfMenuPopup != null && pdfMenuPopup.isShowing()) {
            pdfMenuPopup.dismiss ();
        }
    }

    /**
     * Removes by list position, refreshes the list and rewrites the file from the remaining
     * entries; the popup closes once the last bookmark is gone.
     */
    private void removeBookmark (int index) {
        bookmarks.remove (index);
        bookmarkAdapter.notifyDataSetChanged ();
        try {
            saveBookmarks (null, 0, true);
        } catch (IOException e) {
            e.printStackTrace ();
        }
        if (bookmarkAdapter.isEmpty() && bookmarkPopup != null && bookmarkPopup.isShowing()) {
            bookmarkPopup.dismiss ();
        }
    }

    /**
     * Reads the intent extras, learns the page count, builds the pager and its title updates,
     * inflates the two popup views once for reuse and starts the menu parse; the saved page is
     * applied later in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_pager);
        toolbar5 = (Toolbar) findViewById (R.id.pdf_toolbar);
        setSupportActionBar(toolbar5);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (NetworkUtils.isOnline(this)) {
        }
        // getExtras() must be non-null; these three keys give the PDF path, the folder flag and
        // the folder name used for every side file.
        pdfPath = getIntent().getExtras().getString("pdf_path");
        fromFolder = getIntent().getExtras().getBoolean("flag");
        folderName = getIntent().getExtras().getString("folder_name");
        try {
            openDocument();
        } catch (Exception e) {e.printStackTrace(); finish(); }
        // Shows the first page as " 1 / N"; the page listener below keeps the title in step as the
        // user swipes.
        getSupportActionBar().setTitle (" " + 1 + " / " + pageCount);
        pager = (ViewPager)findViewById (R.id.pager);
        // Leaves an 8-pixel gap between adjacent pages.
        pager.setPageMargin (8);
        PdfPagerAdapter p = new PdfPagerAdapter (getSupportFragmentManager());
        pager.setAdapter (p);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so it is shown plus one.
                getSupportActionBar().setTitle(" " + (position + 1) + " / " + pageCount);
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) { }
            @Override
            public void onPageScrollStateChanged(int arg0) { }
        });
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once without a parent; showPdfMenu puts this same view into each new popup it
        // creates.
        pdfMenuView = inflater.inflate(R.layout.pdf_menu, null ,false);
        menuList = (ExpandableListView) pdfMenuView.findViewById(R.id.elvMain);
        menuList.setGroupIndicator(null);

        // Likewise reused by each bookmark popup that confirmClear creates.
        bookmarkView = inflater.inflate (R.layout.pdf_bookmark, null, false);

        menuButton = (ImageButton) findViewById (R.id.button_menu);
        loadMenus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf_menu, menu);
        return true;
    }

    /**
     * Dismisses any open popup or dialog so none stays attached to the window of the destroyed
     * activity, which Android would report as a leaked window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pdfMenuPopup != null && pdfMenuPopup.isShowing()) pdfMenuPopup.dismiss ();
        if (bookmarkPopup != null && bookmarkPopup.isShowing()) bookmarkPopup.dismiss ();
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
            deleteDialog.cancel();
        }
        if (bookmarkDialog != null && bookmarkDialog.isShowing()) {
            bookmarkDialog.dismiss();
            bookmarkDialog.cancel();
        }
        if (gotoDialog != null && gotoDialog.isShowing()) {
            gotoDialog.dismiss();
            gotoDialog.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitActivity();
                break;
            case R.id.action_screenshots:
                takeScreenshot ();
                break;
            case R.id.menu_print:
                printPage ();
                break;
            case R.id.action_bookmark:
                // Stored before show() so the text watcher inside can cast this field to reach the
                // positive button; the soft-input mode opens the keyboard with the dialog.
                bookmarkDialog = createBookmarkDialog();
                bookmarkDialog.show();
                bookmarkDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;
            case R.id.menu_bookmark:
                // confirmClear opens the bookmark list popup; clearing all bookmarks is offered
                // from a button inside it.
                showActionBar ();
                confirmClear ();
                break;
            case R.id.menu_start:
                pager.setCurrentItem(0);
                break;
            case R.id.menu_end:
                // pageCount is one past the last index; ViewPager limits it to the last page.
                pager.setCurrentItem(pageCount);
                break;
            case R.id.menu_go:
                gotoDialog = createGoToPageDialog();
                gotoDialog.show();
                gotoDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the position whenever the activity leaves the foreground; getScreenWidth writes the
     * page index and path to the position XML that onStart reads back.
     */
    public void onPause () {
        super.onPause ();
        try {
            getScreenWidth();
        } catch (IOException e) {
            e.printStackTrace ();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu (menu);
        // Hides the item at index 2 on versions before KitKat; the check runs only when the menu
        // has items.
        if (menu.size() != 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                menu.getItem(2).setVisible(false);
            }
        }
        return true;
    }

    /**
     * Restores the saved page, or page 0 if none or unreadable, and reloads bookmarks each time
     * the activity becomes visible, after onCreate has built the pager.
     */
    public void onStart () {
        super.onStart ();
        String[] pagePath = configureGrid ();
        int p = 0;
        if (pagePath != null) {
            try {
                // Index 0 of configureGrid's array is the zero-based page written by
                // getScreenWidth, so it goes to the pager unchanged.
                p = Integer.parseInt(pagePath[0]);
            } catch (NumberFormatException e) {}
        }
        bookmarks = readBookmarks ();
        if (bookmarks == null) bookmarks = new ArrayList<> ();
        pager.setCurrentItem(p);
    }

    /**
     * Opens the table-of-contents popup under the given view, first dismissing one already showing
     * so only one is open.
     */
    public void showPdfMenu(View view) {
        if (pdfMenuPopup != null && pdfMenuPopup.isShowing()) pdfMenuPopup.dismiss ();
        pdfMenuPopup = new PopupWindow(MyPdfActivity.this);
        // A fully transparent background drawable is set so the popup can receive touches outside
        // its content.
        pdfMenuPopup.setBackgroundDrawable(new ColorDrawable (0));
        pdfMenuPopup.setTouchable(true);
        pdfMenuPopup.setFocusable(true);
        pdfMenuPopup.setOutsideTouchable(true);
        pdfMenuPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            @SuppressLint ("ClickableViewAccessibility")
            public boolean onTouch(View pView, MotionEvent pEvent) {
                // A touch outside the popup closes it and is consumed.
                if( pEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pdfMenuPopup.dismiss();
                    return true;
                }
                return false;
            }
        });

        pdfMenuPopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // Height is fixed to the pager's current height, which is why configuration changes
        // dismiss the popup.
        pdfMenuPopup.setHeight(pager.getHeight());
        // This later call overrides the earlier setOutsideTouchable(true).
        pdfMenuPopup.setOutsideTouchable(false);
        pdfMenuPopup.setContentView(pdfMenuView);
        pdfMenuPopup.showAsDropDown(view);
    }

    /**
     * Saves the reading position: the zero-based page and the PDF path go into a page XML next to
     * the bookmark file, located by the same folder or temp-name rule.
     */
    public void getScreenWidth() throws IOException {
        File file;
        FileOutputStream out;
        if (fromFolder) {
            file = new File (handBookDir + folderName + "/page.xml");
        } else {
            String path = new File (pdfPath).getName ().substring(new File (pdfPath).getName ().lastIndexOf("."));
            String xml = new File (pdfPath).getName ().replace(path.toLowerCase(), "");
            file = new File(tempDir + "/" + xml + "_page.xml");
        }
        // If the file cannot be created, the position is simply not saved.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) return;
            } catch (IOException e) { return; }
        }
        out = new FileOutputStream (file);
        XmlSerializer serializer = Xml.newSerializer ();
        try {
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "hand_book");
            serializer.startTag(null, "book_page");
            // page is written before path; configureGrid returns the attributes in this order.
            serializer.attribute(null, "page", String.valueOf(pager.getCurrentItem()));
            serializer.attribute(null, "path", pdfPath);
            serializer.endTag(null, "book_page");
            serializer.endTag(null, "hand_book");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {}
        out.flush();
        out.close ();
    }

    /**
     * Reads the reading position: returns {page, path} from the first book_page tag, or null when
     * the file is missing, has no such tag or fails to parse.
     */
    public String[] configureGrid () {
        String[] values = null;
        FileInputStream in = null;
        try {
            String page = "", path = "";
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            File file;
            if (fromFolder) {
                file = new File (handBookDir + folderName + "/page.xml");
            } else {
                path = new File (pdfPath).getName ().substring(new File (pdfPath).getName ().lastIndexOf("."));
                String xml = new File (pdfPath).getName ().replace(path.toLowerCase(), "");
                file = new File(tempDir + "/" + xml + "_page.xml");
            }

            if (file.exists ()) {
                in = new FileInputStream(file);
                parser.setInput(new InputStreamReader(in));
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String type = parser.getName();
                        if (type.equals("book_page")) {
                            page = parser.getAttributeValue(0);
                            // Returning inside the try still runs the finally, so the stream is
                            // closed.
                            return new String[]{page, parser.getAttributeValue(1)};
                        }
                    }
                    parser.next();
                }
            }
        } catch (Throwable th){ } finally { closeQuietly (in); }
        return values;
    }

    /**
     * Shows the bookmark list popup under the toolbar with a fresh adapter over the shared list,
     * wiring taps to navigate, long presses to a delete prompt and the clear button to a clear-all
     * prompt.
     */
    public void confirmClear() {
        if (bookmarkPopup != null && bookmarkPopup.isShowing()) bookmarkPopup.dismiss ();
        bookmarkPopup = new PopupWindow (MyPdfActivity.this);
        bookmarkPopup.setBackgroundDrawable(new ColorDrawable (0));
        bookmarkPopup.setAnimationStyle (R.style.AnimationBookmark);
        bookmarkPopup.setTouchable(true);
        bookmarkPopup.setFocusable(true);
        bookmarkPopup.setOutsideTouchable(true);
        bookmarkPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            @SuppressLint ("ClickableViewAccessibility")
            public boolean onTouch(View pView, MotionEvent pEvent) {
                if( pEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    bookmarkPopup.dismiss();
                    return true;
                }
                return false;
            }
        });

        bookmarkPopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        bookmarkPopup.setHeight(pager.getHeight());
        bookmarkPopup.setOutsideTouchable(false);
        bookmarkPopup.setContentView(bookmarkView);
        bookmarkPopup.showAsDropDown(toolbar5, 0, 0);

        ListView list = (ListView) bookmarkView.findViewById (R.id.pdf_bookmark_list);
        // The adapter is rebuilt on each opening so it wraps the current bookmarks list, which
        // onStart may have replaced.
        bookmarkAdapter = new BookmarkAdapter(this, R.layout.pdf_child_view, bookmarks);
        list.setAdapter (bookmarkAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                int p = 0;
                try {
                    // The stored page is already a zero-based pager index; an unparsable value
                    // falls back to the first page.
                    p = Integer.parseInt(bookmarks.get (position).getPage());
                } catch (NumberFormatException e) {}
                pager.setCurrentItem(p);
                if (bookmarkPopup != null && bookmarkPopup.isShowing()) bookmarkPopup.dismiss ();
            }
        });

        list.setOnItemLongClickListener ( new AdapterView.OnItemLongClickListener () {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos, long id) {
                // pos is final so the nested button handler can remove that row when the delete is
                // confirmed.
                String bm_name = bookmarks.get (pos).getName3();
                deleteDialog = new android.support.v7.app.AlertDialog.Builder (MyPdfActivity.this)
                        .setTitle(getResources().getString(R.string.del_name))
                        .setMessage(getResources().getString(R.string.del_yes) + bm_name)
                        .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                removeBookmark (pos);
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        })
                        .create();
                deleteDialog.show();
                // Returning true consumes the long press so the item click does not also navigate.
                return true;
            }

        });

        ImageButton closeButton = (ImageButton) bookmarkView.findViewById (R.id.pdf_bookmark_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (bookmarkPopup != null && bookmarkPopup.isShowing()) bookmarkPopup.dismiss ();
            }
        });

        ImageButton clearButton = (ImageButton) bookmarkView.findViewById (R.id.pdf_bookmark_clear);
        // The clear button's visibility is decided only when the popup opens; clearing then closes
        // the popup through clearBookmarks.
        if (bookmarkAdapter.isEmpty()) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteDialog = new android.support.v7.app.AlertDialog.Builder (MyPdfActivity.this)
                        .setTitle(getResources().getString(R.string.del_name))
                        .setMessage(getResources().getString(R.string.capture_gallery_clear))
                        .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                clearBookmarks ();
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        })
                        .create();
                deleteDialog.show();
            }
        });
    }

    /**
     * Hides any soft keyboard for this window, then finishes; the toolbar's up button leads here.
     */
    void exitActivity() {
        InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(MyPdfActivity.this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        finish();
    }

    /**
     * One saved bookmark: a display name and the zero-based pager index kept as a string, as read
     * from and written to the bookmark XML.
     */
    class Bookmark {
        String name;
        String page;
        Bookmark(String title, String pagee) {
            name = title;
            page = pagee;
        }
        public String getName3() {
            return name;
        }
        public String getPage() {
            return page;
        }
    }

    /**
     * Caches the row's label so getView skips findViewById on recycled rows.
     */
    private static class ViewHolder {
        TextView label;
    }

    /**
     * Renders each bookmark's name into a pdf_child_view row; items is the same list passed to the
     * superclass, here the activity's bookmarks.
     */
    private class BookmarkAdapter extends ArrayAdapter<Bookmark> {
        private List<Bookmark> items;

        BookmarkAdapter(Context context, int textViewResourceId, List<Bookmark> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view to reuse; its holder is
            // kept in the view tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.pdf_child_view, parent, false);
                MyPdfActivity.ViewHolder holder = new MyPdfActivity.ViewHolder ();
                holder.label = (TextView) convertView.findViewById(R.id.textChild);
                convertView.setTag(holder);
            }
            MyPdfActivity.ViewHolder holder = (MyPdfActivity.ViewHolder) convertView.getTag();
            holder.label.setText(items.get(position).getName3());
            return convertView;
        }
    }

    /**
     * Supplies one fragment per page; the state-saving adapter keeps only nearby fragments alive
     * and recreates others from position and path when they come back into range.
     */
    private class PdfPagerAdapter extends FragmentStatePagerAdapter {

        PdfPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem (int position) {
            // Each page fragment gets its zero-based position and the PDF path.
            return PdfPageFragment.newInstance (position, pdfPath);
        }
        @Override
        public int getCount () {
            return pageCount;
        }
    }

    /**
     * Parses the folder's menu XML on a background thread into menuNames and menuItems, then on
     * the main thread either builds the expandable list or hides the menu button; status carries
     * the outcome because the returned value is always null.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadMenuTask extends AsyncTask {
        private String status = "false";

        protected String loadMenusInBackground(String... data) {
            String menu_head = "menu";
            String m_item = "menuitem";

            // The menu file shares the folder's name, e.g. folder "Book" gives handBookDir +
            // "Book/Book.xml"; it is read whether or not fromFolder is set, and a missing file
            // ends in the failure path.
            String menu_file_url = handBookDir + folderName + "/" + folderName + ".xml";
            XmlPullParser parser;
            FileInputStream in = null;
            try {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                File file = new File (menu_file_url);
                in = new FileInputStream (file);
                parser.setInput(new InputStreamReader(in));
                // Both lists are cleared before filling so a repeated run does not duplicate
                // groups.
                menuNames.clear();

                menuItems.clear();
                ArrayList<String> menu = null;
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String type = parser.getName ();
                        if (type.equals(menu_head)) {
                            // Each label joins attribute 1 and attribute 0 with an underscore,
                            // e.g. values "Intro" and "3" give "3_Intro".
                            String number = parser.getAttributeValue(1).concat("_").concat(parser.getAttributeValue(0));
                            menuNames.add(number);

                            // A new menu tag closes the previous group; an empty one gets a single
                            // "NONE" child so every group closed here has at least one entry.
                            if (menu != null) {
                                if (menu.size() > 0) {
                                    menuItems.add(menu);
                                } else {
                                    menu.add("NONE");
                                    menuItems.add(menu);
                                }
                            }
                            menu = new ArrayList<>();
                        } else if (type.equals(m_item)) {
                            String number = parser.getAttributeValue(1).concat("_").concat(parser.getAttributeValue(0));
                            // Items before the first menu tag have no group and are dropped.
                            if (menu != null) {
                                menu.add(number);
                            }
                        }
                    }
                    parser.next();
                }
                // Adds the last group as it stands, so n menu tags yield n groups matching n
                // names; this last group may be empty, and with no menu tags at all a null is
                // added.
                menuItems.add(menu);
            } catch (Exception ignored) {
                status = "false";
                return null;
            } finally {
                closeQuietly (in);
            }
            status = "true";
            return null;
        }

        protected void handleLoadResult(String response) {
            if (status.equalsIgnoreCase("true")) {
                setupMenuList();
            } else {
                menuButton.setVisibility (View.GONE);
            }
        }

        @Override
        protected Object doInBackground(Object[] data) {
            // execute received a String[] as its params array, so this cast holds.
            return loadMenusInBackground((String[])data);
        }

        @Override
        protected void onPostExecute(Object response) {
            // Runs on the main thread after the parse, so it may touch views.
            handleLoadResult((String) response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
