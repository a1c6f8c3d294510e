/*
 * Shows handbook entries as rows with a title and an icon chosen from the entry's text. The
 * adapter keeps the list it passes to ArrayAdapter and reads each title from it by position.
 */
package buba.electric.mobileelectrician.handbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;

import java.util.List;

class HandbookListAdapter extends ArrayAdapter<String> {
    private List<String> items;
    private Context context;


    HandbookListAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new handlist_row; parent supplies only layout parameters, since
        // attachToRoot is false.
        view = vi.inflate(R.layout.handlist_row, parent, false);
        TextView tt = view.findViewById(R.id.booktitle);
        ImageView i = view.findViewById(R.id.hand_sd_Icon);
        // The checks run in order and the first match wins: exact matches for the special-folder
        // name and "Screenshots", then substring checks. So a title containing both "PDF" and the
        // my-folder text gets the PDF icon, and anything unmatched gets the html icon.
        if (items.get(position).equals(context.getResources().getString(R.string.hand_other_name))) {
            i.setImageResource(R.drawable.ic_folder_special);
        } else if (items.get(position).equals("Screenshots")) {
            i.setImageResource(R.drawable.ic_photo_library);
        } else if (items.get(position).contains("PDF")) {
            i.setImageResource(R.drawable.ic_pdf);
        } else if (items.get(position).contains(context.getResources().getString(R.string.hand_my_folder))) {
            i.setImageResource(R.drawable.folder);
        } else {
            i.setImageResource(R.drawable.html);
        }


        tt.setText(items.get(position));
        return view;

    }


}
