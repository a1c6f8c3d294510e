/*
 * Computes induction motor slip as a percentage from a chosen synchronous speed and a typed shaft
 * speed, and builds an HTML report of the result. The frequency spinner decides which
 * synchronous-speed list fills the synchronous spinner. The pole and synchronous spinners mirror
 * each other's position, so picking one moves the other to the matching row. Each input change
 * reaches calculate, which either writes the result and enables the report button or clears both
 * through getClipboardText. Views are looked up in onActivityCreated, restored from shared
 * preferences in onStart and saved in onPause, so the view fields stay null until
 * onActivityCreated has run.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Motor slip calculator.
 */
public class MotorSleepFragment extends ElectricKeyboardFragment implements TextWatcher {
    /**
     * Mirrors whether the pole row is shown; the check image toggles it, and it is restored from
     * and saved to the "box" preference.
     */
    private boolean boxChecked = false;
    /**
     * Holds spinner positions, the speed text and the box state between sessions under the keys
     * hz, syn, pole, ob and box.
     */
    private SharedPreferences sleepPrefs;
    /**
     * Adapter of the synchronous spinner; its rows are replaced when the frequency changes, so a
     * position in it refers to whichever 50 or 60 Hz list is loaded.
     */
    private ArrayAdapter<String> synAdapter = null;
    private ElMyEdit obEdit;
    private ElMySpinner poleSpinner = null;
    private ElMySpinner hzSpinner = null;
    private TextView resultText = null;
    private ElMySpinner synSpinner = null;
    /**
     * True when the three-pane resource flag is set; it decides whether the report opens as a
     * fragment in this activity or in a new activity.
     */
    private boolean hasThreePanes = false;
    private Button moreButton;
    private LinearLayout poleLayout;
    private ImageView checkImage;

    /*
   * Calculate the slip from the input values.
   * Does nothing when fromInputText is false.
   */
    private void calculate(boolean fromInputText) {
        double res;
        if (fromInputText) {
            try {

                // Shaft speed n as typed; text the parser rejects lands in the catch below.
                double rpm = Double.parseDouble(obEdit.getText().toString());

                // Synchronous speed n1 is the text of the selected row of the loaded list, not a
                // value computed from the pole count, so each row must be an integer string.
                int n1 = Integer.parseInt((String) synSpinner.getAdapter().getItem(synSpinner.getSelectedItemPosition()));

                // Slip in percent is (n1 - n) * 100 / n1; for example n1 = 1500 and n = 1440 give
                // 60 * 100 / 1500 = 4. A shaft speed above n1, say 1550, gives -3.33, which the
                // next line clamps to 0.
                res = (double) (n1 - rpm) * 100 / n1;
                if (res < 0) res = 0;
            } catch (Exception e) {
                // clear the result when the input can't be parsed
                getClipboardText();
                return;
            }
            // Two is passed as the digit argument to the formatter and a percent sign is appended;
            // reaching this line also re-enables the report button.
            resultText.setText(NumberFormatter.formatValue(res, 2).concat(" %"));
            moreButton.setEnabled(true);
        }
    }

    /*build html report*/
    private String buildReportHtml() {
        String resultHtmlStrings, sleep_res_html, hz_html, syn_html,
                rpm_html, pole_html, hz, syn, rpm, pole;

        // Each report row is a two-cell table row holding a label from resources and the current
        // value, with the value cell at 35% width.
        sleep_res_html = "<tr><td>" + getResources().getString(R.string.motor_res_sleep) +
                "</td><td style ='width:35%;'>" + resultText.getText().toString() + "</td></tr>";

        // Report values are the spinners' display texts and the raw edit text, so the report shows
        // what is on screen rather than parsed numbers.
        hz = hzSpinner.getSelectedItem().toString();
        syn = synSpinner.getSelectedItem().toString();
        rpm = obEdit.getText().toString();
        pole = poleSpinner.getSelectedItem().toString();

        hz_html = "<tr><td>" + getResources().getString(R.string.frequency_label) +
                "</td><td style ='width:35%;'>" + hz + "</td></tr>";

        syn_html = "<tr><td>" + getResources().getString(R.string.motor_sleep_synob) +
                "</td><td style ='width:35%;'>" + syn + "</td></tr>";

        rpm_html = "<tr><td>" + getResources().getString(R.string.motor_rpm) +
                "</td><td style ='width:35%;'>" + rpm + "</td></tr>";

        pole_html = "<tr><td>" + getResources().getString(R.string.motor_pole) +
                "</td><td style ='width:35%;'>" + pole + "</td></tr>";


        // loadReportText comes from the base fragment; its text is placed inside the style
        // element.
        String strCSS = loadReportText();

        DateFormat df = DateFormat.getDateTimeInstance();
        // Timestamp in the default locale's date-time style, placed right-aligned at the end of
        // the report.
        String formattedDate = df.format(Calendar.getInstance().getTime());

        /* right-to-left layout direction of the view */
        String rtlStart = (ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL) ? "<HTML dir='rtl'>" : "";

        // The page shows the formulas s = (n1 - n) / n1 and n1 = 120 * f / p, the result table,
        // then the input table with frequency, synchronous speed, shaft speed and poles in that
        // order; the rtl prefix goes before the html element.
        resultHtmlStrings = "<!doctype html>" + rtlStart + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''>" +
                "<style type='text/css'>" + strCSS + "</style></head><body><div class='content'>" +
                "<p align='center'><i>" + getResources().getString(R.string.msleep_name) + "</i></p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>s = (n1 - n) / n1<br />n1 = 120 * f / p </p>" +

                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                sleep_res_html + "</table><p></p>" +

                "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                hz_html + syn_html + rpm_html + pole_html + "</table>" +
                "<p align = 'right'>" + formattedDate + "</p></div></body></html>";

        return resultHtmlStrings;

    }

    /**
     * Empties the result and disables the report button; it runs on a parse failure, on empty or
     * lone-dot text, and from the clear button.
     */
    private void getClipboardText() {
        resultText.setText("");
        moreButton.setEnabled(false);
    }

    /*
     * Called when the frequency changes.
     * Refills the synchronous speed list with the values for 50 Hz (tag 0) or 60 Hz.
     */
    private void focusInputByTag(int tag) {
        // The tag is the frequency spinner position; position 0 selects the 50 Hz list and any
        // other position the 60 Hz list.
        String[] hzarray;
        if (tag == 0)	//50Hz
            hzarray = getResources().getStringArray(R.array.sp_sleep_synch50);
        else
            hzarray = getResources().getStringArray(R.array.sp_sleep_synch60);
        // Skips refilling before the adapter exists or when it has no rows, so this method only
        // swaps an already populated list.
        if ((synAdapter == null) || (synAdapter.getCount() == 0)) return;
        // Clearing and re-adding keeps the same adapter attached, so the spinner shows the new
        // list without a new adapter being set.
        synAdapter.clear();
        for (String s : hzarray) {
            synAdapter.add(s);
        }
    }

    /**
     * Used by the pole spinner so the synchronous speed follows the pole count by matching
     * position.
     */
    private void setSynSelection(int pos) {
        synSpinner.setSelection(pos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.motor_sleep;

        // The preferences file name comes from a string resource, and MODE_PRIVATE limits it to
        // this app.
        sleepPrefs = getActivity().getSharedPreferences(getString(R.string.msleepsave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void afterTextChanged(Editable arg0) {

    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The frequency position is restored first and the synchronous list is refilled from it at
        // once, so the saved syn position indexes the 60 Hz list whenever 60 Hz was saved.
        hzSpinner.setSelection(sleepPrefs.getInt("hz", 0));
        focusInputByTag(sleepPrefs.getInt("hz", 0));
        synSpinner.setSelection(sleepPrefs.getInt("syn", 0));
        poleSpinner.setSelection(sleepPrefs.getInt("pole", 0));
        // Setting the text fires onTextChanged, which calculates only when edited is set.
        obEdit.setText(sleepPrefs.getString("ob", ""));


        // Restores the pole row visibility and check image so that boxChecked and the views agree.
        if (sleepPrefs.getBoolean("box", false)) {
            boxChecked = true;

            poleLayout.setVisibility(View.VISIBLE);
            checkImage.setImageResource(R.drawable.btn_check_on);
        } else {
            boxChecked = false;

            poleLayout.setVisibility(View.GONE);
            checkImage.setImageResource(R.drawable.btn_check_off);
        }

        obEdit.requestFocus();
        // Passing true computes the restored inputs even while edited is false.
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
                // Resetting edited first means the spinner listeners fired by the resets below,
                // which pass edited to calculate, do not compute.
                edited = false;
                poleSpinner.setSelection(0);
                synSpinner.setSelection(0);
                hzSpinner.setSelection(0);
                poleLayout.setVisibility(View.GONE);
                boxChecked = false;
                checkImage.setImageResource(R.drawable.btn_check_off);

                // Together with the next call this leaves no result and a disabled report button.
                obEdit.setText("");

                getClipboardText();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In three-pane layouts the report replaces the calculation container and is added
                // to the back stack, so Back returns to the calculator; otherwise a new
                // MainCalcActivity receives the report through intent extras.
                if (hasThreePanes) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    // The report is built at click time from the current views.
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.msleep_name));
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
                    // The extras use the same datacalc and app keys as the fragment arguments
                    // above.
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.msleep_name));
                    startActivity(intent);

                }
            }
        });

        checkImage = (ImageView) getView().findViewById(R.id.motor_sleep_check);
        checkImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The image and pole row are set from the current flag before boxChecked is
                // inverted, so the flag is read before it changes.
                if (boxChecked) {
                    checkImage.setImageResource(R.drawable.btn_check_off);
                    poleLayout.setVisibility(View.GONE);
                } else {
                    checkImage.setImageResource(R.drawable.btn_check_on);
                    poleLayout.setVisibility(View.VISIBLE);
                }

                boxChecked = !boxChecked;
                // Recalculates only when edited is set; the box state does not enter the slip
                // formula.
                calculate(edited);
            }
        });

        resultText = (TextView) getView().findViewById(R.id.tv_sleep_res);
        poleLayout = (LinearLayout) getView().findViewById(R.id.ll_sleep_pole);

        obEdit = (ElMyEdit) getView().findViewById(R.id.et_sleep_ob);

        // TYPE_NULL keeps the system soft keyboard away; input comes through the base fragment's
        // key touch and focus listeners.
        obEdit.setInputType(InputType.TYPE_NULL);
        obEdit.setOnTouchListener(keyTouchListener);
        obEdit.setOnFocusChangeListener(focusListener);
        // The fragment itself watches the text, so each change reaches onTextChanged.
        obEdit.addTextChangedListener(MotorSleepFragment.this);
        // DecimalInputFilter2 is applied to every change to this field's text.
        obEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});


        poleSpinner = (ElMySpinner) getView().findViewById(R.id.sp_sleep_pole);

        ArrayAdapter<String> adapter1 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.motor_sleep_pole));

        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        poleSpinner.setAdapter(adapter1);
        poleSpinner.setOnTouchListener(consumeTouchListener);
        poleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The pole and synchronous spinners point at each other: each selection moves the
                // other to the same position, so row i of the pole list pairs with row i of the
                // synchronous list.
                setSynSelection(position);
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        hzSpinner = (ElMySpinner) getView().findViewById(R.id.sp_sleep_hz);
        ArrayAdapter<String> adapter2 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.motor_hz));

        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        hzSpinner.setAdapter(adapter2);
        hzSpinner.setOnTouchListener(consumeTouchListener);
        hzSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // A frequency change swaps the synchronous list before recalculating, so the
                // selected speed is read from the new list.
                focusInputByTag(position);
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        synSpinner = (ElMySpinner) getView().findViewById(R.id.sp_sleep_synob);

        List<String> arrlist = new ArrayList<String>();
        // The spinner starts with the 50 Hz speeds copied into a list; onStart refills it with the
        // 60 Hz speeds when 60 Hz was saved.
        for (int i = 0; i < getResources().getStringArray(R.array.sp_sleep_synch50).length; i++) {
            arrlist.add(String.valueOf(getResources().getStringArray(R.array.sp_sleep_synch50)[i]));
        }

        // The adapter is built over this list, and focusInputByTag later clears it and re-adds
        // rows.
        synAdapter = new StringArrayAdapter(getActivity(), arrlist);

        synAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        synSpinner.setAdapter(synAdapter);
        synSpinner.setOnTouchListener(consumeTouchListener);
        synSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                poleSpinner.setSelection(position);
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Empty text or a lone decimal point cannot be parsed, so the result is cleared instead;
        // any other text is calculated only when edited is set.
        if (!"".equals(s.toString()) && !".".equals(s.toString()))
            calculate(edited);
        else
            getClipboardText();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting edited here keeps the spinner and text restores in onStart from calculating
        // through the listeners; onStart calls calculate(true) once instead.
        edited = false;

        SharedPreferences.Editor ed = sleepPrefs.edit();
        // Positions, not texts, are saved; onStart applies the syn position only after loading the
        // list for the saved frequency.
        ed.putInt("hz", hzSpinner.getSelectedItemPosition());
        ed.putInt("pole", poleSpinner.getSelectedItemPosition());
        ed.putInt("syn", synSpinner.getSelectedItemPosition());

        ed.putString("ob", obEdit.getText().toString());
        ed.putBoolean("box", boxChecked);

        // apply writes the edits asynchronously.
        ed.apply();
    }

}
