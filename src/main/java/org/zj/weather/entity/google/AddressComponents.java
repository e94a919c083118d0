/*
 * Holds the full name of one address part, under a field name that follows the geocoding answer's
 * key, underscore included.
 */
package org.zj.weather.entity.google;

/**
 * One part of a geocoded address, such as the locality or the country.
 */
public class AddressComponents {
    private String long_name;

    public String getLong_name() {
        return long_name;
    }

    public void setLong_name(String long_name) {
        this.long_name = long_name;
    }
}
