/*
 * Shows a description of the appliance class picked in a spinner as styled HTML in a WebView, with
 * a matching class picture. onCreateView reads the theme and layout flags, wires the spinner and
 * fills classDescriptions from four string resources. Each selection then calls showDescription,
 * which builds CSS from the theme and screen type, loads the page and swaps the picture. The
 * spinner position is kept in private preferences under "appl": onStart reads it back and onPause
 * writes it.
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
import android.widget.ImageView;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

public class OtherApplianceFragment extends Fragment {

    private WebView webView;
    private ImageView classImage;
    private ElMySpinner applianceSpinner = null;
    private SharedPreferences savedPrefs, themePrefs;
    /**
     * Read in onCreateView from a boolean resource; it only affects the font size chosen in
     * showDescription.
     */
    private boolean hasThreePanes = false;
    /**
     * Four entries indexed by spinner position, filled at the end of onCreateView; showDescription
     * fails on a null array or on an index above 3.
     */
    private String[] classDescriptions=null;

    // Called when the user selects an appliance
    private void showDescription(int applianceIndex) {
        // Dark colours are the default, and fontSize starts at the phone value.
        String fontSize = "15px", backgroundColor="#2a2b30", fontColor="#eeeeee"; //themes_preference
        // A tablet layout without three panes gets 24px, while a three-pane tablet or a phone
        // keeps 15px.
        if (!hasThreePanes && getResources().getBoolean(R.bool.has_tablet))
            fontSize = "24px";
        // Only "th_white" switches to a white page with black text; it is also the fallback when
        // no theme is stored. Every other value keeps the dark colours.
        if (themePrefs.getString("themes_preference", "th_white").equals("th_white")) {
            backgroundColor = "#ffffff";
            fontColor = "#000000";
        }

        String css = "body {font-family: verdana, arial, sans-serif; font-size:" + fontSize + ";background-color:" + backgroundColor + ";color:" + fontColor + ";}";
        String heading = "<!doctype html> <html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>" + css + "</style></head><body>" +
                "<div class='content'><table  width = '100%'><tr><th align='left' style='border-bottom: 2px solid maroon;padding-bottom: 5px;'><b>"+getResources().getString(R.string.appl_2)+"</b></th></tr>" +
                "<tr><td>";
        // The description string goes into the table cell as raw HTML, so markup inside the string
        // resource is rendered.
        String html = heading + classDescriptions[applianceIndex]+"</td></tr></table><p></p>";
        webView.loadDataWithBaseURL("x-data://base", html, "text/html", "UTF-8", null);

        // Index 0 hides the picture with INVISIBLE, which keeps its layout space so the text does
        // not shift.
        if(applianceIndex==0)
            classImage.setVisibility(ImageView.INVISIBLE);
        else
            classImage.setVisibility(ImageView.VISIBLE);

        // Indexes 1 to 3 each set their own drawable; any other index leaves the previous drawable
        // in place.
        if(applianceIndex==1)
            classImage.setImageResource(R.drawable.class1);
        else if(applianceIndex==2)
            classImage.setImageResource(R.drawable.class2);
        else if(applianceIndex==3)
            classImage.setImageResource(R.drawable.class3);

    }

    // view is created, let's configure it
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate generated view
        final View v = inflater.inflate(R.layout.other_appliance, container, false);

        // hasThreePanes starts false and is only ever set to true here.
        if (getResources().getBoolean(R.bool.has_three_panes))
            hasThreePanes = true;
        //Preferences
        themePrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        savedPrefs = getActivity().getSharedPreferences(getString(R.string.applsave_name), Context.MODE_PRIVATE);

        //initialize imageview and webview and set webview
        classImage = (ImageView) v.findViewById(R.id.img_class);
        // WebView
        webView = (WebView) v.findViewById(R.id.applview);
        // This background matches the CSS background built in showDescription, so the WebView
        // shows the same colour before and after the page loads.
        if (themePrefs.getString("themes_preference", "th_white").equals("th_white"))
            webView.setBackgroundColor(Color.parseColor("#ffffff"));
        else
            webView.setBackgroundColor(Color.parseColor("#2a2b30"));
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setVerticalScrollBarEnabled(false);

        //set spinner
        applianceSpinner = (ElMySpinner) v.findViewById(R.id.sp_appl);
        ArrayAdapter<String> typeAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.class_appl));
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        applianceSpinner.setAdapter(typeAdapter);
        applianceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                showDescription(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Filled after the listener is attached; the spinner delivers its first selection after
        // layout, by which point this array exists.
        classDescriptions= new String[]{v.getResources()
                .getString(R.string.class0), v.getResources()
                .getString(R.string.class1), v.getResources()
                .getString(R.string.class2), v.getResources()
                .getString(R.string.class3)};

        return v;
    }

    @Override
    public void onStart() {
        // A position never saved falls back to 0, the entry that hides the picture.
        super.onStart();

        //restore saved data
        applianceSpinner.setSelection(savedPrefs.getInt("appl", 0));
    }

    @Override
    public void onPause() {
        super.onPause();

        //save inputs
        SharedPreferences.Editor editor = savedPrefs.edit();
        // Saved with apply, which writes in the background without blocking the pause.
        editor.putInt("appl", applianceSpinner.getSelectedItemPosition());
        editor.apply();
    }
}
