/*
 * Static text helpers for the time calculator's input line. They test a display expression
 * (digits, +, −, ×, ÷ and the unit letters d, h, m, s) for its last operator, separator, number
 * and units, limit how many digits a number may take, and colour unit letters in the input view.
 * prepareExpression rewrites the display text into the ASCII syntax that TimeCalculator2.evaluate
 * reads. It strips a trailing operator, turns each unit letter into a "j" multiplication by its
 * millisecond factor and turns the space between unit groups into ":". When asked, it also groups
 * everything left of each × or ÷ in parentheses. None of the methods keep state between calls.
 */
package buba.electric.mobileelectrician.time;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import buba.electric.mobileelectrician.calculator.CalculatorInput;

public class CalculatorTextHelper {
    /**
     * Removes trailing operator from a string which represents calculator input (if it does)
     */
    public static String removeTrailingOperator(String operatorCheckWorkingString) {
        String leftString;
        String operatorCheckLeftString = null;
        // Requires a non-empty string, since substring(length − 1) throws on "". Only the four
        // display operators count, and the minus tested is U+2212 rather than the ASCII hyphen, so
        // "5-" comes back unchanged.
        operatorCheckLeftString = operatorCheckWorkingString.substring(operatorCheckWorkingString.length() - 1);

        if (operatorCheckLeftString.equals("+") || operatorCheckLeftString.equals("\u2212") || operatorCheckLeftString.equals("÷") || operatorCheckLeftString.equals("×")) {

            // Exactly one character is dropped, so "5+×" gives "5+".
            leftString = operatorCheckWorkingString.substring(0, operatorCheckWorkingString.length() - 1);

        }
        else {
            leftString = operatorCheckWorkingString;
        }
        return leftString;
    }


    /**
     *
     * @param expressionString String to be adapted for our expression evaluation engine; a trailing
     *                         operator is removed if the string is longer than one character
     * @param endsWithOperator 0 to wrap the operands before × and ÷ in parentheses
     * @return Returns the string adapted for our expression evaluation engine
     */
    public static String prepareExpression(String expressionString, int endsWithOperator) {
        String expressionStringCalc;
        // Strings of length 0 or 1 skip removeTrailingOperator, which keeps "" away from its
        // substring call and leaves a lone "+" as it is.
        if (expressionString.length() > 1) {
            expressionStringCalc = removeTrailingOperator(expressionString);
        } else {
            expressionStringCalc = expressionString;
        }
        // With endsWithOperator 0, each × and ÷ gets a ")" before it, and addLeadingParentheses
        // later prepends one "(" per ")". Everything to the left of each × or ÷ is then grouped
        // and the chain runs left to right: "1+2×3" becomes "(1+2)*3", giving 9 rather than 7.
        if (endsWithOperator == 0) {
            expressionStringCalc = expressionStringCalc.replace("×", ")×");
            expressionStringCalc = expressionStringCalc.replace("÷", ")÷");
        }

        // Decimal commas become points, and the display operators become the ASCII operators found
        // in TimeCalculator2's precedence table.
        expressionStringCalc = expressionStringCalc.replace(",", ".");
        expressionStringCalc = expressionStringCalc.replace("×", "*");
        expressionStringCalc = expressionStringCalc.replace("÷", "/");
        expressionStringCalc = expressionStringCalc.replace("−", "-");     //substitute type of minus sign
        // Any "ms", and any unit letter followed by a space, gains a ":" that TimeCalculator2
        // evaluates as addition, so the unit groups of one duration are summed: "1h 30m" becomes
        // "1h:30m".
        expressionStringCalc = expressionStringCalc.replace("ms", "ms:");
        expressionStringCalc = expressionStringCalc.replace("d ", "d:");
        expressionStringCalc = expressionStringCalc.replace("s ", "s:");
        expressionStringCalc = expressionStringCalc.replace("m ", "m:");
        expressionStringCalc = expressionStringCalc.replace("h ", "h:");
        //replace "ms" first so that its "m" and "s" are not converted separately
        expressionStringCalc = expressionStringCalc.replace("ms", "j1");
        // Each remaining unit letter becomes "j" plus its size in milliseconds, and "j" multiplies
        // the number before it. "1h:30m" thus ends as "1j3600000:30j60000", worth 5400000 ms.
        expressionStringCalc = expressionStringCalc.replace("s", "j1000");
        expressionStringCalc = expressionStringCalc.replace("m", "j60000");
        expressionStringCalc = expressionStringCalc.replace("h", "j3600000");
        expressionStringCalc = expressionStringCalc.replace("d", "j86400000");
        String expressionStringCalcAdapted;
        // The ")" test keeps "(" from being added when no × or ÷ was present.
        if (endsWithOperator == 0 && expressionStringCalc.contains(")")) {
            expressionStringCalcAdapted = addLeadingParentheses(expressionStringCalc);
        } else {
            expressionStringCalcAdapted = expressionStringCalc;
        }

        return expressionStringCalcAdapted;
    }

    /**
     * Each unit letter is replaced by a one-character Spanned that carries a colour span. The text
     * length stays the same, so the precomputed INPUT_TEXT_LENGTH and the index i stay valid for
     * the whole loop. The cursor is then placed at the end of the text.
     */
    static void highlightTimeUnits(CalculatorInput input) {
        int i;
        final int INPUT_TEXT_LENGTH = input.length();
        for (i = 0; i < INPUT_TEXT_LENGTH; i++) {
            if (isTimeUnit(String.valueOf(input.getText().charAt(i)))) {
                input.getText().replace(i, i+1, toHtmlSpanned(colorize(String.valueOf(input.getText().charAt(i)))), 0, 1);
            }
        }
        input.setSelection(INPUT_TEXT_LENGTH);
    }

    /**
     * Decides whether newDigit would push the number at the end of workingText past its limit. The
     * trailing number is found by scanning back over digits, '.', ASCII '-' and 'E'. The scan
     * stops on the first other character, which stays in lastNumberStr as a leading sign or
     * operator, or at index 0.
     */
    public static boolean exceedsDigitLimit(String workingText, String newDigit) {
        int i;
        boolean digitLimitExceeded = false;
        String lastNumberStr;
        // Texts of zero or one character are never over the limit.
        if (workingText.length() == 0 || workingText.length() - 1 == 0) {
            return false;
        }
        i = workingText.length() - 1;
        try {
            while (i != 0 && (Character.isDigit(workingText.charAt(i)) || workingText.charAt(i) == '.' || workingText.charAt(i) == '-' || workingText.charAt(i) == 'E')) {
                i--;
            }
            lastNumberStr = workingText.substring(i);
            if (lastNumberStr.length() == 0) {
                return false;
            }
            // Without a decimal point, the leading non-digit is dropped, and an integer part of
            // exactly 10 digits blocks anything but ".". For "12+1234567890" the scan stops at
            // '+', leaving "1234567890".
            if (!lastNumberStr.contains(".")) {
                if (!Character.isDigit(lastNumberStr.charAt(0))) {
                    lastNumberStr = lastNumberStr.substring(1);

                }
                if (!newDigit.equals(".") && lastNumberStr.length() == 10) {
                    digitLimitExceeded = true;
                }
            } else {
                int indexDecimalPoint = lastNumberStr.indexOf(".");

                if (indexDecimalPoint == -1) {
                    return false;
                } else if (newDigit.equals(".")) {
                    // A number that already has a point takes no second one.
                    digitLimitExceeded = true;
                    return digitLimitExceeded;
                } else {
                    // A point with no digit before it leaves leftSubstring empty. charAt(0) then
                    // throws an IndexOutOfBoundsException, which the catch turns into false.
                    String leftSubstring = lastNumberStr.substring(0, indexDecimalPoint);
                    if (!Character.isDigit(leftSubstring.charAt(0))) {
                        leftSubstring = leftSubstring.substring(1);
                    }
                    indexDecimalPoint++;
                    String rightSubstring = lastNumberStr.substring(indexDecimalPoint);
                    // In scientific notation no further "." or "E" is accepted. Digits are refused
                    // once the part from 'E' on is longer than five characters, as with "E-1234".
                    if (rightSubstring.contains("E")) {
                        if (newDigit.equals(".") || newDigit.equals("E")) {
                            digitLimitExceeded = true;
                        } else {
                            String exponent = lastNumberStr.substring(lastNumberStr.indexOf("E"));
                            if (exponent.length() > 5) {
                                digitLimitExceeded = true;
                            }
                        }
                    } else if (leftSubstring.length() > 5 && rightSubstring.length() < 4) {
                        // Six or more integer digits with at most three decimals are still
                        // allowed, as with "123456.12".
                        digitLimitExceeded = false;

                    } else if (leftSubstring.length() + rightSubstring.length() > 9) {
                        // Otherwise integer plus decimal digits above 9 block the digit:
                        // "1234.123456" has 4 + 6 = 10 and is refused.
                        digitLimitExceeded = true;
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        return digitLimitExceeded;

    }

    /**
     * Only the display symbols count, with minus as U+2212; TimeCalculator2 keeps its own ASCII
     * version.
     */
    public static boolean isOperator(String str) {

        return str.equals("+") || str.equals("\u2212") || str.equals("÷") || str.equals("×");
    }

    static boolean containsOperator(String str) {
        return str.contains("+") || str.contains("\u2212") || str.contains("×") || str.contains("÷");
    }

    /**
     * Single letters only, so "ms" as a whole is not matched.
     */
    public static boolean isTimeUnit (String str) {

        return str.equals("h") || str.equals("m") || str.equals("s") || str.equals("d");
    }

    /**
     * Any occurrence counts, including the letters of "ms".
     */
    public static boolean containsTimeUnit (String str) {
        return str.contains("d") || str.contains("h") || str.contains("m") || str.contains("s");
    }

    /**
     * Takes the largest index among the last ×, ÷, + and − and checks which symbol sits there.
     * "2+3×4" gives true, "2×3+4" gives false, and a string with no operator gives false. Unlike
     * lastOperatorIsAdditive, spaces are not considered.
     */
    public static boolean lastOperatorIsMulDiv(String workingStr) {
        int lastMulIndex = workingStr.lastIndexOf("×");
        int lastMulDivIndex;
        if (lastMulIndex == -1) {
            lastMulDivIndex = -1;
        } else {
            lastMulDivIndex = lastMulIndex;
        }

        int lastDivIndex = workingStr.lastIndexOf("÷");

        if (lastDivIndex != -1) {
            if (lastDivIndex > lastMulDivIndex) {
                lastMulDivIndex = lastDivIndex;
            }
        }

        int lastAddIndex = workingStr.lastIndexOf("+");

        if (lastAddIndex != -1) {
            if (lastAddIndex > lastMulDivIndex) {
                lastMulDivIndex = lastAddIndex;
            }
        }
        int lastSubtractIndex = workingStr.lastIndexOf("\u2212");

        if (lastSubtractIndex != -1) {
            if (lastSubtractIndex > lastMulDivIndex) {
                lastMulDivIndex = lastSubtractIndex;
            }
        }
        boolean lastOperatorIsMulDiv = false;

        if (lastMulDivIndex != -1) {
            // check if the last operator encountered looking from left to right is a multiplier or a divisor
            if (workingStr.substring(lastMulDivIndex, lastMulDivIndex + 1).equals("×")) {
                lastOperatorIsMulDiv = true;
            } else if (workingStr.substring(lastMulDivIndex, lastMulDivIndex + 1).equals("÷")) lastOperatorIsMulDiv = true;
        }
        return lastOperatorIsMulDiv;
    }

    /**
     * Same scan as lastOperatorIsMulDiv, but a space also counts as a separator, and the answer is
     * true for +, − or space. "1h 30m" and "2×3+4" give true; "2+3×4" gives false.
     */
    public static boolean lastOperatorIsAdditive(String workingStr) {


        int lastMulIndex = workingStr.lastIndexOf("×");
        int lastAddSubIndex;
        if (lastMulIndex == -1) {
            lastAddSubIndex = -1;
        } else {
            lastAddSubIndex = lastMulIndex;
        }

        int lastDivIndex = workingStr.lastIndexOf("÷");

        if (lastDivIndex != -1) {
            if (lastDivIndex > lastAddSubIndex) {
                lastAddSubIndex = lastDivIndex;
            }
        }

        int lastAddIndex = workingStr.lastIndexOf("+");
        if (lastAddIndex != -1) {
            if (lastAddIndex > lastAddSubIndex) {
                lastAddSubIndex = lastAddIndex;
            }
        }
        int lastSubtractIndex = workingStr.lastIndexOf("\u2212");
        if (lastSubtractIndex != -1) {
            if (lastSubtractIndex > lastAddSubIndex) {
                lastAddSubIndex = lastSubtractIndex;
            }
        }

        int lastSpaceIndex = workingStr.lastIndexOf(" ");
        if (lastSpaceIndex != -1) {
            if (lastSpaceIndex > lastAddSubIndex) {
                lastAddSubIndex = lastSpaceIndex;
            }
        }
        boolean lastOperatorIsAddSub = false;

        if (lastAddSubIndex != -1) {
            // check if the last separator encountered looking from left to right is an adder, a subtractor or a space
            if (workingStr.substring(lastAddSubIndex, lastAddSubIndex + 1).equals("+")) {
                lastOperatorIsAddSub = true;
            } else if (workingStr.substring(lastAddSubIndex, lastAddSubIndex + 1).equals("\u2212")) lastOperatorIsAddSub = true;
            else if (workingStr.substring(lastAddSubIndex, lastAddSubIndex + 1).equals(" ")) lastOperatorIsAddSub = true;
        }
        return lastOperatorIsAddSub;
    }

    /**
     * True only when a space comes after every operator. "2+1h 30" gives true, "1h 30+2" gives
     * false, and a string with no operator or space gives false.
     */
    public static boolean lastSeparatorIsSpace(String str) {
        int lastMulIndex = str.lastIndexOf("×");
        int lastSeparatorIndex;
        if (lastMulIndex == -1) {
            lastSeparatorIndex = -1;
        } else {
            lastSeparatorIndex = lastMulIndex;
        }

        int lastDivIndex = str.lastIndexOf("÷");

        if (lastDivIndex != -1) {
            if (lastDivIndex > lastSeparatorIndex) {
                lastSeparatorIndex = lastDivIndex;
            }
        }

        int lastAddIndex = str.lastIndexOf("+");
        if (lastAddIndex != -1) {
            if (lastAddIndex > lastSeparatorIndex) {
                lastSeparatorIndex = lastAddIndex;
            }
        }
        int lastSubtractIndex = str.lastIndexOf("\u2212");
        if (lastSubtractIndex != -1) {
            if (lastSubtractIndex > lastSeparatorIndex) {
                lastSeparatorIndex = lastSubtractIndex;
            }
        }

        int lastSpaceIndex = str.lastIndexOf(" ");
        if (lastSpaceIndex != -1) {
            if (lastSpaceIndex > lastSeparatorIndex) {
                lastSeparatorIndex = lastSpaceIndex;
            }
        }

        if (lastSeparatorIndex == -1) {
            return false;
        }


        return str.substring(lastSeparatorIndex, lastSeparatorIndex + 1).equals(" ");
    }

    /**
     * Checks whether a time unit can be appended to the trimmed expression: it must not end with
     * %, an operator or a time unit, must already contain a time unit, and its last separator
     * must be +, − or a space
     */
    public static boolean canAppendTimeUnit (String expressionString) {
        // The trimmed text must hold at least one character, since substring(length − 1) throws on
        // an empty string. "1h 30" passes, "30" fails for lacking a unit, and "1h 30×2" fails
        // because × is its last separator.
        String str = expressionString.trim();
        String lastSymbol = str.substring(str.length() - 1);
        return !lastSymbol.equals ("%") && !isOperator(lastSymbol) && containsTimeUnit(str) &&
                lastOperatorIsAdditive(str) && !isTimeUnit(lastSymbol);
    }

    /**
     * Tells whether the number at the end of str is non-zero. Text of zero or one character gives
     * false.
     */
    public static boolean endsWithNonZeroNumber(String str) {
        if (str.length() == 0) {
            return false;
        }
        int index = str.length() - 1;
        if (index == 0) {
            return false;
        }
        // The scan back stops on any character other than a digit or ASCII '-', so "1.05" yields
        // ".05" and only the decimals decide. Reaching an 'E' returns true at once.
        while (index != 0) {
            if (str.charAt(index) == 'E') {
                return true;
            }
            if (!Character.isDigit(str.charAt(index)) && str.charAt(index) != '-') {
                break;
            }
            index--;

        }
        String lastNumber = str.substring(index);
        switch (lastNumber.length()) {
            case 0:
                return false;
            default:
                // A leading display operator is dropped: "3+0" leaves "0", which counts as zero.
                if (isOperator(lastNumber.substring(0, 1))) {
                    lastNumber = lastNumber.substring(1, lastNumber.length());
                }
        }
        switch (lastNumber.length()) {
            case 0:
                return false;
            default:

                // A number still being typed, ending in "-" or ".", counts as zero.
                switch (lastNumber.substring(lastNumber.length() - 1)) {
                    case "-":
                    case ".":
                        return false;

                }
        }
        switch (lastNumber) {
            case "-0":
            case "0":
                return false;
            default:
                // Decimals made only of zeros and '-' count as zero: "2.00" yields ".00" and
                // false, while "0.5" yields ".5" and true.
                if (lastNumber.contains(".")) {
                    if (lastNumber.substring(lastNumber.indexOf(".") + 1).matches("[-0]*")) {
                        return false;
                    }
                }

        }
        return true;
    }

    /**
     * Prepends one "(" per ")", so each ")" inserted before × or ÷ closes a group opened at the
     * very start: "1+2)*3)/4" becomes "((1+2)*3)/4".
     */
    private static String addLeadingParentheses(String stringToParenthesis){
        String parenthesizedString;
        int countParentheses;
        int i;

        countParentheses = countClosingParens(stringToParenthesis);

        parenthesizedString = stringToParenthesis;
        for (i = 0; i < countParentheses; i++) {
            parenthesizedString = "(".concat(parenthesizedString);
        }

        return parenthesizedString;
    }

    private static int countClosingParens(String str) {
        int count = 0;
        for (int i = 0;i < str.length(); i++) {
            if (str.charAt(i) == ')') {
                count++;
            }
        }
        return count;
    }

    // Wraps the text in an HTML font tag with the highlight colour
    private static String colorize(String str) {
        // Colour written as #RRGGBB, the form read from the font tag's color attribute by
        // Html.fromHtml.
        String colour = "#F57F17";
        String startTag = "<font color='" + colour + "'>";
        String endTag = "</font>";
        return startTag + str + endTag;
    }

    // Spanning to allow coloring
    private static Spanned toHtmlSpanned(String str) {
        Spanned result;
        // Android N and later use the two-argument fromHtml with FROM_HTML_MODE_LEGACY; earlier
        // versions only offer the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(str);
        }
        return result;
    }

}
