package app.device.mvp;

import com.lorrotor.homgar.bean.QueryWeatherInfo;

import app.base.BaseView;

/**
 * Weather callbacks. The same info type feeds the full, forecast and current display.
 */
public interface WeatherView extends BaseView {
    void showCurrentWeather(QueryWeatherInfo queryWeatherInfo);

    /** The answer held no current conditions; a screen that shows none has nothing to do here. */
    default void showNoCurrentWeather() {
    }

    void showHourlyWeather(QueryWeatherInfo queryWeatherInfo);

    void showDailyWeather(QueryWeatherInfo queryWeatherInfo);

    /** Every requested part of a query has been delivered. */
    void onWeatherFinished();

    /** The query was not made or failed; hint may be empty. */
    void onWeatherError(String hint);

    void showLoading();

    void showError(String message);
}
