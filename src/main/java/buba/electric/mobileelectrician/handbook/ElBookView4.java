/*
 * Shows handbook pages in a WebView, and the integer "index" in the start intent decides where the
 * first page comes from: a server path or PDF link, a local book's index.html, a raw URL, or a
 * local file path. The WebViewClient tracks whether the page has finished loading, collects the
 * resources the page loads and flags PDF URLs. Those fields then drive the options menu: in-page
 * find, saving the page and its resources through a background service, a PNG screenshot, printing
 * and bookmarking. Horizontal flings move through history, and vertical flings show or hide the
 * action bar. Indexes 1002 and 2002 open with the find bar pre-filled and then act as 0 and 1.
 */
package buba.electric.mobileelectrician.handbook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.FindPage;
import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.search.HistoryDatabase;
import buba.electric.mobileelectrician.search.HistoryItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;
import buba.electric.mobileelectrician.general.MyApplication;

/**
 * Hosts the web view together with its toolbar, back and forward arrows, progress bar and a find
 * bar that can be hidden.
 */
public class ElBookView4 extends MainBaseClass {

    private ObservableWebView webView;
    WebSettings webSettings;
    /**
     * Built once when the class loads and ends in a slash, so later code appends folder names
     * directly to it.
     */
    private static String handbookDir = MyApplication.getDataRoot() + "/MobileElectrician/HandBook/";
    private String currentUrl;
    private AlertDialog overwriteDialog;
    private Intent saveIntent;
    private Dialog saveDialog = null;
    private ProgressBar progressBar;
    /**
     * Starts empty, so printPage falls back to the action bar title until a page has finished
     * loading.
     */
    private String pageTitle = "";
    /**
     * Values handled here are 0, 1, 2, 3, 1001, 1002, 2002 and 3002. After the first page
     * finishes, onPageFinished rewrites 1002 to 0 and 2002 to 1, so the find bar is pre-filled
     * only once.
     */
    private int bookIndex = 0;
    /**
     * 0 for pages opened from the network and 1 for local files; it is passed to the bookmark
     * screen.
     */
    private int location = 0;
    /**
     * False from the start of a load or a link click until onPageFinished. Saving and swipe
     * navigation wait for it.
     */
    private boolean pageLoaded = false;
    /**
     * resourceUrls and resourceNames are parallel lists, with entry i of each describing the same
     * resource. Both are emptied whenever a new page starts, so the save service only receives the
     * current page's resources.
     */
    private ArrayList<String> resourceUrls = new ArrayList<String>();
    private ArrayList<String> resourceNames = new ArrayList<String>();
    private ImageView backButton;
    private ImageView forwardButton;
    private String startUrl;
    private EditText fileNameInput;
    private FindPage findInput;
    private LinearLayout findBar = null;
    Toolbar toolbar4;
    /**
     * When true, onPrepareOptionsMenu hides the first three menu items.
     */
    private boolean isPdf = false;
    /**
     * When true, a search-launched page (1002 or 2002) is written to the search history once it
     * loads.
     */
    private boolean fromHistory;

    @SuppressLint({"NewApi", "SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hand_book_view);
        toolbar4 = (Toolbar) findViewById(R.id.web_toolbar);
        setSupportActionBar(toolbar4);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar4.setNavigationIcon(R.drawable.ic_web_exit);
        }
        if (NetworkUtils.isOnline(this)) {
        }
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Created once and reused for every save; startSaveService overwrites its extras each
        // time.
        saveIntent = new Intent(this, SaveFileService.class);

        // Assumes the launching intent always carries extras; getExtras would return null
        // otherwise.
        bookIndex = getIntent().getExtras().getInt("index");
        fromHistory = getIntent().getExtras().getBoolean("history");

        // Indexes 0, 2 and 1002 get the online title, and every other index gets the local title.
        if (bookIndex == 0 || bookIndex == 2 || bookIndex == 1002) {
            getSupportActionBar().setTitle(getResources().getString(R.string.hand_name_online));

        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.hand_name_local));
        }
        startUrl = getIntent().getExtras().getString("url_link");
        // For index 1 and 1001 this is a book folder name; for 2 and 3 it is loaded directly as a
        // URL.
        String book = getIntent().getExtras().getString("book");

        backButton = (ImageView) findViewById(R.id.title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            // Loaded once per listener and reused on every click.
            Animation an = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_xide);

            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    // Any load in progress is stopped before going back, so that load does not
                    // finish on top of the history step.
                    webView.stopLoading();
                    webView.startAnimation(an);
                    webView.goBack();
                }
            }
        });
        forwardButton = (ImageView) findViewById(R.id.title_forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            Animation an = AnimationUtils.loadAnimation(getBaseContext(), R.anim.left_hide);

            @Override
            public void onClick(View v) {

                if (webView.canGoForward()) {

                    webView.stopLoading();
                    webView.startAnimation(an);
                    webView.goForward();

                }
            }
        });

        ImageView findCloseButton = (ImageView) findViewById(R.id.find_close);
        findCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFindBar();
            }
        });

        webView = (ObservableWebView) findViewById(R.id.webView1);

        // Flings on the custom web view are routed to SwipeListener through this detector.
        webView.setGestureDetector(new GestureDetector(getBaseContext(), new SwipeListener()));
        setupWebView(webView);
        setTextAutosizing(true);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {

                try {
                    // Passing false clears only the in-memory cache and keeps disk files; this
                    // runs for every resource the page loads.
                    view.clearCache(false);
                } catch (Exception e) {
                }
                // Suffix test: for "…/img/a.png" the part after the last dot is ".png", so the URL
                // is stored with the name "a.png". For "…/page.html" nothing is stored, and a URL
                // with no dot at all is skipped.
                int i = url.lastIndexOf(".");
                if (i != -1) {

                    try {
                        String s = url.substring(i);
                        if (!s.toLowerCase().equals(".html")) {
                            resourceUrls.add(url);
                            i = url.lastIndexOf("/");
                            String resName = url.substring(i + 1);
                            resourceNames.add(resName);
                        }
                    } catch (Exception e) {
                    }

                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Kept for the save and bookmark actions, which act on the last finished page.
                currentUrl = url;
                getSupportActionBar().setTitle(view.getTitle());
                pageTitle = view.getTitle();
                // getTitle can return null, so a fixed name is used instead.
                if (pageTitle == null) {
                    pageTitle = "No name";
                }
                pageLoaded = true;
                int i = url.lastIndexOf(".");
                if (i != -1) {
                    isPdf = url.substring(i).toLowerCase().equals(".pdf");
                }
                pageLoaded = true;
                // A search launch shows the find bar filled with "find_text" and fully selected.
                // It records the search when the screen was opened from history, then drops to
                // index 0 or 1 so later pages behave like plain online or local browsing.
                if (bookIndex == 1002 || bookIndex == 2002) {
                    findBar.setVisibility(View.VISIBLE);
                    String find = getIntent().getExtras().getString("find_text");
                    findInput.setText(find);
                    findInput.setSelection(0, findInput.length());
                    findInput.requestFocus();
                    if (fromHistory) {
                        recordSearch(findInput.getText().toString(), pageTitle, startUrl, bookIndex);
                    }
                    if (bookIndex == 1002) {
                        bookIndex = 0;
                    } else bookIndex = 1;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                getSupportActionBar().setTitle("Loading...");
                progressBar.setVisibility(View.VISIBLE);
                pageLoaded = false;
                resourceUrls.clear();
                resourceNames.clear();

                int i = url.lastIndexOf(".");
                if (i != -1) {
                    isPdf = url.substring(i).toLowerCase().equals(".pdf");
                }
                // For search launches the find bar stays open while the page starts; for every
                // other index it is closed.
                if (bookIndex != 1002 && bookIndex != 2002) {

                    hideFindBar();
                }
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A clicked link starts a new page, so the resource lists are reset here as well
                // as in onPageStarted.
                pageLoaded = false;
                resourceUrls.clear();
                resourceNames.clear();
                return false;//false mean - load link , true means - cancel it

            }

        });
        webView.setPictureListener(new PictureHandler());
        webView.setWebChromeClient(new NavChromeClient());
        // For a PDF URL the link is loaded as given. Otherwise it is appended to a server base
        // read from the "handbook.server" system property, which has a built-in default; for
        // example, "motors/a.html" becomes base + "/handbook/motors/a.html".
        if (bookIndex == 0 || bookIndex == 1002) {
            location = 0;
            int i = startUrl.lastIndexOf(".");
            boolean isPdfs = i != -1 && startUrl.substring(i).toLowerCase().equals(".pdf");
            // When the activity is recreated nothing is loaded here, because
            // onRestoreInstanceState restores the WebView's own history.
            if (savedInstanceState == null) {
                try {
                    if (isPdfs) {
                        webView.loadUrl(startUrl);
                    } else {
                        webView.loadUrl(System.getProperty("handbook.server", "http://www.docs-host.example") + "/handbook/" + startUrl);
                    }
                } catch (Exception e) {
                }
            }

        } else if (bookIndex == 1 || bookIndex == 1001) {
            location = 1;
            // Local books live at <data root>/MobileElectrician/HandBook/<book>/index.html.
            File file = new File(MyApplication.getDataRoot() + "/MobileElectrician/HandBook/" + book + "/index.html");
            if (savedInstanceState == null) {
                webView.loadUrl("file:///" + file.getAbsolutePath());
            }
        } else if (bookIndex == 2) {
            location = 0;
            if (savedInstanceState == null) {
                webView.loadUrl(book);
            }
        } else if (bookIndex == 3) {
            location = 1;
            if (savedInstanceState == null) {
                webView.loadUrl(book);
            }
        } else if (bookIndex == 2002 || bookIndex == 3002) {
            location = 1;
            File file = new File(startUrl);
            if (savedInstanceState == null) {
                webView.loadUrl("file:///" + file.getAbsolutePath());
            }
        }

        findBar = (LinearLayout) findViewById(R.id.find_layout);
        ImageView find_next = (ImageView) findViewById(R.id.find_next);
        find_next.setOnClickListener(findClickListener);

        ImageView find_prew = (ImageView) findViewById(R.id.find_prew);
        find_prew.setOnClickListener(findClickListener);

        findInput = (FindPage) findViewById(R.id.find_text);
        // Each edit re-runs the search over the whole page, and clearing the field removes all
        // highlights.
        findInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!findInput.getText().toString().equals("")) {
                    highlightMatches(findInput.getText().toString());
                } else {
                    webView.clearMatches();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_menu, menu);
        return true;
    }

    /**
     * Shared by the next and previous arrows: findNext(true) moves forward, and false moves
     * backward. The keyboard is hidden afterwards so the match stays visible.
     */
    private View.OnClickListener findClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.find_next) {
                webView.findNext(true);
            } else if (view.getId() == R.id.find_prew) {
                webView.findNext(false);
            }
            configureGrid();
        }
    };

    /**
     * Runs on every progress update, so the arrows follow the history as soon as a navigation
     * begins.
     */
    private class NavChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            if (webView.canGoBack()) {

                setBackButtonVisible(true);

            } else {
                setBackButtonVisible(false);
            }

            if (webView.canGoForward()) {
                setForwardButtonVisible(true);
            } else {
                setForwardButtonVisible(false);
            }
        }

    }

    /**
     * Fires when the WebView draws new content; the progress bar is hidden then rather than in
     * onPageFinished.
     */
    private class PictureHandler implements WebView.PictureListener {

        @Override
        public void onNewPicture(WebView view, Picture picture) {

            progressBar.setVisibility(View.GONE);
            setTitle(pageTitle);

        }

    }

    /**
     * Hides the soft keyboard using the find field's window token. It is called after find
     * navigation, when the find bar closes, before the save dialog and on the home button.
     */
    void configureGrid() {

        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(findInput.getWindowToken(), 0);
    }

    /**
     * Called from both save-dialog buttons so the keyboard forced up for the dialog does not
     * remain on the activity.
     */
    void confirmClear() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Forces the keyboard up when the find bar is opened from the menu.
     */
    void showKeyboard() {

        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    // Highlights all matches and shows the find state through the hidden setFindIsUp method
    @TargetApi(16)
    private void highlightMatches(String text) {
        // The reflection looks up a declared WebView method by name, invokes only the first match
        // with true, and ignores any failure. Highlighting from findAllAsync still happens if the
        // method is absent.
        webView.findAllAsync(text);
        try {
            Method[] m = WebView.class.getDeclaredMethods();
            for (Method mi : m) {
                if (mi.getName().equals("setFindIsUp")) {
                    mi.setAccessible(true);
                    mi.invoke(webView, true);
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing when the bar is already hidden. Clearing the text also fires the find watcher,
     * which clears matches again.
     */
    private void hideFindBar() {
        if (findBar.getVisibility() == View.VISIBLE) {
            findBar.setVisibility(View.GONE);
            webView.clearMatches();
            findInput.setText("");
            configureGrid();
        }
    }

    /**
     * Pairs with the savedInstanceState check in onCreate: the WebView's back-forward list is
     * written in onSaveInstanceState and reloaded here instead of reloading the start page.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Zoom controls are turned off and open dialogs are dismissed so no dialog window outlives the
     * activity.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        webSettings.setBuiltInZoomControls(false);
        webView.setVisibility(View.GONE);
        if (saveDialog != null) {
            saveDialog.cancel();
            saveDialog.dismiss();
        }
        if (overwriteDialog != null) {
            overwriteDialog.cancel();
            overwriteDialog.dismiss();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The print item only acts on API 19 and above, and the home item stops loading, hides the
        // keyboard and closes the screen.
        switch (item.getItemId()) {

            case R.id.action_find:
                if (findBar.getVisibility() == View.VISIBLE) {
                    hideFindBar();
                } else {
                    findBar.setVisibility(View.VISIBLE);
                    findInput.requestFocus();
                    showKeyboard();
                }
                break;
            case R.id.action_save:
                saveBook();
                break;
            case R.id.action_screenshots:
                takeScreenshot();
                break;
            case R.id.action_print:
                if (Build.VERSION.SDK_INT >= 19) {
                    printPage();
                }
                break;
            case R.id.action_bookmark:
                openBookmark(currentUrl);
                break;
            case android.R.id.home:  // Press Button Home
                webView.stopLoading();
                configureGrid();
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks are made in order: a forward swipe, a back swipe, an upward fling, a downward fling,
     * then a fling at either end of the page.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Animation an = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_xide);
            Animation an1 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.left_hide);
            // getContentHeight is in CSS pixels, so it is scaled by density; content 2000 at
            // density 2 gives 4000 px. scrollY here is the bottom edge of the visible area.
            int contentHeight = (int) Math.floor(webView.getContentHeight() * getResources().getDisplayMetrics().density);
            int webViewHeight = webView.getMeasuredHeight();
            int scrollY = webView.getScrollY() + webViewHeight;
            if (e1 != null && e2 != null) {
                // Multi-touch gestures such as pinch zoom never count as swipes.
                if ((e1.getPointerCount() > 1) || (e2.getPointerCount() > 1)) return false;
                try {
                    if (isSwipeForward(e1, e2, velocityX)) {

                        if (webView.canGoForward()) {

                            webView.stopLoading();
                            // Loading is stopped even if the page is not finished, but navigation
                            // happens only once pageLoaded is true.
                            if (pageLoaded) {
                                webView.startAnimation(an1);
                                webView.goForward();

                            }
                        }

                    } else if (isSwipeBack(e1, e2, velocityX)) {

                        if (webView.canGoBack()) {

                            webView.stopLoading();
                            // Navigate only once the current page has finished loading.
                            if (pageLoaded) {
                                webView.startAnimation(an);
                                webView.goBack();
                            }
                        }
                    } else if (e1.getY() - e2.getY() > 80 && Math.abs(velocityY) > 600 && contentHeight - scrollY > 300) {
                        hideActionBar();
                    } else if (e2.getY() - e1.getY() > 80 && Math.abs(velocityY) > 600) {
                        showActionBar();
                    } else if (webView.getScrollY() + webViewHeight + 10 >= contentHeight || webView.getScrollY() <= 0) {
                        showActionBar();
                    }
                } catch (Exception e) {
                }
            }
            // Returns false in every case.
            return false;
        }
    }

    /**
     * True when the finger moves right by more than 100 px at a horizontal speed above 300 with
     * less than 50 px of vertical drift. For example, (200,400) to (350,430) gives dx 150 and dy
     * 30.
     */
    private boolean isSwipeBack(MotionEvent e1, MotionEvent e2, float velocityXY) {

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            // No swipe navigation while the page can still scroll horizontally.
            if (webView.canScrollHorizontally(-2))
                return false;
        }
        if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityXY) > 300) {  //swipe was inc. speed and distance
            // Now check to make sure swipe was level with the screen
            if (e2.getY() > e1.getY() && (e2.getY() - e1.getY()) < 50) {
                return true;
            } else if (e1.getY() > e2.getY() && (e1.getY() - e2.getY()) < 50) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of isSwipeBack: the finger must move left by more than 100 px under the same speed
     * and drift limits.
     */
    private boolean isSwipeForward(MotionEvent e1, MotionEvent e2, float velocityXY) {

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            // No swipe navigation while the page can still scroll horizontally.
            if (webView.canScrollHorizontally(2))
                return false;
        }
        if (((e1.getX() - e2.getX()) > 100) && (Math.abs(velocityXY) > 300)) {  //swipe was inc. speed and distance
            // Now check to make sure swipe was level with the screen
            if (e2.getY() > e1.getY() && (e2.getY() - e1.getY()) < 50) {
                return true;
            } else if (e1.getY() > e2.getY() && (e1.getY() - e2.getY()) < 50) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the current URL, title and location flag to the bookmark screen.
     */
    private void openBookmark(String currentUrl) {
        Intent intentBookmark = new Intent();
        intentBookmark.putExtra("urladdr", currentUrl);
        intentBookmark.putExtra("ptitle", pageTitle);
        intentBookmark.putExtra("location", location);
        intentBookmark.setClass(this, ElBookmark.class);
        startActivity(intentBookmark);
    }

    /**
     * Draws the R.id.form view into a full-size ARGB_8888 bitmap and saves it as <title>.png. The
     * temp_screenshots folder is deleted and recreated first, so it only ever holds the latest
     * capture.
     */
    private void takeScreenshot() {
        try {
            if (checkStorage()) {
                screenshotName = sanitizeFileName(getSupportActionBar().getTitle().toString());
                // create bitmap screen capture
                View v1 = findViewById(R.id.form);
                // A view with zero width or height makes createBitmap throw, and the catch below
                // absorbs that.
                Bitmap bitmap = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                v1.draw(canvas);
                v1.setDrawingCacheEnabled(false);
                File externalDir = MyApplication.getDataRoot();
                File outputDirectory = new File(externalDir.getAbsolutePath() + "/MobileElectrician/HandBook/temp_screenshots");
                if (outputDirectory.exists()) {
                    deleteRecursive(outputDirectory);
                    outputDirectory.mkdirs();
                } else {
                    outputDirectory.mkdirs();
                }
                File outputFile = new File(outputDirectory.getAbsolutePath() + "/" + screenshotName + ".png");
                FileOutputStream outStream = null;
                outStream = new FileOutputStream(outputFile);
                try {
                // The quality value has no effect for PNG, which is lossless; the stream is closed
                // in finally even when compress fails.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                } finally {
                outStream.close();
                }
                openScreenshots(outputFile.getAbsolutePath(), true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only runs once the page has loaded and checkStorage passes. The dialog is pre-filled with
     * the page title, selected so typing replaces it.
     */
    private void saveBook() {
        if (pageLoaded) {
            configureGrid();
            if (checkStorage()) {
                View nameSave = LayoutInflater.from(this).inflate(R.layout.hand_save_name, null);
                fileNameInput = (EditText) nameSave.findViewById(R.id.hand_f_fname);
                fileNameInput.setText(pageTitle);
                fileNameInput.setSelection(0, fileNameInput.getText().length());
                fileNameInput.addTextChangedListener(new TextWatcher() {

                    // Keeps the Save button disabled while the name field is empty.
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!("".equals(s.toString()))) {
                            ((AlertDialog) saveDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            ((AlertDialog) saveDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                });
                saveDialog = new AlertDialog.Builder(this)
                        .setView(nameSave)
                        .setTitle(R.string.hand_title_save)
                        .setMessage(R.string.dlg_name)
                        .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                            // The typed name is sanitized before use as a folder name, and any
                            // exception from the save start is ignored.
                            public void onClick(DialogInterface dialog, int which) {
                                String fileNames = sanitizeFileName(fileNameInput.getText().toString());
                                try {
                                    startDownload(currentUrl, fileNames);
                                    confirmClear();
                                } catch (Exception e) {
                                }
                            }
                        })
                        .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                confirmClear();
                            }
                        })
                        .create();
                saveDialog.show();
                Window window = saveDialog.getWindow();
                // Set after show(), once the dialog's window exists, so the keyboard appears with
                // the dialog.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            }
        }
    }

    /**
     * Saves go to HandBook/<hand_other_name>/<fname>/. If that folder already has an index.html,
     * the user confirms overwriting. Declining reopens the name dialog so another name can be
     * chosen.
     */
    private void startDownload(final String url, final String fname) {
        String savePath = handbookDir;
        ensureDirectory(savePath + "/" + getResources().getString(R.string.hand_other_name));
        File exists = new File(handbookDir + getResources().getString(R.string.hand_other_name) + "/" + fname + "/index.html");
        if (exists.exists()) {
            overwriteDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dlg_file_exists))
                    .setMessage(getResources().getString(R.string.dlg_file_replace))
                    .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startSaveService(url, fname);
                            try {
                                // After the service starts, list.xml for the shared folder is
                                // rewritten; a failure there does not stop the save.
                                getScreenWidth();
                            } catch (Exception e) {
                            }
                        }
                    })
                    .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            saveDialog.show();
                        }
                    })
                    .create();

            overwriteDialog.show();
        } else {
            startSaveService(url, fname);
            try {
                getScreenWidth();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends the page URL, folder name, both parallel resource lists and the handbook root to
     * SaveFileService as extras on the reused intent.
     */
    private void startSaveService(String url, String fname) {
        saveIntent.putExtra("furl", url);
        saveIntent.putExtra("fname", fname);
        saveIntent.putStringArrayListExtra("urlAdress", resourceUrls);
        saveIntent.putStringArrayListExtra("resname", resourceNames);
        saveIntent.putExtra("ziploc", handbookDir);
        startService(saveIntent);

    }

    /**
     * mkdirs also creates any missing parent folders.
     */
    private void ensureDirectory(String bookDir) {
        File f = new File(bookDir);
        if (!f.isDirectory())
            f.mkdirs();
    }

    /**
     * The job name is the page title or, if that is empty, the action bar title. API 21 and above
     * pass the title to the adapter.
     */
    private void printPage() {
        PrintManager printManager = (PrintManager) getContextRef().getSystemService(PRINT_SERVICE);
        String jobName = pageTitle.length() > 0 ? pageTitle : getSupportActionBar().getTitle().toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PrintDocumentAdapter printDataAdapter = webView.createPrintDocumentAdapter(pageTitle);
                printManager.print(jobName, printDataAdapter, null);
            } else {
                PrintDocumentAdapter printDataAdapter = webView.createPrintDocumentAdapter();
                printManager.print(jobName, printDataAdapter, null);
            }
        }
    }

    /**
     * Items are addressed by position in web_menu. A PDF hides items 0 to 2, and the index rules
     * that follow can only hide more; for example, a PDF under index 1001 still hides items 0 to
     * 2.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (isPdf) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(false);
        } else {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setVisible(true);
        }
        if (bookIndex == 1001) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);

        } else if (bookIndex == 1 || bookIndex == 3 || bookIndex == 2002 || bookIndex == 3002) {
            menu.getItem(1).setVisible(false);
        }
        // Item 4 is hidden below API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            menu.getItem(4).setVisible(false);
        }
        return true;
    }

    private void setBackButtonVisible(boolean visible) {
        if (visible) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    private void setForwardButtonVisible(boolean visible) {
        if (visible) {
            forwardButton.setVisibility(View.VISIBLE);
        } else {
            forwardButton.setVisibility(View.GONE);
        }
    }

    @TargetApi(11)
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView) {
        // Kept in a field so onDestroy can turn zoom controls off. Pinch zoom is on without
        // on-screen buttons, and remote content debugging is enabled on API 19 and above.
        webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * TEXT_AUTOSIZING only exists from API 19.
     */
    @TargetApi(19)
    private void setTextAutosizing(boolean enabled) {
        WebSettings setting = webView.getSettings();
        setting.setLayoutAlgorithm(
                enabled ? WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                        : WebSettings.LayoutAlgorithm.NORMAL);
    }

    /**
     * Back first closes an open find bar, then steps back in web history, and only then falls
     * through to the default, which leaves the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && findBar.getVisibility() == View.VISIBLE) {

            hideFindBar();

            return true;

        } else {

            Animation an = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_xide);
            if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                webView.stopLoading();
                webView.startAnimation(an);
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the history database for this one entry and closes it afterwards. The id comes from
     * getLastPosition, and the date uses the device's default date-time format.
     */
    private void recordSearch(String query, String title, String url, int book_index) {
        HistoryDatabase historyDB = null;
        if (historyDB == null || !historyDB.isOpen()) {
            historyDB = new HistoryDatabase(this);
        }
        long id = historyDB.getLastPosition();
        Calendar c = Calendar.getInstance();
        DateFormat df = DateFormat.getDateTimeInstance();
        String date = df.format(c.getTime());
        // The book index is stored as text, such as "1002".
        HistoryItem historyItem = new HistoryItem(id, query, title, url, date, String.valueOf(book_index));
        historyDB.addEntry(historyItem);
        historyDB.close();
    }

    // Writes list.xml describing the saved book folder
    public void getScreenWidth() throws IOException {
        // Always targets the shared hand_other_name folder, whatever name the user chose.
        String bookName = getResources().getString(R.string.hand_other_name);
        File file = new File(handbookDir + bookName + "/list.xml");

        try {
            // Creation failure is ignored here, but the FileOutputStream below would then throw,
            // and both callers catch that.
            file.createNewFile();
        } catch (final IOException e) {
        }
        // Opening the stream truncates any existing list.xml, so each save rewrites it.
        FileOutputStream out = new FileOutputStream(file);
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(out, "UTF-8");
            // The output is one hand_book root with a single book_file element whose name
            // attribute is the folder name. Serializer errors are swallowed, and the stream is
            // still flushed and closed.
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "hand_book");
            serializer.startTag(null, "book_file");
            serializer.attribute(null, "name", bookName);
            serializer.endTag(null, "book_file");
            serializer.endTag(null, "hand_book");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
        }
        out.flush();
        out.close();
    }

}
