/*
 * Computes an RC snubber for a switched contact. It takes the load current and voltage from two
 * key-driven fields, derives the capacitance C = I²/10 and a resistance rounded to a standard
 * nominal, and adds a power figure chosen by the contact spinner. Text changes, spinner selections
 * and onResume all lead into calculate, which either fills the result views or switches to the
 * error state in getClipboardText. The More button turns the displayed results into an HTML
 * report, shown in a side pane or in a new activity. The inputs and spinner position are saved to
 * private preferences in onPause and restored in onResume.
 */
package buba.electric.mobileelectrician.calculators;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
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
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.resistor.ResistorCodes;

import java.text.DateFormat;
import java.util.Calendar;

public class SnubberFragment extends ElectricKeyboardFragment implements TextWatcher {

    private TextView capacitanceView, resistanceView;
    private ElMyEdit currentEdit4, voltsEdit;
    private InputError errorBar;
    private ElMySpinner contactSpinner = null;
    /**
     * Private preferences file holding the keys contact, i and u, written in onPause and read back
     * in onResume.
     */
    private SharedPreferences prefs6;
    private Button moreButton;
    /**
     * Set from the has_three_panes resource in onActivityCreated; it decides whether the report
     * opens in a pane or in a new activity.
     */
    private boolean hasThreePanes = false;

    // Rounds the value to the nearest standard nominal, keeping its power of ten.
    private double nearestStandard(double value) {

        final ResistorCodes resistorCodes = new ResistorCodes();
        double result;
        // mnoj collects the power of ten removed while the value is brought into the nominal
        // range, so the chosen nominal can be scaled back at the end.
        double mnoj = 1;
        final double[] nominals = resistorCodes.e24Values;

        // Zero and negatives return the first nominal unscaled; smaller positive values are
        // scaled up by powers of ten.
        if (value <= 0) return nominals[0];
        else {
            while (value < nominals[0]) {
                value = value * 10;
                mnoj = mnoj / 10;
            }
            // Divides down until the value is at most 0.91. For example, 470 becomes 0.47 after
            // three divisions, with mnoj at 1000, provided 470 is not below the first nominal.
            while(value > 0.91){
                value = value / 10;
                mnoj = mnoj * 10;
            }
            // The labelled block lets every match jump past the fallback below. That fallback runs
            // only when no nominal is at least the scaled value, and it gives a result of 0.
            layer1: {
                for (int j = 0; j < nominals.length; j++) {
                    if (nominals[j] == value) {
                        result = nominals[j];
                        break layer1;
                    } else if (nominals[j] >= value) {
                        // When the value is below the first nominal, the last nominal divided by
                        // ten stands for the neighbour one decade down, and whichever of the two
                        // is closer wins.
                        if (j == 0) {
                            result = nominals[j];
                            double raznx = nominals[nominals.length - 1] / 10;
                            if (result - value > value - raznx) result = raznx;
                            break layer1;
                        } else {
                            double razn = nominals[j] - value;
                            double razn1 = value - nominals[j - 1];
                            // Picks the closer of the two neighbouring nominals. An exact tie goes
                            // to the upper one, because only a strictly larger upper gap selects
                            // the lower.
                            if (razn > razn1) result = nominals[j - 1];
                            else result = nominals[j];
                            break layer1;
                        }
                    }
                }
                result = 0D;
            }
            return result * mnoj;
        }
    }

    private void calculate(boolean fromKeyboard){
        // Does nothing unless the flag is true. Text and spinner callbacks pass the inherited
        // edited flag, so results refresh only after input has been edited, while onResume forces
        // true.
        if (fromKeyboard) {
            String displaycontact0 = "0.5 ";
            final int contact = contactSpinner.getSelectedItemPosition();
            double i, u;

            try {
                i = Double.parseDouble(currentEdit4.getText().toString());
                u = Double.parseDouble(voltsEdit.getText().toString());
            } catch (Exception e) {
                getClipboardText();
                return;
            }

            // Zero in either field is treated as invalid input and shows the error state.
            if ((i != 0D) && (u != 0D)) {

                // Maps the spinner position to the power text appended to the resistance;
                // positions outside 0 to 4 keep the 0.5 default.
                switch (contact) {
                    case 0:
                        displaycontact0 = "0.5 ";
                        break;
                    case 1:
                        displaycontact0 = "1 ";
                        break;
                    case 2:
                        displaycontact0 = "2 ";
                        break;
                    case 3:
                        displaycontact0 = "5 ";
                        break;
                    case 4:
                        displaycontact0 = "10 ";
                        break;
                }

                // Capacitance from C = I²/10, shown in the unit given by R.string.mk_farad; for I
                // = 10 A it gives 10.
                final double c = (i * i) / 10;

                String cs = NumberFormatter.formatValue(c, 3) + " " + getResources().getString(R.string.mk_farad);
                capacitanceView.setText(cs);

                // Same as R = U / (10 × 3.16 × √C × (1 + 50/U)). With U = 220 V and C = 10 the
                // denominator is about 99.93 × 1.227 ≈ 122.6, so R ≈ 1.79 Ω before it is rounded
                // to a nominal.
                double rs = u / (Math.sqrt(c) * 3.16D * 10D * (1D + 50D / u));


                String r1 = NumberFormatter.formatValue(nearestStandard(rs), 3) + " " +
                        "\u03A9" + " | " + displaycontact0 + getResources().getString(R.string.power_ed);
                resistanceView.setText(r1);

                // On success the error bar is hidden and the report button, disabled by the error
                // state, is enabled again.
                errorBar.setVisibility(View.GONE);
                capacitanceView.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            } else getClipboardText();
        }
    }

    /**
     * Builds the report from the texts currently on screen, so it shows the last displayed result
     * rather than calculating again.
     */
    private String buildReportHtml(){
        String voltsEdit1 = voltsEdit.getText().toString() + " " + getResources().getString(R.string.volt_label);
        String currentEdit41 = currentEdit4.getText().toString() + " " + getResources().getString(R.string.amps_label);
        String resistanceView1 = "<tr><td>" + getResources().getString(R.string.res_label)+ "</td><td style ='width:35%;'>" +resistanceView.getText().toString() + "</td></tr>";
        String capacitanceView0 = "<tr><td>" + getResources().getString(R.string.capacitance_label)+ "</td><td style ='width:35%;'>" +capacitanceView.getText().toString() + "</td></tr>";
        String contactSpinner0 = "<tr><td>" + getResources().getString(R.string.contact_count)+ "</td><td style ='width:35%;'>" + contactSpinner.getSelectedItem().toString() + "</td></tr>";
        // loadReportText supplies the CSS placed in the style element.
        final String sty = loadReportText();
        final String dateTime = DateFormat.getDateTimeInstance().
                format(Calendar.getInstance().getTime());
        // Layout direction 1 is right-to-left, in which case an extra rtl HTML tag is put in
        // front.
        final String direc = ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "";

        return "<!doctype html>" + direc + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + sty + "</style></head><body>" +
                "<div class='content'><p align='center'><i>"+
                getResources().getString(R.string.rc_snubber)  + "</i></p><p dir = 'ltr' style ='padding-left:8px;'>C = I\u00b2 / 10<br /> " +
                "R = U / 10 * (3.16 * \u221aC) * (1 + 50 / U) </p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                resistanceView1 + capacitanceView0 +
                "</td></tr></table><p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                "<tr><td>" + getResources().getString(R.string.voltage_label) + "</td><td>" + voltsEdit1 + "</td></tr>" +
                "<tr><td>" + getResources().getString(R.string.current_label) + "</td><td style ='width:35%;'>" + currentEdit41 + contactSpinner0 + "</td></tr>" +
                "</table><p align = 'right'>" + dateTime + "</p></div></body></html>";
    }

    /**
     * Puts the screen in its error state despite its name. The resistance text is cleared, the
     * capacitance is hidden while keeping its layout space, the error bar is shown, and the report
     * button is disabled so no report is built from stale values.
     */
    private void getClipboardText(){
        resistanceView.setText("");
        capacitanceView.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chooses the layout for the inherited fragment code; the preferences file name comes from
        // a string resource.
        layoutId = R.layout.rc_snubber;
        prefs6 = getActivity().getSharedPreferences(getString(R.string.snubbersave_name), Context.MODE_PRIVATE);

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Restoring the spinner and texts fires onItemSelected and onTextChanged, which call
        // calculate with the edited flag. The final calculate(true) forces a result from the
        // restored values whatever that flag is. The views used here are bound in
        // onActivityCreated, which the fragment lifecycle runs before onResume.
        contactSpinner.setSelection(prefs6.getInt("contact", 0));
        currentEdit4.setText(prefs6.getString("i", ""));
        voltsEdit.setText(prefs6.getString("u", ""));
        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) hasThreePanes = true;
        assert getView() != null;

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In a multi-pane layout the report fragment replaces the calculation pane and
                // goes on the back stack, so Back returns here. Otherwise MainCalcActivity is
                // started with the same datacalc and app extras.
                if (hasThreePanes) {
                    final CommentFragment comment = new CommentFragment();
                    final Bundle bundle = new Bundle();
                    bundle.putString("datacalc", buildReportHtml());
                    bundle.putString("app", getResources().getString(
                            R.string.rc_snubber));
                    comment.setArguments(bundle);
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, comment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else{
                    final Intent nexI = new Intent(getActivity(), MainCalcActivity.class);
                    nexI.putExtra("catIndex", 41);
                    nexI.putExtra("datacalc", buildReportHtml());
                    nexI.putExtra("app", getResources().getString(R.string.rc_snubber));
                    startActivity(nexI);
                }
            }
        });

        resistanceView = (TextView) getView().findViewById(R.id.rcr_result);
        capacitanceView = (TextView) getView().findViewById(R.id.rcc_result);
        errorBar = (InputError) getView().findViewById(R.id.errBar);

        voltsEdit = (ElMyEdit) getView().findViewById(R.id.et_rc_volts);
        // TYPE_NULL keeps the system soft keyboard from opening. Input comes through the inherited
        // touch and focus listeners, and each change reaches onTextChanged.
        voltsEdit.setInputType(InputType.TYPE_NULL);
        voltsEdit.setOnTouchListener(keyTouchListener);
        voltsEdit.setOnFocusChangeListener(focusListener);
        voltsEdit.addTextChangedListener(this);


        currentEdit4 = (ElMyEdit) getView().findViewById(R.id.et_rc_current);
        currentEdit4.setInputType(InputType.TYPE_NULL);
        currentEdit4.setOnTouchListener(keyTouchListener);
        currentEdit4.setOnFocusChangeListener(focusListener);
        currentEdit4.addTextChangedListener(this);

        contactSpinner = (ElMySpinner) getView().findViewById(R.id.sp_rc_contact);
        ArrayAdapter <String> adapter3 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.rc_contact));
        adapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
        contactSpinner.setAdapter(adapter3);
        contactSpinner.setOnTouchListener(consumeTouchListener);
        contactSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the contact recalculates only when edited is set, so the power text
                // follows the selection.
                calculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }});

        ((Button) getView().findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing edited first stops the spinner reset from recalculating. The emptied
                // fields already show the error state through onTextChanged, and getClipboardText
                // applies it once more.
                edited = false;
                currentEdit4.setText("");
                voltsEdit.setText("");
                contactSpinner.setSelection(0);
                getClipboardText();
            }
        });

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty field or a lone decimal point cannot be parsed, so the error state is shown
        // without calling calculate.
        if ("".equals(s.toString()) || ".".equals(s.toString()))
            getClipboardText();
        else calculate(edited);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting edited means the texts restored in onResume do not recalculate on each change;
        // the calculate(true) in onResume does it once.
        edited = false;
        // The keys match those read in onResume; apply writes them in the background.
        SharedPreferences.Editor ed = prefs6.edit();
        ed.putInt("contact", contactSpinner.getSelectedItemPosition());
        ed.putString("i", currentEdit4.getText().toString());
        ed.putString("u", voltsEdit.getText().toString());
        ed.apply();
    }

}
