/*
 * Drives each converter screen of category 10 through CalcScreen: every test opens a fresh screen
 * by category and calculation index, checks the fragment class, feeds input with enter, type,
 * touch, click or select, and reads the other fields back as strings. Expected strings therefore
 * pin both the arithmetic and the rounding each screen applies, such as five decimals for kcmil or
 * three for feet. The error tests check that refused input leaves the last accepted value in place
 * and that the toast text equals a string resource. The AWG converter test changes how CalcScreen
 * spinners report selections and must put the default back before it returns.
 */
package buba.electric.mobileelectrician.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class ConvertJobTest {

    /**
     * Spinner choices are not read through CalcScreen.text, so this reads the selected item's
     * string straight from the view; a view that is not a Spinner fails the cast, and a spinner
     * with no selection returns null and fails on toString.
     */
    private static String selected(CalcScreen screen, int id) {
        return ((Spinner) screen.activity.findViewById(id)).getSelectedItem().toString();
    }

    @Test
    public void wireSizeFromSectionGivesDiameterKcmilInchAndNearestAwg() {
        // Calculation 0 of category 10 must be the wire size converter, which the next assertion
        // requires before any input is typed.
        CalcScreen screen = CalcScreen.open(10, 0);
        assertTrue(screen.fragment() instanceof WireSizeConverterFragment);
        // Typing the section alone fills the diameter, kcmil and inch fields and moves the AWG
        // spinner, so one entry checks all four outputs.
        screen.enter(R.id.et_converter_section, "53.5");
        // D = sqrt(4 S / π) = 8.25338 mm; kcmil = S / 0.506707479; inch = D / 25.4
        assertEquals("8.25338", screen.text(R.id.et_converter_diameter));
        // 53.5 / 0.506707479 = 105.58357, shown to four decimals.
        assertEquals("105.5836", screen.text(R.id.et_converter_kcmil));
        // 8.25338 / 25.4 = 0.324936, shown to five decimals.
        assertEquals("0.32494", screen.text(R.id.et_converter_inches));
        // 53.5 mm² is the AWG 1/0 row, the same row the AWG converter test reaches by picking 53.5
        // mm².
        assertEquals("AWG 1/0", selected(screen, R.id.sp_converter_avg));
    }

    @Test
    public void powerFromWattsAndCosGivesApparentAndReactivePower() {
        CalcScreen screen = CalcScreen.open(10, 1);
        assertTrue(screen.fragment() instanceof ConvertPowerFragment);
        // The cos is entered before the watts, so the watts entry is the step that produces all
        // results below.
        screen.enter(R.id.et_power_cos, "0.8");
        screen.enter(R.id.et_power_a, "1000");
        // VA = 1000 / 0.8 = 1250; VAR = sqrt(1250² - 1000²) = 750
        assertEquals("1250", screen.text(R.id.et_power_p));
        // The field keeps 1250 while the result line scales it to kVA.
        assertEquals("1.25 kVA", screen.text(R.id.power_res_va));
        assertEquals("1000 W", screen.text(R.id.power_res_p));
        assertEquals("750 VAR", screen.text(R.id.power_res_var));
    }

    @Test
    public void cosSinTanFromCos() {
        CalcScreen screen = CalcScreen.open(10, 2);
        assertTrue(screen.fragment() instanceof SinCosConverterFragment);
        // Only the cos is entered; sin and tangent are both derived from it.
        screen.enter(R.id.et_convert_cos, "0.6");
        // sin = sqrt(1 - 0.36) = 0.8; tan = 0.8 / 0.6
        assertEquals("0.8", screen.text(R.id.et_convert_sin));
        // 0.8 / 0.6 = 1.333333, cut to five decimals.
        assertEquals("1.33333", screen.text(R.id.et_convert_tang));
    }

    @Test
    public void awgPickGivesSectionAndDiameters() {
        // The four spinners move each other; a real Spinner reports only a changed position, which
        // ends the chain. Robolectric's default shadow reports every setSelection, so it never ends.
        CalcScreen.realSpinnerSelection();
        try {
            CalcScreen screen = CalcScreen.open(10, 3);
            assertTrue(screen.fragment() instanceof AwgConverterFragment);
            // Position 29 of the AWG column is AWG 10, as the results below show.
            screen.select(R.id.convert_avg, 29);
            // With device-like reporting the selection is delivered on a later main-looper pass,
            // so the looper is run before any result is read.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // AWG 10: 2.588 mm, 2.588² π / 4 = 5.26 mm², 2.588 / 25.4 = 0.1019 in
            assertEquals("AWG 10", screen.text(R.id.conv_res_avg));
            assertEquals("5.26 mm²", screen.text(R.id.conv_res_mm2));
            assertEquals("2.588 mm", screen.text(R.id.conv_res_mm));
            assertEquals("0.1019 inch", screen.text(R.id.conv_res_in));
            // a pick in another column moves the AWG column and the results with it
            screen.select(R.id.convert_mm, 19);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals("AWG 1/0", screen.text(R.id.conv_res_avg));
            assertEquals("53.5 mm²", screen.text(R.id.conv_res_mm2));
        } finally {
            // Runs even when an assertion fails, so later tests never inherit the changed spinner
            // reporting.
            CalcScreen.plainSpinnerSelection();
        }
    }

    @Test
    public void temperatureFromCelsius() {
        CalcScreen screen = CalcScreen.open(10, 4);
        assertTrue(screen.fragment() instanceof TemperatureConverterFragment);
        screen.enter(R.id.et_convert_c, "100");
        // F = 100 × 9/5 + 32; K = 100 + 273.15; Réaumur = 100 × 0.8
        assertEquals("212", screen.text(R.id.et_convert_f));
        // 100 + 273.15 = 373.15, with no rounding needed.
        assertEquals("373.15", screen.text(R.id.et_convert_k));
        assertEquals("80", screen.text(R.id.et_convert_r));
    }

    @Test
    public void lengthFromMetres() {
        CalcScreen screen = CalcScreen.open(10, 5);
        assertTrue(screen.fragment() instanceof LengthConverterFragment);
        screen.enter(R.id.et_convert_meter, "2");
        // 2 m × 3.28084 ft, × 39.37 in, × 1.09361 yd
        assertEquals("6.562", screen.text(R.id.et_convert_foot));
        assertEquals("78.74", screen.text(R.id.et_convert_inch));
        // 2 × 1.09361 = 2.18722, shown as 2.187.
        assertEquals("2.187", screen.text(R.id.et_convert_yard));
    }

    @Test
    public void pressureFromBar() {
        CalcScreen screen = CalcScreen.open(10, 6);
        assertTrue(screen.fragment() instanceof PressureConverterFragment);
        screen.enter(R.id.et_convert_bar, "2");
        // 2 bar × 100000 Pa, × 14.5 psi, × 2089 psf
        assertEquals("200000", screen.text(R.id.et_convert_pa));
        // 2 × 14.5 = 29 and 2 × 2089 = 4178; whole results show without decimals.
        assertEquals("29", screen.text(R.id.et_convert_psi));
        assertEquals("4178", screen.text(R.id.et_convert_psf));
    }

    @Test
    public void flowFromCubicMetresPerHour() {
        CalcScreen screen = CalcScreen.open(10, 7);
        assertTrue(screen.fragment() instanceof ConvertFlowFragment);
        screen.enter(R.id.et_convert_minhour, "10");
        // 10 m³/h × 4.403 gpm, × 16.667 l/min, × 0.588 CFM
        assertEquals("44.03", screen.text(R.id.et_convert_minmin));
        // 10 × 16.667 = 166.67 and 10 × 0.588 = 5.88.
        assertEquals("166.67", screen.text(R.id.et_convert_lins));
        assertEquals("5.88", screen.text(R.id.et_convert_cfm));
    }

    @Test
    public void volumeFromCubicMetres() {
        CalcScreen screen = CalcScreen.open(10, 8);
        assertTrue(screen.fragment() instanceof VolumeConverterFragment);
        screen.enter(R.id.et_convert_m3, "0.5");
        // 0.5 m³ × 1000 l, × 35.3 ft³, × 61024 in³, × 264.172 US gal, × 219.969 UK gal
        assertEquals("500", screen.text(R.id.et_convert_liter));
        // 0.5 × 35.3 = 17.65 and 0.5 × 61024 = 30512.
        assertEquals("17.65", screen.text(R.id.et_convert_ft));
        assertEquals("30512", screen.text(R.id.et_convert_in));
        // Seven decimals are shown for gallons, so the US gallon factor is carried further than
        // the 264.172 above: 0.5 × 264.1720524 = 132.0860262.
        assertEquals("132.0860262", screen.text(R.id.et_convert_gUs));
        assertEquals("109.9846242", screen.text(R.id.et_convert_gUk));
    }

    @Test
    public void sineWaveFromRms() {
        CalcScreen screen = CalcScreen.open(10, 9);
        assertTrue(screen.fragment() instanceof RmsConvertFragment);
        screen.enter(R.id.et_convert_rms, "230");
        // peak = 230 √2; peak-to-peak = 2 peak; average = 2 peak / π
        assertEquals("325.269", screen.text(R.id.et_convert_peak));
        assertEquals("650.538", screen.text(R.id.et_convert_peak_peak));
        assertEquals("207.073", screen.text(R.id.et_convert_average));
    }

    @Test
    public void energyFromKilowattHours() {
        CalcScreen screen = CalcScreen.open(10, 10);
        assertTrue(screen.fragment() instanceof EnergyConverterFragment);
        screen.enter(R.id.et_convert_enkw, "2");
        // 2 kWh × 3.6 MJ, × 3412.14 BTU, × 0.859845 Mcal
        assertEquals("7.2", screen.text(R.id.et_convert_enjoule));
        assertEquals("6824.28231", screen.text(R.id.et_convert_enbtu));
        // 2 × 0.859845 = 1.71969.
        assertEquals("1.71969", screen.text(R.id.et_convert_encalories));
    }

    @Test
    public void unitPrefixesOfFiveMillivolts() {
        CalcScreen screen = CalcScreen.open(10, 11);
        assertTrue(screen.fragment() instanceof UnitFragment);
        screen.enter(R.id.editUnit, "5");
        // These two spinner positions make the entered 5 read as millivolts, which the results
        // below bear out.
        screen.select(R.id.spinnerUnit, 3).select(R.id.spinnerName, 1);
        // 5 mV = 0.005 V = 5000 µV = 0.000005 kV
        assertEquals("0.005 V", screen.text(R.id.resnone));
        // Prefixed results put two spaces before the unit while the plain volt line has one; the
        // expected strings keep that spacing.
        assertEquals("5000  µV", screen.text(R.id.resmicro));
        assertEquals("0.000005  kV", screen.text(R.id.reskilo));
    }

    @Test
    public void weightFromKilograms() {
        CalcScreen screen = CalcScreen.open(10, 12);
        assertTrue(screen.fragment() instanceof WeightConverterFragment);
        screen.enter(R.id.et_wconvert_kg, "2");
        // 2 kg × 2.20462 lb, × 35.274 oz, × 5000 ct
        assertEquals("4.4092", screen.text(R.id.et_wconvert_lb));
        assertEquals("70.5479", screen.text(R.id.et_wconvert_oz));
        assertEquals("10000", screen.text(R.id.et_wconvert_ct));
    }

    @Test
    public void timeFromHoursWithDuration() {
        CalcScreen screen = CalcScreen.open(10, 13);
        assertTrue(screen.fragment() instanceof TimeConverterFragment);
        screen.enter(R.id.et_convert_hour, "2");
        // 2 h = 120 min = 7200 s = 2/24 day
        assertEquals("120", screen.text(R.id.et_convert_minut));
        assertEquals("7200", screen.text(R.id.et_convert_second));
        // 2 / 24 = 0.083333, cut to four decimals.
        assertEquals("0.0833", screen.text(R.id.et_convert_day));
        // The duration line leaves out zero parts, so 2 h with no minutes or seconds reads just
        // 2h.
        assertEquals("2h", screen.text(R.id.txt_time));
    }

    @Test
    public void powerUnitsFromKilowatts() {
        CalcScreen screen = CalcScreen.open(10, 14);
        assertTrue(screen.fragment() instanceof PowerConverterFragment);
        screen.enter(R.id.et_convert_kW, "1.5");
        // 1.5 kW × 1.340483 el. HP, × 1.359622 metric HP, × 3412.141 BTU/h
        assertEquals("2.01072", screen.text(R.id.et_convert_elHp));
        assertEquals("2.03943", screen.text(R.id.et_convert_meHp));
        assertEquals("5118.21193", screen.text(R.id.et_convert_Btu));
    }

    @Test
    public void wireSizeAwgPickWritesTheTableRow() {
        CalcScreen screen = CalcScreen.open(10, 0);
        screen.enter(R.id.et_converter_section, "1");
        // Position 28 of this spinner is the AWG 8 row; the section typed before it is overwritten
        // by the row.
        screen.touch(R.id.sp_converter_avg).select(R.id.sp_converter_avg, 28);
        // AWG 8 row: 8.37 mm², 3.264 mm, 0.1285 in; kcmil = 3.264² × π / 4 / 0.506707479
        assertEquals("8.37", screen.text(R.id.et_converter_section));
        assertEquals("3.264", screen.text(R.id.et_converter_diameter));
        assertEquals("0.1285", screen.text(R.id.et_converter_inches));
        // kcmil is derived from the 3.264 mm diameter, not the rounded 8.37 mm²: 3.264² × π / 4 =
        // 8.36737 mm², / 0.506707479 = 16.51326.
        assertEquals("16.51326", screen.text(R.id.et_converter_kcmil));
        assertEquals("AWG 8", selected(screen, R.id.sp_converter_avg));
        // After a pick from the spinner the text_avg view is hidden.
        assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.text_avg).getVisibility());
    }

    @Test
    public void powerCompensationAndItsCosCheck() {
        CalcScreen screen = CalcScreen.open(10, 1);
        // The target-cos input and the compensation result only take part after this click.
        screen.click(R.id.power_t_cos);
        screen.enter(R.id.et_power_cos, "0.8");
        screen.enter(R.id.et_power_a, "1000");
        screen.enter(R.id.et_power_tcos, "0.95");
        // Qc = (tan φ1 - tan φ2) P = (0.6 / 0.8 - √(1 - 0.95²) / 0.95) × 1000
        assertEquals("421.32 VAR", screen.text(R.id.power_res_krm));
        // a present cos above the target is refused and the last one kept
        screen.enter(R.id.et_power_cos, "0.97");
        // 0.97 is above the 0.95 target, so the field goes back to 0.8.
        assertEquals("0.8", screen.text(R.id.et_power_cos));
        assertEquals(screen.activity.getString(R.string.power_toast_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cosAboveOneIsRefusedAndSinOneLeavesNoTangent() {
        CalcScreen screen = CalcScreen.open(10, 2);
        screen.enter(R.id.et_convert_cos, "0.6");
        // A cos of 1.5 is out of range, so 0.6 stays and the error toast is shown.
        screen.enter(R.id.et_convert_cos, "1.5");
        assertEquals("0.6", screen.text(R.id.et_convert_cos));
        assertEquals(screen.activity.getString(R.string.cos_error), ShadowToast.getTextOfLatestToast());
        // sin = 1 gives cos = √(1 − 1) = 0, and the tangent is left blank rather than divided by
        // zero.
        screen.enter(R.id.et_convert_sin, "1");
        assertEquals("0", screen.text(R.id.et_convert_cos));
        assertEquals("", screen.text(R.id.et_convert_tang));
    }

    @Test
    public void temperatureMinusKeyAndAbsoluteZero() {
        CalcScreen screen = CalcScreen.open(10, 4);
        // on this screen the keypad's space key types the minus sign
        screen.touch(R.id.et_convert_c).click(R.id.button_space)
                .click(R.id.button_3).click(R.id.button_0).click(R.id.button_0);
        // -300 °C is below 0 K, so every field is set to absolute zero
        assertEquals("-273.15", screen.text(R.id.et_convert_c));
        // At absolute zero F = −273.15 × 1.8 + 32 = −459.67 and Réaumur = −273.15 × 0.8 = −218.52.
        assertEquals("0", screen.text(R.id.et_convert_k));
        assertEquals("-459.67", screen.text(R.id.et_convert_f));
        assertEquals("-218.52", screen.text(R.id.et_convert_r));
        assertEquals(screen.activity.getString(R.string.tform_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unitZeroClearsTheResults() {
        CalcScreen screen = CalcScreen.open(10, 11);
        // Zero clears every prefix result instead of printing zeros.
        screen.enter(R.id.editUnit, "0");
        assertEquals("", screen.text(R.id.resnone));
        assertEquals("", screen.text(R.id.resgiga));
    }

    @Test
    public void secondsShowAsDuration() {
        CalcScreen screen = CalcScreen.open(10, 13);
        screen.enter(R.id.et_convert_second, "3661.5");
        // 3661.5 s splits as 3600 s + 60 s + 1 s + 0.5 s, giving hours, minutes, seconds and
        // milliseconds.
        assertEquals("1h 1m 1s 500ms", screen.text(R.id.txt_time));
        // a week is 604800 s
        screen.type(R.id.et_convert_second, "604800");
        // 604800 / 604800 = exactly one week.
        assertEquals("1", screen.text(R.id.et_convert_week));
    }
}
