/*
 * Supplies a map from string keys to integer counts for the "leach_brocast" key. The map created
 * first never receives entries, so the emptiness check always passes and the method returns
 * whatever LeachBroUtil.queryTimes gives back.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * getFilterAudioIds
 */

public class FilterAudioIds {
    public static Map<String, Integer> getFilterAudioIds() {
        Map<String, Integer> filterIntegerMap = new HashMap<>();
        try {
            LogUtils.debug("服务器filterIntegerMap=" + filterIntegerMap);
        } catch (Exception e) {
            LogUtils.logError("获取服务器FilterAudioIds异常", e);
        }

        //请求本地
        if (filterIntegerMap == null || filterIntegerMap.isEmpty()) {
            filterIntegerMap = LeachBroUtil.queryTimes("leach_brocast");
            LogUtils.debug("本地filterIntegerMap=" + filterIntegerMap);
        }

        return filterIntegerMap;
    }
}
