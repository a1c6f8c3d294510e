/*
 * A settings screen for the calculator with four check boxes and a number spinner, all backed by
 * the same preferences file that CalculatorButton reads. onCreate only finds the views and fills
 * the spinner. onStart copies the stored values, or defaults when none are stored, into the
 * widgets. onPause writes the widget state back, so leaving the screen by any route saves the
 * current choices. The preference keys used here must match the ones read elsewhere.
 */
package buba.electric.mobileelectrician.calculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.StringArrayAdapter;

/**
 * Активити для настроек калькулятора
 */
public class CalculatorSetting extends MainBaseClass {
    private CheckBox historyCheck;
    private CheckBox colorCheck;
    private CheckBox menuCheck;
    private CheckBox vibroCheck;
    /**
     * The spinner's selected position, not its text, is what gets stored under "numbers".
     */
    private ElMySpinner numbersSpinner;
    private SharedPreferences prefs;

    /**
     * Переход с помощью кнопки наверх
     * @return текущее значение
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Инициализация Активити
     * @param savedInstanceState сохранённые данные из прошлого бандла
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator_setting);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.calculator_setting_title));
        }
        // The file name comes from the same string resource as in CalculatorButton, so both share
        // one preferences store.
        prefs = getApplicationContext().getSharedPreferences(getString(R.string.calculator_save_name),
                Context.MODE_PRIVATE);
        historyCheck = findViewById(R.id.calculator_setting_history);
        colorCheck = findViewById(R.id.calculator_setting_color);
        menuCheck = findViewById(R.id.calculator_setting_menu);
        vibroCheck = findViewById(R.id.calculator_setting_vibro);
        numbersSpinner = findViewById(R.id.calculator_setting_num);
        // Spinner positions index into the calculator_numbers array, so reordering that array
        // changes the meaning of stored values.
        ArrayAdapter<String> adapter = new StringArrayAdapter(this, getResources().getStringArray(R.array.calculator_numbers));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        numbersSpinner.setAdapter(adapter);
    }

    /**
     * Сохранение данных при выходе
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ch_history", historyCheck.isChecked());
        editor.putBoolean("ch_color", colorCheck.isChecked());
        editor.putBoolean("ch_menu", menuCheck.isChecked());
        editor.putBoolean("ch_vibro", vibroCheck.isChecked());
        editor.putInt("numbers", numbersSpinner.getSelectedItemPosition());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Подгрузка данных при загрузке настроек
     */
    @Override
    public void onStart() {
        // Values are reloaded each time the screen becomes visible, after any earlier onPause
        // save.
        super.onStart();
        // When nothing is stored, history and menu start checked, while color and vibration start
        // unchecked.
        historyCheck.setChecked(prefs.getBoolean("ch_history", true));
        colorCheck.setChecked(prefs.getBoolean("ch_color", false));
        menuCheck.setChecked(prefs.getBoolean("ch_menu", true));
        vibroCheck.setChecked(prefs.getBoolean("ch_vibro", false));
        // Position 9 is used when nothing is stored.
        numbersSpinner.setSelection(prefs.getInt("numbers", 9));
    }

}
