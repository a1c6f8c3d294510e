/*
 * Computes the permissible current of a cable from spinner choices and shows it in a result line;
 * the class comment calls this a calculation by IEC standards. onActivityCreated wires the
 * spinners, the buttons and the user-factor field, and onStart restores saved positions from
 * prefs32 in dependency order before recalculating. The who, mat and isol choices decide which
 * lists the other spinners hold, through the update*List methods, and each selection ends in
 * recalculate. The inherited edited flag gates all of this: it is set only by touch listeners and
 * cleared in onPause and by the clear button. buildReportHtml turns the current state into an HTML
 * page for CommentFragment or MainCalcActivity.
 */
package buba.electric.mobileelectrician.cable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.HelpFragment;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Расчет допустимого тока кабеля по стандартам IEC
 */

public class IecCableFragment extends ElectricKeyboardFragment {

    /**
     * Supplies every table the fragment reads: the common and per-material section lists, the
     * rating tables and the grouping, derating and ambient factors.
     */
    private CableCalculator table = new CableCalculator();

    /**
     * Spinners whose selected positions feed recalculate and are saved in onPause; the clearance,
     * count, temperature, isolation and section lists are refilled in place when the choices they
     * depend on change.
     */
    private ElMySpinner whoSpinner = null, isolSpinner = null, matSpinner = null, tempSpinner = null,
            countSpinner = null, sectionSpinner = null, clearSpinner = null, thermalSpinner = null;
    /**
     * Holds the user factor typed on the app's own keyboard; its text is parsed on each change and
     * saved as a string.
     */
    private ElMyEdit userFactorEdit = null;
    /**
     * Set from the has_three_panes resource; chooses between replacing the calculation_fragment
     * pane and starting a new activity for the report and the help page.
     */
    private boolean threePanes = false;
    /**
     * Adapters kept as fields so the update*List methods can clear and refill them without
     * rebuilding the spinners.
     */
    private ArrayAdapter<String> sectionAdapter = null, tempAdapter = null, clearAdapter = null, countAdapter = null, isolAdapter = null;
    private TextView resultText, tempLabel, clearLabel;
    /**
     * Private preferences that carry spinner positions, the user factor text and the "trw" row
     * visibility flag from onPause to the next onStart.
     */
    private SharedPreferences prefs32;
    /**
     * currentRow holds the clearance spinner, thermalRow the thermal-resistivity spinner, and
     * montagePanel the full-size picture that the montage button toggles.
     */
    private LinearLayout currentRow, thermalRow, montagePanel;
    private NumberFormatter sizeFormatter = new NumberFormatter();
    private ImageView montageImage;
    /**
     * Tracks whether montagePanel is showing, so the montage button knows whether to load the
     * picture or hide it.
     */
    private boolean montageShown = false;
    /**
     * Factors filled by recalculate and read again by buildReportHtml, so the report lists what
     * the last calculation used; the clear button resets them all to 1.0.
     */
    private double tempFactor = 1.0, groupFactor = 1.0, resistFactor = 1.0,  clearFactor = 1.0, userFactor = 1.0;

    /**
     * Sets the layout the base class inflates and opens the preference store before any view
     * exists, because onStart reads from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.iec_current;
        prefs32 = getActivity().getSharedPreferences(getString(R.string.iecisave_name), Context.MODE_PRIVATE);
    }

    /**
     * Hides the montage picture if it is showing and reports whether it did, so a caller can tell
     * that the panel was closed; it returns false and changes nothing when the panel is already
     * hidden.
     */
    public boolean getClipboardText() {
        boolean panelClosed = false;
        if (montagePanel.getVisibility() == View.VISIBLE) {
            montagePanel.setVisibility(View.GONE);
            montageShown = false;
            panelClosed = true;
        }
        return panelClosed;
    }

    /**
     * Restores the saved state. All update calls pass true, so they run even though onPause left
     * edited false. Lists are refilled before their positions are set, because the list contents
     * depend on who, isol and mat: a restored index applied to the wrong list could point past its
     * end.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The clearance row visibility is restored directly from "trw" instead of being derived
        // from who and count, since the who listener only fires later.
        if ( prefs32.getBoolean("trw", true) ) {
            currentRow.setVisibility(View.VISIBLE);
        } else {
            currentRow.setVisibility(View.GONE);
        }
        // who and mat go first because every later list depends on them; the listeners these
        // setSelection calls trigger run with edited false after onPause, so they do no work of
        // their own.
        whoSpinner.setSelection(prefs32.getInt("who", 0));
        matSpinner.setSelection(prefs32.getInt("mat", 0));
        updateIsolationList(prefs32.getInt("who", 0), true);
        // The saved isol position is applied after updateIsolationList has put in the list that
        // matches the saved who.
        isolSpinner.setSelection(prefs32.getInt("isol", 0));
        updateTempList(prefs32.getInt("isol", 0), prefs32.getInt("temp", 0), true);
        updateCountList(prefs32.getInt("who", 0), prefs32.getInt("count", 0), true);
        updateSectionList(prefs32.getInt("mat", 0), prefs32.getInt("who", 0), true);
        // The saved section position is applied after updateSectionList, which has already picked
        // an index by matching areas; this call then overrides that choice with the stored index.
        sectionSpinner.setSelection(prefs32.getInt("sec", 0));
        updateClearanceList(prefs32.getInt("who", 0), prefs32.getInt("clear", 0), true);
        thermalSpinner.setSelection(prefs32.getInt("therm", 0));
        userFactorEdit.setText(prefs32.getString("user", "1"));
        // One forced recalculation shows the result for the restored state, since the listener
        // callbacks are gated off.
        recalculate(true);
    }

    /**
     * Looks up every view, builds the adapters and attaches the listeners. Each selection listener
     * passes the current edited flag on, so lists are only refilled and results only recomputed
     * after the user has touched a control.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if ( getResources().getBoolean(R.bool.has_three_panes) ) {
            threePanes = true;
        }
        // The asserts hold only when assertions are enabled; the lookups below rely on the
        // inflated layout existing by now.
        assert getView() != null;
        Button myButton = getView().findViewById(R.id.button_more);
        myButton.setEnabled(true);
        // Builds the HTML report when the button is tapped, so it reflects the current selections
        // and the factors from the last recalculation.
        myButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String pasteStr = buildReportHtml();
                // On three-pane layouts the report replaces the calculation pane and goes on the
                // back stack, so Back returns to this calculator.
                if ( threePanes ) {
                    CommentFragment detail = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", pasteStr);
                    args.putString("app", getResources().getString(R.string.pbui_name) );
                    detail.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, detail);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    // On other layouts the same HTML and app name go as extras to
                    // MainCalcActivity, together with catIndex 41.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", pasteStr);
                    intent.putExtra("app", getResources().getString(R.string.pbui_name) );
                    startActivity(intent);
                }
            }
        });
        Button clearBtn = getView().findViewById(R.id.button_clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing edited first means the listeners triggered by the setSelection calls
                // below do nothing; only the explicit calls with true, and the final recalculate,
                // take effect.
                edited = false;
                // The section, isolation, temperature and count lists are refilled for material 0
                // and who 0 before position 0 is selected, so the resets come from the default tables.
                updateSectionList(0, 0, true);
                updateIsolationList(0, true);
                updateTempList(0, 0, true);
                updateCountList(0, 0, true);
                whoSpinner.setSelection(0);
                matSpinner.setSelection(0);
                tempSpinner.setSelection(0);
                sectionSpinner.setSelection(0);
                isolSpinner.setSelection(0);
                countSpinner.setSelection(0);
                thermalSpinner.setSelection(0);
                userFactorEdit.setText("1");
                // The factors are reset as well as the views, so a report built before the next
                // recalculation shows neutral 1.0 values.
                userFactor = 1.0;
                groupFactor = 1.0;
                tempFactor = 1.0;
                resistFactor = 1.0;
                clearFactor = 1.0;
                recalculate(true);
            }
        });
        montageImage = getView().findViewById(R.id.montageView);
        // Tapping the enlarged picture itself hides it, which has the same effect as the montage
        // button's second tap.
        montageImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    montagePanel.setVisibility(View.GONE);
                    montageShown = false;
            }
        });
        ImageButton montageBtn = getView().findViewById(R.id.bt_iec_montage);
        // Toggles the installation picture. When the panel is hidden it loads the asset chosen by
        // getMontageImagePath; when it is showing it hides it.
        montageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ( !montageShown ) {
                    InputStream is = null;
                    try {
                        is = getActivity().getAssets().open(getMontageImagePath());
                        Drawable montage = Drawable.createFromStream(is, null);
                        montageImage.setImageDrawable(montage);
                    } catch (Exception ignored) {
                        // If the asset cannot be opened or decoded, the handler returns before the
                        // panel is shown and before montageShown flips, so the next tap tries
                        // again.
                        return;
                    } finally {
                        // The stream is closed in finally whether decoding succeeded or not; an
                        // error while closing is ignored.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception ignored) {
                                // NOP
                            }
                        }
                    }
                    montagePanel.setVisibility(View.VISIBLE);
                } else {
                    montagePanel.setVisibility(View.GONE);
                }
                montageShown = !montageShown;
            }
        });
        ImageButton vdeInfoBtn = getView().findViewById(R.id.vde_curr_info);
        // Opens the help page named "iec_type", either as a fragment in the calculation pane with
        // a back-stack entry or as HelpActivity.
        vdeInfoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ( threePanes ) {
                    HelpFragment infodetail = new HelpFragment();
                    Bundle infoargs = new Bundle();
                    infoargs.putString("name", "iec_type");
                    infodetail.setArguments(infoargs);
                    FragmentTransaction infotransaction = getFragmentManager().beginTransaction();
                    infotransaction.replace(R.id.calculation_fragment, infodetail);
                    infotransaction.addToBackStack((String) null);
                    infotransaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    intent.putExtra("name", "iec_type");
                    startActivity(intent);
                }
            }
        });
        // montagePanel is looked up after the click listeners that use it are attached; they only
        // read it when tapped, by which time it is set.
        montagePanel = getView().findViewById(R.id.montageLayout);
        resultText = getView().findViewById(R.id.tv_currvde_res);
        // setTextAlignment exists from API 17, so older devices keep the layout's alignment.
        if (Build.VERSION.SDK_INT >= 17) {
            resultText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        clearLabel = getView().findViewById(R.id.iec_clear_label);
        tempLabel = getView().findViewById(R.id.tv_temp_curr_iec);
        currentRow = getView().findViewById(R.id.tr_cur_iec);
        thermalRow = getView().findViewById(R.id.tr_cur_therm);
        whoSpinner = getView().findViewById(R.id.spWho_vde);
        final ArrayAdapter<String> whoAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.arr_wire_vdewho));
        whoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        whoSpinner.setAdapter(whoAdapter);
        whoSpinner.setOnTouchListener(touchListener);
        // Reacts to a change of the who choice. Positions 7, 8 and 9 switch the temperature label
        // to the temp_ground string and show the thermal row; the clearance row is shown only for
        // those positions when count is not at position 0. Then the isolation, section and count
        // lists are rebuilt for the new who, and the result is recomputed.
        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if ( (i == 7) || (i == 8) || (i == 9) ) {
                    tempLabel.setText(getResources().getString(R.string.temp_ground));
                    thermalRow.setVisibility(View.VISIBLE);
                } else {
                    tempLabel.setText(getResources().getString(R.string.temp_air));
                    thermalRow.setVisibility(View.GONE);
                }
                if ( ( (i == 7) || (i == 8) || (i == 9) ) && (countSpinner.getSelectedItemPosition() != 0) ) {
                    currentRow.setVisibility(View.VISIBLE);
                    // The clearance list is refilled for the new who while keeping the current
                    // position where it fits; updateClearanceList clamps it otherwise.
                    updateClearanceList(i, clearSpinner.getSelectedItemPosition(), edited);
                } else {
                    currentRow.setVisibility(View.GONE);
                }
                // Isolation is rebuilt first; updateIsolationList also refreshes the temperature
                // list for the isolation index it settles on.
                updateIsolationList(i, edited);
                updateSectionList(matSpinner.getSelectedItemPosition(), i, edited);
                updateCountList(i, countSpinner.getSelectedItemPosition(), edited);
                recalculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        isolSpinner = getView().findViewById(R.id.spIsol_vde);
        // The isolation list is built as a mutable ArrayList because updateIsolationList clears
        // and refills the adapter; an adapter over a fixed array could not be cleared.
        final List<String> isolList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.arr_wire_vdeisol)));
        isolAdapter = new StringArrayAdapter(getActivity(), isolList);
        isolAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        isolSpinner.setAdapter(isolAdapter);
        isolSpinner.setOnTouchListener(touchListener);
        isolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The isolation index decides which temperature list applies, and together with
                // mat and who it decides the section list, so both are rebuilt before
                // recalculating.
                updateTempList(i, tempSpinner.getSelectedItemPosition(), edited);
                updateSectionList(matSpinner.getSelectedItemPosition(), whoSpinner.getSelectedItemPosition(), edited);
                recalculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        matSpinner = getView().findViewById(R.id.spMat_vde);
        final ArrayAdapter<String> matAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.wire_select_mat));
        matAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        matSpinner.setAdapter(matAdapter);
        matSpinner.setOnTouchListener(touchListener);
        matSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A material change only alters the section list; updateSectionList keeps the same
                // area where the new list has it.
                updateSectionList(i, whoSpinner.getSelectedItemPosition(), edited);
                recalculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        thermalSpinner = getView().findViewById(R.id.sp_thermal_iec);
        final ArrayAdapter<String> thermalAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.arr_wire_vdetherm));
        thermalAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        thermalSpinner.setAdapter(thermalAdapter);
        thermalSpinner.setOnTouchListener(touchListener);
        thermalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        tempSpinner = getView().findViewById(R.id.spTemp_vde);
        final List<String> tempList = new ArrayList<>();
        // Copies the resource array into a mutable list so updateTempList can later clear and
        // refill the adapter.
        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdetemp).length; i++) {
            tempList.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdetemp)[i]));
        }
        tempAdapter = new StringArrayAdapter(getActivity(), tempList);
        tempAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tempSpinner.setAdapter(tempAdapter);
        tempSpinner.setOnTouchListener(touchListener);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        countSpinner = getView().findViewById(R.id.spCount_vde);
        final List<String> countList = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdecount).length; i++) {
            countList.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdecount)[i]));
        }
        countAdapter = new StringArrayAdapter(getActivity(), countList);
        countAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        countSpinner.setAdapter(countAdapter);
        countSpinner.setOnTouchListener(touchListener);
        // A non-zero count with who 7 or 8 shows the clearance row with the D1 label, and with who
        // 9 with the D2 label; either way the clearance list is refilled for that who. Count 0
        // hides the row. For other who values with a non-zero count, the row is left as it is.
        countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if ( i != 0 ) {
                    if ( (whoSpinner.getSelectedItemPosition() == 7) || ((whoSpinner.getSelectedItemPosition() == 8)) ) {
                        clearLabel.setText(getResources().getString(R.string.iec_clear_labelD1));
                        currentRow.setVisibility(View.VISIBLE);
                        updateClearanceList(whoSpinner.getSelectedItemPosition(), clearSpinner.getSelectedItemPosition(), edited);
                    } else if (whoSpinner.getSelectedItemPosition() == 9) {
                        clearLabel.setText(getResources().getString(R.string.iec_clear_labelD2));
                        currentRow.setVisibility(View.VISIBLE);
                        updateClearanceList(whoSpinner.getSelectedItemPosition(), clearSpinner.getSelectedItemPosition(), edited);
                    }
                } else {
                    currentRow.setVisibility(View.GONE);
                }
                recalculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        clearSpinner = getView().findViewById(R.id.sp_clearance_iec);
        final List<String> clearList = new ArrayList<>();
        // The clearance list starts with the D1 values; updateClearanceList swaps in D2 for who 9.
        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeclearD1).length; i++) {
            clearList.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdeclearD1)[i]));
        }
        clearAdapter = new StringArrayAdapter(getActivity(), clearList);
        clearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        clearSpinner.setAdapter(clearAdapter);
        clearSpinner.setOnTouchListener(touchListener);
        clearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        sectionSpinner = getView().findViewById(R.id.spSection_vde);
        final List<String> sectionList = new ArrayList<>();
        // Builds the initial section labels from the common sections as "area mm² | diameter mm".
        // getSelectedSection later parses the area back out of the text before the first 'm', so
        // this format must stay.
        for (int i = 0; i < table.sectionsCommon.length; i++) {
            sectionList.add( NumberFormatter.formatValue(table.sectionsCommon[i], 1) + " mm\u00B2" +
                    " | " + NumberFormatter.formatValue(sizeFormatter.diameterFromArea(table.sectionsCommon[i]), 2) + " mm"
            );
        }
        sectionAdapter = new StringArrayAdapter(getActivity(), sectionList);
        sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setAdapter(sectionAdapter);
        sectionSpinner.setOnTouchListener(touchListener);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        userFactorEdit = getView().findViewById(R.id.iec_user_factor);
        // TYPE_NULL keeps the system keyboard away; input comes through keyTouchListener and
        // focusListener from ElectricKeyboardFragment.
        userFactorEdit.setInputType(InputType.TYPE_NULL);
        userFactorEdit.setOnTouchListener(keyTouchListener);
        userFactorEdit.setOnFocusChangeListener(focusListener);
        userFactorEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        userFactorEdit.setText("1");
        // Rejects user factors above 1. Empty text and a lone "." are skipped because they do not
        // parse. A value above 1 shows no_user and resets the text to "1"; that reset fires this
        // watcher again with "1", which recalculates. The clearFocus and requestFocus pair then
        // re-attaches focus to the field.
        userFactorEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    float num = Float.parseFloat(userFactorEdit.getText().toString());
                    if (num > 1) {
                        showToast(R.string.no_user);
                        userFactorEdit.setText("1");
                        userFactorEdit.clearFocus();
                        userFactorEdit.requestFocus();
                    }
                    recalculate(edited);
                }
            }
        });

    }

    /**
     * Clears edited, so listener callbacks caused by restoring views in onStart stay inert. Then
     * it writes every spinner position, the raw user factor text and whether the clearance row was
     * visible, with apply committing in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        edited = false;
        SharedPreferences.Editor ed = prefs32.edit();
        ed.putInt("who", whoSpinner.getSelectedItemPosition());
        ed.putInt("mat", matSpinner.getSelectedItemPosition());
        ed.putInt("temp", tempSpinner.getSelectedItemPosition());
        ed.putInt("sec", sectionSpinner.getSelectedItemPosition());
        ed.putInt("isol", isolSpinner.getSelectedItemPosition());
        ed.putInt("count", countSpinner.getSelectedItemPosition());
        ed.putInt("clear", clearSpinner.getSelectedItemPosition());
        ed.putInt("therm", thermalSpinner.getSelectedItemPosition());
        ed.putString("user", userFactorEdit.getText().toString());
        if ( currentRow.getVisibility() == View.VISIBLE ) {
            ed.putBoolean("trw", true);
        } else {
            ed.putBoolean("trw", false);
        }
        ed.apply();
    }

    /**
     * Any touch on a spinner marks the state as user-edited. Returning false lets the spinner
     * still handle the touch, so the dropdown opens as usual.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            edited = true;
            return false;
        }
    };

    /**
     * Refills the clearance spinner for who 7 or 8 from the D1 array and for who 9 from the D2
     * array, also setting the matching label. It works only when edited is true and the adapter is
     * not empty. An idx at or past the array length n becomes n - 1: a saved position 4 with a
     * three-entry array becomes 2. For any other who the list is not touched, but idx is still
     * selected.
     */
    private void updateClearanceList(int who, int idx, boolean edited) {
        if (edited) {
            if (clearAdapter.getCount() != 0) {
                switch (who) {
                    case 7:
                    case 8:
                        clearAdapter.clear();
                        clearLabel.setText(getResources().getString(R.string.iec_clear_labelD1));
                        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeclearD1).length; i++) {
                            clearAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdeclearD1)[i]));
                        }
                        if (idx >= getResources().getStringArray(R.array.arr_wire_vdeclearD1).length) {
                            idx = getResources().getStringArray(R.array.arr_wire_vdeclearD1).length - 1;
                        }
                        break;
                    case 9:
                        clearAdapter.clear();
                        clearLabel.setText(getResources().getString(R.string.iec_clear_labelD2));
                        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeclearD2).length; i++) {
                            clearAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdeclearD2)[i]));
                        }
                        if (idx >= getResources().getStringArray(R.array.arr_wire_vdeclearD2).length) {
                            idx = getResources().getStringArray(R.array.arr_wire_vdeclearD2).length - 1;
                        }
                        break;
                }
                clearSpinner.setSelection(idx);
            }
        }
    }

    /**
     * Chooses the isolation list for who and re-selects a fitting position. who 6 uses the F array
     * and keeps the current position. Any other who uses the default array, mapping position 4 to
     * 0 and position 5 to 2, for example a previous position 5 becomes 2. If the adapter is empty
     * nothing is refilled and the old position is reselected.
     */
    private void updateIsolationList(int who, boolean edited) {
        int whoIndex = 0, loopCount, indexVal;
        if (edited) {
            // The current position is read before clear, because clearing the adapter would change
            // what the spinner reports.
            indexVal = isolSpinner.getSelectedItemPosition();
            if (isolAdapter.getCount() != 0) {
                isolAdapter.clear();
                if (who == 6) {
                    loopCount = getResources().getStringArray(R.array.arr_wire_vdeisolF).length;
                    for (int i = 0; i < loopCount; i++) {
                        isolAdapter.add(getResources().getStringArray(R.array.arr_wire_vdeisolF)[i]);
                    }
                    whoIndex = indexVal;
                } else {
                    loopCount = getResources().getStringArray(R.array.arr_wire_vdeisol).length;
                    for (int i = 0; i < loopCount; i++) {
                            isolAdapter.add(getResources().getStringArray(R.array.arr_wire_vdeisol)[i]);
                    }
                    if ( (indexVal == 4) ) {
                        whoIndex = 0;
                    } else {
                        whoIndex = indexVal;
                    }
                    if (indexVal == 5) {
                        whoIndex = 2;
                    }
                }
            } else {
                whoIndex = indexVal;
            }
            isolSpinner.setSelection(whoIndex);
            // The temperature list depends on isolation, so it is refreshed with the chosen index.
            // This call passes the fragment's edited field, not the parameter, so from onStart,
            // where the field is false, it does nothing; onStart refreshes the temperature list
            // itself afterwards.
            updateTempList(whoIndex, tempSpinner.getSelectedItemPosition(), this.edited);
        }
    }

    /**
     * Uses the D1 count array for who 7 and 8 and the plain count array for every other who,
     * clamping idx to the last entry the same way as the clearance list, and only when edited is
     * true and the adapter is not empty.
     */
    private void updateCountList(int who, int idx, boolean edited) {
        if (edited) {
            if (countAdapter.getCount() != 0) {
                countAdapter.clear();
                switch (who) {
                    case 7:
                    case 8:
                        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdecountD1).length; i++) {
                            countAdapter.add(getResources().getStringArray(R.array.arr_wire_vdecountD1)[i]);
                        }
                        if (idx >= getResources().getStringArray(R.array.arr_wire_vdecountD1).length) {
                            idx = getResources().getStringArray(R.array.arr_wire_vdecountD1).length - 1;
                        }
                        break;
                    default:
                        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdecount).length; i++) {
                            countAdapter.add(getResources().getStringArray(R.array.arr_wire_vdecount)[i]);
                        }
                        if (idx >= getResources().getStringArray(R.array.arr_wire_vdecount).length) {
                            idx = getResources().getStringArray(R.array.arr_wire_vdecount).length - 1;
                        }
                        break;
                }
                countSpinner.setSelection(idx);
            }
        }
    }

    /**
     * The who parameter here receives an isolation index from every caller. Isolation 0, 1 and 4
     * get the plain temperature array, and all others get the "all" array. idx is clamped to the
     * last entry before it is selected.
     */
    private void updateTempList(int who, int idx, boolean edited) {
        if (edited) {
            if (tempAdapter.getCount() != 0) {
                tempAdapter.clear();
                switch (who) {
                    case 0:
                    case 1:
                    case 4:
                        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdetemp).length; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdetemp)[i]));
                        }
                        if (idx >= getResources().getStringArray(R.array.arr_wire_vdetemp).length) {
                            idx = getResources().getStringArray(R.array.arr_wire_vdetemp).length - 1;
                        }
                        break;
                    default:
                        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdetempall).length; i++) {
                            tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdetempall)[i]));
                        }
                        if (idx >= getResources().getStringArray(R.array.arr_wire_vdetempall).length) {
                            idx = getResources().getStringArray(R.array.arr_wire_vdetempall).length - 1;
                        }
                        break;
                }
                tempSpinner.setSelection(idx);
            }
        }
    }

    /**
     * Rebuilds the section list from getBaseValues for mat and who and keeps the same
     * cross-section area selected when the new list contains it. For example, with 2.5 selected
     * and a new list of 1.5, 2.5 and 4, index 1 is chosen. With no match the first entry is
     * chosen.
     */
    private void updateSectionList(int mat, int who, boolean edited) {
        if (edited) {
            int whoIndex = 0;
            double cSection;
            double sectionsArray[] = table.getBaseValues(mat, who);
            // The current area must be read before clear, because getSelectedSection parses the
            // adapter's present text; after clear it would read the new items or fail.
            cSection = getSelectedSection();
            if (sectionAdapter.getCount() != 0) {
                sectionAdapter.clear();
                for (int i = 0; i < sectionsArray.length; i++) {
                    // An exact double comparison works because both sides come from the same table
                    // values, one through the label text. The -1 that getSelectedSection returns
                    // on a parse failure matches nothing, so index 0 wins.
                    if (sectionsArray[i] == cSection) {
                        whoIndex = i;
                    }
                    sectionAdapter.add( NumberFormatter.formatValue(sectionsArray[i], 1) + " mm\u00B2" +
                            " | " + NumberFormatter.formatValue(sizeFormatter.diameterFromArea(sectionsArray[i]), 2) + " mm"
                    );
                }
            }
            // This runs even when the adapter was empty and not refilled, in which case position 0
            // is requested.
            sectionSpinner.setSelection(whoIndex);
        }
    }

    /**
     * Computes the current as rating × route factors × user factor × ambient factor. For who 7–9
     * the route factors are the clearance/count derating and the thermal factor; otherwise only
     * the grouping factor for count applies. For example, a rating of 24 with a group factor 0.8,
     * user factor 1 and ambient factor 0.94 gives 24 × 0.8 × 0.94 = 18.048, which is shown through
     * formatValue with 2 places and the current unit label.
     */
    private void recalculate(boolean edited) {
        if (edited) {
            String sendStr="";
            // An empty or "." factor leaves userFactor at its previous value. Zero or a negative
            // value becomes 1, so "0" gives 1.0, while "0.8" gives 0.8.
            if (!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())) {
                userFactor = Double.parseDouble(userFactorEdit.getText().toString());
                if (userFactor <= 0) {
                    userFactor = 1;
                }
            }
            double result, rateCurrent;
            int matIndex = matSpinner.getSelectedItemPosition();
            int secIndex = sectionSpinner.getSelectedItemPosition();
            int isolIndex = isolSpinner.getSelectedItemPosition();
            int whoIndex = whoSpinner.getSelectedItemPosition();
            // The rating table depends on material, who and isolation, and it is indexed by the
            // section position. The section list is rebuilt from getBaseValues on each relevant
            // change, so its positions line up with this table.
            double matTable[] = table.getRatingTable(matIndex, whoIndex, isolIndex);
            rateCurrent = matTable[secIndex];
            int countIndex = countSpinner.getSelectedItemPosition();
            int clearIndex = clearSpinner.getSelectedItemPosition();
            int thermalIndex = thermalSpinner.getSelectedItemPosition();
            if ( (whoIndex == 7) || (whoIndex == 8) || (whoIndex == 9) ) {
                // On the who 7–9 branch groupFactor is not touched, and on the other branch
                // resistFactor and clearFactor are not touched; the report picks rows to match, so
                // the untouched ones are not printed for the branch in use.
                resistFactor = table.getGroupingFactor(whoIndex, thermalIndex);
                clearFactor = table.getDerateFactor(whoIndex, countIndex, clearIndex);
                result = rateCurrent * clearFactor * resistFactor;
            } else {
                groupFactor = table.getCorrectionFactor(countIndex);
                result = rateCurrent * groupFactor;
            }
            result *= userFactor;
            int tempIndex = tempSpinner.getSelectedItemPosition();
            // The ambient factor uses the isolation index as well as who, matching how the
            // temperature list itself was chosen by isolation.
            tempFactor = table.getAmbientCorrection(whoIndex, isolIndex, tempIndex);
            result *= tempFactor;
            sendStr = getResources().getString(R.string.calc_i_res).concat(" ").concat(NumberFormatter.formatValue(result, 2)).concat(" ").concat(getResources().getString(R.string.om_label_I));
            resultText.setText(sendStr);
        }
    }

    /**
     * Reads the area back from the selected label by taking the text before the first 'm'. For
     * example, "2.5 mm² | 1.78 mm" gives "2.5 ", which parseDouble accepts because it trims
     * spaces. If the text does not parse, the method returns -1.
     */
    private double getSelectedSection() {
        double result;
        String selStr = (String) sectionSpinner.getAdapter().getItem(sectionSpinner.getSelectedItemPosition());
        selStr = selStr.substring(0, selStr.indexOf('m'));
        result = -(1.0);
        try {
            result = Double.parseDouble(selStr);
        } catch (NumberFormatException nfe) {
            // NOP
        }
        return result;
    }

    /**
     * Maps the who position to a picture asset under "vde/". For who 5 the isolation positions 1
     * and 3 pick e2, otherwise e3; for who 6 they pick f2, positions 0 and 2 pick f3, and any
     * other pick f31. Positions outside 0–9 fall back to a1.
     */
    private String getMontageImagePath() {
        String imagePath = "vde/a1.png";
        int whoIndex = whoSpinner.getSelectedItemPosition();
        int isolIndex = isolSpinner.getSelectedItemPosition();
        switch (whoIndex) {
            case 0:
                imagePath = "vde/a1.png";
                break;
            case 1:
                imagePath = "vde/a2.png";
                break;
            case 2:
                imagePath = "vde/b1.png";
                break;
            case 3:
                imagePath = "vde/b2.png";
                break;
            case 4:
                imagePath = "vde/c.png";
                break;
            case 5:
                if ( (isolIndex == 1) || (isolIndex == 3) ) {
                    imagePath = "vde/e2.png";
                } else {
                    imagePath = "vde/e3.png";
                }
                break;
            case 6:
                if ( (isolIndex == 1) || (isolIndex == 3) ) {
                    imagePath = "vde/f2.png";
                } else {
                    if ( (isolIndex == 0) || (isolIndex == 2) ) {
                        imagePath = "vde/f3.png";
                    } else {
                        imagePath = "vde/f31.png";
                    }
                }
                break;
            case 7:
            case 8:
                imagePath = "vde/d1.png";
                break;
            case 9:
                imagePath = "vde/d2.png";
                break;
        }
        return imagePath;
    }

    /**
     * Assembles a complete HTML page. It holds the app name, the result line, then a data table of
     * who and isolation, material, section, count with grouping or clearance rows, thermal rows,
     * temperature rows and the user factor, followed by a timestamp. The text from loadReportText
     * is placed inside the style element.
     */
    private String buildReportHtml() {
        String pVar = loadReportText();
        String pResStr="", pTitle;
        int whoIndex = whoSpinner.getSelectedItemPosition();
        pResStr += "<tr><td colspan = 2 align = 'center'>".concat(resultText.getText().toString()).concat("</td></tr>");
        pTitle = getResources().getString(R.string.factor_tempgD1_iec);
        String selected;
        selected = whoSpinner.getSelectedItem().toString();
        String tmpStr = "</td></tr>";
        String selectedMat = matSpinner.getSelectedItem().toString();
        String selectedIsol = isolSpinner.getSelectedItem().toString();
        String selectedTemp = tempSpinner.getSelectedItem().toString();
        // Position 0 of the temperature list is replaced by the fixed "30 °C" text in the report,
        // and on the who 7–9 branch below by "20 °C".
        if ( tempSpinner.getSelectedItemPosition() == 0 ) {
            selectedTemp = "30 °C";
        }
        String selectedSection = sectionSpinner.getSelectedItem().toString();
        String pMatStr="<tr><td colspan = 2 align = 'center'>".concat(selected + " " + selectedIsol).concat(tmpStr);
        pMatStr += "<tr><td>".concat(getResources().getString(R.string.material_label)).concat("</td><td style ='width:35%;'>").concat(selectedMat).concat("</td></tr>");
        String pSectionStr="<tr><td>".concat(getResources().getString(R.string.section_label)).concat("</td><td style ='width:35%;'>").concat(selectedSection).concat("</td></tr>");
        //Grouping
        String pClearStr = "", pCountLabelStr, pCountRawStr = "";
        pCountLabelStr = getResources().getString(R.string.res_count_type_iec);
        pCountRawStr = "<tr><td>".concat(pCountLabelStr).concat("</td><td >").concat(countSpinner.getSelectedItem().toString()).concat("</td></tr>");
        // This default count block includes the grouping factor. For who 7–9 it is rebuilt below
        // without it, adding clearance rows only when count is above position 0.
        pCountRawStr += "<tr><td>".concat(getResources().getString(R.string.factor_group_iec)).concat("</td><td >").concat((String.valueOf(groupFactor))).concat("</td></tr>");
        String userFactString = getResources().getString(R.string.user_factor), userFactVal, pUserStr;
        double uvalue = 1.0;
        // Parsed with the same rules as recalculate, so the printed user factor equals the one
        // used there, with empty or non-positive input shown as 1.0.
        if (!"".equals(userFactorEdit.getText().toString()) && !".".equals(userFactorEdit.getText().toString())) {
            uvalue = Double.parseDouble(userFactorEdit.getText().toString());
            if (uvalue <= 0) {
                uvalue = 1;
            }
        }
        userFactVal = String.valueOf(uvalue);
        pUserStr = "<tr><td>".concat(userFactString)
                .concat("</td><td >").concat(userFactVal)
                .concat("</td></tr>");
        String pTempStr = "<tr><td>".concat(tempLabel.getText().toString()).concat("</td><td style ='width:35%;'>").concat(selectedTemp).concat("</td></tr>");
        pTempStr += "<tr><td>".concat(getResources().getString(R.string.factor_temp_iec)).concat("</td><td style ='width:35%;'>").concat(String.valueOf(tempFactor)).concat("</td></tr>");
        String pResistStr = "";
        // For who 7–9 the temperature rows are rebuilt with the factor_tempg label, and
        // thermal-resistivity rows are added; position 0 of the thermal list is printed as "2,5
        // Km/W".
        if ( (whoIndex == 7) || (whoIndex == 8) || (whoIndex == 9) ) {
            selectedTemp = tempSpinner.getSelectedItem().toString();
            if ( tempSpinner.getSelectedItemPosition() == 0 ) {
                selectedTemp = "20 °C";
            }
            pTempStr = "<tr><td>".concat(tempLabel.getText().toString()).concat("</td><td style ='width:35%;'>").concat(selectedTemp).concat("</td></tr>");
            pTempStr += "<tr><td>".concat(getResources().getString(R.string.factor_tempg_iec)).concat("</td><td style ='width:35%;'>").concat(String.valueOf(tempFactor)).concat("</td></tr>");
            pResistStr = thermalSpinner.getSelectedItem().toString();
            if ( thermalSpinner.getSelectedItemPosition() == 0 ) {
                pResistStr = "2,5 Km/W";
            }
            pResistStr = "<tr><td>".concat(getResources().getString(R.string.iec_therm_labelD)).concat("</td><td style ='width:35%;'>").concat(pResistStr).concat("</td></tr>");
            pResistStr += "<tr><td>".concat(getResources().getString(R.string.factor_resist_iec)).concat("</td><td style ='width:35%;'>").concat(String.valueOf(resistFactor)).concat("</td></tr>");
        }
        // who 7 and 8 use the D1 clearance labels with the pTitle set earlier; who 9 below
        // switches both the clearance label and pTitle to the D2 strings.
        if ( (whoSpinner.getSelectedItemPosition() == 7) || (whoSpinner.getSelectedItemPosition() == 8) ) {
            if ( countSpinner.getSelectedItemPosition() > 0 ) {
                pClearStr = "<tr><td>".concat(getResources().getString(R.string.res_iec_clear_labelD1)).concat("</td><td >").concat(clearSpinner.getSelectedItem().toString()).concat("</td></tr>");
                pClearStr += "<tr><td>".concat(pTitle).concat("</td><td >").concat(String.valueOf(clearFactor)).concat("</td></tr>");
            }
            pCountRawStr = "<tr><td>".concat(pCountLabelStr).concat("</td><td >").concat(countSpinner.getSelectedItem().toString()).concat("</td></tr>").concat(pClearStr);
        }
        if (whoSpinner.getSelectedItemPosition() == 9) {
            if ( countSpinner.getSelectedItemPosition() > 0 ) {
                pClearStr = "<tr><td>".concat(getResources().getString(R.string.res_iec_clear_labelD2)).concat("</td><td >").concat(clearSpinner.getSelectedItem().toString()).concat("</td></tr>");
                pTitle = getResources().getString(R.string.factor_tempgD2_iec);
                pClearStr += "<tr><td>".concat(pTitle).concat("</td><td >").concat(String.valueOf(clearFactor)).concat("</td></tr>");
            }
            pCountRawStr = "<tr><td>".concat(pCountLabelStr).concat("</td><td >").concat(countSpinner.getSelectedItem().toString()).concat("</td></tr>").concat(pClearStr);
        }
        pResStr += "</table><p></p><table width=100%>";
        String dataTitle = getResources().getString(R.string.res_data_label);
        pResStr += "<tr><th  colspan = 2 >".concat(dataTitle).concat("</th></tr>");
        // The row order of the data table is fixed here; pResistStr and pClearStr stay empty
        // outside their branches, so they add nothing to the page.
        String allDataStr = pMatStr + pSectionStr + pCountRawStr + pResistStr + pTempStr + pUserStr;
        // The timestamp uses the device's default locale and time zone through
        // DateFormat.getDateTimeInstance.
        String pDateStr = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        pResStr += allDataStr;
        pResStr += "</table>";
        pResStr += "<p align = 'right'>" + pDateStr + "</p>";
        // Layout direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL; in that case a dir='rtl' HTML tag
        // is written before the main html element so the page reads right to left.
        boolean RTL = (ViewCompat.getLayoutDirection(getView()) == 1);
        pVar = "<!doctype html>" + (RTL ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + pVar + "</style>" +
                "</head>" +
                "<body>" +
                "<div class='content'><p align='center'><i>" + getResources().getString(R.string.pbui_name) + "</i></p>" +
                "<table width=100%><tr><th  colspan = 2 >".concat(getResources().getString(R.string.res_calc_label)).concat("</th></tr>") +
                pResStr +
                "</div>" +
                "</body></html>";
        return pVar;
    }

}
