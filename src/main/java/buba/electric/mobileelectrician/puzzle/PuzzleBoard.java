package buba.electric.mobileelectrician.puzzle;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * The tiles of the fifteen puzzle inside one RelativeLayout, placed by their margins. The empty
 * cell is the child tagged 0. A move trades LayoutParams with the empty cell, so the board only
 * ever holds the LayoutParams objects the tiles were created with.
 */
class PuzzleBoard {
    private RelativeLayout grid;
    private int tileWidth;
    private int tileHeight;

    PuzzleBoard(RelativeLayout grid, int tileWidth, int tileHeight) {
        this.grid = grid;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    /**
     * Moves tile into the empty cell when the two share a side. Returns false, and changes
     * nothing, for any other tile and for the empty cell itself.
     */
    boolean moveTile(View tile) {
        View empty = grid.findViewWithTag(0);
        RelativeLayout.LayoutParams tileParams = (RelativeLayout.LayoutParams) tile.getLayoutParams();
        RelativeLayout.LayoutParams emptyParams = (RelativeLayout.LayoutParams) empty.getLayoutParams();
        int dx = Math.abs(tileParams.leftMargin - emptyParams.leftMargin);
        int dy = Math.abs(tileParams.topMargin - emptyParams.topMargin);
        if (!((dx == tileWidth && dy == 0) || (dx == 0 && dy == tileHeight)))
            return false;
        tile.setLayoutParams(emptyParams);
        empty.setLayoutParams(tileParams);
        return true;
    }
}
