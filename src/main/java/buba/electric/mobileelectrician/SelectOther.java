/*
 * Lists the select_other entries. Position 0 opens Reminder and position 1 opens NetStats, each
 * with the tapped row's text as the "Menu" extra. On each resume, the MainStart ad view is added
 * to bannerFragment.
 */
package buba.electric.mobileelectrician;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.h;

import buba.electric.mobileelectrician.general.StringRowAdapter;

public class SelectOther extends Activity {
	StringRowAdapter adapter;
	private h adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		
		String[] temp = this.getResources().getStringArray(R.array.select_other);

	    adapter = new StringRowAdapter(this, R.layout.sublist_row, temp);
	    
        ListView lv = (ListView)findViewById(R.id.list);
	       lv.setAdapter(adapter);
	       
	    lv.setOnItemClickListener(new OnItemClickListener(){
                  public void onItemClick(AdapterView parent, View v,
			    		int position, long id){
              		// Only rows 0 and 1 are handled, so any further row in select_other does
              		// nothing when tapped.
              		switch (position) {
					case 0:
						Intent intent0 = new Intent(SelectOther.this, Reminder.class);
					       // The row view is cast to TextView, so sublist_row rows must be
					       // TextViews.
					       intent0.putExtra("Menu", ((TextView)v).getText());
					       startActivityForResult (intent0, MainStart.REMINDER_VIEW);
						break;
					case 1:
						Intent intent1 = new Intent(SelectOther.this, NetStats.class);
					       intent1.putExtra("Menu", ((TextView)v).getText());
					       startActivityForResult (intent1, MainStart.NETSTATS_VIEW);						
						break;
					}
             }
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A failure in fetching or attaching the ad view is caught, and the list still shows
			// without it.
			adView=MainStart.getAdView();
			  FrameLayout layout = (FrameLayout)findViewById(R.id.bannerFragment);	  
			  // Add the adView to it
			  layout.addView(adView, adView.getLayoutParams());
		} catch (Exception ex) {
		}
	}
}
