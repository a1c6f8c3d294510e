/*
 * Computes a conductor's allowable current from spinner choices and two numeric fields, shows it,
 * and can pass a formatted HTML report to a comment screen. Views are looked up and wired in
 * onActivityCreated, saved choices are restored in onStart, and onPause writes them back to a
 * private SharedPreferences file. Most listeners pass the inherited edited flag to recalculate,
 * updateSections and updateTempRatings, which do nothing while it is false, so resets made in code
 * do not cascade. Picking an insulation type or material rebuilds the section and temperature
 * lists in place and keeps the old choice where it still fits. recalculate multiplies a table base
 * current by temperature, bundling and user factors.
 */
package buba.electric.mobileelectrician.cec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.HelpFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Uses members that it inherits rather than declares: layoutId, edited, keyTouchListener,
 * focusListener, consumeTouchListener, showToast and loadReportText.
 */
public class CsaWireFragment extends ElectricKeyboardFragment {

    /**
     * Receives the formatted result. Its text is copied into the report by buildReportHtml, and
     * clearResult blanks it.
     */
    private TextView resultView;
    /**
     * Becomes true only when the has_three_panes boolean resource is true. It decides whether help
     * and reports replace the calculation_fragment container or start a new activity.
     */
    private boolean twoPane;

    private ElMySpinner typeSpinner= null;
    private ElMySpinner whoSpinner= null;
    private ElMySpinner matSpinner= null;
    private ElMySpinner tempSpinner= null;
    private ElMySpinner sectionSpinner= null;
    /**
     * Cleared and refilled by updateSections. Each entry is a size label followed by
     * formatter.awgToMillimeters text, and getClipboardText cuts the entry at the first '|' to get
     * the label back.
     */
    private ArrayAdapter<String> sectionAdapter = null;
    /**
     * Cleared and refilled by updateTempRatings with the ambient temperature array that matches
     * the selected insulation type.
     */
    private ArrayAdapter<String>   tempAdapter= null;
    /**
     * Holds the count passed to tables.getBundlingFactor. When the first who entry is selected,
     * the field is locked at 3 and disabled.
     */
    private ElMyEdit onpEdit = null;
    private ElMyEdit userFactorEdit = null;
    private ImageView infoImage = null;
    private Button moreButton;

    /**
     * Keys used: type, who, mat, temp, sec, onp, onp_enabled and user. Spinner entries are stored
     * as positions, not as text.
     */
    private SharedPreferences prefs28;

    private WireTable tables = new WireTable();
    private NumberFormatter formatter = new NumberFormatter();

    /**
     * Holds the factors from the last successful recalculate. buildReportHtml prints tempFactor
     * and onpFactor as they are. The clear button resets all three to 1.
     */
    private double tempFactor = 1;
    private double onpFactor = 1;
    private double userFactor = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the inherited layoutId to this screen's layout resource before any view is created.
        layoutId = R.layout.csa_current;
        prefs28 = getActivity().getSharedPreferences(getString(R.string.csaisave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after onActivityCreated, so every spinner and edit field is already assigned.
        // Positions default to 0 on first launch.
        whoSpinner.setSelection(prefs28.getInt("who", 0));
        matSpinner.setSelection(prefs28.getInt("mat", 0));

        // The type is restored before the lists are rebuilt, because both rebuilds depend on the
        // material and type indices.
        typeSpinner.setSelection(prefs28.getInt("type", 0));
        // Passes true so the section list is rebuilt for the saved material and type whatever
        // edited holds. The saved section index only has meaning against that rebuilt list.
        updateSections(prefs28.getInt("mat", 0), prefs28.getInt("type", 0), true);

        // Restored after the rebuild, so the index refers to the new list rather than to the
        // initial sizeLabelsD list.
        sectionSpinner.setSelection(prefs28.getInt("sec", 0));

        // Rebuilds the temperature list for the saved type. A saved position past the end of the
        // new list is clamped to its last entry.
        updateTempRatings(prefs28.getInt("type", 0), prefs28.getInt("temp", 0), true);

        // Falls back to a count of 3 when nothing has been saved, the same value the clear button
        // and the first who entry use.
        onpEdit.setText(prefs28.getString("onp", "3"));

        // The enabled state is restored from its own key. Its default of false matches the locked
        // state of the first who entry.
        onpEdit.setEnabled(prefs28.getBoolean("onp_enabled", false));
        userFactorEdit.setText(prefs28.getString("user", "1"));

        // The info icon starts out visible. recalculate may hide it, depending on material and
        // section position.
        infoImage.setVisibility(View.VISIBLE);

        // Forces one calculation from the restored values, even if edited is false.
        recalculate(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // twoPane keeps its default of false unless the resource says otherwise.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            twoPane = true;
        }

        assert getView() != null;
        Button clearButton = (Button) getView().findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // edited is cleared first, so the listeners fired by the setSelection and setText
                // calls below skip their rebuild and calculation work.
                edited = false;
                // Explicit rebuilds, with true, return both lists to the material 0 and type 0
                // tables: sizeLabelsD and csa_temp60.
                updateSections(0, 0, true);
                updateTempRatings(0, 0, true);
                typeSpinner.setSelection(0);
                whoSpinner.setSelection(0);
                matSpinner.setSelection(0);
                tempSpinner.setSelection(0);
                sectionSpinner.setSelection(0);
                onpEdit.setText("3");
                userFactorEdit.setText("1");
                // The factor fields go back to 1 before the forced calculation below recomputes
                // them from the default inputs.
                userFactor = 1;
                onpFactor = 1;
                tempFactor = 1;
                // Runs exactly one calculation on the reset state, whatever edited holds.
                recalculate(true);
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Enabled at setup. clearResult disables it and a successful recalculate enables it again.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (twoPane) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    // The report is built at click time, so it reflects the result text and
                    // factors on screen at that moment.
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.pbui_name));
                    commentFragment.setArguments(args);
                    // Replace whatever is in the calculation_fragment container with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, commentFragment);
                    transaction.addToBackStack((String) null);
                    // Commit the transaction
                    transaction.commit();
                } else {
                    // In single-pane mode, open the calculation activity with the report
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.pbui_name));
                    startActivity(intent);
                }
            }
        });

        resultView = (TextView) getView().findViewById(R.id.tv_currcsa_res);
        // setTextAlignment exists only from API 17 (JELLY_BEAN_MR1), so older devices keep the
        // layout's alignment.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            resultView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        infoImage = (ImageView) getView().findViewById(R.id.csa_info);
        infoImage.setOnTouchListener(consumeTouchListener);
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both branches pass the same help key, csa_wire, under the argument or extra
                // named name.
                if (twoPane) {
                    HelpFragment helpFragment = new HelpFragment();
                    Bundle args = new Bundle();
                    args.putString("name", "csa_wire");
                    helpFragment.setArguments(args);
                    // Replace whatever is in the calculation_fragment container with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, helpFragment);
                    transaction.addToBackStack((String) null);
                    // Commit the transaction
                    transaction.commit();
                } else {
                    // In single-pane mode, start the help activity
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    intent.putExtra("name", "csa_wire");
                    startActivity(intent);
                }
            }
        });

        typeSpinner = (ElMySpinner) getView().findViewById(R.id.sptype_currcsa);
        typeSpinner.setOnTouchListener(consumeTouchListener);
        // Fills the insulation type list from csa_insulation. These positions are the type indices
        // that updateSections tests for 4 and 5 and that updateTempRatings maps to temperature
        // arrays 0 to 5.
        List<String> materialList = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.csa_insulation).length; i++) {
            materialList.add(String.valueOf(getResources().getStringArray(R.array.csa_insulation)[i]));
        }
        StringArrayAdapter typeAdapter = new StringArrayAdapter(getActivity(), materialList);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnTouchListener(consumeTouchListener);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The temperature list is rebuilt first, then the section list, and only then the
                // result, so the calculation reads positions that are valid for the new type.
                updateTempRatings(i, tempSpinner.getSelectedItemPosition(), edited);
                updateSections(matSpinner.getSelectedItemPosition(), i, edited);
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        whoSpinner = (ElMySpinner) getView().findViewById(R.id.spwho_currcsa);
        whoSpinner.setOnTouchListener(consumeTouchListener);
        StringArrayAdapter whoAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.arr_wire_csawho));
        whoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        whoSpinner.setAdapter(whoAdapter);
        whoSpinner.setOnTouchListener(consumeTouchListener);
        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 fixes the count at 3 and makes the field unfocusable. While the field
                // is disabled, recalculate ignores its text and uses 3. This listener does not
                // check edited.
                if (i == 0) {
                    onpEdit.setText("3");
                    onpEdit.setEnabled(false);
                    onpEdit.setFocusable(false);
                    onpEdit.setFocusableInTouchMode(false);
                } else {
                    onpEdit.setEnabled(true);
                    onpEdit.setFocusable(true);
                    onpEdit.setFocusableInTouchMode(true);
                }
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        matSpinner = (ElMySpinner) getView().findViewById(R.id.spMat_currcsa);
        matSpinner.setOnTouchListener(consumeTouchListener);
        StringArrayAdapter matAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.wire_select_mat));
        matAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        matSpinner.setAdapter(matAdapter);
        matSpinner.setOnTouchListener(consumeTouchListener);
        matSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new material changes the section table, so sections are rebuilt before
                // recalculating.
                updateSections(i, typeSpinner.getSelectedItemPosition(), edited);
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        tempSpinner = (ElMySpinner) getView().findViewById(R.id.spTemp_currcsa);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        List<String> temperatureList = new ArrayList<>();
        // The initial temperature list comes from csa_temp60, the same array updateTempRatings
        // uses for type 0.
        for (int i = 0; i < getResources().getStringArray(R.array.csa_temp60).length; i++) {
            temperatureList.add(String.valueOf(getResources().getStringArray(R.array.csa_temp60)[i]));
        }
        tempAdapter = new StringArrayAdapter(getActivity(), temperatureList);
        tempAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tempSpinner.setAdapter(tempAdapter);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        onpEdit = (ElMyEdit) getView().findViewById(R.id.onp_currcsa);
        // TYPE_NULL keeps the system soft keyboard from opening. Touch and focus go to the
        // inherited listeners instead.
        onpEdit.setInputType(InputType.TYPE_NULL);
        onpEdit.setOnTouchListener(keyTouchListener);
        onpEdit.setOnFocusChangeListener(focusListener);
        // DigitInputFilter limits what can be typed into the count field.
        onpEdit.setFilters(new InputFilter[]{new DigitInputFilter()});
        onpEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty field or a lone dot cannot be parsed, so the result is cleared instead
                // of recalculated.
                if ("".equals(charSequence.toString()) || ".".equals(charSequence.toString())) {
                    clearResult();
                } else {
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        sectionSpinner = (ElMySpinner) getView().findViewById(R.id.spSection_currcsa);
        sectionSpinner.setOnTouchListener(consumeTouchListener);
        List<String> sectionList = new ArrayList<>();
        // The initial entries come from sizeLabelsD, the table updateSections picks for material 0
        // with any type other than 4 or 5.
        for (int i = 0; i < tables.sizeLabelsD.length; i++) {
            sectionList.add( tables.sizeLabelsD[i] + formatter.awgToMillimeters(tables.sizeLabelsD[i]) );
        }
        sectionAdapter = new StringArrayAdapter(getActivity(), sectionList);
        sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setAdapter(sectionAdapter);
        sectionSpinner.setOnTouchListener(consumeTouchListener);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        userFactorEdit = (ElMyEdit) getView().findViewById(R.id.iec_user_factor);
        userFactorEdit.setInputType(InputType.TYPE_NULL);
        userFactorEdit.setOnTouchListener(keyTouchListener);
        userFactorEdit.setOnFocusChangeListener(focusListener);
        // DecimalInputFilter2 allows decimal input in the user factor field.
        userFactorEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        userFactorEdit.setText("1");
        userFactorEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty field or a lone dot is ignored here. recalculate then keeps the
                // previous userFactor.
                if (!"".equals(charSequence.toString()) && !".".equals(charSequence.toString())) {
                    // Values above 1 are rejected. For example, 1.5 shows the no_user toast and
                    // the text is reset to 1. That setText fires this watcher again, which
                    // recalculates with 1 before the outer call below recalculates once more.
                    if (Float.parseFloat(userFactorEdit.getText().toString()) > 1) {
                        showToast(R.string.no_user);
                        userFactorEdit.setText("1");
                        userFactorEdit.clearFocus();
                        userFactorEdit.requestFocus();
                    }
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();

        // Cleared so that listener callbacks fired while onStart restores the saved state skip
        // their work, leaving onStart in control of the rebuilds.
        edited = false;
        SharedPreferences.Editor preferencesEditor = prefs28.edit();
        preferencesEditor.putInt("type", typeSpinner.getSelectedItemPosition());
        preferencesEditor.putInt("who", whoSpinner.getSelectedItemPosition());
        preferencesEditor.putInt("mat", matSpinner.getSelectedItemPosition());
        preferencesEditor.putInt("temp", tempSpinner.getSelectedItemPosition());
        preferencesEditor.putString("onp", onpEdit.getText().toString());
        // The section position is relative to the list on screen now, which onStart rebuilds from
        // the saved material and type before restoring it.
        preferencesEditor.putInt("sec", sectionSpinner.getSelectedItemPosition());

        preferencesEditor.putBoolean("onp_enabled", onpEdit.isEnabled());
        preferencesEditor.putString("user", userFactorEdit.getText().toString());
        // apply writes the changes in the background without blocking the pause.
        preferencesEditor.apply();

    }

    /**
     * Disabling moreButton prevents a report from being built while no result is shown.
     */
    private void clearResult() {
        resultView.setText("");
        moreButton.setEnabled(false);
    }

    /**
     * The parameter hides the edited field. Listeners pass the field, while onStart and the clear
     * button pass true to force a result.
     */
    private void recalculate(boolean edited) {
        if (edited) {
            int mat = matSpinner.getSelectedItemPosition();
            int section = sectionSpinner.getSelectedItemPosition();
            int type = typeSpinner.getSelectedItemPosition();
            int who = whoSpinner.getSelectedItemPosition();
            int temp = tempSpinner.getSelectedItemPosition();
            // The base current is looked up in the table chosen by who, type and material, at the
            // selected section position.
            double[] arrFactor = tables.getCurrentTable(who, type, mat);
            double baseIk = tables.getOrZero(arrFactor, section);
            // 3 is used whenever the count field is disabled, that is, when the first who entry is
            // selected.
            double droplen = 3;
            try {
                if (onpEdit.isEnabled()) {
                    droplen = Double.parseDouble(onpEdit.getText().toString());
                }
            } catch (Exception e) {
                clearResult();
                return;
            }
            // A count of zero or less clears the result instead of looking up a bundling factor.
            if (droplen <= 0) {
                clearResult();
            } else {
                tempFactor = tables.getFactorByIndex(type, temp);
                onpFactor = tables.getBundlingFactor(droplen);
                if (!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())) {
                    userFactor = Double.parseDouble(userFactorEdit.getText().toString());
                    // A user factor of zero or less is treated as 1. For example, text 0 gives 1,
                    // while text 0.8 gives 0.8.
                    if (userFactor <= 0) {
                        userFactor = 1;
                    }
                }
                // Shows the product of the four factors, rounded by formatValue to 2 decimals. For
                // example, a base of 30 with tempFactor 0.88, onpFactor 0.8 and userFactor 1 gives
                // 30 × 0.88 × 0.8 = 21.12.
                resultView.setText(getResources().getString(R.string.calc_i_res).concat(" ").concat(NumberFormatter.formatValue(onpFactor * baseIk * tempFactor * userFactor, 2).concat(" ").concat(getResources().getString(R.string.om_label_I))));

                // мин сечение
                switch (mat) {
                    // For material 0, section positions 0 to 2 show the info icon. For material 1,
                    // only positions 0 and 1 do. Any other material leaves the icon as it was.
                    case 0:
                        if (section < 3) {
                            infoImage.setVisibility(View.VISIBLE);
                        } else {
                            infoImage.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 1:
                        if (section == 0 || section == 1) {
                            infoImage.setVisibility(View.VISIBLE);
                        } else {
                            infoImage.setVisibility(View.INVISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Re-enabled only on this path, where a result has just been written.
                moreButton.setEnabled(true);
            }
        }

    }

    /**
     * Builds a complete HTML page: a result table holding the shown text, then an input data
     * table, then a timestamp. Each row is a two-column tr with the value column set to 35% width.
     */
    private String buildReportHtml() {

        String datas = "<tr><td colspan = 2 align = 'center'>" + resultView.getText().toString()
                + "</td></tr>";

        String whoworst = whoSpinner.getSelectedItem().toString();
        String material = matSpinner.getSelectedItem().toString();
        String insulation = typeSpinner.getSelectedItem().toString();
        String sections = sectionSpinner.getSelectedItem().toString();

        String whoworstPrint = "<tr><td colspan = 2 align = 'center'>" + whoworst +
                "</td></tr>";

        String typePrint = "<tr><td>" + getResources().getString(R.string.material_label) +
                "</td><td style ='width:35%;'>" + material +
                "</td></tr>";

        String insulationPrint = "<tr><td>" + getResources().getString(R.string.insul_type) +
                "</td><td style ='width:35%;'>" + insulation +
                "</td></tr>";
        // The insulation variable is reused here to hold the selected ambient temperature text.
        insulation = tempSpinner.getSelectedItem().toString();
        String temperaturePrint = "<tr><td>" + getResources().getString(R.string.ambient_label) +
                "</td><td style ='width:35%;'>" + insulation +
                "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.t_correction_res) +
                "</td><td style ='width:35%;'>" + tempFactor + "" + "</td></tr>";

        // The count is parsed again from the text, apart from recalculate. Empty, lone dot or
        // non-positive text falls back to 3, and the int cast truncates, so 2.9 prints as 2.
        double droplen=3;
        if (!"".equals(onpEdit.getText().toString()) && !".".equals(onpEdit.getText().toString())) {
            droplen = Double.parseDouble(onpEdit.getText().toString());
            if (droplen <= 0) {
                droplen = 3;
            }
        }
        String numberPrint = "<tr><td>" + getResources().getString(R.string.drop_count_label) +
                "</td><td style ='width:35%;'>" + (int)(droplen) +
                "</td></tr><tr><td>" + getResources().getString(R.string.onp_correction_res) +
                "</td><td style ='width:35%;'>" + onpFactor + "" + "</td></tr>";

        // Parsed the same way as in recalculate: empty or lone dot text, or a value of zero or
        // less, prints as 1.
        double userFact=1;
        if (!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())) {
            userFact = Double.parseDouble(userFactorEdit.getText().toString());
            if (userFact <= 0) {
                userFact = 1;
            }
        }
        String userFactorPrint = "<tr><td>" + getResources().getString(R.string.user_factor) +
                "</td><td >" + userFact +
                "</td></tr>";

        String sectionPrint = "<tr><td>" + getResources().getString(R.string.section_label) +
                "</td><td style ='width:35%;'>" + sections +
                "</td></tr>";

        // The inherited loadReportText result is placed inside the page's style element.
        String navigationPrint = loadReportText();

        // Date and time in the device's default locale and format.
        String timeStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // ViewCompat returns 1 for LAYOUT_DIRECTION_RTL. In that case an extra HTML tag with
        // dir='rtl' goes before the html element.
        String dirHTML = ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "";

        // Input rows appear in this order: who, material, section, insulation, ambient temperature
        // with its factor, count with its factor, user factor.
        return "<!doctype html>" + dirHTML +
                "<html class='no-js' lang='ru'>" +
                "<head>" + " <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "<meta name='author' content=''>" + "<style type='text/css'>" + navigationPrint + "</style></head>" +
                "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.pbui_name) + "</i></p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                datas + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label)
                + "</th></tr>" + whoworstPrint + typePrint + sectionPrint + insulationPrint + temperaturePrint + numberPrint + userFactorPrint + "</table>" +
                "<p align = 'right'>" + timeStamp + "</p>" + "</div></body></html>";
    }

    /**
     * Returns the bare size label of the selected section entry, so updateSections can find the
     * same size in the table it switches to.
     */
    private String getClipboardText() {
        int position = sectionSpinner.getSelectedItemPosition();
        String clipText = (String) sectionSpinner.getAdapter().getItem(position);
        // Keeps the trimmed text before the first '|' and drops the awgToMillimeters part that
        // follows it.
        return clipText.substring(0, clipText.indexOf('|')).trim();
    }

    /**
     * Refills the section list from the size label array chosen by material and insulation type,
     * and keeps the current size selected when the new array contains it.
     */
    private void updateSections(int mat, int insulationTypeIndex, boolean edited) {
        if (edited) {
            // Read before clear, because clearing the adapter discards the current selection text.
            String clip = getClipboardText();
            // An empty adapter is left untouched, and so is the spinner selection.
            if (sectionAdapter.getCount() != 0) {
                sectionAdapter.clear();
                int newposition = 0;
                switch (mat) {
                    case 0:
                        if(insulationTypeIndex==4) {
                            for (int i = 0; i < tables.sizeLabelsE.length; i++) {
                                // If a label matches more than once, the last match wins. With no
                                // match, position 0 is selected.
                                if (tables.sizeLabelsE[i].equals(clip)) {
                                    newposition = i;
                                }
                                sectionAdapter.add(tables.sizeLabelsE[i] + formatter.awgToMillimeters(tables.sizeLabelsE[i]));
                            }
                        }
                        else if (insulationTypeIndex==5) {
                            for (int i = 0; i < tables.sizeLabelsF.length; i++) {
                                if (tables.sizeLabelsF[i].equals(clip)) {
                                    newposition = i;
                                }
                                sectionAdapter.add(tables.sizeLabelsF[i] + formatter.awgToMillimeters(tables.sizeLabelsF[i]));
                            }
                        }
                        else {
                            for (int i = 0; i < tables.sizeLabelsD.length; i++) {
                                if (tables.sizeLabelsD[i].equals(clip)) {
                                    newposition = i;
                                }
                                sectionAdapter.add(tables.sizeLabelsD[i] + formatter.awgToMillimeters(tables.sizeLabelsD[i]));
                            }
                        }
                        break;
                    case 1:
                        if(insulationTypeIndex==4) {
                            for (int i = 0; i < tables.sizeLabelsH.length; i++) {
                                if(tables.sizeLabelsH[i].equals(clip)) {
                                    newposition = i;
                                }
                                sectionAdapter.add(tables.sizeLabelsH[i] + formatter.awgToMillimeters(tables.sizeLabelsH[i]));
                            }
                        }
                        else if (insulationTypeIndex==5) {
                            for (int i = 0; i < tables.sizeLabelsI.length; i++) {
                                if(tables.sizeLabelsI[i].equals(clip)) {
                                    newposition=i;
                                }
                                sectionAdapter.add(tables.sizeLabelsI[i] + formatter.awgToMillimeters(tables.sizeLabelsI[i]));
                            }
                        }
                        else {
                            for(int i=0; i< tables.sizeLabelsG.length; i++) {
                                if(tables.sizeLabelsG[i].equals(clip)) {
                                    newposition=i;
                                }
                                sectionAdapter.add(tables.sizeLabelsG[i]+formatter.awgToMillimeters(tables.sizeLabelsG[i]));
                            }
                        }
                        break;
                }
                // Selects the position found for the old size label, or 0.
                sectionSpinner.setSelection(newposition);
            }
        }

    }

    /**
     * Refills the temperature list for the given insulation type and clamps the requested
     * selection to the new list's last position.
     */
    private void updateTempRatings(int tempposition, int selectedtempposition, boolean edited) {
        int currPosition=0;
        if (edited) {
            if (tempAdapter.getCount() != 0) {
                tempAdapter.clear();
                // Type 0, and any index outside 1 to 5, falls to the default branch and uses
                // csa_temp60.
                switch (tempposition) {
                    default:
                        for (int i = 0; i < getResources().getStringArray(R.array.csa_temp60).length; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp60)[i]));
                            // After the loop, currPosition holds the last index, or 0 if the array
                            // is empty.
                            currPosition = i;
                        }
                        // Clamps the selection to the last index. For example, a previous
                        // selection of 7 with a new list of 5 entries becomes 4.
                        if (selectedtempposition >= currPosition) {
                            selectedtempposition = currPosition;
                        }
                        break;
                    case 1:
                        for (int i = 0; i < getResources().getStringArray(R.array.csa_temp75).length; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp75)[i]));
                            currPosition = i;
                        }
                        if (selectedtempposition >= currPosition) {
                            selectedtempposition = currPosition;
                        }
                        break;
                    case 2:
                        for (int i = 0; i < getResources().getStringArray(R.array.csa_temp90).length; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp90)[i]));
                            currPosition = i;
                        }
                        if (selectedtempposition >= currPosition) {
                            selectedtempposition = currPosition;
                        }
                        break;
                    case 3:
                        for (int i = 0; i < getResources().getStringArray(R.array.csa_temp110).length; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp110)[i]));
                            currPosition = i;
                        }
                        if (selectedtempposition >= currPosition) {
                            selectedtempposition = currPosition;
                        }
                        break;
                    case 4:
                        for (int i = 0; i < getResources().getStringArray(R.array.csa_temp125).length; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp125)[i]));
                            currPosition = i;
                        }
                        if (selectedtempposition >= currPosition) {
                            selectedtempposition = currPosition;
                        }
                        break;
                    case 5:
                        for (int i = 0; i < getResources().getStringArray(R.array.csa_temp200).length; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.csa_temp200)[i]));
                            currPosition = i;
                        }
                        if (selectedtempposition >= currPosition) {
                            selectedtempposition = currPosition;
                        }
                        break;
                }
                // Applies the clamped position, so a selection past the end of the list is never
                // requested.
                tempSpinner.setSelection(selectedtempposition);
            }
        }
    }

}
