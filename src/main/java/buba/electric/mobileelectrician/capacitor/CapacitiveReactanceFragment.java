/*
 * Computes capacitive reactance from a frequency and a capacitance typed on the app's own
 * keyboard, each with a unit picked in a spinner, and shows the result with a resistance unit
 * label. Edits to either field and changes to either spinner all go through recalculate, which
 * does work only while the inherited edited flag is true; onStart forces one pass. The two texts
 * and the two unit positions are saved to a private preferences file in onPause and read back in
 * onStart. The more button builds an HTML report from the values on screen. On three-pane layouts
 * it shows the report in the calculation pane; otherwise it passes the report to MainCalcActivity.
 */
package buba.electric.mobileelectrician.capacitor;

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
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

public class CapacitiveReactanceFragment extends ElectricKeyboardFragment implements TextWatcher {


    /**
     * Private preferences file holding the keys spc, spf, fc and fr. It is opened in onCreate, so
     * it exists before onStart and onPause use it.
     */
    private SharedPreferences prefs14;
    private ElMyEdit frequencyEdit = null, capacityEdit = null;
    private ElMySpinner frequencySpinner = null, capacitySpinner = null;
    private TextView resultView = null;
    private InputError errorBar;
    private Button moreButton;
    private NumberFormatter calcUtils = new NumberFormatter();
    /**
     * Set from the has_three_panes boolean resource in onActivityCreated. It decides where the
     * more button sends the report.
     */
    private boolean hasThreePanes = false;


    // Xc = 1 / (2 * pi * f * C), values converted by the selected unit indexes
    private double capacitiveReactance(double frequency, double capacity, int indexF, int indexC) {
        // Both values are scaled by their spinner positions before use. For example, if toBaseUnit
        // gives 0.0001 and 50, the result is 1 / (2 * pi * 0.0001 * 50) = 1 / 0.0314159 ≈ 31.83.
        double cap = calcUtils.toBaseUnit(capacity, indexC);
        double fr = calcUtils.toBaseUnit(frequency, indexF);
        return  1 / (2 * Math.PI * cap * fr);
    }

    /**
     * Reads both fields and both unit positions, then either shows the formatted reactance and
     * enables the more button, or falls back to clearResults. When isEdited is false nothing
     * changes, so text set by code while the flag is off leaves the display alone.
     */
    private void recalculate(boolean isEdited) {
        if (isEdited) {
            int frequencyIndex = frequencySpinner.getSelectedItemPosition();
            int capacityIndex = capacitySpinner.getSelectedItemPosition();

            double frequency;
            double capacity;

            // An empty or partial field makes parseDouble throw. Clearing a field therefore hides
            // the result instead of keeping a stale one.
            try {
                frequency = Double.parseDouble(frequencyEdit.getText().toString());
                capacity = Double.parseDouble(capacityEdit.getText().toString());
            } catch (Exception e) {
                clearResults();
                return;
            }
            // A zero in either field would make the divisor zero and the result infinite, so that
            // case is shown as empty input.
            if (frequency == 0 || capacity == 0) {
                clearResults();
            } else {
                double res = capacitiveReactance(frequency, capacity, frequencyIndex,capacityIndex);
                res = (res == -1) ? 0 : res;
                resultView.setText(calcUtils.formatWithUnit(res
                        , getResources().getString(R.string.om_label_R), 3));
                errorBar.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            }
        }
    }

    /**
     * Builds a standalone HTML page from what is currently displayed: the raw field texts with
     * their spinner labels, and the result text as already formatted. It repeats no calculation,
     * so it reflects the last recalculate. The CSS comes from the inherited loadReportText, and a
     * date and time stamp is appended.
     */
    private String buildReportHtml() {

        String frequency = frequencyEdit.getText().toString() + " "
                + frequencySpinner.getSelectedItem().toString();
        String capacity = capacityEdit.getText().toString() + " "
                + capacitySpinner.getSelectedItem().toString();
        String frequencyLabel = getResources().getString(R.string.frequency_label);
        String capacityLabel = getResources().getString(R.string.capacitance_label);
        String res = resultView.getText().toString();
        String cssStyle = loadReportText();
        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // In a right-to-left layout an extra opening tag with dir='rtl' is placed before the html
        // element. Otherwise nothing is added.
        String rtlStyle = (ViewCompat.getLayoutDirection(getView()) == ViewCompat.LAYOUT_DIRECTION_RTL) ? "<HTML dir='rtl'>" : "";

        return "<!doctype html>" + rtlStyle + "<html class='no-js' lang='ru'><head>" +
                " <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + cssStyle + "</style>"+
                "</head><body><div class='content'><p align='center'><i>"
                + getResources().getString(R.string.rci_name) +
                "</i></p><p dir = 'ltr' style ='padding-left:8px;'>Xc = 1 / (2 * \u03C0 * ƒ * C)</p>" +
                "<table width=100%><tr><th  colspan = 2 >"
                + getResources().getString(R.string.res_calc_label) +
                "</th></tr><tr><td>Xc</td><td style ='width:35%;'>" + res + "</td></tr></table>"+
                "<p></p><table width=100%><tr><th  colspan = 2 >"
                + getResources().getString(R.string.res_data_label) +
                "</th></tr><tr><td>" + frequencyLabel + "</td><td>" + frequency + "</td>" +
                "</tr><tr><td>" + capacityLabel + "</td><td style ='width:35%;'>" + capacity + "</td>" +
                "</tr></table><p align = 'right'>" + date + "</p>"
                + "</div></body></html>";
    }

    /**
     * Puts the screen into the no-result state: the result is hidden, the error bar is shown and
     * handed to collectFlags, and the more button is disabled so no report is built from an empty
     * result.
     */
    private void clearResults() {
        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited layoutId for this calculator and opens the preferences file that
        // onPause writes and onStart reads.
        layoutId = R.layout.calc_rci;
        prefs14 = getActivity().getSharedPreferences(getString(R.string.rcisave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the saved unit positions and texts. When a key is missing, the spinners fall
        // back to position 4 and the fields to empty text, the same values the reset button sets.
        capacitySpinner.setSelection(prefs14.getInt("spc", 4));
        frequencySpinner.setSelection(prefs14.getInt("spf", 4));
        frequencyEdit.setText(prefs14.getString("fr", ""));
        capacityEdit.setText(prefs14.getString("fc", ""));
        frequencyEdit.requestFocus();
        // Forced to true so the restored values are computed even though onPause left edited
        // false.
        recalculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        assert getView() != null;
        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Enabled here, but the first recalculate or clearResults sets its real state.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three-pane branch swaps a CommentFragment into the calculation_fragment
                // container and adds it to the back stack, so Back returns to this calculator. The
                // other branch starts MainCalcActivity with the same datacalc and app extras.
                if (hasThreePanes) {
                    CommentFragment newFragment = new CommentFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("datacalc", buildReportHtml());
                    arguments.putString("app", getResources().getString(R.string.rci_name));
                    newFragment.setArguments(arguments);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, newFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();

                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    // The catIndex value 41 is passed as an extra for MainCalcActivity to read.
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.rci_name));
                    startActivity(intent);
                }
            }
        });

        Button resetButton = (Button) getView().findViewById(R.id.button_clear);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edited is turned off first so the setText calls below do not run recalculate
                // through onTextChanged. clearResults then sets the empty state directly.
                edited = false;
                frequencyEdit.setText("");
                capacityEdit.setText("");
                frequencySpinner.setSelection(4);
                capacitySpinner.setSelection(4);
                frequencyEdit.requestFocus();
                clearResults();
            }
        });

        resultView = (TextView) getView().findViewById(R.id.rci_res);

        errorBar = (InputError) getView().findViewById(R.id.errBar);

        frequencySpinner = (ElMySpinner) getView().findViewById(R.id.spin_ed_frequency);
        ArrayAdapter<String> spinnerArrayAdapterFq =  new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edF));
        spinnerArrayAdapterFq.setDropDownViewResource(R.layout.spinner_dropdown_item);
        frequencySpinner.setAdapter(spinnerArrayAdapterFq);
        // The default selection is set before the item listener is attached.
        frequencySpinner.setSelection(4);
        // The inherited consumeTouchListener is attached to both spinners.
        frequencySpinner.setOnTouchListener(consumeTouchListener);
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing a unit recomputes only after the user has edited, using the same edited
                // flag as the text watcher.
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        capacitySpinner = (ElMySpinner) getView().findViewById(R.id.spin_ed_capacity);
        ArrayAdapter<String> spinnerArrayAdapterCap =  new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.acomhs_edC));
        spinnerArrayAdapterCap.setDropDownViewResource(R.layout.spinner_dropdown_item);

        capacitySpinner.setAdapter(spinnerArrayAdapterCap);
        capacitySpinner.setSelection(4);
        capacitySpinner.setOnTouchListener(consumeTouchListener);
        capacitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        frequencyEdit = (ElMyEdit) getView().findViewById(R.id.et_frequency);
        capacityEdit = (ElMyEdit) getView().findViewById(R.id.et_capacity);

        frequencyEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        capacityEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        // With TYPE_NULL the system keyboard does not open. Input comes through the inherited
        // keyTouchListener and focusListener, and DecimalInputFilter2 restricts the text that is
        // accepted.
        frequencyEdit.setInputType(InputType.TYPE_NULL);
        frequencyEdit.setOnTouchListener(keyTouchListener);
        frequencyEdit.setOnFocusChangeListener(focusListener);
        frequencyEdit.addTextChangedListener(this);

        capacityEdit.setInputType(InputType.TYPE_NULL);
        capacityEdit.setOnTouchListener(keyTouchListener);
        capacityEdit.setOnFocusChangeListener(focusListener);
        capacityEdit.addTextChangedListener(this);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Edited is reset, so text set by code before the next user edit does not recompute. The
        // current inputs are then saved so onStart can restore them.
        edited = false;
        SharedPreferences.Editor editor = prefs14.edit();
        editor.putInt("spc", capacitySpinner.getSelectedItemPosition());
        editor.putInt("spf", frequencySpinner.getSelectedItemPosition());
        editor.putString("fc", capacityEdit.getText().toString());
        editor.putString("fr", frequencyEdit.getText().toString());
        // apply writes the preferences asynchronously without blocking the pause.
        editor.apply();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Both edit fields share this watcher, so a change in either one recomputes from both
        // fields.
        recalculate(edited);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
