/*
 * Computes a conductor's permissible current from four spinners (who, material, section,
 * temperature) and two numeric fields, then offers the inputs and the result as an HTML report.
 * onActivityCreated wires views and listeners, onStart restores saved choices from prefs55 and
 * recomputes, and onPause writes them back, so the keys must match between those two methods.
 * Spinner and text listeners go through updateSectionList and updateResult, both gated by a flag:
 * listeners pass the inherited edited field, while onStart and the reset button pass true.
 * updateResult caches three factors in fields that buildReportHtml prints later, and clearResult
 * disables the report button when input is invalid.
 */
package buba.electric.mobileelectrician.pue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Расчет допустимого тока проводника
 */
public class CurrentCalcFragment extends ElectricKeyboardFragment {
    /**
     * Source of the section lists, the rated-current arrays and the proximity and ambient factors
     * used by updateSectionList and updateResult.
     */
    private WireTable wireTable = new WireTable();
    private TextView resultText;
    private TextView tempLabel;
    private Button moreButton;
    /**
     * Private preferences holding the last inputs under the keys who, mat, sec, temp, onp,
     * onp_enabled and user.
     */
    private SharedPreferences prefs55;
    private ElMySpinner whoSpinner = null;
    private ElMySpinner matSpinner = null;
    private ElMySpinner tempSpinner = null;
    private ElMySpinner sectionSpinner = null;
    /**
     * Backing list of sectionSpinner; updateSectionList clears and refills it in place, so the
     * spinner keeps the same adapter.
     */
    private ArrayAdapter<String> sectionAdapter = null;
    private ElMyEdit onpEdit = null;
    private ElMyEdit userFactorEdit = null;
    /**
     * Converts a cross-section area into the diameter shown beside it in each section item.
     */
    private NumberFormatter geometry = new NumberFormatter();
    /**
     * Set from the has_three_panes resource; decides whether the report opens as a fragment here
     * or in a new MainCalcActivity.
     */
    private boolean hasThreePanes = false;
    /**
     * These three factors are reset to 1 and recomputed on each updateResult pass; buildReportHtml
     * prints them, so the report shows the last calculation.
     */
    private double tempFactor = 1;
    private double correctionFactor = 1;
    private double userFactor = 1;

    /**
     * Заполнение списка сечений с сохранением выбранного сечения
     */
    private void updateSectionList(int who, int mat, final boolean xoxoFlag) {
        // A false flag changes nothing, so the list and the selection stay as they are.
        if (xoxoFlag) {
            int k = 0;
            // The selected area is read before the list is cleared, so the same area can be
            // selected again in the new list.
            double i = this.getClipboardText();
            double[] tmp = this.wireTable.getSectionsByType(who, mat);
            // The list is refilled only when the adapter already holds items; the new entries come
            // from the who and mat indices passed in.
            if (this.sectionAdapter.getCount() != 0) {
                this.sectionAdapter.clear();
                for (int j = 0; j < tmp.length; j++) {
                    // If no new entry equals the previous area, k stays 0 and the first section is
                    // selected. Example: previous 2.5 with a new list of 1.5, 2.5, 4 gives k = 1.
                    if (tmp[j] == i) {
                        k = j;
                    }
                    // Each item reads "area mm² | diameter mm", both to two places;
                    // getClipboardText depends on the area coming before the first 'm'.
                    this.sectionAdapter.add(NumberFormatter.formatValue(tmp[j], 2)
                            + " mm\u00b2 | " + NumberFormatter.formatValue(this.geometry.diameterFromArea(tmp[j]), 2) + " mm");
                }
            }

            this.sectionSpinner.setSelection(k);
        }
    }

    /**
     * Пересчет результата
     */
    private void updateResult(final boolean xoxoFlag) {
        // A false flag leaves the previous result text and the cached factors untouched.
        if (xoxoFlag) {
            // Resetting first means a factor from an earlier pass never carries into this one.
            userFactor = 1.0;
            correctionFactor = 1.0;
            tempFactor = 1.0;
            int mat = this.matSpinner.getSelectedItemPosition();
            int section = this.sectionSpinner.getSelectedItemPosition();
            int who = this.whoSpinner.getSelectedItemPosition();
            int temp = this.tempSpinner.getSelectedItemPosition();
            // The spinner's section position indexes the rated-current array for the chosen who
            // and material, so sectionArea actually holds a current, not an area.
            double[] arr = this.wireTable.getRatedCurrents(who, mat);
            double sectionArea = this.wireTable.getOrZero(arr, section);
            // The default of 3 applies whenever onpEdit is disabled, which the who listener does
            // for every position outside 1 to 5.
            double count = 3;
            // Unparseable text in an enabled field clears the result and ends the pass.
            try {
                if (this.onpEdit.isEnabled()) {
                    count = Double.parseDouble(this.onpEdit.getText().toString());
                }
            } catch (Exception e) {
                this.clearResult();
                return;
            }
            // A zero or negative count also clears the result instead of computing one.
            if (count <= 0) {
                this.clearResult();
            } else {
                // A blank or lone "." leaves userFactor at 1, and a parsed value at or below zero
                // is also replaced by 1.
                if (!"".equals(this.userFactorEdit.getText().toString())
                        && !(".".equals(this.userFactorEdit.getText().toString()))) {
                    this.userFactor = Double.parseDouble(this.userFactorEdit.getText().toString());
                    if (this.userFactor <= 0) {
                        this.userFactor = 1;
                    }
                }
                // Example: base 27, proximity 0.8, ambient 0.94, user 1 gives 0.8 × 27 × 0.94 × 1
                // = 20.304, shown to two places.
                this.correctionFactor = this.wireTable.getProximityFactor(count);
                this.tempFactor = this.wireTable.getAmbientFactor(who, temp);
                String result = "";
                result = this.getResources().getString(R.string.calc_i_res)
                        .concat(" ")
                        .concat(NumberFormatter.formatValue(this.correctionFactor * sectionArea
                                * this.tempFactor * this.userFactor, 2))
                        .concat(" ")
                        .concat(this.getResources().getString(R.string.om_label_I));
                this.resultText.setText(result);
                // A successful result re-enables the report button that clearResult disables.
                this.moreButton.setEnabled(true);
            }
        }
    }

    /**
     * Every invalid-input path ends here; disabling moreButton keeps a report from being built
     * with no result shown.
     */
    private void clearResult() {
        this.resultText.setText("");
        this.moreButton.setEnabled(false);
    }

    /**
     * Формируем html отчет, для передачи в комментарий
     */
    private String buildReportHtml() {
        String title;
        // The result row reuses the displayed text, so it holds whatever updateResult or
        // clearResult last set.
        String result = "<tr><td colspan = 2 align = 'center'>"
                + this.resultText.getText().toString() + "</td></tr>";
        String who = this.whoSpinner.getSelectedItem().toString();
        String mat = this.matSpinner.getSelectedItem().toString();
        String sec = this.sectionSpinner.getSelectedItem().toString();
        who = "<tr><td colspan = 2 align = 'center'>" + who + "</td></tr>";
        mat = "<tr><td>" + this.getResources().getString(R.string.material_label) + "</td><td style ='width:35%;'>"
                + mat + "</td></tr>";
        title = this.getResources().getString(R.string.factor_temp);
        String temp = this.tempSpinner.getSelectedItem().toString();
        // Temperature position 0 is printed as a fixed 25 °C, or as 15 °C when who is 9 or 10.
        // Those two positions also switch the factor title.
        if (this.tempSpinner.getSelectedItemPosition() == 0) {
            temp = "25 \u00B0C";
        }
        if (this.whoSpinner.getSelectedItemPosition() == 9
                || this.whoSpinner.getSelectedItemPosition() == 10) {
            if (this.tempSpinner.getSelectedItemPosition() == 0) {
                temp = "15 \u00B0C";
            }
            title = this.getResources().getString(R.string.factor_tempg);
        }
        // The row label is the current tempLabel text, which the who listener switches for the
        // same two positions.
        temp = "<tr><td>" + this.tempLabel.getText().toString() + "</td><td style ='width:35%;'>"
                + temp
                + "</td></tr><tr><td>" + title + "</td><td style ='width:35%;'>" + this.tempFactor + "</td></tr>";
        double count;
        // The count is parsed again here rather than taken from updateResult. Blank, ".", zero or
        // negative prints 3, and the value is truncated to int, so 4.7 prints 4.
        if (!"".equals(this.onpEdit.getText().toString())
                && !(".".equals(this.onpEdit.getText().toString()))) {
            count = Double.parseDouble(this.onpEdit.getText().toString());
            if (count <= 0) {
                count = 3;
            }
        } else {
            count = 3;
        }
        String onp = "<tr><td>" + this.getResources().getString(R.string.drop_count_label) + "</td><td style ='width:35%;'>"
                + (int) count + "</td></tr><tr><td>"
                + this.getResources().getString(R.string.onp_correction_res) + "</td><td style ='width:35%;'>"
                + this.correctionFactor + "</td></tr>";
        double u;
        // Same fallback as updateResult: blank, "." or a non-positive value prints 1.
        if (!"".equals(this.userFactorEdit.getText().toString())
                && !(".".equals(this.userFactorEdit.getText().toString()))) {
            u = Double.parseDouble(this.userFactorEdit.getText().toString());
            if (u <= 0) {
                u = 1;
            }
        } else {
            u = 1;
        }
        String userFactor = "<tr><td>" + this.getResources().getString(R.string.user_factor) + "</td><td >" + u + "</td></tr>";
        sec = "<tr><td>" + this.getResources().getString(R.string.section_label) + "</td><td style ='width:35%;'>"
                + sec + "</td></tr>";
        String html = "";
        // Stylesheet text comes from the inherited loadReportText and is inlined into a style
        // element.
        String css = loadReportText();
        // Timestamp in the device's default locale format, placed under the data table.
        String todayDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        html = "<!doctype html>"
                + ((ViewCompat.getLayoutDirection(this.getView()) == 1) ? "<HTML dir='rtl'>" : "")
                + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "<meta name='author' content=''>"
                + "<style type='text/css'>"
                + css + "</style>"
                + "</head><body><div class='content'>"
                + "<p align='center'><i>" + this.getResources().getString(R.string.pbui_name) + "</i></p>";
        html += "<table width=100%><tr><th  colspan = 2 >" + this.getResources().getString(R.string.res_calc_label)
                + "</th></tr>" + result + "</table><p></p>";
        html += "<table width=100%><tr><th  colspan = 2 >" + this.getResources().getString(R.string.res_data_label)
                + "</th></tr>" + who + mat + sec + temp + onp + userFactor + "</table>" +
                "<p align = 'right'>" + todayDate + "</p></div></body></html>";
        return html;
    }

    // Number at the start of the selected section item, -1 if it cannot be parsed
    private double getClipboardText() {
        String cb = (String) this.sectionSpinner
                .getAdapter().getItem(this.sectionSpinner.getSelectedItemPosition());
        double d = -1;
        // Example: an item starting "2.5 mm²" is cut to "2.5 ", and parseDouble ignores the
        // trailing space.
        int index = cb.indexOf('m');
        cb = cb.substring(0, index);
        // A failed parse keeps -1, and updateSectionList then keeps k at 0 unless some entry
        // equals it.
        try {
            d = Double.parseDouble(cb);
        } catch (NumberFormatException ignored) {
        }
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen through the inherited layoutId field.
        this.layoutId = R.layout.pue_current;
        // Opens the private preferences file named by the pyeisave_name string.
        this.prefs55 = this.getActivity().getSharedPreferences(this.getString(R.string.pyeisave_name), Activity.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // who and mat are restored first and the list is rebuilt with true, so the stored sec
        // index is applied to the matching list. Reversing the order could select a position in
        // the old list.
        this.whoSpinner.setSelection(this.prefs55.getInt("who", 0));
        this.matSpinner.setSelection(this.prefs55.getInt("mat", 0));
        this.updateSectionList(this.prefs55.getInt("who", 0),
                this.prefs55.getInt("mat", 0), true);
        this.sectionSpinner.setSelection(this.prefs55.getInt("sec", 0));
        this.tempSpinner.setSelection(this.prefs55.getInt("temp", 0));
        // onp falls back to "3" and user to "1", the same values the reset button sets.
        this.onpEdit.setText(this.prefs55.getString("onp", "3"));
        this.onpEdit.setEnabled(this.prefs55.getBoolean("onp_enabled", false));
        this.userFactorEdit.setText(this.prefs55.getString("user", "1"));
        // A forced recompute with true, because the listeners fired by the restored selections may
        // be gated off by edited.
        this.updateResult(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.getResources().getBoolean(R.bool.has_three_panes)) {
            this.hasThreePanes = true;
        }

        // The assert has no effect unless assertions are enabled, so the code below simply assumes
        // getView() is non-null.
        assert getView() != null;
        Button resetButton = (Button) getView().findViewById(R.id.button_clear);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing edited first stops the listeners fired by the resets below from
                // recomputing; the direct calls with true do that work.
                edited = false;
                // This runs before the who and mat resets, so it rebuilds from indices 0, 0 and
                // reselects by the current area.
                updateSectionList(0, 0, true);
                whoSpinner.setSelection(0);
                matSpinner.setSelection(0);
                tempSpinner.setSelection(0);
                sectionSpinner.setSelection(0);
                onpEdit.setText("3");
                userFactorEdit.setText("1");
                userFactor = 1;
                correctionFactor = 1;
                tempFactor = 1;
                updateResult(true);
            }
        });
        this.moreButton = (Button) getView().findViewById(R.id.button_more);
        // It starts enabled; after that, updateResult and clearResult toggle it.
        this.moreButton.setEnabled(true);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three-pane layouts put CommentFragment in place of the calculation fragment,
                // with a back-stack entry. Other layouts launch MainCalcActivity with catIndex 41
                // and the same datacalc and app extras.
                if (hasThreePanes) {
                    CommentFragment fr = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.pbui_name));
                    fr.setArguments(args);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, fr);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.pbui_name));
                    startActivity(intent);
                }
            }
        });

        this.resultText = (TextView) getView().findViewById(R.id.tv_currPye_res);
        this.tempLabel = (TextView) getView().findViewById(R.id.tv_temp_currPye);
        // setTextAlignment exists only from API 17.
        if (Build.VERSION.SDK_INT >= 17) {
            this.resultText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        this.whoSpinner = (ElMySpinner) getView().findViewById(R.id.spWho_currPye);
        this.whoSpinner.setOnTouchListener(this.consumeTouchListener);
        ArrayAdapter<String> who = new StringArrayAdapter(this.getActivity(), this.getResources().getStringArray(R.array.arr_wire_who));
        who.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.whoSpinner.setAdapter(who);
        this.whoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                // Positions 9 and 10 switch the temperature label, matching the special cases in
                // buildReportHtml.
                if (index == 9 || index == 10) {
                    tempLabel.setText(getResources().getString(R.string.res_t_gr));
                } else {
                    tempLabel.setText(getResources().getString(R.string.ambient_label));
                }
                // Only who positions 1 to 5 accept a count. Every other position forces "3" and
                // disables the field, so updateResult uses its default.
                switch (index) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        onpEdit.setEnabled(true);
                        onpEdit.setFocusable(true);
                        onpEdit.setFocusableInTouchMode(true);
                        break;
                    default:
                        onpEdit.setText("3");
                        onpEdit.setEnabled(false);
                        onpEdit.setFocusable(false);
                        onpEdit.setFocusableInTouchMode(false);
                }
                // The section list is rebuilt before the result, so updateResult indexes the list
                // for the new who.
                updateSectionList(index, matSpinner.getSelectedItemPosition(), edited);
                updateResult(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.matSpinner = (ElMySpinner) getView().findViewById(R.id.spMat_currPye);
        this.matSpinner.setOnTouchListener(this.consumeTouchListener);
        ArrayAdapter<String> section = new StringArrayAdapter(this.getActivity(), this.getResources().getStringArray(R.array.wire_select_mat));
        section.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.matSpinner.setAdapter(section);
        this.matSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                // Same order as in the who listener: the list for the new material first, then the
                // result.
                updateSectionList(whoSpinner.getSelectedItemPosition(), index, edited);
                updateResult(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.tempSpinner = (ElMySpinner) getView().findViewById(R.id.spTemp_currPye);
        this.tempSpinner.setOnTouchListener(this.consumeTouchListener);
        ArrayAdapter<String> temp = new StringArrayAdapter(this.getActivity(), this.getResources().getStringArray(R.array.section_temperature));
        temp.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.tempSpinner.setAdapter(temp);
        this.tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                updateResult(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.onpEdit = (ElMyEdit) getView().findViewById(R.id.onp_currPye);
        // TYPE_NULL keeps the system soft keyboard from opening; input arrives through the
        // inherited keyTouchListener and focusListener.
        this.onpEdit.setInputType(InputType.TYPE_NULL);
        this.onpEdit.setOnTouchListener(this.keyTouchListener);
        this.onpEdit.setOnFocusChangeListener(this.focusListener);
        this.onpEdit.setFilters(new InputFilter[]{new DigitInputFilter()});
        this.onpEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A blank or lone "." clears the result instead of parsing.
                if (!"".equals(s.toString()) && !(".".equals(s.toString()))) {
                    updateResult(edited);
                } else {
                    clearResult();
                }
            }
        });

        this.userFactorEdit = (ElMyEdit) getView().findViewById(R.id.iec_user_factor);
        this.userFactorEdit.setInputType(InputType.TYPE_NULL);
        this.userFactorEdit.setOnTouchListener(this.keyTouchListener);
        this.userFactorEdit.setOnFocusChangeListener(this.focusListener);
        this.userFactorEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        this.userFactorEdit.setText("1");
        this.userFactorEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString()) && !(".".equals(s.toString()))) {
                    // Values above 1 are rejected with a toast and replaced by "1", so the user
                    // factor stays within (0, 1]. That setText re-enters this watcher with "1", so
                    // 1.5 ends up computed as 1.
                    float fr = Float.parseFloat(userFactorEdit.getText().toString());
                    if (fr > 1) {
                        showToast(R.string.no_user);
                        userFactorEdit.setText("1");
                        userFactorEdit.clearFocus();
                        userFactorEdit.requestFocus();
                    }
                    updateResult(edited);
                }
            }
        });

        this.sectionSpinner = (ElMySpinner) getView().findViewById(R.id.spSection_currPye);
        this.sectionSpinner.setOnTouchListener(this.consumeTouchListener);
        List<String> sList = new ArrayList<>();
        // The first items come from standardSections rather than getSectionsByType; onStart and
        // the listeners replace them later.
        for (int i = 0; i < wireTable.standardSections.length; i++) {
            sList.add(NumberFormatter.formatValue(wireTable.standardSections[i], 2) + " mm\u00b2 | "
                    + NumberFormatter.formatValue(this.geometry.diameterFromArea(wireTable.standardSections[i]), 2) + " mm");
        }
        this.sectionAdapter = new StringArrayAdapter(this.getActivity(), sList);
        this.sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.sectionSpinner.setAdapter(this.sectionAdapter);
        this.sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                // A change of section only recomputes, because the list itself depends on who and
                // material alone.
                updateResult(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so the listeners stay gated until edited is set again; onStart then recomputes
        // with true.
        this.edited = false;
        SharedPreferences.Editor ed = this.prefs55.edit();
        ed.putInt("who", this.whoSpinner.getSelectedItemPosition());
        ed.putInt("mat", this.matSpinner.getSelectedItemPosition());
        ed.putInt("temp", this.tempSpinner.getSelectedItemPosition());
        // The raw text is saved, so a blank or partial value comes back unchanged in onStart.
        ed.putString("onp", this.onpEdit.getText().toString());
        ed.putInt("sec", this.sectionSpinner.getSelectedItemPosition());
        ed.putBoolean("onp_enabled", this.onpEdit.isEnabled());
        ed.putString("user", this.userFactorEdit.getText().toString());
        // apply writes in the background, so onPause does not wait for the disk.
        ed.apply();
    }
}
