package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap (Gaode) map SDK's map, whose tiles come from the vendor's servers and are
 * drawn by a native renderer. This one keeps the camera, the markers and the lines laid on it and
 * the traffic flag, and has its MapView draw them on a plain background; a tap on the view
 * reaches the map click listener with the point under it.
 */
public final class AMap {
    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 19;

    private final Runnable redraw;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private LatLng target = new LatLng(39.9087, 116.3975);
    private float zoom = 10;
    private float tilt;
    private boolean trafficEnabled;
    private OnMapClickListener onMapClickListener;

    AMap(Runnable redraw) {
        this.redraw = redraw;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, redraw);
        polylines.add(polyline);
        redraw.run();
        return polyline;
    }

    /** Takes a marker or line off the map. */
    public void remove(Object item) {
        markers.remove(item);
        polylines.remove(item);
        redraw.run();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        redraw.run();
    }

    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
            target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            double span = Math.max(ne.latitude - sw.latitude, (ne.longitude - sw.longitude) * Math.cos(Math.toRadians(target.latitude)));
            // About 0.02 degrees fill the view at zoom 14; each zoom step halves the span shown.
            zoom = span <= 0 ? 17 : (float) Math.max(MIN_ZOOM, Math.min(17, 14 - Math.log(span / 0.02) / Math.log(2)));
        }
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + update.zoomBy));
        if (!Float.isNaN(update.tilt)) {
            tilt = update.tilt;
        }
        redraw.run();
    }

    public LatLng getCameraTarget() {
        return target;
    }

    public float getCameraZoom() {
        return zoom;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        redraw.run();
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    void click(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
