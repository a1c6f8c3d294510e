/*
 * Shows bookmarks in a list, one row per item. Each row has the bookmark title, its location in
 * magenta and a fixed HTML icon, all read by position from the same list handed to the
 * ArrayAdapter base.
 */
package buba.electric.mobileelectrician.handbook;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;

import java.util.List;

class BookmarkAdapter extends ArrayAdapter<BookmarkItem> {
    private Context context;
    private List<BookmarkItem> items;

    BookmarkAdapter(Context context, int resourceId, List<BookmarkItem> items) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each row is
        // built from scratch every time it is shown.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.hand_row, parent, false);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.name_bookmark);
        TextView txtLoc = (TextView) rowView.findViewById(R.id.name_location);
        txtLoc.setTextColor(Color.MAGENTA);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imgIcon);
        imageView.setImageResource(R.drawable.html);

        // The position indexes items directly, so the list must still hold that index when the row
        // is drawn.
        txtTitle.setText(items.get(position).getTitle());
        txtLoc.setText(items.get(position).getLocation());
        return rowView;
    }
}
