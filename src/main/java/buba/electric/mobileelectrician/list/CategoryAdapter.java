/*
 * Binds category rows to list item views and highlights one selected row with a background colour
 * chosen by the app theme preference. CategoryList supplies rows through setItems and sets the
 * highlighted row through setSelectedPosition, and each of these redraws the list.
 */
package buba.electric.mobileelectrician.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;

import java.util.List;

class CategoryAdapter extends ArrayAdapter<CategoryItem> {
	private final LayoutInflater inflater;
	/**
	 * Position of the highlighted row. No row has position -1, so nothing is highlighted until a
	 * position is set.
	 */
	private int selectedPosition = -1;
	private SharedPreferences prefs;
    
	CategoryAdapter(Context context) {
        super(context, R.layout.main_category_list);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
    }
    
	void setSelectedPosition(int position){
		selectedPosition = position;
		// force the ListView to refresh itself
		notifyDataSetChanged();
		}
    
    /**
     * Replaces all rows. A null list, as sent on loader reset, leaves the adapter empty.
     */
    public void setItems(List<CategoryItem> data) {
        clear();
        if (data != null) {
           for (CategoryItem appEntry : data) {
               add(appEntry);
           }
        }
      }
    
    /**
     * The background is set on every call because a recycled convertView may still carry another
     * row's highlight. The theme is read on each call: th_white, which is also the default, gives
     * list_light, and any other value gives list_dark.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       if (convertView == null) {
           convertView = inflater.inflate(R.layout.main_list_item, parent, false);
       }
       CategoryItem item = getItem(position);
       LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.cat_layout);
        TextView viewCategory = ((TextView) convertView.findViewById(R.id.category_label));
        viewCategory.setText(item.getLabel());  // loading text from adapter
        if (selectedPosition == position){ //selection line color
        	if (prefs.getString("themes_preference", "th_white").equals("th_white")) layout.setBackgroundResource(R.color.list_light);
        	else layout.setBackgroundResource(R.color.list_dark);} 
        else{
        	layout.setBackgroundResource(android.R.color.transparent);
        	}
       return convertView;
    	}
}
