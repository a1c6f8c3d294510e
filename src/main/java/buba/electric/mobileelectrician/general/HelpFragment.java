/*
 * Displays a help page in a web view. The page is built from two raw text resources: a stylesheet
 * chosen by the theme preference, and a content file named by the "name" argument, wrapped
 * together into one HTML document. On layouts without three panes, a gesture listener attached to
 * the web view hides the activity's support action bar on upward scrolls and shows it again on
 * fast downward flings or at either end of the page. On three-pane layouts a close bar is shown
 * instead, and it triggers back navigation. When the "history" argument is true, the search text
 * and content name are written to the history database while the view is created, and printHelp
 * can later send the loaded page to the print service.
 */
package buba.electric.mobileelectrician.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.handbook.ObservableWebView;
import buba.electric.mobileelectrician.search.HistoryDatabase;
import buba.electric.mobileelectrician.search.HistoryItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HelpFragment extends Fragment {

	/**
	 * Both handlers read the web view's current geometry and only toggle the action bar; they
	 * return false, so the gesture is reported as not consumed.
	 */
	private class HelpGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			  	
			if(!hasThreePanes){
				// Content height times scale gives the page height in screen pixels. It is
				// compared with scrollY plus the view height, which is the bottom edge of what is
				// visible.
				final int scaledWebviewHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
			    final int webViewHeight = webView.getMeasuredHeight();
			    final int webViewAbsoluteVisiblePosition = webView.getScrollY() + webViewHeight;	
			    	
			    if((e1 != null) && (e2 != null)){
			    	try{
						// A finger moving up by more than 10 px hides the bar, but only while more
						// than 300 px of page remain below the visible bottom. For a 2000 px page
						// with the visible bottom at 1600, 400 > 300 hides it; at 1800 the bar is
						// left alone.
						if((e1.getY() - e2.getY()) > 10){
							if((scaledWebviewHeight - webViewAbsoluteVisiblePosition) > 300){
								hideActionBar();
							}
						}																														
			    	}catch(Exception e){}
			    }
			}
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(!hasThreePanes){
				final int scaledWebviewHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
			    final int webViewHeight = webView.getMeasuredHeight();
			    final int webViewAbsoluteVisiblePosition = webView.getScrollY() + webViewHeight;	
			    	
			    // Events with more than one pointer, such as pinch zooms, are ignored so that
			    // zooming never toggles the bar.
			    if((e1 != null) && (e2 != null) && (e1.getPointerCount() <= 1) && (e2.getPointerCount() <= 1)){
			    		    			
			    	try{
						// A downward drag longer than 80 px shows the bar only if the vertical
						// speed exceeds 600 px/s; slow drags do not.
						if((e2.getY() - e1.getY()) > 80){
					    	if(Math.abs(velocityY) > 600) showActionBar();
						}
					    	
						// The bar is also shown whenever the visible bottom is within 10 px of the
						// page end or the view is scrolled to the top, so it never stays hidden at
						// either edge.
						if((webViewAbsoluteVisiblePosition+10 >= scaledWebviewHeight) || (webView.getScrollY() <= 0)){
							showActionBar();
						}
																											
			    	}catch(Exception e){}
			    }
			}
			return false;
		}
	}
	
	/**
	 * Reads the whole raw resource line by line and ends every line with '\n', so the text always
	 * ends with a newline. An IOException returns an empty string and drops any text already read,
	 * and the reader is closed in the finally block either way.
	 */
	public static String readRawResource(Context ctx, int resId)
	{
		InputStream inputStream = ctx.getResources().openRawResource(
				resId);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader, 8192);
		String line;
		StringBuilder text = new StringBuilder();

		try {
			while (( line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return "";
		} finally {
			try {
				buffreader.close();
			} catch (IOException e) {
			}
		}
		return text.toString();
	}
	
	private ObservableWebView webView;
	/**
	 * Set from the has_three_panes boolean resource; it decides whether gestures toggle the action
	 * bar and whether the close bar is visible.
	 */
	private boolean hasThreePanes = false;
	private boolean showHistory = false;
	private String findText = "";

	/**
	 * Creates a database helper for this one entry, takes getLastPosition as the new item's id,
	 * stamps the current date and time in the default locale format, and closes the database after
	 * adding the entry.
	 */
	private void saveHistory(String str, String title, String html, int pos) {
		HistoryDatabase db = null;
		
		if((db == null) || (!db.isOpen())){
			db = new HistoryDatabase(getActivity());
		}
		
		long id = db.getLastPosition();
		
		String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
		db.addEntry(new HistoryItem(id, str, title, html, currentDateTimeString, String.valueOf(pos)));
		
		db.close();
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.help_mi, container, false);
		
		Resources resources = getResources();
		
		// The resource value can differ per configuration, so the pane mode is read again each
		// time the view is created.
		if(resources.getBoolean(R.bool.has_three_panes)) 
			hasThreePanes = true;
		
		// The preference "th_dark" selects the "darkstyle" raw stylesheet; any other value,
		// including the "th_white" default, selects "lightstyle".
		String ThemeName = PreferenceManager
				.getDefaultSharedPreferences(getActivity())
				.getString("themes_preference", "th_white");
		
		String styleIdName;
		
		Context context = getActivity().getBaseContext();
		
		webView = (ObservableWebView) v.findViewById(R.id.webview);	          		                	
		webView.setGestureDetector(new GestureDetector(context, new HelpGestureListener()));
		webView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays enabled, but the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.setVerticalScrollBarEnabled(false);
            
		if(ThemeName.equals("th_dark")){
			webView.setBackgroundColor(Color.parseColor("#2a2b30"));
			styleIdName = "darkstyle";
        } else {
        	webView.setBackgroundColor(Color.parseColor("#ffffff"));
        	styleIdName = "lightstyle";
        }	

		Bundle args = getArguments();
		
		if(args != null) {
			showHistory = args.getBoolean("history");
			// Arguments are read before the content name below, because findText is later stored
			// in the history entry.
			findText = args.getString("find_text");
		}
		
		// The "name" argument is a raw resource name, resolved to an id with getIdentifier in the
		// app package.
		String contentStringId = args.getString("name");
		
		String lightStyle = readRawResource(context, 
				resources.getIdentifier(styleIdName, "raw", "buba.electric.mobileelectrician"));
		
		String actual = readRawResource(context, 
				resources.getIdentifier(contentStringId, "raw", "buba.electric.mobileelectrician"));
		
		// Only an Arabic system language adds a dir = rtl attribute to the body tag; every other
		// language leaves the body without one.
		String currentLocale = Locale.getDefault().getLanguage();
		String direction = "";
		
		switch(currentLocale){
			case "ar":
				direction = "dir = rtl";
				break;
			default:
				direction = "";
				break;
		}		
		
		// The stylesheet text is placed ahead of the html element, and the content resource is
		// inserted unchanged as the body.
		String wrap = "<?xml version='1.0' encoding='UTF-8'?>" +
        		"<style type='text/css'>" + lightStyle + "</style>" +
        		"<html><body " + direction + ">" + actual + "</body></html>";
        	
		// The data is loaded with a custom base URL, so no file or network origin is involved, and
		// with no history URL.
		webView.loadDataWithBaseURL("x-data://base", wrap, "text/html", "UTF-8", null);
		
		LinearLayout helpPosterClose = (LinearLayout) v.findViewById(R.id.help_bback);
            
		// The close bar is hidden unless the layout has three panes, where the action bar gestures
		// are switched off.
		if(!hasThreePanes) 
			helpPosterClose.setVisibility(View.GONE);
		
		ImageView closeButton = (ImageView) v.findViewById(R.id.button_close);
        		
		View.OnClickListener myhandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		};
      
		closeButton.setOnClickListener(myhandler);
		
		if(showHistory) {
			// The entry stores the help menu title, with the content resource name as its html
			// field and a fixed position of 5000.
			saveHistory(findText, getResources().getString(R.string.menu_help), contentStringId, 5000);
		}

		return v;

	}
	
	void showActionBar() {
    	// Checking isShowing first avoids calling show or hide when the bar is already in the
    	// wanted state.
    	if(!((AppCompatActivity)getActivity()).getSupportActionBar().isShowing())
    		((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

    void hideActionBar() {
    	if(((AppCompatActivity)getActivity()).getSupportActionBar().isShowing())
    		((AppCompatActivity)getActivity()).getSupportActionBar().hide();
    }
    
    /**
     * Does nothing below KitKat. From API 21 it uses the adapter overload that takes a job name;
     * both paths submit a job named "Help" with default print attributes.
     */
    public void printHelp(Context context){
    	PrintManager printManager = (PrintManager) context.getSystemService(android.content.Context.PRINT_SERVICE);
    	
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
    		if (android.os.Build.VERSION.SDK_INT >= 21){
    			printManager.print("Help", webView.createPrintDocumentAdapter("Help"), null);
    		} else {
    			printManager.print("Help", webView.createPrintDocumentAdapter(), null);
    		}
    	}
    }
    
    @Override
	public void onDestroyView()
	{
    	// Zoom controls are switched off and the view hidden before the superclass destroys the
    	// view hierarchy.
    	webView.getSettings().setBuiltInZoomControls(false);
    	webView.setVisibility(View.GONE);
		super.onDestroyView();
	}

}
