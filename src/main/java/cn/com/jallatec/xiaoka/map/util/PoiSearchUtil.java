/*
 * Runs an AMap POI search, either a lookup by POI id or a keyword search, and forwards the outcome
 * to one PoiSearchCallBack. The query, search object and callback sit in static fields, so each
 * call replaces those of the previous call. The shared listener passes keyword results to
 * getPoiListResult and id results to getPoiResult. It hands over null for a failed response code,
 * an empty result or, for keyword searches, a result whose query no longer equals the stored one.
 */
package cn.com.jallatec.xiaoka.map.util;

import android.content.Context;

import cn.com.jallatec.xiaoka.util.LogUtils;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.List;

/**
 * 兴趣点搜索
 */
public class PoiSearchUtil {

    /**
     * Kept so the listener can tell whether a result belongs to the latest query; replaced on
     * every call.
     */
    private static PoiSearch.Query query;// Poi查询条件类
    private static PoiSearch mPoiSearch;
    private static PoiSearchCallBack mPoiSearchCallBack;

    /**
     * 开始进行poi搜索
     */
    public static void doSearchQuery(Context mContext, String type, String queryCondition, PoiSearchCallBack poiSearchCallBack) {
        mPoiSearchCallBack = poiSearchCallBack;
        // The empty type string means no POI category is given.
        query = new PoiSearch.Query(queryCondition, "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型
        mPoiSearch = new PoiSearch(mContext, query);
        mPoiSearch.setOnPoiSearchListener(mOnPoiSearchListener);
        // Type "1" treats queryCondition as a POI id and "2" runs a keyword search; any other
        // value builds the query but starts nothing, so the callback is never called.
        if ("1".equals(type)) {
            mPoiSearch.searchPOIIdAsyn(queryCondition);// 异步搜索
        } else if ("2".equals(type)) {
            mPoiSearch.searchPOIAsyn();
        }
    }

    private static PoiSearch.OnPoiSearchListener mOnPoiSearchListener = new PoiSearch.OnPoiSearchListener() {

        /**
         * POI查询结果回调
         *
         * @param result
         * @param rCode
         */
        @Override
        public void onPoiSearched(PoiResult result, int rCode) {
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                if (result != null && result.getQuery() != null) {// 搜索poi的结果
                    // After a newer call replaces query, a late result from an earlier search no
                    // longer equals it and is reported as null.
                    if (result.getQuery().equals(query)) {// 是否是同一条
                        // getPois() may be an empty list; PlaceDecodeUtil treats empty the same as
                        // null.
                        mPoiSearchCallBack.getPoiListResult(result.getPois());
                    } else {
                        LogUtils.debug("搜索条件不符" + rCode);
                        mPoiSearchCallBack.getPoiListResult(null);
                    }
                } else {
                    LogUtils.debug("没有结果，返回码：" + rCode);
                    mPoiSearchCallBack.getPoiListResult(null);
                }
            } else {
                LogUtils.debug("返回码错误" + rCode);
                mPoiSearchCallBack.getPoiListResult(null);
            }
        }

        /**
         * POI信息查询回调
         *
         * @param poiItem
         * @param rCode
         */
        @Override
        public void onPoiItemSearched(PoiItem poiItem, int rCode) {
            LogUtils.debug("返回码：" + rCode);
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                if (poiItem != null) {
                    //返回行政区名称
                    LogUtils.debug("poiItem.getAdName():" + poiItem.getAdName());
                    // Only id lookups end here, so this is the one place getPoiResult receives a
                    // found item.
                    mPoiSearchCallBack.getPoiResult(poiItem);
                } else {
                    LogUtils.debug("没有结果，返回码：" + rCode);
                    mPoiSearchCallBack.getPoiResult(null);
                }
            } else {
                LogUtils.debug("返回码错误" + rCode);
                mPoiSearchCallBack.getPoiResult(null);
            }
        }
    };

    /**
     * A type "1" search answers through getPoiResult and a type "2" search through
     * getPoiListResult; either may pass null.
     */
    public interface PoiSearchCallBack {
        void getPoiResult(PoiItem poiItem);

        void getPoiListResult(List<PoiItem> poiItemList);
    }

}
