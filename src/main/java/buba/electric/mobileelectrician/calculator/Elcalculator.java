/*
 * Runs a calculator screen. Its buttons build an expression in an input field, and a result field
 * shows a live preview, the evaluated expression, the last answer or an error. Button taps go
 * through insertText, which uses insertToken and insertOperator to accept or refuse a token based
 * on the characters around the cursor. Enter calls evaluate, which substitutes ANS with
 * lastAnswer, evaluates through ExpressionEvaluator and writes the number back into the input
 * field; while autoEvaluate is set, most taps instead end in previewResult, which shows "= value"
 * without touching the input. The flags resultShown and autoEvaluate and the values lastValue and
 * lastExpression are shared by these paths and decide what enter, paste and the angle toggle do
 * next. An InputFilter snapshots the text before each edit for undo unless undoing is set, and
 * onPause and onResume save and restore the input, result, answer, angle mode and undo stack.
 */
package buba.electric.mobileelectrician.calculator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.ThemeUtil;
import buba.electric.mobileelectrician.locale.LocaleHelper;
import buba.electric.mobileelectrician.percent.PercentCalculator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Launched with optional extras "data" (an expression or number to show), "getResult" (return a
 * value through the paste button) and "minus" (allow a negative return value). A returned value is
 * put under "result" with RESULT_OK.
 */
public class Elcalculator extends android.support.v7.app.AppCompatActivity {
    /**
     * Static, so every instance in the process shares it. It is also stored under "ans" in onPause
     * and read back in onResume, where a value that cannot be parsed becomes 0.
     */
    private static double lastAnswer = 0d;
    /**
     * Layout whose height, multiplied by five, sizes the portrait popup of extra functions.
     */
    private LinearLayout topLayout;
    /**
     * Both are rebuilt on every show and dismissed in onDestroy if still showing.
     */
    private PopupWindow morePopup, menuPopup;
    /**
     * Holds the editable expression. After a successful evaluate it holds the formatted result
     * number instead, which can then be edited further.
     */
    private CalculatorInput inputField = null;
    /**
     * Read-only line above the input that shows "ANS = ...", a "= value" preview, the evaluated
     * expression with a trailing " =", or an error text.
     */
    private CalculatorInput resultField = null;
    /**
     * Its text, "Rad" or "Deg", is the persisted form of the angle mode; radians is kept in step
     * with it on resume and on every toggle.
     */
    private CalculatorButton radButton;
    /**
     * Inflated once in onCreate and reused as the content of each new popup. moreView is only
     * shown as a popup in portrait.
     */
    private View moreView, menuView;
    private SharedPreferences prefs;
    /**
     * When true, button taps end in previewResult. evaluate clears it, insertText sets it back
     * from keepExpression, and onResume sets it. While it is false and resultShown is true,
     * evaluate does nothing, so pressing enter twice does not evaluate the shown number again.
     */
    private boolean autoEvaluate = false;
    /**
     * Set from the "minus" extra. Without it, the paste button refuses to return a negative value.
     */
    private boolean allowMinus = false;
    /**
     * Read from the "ch_color" preference on every resume; it enables the highlight passes in
     * showResult and updateCaret.
     */
    private boolean colorEnabled = false;
    /**
     * Passed to ExpressionEvaluator on each evaluation; true means angles in radians.
     */
    private boolean radians = true;
    /**
     * Any orientation other than portrait counts as landscape. In landscape the scientific buttons
     * sit in the main layout and morePopup is never created, which is why dismiss calls on it are
     * guarded by this flag.
     */
    private boolean landscape = false;
    /**
     * Copied into autoEvaluate on each accepted insertion; onResume sets it to true.
     */
    private boolean keepExpression = false;
    /**
     * Set from the "getResult" extra. It makes the paste button return lastValue to the caller
     * instead of only closing.
     */
    private boolean resultRequested = false;
    /**
     * Read from the "ch_history" preference on resume. When false, evaluate writes no history
     * entries.
     */
    private boolean saveHistory = true;
    /**
     * True when lastValue holds a result that is on screen: after evaluate, after a successful
     * preview, or after a number passed in is parsed in onResume. The paste button requires it,
     * and evaluate uses it to skip repeated evaluation.
     */
    private boolean resultShown = false;
    /**
     * Set from a returned activity result. When true, onResume shows the returned expression
     * without parsing it into lastValue.
     */
    private boolean showHistory = false;
    /**
     * While true, HistoryFilter records nothing, so programmatic rewrites of the input such as
     * undo restores and highlighting create no undo entries.
     */
    private boolean undoing = false;
    /**
     * Replaced in onResume by the "numbers" preference, default 9, before any formatting normally
     * happens.
     */
    private int numberDigits = 10;
    /**
     * NaN means there is no usable value. Each evaluation path resets it to NaN first, so a failed
     * evaluation cannot leave an older value behind.
     */
    private double lastValue = Double.NaN;
    /**
     * An expression or number to place in the input on the next onResume, taken from the launch
     * extra "data" or a returned "expr". It is cleared once applied.
     */
    private String initialData = null;
    /**
     * The normalized expression, with ANS already substituted, from the last successful evaluate
     * or preview. evaluate(true) recomputes it after an angle-mode change, and it is persisted
     * under "saveexpr".
     */
    private String lastExpression = "";
    /**
     * Snapshots of the input text, newest last; undo pops from the end. The list is written to the
     * private file "Undo" on pause and read back on resume.
     */
    private List<buba.electric.mobileelectrician.calculator.Memory.Snapshot> undoStack = new ArrayList<>();
    /**
     * Holds the current text for HistoryFilter to turn into a snapshot, and turns a snapshot back
     * into text in undo.
     */
    private buba.electric.mobileelectrician.calculator.Memory history = new buba.electric.mobileelectrician.calculator.Memory();

    /**
     * On Android N and later the overload with FROM_HTML_MODE_LEGACY is used; older versions only
     * have the single-argument form, which parses in the same legacy mode.
     */
    public static Spanned toHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Uses the older android.text.ClipboardManager, which takes plain text through setText;
     * readClipboard reads from the same service.
     */
    private void copyToClipboard(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assert clipboard != null;
        clipboard.setText(text);
    }

    /**
     * Opens the history database for a single entry and closes it afterwards. The id comes from
     * getLastIndex, and the date is the current time formatted in the default locale's date-time
     * style. evaluate passes the result field text (the expression ending in " =") as the
     * expression and the input field text (the formatted number) as the result.
     */
    private void saveHistoryEntry(String expression, String result) {
        HistoryDatabase database = new HistoryDatabase(this);
        long id = database.getLastIndex();
        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        database.addEntry(new CalculatorEntry(id, expression, result, date));
        database.close();
    }

    /**
     * Turns the message of an exception thrown during evaluation into display text. Messages "0",
     * "1", "3" and "4" map to string resources and "5" shows the infinity sign; any other message,
     * including "2", shows "Error".
     */
    private String errorText(String name) {
        switch (name) {
            case "0":
                return getResources().getString(R.string.calculator_expr_error);
            case "1":
                return getResources().getString(R.string.calculator_bracket_error);
            case "3":
                return getResources().getString(R.string.calculator_fact_numerr);
            case "4":
                return getResources().getString(R.string.calculator_zero);
            case "5":
                return "\u221e";
        }
        return "Error";
    }

    /**
     * Every ASCII hyphen is turned into the minus sign U+2212 before the HTML is parsed, so "-3"
     * shows as "−3". The highlight pass runs only when colorEnabled is set.
     */
    private void showResult(String text) {
        text = text.replace("-", "\u2212");
        resultField.setText(toHtml(text));
        if (colorEnabled) {
            ExpressionHelper.applyHighlight(resultField, 0);
        }
    }

    /**
     * Evaluates the input on enter (simpleResult false) or recomputes lastExpression after an
     * angle change (simpleResult true). A successful run shows the expression in the result field,
     * replaces the input with the formatted number, stores it as lastAnswer and sets resultShown;
     * the enter path also clears autoEvaluate. Infinite or NaN results are shown as text and leave
     * the input alone, and exceptions are mapped through errorText. Only a successful enter
     * reaches the history save at the end.
     */
    private void evaluate(boolean simpleResult) {
        if (inputField.length() == 0 || (!autoEvaluate && resultShown)) {
            return;
        }

        lastValue = Double.NaN;

        String originalText = inputField.getText().toString();
        // Decimal commas become points before normalizing, so "2,5" is read as "2.5".
        originalText = originalText.replace(",", ".");
        String normalizedExpression;
        try {
            normalizedExpression = ExpressionHelper.normalizeExpression(originalText);
            String workingExpression = normalizedExpression;
            // ANS becomes lastAnswer written with toPlainString, so an answer of 1.0E-5 is
            // inserted as 0.000010 and no exponent notation reaches the evaluator.
            if (workingExpression.contains("ANS"))
                workingExpression = workingExpression.replace("ANS", BigDecimal.valueOf(lastAnswer).toPlainString());
            if (simpleResult) {
                // Re-evaluates the last stored expression, e.g. after switching between radians and degrees
                if (lastExpression.length() != 0) {
                    double evaluatedValue = ExpressionEvaluator.evaluate(lastExpression, radians);
                    lastValue = evaluatedValue;
                }
                // String.valueOf gives exactly "Infinity", "-Infinity" or "NaN" for these values,
                // which are shown as text with resultShown cleared so paste refuses them. If
                // lastExpression is empty, lastValue is still NaN here and "NaN" is shown.
                if (String.valueOf(lastValue).equals("Infinity") || String.valueOf(lastValue).equals("NaN") || String.valueOf(lastValue).equals("-Infinity")) {
                    showResult(String.valueOf(lastValue));
                    resultShown = false;
                    return;
                }
                // -0.0 == 0 is true, so a negative zero result is replaced by 0 and never
                // formatted as "−0".
                lastValue = (lastValue == 0) ? 0 : lastValue;
                inputField.setText(ExpressionHelper.formatNumber(lastValue, numberDigits).replace("-", "\u2212"));
                inputField.setSelection(inputField.length());
                updateCaret(false);
                lastAnswer = lastValue;
                resultShown = true;
                return;
            } else {
                // The enter path evaluates the working expression, with ANS already substituted.
                double evaluatedValue = ExpressionEvaluator.evaluate(workingExpression, radians);
                lastValue = evaluatedValue;
                if (String.valueOf(lastValue).equals("Infinity") || String.valueOf(lastValue).equals("NaN") || String.valueOf(lastValue).equals("-Infinity")) {
                    showResult(String.valueOf(lastValue));
                    resultShown = false;
                    return;
                }
                // Stored only after a finite result, so evaluate(true) later replays the last
                // expression that produced a number.
                lastExpression = workingExpression;
                // The result field gets the raw input text, not the normalized one. It is run
                // through stripTrailingOperator and insertImplicitMultiplication, then " =" is
                // appended and hyphens become U+2212.
                String calculationText = ExpressionHelper.stripTrailingOperator(inputField.getText().toString()) + " =";
                calculationText = ExpressionHelper.insertImplicitMultiplication(calculationText);
                calculationText = calculationText.replace("-", "\u2212");
                showResult(calculationText);
                lastValue = (lastValue == 0) ? 0 : lastValue;
                inputField.setText(ExpressionHelper.formatNumber(lastValue, numberDigits).replace("-", "\u2212"));
                inputField.setSelection(inputField.length());
                updateCaret(false);
                lastAnswer = lastValue;
                resultShown = true;
                // Cleared so further taps stop previewing until an insertion copies keepExpression
                // back into it. Together with resultShown, this makes a second enter do nothing.
                autoEvaluate = false;
            }
        } catch (RuntimeException e) {
            // RuntimeException messages carry the code that errorText translates. This catch must
            // come before the Exception catch, which shows a generic "ERROR" for checked
            // exceptions.
            showResult(errorText(e.getMessage()));
            resultShown = false;
            autoEvaluate = false;
            return;
        } catch (Exception e) {
            showResult("ERROR");
            resultShown = false;
            autoEvaluate = false;
            return;
        }

        // Reached only after a successful full evaluation, since every other path returns earlier.
        if (saveHistory)
            saveHistoryEntry(resultField.getText().toString(), inputField.getText().toString());
    }

    /**
     * When the token is accepted, the result field drops back to "ANS = ...", resultShown is
     * cleared so paste needs a fresh result, autoEvaluate follows keepExpression and lastValue is
     * invalidated. A refused token changes none of this.
     */
    private void insertText(String text) {
        if (canInsert(text)) {
            showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
            resultShown = false;
            autoEvaluate = keepExpression;
            undoing = false;
            lastValue = Double.NaN;
        }
    }

    /**
     * Applies insertToken to the main input field.
     */
    private boolean canInsert(String text) {
        return insertToken(inputField, text);
    }

    /**
     * Shown at the top centre, offset 20 pixels vertically, for the short duration.
     */
    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * May return null when the clipboard holds nothing; both callers check for that.
     */
    private CharSequence readClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assert clipboard != null;
        return clipboard.getText();
    }

    /**
     * Serializes the whole undo stack with Java serialization into the app-private file "Undo",
     * overwriting the previous file. Any failure is ignored, and the undo history is then not
     * carried over.
     */
    private void saveUndo() {
        try {
            FileOutputStream fos = openFileOutput("Undo", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(undoStack);
            os.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces undoStack with the list read from "Undo". If the file is missing or unreadable, the
     * current stack is kept unchanged.
     */
    private void loadUndo() {
        try {
            FileInputStream fis = openFileInput("Undo");
            ObjectInputStream is = new ObjectInputStream(fis);
            undoStack = (List<Memory.Snapshot>) is.readObject();
            is.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * undoing stays true while the input is rewritten, so HistoryFilter does not push the restore
     * as a new entry. With an empty stack the input is cleared; otherwise the newest snapshot is
     * restored and removed. When autoEvaluate is off the result field falls back to "ANS = ...";
     * when it is on, the button listener's previewResult call refreshes it.
     */
    private void undo() {
        undoing = true;

        if (undoStack.size() == 0) {
            inputField.setText("");
            showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
            undoing = false;
            resultShown = false;
        } else {
            int lastPos = undoStack.size();
            inputField.setText(history.restore(undoStack.get(lastPos - 1)));
            undoStack.remove(lastPos - 1);
            inputField.setSelection(inputField.length());
            updateCaret(false);
            undoing = false;
            if (!autoEvaluate) {
                showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
                resultShown = false;
            }
            lastValue = Double.NaN;
        }
    }

    /**
     * Does nothing on an empty field. The clear goes through HistoryFilter with undoing false, so
     * the cleared text is pushed and a later undo brings it back.
     */
    private void clearInput() {
        if (inputField.length() != 0) {
            showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
            inputField.setText("");
            resultShown = false;
            lastValue = Double.NaN;
        }
    }

    /**
     * Live preview that evaluates like evaluate but never changes the input. ANS is substituted
     * before commas are replaced and before normalizing, and the result is shown as "= value". A
     * success updates lastExpression and sets resultShown, so paste can return the previewed value
     * without enter. Any exception blanks the result field instead of showing an error and leaves
     * lastValue at NaN.
     */
    private void previewResult() {
        if (inputField.length() == 0) return;

        lastValue = Double.NaN;
        String expression = inputField.getText().toString();

        try {
            String workingExpression = expression;
            if (workingExpression.contains("ANS"))
                workingExpression = workingExpression.replace("ANS", BigDecimal.valueOf(lastAnswer).toPlainString());
            workingExpression = workingExpression.replace(",", ".");
            workingExpression = ExpressionHelper.normalizeExpression(workingExpression);
            double evaluatedValue = ExpressionEvaluator.evaluate(workingExpression, radians);
            lastValue = evaluatedValue;
            if (String.valueOf(lastValue).equals("Infinity") || String.valueOf(lastValue).equals("NaN") || String.valueOf(lastValue).equals("-Infinity")) {
                showResult(String.valueOf(lastValue));
                resultShown = false;
                return;
            }
            lastExpression = workingExpression;
            lastValue = (lastValue == 0) ? 0 : lastValue;
            showResult("= " + ExpressionHelper.formatNumber(lastValue, numberDigits).replace("-", "\u2212"));
            resultShown = true;
        } catch (RuntimeException ignored) {
            showResult("");
            return;
        } catch (Exception e) {
            showResult("");
            return;
        }
    }

    /**
     * Every exit from the screen goes through here. It finishes without setting a result unless
     * the paste path has just set one.
     */
    private void closeCalculator() {
        finish();
    }

    /**
     * Inserts token at the selection, replacing any selected text, and returns whether it did. The
     * four operators are always routed to insertOperator and reported as inserted, whatever
     * insertOperator does with them. For other tokens, the checks look at the characters just
     * before and after the cursor.
     */
    public boolean insertToken(CalculatorInput calculatorInput, String token) {
        boolean inserted = false;

        int begin = calculatorInput.getSelectionStart();
        int end = calculatorInput.getSelectionEnd();

        if (token.equals("+") || token.equals("\u00D7") || token.equals("\u00F7") || token.equals("\u2212")) {
            insertOperator(calculatorInput, token);
            updateCaret(true);
            inserted = true;
        } else if (begin != 0 || calculatorInput.length() == 0
                || !(calculatorInput.getText().toString().substring(begin, begin + 1).equals(".") && token.equals("."))
                && ((!Character.isDigit(token.charAt(0)) && !token.equals(".")) || !ExpressionHelper.canInsertSymbol(calculatorInput, token))) {
            // The condition above groups as: begin != 0, or the field is empty, or (not a dot in
            // front of a dot and (token is neither digit nor dot, or canInsertSymbol is false)),
            // because && binds tighter than ||. So at the start of a non-empty field, a digit or
            // dot is accepted only when canInsertSymbol returns false, and a dot is never put in
            // front of a dot.
            if (begin > 0) {
                String substring = calculatorInput.getText().toString().substring(begin - 1, begin);
                // No square may follow a square or a ^.
                if ((substring.equals("\u00B2") || substring.equals("^")) && token.equals("\u00B2")) {
                    return inserted;
                }
                // The right-hand checks run only when a character follows the cursor. They refuse
                // a token after a function token, a dot in front of a dot, and a square in front
                // of a square.
                if (calculatorInput.length() > begin) {
                    String right = calculatorInput.getText().toString().substring(begin, begin + 1);
                    if (ExpressionHelper.isFunctionToken(substring, calculatorInput.getText().toString(), begin) || right.equals(".") && token.equals(".")
                            || right.equals("\u00B2") && token.equals("\u00B2")) {
                        return inserted;
                    }
                }
                // A true result from canInsertSymbol refuses digits and dots here as well,
                // matching the rule at the start of the field.
                if ((Character.isDigit(token.charAt(0)) || token.equals(".")) && ExpressionHelper.canInsertSymbol(calculatorInput, token)) {
                    return inserted;
                }
            }
            // Replaces the selection with the token, so "12" with "2" selected and "5" pressed
            // becomes "15". The edit passes through HistoryFilter first.
            calculatorInput.getText().replace(begin, end, token, 0, token.length());
            updateCaret(true);
            inserted = true;
        }
        return inserted;
    }

    /**
     * Wraps the base context with LocaleHelper before the activity attaches it, so resources
     * loaded later come from the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Places +, ×, ÷ or − at the cursor, and replaces or refuses neighbouring operators. Among
     * operators, the only adjacent pair it builds is × or ÷ followed by −, for a negative operand.
     * Each accepted case ends either in the replace at the bottom or in an earlier replace that
     * returns.
     */
    public void insertOperator(CalculatorInput calculatorInput, String operator) {
        int begin = calculatorInput.getSelectionStart();
        int end = calculatorInput.getSelectionEnd();
        // On an empty field only − is accepted, as a leading sign.
        if (begin == 0 && calculatorInput.length() == 0) {
            if (operator.equals("+") || operator.equals("\u00D7") || operator.equals("\u00F7"))
                return;
        } else if (begin == 0 && calculatorInput.length() != 0) {
            String left = calculatorInput.getText().toString().substring(begin, begin + 1);
            // At the start of a non-empty field, a binary operator is only placed as a leading −
            // in front of a character that is not itself an operator; either way the method
            // returns.
            if (ExpressionHelper.isBinaryOperator(operator)) {
                if (operator.equals("\u2212") && !ExpressionHelper.isBinaryOperator(left))
                    calculatorInput.getText().replace(begin, end, operator, 0, operator.length());
                return;
            }
        } else if (begin != 0) {
            // Nothing goes right after a function token, and only − may follow √, ( or ^. For
            // example, "√(" followed by − gives "√(−".
            String substring = calculatorInput.getText().toString().substring(begin - 1, begin);
            if (calculatorInput.length() > begin && ExpressionHelper.isFunctionToken(substring, calculatorInput.getText().toString(), begin)
                    || (substring.equals("\u221A") || substring.equals("(") || substring.equals("^")) && !operator.equals("\u2212"))
                return;
            // When the cursor sits just before ×− or ÷−, + or − replaces both characters and × or
            // ÷ replaces only the first. So "2|×−3" with + becomes "2+3", and with ÷ becomes
            // "2÷−3".
            if (calculatorInput.length() > begin + 1) {
                String string = calculatorInput.getText().toString().substring(begin, begin + 2);
                if (string.equals("\u00D7\u2212") || string.equals("\u00F7\u2212")) {
                    if (operator.equals("+") || operator.equals("\u2212")) {
                        calculatorInput.getText().replace(begin, begin + 2, operator, 0, operator.length());
                        return;
                    }
                    if (operator.equals("\u00D7") || operator.equals("\u00F7")) {
                        calculatorInput.getText().replace(begin, begin + 1, operator, 0, operator.length());
                        return;
                    }
                    return;
                }
            }
            // After a sign that follows √, ( or ^, no binary operator may be added, so "(−" cannot
            // become "(−×".
            if (begin > 1) {
                String string = calculatorInput.getText().toString().substring(begin - 2, begin);
                if ((string.equals("\u221A\u2212") || string.equals("(\u2212") || string.equals("^\u2212"))
                        && ExpressionHelper.isBinaryOperator(operator))
                    return;
            }
            // When the two characters before the cursor are ×− or ÷− with something before them,
            // both are replaced, so "2×−|" with + becomes "2+".
            if (begin > 2) {
                String string = calculatorInput.getText().toString().substring(begin - 2, begin);
                if ((string.equals("\u00D7\u2212") || string.equals("\u00F7\u2212")) && ExpressionHelper.isBinaryOperator(operator)) {
                    calculatorInput.getText().replace(begin - 2, begin, operator, 0, operator.length());
                    return;
                }
            }
            // A single operator at the very start cannot be followed by another.
            String left = calculatorInput.getText().toString().substring(begin - 1, begin);
            if (begin == 1 && ExpressionHelper.isBinaryOperator(left))
                return;
            // With operators on both sides of the cursor nothing is inserted. With only an
            // operator to the right, that operator is deleted so the new one takes its place.
            if (calculatorInput.length() > begin) {
                String right = calculatorInput.getText().toString().substring(begin, begin + 1);
                if (ExpressionHelper.isBinaryOperator(left) && ExpressionHelper.isBinaryOperator(right)) {
                    return;
                }
                if (ExpressionHelper.isBinaryOperator(operator) && ExpressionHelper.isBinaryOperator(right))
                    calculatorInput.getText().delete(begin, begin + 1);
            }
            // +, × or ÷ after +, × or ÷ replaces it, so "2+|" with × gives "2×".
            if ((operator.equals("+") || operator.equals("\u00D7") || operator.equals("\u00F7")) && (left.equals("+") || left.equals("\u00D7") || left.equals("\u00F7"))) {
                calculatorInput.getText().delete(begin - 1, begin);
                begin--;
                end--;
            } else if (left.equals("\u2212") && operator.equals("+") || left.equals("+") && operator.equals("\u2212")
                    || left.equals("\u2212") && operator.equals("\u2212")) {
                calculatorInput.getText().delete(begin - 1, begin);
                begin--;
                end--;
            } else if (left.equals("\u2212") && (operator.equals("\u00D7") || operator.equals("\u00F7"))) {
                calculatorInput.getText().delete(begin - 1, begin);
                begin--;
                end--;
            }
        }
        // Copies only the first character of operator, which is enough because all four operators
        // are single characters.
        calculatorInput.getText().replace(begin, end, operator, 0, 1);
    }

    /**
     * Does nothing unless colorEnabled is set. With end false the highlight is applied with
     * position 0; otherwise it uses the current selection start, as insertToken does after each
     * insertion.
     */
    void updateCaret(boolean end) {
        if (colorEnabled) {
            // Suppress undo recording while the highlighting rewrites the text
            undoing = true;
            int selectionStart = inputField.getSelectionStart();
            int position = !end ? 0 : selectionStart;
            ExpressionHelper.applyHighlight(inputField, position);
            undoing = false;
        }
    }

    /**
     * Handles data returned by any activity started with request code 1, which covers history and
     * the percent calculator. The "history" extra must be present, or equals() is called on null.
     * The expression is stored in initialData for onResume to apply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data, such as from a cancelled screen, leaves the state alone. The
        // expression is not applied here; onResume runs afterwards and consumes initialData.
        if (data != null) {
            showHistory = !data.getStringExtra("history").equals("no");
            initialData = data.getStringExtra("expr");
            resultShown = false;
        }
    }

    /**
     * Leaves through closeCalculator without setting a result, so a caller that asked for one gets
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        closeCalculator();
    }

    /**
     * Item ids are the positions in R.array.input_menu assigned in onCreate. Id 0 copies the whole
     * input and then deletes it, id 1 copies it and moves the cursor to the end, and id 2 inserts
     * the clipboard text at the selection end. Each text change passes through HistoryFilter, so
     * it can be undone. Always returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0: {
                int length = inputField.getText().length();
                inputField.setSelection(0, length);
                copyToClipboard(inputField.getText().toString());
                inputField.getText().delete(0, length);
                inputField.setSelection(0);
                break;
            }
            case 1: {
                int length = inputField.getText().length();
                inputField.setSelection(0, length);
                copyToClipboard(inputField.getText().toString());
                inputField.setSelection(length);
                break;
            }
            case 2:
                CharSequence ss = readClipboard();
                if (ss != null) {
                    int pos = inputField.getSelectionEnd();
                    inputField.getText().insert(pos, ss);
                }
                updateCaret(false);
                break;
        }
        return true;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n", "InflateParams"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, while it can still affect the views created
        // for this activity.
        ThemeUtil.applyDarkTheme(this);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.calculator);
        // The preferences file name comes from a string resource. The same preferences object also
        // supplies "ch_color", "ch_history", "ch_menu" and "numbers".
        prefs = getApplicationContext().getSharedPreferences(getString(R.string.calculator_save_name), MODE_PRIVATE);
        landscape = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        Intent intent = getIntent();
        // Launch extras: the expression to show, whether a result is expected, and whether a
        // negative result is allowed.
        initialData = intent.getStringExtra("data");
        resultRequested = intent.getBooleanExtra("getResult", false);
        allowMinus = intent.getBooleanExtra("minus", false);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        // Inflated without a parent; these views become popup content later.
        menuView = layoutInflater.inflate(R.layout.calculator_menu, null, false);
        moreView = layoutInflater.inflate(R.layout.calculator_more, null, false);
        // Keeps the soft keyboard hidden, since input comes from the calculator buttons.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ((TextView) menuView.findViewById(R.id.calculator_menu_history)).setOnClickListener(menuListener);
        ((TextView) menuView.findViewById(R.id.calculator_menu_setting)).setOnClickListener(menuListener);
        ((TextView) menuView.findViewById(R.id.calculator_menu_help)).setOnClickListener(menuListener);
        CalculatorButton paste = findViewById(R.id.calculator_paste);
        paste.setOnClickListener(buttonListener);
        // The label "Paste" is set only when a caller expects a result; otherwise this button only
        // closes the screen.
        if (resultRequested)
            paste.setText("Paste");
        // The result field is display-only: no input type, no clicks and no cursor.
        resultField = findViewById(R.id.calculator_test);
        resultField.setInputType(InputType.TYPE_NULL);
        resultField.setClickable(false);
        resultField.setLongClickable(false);
        resultField.setCursorVisible(false);
        resultField.setMinTextSize(getResources().getInteger(R.integer.calculator_result_min_size));
        inputField = findViewById(R.id.calculator_input);
        inputField.setSingleLine(true);
        inputField.setMinTextSize(getResources().getInteger(R.integer.calculator_input_min_size));
        // Replaces any filters from the layout with the undo recorder, so every edit to the input,
        // typed or programmatic, passes through HistoryFilter.
        inputField.setFilters(new InputFilter[]{new HistoryFilter()});
        inputField.requestFocus();
        registerForContextMenu(inputField);
        // Rebuilt on every long press from R.array.input_menu; with the "ch_menu" preference off,
        // no items are added. Items 0 and 1 are hidden for an empty field and item 2 when the
        // clipboard holds no text, so the array needs at least three entries.
        inputField.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.clear();
                boolean clipboardMenu = prefs.getBoolean("ch_menu", true);
                if (clipboardMenu) {
                    menu.setHeaderTitle(getResources().getString(R.string.calculator_header_title));
                    String[] menuItems = getResources().getStringArray(R.array.input_menu);
                    for (int i = 0; i < menuItems.length; i++) {
                        menu.add(Menu.NONE, i, i, menuItems[i]);
                    }
                    if (inputField.length() == 0) {
                        menu.getItem(0).setVisible(false);
                        menu.getItem(1).setVisible(false);
                    }
                    CharSequence clipText = readClipboard();
                    if (clipText == null || clipText.length() == 0) {
                        menu.getItem(2).setVisible(false);
                    }
                }
            }
        });
        CalculatorButton menuBtn = (CalculatorButton) findViewById(R.id.calculator_menu);
        menuBtn.setOnClickListener(buttonListener);
        menuBtn.setOnLongClickListener(longClickListener);
        findViewById(R.id.calculator_undo).setOnClickListener(buttonListener);
        ImageButton deleteButton = (ImageButton) findViewById(R.id.calculator_del);
        deleteButton.setOnClickListener(buttonListener);
        deleteButton.setOnLongClickListener(longClickListener);
        ((CalculatorButton) findViewById(R.id.calculator_left_bracket)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_right_bracket)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_div)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_7)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_8)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_9)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_pow)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_multi)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_4)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_5)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_pow2)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_6)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_sqrt)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_minus)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_1)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_2)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_3)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_plus)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_0)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_point)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_enter)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_sqrt3)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_percent)).setOnClickListener(buttonListener);
        CalculatorButton ansButton = findViewById(R.id.calculator_ans);
        ansButton.setOnClickListener(buttonListener);
        ansButton.setOnLongClickListener(longClickListener);
        // In portrait the scientific keys live in the popup view and are reached through the more
        // button. In landscape they are part of the main layout.
        if (!landscape) {
            findViewById(R.id.calculator_more).setOnClickListener(buttonListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_more_plus)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_more_minus)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_more_div)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_more_mult)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_fact)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_pi)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_e)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_sin)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_arc_sin)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_cos)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_arc_cos)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_tan)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_arc_tan)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_log)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_ln)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_exp)).setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_round)).setOnClickListener(moreListener);
            // Both layouts must provide calculator_rad, because onPause and onResume read and write
            // its text.
            radButton = moreView.findViewById(R.id.calculator_rad);
            radButton.setOnClickListener(moreListener);
            ((CalculatorButton) moreView.findViewById(R.id.calculator_more_close)).setOnClickListener(moreListener);
            moreView.findViewById(R.id.calculator_more_percent).setOnClickListener(moreListener);
        } else {
            ((CalculatorButton) findViewById(R.id.calculator_fact)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_pi)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_e)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_sin)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_arc_sin)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_cos)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_arc_cos)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_tan)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_arc_tan)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_log)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_ln)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_exp)).setOnClickListener(moreListener);
            ((CalculatorButton) findViewById(R.id.calculator_round)).setOnClickListener(moreListener);
            findViewById(R.id.calculator_more_percent).setOnClickListener(moreListener);
            radButton = findViewById(R.id.calculator_rad);
            radButton.setOnClickListener(moreListener);
        }
        // Read when the extra-function popup is shown; that popup is five times this layout's
        // height.
        topLayout = findViewById(R.id.calculator_ll_top);
    }

    /**
     * Dismisses any popup still showing, so none is left attached to the finished activity's
     * window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (morePopup != null && morePopup.isShowing())
            morePopup.dismiss();
        if (menuPopup != null && menuPopup.isShowing())
            menuPopup.dismiss();
    }

    /**
     * Saves the state that onResume reads back. The result field is stored as plain text, so its
     * HTML highlighting is lost. "ans" is stored through formatDecimal with numberDigits, so the
     * restored lastAnswer keeps only that precision.
     */
    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences.Editor ed = prefs.edit();
        // The undo file is written synchronously here, while the preference edits are committed in
        // the background by apply.
        saveUndo();
        ed.putString("input", inputField.getText().toString());
        ed.putString("expr", resultField.getText().toString());
        ed.putString("ans", ExpressionHelper.formatDecimal(lastAnswer, numberDigits));
        ed.putString("saveexpr", lastExpression);
        // The angle mode is saved as the button text, which onResume puts back and compares with
        // "Rad".
        ed.putString("radian", radButton.getText().toString());
        ed.apply();
    }

    /**
     * Restores the saved state every time the screen comes to the front, including after the
     * history, settings and percent screens, so settings changes take effect here. Fresh data in
     * initialData takes precedence over the saved input and result.
     */
    @Override
    public void onResume() {
        super.onResume();

        colorEnabled = prefs.getBoolean("ch_color", false);
        try {
            lastAnswer = Double.parseDouble(prefs.getString("ans", "0"));
        } catch (Exception nfe) {
            lastAnswer = 0.0d;
        }
        try {
            loadUndo();
        } catch (Exception ignored) {
        }
        // Suppose "12.5" arrives from launch or from a screen other than history: it is shown and
        // parsed, lastValue becomes 12.5 with resultShown set, and paste can return it at once.
        // Text such as "2+3" fails to parse and leaves lastValue at NaN.
        if (initialData != null) {
            showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
            inputField.setText(initialData.replace("-", "\u2212"));
            inputField.setSelection(inputField.length());
            if (!showHistory && initialData.length() != 0) {
                try {
                    lastValue = Double.parseDouble(initialData);
                    resultShown = true;
                } catch (Exception ignored) {
                    lastValue = Double.NaN;
                }
            }
            initialData = null;
        } else {
            // Without fresh data, the input and result texts saved in onPause come back.
            // resultShown is cleared, so paste needs a new result.
            showResult(prefs.getString("expr", ""));
            inputField.setText(prefs.getString("input", ""));
            inputField.setSelection(inputField.length());
            resultShown = false;
        }
        radButton.setText(prefs.getString("radian", "Rad"));
        // radians is derived from the restored text, which defaults to "Rad" on the first launch.
        radians = radButton.getText().toString().equals("Rad");
        numberDigits = prefs.getInt("numbers", 9);
        // Live preview is switched on again on every resume, even if enter had turned it off.
        keepExpression = true;
        autoEvaluate = true;
        saveHistory = prefs.getBoolean("ch_history", true);
        lastExpression = prefs.getString("saveexpr", "");
        // Reapplies highlighting to the restored text.
        updateCaret(false);
    }

    /**
     * A new popup is built on each call, after any showing one is dismissed. It spans the full
     * width, is as tall as the anchor and opens directly below it. Outside touches reach the
     * interceptor, which calls performClick on the popup view and consumes them.
     */
    public void showPopupMenu(View anchor) {
        if (menuPopup != null && menuPopup.isShowing())
            menuPopup.dismiss();

        menuPopup = new PopupWindow(getApplicationContext());
        menuPopup.setTouchable(true);
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        menuPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    v.performClick();
                    return true;
                }

                return false;
            }
        });
        menuPopup.setWidth(WindowManager.LayoutParams.FILL_PARENT);
        menuPopup.setHeight(anchor.getHeight());
        menuPopup.setOutsideTouchable(false);
        menuPopup.setContentView(menuView);
        menuPopup.showAsDropDown(anchor, 0, 0);
    }

    /**
     * Built the same way as showPopupMenu, but its height is five times topLayout's height and it
     * opens 2 pixels below the anchor.
     */
    public void showPopupMore(View anchor) {
        if (morePopup != null && morePopup.isShowing())
            morePopup.dismiss();

        morePopup = new PopupWindow(getApplicationContext());
        morePopup.setTouchable(true);
        morePopup.setFocusable(true);
        morePopup.setOutsideTouchable(true);
        morePopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    v.performClick();
                    return true;
                }

                return false;
            }
        });
        morePopup.setWidth(WindowManager.LayoutParams.FILL_PARENT);
        morePopup.setHeight(topLayout.getHeight() * 5);
        morePopup.setOutsideTouchable(false);
        morePopup.setContentView(moreView);
        morePopup.showAsDropDown(anchor, 0, 2);
    }

    /**
     * Cases that end in break fall through to the preview at the bottom when autoEvaluate is set.
     * Menu, more, enter, paste and a refused delete return early, and unknown ids hit default and
     * only preview.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.calculator_menu:
                    showPopupMenu(v);
                    return;
                case R.id.calculator_undo:
                    undo();
                    break;
                case R.id.calculator_more:
                    showPopupMore(v);
                    inputField.requestFocus();
                    return;
                default:
                    break;
                case R.id.calculator_del:
                    // Deletion works from the selection start and ignores the selection end. At
                    // the start of the field nothing is deleted and the result field shows the
                    // last answer.
                    int subEnd = inputField.getSelectionStart();
                    if (subEnd == 0) {
                        showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
                        break;
                    }
                    String str = inputField.getText().toString();
                    // A trailing 'e' at the end of the text is removed on its own, before the
                    // multi-character checks below.
                    if (inputField.length() == subEnd && inputField.getText().toString().charAt(subEnd - 1) == 'e') {
                        inputField.getText().delete(subEnd - 1, subEnd);
                        resultShown = false;
                        if (inputField.length() == 0)
                            showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
                        break;
                    }
                    if (subEnd > 2 && inputField.getText().toString().charAt(subEnd - 1) == '('
                            && ExpressionHelper.isFunctionLetter(inputField.getText().toString().charAt(subEnd - 2))) {
                        // Delete the whole function name together with its opening bracket
                        int subBegin = subEnd - 2;
                        // index counts the characters to delete, starting with the bracket. For
                        // "2+sin(" with the cursor at 6, subBegin walks 4, 3, 2, 1 and stops at
                        // '+', index reaches 4, and "sin(" at positions 2 to 5 is removed. When
                        // the name starts the text, the subBegin == 0 branch counts its first
                        // letter and stops the walk before subBegin could go below 0.
                        int index = 1;

                        while (ExpressionHelper.isFunctionLetter(inputField.getText().toString().charAt(subBegin))) {
                            if (subBegin == 0) {
                                index++;
                                break;
                            }
                            subBegin--;
                            index++;
                        }
                        inputField.getText().delete(subEnd - index, subEnd);
                        resultShown = false;
                        if (inputField.length() == 0)
                            showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
                    } else if (subEnd > 2 && inputField.getText().toString().charAt(subEnd - 1) == 'S' && inputField.getText().toString().charAt(subEnd - 2) == 'N'
                            && inputField.getText().toString().charAt(subEnd - 3) == 'A') {
                        inputField.getText().delete(subEnd - 3, subEnd);
                        resultShown = false;
                        if (inputField.length() == 0)
                            showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
                    } else if (subEnd > 2 && inputField.getText().toString().charAt(subEnd - 1) == '(' && inputField.getText().toString().charAt(subEnd - 2) == '\u221A'
                            && inputField.getText().toString().charAt(subEnd - 3) == '\u00B3') {
                        inputField.getText().delete(subEnd - 3, subEnd);
                        resultShown = false;
                        if (inputField.length() == 0)
                            showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
                    } else if (subEnd > 1 && inputField.getText().toString().charAt(subEnd - 1) == '(' && inputField.getText().toString().charAt(subEnd - 2) == '\u221A') {
                        inputField.getText().delete(subEnd - 2, subEnd);
                        resultShown = false;
                        if (inputField.length() == 0)
                            showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
                    } else if (!ExpressionHelper.isFunctionToken(String.valueOf(inputField.getText().toString().charAt(subEnd - 1)), str, subEnd)) {
                        inputField.getText().delete(subEnd - 1, subEnd);
                        resultShown = false;
                        if (inputField.length() == 0)
                            showResult("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
                    } else
                        return;
                    break;
                case R.id.calculator_0:
                    insertText("0");
                    break;
                case R.id.calculator_point:
                    insertText(".");
                    break;
                // Returns without previewing, so the evaluated expression stays on screen; an
                // empty field is left alone.
                case R.id.calculator_enter:
                    try {
                        if (inputField.length() != 0)
                            evaluate(false);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.calculator_1:
                    insertText("1");
                    break;
                case R.id.calculator_2:
                    insertText("2");
                    break;
                case R.id.calculator_3:
                    insertText("3");
                    break;
                case R.id.calculator_plus:
                    insertText("+");
                    break;
                case R.id.calculator_sqrt3:
                    // The cube-root key inserts ³√( as one token, which the delete key also
                    // removes as one unit.
                    insertText("\u00B3\u221A(");
                    break;
                case R.id.calculator_4:
                    insertText("4");
                    break;
                case R.id.calculator_5:
                    insertText("5");
                    break;
                case R.id.calculator_6:
                    insertText("6");
                    break;
                case R.id.calculator_minus:
                    insertText("\u2212");
                    break;
                case R.id.calculator_sqrt:
                    insertText("\u221A(");
                    break;
                case R.id.calculator_7:
                    insertText("7");
                    break;
                case R.id.calculator_8:
                    insertText("8");
                    break;
                case R.id.calculator_9:
                    insertText("9");
                    break;
                case R.id.calculator_multi:
                    insertText("\u00D7");
                    break;
                case R.id.calculator_pow:
                    insertText("^");
                    break;
                // Without a caller that asked for a result, this only closes the screen. Otherwise
                // the value must be on screen (resultShown), at most 999999999, and not negative
                // unless allowMinus is set; each refusal shows a message and keeps the screen
                // open.
                case R.id.calculator_paste:
                    if (resultRequested) {
                        if (!resultShown) {
                            showResult(getResources().getString(R.string.calculator_paste_no_result));
                            return;
                        } else if (lastValue > 999999999) {
                            showResult(getResources().getString(R.string.calculator_paste_big_number));
                            return;
                        } else if (lastValue < 0 && !allowMinus) {
                            showResult(getResources().getString(R.string.calculator_paste_minus_number));
                            return;
                        } else {
                            // The formatted value is cut to ten characters, so a 13-character
                            // string keeps only its first ten. The caller receives it as the
                            // string extra "result".
                            String res = ExpressionHelper.formatDecimal(lastValue, numberDigits);
                            if (res.length() > 10)
                                res = res.substring(0, 10);
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("result", res);
                            setResult(Activity.RESULT_OK, returnIntent);
                        }
                    }
                    closeCalculator();
                    return;
                case R.id.calculator_div:
                    insertText("\u00F7");
                    break;
                case R.id.calculator_pow2:
                    insertText("\u00B2");
                    break;
                case R.id.calculator_left_bracket:
                    insertText("(");
                    break;
                case R.id.calculator_right_bracket:
                    insertText(")");
                    break;
                case R.id.calculator_ans:
                    insertText("ANS");
                    break;
                case R.id.calculator_percent:
                    insertText("%");
                    break;
            }
            if (autoEvaluate) {
                try {
                    previewResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Returns true to consume each long press, so the click handler does not also run. Menu opens
     * history directly, delete clears the whole input, and ANS shows the last answer in a toast.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.calculator_menu:
                    Intent intent = new Intent(Elcalculator.this, CalculatorHistory.class);
                    // Request code 1 is shared with the history and percent screens;
                    // onActivityResult handles all of them alike.
                    startActivityForResult(intent, 1);
                    break;
                case R.id.calculator_del:
                    clearInput();
                    break;
                case R.id.calculator_ans:
                    showToast("ANS = " + ExpressionHelper.formatNumber(lastAnswer, numberDigits));
                    break;
            }
            return true;
        }
    };

    /**
     * History is started for a result, so a chosen entry returns through onActivityResult.
     * Settings need no result because onResume rereads the preferences.
     */
    private View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.calculator_menu_history:
                    Intent intent = new Intent(Elcalculator.this, CalculatorHistory.class);
                    startActivityForResult(intent, 1);
                    menuPopup.dismiss();
                    break;
                case R.id.calculator_menu_setting:
                    intent = new Intent(Elcalculator.this, CalculatorSetting.class);
                    startActivity(intent);
                    menuPopup.dismiss();
                    break;
                case R.id.calculator_menu_help:
                    intent = new Intent(Elcalculator.this, HelpActivity.class);
                    intent.putExtra("name", "calc1");
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    menuPopup.dismiss();
                    break;
            }
        }
    };

    /**
     * Handles the scientific keys. Function keys insert the name with an open bracket and close
     * the portrait popup; landscape has no popup, hence the checks.
     */
    private View.OnClickListener moreListener = new View.OnClickListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.calculator_more_plus:
                    insertText("+");
                    break;
                case R.id.calculator_more_minus:
                    insertText("\u2212");
                    break;
                case R.id.calculator_more_div:
                    insertText("\u00F7");
                    break;
                case R.id.calculator_more_mult:
                    insertText("\u00D7");
                    break;
                case R.id.calculator_fact:
                    insertText("!");
                    break;
                case R.id.calculator_pi:
                    insertText("\u03C0");
                    break;
                case R.id.calculator_e:
                    insertText("e");
                    break;
                case R.id.calculator_sin:
                    insertText("sin(");
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                case R.id.calculator_arc_sin:
                    insertText("arcsin(");
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                case R.id.calculator_cos:
                    insertText("cos(");
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                case R.id.calculator_arc_cos:
                    insertText("arccos(");
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                case R.id.calculator_tan:
                    insertText("tan(");
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                case R.id.calculator_arc_tan:
                    insertText("arctan(");
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                case R.id.calculator_exp:
                    insertText("exp(");
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                case R.id.calculator_log:
                    insertText("log(");
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                case R.id.calculator_ln:
                    insertText("ln(");
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                // Passes lastValue to the percent screen as "data" when it is finite and within
                // ±999999999, cut to nine characters; otherwise an empty string is passed. The
                // percent screen's answer comes back through onActivityResult.
                case R.id.calculator_more_percent:
                    String query = "";
                    if (lastValue > 999999999 || lastValue < -999999999) {
                        query = "";
                    } else if (String.valueOf(lastValue).equals("Infinity") || String.valueOf(lastValue).equals("NaN") || String.valueOf(lastValue).equals("-Infinity")) {
                        query = "";
                    } else {
                        // A formatting failure leaves query empty.
                        try {
                            query = ExpressionHelper.formatDecimal(lastValue, numberDigits);
                        } catch (Exception ignored) {
                        }
                        if (query.length() > 9)
                            query = query.substring(0, 9);
                    }
                    Intent intent = new Intent(Elcalculator.this, PercentCalculator.class);
                    intent.putExtra("data", query);
                    startActivityForResult(intent, 1);
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                case R.id.calculator_round:
                    insertText("round(");
                    if (!landscape)
                        morePopup.dismiss();
                    break;
                // Flips the button text and radians together. After enter (autoEvaluate off), if
                // the shown expression holds a trig function, resultShown is cleared first because
                // evaluate returns at once while it is set and autoEvaluate is off. evaluate(true)
                // then recomputes lastExpression in the new mode and replaces the input. With
                // preview on, only the preview is refreshed.
                case R.id.calculator_rad:
                    CalculatorButton calculatorButton = (CalculatorButton) v;
                    if (calculatorButton.getText().equals("Rad")) {
                        calculatorButton.setText("Deg");
                        radians = false;
                    } else {
                        calculatorButton.setText("Rad");
                        radians = true;
                    }
                    if (!autoEvaluate) {
                        if (resultField.length() != 0 && ExpressionHelper.containsTrigFunction(resultField.getText().toString())) {
                            resultShown = false;
                            evaluate(true);
                        }
                    } else if (inputField.length() != 0 && ExpressionHelper.containsTrigFunction(inputField.getText().toString()))
                        previewResult();
                    break;
                case R.id.calculator_more_close:
                    morePopup.dismiss();
                    break;
            }
            // Runs after every key handled here, including close and the percent key.
            if (autoEvaluate)
                previewResult();
        }
    };

    // Records the input text before every edit so that it can be undone
    private class HistoryFilter implements InputFilter {
        /**
         * InputFilter.filter runs before each change to the field, so the text read here is the
         * state before the edit; it is pushed as a snapshot unless undoing is set. Deletions and
         * programmatic setText calls pass through here too, and returning null accepts the change
         * unaltered.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String str = inputField.getText().toString();
            if (!undoing) {
                history.setValue(str);
                undoStack.add(history.snapshot());
            }
            return null;
        }
    }
}
