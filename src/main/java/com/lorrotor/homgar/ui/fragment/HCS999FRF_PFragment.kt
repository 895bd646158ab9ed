/*
 * Shows one sensor sub-device's temperature, humidity and air pressure readings, with daily highs
 * and lows, trend arrows, warning badges, a dew point or heat index value, a feels-like value and
 * a comfort index. onCreate and reloadDevices look up the main device, the sub-device and their
 * two DevicePanel objects from Business. updateDisplayValues then rebuilds every label from
 * subDevicePanel, and it first calls updateTextColors to tint the views and set the background.
 * Redraws come from onResume, the checkbox listener, EventBus messages with target "multi", and a
 * RefreshThread that polls every five seconds and flips the shared dateChanged flag. While
 * dateChanged is true and a reading is valid, the high and low fields show the current value
 * instead of the stored extremes.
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
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.ComfortIndexView
import com.lorrotor.homgar.ui.widget.WarningView
import com.bumptech.glide.Glide
import contract.SecondSensorView
import app.ui.onClick
import app.image.BitmapTarget
import presenter.SecondSensorPresenter
import product.ProductCodes
import span.UnitSpan
import app.text.BitmapUtils
import helper.BundleUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Needs the arguments "id" (of the form deviceId_address) and "new_device". onCreate reads them
 * with requireArguments, so the fragment fails there if it has no arguments Bundle.
 */
class HCS999FRF_PFragment : BaseMvpFragment<SecondSensorPresenter>(), SecondSensorView {
    /**
     * Every lateinit view below is bound in initViews, so touching one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var llContent: LinearLayout
    lateinit var tvTitle: TextView
    lateinit var ivTemp: ImageView
    lateinit var tvBigTemp: TextView
    lateinit var tvSmallTemp: TextView
    lateinit var ivTempTrend: ImageView
    lateinit var tvTempUnit: TextView
    lateinit var tvMaxTemp: TextView
    lateinit var tvMinTemp: TextView
    lateinit var tvDewTitle: TextView
    lateinit var tvFeelLikeTitle: TextView
    lateinit var tvFeelLike: TextView
    lateinit var tvDew: TextView
    lateinit var ivHumidity: ImageView
    lateinit var tvBigRH: TextView
    lateinit var tvSmallRH: TextView
    lateinit var ivHumTrend: ImageView
    lateinit var tvRHUnit: TextView
    lateinit var tvMaxHumidity: TextView
    lateinit var tvMinHumidity: TextView
    lateinit var ivAirPressure: ImageView
    lateinit var tvBigAirPressure: TextView
    lateinit var tvSmallAirPressure: TextView
    lateinit var ivAirPressureTrend: ImageView
    lateinit var tvAirPressureUnit: TextView
    lateinit var tvMinAirPressure: TextView
    lateinit var tvMaxAirPressure: TextView
    lateinit var ivStatus1: ImageView
    lateinit var warningView: WarningView
    lateinit var ivStatus2: ImageView
    lateinit var cbSwitch: CheckBox
    lateinit var viewLine1: View
    lateinit var viewLine2: View
    lateinit var btnBack:ImageButton
    lateinit var btnSettings:ImageButton
    lateinit var tvMinAirPressureUnit1: TextView
    lateinit var tvMaxAirPressureUnit1: TextView
    lateinit var tvMinAirPressureUnit2: TextView
    lateinit var tvMaxAirPressureUnit2: TextView
    lateinit var historyLayout:LinearLayout
    lateinit var historyText:TextView
    lateinit var ssdHintText:TextView
    lateinit var comfortIndexView:ComfortIndexView

    /**
     * Both are parsed from the "id" argument. When that argument is null or empty, subAddress
     * keeps 1 and deviceId stays empty.
     */
    var deviceId = ""
    var subAddress = 1
    /**
     * Fetched again in onCreate and reloadDevices. When either lookup returns null, the host
     * activity is finished and loading stops.
     */
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * The panels hold the live readings and the online flags (isTakeOn). RefreshThread reads both
     * from its own thread while the UI thread may replace them in reloadDevices.
     */
    var mainDevicePanel: DevicePanel? = null
    var subDevicePanel: DevicePanel? = null

    /**
     * Created with the fragment, started once at the end of initViews and interrupted in
     * onDestroy. A Thread object cannot be started twice.
     */
    val refreshThread = RefreshThread()
    /**
     * Always true, so every "showStaleValue &&" test below reduces to its other terms. In effect,
     * a valid current reading beyond the stored high or low replaces it.
     */
    val showStaleValue = true
    /**
     * Cleared by the first updateDisplayValues pass that finds subDevicePanel, so the heat index
     * checkbox default is chosen only once per fragment instance.
     */
    var firstLoad = true
    /**
     * Read from the "new_device" argument. initViews uses it to ask the presenter to set up the
     * device when its hub is a sensor or weather hub.
     */
    var isNewDevice = false
    /**
     * Written by RefreshThread and read on the UI thread. It is true while the panel's statusTime
     * falls on a different calendar day than now, in the home time zone.
     */
    var dateChanged = false
    /**
     * Six hex digits without the '#'. It is taken from the first field of subDevice.style when
     * Color.parseColor accepts it, and is used as the text color only while both panels are
     * online.
     */
    var panelColorHex = "FFFFFF"
    /**
     * The third style field. It is appended to Business.IMAGE_URL and loaded with Glide, and an
     * empty value means the bundled background bitmap is used.
     */
    var backgroundImagePath = ""
    /**
     * The second style field, parsed as hexadecimal, so "80" gives 128 and "FF" gives 255. The
     * default 100 is decimal and is passed as is to BitmapUtils.setBitmapAlpha.
     */
    var backgroundAlpha = 100
    /**
     * Text and icon color used while either panel is offline.
     */
    var defaultColorHex = "CCCCCC"
    /**
     * The last color applied by updateTextColors. Color.parseColor of six hex digits yields an
     * opaque color, never 0, so the first call always tints the views. Later calls skip the
     * tinting until the color changes.
     */
    var lastColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id has the form deviceId_address. For example, "A1B2_3" gives deviceId "A1B2" and
        // subAddress 3.
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            deviceId = id.split("_")[0]
            subAddress = id.split("_")[1].toInt()
        }
        isNewDevice = requireArguments().getBoolean("new_device")
        mainDevice = Business.getMainDevice(deviceId)
        // Returns early so no further lookups run for a missing device. The same guard repeats for
        // the sub-device.
        mainDevice ?: let {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, subAddress)
        subDevice ?: let {
            activity?.finish()
            return
        }
        // Both panels come from one Business.getDeviceList() call each. reloadDevices repeats
        // these lookups so a resumed screen sees fresh readings.
        subDevicePanel = Business.getSubDevicePanel(Business.getDeviceList(), deviceId, subAddress, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.getDeviceList(), deviceId)
    }

    override fun onResume() {
        super.onResume()
        // Attaches this fragment again as the presenter's view each time it returns to the
        // foreground, as initViews also does.
        presenter.view = this
        // Both titles come from TextManager on every resume rather than from the layout.
        tvFeelLikeTitle.text = TextManager.TextLookup.getText(StringKey.WEATHER_APPARENT_TEMPERATURE)
        historyText.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        // reloadDevices reads the devices and panels again, then redraws everything through
        // updateDisplayValues.
        reloadDevices()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs999frf_p
    }

    override fun initViews() {
        // The presenter is created here, before the view lookups, so the later presenter.view
        // assignments in onResume have an object to set.
        mPresenter = SecondSensorPresenter()
        presenter.view = this
        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        ivTemp = requireView().findViewById(R.id.ivTemp)
        ivHumidity = requireView().findViewById(R.id.ivHumidity)
        ivAirPressure = requireView().findViewById(R.id.ivAirPressure)
        tvBigTemp = requireView().findViewById(R.id.tvBigTemp)
        tvSmallTemp = requireView().findViewById(R.id.tvSmallTemp)
        ivTempTrend = requireView().findViewById(R.id.ivTempTrend)
        tvTempUnit = requireView().findViewById(R.id.tvTempUnit)
        tvMinTemp = requireView().findViewById(R.id.tvMinTemp)
        tvMaxTemp = requireView().findViewById(R.id.tvMaxTemp)
        tvBigRH = requireView().findViewById(R.id.tvBigRH)
        tvSmallRH = requireView().findViewById(R.id.tvSmallRH)
        ivHumTrend = requireView().findViewById(R.id.ivHumTrend)
        tvRHUnit = requireView().findViewById(R.id.tvRHUnit)
        tvMinHumidity = requireView().findViewById(R.id.tvMinHumidity)
        tvMaxHumidity = requireView().findViewById(R.id.tvMaxHumidity)
        tvBigAirPressure = requireView().findViewById(R.id.tvBigAirPressure)
        tvSmallAirPressure = requireView().findViewById(R.id.tvSmallAirPressure)
        ivAirPressureTrend = requireView().findViewById(R.id.ivAirPressureTrend)
        tvAirPressureUnit = requireView().findViewById(R.id.tvAirPressureUnit)
        tvMinAirPressure = requireView().findViewById(R.id.tvMinAirPressure)
        tvMinAirPressureUnit1 = requireView().findViewById(R.id.tvMinAirPressureUnit1)
        tvMinAirPressureUnit2 = requireView().findViewById(R.id.tvMinAirPressureUnit2)
        tvMaxAirPressure = requireView().findViewById(R.id.tvMaxAirPressure)
        tvMaxAirPressureUnit1 = requireView().findViewById(R.id.tvMaxAirPressureUnit1)
        tvMaxAirPressureUnit2 = requireView().findViewById(R.id.tvMaxAirPressureUnit2)
        ivStatus1 = requireView().findViewById(R.id.ivStatus1)
        tvDewTitle = requireView().findViewById(R.id.tvTDTitle)
        tvDew = requireView().findViewById(R.id.tvTD)
        tvFeelLikeTitle = requireView().findViewById(R.id.tvFeelLikeTitle)
        tvFeelLike = requireView().findViewById(R.id.tvFeelLike)
        ivStatus2 = requireView().findViewById(R.id.ivStatus2)
        viewLine1 = requireView().findViewById(R.id.viewLine1)
        viewLine2 = requireView().findViewById(R.id.viewLine2)
        cbSwitch = requireView().findViewById(R.id.cbSwitch)
        comfortIndexView = requireView().findViewById(R.id.comfortIndexView)
        ssdHintText = requireView().findViewById(R.id.tvSsdHint)
        historyLayout = requireView().findViewById(R.id.llHistory)
        historyText = requireView().findViewById(R.id.tvHistory)
        warningView = requireView().findViewById(R.id.warningView)
        // Address 1 under the same main device is treated as the hub. initNewDevice runs only for
        // a new device whose hub model code matches SENSOR_HUB or WEATHER_HUB.
        val hub = Business.getSubDevice(deviceId,1)
        if (mainDevice != null && (hub?.modelCode == ProductCodes.SENSOR_HUB.code || hub?.modelCode == ProductCodes.WEATHER_HUB.code)){
            if (isNewDevice){
                presenter.initNewDevice(subAddress,deviceId)
            }
        }
        // Starts the five-second day-change poll, which onDestroy stops.
        refreshThread.start()
    }

    /**
     * Polls every five seconds. It posts updateDisplayValues to the UI thread only when
     * dateChanged flips, so a day that has not changed causes no redraw.
     */
    inner class RefreshThread : Thread() {
        var stopped = false
        /**
         * Sets stopped on top of the normal interrupt, so the loop also exits when the interrupt
         * arrives while the thread is not sleeping.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            while (true) {
                try {
                    // Checked at the top of each pass. An interrupt during sleep is caught below
                    // and also ends the loop.
                    if (stopped) break
                    // Skips the day check while either panel is missing or offline, but still
                    // sleeps before the next pass.
                    if (mainDevicePanel != null && subDevicePanel != null) {
                        if (mainDevicePanel!!.isTakeOn && subDevicePanel != null && subDevicePanel!!.isTakeOn) {
                            // Flags a last reading from another day (home time zone) and refreshes the view when that changes
                            val nowTimeStamp = System.currentTimeMillis()
                            // Business.mHome must be set, because its timeZone id decides where
                            // midnight falls. Year, month and day are compared field by field,
                            // with the month shifted to 1-12.
                            val cal = Calendar.getInstance(TimeZone.getTimeZone(Business.mHome!!.timeZone))
                            cal.timeInMillis = nowTimeStamp
                            val todayYear = cal.get(Calendar.YEAR)
                            val todayMonth = cal.get(Calendar.MONTH) + 1
                            val todayDay = cal.get(Calendar.DAY_OF_MONTH)
                            
                            // A null panel time becomes 0, the epoch, whose day never matches
                            // today, so dateChanged turns true. For example, a statusTime at 23:50
                            // yesterday in home time and a current time of 00:05 give different
                            // days.
                            cal.timeInMillis = subDevicePanel?.statusTime ?: 0L
                            val lastYear = cal.get(Calendar.YEAR)
                            val lastMonth = cal.get(Calendar.MONTH) + 1
                            val lastDay = cal.get(Calendar.DAY_OF_MONTH)

                            if (todayYear != lastYear || todayMonth != lastMonth || todayDay != lastDay) {
                                // Only the change of state triggers a redraw. Later passes on the
                                // same day leave the UI alone.
                                if (!dateChanged) {
                                    dateChanged = true
                                    // When activity is null, the safe call skips runOnUiThread, so
                                    // no redraw is posted.
                                    if (isAttachedToActivity()) {
                                        activity?.runOnUiThread {
                                            updateDisplayValues()
                                        }
                                    }
                                }
                            } else {
                                // When the reading's day matches today again, the flag is cleared
                                // and the panel is redrawn once more, so the stored highs and lows
                                // come back.
                                if (dateChanged) {
                                    dateChanged = false
                                    if (isAttachedToActivity()) {
                                        activity?.runOnUiThread {
                                            updateDisplayValues()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The five-second interval. An interrupt here throws InterruptedException,
                    // which is caught below.
                    sleep(5000)
                } catch (e: InterruptedException) {
                    // Ends the thread for good. The same thread object is never started again.
                    stopped = true
                    break
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops RefreshThread. Without this call it would keep polling and posting
        // updateDisplayValues after the fragment is destroyed.
        refreshThread.interrupt()
    }

    override fun bindListeners() {
        btnBack.onClick {
            popBackStack()
        }
        btnSettings.onClick {
            // The settings screen receives the device id and address under the keys "MID" and
            // "addr", the same keys the history chart uses.
            startFragment(HCS999FRF_PSettingsFragment().apply { arguments = Bundle().apply {
                putString("MID", deviceId)
                putInt("addr", subAddress)
            } })
        }
        // Toggling the switch changes tvDew between dew point (unchecked) and heat index
        // (checked). The whole panel is redrawn to do it.
        cbSwitch.setOnCheckedChangeListener { _, _ ->
            updateDisplayValues()
        }
        historyLayout.onClick {
            val bundle = Bundle().apply {
                putString("MID", deviceId)
                putInt("addr", subAddress)
            }
            // ChartWebActivity receives the keys inside a nested Bundle under the extra "data",
            // not as top-level extras.
            startActivity(Intent(requireContext(),ChartWebActivity::class.java).apply {
                putExtra("data",bundle)
            })
        }
    }

    /**
     * Repeats the lookups from onCreate, then does a full redraw. It is called from onResume and
     * on UPDATE_HOME_FRAGMENT events.
     */
    fun reloadDevices() {
        mainDevice = Business.getMainDevice(deviceId)
        mainDevice ?: let {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, subAddress)
        subDevice ?: let {
            activity?.finish()
            return
        }
        subDevicePanel = Business.getSubDevicePanel(Business.getDeviceList(), deviceId, subAddress, 1,0)
        mainDevicePanel = Business.getMainDevicePanel(Business.getDeviceList(), deviceId)
        updateDisplayValues()
    }

    /**
     * Parses subDevice.style as the comma-separated fields color,alpha,image, for example
     * "FF8800,80,bg/x.png". It then tints every label and icon and rebuilds the llContent
     * background. Invalid fields are logged and leave the earlier value in place.
     */
    fun updateTextColors() {
        subDevice?.style?.let {
            if(it.isNotEmpty()){
                val styleMap = it.split(",")
                // Only a first field of six characters is tried. Anything else keeps panelColorHex
                // as it was.
                if (styleMap[0].length == 6){
                    try {
                        // parseColor is called only to validate the field. It throws
                        // IllegalArgumentException for text that is not valid hex, and the field
                        // is stored only when it passes.
                        Color.parseColor("#" + styleMap[0])
                        panelColorHex = styleMap[0]
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(TAG, "字体颜色错误")
                    }
                }
                try {
                    if (styleMap.size > 1){
                        // Parsed in radix 16, so "64" gives 100 and "FF" gives 255. A failed parse
                        // leaves backgroundAlpha unchanged.
                        backgroundAlpha = Integer.parseInt(styleMap[1],16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }
                // A missing third field keeps the earlier path rather than clearing it.
                if (styleMap.size > 2){
                    backgroundImagePath = styleMap[2]
                }
            }
        }
        // Online panels use the style color. Offline panels fall back to defaultColorHex.
        var txtColor = defaultColorHex
        if (subDevicePanel != null && mainDevicePanel != null && subDevicePanel!!.isTakeOn && mainDevicePanel!!.isTakeOn){
            txtColor = panelColorHex
        }
        val color = Color.parseColor("#$txtColor")
        // All tinting is skipped when the color matches lastColor, so repeated redraws with the
        // same color do no tinting work.
        if (color != lastColor){
            tvBigTemp.setTextColor(color)
            tvSmallTemp.setTextColor(color)
            tvTempUnit.setTextColor(color)
            tvMaxTemp.setTextColor(color)
            tvMinTemp.setTextColor(color)
            tvBigRH.setTextColor(color)
            tvSmallRH.setTextColor(color)
            tvRHUnit.setTextColor(color)
            tvMaxHumidity.setTextColor(color)
            tvMinHumidity.setTextColor(color)
            tvBigAirPressure.setTextColor(color)
            tvSmallAirPressure.setTextColor(color)
            tvMaxAirPressure.setTextColor(color)
            tvMinAirPressure.setTextColor(color)
            tvAirPressureUnit.setTextColor(color)
            tvMinAirPressureUnit1.setTextColor(color)
            tvMaxAirPressureUnit1.setTextColor(color)
            tvMinAirPressureUnit2.setTextColor(color)
            tvMaxAirPressureUnit2.setTextColor(color)
            tvDewTitle.setTextColor(color)
            tvDew.setTextColor(color)
            tvFeelLikeTitle.setTextColor(color)
            tvFeelLike.setTextColor(color)
            ssdHintText.setTextColor(color)
            viewLine1.setBackgroundColor(color)
            viewLine2.setBackgroundColor(color)
            // SRC_IN keeps each icon's shape and replaces its colors with the text color.
            ivTemp.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
            ivTempTrend.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
            ivHumidity.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
            ivHumTrend.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
            ivAirPressure.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
            ivAirPressureTrend.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
            ivStatus1.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
            ivStatus2.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)

            // mutate() gives this drawable its own state, so the color filter does not spread to
            // other users of the same resource.
            val highPre = resources.getDrawable(R.mipmap.img_high_value).mutate()
            highPre.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            // setCompoundDrawables needs explicit bounds. Here they are 85% of the minimum size,
            // so 40x40 becomes 34x34 after toInt truncation.
            highPre.setBounds(0, 0, (highPre.minimumWidth * 0.85f).toInt(), (highPre.minimumHeight * 0.85f).toInt())
            // One drawable instance is shared by the three high labels, and lowPre is shared by
            // the three low labels.
            tvMaxHumidity.setCompoundDrawables(highPre, null, null, null)
            tvMaxTemp.setCompoundDrawables(highPre, null, null, null)
            tvMaxAirPressure.setCompoundDrawables(highPre, null, null, null)

            val lowPre = resources.getDrawable(R.mipmap.img_low_value).mutate()
            lowPre.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            lowPre.setBounds(0, 0, (lowPre.minimumWidth * 0.85f).toInt(), (lowPre.minimumHeight * 0.85f).toInt())
            tvMinHumidity.setCompoundDrawables(lowPre, null, null, null)
            tvMinTemp.setCompoundDrawables(lowPre, null, null, null)
            tvMinAirPressure.setCompoundDrawables(lowPre, null, null, null)

            lastColor = color
        }
        // Unlike the cached tint, the background is rebuilt on every call. Online panels get the
        // styled image and offline panels get a fixed resource.
        if (subDevicePanel != null && mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn) {
            if (backgroundImagePath.isNotEmpty()) {
                // Glide loads asynchronously. llContent.background is replaced only when
                // onResourceReady fires, so the earlier background stays until then.
                val builder = Glide.with(this).asBitmap()
                builder.load("${Business.IMAGE_URL}$backgroundImagePath")
                    .into(object : BitmapTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap) {
                            // The loaded bitmap gets its alpha adjusted and is overlaid with
                            // img_bg_mask. The mask and the alpha bitmap are recycled after the
                            // BitmapDrawable has been built from the overlay result.
                            val mergedBitmap = BitmapUtils.setBitmapAlpha(resource, backgroundAlpha)
                            val mask = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            llContent.background = BitmapDrawable(resources, BitmapUtils.overlayBitmap(mergedBitmap, mask))
                            mask.recycle()
                            mergedBitmap.recycle()
                        }

                        // Empty, so nothing is reset when Glide releases the target, and the
                        // background keeps its last bitmap.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
            } else {
                // The same alpha and mask steps as the remote path, applied synchronously to the
                // bundled background.
                val srcBmp = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_hcs999frf)
                val mergedBitmap = BitmapUtils.setBitmapAlpha(srcBmp, backgroundAlpha)
                val mask = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                llContent.background = BitmapDrawable(resources, BitmapUtils.overlayBitmap(mergedBitmap, mask))
                srcBmp.recycle()
                mask.recycle()
                mergedBitmap.recycle()
            }
        } else {
            // The offline background ignores the style's image and alpha.
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }
    }

    /**
     * Redraws every reading from subDevicePanel. If subDevicePanel is null, only the colors and
     * the cleared warnings change. mainDevicePanel, subDevice and Business.mHome are used with !!,
     * so they must be non-null whenever subDevicePanel is set.
     */
    fun updateDisplayValues() {
        updateTextColors()
        // Warnings are cleared first. Below, they are raised again only for the conditions this
        // reading still meets.
        warningView.clearWarnings()
        subDevicePanel?.let {
            tvTitle.text = it.name
            // The thresholds and on/off flags come from subDevice.weatherSensorWarningParam,
            // turned into a WarningBean.
            val warning = WarningBean.getWarningBeanByParam(subDevice!!.weatherSensorWarningParam)
            // A temperatureUnit of 0 selects the Celsius text, and any other value selects the
            // Fahrenheit text.
            val unitText = if (Business.mHome!!.temperatureUnit == 0){
                TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
            }else{
                TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
            }
            tvTempUnit.text = unitText
            var tempIsNormal = false
            // A displayTemperature of 5000.0f, or either panel offline, shows "--". The values
            // 32767.0f and -32768.0f show "HH" and "LL".
            if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.displayTemperature != 5000.0f) {
                // HH raises the high-temperature warning whenever that warning is on, without
                // comparing against the threshold.
                if (it.displayTemperature == 32767.0f){
                    tempIsNormal = false
                    tvBigTemp.text = "HH"
                    tvSmallTemp.text = ""
                    if (warning.isHighTempOn){
                        warningView.setHighTempWarning(true)
                    }
                }else if (it.displayTemperature == -32768.0f){
                    // LL can raise both the low-temperature warning and the freeze warning.
                    tempIsNormal = false
                    tvBigTemp.text = "LL"
                    tvSmallTemp.text = ""
                    if (warning.isLowTempOn){
                        warningView.setLowTempWarning(true)
                    }
                    if (warning.isFreezeOn){
                        warningView.setFreezeWarning(true)
                    }
                }else{
                    // Only this branch marks the temperature as valid. The high, low and derived
                    // values below depend on that.
                    tempIsNormal = true
                    // Example: 23.46f becomes 23.459999... as a double, and rounding HALF_UP to
                    // one place gives "23.5". The last two characters ".5" go to tvSmallTemp and
                    // "23" goes to tvBigTemp. A value of -3.0f gives "-3" and ".0".
                    val tempString = BigDecimal(it.displayTemperature.toDouble())
                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                        .toString()
                    tvBigTemp.text = tempString.substring(0, tempString.length - 2)
                    tvSmallTemp.text = tempString.substring(tempString.length - 2, tempString.length)
                    // The temperature thresholds are inclusive (>= and <=). The humidity
                    // thresholds below are strict.
                    if (warning.isHighTempOn && it.displayTemperature >= warning.displayHighTemp){
                        warningView.setHighTempWarning(true)
                    }
                    if (warning.isLowTempOn && it.displayTemperature <= warning.displayLowTemp){
                        warningView.setLowTempWarning(true)
                    }
                    if (warning.isFreezeOn && it.displayTemperature <= warning.displayFreezeTemp){
                        warningView.setFreezeWarning(true)
                    }
                }
            } else {
                tempIsNormal = false
                tvBigTemp.text = "--"
                tvSmallTemp.text = ""
            }
            //最大值
            val tempMax = if (!mainDevicePanel!!.isTakeOn || !it.isTakeOn  || it.maxTemperature == 5000f){
                // This is the case with no stored high (5000f) or an offline panel. A valid
                // current reading is shown, otherwise "--" with the unit. Both inner branches give
                // the same text because showStaleValue is true.
                if (dateChanged && tempIsNormal) {
                    val tempString = BigDecimal(it.displayTemperature.toDouble())
                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                        .toString()
                    "$tempString${unitText}"
                }else{
                    if (showStaleValue && tempIsNormal) {
                        val tempString = BigDecimal(it.displayTemperature.toDouble())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString()
                        "$tempString${unitText}"
                    }else{
                        "--$unitText"
                    }
                }
            } else {
                // This is the case with a stored high. After a day change, a valid current reading
                // replaces it. Otherwise stored HH or LL markers win, then the larger of the
                // current and stored values. Example: current 25.3 and stored 24.8 gives 25.3 plus
                // the unit.
                if (dateChanged && tempIsNormal) {
                    val tempString = BigDecimal(it.displayTemperature.toDouble())
                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                        .toString()
                    "$tempString${unitText}"
                }else if (it.maxTemperature == 32767f) {
                    "HH$unitText"
                }else if (it.maxTemperature == -32768f) {
                    "LL$unitText"
                }else{
                    if (showStaleValue && tempIsNormal && it.displayTemperature > it.maxTemperature) {
                        val tempString = BigDecimal(it.displayTemperature.toDouble())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString()
                        "$tempString${unitText}"
                    }else{
                        val tempString = BigDecimal(it.maxTemperature.toDouble())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString()
                        "$tempString${unitText}"
                    }
                }
            }
            // UnitSpan(0.2f, 2) covers only the last character of the text. With a unit string
            // longer than one character, only its final character gets the span.
            val tempMaxSpannableString = SpannableString(tempMax)
            tempMaxSpannableString.setSpan(
                UnitSpan(0.2f, 2),
                tempMax.length - 1,
                tempMax.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvMaxTemp.text = tempMaxSpannableString
            //最小值
            val tempMin = if (!mainDevicePanel!!.isTakeOn || !it.isTakeOn  || it.minTemperature == 5000f){
                // Follows the high-value logic with the comparison reversed. A valid current
                // reading below the stored low replaces it.
                if (dateChanged && tempIsNormal) {
                    val tempString = BigDecimal(it.displayTemperature.toDouble())
                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                        .toString()
                    "$tempString${unitText}"
                }else{
                    if (showStaleValue && tempIsNormal) {
                        val tempString = BigDecimal(it.displayTemperature.toDouble())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString()
                        "$tempString${unitText}"
                    }else{
                        "--$unitText"
                    }
                }
            } else {
                if (dateChanged && tempIsNormal) {
                    val tempString = BigDecimal(it.displayTemperature.toDouble())
                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                        .toString()
                    "$tempString${unitText}"
                }else if (it.minTemperature == 32767f) {
                    "HH$unitText"
                }else if (it.minTemperature == -32768f) {
                    "LL$unitText"
                }else{
                    if (showStaleValue && tempIsNormal && it.displayTemperature < it.minTemperature) {
                        val tempString = BigDecimal(it.displayTemperature.toDouble())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString()
                        "$tempString${unitText}"
                    }else{
                        val tempString = BigDecimal(it.minTemperature.toDouble())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString()
                        "$tempString${unitText}"
                    }
                }
            }
            val tempMinSpannableString = SpannableString(tempMin)
            tempMinSpannableString.setSpan(
                UnitSpan(0.2f, 2),
                tempMin.length - 1,
                tempMin.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvMinTemp.text = tempMinSpannableString
            //----------------湿度-------------------------------------
            var humidityIsNormal = false
            // A humidity of -1, or either panel offline, shows "--". The value is printed as an
            // integer with no decimal split, so this method never writes tvSmallRH.
            if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.humidity != -1) {
                tvBigRH.text = "${it.humidity}"
                humidityIsNormal = true
                // The comparisons are strict, against thresholds truncated by toInt(). With
                // highHumidity 70.9 the limit is 70, so 71 raises the warning and 70 does not.
                if (warning.isHighHumidityOn && it.humidity > warning.highHumidity.toInt()){
                    warningView.setHighHumidityWarning(true)
                }
                if (warning.isLowHumidityOn && it.humidity < warning.lowHumidity.toInt()){
                    warningView.setLowHumidityWarning(true)
                }
            } else {
                tvBigRH.text = "--"
                humidityIsNormal = false
            }
            //最大值
            val humidityMax = if (!mainDevicePanel!!.isTakeOn || !it.isTakeOn || it.maxHumidity == -1){
                // With no stored high (-1), the current humidity is shown with "%" when it is
                // valid, otherwise "--%".
                if (dateChanged && humidityIsNormal) {
                    "${it.humidity}%"
                }else{
                    if (showStaleValue && humidityIsNormal) {
                        "${it.humidity}%"
                    }else{
                        "--%"
                    }
                }
            } else {
                if (dateChanged && humidityIsNormal) {
                    "${it.humidity}%"
                }else{
                    // Example: current 65 and stored high 62 gives "65%". After a day change, the
                    // current value is shown whatever the stored one is.
                    if (showStaleValue && humidityIsNormal && it.humidity > it.maxHumidity) {
                        "${it.humidity}%"
                    }else{
                        "${it.maxHumidity}%"
                    }
                }
            }
            // Here the span covers the "%" sign, which is index 2 to 3 of "65%".
            val humidityMaxSpannableString = SpannableString(humidityMax)
            humidityMaxSpannableString.setSpan(
                UnitSpan(0.2f, 2),
                humidityMax.length - 1,
                humidityMax.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvMaxHumidity.text = humidityMaxSpannableString
            //最小值
            val humidityMin = if (!mainDevicePanel!!.isTakeOn || !it.isTakeOn || it.minHumidity == -1){
                if (dateChanged && humidityIsNormal) {
                    "${it.humidity}%"
                }else{
                    if (showStaleValue && humidityIsNormal) {
                        "${it.humidity}%"
                    }else{
                        "--%"
                    }
                }
            } else {
                if (dateChanged && humidityIsNormal) {
                    "${it.humidity}%"
                }else{
                    if (showStaleValue && humidityIsNormal && it.humidity < it.minHumidity) {
                        "${it.humidity}%"
                    }else{
                        "${it.minHumidity}%"
                    }
                }
            }
            val humidityMinSpannableString = SpannableString(humidityMin)
            humidityMinSpannableString.setSpan(
                UnitSpan(0.2f, 2),
                humidityMin.length - 1,
                humidityMin.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvMinHumidity.text = humidityMinSpannableString
            //-----------------------气压-----------------------------------------------------------------------------------------------------------------
            var airPressureIsNormal = false
            // airPressureUnit values 1 and 2 select their own unit texts. Any other value uses the
            // PA text, which is split on '/' below.
            val airPressureUnitString = when (Business.mHome!!.airPressureUnit) {
                1 -> TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                2 -> TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                else -> TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
            }
            // Decimal places per unit are 2 for unit 1 and none otherwise. Example: 1013.25 with
            // unit 0 rounds HALF_UP to "1013", and 29.921 with unit 1 gives "29.92".
            val airPressureDecimal = when (Business.mHome!!.airPressureUnit) {
                1 -> 2
                2 -> 0
                else -> 0
            }
            // For unit 0, only the text before '/' becomes the main unit label, and the text after
            // '/' goes to tvSmallAirPressure and the Unit2 labels. Other units show the whole text
            // and blank those labels.
            val mAirPressureUnit = if (Business.mHome!!.airPressureUnit != 0)
                airPressureUnitString else airPressureUnitString.split("/")[0]
            tvAirPressureUnit.text = mAirPressureUnit
            tvMaxAirPressureUnit1.text = mAirPressureUnit
            tvMinAirPressureUnit1.text = mAirPressureUnit
            // A displayAirPressure of 0, or either panel offline, shows "--". The values 32767f
            // and 32768f show "HH" and "LL" and set airPressureIsNormal to false.
            if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.displayAirPressure != 0f) {
                airPressureIsNormal = it.displayAirPressure != 32767f && it.displayAirPressure != 32768f
                when(Business.mHome!!.airPressureUnit){
                    1 -> {
                        tvMinAirPressureUnit2.text = ""
                        tvMaxAirPressureUnit2.text = ""
                        if (it.displayAirPressure == 32767f) {
                            tvBigAirPressure.text = "HH"
                            tvSmallAirPressure.text = ""
                        }else if (it.displayAirPressure == 32768f) {
                            tvBigAirPressure.text = "LL"
                            tvSmallAirPressure.text = ""
                        }else{
                            val pressureString = BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                                BigDecimal.ROUND_HALF_UP).toString()
                            // With two decimals, the last three characters are split off, so
                            // "29.92" gives "29" and ".92".
                            tvBigAirPressure.text = pressureString.substring(0, pressureString.length - 3)
                            tvSmallAirPressure.text = pressureString.substring(pressureString.length - 3, pressureString.length)
                        }
                    }
                    0 -> {
                        if (it.displayAirPressure == 32767f) {
                            tvBigAirPressure.text = "HH"
                            // For unit 0, the secondary unit labels are filled in every case, HH
                            // and LL included.
                            tvSmallAirPressure.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[1]
                            tvMinAirPressureUnit2.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[1]
                            tvMaxAirPressureUnit2.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[1]
                        }else if (it.displayAirPressure == 32768f) {
                            tvBigAirPressure.text = "LL"
                            tvSmallAirPressure.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[1]
                            tvMinAirPressureUnit2.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[1]
                            tvMaxAirPressureUnit2.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[1]
                        }else{
                            // Unit 0 puts the whole rounded number in tvBigAirPressure, because
                            // with no decimals there is nothing to split.
                            val pressureString = BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                                BigDecimal.ROUND_HALF_UP).toString()
                            tvBigAirPressure.text = pressureString
                            val str = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                            tvSmallAirPressure.text = str.split("/")[1]
                            tvMinAirPressureUnit2.text = str.split("/")[1]
                            tvMaxAirPressureUnit2.text = str.split("/")[1]
                        }
                    }
                    else -> {
                        // Units other than 0 and 1 also round to whole numbers. This branch prints
                        // the rounded value as is and blanks the secondary labels.
                        val pressureString = BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                            BigDecimal.ROUND_HALF_UP).toString()
                        tvBigAirPressure.text = pressureString
                        tvSmallAirPressure.text = ""
                        tvMinAirPressureUnit2.text = ""
                        tvMaxAirPressureUnit2.text = ""
                    }
                }

            } else {
                // With no reading to show, only unit 0 keeps the text after '/' in the secondary
                // labels. Other units blank them.
                tvBigAirPressure.text = "--"
                airPressureIsNormal = false
                when(Business.mHome!!.airPressureUnit){
                    0 -> {
                        val str = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                        tvSmallAirPressure.text = str.split("/")[1]
                        tvMinAirPressureUnit2.text = str.split("/")[1]
                        tvMaxAirPressureUnit2.text = str.split("/")[1]
                    }
                    else -> {
                        tvSmallAirPressure.text = ""
                        tvMinAirPressureUnit2.text = ""
                        tvMaxAirPressureUnit2.text = ""
                    }
                }
            }
            //最大值
            val airPressureMax = if (!mainDevicePanel!!.isTakeOn || !it.isTakeOn || it.maxAirPressure == 0f){
                // The pressure high and low follow the temperature pattern but without the unit
                // appended. A stored 0 means no extreme is recorded.
                if (dateChanged && airPressureIsNormal) {
                    BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                        BigDecimal.ROUND_HALF_UP).toString()
                }else{
                    if (showStaleValue && airPressureIsNormal) {
                        BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                            BigDecimal.ROUND_HALF_UP).toString()
                    }else{
                        "--"
                    }
                }
            } else {
                if (dateChanged && airPressureIsNormal) {
                    BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                        BigDecimal.ROUND_HALF_UP).toString()
                }else{
                    // Stored HH or LL markers are checked only after the day-change case, so on a
                    // new day a valid current reading hides them.
                    if (it.maxAirPressure == 32767f) {
                        "HH"
                    }else if (it.maxAirPressure == 32768f) {
                        "LL"
                    }else{
                        if (showStaleValue && airPressureIsNormal && it.displayAirPressure > it.maxAirPressure) {
                            BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                                BigDecimal.ROUND_HALF_UP).toString()
                        }else{
                            BigDecimal(it.maxAirPressure.toDouble()).setScale(airPressureDecimal,
                                BigDecimal.ROUND_HALF_UP).toString()
                        }
                    }
                }
            }
            tvMaxAirPressure.text = airPressureMax
            //最小值
            val airPressureMin = if (!mainDevicePanel!!.isTakeOn || !it.isTakeOn || it.minAirPressure == 0f){
                if (dateChanged && airPressureIsNormal) {
                    BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                        BigDecimal.ROUND_HALF_UP).toString()
                }else{
                    if (showStaleValue && airPressureIsNormal) {
                        BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                            BigDecimal.ROUND_HALF_UP).toString()
                    }else{
                        "--"
                    }
                }
            } else {
                if (dateChanged && airPressureIsNormal) {
                    BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                        BigDecimal.ROUND_HALF_UP).toString()
                }else{
                    if (it.minAirPressure == 32767f) {
                        "HH"
                    }else if (it.minAirPressure == 32768f) {
                        "LL"
                    }else{
                        // Example with unit 0: current 1008.4 and stored low 1010.0 gives "1008".
                        if (showStaleValue && airPressureIsNormal && it.displayAirPressure < it.minAirPressure) {
                            BigDecimal(it.displayAirPressure.toDouble()).setScale(airPressureDecimal,
                                BigDecimal.ROUND_HALF_UP).toString()
                        }else{
                            BigDecimal(it.minAirPressure.toDouble()).setScale(airPressureDecimal,
                                BigDecimal.ROUND_HALF_UP).toString()
                        }
                    }
                }
            }
            tvMinAirPressure.text = airPressureMin
            //----------------------趋势-------------------------------------------------------------------------------------------------
            //温度趋势
            if (mainDevicePanel!!.isTakeOn && it.isTakeOn){
                // Trend code 2 shows the up arrow and code 3 the down arrow, and any other code
                // hides the arrow. INVISIBLE keeps the arrow's space, so the views next to it do
                // not move.
                when(it.temperatureTrend) {
                    2 -> {
                        ivTempTrend.visibility = View.VISIBLE
                        ivTempTrend.setImageResource(R.mipmap.img_trend_up)
                    }
                    3 -> {
                        ivTempTrend.visibility = View.VISIBLE
                        ivTempTrend.setImageResource(R.mipmap.img_trend_down)
                    }
                    else ->ivTempTrend.visibility = View.INVISIBLE
                }
                when(it.humidityTrend) {
                    2 -> {
                        ivHumTrend.visibility = View.VISIBLE
                        ivHumTrend.setImageResource(R.mipmap.img_trend_up)
                    }
                    3 -> {
                        ivHumTrend.visibility = View.VISIBLE
                        ivHumTrend.setImageResource(R.mipmap.img_trend_down)
                    }
                    else ->ivHumTrend.visibility = View.INVISIBLE
                }
                when(it.airPressureTrend) {
                    2 -> {
                        ivAirPressureTrend.visibility = View.VISIBLE
                        ivAirPressureTrend.setImageResource(R.mipmap.img_trend_up)
                    }
                    3 -> {
                        ivAirPressureTrend.visibility = View.VISIBLE
                        ivAirPressureTrend.setImageResource(R.mipmap.img_trend_down)
                    }
                    else ->ivAirPressureTrend.visibility = View.INVISIBLE
                }
            }else{
                // Offline panels hide all three arrows.
                ivTempTrend.visibility = View.INVISIBLE
                ivHumTrend.visibility = View.INVISIBLE
                ivAirPressureTrend.visibility = View.INVISIBLE
            }

            // On the first pass only, the heat index switch is checked if a heat index can be
            // computed. firstLoad is cleared first, so a nested updateDisplayValues call from the
            // checkbox listener skips this block.
            if (firstLoad){
                firstLoad = false
                // temperatureF is checked against the same special values as displayTemperature,
                // and humidity against -1. A heatIndex result of -1.0 also leaves the switch
                // unchecked.
                val index = if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.temperatureF != 5000f &&
                    it.temperatureF != 32767f && it.temperatureF != -32768f && it.humidity != -1){
                    BundleUtils.heatIndex(it.humidity,it.temperatureF,Business.mHome!!.temperatureUnit)
                }else{
                    -1.0
                }
                if (index != -1.0) {
                    cbSwitch.isChecked = true
                }
            }
            //----------------露点----------------------------------------------------------
            if (!cbSwitch.isChecked){
                // Dew point mode. temperatureF is passed together with the home temperatureUnit,
                // and a result of -1.0f shows "--".
                tvDewTitle.text = TextManager.TextLookup.getText(StringKey.WEATHER_DEW_POINT)
                val dewPoint = if (!mainDevicePanel!!.isTakeOn || !it.isTakeOn || it.temperatureF == 5000f ||
                    it.temperatureF == 32767f || it.temperatureF == -32768f || it.humidity == -1){
                    "--$unitText"
                }else{
                    // Example: a dew point of 12.34f is shown as 12.3 with the unit text appended.
                    // The span below then styles the last character.
                    BundleUtils.dewPoint(it.humidity, it.temperatureF,Business.mHome!!.temperatureUnit).let { dew ->
                        if (dew != -1.0f) {
                            "${BigDecimal(dew.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unitText"
                        }else "--$unitText"
                    }
                }
                val dewPointSpannableString = SpannableString(dewPoint)
                dewPointSpannableString.setSpan(
                    UnitSpan(0.2f, 2),
                    dewPoint.length - 1,
                    dewPoint.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                tvDew.text = dewPointSpannableString
            }else{
                // Heat index mode uses the same tvDewTitle and tvDew and the same validity checks.
                // heatIndex returns a Double, so it is compared with -1.0.
                tvDewTitle.text = TextManager.TextLookup.getText(StringKey.WEATHER_HEAT_INDEX)
                val dewPoint = if (!mainDevicePanel!!.isTakeOn || !it.isTakeOn || it.temperatureF == 5000f ||
                    it.temperatureF == 32767f || it.temperatureF == -32768f || it.humidity == -1){
                    "--$unitText"
                }else{
                    BundleUtils.heatIndex(it.humidity, it.temperatureF,Business.mHome!!.temperatureUnit).let { dew ->
                        if (dew != -1.0){
                            "${BigDecimal(dew).setScale(1, BigDecimal.ROUND_HALF_UP)}$unitText"
                        }else "--$unitText"
                    }
                }
                val dewPointSpannableString = SpannableString(dewPoint)
                dewPointSpannableString.setSpan(
                    UnitSpan(0.2f, 2),
                    dewPoint.length - 1,
                    dewPoint.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                tvDew.text = dewPointSpannableString
            }
            //----------------体感温度----------------------------------------------------------
            val feelIndex = if (!mainDevicePanel!!.isTakeOn || !it.isTakeOn|| it.temperatureF == 5000f ||
                it.temperatureF == 32767f || it.temperatureF == -32768f || it.humidity == -1){
                "--$unitText"
            }else{
                // Here temperatureF comes before humidity, unlike in the dewPoint and heatIndex
                // calls. The result has no -1 check and is always rounded to one place.
                BundleUtils.feelsLikeTemperature(it.temperatureF, it.humidity,Business.mHome!!.temperatureUnit).let { feel ->
                    "${BigDecimal(feel).setScale(1, BigDecimal.ROUND_HALF_UP)}$unitText"
                }
            }
            val feelIndexSpannableString = SpannableString(feelIndex)
            feelIndexSpannableString.setSpan(
                UnitSpan(0.2f, 2),
                feelIndex.length - 1,
                feelIndex.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvFeelLike.text = feelIndexSpannableString
            //----------------舒适度----------------------------------------------------------
            if (!mainDevicePanel!!.isTakeOn || !it.isTakeOn|| it.temperatureF == 5000f ||
                it.temperatureF == 32767f || it.temperatureF == -32768f || it.humidity == -1){
                // With no valid reading, the comfort dial is hidden and redrawn through
                // postInvalidate, and the hint text is cleared.
                comfortIndexView.showIndex = false
                comfortIndexView.postInvalidate()
                ssdHintText.text = ""
            }else{
                // comfortIndex gets temperatureF and humidity without the home unit. The result is
                // rounded HALF_UP to an Int, so 64.5 becomes 65, which falls in 59..70 and selects
                // WEATHER_NICE_HINT.
                val index = BundleUtils.comfortIndex(it.temperatureF,it.humidity).let { comfort ->
                    BigDecimal(comfort).setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
                }
                comfortIndexView.setComfortIndex(index)
                // The ranges are contiguous. For example, 25 selects COLD_4, 26 selects COLD_3, 85
                // selects HOT_3 and 86 selects HOT_4.
                val comfortText = when(index){
                    in Int.MIN_VALUE..25 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_4_HINT)
                    in 26..38 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_3_HINT)
                    in 39..50 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_2_HINT)
                    in 51..58 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_1_HINT)
                    in 59..70 -> TextManager.TextLookup.getText(StringKey.WEATHER_NICE_HINT)
                    in 71..75 -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_1_HINT)
                    in 76..79 -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_2_HINT)
                    in 80..85 -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_3_HINT)
                    in 86..Int.MAX_VALUE -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_4_HINT)
                    else ->""
                }
                // The text and marquee setup change only when the hint changes, so a redraw with
                // the same hint does not restart the scrolling.
                if (ssdHintText.text != comfortText) {
                    ssdHintText.text = comfortText
                    ssdHintText.ellipsize = TextUtils.TruncateAt.MARQUEE
                    ssdHintText.setSingleLine()
                    // Marquee text scrolls only while the TextView is selected or focused, so
                    // isSelected is set after setSingleLine and the MARQUEE ellipsize.
                    ssdHintText.isSelected = true
                    ssdHintText.isFocusable=true
                    ssdHintText.isFocusableInTouchMode=true
                }
            }
        }

    }

    /**
     * EventBus delivers these messages on the main thread. Only messages whose target is "multi"
     * are handled, and other actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.target == "multi") {
            when (msg.action) {
                // Status updates redraw from the panel objects already held, without fetching them
                // again. UPDATE_HOME_FRAGMENT also reads the devices and panels again. Both run
                // through runAfterAnimation.
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> {
                    runAfterAnimation {
                        updateDisplayValues()
                    }
                }
                Action.UPDATE_HOME_FRAGMENT -> runAfterAnimation { reloadDevices() }
                else -> {

                }
            }
        }
    }

}
