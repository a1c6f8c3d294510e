/*
 * Keeps four linked energy fields (kW, BTU, joule and calorie) in step. When the user types into
 * whichever field has focus, that field's text watcher parses the value, converts it with fixed
 * factors and writes the results into the other three. The index of the last edited field is kept
 * in selected. It is saved with all four texts to shared preferences on pause, and restored along
 * with focus on start. The more button turns the current values into an HTML report laid out
 * around the edited field, shown either in a CommentFragment in place or in a new
 * MainCalcActivity. Fields are bound in onActivityCreated, so onStart, onPause and every
 * conversion rely on it having run first.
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
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Extends ElectricKeyboardFragment, from which it uses layoutId, keyTouchListener, focusListener
 * and loadReportText; the four fields take input through those inherited listeners rather than the
 * system input type.
 */
public class EnergyConverterFragment extends ElectricKeyboardFragment {

    /**
     * Preferences file named by R.string.ensave_name, holding the keys kw, btu, joule, cal and
     * et_sel; written in onPause and read in onStart.
     */
    private SharedPreferences prefs15;

    /**
     * All four fields stay null until onActivityCreated binds them; the conversions, watchers and
     * lifecycle methods below dereference them without a null check.
     */
    private ElMyEdit kwEdit = null;
    private ElMyEdit jouleEdit = null;
    private ElMyEdit btuEdit = null;
    private ElMyEdit calorieEdit = null;
    /**
     * Set from the has_three_panes resource; decides whether the report opens in this activity's
     * calculation_fragment container or in a new activity.
     */
    private boolean threePanes = false;
    // Marks the field that was edited last: kW, BTU, joule, calorie
    private boolean[] selected = {false, false, false, false};
    /**
     * Enabled only while all four fields hold text, as updateButtonState keeps it.
     */
    private Button moreButton;

    /**
     * Reads the kW field and multiplies by 3.6, so "2" gives 7.2 before
     * NumberFormatter.formatValue is called with 5. Text that Double.parseDouble rejects, such as
     * an empty field or a lone ".", returns "", which clears the target field instead of leaving
     * an old number there. Every conversion method below follows this same parse-or-empty pattern.
     */
    private CharSequence kwToMegajoule() {
        double result;
        try {
            result = Double.parseDouble(kwEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 3.6, 5);
    }

    /**
     * Factor 3412.141156488 per kW-field unit, so "2" gives 6824.282312976 before formatting.
     */
    private CharSequence kwToBtu() {
        double result;
        try {
            result = Double.parseDouble(kwEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 3412.141156488, 5);
    }

    /**
     * Multiplies by 251.9957963122 and divides by 1E06, so one BTU gives about 0.000252 in the
     * calorie field.
     */
    private CharSequence btuToMegacalorie() {
        double result;
        try {
            result = Double.parseDouble(btuEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 251.9957963122 / 1E06, 5);
    }

    /**
     * One BTU-field unit writes 0.001055056 into the joule field.
     */
    private CharSequence btuToMegajoule() {
        double result;
        try {
            result = Double.parseDouble(btuEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 0.001055056, 5);
    }

    /**
     * Factor 0.0002930711111111, the near inverse of kwToBtu: a typed 3412.141156488 comes back as
     * roughly 1 in the kW field.
     */
    private CharSequence btuToKwh() {
        double result;
        try {
            result = Double.parseDouble(btuEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 0.0002930711111111, 5);
    }

    /**
     * Net factor 238845.8966275 / 1E06, about 0.2388459, so "4.1868" in the joule field becomes
     * about 1 in the calorie field.
     */
    private CharSequence jouleToMegacalorie() {
        double result;
        try {
            result = Double.parseDouble(jouleEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 238845.8966275 / 1E06, 5);
    }

    /**
     * One joule-field unit writes 947.8169879134 into the BTU field.
     */
    private CharSequence jouleToBtu() {
        double result;
        try {
            result = Double.parseDouble(jouleEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 947.8169879134, 5);
    }

    /**
     * Factor 0.2777777777778, so "3.6" in the joule field writes about 1 to the kW field,
     * reversing kwToMegajoule.
     */
    private CharSequence jouleToKwh() {
        double result;
        try {
            result = Double.parseDouble(jouleEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 0.2777777777778, 5);
    }


    /**
     * The small factor is scaled back up by 1000000 in floating point, giving about 4.1868 per
     * calorie-field unit; the last digits may carry rounding before formatting.
     */
    private CharSequence calorieToMegajoule() {
        double result;
        try {
            result = Double.parseDouble(calorieEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 0.0000041868 * 1000000, 5);
    }

    /**
     * Net factor 0.003968320164996 × 1000000, about 3968.32 in the BTU field per calorie-field
     * unit.
     */
    private CharSequence calorieToBtu() {
        double result;
        try {
            result = Double.parseDouble(calorieEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 0.003968320164996 * 1000000, 5);
    }

    /**
     * Net factor 0.000001163 × 1000000, so "1" gives about 1.163 in the kW field.
     */
    private CharSequence calorieToKwh() {
        double result;
        try {
            result = Double.parseDouble(calorieEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 0.000001163 * 1000000, 5);
    }

    /**
     * Returns the first index whose flag is set. When none is set, for example before any edit or
     * after focusInputByTag got an index outside 0..3, it falls back to 0, the kW field.
     */
    private int selectedIndex() {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) return i;
        }
        return 0;
    }

    /**
     * Called from every field's afterTextChanged, including the calls fired by the programmatic
     * setText on the other fields, so the button follows each conversion. A single empty field,
     * such as one cleared by a failed parse, disables the more button.
     */
    private void updateButtonState() {
        if (kwEdit.getText().length() == 0 ||
                btuEdit.getText().length() == 0 ||
                jouleEdit.getText().length() == 0 ||
                calorieEdit.getText().length() == 0) {
            moreButton.setEnabled(false);
        } else {
            moreButton.setEnabled(true);
        }
    }

    /**
     * Picks the report layout by the last edited field: 0 kW, 1 BTU, 2 joule, 3 calorie.
     * selectedIndex only returns values from 0 to 3, so one of the four builders always runs.
     */
    private String buildReport() {
        String report = "";
        switch (selectedIndex()) {
            case 0: {
                report = buildKwReport();
                break;
            }
            case 1: {
                report = buildBtuReport();
                break;
            }
            case 2: {
                report = buildJouleReport();
                break;
            }
            case 3: {
                report = buildCalorieReport();
                break;
            }

        }
        return report;
    }

    /**
     * data1 holds the three converted fields as table rows and data2 the field the user entered;
     * both use the raw text of the edits. The string from loadReportText is placed inside the
     * style element.
     */
    private String buildKwReport() {
        String data1 = "<tr><td>" + getResources().getString(R.string.conv_btu_label) + "</td><td style ='width:35%;'>" + btuEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.conv_joule_label) + "</td><td style ='width:35%;'>" + jouleEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.conv_calories_label) + "</td><td style ='width:35%;'>" + calorieEdit.getText().toString()
                + "</td></tr>";
        String data2 = "<tr><td>" + getResources().getString(R.string.conv_kw_label) + "</td><td style ='width:35%;'>" + kwEdit.getText().toString() + "</td></tr>";
        String res = loadReportText();
        // The timestamp uses the default locale's date-time format at the moment the report is
        // built.
        String dt = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // When this view is laid out right to left, an extra opening HTML element with dir='rtl'
        // is emitted ahead of the html element. The reference paragraph is forced left to right so
        // its English equations read in order. Those three equations are literal text and change
        // only when edited here, not when a conversion factor changes.
        res = "<!doctype html>" + ((ViewCompat.getLayoutDirection(getView())) == View.LAYOUT_DIRECTION_RTL ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head>" +
                " <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + res + "</style>" +
                "</head><body><div class='content'><p align='center'><i>" +
                getResources().getString(R.string.conv_energyform_label) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>1 BTU = 0.0002928749999929 kilowatt-hour<br/>1 megajoule = 0.2777777777778 kilowatt-hour<br/>1 megacalorie = 1.163 kilowatt-hour</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                data1 +
                "</table><p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                data2 +
                "</table><p align = 'right'>" + dt + "</p>" + "</div></body></html>";
        return res;
    }

    /**
     * Same structure as buildKwReport, with kW, joule and calorie as computed rows and BTU as the
     * entered row.
     */
    private String buildBtuReport() {
        String data1 = "<tr><td>" + getResources().getString(R.string.conv_kw_label) + "</td><td style ='width:35%;'>" + kwEdit.getText().toString()

                + "</td></tr><tr><td>" + getResources().getString(R.string.conv_joule_label) + "</td><td style ='width:35%;'>" +
                jouleEdit.getText().toString() + "</td></tr><tr><td>" + getResources().getString(R.string.conv_calories_label) + "</td><td style ='width:35%;'>"
                + calorieEdit.getText().toString() + "</td></tr>";
        String data2 = "<tr><td>" + getResources().getString(R.string.conv_btu_label) + "</td><td style ='width:35%;'>" + btuEdit.getText().toString() + "</td></tr>";
        String res = loadReportText();
        String dt = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        res = "<!doctype html>" + ((ViewCompat.getLayoutDirection(getView())) == View.LAYOUT_DIRECTION_RTL ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head>" +
                " <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + res + "</style>" +
                "</head><body><div class='content'><p align='center'><i>" +
                getResources().getString(R.string.conv_energyform_label) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>1 kilowatt-hour = 3412.141633128 BTU<br/>1 megajoule = 947.8171203133 BTU<br/>1 megacalorie = 3968.32016 BTU</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                data1 +
                "</table><p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                data2 +
                "</table><p align = 'right'>" + dt + "</p>" + "</div></body></html>";
        return res;
    }

    /**
     * Joule variant: kW, BTU and calorie are the computed rows, and joule is the entered row.
     */
    private String buildJouleReport() {
        String data1 = "<tr><td>" + getResources().getString(R.string.conv_kw_label) + "</td><td style ='width:35%;'>" + kwEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.conv_btu_label) + "</td><td style ='width:35%;'>" + btuEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.conv_calories_label) + "</td><td style ='width:35%;'>" + calorieEdit.getText().toString()
                + "</td></tr>";
        String data2 = "<tr><td>" + getResources().getString(R.string.conv_joule_label) + "</td><td style ='width:35%;'>" + jouleEdit.getText().toString() + "</td></tr>";
        String res = loadReportText();
        String dt = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        res = "<!doctype html>" + ((ViewCompat.getLayoutDirection(getView())) == View.LAYOUT_DIRECTION_RTL ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head>" +
                " <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + res + "</style>" +
                "</head><body><div class='content'><p align='center'><i>" +
                getResources().getString(R.string.conv_energyform_label) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>1 kilowatt-hour = 3.6 megajoule<br/>1 BTU = 0.001054349999974 megajoule<br/>1 megacalorie = 4.1868 megajoule</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                data1 +
                "</table><p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                data2 +
                "</table><p align = 'right'>" + dt + "</p>" + "</div></body></html>";
        return res;
    }

    /**
     * Calorie variant: kW, BTU and joule are the computed rows, and calorie is the entered row.
     */
    private String buildCalorieReport() {
        String data1 = "<tr><td>" + getResources().getString(R.string.conv_kw_label) + "</td><td style ='width:35%;'>" + kwEdit.getText().toString() + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.conv_btu_label) + "</td><td style ='width:35%;'>" + btuEdit.getText().toString()
                + "</td></tr><tr><td>" + getResources().getString(R.string.conv_joule_label) + "</td><td style ='width:35%;'>" + jouleEdit.getText().toString()
                + "</td></tr>";
        String data2 = "<tr><td>" + getResources().getString(R.string.conv_calories_label) + "</td><td style ='width:35%;'>" + calorieEdit.getText().toString() + "</td></tr>";
        String res = loadReportText();
        String dt = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        res = "<!doctype html>" + ((ViewCompat.getLayoutDirection(getView())) == View.LAYOUT_DIRECTION_RTL ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'>" +
                "<head>" +
                " <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + res + "</style>" +
                "</head><body><div class='content'><p align='center'><i>" +
                getResources().getString(R.string.conv_energyform_label) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>1 kilowatt-hour = 0.85985 megacalorie<br/>1 BTU = 0.000252 megacalorie<br/>1 megajoule = 0.23885 megacalorie</p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                data1 +
                "</table><p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                data2 +
                "</table><p align = 'right'>" + dt + "</p>" + "</div></body></html>";
        return res;
    }

    /**
     * Net factor 859845.227859 / 1E06, about 0.8598452, so "1" in the kW field gives about 0.85985
     * in the calorie field.
     */
    private CharSequence kwToMegacalorie() {
        double result;
        try {
            result = Double.parseDouble(kwEdit.getText().toString());
        } catch (Exception e) {
            return "";
        }
        return NumberFormatter.formatValue(result * 859845.227859 / 1E06, 5);
    }

    /**
     * Clears every flag and sets only the one at tag, so exactly one field is marked for indexes 0
     * to 3 and none for any other value.
     */
    private void focusInputByTag(int tag) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
            if (i == tag) selected[i] = true;
        }
    }

    /**
     * Moves focus to field n, puts the cursor after its last character, then marks that field as
     * edited so a report or a later save refers to it. Focus matters because each watcher
     * propagates only from its own focused field. Any n outside 0..3 does nothing, leaving focus
     * and flags unchanged.
     */
    private void focusField(int n) {
        switch (n) {
            case 0:
                kwEdit.requestFocus();
                kwEdit.setSelection(kwEdit.getText().length());
                focusInputByTag(0);
                break;
            case 1:
                btuEdit.requestFocus();
                btuEdit.setSelection(btuEdit.getText().length());
                focusInputByTag(1);
                break;
            case 2:
                jouleEdit.requestFocus();
                jouleEdit.setSelection(jouleEdit.getText().length());
                focusInputByTag(2);
                break;
            case 3:
                calorieEdit.requestFocus();
                calorieEdit.setSelection(calorieEdit.getText().length());
                focusInputByTag(3);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before this fragment's view exists, so the inherited code that builds the view
        // can read it.
        layoutId = R.layout.convert_energy;
        // Private-mode preferences; the same instance is read in onStart and written in onPause.
        prefs15 = getActivity().getSharedPreferences(getString(R.string.ensave_name), Context.MODE_PRIVATE);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Missing keys give empty text, and each setText runs that field's afterTextChanged, which
        // refreshes the more button.
        kwEdit.setText(prefs15.getString("kw", ""));
        btuEdit.setText(prefs15.getString("btu", ""));
        jouleEdit.setText(prefs15.getString("joule", ""));
        calorieEdit.setText(prefs15.getString("cal", ""));
        // Focus is placed only after all four texts are filled, using the saved et_sel index or 0
        // when none was stored.
        focusField(prefs15.getInt("et_sel", 0));
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // threePanes is only ever set from false to true here.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        View view = getView();
        assert view != null;
        Button button_clear = (Button) getView().findViewById(R.id.button_clear);


        moreButton = (Button) getView().findViewById(R.id.button_more);
        // Starts enabled; the setText calls in onStart then run updateButtonState and disable it
        // if any field is empty.
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In the three-pane layout, the report goes to a CommentFragment that replaces the
                // calculation_fragment container, with a back-stack entry so Back returns to this
                // converter. Otherwise the same datacalc and app strings are passed as extras to
                // MainCalcActivity, along with catIndex 41.
                if (threePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    String report = buildReport();
                    args.putString("datacalc", report);
                    args.putString("app", getResources().getString(R.string.conv_energyform_label));
                    commentFragment.setArguments(args);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.calculation_fragment, commentFragment);
                    fragmentTransaction.addToBackStack((String) null);
                    fragmentTransaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", getResources().getString(R.string.conv_energyform_label));
                    startActivity(intent);
                }
            }
        });

        kwEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_enkw);
        // TYPE_NULL keeps the system soft keyboard from editing the field; touches and focus
        // changes go to the inherited keyTouchListener and focusListener instead. The other three
        // fields are set up the same way.
        kwEdit.setInputType(InputType.TYPE_NULL);
        kwEdit.setOnTouchListener(keyTouchListener);
        kwEdit.setOnFocusChangeListener(focusListener);

        btuEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_enbtu);
        btuEdit.setInputType(InputType.TYPE_NULL);
        btuEdit.setOnTouchListener(keyTouchListener);
        btuEdit.setOnFocusChangeListener(focusListener);

        jouleEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_enjoule);
        jouleEdit.setInputType(InputType.TYPE_NULL);
        jouleEdit.setOnTouchListener(keyTouchListener);
        jouleEdit.setOnFocusChangeListener(focusListener);

        calorieEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_encalories);
        calorieEdit.setInputType(InputType.TYPE_NULL);
        calorieEdit.setOnTouchListener(keyTouchListener);
        calorieEdit.setOnFocusChangeListener(focusListener);

        // Each field gets its own DecimalInputFilter instance; setFilters replaces any filters the
        // field already had.
        kwEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        btuEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        jouleEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        calorieEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});

        // Clearing a focused field fires its watcher, which clears the other three anyway and
        // marks that field as edited; otherwise the selection flags are left as they were.
        button_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                kwEdit.setText("");
                btuEdit.setText("");
                jouleEdit.setText("");
                calorieEdit.setText("");
            }
        });

        kwEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the focused field propagates. The setText calls below change unfocused
                // fields, whose watchers then skip propagation, which stops the fields from
                // endlessly rewriting each other. Example: typing "2" here writes about 6824.28,
                // 7.2 and 1.71969 to the BTU, joule and calorie fields.
                if (kwEdit.isFocused()) {
                    btuEdit.setText(kwToBtu());
                    jouleEdit.setText(kwToMegajoule());
                    calorieEdit.setText(kwToMegacalorie());
                    // Records kW as the last edited field, for buildReport and for the et_sel
                    // value saved in onPause.
                    focusInputByTag(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for every change, typed or programmatic, so the button also reacts when a
                // failed parse empties the other fields.
                updateButtonState();
            }
        });
        btuEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same focus guard; a BTU edit rewrites kW, joule and calorie through the btu
                // conversion methods, then records index 1.
                if (btuEdit.isFocused()) {
                    kwEdit.setText(btuToKwh());
                    jouleEdit.setText(btuToMegajoule());
                    calorieEdit.setText(btuToMegacalorie());
                    focusInputByTag(1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });
        jouleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same focus guard; a joule edit rewrites kW, BTU and calorie, then records index
                // 2.
                if (jouleEdit.isFocused()) {
                    kwEdit.setText(jouleToKwh());
                    btuEdit.setText(jouleToBtu());
                    calorieEdit.setText(jouleToMegacalorie());
                    focusInputByTag(2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });
        calorieEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same focus guard; a calorie edit rewrites kW, BTU and joule, then records index
                // 3.
                if (calorieEdit.isFocused()) {
                    kwEdit.setText(calorieToKwh());
                    btuEdit.setText(calorieToBtu());
                    jouleEdit.setText(calorieToMegajoule());
                    focusInputByTag(3);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause and stores empty texts too, so a cleared converter stays cleared
        // after a restart. et_sel stores selectedIndex, which onStart passes back to focusField.
        // apply queues the write without blocking the UI thread.
        SharedPreferences.Editor editor15 = prefs15.edit();
        editor15.putString("kw", kwEdit.getText().toString());
        editor15.putString("btu", btuEdit.getText().toString());
        editor15.putString("joule", jouleEdit.getText().toString());
        editor15.putString("cal", calorieEdit.getText().toString());
        editor15.putInt("et_sel", selectedIndex());
        editor15.apply();
    }
}
