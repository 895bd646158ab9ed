/*
 * Shows one sensor sub-device's readings: current, minimum and maximum temperature and humidity,
 * trend arrows, dew point or heat index, apparent temperature, and a comfort index with a hint. It
 * also raises temperature and humidity warnings against the sub-device's warning parameters.
 * onCreate parses the id argument and loads the main device, the sub-device and their panels from
 * Business. onResume, the EventBus handler and the switch listener all redraw through refreshData,
 * which first calls applyTheme to pick colors and the background, and most readings fall back to
 * "--" unless both panels report isTakeOn. A background thread started in initViews and stopped in
 * onDestroy sets isStatusOld when the panel's status time falls on another calendar day than now,
 * which makes the min/max fields show the current reading instead.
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

import common.ActivityUtils
import contract.SecondSensorView
import app.ui.onClick
import presenter.SecondSensorPresenter
import product.ProductCodes
import span.SuffixSpan
import app.image.BitmapTarget
import app.text.BitmapUtils
import utils.ComfortCalc
import app.text.Logger
import text.StringKey
import app.text.TextManager

import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the SecondSensorView for SecondSensorPresenter. The presenter is created in initViews
 * and re-linked to this view in every onResume.
 */
class HCS999FRFFragment : BaseMvpFragment<SecondSensorPresenter>(), SecondSensorView {
    override fun getLayoutId(): Int = R.layout.fragment_hcs999frf

    /**
     * deviceId and subDeviceAddr are parsed from the "id" argument in onCreate and are the keys
     * for every Business lookup here and for the settings and history screens. subDeviceAddr stays
     * 1 when the argument is missing or empty.
     */
    private var deviceId: String = ""
    private var subDeviceAddr: Int = 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * These are panel snapshots taken from Business.getDeviceList(). Their isTakeOn flags decide
     * what is shown online, both here and in DayChangeThread, which reads them from its own
     * thread.
     */
    private var subDevicePanel: DevicePanel? = null
    private var mainDevicePanel: DevicePanel? = null
    /**
     * Comes from the "new_device" argument. Only when it is true does initViews ask the presenter
     * for warning parameters.
     */
    private var isNewDevice = false

    private lateinit var llContent: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSettings: ImageButton

    private lateinit var ivTemp: ImageView
    private lateinit var ivHumidity: ImageView
    private lateinit var bigTempText: TextView
    private lateinit var tvSmallTemp: TextView
    private lateinit var tvTempUnit: TextView
    private lateinit var ivTempTrend: ImageView
    private lateinit var tvMinTemp: TextView
    private lateinit var tvMaxTemp: TextView
    private lateinit var tvBigRH: TextView
    private lateinit var tvSmallRH: TextView
    private lateinit var tvRHUnit: TextView
    private lateinit var ivHumTrend: ImageView
    private lateinit var tvMinHumidity: TextView
    private lateinit var tvMaxHumidity: TextView
    private lateinit var ivStatus1: ImageView

    private lateinit var tvDewTitle: TextView
    private lateinit var tvDewPoint: TextView
    private lateinit var ivStatus2: ImageView
    private lateinit var tvFeelLikeTitle: TextView
    private lateinit var tvFeelLike: TextView

    private lateinit var viewLine1: View
    private lateinit var viewLine2: View
    private lateinit var cbSwitch: CheckBox
    private lateinit var comfortIndexView: ComfortIndexView
    private lateinit var tvSsdHint: TextView
    private lateinit var llHistory: LinearLayout
    private lateinit var tvHistory: TextView

    private lateinit var warningView: WarningView

    /**
     * Written by DayChangeThread and read by refreshData. It is true when the sub-device panel's
     * statusTime lies on a different calendar day than now in the home's time zone.
     */
    private var isStatusOld = false
    private val dayChangeThread = DayChangeThread()

    /**
     * This is constant true, so every preferDisplayTemp test in refreshData reduces to its other
     * conditions, and the min/max fields always widen to include the current reading.
     */
    private val preferDisplayTemp = true
    /**
     * Lets refreshData switch on the dew-point/heat-index toggle once, on the first refresh where
     * a heat index can be computed.
     */
    private var isFirstLoad = true

    /**
     * These theme fields are parsed from subDevice.style in applyTheme and kept between calls, so
     * a style field that is missing or invalid keeps its previous value. bgAlpha starts at 100,
     * but parsed values are hex, so a style alpha of "64" also yields 100.
     */
    private var themeColor = "FFFFFF"
    private var backgroundImage = ""
    private var bgAlpha = 100
    /**
     * Text and icon color used whenever either panel is offline, regardless of the style color.
     */
    private var defaultColor = "CCCCCC"
    private var appliedColor = 0

    /**
     * Handles EventBus messages on the main thread and acts only on target "multi". Status-change
     * and status-complete messages redraw from the panels already held, while UPDATE_HOME_FRAGMENT
     * re-fetches devices and panels before redrawing. Any other action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.target == "multi") {
            if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                runOnUi { refreshData() }
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                runOnUi { reloadDevices() }
            }
        }
    }

    /**
     * Binds every view, creates the presenter and starts the day-change thread. It reads
     * mainDevice and isNewDevice, so it relies on onCreate having run first. Because a Thread can
     * be started only once, this must run only once per instance.
     */
    override fun initViews() {
        presenter = SecondSensorPresenter()
        presenter.view = this

        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSettings = requireView().findViewById(R.id.btnSettings)

        ivTemp = requireView().findViewById(R.id.ivTemp)
        ivHumidity = requireView().findViewById(R.id.ivHumidity)
        bigTempText = requireView().findViewById(R.id.tvBigTemp)
        tvSmallTemp = requireView().findViewById(R.id.tvSmallTemp)
        tvTempUnit = requireView().findViewById(R.id.tvTempUnit)
        ivTempTrend = requireView().findViewById(R.id.ivTempTrend)
        tvMinTemp = requireView().findViewById(R.id.tvMinTemp)
        tvMaxTemp = requireView().findViewById(R.id.tvMaxTemp)

        tvBigRH = requireView().findViewById(R.id.tvBigRH)
        tvSmallRH = requireView().findViewById(R.id.tvSmallRH)
        tvRHUnit = requireView().findViewById(R.id.tvRHUnit)
        ivHumTrend = requireView().findViewById(R.id.ivHumTrend)
        tvMinHumidity = requireView().findViewById(R.id.tvMinHumidity)
        tvMaxHumidity = requireView().findViewById(R.id.tvMaxHumidity)
        ivStatus1 = requireView().findViewById(R.id.ivStatus1)

        tvDewTitle = requireView().findViewById(R.id.tvTDTitle)
        tvDewPoint = requireView().findViewById(R.id.tvTD)
        tvFeelLikeTitle = requireView().findViewById(R.id.tvFeelLikeTitle)
        tvFeelLike = requireView().findViewById(R.id.tvFeelLike)
        ivStatus2 = requireView().findViewById(R.id.ivStatus2)

        viewLine1 = requireView().findViewById(R.id.viewLine1)
        viewLine2 = requireView().findViewById(R.id.viewLine2)
        cbSwitch = requireView().findViewById(R.id.cbSwitch)
        comfortIndexView = requireView().findViewById(R.id.comfortIndexView)
        tvSsdHint = requireView().findViewById(R.id.tvSsdHint)
        llHistory = requireView().findViewById(R.id.llHistory)
        tvHistory = requireView().findViewById(R.id.tvHistory)

        warningView = requireView().findViewById(R.id.warningView)

        // This local lookup uses address 1 rather than subDeviceAddr and shadows the subDevice
        // field. Only its modelCode is used for the two model checks below, and both checks also
        // require mainDevice to be loaded.
        val subDevice = Business.getSubDevice(deviceId, 1)
        val isA =
            (mainDevice != null && subDevice != null && subDevice.modelCode == ProductCodes.defaultModel.code)
        val isB =
            (mainDevice != null && subDevice != null && subDevice.modelCode == ProductCodes.modelB.code)
        // Only these two models query the warning parameters of a newly added device
        if (isA || isB) {
            if (isNewDevice) {
                presenter.qGetSingleWarnParam(subDeviceAddr, deviceId)
            }
        }
        // Runs until onDestroy. It keeps polling every 5 s while the fragment is paused, but
        // redraws only when the fragment is resumed.
        dayChangeThread.start()
    }

    /**
     * Expects "id" in the form deviceId_addr: for example, "abc_2" gives deviceId "abc" and
     * subDeviceAddr 2. An id without an underscore, or with a non-numeric part after it, throws
     * here. If either device is missing, the hosting activity is finished and both panels stay
     * null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            deviceId = id.split("_").toTypedArray()[0]
            subDeviceAddr = id.split("_").toTypedArray()[1].toInt()
        }

        isNewDevice = requireArguments().getBoolean("new_device")

        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }

        subDevice = Business.getSubDevice(deviceId, subDeviceAddr)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        // getSubDevicePanel gets the fixed extra arguments 1 and 0. The same lookup is repeated in
        // reloadDevices.
        val deviceList = Business.getDeviceList()
        subDevicePanel = Business.getSubDevicePanel(deviceList, deviceId, subDeviceAddr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(deviceList, deviceId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // DayChangeThread overrides interrupt() to also set its own loop flag, so the thread stops
        // even when the interrupt arrives between sleeps.
        dayChangeThread.interrupt()
    }

    /**
     * Re-links the presenter, sets two localized titles that refreshData never sets, and re-reads
     * devices and panels from Business, so data changed while the fragment was paused is shown.
     */
    override fun onResume() {
        super.onResume()

        presenter.view = this
        // These titles are fixed. tvDewTitle is set in refreshData instead, because its text
        // depends on the switch.
        tvFeelLikeTitle.text = TextManager.TextLookup.getText(StringKey.WEATHER_APPARENT_TEMPERATURE)
        tvHistory.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)

        reloadDevices()
    }

    /**
     * The settings fragment and the history activity both get the device id as "MID" and the
     * address as "addr". For history, that Bundle travels inside the intent extra "data".
     */
    override fun bindListeners() {
        btnBack.onClick { popBackStack() }

        btnSettings.onClick {
            val arg = Bundle()
            arg.putString("MID", deviceId)
            arg.putInt("addr", subDeviceAddr)

            val fragment = HCS999FRFSettingsFragment().apply {
                arguments = arg
            }

            startFragment(fragment)
        }

        // Any toggle, whether by the user or by refreshData on first load, redraws so the shared
        // dew-point/heat-index field matches the switch. The isAdded check drops callbacks that
        // arrive after the fragment is detached.
        cbSwitch.setOnCheckedChangeListener { _, _ ->
            if (!isAdded) return@setOnCheckedChangeListener
            refreshData()
        }

        llHistory.onClick {
            val intent = Intent(requireContext(), ChartWebActivity::class.java)
            val arg = Bundle()
            arg.putString("MID", deviceId)
            arg.putInt("addr", subDeviceAddr)
            intent.putExtra("data", arg)
            startActivity(intent)
        }
    }

    /**
     * Repeats the onCreate lookups so objects replaced in Business are picked up. A device that
     * has disappeared finishes the hosting activity without a redraw; otherwise this ends with a
     * full refreshData.
     */
    private fun reloadDevices() {
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this@HCS999FRFFragment)?.finish()
            return
        }

        subDevice = Business.getSubDevice(deviceId, subDeviceAddr)
        if (subDevice == null) {
            ActivityUtils.findActivity(this@HCS999FRFFragment)?.finish()
            return
        }

        val deviceList = Business.getDeviceList()
        subDevicePanel = Business.getSubDevicePanel(deviceList, deviceId, subDeviceAddr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(deviceList, deviceId)

        refreshData()
    }

    /**
     * Reads style as comma-separated "color,alphaHex,image". For example, "FF8800,80,bg.png" gives
     * themeColor FF8800, bgAlpha 0x80 = 128 and backgroundImage bg.png. A first field that is not
     * six characters long, or that Color.parseColor rejects, leaves themeColor unchanged; a bad
     * alpha is logged and the old value kept.
     */
    private fun applyTheme() {
        val style = subDevice?.style
        if (!style.isNullOrEmpty()) {
            val split = style.split(",").toTypedArray()
            if (split[0].length == 6) {
                try {
                    Color.parseColor("#" + split[0])
                    themeColor = split[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                if (split.size > 1) {
                    bgAlpha = split[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (split.size > 2) {
                backgroundImage = split[2]
            }
        }

        // The style color is used only while both panels are online. Otherwise every tinted
        // element falls back to defaultColor.
        val curTheme =
            if (subDevicePanel != null && mainDevicePanel != null && subDevicePanel!!.isTakeOn && mainDevicePanel!!.isTakeOn) themeColor else defaultColor
        val newColor = Color.parseColor("#$curTheme")

        // appliedColor starts at 0, which no opaque color parses to, so the first pass applies
        // the color, white included.
        if (newColor != appliedColor) {
            bigTempText.setTextColor(newColor)
            tvSmallTemp.setTextColor(newColor)
            tvTempUnit.setTextColor(newColor)
            tvMaxTemp.setTextColor(newColor)
            tvMinTemp.setTextColor(newColor)
            tvBigRH.setTextColor(newColor)
            tvSmallRH.setTextColor(newColor)
            tvRHUnit.setTextColor(newColor)
            tvMaxHumidity.setTextColor(newColor)
            tvMinHumidity.setTextColor(newColor)
            tvDewTitle.setTextColor(newColor)
            tvDewPoint.setTextColor(newColor)
            tvFeelLikeTitle.setTextColor(newColor)
            tvFeelLike.setTextColor(newColor)
            tvSsdHint.setTextColor(newColor)

            viewLine1.setBackgroundColor(newColor)
            viewLine2.setBackgroundColor(newColor)

            ivTemp.setColorFilter(newColor, PorterDuff.Mode.SRC_IN)
            ivTempTrend.setColorFilter(newColor, PorterDuff.Mode.SRC_IN)
            ivHumidity.setColorFilter(newColor, PorterDuff.Mode.SRC_IN)
            ivHumTrend.setColorFilter(newColor, PorterDuff.Mode.SRC_IN)
            ivStatus1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN)
            ivStatus2.setColorFilter(newColor, PorterDuff.Mode.SRC_IN)

            // mutate() gives this drawable its own state, so the color filter does not tint other
            // users of the same resource. The same instance is set on both max fields. setBounds
            // is required because setCompoundDrawables, unlike its WithIntrinsicBounds variant,
            // draws with the bounds as given.
            val drawableMaxHumidity = resources.getDrawable(R.mipmap.img_high_value).mutate()
            drawableMaxHumidity.colorFilter = PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN)
            drawableMaxHumidity.setBounds(
                0, 0, drawableMaxHumidity.minimumWidth, drawableMaxHumidity.minimumHeight
            )
            tvMaxHumidity.setCompoundDrawables(drawableMaxHumidity, null, null, null)
            tvMaxTemp.setCompoundDrawables(drawableMaxHumidity, null, null, null)

            val drawableMinHumidity = resources.getDrawable(R.mipmap.img_low_value).mutate()
            drawableMinHumidity.colorFilter = PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN)
            drawableMinHumidity.setBounds(
                0, 0, drawableMinHumidity.minimumWidth, drawableMinHumidity.minimumHeight
            )
            tvMinHumidity.setCompoundDrawables(drawableMinHumidity, null, null, null)
            tvMinTemp.setCompoundDrawables(drawableMinHumidity, null, null, null)

            // Remembered so that later refreshes with an unchanged color skip the re-tinting and
            // drawable loading.
            appliedColor = newColor
        }

        // The background depends only on the sub-device panel. Online with a style image, it loads
        // that image; online without one, it uses the bundled background; offline or with no
        // panel, it uses the offline background. Both image paths pass the bitmap through
        // setBitmapAlpha with bgAlpha and overlay the mask on top.
        val devicePanel = subDevicePanel
        if (devicePanel != null) {
            if (devicePanel.isTakeOn) {
                if (backgroundImage.isNotEmpty()) {
                    // The image loads asynchronously, so the background can change after
                    // refreshData has returned. The URL is Business.IMAGE_URL followed by the
                    // style's image name.
                    Glide.with(this).asBitmap()
                        .load(Business.IMAGE_URL + backgroundImage)
                        .into(object : BitmapTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap) {
                            val baseBitmap = BitmapUtils.setBitmapAlpha(resource, bgAlpha)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val finalBitmap = BitmapUtils.overlayBitmap(baseBitmap, maskBitmap)

                            llContent.background = BitmapDrawable(resources, finalBitmap)
                            // The two input bitmaps are recycled once overlayBitmap has returned;
                            // the background holds finalBitmap.
                            maskBitmap.recycle()
                            baseBitmap.recycle()
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {

                        }
                    })
                } else {
                    val sourceBitmap = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_hcs999frf)
                    val baseBitmap = BitmapUtils.setBitmapAlpha(sourceBitmap, bgAlpha)
                    val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val finalBitmap = BitmapUtils.overlayBitmap(baseBitmap, maskBitmap)

                    llContent.background = BitmapDrawable(resources, finalBitmap)

                    sourceBitmap.recycle()
                    maskBitmap.recycle()
                    baseBitmap.recycle()
                }
            } else {
                llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            }
        } else {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }
    }

    /**
     * Redraws every field from subDevicePanel, subDevice, mainDevicePanel, isStatusOld and the
     * switch state, so it must run on the UI thread. It applies the theme first, then hides all
     * warnings, so each refresh shows only the warnings that still hold. With no sub-device panel,
     * only the theme and background change. Throughout, 5000 is shown as "--", 32767 as "HH" and
     * -32768 as "LL".
     */
    private fun refreshData() {
        applyTheme()
        warningView.hideAll()

        // Title
        subDevicePanel?.let {
            tvTitle.text = it.name
            // Warning thresholds and switches are re-parsed from
            // subDevice.weatherSensorWarningParam on every refresh.
            val warningBean = WarningBean.getWarningBeanByParam(subDevice!!.weatherSensorWarningParam)

            // temperatureUnit 0 selects the Celsius label and any other value selects Fahrenheit.
            // The same unit value is passed to every ComfortCalc call below.
            val unit =
                (if (Business.mHome!!.temperatureUnit == 0) TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS) else TextManager.TextLookup.getText(
                    StringKey.UNIT_TEMPERATURE_FAHRENHEIT
                ))
            tvTempUnit.text = unit

            val isMainDevOnline = mainDevicePanel != null && mainDevicePanel!!.isTakeOn
            var displayTemperature: String? = ""
            var isTemperatureValid = false

            // The big reading needs both panels online and a value other than 5000. HH can raise
            // only the high warning, while LL can raise both the low and the freeze warning.
            if (isMainDevOnline && it.isTakeOn && it.displayTemperature != 5000f) {
                when (it.displayTemperature) {
                    32767f -> {
                        bigTempText.text = "HH"
                        tvSmallTemp.text = ""
                        if (warningBean.isHighTempOn) {
                            warningView.highTempWarning = true
                        }
                    }

                    -32768f -> {
                        bigTempText.text = "LL"
                        tvSmallTemp.text = ""
                        if (warningBean.isLowTempOn) {
                            warningView.lowTempWarning = true
                        }
                        if (warningBean.isFreezeOn) {
                            warningView.freezeWarning = true
                        }
                    }

                    else -> {
                        // Rounds half-up to one decimal, then splits the text before its last two
                        // characters. For example, 21.25 becomes "21.3" and shows as "21" big and
                        // ".3" small; -3.04 becomes "-3.0" and shows as "-3" and ".0".
                        val spoSTemp = BigDecimal(it.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                        displayTemperature = spoSTemp.substring(0, spoSTemp.length - 2)
                        bigTempText.text = displayTemperature
                        tvSmallTemp.text = spoSTemp.substring(spoSTemp.length - 2, spoSTemp.length)
                        isTemperatureValid = true

                        // Temperature thresholds are inclusive here (>= and <=), while the
                        // humidity checks below are strict.
                        if (warningBean.isHighTempOn && it.displayTemperature >= warningBean.displayHighTemp) {
                            warningView.highTempWarning = true
                        }
                        if (warningBean.isLowTempOn && it.displayTemperature <= warningBean.displayLowTemp) {
                            warningView.lowTempWarning = true
                        }
                        if (warningBean.isFreezeOn && it.displayTemperature <= warningBean.displayFreezeTemp) {
                            warningView.freezeWarning = true
                        }
                    }
                }
            } else {
                bigTempText.text = "--"
                tvSmallTemp.text = ""
            }

            // The max field is chosen in order. On a status from another day with a valid reading,
            // it shows the current value; otherwise it shows HH/LL, or else the larger of the
            // stored max and the current reading. For example, a current 25.0 with a stored max of
            // 24.0 shows 25.0 plus the unit. The else-if branches can see a valid reading only
            // when maxTemperature is 5000, since validity already requires both panels online.
            val maxTemperature = if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.maxTemperature != 5000f) {
                if (isStatusOld && isTemperatureValid) {
                    "${BigDecimal(it.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                } else {
                    when (it.maxTemperature) {
                        32767f -> "HH$unit"
                        -32768f -> "LL$unit"
                        else -> {
                            if (preferDisplayTemp && isTemperatureValid && it.displayTemperature > it.maxTemperature) {
                                "${BigDecimal(it.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                            } else {
                                "${BigDecimal(it.maxTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                            }
                        }
                    }
                }
            } else if (isStatusOld && isTemperatureValid) {
                "${BigDecimal(it.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
            } else if (preferDisplayTemp && isTemperatureValid) {
                "${BigDecimal(it.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
            } else "--$unit"

            // SuffixSpan(0.2f, 2) covers only the final character of the string, which here is the
            // last character of the unit label.
            val sMaxTemperature = SpannableString(maxTemperature)
            sMaxTemperature.setSpan(
                SuffixSpan(0.2f, 2), maxTemperature.length - 1, maxTemperature.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvMaxTemp.text = sMaxTemperature

            // Mirrors the max logic, but the smaller value wins. For example, a current 18.0 with
            // a stored min of 19.5 shows 18.0.
            val minTemperature = if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.minTemperature != 5000f) {
                if (isStatusOld && isTemperatureValid) {
                    "${BigDecimal(it.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                } else {
                    when (it.minTemperature) {

                        32767f -> "HH$unit"
                        -32768f -> "LL$unit"
                        else -> {
                            if (preferDisplayTemp && isTemperatureValid && it.displayTemperature < it.minTemperature) {
                                "${BigDecimal(it.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                            } else {
                                "${BigDecimal(it.minTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                            }
                        }
                    }
                }
            } else if (isStatusOld && isTemperatureValid) {
                "${BigDecimal(it.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
            } else if (preferDisplayTemp && isTemperatureValid) {
                "${BigDecimal(it.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
            } else "--$unit"

            val sMinTemperature = SpannableString(minTemperature)
            sMinTemperature.setSpan(
                SuffixSpan(0.2f, 2), minTemperature.length - 1, minTemperature.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvMinTemp.text = sMinTemperature

            // Humidity -1 is shown as "--". Warnings compare strictly against the thresholds
            // converted with toInt(): with a high threshold of 70, a reading of 70 raises nothing
            // and 71 raises the high warning.
            var isHumidityValid = false
            if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.humidity != -1) {
                isHumidityValid = true
                tvBigRH.text = it.humidity.toString()
                if (warningBean.isHighHumidityOn && it.humidity > warningBean.highHumidity.toInt()) {
                    warningView.highHumidityWarning = true
                }
                if (warningBean.isLowHumidityOn && it.humidity < warningBean.lowHumidity.toInt()) {
                    warningView.lowHumidityWarning = true
                }
            } else {
                tvBigRH.text = "--"
            }
            // Follows the temperature rules but without HH/LL. A status from another day, or a
            // current value above the max, shows the current value: for example, humidity 65 with
            // a stored max of 60 shows 65%.
            val maxHumidity = if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.maxHumidity != -1) {
                if (isStatusOld && isHumidityValid) {
                    "${it.humidity}%"
                } else if (preferDisplayTemp && isHumidityValid && it.humidity > it.maxHumidity) {
                    "${it.humidity}%"
                } else {
                    "${it.maxHumidity}%"
                }
            } else if (isStatusOld && isHumidityValid) {
                "${it.humidity}%"
            } else if (preferDisplayTemp && isHumidityValid) {
                "${it.humidity}%"
            } else "--%"
            // Here the span covers the "%" sign.
            val sMaxHumidity = SpannableString(maxHumidity)
            sMaxHumidity.setSpan(
                SuffixSpan(0.2f, 2), maxHumidity.length - 1, maxHumidity.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvMaxHumidity.text = sMaxHumidity

            val minHumidity = if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.minHumidity != -1) {
                if (isStatusOld && isHumidityValid) {
                    "${it.humidity}%"
                } else if (preferDisplayTemp && isHumidityValid && it.humidity < it.minHumidity) {
                    "${it.humidity}%"
                } else {
                    "${it.minHumidity}%"
                }
            } else if (isStatusOld && isHumidityValid) {
                "${it.humidity}%"
            } else if (preferDisplayTemp && isHumidityValid) {
                "${it.humidity}%"
            } else "--%"
            val sMinHumidity = SpannableString(minHumidity)
            sMinHumidity.setSpan(
                SuffixSpan(0.2f, 2), minHumidity.length - 1, minHumidity.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvMinHumidity.text = sMinHumidity

            // Trend code 2 shows the up arrow and 3 the down arrow. Any other code, or either
            // panel offline, hides the arrow but keeps its layout space (INVISIBLE).
            if (mainDevicePanel!!.isTakeOn && it.isTakeOn) {
                when (it.temperatureTrend) {
                    2 -> {
                        ivTempTrend.visibility = View.VISIBLE
                        ivTempTrend.setImageResource(R.mipmap.img_trend_up)
                    }

                    3 -> {
                        ivTempTrend.visibility = View.VISIBLE
                        ivTempTrend.setImageResource(R.mipmap.img_trend_down)
                    }

                    else -> {
                        ivTempTrend.visibility = View.INVISIBLE
                    }
                }

                when (it.humidityTrend) {
                    2 -> {
                        ivHumTrend.visibility = View.VISIBLE
                        ivHumTrend.setImageResource(R.mipmap.img_trend_up)
                    }

                    3 -> {
                        ivHumTrend.visibility = View.VISIBLE
                        ivHumTrend.setImageResource(R.mipmap.img_trend_down)
                    }

                    else -> {
                        ivHumTrend.visibility = View.INVISIBLE
                    }
                }
            } else {
                ivTempTrend.visibility = View.INVISIBLE
                ivHumTrend.visibility = View.INVISIBLE
            }

            // Runs once per fragment instance. isFirstLoad is cleared before isChecked is set, so
            // the nested refreshData fired by the switch listener skips this block. The switch is
            // turned on only when a heat index can be computed; otherwise it keeps its current
            // state.
            if (isFirstLoad) {
                isFirstLoad = false
                val heatIndex = if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.temperatureF != 5000f && it.temperatureF != 32767f && it.temperatureF != -32768f && it.humidity != -1) {
                    ComfortCalc.calcHeatIndex(it.humidity, it.temperatureF, Business.mHome!!.temperatureUnit)
                } else -1.0

                if (heatIndex != -1.0) cbSwitch.isChecked = true
            }

            // Unchecked shows the dew point and checked shows the heat index, both in the same
            // field with a matching title. Both need temperatureF other than 5000, 32767 and
            // -32768, and humidity other than -1; a -1 result from ComfortCalc is shown as "--".
            if (!cbSwitch.isChecked) {
                tvDewTitle.text = TextManager.TextLookup.getText(StringKey.WEATHER_DEW_POINT)
                val dewPoint = if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.temperatureF != 5000f && it.temperatureF != 32767f && it.temperatureF != -32768f && it.humidity != -1) {
                    val dewPoint = ComfortCalc.calcDewPoint(it.humidity, it.temperatureF, Business.mHome!!.temperatureUnit)
                    if (dewPoint == -1f) {
                        "--$unit"
                    } else {
                        "${BigDecimal(dewPoint.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                    }
                } else {
                    "--$unit"
                }
                val sDewPoint = SpannableString(dewPoint)
                sDewPoint.setSpan(
                    SuffixSpan(0.2f, 2), dewPoint.length - 1, dewPoint.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                tvDewPoint.text = sDewPoint
            } else {
                tvDewTitle.text = TextManager.TextLookup.getText(StringKey.WEATHER_HEAT_INDEX)
                val heatIndex = if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.temperatureF != 5000f && it.temperatureF != 32767f && it.temperatureF != -32768f && it.humidity != -1) {
                    val heatIndex = ComfortCalc.calcHeatIndex(it.humidity, it.temperatureF, Business.mHome!!.temperatureUnit)
                    if (heatIndex != -1.0) {
                        "${BigDecimal(heatIndex).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                    } else {
                        "--$unit"
                    }
                } else {
                    "--$unit"
                }
                val sDewPoint = SpannableString(heatIndex)
                sDewPoint.setSpan(
                    SuffixSpan(0.2f, 2), heatIndex.length - 1, heatIndex.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                tvDewPoint.text = sDewPoint
            }

            // Uses the same input guard as dew point and heat index. Note that
            // calcApparentTemperature takes temperatureF first and humidity second, the reverse of
            // the other ComfortCalc calls.
            val apparentTemperature = if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.temperatureF != 5000f && it.temperatureF != 32767f && it.temperatureF != -32768f && it.humidity != -1) {
                val apparentTemperature = ComfortCalc.calcApparentTemperature(it.temperatureF, it.humidity, Business.mHome!!.temperatureUnit)
                "${BigDecimal(apparentTemperature).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
            } else {
                "--$unit"
            }
            val sApparentTemperature = SpannableString(apparentTemperature)
            sApparentTemperature.setSpan(
                SuffixSpan(0.2f, 2), apparentTemperature.length - 1, apparentTemperature.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvFeelLike.text = sApparentTemperature

            if (mainDevicePanel!!.isTakeOn && it.isTakeOn && it.temperatureF != 5000f && it.temperatureF != 32767f && it.temperatureF != -32768f && it.humidity != -1) {
                val comfortIndex = ComfortCalc.calcComfortIndex(it.temperatureF, it.humidity)
                // The index is rounded half-up to an integer and mapped to one of nine hints: up
                // to 25, 26–38, 39–50, 51–58, 59–70 (nice), 71–75, 76–79, 80–85, and 86 or above.
                // For example, 58.5 rounds to 59 and gets the nice hint.
                val comfortIndex1 = BigDecimal(comfortIndex.toDouble()).setScale(0, BigDecimal.ROUND_HALF_UP).intValue()
                comfortIndexView.setComfortIndex(comfortIndex1)
                val tips = if (comfortIndex1 <= 25) {
                    TextManager.TextLookup.getText(StringKey.WEATHER_COLD_4_HINT)

                } else if (26 <= comfortIndex1 && comfortIndex1 < 39) {
                    TextManager.TextLookup.getText(StringKey.WEATHER_COLD_3_HINT)
                } else if (39 <= comfortIndex1 && comfortIndex1 < 51) {
                    TextManager.TextLookup.getText(StringKey.WEATHER_COLD_2_HINT)
                } else if (51 <= comfortIndex1 && comfortIndex1 < 59) {
                    TextManager.TextLookup.getText(StringKey.WEATHER_COLD_1_HINT)
                } else if (59 <= comfortIndex1 && comfortIndex1 < 71) {
                    TextManager.TextLookup.getText(StringKey.WEATHER_NICE_HINT)
                } else if (71 <= comfortIndex1 && comfortIndex1 < 76) {
                    TextManager.TextLookup.getText(StringKey.WEATHER_HOT_1_HINT)
                } else if (76 <= comfortIndex1 && comfortIndex1 < 80) {
                    TextManager.TextLookup.getText(StringKey.WEATHER_HOT_2_HINT)
                } else if (80 <= comfortIndex1 && comfortIndex1 < 86) {
                    TextManager.TextLookup.getText(StringKey.WEATHER_HOT_3_HINT)
                } else {
                    TextManager.TextLookup.getText(StringKey.WEATHER_HOT_4_HINT)
                }
                // Returning when the hint is unchanged leaves a running marquee undisturbed. This
                // is the last step of refreshData, so nothing else is skipped.
                if (tvSsdHint.text == tips) return

                tvSsdHint.text = tips
                // A MARQUEE ellipsize scrolls only on a single-line TextView that is selected,
                // which is why these settings go together.
                tvSsdHint.ellipsize = TextUtils.TruncateAt.MARQUEE
                tvSsdHint.setSingleLine()
                tvSsdHint.isSelected = true
                tvSsdHint.isFocusable = true
                tvSsdHint.isFocusableInTouchMode = true
            } else {
                // With no valid input, the index view is told not to draw and is redrawn, and the
                // hint is cleared.
                comfortIndexView.canDraw = false
                comfortIndexView.postInvalidate()
                tvSsdHint.text = ""
            }
        }
    }

    // Polls every 5 s whether the last status is from another day than today and refreshes the view when that changes
    private inner class DayChangeThread : Thread() {
        /**
         * Set by interrupt() and by the InterruptedException handler. The loop checks this flag,
         * so the thread ends even when interrupt() arrives while it is not sleeping.
         */
        var interrupted: Boolean = false

        override fun interrupt() {
            super.interrupt()
            interrupted = true
        }

        /**
         * Each pass compares today's year, month and day in Business.mHome's time zone with those
         * of subDevicePanel.statusTime. For example, a status time late in the evening and a
         * current time just after midnight differ by day, so isStatusOld becomes true. Only a
         * change of the flag triggers a redraw.
         */
        override fun run() {
            while (!interrupted) {
                try {
                    // While either panel is missing or offline, the flag is left as it is and no
                    // dates are compared.
                    if (mainDevicePanel == null || subDevicePanel == null || !mainDevicePanel!!.isTakeOn || !subDevicePanel!!.isTakeOn) {
                        sleep(5000)
                        continue
                    }
                    var status = false
                    val time = System.currentTimeMillis()
                    val calendar = Calendar.getInstance(
                        TimeZone.getTimeZone(
                            Business.mHome!!.timeZone
                        )
                    )
                    calendar.setTimeInMillis(time)
                    val year = calendar[Calendar.YEAR]
                    val month = calendar[Calendar.MONTH] + 1
                    val day = calendar[Calendar.DAY_OF_MONTH]

                    calendar.setTimeInMillis(if (subDevicePanel != null) subDevicePanel!!.statusTime else 0L)
                    val year1 = calendar[Calendar.YEAR]
                    val month1 = calendar[Calendar.MONTH] + 1
                    val day1 = calendar[Calendar.DAY_OF_MONTH]
                    status = year != year1 || month != month1 || day != day1

                    // The flag is updated even when the fragment is not resumed. The redraw is
                    // then skipped and happens on the next onResume, which calls refreshData
                    // through reloadDevices.
                    if (status != isStatusOld) {
                        isStatusOld = status
                        if (isResumed) {
                            val activity = ActivityUtils.findActivity(this@HCS999FRFFragment)
                            // refreshData touches views, so it is posted to the hosting activity's
                            // UI thread.
                            activity?.runOnUiThread { refreshData() }
                        }
                    }
                    sleep(5000)
                } catch (e: InterruptedException) {
                    interrupted = true
                    break
                }
            }
        }
    }
}
