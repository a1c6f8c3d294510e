/*
 * Shows a reminder page from the app's bundled HTML assets in an ObservableWebView and lets the
 * user print it. onCreateView picks one of four asset pages from the saved theme and language
 * preferences. It also attaches a SwipeListener whose fling and scroll handlers show or hide the
 * activity's support action bar. That bar toggling is skipped on three-pane layouts, which are
 * detected from the has_three_panes resource. printReminder uses webView, so it works only after
 * onCreateView has run.
 */
package buba.electric.mobileelectrician.general;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.handbook.ObservableWebView;

public class ReminderFragment extends Fragment {
    ObservableWebView webView;
    String pageUrl = "file:///android_asset/reminder_ru.html";
    /**
     * True when the has_three_panes resource is true; the swipe handlers then leave the action bar
     * alone.
     */
    boolean threePanes = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rem_list, container, false);
        final Context context = getActivity().getBaseContext();

        if (getResources().getBoolean(R.bool.has_three_panes))
            threePanes = true;

        webView = rootView.findViewById(R.id.webview);
        webView.setGestureDetector(new GestureDetector(context, new SwipeListener()));
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String theme = prefs.getString("themes_preference", "th_white");
        // Any theme value other than th_white, including unknown ones, falls to the dark branch,
        // which sets the dark page and dark background.
        if (theme.equals("th_white")) {
            webView.setBackgroundColor(Color.parseColor("#ffffff"));
            String lang = prefs.getString("lang", "default");
            // Only the lang value uk switches to the _ua page; default or any other language keeps
            // the _ru page.
            pageUrl = "file:///android_asset/reminder_ru.html";
            if (lang.equals("uk"))
                pageUrl = "file:///android_asset/reminder_ua.html";
        } else {
            webView.setBackgroundColor(Color.parseColor("#2a2b30"));
            String lang = prefs.getString("lang", "default");
            pageUrl = "file:///android_asset/reminder_dark_ru.html";
            if (lang.equals("uk"))
                pageUrl = "file:///android_asset/reminder_dark_ua.html";
        }
        webView.loadUrl(pageUrl);

        return rootView;
    }

    void showBars() {
        if (!((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
    }

    void hideBars() {
        if (((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }
    }

    /**
     * Does nothing below API 19. The print manager comes from the given context, and the adapter
     * prints whatever page webView currently holds.
     */
    public void printReminder(Context context) {
        PrintManager printManager = (PrintManager)
                context.getSystemService(Context.PRINT_SERVICE);

        if (Build.VERSION.SDK_INT >= 19) {
            String jobName = "Reminder";

            // Get a print adapter instance
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
                // Create a print job with name and adapter instance
                printManager.print(jobName, printAdapter,
                        null);
            } else {
                // API 19 and 20 have only the no-argument adapter factory, so the job name is
                // passed to print alone.
                PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
                // Create a print job with name and adapter instance
                printManager.print(jobName, printAdapter,
                        null);
            }
        }
    }

    // Shows or hides the action bar depending on swipe direction and scroll position.
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!threePanes) {
                // Content height is scaled by the zoom factor so it can be compared with view
                // pixels; for example, 2000 at scale 1.5 gives 3000.
                int webcontentHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
                int webmeasuredHeight = webView.getMeasuredHeight();

                // A fling can arrive without its start event, so both ends are checked before
                // their coordinates are read.
                if (e1 == null || e2 == null)
                    return false;

                // Multi-touch gestures such as pinch zoom are ignored, so zooming does not toggle
                // the bars.
                if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                    return false;

                try {
                    // A downward drag of more than 80 pixels at over 600 pixels per second brings
                    // the bars back.
                    if (e2.getY() - e1.getY() > 80 && Math.abs(velocityY) > 600) {
                        showBars();
                    }
                    // The bars also return near either edge: with view 1000, scrollY 1995 and
                    // content 3000, the sum 1000+1995+10 reaches 3000, so the bottom counts as
                    // reached; scrollY 0 counts as the top.
                    if (webmeasuredHeight + webView.getScrollY() + 10 >= webcontentHeight || webView.getScrollY() <= 0) {
                        showBars();
                    }
                } catch (Exception e) {
                }
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if (!threePanes) {
                int webcontentHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
                int webmeasuredHeight = webView.getMeasuredHeight();
                int webscrollY = webView.getScrollY();

                if (e1 == null || e2 == null)
                    return false;

                try {
                    // Hides the bars when the finger moved up by more than 10 pixels and over 300
                    // pixels of content remain below the view; for example, content 3000, view
                    // 1000 and scrollY 1500 leave 500, so the bars hide.
                    if (e1.getY() - e2.getY() > 10 && webcontentHeight - (webmeasuredHeight + webscrollY) > 300) {
                        hideBars();
                    }
                } catch (Exception e) {
                }
            }
            return false;
        }
    }
}
