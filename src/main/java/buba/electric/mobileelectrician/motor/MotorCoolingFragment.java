/*
 * Computes a fan drive motor's power from five numeric inputs with P = (k * Q * H) / (1000 * η *
 * η1 * 3600) and shows it in kilowatts and horsepower. Text watchers on the fields call
 * updateResult while the inherited edited flag is set. Each efficiency field is clamped to 1 or
 * 100 according to its unit spinner, and changing a spinner rescales the value already entered.
 * Zero, unparsable or missing input hides the result, shows the error bar and disables the report
 * button. onPause saves all inputs and unit positions to shared preferences, and onStart restores
 * them and forces one calculation.
 */
package buba.electric.mobileelectrician.motor;

import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import java.util.Date;

public class MotorCoolingFragment extends ElectricKeyboardFragment implements TextWatcher {

  /**
   * Holds the five input strings and both unit positions between onPause and onStart; the keys
   * written there must match the keys read back.
   */
  private SharedPreferences prefs39;

  private ElMyEdit hEdit;
  private ElMyEdit kfEdit;

  private ElMyEdit kpdEdit;
  private ElMyEdit kpd1Edit;

  private ElMyEdit workEdit;

  private ElMySpinner kpdUnit;
  private ElMySpinner kpd1Unit;

  private InputError errorBar;

  private TextView powerResult = null;
  private TextView hpResult = null;

  private Button moreButton;

  /**
   * Chooses where the report opens: in the calculation pane of this screen when true, otherwise in
   * a new MainCalcActivity.
   */
  private boolean threePanes = false;

  /**
   * Used here only to get the horsepower size in watts for the HP result.
   */
  private NumberFormatter formatter = new NumberFormatter();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set in onCreate so the layout id is already in place before the fragment's view is created
    // later in the lifecycle.
    layoutId = R.layout.motor_power_cool;
    prefs39 = getActivity().getSharedPreferences(getString(R.string.mcoolsave_name), MODE_PRIVATE);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (getResources().getBoolean(R.bool.has_three_panes)) threePanes = true;

    assert getView() != null;
    Button btnClear = getView().findViewById(R.id.button_clear);
    btnClear.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cleared first so the watchers fired by the empty texts below do not recalculate; each
        // empty field still hides the result through their else branch.
        edited = false;
        hEdit.setText("");
        workEdit.setText("");
        kpdEdit.setText("");
        kpd1Edit.setText("");
        kfEdit.setText("");
        workEdit.requestFocus();
        getClipboardText();
      }
    });

    moreButton = getView().findViewById(R.id.button_more);
    moreButton.setEnabled(true);
    moreButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both branches pass the same report HTML under "datacalc" and the screen title under
        // "app"; only the host differs.
        if (threePanes) {
          CommentFragment comment = new CommentFragment();
          Bundle argsComment = new Bundle();
          argsComment.putString("datacalc", buildReportHtml());
          argsComment.putString("app", getResources().getString(R.string.mcool_name));
          comment.setArguments(argsComment);
          FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
          fragmentTransaction.replace(R.id.calculation_fragment, comment);
          // Adding the transaction to the back stack lets Back return from the report to this
          // calculator.
          fragmentTransaction.addToBackStack((String) null);
          fragmentTransaction.commit();
        } else {
          Intent intent = new Intent(getActivity(), MainCalcActivity.class);
          intent.putExtra("catIndex", 41);
          intent.putExtra("datacalc", buildReportHtml());
          intent.putExtra("app", getResources().getString(R.string.mcool_name));
          startActivity(intent);
        }
      }
    });

    errorBar = getView().findViewById(R.id.errBar);
    powerResult = getView().findViewById(R.id.tv_cool_res);
    hpResult = getView().findViewById(R.id.tv_cool_resh);

    workEdit = getView().findViewById(R.id.et_cool_work);
    // TYPE_NULL keeps the system soft keyboard from opening; digits arrive through the inherited
    // keyTouchListener instead.
    workEdit.setInputType(InputType.TYPE_NULL);
    workEdit.setOnTouchListener(keyTouchListener);
    workEdit.setOnFocusChangeListener(focusListener);
    workEdit.addTextChangedListener(this);
    workEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

    hEdit = getView().findViewById(R.id.et_cool_h);
    hEdit.setInputType(InputType.TYPE_NULL);
    hEdit.setOnTouchListener(keyTouchListener);
    hEdit.setOnFocusChangeListener(focusListener);
    hEdit.addTextChangedListener(this);
    hEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

    kpdEdit = getView().findViewById(R.id.et_cool_kpd);
    kpdEdit.setInputType(InputType.TYPE_NULL);
    kpdEdit.setOnTouchListener(keyTouchListener);
    kpdEdit.setOnFocusChangeListener(focusListener);
    kpdEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

    kpd1Edit = getView().findViewById(R.id.et_cool_kpd1);
    kpd1Edit.setInputType(InputType.TYPE_NULL);
    kpd1Edit.setOnTouchListener(keyTouchListener);
    kpd1Edit.setOnFocusChangeListener(focusListener);
    kpd1Edit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

    kfEdit = getView().findViewById(R.id.et_cool_kf);
    kfEdit.setInputType(InputType.TYPE_NULL);
    kfEdit.setOnTouchListener(keyTouchListener);
    kfEdit.setOnFocusChangeListener(focusListener);
    kfEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

    // The efficiency fields get their own watchers instead of this class's watcher so they can
    // clamp the value before recalculating.
    kpdEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @SuppressLint("SetTextI18n")
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A lone "." is treated like an empty field because Double.parseDouble would reject it.
        if (!"".equals(s.toString()) && !".".equals(s.toString())) {
          if (edited) {
            // Position 0 means the value is a fraction, so the ceiling is 1; any other position
            // means percent, with a ceiling of 100. For example, 1.2 as a fraction becomes "1",
            // and setText fires this watcher again with a value that passes.
            if (kpdUnit.getSelectedItemPosition() == 0) {
              if (Double.parseDouble(s.toString()) > 1) {
                showToast(R.string.no_kpd);
                kpdEdit.setText("1");
                kpdEdit.clearFocus();
                kpdEdit.requestFocus();
              }
            } else {
              if (Double.parseDouble(s.toString()) > 100) {
                showToast(R.string.no_kpd_percent);
                kpdEdit.setText("100");
                kpdEdit.clearFocus();
                kpdEdit.requestFocus();
              }
            }
            updateResult(edited);
          }
        } else getClipboardText();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    kpd1Edit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @SuppressLint("SetTextI18n")
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!"".equals(s.toString()) && !".".equals(s.toString())) {
          if (edited) {
            if (kpd1Unit.getSelectedItemPosition() == 0) {
              if (Double.parseDouble(s.toString()) > 1) {
                showToast(R.string.no_kpd);
                kpd1Edit.setText("1");
                kpd1Edit.clearFocus();
                kpd1Edit.requestFocus();
              }
            } else {
              if (Double.parseDouble(s.toString()) > 100) {
                showToast(R.string.no_kpd_percent);
                kpd1Edit.setText("100");
                kpd1Edit.clearFocus();
                kpd1Edit.requestFocus();
              }
            }
            updateResult(edited);
          }
        } else getClipboardText();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    kfEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The coefficient field has no upper limit, so any non-empty value other than "." goes
        // straight to recalculation.
        if (!"".equals(s.toString()) && !".".equals(s.toString())) updateResult(edited);
        else getClipboardText();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });


    kpdUnit = getView().findViewById(R.id.sp_kpd);
    ArrayAdapter<String> kpdUnitAdapter;
    kpdUnitAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray((R.array.demand_ed)));
    kpdUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    kpdUnit.setAdapter(kpdUnitAdapter);
    kpdUnit.setOnTouchListener(consumeTouchListener);
    kpdUnit.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Converts the current value into the newly chosen unit. Choosing position 0 turns 85
        // percent into 0.85, and choosing the other position turns 0.855 into 85.5. The resulting
        // setText passes through the efficiency watcher, which checks the new number against the
        // new unit's ceiling.
        if (edited) if (!isNonPositive(kpdEdit.getText().toString())) {
          float kpd = Float.parseFloat(kpdEdit.getText().toString());
          switch (position) {
            case 0:
              kpd = kpd / 100;
              break;
            default:
              kpd = kpd * 100;
              break;
          }
          // A fraction keeps four decimals and percent two, so a fraction like 0.855 survives a
          // round trip exactly.
          kpdEdit.setText(NumberFormatter.formatValue(kpd, position == 0 ? 4 : 2));
          kpdEdit.setSelection(kpdEdit.length());
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    kpd1Unit = getView().findViewById(R.id.sp_tr_kpd);
    ArrayAdapter<String> kpd1UnitAdapter;
    kpd1UnitAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray((R.array.demand_ed)));
    kpd1UnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    kpd1Unit.setAdapter(kpd1UnitAdapter);
    kpd1Unit.setOnTouchListener(consumeTouchListener);
    kpd1Unit.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Same rescaling as the first efficiency spinner, applied to the second efficiency field.
        if (edited) if (!isNonPositive(kpd1Edit.getText().toString())) {
          float kpd1 = Float.parseFloat(kpd1Edit.getText().toString());
          switch (position) {
            case 0:
              kpd1 = kpd1 / 100;
              break;
            default:
              kpd1 = kpd1 * 100;
              break;
          }
          kpd1Edit.setText(NumberFormatter.formatValue(kpd1, position == 0 ? 4 : 2));
          kpd1Edit.setSelection(kpd1Edit.length());
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Serves the Q and H fields; it has the same empty-or-dot rule as the efficiency watchers.
    if (!"".equals(s.toString()) && !".".equals(s.toString())) updateResult(edited);
    else getClipboardText();
  }

  /**
   * The changed argument lets watchers pass the edited flag, so nothing is computed while fields
   * are filled in by code, while onStart passes true to force a result. Any parse failure or any
   * input equal to zero hides the result; negative values are not rejected here.
   */
  private void updateResult(boolean changed) {
    if (changed) {
      double hGot, kpdGot, kpd1Got, kfGot, workGot;
      try {
        hGot = Double.parseDouble(hEdit.getText().toString());
        kpdGot = Double.parseDouble(kpdEdit.getText().toString());
        kpd1Got = Double.parseDouble(kpd1Edit.getText().toString());
        kfGot = Double.parseDouble(kfEdit.getText().toString());
        workGot = Double.parseDouble(workEdit.getText().toString());

      } catch (Exception e) {
        getClipboardText();
        return;
      }
      if (kpd1Got != 0 && kpdGot != 0 && kfGot != 0 && hGot != 0 && workGot != 0) {
        // Efficiencies entered in percent are converted to fractions
        if (kpdUnit.getSelectedItemPosition() == 1) kpdGot = kpdGot / 100;
        if (kpd1Unit.getSelectedItemPosition() == 1) kpd1Got = kpd1Got / 100;
        // Example with k = 1.1, Q = 3600, H = 1000, η = 0.8 and η1 = 0.95: 1.1 * 3600 * 1000 =
        // 3,960,000, divided by 3600 * 0.8 * 0.95 * 1000 = 2,736,000, gives 1.4474, shown as
        // "1.45".
        double powerResGot = (kfGot * workGot * hGot) / (3600 * kpdGot * kpd1Got * 1000);
        powerResult.setText((NumberFormatter.formatValue(powerResGot, 2)).concat(" ").
                concat(getResources().getString(R.string.kilo_power_ed)));
        // Converts kilowatts to horsepower by dividing by the formatter's horsepower size
        // expressed in kilowatts.
        hpResult.setText((NumberFormatter.formatValue(powerResGot / (formatter.getHorsepowerWatts() / 1000.0), 2)).
                concat(" HP"));
        errorBar.setVisibility(View.GONE);
        powerResult.setVisibility(View.VISIBLE);
        moreButton.setEnabled(true);
      } else {
        getClipboardText();
      }
    }
  }

  /**
   * The report copies what the result views and input fields show at the time of the call, so it
   * reflects the last successful calculation rather than recomputing.
   */
  private String buildReportHtml() {
    String rawResult = "<tr><td>" + getResources().getString(R.string.motor_power)
            + "</td><td style ='width:35%;'>" + powerResult.getText().toString()
            + "</td></tr>" +
            "<tr><td>" + getResources().getString(R.string.motor_res_hp)
            + "</td><td style ='width:35%;'>" + hpResult.getText().toString()
            + "</td></tr>";

    String rawWork = workEdit.getText().toString();
    String rawH = hEdit.getText().toString();
    String rawKpd = kpdEdit.getText().toString() + " " +
            kpdUnit.getSelectedItem().toString();
    String rawKpd1 = kpd1Edit.getText().toString() + " " +
            kpd1Unit.getSelectedItem().toString();
    String rawKf = kfEdit.getText().toString();


    // A fraction is printed as a bare number, while a percent value keeps the spinner's unit text
    // after it.
    if (kpdUnit.getSelectedItemPosition() == 0)
      rawKpd = kpdEdit.getText().toString();
    if (kpd1Unit.getSelectedItemPosition() == 0)
      rawKpd1 = kpd1Edit.getText().toString();

    String rawReport = "<tr><td>" + getResources().getString(R.string.motor_cool_work)
            + "</td><td style ='width:35%;'>" + rawWork
            + "</td></tr>" +
            "<tr><td>" + getResources().getString(R.string.motorfan_pa)
            + "</td><td style ='width:35%;'>" + rawH
            + "</td></tr>" +
            "<tr><td>" + getResources().getString(R.string.motorcool_kpd_label)
            + "</td><td style ='width:35%;'>" + rawKpd
            + "</td></tr>" +
            "<tr><td>" + getResources().getString(R.string.motorsend_kpd_label)
            + "</td><td style ='width:35%;'>" + rawKpd1
            + "</td></tr>" +
            "<tr><td>" + getResources().getString(R.string.motorcool_kf_label)
            + "</td><td style ='width:35%;'>" + rawKf
            + "</td></tr>";
    // loadReportText supplies the style sheet text that is embedded in the page's style element.
    String rawDesign = loadReportText();
    DateFormat dateFormat = DateFormat.getDateTimeInstance();
    Date date = Calendar.getInstance().getTime();
    // The timestamp uses the device's default date and time format.
    String dateString = dateFormat.format(date);
    return "<!doctype html>"
            + ((ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "")
            + "<html class='no-js' lang='ru'><head>"
            + " <meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
            + "<meta name='author' content=''>"
            + "<style type='text/css'>"
            + rawDesign
            + "</style>"
            + "</head>"
            + "<body>"
            + "<div class='content'>"
            + "<p align='center'><i>"
            + getResources().getString(R.string.mcool_name)
            + "</i></p>"
            + "<p dir = 'ltr' style ='padding-left:8px;'>"
            + "P = (k * Q * H) / (1000 * η * η1 * 3600)"
            + "</b</p>"
            + "<table width=100%>"
            + "<tr><th  colspan = 2 >"
            + getResources().getString(R.string.res_calc_label)
            + "</th></tr>"
            + rawResult
            + "</table>"
            + "<p></p>"
            + "<table width=100%>"
            + "<tr><th  colspan = 2 >"
            + getResources().getString(R.string.res_data_label)
            + "</th></tr>"
            + rawReport
            + "</table>"
            + "<p align = 'right'>"
            + dateString
            + "</p>"
            + "</div>"
            + "</body>"
            + "</html>";

  }

  // Clears the results and shows the input error bar
  private void getClipboardText() {
    // This clearing is reached from every invalid-input path, so the report button can only be
    // used after a valid calculation.
    powerResult.setText("");
    powerResult.setVisibility(View.INVISIBLE);
    errorBar.setVisibility(View.VISIBLE);
    // collectFlags receives the error bar after it is made visible.
    collectFlags(errorBar);
    hpResult.setText("");
    moreButton.setEnabled(false);
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void onStart() {
    super.onStart();
    // Unit positions are restored before the texts because updateResult below reads them to decide
    // whether to divide by 100.
    kpdUnit.setSelection(prefs39.getInt("edkpd", 0));
    kpd1Unit.setSelection(prefs39.getInt("edkpd1", 0));
    hEdit.setText(prefs39.getString("h",""));
    kpdEdit.setText(prefs39.getString("kpd",""));
    kpd1Edit.setText(prefs39.getString("kpd1",""));
    kfEdit.setText(prefs39.getString("kf",""));
    workEdit.setText(prefs39.getString("work",""));
    workEdit.requestFocus();
    // Passing true forces a calculation, because the restored texts do not trigger one while
    // edited is false.
    updateResult(true);
  }


  @Override
  public void onPause() {
    super.onPause();
    // Reset before saving, so the texts restored in onStart do not trigger clamping, spinner
    // rescaling or recalculation through the watchers.
    edited = false;
    SharedPreferences.Editor ed39 = prefs39.edit();
    ed39.putString("h", hEdit.getText().toString());
    ed39.putString("kpd", kpdEdit.getText().toString());
    ed39.putString("kpd1", kpd1Edit.getText().toString());
    ed39.putInt("edkpd", kpdUnit.getSelectedItemPosition());
    ed39.putInt("edkpd1", kpd1Unit.getSelectedItemPosition());
    ed39.putString("work", workEdit.getText().toString());
    ed39.putString("kf", kfEdit.getText().toString());
    // apply writes the preferences in the background, so onPause does not wait for the disk.
    ed39.apply();
  }
}
