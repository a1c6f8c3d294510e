/*
 * Sets this LinearLayout's height to a share of the screen height, with a pixel floor; the
 * constructors only delegate.
 */
package buba.electric.mobileelectrician.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class KeyboardLayout extends LinearLayout {
	public KeyboardLayout(Context context) {
		super(context);
	}
	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void fitHeightToScreen() {
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		final int yes = 190;
		// Example: heightPixels 1920 gives 662.07, rounded to 662; 480 gives 165.5, raised to 190.
		float h = this.getResources().getDisplayMetrics().heightPixels / 2.9f;
		h = (h < yes) ? yes : h;
		lp.height = Math.round(h);
		this.setLayoutParams(lp);	
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
