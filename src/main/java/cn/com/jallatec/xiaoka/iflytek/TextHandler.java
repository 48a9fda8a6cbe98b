/*
 * Declares one callback that receives a text string and returns nothing.
 */
package cn.com.jallatec.xiaoka.iflytek;

/**
 * 文本处理器
 *
 */
public interface TextHandler {

    void handle(String text);
}
