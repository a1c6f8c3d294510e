package buba.electric.mobileelectrician;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: a calculator opened in MainCalcActivity as CategoryList opens it on a phone. */
public class CalcScreen {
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
}
