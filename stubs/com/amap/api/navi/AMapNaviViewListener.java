package com.amap.api.navi;

/**
 * Stand-in for the AMap (Gaode) navigation SDK: told of taps on the navigation view's controls.
 */
public interface AMapNaviViewListener {
    boolean onNaviBackClick();

    void onNaviCancel();

    void onNaviSetting();

    void onNaviMapMode(int isLock);

    void onNaviTurnClick();

    void onNextRoadClick();

    void onScanViewButtonClick();

    void onLockMap(boolean isLock);

    void onNaviViewLoaded();
}
