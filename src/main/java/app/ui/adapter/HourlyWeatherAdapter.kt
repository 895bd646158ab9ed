/*
 * Feeds a row of hourly forecasts, sizing each cell so that at most six share the screen width
 * less two 32 dp margins. Each bind formats the hour as HH:00 and compares it with the sunrise and
 * sunset strings to choose a day or night weather icon. It then shows the temperature in
 * Fahrenheit or Celsius according to the current home's unit setting. sunrise and sunset are read
 * on every bind, so rows bound before they are set use the earlier values.
 */
package app.ui.adapter

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.text.Logger
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.QueryHour
import com.lorrotor.homgar.utils.LocalWeatherUtils
import display.dpToPx
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale
import weather.loadWeatherIcon

class HourlyWeatherAdapter(
    private val context: Context,
    private val fragment: Fragment,
    var hours: ArrayList<QueryHour>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var sunrise: String = ""
        set(value) {
            field = value
        }

    var sunset: String = ""
        set(value) {
            field = value
        }

    private val maxVisibleItems = 6

    var itemWidth = 0

    /**
     * The screen width is read once here, so later width changes are not seen by this adapter.
     */
    init {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        // Example: on a 1080-pixel-wide screen where 32 dp is 96 pixels, itemWidth is 1080 - 96 -
        // 96 = 888.
        itemWidth =
            screenWidth - context.dpToPx(32) - context.dpToPx(32)
    }

    class HourViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val hourLabel: TextView = view.findViewById(R.id.tvHour)
        val weatherIcon: ImageView = view.findViewById(R.id.ivWeather)
        val temperatureView: TextView = view.findViewById(R.id.tvTemperature)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as HourViewHolder
        val width: LinearLayout.LayoutParams
        // With 888 pixels, 8 hours give 148-pixel cells (the rest reached by scrolling) and 4
        // hours give 222-pixel cells. hours.size is at least 1 here, because a row is bound only
        // for an existing position.
        if (this.hours.size >= maxVisibleItems) {
            width = LinearLayout.LayoutParams(
                itemWidth / maxVisibleItems,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {
            width = LinearLayout.LayoutParams(
                itemWidth / hours.size,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        holder.itemView.layoutParams = width
        var hour = 0
        val hourString: String
        val hourBean = this.hours[position]
        val hourTime = hourBean.time.toInt()
        // Pads single-digit hours, so 7 becomes "07:00" and matches the HH:mm pattern used below.
        if (hourTime < 10) {
            hourString = "0$hourTime:00"
        } else {
            hourString = "$hourTime:00"
        }

        holder.hourLabel.text = hourString
        val sunriseArr = sunrise
        val sunsetArr = sunset
        val sunriseTime = "2020-01-01 $sunriseArr"
        val sunsetTime = "2020-01-01 $sunsetArr"
        var sunriseMinute = 6
        var sunsetMinute: Int
        try {
            // All three times share one fixed date, so only the time of day matters. Formatting
            // with HHmm turns each into an integer that orders like the clock: 06:30 gives 630,
            // 07:00 gives 700 and 19:45 gives 1945.
            val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
            val sunriseTimestamp = dateTimeFormat.parse(sunriseTime)
            val sunsetTimestamp = dateTimeFormat.parse(sunsetTime)
            val hourTimestamp = dateTimeFormat.parse("2020-01-01 $hourString")
            val hourFormat = SimpleDateFormat("HHmm")
            hour = hourFormat.format(hourTimestamp.time).toInt()
            sunriseMinute = hourFormat.format(sunriseTimestamp.time).toInt()
            sunsetMinute = hourFormat.format(sunsetTimestamp.time).toInt()
        } catch (e: Exception) {
            // A sunrise or sunset that is not in HH:mm form makes parse throw; the error is logged
            // instead of failing the bind.
            Logger.logError(LocalWeatherUtils.TAG, e.stackTraceToString())

            sunsetMinute = 18
        }
        // Daytime when the hour lies between sunrise and sunset
        val isDay = sunriseMinute <= hour && hour < sunsetMinute
        // With the numbers above, 630 <= 700 < 1945, so 07:00 gets the day icon; the sunset minute
        // itself already counts as night.
        loadWeatherIcon(
            context,
            fragment,
            holder.weatherIcon,
            hourBean.weatherId,
            isDay
        )
        // A temperatureUnit of 1 shows tempF unchanged, while any other value, or no current home,
        // converts to Celsius. tempF is truncated to an Int first, and dividing by 1.8 yields a
        // Double rounded half-up. For example, 75 gives 43 / 1.8 = 23.89, shown as 24°, and 20
        // gives -6.67, shown as -7°.
        val temperature = if (Business.mHome?.temperatureUnit == 1) {
            "${hourBean.tempF.toInt()}°"
        } else {
            "${
                BigDecimal(((hourBean.tempF.toInt() - 32) / 1.8)).setScale(
                    0,
                    BigDecimal.ROUND_HALF_UP
                ).toInt()
            }°"
        }
        holder.temperatureView.text = temperature
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_weather_hour_forecast, parent, false)
        return HourViewHolder(view)
    }

    override fun getItemCount(): Int {
        return hours.size
    }
}
