/*
 * Declares one boolean test of whether a given text string matches.
 */
package cn.com.jallatec.xiaoka.iflytek;

/**
 * 文本匹配器
 *
 */
public interface TextMatcher {

    boolean matches(String text);

}
