/*
 * Shows the stored list of electrical consumers, takes a price per unit and a currency unit, and
 * displays the total as that price times the figure CostReport.totalCost returns for the list.
 * Items live in CostDatabase, and every change (add, delete, clear) reloads the list through
 * reloadList, which rebuilds the rows and recomputes the sum. Lifecycle state (price text, unit
 * position, title) is written to the prefs27 preferences in onPause and read back in onStart. A
 * popup menu offers save to file, open saved files, an HTML report and clear. Each of these, and
 * editing an item, either replaces the calculation pane on three-pane layouts or starts
 * MainCalcActivity with a category index.
 */
package buba.electric.mobileelectrician.cost;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import buba.electric.mobileelectrician.general.MyApplication;

public class CostFragment extends ElectricKeyboardFragment implements TextWatcher {



    /**
     * Opened lazily: every method that touches it first reopens it if it is null or closed,
     * because onStop closes it.
     */
    private CostDatabase costStore = null;
    /**
     * Last price that parsed successfully in updateSum; it is passed to the item edit screen, so
     * it can lag behind the text field when that text does not parse.
     */
    private double amount = 0;
    /**
     * Items in newest-first order; row tags and the indexes parsed by the click listeners refer to
     * positions in this list.
     */
    private ArrayList<CostItem> items;
    private ElMyEdit manyEdit;
    private ElMySpinner edSpinner;
    /**
     * Holds the cost screen state: price text, unit position, titles, and the cost_save and
     * rewrite flags.
     */
    private SharedPreferences prefs27;
    private LayoutInflater inflater;
    private LinearLayout itemsLayout;
    /**
     * Set in onActivityCreated from a resource flag; it decides between replacing the calculation
     * pane and starting a new activity, and whether the action bar title is touched.
     */
    private boolean threePanes = false;
    private PopupWindow popupMenu;
    private View menuView;
    private Dialog saveDialog = null;
    private Dialog clearDialog = null;
    /**
     * Unit names indexed by the spinner position, so this array and the spinner's cost_cost array
     * must list units in the same order.
     */
    private String[] edNames;
    /**
     * Name shown in the action bar and used as the default file name and report title.
     */
    private String title = "";
    private TextView sumText;
    private Dialog messageDialog=null;
    private EditText fileNameEdit;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.cost_start;
        // Loaded before any view exists, because updateSum and the menu actions index it with the
        // spinner position.
        edNames = getResources().getStringArray(R.array.ed_cost_cost);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs27 = getActivity().getSharedPreferences(getString(R.string.cost_save_name),
                Context.MODE_PRIVATE);

        // A retained instance may still hold an open store, so a new one is created only when
        // there is none or it was closed.
        if (costStore == null || !costStore.isOpen()) {
            costStore = new CostDatabase(getActivity());
        }
        // The flag lives in the default preferences, so the default consumers are inserted once
        // per install rather than on every creation.
        final boolean baseState = prefs.getBoolean("BASE_STATE_COST_KEY", false);
        if (!baseState) {
            addDefaultItems();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("BASE_STATE_COST_KEY", true);
            ed.apply();
        }

    }

    /**
     * The && binds tighter than the ||, so an item is incomplete when load, count, work or days is
     * non-positive, or when its load position is 2 or 3 and cos or voltage is non-positive.
     * Example: all four fields set and position 2 with cos "0." gives true; the same item at
     * position 1 gives false.
     */
    public boolean isItemEmpty(CostItem item) {
        boolean empty=false;
        if (isNonPositive(item.getLoad())
                || isNonPositive(item.getCount())
                || isNonPositive(item.getWork())
                || isNonPositive(item.getDays())
                ||(item.getPosLoad()==2 || item.getPosLoad()==3)
                &&(isNonPositive(item.getCos())
                || isNonPositive(item.getVoltage()))
                ) empty=true;
        return empty;
    }
    @Override
    public boolean isNonPositive(String text) {
        // Treats only the exact texts "", "0", "." and "0." as non-positive; "0.0" or "00" return
        // false, and the method does not parse the text.
        return (text.length() == 0 || text.equals("0") ||  text.equals(".") || text.equals("0."));
    }
    private void reloadList(final boolean setMainEdit) {
        // Reopens the store here because this method also runs from onStart, after onStop has
        // closed it.
        if (costStore == null || !costStore.isOpen()) costStore = new CostDatabase(getActivity());
        items = costStore.getAllNewestFirst();
        // Marks in the preferences that data exists, so a later open of a saved file knows it
        // would overwrite the current list.
        if(items.size()>0){
            final SharedPreferences.Editor ed = prefs27.edit();
            ed.putBoolean("rewrite", true);
            ed.apply();
        }
        // With true, the price and unit are taken from the newest item, the one at index 0;
        // onStart asks for this only on its cost_save path.
        if (setMainEdit) {
            manyEdit.setText(items.get(0).getCost());
            edSpinner.setSelection(items.get(0).getPosEd());
        }
        // Rows are rebuilt from scratch each time, so the tags always match the current positions
        // in items.
        itemsLayout.removeAllViews();
        for (int n = 0; n < items.size(); n++) {
            View load = inflater.inflate(R.layout.cost_load, null);
            Button btnLoad = (Button) load.findViewById(R.id.cost_name);
            btnLoad.setText(items.get(n).getName());
            // Incomplete items get their name drawn in the accent colour so the user can see which
            // ones still need data.
            if(isItemEmpty(items.get(n)))btnLoad.setTextColor(ContextCompat.getColor(getActivity(),R.color.accent));
            // The tag is "edit" followed by the index, for example "edit3"; itemClickListener
            // strips the four-letter prefix to get 3 back.
            btnLoad.setTag("edit".concat(String.valueOf(n)));
            btnLoad.setOnClickListener(itemClickListener);
            ImageView btnDelete = (ImageView) load.findViewById(R.id.cost_delete);
            btnDelete.setTag("delete".concat(String.valueOf(n)));
            btnDelete.setOnClickListener(deleteClickListener);
            // An Integer index on the row itself, compared by deleteClickListener to find the row
            // being deleted.
            load.setTag(n);
            itemsLayout.addView(load);
        }
        updateSum();
    }

    private void addDefaultItems() {
        // The names and power arrays are read in parallel, so the power array needs at least as
        // many entries as the names array.
        String[] names=getResources().getStringArray(R.array.select_consumer);
        String[] power=getResources().getStringArray(R.array.select_consumer_power);
        for(int i=0;i<names.length;i++){
            // The loop index goes in as the first constructor argument, and "1" fills the same
            // slot that addNewItem also sets to "1".
            CostItem item=new CostItem(i,names[i], power[i],"","","1","","",0,0,0,"",0);
            costStore.insert(item);
        }
    }

    private void addNewItem(){
        if (costStore == null || !costStore.isOpen()) {
            costStore = new CostDatabase(getActivity());
        }
        // A new item gets the unknown-name string, the same "1" default as the seeded items, and
        // the current unit spinner position as its last argument.
        costStore.insert(new CostItem(0,
                getActivity().getResources().
                        getString(R.string.cost_unknown_name),
                        "","","","1","","",0,0,0,"",
                edSpinner.getSelectedItemPosition()));
        // false keeps the price field as the user typed it; because the list is newest first, the
        // new item appears at the top.
        reloadList(false);
    }
    private void updateSum() {
        // When the price does not parse, the method returns early and the previous sum text is
        // left unchanged.
        try {
            amount = Double.parseDouble(manyEdit.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // Example: price 0.15 and a total of 200 from CostReport give 30, shown as the sum in the
        // selected unit, then " - ", then 200 with the kW label, both formatted with 2 passed as
        // the digit count.
        final double kW=CostReport.totalCost(items);
        double sum=amount*kW;
        final String sumStr = NumberFormatter.formatValue(sum, 2).concat(" " + edNames[edSpinner.getSelectedItemPosition()]) +
                " - " + NumberFormatter.formatValue(kW, 2) + " " + getResources().getString(R.string.cost_kW_name);
        sumText.setText(sumStr);

    }

    private void confirmClear() {
        // Kept in a field so onStop can dismiss it if the fragment stops while it is showing.
        clearDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.cost_appliance_clear))
                .setMessage(getResources().getString(R.string.cost_clear) + " " + title + " ?")
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing runs only on the positive button; the negative button just
                        // closes the dialog.
                        clearItems();
                        dialog.dismiss();
                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                }).create();
        clearDialog.show();
    }

    private void clearItems() {
        if (costStore == null || !costStore.isOpen()) {
            costStore = new CostDatabase(getActivity());
        }
        // Removes every item, then resets the title and empties the price, so the screen goes back
        // to an unnamed, empty calculation.
        costStore.deleteAll();
        title = getResources().getString(R.string.cost_unknown_name);
        // On three-pane layouts the action bar title is left alone and only the title field
        // changes.
        if (!threePanes)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        manyEdit.setText("");
        reloadList(false);
    }


    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Button btn = (Button) v;
            // substring(4) drops the "edit" prefix set in reloadList, leaving the list index.
            final String tag = String.valueOf(btn.getTag()).substring(4);
            final int index = Integer.parseInt(tag);
            // Closes the custom keyboard first so it does not stay open over the edit screen.
            if (keyContent.getVisibility() == View.VISIBLE)
                hideKeyboard();
            focusInputByTag(index);
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final ImageButton btn = (ImageButton) v;
            // substring(6) drops the "delete" prefix, leaving the list index.
            final String tag = String.valueOf(btn.getTag()).substring(6);
            final int delIndex = Integer.parseInt(tag);
            // The delete runs only if a row with that Integer tag is still attached; the item's
            // database id, not its list index, picks the record to remove.
            for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                LinearLayout load = (LinearLayout) itemsLayout.getChildAt(i);
                if (load.getTag().equals(delIndex)) {
                    costStore.deleteById(items.get(delIndex).getId());
                    break;
                }
            }
            // Reloads even when nothing matched, so the rows and the sum are rebuilt from the
            // database.
            reloadList(false);
        }
    };


    /**
     * Returns true only when the saved-files folder holds at least one file; the menu dismisses
     * the popup only in that case.
     */
    private boolean openSaved() {
        boolean isDataExist = false;
        if (hasSavedFiles()) {


            // Tells the list screen whether items already exist, so opening a file would replace
            // them.
            boolean rewriteData = items.size() > 0;
            isDataExist = true;

            // The list screen replaces the calculation pane without a back-stack entry; on
            // single-pane layouts a new MainCalcActivity is started with category 44.
            if (threePanes) {
                final CostListFragment  new_fragment = new CostListFragment();
                final Bundle bundle = new Bundle();
                bundle.putBoolean("rewrite", rewriteData);
                new_fragment.setArguments(bundle);
                final FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.calculation_fragment, new_fragment);
                transaction.commit();
            } else {
                final Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                intent.putExtra("catIndex", 44);
                intent.putExtra("rewrite", rewriteData);
                startActivity(intent);
            }
        }
        return isDataExist;
    }


    private boolean hasSavedFiles() {
        // Saved files are looked for in MobileElectrician/Cost under the application's data root.
        File sdPath = MyApplication.getDataRoot();
        sdPath = new File(sdPath.getAbsolutePath() + "/MobileElectrician/Cost");
        final ArrayList<String> arrList = new ArrayList<>();
        boolean hasFiles = false;
        // If storage is unavailable, checkStorage has already shown its own dialog, so no toast
        // follows and the result is false.
        boolean sdAccess = checkStorage();

        if (sdAccess) {
            if (sdPath.isDirectory()) {
                final File[] files = sdPath.listFiles();
                for (File file : files) {
                    // Only regular files count; subfolders in the directory are ignored.
                    if (file.isFile()) {
                        arrList.add(file.getName());
                    }
                }
                if (arrList.isEmpty()) {
                    showToast(R.string.hand_other_nodata);
                } else {
                    hasFiles = true;
                }
            } else {
                showToast(R.string.hand_other_nodata);
            }
        }
        return hasFiles;
    }

    private void showSaveDialog() {
        @SuppressLint("InflateParams")
        final View view = (LayoutInflater.from(getActivity()))
                .inflate(R.layout.filename_save, null);
        //filename input field
        fileNameEdit = (EditText) view.findViewById(R.id.dlg_edt_fname);
        //set default file name
        fileNameEdit.setText(title);
        //select all text in EditText
        fileNameEdit.setSelection(0, fileNameEdit.getText().length());
        // Added after setText(title), so setting the default name does not fire this listener; it
        // disables the save button whenever the name is empty.
        fileNameEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if (!"".equals(str)) {
                    ((AlertDialog) saveDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((AlertDialog) saveDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        saveDialog = new AlertDialog.Builder(getActivity()).setView(view)
                .setTitle(getResources().getString(R.string.dlg_title))
                .setMessage(R.string.dlg_name)
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (checkStorage()) {
                            // Characters not allowed in file names are removed before the writer
                            // sees the name.
                            String fn = sanitizeFileName(fileNameEdit.getText().toString());
                            CostFileWriter cfw = new CostFileWriter(getActivity());
                            // The file stores the price text and unit position together with the
                            // name passed in.
                            cfw.save(fn, manyEdit.getText().toString(),edSpinner.getSelectedItemPosition());
                            // The screen title takes the file name only after the writer reports
                            // success.
                            if (cfw.isSaved()) {
                                title = fn;
                                if (!threePanes)
                                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                                            .setTitle(title);
                            }
                        }
                    }

                }).setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        saveDialog.show();
        // Forces the soft keyboard up so the name can be typed at once.
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    //check for the ability to write and available storage, display error if any
    private boolean checkStorage() {
        // Both the write permission and a mounted external storage state are required; failing
        // either shows the error dialog and returns false.
        final boolean haveAccess = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasStorage = true;
        if (!haveAccess
                || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showMessage(getResources().getString(R.string.con_sd_error));
            hasStorage = false;
        }
        return hasStorage;
    }


    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Save, clear and view need at least one item; each closes the popup only after its
            // action starts, so after an error toast the menu stays open.
            int id = v.getId();
            switch (id) {
                case R.id.cost_menu_save: {
                    if (items.isEmpty()) {
                        showToast(R.string.cost_error_save);
                    } else {
                        if (checkStorage()) {
                            // Any earlier save dialog is closed first, so only one stays on
                            // screen.
                            if (saveDialog != null) {
                                saveDialog.cancel();
                                saveDialog.dismiss();
                            }
                            showSaveDialog();
                            popupMenu.dismiss();
                        }
                    }
                    return;
                }
                case R.id.cost_menu_open: {
                    // Storage is checked first, and openSaved runs only when that check passes.
                    if (checkStorage()&&openSaved()) {
                            popupMenu.dismiss();
                    }
                    return;
                }
                case R.id.cost_menu_clear: {
                    if (items.isEmpty()) {
                        showToast(R.string.cost_error_save);
                    } else {
                        confirmClear();
                        popupMenu.dismiss();
                    }
                    return;
                }
                case R.id.cost_menu_view: {
                    if (items.isEmpty()) {
                        showToast(R.string.cost_error_save);
                    } else {
                        String RTL_HEADER_HTML = "";
                        // Direction value 1 is the right-to-left layout direction, so the report
                        // gets an rtl HTML root element; otherwise the header stays empty.
                        if (ViewCompat.getLayoutDirection(getView()) == 1) {
                            RTL_HEADER_HTML = "<HTML dir='rtl'>";
                        }
                        // The report gets the price text as typed, the title, the header and the
                        // name of the selected unit.
                        String report= CostReport.buildReport(
                                getActivity(), manyEdit.getText().toString(),
                                title,RTL_HEADER_HTML, edNames[edSpinner.getSelectedItemPosition()]);
                        openReport(report);
                        popupMenu.dismiss();
                    }
                    return;
                }

            }
        }
    };


    private void openReport(String data) {
        // On three-pane layouts the report replaces the calculation pane; on other layouts
        // MainCalcActivity is started with category 41 and the same three values as extras.
        if (threePanes) {
            CommentFragment new_fragment;
            new_fragment = new CommentFragment();
            final Bundle bundle = new Bundle();
            bundle.putString("datacalc", data);
            bundle.putString("app", "cost_report");
            bundle.putString("file_name", title);
            new_fragment.setArguments(bundle);
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Show the report in the calculation pane and keep the previous
            // fragment on the back stack so the user can navigate back
            transaction.replace(R.id.calculation_fragment, new_fragment);
            transaction.addToBackStack(null);
            // Commit the transaction
            transaction.commit();
        } else {
            final Intent intent = new Intent(getActivity(), MainCalcActivity.class);
            intent.putExtra("catIndex", 41);
            intent.putExtra("datacalc", data);
            intent.putExtra("app", "cost_report");
            intent.putExtra("file_name", title);
            startActivity(intent);
        }
    }

    private String sanitizeFileName(String filenameInput) {
        // Removes backslash, slash, colon, asterisk, angle brackets, double quote, question mark,
        // bar and the NUL character. Example: "a/b:c?" becomes "abc". A name of only such
        // characters becomes an empty string.
        String BAD_CHARACTERS = "\\/:*<>\"?|\0";
        int last_char = filenameInput.length();
        char[] temp = new char[last_char];
        filenameInput.getChars(0, last_char, temp, 0);

        StringBuilder cleanname = new StringBuilder();
        for (int i = 0; i < temp.length; i++) {
            if (BAD_CHARACTERS.indexOf(temp[i], 0) < 0) {
                cleanname.append(temp[i]);
            }
        }
        return cleanname.toString();
    }

    /**
     * Opens the edit screen for the item at list position pos, passing its database id, the last
     * parsed price and the selected unit name.
     */
    private void focusInputByTag(int pos) {
        // Unlike openReport, this replacement adds no back-stack entry.
        if (threePanes) {
            CostEditFragment new_fragment;
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            new_fragment = new CostEditFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("Id", items.get(pos).getId());
            bundle.putDouble("Many", amount);
            bundle.putString("ed_cost", edNames[edSpinner.getSelectedItemPosition()]);
            new_fragment.setArguments(bundle);
            transaction.replace(R.id.calculation_fragment, new_fragment);
            transaction.commit();
        } else {
            Intent intent = new Intent(getActivity(), MainCalcActivity.class);
            intent.putExtra("catIndex", 45);
            intent.putExtra("Id", items.get(pos).getId());
            intent.putExtra("Many", amount);
            intent.putExtra("ed_cost",edNames[edSpinner.getSelectedItemPosition()]);
            startActivity(intent);
        }
    }
    private void showMessage(String message) {
        // Stored in a field so onStop can dismiss it.
        messageDialog=new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        messageDialog.show();
    }
    @Override
    public void onStart() {
        super.onStart();
        // cost_save false is the usual restore: title, price and unit come from the values written
        // in onPause.
        if (!prefs27.getBoolean("cost_save", false)) {
            title = prefs27.getString("m_title", getResources().
                    getString(R.string.cost_unknown_name));
            if (!threePanes) {
                ((AppCompatActivity) getActivity()).getSupportActionBar()
                        .setTitle(title);
            }

            manyEdit.setText(prefs27.getString("many_cost", ""));
            edSpinner.setSelection(prefs27.getInt("ed_cost", 0));
            reloadList(false);
        } else {
            // When cost_save is set, the price and unit come from the newest item, and the title
            // from cost_title, falling back to m_title when that is empty.
            reloadList(true);
            title = prefs27.getString("cost_title", getResources().
                    getString(R.string.cost_unknown_name)
            );
            if(title.length()==0){
                title = prefs27.getString("m_title", getResources().
                        getString(R.string.cost_unknown_name)
                );
            }
            if (!threePanes) {
                ((AppCompatActivity) getActivity()).getSupportActionBar()
                        .setTitle(title);
            }
            // The flag is cleared after use, so the next start takes the usual restore path again.
            SharedPreferences.Editor ed = prefs27.edit();
            ed.putBoolean("cost_save", false);
            ed.apply();
        }
        // Focus and cursor go to the end of the price; the system keyboard is kept hidden because
        // input goes through the custom keyboard.
        manyEdit.requestFocus();
        manyEdit.setSelection(manyEdit.getText().length());
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The resource value is chosen by configuration, so the same fragment adapts to single-
        // and three-pane layouts.
        if (getResources().getBoolean(R.bool.has_three_panes))
            threePanes = true;
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemsLayout = (LinearLayout) getView().findViewById(R.id.cost_data_load);
        // Inflated once and reused as the content view of each new popup menu.
        menuView = inflater.inflate(R.layout.cost_menu, null, false);
        final ScrollView scrollView=(ScrollView)getView().findViewById(R.id.cost_start_scroll);
        ImageView addNew = (ImageView) getView().findViewById(R.id.cost_add_new);
        addNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewItem();
                // New items are listed first, so scrolling to the top brings the added row into
                // view.
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        sumText = (TextView) getView().findViewById(R.id.cost_sum);
        manyEdit = (ElMyEdit) getView().findViewById(R.id.cost_many);
        // TYPE_NULL stops the system keyboard; keyTouchListener and focusListener from the parent
        // class drive the custom keyboard instead.
        manyEdit.setInputType(InputType.TYPE_NULL);
        manyEdit.setOnTouchListener(keyTouchListener);
        manyEdit.setOnFocusChangeListener(focusListener);
        // The fragment itself is the watcher, so typing a price runs onTextChanged below.
        manyEdit.addTextChangedListener(this);
        manyEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        //set popup menu
        ImageButton menuButton = (ImageButton) getView().findViewById(R.id.cost_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getClipboardText();
            }
        });

        // The spinner shows the cost_cost strings, while sums and reports use edNames at the same
        // position.
        edSpinner = (ElMySpinner) getView().
                findViewById(R.id.cost_ed_cost);
        final ArrayList<String> editValues = new ArrayList<>(
                Arrays.asList(getResources().getStringArray(R.array.cost_cost)));
        final ArrayAdapter<String> adapter2 = new StringArrayAdapter(getActivity(), editValues);
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edSpinner.setAdapter(adapter2);
        edSpinner.setSelection(0);
        edSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the unit recomputes the sum so the displayed unit name follows the
                // selection.
                updateSum();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        edSpinner.setOnTouchListener(consumeTouchListener);

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Changes made while the field has no focus are ignored; a non-positive price blanks the
        // sum instead of showing zero.
        if (manyEdit.isFocused()) {
            if(!isNonPositive(manyEdit.getText().toString()))updateSum();
            else sumText.setText("");
        }
    }


    @Override
    public void beforeTextChanged(final CharSequence s,
                                  final int start, final int count,
                                  final int after) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    //show the popup menu with the save, open, view and clear actions
    public void getClipboardText() {
        // Any popup already showing is closed before a new one is built.
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
        popupMenu = new PopupWindow(getActivity());
        popupMenu.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        popupMenu.setTouchable(true);
        popupMenu.setFocusable(true);
        popupMenu.setOutsideTouchable(true);
        // Touches outside the popup close it and are consumed.
        popupMenu.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupMenu.dismiss();
                    return true;
                }
                return false;
            }
        });

        // The popup takes the size of ctxLayout, so that view must already be laid out, and it is
        // anchored under the menu panel image.
        LinearLayout ctxLayout = (LinearLayout) getView().findViewById(R.id.ctxLayout);
        popupMenu.setWidth(ctxLayout.getWidth());
        popupMenu.setHeight(ctxLayout.getHeight());
        // This later call replaces the true set above before the popup is shown.
        popupMenu.setOutsideTouchable(false);
        popupMenu.setContentView(menuView);
        ImageButton save = (ImageButton) menuView.findViewById(R.id.cost_menu_save);
        save.setOnClickListener(menuClickListener);
        ImageButton open = (ImageButton) menuView.findViewById(R.id.cost_menu_open);
        open.setOnClickListener(menuClickListener);
        ImageButton view=(ImageButton)menuView.findViewById(R.id.cost_menu_view);
        view.setOnClickListener(menuClickListener);
        ImageButton clear=(ImageButton)menuView.findViewById(R.id.cost_menu_clear);
        clear.setOnClickListener(menuClickListener);
        ImageView menuPannelLeft = (ImageView) getView().findViewById(R.id.menu_panel);
        popupMenu.showAsDropDown(menuPannelLeft, 0, 0);
        // The custom keyboard is hidden so it does not cover the menu.
        if (keyContent.getVisibility() == View.VISIBLE)
            hideKeyboard();

    }

    @Override
    public void onPause() {
        super.onPause();
        // These three values are what onStart reads back on its usual path.
        SharedPreferences.Editor ed = prefs27.edit();
        ed.putString("many_cost", manyEdit.getText().toString());
        ed.putInt("ed_cost", edSpinner.getSelectedItemPosition());
        ed.putString("m_title", title);
        ed.apply();

    }

    @Override
    public void onStop() {
        super.onStop();
        if (costStore != null) {
            // The store is closed on every stop; the isOpen checks elsewhere reopen it on the next
            // use.
            costStore.close();
        }
        // Any popup or dialog still showing is dismissed, so none stays attached to the window
        // after the fragment stops.
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.dismiss();
        }
        if (clearDialog != null && clearDialog.isShowing()) {
            clearDialog.dismiss();
        }
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }


}
