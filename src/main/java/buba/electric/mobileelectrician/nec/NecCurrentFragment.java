/*
 * Computes a wire current value from five spinner choices (who, type, material, temperature and
 * section) and two numeric fields, and shows it as text that can be sent on as an HTML report.
 * Each spinner listener first refills the lists that depend on it through nec_spinnerU,
 * nec_spinnerS and nec_spinnerT, then calls nec_general_CalcMethod, which multiplies a table value
 * by temperature, count and user factors. The inherited edited flag gates all of this: every
 * helper does nothing when it is false, so selections made in code do not cascade into refills.
 * Views are bound in onActivityCreated, the form is restored from shared preferences in onStart
 * and saved in onPause, and createDataForSend turns the inputs and last factors into the report
 * page.
 */
package buba.electric.mobileelectrician.nec;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.DigitInputFilter;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.HelpFragment;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.general.WireTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Extends the keyboard fragment, from which it takes layoutId, the edited flag, the touch and
 * focus listeners and showToast, none of which are declared here.
 */
public class NecCurrentFragment extends ElectricKeyboardFragment {

    /**
     * Supplies the size label arrays, the per-table values indexed by section position and both
     * correction factors used in the calculation.
     */
    private WireTable n34 = new WireTable();
    private TextView tv34;
    private ElMyEdit n34_onpEdit = null;
    private ElMyEdit n34_userEdit = null;
    private ImageView nec_info;

    private ElMySpinner sp34_type = null;
    private ElMySpinner sp34_who = null;
    private ElMySpinner sp34_mat = null;
    private ElMySpinner sp34_T = null;
    private ElMySpinner sp34_section = null;
    /**
     * The adapters are kept as fields because the refill helpers clear and repopulate them in
     * place, and the spinners see the change through the same adapter object.
     */
    private ArrayAdapter<String> n34_section = null;
    private NumberFormatter numberFormatter = new NumberFormatter();
    private boolean isMulti = false; // при наличии трех фрагментов на экране истинно
    private ArrayAdapter<String> n34_T = null;
    private ArrayAdapter<String> n34_type = null;
    /**
     * Preferences file that carries the form state from onPause to the next onStart.
     */
    private SharedPreferences n34_isave;
    /**
     * Factors from the last successful calculation: createDataForSend prints k1 and n34_kz as they
     * stand, and n34_user keeps its previous value when the user field is empty.
     */
    private double k1 = 1, n34_kz = 1, n34_user = 1;
    /**
     * Enabled after each successful calculation and disabled by clearResult, so the report button
     * follows whether a valid result is on screen.
     */
    private Button n34_modifButton;

    /**
     * Rebuilds the type list for material position i and who position j: i 0 uses the
     * carr_wire_type arrays, any other i the aarr_wire_type arrays, and j 0 picks the first array
     * of each pair, any other j the one ending in 1. The list is rebuilt only when it already
     * holds items, so an empty adapter stays empty; the type selection itself is not changed here.
     */
    private void nec_spinnerU(int i, int j, boolean edited) {
        if (edited) {
            // заполнение списка типов проводов

            if (n34_type.getCount() != 0) {
                n34_type.clear(); // очистка списка
                switch (i) {
                    case 0: // медные провода
                        if (j == 0) {
                            for (int a = 0; a < getResources().getStringArray(R.array.carr_wire_type).length; a++)
                                n34_type.add(String.valueOf(getResources().getStringArray(R.array.carr_wire_type)[a]));
                        } else {
                            for (int a = 0; a < getResources().getStringArray(R.array.carr_wire_type1).length; a++)
                                n34_type.add(String.valueOf(getResources()
                                        .getStringArray(R.array.carr_wire_type1)[a]));
                        }
                        break;
                    default: // алюминиевые провода
                        if (j == 0) {
                            for (int a = 0; a < getResources().getStringArray(R.array.aarr_wire_type).length; a++)
                                n34_type.add(String.valueOf(getResources().getStringArray(R.array.aarr_wire_type)[a]));
                        } else {
                            for (int a = 0; a < getResources().getStringArray(R.array.aarr_wire_type1).length; a++)
                                n34_type.add(String.valueOf(getResources()
                                        .getStringArray(R.array.aarr_wire_type1)[a]));
                        }
                        break;
                }

            }
        }
    }

    /**
     * Recomputes the result from the current spinner positions and fields, and does nothing at all
     * when edited is false.
     */
    private void nec_general_CalcMethod(boolean edited) {
        if (edited) {

            int mat_pos = sp34_mat.getSelectedItemPosition();
            int section_pos = sp34_section.getSelectedItemPosition();
            int type_pos = sp34_type.getSelectedItemPosition();
            int who_pos = sp34_who.getSelectedItemPosition();
            int t_pos = sp34_T.getSelectedItemPosition();

            // The who, type and material positions pick one table; the section position then picks
            // the base value from it.
            double[] mass = n34.getSectionTable(who_pos, type_pos, mat_pos);
            double res = n34.getOrZero(mass, section_pos);

            // 3 is the count used while the count field is disabled, which the who listener does
            // at position 1.
            double insu = 3;
            // An empty or non-numeric enabled field makes parseDouble throw; that case and a count
            // of zero or less both blank the result and disable the report button instead of
            // leaving a stale number.
            try {
                if (n34_onpEdit.isEnabled()) {
                    insu = Double.parseDouble(n34_onpEdit.getText().toString());
                }
            } catch (Exception ex) {
                clearResult();
                return;
            }
            if (insu <= 0) {
                clearResult();
                return;
            }
            // коэффициент в зависимости от температуры окружающей среды и способа прокладки
            k1 = n34.getCoefficient(type_pos, t_pos);
            n34_kz = n34.getCorrectionFactor(insu);
            // An empty or lone-dot user field leaves n34_user at its previous value; a value of
            // zero or less is replaced by 1 so it cannot zero the result.
            if (!"".equals(n34_userEdit.getText().toString())
                    && !".".equals(n34_userEdit.getText().toString())) {
                n34_user = Double
                        .parseDouble(n34_userEdit.getText().toString());
                if (n34_user <= 0)
                    n34_user = 1;
            }
            // The shown value is res × n34_kz × k1 × n34_user passed to formatValue with 2; for
            // example a table value of 30 with factors 1, 0.88 and 1 gives a product of 26.4.
            tv34.setText(getResources().getString(
                    R.string.calc_i_res).concat(" ")
                    .concat(NumberFormatter.formatValue(res * n34_kz * k1 * n34_user, 2))
                    .concat(" ")
                    .concat(getResources().getString(R.string.om_label_I)));
            // The info icon is shown only for the smallest sizes: material 0 with type 0 or 1
            // below section position 3, material 0 with type 2 below 5, and material 1 at
            // positions 0 and 1. Other type positions with material 0, and materials other than 0
            // and 1, leave its visibility as it was.
            switch (mat_pos) { // для медных проводников
                case 0:
                    switch (type_pos) {
                        case 0:
                        case 1:
                            if (section_pos < 3) {
                                nec_info
                                        .setVisibility(View.VISIBLE);
                            } else {
                                nec_info
                                        .setVisibility(View.INVISIBLE);

                            }
                            break;
                        case 2:
                            if (section_pos < 5) {
                                nec_info
                                        .setVisibility(View.VISIBLE);
                            } else {
                                nec_info
                                        .setVisibility(View.INVISIBLE);
                            }
                            break;
                    }
                    break;
                case 1: // для алюминиевых проводников
                    if (section_pos == 0 || section_pos == 1) {
                        nec_info.setVisibility(View.VISIBLE);
                    } else {
                        nec_info.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
            // Re-enabled here because an earlier invalid input may have disabled it through
            // clearResult.
            n34_modifButton.setEnabled(true);
        }
    }

    /**
     * Blanks the result and disables the report button; used when the count field is invalid,
     * empty or not positive.
     */
    private void clearResult() {
        tv34.setText("");
        n34_modifButton.setEnabled(false);
    }

    /**
     * Builds the report page from the displayed result text, the selected spinner labels and the
     * factors of the last calculation; each input becomes a table row, and two-column rows give
     * the value a 35% wide cell.
     */
    private String createDataForSend() {
        String result = "<tr><td colspan = 2 align = 'center'>"
                + tv34.getText().toString() + "</td></tr>";
        String who = sp34_who.getSelectedItem().toString();
        String wire = sp34_mat.getSelectedItem().toString();
        String section = sp34_section.getSelectedItem().toString();
        String type = sp34_type.getSelectedItem().toString();

        who = "<tr><td colspan = 2 align = 'center'>" + who + "</td></tr>";

        type = "<tr><td colspan = 2 align = 'center'>" + type + "</td></tr>";

        String wire1 = "<tr><td>"
                + getResources().getString(R.string.material_label)
                + "</td><td style ='width:35%;'>" + wire + "</td></tr>";

        // Temperature position 0 is printed as a fixed range label instead of the spinner text.
        String Ti = sp34_T.getSelectedItem().toString();
        if (sp34_T.getSelectedItemPosition() == 0)
            Ti = "26-30\u00B0C | 78-86\u00B0F";

        Ti = "<tr><td>"
                + getResources().getString(R.string.ambient_label)
                + "</td><td style ='width:35%;'>" + Ti + "</td>"
                + "</tr><tr><td>"
                + getResources().getString(R.string.t_correction_res)
                + "</td><td style ='width:35%;'>" + k1 + "</td></tr>";

        // The count is parsed again here, with the same default of 3 for empty, lone-dot or
        // non-positive text, and printed through an int cast, so 3.7 would show as 3.
        double insulation = 3;

        if (!"".equals(n34_onpEdit.getText().toString())
                && !".".equals(n34_onpEdit.getText().toString())) {
            insulation = Double
                    .parseDouble(n34_onpEdit.getText().toString());
            if (insulation <= 0)
                insulation = 3;
        }

        String count = "<tr><td>"
                + getResources().getString(R.string.drop_count_label)
                + "</td><td style ='width:35%;'>" + (int) insulation + "</td>"
                + "</tr><tr><td>"
                + getResources().getString(R.string.onp_correction_res)
                + "</td><td style ='width:35%;'>" + n34_kz + "</td></tr>";

        // Same rules as the calculation, except that empty or lone-dot text prints 1 rather than
        // the previous n34_user.
        double user = 1;

        if (!"".equals(n34_userEdit.getText().toString())
                && !".".equals(n34_userEdit.getText().toString())) {
            user = Double
                    .parseDouble(n34_userEdit.getText()
                            .toString());
            if (user <= 0)
                user = 1;
        }

        String user_d = "<tr><td>"
                + getResources().getString(R.string.user_factor)
                + "</td><td >" + user + "</td></tr>";

        section = "<tr><td>"
                + getResources().getString(R.string.section_label)
                + "</td><td style ='width:35%;'>" + section
                + "</td></tr>";
        // loadReportText supplies the stylesheet placed in the style element; the timestamp uses
        // the device's default date-time format.
        String h = loadReportText();
        Calendar c = Calendar.getInstance();
        DateFormat df = DateFormat.getDateTimeInstance();
        String form_date = df.format(c.getTime());

        // A right-to-left layout direction (ViewCompat reports it as 1) adds an extra opening tag
        // with dir='rtl' before the regular html element.
        return "<!doctype html>"
                + ((ViewCompat.getLayoutDirection(getView()) == 1) ? "<HTML dir='rtl'>" : "") +
                "<html class='no-js' lang='ru'><head> <meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta name='author' content=''><style type='text/css'>" +
                h +
                "</style></head><body><div class='content'><p align='center'><i>" +
                getResources().getString(R.string.pbui_name) +
                "</i></p><table width=100%><tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_calc_label) +
                "</th></tr>" +
                result +
                "</table><p></p>" +
                "<table width=100%><tr><th  colspan = 2 >" +
                getResources().getString(R.string.res_data_label) +
                "</th></tr>" + who + type + wire1 + section + Ti + count + user_d + "</table><p align = 'right'>" +
                form_date + "</p></div></body></html>";
    }

    /**
     * Returns the selected size label without its converted suffix: an entry reading "X | Y"
     * yields "X". Every section entry must contain '|', otherwise substring gets an end of -1 and
     * throws, and the section spinner must have a selection.
     */
    private String n34_spinnerG() {
        String res = "";
        String ex = ((String) sp34_section.getAdapter().getItem(sp34_section
                .getSelectedItemPosition()));
        res = ex.substring(0, ex.indexOf('|')).trim();
        return res;
    }

    /**
     * Rebuilds the size list for material i and type j while keeping the chosen size: the old
     * label is read first, the position of the matching label in the new list is recorded, and 0
     * is used when it is absent. Material 0 uses sizeLabelsC for type 2 and sizeLabelsA otherwise;
     * any other material uses sizeLabelsB.
     */
    private void nec_spinnerS(int i, int j, boolean edited) {
        if (edited) {
            int index = 0;
            // Must run before clear, since afterwards the selected entry no longer exists.
            String ex = n34_spinnerG(); // получение cечения провода из спинера
            if (n34_section.getCount() != 0) {
                n34_section.clear();
                switch (i) {
                    case 0:
                        if (j == 2) {

                            for (int a = 0; a < n34.sizeLabelsC.length; a++) {
                                // If a label occurs more than once the last match wins, because
                                // index is overwritten on each hit.
                                if (n34.sizeLabelsC[a].equals(ex))
                                    index = a;
                                n34_section.add(n34.sizeLabelsC[a]
                                        + numberFormatter.awgToMillimeters(n34.sizeLabelsC[a]));
                            }

                        } else {
                            for (int a = 0; a < n34.sizeLabelsA.length; a++) {
                                if (n34.sizeLabelsA[a].equals(ex))
                                    index = a;
                                n34_section.add(n34.sizeLabelsA[a]
                                        + numberFormatter.awgToMillimeters(n34.sizeLabelsA[a]));
                            }
                        }
                        break;
                    default:
                        for (int a = 0; a < n34.sizeLabelsB.length; a++) {
                            if (n34.sizeLabelsB[a].equals(ex))
                                index = a;
                            n34_section.add(n34.sizeLabelsB[a]
                                    + numberFormatter.awgToMillimeters(n34.sizeLabelsB[a]));
                        }
                        break;
                }
                // Runs only inside the non-empty branch, so an empty list keeps its selection
                // untouched.
                sp34_section.setSelection(index);
            }
        }
    }

    /**
     * Swaps the temperature list for type position i (1 and 2 have their own arrays, all others
     * share section_temperature1) and reselects j clamped to the new last index; for example j 6
     * with a four-item list becomes 3.
     */
    private void nec_spinnerT(int i, int j, boolean edited) {
        if (edited && n34_T.getCount() != 0) {
            n34_T.clear();
            switch (i) {
                case 1:
                    for (int a = 0; a < getResources().getStringArray(R.array.section_temperature2).length; a++) {
                        n34_T.add(String.valueOf(getResources()
                                .getStringArray(R.array.section_temperature2)[a]));
                    }
                    if (j >= getResources().getStringArray(R.array.section_temperature2).length)
                        j = getResources().getStringArray(R.array.section_temperature2).length - 1;
                    break;
                case 2:
                    for (int a = 0; a < getResources().getStringArray(R.array.section_temperature3).length; a++) {
                        n34_T.add(String.valueOf(getResources()
                                .getStringArray(R.array.section_temperature3)[a]));
                    }
                    if (j >= getResources().getStringArray(R.array.section_temperature3).length)
                        j = getResources().getStringArray(R.array.section_temperature3).length - 1;
                    break;
                default:
                    for (int a = 0; a < getResources().getStringArray(R.array.section_temperature1).length; a++) {
                        n34_T.add(String.valueOf(getResources()
                                .getStringArray(R.array.section_temperature1)[a]));
                    }
                    if (j >= getResources().getStringArray(R.array.section_temperature1).length)
                        j = getResources().getStringArray(R.array.section_temperature1).length - 1;
                    break;
            }
            // The selection must follow the refill, because j indexes the new list.
            sp34_T.setSelection(j);

        }
    }

    /**
     * Sets the inherited layoutId before any view exists and opens the private preferences file
     * whose name comes from a string resource.
     */
    @Override
    public void onCreate(Bundle inst) {
        super.onCreate(inst);
        layoutId = R.layout.nec_current;
        n34_isave = getActivity().getSharedPreferences(
                getString(R.string.necisave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Placeholder only; it is overwritten below by the saved result and then by the
        // recalculation.
        String res = getResources().getString(R.string.calc_i_res) + " 15 A";
        tv34.setText(res);
        // Who and material are selected first, then the type, size and temperature lists are
        // refilled for the saved values, and only then are type and section selected, so those
        // positions index the refilled lists rather than the initial ones.
        sp34_who.setSelection(n34_isave.getInt("who", 0));
        sp34_mat.setSelection(n34_isave.getInt("mat", 0));
        nec_spinnerU(n34_isave.getInt("mat", 0),
                n34_isave.getInt("who", 0), true);
        nec_spinnerS(n34_isave.getInt("mat", 0),
                n34_isave.getInt("type", 0), true);
        nec_spinnerT(n34_isave.getInt("type", 0), n34_isave.getInt("temp", 0),
                true);
        sp34_type.setSelection(n34_isave.getInt("type", 0));
        sp34_section.setSelection(n34_isave.getInt("sec", 0));
        // Setting the count text fires its watcher, which recalculates only if edited is already
        // true.
        n34_onpEdit.setText(n34_isave.getString("onp", "3"));
        tv34.setText(n34_isave.getString("result", ""));
        // Restores the locked state the who listener applies; with no saved value the default
        // false leaves the count field disabled.
        n34_onpEdit.setEnabled(n34_isave.getBoolean("onp_enabled", false));
        n34_userEdit.setText(n34_isave.getString("user", "1"));

        // Made visible before the recalculation, which hides it again for sizes outside the small
        // ranges.
        nec_info.setVisibility(View.VISIBLE);
        // Forced with true so the result and factors match the restored inputs whatever edited
        // holds.
        nec_general_CalcMethod(true);

    }

    /**
     * Binds every view and listener; this runs before onStart, which relies on these fields. Each
     * listener passes edited through, so selections made while it is false change only the
     * spinner, with no refill or recalculation.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(Bundle m) {
        super.onActivityCreated(m);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            isMulti = true; // при наличии трех фрагментов на экране истинно
        }

        View view = getView();
        assert view != null;

        Button b;
        b = view.findViewById(R.id.button_clear);
        b.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // edited is cleared so the listeners fired by the selections below skip their own
                // refills; the explicit true calls rebuild the lists for position 0, and the final
                // call recalculates with the default values.
                edited = false;
                nec_spinnerU(0, 0, true);
                nec_spinnerS(0, 0, true);
                nec_spinnerT(0, 0, true);
                sp34_who.setSelection(0);
                sp34_type.setSelection(0);
                sp34_mat.setSelection(0);
                sp34_T.setSelection(0);
                sp34_section.setSelection(0);
                n34_onpEdit.setText("3");
                n34_userEdit.setText("1");
                n34_user = 1;
                n34_kz = 1;
                k1 = 1;
                nec_general_CalcMethod(true);
            }
        });

        // Starts enabled; afterwards each calculation or clearResult sets its state.
        n34_modifButton = view.findViewById(R.id.button_more);
        n34_modifButton.setEnabled(true);
        n34_modifButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {


                // With three panes the report opens as a CommentFragment in the calculation pane
                // and joins the back stack; otherwise a new MainCalcActivity receives the same
                // report and app name as extras.
                if (isMulti) {
                    CommentFragment commentFragment = new CommentFragment();
                    Bundle args = new Bundle();
                    args.putString("datacalc", createDataForSend());
                    args.putString("app",
                            getResources().getString(R.string.pbui_name));
                    commentFragment.setArguments(args);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, commentFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    Intent intent = new Intent(getActivity(),
                            MainCalcActivity.class);
                    intent.putExtra("catIndex", 41);
                    intent.putExtra("datacalc", createDataForSend());
                    intent.putExtra("app",
                            getResources().getString(R.string.pbui_name));
                    startActivity(intent);
                }

            }
        });

        // поле отображения результатов расчета
        tv34 = view.findViewById(R.id.tv_currNec_res);
        // setTextAlignment exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= 17)
            tv34.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        nec_info = view.findViewById(R.id.nec_info);
        nec_info.setOnTouchListener(consumeTouchListener);
        nec_info.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {


                // Help uses the same two-way routing as the report button, with the page name
                // nec_wire.
                if (isMulti) {
                    HelpFragment helpfF = new HelpFragment();
                    Bundle args = new Bundle();
                    args.putString("name", "nec_wire");
                    helpfF.setArguments(args);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.calculation_fragment, helpfF);
                    ft.addToBackStack((String) null);
                    ft.commit();
                } else {
                    Intent intent = new Intent(getActivity(),
                            HelpActivity.class);
                    intent.putExtra("name", "nec_wire");
                    startActivity(intent);
                }

            }
        });

        sp34_type = view.findViewById(R.id.sptype_currNec);
        sp34_type.setOnTouchListener(consumeTouchListener);
        List<String> categories = new ArrayList<String>();
        // The type list starts as carr_wire_type, the list nec_spinnerU builds for material 0 and
        // who 0, matching the spinners' default positions.
        for (int i = 0; i < getResources().getStringArray(R.array.carr_wire_type).length; i++) {

            categories
                    .add(String.valueOf(getResources().getStringArray(R.array.carr_wire_type)[i]));
        }
        n34_type = new StringArrayAdapter(getActivity(), categories); // создаем адаптер
        n34_type
                .setDropDownViewResource(R.layout.spinner_dropdown_item); // создаем
        // выпадающий элемент
        sp34_type.setAdapter(n34_type); // применяем адаптер к спинеру
        sp34_type.setOnTouchListener(consumeTouchListener);
        sp34_type.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId) {
                // получение температур
                int j = selectedItemPosition;
                // Temperatures are refilled before sizes and before the calculation, so k1 is
                // looked up against the temperature list of the new type.
                int i = sp34_mat.getSelectedItemPosition();
                int a = sp34_T.getSelectedItemPosition();
                nec_spinnerT(j, a, edited);
                // получение сечений
                nec_spinnerS(i, j, edited);
                nec_general_CalcMethod(edited);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        sp34_who = view.findViewById(R.id.spwho_currNec);
        sp34_who.setOnTouchListener(consumeTouchListener);
        ArrayAdapter<String> adapterCar34 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(
                        R.array.arr_wire_necwho));
        adapterCar34
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        sp34_who.setAdapter(adapterCar34);
        sp34_who.setOnTouchListener(consumeTouchListener);
        sp34_who.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId) {
                int i = sp34_mat.getSelectedItemPosition();
                // Who position 1 forces the count to 3 and locks the field; that setText goes
                // through the count watcher and recalculates when edited is true.
                if (selectedItemPosition == 1) {
                    n34_onpEdit.setText("3");
                    n34_onpEdit.setEnabled(false);
                    n34_onpEdit.setFocusable(false);
                    n34_onpEdit.setFocusableInTouchMode(false);
                } else {
                    n34_onpEdit.setEnabled(true);
                    n34_onpEdit.setFocusable(true);
                    n34_onpEdit.setFocusableInTouchMode(true);
                }
                // The type list depends on who and material, so it is rebuilt here, while the size
                // list is left unchanged.
                nec_spinnerU(i, selectedItemPosition, edited);
                nec_general_CalcMethod(edited);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        sp34_mat = view.findViewById(R.id.spMat_currNec);
        sp34_mat.setOnTouchListener(consumeTouchListener);
        ArrayAdapter<String> adapterCar343 = new StringArrayAdapter(getActivity(),
                getResources().getStringArray(R.array.wire_select_mat));
        adapterCar343
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        sp34_mat.setAdapter(adapterCar343);
        sp34_mat.setOnTouchListener(consumeTouchListener);
        sp34_mat.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId) {
                // A material change rebuilds both the type list, called as (material, who), and
                // the size list, called as (material, type), before recalculating.
                int i = sp34_who.getSelectedItemPosition();
                int j = selectedItemPosition;
                nec_spinnerU(j, i, edited);
                i = sp34_type.getSelectedItemPosition();
                nec_spinnerS(j, i, edited);
                nec_general_CalcMethod(edited);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // добавляем данные для спинера - температура окружающей среды
        sp34_T = view.findViewById(R.id.spTemp_currNec);
        sp34_T.setOnTouchListener(consumeTouchListener);
        List<String> categories_s;
        categories_s = new ArrayList<String>();
        // Starts with section_temperature1, the list nec_spinnerT uses for type positions other
        // than 1 and 2.
        for (int i = 0; i < getResources().getStringArray(R.array.section_temperature1).length; i++) {
            categories_s.add(String.valueOf(getResources().getStringArray(
                    R.array.section_temperature1)[i]));
        }
        n34_T = new StringArrayAdapter(getActivity(),
                categories_s); // создаем адаптер для температур

        n34_T
                .setDropDownViewResource(R.layout.spinner_dropdown_item); // создаем
        // выпадающий
        // элемент
        sp34_T.setAdapter(n34_T); // применяем адаптер к спинеру
        sp34_T.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId) {
                nec_general_CalcMethod(edited);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        n34_onpEdit = view.findViewById(R.id.onp_currNec);
        // TYPE_NULL keeps the system keyboard from opening; input reaches the field through the
        // inherited touch and focus listeners.
        n34_onpEdit.setInputType(InputType.TYPE_NULL);
        n34_onpEdit.setOnTouchListener(keyTouchListener);
        n34_onpEdit.setOnFocusChangeListener(focusListener);
        n34_onpEdit
                .setFilters(new InputFilter[]{new DigitInputFilter()});

        n34_onpEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String text = s.toString();
                // An empty or lone-dot field blanks the result instead of calculating, since
                // parseDouble would fail on it.
                if ("".equals(text) || ".".equals(text)) {
                    clearResult();
                } else {
                    nec_general_CalcMethod(edited);
                }
            }
        });

        // Set after the watcher is attached, so this default passes through it.
        n34_onpEdit.setText("3");

        sp34_section = view.findViewById(R.id.spSection_currNec);
        sp34_section.setOnTouchListener(consumeTouchListener);
        // вносим значения сечений проводов в ячейку со списком
        List<String> categories3 = new ArrayList<String>();
        // Starts with sizeLabelsA, the list nec_spinnerS uses for material 0 with a type other
        // than 2.
        for (int i = 0; i < n34.sizeLabelsA.length; i++) {
            categories3.add(n34.sizeLabelsA[i]
                    + numberFormatter.awgToMillimeters(n34.sizeLabelsA[i]));
        }
        n34_section = new StringArrayAdapter(getActivity(), categories3); // создаем
        // адаптер
        n34_section
                .setDropDownViewResource(R.layout.spinner_dropdown_item); // создаем
        // выпадающий
        // элемент
        sp34_section.setAdapter(n34_section); // применяем адаптер к спинеру
        sp34_section.setOnTouchListener(consumeTouchListener);
        sp34_section.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId) {
                nec_general_CalcMethod(edited);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        n34_userEdit = view.findViewById(R.id.iec_user_factor);
        n34_userEdit.setInputType(InputType.TYPE_NULL);
        n34_userEdit.setOnTouchListener(keyTouchListener);
        n34_userEdit.setOnFocusChangeListener(focusListener);
        n34_userEdit
                .setFilters(new InputFilter[]{new DecimalInputFilter2()});
        // The default is set before the watcher is attached, so it triggers no check or
        // calculation.
        n34_userEdit.setText("1");
        n34_userEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String text = s.toString();
                if (("".equals(text)) || (".".equals(text))) {
                } else {
                    // Factors above 1 are rejected: for example 1.5 shows the no_user toast and
                    // resets the field to 1, and that setText re-enters this watcher with 1, which
                    // calculates before this call calculates again.
                    float k = Float
                            .parseFloat(n34_userEdit.getText()
                                    .toString());
                    if (k > 1) {
                        showToast(R.string.no_user);
                        n34_userEdit.setText("1");
                        n34_userEdit.clearFocus();
                        n34_userEdit.requestFocus();
                    }
                    nec_general_CalcMethod(edited);
                }
            }
        });

    }

    /**
     * Clears edited so listener callbacks that fire while it stays false skip their work, then
     * stores every selection, both field texts, the count field's enabled state and the shown
     * result for onStart; apply writes in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        edited = false;
        SharedPreferences.Editor editor = n34_isave.edit();
        editor.putInt("type", sp34_type.getSelectedItemPosition());
        editor.putInt("who", sp34_who.getSelectedItemPosition());
        editor.putInt("mat", sp34_mat.getSelectedItemPosition());
        editor.putInt("temp", sp34_T.getSelectedItemPosition());
        editor.putString("onp", n34_onpEdit.getText().toString());
        editor.putString("result", tv34.getText().toString());
        editor.putInt("sec", sp34_section.getSelectedItemPosition());
        editor.putBoolean("onp_enabled", n34_onpEdit.isEnabled());
        editor.putString("user", n34_userEdit.getText().toString());
        editor.apply();
    }

}
