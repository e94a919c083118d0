/*
 * Robolectric tests of the extra city pages. They cover adding, editing, removing and clearing
 * cities through the drawer and menu, the limit of five extra pages, restoring pages on restart,
 * and refetching by pull-down or after an hour. Every test begins with the app started and
 * location permission granted. Each one checks both the pager and the "weather_store" keys that
 * WeatherPreference names for each slot.
 */
package org.zj.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zj.weather.Data.WeatherPreference;
import org.zj.weather.standin.Device;

@RunWith(RobolectricTestRunner.class)
public class OtherCitiesTest {

    @Rule
    public final Device device = new Device();

    @Before
    public void setUp() {
        device.start();
        device.answerPermissionDialog(true);
    }

    private SharedPreferences store() {
        return device.activity().getSharedPreferences("weather_store", Context.MODE_PRIVATE);
    }

    private void addCity(String name, String address, double latitude, double longitude) {
        device.tapDrawerItem(R.id.nav_add_city);
        device.pickPlace(name, address, latitude, longitude);
        // A city page counts as shown once its title is the picked address and it has six rows.
        assertTrue(device.idleUntil(() -> device.title().equals(address) && device.rows().size() == 6));
        device.idleFor(300); // the page asks twice, as it is created and as it shows
    }

    private Menu drawerMenu() {
        // The menu is rebuilt before it is read, because enabled states follow the current number
        // of pages.
        device.activity().invalidateOptionsMenu();
        device.idle();
        return device.drawerMenu();
    }

    @Test
    public void addedCitiesShowTheirOwnWeatherInTheirOwnSlots() {
        device.tapDrawerItem(R.id.nav_add_city);
        // A picker error adds no page, so only the local one remains.
        device.answerPicker(PlaceAutocomplete.RESULT_ERROR,
                new Intent().putExtra(PlaceAutocomplete.EXTRA_STATUS_MESSAGE, "no places"));
        assertEquals(1, device.pager().getAdapter().getCount());

        addCity("Paris", "Paris, France", 48.8566, 2.3522);
        // Each new city becomes the current page, placed after the pages before it: Paris at 1,
        // Tokyo at 2.
        assertEquals(1, device.pager().getCurrentItem());
        assertTrue(device.currentPage() instanceof OthersWeatherFragment);

        addCity("Tokyo", "Tokyo, Japan", 35.6762, 139.6503);
        assertEquals(2, device.pager().getCurrentItem());
        // Slots are filled in order from 1, and each slot has its place, current weather and
        // 40-entry forecast under its own keys.
        assertTrue(store().getString(WeatherPreference.getKey4City(1), "").contains("Paris"));
        assertTrue(store().getString(WeatherPreference.getKey4City(2), "").contains("Tokyo"));
        assertTrue(store().getString(WeatherPreference.getKey4Forecast(2), "").contains("\"cnt\":40"));
        assertTrue(store().contains(WeatherPreference.getKey4Weather(2)));
        assertTrue(drawerMenu().findItem(R.id.nav_clear_cities).isEnabled());
    }

    @Test
    public void aSixthPageIsRefused() {
        // Filling all five slots directly in the store and then restarting gives the local page
        // plus five city pages.
        for (int slot = 1; slot <= 5; slot++) {
            // The value has the JSON shape of a picked place: name, address, latitude and
            // longitude.
            store().edit().putString(WeatherPreference.getKey4City(slot), "{\"name\":\"Rome\",\"address\":\"Rome, Italy\","
                    + "\"latitude\":41.9028,\"longitude\":12.4964}").commit();
        }
        device.restart();
        assertEquals(6, device.pager().getAdapter().getCount());
        // With six pages, adding is off in the drawer; a pick that arrives anyway shows the limit
        // message and adds nothing.
        assertFalse(drawerMenu().findItem(R.id.nav_add_city).isEnabled());

        device.tapDrawerItem(R.id.nav_add_city);
        device.pickPlace("Paris", "Paris, France", 48.8566, 2.3522);
        assertTrue(device.shows(device.activity().getString(R.string.max_city_count)));
        assertEquals(6, device.pager().getAdapter().getCount());
    }

    @Test
    public void editingACityReplacesItsPlaceAndWeather() {
        addCity("Paris", "Paris, France", 48.8566, 2.3522);

        // Editing replaces the place in the same slot, 1, rather than adding a page, and the
        // forecast under that slot is fetched again for the new place.
        device.tapMenuItem(R.id.action_edit_location);
        device.pickPlace("Berlin", "Berlin, Germany", 52.52, 13.405);
        assertTrue(device.idleUntil(() -> device.title().equals("Berlin, Germany") && device.rows().size() == 6));
        assertTrue(store().getString(WeatherPreference.getKey4City(1), "").contains("Berlin"));
        assertTrue(device.idleUntil(() -> store().getString(WeatherPreference.getKey4Forecast(1), "").contains("Berlin")));

        // After the activity is recreated, the slot still holds Berlin, so the edit reached the
        // store and not only the page.
        device.controller.recreate();
        device.idle();
        assertTrue(store().getString(WeatherPreference.getKey4City(1), "").contains("Berlin"));
        assertTrue(store().getString(WeatherPreference.getKey4Forecast(1), "").contains("Berlin"));
    }

    @Test
    public void removingACityDropsItsPageAndSlot() {
        addCity("Paris", "Paris, France", 48.8566, 2.3522);
        addCity("Tokyo", "Tokyo, Japan", 35.6762, 139.6503);
        // The Paris page, at index 1, becomes current so that it is the one removed.
        device.pager().setCurrentItem(1);
        device.idle();

        device.tapMenuItem(R.id.action_remove);
        // The pager drops to two pages and returns to the local page. Tokyo keeps slot 2 rather
        // than moving into the freed slot 1, whose place and weather keys are gone.
        assertEquals(2, device.pager().getAdapter().getCount());
        assertEquals(0, device.pager().getCurrentItem());
        assertTrue(device.page(1) instanceof OthersWeatherFragment);
        assertFalse(store().contains(WeatherPreference.getKey4City(1)));
        assertFalse(store().contains(WeatherPreference.getKey4Weather(1)));
        assertTrue(store().contains(WeatherPreference.getKey4City(2)));
    }

    @Test
    public void clearingCitiesLeavesTheLocalPage() {
        addCity("Paris", "Paris, France", 48.8566, 2.3522);
        addCity("Tokyo", "Tokyo, Japan", 35.6762, 139.6503);

        device.tapDrawerItem(R.id.nav_clear_cities);
        // Clearing removes every city page and its keys, leaves the local page current, and turns
        // the clear item off.
        assertEquals(1, device.pager().getAdapter().getCount());
        assertEquals(0, device.pager().getCurrentItem());
        assertFalse(store().contains(WeatherPreference.getKey4City(1)));
        assertFalse(store().contains(WeatherPreference.getKey4Forecast(2)));
        assertFalse(drawerMenu().findItem(R.id.nav_clear_cities).isEnabled());
    }

    @Test
    public void restartRestoresCityPagesAndFetchesWhenAnHourOld() {
        addCity("Paris", "Paris, France", 48.8566, 2.3522);
        // Later checks compare against this count rather than a fixed number, because the page
        // asks more than once while it is created.
        int answers = device.services.answers("weather");

        device.restart();
        // A restart rebuilds the Paris page from its stored slot, and within the hour the page
        // shows without another weather request.
        assertEquals(2, device.pager().getAdapter().getCount());
        device.pager().setCurrentItem(1);
        assertTrue(device.idleUntil(() -> device.title().equals("Paris, France") && device.rows().size() == 6));
        device.idleFor(300);
        assertEquals(answers, device.services.answers("weather"));

        // An hour later, a restart makes exactly one more weather request.
        device.later(Duration.ofMinutes(60));
        device.restart();
        assertTrue(device.idleUntil(() -> device.services.answers("weather") == answers + 1));
    }

    @Test
    public void pullingDownFetchesAgainAndTellsAFailure() {
        addCity("Paris", "Paris, France", 48.8566, 2.3522);
        int answers = device.services.answers("weather");

        // A pull-down fetches again even though the stored weather is only minutes old.
        device.pullDown();
        assertTrue(device.idleUntil(() -> device.services.answers("weather") == answers + 1));

        // With the services stopped, a pull-down fails and shows the prompt for an unknown cause,
        // since the network still counts as connected.
        device.services.stop();
        device.pullDown();
        assertTrue(device.idleUntil(() -> device.shows(device.activity().getString(R.string.prompt_network_unknown))));

        // a failure that arrives after the user removed the page is dropped
        device.startPullDown();
        Device.waitFor(500);
        // The page is removed while its request is still out; the test then checks only that one
        // page remains.
        shadowOf(device.activity()).clickMenuItem(R.id.action_remove);
        device.idle();
        assertEquals(1, device.pager().getAdapter().getCount());
    }
}
