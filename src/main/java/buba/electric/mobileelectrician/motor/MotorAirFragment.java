/*
 * Computes the motor power an air compressor needs and shows it in kilowatts and horsepower. Every
 * text or spinner change goes through updateResult, which computes only while the inherited edited
 * flag is set; an empty, unparsable or zero field shows the error bar instead. Each efficiency
 * field is capped by EfficiencyWatcher and rescaled by UnitListener when its unit spinner changes.
 * The More button hands an HTML report built from the shown values to CommentFragment on three
 * panes, or to MainCalcActivity otherwise.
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

/**
 * Calculates the motor power of an air compressor from its capacity, final pressure, the
 * efficiencies of compressor and transmission and a reserve factor, and shows it in kilowatts and
 * horsepower. The inputs, the pressure and the two efficiency unit choices are saved in onPause and
 * restored in onStart.
 */
public class MotorAirFragment extends ElectricKeyboardFragment implements TextWatcher {

  /**
   * Work of compressing 1 m³ of air to the final pressure, J/m³, one entry per air_pa position
   * (2 to 10 atm).
   */
  private final int[] compressionWork = {71600, 117300, 152200, 179000, 203000, 224000,
          242000, 263000, 273000};

  /**
   * Preferences file named by mairsave_name, with the keys kpd, kpd1, edkpd, edkpd1, spa, work and
   * kf.
   */
  private SharedPreferences prefs41;

  /**
   * Multiplier k of the formula.
   */
  private ElMyEdit kfEdit;

  /**
   * η of the formula; kpd1Edit holds η1. Each is a fraction at unit position 0 and a percentage at
   * position 1.
   */
  private ElMyEdit kpdEdit;
  private ElMyEdit kpd1Edit;

  /**
   * Capacity Q of the formula, in l/min.
   */
  private ElMyEdit workEdit;

  /**
   * Its position indexes compressionWork directly, so air_pa must have no more entries than that
   * array.
   */
  private ElMySpinner paSpinner;
  private ElMySpinner kpdUnit;
  private ElMySpinner kpd1Unit;

  private InputError errorBar;

  private TextView powerResult = null;
  private TextView hpResult = null;

  /**
   * Disabled by showInputError and enabled again by a successful result.
   */
  private Button moreButton;

  private boolean threePanes = false;

  /**
   * Used only for getHorsepowerWatts.
   */
  private NumberFormatter formatter = new NumberFormatter();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    layoutId = R.layout.motor_power_air;
    prefs41 = getActivity().getSharedPreferences(getString(R.string.mairsave_name), MODE_PRIVATE);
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
        // With edited false no recalculation runs while the fields are emptied, though each
        // emptied field still shows the error bar through the watchers. The unit spinners keep
        // their positions.
        edited = false;
        workEdit.setText("");
        kpdEdit.setText("");
        kpd1Edit.setText("");
        kfEdit.setText("");
        paSpinner.setSelection(0);
        workEdit.requestFocus();
        showInputError();
      }
    });

    moreButton = getView().findViewById(R.id.button_more);
    moreButton.setEnabled(true);
    moreButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // On three panes the report opens in CommentFragment in the same container, with a back
        // stack entry; otherwise MainCalcActivity gets it with catIndex 41.
        if (threePanes) {
          CommentFragment comment = new CommentFragment();
          Bundle argsComment = new Bundle();
          argsComment.putString("datacalc", buildReportHtml());
          argsComment.putString("app", getResources().getString(R.string.mair_name));
          comment.setArguments(argsComment);
          FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
          fragmentTransaction.replace(R.id.calculation_fragment, comment);
          fragmentTransaction.addToBackStack((String) null);
          fragmentTransaction.commit();
        } else {
          Intent intent = new Intent(getActivity(), MainCalcActivity.class);
          intent.putExtra("catIndex", 41);
          intent.putExtra("datacalc", buildReportHtml());
          intent.putExtra("app", getResources().getString(R.string.mair_name));
          startActivity(intent);
        }
      }
    });

    errorBar = getView().findViewById(R.id.errBar);
    powerResult = getView().findViewById(R.id.tv_air_res);
    hpResult = getView().findViewById(R.id.tv_air_resh);

    workEdit = getView().findViewById(R.id.et_air_work);
    // TYPE_NULL keeps the system keyboard away; input arrives through the inherited touch and
    // focus listeners.
    workEdit.setInputType(InputType.TYPE_NULL);
    workEdit.setOnTouchListener(keyTouchListener);
    workEdit.setOnFocusChangeListener(focusListener);
    // Capacity and k use this fragment's own watcher; the efficiencies get EfficiencyWatcher below
    // instead.
    workEdit.addTextChangedListener(this);
    workEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

    kpdEdit = getView().findViewById(R.id.et_air_kpd);
    kpdEdit.setInputType(InputType.TYPE_NULL);
    kpdEdit.setOnTouchListener(keyTouchListener);
    kpdEdit.setOnFocusChangeListener(focusListener);
    kpdEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

    kpd1Edit = getView().findViewById(R.id.et_air_kpd1);
    kpd1Edit.setInputType(InputType.TYPE_NULL);
    kpd1Edit.setOnTouchListener(keyTouchListener);
    kpd1Edit.setOnFocusChangeListener(focusListener);
    kpd1Edit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

    kfEdit = getView().findViewById(R.id.et_air_kf);
    kfEdit.setInputType(InputType.TYPE_NULL);
    kfEdit.setOnTouchListener(keyTouchListener);
    kfEdit.setOnFocusChangeListener(focusListener);
    kfEdit.addTextChangedListener(this);
    kfEdit.setFilters(new InputFilter[] { new DecimalInputFilter2() });

    // The efficiencies have their own watchers, which cap the value before recalculating.
    kpdEdit.addTextChangedListener(new EfficiencyWatcher(kpdEdit, true));
    kpd1Edit.addTextChangedListener(new EfficiencyWatcher(kpd1Edit, false));

    paSpinner = getView().findViewById(R.id.air_pa);
    ArrayAdapter<String> paAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.air_pa));
    paAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    paSpinner.setAdapter(paAdapter);
    paSpinner.setOnTouchListener(consumeTouchListener);
    paSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A pressure change recalculates only while edited is set.
        updateResult(edited);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    kpdUnit = getView().findViewById(R.id.sp_kpd);
    ArrayAdapter<String> kpdUnitAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.demand_ed));
    kpdUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    kpdUnit.setAdapter(kpdUnitAdapter);
    kpdUnit.setOnTouchListener(consumeTouchListener);
    kpdUnit.setOnItemSelectedListener(new UnitListener(kpdEdit));

    kpd1Unit = getView().findViewById(R.id.sp_tr_kpd);
    ArrayAdapter<String> kpd1UnitAdapter = new StringArrayAdapter(getActivity(), getResources().getStringArray(R.array.demand_ed));
    kpd1UnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    kpd1Unit.setAdapter(kpd1UnitAdapter);
    kpd1Unit.setOnTouchListener(consumeTouchListener);
    kpd1Unit.setOnItemSelectedListener(new UnitListener(kpd1Edit));
  }

  /**
   * Caps an efficiency at 1 as a fraction or 100 in percent, then recalculates. setText fires
   * the watcher again with the capped value.
   */
  private class EfficiencyWatcher implements TextWatcher {
    private final ElMyEdit edit;
    /**
     * True selects kpdUnit and false selects kpd1Unit.
     */
    private final boolean first;

    EfficiencyWatcher(ElMyEdit edit, boolean first) {
      this.edit = edit;
      this.first = first;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // An empty field or a lone dot shows the error bar even while edited is false.
      if (!"".equals(s.toString()) && !".".equals(s.toString())) {
        if (edited) {
          ElMySpinner unit = first ? kpdUnit : kpd1Unit;
          // For example, 1.2 at unit position 0 becomes 1, and 120 in percent becomes 100.
          if (unit.getSelectedItemPosition() == 0) {
            if (Double.parseDouble(s.toString()) > 1) {
              showToast(R.string.no_kpd);
              edit.setText("1");
              edit.clearFocus();
              edit.requestFocus();
            }
          } else {
            if (Double.parseDouble(s.toString()) > 100) {
              showToast(R.string.no_kpd_percent);
              edit.setText("100");
              edit.clearFocus();
              edit.requestFocus();
            }
          }
          // After a cap this runs a second time, because setText above already recalculated once
          // with the capped value.
          updateResult(edited);
        }
      } else showInputError();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  }

  /**
   * Rescales an efficiency so it keeps its meaning in the new unit: 85 becomes 0.85 at position
   * 0, and 0.85 becomes 85 otherwise. Runs only while edited is set.
   */
  private class UnitListener implements OnItemSelectedListener {
    private final ElMyEdit edit;

    UnitListener(ElMyEdit edit) {
      this.edit = edit;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (edited) if (!isNonPositive(edit.getText().toString())) {
        // Parsed as a float, so the value carries float precision before it is formatted.
        float kpd = Float.parseFloat(edit.getText().toString());
        switch (position) {
          case 0:
            kpd = kpd / 100;
            break;
          default:
            kpd = kpd * 100;
            break;
        }
        // Fractions are formatted with 4 decimals and percentages with 2, so 85.5 in percent
        // becomes 0.855.
        edit.setText(NumberFormatter.formatValue(kpd, position == 0 ? 4 : 2));
        // Keeps the cursor at the end of the new text.
        edit.setSelection(edit.length());
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Any non-empty text triggers a recalculation; updateResult then checks all four fields.
    if (!"".equals(s.toString()) && !".".equals(s.toString())) updateResult(edited);
    else showInputError();
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

  private void updateResult(boolean changed) {
    // Does nothing unless changed is true. onStart passes true, so the restore always computes.
    if (changed) {
      double kpdGot, kpd1Got, kfGot, workGot;
      try {
        kpdGot = Double.parseDouble(kpdEdit.getText().toString());
        kpd1Got = Double.parseDouble(kpd1Edit.getText().toString());
        kfGot = Double.parseDouble(kfEdit.getText().toString());
        workGot = Double.parseDouble(workEdit.getText().toString());
      } catch (Exception e) {
        showInputError();
        return;
      }
      if (kpd1Got != 0 && kpdGot != 0 && kfGot != 0 && workGot != 0) {
        // Efficiencies entered in percent are converted to fractions
        if (kpdUnit.getSelectedItemPosition() == 1) kpdGot = kpdGot / 100;
        // For example, 95 at position 1 becomes 0.95 here.
        if (kpd1Unit.getSelectedItemPosition() == 1) kpd1Got = kpd1Got / 100;
        // P = k * A * Q / (1000 * 60 * 1000 * η * η1), with Q in l/min and A in J/m³. Example:
        // k = 1.1, 2 atm, Q = 1000, η = 0.8, η1 = 0.95 gives 78 760 / 45 600 ≈ 1.73 kW. The
        // report shows the same formula.
        double powerResGot = kfGot * compressionWork[paSpinner.getSelectedItemPosition()] * (workGot / 1000)
                / (kpdGot * 1000 * kpd1Got * 60);
        powerResult.setText((NumberFormatter.formatValue(powerResGot, 2)).concat(" ").
                concat(getResources().getString(R.string.kilo_power_ed)));
        // Divides kW by the watts per horsepower from NumberFormatter, taken in kW.
        hpResult.setText((NumberFormatter.formatValue(powerResGot / (formatter.getHorsepowerWatts() / 1000.0), 2)).
                concat(" HP"));
        // Only powerResult is made visible again; hpResult just gets its text back.
        errorBar.setVisibility(View.GONE);
        powerResult.setVisibility(View.VISIBLE);
        moreButton.setEnabled(true);
      } else {
        showInputError();
      }
    }
  }

  private String buildReportHtml() {
    // Reads the texts currently on screen, so the report matches the last shown result.
    String rawResult = "<tr><td>" + getResources().getString(R.string.motor_power)
            + "</td><td style ='width:35%;'>" + powerResult.getText().toString()
            + "</td></tr>" +
            "<tr><td>" + getResources().getString(R.string.motor_res_hp)
            + "</td><td style ='width:35%;'>" + hpResult.getText().toString()
            + "</td></tr>";

    String rawKpd = kpdEdit.getText().toString();
    String rawKpd1 = kpd1Edit.getText().toString();
    // Efficiencies given in percent keep the unit text from the spinner.
    if (kpdUnit.getSelectedItemPosition() != 0)
      rawKpd = rawKpd + " " + kpdUnit.getSelectedItem().toString();
    if (kpd1Unit.getSelectedItemPosition() != 0)
      rawKpd1 = rawKpd1 + " " + kpd1Unit.getSelectedItem().toString();

    String rawReport = "<tr><td>" + getResources().getString(R.string.motor_air_work)
            + "</td><td style ='width:35%;'>" + workEdit.getText().toString()
            + "</td></tr>" +
            "<tr><td>" + getResources().getString(R.string.motor_pa)
            + "</td><td style ='width:35%;'>" + paSpinner.getSelectedItem().toString()
            + "</td></tr>" +
            "<tr><td>" + getResources().getString(R.string.motorair_kpd_label)
            + "</td><td style ='width:35%;'>" + rawKpd
            + "</td></tr>" +
            "<tr><td>" + getResources().getString(R.string.motorsend_kpd_label)
            + "</td><td style ='width:35%;'>" + rawKpd1
            + "</td></tr>" +
            "<tr><td>" + getResources().getString(R.string.motorcool_kf_label)
            + "</td><td style ='width:35%;'>" + kfEdit.getText().toString()
            + "</td></tr>";
    // Timestamp in the default date-time format of the current locale.
    String dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
    // When the view's layout direction is RTL (value 1), a dir='rtl' HTML tag is added before the
    // html element. The CSS comes from loadReportText.
    return "<!doctype html>"
            + ((ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "")
            + "<html class='no-js' lang='ru'><head>"
            + " <meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
            + "<meta name='author' content=''>"
            + "<style type='text/css'>"
            + loadReportText()
            + "</style>"
            + "</head>"
            + "<body>"
            + "<div class='content'>"
            + "<p align='center'><i>"
            + getResources().getString(R.string.mair_name)
            + "</i></p>"
            + "<p dir = 'ltr' style ='padding-left:8px;'>"
            + "P = (k * A * Q) / (1000 * 60 * 1000 * η * η1)"
            + "</p>"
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
  private void showInputError() {
    powerResult.setText("");
    powerResult.setVisibility(View.INVISIBLE);
    errorBar.setVisibility(View.VISIBLE);
    collectFlags(errorBar);
    hpResult.setText("");
    // The report cannot be opened while the inputs are invalid.
    moreButton.setEnabled(false);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The units are restored before the texts, so each value is read in its saved unit.
    kpdUnit.setSelection(prefs41.getInt("edkpd", 0));
    kpd1Unit.setSelection(prefs41.getInt("edkpd1", 0));
    // The pressure is also restored before the texts.
    paSpinner.setSelection(prefs41.getInt("spa", 0));
    kpdEdit.setText(prefs41.getString("kpd", ""));
    kpd1Edit.setText(prefs41.getString("kpd1", ""));
    kfEdit.setText(prefs41.getString("kf", ""));
    workEdit.setText(prefs41.getString("work", ""));
    workEdit.requestFocus();
    // Computes once from the restored values; with empty saved fields it shows the error bar.
    updateResult(true);
  }

  @Override
  public void onPause() {
    super.onPause();
    // While edited stays false, the restores in onStart neither rescale efficiencies in
    // UnitListener nor recalculate through the watchers.
    edited = false;
    SharedPreferences.Editor ed41 = prefs41.edit();
    ed41.putString("kpd", kpdEdit.getText().toString());
    ed41.putString("kpd1", kpd1Edit.getText().toString());
    ed41.putInt("edkpd", kpdUnit.getSelectedItemPosition());
    ed41.putInt("edkpd1", kpd1Unit.getSelectedItemPosition());
    ed41.putInt("spa", paSpinner.getSelectedItemPosition());
    ed41.putString("work", workEdit.getText().toString());
    ed41.putString("kf", kfEdit.getText().toString());
    // apply saves in the background; the values are visible to onStart at once.
    ed41.apply();
  }
}
