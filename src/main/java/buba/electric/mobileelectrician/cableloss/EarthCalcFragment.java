/*
 * Computes the minimum cross-section of a protective earth conductor from fault current and
 * disconnection time as S = √(I²·t)/k, with k chosen from the material and insulation spinners.
 * Every text or spinner change calls calculate, which either shows the rounded result and enables
 * the More button or calls getClipboardText to hide the result and show the error bar. The
 * insulation position, fault current and time are saved to private preferences in onPause and
 * restored in onStart, which then forces one calculation. The More button passes the HTML from
 * buildReportHtml either to a CommentFragment in the same activity or to MainCalcActivity.
 */
package buba.electric.mobileelectrician.cableloss;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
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

public class EarthCalcFragment extends ElectricKeyboardFragment implements TextWatcher{
	private ElMySpinner typeSpinner = null;
    private ElMySpinner materialSpinner = null;
	private ElMyEdit faultEdit = null;
	private ElMyEdit secondsEdit = null;
	private Button moreButton;
    private InputError inputErrorBar;
    private ImageView earthErrorIcon;
	private TextView resultView = null;
    private Dialog errorDialog;
    /**
     * Private preference file opened in onCreate; onPause writes the keys "type", "fault" and
     * "time" and onStart reads them back.
     */
    private SharedPreferences prefs43;
    /**
     * Taken from the has_three_panes resource; it decides whether the report opens inside this
     * activity or in a new one.
     */
    private boolean hasThreePanes = false;

	/**
	 * Rounds to two significant figures with a scale of 10^(1 − floor(log10 d)): 86.96 has floor
	 * 1, so the scale is 1 and the result is 87, while 3.456 gets scale 10, so 34.56 rounds to 35
	 * and the result is 3.5. It needs d > 0, and calculate only passes the square root of a
	 * positive product.
	 */
	private double roundToSignificant (double d){
		double scale = Math.pow(10, 2 - Math.floor(Math.log(d) / Math.log(10)) - 1);
		return Math.round(d * scale) / scale;
	}	

	/**
	 * Does nothing unless e is true; callers pass the inherited edited flag, or true from onStart.
	 * An unparsable input, a zero input or a time outside 0.1–5 s ends in the error state, and
	 * only the time case also shows earthErrorIcon.
	 */
	private void calculate(boolean e){
		if(e){
			double fault_ed, sec_ed;
			int iF=typeSpinner.getSelectedItemPosition();
			try {
				fault_ed = Double.parseDouble(faultEdit.getText().toString());
				sec_ed = Double.parseDouble(secondsEdit.getText().toString());
			}
			catch(Exception ex) {
				getClipboardText();
				return;
			}
			// Rejecting zero here keeps roundToSignificant from ever receiving zero.
			if((fault_ed==0)||(sec_ed==0)) {
				getClipboardText();
				return;
			}
			if ((sec_ed<0.1)||(sec_ed>5)) {
				earthErrorIcon.setVisibility(View.VISIBLE);
				getClipboardText();
				return;
			}
			earthErrorIcon.setVisibility(View.INVISIBLE);
			// k factor chosen by conductor material and insulation type
			int k=115;
			// Material position 0 keeps 115, or uses 143 when the insulation position is 1; any
			// other material uses 94 for insulation position 1, 76 for position 0 and 115
			// otherwise.
			switch(materialSpinner.getSelectedItemPosition()){
				case 0: 
					switch (iF) {
						case 1: 
							k=143;
							break;
						default: 
							break;
					}
					break;
				default: 
					switch (iF) {
						case 1: 
							k=94;
							break;
						case 0: 
							k=76;
							break;
						default: 
							break;
					}
					break;
			}
			// Fault is entered in kA (the report labels it with kilo_amps_ed), so each factor of
			// 1000 turns it into amperes before squaring; 10 kA, 1 s and k 115 give 1e8 / 13225 ≈
			// 7561, whose root 86.96 rounds to 87.
			double result = 1000 * fault_ed * 1000 * fault_ed * sec_ed/ (k * k);
			double rezS = roundToSignificant(Math.sqrt(result));
			resultView.setText(NumberFormatter.formatValue(rezS, 3)
					.concat(" ")
					.concat(getResources().getString(R.string.size_ed)));
			inputErrorBar.setVisibility(View.GONE);
			resultView.setVisibility(View.VISIBLE);
			// Re-enabled here because every error path disables it.
			moreButton.setEnabled(true);	
		}	
	}

    /**
     * Renders the current screen into a standalone HTML page with a result table, an input table
     * (material, insulation, fault in kA, time in seconds), the stylesheet text from the inherited
     * loadReportText, the formula and the current date-time. The result is read from resultView,
     * not recomputed, so the page shows whatever calculate last displayed.
     */
    private String buildReportHtml() {
        final StringBuilder rez = new StringBuilder();
        rez.append("<tr><td>").append(getResources().getString(R.string.section_earth))
                .append("</td><td style ='width:35%;'>")
                .append(resultView.getText().toString()).append("</td></tr>");

        String fault = faultEdit.getText().toString() + " " + getResources().getString(R.string.kilo_amps_ed);
        String time = secondsEdit.getText().toString() + " " + getResources().getString(R.string.second_earth);
        String ins_type = getResources().getString(R.string.insulation_earth);
        String mat_type = getResources().getString(R.string.material_label);

        final StringBuilder info = new StringBuilder();
        info.append("<tr><td>").append(mat_type).append("</td><td style ='width:35%;'>")
                .append(materialSpinner.getSelectedItem().toString()).append("</td></tr>");
        info.append("<tr><td>").append(ins_type).append("</td><td style ='width:35%;'>")
                .append(typeSpinner.getSelectedItem().toString()).append("</td></tr>");
        info.append("<tr><td>").append(getResources().getString(R.string.fault_earth)).append("</td><td style ='width:35%;'>")
                .append(fault).append("</td></tr>");
        info.append("<tr><td>").append(getResources().getString(R.string.time_earth)).append("</td><td style ='width:35%;'>")
                .append(time).append("</td></tr>");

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
                append(getResources().getString(R.string.name_earth)).
                append("</i></p>").
                append("<p dir = 'ltr' style ='padding-left:8px;'>S<sub>PE/PEN</sub> = √(I² * t) / k</p>").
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

    /**
     * Puts the screen into the error state: the result is cleared and hidden, the error bar is
     * shown and passed to the inherited collectFlags, and More is disabled so no report is built
     * from an empty result.
     */
    private void getClipboardText() {
		resultView.setText("");
		resultView.setVisibility(View.INVISIBLE);
		inputErrorBar.setVisibility(View.VISIBLE);
        collectFlags(inputErrorBar);
		moreButton.setEnabled(false);
	}

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Sets the inherited layoutId; the preference file name comes from a string resource.
        layoutId = R.layout.cable_earth;
        prefs43 = getActivity().getSharedPreferences(getString(R.string.earth_save_name),
                Context.MODE_PRIVATE);
    }
	
	@Override
	public void afterTextChanged(Editable s){}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	
	@Override
	public void onStart(){
		super.onStart();
		// Setting the texts fires onTextChanged, which calls calculate(edited) and may do nothing
		// once onPause has cleared edited, so the explicit calculate(true) afterwards makes sure
		// the restored values are evaluated.
		typeSpinner.setSelection(prefs43.getInt("type", 0));
		faultEdit.setText(prefs43.getString("fault",""));
		secondsEdit.setText(prefs43.getString("time",""));
        faultEdit.requestFocus();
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
				// With edited cleared, the spinner reset below triggers no calculation, and the
				// emptied texts lead to the error state; the material spinner keeps its current
				// choice.
				edited = false;
				faultEdit.setText("");
				secondsEdit.setText("");
				typeSpinner.setSelection(0);
                faultEdit.requestFocus();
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
					args.putString("app", getResources().getString(R.string.name_earth));
	                comm.setArguments(args);
					android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
	                transaction.replace(R.id.calculation_fragment, comm);
	                transaction.addToBackStack((String) null);
	                transaction.commit();
				} else {
					Intent intent = new Intent(getActivity(), MainCalcActivity.class);
					intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.name_earth));
					startActivity(intent);
				}
			}
		});
        earthErrorIcon = (ImageView) getView().findViewById(R.id.earth_err);
		earthErrorIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				// Kept in a field so onDestroy can close the dialog if it is still showing when
				// the fragment is destroyed.
				errorDialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
						.setMessage(R.string.error_earth)
						.setPositiveButton(R.string.buttons_Ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
						}).create();
				errorDialog.show();
			}
		});
        inputErrorBar = (InputError) getView().findViewById(R.id.errBar);
		resultView = (TextView) getView().findViewById(R.id.earth_result);
		typeSpinner =(ElMySpinner) getView().findViewById(R.id.type_earth);
		ArrayAdapter<String> adapter = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.earth_times));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
        typeSpinner.setOnTouchListener(consumeTouchListener);
		typeSpinner.setSelection(0);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
		        // A spinner change recalculates only while the inherited edited flag is true.
		        calculate(edited);
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> p) {}
        });

		materialSpinner =(ElMySpinner) getView().findViewById(R.id.mat_earth);
		ArrayAdapter<String> adapter1 = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.wire_select_mat));
		adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
		materialSpinner.setAdapter(adapter1);
        materialSpinner.setOnTouchListener(consumeTouchListener);
		materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
 		          calculate(edited);
              }

               @Override
               public void onNothingSelected(AdapterView<?> p) {}
        });
		
		faultEdit = (ElMyEdit)  getView().findViewById(R.id.et_earth_fault);
        secondsEdit = (ElMyEdit)  getView().findViewById(R.id.et_earth_second);

		// TYPE_NULL keeps the system soft keyboard from opening for this field; input is left to
		// the inherited touch and focus listeners.
		faultEdit.setInputType(InputType.TYPE_NULL);
		faultEdit.setOnTouchListener(keyTouchListener);
		faultEdit.setOnFocusChangeListener(focusListener);
		// Both edits share this fragment's onTextChanged, and calculate rereads both fields
		// whichever one changed.
		faultEdit.addTextChangedListener(this);

        secondsEdit.setInputType(InputType.TYPE_NULL);
        secondsEdit.setOnTouchListener(keyTouchListener);
        secondsEdit.setOnFocusChangeListener(focusListener);
        secondsEdit.addTextChangedListener(this);
 
        faultEdit.setFilters(new InputFilter[] { new DecimalInputFilter2()});
        secondsEdit.setFilters(new InputFilter[] { new DecimalInputFilter2()});
	}
	
	
	/**
	 * Empty text or a lone decimal point cannot be parsed, so they go straight to the error state
	 * without calling calculate.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count){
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
		// Clears the inherited edited flag and saves the insulation position, fault and time;
		// apply() writes the preferences asynchronously.
		edited=false;
        SharedPreferences.Editor ed = prefs43.edit();
        ed.putInt("type", typeSpinner.getSelectedItemPosition());
		ed.putString("fault",faultEdit.getText().toString());
		ed.putString("time",secondsEdit.getText().toString());
        ed.apply();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// errorDialog exists only after the error icon has been tapped, hence the null check.
		if (errorDialog != null){
            errorDialog.cancel();
            errorDialog.dismiss();
        }
	}
}
