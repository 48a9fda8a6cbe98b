/*
 * Holds one static mutable int, starting at zero, that any code can read or change.
 */
package cn.com.jallatec.xiaoka.communicate.constant;

public class Counter {
    public static int count = 0;
}
