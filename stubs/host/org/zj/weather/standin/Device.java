/*
 * The device's stand-in: drives MainActivity in Robolectric as a phone and its user would. It
 * starts the services' stand-in and points WeatherApi at it, starts the activity, answers the
 * permission dialog, gives the device a location (Robolectric's LocationManager; DeviceGeocoder),
 * plays the place picker, moves the clock on, and reads what the screen shows. The start command
 * (Start) and the tests use it as a JUnit rule; it runs inside Robolectric's sandbox. See the README.
 */
package org.zj.weather.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTimeUtils;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.zj.weather.MainActivity;
import org.zj.weather.R;

public class Device extends ExternalResource {

    private static final long TIMEOUT_MS = 20000;

    public ServicesStandIn services;
    public ActivityController<MainActivity> controller;

    @Override
    protected void before() throws IOException {
        services = new ServicesStandIn(0);
        services.pointWeatherApi();
    }

    /** Leaves the activity, stops the services and sets the clock right. */
    @Override
    protected void after() {
        if (controller != null) {
            leave();
        }
        services.stop();
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Starts MainActivity as the launcher does, on a phone whose network location is on. */
    public MainActivity start() {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activity();
    }

    /** Leaves the activity and starts it again, as a user who comes back later does. */
    public MainActivity restart() {
        leave();
        return start();
    }

    private void leave() {
        controller.pause().stop().destroy();
    }

    /** The clock that the app reads its times from (Joda's) moves on by this much. */
    public void later(Duration duration) {
        DateTimeUtils.setCurrentMillisOffset(duration.toMillis());
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** The user answers the system's permission dialog for the app's last request. */
    public void answerPermissionDialog(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity().getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** The network provider gets a fix at this point. */
    public void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    public LocationManager locationManager() {
        return (LocationManager) activity().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Plays the place picker that the app opened last: the user picks this place. */
    public void pickPlace(String name, String address, double latitude, double longitude) {
        Intent picked = new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_ID, name)
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_NAME, name)
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_ADDRESS, address)
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_LATITUDE, latitude)
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_LONGITUDE, longitude);
        answerPicker(Activity.RESULT_OK, picked);
    }

    /** Plays the place picker that the app opened last: it ends with this result. */
    public void answerPicker(int resultCode, Intent data) {
        Intent opened = shadowOf(activity()).getNextStartedActivityForResult().intent;
        shadowOf(activity()).receiveResult(opened, resultCode, data);
        idle();
    }

    public Menu drawerMenu() {
        return ((NavigationView) activity().findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps an item of the drawer's menu. */
    public void tapDrawerItem(int id) {
        activity().onNavigationItemSelected(drawerMenu().findItem(id));
        idle();
    }

    /** Pulls the current page's list down: its SwipeRefreshLayout calls the page back. */
    public void pullDown() {
        startPullDown();
        idle();
    }

    /** Pulls the current page's list down without idling, so that its answers stay queued. */
    public void startPullDown() {
        ((SwipeRefreshLayout.OnRefreshListener) currentPage()).onRefresh();
    }

    /** Taps an item of the options menu that the current page puts in the toolbar. */
    public void tapMenuItem(int id) {
        shadowOf(activity()).clickMenuItem(id);
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, where Volley's answers arrive, until the condition holds. */
    public boolean idleUntil(BooleanSupplier condition) {
        return idleUntil(condition, TIMEOUT_MS);
    }

    /** Idles the main looper for a while, so that answers on their way arrive. */
    public void idleFor(long millis) {
        idleUntil(() -> false, millis);
    }

    /** Waits without idling, so that answers on their way queue up for the main looper. */
    public static void waitFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            waitFor(20);
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
        }
    }

    /** Idles until the current page shows weather rows or a prompt. */
    public boolean idleUntilPageLoaded() {
        return idleUntil(() -> !rows().isEmpty() || !prompt().isEmpty());
    }

    public String title() {
        return ((TextView) activity().findViewById(R.id.toolbar_title)).getText().toString();
    }

    public ViewPager pager() {
        return activity().findViewById(R.id.viewpager);
    }

    public Fragment page(int position) {
        return (Fragment) pager().getAdapter().instantiateItem(pager(), position);
    }

    public Fragment currentPage() {
        return page(pager().getCurrentItem());
    }

    /** The texts of each row that the current page's list shows, one string a row. */
    public List<String> rows() {
        View page = currentPage().getView();
        List<String> rows = new ArrayList<>();
        if (page == null || !page.findViewById(R.id.forecast_list).isShown()) {
            return rows;
        }
        RecyclerView list = page.findViewById(R.id.forecast_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /** The current page's prompt in its empty view, or "" while none shows. */
    public String prompt() {
        View page = currentPage().getView();
        TextView empty = page == null ? null : page.findViewById(R.id.empty_view);
        return empty != null && empty.isShown() ? empty.getText().toString() : "";
    }

    /** Whether a text shows anywhere on the screen, in a Snackbar for one. */
    public boolean shows(String text) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity().getWindow().getDecorView(), texts);
        return texts.contains(text);
    }

    /** What the screen shows: the toolbar title, the pages and the current page's texts. */
    public String screen() {
        StringBuilder screen = new StringBuilder("title: ").append(title()).append('\n');
        for (int i = 0; i < pager().getAdapter().getCount(); i++) {
            screen.append(i == pager().getCurrentItem() ? "* page " : "  page ").append(i).append(": ")
                    .append(page(i).getClass().getSimpleName()).append('\n');
        }
        for (String row : rows()) {
            screen.append("  row: ").append(row).append('\n');
        }
        if (!prompt().isEmpty()) {
            screen.append("  prompt: ").append(prompt()).append('\n');
        }
        return screen.toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
