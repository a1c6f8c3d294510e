/*
 * Computes a maximum cable length from a permitted drop for a load given either as current or as
 * power, and shows alongside it the conductor's current rating, an estimated conductor
 * temperature, line resistance and reactance, the load power at the rating and a further current
 * from derateCurrent, which can all be turned into an HTML report. Every input change funnels into
 * recalculate, which reads all fields and spinner positions, takes rating and correction factors
 * from CableCalculator and the length and electrical formulas from NumberFormatter, then updates
 * the result views. The installation-method and insulation choices rebuild the insulation,
 * temperature, count, clearance and section lists through the update methods, each of which clamps
 * the old selection to the new list. Inputs are restored from a private preferences file in
 * onStart and saved back in onPause, and the inherited edited flag decides whether listener-driven
 * recalculations and list rebuilds run at all.
 */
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
 * Implements TextWatcher itself only for the loss field; every other edit field gets its own
 * anonymous watcher in onActivityCreated.
 */
public class IecMaxLengthFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Set by recalculate when the entered current exceeds the computed rating; buildReportHtml
     * reads it to colour the rating, power and temperature rows red.
     */
    private boolean overloaded = false;
    /**
     * True when the has_three_panes resource is set; detail screens then replace the
     * calculation_fragment container instead of starting a new activity.
     */
    private boolean twoPane = false;
    private Button moreButton;
    private RadioButton rbCurrent, rbPower;
    private ImageView montageView;
    private LinearLayout montageLayout, secRow, thermRow;
    private InputError errorBar;
    private TextView tempLabel, clearLabel;
    private TextView ampMaxText, lengthText;
    private LinearLayout ampWarningLayout;
    private SharedPreferences savedPrefs, defaultPrefs;
    private ElMySpinner isolSpinner, matSpinner, tempSpinner;
    private ElMySpinner countSpinner, whoSpinner, phaseSpinner;
    private ElMySpinner secSpinner, clearSpinner, thermSpinner;
    private ElMySpinner dropSpinner;
    private ArrayAdapter<String> tempAdapter, secAdapter;
    private ArrayAdapter<String> clearAdapter, countAdapter;
    private ElMyEdit currentEdit8, powerEdit;
    private ElMyEdit cosEdit, voltageEdit, lossEdit, userFactorEdit;
    /**
     * Mutually exclusive mode flags: the quantity whose flag is true is typed by the user and the
     * other is derived from it through calcPowerText or calcCurrentText.
     */
    private boolean byCurrent = true, byPower = false;
    private NumberFormatter formulas = new NumberFormatter();
    /**
     * All four factors are reset to 1.0 at the start of each recalculation, so a factor that does
     * not apply to the chosen method stays 1.0 and the report shows 1.0 for it.
     */
    private double factorMethod = 1.0, factorGroup = 1.0, factorResist = 1.0, factorClear = 1.0;
    private CableCalculator cableTable = new CableCalculator();
    /**
     * Last temperature from calculateTemperature; 20 is only the value before the first successful
     * calculation.
     */
    private double conductorTemp = 20;
    /**
     * Formatted results cached by recalculate for buildReportHtml, so the report reflects the last
     * successful calculation rather than the current field contents.
     */
    private String lengthResult = "", ampResult = "", powerResult = "";
    /**
     * Zero means no value has been computed yet, and buildReportHtml then leaves its row blank.
     */
    private double shortCircuitCurrent = 0;
    private String resistanceResult = "", reactanceResult = "";

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty field or a lone decimal point cannot be parsed, so the result is hidden instead
        // of recalculating.
        if ("".equals(s.toString()) || ".".equals(s.toString())) {
            showInputError();
        } else {
            recalculate(edited);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Tracks whether the montage overlay is open; it is kept in step with montageLayout's
     * visibility by the montage button, by tapping the image and by onBackPressed.
     */
    private boolean montageShown = false;

    /**
     * Returns true only when it closed the open montage overlay, and false when there was nothing
     * to close.
     */
    public boolean onBackPressed() {
        boolean processed = false;
        if (montageLayout.getVisibility() == View.VISIBLE){
            montageLayout.setVisibility(View.GONE);
            montageShown = false;
            processed = true;
        }
        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chooses the layout for the inherited fragment base before it builds the view.
        layoutId = R.layout.iec_max_len;
        // App-wide settings are read here only for the resistivity and reactance values printed in
        // the report.
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A separate private file, named by a string resource, holds this screen's inputs between
        // sessions; onPause and onStart use the same keys.
        savedPrefs = getActivity().getSharedPreferences(getString(R.string.ieclensave_name), Context.MODE_PRIVATE);

    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Three-pane layouts count as two-pane here, because only the calculation container is
        // replaced.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            twoPane = true;
        }

        // All views are looked up from getView(), so this method relies on the view having been
        // created before onActivityCreated.
        assert getView() != null;
        Button resetButton = (Button) getView().findViewById(R.id.button_clear);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing edited first means the many setText and setSelection calls below do not
                // each start a recalculation or list rebuild.
                edited = false;
                byCurrent = true;
                byPower = false;
                // Reset always returns to current mode: the power field is cleared and locked, the
                // current field unlocked and cleared.
                powerEdit.setFocusable(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setText("");
                rbPower.setChecked(false);
                currentEdit8.setFocusable(true);
                currentEdit8.setEnabled(true);
                currentEdit8.setFocusableInTouchMode(true);
                currentEdit8.setText("");
                rbCurrent.setChecked(true);
                cosEdit.setText("");
                voltageEdit.setText("");
                // The drop field defaults to 3 and the user factor to 1, the same fallbacks
                // onStart uses when nothing was saved.
                lossEdit.setText("3");
                userFactorEdit.setText("1");
                // Forced with true because edited is false here; it rebuilds the section list for
                // material 0 and method 0 before the spinners are set back to their first entries.
                updateSection(0, 0, true);
                whoSpinner.setSelection(0);
                matSpinner.setSelection(0);
                phaseSpinner.setSelection(0);
                tempSpinner.setSelection(0);
                isolSpinner.setSelection(0);
                countSpinner.setSelection(0);
                clearSpinner.setSelection(0);
                thermSpinner.setSelection(0);
                secSpinner.setSelection(0);
                dropSpinner.setSelection(0);
                lossEdit.requestFocus();
                // Ends in the error state, since the current, voltage and cos fields are now
                // empty.
                showInputError();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Stays disabled until recalculate succeeds; showInputError disables it again whenever
        // inputs become invalid.
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twoPane) {
                    CommentFragment fragment = new CommentFragment();
                    Bundle args = new Bundle();
                    // The report HTML is built at click time, so it uses the factors and results
                    // cached by the most recent successful recalculate.
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.maxlen_name));
                    fragment.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, fragment);
                    transaction.addToBackStack((String)null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    // The category index and the two string extras are what MainCalcActivity
                    // receives to show the report; the number is passed on unchanged.
                    int pos = 41;
                    intent.putExtra("catIndex", pos);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.maxlen_name));
                    startActivity(intent);
                }
            }
        });
        montageView =(ImageView) getView().findViewById(R.id.montageView);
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
                // The image is reloaded on every opening, so it always follows the current method
                // and insulation selections.
                if (!montageShown) {
                    InputStream ims = null;
                    try {
                        // Opens an asset path chosen by montageImageName from the current method
                        // and insulation positions.
                        ims = getActivity().getAssets().open(montageImageName());
                        Drawable d = Drawable.createFromStream(ims, null);
                        montageView.setImageDrawable(d);
                    } catch (Exception ex) {
                        // If the asset cannot be read the click is abandoned: the overlay stays
                        // hidden and montageShown is not toggled, while the finally block still
                        // closes any opened stream.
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
                // Flipped only after a successful load or a hide, so the flag and the overlay's
                // visibility stay in agreement.
                montageShown = !montageShown;

            }
        });

        ImageButton maxInfoButton = (ImageButton) getView().findViewById(R.id.iec_maxl_info);
        maxInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(twoPane){
                    HelpFragment fragment = new HelpFragment();
                    Bundle args = new Bundle();
                    // The same help key, iec_type, is used in both layouts.
                    args.putString("name","iec_type");
                    fragment.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, fragment);
                    transaction.addToBackStack((String)null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    intent.putExtra("name", "iec_type");
                    startActivity(intent);
                }

            }
        });

        clearLabel = (TextView) getView().findViewById(R.id.iec_clear_label);
        secRow = (LinearLayout) getView().findViewById(R.id.iec_sec_row);
        thermRow = (LinearLayout) getView().findViewById(R.id.tr_cur_therm);
        montageLayout = (LinearLayout) getView().findViewById(R.id.montageLayout);
        ampMaxText = (TextView) getView().findViewById(R.id.tviec_amp_max);
        ampWarningLayout = (LinearLayout) getView().findViewById(R.id.iecllmax_amp);
        // The overload warning starts hidden and is shown only by recalculate when the current
        // exceeds the rating.
        ampWarningLayout.setVisibility(View.GONE);
        errorBar = (InputError) getView().findViewById(R.id.errBar);
        tempLabel = (TextView) getView().findViewById(R.id.tviec_maxl_temp);
        lengthText = (TextView) getView().findViewById(R.id.tviec_len_max);
        cosEdit = (ElMyEdit) getView().findViewById(R.id.etiec_maxl_cos);
        currentEdit8 = (ElMyEdit) getView().findViewById(R.id.etiec_maxl_i);
        powerEdit = (ElMyEdit) getView().findViewById(R.id.etiec_maxl_p);
        voltageEdit = (ElMyEdit) getView().findViewById(R.id.etiec_maxl_u);
        lossEdit = (ElMyEdit) getView().findViewById(R.id.etiec_maxl_drop);
        userFactorEdit = (ElMyEdit) getView().findViewById(R.id.iec_user_factor);
        // TYPE_NULL stops the system soft keyboard from opening on these fields; input arrives
        // through the inherited touch and focus listeners instead.
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});
        currentEdit8.setInputType(InputType.TYPE_NULL);
        currentEdit8.setOnTouchListener(keyTouchListener);
        currentEdit8.setOnFocusChangeListener(focusListener);
        currentEdit8.setFilters(new InputFilter[] {new DecimalInputFilter2()});
        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});
        lossEdit.setInputType(InputType.TYPE_NULL);
        lossEdit.setOnTouchListener(keyTouchListener);
        lossEdit.setOnFocusChangeListener(focusListener);
        // Only the drop field uses the fragment's own onTextChanged; the others receive their
        // watchers further down.
        lossEdit.addTextChangedListener(this);
        lossEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});
        userFactorEdit.setInputType(InputType.TYPE_NULL);
        userFactorEdit.setOnTouchListener(keyTouchListener);
        userFactorEdit.setOnFocusChangeListener(focusListener);
        userFactorEdit.setFilters(new InputFilter[] {new DecimalInputFilter2()});
        // Set before its watcher is attached below, so this initial value does not start a
        // recalculation.
        userFactorEdit.setText("1");

        rbCurrent = (RadioButton) getView().findViewById(R.id.rbiec_maxl_i);
        rbCurrent.setOnTouchListener(consumeTouchListener);
        rbPower = (RadioButton) getView().findViewById(R.id.rbiec_maxl_p);
        rbPower.setOnTouchListener(consumeTouchListener);

        isolSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxl_isol);
        // Copied into an ArrayList so the adapter can later be cleared and refilled by
        // updateIsolation.
        List<String> isolist = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.arr_wire_vdeisol)));
        isolAdapter  = new StringArrayAdapter(getActivity(), isolist);
        isolAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        isolSpinner.setAdapter(isolAdapter);
        isolSpinner.setOnTouchListener(consumeTouchListener);
        isolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing insulation changes which temperature list applies and which sections
                // the table offers, so both are rebuilt before recalculating.
                updateTemp(position,tempSpinner.getSelectedItemPosition(),edited);
                updateSection(matSpinner.getSelectedItemPosition(),whoSpinner.getSelectedItemPosition(),edited);
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        whoSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxl_who);
        ArrayAdapter<String> whoadapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.arr_wire_vdewho));
        whoadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        whoSpinner.setAdapter(whoadapter);
        whoSpinner.setOnTouchListener(consumeTouchListener);
        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 7, 8 and 9 form the group that uses the temp_ground label and the
                // therm row; every other method uses the temp_air label and hides that row.
                if (position == 7||position == 8||position == 9) {
                    tempLabel.setText(getResources().getString(R.string.temp_ground));
                    thermRow.setVisibility(View.VISIBLE);
                } else {
                    tempLabel.setText(getResources().getString(R.string.temp_air));
                    thermRow.setVisibility(View.GONE);
                }
                // The clearance row appears only for that same group and only when a count other
                // than the first entry is chosen, mirroring the count spinner's own listener.
                if((position == 7||position == 8||position == 9)&&countSpinner.getSelectedItemPosition()!=0){
                    secRow.setVisibility(View.VISIBLE);
                    updateClearance(position,clearSpinner.getSelectedItemPosition(),edited);
                }else{
                    secRow.setVisibility(View.GONE);
                }
                // Order of rebuilds: the insulation list first (which also refreshes the
                // temperature list), then sections for the new method, then the count list whose
                // content depends on the method.
                updateIsolation(position,edited);
                updateSection(matSpinner.getSelectedItemPosition(),position,edited);
                updateCount(position,countSpinner.getSelectedItemPosition(),edited);
                recalculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        matSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxl_mat);
        ArrayAdapter<String> matadapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.wire_select_mat));
        matadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        matSpinner.setAdapter(matadapter);
        matSpinner.setOnTouchListener(consumeTouchListener);
        matSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSection(position,whoSpinner.getSelectedItemPosition(),edited);
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        tempSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxl_temp);
        List<String> arraytemp = new ArrayList<>();
        // Copies the resource array into a separate ArrayList because updateTemp later clears and
        // refills this adapter.
        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdetemp).length; i++) {
            arraytemp.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdetemp)[i]));
        }
        tempAdapter = new StringArrayAdapter(getActivity(), arraytemp);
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

        countSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxl_count);
        List<String> arraycount = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdecount).length; i++) {
            arraycount.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdecount)[i]));
        }
        countAdapter = new StringArrayAdapter(getActivity(), arraycount);
        countAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        countSpinner.setAdapter(countAdapter);
        countSpinner.setOnTouchListener(consumeTouchListener);
        countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Count position 0 always hides the clearance row; for other counts, methods 7 and
                // 8 use the D1 label and list, method 9 the D2 label and list, and any other
                // method leaves the row as it is.
                if(position!=0){
                    if(whoSpinner.getSelectedItemPosition()==7||whoSpinner.getSelectedItemPosition()==8){
                        clearLabel.setText(getResources().getString(R.string.iec_clear_labelD1));
                        updateClearance(whoSpinner.getSelectedItemPosition(),clearSpinner.getSelectedItemPosition(),edited);
                        secRow.setVisibility(View.VISIBLE);
                    }else{
                        if(whoSpinner.getSelectedItemPosition()==9){
                            clearLabel.setText(getResources().getString(R.string.iec_clear_labelD2));
                            secRow.setVisibility(View.VISIBLE);
                            updateClearance(whoSpinner.getSelectedItemPosition(),clearSpinner.getSelectedItemPosition(),edited);
                        }
                    }
                }else{
                    secRow.setVisibility(View.GONE);
                }
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        clearSpinner = (ElMySpinner) getView().findViewById(R.id.sp_clearance_maxl);
        List<String> arrayClearance = new ArrayList<>();
        // Starts with the D1 clearance list; updateClearance swaps in the D2 list for method 9.
        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeclearD1).length; i++) {
            arrayClearance.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdeclearD1)[i]));
        }
        clearAdapter = new StringArrayAdapter(getActivity(), arrayClearance);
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

        thermSpinner = (ElMySpinner) getView().findViewById(R.id.sp_therm_maxl);
        ArrayAdapter<String> thadapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.arr_wire_vdetherm));
        thadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        thermSpinner.setAdapter(thadapter);
        thermSpinner.setOnTouchListener(consumeTouchListener);
        thermSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        phaseSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxl_phase);
        ArrayAdapter<String> phaseadapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.short_sort_of_current));
        phaseadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        phaseSpinner.setAdapter(phaseadapter);
        phaseSpinner.setOnTouchListener(consumeTouchListener);
        phaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 2 fixes cos to 1 and locks the field; setText here fires the cos
                // watcher, which recomputes the derived quantity too.
                if(position==2){
                    cosEdit.setEnabled(false);
                    cosEdit.setText("1");
                    cosEdit.setFocusable(false);
                    cosEdit.setFocusableInTouchMode(false);
                }else{
                    cosEdit.setEnabled(true);
                    cosEdit.setFocusable(true);
                    cosEdit.setFocusableInTouchMode(true);
                }

                // The derived field is refreshed because the conversion between current and power
                // depends on the phase selection.
                if(byCurrent){
                    powerEdit.setText(calcPowerText());
                }else{
                    if(byPower){
                        currentEdit8.setText(calcCurrentText());
                    }
                }
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        secSpinner = (ElMySpinner) getView().findViewById(R.id.spiec_maxl_sec);
        List<String> sectionlist = new ArrayList<>();
        // Initial section labels use the form "<area> mm² | <diameter> mm"; selectedSection reads
        // the number before the first "m", so this format must be kept here and in updateSection.
        for(int i = 0; i < cableTable.sectionsCommon.length; i++){
            sectionlist.add(NumberFormatter.formatValue(cableTable.sectionsCommon[i], 1) + " " + 
                    "mm" + "\u00B2" + " | " + NumberFormatter.formatValue(formulas.diameterFromArea(cableTable.sectionsCommon[i]), 2) + " " + "mm");
        }
        secAdapter = new StringArrayAdapter(getActivity(), sectionlist);
        secAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        secSpinner.setAdapter(secAdapter);
        secSpinner.setOnTouchListener(consumeTouchListener);
        secSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Switches to current mode: the power field becomes read-only and is from then on filled
        // from the current field.
        rbCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byCurrent = true;
                byPower = false;
                rbPower.setChecked(false);
                powerEdit.setEnabled(false);
                powerEdit.setFocusableInTouchMode(false);
                powerEdit.setFocusable(false);
                currentEdit8.setEnabled(true);
                rbCurrent.setChecked(true);
                currentEdit8.setFocusable(true);
                currentEdit8.setFocusableInTouchMode(true);
                currentEdit8.requestFocus();
            }
        });

        // Switches to power mode: the current field becomes read-only and is from then on filled
        // from the power field.
        rbPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byCurrent = false;
                byPower = true;
                rbCurrent.setChecked(false);
                currentEdit8.setEnabled(false);
                currentEdit8.setFocusable(false);
                currentEdit8.setFocusableInTouchMode(false);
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
                if("".equals(s.toString())||".".equals(s.toString())){
                    showInputError();
                }else{
                    // A value above 1 is replaced by "1" with a toast; that setText runs this
                    // watcher again, where "1" passes the check and the calculation proceeds.
                    if(Float.parseFloat(cosEdit.getText().toString())>1){
                        showToast(R.string.no_cos);
                        cosEdit.setText("1");
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                
                    // Voltage and cos changes keep the derived field in step with whichever
                    // quantity is being entered.
                    if(byCurrent){
                        powerEdit.setText(calcPowerText());
                    }else{
                        if(byPower){
                            currentEdit8.setText(calcCurrentText());
                        }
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
                if("".equals(s.toString())||".".equals(s.toString())){
                    showInputError();
                }else{
                    // Only a power edit the user is making in this field drives the current; when
                    // calcPowerText fills this field the field is not focused, so the two watchers
                    // do not set each other in a loop.
                    if (powerEdit.isFocused()) {
                        currentEdit8.setText(calcCurrentText());
                    }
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
                if("".equals(s.toString())||".".equals(s.toString())){
                    showInputError();
                }else{
                    if(byCurrent){
                        powerEdit.setText(calcPowerText());
                    }else{
                        if(byPower){
                            currentEdit8.setText(calcCurrentText());
                        }
                    }
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        currentEdit8.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same focus guard as the power watcher: only typing here recomputes power, so
                // programmatic updates from calcCurrentText do not bounce back.
                if("".equals(s.toString())||".".equals(s.toString())){
                    showInputError();
                }else{
                    if (currentEdit8.isFocused()) {
                        powerEdit.setText(calcPowerText());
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
                // Unlike the other fields, an empty or "." user factor shows no error; recalculate
                // then simply uses a factor of 1.
                if(!("".equals(s.toString())||".".equals(s.toString()))){ 
                    // Factors above 1 are rejected and reset to "1", so this factor can only lower
                    // the rating.
                    if(Float.parseFloat(userFactorEdit.getText().toString())>1){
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

        dropSpinner = (ElMySpinner) getView().findViewById(R.id.spinner_drop);
        ArrayAdapter<String> dropadapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.maxl_select_drop));
        dropadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropSpinner.setAdapter(dropadapter);
        dropSpinner.setOnTouchListener(consumeTouchListener);
        dropSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculate(edited);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }



    @Override
    public void onStart() {
        super.onStart();

        // A fresh formatter is created on each start; nothing else in this class keeps state
        // across that replacement.
        formulas = new NumberFormatter();

        // The mode flags are restored first so the phase and text watchers fired by the restores
        // below derive the correct quantity.
        byCurrent = savedPrefs.getBoolean("rbi", true);
        byPower = savedPrefs.getBoolean("rbp", false);
        // Method and material are set before the dependent lists are rebuilt, because the update
        // methods take their saved positions to choose which lists to load.
        whoSpinner.setSelection(savedPrefs.getInt("who", 0));
        matSpinner.setSelection(savedPrefs.getInt("mat", 0));
        phaseSpinner.setSelection(savedPrefs.getInt("sort", 0));
        dropSpinner.setSelection(savedPrefs.getInt("edd", 0));
        // Forced with true so the insulation list for the saved method is in place before the
        // saved insulation position is selected on the next line.
        updateIsolation(savedPrefs.getInt("who", 0),true);
        isolSpinner.setSelection(savedPrefs.getInt("isol", 0));
        // The temperature list depends on insulation, so it is rebuilt with the saved insulation
        // position and then the saved temperature position is selected inside updateTemp.
        updateTemp(savedPrefs.getInt("isol", 0),savedPrefs.getInt("temp", 0),true);
        updateCount(savedPrefs.getInt("who", 0),savedPrefs.getInt("count", 0),true);
        updateClearance(savedPrefs.getInt("who", 0),savedPrefs.getInt("clear", 0),true);
        // updateSection picks the previously chosen section or index 0; the saved section position
        // set next overrides that choice.
        updateSection(savedPrefs.getInt("mat", 0),savedPrefs.getInt("who", 0),true);
        secSpinner.setSelection(savedPrefs.getInt("sec", 0));
        thermSpinner.setSelection(savedPrefs.getInt("therm", 0));

        // The radio buttons and field locks are restored from the same keys as the mode flags, so
        // exactly one of the two entry fields is editable when the saved preferences hold one true
        // value.
        rbPower.setChecked(savedPrefs.getBoolean("rbp", false));
        powerEdit.setEnabled(savedPrefs.getBoolean("rbp", false));
        powerEdit.setFocusable(savedPrefs.getBoolean("rbp", false));
        powerEdit.setFocusableInTouchMode(savedPrefs.getBoolean("rbp", false));
        rbCurrent.setChecked(savedPrefs.getBoolean("rbi", true));
        currentEdit8.setEnabled(savedPrefs.getBoolean("rbi", true));
        currentEdit8.setFocusable(savedPrefs.getBoolean("rbi", true));
        currentEdit8.setFocusableInTouchMode(savedPrefs.getBoolean("rbi", true));
        
        cosEdit.setText(savedPrefs.getString("cos", ""));
        currentEdit8.setText(savedPrefs.getString("i", ""));
        powerEdit.setText(savedPrefs.getString("p", ""));
        // Defaults "3" and "1" match those set by the reset button.
        lossEdit.setText(savedPrefs.getString("loss", "3"));
        voltageEdit.setText(savedPrefs.getString("u", ""));
        userFactorEdit.setText(savedPrefs.getString("user", "1"));
        // Called with true because listener-driven recalculations depend on edited, which this
        // method does not set.
        recalculate(true);
    }


    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = savedPrefs.edit();
        // Clearing edited makes later listener callbacks skip recalculation and list rebuilds
        // until the flag is set again.
        edited = false;

        // Keys written here must match those read in onStart; positions are stored as indices, so
        // they only stay meaningful while the lists keep the same order.
        editor.putBoolean("rbi", rbCurrent.isChecked());
        editor.putBoolean("rbp", rbPower.isChecked());
        editor.putInt("sec", secSpinner.getSelectedItemPosition());
        editor.putInt("mat", matSpinner.getSelectedItemPosition());
        editor.putInt("sort", phaseSpinner.getSelectedItemPosition());
        editor.putInt("temp", tempSpinner.getSelectedItemPosition());
        editor.putInt("who", whoSpinner.getSelectedItemPosition());
        editor.putInt("isol", isolSpinner.getSelectedItemPosition());
        editor.putInt("count", countSpinner.getSelectedItemPosition());
        editor.putInt("clear", clearSpinner.getSelectedItemPosition());
        editor.putInt("therm", thermSpinner.getSelectedItemPosition());
        editor.putInt("edd", dropSpinner.getSelectedItemPosition());
        editor.putString("i", currentEdit8.getText().toString());
        editor.putString("p", powerEdit.getText().toString());
        editor.putString("u", voltageEdit.getText().toString());
        editor.putString("cos", cosEdit.getText().toString());
        editor.putString("loss", lossEdit.getText().toString());
        editor.putString("user", userFactorEdit.getText().toString());
        // apply() writes asynchronously, so onPause does not wait on disk.
        editor.apply();
    }

    /**
     * Reloads the clearance list for the method and reselects value; methods 7 and 8 load the D1
     * list and method 9 the D2 list, while other methods leave the list unchanged but still
     * reselect value.
     */
    private void updateClearance(int position, int value, boolean edited) {
        // Skips everything when edited is false or the adapter is empty.
        if (edited && clearAdapter.getCount() != 0) {
            switch (position){
                case 7:
                case 8:
                    clearAdapter.clear();
                    clearLabel.setText(getResources().getString(R.string.iec_clear_labelD1));
                    for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeclearD1).length; i++) {
                        clearAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdeclearD1)[i]));
                    }
                    // Clamps an out-of-range position to the last entry, for example a saved
                    // position 5 against a four-entry list becomes 3.
                    if(value>=getResources().getStringArray(R.array.arr_wire_vdeclearD1).length){
                        value = getResources().getStringArray(R.array.arr_wire_vdeclearD1).length-1;
                    }
                    break;
                case 9:
                    clearAdapter.clear();
                    clearLabel.setText(getResources().getString(R.string.iec_clear_labelD2));
                    for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeclearD2).length; i++) {
                        clearAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdeclearD2)[i]));
                    }
                    if(value>=getResources().getStringArray(R.array.arr_wire_vdeclearD2).length){
                        value = getResources().getStringArray(R.array.arr_wire_vdeclearD2).length-1;
                    }
                    break;
            }
            // Runs for every method, including those that left the list unchanged.
            clearSpinner.setSelection(value);
        }
    }

    /**
     * Methods 7 and 8 offer the D1 count list and every other method the general list; the
     * requested position is clamped to the last entry of whichever list was loaded.
     */
    private void updateCount(int position, int value, boolean edited) {
        if (edited && countAdapter.getCount() != 0) {
            countAdapter.clear();
            if (position != 7 && position != 8) {
                for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdecount).length; i++) {
                    countAdapter.add(getResources().getStringArray(R.array.arr_wire_vdecount)[i]);
                }
                if(value>=getResources().getStringArray(R.array.arr_wire_vdecount).length){
                    value = getResources().getStringArray(R.array.arr_wire_vdecount).length-1;
                }
            } else {
                for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdecountD1).length; i++) {
                    countAdapter.add(getResources().getStringArray(R.array.arr_wire_vdecountD1)[i]);
                }
                if(value>=getResources().getStringArray(R.array.arr_wire_vdecountD1).length){
                    value = getResources().getStringArray(R.array.arr_wire_vdecountD1).length-1;
                }
            }
            countSpinner.setSelection(value);
        }
    }

    /**
     * Rebuilds the ambient temperature choices from the insulation position and reselects value,
     * clamped to the new list's length.
     */
    private void updateTemp(int position, int value, boolean edited) {
        if (edited && tempAdapter.getCount() != 0) {
            tempAdapter.clear();
            switch (position){
                // the PVC insulation types (0, 1 and 4) use their own temperature list
                case 0:
                case 1:
                case 4:
                    for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdetemp).length; i++) {
                        tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdetemp)[i]));
                    }
                    // Clamp example: value 6 against a five-entry list becomes 4.
                    if(value>=getResources().getStringArray(R.array.arr_wire_vdetemp).length){
                        value = getResources().getStringArray(R.array.arr_wire_vdetemp).length-1;
                    }
                    break;
                default:
                    for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdetempall).length; i++) {
                        tempAdapter.add(String.valueOf(getResources().getStringArray(R.array.arr_wire_vdetempall)[i]));
                    }
                    if(value>=getResources().getStringArray(R.array.arr_wire_vdetempall).length){
                        value = getResources().getStringArray(R.array.arr_wire_vdetempall).length-1;
                    }
                    break;
            }
            tempSpinner.setSelection(value);
        }
    }

    /**
     * Rebuilds the section list from the table values for this material and method, keeping the
     * currently chosen area if the new list contains it.
     */
    private void updateSection(int material, int method, boolean edited) {
        if (edited) {
            // The previous area is read before the adapter is cleared, because selectedSection
            // parses the currently selected label.
            double[] sections = cableTable.getBaseValues(material, method);
            double current = selectedSection();
            // Falls back to the first section when the previous area is not in the new list, is
            // not parsed or the adapter was empty.
            int index = 0;
            if (secAdapter.getCount() != 0) {
                secAdapter.clear();
                for (int i = 0; i < sections.length; i++) {
                    // keep the chosen section selected if it is still offered
                    if (sections[i] == current) {
                        index = i;
                    }
                    // Same label format as the initial list, which selectedSection depends on.
                    secAdapter.add(NumberFormatter.formatValue(sections[i], 1) + " mm\u00B2 | " + NumberFormatter.formatValue(formulas.diameterFromArea(sections[i]), 2) + " mm");
                }
            }
            secSpinner.setSelection(index);
        }
    }

    /**
     * Filled in onActivityCreated and rebuilt by updateIsolation.
     */
    private ArrayAdapter<String> isolAdapter = null;

    /**
     * Swaps the insulation list by method: method 6 gets its own list and every other method the
     * general one, then refreshes the temperature list for the resulting insulation position.
     */
    private void updateIsolation(int position, boolean edited) {
        if (edited) {
            // The old position is kept and carried into the new list.
            int index = isolSpinner.getSelectedItemPosition();
            if (isolAdapter.getCount() != 0) {
                isolAdapter.clear();
                switch (position){
                    case 6:
                        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeisolF).length; i++) {
                            isolAdapter.add(getResources().getStringArray(R.array.arr_wire_vdeisolF)[i]);
                        }
                        break;
                    default:
                        for (int i = 0; i < getResources().getStringArray(R.array.arr_wire_vdeisol).length; i++) {
                            isolAdapter.add(getResources().getStringArray(R.array.arr_wire_vdeisol)[i]);
                        }
                        // Positions 4 and 5 are remapped to 0 and 2 when returning to the general
                        // list; other positions are kept as they are.
                        if(index==4){
                            index = 0;
                        }
                        if(index==5){
                            index = 2;
                        }
                        break;
                }
            }
            // Runs even when the adapter was empty and no list was loaded.
            isolSpinner.setSelection(index);
            // Passes the field edited rather than this method's parameter, so during onStart the
            // temperature list is rebuilt here only if the field is already true; onStart calls
            // updateTemp itself afterwards.
            updateTemp(index,tempSpinner.getSelectedItemPosition(),this.edited);
        }
    }

    /**
     * The whole calculation runs only when edited is true; it reads every input, shows the error
     * bar and returns on invalid input, and otherwise fills the result views and caches the report
     * strings.
     */
    private void recalculate(boolean edited) {

       if (edited) {
           overloaded = false;
           factorGroup = 1.0;
           factorClear = 1.0;
           factorResist = 1.0;
           factorMethod = 1.0;
           double userFactor = 1;
           double kI = 0.0, kP = 0.0, u = 0.0, cos = 0.0, loss = 0.0;
           
           try {
               // Any unparsable field among current, power, voltage, cos and drop aborts with the
               // error state, so in current mode the derived power field must also hold a number.
               kI = Double.parseDouble(currentEdit8.getText().toString());
               kP = Double.parseDouble(powerEdit.getText().toString());
               u = Double.parseDouble(voltageEdit.getText().toString());
               cos = Double.parseDouble(cosEdit.getText().toString());
               loss = Double.parseDouble(lossEdit.getText().toString());
           }catch (Exception ex){
               showInputError();
               return;
           }
           
           // In power mode a zero power counts as missing input.
           if(kP==0&&powerEdit.isEnabled()){
               showInputError();
               return;
           }
           // Zero current, voltage, cos or drop leaves the result in the error state instead of
           // computing a length.
           if (kI != 0 && u != 0 && cos != 0 && loss != 0) {
               if (!("".equals(userFactorEdit.getText().toString())||".".equals(userFactorEdit.getText().toString()))) {
                   userFactor = Double.parseDouble(userFactorEdit.getText().toString());
                   // A non-positive user factor is treated as 1, the same rule buildReportHtml
                   // applies.
                   if (userFactor<= 0)
                       userFactor = 1;
               }

               int whoPos = whoSpinner.getSelectedItemPosition();
               int tempPos = tempSpinner.getSelectedItemPosition();
               int matPos = matSpinner.getSelectedItemPosition();
               int isolPos = isolSpinner.getSelectedItemPosition();
               int countPos = countSpinner.getSelectedItemPosition();
               int clearPos = clearSpinner.getSelectedItemPosition();
               int thermPos = thermSpinner.getSelectedItemPosition();
               int phase = phaseSpinner.getSelectedItemPosition();
               // Drop spinner position 1 turns the entered drop into 100·loss/u, a percentage of
               // the voltage; for example u = 230 and loss = 6.9 gives 3.
               if(dropSpinner.getSelectedItemPosition() == 1)loss = 100/(u/loss);

               factorMethod = cableTable.getAmbientCorrection(whoPos, isolPos, tempPos);
               // factor used to reduce the load current for the conductor temperature
               double loadFactor;
               // Methods 7, 8 and 9 use the count-and-clearance factor and the therm factor and
               // leave factorGroup at 1; other methods use the group factor from the count alone
               // and leave factorClear and factorResist at 1.
               if(whoPos==7||whoPos==8||whoPos==9){
                   factorClear = cableTable.getDerateFactor(whoPos, countPos, clearPos);
                   factorResist = cableTable.getGroupingFactor(whoPos, thermPos);
                   loadFactor = factorClear;
               }else{
                   factorGroup = cableTable.getCorrectionFactor(countPos);
                   loadFactor = factorGroup;
               }
               // Read from the selected label; -1 if the label's number cannot be parsed.
               double sectionHeated = selectedSection();
               double amp;
               if(whoPos==7||whoPos==8||whoPos==9){
                   // Rating is the table value times every applicable factor, for example 24 ×
                   // 0.94 × 0.8 × 1 = 18.048 for a method outside 7–9.
                   amp = cableTable.getRatingForValue(matPos,whoPos, isolPos, sectionHeated)*factorMethod*factorClear*factorResist*userFactor;
               }else{
                   amp = cableTable.getRatingForValue(matPos,whoPos, isolPos, sectionHeated)*factorMethod*factorGroup*userFactor;
               }

               ampResult = NumberFormatter.formatValue(amp,2) +" "+ getResources().getString(R.string.om_label_I);
               // An entered current above the rating only raises the warning and the overloaded
               // flag; the length is still computed and shown.
               if (kI > amp) {
                   ampWarningLayout.setVisibility(View.VISIBLE);
                   overloaded = true;
               } else {
                   ampWarningLayout.setVisibility(View.GONE);
               }

               ampMaxText.setText(getResources().getString(R.string.amp_maxi_label).concat(" - ").
                       concat(NumberFormatter.formatValue(amp, 1)).concat(" ").concat(getResources().getString(R.string.om_label_I)));
               // Resistivity comes from temperatureCorrection at 20 degrees for the material and
               // is used in both the length formula and the resistance below.
               double sigma = formulas.temperatureCorrection(20.0, matPos);
               double len;
               // Phase position 0 uses the three-phase length formula; every other position uses
               // the single-phase one.
               if(phase==0){
                   len = formulas.maxLengthThreePhase(kI, loss, sigma, u, sectionHeated, cos);
               }else{
                   len = formulas.maxLengthSinglePhase(kI, loss, sigma, u, sectionHeated, cos);
               }
               shortCircuitCurrent = formulas.derateCurrent(u, sectionHeated, 1, matPos, len,20.0);
               // Resistance grows linearly with length, for example 0.0175 / 2.5 × 50 = 0.35.
               double resistance = sigma/sectionHeated*len;
               resistanceResult = NumberFormatter.formatValue(resistance,5) +" "+ getResources().getString(R.string.om_label_R);
               // Per-kilometre value from the formatter scaled to metres, for example 0.08 / 1000
               // × 50 = 0.004.
               double reactance = formulas.getCableResistance()/1e3*len;
               reactanceResult = NumberFormatter.formatValue(reactance,5) +" "+ getResources().getString(R.string.om_label_R);
               double powerLoad;
               switch (phase){
                   case 0:
                       // Power is computed from the rating, not from the entered current, so it
                       // gives the load the cable allows.
                       powerLoad = formulas.threePhasePowerFromCurrent(amp, cos, 1.0, u);
                       break;
                   default:
                       powerLoad = formulas.powerFromCurrent(amp, cos, 1.0, u);
               }
               powerResult = NumberFormatter.formatValue(powerLoad,2) +" "+ getResources().getString(R.string.kilo_power_ed);

               String temperature = (String) tempSpinner.getAdapter().getItem(tempSpinner.getSelectedItemPosition());
               // The entered current is divided by the load factor and the user factor before the
               // temperature estimate, for example 16 / (0.8 × 1) = 20.
               conductorTemp = cableTable.calculateTemperature(temperature, sectionHeated, kI/(loadFactor*userFactor), tempPos, whoPos, isolPos, matPos, factorResist);
               lengthText.setText(NumberFormatter.formatValue(len, 2).concat(" ").concat(getResources().getString(R.string.metr_ed)).concat(" | ").concat(String.valueOf(Math.round(conductorTemp))).concat(" ").concat("\u00B0").concat("C"));
               lengthResult = NumberFormatter.formatValue(len, 2) +" "+ getResources().getString(R.string.metr_ed);
               errorBar.setVisibility(View.GONE);
               lengthText.setVisibility(View.VISIBLE);
               // The more button opens only after this point, so the report always has cached
               // results to show.
               moreButton.setEnabled(true);
           } else {
               showInputError();
           }

        }
    }

    /**
     * Derives power from the current, voltage and cos fields, with phase position 0 using the
     * three-phase formula; returns an empty string when a field does not parse or the current or
     * voltage is zero.
     */
    private String calcPowerText() {
        String powerText = "";
        double kI = 0.0, u = 0.0, cos = 0.0, kP = 0.0;
        try {
            kI = Double.parseDouble(currentEdit8.getText().toString());
            u = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        }catch (Exception ex){
            return powerText;
        }
        if (kI != 0&&u!=0) {
            // A zero cos shows the error state and still returns an empty string, which then
            // clears the power field.
            if(cos==0){
                showInputError();
            }else{
                switch (phaseSpinner.getSelectedItemPosition()){
                    case 0:
                        kP = formulas.threePhasePowerFromCurrent(kI, cos, 1, u);
                        break;
                    default:
                        kP = formulas.powerFromCurrent(kI, cos, 1, u);
                }

                // Four decimals keep the derived value precise enough when it is read back later
                // by recalculate.
                powerText = NumberFormatter.formatValue(kP, 4);
            }
        }
        return powerText;
    }

    /**
     * The reverse of calcPowerText: derives current from power, voltage and cos with the same
     * empty-string and zero rules.
     */
    private String calcCurrentText() {
        String currentText = "";
        double kI = 0.0, u = 0.0, cos = 0.0, kP = 0.0;
        try {
            kP = Double.parseDouble(powerEdit.getText().toString());
            u = Double.parseDouble(voltageEdit.getText().toString());
            cos = Double.parseDouble(cosEdit.getText().toString());
        }catch (Exception ex){
            return currentText;
        }
        if (kP != 0&&u!=0) {
            if(cos==0){

                showInputError();
            }else{
                switch (phaseSpinner.getSelectedItemPosition()){
                    case 0:
                        kI = formulas.threePhaseCurrentKw(kP, cos, 1, u);
                        break;
                    default:
                        kI = formulas.currentFromPower(kP, cos, 1, u);
                }
                currentText = NumberFormatter.formatValue(kI, 4);
            }
        }
        return currentText;
    }

    /**
     * Picks the montage image asset path from the method position, and for methods 5 and 6 also
     * from the insulation position; positions outside 0–9 keep the first default path.
     */
    private String montageImageName() {
        String imagename = "vde/a1.png";
        int whoIndex, isolIndex;
        whoIndex = whoSpinner.getSelectedItemPosition();
        isolIndex = isolSpinner.getSelectedItemPosition();
        switch (whoIndex){
            case 0:
                imagename = "vde/a1.png";
                break;
            case 1:
                imagename = "vde/a2.png";
                break;
            case 2:
                imagename = "vde/b1.png";
                break;
            case 3:
                imagename = "vde/b2.png";
                break;
            case 4:
                imagename = "vde/c.png";
                break;
            case 5:
                // For method 5, insulation positions 1 and 3 pick one image and every other
                // position the second one.
                if (isolIndex == 1 || isolIndex == 3) {
                    imagename = "vde/e2.png";
                } else {
                    imagename = "vde/e3.png";
                }
                break;
            case 6:
                if (isolIndex == 1 || isolIndex == 3) {
                    imagename = "vde/f2.png";
                } else {
                    // For method 6, positions 0 and 2 share one image, 1 and 3 another, and any
                    // other position, such as 4 or 5 from that method's own list, uses a third.
                    if (isolIndex == 0 || isolIndex == 2) {
                        imagename = "vde/f3.png";
                    } else {
                        imagename = "vde/f31.png";
                    }
                }
                break;
            case 7:
            case 8:
                imagename = "vde/d1.png";
                break;
            case 9:
                imagename = "vde/d2.png";
                break;
        }
        return imagename;
    }

    /**
     * Parses the area from the selected section label, returning -1 when it cannot be parsed.
     */
    private double selectedSection(){
        double value = -1.0;
        String sectionName = (String) secSpinner.getAdapter().getItem(secSpinner.getSelectedItemPosition());
        // Takes the text before the first "m", for example "2.5 " from "2.5 mm² | 1.78 mm";
        // Double.parseDouble ignores the trailing space.
        String sectionString = sectionName.substring(0,sectionName.indexOf('m'));
        try{
            value = Double.parseDouble(sectionString);
            return value;
        }catch (NumberFormatException ex){
            return value;
        }
    }

    /**
     * Puts the screen into its invalid-input state: the length is hidden but keeps its layout
     * space, the error bar is filled by the inherited collectFlags, and the warning and report
     * button are turned off.
     */
    private void showInputError(){
        lengthText.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        ampWarningLayout.setVisibility(View.GONE);
        moreButton.setEnabled(false);
    }

    /**
     * Builds the report as one HTML string from the cached results of the last recalculate and the
     * current texts of the fields and spinners.
     */
    private String buildReportHtml(){
        String artCoefficient = "";
        String temperature = getResources().getString(R.string.res_t);
        String factorMethodReport = getResources().getString(R.string.factor_temp_iec);
        String clearanceExtra = "";
        String thermoExtra = "";
        String factorCoeff = getResources().getString(R.string.user_factor);
        double userF = 1.0;
        // Parses the user factor again with the same rules as recalculate, so the report shows the
        // factor that was used.
        if (!("".equals(userFactorEdit.getText().toString())||".".equals(userFactorEdit.getText().toString()))) {
            userF = Double.parseDouble(userFactorEdit.getText().toString());
            if (userF <= 0)
                userF = 1;
        }
        String factorCoeffTable = "<tr><td>"+factorCoeff+"</td><td >"+userF+"</td></tr>";
        String countName = getResources().getString(R.string.res_count_type_iec);
        String countValue = countSpinner.getSelectedItem().toString();
        String factorGroupName = getResources().getString(R.string.factor_group_iec);
        // The default count rows show the group factor; methods 7–9 replace them further down.
        String countTable = "<tr><td>"+countName+"</td><td >"+countValue+"</td></tr><tr><td>"+factorGroupName+"</td><td >"+factorGroup+"</td></tr>";
        String tempValue = tempSpinner.getSelectedItem().toString();
        // At temperature position 0 the report prints a fixed text instead of the spinner entry,
        // and methods 7–9 override it again below.
        if(tempSpinner.getSelectedItemPosition()==0)tempValue = "30 \u00B0C";
        if(whoSpinner.getSelectedItemPosition()==7||whoSpinner.getSelectedItemPosition()==8||whoSpinner.getSelectedItemPosition()==9){
            factorMethodReport = getResources().getString(R.string.factor_tempg_iec);
            temperature = getResources().getString(R.string.res_t_gr);
            if(tempSpinner.getSelectedItemPosition()==0)tempValue = "20 \u00B0C";
            String clearanceEName = getResources().getString(R.string.iec_therm_labelres);
            String clearanceEValue = thermSpinner.getSelectedItem().toString();
            // Therm position 0 likewise prints a fixed text instead of the spinner entry.
            if(thermSpinner.getSelectedItemPosition()==0)clearanceEValue = "2,5 Km/W";
            thermoExtra = "<tr><td>"+clearanceEName+"</td><td >"+clearanceEValue+"</td></tr><tr><td>"+getResources().getString(R.string.factor_resist_iec)+"</td><td >"+factorResist+"</td></tr>";
        }
        String factorMethodTable = "<tr><td>"+factorMethodReport+"</td><td >"+factorMethod+"</td></tr>";
        // Methods 7 and 8, and method 9 below, drop the group-factor row and add clearance and
        // clearance-factor rows only when a count above position 0 is chosen.
        if(whoSpinner.getSelectedItemPosition()==7||whoSpinner.getSelectedItemPosition()==8){
            artCoefficient = getResources().getString(R.string.factor_tempgD1_iec);
            if (countSpinner.getSelectedItemPosition()>0) {
                String clearanceRuName = getResources().getString(R.string.res_iec_clear_labelD1);
                String clearanceRuValue = clearSpinner.getSelectedItem().toString();
                clearanceExtra = "<tr><td>" + clearanceRuName + "</td><td >" + clearanceRuValue + "</td></tr><tr><td>" + artCoefficient + "</td><td >" + factorClear + "</td></tr>";
            }
            countTable = "<tr><td>"+countName+"</td><td >"+countValue+"</td></tr>"+ clearanceExtra;
        }
        if(whoSpinner.getSelectedItemPosition()==9){
            artCoefficient = getResources().getString(R.string.factor_tempgD2_iec);
            if (countSpinner.getSelectedItemPosition()>0) {
                String clearanceRuName = getResources().getString(R.string.res_iec_clear_labelD2);
                String clearanceRuValue = clearSpinner.getSelectedItem().toString();
                clearanceExtra = "<tr><td>" + clearanceRuName + "</td><td >" + clearanceRuValue + "</td></tr><tr><td>" + artCoefficient + "</td><td >" + factorClear + "</td></tr>";
            }
            countTable = "<tr><td>"+countName+"</td><td >"+countValue+"</td></tr>"+ clearanceExtra;
        }

        String currentName = getResources().getString(R.string.amp_output_amp);
        String currentResult = "<tr><td>"+currentName+"</td><td >"+ampResult+"</td></tr>";
        String powerOutName = getResources().getString(R.string.amp_output_p);
        String powerOutResult = "<tr><td>"+powerOutName+"</td><td >"+powerResult+"</td></tr>";
        // When the entered current exceeded the rating, the rating and power rows get different
        // labels and are shown in red.
        if (overloaded){
            currentName = getResources().getString(R.string.amp_maxi_label);
            currentResult = "<tr style='color:red'><td>"+currentName+"</td><td >"+ampResult+"</td></tr>";
            powerOutName = getResources().getString(R.string.amp_maxp_label);
            powerOutResult = "<tr style='color:red'><td>"+powerOutName+"</td><td >"+powerResult+"</td></tr>";
        }

        String voltage = voltageEdit.getText().toString()+ " " + getResources().getString(R.string.om_label_V);
        String loss = lossEdit.getText().toString() +" "+dropSpinner.getSelectedItem().toString();
        String currentDes = currentEdit8.getText().toString() + " "+getResources().getString(R.string.om_label_I);
        String power = powerEdit.getText().toString() + " "+getResources().getString(R.string.kilo_power_ed);
        String cosResult = cosEdit.getText().toString();
        String materialOhm;
        String cableOhm;
        // Material position 0 reads the copper resistivity setting and any other position the
        // aluminium one, each with its fallback text.
        if(matSpinner.getSelectedItemPosition()==0){
            materialOhm = defaultPrefs.getString("coopr_preference","17.5") +" "+ getResources().getString(R.string.ohms_km);
        }else{
            materialOhm = defaultPrefs.getString("alumr_preference","27.1") +" "+ getResources().getString(R.string.ohms_km);
        }
        // A blank reactance setting is printed as "0".
        if("".equals(defaultPrefs.getString("cable_r_preference","0"))){
            cableOhm = "0" +" "+ getResources().getString(R.string.ohms_km);
        }else{
            cableOhm = defaultPrefs.getString("cable_r_preference","0") +" "+ getResources().getString(R.string.ohms_km);
        }

        double minorKZ = shortCircuitCurrent;
        String scText = "";
        if(minorKZ==0){
            scText="";
        }else{
            String unitsE = getResources().getString(R.string.om_label_I);
            // Values of 1000 or more are shown in kilo-units, for example 2345 becomes "2.3" with
            // the kilo-amp label; Locale.US keeps a decimal point.
            if(minorKZ>=1000){
                minorKZ = minorKZ/1000;
                unitsE = getResources().getString(R.string.kilo_amps_ed);
            }
            scText = String.format(Locale.US,"%.1f %s",minorKZ,unitsE);
        }
        String result = String.valueOf(Math.round(conductorTemp)).concat(" ").concat("\u00B0").concat("C");
        String colorTemp = "";
        if(overloaded)colorTemp = "red";
        // Supplies the CSS placed in the report's style element.
        String montageStyle = loadReportText();


        DateFormat timeFormatter = DateFormat.getDateTimeInstance();
        String timeStamp = timeFormatter.format(Calendar.getInstance().getTime());

        String dir = "";
        int layoutDirection = ViewCompat.getLayoutDirection(getView());
        // ViewCompat reports 1 for a right-to-left layout, and the report then opens with an rtl
        // HTML element.
        if (layoutDirection == 1) dir = "<HTML dir="+"\'rtl\'"+">";

        String sectionSubstitute = secSpinner.getSelectedItem().toString();
        // "mm²" must be replaced before "mm", because "mm" is a prefix of it and the other order
        // would leave the ² behind.
        sectionSubstitute = sectionSubstitute.replace("mm\u00B2",getResources().getString(R.string.size_ed));
        sectionSubstitute = sectionSubstitute.replace("mm",getResources().getString(R.string.dm_ed));

        // The results table comes first, then the input data table, then the time of building;
        // every value is inserted as plain text.
        return   "<!doctype html>"+dir+
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"+
                "<meta name='author' content=''>"+
                "<style type='text/css'>"+
                montageStyle +
                "</style></head>"+
                "<body><div class='content'>"+
                "<p  align='center'><i>"+getResources().getString(R.string.maxlen_name)+" (IEC)</i></p>"+
                "<table width=100%>"+
                "<tr><th  colspan = 2 >"+getResources().getString(R.string.res_calc_label)+"</th></tr>"+
                "<tr><td>"+getResources().getString(R.string.len_output_len)+"</td><td >"+lengthResult+"</td>"+
                "<tr style ="+"color:"+colorTemp+"><td>"+getResources().getString(R.string.res_tCurr)+"</td><td >"+result+"</td></tr>"+
                currentResult +
                powerOutResult+
                "<tr><td>"+getResources().getString(R.string.res_RL)+"</td><td >"+resistanceResult+"</td></tr>"+
                "<tr><td>"+getResources().getString(R.string.res_XL)+"</td><td >"+reactanceResult+"</td></tr>"+
                "<tr><td>"+getResources().getString(R.string.res_minKz)+"</td><td style = 'width:35%;'>"+scText+"</td></tr>"+
                "</table>"+
                "<p></p>"+
                "<table width=100%>"+
                "<tr><th  colspan = 2 >"+getResources().getString(R.string.res_data_label)+"</th></tr>"+
                "<tr><td>"+getResources().getString(R.string.section_label)+"</td><td >"+sectionSubstitute+"</td></tr>"+
                "<tr><td>"+getResources().getString(R.string.res_mat)+"</td><td >"+matSpinner.getSelectedItem().toString()+"</td></tr>"+
                "<tr><td>"+getResources().getString(R.string.motor_vsort)+"</td><td >"+phaseSpinner.getSelectedItem().toString()+"</td></tr>"+
                "<tr><td  colspan = 2 align='center'>"+whoSpinner.getSelectedItem().toString()+" &nbsp;&nbsp; "+isolSpinner.getSelectedItem().toString()+"</td></tr>"+
                countTable+
                thermoExtra+
                "<tr><td>"+temperature+"</td><td >"+tempValue+"</td></tr>"+
                factorMethodTable+
                factorCoeffTable+
                "<tr><td>"+getResources().getString(R.string.res_cos)+"</td><td >"+cosResult+"</td></tr>"+
                "<tr><td>"+getResources().getString(R.string.res_u)+"</td><td >"+voltage+"</td></tr>"+
                "<tr><td>"+getResources().getString(R.string.res_loss)+"</td><td >"+loss+"</td></tr>"+
                "<tr><td>"+getResources().getString(R.string.res_I)+"</td><td >"+currentDes+"</td></tr>"+
                "<tr><td>"+getResources().getString(R.string.res_P)+"</td><td >"+power+"</td></tr>"+
                "<tr><td>"+getResources().getString(R.string.res_xCable)+"</td><td >"+cableOhm+"</td></tr>"+
                "<tr><td>"+getResources().getString(R.string.res_rCable)+"</td><td style = 'width:35%;'>"+materialOhm+"</td></tr>"+
                "</table>"+
                "<p align = 'right'>"+timeStamp+"</p>"+
                "</div></body></html>";
    }
}
