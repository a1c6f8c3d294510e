/*
 * Computes the unbalance of three phase values and shows it with their average; a subclass sets
 * the protected fields in its constructor to reuse the screen for currents. Each text change in a
 * phase field goes through onTextChanged to calculate, which fills the result and average or falls
 * back to showInputError. The More button is enabled only after a successful calculation and
 * builds an HTML report from the values on screen. onPause saves the three fields to a preferences
 * file and onStart restores them and recalculates.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Voltage unbalance of a three-phase supply: the largest deviation of the three line voltages
 * from their average, as a percentage of the average. Inputs are saved in onPause.
 * UnbalCurrentFragment sets the same screen up for the three phase currents.
 */
public class UnbalVoltageFragment extends ElectricKeyboardFragment implements TextWatcher {

    private ElMyEdit phase1Edit, phase2Edit, phase3Edit;
    private TextView resultView = null;
    private TextView averageView = null;
    private InputError errorBar;
    private Button moreButton;
    private SharedPreferences prefsUnbalV;
    /**
     * Set from a resource flag; it decides whether the report opens beside the calculator or in a
     * new MainCalcActivity.
     */
    private boolean threePanes = false;
    /**
     * These protected fields are assigned before any subclass constructor body runs, so a subclass
     * that sets them in its constructor replaces these voltage defaults before onCreate reads
     * them.
     */
    protected int layout = R.layout.unbal_voltage;
    protected int saveNameId = R.string.unbalvsave_name;
    protected int titleId = R.string.unbal_titleV;
    protected int unitId = R.string.om_label_V;
    protected int[] editIds = {R.id.et_unbal_u1, R.id.et_unbal_u2, R.id.et_unbal_u3};
    protected int[] labelIds = {R.string.unbal_u1, R.string.unbal_u2, R.string.unbal_u3};
    protected String symbol = "U";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the possibly overridden layout into the inherited layoutId, so the subclass
        // layout is the one used.
        layoutId = layout;
        // The file name comes from saveNameId, so voltage and current inputs are stored apart.
        prefsUnbalV = getActivity().getSharedPreferences(getString(saveNameId), Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        assert getView() != null;
        Button clrButton = getView().findViewById(R.id.button_clear);
        clrButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset before clearing, so the empty fields cannot trigger a calculation.
                edited = false;
                phase1Edit.setText("");
                phase2Edit.setText("");
                phase3Edit.setText("");
                phase1Edit.requestFocus();
                // Called directly as well, since clearing fields that are already empty fires no
                // text change.
                showInputError();
            }
        });

        moreButton = getView().findViewById(R.id.button_more);
        // Stays disabled until calculate succeeds; showInputError disables it again.
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (threePanes) {
                    CommentFragment comment = new CommentFragment();
                    Bundle b = new Bundle();
                    b.putString("datacalc", buildReportHtml());
                    b.putString("app", getResources().getString(titleId));
                    comment.setArguments(b);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // With three panes the report replaces the calculation pane and Back returns
                    // to it.
                    transaction.replace(R.id.calculation_fragment, comment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(titleId));
                    startActivity(intent);
                }
            }
        });

        errorBar = getView().findViewById(R.id.errBar);
        resultView = getView().findViewById(R.id.tv_unbal_res);
        averageView = getView().findViewById(R.id.tv_unbal_avg);

        phase1Edit = getView().findViewById(editIds[0]);
        phase2Edit = getView().findViewById(editIds[1]);
        phase3Edit = getView().findViewById(editIds[2]);
        // TYPE_NULL keeps the system keyboard away; input comes through keyTouchListener.
        for (ElMyEdit edit : new ElMyEdit[]{phase1Edit, phase2Edit, phase3Edit}) {
            edit.setInputType(InputType.TYPE_NULL);
            edit.setOnTouchListener(keyTouchListener);
            edit.setOnFocusChangeListener(focusListener);
            edit.addTextChangedListener(this);
            edit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty field or a lone "." is an incomplete number and shows the error at once;
        // anything else is handed to calculate, which does nothing unless edited is true.
        if (!"".equals(s.toString()) && !".".equals(s.toString())) calculate(edited);
        else showInputError();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Unbalance = largest deviation from the average / average * 100. Example:
     * 400, 390 and 410 V average 400 V, deviate at most 10 V and give 2.5 %.
     */
    private void calculate(boolean changed) {
        // When changed is false the previous result and error bar are left exactly as they were.
        if (changed) {
            double v1, v2, v3;
            try {
                v1 = Double.parseDouble(phase1Edit.getText().toString());
                v2 = Double.parseDouble(phase2Edit.getText().toString());
                v3 = Double.parseDouble(phase3Edit.getText().toString());
            } catch (Exception e) {
                showInputError();
                return;
            }
            // Zero is rejected along with negatives, which also keeps the average from being zero
            // in the division below.
            if (v1 <= 0 || v2 <= 0 || v3 <= 0) {
                showInputError();
                return;
            }
            double average = (v1 + v2 + v3) / 3;
            // Largest absolute deviation from the mean; with currents of 10, 12 and 8 A the
            // average is 10 A, the deviation 2 A and the unbalance 20.00 %.
            double deviation = Math.max(Math.abs(v1 - average), Math.max(Math.abs(v2 - average), Math.abs(v3 - average)));
            double unbalance = deviation / average * 100;
            resultView.setText(NumberFormatter.formatValue(unbalance, 2).concat(" %"));
            // The average is shown with two decimals and the unit from unitId, such as the voltage
            // or current label.
            averageView.setText(NumberFormatter.formatValue(average, 2).concat(" ").concat(getResources().getString(unitId)));
            errorBar.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    private String buildReportHtml() {
        String unit = " " + getResources().getString(unitId);
        // Taken from the displayed text rather than recomputed, so the report shows exactly what
        // is on screen.
        String resultRows = "<tr><td>" + getResources().getString(R.string.unbal_res_label) + "</td><td style ='width:35%;'>"
                + resultView.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.unbal_avg_label) + "</td><td style ='width:35%;'>"
                + averageView.getText().toString() + "</td></tr>";
        // Each input row repeats the raw field text with the unit appended.
        String dataRows = "<tr><td>" + getResources().getString(labelIds[0]) + "</td><td style ='width:35%;'>"
                + phase1Edit.getText().toString() + unit + "</td></tr>"
                + "<tr><td>" + getResources().getString(labelIds[1]) + "</td><td style ='width:35%;'>"
                + phase2Edit.getText().toString() + unit + "</td></tr>"
                + "<tr><td>" + getResources().getString(labelIds[2]) + "</td><td style ='width:35%;'>"
                + phase3Edit.getText().toString() + unit + "</td></tr>";
        // The timestamp uses the default locale's date and time format at the moment the report is
        // built.
        String formattedDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // Layout direction 1 is right to left, in which case the document is marked rtl.
        String rtl = (ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "";
        return "<!doctype html>" + rtl + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>"
                + loadReportText() + "</style>"
                + "</head><body><div class='content'><p align='center'><i>" + getResources().getString(titleId) + "</i></p>"
                + "<p dir = 'ltr' style ='padding-left:8px;'>Δ" + symbol + " = max|" + symbol + " - " + symbol + "avg| / " + symbol + "avg * 100 %</p>"
                + "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>"
                + resultRows + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>"
                + dataRows
                + "</table>"
                + "<p align = 'right'>" + formattedDate + "</p></div></body></html>";
    }

    // Clears the results, shows the input error bar and blocks the report
    private void showInputError() {
        resultView.setText("");
        // Hidden with INVISIBLE rather than GONE, so the result keeps its place in the layout.
        resultView.setVisibility(View.INVISIBLE);
        averageView.setText("");
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keys are the lowercase symbol plus the phase number, such as u1 to u3 or i1 to i3,
        // matching onPause.
        String key = symbol.toLowerCase();
        // Setting text fires onTextChanged, but edited is still false here, so no calculation
        // happens until the forced call below.
        phase1Edit.setText(prefsUnbalV.getString(key + "1", ""));
        phase2Edit.setText(prefsUnbalV.getString(key + "2", ""));
        phase3Edit.setText(prefsUnbalV.getString(key + "3", ""));
        phase1Edit.requestFocus();
        // Forced, so restored values show a result even while edited is false.
        calculate(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so the restore in the next onStart is not treated as user input.
        edited = false;
        SharedPreferences.Editor e = prefsUnbalV.edit();
        String key = symbol.toLowerCase();
        e.putString(key + "1", phase1Edit.getText().toString());
        e.putString(key + "2", phase2Edit.getText().toString());
        e.putString(key + "3", phase3Edit.getText().toString());
        // apply writes in the background and does not report failure.
        e.apply();
    }
}
