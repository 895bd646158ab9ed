/*
 * Shows one weather-station sub-device (address 1) of the main device whose id arrives in the
 * "MID" argument, and links to its settings, sub-device list and history chart. onCreate reads the
 * id and calls loadDeviceData, which pulls the main device, the sub-device and both status panels
 * from Business into shared fields; initView binds the views and loads again. onResume and every
 * "multi" EventBus message run refreshUi, which reloads that data, resets colors and background
 * through updateTextColors, and then fills temperature, humidity, pressure, min/max, warnings and
 * the comfort index from the sub-device panel. The order matters: alert colors set in refreshUi
 * stay only because updateTextColors has already reset every view to the base color.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2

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
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.lorrotor.homgar.ui.widget.WeatherIndexView
import com.bumptech.glide.Glide
import java.math.BigDecimal
import java.util.ArrayList
import org.greenrobot.eventbus.Subscribe
import app.ui.ClickBinder
import app.activity.ReactViewUtils
import app.helpers.AppUtils
import app.helpers.TransformUtils
import app.dialog.MiscUtils
import app.dialog.DeviceSelectDialog
import app.text.BitmapUtils
import app.text.ClimateCalc
import app.text.DeviceUpgradeHelper
import app.text.Logger
import app.text.RequestCounter
import text.StringKey
import app.text.TextManager
import span.ScaleSpan
import app.image.BitmapTarget
import app.ui.listeners.AlphaTouchListener
import app.ui.listeners.FragmentTouchListener
import app.util.ExceptionUtil
import events.EventCatalog
import adapter.GatewayViewUtilsKt.appendScaled

/**
 * Fragment for one sensor channel; all device state lives in the fields below and is rebuilt from
 * Business on each refresh rather than kept between refreshes.
 */
class HWS019WRF_V2Fragment: BaseFragment() {

    /**
     * Main device id from the "MID" argument; it is the lookup key for Business and is passed on
     * to the settings screen, the device dialog and the history chart.
     */
    @JvmField var mid = ""
    /**
     * Fixed sub-device address; it is used for the sub-device and panel lookups and is sent to the
     * history chart as "addr".
     */
    private val addr = 1
    @JvmField var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null

    /**
     * Panel of the main device; its isTakeOn flag decides the text color, the background, whether
     * readings are shown and whether an upgrade is started.
     */
    @JvmField var mainDevicePanel: DevicePanel? = null
    private var subDevicePanel: DevicePanel? = null
    private var dialog: DeviceSelectDialog? = null
    private lateinit var llContent: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSettings: ImageButton
    private lateinit var tvName: TextView

    private lateinit var weatherindexView: WeatherIndexView
    private lateinit var tvBigTemp: TextView
    private lateinit var tvTempUnit: TextView
    private lateinit var tvSmallTemp: TextView
    private lateinit var tvBigHumidity: TextView
    private lateinit var tvHumidityUnit: TextView

    private lateinit var tvAirPressureUnit: TextView
    private lateinit var tvAirPressure: TextView
    private lateinit var ivAirPressure: ImageView


    lateinit var tvDevices: TextView
    lateinit var tvHistory: TextView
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
    private lateinit var warningTextView:WarningTextView
    /**
     * Stays null until loadDeviceData starts an upgrade, so each fragment instance starts at most
     * one, however often it reloads.
     */
    private var updateTask: DeviceUpgradeHelper? = null

    /**
     * The next three fields are parsed from mainDevice.style in updateTextColors and keep their
     * last good value when the style is empty or a part fails to parse.
     */
    private var textColorHex = "FFFFFF"
    private var bgImageUrl = ""
    private var bgAlpha = 100
    /**
     * Base text color used whenever the main device is not online, whatever the style says.
     */
    private val defaultColorHex = "CCCCCC"

    /**
     * Needs the inflated view, because requireView throws before it exists; it binds every widget
     * and then reloads the device data, which may finish the host activity if the main device is
     * missing.
     */
    override fun initView() {
        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvName = requireView().findViewById(R.id.tvName)
        weatherindexView = requireView().findViewById(R.id.weatherIndexView)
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
        warningTextView = requireView().findViewById(R.id.warningTextView)
        loadDeviceData()

        // Shows the location hint only when the home has no coordinates (either one null, or both
        // zero) and RequestCounter reports a non-zero count.
        if (Business.mHome?.lon == null || Business.mHome?.lat == null || (Business.mHome?.lat == 0 && Business.mHome?.lon == 0)){
            if (RequestCounter.getHolder().count != 0){
                MiscUtils.showToast(TextManager, StringKey.NO_LOCATION_HINT)
            }

        }
    }

    /**
     * Wires the click handlers; it must run after initView because it uses the bound buttons.
     */
    override fun initData() {

        ClickBinder.bindClick(btnBack) { popBackStack() }
        // Opens the settings fragment with the same "MID" argument so that it edits this device.
        ClickBinder.bindClick(btnSettings) {

            val bundle = Bundle()
            bundle.putString("MID", mid)
            startFragment(HWS019WRF_V2SettingsFragment().also { item -> item.arguments = bundle })

        }

        ClickBinder.bindClick(tvDevices) {

            var copySubDevices: ArrayList<SubDevice> =
                (mainDevice?.subDevices?.clone() as? ArrayList<SubDevice>) ?: ArrayList<SubDevice>()
            if (copySubDevices.size >= 1) {
                copySubDevices.removeAt(0)
            }
            if (dialog == null || !dialog!!.isShowing()) {
                dialog?.dismiss()
                dialog = null
            }
            // Builds a fresh dialog for this device on each tap, with AddDeviceClickListener as
            // its close listener, and reloads its device list before showing it.
            dialog = DeviceSelectDialog.Builder(this)
                .setMid(mid)
                .setCloseListener(AddDeviceClickListener(this))
                .build()
            dialog?.reloadDevices()
            dialog?.show()

        }

        // The chart screen expects a Bundle nested under the "data" extra, not flat extras, and
        // holding both "MID" and "addr".
        ClickBinder.bindClick(tvHistory) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            val intent = Intent(getAppContext(), ChartWebActivity::class.java)
            intent.putExtra("data", bundle)
            startActivity(intent)
        }
        // Gives the two text buttons press feedback; the numbers are passed to the listener
        // classes as they stand.
        tvDevices.setOnTouchListener(AlphaTouchListener(this, 8))
        tvHistory.setOnTouchListener(FragmentTouchListener(this, 3))

    }

    /**
     * EventBus handler; only messages with mode "multi" are handled, and each of
     * UPDATE_HOME_FRAGMENT, UPDATE_STATUS_CHANGE and UPDATE_STATUS_COMPLETE leads to one full
     * refreshUi, while other actions are ignored.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {

        if ("multi" == msg.mode) {
            if (msg.action==Action.UPDATE_HOME_FRAGMENT) {
                refreshUi()
            } else if (msg.action==Action.UPDATE_STATUS_CHANGE || msg.action==(Action.UPDATE_STATUS_COMPLETE)) {
                refreshUi()
            }
        }

    }

    /**
     * Refreshes mainDevice, subDevice and both panels from Business for mid and addr, then may
     * start an upgrade; refreshUi depends on it running first.
     */
    fun loadDeviceData() {
        mainDevice = Business.getMainDevice(mid)
        // A missing main device ends the screen: it logs, finishes the hosting HomGarBaseActivity
        // if one is found, and returns before the sub-device and panel fields are touched, so they
        // keep their earlier values.
        if (mainDevice == null) {
            Logger.logError(TAG, "mainDevice == null")
            val homGarActivity: HomGarBaseActivity? = ReactViewUtils.getHomGarActivity(this)
            if (homGarActivity != null) {
                homGarActivity.finish()
            }
            return
        }

        subDevice = Business.getSubDevice(mid, addr)
        mainDevicePanel =
            Business.getMainDevicePanel(Business.getDeviceList(), mid)

        // Sub-device panel for this address; a null result makes refreshUi show placeholders only.
        subDevicePanel =
            Business.getSubDevicePanel(
                Business.getDeviceList(),
                mid,
                addr,
                1,
                0
            )


        when (subDevice?.pcode) {

            ProductModel.v7.pCode -> {
                subDevice?.v7WeatherStationModules
            }
            ProductModel.v2.pCode -> {
                val airModules=subDevice?.getV2WeatherStationLinkedModules(false)
                val controllers=subDevice?.getV2WeatherStationLinkedControllers(false)
                val allModules=ArrayList<ModuleBean>()
                airModules?.let {
                    allModules.addAll(it) }
                controllers?.let {
                    allModules.addAll(it) }
                allModules
            }
            else -> {

                subDevice?.weatherStationModules
            }
        }

        // Starts an upgrade only while the main device is online and none has been started yet;
        // the host activity must be a HomGarBaseActivity, or the cast throws, and the success
        // callback shows a toast.
        if (mainDevicePanel?.isTakeOn == true && updateTask == null) {
            val param = mid
            val upgradeHelper = DeviceUpgradeHelper()
            updateTask = upgradeHelper

            upgradeHelper.startUpgrade(param, 0, activity as HomGarBaseActivity) {
                MiscUtils.showToast(TextManager, StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC)
            }
        }
    }

    /**
     * Returns the input as spannable text in which every run of characters other than digits, '.'
     * and '-' is drawn 1.43 times larger, so units stand out beside the numbers. Each key is one
     * character and is replaced by one '@', so indices in the masked copy match the builder.
     * Example: "23.5°C" masks to "@@@@°C" and gets one span over indices 4 to 6; "--%" masks to
     * "@@%" and scales only the '%'. An empty input returns an empty builder with no spans.
     */
    fun applyNumberSpans(input: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        val keys = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9",".","-")
        var processed = input
        builder.append(processed)
        // Mask digits, '.' and '-' with '@'; the remaining runs (the unit) get scaled
        for (key in keys) {
            val replacement = "@".repeat(key.length)
            processed = processed.replace(key, replacement)
        }

        // Skips masked characters one by one; at each unmasked character it extends to the end of
        // the unmasked run and adds one span over [start, end), so each unit run gets exactly one
        // span.
        var i = 0
        while (i < processed.length) {
            if (processed[i] == '@') {
                i++
                continue
            }
            val start = i
            i++
            while (i < processed.length && processed[i] != '@') {
                i++
            }
            val end = i
            builder.setSpan(
                ScaleSpan(1.43f),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return builder
    }


    /**
     * Reads the comma-separated style "color,alpha,url" and applies base colors and the
     * background. Example: style "FF0000,80,bg.png" gives textColorHex "FF0000", bgAlpha 0x80 =
     * 128 and bgImageUrl "bg.png". It also clears earlier alert colors, which is why refreshUi
     * calls it before the reading checks.
     */
    fun updateTextColors() {
        var style: String = mainDevice?.style ?: ""
        if (style.isNotEmpty()) {
            val split: List<String> = style.split(",")

            // Color.parseColor only validates here; a bad color throws IllegalArgumentException,
            // which is logged, and the previous textColorHex is kept.
            try {
                Color.parseColor("#" + split.get(0))
                this.textColorHex = split.get(0)
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (split.size > 1) {
                    // The alpha part is parsed as hexadecimal; a bad value is logged and the old
                    // alpha is kept.
                    this.bgAlpha = split.get(1).toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            // The image url is taken only when a third part exists; a later style with fewer parts
            // does not clear the url already stored.
            if (split.size > 2) {
                this.bgImageUrl = split.get(2)
            }
        }

        // Offline devices always get the default color, so a custom style color shows only while
        // the main panel is online.
        val currentColor = if (mainDevicePanel?.isTakeOn == true) { textColorHex } else { defaultColorHex }
        val color = AppUtils.parseColorString('#', currentColor)

        tvBigTemp.setTextColor(color)
        tvSmallTemp.setTextColor(color)
        tvTempUnit.setTextColor(color)
        tvBigHumidity.setTextColor(color)
        tvHumidityUnit.setTextColor(color)
        tvAirPressure.setTextColor(color)
        tvAirPressureUnit.setTextColor(color)

        tvHighTemp.setTextColor(color)
        tvHighTempTitle.setTextColor(color)
        tvLowTemp.setTextColor(color)
        tvLowTempTitle.setTextColor(color)
        tvHighHumidity.setTextColor(color)
        tvHighHumidityTitle.setTextColor(color)
        tvLowHumidity.setTextColor(color)
        tvLowHumidityTitle.setTextColor(color)

        // SRC_IN repaints the icons' visible pixels in the text color while keeping their shape.
        val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        ivAirPressure.colorFilter = colorFilter
        ivTempTrend.colorFilter = colorFilter
        ivHumidityTrend.colorFilter = colorFilter

        val isOnline = mainDevicePanel?.isTakeOn == true
        // Online with a url: Glide loads the bitmap, BitmapUtils applies bgAlpha and overlays the
        // img_bg_mask resource, and the result becomes llContent's background; online without a
        // url uses the default device shape, and offline uses the offline image.
        if (isOnline) {
                if (bgImageUrl.isNotEmpty()) {
                    Glide.with(this)
                        .asBitmap()
                        .checkLoad(bgImageUrl)
                        .into(object : BitmapTarget<Bitmap>() {

                            override fun onResourceReady(
                                resource: Bitmap
                            ) {
                                var newBitmap = BitmapUtils.setBitmapAlpha(resource, bgAlpha)
                                var maskBitmap = BitmapFactory.decodeResource(
                                    resources,
                                    R.mipmap.img_bg_mask
                                )

                                val overlayBitmap= BitmapUtils.overlayBitmap(newBitmap, maskBitmap)
                                // The mask and alpha bitmaps are handed to TransformUtils along
                                // with the new drawable, so they are not used again in this
                                // callback.
                                TransformUtils.setBackgroundAndRecycle(
                                    llContent,
                                    BitmapDrawable(resources, overlayBitmap),
                                    maskBitmap,
                                    newBitmap
                                    )

                            }
                            // Nothing to release here; the background drawable set above stays on
                            // llContent.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }

                        }

                        )
                } else {
                    llContent.setBackgroundResource(R.drawable.shape_bg_device)
                }

            } else {
                llContent.setBackgroundResource(
                    R.mipmap.shape_bg_wifi_socket_offline
                )
            }

    }



    /**
     * Rounds to one decimal, half up, going through the float's shortest string form so that its
     * binary expansion does not affect rounding. Example: 23.45f becomes "23.45" and then "23.5";
     * 23f gives "23.0", so the result always ends in a dot and one digit.
     */
    fun formatFloat(input: Float): String {

        val bigDecimal = BigDecimal(input.toString())

        return (bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP)).toString()
    }


    /**
     * Full redraw: it reloads data, resets colors and background, then fills every reading; each
     * branch writes text for every view it owns, so repeated calls leave no stale values.
     */
    fun refreshUi() {
        loadDeviceData() // 先加载数据
        updateTextColors()// 再是颜色

        // Pressure views are hidden only when the flag is exactly false; a null sub-device leaves
        // them visible.
        if (subDevice?.sensorAirPressureFunc == false) {
            ivAirPressure.visibility = View.GONE
            tvAirPressure.visibility = View.GONE
            tvAirPressureUnit.visibility = View.GONE
        }else{
            ivAirPressure.visibility = View.VISIBLE
            tvAirPressure.visibility = View.VISIBLE
            tvAirPressureUnit.visibility = View.VISIBLE
        }


        // Title falls back from an empty name to displayModel, and from an empty displayModel to
        // model, or "" when model is null.
        var mainTitle = mainDevice?.name
        if (mainTitle != null && mainTitle.isEmpty()) {
            mainTitle = mainDevice?.displayModel
            if (mainTitle != null && mainTitle.isEmpty()) {
                mainTitle = mainDevice?.model ?: ""
            }
        }
        tvTitle.text = mainTitle

        val subTitle = subDevice?.displayName
        tvName.text = subTitle

        // Temperature unit 0 means Celsius; any other value, including a null home, gives
        // Fahrenheit.
        val unit = if (Business.mHome?.temperatureUnit == 0) {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }

        // Without a sub-device panel it shows placeholders, clears warnings, sets the pressure
        // unit label and the default comfort index of 21.0, and returns before any reading is
        // read.
        val panel = subDevicePanel
        if (panel==null){
            warningTextView.resetWarnings()
            tvTempUnit.setText(unit)
            tvBigTemp.text = "--"
            tvSmallTemp.text = ""
            tvBigHumidity.text = "--"
            tvAirPressure.text = "--"
            tvHighTemp.setText(applyNumberSpans("--${unit}")
                , TextView.BufferType.SPANNABLE)
            tvLowTemp.setText(applyNumberSpans("--${unit}"),
                TextView.BufferType.SPANNABLE)
            tvHighHumidity.setText(applyNumberSpans("--%")
                , TextView.BufferType.SPANNABLE)
            tvLowHumidity.setText(applyNumberSpans("--%"),TextView.BufferType.SPANNABLE)
            // Pressure unit 1 shows inHg, 0 shows the text before the first "/" of the Pa label,
            // and any other value or a null home shows mmHg; the same mapping recurs below.
            when (Business.mHome?.airPressureUnit) {
                1 -> tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                0 -> tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                    .split("/")[0]
                else -> tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            }
            weatherindexView.setComfortIndexSmooth(21.0)
            return
        }
        // Null when the main panel or its flag is null; every check below compares with == true,
        // so null counts as offline.
        val isTurnedOn = mainDevicePanel?.isTakeOn?.and( panel.isTakeOn )

        // Thresholds and enable flags come from the sub-device's warning parameter string, with ""
        // when there is none; the warning texts are reassigned after each reset.
        val warningUtils = subDevice?.weatherSensorWarningParam?:""
        val bean = WarningBean.getWarningBeanByParam(warningUtils)
        warningTextView.resetWarnings()
        warningTextView.DEVICE_TEXT_HIGH_TEMP = subDevice?.getWarningTextByCode( EventCatalog.getHighTemperatureWarning().code)?:""
        warningTextView.DEVICE_TEXT_LOW_TEMP = subDevice?.getWarningTextByCode( EventCatalog.getLowTemperatureWarning().code)?:""
        warningTextView.DEVICE_TEXT_FREEZE_TEMP = subDevice?.getWarningTextByCode(EventCatalog.getFreeze().code)?:""
        warningTextView.DEVICE_TEXT_HIGH_HUMIDITY = subDevice?.getWarningTextByCode(EventCatalog.getHighHumidity().code)?:""
        warningTextView.DEVICE_TEXT_LOW_HUMIDITY = subDevice?.getWarningTextByCode(EventCatalog.getLowHumidity().code)?:""
        tvTempUnit.setText(unit)
        var tempIsValid = false
        // 温度趋势
        if (isTurnedOn==true && panel.displayTemperature != 5000.0f) {
            val temperatureTrend = subDevicePanel?.temperatureTrend
            // Trend code 2 shows the up arrow and 3 the down arrow; any other value, including
            // null, hides the icon.
            if (temperatureTrend == 2) {
                ivTempTrend.visibility = View.VISIBLE
                ivTempTrend.setImageResource(R.mipmap.img_weather_up)
            } else if (temperatureTrend == 3) {
                ivTempTrend.visibility = View.VISIBLE
                ivTempTrend.setImageResource(R.mipmap.img_weather_down)
            } else {
                ivTempTrend.visibility = View.GONE
            }
            // 温度
            if (panel.displayTemperature == 32767.0f) {
                tvBigTemp.text = "HH"
                tvSmallTemp.text = ""
                if (bean.isHighTempOn) {
                    warningTextView.setHighTempWarningOn(true)
                    val alertColor = this.alertColor
                    tvBigTemp.setTextColor(alertColor)
                    tvSmallTemp.setTextColor(alertColor)
                    ivTempTrend.setColorFilter(alertColor)
                    tvTempUnit.setTextColor(alertColor)
                }
            } else if (panel.displayTemperature == -32768.0f) {
                tvBigTemp.text = "LL"
                tvSmallTemp.text = ""
                if (bean.isLowTempOn) {
                    warningTextView.setLowTempWarningOn(true)
                    val alertColor = this.alertColor
                    tvBigTemp.setTextColor(alertColor)
                    tvSmallTemp.setTextColor(alertColor)
                    ivTempTrend.setColorFilter(alertColor)
                    tvTempUnit.setTextColor(alertColor)
                }
                if (bean.isFreezeOn) {
                    warningTextView.setFreezeWarningOn(true)
                    val alertColor = this.alertColor
                    tvBigTemp.setTextColor(alertColor)
                    tvSmallTemp.setTextColor(alertColor)
                    ivTempTrend.setColorFilter(alertColor)
                    tvTempUnit.setTextColor(alertColor)
                }
            } else {
                // Reading and thresholds are all rounded to one decimal before comparing, so a raw
                // 29.96 with a high threshold of 30.0 rounds to 30.0 and triggers the warning.
                val current = formatFloat(panel.displayTemperature).toFloat()
                val high = formatFloat(bean.displayHighTemp).toFloat()
                val low = formatFloat(bean.displayLowTemp).toFloat()
                val freeze = formatFloat(bean.displayFreezeTemp).toFloat()
                val temp = current.toString()
                // Splits the one-decimal text into a large and a small part: 23.5 gives "23" and
                // ".5", and -3.0 gives "-3" and ".0"; this relies on formatFloat always leaving
                // exactly one decimal digit.
                tvBigTemp.text = temp.substring(0, temp.length - 2)
                tvSmallTemp.text = temp.substring(temp.length - 2, temp.length)
                // Comparisons are inclusive, and several warnings can be raised at once, for
                // example low and freeze when the reading is below both thresholds.
                if (bean.isHighTempOn && current >= high) {
                    warningTextView.setHighTempWarningOn(true)
                    val alertColor = this.alertColor
                    tvBigTemp.setTextColor(alertColor)
                    tvSmallTemp.setTextColor(alertColor)
                    ivTempTrend.setColorFilter(alertColor)
                    tvTempUnit.setTextColor(alertColor)
                }
                if (bean.isLowTempOn && current <= low) {
                    warningTextView.setLowTempWarningOn(true)
                    val alertColor = this.alertColor
                    tvBigTemp.setTextColor(alertColor)
                    tvSmallTemp.setTextColor(alertColor)
                    ivTempTrend.setColorFilter(alertColor)
                    tvTempUnit.setTextColor(alertColor)
                }
                if (bean.isFreezeOn && current <= freeze) {
                    warningTextView.setFreezeWarningOn(true)
                    val alertColor = this.alertColor
                    tvBigTemp.setTextColor(alertColor)
                    tvSmallTemp.setTextColor(alertColor)
                    ivTempTrend.setColorFilter(alertColor)
                    tvTempUnit.setTextColor(alertColor)
                }
                // Set only in the numeric branch, so HH, LL, a missing reading or offline all keep
                // the min/max lines from falling back to the current temperature.
                tempIsValid = true
            }
        }
        else {
            ivTempTrend.visibility = View.GONE
            tvBigTemp.text = "--"
            tvSmallTemp.text = ""
            warningTextView.setHighTempWarningOn(false)
            warningTextView.setLowTempWarningOn(false)
            warningTextView.setFreezeWarningOn(false)
        }

        // Max text: HH and LL sentinels pass through as they are; a valid current reading above
        // the stored max replaces it, so the max never shows below the current value. Example:
        // current 25.3 and max 24.9 show "25.3" plus the unit.
        val tempMaxString: String
        if (isTurnedOn==true && panel.maxTemperature != 5000.0f) {
            if (panel.maxTemperature == 32767.0f) {
                tempMaxString = "HH"
            } else if (panel.maxTemperature == -32768.0f) {
                tempMaxString = "LL"
            } else if (tempIsValid && panel.displayTemperature > panel.maxTemperature) {
                tempMaxString = appendScaled(
                    BigDecimal(panel.displayTemperature.toString())
                    , 1
                    ,4
                    , StringBuilder(),   unit)
            } else {
                tempMaxString = appendScaled(
                    BigDecimal(
                        panel.maxTemperature.toString()
                    ), 1
                    ,4
                    , StringBuilder(),unit)
            }
        } else {
            // Offline or with no max stored (5000.0f), the current reading is still used when
            // valid; otherwise "--" plus the unit is shown.
            if (tempIsValid) {
                tempMaxString = appendScaled(
                    BigDecimal(panel.displayTemperature.toString()),
                    1
                    ,4
                    ,
                    StringBuilder(), unit)
            } else {
                tempMaxString = "--" + unit
            }
        }
        // Only strings that carry the unit get scaled unit spans; the bare "HH" and "LL" are set
        // as plain text.
        if (tempMaxString.contains(unit)) {
            tvHighTemp.setText(
                applyNumberSpans(tempMaxString)
            , TextView.BufferType.SPANNABLE)
        } else {
            tvHighTemp.text = tempMaxString
        }

        // Mirror of the max logic: a valid current reading below the stored min replaces it, and
        // HH and LL pass through.
        val tempMinString: String
        if (isTurnedOn==true && panel.minTemperature != 5000.0f) {
            if (panel.minTemperature == 32767.0f) {
                tempMinString = "HH"
            } else if (panel.minTemperature == -32768.0f) {
                tempMinString = "LL"
            } else if (tempIsValid && panel.displayTemperature < panel.minTemperature) {
                tempMinString = appendScaled(
                    BigDecimal(
                        panel.displayTemperature.toString()
                    ), 1
                    ,4, StringBuilder()
                    ,unit )
            } else {
                tempMinString = appendScaled(
                    BigDecimal(
                        panel.minTemperature.toString()
                    ), 1
                    ,4, StringBuilder(),   unit )
            }
        } else {
            if (tempIsValid) {
                tempMinString=  appendScaled(
                    BigDecimal(panel.displayTemperature.toString()),
                    1,4, StringBuilder() ,unit)
            } else {
                tempMinString = "--" + unit
            }
        }
        if (tempMinString.contains(unit)) {
            tvLowTemp.setText(applyNumberSpans(tempMinString)
                , TextView.BufferType.SPANNABLE
            )
        } else {
            tvLowTemp.text = tempMinString
        }

        //湿度
        var humidityIsValid = false
        // A humidity of -1 is treated as no reading; it shows "--", hides the trend and turns both
        // humidity warnings off.
        if (isTurnedOn == true && panel.humidity != -1) {
            tvBigHumidity.text = panel.humidity.toString()

            val humidityTrend = subDevicePanel?.humidityTrend
            if (humidityTrend == 2) {
                ivHumidityTrend.visibility = View.VISIBLE
                ivHumidityTrend.setImageResource(R.mipmap.img_weather_up)
            } else if (humidityTrend == 3) {
                ivHumidityTrend.visibility = View.VISIBLE
                ivHumidityTrend.setImageResource(R.mipmap.img_weather_down)
            } else {
                ivHumidityTrend.visibility = View.GONE
            }
            // Humidity thresholds are truncated to Int before the inclusive comparison; the two
            // warnings are checked independently.
            if (bean.isHighHumidityOn && panel.humidity >= bean.highHumidity
                    .toInt()
            ) {
                warningTextView.setHighHumidityWarningOn(true)
                val alertColor = this.alertColor
                tvBigHumidity.setTextColor(alertColor)
                tvHumidityUnit.setTextColor(alertColor)
                ivHumidityTrend.setColorFilter(alertColor)
            }
            if (bean.isLowHumidityOn && panel.humidity <= bean.lowHumidity
                    .toInt()
            ) {
                warningTextView.setLowHumidityWarningOn(true)
                val alertColor = this.alertColor
                tvBigHumidity.setTextColor(alertColor)
                tvHumidityUnit.setTextColor(alertColor)
                ivHumidityTrend.setColorFilter(alertColor)
            }
            humidityIsValid = true
        } else {
            ivHumidityTrend.visibility = View.GONE
            tvBigHumidity.text = "--"
            warningTextView.setHighHumidityWarningOn(false)
            warningTextView.setLowHumidityWarningOn(false)
        }

        //湿度最大
        val humidityMaxString: String
        // A maxHumidity of -1 means no stored max; a current reading above the stored max is shown
        // through MiscUtils.buildHumidityString instead of the max.
        if (isTurnedOn == true && panel.maxHumidity != -1) {
            if (humidityIsValid && panel.humidity > panel.maxHumidity) {

                humidityMaxString = MiscUtils.buildHumidityString(
                    panel,
                    StringBuilder(),
                    '%'
                )
            } else {
                humidityMaxString = panel.maxHumidity.toString() + "%"
            }
        } else {
            if (humidityIsValid) {
                humidityMaxString = MiscUtils.buildHumidityString(
                    panel,
                    StringBuilder(),
                    '%'
                )
            } else {
                humidityMaxString = "--" + "%"
            }
        }
        // Text containing '%' gets the scaled unit span; any other text is set plainly.
        if (humidityMaxString.contains("%")) {
            tvHighHumidity.setText(applyNumberSpans(humidityMaxString)
                , TextView.BufferType.SPANNABLE)
        } else {
            tvHighHumidity.text = humidityMaxString
        }

        //湿度最小
        val humidityMinString: String
        // Mirror of the max humidity rules, using the current reading when it is below the stored
        // min or when no min (-1) is stored.
        if (isTurnedOn == true && panel.minHumidity != -1) {
            if (humidityIsValid && panel.humidity < panel.minHumidity) {

                humidityMinString = MiscUtils.buildHumidityString(
                    panel,
                    StringBuilder(),
                    '%'
                )
            } else {

                humidityMinString = panel.minHumidity.toString() + "%"
            }
        } else {
            if (humidityIsValid) {
                humidityMinString = MiscUtils.buildHumidityString(
                    panel,
                    StringBuilder(),
                    '%'
                )
            } else {
                humidityMinString = "--" + "%"
            }
        }
        if (humidityMinString.contains("%")) {
            tvLowHumidity.setText(applyNumberSpans(humidityMinString)
                , TextView.BufferType.SPANNABLE)
        } else {
            tvLowHumidity.text = humidityMinString
        }

        //压力数据
        if (isTurnedOn == true) {
            // A pressure of 0.0F is treated as no reading and shows "--" with the unit label still
            // set.
            if (panel.displayAirPressure != 0.0F) {
                when (Business.mHome?.airPressureUnit) {
                    1 -> {
                        if (panel.displayAirPressure == 32767.0f) {
                            tvAirPressure.text = "HH"
                        } else if (panel.displayAirPressure == 32768.0f) {
                            tvAirPressure.text = "LL"
                        } else {
                            // inHg keeps two decimals, rounded half up: 29.924 becomes "29.92".
                            tvAirPressure.text = BigDecimal(
                                panel.displayAirPressure.toString()
                            )
                                .setScale(2, BigDecimal.ROUND_HALF_UP).toString()
                        }
                        tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                    }

                    0 -> {
                        if (panel.displayAirPressure == 32767.0f) {
                            tvAirPressure.text = "HH"
                        } else if (panel.displayAirPressure == 32768.0f) {
                            tvAirPressure.text = "LL"
                        } else {
                            // Pa is rounded half up to a whole number: 1013.46 becomes "1013".
                            tvAirPressure.text = BigDecimal(
                                panel.displayAirPressure.toString()
                            )
                                .setScale(0, BigDecimal.ROUND_HALF_UP).toString()
                        }
                        tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                            .split("/")[0]
                    }

                    else -> {
                        // Any other unit is rounded half up to a whole number with no HH/LL check.
                        tvAirPressure.text = BigDecimal(panel.displayAirPressure.toString())
                            .setScale(0, BigDecimal.ROUND_HALF_UP).toString()
                        tvAirPressureUnit.text = ""
                        tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                    }
                }
            } else {
                tvAirPressure.text = "--"
                when (Business.mHome?.airPressureUnit) {
                    1 -> tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)

                    0 -> tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                        .split("/")[0]

                    else -> tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                }
            }
        } else {
            tvAirPressure.text = "--"
            when (Business.mHome?.airPressureUnit) {
                1 -> tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)

                0 -> tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                    .split("/")[0]

                else -> tvAirPressureUnit.text = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            }
        }


        // The comfort index needs an online device, a temperatureF that is not 5000.0f, 32767.0f
        // or -32768.0f, and a humidity other than -1; in every other case the view moves to the
        // default 21.0, the same value used when there is no panel.
        if (isTurnedOn == true) {
            if (panel.temperatureF != 5000.0f && panel.temperatureF != 32767.0f &&
                panel.temperatureF != -32768.0f && panel.humidity != -1
            ) {
                //舒适度
                val index = ClimateCalc.adjustForHumidity(
                    panel.temperatureF,
                    panel.humidity
                )

                weatherindexView.setComfortIndexSmooth(index)
            } else {
                weatherindexView.setComfortIndexSmooth(21.0)
            }
        } else {
            weatherindexView.setComfortIndexSmooth(21.0)
        }
    }

    /**
     * requireArguments throws when the fragment has no arguments; a missing "MID" becomes "". Data
     * is loaded here before the view exists, and nothing is drawn until refreshUi runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        loadDeviceData()
    }

    /**
     * Dismisses any open dialog and stops the marquee and the animation; the isInitialized checks
     * cover a fragment destroyed before initView bound these views.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dialog != null) {
            dialog!!.dismiss()
        }
        dialog = null
        try {
            if (::warningTextView.isInitialized) {
                warningTextView.stopMarquee()
            }
            if (::weatherindexView.isInitialized) {
                weatherindexView.stopAnimation()
            }
        } catch (e: UninitializedPropertyAccessException) {
            Logger.logError(TAG, ExceptionUtil.stackTraceOf(e))
        }
    }

    override fun onPause() {
        super.onPause()
        // Empty block guarded by the shared Boolean.FALSE monitor
        synchronized(false as Any) {
        }
    }

    /**
     * Labels are read from TextManager again on every resume, before refreshUi redraws all
     * readings with fresh data.
     */
    override fun onResume() {
        super.onResume()
        tvDevices.text = TextManager.getText(StringKey.SUB_DEVICE_MANAGE)
        tvHistory.text = TextManager.getText(StringKey.SENSOR_HISTORY_RECORD)
        tvHighTempTitle.text = TextManager.getText(StringKey.COMMON_MAX)
        tvLowTempTitle.text = TextManager.getText(StringKey.COMMON_MIN)
        tvHighHumidityTitle.text = TextManager.getText(StringKey.COMMON_MAX)
        tvLowHumidityTitle.text = TextManager.getText(StringKey.COMMON_MIN)
        refreshUi()
    }

    /**
     * Layout this base fragment inflates; initView's view ids must exist in it.
     */
    override fun getLayoutId2() = R.layout.fragment_hws019wrf_v2

    companion object {
        const val zero = 0


    }
    /**
     * Color applied to readings that pass an enabled threshold; it lasts only until the next
     * refreshUi, whose updateTextColors restores the base color.
     */
    private var alertColor: Int = android.graphics.Color.parseColor("#C1272D")


    private val disposables = ArrayList<Any>()
}
