/*
 * Static helpers for the calculator's expression text: they colour operators and parentheses in
 * the input field, check whether a typed symbol fits the number at the cursor, format numeric
 * results, and rewrite the displayed expression into a coded form. normalizeExpression drives that
 * rewrite in a fixed order: it inserts implicit multiplication signs, prefixes a leading minus,
 * drops one trailing operator, rejects invalid or unbalanced input by throwing, then maps display
 * symbols, function names and constants to ASCII operators, marker letters and digits. Nothing is
 * kept between calls; each method works only on its arguments.
 */
package buba.electric.mobileelectrician.calculator;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Holds no fields; every member is static, so calls need no setup or ordering.
 */
public class ExpressionHelper {

     /**
      * With from == 0 the whole text is scanned and the cursor goes to the end; with any other
      * from, only the single character just before from is recoloured and the cursor is placed at
      * from.
      */
     static void applyHighlight(CalculatorInput input, int from) {
        int to = input.length();
        if (from != 0) to = from;
        int i = from;
        // For from == 0 this leaves i at 0; otherwise i becomes from - 1, so the loop covers
        // exactly one character.
        if (from == 0) i = 1; i--;

        for (; i < to; i++)
            if (input.getText().charAt(i) == '(' || input.getText().charAt(i) == ')' || isBinaryOperator(String.valueOf(input.getText().charAt(i)))) {
                // The replacement takes only source range 0..1 of the spanned text, so the text
                // length never changes and later indices in the loop stay valid.
                input.getText().replace(i, i + 1, toSpanned(wrapWithColor(String.valueOf(input.getText().charAt(i)))), 0, 1);
            }
        input.setSelection(to);

    }

    /**
     * On API level 24 (N) and above the mode-taking fromHtml is used; older devices fall back to
     * the single-argument form.
     */
    private static Spanned toSpanned(final String strHtml) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(strHtml, Html.FROM_HTML_MODE_LEGACY);
        }
        //noinspection deprecation
        return Html.fromHtml(strHtml);
    }

     /**
      * Tests one character against a fixed set of letters plus '³'; 'e' is not in the set.
      */
     static boolean isFunctionLetter(char character) {
        return character == 'n' || character == '³' || character == 's' || character == 'c' ||
                character == 'o' || character == 'a' || character == 'r' || character == 't' || character == 'g' || character == 'l' || character == 'd' ||
                character == 'u' || character == 'i' || character == 'x' || character == 'p';
    }

     /**
      * Returns true when the digit-and-dot run around the cursor, with symbol placed at the
      * cursor, is not "." and does not parse as a double. For example "1.5|" with "." gives "1.5."
      * and true, while "12|" with "." gives "12." and false.
      */
     static boolean canInsertSymbol(CalculatorInput view, String symbol) {
        int a = view.getSelectionStart();
        // Each replacement swaps one character for one, so the selection index still points at the
        // same character.
        String input = view.getText().toString().replace("×", "*").replace("÷", "/").replace("−", "-");
        int i = a - 1;


        while (i > -1 && (Character.isDigit(input.charAt(i)) || input.charAt(i) == '.')) {
            i--;
        }

        // The left scan stops at -1 at the lowest, so i + 1 is never negative; the run ends at the
        // cursor.
        String left = input.substring(i >= -1 ? i + 1 : 0, a);
        int l = a;

        String right;
        if (input.length() > a) {
            int j = a;

            while (j < input.length() && (Character.isDigit(input.charAt(j)) || input.charAt(j) == '.')) {
                ++j;
            }

            right = input.substring(l, j);
        } else {
            right = "";
        }

        String inp = left + symbol + right;
        return !inp.equals(".") && !isValidDouble(inp);
    }

    /**
     * Double.parseDouble also accepts exponents, surrounding whitespace, "NaN", "Infinity" and a
     * trailing d or f, so such strings count as valid too.
     */
    private static boolean isValidDouble(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * True if lastToken is one of the listed letters or symbols, or if exp has 'e' at pos - 1
     * followed by 'x' at pos, as at the start of "exp".
     */
    static boolean isFunctionToken(String lastToken, String exp, int pos) {
        boolean s = false;

        // The pair check runs only when pos is before the last index, and it reads pos - 1, so pos
        // must be at least 1 in that case.
        s = exp.length() - 1 > pos ?
                new StringBuilder().append(exp).charAt(pos - 1) == 'e' && new StringBuilder().append(exp).charAt(pos) == 'x'
                : false;

        return s
                || lastToken.equals("A") ||
                lastToken.equals("N") ||
                lastToken.equals("n") ||
                lastToken.equals("³") ||
                lastToken.equals("s") ||
                lastToken.equals("c") ||
                lastToken.equals("o") ||
                lastToken.equals("a") ||
                lastToken.equals("r") ||
                lastToken.equals("t") ||
                lastToken.equals("g") ||
                lastToken.equals("l") ||
                lastToken.equals("d") ||
                lastToken.equals("u") ||
                lastToken.equals("i") ||
                lastToken.equals("x") ||
                lastToken.equals("p") ||
                lastToken.equals("√") ||
                lastToken.equals("³");
    }

     /**
      * Magnitudes above 1e12 or below 1e-6 (but not zero) use scientific notation with seven
      * decimals, e.g. 2e13 gives "2.0000000E+13"; exactly 1e12 is not above the bound and stays
      * decimal.
      */
     public static String formatNumber(double inp, int accuracy) {
        if (inp > 1e+12)
            return String.format(Locale.US, "%.7E", inp);
        if (inp < 1e-6 && inp > 0)
            return String.format(Locale.US, "%.7E", inp);

        if (inp < -1e+12)
            return String.format(Locale.US, "%.7E", inp);
        if (inp > -1e-6 && inp < 0)
            return String.format(Locale.US, "%.7E", inp);
        // Zero, NaN and every value between the bounds fall through to formatDecimal.
        return formatDecimal(inp, accuracy);
    }

     /**
      * The two RuntimeException messages tell the caller why input was rejected: "0" for a
      * forbidden sequence and "1" for unbalanced parentheses.
      */
     static String normalizeExpression(String exp) {
        exp = insertImplicitMultiplication(exp);

        if (exp.length() != 0)
            if (exp.charAt(0) == '−') {
                // "−5" becomes "1*−5", which the later rewrites turn into "1mult5".
                exp = "1" + "*" + exp;

        }

        // Only one trailing operator is removed, so "5×−" becomes "5×" and is then rejected as
        // ending in an operator.
        if (exp.length() > 1) exp = stripTrailingOperator(exp);
        if (hasInvalidSequence(exp)) throw new RuntimeException("0");
        if (!hasBalancedParentheses(exp)) throw new RuntimeException("1");
        // Order matters: "³√" must be rewritten before "√", and "arcsin" before "sin", or the
        // shorter match would break the longer token. "+-" appears twice because "--", "-+" and
        // others can create new pairs, e.g. "5−−3" becomes "5+3". Functions become two-letter
        // codes with a leading 0, and "!" gains a trailing 0.
        String result = exp.replace("×", "*")
                 .replace("÷", "/")
                 .replace("−", "-")
                 .replace(",", ".")
                 .replace("+-", "-")
                 .replace("²", "^2")
                 .replace("³√", "0Z")
                 .replace("√", "0Y")
                 .replace("^-", "p")
                 .replace("/-", "div")
                 .replace("(-", "(1*-")
                 .replace("*-", "mult")
                 .replace("--", "+")
                 .replace("++", "+")
                 .replace("-+", "-")
                 .replace("+-", "-")
                 .replace("E-", "M")
                 .replace("E+", "N")
                 .replace("!", "!0")
                 .replace("arcsin", "0rn")
                 .replace("arccos", "0rs")
                 .replace("arctan", "0rt")
                 .replace("sin", "0in")
                 .replace("cos", "0os")
                 .replace("tan", "0tn")
                 .replace("log", "0lg")
                 .replace("ln", "0ln")
                 .replace("exp", "0xp")
                 .replace("round", "0nd");
        // Runs after the name rewrites, which have already replaced "exp" with "0xp", so only the
        // constant e is left to expand, here to Euler's number.
        if (result.contains("e")) result = result.replace("e", "2.7182818284590452354");
        return result.contains("π") ? result.replace("π", "3.1415926535897932385") : result;

    }

    /**
     * Mode 0..12 sets the maximum number of decimal places, using optional digits, so 2.0 with
     * mode 2 prints "2"; DecimalFormat rounds half-even, so 2.5 with mode 0 prints "2".
     */
    public static String formatDecimal(double number , int mode)
    {
         DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
         // Any mode outside 0..12 keeps this two-decimal pattern.
         format.applyPattern("###.##");

         switch (mode) {
             case 0:
                 format.applyPattern("##");
                 break;
             case 1:
                 format.applyPattern("##.#");
                 break;
             case 2:
                 format.applyPattern("##.##");
                 break;
             case 3:
                 format.applyPattern("##.###");
                 break;
             case 4:
                 format.applyPattern("##.####");
                 break;
             case 5:
                 format.applyPattern("##.#####");
                 break;
             case 6:
                 format.applyPattern("##.######");
                 break;
             case 7:
                 format.applyPattern("##.#######");
                 break;
             case 8:
                 format.applyPattern("##.########");
                 break;
             case 9:
                 format.applyPattern("##.#########");
                 break;
             case 10:
                 format.applyPattern("##.##########");
                 break;
             case 11:
                 format.applyPattern("##.###########");
                 break;
             case 12:
                 format.applyPattern("##.############");
                 break;
         }

         // Any comma in the output is turned into a dot, so the decimal point is always a dot.
         return String.valueOf(format.format(number).replace(",","."));
    }
    /**
     * Characters that need a multiplication sign when they directly follow a digit or dot;
     * insertImplicitMultiplication uses this set.
     */
    private static boolean isSpecialChar(char c) {
        return

                c == '√' ||
                c == '³' ||
                c == 'e' ||
                c == 'π' ||
                c == 'c' ||
                c == 'a' ||
                c == 's' ||
                c == 't' ||
                c == 'l' ||
                c == 'r' ||
                c == '(' ||
                c == 'A';

    }

    /**
     * Only the display forms +, −, ÷ and × count; '^' and ASCII '-' do not.
     */
    static boolean isBinaryOperator(String token) {
        return token.equals("+") || token.equals("−") || token.equals("÷") || token.equals("×");
    }


    /**
     * Writes × between an operand end (")", "²", "%", "!", "π", "e", "ANS") and a following
     * opening token such as "(", a root, a constant, a function name or ANS. Each block runs only
     * if its marker occurs. The character loop then handles digits next to constants or operand
     * ends.
     */
    static String insertImplicitMultiplication(String exp) {
        if (exp.contains(")"))
            exp = exp
                    .replace(")(", ")×(")
                    .replace(")√", ")×√")
                    .replace(")³√", ")×³√")
                    .replace(")e", ")×e")
                    .replace(")π", ")×π")
                    .replace(")cos", ")×cos")
                    .replace(")arccos", ")×arccos")
                    .replace(")sin", ")×sin")
                    .replace(")arcsin", ")×arcsin")
                    .replace(")tan", ")×tan")
                    .replace(")arctan", ")×arctan")
                    .replace(")log", ")×log")
                    .replace(")ln", ")×ln")
                    .replace(")exp", ")×exp")
                    .replace(")round", ")×round")
                    .replace(")ANS", ")×ANS");

        if (exp.contains("²"))
            exp = exp
                    .replace("²(", "²×(")
                    .replace("²√", "²×√")
                    .replace("²³√", "²×³√")
                    .replace("²e", "²×e")
                    .replace("²π", "²×π")
                    .replace("²cos", "²×cos")
                    .replace("²arccos", "²×arccos")
                    .replace("²sin", "²×sin")
                    .replace("²arcsin", "²×arcsin")
                    .replace("²tan", "²×tan")
                    .replace("²arctan", "²×arctan")
                    .replace("²log", "²×log")
                    .replace("²ln", "²×ln")
                    .replace("²exp", "²×exp")
                    .replace("²round", "²×round")
                    .replace("²ANS", "²×ANS");

        if (exp.contains("%"))
            exp = exp
                    .replace("%(", "%×(")
                    .replace("%√", "%×√")
                    .replace("%³√", "%×³√")
                    .replace("%e", "%×e")
                    .replace("%π", "%×π")
                    .replace("%cos", "%×cos")
                    .replace("%arccos", "%×arccos")
                    .replace("%sin", "%×sin")
                    .replace("%arcsin", "%×arcsin")
                    .replace("%tan", "%×tan")
                    .replace("%arctan", "%×arctan")
                    .replace("%log", "%×log")
                    .replace("%ln", "%×ln")
                    .replace("%exp", "%×exp")
                    .replace("%round", "%×round")
                    .replace("%ANS", "%×ANS");

        if (exp.contains("!"))
            exp = exp
                    .replace("!(", "!×(")
                    .replace("!√", "!×√")
                    .replace("!³√", "!×³√")
                    .replace("!e", "!×e")
                    .replace("!π", "!×π")
                    .replace("!cos", "!×cos")
                    .replace("!arccos", "!×arccos")
                    .replace("!sin", "!×sin")
                    .replace("!arcsin", "!×arcsin")
                    .replace("!tan", "!×tan")
                    .replace("!arctan", "!×arctan")
                    .replace("!log", "!×log")
                    .replace("!ln", "!×ln")
                    .replace("!exp", "!×exp")
                    .replace("!round", "!×round")
                    .replace("!ANS", "!×ANS");

        if (exp.contains("π"))
            exp = exp
                    .replace("π(", "π×(")
                    .replace("π√", "π×√")
                    .replace("π³√", "π×³√")
                    .replace("πcos", "π×cos")
                    .replace("πarccos", "π×arccos")
                    .replace("πsin", "π×sin")
                    .replace("πarcsin", "π×arcsin")
                    .replace("πtan", "π×tan")
                    .replace("πarctan", "π×arctan")
                    .replace("πlog", "π×log")
                    .replace("πln", "π×ln")
                    .replace("πexp", "π×exp")
                    .replace("πround", "π×round")
                    .replace("πANS", "π×ANS");


        if (exp.contains("e"))
            exp = exp
                    .replace("e(", "e×(")
                    .replace("e√", "e×√")
                    .replace("e³√", "e×³√")
                    .replace("ecos", "e×cos")
                    .replace("earccos", "e×arccos")
                    .replace("esin", "e×sin")
                    .replace("earcsin", "e×arcsin")
                    .replace("etan", "e×tan")
                    .replace("earctan", "e×arctan")
                    .replace("elog", "e×log")
                    .replace("eln", "e×ln")
                    .replace("eexp", "e×exp")
                    .replace("eround", "e×round")
                    .replace("eANS", "e×ANS");

        // "SA" covers "ANSANS", which none of the "ANS…" pairs above match.
        if (exp.contains("ANS"))
            exp = exp
                    .replace("ANS(", "ANS×(")
                    .replace("ANS√", "ANS×√")
                    .replace("ANS³√", "ANS×³√")
                    .replace("ANSπ", "ANS×π")
                    .replace("ANSe", "ANS×e")
                    .replace("ANScos", "ANS×cos")
                    .replace("ANSarccos", "ANS×arccos")
                    .replace("ANSsin", "ANS×sin")
                    .replace("ANSarcsin", "ANS×arcsin")
                    .replace("ANStan", "ANS×tan")
                    .replace("ANSarctan", "ANS×arctan")
                    .replace("ANSlog", "ANS×log")
                    .replace("ANSln", "ANS×ln")
                    .replace("ANSexp", "ANS×exp")
                    .replace("ANSround", "ANS×round")
                    .replace("SA", "S×A");


        StringBuilder ch = new StringBuilder();
        ch.append(exp);

        // An insertion at i puts × at position i, so the other checks in the same pass and the
        // next pass both see ×; at most one sign is added before each original character.
        for (int i = 0; i < ch.length(); i++) {
            if (i > 0) {
                // Adjacent constants are separated, e.g. "πe" becomes "π×e".
                if ((ch.charAt(i) == 'π' || ch.charAt(i) == 'e') && (ch.charAt(i - 1) == 'π' || ch.charAt(i - 1) == 'e'))
                    ch.insert(i, '×');

                // An operand end followed by a digit or dot, e.g. "π2" becomes "π×2".
                if (endsOperand(ch.charAt(i - 1)) && (Character.isDigit(ch.charAt(i)) || ch.charAt(i) == '.'))
                    ch.insert(i, '×');

                // A digit or dot followed by a special character, e.g. "2(" becomes "2×(" and
                // "2sin" becomes "2×sin".
                if (isSpecialChar(ch.charAt(i)) && (Character.isDigit(ch.charAt(i - 1)) || ch.charAt(i - 1) == '.'))
                    ch.insert(i, '×');
            }
        }

        return ch.toString();
    }

    /**
     * 'S' is the last letter of ANS, so "ANS5" becomes "ANS×5".
     */
    private static boolean endsOperand(char c) {
        return (c == ')' ||
                c == '²' ||
                c == '!' ||
                c == 'π' ||
                c == 'e' ||
                c == '%' ||
                c== 'S');
    }

     /**
      * input must be non-empty; normalizeExpression calls it only for length above 1.
      */
     static String stripTrailingOperator(String input) {
        String tok = input.substring(input.length() - 1);
        return (tok.equals("+") ||
                tok.equals("−") ||
                tok.equals("÷") ||
                tok.equals("×")) ?

                input.substring(0, input.length() - 1)
                :
                input;
    }

     /**
      * Matches by substring, so arcsin, arccos and arctan also return true.
      */
     static boolean containsTrigFunction(String exp) {
        return exp.contains("cos") || exp.contains("sin") || exp.contains("tan");
    }

    /**
     * An expression may not end with any of these; hasInvalidSequence applies it to the last
     * character.
     */
    private static boolean isOperatorPrefix(String token) {
        return token.equals("+") ||
                token.equals("−") ||
                token.equals("÷") ||
                token.equals("×") ||
                token.equals("(") ||
                token.equals("√") ||
                token.equals("^");
    }

    /**
     * Rejects a lone ".", a leading dot not followed by a digit, a trailing dot not preceded by a
     * digit, and an inner dot with no digit on either side; ".5" and "5." pass.
     */
    private static boolean hasMisplacedDecimal(String exp) {
        if (exp.equals(".")) return true;
        StringBuilder s = new StringBuilder();
        s.append(exp);

        if (s.length() > 1) {
            if (s.charAt(0) == '.' && !Character.isDigit(s.charAt(1))) return true;
            else if (s.charAt(s.length() - 1) == '.' && !Character.isDigit(s.charAt(s.length() - 2))) return true;
        }

        // Only inner positions are checked here, since both neighbours must exist.
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && i < s.length() - 1) {
                if (s.charAt(i) == '.' && !Character.isDigit(s.charAt(i - 1)) && !Character.isDigit(s.charAt(i + 1))) return true;
            }
        }

        return false;
    }

    /**
     * An expression may not start with any of these; hasInvalidSequence applies it to the first
     * character.
     */
    private static boolean isPostfixOperator(String token) {
        return token.equals("÷") ||
                token.equals("×") ||
                token.equals("²") ||
                token.equals("^") ||
                token.equals("%") ||
                token.equals("!");
    }


    /**
     * Fails as soon as closings outnumber openings in any prefix, so ")(" is rejected even though
     * its counts match.
     */
    private static boolean hasBalancedParentheses(String exp) {
        int o = 0, c = 0;
        for (int i = 0; i < exp.length(); i++) {
            if (exp.charAt(i) == '(') o++;
            else if (exp.charAt(i) == ')') c++;

            if (o < c) return false;
        }
        return o == c;
    }

    /**
     * Parentheses get one colour and every other symbol another, as an HTML font tag for
     * toSpanned.
     */
    private static String wrapWithColor(String symbol) {
        return symbol.equals("(") || symbol.equals(")") ? "<font color='" + "#19AEFF" + "'>" + symbol + "</font>" : "<font color='" + "#ff7f2a" + "'>" + symbol + "</font>";
    }

    //Validating expression for wrong or unsupported sequences
    private static boolean hasInvalidSequence(String exp) {
        // Checks display symbols (×, ÷, −) before conversion to ASCII. exp must be non-empty,
        // because the last two checks read its first and last characters.
        return exp.contains("×)") ||
                exp.contains("(×") ||
                exp.contains("÷)") ||
                exp.contains("(÷") ||
                exp.contains("^)") ||
                exp.contains("(^") ||

                exp.contains("×^") ||

                exp.contains("−^") ||
                exp.contains("÷^") ||
                exp.contains("+^") ||
                exp.contains("^×") ||
                exp.contains("^÷") ||
                exp.contains("^+") ||
                exp.contains("(²") ||
                exp.contains("^²") ||
                exp.contains("÷²") ||

                exp.contains(")(") ||
                exp.contains("()") ||
                exp.contains("√)") ||

                exp.contains("×²") ||
                exp.contains("−²") ||
                exp.contains("−²") ||
                exp.contains("√%") ||

                exp.contains("÷×") ||
                exp.contains("×÷") ||
                exp.contains("^^") ||


                exp.contains("×%") ||
                exp.contains("÷%") ||

                exp.contains("×−%") ||
                exp.contains("÷−%") ||
                exp.contains("+%") ||
                exp.contains("−%") ||
                exp.contains("(%") ||
                exp.contains("^%") ||
                exp.contains("−÷") ||
                exp.contains("−×") ||
                exp.contains("+÷") ||
                exp.contains("+×") ||
                exp.contains("%%") ||

                exp.contains("(!") ||
                exp.contains("+!") ||
                exp.contains("−!") ||
                exp.contains("×!") ||
                exp.contains("÷!") ||
                exp.contains("^!") ||
                exp.contains("√!") ||
                exp.contains("−)") ||
                exp.contains("+)") ||
                hasMisplacedDecimal(exp) ||
                isPostfixOperator(String.valueOf(exp.charAt(0))) ||
                isOperatorPrefix(exp.substring(exp.length() - 1));

    }
}
