/*
 * Holds the current weather plus a forecast grouped by calendar day, for the fragment to fill and
 * the adapter to read. Forecast entries are keyed by the date part of their timestamp, so one day
 * can hold several entries.
 */
package org.zj.weather;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj.weather.entity.City;
import org.zj.weather.entity.Dataforecast;
import org.zj.weather.entity.ForecastEntity;
import org.zj.weather.entity.WeatherEntity;

public class WeatherforecastData {
    private City city;
    /**key is date string: yyyy-MM-dd
     * */
    private ListMultimap<String, Dataforecast> fiveDaysData;
    private WeatherEntity currentWeather;
    private static final Logger logger = LoggerFactory.getLogger(WeatherforecastData.class);

    public WeatherforecastData (){
        this.fiveDaysData = ArrayListMultimap.create();
        currentWeather = new WeatherEntity();
    }

    /**
     * This constructor leaves currentWeather null, so getDataCnt counts one less than after the
     * default constructor.
     */
    public WeatherforecastData (ForecastEntity entity){
        this.fiveDaysData = ArrayListMultimap.create();
        setForecastData(entity);
    }

    public static final DateTimeFormatter sForKey = DateTimeFormat.forPattern("yyyy-MM-dd");

    public void setCurrentData(WeatherEntity entity){
        this.currentWeather = entity;
    }

    public void setForecastData (ForecastEntity entity){

        // Entries with the same date keep their list order under that date.
        this.city = entity.getCity();
        List<Dataforecast> orgList = entity.getList();
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        // replace, not append, the previous forecast
        this.fiveDaysData.clear();
        for (Dataforecast item: orgList) {
            //key 2015-06-20 HH:mm:ss
            LocalDate localDate = fmt.parseLocalDate(item.getDt_txt());
            String dateKey = localDate.toString(sForKey);
            this.fiveDaysData.put(dateKey, item);
        }

    }

    public ListMultimap<String, Dataforecast> getFiveDaysData() {
        return fiveDaysData;
    }

    public WeatherEntity getCurrentWeather() {
        return currentWeather;
    }

    public int getDataCnt(){
        int i = 0;
        if(currentWeather != null){
            i++;
        }

        // Counts one for current weather plus one per distinct date. Entries across 5 dates with
        // current weather present give 6.
        return i + fiveDaysData.keySet().size();
    }

}
