/*
 * Pairs one forecast time, kept as text, with its main values. WeatherUtils.getTempStatistic reads
 * the temperature of each entry in a day's list.
 */
package org.zj.weather.entity;

/**
 * One 3-hour forecast entry; dt_txt is "yyyy-MM-dd HH:mm:ss".
 */
public class Dataforecast {
    private String dt_txt;
    private Main main;

    public String getDt_txt() {
        return dt_txt;
    }

    public void setDt_txt(String dt_txt) {
        this.dt_txt = dt_txt;
    }

    public Main getMain() {
        return main;
    }

    public void setMain(Main main) {
        this.main = main;
    }
}
