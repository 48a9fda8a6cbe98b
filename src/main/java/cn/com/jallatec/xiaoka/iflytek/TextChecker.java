/*
 * Declares one yes-or-no test that an implementation applies to a text string.
 */
package cn.com.jallatec.xiaoka.iflytek;

/**
 * 文本检查器
 *
 */
public interface TextChecker {
    boolean check(String text);

}
