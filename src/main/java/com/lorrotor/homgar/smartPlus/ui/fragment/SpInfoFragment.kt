/*
 * Renders a home screen made of a local weather summary, a horizontal multi-day forecast and a
 * list of info panels for the current home. Each onResume calls refreshData, which reads the
 * home's coordinates and per-user preferences. It takes hourly and daily forecasts from the local
 * cache and asks WeatherPresenter to fetch whichever one is missing or stale. updateWeatherViews
 * then draws from hourInfo and dayInfo, and the presenter callbacks fill those two fields from the
 * network. Info panels are filtered to the home's chosen ids and put in a saved order. A
 * background RefreshThread signals uiHandler every 5 seconds to rebind that list.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.device.WeatherPresenter
import app.device.mvp.WeatherView
import app.helpers.getHomGarActivity
import app.text.Logger
import app.text.PreferenceDelegate
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.matchesMode
import adapter.DevicePanelAdapter
import adapter.WeatherDayAdapter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.QueryDay
import com.lorrotor.homgar.bean.QueryHour
import com.lorrotor.homgar.bean.QueryWeatherInfo
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.smartPlus.ui.widget.smartScrollBar.SmartScrollBar
import com.lorrotor.homgar.ui.fragment.WeatherForecastFragment
import com.lorrotor.homgar.ui.fragment.GoogleMapFragment
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.lorrotor.homgar.utils.LocalWeatherUtils
import org.greenrobot.eventbus.Subscribe
import java.math.BigDecimal
import navigation.DeviceNavigator
import scrollbar.ScrollBarScrollListener
import app.ui.onClick

class SpInfoFragment : BaseMvpFragment<WeatherPresenter>(), WeatherView {

    /**
     * Left empty; current conditions are taken from the hourly and daily forecasts in
     * updateWeatherViews instead.
     */
    override fun showCurrentWeather(info: QueryWeatherInfo?) {
    }

    /**
     * Flags the failure and redraws from whatever hourInfo and dayInfo already hold, which may be
     * cached data or null.
     */
    override fun onWeatherError(hint: String) {
        netFailed = true
        updateWeatherViews()
    }

    /**
     * Handled like onWeatherError: the screen falls back to any forecast data already held.
     */
    override fun showNoCurrentWeather() {
        netFailed = true
        updateWeatherViews()
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_info
    }

    /**
     * Uses views and adapters assigned in initView, so initView must have run first or the
     * lateinit fields throw.
     */
    override fun initData() {
        btnSettings.onClick {
            startFragment(SpInfoSettingsFragment())
        }
        clWeather.onClick {
            startFragment(WeatherForecastFragment())
        }

        // Returning false leaves the touch unconsumed, so the RecyclerView still handles its own
        // scrolling.
        rvDayForecast.setOnTouchListener { _, _ ->
            return@setOnTouchListener false
        }

        // The list has no width until it is laid out, so passes that measure 0 leave this listener
        // attached. The first pass with a real width sets that width as the adapter's itemWidth,
        // rebinds, and removes the listener so it runs only once.
        rvDayForecast.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val width = rvDayForecast.measuredWidth
                if (width > 0) {
                    Logger.logError(
                        forecastAdapter.logTag,
                        "mWidth:${forecastAdapter.itemWidth}"
                    )
                    forecastAdapter.itemWidth = width
                    forecastAdapter.notifyDataSetChanged()
                    Logger.logError(TAG, "onGlobalLayout: $width")
                    rvDayForecast.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })

        llNoLocation.onClick {
            val bundle = Bundle()
            // Home coordinates are integers in millionths of a degree, so lat 37500000 becomes
            // 37.5. If either one is null, the map opens at 0.0, 0.0.
            val lat = Business.mHome?.lat
            val lon = Business.mHome?.lon
            var latitude = 0.0
            var longitude = 0.0
            if (lat != null && lon != null) {
                latitude = (Business.mHome?.lat ?: 0) / 1E6
                longitude = (Business.mHome?.lon ?: 0) / 1E6
            }
            bundle.putDouble("latitude", latitude)
            bundle.putDouble("longitude", longitude)
            bundle.putBoolean("from_rn", true)
            startFragment(GoogleMapFragment().apply { arguments = bundle })
        }

        // Panels with an unknown model code do nothing. addr 0 marks a main device, which is
        // opened by MID with the main device's own model code. Any other addr opens a sub-device
        // whose id joins MID, addr and port with underscores. The handler returns silently when
        // there is no activity or no main device is found.
        infoAdapter.listener = object : DevicePanelAdapter.OnPanelClickListener {
            override fun onPanelClick(panel: DevicePanel) {
                if (!GlobalModelUtils.isKnownModel(panel.modelCode)) {
                    return
                }
                val panelId = panel.panelId
                if (panel.addr == 0) {
                    val mainDevice = Business.getMainDevice(
                        panelId.MID
                    )
                    val bundle = Bundle()
                    bundle.putString(
                        "MID",
                        panelId.MID
                    )
                    DeviceNavigator.openMainDevice(
                        getHomGarActivity() ?: return,
                        panelId.MID,
                        mainDevice?.modelCode ?: return, bundle
                    )
                    return
                }
                val bundle = Bundle()
                bundle.putString(
                    "id",
                    "${panelId.MID}_${panelId.addr}_${panelId.port}"
                )
                bundle.putInt("pCode", panel.pCode)
                DeviceNavigator.openSubDevice(getHomGarActivity() ?: return, panel.pCode, panel.modelCode, bundle)
            }
        }
    }

    fun onDataError() {
        throw NullPointerException()
    }

    override fun initView() {
        // The view is attached here and again in onResume, so callbacks reach this fragment after
        // it comes back to the foreground.
        mPresenter = WeatherPresenter()
        mPresenter.mView = this

        tvTemp = requireView().findViewById(R.id.tvTemp)
        tvDesc = requireView().findViewById(R.id.tvDesc)
        tvTempRange = requireView().findViewById(R.id.tvTempRange)
        btnSettings = requireView().findViewById(R.id.btnSettings)

        clWeather = requireView().findViewById(R.id.clWeather)
        llHumidity = requireView().findViewById(R.id.llHumidity)
        tvHumidityTitle = requireView().findViewById(R.id.tvHumidityTitle)
        tvHumidityValue = requireView().findViewById(R.id.tvHumidityValue)
        ivHumidity = requireView().findViewById(R.id.ivHumidity)
        llRain = requireView().findViewById(R.id.llRain)
        tvRainTitle = requireView().findViewById(R.id.tvRainTitle)
        tvRainValue = requireView().findViewById(R.id.tvRainValue)
        ivRain = requireView().findViewById(R.id.ivRain)
        llWind = requireView().findViewById(R.id.llWind)
        tvWindTitle = requireView().findViewById(R.id.tvWindTitle)
        tvWindValue = requireView().findViewById(R.id.tvWindValue)
        ivWind = requireView().findViewById(R.id.ivWind)
        llVelocity = requireView().findViewById(R.id.llVelocity)
        tvVelocityTitle = requireView().findViewById(R.id.tvVelocityTitle)
        tvVelocityValue = requireView().findViewById(R.id.tvVelocityValue)
        ivVelocity = requireView().findViewById(R.id.ivVelocity)

        llNoLocation = requireView().findViewById(R.id.llNoLocation)
        ivHomeLocation = requireView().findViewById(R.id.ivHomeLocation)
        tvNoLocateHint = requireView().findViewById(R.id.tvNoLocateHint)

        rvDayForecast = requireView().findViewById(R.id.rvDayForecast)
        smartScrollBar = requireView().findViewById(R.id.smartScrollBar)

        rvData = requireView().findViewById(R.id.rvData)
        llNoInfo = requireView().findViewById(R.id.llNoInfo)
        tvHint = requireView().findViewById(R.id.tvHint)

        // Both adapters start with empty lists; updateWeatherViews fills the forecast days and
        // refreshData fills the panels.
        forecastAdapter = WeatherDayAdapter(appContext!!, this, ArrayList())
        rvDayForecast.layoutManager = LinearLayoutManager(appContext!!, LinearLayoutManager.HORIZONTAL, false)
        rvDayForecast.adapter = forecastAdapter

        // Bind the scroll bar to the forecast list
        val recyclerView = rvDayForecast
        // The scroll bar's data observer is registered on the adapter, so the adapter must be
        // assigned first; this check enforces that order.
        if (recyclerView.adapter == null) {
            throw IllegalStateException("\u8bf7\u5148\u7ed1\u5b9a recyclerView \u7684 Adapter")
        }
        try {
            recyclerView.adapter!!.registerAdapterDataObserver(smartScrollBar.dataObserver)
        } catch (e: Exception) {
        }
        // A scroll bar binds to a single RecyclerView. If it already has one, the attempt is only
        // logged and no scroll listener is added.
        if (smartScrollBar.recyclerView != null) {
            Log.e(
                smartScrollBar.TAG,
                "\u8be5 ScrollBar \u5df2\u7ecf\u7ed1\u5b9a\u4e86\u4e00\u4e2a RecyclerView\uff0c\u65e0\u6cd5\u91cd\u590d\u7ed1\u5b9a\uff01"
            )
        } else {
            smartScrollBar.recyclerView = recyclerView
            recyclerView.addOnScrollListener(ScrollBarScrollListener(smartScrollBar))
        }

        infoAdapter = DevicePanelAdapter(appContext!!, ArrayList())
        rvData.layoutManager = LinearLayoutManager(appContext)
        rvData.adapter = infoAdapter

        // The thread keeps running until onDestroy interrupts it.
        refreshThread = RefreshThread()
        refreshThread!!.start()
    }

    /**
     * EventBus subscriber. When matchesMode accepts the message, only the three update actions
     * act, and they post refreshData to the UI thread because EventBus by default calls
     * subscribers on the posting thread. SWITCH_HOME is reached only when matchesMode rejects the
     * message; it just empties the forecast until the next refresh.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        when {
            matchesMode(msg, "msg", "multi") -> when {
                msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE -> {
                    getHomGarActivity()?.runOnUiThread { refreshData() }
                }
                msg.action == Action.UPDATE_HOME_FRAGMENT -> {
                    getHomGarActivity()?.runOnUiThread { refreshData() }
                }
            }
            msg.action == Action.SWITCH_HOME -> {
                forecastAdapter.days = arrayListOf()
                forecastAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Reapplies the localized titles, decides whether the weather card or the set-location prompt
     * is shown, loads or fetches forecasts, and rebuilds the ordered panel list. It is called on
     * every resume and on update events.
     */
    fun refreshData() {
        tvNoLocateHint.text = TextManager.lookup.getText(StringKey.SET_LOCATION_HINT)
        tvHumidityTitle.text = TextManager.lookup.getText(StringKey.HUMIDITY)
        tvRainTitle.text = TextManager.lookup.getText(StringKey.CHANCE_OF_RAIN)
        tvWindTitle.text = TextManager.lookup.getText(StringKey.WIND_DIRECTION)
        tvVelocityTitle.text = TextManager.lookup.getText(StringKey.WIND_SPEED)
        tvHint.text = TextManager.lookup.getText(StringKey.NO_INFORMATION)

        val lat = Business.mHome?.lat
        val lon = Business.mHome?.lon
        // The preference key is specific to both home and user: SHARE_TARGET, "_hide_weather_",
        // hid, "_" and UID. It defaults to false.
        val hideWeather by PreferenceDelegate(
            "${Business.SHARE_TARGET}$STR_HIDE_WEATHER${Business.mHome?.hid}_${Business.UID}",
            false
        )
        // With no location (lat or lon null, or both 0) the weather card is hidden, and the
        // set-location prompt shows unless weather is hidden. Because && binds tighter than ||,
        // lat 0 with a nonzero lon counts as a location.
        if (lat == 0 && lon == 0 || lat == null || lon == null) {
            if (hideWeather) {
                clWeather.visibility = View.GONE
                llNoLocation.visibility = View.GONE
            } else {
                clWeather.visibility = View.GONE
                llNoLocation.visibility = View.VISIBLE
            }
            tvTemp.text = "--"
            tvDesc.text = ""
            tvTempRange.text = "--"
        } else {
            if (hideWeather) {
                clWeather.visibility = View.GONE
                llNoLocation.visibility = View.GONE
            } else {
                llNoLocation.visibility = View.GONE
                clWeather.visibility = View.VISIBLE
            }
            // These placeholders remain until updateWeatherViews replaces them, either directly
            // below or after an error callback.
            tvTemp.text = "--"
            tvDesc.text = ""
            tvTempRange.text = "--"
            tvHumidityValue.text = "--"
            tvRainValue.text = "--"
            tvWindValue.text = "--"
            tvVelocityValue.text = "--"
            val weatherKey = LocalWeatherUtils.getWeatherKey(lat, lon)
            // needLoad and needLoadD mark separately whether the hourly and daily forecasts must
            // be fetched; both flags go to fetchWeather.
            var needLoad = false
            hourInfo = LocalWeatherUtils.getCachedHourForecast(weatherKey)
            if (hourInfo == null) {
                needLoad = true
            }
            var needLoadD = false
            dayInfo = LocalWeatherUtils.getCachedDayForecast(weatherKey)
            if (dayInfo == null) {
                needLoadD = true
            } else {
                val daysForDisp = ArrayList<QueryDay>()
                val weekForDisp = ArrayList<QueryDay>()
                val current = System.currentTimeMillis() / 1000
                // Cached daily data counts as fresh only if exactly 7 days end between 1 second
                // and one week (604800 s) from now. A day's end is firstItemTime + (i + 1) ×
                // 86400. Example: the first day began 10 h ago, so the ends fall 14 h, 38 h … 158
                // h ahead, all under 168 h. If it began 30 h ago, day 0 ended 6 h ago and is
                // dropped, so at least 8 items are needed. A null daily or empty items forces a
                // reload.
                val isFullWeek = dayInfo!!.daily.let {
                    if (it != null) {
                        if (it.items.isEmpty()) {
                            return@let false
                        }
                        daysForDisp.addAll(it.items)
                        val timeStamp = it.firstItemTime + 3600 * 24
                        for (i in daysForDisp.indices) {
                            if (timeStamp - current + (i * 24 * 60 * 60) in 1 until 604800) {
                                weekForDisp.add(daysForDisp[i])
                            }
                        }
                    }
                    return@let weekForDisp.size == 7
                }
                if (!isFullWeek) {
                    needLoadD = true
                }
            }
            if (needLoad || needLoadD) {
                disposable = mPresenter.fetchWeather(lat, lon, needLoad, needLoadD)
                // netFailed holds whatever the latest weather callback left, and a flagged failure
                // keeps the current scroll position.
                if (!netFailed) {
                    rvDayForecast.scrollToPosition(0)
                }
            } else {
                updateWeatherViews()
            }
        }

        // Keeps only the panels whose newId appears in the home's infoParamIds, in the order of
        // Business.allInfoPanels.
        val panels = Business.allInfoPanels
        val panelIds = Business.mHome?.infoParamIds ?: arrayListOf()
        infoPanels.clear()
        for (panel in panels) {
            if (panelIds.contains(panel.newId)) {
                infoPanels.add(panel)
            }
        }
        var sortInfoPanels: ArrayList<DevicePanel>
        if (infoPanels.isEmpty()) {
            sortInfoPanels = arrayListOf()
        } else {
            // ArrayList.clone is a shallow copy, so the removals below change only sortInfoPanels
            // and not infoPanels.
            sortInfoPanels = infoPanels.clone() as ArrayList<DevicePanel>
            if (sortInfoPanels.isEmpty()) {
                sortInfoPanels = arrayListOf()
            } else {
                val sortStr by PreferenceDelegate(
                    "${Business.SHARE_TARGET}$NIS_SORT${Business.mHome?.hid}_${Business.UID}",
                    ""
                )
                // Each saved id in turn moves every panel with that newId into finalPanels, and
                // unnamed panels follow in their previous order. Example: saved "b,a" with panels
                // [a, b, c] gives [b, a, c]. split always returns at least one element, so this
                // branch always runs.
                val deviceSorts = ArrayList(sortStr.split(","))
                val finalPanels = arrayListOf<DevicePanel>()
                if (deviceSorts.isNotEmpty()) {
                    deviceSorts.forEach {
                        var i = 0
                        // The loop continues without i++ because removeAt shifts the next panel
                        // into slot i.
                        while (i < sortInfoPanels.size) {
                            if (it == sortInfoPanels[i].newId) {
                                finalPanels.add(sortInfoPanels[i])
                                sortInfoPanels.removeAt(i)
                                continue
                            }
                            i++
                        }
                    }
                    finalPanels.addAll(sortInfoPanels)
                    sortInfoPanels = finalPanels
                }
            }
        }
        // The adapter shares this list by reference, so the periodic uiHandler rebinds also show
        // it.
        infoPanels = sortInfoPanels
        infoAdapter.panels = infoPanels
        infoAdapter.notifyDataSetChanged()
        if (infoPanels.isEmpty()) {
            llNoInfo.visibility = View.VISIBLE
        } else {
            llNoInfo.visibility = View.GONE
        }
    }

    /**
     * Fills the current conditions from hourly data when at least two hours qualify and otherwise
     * falls back to the daily forecast for wind. It then loads up to seven days into the forecast
     * list. A null hourInfo or dayInfo leaves the matching views as they were, except that the
     * forecast list is cleared.
     */
    private fun updateWeatherViews() {
        val c = if (Business.mHome?.temperatureUnit == 1)
            TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        else
            TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        var isCurrent = false
        val hourForDisp = ArrayList<QueryHour>()
        // Network data uses the first three hours as delivered, with itemTime set to epoch
        // milliseconds. Cached data keeps only slots holding now, now + 1 h or now + 2 h, using
        // server-corrected time, and stops at three. Example: items start at 10:00 and it is
        // 11:20, so the 11:00, 12:00 and 13:00 slots are kept.
        hourInfo?.hourly?.let {
            val firstItemTime = it.firstItemTime
            if (hourInfo != null && hourInfo!!.isNetData) {
                for (i in it.items.indices) {
                    val hour = it.items[i] as QueryHour
                    hour.itemTime = (firstItemTime + i * 60 * 60) * 1000
                    hourForDisp.add(hour)
                    if (i == 2) {
                        break
                    }
                }
            } else {
                for (i in it.items.indices) {
                    val hour = it.items[i] as QueryHour
                    val itemTime = firstItemTime + i * 60 * 60
                    hour.itemTime = itemTime * 1000
                    val currentDate = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
                    val index = (0..2).firstOrNull { j ->
                        currentDate + (j * 60 * 60) in itemTime until itemTime + 3600
                    } ?: -1
                    if (index in 0..2) {
                        hourForDisp.add(hour)
                    }
                    if (hourForDisp.size == 3) {
                        break
                    }
                }
            }
        }
        // Two hours are required because the interpolation reads the second one. Once the first
        // slot has begun, the temperature moves linearly toward the next slot. Example: first 70
        // °F, second 74 °F, 30 min elapsed gives rate 0.5 and 70 − 0.5 × (70 − 74) = 72.
        if (hourForDisp.size >= 2) {
            val nextHour = hourForDisp[0]
            val current = System.currentTimeMillis() + Business.apiTimeDiff * 1000
            var tempF = nextHour.tempF.toInt()
            if (current >= nextHour.itemTime) {
                val tempDiff = nextHour.tempF.toInt() - hourForDisp[1].tempF.toInt()
                val rate = (current - nextHour.itemTime) / (60 * 60 * 1000.0)
                // setScale(0, 4) rounds to a whole number using BigDecimal rounding mode 4,
                // ROUND_HALF_UP.
                tempF = BigDecimal(nextHour.tempF.toInt() - rate * tempDiff).setScale(0, 4).toInt()
            }
            // The source values are Fahrenheit. Unless temperatureUnit is 1 they are converted,
            // e.g. 72 → (72 − 32) / 1.8 = 22.2 → 22.
            tvTemp.text = if (Business.mHome?.temperatureUnit == 1) {
                "$tempF$c"
            } else {
                "${BigDecimal((tempF - 32) / 1.8).setScale(0, 4).toInt()}$c"
            }
            // Speed arrives in km/h and is divided into miles only when lengthUnit is 1. The label
            // shows KPH only for lengthUnit 0.
            var windSpeed = nextHour.windSpeedKmph.toDouble()
            if (Business.mHome?.lengthUnit == 1) { // mile
                windSpeed /= 1.609334f
            }
            // Known compass codes map to localized text; any other code is shown as received.
            val wind = when (nextHour.windDir) {
                "N" -> TextManager.lookup.getText(StringKey.WIND_N)
                "S" -> TextManager.lookup.getText(StringKey.WIND_S)
                "W" -> TextManager.lookup.getText(StringKey.WIND_W)
                "E" -> TextManager.lookup.getText(StringKey.WIND_E)
                "NW" -> TextManager.lookup.getText(StringKey.WIND_NW)
                "NE" -> TextManager.lookup.getText(StringKey.WIND_NE)
                "SW" -> TextManager.lookup.getText(StringKey.WIND_SW)
                "SE" -> TextManager.lookup.getText(StringKey.WIND_SE)
                "NNW" -> TextManager.lookup.getText(StringKey.WIND_NNW)
                "NNE" -> TextManager.lookup.getText(StringKey.WIND_NNE)
                "WNW" -> TextManager.lookup.getText(StringKey.WIND_WNW)
                "WSW" -> TextManager.lookup.getText(StringKey.WIND_WSW)
                "ENE" -> TextManager.lookup.getText(StringKey.WIND_ENE)
                "ESE" -> TextManager.lookup.getText(StringKey.WIND_ESE)
                "SSW" -> TextManager.lookup.getText(StringKey.WIND_SSW)
                "SSE" -> TextManager.lookup.getText(StringKey.WIND_SSE)
                else -> nextHour.windDir
            }
            val windUnit = if (Business.mHome?.lengthUnit == 0)
                TextManager.lookup.getText(StringKey.UNIT_WIND_SPEED_KPH)
            else TextManager.lookup.getText(StringKey.UNIT_WIND_SPEED_MPH)
            tvWindValue.text = wind
            tvVelocityValue.text = "${BigDecimal(windSpeed).setScale(0, 4).toInt()}$windUnit"
            // Humidity is interpolated the same way as temperature, between the first two hourly
            // slots.
            var humidity = nextHour.humidity.toInt()
            if (current >= nextHour.itemTime) {
                val humidityDiff = (nextHour.humidity.toInt() - hourForDisp[1].humidity.toInt())
                val rate = (current - nextHour.itemTime) / (60 * 60 * 1000.0)
                humidity = BigDecimal(nextHour.humidity.toInt() - (rate * humidityDiff)).setScale(0, 4).toInt()
            }
            tvHumidityValue.text = "$humidity%"
            var weatherDesc = TextManager.lookup.getWeatherText(nextHour.weatherId)
            // Only the text before the first "/" is shown.
            if (weatherDesc.contains("/")) {
                weatherDesc = weatherDesc.split("/")[0]
            }
            tvDesc.text = weatherDesc
            tvRainValue.text = "${nextHour.chanceofrain}%"
            // Setting isCurrent stops the daily fallback below from overwriting the wind values
            // taken from hourly data.
            isCurrent = true
        }

        // Network data takes the first seven days, with the first one as today. Cached data keeps
        // each day whose 24 h window holds now or any of the next six days, using the device clock
        // without apiTimeDiff. Today is the day whose window holds now.
        dayInfo?.let {
            val daysForDisp = arrayListOf<QueryDay>()
            val weekForDisp = arrayListOf<QueryDay>()
            var current: QueryDay? = null
            val days = it.daily?.items ?: arrayListOf()
            daysForDisp.addAll(days)
            if (it.isNetData) {
                for (i in daysForDisp.indices) {
                    weekForDisp.add(daysForDisp[i])
                    if (i == 0) {
                        current = daysForDisp[i]
                    }
                    if (i == 6) {
                        break
                    }
                }
            } else {
                val dayTimeStamp = it.daily?.firstItemTime ?: 0L
                for (i in daysForDisp.indices) {
                    val timeDiff = dayTimeStamp + i * 24 * 60 * 60
                    val currentDate = System.currentTimeMillis() / 1000
                    val index = (0..6).firstOrNull { j ->
                        currentDate + (j * 24 * 60 * 60) in timeDiff until timeDiff + 24 * 60 * 60
                    } ?: -1
                    if (index in 0..6) {
                        weekForDisp.add(daysForDisp[i])
                        if (index == 0) {
                            current = daysForDisp[i]
                        }
                    }
                }
            }
            // Daily wind is used only when the hourly data supplied fewer than two hours.
            if (current != null) {
                if (!isCurrent) {
                    var windSpeed = current.windSpeedKmph.toDouble()
                    if (Business.mHome?.lengthUnit == 1) { // mile
                        windSpeed /= 1.609334f
                    }
                    val wind = when (current.windDir) {
                        "N" -> TextManager.lookup.getText(StringKey.WIND_N)
                        "S" -> TextManager.lookup.getText(StringKey.WIND_S)
                        "W" -> TextManager.lookup.getText(StringKey.WIND_W)
                        "E" -> TextManager.lookup.getText(StringKey.WIND_E)
                        "NW" -> TextManager.lookup.getText(StringKey.WIND_NW)
                        "NE" -> TextManager.lookup.getText(StringKey.WIND_NE)
                        "SW" -> TextManager.lookup.getText(StringKey.WIND_SW)
                        "SE" -> TextManager.lookup.getText(StringKey.WIND_SE)
                        "NNW" -> TextManager.lookup.getText(StringKey.WIND_NNW)
                        "NNE" -> TextManager.lookup.getText(StringKey.WIND_NNE)
                        "WNW" -> TextManager.lookup.getText(StringKey.WIND_WNW)
                        "WSW" -> TextManager.lookup.getText(StringKey.WIND_WSW)
                        "ENE" -> TextManager.lookup.getText(StringKey.WIND_ENE)
                        "ESE" -> TextManager.lookup.getText(StringKey.WIND_ESE)
                        "SSW" -> TextManager.lookup.getText(StringKey.WIND_SSW)
                        "SSE" -> TextManager.lookup.getText(StringKey.WIND_SSE)
                        else -> current.windDir
                    }
                    val windUnit = if (Business.mHome?.lengthUnit == 0)
                        TextManager.lookup.getText(StringKey.UNIT_WIND_SPEED_KPH)
                    else TextManager.lookup.getText(StringKey.UNIT_WIND_SPEED_MPH)
                    tvWindValue.text = wind
                    tvVelocityValue.text = "${BigDecimal(windSpeed).setScale(0, 4).toInt()}$windUnit"
                }
            }
            // Fewer than three days clears the list. tvTempRange is set only from the first day,
            // although every day's max and min are computed.
            if (weekForDisp.size >= 3) {
                for (i in weekForDisp.indices) {
                    val day = weekForDisp[i]
                    val tempMax = if (Business.mHome?.temperatureUnit == 1) {
                        day.tempMaxF.toInt()
                    } else {
                        BigDecimal((day.tempMaxF.toInt() - 32) / 1.8).setScale(0, 4).toInt()
                    }
                    val tempMin = if (Business.mHome?.temperatureUnit == 1) {
                        day.tempMinF.toInt()
                    } else {
                        BigDecimal((day.tempMinF.toInt() - 32) / 1.8).setScale(0, 4).toInt()
                    }
                    if (i == 0) {
                        tvTempRange.text = "$tempMax$c" + "/" + "$tempMin$c"
                    }
                }
                forecastAdapter.days = weekForDisp
                forecastAdapter.notifyDataSetChanged()
            } else {
                forecastAdapter.days = arrayListOf()
                forecastAdapter.notifyDataSetChanged()
            }
        } ?: run {
            forecastAdapter.days = arrayListOf()
            forecastAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Stores the network result and sets isNetData, so updateWeatherViews takes the leading items
     * instead of matching them to the clock. Neither success callback redraws by itself.
     */
    override fun showDailyWeather(dayForecast: QueryWeatherInfo) {
        dayInfo = dayForecast
        netFailed = false
        dayForecast.isNetData = true
    }

    override fun showHourlyWeather(hourForecast: QueryWeatherInfo) {
        hourInfo = hourForecast
        netFailed = false
        hourForecast.isNetData = true
    }

    /**
     * interrupt sets the thread's stopped flag and wakes its sleep, so run returns.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (refreshThread != null && refreshThread!!.isAlive) {
            refreshThread?.interrupt()
            refreshThread = null
        }
    }

    /**
     * Runs on every return to the fragment, so changes made elsewhere, such as panel order or
     * hidden weather, are picked up.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.mView = this
        refreshData()
    }

    var touchStartX = 0f
    var touchStartY = 0f
    /**
     * Set by the error callbacks and cleared by either successful forecast callback.
     */
    private var netFailed = false
    /**
     * Shared by refreshData (which loads the cache), the presenter callbacks (which supply network
     * data) and updateWeatherViews (which reads them); isNetData on each one selects how its items
     * are picked.
     */
    private var hourInfo: QueryWeatherInfo? = null
    private var dayInfo: QueryWeatherInfo? = null

    private lateinit var tvTemp: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvTempRange: TextView
    private lateinit var btnSettings: ImageButton

    lateinit var clWeather: ConstraintLayout
    private lateinit var llHumidity: RelativeLayout
    private lateinit var tvHumidityTitle: TextView
    private lateinit var tvHumidityValue: TextView
    private lateinit var ivHumidity: ImageView
    private lateinit var llRain: RelativeLayout
    private lateinit var tvRainTitle: TextView
    private lateinit var tvRainValue: TextView
    private lateinit var ivRain: ImageView
    private lateinit var llWind: RelativeLayout
    private lateinit var tvWindTitle: TextView
    private lateinit var tvWindValue: TextView
    private lateinit var ivWind: ImageView
    private lateinit var llVelocity: RelativeLayout
    private lateinit var tvVelocityTitle: TextView
    private lateinit var tvVelocityValue: TextView
    private lateinit var ivVelocity: ImageView

    private lateinit var llNoLocation: LinearLayout
    private lateinit var ivHomeLocation: ImageView
    private lateinit var tvNoLocateHint: TextView

    private lateinit var rvDayForecast: RecyclerView
    private lateinit var smartScrollBar: SmartScrollBar
    private lateinit var forecastAdapter: WeatherDayAdapter

    private lateinit var rvData: RecyclerView
    private lateinit var llNoInfo: LinearLayout
    private lateinit var tvHint: TextView

    private lateinit var infoAdapter: DevicePanelAdapter

    private var refreshThread: RefreshThread? = null

    /**
     * Bound to the main looper so the worker thread's message 1 can touch the adapter safely on
     * the UI thread; any other what value is ignored.
     */
    private val uiHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> infoAdapter.notifyDataSetChanged()
                else -> {
                }
            }
        }
    }

    override fun onWeatherFinished() {
    }

    private var infoPanels = arrayListOf<DevicePanel>()

    /**
     * Sleeps 5 seconds, then sends message 1 to uiHandler, repeating until stopped. The stopped
     * flag is set both by interrupt and by an interrupted sleep, so either one ends the loop.
     */
    inner class RefreshThread : Thread() {
        private var stopped = false
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            while (!stopped) {
                try {
                    sleep(5000)
                    uiHandler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    stopped = true
                    return
                }
            }
        }
    }

    /**
     * Middle parts of preference keys that are made per home and per user in refreshData.
     */
    companion object {
        const val NIS_SORT = "_info_sort_"
        const val STR_HIDE_WEATHER = "_hide_weather_"
    }
}
