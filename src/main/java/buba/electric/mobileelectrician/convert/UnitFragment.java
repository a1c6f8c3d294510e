/*
 * Converts a number entered with a chosen metric prefix into the base unit and seven other
 * prefixes, from pico to giga, and shows them in eight text views. Input arrives through the
 * keyboard inherited from ElectricKeyboardFragment. Text changes and both spinners all lead into
 * showResults, which converts once to the base unit and then out to each prefix index. The entered
 * text and both spinner positions are saved to SharedPreferences in onPause and restored in
 * onStart. The "more" button turns the results shown into an HTML report, opened in a
 * CommentFragment on three-pane layouts or through MainCalcActivity otherwise.
 */
package buba.electric.mobileelectrician.convert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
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
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.LimitedNumberInputFilter;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class UnitFragment extends ElectricKeyboardFragment {
private ElMyEdit unitEdit = null;
private ElMySpinner unitSpinner = null, nameSpinner = null;
/**
 * Instance used for toBaseUnit and fromBaseUnit; formatValue is called statically on the class
 * instead.
 */
private NumberFormatter converter = new NumberFormatter();
private TextView	noneResult, milliResult, microResult, nanoResult,picoResult, 
				    kiloResult, megaResult, gigaResult;
/**
 * Picks how the report opens: an in-place fragment when true, a new activity when false.
 */
private boolean hasThreePanes = false;
/**
 * Private preference file holding three keys: "tun" for the entered text, "spun" for the prefix
 * spinner position and "spnm" for the unit name spinner position.
 */
private SharedPreferences prefs22;
/**
 * siUnits is indexed by nameSpinner position to get the unit suffix. unitSymbols is indexed by
 * prefix index, where 0 to 3 and 5 to 7 are used for the result rows.
 */
List<String> siUnits, unitSymbols;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	layoutId = R.layout.convert_unit;
	prefs22 = getActivity().getSharedPreferences(getString(R.string.unitsave_name), Context.MODE_PRIVATE);

}

@Override
public void onStart() {
    super.onStart();
	// onStart runs after onActivityCreated, so the views exist here. The defaults "1", 4 and 0
	// match the state set up in onActivityCreated.
	unitEdit.setText(prefs22.getString("tun", "1"));
	unitSpinner.setSelection(prefs22.getInt("spun", 4));
	nameSpinner.setSelection(prefs22.getInt("spnm", 0));
	unitEdit.requestFocus();
	// Passing true forces a full recompute even though edited was cleared in onPause. Otherwise
	// the restored text and selections would leave the results stale.
	showResults(true);
}

@Override
public void onPause() {
	super.onPause();
	
	// Cleared before saving, so the programmatic setText and setSelection calls in onStart go
	// through showResults(false). That call does nothing, until the explicit showResults(true).
	edited = false;
	SharedPreferences.Editor ed = prefs22.edit();
	ed.putString("tun", unitEdit.getText().toString());
	ed.putInt("spun", unitSpinner.getSelectedItemPosition());
	ed.putInt("spnm", nameSpinner.getSelectedItemPosition());
	ed.apply();
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	// Copied into ArrayLists so the lists can be indexed by spinner position in showResults.
	siUnits = new ArrayList<> ();
	siUnits.addAll(Arrays.asList(getResources().getStringArray(R.array.unit_ed_si)));
	unitSymbols = new ArrayList<> ();
	unitSymbols.addAll(Arrays.asList(getResources().getStringArray(R.array.unit_ed)));

	if (getResources().getBoolean(R.bool.has_three_panes)) {
		hasThreePanes = true;
	}
	assert getView() != null;
	Button reset = getView().findViewById(R.id.button_clear);
	reset.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// Resetting edited first makes the setSelection calls below reach showResults(false),
			// a no-op. This keeps the cleared results from being refilled.
			edited = false;
			unitEdit.setText("");
			unitSpinner.setSelection(4);
			nameSpinner.setSelection(0);
			clearResults();
		}
	});

	Button more = getView().findViewById(R.id.button_more);
	more.setEnabled(true);
	more.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// On three panes the report replaces calculation_fragment in place and is added to the
			// back stack, so Back returns to this converter.
			if (hasThreePanes) {
				CommentFragment cf = new CommentFragment();
				Bundle args = new Bundle();

				args.putString("datacalc", buildReportHtml());
				args.putString("app", getResources().getString(R.string.conv_unit_label));
				cf.setArguments(args);
				
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.calculation_fragment, cf);
				fragmentTransaction.addToBackStack((String) null);
				fragmentTransaction.commit();
			} else {
				// Single-pane layouts hand the same report HTML and label to MainCalcActivity,
				// with "catIndex" passed as 41.
				Intent intent = new Intent(getActivity(), MainCalcActivity.class);
				intent.putExtra("catIndex", 41);
				intent.putExtra("datacalc", buildReportHtml());
				intent.putExtra("app", getResources().getString(R.string.conv_unit_label));
				startActivity(intent);
			}
		}
	});
        
	noneResult = getView().findViewById(R.id.resnone);
	milliResult = getView().findViewById(R.id.resmilli);
	microResult = getView().findViewById(R.id.resmicro);
	picoResult = getView().findViewById(R.id.respico);
	megaResult = getView().findViewById(R.id.resmega);
	gigaResult = getView().findViewById(R.id.resgiga);
	kiloResult = getView().findViewById(R.id.reskilo);
	nanoResult = getView().findViewById(R.id.resnano);
	unitEdit = getView().findViewById(R.id.editUnit);
	// TYPE_NULL keeps the system soft keyboard from opening. Digits come through the inherited
	// keyTouchListener instead.
	unitEdit.setInputType(InputType.TYPE_NULL);
	unitEdit.setOnTouchListener(keyTouchListener);
	unitEdit.setOnFocusChangeListener(focusListener);
	unitEdit.setFilters(new InputFilter[] { new LimitedNumberInputFilter() });
	// Set before the TextWatcher is attached, so this first value triggers no showResults call.
	unitEdit.setText("1");
	unitEdit.addTextChangedListener(new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}
 
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}
 
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			// An empty field or a lone "." cannot be parsed, so the results are cleared whatever
			// edited holds.
			if ("".equals(s.toString()) || ".".equals(s.toString())) {
				clearResults();
			} else {
				// Uses the inherited edited flag, so text set by code while edited is false leaves
				// the results as they are.
				showResults(edited);
			}
		}
	});

	unitSpinner = getView().findViewById(R.id.spinnerUnit);
	ArrayAdapter<String> typeAdapter = new StringArrayAdapter(getActivity(), 
			getResources().getStringArray(R.array.unit_ed_name));
	typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);   
	unitSpinner.setAdapter(typeAdapter);
	// Position 4 is the prefix position that buildReportHtml prints as " -- ". It is also the
	// default in onStart and after reset.
	unitSpinner.setSelection(4);
	// consumeTouchListener is inherited from the keyboard base fragment.
	unitSpinner.setOnTouchListener(consumeTouchListener);
	unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		public  void onItemSelected(AdapterView<?> arg0, View arg1,  int arg2, long arg3) { 
			showResults(edited);
		}

		public  void onNothingSelected(AdapterView<?> arg0) {
		}
	});

	nameSpinner = getView().findViewById(R.id.spinnerName);
	// The adapter variable is reused for the unit name spinner.
	typeAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.unit_name));
	typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);   
	nameSpinner.setAdapter(typeAdapter);
	nameSpinner.setOnTouchListener(consumeTouchListener);
	nameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		public  void onItemSelected(AdapterView<?> arg0, View arg1,  int arg2, long arg3) { 
			showResults(edited);
		}

		public  void onNothingSelected(AdapterView<?> arg0) {
		}
	});
}

// результаты 
private void showResults (boolean edited) {
	// When edited is false the method returns without touching the views, so the old results stay.
	// A parse failure or zero clears all eight views. Otherwise the value is converted to the base
	// unit once, as inout, and each row converts from that.
	double unit = 0;
	
	if (edited) {
		try {
			unit = Double.parseDouble(unitEdit.getText().toString());
		} catch (Exception e) {
			clearResults();
			return;
		}
		
		// A zero input is shown as blank rows rather than a column of zeros.
		if (unit == 0) {
			clearResults();
			return;
		}

		int spin1 = unitSpinner.getSelectedItemPosition();
		int spin2 = nameSpinner.getSelectedItemPosition();
		
		// spin1 picks the prefix of the entered number. spin2 only picks the unit suffix text and
		// never changes the numbers.
		double inout = converter.toBaseUnit(unit, spin1);

        // setTextDirection exists only from API 17. Layout direction 1 is ViewCompat's RTL value,
        // so results read right-to-left in RTL locales.
        if (Build.VERSION.SDK_INT >= 17) {
            if (ViewCompat.getLayoutDirection(getView()) == 1) {
                noneResult.setTextDirection(View.TEXT_DIRECTION_RTL);
                milliResult.setTextDirection(View.TEXT_DIRECTION_RTL);
                microResult.setTextDirection(View.TEXT_DIRECTION_RTL);
                picoResult.setTextDirection(View.TEXT_DIRECTION_RTL);
                megaResult.setTextDirection(View.TEXT_DIRECTION_RTL);
                gigaResult.setTextDirection(View.TEXT_DIRECTION_RTL);
                kiloResult.setTextDirection(View.TEXT_DIRECTION_RTL);
                nanoResult.setTextDirection(View.TEXT_DIRECTION_RTL);

               }
        }

		// a formatted value of 15 or more characters falls back to the plain double text
		String value = NumberFormatter.formatValue(inout, 12);
		if (value.length() < 15) {
			// The base row has one space and no prefix symbol. Every prefixed row below uses two
			// spaces, then unitSymbols at its prefix index, then the unit suffix.
			noneResult.setText(value.concat(" ").concat(siUnits.get(spin2)));
		} else {    
			noneResult.setText(String.valueOf(converter.toBaseUnit(unit, spin1)).
					concat(" ").concat(siUnits.get(spin2)));
		}

		// Prefix index 0 feeds the pico row, 1 nano, 2 micro and 3 milli. Index 4 is skipped
		// because the base row above already shows inout.
		value = NumberFormatter.formatValue(converter.fromBaseUnit(inout, 0), 12);
		if (value.length() < 15) {
			picoResult.setText(value.concat("  ").concat(unitSymbols.get(0)).
				concat(siUnits.get(spin2)));
		} else {    
			picoResult.setText(String.valueOf(converter.fromBaseUnit(inout, 0)).concat("  ").
					concat(unitSymbols.get(0)).concat(siUnits.get(spin2)));
		}

		value = NumberFormatter.formatValue(converter.fromBaseUnit(inout, 1), 12);
		if (value.length() < 15) {
			nanoResult.setText(value.concat("  ").concat(unitSymbols.get(1)).
				concat(siUnits.get(spin2)));
		} else {    
			nanoResult.setText(String.valueOf(converter.fromBaseUnit(inout, 1)).concat("  ").
					concat(unitSymbols.get(1)).concat(siUnits.get(spin2)));
		}

		value = NumberFormatter.formatValue(converter.fromBaseUnit(inout, 2), 12);
		if (value.length() < 15) {
			microResult.setText(value.concat("  ").concat(unitSymbols.get(2)).
				concat(siUnits.get(spin2)));
		} else {    
			microResult.setText(String.valueOf(converter.fromBaseUnit(inout, 2)).concat("  ").
					concat(unitSymbols.get(2)).concat(siUnits.get(spin2)));
		}

		value = NumberFormatter.formatValue(converter.fromBaseUnit(inout, 3), 12);
		if (value.length() < 15) {
			milliResult.setText(value.concat("  ").concat(unitSymbols.get(3)).
				concat(siUnits.get(spin2)));
		} else {    
			milliResult.setText(String.valueOf(converter.fromBaseUnit(inout, 3)).concat("  ").
					concat(unitSymbols.get(3)).concat(siUnits.get(spin2)));
		}

		value = NumberFormatter.formatValue(converter.fromBaseUnit(inout, 5), 12);
		// The large prefixes also fall back when the formatted text is "0". A tiny nonzero result
		// is then shown through String.valueOf, which prints values below 0.001 in scientific form
		// such as 1.0E-12.
		if (value.length() < 15 && !"0".equals(value)) {
			kiloResult.setText(value.concat("  ").concat(unitSymbols.get(5)).
				concat(siUnits.get(spin2)));
		} else {    
			kiloResult.setText(String.valueOf(converter.fromBaseUnit(inout, 5)).concat("  ").
					concat(unitSymbols.get(5)).concat(siUnits.get(spin2)));
		}

		value = NumberFormatter.formatValue(converter.fromBaseUnit(inout, 6), 12);
		if (value.length() < 15 && !"0".equals(value)) {
			megaResult.setText(value.concat("  ").concat(unitSymbols.get(6)).
				concat(siUnits.get(spin2)));
		} else {    
			megaResult.setText(String.valueOf(converter.fromBaseUnit(inout, 6)).concat("  ").
					concat(unitSymbols.get(6)).concat(siUnits.get(spin2)));
		}

		value = NumberFormatter.formatValue(converter.fromBaseUnit(inout, 7), 12);
		if (value.length() < 15 && !"0".equals(value)) {
			gigaResult.setText(value.concat("  ").concat(unitSymbols.get(7)).
				concat(siUnits.get(spin2)));
		} else {    
			gigaResult.setText(String.valueOf(converter.fromBaseUnit(inout, 7)).concat("  ").
					concat(unitSymbols.get(7)).concat(siUnits.get(spin2)));
		}
	}
}

/**
 * Reads the current text of the result views instead of recomputing. After a clear, the report
 * holds empty cells. Result rows run base, kilo, mega, giga, milli, micro, nano, pico.
 */
private String buildReportHtml () {
	String res1 = "<tr><td> --- </td><td style ='width:35%;'>" + 
				noneResult.getText().toString() + "</td></tr>";
	res1 += "<tr><td>" + getResources().getString(R.string.kilo_label)+"</td><td style ='width:35%;'>" + 
				kiloResult.getText().toString()+"</td></tr>";
	res1 += "<tr><td>" + getResources().getString(R.string.mega_label)+"</td><td style ='width:35%;'>" + 
				megaResult.getText().toString()+"</td></tr>";
	res1 += "<tr><td>" + getResources().getString(R.string.giga_label)+"</td><td style ='width:35%;'>" + 
				gigaResult.getText().toString()+"</td></tr>";

	res1 += "<tr><td>" + getResources().getString(R.string.milli_label)+"</td><td style ='width:35%;'>" + 
				milliResult.getText().toString()+"</td></tr>";
	res1 += "<tr><td>" + getResources().getString(R.string.micro_label)+"</td><td style ='width:35%;'>" + 
				microResult.getText().toString()+"</td></tr>";
	res1 += "<tr><td>" + getResources().getString(R.string.nano_label)+"</td><td style ='width:35%;'>" + 
				nanoResult.getText().toString()+"</td></tr>";
	res1 += "<tr><td>" + getResources().getString(R.string.pico_label)+"</td><td style ='width:35%;'>" + 
				picoResult.getText().toString()+"</td></tr>";

	String sp1 = "";
	// The unit name row is added only for positions above 0, so position 0 adds no name row.
	if (nameSpinner.getSelectedItemPosition() > 0) {
		sp1 = "<tr><td colspan = 2 align='center'>" + nameSpinner.getSelectedItem().
			toString() + "</td></tr>";
	}
	String sp2 = "";
	// Position 4 has no prefix, so the report shows " -- " in its place.
	if (unitSpinner.getSelectedItemPosition() != 4) {
		sp2 = unitSpinner.getSelectedItem().toString();
	} else {
		sp2 = " -- ";
	}
	
	String in1 = "<tr><td>" + unitEdit.getText().toString() + 
		"</td><td style ='width:35%;'>" + sp2 + "</td></tr>";

		// Puts the unit name row, when present, above the entered value row.
		in1 = sp1 + in1;		
	
	// CSS from the inherited loadReportText is embedded inline in the style element.
	String css = loadReportText();
	
	final Calendar c = Calendar.getInstance();
	// Despite its name, mYear holds the full date and time in the default locale's format. It is
	// printed at the foot of the report.
	String mYear = DateFormat.getDateTimeInstance().format(c.getTime());

	// In an RTL layout an extra opening tag with dir='rtl' is placed before the html tag.
	res1 = "<!doctype html>" + 
	((ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "") + "<html class='no-js' lang='ru'>" +
		"<head>" +
		" <meta charset='utf-8'>" +
		"<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
		"<meta name='author' content=''>" +
		"<style type='text/css'>" + css + 
		"</style>" +
		"</head>" +
		"<body>" +
		"<div class='content'>" +
		"<p align='center'><i>" + getResources().getString(R.string.conv_unit_label) + "</i></p>" + 
		"<table width=100%><tr><th  colspan = 2 >" + 
				getResources().getString(R.string.res_calc_label) + "</th></tr>" + res1 + "</table>" +
		"<p></p><table width=100%><tr><th  colspan = 2 >" + 
				getResources().getString(R.string.res_data_label) + "</th></tr>" + in1 + "</table>" +
		"<p align = 'right'>" + mYear + "</p>"+
		"</div>" +
		"</body>" +
		"</html>";
		return res1;
}

/**
 * Shared by reset, empty or "." input, parse failure and zero input. It blanks all eight result
 * views together, so no stale row is left next to cleared ones.
 */
private void clearResults () {
	String value = ("");
	noneResult.setText(value);
	milliResult.setText(value);
	microResult.setText(value);
	nanoResult.setText(value);
	picoResult.setText(value);
	kiloResult.setText(value);
	megaResult.setText(value);
	gigaResult.setText(value);
}

}// end class
