/*
 * Calculates the wire length for a chosen resistance from the cross-section, resistance, material
 * and temperature, and shows it in metres or kilometres. Every edit and spinner change goes to
 * recalculate. It parses the three fields, converts the temperature when needed and calls
 * NumberFormatter.currentFromResistance, then either shows the result or switches to the error bar
 * through getClipboardText. The inherited edited flag decides whether listener calls recalculate;
 * onStart forces one pass after restoring inputs from SharedPreferences, and onPause writes them
 * back. The More button turns the current inputs and result into an HTML report for
 * CommentFragment, shown in place on three-pane layouts or through MainCalcActivity otherwise.
 */
package buba.electric.mobileelectrician.voltagedrop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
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

public class WireLengthFragment extends ElectricKeyboardFragment implements TextWatcher {

    /**
     * Preferences file named by R.string.rlsave_name; onStart reads and onPause writes the spinner
     * positions and field texts under the keys spr, templ, sps, spm, ets, etr and ett.
     */
    private SharedPreferences prefs63;
    /**
     * Shown instead of resultView whenever the inputs cannot produce a length.
     */
    private InputError errorBar;
    /**
     * Enabled when a result is shown and disabled by getClipboardText, so a click normally reports
     * a real value from resultView.
     */
    private Button moreButton;

    private ElMyEdit resistanceEdit = null;
    private ElMyEdit sectionEdit = null;
    private ElMyEdit tempEdit = null;
    /**
     * Caption of sectionEdit; it switches between the section text and the diameter text as
     * sectionSpinner changes.
     */
    private TextView sectionLabel = null;

    private ElMySpinner resistanceSpinner = null;
    private ElMySpinner sectionSpinner = null;
    private ElMySpinner materialSpinner = null;
    private ElMySpinner lengthUnitSpinner = null;

    private TextView resultView = null;

    /**
     * Replaced with a fresh instance in each onStart.
     */
    private NumberFormatter calculator = new NumberFormatter();

    /**
     * Taken from the has_three_panes boolean resource; it chooses how the report is shown.
     */
    private boolean hasThreePanes = false;




    /**
     * Returns at once when calc is false, which is how the listeners respect the edited flag;
     * onStart passes true to force a pass. A parse failure, a zero resistance or a zero section
     * shows the error bar instead of a result.
     */
    private void recalculate(boolean calc) {

        if (!calc) {
            return;
        }

        // Spinner positions are passed on as plain indices, so the order of each string array
        // matters to the calculation.
        int idUnitRes = resistanceSpinner.getSelectedItemPosition();
        int idUnitSec = sectionSpinner.getSelectedItemPosition();
        int idMater = materialSpinner.getSelectedItemPosition();
        int idUnitTemp = lengthUnitSpinner.getSelectedItemPosition();
        double r;
        double S;
        double t;

        // Empty text, a lone "." or any other unparsable text throws here and is caught, so a
        // single blank field puts the view into the error state.
        try {
            r =  Double.parseDouble(resistanceEdit.getText().toString());
            S = Double.parseDouble(sectionEdit.getText().toString());
            t = Double.parseDouble(tempEdit.getText().toString());
        } catch (Exception e) {
            getClipboardText();
            return;
        }

        // Zero resistance or zero section is rejected before the calculation; a temperature of
        // zero is allowed.
        if (r == 0 || S == 0) {
            getClipboardText();
            return;
        }

        // перевод градусов Фаренгейта в Цельсий
        if (idUnitTemp == 1) {
            // Position 1 of the temperature unit spinner is Fahrenheit; for example 68 becomes (68
            // - 32) / 1.8 = 20 before it reaches the calculator.
            t = (t - 32) / 1.8;
        }

        // Section and resistance are passed as typed, together with their spinner indices; only
        // the temperature has been converted here.
        double resultDouble = calculator.currentFromResistance(S, r, idUnitSec, idUnitRes, idMater, t);

        String metrsStr;
        // Values above 1000 are shown in kilometres: 2500 becomes 2.5 with the km unit string,
        // while exactly 1000 stays as 1000 metres.
        if (resultDouble > 1000){
            resultDouble = resultDouble / 1000;
            metrsStr = getResources().getString(R.string.km_ed);
        } else {
            metrsStr = getResources().getString(R.string.metr_ed);
        }

        // The formatted number and the unit string are joined with one space.
        resultView.setText(NumberFormatter.formatValue(resultDouble, 3).concat(" ").concat(metrsStr));

        // The success path undoes getClipboardText: error bar hidden, result shown, report button
        // enabled.
        errorBar.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        moreButton.setEnabled(true);
    }

//region "READERS"

    //эта штука для построения читабельного  отчета что бы отправить его в CommentFragment
    //формируем таблицу с результатом вычисления
    private String buildReport() {
        // Each row has a label cell and a value cell held at 35% width; the result row copies the
        // text already shown in resultView, unit included.
        String calcResult = "<tr><td>" + getResources().getString(R.string.length_label) + "</td><td style ='width:35%;'>" +
                resultView.getText().toString() +
                "</td></tr>";


        String wireMat = materialSpinner.getSelectedItem().toString();



        // Inputs are reported as typed next to the selected unit label, not as converted numbers,
        // so a Fahrenheit entry appears in Fahrenheit.
        String wireSec =sectionEdit.getText().toString() + " " + sectionSpinner.getSelectedItem().toString();
        String wireRes =resistanceEdit.getText().toString() + " " + resistanceSpinner.getSelectedItem().toString();
        String wireTemp =tempEdit.getText().toString() + " " + lengthUnitSpinner.getSelectedItem().toString();



        String matlabel = "<tr><td>" + getResources().getString(R.string.material_label) + "</td><td style ='width:35%;'>" + wireMat + "</td></tr>";
        String seclabel = "<tr><td>" + getResources().getString(R.string.section_label) + "</td><td style ='width:35%;'>" + wireSec + "</td></tr>";
        String reslabel = "<tr><td>" + getResources().getString(R.string.res_label) + "</td><td style ='width:35%;'>" + wireRes + "</td></tr>";
        String templabel = "<tr><td>" + getResources().getString(R.string.r_t_name) + "</td><td style ='width:35%;'>" + wireTemp + "</td></tr>";



        // Its text goes into the style element of the report head.
        String styleFile = loadReportText();

        // Timestamp in the device's default locale and time zone, printed right-aligned at the
        // foot of the report.
        String dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // Layout direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL, which adds a right-to-left html
        // opening tag.
        String head =  "<!doctype html>" +
                (ViewCompat.getLayoutDirection(getView()) == 1 ? "<HTML dir='rtl'>" : "")+
                "<html class='no-js' lang='ru'>" +
                "<head> <meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" + styleFile + "</style>" +
                "</head>";

        // The formula line is forced left-to-right so it reads the same in right-to-left layouts;
        // the result table comes before the input table.
        String body = "<body><div class='content'><p align='center'>" + getResources().getString(R.string.l_name) + "</p>" +
                "<p dir = 'ltr' style ='padding-left:8px;'>L = R / \u03c1 * S</p>" +
                "<table width=100%>" +
                        "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" +
                        calcResult +
                "</table>" +
                "<p></p>" +
                "<table width=100%>" +
                        "<tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" +
                        matlabel +
                        seclabel +
                        reslabel +
                        templabel +
                "</table>" +
                "<p align = 'right'>" + dateString + "</p></div></body></html>";

        return head + body;
    }


    /**
     * Error state used by recalculate, the clear button and both text watchers: it empties and
     * hides the result, shows the error bar, passes it to collectFlags and disables the report
     * button.
     */
    private void getClipboardText(){

        resultView.setText("");
        resultView.setVisibility(View.GONE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        moreButton.setEnabled(false);
    }

//endregion

//region "VIEW INITIALIZING"

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited layoutId is set to this calculator's layout before onActivityCreated looks
        // up the views.
        layoutId = R.layout.calc_len_wire;

        // MODE_PRIVATE keeps the preferences file to this app.
        prefs63 = getActivity().getSharedPreferences(getString(R.string.rlsave_name), Context.MODE_PRIVATE);

    }



    //далее инициализируем UI
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.has_three_panes)) {
            hasThreePanes = true;
        }

        // Checked only when assertions are enabled; the lookups below dereference getView
        // directly.
        assert getView() != null;

        Button clearButton = ((Button) getView().findViewById(R.id.button_clear));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing edited first keeps the spinner listeners from recalculating while the
                // fields are reset.
                edited = false;
                resistanceEdit.setText("");
                sectionEdit.setText("");
                tempEdit.setText("");
                // Resets to position 4, the same default onStart uses for "spr"; the section and
                // temperature unit spinners keep their positions.
                resistanceSpinner.setSelection(4);
                materialSpinner.setSelection(0);
                sectionEdit.requestFocus();

                // Leaves the view in the error state whatever the listeners did during the reset.
                getClipboardText();

            }
        });




        moreButton = ((Button) getView().findViewById(R.id.button_more));
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //если у нас три окна
                if (hasThreePanes) {
                    //создаем новый фрагмент для ввода инфы и оформления
                    CommentFragment detailFragment = new CommentFragment();

                    Bundle args = new Bundle();
                    // The report is built at click time from what the views show at that moment.
                    args.putString("datacalc", buildReport());
                    args.putString("app", getResources().getString(R.string.l_name));
                    detailFragment.setArguments(args);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, detailFragment);
                    // Added to the back stack so Back brings this calculator back into the same
                    // pane.
                    ft.addToBackStack(null);
                    ft.commit();

                } else {

                    // Other layouts pass the same report and title to MainCalcActivity as extras,
                    // with a catIndex of 41.
                    Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", buildReport());
                    intent.putExtra("app", getResources().getString(R.string.l_name));
                    startActivity(intent);
                }
            }
        });

        resultView = ((TextView) getView().findViewById(R.id.rl_res));
        sectionLabel = ((TextView) getView().findViewById(R.id.tv_r_secwire));

        errorBar = ((InputError) getView().findViewById(R.id.errBar));

        //единицы сопротивления
        resistanceSpinner = ((ElMySpinner) getView().findViewById(R.id.spin_ed_rwire));
        ArrayAdapter<String> adapts = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.acomhs_edR));
        adapts.setDropDownViewResource(R.layout.spinner_dropdown_item);
        resistanceSpinner.setAdapter(adapts);
        // All four spinners share the inherited consumeTouchListener.
        resistanceSpinner.setOnTouchListener(consumeTouchListener);
        // Default position 4, which matches onStart's default for "spr" and the clear button.
        resistanceSpinner.setSelection(4);
        resistanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner listeners also fire when onStart restores a selection; the edited flag
                // decides whether that leads to a recalculation.
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        //единицы температуры
        lengthUnitSpinner = ((ElMySpinner) getView().findViewById(R.id.spin_ed_ltwire));
        adapts = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.ed_t_wire));
        adapts.setDropDownViewResource(R.layout.spinner_dropdown_item);
        lengthUnitSpinner.setOnTouchListener(consumeTouchListener);
        lengthUnitSpinner.setAdapter(adapts);
        lengthUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //единицы площади сечения
        sectionSpinner = (ElMySpinner)  getView().findViewById(R.id.spin_ed_rsecwire);
        adapts = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.ed_sec_wire));
        adapts.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sectionSpinner.setOnTouchListener(consumeTouchListener);
        sectionSpinner.setAdapter(adapts);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 1 switches the caption to the diameter string; every other position
                // shows the section label.
                if (i==1){
                    sectionLabel.setText(getResources().getString(R.string.diametr_label));
                } else {
                    sectionLabel.setText(getResources().getString(R.string.section_label));
                }

                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //материал...
        materialSpinner = ((ElMySpinner) getView().findViewById(R.id.spin_mat_rwire));
        adapts = new StringArrayAdapter(
                getActivity(), getResources().getStringArray(R.array.ar_mat_wire));
        adapts.setDropDownViewResource(R.layout.spinner_dropdown_item);
        materialSpinner.setAdapter(adapts);
        materialSpinner.setOnTouchListener(consumeTouchListener);
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recalculate(edited);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        //то что вводим энтери сразу в результат
        resistanceEdit = (ElMyEdit) getView().findViewById(R.id.et_r_wire);
        sectionEdit = (ElMyEdit) getView().findViewById(R.id.et_sec_rwire);
        tempEdit = (ElMyEdit) getView().findViewById(R.id.et_t_rwire);

        // Input type 0 is InputType.TYPE_NULL, so the system keyboard is not requested; touches
        // and focus go to the inherited keyTouchListener and focusListener.
        resistanceEdit.setInputType(0);
        resistanceEdit.setOnTouchListener(keyTouchListener);
        resistanceEdit.setOnFocusChangeListener(focusListener);
        // The fragment itself watches resistance and section; temperature gets its own anonymous
        // watcher below.
        resistanceEdit.addTextChangedListener(this);

        sectionEdit.setInputType(0);
        sectionEdit.setOnTouchListener(keyTouchListener);
        sectionEdit.setOnFocusChangeListener(focusListener);
        sectionEdit.addTextChangedListener(this);

        tempEdit.setInputType(0);
        tempEdit.setOnTouchListener(keyTouchListener);
        tempEdit.setOnFocusChangeListener(focusListener);

        // Same test as the fragment's onTextChanged: only empty text or a lone "." is rejected
        // here, and other bad input is caught by the parse in recalculate.
        tempEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!"".equals(charSequence.toString()) && !".".equals(charSequence.toString()))
                    recalculate(edited);
                else {
                    getClipboardText();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Each field gets its own DecimalInputFilter2 instance.
        resistanceEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        sectionEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        tempEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

    }
    //endregion

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Checks only the field that changed; the other two are checked when recalculate parses them.
     * Empty text forces the error state even while edited is false.
     */
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (!"".equals(charSequence.toString()) && !".".equals(charSequence.toString()))
            recalculate(edited);
        else {
            getClipboardText();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {


    }

    @Override
    public void onStart() {
        // Spinners are restored first and fields second; each setText fires the watchers, which
        // either wait on edited or show the error state for empty text. The final
        // recalculate(true) then sets the view from the full restored inputs.
        super.onStart();

        calculator=new NumberFormatter();

        //присваем сохраненные настройки
        resistanceSpinner.setSelection(prefs63.getInt("spr", 4));
        lengthUnitSpinner.setSelection(prefs63.getInt("templ", 0));
        sectionSpinner.setSelection(prefs63.getInt("sps", 0));
        materialSpinner.setSelection(prefs63.getInt("spm", 0));
        tempEdit.setText(prefs63.getString("ett", ""));
        sectionEdit.setText(prefs63.getString("ets", ""));
        resistanceEdit.setText(prefs63.getString("etr", ""));
        // The section field gets focus, as after the clear button.
        sectionEdit.requestFocus();
        recalculate(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared so listeners firing during the next restore do not recalculate until the user
        // edits again; onStart's forced pass still runs.
        edited = false;

        SharedPreferences.Editor ed = prefs63.edit();
        //при выходе сохраняем установленные настройки
        ed.putInt("spr", resistanceSpinner.getSelectedItemPosition());
        ed.putInt("templ", lengthUnitSpinner.getSelectedItemPosition());
        ed.putInt("sps", sectionSpinner.getSelectedItemPosition());
        ed.putInt("spm", materialSpinner.getSelectedItemPosition());
        ed.putString("ets", sectionEdit.getText().toString());
        ed.putString("etr", resistanceEdit.getText().toString());
        ed.putString("ett", tempEdit.getText().toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next onStart sees these values.
        ed.apply();
    }
}
