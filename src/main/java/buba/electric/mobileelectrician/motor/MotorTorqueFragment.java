/*
 * Computes motor shaft torque from power and speed in one of three torque units and builds an HTML
 * report of the result. Changes to the power and speed fields reach onTextChanged, and the two
 * unit spinners call calculate. Calculate converts power between kW and hp as the chosen formula
 * needs and writes the result followed by the torque unit's display text. Input that is missing,
 * unparsable or zero hides the result and shows the error bar through getClipboardText. Views are
 * found in onActivityCreated, values are restored from shared preferences in onStart and saved in
 * onPause, and the view fields stay null until onActivityCreated has run.
 */
package buba.electric.mobileelectrician.motor;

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
 * Motor torque calculator.
 */
public class MotorTorqueFragment extends ElectricKeyboardFragment implements TextWatcher {
    private ElMyEdit obEdit = null;
    private ElMySpinner edSpinner = null;
    private ElMySpinner powerEdSpinner = null;
    private TextView resultText = null;
    private ElMyEdit kwEdit;
    private boolean hasThreePanes = false;
    /**
     * Holds the two unit positions and the two input texts under the keys edt, edw, ob and wt.
     */
    private SharedPreferences torquePrefs;

    private Button moreButton;
    /**
     * Shown in place of the result whenever input is missing, unparsable or zero.
     */
    private InputError errorBar;

    /*
	  * Calculate the torque from the input values.
	  * Does nothing when fromInputText is false.
	  */
    private void calculate(boolean fromInputText) {
        double resultOb;
        if (fromInputText) {
            double kw;
            double rpm;
            try {
                // Both fields are parsed on every call, whichever one changed; if either fails,
                // nothing is computed.
                kw = Double.parseDouble(kwEdit.getText().toString());
                rpm = Double.parseDouble(obEdit.getText().toString());
            } catch (Exception e) {
                // clear the result when the input can't be parsed
                getClipboardText();
                return;
            }

            // Zero power or zero speed clears the result; a zero speed would otherwise divide to
            // infinity.
            if ((kw == 0) || (rpm == 0)) {
                getClipboardText();
                return;
            }

            // edti is the torque unit position and pwed the power unit position; the branches
            // treat power position 0 as kW and 1 as hp, using 0.746 to convert between them.
            int edti = edSpinner.getSelectedItemPosition();
            int pwed = powerEdSpinner.getSelectedItemPosition();

            switch (edti) {
                case 0:
                    if (pwed == 1) {
                        // Power entered in hp is turned into kW for the kW-based formula.
                        kw = kw * 0.746;
                    }
                    // Torque = kW * 9549.297 / rpm; for example 7.5 kW at 1450 rpm gives 71619.7 /
                    // 1450 ≈ 49.39.
                    resultOb = kw * 9549.29658551372 / rpm; //По формуле Нм = kW * 9550/Об*мин
                    resultText.setText(NumberFormatter.formatValue(resultOb, 2).concat(" ").concat(edSpinner.getSelectedItem().toString()));

                    break;
                case 1:

                    if (pwed == 0) {
                        // Power entered in kW is turned into hp, because this formula and the next
                        // one take hp.
                        kw = kw / 0.746;
                    }
                    // Torque = hp * 63025 / rpm; for example 10 hp at 1750 rpm gives 630250 / 1750
                    // ≈ 360.14.
                    resultOb = kw * 63025 / rpm; //По формуле lbf = hp *63025/n
                    resultText.setText(NumberFormatter.formatValue(resultOb, 2).concat(" ").concat(edSpinner.getSelectedItem().toString()));

                    break;
                case 2:

                    if (pwed == 0) {
                        kw = kw / 0.746;
                    }
                    // Torque = hp * 5252 / rpm; for example 10 hp at 1750 rpm gives 52520 / 1750 ≈
                    // 30.01.
                    resultOb = kw * 5252 / rpm; //По формуле ft *lbf = hp*5252/n
                    resultText.setText(NumberFormatter.formatValue(resultOb, 2).concat(" ").concat(edSpinner.getSelectedItem().toString()));
            }
            // A computed result replaces the error bar and re-enables the report button.
            errorBar.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    /*build html report*/
    private String buildReportHtml() {
        int edti;
        String power_html, res_html, rpm_html, formula;

        /* find out selected options*/
        edti = edSpinner.getSelectedItemPosition();
        // The result row holds the text now on screen, unit included.
        res_html = "<tr><td>" + getResources().getString(R.string.motor_torque) + "</td>" +
                "<td style ='width:35%;'>" + resultText.getText().toString() + "</td></tr>";


        // The default is the N·m formula, written as power over angular speed with Ω = π n / 30;
        // torque unit positions 1 and 2 replace it with their hp formulas.
        formula = "<p dir = 'ltr' style ='padding-left:8px;'>Nm  = Pnom / Ωnom<br />Ωnom = PI * n / 30</p>";
        switch (edti) {
            case 0:
                //Default formula Nm  = kW * 9550 / об*мин
                break;
            case 1:
                formula = "<p dir = 'ltr' style ='padding-left:8px;'>lbf = Hp * 63025 / n</p>";
                break;
            case 2:
                formula = "<p dir = 'ltr' style ='padding-left:8px;'>ft lbf = Hp * 5252 / n</p>";
                break;
        }

        // The power cell joins the raw entered text with the power unit's display text.
        power_html = kwEdit.getText().toString() + " " + powerEdSpinner.getSelectedItem().toString();
        rpm_html = obEdit.getText().toString();

        power_html = "<tr><td>" + getResources().getString(R.string.motor_power) +
                "</td><td style ='width:35%;'>" + power_html + "</td></tr>";

        rpm_html = "<tr><td>" + getResources().getString(R.string.motor_rpm) +
                "</td><td style ='width:35%;'>" + rpm_html + "</td></tr>";

        String strCSS = loadReportText();

        DateFormat df = DateFormat.getDateTimeInstance();
        // Timestamp in the default locale's date-time style, placed right-aligned at the end of
        // the report.
        String formattedDate = df.format(Calendar.getInstance().getTime());

        /* right-to-left layout direction of the view */
        String rtlStart = (ViewCompat.getLayoutDirection(getView())
                == View.LAYOUT_DIRECTION_RTL) ? "<HTML dir='rtl'>" : "";

        // The page gives the title, formula, result table, an input table of power and speed, and
        // the timestamp; the rtl prefix goes before the html element.
        return "<!doctype html>" + rtlStart + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                "<style type='text/css'>" + strCSS + "</style></head><body><div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.torque_name) + "</i></p>" + formula +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                res_html + "</table><p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + power_html + rpm_html + "</table>" +
                "<p align = 'right'>" + formattedDate + "</p></div></body></html>";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.motor_torque;

        torquePrefs = getActivity().getSharedPreferences(getString(R.string.torquesave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void afterTextChanged(Editable arg0) {

    }

    /**
     * Clears the result and sets it to INVISIBLE, so it keeps its space in the layout. It then
     * shows the error bar, passes it to the base fragment's collectFlags and disables the report
     * button.
     */
    void getClipboardText() {
        resultText.setText("");
        resultText.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Unit positions are restored before the texts; setting the texts fires onTextChanged,
        // which calculates only when edited is set, so calculate(true) below computes the restored
        // values once.
        edSpinner.setSelection(torquePrefs.getInt("edt", 0));
        powerEdSpinner.setSelection(torquePrefs.getInt("edw", 0));
        obEdit.setText(torquePrefs.getString("ob", ""));
        kwEdit.setText(torquePrefs.getString("wt", ""));

        kwEdit.requestFocus();

        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //this fragment is in three-pane layout
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        assert getView() != null;
        ((Button) getView().findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting edited first means the spinner resets below, which pass edited to
                // calculate, do not compute.
                edited = false;
                edSpinner.setSelection(0);
                powerEdSpinner.setSelection(0);

                // Each cleared field goes through onTextChanged, and the final call leaves the
                // error bar shown and the report button disabled.
                kwEdit.setText("");
                obEdit.setText("");

                getClipboardText();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three-pane layouts replace the calculation container with a comment fragment on
                // the back stack; otherwise MainCalcActivity is started with the same datacalc and
                // app values as extras.
                if (hasThreePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.torque_name));
                    commentFragment.setArguments(args);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    // Replace whatever is in the fragment container with this fragment
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.replace(R.id.calculation_fragment, commentFragment);
                    transaction.addToBackStack((String) null);

                    // Commit the transaction
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.torque_name));
                    startActivity(intent);
                }
            }
        });

        resultText = (TextView) getView().findViewById(R.id.tv_motor_torque_res);
        errorBar = (InputError) getView().findViewById(R.id.errBar);

        /* user power*/
        kwEdit = (ElMyEdit) getView().findViewById(R.id.et_torquemotor_kw);

        // TYPE_NULL keeps the system keyboard away; input comes through the base fragment's touch
        // and focus listeners, and each text change reaches onTextChanged.
        kwEdit.setInputType(InputType.TYPE_NULL);
        kwEdit.setOnTouchListener(keyTouchListener);
        kwEdit.setOnFocusChangeListener(focusListener);
        kwEdit.addTextChangedListener(MotorTorqueFragment.this);
        kwEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        /* user rpm */
        obEdit = (ElMyEdit) getView().findViewById(R.id.et_torquemotor_ob);

        obEdit.setInputType(InputType.TYPE_NULL);
        obEdit.setOnTouchListener(keyTouchListener);
        obEdit.setOnFocusChangeListener(focusListener);
        obEdit.addTextChangedListener(MotorTorqueFragment.this);
        obEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});


        /*unit of torque*/
        edSpinner = (ElMySpinner) getView().findViewById(R.id.spin_torque_ed);
        ArrayAdapter<String> adapter1 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.motor_torque_ed));
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edSpinner.setAdapter(adapter1);
        edSpinner.setOnTouchListener(consumeTouchListener);

        // Changing the torque unit selects another formula branch; it recalculates only when
        // edited is set.
        edSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /*unit of input power*/
        powerEdSpinner = (ElMySpinner) getView().findViewById(R.id.motortorque_ed);

        ArrayAdapter<String> adapter2 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.motor_pow_ed));
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);

        powerEdSpinner.setAdapter(adapter2);
        powerEdSpinner.setOnTouchListener(consumeTouchListener);

        // Changing the power unit switches the kW/hp conversion applied in calculate.
        powerEdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calculate(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Empty text or a lone point in the changed field clears the result; otherwise calculate
        // parses both fields.
        if (!"".equals(s.toString()) && !".".equals(s.toString()))
            calculate(edited);
        else
            getClipboardText();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting edited keeps onStart's restores from computing through the listeners; onStart
        // calls calculate(true) itself.
        edited = false;

        SharedPreferences.Editor ed = torquePrefs.edit();
        // Unit positions and raw texts are saved, and apply writes them asynchronously.
        ed.putInt("edt", edSpinner.getSelectedItemPosition());
        ed.putString("ob", obEdit.getText().toString());
        ed.putInt("edw", powerEdSpinner.getSelectedItemPosition());
        ed.putString("wt", kwEdit.getText().toString());

        ed.apply();
    }
}
