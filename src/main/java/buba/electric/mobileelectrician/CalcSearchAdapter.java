/*
 * Feeds a list view with calculator entries and narrows them by a case-insensitive name search.
 * The constructor copies the given entries into allItems, while items stays the very list the
 * caller passed in. filter rebuilds items from that copy and tells the view to refresh. getView
 * reads items through a cached ViewHolder to show each entry's name and group.
 */
package buba.electric.mobileelectrician;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CalcSearchAdapter extends BaseAdapter{
	private List<CalcItem> items;
	private LayoutInflater inflater;
	private ArrayList<CalcItem> allItems;
	
	public class ViewHolder {
	    TextView calcName;
	    TextView groupName;
	  }
	CalcSearchAdapter(Context context,List<CalcItem> items) {
		// items is the caller's own list object, so filter clears and refills the caller's list as
		// well.
		this.items = items;
		inflater = LayoutInflater.from(context);
		allItems = new ArrayList<CalcItem>();
		allItems.addAll(items);
	}
	 
	        @Override
	    public int getCount() {
	        return items.size();
	    }

	        public CalcItem getEntry(int position) {
        	return items.get(position);
    	}

	    @Override
	    public Object getItem(int position) {
	        return getEntry(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // A null convertView means there is no recycled row, so one is inflated and its two
	        // text views are cached in the tag for later reuse.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = inflater.inflate(R.layout.search_item, null);
	            holder.calcName = (TextView) convertView.findViewById(R.id.calcName);
	            holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        holder.calcName.setText(items.get(position).getName());
	        holder.groupName.setText(items.get(position).getGroupName());
	        
	        return convertView;
	    }
	
	public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        // An empty query restores every entry. Otherwise both sides are lowercased with the
        // default locale, so "ohm" matches a name like "Ohm law".
        if (charText.length() == 0) {
            items.addAll(allItems);
        } 
        else
        {
            for (CalcItem cn : allItems)
            {
                if (cn.getName().toLowerCase(Locale.getDefault()).contains(charText))
                {
                	items.add(cn);
                }
            }
        }
        notifyDataSetChanged();
    }
	 
}
