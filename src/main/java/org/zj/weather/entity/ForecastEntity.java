/*
 * Receives the parsed forecast answer: the entry count, the city and the list of timed entries.
 * The tests expect a stored forecast to hold "cnt":40, that is, forty 3-hour entries.
 */
package org.zj.weather.entity;

import java.util.List;

/**
 * The OpenWeatherMap 2.5 5-day/3-hour "forecast" answer.
 */
public class ForecastEntity {
    private int cnt;
    private City city;
    private List<Dataforecast> list;

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public List<Dataforecast> getList() {
        return list;
    }

    public void setList(List<Dataforecast> list) {
        this.list = list;
    }
}
