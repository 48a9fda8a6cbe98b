/*
 * evaluate rewrites Chinese operator words to symbols, drops a trailing "equals how much" phrase
 * and turns Chinese numerals into digits, then parses by recursive descent: sum calls product,
 * which calls factor, all advancing the shared pos. Division keeps six decimals, rounding half up.
 * Dividing by zero gives the refusal text; any other parse failure or leftover input gives null.
 */
package servers.robot;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Part of the chat robot's replacement: works out a spoken sum such as "三加五等于几" or
 * "12*(3+4)" (digits or Chinese numerals up to the thousands; 加 减 乘 除 and + - * /).
 */
final class Arithmetic {

    private final String s;
    private int pos;

    private Arithmetic(String s) {
        this.s = s;
    }

    /** The answer text, or null when the question is no sum. */
    static String evaluate(String question) {
        String e = question.replace("乘以", "*").replace("除以", "/").replace("加上", "+").replace("减去", "-")
                .replace('加', '+').replace('减', '-').replace('乘', '*').replace('除', '/')
                .replace('×', '*').replace('÷', '/').replace('（', '(').replace('）', ')')
                .replaceAll("(等于|是)?(多少|几)?[?？吗呢]*$", "")
                .replaceAll("\\s", "");
        e = numerals(e);
        if (!e.matches("[0-9.+\\-*/()]+") || !e.matches(".*[0-9].*[+\\-*/].*[0-9].*")) {
            return null;
        }
        try {
            Arithmetic a = new Arithmetic(e);
            BigDecimal v = a.sum();
            if (a.pos != e.length()) {
                return null;
            }
            v = v.stripTrailingZeros();
            return "等于" + (v.scale() < 0 ? v.setScale(0).toPlainString() : v.toPlainString());
        } catch (ArithmeticException ex) {
            return "除数不能为零";
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private BigDecimal sum() {
        BigDecimal v = product();
        while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
            char op = s.charAt(pos++);
            BigDecimal r = product();
            v = op == '+' ? v.add(r) : v.subtract(r);
        }
        return v;
    }

    private BigDecimal product() {
        BigDecimal v = factor();
        while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
            char op = s.charAt(pos++);
            BigDecimal r = factor();
            v = op == '*' ? v.multiply(r) : v.divide(r, 6, RoundingMode.HALF_UP);
        }
        return v;
    }

    private BigDecimal factor() {
        if (s.charAt(pos) == '-') {
            pos++;
            return factor().negate();
        }
        if (s.charAt(pos) == '(') {
            pos++;
            BigDecimal v = sum();
            if (s.charAt(pos++) != ')') {
                throw new IllegalArgumentException("missing )");
            }
            return v;
        }
        int start = pos;
        while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
            pos++;
        }
        return new BigDecimal(s.substring(start, pos));
    }

    /** Chinese numerals (零 to 九千九百九十九, 两 for 二) become digits. */
    private static String numerals(String e) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < e.length()) {
            int j = i;
            while (j < e.length() && "零一二两三四五六七八九十百千".indexOf(e.charAt(j)) >= 0) {
                j++;
            }
            if (j == i) {
                out.append(e.charAt(i++));
                continue;
            }
            out.append(chineseNumber(e.substring(i, j)));
            i = j;
        }
        return out.toString();
    }

    private static long chineseNumber(String t) {
        long total = 0;
        long digit = 0;
        for (char c : t.toCharArray()) {
            int d = "零一二三四五六七八九".indexOf(c);
            if (c == '两') {
                d = 2;
            }
            if (d >= 0) {
                digit = d;
            } else {
                int unit = c == '十' ? 10 : c == '百' ? 100 : 1000;
                total += (digit == 0 && unit == 10 ? 1 : digit) * unit;
                digit = 0;
            }
        }
        return total + digit;
    }
}
