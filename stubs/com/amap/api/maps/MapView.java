package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.List;

/**
 * Stand-in for the AMap (Gaode) map SDK's map view, which needs a native renderer. This plain
 * placeholder draws its AMap's lines and markers (as dots) around the camera centre on a plain
 * background with the word "地图", and turns a tap into a map click at the point tapped.
 */
public class MapView extends View {
    private static final double METRES_PER_DEGREE = 111320;

    private final AMap map = new AMap(new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    });
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * This does nothing in this stub, as do the other lifecycle calls below; AMap's MapView needs
     * them passed on from its screen to build, run and release its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    /** Metres one pixel covers at the camera's zoom and latitude. */
    private double metresPerPixel() {
        return 156543.03392 * Math.cos(Math.toRadians(map.getCameraTarget().latitude)) / Math.pow(2, map.getCameraZoom());
    }

    /** The map point under a pixel of this view. */
    public LatLng fromScreenLocation(float x, float y) {
        LatLng c = map.getCameraTarget();
        double m = metresPerPixel();
        double lat = c.latitude - (y - getHeight() / 2f) * m / METRES_PER_DEGREE;
        double lng = c.longitude + (x - getWidth() / 2f) * m / (METRES_PER_DEGREE * Math.cos(Math.toRadians(c.latitude)));
        return new LatLng(lat, lng);
    }

    private float[] toScreen(LatLng p) {
        LatLng c = map.getCameraTarget();
        double m = metresPerPixel();
        float x = (float) (getWidth() / 2f + (p.longitude - c.longitude) * METRES_PER_DEGREE * Math.cos(Math.toRadians(c.latitude)) / m);
        float y = (float) (getHeight() / 2f - (p.latitude - c.latitude) * METRES_PER_DEGREE / m);
        return new float[]{x, y};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.isTrafficEnabled() ? Color.rgb(226, 240, 217) : Color.rgb(236, 234, 226));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        for (Polyline line : map.getPolylines()) {
            paint.setColor(line.getColor());
            paint.setAlpha((int) (255 * (1 - line.getTransparency())));
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                float[] a = toScreen(points.get(i - 1)), b = toScreen(points.get(i));
                canvas.drawLine(a[0], a[1], b[0], b[1], paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(214, 69, 65));
        for (Marker marker : map.getMapScreenMarkers()) {
            if (marker.getPosition() != null) {
                float[] p = toScreen(marker.getPosition());
                canvas.drawCircle(p[0], p[1], 12, paint);
            }
        }
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(32);
        canvas.drawText("地图", 16, 40, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - downX) < 20 && Math.abs(event.getY() - downY) < 20) {
            map.click(fromScreenLocation(event.getX(), event.getY()));
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
