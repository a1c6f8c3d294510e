/*
 * Computes a resistor bridge in one of two modes chosen by findSpinner: position 0 finds the
 * unknown resistance Rx from R1, R2 and R3, and position 1 finds the bridge output voltage from a
 * supply voltage and all four resistances. Each input is a decimal text field paired with a unit
 * spinner, and NumberFormatter converts each value to base units before the math. Every text
 * change and spinner selection re-runs recalculate, which acts only when the inherited edited flag
 * is true, while the updating flag stops the fragment's own writes from re-entering it. Inputs and
 * selections are saved to SharedPreferences in onPause and restored in onStart, which needs the
 * views bound in onActivityCreated and then forces one calculation. The more button turns the
 * current inputs and result into an HTML report and shows it in a CommentFragment or in
 * MainCalcActivity.
 */
package buba.electric.mobileelectrician.resistor;

import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

public class BridgeCalcFragment extends ElectricKeyboardFragment implements TextWatcher {
    /**
     * Row captions for R1, R2, R3 and Rx, filled in onActivityCreated and reused as row labels in
     * buildReport.
     */
    TextView labelR1;
    TextView labelR2;
    TextView labelR3;
    TextView labelRx;
    private ElMyEdit vInput;
    private ElMyEdit r1Input;
    private ElMyEdit r2Input;
    private ElMyEdit r3Input;
    private ElMyEdit r4Input;
    private ElMySpinner findSpinner = null;
    private ElMySpinner vUnitSpinner = null;
    private ElMySpinner r1UnitSpinner = null;
    private ElMySpinner r2UnitSpinner = null;
    private ElMySpinner r3UnitSpinner = null;
    private ElMySpinner r4UnitSpinner = null;
    private TextView resultView = null;
    private TextView symbolView = null;
    private NumberFormatter calc = new NumberFormatter();
    /**
     * Preferences file that holds the last inputs, unit indices and mode between onPause and
     * onStart.
     */
    private SharedPreferences prefs56;
    private InputError errorBar;
    private Button moreButton;
    private LinearLayout r4Layout;
    private LinearLayout voltageLayout;
    /**
     * True when the R.bool.has_three_panes resource is set; it decides whether the report opens in
     * a fragment or in a new activity.
     */
    private boolean twoPane = false;

    /**
     * Reads the inputs for the mode at findSpinner and shows either a result or the error state;
     * when edited is false it does nothing. u and rx start at -1, so in mode 0, where they are not
     * read, they never trip the zero check. An empty or non-numeric field throws inside the try
     * block and leads to the error state.
     */
    private void recalculate(boolean edited) {
        if (edited) {
            double u = -1;
            double rx = -1;
            int res = 0;
            int vi = vUnitSpinner.getSelectedItemPosition();
            int r1i = r1UnitSpinner.getSelectedItemPosition();
            int r2i = r2UnitSpinner.getSelectedItemPosition();
            int r3i = r3UnitSpinner.getSelectedItemPosition();
            int rxi = r4UnitSpinner.getSelectedItemPosition();
            res = findSpinner.getSelectedItemPosition();
            double r1;
            double r2;
            double r3;
            try {
                // The voltage and the Rx field are parsed only in mode 1; in mode 0 Rx is the
                // output and the voltage is hidden.
                if (res == 1)
                    u = calc.toBaseUnit(Double.parseDouble(vInput.getText().toString()), vi);
                r1 = calc.toBaseUnit(Double.parseDouble(r1Input.getText().toString()), r1i);
                r2 = calc.toBaseUnit(Double.parseDouble(r2Input.getText().toString()), r2i);
                r3 = calc.toBaseUnit(Double.parseDouble(r3Input.getText().toString()), r3i);
                if (res == 1)
                    rx = calc.toBaseUnit(Double.parseDouble(r4Input.getText().toString()), rxi);

            } catch (Exception e) {
                getClipboardText();
                return;
            }
            // Only exact zeros are rejected here; zero R2 would divide by zero in mode 0, and zero
            // sums are also avoided in mode 1.
            if (u == 0 || r1 == 0 || r2 == 0 || r3 == 0 || rx == 0) {
                getClipboardText();
            } else {
                if (res == 0) {
                    // Balance condition: for R1 = 100, R2 = 200, R3 = 50 ohms in base units this
                    // gives Rx = 50 * 100 / 200 = 25.
                    double r = (r3 * r1) / r2;
                    // [0] holds the scaled value, [2] the index of its unit in the spinner
                    String[] sval = calc.formatParts(r, getResources().getString(R.string.om_label_R), 3);
                    // updating is raised while the result is written back into r4Input, so
                    // onTextChanged ignores that write and does not re-run the calculation. It
                    // does not gate itemListener, which handles the unit selection set on the next
                    // lines.
                    updating = true;
                    resultView.setText(calc.formatWithUnit(r, getResources().getString(R.string.om_label_R), 3));
                    r4Input.setText(sval[0]);
                    r4UnitSpinner.setSelection(Integer.parseInt(sval[2]));
                    updating = false;
                } else {
                    // c1 and c2 are the voltages at the two divider midpoints. With U = 10, R1 =
                    // R2 = R3 = 100 and Rx = 300: c1 = 10 / 200 * 100 = 5, c2 = 10 / 400 * 300 =
                    // 7.5, so the output is -2.5; equal arms give 0. The sign is kept in the
                    // result.
                    double c1, c2;
                    c2 = u / (rx + r3) * rx;
                    c1 = u / (r1 + r2) * r1;
                    double vout = c1 - c2;
                    resultView.setText(calc.formatValue(vout, 7).concat(" ").concat(getResources().getString(R.string.om_label_V)));
                }
                errorBar.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            }
        }
    }

    /**
     * Builds a self-contained HTML page from the current view texts, so it reflects whatever
     * result and inputs are on screen when called. Each value becomes a two-cell table row; mode 1
     * adds the voltage and Rx rows and swaps in the output-voltage formula line.
     */
    private String buildReport() {
        String res = "<tr><td>" + symbolView.getText().toString() +
                "</td><td style ='width:35%;'>" + resultView.getText().toString() + "</td></tr>";
        String col = findSpinner.getSelectedItem().toString();
        String vin = vInput.getText().toString().concat(" ").concat(vUnitSpinner.getSelectedItem().toString());
        String r1 = r1Input.getText().toString().concat(" ").concat(r1UnitSpinner.getSelectedItem().toString());
        String r2 = r2Input.getText().toString().concat(" ").concat(r2UnitSpinner.getSelectedItem().toString());
        String r3 = r3Input.getText().toString().concat(" ").concat(r3UnitSpinner.getSelectedItem().toString());
        // rx and v stay empty in mode 0, so those rows simply vanish from the data table.
        String rx = "";
        String r4, v;
        r4 = "<tr><td>" + labelR1.getText().toString() +
                "</td><td style ='width:35%;'>" + r1 + "</td></tr>";
        r4 = r4.concat("<tr><td>").concat(labelR2.getText().toString());
        r4 = r4.concat("</td><td style ='width:35%;'>").concat(r2).concat("</td></tr>");
        r4 = r4.concat("<tr><td>").concat(labelR3.getText().toString());
        r4 = r4.concat("</td><td style ='width:35%;'>").concat(r3).concat("</td></tr>");
        v = "";
        String form = "<p dir = 'ltr' style ='padding-left:8px;'>" +
                "Rx = R1 * R3 / R2 </p>";
        if (findSpinner.getSelectedItemPosition() == 1) {
            rx = r4Input.getText().toString().concat(" ").concat(r4UnitSpinner.getSelectedItem().toString());
            v = "<tr><td>" + getResources().getString(R.string.voltage_label) +
                    "</td><td style ='width:35%;'>" + vin + "</td></tr>";
            rx = "<tr><td>" + labelRx.getText().toString() +
                    "</td><td style ='width:35%;'>" + rx + "</td></tr>";
            form = "<p dir = 'ltr' style ='padding-left:8px;'>" +
                    "Vb = U/(R1 + R2) * R1 - U/( Rx + R3) * Rx</p>";
        }
        // loadReportText supplies the stylesheet, which is inserted into the page's style element.
        String report = loadReportText();
        String currentDateTimeString = DateFormat.getDateTimeInstance()
                .format(Calendar.getInstance().getTime());
        // ViewCompat reports layout direction 1 for right-to-left, in which case an rtl html tag
        // is written before the main one.
        return "<!doctype html>" + ((ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" + report + "</style>" +
                "</head><body>" +
                "<div class='content'>" +
                "<p align='center'>" + getResources().getString(R.string.bridge_formname).concat(
                "<br /><u>").concat(col).concat("</u></p>") + form +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) +
                "</th></tr>" + res +
                "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) +
                "</th></tr>" + v + r4 + rx +
                "</table><p align = 'right'>" + currentDateTimeString + "</p></div></body></html>";

    }

    /**
     * Shared by all five unit spinners; any unit change re-runs the calculation under the same
     * edited gate as text edits.
     */
    public AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View non, int arg2, long arg3) {
            recalculate(edited);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };
    /**
     * Set only around the fragment's own write into r4Input in recalculate.
     */
    private boolean updating = false;

    /**
     * Puts the screen into its error state: clears and hides the result, shows the error bar,
     * passes it to collectFlags, and disables the more button so no report is built from a missing
     * result. Used on parse failure, zero input and clear.
     */
    private void getClipboardText() {
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    /**
     * Adapts the form to a findSpinner position. In mode 0 Rx is computed, so its field and the
     * voltage field are hidden, disabled and made unfocusable, and focus moves to R1. Every other
     * position shows and enables both, and focus moves to the voltage field.
     */
    private void focusInputByTag(int status) {
        switch (status) {
            case 0:
                symbolView.setText(getResources().getString(R.string.led_res_r).concat(" Rx"));
                r4Layout.setVisibility(View.GONE);
                voltageLayout.setVisibility(View.GONE);
                r4Input.setEnabled(false);
                r4Input.setFocusable(false);
                r4Input.setFocusableInTouchMode(false);
                vInput.setEnabled(false);
                vInput.setFocusable(false);
                vInput.setFocusableInTouchMode(false);
                r1Input.requestFocus();

                break;
            default:
                symbolView.setText(getResources().getString(R.string.bridge_label));
                r4Layout.setVisibility(View.VISIBLE);
                voltageLayout.setVisibility(View.VISIBLE);
                r4Input.setEnabled(true);
                r4Input.setFocusable(true);
                r4Input.setFocusableInTouchMode(true);
                vInput.setEnabled(true);
                vInput.setFocusable(true);
                vInput.setFocusableInTouchMode(true);
                vInput.requestFocus();

                break;
        }
    }

    /**
     * Chooses the calc_bridge layout and opens the preferences file named by a string resource in
     * private mode (0).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.calc_bridge;
        prefs56 = getActivity().getSharedPreferences(getString(R.string.brdg_savename), 0);
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * Restores saved texts, mode and unit indices; every unit spinner defaults to index 4 and the
     * mode to 0. focusInputByTag is called directly so the field layout matches the restored mode
     * at once. The setText calls route through onTextChanged, which does nothing while edited is
     * false, so the closing recalculate(true) makes one calculation from the full restored state.
     */
    @Override
    public void onStart() {
        super.onStart();
        vInput.setText(prefs56.getString("brV", ""));
        r1Input.setText(prefs56.getString("brR1", ""));
        r2Input.setText(prefs56.getString("brR2", ""));
        r3Input.setText(prefs56.getString("brR3", ""));
        r4Input.setText(prefs56.getString("brR4", ""));
        findSpinner.setSelection(prefs56.getInt("spsel", 0));
        focusInputByTag(prefs56.getInt("spsel", 0));
        vUnitSpinner.setSelection(prefs56.getInt("edv", 4));
        r1UnitSpinner.setSelection(prefs56.getInt("edr1", 4));
        r2UnitSpinner.setSelection(prefs56.getInt("edr2", 4));
        r3UnitSpinner.setSelection(prefs56.getInt("edr3", 4));
        r4UnitSpinner.setSelection(prefs56.getInt("edr4", 4));
        recalculate(true);
    }

    /**
     * Binds every view and installs all listeners; onStart and recalculate rely on these fields
     * being set first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            twoPane = true;
        }

        assert getView() != null;

        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        // Passes the report HTML and form title either as arguments to a CommentFragment placed in
        // R.id.calculation_fragment and added to the back stack, or as extras to MainCalcActivity
        // with catIndex 41.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (twoPane) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("datacalc", buildReport());
                    arguments.putString("app", getResources().getString(R.string.bridge_formname));
                    commentFragment.setArguments(arguments);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.calculation_fragment, commentFragment);
                    fragmentTransaction.addToBackStack((String) null);
                    fragmentTransaction.commit();
                } else {
                    Intent intent;
                    intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", getResources().getString(R.string.bridge_formname));
                    startActivity(intent);
                }
            }
        });
        labelR1 = getView().findViewById(R.id.rx_R1);
        labelR2 = getView().findViewById(R.id.rx_R2);
        labelR3 = getView().findViewById(R.id.rx_R3);
        labelRx = getView().findViewById(R.id.rx_Rx);
        labelR1.setText(getResources().getString(R.string.led_res_r).concat(" R1"));
        labelR2.setText(getResources().getString(R.string.led_res_r).concat(" R2"));
        labelR3.setText(getResources().getString(R.string.led_res_r).concat(" R3"));
        labelRx.setText(getResources().getString(R.string.led_res_r).concat(" Rx"));
        Button clear2 = getView().findViewById(R.id.button_clear);
        // edited is cleared first, so the text and selection resets below reach recalculate with
        // false and compute nothing; the error state is then shown explicitly.
        clear2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                edited = false;
                vInput.setText("");
                r1Input.setText("");
                r2Input.setText("");
                r3Input.setText("");
                r4Input.setText("");
                findSpinner.setSelection(0);
                vUnitSpinner.setSelection(4);
                r1UnitSpinner.setSelection(4);
                r2UnitSpinner.setSelection(4);
                r3UnitSpinner.setSelection(4);
                r4UnitSpinner.setSelection(4);
                r1Input.requestFocus();
                getClipboardText();
            }
        });
        errorBar = getView().findViewById(R.id.errBar);

        r4Layout = getView().findViewById(R.id.llbridge_R4);
        voltageLayout = getView().findViewById(R.id.llbridge_V);
        resultView = getView().findViewById(R.id.bridge_result);
        symbolView = getView().findViewById(R.id.bridge_symbol);
        // Each input field gets the same setup: TYPE_NULL stops the system soft keyboard, the
        // touch and focus listeners come from outside this class, this fragment watches the text,
        // and DecimalInputFilter2 filters what is typed.
        vInput = getView().findViewById(R.id.etbridge_Vin);
        vInput.setInputType(InputType.TYPE_NULL);
        vInput.setOnTouchListener(keyTouchListener);
        vInput.setOnFocusChangeListener(focusListener);
        vInput.addTextChangedListener(this);
        vInput.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        r1Input = getView().findViewById(R.id.etbridge_R1);
        r1Input.setInputType(InputType.TYPE_NULL);
        r1Input.setOnTouchListener(keyTouchListener);
        r1Input.setOnFocusChangeListener(focusListener);
        r1Input.addTextChangedListener(this);
        r1Input.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        r2Input = getView().findViewById(R.id.etbridge_R2);
        r2Input.setInputType(InputType.TYPE_NULL);
        r2Input.setOnTouchListener(keyTouchListener);
        r2Input.setOnFocusChangeListener(focusListener);
        r2Input.addTextChangedListener(this);
        r2Input.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        r3Input = getView().findViewById(R.id.etbridge_R3);
        r3Input.setInputType(InputType.TYPE_NULL);
        r3Input.setOnTouchListener(keyTouchListener);
        r3Input.setOnFocusChangeListener(focusListener);
        r3Input.addTextChangedListener(this);
        r3Input.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        r4Input = getView().findViewById(R.id.etbridge_R4);
        r4Input.setInputType(InputType.TYPE_NULL);
        r4Input.setOnTouchListener(keyTouchListener);
        r4Input.setOnFocusChangeListener(focusListener);
        r4Input.addTextChangedListener(this);
        r4Input.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // Each unit spinner gets its string-array adapter and index 4 before itemListener is
        // attached; the touch listener is consumeTouchListener.
        vUnitSpinner = getView().findViewById(R.id.spbridge_edV);
        ArrayAdapter<String> spinArr1 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.acomhs_edV));
        spinArr1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        vUnitSpinner.setAdapter(spinArr1);
        vUnitSpinner.setOnTouchListener(consumeTouchListener);
        vUnitSpinner.setSelection(4);
        vUnitSpinner.setOnItemSelectedListener(itemListener);

        r1UnitSpinner = getView().findViewById(R.id.spbridge_ed1);
        ArrayAdapter<String> spinArr2 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.acomhs_edR));
        spinArr2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        r1UnitSpinner.setAdapter(spinArr2);
        r1UnitSpinner.setOnTouchListener(consumeTouchListener);
        r1UnitSpinner.setSelection(4);
        r1UnitSpinner.setOnItemSelectedListener(itemListener);
        r2UnitSpinner = getView().findViewById(R.id.spbridge_ed2);
        ArrayAdapter<String> spinArr3 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.acomhs_edR));
        spinArr3.setDropDownViewResource(R.layout.spinner_dropdown_item);
        r2UnitSpinner.setAdapter(spinArr3);
        r2UnitSpinner.setOnTouchListener(consumeTouchListener);
        r2UnitSpinner.setSelection(4);
        r2UnitSpinner.setOnItemSelectedListener(itemListener);
        r3UnitSpinner = getView().findViewById(R.id.spbridge_ed3);
        ArrayAdapter<String> spinArr4 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.acomhs_edR));
        spinArr4.setDropDownViewResource(R.layout.spinner_dropdown_item);
        r3UnitSpinner.setAdapter(spinArr4);
        r3UnitSpinner.setOnTouchListener(consumeTouchListener);
        r3UnitSpinner.setSelection(4);
        r3UnitSpinner.setOnItemSelectedListener(itemListener);
        r4UnitSpinner = getView().findViewById(R.id.spbridge_ed4);
        ArrayAdapter<String> spinArr5 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.acomhs_edR));
        spinArr5.setDropDownViewResource(R.layout.spinner_dropdown_item);
        r4UnitSpinner.setAdapter(spinArr5);
        r4UnitSpinner.setOnTouchListener(consumeTouchListener);
        r4UnitSpinner.setSelection(4);
        r4UnitSpinner.setOnItemSelectedListener(itemListener);
        findSpinner = getView().findViewById(R.id.spbridge_find);
        ArrayAdapter<String> spinArr6 = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.spin_bridge_find));
        spinArr6.setDropDownViewResource(R.layout.spinner_dropdown_item);
        findSpinner.setAdapter(spinArr6);
        findSpinner.setOnTouchListener(consumeTouchListener);
        // The mode spinner gets its own listener, because changing mode must first switch field
        // visibility and focus before the calculation runs.
        findSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                focusInputByTag(arg2);
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

    }

    /**
     * Each edit in any of the five fields re-runs the calculation, except the program's own write
     * made while updating is true.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!updating) {
            recalculate(edited);
        }
    }

    /**
     * Clears edited before saving, so when onStart restores the fields their text changes do not
     * each trigger a calculation. apply writes the preferences asynchronously.
     */
    @Override
    public void onPause() {
        super.onPause();
        edited = false;
        SharedPreferences.Editor ed = prefs56.edit();
        ed.putString("brV", vInput.getText().toString());
        ed.putString("brR1", r1Input.getText().toString());
        ed.putString("brR2", r2Input.getText().toString());
        ed.putString("brR3", r3Input.getText().toString());
        ed.putString("brR4", r4Input.getText().toString());
        ed.putInt("spsel", findSpinner.getSelectedItemPosition());
        ed.putInt("edv", vUnitSpinner.getSelectedItemPosition());
        ed.putInt("edr1", r1UnitSpinner.getSelectedItemPosition());
        ed.putInt("edr2", r2UnitSpinner.getSelectedItemPosition());
        ed.putInt("edr3", r3UnitSpinner.getSelectedItemPosition());
        ed.putInt("edr4", r4UnitSpinner.getSelectedItemPosition());
        ed.apply();
    }

}
