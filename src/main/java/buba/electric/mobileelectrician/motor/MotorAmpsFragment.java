/*
 * Computes a motor's current from power, voltage, power factor and efficiency, choosing the
 * formula by supply type and power unit spinners. onCreate picks the layout and preference store,
 * onActivityCreated finds and wires the views, onStart restores saved inputs and forces one
 * calculation, and onPause saves them again, so the views must exist before onStart. Text watchers
 * and spinner listeners funnel into recalculate, which either shows the formatted current and
 * enables the report button or switches to the error bar. The report button builds an HTML summary
 * and shows it in place on three-pane layouts or in a new activity otherwise.
 */
package buba.electric.mobileelectrician.motor;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class MotorAmpsFragment extends ElectricKeyboardFragment implements TextWatcher {
    /**
     * The instance supplies the current formulas; formatValue is called statically.
     */
    private NumberFormatter calc = new NumberFormatter();
    private ElMySpinner sortSpinner = null;
    private ElMySpinner edSpinner = null;
    private ElMySpinner kpdUnitSpinner;
    private ElMyEdit voltsEdit, powerEdit, kpdEdit, cosEdit;
    private InputError errorBar;
    private Button moreButton;
    private TextView resultView = null;
    /**
     * Set from the has_three_panes resource; decides whether the report opens beside the
     * calculator or in a new activity.
     */
    private boolean threePanes = false;
    /**
     * Holds the last inputs under the keys sort, edkpd, ed, w, kpd, u and cos; onPause writes them
     * and onStart reads the same keys.
     */
    private SharedPreferences prefs33;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, which runs before the fragment's view is created.
        layoutId = R.layout.motor_amps;
        prefs33 = getActivity().getSharedPreferences(getString(R.string.mampssave_name),
                Context.MODE_PRIVATE);

    }


    /**
     * Does nothing unless flag is true. Listeners pass edited, so changes recompute only while
     * that flag is set, and onStart passes true to force one run.
     */
    private void recalculate(boolean flag) {

        if (flag) {
            double p, u, c, kpd;
            int kpdED, ed;
            double res = 0;
            // An empty or non-numeric field throws here and switches the screen to the error state
            // instead of leaving a stale result.
            try {
                p = Double.parseDouble((this.powerEdit.getText().toString()));
                u = Double.parseDouble((this.voltsEdit.getText().toString()));
                c = Double.parseDouble((this.cosEdit.getText().toString()));
                kpd = Double.parseDouble((this.kpdEdit.getText().toString()));
            } catch (Exception ex) {
                getClipboardText();
                return;
            }

            // A zero in any of the four inputs is handled the same way as missing input.
            if (c == 0 || kpd == 0 || u == 0 || p == 0) {
                getClipboardText();
                return;
            } else {
                int sortU = this.sortSpinner.getSelectedItemPosition();
                kpdED = this.edSpinner.getSelectedItemPosition();
                ed = this.kpdUnitSpinner.getSelectedItemPosition();
                // ed holds the efficiency unit position, not the power unit. Position 1 means
                // percent, so 85 becomes 0.85; position 0 values are already fractions.
                if (ed == 1) {
                    kpd = kpd / 100;
                }
                // position 0 of the current type spinner is three-phase, 1 is single-phase
                try {
                    // kpdED holds the edSpinner position: 0 selects the kW variant, anything else
                    // the hp one.
                    res = sortU == 0 ?
                            kpdED == 0 ? calc.threePhaseCurrentKw(p, c, kpd, u) :
                                    calc.threePhaseCurrentHorsepower(p, c, kpd, u) : kpdED == 0 ?
                            calc.currentFromPower(p, c, kpd, u) :
                            calc.currentFromHp(p, c, kpd, u);
                } catch (Exception ignored) {
                }
                // If the chosen formula throws, res stays 0 and that value is displayed. The value
                // is rounded to 2 decimals and followed by the current unit label.
                this.resultView.setText(NumberFormatter.formatValue(res, 2).concat(" ").concat(getResources()
                        .getString(R.string.om_label_I)));
                this.errorBar.setVisibility(View.GONE);
                this.resultView.setVisibility(View.VISIBLE);
                this.moreButton.setEnabled(true);


            }

        }
    }

    /**
     * Builds a standalone HTML page from the current screen: the formula for the chosen supply
     * type, the displayed result, and a table of inputs with their units. It is styled with the
     * text from loadReportText and stamped with the date and time. The result is read from
     * resultView, so it reflects the last shown value.
     */
    private String buildReportHtml() {
        String typeF;
        int pos = this.sortSpinner.getSelectedItemPosition();
        String cRes = "<tr><td>" + getResources().getString(R.string.current_label) + "</td><td style ='width:35%;'>" + this.resultView.getText().toString() + "</td></tr>";

        // Position 1 shows the formula without √3; any other position shows the three-phase form.
        String ladais = pos == 1 ? "<p dir = 'ltr' style ='padding-left:8px;'>I = P / U * cos(\u03C6) * \u03B7 </p>" : "<p dir = 'ltr' style ='padding-left:8px;'>I = P / \u221A3 * U * cos(\u03C6) * \u03B7 </p>";

        typeF = this.sortSpinner.getSelectedItem().toString();
        String pr = this.powerEdit.getText().toString() + " " + this.edSpinner.getSelectedItem().toString();
        String kp = this.kpdEdit.getText().toString() + " " + this.kpdUnitSpinner.getSelectedItem().toString();
        // At position 0 the efficiency is a bare fraction and gets no unit text; otherwise the
        // selected unit label follows the number.
        String kpdVal = kpdUnitSpinner.getSelectedItemPosition() == 0 ? this.kpdEdit.getText().toString() : kp;
        String cosVal = this.cosEdit.getText().toString();
        String volt = this.voltsEdit.getText().toString() + " " + getResources().getString(R.string.volt_label);
        String ressurse0 = "<tr><td>" + getResources()
                .getString(R.string.motor_vsort) + "</td><td style ='width:35%;'>" + typeF + "</td></tr>";
        String ressurse1 = "<tr><td>" + getResources().getString(R.string.motor_power) + "</td><td style ='width:35%;'>" + pr + "</td></tr>";
        String ressurse2 = "<tr><td>" + getResources().getString(R.string.motor_kpd) + "</td><td style ='width:35%;'>" + kpdVal + "</td></tr>";
        String ressurse3 = "<tr><td>" + getResources().getString(R.string.pf_label) + "</td><td style ='width:35%;'>" + cosVal + "</td></tr>";
        String ressurse4 = "<tr><td>" + getResources()
                .getString(R.string.voltage_label) + "</td><td style ='width:35%;'>" + volt + "</td></tr>";

        String style = loadReportText();
        // Formatted in the device's default locale style.
        String currentDateTimeString = DateFormat.getDateTimeInstance()
                .format(Calendar.getInstance().getTime());
        // ViewCompat returns 1 for a right-to-left layout; in that case a dir='rtl' element is
        // written ahead of the html tag.
        return "<!doctype html>" + (ViewCompat.getLayoutDirection(this.getView()) == 1 ? "<HTML dir='rtl'>" : "")
                + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "<meta name='author' content=''>"
                + "<style type='text/css'>" + style + "</style></head><body><div class='content'><p align='center'><i>"
                + this.getResources().getString(R.string.mi_name) + "</i></p>"
                + ladais + "<table width=100%><tr><th  colspan = 2 >" + this.getResources().getString(R.string.res_calc_label) + "</th></tr>" + cRes
                + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + this.getResources().getString(R.string.res_data_label) + "</th></tr>"
                + ressurse0 + ressurse1 + ressurse2 + ressurse3 + ressurse4 + "</table><p align = 'right'>" + currentDateTimeString + "</p></div>"
                + "</body></html>";
    }

    /**
     * Puts the screen into the error state: it clears and hides the result, shows the error bar,
     * passes it to collectFlags and disables the report button, so no report is built from an
     * empty result.
     */
    private void getClipboardText() {
        this.resultView.setText("");
        this.resultView.setVisibility(View.INVISIBLE);
        this.errorBar.setVisibility(View.VISIBLE);
        collectFlags(this.errorBar);
        this.moreButton.setEnabled(false);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Spinners are restored before texts. Each restored text fires its watcher, but after
        // onPause edited is false, so the watchers neither clamp nor recalculate, and the
        // efficiency unit listener leaves the restored value unconverted. Empty restored fields
        // still trigger the error state.
        this.sortSpinner.setSelection(prefs33.getInt("sort", 0));
        this.kpdUnitSpinner.setSelection(prefs33.getInt("edkpd", 0));
        this.edSpinner.setSelection(prefs33.getInt("ed", 0));
        this.cosEdit.setText(prefs33.getString("cos", ""));
        this.kpdEdit.setText(prefs33.getString("kpd", ""));
        this.powerEdit.setText(prefs33.getString("w", ""));
        this.voltsEdit.setText(prefs33.getString("u", ""));
        this.powerEdit.requestFocus();
        // Forced with true because the watchers skipped calculation while the fields were being
        // restored.
        recalculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        assert (this.getView() != null);
        ((Button) this.getView().findViewById(R.id.button_clear))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        // edited is cleared first so the cleared texts below cause no
                        // recalculation or clamping; the efficiency unit spinner keeps its
                        // selection. The final call leaves the screen in the error state with the
                        // report disabled.
                        MotorAmpsFragment.this.edited = false;
                        MotorAmpsFragment.this.sortSpinner.setSelection(0);
                        MotorAmpsFragment.this.edSpinner.setSelection(0);
                        MotorAmpsFragment.this.cosEdit.setText("");
                        MotorAmpsFragment.this.kpdEdit.setText("");
                        MotorAmpsFragment.this.powerEdit.setText("");
                        MotorAmpsFragment.this.voltsEdit.setText("");
                        MotorAmpsFragment.this.powerEdit.requestFocus();
                        MotorAmpsFragment.this.getClipboardText();
                    }
                });

        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                // The report replaces the content of calculation_fragment and goes on the back
                // stack, so Back returns to the calculator. Otherwise MainCalcActivity is started
                // with catIndex 41 and the same datacalc and app extras.
                if (threePanes) {
                    CommentFragment fragment = new CommentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("datacalc", MotorAmpsFragment.this.buildReportHtml());
                    bundle.putString("app", MotorAmpsFragment.this.getResources().getString(R.string.mi_name));
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = MotorAmpsFragment.this.getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, fragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent i = new Intent(MotorAmpsFragment.this.getActivity(), MainCalcActivity.class);
                    i.putExtra("catIndex", 41);
                    i.putExtra("datacalc", MotorAmpsFragment.this.buildReportHtml());
                    i.putExtra("app", MotorAmpsFragment.this.getResources().getString(R.string.mi_name));
                    MotorAmpsFragment.this.startActivity(i);
                }


            }
        });

        this.resultView = getView().findViewById(R.id.tv_motoramps_res);
        this.errorBar = getView().findViewById(R.id.errBar);
        this.powerEdit = getView().findViewById(R.id.et_amotor_kw);
        // TYPE_NULL keeps the system soft keyboard from opening, and input comes through the
        // parent's keyTouchListener and focusListener. Only power and voltage use this fragment as
        // their watcher; power factor and efficiency get their own watchers below with range
        // checks.
        this.powerEdit.setInputType(InputType.TYPE_NULL);
        this.powerEdit.setOnTouchListener(keyTouchListener);
        this.powerEdit.setOnFocusChangeListener(focusListener);
        this.powerEdit.addTextChangedListener(this);
        this.powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        this.cosEdit = getView().findViewById(R.id.et_amotor_cos);
        this.cosEdit.setInputType(InputType.TYPE_NULL);
        this.cosEdit.setOnTouchListener(keyTouchListener);
        this.cosEdit.setOnFocusChangeListener(focusListener);
        this.cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        this.kpdEdit = getView().findViewById(R.id.et_amotor_kpd);
        this.kpdEdit.setInputType(InputType.TYPE_NULL);
        this.kpdEdit.setOnTouchListener(keyTouchListener);
        this.kpdEdit.setOnFocusChangeListener(focusListener);
        this.kpdEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        this.voltsEdit = getView().findViewById(R.id.et_amotor_volts);
        this.voltsEdit.setInputType(InputType.TYPE_NULL);
        this.voltsEdit.setOnTouchListener(keyTouchListener);
        this.voltsEdit.setOnFocusChangeListener(focusListener);
        this.voltsEdit.addTextChangedListener(this);
        this.voltsEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        this.sortSpinner = getView().findViewById(R.id.motorasort_of_current);
        ArrayAdapter<String> adapter = new StringArrayAdapter(this.getActivity(), this.getResources().getStringArray(R.array.sort_motor_current));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.sortSpinner.setAdapter(adapter);
        this.sortSpinner.setOnTouchListener(consumeTouchListener);
        this.sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Supply type and power unit changes recompute only while edited is set.
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.edSpinner = getView().findViewById(R.id.motora_ed);
        ArrayAdapter<String> adapter1 = new StringArrayAdapter(this.getActivity(), this.getResources().getStringArray(R.array.motor_pow_ed));
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.edSpinner.setAdapter(adapter1);
        this.edSpinner.setOnTouchListener(consumeTouchListener);
        this.edSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                recalculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Empty text or a lone "." cannot be parsed, so the watcher goes to the error
                // state before any parsing.
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    getClipboardText();
                    return;
                }
                // A power factor above 1 is replaced with 1 after a toast; setText re-enters this
                // watcher, which then recalculates with 1. Unlike the efficiency check, this one
                // runs even when edited is false.
                if (Float.parseFloat(cosEdit.getText().toString()) > 1) {
                    showToast(R.string.no_cos);
                    cosEdit.setText("1");
                    cosEdit.clearFocus();
                    cosEdit.requestFocus();
                }
                recalculate(edited);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        kpdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    getClipboardText();
                    return;
                }
                // Range checks and recalculation run only while edited is set. The limit follows
                // the unit: at most 1 as a fraction and at most 100 as a percent, e.g. 120 typed
                // in percent mode becomes 100. kpdUnitSpinner is read when the watcher fires,
                // after it is assigned below.
                if (edited) {
                    switch (kpdUnitSpinner.getSelectedItemPosition()) {
                        case 0:
                            if (Double.parseDouble(s.toString()) > 1) {
                                showToast(R.string.no_kpd);
                                kpdEdit.setText("1");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                            break;
                        default:
                            if (Double.parseDouble(s.toString()) > 100) {
                                showToast(R.string.no_kpd_percent);
                                kpdEdit.setText("100");
                                kpdEdit.clearFocus();
                                kpdEdit.requestFocus();
                            }
                    }
                    recalculate(edited);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.kpdUnitSpinner = getView().findViewById(R.id.sp_kpd);
        ArrayAdapter<String> adapter2 = new StringArrayAdapter(this.getActivity(), this.getResources().getStringArray(R.array.demand_ed));
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.kpdUnitSpinner.setAdapter(adapter2);
        this.kpdUnitSpinner.setOnTouchListener(consumeTouchListener);
        this.kpdUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Switching the unit converts the current value so it keeps the same efficiency.
                // Position 0 divides by 100 and keeps 4 decimals; any other position multiplies by
                // 100 and keeps 2, e.g. 85 becomes 0.85. The new text fires the efficiency
                // watcher, which checks the new range and recalculates under the new unit. The
                // conversion is skipped when edited is false or isNonPositive rejects the text.
                if (edited && !isNonPositive(kpdEdit.getText().toString())) {
                    float value = 0;
                    float kpd = Float.parseFloat(kpdEdit.getText().toString());
                    switch (position) {
                        case 0:
                            value = kpd / 100;
                            break;
                        default:
                            value = kpd * 100;
                            break;
                    }

                    kpdEdit.setText(NumberFormatter.formatValue(value, position == 0 ? 4 : 2));
                    // Moves the cursor after the converted value.
                    kpdEdit.setSelection(kpdEdit.length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    /**
     * Serves the power and voltage fields, with the same guard for empty text and a lone "." as
     * the other watchers.
     */
    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        if ("".equals(s.toString()) || ".".equals(s.toString())) {
            getClipboardText();
            return;
        }
        recalculate(edited);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onPause() {
        super.onPause();
        this.edited = false;

        // The keys must match those read in onStart; apply writes in the background.
        SharedPreferences.Editor editor = prefs33.edit();
        editor.putInt("sort", this.sortSpinner.getSelectedItemPosition());
        editor.putInt("edkpd", this.kpdUnitSpinner.getSelectedItemPosition());
        editor.putInt("ed", this.edSpinner.getSelectedItemPosition());
        editor.putString("w", this.powerEdit.getText().toString());
        editor.putString("kpd", this.kpdEdit.getText().toString());
        editor.putString("u", this.voltsEdit.getText().toString());
        editor.putString("cos", this.cosEdit.getText().toString());
        editor.apply();
    }


}
