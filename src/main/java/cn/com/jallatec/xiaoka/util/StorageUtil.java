/*
 * Returns app cache directory paths: the internal one always, and the external one only when
 * Environment reports the external storage state as MEDIA_MOUNTED.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.os.Environment;

public class StorageUtil {

    /**
     * 获取内部存储的cache路径，当应用程序卸载自动清除
     */
    public static String getCachePath(Context context) {
        return context.getCacheDir().getPath();
    }

    /**
     * 获取外部存储的cache路径，外部存储未挂载时返回null
     */
    public static String getExternalCachePath(Context context) {
        String cachePath = null;
        // When storage is not mounted the method returns null, so callers must check for null
        // before building file paths from it.
        if (isExternalStorageMounted()) {
            cachePath = context.getExternalCacheDir().getPath();
        }
        return cachePath;
    }

    public static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String status = Environment.getExternalStorageState();
        // Any state other than exactly MEDIA_MOUNTED, including a read-only mount, counts as not
        // mounted.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            mounted = true;
        }
        return mounted;
    }
}
