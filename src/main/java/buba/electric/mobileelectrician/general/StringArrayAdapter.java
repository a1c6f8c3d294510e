/*
 * An ArrayAdapter of strings for spinners that uses the spinner_text layout for its items. The
 * drop-down rows are restyled according to the shared preferences: when "key_text_preference" is
 * on, each row uses bold condensed sans-serif text, and with the white theme the text is also dark
 * gray. The two constructors differ only in whether the items come as a List or an array.
 */
package buba.electric.mobileelectrician.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;

import java.util.List;

public class StringArrayAdapter extends ArrayAdapter<String> {
    Context context;

    private SharedPreferences preferences;

    public StringArrayAdapter(Context context, List<String> procedures) {
        super(context, R.layout.spinner_text, procedures);
        this.context = context;
        // The default SharedPreferences are read again on every getDropDownView call, so a changed
        // setting shows up in rows drawn after the change without building a new adapter.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public StringArrayAdapter(Context context, String[] array) {
        super(context, R.layout.spinner_text, array);
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);

        // When the option is off, the row comes back exactly as the superclass built it. The dark
        // gray color is used only with the white theme, which is also the default when no theme is
        // stored.
        if (preferences.getBoolean("key_text_preference", false)) {
            tv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            if (preferences.getString("themes_preference", "th_white").equals("th_white")) {
                tv.setTextColor(Color.DKGRAY);
            }
        }

        return tv;

    }

}
