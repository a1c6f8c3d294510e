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
 * Current unbalance of a three-phase load: the largest deviation of the three phase currents
 * from their average, as a percentage of the average. Inputs are saved in onPause.
 */
public class UnbalCurrentFragment extends ElectricKeyboardFragment implements TextWatcher {

    private ElMyEdit phase1Edit, phase2Edit, phase3Edit;
    private TextView resultView = null;
    private TextView averageView = null;
    private InputError errorBar;
    private Button moreButton;
    private SharedPreferences prefsUnbalI;
    private boolean threePanes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.unbal_current;
        prefsUnbalI = getActivity().getSharedPreferences(getString(R.string.unbalisave_name), Context.MODE_PRIVATE);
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
                edited = false;
                phase1Edit.setText("");
                phase2Edit.setText("");
                phase3Edit.setText("");
                phase1Edit.requestFocus();
                showInputError();
            }
        });

        moreButton = getView().findViewById(R.id.button_more);
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (threePanes) {
                    CommentFragment comment = new CommentFragment();
                    Bundle b = new Bundle();
                    b.putString("datacalc", buildReportHtml());
                    b.putString("app", getResources().getString(R.string.unbal_titleI));
                    comment.setArguments(b);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, comment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.unbal_titleI));
                    startActivity(intent);
                }
            }
        });

        errorBar = getView().findViewById(R.id.errBar);
        resultView = getView().findViewById(R.id.tv_unbal_res);
        averageView = getView().findViewById(R.id.tv_unbal_avg);

        phase1Edit = getView().findViewById(R.id.et_unbal_i1);
        phase2Edit = getView().findViewById(R.id.et_unbal_i2);
        phase3Edit = getView().findViewById(R.id.et_unbal_i3);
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
        if (!"".equals(s.toString()) && !".".equals(s.toString())) calculate(edited);
        else showInputError();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Unbalance = largest deviation from the average / average * 100. Example:
     * 10, 9 and 11 A average 10 A, deviate at most 1 A and give 10 %.
     */
    private void calculate(boolean changed) {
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
            if (v1 <= 0 || v2 <= 0 || v3 <= 0) {
                showInputError();
                return;
            }
            double average = (v1 + v2 + v3) / 3;
            double deviation = Math.max(Math.abs(v1 - average), Math.max(Math.abs(v2 - average), Math.abs(v3 - average)));
            double unbalance = deviation / average * 100;
            resultView.setText(NumberFormatter.formatValue(unbalance, 2).concat(" %"));
            averageView.setText(NumberFormatter.formatValue(average, 2).concat(" ").concat(getResources().getString(R.string.om_label_I)));
            errorBar.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
        }
    }

    private String buildReportHtml() {
        String unit = " " + getResources().getString(R.string.om_label_I);
        String resultRows = "<tr><td>" + getResources().getString(R.string.unbal_res_label) + "</td><td style ='width:35%;'>"
                + resultView.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.unbal_avg_label) + "</td><td style ='width:35%;'>"
                + averageView.getText().toString() + "</td></tr>";
        String dataRows = "<tr><td>" + getResources().getString(R.string.unbal_i1) + "</td><td style ='width:35%;'>"
                + phase1Edit.getText().toString() + unit + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.unbal_i2) + "</td><td style ='width:35%;'>"
                + phase2Edit.getText().toString() + unit + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.unbal_i3) + "</td><td style ='width:35%;'>"
                + phase3Edit.getText().toString() + unit + "</td></tr>";
        String formattedDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String rtl = (ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "";
        return "<!doctype html>" + rtl + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>"
                + loadReportText() + "</style>"
                + "</head><body><div class='content'><p align='center'><i>" + getResources().getString(R.string.unbal_titleI) + "</i></p>"
                + "<p dir = 'ltr' style ='padding-left:8px;'>ΔI = max|I - Iavg| / Iavg * 100 %</p>"
                + "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>"
                + resultRows + "</table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>"
                + dataRows
                + "</table>"
                + "<p align = 'right'>" + formattedDate + "</p></div></body></html>";
    }

    // Clears the results, shows the input error bar and blocks the report
    private void showInputError() {
        resultView.setText("");
        resultView.setVisibility(View.INVISIBLE);
        averageView.setText("");
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        phase1Edit.setText(prefsUnbalI.getString("i1", ""));
        phase2Edit.setText(prefsUnbalI.getString("i2", ""));
        phase3Edit.setText(prefsUnbalI.getString("i3", ""));
        phase1Edit.requestFocus();
        // Forced, so restored values show a result even while edited is false.
        calculate(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        edited = false;
        SharedPreferences.Editor e = prefsUnbalI.edit();
        e.putString("i1", phase1Edit.getText().toString());
        e.putString("i2", phase2Edit.getText().toString());
        e.putString("i3", phase3Edit.getText().toString());
        e.apply();
    }
}
