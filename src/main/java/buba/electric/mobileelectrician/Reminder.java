/*
 * Shows a fixed list of reminder strings from resources and places an ad view in a frame of the
 * same layout. onCreate sets the layout first so that both the ad frame and the list can be found;
 * onDestroy clears and releases the ad view before the base teardown runs.
 */
package buba.electric.mobileelectrician;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.ads.d_2;
import com.google.ads.g;
import com.google.ads.h;

import buba.electric.mobileelectrician.general.StringRowAdapter;

public class Reminder extends Activity  {
	
	StringRowAdapter adapter;
	private h adView;
	
    //Creating Google Admob
    private void setupAdView() {
    	// Create an ad.
        adView = new h(this, g.b,
        		"YOUR_ADMOB_PUBLISHER_ID");
        // This lookup needs setContentView to have run already, because findViewById finds
        // layout_admob only once rem_list is the content view.
        FrameLayout layout = (FrameLayout)findViewById(R.id.layout_admob);    
        // Add the adView to it
        layout.addView(adView);
        // Initiate a generic request to load it with an ad
        adView.a(new d_2());
       }
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rem_list);

		setupAdView();
		
		String[] temp = this.getResources().getStringArray(R.array.reminder_text);
		adapter = new StringRowAdapter(this, R.layout.sublist_row, temp);
		
		ListView rem=(ListView)findViewById(R.id.listrem);
	       rem.setAdapter(adapter);
		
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
