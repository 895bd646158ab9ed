/*
 * Shows one weather-station sub-device's temperature, humidity, air pressure, daily highs and lows
 * and comfort index, and opens its settings, sub-device list and history chart. onCreate reads the
 * MID argument and loads the device and panels from Business. initViews finds the views and starts
 * RefreshThread, and refreshUi (run on resume and on EventBus messages with target "multi")
 * reloads the devices, applies the colour theme and fills the readings. RefreshThread keeps the
 * shared dateChanged flag current, and refreshUi reads it to choose between the current reading
 * and the stored highs and lows. onDestroy stops the thread, drops the device dialog and stops the
 * comfort-index animation.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.ui.bind
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.WeatherIndexView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import common.ToastHolder
import dialog.DeviceDialog
import org.greenrobot.eventbus.Subscribe
import product.ProductCodes
import span.DigitSpan
import app.text.BitmapUtils
import util.ComfortIndex
import util.DebugConfig
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

/**
 * Shows the readings of a weather station sub-device.
 */
class HWS388WRF_V7Fragment : BaseFragment() {

    companion object {
        /**
         * Passed as the last argument of Business.getSubDevicePanel in loadDevices.
         */
        const val DEFAULT_INDEX = 0x00
    }

    /**
     * These four are reloaded from Business by loadDevices at the start of each refreshUi;
     * mainPanel.isTakeOn, together with subPanel.isTakeOn, decides whether readings or "--" are
     * shown.
     */
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    var mainPanel: DevicePanel? = null
    var subPanel: DevicePanel? = null
    /**
     * Written by RefreshThread every five seconds and read by refreshUi. It is true when the day
     * of subPanel.statusTime differs from today in the home time zone, and it keeps its last value
     * while either panel is not taken on.
     */
    var dateChanged = false

    private var deviceDialog: DeviceDialog? = null
    /**
     * Filled from the "MID" argument in onCreate; it keys every Business lookup and is passed on
     * to the settings fragment, the device dialog and the history screen.
     */
    private var deviceMid: String = ""
    /**
     * The fixed sub-address used for the sub device, its panel and the history screen.
     */
    private var subAddress = 1
    /**
     * Created with the fragment, started in initViews and interrupted in onDestroy.
     */
    private val mRefreshThread = RefreshThread()

    /**
     * Hex colour without '#'. applyTheme replaces it only with a first style entry that
     * Color.parseColor accepts, so a bad entry leaves the previous colour in place.
     */
    private var tempColor = "FFFFFF"
    private var bgImage = ""
    /**
     * Alpha passed to BitmapUtils.setBitmapAlpha; the style's second entry is read as hex, so "80"
     * gives 128.
     */
    private var maskAlpha = 100
    /**
     * Colour for all readings, titles and icons while the main panel is not taken on.
     */
    private val defaultColor = "CCCCCC"

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Only messages whose target is "multi" are handled; the three listed actions all rebuild
        // the screen through refreshUi.
        if (msg.target != "multi") return
        when (msg.action) {
            Action.UPDATE_HOME_FRAGMENT -> refreshUi()
            Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> refreshUi()
            else -> {}
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_hws388wrf_v7

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments; a bundle without "MID" yields
        // "".
        deviceMid = requireArguments().getString("MID", "")
        // Loads the device before any view exists; if the main device is not found, the activity
        // is finished.
        loadDevices()
    }

    override fun onResume() {
        super.onResume()
        // Each resume rebuilds the screen, so changes made in the settings fragment or elsewhere
        // show on return.
        refreshUi()
    }

    override fun onPause() {
        super.onPause()
        // Takes and releases a lock on a shared boxed value; nothing else happens here.
        synchronized(false) {
        }
    }

    /**
     * refreshUi, applyTheme and bindListeners read these lateinit views, so they need initViews to
     * have run first.
     */
    override fun initViews() {
        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvName = requireView().findViewById(R.id.tvName)
        weatherIndexView = requireView().findViewById(R.id.weatherIndexView)
        tvBigTemp = requireView().findViewById(R.id.tvBigTemp)
        tvTempUnit = requireView().findViewById(R.id.tvTempUnit)
        tvSmallTemp = requireView().findViewById(R.id.tvSmallTemp)
        tvBigHumidity = requireView().findViewById(R.id.tvBigHumidity)
        tvHumidityUnit = requireView().findViewById(R.id.tvHumidityUnit)
        tvAirPressureUnit = requireView().findViewById(R.id.tvAirPressureUnit)
        tvAirPressure = requireView().findViewById(R.id.tvAirPressure)
        ivAirPressure = requireView().findViewById(R.id.ivAirPressure)
        tvDevices = requireView().findViewById(R.id.tvDevices)
        tvHistory = requireView().findViewById(R.id.tvHistory)
        ivTempTrend = requireView().findViewById(R.id.ivTempTrend)
        ivHumidityTrend = requireView().findViewById(R.id.ivHumidityTrend)
        tvHighTemp = requireView().findViewById(R.id.tvHighTemp)
        tvHighTempTitle = requireView().findViewById(R.id.tvHighTempTitle)
        tvLowTemp = requireView().findViewById(R.id.tvLowTemp)
        tvLowTempTitle = requireView().findViewById(R.id.tvLowTempTitle)
        tvHighHumidity = requireView().findViewById(R.id.tvHighHumidity)
        tvHighHumidityTitle = requireView().findViewById(R.id.tvHighHumidityTitle)
        tvLowHumidity = requireView().findViewById(R.id.tvLowHumidity)
        tvLowHumidityTitle = requireView().findViewById(R.id.tvLowHumidityTitle)

        // Button captions come from TextManager so they follow the app's language.
        tvDevices.text = TextManager.TextLookup.getText(StringKey.SUB_DEVICE_MANAGE)
        tvHistory.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)

        loadDevices()
        val home = Business.mHome
        // The thread starts when the home has both coordinates and they are not both zero.
        // Otherwise a location hint may be shown first, and the thread starts in all three
        // branches.
        if (home?.lon != null && home.lat != null && (home.lat != 0 || home.lon != 0)) {
            mRefreshThread.start()
        } else if (DebugConfig.getInstance().locationHint != 0) {
            val hint = TextManager.TextLookup.getText(StringKey.NO_LOCATION_HINT)
            val visible = HomgarApp.getAppState().activityCount
            // The toast appears only when activityCount is above zero and the hint text is not
            // empty.
            if (visible > 0 && hint.isNotEmpty()) {
                // The previous toast kept in ToastHolder is cancelled before the new one is stored
                // there, so one replaces the other instead of queuing.
                ToastHolder.toast?.cancel()
                val toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_LONG)
                ToastHolder.toast = toast
                toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
            // A Java Thread can be started only once, so this relies on initViews running once per
            // fragment instance.
            mRefreshThread.start()
        } else {
            mRefreshThread.start()
        }
    }

    private fun loadDevices() {
        // When no main device matches the MID, the activity is finished and the sub device and
        // panels keep their earlier values.
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceMid, subAddress)
        mainPanel = Business.getMainDevicePanel(Business.getDeviceList(), deviceMid)
        // The sub panel is looked up by MID, subAddress, 1 and DEFAULT_INDEX in the current device
        // list.
        subPanel = Business.getSubDevicePanel(Business.getDeviceList(), deviceMid, subAddress, 1, DEFAULT_INDEX)

        val modelSocket = Business.getSubDevice(deviceMid, 1)
        if (modelSocket?.modelCode == ProductCodes.AUTO.code) {
            subDevice?.v7WeatherStationModules
        } else {
            subDevice?.weatherStationModules
        }
    }

    // Sets a span on every run of characters that are not digits, '.' or '-'.
    private fun styleDigits(input: String): SpannableStringBuilder {
        // ssb keeps the original text; destStr is a working copy used only to find positions for
        // the spans.
        val ssb = SpannableStringBuilder()
        val digits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        var destStr = input
        ssb.append(destStr)
        // Each digit, '.' and '-' becomes the same number of '@' characters, so positions in
        // destStr match positions in ssb; "23.5°C" becomes "@@@@°C".
        for (digit in digits) {
            val tStr = StringBuilder()
            for (i in digit.indices) {
                tStr.append('@')
            }
            destStr = destStr.replace(digit, tStr.toString())
        }
        var temp = 0
        // Scans for runs of characters that are not '@' and spans each whole run. For "23.5°C" the
        // run is [4,6) over "°C", and for "--%" it is [2,3) over "%".
        while (temp < destStr.length) {
            if (destStr[temp] != '@') {
                var temp2 = temp + 1
                while (temp2 < destStr.length) {
                    if (destStr[temp2] == '@') break
                    temp2++
                }
                ssb.setSpan(DigitSpan(), temp, temp2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                temp = temp2
            } else {
                temp++
            }
        }
        return ssb
    }

    private fun applyTheme() {
        // Style is a comma list of colour, hex alpha and background image; "FF8800,80,bg.png"
        // gives tempColor FF8800, maskAlpha 128 and bgImage "bg.png". Missing entries leave the
        // earlier values.
        val style = mainDevice?.style ?: ""
        if (style.isNotEmpty()) {
            val styleArray = style.split(",").toTypedArray()
            try {
                // Parsing before assigning means tempColor only ever holds a colour that parses,
                // so the parseColor further down does not throw.
                Color.parseColor("#${styleArray[0]}")
                tempColor = styleArray[0]
            } catch (ignored: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (styleArray.size > 1) maskAlpha = styleArray[1].toInt(16)
            } catch (ignored: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styleArray.size > 2) bgImage = styleArray[2]
        }

        // Online panels use the style colour and offline panels use defaultColor; for example,
        // style "FF8800" on an offline device still paints CCCCCC.
        val isTakeOn = mainPanel?.isTakeOn == true
        val resultColor = if (isTakeOn) tempColor else defaultColor
        val targetColor = Color.parseColor("#$resultColor")

        tvBigTemp.setTextColor(targetColor)
        tvSmallTemp.setTextColor(targetColor)
        tvTempUnit.setTextColor(targetColor)
        tvBigHumidity.setTextColor(targetColor)
        tvHumidityUnit.setTextColor(targetColor)
        tvAirPressure.setTextColor(targetColor)
        tvAirPressureUnit.setTextColor(targetColor)
        tvHighTemp.setTextColor(targetColor)
        tvHighTempTitle.setTextColor(targetColor)
        tvLowTemp.setTextColor(targetColor)
        tvLowTempTitle.setTextColor(targetColor)
        tvHighHumidity.setTextColor(targetColor)
        tvHighHumidityTitle.setTextColor(targetColor)
        tvLowHumidity.setTextColor(targetColor)
        tvLowHumidityTitle.setTextColor(targetColor)

        // SRC_IN keeps each icon's shape and replaces its colour with the text colour.
        val colorFilter = PorterDuffColorFilter(targetColor, PorterDuff.Mode.SRC_IN)
        ivAirPressure.setColorFilter(colorFilter)
        ivTempTrend.setColorFilter(colorFilter)
        ivHumidityTrend.setColorFilter(colorFilter)

        if (mainPanel?.isTakeOn == true) {
            if (bgImage.isNotEmpty()) {
                // Loads IMAGE_URL plus bgImage as a bitmap, applies maskAlpha, draws the
                // img_bg_mask resource over it and uses the result as the content background. The
                // two input bitmaps are recycled once the drawable has been built.
                Glide.with(this).asBitmap().load(Business.IMAGE_URL + bgImage).into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val alphaBitmap = BitmapUtils.setBitmapAlpha(resource, maskAlpha)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val bitmapOverlay = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                        llContent.background = BitmapDrawable(resources, bitmapOverlay)
                        maskBitmap.recycle()
                        alphaBitmap.recycle()
                    }

                    // Nothing is done when the load is cleared, so the last background stays.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            } else llContent.setBackgroundResource(R.drawable.shape_bg_device)
        } else llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
    }

    /**
     * Rounds half-up to one decimal and appends the unit; 21.25 with "°C" gives "21.3°C".
     */
    private fun formatTemperature(value: BigDecimal, unit: String): String =
        StringBuilder().append(value.setScale(1, BigDecimal.ROUND_HALF_UP)).append(unit).toString()

    /**
     * Appends '%' to the panel's current humidity, so 65 gives "65%".
     */
    private fun formatHumidity(panel: DevicePanel): String =
        StringBuilder().append(panel.humidity).append('%').toString()

    /**
     * Rebuilds the whole screen from freshly loaded data. Each value's text depends on both panels
     * being taken on, on its marker values and on dateChanged.
     */
    fun refreshUi() {
        loadDevices()
        applyTheme()

        // Uses the device name, falls back to customerModel when the name is empty, then to model
        // or "". A null name or customerModel leaves the title null.
        val displayName = mainDevice?.name?.let { name ->
            if (name.isEmpty()) {
                mainDevice?.customerModel?.let { model ->
                    if (model.isEmpty()) mainDevice?.model ?: "" else model
                }
            } else name
        }
        tvTitle.text = displayName
        tvName.text = subDevice?.displayName

        // A unit setting of 0 selects Celsius; any other value, or no home, selects Fahrenheit.
        val temperatureUnit = if (Business.mHome?.temperatureUnit == 0)
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        else
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)

        val panel = subPanel
        var isTemperatureValid = false

        if (panel != null) {
            tvTempUnit.text = temperatureUnit
            // A displayTemperature of 5000f, or either panel not taken on, shows "--".
            if (mainPanel?.isTakeOn == true && panel.isTakeOn && panel.displayTemperature != 5000f) {
                when {
                    panel.displayTemperature == 0x7fff.toFloat() -> {
                        tvBigTemp.text = "HH"; tvSmallTemp.text = ""; isTemperatureValid = false
                    }
                    panel.displayTemperature == -32768f -> {
                        tvBigTemp.text = "LL"; tvSmallTemp.text = ""; isTemperatureValid = false
                    }
                    else -> {
                        // The rounded value is split before its last two characters, so 23.46
                        // gives "23.5", which shows as big "23" and small ".5", and -3.2 shows as
                        // "-3" and ".2".
                        val temStr = BigDecimal(panel.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                        tvBigTemp.text = temStr.substring(0, temStr.length - 2)
                        tvSmallTemp.text = temStr.substring(temStr.length - 2, temStr.length)
                        isTemperatureValid = true
                    }
                }
            } else {
                tvBigTemp.text = "--"; tvSmallTemp.text = ""; isTemperatureValid = false
            }

            var isHumidityValid = false
            if (mainPanel?.isTakeOn == true && panel.isTakeOn) {
                // A humidity of -1 shows "--" and leaves isHumidityValid false.
                if (panel.humidity != -1) {
                    tvBigHumidity.text = panel.humidity.toString()
                    isHumidityValid = true
                } else tvBigHumidity.text = "--"
            } else tvBigHumidity.text = "--"

            // Builds the high text. When dateChanged is set and the current reading is valid, the
            // current temperature wins. Otherwise the max's marker values give "HH" or "LL", and a
            // current reading above the max is shown in place of the max; for example, max 30.0
            // and current 31.2 give "31.2°C". Without a stored max, the current reading or "--"
            // plus the unit is used.
            var highTemStr = if (mainPanel?.isTakeOn == true && panel.isTakeOn) {
                if (panel.maxTemperature != 5000f) {
                    when {
                        dateChanged && isTemperatureValid -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                        panel.maxTemperature == 0x7fff.toFloat() -> "HH"
                        panel.maxTemperature == -32768f -> "LL"
                        isTemperatureValid && panel.displayTemperature > panel.maxTemperature -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                        else -> formatTemperature(BigDecimal(panel.maxTemperature.toDouble()), temperatureUnit)
                    }
                } else when {
                    dateChanged && isTemperatureValid -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                    isTemperatureValid -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                    else -> "--$temperatureUnit"
                }
            } else when {
                dateChanged && isTemperatureValid -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                isTemperatureValid -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                else -> "--$temperatureUnit"
            }
            // Only strings carrying the unit get the digit styling, so "HH" and "LL" are set as
            // plain text.
            if (highTemStr.contains(temperatureUnit)) tvHighTemp.setText(styleDigits(highTemStr), TextView.BufferType.SPANNABLE) else tvHighTemp.text = highTemStr

            // Mirrors the high logic with minTemperature and the opposite comparison; min 12.0
            // with current 10.4 gives "10.4°C".
            var lowTemStr = if (mainPanel?.isTakeOn == true && panel.isTakeOn) {
                if (panel.minTemperature != 5000f) {
                    when {
                        dateChanged && isTemperatureValid -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                        panel.minTemperature == 0x7fff.toFloat() -> "HH"
                        panel.minTemperature == -32768f -> "LL"
                        isTemperatureValid && panel.displayTemperature < panel.minTemperature -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                        else -> formatTemperature(BigDecimal(panel.minTemperature.toDouble()), temperatureUnit)
                    }
                } else when {
                    dateChanged && isTemperatureValid -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                    isTemperatureValid -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                    else -> "--$temperatureUnit"
                }
            } else when {
                dateChanged && isTemperatureValid -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                isTemperatureValid -> formatTemperature(BigDecimal(panel.displayTemperature.toDouble()), temperatureUnit)
                else -> "--$temperatureUnit"
            }
            if (lowTemStr.contains(temperatureUnit)) tvLowTemp.setText(styleDigits(lowTemStr), TextView.BufferType.SPANNABLE) else tvLowTemp.text = lowTemStr

            // Same scheme for humidity, with -1 marking no stored max; max 60 and current 65 give
            // "65%".
            var highHumStr = if (mainPanel?.isTakeOn == true && panel.isTakeOn) {
                if (panel.maxHumidity != -1) {
                    when {
                        dateChanged && isHumidityValid -> formatHumidity(panel)
                        isHumidityValid && panel.humidity > panel.maxHumidity -> formatHumidity(panel)
                        else -> "${panel.maxHumidity}%"
                    }
                } else when {
                    dateChanged && isHumidityValid -> formatHumidity(panel)
                    isHumidityValid -> formatHumidity(panel)
                    else -> "--%"
                }
            } else when {
                dateChanged && isHumidityValid -> formatHumidity(panel)
                isHumidityValid -> formatHumidity(panel)
                else -> "--%"
            }
            if (highHumStr.contains("%")) tvHighHumidity.setText(styleDigits(highHumStr), TextView.BufferType.SPANNABLE) else tvHighHumidity.text = highHumStr

            // Uses minHumidity and a current value below it, so min 40 and current 35 give "35%".
            var lowHumStr = if (mainPanel?.isTakeOn == true && panel.isTakeOn) {
                if (panel.minHumidity != -1) {
                    when {
                        dateChanged && isHumidityValid -> formatHumidity(panel)
                        isHumidityValid && panel.humidity < panel.minHumidity -> formatHumidity(panel)
                        else -> "${panel.minHumidity}%"
                    }
                } else when {
                    dateChanged && isHumidityValid -> formatHumidity(panel)
                    isHumidityValid -> formatHumidity(panel)
                    else -> "--%"
                }
            } else when {
                dateChanged && isHumidityValid -> formatHumidity(panel)
                isHumidityValid -> formatHumidity(panel)
                else -> "--%"
            }
            if (lowHumStr.contains("%")) tvLowHumidity.setText(styleDigits(lowHumStr), TextView.BufferType.SPANNABLE) else tvLowHumidity.text = lowHumStr

            if (mainPanel?.isTakeOn == true && panel.isTakeOn) {
                // A pressure of 0f shows "--". Unit 1 shows two decimals, unit 0 shows whole
                // numbers, and any other setting (or no home) shows whole numbers with the MMHG
                // label.
                if (panel.displayAirPressure != 0f) {
                    when (Business.mHome?.airPressureUnit) {
                        1 -> {
                            when {
                                panel.displayAirPressure == 0x7fff.toFloat() -> tvAirPressure.text = "HH"
                                panel.displayAirPressure == 0x8000.toFloat() -> tvAirPressure.text = "LL"
                                else -> tvAirPressure.text = BigDecimal(panel.displayAirPressure.toDouble()).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
                            }
                            tvAirPressureUnit.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                        }
                        0 -> {
                            when {
                                panel.displayAirPressure == 0x7fff.toFloat() -> {
                                    tvAirPressure.text = "HH"
                                    // Only the text before the first '/' of the PA unit string is
                                    // used as the label.
                                    val pressureUnit = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/").toTypedArray()
                                    tvAirPressureUnit.text = pressureUnit[0]
                                }
                                panel.displayAirPressure == 0x8000.toFloat() -> {
                                    tvAirPressure.text = "LL"
                                    val pressureUnit = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/").toTypedArray()
                                    tvAirPressureUnit.text = pressureUnit[0]
                                }
                                else -> {
                                    tvAirPressure.text = BigDecimal(panel.displayAirPressure.toDouble()).setScale(0, BigDecimal.ROUND_HALF_UP).toString()
                                    val pressureUnit = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/").toTypedArray()
                                    tvAirPressureUnit.text = pressureUnit[0]
                                }
                            }
                        }
                        else -> {
                            tvAirPressure.text = BigDecimal(panel.displayAirPressure.toDouble()).setScale(0, BigDecimal.ROUND_HALF_UP).toString()
                            tvAirPressureUnit.text = ""
                            tvAirPressureUnit.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                        }
                    }
                } else tvAirPressure.text = "--"
            } else tvAirPressure.text = "--"

            // The unit label is set again here independently of the reading, so the "--" cases
            // also carry a unit.
            when (Business.mHome?.airPressureUnit) {
                1 -> tvAirPressureUnit.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                0 -> {
                    val pressureUnit = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/").toTypedArray()
                    tvAirPressureUnit.text = pressureUnit[0]
                }
                else -> tvAirPressureUnit.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            }

            // The comfort index is computed from temperatureF and humidity only when both panels
            // are online, temperatureF is none of 5000f, 0x7fff or -32768f, and humidity is not
            // -1; otherwise the view falls back to 21.0.
            if (mainPanel?.isTakeOn == true && panel.isTakeOn && panel.temperatureF != 5000f && panel.temperatureF != 0x7fff.toFloat() && panel.temperatureF != -32768f && panel.humidity != -1) {
                val index = ComfortIndex.calc(panel.temperatureF, panel.humidity)
                weatherIndexView.setComfortIndexSmooth(index.toDouble())
            } else {
                weatherIndexView.setComfortIndexSmooth(21.0)
            }

        } else {
            tvTempUnit.text = temperatureUnit
            tvBigTemp.text = "--"; tvSmallTemp.text = ""
            tvBigHumidity.text = "--"; tvAirPressure.text = "--"

            tvHighTemp.setText(styleDigits("--$temperatureUnit"), TextView.BufferType.SPANNABLE)
            tvLowTemp.setText(styleDigits("--$temperatureUnit"), TextView.BufferType.SPANNABLE)
            tvHighHumidity.setText(styleDigits("--%"), TextView.BufferType.SPANNABLE)
            tvLowHumidity.setText(styleDigits("--%"), TextView.BufferType.SPANNABLE)

            when (Business.mHome?.airPressureUnit) {
                1 -> tvAirPressureUnit.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                0 -> {
                    val pressureUnit = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/").toTypedArray()
                    tvAirPressureUnit.text = pressureUnit[0]
                }
                else -> tvAirPressureUnit.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            }
            weatherIndexView.setComfortIndexSmooth(21.0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sets the thread's stop flag and wakes it from sleep so the loop ends.
        mRefreshThread.interrupt()
        deviceDialog?.dismiss()
        deviceDialog = null
        try {
            // weatherIndexView is lateinit, and onDestroy can run without initViews having
            // assigned it; the resulting exception is logged instead of thrown.
            weatherIndexView.stopAnimation()
        } catch (e: UninitializedPropertyAccessException) {
            Logger.logError(TAG, e.stackTraceToString())
        }
    }

    override fun bindListeners() {
        bind(btnBack) { popBackStack() }
        bind(btnSettings) {
            // The settings fragment receives the same MID argument this fragment was opened with.
            val bundle = Bundle().apply { putString("MID", deviceMid) }
            val fragment = HWS388WRF_V7SettingsFragment().apply { arguments = bundle }
            startFragment(fragment)
        }
        bind(tvDevices) {
            var subDeviceList = mainDevice?.subDevices?.let { ArrayList(it) } ?: arrayListOf()
            if (subDeviceList.size >= 1) subDeviceList.removeAt(0)
            // A dialog that is not showing is dismissed and released before a new one is built.
            if (deviceDialog?.isShowing != true) {
                deviceDialog?.dismiss()
                deviceDialog = null
            }
            // The new dialog carries this MID and a DeviceChangeCallback bound to this fragment.
            deviceDialog = DeviceDialog.Builder(this@HWS388WRF_V7Fragment).apply {
                dialog.mid = deviceMid
                dialog.callback = DeviceChangeCallback(this@HWS388WRF_V7Fragment)
            }.build()
            val panels = Business.getSubDevicePanelsByMID(deviceMid)
            deviceDialog?.let { current ->
                val adapter = current.adapter
                // The adapter list is cleared first and replaced only when panels exist, so an
                // empty result shows an empty list.
                adapter.devices.clear()
                if (panels.isNotEmpty()) adapter.devices = panels
                adapter.onListChanged()
                adapter.notifyDataSetChanged()
            }
            deviceDialog?.show()
        }
        bind(tvHistory) {
            // The history screen gets MID and addr inside a bundle stored under the "data" extra.
            val bundle = Bundle().apply { putString("MID", deviceMid); putInt("addr", subAddress) }
            val intent = Intent(hostActivity(), ChartWebActivity::class.java)
            intent.putExtra("data", bundle)
            startActivity(intent)
        }
    }

    // Every five seconds, checks whether the last reading is from an earlier day than today.
    inner class RefreshThread : Thread() {
        /**
         * Checked before each pass; set by interrupt or by an InterruptedException from sleep.
         */
        private var stopped = false
        /**
         * Setting the flag as well as interrupting makes the loop end even when the interrupt
         * arrives outside sleep.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }
        override fun run() {
            while (!stopped) {
                try {
                    // The date is compared only while both panels are taken on; otherwise
                    // dateChanged keeps its last value.
                    if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
                        val currTime = System.currentTimeMillis()
                        val timeZone = Business.mHome?.timeZone ?: ""
                        // Both the current time and statusTime are read in the home's time zone,
                        // so the day boundary follows the home and not the phone.
                        val myCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
                        myCalendar.timeInMillis = currTime
                        val currYear = myCalendar.get(Calendar.YEAR)
                        val currMonth = myCalendar.get(Calendar.MONTH) + 1
                        val currDay = myCalendar.get(Calendar.DAY_OF_MONTH)

                        // A null statusTime is read as 0 milliseconds.
                        myCalendar.timeInMillis = subPanel?.statusTime ?: 0L
                        val tempYear = myCalendar.get(Calendar.YEAR)
                        val tempMonth = myCalendar.get(Calendar.MONTH) + 1
                        val tempDay = myCalendar.get(Calendar.DAY_OF_MONTH)

                        // For example, a reading taken at 23:50 and a check at 00:05 the next day
                        // give different days, so dateChanged becomes true. refreshUi picks the
                        // change up only on its next run.
                        dateChanged = (currYear != tempYear) || (currMonth != tempMonth) || (currDay != tempDay)
                    }
                    // Sleeps five seconds between checks; an interrupt during the sleep ends the
                    // loop through the catch.
                    sleep(5000)
                } catch (e: InterruptedException) {
                    stopped = true
                }
            }
        }
    }

    /**
     * Assigned in initViews; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var llContent: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSettings: ImageButton
    private lateinit var tvName: TextView
    private lateinit var weatherIndexView: WeatherIndexView
    private lateinit var tvBigTemp: TextView
    private lateinit var tvTempUnit: TextView
    private lateinit var tvSmallTemp: TextView
    private lateinit var tvBigHumidity: TextView
    private lateinit var tvHumidityUnit: TextView
    private lateinit var tvAirPressureUnit: TextView
    private lateinit var tvAirPressure: TextView
    private lateinit var ivAirPressure: ImageView
    private lateinit var tvDevices: TextView
    private lateinit var tvHistory: TextView
    private lateinit var ivTempTrend: ImageView
    private lateinit var ivHumidityTrend: ImageView
    private lateinit var tvHighTemp: TextView
    private lateinit var tvHighTempTitle: TextView
    private lateinit var tvLowTemp: TextView
    private lateinit var tvLowTempTitle: TextView
    private lateinit var tvHighHumidity: TextView
    private lateinit var tvHighHumidityTitle: TextView
    private lateinit var tvLowHumidity: TextView
    private lateinit var tvLowHumidityTitle: TextView
}
