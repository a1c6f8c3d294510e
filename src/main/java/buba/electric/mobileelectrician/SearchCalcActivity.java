/*
 * Builds a searchable list of every calculator offered by the app and opens the one the user taps.
 * configureGrid turns string resources into CalcItem entries, each tagged with a category label
 * and a pair of category and calculator indices. onCreate hands that list to a CalcSearchAdapter,
 * and each keystroke in the search field is passed to the adapter's filter through the TextWatcher
 * callbacks. A tap sends the indices and name to MainCalcActivity. Each way out of the screen
 * (toolbar up arrow, close menu item, turning to landscape) first clears focus from the search
 * field, which hides the keyboard, and then calls onBackPressed so the fade transition runs.
 */
package buba.electric.mobileelectrician;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Registers itself as the TextWatcher on the search field, so the three TextWatcher methods below
 * are called by that field rather than by other code in this class.
 */
public class SearchCalcActivity extends MainBaseClass implements TextWatcher {

    ListView listView;
    /**
     * Created in onCreate before searchInput gets this activity as its TextWatcher, so
     * onTextChanged never runs while it is still null.
     */
    CalcSearchAdapter adapter;

    /**
     * Its focus listener is what hides the keyboard, so the exit paths clear its focus before
     * leaving.
     */
    EditText searchInput;

    /**
     * Passes the selection to MainCalcActivity as three extras under the keys catIndex, calcIndex
     * and calcName; those keys must match what the receiving activity reads.
     */
    private void openCalculator(int catIndex, int calcIndex, String calcName) {
        Intent ii = new Intent(SearchCalcActivity.this, MainCalcActivity.class);

        ii.putExtra("catIndex", catIndex);
        ii.putExtra("calcIndex", calcIndex);
        ii.putExtra("calcName", calcName);
        startActivity(ii);
    }

    /**
     * Returns 103 entries in a fixed order: 12 categories, each filled from its own string array
     * with 4 to 15 entries. Every entry gets its category's label from categoryList and that
     * label's position as catIndex, plus its own position in the array as calcIndex. If a string
     * array has fewer entries than the highest index read here, the array read throws
     * ArrayIndexOutOfBoundsException and onCreate fails.
     */
    private ArrayList<CalcItem> configureGrid() {
        // The position of each label here is the catIndex used for its group below, so reordering
        // this array means changing every matching catIndex literal too.
        String[] categoryList = new String[]{
                getResources().getString(R.string.om_label),
                getResources().getString(R.string.cap_label),
                getResources().getString(R.string.resistance_label),
                getResources().getString(R.string.wire_label),
                getResources().getString(R.string.pye_label),
                getResources().getString(R.string.nec_label),
                getResources().getString(R.string.csa_label),
                getResources().getString(R.string.vde_label),
                getResources().getString(R.string.motor_label),
                getResources().getString(R.string.other_label),
                getResources().getString(R.string.convert_label),
                getResources().getString(R.string.cable_label)};

        ArrayList<CalcItem> items = new ArrayList<>();

        // 0
        items.add(new CalcItem(getResources().getStringArray(R.array.omhs_select)[0], categoryList[0], 0, 0));
        // The name comes from the array's element at calcIndex, so the name shown and the index
        // sent always point to the same array slot.
        items.add(new CalcItem(getResources().getStringArray(R.array.omhs_select)[1], categoryList[0], 0, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.omhs_select)[2], categoryList[0], 0, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.omhs_select)[3], categoryList[0], 0, 3));
        items.add(new CalcItem(getResources().getStringArray(R.array.omhs_select)[4], categoryList[0], 0, 4));
        items.add(new CalcItem(getResources().getStringArray(R.array.omhs_select)[5], categoryList[0], 0, 5));
        items.add(new CalcItem(getResources().getStringArray(R.array.omhs_select)[6], categoryList[0], 0, 6));
        items.add(new CalcItem(getResources().getStringArray(R.array.omhs_select)[7], categoryList[0], 0, 7));
        items.add(new CalcItem(getResources().getStringArray(R.array.omhs_select)[8], categoryList[0], 0, 8));

        // 1
        items.add(new CalcItem(getResources().getStringArray(R.array.capacity_select)[0], categoryList[1], 1, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.capacity_select)[1], categoryList[1], 1, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.capacity_select)[2], categoryList[1], 1, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.capacity_select)[3], categoryList[1], 1, 3));
        items.add(new CalcItem(getResources().getStringArray(R.array.capacity_select)[4], categoryList[1], 1, 4));
        items.add(new CalcItem(getResources().getStringArray(R.array.capacity_select)[5], categoryList[1], 1, 5));
        items.add(new CalcItem(getResources().getStringArray(R.array.capacity_select)[6], categoryList[1], 1, 6));
        items.add(new CalcItem(getResources().getStringArray(R.array.capacity_select)[7], categoryList[1], 1, 7));

        // 2
        items.add(new CalcItem(getResources().getStringArray(R.array.resistance_select)[0], categoryList[2], 2, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.resistance_select)[1], categoryList[2], 2, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.resistance_select)[2], categoryList[2], 2, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.resistance_select)[3], categoryList[2], 2, 3));
        items.add(new CalcItem(getResources().getStringArray(R.array.resistance_select)[4], categoryList[2], 2, 4));
        items.add(new CalcItem(getResources().getStringArray(R.array.resistance_select)[5], categoryList[2], 2, 5));
        items.add(new CalcItem(getResources().getStringArray(R.array.resistance_select)[6], categoryList[2], 2, 6));
        items.add(new CalcItem(getResources().getStringArray(R.array.resistance_select)[7], categoryList[2], 2, 7));
        items.add(new CalcItem(getResources().getStringArray(R.array.resistance_select)[8], categoryList[2], 2, 8));

        // 3
        items.add(new CalcItem(getResources().getStringArray(R.array.wire_select)[0], categoryList[3], 3, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.wire_select)[1], categoryList[3], 3, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.wire_select)[2], categoryList[3], 3, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.wire_select)[3], categoryList[3], 3, 3));
        items.add(new CalcItem(getResources().getStringArray(R.array.wire_select)[4], categoryList[3], 3, 4));
        items.add(new CalcItem(getResources().getStringArray(R.array.wire_select)[5], categoryList[3], 3, 5));

        // 4
        items.add(new CalcItem(getResources().getStringArray(R.array.pye_select)[0], categoryList[4], 4, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.pye_select)[1], categoryList[4], 4, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.pye_select)[2], categoryList[4], 4, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.pye_select)[3], categoryList[4], 4, 3));
        items.add(new CalcItem(getResources().getStringArray(R.array.pye_select)[4], categoryList[4], 4, 4));

        // 5
        items.add(new CalcItem(getResources().getStringArray(R.array.nec_select)[0], categoryList[5], 5, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.nec_select)[1], categoryList[5], 5, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.nec_select)[2], categoryList[5], 5, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.nec_select)[3], categoryList[5], 5, 3));
        items.add(new CalcItem(getResources().getStringArray(R.array.nec_select)[4], categoryList[5], 5, 4));

        // 6
        items.add(new CalcItem(getResources().getStringArray(R.array.csa_select)[0], categoryList[6], 6, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.csa_select)[1], categoryList[6], 6, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.csa_select)[2], categoryList[6], 6, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.csa_select)[3], categoryList[6], 6, 3));

        // 7
        items.add(new CalcItem(getResources().getStringArray(R.array.vde_select)[0], categoryList[7], 7, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.vde_select)[1], categoryList[7], 7, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.vde_select)[2], categoryList[7], 7, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.vde_select)[3], categoryList[7], 7, 3));

        // 8
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[0], categoryList[8], 8, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[1], categoryList[8], 8, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[2], categoryList[8], 8, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[3], categoryList[8], 8, 3));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[4], categoryList[8], 8, 4));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[5], categoryList[8], 8, 5));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[6], categoryList[8], 8, 6));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[7], categoryList[8], 8, 7));
        // Worked example: this entry shows motor_select[8], is labelled with categoryList[8], and
        // opens with catIndex 8 and calcIndex 8; in other groups the two numbers differ, such as 8
        // and 3 for motor_select[3].
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[8], categoryList[8], 8, 8));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[9], categoryList[8], 8, 9));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[10], categoryList[8], 8, 10));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[11], categoryList[8], 8, 11));
        items.add(new CalcItem(getResources().getStringArray(R.array.motor_select)[12], categoryList[8], 8, 12));

        // 9
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[0], categoryList[9], 9, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[1], categoryList[9], 9, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[2], categoryList[9], 9, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[3], categoryList[9], 9, 3));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[4], categoryList[9], 9, 4));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[5], categoryList[9], 9, 5));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[6], categoryList[9], 9, 6));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[7], categoryList[9], 9, 7));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[8], categoryList[9], 9, 8));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[9], categoryList[9], 9, 9));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[10], categoryList[9], 9, 10));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[11], categoryList[9], 9, 11));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[12], categoryList[9], 9, 12));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[13], categoryList[9], 9, 13));
        items.add(new CalcItem(getResources().getStringArray(R.array.other_select)[14], categoryList[9], 9, 14));

        // 10
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[0], categoryList[10], 10, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[1], categoryList[10], 10, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[2], categoryList[10], 10, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[3], categoryList[10], 10, 3));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[4], categoryList[10], 10, 4));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[5], categoryList[10], 10, 5));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[6], categoryList[10], 10, 6));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[7], categoryList[10], 10, 7));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[8], categoryList[10], 10, 8));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[9], categoryList[10], 10, 9));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[10], categoryList[10], 10, 10));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[11], categoryList[10], 10, 11));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[12], categoryList[10], 10, 12));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[13], categoryList[10], 10, 13));
        items.add(new CalcItem(getResources().getStringArray(R.array.converter_select)[14], categoryList[10], 10, 14));

        // 11
        items.add(new CalcItem(getResources().getStringArray(R.array.cable_select)[0], categoryList[11], 11, 0));
        items.add(new CalcItem(getResources().getStringArray(R.array.cable_select)[1], categoryList[11], 11, 1));
        items.add(new CalcItem(getResources().getStringArray(R.array.cable_select)[2], categoryList[11], 11, 2));
        items.add(new CalcItem(getResources().getStringArray(R.array.cable_select)[3], categoryList[11], 11, 3));
        items.add(new CalcItem(getResources().getStringArray(R.array.cable_select)[4], categoryList[11], 11, 4));
        items.add(new CalcItem(getResources().getStringArray(R.array.cable_select)[5], categoryList[11], 11, 5));
        items.add(new CalcItem(getResources().getStringArray(R.array.cable_select)[6], categoryList[11], 11, 6));
        items.add(new CalcItem(getResources().getStringArray(R.array.cable_select)[7], categoryList[11], 11, 7));
        items.add(new CalcItem(getResources().getStringArray(R.array.cable_select)[8], categoryList[11], 11, 8));
        items.add(new CalcItem(getResources().getStringArray(R.array.cable_select)[9], categoryList[11], 11, 9));

        // The caller keeps this list for itself and also hands it to the adapter, so it is built
        // once per onCreate.
        return items;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The whole current text is passed on each change, not just the edited range, so the
        // filter works from the full query; clearing the field passes an empty string.
        adapter.filter(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // do nothing
    }

    /**
     * Clearing focus first fires the focus listener set in onCreate, which hides the keyboard
     * before the activity closes.
     */
    @Override
    public boolean onSupportNavigateUp() {
        searchInput.clearFocus();
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the fade animation applies to the transition that call
        // starts, replacing the default one.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * onCreate locks the activity to portrait, so landscape here is treated as a reason to close
     * the search rather than to lay it out again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            searchInput.clearFocus();
            onBackPressed();
        }
    }

    /**
     * The order matters: the adapter exists before searchInput gets its TextWatcher, and
     * searchInput is found before requestFocus and the focus listener use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.search_toolbar);

        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up-arrow setup, the close icon and the title
        // are all skipped in that case.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Set after setDisplayHomeAsUpEnabled so this drawable replaces the default up arrow;
            // tapping it still goes through onSupportNavigateUp.
            toolbar.setNavigationIcon(R.drawable.ic_search_close);
            getSupportActionBar().setTitle(getResources().getString(R.string.app_title));
        }
        // Fixes this screen to portrait; onConfigurationChanged below closes the search if
        // landscape is reported anyway.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Final so the anonymous click listener below can read it.
        final ArrayList<CalcItem> items = configureGrid();
        listView = (ListView) findViewById(R.id.list_view);
        // The adapter gets the full list; typing in the search field changes what it shows through
        // filter.
        adapter = new CalcSearchAdapter(SearchCalcActivity.this, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                // hasThreePanes and hasTablet are flags inherited from MainBaseClass. When
                // hasThreePanes is true, a tap does nothing. Otherwise the calculator is opened,
                // and with hasTablet true the search also closes.
                if (!hasThreePanes) {
                    openCalculator(items.get(position).getCatIndex(), items.get(position).getCalcIndex(), items.get(position).getCalcName());
                    // Closes the search only after openCalculator has called startActivity, so the
                    // new calculator screen stays open.
                    if (hasTablet) {
                        searchInput.clearFocus();
                        onBackPressed();
                    }
                }
            }
        });
        // Search input field
        searchInput = (EditText) findViewById(R.id.search);
        // The activity itself receives the text callbacks, so filtering happens in onTextChanged.
        searchInput.addTextChangedListener(SearchCalcActivity.this);
        // With SOFT_INPUT_STATE_VISIBLE on the next line, the field gets focus and the keyboard
        // shows as soon as the screen opens.
        searchInput.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Losing focus is the one place the keyboard is hidden. Each exit path calls clearFocus
        // before onBackPressed to reach this listener.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only the loss of focus acts; gaining focus leaves the keyboard as it is.
                if (!hasFocus) {
                    getScreenWidth();
                }
            }
        });
    }

    /**
     * Inflates the calc_search menu, whose action_search_close item is handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calc_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_search_close is handled here; every item, that one included, still reaches
        // the superclass afterwards.
        switch (item.getItemId()) {
            case R.id.action_search_close:

                // close search view
                searchInput.clearFocus();
                onBackPressed();
                break;
        }
        // Reached by every item, so MainBaseClass also sees this selection and returns the result
        // for it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing if searchInput is not yet set or the input method service is unavailable.
     * Otherwise it asks that service to hide the soft keyboard attached to the search field's
     * window.
     */
    void getScreenWidth() {
        if (searchInput != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Flag 0 asks for the keyboard to be hidden whether it was shown by the user or by
                // the code, as with the visible input mode set in onCreate.
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0); // hide keyboard
            }
        }
    }

}
