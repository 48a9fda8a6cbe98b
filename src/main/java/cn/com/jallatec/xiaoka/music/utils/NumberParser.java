/*
 * Maps the Arabic numerals 1 to 10, or the single Chinese numerals for one to ten, to their int
 * value.
 */
package cn.com.jallatec.xiaoka.music.utils;

public class NumberParser<T> {
    public static int parseNumber(String numberStr) {
        // Anything else, such as "11", "十一" or " 3" with a leading space, leaves -1. A null
        // argument throws NullPointerException on the first equals call.
        int num = -1;
        if (numberStr.equals("1") || numberStr.equals("一")) {
            num = 1;
        } else if (numberStr.equals("2") || numberStr.equals("二")) {
            num = 2;
        } else if (numberStr.equals("3") || numberStr.equals("三")) {
            num = 3;
        } else if (numberStr.equals("4") || numberStr.equals("四")) {
            num = 4;
        } else if (numberStr.equals("5") || numberStr.equals("五")) {
            num = 5;
        } else if (numberStr.equals("6") || numberStr.equals("六")) {
            num = 6;
        } else if (numberStr.equals("7") || numberStr.equals("七")) {
            num = 7;
        } else if (numberStr.equals("8") || numberStr.equals("八")) {
            num = 8;
        } else if (numberStr.equals("9") || numberStr.equals("九")) {
            num = 9;
        } else if (numberStr.equals("10") || numberStr.equals("十")) {
            num = 10;
        }

        return num;
    }
}
