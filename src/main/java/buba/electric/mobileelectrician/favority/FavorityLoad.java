/*
 * Lets the user pick a calculator to save as a favorite. At creation it builds twelve group labels
 * from string resources, and for each label a child list from a matching string array, keyed by
 * the label text. The inner expandable-list adapter renders these shared structures. Tapping a
 * child writes a FavoriteEntry and finishes the activity: the child text becomes the name, the
 * group index the category, and the child index the calculation. The database is opened lazily on
 * the first tap and closed in onDestroy.
 */
package buba.electric.mobileelectrician.favority;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams")
public class FavorityLoad extends MainBaseClass  {

    GroupListAdapter mAdapter;
    /**
     * Both collections are created by getScreenWidth and handed by reference to the adapter, so
     * they must be filled before setAdapter.
     */
    List<String> mGroups;
    HashMap<String, List<String>> mChildren;
    ExpandableListView mListView ;
    private FavoriteDatabase database = null;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favority_load);
        Toolbar toolbar = (Toolbar) findViewById(R.id.favority_view_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.add_favority_title));
        }
        mListView = (ExpandableListView) findViewById(R.id.list_favority_load);
        mListView.setGroupIndicator(null);
        // This call must come before the adapter is built. It assigns new mGroups and mChildren
        // objects, and the adapter keeps whatever references it receives, so building the adapter
        // first would give it nulls.
        getScreenWidth();
        mAdapter = new GroupListAdapter(this, mGroups, mChildren);
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Children are looked up by the group's label text, so the lookup relies on the
                // twelve labels being distinct strings.
                String value = mChildren.get(mGroups.get(groupPosition)).get(childPosition);

                // A new connection is opened only when none exists yet or the previous one was
                // closed.
                if (database == null || !database.isOpen())
                    database = new FavoriteDatabase(FavorityLoad.this);

                // This id goes into the entry, but addFavorite writes only name, category and
                // calculation, so the stored _id comes from SQLite.
                long newPosition = database.getLastPosition() + 1;

                // For example, the third child under the fourth group, the wire group at index 3,
                // is saved with category 3 and calculation 2. FavorityView later sends these
                // values as catIndex and calcIndex.
                FavoriteEntry favoriteEntry = new FavoriteEntry(newPosition, value, groupPosition, childPosition);
                database.addFavorite(favoriteEntry);
                // onSupportNavigateUp calls finish, so one tap both saves the favorite and returns
                // to the previous screen.
                onSupportNavigateUp();

                return false;
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection exists only if a child was tapped, so it is closed only in that case.
        if (database != null)
            database.close();
    }


    private void getScreenWidth() {

        String[] values;

        // The position of each label here is the category index saved with a favorite (0 to 11).
        // FavorityView's calcNames must list the labels in the same order to map a stored category
        // back to its label.
        String natoms[] = new String[] { getResources().getString(R.string.om_label),
                getResources().getString(R.string.cap_label),
                getResources().getString(R.string.resistance_label),
                getResources().getString(R.string.wire_label),
                getResources().getString(R.string.pye_label),
                getResources().getString(R.string.nec_label),
                getResources().getString(R.string.csa_label),
                getResources().getString(R.string.vde_label),
                getResources().getString(R.string.motor_label),
                getResources().getString(R.string.other_label),
                getResources().getString(R.string.convert_label),
                getResources().getString(R.string.cable_label)};

        mGroups = new ArrayList<>();
        mChildren = new HashMap<>();

        // Add parents
        Collections.addAll(mGroups, natoms);

        // Add children

        //0 OM
        values = getResources().getStringArray(R.array.omhs_select);
        // A fresh list is created for every group. Reassigning child, rather than clearing and
        // reusing it, keeps the lists already stored under earlier groups intact.
        ArrayList<String> child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(0), child);

        //1 capacity
        values = getResources().getStringArray(R.array.capacity_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(1), child);

        // 2 Resistances
        values = getResources().getStringArray(R.array.resistance_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(2), child);

        //3 wire
        values = getResources().getStringArray(R.array.wire_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(3), child);

        // 4 PUE
        values = getResources().getStringArray(R.array.pye_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(4), child);

        // 5 NEC
        values = getResources().getStringArray(R.array.nec_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(5), child);

        // 6 CSA
        values = getResources().getStringArray(R.array.csa_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(6), child);

        // 7 VDE
        values = getResources().getStringArray(R.array.vde_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(7), child);

        // 8 Motor
        values = getResources().getStringArray(R.array.motor_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(8), child);

        // 9 Other
        values = getResources().getStringArray(R.array.other_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(9), child);

        // 10 Converters
        values = getResources().getStringArray(R.array.converter_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(10), child);

        // 11 Cable lenght
        values = getResources().getStringArray(R.array.cable_select);
        child = new ArrayList<>();
        Collections.addAll(child, values);
        mChildren.put(mGroups.get(11), child);

    }
    /**
     * Reads groups and children straight from the activity's collections and does not copy them.
     */
    private class GroupListAdapter extends BaseExpandableListAdapter {

        private Context mContext;
        private List<String> mListDataPGroup;
        private HashMap<String, List<String>> mListDataPChild;

        GroupListAdapter(Context context, List<String> listDataParent, HashMap<String, List<String>> listChildData) {
            this.mContext = context;
            this.mListDataPGroup = listDataParent;
            this.mListDataPChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return this.mListDataPChild.get(this.mListDataPGroup.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are simply positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String childText = (String) getChild(groupPosition, childPosition);
            // A row is inflated only when no recycled view is offered; otherwise the recycled
            // view's text is overwritten.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent means the root layout parameters from the XML are
                // not applied.
                convertView = inflater.inflate(R.layout.pdf_child_view, null);
            }
            TextView itemName = (TextView) convertView.findViewById(R.id.textChild);
            itemName.setText(childText);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this.mListDataPChild.get(this.mListDataPGroup.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.mListDataPGroup.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.mListDataPGroup.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String groupText = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.pdf_group_view, null);
            }
            TextView textGroup = (TextView) convertView.findViewById(R.id.textGroup);
            textGroup.setText(groupText);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iconGroup);
            // The group icon switches with the expansion state, so it must be set on every bind,
            // including for recycled views.
            int imageResourceId = isExpanded ? R.drawable.ic_list_hide : R.drawable.ic_list_open;
            imageView.setImageResource(imageResourceId);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable, because ExpandableListView delivers onChildClick only
            // for selectable children.
            return true;
        }
    }

}
