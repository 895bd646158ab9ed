/*
 * Lets the user preview and edit how a weather-station device panel looks: its text color, its
 * background image and that image's transparency. onCreate parses the device's stored style
 * string, "color,transparency-in-hex,background-path", into textColorHex, transparency and
 * backgroundPath. initView fills the preview with fixed sample readings, and applyStyle repaints
 * the colors and background whenever those fields change, from onResume and dealMsg. Background
 * choices arrive as EventBus messages addressed to this fragment's TAG: type 1 keeps a server
 * path, while type 2 keeps a local file that has to be uploaded before saving. Saving rebuilds the
 * style string and passes it to DeviceStylePresenter.setDeviceStyle, and isStyleChanged decides
 * whether leaving needs a save prompt.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3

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
import app.device.DeviceStylePresenter
import app.device.ErrorFunction
import app.device.UrlCallback
import app.device.mvp.HIS019WRF_V3StyleView
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.helpers.AppUtils
import app.helpers.TransformUtils
import app.image.BitmapTarget
import span.PercentSpan
import app.text.BitmapUtils
import app.text.ClimateCalc
import app.text.Logger
import app.text.OssUploadHelper
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt
import app.util.ExceptionUtil
import app.util.ViewUtils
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
import org.greenrobot.eventbus.Subscribe
import app.activity.ReactViewUtils
import app.ui.ClickBinder
import java.io.File

class HIS019WRF_V3StyleFragment : BaseMvpFragment<DeviceStylePresenter>(), HIS019WRF_V3StyleView {

    /**
     * Comes from the "MID" argument in onCreate. Together with deviceAddress it looks up the main
     * and sub device, and dealMsg uses it to ignore background messages meant for other devices.
     */
    private var deviceMid: String = ""
    /**
     * No argument ever assigns this, so it keeps 1. It is still sent to BackgroundSelectFragment
     * and compared in dealMsg, so both sides must agree on it.
     */
    private var deviceAddress: Int = 1
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null
    /**
     * Holds the style last loaded or built. Its format is the hex color, a comma, the transparency
     * in hex, a comma, then the background path. onCreate overwrites it, and so do saveChanges and
     * loadUrl.
     */
    private var styleString: String = ",100,"

    /**
     * The style as stored on the device when the fragment was created. isStyleChanged compares
     * against it, and nothing here reassigns it afterwards.
     */
    private var originalStyle: String = ""
    /**
     * Server path of a type-1 background. An empty value means the plain drawable background in
     * applyStyle. For type 2 it only receives the uploaded path in loadUrl.
     */
    private var backgroundPath: String = ""
    /**
     * Local file of a type-2 background. applyStyle loads it directly and saveChanges uploads it.
     */
    private var customImagePath: String = ""
    /**
     * 1 means backgroundPath is used and 2 means customImagePath is used. Any value other than 1
     * takes the local-file branch in applyStyle.
     */
    private var backgroundType: Int = 1
    /**
     * Hex color digits with no '#'. Every consumer prepends '#' before parsing, and the default
     * "FFFFFF" is white.
     */
    @JvmField var textColorHex: String = "FFFFFF"
    /**
     * Passed to BitmapUtils.setBitmapAlpha and to the transparency dialog as its progress. It is
     * stored in hex inside the style string, so 100 is written as "64" and "64" parses back to
     * 100.
     */
    @JvmField var transparency: Int = 100

    /**
     * Replaced wholesale by every accepted background message in dealMsg.
     */
    private val backgroundList = ArrayList<BackgroundBean>()

    /**
     * Fixed sample readings shown in the preview only. None of these come from the device.
     */
    private val sampleLowTempC = 23.5f
    private val sampleLowTempF = 15.0f
    private val sampleComfortValue = 65.3f
    private val sampleHighTempC = 74.3f
    private val sampleHighTempF = 59.0f
    private val sampleHumidity = 65
    private val sampleHighHumidity = 68
    private val sampleLowHumidity = 55
    private val samplePressureHpa = 1012
    private val samplePressureInHg = 29.88
    private val samplePressureMmHg = 759

    private lateinit var topBar: RelativeLayout
    private lateinit var contentLayout: LinearLayout

    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var saveButton: ImageButton
    private lateinit var textColorButton: ImageButton
    private lateinit var transparentButton: ImageButton
    private lateinit var backgroundButton: ImageButton

    private lateinit var weatherIndexView: WeatherIndexView
    private lateinit var bigTempView: TextView
    private lateinit var tempUnitView: TextView
    private lateinit var smallTempView: TextView
    private lateinit var bigHumidityView: TextView
    private lateinit var humidityUnitView: TextView
    private lateinit var airPressureUnitView: TextView
    private lateinit var airPressureView: TextView
    private lateinit var airPressureIcon: ImageView
    private lateinit var devicesView: TextView
    private lateinit var historyView: TextView
    private lateinit var tempTrendIcon: ImageView
    private lateinit var humidityTrendIcon: ImageView
    private lateinit var highTempView: TextView
    private lateinit var highTempTitleView: TextView
    private lateinit var lowTempView: TextView
    private lateinit var lowTempTitleView: TextView
    private lateinit var highHumidityView: TextView
    private lateinit var highHumidityTitleView: TextView
    private lateinit var lowHumidityView: TextView
    private lateinit var lowHumidityTitleView: TextView
    private lateinit var nextFlushingView: TextView
    private lateinit var nextFlushingValView: TextView
    private lateinit var totalUsageSubMonthView: TextView
    private lateinit var totalUsageSubMonthValView: TextView

    /**
     * Back key handling. With no style change it leaves at once. Otherwise it shows a discard/save
     * prompt, where discard dismisses the dialog and pops the fragment, and save runs saveChanges.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                val dialog = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, dialog)
                dialog.setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { d ->
                    d.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT)) { d ->
                    saveChanges(this@HIS019WRF_V3StyleFragment)
                }
                dialog.fitHintGravity(false).show()
            }
            // Returns true so the back key is consumed in both branches and is not handled again
            // by the host.
            true
        } else {
            false
        }
    }

    /**
     * Works on the fragment it is given rather than on this, so the same logic runs from the save
     * button, the back key dialog and any listener holding the fragment. An unchanged style just
     * closes the editor without a server call.
     */
    fun saveChanges(fragment: HIS019WRF_V3StyleFragment) {
        if (fragment.isStyleChanged()) {
            // Type 2 is a local image that has no server path yet. Its style string is built only
            // after the upload returns, in loadUrl.
            if (fragment.backgroundType == 2) {
                // Custom image: upload it first, the style is saved once the upload returns its path
                val presenter = fragment.presenter
                val path = fragment.customImagePath
                Logger.logError(presenter.TAG, "uploadFile")
                // The loading indicator stays up until the upload's callback reaches loadUrl or
                // the error handler.
                presenter.view?.showLoading()
                OssUploadHelper.upload(presenter.view!!, "011", path, UrlCallback(presenter), ErrorFunction(presenter))
            } else {
                val builder = StringBuilder()
                builder.append(fragment.textColorHex).append(',')
                // Appends the transparency in radix 16, with ',' passed as the separator, between
                // the color and the path. This must mirror the parts[1].toInt(16) parse in
                // onCreate and isStyleChanged, or a saved value would read back wrong.
                CommonUtils.appendIntRadix(16, fragment.transparency, 16, "toString(this, checkRadix(radix))", builder, ',')
                fragment.styleString = builder.append(fragment.backgroundPath).toString()
                val url = if (fragment.backgroundType == 2) fragment.backgroundPath else ""

                val mainDevice = fragment.mainDevice
                // Without a main device nothing is sent and the editor stays open. With one, the
                // editor closes only when onStyleUpdated is called.
                if (mainDevice != null) {
                    fragment.presenter.setDeviceStyle(fragment.styleString, mainDevice, url)
                }
            }
        } else {
            fragment.popBackStack()
        }
    }

    override fun initData() {
        // The back button uses the same unchanged/changed test as onKeyDown. The discard and save
        // actions of the prompt are supplied by the listener objects, which receive this fragment.
        ClickBinder.bindClick(backButton) { v ->
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                val dialog = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, dialog)
                dialog.setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT), HIS019StyleExitConfirm(this))
                dialog.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT), HIS019WRF_V3HintConfirmAction(this))
                dialog.fitHintGravity(false).show()
            }
        }

        ClickBinder.bindClick(saveButton) { v -> saveChanges(this) }

        // The color dialog starts from the current hex value. Picked colors come back through
        // HIS019WRF_V3StringUpdater, which is given this fragment.
        ClickBinder.bindClick(textColorButton) { v ->
            val dialog = ColorDiyDialog.DialogBuilder(getAppContext())
            dialog.setColorText(textColorHex)
            dialog.setColorChangeListener(HIS019WRF_V3StringUpdater(this))
            dialog.dialog.show()
        }

        // The transparency dialog starts at the current transparency, and changes come back
        // through HIS019WRF_V3IntUpdater.
        ClickBinder.bindClick(transparentButton) { v ->
            val dialog = TransparentSetDialog.DialogBuilder(getAppContext())
            dialog.setProgress(transparency)
            dialog.setOnProgressListener(HIS019WRF_V3IntUpdater(this))
            dialog.dialog.show()
        }

        ClickBinder.bindClick(backgroundButton) { v ->
            val bundle = ViewUtilsKt.createEmptyBundle(v, "it")
            bundle.putString("MID", deviceMid)
            bundle.putInt("addr", deviceAddress)
            // dealMsg accepts a background change only when msg.target equals this TAG. This value
            // is what routes the picker's result back to this fragment.
            bundle.putString("target", TAG)
            val fragment = BackgroundSelectFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    override fun initView() {
        // The presenter is created here, so calls such as saveChanges, which use presenter, depend
        // on initView having run.
        presenter = DeviceStylePresenter()
        presenter.view = this

        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)

        backButton = requireView().findViewById(R.id.btnPreViewBack)
        titleView = requireView().findViewById(R.id.tvPreViewTitle)
        saveButton = requireView().findViewById(R.id.btnPreViewSave)
        contentLayout = requireView().findViewById(R.id.llContent)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        transparentButton = requireView().findViewById(R.id.btnTransparent)

        weatherIndexView = requireView().findViewById(R.id.weatherIndexView)
        bigTempView = requireView().findViewById(R.id.tvBigTemp)
        tempUnitView = requireView().findViewById(R.id.tvTempUnit)
        smallTempView = requireView().findViewById(R.id.tvSmallTemp)
        bigHumidityView = requireView().findViewById(R.id.tvBigHumidity)
        humidityUnitView = requireView().findViewById(R.id.tvHumidityUnit)
        airPressureUnitView = requireView().findViewById(R.id.tvAirPressureUnit)
        airPressureView = requireView().findViewById(R.id.tvAirPressure)
        airPressureIcon = requireView().findViewById(R.id.ivAirPressure)
        devicesView = requireView().findViewById(R.id.tvDevices)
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

        val warningTextView: WarningTextView = requireView().findViewById(R.id.warningTextView)

        nextFlushingView = requireView().findViewById(R.id.tvNextFlushing)
        totalUsageSubMonthView = requireView().findViewById(R.id.tvTotalUsageSubMonth)
        nextFlushingValView = requireView().findViewById(R.id.tvNextFlushingVal)
        totalUsageSubMonthValView = requireView().findViewById(R.id.tvTotalUsageSubMonthVal)

        // The top bar starts hidden.
        topBar.visibility = View.INVISIBLE
        ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.DEVICE_INTERFACE_CUSTOMIZATION, titleView)

        nextFlushingValView.text = TextManager.lookup.getText(StringKey.DEVICE_FLUSHING_NEXT)
        totalUsageSubMonthValView.text = TextManager.lookup.getText(StringKey.DEVICE_FLUSHING_TOTAL)

        devicesView.text = TextManager.lookup.getText(StringKey.SUB_DEVICE_MANAGE)
        historyView.text = TextManager.lookup.getText(StringKey.SENSOR_HISTORY_RECORD)

        val device = subDevice
        // The pressure row is hidden only when a sub device is known and reports no air-pressure
        // function. A null subDevice leaves the row visible.
        if (device != null && !device.sensorAirPressureFunc) {
            airPressureIcon.visibility = View.GONE
            airPressureView.visibility = View.GONE
            airPressureUnitView.visibility = View.GONE
        }

        // temperatureUnit 0 selects the Celsius label. Any other value, or no home, selects
        // Fahrenheit, as the sample readings below.
        val tempUnitStr: String
        val home = Business.mHome
        if (home?.temperatureUnit != 0) {
            tempUnitStr = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            tempUnitStr = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }

        val mHome = Business.mHome
        // A null home falls into the else branch, so it gets the "65.3" sample set just like any
        // non-zero unit.
        when (mHome?.temperatureUnit) {
            0 -> {
                bigTempView.text = "18"
                smallTempView.text = ".5"
                tempUnitView.text = tempUnitStr
                val tempStr = sampleLowTempC.toString() + tempUnitStr
                // styleDigits marks the unit text, so a string such as "23.5" followed by the unit
                // label gets the PercentSpan only on the label.
                highTempView.setText(styleDigits(tempStr), TextView.BufferType.SPANNABLE)
                val tempStr2 = sampleLowTempF.toString() + tempUnitStr
                lowTempView.setText(styleDigits(tempStr2), TextView.BufferType.SPANNABLE)
            }
            else -> {
                bigTempView.text = "65"
                smallTempView.text = ".3"
                tempUnitView.text = tempUnitStr
                val tempStr = sampleHighTempC.toString() + tempUnitStr
                highTempView.setText(styleDigits(tempStr), TextView.BufferType.SPANNABLE)
                val tempStr2 = sampleHighTempF.toString() + tempUnitStr
                lowTempView.setText(styleDigits(tempStr2), TextView.BufferType.SPANNABLE)
            }
        }

        bigHumidityView.text = "65"
        val highHumidityStr = sampleHighHumidity.toString() + "%"
        highHumidityView.setText(styleDigits(highHumidityStr), TextView.BufferType.SPANNABLE)
        val lowHumidityStr = sampleLowHumidity.toString() + "%"
        lowHumidityView.setText(styleDigits(lowHumidityStr), TextView.BufferType.SPANNABLE)

        val mHome2 = Business.mHome
        // Pressure unit 1 shows inHg and 0 shows hPa. Any other value, or no home, shows mmHg.
        when (mHome2?.airPressureUnit) {
            1 -> {
                airPressureView.text = samplePressureInHg.toString()
                airPressureUnitView.text = TextManager.lookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
            }
            0 -> {
                airPressureView.text = samplePressureHpa.toString()
                val unitStr = TextManager.lookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                // Only the text before the first '/' is shown. If the unit text were "A/B", the
                // label reads "A". Text with no '/' is shown whole.
                val splitList = unitStr.split("/")
                airPressureUnitView.text = splitList[0]
            }
            else -> {
                airPressureView.text = samplePressureMmHg.toString()
                airPressureUnitView.text = TextManager.lookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            }
        }

        val stepValues = ClimateCalc.STEP_VALUES
        // The sample comfort value, adjusted for the sample humidity of 65, drives the index
        // gauge. A smooth setter is used, which is why onDestroy stops the view's animation.
        val comfortIndex = ClimateCalc.adjustForHumidity(sampleComfortValue, sampleHumidity)
        weatherIndexView.setComfortIndexSmooth(comfortIndex)

        val nextFlushValue: String
        val mHome3 = Business.mHome
        // Volume unit 0 shows litre samples. Any other value, including a null home, shows gallon
        // samples.
        if (mHome3?.volumeUnit == 0) {
            val builder = AppUtils.newBuilderWith("500.0")
            nextFlushValue = ViewUtils.appendValue(StringKey.UNIT_CAPACITY_L, builder)
        } else {
            val builder = AppUtils.newBuilderWith("132.1")
            nextFlushValue = ViewUtils.appendValue(StringKey.UNIT_CAPACITY_GAL, builder)
        }
        nextFlushingView.text = nextFlushValue

        val totalFlushValue: String
        val mHome4 = Business.mHome
        if (mHome4?.volumeUnit == 0) {
            val builder = AppUtils.newBuilderWith("3000.0")
            totalFlushValue = ViewUtils.appendValue(StringKey.UNIT_CAPACITY_L, builder)
        } else {
            val builder = AppUtils.newBuilderWith("792.6")
            totalFlushValue = ViewUtils.appendValue(StringKey.UNIT_CAPACITY_GAL, builder)
        }
        totalUsageSubMonthView.text = totalFlushValue
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Two kinds of EventBus message are handled. A background choice addressed to this TAG,
        // for this device's MID and address, updates the background fields and repaints.
        // UPDATE_HOME_FRAGMENT reloads the device data.
        if (ViewUtilsKt.matchesMode(msg, "msg", "single")) {
            if (msg.target == TAG && msg.action == Action.CHANGE_DEVICE_BG) {
                val mid = msg.data1 as String
                val addr = msg.data2 as Int
                val path = msg.data3 as String
                if (mid == deviceMid && addr == deviceAddress) {
                    // data4 is the background type. Only types 1 and 2 store the path, so for any
                    // other type the path is dropped but the type still changes.
                    backgroundType = msg.data4 as Int
                    if (backgroundType == 1) {
                        backgroundPath = path
                    } else if (backgroundType == 2) {
                        customImagePath = path
                    }
                    backgroundList.clear()
                    // data5 is cast unchecked to a BackgroundBean list. A message carrying another
                    // type would fail only when the elements are used.
                    backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    applyStyle()
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDevices()
        }
    }

    /**
     * Receives the server path of the uploaded custom image. It becomes backgroundPath, and the
     * style string is built in the same layout as saveChanges.
     */
    override fun loadUrl(filePath: String) {
        backgroundPath = filePath

        val builder = StringBuilder()
        builder.append(textColorHex)
        builder.append(',')
        CommonUtils.appendIntRadix(16, transparency, 16, "toString(this, checkRadix(radix))", builder, ',')
        builder.append(backgroundPath)
        styleString = builder.toString()

        // backgroundType is still 2 at this point, so the uploaded path is also passed to
        // setDeviceStyle as the url.
        val url = if (backgroundType == 2) backgroundPath else ""

        val activity = ReactViewUtils.getHomGarActivity(this)
        // The save call is posted to the activity's UI thread. If no activity is found, or
        // mainDevice is null, nothing is saved and the loading state is left as is.
        activity?.runOnUiThread { mainDevice?.let { presenter.setDeviceStyle(styleString, it, url) } }
    }

    /**
     * Re-reads the main and sub device from Business. A missing main device finishes the hosting
     * activity and skips the sub-device lookup.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }

        subDevice = Business.getSubDevice(deviceMid, deviceAddress)

        Business.getMainDevicePanel(Business.deviceList, deviceMid)
        var modules: ArrayList<ModuleBean>? = null

        // The module list is chosen by the sub device's product code. Weather station types with
        // no module list fall back to an empty list.
        when (subDevice?.pcode) {
            ProductModel.v7WeatherStation.pCode -> {
                modules = if (subDevice?.v7WeatherStationModules != null) subDevice?.v7WeatherStationModules else ArrayList()
            }
            ProductModel.v2WeatherStation.pCode -> {
                val v2Modules = subDevice?.getV2WeatherStationLinkedModules(false)
                val v2Controllers = subDevice?.getV2WeatherStationLinkedControllers(false)
                val combinedList = ArrayList<ModuleBean>()

                if (v2Modules != null) {
                    combinedList.addAll(v2Modules)
                }
                if (v2Controllers != null) {
                    combinedList.addAll(v2Controllers)
                }
            }
            else -> {
                modules = if (subDevice?.weatherStationModules != null) subDevice?.weatherStationModules else ArrayList()
            }
        }
    }

    // Spans every run of characters that are not digits, '.' or '-' (the unit parts)
    private fun styleDigits(text: String): SpannableStringBuilder {
        // The builder holds the original text, while workingText is a masked copy used only to
        // find span ranges. This works because every placeholder has the same length as the
        // character it replaces, so indices match between the two.
        val builder = SpannableStringBuilder()
        val digitStrings = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        var workingText = text
        builder.append(workingText)

        for (idx in digitStrings.indices) {
            val digit = digitStrings[idx]
            // Each entry is one character long, so every digit, '.' or '-' becomes a single '@'.
            // Any '@' already in the input also counts as a digit position.
            val placeholder = buildString {
                repeat(digit.length) { append('@') }
            }
            workingText = workingText.replace(digit, placeholder)
        }

        var charIdx = 0
        // Walks the masked copy and spans each maximal run of non-'@' characters. For example,
        // "68%" masks to "@@%", which spans 2..3, and "23.5°C" masks to "@@@@°C", which spans
        // 4..6.
        while (charIdx < workingText.length) {
            val ch = workingText[charIdx]
            if (ch == '@') {
                charIdx++
            } else {
                val startIdx = charIdx
                do {
                    charIdx++
                } while (charIdx < workingText.length && workingText[charIdx] != '@')
                // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge of the
                // span is not covered by it.
                builder.setSpan(PercentSpan(), startIdx, charIdx, 33)
            }
        }

        return builder
    }

    /**
     * Parses originalStyle with the same defaults and checks as onCreate, then compares it field
     * by field with the current values. A pending custom image (type 2) always counts as a change.
     */
    fun isStyleChanged(): Boolean {
        var parsedColor = "FFFFFF"
        var parsedTransparency = 100
        var parsedBgPath = ""

        // An empty stored style compares against white, transparency 100 and no background.
        if (originalStyle.isNotEmpty()) {
            val parts = originalStyle.split(",")
            try {
                val colorStr = "#" + parts[0]
                Color.parseColor(colorStr)
                parsedColor = parts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }

            try {
                if (parts.size > 1) {
                    // A bad hex value is logged and the default of 100 is kept, so the comparison
                    // still runs.
                    parsedTransparency = parts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }

            if (parts.size > 2) {
                parsedBgPath = parts[2]
            }
        }

        // Example: stored "FF0000,64,a.png" parses to FF0000, 100 and "a.png". Changing only the
        // color to 00FF00 makes the first test true.
        return parsedColor != textColorHex || backgroundPath != parsedBgPath ||
                transparency != parsedTransparency || backgroundType == 2
    }

    /**
     * Repaints the preview from the current style fields: text colors, icon tints, then the
     * background. It reloads device data first through refreshDevices, which may finish the
     * activity.
     */
    fun applyStyle() {
        refreshDevices()

        // Builds "#" plus textColorHex and parses it into a color int.
        val color = ViewUtilsKt.appendAndParseColor(StringBuilder().append('#'), textColorHex)

        bigTempView.setTextColor(color)
        smallTempView.setTextColor(color)
        tempUnitView.setTextColor(color)
        bigHumidityView.setTextColor(color)
        humidityUnitView.setTextColor(color)
        airPressureView.setTextColor(color)
        airPressureUnitView.setTextColor(color)
        highTempView.setTextColor(color)
        highTempTitleView.setTextColor(color)
        lowTempView.setTextColor(color)
        lowTempTitleView.setTextColor(color)
        highHumidityView.setTextColor(color)
        highHumidityTitleView.setTextColor(color)
        lowHumidityView.setTextColor(color)
        lowHumidityTitleView.setTextColor(color)

        nextFlushingView.setTextColor(color)
        totalUsageSubMonthView.setTextColor(color)
        nextFlushingValView.setTextColor(color)
        totalUsageSubMonthValView.setTextColor(color)

        // SRC_IN replaces the icons' color with the text color while keeping their shapes.
        val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        airPressureIcon.colorFilter = colorFilter
        tempTrendIcon.colorFilter = colorFilter
        humidityTrendIcon.colorFilter = colorFilter

        if (backgroundType == 1) {
            // With no preset path, the plain drawable background is shown and the transparency
            // button is hidden, since there is no image to fade.
            if (backgroundPath.isEmpty()) {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.visibility = View.GONE
            } else {
                transparentButton.visibility = View.VISIBLE
                Glide.with(this)
                    .asBitmap()
                    .checkLoad(backgroundPath)
                    .into(object : BitmapTarget<Bitmap>() {
                        override fun onResourceReady(bitmap: Bitmap) {
                            // Applies the transparency to the loaded bitmap and draws the mask
                            // over it. The result becomes the content background, and the mask and
                            // alpha bitmaps are handed over alongside it.
                            val alphaBitmap = BitmapUtils.setBitmapAlpha(bitmap, transparency)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val bm = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                            TransformUtils.setBackgroundAndRecycle(
                                contentLayout,
                                BitmapDrawable(resources, bm),
                                maskBitmap,
                                alphaBitmap
                            )
                        }

                        override fun onLoadCleared(drawable: Drawable?) {
                        }
                    })
            }
        } else {
            // This branch covers any type other than 1 and loads the local file directly rather
            // than a server path.
            transparentButton.visibility = View.VISIBLE
            Glide.with(this)
                .asBitmap()
                .load(File(customImagePath))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(bitmap: Bitmap) {
                        val alphaBitmap = BitmapUtils.setBitmapAlpha(bitmap, transparency)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val bm = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                        TransformUtils.setBackgroundAndRecycle(
                            contentLayout,
                            BitmapDrawable(resources, bm),
                            maskBitmap,
                            alphaBitmap
                        )
                    }

                    override fun onLoadCleared(errorDrawable: Drawable?) {
                    }
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "MID" argument yields an empty string, which is then used for the device
        // lookup.
        deviceMid = requireArguments().getString("MID", "")
        mainDevice = Business.getMainDevice(deviceMid)

        if (mainDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }

        // This sub-device lookup uses the initial address of 1.
        subDevice = Business.getSubDevice(deviceMid, deviceAddress)

        val deviceStyle = mainDevice?.style
        originalStyle = deviceStyle ?: ""
        styleString = deviceStyle ?: ""

        // Only the parts that pass the checks overwrite the defaults. A bad color or transparency
        // is logged and left at its default, and a path is taken only when a third part exists.
        if (styleString.isNotEmpty()) {
            val parts = styleString.split(",")

            try {
                Color.parseColor("#" + parts[0])
                textColorHex = parts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }

            try {
                if (parts.size > 1) {
                    transparency = parts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }

            if (parts.size > 2) {
                backgroundPath = parts[2]
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The view may never have been created, for example when onCreate finished the
            // activity early. In that case the animation stop is skipped.
            if (this::weatherIndexView.isInitialized) {
                weatherIndexView.stopAnimation()
            }
        } catch (e: UninitializedPropertyAccessException) {
            val stackTrace = ExceptionUtil.stackTraceOf(e)
            Logger.logError(TAG, stackTrace)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches the view to the presenter and repaints, so returning from the picker or a
        // dialog shows the current style.
        presenter.view = this
        applyStyle()
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_his019wrf_v3_style
    }

    /**
     * Closes the editor once the view is told the style has been updated.
     */
    override fun onStyleUpdated() {
        popBackStack()
    }

    companion object {
        @Suppress("unused")
        const val INITIAL_INDEX = 0
    }
}
