/*
 * Exposes the app's custom push-message permission name as a compile-time constant.
 */
package cn.com.jallatec.xiaoka;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "cn.com.jallatec.xiaoka.permission.JPUSH_MESSAGE";
  }
}
