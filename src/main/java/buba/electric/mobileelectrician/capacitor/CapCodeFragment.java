/*
 * Decodes a capacitor marking code into a capacitance and shows it in pF, nF and µF. The spinner
 * picks one of four decoding methods by position: 0 is two digits plus a multiplier digit, 1 is
 * three digits plus a multiplier digit, 2 is a letter code where p, n or µ marks the decimal
 * point, and 3 is an EIA letter plus exponent digit. Each edit to the code field passes through
 * CodeInputFilter, then onTextChanged mirrors the text and calls updateResult, which sends it to
 * the matching parse method. The code and spinner position are saved to preferences in onPause and
 * restored in onResume, and the "more" button turns the current result into an HTML report.
 */
package buba.electric.mobileelectrician.capacitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

import java.text.DateFormat;
import java.util.Calendar;

public class CapCodeFragment extends KeyboardFragment implements TextWatcher {

	private ElMySpinner methodSpinner = null;
	private SharedPreferences prefs12;
	TextView resultView = null;
	private TextView numberView = null;
	private ElMyEdit codeInput;
	private Button moreButton;
	private boolean twoPane = false;
	/**
	 * Paired by index with letterMultipliers; both arrays hold 33 entries, so "A" maps to 1 and
	 * "J" (index 8) maps to 2.2.
	 */
	private String[] codeLetters = new String[]{"A", "B", "C", "D", "E", "F","G", "H", "J", "K", "L", "M",
				"N", "P", "Q", "R", "S", "T","U", "V", "W", "X", "Y", "Z",
				"a", "b", "d", "e", "f", "m", "n", "t", "y"};
	private double[] letterMultipliers = new double[]{1,1.1,1.2,1.3,1.5,1.6,1.8,2,2.2,2.4,2.7,3,3.3,3.6,3.9,4.3,4.7,5.1,
			5.6,6.2,6.8,7.5,8.2,9.1,2.5,3.5,4,4.5,5,6,7,8,9};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		layoutRes = R.layout.calc_cap_code;
		// Holds the entered code under "rval" and the spinner position under "wh", written in
		// onPause and read back in onResume.
		prefs12 = getActivity().getSharedPreferences(getString(R.string.capcodesave_name), Context.MODE_PRIVATE);
	}

	@Override
    public void afterTextChanged(Editable s) {}

	@Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
 
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	numberView.setText(s);
    	updateResult(userInteracted);
    }
 
    @Override
    public void onResume() {
        super.onResume();
	    // The restored text goes through onTextChanged with userInteracted still false from
	    // onPause, so the filter lets it through unchecked and nothing is computed there; the
	    // explicit updateResult(true) below then shows the value for the restored code.
	    methodSpinner.setSelection(prefs12.getInt("wh", 0));
	    codeInput.setText(prefs12.getString("rval", ""));
	    codeInput.requestFocus();
	    updateResult(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the resource flag is set, the report replaces the calculation fragment in this
        // activity; otherwise it opens in a new activity.
        if (getResources().getBoolean(R.bool.has_three_panes)) twoPane = true;
        assert getView() != null;
        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (twoPane) {
                    CommentFragment fragment = new CommentFragment();
                    Bundle argument = new Bundle();
                    argument.putString("datacalc", buildReportHtml());
                    argument.putString("app", getResources().getString(R.string.capcode_name));
                    fragment.setArguments(argument);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.calculation_fragment, fragment);
                    // The back stack entry lets Back return from the report to this calculator.
                    fragmentTransaction.addToBackStack((String) null);
                    fragmentTransaction.commit();
                } else {
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReportHtml());
                    intent.putExtra("app", getResources().getString(R.string.capcode_name));
                    startActivity(intent);
                }
            }
        });
		Button clearButton = (Button) getView().findViewById(R.id.button_clear);	
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is cleared first so the filter passes the empty text and onTextChanged
				// does not recompute; clearResult then blanks the result and disables the report
				// button.
				userInteracted = false;
				codeInput.setText("");
				clearResult();
			}
		});
	    
	    numberView = (TextView)getView().findViewById(R.id.cap_num);
	    resultView = (TextView)getView().findViewById(R.id.cap_resp);
	    previewText = (TextView)getView().findViewById(R.id.cap_preview);
	    
	    codeInput = (ElMyEdit) getView().findViewById(R.id.et_cap_code);
	    // Input type 0 keeps the system soft keyboard from opening for this field.
	    codeInput.setInputType(0); 
	    codeInput.setOnTouchListener(editTouchListener);
	    codeInput.setOnFocusChangeListener(focusListener);
	    codeInput.addTextChangedListener(this);
	    codeInput.setFilters(new InputFilter[]{ new CodeInputFilter() });
	    
        methodSpinner = (ElMySpinner) getView().findViewById(R.id.spin_cap_markname);
		ArrayAdapter<String> caps = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.cap_metod));
 		caps.setDropDownViewResource(R.layout.spinner_dropdown_item);
        methodSpinner.setAdapter(caps);
        methodSpinner.setOnTouchListener(interactionListener);
        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 3 (EIA code) gets its own background with white text; every other
                // method uses the default background with black text.
                switch (pos) {
                    case 3: numberView.setBackgroundResource(R.drawable.eia_smd);
                        numberView.setTextColor(Color.WHITE);
                        break;
                    default: numberView.setBackgroundResource(R.drawable.cap_code);
                        numberView.setTextColor(Color.BLACK);
                        break;
                }
                // A code typed for one method does not fit another, so a user-made change of
                // method empties the field; a programmatic selection keeps the restored text.
                if (userInteracted) codeInput.setText("");
                setKeyboardMode(pos);
                updateResult(userInteracted);
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

	@Override
    public void onPause() {
        super.onPause();
        // Resetting the flag keeps the restore in onResume from being filtered or recomputed as if
        // the user had typed it.
        userInteracted = false;
		Editor ed = prefs12.edit();
		ed.putString("rval", codeInput.getText().toString());
		ed.putInt("wh", methodSpinner.getSelectedItemPosition());
		ed.apply();
    }
    
    /**
     * Does nothing when userInt is false. Each parser returns 0 for an incomplete or unusable
     * code, and 0 clears the result and disables the report button. Otherwise the picofarad value
     * is shown three ways; for example, 4700 pF is shown as 4700 pF, 4.7 nF and 0.0047 µF.
     */
    private void updateResult(boolean userInt) {
        if (userInt) {
            String code = codeInput.getText().toString();
        	int method = methodSpinner.getSelectedItemPosition();
        	double capVal = 0;

            if (method == 0) capVal = parseTwoDigitCode(code);
        	else if (method == 1) capVal = parseThreeDigitCode(code);
            else if (method == 2) capVal = parseLetterCode(code);
        	else if (method == 3) capVal = parseEiaLetterCode(code);

        	if (capVal == 0) {
                clearResult();
            }else{
                resultView.setText(NumberFormatter.formatValue(capVal, 8).concat(" pF").concat(" | ")
            			.concat(NumberFormatter.formatValue(capVal/1000.0, 8)).concat(" nF").concat(" | ")
            			.concat(NumberFormatter.formatValue(capVal/1000000.0, 8)).concat(" \u00B5F"));
                moreButton.setEnabled(true);
            }
    	}
    }

    private void clearResult() {
        resultView.setText("");
        moreButton.setEnabled(false);
    }

    private String buildReportHtml() {
        String n;
        String m;
        String h;

        // The report uses three rows: the formatted result, the selected method name and the
        // entered code.
        n = "<tr><td  colspan = 2 align='center'>"+ resultView.getText().toString() + "</td></tr>";

        m = "<tr><td colspan = 2>"+ methodSpinner.getSelectedItem().toString() + "</td></tr>";

        h = "<tr><td>" + getResources().getString(R.string.smd_value_name)
                + "</td><td style ='width:35%;'>" + codeInput.getText().toString() + "</td></tr>";

        String stl = loadReportTemplate();
        Calendar c = Calendar.getInstance();
        DateFormat df = DateFormat.getDateTimeInstance();
        String date = df.format(c.getTime());

        //Получаем итоговый текст отчета в html
        String st1 = "<!doctype html>";
        // A layout direction of 1 is right-to-left, so an extra element with dir='rtl' is placed
        // before the main html tag.
        if (ViewCompat.getLayoutDirection(getView()) == 1) st1 = st1 + "<HTML dir='rtl'>";

        String dataTableReport = st1 + "<html class='no-js' lang='ru'><head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''><style type='text/css'>" +
                stl + "</style></head><body><div class='content'><p align='center'><i>"
                + getResources().getString(R.string.capcode_name)
                + "</i></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label)
                + "</th></tr>" + n + "</table>"
                + "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th>"
                + "</tr>" + m + h + "</table><p align = 'right'>" + date + "</p>"
                + "</div></body></html>";

        return  dataTableReport;

    }
    
    
    /**
     * Runs only while userInteracted is set and returns null to accept an edit or "" to reject it.
     * currentValue appends the new characters to the old text without removing any replaced range,
     * so its length is the length the field would have after an insertion.
     */
    private class CodeInputFilter implements InputFilter {

        int invalidCount = 0;

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if (userInteracted) {

                CharSequence result = null;
                String currentValue = dest.toString() + source.toString();

                // invalidCount stays 0 while the field is empty or all digits and becomes positive
                // once it holds a non-digit, so a second non-digit character is then rejected; a
                // code can contain at most one letter.
                if (isNumeric(codeInput.getText().toString())
                        || "".equals(codeInput.getText().toString())) {
                    invalidCount = 0;
                }else{
                    invalidCount++;
                }

                if (!isNumeric(source.toString()) && invalidCount > 0) {
                    result = "";
                }else {

                    int method = methodSpinner.getSelectedItemPosition();
                    if (method == 0) {
                        // For the two-digit method the third character is the multiplier, and 6
                        // and 7 are refused there; any fourth character is refused, so a code such
                        // as "473" is the longest accepted.
                        if (currentValue.length() > 2
                                && (source.toString().equals("6")
                                || source.toString().equals("7"))) {
                            result = "";
                        }else if (currentValue.length() > 3) {
                            result = "";
                        }
                    } else if (method == 1) {
                        // Same limits as above shifted by one place: the fourth character may not
                        // be 6 or 7, and nothing past four characters is accepted.
                        if (currentValue.length() > 3
                                && (source.toString().equals("6")
                                || source.toString().equals("7"))) {
                            result = "";
                        }else if (currentValue.length() > 4) {
                            result = "";
                        }
                    } else if (method == 2) {
                        // At most four characters, and a digit cannot become the fourth character
                        // when the first three are all digits, so a four-character code must
                        // contain p, n or µ, as in "4n70".
                        if (currentValue.length() > 4) {
                            result = "";
                        }else if (isNumeric(codeInput.getText().toString())
                                && isNumeric(source.toString()) && dstart == 3) {
                            result = "";
                        }
                    } else if (method == 3) {
                        // The EIA code is exactly a letter then a digit, as in "J3": a digit
                        // cannot come first, a non-digit cannot come second and an all-digit pair
                        // is refused.
                        if (currentValue.length() > 2) {
                            result = "";
                        } else if (!isNumeric(source.toString()) && dstart == 1) {
                            result = "";
                        } else if (isNumeric(source.toString()) && dstart == 0) {
                            result = "";
                        } else if (isNumeric(currentValue) && isNumeric(source.toString())) {
                            result = "";
                        }
                    }
                }
                return result;
            }else{
                return null;
            }
        }
    }
    
    private double parseTwoDigitCode(String code) {
        // The regex splits the code into single characters. Codes shorter than three characters
        // give 0, and characters after the third are ignored. Multiplier digits 8 and 9 mean
        // exponents -2 and -1; for example, "473" gives 47 × 10^3 = 47000 pF and "109" gives 10 ×
        // 0.1 = 1 pF.
        String[] codeArray = code.split("(?<=\\G.{1})");
        double capVal;
        if (codeArray.length < 3) {
            capVal = 0;
        }else{
            int a = Integer.parseInt(codeArray[0] + codeArray[1]);
            int m = Integer.parseInt(codeArray[2]);
            if (m == 8) m = -2; if (m == 9) m = -1;
            capVal = a * Math.pow(10, m);
        }
        return capVal;
    }
    
    private double parseThreeDigitCode(String code) {
        // Same scheme with three significant digits: "4702" gives 470 × 10^2 = 47000 pF.
        String[] codeArray = code.split("(?<=\\G.{1})");
        double capVal;
        if (codeArray.length < 4) {
        	capVal = 0;
		}else{
        	int a = Integer.parseInt(codeArray[0] + codeArray[1] + codeArray[2]);
            int m = Integer.parseInt(codeArray[3]);
            if (m == 8) m = -2; if (m == 9) m = -1;
            capVal = a * Math.pow(10, m);
		}
        return capVal;
    }
    
    /**
     * The digits are concatenated, and the letter's position acts as a decimal point that scales
     * the result to picofarads. For example, "4n7" gives 47 × 100 = 4700 pF (4.7 nF), "p47" gives
     * 47 × 0.01 = 0.47 pF and "47n" gives 47 × 1000 = 47000 pF. An all-digit code or one outside
     * three to four characters gives 0; any other letter leaves the multiplier at 1.
     */
    private double parseLetterCode(String code) {
        String[] capArray = code.split("(?<=\\G.{1})");
        double multiplyer = 1;
        double capVal;
        StringBuilder capRe = new StringBuilder();
        if (capArray.length < 3) {
			capVal = 0;
		}else if (capArray.length == 3) {
			if (isNumeric(code)) {
				capVal = 0;
			}else{
				if (isNumeric(capArray[0])) {
					capRe.append(capArray[0]);
				}else{
					if ("p".equals(capArray[0])) multiplyer = 0.01;
					if ("n".equals(capArray[0])) multiplyer = 10;
					if ("\u00B5".equals(capArray[0])) multiplyer = 10000;
				} if (isNumeric(capArray[1])) {
					capRe.append(capArray[1]);
				}else{
					if ("p".equals(capArray[1])) multiplyer = 0.1;
					if ("n".equals(capArray[1])) multiplyer = 100;
					if ("\u00B5".equals(capArray[1])) multiplyer = 100000;
				} if (isNumeric(capArray[2])) {
					capRe.append(capArray[2]);
				}else{
					if ("p".equals(capArray[2])) multiplyer = 1;
					if ("n".equals(capArray[2])) multiplyer = 1000;
					if ("\u00B5".equals(capArray[2])) multiplyer = 1000000;
				}
				capVal = Double.parseDouble(capRe.toString()) * multiplyer;
			}
		}else if (capArray.length == 4) {
			if (isNumeric(code)) {
				capVal = 0;
			}else{
				if (isNumeric(capArray[0])) {
					capRe.append(capArray[0]);
				}else{
					if ("p".equals(capArray[0])) multiplyer = 0.001;
					if ("n".equals(capArray[0])) multiplyer = 1;
					if ("\u00B5".equals(capArray[0])) multiplyer = 1000;
				} if (isNumeric(capArray[1])) {
					capRe.append(capArray[1]);
				}else{
					if ("p".equals(capArray[1])) multiplyer = 0.01;
					if ("n".equals(capArray[1])) multiplyer = 10;
					if ("\u00B5".equals(capArray[1])) multiplyer = 10000;
				} if (isNumeric(capArray[2])) {
					capRe.append(capArray[2]);
				}else{
					if ("p".equals(capArray[2])) multiplyer = 0.1;
					if ("n".equals(capArray[2])) multiplyer = 100;
					if ("\u00B5".equals(capArray[2])) multiplyer = 100000;
				} if (isNumeric(capArray[3])) {
					capRe.append(capArray[3]);
				}else{
					if ("p".equals(capArray[3])) multiplyer = 1;
					if ("n".equals(capArray[3])) multiplyer = 1000;
					if ("\u00B5".equals(capArray[3])) multiplyer = 1000000;
				}
				capVal = Double.parseDouble(capRe.toString()) * multiplyer;
			}
		}else {
			capVal = 0;
		}
		return capVal;
	}
    
    /**
     * The first character is looked up in codeLetters and the second is read as a power of ten,
     * with 9 meaning -1. For example, "J3" gives 2.2 × 10^3 = 2200 pF. An unknown letter leaves
     * the multiplier at 0, so the result is 0 and the display is cleared. Characters after the
     * second are ignored.
     */
    private double parseEiaLetterCode(String codeArray) {
    	String[] code = codeArray.split("(?<=\\G.{1})");
        double multiplier = 0;
        if (code.length < 2) return 0;
        try {
			for (int i = 0; i < codeLetters.length; i++) {
				if (codeLetters[i].equals(code[0])) multiplier = letterMultipliers[i];
			}
		} catch (Exception e) { return 0; }
        double m = 0;
		try {
			m = Double.parseDouble(code[1]);
		} catch (Exception e) { return 0; }
		if (m == 9) m = -1;
        return multiplier * Math.pow(10, m);
	}

    /**
     * True only when the whole string parses as an int, so the empty string, letters and values
     * outside the int range all count as non-numeric.
     */
    private boolean isNumeric(String s) {
		boolean valid = true;
		try {
			Integer.parseInt(s);
		} catch (Exception e) {
			valid = false;
		}
		return valid;
	}
}
