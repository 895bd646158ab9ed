/*
 * Shows the live readings of one sensor sub-device: temperature, humidity and air pressure with
 * their min and max values and trend arrows, plus three values computed in the app and a comfort
 * index. onCreate splits the "id" argument into mid and addr and loads the devices and panels from
 * Business. initView binds the views and starts RefreshThread, and initData wires the click
 * handlers. onResume, EventBus messages and the switch all lead to refreshPanelValues, which calls
 * applyTextColors first and then writes every field from subDevicePanel. RefreshThread runs in the
 * background and sets statusStale, which changes how the min and max fields are filled.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.ComfortIndexView
import com.bumptech.glide.Glide
import app.ui.ClickBinder
import app.device.mvp.SensorView
import app.activity.ReactViewUtils
import app.device.SubDeviceCommandPresenter
import span.PercentSpan
import app.text.BitmapUtils
import app.text.ClimateCalc
import app.text.Logger
import text.StringKey
import app.text.TextManager.TextLookup
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.TimeZone
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Also acts as the SensorView for the SubDeviceCommandPresenter that initView creates and onResume
 * re-attaches.
 */
class HCS999FRF_PFragment: BaseMvpFragment<SubDeviceCommandPresenter>(), SensorView {
    /**
     * Main device id, taken from the part of the "id" argument before the underscore; it stays
     * empty if that argument is missing or empty.
     */
    var mid = ""
    /**
     * Sub-device address, taken from the part of the "id" argument after the underscore; it
     * defaults to 1.
     */
    var addr = 1
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * Read from the "new_device" argument in onCreate. initView schedules a presenter refresh only
     * when this is true.
     */
    var newDevice = false
    @JvmField var subDevicePanel: DevicePanel? = null
    var mainDevicePanel: DevicePanel? = null
    /**
     * Always true, so the peak branches below are reachable. When the current reading is above the
     * stored max or below the stored min, the current reading is shown in its place.
     */
    val showPeakValues = true
    /**
     * Lets refreshPanelValues set the switch only on its first run. It is cleared before the
     * switch changes, so the re-entrant call does not repeat the check.
     */
    var firstBind = true // 第一次绑定
    /**
     * Written by RefreshThread and read on the UI thread by refreshPanelValues. When true, each
     * min and max field shows the current reading instead of the stored extreme.
     */
    var statusStale = false // subdevice.getStatusTime()是否过期
    lateinit var llContent: LinearLayout
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnSettings: ImageButton
    lateinit var ivTemp: ImageView
    lateinit var ivHumidity: ImageView
    lateinit var ivAirPressure: ImageView
    lateinit var tvBigTemp: TextView
    lateinit var tvSmallTemp: TextView
    lateinit var ivTempTrend: ImageView
    lateinit var tvTempUnit: TextView
    lateinit var tvMinTemp: TextView
    lateinit var tvMaxTemp: TextView
    lateinit var tvBigRH: TextView
    lateinit var tvSmallRH: TextView
    lateinit var ivHumTrend: ImageView
    lateinit var tvRHUnit: TextView
    lateinit var tvMinHumidity: TextView
    lateinit var tvMaxHumidity: TextView
    lateinit var tvBigAirPressure: TextView
    lateinit var tvSmallAirPressure: TextView
    lateinit var ivAirPressureTrend: ImageView
    lateinit var tvAirPressureUnit: TextView
    lateinit var tvMinAirPressure: TextView
    lateinit var tvMinAirPressureUnit1: TextView
    lateinit var tvMinAirPressureUnit2: TextView
    lateinit var tvMaxAirPressure: TextView
    lateinit var tvMaxAirPressureUnit1: TextView
    lateinit var tvMaxAirPressureUnit2: TextView

    lateinit var ivStatus1: ImageView
    lateinit var tvTDTitle: TextView
    lateinit var tvTD: TextView
    lateinit var tvFeelLikeTitle: TextView
    lateinit var tvFeelLike: TextView
    lateinit var ivStatus2: ImageView
    lateinit var viewLine1: View
    lateinit var viewLine2: View
    lateinit var cbSwitch: CheckBox
    lateinit var comfortIndexView: ComfortIndexView
    lateinit var tvSsdHint: TextView
    lateinit var llHistory: LinearLayout
    lateinit var tvHistory: TextView

    /**
     * Created along with the fragment, started at the end of initView and stopped through
     * interrupt() in onDestroy.
     */
    val refreshThread = RefreshThread()
    override fun getLayoutId2() = R.layout.fragment_hcs999frf_p

    /**
     * Needs the fragment's view to exist, because every lookup goes through requireView(). The
     * presenter is created here, before any view lookups.
     */
    override fun initView() {
        presenter = SubDeviceCommandPresenter()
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
        tvTDTitle = requireView().findViewById(R.id.tvTDTitle)
        tvTD = requireView().findViewById(R.id.tvTD)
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
        // This local shadows the field of the same name. It checks the model code of the
        // sub-device at the fixed address 1, not at addr.
        val newDevice = Business.getSubDevice(mid, 1)?.modelCode == ProductModel.HCS999FRF.modelCode
        // scheduleRefresh runs only when all three hold: the main device was loaded in onCreate,
        // the model codes match and the "new_device" argument was true.
        if (mainDevice != null && newDevice && this.newDevice) {
            presenter.scheduleRefresh(addr, mid)
        }
        // Starts the polling loop, which begins setting statusStale every five seconds.
        refreshThread.start()
    }

    override fun initData() {
        ClickBinder.onClick(btnBack) {
            popBackStack()
        }
        ClickBinder.onClick(btnSettings) {
            // The settings screen gets the same "MID" and "addr" keys that identify this
            // sub-device here.
            startFragment(HCS999FRF_PSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString("MID", this@HCS999FRF_PFragment.mid)
                    putInt("addr", addr)
                }
            })
        }
        // Any change, by the user or by the first-bind preset, rebuilds the whole panel. This
        // swaps tvTD between the two computed readings.
        cbSwitch.setOnCheckedChangeListener { _, _ -> refreshPanelValues() }
        // The chart activity receives mid and addr inside a nested Bundle stored under the "data"
        // extra.
        ClickBinder.onClick(llHistory) {
            val data = Bundle().apply {
                putString("MID", mid)
                putInt("addr", addr)
            }

            startActivity(Intent(appContext, ChartWebActivity::class.java).apply{putExtra("data", data)})
        }

        // Dims the row to 60% opacity while it is pressed and restores it on release or cancel.
        // The listener returns false, so the touch still reaches the click handler.
        llHistory.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> view.alpha = 0.6f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1f
            }
            false
        }

    }

    /**
     * Delivered on the main thread. Only messages whose mode is "multi" are handled, and all three
     * listed actions lead to the same reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.mode == "multi") {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> {
                    runAfterAnimation { refreshDevices() }
                }

                Action.UPDATE_HOME_FRAGMENT -> {
                    runAfterAnimation { refreshDevices() }
                }
                else -> {}
            }
        }
    }

    /**
     * Reloads both devices and both panels from Business on every call. If either device is gone,
     * it finishes the host activity and returns, leaving the old panels and views in place.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        // Panels are read from the shared Business.deviceList, so refreshPanelValues only shows
        // whatever that list held at this moment.
        subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)
        refreshPanelValues()
    }

    /**
     * Colour for the readings when the panel is online; it holds six hex digits without the "#".
     */
    var textColorHex = "FFFFFF" // 颜色
    var backgroundUrl = "" // 壁纸
    /**
     * Opacity passed to BitmapUtils.setBitmapAlpha for the background image. It is parsed as hex
     * from the style string, for example "64" gives 100.
     */
    var backgroundAlpha = 100 // 透明度
    var defaultColorHex = "CCCCCC" // 颜色
    /**
     * The last colour written to the views. It starts as TRANSPARENT, which no parsed six-digit
     * colour can equal because those are fully opaque, so the first call always tints.
     */
    var appliedColor = Color.TRANSPARENT // 已应用的文字颜色
    /**
     * Reads subDevice.style as comma-separated parts: colour, opacity in hex, then background URL.
     * For example "FF8800,C8,u" gives textColorHex FF8800, backgroundAlpha 200 and backgroundUrl
     * "u". A part that is missing or invalid leaves the value from the last call unchanged.
     */
    fun applyTextColors() {
        subDevice?.style?.takeIf { it.isNotEmpty() }?.split(",")?.let {
            // Only six-character entries are tried. parseColor serves as a check: if it throws,
            // the error is logged and the earlier colour is kept.
            if (it[0].length == 6) {
                try {
                    Color.parseColor("#${it[0]}")
                    textColorHex = it[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            // An opacity that isn't valid hex is logged and skipped, so the earlier opacity stays
            // in use.
            try {
                if (it.size > 1) backgroundAlpha = it[1].toInt(16)
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (it.size > 2) backgroundUrl = it[2]
        }
        // Both panels must report isTakeOn for the custom colour to be used. Otherwise the grey
        // default applies.
        var hexStr = defaultColorHex
        subDevicePanel?.takeIf { mainDevicePanel?.isTakeOn == true && it.isTakeOn }?.let {
            hexStr = textColorHex
        }
        var finalColor = Color.parseColor("#$hexStr")
        // Re-tinting about thirty views and rebuilding the marker drawables is skipped when the
        // colour has not changed since the last call.
        if (finalColor != appliedColor) {
            tvBigTemp.setTextColor(finalColor)
            tvSmallTemp.setTextColor(finalColor)
            tvTempUnit.setTextColor(finalColor)
            tvMaxTemp.setTextColor(finalColor)
            tvMinTemp.setTextColor(finalColor)
            tvBigRH.setTextColor(finalColor)
            tvSmallRH.setTextColor(finalColor)
            tvRHUnit.setTextColor(finalColor)
            tvMaxHumidity.setTextColor(finalColor)
            tvMinHumidity.setTextColor(finalColor)
            tvBigAirPressure.setTextColor(finalColor)
            tvSmallAirPressure.setTextColor(finalColor)
            tvMaxAirPressure.setTextColor(finalColor)
            tvMinAirPressure.setTextColor(finalColor)
            tvAirPressureUnit.setTextColor(finalColor)
            tvMinAirPressureUnit1.setTextColor(finalColor)
            tvMaxAirPressureUnit1.setTextColor(finalColor)
            tvMinAirPressureUnit2.setTextColor(finalColor)
            tvMaxAirPressureUnit2.setTextColor(finalColor)
            tvTDTitle.setTextColor(finalColor)
            tvTD.setTextColor(finalColor)
            tvFeelLikeTitle.setTextColor(finalColor)
            tvFeelLike.setTextColor(finalColor)
            tvSsdHint.setTextColor(finalColor)
            viewLine1.setBackgroundColor(finalColor)
            viewLine2.setBackgroundColor(finalColor)
            ivTemp.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN)
            ivTempTrend.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN)
            ivHumidity.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN)
            ivHumTrend.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN)
            ivAirPressure.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN)
            ivAirPressureTrend.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN)
            ivStatus1.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN)
            ivStatus2.setColorFilter(finalColor, PorterDuff.Mode.SRC_IN)
            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // users of the same image resource.
            var drawable =
                resources.getDrawable(R.mipmap.img_high_value).mutate()
            drawable.colorFilter = PorterDuffColorFilter(finalColor, PorterDuff.Mode.SRC_IN)
            // Compound drawables need explicit bounds; here they are 85% of the image's minimum
            // size. For example, 40×40 becomes 34×34.
            drawable.setBounds(
                0,
                0,
                (drawable.minimumWidth * 0.85f).toInt(),
                (drawable.minimumHeight * 0.85f).toInt()
            )
            // The same tinted instance is shared by all three max labels. The low-value image
            // below is handled the same way for the three min labels.
            tvMaxHumidity.setCompoundDrawables(drawable, null, null, null)
            tvMaxTemp.setCompoundDrawables(drawable, null, null, null)
            tvMaxAirPressure.setCompoundDrawables(drawable, null, null, null)
            drawable =
                resources.getDrawable(R.mipmap.img_low_value).mutate()
            drawable.colorFilter = PorterDuffColorFilter(finalColor, PorterDuff.Mode.SRC_IN)
            drawable.setBounds(
                0,
                0,
                (drawable.minimumWidth * 0.85f).toInt(),
                (drawable.minimumHeight * 0.85f).toInt()
            )
            tvMinHumidity.setCompoundDrawables(drawable, null, null, null)
            tvMinTemp.setCompoundDrawables(drawable, null, null, null)
            tvMinAirPressure.setCompoundDrawables(drawable, null, null, null)
            appliedColor = finalColor
        }
        // When both panels are online, the background is the custom image or the built-in one,
        // faded to backgroundAlpha and overlaid with the mask image. Otherwise the elvis branch
        // sets the offline background resource.
        subDevicePanel?.takeIf { mainDevicePanel?.isTakeOn == true && it.isTakeOn }?.let {
            if (backgroundUrl.isNotEmpty()){
                // The load runs asynchronously through Glide's checkLoad extension. llContent
                // keeps whatever background it had until the bitmap arrives.
                Glide.with(this).asBitmap()
                    .checkLoad(backgroundUrl).into(object : CustomTarget<Bitmap>() {
                        // The faded image and the mask are combined into finalBitmap, which
                        // becomes the background. The two inputs are then recycled.
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            var bgFinal = BitmapUtils.setBitmapAlpha(resource, backgroundAlpha)
                            val maskRes = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val finalBitmap = BitmapUtils.overlayBitmap(bgFinal, maskRes)
                            llContent.background = BitmapDrawable(resources, finalBitmap)
                            maskRes.recycle()
                            bgFinal.recycle()
                        }

                        // Left empty: the background set in onResourceReady stays on llContent
                        // after Glide clears its target.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }else{
                // With no URL in the style string, the built-in background is faded and masked in
                // the same way, all in one step on the calling thread.
                val bgRes = BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.shape_bg_hcs999frf
                )
                var resizedBg: Bitmap = BitmapUtils.setBitmapAlpha(bgRes, backgroundAlpha)
                val maskBg =
                    BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                val finaBg: Bitmap = BitmapUtils.overlayBitmap(resizedBg, maskBg)
                llContent.setBackground(BitmapDrawable(resources, finaBg))
                bgRes.recycle()
                maskBg.recycle()
                resizedBg.recycle()
            }
        } ?: llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
    }

    /**
     * Must run on the UI thread. RefreshThread reaches it through runOnUiThread, and the other
     * callers are lifecycle, EventBus (MAIN) and switch callbacks.
     */
    fun refreshPanelValues() {
        applyTextColors()

        // Colours are applied before this guard. With no panel, the method stops before touching
        // the readings and the views keep their previous text.
        val subDevicePanel = subDevicePanel ?: return
        tvTitle.text = subDevicePanel.name
        WarningBean.getWarningBeanByParam(subDevice!!.weatherSensorWarningParam)
        // A temperatureUnit of 0 selects the Celsius text; any other value selects Fahrenheit. The
        // chosen text is appended to every temperature string below.
        var temperatureUnit = if (Business.mHome!!.temperatureUnit == 0) {
            TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        tvTempUnit.text = temperatureUnit
        // Becomes true only when a numeric temperature is shown, not "--", "HH" or "LL". Only then
        // may the min and max fields use the current temperature.
        var tempReal = false
        // A value of 5000 shows "--", 32767 shows "HH" and -32768 shows "LL". All of these leave
        // tempReal false.
        if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.displayTemperature != 5000.0f){
            if (subDevicePanel.displayTemperature == 32767.0f) {
                tvBigTemp.text = "HH"
                tvSmallTemp.text = ""
            } else if (subDevicePanel.displayTemperature == -32768.0f) {
                tvBigTemp.text = "LL"
                tvSmallTemp.text = ""
            } else {
                tempReal = true
                // Rounds to one decimal and splits off the last two characters. For example, 23.46
                // becomes "23.5", shown as "23" in the big view and ".5" in the small one.
                tvBigTemp.text = subDevicePanel.displayTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString().let { it.substring(0, it.length - 2) }
                tvSmallTemp.text = subDevicePanel.displayTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString().let { it.substring(it.length - 2, it.length) }
            }
        }else{
            tvBigTemp.text = "--"
            tvSmallTemp.text = ""
        }
        // Checks run in this order: stale status shows the current value; 32767 or -32768 shows HH
        // or LL; a current value above the max shows the current value; otherwise the stored max
        // is shown. For example, a current 25.3 with a max of 24.0 shows 25.3 plus the unit.
        val maxTemperature = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.maxTemperature != 5000.0f){
            if (statusStale && tempReal) {
                subDevicePanel.displayTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
            } else if (subDevicePanel.maxTemperature == 32767.0f) {
                "HH$temperatureUnit"
            } else if (subDevicePanel.maxTemperature == -32768.0f) {
                "LL$temperatureUnit"
            } else if (showPeakValues && tempReal && subDevicePanel.displayTemperature > subDevicePanel.maxTemperature) {
                subDevicePanel.displayTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
            } else {
                subDevicePanel.maxTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
            }
        }else{
            if (statusStale && tempReal) {
                subDevicePanel.displayTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
            } else if (showPeakValues && tempReal) {
                subDevicePanel.displayTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
            } else {
                "--$temperatureUnit"
            }
        }
        // The span covers only the final character of the string, which is the last character of
        // the unit text.
        val ssb = SpannableString(maxTemperature)
        ssb.setSpan(PercentSpan(0.2f, 2), maxTemperature.length - 1, maxTemperature.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tvMaxTemp.text = ssb

        val minTemperature = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.minTemperature != 5000.0f){
            if (statusStale && tempReal) {
                subDevicePanel.displayTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
            } else if (subDevicePanel.minTemperature == 32767.0f) {
                "HH$temperatureUnit"
            } else if (subDevicePanel.minTemperature == -32768.0f) {
                "LL$temperatureUnit"
            } else if (showPeakValues && tempReal && subDevicePanel.displayTemperature < subDevicePanel.minTemperature) {
                subDevicePanel.displayTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
            } else {
                subDevicePanel.minTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
            }
        }else{
            if (statusStale && tempReal) {
                subDevicePanel.displayTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
            } else if (showPeakValues && tempReal) {
                subDevicePanel.displayTemperature.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
            } else {
                "--$temperatureUnit"
            }
        }
        val ssb1 = SpannableString(minTemperature)
        ssb1.setSpan(PercentSpan(0.2f, 2), minTemperature.length - 1, minTemperature.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tvMinTemp.text = ssb1

        // A humidity of -1 shows "--" for the reading. The result works like tempReal and decides
        // whether min and max may use the current humidity. Humidity has no HH or LL values.
        val humidity = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.humidity != -1){
            tvBigRH.text = subDevicePanel.humidity.toString()
            true
        }else{
            tvBigRH.text = "--"
            false
        }
        // Same order as for temperature, with "%" appended. For example, a current 71 with a
        // stored max of 68 shows "71%".
        val maxHumidity = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.maxHumidity != -1){
            if (statusStale && humidity) {
                "${subDevicePanel.humidity}%"
            } else if (showPeakValues && humidity && subDevicePanel.humidity > subDevicePanel.maxHumidity) {
                "${subDevicePanel.humidity}%"
            } else {
                "${subDevicePanel.maxHumidity}%"
            }
        }else{
            // With the stored max at -1 or a panel offline, this shows the current humidity if
            // there is a reading, otherwise "--%".
            if (statusStale && humidity) {
                "${subDevicePanel.humidity}%"
            } else if (showPeakValues && humidity) {
                "${subDevicePanel.humidity}%"
            } else {
                "--%"
            }
        }
        // As with temperature, the span covers just the final "%".
        val ssb2 = SpannableString(maxHumidity)
        ssb2.setSpan(PercentSpan(0.2f, 2), maxHumidity.length - 1, maxHumidity.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tvMaxHumidity.text = ssb2
        // Mirrors the max logic, but the peak branch fires when the current humidity is below the
        // stored min.
        val minHumidity = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.minHumidity != -1){
            if (statusStale && humidity) {
                "${subDevicePanel.humidity}%"
            } else if (showPeakValues && humidity && subDevicePanel.humidity < subDevicePanel.minHumidity) {
                "${subDevicePanel.humidity}%"
            } else {
                "${subDevicePanel.minHumidity}%"
            }
        }else{
            if (statusStale && humidity) {
                "${subDevicePanel.humidity}%"
            } else if (showPeakValues && humidity) {
                "${subDevicePanel.humidity}%"
            } else {
                "--%"
            }
        }
        val ssb3 = SpannableString(minHumidity)
        ssb3.setSpan(PercentSpan(0.2f, 2), minHumidity.length - 1, minHumidity.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tvMinHumidity.text = ssb3
        // A unit setting of 1 selects the inHg text and 2 selects mmHg. 0 and any other value fall
        // to the Pa text.
        var airUnit = when (Business.mHome!!.airPressureUnit) {
            1 -> {
                TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
            }
            2 -> {
                TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            }
            else -> {
                TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
            }
        }
        // The text selected for 0 contains a slash. The part before it becomes the main unit, and
        // the part after it fills the second-unit views below. Indexing [1] relies on that slash
        // being present.
        if (Business.mHome!!.airPressureUnit == 0) {// 配置表里面的值有斜线的
            val splitText: List<String> = airUnit.split("/")
            airUnit = splitText[0]
        }
        tvAirPressureUnit.text = airUnit
        tvMaxAirPressureUnit1.text = airUnit
        tvMinAirPressureUnit1.text = airUnit
        // A pressure of 0.0 shows "--". The result is true only for a numeric reading, so it plays
        // the same role as tempReal.
        val airPressure = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.displayAirPressure != 0.0f){
            when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    if (subDevicePanel.displayAirPressure == 32767.0f) {
                        tvBigAirPressure.text = "HH"
                        // With unit 0, the text after the slash is shown next to the current, min
                        // and max values.
                        val splitText: List<String> = TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")
                        tvSmallAirPressure.text = splitText[1]
                        tvMinAirPressureUnit2.text = splitText[1]
                        tvMaxAirPressureUnit2.text = splitText[1]
                    } else if (subDevicePanel.displayAirPressure == 32768.0f) {
                        // Here the reading 32768 (positive) maps to "LL", and 32767 maps to "HH"
                        // above.
                        tvBigAirPressure.text = "LL"
                        val splitText: List<String> = TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")
                        tvSmallAirPressure.text = splitText[1]
                        tvMinAirPressureUnit2.text = splitText[1]
                        tvMaxAirPressureUnit2.text = splitText[1]
                    } else {
                        // Rounded to a whole number, for example 1013.4 gives "1013".
                        tvBigAirPressure.text = subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                        val splitText: List<String> = TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")
                        tvSmallAirPressure.text = splitText[1]
                        tvMinAirPressureUnit2.text = splitText[1]
                        tvMaxAirPressureUnit2.text = splitText[1]
                    }
                }
                1 -> {
                    // With unit 1, the second-unit views are cleared because that unit text has no
                    // slash part.
                    tvMinAirPressureUnit2.text = ""
                    tvMaxAirPressureUnit2.text = ""
                    if (subDevicePanel.displayAirPressure == 32767.0f) {
                        tvBigAirPressure.text = "HH"
                        tvSmallAirPressure.text = ""
                    } else if (subDevicePanel.displayAirPressure == 32768.0f) {
                        tvBigAirPressure.text = "LL"
                        tvSmallAirPressure.text = ""
                    } else {
                        // Two decimals, with the last three characters ".xx" in the small view.
                        // For example, 29.92 gives a big "29" and a small ".92".
                        val temp = subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                        tvBigAirPressure.text = temp.substring(0, temp.length - 3)
                        tvSmallAirPressure.text = temp.substring(temp.length - 3, temp.length)
                    }
                }
                else -> {
                    // This branch covers unit 2 and any other value except 0 and 1. It shows a
                    // whole number, and HH and LL are not tested here.
                    tvBigAirPressure.text = subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                    tvSmallAirPressure.text = ""
                    tvMinAirPressureUnit2.text = ""
                    tvMaxAirPressureUnit2.text = ""
                }
            }
            // True only when the shown value is a real reading, not HH or LL.
            subDevicePanel.displayAirPressure != 32767.0f && subDevicePanel.displayAirPressure != 32768.0f
        }else{
            // Offline or zero pressure still writes the second-unit views, so they match the
            // current unit setting.
            tvBigAirPressure.text = "--"
            when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    val splitText: List<String> = TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")
                    tvSmallAirPressure.text = splitText[1]
                    tvMinAirPressureUnit2.text = splitText[1]
                    tvMaxAirPressureUnit2.text = splitText[1]
                }
                else -> {
                    tvSmallAirPressure.text = ""
                    tvMinAirPressureUnit2.text = ""
                    tvMaxAirPressureUnit2.text = ""
                }
            }
            false
        }

        // Same decision order as for temperature, but no unit is appended because the units sit in
        // their own views. Unit 1 rounds to two decimals; the other settings round to whole
        // numbers.
        val maxAirPressure = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.maxAirPressure != 0.0f){
            if (statusStale && airPressure) when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
                1 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                }
                else -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
            } else if (subDevicePanel.maxAirPressure == 32767.0f) {
                "HH"
            } else if (subDevicePanel.maxAirPressure == 32768.0f) {
                "LL"
            } else if (showPeakValues && airPressure && subDevicePanel.displayAirPressure > subDevicePanel.maxAirPressure) when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
                1 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                }
                else -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
            } else when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    subDevicePanel.maxAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
                1 -> {
                    subDevicePanel.maxAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                }
                else -> {
                    subDevicePanel.maxAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
            }
        }else{
            // With the stored max at 0.0 or a panel offline, this shows the current pressure when
            // it is numeric, otherwise "--".
            if (statusStale && airPressure) when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
                1 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                }
                else -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
            } else if (showPeakValues && airPressure) when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
                1 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                }
                else -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
            } else {
                "--"
            }
        }
        tvMaxAirPressure.text = maxAirPressure
        // Mirrors the max pressure logic, but the peak branch fires when the current pressure is
        // below the stored min.
        val minAirPressure = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn&& subDevicePanel.minAirPressure != 0.0f){
            if (statusStale && airPressure) when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
                1 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                }
                else -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
            } else if (subDevicePanel.minAirPressure == 32767.0f) {
                "HH"
            } else if (subDevicePanel.minAirPressure == 32768.0f) {
                "LL"
            } else if (showPeakValues && airPressure && subDevicePanel.displayAirPressure < subDevicePanel.minAirPressure) when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
                1 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                }
                else -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
            } else when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    subDevicePanel.minAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
                1 -> {
                    subDevicePanel.minAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                }
                else -> {
                    subDevicePanel.minAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
            }
        }else{
            if (statusStale && airPressure) when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
                1 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                }
                else -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
            } else if (showPeakValues && airPressure) when (Business.mHome!!.airPressureUnit) {
                0 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
                1 -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
                }
                else -> {
                    subDevicePanel.displayAirPressure.toString().toBigDecimal().setScale(0, RoundingMode.HALF_UP).toString()
                }
            } else {
                "--"
            }
        }
        tvMinAirPressure.text = minAirPressure
        // A trend code of 2 shows the up arrow and 3 shows the down arrow. Any other code, or an
        // offline panel, hides the arrow with INVISIBLE, which keeps its space in the layout.
        if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn){
            when (subDevicePanel.temperatureTrend) {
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
            when (subDevicePanel.humidityTrend) {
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
            when (subDevicePanel.airPressureTrend) {
                2 -> {
                    ivAirPressureTrend.visibility = View.VISIBLE
                    ivAirPressureTrend.setImageResource(R.mipmap.img_trend_up)
                }
                3 -> {
                    ivAirPressureTrend.visibility = View.VISIBLE
                    ivAirPressureTrend.setImageResource(R.mipmap.img_trend_down)
                }
                else -> {
                    ivAirPressureTrend.visibility = View.INVISIBLE
                }
            }
        }else{
            ivTempTrend.visibility = View.INVISIBLE
            ivHumTrend.visibility = View.INVISIBLE
            ivAirPressureTrend.visibility = View.INVISIBLE
        }
        // Runs on the first refresh only. If interpolateTableValue returns a value other than
        // -1.0, the switch is checked. Through the listener, that starts one more
        // refreshPanelValues, which skips this block.
        if (firstBind) {
            firstBind = false
            // This is the same validity test used for every computed value below. temperatureF
            // must not be 5000, 32767 or -32768, humidity must not be -1, and both panels must be
            // online.
            val table = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.temperatureF != 5000.0f && subDevicePanel.temperatureF != 32767.0f && subDevicePanel.temperatureF != -32768.0f && subDevicePanel.humidity != -1){
                ClimateCalc.interpolateTableValue(
                    subDevicePanel.humidity,
                    subDevicePanel.temperatureF,
                    Business.mHome!!.temperatureUnit
                )
            }else{
                -1.0
            }
            if (table != -1.0) {
                cbSwitch.isChecked = true
            }
        }
        // Unchecked, the row uses the dew-point text key and the value from lookupLevel. A result
        // of -1.0f shows "--".
        if(!cbSwitch.isChecked){
            tvTDTitle.text = TextLookup.getText(StringKey.WEATHER_DEW_POINT)
            val dewPoint = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.temperatureF != 5000.0f && subDevicePanel.temperatureF != 32767.0f && subDevicePanel.temperatureF != -32768.0f  && subDevicePanel.humidity != -1){
                val index = ClimateCalc.lookupLevel(subDevicePanel.humidity, subDevicePanel.temperatureF, Business.mHome!!.temperatureUnit)
                if(index == -1.0f){"--$temperatureUnit"}else{ index.toString().toBigDecimal().setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit}
            }else{
                "--$temperatureUnit"
            }
            val ssb4 = SpannableString(dewPoint)
            ssb4.setSpan(PercentSpan(0.2f, 2), dewPoint.length - 1, dewPoint.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            tvTD.text = ssb4
        }else{
            // Checked, the row uses the heat-index text key and the value from
            // interpolateTableValue. A result of -1.0 shows "--".
            tvTDTitle.text = TextLookup.getText(StringKey.WEATHER_HEAT_INDEX)
            //APP计算的值
            val heatIndex = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.temperatureF != 5000.0f && subDevicePanel.temperatureF != 32767.0f && subDevicePanel.temperatureF != -32768.0f && subDevicePanel.humidity != -1){
                // BigDecimal(Double) takes the exact binary value, and setScale then rounds it
                // half-up to one decimal.
                val index = ClimateCalc.interpolateTableValue(subDevicePanel.humidity, subDevicePanel.temperatureF, Business.mHome!!.temperatureUnit)
                if(index  != -1.0){BigDecimal(index).setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit}else{"--$temperatureUnit"}
            }else{
                "--$temperatureUnit"
            }
            val ssb4 = SpannableString(heatIndex)
            ssb4.setSpan(PercentSpan(0.2f, 2), heatIndex.length - 1, heatIndex.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            tvTD.text = ssb4
        }
        //APP计算的值
        val feelLike = if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.temperatureF != 5000.0f && subDevicePanel.temperatureF != 32767.0f && subDevicePanel.temperatureF != -32768.0f && subDevicePanel.humidity != -1){
            // The row's title is set in onResume. The value from calcWetBulbTemp is shown rounded
            // to one decimal and has no -1 check.
            val level = ClimateCalc.calcWetBulbTemp(subDevicePanel.temperatureF, subDevicePanel.humidity, Business.mHome!!.temperatureUnit)
            BigDecimal(level).setScale(1, RoundingMode.HALF_UP).toString() + temperatureUnit
        }else{
            "--$temperatureUnit"
        }
        val ssb5 = SpannableString(feelLike)
        ssb5.setSpan(PercentSpan(0.2f, 2), feelLike.length - 1, feelLike.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tvFeelLike.text = ssb5
        //APP计算的值
        if(mainDevicePanel!!.isTakeOn && subDevicePanel.isTakeOn && subDevicePanel.temperatureF != 5000.0f && subDevicePanel.temperatureF != 32767.0f && subDevicePanel.temperatureF != -32768.0f&& subDevicePanel.humidity != -1){
            // Also gated by the validity test. When the test fails, the else branch disables
            // drawing and clears the hint.
            val comfortIndex = ClimateCalc.adjustForHumidity(
                subDevicePanel.temperatureF,
                subDevicePanel.humidity
            )
            // Rounded half-up to a whole number, for example 58.5 becomes 59, which falls in the
            // 59..70 hint band.
            val level = BigDecimal(comfortIndex).setScale(0, RoundingMode.HALF_UP).toInt()
            comfortIndexView.setComfortIndex(level)
            // Bands are checked from the lowest up. For example, 72 falls in 71..75, and anything
            // above 85 takes the last hint.
            val hint = when(level){
                in Int.MIN_VALUE..25 -> TextLookup.getText(StringKey.WEATHER_COLD_4_HINT)
                in 26..38 -> TextLookup.getText(StringKey.WEATHER_COLD_3_HINT)
                in 39..50 -> TextLookup.getText(StringKey.WEATHER_COLD_2_HINT)
                in 51..58 -> TextLookup.getText(StringKey.WEATHER_COLD_1_HINT)
                in 59..70 -> TextLookup.getText(StringKey.WEATHER_NICE_HINT)
                in 71..75 -> TextLookup.getText(StringKey.WEATHER_HOT_1_HINT)
                in 76..79 -> TextLookup.getText(StringKey.WEATHER_HOT_2_HINT)
                in 80..85 -> TextLookup.getText(StringKey.WEATHER_HOT_3_HINT)
                else -> TextLookup.getText(StringKey.WEATHER_HOT_4_HINT)
            }
            // Text and marquee settings are reapplied only when the hint changes, so repeated
            // refreshes do not restart the scroll. A TextView marquee scrolls only while the view
            // is selected.
            if (tvSsdHint.text != hint) {
                tvSsdHint.text = hint
                tvSsdHint.ellipsize = TextUtils.TruncateAt.MARQUEE
                tvSsdHint.setSingleLine()
                tvSsdHint.isSelected = true
                tvSsdHint.isFocusable = true
                tvSsdHint.isFocusableInTouchMode = true
            }
        }else{
            // Stops the comfort view from drawing and asks for a redraw from any thread. Nothing
            // in this class sets drawEnabled back to true.
            comfortIndexView.drawEnabled = false
            comfortIndexView.postInvalidate()
            tvSsdHint.text = ""
        }
    }

    /**
     * Inner class, so it reads the fragment's panels and writes statusStale directly. It checks
     * about every five seconds whether the panel's status time falls on today's date in the home's
     * time zone.
     */
    inner class RefreshThread : Thread() {
        var stopped = false
        /**
         * Setting stopped here also ends the loop when the interrupt arrives while the thread is
         * not sleeping, so no InterruptedException is thrown.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            while (!stopped) try {
                // While either panel is missing or offline, no check is made and statusStale keeps
                // its last value.
                if (mainDevicePanel != null && subDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn) {
                    // TimeZone.getTimeZone returns GMT for an id it does not recognise, so the day
                    // comparison then uses GMT.
                    val timeZone = TimeZone.getTimeZone(
                        Business.mHome!!.timeZone
                    )
                    val calendar = Calendar.getInstance(timeZone)
                    val timeInMills1 = System.currentTimeMillis()
                    calendar.timeInMillis = timeInMills1
                    val year = calendar[Calendar.YEAR]
                    val month = calendar[Calendar.MONTH] + 1
                    val day = calendar[Calendar.DAY_OF_MONTH]

                    // A null status time counts as 0, the epoch. Its date never matches today, so
                    // the status is marked stale.
                    val timeInMills2 = subDevicePanel?.statusTime ?: 0L
                    calendar.timeInMillis = timeInMills2
                    val year2 = calendar[Calendar.YEAR]
                    val month2 = calendar[Calendar.MONTH] + 1
                    val day2 = calendar[Calendar.DAY_OF_MONTH]

                    val preStatusStale = statusStale
                    // Only the calendar dates are compared. For example, a status at 23:50
                    // yesterday checked at 00:05 today counts as stale, even though it is only
                    // fifteen minutes old.
                    statusStale = if (year == year2 && month == month2 && day == day2) {
                        false
                    } else {
                        true
                    }
                    // The panel is redrawn only when the stale flag flips and the fragment is
                    // attached. The redraw is posted to the host activity's UI thread.
                    if (preStatusStale != statusStale && isAttachedToActivity()) {
                        val activity: HomGarBaseActivity? =
                            ReactViewUtils.getHomGarActivity(this@HCS999FRF_PFragment)
                        activity?.runOnUiThread { refreshPanelValues() }
                    }
                }
                sleep(5000)
            } catch (e: InterruptedException) {
                // An interrupt during sleep ends the loop. In that case the overridden interrupt()
                // has usually already set stopped as well.
                stopped=true
            }
        }
    }

    /**
     * Parses the arguments and loads the data before any view exists, so initView can read
     * mainDevice and the panels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id has the form "<mid>_<addr>", for example "A1_3" gives mid "A1" and addr 3. The
        // part after the underscore must be an integer, or toInt throws.
        requireArguments().getString("id")?.takeIf { it.isNotEmpty() }?.also {
            mid = it.split("_")[0]
            addr = it.split("_")[1].toInt()
        }
        newDevice = requireArguments().getBoolean("new_device")
        // If either device is missing, the host activity is finished and the panels stay null.
        // refreshPanelValues then stops at its null guard.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)
    }
    /**
     * Re-attaches the presenter's view, sets the two fixed labels, and then rebuilds everything
     * from Business each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        tvFeelLikeTitle.text = TextLookup.getText(StringKey.WEATHER_APPARENT_TEMPERATURE)
        tvHistory.text = TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        refreshDevices()
    }
    /**
     * Stops the polling thread when the fragment is destroyed, so it no longer posts refreshes to
     * the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        refreshThread.interrupt()
    }
}
