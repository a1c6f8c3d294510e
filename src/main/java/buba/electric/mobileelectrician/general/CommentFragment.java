/*
 * Shows a calculation report as HTML in a WebView, lets the user type comments that are appended
 * to that HTML, and then saves, shares or prints the result. The report HTML and a file name come
 * from the fragment arguments. Each comment is HTML-encoded, styled by the bold, italic and colour
 * toggles, inserted before the closing body tag, and the page is reloaded from the grown string. A
 * global layout listener detects the soft keyboard: after openKeyboard, the comment bar fades in,
 * the page scrolls to its end and WebView touches are swallowed until the keyboard hides. Saving
 * and sharing first check storage, then ask for a file name in a dialog.
 */
package buba.electric.mobileelectrician.general;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import buba.electric.mobileelectrician.R;

public class CommentFragment extends Fragment implements TextWatcher, KeyboardListener {

    private LinearLayout commentLayout;
    private EditText commentEdit;
    private WebView webView;
    private SharedPreferences preferences;
    private ImageButton clearButton;
    private ImageButton okButton;
    private ImageButton boldButton;
    private ImageButton italicButton;
    private ImageButton blackButton;
    /**
     * Read from a boolean resource in onCreateView; it decides whether the help-back bar stays
     * visible and whether the close button pops the back stack or finishes the whole activity.
     */
    private boolean hasThreePanes = false;

    /**
     * Both dialogs are kept so that a new save dialog can replace an open one and onDestroy can
     * close whatever is still showing.
     */
    private android.support.v7.app.AlertDialog saveDialog = null;
    private android.support.v7.app.AlertDialog errorDialog = null;

    private EditText fileNameEdit;

    /**
     * Holds the whole report page; appendComment grows it, and every reload of the WebView, every
     * save and every shared file uses this string.
     */
    private String htmlContent = "";
    private String fileName = "";

    private boolean boldEnabled = false;
    private boolean italicEnabled = false;

    /**
     * Exactly one of the three colour flags is true at a time; the colour button cycles black,
     * then red, then blue (yellow on a dark theme), then back to black.
     */
    private boolean blueMode = false;
    private boolean redMode = false;
    private boolean blackMode = true;

    /**
     * Set by openKeyboard; it is cleared by the next finished page load (after one page-down
     * scroll) and by saveReport and sendReport.
     */
    private boolean scrollPending = false;
    /**
     * While true, the WebView touch listener consumes every touch, so the page does not scroll or
     * zoom while a comment is being typed.
     */
    private boolean touchBlocked = false;

    /**
     * Kept so onDestroyView can unregister the same listener from the same view tree.
     */
    private View keyboardRootView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.result_report, container, false);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }

        // In a single-pane layout the help-back bar is hidden; in a three-pane layout it stays.
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.help_bback);
        if (!hasThreePanes)
            linearLayout.setVisibility(View.GONE);


        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ImageView closeButton = view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In three panes the fragment sits inside a larger activity, so only the back
                // stack is popped; otherwise the activity is closed.
                if (hasThreePanes) getActivity().onBackPressed();
                else
                    getActivity().finish();
            }
        });

        clearButton = view.findViewById(R.id.comment_clear);
        clearButton.setOnClickListener(clickListener);
        // The clear and OK buttons start hidden and are shown by afterTextChanged only once the
        // comment field holds text.
        clearButton.setVisibility(View.INVISIBLE);

        okButton = view.findViewById(R.id.comment_ok);
        okButton.setOnClickListener(clickListener);
        okButton.setVisibility(View.INVISIBLE);

        boldButton = view.findViewById(R.id.comment_bold);
        boldButton.setOnClickListener(clickListener);

        italicButton = view.findViewById(R.id.comment_italic);
        italicButton.setOnClickListener(clickListener);

        blackButton = view.findViewById(R.id.comment_black);
        blackButton.setOnClickListener(clickListener);

        // The colour button starts tinted to match black mode: black on the light theme, white on
        // the dark one.
        if (isLightTheme())
            blackButton.setColorFilter(Color.argb(255, 0, 0, 0));
        else
            blackButton.setColorFilter(Color.argb(255, 255, 255, 255));


        commentEdit = view.findViewById(R.id.et_comment);
        commentEdit.addTextChangedListener(this);
        commentEdit.requestFocus();
        commentLayout = view.findViewById(R.id.ll_comment);

        webView = view.findViewById(R.id.webviewres);
        if (isLightTheme())
            webView.setBackgroundColor(Color.parseColor("#ffffff"));
        else
            webView.setBackgroundColor(Color.parseColor("#2a2b30"));

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once a page has loaded after openKeyboard, the page is scrolled down 300 ms
                // later so the newest comment at the end becomes visible, and the request is
                // consumed.
                super.onPageFinished(webView, url);
                if (scrollPending) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            webView.pageDown(true);
                        }
                    }, 300);
                    scrollPending = false;
                }
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the WebView ignores touches while
                // touchBlocked is set.
                return touchBlocked;
            }
        });

        webView.setVerticalScrollBarEnabled(false);
        android.webkit.WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);

        // The arguments must be present; the HTML comes from "datacalc", and the file name from
        // "file_name", then "app", then a resource string if both are absent.
        Bundle bundle = getArguments();
        htmlContent = bundle.getString("datacalc");
        fileName = bundle.getString("file_name");
        if (fileName == null)
            fileName = bundle.getString("app");

        if (fileName == null) fileName = getResources().getString(R.string.report_temp_name);

        // Relative links inside the report resolve against the given base URL; the null history
        // URL leaves no separate history entry.
        webView.loadDataWithBaseURL("x-data://base", htmlContent, "text/html", "UTF-8", null);
        addKeyboardListener(this);

        return view;
    }

    private void addKeyboardListener(final KeyboardListener listener) {

        // The first child of the activity content view is taken as the root whose height is
        // compared with the visible frame.
        final View rootView = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);

        keyboardRootView = rootView;
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // The threshold is 100 dp, or 148 dp on Lollipop and later; at density 2 that is 296
            // px.
            private final int keyboardListenerThresholdDp = 100 + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect visibleFrame = new Rect();
            // Starts false, so the first callback fires only when the keyboard first appears.
            private boolean keyboardShown;
            @Override
            public void onGlobalLayout() {
                int thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, keyboardListenerThresholdDp, rootView.getResources().getDisplayMetrics());
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                // The keyboard counts as shown when the hidden part of the root is at least the
                // threshold. For example, a 1920 px root with a 1100 px visible frame hides 820
                // px, which is at least 296, so the keyboard is treated as shown.
                boolean isShown = rootView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top) >= thresholdPx;
                // Only changes are reported, so repeated layouts with the keyboard still open do
                // not call the listener again.
                if (isShown != keyboardShown) {
                    keyboardShown = isShown;
                    listener.onKeyboardVisibilityChanged(isShown);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {

        if (visible) {
            // The bar and scrolling react only to a keyboard opened through openKeyboard; if the
            // keyboard appears for another reason, nothing changes while it is visible.
            if (scrollPending) {
                showCommentLayout();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        webView.pageDown(true);
                    }
                }, 500);
                touchBlocked = true;
            }
        }
        else  {
            // Hiding the keyboard always hides the comment bar and lets the WebView take touches
            // again.
            commentLayout.setVisibility(View.GONE);
            commentEdit.requestFocus();
            touchBlocked = false;
        }
    }

    void resetSoftInputMode()
    {
        // Used after the file name dialog closes, so the keyboard that the dialog forced open does
        // not reappear on the activity window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private boolean deleteRecursively(File file) {

        // Children are deleted before their directory, since a non-empty directory cannot be
        // deleted; the walk stops and returns false at the first child that fails.
        if (file.isDirectory()) {
            for (String child : file.list()) {
                if (!deleteRecursively(new File(file, child)))
                    return false;
            }
        }

        return file.delete();

    }

    public void sendReport() {

        // Opening the dialog must not trigger the pending scroll of a later page load.
        scrollPending = false;

        if (!hasStorageError()) {
            // Any earlier save dialog is closed first so only one dialog at a time is bound to
            // fileNameEdit and saveDialog.
            if (saveDialog != null) {
                saveDialog.cancel();
                saveDialog.dismiss();
            }

            showSaveDialog(1);
        }
    }

    private boolean writeFile(File file, String content) {
        try {
            // The finally block closes the writer even when write throws; any exception shows a
            // toast and leads to false.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            try {
                writer.write(content);
            } finally {
                writer.close();
            }
            return true;
        } catch (Exception e) {
            showToast(R.string.report_send_error);
        }

        return false;
    }

    public void openKeyboard() {

        scrollPending = true;

        // The keyboard is requested only if the field actually took focus.
        boolean focused = commentEdit.requestFocus();

        if (focused) {
            assert ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)) != null;
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);

        }
    }

    public void showCommentLayout() {

        // The bar fades in with the platform animation as it becomes visible.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        commentLayout.startAnimation(animation);
        commentLayout.setVisibility(View.VISIBLE);
    }

    private boolean hasStorageError() {

        boolean res = false;

        // Saving is refused when write permission is not granted or external storage is not
        // mounted; the error dialog is shown and true makes callers skip the name dialog.
        boolean permissionDenied = (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);

        if( permissionDenied || !Environment.getExternalStorageState().equals(  Environment.MEDIA_MOUNTED)) {
            showErrorDialog(getResources().getString(R.string.con_sd_error));
            res = true;
        }

        return res;
    }

    private void showErrorDialog(String err_msg) {
        errorDialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setMessage(err_msg)
                        .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();

        errorDialog.show();
    }

    private void hideKeyboard() {
        assert ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)) != null;
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
    }

    private boolean isLightTheme() {
        // An unset preference defaults to "th_white", so the light theme is assumed until the user
        // picks another.
        return preferences.getString("themes_preference", "th_white").equals("th_white");
    }

    private String sanitizeFileName(String name) {

        int size = name.length();
        char[] chars = new char[size];
        name.getChars(0, size, chars, 0);
        StringBuilder sb =  new StringBuilder();

        for (int i = 0; i < size; i++) {
            // Each character found in the forbidden set is dropped and the rest are kept in order,
            // so "a/b:c" becomes "abc".
            if ("\\/:*<>\"?|\\".indexOf(chars[i], 0) < 0)
                sb.append(chars[i]);
        }

        return sb.toString();
    }

    /**
     * Mode 0 saves the report through ReportWriter; any other mode writes it to the temporary
     * folder and shares it.
     */
    private void showSaveDialog(final int mode) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.filename_save, null);

        fileNameEdit = view.findViewById(R.id.dlg_edt_fname);

        fileNameEdit.setText(fileName);
        // The whole suggested name is selected, so typing replaces it instead of adding to it.
        fileNameEdit.setSelection(0, fileNameEdit.getText().length());

        // The watcher is added after setText, so filling in the suggested name does not touch
        // saveDialog before the new dialog exists; afterwards an empty name disables the OK
        // button.
        fileNameEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,  int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString())) {
                    saveDialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                else {
                    saveDialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        String dialogTitle = mode == 0 ? getResources().getString(R.string.dlg_title) : getResources().getString(R.string.report_send_label);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(dialogTitle)
                .setMessage(R.string.dlg_name)
                        .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String name = sanitizeFileName(fileNameEdit.getText().toString());
                                if (mode == 0)
                                    new ReportWriter(getActivity()).saveReport(name, htmlContent);
                                else {
                                    File file = MyApplication.getDataRoot();
                                    File reportDir = new File(file.getAbsolutePath() + "/MobileElectrician/TempReport");

                                    // The temporary folder is emptied by deleting and recreating
                                    // it, so earlier shared reports do not pile up.
                                    if (reportDir.exists()) {
                                        if (deleteRecursively(reportDir))
                                            reportDir.mkdirs();
                                    } else
                                        reportDir.mkdirs();

                                    // shareReport rebuilds this same path from the name, so both
                                    // must use the same folder and the ".html" suffix.
                                    File myFile = new File(reportDir, name + ".html");

                                    // Sharing is attempted only after a successful write; failures
                                    // while sharing are reported by a toast.
                                    if (writeFile(myFile, htmlContent)) {
                                        try {
                                            shareReport(name);
                                        }
                                        catch (Exception e) {
                                            showToast(R.string.report_send_error);
                                        }
                                    }
                                }

                                resetSoftInputMode();
                            }
                        })
                        .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                resetSoftInputMode();
                                dialog.cancel();
                            }
                        });

        saveDialog = builder.create();
        saveDialog.show();
        // The dialog forces the keyboard open so the name can be edited at once; both buttons
        // reset the activity input mode when they close.
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void saveReport() {

        scrollPending = false;

        if (!hasStorageError()) {
            if (saveDialog != null) {
                saveDialog.cancel();
                saveDialog.dismiss();
            }

            // Mode 0 selects a plain save, with the save title, rather than sharing.
            showSaveDialog(0);
        }
    }

    private void appendComment(String comment){

        String colorTheme = isLightTheme() ? "clrb" : "clrw";
        String boldStyle = boldEnabled ? "font-weight: bold;" : "";
        String italicStyle = italicEnabled ? "font-style: italic;" : "";
        // Red wins over the theme colour, and blue mode then overrides both: light theme gives
        // "clrbl", dark gives "clry"; with neither, "clrb" or "clrw" follows the theme.
        String color = redMode ? "clrr" : colorTheme;
        color = blueMode ? (isLightTheme() ? "clrbl" : "clry") : color;

        // The user text is HTML-encoded before newlines become <br />, so the inserted tags are
        // not escaped. For example, bold "a<b\nc" in light black mode gives <p class = 'clrb'
        // style = 'font-weight: bold;'>a&lt;b<br />c</p>.
        String commentContent = "<p class = " + "'" + color + "'" + " style = " +"'" + boldStyle + italicStyle + "'>" + TextUtils.htmlEncode(comment) + "</p>";
        commentContent = commentContent.replace("\n", "<br />");

        // String.replace inserts the comment before every "</body>"; if the HTML has no such tag,
        // the page does not change.
        htmlContent = htmlContent.replace("</body>", commentContent + "</body>");
        webView.clearFormData();
        webView.loadDataWithBaseURL("x-data://base", htmlContent, "text/html", "UTF-8", null);
        // Clearing the field triggers afterTextChanged, which hides the clear and OK buttons
        // again.
        commentEdit.setText("");
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The buttons follow the field: hidden when it is empty, shown as soon as it has text.
        if (commentEdit.getText().toString().equals("")) {
            clearButton.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.INVISIBLE);
        }
        else {
            clearButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);

        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.comment_ok:
                    String comment = commentEdit.getText().toString();
                    appendComment(comment);
                    hideKeyboard();
                    break;
                case R.id.comment_clear:

                    commentEdit.setText("");
                    break;

                case R.id.comment_bold:
                    // Turning bold on keeps italic if it is active by choosing BOLD_ITALIC; the
                    // button gets the full theme colour when on and grey when off.
                    if (!boldEnabled) {
                        if (italicEnabled) commentEdit.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                        else commentEdit.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                        if (isLightTheme())
                            boldButton.setColorFilter(Color.argb(255, 0, 0, 0));
                        else
                            boldButton.setColorFilter(Color.argb(255, 255, 255, 255));
                    } else {

                        if (italicEnabled) commentEdit.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                        else commentEdit.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                        if (isLightTheme())
                            boldButton.setColorFilter(Color.argb(255, 110, 110, 110));
                        else
                            boldButton.setColorFilter(Color.argb(255, 193, 199, 207));
                    }

                    // The flag flips after the typeface and tint are set, so the branch above
                    // tests the old state.
                    boldEnabled = !boldEnabled;
                    break;

                case R.id.comment_italic:
                    // Mirrors the bold case: the typeface keeps bold if it is on, and the tint
                    // shows whether italic is now active.
                    if (!italicEnabled) {
                        if (boldEnabled) commentEdit.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                        else commentEdit.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);

                        if (isLightTheme())
                            italicButton.setColorFilter(Color.argb(255, 0, 0, 0));
                        else
                            italicButton.setColorFilter(Color.argb(255, 255, 255, 255));
                    }
                    else {

                        if (boldEnabled) commentEdit.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        else commentEdit.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                        if (isLightTheme())
                            italicButton.setColorFilter(Color.argb(255, 110, 110, 110));
                        else
                            italicButton.setColorFilter(Color.argb(255, 193, 199, 207));
                    }

                    italicEnabled = !italicEnabled;
                    break;

                case R.id.comment_black:

                    // Each press moves to the next colour in the cycle and updates the text
                    // colour, the button tint and all three flags together.
                    if (blackMode) {
                        commentEdit.setTextColor(Color.RED);
                        blackButton.setColorFilter(Color.argb(255, 255, 0, 0));
                        redMode = true;
                        blueMode = false;
                        blackMode = false;
                    }
                    else if (redMode) {

                        if (isLightTheme()) {
                            commentEdit.setTextColor(Color.BLUE);
                            blackButton.setColorFilter(Color.argb(255, 0, 0, 255));
                        } else {
                            commentEdit.setTextColor(Color.YELLOW);
                            blackButton.setColorFilter(Color.argb(255, 255, 255, 0));
                        }

                        blueMode = true;
                        blackMode = false;
                        redMode = false;
                    }
                    else {

                        if (isLightTheme()) {
                            commentEdit.setTextColor(Color.BLACK);
                            blackButton.setColorFilter(Color.argb(255, 0, 0, 0));
                        }
                        else {
                            commentEdit.setTextColor(Color.WHITE);
                            blackButton.setColorFilter(Color.argb(255, 255, 255, 255));
                        }

                        blackMode = true;
                        blueMode = false;
                        redMode = false;
                    }

                    break;
            }
        }
    };


    /**
     * Required by TextWatcher; only afterTextChanged reacts to edits of the comment field.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * On API 21 and later the print job and document are named after fileName; on 19 and 20 the
     * adapter takes no name; below 19 nothing is printed.
     */
    public void printReport(Context context) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        if (Build.VERSION.SDK_INT >= 19)
        {
            if (Build.VERSION.SDK_INT >= 21)
            {
                assert printManager != null;
                printManager.print(fileName, webView.createPrintDocumentAdapter(fileName), null);
            }

            else {
                assert printManager != null;
                printManager.print(fileName, webView.createPrintDocumentAdapter(), null);
            }
        }
    }

    /**
     * Only calls through to the base class.
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    public void shareReport(String fileName) {

        File file = MyApplication.getDataRoot();
        File reportDir = new File(file.getAbsolutePath() + "/MobileElectrician/TempReport");
        // Must match the path written by the save dialog's share branch; if the file is missing,
        // only a toast is shown.
        File myFile = new File(reportDir, fileName + ".html");
        if (myFile.exists()) {

            // FileProvider turns the file into a content URI under the given authority, so the
            // receiving app can read it without direct file access.
            Uri uri = FileProvider.getUriForFile(getActivity(), "buba.electric.mobileelectricianvider", myFile);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/html");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // The read grant lets the chosen app open the content URI; the chooser title is the
            // send label followed by the file name.
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.report_send_label) + " " + fileName));
        }
        else
            showToast(R.string.report_send_error);
    }

    protected void showToast(int notification_text) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), notification_text, Toast.LENGTH_SHORT);
        // The toast is centred on screen both ways with no offset.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // After super.onPause(), hides the keyboard.
        hideKeyboard();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The listener is removed from the same root view so that layout passes stop calling into
        // a destroyed view; nulling it prevents a second removal.
        if (keyboardRootView != null && keyboardLayoutListener != null) {
            keyboardRootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
            keyboardLayoutListener = null;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Closing still-open dialogs here keeps them from outliving the fragment.
        if (saveDialog != null) {
            saveDialog.cancel();
            saveDialog.dismiss();
        }

        if (errorDialog != null) {
            errorDialog.cancel();
            errorDialog.dismiss();
        }
    }
}
