/*
 * Runs a full-screen percent calculator with its own keypad. Key presses go through insertText,
 * which writes into an input with no system keyboard and rejects keys that would break a
 * number-operator-number shape. Every change to the input fires afterTextChanged, which calls
 * evaluate. evaluate finds the operator, has parseOperands split the text into two operands for a
 * worded description in infoView, rewrites the expression into one-character tokens for
 * ExpressionConverter and shows the formatted result. The expression, result and description are
 * saved to shared preferences on pause and restored on start, unless the launching intent supplied
 * a "data" expression; in that case the paste button returns the result to the caller.
 */
package buba.electric.mobileelectrician.percent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.SharedFlags;
import buba.electric.mobileelectrician.calculator.CalculatorButton;
import buba.electric.mobileelectrician.calculator.CalculatorInput;
import buba.electric.mobileelectrician.calculator.ExpressionHelper;
import buba.electric.mobileelectrician.general.ThemeUtil;
import buba.electric.mobileelectrician.locale.LocaleHelper;

public class PercentCalculator extends AppCompatActivity
        implements TextWatcher {

    /**
     * Token that parseOperands splits on; evaluate sets it before each parseOperands call, and
     * parseOperands overwrites it with ofText in mode "non".
     */
    String operator = "+";

    /**
     * Left operand text shown in infoView, filled by parseOperands; it keeps its previous value
     * when no operator is found or parsing throws.
     */
    String firstOperand = " ";

    /**
     * Right operand text shown in infoView, with the same rules as firstOperand.
     */
    String secondOperand = " ";

    /**
     * Appended after the result: "%" for the plain "of", "<" and ">" forms, and cleared by
     * evaluate on every call and whenever the result is partial, infinite, NaN or an error.
     */
    String suffix = "";

    /**
     * Placed before the result: evaluate sets "= ", or atText plus a space for "<" and ">", and
     * blanks it in the same cases as suffix.
     */
    String equalsText = " = ";

    /**
     * Localized word loaded in onCreate; it is both the visible operator text and the token that
     * evaluate, parseOperands, replaceOperator and the operator checks search for, so its resource
     * value decides what the parser matches.
     */
    String ofText = "of";

    /**
     * Localized word shown in front of the result of "<" and ">" expressions, in place of "= ".
     */
    String atText = "at";

    PercentInput input;

    CalculatorInput resultView;

    TextView infoView;

    CalculatorButton pasteButton;

    /**
     * True when the screen was opened with an expression to work on; it makes the paste button
     * read "Paste" and survives recreation through the "paste" state key.
     */
    boolean pasted = false;

    /**
     * Preferences file named by percent_save_name, holding the keys "exp", "result" and "who"
     * written in onPause.
     */
    private SharedPreferences prefs;

    private SharedPreferences.Editor editor;

    /**
     * pendingData "none" means there is nothing to load in onStart; result holds the last
     * formatted value or error text, which the paste button sends back.
     */
    private String pendingData = "none", result = "";

    // False when the expression ends with an operator: the result is then shown
    // without the leading text and the percent suffix.
    boolean resultPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the layout is inflated with the dark
        // theme.
        ThemeUtil.applyDarkTheme(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws when the
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.main_percent);

        ofText = getResources().getString(R.string.calculator_percent_ot);
        atText = getResources().getString(R.string.calculator_percent_na);
        prefs = getSharedPreferences(getString(R.string.percent_save_name), MODE_PRIVATE);
        editor = prefs.edit();
        // The launching intent must carry extras; a "data" value other than "none" is put into the
        // input by onStart.
        pendingData = getIntent().getExtras().getString("data");

        // On recreation the intent data was already consumed, so it is dropped and onStart
        // restores the saved expression instead.
        if (savedInstanceState != null) {
            pendingData = "none";
            pasted = savedInstanceState.getBoolean("paste", false);
        }

        ((CalculatorButton) findViewById(R.id.calculator_0)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_1)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_2)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_3)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_4)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_5)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_6)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_7)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_8)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_9)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_dot)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_plus)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_minus)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_div)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_mul)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_less)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_larger)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_ot)).setOnClickListener(buttonListener);
        ((CalculatorButton) findViewById(R.id.calculator_percent1)).setOnClickListener(buttonListener);
        // The paste button keeps its layout label unless the screen was opened with data, in which
        // case its text becomes "Paste".
        pasteButton = (CalculatorButton) findViewById(R.id.calculator_paste);
        pasteButton.setOnClickListener(pasteListener);
        if (pasted)
            pasteButton.setText("Paste");

        // Text only enters this field through the keypad listeners, because TYPE_NULL and the
        // disabled clicks keep the system keyboard and the text menus away.
        input = (PercentInput) findViewById(R.id.calculator_input);
        // With this activity as the watcher, every edit re-runs evaluate, including setText calls
        // and the span replacements done by dimSigns.
        input.addTextChangedListener(this);
        input.setLongClickable(false);
        input.setInputType(InputType.TYPE_NULL);
        input.setClickable(false);
        // The result field is display only: it cannot be typed into, clicked or long-pressed, and
        // it shows no caret.
        resultView = (CalculatorInput) findViewById(R.id.calculator_result);
        resultView.setInputType(InputType.TYPE_NULL);
        resultView.setClickable(false);
        resultView.setLongClickable(false);
        resultView.setCursorVisible(false);
        resultView.setMinTextSize(getResources().getInteger(R.integer.calculator_result_min_size));
        infoView = (TextView) findViewById(R.id.calculator_input1);
        if(SharedFlags.isEnabled())
            SharedFlags.reset();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the paste mode across recreation; onCreate reads it back under the same key.
        outState.putBoolean("paste", pasted);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores what is on screen so that onStart can show it again when no new data arrives.
        editor.putString("exp", input.getText().toString());
        editor.putString("result", resultView.getText().toString());
        editor.putString("who", infoView.getText().toString());
        editor.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Intent data wins over the saved state: setting it fires afterTextChanged, so the result
        // and description are recomputed, and the data is consumed by resetting pendingData.
        if (!pendingData.equals("none")) {
            input.setText(pendingData);
            pasted = true;
            pendingData = "none";
            pasteButton.setText("Paste");
        } else {
            // The input is set first, which triggers evaluation; the saved result and description
            // then overwrite what that evaluation showed.
            input.setText(prefs.getString("exp", ""));
            resultView.setText(prefs.getString("result", ""));
            infoView.setText(prefs.getString("who", ""));
        }

        // Moves the caret to the end so that the next key appends.
        input.setSelection(input.length());
    }

    /**
     * Parse user intent, determining operator and arguments
     *
     * @param mode calculator action mode
     * @param what user input without blanks
     */
    private void parseOperands(String mode, String what) {
        String temp;
        try {
            // Mode "non" is the "x% of y" form; the split is then on ofText. For example, with
            // ofText "of", "50%of200" splits into "50%" and "200", and the first operand stays raw
            // because mode is "non".
            if (mode.equals("non")) {
                operator = ofText;
            }
            int index;
            // When the operator is absent, both operands keep their previous values; any exception
            // from the converter is swallowed with the same effect.
            if (what.length() > 0 && what.contains(operator)) {
                index = what.indexOf(operator);
                temp = what.substring(0, index); // First operand
                // A first operand containing "%" is replaced by its computed value to 5 digits,
                // except in "non" mode, where "x%" is shown as typed.
                if (temp.contains("%") && !mode.equals("non")) {
                    if (temp.charAt(0) == '-') {
                        // A leading minus gets the same "$" marker that evaluate adds, so the
                        // converter reads it as a sign.
                        temp = "$" + temp;
                        temp = ExpressionHelper.formatNumber(ExpressionConverter.convert(temp), 5);
                    } else {
                        temp = ExpressionHelper.formatNumber(ExpressionConverter.convert(temp), 5);
                    }
                }
                firstOperand = temp;

                // The second operand starts right after the operator token, whose length can
                // exceed one character when it is ofText.
                temp = what.substring(index + operator.length(), what.length());
                // A "%" in the second operand is computed only for the "non", "of", "<" and ">"
                // forms; for the arithmetic operators it is shown as typed.
                if ((mode.equals("non") || mode.equals(ofText) || mode.equals("<") || mode.equals(">")) &&
                        temp.contains("%")) {
                    if (temp.charAt(0) == '-') {
                        temp = "$" + temp;
                        temp = ExpressionHelper.formatNumber(ExpressionConverter.convert(temp), 5);
                    } else {
                        temp = ExpressionHelper.formatNumber(ExpressionConverter.convert(temp), 5);
                    }
                }
                secondOperand = temp; // Second operand
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Check if user input is correct, and insert into the expression.
     *
     * @param expr 'data' to be inserted into the expression
     */
    private void insertText(String expr) {
        // start and end differ when a range is selected; the insertion then replaces that range.
        int start = input.getSelectionStart();
        int end = input.getSelectionEnd();

        // Do not allow a percent sign or an operator at the start
        if (start == 0 && (expr.equals("%") || containsOperator(expr)))
            return;

        // Rules for a single character before the caret: a lone dot may be followed only by a
        // digit.
        if (start == 1) {
            String temp = input.getText().toString().substring(start - 1, start);
            // Only digits may follow a leading dot
            if (temp.equals(".") && !Character.isDigit(expr.charAt(0)))
                return;

            // A leading sign followed by plus, divide or multiply wipes the whole input rather
            // than leaving an invalid expression.
            if (temp.equals("-") && (expr.equals(" + ") || expr.equals(" \u00F7 ") || expr.equals(" \u00D7 "))) {
                input.setText("");
                input.setSelection(0);
                return;
            }
        }
        // General rules against the character just before the caret. A percent sign may be
        // followed only by an operator, and a sign "-" by neither an operator nor "%". "%" may not
        // follow the blank after an operator, and digits or dots must keep the number parseable.
        if (start > 0) {
            String temp = input.getText().toString().substring(start - 1, start);

            // Do not allow double dot
            if ((temp.equals(".") && expr.equals(".")) ||
                    // Only an operator may follow a percent sign
                    (temp.equals("%") && !containsOperator(expr)) ||
                    (temp.equals("%") && expr.equals("%")) ||
                    (temp.equals("-") && containsOperator(expr)) ||
                    (temp.equals("-") && expr.equals("%")) ||
                    (temp.equals(" ") && expr.equals("%")) ||
                    // Do not allow digits or a dot that would not form a valid number
                    ((Character.isDigit(expr.charAt(0)) || expr.equals(".")) && !isNumberContinuation(expr))
                    )
                return;
        }
        // Ordinary keys are inserted as plain text; the sign "-" and "%" go in as a single grey
        // character.
        if (!expr.equals("-") && !expr.equals("%"))
            input.getText().replace(start, end, expr, 0, expr.length());
        else {
            expr = "<font color='#aaaaaa'>" + expr + "</font>";
            // The parsed HTML yields one visible character, so only index 0 to 1 of the span is
            // copied, and the text length grows by one just as for a plain key.
            input.getText().replace(start, end, fromHtmlText(expr), 0, 1);
        }
    }

    /**
     * Check if expression contains an operator
     *
     * @param expr characters we are looking for
     * @return true if so
     */
    private boolean containsOperator(String expr) {

        // The ASCII "-" used as a number sign does not count here; only the minus operator U+2212
        // does, together with the other operator symbols and ofText.
        if (expr.contains("+") || expr.contains("\u2212") ||
                expr.contains("\u00F7") || expr.contains("\u00D7") || expr.contains(">") ||
                expr.contains("<") || expr.contains(ofText)) {
            return true;
        }
        return false;
    }

    /**
     * Replace the operator already in the expression with the new one
     *
     * @param oper text we want to place in the expression
     */
    private void replaceOperator(String oper) {
        // The local operator shadows the field. The checks run in a fixed order, and the first
        // symbol found is the one replaced; if nothing matches, "+" is used.
        String operator = "+", temp;
        temp = input.getText().toString();
        if (temp.contains("+")) {
            operator = "+";
        } else if (temp.contains("\u2212")) {
            operator = "\u2212";
        } else if (temp.contains("\u00F7")) {
            operator = "\u00F7";
        } else if (temp.contains("\u00D7")) {
            operator = "\u00D7";
        } else if (temp.contains("<")) {
            operator = "<";
        } else if (temp.contains(">")) {
            operator = ">";
        } else if (temp.contains(ofText)) {
            operator = ofText;
        }
        // Replaces every occurrence of the old symbol. For example, "5 + 3" becomes "5 × 3" when
        // the multiply key is pressed.
        temp = temp.replace(operator, oper);
        // setText drops the grey spans and fires a new evaluation, so dimSigns(0) greys the signs
        // again and puts the caret at the end.
        input.setText(temp);
        dimSigns(0);// Set text as grey as well
    }

    /**
     * Check if inserting the sign at the cursor keeps the
     * surrounding digits a valid number.
     *
     * @param what the sign we are typing
     */
    private boolean isNumberContinuation(String what) {
        // Builds the number that would surround the caret after insertion and checks that it still
        // parses.
        int index = input.getSelectionStart();
        String head, tail;
        // Read number from right to left
        String expr = input.getText().toString();
        // Walks left until a character that is neither a digit nor a dot; index ends at that
        // character or at -1.
        for (index--; index > -1; index--)
            if (!(Character.isDigit(expr.charAt(index)) || expr.charAt(index) == '.'))
                break;

        // Index is never below -1 here, so it is always incremented to the first character of the
        // number. For "3 + 12" with the caret at the end, head is "12".
        head = expr.substring(index >= -1 ? ++index : index, input.getSelectionStart());
        if (expr.length() > input.getSelectionStart()) {
            // Scans right from the caret over digits and dots, up to the end of the text.
            int toindex = input.getSelectionStart();
            // Read number from left to right
            while (toindex < expr.length())
                if (!(Character.isDigit(expr.charAt(toindex)) || expr.charAt(toindex) == '.'))
                    break;
                else
                    ++toindex;
            tail = expr.substring(input.getSelectionStart(), toindex);
        } else {
            tail = "";
        }
        // For example, inserting "." at the end of "1.5" gives "1.5.", which fails to parse and is
        // rejected, while "12" gives "12.", which passes.
        String value = head + what + tail; // Concatenate the string
        // A lone dot is accepted explicitly, because Double.parseDouble throws on "." even though
        // it can start a number like ".5".
        if (value.equals(".")) {
            return true;
        } else {
            try {
                Double.parseDouble(value);
                return true;
            } catch (NumberFormatException e) {
                return false; // String is not a number
            }
        }
    }

    /**
     * Evaluates the expression. Will be called every time the input expression has changed.
     *
     * @return a string containing the evaluation or an error message
     */
    private String evaluate() {
        String resultString;
        // Decoration is reset on every call; only the operator branches below set it again.
        suffix = "";
        equalsText = "= ";

        // First of all check empty expressions
        String expr = input.getText().toString();
        if (expr.length() == 0) {
            return "";
        } else {
            // Blanks are removed, so the operand splits and token rewrites below work on compact
            // text such as "5×3".
            expr = expr.replace(" ", ""); // Remove blanks

            // Build mathematical and logic expression, send it to function for computations
            if (isPercentExpression(expr)) {
                // An operator directly followed by a percent sign is invalid
                return getResources().getString(R.string.calculator_expr_error);
            }

            String temp;
            // Minus is tested on its own before the main chain; because the keypad allows one
            // operator, none of the later branches overwrite its description.
            if (expr.contains("\u2212")) {
                operator = "\u2212";
                temp = operator;
                parseOperands(temp, expr);
                temp = getResources().getString(R.string.calculator_percent_minus) + " " +
                        firstOperand + " " +
                        getResources().getString(R.string.calculator_percent_by) + " " +
                        secondOperand;
                infoView.setText(temp);
            }
            // "x% of y" is tested before the plain "of" form because its text also contains
            // ofText; only the plain form gets the "%" suffix.
            if (expr.contains("%" + ofText)) {
                operator = "non";
                temp = operator;
                parseOperands(temp, expr);
                temp = getResources().getString(R.string.calculator_percent_pof) + " " +
                        firstOperand + " " +
                        getResources().getString(R.string.calculator_percent_of_num) + " " +
                        secondOperand;
                infoView.setText(temp);
            } else {
                if (expr.contains(ofText)) {
                    suffix = "%";
                    operator = ofText;
                    temp = operator;
                    parseOperands(temp, expr);
                    temp = getResources().getString(R.string.calculator_percent_of) + " " +
                            firstOperand + " " +
                            getResources().getString(R.string.calculator_percent_of_num) + " " +
                            secondOperand;
                    infoView.setText(temp);
                } else {
                    if (expr.contains("+")) {
                        operator = "+";
                        temp = operator;
                        parseOperands(temp, expr);
                        temp = getResources().getString(R.string.calculator_percent_plus) + " " +
                                firstOperand + " " +
                                getResources().getString(R.string.calculator_percent_by) + " " +
                                secondOperand;
                        infoView.setText(temp);
                    } else {
                        if (expr.contains("\u00F7")) {
                            operator = "\u00F7";
                            temp = operator;
                            parseOperands(temp, expr);
                            temp = getResources().getString(R.string.calculator_percent_div) + " " +
                                    firstOperand + " " +
                                    getResources().getString(R.string.calculator_percent_by) + " " +
                                    secondOperand;
                            infoView.setText(temp);
                        } else {
                            if (expr.contains("\u00D7")) {
                                operator = "\u00D7";
                                temp = operator;
                                parseOperands(temp, expr);
                                temp = getResources().getString(R.string.calculator_percent_mul) + " " +
                                        firstOperand + " " +
                                        getResources().getString(R.string.calculator_percent_by) + " " +
                                        secondOperand;
                                infoView.setText(temp);
                            } else {
                                // The comparison forms show atText instead of "= " before the
                                // result and add the "%" suffix.
                                if (expr.contains("<")) {
                                    suffix = "%";
                                    equalsText = atText + " ";
                                    operator = "<";
                                    temp = operator;
                                    parseOperands(temp, expr);
                                    temp = getResources().getString(R.string.calculator_percent_equal) + " " +
                                            firstOperand + " " +
                                            getResources().getString(R.string.calculator_percent_less) + " " +
                                            secondOperand;
                                    infoView.setText(temp);
                                } else {
                                    if (expr.contains(">")) {
                                        suffix = "%";
                                        equalsText = atText + " ";
                                        operator = ">";
                                        temp = operator;
                                        parseOperands(temp, expr);
                                        temp = getResources().getString(R.string.calculator_percent_equal) + " " +
                                                firstOperand + " " +
                                                getResources().getString(R.string.calculator_percent_large) + " " +
                                                secondOperand;
                                        infoView.setText(temp);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Display symbols become the ASCII operators the converter understands.
            temp = expr;
            temp = temp.replace("\u00D7", "*"); // Replace to parsable symbols
            temp = temp.replace("\u2212", "-");
            temp = temp.replace("\u00F7", "/");
            // For example, "5−-3" becomes "5--3" and then "5+3".
            temp = temp.replace("--", "+"); // Two minus signs make a plus
            temp = temp.replace("+-", "-"); // Plus followed by minus is a minus
            // Each operator followed by a sign, and "%" followed by ofText, is folded into one
            // letter token. "of-" must become "Z" before the plain ofText replacement, otherwise
            // it would turn into "z-". For example, with ofText "of", "10%of-50" becomes "10%Z50"
            // and then "10Y50".
            temp = temp.replace(ofText + "-", "Z");
            temp = temp.replace("%Z", "Y");
            temp = temp.replace(ofText, "z"); // Replace of to a character that does not interfere with the rest
            temp = temp.replace("%z", "y");// Percent sign followed by the replaced "of"
            temp = temp.replace("<-", "m");
            temp = temp.replace(">-", "t");
            temp = temp.replace("/-", "d");
            temp = temp.replace("*-", "p");
            // A leading sign such as "-5+3" becomes "$-5+3".
            if (temp.length() != 0 && temp.charAt(0) == '-') // Mark a leading minus for the parser
                temp = "$" + temp;
            // This call also sets resultPending, so it has to come before the check below.
            temp = stripOperatorSuffix(temp);
            if (!resultPending) {
                equalsText = "";
                suffix = "";
            }

            try {
                // The result is formatted to 3 digits, while operands use 5, and it is stored in
                // result for the paste button.
                resultString = ExpressionHelper.formatNumber(ExpressionConverter.convert(temp), 3);
                result = resultString;
                // Infinite or NaN values are shown bare, without "= " or "%".
                if (resultString.contains("INFINITY") || resultString.contains("NaN")) {
                    equalsText = "";
                    suffix = "";
                }

            } catch (RuntimeException e) {
                // The converter reports failures through the exception message, and errorMessage
                // turns that code into display text.
                equalsText = "";
                suffix = "";
                result = errorMessage(e.getMessage());
                resultString = result;
            }
        }
        // Typical outputs are "= " plus the value for arithmetic, the same with "%" for "of", and
        // atText, the value and "%" for comparisons.
        resultString = equalsText + resultString + suffix;
        return resultString;
    }

    /**
     * Remove an operator from the expression if it is put there
     *
     * @param temp a string to remove sign from
     * @return new expression
     */
    public String stripOperatorSuffix(String temp) {
        // The default is a complete expression; a trailing operator token flips this to false.
        resultPending = true;
        // Check if some sort of last operator sign
        String operator = temp.substring(temp.length() - 1);
        if (operator.equals("+") || operator.equals("-") || operator.equals("/") ||
                operator.equals("*") || operator.equals("Z") || operator.equals("z") ||
                operator.equals("m") || operator.equals("y") || operator.equals("t") ||
                operator.equals("Y") || operator.equals("<") || operator.equals(">") ||
                operator.equals("p") || operator.equals("d")) {
            // For example, "12+" is evaluated as "12", and the value is shown without "= " or a
            // suffix.
            temp = temp.substring(0, temp.length() - 1);
            resultPending = false;
        }
        return temp;
    }

    /**
     * Run expression evaluation after the input string
     * event of the calculator had occurred
     *
     * @param e data being inserted
     */
    @Override
    public void afterTextChanged(Editable e) {
        // An empty input clears both outputs directly, without calling evaluate.
        if (input.length() == 0) {
            resultView.setText("");
            infoView.setText("");
        } else {
            resultView.setText(evaluate());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Wraps the base context before attaching it
     *
     * @param newBase application context
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources read later, including ofText, atText and the error strings, come from the
        // wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Paste button listener
     */
    private View.OnClickListener pasteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without pasted the activity finishes; the result extras are built and set in either
            // case.
            if (!pasted)
                finish();
            Intent resultIntent = new Intent();
            // Returns the current result under "expr" with result code 1.
            resultIntent.putExtra("expr", result);
            resultIntent.putExtra("history", "no");
            setResult(1, resultIntent);
            finish();
        }
    };

    /**
     * Button listener logic putting pressed
     * button 'data' to the expression
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CalculatorButton button = (CalculatorButton) v;
            String value = button.getText().toString();

            // Operator keys follow one pattern: if the input already has an operator, it is
            // swapped for the new one, so each expression holds at most one.
            switch (button.getId()) {
                case R.id.calculator_minus:
                    // At the very start, or at the end right after an operator's trailing blank,
                    // the minus key types a sign. For example, "5 + " becomes "5 + -".
                    if (cursorAfterSpace()) {
                        insertText("-");
                        break;
                    }
                    if (hasOperator()) {
                        replaceOperator(value);
                        break;
                    }
                    value = " " + value + " ";
                    insertText(value);
                    break;
                case R.id.calculator_plus:
                    if (hasOperator()) {
                        replaceOperator(value);
                        break;
                    }
                    value = " " + value + " ";
                    insertText(value);
                    break;
                // The "of" key uses the localized ofText instead of its button label.
                case R.id.calculator_ot:
                    if (hasOperator()) {
                        replaceOperator(ofText);
                        break;
                    }
                    value = " " + ofText + " ";
                    insertText(value);
                    break;
                case R.id.calculator_mul:
                    if (hasOperator()) {
                        replaceOperator(value);
                        break;
                    }
                    value = " " + value + " ";
                    insertText(value);
                    break;
                case R.id.calculator_div:
                    if (hasOperator()) {
                        replaceOperator(value);
                        break;
                    }
                    value = " " + value + " ";
                    insertText(value);
                    break;
                case R.id.calculator_less:
                    if (hasOperator()) {
                        replaceOperator(value);
                        break;
                    }
                    value = " " + value + " ";
                    insertText(value);
                    break;
                case R.id.calculator_larger:
                    if (hasOperator()) {
                        replaceOperator(value);
                        break;
                    }
                    value = " " + value + " ";
                    insertText(value);
                    break;
                // The percent key's label goes in without padding blanks, directly after the
                // number.
                case R.id.calculator_percent1:
                    insertText(value);
                    break;
                // Digit and dot keys insert their label as typed.
                default:
                    insertText(button.getText().toString());
            }
        }
    };

    /**
     * Makes sign grey
     *
     * @param where end index to put grey color up to, 0 for the whole text
     */
    public void dimSigns(int where) {
        // With where 0, the whole text is scanned from index 0; otherwise only the single
        // character at index where − 1 is checked.
        int length = input.length();
        if (where != 0) length = where;
        if (where == 0) where = 1; // Start from the first character when no position is given

        for (int i = where - 1; i < length; i++) {
            // Find operator characters and change them to grey color
            if (input.getText().charAt(i) == '-' || input.getText().charAt(i) == '%') {
                String temp = "<font color='#aaaaaa'>" + input.getText().charAt(i) + "</font>";
                // One character is swapped for a one-character span, so the indices in the loop
                // stay valid; each replace also fires afterTextChanged.
                input.getText().replace(i, i + 1, fromHtmlText(temp), 0, 1);
            }
        }
        // The caret goes to the end of the scanned range, which is the end of the text when where
        // is 0.
        input.setSelection(length);// Move the caret to the processed length
    }

    /**
     * Parses HTML text, using the flags overload on API 24 and newer
     *
     * @param text a string we want to transformed into HTML
     * @return Spanned text
     */
    @SuppressWarnings("deprecation")
    private static Spanned fromHtmlText(String text) {
        // Flag value 0 is the legacy parsing mode; older platforms use the deprecated
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(text, 0);
        else
            return Html.fromHtml(text);
    }

    /**
     * Check if expression already has operators
     *
     * @return true if so
     */
    private boolean hasOperator() {
        String temp;
        temp = input.getText().toString();
        // Makes the same test as containsOperator but on the whole input, so a sign "-" alone does
        // not count as an operator.
        if (temp.contains("+") || temp.contains("\u2212") ||
                temp.contains("\u00F7") || temp.contains("\u00D7") || temp.contains(">") ||
                temp.contains("<") || temp.contains(ofText)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if the cursor is at the start, or at the end right after a space
     *
     * @return true if so
     */
    private boolean cursorAfterSpace() {
        int index = input.getSelectionStart();
        if (index == 0) {
            return true;
        }
        // A caret in the middle of the text counts only when it is at index 0, never after an
        // inner blank.
        if (index > 0 && input.length() == index) {
            return input.getText().toString().substring(index - 1, index).equals(" ");
        }
        return false;
    }

    /**
     * Map an error code of the expression evaluator to a message
     *
     * @param errCode message from the expression evaluator
     * @return error message or special calculator result
     */
    private String errorMessage(String errCode) {
        String message;
        // Codes "0" to "3" map to fixed texts; any other message falls back to the hand_error_info
        // string.
        switch (errCode) {
            case "0":
                message = getResources().getString(R.string.calculator_expr_error);
                break;

            case "1":
                message = getResources().getString(R.string.calculator_zero);
                break;

            case "2":
                message = "Infinity";
                break;

            case "3":
                message = "-Infinity";
                break;

            default:
                message = getResources().getString(R.string.hand_error_info);
        }
        return message;
    }

    /**
     * Check if an operator is directly followed by a percent sign
     *
     * @param expression we are going to check
     * @return true if so
     */
    private boolean isPercentExpression(String expression) {
        // The text is checked after blanks are removed, so "5 × %" matches "×%". This also catches
        // forms that bypass insertText, such as an expression passed in as the intent's "data"
        // extra.
        return expression.contains(">%") ||
                expression.contains("-%") ||
                expression.contains("+%") ||
                expression.contains("\u00D7%") ||
                expression.contains("<%") ||
                expression.contains(ofText + "%") ||
                expression.contains("-.%") ||
                expression.contains("\u2212%") ||
                expression.contains("\u00F7%");
    }
}
