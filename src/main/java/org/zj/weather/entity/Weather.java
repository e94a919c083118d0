/*
 * Holds one condition of a current-weather answer. WeatherUtils.getLargeWeatherIcon picks a
 * picture from the first two characters of the icon code.
 */
package org.zj.weather.entity;

/**
 * One weather condition: its description and icon code (such as "10d").
 */
public class Weather {
    private String description;
    private String icon;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
