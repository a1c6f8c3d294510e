package buba.electric.mobileelectrician.handbook;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;

/**
 * Lists link entries as underlined rows. The visible text is a cleaned tail of each entry, and the
 * full entry is kept as the row's tag.
 */
class LinkListAdapter extends ArrayAdapter<String> {
    private Context context;
    private String[] list;

    LinkListAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.context = context;
        this.list = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is, so the text, underline and tag below are set again on
        // every call.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.link_text, null);
        }

        TextView tv = view.findViewById(R.id.txtlink);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        String build = this.list[position];
        // Shows the text after the last colon with underscores turned into spaces, e.g.
        // "part:Ohm_law" shows "Ohm law". With no colon, lastIndexOf gives -1 and the whole entry
        // is used.
        tv.setText(build.substring(build.lastIndexOf(":") + 1).replace("_", " "));
        view.setTag(build);

        return view;
    }


}
