package buba.electric.mobileelectrician.pdf;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Page image that zooms with two fingers (up to four times the fitted size) and pans while zoomed.
 * A single tap is passed on as a click.
 */
public class TouchImageView extends android.support.v7.widget.AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix matrix = new Matrix();
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                if (zoom == 1f) {
                    // Zooming starts from the fitted picture the layout's scale type drew.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                showMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    showMatrix();
                }
                return true;
            }
        });
    }

    private void showMatrix() {
        if (zoom <= 1.01f) {
            // Back at the fitted size the layout's fitting takes over again.
            zoom = 1f;
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            setImageMatrix(matrix);
        }
    }

    // While zoomed, a sideways drag pans the page instead of turning it in the pager.
    @Override
    public boolean canScrollHorizontally(int direction) {
        return zoom > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
