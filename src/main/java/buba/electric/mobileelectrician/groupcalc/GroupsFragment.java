/*
 * Shows the user's list of load objects kept in GroupsDb and lets the user add, open, delete,
 * clear, save and load them, and run a combined load calculation over them. Each screen change
 * first re-reads the database in refreshObjects, which rebuilds the rows and decides which buttons
 * and the ko row are visible. calculateTotal folds every object into one summary row. buildTable
 * and buildReport then turn the summary and the objects into HTML, either for a cable sizing
 * screen or for a printable report. The ko value and its checkbox state are kept in
 * SharedPreferences between onPause and onResume. The database handle is closed in onStop and
 * reopened on first use afterwards.
 */
package buba.electric.mobileelectrician.groupcalc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.cable.IecFragment;
import buba.electric.mobileelectrician.cec.CsaSectionFragment;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.nec.NecSizeFragment;
import buba.electric.mobileelectrician.pue.PueSectionFragment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import buba.electric.mobileelectrician.general.MyApplication;

/**
 * The TextWatcher methods below watch koEdit only and reject values above 1. Drawing, the key
 * listeners and loadReportText come from ElectricKeyboardFragment.
 */
public class GroupsFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Preferences file that holds the title, the ko text and the checkbox state across pauses; it
     * is assigned in onActivityCreated, which runs before onResume reads it.
     */
    private SharedPreferences prefs31;
    /**
     * Database handle that is opened on first use; onStop closes it, so every user checks isOpen
     * and reopens it first.
     */
    private GroupsDb groupStore = null;
    /**
     * Rows last read from the database for display; click handlers look up ids and names here
     * instead of querying again.
     */
    private ArrayList<GroupItem> objects = new ArrayList<>();
    /**
     * Objects plus an appended total row, rebuilt by each buildTable or buildReport call.
     */
    ArrayList<GroupItem> calcObjects = new ArrayList<>();
    /**
     * True when the layout resource reports three panes; then results replace
     * R.id.calculation_fragment in this activity instead of starting MainCalcActivity.
     */
    private boolean twoPane = false;

    /**
     * Dialogs are kept in fields so onStop can dismiss any that is still showing.
     */
    private Dialog clearDialog = null;
    private Dialog errorDialog = null;
    private Dialog saveDialog = null;
    private EditText fileNameEdit;

    /**
     * Title used for the action bar, the report heading and the default save name; koPrevious is
     * the last ko text seen before an edit, used to undo values above 1.
     */
    private String objectTitle = "", koPrevious;

    /**
     * Summary row of the in-memory objects, rebuilt on each calculation menu click.
     */
    private GroupItem totalRow;
    private LinearLayout koLayout, objectsLayout;
    private ElMyEdit koEdit;
    private ImageView koCheckView;
    /**
     * Whether the ko coefficient is applied; it is flipped only by koCheckView's click handler, so
     * callers set the opposite value and then call performClick.
     */
    private boolean koEnabled = false;
    private ImageButton calculateButton, viewButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks this screen's layout through the inherited layoutId field; it is set during
        // onCreate so it is in place before the view is built.
        layoutId = R.layout.group_view_objects;
    }

    /**
     * Asks for confirmation before removing an object; the button's tag carries the object id set
     * in addObjectRow.
     */
    private OnClickListener deleteListener = new OnClickListener() { //Delete object
        @Override
        public void onClick(View v) {
            // The delete view and the name button of one row share the same Integer tag, which is
            // how the name for the dialog is found.
            final int id = (Integer) ((ImageButton) v).getTag();
            String obj_name = "";
            // Scans the visible rows for the name button with the same tag; if none matches, the
            // dialog shows an empty name.
            for (int i = 0; i < objectsLayout.getChildCount(); i++) {
                LinearLayout row = (LinearLayout) objectsLayout.getChildAt(i);
                Button carrNumView = (Button) row.findViewById(R.id.group_name);
                if (carrNumView.getTag().equals(id)) {
                    obj_name = carrNumView.getText().toString();
                    break;
                }
            }
            clearDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.del_name))
                    .setMessage(getResources().getString(R.string.del_yes) + " " + obj_name)
                    .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The children go first and then the object, and the list is re-read
                            // so that the row disappears and the button visibility is
                            // re-evaluated.
                            deleteObject(id); //Delete object and children
                            refreshObjects(); //Reload objects
                            dialog.dismiss();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    })
                    .create();
            clearDialog.show();
        }
    };

    /**
     * Opens the object whose id is on the clicked name button.
     */
    private View.OnClickListener openListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String title = "";
            Button button_clicked = ((Button) v);
            int id = (Integer) button_clicked.getTag();
            for (int i = 0; i < objects.size(); i++) {

                // The loop does not stop early, so the last object with a matching id supplies the
                // title; with no match the title stays empty.
                title = (objects.get(i).getId() == id) ? objects.get(i).getObjectName() : title;
            }
            openObject(id, title);

        }
    };

    /**
     * Shows an object's own groups, passing its id and name under obj_id and obj_name either as
     * fragment arguments or as intent extras.
     */
    private void openObject(int id, String title) {
        // On a multi-pane screen the detail fragment replaces the calculation pane and goes on the
        // back stack, so Back returns to this list.
        if (twoPane) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            ObjectGroupsFragment fragment = new ObjectGroupsFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("obj_id", id);
            arguments.putString("obj_name", title);
            fragment.setArguments(arguments);
            transaction.replace(R.id.calculation_fragment, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else { //Small screen
            Intent intent = new Intent(getActivity(), MainCalcActivity.class);
            intent.putExtra("catIndex", 102);
            intent.putExtra("obj_id", id);
            intent.putExtra("obj_name", title);
            startActivity(intent);
        }
    }

    /**
     * Inflates one row for an object and tags both the name button and the delete view with its
     * id, so each listener can find the object.
     */
    private void addObjectRow(int id, String title, int calculated) {

        LayoutInflater ltInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view_hand = ltInflater.inflate(R.layout.group_load, null, false);

        Button object_number = (Button) view_hand.findViewById(R.id.group_name);
        object_number.setText(title);
        object_number.setTag(id);
        // A zero flag means the object has no calculated data yet, so its name is drawn in the
        // accent color as a hint.
        if (calculated == 0) //If object has no calculated data - color title
            object_number.setTextColor(ContextCompat.getColor(getActivity(), R.color.accent));

        object_number.setOnClickListener(openListener);

        ImageView btn_delete = (ImageView) view_hand.findViewById(R.id.group_delete);
        btn_delete.setTag(id);
        btn_delete.setOnClickListener(deleteListener);

        objectsLayout.addView(view_hand);
    }

    /**
     * Inserts a new empty object with the given title and then redraws the list.
     */
    private void addObject(String title) {
        if (groupStore == null || !groupStore.isOpen())
            groupStore = new GroupsDb(getActivity());
        // The new id is the current row count plus one; with 3 rows stored the new object gets id
        // 4, and that value also goes into a later constructor argument.
        int lastId = groupStore.count();
        // Every numeric field starts at zero except the 1.0 value, and the calculated flag is left
        // unset, so buildRow skips the object until it has been calculated.
        groupStore.addItem(new GroupItem(lastId + 1, title, getResources().getString(R.string.group_total),
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, lastId + 1, 0,
                0, 1.0, 0));
        refreshObjects();
    }

    /**
     * Removes an object and every item the database lists under it; ids that are not in the loaded
     * list are ignored.
     */
    private void deleteObject(int id) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).getId() == id) {
                deleteChildren(objects.get(i).getId());
                groupStore.deleteItem(objects.get(i).getId());
                break;
            }
        }
    }

    /**
     * Deletes each item returned by getObjectsByGroupId for this id, one delete call per child.
     */
    private void deleteChildren(int id) {
        ArrayList<GroupItem> children = groupStore.getObjectsByGroupId(id);
        for (int i = 0; i < children.size(); i++) {
            groupStore.deleteItem(children.get(i).getId());
        }
    }

    /**
     * Opens the file picker for saved object sets; rewrite tells it whether objects are already
     * present.
     */
    private void openLoad(boolean rewrite) {
        // Nothing opens unless storage is writable and the load folder holds at least one plain
        // file; both checks show their own message on failure.
        if (checkStorage() && hasLoadFiles()) { //If has load files

            if (twoPane) { //Large screen
                GroupLoadFragment fragment = new GroupLoadFragment();
                Bundle arguments = new Bundle();
                arguments.putBoolean("rewrite", rewrite);
                fragment.setArguments(arguments);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.calculation_fragment, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else { //Small screen
                Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                intent.putExtra("catIndex", 104);
                intent.putExtra("rewrite", rewrite);
                startActivity(intent);
            }
        }
    }

    /**
     * Rebuilds the object rows from the database and derives the screen state from the calculated
     * flags. It needs the buttons, koLayout and koCheckView that onActivityCreated assigns.
     */
    private void refreshObjects() {
        objectsLayout.removeAllViews(); //Clear panel with objects

        // Reopens the database if onStop closed it.
        if (groupStore == null || !groupStore.isOpen())
            groupStore = new GroupsDb(getActivity());
        objects = groupStore.getGroupItems(); //Get objects

        // With no objects the title falls back to the default, and the ko row and the result
        // buttons are hidden.
        if (objects.isEmpty()) {
            objectTitle = getResources().getString(R.string.group_title);
            if (!twoPane)
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(objectTitle);
            koLayout.setVisibility(View.GONE);
            calculateButton.setVisibility(View.INVISIBLE);
            viewButton.setVisibility(View.INVISIBLE);
        }

        // getIsError holds 1 for a calculated object and 0 otherwise, so summing it counts
        // calculated objects.
        int calculatedCount = 0; //Number of calculated objects
        for (int i = 0; i < objects.size(); i++) {
            calculatedCount += objects.get(i).getIsError();
            addObjectRow(objects.get(i).getId(), objects.get(i).getObjectName(), objects.get(i).getIsError());
        }
        // One calculated object is enough for a total; with 3 objects of which 2 are calculated,
        // the calculate and view buttons show.
        if (calculatedCount > 0) { //If there are calculated objects, allow calculation and report
            calculateButton.setVisibility(View.VISIBLE);
            viewButton.setVisibility(View.VISIBLE);
        } else {
            calculateButton.setVisibility(View.INVISIBLE);
            viewButton.setVisibility(View.INVISIBLE);
        }
        // A combined ko only makes sense across two or more calculated objects; with fewer the row
        // is hidden and ko is switched off.
        if (calculatedCount > 1) { //Visible row with ks, if more than one object
            koLayout.setVisibility(View.VISIBLE);
        } else {
            koLayout.setVisibility(View.GONE);
            // Setting the flag to true and then clicking makes the click handler turn it to false,
            // disable koEdit and show the unchecked image.
            koEnabled = true; //Disabled input of ks
            koCheckView.performClick();
        }
    }

    /**
     * Builds the full HTML report: document header with styles and column titles, one row per
     * calculated object, the total row, and a closing line with the current date and time.
     */
    private String buildReport() {
        if (groupStore == null || !groupStore.isOpen())
            groupStore = new GroupsDb(getActivity());
        String table = "";
        // Reads fresh rows from the database rather than the displayed list, so the report matches
        // the stored data.
        calcObjects = groupStore.getGroupItems(); //Get all obj
        // The total row is appended last, and the row loop relies on that position.
        calcObjects.add(calculateTotal(calcObjects)); //Calculate total result

        for (int i = 0; i < calcObjects.size(); i++) { //For every object, include totals
            // Object numbers follow list position (position 0 is numbered 1), and the last entry,
            // the total, gets an empty number that buildRow uses to recognise it.
            String obj_num = (i < (calcObjects.size() - 1)) ? String.valueOf(i + 1) : ""; //No number for total
            String row = buildRow(calcObjects.get(i), obj_num); //Create row for object
            // buildRow returns null for objects that are not calculated; those are skipped, so
            // their numbers leave gaps.
            table = (row != null) ? table.concat(row) : table;
        }

        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date today = Calendar.getInstance().getTime();
        // Closes the table opened by getHtmlHeader and prints the date and time in the device's
        // default date format.
        String footer = "</table><p align = 'right'>" + dateFormat.format(today) + "</p>" + " </body></html>";
        return getHtmlHeader().concat(table).concat(footer);
    }

    /**
     * Saving needs at least one object and writable storage; only then is the file name asked for.
     */
    private void saveObjects() {
        if (objects.isEmpty()) { //If no things to save
            showToast(getResources().getString(R.string.cost_error_save));
        } else if (checkStorage()) {
            showSaveDialog();
        }
    }

    /**
     * True only when write permission is already granted and external storage is mounted;
     * otherwise an error dialog is shown. Permission is not requested here.
     */
    private boolean checkStorage() {
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        String extStorageState = Environment.getExternalStorageState();
        if (hasPermission && extStorageState.equals(Environment.MEDIA_MOUNTED)) { //If have permission and sd card is mounted

            return true;
        } else { //If there is no permission or no sd card
            showError(getResources().getString(R.string.con_sd_error));
            return false;
        }
    }

    /**
     * Shows a plain message with a single button that closes it; the dialog is kept so onStop can
     * dismiss it.
     */
    private void showError(String message) {
        errorDialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        errorDialog.show();
    }

    /**
     * Asks for a file name and exports all objects with the current ko settings through
     * XmlExporter.
     */
    private void showSaveDialog() { //Enter name of file
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.filename_save, null);

        fileNameEdit = (EditText) promptsView.findViewById(R.id.dlg_edt_fname);
        // The field starts with the current title fully selected, so typing replaces it.
        fileNameEdit.setText(objectTitle);
        // The watcher is added after setText, so this prefill does not fire it while saveDialog
        // may still be null or may still be an older dialog.
        fileNameEdit.setSelection(0, fileNameEdit.getText().length());
        //Validate text field for name
        fileNameEdit.addTextChangedListener(new TextWatcher() {

            // The Save button is enabled only while the name field is not empty.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString())) {
                    ((AlertDialog) saveDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((AlertDialog) saveDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Accepting rechecks storage, because the state can change while the dialog is open.
        saveDialog = new AlertDialog.Builder(getActivity())
                .setView(promptsView)
                .setTitle(getResources().getString(R.string.dlg_title)) //Title
                .setMessage(R.string.dlg_name) //Message
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() { //Save objects to file
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (checkStorage()) { //Check SD and write permission
                            String file_name = sanitizeFileName(fileNameEdit.getText().toString());
                            //Export objects to file
                            XmlExporter xmlExporter = new XmlExporter(getActivity());
                            // The ko checkbox is passed as 1 or 0 together with the raw ko text,
                            // so a load can restore both.
                            xmlExporter.export(file_name, (koEnabled) ? 1 : 0, koEdit.getText().toString());
                            // The title changes to the saved name only when the export reports
                            // success, so later saves suggest the same name.
                            if (xmlExporter.isSaved()) { //If no error

                                objectTitle = file_name;
                                if (!twoPane) //If change activity title
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(objectTitle);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        saveDialog.show();
        // The window exists only after show(), so the keyboard mode is set afterwards to open the
        // keyboard for the name field.
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Returns the name without characters that file systems reject; for example "a/b?c" becomes
     * "abc".
     */
    private String sanitizeFileName(String name) {
        int length = name.length();
        char[] chars = new char[length];
        name.getChars(0, length, chars, 0);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // indexOf returns -1 when the character is not in the forbidden set, so only allowed
            // characters are appended.
            if ("\\/:*<>\"?|\0".indexOf(chars[i], 0) < 0) { //Skip characters not allowed in file names
                builder.append(chars[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Shows a short centered message through the application context.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Confirms before deleting all objects; the message names the current title.
     */
    private void showClearDialog() {
        clearDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.cost_appliance_clear))
                .setMessage(getResources().getString(R.string.cost_clear) + " " + objectTitle + " " + "?")
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearObjects();
                        dialog.dismiss();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                })
                .create();
        clearDialog.show();
    }

    /**
     * Empties the whole store and redraws, which also hides the result buttons and the ko row.
     */
    private void clearObjects() {
        if (groupStore == null || !groupStore.isOpen())
            groupStore = new GroupsDb(getActivity());
        groupStore.clearItems(); //Delete all from db
        refreshObjects();
    }

    /**
     * Returns true when the load folder under MyApplication's data root contains at least one
     * plain file. Otherwise it shows a "no data" toast and returns false.
     */
    private boolean hasLoadFiles() {
        boolean hasFiles = false;
        //Check files in SD
        File sdPath = MyApplication.getDataRoot();
        // Load files are looked for in MobileElectrician/GroupsLoad under the data folder
        // root. Only plain files count; subdirectories are ignored.
        File goodsPath = new File(sdPath.getAbsolutePath() + "/MobileElectrician" + "/GroupsLoad");
        ArrayList<String> loadFiles = new ArrayList<>();
        // Storage is checked again here, so a failure shows the error dialog.
        if (checkStorage()) {
            if (goodsPath.isDirectory()) {
                // Only the names are collected, and only to test whether any plain file exists.
                File[] tempFiles = goodsPath.listFiles();
                for (File tempFile : tempFiles) {
                    if (tempFile.isFile()) {
                        loadFiles.add(tempFile.getName());
                    }
                }
                if (loadFiles.isEmpty()) {
                    showToast(getResources().getString(R.string.hand_other_nodata));
                } else {
                    hasFiles = true;
                }
            } else {
                showToast(getResources().getString(R.string.hand_other_nodata));
            }
        }
        return hasFiles;
    }

    /**
     * Builds only the results table (header row, object rows, total and optional ko row) for the
     * cable sizing screens, without the document head or date.
     */
    private String buildTable() {
        if (groupStore == null || !groupStore.isOpen())
            groupStore = new GroupsDb(getActivity());
        String table = "";
        calcObjects = groupStore.getGroupItems();
        // As in buildReport, the appended total is the entry whose empty number marks it in
        // buildRow.
        calcObjects.add(calculateTotal(calcObjects));

        for (int i = 0; i < calcObjects.size(); i++) {
            String obj_num = (i < (calcObjects.size() - 1)) ? String.valueOf(i + 1) : "";
            String tempRow = buildRow(calcObjects.get(i), obj_num);
            table = (tempRow != null) ? table.concat(tempRow) : table;
        }
        // Closes the table that getTableHeader opens; the row strings are concatenated between
        // them.
        return getTableHeader().concat(table).concat("</table>");
    }

    /**
     * Opens the results table with ten columns, in the same order as the cells written by
     * buildRow.
     */
    public String getTableHeader() {
        return ("<p></p>" +
                "<table style='width:100%'>" +
                "<tr>" +
                "<th>№</th>" + "<th>" + getResources().getString(R.string.group_object) + "</th>" +
                "<th>" + getResources().getString(R.string.group_install_power) + "</th>" +
                "<th>" + getResources().getString(R.string.group_demand_l) + "</th>" +
                "<th>" + getResources().getString(R.string.group_ko) + "</th>" +
                " <th>cos " + "\u03c6" + "</th>" + " <th>tg " + "\u03c6" + "</th>" +
                "<th>" + getResources().getString(R.string.group_active_l) + "</th>" +
                " <th>" + getResources().getString(R.string.group_reactive_l) + "</th>" +
                " <th>" + getResources().getString(R.string.group_apparent_l) + "</th></tr>");
    }

    /**
     * Adds up all given objects into one summary item, scaling active and reactive power by each
     * object's ko before summing.
     */
    private GroupItem calculateTotal(ArrayList<GroupItem> objectList) { //Calculate ∑
        double total_line1 = 0.0; //∑P
        double total_line2 = 0.0; //∑Pa
        double total_line3 = 0.0; //∑Pr
        double total_line4 = 0.0; //∑cos
        for (int i = 0; i < objectList.size(); i++) {
            total_line1 += objectList.get(i).getPower();
            // Each object's active power counts with its own ko, so an object with 10 active and
            // ko 0.5 adds 5.
            total_line2 += objectList.get(i).getActivePower() * objectList.get(i).getKo();
            total_line3 += objectList.get(i).getReactivePower() * objectList.get(i).getKo();
            total_line4 += objectList.get(i).getCos();
        }
        //Total apparent power and average cos/tan
        double total_apparent = Math.sqrt(Math.pow(total_line2, 2) + Math.pow(total_line3, 2));
        // The combined cos is summed active over combined apparent power; with 30 active and 40
        // reactive, apparent is sqrt(900+1600)=50 and cos is 0.6.
        double av_cos = total_line2 / total_apparent;
        // The tangent is computed from cos; in the same example sqrt(1-0.36)/0.6 = 0.8/0.6 ≈ 1.33,
        // which equals reactive over active power.
        double av_tan = Math.sqrt(1 - Math.pow(av_cos, 2)) / av_cos;
        //Create row
        return new GroupItem(0, getResources().getString(R.string.group_total), "", total_line1,
                total_line2 / total_line1, av_cos, av_tan, total_line2,
                total_line3, total_apparent, 0, 0, 0,
                1, 1.0, 0);
    }

    /**
     * Returns one HTML table row for a calculated object, or null for any other item. An empty
     * obj_num marks the total row, which gets highlighted cells and, when ko is enabled and set, a
     * second row with ko-adjusted totals.
     */
    private String buildRow(GroupItem object, String obj_num) { //Create row
        String htmlStringTable = null;
        // Rows that are groups or that are not yet calculated yield null, and the callers leave
        // them out.
        if (object.getIsObject() == 0 && object.getIsError() == 1) {
            String color, average;

            // On the total row the cos and active-power cells are highlighted, and its ko column
            // shows 1 because the per-object ko values are already in its sums.
            if ("".equals(obj_num)) { //If is total row
                color = "<td style = 'color:black; background-color: #ffffbb;'>"; //Highlight cos and active power cells
                average = "1"; //We can omit ks, as it is already counted
            } else { //Plain cells for object rows
                color = "<td>";
                // Object rows show their own ko with two decimals.
                average = NumberFormatter.formatValue(object.getKo(), 2);
            }

            String title = object.getObjectName();
            String full_power = NumberFormatter.formatValue(object.getPower(), 2);
            // Shows the ks value both as a number and as a percent; 0.75 prints as 0.75 (75%).
            String demand = NumberFormatter.formatValue(object.getKs(), 2) + " ("
                    + NumberFormatter.formatValue(object.getKs() * 100, 0) + "%)";
            String cos = NumberFormatter.formatValue(object.getCos(), 2);
            String tan = NumberFormatter.formatValue(object.getTg(), 2);
            // Active, reactive and apparent power are shown after multiplying by the object's ko.
            // The opening cell tag is part of atv, so the cell is highlighted on the total row.
            String atv = color + NumberFormatter.formatValue(object.getActivePower() * object.getKo(), 2);
            String rv = NumberFormatter.formatValue(object.getReactivePower() * object.getKo(), 2);
            String s = NumberFormatter.formatValue(object.getApparentPower() * object.getKo(), 2);
            String simpleRow = "<tr>" + "<td>" + obj_num + "</td>"
                    + "<td>" + title + "</td>" + "<td>" + full_power + "</td>"
                    + "<td>" + demand + "</td>" + "<td>" + average + "</td>" + color
                    + cos + "</td>"
                    + "<td>" + tan + "</td>" + atv + "</td>" + "<td>" + rv
                    + "</td>" + "<td>" + s + "</td>" + "</tr>";

            // Remains empty unless the extra ko row applies, so a plain row gets only a trailing
            // space.
            String newRow = "";
            // The ko row appears only on the total row, only with ko enabled and only when
            // isEmptyValue does not reject the text. With total active 50 and ko 0.8 it shows 40.
            if (koEnabled)
                if ("".equals(obj_num) && !isEmptyValue(koEdit.getText().toString())) { //If is total row, and ks is applied
                    // The first seven columns are merged into one label cell; the three power
                    // cells then line up under the active, reactive and apparent columns.
                    double newKs = Double.parseDouble(koEdit.getText().toString());
                    newRow = "<tr>"
                            + "<td colspan = 7>" + getResources().getString(R.string.group_total_ks) + "("
                            + koEdit.getText().toString() + ")" + "</td>"
                            + "<td style = 'color:black; background-color: #ffff88;'>"
                            + NumberFormatter.formatValue(object.getActivePower() * newKs, 2) + "</td>"
                            + "<td>" + NumberFormatter.formatValue(object.getReactivePower() * newKs, 2) + "</td>"
                            + "<td>" + NumberFormatter.formatValue(object.getApparentPower() * newKs, 2) + "</td>"
                            + "</tr>";
                }

            // The optional ko row is appended right after the total row, so it appears directly
            // under it.
            htmlStringTable = simpleRow + " " + newRow;
        }
        return htmlStringTable;
    }

    /**
     * Returns the report's document head, the styles from loadReportText, the title heading and
     * the opening table with its column titles. The view must exist, because its layout direction
     * decides the RTL marker.
     */
    public String getHtmlHeader() {
        //String for html doc
        String objectText = getResources().getString(R.string.group_object);
        String powerText = getResources().getString(R.string.group_install_power);
        String demandText = getResources().getString(R.string.group_demand_l);
        String koText = getResources().getString(R.string.group_ko);
        String activeText = getResources().getString(R.string.group_active_l);
        String reactiveText = getResources().getString(R.string.group_reactive_l);
        String apparentText = getResources().getString(R.string.group_apparent_l);

        String ns_style = loadReportText(); //Get styles
        // In a right-to-left layout an extra dir='rtl' tag is written before the html tag, so the
        // table reads from the right.
        boolean isRTL = (ViewCompat.getLayoutDirection(getView()) == ViewCompat.LAYOUT_DIRECTION_RTL);
        String rtl = (isRTL) ? "<HTML dir='rtl'>" : "";

        return "<!doctype html>"
                + rtl + "<html class='no-js' lang='ru'>"
                + "<head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "<title>" + objectTitle + "</title><style>" + ns_style + "</style></head>"
                + "<body><h5  align='center'>" + objectTitle + "</h5>"
                //Table tag and main row
                + "<table style='width:100%'><tr><th>№</th><th>" + objectText + "</th><th>"
                + powerText + "</th><th>" + demandText + "</th><th>"
                + koText + "</th> <th>cos " + "\u03c6" + "</th> <th>tg " + "\u03c6" + "</th><th>" + activeText
                + "</th> <th>" + reactiveText + "</th> <th>" + apparentText + "</th></tr>";
        //All data is calculated/inserted within buildRow
    }

    /**
     * Treats "", "0", "." and "0." as no value, so ko is then ignored and 1.0 is used in the
     * calculation. Text such as "0.0" is not caught.
     */
    public boolean isEmptyValue(String input) {
        return input.length() == 0 || input.equals("0") || input.equals(".") || input.equals("0.");
    }

    /**
     * Restores the saved title and ko state, then redraws the list, which can override both.
     */
    @Override
    public void onResume() {
        super.onResume();
        objectTitle = prefs31.getString("obj_title", getResources().getString(R.string.group_title));
        // The stored state is inverted here because the click below inverts it again: a stored
        // true becomes false and is then clicked back to true, with koEdit enabled and the checked
        // image shown.
        koEnabled = !prefs31.getBoolean("chbox", false);
        koEdit.setText(prefs31.getString("obj_ko", "1"));
        // performClick runs the checkbox handler, so the image and koEdit's enabled state match
        // the restored flag.
        koCheckView.performClick(); //Toggle back to the saved ks state
        if (!twoPane)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(objectTitle);
        // Runs after the ko state is restored, because with fewer than two calculated objects it
        // forces ko off again.
        refreshObjects();
        if (objects.isEmpty()) { //If no obj after refresh
            objectTitle = getResources().getString(R.string.group_title);
        }
        // koEdit takes input through the fragment's own keyboard, so the system keyboard is kept
        // hidden on this screen.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Looks up every view, wires the buttons and reads the pane mode and the preferences. This
     * must finish before onResume calls refreshObjects, which uses these views.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A resource flag tells whether the calculation pane is in this activity; twoPane stays
        // false otherwise.
        if (getResources().getBoolean(R.bool.has_three_panes)) { //Both fragments on one activity
            twoPane = true;
        }

        // The action bar's current title is only the starting value; onResume replaces it with the
        // saved one.
        objectTitle = ((AppCompatActivity) getActivity()).getSupportActionBar().getTitle().toString();
        prefs31 = getActivity().getSharedPreferences(getString(R.string.group_save_name), Context.MODE_PRIVATE);

        objectsLayout = (LinearLayout) getView().findViewById(R.id.objectsLayout);
        final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.objects_scroll);

        ImageView addView = (ImageView) getView().findViewById(R.id.objects_add_new);
        addView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each new object gets the default name, and the list scrolls down so that the new
                // last row is visible.
                addObject(getResources().getString(R.string.group_new_object));
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        ImageButton saveButton = (ImageButton) getView().findViewById(R.id.objects_save);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveObjects();
            }
        });

        // Hidden until refreshObjects finds at least one calculated object.
        calculateButton = (ImageButton) getView().findViewById(R.id.calculate_view);
        calculateButton.setVisibility(View.INVISIBLE);
        calculateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popupMenu1 = new PopupMenu(getActivity(), v);
                popupMenu1.getMenuInflater().inflate(R.menu.popup, popupMenu1.getMenu());
                popupMenu1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        Fragment fragment = null;
                        int category = 4;
                        // The total uses the displayed list, not a fresh database read, and the
                        // chosen calculator receives its active power and cos.
                        totalRow = calculateTotal(objects);

                        switch (id) {
                            case R.id.calc_pue:
                                category = 4;
                                fragment = new PueSectionFragment();
                                break;
                            case R.id.calc_nec:
                                category = 5;
                                fragment = new NecSizeFragment();
                                break;
                            case R.id.calc_cec:
                                category = 6;
                                fragment = new CsaSectionFragment();
                                break;
                            case R.id.calc_iec:
                                category = 7;
                                fragment = new IecFragment();
                                break;
                        }
                        // The chosen menu item sets both the calculator fragment and the catIndex;
                        // the default of 4 is used when no case matches.
                        double load_power = totalRow.getActivePower(); //Total active power

                        // With ko enabled, the total active power is scaled by it; an empty or
                        // zero entry counts as 1.0, so 50 with ko 0.9 gives 45.
                        if (koEnabled) { //Apply ks if enabled
                            double ko = (!isEmptyValue(koEdit.getText().toString())) ?
                                    Double.parseDouble(koEdit.getText().toString()) : 1.0;
                            load_power *= ko;
                        }

                        // Calculator input is passed under isGroups, group_power, group_cos and
                        // groups_result, the last holding the HTML results table.
                        if (twoPane && (fragment != null)) { //If large screen and one activity
                            //Send params to fragment for calc from groups
                            Bundle params = new Bundle();
                            params.putBoolean("isGroups", true);
                            params.putDouble("group_power", load_power);
                            params.putDouble("group_cos", totalRow.getCos());
                            params.putString("groups_result", buildTable());
                            fragment.setArguments(params);
                            //Replace fragment
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.calculation_fragment, fragment);
                            transaction.addToBackStack(null);
                            transaction.commit();

                        } else { //If some activity on small screen
                            Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                            intent.putExtra("catIndex", category);
                            intent.putExtra("calcIndex", 1);
                            intent.putExtra("isGroups", true);
                            intent.putExtra("group_power", load_power);
                            intent.putExtra("group_cos", totalRow.getCos());
                            intent.putExtra("groups_result", buildTable());
                            startActivity(intent);
                        }
                        return true;
                    }
                });
                popupMenu1.show();
            }
        });

        ImageButton openButton = (ImageButton) getView().findViewById(R.id.objects_open);
        openButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The load screen is told to rewrite when objects already exist.
                openLoad(!objects.isEmpty());  //If objects are already exists
            }
        });

        ImageButton clearButton = (ImageButton) getView().findViewById(R.id.objects_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing an empty list only shows a message.
                if (objects.isEmpty()) {
                    showToast(getResources().getString(R.string.cost_error_save));
                } else {
                    showClearDialog();
                }
            }
        });

        viewButton = (ImageButton) getView().findViewById(R.id.objects_view);
        viewButton.setVisibility(View.INVISIBLE);
        viewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The report goes to CommentFragment or MainCalcActivity under datacalc, tagged
                // with app "demand".
                if (objects.isEmpty()) {
                    showToast(getResources().getString(R.string.cost_error_save));
                } else if (twoPane) { //If large screen and one activity
                    CommentFragment fragment1 = new CommentFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("datacalc", buildReport());
                    arguments.putString("app", "demand");
                    fragment1.setArguments(arguments);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, fragment1);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else { //If some activity on small screen
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", "demand");
                    startActivity(intent);
                }
            }
        });

        // Clicking toggles the ko checkbox. The image and koEdit's enabled state change before the
        // flag flips, so each branch reads the old state.
        koCheckView = (ImageView) getView().findViewById(R.id.is_ko_check);
        // consumeTouchListener comes from the base fragment and is set before the click listener.
        koCheckView.setOnTouchListener(consumeTouchListener);
        koCheckView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (koEnabled) {
                    koEdit.setEnabled(false);
                    koCheckView.setImageResource(R.drawable.btn_check_off);
                } else {
                    koCheckView.setImageResource(R.drawable.btn_check_on);
                    koEdit.setEnabled(true);
                }
                // The flag is flipped last; code that wants a given state sets its opposite and
                // calls performClick.
                koEnabled = !koEnabled;
            }
        });

        // The ko field takes input only from the base fragment's keyboard listeners, and its text
        // changes are checked by this fragment's TextWatcher methods.
        koEdit = (ElMyEdit) getView().findViewById(R.id.object_et_ko);
        // Input type 0 stops the system keyboard from opening for this field.
        koEdit.setInputType(0);
        koEdit.setOnTouchListener(keyTouchListener);
        koEdit.setOnFocusChangeListener(focusListener);
        koEdit.addTextChangedListener(this);
        // DecimalInputFilter2 filters the characters as they are typed; the upper limit of 1 is
        // enforced separately in onTextChanged.
        koEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        koLayout = (LinearLayout) getView().findViewById(R.id.ll_ko);
    }

    /**
     * Saves the text before a user edit, so onTextChanged can put it back if the edit goes above
     * 1.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only edits the user makes in the focused, enabled field are tracked; setText from
        // onResume is not.
        if (koEdit != null && koEdit.isEnabled() && koEdit.isFocused()) {
            koPrevious = koEdit.getText().toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Rejects any ko above 1 by restoring the previous text; for example typing 5 after "1."
        // gives "1.5", and the field goes back to "1.".
        if (koEdit != null && koEdit.isEnabled() && koEdit.isFocused()) {
            // isEmptyValue is checked first, so "." never reaches parseFloat.
            if (!(isEmptyValue(koEdit.getText().toString())) &&
                    Float.parseFloat(koEdit.getText().toString()) > 1.0) { //If ks > 1
                // This setText runs the watcher again, but the restored value is at most 1, so it
                // is accepted and the loop ends.
                koEdit.setText(koPrevious); //Set old number
                koEdit.setSelection(koEdit.getText().length());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Saves the title, the ko text and the checkbox flag so that onResume can restore them.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs31.edit();
        editor.putString("obj_title", objectTitle);
        editor.putString("obj_ko", koEdit.getText().toString());
        editor.putBoolean("chbox", koEnabled);
        // apply writes in the background and does not block the pause.
        editor.apply(); //Save edit text values
    }

    /**
     * Closes the database and removes any open dialog while the screen is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The other methods check isOpen before use, so closing here is undone on the next access.
        if (groupStore != null)
            groupStore.close();

        // Dialogs left open would still refer to this fragment's activity after it stops.
        if (clearDialog != null && clearDialog.isShowing()) {
            clearDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.dismiss();
        }
    }
}
