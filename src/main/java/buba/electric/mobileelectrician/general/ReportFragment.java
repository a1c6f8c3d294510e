/*
 * Shows a saved HTML report in a WebView and lets the user append formatted comments, delete,
 * share or print it. onCreateView loads the file named by the "path" argument into the html string
 * and the reportFile field, then wires up the WebView, a keyboard watcher and the comment toolbar.
 * Each comment is wrapped in a styled paragraph, spliced into html before "</body>", reloaded into
 * the WebView and written back over reportFile. The keyboard watcher shows the comment panel and
 * blocks WebView touches while the soft keyboard is open. The delete, share and print methods are
 * public and only work after onCreateView has run.
 */
package buba.electric.mobileelectrician.general;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import buba.electric.mobileelectrician.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Registers itself both as the TextWatcher of the comment field and as the KeyboardListener handed
 * to watchKeyboard, so both callbacks land in this fragment.
 */
public class ReportFragment extends Fragment implements TextWatcher, KeyboardListener{
        /**
         * Set by loadReport, even when the file does not yet exist, and then used as the write
         * target of saveReport and the file shared by shareReport.
         */
        private File reportFile = null;
        /**
         * True when the has_three_panes resource is set; closing then calls onBackPressed instead
         * of finishing the activity.
         */
        boolean threePanes = false;
        private WebView webView;
        private EditText etComment;
        private AlertDialog deleteDialog = null;
        private LinearLayout llComment;
        private SharedPreferences prefs;
        private String reportName;
        /**
         * Full text of the report page; addComment changes it and saveReport writes it out whole.
         */
        private String html = "";
        private ImageButton btnClear; //кнопка "очистить поле суб панели"
        private ImageButton btnOk; //кнопка "ввод"
        private ImageButton btnBold; //кнопка "жирный шрифт"
        private ImageButton btnItalic; //кнопка "наклонный шрифт"
        private ImageButton btnColor; //кнопка "выбор цвета"
        /**
         * bold and italic can both be on together; exactly one of blue, red and black is true at a
         * time, and the colour button moves between them.
         */
        private boolean bold = false; //стиль:жирный
        private boolean italic = false; //стиль: наклонный
        private boolean blue = false; //цвет синий
        private boolean red = false; //цвет красный
        private boolean black = true; //цвет чёрный
        /**
         * Set when the keyboard opens and cleared by the next onPageFinished, which then scrolls
         * the reloaded page to its end.
         */
        private boolean scrollPending = false; //флаг - прокрутить окно в самый конец
        /**
         * Returned by the WebView touch listener; true consumes every touch so the page cannot be
         * scrolled or zoomed while typing.
         */
        private boolean touchBlocked = false; //флаг - блокировка сенсора
        private View keyboardRoot; //корневой view для отслеживания клавиатуры
        private ViewTreeObserver.OnGlobalLayoutListener keyboardWatcher; //слушатель клавиатуры

    /**
     * Watches the activity's top content view on every layout pass and reports only changes in
     * keyboard visibility to the listener.
     */
    private void watchKeyboard(final KeyboardListener listener){
        final View contentView = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        keyboardRoot = contentView;
        keyboardWatcher = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final int minVisibleHeight = 100;
            // The threshold is in dp: 148 on API 21 and above (48 + 100), 100 below that.
            private final int thresholdPx =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? (64 - 16 ) : 0) + ( minVisibleHeight );
            private final Rect visibleFrame = new Rect();
            private boolean keyboardOpen;

            @Override
            public void onGlobalLayout() {
                // Turns the dp threshold into pixels for the current screen; at density 2.0, 148
                // dp becomes 296 px.
                int thresholdPxConverted = ((int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, thresholdPx, contentView.getResources().getDisplayMetrics() ) );
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                // The keyboard counts as open when the root view is taller than the visible frame
                // by at least the threshold, e.g. root 1920 px, visible 1100 px, difference 820 ≥
                // 296.
                boolean newOpen = contentView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top) >= thresholdPxConverted;
                // Layout passes happen often, so the listener is called only when the open/closed
                // state actually flips.
                if ( newOpen != keyboardOpen ) {
                    keyboardOpen = newOpen;
                    listener.onKeyboardVisibilityChanged( newOpen );
                }
            }
        };
        // Kept in keyboardRoot and keyboardWatcher so onDestroyView can detach it from the
        // activity's view.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardWatcher);
    }

    /**
     * Builds the same path loadReport reads from, using reportName rather than reportFile.
     */
    private void deleteReport(){
        File file = new File(MyApplication.getDataRoot().getAbsolutePath(), "/MobileElectrician/Report");
        File resFile = new File(file, reportName + ".html");
        boolean deleted = resFile.delete();
        // On success the screen is closed the same way as the close button; on failure the report
        // stays open and a toast is shown.
        if (deleted) { if (threePanes) getActivity().onBackPressed(); else getActivity().finish();}
        else showToast(R.string.hand_error_info);
    }

    /**
     * Overwrites reportFile with the whole html string; any failure, including a null reportFile,
     * ends in a toast.
     */
    private void saveReport(){
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(reportFile));
            try { bw.write(html); } finally { bw.close(); }
        }
        catch(Exception e){ showToast(R.string.res_write_error); }
    }

    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // assert only runs when assertions are enabled; otherwise a null manager fails on the next
        // line.
        assert im != null;
        im.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
    }

    //получение настройки: выбрана ли светлая/тёмная тема
    private boolean isLightTheme() {
        // A missing preference counts as the light theme.
        return prefs.getString("themes_preference", "th_white").equals("th_white");
    }

    /**
     * Reads the file line by line and adds '\n' after each line, so the result always ends with a
     * newline when the file has any lines.
     */
    private String loadReport(String name){
        File file = new File(MyApplication.getDataRoot().getAbsolutePath(), "/MobileElectrician/Report");
        File resFile = new File(file, name);
        String str;
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(resFile));
            try {
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                    sb.append('\n');
                }
            }
            catch(IOException ex){ return ""; }
            finally { br.close(); }
        }
        catch(IOException ex){ } //файла нет - отчёт начинается пустым
        // Reached when the file is missing too; the report then starts as an empty string, and the
        // first save creates the file.
        reportFile = resFile;
        return sb.toString();
    }

    /**
     * Needs prefs to be set already, because isLightTheme chooses the colour-button tint.
     */
    private void bindViews(View view) {

        btnClear = (ImageButton) view.findViewById(R.id.comment_clear);
        btnClear.setOnClickListener(toolbarListener);
        // Clear and OK stay hidden until afterTextChanged sees text in the field.
        btnClear.setVisibility(View.INVISIBLE);

        btnOk = (ImageButton) view.findViewById(R.id.comment_ok);
        btnOk.setOnClickListener(toolbarListener);
        btnOk.setVisibility(View.INVISIBLE);

        btnBold = (ImageButton) view.findViewById(R.id.comment_bold);
        btnBold.setOnClickListener(toolbarListener);

        btnItalic = (ImageButton) view.findViewById(R.id.comment_italic);
        btnItalic.setOnClickListener(toolbarListener);

        btnColor = (ImageButton) view.findViewById(R.id.comment_black);
        btnColor.setOnClickListener(toolbarListener);
        // The colour button starts tinted with the default text colour: black on the light theme,
        // white on the dark theme.
        if (isLightTheme()) btnColor.setColorFilter(Color.argb(255, 0, 0, 0));
        else btnColor.setColorFilter(Color.argb(255, 255, 255, 255));

        etComment = (EditText) view.findViewById(R.id.et_comment);
        // Every edit runs afterTextChanged, which shows or hides the clear and OK buttons.
        etComment.addTextChangedListener(this);
        etComment.requestFocus();

        llComment = (LinearLayout) view.findViewById(R.id.ll_comment);
    }

    private void addComment(String data){

        // The class names are CSS classes the report's own HTML is expected to define; this method
        // only picks one.
        String color = "clrb"; //цвет по умолчанию:чёрный
        String weight = ""; //стиль по умолчанию: обычный
        String italic_s = ""; //стиль по умолчанию: прямой
        if (bold) weight = "font-weight: bold;"; //стиль
        if (italic) italic_s = "font-style: italic;"; //наклон
        // Later checks override earlier ones: the theme default comes first, then red, then blue,
        // which has its own class per theme.
        if (!isLightTheme()) color = "clrw"; //если тема тёмная - по умолчанию белый
        if (red) color = "clrr"; //красный
        if (blue) { //синий - для тёмной и светлой тем различается
            if (!isLightTheme()) color = "clry";
            else color = "clrbl";
        }

        // E.g. bold, red, text "hi" gives <p class = 'clrr' style = 'font-weight: bold;'>hi</p>.
        String field = '<' + "p" + " " + "class" + " = " + "'" + color + "'" +" "+ "style" + " = " + "'" + weight + italic_s + "'" + ">" + data + "</p>";
        // Line breaks typed in the field become HTML breaks so they survive rendering.
        field = field.replace("\n", "<br />");
        // String.replace inserts the paragraph before every "</body>"; if html has none, as with a
        // new empty report, nothing is added but the file is still saved.
        html = html.replace("</body>", field + "</body>");

        webView.clearFormData();
        // The whole page is reloaded from the string; onPageFinished then scrolls to the end if
        // scrollPending is set.
        webView.loadDataWithBaseURL("x-data://base", html, "text/html", "UTF-8", null);
        saveReport();
        // Emptying the field also hides the clear and OK buttons through afterTextChanged.
        etComment.setText("");
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.result_report, container, false);

        //читаем свойство - трёхпанельный режим или нет
        if (getResources().getBoolean(R.bool.has_three_panes)) threePanes = true;

        //в зависимости от значения переменной threePanes показываем/скрываем фрейм help_bback
        LinearLayout help = (LinearLayout) v.findViewById(R.id.help_bback);
        // The help_bback frame is shown only in three-pane mode.
        if (!threePanes) help.setVisibility(View.GONE);

        //получаем значения настроек
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //кнопка закрыть окно
        ImageView buttonClose = (ImageView) v.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            // In three-pane mode the fragment is popped with back; otherwise its host activity is
            // closed.
            @Override public void onClick(View v) { if (threePanes) getActivity().onBackPressed(); else getActivity().finish();}
        });

        //находим WebView
        //цвет фона устанавливаем в зависимости от настройки "тёмная тема или нет"
        webView = (WebView) v.findViewById(R.id.webviewres);
        // The background follows the theme so the page matches the comment colours chosen in
        // addComment.
        if (isLightTheme()) webView.setBackgroundColor(Color.parseColor("#ffffff"));
        else webView.setBackgroundColor(Color.parseColor("#2a2b30"));
        webView.getSettings().setBuiltInZoomControls(true); //отображаем контролы для масштабирования
        webView.getSettings().setDisplayZoomControls(false); //но скрываем сами кнопки
        webView.setVerticalScrollBarEnabled(false); //скрыть вертикальный скроллбар
        final WebSettings webSettings = webView.getSettings();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each page load lands here; only the one after the keyboard opened scrolls down,
                // 300 ms later, to the newest comment.
                super.onPageFinished(webView, url);
                if (scrollPending){
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() { webView.pageDown(true); }
                    }, 300);
                    scrollPending = false;
                } //if scrollPending
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so while touchBlocked is set the WebView gets
                // no touches.
                return touchBlocked;
            }
        });
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);

        //получаем из аргументов имя отчёта, загружаем html-файл
        reportName = getArguments().getString("path");
        // The "path" argument is a bare report name; ".html" is added here and again in
        // deleteReport.
        html = loadReport(reportName + ".html");
        // loadDataWithBaseURL renders the html string itself, not the file.
        webView.loadDataWithBaseURL("x-data://base", html, "text/html", "UTF-8", null);
        // Registered before bindViews, but layout callbacks only come later, after llComment and
        // etComment are bound.
        watchKeyboard(this);
        bindViews(v);
        return v;
    }

    @Override
    public void onKeyboardVisibilityChanged( boolean opened ) {
        if ( opened ) {
            showCommentPanel();
            // Makes the next page load also scroll down, e.g. the reload after a comment is added.
            scrollPending = true;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() { webView.pageDown(true); }
            }, 500);
            touchBlocked = true;
        } else {
            llComment.setVisibility(View.GONE);
            etComment.requestFocus();
            touchBlocked = false;
        }
    }

    @Override public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the fragment pauses so it does not stay up over the next
        // screen.
        hideKeyboard();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // The listener sits on the activity's view, which outlives this fragment's view, so it is
        // removed here and the references cleared.
        if (keyboardRoot != null && keyboardWatcher != null) {
            keyboardRoot.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardWatcher);
        }
        keyboardRoot = null;
        keyboardWatcher = null;
    }

    /**
     * The message is the del_yes string followed directly by the report name; choosing yes deletes
     * the file and closes the screen.
     */
    public void showDeleteDialog(){
        final AlertDialog.Builder delDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.del_name))
                .setMessage(getResources().getString(R.string.del_yes) + reportName)
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { deleteReport(); dialog.cancel(); dialog.dismiss();}
                })
                .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { dialog.cancel(); dialog.dismiss();}
                });
        // Kept in a field so onStop can close the dialog if it is still showing.
        deleteDialog = delDialogBuilder.create();
        deleteDialog.show();
    }
    //обработчик нажатий: кнопки панели редактирования
    private View.OnClickListener toolbarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every toolbar button shares this listener; the view id picks the action.
            switch (v.getId()) {
                case R.id.comment_clear: { //очистить поле
                    etComment.setText(""); break; //очистка поля
                }
                case R.id.comment_bold: { //включить/выключить полужирный шрифт
                    // The typeface keeps the other style: turning bold on while italic is on gives
                    // BOLD_ITALIC. The icon is tinted full colour when on and grey when off.
                    if (!bold){
                        if (italic) etComment.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                        else etComment.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        if (isLightTheme()) btnBold.setColorFilter(Color.argb(255, 0, 0, 0));
                        else btnBold.setColorFilter(Color.argb(255, 255, 255, 255));
                    }
                    else {
                        if (italic) etComment.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                        else etComment.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                        if (isLightTheme()) btnBold.setColorFilter(Color.argb(255, 110, 110, 110));
                        else btnBold.setColorFilter(Color.argb(255, 193, 199, 207));
                    }
                    // The flag flips only after the typeface and icon have been set from its old
                    // value.
                    bold = !bold; break;
                }
                case R.id.comment_italic: { //включить/выключить наклонный шрифт
                    if (!italic){
                        if (bold) etComment.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                        else etComment.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                        if (isLightTheme()) btnItalic.setColorFilter(Color.argb(255, 0, 0, 0));
                        else btnItalic.setColorFilter(Color.argb(255, 255, 255, 255));
                    }
                    else {
                        if (bold) etComment.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        else etComment.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                        if (isLightTheme()) btnItalic.setColorFilter(Color.argb(255, 110, 110, 110));
                        else btnItalic.setColorFilter(Color.argb(255, 193, 199, 207));
                    }
                    italic = !italic; break;
                }
                case R.id.comment_black: { //переключение цвета текста
                    //в зависимости от текущего цвета выбираем следующий
                    if (black) {
                        // The colour cycles black, red, blue, black; on the dark theme blue shows
                        // as yellow and black as white, matching the classes addComment picks.
                        etComment.setTextColor(Color.RED);
                        btnColor.setColorFilter(Color.argb(255, 255, 0, 0));
                        red = true; blue = false; black = false;
                    }
                    else if (red) {
                        //для светлой и тёмной тем цвета разные
                        if (isLightTheme() ) {
                            etComment.setTextColor(Color.BLUE);
                            btnColor.setColorFilter(Color.argb(255, 0, 0, 255)); //цвет иконки кнопки
                        }
                        else {
                            etComment.setTextColor(Color.YELLOW);
                            btnColor.setColorFilter(Color.argb(255, 255, 255, 0)); //цвет иконки кнопки
                        }
                        blue = true; black = false; red = false;
                    } else {
                        if (isLightTheme() ) {
                            etComment.setTextColor(Color.BLACK);
                            btnColor.setColorFilter(Color.argb(255, 0, 0, 0)); //цвет иконки кнопки
                        }
                        else {
                            etComment.setTextColor(Color.WHITE);
                            btnColor.setColorFilter(Color.argb(255, 255, 255, 255)); //цвет иконки кнопки
                        }
                        black = true; blue = false; red = false;
                    }
                    break;
                }
                case R.id.comment_ok: { //ввод данных в webView
                    // The field text goes in as is, including line breaks, which addComment turns
                    // into <br />.
                    String data = etComment.getText().toString();
                    addComment(data);
                    hideKeyboard();
                    break; }
                default: break; }}};;

    public void showKeyboard(){
        // The keyboard is asked for only if the field actually took focus.
        if (etComment.requestFocus()){
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            assert im != null;
            im.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The comment panel fades in; hiding it on keyboard close is immediate.
     */
    public void showCommentPanel() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        llComment.startAnimation(anim);
        llComment.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // OK and clear appear only when the field has text, so an empty comment cannot be added
        // with the button.
        if (etComment.getText().toString().equals("")) {
            btnClear.setVisibility(View.INVISIBLE);
            btnOk.setVisibility(View.INVISIBLE);
        }
        else {
            btnClear.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any failure while building or starting the share intent, for example from FileProvider, ends
     * in a toast.
     */
    public void sendReport(){
        try {
            shareReport(reportName);
        }
        catch (Exception e) { showToast(R.string.report_send_error); }
    }

    public void printReport(Context context) {
        // Получаем PrintManager
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        // Below API 19 nothing is printed. API 21 and above names the print document after the
        // report; API 19–20 use the adapter without a name.
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT>= 21)
            {
                // Создаём PrintDocumentAdapter (Adapter, с помощью которого определённый контент помещается на физ. страницу для печати)
                if (printManager != null) {
                    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(reportName);

                    // Создаём и отправляем задание на печать
                    printManager.print(reportName, printAdapter, null);
                }
            } else {
                // Создаём PrintDocumentAdapter
                if (printManager != null) {
                    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

                    // Создаём и отправляем задание на печать
                    printManager.print(reportName, printAdapter, null);
                }
            }}}

    public void shareReport(String reportName){
        // FileProvider.getUriForFile throws IllegalArgumentException when this authority or the
        // file's folder is not set up in the app's provider; sendReport catches that.
        Uri resultUri = FileProvider.getUriForFile(getActivity(), "buba.electric.mobileelectricianvider", reportFile);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/html");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, resultUri);
        // Lets the app the user picks read the content URI without storage permission.
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The parameter only affects the chooser title; the shared file is always reportFile.
        getActivity().startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.report_send_label) + " " + reportName));
    }

    protected void showToast(int text) {
        // The application context is used for the toast; the activity is only needed to get it.
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onStart(){
        super.onStart();
        webView.getSettings().setBuiltInZoomControls(true); //отображаем контролы для масштабирования
        // Undoes onStop, which hides the WebView and turns zoom off.
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Closes a still-open delete dialog so it does not outlive the stopped fragment.
        if (deleteDialog != null){
            deleteDialog.cancel();
            deleteDialog.dismiss();
        }
        webView.getSettings().setBuiltInZoomControls(false); //скрываем контролы для масштабирования
        webView.setVisibility(View.GONE);
    }
}
