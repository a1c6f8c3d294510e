/*
 * Converts between the cosine and sine of an angle and derives the tangent, using three text
 * fields that take input from the base class's keyboard rather than the system one. A text watcher
 * on the cos field and one on the sin field reject values above 1. When the inherited edited flag
 * is set, they recompute the other field and the tangent, and they record in focusFlags which
 * field was edited last. Field texts and that index are saved to private SharedPreferences in
 * onPause and restored in onStart, after onActivityCreated has bound the fields. The more button
 * builds an HTML report shaped by the last-edited field and shows it in a side pane or a new
 * activity.
 */
package buba.electric.mobileelectrician.convert;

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
import android.widget.Button;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

public class SinCosConverterFragment extends ElectricKeyboardFragment {

    private ElMyEdit cosEdit = null;
    private ElMyEdit sinEdit = null;
    private ElMyEdit tangEdit = null;
    private SharedPreferences prefs;
    private String lastCosText = "";
    private String lastSinText = "";
    private boolean hasThreePanes = false;
    private Button moreButton;
    // Marks which input field (0 = cos, 1 = sin) was edited last
    private boolean[] focusFlags = new boolean[]{false, false};

    /**
     * Returns the index of the first set flag, or 0 (cos) when none is set, so the result is
     * always 0 or 1; it picks the report layout and is saved as "et_sel".
     */
    private int selectedFocusIndex() {
        for (int i = 0; i < focusFlags.length; ++i) {
            if (focusFlags[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Runs after every change to either field, including programmatic ones, so the report button
     * is usable only while both cos and sin hold text.
     */
    private void updateButtonState() {
        if (cosEdit.getText().length() == 0 || sinEdit.getText().length() == 0) {
            moreButton.setEnabled(false);
        } else {
            moreButton.setEnabled(true);
        }
    }

    /**
     * Index 0 means cos was the input, so sin and tangent are reported as results; index 1 gives
     * the reverse. Because selectedFocusIndex only returns 0 or 1, the empty default is never
     * returned.
     */
    private String buildReportHtml() {
        String resultText = "";
        switch (selectedFocusIndex()) {
            case 0:
                resultText = sinReportHtml();
                break;
            case 1:
                resultText = cosReportHtml();
                break;
        }
        return resultText;
    }

    /**
     * Builds a full HTML page with a title, the formulas for sin and tangent from cos, a result
     * table, an input table and the current date and time in the default locale format. Field
     * texts are inserted exactly as shown on screen, so a blank tangent gives an empty cell.
     */
    private String sinReportHtml() {
        String style;
        String html;
        String dateString;
        String resultTable = "";
        String tempTable = "";

        resultTable = resultTable + "<tr><td>" + getResources().getString(R.string.sinf_label) + "</td><td style ='width:35%;'>" + sinEdit.getText().toString() + "</td></tr>";
        resultTable = resultTable + "<tr><td>" + getResources().getString(R.string.tangf_label) + "</td><td style ='width:35%;'>" + tangEdit.getText().toString() + "</td></tr>";

        tempTable = tempTable + "<tr><td>" + getResources().getString(R.string.cosf_label) + "</td><td style ='width:35%;'>" + cosEdit.getText().toString() + "</td></tr>";

        // loadReportText is inherited; whatever it returns is placed inside the style element as
        // the page's CSS.
        style = loadReportText();

        dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // A layout direction of 1 means right-to-left
        html = "<!doctype html>" + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + style + "</style>" +
                "</head>" +
                "<body><div class='content'><p align='center'><i>" +
                getResources().getString(R.string.cos_sin_tang_name) +
                "</i></p><p dir = 'ltr' style ='padding-left:8px;'>" +
                "sin(φ) = √(1 - cos²(φ))" + "<br/>" +
                "tg(φ) = sin(φ) / cos(φ)" + "</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                resultTable + "</table>" +
                "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                tempTable + "</table>" +
                "<p align = 'right'>" + dateString +
                "</p></div></body></html>";

        return html;
    }

    /**
     * Mirror of sinReportHtml with the roles swapped: cos and tangent are the results, sin is the
     * input, and the cos formula is shown.
     */
    private String cosReportHtml() {
        String style;
        String html;
        String dateString;
        String resultTable = "";
        String tempTable = "";

        resultTable = resultTable + "<tr><td>" + getResources().getString(R.string.cosf_label) + "</td><td style ='width:35%;'>" + cosEdit.getText().toString() + "</td></tr>";
        resultTable = resultTable + "<tr><td>" + getResources().getString(R.string.tangf_label) + "</td><td style ='width:35%;'>" + tangEdit.getText().toString() + "</td></tr>";

        tempTable = tempTable + "<tr><td>" + getResources().getString(R.string.sinf_label) + "</td><td style ='width:35%;'>" + sinEdit.getText().toString() + "</td></tr>";

        style = loadReportText();

        dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        html = "<!doctype html>" + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + style + "</style>" +
                "</head>" +
                "<body><div class='content'><p align='center'><i>" +
                getResources().getString(R.string.cos_sin_tang_name) +
                "</i></p><p dir = 'ltr' style ='padding-left:8px;'>" +
                "cos(φ) = √(1 - sin²(φ))" + "<br/>" +
                "tg(φ) = sin(φ) / cos(φ)" + "</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                resultTable + "</table>" +
                "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                tempTable + "</table>" +
                "<p align = 'right'>" + dateString +
                "</p></div></body></html>";

        return html;
    }

    /**
     * Sets exactly the flag at index and clears the other; an index outside 0..1 clears both, so
     * selectedFocusIndex falls back to 0.
     */
    private void updateFocusFlags(int index) {
        for (int i = 0; i < focusFlags.length; ++i) {
            focusFlags[i] = i == index;
        }
    }

    /**
     * Puts the caret at the end of the chosen field so keyboard input appends, and marks that
     * field as last edited. Any index other than 0 or 1 does nothing, leaving the flags untouched.
     */
    private void focusField(int index) {
        switch (index) {
            case 0:
                cosEdit.requestFocus();
                cosEdit.setSelection(cosEdit.getText().length());
                updateFocusFlags(0);
                break;
            case 1:
                sinEdit.requestFocus();
                sinEdit.setSelection(sinEdit.getText().length());
                updateFocusFlags(1);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.convert_sin_cos;
        // This private file holds the keys "cos", "sin", "tg" and "et_sel", written in onPause and
        // read in onStart.
        prefs = getActivity().getSharedPreferences(getString(R.string.sinsave_name), Context.MODE_PRIVATE);
    }

    /**
     * Derives sin = √(1 − cos²) and tangent = sin / cos, both formatted with NumberFormatter at 5.
     * For example, cos 0.6 gives sin √0.64 = 0.8 and tangent 0.8 / 0.6 ≈ 1.33333. The local named
     * cos holds the tangent.
     */
    void computeSinFromCos() {
        double cos;
        double tempCos;
        double tempSin;

        try {
            tempCos = Double.parseDouble(cosEdit.getText().toString());
        } catch (Exception e) {
            sinEdit.setText("");
            tangEdit.setText("");
            return;
        }

        tempSin = Math.sqrt(1 - Math.pow(tempCos, 2));
        sinEdit.setText(NumberFormatter.formatValue(tempSin, 5));
        // Cos 0 gives sin 1, and the tangent is left blank instead of dividing by zero.
        if (tempCos == 0) {
            tangEdit.setText("");
        } else {
            cos = tempSin / tempCos;
            tangEdit.setText(NumberFormatter.formatValue(cos, 5));
        }
    }

    /**
     * Mirror of computeSinFromCos: sin 0.8 gives cos 0.6 and tangent 1.33333. Sin 1 gives cos 0,
     * so the tangent is left blank.
     */
    void computeCosFromSin() {
        double sin;
        double tempCos;
        double tempSin;

        try {
            tempSin = Double.parseDouble(sinEdit.getText().toString());
        } catch (Exception e) {
            cosEdit.setText("");
            tangEdit.setText("");
            return;
        }

        tempCos = Math.sqrt(1 - Math.pow(tempSin, 2));
        cosEdit.setText(NumberFormatter.formatValue(tempCos, 5));
        if (tempCos == 0) {
            tangEdit.setText("");
        } else {
            sin = tempSin / tempCos;
            tangEdit.setText(NumberFormatter.formatValue(sin, 5));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // All three saved texts, including the tangent, are put back as they were rather than
        // recomputed. The watchers only recompute when their field is focused and edited is set,
        // and onPause cleared edited.
        cosEdit.setText(prefs.getString("cos", ""));
        sinEdit.setText(prefs.getString("sin", ""));
        tangEdit.setText(prefs.getString("tg", ""));

        // Refocuses the field that was last edited before the pause and restores its flag.
        focusField(prefs.getInt("et_sel", 0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The has_three_panes resource decides whether the report opens beside the converter or in
        // a separate activity.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }

        assert getView() != null;
        Button button = getView().findViewById(R.id.button_clear);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing edited first stops the watchers from recomputing while the three fields
                // are emptied.
                edited = false;
                cosEdit.setText("");
                sinEdit.setText("");
                tangEdit.setText("");

                cosEdit.requestFocus();
            }
        });

        moreButton = getView().findViewById(R.id.button_more);
        // The button starts out enabled whatever the content; the watchers' afterTextChanged
        // updates it from the first change on.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the pane layout, a CommentFragment replaces the calculation container and is
                // added to the back stack, so Back returns to the converter. Otherwise
                // MainCalcActivity is started with catIndex 41 and the same "datacalc" and "app"
                // extras.
                if (hasThreePanes) {
                    CommentFragment fragment = new CommentFragment();

                    Bundle fragmentBundle = new Bundle();
                    fragmentBundle.putString("datacalc", buildReportHtml());
                    fragmentBundle.putString("app", getResources().getString(R.string.cos_sin_tang_name));
                    fragment.setArguments(fragmentBundle);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, fragment);
                    ft.addToBackStack((String) null);
                    ft.commit();

                } else {
                    Intent in = new Intent(getActivity(), MainCalcActivity.class);
                    in.putExtra("catIndex", 41);
                    in.putExtra("datacalc", buildReportHtml());
                    in.putExtra("app", getResources().getString(R.string.cos_sin_tang_name));
                    startActivity(in);
                }
            }
        });

        cosEdit = getView().findViewById(R.id.et_convert_cos);
        // TYPE_NULL keeps the system soft keyboard from opening; the touch and focus listeners
        // come from the base class.
        cosEdit.setInputType(InputType.TYPE_NULL);
        cosEdit.setOnTouchListener(keyTouchListener);
        cosEdit.setOnFocusChangeListener(focusListener);

        sinEdit = getView().findViewById(R.id.et_convert_sin);
        sinEdit.setInputType(InputType.TYPE_NULL);
        sinEdit.setOnTouchListener(keyTouchListener);
        sinEdit.setOnFocusChangeListener(focusListener);

        tangEdit = getView().findViewById(R.id.et_convert_tang);
        tangEdit.setInputType(InputType.TYPE_NULL);
        tangEdit.setOnTouchListener(keyTouchListener);
        tangEdit.setOnFocusChangeListener(focusListener);
        // The tangent field is output only; disabling it and making it unfocusable means its
        // watchers-free text changes only through the compute methods.
        tangEdit.setEnabled(false);
        tangEdit.setFocusable(false);
        tangEdit.setFocusableInTouchMode(false);

        cosEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Snapshots the text before every change so a rejected value can be put back.
                lastCosText = cosEdit.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only changes made while the cos field has focus count as input. When
                // computeCosFromSin writes cos, the sin field is focused, so this returns and the
                // two watchers do not trigger each other.
                if (!cosEdit.isFocused()) {
                    return;
                }

                // Empty text or a lone "." cannot be parsed, so the derived fields are cleared
                // instead.
                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    // A cosine above 1 is rejected and the previous text restored
                    if (Float.parseFloat(cosEdit.getText().toString()) > 1) {
                        showToast(R.string.cos_error);
                        // After the old text is restored, the rest of this call reads the restored
                        // field, so the computation below uses the previous value.
                        cosEdit.setText(lastCosText);
                        cosEdit.clearFocus();
                        cosEdit.requestFocus();
                    }
                    // The inherited edited flag gates recomputation; the clear button and onPause
                    // reset it.
                    if (edited) {
                        computeSinFromCos();
                    }

                    // Marks cos as last edited, which decides the report layout and the saved
                    // "et_sel".
                    updateFocusFlags(0);
                } else {
                    sinEdit.setText("");
                    tangEdit.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });

        // Mirror of the cos watcher: it rejects a sine above 1, derives cos and tangent, and marks
        // index 1 as last edited.
        sinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                lastSinText = sinEdit.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!sinEdit.isFocused()) {
                    return;
                }

                if (!"".equals(s.toString()) && !".".equals(s.toString())) {
                    // A sine above 1 is rejected and the previous text restored
                    if (Float.parseFloat(sinEdit.getText().toString()) > 1) {
                        showToast(R.string.sin_error);
                        sinEdit.setText(lastSinText);
                        sinEdit.clearFocus();
                        sinEdit.requestFocus();
                    }
                    if (edited) {
                        computeCosFromSin();
                    }

                    updateFocusFlags(1);
                } else {
                    cosEdit.setText("");
                    tangEdit.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });

        // Input filters are set only on the two editable fields; the tangent only ever receives
        // computed text.
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        sinEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves all three field texts and the last-edited index. apply writes them asynchronously,
        // and edited is cleared so the restore in onStart does not trigger recomputation.
        SharedPreferences.Editor editor = prefs.edit();
        edited = false;
        editor.putString("cos", cosEdit.getText().toString());
        editor.putString("sin", sinEdit.getText().toString());
        editor.putString("tg", tangEdit.getText().toString());

        editor.putInt("et_sel", selectedFocusIndex());

        editor.apply();
    }
}
