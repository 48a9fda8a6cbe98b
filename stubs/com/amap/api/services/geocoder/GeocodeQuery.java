package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap (Gaode) search SDK: an address to geocode. The stand-in looks it up in
 * its whole place list, whatever city is given.
 */
public class GeocodeQuery {
    private String locationName;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
    }

    public String getLocationName() {
        return locationName;
    }
}
