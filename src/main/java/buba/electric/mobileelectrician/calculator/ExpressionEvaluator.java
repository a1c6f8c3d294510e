/*
 * Evaluates a calculator expression string to a double. evaluate passes the text to toPostfix,
 * which splits it at the keys of the shared precedence map and reorders operands and operators
 * into a space-separated postfix string. toPostfix also rewrites percent patterns into the
 * single-letter tokens a, b, c, d and f. evaluatePostfix then walks that string with a stack of
 * doubles. Errors surface as RuntimeException whose message is a one-character code such as "0" or
 * "4". The map is filled once in the static block and only read afterwards.
 */
package buba.electric.mobileelectrician.calculator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.log10;
import static java.lang.Math.pow;
import static java.lang.Math.round;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;
import static java.math.BigDecimal.ROUND_HALF_EVEN;

class ExpressionEvaluator {

    /**
     * Maps each operator token to a rank; toPostfix pops stacked operators whose rank is less than
     * or equal to the incoming one, so a smaller number binds tighter, e.g. "2+3*4" keeps "+" (5)
     * under "*" (4) and yields "2 3 4 * +". The key set also serves as the list of operator tokens
     * during scanning and evaluation.
     */
    private static final Map<String, Integer> precedence;

    /**
     * Populate a so called opMap(operation map), which lists all implemented
     * operations.
     */
    static {
        // Equal ranks pop each other, so operators of one rank group left to right: "5-2+1"
        // becomes "5 2 - 1 +", and "2^3^2" becomes "2 3 ^ 2 ^".
        precedence = new HashMap<>();
        // opMap for functions.
        precedence.put("in", 1);
        precedence.put("os", 1);
        precedence.put("rs", 1);
        precedence.put("rn", 1);
        precedence.put("tn", 1);
        precedence.put("rt", 1);
        precedence.put("lg", 1);
        precedence.put("ln", 1);
        precedence.put("xp", 1);
        precedence.put("nd", 1);
        // Opmap for radical.
        precedence.put("Z", 2);
        precedence.put("Y", 2);
        // opMap for exponents.
        precedence.put("!", 3);
        precedence.put("%", 3);
        precedence.put("^", 3);
        precedence.put("p", 3);
        // opMap for multiplication and division
        precedence.put("*", 4);
        precedence.put("mult", 4);
        precedence.put("/", 4);
        precedence.put("div", 4);
        // opMap for addition and subtraction.
        precedence.put("+", 5);
        precedence.put("-", 5);
        // opMap for parenthesis.
        precedence.put("(", 6);
        precedence.put(")", 6);
        // opMap for percent
        precedence.put("a", 7);
        precedence.put("b", 7);
        precedence.put("c", 7);
        precedence.put("d", 7);
        precedence.put("f", 7);
    }

    /**
     * Evaluates postfix tokenIterator.
     *
     * @param tokenIterator
     *            - string containing postfix tokenIterator.
     * @return - value of the postfix string.
     */
    private static double evaluatePostfix(String tokenIterator, boolean isRad) {
        // Tokens are separated by single spaces, matching the string toPostfix builds.
        java.util.StringTokenizer st = new java.util.StringTokenizer(tokenIterator, " ");
        java.util.Stack<Double> stack = new java.util.Stack<>();
        double tmp;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            // Any map key counts as an operator. The top value goes to tmp and the one below it to
            // tmp2, so tmp2 is the left operand of a binary operator.
            if (precedence.keySet().contains(s)) {
                // Compute and store in temporary variable the value of unary
                // operationMap.
                if (stack.empty()) {
                    // A missing operand reads as zero, which is how a leading minus works: "-5"
                    // becomes "5 -", giving tmp=5, tmp2=0 and 0-5 = -5.
                    tmp = 0;
                } else {
                    tmp = stack.pop();
                }
                // Compute and store in temporary variable the value of binary
                // operationMap.
                double tmp2;
                if (stack.empty()) {
                    tmp2 = 0;
                } else {
                    tmp2 = stack.pop();
                }
                switch (s) {
                    // Left operand to the power of the top: "2 3 ^" gives 8.
                    case "^":
                        stack.push(pow(tmp2, tmp));
                        break;
                    // Raises to the negated exponent: "2 3 p" gives 2^-3 = 0.125.
                    case "p":
                        stack.push(pow(tmp2, -tmp));
                        break;
                    case "Y":
                        stack.push(sqrt(tmp));
                        break;
                    // Real cube root that keeps the sign, since Math.pow of a negative base with
                    // exponent 1/3 returns NaN: -8 is taken as 8, rooted to 2, then negated to -2.
                    case "Z":
                        double unused1 = tmp < 0 ? -1 * tmp : tmp;
                        double pow1 = pow(unused1, 1. / 3.);
                        if (tmp < 0) {
                            unused1 = -pow1;
                        } else {
                            unused1 = pow1;
                        }
                        stack.push(unused1);
                        break;
                    case "*":
                        stack.push(tmp2 * tmp);
                        break;
                    // Multiplies by the negated top value: "3 2 mult" gives -6.
                    case "mult":
                        stack.push(tmp2 * -tmp);
                        break;
                    case "/":
                        // A zero divisor throws code "4" instead of letting the division produce
                        // Infinity or NaN.
                        if (tmp == 0)
                            throw new RuntimeException("4");
                        stack.push(tmp2 / tmp);
                        break;
                    case "div":
                        // -tmp == 0 holds for both 0.0 and -0.0, so this matches the "/" check.
                        if (-tmp == 0)
                            throw new RuntimeException("4");
                        stack.push(tmp2 / -tmp);
                        break;
                    case "+":
                        stack.push(tmp2 + tmp);
                        break;
                    case "-":
                        stack.push(tmp2 - tmp);
                        break;
                    case "!":
                        stack.push(factorial(tmp2));
                        break;
                    case "in":
                        if (isRad) {
                            stack.push(sin(tmp));
                        } else {
                            // In degree mode, exactly 180 and 360 are forced to 0, because
                            // sin(Math.toRadians(180)) returns a tiny nonzero value from the
                            // rounding of pi; other multiples such as 540 take the general path.
                            if (tmp == 180 || tmp == 360) {
                                stack.push(0.0);
                            } else {
                                stack.push(sin(Math.toRadians(tmp)));
                            }
                        }
                        break;
                    case "os":
                        if (isRad) {
                            stack.push(cos(tmp));
                        } else {
                            // Same treatment for cosine: exactly 90 and 270 degrees give 0 rather
                            // than a tiny residue.
                            if (tmp == 90 || tmp == 270) {
                                stack.push(0.);
                            } else {
                                tmp = BigDecimal.valueOf(cos(Math.toRadians(tmp))).
                                        doubleValue();
                                stack.push(tmp);
                            }
                        }
                        break;
                    // Inverse sine; in degree mode the angle is converted back to degrees, e.g. 1
                    // gives 90.
                    case "rn":
                        if (isRad) {
                            stack.push(asin(tmp));
                        } else {
                            stack.push(Math.toDegrees(asin(tmp)));
                        }
                        break;
                    case "rs":
                        if (isRad) {
                            stack.push(acos(tmp));
                        } else {
                            stack.push(Math.toDegrees(acos(tmp)));
                        }
                        break;
                    case "tn":
                        if (isRad) {
                            stack.push(tan(tmp));
                        } else {
                            // In degree mode, tangent at exactly 90 or 270 throws code "5" instead
                            // of returning a huge finite value; exactly 180 and 360 give 0.
                            if (tmp == 90 || tmp == 270) {
                                throw new RuntimeException("5");
                            } else {
                                if (tmp == 180 || tmp == 360) {
                                    stack.push(0.);
                                } else {
                                    stack.push(tan(Math.toRadians(tmp)));
                                }
                            }
                        }
                        break;
                    case "rt":
                        if (isRad) {
                            stack.push(atan(tmp));
                        } else {
                            stack.push(Math.toDegrees(atan(tmp)));
                        }
                        break;
                    // No domain check for the logarithms: Math.log10 and Math.log return -Infinity
                    // for zero and NaN for negatives.
                    case "lg":
                        stack.push(log10(tmp));
                        break;
                    case "ln":
                        stack.push(log(tmp));
                        break;
                    case "xp":
                        stack.push(exp(tmp));
                        break;
                    // Math.round rounds half up toward positive infinity: 2.5 becomes 3 and -2.5
                    // becomes -2.
                    case "nd":
                        stack.push(BigDecimal.valueOf(round(tmp)).doubleValue());
                        break;
                    case "%":
                        stack.push(tmp / 100);
                        break;
                    // Adds tmp percent of tmp2: "200 10 a" gives 200 + 2*10 = 220.
                    case "a":
                        //% +
                        stack.push(applyPercent(tmp2, tmp, "+"));
                        break;
                    case "b":
                        // % -
                        stack.push(applyPercent(tmp2, tmp, "-"));
                        break;
                    case "c":
                        //% *
                        stack.push(applyPercent(tmp2, tmp, "*"));
                        break;
                    case "d":
                        //% /
                        if (tmp == 0)
                            throw new RuntimeException("4");
                        stack.push(applyPercent(tmp2, tmp, "/"));
                        break;
                    // Rewritten from "b" by fixPercentTokens; it yields minus tmp percent as a
                    // plain value, e.g. 10 gives -0.1.
                    case "f":
                        //Operand that is preceded by input of percent
                        //operator and digit is a negative value
                        stack.push(-tmp / 100);
                        break;
                }
            } else {
                // The "$" operand counts as zero.
                if (s.equals("$")) {
                    s = "0";
                }
                try {
                    // M and N stand for exponent markers E- and E+; "1.5M3" is parsed as 1.5E-3
                    // and rewritten as "0.0015" before the final parse.
                    if (s.contains("M")) {
                        s = BigDecimal.valueOf(Double.parseDouble(s.replace("M", "E-"))).
                                toPlainString();
                    }
                    if (s.contains("N")) {
                        s = BigDecimal.valueOf(Double.parseDouble(s.replace("N", "E+"))).
                                toPlainString();
                    }
                    stack.push(Double.parseDouble(s));
                } catch (NumberFormatException e) {
                        // Any operand that is not a number aborts evaluation with code "0".
                        throw new RuntimeException("0");
                }
            }
        }
        //Return evaluated postfix tokenIterator.
        return stack.pop();
    }

    /**
     * Applies percent of certain value.
     *
     * @param token2    The value percentage applied to.
     * @param numberStr The percentage used in the expression.
     * @return The value of the result of percentage operation.
     */
    private static double applyPercent(double token2, double numberStr, String op) {
        // Going through String.valueOf makes each BigDecimal hold the shortest decimal form of the
        // double rather than its full binary expansion. Every division keeps 12 decimal places
        // with half-even rounding.
        BigDecimal bd = new BigDecimal(String.valueOf(token2));
        BigDecimal number = new BigDecimal(String.valueOf(numberStr));
        BigDecimal result = BigDecimal.ZERO;
        // With token2=200 and number=10: "+" gives 220, "-" gives 180, "*" gives 20 and "/" gives
        // 200/10*100 = 2000. An unmatched op leaves the result at zero.
        switch (op) {
            case "+":
                result = bd.add(bd.divide(new BigDecimal(String.valueOf("100")),
                        12, ROUND_HALF_EVEN).
                        multiply(number));
                break;
            case "-":
                result = bd.subtract(bd.divide(new BigDecimal(String.valueOf("100")),
                        12, ROUND_HALF_EVEN).
                        multiply(number));
                break;
            case "/":
                result = bd.divide(number, 12, ROUND_HALF_EVEN).multiply(
                        new BigDecimal(String.valueOf("100")));
                break;
            case "*":
                result = bd.divide(new BigDecimal(String.valueOf("100")),
                        12, ROUND_HALF_EVEN).
                        multiply(number);
                break;
        }
        return result.doubleValue();
    }

    /**
     * Receives postfix text in which "% -" is already replaced by "b". It turns a "b" into the
     * negating percent token "f" in three cases: "$" sits two tokens back; a binary operator
     * directly precedes it with "$" four tokens back; or a unary function directly precedes it
     * with "$" four tokens back.
     */
    private static String fixPercentTokens(String var) {
        String[] tokens = var.split(" ");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals("b") && tokens[i - 2].equals("$")) {
                tokens[i] = "f";
            }
            if (tokens[i].equals("b") && isBinaryOperator(tokens[i - 1])
                    && tokens[i - 4].equals("$")) {
                tokens[i] = "f";
            }
            if (tokens[i].equals("b") && isUnaryFunction(tokens[i - 1])
                    && tokens[i - 4].equals("$")) {
                tokens[i] = "f";
            }
            // Tokens are rejoined with single spaces and the trailing space is trimmed, keeping
            // the format evaluatePostfix splits on.
            result.append(tokens[i]).append(" ");
        }
        return result.toString().trim();
    }

    /**
     * @param infix  input infix expression
     * @param opMap  contains priority, e.g. "+"=5
     * @param opener optional parenthesis open
     * @param closer optional parenthesis close
     * @return postfix expression with tokens separated by spaces
     */
    private static String toPostfix(String infix, Map<String, Integer> opMap, String opener,
                                    String closer) {
        // Output tokens.
        List<String> postfix = new ArrayList<>();
        // Operation stack.
        java.util.Stack<String> opr = new java.util.Stack<>();
        // Spaces are removed so operator keys can be found by plain indexOf; the output is
        // re-spaced when the postfix string is built.
        infix = infix.replace(" ", "");
        String currentStr;
        String currentSubstr;
        int length;
        int place1 = 0; //currentSubstr index
        int place2 = 0;
        boolean flag = true;
        // A copy of the key set is used for the search.
        Set<String> operaton = new java.util.HashSet<>(opMap.keySet());
        //Breaks expression into tokens and arranges them according to grammar.
        while (flag) {
            length = infix.length();
            currentStr = "";
            // Finds the earliest occurrence of any operator key at or after place1. Because the
            // test is strict, when two keys start at the same index the one met first in set
            // iteration order is kept.
            for (String s : operaton) {
                place2 = infix.indexOf(s, place1);
                if (place2 >= 0 && place2 < length) {
                    length = place2;
                    currentStr = s;
                }
            }
            // No key occurs in the rest of the input, so the scan ends and any remaining text is
            // handled after the loop.
            if (length == infix.length()) {
                //All remaining tokens have been streamed in.
                flag = false;
            } else {
                // The text between the previous operator and this one is emitted as an operand
                // token.
                if (place1 != length) {
                    //Separated tokens.
                    currentSubstr = infix.substring(place1, length);
                    postfix.add(postfix.size(), currentSubstr);
                }
                if (currentStr.equals(opener)) {
                    opr.push(currentStr);
                } else if (currentStr.equals(closer)) {
                    //Store operands cyclically untill we hit opener.
                    int current;
                    // A closer pops operators to the output until the opener. With no opener, peek
                    // on the empty stack throws, and the empty result makes evaluate throw code
                    // "0".
                    try {
                        while (!opr.peek().equals(opener)) {
                            current = postfix.size();
                            postfix.add(current, opr.pop());
                        }
                        // The opener is discarded, so parentheses never reach the postfix output.
                        if (!opr.empty()) {
                            opr.pop();
                        }
                    } catch (Exception ex) {
                        //Closing parenthesis without a matching opener.
                        return "";
                    }
                } else {

                    // Operators of lower or equal rank are moved to the output before the new one
                    // is stacked, stopping at an opener.
                    while (!opr.empty() && !opr.peek().equals(opener)
                            && opMap.get(currentStr) >= opMap.get(opr.peek())) {
                        int currentInx = postfix.size();
                        postfix.add(currentInx, opr.pop());
                    }
                    opr.push(currentStr);
                }
                // Scanning resumes just past the matched operator key.
                place1 = length + currentStr.length();
            }
        }
        // Text after the last operator, such as the final number, becomes the last operand.
        if (place1 != infix.length()) {
            //Add the remaining of input string to the output.
            length = infix.length();
            currentSubstr = infix.substring(place1, length);
            int currentInx = postfix.size();
            postfix.add(currentInx, currentSubstr);
        }
        while (!opr.empty()) {
            //Append remaining operations from the operation stack.
            postfix.add(postfix.size(), opr.pop());
        }
        StringBuilder sb = new StringBuilder();
        if (!postfix.isEmpty()) {
            sb.append(postfix.remove(0));
        }
        //Produce string representation of the polish.
        while (!postfix.isEmpty()) {
            sb.append(" ").append(postfix.remove(0));
        }
        String result = sb.toString();
        // Percent patterns are folded into single tokens. For example, "200+10%" gives "200 10 %
        // +", which becomes "200 10 a" and evaluates to 220. "50%" alone gives "50 %", which
        // becomes "50 0.01 *" = 0.5.
        if (result.contains("%")) {

            String unused = result.replace("% +", "a");
            unused = unused.replace("% -", "b");
            if (unused.length() != 0) {
                if (unused.contains("b")) {
                    unused = fixPercentTokens(unused);
                }
            }
            result = unused;
            result = result.replace("% *", "c");
            result = result.replace("% /", "d");
            // Runs after the "% +", "% -", "% *" and "% /" replacements, so only a percent sign
            // not followed by those operators becomes a multiplication by 0.01.
            result = result.replace("%", "0.01 *");
        }
        return result;
    }

    /**
     * Non-integers and negatives throw code "3". Up to 20 the result is the exact product by
     * recursion, e.g. 5 gives 5*4*3*2*1 = 120; 0 and 1 give 1.
     */
    private static double factorial(double argument) {
        double fact = 1;

        if ((argument % 1 != 0) || (argument < 0))
            throw new RuntimeException("3");
        if (argument <= 1) {
            fact = 1;
        } else {
            // Above 20 the closed-form approximation replaces further recursion.
            if (argument > 20) {
                fact = stirlingFactorial(argument);
            } else {
                fact = factorial(argument - 1) * argument;
            }
        }
        return fact;
    }

    /**
     * Checks whether the token is a function or a unary operator.
     *
     * @param symbol token to be checked
     * @return true if the token is a unary operation
     */
    private static boolean isUnaryFunction(String symbol) {
        // Used by fixPercentTokens to test the token just before a "b".
        return symbol.equals("in") || symbol.equals("os") || symbol.equals("rn")
                || symbol.equals("rs") || symbol.equals("tn") || symbol.equals("rt")
                || symbol.equals("lg") || symbol.equals("ln") || symbol.equals("xp")
                || symbol.equals("nd") || symbol.equals("Y") || symbol.equals("Z")
                || symbol.equals("!");
    }

    /**
     * Only the four single-character operators count; "mult", "div" and "^" do not.
     */
    private static boolean isBinaryOperator(String input) {
        return input.equals("+") || input.equals("-") || input.equals("/")
                || input.equals("*");
    }

    /**
     * Entry point; isRad selects radians when true and degrees when false for the trigonometric
     * tokens.
     */
    static double evaluate(String element, boolean isRad) {
        double result = 0.0;
        String str = toPostfix(element, precedence, "(", ")");
        // An empty postfix string, from empty input or a closer without an opener, is reported as
        // code "0".
        if (str.length() != 0) {
            result = evaluatePostfix(str, isRad);
        }else
            throw new RuntimeException("0");
        return result;
    }

    // Stirling-type approximation of the factorial, used for arguments above 20.
    private static double stirlingFactorial(double argument) {
        double pi = Math.PI;
        double e = Math.E;
        // Computes sqrt(2*pi*n) * ((n + 1/(12n - 1/(10n))) / e)^n, where n is the argument.
        return sqrt(2 * pi * argument) * pow((argument + 1.0 / (12.0 * argument - 1.0 / (10.0 * argument))) / e, argument);
    }

}
