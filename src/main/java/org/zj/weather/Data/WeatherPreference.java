/*
 * Reads and writes the temperature unit in the default shared preferences, stored as one of two
 * string resources under a key resource. Also builds the keys under which each extra city's place,
 * current weather and forecast are kept.
 */
package org.zj.weather.Data;

import android.content.Context;
import android.preference.PreferenceManager;

import org.zj.weather.R;

/**
 * The app's settings and the keys of the "weather_store" preferences.
 */
public class WeatherPreference {

    public static void setTemperatureMetric(Context context) {
        setTemperatureUnits(context, context.getString(R.string.pref_units_metric));
    }

    public static void setTemperatureImperial(Context context) {
        setTemperatureUnits(context, context.getString(R.string.pref_units_imperial));
    }

    /**
     * Metric unless the imperial unit is stored.
     */
    public static boolean isMetric(Context context) {
        // With nothing stored, the default is the metric string, so a fresh install shows Celsius.
        String units = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_temp_units_key),
                        context.getString(R.string.pref_units_metric));
        return !context.getString(R.string.pref_units_imperial).equals(units);
    }

    // the place, current weather and forecast stored for a city slot (1 to 5)
    public static String getKey4City(int index) {
        // Slot 3, for example, gives "other_city_address_3"; the three keys of one slot differ
        // only in their prefix.
        return "other_city_address_" + index;
    }

    public static String getKey4Weather(int index) {
        return "other_city_weather_" + index;
    }

    public static String getKey4Forecast(int index) {
        return "other_city_forecast_" + index;
    }

    private static void setTemperatureUnits(Context context, String units) {
        // apply() changes the in-memory preferences at once and writes to disk in the background,
        // so a following isMetric call already sees the new unit.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_temp_units_key), units)
                .apply();
    }
}
