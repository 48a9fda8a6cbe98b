/*
 * Builds the map of audio ids to times used for recommendation filtering. It starts from a fresh
 * map and takes the local store's map instead when that map is null or empty.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 推荐过滤功能类
 */
public class RecommendFilterUtil {

    /**
     * * 获取过滤音频Id列表，服务器无数据时改用本地 *
     *
     * @return Map<String, Integer> Key :AudioId , Value : times
     */
    public static Map<String, Integer> getFilterAudioIds() {
        // 服务器过滤音频Id列表
        Map<String, Integer> filterIntegerMap = new HashMap<String, Integer>();
        try {
            LogUtils.debug("服务器filterIntegerMap=" + filterIntegerMap);
        } catch (Exception e) {
            LogUtils.logError("获取服务器FilterAudioIds异常", e);
        }
        // An empty map counts as a failed server fetch. Whatever the local lookup returns is
        // passed back unchanged.
        if (filterIntegerMap == null || filterIntegerMap.isEmpty()) {
            // 本地过滤
            LogUtils.debug("获取服务器过滤AudioIds失败，改用本地");
            filterIntegerMap = LeachBroUtil.queryBrocast("leach_brocast");
            LogUtils.debug("本地filterIntegerMap=" + filterIntegerMap);
        }
        return filterIntegerMap;
    }
}
