/*
 * Runs AMap point-of-interest searches, either by POI id or by free text, and reports back through
 * a single static callback. searchPoi records the callback and a new Query in static fields,
 * creates a PoiSearch bound to the shared listener, and starts it asynchronously. Id searches
 * answer onPoiItem with one item. Text searches answer onPoiList, and a result whose query differs
 * from the latest stored one is reported as null.
 */
package cn.com.jallatec.xiaoka.map.search;

import android.content.Context;

import cn.com.jallatec.xiaoka.util.LogUtils;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.Query;

import java.util.List;

public class PoiSearchHelper {

    public static final String ID_SEARCH = "1";
    public static final String TEXT_SEARCH = "2";


    private static PoiCallback callback;


    public static void searchPoi(Context context, String searchType, String searchWord, PoiCallback poiCallback) {
        callback = poiCallback;
        // The same word serves as the text keyword and, for ID_SEARCH, as the POI id. The city
        // argument is left empty.
        query = new Query(searchWord, "");
        poiSearch = new PoiSearch(context, query);
        poiSearch.setOnPoiSearchListener(poiListener);
        // Any searchType other than the two constants starts no search, so the callback is never
        // called.
        if (ID_SEARCH.equals(searchType)) {
            poiSearch.searchPOIIdAsyn(searchWord);
        } else if (TEXT_SEARCH.equals(searchType)) {
            poiSearch.searchPOIAsyn();
        }
    }


    private static Query query;
    private static PoiSearch poiSearch;
    private static OnPoiSearchListener poiListener = new OnPoiSearchListener() {

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int rCode) {
            LogUtils.debug("返回码："+rCode);
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                if (poiItem != null ) {
                    LogUtils.debug("poiItem.getAdName():" + poiItem.getAdName());
                    callback.onPoiItem(poiItem);
                } else {
                    LogUtils.debug("没有结果，返回码：" + rCode);
                    callback.onPoiItem(null);
                }
            } else {
                LogUtils.debug("返回码错误" + rCode);
                callback.onPoiItem(null);
            }
        }

        @Override
        public void onPoiSearched(PoiResult result, int rCode) {
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                if (result != null && result.getQuery() != null) {// 搜索poi的结果
                    // If searchPoi ran again before this answer, query now holds the newer
                    // request. A list belonging to a different query is then dropped as null.
                    if (result.getQuery().equals(query)) {// 是否是同一条
                        callback.onPoiList(result.getPois());// 取得poiitem数据
                    } else {
                        LogUtils.debug("搜索条件不符" + rCode);
                        callback.onPoiList(null);
                    }
                } else {
                    LogUtils.debug("没有结果，返回码：" + rCode);
                    callback.onPoiList(null);
                }
            } else {
                LogUtils.debug("返回码错误" + rCode);
                callback.onPoiList(null);
            }
        }
    };


    /**
     * Both methods receive null for "no result" or a failed search, so implementations must check
     * before use.
     */
    public interface PoiCallback {
        public void onPoiItem(PoiItem poiItem);

        public void onPoiList(List<PoiItem> poiList);
    }
}
