/*
 * Shows the current weather and a day-grouped forecast for the device's location or for a place
 * picked in a search. At start it renders the last weather, forecast and geocode JSON stored in
 * shared preferences, then asks for a network location fix. A fix or a picked place is
 * reverse-geocoded on a background thread and resolved to an address through a geocode web
 * request. Only a changed city, or data at least an hour old, triggers the two weather requests,
 * whose raw responses are stored and pushed into the shared WeatherforecastData held by the
 * adapter. isRequestingCurLocation ties requestLocation, the location listener and onStop/onResume
 * together, and every request is tagged with the fragment so onDestroyView can cancel it.
 */
package org.zj.weather;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj.weather.entity.ForecastEntity;
import org.zj.weather.entity.WeatherEntity;
import org.zj.weather.entity.google.AddressComponents;
import org.zj.weather.entity.google.GeoCodeEntity;
import org.zj.weather.entity.google.GoAddress;
import org.zj.weather.guava.GuavaMgr;
import org.zj.weather.guava.ToolBarTitleEvent;
import org.zj.weather.utilities.WeatherApi;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class WeatherFragment extends Fragment implements WeatherAdapter.WeatherAdapterOnClickHandler,
                                                            SwipeRefreshLayout.OnRefreshListener{

    private static final Logger logger = LoggerFactory.getLogger(WeatherFragment.class);
    /**
     * Matched in onActivityResult to recognise the answer from the place search started in
     * onOptionsItemSelected.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * Holds the whole geocode response JSON; getGoogleGeoCity takes its first result as
     * mCurAddress at start.
     */
    private static final String KEY_CUR_CITY_BY_GOOGLE = "city_google_entity";
    private static final String KEY_CUR_CITY_WEATHER = "cur_city_weather";
    private static final String KEY_CUR_CITY_FORECAST = "cur_city_forecast";
    /**
     * Preference file holding the geocode, weather and forecast JSON under the three keys above.
     */
    public static final String SHP_WEATHER_STORE = "weather_store";

    /**
     * Used only to post runnables, since MyHandler handles no messages; being static, it is shared
     * by all instances.
     */
    private static Handler mHandler = new MyHandler();
    /**
     * Single holder shared with the adapter; responses fill it in place and it is handed back to
     * the adapter on each render.
     */
    private WeatherforecastData mWeatherData;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private TextView mEmptyView;
    private WeatherAdapter mAdapter;
    private View progressBarView;
    private ProgressBar progressBar;
    private OnListFragmentInteractionListener mListener;
    private LocationManager mLocationManager;
    /**
     * True from registering for updates until a fix arrives or the provider is disabled; it blocks
     * double registration and tells onResume to register again.
     */
    private boolean isRequestingCurLocation = false;
    private SwipeRefreshLayout mRefreshLayout;
    private RequestQueue mRequestQueue;
    private Context mContext;
    private TextView progressBarText;
    /**
     * Address whose weather is shown: read from preferences at start, replaced when geocoding
     * finds a different city, and reused by swipe refresh.
     */
    private GoAddress mCurAddress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WeatherFragment() {
    }

    @SuppressWarnings("unused")
    public static WeatherFragment newInstance(int columnCount) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.info("onActivityCreated");

        // initData must run first, because initView attaches mAdapter and the adapter needs
        // mContext and mListener from onAttach. Stored data is rendered before location is
        // requested, so something shows at once.
        initData();
        initView();

        loadSHPWeatherData();

        requestLocation();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached for every preference, geocoder, permission and Volley call; a host without the
        // listener interface fails here rather than later.
        mContext = context;
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        logger.info("onResume");
        // A request still waiting for its fix when onStop removed its updates goes on.
        if (isRequestingCurLocation) {
            // Same provider, 5000 ms minimum interval and 10 m minimum distance as
            // requestLocation.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10,
                    mLocationListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers still on their way would reach a fragment without its views.
        mRequestQueue.cancelAll(this);
        // Stopped after cancelling, so nothing from this queue runs once the view is gone.
        mRequestQueue.stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Location updates are removed whenever the fragment stops. A request still waiting for its fix
     * keeps its flag, and onResume registers it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        mLocationManager.removeUpdates(mLocationListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both own items return true, so action_location is consumed even though it does nothing.
        boolean result = true;
        switch (item.getItemId()){
            case R.id.action_location:{
                break;
            }
            case R.id.action_edit_location:{
                try{
                    // The region filter limits suggestions to regions rather than every kind of
                    // place.
                    AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                            .setTypeFilter(AutocompleteFilter.TYPE_FILTER_REGIONS)
                            .build();
                    // Launches the intent for autocomplete searching
                    Intent intent =
                            new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                                    .setFilter(typeFilter)
                                    .build(getActivity());
                    // The answer comes back to onActivityResult under
                    // PLACE_AUTOCOMPLETE_REQUEST_CODE.
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);

                }catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e){
                    // Play services unavailable: the search is silently skipped
                }
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * A picked place is wrapped in a Location with provider "google" and goes through the same
     * parseLocation path as a device fix, off the main thread. A cancelled search changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(mContext, data);
                logger.info("onActivityResult {} ", place.getAddress());
                logger.info("onActivityResult {} ", place.getId());
                logger.info("onActivityResult {} ", place.getLatLng().toString());
                // The provider string is only a label; parseLocation reads just the latitude and
                // longitude.
                Location location = new Location("google");
                location.setLatitude(place.getLatLng().latitude);
                location.setLongitude(place.getLatLng().longitude);
                parseLocationOffMainThread(location);

            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(mContext, data);
                logger.info("Place error:{}", status.getStatusMessage());
            }
        }
    }

    /**
     * Either location permission granted in the dialog of requestLocation starts the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int grant : grantResults) {
            // 100 is the code requestLocation uses. The first granted entry is enough, because
            // requestLocation accepts either fine or coarse permission.
            if (requestCode == 100 && grant == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
                break;
            }
        }
    }

    @Override
    public void onClick(long date) {
        // Item clicks are only logged.
        logger.info("click -> {}", date);
    }

    /**
     * The swipe spinner is cleared at once; progress is shown by the overlay instead. Nothing is
     * fetched while no address has been resolved or stored.
     */
    @Override
    public void onRefresh() {
        logger.info("onRefresh");
        if (mCurAddress != null) {
            requestWeatherData(mCurAddress);
        }
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Gets fixes from the network provider registered in requestLocation and onResume.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            logger.info("onLocationChanged: {}", location.getProvider());
            // One fix is enough: geocoding starts, then updates are removed and the flag cleared
            // so onResume does not register again.
            parseLocationOffMainThread(location);
            progressBarView.setVisibility(View.GONE);
            mLocationManager.removeUpdates(mLocationListener);
            isRequestingCurLocation = false;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            logger.info("onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            logger.info("onProviderDisabled");
            // The overlay is hidden even with no pending request; the prompt appears only while a
            // request is pending.
            progressBarView.setVisibility(View.GONE);
            if(isRequestingCurLocation){
                isRequestingCurLocation = false;
                mHandler.post(new PopupPromptRunnable(getString(R.string.prompt_gps_disable)));
            }
        }
    };

    private void initView() {
        // getView is non-null only after onCreateView, which is why initView runs from
        // onActivityCreated.
        progressBarView = getView().findViewById(R.id.layout_progress_bar);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        progressBarText = (TextView)getView().findViewById(R.id.txt_progress_bar);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.forecast_list);
        mEmptyView = (TextView) getView().findViewById(R.id.empty_view);

        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        RecyclerView.ItemDecoration divider = new MyItemDecoration(mContext,
                mLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(divider);

        mRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_container);
        mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);

        mRefreshLayout.setOnRefreshListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // The list stays hidden, leaving the empty view, until loadWeatherData shows it.
        mRecyclerView.setVisibility(View.GONE);
    }

    private void initData (){
        mWeatherData = new WeatherforecastData();
        mAdapter = new WeatherAdapter(mContext, mWeatherData, this, mListener);
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        mRequestQueue = Volley.newRequestQueue(mContext);
    }

    private void requestLocation(){
        // request location
        if(!isRequestingCurLocation){
            // Either fine or coarse permission is enough. The dialog appears only when both are
            // denied, and its answer comes back through onRequestPermissionsResult, which calls
            // this method again.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION },
                        100);
                logger.info("request location permissions");
            } else {
                logger.info("request location");
                isRequestingCurLocation = true;
                // The overlay shows only when nothing is displayed; with stored data the location
                // request runs silently.
                if(isWeatherListEmpty()){
                    mHandler.post(new ProgressBarRunnable(getString(R.string.getting_cur_location)));
                }
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5000, 10, mLocationListener);
            }
        }
    }

    private void requestWeatherData(GoAddress address){
        if(address == null){
            throw new IllegalArgumentException("address is null");
        }

        // Both requests need a live context and views, so a detached fragment is rejected before
        // anything is queued.
        if(!isAdded() || mContext == null){
            throw new IllegalStateException("WeatherFragment not attached to Activity");
        }

        progressBar.setVisibility(View.VISIBLE);
        mHandler.post(new ProgressBarRunnable(getString(R.string.getting_weather_data)));

        // Both URLs are built from the first address component's long name. A result whose first
        // component is "Hangzhou" asks for the current weather and the forecast of "Hangzhou".
        String city = address.getAddress_components().get(0).getLong_name();
        String url = WeatherApi.buildCurWeaUriWithCity(city);
        StringRequest stringCurWeatherRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers responses on the main thread, so views and mWeatherData
                        // are touched there. The raw response is stored before rendering so the
                        // next start can show it.
                        WeatherEntity entity = JSON.parseObject(response, WeatherEntity.class);
                        if(entity != null){
                            saveWeatherDataJson(KEY_CUR_CITY_WEATHER, response);
                            logger.info("Cur W: {}", entity.toString());
                            mWeatherData.setCurrentData(entity);
                            // The two requests finish in either order and each renders on its own,
                            // so the list may show one part first and update when the other
                            // arrives.
                            loadWeatherData(mWeatherData, address);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a current-weather failure hides the overlay; a forecast failure is just
                // logged.
                progressBarView.setVisibility(View.GONE);
                logger.info("current weather error: {}", error.getMessage());
            }
        });

        url = WeatherApi.buildForecastUriWithCity(city);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ForecastEntity entity = JSON.parseObject(response, ForecastEntity.class);
                        if(entity != null) {
                            saveWeatherDataJson(KEY_CUR_CITY_FORECAST, response);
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

        // Add the request to the RequestQueue.
        stringRequest.setTag(this);
        // The shared tag lets cancelAll in onDestroyView drop both requests.
        stringCurWeatherRequest.setTag(this);
        mRequestQueue.add(stringRequest);
        mRequestQueue.add(stringCurWeatherRequest);

    }

    private void loadWeatherData(WeatherforecastData data, GoAddress address){
        // Hands the shared holder back to the adapter after it changed.
        mAdapter.setWeatherData(data);
        String city = address.getFormatted_address();
        // The title goes out as an event on the shared event bus, using the address's formatted
        // text.
        GuavaMgr.getInstance().getEventBus().post(new ToolBarTitleEvent(city));
        progressBarView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * Picks the newer of the last GPS and network fixes. A missing fix counts as time 0, and a tie
     * goes to network: GPS 1000 with network 2000 gives -1000, so network is returned; with both
     * missing, the null network fix is returned. Without either permission it asks for them and
     * returns null.
     */
    private Location getLastKnownLocation(){
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION },
                    100);

            return null;
        }

        Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location net = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long gpsLocationTime = 0;
        if (null != locationGPS) { gpsLocationTime = locationGPS.getTime(); }

        long netLocationTime = 0;

        if (null != net) {
            netLocationTime = net.getTime();
        }

        // prefer the more recent fix
        if ( 0 < gpsLocationTime - netLocationTime ) {
            return locationGPS;
        }
        else {
            return net;
        }
    }

    /**
     * The geocoder may ask the network, so parseLocation runs on a thread of its own.
     */
    private void parseLocationOffMainThread(final Location location) {
        // Each call starts its own thread, so two quick calls can geocode in parallel with no set
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                parseLocation(location);
            }
        }).start();
    }

    /**
     * Geocoder.getFromLocation is synchronous and may ask the network, so callers run this off the
     * main thread. Only the first address is used, and an empty result does nothing.
     */
    private void parseLocation(@NonNull Location location){
        //parse latitude and longitude to address
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        Geocoder geocoder = new Geocoder(mContext);
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude,1);
            logger.info("{}",addresses.size());
            if(addresses.size() > 0) {
                Address firstAddress = addresses.get(0);
                logger.info("parseLocation:{}--{}"
                        , firstAddress.getCountryName(), firstAddress.getCountryCode());

                String urlType;
                String country = firstAddress.getCountryName();
                // The country name picks the geocode filter: "China" in any case, or its Chinese
                // name, gives "political", and anything else, such as "France", gives "locality".
                if (country.toUpperCase().equals("CHINA") || country.equals("中国")) {
                    urlType = "political";
                }else{
                    urlType = "locality";
                }

                String geoCode = WeatherApi.buildGooGeoCodeCityFilterUri(latitude, longitude, urlType);
                StringRequest stringRequest = new StringRequest(Request.Method.GET, geoCode,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The status is compared ignoring case, and only the first result
                                // is used. This callback runs on the main thread, so
                                // requestWeatherData may touch views even though the request was
                                // queued from a background thread.
                                GeoCodeEntity entity = JSON.parseObject(response, GeoCodeEntity.class);
                                if (entity != null && "OK".equals(entity.getStatus().toUpperCase())){
                                    GoAddress address = entity.getResults().get(0);
                                    if(isNewAddress(address)) {
                                        //This person has moved, request latest weather data
                                        saveGoogleGeoCityJson(response);
                                        mCurAddress = address;
                                        requestWeatherData(mCurAddress);
                                    }else{
                                        //same city: refresh only when the data is outdated
                                        logger.info("same location");
                                        // Same city: the current address and its stored JSON are
                                        // kept, and data is fetched again only when it is an hour
                                        // old or more.
                                        if(isWeatherDataExpired()){
                                            requestWeatherData(mCurAddress);
                                        }
                                    }

                                }else{
                                    // The failure prompt appears only when nothing is displayed,
                                    // so stale data stays visible with no error.
                                    if(isWeatherListEmpty()) {
                                        mHandler.post(new PopupPromptRunnable(getString(R.string.prompt_get_location_fail)));
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(isWeatherListEmpty()) {
                            mHandler.post(new PopupPromptRunnable(getString(R.string.prompt_get_location_fail)));
                        }
                    }
                });

                // Here this is the fragment, not a listener, so onDestroyView's cancelAll reaches
                // this request too.
                stringRequest.setTag(this);
                mRequestQueue.add(stringRequest);
            }
        } catch (IOException e) {
            e.printStackTrace();
            //network failure or GMS error(not found)
            if(isWeatherListEmpty()) {
                mHandler.post(new PopupPromptRunnable(getString(R.string.prompt_get_location_fail)));
            }
        }
    }

    /**
     * Stores the whole geocode response rather than the chosen address; getGoogleGeoCity takes its
     * first result again.
     */
    private void saveGoogleGeoCityJson(String jsonString){
        SharedPreferences shp = mContext.getSharedPreferences(
                SHP_WEATHER_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(KEY_CUR_CITY_BY_GOOGLE, jsonString);
        //apply is async
        editor.apply();
    }

    private GoAddress getGoogleGeoCity(){
        GoAddress result = null;
        SharedPreferences shp = mContext.getSharedPreferences(
                SHP_WEATHER_STORE, Context.MODE_PRIVATE);
        // A missing key reads as the empty default, so nothing is restored before the first
        // successful geocode.
        String jsonString = shp.getString(KEY_CUR_CITY_BY_GOOGLE, "");
        GeoCodeEntity entity = JSON.parseObject(jsonString, GeoCodeEntity.class);
        if(entity != null){
            // The first result, matching the choice parseLocation made before saving.
            result = entity.getResults().get(0);
        }
        return result;
    }

    /**
     * Compares only the first component's long name, ignoring case: "Shanghai" and "SHANGHAI"
     * count as the same city. With no current address, every address is new.
     */
    private boolean isNewAddress(GoAddress address){
        boolean result = true;
        if(mCurAddress != null) {
            String curAddressName = mCurAddress.getAddress_components().get(0)
                    .getLong_name();
            curAddressName = curAddressName.toUpperCase();

            String newName = address.getAddress_components().get(0).getLong_name().toUpperCase();
            result = !(curAddressName.equals(newName));
        }

        return result;
    }

    private boolean isWeatherDataExpired(){
        // DateTime takes milliseconds, so the adapter's update time is read as seconds and scaled
        // by 1000.
        DateTime updateTime = new DateTime(mAdapter.getWeatherUpdateTime() * 1000);
        DateTime now = DateTime.now();
        Minutes diff = Minutes.minutesBetween(updateTime,now);
        logger.info("weather data diff: {}", diff.getMinutes());
        // Data from 09:00 checked at 09:59 gives 59 minutes and stays fresh; at 10:00 it gives 60
        // and is refreshed.
        return diff.getMinutes() >= 60;
    }

    private boolean isWeatherListEmpty(){
        // A non-positive update time means nothing has been loaded; it decides when the overlay
        // and the failure prompts appear.
        return mAdapter.getWeatherUpdateTime() <= 0;
    }

    private void saveWeatherDataJson(String key, String data){
        SharedPreferences shp = mContext.getSharedPreferences(
                SHP_WEATHER_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(key, data);
        //apply is async
        editor.apply();
    }

    private String getWeatherDataJsonString(String key){
        SharedPreferences shp = mContext.getSharedPreferences(
                SHP_WEATHER_STORE, Context.MODE_PRIVATE);
        return shp.getString(key, "");
    }

    private void loadSHPWeatherData(){
        //we save current city's weather data by stringify json.
        //after app start, we should consume as fast as we can.
        WeatherEntity wEntity = JSON.parseObject(getWeatherDataJsonString(KEY_CUR_CITY_WEATHER),
                                                        WeatherEntity.class);
        ForecastEntity fEntity = JSON.parseObject(getWeatherDataJsonString(KEY_CUR_CITY_FORECAST),
                                                        ForecastEntity.class);
        mCurAddress = getGoogleGeoCity();
        // All three pieces must parse; otherwise nothing renders and the list stays hidden until
        // network data arrives.
        if(wEntity != null && fEntity != null && mCurAddress != null){
            mWeatherData.setCurrentData(wEntity);
            mWeatherData.setForecastData(fEntity);
            loadWeatherData(mWeatherData, mCurAddress);
        }
    }

    private static class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Shows the overlay with a status text; it is posted through mHandler, not run directly.
     */
    private class ProgressBarRunnable implements Runnable{
        private String text;
        ProgressBarRunnable(String text){
            this.text = text;
        }
        @Override
        public void run() {
            progressBarView.setVisibility(View.VISIBLE);
            progressBarText.setText(this.text);
        }
    }

    /**
     * Hides the overlay and shows the message both in the empty view and in a long Snackbar; it is
     * posted through mHandler, including from the geocoding thread.
     */
    private class PopupPromptRunnable implements Runnable{
        private String text;
        PopupPromptRunnable(String text){
            this.text = text;
        }
        @Override
        public void run() {
            progressBarView.setVisibility(View.GONE);
            mEmptyView.setText(this.text);
            mEmptyView.setVisibility(View.VISIBLE);
            Snackbar.make(mRecyclerView, this.text, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction();
    }
}
