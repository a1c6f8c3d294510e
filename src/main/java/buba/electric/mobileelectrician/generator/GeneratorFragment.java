/*
 * Runs a generator sizing screen. It keeps a list of consumers in a GeneratorDatabase, shows one
 * row per consumer, and turns the list plus a cos value and a reserve into a power total and an
 * apparent-power total in VA. refreshItems rebuilds the rows from the database and then calls
 * updateTotals; the cos and reserve fields call updateTotals again through this fragment's own
 * TextWatcher methods. The cos value, the reserve and the title are kept in the prefs29
 * preferences between onPause and onStart. A pop-up menu saves, opens, reports or clears the list,
 * and each action either replaces the calculation_fragment pane or starts MainCalcActivity,
 * depending on twoPane.
 */
package buba.electric.mobileelectrician.generator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.io.File;
import java.util.ArrayList;
import buba.electric.mobileelectrician.general.MyApplication;

// Fragment for the generator power calculator: list of consumers and the resulting totals.
public class GeneratorFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Database handle; several methods reopen it when it is null or closed, and onDestroy closes
     * it.
     */
    private GeneratorDatabase store = null;
    /**
     * Set in onActivityCreated from the has_three_panes resource; it decides whether editors and
     * reports open in a pane or through MainCalcActivity.
     */
    private boolean twoPane = false;
    private LayoutInflater inflater;
    /**
     * Stores the cos and reserve fields, the title, the "rewrite" flag and the gen_save/gen_title
     * hand-off that is read in onStart.
     */
    private SharedPreferences prefs29;
    private PopupWindow menuPopup;
    private Dialog clearDialog = null;
    private Dialog saveDialog = null;
    private Dialog errorDialog = null;
    private EditText fileNameEdit;
    private ElMyEdit cosEdit;
    private ElMyEdit reserveEdit;
    private LinearLayout itemContainer;
    /**
     * Rows in the order getAllDescending returns them; a row's position here is the number that
     * the row tags carry.
     */
    private ArrayList<GeneratorEntry> items;
    private TextView powerView;
    private TextView vaView;
    private TextView separatorView;
    private String title = "";
    private NumberFormatter formatter = new NumberFormatter();
    /**
     * Total load in kilowatts as formatted text, kept from the last updateTotals and passed to the
     * report.
     */
    private String kilowatts = "0";
    /**
     * Cos text captured in beforeTextChanged so onTextChanged can restore it when a value above 1
     * is typed.
     */
    private String lastCos;
    private View menuView;

    //  Initial setup of the generator calculator.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.generator_start;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs29 = getActivity().getSharedPreferences(getString(R.string.gen_save_name), Context.MODE_PRIVATE);
        // Opens the database before loadDefaultItems, which writes to it.
        if (store == null || !store.isOpen()) store = new GeneratorDatabase(getActivity());
        // The flag lives in the default preferences, so the default consumers are inserted once,
        // not on every onCreate.
        if (!prefs.getBoolean("BASE_STATE_GENERATOR_KEY", false))
        {
            loadDefaultItems();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BASE_STATE_GENERATOR_KEY", true);
            editor.apply();
        }
    }

    // Adds basic consumers to the database the first time the screen is opened.
    private void loadDefaultItems(){
        // The three arrays are read by the same index, so the power and start arrays must be at
        // least as long as the names array.
        String[] items = getResources().getStringArray(R.array.select_consumer);
        String[] power = getResources().getStringArray(R.array.select_consumer_power);
        String[] start = getResources().getStringArray(R.array.select_consumer_start);
        for (int i = 0; i < items.length; i++)
        {
            GeneratorEntry entry = new GeneratorEntry(i, items[i], power[i], start[i], 0, 1,"",0);
            store.insert(entry);
        }
    }

    //  Adds a new item with default fields to the database.
    private void addNewItem(){
        GeneratorEntry newEntry = new GeneratorEntry(0, getActivity().getResources().getString(R.string.cost_unknown_name), "", "",0,1,"",0);
        store.insert(newEntry);
        // Database query updates the list on screen.
        refreshItems();
    }

    //  Reloads the consumer list from the database and updates totals.
    private void refreshItems() {
        // Reopens the store when onDestroy or an earlier close left it closed.
        if (store == null || !store.isOpen()) store = new GeneratorDatabase(getActivity());
        items = store.getAllDescending();

        // Only sets "rewrite" to true; nothing in this method resets it when the list becomes
        // empty.
        if (!items.isEmpty()) {
            prefs29.edit().putBoolean("rewrite", true).apply();
        }

        itemContainer.removeAllViews();

        // Rows are rebuilt from scratch, so the tags below always match the current positions in
        // items.
        for (int i = 0; i < items.size(); i++) {
            // A missing cos is filled from getYes: 1 gives "1" and any other value gives "". The
            // change is written back so the gap is filled only once.
            if (items.get(i).getCos() == null) {
                if (items.get(i).getYes() == 1) {
                    items.get(i).setCos("1");
                } else {
                    items.get(i).setCos("");
                }
                store.update(items.get(i));
            }

            @SuppressLint("InflateParams") final View itemView = inflater.inflate(R.layout.cost_load, null);

            Button text = itemView.findViewById(R.id.cost_name);
            text.setText(items.get(i).getTitle());
            // Turns the name the accent colour when any field is empty, unparsable, zero or
            // negative, so the user can see which consumers still need data.
            if (hasNonPositiveValue(items.get(i))) {
                text.setTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
            }
            // The tag holds the position as text after a fixed prefix; itemClickListener and
            // deleteClickListener strip that prefix to get the index back.
            text.setTag("edit".concat(String.valueOf(i)));
            text.setOnClickListener(itemClickListener);

            ImageView delete = itemView.findViewById(R.id.cost_delete);
            delete.setTag("delete".concat(String.valueOf(i)));
            delete.setOnClickListener(deleteClickListener);

            // Stored as an Integer so that deleteClickListener can compare it with equals against
            // the parsed position.
            itemView.setTag(i);
            itemContainer.addView(itemView);
        }
        updateTotals();
    }

    /**
     * Returns true when power, start, count or cos fails isNonPositive. The count is converted to
     * text first, so a count of 0 also counts.
     */
    public boolean hasNonPositiveValue(GeneratorEntry item) {
        return isNonPositive(item.getPower()) ||
                isNonPositive(item.getStart()) ||
                isNonPositive(String.valueOf(item.getCount())) ||
                isNonPositive(item.getCos());
    }

    // Pushes calculated totals to the labels. Called after the list is reloaded or when the cos or reserve field changes.
    private void updateTotals(){
        // An unparsable or zero cos falls back to 1, which leaves the VA figure equal to the power
        // figure and keeps the division from producing an infinite value.
        String cosText = cosEdit.getText().toString();
        double cosValue;
        try {
            cosValue = Double.parseDouble(cosText);
        } catch (NumberFormatException e) {
            cosValue = 1;
        }
        if (cosValue == 0)
        {
            cosValue = 1;
        }

        // Unparsable reserve text leaves the reserve at 0.
        String reserveText = reserveEdit.getText().toString();
        double reserveValue = 0;
        try {
            reserveValue = Double.parseDouble(reserveText);
        } catch (NumberFormatException ignored) {
            // Value is already 0.
        }

        // Generator calculation
        double calcA = ReportBuilder.sumLoads(items);
        // Example: a summed load of 5000 W gives 5000 / 1000 = 5, formatted with 2 decimals.
        kilowatts = NumberFormatter.formatValue(calcA / 1000, 2);
        // An empty or zero load blanks all three labels instead of showing zeros.
        if (calcA == 0) {
            powerView.setText("");
            vaView.setText("");
            separatorView.setText("");
        } else {
            // A positive reserve is a percentage of the load
            if (reserveValue > 0) {
                // Example: a reserve of 20 on a 5000 W load becomes 20 / 100 * 5000 = 1000 W, so
                // the power shown is 6000 W; a value of 0 or less is added as it stands.
                reserveValue = reserveValue / 100 * calcA;
            }
            powerView.setText(formatter.formatWithUnit(calcA + reserveValue, getResources().getString(R.string.power_ed), 2));
            // Example: (1000 + 5000) / 0.8 = 7500 VA.
            double calc2 = (reserveValue + calcA) / cosValue;
            separatorView.setText(" | ");
            vaView.setText(formatter.formatWithUnit(calc2, "VA", 2));
        }
    }

    //  Checks permissions and environment.
    private boolean checkStorageReady() {
        // Needs both the write permission and mounted external storage; if either is missing,
        // every call shows the error dialog and returns false.
        boolean result = true;
        boolean hasWrite = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasWrite || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            showError(getResources().getString(R.string.con_sd_error));
            result = false;
        }

        return result;
    }

    //  Shows a confirmation dialog when CLEAR button in pop-up menu is pressed.
    private void confirmClear(){
        // The dialog is kept in a field so onDestroy can dismiss it if it is still showing.
        clearDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.cost_appliance_clear))
                .setMessage(getResources().getString(R.string.cost_clear) + " " + title+" ?")
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearItems();
                        dialog.dismiss();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                })
                .create();
        clearDialog.show();
    }

    //  Deletes all consumers from the database. Called when CLEAR button in the pop-up menu is confirmed.
    private void clearItems() {

        if (store == null || !store.isOpen()) store = new GeneratorDatabase(getActivity());
        // Removes every consumer; the title goes back to the unknown-name text because nothing of
        // the old calculation is left.
        store.deleteAll();
        title = getResources().getString(R.string.cost_unknown_name);
        if (!twoPane) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
        // With the table empty, refreshItems shows no rows and updateTotals blanks the labels.
        refreshItems();
    }

    // Called when SAVE button in the pop-up menu is pressed, shows the dialog for the save entry.
    private void showSaveDialog(){

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.filename_save, null);
        fileNameEdit = view.findViewById(R.id.dlg_edt_fname);
        fileNameEdit.setText(title);
        // Selects the whole current title so that typing replaces it.
        fileNameEdit.setSelection(0, fileNameEdit.getText().length());
        // Turns the positive button off while the name is empty. The watcher is added after
        // setText, so the button starts enabled, and it reaches saveDialog only on later edits,
        // after the dialog has been created.
        fileNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString())) {
                    ((AlertDialog) saveDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((AlertDialog) saveDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        saveDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(getResources().getString(R.string.dlg_title))
                .setMessage(R.string.dlg_name)
                .setPositiveButton(R.string.yes_ap,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Storage is checked again at confirm time before anything is written.
                        boolean ready = checkStorageReady();
                        if (ready) {
                            // Characters listed in stripInvalidChars are removed before the name
                            // is used for the file and the title.
                            String fName = stripInvalidChars(fileNameEdit.getText().toString());
                            GeneratorWriter writer = new GeneratorWriter(getActivity());
                            writer.save(fName, cosEdit.getText().toString(), reserveEdit.getText().toString());
                            // The title and action bar change only when the writer reports
                            // success, so a failed save keeps the old name.
                            if (writer.isSaved()) {
                                title = fName;
                                if (!twoPane) ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title); }
                        }
                    }
                })
                .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        saveDialog.show();
        // Shows the soft keyboard so the name can be typed at once; the cos and reserve fields use
        // the fragment's own key panel.
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    //  Opens the screen for loading a saved calculation.
    private boolean openCalculation() {
        // Returns false when no saved file is found; the menu uses this to stay open.
        boolean result = false;
        boolean hasSavedFiles = hasSavedFiles();
        if (hasSavedFiles){
            result = true;
            boolean rewrite = false;
            // Tells the load screen that the current list is not empty.
            if (items.size() > 0) { rewrite = true; }
            if (twoPane) {
                Bundle args = new Bundle();
                args.putBoolean("rewrite", rewrite);

                GeneratorLoadFragment loadFragment = new GeneratorLoadFragment();
                loadFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The load fragment replaces this one without a back-stack entry, unlike the
                // report in showReport.
                transaction.replace(R.id.calculation_fragment, loadFragment);
                transaction.commit();
            } else {
                Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                // The category index and the rewrite flag go in the intent that starts
                // MainCalcActivity.
                intent.putExtra("catIndex", 47);
                intent.putExtra("rewrite", rewrite);
                startActivity(intent);
            }
        }
        return result;
    }

    // Checks whether any saved files exist in the generator folder on external storage.
    private boolean hasSavedFiles(){
        boolean result = false;
        File sdCard = MyApplication.getDataRoot();
        // Saved calculations are read from a fixed subfolder under MyApplication.getDataRoot().
        File dir = new File(sdCard.getAbsolutePath() + "/MobileElectrician/Generator");
        ArrayList<String> files = new ArrayList<>();
        boolean sdReady = checkStorageReady();
        // When storage is not ready, checkStorageReady has already shown its error, so no toast is
        // added.
        if (sdReady){
            if (dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    // Only plain files count; subfolders alone give the same "no data" toast as a
                    // missing folder.
                    if (file.isFile()) {
                        files.add(file.getName());
                    }
                }
                if (files.isEmpty()){
                    showToast(R.string.hand_other_nodata);
                } else {
                    result = true;
                }
            } else {
                showToast(R.string.hand_other_nodata);
            }
        }
        return result;
    }

    // Sends the generator report to the report fragment.
    private void showReport(String reportText) {
        if (twoPane) {
            CommentFragment fragmentComment = new CommentFragment();
            Bundle b = new Bundle();
            b.putString("datacalc", reportText);
            b.putString("app", "gen_report");
            b.putString("file_name", title);
            fragmentComment.setArguments(b);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.calculation_fragment, fragmentComment);
            // Added to the back stack so Back returns from the report to this list.
            ft.addToBackStack((String) null);
            ft.commit();
        } else {
            Intent intent = new Intent(getActivity(), MainCalcActivity.class);
            intent.putExtra("catIndex", 41);
            intent.putExtra("datacalc", reportText);
            intent.putExtra("app", "gen_report");
            intent.putExtra("file_name", title);
            startActivity(intent);
        }
    }

    /**
     * Shows a one-button dialog with the given message; it is kept in a field so onDestroy can
     * dismiss it.
     */
    private void showError(String result){
        errorDialog = new AlertDialog.Builder(getActivity())
                .setMessage(result)
                .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        errorDialog.show();
    }

    // Strips invalid characters from the file name.
    private String stripInvalidChars(String in) {
        int length = in.length();
        char[] chars = new char[length];
        in.getChars(0, length, chars, 0);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Drops backslash, slash, colon, asterisk, angle brackets, double quote, question
            // mark, pipe and NUL; for example "a/b:c?" becomes "abc".
            if ("\\/:*<>\"?|\0".indexOf(chars[i], 0) < 0) {
                out.append(chars[i]);
            }
        }
        return out.toString();
    }

    // Opens the editor for the consumer at the given position.
    private void focusInputByTag(int i){
        if (twoPane) {
            Bundle b = new Bundle();
            // The editor gets the database row id, not the list position, so it still finds the
            // right record after the list is reloaded.
            b.putLong("Id", items.get(i).getRowId());
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            GeneratorFragment2 fragmentGeneratorItem = new GeneratorFragment2();
            fragmentGeneratorItem.setArguments(b);
            fragmentManager.replace(R.id.calculation_fragment, fragmentGeneratorItem);
            fragmentManager.commit();
        } else {
            Intent intent = new Intent(getActivity(), MainCalcActivity.class);
            intent.putExtra("catIndex", 46);
            intent.putExtra("Id", items.get(i).getRowId());
            startActivity(intent);
        }
    }


//  Listeners //  Listeners //  Listeners //  Listeners //  Listeners //  Listeners //  Listeners //  Listeners //  Listeners //
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes)) {
            twoPane = true;
        }

        // Kept for refreshItems, which inflates one row view per consumer.
        inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemContainer = getView().findViewById(R.id.gen_data_load);
        // Inflated once and reused as the content of every pop-up built in getClipboardText.
        menuView = inflater.inflate(R.layout.cost_menu,null, false);
        final ScrollView scroll = getView().findViewById(R.id.gen_start_scroll);

        ImageView addNew = getView().findViewById(R.id.gen_add_new);
        addNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewItem();
                // Jumps to the top of the list after the reload that addNewItem triggers.
                scroll.fullScroll(View.FOCUS_UP);
            }
        });

        powerView = getView().findViewById(R.id.gen_result);
        vaView = getView().findViewById(R.id.gen_result1);
        separatorView = getView().findViewById(R.id.gen_result0);

        cosEdit = getView().findViewById(R.id.gen_cos);
        // TYPE_NULL stops the system keyboard; input comes through keyTouchListener and
        // focusListener from ElectricKeyboardFragment.
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        // The fragment itself watches both fields, so beforeTextChanged, onTextChanged and
        // afterTextChanged must tell them apart by focus.
        cosEdit.addTextChangedListener(this);
        cosEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});

        reserveEdit = getView().findViewById(R.id.gen_reserve);
        reserveEdit.setInputType(InputType.TYPE_NULL);
        reserveEdit.setOnTouchListener(keyTouchListener);
        reserveEdit.setOnFocusChangeListener(focusListener);
        reserveEdit.addTextChangedListener(this);
        reserveEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});

        ImageButton menuButton = getView().findViewById(R.id.gen_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getClipboardText();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // gen_save marks that a saved title is waiting in gen_title; an empty gen_title falls back
        // to m_title. The flag is cleared so the saved title is used only once.
        boolean fromLoad = prefs29.getBoolean("gen_save", false);
        if (!fromLoad) {
            title = prefs29.getString("m_title", getResources().getString(R.string.cost_unknown_name));
        } else {
            title = prefs29.getString("gen_title", getResources().getString(R.string.cost_unknown_name));
            if (title.length() == 0){
                title = prefs29.getString("m_title", getResources().getString(R.string.cost_unknown_name));
            }
            SharedPreferences.Editor editor = prefs29.edit();
            editor.putBoolean("gen_save",false);
            editor.apply();
        }
        if (!twoPane) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
        // Defaults are a cos of 0.8 and a reserve of 20 when nothing is stored yet.
        cosEdit.setText(prefs29.getString("gen_cos","0.8"));
        reserveEdit.setText(prefs29.getString("gen_reserve","20"));
        cosEdit.requestFocus();
        cosEdit.setSelection(cosEdit.getText().length());
        // Rebuilds rows and totals every time the fragment starts, which picks up changes made in
        // the editor or load screens.
        refreshItems();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the state that onStart reads back, so the fields and title survive leaving the
        // screen.
        SharedPreferences.Editor editor = prefs29.edit();
        editor.putString("gen_cos", cosEdit.getText().toString());
        editor.putString("gen_reserve", reserveEdit.getText().toString());
        editor.putString("m_title", title);
        editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the store; refreshItems and clearItems reopen it if they run again.
        if (store != null) { store.close(); }

        if (menuPopup != null && menuPopup.isShowing()){ menuPopup.dismiss(); }
        if (saveDialog != null && saveDialog.isShowing()){ saveDialog.dismiss(); }
        if (clearDialog != null && clearDialog.isShowing()) { clearDialog.dismiss(); }
        if (errorDialog != null && errorDialog.isShowing()){ errorDialog.dismiss(); }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            Button doneButton = (Button) v;
            // tag similar to "edit0"
            int id = Integer.parseInt(String.valueOf(doneButton.getTag()).substring(4));
            // Closes the fragment's key panel before leaving for the editor.
            if (keyContent.getVisibility() == View.VISIBLE) {
                hideKeyboard();
            }
            focusInputByTag(id);
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            ImageButton deleteButton = (ImageButton) v;
            // tag similar to "delete0"
            int deleteId = Integer.parseInt(String.valueOf(deleteButton.getTag()).substring(6));
            for (int i = 0; i < itemContainer.getChildCount(); i++) {
                LinearLayout layout = (LinearLayout) itemContainer.getChildAt(i);
                // Comparing the row's Integer tag confirms that a row with this position exists
                // before its record is deleted by row id.
                if (layout.getTag().equals(deleteId)) {
                    store.delete(items.get(deleteId).getRowId());
                    break;
                }
            }
            // Reloads so rows, tags and totals match the shortened list.
            refreshItems();
        }
    };

    private View.OnClickListener menuClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cost_menu_save:
                    if (items.isEmpty()) {
                        showToast(R.string.cost_error_save);
                    } else {
                        if (checkStorageReady()) {
                            // Any earlier save dialog is closed first so only one is on screen.
                            if (saveDialog != null) { saveDialog.cancel(); saveDialog.dismiss(); }
                            showSaveDialog();
                            menuPopup.dismiss();
                        }
                    }
                    break;
                case R.id.cost_menu_open:
                    if (checkStorageReady()) {
                        // The menu closes only when a saved file was found; openCalculation checks
                        // storage a second time through hasSavedFiles.
                        boolean opened = openCalculation();
                        if (opened){
                            menuPopup.dismiss();
                        }
                    }
                    break;
                case R.id.cost_menu_view:
                    if (items.isEmpty()) {
                        showToast(R.string.cost_error_save);
                    } else {
                        String tags = "";
                        // Right-to-left layouts get an RTL HTML opening tag for the report.
                        if (ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL) {
                            tags = "<HTML dir='rtl'>";
                        }
                        String cosText = cosEdit.getText().toString();
                        // Uses the same fallbacks as updateTotals: an unparsable or zero cos is
                        // reported as "1" and an unparsable reserve as "0".
                        double cosValue = 1;
                        try {
                            cosValue = Double.parseDouble(cosText);
                        } catch (NumberFormatException ignored) {
                            cosText = "1";
                        }
                        if (cosValue == 0) cosText = "1";
                        String reserveText = reserveEdit.getText().toString();
                        try {
                            Double.parseDouble(reserveText);
                        } catch (NumberFormatException ignored) {
                            reserveText = "0";
                        }
                        // Passes the label texts and kilowatts as they stand, so the report
                        // matches what updateTotals last displayed.
                        String body = ReportBuilder.buildReport(getActivity(), title,tags, cosText,reserveText, powerView.getText().toString(), vaView.getText().toString(), kilowatts);
                        showReport(body);
                        menuPopup.dismiss();
                    }
                    break;
                case R.id.cost_menu_clear:
                    if (items.isEmpty()) {
                        showToast(R.string.cost_error_save);
                    } else {
                        confirmClear();
                        menuPopup.dismiss();
                    }
                    break;
            }
        }
    };

    // Shows the pop-up menu with the save, open, view and clear actions.
    public void getClipboardText() {
        // A new PopupWindow is built on each call; an open one is dismissed first so two never
        // stack.
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }

        menuPopup = new PopupWindow(getActivity());

        menuPopup.setBackgroundDrawable(new ColorDrawable(0));
        menuPopup.setTouchable(true);
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);

        menuPopup.setTouchInterceptor(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                boolean intercept = false;
                // A touch outside the pop-up closes it and is consumed.
                if (e.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    menuPopup.dismiss();
                    intercept = true;
                }
                return intercept;
            }
        });
        LinearLayout layout = getView().findViewById(R.id.ctxLayout);
        // The pop-up takes the size of the ctxLayout view as measured at this moment.
        menuPopup.setWidth(layout.getWidth());
        menuPopup.setHeight(layout.getHeight());
        // This later call replaces the earlier setOutsideTouchable(true).
        menuPopup.setOutsideTouchable(false);
        menuPopup.setContentView(menuView);
        ImageButton save = menuView.findViewById(R.id.cost_menu_save);
        save.setOnClickListener(menuClickListener);
        ImageButton open = menuView.findViewById(R.id.cost_menu_open);
        open.setOnClickListener(menuClickListener);
        ImageButton view = menuView.findViewById(R.id.cost_menu_view);
        view.setOnClickListener(menuClickListener);
        ImageButton clear = menuView.findViewById(R.id.cost_menu_clear);
        clear.setOnClickListener(menuClickListener);

        ImageView imageButton = getView().findViewById(R.id.menu_panel);
        // Anchored under the menu_panel view with no offset.
        menuPopup.showAsDropDown(imageButton, 0, 0);
        if (keyContent.getVisibility() == View.VISIBLE) {
            hideKeyboard();
        }
    }

    /**
     * When a cos value above 1 is typed, the text captured in beforeTextChanged is restored and
     * the cursor moved to the end; for example typing "5" after "0.8" gives "0.85", which is kept,
     * while "1.5" is rejected. The restored text fires this watcher again, but it is at most 1, so
     * it is kept.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (cosEdit != null && cosEdit.isFocused()) {
            if (!isNonPositive(cosEdit.getText().toString())) {
                if (Float.parseFloat(cosEdit.getText().toString()) > 1.0) {
                    cosEdit.setText(lastCos);
                    cosEdit.setSelection(cosEdit.getText().length());
                }
            }
        }
    }

    @Override
    public boolean isNonPositive(String value) {
        boolean result = true;
        try {
            if (!(Double.parseDouble(value) <= 0)) {
                result = false;
            }
        } catch (NumberFormatException ignored) {
            	// Unparsable text counts as non-positive.
        }
        return result;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Records the cos text only while that field has focus, so edits to the reserve field do
        // not overwrite lastCos.
        if (cosEdit != null && cosEdit.isFocused()) {
            lastCos = cosEdit.getText().toString();
        }
    }

    // Updates totals when the cos or reserve value changed.
    public void afterTextChanged(Editable s) {
        // Text set while neither field has focus does not update the totals; refreshItems covers
        // that case.
        if (cosEdit.isFocused() || reserveEdit.isFocused()) {
            updateTotals();
        }
    }
}
