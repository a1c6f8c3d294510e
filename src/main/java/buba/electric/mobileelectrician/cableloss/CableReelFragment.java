/*
 * Estimates how many metres of cable fit on a drum from three drum dimensions (B, W, L), each with
 * its own unit spinner, plus the cable diameter. Text changes and spinner selections call
 * calculate, gated by the inherited edited flag. calculate converts the lengths to millimetres,
 * applies the winding formula, and either shows the result or switches to the error bar through
 * getClipboardText. Field texts and spinner positions are saved to SharedPreferences in onPause
 * and restored in onStart, which then forces one calculation. The more button builds an HTML
 * report and opens it beside the calculator on three-pane layouts, or in MainCalcActivity
 * otherwise.
 */
package buba.electric.mobileelectrician.cableloss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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

public class CableReelFragment extends ElectricKeyboardFragment implements TextWatcher {

	private ElMyEdit drumBEdit = null;
	private ElMyEdit drumLEdit = null;
	private ElMyEdit drumWEdit = null;
	private ElMyEdit cableDiameterEdit = null;
	private ElMySpinner drumBSpinner = null;
	private ElMySpinner drumLSpinner = null;
	private ElMySpinner drumWSpinner = null;
	private TextView resultView= null;
	private Button moreButton ;
	/**
	 * Read from a boolean resource in onActivityCreated; it decides where the more button opens
	 * the report.
	 */
	private boolean threePanes = false;
	/**
	 * Holds the last successfully computed length with its unit label, for the report; the error
	 * path clears the view but not this text.
	 */
	private String resultText="";

	private InputError errorBar;
	private SharedPreferences preferences;


	/**
	 * Builds the report as one HTML string with a result table and an input table, stamped with
	 * the current date and time in the default locale format.
	 */
	private String buildReportHtml() { String res_label="";
		String res_name="";

		res_name=getResources().getString(R.string.reel_name);
		res_label = getResources().getString(R.string.reel_res);
		String resTable = "<tr><td>" + res_label + "</td><td "
				+ "style ='width:35%;'>" + this.resultText + "</td></tr>";

		// The B, W and L rows show the raw field text followed by the selected spinner label, so
		// the report keeps the units as entered rather than converted to millimetres.
		String drumB = drumBEdit.getText().toString() + " "+ drumBSpinner.getSelectedItem().toString();
		String drumW = drumWEdit.getText().toString() + " "+ drumWSpinner.getSelectedItem().toString();
		String drumL = drumLEdit.getText().toString() + " "+ drumLSpinner.getSelectedItem().toString();
		// The cable diameter has no unit spinner, so its row carries only the number.
		String drumCab = cableDiameterEdit.getText().toString();
		String tableHeadB = getResources().getString(R.string.drumB);
		String insStringB = "<tr><td>" + tableHeadB + "</td><td "
				+ "style ='width:35%;'>" + drumB + "</td></tr>";

		String tableHeadW = getResources().getString(R.string.drumW);
		String insStringW = "<tr><td>" + tableHeadW + "</td><td "
				+ "style ='width:35%;'>" + drumW + "</td></tr>";

		String tableHeadL = getResources().getString(R.string.drumL);
		String insStringL = "<tr><td>" + tableHeadL + "</td><td "
				+ "style ='width:35%;'>" + drumL + "</td></tr>";

		String tableHeadCab = getResources().getString(R.string.drum_cab_dm);
		String insStringCab = "<tr><td>" + tableHeadCab + "</td><td "
				+ "style ='width:35%;'>" + drumCab + "</td></tr>";

	// loadReportText is inherited and supplies the CSS placed in the style element.
	String style = loadReportText();
		Calendar c = Calendar.getInstance();
		DateFormat df = DateFormat.getDateTimeInstance();
		String formattedDate = df.format(c.getTime());
		// A layout direction of 1 is ViewCompat's right-to-left value; in that case an extra rtl
		// html tag is emitted before the main one.
		String htmlText = ""
				+ "<!doctype html>"
				+ (android.support.v4.view.ViewCompat.getLayoutDirection(getView())== 1?"<HTML dir='rtl'>":"")
				+ "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>"
				+ "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
				+ "<meta name='author' content=''>"
				+ "<style type='text/css'>"
				+ style 
				+ "</style></head><body>"
				+ "<div class='content'>"
				+ "<p align='center'><i>"
				+ res_name
				+ "</i></p>"
				+ "<table width=100%><tr><th  colspan = 2>"
				+ getResources().getString(R.string.res_calc_label) + "</th></tr>"
				+ resTable + "</table>"
				+ "<p></p>" +
				"<table width=100%><tr><th  colspan = 2 >"+ getResources().getString(R.string.res_data_label) +"</th></tr>"+insStringB+insStringW+insStringL+insStringCab
				+ "</table>"
				+ "<p align = 'right'>" + formattedDate + "</p></div>"
				+ "</body></html>";
		return htmlText;
	}

	/**
	 * Converts a length to millimetres, where factor is a spinner position: 1 is inches, 2 is
	 * centimetres, 3 is metres, and any other value, including 0, returns the value unchanged.
	 */
	double convertUnit(double value, int factor){
		switch (factor) {
		case 1:
			// For example, 10 inches gives 10 / 0.0393700787402 ≈ 254 mm.
			value= value/0.0393700787402; // inc to mm
			break;
		case 2: 
			value= value*10.0; //sm to mm
			break;
		case 3:
			value= value*1000.0; //m to mm
			break;
		}
		return value;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.layoutId = R.layout.other_cable_reel;
		// Mode 0 is Context.MODE_PRIVATE; onPause writes to this file and onStart reads from it.
		preferences =getActivity().getSharedPreferences(
				getString(R.string.reelsave_name), 0);

	}

	/**
	 * When edited is false nothing is computed and the result view is left as it is.
	 */
	void calculate(boolean edited){

		int indexB = drumBSpinner.getSelectedItemPosition();
		int indexL = drumLSpinner.getSelectedItemPosition();
		int indexW = drumWSpinner.getSelectedItemPosition();

		double valueB, valueW, valueL, valueS, res = 0.0;

		if(edited) {
			try {
				valueB = Double.parseDouble(drumBEdit.getText().toString());
				valueL = Double.parseDouble(drumLEdit.getText().toString());
				valueS = Double.parseDouble(cableDiameterEdit.getText()
						.toString());
				valueW = Double.parseDouble(drumWEdit.getText().toString());

			} catch (Exception e) {
				// Any field that is empty or not a number ends here, putting the screen into the
				// error state.
				getClipboardText();
				return;
			}
			// Zero is rejected for all four inputs; a zero cable diameter would otherwise divide
			// by zero in the formula.
			if (valueB == 0.0 || valueL == 0.0 || valueS == 0.0|| valueW == 0.0) {
				getClipboardText();
				return;
			}
			// Only B, W and L are converted; the cable diameter goes in as entered, so the formula
			// treats it as millimetres.
			valueB = convertUnit(valueB,indexB);
			valueW = convertUnit(valueW, indexW);
			valueL = convertUnit(valueL, indexL);

			// cable length in mm: winding volume between barrel and flange over the cable cross-section
			res = Math.PI * valueL * (Math.pow(valueW, 2) - Math.pow(valueB, 2))
					/ (4 * Math.pow(valueS, 2));

			// If W is smaller than B, the difference of squares is negative and the length is
			// clamped to 0. Example: B=500, W=1000, L=600, S=20 mm gives π·600·750000/1600 ≈
			// 883573 mm.
			if (res <= 0) {res = 0.0;}

			// Millimetres are turned into whole metres, so the example above displays 884.
			this.resultText= String.valueOf(Math.round(res/1000.0)) + " "
					+ getResources().getString(R.string.metr_ed);

			resultView.setText(getResources().getString(R.string.reel_res).concat("\n\n")
					.concat(this.resultText));

			errorBar.setVisibility(View.GONE);
			resultView.setVisibility(View.VISIBLE);
			moreButton.setEnabled(true);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	

	}

	/**
	 * Puts the screen into the error state: it hides and empties the result, shows the error bar,
	 * lets the inherited collectFlags update it, and disables the more button so no report is
	 * built without a result.
	 */
	void getClipboardText() {
		
		this.resultView.setText("");
		this.resultView.setVisibility(View.INVISIBLE);
		errorBar.setVisibility(View.VISIBLE);
		collectFlags(errorBar);
		this.moreButton.setEnabled(false);
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Spinners are restored before the texts. With edited cleared in onPause, the text changes
		// below do not compute, and the explicit calculate(true) runs once all four fields are
		// filled.
		drumBSpinner.setSelection(preferences.getInt("eb", 0));
		drumLSpinner.setSelection(preferences.getInt("ec", 0));
		drumWSpinner.setSelection(preferences.getInt("ew", 0));
		drumBEdit.setText(preferences.getString("b", ""));
		drumLEdit.setText(preferences.getString("c", ""));
		cableDiameterEdit.setText(preferences.getString("s", ""));
		drumWEdit.setText(preferences.getString("w", ""));
		
		drumBEdit.requestFocus();
		calculate(true);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The default of false stays when the resource is false.
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			threePanes = true;
		}
		assert getView() != null;
		Button clearButton = (Button) getView().findViewById(
				R.id.button_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing edited first makes the spinner resets below skip calculation. The
				// emptied fields trigger the error state through onTextChanged, and
				// getClipboardText is also called directly.
				edited=false;
				drumBEdit.setText("");
				drumLEdit.setText("");
				drumWEdit.setText("");
				cableDiameterEdit.setText("");
				drumBSpinner.setSelection(0);
				drumLSpinner.setSelection(0);
				drumWSpinner.setSelection(0);
				getClipboardText();
			}
		});  

		moreButton = (Button)  getView().findViewById(
				R.id.button_more);
		// This is only the starting state; calculate and getClipboardText enable or disable it
		// later.
		moreButton.setEnabled(true);
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (threePanes) {

					CommentFragment commentFragment = new CommentFragment();
					Bundle cbundle = new Bundle();
					cbundle.putString("datacalc", buildReportHtml());
					cbundle.putString("app", getResources().getString(R.string.reel_name));


					commentFragment.setArguments(cbundle);

					FragmentTransaction ft = getFragmentManager().beginTransaction();

					ft.replace(R.id.calculation_fragment, commentFragment);
					// Adding to the back stack lets the back key return from the report to the
					// calculator.
					ft.addToBackStack((String) null);

					ft.commit();
				} else { 

					Intent commentActivityIntent = new Intent(getActivity(),
							MainCalcActivity.class);
					commentActivityIntent.putExtra("catIndex", 41);

					commentActivityIntent.putExtra("datacalc", buildReportHtml());
					commentActivityIntent.putExtra("app",getResources().getString(R.string.reel_name));
					startActivity(commentActivityIntent);
				}

			}
		});  

		this.resultView = (TextView) getView().findViewById(R.id.reel_res);
		errorBar = (InputError) getView().findViewById(R.id.errBar);
		drumBEdit = (ElMyEdit) getView().findViewById(R.id.et_reel_B);
		// TYPE_NULL keeps the system soft keyboard away; input comes through the inherited
		// keyTouchListener and focusListener.
		drumBEdit.setInputType(InputType.TYPE_NULL);
		drumBEdit.setOnTouchListener(keyTouchListener);

		drumBEdit.setOnFocusChangeListener(focusListener);

		drumBEdit.addTextChangedListener(this);

		drumLEdit = (ElMyEdit) getView().findViewById(R.id.et_reel_C);
		drumLEdit.setInputType(InputType.TYPE_NULL);
		drumLEdit.setOnTouchListener(keyTouchListener);

		drumLEdit.setOnFocusChangeListener(focusListener);

		drumLEdit.addTextChangedListener(this);

		drumWEdit = (ElMyEdit) getView().findViewById(R.id.et_reel_W);
		drumWEdit.setInputType(InputType.TYPE_NULL);
		drumWEdit.setOnTouchListener(keyTouchListener);

		drumWEdit.setOnFocusChangeListener(focusListener);

		drumWEdit.addTextChangedListener(this);
		
		
		cableDiameterEdit = (ElMyEdit) getView().findViewById(R.id.et_reel_S);
		cableDiameterEdit.setInputType(InputType.TYPE_NULL);
		cableDiameterEdit.setOnTouchListener(keyTouchListener);

		cableDiameterEdit.setOnFocusChangeListener(focusListener);

		cableDiameterEdit.addTextChangedListener(this);


		drumBSpinner = (ElMySpinner) getView().findViewById(R.id.sp_reel_B);
		// All three spinners share the drum_L array, so each item's position must match a case in
		// convertUnit.
		ArrayAdapter<String> adapter = new StringArrayAdapter(getActivity(),
				
				getResources().getStringArray(R.array.drum_L));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		drumBSpinner.setAdapter(adapter);
		drumBSpinner.setOnTouchListener(consumeTouchListener);

		drumBSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapter,
							final View v, int pos, long id) {

						// This applies the same edited gate as text changes, so a unit change
						// recomputes only while the flag is set.
						calculate(edited);

					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter) {

					}
				});
		
		drumLSpinner = (ElMySpinner) getView().findViewById(R.id.sp_reel_C);
		  adapter = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.drum_L));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		drumLSpinner.setAdapter(adapter);
		drumLSpinner.setOnTouchListener(consumeTouchListener);

		drumLSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapter,
							final View v, int pos, long id) {

						calculate(edited);

					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter) {

					}
				});
		
		
		drumWSpinner = (ElMySpinner) getView().findViewById(R.id.sp_reel_W);
		  adapter = new StringArrayAdapter(getActivity(),
				getResources().getStringArray(R.array.drum_L));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		drumWSpinner.setAdapter(adapter);
		drumWSpinner.setOnTouchListener(consumeTouchListener);

		drumWSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapter,
							final View v, int pos, long id) {

						calculate(edited);

					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter) {

					}
				});
		
		
		drumBEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });
		drumLEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });
		cableDiameterEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });
		drumWEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

	
	}

	@Override
	public void onTextChanged(CharSequence charseq, int arg1, int arg2, int arg3) {

		// An empty field or a lone decimal point cannot be parsed, so it goes straight to the
		// error state without trying calculate. charseq is the text of whichever of the four
		// fields changed.
		if ("".equals(charseq.toString())
				|| ".".equals(charseq.toString())) {

			getClipboardText();
			return; 
		}
		
		calculate(edited);

	}

	@Override
	public void onPause() {
		super.onPause();
		// With edited cleared, calculate(edited) calls from text or spinner changes do nothing
		// until the flag is set again; onStart bypasses this with calculate(true).
		edited=false;
		// PREFERENCES
				SharedPreferences.Editor editor = preferences.edit();
				// These keys and the spinner keys below must match the ones read in onStart.
				editor.putString("b", (drumBEdit.getText().toString()));
				editor.putString("c", (drumLEdit.getText().toString()));
				editor.putString("s", (cableDiameterEdit.getText().toString()));
				editor.putString("w", (drumWEdit.getText().toString()));
				editor.putInt("eb", drumBSpinner.getSelectedItemPosition());
				editor.putInt("ec", drumLSpinner.getSelectedItemPosition());
				editor.putInt("ew", drumWSpinner.getSelectedItemPosition());
				//apply() is asynchronous (does not block)
				editor.apply();
	}
	
	

}
