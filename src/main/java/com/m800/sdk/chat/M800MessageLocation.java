/*
 * Holds a latitude and longitude pair with getters and setters; values are stored as given, with
 * no range check.
 */
package com.m800.sdk.chat;

/**
 * A place attached to a chat message, in degrees.
 */
public class M800MessageLocation {
    private double latitude;
    private double longitude;

    /**
     * Leaves both at 0.0, which reads as a real point rather than as no location.
     */
    public M800MessageLocation() {
    }

    public M800MessageLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
