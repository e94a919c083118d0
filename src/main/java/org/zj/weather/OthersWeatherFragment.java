/*
 * Shows the current weather and forecast for one place in a swipe-to-refresh list, and keeps that
 * place and both weather answers as JSON in the "weather_store" SharedPreferences under keys
 * derived from the page index. onCreate reads the place from the arguments, clears stored data
 * that belongs to a different address, saves the place, and creates the adapter and the Volley
 * queue. onActivityCreated binds the views, shows stored data or fetches it, and refreshes once
 * the data is an hour old. The two GET requests are independent; each parsed answer is stored,
 * merged into the shared WeatherforecastData and redrawn. The Guava event bus carries page
 * removal, toolbar titles and redraw requests.
 */
package org.zj.weather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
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
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.common.eventbus.Subscribe;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj.common.ZDevice;
import org.zj.weather.Data.WeatherPreference;
import org.zj.weather.entity.ForecastEntity;
import org.zj.weather.entity.WeatherEntity;
import org.zj.weather.entity.google.AutoCompletePlaceEntity;
import org.zj.weather.guava.GuavaMgr;
import org.zj.weather.guava.OtherFragmentRmEvt;
import org.zj.weather.guava.RefreshUnitEvt;
import org.zj.weather.guava.ToolBarTitleEvent;
import org.zj.weather.utilities.WeatherApi;

/**
 * mContext is set in onAttach and is needed by initData, the SharedPreferences helpers and the
 * requests; onCreate runs after onAttach, so the context is already there when onCreate uses it.
 */
public class OthersWeatherFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    // the fragment initialization parameters
    private static final String ARG_PARAM_PLACE = "param_place";
    /**
     * The index alone picks the three SharedPreferences keys through WeatherPreference, so two
     * pages given the same index read and overwrite the same stored data.
     */
    private static final String ARG_PARAM_INDEX = "param_index";
    /**
     * onActivityResult only handles results that come back with this request code.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;

    // Weather Data
    private RequestQueue mRequestQueue;
    private WeatherAdapter mAdapter;
    /**
     * Holds both halves of the display; each response replaces only its own half, so one half can
     * be shown before the other arrives.
     */
    private WeatherforecastData mWeatherData;

    // Place
    private AutoCompletePlaceEntity mPlace;

    // Order
    private int mIndex = -1;

    // Log
    private static final Logger logger = LoggerFactory.getLogger(OthersWeatherFragment.class);

    // Resource
    private Context mContext;
    private OnFragmentInteractionListener mListener;

    // Widgets
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private SwipeRefreshLayout mRefreshLayout;
    private View progressBarView;
    private ProgressBar progressBar;
    private TextView progressBarText;

    // Visible to Users
    private boolean mIsVisibleToUser;
    /**
     * Static and built with the no-argument constructor, so it posts to the looper of the thread
     * that first initialises the class, and all instances share it.
     */
    private static Handler mHandler = new Handler();

    public OthersWeatherFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param place the place as a JSON string.
     * @param index the index of this fragment.
     * @return A new instance of fragment OthersWeatherFragment.
     */
    public static OthersWeatherFragment newInstance(String place, int index) {
        // The place travels as a JSON string in the arguments and is parsed back in onCreate, so a
        // recreated fragment rebuilds it the same way.
        OthersWeatherFragment fragment = new OthersWeatherFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_PLACE, place);
        args.putInt(ARG_PARAM_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without arguments mPlace stays null and mIndex stays -1, and requestWeatherData then
        // does nothing for the null place.
        if (getArguments() != null) {
            String placeString = getArguments().getString(ARG_PARAM_PLACE);
            mPlace = JSON.parseObject(placeString, AutoCompletePlaceEntity.class);
            mIndex = getArguments().getInt(ARG_PARAM_INDEX);
            logger.info("index={} onCreate ->{}", mIndex, mPlace.getName());

            // If a place was already stored for this index under another address, its weather and
            // forecast would be shown for the new place, so all three keys are removed before the
            // new place is written.
            AutoCompletePlaceEntity pEntity = JSON.parseObject(getWeatherDataJsonString(getKey4City()), AutoCompletePlaceEntity.class);
            if (mPlace != null && pEntity != null && !mPlace.getAddress().equals(pEntity.getAddress())) {
                deleteWeatherDataJson();
            }

            // The place is written on every create, so loadSHPWeatherData can find a place for
            // this index even when no weather is stored yet.
            saveWeatherDataJson(getKey4City(), placeString);
        }
        logger.info("index={} onCreate {}", mIndex, mIsVisibleToUser);

        // The adapter must exist before onActivityCreated attaches it to the list.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.info("index={} onActivityCreated {}", mIndex, mIsVisibleToUser);
        // getView() is only available after onCreateView, so the views are looked up here and not
        // in onCreate.
        initView();
        // The stored weather is loaded first (loadSHPWeatherData fetches it when none is stored),
        // so that the expiry check sees its update time rather than an empty list.
        loadSHPWeatherData();
        // An update time of zero or less means nothing was loaded, and loadSHPWeatherData has
        // already sent a request in that case, so the check avoids sending a second one; for
        // example, data updated 60 minutes ago is refetched and data updated 59 minutes ago is
        // not.
        if (!isWeatherListEmpty() && isWeatherDataExpired()) {
            /*
             * 如果天气数据过期，则自动刷新
             */
            requestWeatherData(mPlace);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.info("index={} onResume {}", mIndex, mIsVisibleToUser);
        GuavaMgr.getInstance().getEventBus().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by other pages or by the activity, so only this page's
        // edit and remove items appear.
        menu.clear();
        inflater.inflate(R.menu.fragment_others, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_edit_location) {
            try {
                // The region filter limits the fullscreen search to regions; the chosen place
                // comes back through onActivityResult with PLACE_AUTOCOMPLETE_REQUEST_CODE, and if
                // Play services are missing the exception is only logged and nothing opens.
                AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                        .setTypeFilter(AutocompleteFilter.TYPE_FILTER_REGIONS)
                        .build();
                Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                        .setFilter(typeFilter)
                        .build(getActivity());
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            } catch (GooglePlayServicesRepairableException e) {
                logger.info("GooglePlayServicesRepairableException: {}", e.getMessage());
            } catch (GooglePlayServicesNotAvailableException e) {
                logger.info("GooglePlayServicesNotAvailableException: {}", e.getMessage());
            }

        } else if (id == R.id.action_remove) {
            // The stored data is removed first, and the event then hands this page's index and the
            // fragment itself to every subscriber.
            deleteWeatherDataJson();
            GuavaMgr.getInstance().getEventBus().post(new OtherFragmentRmEvt(mIndex, this));
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(mContext, data);
                // mPlace is changed in place and then persisted; the Places getters return
                // CharSequence, which is cast to String.
                mPlace.setName((String) place.getName());
                mPlace.setAddress((String) place.getAddress());
                mPlace.setLatitude(place.getLatLng().latitude);
                mPlace.setLongitude(place.getLatLng().longitude);
                String placeString = JSON.toJSONString(mPlace);
                // Deleting before saving clears the old place's weather and forecast, so only the
                // new place remains stored until the new answers arrive.
                deleteWeatherDataJson();
                saveWeatherDataJson(getKey4City(), placeString);
                // A recreated page reads its place from the arguments.
                getArguments().putString(ARG_PARAM_PLACE, placeString);
                requestWeatherData(mPlace);
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(mContext, data);
                logger.info("Place error:{}", status.getStatusMessage());
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Records visibility for updateCityTitle, so only the visible page sets the toolbar title;
        // stored data is loaded only once the fragment is attached, because the preferences need
        // mContext.
        GuavaMgr.getInstance().getEventBus().register(this);
        mIsVisibleToUser = isVisibleToUser;
        logger.info("index={} setUserVisibleHint {}", mIndex, isVisibleToUser);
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
        logger.info("index={} onStop", mIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("index={} onDestroy", mIndex);
        // Unregistering here stops bus events from reaching the destroyed fragment.
        GuavaMgr.getInstance().getEventBus().unregister(this);
        // Answers still on their way would reach a fragment that is no longer attached.
        mRequestQueue.cancelAll(this);
        // Each fragment owns its own queue, so stopping it here affects no other page.
        mRequestQueue.stop();
    }

    @Override
    public void onRefresh() {
        requestWeatherData(mPlace);
        // The spinner is stopped as soon as the requests are queued; the separate progress view
        // shows the work instead.
        mRefreshLayout.setRefreshing(false);
    }

    @Subscribe
    public void refresh(RefreshUnitEvt evt) {
        // Redraws every row from the adapter's current data without sending a new request.
        mAdapter.notifyDataSetChanged();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void initData() {
        mWeatherData = new WeatherforecastData();
        // Both adapter and data holder are created before any view exists; the list shows them
        // once onActivityCreated attaches the adapter.
        mAdapter = new WeatherAdapter(mContext, mWeatherData, null, null);
        mRequestQueue = Volley.newRequestQueue(mContext);
    }

    private void initView() {
        progressBarView = getView().findViewById(R.id.layout_progress_bar);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        progressBarText = (TextView) getView().findViewById(R.id.txt_progress_bar);
        mRecyclerView = (RecyclerView)getView().findViewById(R.id.forecast_list);
        mEmptyView = (TextView)getView().findViewById(R.id.empty_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration divider = new MyItemDecoration(mContext, R.drawable.recyclerview_divider,
                layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(divider);
        mRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_container);
        mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mRefreshLayout.setOnRefreshListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // The list stays hidden until loadWeatherData shows it after the first data arrives.
        mRecyclerView.setVisibility(View.GONE);
    }

    private void requestWeatherData(final AutoCompletePlaceEntity place) {
        logger.info("requestWeatherData place->{},mContext->{}",
                (place != null), (mContext != null));
        // Both the place and the context are required; when either is missing, nothing is
        // requested and no progress is shown.
        if (place != null && mContext != null) {
            logger.info("requestWeatherData(index {}) {}", mIndex, place.getName());
            /*
             * 加载天气的进度条显示
             */
            progressBar.setVisibility(View.VISIBLE);
            // The progress text is set through the handler, while the bar's visibility is changed
            // directly.
            mHandler.post(new ProgressBarRunnable(getString(R.string.getting_weather_data)));

            /*
             * 构建当前天气查询请求
             */
            double lat = place.getLatitude();
            double lng = place.getLongitude();
            String current = WeatherApi.buildCurWeatherUriWithLatLng(lat, lng);
            StringRequest curWeatherRequest = new StringRequest(Request.Method.GET, current,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            WeatherEntity entity = JSON.parseObject(response, WeatherEntity.class);
                            if (entity != null) {
                                // Only a response that parsed is stored, under the weather key
                                // that loadSHPWeatherData reads back.
                                saveWeatherDataJson(getKey4Weather(), response);
                                mWeatherData.setCurrentData(entity);
                                loadWeatherData(mWeatherData, place);
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only a failure of the current-weather request hides the progress and
                            // prompts the user: a connected network gets the unknown-error text,
                            // anything else gets the unavailable text.
                            progressBarView.setVisibility(View.GONE);
                            logger.info("current weather error: {}", error.getMessage());

                            if (ZDevice.Network.isAvailable(mContext) && ZDevice.Network.isConnected(mContext)) {
                                mHandler.post(new PopupPromptRunnable(getString(R.string.prompt_network_unknown)));
                            } else {
                                mHandler.post(new PopupPromptRunnable(getString(R.string.prompt_network_unavailable)));
                            }
                        }
                    });

            /*
             * 构造天气预报查询请求
             */
            String forecast = WeatherApi.buildForecastUriWithLatLng(lat, lng);
            StringRequest forecastRequest = new StringRequest(Request.Method.GET, forecast,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ForecastEntity entity = JSON.parseObject(response, ForecastEntity.class);
                            if (entity != null) {
                                saveWeatherDataJson(getKey4Forecast(), response);
                                mWeatherData.setForecastData(entity);
                                loadWeatherData(mWeatherData, place);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Forecast failures are only logged; the current-weather failure
                            // already prompts the user.
                            logger.info("forecast error: {}", error.getMessage());
                        }
                    });

            // Both requests carry this fragment as their tag so that cancelAll(this) in onDestroy
            // removes them.
            forecastRequest.setTag(this);
            curWeatherRequest.setTag(this);
            mRequestQueue.add(forecastRequest);
            mRequestQueue.add(curWeatherRequest);
        }
    }

    /**
     * 加载天气数据到视图上,并更新城市标题（如果Fragment是可见的）
     */
    private void loadWeatherData(WeatherforecastData data, AutoCompletePlaceEntity place) {
        // Called once per successful response, so a full refresh redraws the list and posts the
        // title twice.
        mAdapter.setWeatherData(data);
        updateCityTitle(place);
        progressBarView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * 从SharedPreferences文件中加载天气数据
     */
    private void loadSHPWeatherData() {
        // All three stored values must parse before the stored data is shown; otherwise a request
        // is made for the stored place rather than mPlace, and a missing place means nothing is
        // requested.
        WeatherEntity wEntity = JSON.parseObject(getWeatherDataJsonString(getKey4Weather()), WeatherEntity.class);
        ForecastEntity fEntity = JSON.parseObject(getWeatherDataJsonString(getKey4Forecast()), ForecastEntity.class);
        AutoCompletePlaceEntity pEntity = JSON.parseObject(getWeatherDataJsonString(getKey4City()), AutoCompletePlaceEntity.class);

        if (wEntity != null && fEntity != null && pEntity != null) {
            logger.info("loadSHPWeatherData(index {}) load weather", mIndex);
            mWeatherData.setCurrentData(wEntity);
            mWeatherData.setForecastData(fEntity);
            loadWeatherData(mWeatherData, pEntity);
        } else {
            logger.info("loadSHPWeatherData(index {}) request weather", mIndex);
            requestWeatherData(pEntity);
        }
    }

    private void updateCityTitle(AutoCompletePlaceEntity place) {
        // The toolbar shows the address rather than the name, and only the visible page posts it,
        // so hidden pages never change the title.
        if (mIsVisibleToUser && place != null) {
            logger.info("updateCityTitle index={},name={}", mIndex, mPlace.getName());
            GuavaMgr.getInstance().getEventBus().post(new ToolBarTitleEvent(place.getAddress()));
        }
    }

    private boolean isWeatherDataExpired() {
        // The adapter's update time is in seconds; the 1000L factor makes the multiplication long,
        // so a seconds value of 1,700,000,000 becomes 1,700,000,000,000 ms without overflow.
        long updateMillis = mAdapter.getWeatherUpdateTime() * 1000L;
        DateTime updateTime = new DateTime(updateMillis);
        DateTime curTime = DateTime.now();

        Minutes diffTime = Minutes.minutesBetween(updateTime, curTime);
        // Whole minutes are compared, so an age of 59 minutes 59 seconds still counts as fresh.
        return diffTime.getMinutes() >= 60;
    }

    private void saveWeatherDataJson(String key, String json) {
        SharedPreferences shp = mContext.getSharedPreferences("weather_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(key, json);
        // apply updates the in-memory values at once and writes the file later, so a read right
        // after this call already sees the new value.
        editor.apply();
    }

    private String getWeatherDataJsonString(String key) {
        SharedPreferences shp = mContext.getSharedPreferences("weather_store", Context.MODE_PRIVATE);
        // A missing key yields the empty string, which the callers pass straight to the JSON
        // parser.
        return shp.getString(key, "");
    }

    @SuppressLint("ApplySharedPref")
    private void deleteWeatherDataJson() {
        SharedPreferences shp = mContext.getSharedPreferences("weather_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.remove(getKey4City());
        editor.remove(getKey4Weather());
        editor.remove(getKey4Forecast());
        // commit writes synchronously, so the removal is on disk before the removal event is
        // posted or the new place is saved.
        editor.commit();
    }

    private String getKey4City() {
        // All three key helpers depend only on mIndex, so they must not be used before onCreate
        // reads the index.
        return WeatherPreference.getKey4City(mIndex);
    }

    private String getKey4Weather() {
        return WeatherPreference.getKey4Weather(mIndex);
    }

    private String getKey4Forecast() {
        return WeatherPreference.getKey4Forecast(mIndex);
    }

    private boolean isWeatherListEmpty() {
        // Treats a zero or negative update time as no data, which decides the auto-refresh in
        // onActivityCreated and the empty-view text.
        return (mAdapter.getWeatherUpdateTime() <= 0L);
    }

    /**
     * 提示当前天气更新的消息
     */
    private class PopupPromptRunnable implements Runnable {
        private String text;
        public PopupPromptRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            progressBarView.setVisibility(View.GONE);
            if (isWeatherListEmpty()) {
                mEmptyView.setText(text);
                mEmptyView.setVisibility(View.VISIBLE);
            }
            Snackbar.make(mRecyclerView, text, Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Shows the progress container and sets its message; it is posted through mHandler when a
     * request starts.
     */
    private class ProgressBarRunnable implements Runnable {
        private String text;
        ProgressBarRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            progressBarView.setVisibility(View.VISIBLE);
            progressBarText.setText(text);
        }
    }
}
