package com.amap.api.maps;

/**
 * Stand-in for the AMap (Gaode) map SDK's map controls. The placeholder map draws no controls,
 * so the flag is only kept.
 */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
