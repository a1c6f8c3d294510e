/*
 * A WebView that gives a supplied GestureDetector the first look at every touch event; when the
 * detector consumes an event, the WebView's own touch handling is skipped for it.
 */
package buba.electric.mobileelectrician.handbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ObservableWebView extends WebView {
    /**
     * Must be set through setGestureDetector before the view receives any touch, since
     * onTouchEvent calls it without a null check.
     */
    private GestureDetector gestureDetector;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A true result means the gesture was handled, so the WebView never sees that event for
        // scrolling or links.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);

    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}
