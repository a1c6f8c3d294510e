/*
 * Edits one load group of an electrical object, loaded from GroupsDb by the "group_id" argument,
 * and derives its design loads from installed power, demand factor and cos φ. Every edit field
 * shares this fragment as TextWatcher, which keeps cos φ and the demand factor in range and shows
 * the action buttons only when power, cos φ and demand factor all parse as positive numbers.
 * collectData turns the fields into a GroupItem. That item is saved on OK, rendered as an HTML
 * report, or passed to a cable-sizing screen. On three-pane layouts results replace
 * R.id.calculation_fragment; otherwise MainCalcActivity is started with a category index.
 */
package buba.electric.mobileelectrician.groupcalc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.cec.CsaSectionFragment;
import buba.electric.mobileelectrician.cost.CostNameEdit;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.cable.IecFragment;
import buba.electric.mobileelectrician.nec.NecSizeFragment;
import buba.electric.mobileelectrician.pue.PueSectionFragment;

import java.text.DateFormat;
import java.util.Calendar;

public class GroupsCalcFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Preferences file that remembers the last demand-factor unit position under "ed_factor", used
     * as the default for groups not yet saved from this screen.
     */
    private SharedPreferences prefs30;
    private ElMyEdit wattEdit;
    private ElMyEdit ksEdit;
    private ElMyEdit cosEdit;
    private ElMySpinner demandSpinner;
    private Button okButton;
    private ImageButton groupViewButton;
    private ImageButton calculateButton;
    /**
     * Text of the focused cos φ or demand-factor field captured in beforeTextChanged, restored by
     * onTextChanged when a new value exceeds its limit.
     */
    private String savedCos;
    private String savedKs;

    private int groupId;
    /**
     * objectName and objectId come from the loaded item; they are written back into every
     * collected item and used to reopen the object's group list.
     */
    private String objectName;
    private int objectId;
    /**
     * Snapshot taken when a popup menu item is picked; its active power and cos φ are passed to
     * the chosen cable calculator.
     */
    GroupItem lastGroup;
    private boolean hasThreePanes = false;


    /**
     * Attached to the name field, which uses the system keyboard; it hides the inherited on-screen
     * keypad if shown and returns false so the touch still reaches the field for focus and cursor
     * placement.
     */
    private View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (keyContent != null && keyContent.getVisibility() == View.VISIBLE) {
                hideKeyboard();
            }
            return false;
        }
    };

    private GroupsDb store = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited layoutId to the group editor layout during creation.
        layoutId = R.layout.group_calc_groups;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A resource flag set per screen configuration decides whether results open in the shared
        // pane or in a new activity.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }

        prefs30 = getActivity().getSharedPreferences(getString(R.string.group_save_name), Context.MODE_PRIVATE);

        okButton = (Button) getView().findViewById(R.id.button_ok);
        // Action buttons start disabled or hidden and are only shown by onTextChanged once all
        // three numeric fields are valid.
        okButton.setEnabled(false);
        groupViewButton = (ImageButton) getView().findViewById(R.id.group_btn_view);
        groupViewButton.setVisibility(android.view.View.GONE);
        calculateButton = (ImageButton) getView().findViewById(R.id.calculate_view);
        calculateButton.setVisibility(android.view.View.GONE);
        nameEdit = (CostNameEdit) getView().findViewById(R.id.obj_name_new);
        nameEdit.addTextChangedListener(this);
        nameEdit.setOnTouchListener(hideKeyboardListener);
        wattEdit = (ElMyEdit) getView().findViewById(R.id.obj_et_watt);

        wattEdit.addTextChangedListener(this);
        // TYPE_NULL keeps the system keyboard from opening, so the numeric fields are typed
        // through the inherited keypad via keyTouchListener and focusListener.
        wattEdit.setInputType(InputType.TYPE_NULL);
        wattEdit.setOnTouchListener(keyTouchListener);
        wattEdit.setOnFocusChangeListener(focusListener);
        wattEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        cosEdit = (ElMyEdit) getView().findViewById(R.id.obj_et_cos);
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.addTextChangedListener(this);
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        ksEdit = (ElMyEdit) getView().findViewById(R.id.obj_et_ks);
        ksEdit.setInputType(InputType.TYPE_NULL);
        ksEdit.setOnTouchListener(keyTouchListener);
        ksEdit.setOnFocusChangeListener(focusListener);
        ksEdit.addTextChangedListener(this);
        ksEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        Bundle bundle = getArguments();

        // Requires arguments to be set; getArguments returning null would throw here.
        groupId = bundle.getInt("group_id");

        groupViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edited = false;
                // Single-pane devices open the report in MainCalcActivity under category 41;
                // three-pane devices show it in a CommentFragment that can be popped with Back.
                if (!hasThreePanes) {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", "demand");
                    startActivity(intent);
                } else {
                    CommentFragment frag = new CommentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("datacalc", buildReportHtml());
                    bundle.putString("app", "demand");
                    frag.setArguments(bundle);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, frag);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(getActivity(), view);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Fragment fragment = null;
                        int catIndex = 4;
                        edited = false;

                        // Collected before the switch so both branches send the current field
                        // values; parsing cannot fail because the menu button is only visible
                        // while hasInvalidInput is false.
                        lastGroup = collectData();

                        // Each menu item maps to a cable calculator and its category index: 4, 5,
                        // 6 or 7. An unmatched id leaves fragment null, so even on three-pane
                        // devices the else branch runs with the default index 4.
                        switch (item.getItemId()) {
                            case R.id.calc_pue:
                                fragment = new PueSectionFragment();
                                catIndex = 4;
                                break;
                            case R.id.calc_nec:
                                fragment = new NecSizeFragment();
                                catIndex = 5;
                                break;
                            case R.id.calc_cec:
                                fragment = new CsaSectionFragment();
                                catIndex = 6;
                                break;
                            case R.id.calc_iec:
                                fragment = new IecFragment();
                                catIndex = 7;
                                break;
                            default:
                                break;
                        }
                        if (hasThreePanes && fragment != null) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isGroups", true);
                            bundle.putDouble("group_power", lastGroup.getActivePower());
                            bundle.putDouble("group_cos", lastGroup.getCos());
                            // The HTML table fragment is handed to the calculator together with
                            // the group's active power and cos φ.
                            bundle.putString("groups_result", buildGroupsTable());
                            fragment.setArguments(bundle);
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.calculation_fragment, fragment);
                            ft.addToBackStack(null);
                            ft.commit();
                        } else {
                            Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                            intent.putExtra("catIndex", catIndex);
                            intent.putExtra("calcIndex", 1);
                            intent.putExtra("isGroups", true);
                            intent.putExtra("group_power", lastGroup.getActivePower());
                            intent.putExtra("group_cos", lastGroup.getCos());
                            intent.putExtra("groups_result", buildGroupsTable());
                            startActivity(intent);
                        }

                        return true;
                    }
                });

                popup.show();
            }
        });

        demandSpinner = (ElMySpinner) getView().findViewById(R.id.ed_demand);

        ArrayAdapter<String> spinnerArrayAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.demand_ed));
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        demandSpinner.setAdapter(spinnerArrayAdapter);
        demandSpinner.setOnTouchListener(consumeTouchListener);
        // Switching units rescales the demand factor already typed. Position 0 is a fraction and
        // divides by 100, so 80 becomes 0.8, formatted with four decimals. Any other position is a
        // percentage and multiplies by 100, so 0.8 becomes 80 with two decimals. This runs only
        // while the inherited edited flag is set and the field holds a positive number.
        demandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (edited && !isNonPositive(ksEdit.getText().toString())) {
                    float ksVal = Float.parseFloat(ksEdit.getText().toString());

                    switch (arg2) {
                        case 0:
                            ksVal = ksVal / 100.0f;
                            break;
                        default:
                            ksVal = ksVal * 100.0f;
                            break;
                    }
                    ksEdit.setText(NumberFormatter.formatValue(ksVal, arg2 == 0 ? 4 : 2));
                    ksEdit.setSelection(ksEdit.length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        populateFields();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The same watcher serves every field, so focus tells which field is changing; only the
        // focused cos φ or demand field is snapshotted.
        if (cosEdit != null && cosEdit.isFocused()) {
            savedCos = cosEdit.getText().toString();
        }
        if (ksEdit != null && ksEdit.isFocused()) {
            savedKs = ksEdit.getText().toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // cos φ above 1 is rejected by restoring the snapshot. The setText call runs the watcher
        // again, and that pass sees the earlier text.
        if (cosEdit != null && cosEdit.isFocused() && !isNonPositive(cosEdit.getText().toString())) {
            if (Float.parseFloat(cosEdit.getText().toString()) > 1.0) {
                cosEdit.setText(savedCos);
                cosEdit.setSelection(cosEdit.getText().length());
            }
        }

        if (ksEdit != null && ksEdit.isFocused() && !isNonPositive(ksEdit.getText().toString())) {
            float maxValue;
            // The demand-factor ceiling follows the unit: 1.0 as a fraction at position 0, 100 as
            // a percentage otherwise.
            if(demandSpinner.getSelectedItemPosition() == 0){
                maxValue = 1.0f;
            } else{
                maxValue = 100.0f;
            }
            if (Float.parseFloat(ksEdit.getText().toString()) > maxValue) {
                ksEdit.setText(savedKs);
                ksEdit.setSelection(ksEdit.getText().length());
            }
        }
        // Runs on every change to any watched field, including the name, so button state always
        // matches the current numeric fields.
        if (!hasInvalidInput()) {
            okButton.setEnabled(true);
            groupViewButton.setVisibility(android.view.View.VISIBLE);
            calculateButton.setVisibility(android.view.View.VISIBLE);
        } else {
            okButton.setEnabled(false);
            groupViewButton.setVisibility(android.view.View.GONE);
            calculateButton.setVisibility(android.view.View.GONE);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        // In single-pane mode the action bar title follows the group name while the name field is
        // being edited.
        if (!hasThreePanes && nameEdit.isFocused()) {
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(nameEdit.getText().toString());
        }
    }

    /**
     * Loads the group into the fields and wires the Clear, OK and Cancel buttons. The spinner is
     * set before the demand factor is shown, because that value is scaled by the selected unit.
     */
    private void populateFields() {

        // Reopens the database when it was never opened or has been closed.
        if (store == null || !store.isOpen()) {
            store = new GroupsDb(getActivity());
        }

        GroupItem item = store.getItem(groupId);

        objectName = item.getObjectName();
        objectId = item.getObjectId();

        int calcIndex = item.getIsError();

        // When getIsError returns 1 the item's own stored unit position is used; otherwise the
        // last position saved in preferences.
        if (calcIndex == 1) {

            int cosIndex = item.getEdFactor();
            demandSpinner.setSelection(cosIndex);
        } else {
            demandSpinner.setSelection(prefs30.getInt("ed_factor", 0));
        }

        nameEdit.setText(item.getGroupName());

        // The name field takes focus before the numeric fields are filled, so the range checks in
        // onTextChanged, which need focus, skip these setText calls. The button toggling still
        // runs, so buttons appear when the stored values are all positive.
        nameEdit.requestFocus();
        nameEdit.setSelection(item.getGroupName().length());

        double pnom = item.getPower();
        double ksVal = item.getKs();
        int edPos = demandSpinner.getSelectedItemPosition();
        // The demand factor is stored as a fraction; in percent mode it is shown ×100, so 0.75
        // appears as 75.
        if (edPos == 1) {
            ksVal = ksVal * 100;
        }
        double cosVal = item.getCos();

        // Zero or negative stored values leave the field empty, so a new group opens with empty
        // fields and hidden buttons.
        if (pnom > 0) {
            wattEdit.setText(NumberFormatter.formatValue(pnom, 2));
        }

        if (cosVal > 0) {
            cosEdit.setText(NumberFormatter.formatValue(cosVal, 2));
        }


        if (ksVal > 0) {
            ksEdit.setText(NumberFormatter.formatValue(ksVal, 2));
        }


        Button btnClear = (Button) getView().findViewById(R.id.button_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                edited = false;
                // Emptying the numeric fields makes hasInvalidInput true, which disables OK and
                // hides the report and calculate buttons through the watcher.
                wattEdit.setText("");
                ksEdit.setText("");
                cosEdit.setText("");


                nameEdit.requestFocus();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (store == null || !store.isOpen()) {
                    store = new GroupsDb(getActivity());
                }
                // collectData parses the fields; it is safe to call here only because OK is
                // enabled solely while all three numbers are valid.
                store.updateItem(collectData());

                SharedPreferences.Editor editor = prefs30.edit();
                // The chosen unit becomes the default for the next group that has no stored
                // position of its own.
                editor.putInt("ed_factor", demandSpinner.getSelectedItemPosition());
                /* Commit the edits! */
                editor.apply();

                closeFragment();
            }

        });

        Button btnCancel = (Button) getView().findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    private void closeFragment() {
        // Three-pane devices go back to the object's group list in the shared pane; otherwise the
        // hosting activity is closed.
        if (hasThreePanes) {
            showObjectGroups();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Builds a GroupItem from the fields and requires all three numeric fields to parse. Demand
     * power is pd = P·Ks. Reactive power uses tg φ = √(1−cos²φ)/cos φ, so qd = pd·tg φ and sd =
     * √(pd²+qd²). For P 10, Ks 0.8 and cos 0.8: pd 8, tg 0.75, qd 6, sd 10.
     */
    private GroupItem collectData() {

        String myGroupName = nameEdit.getText().toString();
        // An empty name falls back to the generic group label from resources.
        if (nameEdit.getText().toString().length() == 0) {
            myGroupName = getResources().getString(R.string.group_group);
        }

        String wattStr = wattEdit.getText().toString();
        String ksStr = ksEdit.getText().toString();
        String cosStr = cosEdit.getText().toString();

        double pnom = Double.parseDouble(wattStr);

        double ksVal = Double.parseDouble(ksStr);
        int edPos = demandSpinner.getSelectedItemPosition();
        // Percent input is converted back to a fraction so every stored demand factor uses the
        // same scale, e.g. 75 becomes 0.75.
        if (edPos == 1) {
            ksVal = ksVal / 100;
        }

        double pd = pnom * ksVal;

        double cosDouble = Double.parseDouble(cosStr);
        // The field checks keep cos φ in (0, 1], so the division has a nonzero divisor and the
        // square root a nonnegative argument.
        double tg = Math.sqrt(1 - Math.pow(cosDouble, 2)) / cosDouble;
        double qd = pd * tg;
        double sd = Math.sqrt(Math.pow(pd, 2) + Math.pow(qd, 2));

        return new GroupItem(groupId, objectName, myGroupName, pnom, ksVal, cosDouble, tg, pd, qd, sd, 1, objectId, edPos, 1, 1.0, 0);
    }

    /**
     * Renders the current fields as a standalone HTML page: a title, a one-row table of inputs and
     * derived loads, the inherited report style, and the current date and time.
     */
    private String buildReportHtml() {
        String objStr = getResources().getString(R.string.group_object);
        String groupStr = getResources().getString(R.string.group_install_power);
        String idStr = getResources().getString(R.string.group_demand_l);
        String pLabel = getResources().getString(R.string.group_active_l);
        String qLabel = getResources().getString(R.string.group_reactive_l);
        String sLabel = getResources().getString(R.string.group_apparent_l);

        GroupItem item = collectData();
        String objectName = item.getObjectName();

        String groupPaStr = NumberFormatter.formatValue(item.getPower(), 2);
        double ksDouble = item.getKs();
        String ksStr = NumberFormatter.formatValue(ksDouble, 2);
        // In percent mode the demand factor is shown as a whole number with a percent sign, so a
        // stored 0.75 is shown as 75%.
        if (demandSpinner.getSelectedItemPosition() == 1) {
            ksStr = NumberFormatter.formatValue(ksDouble * 100, 0) + "%";
        }
        String cos = NumberFormatter.formatValue(item.getCos(), 2);
        String tg = NumberFormatter.formatValue(item.getTg(), 2);
        String activePstr = NumberFormatter.formatValue(item.getActivePower(), 2);
        String reactiveQstr = NumberFormatter.formatValue(item.getReactivePower(), 2);
        String apparentSstr = NumberFormatter.formatValue(item.getApparentPower(), 2);
        String groupName = item.getGroupName();

        String title = groupName;

        String style = loadReportText();

        String dateTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        String htmlDir = "";

        // A right-to-left view layout adds an rtl HTML element before the page markup.
        if (ViewCompat.getLayoutDirection(getView()) == 1) {
            htmlDir = "<HTML dir='rtl'>";
        }

        return "<!doctype html>" + htmlDir + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>"
                + "<style type='text/css'>"
                + style
                + "</style></head>"
                + "<body><h5  align='center'>" + title + "</h5>"
                + "<table style='width:100%'>"
                + "<tr><th>" + objStr + "</th>"
                + "<th>" + groupStr + "</th>"
                + "<th>" + idStr + "</th> "
                + "<th>" + "cos \u03c6" + "</th> "
                + "<th>" + "tg \u03c6" + "</th>"
                + "<th>" + pLabel + "</th> "
                + "<th>" + qLabel + "</th> "
                + "<th>" + sLabel + "</th>"
                + "</tr>"
                + "<tr><td >" + objectName + "</td>"
                + "<td >" + groupPaStr + "</td>"
                + "<td >" + ksStr + "</td>"
                + "<td style = 'color:black; background-color: #ffffbb;'>" + cos + "</td>"
                + "<td >" + tg + "</td>"
                + "<td style = 'color:black; background-color: #ffffbb;'>" + activePstr + "</td>"
                + "<td >" + reactiveQstr + "</td>"
                + "<td >" + apparentSstr + "</td>"
                + "</tr></table>"
                + "</body>"
                + "<p align = 'right'>" + dateTime + "</p>"
                + "</html>";
    }

    /**
     * True when any of power, cos φ or demand factor is empty, unparseable, zero or negative; it
     * drives the OK and action buttons.
     */
    private boolean hasInvalidInput() {
        return isNonPositive(wattEdit.getText().toString())
                || isNonPositive(cosEdit.getText().toString())
                || isNonPositive(ksEdit.getText().toString());
    }

    /**
     * Builds only a table fragment with no page wrapper, with an extra group-name column, for
     * embedding in a cable calculator's result.
     */
    private String buildGroupsTable() {
        String objStr = getResources().getString(R.string.group_object);
        String groupStr = getResources().getString(R.string.group_group);
        String installPaStr = getResources().getString(R.string.group_install_power);
        String idStr = getResources().getString(R.string.group_demand_l);
        String pLabel = getResources().getString(R.string.group_active_l);
        String qLabel = getResources().getString(R.string.group_reactive_l);
        String sLabel = getResources().getString(R.string.group_apparent_l);

        GroupItem item = collectData();
        String objectName = item.getObjectName();
        String name = item.getGroupName();
        String installPStr = NumberFormatter.formatValue(item.getPower(), 2);
        double ksDouble = item.getKs();
        String ksStr = NumberFormatter.formatValue(ksDouble, 2);
        if (demandSpinner.getSelectedItemPosition() == 1) {
            ksStr = NumberFormatter.formatValue(ksDouble * 100, 0) + "%";
        }
        String cos = NumberFormatter.formatValue(item.getCos(), 2);
        String tg = NumberFormatter.formatValue(item.getTg(), 2);
        String activePStr = NumberFormatter.formatValue(item.getActivePower(), 2);
        String reactiveQStr = NumberFormatter.formatValue(item.getReactivePower(), 2);
        String apparentSStr = NumberFormatter.formatValue(item.getApparentPower(), 2);

        return "<p></p><table style='width:100%'>"
                + "<tr><th>" + objStr + "</th>"
                + "<th>" + groupStr + "</th>"
                + "<th>" + installPaStr + "</th>"
                + "<th>" + idStr + "</th> "
                + "<th>" + "cos(\u03c6)" + "</th> "
                + "<th>" + "tg(\u03c6)" + "</th>"
                + "<th>" + pLabel + "</th> "
                + "<th>" + qLabel + "</th> "
                + "<th>" + sLabel + "</th>"
                + "</tr>"
                + "<tr><td >" + objectName + "</td>"
                + "<td >" + name + "</td>"
                + "<td >" + installPStr + "</td>"
                + "<td >" + ksStr + "</td>"
                + "<td style = 'color:black; background-color: #ffffbb;'>" + cos + "</td>"
                + "<td >" + tg + "</td>"
                + "<td style = 'color:black; background-color: #ffffbb;'>" + activePStr + "</td>"
                + "<td >" + reactiveQStr + "</td>"
                + "<td >" + apparentSStr + "</td>"
                + "</tr></table>";
    }


    /**
     * Replaces the shared pane with the group list of this group's object. Unlike the report and
     * calculator transitions, it is not added to the back stack.
     */
    public void showObjectGroups() {
        ObjectGroupsFragment objGroupsFragment = new ObjectGroupsFragment();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();

        bundle.putInt("obj_id", objectId);
        bundle.putString("obj_name", objectName);

        objGroupsFragment.setArguments(bundle);
        ft.replace(R.id.calculation_fragment, objGroupsFragment);
        ft.commit();
    }

    /**
     * Treats any text that fails Double.parseDouble, including an empty string, as invalid in the
     * same way as zero or a negative value.
     */
    @Override
    public boolean isNonPositive(String text) {
        double num = 0d;
        boolean val;

        Log.d("text= ", text);
        try {
            num = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return true;
        }
        Log.d("num = ", num + "");
        val = num <= 0;
        return val;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the database opened in populateFields or by the OK handler.
        if (store != null) {
            store.close();
        }
    }
}
