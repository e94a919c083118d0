/*
 * The device's Geocoder, part of the device's stand-in (see Device and the README): it finds an
 * address at whatever point it is asked about, as a phone's geocoding backend would. Robolectric
 * puts it in place of Geocoder's own shadow (robolectric.properties).
 */
package org.zj.weather.standin;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return maxResults > 0 ? Collections.singletonList(address) : Collections.emptyList();
    }
}
