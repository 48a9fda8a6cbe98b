/*
 * A mutable bean for a drop point: each of the four fields has a getter and a setter, and toString
 * prints all four.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * The map point where a music egg is dropped.
 */
public class EggPosition implements Serializable {
    /**
     * Latitude and longitude are plain doubles that default to 0.0 until set, so an unset position
     * reads as 0,0 rather than as missing.
     */
    private double latitude;
    private double longitude;
    /**
     * Both address texts stay null until set, and toString then prints them as "null".
     */
    private String cityName;
    private String fulladdress;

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

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getFulladdress() {
        return fulladdress;
    }

    public void setFulladdress(String fulladdress) {
        this.fulladdress = fulladdress;
    }

    @Override
    public String toString() {
        return "EggPosition{" +
            "latitude=" + latitude +
            ", longitude=" + longitude +
            ", cityName=" + cityName +
            ", fulladdress=" + fulladdress +
            '}';
    }
}
