package buba.electric.mobileelectrician.nec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ConduitCalcFragment extends ElectricKeyboardFragment implements TextWatcher {

    //counter used for ids and tags of added views
    private static int tagCounter = 1;
    //	calculation panel buttons
    private Button moreButton;
    //wire insulation types
    private List<String> insulationNames;
    //wire sizes for the first insulation type
    private List<String> wireSizes;
    //	wire sizes for the other insulation types
    private List<String> wireSizesAlt;
    private ElMySpinner conduitTypeSpinner;
    private ElMySpinner fillSpinner;
    //SharedPreference settings
    private SharedPreferences settings;
    //Shared preferences to store app state
    private SharedPreferences statePrefs;
    //conduit and wire tables
    private CableTables tables = new CableTables();
    //    entries of the added rows for serializing
    private List<WireEntry> conduitEntries = new ArrayList<>();
    //	class used for converting units
    private NumberFormatter converter = new NumberFormatter();
    private InputError errorBar;
    private TextView resultSize;
    private TextView resultFill;
    private LinearLayout dataLayout;
    private LayoutInflater inflater;
    //	true on three-pane layouts
    private boolean threePanes = false;
    private CheckBox customCheck;
    //	conduit fill percent
    private int fillPercent;
    //	true when custom rows are added (custom check box)
    private boolean customMode = false;

    //	rebuilds the size spinner of the row whose insulation changed, then recalculates
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View selectedItemView, int pos, long id) {

            // Nothing is rebuilt or recalculated while edited is false, which both the clear
            // button and u() set.
            if (edited) {
                int childCount = dataLayout.getChildCount();
//			go through LinearLayouts of added views
                for (int i = 0; i < childCount; i++) {
                    LinearLayout row = (LinearLayout) dataLayout.getChildAt(i);
                    if (row.getChildAt(0) instanceof ElMySpinner) {
//					when the insulation spinner changed, also change the wire size
//                                spinner by changing its adapter
                        ElMySpinner spIns = (ElMySpinner) row.getChildAt(0);
                        // This listener is shared by the conduit type, fill, insulation, gauge and
                        // unit spinners. Only an insulation spinner matches a row here; the others
                        // skip the loop and go straight to the recalculation.
                        if (spIns.equals(arg0)) {
                            ElMySpinner sp = (ElMySpinner) row.getChildAt(1);
//    						get position of current wire size spinner
                            int typePos = sp.getSelectedItemPosition();
                            sp.setAdapter(null);
                            ArrayAdapter<String> spinnerArrayAdapter;
                            // Insulation position 0 pairs with wireSizes here and with
                            // resistancesSet24 in recalculate. All other positions use
                            // wireSizesAlt and the Set28 arrays, so list positions and table
                            // indexes must stay aligned.
                            if (spIns.getSelectedItemPosition() == 0) {
                                spinnerArrayAdapter = new StringArrayAdapter(
                                        getActivity(), wireSizes);
                            } else {
                                spinnerArrayAdapter = new StringArrayAdapter(
                                        getActivity(), wireSizesAlt);
                            }
                            spinnerArrayAdapter
                                    .setDropDownViewResource(R.layout.spinner_dropdown_item);
                            sp.setAdapter(spinnerArrayAdapter);
                            spinnerArrayAdapter.notifyDataSetChanged();
//    							in case typePos is greater than wire size list, select last item
                            if (typePos > spinnerArrayAdapter.getCount() - 1) {
                                sp.setSelection(
                                        spinnerArrayAdapter.getCount() - 1);
//    								if old selection is fine, then stay selection on new list
                            } else {
                                sp.setSelection(typePos);
                            }
                            // Only one row can own the changed spinner, so the search stops at the
                            // first match.
                            break;
                        }
                    }
                }
                recalculate(edited);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
//			do nothing
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//		layout of this fragment
        layoutId = R.layout.nec_conduit_fill;
//		get Preferences
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
//		store app state
        statePrefs = getActivity().getSharedPreferences(
                getString(R.string.nec_conduit_save_name), 0);

//	insulation type
        insulationNames = new ArrayList<>();
        // The order of this array must match insulation cases 0 to 3 in recalculate, with position
        // 0 paired to wireSizes.
        insulationNames.addAll(Arrays.asList(getResources().getStringArray(
                R.array.nec_insulation)));
//	list of wire sizes
        wireSizes = new ArrayList<>();
        for (int i = 0; i < tables.awgSizesSet24.length; i++) {
            wireSizes.add(String.valueOf(tables.awgSizesSet24[i]));
        }
//	list of wire sizes for the other insulation types
        wireSizesAlt = new ArrayList<>();
        for (int i = 0; i < tables.awgSizesSet28.length; i++) {
            wireSizesAlt.add(String.valueOf(tables.awgSizesSet28[i]));
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
//		check whether we have 3 panes (for correct navigation when more
//		button pressed
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        assert getView() != null;
        Button button = (Button) getView().findViewById(R.id.button_clear);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // This is cleared first so that the emptied fields below only show the error
                // state, and any recalculate(edited) call skips the calculation.
                edited = false;
//			go through LinearLayouts of added views
                for (int i = 0; i < dataLayout.getChildCount(); i++) {
                    LinearLayout row = (LinearLayout) dataLayout.getChildAt(i);
                    for (int a = 0; a < row.getChildCount(); a++) {
                        View child = row.getChildAt(a);
                        if (child instanceof ElMyEdit) {
//                        	cast it as ElMyEdit and clear its content
                            ElMyEdit et = (ElMyEdit) child;
                            et.setText("");
                        }
                    }
                }
            }
        });
//		find button "more" - calculation fragment
        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
//			   on three-pane layouts show the report in the calculation pane
                if (threePanes) {
                    CommentFragment ldf = new CommentFragment();
                    Bundle args = new Bundle();
                    // The report is built at click time from the current result texts and rows.
                    args.putString("datacalc", buildReportHtml());
                    args.putString("app", getResources().getString(R.string.conduit_label));
                    ldf.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Replace whatever is in the calculation pane with
                    // this fragment,
                    // and add the transaction to the back stack
                    transaction.replace(R.id.calculation_fragment, ldf);
                    transaction.addToBackStack((String) null);
                    // Apply the changes
                    transaction.commit();
                } else {
//						explicitly get CALCULATION activity
                    Intent intent = new Intent(getActivity(),
                            MainCalcActivity.class);
                    // Both paths pass the report under "datacalc" and the title under "app".
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources()
                            .getString(R.string.conduit_label));
//				    just launch intent
                    startActivity(intent);

                }
            }
        });

//		linear layout for loading data_load
        dataLayout = (LinearLayout) getView()
                .findViewById(R.id.conduit_data_load);

        inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        errorBar = (InputError) getView().findViewById(
                R.id.errBar);
        resultSize = (TextView) getView().findViewById(R.id.conduit_res_size);
        resultFill = (TextView) getView().findViewById(R.id.conduit_res_fill);
//		scroll view to be able to see last added view
        final ScrollView scr = (ScrollView) getView().findViewById(
                R.id.conduit_data_scroll);
        final ImageView addButton = (ImageView) getView().findViewById(
                R.id.conduit_add_new);
        addButton.setOnTouchListener(consumeTouchListener);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
//		    check which view to add based on values of custom check box
                if (!customMode) {
                    // A row and its WireEntry are always added together. saveEntries reads
                    // conduitEntries by row index, so the list must stay as long as dataLayout and
                    // in the same order.
                    addConduitRow(0, 0, "");
//			add entry to Arraylist for further export
                    conduitEntries.add(new WireEntry(0, 0, "", false));
                } else {
                    addCustomRow("", 0, "");
//			add entry to Arraylist for further export
                    conduitEntries.add(new WireEntry("", 0, "", true));
                }
//		    scroll to the new row
                scr.fullScroll(View.FOCUS_DOWN);
//			focus on last added row
                focusLastRow();
            }
        });
        final ImageView delButton = (ImageView) getView().findViewById(
                R.id.conduit_del_last);
        delButton.setOnTouchListener(consumeTouchListener);
        delButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
//		    remove last row
                if (dataLayout.getChildCount() != 0) {
                    removeLastRow();
                    scr.fullScroll(View.FOCUS_DOWN);
//			focus on last added row
                    focusLastRow();
                }
                // Once the last row is gone there is nothing left to show, so both results are
                // cleared.
                if (dataLayout.getChildCount() == 0) {
                    resultSize.setText("");
                    resultFill.setText("");
                }
            }
        });

//		set conduit type spinner
        conduitTypeSpinner = (ElMySpinner) getView().findViewById(
                R.id.sp_conduit_type);
        conduitTypeSpinner.setOnTouchListener(consumeTouchListener);
//	set conduit spinner adapter
        ArrayAdapter<String> conduitTypeAd;
        // The order of this array must match the typePos cases in computeResult.
        conduitTypeAd = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.nec_conduit_type));
//	    set drop downlist
        conduitTypeAd.setDropDownViewResource(R.layout.spinner_dropdown_item);
//	    attach adapter
        conduitTypeSpinner.setAdapter(conduitTypeAd);
        conduitTypeSpinner.setOnItemSelectedListener(itemSelectedListener);
//		set fill type spinner
        fillSpinner = (ElMySpinner) getView().findViewById(
                R.id.sp_conduit_fill);
        fillSpinner.setOnTouchListener(consumeTouchListener);
//	set conduit fill spinner adapter
        ArrayAdapter<String> fillAd;
        // Fill position 0 selects the per-count percentages in computeResult, and any other
        // position uses 60 %.
        fillAd = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.nec_conduit_fill));
//	    set drop downlist
        fillAd.setDropDownViewResource(R.layout.spinner_dropdown_item);
//	    attach adapter
        fillSpinner.setAdapter(fillAd);
        fillSpinner.setOnItemSelectedListener(itemSelectedListener);
//		checkbox custom
        customCheck = (CheckBox) getView().findViewById(
                R.id.ch_custom);
        customCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The mode only decides the layout of rows added later; existing rows keep theirs.
                customMode = ((CheckBox) v).isChecked();
            }
        });
//	    add one row if settings say so
        if (settings.getBoolean("checkbox_vsd_preference", false) == false) {
            addConduitRow(0, 0, "");
//			add entry to Arraylist for further export
            conduitEntries.add(new WireEntry(0, 0, "", false));
            scr.fullScroll(View.FOCUS_DOWN);
//			focus on last added row
            focusLastRow();
        }
    }

    private void addConduitRow(int typePos, int sizePos, String count) {
        View child = inflater.inflate(R.layout.nec_conduit_data, null);
        LinearLayout row = (LinearLayout) child
                .findViewById(R.id.conduit_data);
        ElMyEdit ec = (ElMyEdit) row.getChildAt(2);
                // The field id and its tag both come from tagCounter, so the counter is advanced
                // after every field set up this way.
                ec.setId(2131755012 - tagCounter);
        ec.setInputType(InputType.TYPE_NULL);
        ec.setOnTouchListener(keyTouchListener);
        ec.setOnFocusChangeListener(focusListener);
//		set tags for keyboard buttons
        ec.setTag(String.valueOf(tagCounter));
        ec.setText(count);
        ec.addTextChangedListener(this);
        ec.setFilters(new InputFilter[]{new DigitInputFilter()});
        ElMySpinner sp = (ElMySpinner) row.getChildAt(0);
        sp.setOnTouchListener(consumeTouchListener);
        sp.setOnItemSelectedListener(itemSelectedListener);
//		set spinner adapter
        ArrayAdapter<String> spinnerArrayAdapter = new StringArrayAdapter(getActivity(),
                insulationNames);
//		set drop downlist
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
//		attach adapter
        sp.setAdapter(spinnerArrayAdapter);
        sp.setSelection(typePos);
//		gauge
        sp = (ElMySpinner) row.getChildAt(1);
        sp.setOnTouchListener(consumeTouchListener);
        sp.setOnItemSelectedListener(itemSelectedListener);

//		set correct spinner adapter based on insulation type
        ArrayAdapter<String> gaugeArrayAdapter;
        if (typePos == 0) {
            gaugeArrayAdapter = new StringArrayAdapter(getActivity(),
                    wireSizes);
        } else {
            gaugeArrayAdapter = new StringArrayAdapter(getActivity(),
                    wireSizesAlt);
        }
//		set drop downlist
        gaugeArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
//		add created spinner into its list
        sp.setAdapter(gaugeArrayAdapter);
//		in case sizePos is greater than wire size list, select last item
        if (sizePos > gaugeArrayAdapter.getCount() - 1) {
            sp.setSelection(gaugeArrayAdapter.getCount() - 1);
//		if old selection is fine, then stay selection on new list
        } else {
            sp.setSelection(sizePos);
        }
        dataLayout.addView(child);
        tagCounter++;
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
    }

    private void addCustomRow(String mDelta, int measureUnit, String count) {
        View child = inflater.inflate(R.layout.nec_conduit_custom, null);
        LinearLayout row = (LinearLayout) child.findViewById(R.id.conduit_custom);
        ElMyEdit ec = (ElMyEdit) row.getChildAt(0);
                ec.setId(2131755012 - tagCounter);
        ec.setInputType(InputType.TYPE_NULL);
        ec.setOnTouchListener(keyTouchListener);
        ec.setOnFocusChangeListener(focusListener);
//		set tags for keyboard buttons
        ec.setTag(String.valueOf(tagCounter));
        ec.setText(mDelta);
        ec.addTextChangedListener(this);
        ec.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // A custom row uses two counter values, one for each of its edit fields.
        tagCounter++;
        ec = (ElMyEdit) row.getChildAt(2);
                ec.setId(2131755012 - tagCounter);
        ec.setInputType(InputType.TYPE_NULL);
        ec.setOnTouchListener(keyTouchListener);
        ec.setOnFocusChangeListener(focusListener);
//		set tags for keyboard buttons
        ec.setTag(String.valueOf(tagCounter));
        ec.setText(count);
        ec.addTextChangedListener(this);
        ec.setFilters(new InputFilter[]{new DigitInputFilter()});
//		measure type
        ElMySpinner sp = (ElMySpinner) row.getChildAt(1);
        // The unit spinner tag takes the counter value of the count field that follows it.
        sp.setTag("spins" + String.valueOf(tagCounter));
        sp.setOnTouchListener(consumeTouchListener);
        sp.setOnItemSelectedListener(itemSelectedListener);
//		set spinner adapter
        ArrayAdapter<String> spinnerArrayAdapter = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.nec_conduit_ed));
//		set drop downlist
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
//		attach adapter
        sp.setAdapter(spinnerArrayAdapter);
        sp.setSelection(measureUnit);
//		increase tag counter for linking buttons with EditText
        dataLayout.addView(child);
        tagCounter++;
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
    }

    /**
     * called when text changes
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
//		    test for edit text content
        if ("".equals(s.toString())
                || ".".equals(s.toString())) {
            showError();
        } else {
            int containsNumbers = 0;
            for (int x = 0; x < dataLayout.getChildCount(); x++) {
                LinearLayout row = (LinearLayout) dataLayout.getChildAt(x);
                // Index 2 is the count field in both row layouts. The area field of a custom row
                // is not checked here.
                ElMyEdit ec = (ElMyEdit) row.getChildAt(2);
                if (ec.getText().length() > 0) {
                    containsNumbers++;
                }
            }
            // The error bar is hidden only when every row has a count, but the calculation below
            // runs either way.
            if (containsNumbers == dataLayout.getChildCount()) {
                errorBar.setVisibility(View.GONE);
            } else {
                collectFlags(errorBar);
            }
            recalculate(edited);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * private method for calculation of all wires intersection of cross sections
     */
    private void recalculate(boolean isEdited) {
        if (isEdited) {
//	    count number of added layouts
            int editFieldsCount = dataLayout.getChildCount();
            // With no rows the previous result texts stay in place; the delete button clears them
            // itself.
            if (editFieldsCount == 0) {
                moreButton.setEnabled(false);
//	        exit from method
                return;
            }
//	    array values for storing cross sections of conductors
            double[] dArray = new double[editFieldsCount];
            double conductorsCrossArea = 0;
            int conductorsCount = 0;
//	    create EditText views from added layouts
            for (int i = 0; i < editFieldsCount; i++) {
                LinearLayout row = (LinearLayout) dataLayout.getChildAt(i);
//			get manual count from EditText
                int manQuant;
//	        get EditText for conductors count
                ElMyEdit count = (ElMyEdit) row.getChildAt(2);

//			try to parse string from EditText to int for count for further calculation
                try {
                    // A blank count, or one too large for int, throws here. The error state is
                    // shown and nothing is summed. A count of 0 adds neither area nor conductors.
                    manQuant = Integer.parseInt(count.getText().toString());
                } catch (NumberFormatException e) {
                    showError();
                    return;
                }
//            standard rows start with an insulation spinner, custom rows with an area field
                if (row.getChildAt(0) instanceof ElMySpinner) {
//		    get insulation type und conductor gauge from corresponding views
                    ElMySpinner insSpinner = (ElMySpinner) row.getChildAt(0);
                    int wireins = insSpinner.getSelectedItemPosition();
                    ElMySpinner awgSpinner = (ElMySpinner) row.getChildAt(1);
                    int wireSize = awgSpinner.getSelectedItemPosition();
//		area of one conductor by insulation type and size, times number of conductors
                    switch (wireins) {
                        case 0:
                            // Insulation positions above 3 hit the default case. That row then
                            // contributes zero area, while its count still adds to
                            // conductorsCount.
                            dArray[i] = tables.resistancesSet24[wireSize];
                            dArray[i] *= manQuant;
                            break;
                        case 1:
                            dArray[i] = tables.ratingsSet28A[wireSize];
                            dArray[i] *= manQuant;
                            break;
                        case 2:
                            dArray[i] = tables.ratingsSet28B[wireSize];
                            dArray[i] *= manQuant;
                            break;
                        case 3:
                            dArray[i] = tables.ratingsSet28C[wireSize];
                            dArray[i] *= manQuant;
                            break;
                        default:
                            break;
                    }
//					user entered a custom conductor area
                } else {
//						get conductor area from EditText
                    ElMyEdit wires = (ElMyEdit) row.getChildAt(0);
                    double wireArea;
                    try {
                        wireArea = Double.parseDouble(wires.getText().toString());
                    } catch (NumberFormatException e) {
                        showError();
                        return;
                    }
//                    get measure unit
                    ElMySpinner dimSp = (ElMySpinner) row.getChildAt(1);
                    int dim = dimSp.getSelectedItemPosition();
//                    convert the area to the unit of the tables
                    switch (dim) {
                        case 0:
                            wireArea = converter.fromSquareInches(wireArea);
                            break;
                        case 1:
                            break;
                        case 2:
                            wireArea = converter.kcmilToMm2(wireArea);
                            break;
                        case 3:
                            wireArea = converter.areaFromInches(wireArea);
                            break;
                        case 4:
                            wireArea = converter.areaFromDiameter(wireArea);
                            break;
                        default:
                            wireArea = 0;
                            break;
                    }
                    dArray[i] = wireArea;
//	    calculate entered number of conductors
                    dArray[i] *= manQuant;
                }
                conductorsCrossArea += dArray[i];
                // The summed count drives the fill percent choice, separately from the summed
                // area.
                conductorsCount += manQuant;
            }
//			get recommended conduit size from Tables
            String[] resultString = computeResult(conductorsCrossArea, conductorsCount);
            resultSize.setText(resultString[0]);
            resultFill.setText(resultString[1]);
            resultSize.setVisibility(View.VISIBLE);
            errorBar.setVisibility(View.GONE);
            moreButton.setEnabled(true);
        }
    }

    private String[] computeResult(double conductorsCrossArea, int conductorsCount) {
// 	error text used when no conduit fits
        String error = (String) getResources().getString(
                R.string.nec_error);
//		get spinner postion to define which conduit type to use
        int typePos = conduitTypeSpinner.getSelectedItemPosition();
//		get spinner position to define the fill method
        int fillPos = fillSpinner.getSelectedItemPosition();
//		array of strings for conduit sizes
        String[] sizes = tables.sizesSet10A;
//	    array of conduit areas
        double[] areas = tables.pricesSet10A;
        // typePos follows the order of the conduit type string array. A position outside 0 to 11
        // keeps the 10A tables assigned above.
        switch (typePos) {
            case 0:
                sizes = tables.sizesSet10A;
                areas = tables.pricesSet10A;
                break;
            case 1:
                sizes = tables.sizesSet6A;
                areas = tables.pricesSet6A;
                break;
            case 2:
                sizes = tables.sizesSet11A;
                areas = tables.pricesSet11A;
                break;
            case 3:
                sizes = tables.sizesSet10B;
                areas = tables.pricesSet10B;
                break;
            case 4:
                sizes = tables.sizesSet7A;
                areas = tables.pricesSet7A;
                break;
            case 5:
                sizes = tables.sizesSet7B;
                areas = tables.pricesSet7B;
                break;
            case 6:
                sizes = tables.sizesSet11B;
                areas = tables.pricesSet11B;
                break;
            case 7:
                sizes = tables.sizesSet12A;
                areas = tables.pricesSet12A;
                break;
            case 8:
                sizes = tables.sizesSet12B;
                areas = tables.pricesSet12B;
                break;
            case 9:
                sizes = tables.sizesSet12C;
                areas = tables.pricesSet12C;
                break;
            case 10:
                sizes = tables.sizesSet10C;
                areas = tables.pricesSet10C;
                break;
            case 11:
                sizes = tables.sizesSet6B;
                areas = tables.pricesSet6B;
                break;
        }
//		NEC method of fill
        if (fillPos == 0)
//			fill percent by number of conductors
        {
            // conductorsCount is the sum of the counts over all rows, not the number of rows. Two
            // rows with count 1 give 31 %, one row with count 3 gives 40 %, and a total of 0 also
            // falls through to 40 %.
            switch (conductorsCount) {
//				1 conductor in conduit
                case 1:
                    fillPercent = 53;
                    break;
//				2 conductors in conduit
                case 2:
                    fillPercent = 31;
                    break;
//				any other number of conductors
                default:
                    fillPercent = 40;
                    break;
            }
//					other method
        } else {
            fillPercent = 60;
        }
//		iterate through array of conduits sizes
        for (int area = 0; area < areas.length; area++) {
//			calculate which conduit fits
            if (conductorsCrossArea <= Math.round(fillPercent * (areas[area] / 100))) {
//				get fill percent for this conduit size
                double percent = 100 / (areas[area] / conductorsCrossArea);
//					to prevent printing '0' results
                if (percent == 0) {
                    return new String[]{"", ""};
//	    transform result double to string
                } else {
                    String result = String.valueOf(NumberFormatter.formatValue(percent, 2));
//					return conduit size and calculated fill
                    return new String[]{sizes[area] + "''", result + " " + "%"};
                }
            }
        }
        return new String[]{error, ""};
    }

    private void focusLastRow() {
//			focus on last added row
        if (dataLayout.getChildCount() != 0) {
            LinearLayout ll = (LinearLayout) dataLayout
                    .getChildAt(dataLayout.getChildCount() - 1);
            // Index 2 is the count field in both layouts, so focus always lands on a count.
            ElMyEdit et = (ElMyEdit) ll.getChildAt(2);
            et.requestFocus();
            et.setSelection(et.getText().length());
        }
    }

    private void reloadRows() {
//        if old entries exist, delete and recreate
        if (conduitEntries != null && conduitEntries.size() > 0) {
//		    clear array of previous entries
            conduitEntries.clear();
        }
//        if data views exist, remove them all to then add again
        if (dataLayout != null && dataLayout.getChildCount() > 0) {
            dataLayout.removeAllViews();
        }
        // The loaded list replaces conduitEntries, so the add methods below do not append entries
        // again. A missing or unreadable file gives no rows.
        conduitEntries = loadEntries();
//				reassign EditText content and depending views from entries arraylist
        if (conduitEntries.size() > 0) {
            for (int i = 0; i < conduitEntries.size(); i++) {
//								if isCustom is false we have row with regular values
                if (conduitEntries.get(i).isSelected() == false) {
//									reassign values
                    addConduitRow(conduitEntries.get(i).getCount(),
                            conduitEntries.get(i).getSizeIndex(),
                            conduitEntries.get(i).getLabel());
                } else {
//								reassign custom values
                    addCustomRow(conduitEntries.get(i).getSizeName(),
                            conduitEntries.get(i).getSizeIndex(),
                            conduitEntries.get(i).getLabel());
                }
            }
        }
    }

    private void saveEntries() {
//		save list of entries
//		collect layouts
        for (int i = 0; i < dataLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) dataLayout.getChildAt(i);
            if (row.getChildAt(0) instanceof ElMySpinner) {
//            get corresponding spinner
                ElMySpinner sp = (ElMySpinner) row.getChildAt(0);
//			add selected item to ArrayList for further export
                conduitEntries.get(i).setCount(sp.getSelectedItemPosition());
            } else {
//            get corresponding EditText
                ElMyEdit custdim = (ElMyEdit) row.getChildAt(0);
//			add selected item to ArrayList for further export
                conduitEntries.get(i).setSizeName(custdim.getText().toString());
            }
//			add selected item to ArrayList for further export
            ElMySpinner sp = (ElMySpinner) row.getChildAt(1);
            conduitEntries.get(i).setSizeIndex(sp.getSelectedItemPosition());
//			add selected item to ArrayList for further export
            ElMyEdit cabnum = (ElMyEdit) row.getChildAt(2);
            conduitEntries.get(i).setLabel(cabnum.getText().toString());
        }
        FileOutputStream fos = null;
        try {
            // The whole list is written to the file "conduit", the same name loadEntries reads.
            // Any failure is only printed.
            fos = getActivity().openFileOutput("conduit",
                    Context.MODE_PRIVATE);
//			save object into file
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(conduitEntries);
            os.close();
//			report save error
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
//			ignore close errors
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<WireEntry> loadEntries() {
//			load saved objects or create new one
        List<WireEntry> list = new ArrayList<>();
        FileInputStream fis = null;
        ObjectInputStream is;
        List<WireEntry> loaded;
        try {
            fis = getActivity().openFileInput("conduit");
            is = new ObjectInputStream(fis);
//            fill in list
            loaded = (List<WireEntry>) is.readObject();
        } catch (Exception e) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
//			ignore close errors
                }
            }
//			nothing saved yet, return empty list
            return list;
        }
//			close file
        try {
            is.close();
        } catch (Exception e) {
//			ignore close errors
        }
//		return list of saved objects
        return loaded;
    }

    /**
     * The more button is disabled here so that no report is built from the cleared results.
     */
    private void showError() {
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        resultFill.setText("");
        resultSize.setText("");
        resultSize.setVisibility(View.GONE);
        moreButton.setEnabled(false);
    }

    private String buildReportHtml() {
//		build calculation results
        String resEntry = "<tr><td>"
                + getResources().getString(R.string.conduit_res) + "</td><td style ='width:25%;'>"
                + resultSize.getText().toString() + "</td></tr>"
                + "<tr><td>" + getResources().getString(R.string.conduit_fill)
                + "</td><td style ='width:25%;'>" + resultFill.getText().toString() + "</td></tr>";
//		build wires summary table header
        String lngth = "<th style ='height: 20px;'>"
                + getResources().getString(R.string.conduit_insulation_size)
                + "</th>";
        String delta = "<th  style ='width:25%;height:20px;'>"
                + getResources().getString(R.string.conduit_gauge)
                + "</th>";
        String num = "<th  style ='width:25%;height:20px;'>"
                + getResources().getString(R.string.conduit_amount)
                + "</th>";
//		build entire header
        String header = "<tr>" + lngth + delta + num + "</tr>";
//			conduit type table first row data
        String wireType = "<tr><td colspan = 3>"
                + conduitTypeSpinner.getSelectedItem().toString() + "</td></tr>";
//			fill percent row
        String method = "<tr><td colspan = 2>" + getResources().getString(R.string.conduit_fill)
                + "</td><td style ='width:25%;'>" + fillPercent + " " + "%</td></tr>";
//		get string from rows
        String data = buildRowsHtml();
//        style sheet for the report
        String col = loadReportText();
//        get current time
        String timeStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        return "<!doctype html>"
//                if the current layout is rtl, add rtl attribute
                + (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "")
                + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "<meta name='author' content=''>"
                + "<style type='text/css'>" + col + "</style></head><body>"
                + "<div class='content'>"
                + "<p align='center'><i>"
                + getResources().getString(R.string.conduit_label) + "</i></p>"
                + "<table width=100%><tr><th  colspan = 3 >"
                + getResources().getString(R.string.res_calc_label)
                + "</th></tr>" + resEntry + "</table>"
                + "<p></p><table width=100%><tr><th  colspan = 3 >"
                + getResources().getString(R.string.res_data_label) + "</th></tr>"
                + wireType + method + header + data + "</table>"
                + "<p align = 'right'>" + timeStamp
                + "</p></div></body></html>";
    }

    private String buildRowsHtml() {
//		build string for cleaner look
        int layouts = dataLayout.getChildCount();
        List<String> cablestr = new ArrayList<>();
//		create table rows from added layouts
        for (int i = 0; i < layouts; i++) {
            LinearLayout row = (LinearLayout) dataLayout.getChildAt(i);
//			get manual count from EditText
            ElMyEdit count = (ElMyEdit) row.getChildAt(2);
//					table conductors
            if (row.getChildAt(0) instanceof ElMySpinner) {
                ElMySpinner ins = (ElMySpinner) row.getChildAt(0);
                ElMySpinner s = (ElMySpinner) row.getChildAt(1);
                cablestr.add("<tr><td>" + ins.getSelectedItem().toString()
                        + "</td><td style ='width:25%;'>" + s.getSelectedItem().toString()
                        + "</td><td style ='width:25%;'>" + count.getText().toString() + "</td></tr>");
//					custom conductors
            } else {
                ElMyEdit sizeEt = (ElMyEdit) row.getChildAt(0);
                ElMySpinner sp = (ElMySpinner) row.getChildAt(1);
                cablestr.add("<tr><td>" + sizeEt.getText().toString()
                        + "</td><td style ='width:25%;'>" + sp.getSelectedItem().toString() + "</td>"
                        + "<td style ='width:25%;'>" + count.getText().toString() + "</td></tr>");
            }
        }
//				get string data from cablestr ArrayList
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < cablestr.size(); i++) {
            builder.append(cablestr.get(i));
        }
        return builder.toString();
    }

    /**
     * Delete last added row
     */
    private void removeLastRow() {
//		test if there is a row to delete
        if (dataLayout.getChildCount() != 0) {
            dataLayout.removeViewAt(dataLayout.getChildCount() - 1);
        }
//		ArrayList must follow dataLayout as EditText and entry class expected to be in sync
        if (conduitEntries.size() != 0) {
            conduitEntries.remove(conduitEntries.size() - 1);
        }
//		this was not the last row
        if (dataLayout.getChildCount() != 0) {
//	    collect flags
            collectFlags(errorBar);
            // The counter moves back by one for each removed row. It is reset to 1 only when no
            // rows are left.
            tagCounter--;
        } else { //					all rows were deleted, start again with first
            errorBar.setVisibility(View.GONE);
            tagCounter = 1;
            resultFill.setText("");
            resultSize.setText("");
        }
        recalculate(edited);
    }

    @Override
    public void onStart() {
        super.onStart();
        // These keys must match those written in u(). The defaults give the first conduit type and
        // fill method, custom mode off, and a counter of 1.
        conduitTypeSpinner.setSelection(statePrefs.getInt("type_cond", 0));
        fillSpinner.setSelection(statePrefs.getInt("sp_fill", 0));
        customMode = statePrefs.getBoolean("ch_custom", false);
        // tagCounter is static, so this restored value is shared by every instance of the
        // fragment.
        tagCounter = statePrefs.getInt("num_obj", 1);
        if (customMode) {
            customCheck.setChecked(true);
        } else {
            customCheck.setChecked(false);
        }
//		rebuild rows from saved entries
        reloadRows();
        // true is passed so the result is rebuilt even though u() left edited false.
        recalculate(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor store = statePrefs.edit();
        store.putInt("type_cond", conduitTypeSpinner.getSelectedItemPosition());
        store.putInt("sp_fill", fillSpinner.getSelectedItemPosition());
        store.putBoolean("ch_custom", customCheck.isChecked());
        // The counter is saved so that rows added after a restore continue from the same value.
        store.putInt("num_obj", tagCounter);
        store.apply();
//				stop recalculation of anything while in background
        edited = false;
//				save all conductor entries before exit
        saveEntries();
    }
}
