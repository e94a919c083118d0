/*
 * Holds the city name that the forecast answer is parsed into, through its getter and setter.
 */
package org.zj.weather.entity;

/**
 * The place that a forecast is for.
 */
public class City {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
