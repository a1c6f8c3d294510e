/*
 * Lists the smoko_who entries; tapping row 0 opens Admuveche with the ADMUVECHE_VIEW request code,
 * and every other row does nothing. On each resume, the MainStart ad view is added to
 * bannerFragment.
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

public class SelectSmoko extends Activity {
	StringRowAdapter adapter;
	private h adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		String[] temp = this.getResources().getStringArray(R.array.smoko_who);
	    adapter = new StringRowAdapter(this, R.layout.sublist_row, temp);
	    
        ListView lv = (ListView)findViewById(R.id.list);
	       lv.setAdapter(adapter);
	       
	    lv.setOnItemClickListener(new OnItemClickListener(){
                  public void onItemClick(AdapterView parent, View v,
			    		int position, long id){
              		switch (position) {
					case 0:
		               // Unlike the other list screens, this launch puts no extra on the intent.
		               Intent intent0 = new Intent(SelectSmoko.this, Admuveche.class);
					   startActivityForResult (intent0, MainStart.ADMUVECHE_VIEW);
						break;
					}
             }
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A failure in fetching or attaching the ad view is caught, and the list stays without
			// the banner.
			adView=MainStart.getAdView();
			  FrameLayout layout = (FrameLayout)findViewById(R.id.bannerFragment);	  
			  // Add the adView to it
			  layout.addView(adView, adView.getLayoutParams());
		} catch (Exception ex) {
		}
	}
}
