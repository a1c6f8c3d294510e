/*
 * Checks PuzzleBoard.moveTile on a hand-built 2 × 2 grid. Tiles are plain views tagged with their
 * value, 0 for the gap, and placed by margins in steps of 10. A tile moves only when it shares an
 * edge with the gap, and a move swaps the two views' layout-params objects.
 */
package buba.electric.mobileelectrician.puzzle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PuzzleBoardTest {

    /**
     * Column and row become margins of column × 10 and row × 10, so cell (1, 1) sits at 10, 10.
     */
    private static View tile(RelativeLayout grid, int value, int column, int row) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(10, 10);
        params.leftMargin = column * 10;
        params.topMargin = row * 10;
        View v = new View(RuntimeEnvironment.getApplication());
        v.setTag(value);
        v.setLayoutParams(params);
        grid.addView(v);
        return v;
    }

    @Test
    public void onlyATileBesideTheGapMovesIntoIt() {
        // 2 x 2 board: 1 2 / 3 gap
        RelativeLayout grid = new RelativeLayout(RuntimeEnvironment.getApplication());
        View one = tile(grid, 1, 0, 0);
        View two = tile(grid, 2, 1, 0);
        View three = tile(grid, 3, 0, 1);
        View gap = tile(grid, 0, 1, 1);
        RelativeLayout.LayoutParams twoHome = (RelativeLayout.LayoutParams) two.getLayoutParams();
        RelativeLayout.LayoutParams gapHome = (RelativeLayout.LayoutParams) gap.getLayoutParams();
        // PuzzleBoard gets 10 and 10, the same numbers used for each tile's size and margin step.
        PuzzleBoard board = new PuzzleBoard(grid, 10, 10);

        assertFalse(board.moveTile(one)); // diagonal to the gap
        assertTrue(board.moveTile(two)); // above the gap
        // assertSame shows the very params objects are exchanged: two now holds the gap's former
        // params, and the gap holds two's.
        assertSame(gapHome, two.getLayoutParams());
        assertSame(twoHome, gap.getLayoutParams());
        // After the swap the gap is at column 1, row 0, sharing an edge with tile one at column 0,
        // row 0.
        assertTrue(board.moveTile(one)); // now beside the gap
        assertFalse(board.moveTile(two)); // diagonal again
        assertTrue(board.moveTile(three)); // below the gap
    }
}
