package app.device.mvp;

import com.lorrotor.homgar.bean.QueryWeatherInfo;

import app.base.BaseView;

/**
 * Weather callbacks. The same info type feeds the full, forecast and current display.
 */
public interface WeatherView extends BaseView {
    void showWeather(QueryWeatherInfo queryWeatherInfo);

    void showForecast(QueryWeatherInfo queryWeatherInfo);

    void showCurrent(QueryWeatherInfo queryWeatherInfo);

    void showLoading();

    void showError(String message);

    void showEmpty();
}
