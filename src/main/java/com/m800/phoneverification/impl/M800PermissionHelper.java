/*
 * Checks at runtime whether the app holds a permission, and pairs each permission the verification
 * flow uses with the error reported when it is missing.
 */
package com.m800.phoneverification.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.m800.phoneverification.api.M800VerificationError;

public class M800PermissionHelper {
  private static final String TAG = M800PermissionHelper.class.getSimpleName();

  public static boolean isGranted(Context context, Permissions permission) {
      // Counts as granted if either the calling process or this app holds the permission.
      int permissionResult = context.checkCallingOrSelfPermission(permission.permissionName);
      CommonLog.debug(M800PermissionHelper.TAG, "checkPermissionGranted " + permission.permissionName + " " + permissionResult);
      return permissionResult == PackageManager.PERMISSION_GRANTED;
  }

  public enum Permissions {

    Internet(Manifest.permission.INTERNET, M800VerificationError.PermissionMissing_Internet),
    AccessNetworkState(Manifest.permission.ACCESS_NETWORK_STATE, M800VerificationError.PermissionMissing_AccessNetworkState),
    CallPhone(Manifest.permission.CALL_PHONE, M800VerificationError.PermissionMissing_CallPhone),
    ReadPhoneState(Manifest.permission.READ_PHONE_STATE, M800VerificationError.PermissionMissing_ReadPhoneState),
    /**
     * The call-log permissions have no error of their own, so their error field is null.
     */
    WriteCallLog(Manifest.permission.WRITE_CALL_LOG, null),
    ReadCallLog(Manifest.permission.READ_CALL_LOG, null),
    ReceiveSMS(Manifest.permission.RECEIVE_SMS, M800VerificationError.PermissionMissing_ReceiveSMS),

    ;

    String permissionName;
    M800VerificationError error;
    Permissions(String permissionName, M800VerificationError error) {
      this.permissionName = permissionName;
      this.error = error;
    }
  }
}
