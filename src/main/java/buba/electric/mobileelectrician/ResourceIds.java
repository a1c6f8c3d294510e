/*
 * Declares a fixed table of int constants grouped under the nested Drawables class. The values run
 * without gaps from 2131230720 to 2131230892, one per constant and 173 in all. They rise in the
 * lexicographic order of the names, not by numeric suffix. Being static final ints set from
 * literals, they are compile-time constants that the compiler copies into every class that uses
 * them, so a changed value reaches only callers that are recompiled.
 */
package buba.electric.mobileelectrician;

public final class ResourceIds {
    /**
     * Every member is static, so callers use ResourceIds.Drawables.name and never need an
     * instance.
     */
    public static final class Drawables {
        /**
         * First value of the sequence. c0 through c7 take 2131230720 to 2131230727, so c3 equals
         * c0 + 3.
         */
        public static final int c0 = 2131230720;
        public static final int c1 = 2131230721;
        public static final int c2 = 2131230722;
        public static final int c3 = 2131230723;
        public static final int c4 = 2131230724;
        public static final int c5 = 2131230725;
        public static final int c6 = 2131230726;
        public static final int c7 = 2131230727;
        /**
         * With single-digit suffixes the name order matches the number order, so cableN equals
         * cable0 + N. For example, cable9 = 2131230728 + 9 = 2131230737.
         */
        public static final int cable0 = 2131230728;
        public static final int cable1 = 2131230729;
        public static final int cable2 = 2131230730;
        public static final int cable3 = 2131230731;
        public static final int cable4 = 2131230732;
        public static final int cable5 = 2131230733;
        public static final int cable6 = 2131230734;
        public static final int cable7 = 2131230735;
        public static final int cable8 = 2131230736;
        public static final int cable9 = 2131230737;
        /**
         * The underscore names follow cable9 because '_' sorts after the digits, which is why
         * cable_color_cec takes the next value, 2131230738.
         */
        public static final int cable_color_cec = 2131230738;
        public static final int cable_color_iec = 2131230739;
        public static final int cable_color_us = 2131230740;
        /**
         * calc1 follows the cable names because "cab" sorts before "cal". It is the only constant
         * between cable_color_us and the context group.
         */
        public static final int calc1 = 2131230741;
        /**
         * The context_ group spans 54 values, 2131230742 to 2131230795. A shorter name sorts ahead
         * of any longer name it begins, so context_kpd (2131230767) sits just before
         * context_kpd_compressor (2131230768).
         */
        public static final int context_ambient = 2131230742;
        public static final int context_area = 2131230743;
        public static final int context_battery_capacity = 2131230744;
        public static final int context_capacitance = 2131230745;
        public static final int context_clearance = 2131230746;
        public static final int context_conductor_count = 2131230747;
        public static final int context_cos = 2131230748;
        public static final int context_current = 2131230749;
        public static final int context_current_type = 2131230750;
        public static final int context_demand_factor = 2131230751;
        public static final int context_density = 2131230752;
        public static final int context_density_fluid = 2131230753;
        public static final int context_discharge = 2131230754;
        public static final int context_drop = 2131230755;
        public static final int context_duty_cycle = 2131230756;
        public static final int context_fault = 2131230757;
        public static final int context_flow_capacity = 2131230758;
        public static final int context_flow_compressor = 2131230759;
        public static final int context_flow_fan = 2131230760;
        public static final int context_force = 2131230761;
        public static final int context_frequency = 2131230762;
        public static final int context_geometry = 2131230763;
        public static final int context_head = 2131230764;
        public static final int context_inductance = 2131230765;
        public static final int context_insulation = 2131230766;
        public static final int context_kpd = 2131230767;
        public static final int context_kpd_compressor = 2131230768;
        public static final int context_kpd_fan = 2131230769;
        public static final int context_kpd_pump = 2131230770;
        public static final int context_kpd_transnission = 2131230771;
        public static final int context_led = 2131230772;
        public static final int context_lehgth_conductor = 2131230773;
        public static final int context_load = 2131230774;
        public static final int context_material = 2131230775;
        public static final int context_motor_poles = 2131230776;
        public static final int context_motor_power = 2131230777;
        public static final int context_motor_speed = 2131230778;
        public static final int context_neutral = 2131230779;
        public static final int context_phase = 2131230780;
        public static final int context_power = 2131230781;
        public static final int context_pressure_compressor = 2131230782;
        public static final int context_pressure_fan = 2131230783;
        public static final int context_resistance = 2131230784;
        public static final int context_rotor_speed = 2131230785;
        public static final int context_section = 2131230786;
        public static final int context_standard = 2131230787;
        public static final int context_start_up = 2131230788;
        public static final int context_temp_conductor = 2131230789;
        public static final int context_temp_insulation = 2131230790;
        public static final int context_thermal = 2131230791;
        public static final int context_tks = 2131230792;
        public static final int context_voltage = 2131230793;
        public static final int context_xc = 2131230794;
        public static final int context_xl = 2131230795;
        /**
         * Two-digit suffixes break numeric order: conv10 to conv14 sit between conv1 and conv2. As
         * a result conv2 is conv0 + 7 = 2131230803, not conv0 + 2.
         */
        public static final int conv0 = 2131230796;
        public static final int conv1 = 2131230797;
        public static final int conv10 = 2131230798;
        public static final int conv11 = 2131230799;
        public static final int conv12 = 2131230800;
        public static final int conv13 = 2131230801;
        public static final int conv14 = 2131230802;
        public static final int conv2 = 2131230803;
        public static final int conv3 = 2131230804;
        public static final int conv4 = 2131230805;
        public static final int conv5 = 2131230806;
        public static final int conv6 = 2131230807;
        public static final int conv7 = 2131230808;
        public static final int conv8 = 2131230809;
        /**
         * conv9 = 2131230810 closes the group. Its 15 members fill 2131230796 to 2131230810 in the
         * suffix order 0, 1, 10-14, 2-9.
         */
        public static final int conv9 = 2131230810;
        /**
         * csa3 precedes csa_wire because digits sort before the underscore. The five csa names run
         * from 2131230811 to 2131230815.
         */
        public static final int csa0 = 2131230811;
        public static final int csa1 = 2131230812;
        public static final int csa2 = 2131230813;
        public static final int csa3 = 2131230814;
        public static final int csa_wire = 2131230815;
        /**
         * The single names darkstyle, handbook1 and hit take one value each, 2131230816 to
         * 2131230818, in plain alphabetical order.
         */
        public static final int darkstyle = 2131230816;
        public static final int handbook1 = 2131230817;
        public static final int hit = 2131230818;
        public static final int iec0 = 2131230819;
        public static final int iec1 = 2131230820;
        public static final int iec2 = 2131230821;
        public static final int iec3 = 2131230822;
        /**
         * iec_type follows iec3 by the same digit-before-underscore rule and ends the iec group at
         * 2131230823.
         */
        public static final int iec_type = 2131230823;
        public static final int lightstyle = 2131230824;
        /**
         * The m group has 13 members in suffix order 0, 1, 10-12, 2-9. So m2 is m0 + 5 =
         * 2131230830, and m9 is the last, at 2131230837.
         */
        public static final int m0 = 2131230825;
        public static final int m1 = 2131230826;
        public static final int m10 = 2131230827;
        public static final int m11 = 2131230828;
        public static final int m12 = 2131230829;
        public static final int m2 = 2131230830;
        public static final int m3 = 2131230831;
        public static final int m4 = 2131230832;
        public static final int m5 = 2131230833;
        public static final int m6 = 2131230834;
        public static final int m7 = 2131230835;
        public static final int m8 = 2131230836;
        public static final int m9 = 2131230837;
        public static final int nec0 = 2131230838;
        public static final int nec1 = 2131230839;
        public static final int nec2 = 2131230840;
        public static final int nec3 = 2131230841;
        public static final int nec4 = 2131230842;
        public static final int nec_wire = 2131230843;
        /**
         * nec_wire1 comes right after nec_wire because a name sorts ahead of every longer name
         * that begins with it.
         */
        public static final int nec_wire1 = 2131230844;
        /**
         * The o group repeats the conv layout with 15 members, 2131230845 to 2131230859, so o2 is
         * o0 + 7 = 2131230852.
         */
        public static final int o0 = 2131230845;
        public static final int o1 = 2131230846;
        public static final int o10 = 2131230847;
        public static final int o11 = 2131230848;
        public static final int o12 = 2131230849;
        public static final int o13 = 2131230850;
        public static final int o14 = 2131230851;
        public static final int o2 = 2131230852;
        public static final int o3 = 2131230853;
        public static final int o4 = 2131230854;
        public static final int o5 = 2131230855;
        public static final int o6 = 2131230856;
        public static final int o7 = 2131230857;
        public static final int o8 = 2131230858;
        public static final int o9 = 2131230859;
        /**
         * omlaw0 follows o9 because the digit '9' sorts before the letter 'm'. The omlaw suffixes
         * are single digits, so omlaw8 = omlaw0 + 8 = 2131230868.
         */
        public static final int omlaw0 = 2131230860;
        public static final int omlaw1 = 2131230861;
        public static final int omlaw2 = 2131230862;
        public static final int omlaw3 = 2131230863;
        public static final int omlaw4 = 2131230864;
        public static final int omlaw5 = 2131230865;
        public static final int omlaw6 = 2131230866;
        public static final int omlaw7 = 2131230867;
        public static final int omlaw8 = 2131230868;
        /**
         * pye0 to pye4 take 2131230869 to 2131230873, with each suffix equal to its offset from
         * pye0.
         */
        public static final int pye0 = 2131230869;
        public static final int pye1 = 2131230870;
        public static final int pye2 = 2131230871;
        public static final int pye3 = 2131230872;
        public static final int pye4 = 2131230873;
        /**
         * r0 to r8 are consecutive from 2131230874. r8 = 2131230882 is followed by report because
         * '8' sorts before 'e'.
         */
        public static final int r0 = 2131230874;
        public static final int r1 = 2131230875;
        public static final int r2 = 2131230876;
        public static final int r3 = 2131230877;
        public static final int r4 = 2131230878;
        public static final int r5 = 2131230879;
        public static final int r6 = 2131230880;
        public static final int r7 = 2131230881;
        public static final int r8 = 2131230882;
        /**
         * report_dark follows report, the shorter name first, and takes 2131230884.
         */
        public static final int report = 2131230883;
        public static final int report_dark = 2131230884;
        /**
         * setting1 and smoko0 take 2131230885 and 2131230886, between the r and w groups.
         */
        public static final int setting1 = 2131230885;
        public static final int smoko0 = 2131230886;
        /**
         * Last group: w0 to w5 are consecutive, and w5 = 2131230892 is the largest value, 172
         * above c0.
         */
        public static final int w0 = 2131230887;
        public static final int w1 = 2131230888;
        public static final int w2 = 2131230889;
        public static final int w3 = 2131230890;
        public static final int w4 = 2131230891;
        public static final int w5 = 2131230892;
    }
}
