/*
 * This screen lets the user customize how a weather-station device card looks: its text color, its
 * background image and that image's transparency, shown over fixed sample readings. onCreate
 * splits the device's stored style string "color,hexAlpha,bgPath" into textColorHex, transparency
 * and bgImagePath. initView fills in the sample values in the home's units. onResume and
 * background-change events call applyStyle to repaint. When the user saves, a custom file
 * background (bgType 2) is uploaded first and onUploadSuccess sends the style; otherwise
 * setDeviceStyle is called directly, and onStyleUpdated leaves the page.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.lorrotor.homgar.ui.widget.WeatherIndexView
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import org.greenrobot.eventbus.Subscribe
import app.device.DeviceBackgroundPresenter
import app.device.mvp.BackgroundPickListener
import app.text.BitmapUtils
import app.text.ClimateCalc
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.helpers.TransformUtils
import app.ui.bind
import ext.homGarActivity
import app.util.ExceptionUtil
import span.ScaleSpan
import java.io.File

/**
 * 自定义风格页面
 */
class HWS019WRF_V2StyleFragment : BaseMvpFragment<DeviceBackgroundPresenter>(), BackgroundPickListener {

    /**
     * Sub-device address. It is paired with mid to look up subDevice, to tag the request to
     * BackgroundSelectFragment and to match the event that comes back; it defaults to 1.
     */
    @JvmField
    var addr: Int = 1

    /**
     * Third field of the style string. When bgType is 1 it is loaded through Glide's checkLoad,
     * and an empty value means the default drawable background. After an upload it is replaced by
     * the returned path.
     */
    private var bgImagePath: String = ""

    /**
     * Chooses which source applyStyle loads: 1 uses bgImagePath, and any other value uses
     * customBgFilePath. It is changed only by a matching CHANGE_DEVICE_BG event, and a value of 2
     * always makes hasStyleChanged report a change.
     */
    private var bgType: Int = 1

    /**
     * Local file chosen as a custom background; saveStyle uploads it when bgType is 2.
     */
    private var customBgFilePath: String = ""

    /**
     * Replaced wholesale with the list carried in each matching CHANGE_DEVICE_BG event.
     */
    private val backgrounds: kotlin.collections.ArrayList<BackgroundBean> = kotlin.collections.ArrayList()

    private var btnBackground: ImageButton? = null

    private var btnPreViewBack: ImageButton? = null

    private var btnPreViewSave: ImageButton? = null

    private var btnTextColor: ImageButton? = null

    private var btnTransparent: ImageButton? = null

    /**
     * Fixed sample readings from here to pressureMmHg; they fill the preview instead of live
     * sensor data.
     */
    private val highTempCelsius: Float = 23.5f

    private val lowTempCelsius: Float = 15.0f

    private val highHumidity: Int = 68

    private val lowHumidity: Int = 55

    private val highTempFahrenheit: Float = 74.3f

    private val lowTempFahrenheit: Float = 59.0f

    /**
     * These two values feed ClimateCalc.adjustForHumidity to set the preview's comfort gauge.
     */
    private val temp_comfort: Float = 65.3f

    private val humidity_comfort: Int = 65

    private val pressureHpa: Int = 1012

    /**
     * initView shows inHg when airPressureUnit is 1, hPa when it is 0, and mmHg when it is null or
     * any other value.
     */
    private val pressureInHg: Double = 29.88

    private val pressureMmHg: Int = 759

    private var ivAirPressure: ImageView? = null

    private var ivHumidityTrend: ImageView? = null

    private var ivTempTrend: ImageView? = null

    private var llContent: LinearLayout? = null

    /**
     * Looked up from Business by mid. A null result in onCreate or reloadDevices finishes the host
     * activity, and this device is the target of setDeviceStyle.
     */
    @JvmField var mainDevice: MainDevice? = null

    private var mid: String = ""

    /**
     * Style string as loaded in onCreate and never changed afterwards; hasStyleChanged compares
     * the current fields against it.
     */
    private var originalStyle: String = ""

    private var subDevice: SubDevice? = null

    /**
     * Hex color without the leading '#', which is added before Color.parseColor; the default is
     * white.
     */
    @JvmField var textColorHex: String = "FFFFFF"

    /**
     * Rebuilt on save as color, alpha in hex and background path joined by commas. For example,
     * FFFFFF with transparency 100 and an empty path gives "FFFFFF,64,".
     */
    @JvmField var styleText: String = ",100,"

    private var tvAirPressure: TextView? = null

    private var tvAirPressureUnit: TextView? = null

    private var tvBigHumidity: TextView? = null

    private var tvBigTemp: TextView? = null

    private var tvDevices: TextView? = null

    private var tvHighHumidity: TextView? = null

    private var tvHighHumidityTitle: TextView? = null

    private var tvHighTemp: TextView? = null

    private var tvHighTempTitle: TextView? = null

    private var tvHistory: TextView? = null

    private var tvHumidityUnit: TextView? = null

    private var tvLowHumidity: TextView? = null

    private var tvLowHumidityTitle: TextView? = null

    private var tvLowTemp: TextView? = null

    private var tvLowTempTitle: TextView? = null

    private var tvPreViewTitle: TextView? = null

    private var tvSmallTemp: TextView? = null

    private var tvTempUnit: TextView? = null

    private var topbar: RelativeLayout? = null

    /**
     * Stored in the style string as hex, so 100 is written as "64" and read back with toInt(16).
     * It is seeded into TransparentSetDialog and passed to BitmapUtils.setBitmapAlpha.
     */
    @JvmField var transparency: Int = 100

    private var weatherIndexView: WeatherIndexView? = null

    companion object {
        @JvmStatic
        fun saveStyle(fragment: HWS019WRF_V2StyleFragment) {
            if (fragment.hasStyleChanged()) {
                if (fragment.bgType == 2) {
                    fragment.presenter.uploadFile(fragment.customBgFilePath)
                } else {
                    // Hex transparency keeps the format that onCreate and hasStyleChanged parse
                    // with toInt(16).
                    fragment.styleText = fragment.textColorHex + ',' + fragment.transparency.toString(16) + ',' + fragment.bgImagePath
                    // This branch runs only when bgType is not 2, so url is always empty here.
                    val url = if (fragment.bgType == 2) fragment.bgImagePath else ""
                    // With no main device, nothing is sent and the page stays open.
                    val mainDevice = fragment.mainDevice ?: return
                    fragment.presenter.setDeviceStyle(fragment.styleText, mainDevice, url)
                }
            } else {
                fragment.popBackStack()
            }
        }
    }

    /**
     * Enlarges every run of characters that is not a digit, '.' or '-' (the units).
     */
    private fun buildTemperatureText(str: String): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder()
        val digits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        spannableStringBuilder.append(str)
        var masked = str
        for (digit in digits) {
            // Each mask has the same length as the token it replaces, so indices in masked line up
            // with str.
            var mask: String = ""
            for (i in 0 until digit.length) {
                mask = mask + '@'
            }
            masked = masked.replace(digit, mask)
        }
        var start = 0
        while (start < masked.length) {
            if (masked[start] != '@') {
                var end = start + 1
                while (end < masked.length && masked[end] != '@') {
                    end++
                }
                // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is not
                // scaled.
                spannableStringBuilder.setSpan(ScaleSpan(1.43f), start, end, 33)
                start = end
            } else {
                start++
            }
        }
        return spannableStringBuilder
    }

    /**
     * Parses originalStyle with the same defaults and fallbacks as onCreate, so an untouched page
     * compares equal even when the stored style had a bad color or alpha. Example: original
     * "FF0000,64,a.png" against FF0000, 100, a.png with bgType 1 gives false.
     */
    private fun hasStyleChanged(): Boolean {
        var textColor = "FFFFFF"
        var transparency = 100
        var bgPath: String = ""
        if (originalStyle.isNotEmpty()) {
            val splitStyle = originalStyle.split(",")
            try {
                // Only validates the color; a failure logs and keeps the white default.
                Color.parseColor("#" + splitStyle[0])
                textColor = splitStyle[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(pageTag, "字体颜色错误")
            }
            try {
                // A missing second field keeps 100, and a non-hex field logs and keeps 100.
                if (splitStyle.size > 1) {
                    transparency = splitStyle[1].toInt(16)
                }
            } catch (e2: NumberFormatException) {
                Logger.logError(pageTag, "透明度值错误")
            }
            if (splitStyle.size > 2) {
                bgPath = splitStyle[2]
            }
        }
        return textColor != textColorHex || bgPath != bgImagePath || transparency != this.transparency || bgType == 2
    }

    /**
     * Repaints the preview from the current fields. reloadDevices runs first so the device data is
     * fresh. Every text view gets the text color, and the icons are tinted with SRC_IN so their
     * shapes take the same color. The background is then chosen by bgType and loaded
     * asynchronously, so it appears after the text has been recolored.
     */
    fun applyStyle() {
        reloadDevices()
        val parseColor = Color.parseColor("#$textColorHex")
        tvBigTemp!!.setTextColor(parseColor)
        tvSmallTemp!!.setTextColor(parseColor)
        tvTempUnit!!.setTextColor(parseColor)
        tvBigHumidity!!.setTextColor(parseColor)
        tvHumidityUnit!!.setTextColor(parseColor)
        tvAirPressure!!.setTextColor(parseColor)
        tvAirPressureUnit!!.setTextColor(parseColor)
        tvHighTemp!!.setTextColor(parseColor)
        tvHighTempTitle!!.setTextColor(parseColor)
        tvLowTemp!!.setTextColor(parseColor)
        tvLowTempTitle!!.setTextColor(parseColor)
        tvHighHumidity!!.setTextColor(parseColor)
        tvHighHumidityTitle!!.setTextColor(parseColor)
        tvLowHumidity!!.setTextColor(parseColor)
        tvLowHumidityTitle!!.setTextColor(parseColor)
        val porterDuffColorFilter = PorterDuffColorFilter(parseColor, PorterDuff.Mode.SRC_IN)
        ivAirPressure!!.colorFilter = porterDuffColorFilter
        ivTempTrend!!.colorFilter = porterDuffColorFilter
        ivHumidityTrend!!.colorFilter = porterDuffColorFilter
        // Preset-path branch. An empty path restores the stock shape and hides the transparency
        // button, because there is no image to fade.
        if (bgType == 1) {
            if (bgImagePath.isEmpty()) {
                llContent!!.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent!!.visibility = View.GONE
                return
            }
            btnTransparent!!.visibility = View.VISIBLE
            Glide.with(this).asBitmap().checkLoad(bgImagePath).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Order: alpha is applied to the downloaded image, then the mask resource is
                    // drawn over it, and the combined bitmap becomes llContent's background. The
                    // two intermediate bitmaps are handed to TransformUtils alongside it.
                    val transparencyAdjusted: Bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                    val maskBitmap: Bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.img_bg_mask)
                    val combined: Bitmap = BitmapUtils.overlayBitmap(transparencyAdjusted, maskBitmap)
                    TransformUtils.setBackgroundAndRecycle(llContent!!, BitmapDrawable(getResources(), combined), maskBitmap, transparencyAdjusted)
                }

                // The target keeps no reference to the delivered bitmap, so there is nothing to
                // release here.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
            return
        }
        // Every bgType other than 1 ends here and reads the local file directly, without
        // checkLoad.
        btnTransparent!!.visibility = View.VISIBLE
        Glide.with(this).asBitmap().load(File(customBgFilePath)).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val transparencyAdjusted2: Bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                val maskBitmap2: Bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.img_bg_mask)
                val combined2: Bitmap = BitmapUtils.overlayBitmap(transparencyAdjusted2, maskBitmap2)
                TransformUtils.setBackgroundAndRecycle(llContent!!, BitmapDrawable(getResources(), combined2), maskBitmap2, transparencyAdjusted2)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }

    /**
     * requireArguments throws if the fragment was started without arguments. A missing MID becomes
     * "", and a device that cannot be found finishes the host activity before any style is parsed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            homGarActivity()?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        val style = mainDevice?.style ?: ""
        originalStyle = style
        styleText = style
        // Same parsing as hasStyleChanged: a bad color or alpha keeps the defaults, and the path
        // is taken only when a third field exists.
        if (style.isNotEmpty()) {
            val splitStyle = styleText.split(",")
            try {
                Color.parseColor("#" + splitStyle[0])
                textColorHex = splitStyle[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(pageTag, "字体颜色错误")
            }
            try {
                if (splitStyle.size > 1) {
                    transparency = splitStyle[1].toInt(16)
                }
            } catch (e2: NumberFormatException) {
                Logger.logError(pageTag, "透明度值错误")
            }
            if (splitStyle.size > 2) {
                bgImagePath = splitStyle[2]
            }
        }
    }

    /**
     * Stops the index view's animation. An UninitializedPropertyAccessException is logged instead
     * of escaping teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            weatherIndexView?.stopAnimation()
        } catch (e: UninitializedPropertyAccessException) {
            Logger.logError(pageTag, ExceptionUtil.getStackTraceString(e))
        }
    }

    /**
     * Reattaches this fragment to the presenter and repaints. Returning from
     * BackgroundSelectFragment or a dialog therefore shows the latest choices.
     */
    override fun onResume() {
        super.onResume()
        presenter.mView = this
        applyStyle()
    }

    /**
     * Re-fetches mainDevice and subDevice from Business so that later steps see current data. If
     * the main device is gone, the host activity is finished.
     */
    private fun reloadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            homGarActivity()?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        val pcode = subDevice?.pcode
        val modules = kotlin.collections.ArrayList<ModuleBean>()
        if (pcode == ProductModel.modelPrimary.pCode) {
            if (subDevice?.v7WeatherStationModules == null) {
                modules.clear()
            }
        } else if (pcode == ProductModel.modelV2.pCode) {
            val linkedModules = subDevice?.getV2WeatherStationLinkedModules(false)
            val linkedControllers = subDevice?.getV2WeatherStationLinkedControllers(false)
            modules.clear()
            if (linkedModules != null) {
                modules.addAll(linkedModules)
            }
            if (linkedControllers != null) {
                modules.addAll(linkedControllers)
            }
        } else if (subDevice?.weatherStationModules == null) {
            modules.clear()
        }
    }

    override fun getLayoutId2(): Int = R.layout.fragment_hws019wrf_v2_style

    /**
     * Wires the toolbar and style buttons. Each dialog is seeded with the current value and
     * reports changes through a handler object that is given this fragment.
     */
    override fun initData() {
        // Leaves at once when nothing changed. Otherwise it asks whether to save or discard, with
        // the same prompt that onKeyDown shows for the back key.
        btnPreViewBack!!.bind {
            if (!hasStyleChanged()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(requireAppContext())
                dialogBuilder.setContent(TextManager.getString(StringKey.SAVE_HINT))
                dialogBuilder.setCancelListener(TextManager.getString(StringKey.BUTTON_DISCARD_TEXT), DismissAndExitHandler(this@HWS019WRF_V2StyleFragment))
                dialogBuilder.setConfirmListener(TextManager.getString(StringKey.BUTTON_SAVE_TEXT), ConfirmRefreshHandler(this@HWS019WRF_V2StyleFragment))
                dialogBuilder.fitHintGravity(false).show()
            }
        }
        btnPreViewSave!!.bind {
            saveStyle(this)
        }
        btnTextColor!!.bind {
            val dialogBuilder = ColorDiyDialog.DialogBuilder(this.requireAppContext())
            dialogBuilder.setColorText(textColorHex)
            dialogBuilder.setColorChangeListener(StringValueHandler(this))
            dialogBuilder.dialog.show()
        }
        btnTransparent!!.bind {
            val builder = TransparentSetDialog.DialogBuilder(this.requireAppContext())
            builder.setProgress(transparency)
            builder.setOnProgressListener(IntValueHandler(this))
            builder.dialog.show()
        }
        // Passes this page's tag as "target"; dealMsg accepts the reply only when the tag, mid and
        // addr all match.
        btnBackground!!.bind {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            bundle.putString("target", pageTag)
            startFragment(BackgroundSelectFragment().apply {
                setArguments(bundle)
            })
        }
    }

    /**
     * Creates the presenter and binds every view. It then fills the preview with fixed sample
     * readings formatted for the home's temperature and pressure units, and sets the comfort
     * gauge.
     */
    override fun initView() {
        presenter = DeviceBackgroundPresenter()
        presenter.mView = this
        topbar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
        llContent = requireView().findViewById(R.id.llContent)
        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)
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
        requireView().findViewById<WarningTextView>(R.id.warningTextView)
        topbar!!.visibility = View.INVISIBLE
        tvPreViewTitle!!.text = TextManager.getString(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvDevices!!.text = TextManager.getString(StringKey.SUB_DEVICE_MANAGE)
        tvHistory!!.text = TextManager.getString(StringKey.SENSOR_HISTORY_RECORD)
        tvHighTempTitle!!.text = TextManager.getString(StringKey.COMMON_MAX)
        tvLowTempTitle!!.text = TextManager.getString(StringKey.COMMON_MIN)
        tvHighHumidityTitle!!.text = TextManager.getString(StringKey.COMMON_MAX)
        tvLowHumidityTitle!!.text = TextManager.getString(StringKey.COMMON_MIN)
        // Pressure is hidden only when a sub-device is known and lacks the pressure sensor; with
        // no sub-device the pressure stays visible.
        if (subDevice != null && !subDevice!!.sensorAirPressureFunc) {
            ivAirPressure!!.visibility = View.GONE
            tvAirPressure!!.visibility = View.GONE
            tvAirPressureUnit!!.visibility = View.GONE
        }
        // Unit 0 means Celsius; null or any other value falls through to Fahrenheit.
        val currentTemperatureUnit = if (Business.mHome?.temperatureUnit == 0) {
            TextManager.getString(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.getString(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        val temperatureUnit = Business.mHome?.temperatureUnit
        if (temperatureUnit != null && temperatureUnit == 0) {
            // The large reading is split into whole and fractional views, so "18" and ".5" display
            // as 18.5.
            tvBigTemp!!.text = "18"
            tvSmallTemp!!.text = ".5"
            tvTempUnit!!.text = currentTemperatureUnit
            tvHighTemp!!.setText(buildTemperatureText(highTempCelsius.toString() + currentTemperatureUnit), TextView.BufferType.SPANNABLE)
            tvLowTemp!!.setText(buildTemperatureText(lowTempCelsius.toString() + currentTemperatureUnit), TextView.BufferType.SPANNABLE)
        } else {
            tvBigTemp!!.text = "65"
            tvSmallTemp!!.text = ".3"
            tvTempUnit!!.text = currentTemperatureUnit
            tvHighTemp!!.setText(buildTemperatureText(highTempFahrenheit.toString() + currentTemperatureUnit), TextView.BufferType.SPANNABLE)
            tvLowTemp!!.setText(buildTemperatureText(lowTempFahrenheit.toString() + currentTemperatureUnit), TextView.BufferType.SPANNABLE)
        }
        tvBigHumidity!!.text = "65"
        tvHighHumidity!!.setText(buildTemperatureText(highHumidity.toString() + "%"), TextView.BufferType.SPANNABLE)
        tvLowHumidity!!.setText(buildTemperatureText(lowHumidity.toString() + "%"), TextView.BufferType.SPANNABLE)
        val airPressureUnit = Business.mHome?.airPressureUnit
        if (airPressureUnit != null && airPressureUnit == 1) {
            tvAirPressure!!.text = pressureInHg.toString()
            tvAirPressureUnit!!.text = TextManager.getString(StringKey.UNIT_SETTINGS_UNIT_INHG)
        } else {
            if (airPressureUnit == null || airPressureUnit != 0) {
                tvAirPressure!!.text = pressureMmHg.toString()
                tvAirPressureUnit!!.text = TextManager.getString(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            } else {
                tvAirPressure!!.text = pressureHpa.toString()
                // Only the text before the first "/" of the unit string is shown.
                tvAirPressureUnit!!.text = TextManager.getString(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[0]
            }
        }
        weatherIndexView!!.setComfortIndexSmooth(ClimateCalc.adjustForHumidity(temp_comfort.toDouble(), humidity_comfort))
    }

    /**
     * EventBus handler. A "single" CHANGE_DEVICE_BG event carries data1 as mid, data2 as addr,
     * data3 as the path, data4 as the type and data5 as the background list. The casts throw if
     * the payload types differ. UPDATE_HOME_FRAGMENT in any other mode only refreshes the device
     * data.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.mode == "single") {
            if (msg.target == pageTag && msg.action == Action.CHANGE_DEVICE_BG) {
                val deviceMid = msg.data1 as String
                val deviceAddr = msg.data2 as Int
                val path = msg.data3 as String
                if (deviceMid == mid && deviceAddr == addr) {
                    val type = msg.data4 as Int
                    bgType = type
                    // A type other than 1 or 2 changes bgType but no path, so applyStyle then
                    // loads the previous customBgFilePath.
                    if (type == 1) {
                        bgImagePath = path
                    } else if (type == 2) {
                        customBgFilePath = path
                    }
                    backgrounds.clear()
                    @Suppress("UNCHECKED_CAST")
                    backgrounds.addAll(msg.data5 as kotlin.collections.ArrayList<BackgroundBean>)
                    applyStyle()
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            reloadDevices()
        }
    }

    /**
     * Presenter callback after the style has been stored; leaves the page.
     */
    override fun onStyleUpdated() {
        popBackStack()
    }

    /**
     * Upload callback from saveStyle's bgType 2 path. The returned path replaces bgImagePath, so
     * the style string and url both carry it. If the host activity is gone, nothing is sent.
     */
    override fun onUploadSuccess(filePath: String) {
        bgImagePath = filePath
        styleText = textColorHex + ',' + transparency.toString(16) + ',' + bgImagePath
        val url = if (bgType == 2) bgImagePath else ""
        homGarActivity()?.runOnUiThread {
            val device = mainDevice
            if (device != null) {
                presenter.setDeviceStyle(styleText, device, url)
            }
        }
    }

    /**
     * Only the back key is consumed, and it always returns true. Any other key returns false and
     * is handled elsewhere. Choosing Discard dismisses the prompt and leaves; choosing Save runs
     * saveStyle.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode != KeyEvent.KEYCODE_BACK) {
            false
        } else {
            if (!hasStyleChanged()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(requireAppContext())
                dialogBuilder.setContent(TextManager.getString(StringKey.SAVE_HINT))
                dialogBuilder.setCancelListener(TextManager.getString(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                dialogBuilder.setConfirmListener(TextManager.getString(StringKey.BUTTON_SAVE_TEXT)) {
                    saveStyle(this)
                }
                dialogBuilder.fitHintGravity(false).show()
            }
            true
        }
    }
}
