/*
 * Receives the current-weather answer: its time, list of conditions, main values and wind. The
 * tests parse the stored current weather into this class and expect the today row to show its
 * rounded temperature and its first condition's description.
 */
package org.zj.weather.entity;

import java.util.List;

/**
 * Current weather, as the OpenWeatherMap 2.5 "weather" answer gives it. dt is epoch seconds.
 */
public class WeatherEntity {
    private long dt;
    private List<Weather> weather;
    private Main main;
    private Wind wind;

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public List<Weather> getWeather() {
        return weather;
    }

    public void setWeather(List<Weather> weather) {
        this.weather = weather;
    }

    public Main getMain() {
        return main;
    }

    public void setMain(Main main) {
        this.main = main;
    }

    public Wind getWind() {
        return wind;
    }

    public void setWind(Wind wind) {
        this.wind = wind;
    }
}
