/*
 * Turns a list of FileItem objects into list rows, each with an icon chosen by the item's type,
 * the name and an info line. Rows are recycled: a ViewHolder attached as the view's tag caches the
 * child views, so a reused row skips the lookups. The adapter keeps its own reference to the same
 * list it passes to ArrayAdapter, and both getFileItem and getView index into it.
 */
package buba.electric.mobileelectrician.fileexplorer;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;

import java.util.List;

public class FileAdapter extends ArrayAdapter
{
    private Context context;
    private int layoutId;
    /**
     * The same list given to the superclass, so row positions match; every element must be a
     * FileItem or the reads fail with a ClassCastException.
     */
    private List<FileItem> items;

    /**
     * Holds the three child views found once when a row is inflated.
     */
    private static class ViewHolder  {
        ImageView icon;
        TextView nameView;
        TextView infoView;
    }

    /**
     * textViewResourceId is used as the whole row layout to inflate, not as a TextView id.
     */
    public FileAdapter(Context context, int textViewResourceId, List objects)
    {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.layoutId = textViewResourceId;
        this.items = objects;
    }

    public FileItem getFileItem(int position)
    {
        return items.get(position);
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the FileItem at that position instead of the raw element, so callers of getItem
        // get the same object as getFileItem.
        return getFileItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view; otherwise the cached holder
        // is taken from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);

            // Only on API 17 with a right-to-left configuration, the row's RelativeLayout is
            // forced to left-to-right.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    RelativeLayout rt = (RelativeLayout) convertView.findViewById(R.id.file_layout);
                    rt.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            }
            holder = new  ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.fd_Icon1);
            holder.nameView = (TextView) convertView.findViewById(R.id.TextView01);
            holder.infoView = (TextView) convertView.findViewById(R.id.TextView02);
            // The tag is what lets the else branch recover this holder when the view is reused.
            convertView.setTag(holder);

        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        FileItem file= items.get(position);
        if (file != null)
        {
            String s = file.getType();
            int p;
            // Maps the type tag to an index and then to a drawable. An unknown tag gives -1, which
            // matches no case, so a recycled row keeps its previous icon.
            switch(s) {
                case "folder":
                    p = 0;
                    break;
                case "pdf":
                    p = 1;
                    break;
                case "html":
                    p = 2;
                    break;
                case "image":
                    p = 3;
                    break;
                case "other":
                    p = 4;
                    break;
                default:
                    p = -1;
            }
            switch(p) {
                case 0:
                    holder.icon.setImageResource(R.drawable.folder);
                    break;
                case 1:
                    holder.icon.setImageResource(R.drawable.ic_pdf);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.html);
                    break;
                case 3:
                    holder.icon.setImageResource(R.drawable.image);
                    break;
                case 4:
                    holder.icon.setImageResource(R.drawable.ic_description);
                    break;
            }

            // The null checks let a row layout without these ids still render.
            if (holder.nameView != null)
            {
                holder.nameView.setText(file.getName());
            }
            if (holder.infoView != null)
            {
                holder.infoView.setText(file.getInfo());
            }
        }
        return convertView;
    }

}
