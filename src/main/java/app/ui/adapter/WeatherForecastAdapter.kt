/*
 * Shows a strip of daily forecasts in a RecyclerView, one cell per QueryDay with day label, date,
 * weather icon and chance of rain. The constructor measures the usable screen width once, and
 * onBindViewHolder splits it among at most six cells, setting each cell's width at bind time.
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
import app.text.DateFormatter
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.QueryDay
import weather.loadWeatherIcon
import app.util.DensityUtils
import app.util.ListUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class WeatherForecastAdapter(val context: Context, val fragment: Fragment, var days: ArrayList<QueryDay>) : RecyclerView.Adapter<WeatherForecastAdapter.ForecastViewHolder>() {
    /**
     * Cap on cells sharing the width; with more days, each cell keeps a sixth of the width and the
     * rest lie beyond it.
     */
    private val maxVisibleDays =  6
    private var itemWidth = 0

    class ForecastViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val daysOfWeek: TextView = view.findViewById(R.id.tvDayOfWeeks)
        val days: TextView = view.findViewById(R.id.tvDate)
        val daysIcon: ImageView = view.findViewById(R.id.ivDay)
        val chanceOfRain: TextView = view.findViewById(R.id.tvChanceOfRain)
    }

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        // Screen width minus a 32dp margin on each side
        itemWidth = outMetrics.widthPixels - DensityUtils.dpToPx(context, 32) - DensityUtils.dpToPx(context, 32)
    }

    override fun onBindViewHolder(holder: ForecastViewHolder, position: Int) {
        // With a 1080px screen and 3x density, itemWidth is 1080 - 96 - 96 = 888, so seven days
        // give 148px cells and four give 222px; -1 is MATCH_PARENT for the height, and days.size
        // is never zero here because nothing is bound when getItemCount returns 0.
        val layoutParams = if (days.size >= maxVisibleDays) {
            LinearLayout.LayoutParams(itemWidth / maxVisibleDays, -1)
        } else {
            LinearLayout.LayoutParams(itemWidth / days.size, -1)
        }
        holder.itemView.layoutParams = layoutParams

        val item: QueryDay = days[position]
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val calendar = Calendar.getInstance()
        // item.date must be in yyyy-MM-dd form; parse throws ParseException otherwise, which is
        // not caught here.
        val format = simpleDateFormat.parse(item.date)
        calendar.time = format
        // Labels follow adapter position, not the date: position 0 reads as today and 1 as
        // tomorrow whatever item.date holds, and later cells show the weekday name.
        holder.daysOfWeek.text = when(position) {
            -1 -> TextManager.lookup.getText(StringKey.DAY_YESTERDAY)
            0 -> TextManager.lookup.getText(StringKey.DAY_TODAY)
            1 -> TextManager.lookup.getText(StringKey.DAY_TOMORROW)
            else -> ListUtils.getWeekDayName(calendar[Calendar.DAY_OF_WEEK])
        }
        holder.days.text = DateFormatter.convertDateString(item.date)
        loadWeatherIcon(context, this.fragment, holder.daysIcon, item.weatherId, true)
        var chanceOfRain = 0
        // An empty or non-numeric chanceofrain leaves the value at 0, so the cell shows 0%.
        if (item.chanceofrain.isNotEmpty() ) {
            try {
                chanceOfRain = item.chanceofrain.toInt()
            } catch (e : NumberFormatException) {
                e.printStackTrace()
            }
        }
        holder.chanceOfRain.text = "$chanceOfRain%"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherForecastAdapter.ForecastViewHolder {
        return ForecastViewHolder(LayoutInflater.from(context).inflate (R.layout.item_weather_day_forecast, parent, false))
    }

    override fun getItemCount(): Int {
        return days.size
    }
}
