package org.zj.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;

import com.alibaba.fastjson.JSON;

import java.util.DoubleSummaryStatistics;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zj.weather.Data.WeatherPreference;
import org.zj.weather.entity.Dataforecast;
import org.zj.weather.entity.ForecastEntity;
import org.zj.weather.entity.WeatherEntity;
import org.zj.weather.standin.Device;
import org.zj.weather.utilities.WeatherUtils;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    private static boolean allRowsIn(List<String> rows, String unit) {
        return rows.size() == 6 && rows.stream().allMatch(row -> row.contains(unit)
                && !row.contains(unit.equals("°C") ? "°F" : "°C"));
    }

    @Rule
    public final Device device = new Device();

    @Test
    public void theSwitchRedrawsEveryPageInItsUnit() {
        device.start();
        device.answerPermissionDialog(true);
        device.locate(51.5074, -0.1278);
        assertTrue(device.idleUntil(() -> device.rows().size() == 6));
        device.tapDrawerItem(R.id.nav_add_city);
        device.pickPlace("Paris", "Paris, France", 48.8566, 2.3522);
        assertTrue(device.idleUntil(() -> allRowsIn(device.rows(), "°C")));
        SwitchCompat metric = device.drawerMenu().findItem(R.id.nav_temperature_unit).getActionView()
                .findViewById(R.id.temp_unit_switch);

        metric.performClick();
        device.idle();
        assertTrue(device.rows().toString(), allRowsIn(device.rows(), "°F"));
        device.pager().setCurrentItem(0);
        device.idle();
        assertTrue(device.rows().toString(), allRowsIn(device.rows(), "°F"));
        WeatherEntity london = JSON.parseObject(device.activity().getSharedPreferences("weather_store",
                Context.MODE_PRIVATE).getString("cur_city_weather", ""), WeatherEntity.class);
        long fahrenheit = Math.round(london.getMain().getTemp() * 1.8 + 32);
        assertTrue(device.rows().get(0), device.rows().get(0).contains(" | " + fahrenheit + "°F | "));

        metric.performClick();
        device.idle();
        assertTrue(device.rows().toString(), allRowsIn(device.rows(), "°C"));
    }

    @Test
    public void temperaturesShowInTheChosenUnitRounded() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("20°C", WeatherUtils.formatTemperature(context, 20.4));
        assertEquals("0°C", WeatherUtils.formatTemperature(context, -0.3));
        WeatherPreference.setTemperatureImperial(context);
        assertEquals("68°F", WeatherUtils.formatTemperature(context, 20));
        assertEquals("-40°F", WeatherUtils.formatTemperature(context, -40));
        assertEquals("32°F / 212°F", WeatherUtils.formatTempRange(context, 0, 100));
        WeatherPreference.setTemperatureMetric(context);
        assertEquals("0°C / 100°C", WeatherUtils.formatTempRange(context, 0, 100));
    }

    @Test
    public void windDirectionsFallInEightSectors() {
        String[] expected = {"N", "N", "NE", "NE", "E", "SE", "S", "SW", "W", "NW", "NW", "N", "N", "NW"};
        float[] degrees = {0, 22.4f, 22.5f, 45, 90, 135, 180, 225, 270, 315, 337.4f, 337.5f, 360, -45};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals("at " + degrees[i], expected[i], WeatherUtils.getWindDirection(degrees[i]));
        }
        assertEquals("Wind: 18 km/h SW",
                WeatherUtils.getFormattedWind(RuntimeEnvironment.getApplication(), 18f, 225f));
    }

    @Test
    public void eachDayHasTheLowAndHighOfItsOwnEntries() {
        ForecastEntity forecast = JSON.parseObject("{\"cnt\":4,\"city\":{\"name\":\"Rome\"},\"list\":["
                + "{\"dt_txt\":\"2026-12-16 21:00:00\",\"main\":{\"temp\":9.5}},"
                + "{\"dt_txt\":\"2026-12-17 00:00:00\",\"main\":{\"temp\":4.25}},"
                + "{\"dt_txt\":\"2026-12-17 12:00:00\",\"main\":{\"temp\":13}},"
                + "{\"dt_txt\":\"2026-12-17 21:00:00\",\"main\":{\"temp\":-1.5}}]}", ForecastEntity.class);
        WeatherforecastData data = new WeatherforecastData();
        data.setForecastData(forecast);

        assertEquals(3, data.getDataCnt());
        List<Dataforecast> day = data.getFiveDaysData().get("2026-12-17");
        DoubleSummaryStatistics statistics = WeatherUtils.getTempStatistic(day);
        assertEquals(-1.5, statistics.getMin(), 0);
        assertEquals(13, statistics.getMax(), 0);
        assertEquals(9.5, WeatherUtils.getTempStatistic(data.getFiveDaysData().get("2026-12-16")).getMax(), 0);
    }

    @Test
    public void eachConditionGroupHasItsIcon() {
        assertEquals(R.drawable.art_clear, WeatherUtils.getLargeWeatherIcon("01n"));
        assertEquals(R.drawable.art_clouds, WeatherUtils.getLargeWeatherIcon("03d"));
        assertEquals(R.drawable.art_rain, WeatherUtils.getLargeWeatherIcon("09d"));
        assertEquals(R.drawable.art_rain, WeatherUtils.getLargeWeatherIcon("10n"));
        assertEquals(R.drawable.art_storm, WeatherUtils.getLargeWeatherIcon("11d"));
        assertEquals(R.drawable.art_snow, WeatherUtils.getLargeWeatherIcon("13d"));
        assertEquals(R.drawable.art_fog, WeatherUtils.getLargeWeatherIcon("50d"));
        assertEquals(0, WeatherUtils.getLargeWeatherIcon("99x"));
    }
}
