/*
 * Provides the calculator's input field: an edit box that never opens the system keyboard, uses a
 * thin asset font and blocks the copy/paste menus. It shows a clear icon at the right end only
 * while it holds text. Tapping that icon empties the field, and a text watcher keeps the icon in
 * step with every change.
 */
package buba.electric.mobileelectrician.percent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import buba.electric.mobileelectrician.R;

public class PercentInput extends AppCompatEditText {
    /**
     * Cross icon shown as the right compound drawable while the field has text.
     */
    private Drawable clearIcon;

    public PercentInput(Context context) {
        super(context);
        // Setup is skipped in the layout editor preview, where assets and the custom behavior are
        // not needed.
        if (!isInEditMode())
            init(context);
    }

    public PercentInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            init(context);
    }

    public PercentInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            init(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Available from Lollipop on; older versions rely on the activity's TYPE_NULL setting
            // to keep the keyboard hidden.
            setShowSoftInputOnFocus(false);
        }

        clearIcon = ContextCompat.getDrawable(context,
                R.drawable.ic_game_close);

        // The runnable is run right away on the same thread; it only groups the selection and font
        // setup.
        new Runnable() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void run() {
                setTextIsSelectable(true);
                setCustomSelectionActionModeCallback(new ActionCallback());
                Typeface robotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_thin.ttf");
                PercentInput.this.setTypeface(robotoLight);
            }
        }.run();


        // The bounds shift the icon 4 pixels left and make it 4 pixels taller than its intrinsic
        // size.
        clearIcon.setBounds(-4, 0, clearIcon.getIntrinsicWidth(),
                clearIcon.getIntrinsicHeight() + 4);

        setTextColor(Color.WHITE);

        updateClearIcon();

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final PercentInput input = PercentInput.this;

                // Only an icon that is currently shown can be tapped; the hit area is the icon
                // width left of the right padding, and it is tested on finger up.
                if (input.getCompoundDrawables()[2] != null) {
                    boolean tappedx = event.getAction() == MotionEvent.ACTION_UP
                            && (event.getX() > (input.getWidth()
                            - input.getPaddingRight() - clearIcon
                            .getIntrinsicWidth()));

                    if (tappedx) {
                        input.setText("");
                        updateClearIcon();
                    }
                }
                // Returning false lets the normal touch handling, such as caret placement, still
                // run.
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start,
                                      int before, int count) {

                // Runs on every change, including the clears made by the icon tap and by the
                // activity.
                updateClearIcon();
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start,
                                          int after, int count) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    /**
     * Show or hide cross button for text field
     */
    void updateClearIcon() {
        // The left, top and bottom drawables are passed back unchanged, so only the right slot is
        // toggled.
        if (this.getText().toString().equals(""))
            this.setCompoundDrawables(this.getCompoundDrawables()[0],
                    this.getCompoundDrawables()[1], null,
                    this.getCompoundDrawables()[3]);
        else
            this.setCompoundDrawables(this.getCompoundDrawables()[0],
                    this.getCompoundDrawables()[1], clearIcon,
                    this.getCompoundDrawables()[3]);
    }


    @Override
    public boolean onCheckIsTextEditor() {
        // Reports the field as a text editor even though its input type is set to none by the
        // activity.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        // Don't use the TextView's default context menu
        menu.clear();
    }

    /**
     * Returning false from onCreateActionMode stops the selection action mode from starting, so no
     * cut, copy or paste bar appears.
     */
    @TargetApi(11)
    private class ActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode arg0) {
        }
    }
}
