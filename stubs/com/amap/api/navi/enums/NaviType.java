package com.amap.api.navi.enums;

/**
 * Stand-in for the AMap (Gaode) navigation SDK's navigation kinds.
 */
public final class NaviType {
    public static final int GPS = 1;
    public static final int EMULATOR = 2;

    private NaviType() {
    }
}
