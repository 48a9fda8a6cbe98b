/*
 * Holds the hot search keywords shown to users. The class loader seeds the list with built-in
 * defaults, and initCategroyTag may later replace it from the server on a background thread.
 * getHotList returns the current list, refilling the defaults whenever it is empty.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索关键词存储
 */
public class SearchHotkeywordsUtil {

    /**
     * This is the live list returned by getHotList. A background thread swaps in a new list
     * instead of changing this one.
     */
    private static volatile List<String> hotList = new ArrayList<String>();

    static {
        // Runs once when the class loads, so getHotList never starts from an empty list.
        initDefaultHot();
    }

    // 初始化热门搜索信息
    public static void initCategroyTag() {
        try {
            // Without a network, no fetch is made and the current list stays as is.
            boolean isConnected = NetworkUtil.isNetworkConnected(BaseApplication.getContext());
            if (isConnected) {
                new Thread() {
                    public void run() {
                        super.run();
                        // The fetch runs off the calling thread, so initCategroyTag returns before
                        // any server words arrive.
                        List<String> hotListServer = ServerReqMusic.getHotWords();
                        LogUtils.debug("hostList = " + hotList + ", hotListServer=" + hotListServer);
                        // A null or empty server reply keeps the current keywords rather than
                        // blanking them. A non-empty reply is copied, so later changes to the
                        // server's list don't leak in.
                        if (hotListServer != null && hotListServer.size() > 0) {
                            SearchHotkeywordsUtil.hotList = new ArrayList<String>(hotListServer);
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            LogUtils.logError("初始化热门搜索异常", e);
        }
    }

    // 初始化默认热门搜索信息
    private static void initDefaultHot() {
        // Clears and refills the list in place, so callers holding the earlier reference see the
        // defaults too.
        hotList.clear();
        hotList.add("新闻");
        hotList.add("财经");
        hotList.add("综艺");
        hotList.add("脱口秀");
        hotList.add("情感");
        hotList.add("段子");
        hotList.add("体育");
    }

    public static List<String> getHotList() {
        if (hotList == null) {
            hotList = new ArrayList<String>();
        }
        // An empty list, whether set here or cleared by a caller, is refilled with the defaults
        // before it is returned.
        if (hotList.size() == 0) {
            initDefaultHot();
        }
        return hotList;
    }
    
}
