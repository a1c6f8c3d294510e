/*
 * Shows one object's load groups kept in GroupsDb as a list of rows. From here the user can add,
 * delete or open a group, switch and edit the ko factor, and turn the totals into an HTML report
 * or send them to a calculation screen picked from a popup menu. onActivityCreated wires the views
 * and restores the saved ko state. Each onStart then calls refreshGroups, which reloads the rows,
 * rebuilds the list, writes the object's total row through createTotal and shows or hides the
 * buttons. onPause writes the title and ko settings back. The handlers share the groups list and
 * the koEnabled flag, and every database access first reopens groupDb if it is null or closed.
 */
package buba.electric.mobileelectrician.groupcalc;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.cable.IecFragment;
import buba.electric.mobileelectrician.cec.CsaSectionFragment;
import buba.electric.mobileelectrician.cost.CostNameEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.nec.NecSizeFragment;
import buba.electric.mobileelectrician.pue.PueSectionFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as its own TextWatcher and is registered on both the title field and the ko field, so each
 * text callback checks which of the two has focus before acting.
 */
public class ObjectGroupsFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Opened lazily: each method that touches the database reopens it when it is null or closed,
     * and onDestroy closes it.
     */
    private GroupsDb groupDb = null;
    /**
     * Set from a boolean resource; when true, screens open in the calculation_fragment container,
     * otherwise MainCalcActivity is started with extras.
     */
    private boolean threePanes = false;
    /**
     * Rows loaded by the last refreshGroups; the click and delete handlers look ids up here, so it
     * must match what the list currently shows.
     */
    private ArrayList<GroupItem> groups = new ArrayList<>();
    private int objectId;
    private String objectName = "";
    private LinearLayout groupsLayout;
    /**
     * Held in a field so onDestroy can dismiss a confirmation that is still open when the fragment
     * goes away.
     */
    private Dialog dialog = null;
    private ImageButton groupsButton, calculateButton;
    private ElMyEdit koInput;
    private ImageView koCheck;
    /**
     * Mostly changed through koCheck.performClick, which flips it; code that needs a given end
     * state first sets the opposite value and then clicks.
     */
    private boolean koEnabled = false;
    /**
     * Ko text saved just before an edit, so onTextChanged can restore it when the new value is
     * rejected.
     */
    private String lastKoText;
    /**
     * Totals recomputed each time a popup menu entry is chosen; the power and cos sent to the
     * chosen screen come from it.
     */
    private GroupItem totalGroup;
    private LinearLayout koLayout;
    /**
     * Overwritten by both report builders with the object's rows, plus the object row itself when
     * its flag is 1.
     */
    ArrayList<GroupItem> allGroups = new ArrayList<>();

    // слушатель нажатия на кнопки удаления групп
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        // The tag is the group id that addGroupView set. The name comes from scanning the rows in
        // groupsLayout for the button with the same tag, and it stays empty if no row matches.
        public void onClick(View v) {
            final int groupId = (int) ((ImageButton) v).getTag();
            String groupName = "";
            for (int i = 0; i < groupsLayout.getChildCount(); i++) {
                LinearLayout childView = (LinearLayout) groupsLayout.getChildAt(i);
                Button groupButton = (Button) childView.findViewById(R.id.group_name);
                if (groupButton.getTag().equals(groupId)) {
                    groupName = groupButton.getText().toString();
                    break;
                }
            }
            // Nothing is removed until the user confirms; the dialog message ends with the group's
            // name.
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.del_name))
                    .setMessage(getResources().getString(R.string.del_yes) + " " + groupName)
                    .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The row is deleted before refreshGroups so the reload no longer
                            // contains it and the totals are rebuilt without it.
                            deleteGroup(groupId);
                            refreshGroups();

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
            dialog.show();
        }
    };

    // слушатель нажатия на название группы
    private View.OnClickListener groupClickListener = new View.OnClickListener() {
        // The name is looked up in groups rather than read from the button; if the id is not
        // there, an empty name is passed on.
        public void onClick(View v) {
            final int groupId = (int) ((Button) v).getTag();
            String groupName = "";
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getId() == groupId) {
                    groupName = groups.get(i).getGroupName();
                    break;
                }
            }
            openGroupCalc(groupId, groupName);
        }
    };

    /**
     * Builds the object's total row from the rows whose getIsError is 1. Installed power, active
     * power and reactive power are summed separately, and apparent power and both cos values are
     * derived from those sums. The result carries the current ko and whether it is switched on,
     * and refreshGroups stores it through updateItem.
     */
    private GroupItem createTotal(ArrayList<GroupItem> allGroups){
        double power = 0;
        double active = 0;
        double reactive = 0;
        double cos = 0;
        double ks = 1;
        // Ks stays 1 unless ko is switched on and its text parses to a value above zero.
        if (koEnabled & !isNonPositive(koInput.getText().toString())) {
            ks = Double.parseDouble(koInput.getText().toString());
        }
        for (int i = 0; i < allGroups.size(); i++) {
            // Rows with any other flag value add nothing to the sums.
            if (allGroups.get(i).getIsError() == 1) {
                power += allGroups.get(i).getPower();
                active += allGroups.get(i).getActivePower();
                reactive += allGroups.get(i).getReactivePower();
                cos += allGroups.get(i).getCos();
            }
        }
        // For example, active 3 and reactive 4 give apparent 5, totalCos 3 / 5 = 0.6 and totalTg
        // 0.8 / 0.6 ≈ 1.33.
        double apparent = Math.sqrt(Math.pow(active, 2) + Math.pow(reactive, 2));
        double totalCos = active / apparent;
        double totalTg = Math.sqrt(1 - Math.pow(totalCos, 2)) / totalCos;
        // Unlike totalCos, this divides the active sum by the installed power sum; active 3 over
        // power 10 gives 0.3.
        double effCos = active / power;

        // A blank title falls back to the default new-object name, the same rule onPause applies.
        String objName = nameEdit.getText().toString();
        if (objName.length() == 0) {
            objName = getResources().getString(R.string.group_new_object);
        }
        int useKs = 0;
        if (koEnabled) {
            useKs = 1;
        }
        // The id is objectId itself, so updateItem overwrites the object's own row instead of
        // adding a group row.
        return new GroupItem(objectId, objName,
                getResources().getString(R.string.group_total), power, effCos, totalCos, totalTg, active, reactive, apparent, 0, objectId, 0, 1, ks, useKs);
    }

    /**
     * Formats one table row with nine cells. An empty number marks the total row: that row gets
     * highlighted cos and active cells and, when ko applies, an extra row with the scaled powers.
     */
    private String buildGroupRow(GroupItem allGroup, String number) {
        String noBg = "<td>";
        if ("".equals(number)) {
            noBg = "<td style = 'color:black; background-color: #ffffbb'>";
        }
        String groupName = allGroup.getGroupName();
        String power = NumberFormatter.formatValue(allGroup.getPower(), 2);
        double ks = allGroup.getKs();
        // Shows ks with its percentage, so ks 0.8 appears as the value followed by 80 in brackets.
        String ksString = NumberFormatter.formatValue(ks, 2) + " (" + NumberFormatter.formatValue(ks * 100, 0) + "%)";
        String cos = NumberFormatter.formatValue(allGroup.getCos(), 2);
        String tg = NumberFormatter.formatValue(allGroup.getTg(), 2);
        String active = NumberFormatter.formatValue(allGroup.getActivePower(), 2);
        String reactive = NumberFormatter.formatValue(allGroup.getReactivePower(), 2);
        String apparent = NumberFormatter.formatValue(allGroup.getApparentPower(), 2);
        String ksRow = "";
        // The extra row is only added for the total row, and only when ko is on and its text is
        // above zero.
        if (koEnabled & number.equals("")) {
            if (!isNonPositive(koInput.getText().toString())) {
                Double ksValue = Double.parseDouble(koInput.getText().toString());
                ksRow = "<tr><td colspan = 6>" + getResources().getString(R.string.group_total_ks) + " (" + koInput.getText().toString() + ")" + "</td><td " +
                        "style = 'color:black; background-color: #ffff88;'>" +
                        NumberFormatter.formatValue(allGroup.getActivePower() * ksValue, 2) + "</td><td>" +
                        NumberFormatter.formatValue(allGroup.getReactivePower() * ksValue, 2) + "</td><td>" +
                        NumberFormatter.formatValue(allGroup.getApparentPower() * ksValue, 2) + "</td></tr>";
            }
        }
        // Cell order is number, name, installed power, ks, cos, tg, active, reactive, apparent,
        // matching both table headers; the ks row spans the first six columns and fills the last
        // three.
        return "<tr><td>" + number + "</td><td>" + groupName +
                "</td><td>" + power + "</td><td>" + ksString + "</td>" + noBg + cos + "</td><td>" + tg + "</td>" + noBg +
                active + "</td><td>" + reactive + "</td><td>" + apparent + "</td></tr> " + ksRow;
    }

    /**
     * Opens the calculation for one group, passing its id and name either as fragment arguments in
     * the side container, with a back stack entry, or as extras to MainCalcActivity.
     */
    private void openGroupCalc(int groupId, String groupName) {
        if (threePanes) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            GroupsCalcFragment gcf = new GroupsCalcFragment();
            Bundle args = new Bundle();
            args.putInt("group_id", groupId);
            args.putString("group_name", groupName);
            gcf.setArguments(args);
            ft.replace(R.id.calculation_fragment, gcf);
            ft.addToBackStack((String) null);
            ft.commit();
        } else {
            Intent intent = new Intent(getActivity(), MainCalcActivity.class);
            intent.putExtra("catIndex", 103);
            intent.putExtra("group_id", groupId);
            intent.putExtra("group_name", groupName);
            startActivity(intent);
        }
    }

    // добавление (вставка) вью и кнопки (xml) для новой группы
    private void addGroupView(int gr_Id, String gr_name, int isUsed) {
        // Inflated without a parent and then appended to groupsLayout. The name button and the
        // delete icon both carry the group id as their tag, which the listeners read back.
        LayoutInflater ltInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = ltInflater.inflate(R.layout.group_load, null);
        Button groupName = (Button) item.findViewById(R.id.group_name);
        groupName.setText(gr_name);
        groupName.setTag(gr_Id);
        // A row whose flag is 0 is drawn in the accent color.
        if (isUsed == 0) {
            groupName.setTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
        }
        groupName.setOnClickListener(groupClickListener);

        ImageView deleteItem = (ImageView) item.findViewById(R.id.group_delete);
        deleteItem.setTag(gr_Id);
        deleteItem.setOnClickListener(deleteListener);
        groupsLayout.addView(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only stores the layout resource in the inherited layoutId field.
        layoutId = R.layout.group_view_groups;
    }

    // обновление списка групп
    private void refreshGroups() {
        // Rebuilds the list from scratch, so repeated calls never duplicate rows.
        groupsLayout.removeAllViews();
        if (groupDb == null || !groupDb.isOpen()) {
            groupDb = new GroupsDb(getActivity());
        }
        groups = groupDb.getObjectsByGroupId(objectId);

        // With no groups left, the object row is reset to zero loads with ko 1 and the flags off.
        // The ko row and both action buttons are hidden, and there is nothing to draw, so the
        // method returns early.
        if (groups.isEmpty()) {
            ArrayList<GroupItem> allObjects = groupDb.getGroupItems();
            for (int i = 0; i < allObjects.size(); i++) {
                if (allObjects.get(i).getId() == objectId) {
                    groupDb.updateItem(new GroupItem(objectId, allObjects.get(i).getObjectName(),
                            getResources().getString(R.string.group_total), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, objectId, 0, 0, 1.0, 0));
                    break;
                }
            }
            koLayout.setVisibility(View.GONE);
            groupsButton.setVisibility(View.GONE);
            calculateButton.setVisibility(View.GONE);
            return;
        }
        // Count adds up getIsError over all rows, so it counts rows whose flag is 1 when the flags
        // are 0 or 1.
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += groups.get(i).getIsError();
            // Only rows owned by this object whose getIsObject is 1 get a view.
            if (groups.get(i).getObjectId() == objectId && groups.get(i).getIsObject() == 1) {
                addGroupView(groups.get(i).getId(), groups.get(i).getGroupName(), groups.get(i).getIsError());
            }

        }
        // At least one flagged group means a total exists, so it is stored and the report and
        // calculate buttons are shown.
        if (count > 0) {
            groupDb.updateItem(createTotal(groups));
            groupsButton.setVisibility(View.VISIBLE);
            calculateButton.setVisibility(View.VISIBLE);
        }else {
            groupsButton.setVisibility(View.GONE);
            calculateButton.setVisibility(View.GONE);
        }
        // Ko only matters with two or more flagged groups. Otherwise it is forced off: the flag is
        // set to true so the click flips it to false, disables the field and shows the off icon,
        // and the text is reset to 1.
        if (count > 1) {
            koLayout.setVisibility(View.VISIBLE);
        }else{
            koLayout.setVisibility(View.GONE);
            koEnabled = true;
            koCheck.performClick();
            koInput.setText("1");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The pane mode is read again each time the activity is created.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }

        groupsLayout = (LinearLayout) getView().findViewById(R.id.objLayout);
        final ScrollView objectsScroll = (ScrollView) getView().findViewById(R.id.obj_scroll);
        // слушатель клавиши добавления новой группы
        final ImageView addNewGroup = (ImageView) getView().findViewById(R.id.group_add_new);
        addNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new group's view is appended last, so the scroll jumps to the bottom to show
                // it.
                addGroup(getResources().getString(R.string.group_new_group));
                objectsScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // слушатель клавиши Cancel
        final Button cancelCalc = (Button) getView().findViewById(R.id.button_cancel);
        cancelCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCancel();
            }
        });

        // NameEdit is inherited; touching it hides the custom keyboard, and its text changes
        // update the action bar title in single-pane mode.
        nameEdit = (CostNameEdit) getView().findViewById(R.id.object_title);
        nameEdit.setOnTouchListener(titleTouchListener);
        nameEdit.addTextChangedListener(this);
        // The arguments must hold obj_id and a non-null obj_name, because the name's length is
        // used right away to place the cursor.
        Bundle args = getArguments();
        objectId = args.getInt("obj_id");
        objectName = args.getString("obj_name");
        nameEdit.setText(objectName);
        nameEdit.setSelection(objectName.length());
        nameEdit.requestFocus();

        // Hidden until refreshGroups finds a flagged group. The full HTML report goes either to a
        // CommentFragment in the side pane or to MainCalcActivity under catIndex 41.
        groupsButton = (ImageButton) getView().findViewById(R.id.groups_view);
        groupsButton.setVisibility(View.GONE);
        groupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (threePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle commentArgs = new Bundle();
                    commentArgs.putString("datacalc", buildReportHtml());
                    commentArgs.putString("app", "demand");
                    commentFragment.setArguments(commentArgs);
                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.calculation_fragment, commentFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent commentIntent = new Intent(getActivity(), MainCalcActivity.class);
                    commentIntent.putExtra("catIndex", 41);
                    commentIntent.putExtra("datacalc", buildReportHtml());
                    commentIntent.putExtra("app", "demand");
                    startActivity(commentIntent);
                }
            }
        });

        koCheck = (ImageView) getView().findViewById(R.id.is_ko_check);
        koCheck.setOnTouchListener(consumeTouchListener);
        koCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the field's enabled state and the check icon, then flips the flag; every
                // switch of ko goes through this handler.
                if (koEnabled) {
                    koInput.setEnabled(false);
                    koCheck.setImageResource(R.drawable.btn_check_off);
                } else {
                    koCheck.setImageResource(R.drawable.btn_check_on);
                    koInput.setEnabled(true);
                }
                koEnabled = !koEnabled;
            }
        });

        koInput = (ElMyEdit) getView().findViewById(R.id.group_et_ko);
        koInput.addTextChangedListener(this);
        // TYPE_NULL keeps the system keyboard from opening; input comes through the inherited
        // touch and focus listeners instead.
        koInput.setInputType(InputType.TYPE_NULL);
        koInput.setOnTouchListener(keyTouchListener);
        koInput.setOnFocusChangeListener(focusListener);
        // Edits pass through DecimalInputFilter2, and onTextChanged then rejects values above 1.
        koInput.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        koLayout = (LinearLayout) getView().findViewById(R.id.ll_ko);

        calculateButton = (ImageButton) getView().findViewById(R.id.calculate_view);
        calculateButton.setVisibility(View.GONE);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu entry picks a calculation fragment and a matching catIndex from 4 to
                // 7; an unknown item keeps catIndex 4 and no fragment.
                final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Fragment calcFragment = null;
                        int catIndex = 4;
                        // Totals are rebuilt here rather than read from the database, so they
                        // follow the current ko settings.
                        totalGroup = createTotal(groups);
                        switch (item.getItemId()) {
                            case R.id.calc_pue:
                                calcFragment = new PueSectionFragment();
                                catIndex = 4;
                                break;
                            case R.id.calc_nec:
                                calcFragment = new NecSizeFragment();
                                catIndex = 5;
                                break;
                            case R.id.calc_cec:
                                calcFragment = new CsaSectionFragment();
                                catIndex = 6;
                                break;
                            case R.id.calc_iec:
                                calcFragment = new IecFragment();
                                catIndex = 7;
                                break;
                        }
                        // The active total is scaled by ko only when ko is on and above zero;
                        // active 20 with ko 0.7 sends 14.
                        double groupPower = totalGroup.getActivePower();
                        if (koEnabled) {
                            groupPower = (koEnabled && !isNonPositive(koInput.getText().toString()) ? Double.parseDouble(koInput.getText().toString()) : 1) * groupPower;
                        }
                        // Without a fragment, the intent path is used even in three-pane mode.
                        // Both paths send the same power, cos and groups table.
                        if (threePanes && calcFragment != null) {
                            Bundle calcArgs = new Bundle();
                            calcArgs.putBoolean("isGroups", true);
                            calcArgs.putDouble("group_power", groupPower);
                            calcArgs.putDouble("group_cos", totalGroup.getCos());
                            calcArgs.putString("groups_result", buildGroupsReport());
                            calcFragment.setArguments(calcArgs);
                            FragmentTransaction transaction = getFragmentManager()
                                    .beginTransaction();
                            transaction.replace(R.id.calculation_fragment, calcFragment);
                            transaction.addToBackStack((String) null);
                            transaction.commit();
                        } else {
                            Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                            intent.putExtra("catIndex", catIndex);
                            intent.putExtra("calcIndex", 1);
                            intent.putExtra("isGroups", true);
                            intent.putExtra("group_power", groupPower);
                            intent.putExtra("group_cos", totalGroup.getCos());
                            intent.putExtra("groups_result", buildGroupsReport());
                            startActivity(intent);
                        }
                        return true;
                    }

                });
                popupMenu.show();
            }
        });

        // Restores the ko state saved in the object row. IsKo is inverted into koEnabled because
        // the following performClick flips it back, which also sets the matching icon and enabled
        // state. This runs before onStart, so refreshGroups may still force ko off.
        if (groupDb == null || !groupDb.isOpen()) {
            groupDb = new GroupsDb(getActivity());
        }
        GroupItem curObject = groupDb.getItem(objectId);
        koEnabled = curObject.getIsKo() == 0;
        koInput.setText(NumberFormatter.formatValue(curObject.getKo(), 2));
        koCheck.performClick();
    }

    /**
     * Replaces the side container with the groups list without adding a back stack entry.
     */
    public void showGroupsList() {
        GroupsFragment frag = new GroupsFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.calculation_fragment, frag);
        ft.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (groupDb == null || !groupDb.isOpen()) {
            groupDb = new GroupsDb(getActivity());
        }

        // Saves the title (default name if blank), the ko value (1 unless ko is on and above zero)
        // and the ko flag into the object row.
        GroupItem curGroup = groupDb.getItem(objectId);
        String objName = nameEdit.getText().toString();
        if (objName.length() == 0) {
            objName = getResources().getString(R.string.group_new_object);
        }
        curGroup.setObjectName(objName);
        double koValue = 1;
        if (koEnabled & !isNonPositive(koInput.getText().toString())) {
            koValue = Double.parseDouble(koInput.getText().toString());
        }
        curGroup.setKo(koValue);
        int useKs = 0;
        if (koEnabled) {
            useKs = 1;
        }
        curGroup.setIsKo(useKs);
        groupDb.updateItem(curGroup);

        // Copies the saved title onto every group row of the object, so their object names stay in
        // step with the title.
        ArrayList<GroupItem> allGroups = groupDb.getObjectsByGroupId(objectId);
        for (int i = 0; i < allGroups.size(); i++) {
            allGroups.get(i).setObjectName(objName);
            groupDb.updateItem(allGroups.get(i));
        }
    }

    // true for a value that is not a number or not above zero
    @Override
    public boolean isNonPositive(String D) {
        // Text that fails to parse lands in the empty catch and keeps the default true; only a
        // parsed value above zero clears it.
        boolean isNonPositive = true;
        try {
            double testvalue = Double.parseDouble(D);
            if (!(testvalue <= 0)) {
                isNonPositive = false;
            }
        } catch (NumberFormatException e) {
        }
        return isNonPositive;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to this screen, so edits made on a group's calculation screen show
        // up in the list and totals.
        refreshGroups();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void addGroup(String name) {
        if (groupDb == null || !groupDb.isOpen()) {
            groupDb = new GroupsDb(getActivity());
        }
        // The new id is the row count plus one, so a table holding 5 rows gives id 6.
        int Id = groupDb.count() + 1;
        // The row is stored under the object's id with the object name taken from the arguments,
        // zero loads and ko 1; onPause later rewrites the object name.
        groupDb.addItem(new GroupItem(Id, objectName, name, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1, objectId, 0, 0, 1.0, 0));
        refreshGroups();
    }

    private void deleteGroup(int groupId) {
        // Only ids present in the loaded groups list are deleted; any other id does nothing.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getId() == groupId) {
                groupDb.deleteItem(groups.get(i).getId());
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (groupDb != null) {
            groupDb.close();
        }
        // A confirmation still on screen is dismissed so it does not outlive the activity window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void handleCancel() {
        // In three-pane mode cancel returns the side pane to the groups list; otherwise it closes
        // the activity.
        if (threePanes) {
            showGroupsList();
        } else {
            getActivity().finish();
        }
    }

    private String buildReportHtml() {
        if (groupDb == null || !groupDb.isOpen()) {
            groupDb = new GroupsDb(getActivity());
        }
        // Rows are read fresh from the database. When the object row's flag is 1 it is appended
        // last, and so it becomes the unnumbered, highlighted total row.
        GroupItem curGroupItem = groupDb.getItem(objectId);
        allGroups = groupDb.getObjectsByGroupId(objectId);
        if (curGroupItem.getIsError() == 1) {
            allGroups.add(curGroupItem);
        }
        String groupList = "";
        for (int i = 0; i < allGroups.size(); i++) {
            if (allGroups.get(i).getIsError() == 1) {
                String IdToShow = "";
                // Numbers follow list position, so the last entry gets no number and a skipped row
                // leaves a gap in the numbering.
                if (i < allGroups.size() - 1) {
                    IdToShow = String.valueOf(i + 1);
                }
                String groupListString = buildGroupRow(allGroups.get(i), IdToShow);
                if (groupListString != null) {
                    groupList = groupList.concat(groupListString);
                }
            }
        }
        // Closes the table and stamps the report with the current date and time, right-aligned.
        String lastString = "</table>" +
                "<p align = 'right'>" +
                DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()) +
                "</p>" +
                " </body></html>";
        // The page title and heading use the title field's current text, even if it is blank.
        String datacalc = buildHtmlHeader(nameEdit.getText().toString());
        datacalc = datacalc.concat(groupList).concat(lastString);
        return datacalc;
    }

    /**
     * Starts a complete HTML page: head with title and the inherited report style, centered
     * heading, and the nine-column header row that buildGroupRow fills.
     */
    public String buildHtmlHeader(String objectName) {
        String group_name = getResources().getString(R.string.group_group);
        String group_power = getResources().getString(R.string.group_install_power);
        String group_load = getResources().getString(R.string.group_demand_l);
        String group_active = getResources().getString(R.string.group_active_l);
        String group_reactive = getResources().getString(R.string.group_reactive_l);
        String group_apparent = getResources().getString(R.string.group_apparent_l);
        final String style = loadReportText();

        StringBuilder html = new StringBuilder();
        html.append("<!doctype html>");
        // An extra HTML tag with dir rtl is written first when the view is laid out right to left.
        if (ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL) {
            html.append("<HTML dir='rtl'>");
        }
        html.append("<html class='no-js' lang='ru'>" +
                "<head>" +
                "<meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, " +
                "initial-scale=1.0'>" +
                "<title>");
        html.append(objectName);
        html.append("</title>" +
                "<style>");
        html.append(style);
        html.append("</style>");
        html.append("</head>" +
                "<body>");
        html.append("<h5  align='center'>");
        html.append(objectName);
        html.append("</h5>");
        html.append("<table style='width:100%'>" +
                "<tr>" +
                "<th>№</th>" +
                "<th>");
        html.append(group_name);
        html.append("</th>" +
                "<th>");
        html.append(group_power);
        html.append("</th>" +
                "<th>");
        html.append(group_load);
        html.append("</th> " +
                "<th>cos φ</th> " +
                "<th>tg φ</th>" +
                "<th>");
        html.append(group_active);
        html.append("</th> " +
                "<th>");
        html.append(group_reactive);
        html.append("</th> " +
                "<th>");
        html.append(group_apparent);
        html.append("</th>");
        html.append("</tr>");

        return html.toString();
    }

    /**
     * Builds just a table, without page markup, for the calculation screens. Unlike
     * buildReportHtml it lists every row regardless of flag.
     */
    private String buildGroupsReport() {
        if (groupDb == null || !groupDb.isOpen()) {
            groupDb = new GroupsDb(getActivity());
        }
        GroupItem curGroupItem = groupDb.getItem(objectId);
        allGroups = groupDb.getObjectsByGroupId(objectId);
        if (curGroupItem.getIsError() == 1) {
            allGroups.add(curGroupItem);
        }
        String groupList = "";
        for (int i = 0; i < allGroups.size(); i++) {
            String IdToShow = "";
            if (i < allGroups.size() - 1) {
                IdToShow = String.valueOf(i + 1);
            }
            String groupListString = buildGroupRow(allGroups.get(i), IdToShow);
            if (groupListString != null) {
                groupList = groupList.concat(groupListString);
            }
        }
        String lastString = "</table>";
        // The header uses the first row's object name, so the list must not be empty; the
        // calculate button that leads here is only shown after refreshGroups finds a flagged
        // group.
        groupList = buildTableHeader(allGroups.get(0).getObjectName()).concat(groupList).concat(lastString);

        return groupList;
    }

    /**
     * Same columns as buildHtmlHeader, but the object name stands in the second header cell in
     * place of the group column title.
     */
    public String buildTableHeader(String objectName) {
        String group_power = getResources().getString(R.string.group_install_power);
        String group_load = getResources().getString(R.string.group_demand_l);
        String group_active = getResources().getString(R.string.group_active_l);
        String group_reactive = getResources().getString(R.string.group_reactive_l);
        String group_apparent = getResources().getString(R.string.group_apparent_l);

        StringBuilder html = new StringBuilder();

        // An empty paragraph comes before the table to separate it from preceding content.
        html.append("<p></p>");
        html.append("<table style='width:100%'>" +
                "<tr>" +
                "<th>№</th>" +
                "<th>");
        html.append(objectName);
        html.append("</th>" +
                "<th>");
        html.append(group_power);
        html.append("</th>" +
                "<th>");
        html.append(group_load);
        html.append("</th> " +
                "<th>cos φ</th> " +
                "<th>tg φ</th>" +
                "<th>");
        html.append(group_active);
        html.append("</th> " +
                "<th>");
        html.append(group_reactive);
        html.append("</th> " +
                "<th>");
        html.append(group_apparent);
        html.append("</th>");
        html.append("</tr>");

        return html.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // In single-pane mode the action bar title follows the title field, but only while that
        // field has focus, so ko edits leave it alone.
        if (!threePanes) {
            if (nameEdit.isFocused()) {
                ((AppCompatActivity)getActivity())
                        .getSupportActionBar().setTitle(nameEdit.getText().toString());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Records the ko text before each change, but only while the ko field is enabled and
        // focused.
        if (koInput != null) {
            if (koInput.isEnabled() && koInput.isFocused()) {
                lastKoText = koInput.getText().toString();
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (koInput != null) {
            if (koInput.isEnabled() && koInput.isFocused()) {
                if (!isNonPositive(koInput.getText().toString())) {
                    // Ko above 1 is undone: with "1" shown, typing "2" gives "12", which restores
                    // "1" and puts the cursor at the end. Zero or unparsable text is left as typed
                    // and is later treated as ko 1.
                    if (Float.parseFloat(koInput.getText().toString()) > 1) {
                        koInput.setText(lastKoText);
                        koInput.setSelection(koInput.getText().length());
                    }
                }
            }
        }

    }

    /**
     * Touching the title hides the custom keyboard if it is showing. Returning false leaves the
     * touch to the field, so it still takes focus and places the cursor.
     */
    private View.OnTouchListener titleTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (keyContent != null) {
                if (keyContent.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                }
            }
            return false;
        }
    };
}
