/*
 * Lists the select_converter entries. A tap on positions 0 to 15 starts the matching converter
 * activity with its own MainStart request code. Each launch passes the tapped row's displayed text
 * as the "Menu" extra, so the target receives the label exactly as it was listed. On each resume,
 * the MainStart ad view is added to the bannerFragment frame.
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

public class SelectConverter extends Activity {
	StringRowAdapter adapter;
	private h adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.list);
		
		// The row order of select_converter must match the if chain below. For example, position 9
		// opens Smoko and position 15 opens ConverterActivity, so reordering the array sends taps
		// to the wrong screens.
		String[] temp = this.getResources().getStringArray(R.array.select_converter);

	    adapter = new StringRowAdapter(this, R.layout.sublist_row, temp);
	    
	    ListView lv = (ListView) findViewById(R.id.list);
	       lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new OnItemClickListener(){
			 public void onItemClick(AdapterView parent, View v,
	                    int position, long id){
				 	// Positions beyond 15 match no branch, and the tap does nothing.
				 	if (position==0) {
				      Intent intent = new Intent(SelectConverter.this, ConverterOne.class);
				      // The tapped row view must be a TextView for this cast to succeed. Its text,
				      // not a resource string, becomes the "Menu" extra.
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_ONE_VIEW);
			 	  	} else if (position==1) {
				      Intent intent = new Intent(SelectConverter.this, ConverterDb.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_DB_VIEW);
			      
			 	  	} else if (position==2) {
				      Intent intent = new Intent(SelectConverter.this, ConverterDbmV.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_DBMV_VIEW);
			 	  	} else if (position==3) {
				      Intent intent = new Intent(SelectConverter.this, ConverterDbmW.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_DBMW_VIEW);
			 	  	} else if (position==4) {
				      Intent intent = new Intent(SelectConverter.this, ConverterDCAC.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_DCAC_VIEW);
			 	  	} else if (position==5) {
				      Intent intent = new Intent(SelectConverter.this, ConverterNumberSystem.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_NUMBERSYSTEM_VIEW);
			 	  	} else if (position==6) {
				      Intent intent = new Intent(SelectConverter.this, ConverterPower.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_POWER_VIEW);
			 	  	} else if (position==7) {
				      Intent intent = new Intent(SelectConverter.this, ConverterEnergy.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_ENERGY_VIEW);
			 	  	} else if (position==8) {
				      Intent intent = new Intent(SelectConverter.this, ConverterTemperature.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_TEMPERATURE_VIEW);
			 	  	} else if (position==9) {
			 	  		// Smoko is opened from this list as well, with the SMOKO_VIEW request
			 	  		// code.
			 	  		Intent intent = new Intent(SelectConverter.this, Smoko.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.SMOKO_VIEW);
			 	  	} else if (position==10) {
				      Intent intent = new Intent(SelectConverter.this, ConverterBit.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_BIT_VIEW);
			 	  	} else if (position==11) {
				      Intent intent = new Intent(SelectConverter.this, ConverterTime.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_TIME_VIEW);
			 	  	} else if (position==12) {
				      Intent intent = new Intent(SelectConverter.this, ConverterVelocity.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_VELOCITY_VIEW);
			 	  	} else if (position==13) {
				      Intent intent = new Intent(SelectConverter.this, ConverterMagneticFluxDensity.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_MAGNETICFLUXDENSITY_VIEW);
			 	  	} else if (position==14) {
				      Intent intent = new Intent(SelectConverter.this, ConverterMagneticFlux.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_MAGNETICFLUX_VIEW);
			 	  	} else if (position==15) {
				      Intent intent = new Intent(SelectConverter.this, ConverterActivity.class);
				      intent.putExtra("Menu", ((TextView)v).getText());
				      startActivityForResult (intent, MainStart.CONVERTER_ACTIVITY_VIEW);
			 	  	}
			}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The ad view comes from MainStart. If fetching it or adding it to bannerFragment
			// throws, for instance because the view is still attached to another parent, the
			// exception is caught and the screen shows without the banner.
			adView=MainStart.getAdView();
			  FrameLayout layout = (FrameLayout)findViewById(R.id.bannerFragment);	  
			  // Add the adView to it
			  layout.addView(adView, adView.getLayoutParams());
		} catch (Exception ex) {
		}
	}
}
