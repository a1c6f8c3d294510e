/*
 * Lists help topics by category. A row of image buttons picks a category, swaps the string array
 * shown in the list and the toolbar title, and highlights the chosen button. Tapping a list row
 * builds a topic name from the category's prefix and the row's position, then opens HelpActivity
 * with it. Three more buttons open fixed topics without changing the selection. The selected
 * button's id is saved to preferences on pause and replayed as a click on start, so the last
 * category returns.
 */
package buba.electric.mobileelectrician;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import buba.electric.mobileelectrician.search.FindHandBook;

import java.util.ArrayList;
import java.util.List;

public class HelpContainerActivity extends MainBaseClass
{
	/**
	 * Toolbar title for the current category. Only category clicks set it, so the three
	 * fixed-topic buttons leave the previous title in place.
	 */
	private String title;
	/**
	 * Index 0 to 12 of the current category; the list click handler reads it to choose the topic
	 * prefix.
	 */
	private int selectedCategory = 0;
	/**
	 * selectedView is the highlighted category button. handbookView, settingView and calcView are
	 * kept so that clicks on them can be told apart from category clicks.
	 */
	private ImageView selectedView, defaultView = null, 
			handbookView,
			settingView, calcView;
	/**
	 * themePrefs decides the highlight color; savePrefs holds the last selected button id under
	 * "iv".
	 */
	private SharedPreferences themePrefs,
			savePrefs;
	private CategoryAdapter adapter = null;
	private String[] items = null;
	/**
	 * Starts HelpActivity with a fade. The name becomes the "name" extra that HelpActivity hands
	 * to its fragment.
	 */
	public void openHelp(String name)
	{
		Intent intent = new Intent(HelpContainerActivity.this,
                HelpActivity.class);
		intent.putExtra("name", name);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
	}

	/**
	 * Keeps the first character as it is and lower-cases the rest, so "CABLE" becomes "Cable". The
	 * string must hold at least one character, or substring throws.
	 */
	private String capitalize(String string)
	{
		return string.substring(0, 1).concat(string.substring(1).toLowerCase());
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_container);
		Toolbar tb = (Toolbar)findViewById(R.id.help_toolbar);
		setSupportActionBar(tb);
		if (getSupportActionBar() != null) {
			// Show the Up button in the action bar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (SharedFlags.isEnabled()) SharedFlags.reset();
		ImageButton searchButton = (ImageButton) findViewById(R.id.button_search);
		searchButton.setOnClickListener(new android.view.View.OnClickListener()
		{
            public void onClick(View view)
            {
                Intent intent = new Intent();
                intent.setClass(HelpContainerActivity.this, FindHandBook.class);
                intent.putExtra("help_container", true);
                startActivity(intent);
            }
        });
		themePrefs = PreferenceManager.getDefaultSharedPreferences(this);
		savePrefs = getBaseContext().getSharedPreferences(getString(R.string.hsave_name),
                0);
		// The first title uses the same label as category 0, matching the list filled below.
		getSupportActionBar().setTitle(capitalize(getResources().getString(
                R.string.om_label)));
		defaultView = (ImageView) findViewById(R.id.imageView0);
		defaultView.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView1))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView2))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView3))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView4))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView5))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView6))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView7))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView8))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView9))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView10))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView11))
				.setOnClickListener(itemClickListener);
		((ImageView) findViewById(R.id.imageView12))
				.setOnClickListener(itemClickListener);
		handbookView = (ImageView) findViewById(R.id.imageView13);
		handbookView.setOnClickListener(itemClickListener);
		settingView = (ImageView) findViewById(R.id.imageView14);
		settingView.setOnClickListener(itemClickListener);
		calcView = (ImageView) findViewById(R.id.imageView15);
		calcView.setOnClickListener(itemClickListener);
		// The list starts with category 0's items, which agrees with selectedCategory starting at
		// 0.
		items = getResources().getStringArray(R.array.omhs_select);
		ListView lw = (ListView) findViewById(R.id.list);
		List<String> my_items = new ArrayList<String>();
		for (String s : items)
		{
			my_items.add(String.valueOf(s));
		}
		this.adapter = new CategoryAdapter(this, R.layout.sublist_row, my_items);
		lw.setAdapter(this.adapter);
		lw.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id)
			{
				// For example, category 3 with the third row (position 2) gives "w2".
				String name = "";
				switch (selectedCategory)
				{
				case 0:
					name = "omlaw";
					break;
				case 1:
					name = "c";
					break;
				case 2:
					name = "r";
					break;
				case 3:
					name = "w";
					break;
				case 4:
					name = "pye";
					break;
				case 5:
					name = "nec";
					break;
				case 6:
					name = "csa";
					break;
				case 7:
					name = "iec";
					break;
				case 8:
					name = "m";
					break;
				case 9:
					name = "o";
					break;
				case 10:
					name = "conv";
					break;
				case 11:
					name = "smoko";
					break;
				case 12:
					name = "cable";
					break;
				}
				openHelp(name + String.valueOf(position));
			}
		});
		// The first category counts as selected before onStart replays the saved choice. This
		// gives the click handler a view to clear and onPause an id to store.
		selectedView = defaultView;
		defaultView.setBackgroundResource(android.R.color.transparent);
	}

	/**
	 * Inflates a new main_list_item row for every position, ignoring convertView. Each label comes
	 * from the list the adapter was built with, which ArrayAdapter's clear and add change in
	 * place.
	 */
	private class CategoryAdapter extends ArrayAdapter<String>
	{
		private List<String> labels;
		private Context context;

		CategoryAdapter(Context context, int resource,
                               List<String> labels)
		{
			super(context, resource, labels);
			this.context = context;
			this.labels = labels;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_list_item, parent, false);
			TextView textView = (TextView) view.findViewById(R.id.category_label);
			textView.setText(labels.get(position));
			return view;
		}
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// The old highlight is cleared only when a category button is clicked; the three
			// fixed-topic buttons keep the current highlight.
			ImageView v = (ImageView) view;
			if (selectedView != null
					&& (v.getId() != handbookView.getId())
					&& (v.getId() != settingView.getId())
					&& (v.getId() != calcView.getId())) 
				selectedView.setBackgroundResource(android.R.color.transparent);
			switch (v.getId())
			{
			case R.id.imageView0:
				items = getResources().getStringArray(R.array.omhs_select);
				selectedCategory = 0;
				title = capitalize(getResources().getString(
						R.string.om_label));
				break;
			case R.id.imageView1:
				items = getResources()
						.getStringArray(R.array.capacity_select);
				selectedCategory = 1;
				title = capitalize(getResources().getString(
						R.string.cap_label));
				break;
			case R.id.imageView2:
				items = getResources().getStringArray(
						R.array.resistance_select);
				selectedCategory = 2;
				title = capitalize(getResources().getString(
						R.string.resistance_label));
				break;
			case R.id.imageView3:
				items = getResources().getStringArray(
						R.array.wire_select);
				selectedCategory = 3;
				title = capitalize(getResources().getString(
						R.string.wire_label));
				break;
			case R.id.imageView4:
				items = getResources().getStringArray(
						R.array.pye_select);
				selectedCategory = 4;
				title = getResources().getString(
						R.string.pye_label);
				break;
			case R.id.imageView5:
				items = getResources().getStringArray(
						R.array.nec_select);
				selectedCategory = 5;
				title = getResources().getString(
						R.string.nec_label);
				break;
			case R.id.imageView6:
				items = getResources().getStringArray(
						R.array.csa_select);
				selectedCategory = 6;
				title = getResources().getString(
						R.string.csa_label);
				break;
			case R.id.imageView7:
				items = getResources().getStringArray(
						R.array.vde_select);
				selectedCategory = 7;
				title = getResources().getString(
						R.string.vde_label);
				break;
			case R.id.imageView8:
				items = getResources().getStringArray(
						R.array.motor_select);
				selectedCategory = 8;
				title = capitalize(getResources().getString(
						R.string.motor_label));
				break;
			case R.id.imageView9:
				items = getResources()
						.getStringArray(R.array.other_select);
				selectedCategory = 9;
				title = capitalize(getResources().getString(
						R.string.other_label));
				break;
			case R.id.imageView10:
				items = getResources().getStringArray(
						R.array.converter_select);
				selectedCategory = 10;
				title = capitalize(getResources().getString(
						R.string.convert_label));
				break;
			case R.id.imageView11:
				selectedCategory = 11;
				items = getResources().getStringArray(
						R.array.smoko_help);
				title = capitalize(getResources().getString(
						R.string.smoko_label));
				break;
			case R.id.imageView12:
				selectedCategory = 12;
				items = getResources().getStringArray(
						R.array.cable_select);
				title = capitalize(getResources().getString(
						R.string.cable_label));
				break;
			// These three open a fixed topic and leave items, selectedCategory and title
			// unchanged, so the list below is refilled with the same items.
			case R.id.imageView13:
				openHelp("handbook1");
				break;
			case R.id.imageView14:
				openHelp("setting1");
				break;
			case R.id.imageView15:
				openHelp("calc1");
				break;
			}
			if (adapter != null)
			{
				// Only a non-empty adapter is refilled; an empty one stays empty.
				if (adapter.getCount() != 0)
				{
					adapter.clear();
					for (String s : items)
					{
						adapter.add(String.valueOf(s));
					}
				}
			}
			if ((v.getId() != handbookView.getId())
					&& (v.getId() != settingView.getId())
					&& (v.getId() != calcView.getId())) 
			{
				// The default "th_white" applies when the preference is unset; any other value
				// gets the dark color.
				if (themePrefs.getString("themes_preference", "th_white").equals("th_white")) 
					v.setBackgroundResource(R.color.ripple_light);
				else v.setBackgroundResource(R.color.ripple_dark);
				selectedView = v;
			}
			// The title is set again on every click, so fixed-topic clicks show the last
			// category's title again.
			if (getSupportActionBar()!=null) getSupportActionBar().setTitle(title);
		}
	};

	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the highlighted button's id so onStart can restore the category.
		SharedPreferences.Editor editor = savePrefs.edit();
		editor.putInt("iv", selectedView.getId());
		editor.apply();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Falls back to the first category when nothing was saved; handbook and setting ids are
		// also mapped back to it.
		int n = savePrefs.getInt("iv", defaultView.getId());
		if ((n == handbookView.getId()) || (n == settingView.getId())) n = defaultView.getId();
		try
		{
			// The saved id is replayed as a click so the whole selection path runs again. If the
			// lookup or the click throws, the first category is clicked instead.
			ImageView iv = (ImageView) findViewById(n);
			if (iv != null) iv.performClick();
		}
		catch (Exception e)
		{
			defaultView.performClick();
		}
	}
}
