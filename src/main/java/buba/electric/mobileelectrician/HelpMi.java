/*
 * Shows help text in a WebView by reading raw text resources and wrapping them in an HTML page
 * with a shared stylesheet resource. onCreate reads the "Number" extra. Any nonzero number selects
 * the single resource help<N>, while 0 makes loadHelpPage join every page from help1 to help31 in
 * order. A progress dialog is opened through showDialog(0) before loading, and onDestroy tears
 * down the ad view before the activity is destroyed.
 */
package buba.electric.mobileelectrician;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.ads.d_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressWarnings("deprecation")
public class HelpMi extends Activity {
	WebView webView;
	ProgressDialog progressDialog;
	
	String resourcePrefix = "help";
	private int pageNumber = 0;
	com.google.ads.h adView;
	
	/**
	 * Reads the resource line by line and appends a newline after each line, so a last line
	 * without one still gets one. It stops at end of stream or on the first read error and returns
	 * whatever was read so far.
	 */
	public static String loadRawResource(Context ctx, int resource) {
		InputStream inputStream = ctx.getResources().openRawResource(resource);
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8 * 1024);
		StringBuilder text = new StringBuilder();
		boolean outOfInput = false;
            do {
                String line = null;
                try {
                    line = bufferedReader.readLine();
                } catch (IOException e)
                {
                    outOfInput = true;
                }
                if (line == null)
                    outOfInput = true;
                else {
                    text.append(line);
                    text.append('\n');
                }
            } while (!outOfInput);
		try {
			bufferedReader.close();
		} catch (IOException e) {
		}
		return text.toString();
	}
	
	private void setupAdView() {
		adView = new com.google.ads.h(this, com.google.ads.g.b, "YOUR_AD_UNIT_ID");
	    ((FrameLayout) findViewById(R.id.layout_admob)).addView(adView);
	    adView.a(new d_2());
	}

	private void loadHelpPage(String css)
	{
		String html = "", prefix = "help";
		// The range is fixed: help1 through help31 are concatenated with nothing between them
		// except each resource's trailing newlines.
		for (int i = 1; i < 32; i++) {
			html += loadRawResource(getBaseContext(), this.getResources().getIdentifier(prefix+String.valueOf(i), "raw", "buba.electric.mobileelectrician"));
		}
		
		// The stylesheet text is placed right after the XML declaration and before the <html> tag.
		html = "<?xml version='1.0' encoding='UTF-8'?>" + css + "<html><body>" + html + "</body></html>";
		webView.loadDataWithBaseURL("x-data://base", html, "text/html", "UTF-8", null);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.help_activity);
		setupAdView();
		Context mContext = this.getBaseContext();

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setBuiltInZoomControls(true); 
		// Id 0 goes to onCreateDialog, which builds the cancelable, indeterminate progress dialog.
		showDialog(0);
		webView.setBackgroundColor(Color.BLACK);
		webView.setWebChromeClient(new HelpWebChromeClient(this));
		// getExtras() must be non-null, so every caller has to pass the "Number" extra; a value of
		// 0 shows all pages.
		pageNumber = getIntent().getExtras().getInt("Number");
		
		String css = loadRawResource(mContext, this.getResources().getIdentifier("styles", "raw", "buba.electric.mobileelectrician"));
				
		if (pageNumber == 0)
			loadHelpPage(css);
		else {
			String html = loadRawResource(mContext, this.getResources().getIdentifier(resourcePrefix+String.valueOf(pageNumber), "raw", "buba.electric.mobileelectrician"));
			html = "<?xml version='1.0' encoding='UTF-8'?>" + css + "<html><body>" + html + "</body></html>";
			webView.loadDataWithBaseURL("x-data://base", html, "text/html", "UTF-8", null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
 	   progressDialog = new ProgressDialog(this);
	   progressDialog.setMessage("Please wait while loading...");
	   progressDialog.setIndeterminate(true);
	   progressDialog.setCancelable(true);

	   return progressDialog;
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
		      adView.removeAllViews();
		      adView.a();
		    }
	    super.onDestroy();
	}  
}
