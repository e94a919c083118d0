/*
 * Stand-in for Google Play Services, a host program on the device that these machines lack:
 * only the members that the app calls. See the README.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Keeps the values as given, unlike the library's LatLng, which clamps latitude to -90..90 and
     * wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
