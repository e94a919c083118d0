/*
 * Holds one reverse-geocoding result: the full address text, its separate named parts, and its
 * geometry, whose location gives the point in degrees. The field names follow the answer's keys,
 * underscores included.
 */
package org.zj.weather.entity.google;

import java.util.List;

/**
 * One geocoding result.
 */
public class GoAddress {
    private String formatted_address;
    private List<AddressComponents> address_components;
    private Geometry geometry;

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public List<AddressComponents> getAddress_components() {
        return address_components;
    }

    public void setAddress_components(List<AddressComponents> address_components) {
        this.address_components = address_components;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
