/*
 * Shows a web page in an ObservableWebView, choosing the address from the launching intent. An
 * explicit "url_adress" extra wins; otherwise the "who" code picks a Google search, a Wikipedia
 * search in a given language, one of two fixed site pages, or a passed wiki link. Horizontal
 * flings and the toolbar arrows move through WebView history, while vertical flings call
 * hideActionBar or showActionBar. A find bar highlights typed text in the page, and the menu
 * offers bookmarking, a PNG snapshot, printing and exit. The chrome client keeps the title,
 * progress bar and arrow visibility in step with loading.
 */
package buba.electric.mobileelectrician.search;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.FindPage;
import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.handbook.ElBookmark;
import buba.electric.mobileelectrician.handbook.ObservableWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import buba.electric.mobileelectrician.general.MyApplication;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "JavascriptInterface" })
public class FindGoogle extends MainBaseClass {

	private ImageView forwardButton;
	private ImageView backButton;
	private ObservableWebView webView;
	private String pageTitle = "";
	// Passed to the bookmark screen as "location": 4 when launched with who 0, 5 for every other
	// launch code.
	int location = 4;
	private String wikiLink;
	private ProgressBar progressBar;
	// Set only when a page finishes loading, so it is null until the first load completes.
	private String currentUrl;
	// The intent's "who" code: 0 Google search, 12 Wikipedia search, 10 and 11 fixed pages,
	// anything else uses the "wiki_link" extra.
	int launchSource = 0;
	private LinearLayout findLayout = null;
	private FindPage searchField;
	private String language = "en";
	Toolbar toolbar6;
	private String searchWord;

	// Interprets flings on the web view. It always returns false, so the event is never marked as
	// consumed.
	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Animation backSlide = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_xide);
			Animation forwardSlide = AnimationUtils.loadAnimation(getBaseContext(), R.anim.left_hide);

			// Content height is in CSS pixels, so it is multiplied by the zoom scale before being
			// compared with scroll positions in screen pixels.
			int actualOverallContentHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
			int viewportHeight = webView.getMeasuredHeight();
			int actualCurrentContentHeight = webView.getScrollY() + viewportHeight;

			if (e1 == null || e2 == null)
				return false;
			// Gestures with more than one pointer, such as pinch zoom, are ignored.
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
				return false;
			else {
				try {
					if (isSwipeForward(e1, e2, velocityX, velocityY)) {
						if (webView.canGoForward()) {
							webView.stopLoading();
							webView.startAnimation(forwardSlide);
							webView.goForward();
						}
					} else if (isSwipeBack(e1, e2, velocityX, velocityY)) {
						if (webView.canGoBack()) {
							webView.stopLoading();
							webView.startAnimation(backSlide);
							webView.goBack();
						}
					} else if (e1.getY() - e2.getY() > 80 && Math.abs(velocityY) > 600
							&& actualOverallContentHeight - actualCurrentContentHeight > 500) {
						// Reached by an upward fling of over 80 px at over 600 px/s while more
						// than 500 px of content remain below the viewport. For example, content
						// 3000, scrollY 1000 and viewport 1200 leave 800.
						hideActionBar();
					} else if (e2.getY() - e1.getY() > 80 && Math.abs(velocityY) > 600) {
						// A downward fling of the same size and speed shows the bar regardless of
						// scroll position.
						showActionBar();
					} else if ((webView.getScrollY() + viewportHeight + 10) >= actualOverallContentHeight
							|| (webView.getScrollY() <= 0)) {
						// Any other fling shows the bar when within 10 px of the bottom or at the
						// top, so the bar returns at either end of the page.
						showActionBar();
					}
				} catch (Exception e) {
				}
			}
			return false;
		}
	}

	// findNext(true) moves to the next match and false to the previous one. Each step then hides
	// the soft keyboard through configureGrid.
	private View.OnClickListener findClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.find_next) {
				webView.findNext(true);
			} else if (v.getId() == R.id.find_prew) {
				webView.findNext(false);
			}
			configureGrid();
		}
	};

	// Shows "Loading..." and the progress bar on each progress report until it reaches 100, then
	// shows the page title. The arrow buttons are shown or hidden to match whether history can go
	// back or forward.
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			getSupportActionBar().setTitle("Loading...");
			progressBar.setVisibility(View.VISIBLE);

			if (newProgress == 100) {
				getSupportActionBar().setTitle(view.getTitle());
				progressBar.setVisibility(View.GONE);
			}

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

	// createPrintDocumentAdapter needs API 19, so on older devices nothing is printed. The job is
	// named after the last finished page title, or the toolbar title when none is known yet.
	private void printPage() {
		PrintManager printManager = (PrintManager) getContextRef().getSystemService(Context.PRINT_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			printManager.print(pageTitle.length() > 0 ? pageTitle : getSupportActionBar().getTitle().toString(), webView.createPrintDocumentAdapter(), null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hand_book_view);

		toolbar6 = (Toolbar) findViewById(R.id.web_toolbar);
		setSupportActionBar(toolbar6);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar6.setNavigationIcon(R.drawable.ic_web_exit);
		}

		if (NetworkUtils.isOnline(this)) {

		}

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		backButton = (ImageView) findViewById(R.id.title_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			Animation slide = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_xide);

			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.stopLoading();
					webView.startAnimation(slide);
					webView.goBack();
				}
			}
		});

		forwardButton = (ImageView) findViewById(R.id.title_forward);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			Animation slide = AnimationUtils.loadAnimation(getBaseContext(), R.anim.left_hide);

			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.stopLoading();
					webView.startAnimation(slide);
					webView.goForward();
				}
			}
		});

		ImageView close = (ImageView) findViewById(R.id.find_close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeFindBar();
			}
		});

		// The launching intent must carry extras, since getExtras() is dereferenced without a
		// check here and below.
		launchSource = getIntent().getExtras().getInt("who");
		if (launchSource == 0) {
			searchWord = getIntent().getExtras().getString("search_word");
			location = 4;
		} else if (launchSource == 12) {
			searchWord = getIntent().getExtras().getString("search_word");
			language = getIntent().getExtras().getString("lang");
			location = 5;
		} else {
			wikiLink = getIntent().getExtras().getString("wiki_link");
			location = 5;
		}

		webView = (ObservableWebView) findViewById(R.id.webView1);
		webView.setGestureDetector(new GestureDetector(new SwipeGestureListener()));
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebChromeClient(new ProgressChromeClient());
		// Returning false from shouldOverrideUrlLoading keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// currentUrl and pageTitle come from the last finished page and are later used by
				// bookmarking and printing.
				getSupportActionBar().setTitle(view.getTitle());
				currentUrl = url;
				pageTitle = view.getTitle();
			}
		});

		// An explicit address in the intent overrides every launch code.
		String url = getIntent().getExtras().getString("url_adress");

		if (url != null) {
			// the caller passed the address to open
		} else if (launchSource == 0) {
			// Uri.encode escapes the query, so "cable size" becomes "cable%20size".
			url = "http://www.google.com/search?q=" + Uri.encode(searchWord);
		} else if (launchSource == 12) {
			// The language code is used as the subdomain of mobile Wikipedia.
			url = "http://" + language + ".m.wikipedia.org/w/index.php?search=" + Uri.encode(searchWord);
		} else if (launchSource == 10) {
			url = "http://www.app-home.example";
		} else if (launchSource == 11) {
			url = "http://app-home.example/#privacy";
		} else {
			url = wikiLink;
		}

		findLayout = (LinearLayout) findViewById(R.id.find_layout);

		(findViewById(R.id.find_next)).setOnClickListener(findClickListener);
		(findViewById(R.id.find_prew)).setOnClickListener(findClickListener);

		searchField = (FindPage) findViewById(R.id.find_text);
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit re-runs the search, and clearing the field removes highlights instead
				// of searching for an empty string.
				if (!searchField.getText().toString().equals("")) {
					highlightMatches(searchField.getText().toString());
				} else {
					webView.clearMatches();
				}
			}
		});

		// After recreation the page is not reloaded; onRestoreInstanceState restores the WebView
		// history saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			webView.loadUrl(url);
		}
	}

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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.web_menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Animation slide = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_xide);

		// Back first closes an open find bar, then steps back in page history. Only when neither
		// applies is the key passed to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && findLayout.getVisibility() == View.VISIBLE) {
			closeFindBar();
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.stopLoading();
			webView.startAnimation(slide);
			webView.goBack();
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_find:
			if (findLayout.getVisibility() == View.VISIBLE) {
				closeFindBar();
			} else {
				// Opening the find bar focuses the field and forces the soft keyboard up through
				// getScreenWidth().
				findLayout.setVisibility(View.VISIBLE);
				searchField.requestFocus();
				getScreenWidth();
			}
			break;
		case R.id.action_bookmark:
			openBookmark(currentUrl);
			break;
		case android.R.id.home:
			webView.stopLoading();
			finish();
			break;
		case R.id.action_screenshots:
			confirmClear();
			break;
		case R.id.action_print:
			printPage();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Draws the view with id form into an ARGB_8888 bitmap of its current size and writes it as a
	// PNG named after the sanitized toolbar title. The file goes into temp_screenshots under the
	// data root, and its path is passed to openScreenshots. Any failure is printed and swallowed,
	// including the IllegalArgumentException that createBitmap throws for a zero-size view.
	private void confirmClear() {
		try {
			if (checkStorage()) {
				screenshotName = sanitizeFileName(getSupportActionBar().getTitle().toString());
				View content = findViewById(R.id.form);
				Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);

				content.draw(canvas);

				content.setDrawingCacheEnabled(false);

				File extStorageDirectory = MyApplication.getDataRoot();
				File file = new File(extStorageDirectory.getAbsolutePath() + "/MobileElectrician/HandBook/temp_screenshots");
				// The folder is cleared through deleteRecursive and recreated before each write.
				if (file.exists()) {
					deleteRecursive(file);
					file.mkdirs();
				} else {
					file.mkdirs();
				}

				file = new File(file.getAbsolutePath() + "/" + screenshotName + ".png");

				FileOutputStream stream = new FileOutputStream(file);
				try {

					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

					stream.flush();

				} finally {
					// The stream is closed even if compression or flushing throws.
					stream.close();
				}

				openScreenshots(file.getAbsolutePath(), true);

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Does nothing when the bar is already hidden. Otherwise it clears highlights and text and
	// hides the keyboard.
	private void closeFindBar() {
		if (findLayout.getVisibility() == View.VISIBLE) {
			findLayout.setVisibility(View.GONE);
			webView.clearMatches();
			searchField.setText("");
			configureGrid();
		}
	}

	// Hands url, title and location code to ElBookmark under the extra keys "urladdr", "ptitle"
	// and "location".
	private void openBookmark(String url) {
		Intent addBookmark = new Intent();
		addBookmark.putExtra("urladdr", url);
		addBookmark.putExtra("ptitle", pageTitle);
		addBookmark.putExtra("location", location);
		addBookmark.setClass(this, ElBookmark.class);
		startActivity(addBookmark);
	}

	// A right-to-left fling counts when it covers more than 100 px horizontally at over 300 px/s
	// with under 50 px of vertical drift. For example, x from 400 to 250 with y from 300 to 320
	// qualifies. Below API 14 canScrollHorizontally is not called and the edge check is skipped.
	private boolean isSwipeForward(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean isSwipeRightToLeft = false;
		// only counts when the page cannot scroll further to the right
		if ((Build.VERSION.SDK_INT < 14 || !webView.canScrollHorizontally(2))
				&& (e1.getX() - e2.getX() > 100) && (Math.abs(velocityX) > 300)) {
			if (e2.getY() > e1.getY() && e2.getY() - e1.getY() < 50)
				isSwipeRightToLeft = true;
			else if (e1.getY() > e2.getY() && e1.getY() - e2.getY() < 50)
				isSwipeRightToLeft = true;
		}
		return isSwipeRightToLeft;
	}

	private void setBackButtonVisible(boolean visible) {
		if (visible == true) {
			backButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.GONE);
		}
	}

	// Mirrors isSwipeForward for left-to-right flings, checking whether the page can still scroll
	// left.
	private boolean isSwipeBack(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean isSwipeLeftToRight = false;
		// only counts when the page cannot scroll further to the left
		if ((Build.VERSION.SDK_INT < 14 || !webView.canScrollHorizontally(-2))
				&& (e2.getX() - e1.getX() > 100) && (Math.abs(velocityX) > 300)) {
			if (e2.getY() > e1.getY() && e2.getY() - e1.getY() < 50)
				isSwipeLeftToRight = true;
			else if (e1.getY() > e2.getY() && e1.getY() - e2.getY() < 50)
				isSwipeLeftToRight = true;
		}
		return isSwipeLeftToRight;
	}

	private void setForwardButtonVisible(boolean visible) {
		if (visible == true) {
			forwardButton.setVisibility(View.VISIBLE);
		} else {
			forwardButton.setVisibility(View.GONE);
		}
	}

	// findAllAsync needs API 16. It highlights every match, and findNext then steps through them.
	@TargetApi(16)
	private void highlightMatches(String searchText) {
		webView.findAllAsync(searchText);

		Method m;

		// setFindIsUp is a hidden WebView method, so it is looked up reflectively
		try {
			Method[] methods = WebView.class.getDeclaredMethods();
			for (Method method : methods) {
				if (method.getName().equals("setFindIsUp")) {
					m = method;
					m.setAccessible(true);

					// Only the first declared method with that name is invoked. Any reflection
					// failure is ignored, leaving only the findAllAsync call.
					m.invoke(webView, true);
					break;
				}
			}
		} catch (Exception ignored) {}
	}

	// SHOW_FORCED makes the soft keyboard appear; toggleSoftInput hides it again if it is already
	// showing.
	void getScreenWidth() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}

	// Hides the soft keyboard attached to the find field's window.
	void configureGrid() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

	}

	@Override
	public void onPause() {
		// The keyboard is hidden before the activity leaves the foreground.
		configureGrid();
		super.onPause();
	}

	// Items are addressed by position in web_menu, so reordering that menu changes which items are
	// hidden. Item 1 is always hidden, item 0 only for launch codes 10 and 11, and items 2 and 4
	// below API 19.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.getItem(1).setVisible(false);

		if (launchSource == 10 || launchSource == 11) {
			menu.getItem(0).setVisible(false);
		}
		menu.getItem(1).setVisible(false);

		if (Build.VERSION.SDK_INT < 19) {
			menu.getItem(2).setVisible(false);
			menu.getItem(4).setVisible(false);
		}

		return true;
	}
}
