package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap (Gaode) location SDK's fix: a Location with an error code (0 when it is
 * a fix) and the address parts of where it lies.
 */
public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo = "success";
    private String city;
    private String district;
    private String street;
    private String streetNum;

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    void setAddress(String city, String district, String street, String streetNum) {
        this.city = city;
        this.district = district;
        this.street = street;
        this.streetNum = streetNum;
    }
}
