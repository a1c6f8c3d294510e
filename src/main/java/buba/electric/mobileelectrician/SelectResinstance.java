/*
 * Lists the resistance_select entries and opens the Resistance activity for either row. Row 0 and
 * row 1 differ only in the "Name" string passed, resistance0_select or resistance1_select, and
 * both use FULL_RESISTANCE_VIEW. On each resume, the MainStart ad view is added to bannerFragment.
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

import com.google.ads.h;

import buba.electric.mobileelectrician.general.StringRowAdapter;

public class SelectResinstance extends Activity {
	StringRowAdapter adapter;
	private h adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		
		String[] temp = this.getResources().getStringArray(R.array.resistance_select);

	    adapter = new StringRowAdapter(this, R.layout.sublist_row, temp);
	    
        ListView lv = (ListView)findViewById(R.id.list);
	       lv.setAdapter(adapter);
	       
	    lv.setOnItemClickListener(new OnItemClickListener(){
                  public void onItemClick(AdapterView parent, View v,
			    		int position, long id){
              		// Both cases start the same activity, so only the Name extra lets Resistance
              		// tell the two choices apart; further rows do nothing.
              		switch (position) {
					case 0:
		               Intent intent0 = new Intent(SelectResinstance.this, Resistance.class);
		               intent0.putExtra("Name", (String) getResources().getString(R.string.resistance0_select));
					   startActivityForResult (intent0, MainStart.FULL_RESISTANCE_VIEW);
						break;
					case 1:
		               Intent intent1 = new Intent(SelectResinstance.this, Resistance.class);
		               intent1.putExtra("Name", (String) getResources().getString(R.string.resistance1_select));
					   startActivityForResult (intent1, MainStart.FULL_RESISTANCE_VIEW);
						break;
					}
             }
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Any exception from fetching or adding the shared ad view is caught, and the screen
			// shows without it.
			adView=MainStart.getAdView();
			  FrameLayout layout = (FrameLayout)findViewById(R.id.bannerFragment);	  
			  // Add the adView to it
			  layout.addView(adView, adView.getLayoutParams());
		} catch (Exception ex) {
		}
	}
}
