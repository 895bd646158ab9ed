/*
 * Turns one weather query result into separate single-part results for a WeatherPresenter's view.
 * It saves the result's key for the given coordinates. Then, for each part the caller asked for,
 * it builds a QueryWeatherInfo holding only that part, caches it under the key with a part number,
 * and hands it to the matching WeatherView method. onWeatherFinished is called last, whichever
 * parts were requested.
 */
package app.device

import app.device.mvp.WeatherView
import app.text.Logger
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.QueryWeatherInfo
import com.lorrotor.homgar.utils.LocalWeatherUtils
import io.reactivex.functions.Consumer

class WeatherConsumer(
    private val owner: WeatherPresenter,
    private val latitude: Int,
    private val longitude: Int,
    private val includeHourly: Boolean,
    private val includeDaily: Boolean
) :
    Consumer<Any> {
    // Always false: current conditions are never handled by this consumer.
    private val includeCurrent: Boolean = false

    override fun accept(it: Any) {
        val owner = owner
        val latitude = latitude
        val longitude = longitude
        val includeCurrent = includeCurrent
        val includeHourly = includeHourly
        val includeDaily = includeDaily
        val it = it as Optional<*>
        Logger.logError(owner.tag, "" + it)
        val data = it.get() as QueryWeatherInfo
        // The key is saved before any part is handled, so it is stored even when neither hourly
        // nor daily data was requested.
        LocalWeatherUtils.saveWeatherKey(
            latitude,
            longitude,
            data.key
        )
        if (includeCurrent) {
            QueryWeatherInfo(
                data.key,
                data.current,
                hourly = null,
                daily = null
            ).let { o ->
                if (o.current?.weatherId != null) {
                    LocalWeatherUtils.cacheWeatherInfo(
                        data.key,
                        0,
                        o
                    )
                    (owner.view as? WeatherView)?.showCurrentWeather(o)
                } else
                    (owner.view as? WeatherView)?.showNoCurrentWeather()
            }
        }
        // Hourly data is cached with 1 and shown as received, even if data.hourly is null. Only
        // the current-conditions path checks weatherId before caching.
        if (includeHourly) {
            QueryWeatherInfo(
                data.key,
                current = null,
                hourly = data.hourly,
                daily = null
            ).let { o ->
                LocalWeatherUtils.cacheWeatherInfo(
                    data.key,
                    1,
                    o
                )
                (owner.view as? WeatherView)?.showHourlyWeather(o)
            }
        }
        // Daily data follows the same steps, using 2 as its cache number.
        if (includeDaily) {
            QueryWeatherInfo(
                data.key,
                current = null,
                hourly = null,
                daily = data.daily
            ).let { o ->
                LocalWeatherUtils.cacheWeatherInfo(
                    data.key,
                    2,
                    o
                )
                (owner.view as? WeatherView)?.showDailyWeather(o)
            }
        }

        (owner.view as? WeatherView)?.onWeatherFinished()
    }
}
