/*
 * Runs a 4x4 sliding-tile picture game. Once the window first gets focus and its size is known, it
 * sizes the board, loads fifteen tile images from assets and places them in solved order with the
 * empty cell last; the start button then shuffles them. Each touch on a tile asks the PuzzleBoard
 * to move it. A move updates the step counter, starts the timer on the first step, plays a sound
 * and checks the tiles against the layout params saved when they were placed. Solving stops the
 * timer, shows a message and merges the result into five time-sorted record slots in this
 * activity's preferences, which RecordsGame reads.
 */
package buba.electric.mobileelectrician.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.SharedFlags;
import buba.electric.mobileelectrician.general.ThemeUtil;
import buba.electric.mobileelectrician.locale.LocaleHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Game15 extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Cells on the board including the single empty one, so there is one bitmap fewer than there
     * are cells.
     */
    final static int NUM_TILES = 16;
    /**
     * Starts true so touches do nothing until shuffleTiles clears it; it becomes true again once
     * isSolved reports the board solved.
     */
    private boolean finished = true;
    private boolean soundOn = true;
    private Bitmap[] bitmaps = new Bitmap[NUM_TILES - 1];
    /**
     * Tiles in layout order; at creation the last entry is the empty cell, because order ends with
     * 0.
     */
    private ImageView[] imageviews = new ImageView[NUM_TILES];
    private int tileWidth;
    private int tileHeight;
    private PuzzleBoard board;
    private int moveCount = 0;
    private TextView moveCountText;
    private TextView timeText;
    private RelativeLayout gridLayout;
    // init ordered array, the last element marks the empty tile
    private int[] order = new int[]{1, 2, 3, 4,
            5, 6, 7, 8,
            9, 10, 11, 12,
            13, 14, 15, 0};
    /**
     * LayoutParams objects of each cell as first laid out: entry i is the home cell of tile value
     * i+1, and the last entry is the home of the empty cell.
     */
    private RelativeLayout.LayoutParams[] gridParams = new RelativeLayout.LayoutParams[NUM_TILES];
    /**
     * Scratch array that isSolved fills with each child's current params.
     */
    private RelativeLayout.LayoutParams[] currentParams = new RelativeLayout.LayoutParams[NUM_TILES];
    /**
     * Column counter shared by layoutTiles, which resets it, and createTile, which advances it
     * once per tile.
     */
    private int column = 0;
    private SoundPool soundPool;
    private int soundId;
    private ImageButton soundButton;
    /**
     * Time since the last startTime; pauseTimer folds it into accumulatedTime, and totalTime is
     * their sum.
     */
    private long sessionElapsed = 0L;
    private long accumulatedTime = 0L;
    private long totalTime = 0L;
    /**
     * Last values shown by the timer, reused by saveRecord to build the record's time string.
     */
    private int seconds = 0;
    private int minutes = 0;
    private int millis = 0;
    private SharedPreferences defaultPrefs, gamePrefs;
    private SharedPreferences.Editor prefsEditor;
    private boolean initialized = false;
    private long startTime = 0L;
    /**
     * Stays true until the first move calls startTimer; onPause only folds elapsed time when it is
     * false.
     */
    private boolean timerStopped = true;
    private Handler handler = new Handler();
    /**
     * Recomputes the total time and shows it as m:ss:mmm; for example, totalTime 75234 gives
     * seconds 75, then minutes 1, seconds 15 and millis 234, so "1:15:234".
     */
    private Runnable updateTimerRunnable = new Runnable() {
        public void run() {
            sessionElapsed = SystemClock.uptimeMillis() - startTime;
            totalTime = accumulatedTime + sessionElapsed;
            seconds = (int) (totalTime / 1000);
            minutes = seconds / 60;
            seconds = seconds % 60;
            millis = (int) (totalTime % 1000);
            timeText.setText("" + minutes + ":" + String.format(Locale.US, "%02d", seconds) + ":"
                    + String.format(Locale.US, "%03d", millis));
            // A zero delay reposts the runnable on every pass of the main thread's message loop,
            // until removeCallbacks stops it.
            handler.postDelayed(this, 0);
        }
    };

    // ************************** Base METHODS **************************
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    //******************** MY METHODS ********************
    void initViews() {
        // get custom Layout file for RelativeLayout
        RelativeLayout game_scene = (RelativeLayout) findViewById(R.id.game_scene);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Physical size of the RelativeLayout game_scene
        int percent = (int) Math.round(6.25 * (game_scene.getWidth() / 100));
        int areaWidth = game_scene.getWidth() - percent * 2;
        RelativeLayout.LayoutParams llpGrid = new RelativeLayout.LayoutParams(areaWidth, areaWidth);
        llpGrid.addRule(RelativeLayout.CENTER_IN_PARENT);

        // init RelativeLayout (Grid) for image path of the game
        View viewCellGrid = inflater.inflate(R.layout.puzzle_img_view, null);

        // add viewCellGrid as a child of RelativeLayout
        game_scene.addView(viewCellGrid, llpGrid);

        // get reference to Grid, which now has a full path image group
        gridLayout = (RelativeLayout) game_scene.findViewById(R.id.myGrid);

        // calculate the cell area and the board for the parts of the picture
        int CELL_SIZE = areaWidth / 4;
        // width & height of bitmap sprite
        tileWidth = CELL_SIZE + 1;
        tileHeight = CELL_SIZE + 1;
        // init board with the grid layout and the width and height of the tiles
        board = new PuzzleBoard(gridLayout, tileWidth, tileHeight);
        // add moves count and timer textViews
        moveCountText = (TextView) findViewById(R.id.txt_move_count);
        timeText = (TextView) findViewById(R.id.txt_time);
        moveCountText.setText("Steps: 0");

        // add sound button listener
        soundButton = (ImageButton) findViewById(R.id.bt_sound);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundOn)
                    soundButton.setImageResource(R.drawable.ic_volume_off);
                else
                    soundButton.setImageResource(R.drawable.ic_volume);
                soundOn = !soundOn;
            }
        });

        // add start button listener
        ImageButton btStart = (ImageButton) findViewById(R.id.bt_start);
        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shuffleTiles();
            }
        });

        // add button records listener
        ImageButton btRecords = (ImageButton) findViewById(R.id.bt_records);
        btRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent setIntent = new Intent();
                setIntent.setClass(Game15.this, RecordsGame.class);
                startActivity(setIntent);
            }
        });

        // init images for puzzle tiles
        for (int i = 0; i < NUM_TILES - 1; i++) {
            AssetManager assets = getAssets();
            InputStream png;
            try {
                // get input stream
                png = assets.open("w/w" + (i + 1) + ".png");
                // load image as Bitmap
                Bitmap bitmap = BitmapFactory.decodeStream(png);
                bitmaps[i] = bitmap;
                png.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void shuffleTiles() {
        // do a bunch of random swaps
        for (int i = 0; i < 500; i++) {
            // Picks an index from 0 to 14, so the entry created as the empty cell at index 15 is
            // never picked.
            int index = (int) (Math.random() * (NUM_TILES - 1));
            ImageView v = imageviews[index];
            board.moveTile(v);
        }

        // reset moves count and time
        moveCount = 0;
        moveCountText.setText("Steps: 0");
        // Clearing finished enables touches; resetTimer leaves the timer stopped so it starts on
        // the first real move.
        finished = false;
        resetTimer();
    }

    private View inflateLayout(int layoutID) {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return vi.inflate(layoutID, null);
    }

    // ***************** toast puzzle solved message method *****************
    protected void showSolvedToast() {
        View layout = inflateLayout(R.layout.puzzle_message_panel);
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // ****************** init records preferences (delete all records) ******************
    private void resetRecordPrefs() {
        // save data in prefs
        prefsEditor.putLong("time1", 0);
        prefsEditor.putLong("time2", 0);
        prefsEditor.putLong("time3", 0);
        prefsEditor.putLong("time4", 0);
        prefsEditor.putLong("time5", 0);

        prefsEditor.putInt("move1", 0);
        prefsEditor.putInt("move2", 0);
        prefsEditor.putInt("move3", 0);
        prefsEditor.putInt("move4", 0);
        prefsEditor.putInt("move5", 0);

        prefsEditor.putString("date1", "");
        prefsEditor.putString("date2", "");
        prefsEditor.putString("date3", "");
        prefsEditor.putString("date4", "");
        prefsEditor.putString("date5", "");

        prefsEditor.putString("stm1", "");
        prefsEditor.putString("stm2", "");
        prefsEditor.putString("stm3", "");
        prefsEditor.putString("stm4", "");
        prefsEditor.putString("stm5", "");

        prefsEditor.putInt("countwrite", 0);
        prefsEditor.apply();
    }

    private void layoutTiles() {
        ImageView tile;
        // Must be reset before each layout pass, because createTile advances the shared column for
        // every tile.
        column = 0;
        for (int i = 0; i < order.length; i++) {
            tile = createTile(i, order[i]);
            // Keeps the very object created for this cell, so that isSolved can later compare by
            // identity.
            gridParams[i] = (RelativeLayout.LayoutParams) tile.getLayoutParams();
            imageviews[i] = tile;
            imageviews[i].setLayoutParams(gridParams[i]);
            gridLayout.addView(imageviews[i]);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private ImageView createTile(int index, int value) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tileWidth, tileHeight);

        // compute position
        if (index == 4 || index == 8 || index == 12) column = 0;

        params.leftMargin = column * tileWidth;

        // Picks the row from the index; for example, index 9 lands in row 2 (topMargin
        // 2*tileHeight) and, after the reset at 8, column 1 (leftMargin tileWidth).
        if (index < 4) {
            params.topMargin = 0;
        } else if (index > 3 && index < 8) {
            params.topMargin = tileHeight;
        } else if (index > 7 && index < 12) {
            params.topMargin = tileHeight * 2;
        } else if (index > 11) {
            params.topMargin = tileHeight * 3;
        }

        // create tile
        ImageView i = new ImageView(getApplicationContext());
        // store the tile value as tag
        i.setTag(order[index]);
        // The empty cell gets no image and the fixed puzzle_button id, which onTouch checks to
        // ignore touches on it.
        if (order[index] == 0) {
            i.setBackgroundResource(android.R.color.transparent);
            i.setId(R.id.puzzle_button);
        } else {
            i.setImageBitmap(bitmaps[index]);
            // Offsets the id by the tile value, so each tile's id differs.
            i.setId(704570 + value);
        }
        i.setAdjustViewBounds(false);
        i.setScaleType(ScaleType.FIT_XY);
        i.setOnTouchListener(this);
        i.setLayoutParams(params);
        column++;
        return i;
    }

    private void resetTimer() {
        // Clears all elapsed time, stops the runnable and sets timerStopped, so the next first
        // move calls startTimer.
        accumulatedTime = 0;
        startTime = SystemClock.uptimeMillis();
        String strTime = "00:00:00";
        timeText.setText(strTime);
        handler.removeCallbacks(updateTimerRunnable);
        timerStopped = true;
    }

    private void startTimer() {
        // Always starts from zero; time kept across pauses is resumed in onStart, not here.
        accumulatedTime = 0L;
        startTime = SystemClock.uptimeMillis();
        handler.postDelayed(updateTimerRunnable, 0);
        timerStopped = false;
    }

    private void pauseTimer() {
        // Adds the running session to the total so that a later restart in onStart continues from
        // it.
        accumulatedTime += sessionElapsed;
        handler.removeCallbacks(updateTimerRunnable);
    }

    private boolean isSolved() {
        boolean solved = false;
        // Walks the children in the order they were added and compares LayoutParams by identity
        // (==), not by margins.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            ImageView tempBtn = (ImageView) gridLayout.getChildAt(i);
            currentParams[i] = (RelativeLayout.LayoutParams) tempBtn.getLayoutParams();
            int pieceValue = (Integer) tempBtn.getTag();
            if (pieceValue == 0) {
                // The empty tile counts as home only when it holds the last saved params object.
                if (currentParams[i] == gridParams[gridParams.length - 1])
                    solved = true;
                else {
                    return false;
                }
            } else {
                // A tile with value v is home when it holds gridParams[v-1]; the first mismatch
                // returns false.
                solved = currentParams[i] == gridParams[pieceValue - 1];
                if (!solved) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Applies the theme before super.onCreate and setContentView, so the views are inflated
        // with it.
        ThemeUtil.applyDarkTheme(this);
        super.onCreate(icicle);
        setContentView(R.layout.puzzle_game);

        Toolbar tb = (Toolbar) findViewById(R.id.puzzle_toolbar);
        setSupportActionBar(tb);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.smoko_15));
        }

        // get prefs from Shared Preferences
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // get prefs from standard preferences file "puzzle.Game15"
        gamePrefs = getPreferences(Activity.MODE_PRIVATE);
        // A single editor is reused by every preference write in this activity.
        prefsEditor = gamePrefs.edit();

        // init sound pool
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // Loads the move sound once; the pool allows up to 10 streams at once.
        soundId = soundPool.load(this, R.raw.hit, 1);

        if (SharedFlags.isEnabled()) SharedFlags.reset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timer runnable, so it stops running after the activity is destroyed.
        resetTimer();
        soundPool.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the sound toggle, which onWindowFocusChanged reads back the first time it runs.
        prefsEditor.putBoolean("sound", soundOn);
        prefsEditor.apply();
        if (!timerStopped)
            pauseTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag in the default preferences makes the record slots start at their empty values
        // only on the first run.
        if (!defaultPrefs.getBoolean("BASE_RESULT_KEY", false)) {
            // add some start values into records preferences
            resetRecordPrefs();
            // write data in Shared Preferences to fix first start
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putBoolean("BASE_RESULT_KEY", true);
            editor.apply();
        }
        // Resumes a paused, unfinished game; setting startTime to now makes the timer show
        // accumulatedTime plus the new session.
        if (!finished && accumulatedTime != 0) {
            startTime = SystemClock.uptimeMillis();
            handler.postDelayed(updateTimerRunnable, 0);

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        int action = event.getAction();
        // Masking keeps only the action code, so only ACTION_DOWN reaches the move logic.
        int eventaction = action & MotionEvent.ACTION_MASK;
        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:

                // touching the empty cell does nothing
                if (view.getId() == R.id.puzzle_button) return true;

                if (!finished) {
                    // handle tile swap stuff
                    boolean changed = board.moveTile(view);

                    if (changed) {
                        gridLayout.requestLayout();
                        moveCount++;
                        moveCountText.setText("Steps: " + String.valueOf(moveCount));
                        // start timer
                        if (moveCount == 1) startTimer();

                        // play sound if it's enabled
                        if (soundOn) {
                            // Plays at full left and right volume with priority 0, no loop and a
                            // 1.5 playback rate.
                            soundPool.play(soundId,
                                    1.0f,
                                    1.0f,
                                    0,
                                    0,
                                    1.5f);
                        }
                    }

                    // check whether the puzzle is solved
                    finished = isSolved();

                    // Stops the timer before saving, so saveRecord reads the final totalTime,
                    // minutes, seconds and millis.
                    if (finished) {
                        //stop count moves and timer
                        pauseTimer();
                        // tell the user the puzzle is solved
                        Game15.this.showSolvedToast();
                        // and also save record
                        Game15.this.saveRecord();
                    }
                }
                break;
        }
        return true;
    }

    // build the game scene on the first focus change, when the layout size is known
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, because the grid size needs game_scene to have been measured, and later focus
        // changes must not add the tiles again.
        if (!initialized) {
            initViews();
            layoutTiles();
            // sync button sound state
            soundOn = gamePrefs.getBoolean("sound", true);
            if (soundOn)
                soundButton.setImageResource(R.drawable.ic_volume);
            else
                soundButton.setImageResource(R.drawable.ic_volume_off);
            initialized = true;
        }
    }

    //***** save the best move and time value to prefs *****
    void saveRecord() {
        // take current time
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Calendar cal = Calendar.getInstance();
        String timeString = dateFormat.format(cal.getTime());
        // Uses the same m:ss:mmm form as the timer display, built from the last displayed values.
        String str1 = minutes + ":" + String.format(Locale.US, "%02d", seconds) + ":"
                + String.format(Locale.US, "%03d", millis);

        ArrayList<GameRecord> list = new ArrayList<>();

        // recorded time & moves
        GameRecord record1 = new GameRecord();
        record1.time = gamePrefs.getLong("time1", 0);
        record1.date = gamePrefs.getString("date1", "");
        record1.stm = gamePrefs.getString("stm1", "");
        record1.moves = gamePrefs.getInt("move1", 0);
        list.add(record1);

        GameRecord record2 = new GameRecord();
        record2.time = gamePrefs.getLong("time2", 0);
        record2.date = gamePrefs.getString("date2", "");
        record2.stm = gamePrefs.getString("stm2", "");
        record2.moves = gamePrefs.getInt("move2", 0);
        list.add(record2);

        GameRecord record3 = new GameRecord();
        record3.time = gamePrefs.getLong("time3", 0);
        record3.date = gamePrefs.getString("date3", "");
        record3.stm = gamePrefs.getString("stm3", "");
        record3.moves = gamePrefs.getInt("move3", 0);
        list.add(record3);

        GameRecord record4 = new GameRecord();
        record4.time = gamePrefs.getLong("time4", 0);
        record4.date = gamePrefs.getString("date4", "");
        record4.stm = gamePrefs.getString("stm4", "");
        record4.moves = gamePrefs.getInt("move4", 0);
        list.add(record4);

        GameRecord record5 = new GameRecord();
        record5.time = gamePrefs.getLong("time5", 0);
        record5.date = gamePrefs.getString("date5", "");
        record5.stm = gamePrefs.getString("stm5", "");
        record5.moves = gamePrefs.getInt("move5", 0);
        list.add(record5);

        // add new record
        GameRecord newOne = new GameRecord(totalTime, timeString, str1, moveCount);
        list.add(newOne);

        // start sorting
        Collections.sort(list, new Comparator<GameRecord>() {
            //used for sort by time only
            @Override
            public int compare(GameRecord first, GameRecord second) {
                return first.time.compareTo(second.time);
            }
        });

        // init new variables for remove extra element and save in prefs
        int cntWrite = gamePrefs.getInt("countwrite", 0);
        // Until five games are saved, one zero slot is dropped at the front; for example, on the
        // first save, four zeros plus the new record are written, with the new record in slot 5.
        if (cntWrite < 5) {
            // sort list and remove extra element
            list.remove(0);
        }

        // write best results in prefs file
        for (int i = 0; i < list.size(); i++) {
            switch (i) {
                case 0:
                    prefsEditor.putLong("time1", list.get(i).time);
                    prefsEditor.putString("stm1", list.get(i).stm);
                    prefsEditor.putInt("move1", list.get(i).moves);
                    prefsEditor.putString("date1", list.get(i).date);
                    prefsEditor.apply();
                    break;
                case 1:
                    prefsEditor.putLong("time2", list.get(i).time);
                    prefsEditor.putString("stm2", list.get(i).stm);
                    prefsEditor.putInt("move2", list.get(i).moves);
                    prefsEditor.putString("date2", list.get(i).date);
                    prefsEditor.apply();
                    break;
                case 2:
                    prefsEditor.putLong("time3", list.get(i).time);
                    prefsEditor.putString("stm3", list.get(i).stm);
                    prefsEditor.putInt("move3", list.get(i).moves);
                    prefsEditor.putString("date3", list.get(i).date);
                    prefsEditor.apply();
                    break;
                case 3:
                    prefsEditor.putLong("time4", list.get(i).time);
                    prefsEditor.putString("stm4", list.get(i).stm);
                    prefsEditor.putInt("move4", list.get(i).moves);
                    prefsEditor.putString("date4", list.get(i).date);
                    prefsEditor.apply();
                    break;
                case 4:
                    prefsEditor.putLong("time5", list.get(i).time);
                    prefsEditor.putString("stm5", list.get(i).stm);
                    prefsEditor.putInt("move5", list.get(i).moves);
                    prefsEditor.putString("date5", list.get(i).date);
                    prefsEditor.apply();
                    break;
            }
        }

        // The stored count stops at 9; any value of 5 or more keeps the table in full mode.
        cntWrite++;
        if (cntWrite < 10) {
            prefsEditor.putInt("countwrite", cntWrite);
            prefsEditor.apply();
        }
    }
}
