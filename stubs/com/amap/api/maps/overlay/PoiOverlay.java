package com.amap.api.maps.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap (Gaode) map SDK's place overlay: one marker per place, and a camera move
 * that shows them all.
 */
public class PoiOverlay {
    private final AMap map;
    private final List<PoiItem> pois;
    private final List<Marker> markers = new ArrayList<Marker>();

    public PoiOverlay(AMap map, List<PoiItem> pois) {
        this.map = map;
        this.pois = pois;
    }

    public void addToMap() {
        for (PoiItem poi : pois) {
            // Markers here get only a position; AMap's overlay also gives each one the place's
            // title and snippet.
            markers.add(map.addMarker(new MarkerOptions().position(position(poi))));
        }
    }

    public void removeFromMap() {
        for (Marker marker : markers) {
            map.remove(marker);
        }
        markers.clear();
    }

    public void zoomToSpan() {
        if (pois.isEmpty()) {
            return;
        }
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (PoiItem poi : pois) {
            bounds.include(position(poi));
        }
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 5));
    }

    private static LatLng position(PoiItem poi) {
        return new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());
    }
}
