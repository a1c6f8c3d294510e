/*
 * Runs a keypad-driven time calculator whose expressions mix numbers, operators, percent and the
 * time units d, h, m and s. Each key press goes through insertToken or insertText, which check the
 * text before the cursor against CalculatorTextHelper and reject or adjust tokens that may not go
 * there; then updateLivePreview evaluates the unfinished expression into exprView. On "=",
 * calculateResult writes the result into the other of two stacked input fields and swaps which one
 * is visible. The field contents, the preview and showingResult go to SharedPreferences on pause.
 * On start they are restored, together with the settings that TimeSettings writes to the same
 * file.
 */
package buba.electric.mobileelectrician.time;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.calculator.CalculatorButton;
import buba.electric.mobileelectrician.calculator.CalculatorInput;
import buba.electric.mobileelectrician.general.ThemeUtil;
import buba.electric.mobileelectrician.locale.LocaleHelper;

@SuppressLint("ClickableViewAccessibility")
public class TimeCalculator extends AppCompatActivity implements TextWatcher {

    // state
    private boolean showingResult = false;
    /**
     * Spinner position read from the "time_logic" preference; it is passed unchanged to
     * CalculatorTextHelper.prepareExpression.
     */
    private int timeLogic = 0;

    /**
     * Set by edits and evaluations; afterTextChanged uses it to decide whether to re-set and
     * re-highlight the text, then clears it.
     */
    private boolean userEdited = false;
    private boolean timeMinus;
    private boolean vibroEnabled = false;
    private Vibrator vibrator;

    private CalculatorInput primaryInput;
    private CalculatorInput secondaryInput;
    /**
     * Always points at primaryInput or secondaryInput, whichever is visible; every edit and read
     * goes through this reference.
     */
    private CalculatorInput activeInput;
    /**
     * Shows either the live preview of the unfinished expression, the evaluated expression after
     * "=", or an error message.
     */
    private CalculatorInput exprView;
    private SharedPreferences prefs;

    /**
     * Swaps the visible field, so a result appears in a freshly shown field instead of overwriting
     * the expression in place. It writes s with ASCII '-' turned into U+2212, puts the cursor at
     * the end and focuses the field. Writing the text fires afterTextChanged, which reformats it
     * when showingResult is set.
     */
    private void switchInput(String s, boolean anim) {
        if (activeInput.equals(primaryInput)) {
            if (anim) primaryInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_hide));
            primaryInput.setVisibility(View.GONE);

            if (anim) secondaryInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_bottom_top));
            secondaryInput.setVisibility(View.VISIBLE);
            activeInput = secondaryInput;
        } else {
            if (anim) secondaryInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_hide));
            secondaryInput.setVisibility(View.GONE);

            if (anim) primaryInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_bottom_top));
            primaryInput.setVisibility(View.VISIBLE);
            activeInput = primaryInput;
        }
        activeInput.setText(s.replace("-", "\u2212"));
        activeInput.setSelection(activeInput.length());
        activeInput.requestFocus();
    }

    /**
     * Applies placement rules based on the character just before the cursor, c. Any rejection
     * returns without changing text, so the key press is silently ignored. Text is inserted at the
     * cursor and replaces a selected range.
     */
    private void insertToken(String value) {
        String s = activeInput.getText().toString();
        int start = activeInput.getSelectionStart();
        int end = activeInput.getSelectionEnd();

        // Operators follow their own rules in insertText, which also merges consecutive operators.
        if (CalculatorTextHelper.isOperator(value)) {
            insertText(value);
        } else if ((Character.isDigit(value.charAt(0)) || value.equals("."))
                && CalculatorTextHelper.exceedsDigitLimit(s, value)) {
            // Do nothing - digit limit exceeded
        } else {
            // At the very start only digits, the separator and other non-unit tokens are allowed.
            if (start == 0) {
                // a time unit or percent cannot start the expression
                if (CalculatorTextHelper.isTimeUnit(value) || value.equals("%"))
                    return;
            } else {
                String c = activeInput.getText().toString().substring(start - 1, start);
                // A unit is refused once the expression has an operator and either its last
                // operator is multiplicative or no unit has been typed yet. For example, "5×3"
                // followed by "h" is rejected.
                if (CalculatorTextHelper.isTimeUnit(value)) {
                    if ((CalculatorTextHelper.containsOperator(s) && (CalculatorTextHelper.lastOperatorIsMulDiv(s) || (!CalculatorTextHelper.containsTimeUnit(s))))) {
                        return;
                    }
                }

                // A digit typed straight after a unit starts a new component separated by a space:
                // "2h" followed by "3" becomes "2h 3". This path does not set userEdited.
                if (((Character.isDigit(value.charAt(0)) || value.equals(".")) && CalculatorTextHelper.isTimeUnit(c))) {
                    String expr = " " + value;
                    activeInput.getText().replace(start, end, expr, 0, expr.length());
                    exprView.setText("");
                    showingResult = false;
                    return;
                }

                // Units and "%" must follow a digit or the separator, and "%" may not follow a
                // space-separated component.
                if ((CalculatorTextHelper.isTimeUnit(value) && !Character.isDigit(c.charAt(0)) && !c.equals("."))
                        || (value.equals("%") && !Character.isDigit(c.charAt(0)) && !c.equals("."))
                        || (value.equals("%") && CalculatorTextHelper.lastSeparatorIsSpace(s))
                        || (c.equals("%") && !CalculatorTextHelper.isOperator(s))) {
                    return;
                }
            }
            // Marks the change as user-made so afterTextChanged reformats the text if it now ends
            // in a non-zero number. Clearing exprView and showingResult means the next "="
            // evaluates again.
            userEdited = true;
            activeInput.getText().replace(start, end, value, 0, value.length());
            exprView.setText("");
            showingResult = false;
        }
    }

    private void setExprView(String s) {
        exprView.setText(s);
    }

    /**
     * Maps each key to an action. Digits, operators, separator and "%" have no case of their own
     * and insert the button's label text.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.time_day:
                    insertToken("d");
                    break;
                case R.id.time_h:
                    insertToken("h");
                    break;
                case R.id.time_m:
                    insertToken("m");
                    break;
                case R.id.time_s:
                    insertToken("s");
                    break;
                case R.id.time_ac:
                    clearAll();
                    break;
                case R.id.time_convert:
                    Intent myIntent = new Intent(TimeCalculator.this, TimeSettings.class);
                    TimeCalculator.this.startActivity(myIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    // Opening settings and "=" return early so the live preview below is not
                    // recomputed over their result.
                    return;
                case R.id.time_equal:
                    calculateResult();
                    return;
                case R.id.time_clear:
                    deleteLast();
                    break;
                default:
                    CalculatorButton b = (CalculatorButton) v;
                    insertToken(b.getText().toString());
                    break;
            }
            // Preview failures are swallowed so a half-typed expression never breaks key handling.
            // errorMessage is not used here.
            try {
                updateLivePreview(); // live preview of the unfinished expression
            } catch (Exception e) {
                // no actions
            }
        }
    };

    /**
     * Gives optional haptic feedback on finger down. VibrationEffect is used from API 26 and the
     * older millisecond call before that.
     */
    private View.OnTouchListener buttonTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (vibroEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        // Vibrate for 50 milliseconds
                        vibrator.vibrate(50);
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the button still receives its click.
            return false;
        }
    };

    /**
     * Runs on every onStart. Setting a listener again replaces the previous one, so repeated calls
     * do not stack handlers.
     */
    private void bindButtons() {
        CalculatorButton button;

        button = (CalculatorButton) findViewById(R.id.time_m);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_s);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_h);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_day);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_plus);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_minus);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_mult);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_div);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_1);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_2);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_3);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_4);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_5);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_6);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_7);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_8);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_9);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_0);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_separator);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_equal);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_clear);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_ac);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        button = (CalculatorButton) findViewById(R.id.time_percent);
        button.setOnClickListener(buttonClickListener);
        button.setOnTouchListener(buttonTouchListener);

        ImageButton im = (ImageButton) findViewById(R.id.time_convert);
        im.setOnClickListener(buttonClickListener);
        im.setOnTouchListener(buttonTouchListener);
    }

    /**
     * Makes all three fields display-only: not focusable, TYPE_NULL input so no soft keyboard
     * opens, no long-press menu and no cursor. Text therefore changes only through the keypad
     * handlers.
     */
    private void configureInputs() {
        final Resources res = getResources();
        final int minTextSizeInput = res.getInteger(R.integer.input_expression_text_min_size);

        if (primaryInput != null) {
            primaryInput.setFocusable(false);
            primaryInput.setFocusableInTouchMode(false);
            primaryInput.setInputType(EditorInfo.TYPE_NULL);
            primaryInput.setClickable(false);
            primaryInput.setSingleLine(true);
            primaryInput.setLongClickable(false);
            primaryInput.setCursorVisible(false);
            primaryInput.setMinTextSize(minTextSizeInput);
        }

        if (secondaryInput != null) {
            secondaryInput.setFocusable(false);
            secondaryInput.setFocusableInTouchMode(false);
            secondaryInput.setInputType(EditorInfo.TYPE_NULL);
            secondaryInput.setClickable(false);
            secondaryInput.setSingleLine(true);
            secondaryInput.setLongClickable(false);
            secondaryInput.setCursorVisible(false);
            secondaryInput.setMinTextSize(minTextSizeInput);
        }

        if (exprView != null) {
            exprView.setFocusable(false);
            exprView.setFocusableInTouchMode(false);
            exprView.setInputType(EditorInfo.TYPE_NULL);
            exprView.setClickable(false);
            exprView.setLongClickable(false);
            exprView.setCursorVisible(false);
        }
    }

    /**
     * Does nothing while a result is already shown, on empty input, or when
     * CalculatorTextHelper.canAppendTimeUnit accepts the text.
     */
    private void calculateResult() {
        if (!showingResult) {
            if (activeInput.getText().toString().length() != 0
                    && !CalculatorTextHelper.canAppendTimeUnit(activeInput.getText().toString())) {
                String str = activeInput.getText().toString().trim();
                String s = "";
                try {
                    s = TimeCalculator2.evaluate(CalculatorTextHelper.prepareExpression(str, timeLogic),
                            CalculatorTextHelper.containsTimeUnit(str), timeMinus);
                } catch (RuntimeException ex) {
                    setExprView(errorMessage(ex.getMessage()));
                    return;
                } catch (Exception ex) {
                    setExprView(errorMessage("error"));
                    return;
                }
                userEdited = true;
                // Removes the sign that follows a unit in the formatted result, e.g. "1d -5h"
                // becomes "1d 5h".
                s = s.replace("d -", "d ");
                s = s.replace("h -", "h ");
                s = s.replace("m -", "m ");
                // The result goes into the other field. exprView then shows the evaluated
                // expression without a dangling trailing operator, e.g. "2h+" is shown as "2h".
                switchInput(s, true);
                exprView.setText(CalculatorTextHelper.removeTrailingOperator(str));
                updatePreviewDisplay();
                // Set last, because the text written by switchInput would otherwise be treated as
                // an edit.
                showingResult = true;
            }
        }
    }

    /**
     * Does the same evaluation as calculateResult but writes the result only into exprView. It
     * keeps the active field and showingResult unchanged, so typing can continue.
     */
    private void updateLivePreview() {
        if (activeInput.getText().toString().length() != 0
                && !CalculatorTextHelper.canAppendTimeUnit(activeInput.getText().toString())) {
            String str = activeInput.getText().toString().trim();
            String s = "";
            try {
                s = TimeCalculator2.evaluate(CalculatorTextHelper.prepareExpression(str, timeLogic),
                        CalculatorTextHelper.containsTimeUnit(str), timeMinus);
            } catch (RuntimeException ex) {
                setExprView(errorMessage(ex.getMessage()));
                return;
            } catch (Exception ex) {
                setExprView(errorMessage("error"));
                return;
            }
            userEdited = true;
            s = s.replace("d -", "d ");
            s = s.replace("h -", "h ");
            s = s.replace("m -", "m ");
            exprView.setText(s); //preview
            updatePreviewDisplay();
        }
    }

    /**
     * Deletes backwards from the cursor, with two cases that remove two characters at once. If the
     * character two places back is a space, both the space and the character after it are removed:
     * "2h 3" becomes "2h". The two characters "ms" are also removed together. Those two-character
     * paths return before exprView is cleared, but the click handler then recomputes the preview.
     */
    private void deleteLast() {
        int start = activeInput.getSelectionStart();
        if (start != 0) {
            userEdited = true;
            showingResult = false;

            // check if previous is a space or the unit 'ms'
            if (start > 1) {
                String lastChar = activeInput.getText().toString().substring(start - 2, start - 1);
                if (lastChar.equals(" ")) {
                    activeInput.getText().delete(start - 2, start);
                    return;
                } else {
                    String char2 = activeInput.getText().toString().substring(start - 1, start);
                    if (lastChar.equals("m") && char2.equals("s")) {
                        activeInput.getText().delete(start - 2, start);
                        return;
                    }
                }
            }

            activeInput.getText().delete(start - 1, start);
            exprView.setText("");
        }
    }

    /**
     * Empties the visible field and the preview. The hidden field and showingResult are not
     * touched.
     */
    private void clearAll() {
        activeInput.setText("");
        exprView.setText("");
    }

    /**
     * Inserts text at the current cursor position in the input area.
     * Replaces any selected text.
     *
     * @param text The operator to insert
     */
    public void insertText(String text) {
        String expr = activeInput.getText().toString();
        int start = activeInput.getSelectionStart();
        int end = activeInput.getSelectionEnd();

        // Handle empty expression or start of expression
        if (start == 0 && activeInput.length() == 0) {
            // Can't start with operator
            if (CalculatorTextHelper.isOperator(text)) {
                return;
            }
        } else {
            String previous = activeInput.getText().toString().substring(start - 1, start);
            // Once the expression contains a unit and its last operator is additive, a new
            // operator may follow only "%", a unit or another operator. For example, "2h+30"
            // followed by "−" is refused until a unit is typed.
            if (CalculatorTextHelper.containsTimeUnit(expr)) {
                if (CalculatorTextHelper.lastOperatorIsAdditive(expr)) {
                    if (!(previous.equals("%")) && !(CalculatorTextHelper.isTimeUnit(previous)) && !CalculatorTextHelper.isOperator(previous)) {
                        return;
                    }
                }
            }
            // Don't allow consecutive operators - auto-replace
            if (CalculatorTextHelper.isOperator(previous)) {
                activeInput.getText().delete(start - 1, start);
                start--;
                end--;
            }
        }

        activeInput.getText().replace(start, end, text, 0, text.length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Only non-empty text is re-set, and only when a user edit ends in a non-zero number or a
     * result is showing. The listener is removed around setText because the nested change would
     * otherwise re-enter this method. The cursor then goes to the end and userEdited is cleared,
     * so the next keystroke decides again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // re-set the text without listening to it, so that it gets formatted again
        if (!(activeInput.getText().toString().length() == 0)) {
            if ((userEdited && CalculatorTextHelper.endsWithNonZeroNumber(activeInput.getText().toString())) || showingResult) {
                activeInput.removeTextChangedListener(this);
                try {
                    String tmp = activeInput.getText().toString();
                    activeInput.setText(tmp);
                    updateInputDisplay();
                } catch (RuntimeException ex) {
                    setExprView(errorMessage(ex.getMessage()));
                }
                activeInput.setSelection(activeInput.length());
                activeInput.addTextChangedListener(this);
                userEdited = false;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context before the activity uses it, so resources resolve through
        // LocaleHelper's locale.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Turns an exception message code into display text. A null message becomes "-1", which, like
     * any unlisted code, falls to the generic error string. The only code without a resource
     * string, "5", shows a bare infinity sign.
     */
    public String errorMessage(String res) {
        String expr;
        if (res == null) {
            res = "-1";
        }
        switch (res) {
            case "1":
                expr = getResources().getString(R.string.calculator_zero);
                break;
            case "0":
                expr = getResources().getString(R.string.calculator_expr_error);
                break;
            case "negative":
                expr = getResources().getString(R.string.error_time_negative);
                break;
            case "90":
                expr = getResources().getString(R.string.error_nan);
                break;
            case "100":
                expr = getResources().getString(R.string.error_infinity);
                break;
            case "101":
                expr = getResources().getString(R.string.error_minus_infinity);
                break;
            case "5":
                expr = "\u221e";
                break;
            default:
                expr = getResources().getString(R.string.error);
        }
        return expr;
    }

    /**
     * Despite its name, a true value hides the action bar. It does nothing when no action bar is
     * set.
     */
    protected void setActionBarShown(boolean hidden) {
        if (getSupportActionBar() != null) {
            if (hidden) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();
            }
        }
    }

    /**
     * Shows a dialog with an HTML message that can open the store listing through a market URI. If
     * no app handles that URI, the exception is ignored and the dialog just closes.
     */
    public void goo_google(View view)  {
        AlertDialog.Builder clear_ond = new AlertDialog.Builder(this);
        clear_ond.setIcon(R.drawable.ic_calculator);
        clear_ond.setTitle(getResources().getString(R.string.mc_calculator));
        clear_ond.setMessage(Html.fromHtml(getString(R.string.html_calculator)));
        clear_ond.setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dia, int id) {
                final Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=com.example.app"));
                try {
                    startActivity(intent);
                } catch (Exception ignored) {
                }
                dia.cancel();
                dia.dismiss();
            }
        });

        clear_ond.setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dia, int id) {
                dia.cancel();
                dia.dismiss();
            }
        });
        AlertDialog ad = clear_ond.create();
        ad.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Highlights time units in the main input display.
     */
    void updateInputDisplay() {
        // Called after the input text is re-set, since setText replaces any styling the field had.
        CalculatorTextHelper.highlightTimeUnits(activeInput);
    }

    /**
     * Highlights time units in the preview display.
     */
    void updatePreviewDisplay() {
        CalculatorTextHelper.highlightTimeUnits(exprView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it takes effect when views are inflated.
        ThemeUtil.applyDarkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_calculator);

        // Uses the same preferences file that TimeSettings writes, so settings and saved
        // calculator state sit side by side.
        prefs = getSharedPreferences(getString(R.string.time_calc_save), MODE_PRIVATE);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.menu_time_calculator));
        }

        exprView = (CalculatorInput) findViewById(R.id.time_view);
        primaryInput = (CalculatorInput) findViewById(R.id.time_input);
        // Both fields share this activity as their watcher, since either may become activeInput.
        primaryInput.addTextChangedListener(this);
        secondaryInput = (CalculatorInput) findViewById(R.id.time_input1);
        secondaryInput.addTextChangedListener(this);
        activeInput = primaryInput;

        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("input", activeInput.getText().toString());
        ed.putString("expr_view", exprView.getText().toString());
        ed.putBoolean("result", showingResult);
        ed.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        setActionBarShown(prefs.getBoolean("hide_bar", false));
        bindButtons();
        configureInputs();
        timeLogic = prefs.getInt("time_logic", 0);
        showingResult = prefs.getBoolean("result", false);
        timeMinus = prefs.getBoolean("time_minus", false);
        vibroEnabled = prefs.getBoolean("ch_vibro",false);
        try {

            // Restores the saved text into the currently hidden field and shows it, without
            // animation, so the visible field alternates across restarts.
            switchInput(prefs.getString("input", ""), false);
            updateInputDisplay();

            String s = prefs.getString("expr_view", "");
            exprView.setText(s);
            updatePreviewDisplay();

        } catch (RuntimeException ex) {
            setExprView(errorMessage(ex.getMessage()));
        }
    }
}
