package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap (Gaode) search SDK: the address found at a point. All parts are null
 * where nothing lies near the point.
 */
public class RegeocodeAddress {
    private String formatAddress;
    private String province;
    private String city;

    RegeocodeAddress(String formatAddress, String province, String city) {
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
