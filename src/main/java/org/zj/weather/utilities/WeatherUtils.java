/*
 * Turns metric values into display text: temperatures in the chosen unit, wind as speed and
 * compass point, a day's forecast low and high, and icon codes as pictures. The unit is read from
 * WeatherPreference on every call, so a change shows at the next format.
 */
package org.zj.weather.utilities;

import android.content.Context;

import java.util.DoubleSummaryStatistics;
import java.util.List;

import org.zj.weather.Data.WeatherPreference;
import org.zj.weather.R;
import org.zj.weather.entity.Dataforecast;

/**
 * Formats the weather values for display. The services give metric values; temperatures are
 * shown in the unit that WeatherPreference holds.
 */
public class WeatherUtils {

    // eight compass sectors of 45 degrees each, starting with north
    private static final String[] WIND_DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public static double celsiusToFahrenheit(double celsius) {
        // For example, 20 °C gives 20 × 1.8 + 32 = 68 °F.
        return celsius * 1.8 + 32;
    }

    /**
     * Rounded to whole degrees.
     *
     * @param temperature degrees Celsius
     */
    public static String formatTemperature(Context context, double temperature) {
        if (WeatherPreference.isMetric(context)) {
            // Math.round rounds halves up, so 21.5 shows as 22 and -0.5 shows as 0.
            return context.getString(R.string.format_temperature_celsius, Math.round(temperature));
        }
        // Converting before rounding keeps precision: 21.4 °C gives 70.52, shown as 71 °F, whereas
        // rounding first would give 69.8 and show 70.
        return context.getString(R.string.format_temperature_fahrenheit,
                Math.round(celsiusToFahrenheit(temperature)));
    }

    public static String formatTempRange(Context context, double low, double high) {
        return context.getString(R.string.format_temp_range,
                formatTemperature(context, low), formatTemperature(context, high));
    }

    /**
     * @param windSpeed kilometres per hour
     * @param degrees   the direction that the wind comes from, 0 being north
     */
    public static String getFormattedWind(Context context, float windSpeed, float degrees) {
        return context.getString(R.string.format_wind_kmh, windSpeed, getWindDirection(degrees));
    }

    public static String getWindDirection(float degrees) {
        // Java's % keeps the sign of its left operand, so adding 360 and applying % again folds
        // negatives in: -90 gives (-90 + 360) % 360 = 270.
        double normalized = (degrees % 360 + 360) % 360;
        // Adding half a sector makes each point cover 22.5 degrees on either side. For example,
        // 350 gives 372.5 / 45 = 8.28, index 8, which % 8 wraps to N; 30 gives 1.17, which is NE.
        return WIND_DIRECTIONS[(int) ((normalized + 22.5) / 45) % 8];
    }

    /**
     * The statistics of one day's forecast temperatures: getMin() is its low, getMax() its high.
     */
    public static DoubleSummaryStatistics getTempStatistic(List<Dataforecast> dayList) {
        // An empty list gives a count of 0, with getMin() positive infinity and getMax() negative
        // infinity.
        DoubleSummaryStatistics statistics = new DoubleSummaryStatistics();
        for (Dataforecast item : dayList) {
            // An entry without main values makes this throw a NullPointerException.
            statistics.accept(item.getMain().getTemp());
        }
        return statistics;
    }

    /**
     * The picture of a condition group, from the service's icon code (such as "10d"); 0, no
     * picture, for a code that it doesn't know.
     */
    public static int getLargeWeatherIcon(String icon) {
        // Only the first two characters count, so "10d" and "10n" share one picture; null or a
        // one-character code falls to the default.
        String group = (icon == null || icon.length() < 2) ? "" : icon.substring(0, 2);
        switch (group) {
            case "01":
                return R.drawable.art_clear;
            case "02":
            case "03":
            case "04":
                return R.drawable.art_clouds;
            case "09":
            case "10":
                return R.drawable.art_rain;
            case "11":
                return R.drawable.art_storm;
            case "13":
                return R.drawable.art_snow;
            case "50":
                return R.drawable.art_fog;
            default:
                return 0;
        }
    }
}
