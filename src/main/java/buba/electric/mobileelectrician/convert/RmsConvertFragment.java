/*
 * Converts between the peak, peak-to-peak, average and RMS values of a sine wave held in four
 * input fields. Text typed into one field is parsed, and the other three are recomputed from it
 * with fixed sine-wave ratios. Each field's watcher recomputes only while that field has focus,
 * and it records that field as the source in focusFlags. The same source index picks which HTML
 * report the more button sends, either to a side CommentFragment on three-pane layouts or to
 * MainCalcActivity. Field texts and the source index are saved to SharedPreferences in onPause and
 * read back in onStart, so the views wired in onActivityCreated must exist by then.
 */
package buba.electric.mobileelectrician.convert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

import static java.lang.Math.PI;
import static java.lang.Math.sqrt;

/**
 * Input goes through the keyboard and listeners inherited from ElectricKeyboardFragment rather
 * than the system soft keyboard.
 */
public class RmsConvertFragment extends ElectricKeyboardFragment {

	/**
	 * These stay null until onActivityCreated looks them up, and every calc, report and lifecycle
	 * method below dereferences them without checks.
	 */
	private ElMyEdit peakEdit=null,
			rmsEdit=null,
			averageEdit=null,
			peakPeakEdit=null;

	/**
	 * Enabled by updateMoreButton only when all four fields hold text.
	 */
	private Button moreButton;
	/**
	 * Taken from the has_three_panes resource and used to decide where the report is shown.
	 */
	private boolean threePanes = false;
	/**
	 * One flag per field in a fixed index order: 0 peak, 1 peak-to-peak, 2 average, 3 RMS.
	 * focusInputByTag keeps at most one flag true, and that index is what gets saved as et_sel.
	 */
	private boolean focusFlags[]= {false, false, false, false};
	/**
	 * Private preference file that keeps the four field texts (keys pk, rs, av, pp) and the source
	 * index (et_sel) across pauses.
	 */
	private SharedPreferences prefs19;

	private void calcFromRms(){

		double peak;
		double peakPeak;
		double average;
		double rms;

		try {
			// If the text cannot be parsed, the method returns and the other three fields keep
			// their old text.
			rms = Double.parseDouble(rmsEdit.getText().toString());
		} catch (Exception e) {
			return;
		}

		// Example: RMS 10 gives peak 10*1.4142 = 14.142, peak-to-peak 10*2.8284 = 28.284 and
		// average 28.284/3.1416, about 9.003.
		peak = rms * sqrt(2.0);
		peakPeak = rms * sqrt(8.0);
		average = rms * sqrt(8.0)/PI;

		peakEdit.setText(NumberFormatter.formatValue(peak, 3));
		averageEdit.setText(NumberFormatter.formatValue(average, 3));
		peakPeakEdit.setText(NumberFormatter.formatValue(peakPeak, 3));
	}

	private void calcFromAverage(){

		double peak;
		double peakPeak;
		double average;
		double rms;

		try {
			average = Double.parseDouble(averageEdit.getText().toString());
		} catch (Exception e) {
			return;
		}

		// Inverse of calcFromRms. Example: average 9.003 gives RMS 3.1416*9.003/2.8284, about
		// 10.0, peak about 14.142 and peak-to-peak about 28.284.
		rms = PI*average / sqrt(8.0);
		peak = PI*average / 2.0;
		peakPeak = PI*average;

		peakEdit.setText(NumberFormatter.formatValue(peak, 3));
		rmsEdit.setText(NumberFormatter.formatValue(rms, 3));
		peakPeakEdit.setText(NumberFormatter.formatValue(peakPeak, 3));
	}

	private void calcFromPeakPeak(){

		double peak;
		double peakPeak;
		double average;
		double rms;

		try {
			peakPeak = Double.parseDouble(peakPeakEdit.getText().toString());
		} catch (Exception e) {
			return;
		}

		// Example: peak-to-peak 20 gives peak 10, average 20/3.1416, about 6.366, and RMS
		// 20/2.8284, about 7.071.
		peak = peakPeak / 2;
		average = peakPeak / PI;
		rms = peakPeak / sqrt(8.0);

		rmsEdit.setText(NumberFormatter.formatValue(rms, 3));
		averageEdit.setText(NumberFormatter.formatValue(average, 3));
		peakEdit.setText(NumberFormatter.formatValue(peak, 3));
	}

	// index of the field the user entered last, 0 if none is marked
	private int getFocusIndex(){
		// The first true flag wins. When no flag is set, 0 is returned, so the peak report and the
		// peak field become the defaults.
		int i = 0;
		for (i=0; i< focusFlags.length; i++){
			if (focusFlags[i]) return i;
		}
		return 0;
	}

	private void updateMoreButton(){
		// Any single empty field disables the button, so clearing one input, which also clears its
		// partners, keeps the report from being built on partial data.
		if (peakEdit.getText().length() != 0
				&& peakPeakEdit.getText().length() != 0
				&& averageEdit.getText().length() != 0
				&& rmsEdit.getText().length() != 0){
			moreButton.setEnabled(true);
		} else {
			moreButton.setEnabled(false);
		}
	}

	private String getResultHtml(){

		String result ="";

		// The chosen report lists the source field as entered data and the other three fields as
		// calculated results. Because getFocusIndex returns only 0 to 3, the empty default is
		// never returned.
		switch (getFocusIndex()) {
			case 0:
				result = buildPeakSourceHtml();
				break;
			case 1:
				result = buildPeakPeakSourceHtml();
				break;
			case 2:
				result = buildAverageSourceHtml();
				break;
			case 3:
				result = buildRmsSourceHtml();
				break;
		}
		return result;

	}

	private String buildPeakSourceHtml(){
		String styleTag, htmlTag, htmlSource;
		String table1, table2;
		String dateTimeStr = "";
		String locale;

		// The three derived values are copied as their current field text, so they appear exactly
		// as formatted on screen.
		table1 = 	"<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(R.string.res_calc_label) + "</th></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_peak_peak_label) + "</td><td style ='width:35%;'>"
				+ peakPeakEdit.getText().toString() + "</td></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_average_label) + "</td><td style ='width:35%;'>"
				+ averageEdit.getText().toString() + "</td></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_rms_label) + "</td><td style ='width:35%;'>"
				+ rmsEdit.getText().toString()	+ "</td></tr></table>" ;
		// The source value, which is peak in this report.
		table2 = 	"<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(R.string.res_data_label) + "</th></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_peak_label) + "</td><td style ='width:35%;'>"
				+ peakEdit.getText().toString()	+ "</td></tr></table>";

		htmlTag = "";
		// Layout direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL, and for it an rtl-direction html
		// tag is prepended. getView() must be non-null here, which holds while the click handler
		// can run.
		locale = ViewCompat.getLayoutDirection(getView()) == 1?"<HTML dir='rtl'>":"";

		// Timestamp formatted with the default locale's date-time style.
		dateTimeStr = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		// Text from the inherited loadReportText is placed inside the style element.
		styleTag =	loadReportText();

		// The formula paragraph is forced left-to-right so the formulas keep their order in RTL
		// layouts.
		htmlSource = "<!doctype html>"
				+ locale
				+ "<html class='no-js' lang='ru'>"
				+ "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
				+ "<meta name='author' content=''>"
				+ "<style type='text/css'>"
				+ styleTag
				+ "</style></head><body>"
				+ "<div class='content'>"
				+ htmlTag
				+ "<p align='center'><i>"
				+ getResources().getString(R.string.rmsform_label)
				+ "</i></p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>"
				+ "Peak-to-Peak = Peak * 2<br/>"
				+ "Average = 2 * Peak / PI<br/>"
				+ "RMS = Peak / " + "\u221a2" + "</p>"
				+ table1
				+ "<p></p>"
				+ table2
				+ "<p align = 'right'>" + dateTimeStr + "</p>"
				+ "</div></body></html>";

		return htmlSource;
	}

	private String buildPeakPeakSourceHtml(){
		String styleTag, htmlTag, htmlSource;
		String table1, table2;
		String dateTimeStr = "";
		String locale;

		// Same layout as the peak report, but with peak-to-peak as the entered value and peak,
		// average and RMS as results.
		table1 = 	"<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(R.string.res_calc_label) + "</th></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_peak_label) + "</td><td style ='width:35%;'>"
				+ peakEdit.getText().toString() + "</td></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_average_label) + "</td><td style ='width:35%;'>"
				+ averageEdit.getText().toString() + "</td></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_rms_label) + "</td><td style ='width:35%;'>"
				+ rmsEdit.getText().toString() + "</td></tr></table>" ;
		table2 = 	"<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(R.string.res_data_label) + "</th></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_peak_peak_label) + "</td><td style ='width:35%;'>"
				+ peakPeakEdit.getText().toString()	+ "</td></tr></table>";

		htmlTag = "";
		locale = ViewCompat.getLayoutDirection(getView()) == 1?"<HTML dir='rtl'>":"";

		dateTimeStr = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		styleTag =	loadReportText();

		htmlSource = "<!doctype html>"
				+ locale
				+ "<html class='no-js' lang='ru'>"
				+ "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
				+ "<meta name='author' content=''>"
				+ "<style type='text/css'>"
				+ styleTag
				+ "</style></head><body>"
				+ "<div class='content'>"
				+ htmlTag
				+ "<p align='center'><i>"
				+ getResources().getString(R.string.rmsform_label)
				+ "</i></p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>"
				+ "Peak = Peak-to-Peak / 2<br/>"
				+ "Average = Peak-to-Peak / PI<br/>"
				+ "RMS = Peak-to-Peak / " + "\u221a8" + "</p>"
				+ table1
				+ "<p></p>"
				+ table2
				+ "<p align = 'right'>" + dateTimeStr + "</p>"
				+ "</div></body></html>";

		return htmlSource;
	}

	private String buildAverageSourceHtml(){
		String styleTag, htmlTag, htmlSource;
		String table1, table2;
		String dateTimeStr = "";
		String locale;

		// Average is the entered value here; peak, peak-to-peak and RMS are listed as results.
		table1 = 	"<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(R.string.res_calc_label) + "</th></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_peak_label) + "</td><td style ='width:35%;'>"
				+ peakEdit.getText().toString() + "</td></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_peak_peak_label) + "</td><td style ='width:35%;'>"
				+ peakPeakEdit.getText().toString() + "</td></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_rms_label) + "</td><td style ='width:35%;'>"
				+ rmsEdit.getText().toString() + "</td></tr></table>" ;
		table2 = 	"<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(R.string.res_data_label) + "</th></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_average_label) + "</td><td style ='width:35%;'>"
				+ averageEdit.getText().toString()	+ "</td></tr></table>";

		htmlTag = "";
		locale = ViewCompat.getLayoutDirection(getView()) == 1?"<HTML dir='rtl'>":"";

		dateTimeStr = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		styleTag =	loadReportText();

		htmlSource = "<!doctype html>"
				+ locale
				+ "<html class='no-js' lang='ru'>"
				+ "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
				+ "<meta name='author' content=''>"
				+ "<style type='text/css'>"
				+ styleTag
				+ "</style></head><body>"
				+ "<div class='content'>"
				+ htmlTag
				+ "<p align='center'><i>"
				+ getResources().getString(R.string.rmsform_label)
				+ "</i></p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>"
				+ "Peak = PI * Average / 2<br/>"
				+ "Peak-to-Peak = PI * Average<br/>"
				+ "RMS = PI * Average / " + "\u221a8" + "</p>"
				+ table1
				+ "<p></p>"
				+ table2
				+ "<p align = 'right'>" + dateTimeStr + "</p>"
				+ "</div></body></html>";

		return htmlSource;
	}

	private String buildRmsSourceHtml(){
		String styleTag, htmlTag, htmlSource;
		String table1, table2;
		String dateTimeStr = "";
		String locale;

		// RMS is the entered value here; peak, peak-to-peak and average are listed as results.
		table1 = 	"<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(R.string.res_calc_label) + "</th></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_peak_label) + "</td><td style ='width:35%;'>"
				+ peakEdit.getText().toString() + "</td></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_peak_peak_label) + "</td><td style ='width:35%;'>"
				+ peakPeakEdit.getText().toString() + "</td></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_average_label) + "</td><td style ='width:35%;'>"
				+ averageEdit.getText().toString() + "</td></tr></table>" ;
		table2 = 	"<table width=100%><tr><th  colspan = 2 >"
				+ getResources().getString(R.string.res_data_label) + "</th></tr>"
				+ "<tr><td>" + getResources().getString(R.string.rms_rms_label) + "</td><td style ='width:35%;'>"
				+ rmsEdit.getText().toString()	+ "</td></tr></table>";

		htmlTag = "";
		locale = ViewCompat.getLayoutDirection(getView()) == 1?"<HTML dir='rtl'>":"";

		dateTimeStr = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		styleTag =	loadReportText();

		htmlSource = "<!doctype html>"
				+ locale
				+ "<html class='no-js' lang='ru'>"
				+ "<head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
				+ "<meta name='author' content=''>"
				+ "<style type='text/css'>"
				+ styleTag
				+ "</style></head><body>"
				+ "<div class='content'>"
				+ htmlTag
				+ "<p align='center'><i>"
				+ getResources().getString(R.string.rmsform_label)
				+ "</i></p>"
				+ "<p dir = 'ltr' style ='padding-left:8px;'>"
				+ "Peak = RMS * " + "\u221a2" + "<br/>"
				+ "Peak-to-Peak = " + "\u221a8" + " * RMS<br/>"
				+ "Average = " + "\u221a8" + " * RMS / PI" + "</p>"
				+ table1
				+ "<p></p>"
				+ table2
				+ "<p align = 'right'>" + dateTimeStr + "</p>"
				+ "</div></body></html>";

		return htmlSource;
	}

	private void calcFromPeak(){

		double peak;
		double peakPeak;
		double average;
		double rms;

		try {
			peak = Double.parseDouble(peakEdit.getText().toString());
		} catch (Exception e) {
			return;
		}

		// Example: peak 10 gives RMS 7.071, peak-to-peak 20 and average 20/3.1416, about 6.366.
		rms = peak / sqrt(2.0);
		peakPeak = peak * 2;
		average = peak * 2/PI;

		rmsEdit.setText(NumberFormatter.formatValue(rms, 3));
		averageEdit.setText(NumberFormatter.formatValue(average, 3));
		peakPeakEdit.setText(NumberFormatter.formatValue(peakPeak, 3));
	}

	/**
	 * Every other flag is cleared, so getFocusIndex then returns exactly the selected index. An
	 * index outside 0 to 3 clears all flags, and getFocusIndex falls back to 0.
	 */
	private void focusInputByTag(int selected){

		for (int i=0; i< focusFlags.length; i++){
			if (i == selected){
				focusFlags[i] = true;
			} else {
				focusFlags[i] = false;
			}

		}
	}

	/**
	 * Focuses the field with the given index and puts the caret after its text. An unknown index
	 * does nothing and leaves the flags unchanged.
	 */
	private void focusField(int selectedField) {

		switch (selectedField) {
			case 0:
				peakEdit.requestFocus();
				peakEdit.setSelection(peakEdit.getText().length());
				focusInputByTag(0);
				break;
			case 1:
				peakPeakEdit.requestFocus();
				peakPeakEdit.setSelection(peakPeakEdit.getText().length());
				focusInputByTag(1);
				break;
			case 2:
				averageEdit.requestFocus();
				averageEdit.setSelection(averageEdit.getText().length());
				focusInputByTag(2);
				break;
			case 3:
				rmsEdit.requestFocus();
				rmsEdit.setSelection(rmsEdit.getText().length());
				focusInputByTag(3);
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored in the inherited layoutId field.
		layoutId = R.layout.convert_rms;

		// Opened here rather than in onStart so the same instance serves both onStart and onPause.
		prefs19 = getActivity().getSharedPreferences(getString(R.string.rmssave_name), Context.MODE_PRIVATE);

	}

	@Override
	public void onStart() {
		super.onStart();
		// restore saved data
		peakEdit.setText(prefs19.getString("pk", ""));
		rmsEdit.setText(prefs19.getString("rs", ""));
		averageEdit.setText(prefs19.getString("av", ""));
		peakPeakEdit.setText(prefs19.getString("pp", ""));

		// restore focus
		focusField(prefs19.getInt("et_sel", 0));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getResources().getBoolean(R.bool.has_three_panes)) {
			threePanes = true;
		}

		View rootView = getView();
		assert rootView != null;

		Button buttonClear = (Button) getView().findViewById(R.id.button_clear);
		buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the fields also runs afterTextChanged, which disables the more button.
				// A focused field's watcher sees "" and clears its partners as well.
				rmsEdit.setText("");
				averageEdit.setText("");
				peakPeakEdit.setText("");
				peakEdit.setText("");
			}
		});

		moreButton = (Button) getView().findViewById(R.id.button_more);
		// Enabled at first, but the next text change in any field sets its real state through
		// updateMoreButton.
		moreButton.setEnabled(true);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// three-pane layout shows the report in the side fragment
				if (threePanes) {
					// The report HTML and title are passed as arguments under the keys datacalc
					// and app.
					CommentFragment commentFragment = new CommentFragment();

					Bundle args = new Bundle();
					args.putString("datacalc", getResultHtml());
					args.putString("app",
							getResources().getString(R.string.rmsform_label));
					commentFragment.setArguments(args);

					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.calculation_fragment, commentFragment);
					// The transaction is added to the back stack, so Back returns to the converter
					// instead of leaving the screen.
					ft.addToBackStack((String) null);
					ft.commit();
				} else {

					Intent intent = new Intent(getActivity(),
							MainCalcActivity.class);
					// The activity receives the report under the same datacalc and app keys as the
					// fragment branch.
					intent.putExtra("catIndex", 41);
					intent.putExtra("datacalc", getResultHtml());
					intent.putExtra("app",
							getResources().getString(R.string.rmsform_label));
					startActivity(intent);
				}
			}
		});

		peakEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_peak);
		// TYPE_NULL keeps the system soft keyboard from opening. Touches and focus changes go to
		// listeners inherited from the superclass.
		peakEdit.setInputType(InputType.TYPE_NULL);
		peakEdit.setOnTouchListener(keyTouchListener);
		peakEdit.setOnFocusChangeListener(focusListener);

		rmsEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_rms);
		rmsEdit.setInputType(InputType.TYPE_NULL);
		rmsEdit.setOnTouchListener(keyTouchListener);
		rmsEdit.setOnFocusChangeListener(focusListener);

		averageEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_average);
		averageEdit.setInputType(InputType.TYPE_NULL);
		averageEdit.setOnTouchListener(keyTouchListener);
		averageEdit.setOnFocusChangeListener(focusListener);

		peakPeakEdit = (ElMyEdit) getView().findViewById(R.id.et_convert_peak_peak);
		peakPeakEdit.setInputType(InputType.TYPE_NULL);
		peakPeakEdit.setOnTouchListener(keyTouchListener);
		peakPeakEdit.setOnFocusChangeListener(focusListener);

		// setFilters replaces any filters the views already had, leaving DecimalInputFilter as the
		// only one.
		peakEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
		rmsEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
		averageEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
		peakPeakEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});

		peakEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// Runs after every change, including programmatic ones from the calc methods, so
				// the button tracks all four fields.
				updateMoreButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Only the field the user is editing recomputes. The setText calls in calcFromPeak
				// fire the other fields' watchers too, but those fields are not focused, which
				// stops the updates from feeding back in a loop.
				if (peakEdit.isFocused()) {
					// An empty field or a lone decimal point cannot be parsed, so the partners are
					// cleared instead of keeping stale results.
					if ("".equals(s.toString()) || ".".equals(s.toString())) {
						rmsEdit.setText("");
						averageEdit.setText("");
						peakPeakEdit.setText("");
					} else {
						calcFromPeak();
						// Marks peak (index 0) as the source for the report and for the saved
						// et_sel value.
						focusInputByTag(0);
					}
				}
			}
		});

		rmsEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				updateMoreButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Same pattern as the peak watcher, with RMS recorded as source index 3.
				if (rmsEdit.isFocused()) {
					if ("".equals(s.toString()) || ".".equals(s.toString())) {
						averageEdit.setText("");
						peakPeakEdit.setText("");
						peakEdit.setText("");
					} else {
						calcFromRms();
						focusInputByTag(3);
					}
				}
			}
		});

		averageEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				updateMoreButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Same pattern as the peak watcher, with average recorded as source index 2.
				if (averageEdit.isFocused()) {
					if ("".equals(s.toString()) || ".".equals(s.toString())) {
						rmsEdit.setText("");
						peakPeakEdit.setText("");
						peakEdit.setText("");
					} else {
						calcFromAverage();
						focusInputByTag(2);
					}
				}
			}
		});

		peakPeakEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				updateMoreButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Same pattern as the peak watcher, with peak-to-peak recorded as source index 1.
				if (peakPeakEdit.isFocused()) {
					if ("".equals(s.toString()) || ".".equals(s.toString())) {
						rmsEdit.setText("");
						averageEdit.setText("");
						peakEdit.setText("");
					} else {
						calcFromPeakPeak();
						focusInputByTag(1);
					}
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the current texts on every pause so onStart can restore them, including empty
		// strings after a clear.
		SharedPreferences.Editor prefsEditor = prefs19.edit();

		prefsEditor.putString("pk", peakEdit.getText().toString());
		prefsEditor.putString("rs", rmsEdit.getText().toString());
		prefsEditor.putString("av", averageEdit.getText().toString());
		prefsEditor.putString("pp", peakPeakEdit.getText().toString());

		// The source index lets onStart refocus the same field and lets the report after a restart
		// still treat that field as the entered value.
		prefsEditor.putInt("et_sel", getFocusIndex());
		// apply writes asynchronously and does not report failure.
		prefsEditor.apply();
	}
}
