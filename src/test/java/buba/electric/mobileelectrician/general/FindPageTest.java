/*
 * Checks the clear icon of the search field, which is the right-hand compound drawable at index 2.
 * It is absent while the field is empty and appears once text is set. A tap inside it empties the
 * field and hides the icon again, while a tap elsewhere leaves the text alone.
 */
package buba.electric.mobileelectrician.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindPageTest {

    @Test
    public void clearIconShowsWithTextAndATapOnItClears() {
        FindPage field = new FindPage(RuntimeEnvironment.getApplication());
        assertNull(field.getCompoundDrawables()[2]);
        field.setText("cable");
        assertNotNull(field.getCompoundDrawables()[2]);
        // The field is given a measured and laid-out size of 400 by 60 before any touch, because
        // whether a tap hits the icon depends on where x falls across that width.
        field.setLayoutParams(new ViewGroup.LayoutParams(400, 60));
        field.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        field.layout(0, 0, 400, 60);

        // At x 20 the tap is far from the icon at the right end, so the text stays. At x 395 it is
        // 5 pixels from the right edge, inside the icon.
        tap(field, 20);
        assertEquals("cable", field.getText().toString());
        tap(field, 395);
        assertEquals("", field.getText().toString());
        assertNull(field.getCompoundDrawables()[2]);
    }

    /**
     * Sends a down and then an up at the same instant and place; y 30 is the vertical middle of
     * the 60-pixel field.
     */
    private void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 30, 0));
    }
}
