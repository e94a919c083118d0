/*
 * Stand-in for Google Play Services, a host program on the device that these machines lack:
 * only the members that the app calls. See the README.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** A place that the picker returns. */
public interface Place {
    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
