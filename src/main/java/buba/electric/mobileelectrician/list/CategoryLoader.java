/*
 * Loads the row labels of one category, chosen by the index given at construction, from a string
 * array resource on a background thread, and wraps each label in a CategoryItem. The built list is
 * cached in items. Starting again re-delivers the cache and reloads only when content changed or
 * nothing is cached. Stopping cancels a running load, and reset drops the cache.
 */
package buba.electric.mobileelectrician.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import buba.electric.mobileelectrician.R;

import java.util.ArrayList;
import java.util.List;

class CategoryLoader extends AsyncTaskLoader<List<CategoryItem>> {
	@SuppressLint("StaticFieldLeak")
	private Context context;      
	private int categoryIndex;    
	private List<CategoryItem> items;         
	
	CategoryLoader(Context context, int index) {
	    super(context);
	    categoryIndex = 0;
	    this.context = context;
	    categoryIndex = index;
		}
	
    /**
     * Maps categories 0 to 12 to their string arrays. Any other index yields the empty array and
     * so an empty list. The order within each array sets the row positions, which
     * CategoryList.openCalculation reads as calcId.
     */
    private String[] getOptions(int i){
		  String[] opt = {};
		  switch (i){
		  case 0: opt = context.getResources().getStringArray(R.array.omhs_select);
            break;
		  case 1: opt = context.getResources().getStringArray(R.array.capacity_select);
		  break;
		  case 2: opt = context.getResources().getStringArray(R.array.resistance_select);
		  break;
		  case 3: opt = context.getResources().getStringArray(R.array.wire_select);
		  break;
		  case 4: opt = context.getResources().getStringArray(R.array.pye_select);
		  break;
		  case 5: opt = context.getResources().getStringArray(R.array.nec_select);
		  break;
		  case 6: opt = context.getResources().getStringArray(R.array.csa_select);
		  break;
		  case 7: opt = context.getResources().getStringArray(R.array.vde_select);
		  break;		  
		  case 8: opt = context.getResources().getStringArray(R.array.motor_select);
		  break;
		  case 9: opt = context.getResources().getStringArray(R.array.other_select);
		  break;
		  case 10: opt = context.getResources().getStringArray(R.array.converter_select);
		  break;
		  case 11: opt = context.getResources().getStringArray(R.array.cable_select);
		  break;
		  case 12: opt = context.getResources().getStringArray(R.array.smoko_select);
		  break;
		  }
		  return opt;
		  }
    
    private void onDataChanged() {}  // plain string items hold no resources to release

	/**
	 * Stores the list even while stopped so that onStartLoading can re-deliver it. The list is
	 * passed to the callbacks only while the loader is started.
	 */
	@Override
	public void deliverResult(List<CategoryItem> items) {
		if (isReset()) {
	       if (items != null) onDataChanged(); }
		this.items = items;
		if (isStarted()) super.deliverResult(items);
		if (items != null) onDataChanged();
		}
	
	@Override
	public void onCanceled(List<CategoryItem> items) {
	    super.onCanceled(items);
	    onDataChanged();
	    }	
	
	@Override
	public List<CategoryItem> loadInBackground() {
		return buildItems(); }
	
	@Override
	protected void onStartLoading() {
	    // The cached list is shown at once. A new load runs only after a content change or when
	    // nothing is cached yet.
	    if (items != null) deliverResult(items);
	    if (takeContentChanged() || items == null) forceLoad();
	}

	@Override
	protected void onStopLoading() {
	    cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (items != null) {
	        onDataChanged();
	        items = null; }
		}
	
	/**
	 * The array length is taken once, and the array is fetched again for each element. An index
	 * outside 0 to 12 returns an empty list.
	 */
	public List<CategoryItem> buildItems() {
		int length = getOptions(categoryIndex).length;
		List<CategoryItem> list = new ArrayList<>(length);
		for (int i = 0; i < length; i++) {
			list.add(new CategoryItem(getOptions(categoryIndex)[i])); }
        return list;
	    }
}
