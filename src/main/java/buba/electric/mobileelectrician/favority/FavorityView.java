/*
 * Lists the saved favorites and launches the calculator each one points to. Every onStart reloads
 * all rows through getScreenWidth, rebuilds the adapter and toggles the empty-state text. Tapping
 * a row opens MainCalcActivity with the stored category and calculation. A long press asks for
 * confirmation and then deletes by name. The menu clears everything or opens FavorityLoad, and
 * because the list reloads in onStart, a favorite added there appears on return. The hasFavorites
 * flag, set together with the empty view, decides whether the second menu item is enabled.
 */
package buba.electric.mobileelectrician.favority;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;

import java.util.ArrayList;
import java.util.List;

public class FavorityView extends MainBaseClass {

    /**
     * This field is replaced by a new list on each reload. The click listeners read it at click
     * time, so positions match the adapter built from the same list.
     */
    private ArrayList<FavoriteEntry> favorites = new ArrayList<>();
    private FavoriteDatabase database = null;
    /**
     * The last dialog shown is kept here so onDestroy can cancel it if it is still open.
     */
    private Dialog dialog = null;

    private boolean hasFavorites = false;

    private void openCalculator(int position, int par)
    {
        Intent calcIntent;

        calcIntent = new Intent(FavorityView.this, MainCalcActivity.class);
        // The category index becomes catIndex and the calculation index becomes calcIndex;
        // calcName is always the literal "none" from this screen.
        calcIntent.putExtra("catIndex", position);
        calcIntent.putExtra("calcIndex", par);
        calcIntent.putExtra("calcName", "none");

        FavorityView.this.startActivity(calcIntent);


    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favority_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.favority_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.favority_title));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.favority_menu, menu);
        return true;
    }

    private void getScreenWidth() {

        // The empty view is hidden first and shown again below only when the query returns no
        // rows; this also resets hasFavorites to true.
        setEmptyViewVisible(false);
        favorites.clear();

        if (database == null || !database.isOpen())
            database = new FavoriteDatabase(FavorityView.this);

        // getAll returns a new list, so the earlier clear only affects the old list, and the
        // adapter and listeners use this new one.
        favorites = database.getAll();
        if (favorites.size() ==0)
        {
            setEmptyViewVisible(true);
        }

        FavoriteListAdapter adapter = new FavoriteListAdapter(FavorityView.this,
                R.layout.sublist_row, favorites);


        ListView lv = (ListView) findViewById(R.id.list_favority);

        lv.setAdapter(adapter);
        // A cache color hint of 0 (transparent) stops the list from painting a solid background
        // while it scrolls.
        lv.setCacheColorHint(0);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {

                openCalculator(favorites.get(position).getCategory(), favorites.get(position).getCalculation());

            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                                           long id) {

                // The name is captured as final so the dialog callback can use it after the list
                // has changed.
                final String name = favorites.get(position).getName();

                AlertDialog.Builder builder = new AlertDialog.Builder(FavorityView.this);

                dialog = builder.setTitle(getResources().getString(R.string.del_name))
                        .setMessage(getResources().getString(R.string.del_yes) + name)
                        .setPositiveButton(R.string.yes_ap, new  DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // deleteByName removes the first row in _id order with this name,
                                // so with duplicate names that row goes rather than necessarily
                                // the one pressed. The reload that follows rebuilds the list and
                                // the empty state.
                                database.deleteByName(name);
                                getScreenWidth();

                                dialog.dismiss();
                                dialog.cancel();

                            }
                        })
                        .setNegativeButton(R.string.no_ap, new  DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                                dialog.dismiss();

                            }
                        })
                        .create();

                dialog.show();

                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });

    }


    private class FavoriteListAdapter extends ArrayAdapter<FavoriteEntry> {

        private Context context;
        private List<FavoriteEntry> items;

        /**
         * The index of each label must match the group order in FavorityLoad, because a stored
         * category is used directly as an index into this array.
         */
        String calcNames[] = new String[]{getResources().getString(R.string.om_label),
                getResources().getString(R.string.cap_label), getResources().getString(R.string.resistance_label), getResources().getString(R.string.wire_label),
                getResources().getString(R.string.pye_label),
                getResources().getString(R.string.nec_label), getResources().getString(R.string.csa_label), getResources().getString(R.string.vde_label),
                getResources().getString(R.string.motor_label),
                getResources().getString(R.string.other_label),
                getResources().getString(R.string.convert_label), getResources().getString(R.string.cable_label)};
        
        FavoriteListAdapter(Context context, int layoutResourceId, List<FavoriteEntry> items) {

            super(context, layoutResourceId, items);

            this.context = context;
            this.items = items;

        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is never reused. The layout id
            // given to the superclass is not used for rendering.
            View rowView = inflater.inflate(R.layout.favority_row, parent, false);

            TextView catText = (TextView)  rowView.findViewById(R.id.f_cat);
            TextView calcName = (TextView) rowView.findViewById(R.id.f_calc);

            try {
                // A category outside 0 to 11 throws ArrayIndexOutOfBoundsException, a subclass of
                // IndexOutOfBoundsException, which is caught here. The row then keeps its layout's
                // default text for both fields, because the name line is never reached.
                catText.setText(calcNames[items.get(position).getCategory()]);
                calcName.setText(items.get(position).getName());

            } catch (IndexOutOfBoundsException ignored) {
            }

            return rowView;
        }
    }

    private void setEmptyViewVisible(boolean isVisible) {
        TextView emptyView = (TextView) findViewById(R.id.favority_none);
        if (isVisible) emptyView.setVisibility(View.VISIBLE);
        else emptyView.setVisibility(View.GONE);

        // hasFavorites is always the inverse of the empty view's visibility and is read by
        // onPrepareOptionsMenu.
        hasFavorites = !isVisible;
    }

    private void configureGrid() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        dialog = builder.setTitle(getResources().getString(R.string.cost_appliance_clear))
                .setMessage(getResources().getString(R.string.cost_clear) + " ?")
                .setPositiveButton(R.string.yes_ap, new  DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        confirmClear();
                        dialog.dismiss();
                        dialog.cancel();

                    }
                })
                .setNegativeButton(R.string.no_ap, new  DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.show();


    }

    /**
     * All rows are deleted and the list is reloaded, which shows the empty view and sets
     * hasFavorites to false.
     */
    private void confirmClear() {
        if (database == null  || !database.isOpen())
            database = new FavoriteDatabase(this);

        database.deleteAll();
        getScreenWidth();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_clear:
                // Clearing only shows the confirmation dialog; rows are removed in confirmClear
                // after the user chooses yes.
                configureGrid();
                break;
            case R.id.action_add:
                Intent intentMain = new Intent();
                intentMain.setClass(this, FavorityLoad.class);
                startActivity(intentMain);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The second item in the menu is disabled while there are no favorites.
        menu.getItem(1).setEnabled(hasFavorites);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (database != null)
            database.close();
        // A dialog still open when the activity is destroyed is cancelled here, so it does not
        // outlive its window.
        if (dialog != null) {
            dialog.cancel();
            dialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded on every start, so deletions and favorites added in FavorityLoad
        // show up whenever this screen becomes visible again.
        getScreenWidth();
    }
}
