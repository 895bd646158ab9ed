/*
 * Displays one sub-device's temperature and humidity: the current value with trend arrows, high
 * and low extremes, warning highlights, and a background and text colour taken from the device's
 * style string. onCreate parses the id argument into deviceMid and deviceAddr, loads the devices
 * and starts RefreshThread. initView then binds the views and the presenter, and initData wires
 * the back, settings and history clicks. onResume and matching EventBus messages call
 * refreshDisplay, which reloads the devices, runs applyColors for the base colours and then fills
 * every value, painting alertColor over any view whose warning fires. The only state shared across
 * threads is isDateChanged: RefreshThread sets it every five seconds and refreshDisplay reads it
 * to decide whether the current reading replaces the stored extremes.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.greenrobot.eventbus.Subscribe
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.bumptech.glide.Glide
import app.device.mvp.SensorView
import events.EventCatalog
import app.dialog.MiscUtils
import app.helpers.AppUtils
import app.helpers.TransformUtils
import app.ui.adapter.matchesMode
import app.device.SubDeviceCommandPresenter
import app.activity.ReactViewUtils
import numbers.DecimalFormatter
import org.greenrobot.eventbus.ThreadMode
import span.PercentSpan
import app.image.BitmapTarget
import app.touch2.FragmentTouchListener
import app.ui.ClickBinder
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone

/**
 * The fragment is the SensorView for a SubDeviceCommandPresenter that it creates itself in
 * initView. onResume reassigns the presenter's view so it points back at this instance each time
 * the fragment comes to the foreground.
 */
class HCS666FRF_XFragment : BaseMvpFragment<SubDeviceCommandPresenter>(), SensorView {

    /**
     * loadDevices fills these from Business using deviceMid and deviceAddr. refreshDisplay reloads
     * them on every call, so they follow the latest cached device list rather than the state at
     * creation.
     */
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    var subPanel: DevicePanel? = null
    var mainPanel: DevicePanel? = null

    /**
     * Root container whose background applyColors replaces with the offline resource, the remote
     * style image or the default shape.
     */
    lateinit var contentLayout: LinearLayout

    /**
     * Parsed from the "id" argument in onCreate; the address stays 1 when the id has no second
     * part. Both values also travel in the Bundle handed to the settings fragment and to the chart
     * activity.
     */
    var deviceMid = ""
    var deviceAddr = 1

    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var settingsButton: ImageButton

    lateinit var tempIcon: ImageView
    lateinit var humidityIcon: ImageView

    lateinit var bigTempView: TextView
    lateinit var smallTempView: TextView
    lateinit var tempUnitView: TextView
    lateinit var bigHumidityView: TextView
    lateinit var humidityUnitView: TextView

    lateinit var historyLayout: LinearLayout
    lateinit var historyView: TextView

    lateinit var tempTrendIcon: ImageView
    lateinit var humidityTrendIcon: ImageView

    lateinit var highTempView: TextView
    lateinit var highTempTitleView: TextView
    lateinit var lowTempView: TextView
    lateinit var lowTempTitleView: TextView
    lateinit var highHumidityView: TextView
    lateinit var highHumidityTitleView: TextView
    lateinit var lowHumidityView: TextView
    lateinit var lowHumidityTitleView: TextView

    /**
     * Receives the per-code warning texts and the on/off flags from refreshDisplay. stopMarquee is
     * called on it in onDestroy.
     */
    lateinit var warningView: WarningTextView

    /**
     * Comes from the "new_device" argument. Together with the network-module check in initView, it
     * decides whether a refresh is scheduled through the presenter.
     */
    var isNewDevice = false

    /**
     * Created along with the fragment instance, started once in onCreate and interrupted in
     * onDestroy.
     */
    var refreshThread = RefreshThread()

    /**
     * Written by RefreshThread on its own thread and read by refreshDisplay on the main thread. It
     * is true when the panel's last status time falls on a different calendar day than now, in the
     * home's time zone. The screen does not change until the next refreshDisplay.
     */
    var isDateChanged = false

    /**
     * Hex colours are kept without '#' because AppUtils.parseColorString receives the '#'
     * separately. applyColors overwrites defaultColor, bgAlpha and backgroundUrl from the style
     * string, and they keep their last values when a later style string is empty or fails to
     * parse. bgAlpha is handed to BitmapUtils.setBitmapAlpha.
     */
    var defaultColor = "FFFFFF"
    var backgroundUrl = ""
    var bgAlpha = 100
    var offlineColor = "CCCCCC"
    /**
     * Applied to every value and icon whose warning fires. Because this happens after applyColors,
     * it overrides the base colour for that redraw.
     */
    var alertColor = Color.parseColor("#C1272D")

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs666frf_x
    }

    /**
     * Runs after the views are bound. Each click handler reads deviceMid and deviceAddr at click
     * time, not at binding time.
     */
    override fun initData() {
        ClickBinder.bindClick(backButton) {
            popBackStack()
        }

        ClickBinder.bindClick(settingsButton) {
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            bundle.putInt("addr", deviceAddr)
            // The settings fragment gets MID and addr directly as its arguments. The chart
            // activity below gets the same keys in a Bundle nested under the "data" extra.
            startFragment(HCS666FRF_XSettingsFragment().apply {
                arguments = bundle
            })
        }

        ClickBinder.bindClick(historyLayout) {
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            bundle.putInt("addr", deviceAddr)
            val intent = Intent(appContext, ChartWebActivity::class.java)
            intent.putExtra("data", bundle)
            startActivity(intent)
        }

        historyLayout.setOnTouchListener(FragmentTouchListener(this, 0))
    }

    override fun initView() {
        // The presenter is created here rather than injected, and the fragment registers itself as
        // the presenter's view before anything else uses it.
        presenter = SubDeviceCommandPresenter()

        requirePresenter().view = this

        // Every lateinit view below must be bound before refreshDisplay or applyColors run;
        // otherwise Kotlin throws UninitializedPropertyAccessException.
        contentLayout = requireView().findViewById(R.id.llContent)

        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        settingsButton = requireView().findViewById(R.id.btnSettings)

        tempIcon = requireView().findViewById(R.id.ivTemp)
        humidityIcon = requireView().findViewById(R.id.ivHumidity)

        bigTempView = requireView().findViewById(R.id.tvBigTemp)
        smallTempView = requireView().findViewById(R.id.tvSmallTemp)
        tempUnitView = requireView().findViewById(R.id.tvTempUnit)
        bigHumidityView = requireView().findViewById(R.id.tvBigRH)
        humidityUnitView = requireView().findViewById(R.id.tvRHUnit)

        historyLayout = requireView().findViewById(R.id.llHistory)
        historyView = requireView().findViewById(R.id.tvHistory)

        tempTrendIcon = requireView().findViewById(R.id.ivTempTrend)
        humidityTrendIcon = requireView().findViewById(R.id.ivHumidityTrend)

        highTempView = requireView().findViewById(R.id.tvHighTemp)
        highTempTitleView = requireView().findViewById(R.id.tvHighTempTitle)
        lowTempView = requireView().findViewById(R.id.tvLowTemp)
        lowTempTitleView = requireView().findViewById(R.id.tvLowTempTitle)
        highHumidityView = requireView().findViewById(R.id.tvHighHumidity)
        highHumidityTitleView = requireView().findViewById(R.id.tvHighHumidityTitle)
        lowHumidityView = requireView().findViewById(R.id.tvLowHumidity)
        lowHumidityTitleView = requireView().findViewById(R.id.tvLowHumidityTitle)

        warningView = requireView().findViewById(R.id.warningTextView)

        val tempConstraintLayout =
            requireView().findViewById<ConstraintLayout>(R.id.clTemp)
        val humidityConstraintLayout =
            requireView().findViewById<ConstraintLayout>(R.id.clHumidity)

        // The device at address 1 under the same MID is looked up separately from deviceAddr. A
        // refresh is scheduled only when the main device exists, that address-1 device's pcode
        // equals NETWORK_MODULE's, and the fragment was opened with new_device set.
        val networkModule = Business.getSubDevice(deviceMid, 1)
        if (mainDevice != null && (networkModule != null && networkModule.pcode == ProductModel.NETWORK_MODULE.pCode) && isNewDevice) {
            requirePresenter().scheduleRefresh(deviceAddr, deviceMid)
        }
    }

    /**
     * EventBus delivers these on the main thread. Only messages that pass matchesMode("msg",
     * "multi") are considered; each of the three listed actions redraws through runAfterAnimation,
     * and any other action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.matchesMode("msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE,
                Action.UPDATE_STATUS_COMPLETE,
                -> {
                    runAfterAnimation {
                        refreshDisplay()
                    }
                }

                Action.UPDATE_HOME_FRAGMENT -> {
                    runAfterAnimation {
                        refreshDisplay()
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * If either device is missing from Business, the hosting activity is finished via
     * ReactViewUtils and the method returns early, leaving the panels from the previous call in
     * place. Otherwise both panels are re-read from Business.deviceList.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceMid, deviceAddr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subPanel = Business.getSubDevicePanel(Business.deviceList, deviceMid, deviceAddr, 1, 0)
        mainPanel = Business.getMainDevicePanel(Business.deviceList, deviceMid)
    }

    /** Spans every run of characters that are not digits, '.' or '-' (such as units). */
    fun buildSpannable(text: String): SpannableStringBuilder {
        // Works on a masked copy in which every digit, '.' and '-' becomes '@', so positions in
        // temp line up with builder. For example, "23.5°F" becomes "@@@@°F" and only "°F" at 4..6
        // gets a PercentSpan, "HH" is spanned whole, and "--%" spans only "%". A literal '@' in
        // the input is treated like a digit and left unspanned.
        val builder = SpannableStringBuilder()
        val digits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        builder.append(text)
        var temp = text
        val SYMBOL = '@'
        digits.forEach { digit ->
            var replacement = ""
            // Each array entry is one character, so replacement is a single '@' and the masked
            // string keeps the input's length.
            digit.forEach { ch ->
                replacement = replacement + SYMBOL
            }
            temp = temp.replace(digit, replacement)
        }
        var i = 0
        // Skips masked characters one at a time. On any other character it extends j to the next
        // '@' or the end, spans [i, j) and resumes at j, so each maximal non-numeric run gets
        // exactly one span.
        while (i < temp.length) {
            if (temp[i] == SYMBOL) {
                i++
                continue
            }

            var j = i + 1
            while (j < temp.length && temp[j] != SYMBOL) { j++ }

            builder.setSpan(PercentSpan(), i, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            i = j
        }

        return builder
    }

    /**
     * The style string is comma-separated: part 0 is a six-digit hex text colour, part 1 a hex
     * alpha, and part 2 a background image URL; any later parts are ignored. For example, a style
     * starting "FF8800,80," sets defaultColor to "FF8800" and bgAlpha to 128.
     */
    fun applyColors() {
        val styleString = subDevice?.style
        if (!styleString.isNullOrEmpty()) {
            val styleParts = styleString.split(",")
            // If the first part is not exactly six characters, or Color.parseColor rejects it,
            // defaultColor keeps its earlier value and the problem is only logged.
            if (styleParts[0].length == 6) {
                try {
                    Color.parseColor("#" + styleParts[0])
                    defaultColor = styleParts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.error(logTag, "\u5b57\u4f53\u989c\u8272\u9519\u8bef")
                }
            }

            try {
                if (styleParts.size > 1) {
                    // Parsed as base 16, so "80" gives 128 and "FF" gives 255. A non-hex value is
                    // logged and the earlier bgAlpha is kept.
                    bgAlpha = styleParts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.error(logTag, "\u900f\u660e\u5ea6\u503c\u9519\u8bef")
            }

            if (styleParts.size > 2) {
                backgroundUrl = styleParts[2]
            }
        }

        // The base colour is defaultColor only when both the sub panel and the main panel exist
        // and are isTakeOn; in every other case it is offlineColor.
        var colorHex = offlineColor
        if (subPanel != null && mainPanel != null &&
            subPanel!!.isTakeOn && mainPanel!!.isTakeOn
        ) {
            colorHex = defaultColor
        }

        val color = AppUtils.parseColorString('#', colorHex)
        bigTempView.setTextColor(color)
        smallTempView.setTextColor(color)
        tempUnitView.setTextColor(color)
        bigHumidityView.setTextColor(color)
        humidityUnitView.setTextColor(color)
        highTempView.setTextColor(color)
        highTempTitleView.setTextColor(color)
        lowTempView.setTextColor(color)
        lowTempTitleView.setTextColor(color)
        highHumidityView.setTextColor(color)
        highHumidityTitleView.setTextColor(color)
        lowHumidityView.setTextColor(color)
        lowHumidityTitleView.setTextColor(color)
        tempIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        humidityIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        humidityTrendIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        tempTrendIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        // Uses the same online test as above. Offline panels get the offline background resource
        // and never trigger the remote image load.
        if (subPanel == null || mainPanel == null ||
            !(subPanel!!.isTakeOn && mainPanel!!.isTakeOn)
        ) {
            contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            return
        }

        if (backgroundUrl.length > 0) {
            // Glide loads the image asynchronously. The callback fades the bitmap to bgAlpha,
            // overlays the img_bg_mask resource, and passes the result plus the two intermediate
            // bitmaps to TransformUtils.setBackgroundAndRecycle. Until the callback runs, the
            // previous background stays visible.
            Glide.with(this).asBitmap()
                .checkLoad(backgroundUrl)
                .into(object: BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        val resourceBitmap = resource
                        val processedBitmap = BitmapUtils.setBitmapAlpha(resourceBitmap, bgAlpha)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val finalBitmap = BitmapUtils.overlayBitmap(processedBitmap, maskBitmap)
                        TransformUtils.setBackgroundAndRecycle(
                            contentLayout,
                            BitmapDrawable(resources, finalBitmap),
                            maskBitmap,
                            processedBitmap)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        } else {
            contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
        }
    }

    /**
     * Rounds from the Float's decimal string rather than its binary value, so 23.45f becomes
     * "23.45" and rounds half-up to "23.5". The result always has exactly one decimal digit.
     */
    fun formatTemp(value: Float): String {
        return BigDecimal(value.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
    }

    /**
     * Must run on the main thread after initView; it is called from onResume and from the EventBus
     * handler. Order matters: applyColors sets the base colours first, and then each warning that
     * fires repaints its views with alertColor.
     */
    fun refreshDisplay() {
        loadDevices()
        applyColors()

        val unitString: String
        val temp = Business.mHome
        // Celsius is chosen only when a home exists and its temperatureUnit is 0; a missing home
        // or any other value selects Fahrenheit. The unit is only a label, since the values shown
        // here are the panel's own numbers without conversion.
        if (temp == null || temp.temperatureUnit != 0) {
            unitString = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            unitString = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }
        val present = subPanel
        // When there is no sub panel, everything falls through to placeholders in the else branch
        // at the end.
        if (present != null) {
            titleView.text = present.name
            // Thresholds and their on/off switches come from the sub-device's
            // weatherSensorWarningParam. An absent param is passed to getWarningBeanByParam as an
            // empty string.
            val warning = WarningBean
                .getWarningBeanByParam(
                    subDevice?.weatherSensorWarningParam ?: ""
                )
            // All warnings are cleared before each redraw, so only conditions that hold in this
            // pass stay lit. The per-code warning texts are then reloaded from the sub device.
            warningView.resetWarnings()
            val warningText = subDevice?.getWarningTextByCode(EventCatalog.highTemperatureWarning.code) ?: ""
            warningView.DEVICE_TEXT_HIGH_TEMP = warningText
            val warningTextBy = subDevice?.getWarningTextByCode(EventCatalog.lowTemperatureWarning.code) ?: ""
            warningView.DEVICE_TEXT_LOW_TEMP = warningTextBy
            val warningTextByCode = subDevice?.getWarningTextByCode(
                EventCatalog.freeze.code) ?: ""
            warningView.DEVICE_TEXT_FREEZE_TEMP = warningTextByCode

            val warningTextByCodeCode = subDevice?.getWarningTextByCode(EventCatalog.highHumidity.code) ?: ""
            warningView.DEVICE_TEXT_HIGH_HUMIDITY = warningTextByCodeCode
            val warningTextByCodeCode1 = subDevice?.getWarningTextByCode(EventCatalog.lowHumidity.code) ?: ""
            warningView.DEVICE_TEXT_LOW_HUMIDITY = warningTextByCodeCode1

            tempUnitView.text = unitString

            // Becomes true only for an online reading other than 5000, 32767 and -32768. The
            // extreme and humidity blocks below use it to decide whether the current reading may
            // replace stored values.
            var isTemperatureNormal = false
            // Requires both panels online and a reading other than 5000.0. Otherwise the else
            // branch shows "--" and turns all three temperature warnings off.
            if (mainPanel != null && mainPanel!!.isTakeOn && present.isTakeOn &&
                present.displayTemperature != 5000.0f
            ) {
                // Trend code 2 shows the up arrow, 3 shows the down arrow, and any other code
                // hides the icon.
                when (present.temperatureTrend) {
                    2 -> {
                        tempTrendIcon.visibility = View.VISIBLE
                        tempTrendIcon.setImageResource(R.mipmap.img_sensor_up)
                    }
                    3 -> {
                        tempTrendIcon.visibility = View.VISIBLE
                        tempTrendIcon.setImageResource(R.mipmap.img_sensor_down)
                    }
                    else -> {
                        tempTrendIcon.visibility = View.GONE
                    }
                }

                // 32767.0 is shown as "HH" and can fire only the high-temperature warning.
                // -32768.0 is shown as "LL" and can fire only the low and freeze warnings. Any
                // other value is shown with one decimal.
                if (present.displayTemperature != 32767.0f) {
                    if (present.displayTemperature != -32768.0f) {
                        isTemperatureNormal = true

                        val temperatureValue = present.displayTemperature
                        // The reading and all three thresholds are rounded the same way before
                        // being compared. For example, a reading of 29.96 against a 30.0 threshold
                        // counts as 30.0 and fires the high warning.
                        val tempFormatted = formatTemp(temperatureValue).toFloat()
                        val celsiusConverted = formatTemp(warning.displayHighTemp).toFloat()
                        val celsiusTemp = formatTemp(warning.displayLowTemp).toFloat()
                        val fahrenheitTemp = formatTemp(warning.displayFreezeTemp).toFloat()
                        // The split relies on formatTemp leaving exactly one decimal. For example,
                        // 23.5 puts "23" in the big view and ".5" in the small one, and -3.2 gives
                        // "-3" and ".2".
                        val s = tempFormatted.toString()
                        var intPart = s.substring(0, s.length - 2)
                        bigTempView.text = intPart
                        val decimalPart = s.substring(s.length - 2, s.length)
                        smallTempView.text = decimalPart

                        // Comparisons are inclusive, so a reading equal to a threshold fires it.
                        // High and low can both fire in the same pass if their thresholds overlap.
                        if (warning.isHighTempOn && tempFormatted >= celsiusConverted) {
                            warningView.setHighTempWarningOn(true)
                            bigTempView.setTextColor(alertColor)
                            smallTempView.setTextColor(alertColor)
                            tempTrendIcon.setColorFilter(alertColor)
                            tempUnitView.setTextColor(alertColor)
                            tempIcon.setColorFilter(alertColor)
                        }

                        if (warning.isLowTempOn && tempFormatted <= celsiusTemp) {
                            warningView.setLowTempWarningOn(true)
                            bigTempView.setTextColor(alertColor)
                            smallTempView.setTextColor(alertColor)
                            tempTrendIcon.setColorFilter(alertColor)
                            tempUnitView.setTextColor(alertColor)
                            tempIcon.setColorFilter(alertColor)
                        }

                        // The freeze warning lights only when subDevice's modelCode matches
                        // FREEZE_SENSOR, FREEZE_SENSOR_V2 or FREEZE_SENSOR_V3; for other models
                        // the freeze condition changes nothing.
                        if (warning.isFreezeOn && tempFormatted <= fahrenheitTemp) {
                            val networkModule = subDevice
                            val thermostatSensor1 = subDevice
                            val thermostatSensor2 = subDevice
                            val isDeviceMatching =
                                (networkModule!=null && networkModule.modelCode == ProductModel.FREEZE_SENSOR.modelCode)
                                || (thermostatSensor1!=null && thermostatSensor1.modelCode == ProductModel.FREEZE_SENSOR_V2.modelCode)
                                || (thermostatSensor2!=null && thermostatSensor2.modelCode == ProductModel.FREEZE_SENSOR_V3.modelCode)

                            if (isDeviceMatching) {
                                warningView.setFreezeWarningOn(true)
                                bigTempView.setTextColor(alertColor)
                                smallTempView.setTextColor(alertColor)
                                tempTrendIcon.setColorFilter(alertColor)
                                tempUnitView.setTextColor(alertColor)
                                tempIcon.setColorFilter(alertColor)
                            }
                        }
                    } else {
                        bigTempView.text = "LL"
                        smallTempView.text = ""

                        if (warning.isLowTempOn) {
                            warningView.setLowTempWarningOn(true)
                            bigTempView.setTextColor(alertColor)
                            smallTempView.setTextColor(alertColor)
                            tempTrendIcon.setColorFilter(alertColor)
                            tempUnitView.setTextColor(alertColor)
                            tempIcon.setColorFilter(alertColor)
                        }

                        if (warning.isFreezeOn) {
                            val device1 = subDevice
                            val device2 = subDevice
                            val device3 = subDevice
                            val isMatchingModel =
                                ((device1!=null && device1.modelCode == ProductModel.FREEZE_SENSOR.modelCode)
                                || (device2!=null && device2.modelCode == ProductModel.FREEZE_SENSOR_V2.modelCode)
                                || (device3!=null && device3.modelCode == ProductModel.FREEZE_SENSOR_V3.modelCode))

                            if (isMatchingModel) {
                                warningView.setFreezeWarningOn(true)
                                bigTempView.setTextColor(alertColor)
                                smallTempView.setTextColor(alertColor)
                                tempTrendIcon.setColorFilter(alertColor)
                                tempUnitView.setTextColor(alertColor)
                                tempIcon.setColorFilter(alertColor)
                            }
                        }
                    }
                } else {
                    bigTempView.text = "HH"
                    smallTempView.text = ""

                    if (warning.isHighTempOn) {
                        warningView.setHighTempWarningOn(true)
                        bigTempView.setTextColor(alertColor)
                        smallTempView.setTextColor(alertColor)
                        tempTrendIcon.setColorFilter(alertColor)
                        tempUnitView.setTextColor(alertColor)
                        tempIcon.setColorFilter(alertColor)
                    }
                }
            } else {
                bigTempView.text = "--"
                smallTempView.text = ""

                warningView.setHighTempWarningOn(false)
                warningView.setLowTempWarningOn(false)
                warningView.setFreezeWarningOn(false)
            }

            // Starts as a placeholder. The branch below either keeps a placeholder or chooses
            // between the current reading and the stored maximum.
            var maxTempText = "--${unitString}"
            if (mainPanel != null && (mainPanel!!.isTakeOn) && present.isTakeOn &&
                present.maxTemperature != 5000.0f) {
                // Checked in order. A date change with a normal reading shows the current reading;
                // next come the HH and LL sentinels; otherwise the larger of the current reading
                // and maxTemperature is shown. For example, a current 26.1 against a stored max of
                // 25.4 shows 26.1.
                maxTempText = when {
                    isDateChanged && isTemperatureNormal -> {
                        DecimalFormatter.appendScaled(BigDecimal(present.displayTemperature.toString()), 1, 4, StringBuilder(), unitString)
                    }
                    present.maxTemperature == 32767.0f -> {
                        "HH"
                    }
                    present.maxTemperature == -32768.0f -> {
                        "LL"
                    }
                    else -> {
                        if (isTemperatureNormal
                            && present.displayTemperature > present.maxTemperature
                        ) {
                            DecimalFormatter.appendScaled(BigDecimal(present.displayTemperature.toString()), 1, 4, StringBuilder(), unitString)
                        } else {
                            DecimalFormatter.appendScaled(BigDecimal(present.maxTemperature.toString()), 1, 4, StringBuilder(), unitString)
                        }
                    }
                }
            } else {
                // Reached when the panels are offline or maxTemperature is 5000.0.
                // isTemperatureNormal needs both panels online, so a reading appears here only
                // when the panels are online and just the stored maximum is missing; otherwise the
                // text is "--" with the unit.
                maxTempText = when {
                    isDateChanged && isTemperatureNormal-> {
                        DecimalFormatter.appendScaled(BigDecimal(present.displayTemperature.toString()), 1, 4, StringBuilder(), unitString)
                    }
                    isTemperatureNormal -> {
                        DecimalFormatter.appendScaled(BigDecimal(present.displayTemperature.toString()), 1, 4, StringBuilder(), unitString)
                    }
                    else -> {
                        "--${unitString}"
                    }
                }
            }
            // The spans from buildSpannable mark the unit and any HH/LL text apart from the
            // digits.
            highTempView.setText(buildSpannable(maxTempText), TextView.BufferType.SPANNABLE)

            // Mirrors the maximum logic with minTemperature, taking the smaller of the current and
            // stored values. For example, a current 4.0 against a stored min of 5.2 shows 4.0.
            val minTempText = if (mainPanel != null && mainPanel!!.isTakeOn && present.isTakeOn &&
                present.minTemperature != 5000.0f) {
                when {
                    isDateChanged && isTemperatureNormal -> {
                        DecimalFormatter.appendScaled(BigDecimal(present.displayTemperature.toString()), 1, 4, StringBuilder(), unitString)
                    }
                    present.minTemperature == 32767.0f -> {
                        "HH"
                    }
                    present.minTemperature == -32768.0f -> {
                        "LL"
                    }
                    else -> {
                        if (isTemperatureNormal
                            && present.displayTemperature < present.minTemperature) {
                            DecimalFormatter.appendScaled(BigDecimal(present.displayTemperature.toString()), 1, 4, StringBuilder(), unitString)
                        } else {
                            DecimalFormatter.appendScaled(BigDecimal(present.minTemperature.toString()), 1, 4, StringBuilder(), unitString)
                        }
                    }
                }
            } else {
                when {
                    isDateChanged && isTemperatureNormal -> {
                        DecimalFormatter.appendScaled(BigDecimal(present.displayTemperature.toString()), 1, 4, StringBuilder(), unitString)
                    }
                    isTemperatureNormal -> {
                        DecimalFormatter.appendScaled(BigDecimal(present.displayTemperature.toString()), 1, 4, StringBuilder(), unitString)
                    }
                    else -> {
                        "--${unitString}"
                    }
                }
            }
            lowTempView.setText(buildSpannable(minTempText), TextView.BufferType.SPANNABLE)
            var hasHumidityData = false
            // -1 counts as no humidity reading: the view shows "--" and both humidity warnings are
            // turned off. Otherwise the integer is shown, with the same trend codes as
            // temperature.
            if (mainPanel != null && mainPanel!!.isTakeOn && present.isTakeOn && present.humidity != -1) {
                bigHumidityView.text = present.humidity.toString()
                when (present.humidityTrend)
                {
                    2 -> {
                        humidityTrendIcon.visibility = View.VISIBLE
                        humidityTrendIcon.setImageResource(R.mipmap.img_sensor_up)
                    }
                    3 -> {
                        humidityTrendIcon.visibility = View.VISIBLE
                        humidityTrendIcon.setImageResource(R.mipmap.img_sensor_down)
                    }
                    else -> {
                        humidityTrendIcon.visibility = View.GONE
                    }
                }

                // Bounds are inclusive, as for temperature, and both humidity warnings can fire
                // together. Each threshold is converted with toInt before the comparison.
                if (warning.isHighHumidityOn && present.humidity >= warning.highHumidity.toInt()) {
                    warningView.setHighHumidityWarningOn(true)
                    bigHumidityView.setTextColor(alertColor)
                    humidityUnitView.setTextColor(alertColor)
                    humidityTrendIcon.setColorFilter(alertColor)
                    humidityIcon.setColorFilter(alertColor)
                }

                if (warning.isLowHumidityOn && present.humidity <= warning.lowHumidity.toInt()) {
                    warningView.setLowHumidityWarningOn(true)
                    bigHumidityView.setTextColor(alertColor)
                    humidityUnitView.setTextColor(alertColor)
                    humidityTrendIcon.setColorFilter(alertColor)
                    humidityIcon.setColorFilter(alertColor)
                }

                hasHumidityData = true
            } else {
                bigHumidityView.text = "--"

                warningView.setHighHumidityWarningOn(false)
                warningView.setLowHumidityWarningOn(false)
            }

            // Follows the temperature scheme, with -1 as the missing value. A date change uses
            // MiscUtils.buildHumidityString. Otherwise a current humidity of 62 above a stored max
            // of 58 also uses the built string, while 55 gives "58%". With no stored max, the
            // built string is used if there is a reading, else "--%".
            val maxHumidityString =
                if (mainPanel != null && mainPanel!!.isTakeOn && present.isTakeOn &&
                    present.maxHumidity != -1
                ) {
                    if (isDateChanged && hasHumidityData) {
                        MiscUtils.buildHumidityString(present, StringBuilder(), '%')
                    } else {
                        if (hasHumidityData && present.humidity > present.maxHumidity) {
                            MiscUtils.buildHumidityString(present, StringBuilder(), '%')
                        } else {
                            "${present.maxHumidity}%"
                        }
                    }
                } else {
                    if (isDateChanged && hasHumidityData) {
                        MiscUtils.buildHumidityString(present, StringBuilder(), '%')
                    } else {
                        if (hasHumidityData) {
                            MiscUtils.buildHumidityString(present, StringBuilder(), '%')
                        } else {
                            "--%"
                        }
                    }
                }
            highHumidityView.setText(buildSpannable(maxHumidityString), TextView.BufferType.SPANNABLE)


            // Mirror of the maximum, using minHumidity. For example, a humidity of 30 with a
            // stored min of 35 uses the built string, while 40 gives "35%".
            val minHumidityString =
                if (mainPanel != null && mainPanel!!.isTakeOn && present.isTakeOn &&
                    present.minHumidity != -1
                ) {
                    if (isDateChanged && hasHumidityData) {
                        MiscUtils.buildHumidityString(present, StringBuilder(), '%')
                    } else {
                        if (hasHumidityData && present.humidity < present.minHumidity) {
                            MiscUtils.buildHumidityString(present, StringBuilder(), '%')
                        } else {
                            "${present.minHumidity}%"
                        }
                    }
                } else {
                    if (isDateChanged && hasHumidityData) {
                        MiscUtils.buildHumidityString(present, StringBuilder(), '%')
                    } else {
                        if (hasHumidityData) {
                            MiscUtils.buildHumidityString(present, StringBuilder(), '%')
                        } else {
                            "--%"
                        }
                    }
                }
            lowHumidityView.setText(buildSpannable(minHumidityString), TextView.BufferType.SPANNABLE)
        } else {
            // Without a sub panel the title is left unchanged, and every value, including both
            // extremes, shows a placeholder with its unit.
            warningView.resetWarnings()
            tempUnitView.text = unitString
            bigTempView.text = "--"
            smallTempView.text = ""
            bigHumidityView.text = "--"
            highTempView.setText(buildSpannable("--${unitString}"), TextView.BufferType.SPANNABLE)
            lowTempView.setText(buildSpannable("--${unitString}"), TextView.BufferType.SPANNABLE)
            highHumidityView.setText(buildSpannable("--%"), TextView.BufferType.SPANNABLE)
            lowHumidityView.setText(buildSpannable("--%"), TextView.BufferType.SPANNABLE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val deviceId = requireArguments().getString("id")
        if (!deviceId.isNullOrEmpty()) {
            // The id argument has the form "MID_addr", so "abc_3" gives deviceMid "abc" and
            // deviceAddr 3. An id without '_' keeps the default address, and a non-numeric second
            // part throws here. A missing or empty id keeps the defaults.
            deviceMid = deviceId.split("_")[0]
            deviceId.split("_").getOrNull(1)?.let { deviceAddr = it.toInt() }
        }

        // Both reads happen before initView, which uses isNewDevice and mainDevice. loadDevices
        // can already finish the activity here if the device is gone, and the refresh thread
        // starts polling before any view exists.
        isNewDevice = requireArguments().getBoolean("new_device")
        loadDevices()
        refreshThread.start()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The overridden interrupt also sets stopped, so the loop ends at its next check even when
        // the thread is not sleeping at that moment.
        refreshThread.interrupt()
        // warningView is lateinit and is bound only in initView. This check avoids an exception
        // when the fragment is destroyed before its view was ever created.
        if (::warningView.isInitialized) {
            warningView.stopMarquee()
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-registers as the presenter's view and resets the history label text before each full
        // redraw.
        requirePresenter().view = this@HCS666FRF_XFragment
        historyView.text = TextManager.lookup.getText(StringKey.SENSOR_HISTORY_RECORD)

        refreshDisplay()
    }

    /**
     * Only recomputes isDateChanged every five seconds and never touches views. The screen picks
     * up the flag on the next refreshDisplay, from onResume or an event.
     */
    inner class RefreshThread : Thread() {
        var stopped: Boolean = false

        /**
         * Setting stopped alongside the thread's interrupt flag lets run exit at the next loop
         * check. An InterruptedException from sleep is also turned into stopped.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            while (!stopped) {
                try {
                    // The dates are compared only while both panels are online; while they are
                    // offline, isDateChanged keeps its last value.
                    if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
                        val now = System.currentTimeMillis()
                        // A missing home time zone gives an empty ID, which TimeZone.getTimeZone
                        // does not recognise and resolves to GMT. Both dates are then read in that
                        // zone.
                        val tempZone = Business.mHome?.timeZone ?: ""
                        val cal = Calendar.getInstance(TimeZone.getTimeZone(tempZone)).apply {
                            timeInMillis = now
                        }
                        val year1 = cal.get(Calendar.YEAR)
                        val month1 = cal.get(Calendar.MONTH) + 1
                        val day1 = cal.get(Calendar.DAY_OF_MONTH)
                        // The same Calendar is reused for the panel's statusTime, and a null
                        // statusTime becomes 0, the epoch. For example, a status at 23:50 the
                        // previous day compared with now at 00:10 gives different days and sets
                        // the flag, even though only twenty minutes have passed.
                        cal.timeInMillis = subPanel?.statusTime ?: 0L
                        val year2 = cal.get(Calendar.YEAR)
                        val month2 = cal.get(Calendar.MONTH) + 1
                        val day2 = cal.get(Calendar.DAY_OF_MONTH)
                        isDateChanged = (year1 != year2 || month1 != month2 || day1 != day2)
                    }
                    sleep(5000)
                } catch (e: InterruptedException) {
                    stopped = true
                }

            }
        }
    }
}
