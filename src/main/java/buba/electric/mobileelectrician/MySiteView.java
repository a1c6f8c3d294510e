/*
 * Shows a web page in a WebView with JavaScript enabled and a title-bar progress indicator, plus
 * back, go and close buttons whose listeners receive this activity. The two setters toggle a
 * button's enabled state, colouring its text white when enabled and black when disabled. The
 * hardware back key walks the WebView's history before falling back to normal activity handling.
 */
package buba.electric.mobileelectrician;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

public class MySiteView extends Activity {
	
	final Activity activity = this;
	
	WebView webView;
	private Button backButton, goButton, closeButton;
	
	final void setBackButtonEnabled(boolean enable) {
		if (enable) {
			backButton.setEnabled(true);
			backButton.setTextColor((int)Color.WHITE);
		} else {
			backButton.setEnabled(false);
			backButton.setTextColor((int)Color.BLACK);
		}
	}
	
	final void setGoButtonEnabled(boolean enable) {
		if (enable) {
			goButton.setEnabled(true);
			goButton.setTextColor((int)Color.WHITE);
		} else {
			goButton.setEnabled(false);
			goButton.setTextColor((int)Color.BLACK);
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestFeature must run before setContentView, or the window throws; the progress bar is
		// switched on once the content is set.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.main_site);

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		
        backButton = (Button)this.findViewById(R.id.button_bback);
        backButton.setOnClickListener(new SiteBackClickListener(this));
        
        closeButton = (Button)this.findViewById(R.id.button_bclose);
        closeButton.setOnClickListener(new SiteCloseClickListener(this));
        
        goButton = (Button)this.findViewById(R.id.button_bgo);
        goButton.setOnClickListener(new SiteGoClickListener(this));

		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new SiteWebViewClient(this));
		webView.setWebChromeClient(new SiteWebChromeClient(this));
		// The bridge object is exposed to page scripts under the name "Android".
		webView.addJavascriptInterface(new AndroidJsBridge(this, this), "Android");
		webView.loadUrl("http://www.app-site.example");
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean ret = true;
	    // When the WebView has no history left, the key goes to the default activity handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		    webView.goBack();
	    } else { ret = super.onKeyDown(keyCode, event); }
	    return ret;
	}
}
