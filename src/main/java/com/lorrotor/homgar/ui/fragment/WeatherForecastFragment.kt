/*
 * Shows a weather forecast screen for the home location: current temperature, wind, chance of
 * rain, sunrise and sunset, today and tomorrow summaries, up to 24 hourly items, and up to 7 daily
 * items with a high/low chart. On each resume, loadWeatherData reads the cached hourly and daily
 * forecasts and checks whether they still cover the next 24 hours and 7 days. If both do, it
 * renders straight away; otherwise it asks WeatherPresenter to fetch only the stale parts.
 * showHourlyWeather and showDailyWeather store fetched results flagged as network data, and
 * onWeatherFinished then renders them. updateWeatherViews is the one rendering routine: it filters
 * cached data by time window and takes network data by position, with units chosen from
 * Business.mHome settings.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.HourlyWeatherAdapter
import app.ui.adapter.WeatherForecastAdapter
import android.content.Context.WINDOW_SERVICE
import android.text.SpannableString
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.QueryDay
import com.lorrotor.homgar.bean.QueryHour
import com.lorrotor.homgar.bean.QueryWeatherDaily
import com.lorrotor.homgar.bean.QueryWeatherHourly
import com.lorrotor.homgar.bean.QueryWeatherInfo
import com.lorrotor.homgar.ui.widget.LineChartViewDouble
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.LocalWeatherUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.device.mvp.WeatherView
import display.dpToPx
import app.util.ExceptionUtil
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import listener.clickV
import app.device.WeatherPresenter
import span.PercentSpan
import weather.loadWeatherIcon

class WeatherForecastFragment : BaseMvpFragment<WeatherPresenter>(), WeatherView {
    private lateinit var backButton: ImageButton
    private lateinit var temperatureView: TextView
    private lateinit var fifteenDayTitle: TextView
    private lateinit var twentyFourHourTitle: TextView
    private lateinit var conditionView: TextView
    private lateinit var windIcon: ImageView
    private lateinit var windView: TextView
    private var chanceOfRainView: TextView? = null
    private lateinit var sunRiseView: TextView
    private lateinit var sunsetView: TextView
    private lateinit var todayView: TextView
    private lateinit var todayTempView: TextView
    private lateinit var tomorrowView: TextView
    private lateinit var tomorrowTempView: TextView
    private lateinit var weatherLayout: LinearLayout
    private lateinit var hourForecastList: RecyclerView
    private lateinit var dayForecastList: RecyclerView
    private lateinit var todayIcon: ImageView
    private lateinit var tomorrowIcon: ImageView
    private lateinit var chartView: LineChartViewDouble
    private lateinit var dayScrollView: HorizontalScrollView
    private lateinit var dayForecastAdapter: WeatherForecastAdapter
    private lateinit var hourForecastAdapter: HourlyWeatherAdapter

    /**
     * Set true by onWeatherFinished. After that, loadWeatherData no longer hides the layout or
     * shows the spinner on refetches, so the old content stays visible while new data loads.
     */
    @JvmField var dataLoaded = false
    /**
     * Screen width in pixels minus the padding on both sides, computed in initView. It is the base
     * for the chart width in updateWeatherViews.
     */
    private var availableWidth = 0

    /**
     * The error dialog currently held. onWeatherError replaces it, and onDestroy dismisses it.
     */
    @JvmField var hintDialog: HintDialog? = null

    /**
     * Latest hourly and daily forecasts, set either from the cache in loadWeatherData or by the
     * presenter callbacks. Their isNetData flag decides how updateWeatherViews picks items.
     */
    private var hourWeatherInfo: QueryWeatherInfo? = null
    private var dayWeatherInfo: QueryWeatherInfo? = null


    /**
     * Padding in dp, subtracted once for each side of the screen width.
     */
    private val padding = 32

    private var titleView: TextView? = null

    override fun getLayoutId(): Int = R.layout.fragment_weather_forecast

    /**
     * The back button pops the fragment, as do onBackPressed and the back key in onKeyDown.
     */
    override fun initData() {
        backButton.clickV {
            popBackStack()
        }
    }

    /**
     * Binds views, creates the presenter and sets both lists to horizontal. It must run before
     * onResume, because loadWeatherData and updateWeatherViews use the lateinit views and adapters
     * assigned here.
     */
    override fun initView() {
        mPresenter = WeatherPresenter()
        presenter.mView = this
        chanceOfRainView = requireView().findViewById(R.id.tvChanceOfRain)
        backButton = requireView().findViewById(R.id.btnBack)
        temperatureView = requireView().findViewById(R.id.tvTemperature)
        fifteenDayTitle = requireView().findViewById(R.id.tv15DayForecast)
        twentyFourHourTitle = requireView().findViewById(R.id.tv24HourForecast)
        conditionView = requireView().findViewById(R.id.tvCondition)
        windIcon = requireView().findViewById(R.id.ivWind)
        windView = requireView().findViewById(R.id.tvWind)
        sunRiseView = requireView().findViewById(R.id.tvSunRise)
        sunsetView = requireView().findViewById(R.id.tvSunset)
        todayView = requireView().findViewById(R.id.tvToday)
        todayTempView = requireView().findViewById(R.id.tvTodayTemperature)
        tomorrowView = requireView().findViewById(R.id.tvTomorrow)
        tomorrowTempView = requireView().findViewById(R.id.tvTomorrowTemperature)
        weatherLayout = requireView().findViewById(R.id.llWeather)
        val llContent = requireView().findViewById<RelativeLayout>(R.id.llContent)
        hourForecastList = requireView().findViewById(R.id.rvHourForecast)
        dayForecastList = requireView().findViewById(R.id.rvDayForecast)
        todayIcon = requireView().findViewById(R.id.ivTodayWeather)
        tomorrowIcon = requireView().findViewById(R.id.ivTomorrowWeather)
        chartView = requireView().findViewById(R.id.lcvWeather)
        dayScrollView = requireView().findViewById(R.id.hsvDayForecast)
        // Build flavor check: the title view is only looked up for this flavor
        if ("AppAlpha" != "AppBeta") {
            titleView = requireView().findViewById(R.id.tvTitle)
        }

        titleView?.text = TextManager.getText(StringKey.WEATHER_INFO_TITLE)

        // Example: a 1080 px screen with dpToPx(32) = 96 gives 1080 - 96 - 96 = 888 px available.
        val wm = appContext.getSystemService(WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        availableWidth = metrics.widthPixels - appContext.dpToPx(
            padding
        ) - appContext.dpToPx(padding)

        // Both adapters start empty. updateWeatherViews later replaces their days and hours lists
        // and calls notifyDataSetChanged.
        dayForecastAdapter = WeatherForecastAdapter(appContext, this, ArrayList())
        hourForecastAdapter = HourlyWeatherAdapter(appContext, this, ArrayList())

        val llmDayForecast = LinearLayoutManager(appContext)
        llmDayForecast.orientation = LinearLayoutManager.HORIZONTAL
        dayForecastList.layoutManager = llmDayForecast
        dayForecastList.adapter = dayForecastAdapter
        val llmHourForecast = LinearLayoutManager(appContext)
        llmHourForecast.orientation = LinearLayoutManager.HORIZONTAL
        hourForecastList.layoutManager = llmHourForecast
        hourForecastList.adapter = hourForecastAdapter
    }

    override fun onBackPressed() {
        popBackStack()
    }

    override fun showCurrentWeather(weather: QueryWeatherInfo?) {
    }

    /**
     * Marks data as loaded, shows the layout that loadWeatherData hid on a first load, hides the
     * spinner, then renders whatever hourWeatherInfo and dayWeatherInfo hold now.
     */
    override fun onWeatherFinished() {
        dataLoaded = true
        weatherLayout.visibility  = View.VISIBLE
        hideLoading()
        updateWeatherViews()
    }

    /**
     * Builds a filtered hourly list (tempList) and daily list (items). With at least three days it
     * fills today, tomorrow, the chart and the day list. With known sun times and at least two
     * hours it also fills current temperature, wind, rain, sun times and the hour list. A section
     * whose condition fails is left unchanged, so earlier values stay on screen.
     */
    private fun updateWeatherViews() {
        Logger.logError(
            TAG,
            "小时:${hourWeatherInfo?.hourly?.expires ?: 0L}, 天:${dayWeatherInfo?.daily?.expires ?: 0L}"
        )
        // Scratch QueryWeatherInfo that receives the filtered hourly and daily lists; today's max,
        // min and rain chance are read from it below.
        val tempValue = QueryWeatherInfo("", null, null, null)
        var idValue = ""
        val tempList = ArrayList<QueryHour>()
        hourWeatherInfo?.hourly?.let { hourWeather ->
            if (!(hourWeatherInfo != null && hourWeatherInfo!!.isNetData)) {
                val firstItemTime = hourWeather.firstItemTime
                for (index in 0 until hourWeather.items.size) {
                    val hour = hourWeather.items[index] as QueryHour
                    // Example: firstItemTime 1000 and index 2 give the slot [8200, 11800).
                    val start = firstItemTime + index * 3600
                    val currentTime =
                        System.currentTimeMillis() / 1000 + Business.apiTimeDiff
                    val draw = (0..24).any {
                        val next = it * 3600 + currentTime
                        start <= next && next < start + 3600
                    }
                    // itemTime is stored in milliseconds on every scanned item, whether or not it
                    // is kept.
                    hour.itemTime = start * 1000L
                    if (draw) {
                        tempList.add(hour)
                    }
                    if (tempList.size == 25) {
                        break
                    }
                }
            } else {
                // Network data: the first 24 items (indices 0 to 23) are taken in order, with no
                // time check.
                val firstItemTime = hourWeather.firstItemTime
                for (index in 0 until hourWeather.items.size) {
                    val hour = hourWeather.items[index] as QueryHour
                    hour.itemTime = (firstItemTime + index * 3600) * 1000L
                    tempList.add(hour)
                    if (index == 23) {
                        break
                    }
                }
            }
        }
        if (tempList.isNotEmpty()) {
            // The first kept hour's weatherId supplies today's condition text.
            idValue = tempList[0].weatherId
            tempValue.hourly = QueryWeatherHourly(
                hourWeatherInfo?.hourly?.expires ?: 0,
                tempList,
                hourWeatherInfo?.hourly?.firstItemTime ?: 0
            )
        }
        dayWeatherInfo?.let { info ->
            val hourWholeList = ArrayList<QueryDay>()
            val items = ArrayList<QueryDay>()
            hourWholeList.addAll(info.daily?.items ?: ArrayList())
            // Network data: the first seven days (indices 0 to 6) are taken.
            if (info.isNetData) {
                for (index in 0 until hourWholeList.size) {
                    items.add(hourWholeList[index])
                    if (index == 6) {
                        break
                    }
                }
            } else {
                // Cached data: a day is kept if its 24-hour slot contains now plus k days for some
                // k from 0 to 6, so at most 7 days.
                val firstItemTime = info.daily?.firstItemTime ?: 0L
                hourWholeList.forEachIndexed { index, it ->
                    val start = firstItemTime + index * 24 * 3600
                    val currentTime =
                        System.currentTimeMillis() / 1000 + Business.apiTimeDiff
                    val draw = (0..6).any {
                        val next = it * 24 * 3600 + currentTime
                        start <= next && next < start + 24 * 3600
                    }
                    if (draw) {
                        items.add(it)
                    }
                }
            }
            val daysHeight = IntArray(items.size)
            val daysLower = IntArray(items.size)
            // The title shows the number of selected days, even when fewer than three and nothing
            // else is drawn.
            fifteenDayTitle.text = String.format(
                TextManager.getText(StringKey.WEATHER_FIFTEEN_DAY_FORECAST),
                items.size
            )
            var sunrise =""
            var sunset =""
            // With fewer than three days, today, tomorrow, the chart and the day list stay
            // unchanged. Sunrise and sunset also stay empty, so the current-conditions block below
            // is skipped as well.
            if (items.size >= 3) {
                items.forEachIndexed { index, weather  ->
                    tempValue.daily = QueryWeatherDaily(
                        info.daily?.expires ?: 0,
                        items,
                        info.daily?.firstItemTime ?: 0,
                    )
                    // Day 0's high and low come from tempValue, not from the day item, so today
                    // reflects the filtered hourly and daily data it holds.
                    val mMaxF = if (index == 0) {
                        tempValue.todayMaxTemp
                    } else {
                        weather.tempMaxF.toInt()
                    }
                    // temperatureUnit 1 keeps Fahrenheit. Any other value, including no home,
                    // converts to Celsius rounded half up: 75 gives 43 / 1.8 = 23.9, which rounds
                    // to 24.
                    val maxF = if (Business.mHome?.temperatureUnit == 1){
                        mMaxF
                    } else {
                        BigDecimal((mMaxF - 32) / 1.8).setScale(0, RoundingMode.HALF_UP).toInt()
                    }
                    val mMinF = if (index == 0) {
                        tempValue.todayMinTemp
                    } else {
                        weather.tempMinF.toInt()
                    }
                    val minF = if (Business.mHome?.temperatureUnit == 1){
                        mMinF
                    } else {
                        BigDecimal((mMinF - 32) / 1.8).setScale(0, RoundingMode.HALF_UP).toInt()
                    }
                    // Day 0's item is overwritten with today's Fahrenheit values and rain chance,
                    // so the day list matches the header. Sunrise and sunset are captured here for
                    // the block below and the hourly adapter.
                    if (index == 0) {
                        weather.tempMaxF = mMaxF.toString()
                        weather.tempMinF = mMinF.toString()
                        weather.chanceofrain = tempValue.todayChanceOfRain.toString()
                        sunrise = weather.sunrise
                        sunset = weather.sunset
                        dayWeatherInfo?.daily?.let { weeklyInfo ->
                            var start = weeklyInfo.firstItemTime
                            weeklyInfo.items.forEachIndexed { dayIndex, day ->
                                val daily = day as QueryDay
                                if (daily.date == weather.date) {
                                    // start is moved to the timestamp of the cached day matching
                                    // this day, which is passed to isWithinSunHours.
                                    start += dayIndex * 24 * 3600
                                }
                            }
                            // isDay decides which half of a two-part condition text, and which
                            // icon variant, is used for today.
                            val isDay =
                                LocalWeatherUtils.isWithinSunHours(
                                    start,
                                    sunrise,
                                    sunset
                                )
                            var condition = TextManager.getWeatherText(idValue)

                            // A text "A/B" shows A by day and B by night; a text without a slash
                            // is used as is.
                            if (condition.contains("/")) {
                                condition = if (isDay) {
                                    condition.split("/")[0]
                                } else {
                                    condition.split("/")[1]
                                }
                            }

                            conditionView.text = condition

                            val id = weather.weatherId

                            loadWeatherIcon(
                                appContext,
                                this,
                                todayIcon,
                                id,
                                isDay
                            )
                        }
                        todayTempView.text = "$maxF°/$minF°"
                    }
                    // Tomorrow's icon always uses the day variant.
                    if (index == 1) {
                        val id = weather.weatherId

                        loadWeatherIcon(
                            appContext,
                            this,
                            tomorrowIcon,
                            id,
                            true
                        )
                        tomorrowTempView.text = "$maxF°/$minF°"
                    }
                    // The chart gets each day's converted high and low by index, in the same unit
                    // as the labels.
                    daysHeight[index] = maxF
                    daysLower[index] = minF
                }

                // Six days fill the available width; more days widen the chart so it scrolls.
                // Example: 7 days with 888 px give 7 * 888 / 6 = 1036. Fewer than six days stretch
                // to the full width.
                val width = if (items.size >= 6) {
                    (items.size * availableWidth / 6)
                } else {
                    availableWidth
                }

                chartView.width = width
                chartView.length = items.size
                chartView.tempDay = daysHeight
                chartView.tempNight = daysLower

                dayForecastAdapter.days = items
                dayForecastAdapter.notifyDataSetChanged()
            }
            // Needs today's sun times, which are set only when at least three days were processed,
            // and two hours for the interpolation below.
            if (sunrise != "" && sunset != "" && tempList.size >= 2) {

                val current = tempList[0]
                // 获取当前时间
                val currentTime = System.currentTimeMillis() + Business.apiTimeDiff * 1000
                // Interpolates linearly between the first two hours; bcTemp is the drop per hour.
                // Example: 70 and 74 F, 30 minutes past the first item, give bcTemp -4 and 70 -
                // (-4 * 0.5) = 72. Before the first item's time, its own temperature is used. The
                // result is in Fahrenheit.
                val currentTemp = if (currentTime >= current.itemTime) {
                    val bcTemp =
                        current.tempF.toInt() - tempList[1].tempF.toInt()
                    val currentTemp =
                        current.tempF.toInt() - bcTemp * ((currentTime - current.itemTime) / (3600 * 1000.toDouble()))
                    BigDecimal(currentTemp).setScale(0, RoundingMode.HALF_UP).toInt()
                } else {
                    current.tempF.toInt()
                }
                Logger.logError(
                    TAG,
                    (" |current.tempF:${current.tempF},\n" +
                        "|hourList[1].tempF:${tempList[1].tempF},\n" +
                        "|currentTime:$currentTime,\n" +
                        "|current.timestamp:${current.itemTime}\n" +
                        "|比例:${(currentTime - current.itemTime) / (3600 * 1000.toDouble())}\n" +
                        "|currentTemp:${currentTemp}").trimMargin()
                )

                val builder = if (Business.mHome?.temperatureUnit == 1){

                    val fTemperature = StringBuilder().append(currentTemp)
                    // The last character of the text, the end of the unit label, gets a
                    // PercentSpan(0.3f, 3).
                    SpannableString(fTemperature.append(
                        TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                    ).toString()).apply {
                        setSpan(
                            PercentSpan(0.3f, 3),
                            length - 1,
                            length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                } else {
                    // The Celsius path converts the interpolated Fahrenheit value with the same
                    // half-up rounding.
                    val cTemperature = StringBuilder().append(BigDecimal((currentTemp - 32) / 1.8)
                        .setScale(0, RoundingMode.HALF_UP).toInt())
                    SpannableString(cTemperature.append(
                        TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                    ).toString()).apply {
                        setSpan(
                            PercentSpan(0.3f, 3),
                            length - 1,
                            length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                }

                temperatureView.text = builder

                // A lengthUnit of 1 converts km/h to mph. The label below shows mph only when
                // lengthUnit is 1.
                val speed = if (Business.mHome?.lengthUnit == 1){
                    // Example: 20 km/h / 1.609334 is about 12.4, which rounds below to 12.
                    tempList[0].windSpeedKmph.toDouble() / 1.609334f
                } else {
                    tempList[0].windSpeedKmph.toDouble()
                }
                // Icon rotation in degrees. For each listed code it is the compass bearing plus
                // 180, modulo 360: NE at 45 gives 225. "S" and unknown codes keep 0, and unknown
                // codes are shown as their raw text.
                var windDirI =0F
                val windDir = when (tempList[0].windDir) {
                    "N" ->{
                        windDirI =180F
                        TextManager.getText(StringKey.WIND_N)
                    }
                    "S" -> TextManager.getText(StringKey.WIND_S)
                    "E" ->{
                        windDirI = 270F
                        TextManager.getText(StringKey.WIND_E)
                    }
                    "W" ->{
                        windDirI = 90F
                        TextManager.getText(StringKey.WIND_W)
                    }
                    "NE" ->{
                        windDirI = 225F
                        TextManager.getText(StringKey.WIND_NE)
                    }
                    "NW" ->{
                        windDirI = 135F
                        TextManager.getText(StringKey.WIND_NW)
                    }
                    "SE" ->{
                        windDirI = 315F
                        TextManager.getText(StringKey.WIND_SE)
                    }
                    "SW" ->{
                        windDirI = 45F
                        TextManager.getText(StringKey.WIND_SW)
                    }
                    "NNE" ->{
                        windDirI = 202.5F
                        TextManager.getText(StringKey.WIND_NNE)
                    }
                    "ENE" ->{
                        windDirI = 247.5F
                        TextManager.getText(StringKey.WIND_ENE)
                    }
                    "ESE" ->{
                        windDirI = 292.5F
                        TextManager.getText(StringKey.WIND_ESE)
                    }
                    "NNW" ->{
                        windDirI = 157.5F
                        TextManager.getText(StringKey.WIND_NNW)
                    }
                    "SSE" ->{
                        windDirI = 337.5F
                        TextManager.getText(StringKey.WIND_SSE)
                    }
                    "SSW" ->{
                        windDirI = 22.5F
                        TextManager.getText(StringKey.WIND_SSW)
                    }
                    "WNW" ->{
                        windDirI = 112.5F
                        TextManager.getText(StringKey.WIND_WNW)
                    }
                    "WSW" ->{
                        windDirI = 67.5F
                        TextManager.getText(StringKey.WIND_WSW)
                    }
                    else -> tempList[0].windDir
                }
                val unit = if (Business.mHome?.lengthUnit != 1){
                    TextManager.getText(StringKey.UNIT_WIND_SPEED_KPH)
                } else {
                    TextManager.getText(StringKey.UNIT_WIND_SPEED_MPH)
                }
                windView.text = StringBuilder().append(windDir).append(' ').append(BigDecimal(speed)
                    .setScale(0, RoundingMode.HALF_UP).toInt()).append(unit).toString()
                // An empty chance of rain is shown as 0%.
                chanceOfRainView?.text = StringBuilder().append(if (tempList[0].chanceofrain.isEmpty()) 0 else tempList[0].chanceofrain).append('%').toString()

                windIcon.rotation = windDirI

                // The sunrise and sunset text is parsed as HH:mm after a fixed date prefix, so it
                // matches the full pattern. A value that fails to parse is logged, and the
                // previous sun times stay on screen.
                try {
                    val sdf = SimpleDateFormat("yyyyMMddHH:mm", Locale.ENGLISH)
                    val sdf1 = "20200101$sunrise"
                    val sdf2 = "20200101$sunset"
                    val sunriseD = sdf.parse(sdf1)
                    val sunsetD = sdf.parse(sdf2)
                    // timeUnit 1 selects a 12-hour clock, with the AM/PM marker before or after
                    // the time per languageBean.isApmStart; the Chinese locale is used only for
                    // zh-CN. Any other value gives a 24-hour clock.
                    val model = if (Business.mHome?.timeUnit == 1) {
                        val hourFormat = if (Business.language == "zh-CN") {
                            Locale.CHINESE
                        } else {
                            Locale.ENGLISH
                        }
                        val temp = if (Business.languageBean.isApmStart) {
                            SimpleDateFormat("a hh:mm", hourFormat)
                        } else {
                            SimpleDateFormat("hh:mm a", hourFormat)
                        }
                        temp
                    } else {
                        val temp = SimpleDateFormat("HH:mm", Locale.ENGLISH)
                        temp
                    }

                    sunRiseView.text = model.format(sunriseD?.time)
                    sunsetView.text = model.format(sunsetD?.time)
                } catch (ex: ParseException) {
                    Logger.logError(TAG, ExceptionUtil.stackTraceString(ex))
                }

                // Only the cached path can produce 25 items; network data yields at most 24.
                if (tempList.size == 25) {
                    // Delete the original weather at the first time, because there are 24 items in total
                    tempList.removeAt(0)
                }
                twentyFourHourTitle.text = String.format(
                    TextManager.getText(StringKey.WEATHER_TWENTY_FOUR_HOUR_FORECAST),
                    tempList.size
                )
                // The hour adapter gets today's sun times along with the hours.
                hourForecastAdapter.sunrise = sunrise
                hourForecastAdapter.sunset = sunset
                hourForecastAdapter.hours = tempList
                hourForecastAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Consumes only the back key; every other key returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Here to implement fragment click return effect
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popBackStack()
            return true
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()

        // The dialog is dismissed and cleared only while it is showing.
        if (hintDialog?.isShowing == true) {
            hintDialog?.dismiss()
            hintDialog = null
        }
    }

    override fun showLoading() {
        // Posts to the UI thread, so it can be called from any thread.
        runOnUiThread {
            showLoading(true)
        }
    }

    override fun onWeatherError(hint: String) {
        // Runs on the UI thread and dismisses any earlier dialog first, so only one error dialog
        // is shown.
        runOnUiThread {
            hintDialog?.dismiss()
            hintDialog = HintDialog(requireContext()).apply { hintView.text = hint }
            hintDialog?.show()
        }
    }

    /**
     * Checks whether the cached forecasts are still complete. If so it renders them; otherwise it
     * requests the incomplete parts, hiding the content on a first load.
     */
    fun loadWeatherData() {
        // Without a home, both coordinates fall back to 0, and the cache key is built from those.
        val lat = Business.mHome?.lat ?: 0
        val lon = Business.mHome?.lon ?: 0
        val key = LocalWeatherUtils.getWeatherKey(lat, lon)
        var hourMiss = false
        var dayMiss = false

        val hourly = LocalWeatherUtils.getCachedHourForecast(key)
        hourWeatherInfo = hourly
        if (hourly == null) {
            hourMiss = true
        } else {
            val tempList = ArrayList<QueryHour>()
            val currentTime = System.currentTimeMillis() / 1000 + Business.apiTimeDiff

            hourly.hourly?.let { hourWeather ->
                val firstItemTime = hourWeather.firstItemTime + 3600
                val size = hourWeather.items.size
                for (index in 0 until size) {
                    val hour = hourWeather.items[index] as QueryHour
                    val next = index * 60 * 60 + firstItemTime - currentTime
                    if (next in 1..89999) {
                        tempList.add(hour)
                    }
                    if (tempList.size == 24) {
                        break
                    }
                }
            }
            // Any count other than exactly 24 marks the hourly forecast as missing.
            hourMiss = tempList.size != 24
        }

        val weekly = LocalWeatherUtils.getCachedDayForecast(key)
        dayWeatherInfo = weekly
        if (weekly == null) {
            dayMiss = true
        } else {
            val items = ArrayList<QueryDay>()
            val greaterMore = ArrayList<QueryDay>()
            val currentTime = System.currentTimeMillis() / 1000 + Business.apiTimeDiff

            weekly.daily?.let { info ->
                if (info.items.isNotEmpty()) {
                    items.addAll(info.items)
                    // Same test for days: next is the number of seconds until the end of the day's
                    // slot. It must be under 7 days, and exactly 7 such days are required.
                    val firstItemTime = info.firstItemTime + 24 * 60 * 60
                    items.forEachIndexed { index, _ ->
                        val next = index * 24 * 60 * 60 + firstItemTime - currentTime
                        if (next in 1 until (7*24*60*60)) {
                            greaterMore.add(items[index])
                        }
                    }
                }
            }
            dayMiss = greaterMore.size != 7
        }
        // Both parts are fresh, so the screen renders from the cache with no request.
        if (hourMiss.not() && dayMiss.not()) {
            weatherLayout.visibility = View.VISIBLE
            updateWeatherViews()
        } else {
            // Only the missing parts are requested. The stored hourWeatherInfo and dayWeatherInfo
            // keep their cached values until showHourlyWeather or showDailyWeather replaces them,
            // and onWeatherFinished renders the result.
            disposable = presenter.fetchWeather(
                lat,
                lon,
                hourMiss,
                dayMiss
            )
            // Only before the first successful load: hide the content, reset both lists to the
            // start and show the spinner.
            if (dataLoaded.not()) {
                weatherLayout.visibility = View.INVISIBLE
                dayScrollView.scrollTo(0, 0)
                hourForecastList.scrollToPosition(0)
                showLoading(true)
            }
        }
    }

    /**
     * Reattaches this view to the presenter, refreshes the day labels, and rechecks or refetches
     * the forecast on every resume.
     */
    override fun onResume() {
        super.onResume()

        presenter.mView = this
        todayView.text = TextManager.getText(StringKey.DAY_TODAY)
        tomorrowView.text = TextManager.getText(StringKey.DAY_TOMORROW)
        loadWeatherData()
    }

    /**
     * Setting isNetData makes updateWeatherViews take items by position instead of filtering by
     * time. Nothing is drawn here; rendering waits for onWeatherFinished.
     */
    override fun showDailyWeather(dayForecast: QueryWeatherInfo) {
        this.dayWeatherInfo = dayForecast
        dayForecast.isNetData = true
    }
    override fun showHourlyWeather(hourForecast: QueryWeatherInfo) {
        this.hourWeatherInfo = hourForecast
        hourForecast.isNetData = true
    }
}
