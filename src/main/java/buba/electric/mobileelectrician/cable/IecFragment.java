package buba.electric.mobileelectrician.cable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.HelpFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Picks the IEC cable section for a load given as current or power, from the installation method,
 * insulation, material, ambient temperature, grouping, length and allowed voltage drop. With the
 * breaker check on, it also picks a breaker rating that protects the chosen cable. A load
 * calculation may hand over its power, cos and report in the arguments.
 */
public class IecFragment extends ElectricKeyboardFragment implements TextWatcher {

    private boolean twoPane = false;
    private Button moreButton;
    private RadioButton rbCurrent, rbPower;
    private ImageView montageView, breakerCheck;
    private LinearLayout montageLayout, secRow, thermRow, breakerLayout;
    private InputError errorBar;
    private TextView tempLabel, clearLabel, resultText;
    private SharedPreferences savedPrefs, defaultPrefs;
    private ElMySpinner isolSpinner, matSpinner, tempSpinner;
    private ElMySpinner countSpinner, whoSpinner, phaseSpinner;
    private ElMySpinner clearSpinner, thermSpinner;
    private ElMySpinner lengthSpinner, dropSpinner;
    private ArrayAdapter<String> tempAdapter, isolAdapter;
    private ArrayAdapter<String> clearAdapter, countAdapter;
    private ElMyEdit currentEdit, powerEdit, cosEdit, voltageEdit;
    private ElMyEdit lengthEdit, lossEdit, userFactorEdit, reserveEdit;
    /**
     * Select which of current and power is typed in and which is derived from it.
     */
    private boolean byCurrent = true, byPower = false;
    /**
     * Every click on the breaker check inverts this, so callers set the opposite of the wanted
     * state before performClick.
     */
    private boolean breakerOn = false;
    private boolean montageShown = false;
    private NumberFormatter formulas = new NumberFormatter();
    private CableCalculator cableTable = new CableCalculator();
    /**
     * Set by recalculate and printed by buildReportHtml.
     */
    private double factorMethod = 1.0, factorGroup = 1.0, factorResist = 1.0, factorClear = 1.0;
    private double conductorTemp = 20;
    //result[] = 0:section, 1:count, 2:drop %, 3:drop V, 4:current reserve %, 5:length reserve %,
    //6:max length, 7:max current, 8:max power, 9:cable current, 10:cable power, 11:breaker, 12:minKz
    private double[] results = null;
    boolean groupsMode = false;
    boolean hasGroupsResult = false;
    private String groupCos = "1";
    private String groupPower = "0";
    private String groupsResult = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.iec_section;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        savedPrefs = getActivity().getSharedPreferences(getString(R.string.iecsecsave_name), Context.MODE_PRIVATE);
        Bundle args = getArguments();
        if (args != null) {
            // groupsMode is used up by the next onStart, hasGroupsResult stays until clear.
            hasGroupsResult = groupsMode = args.getBoolean("isGroups", false);
            groupCos = NumberFormatter.formatValue(args.getDouble("group_cos"), 2);
            groupPower = NumberFormatter.formatValue(args.getDouble("group_power"), 2);
            groupsResult = args.getString("groups_result");
            if (groupsResult == null) groupsResult = "";
        }
    }

    /**
     * Closes the installation picture if it is open. Returns true only in that case.
     */
    public boolean handleBackPressed() {
        boolean processed = false;
        if (montageLayout.getVisibility() == View.VISIBLE) {
            montageLayout.setVisibility(View.GONE);
            montageShown = false;
            processed = true;
        }
        return processed;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shared by length, drop and reserve: an empty entry or a lone "." shows the input error,
        // except in the optional reserve field.
        if (("".equals(s.toString()) || ".".equals(s.toString())) && s != reserveEdit.getText()) {
            showInputError(0);
        } else {
            recalculate(edited);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            twoPane = true;
        }

        assert getView() != null;
        Button resetButton = (Button) getView().findViewById(R.id.button_clear);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edited = false;
                byCurrent = true;
                byPower = false;
                powerEdit.setFocusable(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setText("");
                rbPower.setChecked(false);
                currentEdit.setFocusable(true);
                currentEdit.setEnabled(true);
                currentEdit.setFocusableInTouchMode(true);
                currentEdit.setText("");
                rbCurrent.setChecked(true);
                cosEdit.setText("");
                voltageEdit.setText("");
                lengthEdit.setText("");
                lossEdit.setText("3");
                userFactorEdit.setText("1");
                reserveEdit.setText("");
                // The click below inverts this and leaves the breaker check off.
                breakerOn = true;
                breakerCheck.performClick();
                // The lists are refilled for method 0 and isolation 0 before position 0 is set.
                isolSpinner.setSelection(0);
                updateIsolation(0, true);
                updateCount(0, 0, true);
                whoSpinner.setSelection(0);
                matSpinner.setSelection(0);
                phaseSpinner.setSelection(0);
                tempSpinner.setSelection(0);
                countSpinner.setSelection(0);
                clearSpinner.setSelection(0);
                thermSpinner.setSelection(0);
                lengthSpinner.setSelection(0);
                dropSpinner.setSelection(0);
                cosEdit.requestFocus();
                showInputError(0);
                hasGroupsResult = false;
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (results == null || results.length == 0 || results[0] == -1 || results[0] == -2) return;
                String report = buildReportHtml(hasGroupsResult ? groupsResult : "");
                if (twoPane) {
                    CommentFragment fragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", report);
                    args.putString("app", getResources().getString(R.string.res_output_puesize));
                    fragment.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, fragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", report);
                    intent.putExtra("app", getResources().getString(R.string.res_output_puesize));
                    startActivity(intent);
                }
            }
        });
        montageView = (ImageView) getView().findViewById(R.id.montageView);
        montageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                montageLayout.setVisibility(View.GONE);
                montageShown = false;
            }
        });

        ImageButton montageButton = (ImageButton) getView().findViewById(R.id.bt_iec_montage);
        montageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!montageShown) {
                    InputStream ims = null;
                    try {
                        ims = getActivity().getAssets().open(montageImageName());
                        Drawable d = Drawable.createFromStream(ims, null);
                        montageView.setImageDrawable(d);
                    } catch (Exception ex) {
                        return;
                    } finally {
                        if (ims != null) {
                            try {
                                ims.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    montageLayout.setVisibility(View.VISIBLE);
                } else {
                    montageLayout.setVisibility(View.GONE);
                }
                montageShown = !montageShown;
            }
        });

        ImageButton infoButton = (ImageButton) getView().findViewById(R.id.iec_sec_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twoPane) {
                    HelpFragment fragment = new HelpFragment();
                    Bundle args = new Bundle();
                    args.putString("name", "iec_type");
                    fragment.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, fragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    intent.putExtra("name", "iec_type");
                    startActivity(intent);
                }
            }
        });

        breakerLayout = (LinearLayout) getView().findViewById(R.id.ll_is_breaker);
        breakerCheck = (ImageView) getView().findViewById(R.id.is_breaker_check);
        breakerCheck.setOnTouchListener(consumeTouchListener);
        breakerCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (breakerOn) {
                    reserveEdit.setEnabled(false);
                    breakerCheck.setImageResource(R.drawable.btn_check_off);
                    breakerLayout.setVisibility(View.GONE);
                } else {
                    breakerCheck.setImageResource(R.drawable.btn_check_on);
                    reserveEdit.setEnabled(true);
                    breakerLayout.setVisibility(View.VISIBLE);
                }
                breakerOn = !breakerOn;
                recalculate(edited);
            }
        });

        clearLabel = (TextView) getView().findViewById(R.id.iec_clear_label);
        secRow = (LinearLayout) getView().findViewById(R.id.iec_sec_row);
        thermRow = (LinearLayout) getView().findViewById(R.id.tr_cur_therm);
        montageLayout = (LinearLayout) getView().findViewById(R.id.montageLayout);
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        tempLabel = (TextView) getView().findViewById(R.id.tviec_sec_temp);
        resultText = (TextView) getView().findViewById(R.id.tviec_sec_res);
        currentEdit = (ElMyEdit) getView().findViewById(R.id.etiec_sec_i);
        powerEdit = (ElMyEdit) getView().findViewById(R.id.etiec_sec_p);
        cosEdit = (ElMyEdit) getView().findViewById(R.id.etiec_sec_cos);
        voltageEdit = (ElMyEdit) getView().findViewById(R.id.etiec_sec_u);
        lengthEdit = (ElMyEdit) getView().findViewById(R.id.etiec_sec_len);
        lossEdit = (ElMyEdit) getView().findViewById(R.id.etiec_sec_drop);
        userFactorEdit = (ElMyEdit) getView().findViewById(R.id.iec_user_factor);
        reserveEdit = (ElMyEdit) getView().findViewById(R.id.et_reserve_breaker);
        // TYPE_NULL keeps the system keyboard from opening for these fields.
        for (ElMyEdit edit : new ElMyEdit[]{currentEdit, powerEdit, cosEdit, voltageEdit, lengthEdit, lossEdit, userFactorEdit, reserveEdit}) {
            edit.setInputType(InputType.TYPE_NULL);
            edit.setOnTouchListener(keyTouchListener);
            edit.setOnFocusChangeListener(focusListener);
            edit.setFilters(new InputFilter[] {new DecimalInputFilter2()});
        }
        lengthEdit.addTextChangedListener(this);
        lossEdit.addTextChangedListener(this);
        reserveEdit.addTextChangedListener(this);
        // Set before its watcher is attached, so this default does not start a calculation.
        userFactorEdit.setText("1");

        rbCurrent = (RadioButton) getView().findViewById(R.id.rbiec_sec_i);
        rbCurrent.setOnTouchListener(consumeTouchListener);
        rbPower = (RadioButton) getView().findViewById(R.id.rbiec_sec_p);
        rbPower.setOnTouchListener(consumeTouchListener);

        isolSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_sec_isol);
        List<String> isolist = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.arr_wire_vdeisol)));
        isolAdapter = new StringArrayAdapter(getActivity(), isolist);
        isolAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        isolSpinner.setAdapter(isolAdapter);
        isolSpinner.setOnTouchListener(consumeTouchListener);
        isolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTemp(position, tempSpinner.getSelectedItemPosition(), edited);
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        whoSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_sec_who);
        ArrayAdapter<String> whoAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.arr_wire_vdewho));
        whoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        whoSpinner.setAdapter(whoAdapter);
        whoSpinner.setOnTouchListener(consumeTouchListener);
        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Methods 7, 8 and 9 are in the ground: temp_ground label and the thermal row.
                if (position == 7 || position == 8 || position == 9) {
                    tempLabel.setText(getResources().getString(R.string.temp_ground));
                    thermRow.setVisibility(View.VISIBLE);
                } else {
                    tempLabel.setText(getResources().getString(R.string.temp_air));
                    thermRow.setVisibility(View.GONE);
                }
                if ((position == 7 || position == 8 || position == 9) && countSpinner.getSelectedItemPosition() != 0) {
                    secRow.setVisibility(View.VISIBLE);
                    updateClearance(position, clearSpinner.getSelectedItemPosition(), edited);
                } else {
                    secRow.setVisibility(View.GONE);
                }
                updateIsolation(position, edited);
                updateCount(position, countSpinner.getSelectedItemPosition(), edited);
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        matSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_sec_mat);
        ArrayAdapter<String> matAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.wire_select_mat));
        matAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        matSpinner.setAdapter(matAdapter);
        matSpinner.setOnTouchListener(consumeTouchListener);
        matSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        tempSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_sec_temp);
        tempAdapter = new StringArrayAdapter(getActivity(), new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.arr_wire_vdetemp))));
        tempAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tempSpinner.setAdapter(tempAdapter);
        tempSpinner.setOnTouchListener(consumeTouchListener);
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        countSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_sec_count);
        countAdapter = new StringArrayAdapter(getActivity(), new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.arr_wire_vdecount))));
        countAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        countSpinner.setAdapter(countAdapter);
        countSpinner.setOnTouchListener(consumeTouchListener);
        countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int who = whoSpinner.getSelectedItemPosition();
                if (position != 0 && (who == 7 || who == 8 || who == 9)) {
                    secRow.setVisibility(View.VISIBLE);
                    updateClearance(who, clearSpinner.getSelectedItemPosition(), edited);
                } else {
                    secRow.setVisibility(View.GONE);
                }
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        clearSpinner = (ElMySpinner) getView().findViewById(R.id.sp_clearance_sec);
        clearAdapter = new StringArrayAdapter(getActivity(), new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.arr_wire_vdeclearD1))));
        clearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        clearSpinner.setAdapter(clearAdapter);
        clearSpinner.setOnTouchListener(consumeTouchListener);
        clearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        thermSpinner = (ElMySpinner) getView().findViewById(R.id.sp_therm_sec);
        ArrayAdapter<String> thermAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.arr_wire_vdetherm));
        thermAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        thermSpinner.setAdapter(thermAdapter);
        thermSpinner.setOnTouchListener(consumeTouchListener);
        thermSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        phaseSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_sec_phase);
        ArrayAdapter<String> phaseAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.short_sort_of_current));
        phaseAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        phaseSpinner.setAdapter(phaseAdapter);
        phaseSpinner.setOnTouchListener(consumeTouchListener);
        phaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Phase option 2 fixes cos at 1 and locks the field.
                if (position == 2) {
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                } else {
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }
                updateDerived();
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        lengthSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_len);
        ArrayAdapter<String> lengthAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_section_len));
        lengthAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        lengthSpinner.setAdapter(lengthAdapter);
        lengthSpinner.setOnTouchListener(consumeTouchListener);
        lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        dropSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_drop);
        ArrayAdapter<String> dropAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.maxl_select_drop));
        dropAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropSpinner.setAdapter(dropAdapter);
        dropSpinner.setOnTouchListener(consumeTouchListener);
        dropSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        rbCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byCurrent = true;
                byPower = false;
                rbPower.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setFocusable(false);
                currentEdit.setEnabled(true);
                rbCurrent.setChecked(true);
                currentEdit.setFocusable(true);
                currentEdit.setFocusableInTouchMode(true);
                currentEdit.requestFocus();
            }
        });

        rbPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byCurrent = false;
                byPower = true;
                rbCurrent.setChecked(false);
                currentEdit.setEnabled(false);
                currentEdit.setFocusable(false);
                currentEdit.setFocusableInTouchMode(false);
                rbPower.setChecked(true);
                powerEdit.setEnabled(true);
                powerEdit.setFocusable(true);
                powerEdit.setFocusableInTouchMode(true);
                powerEdit.requestFocus();
            }
        });

        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError(0);
                } else {
                    // A cos above 1 is replaced by 1, which re-enters this watcher.
                    if (Float.parseFloat(cosEdit.getText().toString()) > 1) {
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    updateDerived();
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        voltageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError(0);
                } else {
                    updateDerived();
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        currentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError(0);
                } else {
                    // Only the focused field pushes its value to the other one, so current and
                    // power do not keep rewriting each other.
                    if (currentEdit.isFocused()) {
                        powerEdit.setText(calcPowerText());
                    }
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        powerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    showInputError(0);
                } else {
                    if (powerEdit.isFocused()) {
                        currentEdit.setText(calcCurrentText());
                    }
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        userFactorEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!("".equals(s.toString()) || ".".equals(s.toString()))) {
                    // A factor above 1 is replaced by 1, which re-enters this watcher.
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
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Fills the inputs either once from the groups arguments or from savedPrefs. Each list is
     * rebuilt with true before its saved index is applied.
     */
    @Override
    public void onStart() {
        super.onStart();

        formulas = new NumberFormatter();
        whoSpinner.setSelection(savedPrefs.getInt("who", 0));
        matSpinner.setSelection(savedPrefs.getInt("mat", 0));
        phaseSpinner.setSelection(savedPrefs.getInt("sort", 0));
        dropSpinner.setSelection(savedPrefs.getInt("edd", 0));
        lengthSpinner.setSelection(savedPrefs.getInt("edl", 0));
        updateIsolation(savedPrefs.getInt("who", 0), true);
        isolSpinner.setSelection(savedPrefs.getInt("isol", 0));
        updateTemp(savedPrefs.getInt("isol", 0), savedPrefs.getInt("temp", 0), true);
        updateCount(savedPrefs.getInt("who", 0), savedPrefs.getInt("count", 0), true);
        updateClearance(savedPrefs.getInt("who", 0), savedPrefs.getInt("clear", 0), true);
        thermSpinner.setSelection(savedPrefs.getInt("therm", 0));
        userFactorEdit.setText(savedPrefs.getString("user", "1"));
        if (groupsMode) {
            // The load calculation gives power and cos; length and voltage are left to the user.
            edited = false;
            setMode(false);
            powerEdit.setText(groupPower);
            currentEdit.setText("");
            cosEdit.setText(groupCos);
            lengthEdit.setText("");
            voltageEdit.setText("");
            lossEdit.setText("3");
            reserveEdit.setText("");
            breakerOn = true;
            breakerCheck.performClick();
            lengthEdit.requestFocus();
            showInputError(0);
            groupsMode = false;
        } else {
            setMode(savedPrefs.getBoolean("rbi", true));
            cosEdit.setText(savedPrefs.getString("cos", ""));
            currentEdit.setText(savedPrefs.getString("i", ""));
            powerEdit.setText(savedPrefs.getString("p", ""));
            voltageEdit.setText(savedPrefs.getString("u", ""));
            lengthEdit.setText(savedPrefs.getString("len", ""));
            lossEdit.setText(savedPrefs.getString("loss", "3"));
            reserveEdit.setText(savedPrefs.getString("reserve", ""));
            // The click below inverts the stored breaker state back.
            breakerOn = !savedPrefs.getBoolean("box", false);
            breakerCheck.performClick();
            recalculate(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = savedPrefs.edit();
        edited = false;
        editor.putBoolean("rbi", rbCurrent.isChecked());
        editor.putInt("mat", matSpinner.getSelectedItemPosition());
        editor.putInt("sort", phaseSpinner.getSelectedItemPosition());
        editor.putInt("temp", tempSpinner.getSelectedItemPosition());
        editor.putInt("who", whoSpinner.getSelectedItemPosition());
        editor.putInt("isol", isolSpinner.getSelectedItemPosition());
        editor.putInt("count", countSpinner.getSelectedItemPosition());
        editor.putInt("clear", clearSpinner.getSelectedItemPosition());
        editor.putInt("therm", thermSpinner.getSelectedItemPosition());
        editor.putInt("edl", lengthSpinner.getSelectedItemPosition());
        editor.putInt("edd", dropSpinner.getSelectedItemPosition());
        editor.putString("i", currentEdit.getText().toString());
        editor.putString("p", powerEdit.getText().toString());
        editor.putString("u", voltageEdit.getText().toString());
        editor.putString("cos", cosEdit.getText().toString());
        editor.putString("len", lengthEdit.getText().toString());
        editor.putString("loss", lossEdit.getText().toString());
        editor.putString("user", userFactorEdit.getText().toString());
        editor.putString("reserve", reserveEdit.getText().toString());
        editor.putBoolean("box", breakerOn);
        editor.apply();
    }

    // current typed in (true) or power typed in (false)
    private void setMode(boolean current) {
        byCurrent = current;
        byPower = !current;
        rbCurrent.setChecked(current);
        currentEdit.setEnabled(current);
        currentEdit.setFocusable(current);
        currentEdit.setFocusableInTouchMode(current);
        rbPower.setChecked(!current);
        powerEdit.setEnabled(!current);
        powerEdit.setFocusable(!current);
        powerEdit.setFocusableInTouchMode(!current);
    }

    // refreshes the field derived from the typed one
    private void updateDerived() {
        if (byCurrent) {
            powerEdit.setText(calcPowerText());
        } else if (byPower) {
            currentEdit.setText(calcCurrentText());
        }
    }

    /**
     * Methods 7 and 8 use the D1 clearance list and label, 9 uses D2; the others keep the list and
     * only take the position, for a later method in the ground. The wanted index is clamped to the
     * list.
     */
    private void updateClearance(int position, int value, boolean edited) {
        if (edited && clearAdapter.getCount() != 0) {
            int array;
            switch (position) {
                case 7:
                case 8:
                    array = R.array.arr_wire_vdeclearD1;
                    clearLabel.setText(getResources().getString(R.string.iec_clear_labelD1));
                    break;
                case 9:
                    array = R.array.arr_wire_vdeclearD2;
                    clearLabel.setText(getResources().getString(R.string.iec_clear_labelD2));
                    break;
                default:
                    clearSpinner.setSelection(Math.min(value, clearAdapter.getCount() - 1));
                    return;
            }
            value = refill(clearAdapter, array, value);
            clearSpinner.setSelection(value);
        }
    }

    /**
     * Methods 7 and 8 get the D1 count list; all others, 9 included, get the general list.
     */
    private void updateCount(int position, int value, boolean edited) {
        if (edited && countAdapter.getCount() != 0) {
            int array = (position == 7 || position == 8) ? R.array.arr_wire_vdecountD1 : R.array.arr_wire_vdecount;
            value = refill(countAdapter, array, value);
            countSpinner.setSelection(value);
        }
    }

    /**
     * position is an isolation index. The PVC insulations (0, 1 and 4) have the shorter
     * temperature list, the same split that getAmbientCorrection makes.
     */
    private void updateTemp(int position, int value, boolean edited) {
        if (edited && tempAdapter.getCount() != 0) {
            int array = (position == 0 || position == 1 || position == 4) ? R.array.arr_wire_vdetemp : R.array.arr_wire_vdetempall;
            value = refill(tempAdapter, array, value);
            tempSpinner.setSelection(value);
        }
    }

    /**
     * Method 6 has its own isolation list. For the others a selection at 4 or 5 moves to 0 or 2.
     * The temperature list is then rebuilt for the resulting isolation index.
     */
    private void updateIsolation(int position, boolean edited) {
        if (edited) {
            int index = isolSpinner.getSelectedItemPosition();
            if (isolAdapter.getCount() != 0) {
                if (position == 6) {
                    refill(isolAdapter, R.array.arr_wire_vdeisolF, index);
                } else {
                    refill(isolAdapter, R.array.arr_wire_vdeisol, index);
                    if (index == 4) index = 0;
                    if (index == 5) index = 2;
                }
            }
            isolSpinner.setSelection(index);
            updateTemp(index, tempSpinner.getSelectedItemPosition(), true);
        }
    }

    // refills the adapter from the array and returns index clamped to its last entry
    private int refill(ArrayAdapter<String> adapter, int array, int index) {
        String[] items = getResources().getStringArray(array);
        adapter.clear();
        for (String item : items) {
            adapter.add(item);
        }
        if (index >= items.length) index = items.length - 1;
        return index;
    }

    /**
     * Does nothing unless edited is true. Each pass ends either with a shown section and the
     * report button enabled, or with an error shown.
     */
    private void recalculate(boolean edited) {
        if (edited) {
            results = new double[0];
            factorGroup = 1.0;
            factorClear = 1.0;
            factorResist = 1.0;
            double userFactor = 1.0, reserveFactor = 1.0;
            double current, power, voltage, cos, length, loss;
            try {
                current = Double.parseDouble(currentEdit.getText().toString());
                power = Double.parseDouble(powerEdit.getText().toString());
                voltage = Double.parseDouble(voltageEdit.getText().toString());
                cos = Double.parseDouble(cosEdit.getText().toString());
                length = Double.parseDouble(lengthEdit.getText().toString());
                loss = Double.parseDouble(lossEdit.getText().toString());
            } catch (Exception e) {
                showInputError(0);
                return;
            }
            if ((power == 0 && powerEdit.isEnabled()) || current <= 0 || voltage <= 0 || cos == 0 || length <= 0 || loss <= 0) {
                showInputError(0);
                return;
            }
            if (!("".equals(userFactorEdit.getText().toString()) || ".".equals(userFactorEdit.getText().toString()))) {
                userFactor = Double.parseDouble(userFactorEdit.getText().toString());
                if (userFactor <= 0) userFactor = 1;
            }
            // The reserve is entered in percent: 25 gives 1.25. It counts only with the breaker on.
            if (breakerOn && !("".equals(reserveEdit.getText().toString()) || ".".equals(reserveEdit.getText().toString()))) {
                reserveFactor = 1 + Double.parseDouble(reserveEdit.getText().toString()) / 100;
                if (reserveFactor <= 0) reserveFactor = 1;
            }
            int whoPos = whoSpinner.getSelectedItemPosition();
            int tempPos = tempSpinner.getSelectedItemPosition();
            int matPos = matSpinner.getSelectedItemPosition();
            int isolPos = isolSpinner.getSelectedItemPosition();
            int phase = phaseSpinner.getSelectedItemPosition();
            // Length position 1 is in feet; drop position 1 is in volts and becomes a percentage.
            if (lengthSpinner.getSelectedItemPosition() == 1) length *= 0.3048;
            if (dropSpinner.getSelectedItemPosition() == 1) loss = 100 / (voltage / loss);

            factorMethod = cableTable.getAmbientCorrection(whoPos, isolPos, tempPos);
            double loadFactor;
            if (whoPos == 7 || whoPos == 8 || whoPos == 9) {
                factorClear = cableTable.getDerateFactor(whoPos, countSpinner.getSelectedItemPosition(), clearSpinner.getSelectedItemPosition());
                factorResist = cableTable.getGroupingFactor(whoPos, thermSpinner.getSelectedItemPosition());
                loadFactor = factorClear;
            } else {
                factorGroup = cableTable.getCorrectionFactor(countSpinner.getSelectedItemPosition());
                loadFactor = factorGroup;
            }
            try {
                results = findSection(current, matPos, whoPos, isolPos, phase, voltage, length, loss, cos,
                        factorMethod * loadFactor * factorResist * userFactor, reserveFactor);
            } catch (Exception e) {
                showInputError(0);
                return;
            }
            if (results[0] == -1 || results[0] == -2) {
                showInputError((int) -results[0]);
                return;
            }
            String temperature = (String) tempSpinner.getAdapter().getItem(tempPos);
            // The current per conductor is scaled back by the derating that the ambient
            // temperature does not cover, as on the maximum length screen.
            double wireCurrent = current / results[1];
            conductorTemp = cableTable.calculateTemperature(temperature, results[0], wireCurrent / (loadFactor * userFactor), tempPos, whoPos, isolPos, matPos, factorResist);
            String section = NumberFormatter.formatValue(results[0], 2).concat(" ").concat(getResources().getString(R.string.size_ed));
            if (results[1] > 1) section = NumberFormatter.formatValue(results[1], 0).concat(" \u00D7 ").concat(section);
            resultText.setText(section.concat(" | ").concat(String.valueOf(Math.round(conductorTemp))).concat(" \u00B0C"));
            errorBar.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    /**
     * Repeats the section selection with a growing current until the voltage drop fits loss and,
     * with the breaker on, a breaker rating lies between the load current and the current the
     * cable may carry (Ib <= In <= Iz). Returns {-1} when no section fits and {-2} when no breaker
     * rating is found; otherwise the values listed at results.
     */
    private double[] findSection(double current, int mat, int who, int isol, int phase, double voltage,
                                 double length, double loss, double cos, double factor, double reserveFactor) {
        double sigma = formulas.temperatureCorrection(20.0, mat);
        double[] sections = cableTable.getBaseValues(mat, who);
        double[] ratings = cableTable.getRatingTable(mat, who, isol);
        for (double x = 0; ; x++) {
            double[] solution = cableTable.selectSection(sections, ratings, current, factor, current + x);
            if (solution[0] == 0) return new double[]{-1};
            double area = solution[0] * solution[1];
            double drop, maxI, maxL, maxP;
            if (phase == 0) {
                drop = formulas.voltageDropThreePhasePercent(current, length, sigma, voltage, area, cos);
                maxI = formulas.allowedLengthThreePhase(length, loss, sigma, voltage, area, cos);
            } else {
                drop = formulas.voltageDropPercent(current, length, sigma, voltage, area, cos);
                maxI = formulas.allowedLengthSinglePhase(length, loss, sigma, voltage, area, cos);
            }
            if (drop > loss) continue;
            double stockI = maxI / (current / 100) - 100;
            // The drop limit is capped by what the cable may carry.
            if (maxI >= solution[3]) {
                maxI = solution[3];
                stockI = solution[2];
            }
            double breaker = 0;
            if (breakerOn) {
                breaker = cableTable.roundUpToBreaker(current * reserveFactor);
                if (breaker == 0) return new double[]{-2};
                if (breaker < current || breaker > maxI) continue;
                maxI = breaker / reserveFactor;
                stockI = maxI / (current / 100) - 100;
            }
            double lengthCurrent = breakerOn ? maxI * reserveFactor : current;
            if (phase == 0) {
                maxL = formulas.maxLengthThreePhase(lengthCurrent, loss, sigma, voltage, area, cos);
                maxP = formulas.threePhasePowerFromCurrent(maxI, cos, 1.0, voltage);
            } else {
                maxL = formulas.maxLengthSinglePhase(lengthCurrent, loss, sigma, voltage, area, cos);
                maxP = formulas.powerFromCurrent(maxI, cos, 1.0, voltage);
            }
            double cableI = solution[3];
            double cableP = phase == 0 ? formulas.threePhasePowerFromCurrent(cableI, cos, 1.0, voltage) : formulas.powerFromCurrent(cableI, cos, 1.0, voltage);
            double stockL = maxL / (length / 100) - 100;
            double minKz = formulas.derateCurrent(voltage, area, 1.0, mat, length, 20.0);
            return new double[]{solution[0], solution[1], drop, drop / 100 * voltage, stockI, stockL, maxL, maxI, maxP,
                    cableI, cableP, breaker, minKz};
        }
    }

    /**
     * Converts current to power for the selected phase option, with 4 decimals. Returns an empty
     * string when a field does not parse or when current, voltage or cos is zero.
     */
    private String calcPowerText() {
        double kI, u, cos;
        try {
            kI = Double.parseDouble(currentEdit.getText().toString());
            u = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception ex) {
            return "";
        }
        if (kI == 0 || u == 0 || cos == 0) return "";
        double kP = phaseSpinner.getSelectedItemPosition() == 0 ? formulas.threePhasePowerFromCurrent(kI, cos, 1, u) : formulas.powerFromCurrent(kI, cos, 1, u);
        return NumberFormatter.formatValue(kP, 4);
    }

    /**
     * Mirror of calcPowerText: power to current.
     */
    private String calcCurrentText() {
        double kP, u, cos;
        try {
            kP = Double.parseDouble(powerEdit.getText().toString());
            u = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception ex) {
            return "";
        }
        if (kP == 0 || u == 0 || cos == 0) return "";
        double kI = phaseSpinner.getSelectedItemPosition() == 0 ? formulas.threePhaseCurrentKw(kP, cos, 1, u) : formulas.currentFromPower(kP, cos, 1, u);
        return NumberFormatter.formatValue(kI, 4);
    }

    /**
     * Asset path of the installation picture, chosen as on the other IEC screens.
     */
    private String montageImageName() {
        int isolIndex = isolSpinner.getSelectedItemPosition();
        switch (whoSpinner.getSelectedItemPosition()) {
            case 1:
                return "vde/a2.png";
            case 2:
                return "vde/b1.png";
            case 3:
                return "vde/b2.png";
            case 4:
                return "vde/c.png";
            case 5:
                return (isolIndex == 1 || isolIndex == 3) ? "vde/e2.png" : "vde/e3.png";
            case 6:
                if (isolIndex == 1 || isolIndex == 3) return "vde/f2.png";
                return (isolIndex == 0 || isolIndex == 2) ? "vde/f3.png" : "vde/f31.png";
            case 7:
            case 8:
                return "vde/d1.png";
            case 9:
                return "vde/d2.png";
            default:
                return "vde/a1.png";
        }
    }

    /**
     * 0 shows the input error bar, 1 shows iec_error (no section fits) and 2 br_error (no
     * breaker). Every path disables the more button.
     */
    private void showInputError(int error) {
        if (error == 0) {
            resultText.setText("");
            resultText.setVisibility(View.GONE);
            errorBar.setVisibility(View.VISIBLE);
            collectFlags(errorBar);
        } else {
            resultText.setVisibility(View.VISIBLE);
            errorBar.setVisibility(View.GONE);
            resultText.setText(getResources().getString(error == 1 ? R.string.iec_error : R.string.br_error));
        }
        moreButton.setEnabled(false);
    }

    // true while cos and power still equal the values taken over from the load calculation
    private boolean matchesGroupValues() {
        double cos = parseNumber(cosEdit.getText().toString());
        double power = parseNumber(powerEdit.getText().toString());
        double gCos = parseNumber(groupCos);
        double gPower = parseNumber(groupPower);
        return (gCos == 0 || cos == gCos) && (gPower == 0 || power == gPower);
    }

    /**
     * Builds the HTML report from the last results. A groups result is appended, with cos and
     * power tinted, only while both still match the group values.
     */
    private String buildReportHtml(String groups) {
        String mark = "<td>";
        String extra = "";
        if (!groups.equals("") && matchesGroupValues()) {
            extra = groups;
            mark = "<td style = 'color:black;background-color: #ffffbb'>";
        }
        String section = NumberFormatter.formatValue(results[0], 2) + " " + getResources().getString(R.string.size_ed) + " | "
                + NumberFormatter.formatValue(formulas.diameterFromArea(results[0]), 2) + " " + getResources().getString(R.string.dm_ed);
        if (results[1] > 1) section = NumberFormatter.formatValue(results[1], 0) + " \u00D7 " + section;
        String breaker = results[11] == 0 ? "-" : String.format(Locale.US, "%.0f %s", results[11], getResources().getString(R.string.om_label_I));
        String reserve = breakerOn && !"".equals(reserveEdit.getText().toString()) ? reserveEdit.getText().toString() + " %" : "-";
        String minKz = "";
        if (results[12] != 0) {
            minKz = results[12] >= 1000 ? String.format(Locale.US, "%.1f %s", results[12] / 1000, getResources().getString(R.string.kilo_amps_ed))
                    : String.format(Locale.US, "%.1f %s", results[12], getResources().getString(R.string.om_label_I));
        }

        int who = whoSpinner.getSelectedItemPosition();
        boolean ground = who == 7 || who == 8 || who == 9;
        String tempValue = tempSpinner.getSelectedItem().toString();
        // Position 0 of the temperature list is the reference temperature of the tables.
        if (tempSpinner.getSelectedItemPosition() == 0) tempValue = ground ? "20 \u00B0C" : "30 \u00B0C";
        String factors = "<tr><td>" + getResources().getString(R.string.res_count_type_iec) + "</td><td >" + countSpinner.getSelectedItem().toString() + "</td></tr>";
        if (ground) {
            if (countSpinner.getSelectedItemPosition() > 0) {
                factors += "<tr><td>" + getResources().getString(who == 9 ? R.string.res_iec_clear_labelD2 : R.string.res_iec_clear_labelD1) + "</td><td >" + clearSpinner.getSelectedItem().toString() + "</td></tr>"
                        + "<tr><td>" + getResources().getString(who == 9 ? R.string.factor_tempgD2_iec : R.string.factor_tempgD1_iec) + "</td><td >" + factorClear + "</td></tr>";
            }
            String therm = thermSpinner.getSelectedItemPosition() == 0 ? "2,5 Km/W" : thermSpinner.getSelectedItem().toString();
            factors += "<tr><td>" + getResources().getString(R.string.iec_therm_labelres) + "</td><td >" + therm + "</td></tr>"
                    + "<tr><td>" + getResources().getString(R.string.factor_resist_iec) + "</td><td >" + factorResist + "</td></tr>"
                    + "<tr><td>" + getResources().getString(R.string.res_t_gr) + "</td><td >" + tempValue + "</td></tr>"
                    + "<tr><td>" + getResources().getString(R.string.factor_tempg_iec) + "</td><td >" + factorMethod + "</td></tr>";
        } else {
            factors += "<tr><td>" + getResources().getString(R.string.factor_group_iec) + "</td><td >" + factorGroup + "</td></tr>"
                    + "<tr><td>" + getResources().getString(R.string.res_t) + "</td><td >" + tempValue + "</td></tr>"
                    + "<tr><td>" + getResources().getString(R.string.factor_temp_iec) + "</td><td >" + factorMethod + "</td></tr>";
        }
        double userF = parseNumber(userFactorEdit.getText().toString());
        if (userF <= 0) userF = 1;
        String materialOhm = matSpinner.getSelectedItemPosition() == 0 ? defaultPrefs.getString("coopr_preference", "17.5") : defaultPrefs.getString("alumr_preference", "27.1");
        String cableOhm = defaultPrefs.getString("cable_r_preference", "0");
        if ("".equals(cableOhm)) cableOhm = "0";
        String dir = ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "";
        String timeStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        return "<!doctype html>" + dir +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + loadReportText() + "</style></head>" +
                "<body><div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.res_output_puesize) + " (IEC)</i></p>" +
                "<table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                "<tr><td>" + getResources().getString(R.string.section_label) + "</td><td >" + section + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_tCurr) + "</td><td >" + Math.round(conductorTemp) + " \u00B0C</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.drop_output) + "</td><td >" + String.format(Locale.US, "%.2f %%", results[2]) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.drop_output_volt) + "</td><td >" + String.format(Locale.US, "%.1f %s", results[3], getResources().getString(R.string.om_label_V)) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_stokI) + "</td><td >" + String.format(Locale.US, "%.1f %%", results[4]) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_stokS) + "</td><td >" + String.format(Locale.US, "%.1f %%", results[5]) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_maxL) + "</td><td >" + String.format(Locale.US, "%.1f %s", results[6], getResources().getString(R.string.metr_ed)) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_maxI) + "</td><td >" + String.format(Locale.US, "%.1f %s", results[7], getResources().getString(R.string.om_label_I)) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_maxP) + "</td><td >" + String.format(Locale.US, "%.1f %s", results[8], getResources().getString(R.string.kilo_power_ed)) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_maxCurrCable) + "</td><td >" + String.format(Locale.US, "%.1f %s", results[9], getResources().getString(R.string.om_label_I)) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_maxPCable) + "</td><td >" + String.format(Locale.US, "%.1f %s", results[10], getResources().getString(R.string.kilo_power_ed)) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_br) + "</td><td >" + breaker + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_minKz) + "</td><td style = 'width:35%;'>" + minKz + "</td></tr>" +
                "</table><p></p><table width=100%>" +
                "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_mat) + "</td><td >" + matSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.motor_vsort) + "</td><td >" + phaseSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td  colspan = 2 align='center'>" + whoSpinner.getSelectedItem().toString() + " &nbsp;&nbsp; " + isolSpinner.getSelectedItem().toString() + "</td></tr>" +
                factors +
                "<tr><td>" + getResources().getString(R.string.user_factor) + "</td><td >" + userF + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_cos) + "</td>" + mark + cosEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_l) + "</td><td >" + lengthEdit.getText().toString() + " " + lengthSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_u) + "</td><td >" + voltageEdit.getText().toString() + " " + getResources().getString(R.string.om_label_V) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_loss) + "</td><td >" + lossEdit.getText().toString() + " " + dropSpinner.getSelectedItem().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_I) + "</td><td >" + currentEdit.getText().toString() + " " + getResources().getString(R.string.om_label_I) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_P) + "</td>" + mark + powerEdit.getText().toString() + " " + getResources().getString(R.string.kilo_power_ed) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_stokbrI) + "</td><td >" + reserve + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_xCable) + "</td><td >" + cableOhm + " " + getResources().getString(R.string.ohms_km) + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.res_rCable) + "</td><td style = 'width:35%;'>" + materialOhm + " " + getResources().getString(R.string.ohms_km) + "</td></tr>" +
                "</table>" + extra +
                "<p align = 'right'>" + timeStamp + "</p>" +
                "</div></body></html>";
    }
}
