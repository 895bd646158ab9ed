/*
 * Run with the hint dialog, it reloads the forecast by calling the fragment's loadWeatherData,
 * leaving the dialog itself open.
 */
package app.home.actions;

import com.lorrotor.homgar.ui.fragment.WeatherForecastFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WeatherRetryAction extends Lambda implements Function1 {
    /**
     * Fixed at construction; each call reloads data on this same fragment.
     */
    public final WeatherForecastFragment weatherFragment;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        WeatherForecastFragment weatherForecastFragment = this.weatherFragment;
        // Returns as soon as the call does; nothing here waits for the weather data.
        weatherForecastFragment.loadWeatherData();
        return Unit.INSTANCE;
    }

    public WeatherRetryAction(WeatherForecastFragment weatherForecastFragment) {
        super(1);
        this.weatherFragment = weatherForecastFragment;
    }
}
