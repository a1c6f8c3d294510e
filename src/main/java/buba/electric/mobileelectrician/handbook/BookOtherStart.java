/*
 * Lists the subfolders of the "other" handbook directory, each folder being one book. Tapping a
 * folder opens it in the book viewer with a "book" extra of the form "<other folder
 * name>/<folder>". Long press asks for confirmation, then deletes the folder on a background
 * FileDeleter thread and drops it from the list. When there are no folders, the list holds a
 * single placeholder string, which both listeners skip. folderNames is shared with the adapter, so
 * each change is followed by notifyDataSetChanged.
 */
package buba.electric.mobileelectrician.handbook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;

import java.io.File;
import java.util.ArrayList;
import buba.electric.mobileelectrician.general.MyApplication;

public class BookOtherStart extends MainBaseClass {

    /**
     * Backing list of the adapter; it is mutated in place and never replaced, so the adapter keeps
     * seeing the same instance.
     */
    private final ArrayList<String> folderNames = new ArrayList<String>();
    private String folderPath;
    private HandbookListAdapter adapter;
    private Dialog deleteDialog = null;

    /**
     * Returns false without storage permission or when the folder does not exist, in which case
     * onCreate installs no adapter and the list stays empty. Only directories are collected; plain
     * files are skipped.
     */
    private boolean loadFolders(final File folder) {

        boolean flag = false;

        if (hasStoragePermission() && folder.exists()) {

            folderNames.clear();

            if (folder.isDirectory()) {
                for (File file : folder.listFiles()) {
                    if (file.isDirectory()) {
                        folderNames.add(file.getName());
                    }
                }
            }

            // With no subfolders, a single "no data" placeholder entry is added so the list is not
            // blank.
            if (folderNames.size() == 0) {
                folderNames.add(getResources().getString(
                        R.string.hand_other_nodata));
            }

            flag = true;
        }
        return flag;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hand_book_other);

        Toolbar mToolbar = findViewById(R.id.mix_toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(
                    getTitle()
                            + " - "
                            + getResources().getString(
                            R.string.hand_other_name));
        }

        hideView(R.id.explorer_button);

        // Ends with "/" so folder names can be appended directly when building the path to delete.
        folderPath = MyApplication.getDataRoot()
                + "/MobileElectrician/HandBook/"
                + getResources().getString(R.string.hand_other_name) + "/";

        ListView listView = findViewById(R.id.listother);

        if (loadFolders(new File(folderPath))) {

            adapter = new HandbookListAdapter(BookOtherStart.this,
                    R.layout.handlist_row, folderNames);

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int arg,
                                        long arg3) {
                    // The placeholder entry is not a book, so tapping it does nothing.
                    if (!folderNames.get(arg).equals(getResources()
                            .getString(R.string.hand_other_nodata))) {
                        Intent intent = new Intent();
                        intent.putExtra("index", 1001);
                        intent.putExtra("book", getResources().getString(R.string.hand_other_name)
                                + "/" + folderNames.get(arg));
                        // KitKat and later open ElBookView4, older versions ElBookView, with the
                        // same extras.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            intent.setClass(BookOtherStart.this, ElBookView4.class);
                        } else {
                            intent.setClass(BookOtherStart.this, ElBookView.class);
                        }
                        startActivity(intent);
                    }
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View view, final int arg, long id) {

                    final String name = folderNames.get(arg);
                    // No delete dialog is offered for the placeholder entry.
                    if (!name.equals(getResources().getString(
                            R.string.hand_other_nodata))) {

                        deleteDialog = new AlertDialog.Builder(
                                BookOtherStart.this)
                                .setTitle(getResources().getString(
                                        R.string.del_name))
                                .setMessage(getResources().getString(
                                        R.string.del_yes)
                                        + name)
                                .setPositiveButton(R.string.yes_ap,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                                dialog.cancel();
                                                // The folder name is read here before remove(arg)
                                                // below; swapping the order would shift the list and
                                                // delete the wrong folder.
                                                FileDeleter del = new FileDeleter(
                                                        new File(folderPath
                                                                + folderNames
                                                                .get(arg)));
                                                (new Thread(del)).start();
                                                folderNames.remove(arg);

                                                // If the last folder was removed, the placeholder is
                                                // restored so the list matches what loadFolders
                                                // would show.
                                                if (folderNames.isEmpty()) {
                                                    folderNames.add(getResources()
                                                            .getString(
                                                                    R.string.hand_other_nodata));
                                                }
                                                adapter.notifyDataSetChanged();

                                            }
                                        })
                                .setNegativeButton(R.string.no_ap,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.cancel();
                                                dialog.dismiss();
                                            }
                                        }).create();

                        deleteDialog.show();
                    }
                    // True consumes the long press in every case, placeholder included, so no
                    // click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        if (deleteDialog != null) {
            deleteDialog.cancel();
            deleteDialog.dismiss();
        }
        super.onDestroy();
    }
}
