package buba.electric.mobileelectrician.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class PuzzleJobTest {

    // The game as the category list starts it (category 12, row 2).
    private static Game15 open() {
        Intent intent = new Intent();
        intent.setClass(RuntimeEnvironment.getApplication(), Game15.class);
        return Robolectric.buildActivity(Game15.class, intent).setup().windowFocusChanged(true).get();
    }

    // A finger on a tile; the timer is not idled, since it reposts itself while it runs.
    private static void touch(View tile) {
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static RelativeLayout.LayoutParams cell(View tile) {
        return (RelativeLayout.LayoutParams) tile.getLayoutParams();
    }

    @Test
    public void onlyATileNextToTheGapMoves() {
        Game15 game = open();
        game.findViewById(R.id.bt_start).performClick();
        View gap = game.findViewById(R.id.puzzle_button);
        ViewGroup grid = (ViewGroup) gap.getParent();
        View near = null, far = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            int cells = Math.abs(cell(tile).leftMargin - cell(gap).leftMargin) / cell(tile).width
                    + Math.abs(cell(tile).topMargin - cell(gap).topMargin) / cell(tile).height;
            if (cells == 1) near = tile;
            if (cells == 2) far = tile;
        }
        RelativeLayout.LayoutParams gapCell = cell(gap);
        touch(far);
        assertEquals("Steps: 0", ((TextView) game.findViewById(R.id.txt_move_count)).getText().toString());
        touch(near);
        assertEquals("Steps: 1", ((TextView) game.findViewById(R.id.txt_move_count)).getText().toString());
        assertTrue(cell(near) == gapCell);
    }

    @Test
    public void solvedGameGoesIntoTheRecords() throws Exception {
        Game15 game = open();
        // A new board is in order; taps count once a game runs. Start would scramble it at random,
        // so the test lets the ordered board run and solves it again in two moves.
        Field finished = Game15.class.getDeclaredField("finished");
        finished.setAccessible(true);
        finished.setBoolean(game, false);
        View tile15 = game.findViewById(704570 + 15);
        shadowOf(Looper.getMainLooper()).idle();
        touch(tile15);
        ShadowSystemClock.advanceBy(Duration.ofMillis(83456));
        TextView time = game.findViewById(R.id.txt_time);
        for (int i = 0; i < 10 && time.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("1:23:456", time.getText().toString());
        touch(tile15);
        assertTrue(finished.getBoolean(game));
        assertEquals("Steps: 2", ((TextView) game.findViewById(R.id.txt_move_count)).getText().toString());

        game.findViewById(R.id.bt_records).performClick();
        RecordsGame records = Robolectric.buildActivity(RecordsGame.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Empty slots (time 0) sort first and keep their rows, so a first result takes the last row
        String best = ((TextView) records.findViewById(R.id.textrec5)).getText().toString();
        assertTrue(best, best.endsWith("\nSteps: 2 Time: 1:23:456"));
        assertFalse(((TextView) records.findViewById(R.id.textrec1)).getText().toString().contains("Steps"));
    }
}
