/*
 * Sets up the about screen. It loads its layout, titles the window with the app name plus a fixed
 * version suffix, and wires the buttons: back gets its own listener bound to this activity, while
 * mail, site and rating share one listener.
 */
package buba.electric.mobileelectrician;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class About extends Activity {

	private Button backButton;
	Button mailButton; //mail button
	Button siteButton; //www button
	Button ratingButton; //rating button
	boolean dirty = false; //brudny test
	
	/**
	 * Created once with the activity when its fields are initialised, so the three contact buttons
	 * hold the same listener instance rather than one each.
	 */
	private View.OnClickListener clickListener = new MailClickListener(this);
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.about);
	    setTitle(getResources().getString(R.string.app_name) + " V 1.8");
	    backButton = (Button)findViewById(R.id.button_back);
	    backButton.setOnClickListener(new BackClickListener(this));
	    //mail button
	    mailButton = (Button) findViewById(R.id.contact_mail);
	    mailButton.setOnClickListener(clickListener);
	    //www button
	    siteButton = (Button) findViewById(R.id.contact_site);
	    siteButton.setOnClickListener(clickListener);
	    //rating button
	    ratingButton = (Button) findViewById(R.id.contact_rating);
	    ratingButton.setOnClickListener(clickListener);
	}
}
