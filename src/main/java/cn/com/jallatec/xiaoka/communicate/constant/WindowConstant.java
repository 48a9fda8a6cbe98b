/*
 * Screen width and height as shared static fields, zero until assigned.
 */
package cn.com.jallatec.xiaoka.communicate.constant;

public class WindowConstant {
    public  static int width;
    public  static int height;
}
