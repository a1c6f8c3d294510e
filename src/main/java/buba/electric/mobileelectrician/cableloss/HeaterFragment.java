/*
 * Runs a heater-element calculator screen. It reads voltage and power from two keypad-driven edit
 * fields and three spinner choices, and passes them to NumberFormatter.selectSizeAndCurrent. The
 * two values it gets back are shown as a resistance label and as a length in metres and feet.
 * onActivityCreated looks up and wires every view, so it must run before onResume, which restores
 * the saved inputs from a private SharedPreferences file that onPause writes. Text changes and
 * spinner picks call calculate, which does nothing unless the inherited edited flag is true; bad
 * or missing input switches the screen to the error-bar state. The More button turns the shown
 * values into an HTML report for CommentFragment or MainCalcActivity.
 */
package buba.electric.mobileelectrician.cableloss;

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

/**
 * Acts as the TextWatcher for both edit fields, so a change in either one reaches the same
 * onTextChanged; the before and after hooks do nothing.
 */
public class HeaterFragment extends ElectricKeyboardFragment implements TextWatcher {

    private TextView resistanceView = null;
    private TextView resistanceLengthView = null;
    private ElMyEdit voltageEdit = null;
    private ElMyEdit powerEdit = null;
    /**
     * Despite its type name, this object supplies selectSizeAndCurrent, whose returned array
     * calculate reads at slots 0 and 1.
     */
    private NumberFormatter calculator = new NumberFormatter();
    private ElMySpinner heaterTypeSpinner = null;
    private ElMySpinner markSpinner = null;
    private ElMySpinner whoSpinner = null;
    private InputError errorBar;
    private Button moreButton;
    /**
     * Set from R.bool.has_three_panes in onActivityCreated; decides whether More shows the report
     * in place or in a new activity.
     */
    private boolean threePanes = false;
    /**
     * Opened in onCreate so it is ready before onResume reads it and onPause writes it; the keys
     * are "u", "p", "t", "mark" and "who".
     */
    private SharedPreferences heaterPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutId is a field of ElectricKeyboardFragment; this fragment supplies its own layout
        // through it.
        layoutId = R.layout.other_heater;
        heaterPrefs = getActivity().getSharedPreferences(getString(R.string.heatersave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Anything never saved falls back to position 0 or an empty field, which calculate treats
        // as no input.
        whoSpinner.setSelection(heaterPrefs.getInt("who", 0));
        markSpinner.setSelection(heaterPrefs.getInt("mark", 0));
        heaterTypeSpinner.setSelection(heaterPrefs.getInt("t", 0));
        // Setting the text fires onTextChanged, but edited is false after onPause, so those calls
        // do not compute.
        voltageEdit.setText(heaterPrefs.getString("u", ""));
        powerEdit.setText(heaterPrefs.getString("p", ""));

        voltageEdit.requestFocus();
        // Forces one calculation from the restored values whatever edited holds, so a saved result
        // shows again at once; empty or zero inputs lead to the error state instead.
        calculate(true);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Builds a standalone HTML page from the text the views show right now rather than computing
     * again, so an empty or "no data" result goes into the report as it is. The page has a results
     * table, an inputs table with the five input labels, and a timestamp.
     */
    private String buildReport() {
        String resd = getResources().getString(R.string.heater_resd);
        String resl = getResources().getString(R.string.heater_resl);
        String densityData = "<tr><td>" + resd + "</td><td style ='width:35%;'>" + resistanceView.getText().toString() + "</td></tr><tr><td>" + resl + "</td><td style ='width:35%;'>" + resistanceLengthView.getText().toString() + "</td></tr>";
        String u = voltageEdit.getText().toString() + " " + getResources().getString(R.string.volt_label);
        String i = powerEdit.getText().toString() + " " + getResources().getString(R.string.power_ed);
        String voltage = "<tr><td>" + getResources().getString(R.string.voltage_label) + "</td><td style ='width:35%;'>" + u + "</td></tr>";
        String current = "<tr><td>" + getResources().getString(R.string.power_label) + "</td><td style ='width:35%;'>" + i + "</td></tr>";
        String heaterType = "<tr><td>" + getResources().getString(R.string.heater_t_label) + "</td><td style ='width:35%;'>" + heaterTypeSpinner.getSelectedItem().toString() + "</td></tr>";
        String densityType = "<tr><td>" + getResources().getString(R.string.heater_mark_label) + "</td><td style ='width:35%;'>" + markSpinner.getSelectedItem().toString() + "</td></tr>";
        String who = "<tr><td>" + getResources().getString(R.string.heater_who_label) + "</td><td style ='width:35%;'>" + whoSpinner.getSelectedItem().toString() + "</td></tr>";

        // loadReportText is inherited; its text goes unchanged into the style element.
        String css = loadReportText();
        StringBuilder builder = new StringBuilder();
        builder.append("<!doctype html>");

        // In a right-to-left layout an extra dir='rtl' tag is written before the main html tag.
        if (ViewCompat.getLayoutDirection(getView()) == ViewCompat.LAYOUT_DIRECTION_RTL)
            builder.append("<HTML dir='rtl'>");
        builder.append("<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>");

        builder.append(css);
        builder.append("</style>");
        builder.append("</head><body><div class='content'><p align='center'><i>").append(getResources().getString(R.string.heaterelem_name)).append("</i></p>");

        builder.append("<table width=100%><tr><th  colspan = 2 >");
        builder.append(getResources().getString(R.string.res_calc_label));
        builder.append("</th></tr>");
        builder.append(densityData);
        builder.append("</table>");
        builder.append("<p></p>");
        builder.append("<table width=100%><tr><th  colspan = 2 >");
        builder.append(getResources().getString(R.string.res_data_label));
        builder.append("</th></tr>");
        builder.append(voltage);
        builder.append(current);
        builder.append(heaterType);
        builder.append(densityType);
        builder.append(who);
        builder.append("</table>");

        // Uses the device's default locale and time zone for the report timestamp.
        String dateString = DateFormat.getDateTimeInstance().
                format(Calendar.getInstance().getTime());
        builder.append("<p align = 'right'>").append(dateString).append("</p></div></body></html>");

        return builder.toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes))
            threePanes = true;

        View view = getView();
        assert view != null;
        Button clearButton = (Button) getView().findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edited is cleared first so the spinner resets below do not trigger calculate
                // through their listeners.
                edited = false;

                heaterTypeSpinner.setSelection(0);
                markSpinner.setSelection(0);
                whoSpinner.setSelection(0);
                voltageEdit.setText("");
                powerEdit.setText("");
                // Puts the screen into the no-result state directly, even though clearing the
                // fields also reaches it through onTextChanged.
                getClipboardText();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a three-pane layout the report replaces the calculation pane and is put on
                // the back stack, so Back returns to this calculator.
                if (threePanes) {
                    CommentFragment fragm = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReport());
                    args.putString("app", getResources().getString(R.string.heaterelem_name));
                    fragm.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, fragm);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    // The standalone activity gets catIndex 41 together with the same "datacalc"
                    // and "app" values that the pane version gets as arguments.
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", getResources().getString(R.string.heaterelem_name));
                    startActivity(intent);
                }
            }
        });

        errorBar = (InputError) getView().findViewById(R.id.errBar);
        resistanceView = (TextView) getView().findViewById(R.id.tv_heater_resd);
        resistanceLengthView = (TextView) getView().findViewById(R.id.tv_heater_resl);
        heaterTypeSpinner = (ElMySpinner) getView().findViewById(R.id.sp_heater_t);
        ArrayAdapter<String> dataAdapter =
                new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.heater_t));
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        heaterTypeSpinner.setAdapter(dataAdapter);
        heaterTypeSpinner.setOnTouchListener(consumeTouchListener);
        heaterTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new spinner choice recomputes only when edited is true; it is cleared in
                // onPause and by the Clear button.
                calculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        markSpinner = (ElMySpinner) getView().findViewById(R.id.sp_heater_mark);

        ArrayAdapter<String> dataAdapter1 =
                new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.heater_mark));
        dataAdapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        markSpinner.setAdapter(dataAdapter1);
        markSpinner.setOnTouchListener(consumeTouchListener);
        markSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        whoSpinner = (ElMySpinner) getView().findViewById(R.id.sp_heater_who);
        ArrayAdapter<String> dataAdapter2 =
                new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.heater_who));
        dataAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        whoSpinner.setAdapter(dataAdapter2);
        whoSpinner.setOnTouchListener(consumeTouchListener);
        whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculate(edited);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        powerEdit = (ElMyEdit) getView().findViewById(R.id.et_heater_p);
        // TYPE_NULL keeps the system soft keyboard closed; input comes through the inherited
        // keyTouchListener and focusListener instead.
        powerEdit.setInputType(InputType.TYPE_NULL);
        powerEdit.setOnTouchListener(keyTouchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.addTextChangedListener(this);

        voltageEdit = (ElMyEdit) getView().findViewById(R.id.et_heater_u);
        voltageEdit.setInputType(InputType.TYPE_NULL);
        voltageEdit.setOnTouchListener(keyTouchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.addTextChangedListener(this);

        // DecimalInputFilter2 limits what each field accepts; onTextChanged still has to handle an
        // empty field or a lone ".".
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
    }

    /**
     * Switches to the no-result state. It blanks both result labels and hides the resistance label
     * with INVISIBLE, which keeps its layout space. It shows the error bar for collectFlags to
     * fill and disables More, so no report can be built without a result.
     */
    private void getClipboardText() {
        resistanceView.setText("");
        resistanceView.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        resistanceLengthView.setText("");
        moreButton.setEnabled(false);
    }

    /**
     * With wasEdited false it changes nothing on screen. Otherwise it needs both fields to parse
     * as nonzero numbers; a failed parse, for example an empty other field, or a zero value ends
     * in the error state.
     */
    private void calculate(boolean wasEdited) {
        if (wasEdited) {
            double[] resistance;
            int heaterType = heaterTypeSpinner.getSelectedItemPosition();
            int mark = markSpinner.getSelectedItemPosition();
            int who = whoSpinner.getSelectedItemPosition();
            double u;
            double p;

            try {
                p = Double.parseDouble(powerEdit.getText().toString());
                u = Double.parseDouble(voltageEdit.getText().toString());
            } catch (Exception e) {
                getClipboardText();
                return;
            }
            // Only an exact zero is rejected here; negative numbers go on to selectSizeAndCurrent.
            if (p == 0 || u == 0) {
                getClipboardText();
                return;
            }
            resistance = calculator.selectSizeAndCurrent(u, p, heaterType, mark, who);
            // A zero in slot 0 means there is no result for this combination: "no data" is shown
            // and the length label is cleared.
            if (resistance[0] == 0) {
                resistanceView.setText(getResources().getString(R.string.no_data));
                resistanceLengthView.setText("");
            } else {
                resistanceView.setText(NumberFormatter.formatValue(resistance[0], 2).concat(" ").concat(getResources().getString(R.string.dm_ed)));
                // The length in metres is also shown in feet using 3.281 ft per metre; for
                // example, 2.5 m gives 2.5 × 3.281 = 8.2025 before formatting to two places.
                resistanceLengthView.setText(NumberFormatter.formatValue(resistance[1], 2).concat(" ").concat(getResources().getString(R.string.metr_ed)).
                        concat(" | ").concat(NumberFormatter.formatValue((double) resistance[1] * 3.281, 2)).concat(" ").concat(getResources().getString(R.string.ft_ed)));
            }

            // Runs for the "no data" case as well, so More is enabled whenever both inputs are
            // valid.
            errorBar.setVisibility(View.GONE);
            resistanceView.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // An empty field or a lone "." cannot be parsed, so it goes straight to the error state;
        // any other text recomputes only when edited is true.
        if ("".equals(charSequence.toString()) || ".".equals(charSequence.toString())) {
            getClipboardText();
        } else {
            calculate(edited);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before saving so that restoring the fields in onResume does not compute through
        // the listeners; onResume computes once itself.
        edited = false;
        SharedPreferences.Editor persistHeaterStates = heaterPrefs.edit();
        persistHeaterStates.putString("p", powerEdit.getText().toString());
        persistHeaterStates.putString("u", voltageEdit.getText().toString());
        persistHeaterStates.putInt("who", whoSpinner.getSelectedItemPosition());
        persistHeaterStates.putInt("mark", markSpinner.getSelectedItemPosition());
        persistHeaterStates.putInt("t", heaterTypeSpinner.getSelectedItemPosition());
        // apply() writes the preferences in the background without blocking the pause.
        persistHeaterStates.apply();
    }
}
