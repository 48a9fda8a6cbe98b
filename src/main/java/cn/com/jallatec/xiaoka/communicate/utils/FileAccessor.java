/*
 * Builds a two-level relative path from a name's first four characters, "abcdef" giving "ab/cd"
 * with Android's separator; null, empty or shorter names give null.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.text.TextUtils;

import java.io.File;

public class FileAccessor {

  public static String getSecondLevelDirectory(String name) {
    if (TextUtils.isEmpty(name) || name.length() < 4) {
      return null;
    }

    String d1 = name.substring(0, 2);
    String d2 = name.substring(2, 4);
    return d1 + File.separator + d2;
  }
}
