package com.amap.api.navi.view;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap (Gaode) navigation SDK's route overlay: the route as a line through its
 * points with markers at start and end, a see-through level, and a camera move that shows it all.
 */
public class RouteOverLay {
    private static final int ROUTE_COLOUR = 0xFF3A8EE6;
    private static final int TRAFFIC_COLOUR = 0xFF2DB84D;

    private final AMap map;
    private final AMapNaviPath path;
    private final List<Marker> markers = new ArrayList<Marker>();
    private Polyline line;
    private boolean trafficLine;
    private float transparency;

    /**
     * The context is ignored in this stub, while the SDK's overlay uses it to load its route and
     * marker images.
     */
    public RouteOverLay(AMap map, AMapNaviPath path, Context context) {
        this.map = map;
        this.path = path;
    }

    /** Draws the line in traffic colour (free-flowing) rather than the plain route colour. */
    public void setTrafficLine(boolean trafficLine) {
        this.trafficLine = trafficLine;
    }

    public void addToMap() {
        removeFromMap();
        // With the traffic line on, this stub gives the whole line one free-flowing colour, while
        // the SDK colours each stretch by its live traffic.
        PolylineOptions options = new PolylineOptions().color(trafficLine ? TRAFFIC_COLOUR : ROUTE_COLOUR);
        for (NaviLatLng p : path.getCoordList()) {
            options.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        line = map.addPolyline(options);
        line.setTransparency(transparency);
        List<LatLng> points = options.getPoints();
        markers.add(map.addMarker(new MarkerOptions().position(points.get(0))));
        markers.add(map.addMarker(new MarkerOptions().position(points.get(points.size() - 1))));
    }

    public void removeFromMap() {
        if (line != null) {
            map.remove(line);
            line = null;
        }
        for (Marker marker : markers) {
            map.remove(marker);
        }
        markers.clear();
    }

    public void zoomToSpan() {
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (NaviLatLng p : path.getCoordList()) {
            bounds.include(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
    }

    /** 0 is opaque, 1 fully see-through. */
    public void setTransparency(float transparency) {
        this.transparency = transparency;
        if (line != null) {
            line.setTransparency(transparency);
        }
    }
}
