/*
 * Provides an on-screen keypad that types into ElMyEdit fields in place of the system soft
 * keyboard, with key highlighting, an optional preview, vibration and repeating delete.
 * onCreateView inflates layoutId, places the smd_key keypad inside its key_content frame and wires
 * every key to two listeners. keyTouchListener resolves which key lies under the finger,
 * highlights it and clicks it on release. keyClickListener and buttonClickListener then edit the
 * current target field held in editText. Edit fields supply that target through focusListener or
 * contentTouchListener. A long press on delete starts a thread that posts delete clicks back
 * through deleteHandler until the finger lifts, and applyKeyboardMode switches which letter keys
 * are usable.
 */
package buba.electric.mobileelectrician.resistor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.Gravity;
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
import android.widget.Toast;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.keyboard.KeyboardLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class KeypadFragment extends Fragment {
    /**
     * Container whose direct children are the key rows; findViewAt and applyKeyboardMode cast each
     * child to LinearLayout, so every child must be one.
     */
    protected KeyboardLayout keyboardLayout;
    /**
     * Layout resource inflated as the root in onCreateView; it must hold a valid id when the view
     * is created, and the layout must contain key_content and generalLayout.
     */
    protected int layoutId;
    protected RelativeLayout generalLayout;
    /**
     * Set true by any key, button or field touch and never reset in this class, so it records only
     * whether the user has interacted at all.
     */
    protected boolean touched = false;
    private Vibrator vibrator;
    /**
     * Replaced in onStart by the stored preference, whose default there is false.
     */
    private boolean vibrationEnabled = true;
    /**
     * Optional; when non-null it shows the text of the enabled key under the finger and is cleared
     * on release.
     */
    protected TextView previewView = null;
    /**
     * Key currently painted in its pressed colour; it is restored to normal on release, when the
     * finger leaves all keys, or when another key is highlighted.
     */
    private View highlightedView;
    /**
     * Key that last received a forwarded ACTION_DOWN; on release it gets performClick followed by
     * a cancel event.
     */
    private View pressedView;
    /**
     * Field that key presses edit; null until a field gains focus or is touched, and while null
     * key and delete clicks do nothing.
     */
    private ElMyEdit editText;
    private ImageButton deleteButton;
    /**
     * Most recent repeat-delete thread; it is interrupted on every release and whenever the finger
     * moves onto a different key.
     */
    private Thread repeatThread;
    private SharedPreferences prefs;
    protected FrameLayout keyContentLayout;
    /**
     * Set on ACTION_DOWN of the delete key only when no other key is pressed; the long-click
     * listener needs it true and clears it, so one long press starts at most one thread.
     */
    private boolean longPressArmed = false;
    /**
     * Countdown of remaining repeat deletions, starting at the selection start; the repeat thread
     * decrements it and stops at zero.
     */
    private int deleteCursor;

    /**
     * Handler bound to the looper of the thread that creates the fragment; the repeat thread sends
     * messages here so the delete button's performClick runs on that thread instead of the
     * background thread.
     */
    RunnableHandler deleteHandler = new RunnableHandler(new Runnable() {
        @Override
        public void run() {
            deleteButton.performClick();
        }
    });

    /**
     * Inserts a key's label into the target field, replacing any selected text.
     */
    private View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Listener for keypad buttons for all fragments

            if (!touched) {
                touched = true;
            }

            // Only TextView keys register this listener in onCreateView, so the cast holds.
            TextView btn = (TextView) v;

            // Keys disabled by applyKeyboardMode are ignored even though clicks still reach them
            // through performClick.
            if (!btn.isEnabled() || editText == null) {
                return;
            }

            // The selection start can be greater than its end when the user selected backwards;
            // min and max put the bounds in order for replace.
            int startSelection = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
            int endSelection = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());

            // Example: text "1234" with positions 1 to 2 selected and key "5" pressed becomes
            // "1534"; with no selection, start equals end and the label is inserted at the cursor.
            editText.getText().replace(startSelection, endSelection, btn.getText(), 0, btn.length());
        }
    };

    /**
     * Hit-tests every key in every row against its visible on-screen rectangle and returns the
     * first key that contains the rounded raw touch point, or null if the point is outside all
     * keys. Because raw coordinates are used, the key under the finger is found even when the
     * gesture began on a different key.
     */
    private View findViewAt(float rawX, float rawY) {
        Rect buttonRect = new Rect();
        for (int i = 0; i < keyboardLayout.getChildCount(); ++i) {
            LinearLayout row = (LinearLayout) keyboardLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); ++j) {
                View child = row.getChildAt(j);
                child.getGlobalVisibleRect(buttonRect);
                if (buttonRect.contains(Math.round(rawX), Math.round(rawY))) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Sets the highlighting colour of the chosen key
     * @param button    button which style should be changed
     * @param normal    key normal status switch
     */
    private void setKeyHighlight(View button, boolean normal) {
        // Read on every call, so a theme change takes effect on the next highlight; any value
        // other than "th_white" is treated as the dark theme.
        String theme = prefs.getString("themes_preference", "th_white");
        // The hide and delete ImageButtons get a solid colour in both states, while text keys
        // become transparent when returned to normal.
        if (button instanceof ImageButton) {
            if (normal) {
                if (theme.equals("th_white")) {
                    button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ripple_light));
                } else {
                    button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.key_dark_normal));
                }
            } else {
                if (theme.equals("th_white")) {
                    button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.key_light_normal));
                } else {
                    button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ripple_dark));
                }
            }
        } else {
            if (normal) {
                button.setBackgroundColor(Color.TRANSPARENT);
            } else {
                if (theme.equals("th_white")) {
                    button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.key_light_normal));
                } else {
                    button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.key_dark_normal));
                }
            }
        }
    }

    /**
     * Returns false for the twelve letter keys listed below and true for every other key; mode 4
     * of applyKeyboardMode enables exactly the keys for which this returns false.
     */
    private boolean isFunctionKey(TextView btn) {
        switch (btn.getId()) {
            case R.id.button_E:
            case R.id.button_R:
            case R.id.button_Y:
            case R.id.button_A:
            case R.id.button_S:
            case R.id.button_D:
            case R.id.button_F:
            case R.id.button_H:
            case R.id.button_Z:
            case R.id.button_X:
            case R.id.button_C:
            case R.id.button_B:
                return false;
        }

        return true;
    }

    /**
     * Assigns the condensed bold font to all
     * TextViews of viewHierarchy
     *
     * @param viewHierarchy potential element to apply font
     */
    private void applyCondensedFont(View viewHierarchy) {
        // Each recursive call has its own try block, so an exception on one child is swallowed
        // there and its siblings still get the font.
        try {
            if (viewHierarchy instanceof ViewGroup) {
                ViewGroup layout = (ViewGroup) viewHierarchy;

                // recursively search views
                for (int i = 0; i < layout.getChildCount(); i++) {
                    applyCondensedFont(layout.getChildAt(i));
                }
            } else if (viewHierarchy instanceof TextView) {
                TextView button = (TextView) viewHierarchy;

                // A new bold condensed typeface is created for each TextView reached.
                Typeface condensed = Typeface.create("sans-serif-condensed",
                        Typeface.BOLD);
                button.setTypeface(condensed);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Reads a raw resource as text, appending '\n' after every line, so a file without a final
     * newline gains one. An IOException while reading returns an empty string because text is
     * assigned only after the loop completes. The reader is closed in every case.
     */
    private String readRawResource(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);

        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(in, 8192);
        String line;
        StringBuilder builder = new StringBuilder();
        String text = "";

        try {
            while ((line = br.readLine()) != null) {
                builder.append(line).append('\n');
            }

            text = builder.toString();
        } catch (IOException e) {
            return text;
        } finally {
            try {
                br.close();
            } catch (IOException ignored) {
            }
        }

        return text;
    }

    /**
     * Builds the view, wires every key and applies the optional font. Both listeners are set on
     * each key because keyTouchListener consumes all touch events, and clicks reach the keys only
     * through its performClick on release.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutId, container, false);

        keyContentLayout = (FrameLayout) rootView.findViewById(R.id.key_content);
        // Attaches the keypad to the key_content frame; the key lookups that follow search the
        // whole root view, so they find keys inside it.
        inflater.inflate(R.layout.smd_key, keyContentLayout, true);
        keyboardLayout = (KeyboardLayout) keyContentLayout.findViewById(R.id.keylayout);
        generalLayout = (RelativeLayout) rootView.findViewById(R.id.generalLayout);

        // Must be assigned here, before onStart, the highlight code, readReport or
        // applyKeyboardMode read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        TextView btn;

        // Digit keys are tagged "5"; the letter rows that follow are tagged "4" down to "1". No
        // code in this class reads these tags.
        btn = (TextView) rootView.findViewById(R.id.button_1);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("5");

        btn = (TextView) rootView.findViewById(R.id.button_2);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("5");

        btn = (TextView) rootView.findViewById(R.id.button_3);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("5");

        btn = (TextView) rootView.findViewById(R.id.button_4);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("5");

        btn = (TextView) rootView.findViewById(R.id.button_5);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("5");

        btn = (TextView) rootView.findViewById(R.id.button_6);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("5");

        btn = (TextView) rootView.findViewById(R.id.button_7);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("5");

        btn = (TextView) rootView.findViewById(R.id.button_8);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("5");

        btn = (TextView) rootView.findViewById(R.id.button_9);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("5");

        btn = (TextView) rootView.findViewById(R.id.button_0);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("5");

        ImageButton btn2;

        // Hide and delete are ImageButtons, so they use buttonClickListener instead of the
        // text-inserting listener.
        btn2 = (ImageButton) rootView.findViewById(R.id.button_hide);
        btn2.setOnTouchListener(keyTouchListener);
        btn2.setOnClickListener(buttonClickListener);

        deleteButton = (ImageButton) rootView.findViewById(R.id.button_del);
        deleteButton.setOnTouchListener(keyTouchListener);
        deleteButton.setOnClickListener(buttonClickListener);

        // Starts repeated deletion on a long press, but only when keyTouchListener armed it on a
        // fresh ACTION_DOWN and a target field exists.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longPressArmed && editText != null) {
                    // The countdown starts at the cursor position, so at most that many repeat
                    // clicks are posted; a cursor at 3 gives clicks at about 100, 200 and 300 ms
                    // unless interrupted first.
                    deleteCursor = editText.getSelectionStart();
                    repeatThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Each pass sleeps and then posts one delete message; an interrupt
                                // from keyTouchListener during the sleep ends the loop through the
                                // catch.
                                while (deleteCursor != 0) {
                                    //noinspection BusyWait
                                    Thread.sleep(100);
                                    deleteHandler.sendMessage(deleteHandler.obtainMessage());
                                    --deleteCursor;
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                    });
                    repeatThread.start();
                    // Disarmed so that further long-click callbacks in the same press cannot start
                    // a second thread.
                    longPressArmed = false;
                }
                // Returns true to mark the long click as consumed.
                return true;
            }
        });


        // Lower-case letter keys, tagged "4".
        btn = (TextView) rootView.findViewById(R.id.button_a);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("4");

        btn = (TextView) rootView.findViewById(R.id.button_b);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("4");

        btn = (TextView) rootView.findViewById(R.id.button_d);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("4");

        btn = (TextView) rootView.findViewById(R.id.button_e);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("4");

        btn = (TextView) rootView.findViewById(R.id.button_f);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("4");

        btn = (TextView) rootView.findViewById(R.id.button_m);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("4");

        btn = (TextView) rootView.findViewById(R.id.button_n);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("4");

        btn = (TextView) rootView.findViewById(R.id.button_t);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("4");

        btn = (TextView) rootView.findViewById(R.id.button_y);
        btn.setTag("4");
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);

        // Upper-case row tagged "3"; the next rows use "2" and "1".
        btn = (TextView) rootView.findViewById(R.id.button_Q);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("3");

        btn = (TextView) rootView.findViewById(R.id.button_W);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("3");

        btn = (TextView) rootView.findViewById(R.id.button_E);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("3");

        btn = (TextView) rootView.findViewById(R.id.button_R);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("3");

        btn = (TextView) rootView.findViewById(R.id.button_T);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("3");

        btn = (TextView) rootView.findViewById(R.id.button_Y);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("3");

        btn = (TextView) rootView.findViewById(R.id.button_U);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("3");

        btn = (TextView) rootView.findViewById(R.id.button_I);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("3");

        btn = (TextView) rootView.findViewById(R.id.button_O);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("3");

        btn = (TextView) rootView.findViewById(R.id.button_P);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("3");

        btn = (TextView) rootView.findViewById(R.id.button_A);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("2");

        btn = (TextView) rootView.findViewById(R.id.button_S);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("2");

        btn = (TextView) rootView.findViewById(R.id.button_D);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("2");

        btn = (TextView) rootView.findViewById(R.id.button_F);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("2");

        btn = (TextView) rootView.findViewById(R.id.button_G);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("2");

        btn = (TextView) rootView.findViewById(R.id.button_H);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("2");

        btn = (TextView) rootView.findViewById(R.id.button_K);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("2");

        btn = (TextView) rootView.findViewById(R.id.button_L);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("2");

        btn = (TextView) rootView.findViewById(R.id.button_Z);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("1");

        btn = (TextView) rootView.findViewById(R.id.button_X);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("1");

        btn = (TextView) rootView.findViewById(R.id.button_C);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("1");

        btn = (TextView) rootView.findViewById(R.id.button_V);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("1");

        btn = (TextView) rootView.findViewById(R.id.button_B);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("1");

        btn = (TextView) rootView.findViewById(R.id.button_M);
        btn.setOnTouchListener(keyTouchListener);
        btn.setOnClickListener(keyClickListener);
        btn.setTag("1");

        // When the "key_text_preference" setting is true, every TextView under ctxLayout gets the
        // condensed bold font; layouts without ctxLayout are left unchanged.
        boolean fontSize = prefs.getBoolean("key_text_preference", false);
        if (fontSize) {
            View contextLayout = rootView.findViewById(R.id.ctxLayout);
            if (contextLayout != null) applyCondensedFont(contextLayout);
        }

        return rootView;
    }

    /**
     * Shows the keyboard with a slide-in animation
     */
    public void showKeyboard() {
        // The keypad height is fitted to the screen before the keypad is shown.
        final Animation myFade = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_top_show);
        keyboardLayout.fitHeightToScreen();
        keyContentLayout.startAnimation(myFade); // start animation
        keyContentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * @return the report template matching the current theme
     */

    protected String readReport() {
        // "th_dark" selects the report_dark raw resource; any other theme, including the default,
        // selects report.
        String theme = prefs.getString("themes_preference", "th_white");
        String fileName = "report";

        if (theme.equals("th_dark")) {
            fileName = "report_dark";
        }

        // The resource is looked up by name within the given package, and getIdentifier returns 0
        // when no raw resource of that name exists.
        return readRawResource(getActivity(), getResources().getIdentifier(fileName, "raw", "buba.electric.mobileelectrician"));
    }


    /**
     * Handles the hide and delete ImageButtons; delete removes the single character just before
     * the selection start.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!touched) {
                touched = true;
            }

            // Only the hide and delete ImageButtons register this listener, so the cast holds.
            ImageButton btn = (ImageButton) v;

            if (btn.getId() == R.id.button_hide) {
                hideKeyboard();
            } else if (btn.getId() == R.id.button_del) {
                if (editText == null) return;

                // Only the character before the selection start is removed, even when a range is
                // selected; for example "123" with the cursor at 2 becomes "13".
                int index = editText.getSelectionStart();

                // Nothing precedes position 0, so a cursor at the start deletes nothing; this also
                // keeps repeated clicks harmless.
                if (index == 0) return;

                editText.getText().delete(index - 1, index);
            }
        }
    };

    /**
     * Hides the keyboard with a slide-out animation
     */
    public void hideKeyboard() {
        final Animation myFade = AnimationUtils.loadAnimation(getActivity(), R.anim.top_bottom_show);
        keyContentLayout.startAnimation(myFade); // start animation
        // GONE is what contentTouchListener checks before showing the keypad again.
        keyContentLayout.setVisibility(View.GONE);
    }

    /**
     * Meant for ElMyEdit fields: a touch makes the field the target, keeps the system soft
     * keyboard from opening on focus, and slides the keypad in if it is hidden.
     */
    protected View.OnTouchListener contentTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!touched) {
                touched = true;
            }

            // setShowSoftInputOnFocus requires API 21; on older versions the target is set only by
            // focusListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Casts the touched view, so the listener may only be attached to ElMyEdit views.
                editText = (ElMyEdit) v;
                editText.setShowSoftInputOnFocus(false);
            }

            if (keyContentLayout.getVisibility() == View.GONE) {
                showKeyboard();
            }

            // Returns false so the field still handles the touch itself, for example placing the
            // cursor and taking focus.
            return false;
        }
    };

    /**
     * Records that the user touched the view and lets the view handle the event normally.
     */
    protected View.OnTouchListener touchFlagListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!touched) {
                touched = true;
            }

            return false;
        }
    };

    /**
     * Shared by every key, so whichever key started the gesture receives all its events, and the
     * key actually under the finger is found from raw coordinates. On release it clicks the
     * pressed key and clears highlight, preview and repeating. Moving onto another key cancels the
     * old one and treats the new one as freshly pressed.
     */
    protected View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View view = findViewAt(event.getRawX(), event.getRawY());

            // release either last touched or pressed button
            if (event.getAction() == MotionEvent.ACTION_UP) {

                if (previewView != null) {
                    previewView.setText("");
                }

                if (highlightedView != null) {
                    setKeyHighlight(highlightedView, true);
                    highlightedView = null;
                }

                if (pressedView != null) {
                    pressedView.performClick();
                    // The cancel event clears the key's pressed state without letting the view
                    // produce a click of its own, so performClick above gives exactly one click.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    pressedView.onTouchEvent(event);
                }

                // stop possible repeat thread
                if (repeatThread != null) {
                    repeatThread.interrupt();
                }

                // Cleared so that when the key block below sees the rewritten cancel event, it
                // finds no pressed key and starts nothing.
                pressedView = null;
            }

            // The finger is outside every key: only the colour is reset, and pressedView is kept,
            // so lifting the finger there still clicks the last key pressed.
            if (view == null) {
                if (highlightedView != null) {
                    // deselect pressed button
                    setKeyHighlight(highlightedView, true);
                }
            } else {
                // when a new finger presses another button,
                // release the one that was pressed before
                if (pressedView != null && pressedView != view) {
                    // Example: a finger moves from "1" to "2"; "1" gets a cancel event, and the
                    // move is rewritten as ACTION_DOWN so "2" is highlighted, pressed and
                    // vibrated.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    pressedView.onTouchEvent(event);

                    // a delete key pressed while another key is held cannot start repeating
                    longPressArmed = false;

                    // stop possible repeat thread
                    if (repeatThread != null) {
                        repeatThread.interrupt();
                    }

                    event.setAction(MotionEvent.ACTION_DOWN);
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setKeyHighlight(view, false);


                    // ImageButtons are not TextViews, so pressing hide or delete leaves the
                    // preview unchanged; disabled keys blank it.
                    if (view instanceof TextView && previewView != null) {
                        if (view.isEnabled()) {
                            String txt = ((TextView) view).getText().toString();
                            previewView.setText(txt);
                        } else {
                            previewView.setText("");
                        }
                    }

                    // reset the background of the previously highlighted key
                    if (highlightedView != null) {
                        setKeyHighlight(highlightedView, true);
                    }

                    // Highlighted again after the reset above, because when the same key is
                    // pressed twice in a row that reset would undo the first highlight.
                    setKeyHighlight(view, false);
                    highlightedView = view;

                    // arm deleteButton long-press listener
                    if (view.equals(getActivity().findViewById(R.id.button_del))) {
                        // pressedView is still set when the finger slid onto delete from another
                        // key, so only a direct press arms it.
                        if (pressedView == null) {
                            longPressArmed = true;
                        }
                    }

                    // Keys get no touch events of their own because this listener returns true, so
                    // the DOWN is forwarded to give the key its pressed state and start the
                    // long-press timer that fires the delete long-click listener.
                    view.onTouchEvent(event);
                    pressedView = view;

                    // Vibrates for 30 ms using the vibrator obtained in onStart.
                    if (vibrationEnabled) vibrator.vibrate(30);
                }
            }

            // Consumes every event so that key clicks happen only through the performClick calls
            // above.
            return true;
        }
    };

    /**
     * The parameter shadows the field, hence the qualified name. Gaining focus makes the field the
     * target, while losing focus leaves the previous target in place.
     */
    protected View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View editText, boolean hasFocus) {
            if (hasFocus) {
                KeypadFragment.this.editText = (ElMyEdit) editText;
            }

            if (KeypadFragment.this.editText != null) {

                // Runs even on focus loss, for whichever field is the current target.
                KeypadFragment.this.editText.setFocusable(true);

                KeypadFragment.this.editText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        // Clearing the menu removes every item, so a long press on the field
                        // offers no context actions.
                        menu.clear();
                    }
                });
            }
        }
    };

    /**
     * Reads the vibration setting on every start, so a change made elsewhere applies when the
     * fragment returns; the vibrator is fetched here before any key press can use it.
     */
    @Override
    public void onStart() {
        super.onStart();
        vibrationEnabled = prefs.getBoolean("key_vibration_preference", false);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Chooses which letter keys are usable: disabled keys also lose focusability and get
     * transparent text, so they appear blank. The digit row, ImageButtons and button_R are never
     * changed, and a mode outside 0 to 4 changes nothing.
     */
    protected void applyKeyboardMode(int mode) {
        String theme = prefs.getString("themes_preference", "th_white");
        int color;

        // Enabled text is black on the white theme and white on any other theme.
        if (theme.equals("th_white")) {
            color = Color.BLACK;
        } else {
            color = Color.WHITE;
        }
        switch (mode) {
            // Mode 0 leaves only K and M usable; they are re-coloured only if they were disabled,
            // and every other letter is disabled.
            case 0:
                for (int i = 0; i < keyboardLayout.getChildCount(); ++i) {
                    LinearLayout row = (LinearLayout) keyboardLayout.getChildAt(i);
                    for (int j = 0; j < row.getChildCount(); ++j) {
                        View v = row.getChildAt(j);
                        if (v instanceof ImageButton) {
                            continue;
                        }
                        TextView btn = (TextView) v;

                        if (row.getId() == R.id.row_digit) {
                            continue;
                        }

                        if (btn.getId() == R.id.button_R) {
                            continue;
                        }
                        if (btn.getId() == R.id.button_K) {
                            if (!btn.isEnabled()) {
                                btn.setEnabled(true);
                                btn.setFocusable(true);
                                btn.setFocusableInTouchMode(true);
                                btn.setTextColor(color);
                            }
                        } else if (btn.getId() == R.id.button_M) {
                            if (!btn.isEnabled()) {
                                btn.setEnabled(true);
                                btn.setFocusable(true);
                                btn.setFocusableInTouchMode(true);
                                btn.setTextColor(color);
                            }
                        } else {
                            btn.setEnabled(false);
                            btn.setFocusable(false);
                            btn.setFocusableInTouchMode(false);
                            btn.setTextColor(Color.TRANSPARENT);
                        }
                    }
                }
                break;
            // Mode 1 enables and re-colours every letter key.
            case 1:
                for (int i = 0; i < keyboardLayout.getChildCount(); ++i) {
                    LinearLayout row = (LinearLayout) keyboardLayout.getChildAt(i);
                    for (int j = 0; j < row.getChildCount(); ++j) {
                        View v = row.getChildAt(j);
                        if (v instanceof ImageButton) {
                            continue;
                        }
                        TextView btn = (TextView) v;

                        if (row.getId() == R.id.row_digit) {
                            continue;
                        }

                        if (btn.getId() == R.id.button_R) {
                            continue;
                        }
                        btn.setEnabled(true);
                        btn.setFocusable(true);
                        btn.setFocusableInTouchMode(true);
                        btn.setTextColor(color);
                    }
                }
                break;
            // Modes 2 and 3 behave the same: only lower-case m and upper-case M stay usable.
            case 2:
            case 3:
                for (int i = 0; i < keyboardLayout.getChildCount(); ++i) {
                    LinearLayout row = (LinearLayout) keyboardLayout.getChildAt(i);
                    for (int j = 0; j < row.getChildCount(); ++j) {
                        View v = row.getChildAt(j);
                        if (v instanceof ImageButton) {
                            continue;
                        }
                        TextView btn = (TextView) v;

                        if (row.getId() == R.id.row_digit) {
                            continue;
                        }

                        if (btn.getId() == R.id.button_R) {
                            continue;
                        }
                        if (btn.getId() == R.id.button_m) {
                            if (!btn.isEnabled()) {
                                btn.setEnabled(true);
                                btn.setFocusable(true);
                                btn.setFocusableInTouchMode(true);
                                btn.setTextColor(color);
                            }
                        } else if (btn.getId() == R.id.button_M) {
                            if (!btn.isEnabled()) {
                                btn.setEnabled(true);
                                btn.setFocusable(true);
                                btn.setFocusableInTouchMode(true);
                                btn.setTextColor(color);
                            }
                        } else {
                            btn.setEnabled(false);
                            btn.setFocusable(false);
                            btn.setFocusableInTouchMode(false);
                            btn.setTextColor(Color.TRANSPARENT);
                        }
                    }
                }
                break;
            // Mode 4 enables the twelve letters that isFunctionKey rejects and disables the rest;
            // for example A is enabled and G is disabled, while R is skipped by both branches.
            case 4:
                for (int i = 0; i < keyboardLayout.getChildCount(); ++i) {
                    LinearLayout row = (LinearLayout) keyboardLayout.getChildAt(i);
                    for (int j = 0; j < row.getChildCount(); ++j) {
                        View v = row.getChildAt(j);
                        if (v instanceof ImageButton) {
                            continue;
                        }
                        TextView btn = (TextView) v;

                        if (row.getId() == R.id.row_digit) {
                            continue;
                        }

                        if (btn.getId() != R.id.button_R && isFunctionKey(btn)) {
                            btn.setEnabled(false);
                            btn.setFocusable(false);
                            btn.setFocusableInTouchMode(false);
                            btn.setTextColor(Color.TRANSPARENT);
                        } else if (btn.getId() != R.id.button_R && !isFunctionKey(btn)) {
                            btn.setEnabled(true);
                            btn.setFocusable(true);
                            btn.setFocusableInTouchMode(true);
                            btn.setTextColor(color);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows a short toast centered vertically
     */
    protected void showToast(int messageId) {
        // The toast is centred vertically with no offset from that position.
        Toast myToast = Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT);
        myToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        myToast.setDuration(Toast.LENGTH_SHORT);
        myToast.show();
    }

    /**
     * Only delegates to the superclass, so the target field, highlight and pressed key are not
     * saved and start empty after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Being static, it holds no reference to an outer fragment. Every message, whatever it
     * contains, runs the same callback on the handler's looper thread.
     */
    private static class RunnableHandler extends Handler {
        private Runnable callback;

        RunnableHandler(Runnable runnable) {
            callback = runnable;
        }

        @Override
        public void handleMessage(Message msg) {
            callback.run();
        }
    }
}
