/*
 * Holds the temperature, humidity and pressure that both the current-weather answer and each
 * forecast entry carry, so WeatherEntity and Dataforecast share this one type. Temperatures stay
 * in Celsius here, and WeatherUtils converts them for display.
 */
package org.zj.weather.entity;

/**
 * The main values of a weather answer or forecast entry, in metric units.
 */
public class Main {
    private double temp;
    private int humidity;
    private double pressure;

    public double getTemp() {
        return temp;
    }

    public void setTemp(double temp) {
        this.temp = temp;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }
}
