/*
 * Computes how many metres of cable fit on a drum from four typed sizes, shows the figure, and
 * builds an HTML report for the more button. Each edit to a field or unit spinner reaches
 * calculate through the text watcher or an item listener. calculate converts three of the sizes to
 * millimetres, derives turns per layer and layer count, and then either shows the length or falls
 * back to getClipboardText, which hides the result and shows the error bar. The inherited edited
 * flag gates this: onPause and the clear button set it false, and onStart restores the saved
 * values and then forces calculate(true). Views are found in onActivityCreated, which the
 * lifecycle runs before onStart and before any listener fires.
 */
package buba.electric.mobileelectrician.cableloss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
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
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;


public class DrumFragment extends ElectricKeyboardFragment implements TextWatcher {

	/**
	 * The order A, B, C, S matches the report rows and the preference keys a, b, c, s.
	 */
	private ElMyEdit inputA = null, inputB = null, inputC = null, inputS = null;
	private Button moreButton;
	private InputError errorBar;

	/**
	 * Unit spinners for A, B and C; each selected position is the unit index passed to convertUnit
	 * and saved under ea, eb or ec.
	 */
	private ElMySpinner spinnerA = null, spinnerB = null, spinnerC = null;
	private TextView resultView = null;
	private SharedPreferences prefs46;
	/**
	 * Set from the has_three_panes resource; it decides whether the report opens in a side pane or
	 * a new activity.
	 */
	private boolean threePanes = false;
	/**
	 * Last computed length with its unit word, used in the report's result row; it keeps its old
	 * value while input is invalid, when the more button is disabled.
	 */
	private String resultText = "";

	/**
	 * Fills a ten-slot positional template with String.format: slot 1 is the CSS from
	 * loadReportText, slot 4 the result row, slots 6 to 9 the input rows and slot 10 the current
	 * date and time in the default locale. Literal percent signs in the template are doubled to
	 * %%, while the width:35% in the row strings needs no escape because it arrives as an
	 * argument.
	 */
	private String buildReportHtml() {
		String htmlTemplate;
		String retString;
		// A layout direction of 1 means right-to-left, which adds a dir='rtl' html tag before the
		// normal one.
		htmlTemplate = "<!doctype html>" + (android.support.v4.view.ViewCompat.getLayoutDirection(getView())== 1 ?"<HTML dir='rtl'>":"")
				+ "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
				"<meta name='author' content=''><style type='text/css'>%1$s</style></head>" +
				"<body><div class='content'>" +
				"<p align='center'><i>%2$s</i></p>" +
				//**************** res table
				"<table width=100%%><tr><th  colspan = 2>%3$s</th></tr>" +
				"%4$s" +		// Res
				"</table>" +
				//**************** input table
				"<p></p><table width=100%%><tr><th  colspan = 2 >%5$s</th></tr>" +
				"%6$s" + 	// inputA
				"%7$s" + 	// inputB
				"%8$s" + 	// inputC
				"%9$s";		// inputS
		//%10$s date
		htmlTemplate += "</table>" +

				"<p align = 'right'>%10$s</p>" +
				"</div>" +
				"</body></html>";

		// Each value is paired with the label of its selected unit; S has no spinner, so it is
		// shown bare.
		String inputAText = inputA.getText().toString() + " " + spinnerA.getSelectedItem().toString();
		String inputBText = inputB.getText().toString() + " " + spinnerB.getSelectedItem().toString();
		String inputCText = inputC.getText().toString() + " " + spinnerC.getSelectedItem().toString();
		String inputSText = inputS.getText().toString();
		String resCalcText = "<tr><td>" + getResources().getString(R.string.drum_res) + "</td><td style ='width:35%;'>" + resultText+"</td></tr>";
		String inputAField = "<tr><td>"+ getResources().getString(R.string.drumF)+"</td><td style ='width:35%;'>"+inputAText+"</td></tr>";
		String inputBField = "<tr><td>"+ getResources().getString(R.string.drumB)+"</td><td style ='width:35%;'>"+inputBText+"</td></tr>";
		String inputCField = "<tr><td>"+ getResources().getString(R.string.drumL)+"</td><td style ='width:35%;'>"+inputCText+"</td></tr>";
		String inputSField = "<tr><td>"+ getResources().getString(R.string.drum_cab_dm)+"</td><td style ='width:35%;'>"+inputSText+"</td></tr>";
		String cssTemp = loadReportText();
		String currentDateandTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
		retString = String.format(htmlTemplate, cssTemp, getResources().getString(R.string.drum_name),
				getResources().getString(R.string.res_calc_label), resCalcText, getResources().getString(R.string.res_data_label),
				inputAField,inputBField, inputCField, inputSField, currentDateandTime);

		return retString;
	}

	/**
	 * Returns millimetres by spinner index. Index 1 divides by inches per millimetre, so 2 in
	 * gives about 50.8 mm; index 2 multiplies by 10 and index 3 by 1000. Any other index falls
	 * through unchanged.
	 */
	double convertUnit(double inVal, int i) {

		switch (i) {
			case 0:
				return inVal; //mm
			case 1:
				return inVal / 0.0393700787402; //inch
			case 2:
				return inVal * 10.0;  //sm
			case 3:
				return inVal * 1000.0; //m
		}
		return inVal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.other_drum;
		// Mode 0 is MODE_PRIVATE.
		prefs46 = getActivity().getSharedPreferences(getString(R.string.drumsave_name), 0);
	}

	/**
	 * Does nothing when afterEdit is false, so callers that pass the edited flag compute only
	 * while editing is active; onStart passes true to force a pass.
	 */
	void calculate(boolean afterEdit) {
		if (afterEdit) {
			int ea, eb, ec;
			ea = spinnerA.getSelectedItemPosition();
			eb = spinnerB.getSelectedItemPosition();
			ec = spinnerC.getSelectedItemPosition();
			double valA = 0, valB = 0, valC = 0, valS = 0;

			// A blank or malformed field throws NumberFormatException, so any empty field puts the
			// screen in the error state instead.
			try {
				valA = Double.parseDouble(inputA.getText().toString());
				valB = Double.parseDouble(inputB.getText().toString());
				valC = Double.parseDouble(inputC.getText().toString());
				valS = Double.parseDouble(inputS.getText().toString());
			} catch (Exception e) {
				getClipboardText();
				return;
			}
			// Zero in any field counts as invalid; S equal to 0 would otherwise divide by zero
			// below.
			if (valA == 0 || valB == 0 || valC == 0 || valS == 0) {
				getClipboardText();
				return;
			}

			// S is not converted and is used as entered, alongside the millimetre values.
			valA = convertUnit(valA, ea);
			valB = convertUnit(valB, eb);
			valC = convertUnit(valC, ec);

			// turns per layer and number of layers on the drum
			double turns = Math.round(valC / valS - 2.0);
			// Example, all in mm, with A=1000, B=500, C=600, S=20: turns = round(600/20 - 2) = 28;
			// layers = round((250 - 20)/20) = round(11.5) = 12; mean diameter = 500 + (1000 - 40 -
			// 500)/2 = 730; so L = round(730 * PI * 12 * 28 / 1000) = round(770.57) = 771.
			double layers = Math.round(((valA - valB) / 2.0 - valS) / valS);
			// cable length in metres: mean winding diameter * PI * layers * turns
			double L = Math.round((valB + (valA - 2 * valS - valB) / 2.0) * Math.PI * layers * turns / 1000.0);

			// A drum too small for one layer or turn gives a negative count, and the length is then
			// shown as 0.
			resultText = String.valueOf (Math.round(L <= 0 || turns <= 0 || layers <= 0 ? 0 : L)) + " " + getResources().getString(R.string.metr_ed);

			resultView.setText(getResources().getString(R.string.drum_res).concat("\n\n").concat(resultText));
			// A successful pass undoes getClipboardText: the error bar is hidden and the more
			// button is enabled.
			errorBar.setVisibility(View.GONE);
			resultView.setVisibility(View.VISIBLE);
			moreButton.setEnabled(true);

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { // вызывается после изменения текст
		// An empty field or a lone decimal point cannot be parsed, so the result is cleared at
		// once without calling calculate.
		if ("".equals(s.toString()) || ".".equals(s.toString())) {
			getClipboardText();
			return;
		}
		calculate(edited);
	}

	/**
	 * Puts the screen in the invalid-input state: the result is emptied and hidden, the error bar
	 * is shown and passed to collectFlags, and the more button is disabled so no report is built
	 * from a stale resultText.
	 */
	void getClipboardText() {
		resultView.setText("");
		resultView.setVisibility(View.INVISIBLE);
		errorBar.setVisibility(View.VISIBLE);
		collectFlags(errorBar);
		moreButton.setEnabled(false);
	}

	@Override
	public void afterTextChanged(Editable s) {}

    @Override
    public void onPause() {
        super.onPause();
        // With edited false, the text and spinner events fired while onStart restores values skip
        // calculate; onStart then runs one forced pass.
        edited = false;
        SharedPreferences.Editor ed = prefs46.edit();
        ed.putString("a", inputA.getText().toString());
        ed.putString("b", inputB.getText().toString());
        ed.putString("c", inputC.getText().toString());
        ed.putString("s", inputS.getText().toString());
        ed.putInt("ea", spinnerA.getSelectedItemPosition());
        ed.putInt("eb", spinnerB.getSelectedItemPosition());
        ed.putInt("ec", spinnerC.getSelectedItemPosition());
        // The keys written here must match those read in onStart.
        ed.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Missing keys default to unit index 0 and empty text, and empty text leaves the error
        // state showing.
        spinnerA.setSelection(prefs46.getInt("ea", 0));
        spinnerB.setSelection(prefs46.getInt("eb", 0));
        spinnerC.setSelection(prefs46.getInt("ec", 0));
        inputA.setText(prefs46.getString("a", ""));
        inputB.setText(prefs46.getString("b", ""));
        inputC.setText(prefs46.getString("c", ""));
        inputS.setText(prefs46.getString("s", ""));
        inputA.requestFocus();
        calculate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            threePanes = true;
        }
        View v1 = getView();
        assert v1 != null;
        Button button = (Button) getView().findViewById(R.id.button_clear);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Cleared before the fields are emptied so the spinner resets do not calculate;
				// each empty text still reaches getClipboardText through onTextChanged.
				edited = false;
				inputA.setText("");
				inputB.setText("");
				inputC.setText("");
				inputS.setText("");
				spinnerA.setSelection(0);
				spinnerB.setSelection(0);
				spinnerC.setSelection(0);
				getClipboardText();
			}
		});

		moreButton = (Button) getView().findViewById(R.id.button_more);
		moreButton.setEnabled(true);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wide layouts replace the calculation pane with a CommentFragment and push it on
				// the back stack so Back returns here; otherwise the same datacalc and app values
				// go to a new MainCalcActivity.
				if (threePanes) {
					CommentFragment commentsFragment = new CommentFragment();
					Bundle args = new Bundle();
					args.putString("datacalc", buildReportHtml());
					args.putString("app", getResources().getString(R.string.drum_name));
					commentsFragment.setArguments(args);
					//load in right panel
					android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.calculation_fragment, commentsFragment);
					ft.addToBackStack((String) null);
					ft.commit();
				} else {
					Intent intent = new Intent(getActivity(), MainCalcActivity.class);
					intent.putExtra("catIndex", 41);
					intent.putExtra("datacalc", buildReportHtml());
					intent.putExtra("app", getResources().getString(R.string.drum_name));
					startActivity(intent);
				}
			}
		});
		// Both views are used by calculate and getClipboardText, so they are found before the
		// inputs get this fragment as a text watcher.
		errorBar = (InputError) getView().findViewById(R.id.errBar);
		resultView = (TextView) getView().findViewById(R.id.drum_res);

		inputA = (ElMyEdit) getView().findViewById(R.id.et_sd_A);
		// TYPE_NULL keeps the system soft keyboard away; typing arrives through the inherited
		// keyTouchListener and focusListener.
		inputA.setInputType(InputType.TYPE_NULL);
		inputA.setOnTouchListener(keyTouchListener);
		inputA.setOnFocusChangeListener(focusListener);
		inputA.addTextChangedListener(this);
		inputB = (ElMyEdit) getView().findViewById(R.id.et_sd_B);
		inputB.setInputType(InputType.TYPE_NULL);
		inputB.setOnTouchListener(keyTouchListener);
		inputB.setOnFocusChangeListener(focusListener);
		inputB.addTextChangedListener(this);
		inputC = (ElMyEdit) getView().findViewById(R.id.et_sd_C);
		inputC.setInputType(InputType.TYPE_NULL);
		inputC.setOnTouchListener(keyTouchListener);
		inputC.setOnFocusChangeListener(focusListener);
		inputC.addTextChangedListener(this);
		inputS = (ElMyEdit) getView().findViewById(R.id.et_sd_S);
		inputS.setInputType(InputType.TYPE_NULL);
		inputS.setOnTouchListener(keyTouchListener);
		inputS.setOnFocusChangeListener(focusListener);
		inputS.addTextChangedListener(this);

		spinnerA = (ElMySpinner) getView().findViewById(R.id.sp_sd_A);
		// All three spinners use the same drum_L list, so an index means the same unit in
		// convertUnit for A, B and C.
		ArrayAdapter<String> spinAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.drum_L));
		spinAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerA.setAdapter(spinAdapter);
		spinnerA.setOnTouchListener(consumeTouchListener);
		spinnerA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				// A unit change recomputes only while edited is true.
				calculate(edited);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerB = (ElMySpinner) getView().findViewById(R.id.sp_sd_B);
		spinAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.drum_L));
		spinAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerB.setAdapter(spinAdapter);
		spinnerB.setOnTouchListener(consumeTouchListener);
		spinnerB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				calculate(edited);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinnerC = (ElMySpinner) getView().findViewById(R.id.sp_sd_C);
		spinAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.drum_L));
		spinAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerC.setAdapter(spinAdapter);
		spinnerC.setOnTouchListener(consumeTouchListener);
		spinnerC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				calculate(edited);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// setFilters replaces any filters already on the field with DecimalInputFilter2 alone.
		inputA.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		inputB.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		inputC.setFilters(new InputFilter[]{new DecimalInputFilter2()});
		inputS.setFilters(new InputFilter[]{new DecimalInputFilter2()});

	}


}
