/*
 * An Android activity that shows handbook pages in a WebView and lets the user search, save,
 * bookmark and screenshot them. The int extra "index" (openMode) decides where the first page
 * comes from: a remote server, a saved folder, or a file path. It also decides which menu items
 * appear. The WebViewClient callbacks keep three pieces of shared state current: pageLoaded, the
 * lists of resource URLs seen during a load, and the current URL and title. The find panel, save
 * dialog and swipe handler all read that state. In-page search runs through JsBridge, which calls
 * JavaScript functions in the page by name; it only acts once pageLoaded is true.
 */
package buba.electric.mobileelectrician.handbook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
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
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;
import buba.electric.mobileelectrician.general.MyApplication;

public class ElBookView extends MainBaseClass implements TextWatcher {
	private EditText nameInput;
	private Dialog saveDialog = null;
	String url;
	private String pageTitle = "", currentUrl;
	/**
	 * openMode holds the raw "index" extra and drives loading, titles and menu visibility.
	 * bookLocation is 0 for network sources and 1 for local files, and is passed on to the
	 * bookmark screen.
	 */
	private int openMode = 0,  bookLocation = 0;
	private FindPage findText;
	/**
	 * pageLoaded becomes false when a load starts or a link is followed, and true in
	 * onPageFinished. Search, the save dialog and swipe navigation all wait for it.
	 */
	private boolean pageLoaded = false, fromHistory;
	/**
	 * A single Intent is reused for every save, so each startSaveService call overwrites the
	 * previous extras.
	 */
	private Intent saveIntent;
	private ProgressBar progressBar;
	/**
	 * resourceUrls and resourceNames are filled in parallel by onLoadResource, so index i in one
	 * matches index i in the other. Both are cleared at each new load.
	 */
	private ArrayList<String> resourceUrls = new ArrayList<String>();
	private ArrayList<String> resourceNames = new ArrayList<String>();
	private ImageView backButton, forwardButton;
	private LinearLayout findPanel = null;
	ElBookView.JsBridge jsBridge;
	private android.support.v7.app.AlertDialog existsDialog;
	/**
	 * The string concatenation uses the data root's toString and ends with a slash, so later paths
	 * are appended straight onto it.
	 */
	private static String handbookDir = MyApplication.getDataRoot()+"/MobileElectrician/HandBook/";
	private ObservableWebView webView;
	
	
	Toolbar toolbar3;
	
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int percentProgress) {

			// Runs on every progress update, so the arrows track the history state while a page is
			// still loading.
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

	private class PictureListener implements WebView.PictureListener {

		@Override
		public void onNewPicture(WebView view, Picture picture) {
			// Called when a new picture is drawn; it ends the loading indicator and replaces the
			// "Loading..." title with the last finished page's title.
			progressBar.setVisibility(View.GONE);
			ElBookView.this.setTitle(pageTitle);
		}

	}
	
	
	private void injectHighlightScript() {
		// Appends a script element whose source comes from the app's content provider, so the page
		// gains the highlight functions that JsBridge calls. It runs after every finished page
		// because each load replaces the document.
		webView.loadUrl("javascript:(function() { var script=document.createElement('script');  "
				                +"script.setAttribute('type','text/javascript');  "
				                +"script.setAttribute('src', 'content://mobileelectrician.search.fileprovider/my_highlight.js'); "
				                +"document.body.appendChild(script); " +
				                "})();");
	}

	private int computeInitialScale()
	{
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display d = wm.getDefaultDisplay();
	    @SuppressWarnings("deprecation")
		int w = d.getWidth();
	    // Scale is screen width in pixels divided by 10, as a percentage: 1080 px gives 1080 /
	    // 1000.0 = 1.08, times 100 = 108.
	    double x = w / 1000.0;
	    double y = x * 100;
	    return Double.valueOf(y).intValue();
	}
	
        private void hideFindPanel(){
        	// Does nothing unless the panel is shown. Clearing the text fires onTextChanged, which
        	// sends an empty search to the page after the highlight is removed.
        	if(findPanel.getVisibility() == LinearLayout.VISIBLE){
        		findPanel.setVisibility(LinearLayout.GONE);
        		jsBridge.clearHilite();
        		findText.setText("");
        		configureGrid();
        	}
        }
        
	@SuppressWarnings("resource")
	private void saveScreenshot()  {
		try {
			if(checkStorage()){
				// The file name comes from the toolbar title, which onPageFinished set to the page
				// title.
				screenshotName = getSupportActionBar().getTitle().toString();
				screenshotName = sanitizeFileName(screenshotName);	
				View v = findViewById(R.id.form);
				// The bitmap matches the form view's size; a zero width or height makes
				// createBitmap throw, which the outer catch absorbs.
				Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);	
				v.draw(canvas);
				v.setDrawingCacheEnabled(false);
				File root = MyApplication.getDataRoot();
				File dir = new File(root.getAbsolutePath()
						+ "/MobileElectrician/HandBook/temp_screenshots");

				// The folder is deleted and recreated each time, so it only ever holds the newest
				// screenshot.
				if (dir.exists()){
					deleteRecursive(dir);
					dir.mkdirs();					
				} else {
					dir.mkdirs();
				}
				
				File file = new File(dir.getAbsolutePath()+ "/" + screenshotName + ".png");
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				try {
		        // PNG is lossless, so the quality argument of 100 has no effect on the output.
		        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				fileOutputStream.flush();
				} finally {
				fileOutputStream.close();
				}
				openScreenshots(file.getAbsolutePath(), true);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hand_book_view);
		toolbar3 = (Toolbar) findViewById(R.id.web_toolbar);
		setSupportActionBar(toolbar3);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar3.setNavigationIcon(R.drawable.ic_web_exit);
		}
		
    if (NetworkUtils.isOnline(this)) {
	}	

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

	    
		saveIntent = new Intent(this, SaveFileService.class);

		    // These reads require the launching intent to carry extras.
		    openMode = getIntent().getExtras().getInt("index");
		    fromHistory = getIntent().getExtras().getBoolean("history");

		// Modes 0, 2 and 1002 get the online title; every other value gets the local one.
		if (openMode == 0 || openMode == 2 || openMode == 1002){
			getSupportActionBar().setTitle(getResources().getString(R.string.hand_name_online));
			
		} else {
			getSupportActionBar().setTitle(getResources().getString(R.string.hand_name_local));
		}

		url = getIntent().getExtras().getString("url_link");
		String bookName = getIntent().getExtras().getString("book");
		backButton = (ImageView)findViewById(R.id.title_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			  // The animation is loaded once per listener and reused on every tap.
			  private Animation animationBefore = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_xide);
			  @Override
			  public void onClick(View view) {
			      if (webView.canGoBack()){
			    	  webView.stopLoading();

			    	  webView.startAnimation(animationBefore);
			    	  webView.goBack();
			      }
			    }
			  });

		forwardButton = (ImageView)findViewById(R.id.title_forward);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			  private Animation animationAfter = AnimationUtils.loadAnimation(getBaseContext(), R.anim.left_hide);
			  @Override
			  public void onClick(View view) {
			      if (webView.canGoForward()) {
			    	  webView.stopLoading();
			    	  webView.startAnimation(animationAfter);
			    	  webView.goForward();
			      }
			  }
			});
		
		ImageView findClose = (ImageView)findViewById(R.id.find_close);
		findClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				hideFindPanel();
			}
		});
		
		jsBridge = new JsBridge();
		webView = (ObservableWebView) findViewById(R.id.webView1);
		webView.setGestureDetector(new GestureDetector(getBaseContext(), new SwipeGestureListener()));
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		
		webView.getSettings().setAllowFileAccess(true);
		 webView.clearCache(true);
		// The Runnable runs at once on the calling thread. It only groups the API 16 settings that
		// stop file URLs from reaching other file or remote origins.
		if(Build.VERSION.SDK_INT >= 16){
			new Runnable() {			
				@Override
				public void run() {
					webView.getSettings().setAllowFileAccessFromFileURLs(false);
					webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				}
			}.run();
			
		}
		// Modes 1002 and 2002 keep the WebView's default padding and scale.
		if(openMode != 1002 && openMode != 2002){
			webView.setPadding(0, 0, 0, 0);
            webView.setInitialScale(computeInitialScale());
            }
		webView.getSettings().setJavaScriptEnabled(true);
		// The "Android" bridge is only exposed on API 17 and above.
		if (Build.VERSION.SDK_INT >= 17) {
			webView.addJavascriptInterface(jsBridge, "Android");
		}
		webView.setWebViewClient(new WebViewClient() {
			
			@SuppressLint("NewApi")
			@Override
			public void onLoadResource(WebView view, String url) {
				
				try {
					view.clearCache(false);
                  } catch (Exception e) {
                  }
				// Anything after the last dot counts as the extension, and .html and .js are left
				// out. For example, ".../img/a.png" adds the full URL and the name "a.png". A URL
				// without any dot is skipped.
				int indexN = url.lastIndexOf(".");
				if(indexN != -1){
					try {
						if(!url.substring(indexN).toLowerCase().equals(".html") && !url.substring(indexN).toLowerCase().equals(".js")){
							resourceUrls.add(url);
							int indexD = url.lastIndexOf("/");
							resourceNames.add(url.substring(indexD+1));
						}
					} catch (Exception e) {
					}
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				currentUrl = url;
			// onPageFinished records the final URL and title used by bookmarks and the save
			// dialog. A null title becomes "No name" so the save dialog always has text.
			getSupportActionBar().setTitle(view.getTitle());
				pageTitle = view.getTitle();
				if (pageTitle == null){ 
					pageTitle = "No name";
				}
				
			    pageLoaded = true;
			    injectHighlightScript();
				
				String findTextExtra = getIntent().getExtras().getString("find_text");
				// This branch only runs while openMode is 1002 or 2002. After a 2000 ms delay it
				// opens the find panel with the "find_text" extra selected. Setting that text
				// fires onTextChanged, which runs the search once pageLoaded is true.
				if(openMode == 1002 || openMode == 2002){
					
					new Handler().postDelayed(new Runnable() {					
						@Override
						public void run() {
							findPanel.setVisibility(LinearLayout.VISIBLE);
							findText.setText(findTextExtra);
			                findText.setSelection(0, findText.length());
							findText.requestFocus();
						}
					}, (long)2000);
					
					if(fromHistory){
						recordSearch(findTextExtra, pageTitle, ElBookView.this.url, openMode);
					}
					
					// The mode is switched (1002 to 0, 2002 to 1) so later pages close the find
					// panel and skip this block. Menu visibility then follows the new value.
					if(openMode == 1002){
						openMode = 0;
					} else {
						openMode = 1;
					}
			    }
			}
			
			@SuppressLint("NewApi")
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle("Loading...");
				}
				
					progressBar.setVisibility(View.VISIBLE);
					pageLoaded = false;
					resourceUrls.clear();
					resourceNames.clear();
				
				// During the first load in modes 1002 and 2002 the panel is left alone, so the
				// delayed search opening is not undone.
				if(openMode != 1002 && openMode != 2002){
					hideFindPanel();
					}
				super.onPageStarted(view, url, favicon);
				
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    // Returning false lets the WebView load the link itself. Only the shared state is
			    // reset here.
			    pageLoaded = false;
			    resourceUrls.clear();
			    resourceNames.clear();
				return false;
			}
		});
		webView.setPictureListener(new PictureListener());
		webView.setWebChromeClient(new ProgressChromeClient());
		if (openMode == 0 || openMode == 1002) { // открываем сайт (онлайн)
			bookLocation = 0;
			int indexE = url.lastIndexOf(".");
			String ext = indexE != -1 ? url.substring(indexE) : "";
			boolean isPDF =ext.toLowerCase().equals(".pdf");
			// When state is being restored, no URL is loaded; onRestoreInstanceState puts back the
			// saved WebView history instead.
			if (savedInstanceState == null){
				try {			      
			    	if (isPDF) {
			    		webView.loadUrl(url);
			    	} else {
			    		// Non-PDF paths are relative to a server base read from the
			    		// "handbook.server" system property, with a built-in default.
			    		webView.loadUrl(System.getProperty("handbook.server", "http://www.handbook.example") + "/handbook/" + url);
			    	} 
			     } catch (Exception e) {
			       }
			}
		} else if (openMode == 1 || openMode == 1001) { // открываем сохраненный файл в папке
			// Saved books are opened from HandBook/<book>/index.html under the data root.
			bookLocation = 1;
			File indexFile = new File(MyApplication.getDataRoot()
					+ "/MobileElectrician/HandBook/" + bookName + "/index.html");
			if (savedInstanceState == null)
				webView.loadUrl(Uri.fromFile(indexFile).toString());
		} else if (openMode == 2 ) {
			bookLocation = 0;
			if (savedInstanceState == null)
				webView.loadUrl(bookName);
		} else if (openMode == 3 ) {
			bookLocation = 1;
			if (savedInstanceState == null)
				webView.loadUrl(bookName);
		} else if (openMode == 2002 || openMode == 3002 ) {
			bookLocation = 1;
			// In modes 2002 and 3002 the "url_link" extra is a local file path, not a web address.
			File file = new File(url);
			if(savedInstanceState == null){
				webView.loadUrl(Uri.fromFile(file).toString());
	      } 
		}

		findPanel = (LinearLayout) findViewById(R.id.find_layout);

		ImageView clicksNext = (ImageView)findViewById(R.id.find_next);
		clicksNext.setOnClickListener(findClickListener);
		ImageView clicksPrew = (ImageView)findViewById(R.id.find_prew);
		clicksPrew.setOnClickListener(findClickListener);
		   
		findText = (FindPage)findViewById(R.id.find_text);
	    findText.addTextChangedListener(this);
	}

	/**
	 * Shared by the next and previous arrows; the view id picks the scroll direction. The keyboard
	 * is hidden after either tap.
	 */
	private View.OnClickListener findClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            if(v.getId() == R.id.find_next){
            	jsBridge.scrollDown(findText.getText().toString());
            } else if(v.getId() == R.id.find_prew){
            	jsBridge.scrollUp(findText.getText().toString());
            }
			configureGrid();
		}
	};

		private void openBookmark(String url) {
		// Passes the current URL, title and bookLocation to ElBookmark.
		Intent mIntent = new Intent();
		mIntent.putExtra("urladdr", url);
		mIntent.putExtra("ptitle", pageTitle);
		mIntent.putExtra("location", bookLocation);
		mIntent.setClass(this, ElBookmark.class);
		
		startActivity(mIntent);
	}
	private void showSaveDialog() {
		// Does nothing until the current page has finished loading, because the title and resource
		// lists are not final before that.
		if (pageLoaded) {
			configureGrid();

			if(checkStorage()){
			LayoutInflater factory = LayoutInflater.from(this);
			final View dialogInputView = factory.inflate(R.layout.hand_save_name,
					null);
			nameInput = (EditText) dialogInputView
					.findViewById(R.id.hand_f_fname);
			nameInput.setText(pageTitle);
			nameInput.setSelection(0, nameInput.getText().length());
			nameInput.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// Keeps the positive button enabled only while the name field is not empty, so
					// an empty name can never be confirmed.
					if ((!"".equals(s.toString()))){   
						((android.support.v7.app.AlertDialog) saveDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					} else {
						((android.support.v7.app.AlertDialog) saveDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			
			saveDialog = new android.support.v7.app.AlertDialog.Builder(ElBookView.this)
					.setView(dialogInputView)
					.setTitle(R.string.hand_title_save)
                    .setMessage(R.string.dlg_name).
					setPositiveButton(R.string.yes_ap,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									// Any exception from saving is swallowed, and the dialog
									// closes either way.
									String fileName = sanitizeFileName(nameInput.getText().toString());

									try {
										saveBookFile(currentUrl, fileName);			

										confirmClear();
									} catch (Exception e) {
									}

								}
							})
					.setNegativeButton(R.string.no_ap,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.cancel();
									confirmClear();

								}
							}).create();
			saveDialog.show();

			saveDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			}
		}
	}

	private void startSaveService(String url, String fileName) {
		// The service receives the page URL, the target name, the two parallel resource lists and
		// the handbook root folder.
		saveIntent.putExtra("furl", url);
		saveIntent.putExtra("fname", fileName);
		saveIntent.putStringArrayListExtra("urlAdress", resourceUrls);
		saveIntent.putStringArrayListExtra("resname", resourceNames);
		saveIntent.putExtra("ziploc", handbookDir);		
		startService(saveIntent);
	}

	private void ensureDirectory(String path) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
	}

	private void saveBookFile(String url, String fileName) {
		// Ensures the shared folder named by R.string.hand_other_name exists before checking for a
		// book with the same name inside it.
		String name = handbookDir + "/"
					+ getResources().getString(R.string.hand_other_name);
		ensureDirectory(name);
		File file = new File(handbookDir + getResources().getString(R.string.hand_other_name)
				+ "/" + fileName + "/index.html");
		// An existing index.html means a book with this name is already saved. Confirming
		// overwrites it through the service; declining reopens the name dialog.
		if (file.exists()) {
			
			existsDialog = new android.support.v7.app.AlertDialog.Builder(ElBookView.this)
							.setTitle(getResources().getString(R.string.dlg_file_exists))
							.setMessage(getResources().getString(R.string.dlg_file_replace))
							.setPositiveButton(R.string.yes_ap,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											startSaveService(url, fileName);
											try {
												// Rewrites list.xml after the save has been started;
												// IO errors are ignored.
												getScreenWidth();
											} catch (Exception e) {
												
											}
										}
									})
							.setNegativeButton(R.string.no_ap,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {

											dialog.cancel();
											saveDialog.show();

										}
									}).create();
			
			existsDialog.show();

		} else {
			startSaveService(url, fileName);
			try {
				getScreenWidth();
			} catch (Exception e) {
				
			}
		}

	}


	private void recordSearch(String title, String finded, String url, int index){
		// The database is a local variable, so a new HistoryDatabase is opened and closed on every
		// call.
		HistoryDatabase dataBase = null;
		if (dataBase == null || !dataBase.isOpen()) {
			dataBase = new HistoryDatabase(ElBookView.this);
		}
		
		long pos = dataBase.getLastPosition();
		
		Calendar c = Calendar.getInstance();

		DateFormat df = DateFormat.getDateTimeInstance();

		String formattedDate = df.format(c.getTime());
		
		// The entry gets the next position, the current date and time in the default locale
		// format, and the mode as text. The first two strings are stored in the order the caller
		// passes them.
		HistoryItem dataAdd = new HistoryItem(pos, title, finded, url, formattedDate, String.valueOf(index));
		dataBase.addEntry(dataAdd);

		dataBase.close();

	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first closes an open find panel, then steps back in WebView history. Only when
		// neither applies does it fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && findPanel.getVisibility() == View.VISIBLE) {
			hideFindPanel();
		    return true;
        }
		
		Animation animationBefore = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_xide);

		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.stopLoading();
			webView.startAnimation(animationBefore);
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.web_menu, menu);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_save:
			showSaveDialog();
			break;
		case R.id.action_bookmark:
			openBookmark(currentUrl);
			break;
		case R.id.action_screenshots:
			saveScreenshot();
			break;
		case R.id.action_find:
			if (findPanel.getVisibility() == View.VISIBLE) {
				hideFindPanel();
			} else {
				findPanel.setVisibility(View.VISIBLE);
				findText.requestFocus();

				showKeyboard();
			}
			break;
			// After finishing, control falls through to default, which only breaks, and then
			// reaches the super call.
			case android.R.id.home:
				webView.stopLoading();
				configureGrid();
				finish();
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Sets the window to keep the soft keyboard hidden after the save dialog closes.
	 */
	void confirmClear() {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	void configureGrid() {
		// Hides the keyboard attached to the find field's window.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findText.getWindowToken(), 0);
	}

	void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Animation animationBefore = AnimationUtils.loadAnimation(getBaseContext(), R.anim.right_xide);
			Animation animationAfter = AnimationUtils.loadAnimation(getBaseContext(), R.anim.left_hide);

			// The content height times the scale gives the rendered page height in pixels, which
			// is compared against scroll position plus view height.
			int WVcontentHeight = webView.getContentHeight();
			float WVcontentHeightScl = webView.getScale();

			int WebViewSize = (int) Math.floor(WVcontentHeight
					* WVcontentHeightScl);

			int WebViewClientHeight = webView.getMeasuredHeight();

			int WebViewPlusScrollY = WebViewClientHeight
					+ webView.getScrollY();
		    // Null events or multi-touch gestures such as pinch zoom are never treated as swipes.
		    if (e1 == null || e2 == null)
		            return false;
		    if(e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
		            return false;
		    else {
				try {		
					if(isSwipeLeft(e1, e2, velocityX)){     
						// Navigation is skipped while a page is still loading, but stopLoading
						// still runs.
						if (webView.canGoForward()) {
							webView.stopLoading();
							if(pageLoaded){
								webView.startAnimation(animationAfter);
								webView.goForward();
							}
						}
					}  else if(isSwipeRight(e1, e2, velocityX)){     
						if (webView.canGoBack()) {
							webView.stopLoading();
							if(pageLoaded){
								webView.startAnimation(animationBefore);
								webView.goBack();
							}
						}
					}  else {
						// An upward fling of over 80 px at over 600 px/s shows the action bar, but
						// only with more than 300 px of page left below. A downward fling with the
						// same thresholds hides it.
						if (e1.getY() - e2.getY() > 80.0f
								&& Math.abs(velocityY) > 600.0f && WebViewSize - WebViewPlusScrollY > 300) {
								showActionBar();
						} else if (e2.getY() - e1.getY() > 80.0f
								&& Math.abs(velocityY) > 600.0f) {
							hideActionBar();
						} 

						// at the top or the bottom of the page
						if (webView.getScrollY() + WebViewClientHeight + 10 >= WebViewSize || webView.getScrollY() <= 0){
						    		hideActionBar();
						}
					}

					}
					catch (Exception e) {
						// nothing
					}
		    	}
			return false;
		}
	}
	
	 private boolean isSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX){
         // A left swipe counts only when the page cannot scroll further right. The finger must
         // move over 100 px left at over 300 px/s, with under 50 px of vertical drift.
         if(Build.VERSION.SDK_INT < 14 || !webView.canScrollHorizontally(2)){
                 if(e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 300){
                         //test if left of starting point
                         if(e2.getY() > e1.getY() && e2.getY() - e1.getY() < 50){
                                 //test if vertical change is small enough
                                 //e2 is below e1, and the change is less than 50px
                                 return true;
                         }else if(e1.getY() > e2.getY() && e1.getY() - e2.getY() < 50){
                                 //e2 is above e1, and the change is less than 50px
                                 return true;
                         }
                 }
         }
         return false;
 }
 private boolean isSwipeRight(MotionEvent e1, MotionEvent e2, float velocityX){
         // Mirror of isSwipeLeft: the page must not be able to scroll left, and the finger must
         // move over 100 px to the right.
         if(Build.VERSION.SDK_INT < 14 || !webView.canScrollHorizontally(-2)){
                 if(e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 300){
                         //test if right of starting point
                         if(e2.getY() > e1.getY() && e2.getY() - e1.getY() < 50){
                                 //test if vertical change is small enough
                                 //e2 is below e1, and the change is less than 50px
                                 return true;
                         }else if(e1.getY() > e2.getY() && e1.getY() - e2.getY() < 50){
                                 //e2 is above e1, and the change is less than 50px
                                 return true;
                         }
                 }
         }
         return false;
 }

	/**
	 * Overwrites list.xml in the shared folder with a single book_file element whose name
	 * attribute is the hand_other_name string. Serializer errors are swallowed, but errors opening
	 * the stream reach the caller.
	 */
	public void getScreenWidth() throws IOException {

		String name = getResources().getString(R.string.hand_other_name);
		File file = new File(handbookDir
				+ name + "/list.xml");
		try {
			file.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream outputStream = new FileOutputStream(file);
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(outputStream, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			serializer.startTag(null, "hand_book");

			serializer.startTag(null, "book_file");
			serializer.attribute(null, "name", name);
			serializer.endTag(null, "book_file");

			serializer.endTag(null, "hand_book");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
		}
		// The stream is flushed and closed even when serialization failed part way.
		outputStream.flush();
		outputStream.close();

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every edit to the find field reruns the search on a loaded page, so highlights follow
		// the text as it is typed.
		if (pageLoaded) {
			jsBridge.Search(findText.getText().toString());
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView's back and forward list so it can be restored after recreation.
		webView.saveState(outState);
	}
	
	  @Override
	  protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    webView.restoreState(savedInstanceState);
	  }
	  
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Items are hidden by position, so this depends on the item order in R.menu.web_menu. Mode
		// 1001 hides items 0 and 1, and modes 1, 3, 2002 and 3002 hide item 1.
		if (openMode == 1001) {
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(false);
		} else if (openMode == 1 || openMode == 3 || openMode == 2002 || openMode == 3002) {
			menu.getItem(1).setVisible(false);
		}
		
		if(Build.VERSION.SDK_INT < 19){
			menu.getItem(4).setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		// Both dialogs are dismissed so neither window stays attached after the activity is
		// destroyed.
		if(saveDialog != null){
			saveDialog.cancel();
			saveDialog.dismiss();
		}
		if(existsDialog != null){
			existsDialog.cancel();
			existsDialog.dismiss();
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void setBackButtonVisible(boolean visible){
		if(visible){
			backButton.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so a hidden arrow takes up no space in the toolbar.
			backButton.setVisibility(View.GONE);
		}
	}
	
	private void setForwardButtonVisible(boolean visible){
		if(visible){
			forwardButton.setVisibility(View.VISIBLE);
		} else {
			forwardButton.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Wraps calls to the page functions start, clearHilite, scrollDown and scrollUp. Each one is
	 * ignored until the page has finished loading.
	 */
	public class JsBridge {

		// Keeps the text inside a single-quoted JavaScript string literal
		private String escapeJs(String text){
			if(text == null){
				return null;
			}
			// Backslashes are doubled first, so the escapes added afterwards are not escaped
			// again: it's becomes it\'s.
			return text.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\n", "\\n").replace("\r", "\\r");
		}

		@JavascriptInterface
		void Search(String text){
			if(pageLoaded){
				// The search text is escaped so quotes or line breaks cannot end the string
				// literal early.
				webView.loadUrl("javascript:start('" + escapeJs(text) + "')");
			}
		}
		
		@JavascriptInterface
		void clearHilite(){
			if(pageLoaded){
				webView.loadUrl("javascript:clearHilite()");
			}
		}
		
		@JavascriptInterface
		void scrollDown(String html){
			if(pageLoaded){
				webView.loadUrl("javascript:scrollDown('" + escapeJs(html) + "')");
			}
		}
		
		@JavascriptInterface
		void scrollUp(String html){
			if(pageLoaded){
				webView.loadUrl("javascript:scrollUp('" + escapeJs(html) + "')");
			}
		}
		
	}
	
}
