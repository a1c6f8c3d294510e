/*
 * Lists the saved report files in the MobileElectrician/Report folder under the app's data root
 * and lets the user open or delete them. onResume rebuilds the list each time through
 * populateList, which reads the folder with listReportNames and then attaches a ReportAdapter and
 * the click handlers. A tap opens the report by name, in the calculation pane on three-pane
 * layouts and in MainCalcActivity otherwise. A long press asks for confirmation and deletes the
 * matching .html file. The hasItems flag and the empty-state view change together, so clicks do
 * nothing while the list is empty.
 */
package buba.electric.mobileelectrician.general;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReportListFragment extends Fragment {

    /**
     * Holds the same list as reportNames, so removing a name there and calling
     * notifyDataSetChanged updates the rows.
     */
    private ArrayAdapter<String> adapter = null;
    private ArrayList<String> reportNames;
    /**
     * Kept so that onPause can close a delete prompt that is still on screen.
     */
    private Dialog dialog = null;
    /**
     * Captured on long press because the dialog's yes handler runs later and needs to know which
     * row to remove.
     */
    private int selectedIndex;
    boolean threePanes = false;
    TextView emptyView;
    /**
     * Tracks whether reportNames has entries; item clicks and long presses act only while it is
     * true.
     */
    boolean hasItems = false;

    /**
     * Starts by assuming there are items, then switches to the empty state when the path is not a
     * directory or holds no visible regular files; subdirectories and hidden files are skipped.
     */
    private ArrayList<String> listReportNames(File dir) {
        hasItems = true;
        setEmptyVisible(false);

        ArrayList<String> names = new ArrayList<String>();

        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                if (f.isFile()) {
                    if (!f.isHidden()) {
                        names.add(f.getName());
                    }
                }
            }

            if (names.isEmpty()) {
                setEmptyVisible(true);
                hasItems = false;
            } else {
                // Strip file extensions for display
                for (int i = 0; i < names.size(); i++) {
                    // Cuts at the last dot, so report.v2.html becomes report.v2; a name without a
                    // dot is kept whole.
                    int dot = names.get(i).lastIndexOf(".");
                    if (dot >= 0) {
                        names.set(i, names.get(i).substring(0, dot));
                    }
                }
            }
        } else {
            setEmptyVisible(true);
            hasItems = false;
        }

        return names;
    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after the view exists, because it finds the list through getView; onResume meets
     * this. Each call builds a new name list, a new adapter and new listeners.
     */
    private void populateList(final File dir) {
        reportNames = listReportNames(dir);
        adapter = new ReportAdapter(getActivity(), R.layout.resload_row,
                R.id.resload, reportNames);

        ListView list = getView().findViewById(R.id.loadlist);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                if (hasItems) {
                    // Only the display name, without folder or extension, is passed on under the
                    // path key.
                    final String name = reportNames.get(index);

                    if (threePanes) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ReportFragment reportFragment = new ReportFragment();
                        Bundle args = new Bundle();
                        args.putString("path", name);
                        reportFragment.setArguments(args);
                        // Replaces the content of the calculation pane and records the change, so
                        // Back brings back the earlier pane content.
                        ft.replace(R.id.calculation_fragment, reportFragment);
                        ft.addToBackStack((String) null); // adds to backstack
                        ft.commit();
                    } else {
                        Intent intentCalc = new Intent(getActivity(), MainCalcActivity.class);
                        intentCalc.putExtra("catIndex", 42);
                        intentCalc.putExtra("path", name);
                        startActivity(intentCalc);
                    }
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                if (hasItems) {
                    final String name = reportNames.get(index);
                    selectedIndex = index;

                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.del_name))
                            .setMessage(getResources().getString(R.string.del_yes) + name)
                            .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The path is rebuilt as folder/name.html. The list changes
                                    // only if the delete succeeds, so a missing file or a failed
                                    // delete leaves the row in place.
                                    if (deleteFile(dir + "/" + name + ".html")) {
                                        reportNames.remove(selectedIndex);
                                        // Deleting the last report switches to the empty state,
                                        // and the click handlers then do nothing.
                                        if (reportNames.isEmpty()) {
                                            hasItems = false;
                                            setEmptyVisible(true);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            ).setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    }).create();

                    dialog.show();
                }

                // Returns true even with no items, so the long press is always consumed and no
                // normal click follows it.
                return true;
            }
        });

    }

    /**
     * Returns false without trying to delete when nothing exists at the path.
     */
    private boolean deleteFile(String path) {
        boolean success = false;
        File file = new File(path);
        if (file.exists())
            success = file.delete();
        return success;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.resload_list, container, false);

        if (getResources().getBoolean(R.bool.has_three_panes))
            threePanes = true;

        emptyView = rootView.findViewById(R.id.reports_none);

        if (getResources().getBoolean(R.bool.has_three_panes))
            threePanes = true;

        // The help_bback layout is hidden on single-pane layouts.
        LinearLayout lb = rootView.findViewById(R.id.help_bback);
        if (!threePanes)
            lb.setVisibility(View.GONE);

        ImageView ivUp = rootView.findViewById(R.id.button_close);
        ivUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With three panes, Back is simulated, which can undo the pane replace recorded on
                // the back stack; otherwise the host activity is finished.
                if (threePanes) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().finish();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding here picks up reports created or removed while the fragment was not visible.
        File sdPath = MyApplication.getDataRoot();
        String folder = sdPath.getAbsolutePath() + "/MobileElectrician/Report";

        populateList(new File(folder));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes an open delete prompt so that it does not outlive the paused screen.
        if (dialog != null) {
            dialog.cancel();
            dialog.dismiss();
        }
    }

    /**
     * Each row inflates resload_row afresh and writes the name at that position into the view with
     * labelViewId.
     */
    private class ReportAdapter extends ArrayAdapter<String> {

        private Context context;
        private List<String> items;
        SharedPreferences prefs;
        int layoutResId;
        int labelViewId;

        ReportAdapter(Context context, int layoutResId, int labelViewId, List<String> items) {
            super(context, layoutResId, labelViewId, items);
            this.context = context;
            this.items = items;
            this.labelViewId = labelViewId;
            this.layoutResId = layoutResId;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.resload_row, parent, false);
            TextView label = row.findViewById(labelViewId);
            label.setText(items.get(position));

            return row;
        }

    }

}
