/*
 * Computes the length of conductor hanging between two supports from its span S and sag d as L = S
 * + 8d²/(3S), accepting each input in metres or feet and showing the result in both. Text changes
 * in either field and changes to either unit spinner call calculate, which converts to metres,
 * shows the result and enables More, or calls getClipboardText to clear the result and show the
 * error bar. Both values and both unit positions are saved to private preferences in onPause and
 * restored in onStart, which then forces one calculation. More passes the HTML from
 * buildReportHtml to a CommentFragment or to MainCalcActivity, depending on the three-pane flag.
 */
package buba.electric.mobileelectrician.cableloss;

import android.content.Context;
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
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

public class SagCalcFragment extends ElectricKeyboardFragment implements TextWatcher{
	private ElMySpinner spanSpinner = null;
    private ElMySpinner sagSpinner = null;
	private ElMyEdit spanEdit = null;
    private ElMyEdit sagEdit = null;
	private Button moreButton;
    private InputError inputErrorBar;
	private TextView resultView = null;
    /**
     * Taken from the has_three_panes resource; it decides whether the report opens inside this
     * activity or in a new one.
     */
    private boolean hasThreePanes = false;
    /**
     * Private preference file opened in onCreate; onPause writes "span", "sag", "spspan" and
     * "spsag" and onStart reads them back.
     */
    private SharedPreferences prefs44;

    /**
     * Builds the report page from what is on screen: the displayed length, span and sag with the
     * unit text of their spinners, the inherited loadReportText stylesheet, the formula and the
     * current date-time. The length is read from resultView, so it matches the last result
     * calculate displayed.
     */
    private String buildReportHtml() {
        final StringBuilder rez = new StringBuilder();
        rez.append("<tr><td>").append(getResources().getString(R.string.length_label))
                .append("</td><td style ='width:35%;'>")
                .append(resultView.getText().toString()).append("</td></tr>");

        String span = spanEdit.getText().toString() + " " + spanSpinner.getSelectedItem().toString();
        String sag = sagEdit.getText().toString() + " " + sagSpinner.getSelectedItem().toString();

        final StringBuilder info = new StringBuilder();
        info.append("<tr><td>").append(getResources().getString(R.string.span_label)).append("</td><td style ='width:35%;'>")
                .append(span).append("</td></tr>");
        info.append("<tr><td>").append(getResources().getString(R.string.sag_label)).append("</td><td style ='width:35%;'>")
                .append(sag).append("</td></tr>");

        final String stile_text = loadReportText();
        String current_time = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        StringBuilder html_source = new StringBuilder();
        html_source.append("<!doctype html>");
        // Layout direction 1 is ViewCompat's right-to-left value, so a right-to-left layout adds a
        // dir='rtl' root element.
        if (android.support.v4.view.ViewCompat.getLayoutDirection(getView())==1) html_source.append("<HTML dir='rtl'>");
        html_source.append("<html class='no-js' lang='ru'><head>").
                append(" <meta charset='utf-8'>").
                append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>").
                append("<meta name='author' content=''><style type='text/css'>").
                append(stile_text).
                append("</style>").
                append("</head><body><div class='content'><p align='center'><i>").
                append(getResources().getString(R.string.sag_name)).
                append("</i></p>").
                append("<p dir = 'ltr' style ='padding-left:8px;'>L = S + ((8 * d²) / (3 * S))</p>").
                append("<table width=100%>").
                append("<tr><th  colspan = 2 >").
                append(getResources().getString(R.string.res_calc_label)).
                append("</th></tr>").
                append(rez.toString()).
                append("</table>").
                append("<p></p>").
                append("<table width=100%>").
                append("<tr><th  colspan = 2 >").
                append(getResources().getString(R.string.res_data_label)).
                append("</th></tr>").
                append(info.toString()).
                append("</table>").
                append("<p align = 'right'>").append(current_time)
                .append("</p></div></body></html>");
        return html_source.toString();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Sets the inherited layoutId and opens the preference file named by a string resource.
        layoutId = R.layout.other_cable_sag;
        prefs44 = getActivity().getSharedPreferences(getString(R.string.sag_save_name),
                Context.MODE_PRIVATE);
    }

	/**
	 * Does nothing unless e is true. A parse failure or a zero value ends in the error state; zero
	 * matters because the span is a divisor. Both inputs are converted to metres before the
	 * formula, so the result does not depend on the units picked.
	 */
	void calculate(boolean e){
		if(e) {
			double spEd, sgEd;
            int spInd = spanSpinner.getSelectedItemPosition();
            int sgInd = sagSpinner.getSelectedItemPosition();
			try {
				spEd = Double.parseDouble(spanEdit.getText().toString());
                sgEd = Double.parseDouble(sagEdit.getText().toString());
			}
			catch(Exception ex) {
				getClipboardText();
				return;
			}
			if((spEd==0)||(sgEd==0)) {
				getClipboardText();
				return;
			}
            // index 1 means the value is given in feet
            if (spInd==1) spEd = spEd * 0.3048;
            if (sgInd==1) sgEd = sgEd * 0.3048;
            // Example: span 100 m and sag 2 m give 100 + 32/300 ≈ 100.107 m. A span given as 328
            // ft first becomes about 99.97 m.
            double len = spEd + (8 * Math.pow(sgEd, 2)) / (3 * spEd);
			// The feet figure is the metre result divided by 0.3048, so 100.107 m reads as about
			// 328.43 ft.
			resultView.setText(NumberFormatter.formatValue(len, 3)
					.concat(" ")
					.concat(getResources().getString(R.string.metr_ed))
                    .concat(" | ")
                    .concat(NumberFormatter.formatValue(len / 0.3048, 3))
                    .concat(" ")
                    .concat(getResources().getString(R.string.ft_ed)));
			inputErrorBar.setVisibility(View.GONE);
			resultView.setVisibility(View.VISIBLE);
			// Re-enabled here because every error path disables it.
			moreButton.setEnabled(true);
		}
	}
	
	@Override
	public void afterTextChanged(Editable s){}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	
	@Override
	public void onStart(){
		super.onStart();
		// Unit spinners are restored before the texts so the forced calculate(true) uses the saved
		// units; setting the texts alone may not recalculate once onPause has cleared edited.
		spanSpinner.setSelection(prefs44.getInt("spspan", 0));
        sagSpinner.setSelection(prefs44.getInt("spsag", 0));
		spanEdit.setText(prefs44.getString("span",""));
        sagEdit.setText(prefs44.getString("sag",""));
        spanEdit.requestFocus();
		calculate(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }
        assert getView() != null;
		Button clearButton = (Button) getView().findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				// With edited cleared, resetting both unit spinners to position 0 triggers no
				// calculation, and the emptied texts lead to the error state.
				edited = false;
				sagEdit.setText("");
                spanEdit.setText("");
                sagSpinner.setSelection(0);
                spanSpinner.setSelection(0);
				getClipboardText();
			}	
		});
		moreButton = (Button) getView().findViewById(R.id.button_more);
		moreButton.setEnabled(true);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				// On a three-pane layout the report replaces the calculation_fragment container
				// and is added to the back stack, so Back returns here; otherwise MainCalcActivity
				// starts with category index 41 and the same two extras.
				if (hasThreePanes) {
					CommentFragment comm = new CommentFragment();
                    Bundle args = new Bundle();
					args.putString("datacalc", buildReportHtml());
					args.putString("app", getResources().getString(R.string.sag_name));
	                comm.setArguments(args);
					android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
	                transaction.replace(R.id.calculation_fragment, comm);
	                transaction.addToBackStack((String) null);
	                transaction.commit();
				} else {
					Intent intent = new Intent(getActivity(), MainCalcActivity.class);
					intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.sag_name));
					startActivity(intent);
                }
			}
		});
        inputErrorBar = (InputError) getView().findViewById(R.id.errBar);
		resultView = (TextView) getView().findViewById(R.id.sag_result);
        spanEdit = (ElMyEdit)  getView().findViewById(R.id.et_span);
        // TYPE_NULL keeps the system soft keyboard from opening for this field; input is left to
        // the inherited touch and focus listeners.
        spanEdit.setInputType(InputType.TYPE_NULL);
        spanEdit.setOnTouchListener(keyTouchListener);
        spanEdit.setOnFocusChangeListener(focusListener);
        // Both edits share this fragment's onTextChanged, and calculate rereads both fields
        // whichever one changed.
        spanEdit.addTextChangedListener(this);
        sagEdit = (ElMyEdit)  getView().findViewById(R.id.et_sag);
        sagEdit.setInputType(InputType.TYPE_NULL);
        sagEdit.setOnTouchListener(keyTouchListener);
        sagEdit.setOnFocusChangeListener(focusListener);
        sagEdit.addTextChangedListener(this);
		spanSpinner = (ElMySpinner) getView().findViewById(R.id.sp_span);
		ArrayAdapter<String> adapter = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.ed_section_len));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spanSpinner.setAdapter(adapter);
        spanSpinner.setOnTouchListener(consumeTouchListener);
		spanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // A unit change recalculates only while the inherited edited flag is true.
                calculate(edited);
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> p) {}
        });
        sagSpinner = (ElMySpinner) getView().findViewById(R.id.sp_sag);
        ArrayAdapter<String> adapter1 = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.ed_section_len));
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sagSpinner.setAdapter(adapter1);
        sagSpinner.setOnTouchListener(consumeTouchListener);
        sagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                    calculate(edited);
              }

               @Override
               public void onNothingSelected(AdapterView<?> p) {}
        });
        spanEdit.setFilters(new InputFilter[] { new DecimalInputFilter2()});
        sagEdit.setFilters(new InputFilter[] { new DecimalInputFilter2()});
	}

    /**
     * Puts the screen into the error state: the result is cleared and hidden, the error bar is
     * shown and passed to the inherited collectFlags, and More is disabled so no report is built
     * from an empty result.
     */
    void getClipboardText() {
        resultView.setText("");
        resultView.setVisibility(View.INVISIBLE);
        inputErrorBar.setVisibility(View.VISIBLE);
        collectFlags(inputErrorBar);
        moreButton.setEnabled(false);
    }
	
	public void onTextChanged(CharSequence s, int start, int before, int count){
		// Empty text or a lone decimal point cannot be parsed, so they go straight to the error
		// state without calling calculate.
		if("".equals(s.toString())||".".equals(s.toString())){
			getClipboardText();
		}
		else{
			calculate(edited);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Clears the inherited edited flag and saves both values and both unit positions; apply()
		// writes the preferences asynchronously.
		edited=false;
        SharedPreferences.Editor ed = prefs44.edit();
		ed.putString("span",spanEdit.getText().toString());
		ed.putString("sag",sagEdit.getText().toString());
        ed.putInt("spspan", spanSpinner.getSelectedItemPosition());
        ed.putInt("spsag", sagSpinner.getSelectedItemPosition());
        ed.apply();
	}
}
