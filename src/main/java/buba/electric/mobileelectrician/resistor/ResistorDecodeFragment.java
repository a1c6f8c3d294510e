/*
 * Decodes resistor color bands into a resistance, a tolerance and a temperature coefficient, and
 * shows them on screen. Six touchable color strips each open a popup list built by showColorList
 * through ColorAdapter. Picking an entry stores the choice as an Integer tag on that strip,
 * repaints the matching band drawing and calls updateResult. The radio group chooses three to six
 * bands: it swaps the second-band arrays and hides or shows strips, while onPause and onResume
 * save and restore the group selection and all six tags in shared preferences. updateResult also
 * records the formatted value, the unit prefix, and the tolerance and coefficient indices, which
 * the button passes to the encode screen when the value is not in its standard series.
 */
package buba.electric.mobileelectrician.resistor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.NumberFormatter;

/**
 * The Integer tags on colorImage1 to colorImage6 are the only record of the current selection;
 * updateResult, onPause and the setup methods all read them back from the views.
 */
public class ResistorDecodeFragment extends Fragment
{
/*------- Variables ---------*/
	private RadioGroup numRadioGroup;
	/**
	 * Band drawings on the resistor body; each is repainted from a ResistorCodes array indexed by
	 * the matching strip's tag, or set to a none drawable when the band count leaves it unused.
	 */
	private ImageView band1Image, band2Image, band3Image, band4Image, band5Image, band6Image;
	/**
	 * Touchable strips whose tags hold the chosen list position, except colorImage2, whose tag
	 * holds the parsed digit label instead.
	 */
	private ImageView colorImage1, colorImage2, colorImage3, colorImage4, colorImage5, colorImage6;
	private TextView resultText;
	/**
	 * Shown with a check mark when isStandardValue accepts the result and hidden otherwise, in
	 * which case stButton is shown in its place.
	 */
	ImageView standardImage;
	AppCompatButton stButton;
	
	/**
	 * Popup list currently attached to decodeLayout, or null when none is open; every path that
	 * removes it also sets it to null, so a second removal is skipped.
	 */
	private ListView colorList;
	/**
	 * Assigned only in showColorList, so it is non-null whenever colorList is non-null.
	 */
	private RelativeLayout decodeLayout = null;
	/**
	 * Line drawables of the popup being shown; the item click listener indexes this array with the
	 * clicked position.
	 */
	private int [] listColors = null;
	/**
	 * Point at the brown-to-white arrays in 3- and 4-band mode and at the black-to-white arrays in
	 * 5- and 6-band mode; they are set by the setup methods and by onResume.
	 */
	private int [] band2Drawables = null, colorImage2Drawables = null;
	private String [] band2Labels = null;
	
	private SharedPreferences prefs;
	private ResistorCodes bandData;
	/**
	 * Decides whether the button replaces the calculation fragment in place or starts a new
	 * activity.
	 */
	private boolean hasThreePanes = false;
	
	// Data for encode fragment
	private String valueText = "10";
	/**
	 * Unit prefix set by formatOhms: 0 for Ω, 1 for kΩ, 2 for MΩ.
	 */
	private int prefixIndex = 0;
	/**
	 * Position in multipliers of the current tolerance; it is 0 when the band count has no
	 * tolerance band.
	 */
	private int toleranceIndex = 0;
	private int tksIndex = 0;
	
	/**
	 * Tolerance percentages in the order isStandardValue expects: index 0 picks the shortest
	 * series, and each later index picks a longer one.
	 */
	String [] multipliers = {"20", "10", "5", "2", "1", "0.5", "0.25", "0.1", "0.05"};
		
/*--- Override Functions ----*/
	
	/**
	 * Adapter that shows the color images of a band in the list view.
	 */
	private static class ColorAdapter extends BaseAdapter 
	{
		int [] colors;
		private LayoutInflater inflater;
		
		/**
		 * Keeps the given drawable array; getCount and getView read it directly, so the list shows
		 * exactly the entries of that array.
		 */
		ColorAdapter(Context context, int [] colorArray)
		{
			inflater = LayoutInflater.from(context);
			colors = colorArray;
		}

		public int getCount() 
		{
			return colors.length;
		}

		public Object getItem(int i) 
		{
			// Item and id are both just the position, which is all the click listener uses.
			return i;
		}

		public long getItemId(int i) 
		{
			return i;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;
			// Reuses a recycled row when the list offers one and inflates R.layout.row only
			// otherwise; each row only swaps its icon.
			if (view == null) 
			{
				view = inflater.inflate(R.layout.row, null);        		
	        }
			ImageView i = (ImageView) view.findViewById(R.id.icon);
			i.setImageResource(colors[position]);

			return view;
		}
	}
	
	/**
	 * Shared by all six strips. On each press it replaces any open popup with one for the pressed
	 * strip and installs a click listener bound to that strip.
	 */
	@SuppressLint("ClickableViewAccessibility")
	View.OnTouchListener bandTouchListener = new View.OnTouchListener() 
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent e)
		{
			final ImageView colorView = (ImageView)v;			
			
			// Check for down event
			if(e.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Closing the previous popup first keeps at most one list attached to
				// decodeLayout.
				if(colorList != null)
				{
					decodeLayout.removeView(colorList);
					colorList = null;
				}
				showColorList(colorView);
				// showColorList creates a new colorList, so the listener must be attached after
				// that call; it captures colorView to know which strip to update.
				colorList.setOnItemClickListener( new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							if(listColors != null)
							{
								if(listColors.length > 0)
								{
									colorView.setImageResource(listColors [position]);
								}
							}
							
							switch(colorView.getId())
							{
								case R.id.imageColor1:
								{
									band1Image.setImageResource(bandData.altBandBrownToWhite[position]);
									colorImage1.setTag(position);
									break;
								}
								case R.id.imageColor2:
								{
									// The second strip stores the digit label itself, not the
									// position. For example, if the label at position 0 is "1",
									// the tag becomes 1, and 3- and 4-band code then indexes the
									// drawables with tag - 1 = 0.
									int temp = Integer.parseInt(band2Labels[position]);
									band2Image.setImageResource(band2Drawables[position]);									
									colorImage2.setTag(temp);
									break;
								}
								case R.id.imageColor3:
								{
									band3Image.setImageResource(bandData.altBandBlackToWhite[position]);
									colorImage3.setTag(position);
									break;
								}
								case R.id.imageColor4:
								{
									band4Image.setImageResource(bandData.bandBlackToSilver[position]);
									colorImage4.setTag(position);
									break;
								}
								case R.id.imageColor5:
								{
									band5Image.setImageResource(bandData.toleranceBands[position]);
									colorImage5.setTag(position);
									break;
								}
								case R.id.imageColor6:
								{
									band6Image.setImageResource(bandData.ppmBandBlackToGray[position]);
									colorImage6.setTag(position);
									break;
								}
								default: break;
							}
							// Closes the popup after a pick; updateResult then recomputes from the
							// new tags.
							if(colorList != null)
							{
								decodeLayout.removeView(colorList);
								colorList = null;
							}
							updateResult();
						}
					});
			}
			// We return false to indicate that the event was not consumed.
			return false;
		}
	};
	
	/**
	 * Binds every view, installs the listeners and sets default tags. onResume and onPause
	 * dereference these fields, so they must be set here first.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.res_decode, container, false);
        
        // Check for the three-pane layout
        if(getResources().getBoolean(R.bool.has_three_panes))
        	hasThreePanes = true;
        
        // Get the saved data
		prefs = getActivity().getSharedPreferences(getString(R.string.decsave_name), Context.MODE_PRIVATE);
        
        bandData = new ResistorCodes();
        
        resultText = (TextView) view.findViewById(R.id.textResult);
        // setTextAlignment exists only from API 17, so older devices keep the alignment given by
        // the layout.
        if(Build.VERSION.SDK_INT >= 17)
        	resultText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        
        band1Image = (ImageView) view.findViewById(R.id.res_band1);
        band2Image = (ImageView) view.findViewById(R.id.res_band2);
        band3Image = (ImageView) view.findViewById(R.id.res_band3);
        band4Image = (ImageView) view.findViewById(R.id.res_band4);
        band5Image = (ImageView) view.findViewById(R.id.res_band5);
        band6Image = (ImageView) view.findViewById(R.id.res_band6);
        
        colorImage1 = (ImageView) view.findViewById(R.id.imageColor1);
        colorImage1.setOnTouchListener(bandTouchListener);
        colorImage2 = (ImageView) view.findViewById(R.id.imageColor2);
        colorImage2.setOnTouchListener(bandTouchListener);
        colorImage3 = (ImageView) view.findViewById(R.id.imageColor3);
        colorImage3.setOnTouchListener(bandTouchListener);
        colorImage4 = (ImageView) view.findViewById(R.id.imageColor4);
        colorImage4.setOnTouchListener(bandTouchListener);
        colorImage5 = (ImageView) view.findViewById(R.id.imageColor5);
        colorImage5.setOnTouchListener(bandTouchListener);
        colorImage6 = (ImageView) view.findViewById(R.id.imageColor6);
        colorImage6.setOnTouchListener(bandTouchListener);
        
        numRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroupNum);
        // Changing the band count reconfigures the arrays and visibility, closes any popup and
        // recomputes. RadioGroup.check in onResume also triggers this listener when the checked id
        // changes.
        numRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch(checkedId)
				{
					case R.id.radio3:
					{
						setupRadio3();
						break;
					}
					case R.id.radio4:
					{
						setupRadio4();
						break;
					}
					case R.id.radio5:
					{
						setupRadio5();
						break;
					}
					case R.id.radio6:
					{
						setupRadio6();
						break;
					}
					default: break;
				}
				// Remove colorList if exists
				if(colorList != null)
				{
					decodeLayout.removeView(colorList);
					colorList = null;
				}
				updateResult();
			}	
        });
        // Gives every strip an Integer tag, so the int casts in the setup methods, updateResult
        // and onPause succeed before any saved state is applied.
        initBandTags();
        standardImage = (ImageView) view.findViewById(R.id.view_standard);
        standardImage.setEnabled(false);
        stButton = (AppCompatButton) view.findViewById(R.id.st_button);
        // Opens the encode calculator preloaded with the last decoded value. valueText and
        // prefixIndex come from formatOhms and the two indices from updateResult, so they reflect
        // the most recent recompute.
        stButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasThreePanes) {
                    ResistorEncodeFragment encodeFragment;
                    // Create a new Fragment to be placed in the activity layout
                    encodeFragment = new ResistorEncodeFragment();
                    // Pass the list of condition values to the EncodeFragment
                    Bundle args = new Bundle();
                    // The same five values go into the fragment arguments here and into the intent
                    // extras below, under the same keys.
                    args.putBoolean("isStandard", true);
                    args.putString("value", valueText);
                    args.putInt("ed_value", prefixIndex);
                    args.putInt("ed_tolerance", toleranceIndex);
                    args.putInt("ed_tks", tksIndex);
                    encodeFragment.setArguments(args);
                    // Add the Fragment to the layout
                    FragmentTransaction ft2 = getFragmentManager().beginTransaction();
                    // Replace previous
                    ft2.replace(R.id.calculation_fragment, encodeFragment);
                    // Add to back stack
                    ft2.addToBackStack(null);
                    // Commit the transaction
                    ft2.commit();
                } else {
                    // On layouts without three panes, the encode screen is reached through
                    // MainCalcActivity, chosen by the catIndex and calcIndex extras.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 2);
                    intent.putExtra("calcIndex", 4);
                    intent.putExtra("isStandard", true);
                    intent.putExtra("value", valueText);
                    intent.putExtra("ed_value", prefixIndex);
                    intent.putExtra("ed_tolerance", toleranceIndex);
                    intent.putExtra("ed_tks", tksIndex);
                    startActivity(intent);
                }
            }
        });
        return view;
    }
	
	/**
     * Applies the saved configuration of the Resistor Decode fragment which is the number of bands and the
	 * colors selected for each band respectively.
     */ 
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			// Checking the saved button first may run a setup method with the current tags. The
			// tags are then overwritten from preferences, and the switch below redraws every band
			// for the saved count. The defaults match initBandTags, with band2 defaulting to 1.
			numRadioGroup.check(prefs.getInt("numRadioID", R.id.radio3));
			colorImage1.setTag(prefs.getInt("band1", 0));
			colorImage2.setTag(prefs.getInt("band2", 1));
			colorImage3.setTag(prefs.getInt("band3", 0));
			colorImage4.setTag(prefs.getInt("band4", 0));
			colorImage5.setTag(prefs.getInt("band5", 0));
			colorImage6.setTag(prefs.getInt("band6", 0));

			switch(prefs.getInt("numRadioID", R.id.radio3))
			{
				case R.id.radio3:
				{
					// In 3-band mode the second tag is a digit counted from 1, so its drawables
					// are indexed with tag - 1; a tag of 4 shows element 3.
					band2Drawables = bandData.bandBrownToWhite;
					band2Labels = bandData.digitLabels1To9;
					colorImage2Drawables = bandData.lineBrownToWhite;
					
					// Set band images
					band2Image.setImageResource(band2Drawables[(int) colorImage2.getTag() - 1]);
					colorImage2.setImageResource(colorImage2Drawables[(int) colorImage2.getTag() - 1]);

					band3Image.setImageResource(bandData.altBandBlackToWhite[(int) colorImage3.getTag()]);
					band4Image.setImageResource(bandData.bandBlackToSilver[(int) colorImage4.getTag()]);
					colorImage3.setImageResource(bandData.altLineBlackToWhite[(int) colorImage3.getTag()]);
					colorImage4.setImageResource(bandData.lineBlackToSilver[(int) colorImage4.getTag()]);

					// Make invisible unnecessary bands
					colorImage1.setVisibility(View.INVISIBLE);
					colorImage5.setVisibility(View.INVISIBLE);
					colorImage6.setVisibility(View.INVISIBLE);

					band1Image.setImageResource(R.drawable.band_none1);
					band5Image.setImageResource(R.drawable.band_none);
					band6Image.setImageResource(R.drawable.band_none6);
					
					break;
				}
				case R.id.radio4:
				{
					band2Drawables = bandData.bandBrownToWhite;
					band2Labels = bandData.digitLabels1To9;
					colorImage2Drawables = bandData.lineBrownToWhite;
					
					// Set band images
					band2Image.setImageResource(band2Drawables[(int) colorImage2.getTag() - 1]);
					// 4-band mode reads the second strip the same way as 3-band mode and adds the
					// tolerance band drawn from its kept tag.
					colorImage2.setImageResource(colorImage2Drawables[(int) colorImage2.getTag() - 1]);

					band3Image.setImageResource(bandData.altBandBlackToWhite[(int) colorImage3.getTag()]);
					band4Image.setImageResource(bandData.bandBlackToSilver[(int) colorImage4.getTag()]);
					band5Image.setImageResource(bandData.toleranceBands[(int) colorImage5.getTag()]);
					colorImage3.setImageResource(bandData.altLineBlackToWhite[(int) colorImage3.getTag()]);
					colorImage4.setImageResource(bandData.lineBlackToSilver[(int) colorImage4.getTag()]);
					colorImage5.setImageResource(bandData.toleranceLines[(int) colorImage5.getTag()]);

					band1Image.setImageResource(R.drawable.band_none1);
					band6Image.setImageResource(R.drawable.band_none6);
					
					// Make invisible unnecessary bands
					colorImage1.setVisibility(View.INVISIBLE);
					colorImage5.setVisibility(View.VISIBLE);
					colorImage6.setVisibility(View.INVISIBLE);

					break;
				}
				case R.id.radio5:
				{
					// In 5-band mode the second tag indexes the black-to-white arrays directly,
					// with no offset.
					band2Drawables = bandData.bandBlackToWhite;
					band2Labels = bandData.digitLabels0To9;
					colorImage2Drawables = bandData.lineBlackToWhite;
					
					// Set band images
					band2Image.setImageResource(band2Drawables[(int) colorImage2.getTag()]);
					colorImage2.setImageResource(colorImage2Drawables[(int) colorImage2.getTag()]);

					band1Image.setImageResource(bandData.altBandBrownToWhite[(int) colorImage1.getTag()]);
					band3Image.setImageResource(bandData.altBandBlackToWhite[(int) colorImage3.getTag()]);
					band4Image.setImageResource(bandData.bandBlackToSilver[(int) colorImage4.getTag()]);
					band5Image.setImageResource(bandData.toleranceBands[(int) colorImage5.getTag()]);
					colorImage1.setImageResource(bandData.altLineBrownToWhite[(int) colorImage1.getTag()]);
					colorImage3.setImageResource(bandData.altLineBlackToWhite[(int) colorImage3.getTag()]);
					colorImage4.setImageResource(bandData.lineBlackToSilver[(int) colorImage4.getTag()]);
					colorImage5.setImageResource(bandData.toleranceLines[(int) colorImage5.getTag()]);

					band6Image.setImageResource(R.drawable.band_none6);
					
					// Make invisible unnecessary bands
					colorImage1.setVisibility(View.VISIBLE);
					colorImage5.setVisibility(View.VISIBLE);
					colorImage6.setVisibility(View.INVISIBLE);

					break;
				}
				case R.id.radio6:
				{
					band2Drawables = bandData.bandBlackToWhite;
					band2Labels = bandData.digitLabels0To9;
					colorImage2Drawables = bandData.lineBlackToWhite;
					
					band1Image.setImageResource(bandData.altBandBrownToWhite[(int) colorImage1.getTag()]);
					band3Image.setImageResource(bandData.altBandBlackToWhite[(int) colorImage3.getTag()]);
					band4Image.setImageResource(bandData.bandBlackToSilver[(int) colorImage4.getTag()]);
					band5Image.setImageResource(bandData.toleranceBands[(int) colorImage5.getTag()]);
					band6Image.setImageResource(bandData.ppmBandBlackToGray[(int) colorImage6.getTag()]);
					colorImage1.setImageResource(bandData.altLineBrownToWhite[(int) colorImage1.getTag()]);
					colorImage3.setImageResource(bandData.altLineBlackToWhite[(int) colorImage3.getTag()]);
					colorImage4.setImageResource(bandData.lineBlackToSilver[(int) colorImage4.getTag()]);
					colorImage5.setImageResource(bandData.toleranceLines[(int) colorImage5.getTag()]);
					colorImage6.setImageResource(bandData.lineBlackToGray[(int) colorImage6.getTag()]);
					
					// As in 5-band mode, the second tag is used directly as the index.
					band2Image.setImageResource(band2Drawables[(int) colorImage2.getTag()]);
					colorImage2.setImageResource(colorImage2Drawables[(int) colorImage2.getTag()]);
					
					// Make visible all bands
					colorImage1.setVisibility(View.VISIBLE);
					colorImage5.setVisibility(View.VISIBLE);
					colorImage6.setVisibility(View.VISIBLE);

					break;
				}
				default: break;
			}
		}
		catch(Exception e){}	// Ignore an invalid saved state
		// Runs whether or not the redraw above finished, so the result text always matches the
		// tags as they now stand.
		updateResult();
	}
	
	// Save the current choices when it is time to put the Fragment to sleep
	@Override
	public void onPause()
	{
		// Stores the checked id and the six tags. The int casts rely on every tag being an
		// Integer, which initBandTags and every later setTag call keep.
		super.onPause();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("numRadioID", numRadioGroup.getCheckedRadioButtonId());
		editor.putInt("band1", (int) colorImage1.getTag());
		editor.putInt("band2", (int) colorImage2.getTag());
		editor.putInt("band3", (int) colorImage3.getTag());
		editor.putInt("band4", (int) colorImage4.getTag());
		editor.putInt("band5", (int) colorImage5.getTag());
		editor.putInt("band6", (int) colorImage6.getTag());
		// apply writes in the background, so onPause does not wait for the disk.
		editor.apply();
	}

/*---------  Public Functions -----------*/
	
	/**
	 * Simple function that removes the colorList if it is not null. If colorList is null then
	 * returns false.
	 */
	public boolean dismissColorList()
	{
    	// Uses the same remove-then-null pair as the other close paths, so the result tells the
    	// caller whether a popup was open.
    	if(colorList != null)
		{
			decodeLayout.removeView(colorList);
			colorList = null;
			return true;
		}
    	return false;
	}

/*-------- Private Functions  ------------*/
	
	/**
	 * Show the color list popup.
	 * 
	 * @param v The band view that was touched. 
	 */
	private void showColorList(ImageView v)
	{
		// Each strip gets its own line array. The second strip uses colorImage2Drawables, so its
		// list follows whichever array the band count selected.
		switch(v.getId())
		{		
			case R.id.imageColor1:
			{
				listColors = bandData.altLineBrownToWhite;
				break;
			}
			case R.id.imageColor2:
			{
				listColors = colorImage2Drawables;
				break;
			}
			case R.id.imageColor3:
			{
				listColors = bandData.altLineBlackToWhite;
				break;
			}
			case R.id.imageColor4:
			{
				listColors = bandData.lineBlackToSilver;
				break;
			}
			case R.id.imageColor5:
			{
				listColors = bandData.toleranceLines;
				break;
			}
			case R.id.imageColor6:
			{
				listColors = bandData.lineBlackToGray;
				break;
			}
			default: break;
		}
		// If the view id matches no case, listColors keeps the array from the previous popup.
		ColorAdapter colorAdapter = new ColorAdapter(getActivity(), listColors);
		
		LayoutInflater li = LayoutInflater.from(getActivity());
		View listLayout = li.inflate(R.layout.list_color, null);
		colorList = (ListView) listLayout.findViewById(R.id.lColor);
		// A zero cache color hint keeps the list from painting a solid background while it
		// scrolls.
		colorList.setCacheColorHint(0);
		colorList.setAdapter(colorAdapter);

		// Add the listView to decode view group

		decodeLayout = (RelativeLayout) getActivity().findViewById(R.id.decodeLayout);
		// The popup sits over the touched strip: it has the same width, its left margin is the
		// strip's left offset, and it is centered vertically in decodeLayout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(v.getWidth(), 
														ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = v.getLeft();
		colorList.setLayoutParams(lp);
		decodeLayout.addView(colorList);
	}
	
	/**
	 * Set each color tag value to 0, which represents the first index of the arrays in ResistorCodes.
	 * The second band starts at the label 1.
	 */
	private void initBandTags() 
	{
		colorImage1.setTag(0);
		colorImage2.setTag(1);
		colorImage3.setTag(0);
		colorImage4.setTag(0);
		colorImage5.setTag(0);
		colorImage6.setTag(0);
	}
	
	/**
	 * Setup the calculator for 3-bands.
	 */
	private void setupRadio3()
	{
		// With three bands, bands 1, 5 and 6 are unused, so their drawings switch to the none
		// drawables.
		band1Image.setImageResource(R.drawable.band_none1);
		band5Image.setImageResource(R.drawable.band_none);
		band6Image.setImageResource(R.drawable.band_none6);
		
		band2Drawables = bandData.bandBrownToWhite;
		band2Labels = bandData.digitLabels1To9;
		colorImage2Drawables = bandData.lineBrownToWhite;
		
		// A tag of 0 can remain from 5- or 6-band mode. Because 3-band code indexes with tag - 1,
		// the tag is moved to 1 and the first drawables are shown.
		if((int)colorImage2.getTag()==0){
			colorImage2.setTag(1);	// 1 must be the first nonzero value in the linear array
			colorImage2.setImageResource(colorImage2Drawables[0]);
			band2Image.setImageResource(band2Drawables[0]);
		}
		
		// Make invisible unnecessary bands
		colorImage1.setVisibility(View.INVISIBLE);
		colorImage5.setVisibility(View.INVISIBLE);
		colorImage6.setVisibility(View.INVISIBLE);
	}

	// Setup the calculator for 4-bands.
	private void setupRadio4()
	{
		band2Drawables = bandData.bandBrownToWhite;
		band2Labels = bandData.digitLabels1To9;
		colorImage2Drawables = bandData.lineBrownToWhite;
		
		// Same guard as in setupRadio3, since 4-band code also indexes the second strip with tag -
		// 1.
		if((int)colorImage2.getTag()==0){
			colorImage2.setTag(1);	// 1 must be the first nonzero value in the linear array
			colorImage2.setImageResource(colorImage2Drawables[0]);
			band2Image.setImageResource(band2Drawables[0]);
		}
		band1Image.setImageResource(R.drawable.band_none1);
		band6Image.setImageResource(R.drawable.band_none6);
		// The tolerance band is redrawn from its kept tag, because 3-band mode blanked it.
		band5Image.setImageResource(bandData.toleranceBands[(int) colorImage5.getTag()]);
		colorImage5.setImageResource(bandData.toleranceLines[(int) colorImage5.getTag()]);
		
		// Make invisible unnecessary bands
		colorImage1.setVisibility(View.INVISIBLE);
		colorImage5.setVisibility(View.VISIBLE);
		colorImage6.setVisibility(View.INVISIBLE);
	}

	// Setup the calculator for 5-bands.
	private void setupRadio5()
	{
		band2Drawables = bandData.bandBlackToWhite;
		band2Labels = bandData.digitLabels0To9;
		colorImage2Drawables = bandData.lineBlackToWhite;
		
		// Band 1 is in use again and is redrawn from the tag it kept while hidden.
		band1Image.setImageResource(bandData.altBandBrownToWhite[(int) colorImage1.getTag()]);
		colorImage1.setImageResource(bandData.altLineBrownToWhite[(int) colorImage1.getTag()]);
		band5Image.setImageResource(bandData.toleranceBands[(int) colorImage5.getTag()]);
		colorImage5.setImageResource(bandData.toleranceLines[(int) colorImage5.getTag()]);
		band6Image.setImageResource(R.drawable.band_none6);
		
		// Make invisible unnecessary bands
		colorImage1.setVisibility(View.VISIBLE);
		colorImage5.setVisibility(View.VISIBLE);
		colorImage6.setVisibility(View.INVISIBLE);
	}
	
	// Setup the calculator for 6-bands
	private void setupRadio6()
	{
		band2Drawables = bandData.bandBlackToWhite;
		band2Labels = bandData.digitLabels0To9;
		colorImage2Drawables = bandData.lineBlackToWhite;
		
		// Make visible all bands
		colorImage1.setVisibility(View.VISIBLE);
		colorImage5.setVisibility(View.VISIBLE);
		colorImage6.setVisibility(View.VISIBLE);
		
		// All three optional bands are redrawn from their kept tags; band 6 is the only one 5-band
		// mode leaves blank.
		band1Image.setImageResource(bandData.altBandBrownToWhite[(int) colorImage1.getTag()]);
		colorImage1.setImageResource(bandData.altLineBrownToWhite[(int) colorImage1.getTag()]);
		band5Image.setImageResource(bandData.toleranceBands[(int) colorImage5.getTag()]);
		colorImage5.setImageResource(bandData.toleranceLines[(int) colorImage5.getTag()]);
		band6Image.setImageResource(bandData.ppmBandBlackToGray[(int) colorImage6.getTag()]);
		colorImage6.setImageResource(bandData.lineBlackToGray[(int) colorImage6.getTag()]);
		
		colorImage1.setVisibility(View.VISIBLE);
		colorImage5.setVisibility(View.VISIBLE);
		colorImage6.setVisibility(View.VISIBLE);
	}
	
	// Computes the resistance from the selected bands and shows it
	private void updateResult()
	{
		// resultValue stays 0 unless a branch parses successfully. A parse failure returns at once
		// and leaves the text and the standard indicator as they were.
		double resultValue = 0;
		// Reset tolerance and tks
		toleranceIndex = 0;		// 20% tolerance (no band)
		// Three-band results have no tolerance or coefficient band, so both indices are reset
		// here. Otherwise values from the previous band count would reach isStandardValue and the
		// encode screen.
		tksIndex = 0;
				
		if(numRadioGroup.getCheckedRadioButtonId()==R.id.radio3)
		{
			// The digits are joined as text and then parsed. With a second-band tag of 4, a
			// third-band label "7" and a multiplier value of 100, "47" parses to 47 and the result
			// is 4700.
			String siff1 = String.valueOf(colorImage2.getTag());
			String siff21 = bandData.altDigitLabels0To9[(int) colorImage3.getTag()];
			double siff22 = bandData.multiplierValues[(int) colorImage4.getTag()];
			try
			{
				resultValue = Double.parseDouble(siff1 + siff21) * siff22;
			} catch (Exception e){return;}
			// A three-band result always shows ±20 %, which matches toleranceIndex 0.
			resultText.setText(formatOhms(resultValue) + " ± 20 %");
		}
		else if(numRadioGroup.getCheckedRadioButtonId()==R.id.radio4)
		{
			String siff1 = String.valueOf(colorImage2.getTag());
			String siff21 = bandData.altDigitLabels0To9[(int) colorImage3.getTag()];
			double siff22 = bandData.multiplierValues[(int) colorImage4.getTag()];

			try
			{
				resultValue = Double.parseDouble(siff1 + siff21) * siff22;
			} catch (Exception e){return;}

			// The tolerance label is looked up in multipliers to get toleranceIndex. For example,
			// "5" gives 2, which isStandardValue maps to the 24-value series; a label not in the
			// array gives 0.
			toleranceIndex = indexOfMultiplier(bandData.toleranceLabels[(int) colorImage5.getTag()]);

            resultText.setText(formatOhms(resultValue) + " ± " + bandData.toleranceLabels[(int) colorImage5.getTag()] +" %");

		}

		else if(numRadioGroup.getCheckedRadioButtonId()==R.id.radio5)
		{
			// With five or six bands, three digits come from bands 1 to 3, and band 2 now reads
			// its label through band2Labels by position.
			String band1Value = bandData.altDigitLabels1To9[(int) colorImage1.getTag()];
			String band2Value = band2Labels[(int) colorImage2.getTag()];
			String band3Value = bandData.altDigitLabels0To9[(int) colorImage3.getTag()];
			double band4Value = bandData.multiplierValues[(int) colorImage4.getTag()];

			try
			{
				resultValue = Double.parseDouble(band1Value + band2Value + band3Value) * band4Value;
			} catch (Exception e){return;}

			toleranceIndex = indexOfMultiplier(bandData.toleranceLabels[(int) colorImage5.getTag()]);

			resultText.setText(formatOhms(resultValue) + " ± " + (bandData.toleranceLabels[(int) colorImage5.getTag()] +" %"));

        }
		else if(numRadioGroup.getCheckedRadioButtonId()==R.id.radio6)
		{
			String band1Value = bandData.altDigitLabels1To9[(int) colorImage1.getTag()];
			String band2Value = band2Labels[(int) colorImage2.getTag()];
			String band3Value = bandData.altDigitLabels0To9[(int) colorImage3.getTag()];
			double band4Value = bandData.multiplierValues[(int) colorImage4.getTag()];

			try
			{
				resultValue = Double.parseDouble(band1Value + band2Value + band3Value) * band4Value;
			} catch (Exception e){return;}

			toleranceIndex = indexOfMultiplier(bandData.toleranceLabels[(int) colorImage5.getTag()]);
			// The coefficient label is matched against the tks string array to get tksIndex for
			// the encode screen.
			tksIndex = indexOfTks(bandData.tempCoefficientLabels[(int) colorImage6.getTag()]);

			resultText.setText(formatOhms(resultValue) + " ± " + (bandData.toleranceLabels[(int) colorImage5.getTag()]
									+" %" + " " + bandData.tempCoefficientLabels[(int) colorImage6.getTag()]));
		}

		// Standard value check
		if(isStandardValue(resultValue))
		{
			// The check mark and the button are mutually exclusive: a standard value shows the
			// mark, and any other value shows the button that opens the encode screen.
			standardImage.setImageResource(R.drawable.ic_ok_result);
			standardImage.setVisibility(View.VISIBLE);
			stButton.setVisibility(View.GONE);
		}
		else
		{
			standardImage.setVisibility(View.GONE);
			stButton.setVisibility(View.VISIBLE);
		}
	}

	// Returns the index on the multipliers
	private int indexOfMultiplier(String multiplier)
	{
		// Linear search by string equality; a missing label falls back to 0, the 20 entry.
		for (int i = 0; i < multipliers.length; i++)
		{
			if (multipliers[i].equals(multiplier))
				return i;
		}
		return 0;
	}

	private String formatOhms(double ohms)
	{
		String symbol;
		// The thresholds are strict: 999 stays 999 Ω, 1000 becomes 1 kΩ, and 4700 is divided down
		// to 4.7 with prefixIndex 1. Besides returning the text, this stores valueText and
		// prefixIndex for the encode screen, so it must run before stButton is pressed.
		if (ohms >999999)
		{
			ohms = ohms / 1000000;
			symbol = "MΩ";
			prefixIndex = 2;
		}
		else if (ohms > 999)
		{
			ohms = ohms / 1000;
			symbol = "kΩ";
			prefixIndex = 1;
		} else {
			symbol = "Ω";
			prefixIndex = 0;
		}
		// valueText holds the number without its unit, which is the form passed to the encode
		// screen.
		valueText = NumberFormatter.formatValue(ohms, 3);
		return (valueText + " " + symbol);
	}

	// The check for standard values for each tolerance.
    private boolean isStandardValue(double res)
    {
        //	Choose series based on tolerance
        int series = 6;
        // toleranceIndex follows the order of multipliers, so each finer tolerance picks a longer
        // series; indices 5 and above all use the 192-value array.
        switch(toleranceIndex)
        {
            case 0: series = 6; break;	// 20%
            case 1: series = 12; break;	// 10%
            case 2: series = 24; break;	// 5%
            case 3: series = 48; break;	// 2%
            case 4: series = 96; break;	// 1%
            default: series = 192; break;	// 0.5 % and below
        }
        double[] getValue = new double[]{};
        double getHigh = 0, getLow;

        switch(series)
        {
            case 6:			// E6
                getValue = bandData.e6Values;
                getHigh = 0.68;
                break;
            case 12:		// E12
                getValue = bandData.e12Values;
                getHigh = 0.82;
                break;
            case 24:		// E24
                getValue = bandData.e24Values;
                getHigh = 0.91;
                break;
            case 48:		// E48
                getValue = bandData.e48Values;
                getHigh = 0.953;
                break;
            case 96:		// E96
                getValue = bandData.e96Values;
                getHigh = 0.976;
                break;
            case 192:		// E192
                getValue = bandData.e192Values;
                getHigh = 0.988;
                break;

        }
        // Clamp to the lowest value of the series
        double scaled = res;
        // A value below the first entry is raised to it. If no scaling follows, pwr stays 1, so
        // the final check matches only when res equals that entry.
        if(scaled < getValue[0])
            scaled = getValue[0];

        // Scale the value into the range of the series
        double pwr = 1;
        // Divides by 10 until the value is no larger than getHigh, counting the factor in pwr.
        // With getHigh 0.68, 4700 becomes 470, 47, 4.7 and then 0.47, leaving pwr at 10000.
        while(scaled > getHigh)
        {
            scaled = scaled / 10;
            pwr = pwr * 10;
        }
        // The loop stops at the first entry not below scaled. An exact match is taken as it is. At
        // index 0 the rival is the last entry divided by 10; elsewhere it is the previous entry,
        // and the nearer one wins, with ties going to the higher. If every entry is below scaled,
        // finalSipp stays 0.
        double finalSipp=0;
        // cycle through the array looking for a match
        for(int i = 0; i < getValue.length; i++)
        {
            // Direct hit
            if(getValue[i] == scaled)
            {
                finalSipp = getValue[i];
                break;
            }

            // At boundary of low range
            else if(getValue[i] >= scaled && i == 0)
            {
                // determine what is closest to the number
                if((getValue[i] - scaled) > (scaled - getValue[getValue.length - 1]/10))
                {
                    // In this case it is the last value/10
                    finalSipp = getValue[getValue.length - 1]/10;
                    break;
                }
                else
                {
                    finalSipp = getValue[i];
                    break;
                }
            }

            // Not Equal - Higher Side
            else if(getValue[i] > scaled)
            {
                // Compares the distance to each neighbor. With neighbors 0.47 and 0.68 and a
                // scaled value of 0.5, 0.18 > 0.03, so 0.47 is chosen and later multiplied back by
                // pwr.
                if((getValue[i] - scaled) > (scaled - getValue[i - 1]))
                {
                    finalSipp = getValue[i - 1];
                    break;
                }
                else
                {
                    finalSipp = getValue[i];
                    break;
                }
            }

        }
        // Standard only when the nearest series value, scaled back, equals the decoded resistance
        // once rounded to hundredths, as the encode screen rounds.
        if((Math.round(finalSipp * pwr * 100.0) / 100.0)==(res))
            return true;
		else
			return false;
    }

	// Returns the index of the given TKS
	private int indexOfTks(String tks)
	{
		// The coefficient labels are read from the tks string resource on each call; an unmatched
		// label gives 0, as in indexOfMultiplier.
		String [] allTks = getResources().getStringArray(R.array.tks);
		for (int i = 0; i < allTks.length; i++)
		{
			if (allTks[i].equals(tks))
				return i;
		}
		return 0;
	}
}
