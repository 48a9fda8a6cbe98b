/*
 * The SDK's view draws the map and the guidance panels; this stub draws only a title and a back
 * button, and its other listener callbacks are never called.
 */
package com.amap.api.navi;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the AMap (Gaode) navigation SDK's navigation view, which needs a native renderer.
 * This plain placeholder shows the word "导航" and a back button ("返回") that reaches the view
 * listener's onNaviBackClick; it tells the listener once it is loaded.
 */
public class AMapNaviView extends FrameLayout {
    private AMapNaviViewListener listener;
    private AMapNaviViewOptions viewOptions = new AMapNaviViewOptions();

    public AMapNaviView(Context context) {
        super(context);
        init(context);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.rgb(58, 64, 80));
        TextView title = new TextView(context);
        title.setText("导航");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button back = new Button(context);
        back.setText("返回");
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNaviBackClick();
                }
            }
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    public void onCreate(Bundle savedInstanceState) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNaviViewLoaded();
                }
            }
        });
    }

    /**
     * onResume, onPause and onDestroy do nothing in this stub, while the SDK's view passes them on
     * to the map it contains.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        this.listener = listener;
    }

    public void setViewOptions(AMapNaviViewOptions viewOptions) {
        this.viewOptions = viewOptions;
    }

    public AMapNaviViewOptions getViewOptions() {
        return viewOptions;
    }
}
