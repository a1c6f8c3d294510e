/*
 * Opens each of the 13 calculators of category 8 (indices 0 to 12, matching that category's count
 * in `CategoryLoaderTest`) through `CalcScreen`. Each test fills the fields and compares the shown
 * result and the report text with hand-worked values. The first group of tests covers default
 * units. The later tests switch unit or mode spinners and check the error states for zero input
 * and for power factors or efficiencies above one. Spinner-linked tests switch `CalcScreen` to
 * real selection behaviour and restore it in `finally`, so that one failed assertion cannot leave
 * the mode set for other tests.
 */
package buba.electric.mobileelectrician.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class MotorJobTest {

    @Test
    public void motorCurrentFromPowerVoltageCosAndEfficiency() {
        CalcScreen screen = CalcScreen.open(8, 0).touch(R.id.et_amotor_kw);
        // Confirms that calculator index 0 of category 8 maps to this fragment before its fields
        // are used.
        assertTrue(screen.fragment() instanceof MotorAmpsFragment);
        screen.type(R.id.et_amotor_kw, "10").type(R.id.et_amotor_volts, "400")
                .type(R.id.et_amotor_cos, "0.85").type(R.id.et_amotor_kpd, "0.9");
        // 10000 / (√3 * 400 * 0.85 * 0.9)
        assertEquals("18.87 A", screen.text(R.id.tv_motoramps_res));
        // The report carries the same rounded value as the result field.
        assertTrue(screen.report().contains("18.87 A"));
    }

    @Test
    public void motorPowerFromCurrent() {
        CalcScreen screen = CalcScreen.open(8, 1).touch(R.id.et_pmotor_amps);
        assertTrue(screen.fragment() instanceof MotorPowerFragment);
        screen.type(R.id.et_pmotor_amps, "10").type(R.id.et_pmotor_volts, "400")
                .type(R.id.et_pmotor_cos, "0.85").type(R.id.et_pmotor_kpd, "0.9");
        // √3 * 400 * 10 * 0.85 * 0.9 = 5299.8 W = 7.1 hp of 746 W
        assertEquals("5.3 kW", screen.text(R.id.tv_motorpower_res));
        // 5.2998 kW rounds to 5.3, and 5299.8 / 746 = 7.104 hp shows as 7.1.
        assertEquals("7.1 HP", screen.text(R.id.tv_motorhp_res));
        assertTrue(screen.report().contains("5.3 kW"));
    }

    @Test
    public void motorApparentPower() {
        CalcScreen screen = CalcScreen.open(8, 2).touch(R.id.et_kvamotor_kw);
        assertTrue(screen.fragment() instanceof MotorKvaFragment);
        // 0.85 × 0.9 = 0.765, and 10 / 0.765 = 13.07.
        screen.type(R.id.et_kvamotor_kw, "10").type(R.id.et_kvamotor_cos, "0.85").type(R.id.et_kvamotor_kpd, "0.9");
        // 10 / (0.85 * 0.9)
        assertEquals("13.07 KVA", screen.text(R.id.tv_motorkva_res));
        assertTrue(screen.report().contains("13.07 KVA"));
        // 87.5 % taken as a fraction stays 0.875: 10 / (0.85 * 0.875)
        CalcScreen.realSpinnerSelection();
        try {
            // Switching the efficiency spinner to index 1 before typing means 87.5 is read as a
            // percent; switching back to index 0 rewrites the field.
            screen.select(R.id.sp_kpd, 1).type(R.id.et_kvamotor_kpd, "87.5").select(R.id.sp_kpd, 0);
        } finally {
            // Runs even if a step above throws, so later tests start in plain selection mode.
            CalcScreen.plainSpinnerSelection();
        }
        // The field text itself becomes 0.875, not only the value used in the calculation.
        assertEquals("0.875", screen.text(R.id.et_kvamotor_kpd));
        // 0.85 × 0.875 = 0.74375, and 10 / 0.74375 = 13.45.
        assertEquals("13.45 KVA", screen.text(R.id.tv_motorkva_res));
    }

    @Test
    public void motorPowerFactor() {
        CalcScreen screen = CalcScreen.open(8, 3).touch(R.id.et_cosmotor_kw);
        assertTrue(screen.fragment() instanceof MotorCosFragment);
        screen.type(R.id.et_cosmotor_kw, "10").type(R.id.et_cosmotor_i, "20").type(R.id.et_cosmotor_u, "400");
        // 10000 / (√3 * 400 * 20)
        assertEquals("0.72", screen.text(R.id.tv_motorcos_res));
        // √3 × 400 × 20 = 13856, and 10000 / 13856 = 0.7217, which rounds to 0.72.
        assertTrue(screen.report().contains("0.72"));
    }

    @Test
    public void motorEfficiency() {
        CalcScreen screen = CalcScreen.open(8, 4).touch(R.id.et_motor_mech);
        assertTrue(screen.fragment() instanceof MotorEfficiencyFragment);
        screen.type(R.id.et_motor_mech, "9").type(R.id.et_motor_inp, "10");
        // 9 / 10 = 0.9, shown both as a fraction and as a percent.
        assertEquals("0.9 | 90 %", screen.text(R.id.tv_motoreff_res));
        assertTrue(screen.report().contains("0.9 | 90 %"));
    }

    @Test
    public void motorSlip() {
        // On a device a spinner reports only a changed selection, after layout; the pole and speed
        // spinners select each other and rely on that.
        CalcScreen.realSpinnerSelection();
        try {
            CalcScreen screen = CalcScreen.open(8, 5).touch(R.id.et_sleep_ob);
            assertTrue(screen.fragment() instanceof MotorSleepFragment);
            // Index 1 of the synchronous speed spinner is 1500 rpm here, the base used in the
            // formula below.
            screen.select(R.id.sp_sleep_synob, 1).type(R.id.et_sleep_ob, "1440");
            // (1500 - 1440) * 100 / 1500
            assertEquals("4 %", screen.text(R.id.tv_sleep_res));
            assertTrue(screen.report().contains("4 %"));
        } finally {
            CalcScreen.plainSpinnerSelection();
        }
    }

    @Test
    public void motorTorque() {
        CalcScreen screen = CalcScreen.open(8, 6).touch(R.id.et_torquemotor_kw);
        assertTrue(screen.fragment() instanceof MotorTorqueFragment);
        screen.type(R.id.et_torquemotor_kw, "7.5").type(R.id.et_torquemotor_ob, "1450");
        // 7.5 * 9549.3 / 1450
        assertEquals("49.39 N·m", screen.text(R.id.tv_motor_torque_res));
        assertTrue(screen.report().contains("49.39 N·m"));
    }

    @Test
    public void powerFactorCorrection() {
        CalcScreen screen = CalcScreen.open(8, 7).touch(R.id.et_motorcos_kw);
        assertTrue(screen.fragment() instanceof MotorCosFragment2);
        screen.type(R.id.et_motorcos_kw, "10").type(R.id.et_cosmotor_volts, "400")
                .type(R.id.et_cosmotor_cos, "0.8").type(R.id.et_motorcos_newcos, "0.95");
        // Q = 10 * (tan φ1 0.75 - tan φ2 0.3287) = 4.213 kvar; C = Q * 1e9 / (2π * 50 * 400²) = 83.82 µF
        assertEquals("4.21 kVAR", screen.text(R.id.tv_motor_cos_resv));
        // The total 83.82 µF is split across three capacitors: 83.82 / 3 = 27.94.
        assertEquals("3 × 27.94 µF", screen.text(R.id.tv_motorcosc_res));
        // The report rounds the capacitor to one decimal while the screen shows two.
        assertTrue(screen.report().contains("3 × 27.9 µF"));
    }

    @Test
    public void pumpMotorPower() {
        CalcScreen screen = CalcScreen.open(8, 8).touch(R.id.et_pump_work);
        assertTrue(screen.fragment() instanceof MotorPumpFragment);
        screen.type(R.id.et_pump_work, "36").type(R.id.et_pump_l, "20").type(R.id.et_pump_h, "1000")
                .type(R.id.et_pump_kpd, "0.8");
        // 1000 kg/m³ * 9.81 * 36 / 3600 m³/s * 20 m / 0.8 = 2.4525 kW, with the reserve 1.2 below 7.5 kW
        assertEquals("2.94kW", screen.text(R.id.tv_pump_res));
        // The horsepower comes from the reserved 2.943 kW: 2943 / 746 = 3.945, shown as 3.95.
        assertEquals("3.95 HP", screen.text(R.id.tv_pump_resh));
        assertTrue(screen.report().contains("3.95 HP"));
    }

    @Test
    public void compressorMotorPower() {
        CalcScreen screen = CalcScreen.open(8, 9).touch(R.id.et_air_work);
        assertTrue(screen.fragment() instanceof MotorAirFragment);
        screen.type(R.id.et_air_work, "1000").type(R.id.et_air_kpd, "0.8").type(R.id.et_air_kpd1, "0.95")
                .type(R.id.et_air_kf, "1.1");
        // 2 atm: 1.1 * 71600 J/m³ * 1 m³/min / (60 * 1000 * 0.8 * 0.95)
        assertEquals("1.73 kW", screen.text(R.id.tv_air_res));
        assertTrue(screen.report().contains("1.73 kW"));
    }

    @Test
    public void fanMotorPower() {
        CalcScreen screen = CalcScreen.open(8, 10).touch(R.id.et_cool_work);
        assertTrue(screen.fragment() instanceof MotorCoolingFragment);
        screen.type(R.id.et_cool_work, "3600").type(R.id.et_cool_h, "1000").type(R.id.et_cool_kpd, "0.5")
                .type(R.id.et_cool_kpd1, "1").type(R.id.et_cool_kf, "1.1");
        // 1.1 * 3600 * 1000 / (3600 * 0.5 * 1 * 1000)
        assertEquals("2.2 kW", screen.text(R.id.tv_cool_res));
        assertTrue(screen.report().contains("2.2 kW"));
    }

    @Test
    public void voltageUnbalance() {
        CalcScreen screen = CalcScreen.open(8, 11).touch(R.id.et_unbal_u1);
        assertTrue(screen.fragment() instanceof UnbalVoltageFragment);
        screen.type(R.id.et_unbal_u1, "400").type(R.id.et_unbal_u2, "390").type(R.id.et_unbal_u3, "410");
        // The average is 400 V and the largest deviation is 10 V (410 and 390), so 10 / 400 = 2.5
        // %.
        assertEquals("2.5 %", screen.text(R.id.tv_unbal_res));
        assertTrue(screen.report().contains("2.5 %"));
    }

    @Test
    public void currentUnbalance() {
        CalcScreen screen = CalcScreen.open(8, 12).touch(R.id.et_unbal_i1);
        assertTrue(screen.fragment() instanceof UnbalCurrentFragment);
        screen.type(R.id.et_unbal_i1, "10").type(R.id.et_unbal_i2, "9").type(R.id.et_unbal_i3, "12");
        // average 10.33 A, largest deviation 1.67 A
        assertEquals("16.13 %", screen.text(R.id.tv_unbal_res));
        assertTrue(screen.report().contains("16.13 %"));
    }

    @Test
    public void motorCurrentSinglePhaseInHorsepowerWithPercentEfficiencyAndZeroVoltage() {
        CalcScreen screen = CalcScreen.open(8, 0).touch(R.id.et_amotor_kw);
        // Single phase, horsepower and percent efficiency are all chosen before any typing, so the
        // 85 is read as 0.85.
        screen.select(R.id.motorasort_of_current, 1).select(R.id.motora_ed, 1).select(R.id.sp_kpd, 1)
                .type(R.id.et_amotor_kw, "2").type(R.id.et_amotor_volts, "230")
                .type(R.id.et_amotor_cos, "0.8").type(R.id.et_amotor_kpd, "85");
        // 2 * 746 / (230 * 0.8 * 0.85)
        assertEquals("9.54 A", screen.text(R.id.tv_motoramps_res));
        // With zero voltage the result field is cleared and the error bar is shown, instead of
        // dividing by zero.
        screen.type(R.id.et_amotor_volts, "0");
        assertEquals("", screen.text(R.id.tv_motoramps_res));
        assertTrue(screen.shown(R.id.errBar));
    }

    @Test
    public void powerFactorAndEfficiencyAboveOneShowTheErrorSign() {
        CalcScreen cos = CalcScreen.open(8, 3).touch(R.id.et_cosmotor_kw);
        // 20000 / (√3 × 400 × 20) = 1.44, above one, so the error sign appears and the result
        // stays empty.
        cos.type(R.id.et_cosmotor_kw, "20").type(R.id.et_cosmotor_i, "20").type(R.id.et_cosmotor_u, "400");
        assertTrue(cos.shown(R.id.motorcos_err));
        assertEquals("", cos.text(R.id.tv_motorcos_res));

        CalcScreen eff = CalcScreen.open(8, 4).touch(R.id.et_motor_mech);
        // mechanical power in hp: 10 * 0.746 / 8
        eff.select(R.id.motormech_ed, 1).type(R.id.et_motor_mech, "10").type(R.id.et_motor_inp, "8");
        // 10 × 0.746 = 7.46 kW, and 7.46 / 8 = 0.9325.
        assertEquals("0.93 | 93.25 %", eff.text(R.id.tv_motoreff_res));
        // Back in kW the ratio is 10 / 8 = 1.25. The screen recomputes on the spinner change
        // alone, with no retyping, and shows the error.
        eff.select(R.id.motormech_ed, 0);
        assertTrue(eff.shown(R.id.motoreff_err));
        assertEquals("", eff.text(R.id.tv_motoreff_res));
    }

    @Test
    public void slipAtSixtyHertzAndByPoleCount() {
        CalcScreen.realSpinnerSelection();
        try {
            CalcScreen screen = CalcScreen.open(8, 5).touch(R.id.et_sleep_ob);
            // Index 1 of the frequency spinner is 60 Hz, so index 1 of the speed spinner is now
            // 1800 rpm rather than 1500.
            screen.select(R.id.sp_sleep_hz, 1).select(R.id.sp_sleep_synob, 1).type(R.id.et_sleep_ob, "1740");
            // (1800 - 1740) * 100 / 1800
            assertEquals("3.33 %", screen.text(R.id.tv_sleep_res));
            // The check box switches the base to the pole count; 120 × 60 / 6 = 1200 rpm, and
            // (1200 − 1140) × 100 / 1200 = 5 %.
            screen.click(R.id.motor_sleep_check).select(R.id.sp_sleep_pole, 2).type(R.id.et_sleep_ob, "1140");
            // 6 poles at 60 Hz: 1200 rpm
            assertEquals("5 %", screen.text(R.id.tv_sleep_res));
        } finally {
            CalcScreen.plainSpinnerSelection();
        }
    }

    @Test
    public void torqueInPoundFeetFromHorsepower() {
        CalcScreen screen = CalcScreen.open(8, 6).touch(R.id.et_torquemotor_kw);
        screen.select(R.id.spin_torque_ed, 2).select(R.id.motortorque_ed, 1)
                .type(R.id.et_torquemotor_kw, "10").type(R.id.et_torquemotor_ob, "1750");
        // 10 * 5252 / 1750
        assertEquals("30.01 lbf·ft", screen.text(R.id.tv_motor_torque_res));
    }

    @Test
    public void individualMotorCompensationIsLimitedByTheTable() {
        CalcScreen screen = CalcScreen.open(8, 7).touch(R.id.et_motorcos_kw);
        // Type index 1 selects the individual-motor mode, whose table cap applies here.
        screen.select(R.id.motorupcos_type, 1).type(R.id.et_motorcos_kw, "30").type(R.id.et_cosmotor_volts, "400")
                .type(R.id.et_cosmotor_cos, "0.8").type(R.id.et_motorcos_newcos, "0.95");
        // 30 kW needs 12.64 kvar; a 750 rpm motor of 30 kW takes at most 12.5 kvar:
        // C = 12.5e9 / (2π * 50 * 400²) = 248.68 µF
        assertEquals("12.5 kVAR", screen.text(R.id.tv_motor_cos_resv));
        // The capacitance follows the capped 12.5 kvar, not the 12.64 needed: 248.68 / 3 = 82.89.
        assertEquals("3 × 82.89 µF", screen.text(R.id.tv_motorcosc_res));
    }

    @Test
    public void compressorPowerFollowsTheFinalPressure() {
        CalcScreen screen = CalcScreen.open(8, 9).touch(R.id.et_air_work);
        screen.select(R.id.air_pa, 8).type(R.id.et_air_work, "1000").type(R.id.et_air_kpd, "0.8")
                .type(R.id.et_air_kpd1, "0.95").type(R.id.et_air_kf, "1.1");
        // 10 atm: 1.1 * 273000 / (60 * 1000 * 0.8 * 0.95)
        assertEquals("6.59 kW", screen.text(R.id.tv_air_res));
    }

    @Test
    public void unbalanceWithAZeroPhaseShowsTheErrorBar() {
        CalcScreen screen = CalcScreen.open(8, 11).touch(R.id.et_unbal_u1);
        screen.type(R.id.et_unbal_u1, "400").type(R.id.et_unbal_u2, "0").type(R.id.et_unbal_u3, "410");
        // A zero phase gives no result and shows the error bar, just as zero voltage does on the
        // current screen.
        assertEquals("", screen.text(R.id.tv_unbal_res));
        assertTrue(screen.shown(R.id.errBar));
    }
}
