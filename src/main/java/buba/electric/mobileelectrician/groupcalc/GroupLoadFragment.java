/*
 * Lists the group files saved in the GroupsLoad folder under the data root. A tapped file's
 * electro_file elements are parsed into GroupItem rows, and after an optional confirmation
 * GroupsDb is emptied and refilled with them. The file name and the checkKO/valKO values of the
 * last element go to shared preferences, where GroupsFragment reads them. Afterwards a three-pane
 * layout swaps in GroupsFragment, and other layouts finish the activity. A long press deletes a
 * file after a confirmation and drops its row, and without permission or mounted storage the
 * fragment creates no view.
 */
package buba.electric.mobileelectrician.groupcalc;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import buba.electric.mobileelectrician.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import buba.electric.mobileelectrician.general.MyApplication;

/**
 * Lists saved group files from MobileElectrician/GroupsLoad on external storage. Tapping an entry
 * loads it into GroupsDb, and a long press offers to delete its file.
 */
public class GroupLoadFragment extends Fragment {
    private ArrayAdapter<String> adapter = null;
    /**
     * The adapter is built on this same list object, so removing an entry and calling
     * notifyDataSetChanged removes the row; list positions and fileNames indexes must stay in
     * step.
     */
    private ArrayList<String> fileNames;
    /**
     * Position of the long-pressed row, read later by the delete dialog's yes handler.
     */
    private int selectedPosition;
    TextView emptyText;
    private File groupsDir;
    private Dialog deleteDialog = null;
    /**
     * Taken from the has_three_panes resource; it decides whether leaving replaces this fragment
     * with GroupsFragment or finishes the activity.
     */
    boolean threePanes = false;
    private SharedPreferences preferences;
    private Dialog rewriteDialog = null;
    /**
     * Opened lazily by clearStore or insertAll and closed in onDestroy.
     */
    private GroupsDb store = null;
    /**
     * Each parsed electro_file element carries the same checkKO and valKO, so the last one read
     * is saved.
     */
    private boolean koChecked = false;
    private String koValue = "1";
    /**
     * When true (the default, or the "rewrite" argument), loading asks for confirmation before the
     * current objects are replaced.
     */
    private boolean rewrite = true;

    /**
     * Inflates resload_row for each name and gives every row the same description icon.
     */
    private class FileListAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> items;
        int textViewId;

        FileListAdapter(Context context, int layoutId, int textViewId, List<String> items) {
            super(context, layoutId, textViewId, items);
            this.context = context;
            this.items = items;
            this.textViewId = textViewId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Only a freshly inflated row gets a holder; a recycled row reuses the tag set here,
            // so findViewById runs once per row view.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.resload_row, parent, false);

                RowHolder holder = new RowHolder();
                holder.title = (TextView) v.findViewById(textViewId);
                holder.icon = (ImageView) v.findViewById(R.id.resload_img);
                v.setTag(holder);
            }
            RowHolder holder = (RowHolder) v.getTag();
            holder.title.setText(items.get(position));
            holder.icon.setImageResource(R.drawable.ic_description);
            return v;
        }
    }

    /**
     * Cached child views of one row, stored as that row's tag.
     */
    private static class RowHolder {
        TextView title;
        ImageView icon;
    }

    /**
     * Returns bare names with the last extension cut off, or null when storage is not mounted.
     */
    private ArrayList<String> listGroupFiles(File dir) {
        ArrayList<String> list = new ArrayList<>();
        // When storage is not mounted this shows a toast and returns null, and the empty text is
        // left as it was.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showToast(getResources().getString(R.string.res_sd_error));
            list = null;
        } else if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                // Subfolders and hidden files are skipped.
                if (file.isFile() && !file.isHidden()) {
                    list.add(file.getName());
                }
            }
            if (list.isEmpty()) {
                setEmptyVisible(true);
            } else {
                int idx;
                for (int j = 0; j < list.size(); j++) {
                    // lastIndexOf cuts only the last extension, so "a.b.xml" becomes "a.b", and a
                    // name without a dot stays whole.
                    idx = list.get(j).lastIndexOf(".");
                    if (idx >= 0) {
                        list.set(j, list.get(j).substring(0, idx));
                    }
                }
                setEmptyVisible(false);
            }
        } else setEmptyVisible(true);
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.resload_list, container, false);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        emptyText = (TextView) v.findViewById(R.id.reports_none);
        groupsDir = MyApplication.getDataRoot();
        // The folder XmlExporter writes into.
        groupsDir = new File(groupsDir.getAbsolutePath() + "/MobileElectrician/GroupsLoad");
        // Without the write permission or mounted storage, a null view is returned and the
        // fragment shows nothing.
        if (!hasStorageAccess()) {
            v = null;
        } else {
            fileNames = listGroupFiles(groupsDir);
            adapter = new FileListAdapter(getActivity(), R.layout.resload_row, R.id.resload, fileNames);
            ListView list = (ListView) v.findViewById(R.id.loadlist);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The name is looked up by the clicked position, which relies on fileNames
                    // matching the adapter.
                    String name = fileNames.get(position);
                    try {
                        // Any exception thrown while loading is dropped without a message.
                        loadGroups(name);
                    } catch (Exception ignore) {
                    }
                }
            });

            list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> arg0, View v, final int position, long id) {
                    final String fileName = fileNames.get(position);
                    selectedPosition = position;
                    deleteDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.del_name))
                            .setMessage(getResources().getString(R.string.del_yes) + fileName)
                            .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The path is rebuilt from the bare name plus ".xml". If the
                                    // file is absent or cannot be deleted, the list is left
                                    // unchanged.
                                    if (deleteFile(String.valueOf(groupsDir) + "/" + fileName + ".xml")) {
                                        fileNames.remove(selectedPosition);
                                        if (fileNames.isEmpty()) {
                                            setEmptyVisible(true);
                                        }
                                        // Because the adapter holds the same list, this redraw
                                        // removes the deleted row.
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    deleteDialog.show();
                    return true;
                }
            });

            LinearLayout linlayout = (LinearLayout) v.findViewById(R.id.help_bback);
            // The back bar is shown only on three-pane layouts.
            if (!threePanes) {
                linlayout.setVisibility(View.GONE);
            }
            ImageButton clButton = (ImageButton) v.findViewById(R.id.button_close);
            clButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (threePanes) {
                        getActivity().onBackPressed();
                    } else {
                        getActivity().finish();
                    }
                }
            });
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GroupsFragment reads "obj_title", "chbox" and "obj_ko" from this file in onResume.
        preferences = getActivity().getSharedPreferences(getString(R.string.group_save_name), Context.MODE_PRIVATE);
        // Without arguments, rewrite keeps its default of true; with arguments but no "rewrite"
        // key, getBoolean yields false.
        Bundle args = getArguments();
        if (args != null) {
            rewrite = args.getBoolean("rewrite");
        }
    }

    private void setEmptyVisible(boolean isVisible) {
        if (isVisible) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    private void clearStore() {
        // A new GroupsDb is opened when there is none or the old one was closed, so repeated loads
        // work.
        if (store == null || !store.isOpen()) {
            store = new GroupsDb(getActivity());
        }
        store.clearItems();
    }

    /**
     * Runs after a successful save.
     */
    private void closeOrReturn() {
        if (threePanes) {
            showGroups();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Only the yes button writes to the store; no just closes the dialog and changes nothing. The
     * dialog is kept so that onDestroy can close it.
     */
    public void confirmOverwrite(final ArrayList<GroupItem> list, final String fileName) {
        rewriteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.cost_rewrite_title))
                .setMessage(getActivity().getResources().getString(R.string.cost_continue))
                .setPositiveButton(getActivity().getResources().getString(R.string.yes_ap), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveGroups(list, fileName);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.no_ap), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        rewriteDialog.show();
    }

    /**
     * All rows are deleted before the loaded items are inserted with their saved ids. The title and
     * the ks state are stored before leaving the screen.
     */
    private void saveGroups(ArrayList<GroupItem> list, String fileName) {
        clearStore();
        insertAll(list);
        // apply writes to disk in the background, but the new values are visible at once to any
        // reader of the same preferences, such as GroupsFragment.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("obj_title", fileName);
        editor.putBoolean("chbox", koChecked);
        editor.putString("obj_ko", koValue);
        editor.apply();
        closeOrReturn();
    }

    private void insertAll(ArrayList<GroupItem> list) {
        if (store == null || !store.isOpen()) {
            store = new GroupsDb(getActivity());
        }
        for (int i = 0; i < list.size(); i++) {
            store.addItem(list.get(i));
        }
    }

    public void showGroups() {
        // There is no back stack entry, so back does not return to the file list.
        GroupsFragment groupsFragment = new GroupsFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.calculation_fragment, groupsFragment);
        ft.commit();
    }

    public void loadGroups(String name) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showToast(getResources().getString(R.string.res_sd_error));
        } else {
            // The path is built from the data root again rather than from groupsDir, with ".xml"
            // added to the bare name.
            ArrayList<GroupItem> list = parseGroupFile(MyApplication.getDataRoot()
                    .getAbsolutePath() + "/MobileElectrician/GroupsLoad/" + name + ".xml");
            // A missing file, a parse failure and a file without electro_file elements all end in
            // the load error toast.
            if (list != null && !list.isEmpty()) {
                // With rewrite set, the store is only replaced after the user confirms.
                if (rewrite) {
                    confirmOverwrite(list, name);
                } else {
                    saveGroups(list, name);
                }
            } else {
                showToast(getResources().getString(R.string.cost_load_err));
            }
        }
    }

    private boolean hasStorageAccess() {
        // Only checks the permission and never requests it; a mounted state is needed as well.
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns false when storage is not mounted, the file is absent or delete fails.
     */
    private boolean deleteFile(String fileName) {
        boolean deleted = false;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showToast(getResources().getString(R.string.res_sd_error));
        } else {
            File file = new File(fileName);
            if (file.exists()) {
                deleted = file.delete();
            }
        }
        return deleted;
    }

    /**
     * Attributes are read by position, in the order XmlExporter writes them. Returns null when the
     * file is missing or cannot be parsed.
     */
    private ArrayList<GroupItem> parseGroupFile(String fileName) {
        XmlPullParserFactory factory;
        // Stays null unless the file exists and the whole document parses; entries is handed over
        // only after the loop finishes.
        ArrayList<GroupItem> list = null;
        ArrayList<GroupItem> entries = new ArrayList<>();
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            File file = new File(fileName);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                xpp.setInput(new InputStreamReader(fis));
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    // Only electro_file start tags are read, and all other events are stepped
                    // over.
                    if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("electro_file")) {
                        // A missing or non-numeric attribute throws here, and the outer catch
                        // turns the whole file into null, dropping items already parsed.
                        GroupItem item = new GroupItem(
                                Integer.parseInt(xpp.getAttributeValue(0)),
                                xpp.getAttributeValue(1),
                                xpp.getAttributeValue(2),
                                Double.parseDouble(xpp.getAttributeValue(3)),
                                Double.parseDouble(xpp.getAttributeValue(4)),
                                Double.parseDouble(xpp.getAttributeValue(5)),
                                Double.parseDouble(xpp.getAttributeValue(6)),
                                Double.parseDouble(xpp.getAttributeValue(7)),
                                Double.parseDouble(xpp.getAttributeValue(8)),
                                Double.parseDouble(xpp.getAttributeValue(9)),
                                Integer.parseInt(xpp.getAttributeValue(10)),
                                Integer.parseInt(xpp.getAttributeValue(11)),
                                Integer.parseInt(xpp.getAttributeValue(12)),
                                Integer.parseInt(xpp.getAttributeValue(13)),
                                Double.parseDouble(xpp.getAttributeValue(14)),
                                Integer.parseInt(xpp.getAttributeValue(15)));
                        // Only the exact string "1" counts as checked.
                        koChecked = "1".equals(xpp.getAttributeValue(16));
                        koValue = xpp.getAttributeValue(17);
                        entries.add(item);
                    }
                    xpp.next();
                }
                } finally {
                    // The stream is closed even when parsing throws.
                    fis.close();
                }
                list = entries;
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Uses the application context and centers the toast on screen.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onDestroy() {
        // Closes the database that clearStore or insertAll may have opened.
        if (store != null) {
            store.close();
        }
        super.onDestroy();
        // Dialogs still open are cancelled and dismissed together with the fragment.
        if (deleteDialog != null) {
            deleteDialog.cancel();
            deleteDialog.dismiss();
        }
        if (rewriteDialog != null) {
            rewriteDialog.cancel();
            rewriteDialog.dismiss();
        }
    }
}
