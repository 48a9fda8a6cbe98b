package com.amap.api.navi;

/**
 * Stand-in for the AMap (Gaode) navigation SDK's listener: told of route planning, of the
 * guidance texts, and of navigation's start and arrival.
 */
public interface AMapNaviListener {
    void onCalculateRouteSuccess();

    void onCalculateRouteFailure(int errorCode);

    void onStartNavi(int naviType);

    void onGetNavigationText(int type, String text);

    void onArriveDestination();

    void onEndEmulatorNavi();

    void onReCalculateRouteForYaw();

    void onReCalculateRouteForTrafficJam();
}
