package com.amap.api.services.core;

/**
 * Stand-in for the AMap (Gaode) search SDK's error codes: the success code its callbacks pass.
 */
public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
}
