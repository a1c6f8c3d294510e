/*
 * Shows a start panel of image buttons that open calculator categories, a help screen, a handbook
 * and a search screen. Each category button maps to an index from 0 to 12. On tablets whose list
 * fragment is present, that index goes straight to the fragment; otherwise a CategoryActivity is
 * started with the index and a title. The chosen index lives in choice: it is saved to the bundle
 * and written to preferences on pause, then read back in onActivityCreated. That method also sets
 * prefs, tablet and listFragment, so it must run before any click or onResume.
 */
package buba.electric.mobileelectrician;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import buba.electric.mobileelectrician.handbook.ElBookStart;
import buba.electric.mobileelectrician.list.CategoryActivity;
import buba.electric.mobileelectrician.list.CategoryList;

public class StartAppScreen extends Fragment {
	/**
	 * Index of the last opened category, 0 to 12. It is kept under curChoice in the bundle and
	 * under mCurCheckPosition in preferences.
	 */
	private int choice = 0; 
	/**
	 * View id of the last picked button, -1 until one is picked. Saved as btstate and used by
	 * highlightButton to clear the old highlight.
	 */
	private int buttonState = -1;
	private boolean tablet = false;
	/**
	 * onResume checks this for null, so the highlight is restored from preferences only on a fresh
	 * start.
	 */
	private Bundle savedState;
	private SharedPreferences prefs;
	/**
	 * Looked up by tag only on tablets. It stays null on phones, so clicks there always go to
	 * openCategory.
	 */
	private CategoryList listFragment;
	private ImageButton otherButton;
	LinearLayout searchLabel; 
	private View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				ImageButton button = (ImageButton)v;
				selectButton(button.getId());				
			}
		};
	/**
	 * Keeps the first character and lowercases the rest with the default locale, e.g. "OHM'S LAW"
	 * becomes "Ohm's law". The string must be non-empty, because substring(0, 1) throws on "".
	 */
	private String capitalize(String s) {
		return s.substring(0, 1).concat(s.substring(1).toLowerCase());
	}
	/**
	 * Maps each category button to its index. Indices 4 to 7 use their label text unchanged, while
	 * the rest pass through capitalize.
	 */
	private void selectButton(int id){
		 switch (id) {
			case R.id.main_btn_om:		        
				if(tablet && listFragment != null)  showCategory(0);	
		        else openCategory(0,capitalize(getResources().getString(R.string.om_label)));	
		        break;
			case R.id.main_btn_cap:		        
				if(tablet && listFragment != null) showCategory(1);	
		        else openCategory(1,capitalize(getResources().getString(R.string.cap_label)));		        
		        break;
			case R.id.main_btn_res: 
				if(tablet && listFragment != null)  showCategory(2);	
		        else openCategory(2,capitalize(getResources().getString(R.string.resistance_label)));		        
		        break;
			case R.id.main_btn_wire:		        
				if(tablet &&  listFragment != null)  showCategory(3);	
		        else openCategory(3,capitalize(getResources().getString(R.string.wire_label)));		      
		        break;
			case R.id.main_btn_pye:		        
			    if(tablet &&  listFragment != null)  showCategory(4);	
		        else openCategory(4,getResources().getString(R.string.pye_label));		        
		        break;
			case R.id.main_btn_nec: 		        
				if(tablet &&  listFragment != null)  showCategory(5);	
		        else openCategory(5,getResources().getString(R.string.nec_label));		        
		        break;
			case R.id.main_btn_csa: 		        
				if(tablet &&  listFragment != null)  showCategory(6);	
		        else openCategory(6,getResources().getString(R.string.csa_label));  	
		        break;
			case R.id.main_btn_vde: 		        
				if(tablet &&  listFragment != null)  showCategory(7);	
		        else openCategory(7,getResources().getString(R.string.vde_label));		        
		        break;
			case R.id.main_btn_motor:		        
				if(tablet &&  listFragment != null)  showCategory(8);	
		        else openCategory(8,capitalize(getResources().getString(R.string.motor_label)));		       
		        break;
			case R.id.main_btn_other: 
				if(tablet &&  listFragment != null)  showCategory(9);	
		        else openCategory(9,capitalize(getResources().getString(R.string.other_label)));		        
		        break;
			case R.id.main_btn_convert: 
				if(tablet &&  listFragment != null)  showCategory(10);	
		        else openCategory(10,capitalize(getResources().getString(R.string.convert_label)));		        
		        break;
			case R.id.main_btn_cable: 
				if(tablet &&  listFragment != null)  showCategory(11);	
		        else openCategory(11,capitalize(getResources().getString(R.string.cable_label)));	
		        
		        break;
			case R.id.main_btn_smoko:
				if(tablet &&  listFragment != null)  showCategory(12);	
		        else openCategory(12,capitalize(getResources().getString(R.string.smoko_label)));			            
		        break;
			case R.id.main_btn_help:		     
			    Intent intent = new Intent(getActivity(), HelpContainerActivity.class);
	            startActivity(intent);		              
		        break;
		 case R.id.main_btn_hand:	 		
			Intent handbook = new Intent();
			handbook.setClass(getActivity(), ElBookStart.class);  
			startActivity(handbook);
			break;  	    
		}
		// Help and handbook open their own screens and leave the selection alone. For every other
		// button, tablets repaint the highlight, while phones only record the id.
		if(id!=R.id.main_btn_help && id!=R.id.main_btn_hand){
			if(tablet)highlightButton(id);
			else buttonState = id;
		}
    }
	
	private void highlightButton(int id){
		ImageButton imageButton;
		// The previous button is fetched before buttonState is overwritten at the end. With
		// buttonState -1 nothing is found and b is null.
		ImageButton b = (ImageButton)getActivity().findViewById(buttonState);
		
		imageButton = (ImageButton)getActivity().findViewById(id);
		
		// An id missing from the activity's views falls back to main_btn_om, so the highlight
		// always lands on some button.
		if(imageButton == null) {
			imageButton = (ImageButton)getActivity().findViewById(R.id.main_btn_om);			
		}
		// A missing themes_preference defaults to th_white, which picks the light background; any
		// other value picks the dark one.
		String style = prefs.getString("themes_preference", "th_white");   
		if(style.equals("th_white"))	imageButton.setBackgroundResource(R.drawable.btn_start_light);
		else imageButton.setBackgroundResource(R.drawable.btn_start_dark);
		
		// The old background is cleared only when it is a different button, so pressing the same
		// button twice keeps its highlight.
		if (b!= null && b != imageButton) {
			b.setBackgroundResource(android.R.color.transparent);          		   				
		}  	
		buttonState = id;
	}
	
	/**
	 * choice is set here because the activity branch is skipped, so the index is still persisted
	 * on pause.
	 */
	private void showCategory(int index){  		
		choice = index;
		listFragment.selectCategory(index, false); 
		}
	
	/**
	 * Inverse of selectButton's button-to-index mapping, e.g. 3 gives main_btn_wire. Any value
	 * outside 0 to 12 falls to main_btn_om, like 0.
	 */
	private int buttonForCategory(int id) {
		int button;
		switch (id) {
		case 1:
			button = R.id.main_btn_cap;
			break;
		case 2:
			button = R.id.main_btn_res;
			break;
		case 3:
			button = R.id.main_btn_wire;
			break;
		case 4:
			button = R.id.main_btn_pye;
			break;
		case 5:
			button = R.id.main_btn_nec;
			break;
		case 6:
			button = R.id.main_btn_csa;
			break;
		case 7:
			button = R.id.main_btn_vde;
			break;
		case 8:
			button = R.id.main_btn_motor;
			break;
		case 9:
			button = R.id.main_btn_other;
			break;
		case 10:
			button = R.id.main_btn_convert;
			break;
		case 12:
			button = R.id.main_btn_smoko;
			break;
		case 11:
			button = R.id.main_btn_cable;
			break;
		case 0:
		default:
			button = R.id.main_btn_om;
			break;
		}
		return button;
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		 // Every button shares clickListener, which dispatches on the view id through
		 // selectButton.
		 View v = inflater.inflate(R.layout.main_start_panel, container,false);
		 ((ImageButton)v.findViewById(R.id.main_btn_om)).setOnClickListener(clickListener);
		 ((ImageButton)v.findViewById(R.id.main_btn_cap)).setOnClickListener(clickListener);
		 ((ImageButton)v.findViewById(R.id.main_btn_res)).setOnClickListener(clickListener);
		 ((ImageButton)v.findViewById(R.id.main_btn_hand)).setOnClickListener(clickListener);
		 ((ImageButton)v.findViewById(R.id.main_btn_pye)).setOnClickListener(clickListener);
		 ((ImageButton)v.findViewById(R.id.main_btn_csa)).setOnClickListener(clickListener);
		 ((ImageButton)v.findViewById(R.id.main_btn_vde)).setOnClickListener(clickListener);		 
		 // Kept in a field because resetSelection highlights this button later.
		 otherButton = ((ImageButton)v.findViewById(R.id.main_btn_other));
		 otherButton.setOnClickListener(clickListener); 		
		 ((ImageButton)v.findViewById(R.id.main_btn_convert)).setOnClickListener(clickListener);
		 ((ImageButton)v.findViewById(R.id.main_btn_smoko)).setOnClickListener(clickListener); 		
		 ((ImageButton)v.findViewById(R.id.main_btn_cable)).setOnClickListener(clickListener);
		 ((ImageButton)v.findViewById(R.id.main_btn_help)).setOnClickListener(clickListener);
		 ((ImageButton)v.findViewById(R.id.main_btn_nec)).setOnClickListener(clickListener); 		
		 ((ImageButton)v.findViewById(R.id.main_btn_motor)).setOnClickListener(clickListener); 		
		 ((ImageButton)v.findViewById(R.id.main_btn_wire)).setOnClickListener(clickListener);
		 
		 searchLabel = (LinearLayout)v.findViewById(R.id.label_search);
		 // The search label opens SearchCalcActivity with a fade in and out instead of the default
		 // transition.
		 searchLabel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),SearchCalcActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}});	
		 return v;
	}
		
	/**
	 * Passes the index and title as extras. choice is updated so that the next onPause stores this
	 * category.
	 */
	void openCategory(int index, String name) {         
	      Intent intent = new Intent();
	      intent.setClass(getActivity(), CategoryActivity.class);    
	      intent.putExtra("index", index);
	      intent.putExtra("title", name);          
	      startActivity(intent);
	      choice = index;	
	}
	
	/**
	 * Needs listFragment to be non-null, so it holds only on tablets where the list fragment was
	 * found.
	 */
	public void resetSelection() {
		listFragment.openDefaultItem();          						
		highlightButton(otherButton.getId());		
	}
	@Override
	public void onResume(){
		super.onResume();	
		// Only on a fresh tablet start: the stored index picks the button to highlight, e.g. a
		// stored 3 highlights main_btn_wire.
		if(savedState == null && tablet) { 
			
			// Mode 0 is private access; the same file and key are written in onPause.
			SharedPreferences lastSelection = getActivity().getSharedPreferences(getString(R.string.listsave_name), 0); 
		    highlightButton(buttonForCategory(lastSelection.getInt("mCurCheckPosition", 0)));
		}
	}
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        tablet = getResources().getBoolean(R.bool.has_tablet);
        savedState = savedInstanceState;
        // A saved bundle value wins; a fresh start reads the last stored index, defaulting to 0.
        if(savedInstanceState != null) choice = savedInstanceState.getInt("curChoice", choice);
        else choice = getActivity().getSharedPreferences(getString(R.string.listsave_name), 0).getInt("mCurCheckPosition", 0);
        if(tablet) {
        	 FragmentManager fm = getFragmentManager();
        	 listFragment = (CategoryList)fm.findFragmentByTag("list_fragment_tag"); 
        }
        // After recreation, the tablet highlight comes back from btstate, with main_btn_om as the
        // default.
        if(tablet && savedInstanceState != null) {       	
        	buttonState = savedInstanceState.getInt("btstate", R.id.main_btn_om);
        	highlightButton(buttonState);    		
        }     
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Both values are read back in onActivityCreated after recreation.
	    outState.putInt("curChoice", choice); 
	    outState.putInt("btstate", buttonState);
	   }
	@Override
    public void onPause() {
        super.onPause();          
        // apply writes in the background. Storing choice here lets the next fresh start reopen the
        // same category.
        SharedPreferences lastSelection = getActivity().getSharedPreferences(getString(R.string.listsave_name), 0);
        SharedPreferences.Editor editor = lastSelection.edit();
        editor.putInt("mCurCheckPosition", choice);               
        editor.apply();
	  }
}
