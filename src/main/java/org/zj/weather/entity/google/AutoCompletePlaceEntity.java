/*
 * Holds a picked place's name, address and coordinates. It is saved as JSON under a city slot key
 * from WeatherPreference.getKey4City, with the keys name, address, latitude and longitude, as the
 * tests write it. The tests expect the page title to equal the address.
 */
package org.zj.weather.entity.google;

/**
 * A place picked in the place picker, stored as JSON for a city page.
 */
public class AutoCompletePlaceEntity {
    private String name;
    private String address;
    private double latitude;
    private double longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
