/*
 * Turns a typed resistance into the colour bands of the nearest preferred value and draws them.
 * getClipboardText scales the input by the chosen unit and snaps it with nearestStandard to the
 * series tied to the tolerance position. It then hands the value to one of three brute-force
 * searches, which rebuild every digit-and-multiplier combination from the ResistorCodes tables and
 * paint the first exact match. Each search ends in showResult, which makes all six colour lines
 * visible, so the caller then hides the lines that the chosen band count does not use. Inputs come
 * from preferences or fragment arguments in onStart and are saved back in onPause, and edits or
 * spinner changes clear the drawing through resetBands.
 */
package buba.electric.mobileelectrician.resistor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

/**
 * Fragment for encoding resistor values into color band codes.
 * Supports E6, E12, E24, E48, E96, E192 preferred values.
 */
public class ResistorEncodeFragment extends ElectricKeyboardFragment {

    /**
     * Band images form the resistor body and colour images are the matching colour lines; each
     * numbered pair is set from parallel band and line tables, so band N and colour line N
     * describe the same band.
     */
    private ImageView bandImage1, bandImage2, bandImage3, bandImage4, bandImage5, bandImage6;
    private ImageView colorImage1, colorImage2, colorImage3, colorImage4, colorImage5;
    private ImageView colorImage6;

    /**
     * Private preferences file holding the last input; it is written in onPause and read in
     * onStart when no standard-value arguments are given.
     */
    private SharedPreferences prefs;
    private ElMyEdit valueEdit;
    private ElMySpinner omSpinner, toleranceSpinner, tksSpinner;
    private Button calcButton;

    private NumberFormatter formatter = new NumberFormatter();
    /**
     * Lookup tables for digits, multipliers, tolerance and TCR drawables; they are created in
     * onActivityCreated, and every search and nearestStandard depends on that having run.
     */
    private ResistorCodes tables;

    /**
     * Indexed by the tolerance spinner position, 0 to 8, which is also how getClipboardText picks
     * the band count and series; the 4-band and 5/6-band searches read their label from here.
     */
    String[] toleranceLabels = new String[] {"20", "10", "5", "2", "1", "0.5", "0.25", "0.1", "0.05"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutId is a field of ElectricKeyboardFragment; setting it in onCreate places it ahead
        // of view creation in the lifecycle.
        layoutId = R.layout.res_encode;
        prefs = getActivity().getSharedPreferences(getString(R.string.encsave_name), Context.MODE_PRIVATE);
    }

    /** Finds and shows the 3-band code for a ±20% value. */
    private boolean showTolerance20(double value) {
        // Tries every first digit, second digit and multiplier; the two digit labels are joined as
        // text and parsed, so labels "4" and "7" with a multiplier of 100 give 47 × 100 = 4700.0.
        for (int d1 = 0; d1 < tables.digitLabels1To9.length; d1++) {
            for (int d2 = 0; d2 < tables.altDigitLabels0To9.length; d2++) {
                for (int mult = 0; mult < tables.multiplierValues.length; mult++) {
                    try {
                        double label = Double.parseDouble(
                                tables.digitLabels1To9[d1] + tables.altDigitLabels0To9[d2]);
                        // Rounding to two decimals matches the rounding the caller applies to the
                        // target, which is what lets the exact == comparison succeed for
                        // fractional multipliers.
                        double candidate = Math.round(label * tables.multiplierValues[mult] * 100.0) / 100.0;

                        if (value == candidate) {
                            bandImage2.setImageResource(tables.bandBrownToWhite[d1]);
                            bandImage3.setImageResource(tables.altBandBlackToWhite[d2]);
                            bandImage4.setImageResource(tables.bandBlackToSilver[mult]);

                            colorImage2.setImageResource(tables.lineBrownToWhite[d1]);
                            colorImage3.setImageResource(tables.altLineBlackToWhite[d2]);
                            colorImage4.setImageResource(tables.lineBlackToSilver[mult]);

                            // A 3-band code uses the middle positions only, so the outer first
                            // band and both positions after the multiplier are drawn blank.
                            bandImage1.setImageResource(R.drawable.band_none1);
                            bandImage5.setImageResource(R.drawable.band_none);
                            bandImage6.setImageResource(R.drawable.band_none6);

                            showResult(formatValue(value) + " ±20%");
                            return true;
                        }
                    } catch (Exception e) {
                        // A label that fails to parse ends the whole search with false rather than
                        // skipping that one combination, which sends the caller to its fallback
                        // value.
                        return false;
                    }
                }
            }
        }
        // No combination matched; the caller retries once with the constant from focusInputByTag.
        return false;
    }

    /** Finds and shows the 4-band code for a ±10% or ±5% value. */
    private boolean showTolerance(double value, int toleranceIndex) {
        for (int d1 = 0; d1 < tables.digitLabels1To9.length; d1++) {
            for (int d2 = 0; d2 < tables.altDigitLabels0To9.length; d2++) {
                for (int mult = 0; mult < tables.multiplierValues.length; mult++) {
                    try {
                        double label = Double.parseDouble(
                                tables.digitLabels1To9[d1] + tables.altDigitLabels0To9[d2]);
                        double candidate = Math.round(label * tables.multiplierValues[mult] * 100.0) / 100.0;

                        if (value == candidate) {
                            bandImage2.setImageResource(tables.bandBrownToWhite[d1]);
                            bandImage3.setImageResource(tables.altBandBlackToWhite[d2]);
                            bandImage4.setImageResource(tables.bandBlackToSilver[mult]);

                            colorImage2.setImageResource(tables.lineBrownToWhite[d1]);
                            colorImage3.setImageResource(tables.altLineBlackToWhite[d2]);
                            colorImage4.setImageResource(tables.lineBlackToSilver[mult]);
                            // toleranceIndex is 1 or 2 here, so the tolerance band comes from
                            // entries 0 and 1 of the multiplier band and line tables, while the
                            // label reads toleranceLabels at the unshifted index, giving "10" or
                            // "5".
                            colorImage5.setImageResource(tables.multiplierLines[toleranceIndex - 1]);

                            bandImage1.setImageResource(R.drawable.band_none1);
                            bandImage6.setImageResource(R.drawable.band_none6);
                            bandImage5.setImageResource(tables.multiplierBands[toleranceIndex - 1]);

                            showResult(formatValue(value) + " ±" + toleranceLabels[toleranceIndex] + "%");
                            return true;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /** Finds and shows the 5- or 6-band code (±2% to ±0.05%, optional TCR band). */
    private boolean showToleranceWithTks(double value, int toleranceIndex, int tksIndex) {
        // Values under 1 are raised to 1.0 before the search, so a target of 0.47, or a 0 target
        // from an unmatched tolerance position, is drawn and labelled as 1.0.
        if (value < 1.0) value = 1.0;

        // The try wraps all four loops, so the first failing parse ends the search with false.
        try {
            for (int d1 = 0; d1 < tables.altDigitLabels1To9.length; d1++) {
                for (int d2 = 0; d2 < tables.digitLabels0To9.length; d2++) {
                    for (int d3 = 0; d3 < tables.altDigitLabels0To9.length; d3++) {
                        for (int mult = 0; mult < tables.multiplierValues.length; mult++) {
                            // Three digit labels are joined, e.g. "1", "0" and "0" give 100, which
                            // with a multiplier of 10 yields 1000.0.
                            double label = Double.parseDouble(
                                    tables.altDigitLabels1To9[d1] +
                                            tables.digitLabels0To9[d2] +
                                            tables.altDigitLabels0To9[d3]);
                            double candidate = Math.round(label * tables.multiplierValues[mult] * 100.0) / 100.0;

                            if (value == candidate) {
                                bandImage1.setImageResource(tables.altBandBrownToWhite[d1]);
                                bandImage2.setImageResource(tables.bandBlackToWhite[d2]);
                                bandImage3.setImageResource(tables.altBandBlackToWhite[d3]);
                                bandImage4.setImageResource(tables.bandBlackToSilver[mult]);
                                bandImage5.setImageResource(tables.multiplierBands[toleranceIndex - 1]);

                                colorImage1.setImageResource(tables.altLineBrownToWhite[d1]);
                                colorImage2.setImageResource(tables.lineBlackToWhite[d2]);
                                colorImage3.setImageResource(tables.altLineBlackToWhite[d3]);
                                colorImage4.setImageResource(tables.lineBlackToSilver[mult]);
                                colorImage5.setImageResource(tables.multiplierLines[toleranceIndex - 1]);

                                String tksLabel = "";
                                // TCR position 0 means no temperature band: band 6 is blanked and
                                // the label stays empty; other positions are shifted down by one
                                // into the TCR tables.
                                if (tksIndex == 0) {
                                    bandImage6.setImageResource(R.drawable.band_none6);
                                    // showResult below makes this colour line visible again, so
                                    // its final state is set by the caller from the TCR spinner.
                                    colorImage6.setVisibility(View.INVISIBLE);
                                } else {
                                    bandImage6.setImageResource(tables.ppmBandBlackToGray[tksIndex - 1]);
                                    colorImage6.setImageResource(tables.lineBlackToGray[tksIndex - 1]);
                                    tksLabel = tables.tempCoefficientLabels[tksIndex - 1];
                                }

                                showResult(formatValue(value) + " ±" + toleranceLabels[toleranceIndex] + "% " + tksLabel);
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        return false;
    }

    /** Finds the nearest standard resistor value from E-series. */
    private double nearestStandard(double value, int seriesSize) {
        double[] values = {};
        double minMantissa = 0;

        // Each series has its own table and its own limit that is used to normalise the value
        // below.
        switch (seriesSize) {
            case 6:
                minMantissa = 0.68;
                values = tables.e6Values;
                break;
            case 12:
                minMantissa = 0.82;
                values = tables.e12Values;
                break;
            case 24:
                minMantissa = 0.91;
                values = tables.e24Values;
                break;
            case 48:
                minMantissa = 0.953;
                values = tables.e48Values;
                break;
            case 96:
                minMantissa = 0.976;
                values = tables.e96Values;
                break;
            case 192:
                minMantissa = 0.988;
                values = tables.e192Values;
                break;
        }

        // Raw values below the first table entry are returned as that entry, unscaled.
        if (value < values[0]) return values[0];

        // Divides by ten until the value is no larger than the series limit, counting the scale in
        // exponent: 4700 with the E12 limit 0.82 becomes 0.47 after four divisions, with exponent
        // 10000.
        double exponent = 1;
        while (value > minMantissa) {
            value /= 10.0;
            exponent *= 10.0;
        }

        // Stays 0 when no entry is greater than or equal to the normalised value, which makes the
        // method return 0.
        double closest = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return values[i] * exponent;

            // When even the first entry is at or above the value, the lower neighbour is the last
            // entry one decade down; the nearer of the two wins and a tie keeps the first entry.
            if (values[i] >= value && i == 0) {
                double lowerDiff = values[i] - value;
                double upperDiff = value - values[values.length - 1] / 10.0;
                closest = lowerDiff > upperDiff ? values[values.length - 1] / 10.0 : values[i];
                break;
            } else if (values[i] > value) {
                double upperDiff = values[i] - value;
                double lowerDiff = value - values[i - 1];
                closest = upperDiff > lowerDiff ? values[i - 1] : values[i];
                break;
            }
        }

        // Scales the chosen entry back to the input's decade.
        return closest * exponent;
    }

    /** Formats the value with the resistance unit label. */
    private String formatValue(double value) {
        // Uses the shared NumberFormatter with the unit label from resources; every result line
        // starts with this text.
        return formatter.formatWithUnit(value, getResources().getString(R.string.om_label_R), 2);
    }

    /** Shows the result text and makes the color images visible. */
    private void showResult(String text) {
        TextView resultLabel = (TextView) getView().findViewById(R.id.res_standard);
        // setTextAlignment exists only from API 17, so older devices keep the layout's alignment.
        if (Build.VERSION.SDK_INT >= 17) {
            resultLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        resultLabel.setVisibility(View.VISIBLE);

        // Callers that need fewer lines must hide them after this call, not before, or this would
        // undo it.
        colorImage1.setVisibility(View.VISIBLE);
        colorImage2.setVisibility(View.VISIBLE);
        colorImage3.setVisibility(View.VISIBLE);
        colorImage4.setVisibility(View.VISIBLE);
        colorImage5.setVisibility(View.VISIBLE);
        colorImage6.setVisibility(View.VISIBLE);

        // The section title from resources is prefixed, followed by the formatted value and
        // tolerance text.
        resultLabel.setText(getResources().getString(R.string.res_section_output) + ":  " + text);
    }

    /** Returns the fallback upper value used for the given series size. */
    private double focusInputByTag(int seriesSize) {
        // Each series maps to one fixed constant that getClipboardText uses as a second target
        // when the snapped value has no matching code; other sizes give 0.0.
        switch (seriesSize) {
            case 6: return 6.8E10;
            case 12: return 8.2E10;
            case 24: return 9.1E10;
            case 48: return 9.53E11;
            case 96: return 9.76E11;
            case 192: return 9.88E11;
        }
        return 0.0;
    }

    /** Resets all band images to "none" state. */
    void resetBands(boolean isEditing) {
        // With false nothing changes, so spinner changes clear the drawing only when the inherited
        // edited flag is true; the text watcher passes true.
        if (isEditing) {
            bandImage2.setImageResource(R.drawable.band_none);
            bandImage3.setImageResource(R.drawable.band_none);
            bandImage4.setImageResource(R.drawable.band_none);
            bandImage1.setImageResource(R.drawable.band_none1);
            bandImage5.setImageResource(R.drawable.band_none);
            bandImage6.setImageResource(R.drawable.band_none6);

            // Hiding the result and the colour lines leaves the resistor blank until the next
            // calculation.
            getView().findViewById(R.id.res_standard).setVisibility(View.INVISIBLE);
            colorImage1.setVisibility(View.INVISIBLE);
            colorImage2.setVisibility(View.INVISIBLE);
            colorImage3.setVisibility(View.INVISIBLE);
            colorImage4.setVisibility(View.INVISIBLE);
            colorImage5.setVisibility(View.INVISIBLE);
            colorImage6.setVisibility(View.INVISIBLE);
        }
    }

    /** Calculates and displays the color code for the entered value. */
    void getClipboardText() {
        double inputValue;
        try {
            // Unparseable text returns without touching the display.
            inputValue = Double.parseDouble(valueEdit.getText().toString());
        } catch (Exception e) {
            return;
        }

        int unitIndex = omSpinner.getSelectedItemPosition();
        int toleranceIndex = toleranceSpinner.getSelectedItemPosition();
        int tksIndex = tksSpinner.getSelectedItemPosition();

        // Unit position 1 scales by 1000 and position 2 by 1,000,000, so 4.7 at position 1 becomes
        // 4700.0; any other position keeps ohms.
        switch (unitIndex) {
            case 1: inputValue *= 1000.0; break;
            case 2: inputValue *= 1000000.0; break;
            default: break;
        }

        // Tolerance position 0 snaps to E6 and draws three bands.
        if (toleranceIndex == 0) {
            // Rounding to two decimals matches the search's candidate rounding; the == test there
            // needs both sides rounded the same way.
            double target = Math.round(nearestStandard(inputValue, 6) * 100.0) / 100.0;
            if (showTolerance20(target)) {
                colorImage1.setVisibility(View.INVISIBLE);
                colorImage2.setVisibility(View.VISIBLE);
                colorImage3.setVisibility(View.VISIBLE);
                colorImage4.setVisibility(View.VISIBLE);
                colorImage5.setVisibility(View.INVISIBLE);
                colorImage6.setVisibility(View.INVISIBLE);
            } else {
                // When no code matches, the method retries once with the series' fixed constant; a
                // second miss leaves the display as it was last reset.
                target = Math.round(focusInputByTag(6) * 100.0) / 100.0;
                if (showTolerance20(target)) {
                    colorImage1.setVisibility(View.INVISIBLE);
                    colorImage2.setVisibility(View.VISIBLE);
                    colorImage3.setVisibility(View.VISIBLE);
                    colorImage4.setVisibility(View.VISIBLE);
                    colorImage5.setVisibility(View.INVISIBLE);
                    colorImage6.setVisibility(View.INVISIBLE);
                }
            }
        } else if (toleranceIndex == 1 || toleranceIndex == 2) {
            double target = 0;
            if (toleranceIndex == 1) target = Math.round(nearestStandard(inputValue, 12) * 100.0) / 100.0;
            else if (toleranceIndex == 2) target = Math.round(nearestStandard(inputValue, 24) * 100.0) / 100.0;

            if (showTolerance(target, toleranceIndex)) {
                colorImage1.setVisibility(View.INVISIBLE);
                colorImage2.setVisibility(View.VISIBLE);
                colorImage3.setVisibility(View.VISIBLE);
                colorImage4.setVisibility(View.VISIBLE);
                colorImage5.setVisibility(View.VISIBLE);
                colorImage6.setVisibility(View.INVISIBLE);
            } else {
                if (toleranceIndex == 1) target = Math.round(focusInputByTag(12) * 100.0) / 100.0;
                else if (toleranceIndex == 2) target = Math.round(focusInputByTag(24) * 100.0) / 100.0;

                if (showTolerance(target, toleranceIndex)) {
                    colorImage1.setVisibility(View.INVISIBLE);
                    colorImage2.setVisibility(View.VISIBLE);
                    colorImage3.setVisibility(View.VISIBLE);
                    colorImage4.setVisibility(View.VISIBLE);
                    colorImage5.setVisibility(View.VISIBLE);
                    colorImage6.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Remaining positions: 3 uses E48, 4 uses E96 and 5 to 8 use E192; any other position
            // leaves target 0, which the search raises to 1.0.
            double target = 0;
            if (toleranceIndex == 3) target = Math.round(nearestStandard(inputValue, 48) * 100.0) / 100.0;
            else if (toleranceIndex == 4) target = Math.round(nearestStandard(inputValue, 96) * 100.0) / 100.0;
            else if (toleranceIndex == 5 || toleranceIndex == 6 || toleranceIndex == 7 || toleranceIndex == 8)
                target = Math.round(nearestStandard(inputValue, 192) * 100.0) / 100.0;

            if (showToleranceWithTks(target, toleranceIndex, tksIndex)) {
                colorImage1.setVisibility(View.VISIBLE);
                colorImage2.setVisibility(View.VISIBLE);
                colorImage3.setVisibility(View.VISIBLE);
                colorImage4.setVisibility(View.VISIBLE);
                colorImage5.setVisibility(View.VISIBLE);
                // The sixth colour line appears only when a TCR position other than 0 is selected,
                // overriding the blanket show in showResult.
                colorImage6.setVisibility(tksSpinner.getSelectedItemPosition() == 0 ? View.INVISIBLE : View.VISIBLE);
            } else {
                if (toleranceIndex == 3) target = Math.round(focusInputByTag(48) * 100.0) / 100.0;
                else if (toleranceIndex == 4) target = Math.round(focusInputByTag(96) * 100.0) / 100.0;
                else if (toleranceIndex == 5 || toleranceIndex == 6 || toleranceIndex == 7 || toleranceIndex == 8)
                    target = Math.round(focusInputByTag(192) * 100.0) / 100.0;

                if (showToleranceWithTks(target, toleranceIndex, tksIndex)) {
                    colorImage1.setVisibility(View.VISIBLE);
                    colorImage2.setVisibility(View.VISIBLE);
                    colorImage3.setVisibility(View.VISIBLE);
                    colorImage4.setVisibility(View.VISIBLE);
                    colorImage5.setVisibility(View.VISIBLE);
                    colorImage6.setVisibility(tksSpinner.getSelectedItemPosition() == 0 ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Arguments flagged isStandard take precedence over the saved preferences; without them,
        // missing preference keys fall back to "10" and position 0.
        Bundle args = getArguments();
        if (args != null && args.getBoolean("isStandard", false)) {
            // setText fires the TextWatcher synchronously, which enables Calc and clears the bands
            // before the calculation below draws.
            valueEdit.setText(args.getString("value"));
            omSpinner.setSelection(args.getInt("ed_value", 0));
            toleranceSpinner.setSelection(args.getInt("ed_tolerance", 0));
            tksSpinner.setSelection(args.getInt("ed_tks", 0));
        } else {
            valueEdit.setText(prefs.getString("om", "10"));
            omSpinner.setSelection(prefs.getInt("edr", 0));
            toleranceSpinner.setSelection(prefs.getInt("tolerance", 0));
            tksSpinner.setSelection(prefs.getInt("tks", 0));
        }
        // Draws the code for the restored input straight away, without a Calc press.
        getClipboardText();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tables are built here, before any search can run; onStart, which calculates immediately,
        // comes after this callback.
        tables = new ResistorCodes();

        calcButton = getView().findViewById(R.id.btCalc);
        // Calc stays disabled until the TextWatcher sees a parseable, non-zero value.
        calcButton.setEnabled(false);
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getClipboardText();
            }
        });

        bandImage1 = getView().findViewById(R.id.res_band1);
        bandImage2 = getView().findViewById(R.id.res_band2);
        bandImage3 = getView().findViewById(R.id.res_band3);
        bandImage4 = getView().findViewById(R.id.res_band4);
        bandImage5 = getView().findViewById(R.id.res_band5);
        bandImage6 = getView().findViewById(R.id.res_band6);

        colorImage1 = getView().findViewById(R.id.imageColor1);
        colorImage2 = getView().findViewById(R.id.imageColor2);
        colorImage3 = getView().findViewById(R.id.imageColor3);
        colorImage4 = getView().findViewById(R.id.imageColor4);
        colorImage5 = getView().findViewById(R.id.imageColor5);
        colorImage6 = getView().findViewById(R.id.imageColor6);

        valueEdit = getView().findViewById(R.id.etResValue);
        // Input type 0 is TYPE_NULL, so the system keyboard is not used for this field; touch and
        // focus go to listeners inherited from ElectricKeyboardFragment.
        valueEdit.setInputType(0);
        valueEdit.setOnTouchListener(keyTouchListener);
        valueEdit.setOnFocusChangeListener(focusListener);
        valueEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text or a lone decimal point cannot be calculated, so Calc is disabled.
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    calcButton.setEnabled(false);
                } else {
                    double val;
                    try {
                        val = Double.parseDouble(valueEdit.getText().toString());
                    } catch (Exception e) {
                        calcButton.setEnabled(false);
                        return;
                    }
                    // A zero value has no colour code and keeps Calc disabled; any other value
                    // enables it and blanks the previous result, so the old code is not shown
                    // beside the new text.
                    if (val == 0) {
                        calcButton.setEnabled(false);
                    } else {
                        calcButton.setEnabled(true);
                        resetBands(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        omSpinner = getView().findViewById(R.id.spinOmValue);
        toleranceSpinner = getView().findViewById(R.id.spinTolerance);
        tksSpinner = getView().findViewById(R.id.spinTks);

        ArrayAdapter<String> omAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.ed_r_wire));
        omAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        omSpinner.setAdapter(omAdapter);
        // consumeTouchListener comes from the parent fragment and is attached to all three
        // spinners.
        omSpinner.setOnTouchListener(consumeTouchListener);
        omSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the unit invalidates the drawn code, so it is cleared when the
                // inherited edited flag allows.
                resetBands(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        ArrayAdapter<String> toleranceAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.tolerance));
        toleranceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        toleranceSpinner.setOnTouchListener(consumeTouchListener);
        toleranceSpinner.setAdapter(toleranceAdapter);
        toleranceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first three tolerances have no TCR band, so the TCR choice is reset and locked
                switch (position) {
                    case 0: case 1: case 2:
                        tksSpinner.setEnabled(false);
                        tksSpinner.setSelection(0);
                        break;
                    default:
                        tksSpinner.setEnabled(true);
                        break;
                }
                resetBands(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        ArrayAdapter<String> tksAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.tks));
        tksAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tksSpinner.setOnTouchListener(consumeTouchListener);
        tksSpinner.setAdapter(tksAdapter);
        tksSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new TCR choice changes the sixth band, so the old drawing is cleared in the
                // same way.
                resetBands(edited);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves under the same keys that onStart reads, so the next start without isStandard
        // arguments restores this input; apply() writes in the background.
        SharedPreferences.Editor e = prefs.edit();
        e.putString("om", valueEdit.getText().toString());
        e.putInt("edr", omSpinner.getSelectedItemPosition());
        e.putInt("tolerance", toleranceSpinner.getSelectedItemPosition());
        e.putInt("tks", tksSpinner.getSelectedItemPosition());
        e.apply();
    }
}
