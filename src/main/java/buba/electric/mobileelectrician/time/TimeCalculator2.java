/*
 * Evaluates the ASCII expressions produced by CalculatorTextHelper.prepareExpression and formats
 * the result as a plain number or as a duration. toPostfix turns the infix text into
 * space-separated postfix with a shunting-yard pass driven by PRECEDENCE. It then rewrites percent
 * forms into the single-letter tokens a, b, c, k and f. evaluate runs those tokens on a stack of
 * BigDecimal values and hands the final value to formatNumber or formatDuration. Failures surface
 * as RuntimeException messages holding short codes, and the only shared state is the PRECEDENCE
 * table, which is never written after class initialisation.
 */
package buba.electric.mobileelectrician.time;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public class TimeCalculator2 {
    /**
     * Maps each operator token to its binding rank, and membership in this map is what marks a
     * token as an operator in toPostfix's search and in evaluate. "j" (unit factor) binds tighter
     * than ":" (unit-group sum), which binds tighter than * and /. So "2j1000:500j1" sums 2000 and
     * 500 before any * or / applies.
     */
    private static final Map<String, Integer> PRECEDENCE = new HashMap<>();

    static {
        // Lower numbers bind tighter
        PRECEDENCE.put("%", 3);
        PRECEDENCE.put("j", 4);
        PRECEDENCE.put(":", 5);
        PRECEDENCE.put("*", 6);
        PRECEDENCE.put("/", 6);
        PRECEDENCE.put("+", 7);
        PRECEDENCE.put("-", 7);
        PRECEDENCE.put("(", 8);
        PRECEDENCE.put(")", 8);
        // a, b, c, k and f are the percent tokens written by toPostfix after conversion; their
        // entries let evaluate recognise them as operators.
        PRECEDENCE.put("a", 9);
        PRECEDENCE.put("b", 9);
        PRECEDENCE.put("c", 9);
        PRECEDENCE.put("k", 9);
        PRECEDENCE.put("f", 9);
    }

    /**
     * Maps a non-finite double to an error code by its string form: positive infinity gives "100",
     * negative infinity "101" and NaN "90". A finite value gives null, meaning no error.
     */
    private static String errorCodeFor(double res) {

        return String.valueOf(res).equals("Infinity") ? "100" :
                String.valueOf(res).equals("-Infinity") ? "101" : String.valueOf(res).equals("NaN") ? "90" :
                        String.valueOf(res).equals("∞") ? "5" : null;
    }

    /**
     * Splits ms into days, hours, minutes, seconds and milliseconds with TimeUnit, whose
     * conversions truncate, and joins each non-zero part with its suffix: 3600500 gives "1h
     * 500ms". Zero parts are left out wherever they fall, and zero itself gives "0".
     */
    private static String formatDuration(long ms, boolean negativeResultAllowed) {
        String[] ua = {"d ", "h ", "m ", "s ", "ms"};
        Long[] us = new Long[ua.length];
        long temp;
        StringBuilder sb;
        String result = "0";
        // A negative total is refused with message "negative" unless negativeResultAllowed is set.
        // When allowed, each part carries the sign, so -90000 gives "-1m -30s".
        if (!negativeResultAllowed && ms < 0) {
            throw new RuntimeException("negative");
        }
        if (ms == 0L) {
            result = "0";
        } else {
            us[0] = TimeUnit.MILLISECONDS.toDays(ms);
            temp = ms - TimeUnit.DAYS.toMillis(us[0]);
            us[1] = TimeUnit.MILLISECONDS.toHours(temp);
            temp -= TimeUnit.HOURS.toMillis(us[1]);
            us[2] = TimeUnit.MILLISECONDS.toMinutes(temp);
            temp -= TimeUnit.MINUTES.toMillis(us[2]);
            us[3] = TimeUnit.MILLISECONDS.toSeconds(temp);
            temp -= TimeUnit.SECONDS.toMillis(us[3]);
            us[4] = TimeUnit.MILLISECONDS.toMillis(temp);

            sb = new StringBuilder(64);
            boolean nonZeroNumberEncountered = false;
            for (int i = 0; i < ua.length; i++) {
                if (!nonZeroNumberEncountered && us[i] != 0) {
                    nonZeroNumberEncountered = true;
                }
                if (nonZeroNumberEncountered && us[i] != 0) {
                    sb.append(us[i])
                            .append(ua[i]);
                }

            }
            // trim removes the space after the last unit when that unit is not ms.
            result = sb.toString().trim();
        }

        return result;
    }

    /**
     * Works on the space-separated postfix text. For each "b" (percent-minus) it looks back from
     * that token to the nearest +, -, /, * or "f", and if a "$" is met first the token becomes
     * "f", the unary negative percent. Tokens are rejoined with single spaces.
     */
    private static String fixUnaryMinus(String s) {
        String[] tokens = s.split(" ");
        String converted = "";
        boolean unaryPlusDetected = false;
        // See if a unary operator is present in result string and replace it with "f" if yes
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals("b")) {
                unaryPlusDetected = false;
                for (int j = i; j > -1; j--) {
                    if (isOperator(tokens[j])) {
                        unaryPlusDetected = false;
                        break;
                    } else if (tokens[j].equals("f")) {
                        unaryPlusDetected = false;
                        break;
                    } else if (tokens[j].equals("$")) {
                        unaryPlusDetected = true;
                        break;
                    }
                }
                if (unaryPlusDetected) {
                    tokens[i] = "f";
                }
            }
            //reassemble result
            converted += tokens[i];
            converted += " ";
        }

        return converted.trim();
    }

    /**
     * Uses round brackets as the grouping pair.
     */
    private static String toPostfix(String infix, Map<String, Integer> precedence) {
        return toPostfix(infix, precedence, "(", ")");
    }

    /**
     * Finds operators by searching the text rather than by tokenising. Every key of ops_orig is
     * located with indexOf from pos, the earliest match is the next operator, and the text between
     * two operators becomes one operand token. An unmatched ")" returns an empty string, which
     * evaluate reports as "0".
     */
    private static String toPostfix(String infix, Map<String, Integer> ops_orig, String left_group,
                                    String right_group) {

        List<String> result = new ArrayList<>();
        Stack<String> stack = new Stack<>();
        // Spaces are removed first, so operands and operators may be spaced freely. Every key is
        // one character long, so two keys never match at the same position.
        infix = infix.replace(" ", "");
        int pos = 0;

        Set<String> ops = new HashSet<>(ops_orig.keySet());
        boolean more = true;
        while (more) {
            int min_pos = infix.length();
            String next_op = "";
            for (String op : ops) {
                int p = infix.indexOf(op, pos);
                if (0 <= p && p < min_pos) {
                    min_pos = p;
                    next_op = op;
                }
            }

            if (min_pos == infix.length()) {
                more = false;
            } else {
                // Values go on the final stack.
                if (pos != min_pos) {
                    result.add(infix.substring(pos, min_pos));
                }

                if (next_op.equals(left_group)) {
                    // "(" goes on the stack.
                    stack.push(next_op);
                } else if (next_op.equals(right_group)) {
                    // ")" pops operators until the matching "("
                    try {
                        // peek on an empty Stack throws EmptyStackException when no "(" is open,
                        // and the catch turns this into the empty result.
                        while (!stack.peek().equals(left_group)) {
                            result.add(stack.pop());
                        }
                    } catch (Exception e) {

                        return "";
                    }

                    //pop "("
                    if (!stack.empty()) {
                        stack.pop();
                    }

                } else {
                    // Stacked operators whose rank is not above next_op's bind at least as tightly
                    // and are output first. Because equal ranks pop, + - * / are left-associative:
                    // "8-3-2" gives "8 3 - 2 -".
                    while (!stack.empty()
                            && !stack.peek().equals(left_group)
                            && ops_orig.get(next_op) >= ops_orig.get(stack.peek())) {
                        result.add(stack.pop());
                    }
                    stack.push(next_op);
                }

                pos = min_pos + next_op.length();
            }
        }

        if (pos != infix.length()) {
            result.add(infix.substring(pos));
        }

        // Operators left on the stack are emitted, and unclosed "(" are discarded, so a missing
        // ")" is accepted.
        while (!stack.empty()) {
            String op = stack.pop();
            if (!op.equals(left_group)) {
                result.add(op);
            }
        }

        // assemble result string
        StringBuilder sb = new StringBuilder();
        if (!result.isEmpty()) {
            sb.append(result.remove(0));
        }
        while (!result.isEmpty()) {
            sb.append(" ").append(result.remove(0));
        }
        String retval = sb.toString();

        String token1;
        // handle "%" expressions
        if (retval.contains("%")) {

            // Percent rewriting works on the postfix text: "%" followed by + or - merges into "a"
            // or "b". So "50+10%" ("50 10 % +") becomes "50 10 a", which evaluate turns into 55.
            token1 = retval.replace("% +", "a").replace("% -", "b");
            // fixUnaryMinus only runs when a "b" is present.
            retval = token1.length() == 0 ? token1 : !token1.contains("b") ? token1 : fixUnaryMinus(token1);
            // After a and b, "% *" and "% /" become c and k, and any other "%" is rewritten as a
            // multiplication by 0.01: "10%" alone becomes "10 0.01 *".
            retval = retval.replace("% *", "c").replace("% /", "k").replace("%", "0.01 *");
        }

        return retval;
    }

    /**
     * Evaluates infix and returns a number with up to two decimals, or a duration when
     * asMilliseconds is set. Failures throw RuntimeException whose message is a code: "0" for an
     * unmatched ")", "1" for division by zero, an errorCodeFor code for non-finite values, or
     * "Error" for an unparsable token.
     */
    static String evaluate(String string, boolean asMilliseconds, boolean negativeResultAllowed) {
        String infix = string;
        Map<String, Integer> ops = PRECEDENCE;

        String error = "Error";
        StringTokenizer st;
        // An empty postfix, from an unmatched ")" or from empty input, ends with code "0".
        infix = toPostfix(infix, ops);
        if (infix.length() == 0) {
            throw new RuntimeException("0");
        }
        String resultReturn;

        // errorCode keeps the last checked value; error is the message when a number cannot be parsed
        String token, errorCode = error;

        st = new StringTokenizer(infix, " ");
        Stack<BigDecimal> values = new Stack<>();
        BigDecimal recent1, recent2;
        BigDecimal newResult;
        double intermediateResult = 0;

        while (st.hasMoreTokens()) {
            token = st.nextToken();
            // Any token that is not a PRECEDENCE key is an operand. It is first parsed as a double
            // only to catch "Infinity" or "NaN" tokens and unparsable text, then pushed as an
            // exact BigDecimal.
            if (!ops.keySet().contains(token)) {
                try {
                    errorCode = errorCodeFor(Double.parseDouble(token));
                    if (errorCode != null) {
                        throw new RuntimeException(errorCode);
                    }
                } catch (NumberFormatException e) {
                    throw new RuntimeException(error);
                }
                values.push(new BigDecimal(token));

            } else {
                // The top of the stack is the right operand, so recent2 op recent1 keeps operand
                // order; a missing operand is taken as zero.
                recent1 = values.empty() ? BigDecimal.ZERO : values.pop();
                recent2 = values.empty() ? BigDecimal.ZERO : values.pop();

                switch (token) {
                    case "/":
                        if (recent1.doubleValue() == 0) {
                            throw new RuntimeException("1");

                        }
                        // Quotients keep 307 decimal places with rounding mode 4,
                        // BigDecimal.ROUND_HALF_UP. Every result is checked through doubleValue,
                        // so a value beyond the double range fails with "100" or "101".
                        newResult = recent2.divide(recent1, 307, 4);
                        intermediateResult = newResult.doubleValue(); // here check error
                        errorCode = errorCodeFor(intermediateResult);
                        if (errorCode != null) {
                            throw new RuntimeException(errorCode);
                        }

                        values.push(newResult);
                        break;

                    // j applies a unit factor: in "30 60000 j", thirty minutes become 1800000 ms.
                    case "j":

                        newResult = recent2.multiply(recent1);
                        intermediateResult = newResult.doubleValue();

                        errorCode = errorCodeFor(intermediateResult);
                        if (errorCode != null) {
                            throw new RuntimeException(errorCode);
                        }
                        values.push(newResult.setScale(307, 4));
                        break;

                    case "*":

                        newResult = recent2.multiply(recent1);
                        intermediateResult = newResult.doubleValue();

                        errorCode = errorCodeFor(intermediateResult);
                        if (errorCode != null) {
                            throw new RuntimeException(errorCode);
                        }
                        values.push(newResult.setScale(307, 4));
                        break;

                    case "+":

                        newResult = recent2.add(recent1);
                        intermediateResult = newResult.doubleValue();

                        errorCode = errorCodeFor(intermediateResult);
                        if (errorCode != null) {
                            throw new RuntimeException(errorCode);
                        }
                        values.push(newResult.setScale(307, 4));
                        break;

                    case "-":

                        newResult = recent2.subtract(recent1);
                        intermediateResult = newResult.doubleValue();

                        errorCode = errorCodeFor(intermediateResult);
                        if (errorCode != null) {
                            throw new RuntimeException(errorCode);
                        }
                        values.push(newResult.setScale(307, 4));
                        break;
                    // ":" sums the unit groups of one duration, with the same arithmetic as "+"
                    // but a tighter binding.
                    case ":":
                        newResult = recent2.add(recent1);
                        intermediateResult = newResult.doubleValue();

                        errorCode = errorCodeFor(intermediateResult);
                        if (errorCode != null) {
                            throw new RuntimeException(errorCode);
                        }
                        values.push(newResult.setScale(307, 4));
                        break;

                    // "%" divides its one operand by 100.
                    case "%":
                        newResult = recent1.divide(new BigDecimal(String.valueOf("100")), 307, 4);
                        values.push(newResult);
                        break;

                    // a and b add or subtract p percent of the left operand, so 50 and 10 give 55
                    // or 45. c takes p percent of it (200 and 10 give 20). k divides by p percent
                    // (200 and 10 give 2000) after refusing a zero p with "1".
                    case "a":
                        newResult = applyPercent(recent2, recent1, "+");
                        values.push(newResult);
                        break;

                    case "b":
                        newResult = applyPercent(recent2, recent1, "-");
                        values.push(newResult);
                        break;

                    case "c":
                        newResult = applyPercent(recent2, recent1, "*");
                        values.push(newResult);
                        break;

                    case "k":
                        if (recent1.doubleValue() == 0) {
                            throw new RuntimeException("1");

                        }
                        newResult = applyPercent(recent2, recent1, "/");
                        values.push(newResult);
                        break;

                    // f is the unary negative percent: its operand over 100, negated, so 5 gives
                    // −0.05.
                    case "f":
                        newResult = recent1.negate().divide(new BigDecimal(String.valueOf("100")), 307, 4);
                        values.push(newResult);
                        break;

                }
            }
        }

        // Only the top value is read. Numbers get at most two decimals, and durations are cut to
        // whole milliseconds by longValue before formatting.
        if (!asMilliseconds) {
            resultReturn = formatNumber(values.pop(), 2);
            return resultReturn;
        } else {
            return formatDuration(values.pop().longValue(), negativeResultAllowed);
        }

    }

    /**
     * Values above 1e12 or below −1e12, and non-zero values within 1e-6 of zero, are written in
     * scientific notation with seven decimals in the US locale, such as "2.0000000E+12". Zero and
     * everything else go to formatDecimal.
     */
    public static String formatNumber(BigDecimal value, int maxAllowedDecimalPoints) {

        String result;
        if (value.doubleValue() > 1e12)
            result = String.format(Locale.US, "%.7E", value);
        else if (value.doubleValue() < 1e-6 && value.doubleValue() > 0) {
            result = String.format(Locale.US, "%.7E", value);

        } else if (value.doubleValue() < -1e12) {
            result = String.format(Locale.US, "%.7E", value);

        } else if (value.doubleValue() > -1e-6 && value.doubleValue() < 0) {
            result = String.format(Locale.US, "%.7E", value);

        } else
            result = formatDecimal(value, maxAllowedDecimalPoints);
        return result;
    }

    /**
     * Divisions keep 307 decimals with half-up rounding, and the result is set to the same scale.
     * An op other than the four cases yields zero.
     */
    private static BigDecimal applyPercent(BigDecimal op1, BigDecimal p, String op) {
        BigDecimal result = new BigDecimal("0");
        switch (op) {
            case "+":
                result = op1.add(op1.divide(new BigDecimal(String.valueOf("100")), 307, 4).multiply(p));
                break;
            case "-":
                result = op1.subtract(op1.divide(new BigDecimal(String.valueOf("100")), 307, 4).multiply(p));
                break;
            case "*":
                result = op1.divide(new BigDecimal(String.valueOf("100")), 307, 4).multiply(p);
                break;
            case "/":
                result = op1.divide(p, 307, 4).multiply(new BigDecimal(String.valueOf("100")));
                break;
        }

        return result.setScale(307, 4);
    }

    /**
     * Fraction digits are optional in every pattern, so trailing zeros vanish: with two places,
     * 2.50 gives "2.5" and 3.00 gives "3". Counts outside 0 to 12 keep the "###.##" pattern, which
     * also allows two places. DecimalFormat rounds half-even by default, and any "," it produces
     * becomes ".".
     */
    public static String formatDecimal(BigDecimal value, int maxAllowedDecimalPoints) {
        String result;
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        format.applyPattern("###.##");
        switch (maxAllowedDecimalPoints) {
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
        }

        result = String.valueOf(format.format(value)).replace(",", ".");

        return result;
    }

    /**
     * Matches the ASCII operators of the postfix text, as used by fixUnaryMinus; the display
     * symbols are handled by CalculatorTextHelper.isOperator.
     */
    private static boolean isOperator(String str) {
        return str.equals("+") || str.equals("-") || str.equals("/") || str.equals("*");
    }
}
