/*
 * Shows the about screen and routes its three contact buttons through one click listener to
 * openItem, which picks an action by position. Position 0 hands a mailto address to any app that
 * answers ACTION_SENDTO. Positions 1 and 2 need a network connection and open the same
 * search-package activity, told apart only by the "who" extra.
 */
package buba.electric.mobileelectrician;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.search.FindGoogle;

public class AboutActivity extends MainBaseClass
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_about);
		Toolbar t = (Toolbar)findViewById(R.id.about_toolbar);
		setSupportActionBar(t);
		// Show the Up button in the action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(R.string.app_title));
		}
		Button bt = (Button) findViewById(R.id.about_mail);
		bt.setOnClickListener(contactClickListener);
		bt = (Button) findViewById(R.id.about_site);
		bt.setOnClickListener(contactClickListener);
		bt = (Button) this.findViewById(R.id.about_privacy);
		bt.setOnClickListener(contactClickListener);
	}

	/**
	 * All three buttons share this listener, and the view id chooses the openItem position; any
	 * other id falls through with no action.
	 */
	private android.view.View.OnClickListener contactClickListener = new android.view.View.OnClickListener()
	{
		public void onClick(View view)
		{
            switch(view.getId())
            {
                case R.id.about_mail:
                    openItem(0);
                    break;
                case R.id.about_site:
                    openItem(1);
                    break;
                case R.id.about_privacy:
                    openItem(2);
                    break;
            }
        }
	};

	void openItem(int position)
	{
		// Connectivity is read once up front for every position, though the mail branch does not
		// use it.
		boolean IsConnected = NetworkUtils.isOnline(getApplicationContext());
		switch (position)
		{
			case 0:// mail
				Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:developer@mobile.example"));
				// resolveActivity returns null when no installed app can take the intent, so the
				// user gets a message instead of an exception from startActivity.
				if (intent2.resolveActivity(getPackageManager()) != null)
				{
					startActivity(intent2);
				}
				else
				{
					showMessage("Email app not found!");
				}
				break;
			case 1:// site
				if (!IsConnected)
				{
					showMessage(getResources().getString(R.string.no_connect));
					return;
				}
				Intent intent = new Intent();
				// 10 marks the site request; the privacy branch sends 11 to the same activity
				// class.
				intent.putExtra("who", 10);
				intent.setClass(getApplicationContext(), FindGoogle.class);
				// If the activity cannot be found, the exception is caught and the tap does
				// nothing.
				try
				{
					startActivity(intent);
				}
				catch (android.content.ActivityNotFoundException e)
				{
					return;
				}
				break;
			case 2:// privacy policy
				if (!IsConnected)
				{
					showMessage(getResources().getString(R.string.no_connect));
					return;
				}
				Intent intent3 = new Intent();
				intent3.putExtra("who", 11);
				intent3.setClass(getApplicationContext(), FindGoogle.class);
				try
				{
					startActivity(intent3);
				}
				catch (android.content.ActivityNotFoundException e)
				{
					return;
				}
				break;
		}
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
		// Closes the screen when the toolbar Up button is pressed; returning true reports the
		// navigation as handled.
		finish();
		return true;
	}

}
