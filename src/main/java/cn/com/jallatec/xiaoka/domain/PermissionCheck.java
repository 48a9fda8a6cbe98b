package cn.com.jallatec.xiaoka.domain;

import cn.com.jallatec.xiaoka.callback.ResultCallback;

/**
 * One dangerous permission to request and the callback told its outcome: onResult(permission)
 * once granted, and onError as well when the callback is an ErrorCallback and it was refused.
 */
public class PermissionCheck {
    public String permission;
    public ResultCallback permissionGrantResult;

    public PermissionCheck(String permission) {
        this.permission = permission;
    }

    public PermissionCheck(String permission, ResultCallback permissionGrantResult) {
        this.permission = permission;
        this.permissionGrantResult = permissionGrantResult;
    }
}
