/*
 * Hosts one calculator, report, cost, generator or group screen per launch. onCreate reads the
 * catIndex, calcIndex and calcName extras from the launching intent, then getScreenWidth maps the
 * category/index pair to a fragment in the calculation container and sets the toolbar title and
 * help key. Toolbar actions are either passed to the shown fragment, found by its type, or handled
 * here: favorites, screenshots, printing, opening other calculator activities, and restarting the
 * screen after the help preference is toggled. onPrepareOptionsMenu hides menu items by their
 * position, depending on the category and calculator. The back key is offered first to an overlay
 * panel, then to several fragment types, before the activity finishes.
 */
package buba.electric.mobileelectrician;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import buba.electric.mobileelectrician.calculators.OhmLawFragment;
import buba.electric.mobileelectrician.calculators.AcOhmFragment;
import buba.electric.mobileelectrician.calculators.AcOhmsFragment;
import buba.electric.mobileelectrician.calculators.AcResonanceFragment;
import buba.electric.mobileelectrician.calculators.DensityFragment;
import buba.electric.mobileelectrician.calculators.OhmPowerFragment;
import buba.electric.mobileelectrician.calculators.SnubberFragment;
import buba.electric.mobileelectrician.calculators.StarDeltaFragment;
import buba.electric.mobileelectrician.calculators.TransformerCalcFragment;
import buba.electric.mobileelectrician.calculators.WorkCalcFragment;
import buba.electric.mobileelectrician.capacitor.CapCodeFragment;
import buba.electric.mobileelectrician.capacitor.CapacitiveReactanceFragment;
import buba.electric.mobileelectrician.capacitor.CapacitorReduceFragment;
import buba.electric.mobileelectrician.capacitor.ChargeEnergyFragment;
import buba.electric.mobileelectrician.capacitor.MotorCapacitorFragment;
import buba.electric.mobileelectrician.capacitor.RcConnectFragment;
import buba.electric.mobileelectrician.capacitor.SmdCapacitorFragment;
import buba.electric.mobileelectrician.capacitor.VdCapCalcFragment;
import buba.electric.mobileelectrician.calculator.Elcalculator;
import buba.electric.mobileelectrician.convert.AwgConverterFragment;
import buba.electric.mobileelectrician.convert.SinCosConverterFragment;
import buba.electric.mobileelectrician.convert.ConvertFlowFragment;
import buba.electric.mobileelectrician.convert.ConvertPowerFragment;
import buba.electric.mobileelectrician.convert.EnergyConverterFragment;
import buba.electric.mobileelectrician.convert.LengthConverterFragment;
import buba.electric.mobileelectrician.convert.PowerConverterFragment;
import buba.electric.mobileelectrician.convert.PressureConverterFragment;
import buba.electric.mobileelectrician.convert.RmsConvertFragment;
import buba.electric.mobileelectrician.convert.TemperatureConverterFragment;
import buba.electric.mobileelectrician.convert.TimeConverterFragment;
import buba.electric.mobileelectrician.convert.UnitFragment;
import buba.electric.mobileelectrician.convert.VolumeConverterFragment;
import buba.electric.mobileelectrician.convert.WeightConverterFragment;
import buba.electric.mobileelectrician.convert.WireSizeConverterFragment;
import buba.electric.mobileelectrician.cost.CostEditFragment;
import buba.electric.mobileelectrician.cost.CostFragment;
import buba.electric.mobileelectrician.cost.CostListFragment;
import buba.electric.mobileelectrician.cec.CableMaxPowerFragment;
import buba.electric.mobileelectrician.cec.CsaSectionFragment;
import buba.electric.mobileelectrician.cec.CsaWireFragment;
import buba.electric.mobileelectrician.cec.MaxCableLengthFragment;
import buba.electric.mobileelectrician.favority.FavoriteDatabase;
import buba.electric.mobileelectrician.favority.FavoriteEntry;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.ReportFragment;
import buba.electric.mobileelectrician.general.ReportListFragment;
import buba.electric.mobileelectrician.generator.GeneratorFragment;
import buba.electric.mobileelectrician.generator.GeneratorFragment2;
import buba.electric.mobileelectrician.generator.GeneratorLoadFragment;
import buba.electric.mobileelectrician.groupcalc.GroupLoadFragment;
import buba.electric.mobileelectrician.groupcalc.GroupsCalcFragment;
import buba.electric.mobileelectrician.groupcalc.GroupsFragment;
import buba.electric.mobileelectrician.groupcalc.ObjectGroupsFragment;
import buba.electric.mobileelectrician.cable.IecCableFragment;
import buba.electric.mobileelectrician.cable.IecFragment;
import buba.electric.mobileelectrician.cable.IecMaxLengthFragment;
import buba.electric.mobileelectrician.cable.IecMaxPowerFragment;
import buba.electric.mobileelectrician.motor.MotorAirFragment;
import buba.electric.mobileelectrician.motor.MotorAmpsFragment;
import buba.electric.mobileelectrician.motor.MotorCoolingFragment;
import buba.electric.mobileelectrician.motor.MotorCosFragment;
import buba.electric.mobileelectrician.motor.MotorCosFragment2;
import buba.electric.mobileelectrician.motor.MotorEfficiencyFragment;
import buba.electric.mobileelectrician.motor.MotorKvaFragment;
import buba.electric.mobileelectrician.motor.MotorPowerFragment;
import buba.electric.mobileelectrician.motor.MotorPumpFragment;
import buba.electric.mobileelectrician.motor.MotorSleepFragment;
import buba.electric.mobileelectrician.motor.MotorTorqueFragment;
import buba.electric.mobileelectrician.motor.UnbalCurrentFragment;
import buba.electric.mobileelectrician.motor.UnbalVoltageFragment;
import buba.electric.mobileelectrician.cableloss.CableColorFragment;
import buba.electric.mobileelectrician.cableloss.CableLossFragment;
import buba.electric.mobileelectrician.cableloss.CableWeightFragment;
import buba.electric.mobileelectrician.cableloss.DrumFragment;
import buba.electric.mobileelectrician.cableloss.EarthCalcFragment;
import buba.electric.mobileelectrician.cableloss.ElMagnetFragment;
import buba.electric.mobileelectrician.cableloss.HeaterFragment;
import buba.electric.mobileelectrician.cableloss.IpFragment;
import buba.electric.mobileelectrician.cableloss.LeakageCurrentFragment;
import buba.electric.mobileelectrician.cableloss.OtherApplianceFragment;
import buba.electric.mobileelectrician.cableloss.PipeCalcFragment;
import buba.electric.mobileelectrician.cableloss.PowerHeatFragment;
import buba.electric.mobileelectrician.cableloss.CableReelFragment;
import buba.electric.mobileelectrician.cableloss.SagCalcFragment;
import buba.electric.mobileelectrician.cableloss.ShortCircuitFragment;
import buba.electric.mobileelectrician.cableloss.TransformerShortCircuitFragment;
import buba.electric.mobileelectrician.cableloss.WireSafetyFragment;
import buba.electric.mobileelectrician.cableloss.TransformerRatingFragment;
import buba.electric.mobileelectrician.cableloss.UpsCalcFragment;
import buba.electric.mobileelectrician.cableloss.UpsTimeFragment;
import buba.electric.mobileelectrician.cableloss.WireWeightFragment;
import buba.electric.mobileelectrician.nec.ConduitCalcFragment;
import buba.electric.mobileelectrician.nec.NecAmpacityFragment;
import buba.electric.mobileelectrician.nec.NecCurrentFragment;
import buba.electric.mobileelectrician.nec.NecMaxLenFragment;
import buba.electric.mobileelectrician.nec.NecSizeFragment;
import buba.electric.mobileelectrician.percent.PercentCalculator;
import buba.electric.mobileelectrician.pue.CableLengthFragment;
import buba.electric.mobileelectrician.pue.CurrentCalcFragment;
import buba.electric.mobileelectrician.pue.MaxAmpacityFragment;
import buba.electric.mobileelectrician.pue.PueBreakerFragment;
import buba.electric.mobileelectrician.pue.PueSectionFragment;
import buba.electric.mobileelectrician.resistor.BridgeCalcFragment;
import buba.electric.mobileelectrician.resistor.LedResistorFragment;
import buba.electric.mobileelectrician.resistor.ResistorDecodeFragment;
import buba.electric.mobileelectrician.resistor.ResistorEncodeFragment;
import buba.electric.mobileelectrician.resistor.ResistorStandardFragment;
import buba.electric.mobileelectrician.resistor.SmdCalcFragment;
import buba.electric.mobileelectrician.resistor.SmdCodeFragment;
import buba.electric.mobileelectrician.resistor.VoltageDividerFragment;
import buba.electric.mobileelectrician.voltagedrop.CableReactanceFragment;
import buba.electric.mobileelectrician.voltagedrop.MaxLengthFragment;
import buba.electric.mobileelectrician.voltagedrop.ResistivityFragment;
import buba.electric.mobileelectrician.voltagedrop.VoltageDropFragment;
import buba.electric.mobileelectrician.voltagedrop.WireLengthFragment;
import buba.electric.mobileelectrician.voltagedrop.WireResistanceFragment;
import buba.electric.mobileelectrician.voltagedrop.WireSectionFragment;

/**
 * Fields and helpers that are not declared here come from MainBaseClass: helpName, prefs, toolbar,
 * hasTablet, showToast, saveScreenshot, printScreen, onClickHelp and getContextRef.
 */
public class MainCalcActivity extends MainBaseClass {

	/**
	 * Position of the calculator inside its category, read from the "calcIndex" extra (default 0).
	 * Together with catIndex it picks the fragment, and it also picks which menu-hiding rules
	 * apply.
	 */
	private int calcIndex = 0;
	/**
	 * Category from the "catIndex" extra (default 0). Values 0 to 11 select calculator groups,
	 * while 41 to 47 and 101 to 104 select single screens. The menu code checks it again, so a new
	 * category must be handled in both places.
	 */
	private int catIndex = 0;
	/**
	 * Opened on demand by configureGrid and then reused. A database that is null or closed is
	 * replaced with a new one before use.
	 */
	private FavoriteDatabase favorityDb = null;
	/**
	 * Taken from the "calcName" extra, so it is null when that extra is absent. It is stored in
	 * each favorite entry, and a null value or the text "none" hides menu item 8.
	 */
	private String calcName = ""; 

	/**
	 * Replaces the container's fragment only on a first start. When the activity is recreated, the
	 * FragmentManager restores the previous fragment with its state, and replacing it again would
	 * throw that state away. Callers still set the title and helpName on every start because the
	 * activity keeps neither of them across recreation.
	 */
	private void showFragment(Fragment typeFragment) {
		if (savedState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.calculation_container, typeFragment).commit();
		}
	}

	/**
	 * getSupportActionBar returns null until a toolbar has been installed with
	 * setSupportActionBar. The check makes the title update a no-op in that case instead of
	 * throwing.
	 */
	private void setActionBarTitle(String title) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}
	}

	/**
	 * Holds onCreate's savedInstanceState so that showFragment can tell a first start (null) from
	 * a recreation. It must be assigned before getScreenWidth runs, or every call would see null
	 * and replace the restored fragment.
	 */
	private Bundle savedState;

	// Shows the calculator chosen by category and index, with its title and help key
	private void getScreenWidth() {
		// If the category/index pair matches no case, nothing is added to the container and the
		// title and helpName stay as they were. Every inner switch also ignores an unknown
		// calcIndex.
		switch (catIndex) {
		case 0:
			switch (calcIndex) {
			// Help keys follow one pattern: a prefix per category followed by calcIndex. For
			// example, category 8 with index 12 gives "m12", and category 10 with index 3 gives
			// "conv3".
			case 0:
				showFragment(new OhmLawFragment());
				setActionBarTitle(getResources().getString(R.string.om_name));
				helpName = "omlaw0";
				break;
			case 1:
				showFragment(new AcOhmFragment());
				setActionBarTitle(getResources().getString(R.string.acom_name));
				helpName = "omlaw1";
				break;
			case 2:
				showFragment(new AcResonanceFragment());
				setActionBarTitle(getResources().getString(R.string.acresonans_name));
				helpName = "omlaw2";
				break;
			case 3:
				showFragment(new StarDeltaFragment());
				setActionBarTitle(getResources().getString(R.string.acsd_name));
				helpName = "omlaw3";
				break;
			case 4:
				showFragment(new WorkCalcFragment());
				setActionBarTitle(getResources().getString(R.string.work_formname));
				helpName = "omlaw4";
				break;
			case 5:
				showFragment(new DensityFragment());
				setActionBarTitle(getResources().getString(R.string.density_formname));
				helpName = "omlaw5";
				break;
			case 6:
				showFragment(new TransformerCalcFragment());
				setActionBarTitle(getResources().getString(R.string.tru_name));
				helpName = "omlaw6";
				break;
			case 7:
				showFragment(new OhmPowerFragment());
				setActionBarTitle(getResources().getString(R.string.ohm_circuit_title));
				helpName = "omlaw7";
				break;
			case 8:
				showFragment(new SnubberFragment());
				setActionBarTitle(getResources().getString(R.string.rc_snubber));
				helpName = "omlaw8";
				break;
			}
			break;
		case 1:
			switch (calcIndex) {
			case 0:
				// The same fragment class serves category 1 index 0 and category 2 index 0. Only
				// the "Number" argument tells the two uses apart: 0 here and 1 in category 2.
				RcConnectFragment fc0 = new RcConnectFragment();
				Bundle b0 = new Bundle();
				b0.putInt("Number", 0);
				fc0.setArguments(b0);
				showFragment(fc0);
				setActionBarTitle(getResources().getString(R.string.parallel));
				helpName = "c0";
				break;
			case 1:
				showFragment(new CapacitiveReactanceFragment());
				setActionBarTitle(getResources().getString(R.string.rci_name));
				helpName = "c1";
				break;
			case 2:
				showFragment(new MotorCapacitorFragment());
				setActionBarTitle(getResources().getString(R.string.to1f_name));
				helpName = "c2";
				break;
			case 3:
				showFragment(new VdCapCalcFragment());
				setActionBarTitle(getResources().getString(R.string.vdcap_name));
				helpName = "c3";
				break;
			case 4:
				showFragment(new ChargeEnergyFragment());
				setActionBarTitle(getResources().getString(R.string.cap_charge_name));
				helpName = "c4";
				break;
			case 5:
				showFragment(new CapCodeFragment());
				setActionBarTitle(getResources().getString(R.string.capcode_name));
				helpName = "c5";
				break;
			case 6:
				showFragment(new SmdCapacitorFragment());
				// Indices 5 and 6 share the title resource, so only the help key and fragment
				// class tell them apart.
				setActionBarTitle(getResources().getString(R.string.capcode_name));
				helpName = "c6";
				break;
			case 7:
				showFragment(new CapacitorReduceFragment());
				setActionBarTitle(getResources().getString(R.string.cap_reduce_name));
				helpName = "c7";
				break;
			}
			break;
		case 2:
			switch (calcIndex) {
			case 0:
				RcConnectFragment fc0 = new RcConnectFragment();
				Bundle b0 = new Bundle();
				b0.putInt("Number", 1);
				fc0.setArguments(b0);
				showFragment(fc0);
				setActionBarTitle(getResources().getString(R.string.parallel));
				helpName = "r0";
				break;
			case 1:
				showFragment(new VoltageDividerFragment());
				setActionBarTitle(getResources().getString(R.string.vd_name));
				helpName = "r1";
				break;
			case 2:
				showFragment(new LedResistorFragment());
				setActionBarTitle(getResources().getString(R.string.led_name));
				helpName = "r2";
				break;
			case 3:
				showFragment(new ResistorDecodeFragment());
				setActionBarTitle(getResources().getString(R.string.decode_name));
				helpName = "r3";
				break;
			case 4:
				// This case assumes the intent carries extras. A missing "isStandard" key reads as
				// false from the Bundle and takes the else branch.
				ResistorEncodeFragment fre4 = new ResistorEncodeFragment();
				// When the flag is set, the value string and the three integer selections are
				// copied from the intent, so the fragment opens with them already chosen. Missing
				// integer keys read as 0.
				if (getIntent().getExtras().getBoolean("isStandard")) {
					Bundle b4 = new Bundle();
					b4.putBoolean("isStandard", true);
					b4.putString("value", getIntent().getExtras().getString("value"));
					b4.putInt("ed_value", getIntent().getExtras().getInt("ed_value"));
					b4.putInt("ed_tolerance", getIntent().getExtras().getInt("ed_tolerance"));
					b4.putInt("ed_tks", getIntent().getExtras().getInt("ed_tks"));
					fre4.setArguments(b4);
				} else {
					// An explicit false is stored so that the fragment always finds the key in its
					// arguments, whichever branch ran.
					Bundle b4 = new Bundle();
					b4.putBoolean("isStandard", false);
					fre4.setArguments(b4);
				}
				showFragment(fre4);
				setActionBarTitle(getResources().getString(R.string.encode_name));
				helpName = "r4";
				break;
			case 5:
				showFragment(new BridgeCalcFragment());
				setActionBarTitle(getResources().getString(R.string.bridge_formname));
				helpName = "r5";
				break;
			case 6:
				showFragment(new SmdCodeFragment());
				setActionBarTitle(getResources().getString(R.string.smd_name));
				helpName = "r6";
				break;
			case 7:
				// Indices 6 and 7 both use the smd_name title, with different fragments and help
				// keys.
				showFragment(new SmdCalcFragment());
				setActionBarTitle(getResources().getString(R.string.smd_name));
				helpName = "r7";
				break;
			case 8:
				showFragment(new ResistorStandardFragment());
				setActionBarTitle(getResources().getString(R.string.standard_name));
				helpName = "r8";
				break;
			}
			break;
		case 3:
			switch (calcIndex) {
			case 0:
				showFragment(new WireResistanceFragment());
				setActionBarTitle(getResources().getString(R.string.r_name));
				helpName = "w0";
				break;
			case 1:
				showFragment(new WireLengthFragment());
				setActionBarTitle(getResources().getString(R.string.l_name));
				helpName = "w1";
				break;
			case 2:
				showFragment(new WireSectionFragment());
				setActionBarTitle(getResources().getString(R.string.section_formlabel));
				helpName = "w2";
				break;
			case 3:
				showFragment(new VoltageDropFragment());
				setActionBarTitle(getResources().getString(R.string.drop_formlabel));
				helpName = "w3";
				break;
			case 4:
				showFragment(new ResistivityFragment());
				setActionBarTitle(getResources().getString(R.string.resist_formlabel));
				helpName = "w4";
				break;
			case 5:
				showFragment(new MaxLengthFragment());
				setActionBarTitle(getResources().getString(R.string.maxl_name));
				helpName = "w5";
				break;
			}
			break;
		case 4:
			switch (calcIndex) {
			case 0:
				showFragment(new CurrentCalcFragment());
				setActionBarTitle(getResources().getString(R.string.pbui_name));
				helpName = "pye0";
				break;
			case 1:
				// When "isGroups" is set, the group power, cos value and result text are copied
				// from the intent into the fragment's arguments. Missing doubles read as 0.0 and a
				// missing string as null. Otherwise only a false flag is passed.
				PueSectionFragment fr1 = new PueSectionFragment();
				if (getIntent().getExtras().getBoolean("isGroups")) {
					Bundle b1 = new Bundle();
					b1.putBoolean("isGroups", true);
					b1.putDouble("group_power", getIntent().getExtras().getDouble("group_power"));
					b1.putDouble("group_cos", getIntent().getExtras().getDouble("group_cos"));
					b1.putString("groups_result", getIntent().getExtras().getString("groups_result"));
					fr1.setArguments(b1);
				} else {
					Bundle b1 = new Bundle();
					b1.putBoolean("isGroups", false);
					fr1.setArguments(b1);
				}
				showFragment(fr1);
				setActionBarTitle(getResources().getString(R.string.res_output_puesize));
				helpName = "pye1";
				break;
			case 2:
				showFragment(new PueBreakerFragment());
				setActionBarTitle(getResources().getString(R.string.breaker_name));
				helpName = "pye2";
				break;
			case 3:
				showFragment(new CableLengthFragment());
				setActionBarTitle(getResources().getString(R.string.maxlen_name));
				helpName = "pye3";
				break;
			case 4:
				showFragment(new MaxAmpacityFragment());
				setActionBarTitle(getResources().getString(R.string.maxamp_name));
				helpName = "pye4";
				break;
			}
			break;
		// Categories 5, 6 and 7 follow category 4's layout. Index 0 uses the pbui_name title,
		// index 1 takes the same group-result arguments under the res_output_puesize title, index
		// 2 uses maxlen_name and index 3 uses maxamp_name. Only category 5 has a fifth entry.
		case 5:
			switch (calcIndex) {
			case 0:
				showFragment(new NecCurrentFragment());
				setActionBarTitle(getResources().getString(R.string.pbui_name));
				helpName = "nec0";
				break;
			case 1:
				NecSizeFragment fr1 = new NecSizeFragment();
				if (getIntent().getExtras().getBoolean("isGroups")) {
					Bundle b1 = new Bundle();
					b1.putBoolean("isGroups", true);
					b1.putDouble("group_power", getIntent().getExtras().getDouble("group_power"));
					b1.putDouble("group_cos", getIntent().getExtras().getDouble("group_cos"));
					b1.putString("groups_result", getIntent().getExtras().getString("groups_result"));
					fr1.setArguments(b1);
				} else {
					Bundle b1 = new Bundle();
					b1.putBoolean("isGroups", false);
					fr1.setArguments(b1);
				}
				showFragment(fr1);
				setActionBarTitle(getResources().getString(R.string.res_output_puesize));
				helpName = "nec1";
				break;
			case 2:
				showFragment(new NecMaxLenFragment());
				setActionBarTitle(getResources().getString(R.string.maxlen_name));
				helpName = "nec2";
				break;
			case 3:
				showFragment(new NecAmpacityFragment());
				setActionBarTitle(getResources().getString(R.string.maxamp_name));
				helpName = "nec3";
				break;
			case 4:
				showFragment(new ConduitCalcFragment());
				setActionBarTitle(getResources().getString(R.string.conduit_label));
				helpName = "nec4";
				break;
			}
			break;
		case 6:
			switch (calcIndex) {
			case 0:
				showFragment(new CsaWireFragment());
				setActionBarTitle(getResources().getString(R.string.pbui_name));
				helpName = "csa0";
				break;
			case 1:
				CsaSectionFragment fr1 = new CsaSectionFragment();
				if (getIntent().getExtras().getBoolean("isGroups")) {
					Bundle b1 = new Bundle();
					b1.putBoolean("isGroups", true);
					b1.putDouble("group_power", getIntent().getExtras().getDouble("group_power"));
					b1.putDouble("group_cos", getIntent().getExtras().getDouble("group_cos"));
					b1.putString("groups_result", getIntent().getExtras().getString("groups_result"));
					fr1.setArguments(b1);
				} else {
					Bundle b1 = new Bundle();
					b1.putBoolean("isGroups", false);
					fr1.setArguments(b1);
				}
				showFragment(fr1);
				setActionBarTitle(getResources().getString(R.string.res_output_puesize));
				helpName = "csa1";
				break;
			case 2:
				showFragment(new MaxCableLengthFragment());
				setActionBarTitle(getResources().getString(R.string.maxlen_name));
				helpName = "csa2";
				break;
			case 3:
				showFragment(new CableMaxPowerFragment());
				setActionBarTitle(getResources().getString(R.string.maxamp_name));
				helpName = "csa3";
				break;
			}
			break;
		case 7:
			switch (calcIndex) {
			case 0:
				showFragment(new IecCableFragment());
				setActionBarTitle(getResources().getString(R.string.pbui_name));
				helpName = "iec0";
				break;
			case 1:
				IecFragment fr1 = new IecFragment();
				if (getIntent().getExtras().getBoolean("isGroups")) {
					Bundle b1 = new Bundle();
					b1.putBoolean("isGroups", true);
					b1.putDouble("group_power", getIntent().getExtras().getDouble("group_power"));
					b1.putDouble("group_cos", getIntent().getExtras().getDouble("group_cos"));
					b1.putString("groups_result", getIntent().getExtras().getString("groups_result"));
					fr1.setArguments(b1);
				} else {
					Bundle b1 = new Bundle();
					b1.putBoolean("isGroups", false);
					fr1.setArguments(b1);
				}
				showFragment(fr1);
				setActionBarTitle(getResources().getString(R.string.res_output_puesize));
				helpName = "iec1";
				break;
			case 2:
				showFragment(new IecMaxLengthFragment());
				setActionBarTitle(getResources().getString(R.string.maxlen_name));
				helpName = "iec2";
				break;
			case 3:
				showFragment(new IecMaxPowerFragment());
				setActionBarTitle(getResources().getString(R.string.maxamp_name));
				helpName = "iec3";
				break;
			}
			break;
		case 8:
			switch (calcIndex) {
			case 0:
				// The motor category has thirteen entries, indices 0 through 12. Entries 11 and 12
				// also lose menu item 9 in onPrepareOptionsMenu.
				showFragment(new MotorAmpsFragment());
				setActionBarTitle(getResources().getString(R.string.mi_name));
				helpName = "m0";
				break;
			case 1:
				showFragment(new MotorPowerFragment());
				setActionBarTitle(getResources().getString(R.string.mp_name));
				helpName = "m1";
				break;
			case 2:
				showFragment(new MotorKvaFragment());
				setActionBarTitle(getResources().getString(R.string.mkva_name));
				helpName = "m2";
				break;
			case 3:
				showFragment(new MotorCosFragment());
				setActionBarTitle(getResources().getString(R.string.mpf_name));
				helpName = "m3";
				break;
			case 4:
				showFragment(new MotorEfficiencyFragment());
				setActionBarTitle(getResources().getString(R.string.meff_name));
				helpName = "m4";
				break;
			case 5:
				showFragment(new MotorSleepFragment());
				setActionBarTitle(getResources().getString(R.string.msleep_name));
				helpName = "m5";
				break;
			case 6:
				showFragment(new MotorTorqueFragment());
				setActionBarTitle(getResources().getString(R.string.torque_name));
				helpName = "m6";
				break;
			case 7:
				showFragment(new MotorCosFragment2());
				setActionBarTitle(getResources().getString(R.string.mcomp_name));
				helpName = "m7";
				break;
			case 8:
				showFragment(new MotorPumpFragment());
				setActionBarTitle(getResources().getString(R.string.mpump_name));
				helpName = "m8";
				break;
			case 9:
				showFragment(new MotorAirFragment());
				setActionBarTitle(getResources().getString(R.string.mair_name));
				helpName = "m9";
				break;
			case 10:
				showFragment(new MotorCoolingFragment());
				setActionBarTitle(getResources().getString(R.string.mcool_name));
				helpName = "m10";
				break;
			case 11:
				showFragment(new UnbalVoltageFragment());
				setActionBarTitle(getResources().getString(R.string.unbal_titleV));
				helpName = "m11";
				break;
			case 12:
				showFragment(new UnbalCurrentFragment());
				setActionBarTitle(getResources().getString(R.string.unbal_titleI));
				helpName = "m12";
				break;
			}
			break;
		case 9:
			switch (calcIndex) {
			case 0:
				// This category mixes fifteen unrelated calculators, with help keys "o0" to "o14".
				// Several of them hide menu item 9; see the category 9 rule in
				// onPrepareOptionsMenu.
				showFragment(new ShortCircuitFragment());
				setActionBarTitle(getResources().getString(R.string.kz_name));
				helpName = "o0";
				break;
			case 1:
				showFragment(new TransformerShortCircuitFragment());
				setActionBarTitle(getResources().getString(R.string.tr_kz_name));
				helpName = "o1";
				break;
			case 2:
				showFragment(new WireSafetyFragment());
				setActionBarTitle(getResources().getString(R.string.wire_safety_name));
				helpName = "o2";
				break;
			case 3:
				showFragment(new PowerHeatFragment());
				setActionBarTitle(getResources().getString(R.string.pow_heat_label));
				helpName = "o3";
				break;
			case 4:
				showFragment(new HeaterFragment());
				setActionBarTitle(getResources().getString(R.string.heaterelem_name));
				helpName = "o4";
				break;
			case 5:
				showFragment(new LeakageCurrentFragment());
				setActionBarTitle(getResources().getString(R.string.loss_i_name));
				helpName = "o5";
				break;
			case 6:
				showFragment(new GeneratorFragment());
				setActionBarTitle(getResources().getString(R.string.gen_name));
				helpName = "o6";
				break;
			case 7:
				showFragment(new IpFragment());
				setActionBarTitle(getResources().getString(R.string.ip_name));
				helpName = "o7";
				break;
			case 8:
				showFragment(new OtherApplianceFragment());
				setActionBarTitle(getResources().getString(R.string.appl_name));
				helpName = "o8";
				break;
			case 9:
				showFragment(new ElMagnetFragment());
				setActionBarTitle(getResources().getString(R.string.magnet_name));
				helpName = "o9";
				break;
			case 10:
				showFragment(new CostFragment());
				setActionBarTitle(getResources().getString(R.string.cost_calc_name));
				getResources().getString(R.string.cost_calc_title);
				helpName = "o10";
				break;
			case 11:
				showFragment(new GroupsFragment());
				setActionBarTitle(getResources().getString(R.string.group_title));
				helpName = "o11";
				break;
			case 12:
				showFragment(new UpsCalcFragment());
				setActionBarTitle(getResources().getString(R.string.calc_ups));
				helpName = "o12";
				break;
			case 13:
				showFragment(new UpsTimeFragment());
				setActionBarTitle(getResources().getString(R.string.calc_ups_time));
				helpName = "o13";
				break;
			case 14:
				showFragment(new TransformerRatingFragment());
				setActionBarTitle(getResources().getString(R.string.trans_rating));
				helpName = "o14";
				break;
			}
			break;
        // Every converter in category 10 also has menu item 9 hidden, whatever its index.
        case 10:
            switch (calcIndex) {
                case 0:
                    showFragment(new WireSizeConverterFragment());
                    setActionBarTitle(getResources().getString(R.string.dm_mm_name));
                    helpName = "conv0";
                    break;
                case 1:
                    showFragment(new ConvertPowerFragment());
                    setActionBarTitle(getResources().getString(R.string.conv_power_label));
                    helpName = "conv1";
                    break;
                case 2:
                    showFragment(new SinCosConverterFragment());
                    setActionBarTitle(getResources().getString(R.string.cos_sin_tang_name));
                    helpName = "conv2";
                    break;
                case 3:
                    showFragment(new AwgConverterFragment());
                    setActionBarTitle(getResources().getString(R.string.awgform_label));
                    helpName = "conv3";
                    break;
                case 4:
                    showFragment(new TemperatureConverterFragment());
                    setActionBarTitle(getResources().getString(R.string.tform_label));
                    helpName = "conv4";
                    break;
                case 5:
                    showFragment(new LengthConverterFragment());
                    setActionBarTitle(getResources().getString(R.string.lform_label));
                    helpName = "conv5";
                    break;
                case 6:
                    showFragment(new PressureConverterFragment());
                    setActionBarTitle(getResources().getString(R.string.pressform_label));
                    helpName = "conv6";
                    break;
                case 7:
                    showFragment(new ConvertFlowFragment());
                    setActionBarTitle(getResources().getString(R.string.flowform_label));
                    helpName = "conv7";
                    break;
                case 8:
                    showFragment(new VolumeConverterFragment());
                    setActionBarTitle(getResources().getString(R.string.volumeform_label));
                    helpName = "conv8";
                    break;
                case 9:
                    showFragment(new RmsConvertFragment());
                    setActionBarTitle(getResources().getString(R.string.rmsform_label));
                    helpName = "conv9";
                    break;
                case 10:
                    showFragment(new EnergyConverterFragment());
                    setActionBarTitle(getResources().getString(R.string.conv_energyform_label));
                    helpName = "conv10";
                    break;
                case 11:
                    showFragment(new UnitFragment());
                    helpName = "conv11";
                    setActionBarTitle(getResources().getString(R.string.conv_unit_label));
                    break;
                case 12:
                    showFragment(new WeightConverterFragment());
                    helpName = "conv12";
                    setActionBarTitle(getResources().getString(R.string.weight_conv_name));
                    break;
                case 13:
                    showFragment(new TimeConverterFragment());
                    helpName = "conv13";
                    setActionBarTitle(getResources().getString(R.string.convert_time_name));
                    break;
				case 14:
                    showFragment(new PowerConverterFragment());
                    helpName = "conv14";
                    setActionBarTitle(getResources().getString(R.string.convert_unit_power));
                    break;
            }
            break;
			// Category 11 has ten entries, help keys "cable0" to "cable9". Indices 0, 1, 2, 6 and
			// 7 hide menu item 9.
			case 11:
            switch (calcIndex) {
                case 0:
                    showFragment(new PipeCalcFragment());
                    setActionBarTitle(getResources().getString(R.string.pipe_name));
                    helpName = "cable0";
                    break;
                case 1:
                    showFragment(new DrumFragment());
                    setActionBarTitle(getResources().getString(R.string.drum_name));
                    helpName = "cable1";
                    break;
                case 2:
                    showFragment(new CableReelFragment());
                    setActionBarTitle(getResources().getString(R.string.reel_name));
                    helpName = "cable2";
                    break;
                case 3:
                    showFragment(new CableReactanceFragment());
                    setActionBarTitle(getResources().getString(R.string.cabr_formname));
                    helpName = "cable3";
                    break;
                case 4:
                    showFragment(new WireWeightFragment());
                    setActionBarTitle(getResources().getString(R.string.weight_name));
                    helpName = "cable4";
                    break;
                case 5:
                    showFragment(new CableWeightFragment());
                    setActionBarTitle(getResources().getString(R.string.cable_weight_name));
                    helpName = "cable5";
                    break;
                case 6:
                    showFragment(new CableColorFragment());
                    setActionBarTitle(getResources().getString(R.string.ccl_name));
                    helpName = "cable6";
                    break;
                case 7:
                    showFragment(new SagCalcFragment());
                    setActionBarTitle(getResources().getString(R.string.sag_name));
                    helpName = "cable7";
                    break;
                case 8:
                    showFragment(new CableLossFragment());
                    setActionBarTitle(getResources().getString(R.string.loss_power));
                    helpName = "cable8";
                    break;
                case 9:
                    showFragment(new EarthCalcFragment());
                    setActionBarTitle(getResources().getString(R.string.name_earth));
                    helpName = "cable9";
                    break;
            }
            break;
		// Cases 41 to 47 and 102 to 104 do not assign helpName, unlike the calculator categories
		// and case 101.
		case 41:
			setActionBarTitle(getResources().getString(R.string.buttons_more));
			CommentFragment fc41 = new CommentFragment();
			Bundle b41 = new Bundle();
			// Three strings are passed through from the intent unchanged. Any of them reads as
			// null if the launcher left it out.
			b41.putString("datacalc", getIntent().getExtras().getString("datacalc"));
			b41.putString("app", getIntent().getExtras().getString("app"));
			b41.putString("file_name", getIntent().getExtras().getString("file_name"));
			fc41.setArguments(b41);
			showFragment(fc41);
			break;
		case 42:
			// The toolbar title is the "path" extra itself, and the same string is handed to the
			// fragment.
			setActionBarTitle(getIntent().getExtras().getString("path"));
			ReportFragment fc42 = new ReportFragment();
			Bundle b42 = new Bundle();
			b42.putString("path", getIntent().getExtras().getString("path"));
			fc42.setArguments(b42);
			showFragment(fc42);
			break;
		case 43:
			ReportListFragment fc43 = new ReportListFragment();
			showFragment(fc43);
			setActionBarTitle(getResources().getString(R.string.yes_write));
			break;
		case 44:
			CostListFragment fc44 = new CostListFragment();
			Bundle b44 = new Bundle();
			// The "rewrite" flag is passed through as it is. It reads as false when the key is
			// absent.
			b44.putBoolean("rewrite", getIntent().getExtras().getBoolean("rewrite"));
			fc44.setArguments(b44);
			showFragment(fc44);
			setActionBarTitle(getResources().getString(R.string.cost_calc_title));
			break;
			case 45:
            CostEditFragment fc45 = new CostEditFragment();
            Bundle b45 = new Bundle();
            // The id, the amount and the cost text come straight from the intent. A missing long
            // reads as 0 and a missing double as 0.0.
            b45.putLong("Id", getIntent().getExtras().getLong("Id"));
            b45.putDouble("Many", getIntent().getExtras().getDouble("Many"));
            b45.putString("ed_cost", getIntent().getExtras().getString("ed_cost"));
            fc45.setArguments(b45);
            showFragment(fc45);
            setActionBarTitle(getResources().getString(R.string.cost_calc_title));
            break;
			case 46:
            GeneratorFragment2 fc46 = new GeneratorFragment2();
            Bundle b46 = new Bundle();
            // Only the id is forwarded. getLong yields 0 when the extra is absent.
            b46.putLong("Id", getIntent().getExtras().getLong("Id"));
            fc46.setArguments(b46);
            showFragment(fc46);
            setActionBarTitle(getResources().getString(R.string.gen_name));
            break;
			case 47:
            GeneratorLoadFragment fc47 = new GeneratorLoadFragment();
            Bundle b47 = new Bundle();
            b47.putBoolean("rewrite", getIntent().getExtras().getBoolean("rewrite"));
            fc47.setArguments(b47);
            showFragment(fc47);
            setActionBarTitle(getResources().getString(R.string.gen_name));
            break;
		// Category 101 opens a variant of the AC Ohm screen. Its "Number" comes from the intent
		// rather than being fixed, and it reuses the help key of category 0 index 1.
		case 101:
			AcOhmsFragment fc101 = new AcOhmsFragment();
			Bundle b101 = new Bundle();
			b101.putInt("Number", getIntent().getExtras().getInt("Number"));
			fc101.setArguments(b101);
			showFragment(fc101);
			setActionBarTitle(getResources().getString(R.string.acom_name));
			helpName = "omlaw1";
			break;
			case 102:
            // The object id and name come from the intent, and the name also becomes the toolbar
            // title.
            ObjectGroupsFragment ogf = new ObjectGroupsFragment();
            Bundle bog = new Bundle();
            bog.putInt("obj_id", getIntent().getExtras().getInt("obj_id"));
            bog.putString("obj_name", getIntent().getExtras().getString("obj_name"));
            ogf.setArguments(bog);
            showFragment(ogf);
            setActionBarTitle(getIntent().getExtras().getString("obj_name"));
            break;
			case 103:
            // Mirrors case 102 with the group id and name, and the name is used as the title.
            GroupsCalcFragment gcf = new GroupsCalcFragment();
            Bundle bgc = new Bundle();
            bgc.putInt("group_id", getIntent().getExtras().getInt("group_id"));
            bgc.putString("group_name", getIntent().getExtras().getString("group_name"));
            gcf.setArguments(bgc);
            showFragment(gcf);
            setActionBarTitle(getIntent().getExtras().getString("group_name"));
            break;
			case 104:
            GroupLoadFragment glf = new GroupLoadFragment();
            showFragment(glf);
            Bundle bgl = new Bundle();
            bgl.putBoolean("rewrite", getIntent().getExtras().getBoolean("rewrite"));
            glf.setArguments(bgl);
            setActionBarTitle(getResources().getString(R.string.group_title));
		}
	}

	// Adds the current calculator to the favorites list
	private void configureGrid() {
		// The database is reopened whenever it is missing or has been closed, so repeated favorite
		// taps reuse one open instance.
		if (favorityDb == null || !favorityDb.isOpen()) {
			favorityDb = new FavoriteDatabase(this);
		}

		// The new entry's position is one past the last stored position. For example, a last
		// position of 4 gives a new entry with 5.
		long lastId = favorityDb.getLastPosition();
		FavoriteEntry favorityEntry = new FavoriteEntry(lastId + 1, calcName, catIndex, calcIndex);
		
			// A result of -1 is treated as failure and any other value as success, with a toast
			// for each outcome.
			if (favorityDb.addFavorite(favorityEntry) != -1) {
				showToast(R.string.favority_add);
			} else {
				showToast(R.string.favority_error);
			}

	}

	@Override
	public void onBackPressed() {
		// If the overlay frame is present and visible, back only hides it and the activity stays
		// open.
		FrameLayout ft1 = (FrameLayout) findViewById(R.id.key_content);
		if ((ft1 != null) && (ft1.getVisibility() == View.VISIBLE)) {
			ft1.setVisibility(View.GONE);
		} else {
			// The shown fragment may handle the back key itself; finish only when it did not
			Fragment Resist = getSupportFragmentManager().findFragmentById(R.id.calculation_container);
			// The container holds one fragment at a time, so at most one instanceof test can
			// match. Each matching fragment method returns true when it consumed the back press,
			// and then no later step runs.
			if (!((Resist != null) && (Resist instanceof ResistorDecodeFragment) && (((ResistorDecodeFragment) Resist)
					.dismissColorList()))) {
				if (!((Resist != null) && (Resist instanceof IecCableFragment) && (((IecCableFragment) Resist).getClipboardText()))) {
					if (!((Resist != null) && (Resist instanceof IecMaxLengthFragment) && (((IecMaxLengthFragment) Resist).onBackPressed()))) {
						if (!((Resist != null) && (Resist instanceof IecMaxPowerFragment) && (((IecMaxPowerFragment) Resist).getClipboardText()))) {
							if (!((Resist != null) && (Resist instanceof IecFragment) && ((((IecFragment) Resist).handleBackPressed())))) {
								if (!((Resist != null) && (Resist instanceof CableWeightFragment) && ((((CableWeightFragment) Resist).getClipboardText())))) {
									// Reached only when no fragment consumed the key. The activity
									// is finished directly rather than through the default back
									// handling.
									finish();
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class's onCreate runs first, so its inherited fields are set before the extras
		// are read below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculation_item);

		// When the resource reports three panes, the activity closes at once without reading
		// extras or building the toolbar.
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			finish();
		} else {
			// The shared flag is cleared whenever it is set at the start of this screen.
			if (SharedFlags.isEnabled()) {
				SharedFlags.reset();
			}
			// The launching intent must carry extras. Missing integer keys default to 0, so an
			// intent without indices opens category 0 index 0.
			catIndex = getIntent().getExtras().getInt("catIndex", 0);
			calcIndex = getIntent().getExtras().getInt("calcIndex", 0);
			calcName = getIntent().getExtras().getString("calcName");
			// The inner if is the whole body of the outer one. Portrait is locked only when
			// hasTablet is false and the category is neither 41 nor 42.
			if(!hasTablet)
				if ((catIndex != 41)&&(catIndex != 42))
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				
			toolbar = (Toolbar) findViewById(R.id.calc_toolbar);

			setSupportActionBar(toolbar);

			// The up arrow this enables arrives as android.R.id.home, which onOptionsItemSelected
			// answers by finishing.
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			// This assignment has to come before getScreenWidth, because showFragment reads the
			// field.
			savedState = savedInstanceState;
			getScreenWidth();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only for categories below 13 and the listed screens. For example,
		// category 44 gets no items, so onPrepareOptionsMenu sees an empty menu and returns early.
		if ((catIndex < 13) || (catIndex == 41 ) || (catIndex == 42 )|| (catIndex == 45 ) || (catIndex == 46 ) || (catIndex == 101 ) || (catIndex == 102 ) || (catIndex == 103))
			getMenuInflater().inflate(R.menu.main_start, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home closes this activity rather than navigating to a parent.
		case android.R.id.home:
			finish();
			break;
		case R.id.action_help:
			// onClickHelp from the base class is called with a null view.
			onClickHelp(null);
			break;
		// Save has an effect only when a CommentFragment is shown. Otherwise the tap falls through
		// with no action.
		case R.id.action_save:
			Fragment save = getSupportFragmentManager().findFragmentById(R.id.calculation_container);
			if ((save != null) && (save instanceof CommentFragment)) {
				((CommentFragment) save).saveReport();
			}
			break;
		case R.id.action_send:
			// Send is routed by category: 41 expects a CommentFragment and 42 a ReportFragment.
			// Any other category ignores it.
			if (catIndex == 41) {
				Fragment send = getSupportFragmentManager().findFragmentById(R.id.calculation_container);
				if ((send != null) && (send instanceof CommentFragment)) {
					((CommentFragment) send).sendReport();
				}
			} else if (catIndex == 42) {
				Fragment send = getSupportFragmentManager().findFragmentById(R.id.calculation_container);
				if ((send != null) && (send instanceof ReportFragment)) {
					((ReportFragment) send).sendReport();
				}
			}

			break;
		case R.id.action_screenshots:
			// The current toolbar title is passed to saveScreenshot, or an empty string when there
			// is no action bar.
			saveScreenshot(getSupportActionBar() != null ? getSupportActionBar().getTitle().toString() : "");
			break;
		case R.id.action_print:
			// The platform print framework first appeared in API 19. Below that this action does
			// nothing, and onPrepareOptionsMenu also hides item 4 on those versions.
			if (Build.VERSION.SDK_INT >= 19) {
				if (catIndex == 41) {
					Fragment fc41 = getSupportFragmentManager().findFragmentById(R.id.calculation_container);
					if ((fc41 != null) && (fc41 instanceof CommentFragment)) {
						((CommentFragment) fc41).printReport(this.getContextRef());
					}
				} else if (catIndex == 42) {
					Fragment fc42 = getSupportFragmentManager().findFragmentById(R.id.calculation_container);
					if ((fc42 != null) && (fc42 instanceof ReportFragment)) {
						((ReportFragment) fc42).printReport(this.getContextRef());
					}
				} else {
					printScreen();
				}
			}
			break;
		case R.id.action_calculator:
			startActivity(new Intent(this, Elcalculator.class));
			break;
		case R.id.action_percentages:
			Intent pointsIntent = new Intent(this, PercentCalculator.class);
			pointsIntent.putExtra("data", "none");
			startActivity(pointsIntent);
			break;
		case R.id.action_delete:
			// Delete only reaches a ReportFragment. In any other screen the tap is ignored.
			Fragment fc42 = getSupportFragmentManager().findFragmentById(R.id.calculation_container);
			if ((fc42 != null) && (fc42 instanceof ReportFragment)) {
				((ReportFragment) fc42).showDeleteDialog();
			}
			break;
		case R.id.action_favority:
			configureGrid();
			break;
		case R.id.action_context:
			// The check mark and the preference are flipped together. apply writes the preference
			// asynchronously, and the activity is then restarted with its own intent so that the
			// new setting shapes the rebuilt screen.
			SharedPreferences.Editor editor = prefs.edit();
			if (item.isChecked()) {
				item.setChecked(false);
				editor.putBoolean("key_help_context_preference", false);
			} else {
				item.setChecked(true);
				editor.putBoolean("key_help_context_preference", true);
			}
			editor.apply();
			// The restarted instance gets no saved state, so showFragment builds its fragment
			// anew. The fade transition replaces the default activity animation.
			finish();
			startActivity(getIntent());
        	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.action_comment:
			if (catIndex == 41) {
				Fragment fc41 = getSupportFragmentManager().findFragmentById(R.id.calculation_container);
				if ((fc41 != null) && (fc41 instanceof CommentFragment)) {
					((CommentFragment) fc41).openKeyboard();
				}
			} else if (catIndex == 42) {
				Fragment fc42k = getSupportFragmentManager().findFragmentById(R.id.calculation_container);
				if ((fc42k != null) && (fc42k instanceof ReportFragment)) {
					((ReportFragment) fc42k).showKeyboard();
				}
			}
			break;
		}
		// The base class is still called for every item, including the ones handled above, and its
		// result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// An empty menu means onCreateOptionsMenu skipped inflation. Without this exit every
		// getItem call below would throw IndexOutOfBoundsException.
		if (menu.size() == 0)
			return true;

		// Items are addressed by position in R.menu.main_start, which must hold at least eleven
		// entries because index 10 is used. Reordering that resource changes which item each rule
		// below affects.
		if (Build.VERSION.SDK_INT < 19) {
			menu.getItem(4).setVisible(false);
		}

		// Categories 41 and 42 show items 2 and 10 and hide items 0, 8 and 9. Later rules for 41
		// and 42 adjust this further.
		if ((catIndex == 41)||(catIndex == 42)) {
			menu.getItem(0).setVisible(false);
			menu.getItem(2).setVisible(true);
			menu.getItem(10).setVisible(true); 
			menu.getItem(8).setVisible(false);
			menu.getItem(9).setVisible(false);
		}

		if (catIndex == 41) {
			menu.getItem(1).setVisible(true);
		}

		// Category 45 hides items 0 and 8 but keeps item 9, which the later per-category rules do
		// not touch for it.
		if (catIndex == 45) {
			menu.getItem(0).setVisible(false);
			menu.getItem(8).setVisible(false);
		}

		if (catIndex == 42) {
			menu.getItem(7).setVisible(true);
			menu.getItem(8).setVisible(false);
		}
		
		if (catIndex == 101) {
			menu.getItem(8).setVisible(false);
		}
		
		if (catIndex == 102) {
			menu.getItem(9).setVisible(false);
		}
		
		// Item 8 is hidden whenever there is no usable calcName. This is the same item that
		// categories 41, 42, 45 and 101 hide explicitly.
		if ((calcName == null)||(calcName.equals("none"))) {
			menu.getItem(8).setVisible(false);
		}
		
		
		// The remaining rules hide item 9 for chosen calculators. For example, category 9 with
		// calcIndex 10 matches the case list below and loses it, while calcIndex 9 keeps it.
		if (catIndex == 0) {
			switch (calcIndex) {
			case 3:
			case 6:
				menu.getItem(9).setVisible(false);
			}
		}

		if (catIndex == 1) {
			switch (calcIndex) {
			case 0:
			case 5:
				menu.getItem(9).setVisible(false);
			}
		}
		
		if (catIndex == 2) {
			switch (calcIndex) {
			case 3:
			case 6:
				menu.getItem(9).setVisible(false);
			}
		}
		
		if (catIndex == 5) {
			switch (calcIndex) {
			case 4:
				menu.getItem(9).setVisible(false);
			}
		}
		
		if (catIndex == 8) {
			switch (calcIndex) {
			case 11:
			case 12:
				menu.getItem(9).setVisible(false);
			}
		}

		if (catIndex == 9) {
			switch (calcIndex) {
			case 3:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
				menu.getItem(9).setVisible(false);
			}
		}

		if (catIndex == 10) {
			menu.getItem(9).setVisible(false);
		}

		if (catIndex == 11) {
			switch (calcIndex) {
			case 0:
			case 1:
			case 2:
			case 6:
			case 7:
				menu.getItem(9).setVisible(false);
			}
		}

		// The check state of item 9 follows the stored preference, which defaults to true. It is
		// set even when the item was hidden above.
		menu.getItem(9).setChecked(prefs.getBoolean("key_help_context_preference", true));

		return true;
	}

}
