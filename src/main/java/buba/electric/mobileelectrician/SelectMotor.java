/*
 * Lists the select_motor entries. Positions 0 to 4 open Asynchronous, ParkingCapacitor, Direct,
 * Synchronous and Step in that order, each with a fixed "Name" string from resources and its own
 * MainStart request code. On each resume, the MainStart ad view is added to the bannerFragment
 * frame.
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

public class SelectMotor extends Activity {
	StringRowAdapter adapter;
	private h adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		// The order of this array must line up with the switch cases; any entry past the fifth has
		// no case and does nothing when tapped.
		String[] temp = this.getResources().getStringArray(R.array.select_motor);
	    adapter = new StringRowAdapter(this, R.layout.sublist_row, temp);
	    
        ListView lv = (ListView)findViewById(R.id.list);
	       lv.setAdapter(adapter);
	       
	    lv.setOnItemClickListener(new OnItemClickListener(){
                  public void onItemClick(AdapterView parent, View v,
			    		int position, long id){
              		switch (position) {
					case 0:
		               Intent intent0 = new Intent(SelectMotor.this, Asynchronous.class);
		               // The name comes from resources, not from the tapped row, so the row text
		               // and the title passed on can differ.
		               intent0.putExtra("Name", (String) getResources().getString(R.string.asynchronous_select));
					   startActivityForResult (intent0, MainStart.FULL_ASYNCHRONOUS_VIEW);
						break;
					case 1:
		               Intent intent1 = new Intent(SelectMotor.this, ParkingCapacitor.class);
		               intent1.putExtra("Name", (String) getResources().getString(R.string.parking_capacitor_select));
					   startActivityForResult (intent1, MainStart.FULL_PARKING_CAPACITOR_VIEW);
						break;
					case 2:
		               Intent intent2 = new Intent(SelectMotor.this, Direct.class);
		               intent2.putExtra("Name", (String) getResources().getString(R.string.direct_select));
					   startActivityForResult (intent2, MainStart.FULL_DIRECT_VIEW);
						break;
					case 3:
		               Intent intent3 = new Intent(SelectMotor.this, Synchronous.class);
		               intent3.putExtra("Name", (String) getResources().getString(R.string.synchronous_select));
					   startActivityForResult (intent3, MainStart.FULL_SYNCHRONOUS_VIEW);
						break;
					case 4:
		               Intent intent4 = new Intent(SelectMotor.this, Step.class);
		               intent4.putExtra("Name", (String) getResources().getString(R.string.step_select));
					   startActivityForResult (intent4, MainStart.FULL_STEPPER_VIEW);
						break;
					}
             }
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If fetching the shared ad view or adding it throws, for example because it already
			// has a parent, the exception is caught and the screen shows without it.
			adView=MainStart.getAdView();
			  FrameLayout layout = (FrameLayout)findViewById(R.id.bannerFragment);	  
			  // Add the adView to it
			  layout.addView(adView, adView.getLayoutParams());
		} catch (Exception ex) {
		}
	}
}
