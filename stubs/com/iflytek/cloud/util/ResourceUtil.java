// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud.util;

import android.content.Context;

/**
 * Names an engine resource (a voice or a wake word model) for the engines' parameters.
 */
public class ResourceUtil {

    public enum RESOURCE_TYPE {
        assets, res, path
    }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return (type == RESOURCE_TYPE.assets ? "fo|" : "fd|") + path;
    }
}
