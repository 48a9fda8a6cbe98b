/*
 * Extends PermissionGrantResult with a callback naming a permission that was denied.
 */
package cn.com.jallatec.xiaoka.interfaces;

public interface PermissionGrant2Result extends PermissionGrantResult {
    public void permissionDenied(String permission);
}
