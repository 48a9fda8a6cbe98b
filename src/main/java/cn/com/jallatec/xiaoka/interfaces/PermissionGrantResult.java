/*
 * Callback that receives the name of a permission that was granted.
 */
package cn.com.jallatec.xiaoka.interfaces;

public interface PermissionGrantResult {
    public void permissionGranted(String permission);
}
