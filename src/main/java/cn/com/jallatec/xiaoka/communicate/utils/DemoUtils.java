/*
 * Maps a null string to an empty one and returns any other value unchanged.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

public class DemoUtils {

  public static String nullAsNil(String value) {
    return value == null ? "" : value;
  }

}
