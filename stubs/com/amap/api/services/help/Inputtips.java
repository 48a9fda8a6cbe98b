package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap (Gaode) search SDK's input tips, which ask the vendor's servers. This one
 * suggests up to ten places of the stand-in's place list (PlaceList) that match the typed text,
 * later on the main thread like the SDK.
 */
public class Inputtips {
    private static final int MAX_TIPS = 10;

    private InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        PlaceList.post(new Runnable() {
            @Override
            public void run() {
                List<Tip> tips = new ArrayList<Tip>();
                for (PoiItem p : PlaceList.search(query.getKeyword(), query.getCity(), MAX_TIPS)) {
                    tips.add(new Tip(p.getTitle(), p.getPoiId(), p.getLatLonPoint()));
                }
                if (listener != null) {
                    listener.onGetInputtips(tips, AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tipList, int rCode);
    }
}
