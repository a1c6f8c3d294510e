/*
 * Explains a two-digit IP code. Two spinners pick the first and the second digit, and each pick
 * rebuilds a WebView page with one table per digit, each showing the chosen label and its
 * description. The description arrays are built in onCreateView and indexed directly by spinner
 * position: seven entries for the first digit and ten for the second. Page colours follow the
 * "themes_preference" setting. onPause saves both positions with the current language, and
 * onResume restores them only when that language still matches; otherwise it resets both spinners
 * to 0.
 */
package buba.electric.mobileelectrician.cableloss;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.util.Locale;

public class IpFragment extends Fragment {
    private WebView webView;
    ViewGroup container;
    private ElMySpinner firstSpinner = null;
    private ElMySpinner secondSpinner = null;
    private boolean threePanes = false;
    private String[] descriptions1 = null;
    private String[] descriptions2 = null;
    private SharedPreferences defaultPrefs;
    /**
     * Starts as "en" and is replaced in onResume with the device language; onPause saves it as
     * "lang".
     */
    String language = "en";
    private SharedPreferences ipPrefs;

    /**
     * Rebuilds the whole HTML page on every call from the two positions. The positions must lie
     * inside descriptions1 and descriptions2, since they index those arrays directly.
     */
    private void showDescriptions(int position1, int position2) {
        String codeHtml;
        String bsCss;
        String bodyColor;
        String tblColor = "rgba(0, 170, 238, 0.3)";
        String fontSize = "16px";
        // The larger font is used only on a tablet that is not showing three panes; all other
        // cases keep 16px.
        if (!threePanes && getResources().getBoolean(R.bool.has_tablet))
            fontSize = "24px";

        // Any theme value other than "th_white", including an unknown one, gets the dark colours.
        if (defaultPrefs.getString("themes_preference", "th_white").equals("th_white")) {
            //  light theme
            bodyColor = "#ffffff";
            bsCss = "#000000";
        } else {
            //  dark theme
            bsCss = "#eeeeee";
            bodyColor = "#2a2b30";
        }
        String def;
        // create HTML tables for both selected IP digits
        String st = getResources().getString(R.string.ip_1_a);
        String st1 = getResources().getString(R.string.ip_1_b);
        String st2 = getResources().getString(R.string.ip_2_b);
        String note = "";
        String rtl = "";
        if (ViewCompat.getLayoutDirection(getView()) == ViewCompat.LAYOUT_DIRECTION_RTL)
            rtl = "<HTML dir='rtl'>";

        def = "body {font-family: verdana, arial, sans-serif; font-size:" + fontSize +
                ";background-color:" + bodyColor + ";color:" + bsCss +
                ";} table {border-color:#bbbbbb} th,td {border: 1px solid #bbbbbb; padding: 4px}";
        // Only for an Arabic locale, first-digit positions 1 to 4 add a footnote shown between the
        // two tables; other positions and locales leave the paragraph empty.
        if (Locale.getDefault().getLanguage().equals("ar")) {

            // The footnote follows the first spinner's current position, not the position1
            // argument.
            switch (firstSpinner.getSelectedItemPosition()) {
                case 1:
                case 2:
                case 3:
                case 4:
                    note = "* \u0642\u0637\u0631 \u0627\u0644\u062c\u0633\u0645 \u0643\u0627\u0645\u0644\u0627\u064b \u0644\u0646 \u064a\u0639\u0628\u0631 \u0645\u0646 \u062e\u0644\u0627\u0644 \u0641\u062a\u062d\u0629 \u0627\u0644\u0639\u0644\u0628\u0629";
                    break;
                case 5:
                case 6:
                default:
            }
        }

        codeHtml = "<!doctype html>" + rtl +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' " +
                "content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>"
                + def + "</style>" +
                "</head><body><div class='content'>" +
                "<table width = '100%'><tr style='background-color:" + tblColor +
                "'><th align='left'><b>" + st + "</b></th><th><b>" + st1 + "</b></th></tr>" +
                "<tr><td style='background-color:" + tblColor + "'><b>" + firstSpinner.getSelectedItem().toString() +
                "</b></td><td>" + descriptions1[position1] + "</td><tr></table>" +
                "<p>" + note + "</p> " +
                "<table width = '100%'><tr style='background-color:" + tblColor +
                "'><th align='left'><b>" + st + "</b></th><th><b>" + st2 + "</b></th></tr>" +
                "<tr><td style='background-color:" + tblColor + "'><b>" + secondSpinner.getSelectedItem().toString() +
                "</b></td><td>" + descriptions2[position2] + "</td><tr></table>" +
                "</div></body></html>" +
                "<p></p>";
        // The base URL gives the inline page an origin for its relative references, and no history
        // URL is kept.
        webView.loadDataWithBaseURL("x-data://base", codeHtml, "text/html", "UTF-8", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.other_ip, container, false);
        this.container = container;
        if (getResources().getBoolean(R.bool.has_three_panes))
            threePanes = true;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ipPrefs = getActivity().getSharedPreferences(getString(R.string.ipsave_name), Context.MODE_PRIVATE);
        webView = (WebView) v.findViewById(R.id.ipview);
        // Matches the WebView background to the page body colour from showDescriptions, so no
        // different colour shows around the page.
        if (defaultPrefs.getString("themes_preference", "th_white").equals("th_white"))
            webView.setBackgroundColor(Color.parseColor("#ffffff"));
        else
            webView.setBackgroundColor(Color.parseColor("#2a2b30"));


        // Turns on pinch zoom but hides the on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setVerticalScrollBarEnabled(false);  //убираем вертикальный скролл бар



        firstSpinner = (ElMySpinner) v.findViewById(R.id.ip1);
        ArrayAdapter<String> dataAdapterise =
                new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.select_ip_1));
        dataAdapterise.setDropDownViewResource(R.layout.spinner_dropdown_item);
        firstSpinner.setAdapter(dataAdapterise);
        firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Combines the newly chosen first-digit position with the second spinner's current
                // position.
                showDescriptions(i, secondSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        secondSpinner = (ElMySpinner) v.findViewById(R.id.ip2);
        ArrayAdapter<String> dataAdapterise2 =
                new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.select_ip_2));
        dataAdapterise2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        secondSpinner.setAdapter(dataAdapterise2);
        secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Combines the first spinner's current position with the newly chosen second-digit
                // position.
                showDescriptions(firstSpinner.getSelectedItemPosition(), i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Order matches first-spinner positions 0 to 6, so entry n describes position n.
        descriptions1 = new String[]{
                v.getResources().getString(R.string.ip_1_0),
                v.getResources().getString(R.string.ip_1_1),
                v.getResources().getString(R.string.ip_1_2),
                v.getResources().getString(R.string.ip_1_3),
                v.getResources().getString(R.string.ip_1_4),
                v.getResources().getString(R.string.ip_1_5),
                v.getResources().getString(R.string.ip_1_6)

        };
        // Position 0 reuses the same ip_1_0 text as the first table; positions 1 to 9 use their
        // own strings.
        descriptions2 = new String[]{
                v.getResources().getString(R.string.ip_1_0),
                v.getResources().getString(R.string.ip_2_1),
                v.getResources().getString(R.string.ip_2_2),
                v.getResources().getString(R.string.ip_2_3),
                v.getResources().getString(R.string.ip_2_4),
                v.getResources().getString(R.string.ip_2_5),
                v.getResources().getString(R.string.ip_2_6),
                v.getResources().getString(R.string.ip_2_7),
                v.getResources().getString(R.string.ip_2_8),
                v.getResources().getString(R.string.ip_2_9)
        };

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        language = Locale.getDefault().getLanguage();
        // The saved positions belong to spinner labels in the saved language, so they are reused
        // only when the language is unchanged; a first run finds "en" and positions 0.
        if (ipPrefs.getString("lang", "en").equals(language)) {
            secondSpinner.setSelection(ipPrefs.getInt("ip2", 0));
            firstSpinner.setSelection(ipPrefs.getInt("ip1", 0));
        } else {
            firstSpinner.setSelection(0);
            secondSpinner.setSelection(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor persistIpStates = ipPrefs.edit();
        // The language is stored with the positions so onResume can tell whether they still fit
        // the current labels.
        persistIpStates.putString("lang", language);
        persistIpStates.putInt("ip1", firstSpinner.getSelectedItemPosition());
        persistIpStates.putInt("ip2", secondSpinner.getSelectedItemPosition());
        persistIpStates.apply();
    }
}
