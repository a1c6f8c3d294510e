/*
 * Shows a cable colour-coding table in a WebView, with a spinner choosing which standard's table
 * to show. Picking a spinner item calls showColorScheme. It loads a theme stylesheet and the
 * chosen table from raw resources by name, wraps them in one HTML page and hands that page to the
 * WebView. onCreateView must run first, since it picks the stylesheet name from the theme and
 * wires the spinner. onStart restores the last spinner position from private preferences and
 * onPause writes it back under the same key, so the choice survives leaving the screen.
 */
package buba.electric.mobileelectrician.cableloss;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class CableColorFragment extends Fragment {

    private WebView webView;
    private ElMySpinner standardSpinner = null;
    private SharedPreferences prefs;
    /**
     * Raw resource name of the stylesheet; it stays "report" unless onCreateView finds the dark
     * theme.
     */
    String reportName="report";

    /**
     * Returns the whole resource as text, with a '\n' after every line including the last. A read
     * failure discards any text read so far and returns an empty string. Closing the
     * BufferedReader in finally also closes the wrapped stream on both paths.
     */
    public static String readRawResource(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in, 8192); //8K
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while (( line = buf.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return "";
        } finally {
            try {
                buf.close();
            } catch (IOException ignored) {
            }
        }
        return text.toString();
    }

    // Create UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.other_cable_color, container, false);
        // Holds only the saved spinner position, under key "clr"; the file name comes from a
        // string resource.
        prefs = getActivity().getSharedPreferences(getString(R.string.ccolor_save_name), Context.MODE_PRIVATE);
        standardSpinner = (ElMySpinner) v.findViewById(R.id.sp_standard_color);
        ArrayAdapter<String> typeAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.spin_standard_color));
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        standardSpinner.setAdapter(typeAdapter);
        // Each selection, including the one restored in onStart, rebuilds and reloads the whole
        // page.
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showColorScheme(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //webview
        webView = (WebView) v.findViewById(R.id.colorview);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setVerticalScrollBarEnabled(false);

        SharedPreferences themePrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Any theme value other than "th_dark" keeps the white background and the light
        // stylesheet, including a missing value, which falls back to "th_white". Setting
        // reportName here, before the view is returned, lets every later showColorScheme call use
        // the matching stylesheet.
        if (themePrefs.getString("themes_preference", "th_white").equals("th_dark")){
            webView.setBackgroundColor(Color.parseColor("#2a2b30"));
            reportName="report_dark";
        }
        else
            webView.setBackgroundColor(Color.parseColor("#ffffff"));

        return v;
    }

    @Override
    public void onStart() {
        // prefs and standardSpinner come from onCreateView, which the fragment lifecycle runs
        // before onStart; a position never saved falls back to 0.
        super.onStart();
        //restore saved data
       standardSpinner.setSelection(prefs.getInt("clr", 0));
    }

    //show scheme depending on the selected standard
    void showColorScheme(int position){
        // Positions 0, 1 and 2 each pick their own table; any other position keeps this default,
        // so the first table is shown.
        String colorRaw = "cable_color_iec";
        switch(position){
            case 0:
                colorRaw = "cable_color_iec";
                break;
            case 1:
                colorRaw = "cable_color_us";
                break;
            case 2:
                colorRaw = "cable_color_cec";
                break;
        }
        String extras="";
        // Both names are turned into raw resource ids by name under the app's package, so renaming
        // a raw file breaks the lookup without a compile error.
        String reportStr = readRawResource(getActivity(), getResources().getIdentifier(reportName, "raw", "buba.electric.mobileelectrician"));
        String colorStr = readRawResource(getActivity(), getResources().getIdentifier(colorRaw, "raw", "buba.electric.mobileelectrician"));
        // Only the Arabic language code adds a right-to-left direction attribute. For example,
        // position 2 under an Arabic locale on the dark theme reads report_dark and
        // cable_color_cec and opens the body as <body dir = rtl>.
        switch(Locale.getDefault().getLanguage()) {
            case "ar":
                extras+="dir = rtl";
                break;
            default:
                break;
        }
        // The stylesheet text sits in a style element ahead of the html element, and the table
        // markup goes inside body unchanged.
        String html = "<?xml version='1.0' encoding='UTF-8'?><style type='text/css'>"+reportStr + "</style><html><body " + extras + ">" + colorStr + "</body></html>";
        webView.loadDataWithBaseURL("x-data://base", html, "text/html", "UTF-8" , null);
    }

    @Override
    public void onPause() {
        super.onPause();
        //save inputs
        SharedPreferences.Editor editor = prefs.edit();
        // Saved with apply, so the write finishes in the background without blocking the pause.
        editor.putInt("clr", standardSpinner.getSelectedItemPosition());
        editor.apply();
    }
}
