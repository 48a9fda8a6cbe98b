package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

/**
 * Stand-in for the AMap (Gaode) search SDK's place search, which asks the vendor's servers. This
 * one searches the stand-in's place list (PlaceList) by text or by place id, and answers later on
 * the main thread like the SDK.
 */
public class PoiSearch {
    private static final int PAGE_SIZE = 20;

    private Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final Query asked = query;
        PlaceList.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<PoiItem> pois = new ArrayList<PoiItem>(PlaceList.search(asked.getQueryString(), null, PAGE_SIZE));
                if (listener != null) {
                    listener.onPoiSearched(new PoiResult(asked, pois), AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }

    /** The place with this id; null when the list holds none. */
    public void searchPOIIdAsyn(final String poiId) {
        PlaceList.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiItemSearched(PlaceList.byId(poiId), AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }

    /**
     * The text searched for. The stand-in's places have no categories, so the category is not kept.
     */
    public static class Query {
        private String queryString;

        public Query(String queryString, String category) {
            this.queryString = queryString;
        }

        public String getQueryString() {
            return queryString;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
