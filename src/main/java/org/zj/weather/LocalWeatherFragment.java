/*
 * Shows the weather for the device's current location in a pull-to-refresh list and keeps it in
 * step with the fragment lifecycle. A one-shot network location fix is reverse geocoded on the
 * device and then resolved to a city through an HTTP geocode request. A new city triggers
 * current-weather and forecast requests, whose JSON answers fill a shared WeatherforecastData that
 * goes to the adapter. Geocode and weather JSON are stored under fixed keys in the weather_store
 * preferences, so a visible fragment first shows saved data and asks the network only when data is
 * missing or at least 60 minutes old. onAttach must run before onCreate, because initData builds
 * the location manager, request queue and adapter from the stored context. Progress and failure
 * prompts go through two runnables posted on a static handler, and a Guava event bus carries
 * toolbar titles and list refreshes.
 */
package org.zj.weather;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj.common.ZDevice;
import org.zj.weather.entity.ForecastEntity;
import org.zj.weather.entity.WeatherEntity;
import org.zj.weather.entity.google.GeoCodeEntity;
import org.zj.weather.entity.google.GoAddress;
import org.zj.weather.guava.GuavaMgr;
import org.zj.weather.guava.RefreshUnitEvt;
import org.zj.weather.guava.ToolBarTitleEvent;
import org.zj.weather.utilities.WeatherApi;

/**
 * Acts as its own swipe listener, registered in initView, so a pull re-requests weather for
 * mCurAddress.
 */
public class LocalWeatherFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final Logger logger = LoggerFactory.getLogger(LocalWeatherFragment.class);
    private OnFragmentInteractionListener mListener;
    private RequestQueue mRequestQueue;
    private WeatherforecastData mWeatherData;
    private LocationManager mLocationManager;
    /**
     * Address whose weather is shown. initData loads it from saved geocode JSON, and it is
     * replaced only when a geocode answer names a different city. While it is null,
     * requestWeatherData returns without doing anything.
     */
    private GoAddress mCurAddress;
    private WeatherAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private SwipeRefreshLayout mRefreshLayout;
    private ProgressBar progressBar;
    private TextView progressBarText;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set while a location fix is awaited. It blocks a second request in requestLocation and makes
     * onResume register updates again. The first fix, a disabled provider or a failure prompt
     * clears it.
     */
    private boolean isRequestingCurLocation = false;
    private View progressBarView;
    private Context mContext;
    /**
     * Last value passed to setUserVisibleHint, and false until that is called. Only while it is
     * true does onResume load saved weather and does the toolbar title follow the address.
     */
    private boolean mIsVisibleToUser;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull final Location location) {
            logger.info("onLocationChanged: {}", location.getProvider());
            // The geocoder may ask the network, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    parseLocation(location);
                }
            }).start();
            // The overlay is hidden and updates are removed right after the first fix, so each
            // request yields a single location. parseLocation shows a new overlay once it starts a
            // weather request.
            progressBarView.setVisibility(View.GONE);
            mLocationManager.removeUpdates(mLocationListener);
            isRequestingCurLocation = false;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
           logger.info("onStatusChanged {},{}", provider, status);
        }

        @Override
        public void onProviderEnabled(String provider) {
           logger.info("onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
           logger.info("onProviderDisabled");
            // A provider switched off during a pending request ends that request and shows the GPS
            // prompt. With no pending request, only the overlay is hidden.
            progressBarView.setVisibility(View.GONE);
            if (isRequestingCurLocation) {
                isRequestingCurLocation = false;
                mHandler.post(new PopupLocationPromptRunnable(getString(R.string.prompt_gps_disable)));
            }
        }
    };

    /**
     * Only runnables are posted here, either at once or delayed. MyHandler's empty handleMessage
     * drops any message sent to it.
     */
    private static Handler mHandler = new MyHandler();

    private static class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

        }
    }

    /**
     * Shows the progress overlay with the given text and hides the empty view, so the two are not
     * shown together.
     */
    private class ProgressBarRunnable implements Runnable {

        private String text;

        ProgressBarRunnable(String s) {
            text = s;
        }

        @Override
        public void run() {
            progressBarView.setVisibility(View.VISIBLE);
            progressBarText.setText(text);
            mEmptyView.setVisibility(View.GONE);
        }

    }

    /**
     * Ends a location attempt with a message: the overlay is hidden and the request flag is
     * cleared. When no weather has been loaded yet, the text also fills the empty view and
     * location updates stop. A Snackbar with the text appears in every case.
     */
    private class PopupLocationPromptRunnable implements Runnable {

        private String text;

        PopupLocationPromptRunnable(String s) {
            text = s;
        }

        @Override
        public void run() {
            progressBarView.setVisibility(View.GONE);
            isRequestingCurLocation = false;
            if (isWeatherListEmpty()) {
                mEmptyView.setText(text);
                mEmptyView.setVisibility(View.VISIBLE);
                mLocationManager.removeUpdates(mLocationListener);
            }
            Snackbar.make(mRecyclerView, text, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    public static LocalWeatherFragment newInstance() {
        return new LocalWeatherFragment();
    }

    public LocalWeatherFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the locate action. initData relies on mContext, which
        // onAttach sets before onCreate runs.
        setHasOptionsMenu(true);
        initData();
        logger.info("local onCreate {}", mIsVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.info("local onActivityCreated {}", mIsVisibleToUser);
        // The views can be found only now, since initView reads them from getView(). The overlay
        // appears only when nothing has been loaded, and then a location fix is requested.
        initView();
        if (isWeatherListEmpty())
            new ProgressBarRunnable(getString(R.string.getting_cur_location)).run();
        requestLocation();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger.info("local onAttach {}", mIsVisibleToUser);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.info("local onResume {}", mIsVisibleToUser);
        // Registers for bus events such as RefreshUnitEvt. The only unregistration is in
        // onDestroy.
        GuavaMgr.getInstance().getEventBus().register(this);
        // A request still waiting for its fix when onStop removed its updates goes on.
        if (isRequestingCurLocation) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10,
                    mLocationListener);
        }
        // loadSHPWeatherData shows saved data, or requests fresh weather when any part is missing.
        // If the shown data is at least 60 minutes old, it is requested again.
        if (mIsVisibleToUser) {
            loadSHPWeatherData();
            if (isWeatherDataExpired()) requestWeatherData(mCurAddress);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes whatever the menu already holds before inflating this fragment's items.
        menu.clear();
        inflater.inflate(R.menu.fragment_local, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        if (item.getItemId() == R.id.action_location) {
            // The overlay appears at once. If a request is already pending, requestLocation does
            // nothing and the overlay stays until that request ends.
            mHandler.post(new ProgressBarRunnable(getString(R.string.getting_cur_location)));
            requestLocation();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        GuavaMgr.getInstance().getEventBus().register(this);
        super.setUserVisibleHint(isVisibleToUser);
        logger.info("local setUserVisibleHint {}", isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        // mContext is null before onAttach, so saved data is loaded here only once attached.
        // Otherwise onResume loads it when the fragment becomes visible.
        if (isVisibleToUser && mContext != null) {
            loadSHPWeatherData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Updates stop whenever the fragment is no longer visible, so no fix is delivered while
        // stopped. A request still waiting keeps its flag, and onResume registers it again.
        mLocationManager.removeUpdates(mLocationListener);
        logger.info("local onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("local onDestroy");
        // This is the only unregistration, matching the registrations in onResume and
        // setUserVisibleHint.
        GuavaMgr.getInstance().getEventBus().unregister(this);
        // Answers still on their way would reach a fragment that is no longer attached.
        mRequestQueue.cancelAll(this);
        // After stop, the queue sends nothing more. A new fragment instance builds its own queue
        // in initData.
        mRequestQueue.stop();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onRefresh() {
        requestWeatherData(mCurAddress);
        // The swipe spinner stops at once, and the overlay from requestWeatherData shows progress
        // instead. With mCurAddress null, nothing is requested.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode is not checked. Each permission and its result at the same index are
        // examined, and only fine location acts: a grant restarts the location request, and a
        // denial ends it with the denied prompt.
        for (int i = 0; i < permissions.length; i++) {
            logger.info("onRequestPermissionsResult {},{},{}", requestCode, permissions[i], grantResults[i]);
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                int locationGrant = grantResults[i];
                if (locationGrant == PackageManager.PERMISSION_GRANTED) {
                    mEmptyView.setVisibility(View.GONE);
                    // The overlay of onActivityCreated was hidden while the dialog was up.
                    if (isWeatherListEmpty())
                        new ProgressBarRunnable(getString(R.string.getting_cur_location)).run();
                    requestLocation();
                } else {
                    mHandler.post(new PopupLocationPromptRunnable(getString(R.string.prompt_location_permission_denied)));
                }
            }
        }

    }

    @Subscribe
    public void refresh(RefreshUnitEvt e) {
        // Redraws the list from its current data without making a new request.
        mAdapter.notifyDataSetChanged();
    }

    private void initView() {
        // getView() must be non-null here, so initView can only run after onCreateView has
        // returned the layout.
        progressBarView = getView().findViewById(R.id.layout_progress_bar);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        progressBarText = (TextView) getView().findViewById(R.id.txt_progress_bar);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.forecast_list);
        mEmptyView = (TextView) getView().findViewById(R.id.empty_view);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        RecyclerView.ItemDecoration divider = new MyItemDecoration(mContext,
                R.drawable.recyclerview_divider, mLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(divider);
        mRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mRefreshLayout.setOnRefreshListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // The list stays hidden until loadWeatherData first fills it.
        mRecyclerView.setVisibility(View.GONE);
    }

    private void initData() {
        mWeatherData = new WeatherforecastData();
        // The adapter and the fragment share mWeatherData. Later responses change it and pass it
        // back through setWeatherData.
        mAdapter = new WeatherAdapter(mContext, mWeatherData, null,
                null);

        mLocationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        mRequestQueue = Volley.newRequestQueue(mContext);
        // Restores the last saved city, so weather can be requested before any new fix arrives.
        mCurAddress = getGoogleGeoCity();
    }

    private void requestLocation() {

        // While a request is pending, repeated calls do nothing.
        if (!isRequestingCurLocation) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Uses request code 100. The answer arrives in onRequestPermissionsResult, which
                // calls back here on a grant, and the overlay is hidden while the dialog is up.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                logger.info("request location permissions");
                progressBarView.setVisibility(View.GONE);
            } else {
                // Below Android M, location permission is granted at install, so no permission
                // dialog runs. Instead, a prompt fires after 12000 ms if no fix has arrived by
                // then. When it runs, it ends the request state. If nothing is shown yet, it
                // also stops location updates.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    final Runnable prompt = new PopupLocationPromptRunnable(getString(R.string.prompt_location_permission_denied));
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isRequestingCurLocation) {
                                prompt.run();
                            }
                        }
                    }, 12000);
                }
                logger.info("request location");
                isRequestingCurLocation = true;
                // Uses the network provider, at most every 5000 ms or every 10 m of movement. The
                // listener removes itself after the first fix.
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5000, 10,
                        mLocationListener);
                // An empty title clears the toolbar while locating. updateCityTitle sets the city
                // name later.
                GuavaMgr.getInstance().getEventBus().post(new ToolBarTitleEvent(""));
            }
        }
    }

    // Requests the current weather and the forecast for the given address from the network
    private void requestWeatherData(GoAddress address) {
        if (address == null) {
            logger.info("address is null");
            return;
        }
        if (mContext == null) {
            throw new IllegalStateException("WeatherFragment not attached to Activity");
        }

        // Both the progress bar and its overlay appear. Each answer that loads hides the overlay
        // again.
        progressBar.setVisibility(View.VISIBLE);
        mHandler.post(new ProgressBarRunnable(getString(R.string.getting_weather_data)));

        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();

        String current = WeatherApi.buildCurWeatherUriWithLatLng(
                lat, lng);
        StringRequest curWeatherRequest = new StringRequest(Request.Method.GET, current,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only a parsed entity is used. The raw response string is what gets
                        // stored, so loadSHPWeatherData can parse it again later.
                        WeatherEntity entity = JSON.parseObject(response, WeatherEntity.class);
                        if (entity != null) {
                            saveWeatherDataJson("cur_city_weather", response);
                            logger.info("Cur W: {}", entity.toString());
                            mWeatherData.setCurrentData(entity);
                            // Each of the two answers calls loadWeatherData on its own. Whichever
                            // arrives first is shown next to the other half's older or empty data.
                            loadWeatherData(mWeatherData, address);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the current-weather request reports failure to the user, while a forecast
                // error is only logged. Network state picks the prompt: a connected network gives
                // the unknown-error text, anything else the unavailable text.
                progressBarView.setVisibility(View.GONE);
                logger.info("current weather error: {}", error.getMessage());
                if (ZDevice.Network.isAvailable(mContext) && ZDevice.Network.isConnected(mContext)) {
                    mHandler.post(new PopupLocationPromptRunnable(getString(R.string.prompt_network_unknown)));
                } else {
                    mHandler.post(new PopupLocationPromptRunnable(getString(R.string.prompt_network_unavailable)));
                }
            }
        });

        String forecast = WeatherApi.buildForecastUriWithLatLng(lat, lng);
        StringRequest forecastRequest = new StringRequest(Request.Method.GET, forecast,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ForecastEntity entity = JSON.parseObject(response, ForecastEntity.class);
                        if (entity != null) {
                            saveWeatherDataJson("cur_city_forecast", response);
                            logger.info("cnt:{},city:{}", entity.getCnt(), entity.getCity().getName());
                            mWeatherData.setForecastData(entity);
                            loadWeatherData(mWeatherData, address);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.info("forecast error: {}", error.getMessage());
            }
        });

        // Tagging with this lets onDestroy cancel both requests, together with geocode requests
        // tagged the same way.
        forecastRequest.setTag(this);
        curWeatherRequest.setTag(this);
        mRequestQueue.add(forecastRequest);
        mRequestQueue.add(curWeatherRequest);
    }

    private void loadWeatherData(WeatherforecastData data, GoAddress address) {
        logger.info("local loadWeatherData");
        mAdapter.setWeatherData(data);
        updateCityTitle(address);
        // Any successful load hides the overlay and empty view and shows the list.
        progressBarView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void updateCityTitle(GoAddress address) {
        // Titles change only while the fragment is visible, so loads in a hidden fragment leave
        // the toolbar alone.
        if (mIsVisibleToUser && address != null) {
            GuavaMgr.getInstance().getEventBus().post(new ToolBarTitleEvent(address.getFormatted_address()));
        }
    }

    private void parseLocation(@NonNull Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        Geocoder geocoder = new Geocoder(mContext);
        List<Address> addresses;

        try {
            // Reverse geocode the location on the device first
            addresses = geocoder.getFromLocation(lat, lng, 1);
            // At most one address is asked for, and only a non-empty result goes on to the HTTP
            // lookup. With no address, nothing further happens and no prompt is shown.
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                logger.info("parseLocation:{}--{}", address.getCountryName(), address.getCountryCode());
                // Send HTTP request to get locality name
                String geocode = WeatherApi.buildGooGeoCodeCityFilterUri(lat, lng, "political");
                StringRequest geocodeRequest = new StringRequest(Request.Method.GET, geocode,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                GeoCodeEntity entity = JSON
                                        .parseObject(response, GeoCodeEntity.class);
                                // The status is compared without regard to case, and only the
                                // first result is used as the city.
                                if (entity != null && "OK".equals(entity.getStatus().toUpperCase())) {
                                    GoAddress responseAddress = entity.getResults().get(0);
                                    // A different city is saved and becomes mCurAddress before its
                                    // weather is fetched. The same city refetches only when its
                                    // data is at least 60 minutes old.
                                    if (isNewAddress(responseAddress)) {
                                        saveGoogleGeoCityJson(response);
                                        mCurAddress = responseAddress;
                                        requestWeatherData(mCurAddress);
                                    } else {
                                        logger.info("same location");
                                        if (isWeatherDataExpired()) {
                                            logger.info("data expired");
                                            requestWeatherData(mCurAddress);
                                        }
                                    }

                                } else {
                                    // Failures prompt only when nothing is loaded yet, so a failed
                                    // lookup leaves existing data on screen without a prompt.
                                    if (isWeatherListEmpty())
                                        mHandler.post(new PopupLocationPromptRunnable(getString(R.string.prompt_get_location_fail)));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isWeatherListEmpty())
                            mHandler.post(new PopupLocationPromptRunnable(getString(R.string.prompt_get_location_fail)));

                    }
                });

                geocodeRequest.setTag(this);
                mRequestQueue.add(geocodeRequest);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A geocoder I/O failure follows the same rule: it prompts only when no weather is
            // shown.
            if (isWeatherListEmpty())
                mHandler.post(new PopupLocationPromptRunnable(getString(R.string.prompt_get_location_fail)));
        }
    }

    private void saveGoogleGeoCityJson(String jsonString) {
        SharedPreferences shp = mContext.getSharedPreferences("weather_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString("city_google_entity", jsonString);
        editor.apply();
    }

    /**
     * Returns the first result of the saved geocode answer, or null when the stored text parses to
     * nothing.
     */
    private GoAddress getGoogleGeoCity() {
        GoAddress goAddress = null;
        SharedPreferences shp = mContext.getSharedPreferences("weather_store", Context.MODE_PRIVATE);
        String cityJson = shp.getString("city_google_entity", "");
        GeoCodeEntity entity = JSON.parseObject(cityJson, GeoCodeEntity.class);
        if (entity != null) {
            goAddress = entity.getResults().get(0);
        }
        return goAddress;
    }

    /**
     * Compares the first address component's long name, ignoring case, so a saved "Abc" and a new
     * "ABC" count as the same city. With no current address, any answer counts as new.
     */
    private boolean isNewAddress(GoAddress responseAddress) {
        boolean result = true;
        if (mCurAddress != null) {
            String curCity = mCurAddress.getAddress_components().get(0).getLong_name().toUpperCase();
            String responseCity = responseAddress.getAddress_components().get(0).getLong_name().toUpperCase();
            result = !curCity.equals(responseCity);
        }

        return result;
    }

    private boolean isWeatherDataExpired() {
        // The adapter's update time is in seconds, so it is scaled to milliseconds. Example: a
        // last update at 1,000,000 s checked at 1,003,600 s gives 60 minutes, which is expired;
        // checked at 1,003,599 s it gives 59 minutes, which is not.
        DateTime weatherLastUpdate = new DateTime(mAdapter.getWeatherUpdateTime() * 1000L);
        DateTime curDate = DateTime.now();
        Minutes m = Minutes.minutesBetween(weatherLastUpdate, curDate);
        return m.getMinutes() >= 60;
    }

    private boolean isWeatherListEmpty() {
        // An update time of zero or below means no weather has been loaded. isWeatherDataExpired
        // also reports such a time as expired, since it lies decades in the past.
        return mAdapter.getWeatherUpdateTime() <= 0;
    }

    private void saveWeatherDataJson(String key, String json) {
        SharedPreferences shp = mContext.getSharedPreferences("weather_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(key, json);
        // apply writes to disk asynchronously, but reads of these preferences in the same process
        // see the new value at once.
        editor.apply();
    }

    private String getWeatherDataJsonString(String key) {
        SharedPreferences shp = mContext.getSharedPreferences("weather_store", Context.MODE_PRIVATE);
        return shp.getString(key, "");
    }

    /**
     * All three stored pieces must parse. If any is missing, the network is asked about
     * mCurAddress instead. The saved address, not mCurAddress, supplies the title for the restored
     * data.
     */
    private void loadSHPWeatherData() {
        WeatherEntity wEntity = JSON.parseObject(getWeatherDataJsonString("cur_city_weather")
                , WeatherEntity.class);
        ForecastEntity fEntity = JSON.parseObject(getWeatherDataJsonString("cur_city_forecast")
                , ForecastEntity.class);
        GoAddress shpAddress = getGoogleGeoCity();
        if (wEntity != null && fEntity != null && shpAddress != null) {
            logger.info("local loadSHPWeatherData load weather");
            mWeatherData.setCurrentData(wEntity);
            mWeatherData.setForecastData(fEntity);
            loadWeatherData(mWeatherData, shpAddress);
        } else {
            logger.info("local loadSHPWeatherData request weather");
            requestWeatherData(mCurAddress);
        }
    }

}
