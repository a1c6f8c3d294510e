/*
 * Drives the resistor screens through CalcScreen, opened with section 2 and an item number,
 * entering values and reading result views as a user would. The tests cover the voltage divider,
 * LED resistor, colour-code decoding and encoding, Wheatstone bridge, SMD code in both directions
 * and nearest standard values. The decode tests follow the intent from the decode screen into the
 * encoder. Before each test, spinners are set to report only real changes, and plain behaviour is
 * restored afterwards.
 */
package buba.electric.mobileelectrician.resistor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class ResistorJobTest {

    /** Spinners tell their listener of a new selection only, as on a device. */
    @Before
    public void realSpinnerSelection() {
        CalcScreen.realSpinnerSelection();
    }

    @After
    public void plainSpinnerSelection() {
        // The switch is made on the class, so it is undone after every test to keep it out of
        // later tests.
        CalcScreen.plainSpinnerSelection();
    }

    /** Picks a colour for a band of the decode screen from the list its swatch opens. */
    private static void band(CalcScreen screen, int swatch, int position) {
        // Touching the swatch opens the colour list. After the item click, idling the main looper
        // runs the work queued on the main thread before the result is read.
        screen.touch(swatch);
        ListView list = screen.activity.findViewById(R.id.lColor);
        // No row view is passed; the position and id are both the colour's index in that list.
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static int image(CalcScreen screen, int id) {
        // Reads back the resource id the ImageView's drawable was created from, so band colours
        // can be compared as R.drawable ids.
        return shadowOf(((ImageView) screen.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void voltageDividerGivesOutputVoltage() {
        // The second argument of open picks the item, and the instanceof check pins which fragment
        // that item shows.
        CalcScreen screen = CalcScreen.open(2, 1);
        assertTrue(screen.fragment() instanceof VoltageDividerFragment);
        screen.touch(R.id.vd_inputU).type(R.id.vd_inputU, "12")
                .type(R.id.vd_inputR1, "3000").type(R.id.vd_inputR2, "1000");
        // U2 = U1 * R2 / (R1 + R2) = 12 * 1000 / 4000
        assertEquals("3 V", screen.text(R.id.vd_output_res));
        // vd_outU shows the bare number without its unit.
        assertEquals("3", screen.text(R.id.vd_outU));
    }

    @Test
    public void voltageDividerSolvesBothResistorsForALoadAndRefusesAHigherOutput() {
        // Find mode 4 solves both resistors from U1, U2 and a load resistance, which is typed into
        // vd_r_power.
        CalcScreen screen = CalcScreen.open(2, 1).select(R.id.spin_vd_find, 4);
        screen.touch(R.id.vd_inputU).type(R.id.vd_inputU, "12").type(R.id.vd_outU, "3")
                .type(R.id.vd_r_power, "10000");
        // R2 = RL / 100 = 100 ohm, R1 = U1 * R2 / U2 - R2 = 300 ohm
        assertEquals("300 Ω", screen.text(R.id.vd_output_res));
        // R2 appears in a second result view.
        assertEquals("100 Ω", screen.text(R.id.vd_output_reshide));
        // In mode 2, U1 keeps 12 from before. An output of 15 V above 12 V can't come from a
        // divider, so the error bar shows, the result clears and a vd_err toast appears.
        screen.select(R.id.spin_vd_find, 2).type(R.id.vd_inputR2, "1000").type(R.id.vd_outU, "15");
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.errBar).getVisibility());
        assertEquals("", screen.text(R.id.vd_output_res));
        assertEquals(screen.activity.getString(R.string.vd_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ledResistorGivesResistanceAndNextStandardValue() {
        CalcScreen screen = CalcScreen.open(2, 2);
        assertTrue(screen.fragment() instanceof LedResistorFragment);
        // The LED current is typed in mA: 20 becomes 0.02 A in the calculation.
        screen.touch(R.id.led_in_u).type(R.id.led_in_u, "12").type(R.id.led_led_u, "2")
                .type(R.id.led_led_i, "20").type(R.id.led_led_count, "2");
        // R = (12 - 2 * 2) / 0.02 A = 400 ohm, P = 8 V * 0.02 A = 0.16 W;
        // E24 from 400 - 5 % = 380: 390 ohm, power rating 0.25 W
        assertEquals("400 Ω | 160 mW", screen.text(R.id.led_output_res));
        // 380 is 400 less 5 %, and 390 is the E24 value the screen picks from there.
        assertEquals("390 Ω | 0.25 W", screen.text(R.id.led_output_res_st));
        // Seven LEDs at 2 V need 14 V, more than the 12 V supply, so the result shows led_res_err
        // and button_more is disabled.
        screen.type(R.id.led_led_count, "7");
        assertEquals(screen.activity.getString(R.string.led_res_err), screen.text(R.id.led_output_res));
        assertFalse(screen.activity.findViewById(R.id.button_more).isEnabled());
    }

    @Test
    public void colourCodeDecodesBandsAndHandsANonStandardValueToTheEncoder() {
        CalcScreen screen = CalcScreen.open(2, 3);
        assertTrue(screen.fragment() instanceof ResistorDecodeFragment);
        // three bands: blue, gray, red = 68 * 100 ohm, an E6 value
        band(screen, R.id.imageColor2, 5);
        band(screen, R.id.imageColor3, 8);
        band(screen, R.id.imageColor4, 2);
        // With no tolerance band in three-band mode, the result shows ±20 %.
        assertEquals("6.8 kΩ ± 20 %", screen.text(R.id.textResult));
        // 6.8 kΩ is an E6 value, so the standard view shows and the button to the encoder stays
        // hidden.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.view_standard).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.st_button).getVisibility());
        // green, black, red = 5 kohm is not in E6: the button opens the encoder with it
        band(screen, R.id.imageColor2, 4);
        band(screen, R.id.imageColor3, 0);
        assertEquals("5 kΩ ± 20 %", screen.text(R.id.textResult));
        // The button shows now because 5 kΩ is not in E6; CalcScreen.open(next) builds the encoder
        // from the intent the click started.
        screen.click(R.id.st_button);
        Intent next = shadowOf(screen.activity).getNextStartedActivity();
        CalcScreen encode = CalcScreen.open(next);
        assertTrue(encode.fragment() instanceof ResistorEncodeFragment);
        // The value arrives as "5", with the kΩ unit held apart from the number.
        assertEquals("5", encode.text(R.id.etResValue));
        // nearest E6 value 4.7 kohm: yellow, violet, red
        assertEquals("Result:  4.7 kΩ ±20%", encode.text(R.id.res_standard));
        assertEquals(R.drawable.band_yellow, image(encode, R.id.res_band2));
        assertEquals(R.drawable.band_violet, image(encode, R.id.res_band3));
        assertEquals(R.drawable.band_red, image(encode, R.id.res_band4));
    }

    @Test
    public void sixBandCodeHandsToleranceAndTemperatureCoefficientToTheEncoder() {
        // radio6 switches to six bands: three digits, multiplier, tolerance and temperature
        // coefficient.
        CalcScreen screen = CalcScreen.open(2, 3).click(R.id.radio6);
        // brown, black, orange, brown (x10), brown (1 %), brown (100 ppm/K) = 1030 ohm, not in E96
        band(screen, R.id.imageColor1, 0);
        band(screen, R.id.imageColor2, 0);
        band(screen, R.id.imageColor3, 3);
        band(screen, R.id.imageColor4, 1);
        band(screen, R.id.imageColor5, 0);
        band(screen, R.id.imageColor6, 1);
        assertEquals("1.03 kΩ ± 1 % 100 ppm/K", screen.text(R.id.textResult));
        screen.click(R.id.st_button);
        CalcScreen encode = CalcScreen.open(shadowOf(screen.activity).getNextStartedActivity());
        // nearest E96 value 1.02 kohm: brown, black, red, brown; brown 1 % and brown 100 ppm/K
        assertEquals("Result:  1.02 kΩ ±1% 100 ppm/K", encode.text(R.id.res_standard));
        // The red third digit makes 102, which with the brown ×10 gives 1020 Ω.
        assertEquals(R.drawable.band_red, image(encode, R.id.res_band3));
        assertEquals(R.drawable.band_brown, image(encode, R.id.res_band5));
        assertEquals(R.drawable.band_brown6, image(encode, R.id.res_band6));
    }

    @Test
    public void colourCodeFromResistanceGivesBandsForTheTolerance() {
        CalcScreen screen = CalcScreen.open(2, 4);
        assertTrue(screen.fragment() instanceof ResistorEncodeFragment);
        // 4.7 kohm at 5 %: yellow, violet, red and a gold tolerance band
        screen.touch(R.id.etResValue).type(R.id.etResValue, "4.7").select(R.id.spinOmValue, 1)
                .select(R.id.spinTolerance, 2).click(R.id.btCalc);
        assertEquals("Result:  4.7 kΩ ±5%", screen.text(R.id.res_standard));
        assertEquals(R.drawable.band_red, image(screen, R.id.res_band4));
        assertEquals(R.drawable.band_gold, image(screen, R.id.res_band5));
        // 4.7 kohm at 1 % is 4.75 kohm in E96: yellow, violet, green, brown, brown, and 100 ppm/K brown
        screen.select(R.id.spinTolerance, 4).select(R.id.spinTks, 2).click(R.id.btCalc);
        assertEquals("Result:  4.75 kΩ ±1% 100 ppm/K", screen.text(R.id.res_standard));
        assertEquals(R.drawable.band_yellow1, image(screen, R.id.res_band1));
        assertEquals(R.drawable.band_green, image(screen, R.id.res_band3));
        assertEquals(R.drawable.band_brown, image(screen, R.id.res_band4));
        assertEquals(R.drawable.band_brown, image(screen, R.id.res_band5));
        assertEquals(R.drawable.band_brown6, image(screen, R.id.res_band6));
    }

    @Test
    public void wheatstoneBridgeGivesUnknownResistorAndOutputVoltage() {
        CalcScreen screen = CalcScreen.open(2, 5);
        assertTrue(screen.fragment() instanceof BridgeCalcFragment);
        // The default find mode solves the unknown arm Rx.
        screen.touch(R.id.etbridge_R1).type(R.id.etbridge_R1, "100").type(R.id.etbridge_R2, "200")
                .type(R.id.etbridge_R3, "50");
        // Rx = R1 * R3 / R2 = 100 * 50 / 200
        assertEquals("25 Ω", screen.text(R.id.bridge_result));
        // Mode 1 gives the bridge output voltage. R1 keeps 100 from the first case, so the first
        // arm is R1 + R2 = 200 and the second is R3 + R4 = 400.
        screen.select(R.id.spbridge_find, 1).type(R.id.etbridge_Vin, "10").type(R.id.etbridge_R2, "100")
                .type(R.id.etbridge_R3, "100").type(R.id.etbridge_R4, "300");
        // Vb = 10 / 200 * 100 - 10 / 400 * 300 = 5 - 7.5
        assertEquals("-2.5 V", screen.text(R.id.bridge_result));
    }

    @Test
    public void smdCodeIsDecodedFromTheKeypad() {
        CalcScreen screen = CalcScreen.open(2, 6);
        assertTrue(screen.fragment() instanceof SmdCodeFragment);
        // letter as decimal point: 4K7 = 4.7 kohm; the letter keys other than K, M and R are off
        screen.touch(R.id.et_smd_code).click(R.id.button_4).click(R.id.button_K).click(R.id.button_7);
        assertEquals("4K7", screen.text(R.id.et_smd_code));
        assertEquals("4.7 kΩ", screen.text(R.id.smd_res));
        // Letter keys that this method does not use are disabled, as the B key shows.
        assertFalse(screen.activity.findViewById(R.id.button_B).isEnabled());
        // three digits: 472 = 47 * 10^2; choosing the method clears the code
        screen.select(R.id.spin_smd_markname, 2);
        assertEquals("", screen.text(R.id.et_smd_code));
        screen.click(R.id.button_4).click(R.id.button_7).click(R.id.button_2);
        assertEquals("4.7 kΩ", screen.text(R.id.smd_res));
        // EIA-96: 01C = 100 * 10^2; a code above 96 is refused
        screen.select(R.id.spin_smd_markname, 4).click(R.id.button_0).click(R.id.button_1).click(R.id.button_C);
        assertEquals("10 kΩ", screen.text(R.id.smd_res));
        // Three deletes empty the three-character code. 97 is beyond the 96 steps, so the result
        // clears and the smd_eia_err toast shows.
        screen.click(R.id.button_del).click(R.id.button_del).click(R.id.button_del)
                .click(R.id.button_9).click(R.id.button_7).click(R.id.button_A);
        assertEquals("", screen.text(R.id.smd_res));
        assertEquals(screen.activity.getString(R.string.smd_eia_err), ShadowToast.getTextOfLatestToast());
        // letter and multiplier: J1 = 2.2 * 10^1 (the key named I is labelled J)
        screen.select(R.id.spin_smd_markname, 1).click(R.id.button_I).click(R.id.button_1);
        assertEquals("J1", screen.text(R.id.et_smd_code));
        assertEquals("22 Ω", screen.text(R.id.smd_res));
    }

    @Test
    public void resistanceGivesSmdCodes() {
        CalcScreen screen = CalcScreen.open(2, 7);
        assertTrue(screen.fragment() instanceof SmdCalcFragment);
        // Unit position 1 is kΩ. One entry fills every coding at once, with no button.
        screen.touch(R.id.et_code_smd).type(R.id.et_code_smd, "4.7").select(R.id.smd_ed_res, 1);
        assertEquals("4.7 kΩ", screen.text(R.id.smd_stresBS));
        assertEquals("4K7", screen.text(R.id.smd_resBS));
        assertEquals("S3", screen.text(R.id.smd_res2));
        assertEquals("472", screen.text(R.id.smd_res3));
        // The four-digit code is three significant digits and a power of ten: 470 × 10^1.
        assertEquals("4701", screen.text(R.id.smd_res4));
        // EIA-96 takes the nearest E96 value 4.75 kohm, step 66
        assertEquals("4.75 kΩ", screen.text(R.id.smd_stresEIA));
        assertEquals("66B", screen.text(R.id.smd_resEIA));
        // 10.5 ohm keeps both digits before R; 3.3 is the letter N
        screen.type(R.id.et_code_smd, "10.5").select(R.id.smd_ed_res, 0);
        assertEquals("10R5", screen.text(R.id.smd_resBS));
        screen.type(R.id.et_code_smd, "3.3");
        // The digit after the letter is the power of ten: 4.7 kΩ gave S3 as 4.7 × 10^3, and 3.3 Ω
        // gives N0.
        assertEquals("N0", screen.text(R.id.smd_res2));
    }

    @Test
    public void nearestStandardValuesWithError() {
        CalcScreen screen = CalcScreen.open(2, 8);
        assertTrue(screen.fragment() instanceof ResistorStandardFragment);
        // The error is (standard − value) / value in percent. For 4.7 against 5 this is −0.3 / 5 =
        // −6 %, and for 4.99 it is −0.01 / 5 = −0.2 %.
        screen.touch(R.id.et_value_res).type(R.id.et_value_res, "5").select(R.id.res_ed_res, 1);
        // 5 kohm: E6 4.7 (-6 %), E24 5.1 (+2 %), E48 5.11 (+2.2 %), E96 4.99 (-0.2 %)
        assertEquals("4.7 kΩ", screen.text(R.id.resE6));
        assertEquals("-6 %", screen.text(R.id.err_resE6));
        assertEquals("5.1 kΩ", screen.text(R.id.resE24));
        assertEquals("2 %", screen.text(R.id.err_resE24));
        assertEquals("5.11 kΩ", screen.text(R.id.resE48));
        assertEquals("2.2 %", screen.text(R.id.err_resE48));
        assertEquals("4.99 kΩ", screen.text(R.id.resE96));
        assertEquals("-0.2 %", screen.text(R.id.err_resE96));
    }
}
