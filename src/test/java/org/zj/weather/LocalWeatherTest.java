/*
 * Robolectric tests of the local-weather page. They cover the first start after location is
 * granted, stored data shown again after a restart, refetching once the data is an hour old, a
 * pending location request, a slow geocoder, and the prompts for location and network failures.
 * Each test drives one device object, held as a JUnit rule, through start, the permission answer
 * and a location fix. It then waits until rows or prompts appear, counting how many weather and
 * geocode requests the services answered.
 */
package org.zj.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zj.weather.entity.WeatherEntity;
import org.zj.weather.standin.Device;
import org.zj.weather.standin.DeviceGeocoder;
import org.zj.weather.utilities.WeatherApi;

@RunWith(RobolectricTestRunner.class)
public class LocalWeatherTest {

    @Rule
    public final Device device = new Device();

    private void showLondon() {
        device.start();
        device.answerPermissionDialog(true);
        device.locate(51.5074, -0.1278);
        // The wait ends when six rows show: the today row first and the day rows after it, as the
        // first test checks.
        assertTrue(device.idleUntil(() -> device.rows().size() == 6));
    }

    private String string(int id) {
        return device.activity().getString(id);
    }

    @Test
    public void firstStartLocatesTheDeviceAndShowsItsWeather() {
        showLondon();

        assertEquals("London, United Kingdom", device.title());
        SharedPreferences store = device.activity().getSharedPreferences("weather_store", Context.MODE_PRIVATE);
        // The located place, the forecast and the current weather are each stored as JSON under
        // their own key in "weather_store"; a full forecast has 40 entries.
        assertTrue(store.getString("city_google_entity", "").contains("London"));
        assertTrue(store.getString("cur_city_forecast", "").contains("\"cnt\":40"));
        WeatherEntity weather = JSON.parseObject(store.getString("cur_city_weather", ""), WeatherEntity.class);
        String today = device.rows().get(0);
        // The expected text is built from the stored weather itself, so the check holds for
        // whatever temperature the service answered, rounded as formatTemperature rounds it in
        // Celsius.
        assertTrue(today, today.contains(Math.round(weather.getMain().getTemp()) + "°C"));
        assertTrue(today, today.contains(weather.getWeather().get(0).getDescription()));
        // A day row reads as a date, a comma and some text, then " | low°C / high°C", where either
        // value may be negative.
        assertTrue(device.rows().get(1), device.rows().get(1).matches("\\d{4}-\\d\\d-\\d\\d,.+ \\| -?\\d+°C / -?\\d+°C"));
    }

    @Test
    public void storedWeatherShowsAtOnceAndIsFetchedAgainWhenAnHourOld() {
        showLondon();
        // One weather answer so far, from the first start.
        assertEquals(1, device.services.answers("weather"));

        device.restart();
        // The rows and the title are checked before any wait, which is what "at once" means here.
        assertEquals(6, device.rows().size());
        assertEquals("London, United Kingdom", device.title());
        // Idling 300 ms gives any fetch time to be answered; the count staying at 1 shows that
        // weather less than an hour old is not fetched again.
        device.idleFor(300);
        assertEquals(1, device.services.answers("weather"));

        // Moving the clock on an hour makes the stored weather old enough for the next restart to
        // fetch it.
        device.later(Duration.ofMinutes(60));
        device.restart();
        assertTrue(device.idleUntil(() -> device.services.answers("weather") == 2));
    }

    @Test
    public void aFixInTheSameCityFetchesOnlyWhenTheWeatherIsAnHourOld() {
        showLondon();

        // A second fix a few hundred metres away, in the same city, is geocoded again, as the
        // geocode count of 2 shows, but within the hour it triggers no new weather request.
        device.tapMenuItem(R.id.action_location);
        device.locate(51.51, -0.12);
        assertTrue(device.idleUntil(() -> device.services.answers("geocode") == 2));
        device.idleFor(300);
        assertEquals(1, device.services.answers("weather"));

        // Once an hour has passed, a further fix in the same city does fetch.
        device.later(Duration.ofMinutes(60));
        device.tapMenuItem(R.id.action_location);
        device.locate(51.50, -0.13);
        assertTrue(device.idleUntil(() -> device.services.answers("weather") == 2));
    }

    @Test
    public void aLocationRequestLeftPendingGoesOnWhenTheUserComesBack() {
        device.start();
        device.answerPermissionDialog(true);
        // The activity is paused, stopped, restarted and resumed before any fix arrives; the later
        // fix must still fill the page.
        device.controller.pause().stop();
        device.controller.restart().resume();

        device.tapMenuItem(R.id.action_location);
        device.locate(51.5074, -0.1278);
        assertTrue(device.idleUntil(() -> device.rows().size() == 6));
    }

    /** A geocoder that asks the network, on a slow line. */
    @Implements(Geocoder.class)
    public static class SlowGeocoder extends DeviceGeocoder {
        @Implementation
        @Override
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Blocks for 1.5 s before answering, so a lookup made on the main thread would hold
            // the screen for that long.
            Device.waitFor(1500);
            return super.getFromLocation(latitude, longitude, maxResults);
        }
    }

    @Test
    @Config(shadows = SlowGeocoder.class)
    public void aSlowGeocoderLeavesTheScreenFree() {
        device.start();
        device.answerPermissionDialog(true);
        long start = System.currentTimeMillis();
        device.locate(51.5074, -0.1278);
        // The 750 ms limit is half the geocoder's 1500 ms delay, so the check passes only if
        // locate does not wait for the lookup.
        assertTrue(System.currentTimeMillis() - start < 750);
        assertTrue(device.idleUntil(() -> device.rows().size() == 6));
    }

    @Test
    public void locationFailuresShowTheirPrompts() {
        device.start();
        device.answerPermissionDialog(false);
        // Refusing the permission shows its prompt straight away.
        assertEquals(string(R.string.prompt_location_permission_denied), device.prompt());

        device.restart();
        device.answerPermissionDialog(true);
        // After a restart with permission granted, turning the network location provider off
        // brings up the prompt to enable location.
        shadowOf(device.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        device.idle();
        assertEquals(string(R.string.prompt_gps_disable), device.prompt());

        shadowOf(device.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        device.tapMenuItem(R.id.action_location);
        // A point with no city to geocode ends in the failed-location prompt.
        device.locate(0, -30); // the middle of the Atlantic
        assertTrue(device.idleUntil(() -> device.prompt().equals(string(R.string.prompt_get_location_fail))));
    }

    @Test
    public void failedWeatherRequestsTellWhetherTheNetworkIsUp() {
        // Pointing the weather base URL at a path that fails makes every weather request fail;
        // WeatherApi reads the property on each call, so setting it before start is enough.
        System.setProperty(WeatherApi.WEATHER_BASE_URL, device.services.getBaseUrl() + "/nowhere");
        device.start();
        device.answerPermissionDialog(true);
        device.locate(51.5074, -0.1278);
        // The network still counts as connected, so the failure shows the prompt for an unknown
        // cause.
        assertTrue(device.idleUntil(() -> device.prompt().equals(string(R.string.prompt_network_unknown))));

        shadowOf((ConnectivityManager) device.activity().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        device.pullDown();
        assertTrue(device.idleUntil(() -> device.prompt().equals(string(R.string.prompt_network_unavailable))));

        // a failure that arrives after the user left is dropped
        device.startPullDown();
        // The test restarts while the request is still out and passes as long as the late failure
        // throws nothing.
        Device.waitFor(500);
        device.restart();
    }
}
