/*
 * Pairs seven runtime permission strings with Chinese display names. A static block builds a
 * lookup map from them when the class loads.
 */
package cn.com.jallatec.xiaoka.constant;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

public class PermissionConstants {

    /**
     * 所有需要Androidshi申请权限
     */
    public static final String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Matched to permissions by index, so both arrays must keep the same order and length.
     */
    public static final String[] permissionNames = {
            "电话",
            "通讯录",
            "位置信息",
            "相机",
            "麦克风",
            "短信",
            "存储"
    };

    public static final Map<String, String> permissionNameMap = new HashMap<>();

    static {
        // Runs once at class load; extra names are ignored, but a shorter names array throws
        // during class initialization.
        for (int i = 0; i < permissions.length; i++)
            permissionNameMap.put(permissions[i], permissionNames[i]);
    }

}
