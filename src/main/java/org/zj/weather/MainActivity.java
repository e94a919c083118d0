/*
 * Hosts a drawer-and-pager weather screen. Page 0 is a local-weather fragment, and pages 1 to 5
 * hold other cities whose place JSON is read from the "weather_store" preferences at startup. The
 * drawer adds a city through the Places autocomplete screen, whose result returns in
 * onActivityResult and fills the first empty slot, or it clears all stored cities. A Guava event
 * bus, initialised in onCreate and registered from onResume to onStop, brings in toolbar titles
 * and fragment removals and sends out a unit refresh when the temperature preference changes.
 */
package org.zj.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.AccordionTransformer;
import com.alibaba.fastjson.JSON;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj.weather.Data.WeatherPreference;
import org.zj.weather.entity.google.AutoCompletePlaceEntity;
import org.zj.weather.guava.GuavaMgr;
import org.zj.weather.guava.OtherFragmentRmEvt;
import org.zj.weather.guava.RefreshUnitEvt;
import org.zj.weather.guava.ToolBarTitleEvent;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        WeatherFragment.OnListFragmentInteractionListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final Logger logger = LoggerFactory.getLogger(MainActivity.class);
    /**
     * Request code that ties the autocomplete result in onActivityResult back to the launch in
     * onNavigationItemSelected.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    private ViewPager mViewPager;
    /**
     * Adapter keyed by slot number; it is created in setViewPager, and the drawer enable checks
     * and the add and remove paths all use it afterwards.
     */
    private WeatherFragmentAdapter mAdapter;
    private TextView mToolBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bus is initialised before any view setup so that later register and post calls have
        // a bus to use.
        GuavaMgr.getInstance().init();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolBarTitle = (TextView) findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        // The system title is cleared because the visible title is the custom toolbar TextView,
        // which is filled later by toolbarTitle events.
        getSupportActionBar().setTitle(null);
        mToolBarTitle.setText("");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState aligns the drawer icon with the drawer's current open or closed state.
        toggle.syncState();
        initNavView();
        // mViewPager must be assigned before setViewPager, which attaches the adapter to it.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        setViewPager();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // While the drawer is open, Back only closes it; otherwise the default Back handling runs.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        final Menu menuNav = navigationView.getMenu();
        MenuItem addCity = menuNav.findItem(R.id.nav_add_city);
        // one local page plus up to five other cities
        addCity.setEnabled(mAdapter.getCount() < 6);
        MenuItem clearCities = menuNav.findItem(R.id.nav_clear_cities);
        // Clearing is offered only when at least one city page exists beyond the local one, e.g. a
        // count of 1 disables it.
        clearCities.setEnabled(mAdapter.getCount() > 1);
        MenuItem version = menuNav.findItem(R.id.app_version);
        version.setTitle(getString(R.string.menu_version) + "1.1");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        logger.info("{}", item.getTitle());
        if (id == R.id.nav_add_city) {
            try {
                // The chooser is restricted to region-type places rather than every kind of place.
                AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                        .setTypeFilter(AutocompleteFilter.TYPE_FILTER_REGIONS)
                        .build();
                Intent intent =
                        new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                                .setFilter(typeFilter)
                                .build(this);
                // The chosen place comes back later through onActivityResult with this request
                // code; if Play Services is missing or needs repair, the catches below launch
                // nothing and the drawer still closes.
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            } catch (GooglePlayServicesRepairableException e) {
            } catch (GooglePlayServicesNotAvailableException e) {
            }
        } else if (id == R.id.nav_clear_cities) {
            // Stored entries are removed first, then the adapter drops its city pages, and the
            // pager returns to the local page at index 0.
            removeAllOtherCity();
            mAdapter.rmAllOther();
            mViewPager.setCurrentItem(0, true);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity's @Subscribe methods and the preference listener; both are
        // removed again in onStop.
        GuavaMgr.getInstance().getEventBus().register(this);
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GuavaMgr.getInstance().getEventBus().unregister(this);
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Name, address and coordinates are packed into JSON and passed to
                // OthersWeatherFragment.newInstance, just as setViewPager passes the stored
                // strings.
                Place place = PlaceAutocomplete.getPlace(this, data);
                AutoCompletePlaceEntity entity = new AutoCompletePlaceEntity();
                entity.setName((String) place.getName());
                entity.setAddress((String) place.getAddress());
                entity.setLatitude(place.getLatLng().latitude);
                entity.setLongitude(place.getLatLng().longitude);
                String jsonString = JSON.toJSONString(entity);
                // The slot is chosen from storage, not from the adapter, so a slot counts as taken
                // only once its city key has been written.
                int fragmentId = getVacancyId();
                if(fragmentId < 0){
                    // When all five slots are full, a long Snackbar reports the limit and no page
                    // is added.
                    Snackbar.make(mViewPager, R.string.max_city_count, Snackbar.LENGTH_LONG).show();
                } else {
                    logger.info("vacancy {}", fragmentId);
                    OthersWeatherFragment fragment = OthersWeatherFragment.newInstance(jsonString, fragmentId);
                    mAdapter.addFragment(fragmentId, fragment);

                    // Jumps to the last page, e.g. local plus two cities gives a count of 3 and
                    // index 2.
                    mViewPager.setCurrentItem(mAdapter.getCount() - 1);
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // Only errors are logged here; a cancelled search reaches neither branch and
                // leaves the pager unchanged.
                Status status = PlaceAutocomplete.getStatus(this, data);
                logger.info("Place error:{}", status.getStatusMessage());
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onListFragmentInteraction() {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the temperature unit key leads to a broadcast, so other preference changes cause no
        // refresh.
        if (key.equals(getString(R.string.pref_temp_units_key))) {
            GuavaMgr.getInstance().getEventBus().post(new RefreshUnitEvt());
        }
    }

    @Subscribe
    private void toolbarTitle(ToolBarTitleEvent evt) {
        // The null check skips a title event that arrives before the toolbar title view is bound.
        if (mToolBarTitle != null) {
            mToolBarTitle.setText(evt.getTitle());
        }
    }

    @Subscribe
    private void removeOtherFragment(OtherFragmentRmEvt evt) {
        // The adapter drops the page for the event's slot, then the pager steps back one page,
        // e.g. from index 3 to 2.
        mAdapter.rmFragment(evt.getIndex(), evt.getFragment());
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
    }

    private void initNavView() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        final MenuItem tempUnit = navigationView.getMenu().
                findItem(R.id.nav_temperature_unit);
        // The switch lives in the menu item's action view, so it is looked up there rather than in
        // the activity layout.
        SwitchCompat switchBtn = (SwitchCompat) tempUnit.getActionView().
                findViewById(R.id.temp_unit_switch);
        // The switch starts at the stored unit. Checked means metric, unchecked means imperial.
        switchBtn.setChecked(WeatherPreference.isMetric(this));
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Toggling only writes the unit through WeatherPreference; if that changes the
                    // unit key in the default preferences, onSharedPreferenceChanged posts the
                    // refresh event.
                    WeatherPreference.setTemperatureMetric(MainActivity.this);
                } else {
                    WeatherPreference.setTemperatureImperial(MainActivity.this);
                }
            }
        });
    }

    private void setViewPager() {
        Map<Integer, Fragment> fragmentMap = new HashMap<Integer, Fragment>();
        // Slot 0 is reserved for the local page, and keys 1 to 5 are the city slots.
        fragmentMap.put(0, LocalWeatherFragment.newInstance());

        SharedPreferences shp = this.getSharedPreferences(
                "weather_store", Context.MODE_PRIVATE);
        for (int i = 1; i <= 5; i++) {
            String place = shp.getString(WeatherPreference.getKey4City(i), "");
            logger.info("setViewPager {} ,key->{} place -> {}",
                    i, WeatherPreference.getKey4City(i), place);
            // An empty string, which is also the result for a missing key, marks a free slot and
            // creates no fragment, so the map can skip numbers, e.g. holding only 0, 1 and 3.
            if (!place.equals("")) {
                OthersWeatherFragment fragment = OthersWeatherFragment.newInstance(place, i);
                fragmentMap.put(i, fragment);
            }
        }

        mAdapter = new WeatherFragmentAdapter(getSupportFragmentManager(), fragmentMap);
        mViewPager.setAdapter(mAdapter);
        // The true argument makes the pager draw its pages in reverse order.
        mViewPager.setPageTransformer(true, new AccordionTransformer());
    }

    private void removeAllOtherCity() {
        SharedPreferences shp = this.getSharedPreferences(
                "weather_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        // Each slot's city, weather and forecast keys are removed together, and apply writes the
        // batch asynchronously without blocking the UI thread.
        for (int i = 1; i <= 5; i++) {
            editor.remove(WeatherPreference.getKey4City(i));
            editor.remove(WeatherPreference.getKey4Weather(i));
            editor.remove(WeatherPreference.getKey4Forecast(i));
        }
        editor.apply();
    }

    // first free city slot, or -1 when all slots are taken
    private int getVacancyId() {
        int vacancy = -1;
        SharedPreferences shp = this.getSharedPreferences(
                "weather_store", Context.MODE_PRIVATE);
        for (int i = 1; i <= 5; i++) {
            // Slots are scanned from 1 upward, so with 1 and 2 taken and both 3 and 4 free, 3 is
            // returned.
            String place = shp.getString(WeatherPreference.getKey4City(i), "");
            if (place.equals("")) {
                vacancy = i;
                break;
            }
        }
        return vacancy;
    }
}
