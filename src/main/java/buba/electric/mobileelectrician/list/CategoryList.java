/*
 * Lists the calculators of one category, loading the row labels through CategoryLoader with the
 * category index as the loader id, and opens the chosen calculator. In three-pane layouts it
 * replaces the calculation pane with the matching fragment and stores a help key. Otherwise it
 * starts MainCalcActivity or a dedicated activity. The open category and row are kept in
 * categoryIndex and listPos. They are saved to instance state and, on pause, to private
 * preferences, then restored in onActivityCreated and onResume. Those lifecycle methods call
 * selectCategory, which relies on the adapter that onCreate builds.
 */
package buba.electric.mobileelectrician.list;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.RemActivity;
import buba.electric.mobileelectrician.calculators.AcOhmFragment;
import buba.electric.mobileelectrician.calculators.AcResonanceFragment;
import buba.electric.mobileelectrician.calculators.DensityFragment;
import buba.electric.mobileelectrician.calculators.OhmLawFragment;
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
import buba.electric.mobileelectrician.cec.CableMaxPowerFragment;
import buba.electric.mobileelectrician.cec.CsaSectionFragment;
import buba.electric.mobileelectrician.cec.CsaWireFragment;
import buba.electric.mobileelectrician.cec.MaxCableLengthFragment;
import buba.electric.mobileelectrician.cable.IecCableFragment;
import buba.electric.mobileelectrician.cable.IecFragment;
import buba.electric.mobileelectrician.cable.IecMaxLengthFragment;
import buba.electric.mobileelectrician.cable.IecMaxPowerFragment;
import buba.electric.mobileelectrician.cableloss.CableColorFragment;
import buba.electric.mobileelectrician.cableloss.CableLossFragment;
import buba.electric.mobileelectrician.cableloss.CableReelFragment;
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
import buba.electric.mobileelectrician.cableloss.SagCalcFragment;
import buba.electric.mobileelectrician.cableloss.ShortCircuitFragment;
import buba.electric.mobileelectrician.cableloss.TransformerRatingFragment;
import buba.electric.mobileelectrician.cableloss.TransformerShortCircuitFragment;
import buba.electric.mobileelectrician.cableloss.UpsCalcFragment;
import buba.electric.mobileelectrician.cableloss.UpsTimeFragment;
import buba.electric.mobileelectrician.cableloss.WireSafetyFragment;
import buba.electric.mobileelectrician.cableloss.WireWeightFragment;
import buba.electric.mobileelectrician.convert.AwgConverterFragment;
import buba.electric.mobileelectrician.convert.ConvertFlowFragment;
import buba.electric.mobileelectrician.convert.SinCosConverterFragment;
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
import buba.electric.mobileelectrician.cost.CostFragment;
import buba.electric.mobileelectrician.generator.GeneratorFragment;
import buba.electric.mobileelectrician.Domino;
import buba.electric.mobileelectrician.general.ReminderFragment;
import buba.electric.mobileelectrician.groupcalc.GroupsFragment;
import buba.electric.mobileelectrician.motor.MotorAmpsFragment;
import buba.electric.mobileelectrician.motor.MotorCoolingFragment;
import buba.electric.mobileelectrician.motor.MotorCosFragment;
import buba.electric.mobileelectrician.motor.MotorCosFragment2;
import buba.electric.mobileelectrician.motor.MotorEfficiencyFragment;
import buba.electric.mobileelectrician.motor.MotorKvaFragment;
import buba.electric.mobileelectrician.motor.UnbalCurrentFragment;
import buba.electric.mobileelectrician.motor.MotorPowerFragment;
import buba.electric.mobileelectrician.motor.MotorPumpFragment;
import buba.electric.mobileelectrician.motor.MotorSleepFragment;
import buba.electric.mobileelectrician.motor.UnbalVoltageFragment;
import buba.electric.mobileelectrician.motor.MotorAirFragment;
import buba.electric.mobileelectrician.motor.MotorTorqueFragment;
import buba.electric.mobileelectrician.nec.ConduitCalcFragment;
import buba.electric.mobileelectrician.nec.NecAmpacityFragment;
import buba.electric.mobileelectrician.nec.NecCurrentFragment;
import buba.electric.mobileelectrician.nec.NecMaxLenFragment;
import buba.electric.mobileelectrician.nec.NecSizeFragment;
import buba.electric.mobileelectrician.puzzle.Game15;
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

import java.util.List;

/**
 * The fragment is its own loader callback, so every restartLoader call in selectCategory delivers
 * its rows back into this adapter.
 */
public class CategoryList extends ListFragment implements LoaderCallbacks<List<CategoryItem>> {

	/**
	 * Private preferences file named by R.string.listsave_name. It holds listPos,
	 * mCurCheckPosition (the category index) and help.
	 */
	private SharedPreferences prefs;
	private Editor editor;
	/**
	 * Bundle passed to onActivityCreated. On tablets, onResume treats null as a fresh start and
	 * reads its positions from preferences instead.
	 */
	private Bundle savedState;
	private CategoryAdapter adapter;
    /**
     * Row of the open calculator within the current category, which is also the highlighted row.
     * It doubles as calcId for openCalculation.
     */
    private int listPos = 0;
    /**
     * Category index 0 to 12. It matches the cases of CategoryLoader.getOptions and the outer
     * switch of openCalculation.
     */
    private int categoryIndex = 0;
    /**
     * Set from R.bool.has_three_panes. When true, calculators open in the calculation pane. When
     * false, they open as separate activities.
     */
    private boolean threePanes = false;
    /**
     * Key chosen by the last matching case in openCalculation and written to preferences under
     * "help". It keeps its previous value when no case sets it.
     */
    private String helpKey = "omlaw1";
    /**
     * Label of the last clicked row, sent to MainCalcActivity. Only onListItemClick sets it, so
     * other paths send the previous label or this initial value.
     */
    private String calcName = "Error";
    /**
     * Set from R.bool.has_tablet. It picks the restore path in onResume and onActivityCreated.
     */
    private boolean hasTablet = false;

    /**
     * The category goes into the arguments under "index". onResume reads it only when hasTablet is
     * false.
     */
    public static CategoryList newInstance(int index) {
    	CategoryList f = new CategoryList();
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }		
	
	/**
	 * The loader id is the category index, so restartLoader(position) in selectCategory builds the
	 * rows of that category.
	 */
	@Override
	public Loader<List<CategoryItem>> onCreateLoader(int id, Bundle args) {
		return new CategoryLoader(getActivity(), id);}

	/**
	 * Restarts the loader for the category. update true keeps listPos and is used when restoring.
	 * update false resets listPos to row 0 and highlights it. Example: selectCategory(3, false) in
	 * three panes sets listPos 0, highlights row 0 and opens WireResistanceFragment.
	 */
	public void selectCategory(int position, boolean update){
    categoryIndex = position;
	getLoaderManager().restartLoader(position, null, this);
    if (!update) {
    	listPos = 0;
    	adapter.setSelectedPosition(listPos); }
	if (threePanes) openCalculation(categoryIndex, listPos);
	}

	/**
	 * The adapter must exist before onActivityCreated and onResume call selectCategory, which uses
	 * it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    hasTablet = getResources().getBoolean(R.bool.has_tablet);
	    if (getResources().getBoolean(R.bool.has_three_panes)) threePanes = true;
        adapter = new CategoryAdapter(getActivity());
	    setListAdapter(adapter);
	    // Mode 0 opens the file as private to the app. The file is separate from the default
	    // preferences the adapter reads the theme from.
	    prefs = getActivity().getSharedPreferences(getString(R.string.listsave_name), 0);
	}

    /**
     * Empties the adapter so no rows from a reset loader stay on screen.
     */
    @Override
    public void onLoaderReset(Loader<List<CategoryItem>> loader) {
      adapter.setItems(null);
    }

    /**
     * Swapping the rows leaves selectedPosition alone, so the highlight stays on the same row
     * number after the new list arrives.
     */
    @Override
    public void onLoadFinished(Loader<List<CategoryItem>> loader,
            List<CategoryItem> data) {
        adapter.setItems(data);
    }

	/**
	 * The row is highlighted only in three panes, because elsewhere the calculator opens in its
	 * own activity and covers this list. The label is captured before openCalculation so the
	 * intent carries this row's name.
	 */
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		if (threePanes) adapter.setSelectedPosition(position);
		calcName = adapter.getItem(position).getLabel();
	    openCalculation(categoryIndex, position);
	    listPos = position;	       
	}

    /**
     * Opens row 10 of category 9, which in three panes is CostFragment with help key "o10".
     * selectCategory(9, false) resets listPos to 0 and, in three panes, briefly opens
     * ShortCircuitFragment. The later openCalculation(9, 10) then replaces it. Without three
     * panes, that call starts MainCalcActivity with catIndex 9 and calcIndex 10.
     */
    public void openDefaultItem() {
		selectCategory(9, false);
		listPos = 10;
		categoryIndex = 9;
		adapter.setSelectedPosition(listPos);
		// The rows arrive from the loader restarted above, not at once. Scrolling to row 10 is
		// therefore posted with a delay instead of run directly.
		getListView().postDelayed(new Runnable() {
			public void run(){
				setSelection(10);				
			}
		},100); //таймер - value=100
	    openCalculation(9, 10);
	}
	
	/**
	 * Dispatches on catId, then on calcId, which is the row position. In three panes, each
	 * matching case shows one fragment and sets helpKey, and the key is then saved. Without three
	 * panes, category 12 rows start their own activities and every other pair is handed to
	 * MainCalcActivity.
	 */
	public void openCalculation(int catId, int calcId) {
		if (threePanes) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			// popBackStack only queues a pop, so the count stays the same during the loop. The
			// loop therefore queues one pop for each entry present at the start, emptying the back
			// stack before the new fragment goes in.
			for (int i = 0 ; i < fragmentManager.getBackStackEntryCount(); i++) {
			fragmentManager.popBackStack(); }
			// A calcId with no case here shows nothing new and leaves helpKey unchanged. The old
			// key is still written to preferences below.
			switch (catId) {
			case 0:
			switch (calcId) {
			case 0:
				showFragment(new OhmLawFragment());
				helpKey = "omlaw0";
				break;
			case 1:
				showFragment(new AcOhmFragment());
				helpKey = "omlaw1";
				break;
			case 2:
				showFragment(new AcResonanceFragment());
				helpKey = "omlaw2";
				break;	
			case 3:
				showFragment(new StarDeltaFragment());
				helpKey = "omlaw3";
				break;		
			case 4:
				showFragment(new WorkCalcFragment());
				helpKey = "omlaw4";
				break;
			case 5:
				showFragment(new DensityFragment());
				helpKey = "omlaw5";
				break;
			case 6:
				showFragment(new TransformerCalcFragment());
				helpKey = "omlaw6";
				break;	
			case 7:
				showFragment(new OhmPowerFragment());
				helpKey = "omlaw7";
				break;
			case 8:
				showFragment(new SnubberFragment());
				helpKey = "omlaw8";
				break;	
			}	
			break;
			case 1:
		switch (calcId) {
		case 0:
		// The same RcConnectFragment class serves two categories, told apart by the "Number"
		// argument: 0 here in the capacitor category, 1 in the resistor category.
		Fragment newFragmentCap = new RcConnectFragment();
		Bundle infoCap = new Bundle();
		infoCap.putInt("Number", 0);
		newFragmentCap.setArguments(infoCap);
		showFragment(newFragmentCap);
		helpKey = "c0";
		break;
		case 1:
			showFragment(new CapacitiveReactanceFragment());
			helpKey = "c1";
			break;
		case 2:
			showFragment(new MotorCapacitorFragment());
			helpKey = "c2";
			break;	
		case 3:
			showFragment(new VdCapCalcFragment());
			helpKey = "c3";
			break;		
		case 4:
			showFragment(new ChargeEnergyFragment());
			helpKey = "c4";
			break;		
		case 5:
			showFragment(new CapCodeFragment());
			helpKey = "c5";
			break;
		case 6:
			showFragment(new SmdCapacitorFragment());
			helpKey = "c6";
			break;
		case 7:
			showFragment(new CapacitorReduceFragment());
			helpKey = "c7";
			break;	
		}
		break;	
		case 2:
			switch (calcId) {
			case 0:
			// "Number" 1 selects the resistor variant of the fragment that the capacitor category
			// opens with 0.
			Fragment newFragment = new RcConnectFragment();
			Bundle info = new Bundle();
			info.putInt("Number", 1);
			newFragment.setArguments(info);
			showFragment(newFragment);
				helpKey = "r0";
				break;
			case 1:
				showFragment(new VoltageDividerFragment());
				helpKey = "r1";
				break;
			case 2:
				showFragment(new LedResistorFragment());
				helpKey = "r2";
				break;	
			case 3:
				showFragment(new ResistorDecodeFragment());
				helpKey = "r3";
				break;		
			case 4:
				showFragment(new ResistorEncodeFragment());
				helpKey = "r4";
				break;
			case 5:
				showFragment(new BridgeCalcFragment());
				helpKey = "r5";
				break;
			case 6:
				showFragment(new SmdCodeFragment());
				helpKey = "r6";
				break;
			case 7:
				showFragment(new SmdCalcFragment());
				helpKey = "r7";
				break;
			case 8:
				showFragment(new ResistorStandardFragment());
				helpKey = "r8";
				break;	
			}					
			break;
			case 3:
			switch (calcId) {
			case 0:
				showFragment(new WireResistanceFragment());
				helpKey = "w0";
				break;
			case 1:
				showFragment(new WireLengthFragment());
				helpKey = "w1";
				break;
			case 2:
				showFragment(new WireSectionFragment());
				helpKey = "w2";
				break;	
			case 3:
				showFragment(new VoltageDropFragment());
				helpKey = "w3";
				break;		
			case 4:
				showFragment(new ResistivityFragment());
				helpKey = "w4";
				break;
			case 5:
				showFragment(new MaxLengthFragment());
				helpKey = "w5";
				break;				
			}					
			break;
			case 4:
			switch (calcId) {
			case 0:
				showFragment(new CurrentCalcFragment());
				helpKey = "pye0";
				break;
			case 1:
				showFragment(new PueSectionFragment());
				helpKey = "pye1";
				break;
			case 2:
				showFragment(new PueBreakerFragment());
				helpKey = "pye2";
				break;	
			case 3:
				showFragment(new CableLengthFragment());
				helpKey = "pye3";
				break;		
			case 4:
				showFragment(new MaxAmpacityFragment());
				helpKey = "pye4";
				break;	
			}					
			break;
			case 5:
			switch (calcId) {
			case 0:
				showFragment(new NecCurrentFragment());
				helpKey = "nec0";
				break;
			case 1:
				showFragment(new NecSizeFragment());
				helpKey = "nec1";
				break;
			case 2:
				showFragment(new NecMaxLenFragment());
				helpKey = "nec2";
				break;	
			case 3:
				showFragment(new NecAmpacityFragment());
				helpKey = "nec3";
				break;
			case 4:
				showFragment(new ConduitCalcFragment());
				helpKey = "nec4";
				break;					
			}					
			break;
			case 6:
			switch (calcId) {
			case 0:
				showFragment(new CsaWireFragment());
				helpKey = "csa0";
				break;
			case 1:
				showFragment(new CsaSectionFragment());
				helpKey = "csa1";
				break;
			case 2:
				showFragment(new MaxCableLengthFragment());
				helpKey = "csa2";
				break;	
			case 3:
				showFragment(new CableMaxPowerFragment());
				helpKey = "csa3";
				break;						
			}					
			break;
			case 7:
			switch (calcId) {
			case 0:
				showFragment(new IecCableFragment());
				helpKey = "iec0";
				break;
			case 1:
				showFragment(new IecFragment());
				helpKey = "iec1";
				break;
			case 2:
				showFragment(new IecMaxLengthFragment());
				helpKey = "iec2";
				break;	
			case 3:
				showFragment(new IecMaxPowerFragment());
				helpKey = "iec3";
				break;						
			}					
			break;
			case 8:
			switch (calcId) {
			case 0:
				showFragment(new MotorAmpsFragment());
				helpKey = "m0";
				break;
			case 1:
				showFragment(new MotorPowerFragment());
				helpKey = "m1";
				break;
			case 2:
				showFragment(new MotorKvaFragment());
				helpKey = "m2";
				break;	
			case 3:
				showFragment(new MotorCosFragment());
				helpKey = "m3";
				break;
			case 4:
				showFragment(new MotorEfficiencyFragment());
				helpKey = "m4";
				break;
			case 5:
				showFragment(new MotorSleepFragment());
				helpKey = "m5";
				break;
			case 6:
				showFragment(new MotorTorqueFragment());
				helpKey = "m6";
				break;
			case 7:
				showFragment(new MotorCosFragment2());
				helpKey = "m7";
				break;
			case 8:
				showFragment(new MotorPumpFragment());
				helpKey = "m8";
				break;
			case 9:
				showFragment(new MotorAirFragment());
				helpKey = "m9";
				break;
			case 10:
				showFragment(new MotorCoolingFragment());
				helpKey = "m10";
				break;
			case 11:
				showFragment(new UnbalVoltageFragment());
				helpKey = "m11";
				break;
			case 12:
				showFragment(new UnbalCurrentFragment());
				helpKey = "m12";
				break;								
			}					
			break;
			case 9:
			switch (calcId) {
			case 0:
				showFragment(new ShortCircuitFragment());
				helpKey = "o0";
				break;
			case 1:
				showFragment(new TransformerShortCircuitFragment());
				helpKey = "o1";
				break;
			case 2:
				showFragment(new WireSafetyFragment());
				helpKey = "o2";
				break;	
			case 3:
				showFragment(new PowerHeatFragment());
				helpKey = "o3";
				break;
			case 4:
				showFragment(new HeaterFragment());
				helpKey = "o4";
				break;
			case 5:
				showFragment(new LeakageCurrentFragment());
				helpKey = "o5";
				break;
			case 6:
				showFragment(new GeneratorFragment());
				helpKey = "o6";
				break;
			case 7:
				showFragment(new IpFragment());
				helpKey = "o7";
				break;
			case 8:
				showFragment(new OtherApplianceFragment());
				helpKey = "o8";
				break;
			case 9:
				showFragment(new ElMagnetFragment());
				helpKey = "o9";
				break;
			case 10:
				showFragment(new CostFragment());
				helpKey = "o10";
				break;
			case 11:
				showFragment(new GroupsFragment());
				helpKey = "o11";
				break;
			case 12:
				showFragment(new UpsCalcFragment());
				helpKey = "o12";
				break;
			case 13:
				showFragment(new UpsTimeFragment());
				helpKey = "o13";
				break;
			case 14:
				showFragment(new TransformerRatingFragment());
				helpKey = "o14";
				break;
			}					
			break;
			case 10:
			switch (calcId) {
			case 0:
				showFragment(new WireSizeConverterFragment());
				helpKey = "conv0";
				break;
			case 1:
				showFragment(new ConvertPowerFragment());
				helpKey = "conv1";
				break;
			case 2:
				showFragment(new SinCosConverterFragment());
				helpKey = "conv2";
				break;	
			case 3:
				showFragment(new AwgConverterFragment());
				helpKey = "conv3";
				break;
			case 4:
				showFragment(new TemperatureConverterFragment());
				helpKey = "conv4";
				break;
			case 5:
				showFragment(new LengthConverterFragment());
				helpKey = "conv5";
				break;
			case 6:
				showFragment(new PressureConverterFragment());
				helpKey = "conv6";
				break;
			case 7:
				showFragment(new ConvertFlowFragment());
				helpKey = "conv7";
				break;
			case 8:
				showFragment(new VolumeConverterFragment());
				helpKey = "conv8";
				break;
			case 9:
				showFragment(new RmsConvertFragment());
				helpKey = "conv9";
				break;
			case 10:
				showFragment(new EnergyConverterFragment());
				helpKey = "conv10";
				break;
			case 11:
				showFragment(new UnitFragment());
				helpKey = "conv11";
				break;
			case 12:
				showFragment(new WeightConverterFragment());
				helpKey = "conv12";
				break;
			case 13:
				showFragment(new TimeConverterFragment());
				helpKey = "conv13";
				break;	
			case 14:
				showFragment(new PowerConverterFragment());
				helpKey = "conv14";
				break;			
			}					
			break;
			case 11:
			switch (calcId) {
			case 0:
				showFragment(new PipeCalcFragment());
				helpKey = "cable0";
				break;
			case 1:
				showFragment(new DrumFragment());
				helpKey = "cable1";
				break;
			case 2:
				showFragment(new CableReelFragment());
				helpKey = "cable2";
				break;	
			case 3:
				showFragment(new CableReactanceFragment());
				helpKey = "cable3";
				break;		
			case 4:
				showFragment(new WireWeightFragment());
				helpKey = "cable4";
				break;
			case 5:
				showFragment(new CableWeightFragment());
				helpKey = "cable5";
				break;
			case 6:
				showFragment(new CableColorFragment());
				helpKey = "cable6";
				break;
			case 7:
				showFragment(new SagCalcFragment());
				helpKey = "cable7";
				break;
			case 8:
				showFragment(new CableLossFragment());
				helpKey = "cable8";
				break;
			case 9:
				showFragment(new EarthCalcFragment());
				helpKey = "cable9";
				break;
			}					
			break;
			// Row 0 shows ReminderFragment in the pane without setting helpKey. Rows 1 and 2 start
			// the Domino and Game15 activities and leave the pane as it is.
			case 12:
				switch (calcId) {
				case 0:
					showFragment(new ReminderFragment());
					break;
				case 1:
	    			Intent intent = new Intent();
		    		intent.setClass(getActivity(), Domino.class);
		    		startActivity(intent);
					break;	
				case 2:
	    			Intent intent_2 = new Intent();
		    		intent_2.setClass(getActivity(), Game15.class);
		    		startActivity(intent_2);
					break;					
			}	

			break;
			}
		    // Runs after every three-pane dispatch, so "help" always holds the key of the last
		    // case that set one.
		    editor = prefs.edit();
		    editor.putString("help", helpKey);
		    editor.apply();			
	    } 
		    else {		
		    	// Without three panes, row 0 of category 12 opens RemActivity instead of a
		    	// fragment.
		    	if (catId == 12 && calcId == 0) startActivity(new Intent(getActivity(), RemActivity.class));
		    	else if (catId == 12 && calcId == 1){
	    			Intent intent = new Intent();
	    			intent.setClass(getActivity(), Domino.class);
	    			startActivity(intent);
		    	}
		    	else if (catId == 12 && calcId == 2){
	    			Intent intent_2 = new Intent();
	    			intent_2.setClass(getActivity(), Game15.class);
	    			startActivity(intent_2);
		    	}		    			    		
		    	else{
		    // Every other category goes through MainCalcActivity, which receives the indices and
		    // label as extras. Example: catId 3 and calcId 3 send catIndex 3, calcIndex 3 and the
		    // label of the clicked row.
		    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
			intent.putExtra("catIndex", catId);
			intent.putExtra("calcIndex", calcId);
			intent.putExtra("calcName", calcName);
			startActivity(intent);}
		}
	}	
	
    /**
     * Replaces whatever is in the calculation_fragment container. The transaction is not added to
     * the back stack, and commit applies it asynchronously.
     */
    void showFragment(Fragment fragment) {
    	FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    	fragmentTransaction.replace(R.id.calculation_fragment, fragment);
    	fragmentTransaction.commit(); }

    /**
     * On tablets with no saved state, the category and row come from the values onPause stored.
     * With saved state, they come from the values onActivityCreated restored. Phones take the
     * category from the "index" argument. Example: stored listPos 4 and mCurCheckPosition 8 load
     * category 8, highlight row 4 and, in three panes, open MotorEfficiencyFragment.
     */
    @Override
    public void onResume() {
  	    	 if (hasTablet){
  		        if (savedState == null) {
  		        	listPos = prefs.getInt("listPos", 0);
  		    		categoryIndex = prefs.getInt("mCurCheckPosition", 0);		        	
  			    	selectCategory(categoryIndex, true);
  			    	adapter.setSelectedPosition(listPos); }
  		        else {
  				    selectCategory(categoryIndex, true);
  				    adapter.setSelectedPosition(listPos); } }
  	    	 else selectCategory(getArguments().getInt("index", 0), true);			
  	    	super.onResume(); }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// A transparent cache colour hint turns off the list's solid scroll background, so the row
		// backgrounds set by the adapter stay visible while scrolling.
		getListView().setCacheColorHint(0x00000000);
    	// Kept so that onResume, which runs later, can tell a restore from a fresh start.
    	savedState = savedInstanceState;
        if(savedInstanceState != null) {
        	listPos = savedInstanceState.getInt("listPos", 0);
        	categoryIndex = savedInstanceState.getInt("catIndex", 0);
        	// Only tablets act on the restored values here. Three panes reselect the category and
        	// highlight the row. Two panes go through reopenCategory instead.
        	if (hasTablet) {
        	   if (threePanes) {
		    	selectCategory(categoryIndex, true);
		    	adapter.setSelectedPosition(listPos); }
		    else reopenCategory(categoryIndex); } } 
    }
 
    /**
     * listPos and catIndex are the keys that onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("listPos", listPos);
        outState.putInt("catIndex", categoryIndex);    	
    }
    
	/**
	 * The row is read from preferences, replacing whatever listPos held before, and then the
	 * calculator is opened again. Row 0 of category 12 is still reopened, while its other rows are
	 * skipped.
	 */
	public void reopenCategory(int catId) {
	     	   listPos = prefs.getInt("listPos", 0); 
	     	   if (catId != 12 || listPos == 0) openCalculation(catId, listPos); // games in category 12 are not relaunched
	}
	
    /**
     * In category 12, listPos is reset to 0 before saving, so a stored position never points at
     * the Domino or Game15 rows. Example: leaving while on row 2 of category 12 stores listPos 0
     * and mCurCheckPosition 12.
     */
    @Override
    public void onPause() {
    super.onPause();
    	if (categoryIndex == 12) {
    		if (listPos != 0) listPos = 0;   		
    	}
    	editor = prefs.edit();
    	editor.putInt("listPos", listPos);
    	editor.putInt("mCurCheckPosition", categoryIndex);
    	editor.apply();
    }
}
