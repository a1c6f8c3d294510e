package buba.electric.mobileelectrician.percent;

/**
 * Computes the token string that PercentCalculator builds: one number, or two numbers joined by
 * one operator. A leading "$" marks a negative first number. Failures throw RuntimeException
 * whose message is a code: "0" for an unreadable expression, "1" for division by zero, "2" and
 * "3" for a result beyond the double range.
 */
class ExpressionConverter {

    /**
     * Operators: + - * / as usual, "z" for "X of Y" (X as a percentage of Y), "y" for "X% of Y",
     * "<" and ">" for the percentage by which X is less or greater than Y. "m", "t", "d", "p", "Z"
     * and "Y" are "<", ">", "/", "*", "z" and "y" with a negative Y. A "%" after a number divides
     * it by 100, except after Y with + and -, where Y% is taken of X: "200+10%" gives 220.
     */
    static double convert(String expression) {
        String s = expression.startsWith("$") ? expression.substring(1) : expression;
        int end = numberEnd(s, 0);
        double first = parseNumber(s.substring(0, end));
        if (end < s.length() && s.charAt(end) == '%') {
            first = first / 100;
            end++;
        }
        if (end == s.length()) {
            return checkResult(first);
        }

        char operator = s.charAt(end);
        boolean negative = "mtdpZY".indexOf(operator) >= 0;
        int start = end + 1;
        end = numberEnd(s, start);
        double second = parseNumber(s.substring(start, end));
        boolean percent = end < s.length() && s.charAt(end) == '%';
        if (percent) {
            end++;
        }
        if (end != s.length()) {
            throw new RuntimeException("0");
        }
        if (negative) {
            second = -second;
        }
        // Y% as a plain number, used by every operator except + and -
        double part = percent ? second / 100 : second;

        double result;
        switch (operator) {
            case '+':
                result = percent ? first + first * second / 100 : first + second;
                break;
            case '-':
                result = percent ? first - first * second / 100 : first - second;
                break;
            case '*':
            case 'p':
                result = first * part;
                break;
            case '/':
            case 'd':
                if (part == 0)
                    throw new RuntimeException("1");
                result = first / part;
                break;
            case 'z':
            case 'Z':
                if (part == 0)
                    throw new RuntimeException("1");
                result = first / part * 100;
                break;
            case 'y':
            case 'Y':
                result = first * part / 100;
                break;
            case '<':
            case 'm':
                if (part == 0)
                    throw new RuntimeException("1");
                result = (part - first) / part * 100;
                break;
            case '>':
            case 't':
                if (part == 0)
                    throw new RuntimeException("1");
                result = (first - part) / part * 100;
                break;
            default:
                throw new RuntimeException("0");
        }
        return checkResult(result);
    }

    /**
     * Index just past the number that starts at from: an optional "-" at the very start of the
     * text, then digits and dots.
     */
    private static int numberEnd(String s, int from) {
        int i = from;
        if (i == 0 && i < s.length() && s.charAt(i) == '-') {
            i++;
        }
        while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
            i++;
        }
        return i;
    }

    private static double parseNumber(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw new RuntimeException("0");
        }
    }

    private static double checkResult(double result) {
        if (result == Double.POSITIVE_INFINITY)
            throw new RuntimeException("2");
        if (result == Double.NEGATIVE_INFINITY)
            throw new RuntimeException("3");
        return result;
    }
}
