/*
 * Lists the capacity_select entries and opens the Capacity activity for the one tapped. The cases
 * differ only in the "Name" string passed: positions 0 through 11 send capacity0_select through
 * capacity11_select, and all of them use the FULL_CAPACITY_VIEW request code. On each resume, an
 * ad view is fetched from MainStart and added to the bannerFragment frame.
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

public class SelectCapacity extends Activity {
	StringRowAdapter adapter;
	private h adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		
		// The order of this array must match the switch below. Row n picks capacityN_select, so
		// inserting an entry in the array shifts every mapping after it.
		String[] temp = this.getResources().getStringArray(R.array.capacity_select);

	    adapter = new StringRowAdapter(this, R.layout.sublist_row, temp);
	    
        ListView lv = (ListView)findViewById(R.id.list);
	       lv.setAdapter(adapter);
	       
	    lv.setOnItemClickListener(new OnItemClickListener(){
                  public void onItemClick(AdapterView parent, View v,
			    		int position, long id){
              		// For example, tapping the third row gives position 2, which starts Capacity
              		// with the capacity2_select string. Positions above 11 match no case and do
              		// nothing.
              		switch (position) {
					case 0:
		               Intent intent0 = new Intent(SelectCapacity.this, Capacity.class);
		               intent0.putExtra("Name", (String) getResources().getString(R.string.capacity0_select));
					   startActivityForResult (intent0, MainStart.FULL_CAPACITY_VIEW);
						break;
					case 1:
		               Intent intent1 = new Intent(SelectCapacity.this, Capacity.class);
		               intent1.putExtra("Name", (String) getResources().getString(R.string.capacity1_select));
					   startActivityForResult (intent1, MainStart.FULL_CAPACITY_VIEW);
						break;
					case 2:
		               Intent intent2 = new Intent(SelectCapacity.this, Capacity.class);
		               intent2.putExtra("Name", (String) getResources().getString(R.string.capacity2_select));
					   startActivityForResult (intent2, MainStart.FULL_CAPACITY_VIEW);
						break;
					case 3:
		               Intent intent3 = new Intent(SelectCapacity.this, Capacity.class);
		               intent3.putExtra("Name", (String) getResources().getString(R.string.capacity3_select));
					   startActivityForResult (intent3, MainStart.FULL_CAPACITY_VIEW);
						break;
					case 4:
		               Intent intent4 = new Intent(SelectCapacity.this, Capacity.class);
		               intent4.putExtra("Name", (String) getResources().getString(R.string.capacity4_select));
					   startActivityForResult (intent4, MainStart.FULL_CAPACITY_VIEW);
						break;
					case 5:
		               Intent intent5 = new Intent(SelectCapacity.this, Capacity.class);
		               intent5.putExtra("Name", (String) getResources().getString(R.string.capacity5_select));
					   startActivityForResult (intent5, MainStart.FULL_CAPACITY_VIEW);
						break;
					case 6:
		               Intent intent6 = new Intent(SelectCapacity.this, Capacity.class);
		               intent6.putExtra("Name", (String) getResources().getString(R.string.capacity6_select));
					   startActivityForResult (intent6, MainStart.FULL_CAPACITY_VIEW);
						break;
					case 7:
		               Intent intent7 = new Intent(SelectCapacity.this, Capacity.class);
		               intent7.putExtra("Name", (String) getResources().getString(R.string.capacity7_select));
					   startActivityForResult (intent7, MainStart.FULL_CAPACITY_VIEW);
						break;
					case 8:
		               Intent intent8 = new Intent(SelectCapacity.this, Capacity.class);
		               intent8.putExtra("Name", (String) getResources().getString(R.string.capacity8_select));
					   startActivityForResult (intent8, MainStart.FULL_CAPACITY_VIEW);
						break;
					case 9:
		               Intent intent9 = new Intent(SelectCapacity.this, Capacity.class);
		               intent9.putExtra("Name", (String) getResources().getString(R.string.capacity9_select));
					   startActivityForResult (intent9, MainStart.FULL_CAPACITY_VIEW);
						break;	
					case 10:
		               Intent intent10 = new Intent(SelectCapacity.this, Capacity.class);
		               intent10.putExtra("Name", (String) getResources().getString(R.string.capacity10_select));
					   startActivityForResult (intent10, MainStart.FULL_CAPACITY_VIEW);
						break;	
					case 11:
		               Intent intent11 = new Intent(SelectCapacity.this, Capacity.class);
		               intent11.putExtra("Name", (String) getResources().getString(R.string.capacity11_select));
					   startActivityForResult (intent11, MainStart.FULL_CAPACITY_VIEW);
						break;
					}
             }
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The ad view is fetched from the same MainStart method that the other list screens
			// use, and it is not created here. Any exception while fetching or attaching it, such
			// as addView rejecting a view that already has a parent, is caught, and the screen
			// carries on without the banner.
			adView=MainStart.getAdView();
			  FrameLayout layout = (FrameLayout)findViewById(R.id.bannerFragment);	  
			  // Add the adView to it
			  layout.addView(adView, adView.getLayoutParams());
		} catch (Exception ex) {
		}
	}
}
