/*
 * Robolectric tests that drive the expression calculator activity through its own buttons and text
 * fields, reaching it either from a calculator screen's menu or from a field's long-press menu.
 * The helper press clicks keys in order and then idles the main looper, so anything the activity
 * posts is done before the input or status field is read. Tests that visit the history or settings
 * screen first pause and stop the calculator. They then build the second activity from the intent
 * the calculator started, and finally restart and resume the calculator, so its lifecycle
 * callbacks run in the order a device would use.
 */
package buba.electric.mobileelectrician.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class CalculatorJobTest {

    // The calculator as a calculator screen's menu opens it.
    private static ActivityController<Elcalculator> fromMenu() {
        CalcScreen screen = CalcScreen.open(0, 0);
        shadowOf(screen.activity).clickMenuItem(R.id.action_calculator);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        // Checking the target first makes wrong menu wiring fail here; the activity is then built
        // from this same intent, so it gets exactly the extras that the menu path sets.
        assertEquals(Elcalculator.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the views can be clicked straight away.
        return Robolectric.buildActivity(Elcalculator.class, intent).setup();
    }

    private static void press(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        // Idling once after all the clicks runs any work the activity posted, so the reads that
        // follow see the final text.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the main entry field, where a result lands after enter and where a returned or
     * passed-in expression appears.
     */
    private static String input(Activity activity) {
        return ((TextView) activity.findViewById(R.id.calculator_input)).getText().toString();
    }

    @Test
    public void multiplicationGoesBeforeAddition() {
        Elcalculator calc = fromMenu().get();
        press(calc, R.id.calculator_2, R.id.calculator_plus, R.id.calculator_3, R.id.calculator_multi, R.id.calculator_4);
        // Before enter, the status field previews the value: 2+3×4 is 2+12 = 14, not 5×4 = 20.
        assertEquals("= 14", ((TextView) calc.findViewById(R.id.calculator_test)).getText().toString());
        press(calc, R.id.calculator_enter);
        assertEquals("14", input(calc));
        // After enter, the result replaces the input and the status field echoes the expression
        // with a trailing equals sign.
        assertEquals("2+3×4 =", ((TextView) calc.findViewById(R.id.calculator_test)).getText().toString());
        // Division by zero is reported, not shown as a number
        press(calc, R.id.calculator_div, R.id.calculator_0, R.id.calculator_enter);
        // The division continues from the 14 now in the input, so the expression is 14÷0.
        assertEquals(calc.getString(R.string.calculator_zero), ((TextView) calc.findViewById(R.id.calculator_test)).getText().toString());
    }

    @Test
    public void resultGoesBackToTheKeypadField() {
        // The keypad's long-press menu hands over the field text and asks for a result
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Elcalculator.class);
        // With minus set to false, the calculator treats the requesting field as one that takes no
        // negative value; data seeds the input with 12, and getResult makes paste return the
        // value.
        intent.putExtra("minus", false);
        intent.putExtra("data", "12");
        intent.putExtra("getResult", true);
        Elcalculator calc = Robolectric.buildActivity(Elcalculator.class, intent).setup().get();
        // 12×2 = 24; paste then finishes the activity with RESULT_OK and puts the value in the
        // result extra.
        press(calc, R.id.calculator_multi, R.id.calculator_2, R.id.calculator_enter, R.id.calculator_paste);
        ShadowActivity shadow = shadowOf(calc);
        assertTrue(calc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("24", shadow.getResultIntent().getStringExtra("result"));

        // A negative value is not pasted into a field that takes no minus
        calc = Robolectric.buildActivity(Elcalculator.class, intent).setup().get();
        // A fresh activity from the same intent starts again at 12, so minus, 2, 0 gives 12−20 =
        // −8. Paste refuses this value and reports it in the status field instead.
        press(calc, R.id.calculator_minus, R.id.calculator_2, R.id.calculator_0, R.id.calculator_enter, R.id.calculator_paste);
        assertEquals(calc.getString(R.string.calculator_paste_minus_number),
                ((TextView) calc.findViewById(R.id.calculator_test)).getText().toString());
    }

    @Test
    public void historyGivesAnExpressionBack() {
        ActivityController<Elcalculator> life = fromMenu();
        Elcalculator calc = life.get();
        press(calc, R.id.calculator_7, R.id.calculator_minus, R.id.calculator_2, R.id.calculator_enter);
        // A long press on the menu key starts the history screen for a result; the calculator is
        // then paused and stopped, as it would be behind that screen.
        calc.findViewById(R.id.calculator_menu).performLongClick();
        ShadowActivity.IntentForResult request = shadowOf(calc).getNextStartedActivityForResult();
        life.pause().stop();

        CalculatorHistory history = Robolectric.buildActivity(CalculatorHistory.class, request.intent).setup().get();
        ListView list = history.findViewById(R.id.history_calculator);
        // populateItems lays out the list rows so that getChildAt returns views.
        shadowOf(list).populateItems();
        // Row 0 holds the only saved entry: the expression 7−2 with its result 5.
        assertEquals("7−2 =", ((TextView) list.getChildAt(0).findViewById(R.id.word_history)).getText().toString());
        assertEquals("5", ((TextView) list.getChildAt(0).findViewById(R.id.title_history)).getText().toString());
        // Clicking the row finishes the history screen, whose result intent carries the expression
        // back.
        shadowOf(list).performItemClick(0);
        assertTrue(history.isFinishing());

        // Back in the calculator: onRestart and onStart, then the result, then onResume
        life.restart();
        // The result is handed over by hand, with the original request code, between restart and
        // resume.
        calc.onActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        life.resume();
        // The input gets the expression text back, not its result 5.
        assertEquals("7−2", input(calc));
    }

    @Test
    public void historyIsCleared() {
        Elcalculator calc = fromMenu().get();
        press(calc, R.id.calculator_2, R.id.calculator_plus, R.id.calculator_2, R.id.calculator_enter);
        calc.findViewById(R.id.calculator_menu).performLongClick();
        CalculatorHistory history = Robolectric.buildActivity(CalculatorHistory.class,
                shadowOf(calc).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(R.id.history_calculator);
        // The calculation just done is the first adapter item.
        assertEquals("2+2 =", ((CalculatorEntry) list.getAdapter().getItem(0)).getExpression());
        history.findViewById(R.id.history_calculator_clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        list = history.findViewById(R.id.history_calculator);
        // After clearing, the adapter still holds one item with an empty expression, and the clear
        // button is hidden.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("", ((CalculatorEntry) list.getAdapter().getItem(0)).getExpression());
        assertEquals(View.GONE, history.findViewById(R.id.history_calculator_clear).getVisibility());
    }

    @Test
    public void settingsChangeDecimalPlacesAndHistory() {
        ActivityController<Elcalculator> life = fromMenu();
        Elcalculator calc = life.get();
        // A short press on the menu key opens a popup; its settings entry starts the settings
        // activity.
        press(calc, R.id.calculator_menu);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.calculator_menu_setting).performClick();
        Intent intent = shadowOf(calc).getNextStartedActivity();
        life.pause().stop();

        // Spinner position 2 and an unchecked history box are set. The settings activity then runs
        // through pause, stop and destroy before the calculator comes back, so the calculator sees
        // the changed choices.
        ActivityController<CalculatorSetting> settings = Robolectric.buildActivity(CalculatorSetting.class, intent).setup();
        ((Spinner) settings.get().findViewById(R.id.calculator_setting_num)).setSelection(2);
        ((CheckBox) settings.get().findViewById(R.id.calculator_setting_history)).setChecked(false);
        settings.pause().stop().destroy();

        life.restart().resume();
        press(calc, R.id.calculator_1, R.id.calculator_div, R.id.calculator_3, R.id.calculator_enter);
        // 1÷3 is 0.333…, shown as 0.33 with the chosen decimal setting.
        assertEquals("0.33", input(calc));
        calc.findViewById(R.id.calculator_menu).performLongClick();
        CalculatorHistory history = Robolectric.buildActivity(CalculatorHistory.class,
                shadowOf(calc).getNextStartedActivity()).setup().get();
        // With history switched off, the 1÷3 calculation is not stored, so the list looks as it
        // does after clearing: one item with an empty expression.
        assertEquals(1, ((ListView) history.findViewById(R.id.history_calculator)).getAdapter().getCount());
        assertEquals("", ((CalculatorEntry) ((ListView) history.findViewById(R.id.history_calculator)).getAdapter().getItem(0)).getExpression());
    }
}
