/*
 * Lets the user preview and change the look of a weather-station sub-device card: its text colour,
 * its background image and that image's transparency. The preview shows fixed sample readings, not
 * live data. onCreate splits the main device's stored style "color,hexTransparency,path" into
 * textColor, transparency and bgFilePath. initViews binds the views and fills in the samples, and
 * applyStyle repaints text, icons and background from those fields. Dialog listeners and the
 * EventBus handler change the fields and then call applyStyle. Saving goes through StylePresenter,
 * and hasStyleChanged compares the fields with originalStyle to decide whether leaving needs a
 * discard prompt.
 */
package com.lorrotor.homgar.ui.fragment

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
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.lorrotor.homgar.ui.widget.WeatherIndexView
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import product.ProductCodes
import contract.MainDeviceStyleView
import org.greenrobot.eventbus.Subscribe
import app.device.mvp.StylePresenter
import span.ColorSpan
import app.text.BitmapUtils
import util.ComfortIndex
import app.text.Logger
import text.StringKey
import app.text.TextManager
import com.bumptech.glide.request.target.CustomTarget
import java.io.File
import com.bumptech.glide.request.transition.Transition

class HWS019WRF_V2StyleFragment : BaseMvpFragment<StylePresenter>(), MainDeviceStyleView {
    private lateinit var titleView: TextView
    private lateinit var saveButton: ImageButton
    private lateinit var textColorButton: ImageButton
    private lateinit var backgroundButton: ImageButton
    private lateinit var transparentButton: ImageButton
    private lateinit var backButton: ImageButton
    private var mainDeviceId: String = ""
    /**
     * Fixed at 0x01 and never reassigned in this class; it is used for the sub-device lookup, for
     * matching background events and as the "addr" argument given to the background selector.
     */
    private var subDeviceAddr: Int = 0x01
    private val backgroundList = ArrayList<BackgroundBean>()
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null
    /**
     * Replaced in onCreate by the stored style, even when that is empty; it is rebuilt before each
     * save.
     */
    private var styleString = ",100,"
    /**
     * The style as loaded in onCreate and not reassigned afterwards; hasStyleChanged and
     * onConfirmClick use it as the baseline.
     */
    private var originalStyle: String = ""
    private var bgFilePath: String = ""
    private var customBgPath: String = ""
    /**
     * 1 means bgFilePath names a server image loaded through Business.IMAGE_URL; any other value
     * makes applyStyle load customBgPath as a local file. Only the CHANGE_DEVICE_BG event changes
     * it.
     */
    private var bgType: Int = 1
    private var textColor: String = "FFFFFF"
    /**
     * Kept in decimal but written to the style string in hex, e.g. 100 is saved as "64" and read
     * back with toInt(16).
     */
    private var transparency: Int = 100
    private lateinit var weatherIndexView: WeatherIndexView
    
    // Store references for dynamic updates
    private lateinit var bigTempView: TextView
    private lateinit var tempUnitView: TextView
    private lateinit var smallTempView: TextView
    private lateinit var bigHumidityView: TextView
    private lateinit var humidityUnitView: TextView
    private lateinit var airPressureView: TextView
    private lateinit var airPressureUnitView: TextView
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
    private lateinit var topBar: RelativeLayout
    private lateinit var contentLayout: LinearLayout
    
    // Mock data for V2 sensor
    private val mildHighTemp = 23.5f
    private val mildLowTemp = 15f
    private val comfortTemp = 65.3f
    private val highTempValue = 74.3f
    private val lowTempValue = 59f
    private val comfortHumidity = 65
    private val highHumidityValue = 68
    private val lowHumidityValue = 55
    private val paPressure = 1012
    /**
     * Only one of the three pressure samples is shown, chosen by the home's airPressureUnit in
     * initViews.
     */
    private val inhgPressure = 29.88
    private val mmhgPressure = 759

    /**
     * Handles the back key the same way as the back button: it leaves at once when nothing
     * changed, otherwise a HintDialog asks first and its positive button dismisses and pops. It
     * returns true so the back key is consumed either way, and false lets every other key through.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasStyleChanged()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(mContext)
                builder.setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.build().show()
            }
            return true
        }
        return false
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Messages of type "single" addressed to this fragment's TAG, the same value given as
        // "target" to BackgroundSelectFragment, carry a background choice. Any message whose type
        // is not "single" and whose action is UPDATE_HOME_FRAGMENT only reloads the devices.
        if (msg.type == "single") {
            if (msg.target == TAG && msg.action == Action.CHANGE_DEVICE_BG) {
                // The casts throw ClassCastException if the data slots hold other types: data1 is
                // the device id, data2 the address, data3 the path, data4 the type and data5 the
                // full background list.
                val subDeviceId = msg.data1 as String
                val addr = msg.data2 as Int
                val path = msg.data3 as String
                // Both id and address must match, so choices meant for another device are ignored.
                if (subDeviceId == mainDeviceId && addr == subDeviceAddr) {
                    val type = msg.data4 as Int
                    bgType = type
                    // Type 1 stores the path in bgFilePath and type 2 in customBgPath; any other
                    // type only sets bgType, and applyStyle then loads customBgPath.
                    if (type == 1) {
                        bgFilePath = path
                    } else if (type == 2) {
                        customBgPath = path
                    }
                    // Replacing the list matters because onConfirmClick later checks whether the
                    // original background still appears in it.
                    backgroundList.clear()
                    backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    applyStyle()
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDevice()
        }
    }

    /**
     * Callback from MainDeviceStyleView with a file path; the path becomes bgFilePath and the full
     * style is saved. Nothing is saved when mainDevice is null.
     */
    override fun onImageSelected(fileId: String, filePath: String) {
        bgFilePath = filePath
        // Example: textColor "FFFFFF", transparency 80 and path "bg/a.png" give
        // "FFFFFF,50,bg/a.png".
        styleString = "$textColor,${transparency.toString(16)},$bgFilePath"
        val customPath = if (bgType == 2) bgFilePath else ""
        mainDevice?.apply {
            mPresenter.saveStyle(styleString, this, customPath)
        }
    }

    /**
     * With no stored style or an empty background list the screen just closes. Otherwise the third
     * field of originalStyle is looked up among the listed file paths. Example: "FFFFFF,64,a.png"
     * with no "a.png" in the list calls loadBackground("a.png") and leaves the screen open; a
     * listed path closes it.
     */
    override fun onConfirmClick() {
        if (originalStyle.isEmpty() || backgroundList.isEmpty()) {
            popBackStack()
            return
        }
        val parts = originalStyle.split(",")
        // A style with fewer than three fields has no background path to check, so the screen
        // closes.
        if (parts.size > 2) {
            val path = parts[2]
            val found = backgroundList.any { path == it.filePath }
            if (!found) {
                mPresenter.loadBackground(path)
            } else {
                popBackStack()
            }
        } else {
            popBackStack()
        }
    }

    override fun onCancel() {
        popBackStack()
    }

    override fun onDismiss() {
        popBackStack()
    }

    override fun bindClickListeners() {
        ClickBinder.bind(backButton) {
            // Same discard prompt as onKeyDown: close at once when unchanged, otherwise confirm
            // first.
            if (!hasStyleChanged()) {
                popBackStack()
                return@bind
            }
            val builder = HintDialog.DialogBuilder(mContext)
            builder.setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
            builder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
            ) { dialog ->
                dialog.dismiss()
                popBackStack()
            }
            builder.build().show()
        }

        ClickBinder.bind(saveButton) {
            // Unchanged style closes without saving; hasStyleChanged is true whenever bgType is 2,
            // so a custom background always goes on to be saved.
            if (!hasStyleChanged()) {
                popBackStack()
                return@bind
            }
            // A custom background goes to saveCustomBackground with its local path; other types
            // rebuild the style string and save it directly.
            if (bgType == 2) {
                mPresenter.saveCustomBackground(customBgPath)
            } else {
                styleString = "$textColor,${transparency.toString(16)},$bgFilePath"
                val customPath = if (bgType == 2) bgFilePath else ""
                mainDevice?.apply {
                    mPresenter.saveStyle(styleString, this, customPath)
                }
            }
        }

        ClickBinder.bind(textColorButton) {
            val builder = ColorDiyDialog.DialogBuilder(mContext)
            builder.setColor(textColor)
            builder.setOnColorSelected(object:ColorDiyDialog.OnColorSelectedListener {
                override fun onColorSelected(dialog: QMUIDialog?, color: String?) {
                    // The listener asserts a non-null colour, so a null from the dialog throws
                    // here.
                    textColor = color!!
                    applyStyle()
                }
            })
            builder.dialog.show()
        }

        ClickBinder.bind(transparentButton) {
            val builder = TransparentSetDialog.DialogBuilder(mContext)
            builder.setTransparency(transparency)
            builder.setOnTransparencySelected(object:TransparentSetDialog.OnTransparencySelectedListener{
                override fun onSelected(dialog: QMUIDialog?, progress: Int) {
                    // The chosen progress is stored as is and only written to the device on save.
                    transparency = progress
                    applyStyle()
                }
            })
            builder.dialog.show()
        }

        ClickBinder.bind(backgroundButton) {
            // The selector reports its choice back through dealMsg, where target, MID and addr are
            // matched against this fragment.
            val args = Bundle()
            args.putString("MID", mainDeviceId)
            args.putInt("addr", subDeviceAddr)
            args.putString("target", TAG)
            val fragment = BackgroundSelectFragment().apply {
                arguments = args
            }
            startFragment(fragment)
        }
    }

    override fun initViews() {
        // The presenter is created here and its view is set again in onResume. initViews must run
        // before applyStyle, because applyStyle uses every lateinit view bound below.
        mPresenter = StylePresenter()
        mPresenter.view = this
        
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
        
        // Initialize text views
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

        val warningTextView = requireView().findViewById<WarningTextView>(R.id.warningTextView)
        // The bar is only hidden, so its buttons stay bound and keep their layout space.
        topBar.visibility = View.INVISIBLE

        titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        devicesView.text = TextManager.TextLookup.getText(StringKey.SUB_DEVICE_MANAGE)
        historyView.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)


        // Hide air pressure when the sensor has no such function
        if (subDevice?.sensorAirPressureFunc == false) {
            airPressureIcon.visibility = View.GONE
            airPressureView.visibility = View.GONE
            airPressureUnitView.visibility = View.GONE
        }

        // Unit 0 is Celsius; every other value, including a missing home, is labelled Fahrenheit,
        // as the sample numbers below.
        val tempUnit = if (Business.mHome?.temperatureUnit != 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }

        // Celsius shows 18.5 with highs and lows of 23.5 and 15.0; any other value shows 65.3 with
        // 74.3 and 59.0. Float-to-string adds ".0", so 15f prints as "15.0".
        if (Business.mHome?.temperatureUnit == 0) {
            bigTempView.text = "18"
            smallTempView.text = ".5"
            tempUnitView.text = tempUnit
            highTempView.setText(buildStyledText("$mildHighTemp$tempUnit"), TextView.BufferType.SPANNABLE)
            lowTempView.setText(buildStyledText("$mildLowTemp$tempUnit"), TextView.BufferType.SPANNABLE)
        } else {
            bigTempView.text = "65"
            smallTempView.text = ".3"
            tempUnitView.text = tempUnit
            highTempView.setText(buildStyledText("$highTempValue$tempUnit"), TextView.BufferType.SPANNABLE)
            lowTempView.setText(buildStyledText("$lowTempValue$tempUnit"), TextView.BufferType.SPANNABLE)
        }
        bigHumidityView.text = comfortHumidity.toString()
        highHumidityView.setText(buildStyledText("$highHumidityValue%"), TextView.BufferType.SPANNABLE)
        lowHumidityView.setText(buildStyledText("$lowHumidityValue%"), TextView.BufferType.SPANNABLE)

        // 1 shows 29.88 in inHg and 0 shows 1012 with only the text before the first "/" of the Pa
        // label. A null home or any other value shows 759 mmHg.
        when (Business.mHome?.airPressureUnit) {
            1 -> {
                airPressureView.text = inhgPressure.toString()
                airPressureUnitView.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
            }
            0 -> {
                airPressureView.text = paPressure.toString()
                airPressureUnitView.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[0]
            }
            else -> {
                airPressureView.text = mmhgPressure.toString()
                airPressureUnitView.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            }
        }

        // The gauge is driven by the same sample temperature and humidity, 65.3 and 65, not by
        // sensor data.
        val comfortStatus = ComfortIndex.compute(comfortTemp, comfortHumidity)
        weatherIndexView.setComfortIndexSmooth(comfortStatus)
    }

    private fun refreshDevice() {
        // Re-reads both devices from Business so later code sees current data; a removed main
        // device closes the whole activity.
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
        
        val linkedModules: ArrayList<ModuleBean> = when {
            subDevice?.pCode == ProductCodes.V7_WEATHER_STATION.code -> subDevice?.v7WeatherStationModules ?: ArrayList()
            subDevice?.pCode == ProductCodes.V2_WEATHER_STATION.code -> {
                val linkedSubDevices = subDevice?.getV2WeatherStationLinkedModules(false)
                val linkedDevices = subDevice?.getV2WeatherStationLinkedControllers(false)
                ArrayList<ModuleBean>().apply {
                    linkedSubDevices?.let { addAll(it) }
                    linkedDevices?.let { addAll(it) }
                }
            }
            else -> subDevice?.weatherStationModules ?: ArrayList()
        }
    }

    override fun onResume() {
        // Re-attaches the view in case the presenter lost it, then repaints; applyStyle also
        // reloads the devices first.
        super.onResume()
        mPresenter.view = this
        applyStyle()
    }

    override fun onDestroy() {
        super.onDestroy()
        // weatherIndexView is lateinit, so if initViews never assigned it the access throws; the
        // exception is logged instead of crashing teardown.
        try {
            weatherIndexView.release()
        } catch (e: UninitializedPropertyAccessException) {
            Logger.error(TAG, e.toString())
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hws019wrf_v2_style
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when the fragment has no arguments; a missing "MID" becomes "",
        // which finds no device and finishes the activity.
        mainDeviceId = requireArguments().getString("MID", "")
        mainDevice = Business.getMainDevice(mainDeviceId)
        // Returning early skips the style parsing, so the fields keep their defaults.
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)

        // Initialize style from device data
        originalStyle = mainDevice?.style ?: ""
        styleString = originalStyle

        // Parse existing style: "textColor,transparency(hex),backgroundPath"
        if (styleString.isNotEmpty()) {
            // Example: "FF0000,50,bg/a.png" gives textColor "FF0000", transparency 0x50 = 80 and
            // bgFilePath "bg/a.png". split always yields at least one part, so parts[0] exists.
            val parts = styleString.split(",")

            // Get text color
            try {
                // parseColor serves only to validate; on an invalid value textColor keeps
                // "FFFFFF".
                android.graphics.Color.parseColor("#${parts[0]}")
                textColor = parts[0]
            }
            catch (e: IllegalArgumentException) {
                Logger.error(TAG, "\u5b57\u4f53\u989c\u8272\u9519\u8bef")
            }

            // Get transparency
            try {
                if (parts.size > 1) {
                    // A non-hex value leaves transparency at 100.
                    transparency = parts[1].toInt(16)
                }
            }
            catch (e: NumberFormatException) {
                Logger.error(TAG, "\u900f\u660e\u5ea6\u503c\u9519\u8bef")
            }

            // Get background path
            if (parts.size > 2) {
                bgFilePath = parts[2]
            }
        }
    }

    /**
     * Every digit, "." and "-" is replaced by one "@", so the masked string stays as long as the
     * input and its indices match the spannable. Each run of other characters, such as unit
     * symbols or "%", then gets a ColorSpan while the numbers keep their default style. Example:
     * "68%" masks to "@@%", giving one span over [2, 3).
     */
    private fun buildStyledText(text: String): SpannableStringBuilder {
        val spannable = SpannableStringBuilder().apply {
            append(text)
        }
        var replacedText = text
        val digits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        for (digit in digits) {
            val builder = StringBuilder()
            digit.forEach {
                builder.append('@')
            }
            replacedText = replacedText.replace(digit, builder.toString())
        }

        var start = 0
        var end: Int
        // Skips masked characters, extends end over the next unmasked run, then continues from
        // end, so adjacent runs never overlap.
        while (start < replacedText.length) {
            if (replacedText[start] == '@') {
                start++
                continue
            }
            end = start + 1
            while (end < replacedText.length && replacedText[end] != '@') {
                end++
            }
            spannable.setSpan(ColorSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = end
        }
        return spannable
    }

    /**
     * Parses originalStyle exactly as onCreate does, with the same defaults "FFFFFF", 100 and "",
     * so an unparsable field compares as its default. A custom background (bgType 2) always counts
     * as a change.
     */
    private fun hasStyleChanged(): Boolean {
        var originalTextColor = "FFFFFF"
        var originalTransparency = 100
        var originalBgPath = ""

        if (originalStyle.isNotEmpty()) {
            val parts = originalStyle.split(",")
            // Get text color
            try {
                android.graphics.Color.parseColor("#${parts[0]}")
                originalTextColor = parts[0]
            } catch (e: IllegalArgumentException) {
                Logger.error(TAG, "\u5b57\u4f53\u989c\u8272\u9519\u8bef")
            }

            // Get transparency
            try {
                if (parts.size > 1) {
                    originalTransparency = parts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.error(TAG, "\u900f\u660e\u5ea6\u503c\u9519\u8bef")
            }

            // Get background path
            if (parts.size > 2) {
                originalBgPath = parts[2]
            }
        }

        return originalTextColor != textColor || originalBgPath != bgFilePath || originalTransparency != transparency || bgType == 2
    }

    private fun applyStyle() {
        // This runs first so subDevice is current; if the main device is gone the activity is
        // finished, but this method still goes on repainting.
        refreshDevice()
        // Parse colors
        val tColor = Color.parseColor("#$textColor")

        // Apply text colors
        bigTempView.setTextColor(tColor)
        smallTempView.setTextColor(tColor)
        tempUnitView.setTextColor(tColor)
        bigHumidityView.setTextColor(tColor)
        humidityUnitView.setTextColor(tColor)
        airPressureView.setTextColor(tColor)
        airPressureUnitView.setTextColor(tColor)
        highTempView.setTextColor(tColor)
        highTempTitleView.setTextColor(tColor)
        lowTempView.setTextColor(tColor)
        lowTempTitleView.setTextColor(tColor)
        highHumidityView.setTextColor(tColor)
        highHumidityTitleView.setTextColor(tColor)
        lowHumidityView.setTextColor(tColor)
        lowHumidityTitleView.setTextColor(tColor)

        // Apply icon colors
        val colorFilter = PorterDuffColorFilter(tColor, PorterDuff.Mode.SRC_IN)
        airPressureIcon.setColorFilter(colorFilter)
        tempTrendIcon.setColorFilter(colorFilter)
        humidityTrendIcon.setColorFilter(colorFilter)

        // Apply background
        if (bgType == 1) {
            // With no server image the default drawable is used and the transparency button is
            // hidden, since there is nothing to fade.
            if (bgFilePath.isEmpty()) {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.visibility = View.GONE
            } else {
                transparentButton.visibility = View.VISIBLE
                Glide.with(this).asBitmap().load("${Business.IMAGE_URL}$bgFilePath").into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Alpha is applied first and the mask is drawn over the faded image; both
                        // inputs are recycled only after overlayBitmap has built its result.
                        // Glide's own bitmap is not recycled here.
                        val bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val result = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
                        val drawable = BitmapDrawable(resources, result)
                        contentLayout.background = drawable
                        maskBitmap.recycle()
                        bitmap.recycle()
                    }

                    // Nothing is done when Glide clears the load, so the last background set stays
                    // on the layout.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
            }
        } else {
            transparentButton.visibility = View.VISIBLE
            // Any type other than 1 loads the local customBgPath, processed the same way as the
            // server image, and shows the transparency button.
            Glide.with(this).asBitmap().load(File(customBgPath)).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                    val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val result = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
                    val drawable = BitmapDrawable(resources, result)
                    contentLayout.background = drawable
                    maskBitmap.recycle()
                    bitmap.recycle()
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
        }
    }
}
