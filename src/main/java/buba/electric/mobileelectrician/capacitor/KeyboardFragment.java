/*
 * Implements an on-screen keyboard inside a fragment, used in place of the system soft keyboard
 * for ElMyEdit fields. When a field is touched or focused, it becomes the target; key clicks then
 * insert text at its selection, and the delete key removes the character before the cursor. A
 * single touch listener shared by all keys tracks the key under the finger by screen position, so
 * a press can slide from key to key. It highlights and previews that key, and clicks it when the
 * finger lifts. A long press on delete starts a background thread that posts delete messages to a
 * Handler, which clicks the delete button once per message. The preferences are loaded in
 * onCreateView and supply the theme colours, the optional condensed font and vibration.
 */
package buba.electric.mobileelectrician.capacitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.keyboard.KeyboardLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressLint("ClickableViewAccessibility")
@SuppressWarnings("deprecation")
public class KeyboardFragment extends Fragment {

    /**
     * Kept as a field so the delete handler's task can click it repeatedly while delete is held.
     */
    private ImageButton deleteButton;
    /**
     * Obtained in onStart; used only when vibrateEnabled is true.
     */
    private Vibrator vibrator;
    private SharedPreferences prefs;
    /**
     * Field that every key edits; set by editTouchListener (API 21 and up) or by focusListener,
     * and null until one of them runs.
     */
    private ElMyEdit targetEdit;
    /**
     * Key currently under the finger; it receives the click on ACTION_UP and a cancel event when
     * the finger slides to another key.
     */
    private View pressedView;
    /**
     * Key drawn with the pressed colour, kept so its normal colour can be restored on release or
     * slide.
     */
    private View highlightedView;
    /**
     * Remaining repeated deletes; starts at the cursor position and is counted down by the repeat
     * thread.
     */
    private int repeatCount;
    /**
     * Background thread driving repeated deletes; interrupted on release or when the finger leaves
     * the delete key.
     */
    private Thread repeatThread;
    /**
     * Set only by a fresh ACTION_DOWN on the delete key, and cleared when repeat starts or the
     * finger slides away, so one press starts at most one repeat thread.
     */
    private boolean deleteRepeatArmed = false;
    /**
     * Layout id inflated as the fragment's root view; it must hold a valid layout before
     * onCreateView runs.
     */
    protected int layoutRes;
    /**
     * Built in the constructor, so its no-argument Handler is bound to the looper of the thread
     * that creates the fragment.
     */
    RunnableHandler deleteHandler;

    protected KeyboardLayout keyboardLayout;

    /**
     * May stay null; every use checks it first.
     */
    protected TextView previewText = null;

    protected FrameLayout keyContent;

    protected RelativeLayout rootLayout;

    // Color for text on keys
    int textColor = Color.BLACK;

    /**
     * Set to true by any key, edit or interaction listener and never reset to false in this class.
     */
    protected boolean userInteracted = false;
    /**
     * The default is overwritten from preferences in onStart.
     */
    private boolean vibrateEnabled = true;

    /**
     * Creates the handler whose task clicks the delete button, so each message from the repeat
     * thread deletes one character.
     */
    public KeyboardFragment() {
        deleteHandler = new RunnableHandler(new Runnable() {
            @Override
            public void run() {
                // Triggers actionClickListener's delete branch, the same path as a single tap.
                deleteButton.performClick();
            }
        });
    }

    // Click listener for character keys
    private View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!userInteracted) userInteracted = true;
            TextView textView = (TextView) v;
            // Keys disabled by setKeyboardMode still receive clicks from the touch listener, so
            // they are filtered out here.
            if (!textView.isEnabled() || targetEdit == null) {
                return;
            }
            // Start and end are ordered because a backward selection has its start after its end,
            // and replace needs a non-decreasing range.
            int start = Math.min(targetEdit.getSelectionStart(), targetEdit.getSelectionEnd());
            int end = Math.max(targetEdit.getSelectionStart(), targetEdit.getSelectionEnd());
            // Replaces the selection with the key text, or inserts it when the selection is empty;
            // e.g. "12|34" with key "5" becomes "12534".
            targetEdit.getText().replace(start, end, textView.getText(), 0, textView.length());
        }
    };

    // Click listener for hide and delete buttons
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!userInteracted) userInteracted = true;
            ImageButton imageButton = (ImageButton) v;
            // The hide and delete image buttons share this listener and are told apart by their
            // id.
            if (imageButton.getId() == R.id.button_hide) {
                hideKeyboard();
            } else if (imageButton.getId() == R.id.button_del) {
                if (targetEdit == null) return;
                // Deletes the one character before the selection start and ignores the selection
                // end; e.g. "1234" with the cursor at 3 becomes "124".
                int start = targetEdit.getSelectionStart();
                int end = start;
                // At position 0 there is nothing before the cursor, so nothing is deleted.
                if (start != 0) {
                    targetEdit.getText().delete(start - 1, end);
                }
            }
        }
    };

    // Touch listener for Edit text views (shows keyboard)
    protected View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!userInteracted) userInteracted = true;
            // Below API 21 this listener neither sets the target nor stops the system keyboard,
            // and the target comes only from focusListener.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                targetEdit = (ElMyEdit) v;
                // Stops this field from opening the system soft keyboard, so only this keyboard
                // shows.
                targetEdit.setShowSoftInputOnFocus(false);
            }
            // Only a hidden keyboard is shown, so repeated touches do not replay the show
            // animation.
            if (keyContent.getVisibility() == View.GONE) {
                showKeyboard();
            }
            // Returning false lets the edit field still handle the touch itself, for example to
            // place the cursor.
            return false;
        }
    };

    // updates userInteracted
    protected View.OnTouchListener interactionListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!userInteracted) userInteracted = true;
            // Records the interaction but returns false so the view handles the event as usual.
            return false;
        }
    };

    // Find touch keys by X,Y coordinates
    private View findKeyAt(float x, float y) {
        // Checks each key of each row in order and returns the first key whose visible rectangle
        // contains the rounded point, or null when the point is outside every key.
        Rect hitRect = new Rect();
        View targetKey = null;

        // Iterate through hierarchy of keyboard layout
        for (int i = 0; i < keyboardLayout.getChildCount(); i++) {
            // Every child of the keyboard layout is cast to LinearLayout, so each row must be one.
            LinearLayout keyRow = (LinearLayout) keyboardLayout.getChildAt(i);
            for (int j = 0; j < keyRow.getChildCount(); j++) {
                View k = keyRow.getChildAt(j);
                k.getGlobalVisibleRect(hitRect);
                if (hitRect.contains(Math.round(x), Math.round(y))) {
                    targetKey = k;
                    return targetKey;
                }
            }
        }

        return targetKey;
    }

    // Touch listener for key buttons
    protected View.OnTouchListener keyTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Uses raw screen coordinates instead of the view the event was dispatched to, so a
            // finger that starts on one key and slides still resolves to the key now under it.
            View targetView = findKeyAt(event.getRawX(), event.getRawY());

            // If user lifts finger from screen -- invoke onClick for last active(pressed) view
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Release: clear the preview and restore the normal colour before clicking the
                // key.
                if (previewText != null) previewText.setText("");
                if (highlightedView != null) {
                    setKeyHighlight(highlightedView, true);
                    highlightedView = null;
                }
                if (pressedView != null) {
                    // The click goes to the last pressed key, not to the key under the finger at
                    // release, so releasing outside all keys still types the last key.
                    pressedView.performClick();
                    // The event is rewritten to a cancel so the key clears its pressed state
                    // without firing a second click from its own touch handling.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    pressedView.onTouchEvent(event);
                }
                if(repeatThread != null){
                    // Releasing the finger ends any repeated delete.
                    repeatThread.interrupt();
                }
                pressedView = null;
            }

            // Outside every key: restore the highlight but keep pressedView, so coming back onto a
            // key or releasing still works.
            if (targetView == null){
                if(highlightedView != null) setKeyHighlight(highlightedView, true);
                return true;
            }

            // If user pressed another key while previous is still active
            // invoke onCancel for previous view
            if (pressedView != null && pressedView != targetView) {
                // Sliding onto a different key cancels the old key and stops its repeat, then
                // rewrites the event to ACTION_DOWN so the block below treats the new key as a
                // fresh press.
                event.setAction(MotionEvent.ACTION_CANCEL);
                pressedView.onTouchEvent(event);
                deleteRepeatArmed = false;
                if(repeatThread!=null) {
                    repeatThread.interrupt();
                }
                event.setAction(MotionEvent.ACTION_DOWN);
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Press: give the key its pressed colour and, for text keys, show their label in
                // the preview (blank when disabled).
                setKeyHighlight(targetView, false);

                if(targetView instanceof TextView && previewText != null) {
                    if (targetView.isEnabled()) {
                        previewText.setText(((TextView) targetView).getText().toString());
                    } else {
                        previewText.setText("");
                    }
                }

                // The previous highlight is reset first, and the target is coloured again because
                // the previous highlight may be the same view, which the reset would have turned
                // back to normal.
                if(highlightedView != null) setKeyHighlight(highlightedView, true);
                setKeyHighlight(targetView, false);
                highlightedView = targetView;
                // Repeat is armed only when no key was already pressed, so sliding onto delete
                // does not start a repeat on long press.
                if(targetView.equals(getActivity().findViewById(R.id.button_del))) {
                    if(pressedView == null)
                        deleteRepeatArmed = true;
                }
                // Passing the DOWN to the key starts its own press handling, which the delete
                // button's long-click listener relies on.
                targetView.onTouchEvent(event);
                pressedView = targetView;
                // Vibrates for 30 ms on each press; vibrator is set in onStart, which must already
                // have run.
                if (vibrateEnabled) vibrator.vibrate(30);
            }

            return true;
        }
    };

    // Change background color of key based on preferences
    private void setKeyHighlight(View targetView, boolean bright){
        Integer color;
        int c;
        // The theme is read on every call; any value other than "th_white", including an unknown
        // one, is treated as the dark theme.
        String theme = prefs.getString("themes_preference", "th_white");

        // For image buttons, bright (normal) uses ripple_light or key_dark_normal and pressed uses
        // key_light_normal or ripple_dark. Text keys instead go transparent when normal and use
        // the theme's normal key colour when pressed.
        if(targetView instanceof ImageButton) {
            if (bright) {
                if (theme.equals("th_white")) {
                    color = R.color.ripple_light;
                } else {
                    color = R.color.key_dark_normal;
                }
            } else {
                if (theme.equals("th_white")) {
                    color = R.color.key_light_normal;
                } else {
                    color = R.color.ripple_dark;
                }
            }
            c = ContextCompat.getColor(getActivity(), color);
            targetView.setBackgroundColor(c);
        } else {
            if (bright) {
                targetView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                if (theme.equals("th_white")) {
                    color = R.color.key_light_normal;
                } else {
                    color = R.color.key_dark_normal;
                }

                c = ContextCompat.getColor(getActivity(), color);
                targetView.setBackgroundColor(c);
            }
        }
    }

    // Read resource file and store content in string
    private String readRawResource(final Context context, final int resId){
        // Reads the raw resource line by line and rejoins the lines with '\n', so a non-empty
        // result always ends with a newline.
        final InputStream inputStream = context.getResources().openRawResource(resId);

        // InputStreamReader without a charset decodes with the platform default charset.
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);

        String line;

        StringBuilder body = new StringBuilder();

        try {
            while ((line = bufferedReader.readLine()) != null) {
                body.append(line);
                body.append('\n');
            }
        } catch (IOException e) {
            // A read failure yields an empty string rather than partial content.
            return "";
        } finally {
            // Closing the reader also closes the underlying stream; a failure while closing is
            // ignored.
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }
        return body.toString();
    }

    // Focus listener for Edit text views
    protected View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus keeps the previous target, so the last focused field stays the one
            // edited.
            if (hasFocus) {
                targetEdit = (ElMyEdit) v;
            }

            if (targetEdit == null) {
                return;
            }

            // The context menu listener is set again on every focus change, and it clears the menu
            // so no text actions appear.
            targetEdit.setFocusable(true);
            targetEdit.setOnCreateContextMenuListener(
                    new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v,
                                                        ContextMenu.ContextMenuInfo menuInfo) {
                            menu.clear(); // Prevent menu
                        }
                    });
        }
    };

    // Instantiate fragment layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The key grid is inflated into key_content, and keyboardLayout and rootLayout are found
        // in that hierarchy for later showing, hiding and hit testing.
        View keyboardView=inflater.inflate(layoutRes, container, false);
        keyContent=(FrameLayout) keyboardView.findViewById(R.id.key_content);
        inflater.inflate(R.layout.smd_key, keyContent, true);
        keyboardLayout=(KeyboardLayout) keyContent.findViewById(R.id.keylayout);
        rootLayout = (RelativeLayout)keyboardView.findViewById(R.id.generalLayout);

        // Preferences are loaded here, so setKeyHighlight, setKeyboardMode, loadReportTemplate and
        // onStart depend on onCreateView having run.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Instantiate buttons and invoke listeners
        TextView number = (TextView) keyboardView.findViewById(R.id.button_1);
        // Each key gets the shared touch listener, which drives highlighting and delivers the
        // click, and the click listener, which inserts its text.
        number.setOnTouchListener(keyTouchListener);
        number.setOnClickListener(keyClickListener);
        // Digit keys are tagged "5"; the letter rows below are tagged "4", "3", "2" and "1" row by
        // row.
        number.setTag("5");

        number = (TextView) keyboardView.findViewById(R.id.button_2);
        number.setOnTouchListener(keyTouchListener);
        number.setOnClickListener(keyClickListener);
        number.setTag("5");

        number = (TextView) keyboardView.findViewById(R.id.button_3);
        number.setOnTouchListener(keyTouchListener);
        number.setOnClickListener(keyClickListener);
        number.setTag("5");

        number = (TextView) keyboardView.findViewById(R.id.button_4);
        number.setOnTouchListener(keyTouchListener);
        number.setOnClickListener(keyClickListener);
        number.setTag("5");

        number = (TextView) keyboardView.findViewById(R.id.button_5);
        number.setOnTouchListener(keyTouchListener);
        number.setOnClickListener(keyClickListener);
        number.setTag("5");

        number = (TextView) keyboardView.findViewById(R.id.button_6);
        number.setOnTouchListener(keyTouchListener);
        number.setOnClickListener(keyClickListener);
        number.setTag("5");

        number = (TextView) keyboardView.findViewById(R.id.button_7);
        number.setOnTouchListener(keyTouchListener);
        number.setOnClickListener(keyClickListener);
        number.setTag("5");

        number = (TextView) keyboardView.findViewById(R.id.button_8);
        number.setOnTouchListener(keyTouchListener);
        number.setOnClickListener(keyClickListener);
        number.setTag("5");

        number = (TextView) keyboardView.findViewById(R.id.button_9);
        number.setOnTouchListener(keyTouchListener);
        number.setOnClickListener(keyClickListener);
        number.setTag("5");

        number = (TextView) keyboardView.findViewById(R.id.button_0);
        number.setOnTouchListener(keyTouchListener);
        number.setOnClickListener(keyClickListener);
        number.setTag("5");

        // Hide and delete use actionClickListener instead of text insertion but share the same
        // touch handling.
        ImageButton action = (ImageButton) keyboardView.findViewById(R.id.button_hide);
        action.setOnTouchListener(keyTouchListener);
        action.setOnClickListener(actionClickListener);

        deleteButton = (ImageButton) keyboardView.findViewById(R.id.button_del);
        deleteButton.setOnTouchListener(keyTouchListener);
        deleteButton.setOnClickListener(actionClickListener);
        // Returning true consumes the long click; repeat starts only if the delete key was freshly
        // pressed and a target field exists.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (deleteRepeatArmed && targetEdit != null) {
                    // The cursor position caps the number of repeats; e.g. a cursor at 5 gives at
                    // most 5 deletes, one every 100 ms.
                    repeatCount = targetEdit.getSelectionStart();
                    repeatThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Each pass sleeps 100 ms, then posts a message whose handling
                                // clicks delete on the handler's thread, where the field can be
                                // edited.
                                while (repeatCount != 0) {
                                    Thread.sleep(100);
                                    deleteHandler.sendMessage(deleteHandler.obtainMessage());
                                    repeatCount--;
                                }
                            } catch (InterruptedException e) {
                            }
                        }

                    });
                    repeatThread.start();
                    // Disarming stops a second long click within the same press from starting
                    // another thread.
                    deleteRepeatArmed = false;
                }
                return true;
            }

        });

        // Letter keys are wired like the digits, differing only in their tag.
        TextView sym = (TextView) keyboardView.findViewById(R.id.button_a);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("4");

        sym = (TextView) keyboardView.findViewById(R.id.button_b);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("4");

        sym = (TextView) keyboardView.findViewById(R.id.button_d);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("4");

        sym = (TextView) keyboardView.findViewById(R.id.button_e);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("4");

        sym = (TextView) keyboardView.findViewById(R.id.button_f);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("4");

        sym = (TextView) keyboardView.findViewById(R.id.button_m);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("4");

        sym = (TextView) keyboardView.findViewById(R.id.button_n);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("4");

        sym = (TextView) keyboardView.findViewById(R.id.button_t);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("4");

        sym = (TextView) keyboardView.findViewById(R.id.button_y);
        sym.setTag("4");
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);

        sym = (TextView) keyboardView.findViewById(R.id.button_Q);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("3");

        sym = (TextView) keyboardView.findViewById(R.id.button_W);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("3");

        sym = (TextView) keyboardView.findViewById(R.id.button_E);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("3");

        sym = (TextView) keyboardView.findViewById(R.id.button_R);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("3");

        sym = (TextView) keyboardView.findViewById(R.id.button_T);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("3");

        sym = (TextView) keyboardView.findViewById(R.id.button_Y);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("3");

        sym = (TextView) keyboardView.findViewById(R.id.button_U);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("3");

        sym = (TextView) keyboardView.findViewById(R.id.button_I);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("3");

        sym = (TextView) keyboardView.findViewById(R.id.button_O);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("3");

        sym = (TextView) keyboardView.findViewById(R.id.button_P);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("3");

        sym = (TextView) keyboardView.findViewById(R.id.button_A);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("2");

        sym = (TextView) keyboardView.findViewById(R.id.button_S);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("2");

        sym = (TextView) keyboardView.findViewById(R.id.button_D);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("2");

        sym = (TextView) keyboardView.findViewById(R.id.button_F);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("2");

        sym = (TextView) keyboardView.findViewById(R.id.button_G);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("2");

        sym = (TextView) keyboardView.findViewById(R.id.button_H);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("2");

        sym = (TextView) keyboardView.findViewById(R.id.button_K);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("2");

        sym = (TextView) keyboardView.findViewById(R.id.button_L);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("2");

        sym = (TextView) keyboardView.findViewById(R.id.button_Z);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("1");

        sym = (TextView) keyboardView.findViewById(R.id.button_X);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("1");

        sym = (TextView) keyboardView.findViewById(R.id.button_C);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("1");

        sym = (TextView) keyboardView.findViewById(R.id.button_V);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("1");

        sym = (TextView) keyboardView.findViewById(R.id.button_B);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("1");

        sym = (TextView) keyboardView.findViewById(R.id.button_M);
        sym.setOnTouchListener(keyTouchListener);
        sym.setOnClickListener(keyClickListener);
        sym.setTag("1");

        // Use condensed bold font if enabled in preferences
        if (prefs.getBoolean("key_text_preference",false)){
            // The condensed font is applied only if the layout has a ctxLayout view.
            View v = keyboardView.findViewById(R.id.ctxLayout);

            if (v != null) {
                applyCondensedTypeface(v);
            }
        }
        return keyboardView;
    }

    //change all fonts in TextViews to condensed
    private void applyCondensedTypeface(View view){
        // Walks the view tree depth-first and sets bold sans-serif-condensed on every TextView
        // leaf; a ViewGroup is only recursed into, never styled itself.
        try {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyCondensedTypeface(child);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            }
        } catch (Exception e) {
            // Any exception stops the walk at the point of failure; views already styled keep the
            // new font.
            return;
        }
    }

    // Make keyboard visible
    public void showKeyboard(){
        Animation myanim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_top_show);
        // The layout's height is adjusted before the show animation starts.
        keyboardLayout.fitHeightToScreen();
        keyContent.startAnimation(myanim);
        // Visibility is set after the animation starts; editTouchListener checks this state to
        // decide whether to show again.
        keyContent.setVisibility(View.VISIBLE);
    }

    // Load report template
    protected String loadReportTemplate() {
        // Only the exact value "th_dark" selects the dark template; any other theme value uses
        // "report".
        String theme = prefs.getString("themes_preference", "th_white");
        String res = "report";
        if(theme.equals("th_dark")) res = "report_dark";
        // The raw resource is looked up by name at run time in the given package.
        int resId = getResources().getIdentifier(res,"raw", "buba.electric.mobileelectrician");
        return readRawResource(getActivity(),resId);
    }

    // Hide keyboard
    public void hideKeyboard() {
        Animation myanim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_bottom_show);
        keyContent.startAnimation(myanim);
        // GONE removes the key area from layout, and the next edit touch shows it again.
        keyContent.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Vibration defaults to off when the preference is unset.
        vibrateEnabled = prefs.getBoolean("key_vibration_preference", false);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    // Change which keys are enabled for the given input mode
    protected void setKeyboardMode(int id) {
        // Enabled keys get black text in the "th_white" theme and white text in any other theme.
        if (prefs.getString("themes_preference", "th_white").equals("th_white")) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }
        // Only rows other than row_digit are changed, and image buttons are skipped. An id outside
        // 0–3 changes nothing except textColor.
        switch (id) {
            case 0:
            // Modes 0 and 1 behave the same: in the letter rows, every text key except those with
            // id button_6 or button_7 is disabled and its text made transparent, so it stays in
            // place but is blank.
            case 1: // Disable letter keys except button_6 and button_7
                for (int i = 0; i < keyboardLayout.getChildCount(); i++) {
                    LinearLayout ll = (LinearLayout) keyboardLayout.getChildAt(i);
                    for (int j = 0; j < ll.getChildCount(); j++) {
                        View view = ll.getChildAt(j);
                        if (!(view instanceof ImageButton)) {
                            TextView tv = (TextView) view;
                            if (ll.getId() != R.id.row_digit) {
                                if (tv.getId() == R.id.button_6 || tv.getId() == R.id.button_7) {
                                    continue;
                                }
                                tv.setEnabled(false);
                                tv.setFocusable(false);
                                tv.setFocusableInTouchMode(false);
                                tv.setTextColor(Color.TRANSPARENT);
                            }
                        }
                    }
                }
                break;
            case 2: // Enable only numeric keyboard: 0-9, letters "n" "p", "µ"
                for (int i = 0; i < keyboardLayout.getChildCount(); i++) {
                    LinearLayout ll = (LinearLayout) keyboardLayout.getChildAt(i);
                    for (int j = 0; j < ll.getChildCount(); j++) {
                        View view = ll.getChildAt(j);
                        if (!(view instanceof ImageButton)) {
                            TextView tv = (TextView) view;
                            if (ll.getId() != R.id.row_digit) {
                                if (tv.getId() == R.id.button_E) {
                                    // Mode 2 relabels E, T and U to "µ", "n" and "p"; they are
                                    // re-enabled and recoloured only if they were disabled.
                                    tv.setText("\u00b5");
                                    if (tv.isEnabled() == false) {
                                        tv.setEnabled(true);
                                        tv.setFocusable(true);
                                        tv.setFocusableInTouchMode(true);
                                        tv.setTextColor(textColor);
                                    }
                                } else if (tv.getId() == R.id.button_T) {
                                    tv.setText("n");
                                    if (tv.isEnabled() == false) {
                                        tv.setEnabled(true);
                                        tv.setFocusable(true);
                                        tv.setFocusableInTouchMode(true);
                                        tv.setTextColor(textColor);
                                    }
                                } else if (tv.getId() == R.id.button_U) {
                                    tv.setText("p");
                                    if (tv.isEnabled() == false) {
                                        tv.setEnabled(true);
                                        tv.setFocusable(true);
                                        tv.setFocusableInTouchMode(true);
                                        tv.setTextColor(textColor);
                                    }
                                } else {
                                    // Every other letter key is disabled and blanked, leaving the
                                    // digits and these three keys usable.
                                    tv.setEnabled(false);
                                    tv.setFocusable(false);
                                    tv.setFocusableInTouchMode(false);
                                    tv.setTextColor(Color.TRANSPARENT);
                                }
                            }
                        }
                    }
                }
                break;
            // Mode 3 restores the labels changed by mode 2, sets button_I to "J" and button_O to
            // "N", and enables every letter key with the theme text colour.
            case 3: // Enable all letter keys
                for (int i = 0; i < keyboardLayout.getChildCount(); i++) {
                    LinearLayout ll = (LinearLayout) keyboardLayout.getChildAt(i);
                    for (int j = 0; j < ll.getChildCount(); j++) {
                        View view = ll.getChildAt(j);
                        if (!(view instanceof ImageButton)) {
                            TextView tv = (TextView) view;
                            if (ll.getId() != R.id.row_digit) {
                                // Restore symbols and enable them
                                if (tv.getId() == R.id.button_E) {
                                    tv.setText("E");
                                }
                                if (tv.getId() == R.id.button_T) {
                                    tv.setText("T");
                                }
                                if (tv.getId() == R.id.button_U) {
                                    tv.setText("U");
                                }
                                if (tv.getId() == R.id.button_I) {
                                    tv.setText("J");
                                }
                                if (tv.getId() == R.id.button_O) {
                                    tv.setText("N");
                                }
                                tv.setEnabled(true);
                                tv.setFocusable(true);
                                tv.setFocusableInTouchMode(true);
                                tv.setTextColor(textColor);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs the stored task once for each message it handles, whatever the message contains.
     */
    private static class RunnableHandler extends Handler {
        private Runnable task;

        RunnableHandler(Runnable task) {
            this.task = task;
        }

        @Override
        public void handleMessage(Message message) {
            task.run();
        }
    }

}
