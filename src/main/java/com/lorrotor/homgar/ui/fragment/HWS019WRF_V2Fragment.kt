/*
 * Shows the live readings of one weather-station sub device (address subAddress under the main
 * device whose id is deviceMid): temperature split into whole and decimal parts, humidity, air
 * pressure, daily high and low values, trend arrows, warnings and a comfort index. onCreate reads
 * the MID argument and loads the device and panel objects from Business. findViews binds the
 * views, may show a location toast and starts StatusPollThread; onResume and EventBus messages
 * then call refreshUi. refreshUi reloads the devices, lets updateColors reset text colours and the
 * background, and only then paints alert colours, so that order must be kept. StatusPollThread
 * writes only dayChanged, which refreshUi reads to show the current reading in place of the stored
 * high and low values.
 */
package com.lorrotor.homgar.ui.fragment

import adapter.SubDeviceAdapter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.lorrotor.homgar.ui.widget.WeatherIndexView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import common.ToastHolder
import product.ProductCode
import constants.WarningCode
import dialog.SubDeviceDialog
import extension.クリック
import org.greenrobot.eventbus.Subscribe
import span.UnitTextSpan
import app.text.BitmapUtils
import utils.ComfortIndexUtils
import utils.LocationProvider
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone

// 操作：
// 设置按钮
// 传感器设备管理 请按钮
// 传感器历史记录 按钮
class HWS019WRF_V2Fragment : BaseFragment() {

    /**
     * All lateinit view fields are assigned in findViews, so any method that touches them
     * (onResume, refreshUi, updateColors) must run after it. onDestroy guards the two views it
     * releases for the case where findViews never ran.
     */
    lateinit var contentLayout: LinearLayout
    lateinit var backButton: ImageButton
    lateinit var titleText: TextView
    lateinit var settingsButton: ImageButton
    lateinit var nameText: TextView

    lateinit var weatherIndexView: WeatherIndexView

    // 大的温度显示
    lateinit var bigTempText: TextView

    // 大的温度单位
    lateinit var tempUnitText: TextView

    // 小数显示
    lateinit var smallTempText: TextView

    // 大的湿度显示
    lateinit var bigHumidityText: TextView

    // 湿度单位
    lateinit var humidityUnitText: TextView

    // 单位
    lateinit var airPressureUnitText: TextView

    // 气压
    lateinit var airPressureText: TextView

    // 气压图标
    lateinit var airPressureIcon: ImageView

    lateinit var devicesText: TextView
    lateinit var historyText: TextView

    lateinit var tempTrendIcon: ImageView
    lateinit var humidityTrendIcon: ImageView

    lateinit var highTempText: TextView
    lateinit var highTempTitleText: TextView
    lateinit var lowTempText: TextView
    lateinit var lowTempTitleText: TextView
    lateinit var highHumidityText: TextView
    lateinit var highHumidityTitleText: TextView
    lateinit var lowHumidityText: TextView
    lateinit var lowHumidityTitleText: TextView
    lateinit var warningText: WarningTextView

    /**
     * Set from the "MID" fragment argument in onCreate. It is the key for every Business lookup
     * and is passed on to the settings fragment, the sub device dialog and the chart activity.
     */
    var deviceMid = ""
    /**
     * Fixed address of the sub device shown here. It is used for the sub device and sub panel
     * lookups and is sent as "addr" to the chart activity.
     */
    var subAddress = 1

    /**
     * Refreshed by loadDevices on every refreshUi call. Because they are read again on each
     * refresh, changes pushed into Business appear on the next refresh without rebuilding the
     * fragment.
     */
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    var mainPanel: DevicePanel? = null
    var subPanel: DevicePanel? = null

    var dialog: SubDeviceDialog? = null

    /**
     * 轮询状态的子线程
     */
    val statusThread = StatusPollThread()
    /**
     * Style-derived display settings. updateColors overwrites them only from valid parts of
     * mainDevice.style, so an invalid or missing part keeps the previous value rather than
     * resetting it.
     */
    var textColorHex: String = "FFFFFF"
    var bgImage: String = ""
    var bgAlpha: Int = 100
    /**
     * Text colour used whenever the main panel is not taken on, whatever the style says.
     */
    var defaultColorHex: String = "CCCCCC"

    // 警报的颜色
    var alertColor = Color.parseColor("#C1272D")

    // 日期发生变化
    var dayChanged = false


    /**
     * Passed as the last argument of Business.getSubDevicePanel in loadDevices.
     */
    companion object {
        const val ZERO_INDEX = 0
    }

    /**
     * EventBus subscriber. With the default thread mode it runs on the posting thread, and
     * refreshUi touches views, so these events need to be posted from the main thread. Only
     * messages whose target is "multi" and whose action is one of the three listed cause a
     * refresh; all others are ignored.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.target == "multi") {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                refreshUi()
            }
            if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                refreshUi()
            }
        }
    }

    /**
     * Wires the back, settings, sub device manager and history controls. Every handler reads
     * deviceMid at click time, so it always uses the value loaded in onCreate.
     */
    override fun setListeners() {
        backButton.クリック {
            popBackStack()
        }

        // Opens the settings fragment for the same main device, passing only its id under "MID".
        settingsButton.クリック {
            val bundle = Bundle().also { bundle ->
                bundle.putString("MID", deviceMid)
            }
            startFragment(HWS019WRF_V2SettingsFragment()
                .apply { arguments = bundle })
        }
        // 子设备管理
        devicesText.クリック {
            // ArrayList.clone gives a shallow copy, so removing the first entry does not change
            // the main device's own list. For example [A, B, C] becomes [B, C], and an empty or
            // null list stays empty.
            val subDeviceList = (mainDevice?.subDevices?.clone() as? ArrayList<*>) ?: ArrayList<SubDevice>()
            if (subDeviceList.size >= 1) {
                // 过滤第一个设备
                subDeviceList.removeAt(0)
            }
            // A dialog that exists but is not showing is dismissed and dropped before a new one is
            // built below. The new dialog calls refreshUi whenever its focus listener fires.
            if (!(dialog?.isShowing == true)) {
                dialog?.dismiss()
                dialog = null
            }
            val builder = SubDeviceDialog.Builder(this)
            builder.dialog.mid = deviceMid
            builder.dialog.focusChangedListener = { refreshUi() }
            dialog = builder.build()
            // The adapter is cleared first and is then given the panels from Business only when
            // that list is non-empty, so an empty result leaves the dialog with no entries.
            val subDeviceList1 = Business.getSubDevicePanelsByMID(deviceMid)
            dialog?.let { subDeviceDialog ->
                val adapter: SubDeviceAdapter = subDeviceDialog.adapter
                adapter.devices.clear()
                if (subDeviceList1.isNotEmpty()) {
                    adapter.devices = subDeviceList1
                }
                adapter.onDevicesChanged()
                adapter.refresh()
            }
            dialog?.show()
        }
        // 传感器记录
        historyText.クリック {
            // The chart activity receives the device id and sub address wrapped in a Bundle stored
            // under the "data" extra, not as top-level extras.
            val bundle = Bundle().also { bundle ->
                bundle.putString("MID", deviceMid)
                bundle.putInt("addr", subAddress)
            }
            startActivity(
                Intent(
                    getHostActivity(),
                    ChartWebActivity::class.java
                ).also { intent ->
                    intent.putExtra("data", bundle)
                })
        }
    }


    /**
     * requireArguments throws when the fragment was created without arguments. A missing "MID" key
     * yields an empty id, which makes loadDevices find no main device and finish the activity.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        deviceMid = requireArguments().getString("MID", "")
        loadDevices()
    }

    /**
     * The poll thread is interrupted before the views are released. The try block covers the case
     * where findViews never ran, so the lateinit views were never assigned and reading them
     * throws.
     */
    override fun onDestroy() {
        super.onDestroy()
        statusThread.interrupt()
        dialog?.dismiss()
        dialog = null
        try {
            warningText.release()
            weatherIndexView.release()
        } catch (e: UninitializedPropertyAccessException) {
            Logger.logError(TAG, e.message.toString())
        }
    }

    override fun onPause() {
        super.onPause()
        synchronized(false) {
        }
    }

    /**
     * Texts are set again on every resume so they follow the current TextManager language, and the
     * readings are then redrawn.
     */
    override fun onResume() {
        super.onResume()
        devicesText.setText(TextManager.TextLookup.getText(StringKey.SUB_DEVICE_MANAGE))
        historyText.setText(TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD))
        refreshUi()
    }

    /**
     * Besides binding views, this reloads the devices, may show the location hint and starts the
     * poll thread. A Thread can be started only once, so this must run at most once per fragment
     * instance.
     */
    override fun findViews() {
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnBack)
        titleText = requireView().findViewById(R.id.tvTitle)
        settingsButton = requireView().findViewById(R.id.btnSettings)
        nameText = requireView().findViewById(R.id.tvName)

        weatherIndexView = requireView().findViewById(R.id.weatherIndexView)

        // 实时温度
        bigTempText = requireView().findViewById(R.id.tvBigTemp)
        // 实时温度的单位
        tempUnitText = requireView().findViewById(R.id.tvTempUnit)
        smallTempText = requireView().findViewById(R.id.tvSmallTemp)
        // 实时湿度
        bigHumidityText = requireView().findViewById(R.id.tvBigHumidity)
        humidityUnitText = requireView().findViewById(R.id.tvHumidityUnit)
        airPressureUnitText = requireView().findViewById(R.id.tvAirPressureUnit)

        // 气压
        airPressureText = requireView().findViewById(R.id.tvAirPressure)
        // 气压实时图标
        airPressureIcon = requireView().findViewById(R.id.ivAirPressure)

        // 子设备管理
        devicesText = requireView().findViewById(R.id.tvDevices)
        // 历史图表按钮
        historyText = requireView().findViewById(R.id.tvHistory)

        // 实时温度旁边的上升或者下降图标
        tempTrendIcon = requireView().findViewById(R.id.ivTempTrend)
        // 湿度旁边的图标
        humidityTrendIcon = requireView().findViewById(R.id.ivHumidityTrend)

        // 最高温度
        highTempText = requireView().findViewById(R.id.tvHighTemp)
        highTempTitleText = requireView().findViewById(R.id.tvHighTempTitle)

        // 最低温度
        lowTempText = requireView().findViewById(R.id.tvLowTemp)
        lowTempTitleText = requireView().findViewById(R.id.tvLowTempTitle)
        // 最高湿度
        highHumidityText = requireView().findViewById(R.id.tvHighHumidity)
        highHumidityTitleText = requireView().findViewById(R.id.tvHighHumidityTitle)

        // 最低湿度
        lowHumidityText = requireView().findViewById(R.id.tvLowHumidity)
        lowHumidityTitleText = requireView().findViewById(R.id.tvLowHumidityTitle)

        warningText = requireView().findViewById(R.id.warningTextView)

        // The location hint is shown when the home has no longitude or latitude, or when both are
        // zero.
        loadDevices()
        // 没有位置或位置为 0 时提示
        if (Business.mHome?.lon == null || Business.mHome?.lat == null
            || (Business.mHome?.lat == 0 && Business.mHome?.lon == 0)
        ) {
            // The hint also requires isGpsEnable to be nonzero, at least one activity counted by
            // the app and a non-empty hint text.
            if (LocationProvider.getInstance().isGpsEnable != 0) {
                val message = TextManager.TextLookup.getText(StringKey.NO_LOCATION_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && message.length > 0) {
                    // Any earlier toast kept in ToastHolder is cancelled first, so repeated visits
                    // replace the hint instead of queuing several long toasts.
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.getContext(), message, Toast.LENGTH_LONG)
                    ToastHolder.toast = toast
                    ToastHolder.toast?.setGravity(
                        Gravity.CENTER,
                        0,
                        0
                    )
                    ToastHolder.toast?.show()
                }
            }
        }


        // Begins the 5-second polling loop that keeps dayChanged current for refreshUi.
        statusThread.start()
    }

    /**
     * Fills mainDevice, subDevice, mainPanel and subPanel from Business for deviceMid and
     * subAddress. When no main device exists it logs, finishes the host activity and returns, so
     * the other three fields keep the values from the previous call.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            Logger.logError(TAG, "mainDevice == null")
            activity?.finish()
            return
        }
        // The sub device and its panel are looked up separately. Either can be null: refreshUi
        // shows placeholders when subPanel is null, and the null-safe calls on subDevice leave
        // texts empty.
        subDevice = Business.getSubDevice(deviceMid, subAddress)
        mainPanel = Business.getMainDevicePanel(Business.deviceList, deviceMid)
        subPanel = Business.getSubDevicePanel(Business.deviceList, deviceMid, subAddress, 1, ZERO_INDEX)
        var linkedModules: List<ModuleBean>? = null
        // The module list is chosen by the sub device's product code. V7 and V2 stations have
        // their own getters, and V2 joins its linked modules and controllers into one list.
        when (subDevice?.pCode) {
            ProductCode.WEATHER_STATION_V7.code -> {
                linkedModules = subDevice?.v7WeatherStationModules
            }
            ProductCode.WEATHER_STATION_V2.code -> {
                val linkedModules1 = subDevice?.getV2WeatherStationLinkedModules(false)
                val linkedControllers = subDevice?.getV2WeatherStationLinkedControllers(false)
                linkedModules = mutableListOf<ModuleBean>().apply {
                    linkedModules1?.let { addAll(it) }
                    linkedControllers?.let { addAll(it) }
                }
            }
            else -> {
                linkedModules = subDevice?.weatherStationModules
            }
        }
    }

    /**
     * Returns the input text with UnitTextSpan applied to every run of characters that are not
     * digits, '.' or '-'. It works on a copy in which each such character is replaced by '@',
     * which keeps indices aligned with the original text.
     */
    fun applyDigitSpans(strIn: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        val chars = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        var str = strIn
        builder.append(str)
        // Each entry in chars is one character, so each is replaced by exactly one '@' and the
        // copy keeps the original length. Example: "23.5°C" becomes "@@@@°C".
        for (i in chars.indices) {
            var strTemp = ""
            for (j in 0 until chars[i].length) strTemp += '@'
            str = str.replace(chars[i], strTemp)
        }
        // Scans the masked copy. Each maximal run of characters other than '@' gets one span. In
        // "@@@@°C" the only run is indices 4 to 6, so only "°C" is styled, and "--%" styles only
        // "%".
        var index = 0
        while (index < str.length) {
            // 字体风格
            if (str[index] != '@') {
                var indexTemp: Int = index + 1
                while (indexTemp < str.length) {
                    if (str[indexTemp] == '@') {
                        break
                    }
                    indexTemp++
                }
                // The end index is exclusive and equals the first '@' after the run, or the string
                // length when the run reaches the end.
                builder.setSpan(UnitTextSpan(), index, indexTemp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                index = indexTemp
            } else {
                ++index
            }
        }
        return builder
    }

    /**
     * Applies mainDevice.style and the taken-on state of the main panel. It resets all reading
     * text colours and icon filters to the base colour, which clears alert colours from an earlier
     * refresh before refreshUi sets them again.
     */
    fun updateColors() {
        val style = mainDevice?.style ?: ""
        if (style.isNotEmpty()) {
            // The style is split on commas: part 0 is a hex colour without '#', part 1 an alpha in
            // hex, part 2 an image path. For example "FF0000,80,a.png" gives text colour FF0000,
            // bgAlpha 128 and bgImage "a.png".
            val split = style.split(",")
            try {
                // textColorHex is assigned only after Color.parseColor accepts the value, so the
                // parse of the chosen colour further down cannot fail on a bad style.
                Color.parseColor("#" + split[0])
                textColorHex = split[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (split.size > 1) {
                    // Part 1 is read as base 16, so "FF" gives 255 and "64" gives 100. An invalid
                    // value is logged and the previous bgAlpha is kept.
                    bgAlpha = split[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (split.size > 2) bgImage = split[2]
        }
        // The style colour is used only when the main panel is taken on; otherwise the text is
        // drawn in defaultColorHex.
        val colorHex = if (mainPanel?.isTakeOn == true) {
            textColorHex
        } else {
            defaultColorHex
        }
        val color = Color.parseColor("#$colorHex")
        bigTempText.setTextColor(color)
        smallTempText.setTextColor(color)
        tempUnitText.setTextColor(color)
        bigHumidityText.setTextColor(color)
        humidityUnitText.setTextColor(color)

        airPressureText.setTextColor(color)
        airPressureUnitText.setTextColor(color)

        highTempText.setTextColor(color)
        highTempTitleText.setTextColor(color)
        lowTempText.setTextColor(color)
        lowTempTitleText.setTextColor(color)
        highHumidityText.setTextColor(color)
        highHumidityTitleText.setTextColor(color)
        lowHumidityText.setTextColor(color)
        lowHumidityTitleText.setTextColor(color)

        // SRC_IN tints the opaque pixels of each icon with the base colour, so the icons match the
        // text colour.
        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

        airPressureIcon.colorFilter = filter

        tempTrendIcon.colorFilter = filter
        humidityTrendIcon.colorFilter = filter

        // The style background is used only when the main panel is taken on. Without an image path
        // it falls back to the device drawable; otherwise the offline image is shown.
        if (mainPanel?.isTakeOn == true && mainPanel?.isTakeOn == true) {
            if (bgImage.isNotEmpty()) {
                // Glide.with(this) binds the request to this fragment's lifecycle. The image is
                // loaded from Business.IMAGE_URL followed by the style path.
                val builder: RequestBuilder<Bitmap> = Glide.with(this).asBitmap()
                builder.load("${Business.IMAGE_URL}$bgImage")
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // The loaded bitmap is given bgAlpha and is then overlaid with the
                            // mask resource. Only the overlay result is kept as the background.
                            val b = BitmapUtils.setBitmapAlpha(resource, bgAlpha)
                            val mask: Bitmap = BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.img_bg_mask
                            )
                            val result = BitmapUtils.overlayBitmap(b, mask)
                            contentLayout.background = BitmapDrawable(resources, result)
                            // The mask and the alpha bitmap are recycled right after overlaying,
                            // so the background depends on overlayBitmap returning a bitmap that
                            // does not share their pixels.
                            mask.recycle()
                            b.recycle()
                        }

                        // Nothing is reset when Glide clears the target, so the last background
                        // stays on the layout.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            } else {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
            }
        } else {
            contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }
    }

    /**
     * Redraws the whole screen from Business data. Devices are reloaded first and colours reset
     * second, because the branches below only ever set alert colours and never restore the base
     * colour themselves.
     */
    fun refreshUi() {
        loadDevices()
        // 更新背景
        updateColors()
        // The pressure row is hidden only when the sub device explicitly reports false. A null sub
        // device leaves it visible.
        val missingAirPressure = subDevice?.sensorAirPressureFunc == false
        if (missingAirPressure) {
            airPressureIcon.visibility = View.GONE
            airPressureText.visibility = View.GONE
            airPressureUnitText.visibility = View.GONE
        } else {
            airPressureIcon.visibility = View.VISIBLE
            airPressureText.visibility = View.VISIBLE
            airPressureUnitText.visibility = View.VISIBLE
        }

        // Title fallback: the device name, or if that is empty the customer model, or if that is
        // empty the model. A null name leaves the title null.
        titleText.text = mainDevice?.name?.ifEmpty {
            mainDevice?.customerModel?.ifEmpty { mainDevice?.model ?: "" }
        }
        nameText.text = subDevice?.getDisplayName()

        // Unit 0 selects the Celsius text and any other value, including a null home, selects
        // Fahrenheit. This text is appended to every high and low temperature string.
        val tempUnitStr = if (Business.mHome?.temperatureUnit == 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        var isTemLevelWarning = false
        var isHumLevelWarning = false
        // The following block runs only when a sub panel was found. The run block at the end fills
        // every field with placeholders instead.
        subPanel?.let { panel ->

            val subDeviceWarning =
                subDevice?.weatherSensorWarningParam ?: ""
            val warningBean = WarningBean.getWarningBeanByParam(subDeviceWarning)
            //报警设置
            warningText.clearWarnings()
            warningText.setDEVICE_TEXT_HIGH_TEMP(subDevice?.getWarningTextByCode(WarningCode.highTemp().code)?: "")
            warningText.setDEVICE_TEXT_LOW_TEMP(subDevice?.getWarningTextByCode(WarningCode.lowTemp().code)?: "")
            warningText.setDEVICE_TEXT_FREEZE_TEMP(subDevice?.getWarningTextByCode(WarningCode.freezeTemp().code)?: "")
            warningText.setDEVICE_TEXT_HIGH_HUMIDITY(subDevice?.getWarningTextByCode(WarningCode.highHumidity().code)?: "")
            warningText.setDEVICE_TEXT_LOW_HUMIDITY(subDevice?.getWarningTextByCode(WarningCode.lowHumidity().code)?: "")

            tempUnitText.text = tempUnitStr

            // 温度
            tempTrendIcon.visibility = View.GONE
            // Readings are shown only when both the main and the sub panel are taken on; otherwise
            // temperature shows "--" with all temperature warnings off.
            if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
                // A displayTemperature of 5000.0f shows "--". 32767.0f shows "HH" and -32768.0f
                // shows "LL", and both can raise warnings without any threshold compare.
                if (panel.displayTemperature != 5000.0f) {
                    // Trend 2 shows the up arrow and 3 the down arrow. Any other value hides the
                    // icon.
                    when (subPanel?.temperatureTrend) {
                        2 -> {
                            tempTrendIcon.visibility = View.VISIBLE
                            tempTrendIcon.setImageResource(R.mipmap.img_weather_up)
                        }
                        3 -> {
                            tempTrendIcon.visibility = View.VISIBLE
                            tempTrendIcon.setImageResource(R.mipmap.img_weather_down)
                        }
                        else -> {
                            tempTrendIcon.visibility = View.GONE
                        }
                    }
                    if (panel.displayTemperature == 32767.0f) {
                        bigTempText.text = "HH"
                        smallTempText.text = ""
                        if (warningBean.isHighTempOn) {
                            warningText.setHighTempWarningOn(true)

                            bigTempText.setTextColor(alertColor)
                            smallTempText.setTextColor(alertColor)
                            tempTrendIcon.setColorFilter(alertColor)
                            tempUnitText.setTextColor(alertColor)
                        }
                    } else if (panel.displayTemperature == -32768.0f) {
                        bigTempText.text = "LL"
                        smallTempText.text = ""
                        if (warningBean.isLowTempOn) {
                            warningText.setLowTempWarningOn(true)
                            bigTempText.setTextColor(alertColor)
                            smallTempText.setTextColor(alertColor)
                            tempTrendIcon.setColorFilter(alertColor)
                            tempUnitText.setTextColor(alertColor)
                        }
                        if (warningBean.isFreezeOn) {
                            warningText.setFreezeWarningOn(true)
                            bigTempText.setTextColor(alertColor)
                            smallTempText.setTextColor(alertColor)
                            tempTrendIcon.setColorFilter(alertColor)
                            tempUnitText.setTextColor(alertColor)
                        }
                    } else {
                        // Marks that a numeric temperature is on screen. The high and low strings
                        // below may then fall back to the current reading.
                        isTemLevelWarning = true
                        // The temperature is rounded half up (rounding mode 4) to one decimal and
                        // split before the last two characters. 23.45f is 23.4500007… as a double,
                        // so it gives "23.5", shown as "23" and ".5". -3.2 gives "-3" and ".2".
                        val strTemp =
                            BigDecimal(panel.displayTemperature.toDouble()).setScale(1, 4)
                                .toString()
                        val bigTempStr = strTemp.substring(0, strTemp.length - 2)
                        bigTempText.text = bigTempStr
                        val smallTempStr = strTemp.substring(strTemp.length - 2, strTemp.length)
                        smallTempText.text = smallTempStr

                        // The three threshold checks are independent, so a reading at or below
                        // both the low and the freeze limit switches on both warnings.
                        if (warningBean.isHighTempOn
                            && (panel.displayTemperature >= warningBean.displayHighTemp)
                        ) {
                            warningText.setHighTempWarningOn(true)
                            bigTempText.setTextColor(alertColor)
                            smallTempText.setTextColor(alertColor)
                            tempTrendIcon.setColorFilter(alertColor)
                            tempUnitText.setTextColor(alertColor)
                        } 
                        if (warningBean.isLowTempOn
                            && (panel.displayTemperature <= warningBean.displayLowTemp)
                        ) {
                            warningText.setLowTempWarningOn(true)
                            bigTempText.setTextColor(alertColor)
                            smallTempText.setTextColor(alertColor)
                            tempTrendIcon.setColorFilter(alertColor)
                            tempUnitText.setTextColor(alertColor)
                        }
                        if (warningBean.isFreezeOn
                            && (panel.displayTemperature <= warningBean.displayFreezeTemp)
                        ) {
                            warningText.setFreezeWarningOn(true)
                            bigTempText.setTextColor(alertColor)
                            smallTempText.setTextColor(alertColor)
                            tempTrendIcon.setColorFilter(alertColor)
                            tempUnitText.setTextColor(alertColor)
                        }
                    }
                } else {
                    // A reading of 5000.0f shows dashes and switches the three temperature
                    // warnings off.
                    bigTempText.text = "--"
                    smallTempText.text = ""
                    warningText.setHighTempWarningOn(false)
                    warningText.setLowTempWarningOn(false)
                    warningText.setFreezeWarningOn(false)
                }
            } else {
                bigTempText.text = "--"
                smallTempText.text = ""
                warningText.setHighTempWarningOn(false)
                warningText.setLowTempWarningOn(false)
                warningText.setFreezeWarningOn(false)
            }

            // High temperature text. With both panels on and a usable maximum: if the day changed
            // and a reading is shown, the current reading is used; HH and LL pass through;
            // otherwise the larger of current and stored max is used. For example a current 25.3
            // against a max of 24.0 gives "25.3" plus the unit.
            val highTemperature =
                if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true && panel.maxTemperature != 5000.0f) {
                    if (dayChanged && isTemLevelWarning) "${
                        BigDecimal(panel.displayTemperature.toDouble()).setScale(
                            1,
                            4
                        ).toString()
                    }$tempUnitStr"
                    else if (panel.maxTemperature == 32767.0f) {
                        "HH"
                    } else if (panel.maxTemperature == -32768.0f) "LL" else {
                        // The current reading replaces the stored maximum when it is higher, so
                        // the shown high is never below the shown current value.
                        if (isTemLevelWarning && panel.displayTemperature > panel.maxTemperature) {
                            "${
                                BigDecimal(panel.displayTemperature.toDouble()).setScale(
                                    1,
                                    4
                                ).toString()
                            }$tempUnitStr"
                        } else {
                            "${
                                BigDecimal(panel.maxTemperature.toDouble()).setScale(
                                    1,
                                    4
                                ).toString()
                            }$tempUnitStr"
                        }
                    }
                } else if (dayChanged && isTemLevelWarning) "${
                    BigDecimal(panel.displayTemperature.toDouble()).setScale(
                        1,
                        4
                    ).toString()
                }$tempUnitStr"
                else if (isTemLevelWarning) "${
                    BigDecimal(panel.displayTemperature.toDouble()).setScale(
                        1,
                        4
                    ).toString()
                }$tempUnitStr"
                else "--$tempUnitStr"
            // Strings carrying the unit text get spans on their unit part. "HH" and "LL" contain
            // no unit and are set as plain text.
            if (highTemperature.contains(tempUnitStr)) {
                highTempText.setText(
                    applyDigitSpans(highTemperature),
                    TextView.BufferType.SPANNABLE
                )
            } else {
                highTempText.text = highTemperature
            }

            // Same rules as the high temperature, mirrored: the current reading replaces the
            // stored minimum when it is lower, or when the day changed.
            val lowTemperature =
                if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true && panel.minTemperature != 5000.0f) {
                    if (dayChanged && isTemLevelWarning) "${
                        BigDecimal(panel.displayTemperature.toDouble()).setScale(
                            1,
                            4
                        ).toString()
                    }$tempUnitStr"
                    else if (panel.minTemperature == 32767.0f) {
                        "HH"
                    } else if (panel.minTemperature == -32768.0f) "LL" else {
                        // For example a current -1.5 against a minimum of 0.0 shows "-1.5" plus
                        // the unit.
                        if (isTemLevelWarning && panel.displayTemperature < panel.minTemperature) {
                            "${
                                BigDecimal(panel.displayTemperature.toDouble()).setScale(
                                    1,
                                    4
                                ).toString()
                            }$tempUnitStr"
                        } else {
                            "${
                                BigDecimal(panel.minTemperature.toDouble()).setScale(
                                    1,
                                    4
                                ).toString()
                            }$tempUnitStr"
                        }
                    }
                } else if (dayChanged && isTemLevelWarning) "${
                    BigDecimal(panel.displayTemperature.toDouble()).setScale(
                        1,
                        4
                    ).toString()
                }$tempUnitStr"
                else if (isTemLevelWarning) "${
                    BigDecimal(panel.displayTemperature.toDouble()).setScale(
                        1,
                        4
                    ).toString()
                }$tempUnitStr"
                else "--$tempUnitStr"
            if (lowTemperature.contains(tempUnitStr)) {
                lowTempText.setText(applyDigitSpans(lowTemperature), TextView.BufferType.SPANNABLE)
            } else {
                lowTempText.text = lowTemperature
            }

            // 4、湿度
            humidityTrendIcon.visibility = View.GONE
            // A humidity of -1 shows "--" and switches off both humidity warnings. The same
            // happens when either panel is not taken on.
            if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
                // Humidity is shown as a whole number with no rounding. The thresholds from
                // WarningBean are truncated with toInt before the comparison.
                if (panel.humidity != -1) {
                    bigHumidityText.text = panel.humidity.toString()
                    when (subPanel?.humidityTrend) {
                        2 -> {
                            humidityTrendIcon.visibility = View.VISIBLE
                            humidityTrendIcon.setImageResource(R.mipmap.img_weather_up)
                        }
                        3 -> {
                            humidityTrendIcon.visibility = View.VISIBLE
                            humidityTrendIcon.setImageResource(R.mipmap.img_weather_down)
                        }
                        else -> {
                            humidityTrendIcon.visibility = View.GONE
                        }
                    }
                    // The high and low humidity checks are independent. Either one, or both, can
                    // colour the humidity text and its trend icon with the alert colour.
                    if (warningBean.isHighHumidityOn &&
                        panel.humidity >= warningBean.highHumidity.toInt()
                    ) {
                        warningText.setHighHumidityWarningOn(true)
                        bigHumidityText.setTextColor(alertColor)
                        humidityUnitText.setTextColor(alertColor)
                        humidityTrendIcon.setColorFilter(alertColor)
                    } 
                    if (warningBean.isLowHumidityOn &&
                        panel.humidity <= warningBean.lowHumidity.toInt()
                    ) {
                        warningText.setLowHumidityWarningOn(true)
                        bigHumidityText.setTextColor(alertColor)
                        humidityUnitText.setTextColor(alertColor)
                        humidityTrendIcon.setColorFilter(alertColor)
                    }
                    // Set only after a real humidity is shown, so the high and low humidity
                    // strings below may use the current value.
                    isHumLevelWarning = true
                } else {
                    bigHumidityText.text = "--"
                    warningText.setHighHumidityWarningOn(false)
                    warningText.setLowHumidityWarningOn(false)
                }
            } else {
                bigHumidityText.text = "--"
                warningText.setHighHumidityWarningOn(false)
                warningText.setLowHumidityWarningOn(false)
            }

            // 5、最大湿度
            val highHumidity =
                if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true && panel.maxHumidity != -1) {
                    // Same choice as for temperature: on a day change the current humidity is
                    // used, and otherwise the larger of current and stored max. With humidity 70
                    // and max 65 the text is "70%".
                    if (dayChanged && isHumLevelWarning) "${panel.humidity}%"
                    else if (isHumLevelWarning && panel.humidity > panel.maxHumidity)
                        "${panel.humidity}%"
                    else "${panel.maxHumidity}%"
                } else if (dayChanged && isHumLevelWarning) "${panel.humidity}%"
                else if (isHumLevelWarning) "${panel.humidity}%"
                else "--%"
            // Every branch above ends in "%", so this test always passes and the text gets a span
            // on "%".
            if (highHumidity.contains("%")) {
                highHumidityText.setText(applyDigitSpans(highHumidity), TextView.BufferType.SPANNABLE)
            } else {
                highHumidityText.text = highHumidity
            }

            // 6、最小湿度
            val lowHumidity =
                if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true && panel.minHumidity != -1) {
                    if (dayChanged && isHumLevelWarning) "${panel.humidity}%"
                    else if (isHumLevelWarning && panel.humidity < panel.minHumidity)
                        "${panel.humidity}%"
                    else "${panel.minHumidity}%"
                } else if (dayChanged && isHumLevelWarning) "${panel.humidity}%"
                else if (isHumLevelWarning) "${panel.humidity}%"
                else "--%"
            if (lowHumidity.contains("%")) {
                lowHumidityText.setText(applyDigitSpans(lowHumidity), TextView.BufferType.SPANNABLE)
            } else {
                lowHumidityText.text = lowHumidity
            }

            // A pressure of 0.0f, or either panel not taken on, shows "--" with only the unit text
            // set.
            if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true && panel.displayAirPressure != 0.0f) {
                // Home unit 1 shows two decimals with the inHg text. Unit 0 shows a whole number
                // with the part of the Pa text before the first "/". Any other value shows a whole
                // number with the mmHg text.
                when (Business.mHome?.airPressureUnit) {
                    1 -> {
                        if (panel.displayAirPressure == 32767.0f) {
                            airPressureText.text = "HH"
                        } else if (panel.displayAirPressure == 32768.0f) {
                            airPressureText.text = "LL"
                        } else {
                            // Rounded half up to two decimals, so 29.92 shows "29.92".
                            airPressureText.text =
                                BigDecimal(panel.displayAirPressure.toDouble()).setScale(2, 4)
                                    .toString()
                        }

                        airPressureUnitText.text =
                            TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                    }
                    // The whole-number branch rounds half up, so 1013.6 shows "1014".
                    0 -> {
                        if (panel.displayAirPressure == 32767.0f) {
                            airPressureText.text = "HH"
                            airPressureUnitText.text =
                                TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[0]
                        } else if (panel.displayAirPressure == 32768.0f) {
                            airPressureText.text = "LL"
                            airPressureUnitText.text =
                                TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[0]
                        } else {
                            airPressureText.text =
                                BigDecimal(panel.displayAirPressure.toDouble()).setScale(0, 4)
                                    .toString()
                            airPressureUnitText.text =
                                TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[0]
                        }
                    }
                    else -> {
                        // Reached for any home unit other than 0 or 1, including a null home.
                        airPressureText.text =
                            BigDecimal(panel.displayAirPressure.toDouble()).setScale(0, 4)
                                .toString()
                        airPressureUnitText.text = ""
                        airPressureUnitText.text =
                            TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                    }
                }
            } else {
                // Only the unit text changes here. It uses the same three-way choice as above, so
                // the label stays correct while the value shows "--".
                airPressureText.text = "--"
                when (Business.mHome?.airPressureUnit) {
                    1 -> {
                        airPressureUnitText.text =
                            TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                    }
                    0 -> {
                        airPressureUnitText.text =
                            TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[0]
                    }
                    else -> {
                        airPressureUnitText.text =
                            TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                    }
                }
            }

            // 舒适度
            if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true && panel.temperatureF != 5000.0f && panel.temperatureF != 32767.0f && panel.temperatureF != -32768.0f && panel.humidity != -1) {
                // The comfort index is computed from the Fahrenheit temperature and humidity only
                // when neither holds one of the special values checked above. Otherwise the view
                // is set to 21.0.
                weatherIndexView.setComfortIndexSmooth(
                    ComfortIndexUtils.calculate(
                        panel.temperatureF,
                        panel.humidity
                    )
                )
            } else {
                weatherIndexView.setComfortIndexSmooth(21.0)
            }
        } ?: run {

            // No sub panel: warnings are cleared, every reading shows dashes, and the placeholder
            // high and low strings still get unit spans like real values.
            warningText.clearWarnings()
            tempUnitText.text = tempUnitStr

            bigTempText.text = "--"
            smallTempText.text = ""

            bigHumidityText.text = "--"

            airPressureText.text = "--"
            highTempText.setText(
                applyDigitSpans("--$tempUnitStr"),
                TextView.BufferType.SPANNABLE
            )
            lowTempText.setText(applyDigitSpans("--$tempUnitStr"), TextView.BufferType.SPANNABLE)
            highHumidityText.setText(applyDigitSpans("--%"), TextView.BufferType.SPANNABLE)
            lowHumidityText.setText(applyDigitSpans("--%"), TextView.BufferType.SPANNABLE)

            when (Business.mHome?.airPressureUnit) {
                1 -> {
                    airPressureUnitText.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                }
                0 -> {
                    airPressureUnitText.text =
                        TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[0]
                }
                else -> {
                    airPressureUnitText.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                }
            }

            weatherIndexView.setComfortIndexSmooth(21.0)
        }
    }

    /**
     * Polls every 5 seconds on its own thread. It sets dayChanged when the date of
     * subPanel.statusTime differs from today's date in the home's time zone.
     */
    inner class StatusPollThread : Thread() {
        var stopped = false
        /**
         * The flag is set as well as the interrupt so the loop ends even if the interrupt is
         * consumed before sleep is reached.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        /**
         * The loop exits only through the stopped flag. An InterruptedException from sleep sets
         * it, so the next pass breaks.
         */
        override fun run() {
            while (true) {
                if (stopped) {
                    break
                }
                try {
                    if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
                        val nowTimeMillis = System.currentTimeMillis()
                        // TimeZone.getTimeZone returns GMT for an id it does not recognise, which
                        // includes the empty fallback used when the home or its time zone is null.
                        val calendar =
                            Calendar.getInstance(TimeZone.getTimeZone(Business.mHome?.timeZone ?: ""))
                        calendar.timeInMillis = nowTimeMillis
                        val nowYear = calendar.get(Calendar.YEAR)
                        val nowMonth = calendar.get(Calendar.MONTH) + 1
                        val nowDay = calendar.get(Calendar.DATE)

                        // A null status time is read as 0 ms, so it is compared as the epoch date
                        // and counts as a changed day.
                        calendar.timeInMillis = subPanel?.statusTime ?: 0L
                        val panelYear = calendar.get(Calendar.YEAR)
                        val panelMonth = calendar.get(Calendar.MONTH) + 1
                        val panelDay = calendar.get(Calendar.DATE)
                        // Year, month and day are compared as calendar fields, not by elapsed
                        // time. A status at 23:59 and a current time of 00:01 on the next day
                        // therefore count as changed.
                        dayChanged = nowYear != panelYear || nowMonth != panelMonth || nowDay != panelDay
                    }

                    // dayChanged is only recomputed while both panels are taken on; otherwise it
                    // keeps its last value.
                    sleep(5000)
                } catch (e: InterruptedException) {
                    // An interrupt during sleep ends the loop at the next check.
                    stopped = true
                }
            }
        }
    }

    /**
     * Layout whose view ids findViews binds.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_hws019wrf_v2
    }
}
