package org.zj.weather;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj.weather.entity.Dataforecast;
import org.zj.weather.entity.Weather;
import org.zj.weather.entity.WeatherEntity;
import org.zj.weather.utilities.WeatherUtils;

/**
 * Adapter for a RecyclerView that shows the current weather as the first item
 * and the daily forecast for the following days.
 */
public class WeatherAdapter extends RecyclerView.Adapter<WeatherAdapter.WeatherAdapterViewHolder> {

    private static final Logger logger = LoggerFactory.getLogger(WeatherAdapter.class);

    /* Member variable representing the ViewType of ListItem - used to separate the today view from the future day views*/
    private static final int VIEW_TYPE_TODAY = 0;
    private static final int VIEW_TYPE_FUTURE_DAY = 1;

    private boolean mUseTodayLayout;

    /* Interface that receives onClick message for ListItem.
    An implementation is passed to the constructor of this adapter */
    public interface WeatherAdapterOnClickHandler {
        void onClick(long date);
    }

    /* The context we use to utility methods, app resources and layout inflaters */
    private final Context mContext;
    private WeatherforecastData weatherforecastData;
    private final WeatherAdapterOnClickHandler mClickHandler;
    private final WeatherFragment.OnListFragmentInteractionListener mListener;

    private DateTimeFormatter mFormatterKey;
    private DateTimeFormatter mFormatterDisplay;
    private DateTimeFormatter mTimeFormatter;

    public WeatherAdapter(@NonNull Context context,  @NonNull WeatherforecastData data, WeatherAdapterOnClickHandler clickHandler, WeatherFragment.OnListFragmentInteractionListener listener) {
        mContext = context;
        weatherforecastData = data;
        mClickHandler = clickHandler;
        mListener = listener;
        mUseTodayLayout = mContext.getResources().getBoolean(R.bool.use_today_layout);

        // Shares the key formatter with WeatherforecastData so that date strings built here match
        // its map keys.
        mFormatterKey = WeatherforecastData.sForKey;
        mFormatterDisplay = DateTimeFormat.forPattern("yyyy-MM-dd,E");

        // Twelve-hour clock with an AM/PM marker, e.g. 03:05 PM.
        mTimeFormatter = DateTimeFormat.forPattern("hh:mm a");
    }

    /**
     * This gets called when each new ViewHolder is created. This happens when the RecyclerView
     * is laid out. Enough ViewHolders will be created to fill the screen and allow for scrolling.
     *
     * @param parent   The ViewGroup that these ViewHolder's View will be added to.
     * @param viewType The view type of the new WeatherAdapterViewHolder.
     * @return A new WeatherAdapterViewHolder that holds the View for each list item
     */
    @Override
    public WeatherAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;

        switch (viewType) {
            case VIEW_TYPE_TODAY: {
                layoutId = R.layout.list_item_weather_forecast_today;
                break;
            }
            case VIEW_TYPE_FUTURE_DAY: {
                layoutId = R.layout.list_item_weather_forecast_future;
                break;
            }
            // Only the two types returned by getItemViewType are expected here.
            default: {
                throw new IllegalArgumentException("Invalid view type, value of " + viewType);
            }
        }
        // Inflating the layout specified above
        View view = LayoutInflater.from(mContext).inflate(layoutId, parent, false);

        // Makes each item focusable so it can be reached by keyboard or D-pad navigation.
        view.setFocusable(true);

        return new WeatherAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WeatherAdapterViewHolder holder, int position) {
        // Get the view type for this position in the RecyclerView
        int viewType = getItemViewType(position);

        // Configure the correct layout using the viewType
        switch (viewType) {
            case VIEW_TYPE_TODAY: {
                bindTodayData(holder);
                break;
            }
            case VIEW_TYPE_FUTURE_DAY: {
                bindForecastData(holder, position);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid view type, value of " + viewType);
            }
        }
    }


    /**
     * This method simply returns the number of items to display. It is used behind the scenes
     * to help layout our Views and for animations.
     *
     * @return The number of items available in our forecast
     */
    @Override
    public int getItemCount() {
        // The count includes the today item at position 0.
        return weatherforecastData.getDataCnt();
    }

    /**
     * Determines which item view should be displayed based on the position in the list of weather data
     * This method will decide which layout to inflat based on the position in the list. This is a centralized
     * way to create an easily modifyable multi-view recycler view
     *
     * @param position The position in the weather forecast data to determine which view to display
     * @return an Integer representing the type of view to be used by the RecyclerView
     */
    @Override
    public int getItemViewType(int position) {
        // Only position 0 uses the today layout; every later position is a forecast day.
        return (position == 0) ? VIEW_TYPE_TODAY : VIEW_TYPE_FUTURE_DAY;
    }

    /**
     * This method is used to set the weather forecast on this adapter if we've already
     * created one, so new data can be shown without creating a new adapter.
     * <p>
     * Inside, we set our weather forecast and call notifyDataSetChanged to tell any RecyclerViews
     * connected to this adapter to update themselves.
     *
     * @param data The new weather forecast data to be displayed
     */
    public void setWeatherData(WeatherforecastData data) {
        logger.info("setWeatherData");
        weatherforecastData = data;
        // Redraws every item, because the whole data set may have changed.
        notifyDataSetChanged();
    }

    private void bindTodayData(WeatherAdapterViewHolder holder) {
        WeatherEntity curWeather = weatherforecastData.getCurrentWeather();

        String curDate = "----";
        String curDescription = "----";
        String curTemp = "---";
        String curHumidity = "---";
        String curPressure = "---";
        String curWind = "---";
        String curUpdatetime = "---";

        // With no current weather or a non-positive getDt, the dashed placeholders are shown and
        // the icon is left unchanged.
        if(curWeather != null && curWeather.getDt() > 0) {
            // getDt is multiplied by 1000 because Joda's LocalDate and LocalTime constructors take
            // epoch milliseconds, e.g. 1500000000 becomes 1500000000000.
            curDate = new LocalDate(curWeather.getDt() * 1000).toString();
            // Assumes the weather list has at least one entry; get(0) throws on an empty list.
            curDescription = curWeather.getWeather().get(0).getDescription();
            curTemp = WeatherUtils.formatTemperature(mContext, curWeather.getMain().getTemp());
            curHumidity = mContext.getString(R.string.current_humidity, curWeather.getMain().getHumidity());
            curPressure = mContext.getString(R.string.current_pressure, curWeather.getMain().getPressure());
            // Speed is multiplied by 3.6 to turn metres per second into kilometres per hour, e.g.
            // 5 m/s becomes 18 km/h.
            curWind = WeatherUtils.getFormattedWind(mContext, curWeather.getWind().getSpeed() * 3.6f, curWeather.getWind().getDeg());

            LocalTime upTime = new LocalTime(curWeather.getDt() * 1000);
            curUpdatetime = mContext.getString(R.string.update_time, upTime.toString(mTimeFormatter));

            holder.iconView.setImageResource(WeatherUtils.getLargeWeatherIcon(curWeather.getWeather().get(0).getIcon()));

        }

        holder.dateView.setText(curDate);

        holder.descriptionView.setText(curDescription);
        // Selecting the view lets a marquee-ellipsized description scroll.
        holder.descriptionView.setSelected(true);

        holder.temperature.setText(curTemp);
        holder.cur_humidity.setText(curHumidity);
        holder.cur_pressure.setText(curPressure);
        holder.cur_wind.setText(curWind);
        holder.cur_update_time.setText(curUpdatetime);
    }


    private void bindForecastData(WeatherAdapterViewHolder holder, int position) {
        LocalDate today = LocalDate.now();
        // Position counts days from today, so position 1 is tomorrow and position 3 is three days
        // ahead.
        LocalDate date = today.plusDays(position);

        // The key is formatted with the same formatter WeatherforecastData uses, so it matches the
        // keys of getFiveDaysData.
        String dateKey = date.toString(mFormatterKey);

        List<Dataforecast> dayList = weatherforecastData.getFiveDaysData().get(dateKey);

        // When the map has no entries for this date, the row is left without text, also when it
        // is a recycled one.
        if(dayList != null && dayList.size() > 0) {
            holder.dateView.setText(date.toString(mFormatterDisplay));

            // Low and high come from the same per-day list of forecast entries.
            double low = WeatherUtils.getTempStatistic(dayList).getMin();
            double high = WeatherUtils.getTempStatistic(dayList).getMax();

            holder.forecast_temp_range.setText(WeatherUtils.formatTempRange(mContext, low, high));
        } else {
            holder.dateView.setText("");
            holder.forecast_temp_range.setText("");
        }
    }

    public long getWeatherUpdateTime() {
        return weatherforecastData.getCurrentWeather().getDt();
    }

    /**
     * Cache of the children views for a forecast list item.
     */
    public class WeatherAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView cur_humidity;
        final TextView cur_pressure;
        final TextView cur_wind;
        final TextView cur_update_time;

        final TextView dateView;
        final TextView descriptionView;
        final TextView temperature;
        final ImageView iconView;
        final TextView forecast_temp_range;

        public WeatherAdapterViewHolder(View view) {
            super(view);

            // One holder class serves both layouts, so findViewById returns null for any id that
            // the inflated layout lacks.
            cur_humidity = (TextView) view.findViewById(R.id.cur_humidity);
            cur_pressure = (TextView) view.findViewById(R.id.cur_pressure);
            cur_wind = (TextView) view.findViewById(R.id.cur_wind);
            cur_update_time = (TextView) view.findViewById(R.id.cur_update_time);

            dateView = (TextView) view.findViewById(R.id.date);
            temperature = (TextView) view.findViewById(R.id.temperature);
            iconView = (ImageView) view.findViewById(R.id.weather_icon);
            descriptionView = (TextView) view.findViewById(R.id.weather_description);

            forecast_temp_range = (TextView) view.findViewById(R.id.forecast_temperature_range);

            view.setOnClickListener(this);
        }


        @Override
        public String toString() {
            return super.toString();
        }

        /**
         * This gets called when the item view is clicked.
         *
         * @param v The View that was clicked
         */
        @Override
        public void onClick(View v) {
            if (null != mClickHandler) {
                mClickHandler.onClick(1234567L);
            }
        }
    }
}
