/*
 * Shows saved search hits from HistoryDatabase in a list and lets the user open, bookmark or
 * delete one, or clear the whole history. getScreenWidth rebuilds the list every time. It calls
 * configureGrid, which reads all rows and closes the database; when there are no rows it adds one
 * placeholder row with an empty URL and hides the delete button. A tap, or the first context menu
 * entry, goes to openItem, which opens the help screen for items whose idOff is 5000 and a
 * handbook viewer otherwise. Each change to the database is followed by another getScreenWidth
 * call, which keeps the items field and the shown adapter in step.
 */
package buba.electric.mobileelectrician.search;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.handbook.ElBookView;
import buba.electric.mobileelectrician.handbook.ElBookView4;
import buba.electric.mobileelectrician.handbook.ElBookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * Найдено (история поиска)
 */

public class FindHistory extends MainBaseClass {

    /**
     * Clear-all button. configureGrid sets its visibility, so it must be assigned in onCreate
     * before the first getScreenWidth call.
     */
    ImageButton deleteButton;
    /**
     * Rows currently shown. The context menu handlers index this list by adapter position, so it
     * is always replaced together with the adapter.
     */
    private ArrayList<HistoryItem> items = new ArrayList<>();
    /**
     * Opened lazily and reopened whenever it is closed, because deleteItem and configureGrid close
     * it after each use.
     */
    private HistoryDatabase historyDb = null;
    /**
     * Kept so that onDestroy can close the confirmation dialog if it is still showing.
     */
    private Dialog clearDialog = null;

    /**
     * Removes one row by its database id, then reloads the list so that positions in items match
     * the adapter again.
     */
    private void deleteItem(long id) {
        if (null == historyDb || !historyDb.isOpen())
            historyDb = new HistoryDatabase(this);
        historyDb.deleteEntry(id);
        historyDb.close();
        getScreenWidth();
    }

    /**
     * Passes the page address, its title and a location flag to ElBookmark. onContextItemSelected
     * chooses the flag: 0 for server pages and 1 for local files.
     */
    private void addBookmark(String url, String name, int ind) {
        Intent intent = new Intent();
        intent.putExtra("urladdr", url);
        intent.putExtra("ptitle", name);
        intent.putExtra("location", ind);
        intent.setClass(this, ElBookmark.class);
        startActivity(intent);
    }

    private void openItem(int position) {
        // Skips the placeholder row shown for an empty history. That row can only be at position
        // 0, because it is added only to an empty list.
        if(position==0 && items.get(position).getUrl().equals("")) return;

        // The placeholder's empty idOff would make parseInt throw, so the check above must come
        // first.
        if (Integer.parseInt(items.get(position).getIdOff()) == 5000) { //help
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("name", items.get(position).getUrl());
            startActivity(intent);
        } else { //handbook
            Intent intent = new Intent();
            intent.putExtra("url_link", items.get(position).getUrl());
            intent.putExtra("find_text", items.get(position).getWord());
            // Handbook viewers receive the page, the searched word and the numeric idOff as index.
            intent.putExtra("index", Integer.parseInt(items.get(position).getIdOff()));
            // API 19 and above open ElBookView4; older devices open ElBookView.
            if (Build.VERSION.SDK_INT >= 19)
                intent.setClass(this, ElBookView4.class);
            else intent.setClass(this, ElBookView.class);
            startActivity(intent);
        }
    }

    /**
     * Reloads the history from the database and rebinds the ListView. It also decides whether long
     * presses open the context menu.
     */
    private void getScreenWidth() {
        items.clear();
        // configureGrid returns a new list, so the list cleared above is dropped.
        items = configureGrid();
        HistoryAdapter adapter = new HistoryAdapter(this, R.layout.find_history_row, items);
        ListView lv = (ListView) findViewById(R.id.history_list);
        lv.setAdapter(adapter);
        lv.setCacheColorHint(0);
        // The context menu is turned off while only the placeholder row is shown, so that row
        // cannot be deleted or bookmarked.
        if (items.get(0).getUrl().equals("")) unregisterForContextMenu(lv); else registerForContextMenu(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                openItem(position);
            }
        });
    }

    /**
     * Example: an empty table yields one HistoryItem with id 0, the no-data string and four empty
     * strings, and the delete button becomes GONE.
     */
    private ArrayList<HistoryItem> configureGrid() {
        if (null == historyDb || !historyDb.isOpen())
            historyDb = new HistoryDatabase(this);
        ArrayList<HistoryItem> array = historyDb.getAll();
        historyDb.close();

        if (array.isEmpty()) {
            array.add(new HistoryItem(0, getResources().getString(R.string.search_history_nodata), "", "", "", ""));
            deleteButton.setVisibility(View.GONE);
        } else deleteButton.setVisibility(View.VISIBLE);
        return array;
    }

    /**
     * Asks before wiping the history. Only the positive button calls clearHistory; both buttons
     * just close the dialog otherwise.
     */
    private void confirmClear() {
        clearDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.cost_appliance_clear))
                .setMessage(getResources().getString(R.string.cost_clear) + " ?")
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        clearHistory();
                        dialogInterface.dismiss();
                        dialogInterface.cancel();
                    }
                })
                .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                }).create();
        clearDialog.show();
    }

    /**
     * Does not close the database itself. getScreenWidth calls configureGrid, which reuses the
     * still-open instance and closes it.
     */
    private void clearHistory(){
        if (null == historyDb || !historyDb.isOpen())
            historyDb = new HistoryDatabase(this);
        historyDb.clearAll();
        getScreenWidth();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        // Menu item ids equal their index in R.array.menu: 0 opens the item, 1 bookmarks it and 2
        // deletes it.
        long itemId = items.get(info.position).getId();

        switch (id){
            case 0: openItem(info.position); break;
            case 1: if(items.get(info.position).getIdOff().equals("1002"))
                addBookmark(System.getProperty("handbook.server", "http://www.handbook-site.example") + "/handbook/" + items.get(info.position).getUrl(), items.get(info.position).getPage(), 0);
                else addBookmark("file:///" + items.get(info.position).getUrl(), items.get(info.position).getPage(), 1); break;
            case 2: deleteItem(itemId); break; //delete
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.history_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.search_history_title));
        }

        deleteButton = (ImageButton) findViewById(R.id.title_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClear();
            }
        });

        // Must run after deleteButton is found, because configureGrid changes its visibility.
        getScreenWidth();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.history_list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(items.get(info.position).getPage());
            String[] menuItems = this.getResources().getStringArray(R.array.menu);
            for (int i = 0; i < menuItems.length; i++) menu.add(Menu.NONE, i, i, menuItems[i]);
            // Help items (idOff 5000) cannot be bookmarked, so the entry with id 1 is hidden.
            if(Integer.parseInt(items.get(info.position).getIdOff()) == 5000) menu.findItem(1).setVisible(false); //hide menu add bookmarks
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != clearDialog) {
            clearDialog.cancel();
            clearDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds each row from the item's date, word and page text. It inflates a new row on every
     * call rather than reusing convertView.
     */
    private class HistoryAdapter extends ArrayAdapter<HistoryItem> {
        int layoutResId;
        private Context context;
        private List<HistoryItem> items;

        HistoryAdapter(Context context, int layoutResourceId, List<HistoryItem> items) {
            super(context, layoutResourceId, items);
            this.context = context;
            this.layoutResId = layoutResourceId;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.find_history_row, parent, false);

            TextView date = (TextView) view.findViewById(R.id.word_data);
            TextView word = (TextView) view.findViewById(R.id.word_history);
            TextView page = (TextView) view.findViewById(R.id.title_history);

            date.setText(items.get(position).getData());
            word.setText(items.get(position).getWord());
            page.setText(items.get(position).getPage());

            return view;
        }
    }
}
