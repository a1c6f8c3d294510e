/*
 * A horizontal strip of small colored markers, one per input entry, red for a 0 value and green
 * for any other. showIndicators rebuilds the strip from scratch each time, so repeated calls never
 * stack markers.
 */
package buba.electric.mobileelectrician.general;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class InputError extends LinearLayout {
	Context context;

	public InputError(Context context) {
		super(context);
		this.context = context;
		setupLayout();
	}

	public InputError(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupLayout();
	}

	private void setupLayout(){
		// Wraps its width to the markers and fills its parent's height.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
	}

	/**
	 * Clear indicators
	 * */
	public void clearIndicators() {
		removeAllViews();
	}

	/**
	 * Show indicators: a red marker for each 0 entry, a green one otherwise.
	 *
	 * @param inputs the inputs
	 * */
	public void showIndicators(ArrayList<Integer> inputs) {
		// Removing old markers first keeps the strip the same length as the list; an empty list
		// leaves it blank.
		clearIndicators();
		for (int i = 0; i < inputs.size(); i++) {
			TextView textView = new TextView(context);

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = 1;
			params.rightMargin = 1;
			params.gravity = Gravity.CENTER;

			// The three spaces set the marker's size; the marker shows no text.
			textView.setText("   ");
			textView.setGravity(Gravity.CENTER);
			textView.setLayoutParams(params);

			// Unboxes the Integer, so a null entry throws NullPointerException.
			if (inputs.get(i) == 0) {
				textView.setBackgroundColor(Color.RED);
			} else{
				textView.setBackgroundColor(Color.GREEN);
			}

			addView(textView);
		}
	}
}
