package buba.electric.mobileelectrician;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: a calculator opened in MainCalcActivity as CategoryList opens it on a phone. */
public class CalcScreen {
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    public final MainCalcActivity activity;

    private CalcScreen(MainCalcActivity activity) {
        this.activity = activity;
    }

    public static CalcScreen open(int catIndex, int calcIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalcActivity.class);
        intent.putExtra("catIndex", catIndex);
        intent.putExtra("calcIndex", calcIndex);
        return open(intent);
    }

    public static CalcScreen open(Intent intent) {
        CalcScreen screen = new CalcScreen(Robolectric.buildActivity(MainCalcActivity.class, intent).setup().get());
        ShadowLooper.idleMainLooper();
        return screen;
    }

    public Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.calculation_container);
    }

    public String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * Spinners tell their listener of a new selection only, as on a device; Robolectric's default
     * shadow reports every setSelection at once. Undone by plainSpinnerSelection().
     */
    public static void realSpinnerSelection() {
        System.setProperty(REAL_SPINNER_SELECTION, "true");
    }

    public static void plainSpinnerSelection() {
        System.clearProperty(REAL_SPINNER_SELECTION);
    }

    /** The user's finger on a view: the calculators recalculate only after the user has touched a field. */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
        ShadowLooper.idleMainLooper();
    }

    public CalcScreen touch(int id) {
        touch(activity.findViewById(id));
        return this;
    }

    /** Touches a field, then types into it. */
    public CalcScreen enter(int id, String text) {
        return touch(id).type(id, text);
    }

    public CalcScreen type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
        return this;
    }

    public CalcScreen select(int id, int position) {
        Spinner spinner = activity.findViewById(id);
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
        return this;
    }

    public CalcScreen click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
        return this;
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The report the More button hands to MainCalcActivity. */
    public String report() {
        click(R.id.button_more);
        return Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("datacalc");
    }
}
