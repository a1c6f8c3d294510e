/*
 * A search input field that shows a clear button at its end only while it contains text, and
 * empties itself when that button is tapped. init runs from each constructor, but not in the
 * layout editor preview. A TextWatcher calls updateClearIcon on every text change, and a touch
 * listener checks where ACTION_UP lands against the icon's width.
 */
package buba.electric.mobileelectrician.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import buba.electric.mobileelectrician.R;

public class FindPage extends android.support.v7.widget.AppCompatEditText {

	private Drawable clearIcon = null;

	public FindPage(Context context) {
		super(context);

		if (!isInEditMode()) {
			init(context);
		}
	}

	public FindPage(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			init(context);
		}
	}

	public FindPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			init(context);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void init(Context context) {
		// setBounds is needed because updateClearIcon uses setCompoundDrawables, which draws a
		// drawable at its own bounds instead of its intrinsic size.
		clearIcon = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_clear_search);
		if (clearIcon != null) {
			clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		}

		setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		setTextColor(Color.BLACK);

		// Called once here so an empty field starts without the icon.
		updateClearIcon();

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Slot 2 is the right drawable, so the check runs only while the clear icon is
				// shown and only when the finger lifts.
				if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP) {
					// Example: width 400, right padding 16, icon width 48 gives cx 336, so a lift
					// at x 350 clears the text and one at x 300 does not.
					int cx = getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth();
					Drawable target = null;
					if (event.getX() > cx) {
						target = clearIcon;
					}
					if (target != null) {
						setText("");
						updateClearIcon();
					}
				}

				// Returning false lets the EditText still handle the touch, for cursor placement
				// and focus.
				return false;
			}
		});

		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	void updateClearIcon() {
		// Only slot 2 changes; the left, top and bottom drawables are passed back unchanged.
		if (getText().toString().equals("")) {
			setCompoundDrawables(getCompoundDrawables()[0],getCompoundDrawables()[1],null,getCompoundDrawables()[3]);
		} else {
			setCompoundDrawables(getCompoundDrawables()[0],getCompoundDrawables()[1],clearIcon,getCompoundDrawables()[3]);
		}
	}
}
