/*
 * Runs a domino game written as a local HTML page inside a WebView, with JavaScript enabled and a
 * JsBridge object exposed to the page under the name Android. The new-game button calls the page's
 * initGame function through a javascript: URL. The exit button and the back key both end the
 * activity through closeActivity, and the options menu offers a help dialog.
 */
package buba.electric.mobileelectrician;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class Domino extends Activity   {
	Button newGameButton;
	Button exitButton;
	WebView webView;
	TextView yesText;
	JsBridge jsBridge;
	
	final void closeActivity () {
       	finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.domino);


	    newGameButton=(Button)findViewById(R.id.bt_new_game);
	    exitButton=(Button)findViewById(R.id.bt_game_exit);
	    yesText=(TextView)findViewById(R.id.textdominoyes);
	    webView=(WebView)findViewById(R.id.wv1);
	    WebSettings webSettings = webView.getSettings();
	    jsBridge=new JsBridge(this);
	    webSettings.setJavaScriptEnabled(true);
	    // Registered before the page is loaded, because an added interface is visible only to
	    // pages loaded after it.
	    webView.addJavascriptInterface(jsBridge, "Android");
	    
	    webView.loadUrl("file:///android_asset/domino/index.html");
	    newGameButton.setOnClickListener( v-> {
	    		webView.loadUrl("javascript:initGame()");
	    });
   
	    exitButton.setOnClickListener( v-> {
				closeActivity();					
	     });	    
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.domino_help, menu);
    	return true;
	}   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	   switch(keyCode)
	   {
	   // Back is consumed here: the yes text is hidden, the activity finishes, and returning true
	   // stops default handling; other keys go to the base class.
	   case KeyEvent.KEYCODE_BACK:
		   yesText.setVisibility(View.INVISIBLE);
		   closeActivity();
		   return true;		
	   } 
	    return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result=true;
		switch (item.getItemId()) {
		case R.id.help_domino:
			// The help dialog's single button has an empty listener, so pressing it only dismisses
			// the dialog.
			AlertDialog result_dlg=new AlertDialog.Builder(this)
					 .setTitle(getResources().getString(R.string.domino_label))
					 .setMessage(getResources().getString(R.string.dlg_domino_help))
					  .setNegativeButton(R.string.yes_ap, new  DialogInterface.OnClickListener() {
						  public void onClick (DialogInterface dialog, int whichButton) {      
						  }    
					 })
					 .create();
			result_dlg.show();
			break;	    
		default: 
			result=super.onOptionsItemSelected(item);
		 }
		return result;  
	}	
}
