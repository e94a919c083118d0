/*
 * Wraps the location of a geocoding result, following the nesting of the answer's JSON.
 */
package org.zj.weather.entity.google;

/**
 * Where a geocoding result lies.
 */
public class Geometry {
    private GoLocation location;

    public GoLocation getLocation() {
        return location;
    }

    public void setLocation(GoLocation location) {
        this.location = location;
    }
}
