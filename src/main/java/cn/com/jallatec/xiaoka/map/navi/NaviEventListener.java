/*
 * Implements every navigation callback as an empty method. A subclass overrides only the events it
 * reacts to, and all the others do nothing.
 */
package cn.com.jallatec.xiaoka.map.navi;

import com.amap.api.navi.AMapNaviListener;

/**
 * Navigation listener that ignores every event; the screens override the events they handle.
 */
public class NaviEventListener implements AMapNaviListener {

    @Override
    public void onCalculateRouteSuccess() {
    }

    /**
     * The errorCode is dropped, so a failed route calculation gets no reaction unless a subclass
     * overrides this.
     */
    @Override
    public void onCalculateRouteFailure(int errorCode) {
    }

    @Override
    public void onStartNavi(int naviType) {
    }

    @Override
    public void onGetNavigationText(int type, String text) {
    }

    @Override
    public void onArriveDestination() {
    }

    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }
}
