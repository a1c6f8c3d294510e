/*
 * Lists the select_pye entries. Positions 0 to 2 open DeltaPye, VCapacitor and
 * DeltaPyeTransformator, each with the tapped row's text as the "Menu" extra and its own MainStart
 * request code. On each resume, the MainStart ad view is added to bannerFragment.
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

public class SelectPye extends Activity {
	StringRowAdapter adapter;
	private h adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		String[] temp = this.getResources().getStringArray(R.array.select_pye);

	    adapter = new StringRowAdapter(this, R.layout.sublist_row, temp);
	    
        ListView lv = (ListView)findViewById(R.id.list);
	       lv.setAdapter(adapter);
	       
	    lv.setOnItemClickListener(new OnItemClickListener(){
                  public void onItemClick(AdapterView parent, View v,
			    		int position, long id){
              		// The switch order must match the select_pye array order; rows past index 2
              		// match no case and are ignored.
              		switch (position) {
					case 0:
						Intent intent0 = new Intent(SelectPye.this, DeltaPye.class);
				      // The row view must be a TextView for this cast; its displayed label is what
				      // the target receives.
				      intent0.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent0, MainStart.DELTAPYE_VIEW);
						break;
					case 1:
						Intent intent1 = new Intent(SelectPye.this, VCapacitor.class);
				      intent1.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent1, MainStart.VCAPACITOR_VIEW);
						break;
					case 2:
						Intent intent2 = new Intent(SelectPye.this, DeltaPyeTransformator.class);
				      intent2.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent2, MainStart.DELTAPYETRANSFORMATOR_VIEW);
						break;
					}
             }
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If fetching the ad view or attaching it throws, the exception is caught and the
			// screen stays usable without the banner.
			adView=MainStart.getAdView();
			  FrameLayout layout = (FrameLayout)findViewById(R.id.bannerFragment);	  
			  // Add the adView to it
			  layout.addView(adView, adView.getLayoutParams());
		} catch (Exception ex) {
		}
	}
}
