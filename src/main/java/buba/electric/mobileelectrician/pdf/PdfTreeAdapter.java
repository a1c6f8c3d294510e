/*
 * Feeds an expandable list from two parallel structures: a list of group strings and, for each
 * group index, a list of child strings. Each string holds a title and a path joined by an
 * underscore. The adapter splits at the first underscore, shows the title and stores the path as
 * the row view's tag. A group whose path is "0" gets a null tag and shows an open or close arrow.
 * A group with a real path hides the arrow.
 */
package buba.electric.mobileelectrician.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;

import java.util.ArrayList;

class PdfTreeAdapter extends BaseExpandableListAdapter {

    /**
     * Used only to get the layout inflater when a row view has to be built.
     */
    private Context context;
    private ArrayList<String> groupItems;
    /**
     * Indexed by group position, so this list must hold one child list for every entry in
     * groupItems.
     */
    private ArrayList<ArrayList<String>> childItems;

    PdfTreeAdapter(Context context, ArrayList<ArrayList<String>> child, ArrayList<String> group) {
        this.context = context;
        childItems = child;
        groupItems = group;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so they change whenever items are inserted or removed.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        View v = view;
        // A group with no children gets a null view instead of an inflated row.
        if (getChildrenCount(groupPosition) == 0) {
            v = null;
        } else {
            if (v == null) {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.pdf_child_view, null);
            }
            // The split uses the first underscore only, so "A_b_c" shows the title "A" and tags
            // the row with "b_c".
            TextView text = v.findViewById(R.id.textChild);
            // get text of child item
            String temp = childItems.get(groupPosition).get(childPosition);
            // divide text to title and path
            int i = temp.indexOf("_");
            // set title
            text.setText(childItems.get(groupPosition).get(childPosition).substring(0, i));
            // set path to tag
            v.setTag(temp.substring(i + 1));
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childItems.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // A view passed back by the list is reused as it is, so its text and tag are overwritten
        // below.
        View v = view;
        if (v == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.pdf_group_view, null);
        }
        TextView text = v.findViewById(R.id.textGroup);
        ImageView image = v.findViewById(R.id.iconGroup);
        // get text of group item
        String temp = groupItems.get(groupPosition);
        // divide text to title and path
        int i = temp.indexOf("_");
        // A group string with no underscore leaves the reused view's text and tag unchanged.
        if(i != -1){
            // set title
            text.setText(temp.substring(0, i));
            // set path to tag
            String path = temp.substring(i + 1);
            // The path "0" marks a group that only expands. A null tag here is what makes the
            // arrow icon appear below.
            if(!path.equals("0")){
                v.setTag(path);
            } else {v.setTag(null);}
        }

        // A tagged group opens a file directly, so the expand arrow is hidden. Untagged groups
        // show the hide icon when expanded and the open icon when collapsed.
        if(v.getTag() != null){
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(isExpanded
                    ? R.drawable.ic_list_hide
                    : R.drawable.ic_list_open);
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
