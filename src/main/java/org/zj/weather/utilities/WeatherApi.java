/*
 * Builds request URLs, as strings, for current weather and forecast by point or by city name, and
 * for reverse geocoding of a point. Every weather URL goes through weather(), which takes the base
 * URL, appends the path and metric units, and then the key, before the point or the city is added.
 * The properties are read again on every call, so setting one takes effect from the next URL
 * built.
 */
package org.zj.weather.utilities;

import android.net.Uri;

/**
 * Builds the URLs of the weather service (OpenWeatherMap 2.5, metric units) and of the geocoding
 * service (Google Geocoding API). Each base URL and key is a setting, a system property, so that
 * a run can point the app at another server; the defaults are the public services, with no key.
 */
public class WeatherApi {

    public static final String WEATHER_BASE_URL = "weather.api.url";
    public static final String WEATHER_KEY = "weather.api.key";
    public static final String GEOCODE_BASE_URL = "geocode.api.url";
    public static final String GEOCODE_KEY = "geocode.api.key";

    public static String buildCurWeatherUriWithLatLng(double lat, double lng) {
        return weatherAt("weather", lat, lng);
    }

    public static String buildForecastUriWithLatLng(double lat, double lng) {
        return weatherAt("forecast", lat, lng);
    }

    public static String buildCurWeaUriWithCity(String city) {
        // The Uri builder encodes the value, so a name with spaces or commas, such as "Paris,
        // France", stays a single parameter.
        return weather("weather").appendQueryParameter("q", city).build().toString();
    }

    public static String buildForecastUriWithCity(String city) {
        return weather("forecast").appendQueryParameter("q", city).build().toString();
    }

    /**
     * Reverse geocoding of a point, keeping only results of the given type (such as "political"
     * or "locality").
     */
    public static String buildGooGeoCodeCityFilterUri(double lat, double lng, String resultType) {
        // A point (51.5, -0.13) gives latlng 51.5,-0.13 from the doubles' own text, and the
        // builder encodes the comma as %2C.
        Uri.Builder builder = Uri.parse(System.getProperty(GEOCODE_BASE_URL,
                "https://maps.googleapis.com/maps/api/geocode/json")).buildUpon()
                .appendQueryParameter("latlng", lat + "," + lng)
                .appendQueryParameter("result_type", resultType);
        return withKey(builder, "key", GEOCODE_KEY).build().toString();
    }

    private static String weatherAt(String path, double lat, double lng) {
        return weather(path).appendQueryParameter("lat", String.valueOf(lat))
                .appendQueryParameter("lon", String.valueOf(lng)).build().toString();
    }

    private static Uri.Builder weather(String path) {
        // appendPath keeps any path the base URL already has, so the default base gains /weather
        // or /forecast after its own path.
        Uri.Builder builder = Uri.parse(System.getProperty(WEATHER_BASE_URL,
                "https://api.openweathermap.org/data/2.5")).buildUpon()
                .appendPath(path)
                .appendQueryParameter("units", "metric");
        return withKey(builder, "appid", WEATHER_KEY);
    }

    private static Uri.Builder withKey(Uri.Builder builder, String name, String property) {
        // An unset or empty property adds no key parameter at all, rather than an empty one.
        String key = System.getProperty(property, "");
        return key.isEmpty() ? builder : builder.appendQueryParameter(name, key);
    }
}
