/*
 * Lets the user restyle a weather-station device screen by previewing it with fixed sample
 * readings while editing the text color, background transparency and background image. In onCreate
 * the device's saved style string, "color,transparencyHex,background", is parsed into textColor,
 * transparency and bgPath. The dialogs and an EventBus reply from the background picker change
 * those fields and call refreshViews to repaint the preview. Saving either sends the rebuilt style
 * string to the presenter directly or, for a phone image, uploads the file first and finishes in
 * onUploadSuccess; onStyleUpdated then closes the page. The back key and the back button both
 * compare the fields against the original style and offer a save-or-discard dialog when anything
 * differs.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7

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
import ui.setBackgroundAndRecycle
import listener.bindClick
import app.device.mvp.BackgroundPickListener
import app.util.ExceptionUtil
import fragments.hwsActivity
import org.greenrobot.eventbus.Subscribe
import app.device.DeviceBackgroundPresenter
import span.ScaleSpan
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.ClimateCalc
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.io.File

/**
 * The presenter is created in initView with this fragment as its view, and it reports back through
 * onUploadSuccess and onStyleUpdated.
 */
class HWS388WRF_V7StyleFragment : BaseMvpFragment<DeviceBackgroundPresenter>(), BackgroundPickListener {
    /*
    这个模块 定义字段 MID 设备MID
    addr 传感器地址
     */

    private lateinit var topbar: RelativeLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var tvPreViewTitle: TextView
    private lateinit var btnPreViewSave: ImageButton
    private lateinit var llContent: LinearLayout
    private lateinit var btnTextColor: ImageButton

    private lateinit var btnTransparent: ImageButton


    private lateinit var btnBackground: ImageButton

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


    private lateinit var tvHighTemp: TextView

    private lateinit var tvHighTempTitle: TextView

    private lateinit var tvLowTemp: TextView

    private lateinit var tvLowTempTitle: TextView

    private lateinit var tvHighHumidity: TextView

    private lateinit var tvHighHumidityTitle: TextView

    private lateinit var tvLowHumidity: TextView

    private lateinit var tvLowHumidityTitle: TextView


    /**
     * Filled from the "MID" argument in onCreate; it keys every Business lookup and is matched
     * against incoming background events.
     */
    private var mid: String = ""

    /**
     * Stays at 1 here; it is sent to the background picker and must match the address echoed back
     * in CHANGE_DEVICE_BG events.
     */
    private var addr: Int = 1

    /**
     * Reloaded by loadDevice; when it is null the host activity is finished, and a non-upload save
     * returns without doing anything.
     */
    @JvmField var mainDevice: MainDevice? = null

    private var subDevice: SubDevice? = null


    /**
     * Rebuilt right before each save as textColor, transparency in hex and bgPath joined by
     * commas; onCreate replaces it with the device's stored style.
     */
    @JvmField var styleText: String = "" + "," + "100" + ","

    /**
     * Left unchanged after onCreate, so hasPendingChanges can parse it again as the baseline.
     */
    private var initialStyle: String = "" // 初始的样式值(原值)

    private var bgPath: String = "" // 如果在服务器选的就是png 如果手机自定义就存路径

    private var customPath: String = "" // 用户自定义的图片 手机上路径

    private var bgType: Int = 1 // 当前背景图片的类型  1: 服务器png没有变过 2:用户自定义图片

    /**
     * Holds hex digits without the leading '#'; refreshViews adds the '#' before Color.parseColor.
     */
    private var textColor: String = "FFFFFF"//字体颜色

    /**
     * Held as a decimal Int but written to and read from the style string in hex, so 100 is stored
     * as "64".
     */
    private var transparency: Int = 100 //透明度


    /**
     * Replaced wholesale by the list carried in each matching CHANGE_DEVICE_BG event.
     */
    private val backgroundList: ArrayList<BackgroundBean> = arrayListOf()

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hws388wrf_v7_style
    }

    /**
     * Returns true for the back key and false for every other key. With no pending changes it pops
     * at once; otherwise the dialog's discard button dismisses and pops, and its save button runs
     * saveStyle.
     */
    override fun onKeyDown(interactionId: Int, event: KeyEvent?): Boolean {
        if (interactionId == KeyEvent.KEYCODE_BACK) {
            if (!hasPendingChanges()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getAppContext())
                builder.setHintText(TextManager.getText(StringKey.SAVE_HINT))
                builder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT)
                ) {
                    // The dialog is not dismissed here; the page is left later through
                    // popBackStack in saveStyle or onStyleUpdated.
                    saveStyle()
                }
                builder.fitHintGravity(false).show()
            }
            return true
        }
        return false
    }

    /**
     * Binds the views, makes this fragment the presenter's view, and fills the preview with fixed
     * sample readings rather than live device data, picking the temperature and pressure units
     * from the home settings.
     */
    override fun initView() {
        mPresenter = DeviceBackgroundPresenter()
        mPresenter.mView = this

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

        val ivTempTrend = requireView().findViewById<ImageView>(R.id.ivTempTrend)

        val ivHumidityTrend = requireView().findViewById<ImageView>(R.id.ivHumidityTrend)

        tvHighTemp = requireView().findViewById(R.id.tvHighTemp)

        tvHighTempTitle = requireView().findViewById(R.id.tvHighTempTitle)

        tvLowTemp = requireView().findViewById(R.id.tvLowTemp)

        tvLowTempTitle = requireView().findViewById(R.id.tvLowTempTitle)

        tvHighHumidity = requireView().findViewById(R.id.tvHighHumidity)

        tvHighHumidityTitle = requireView().findViewById(R.id.tvHighHumidityTitle)

        tvLowHumidity = requireView().findViewById(R.id.tvLowHumidity)

        tvLowHumidityTitle = requireView().findViewById(R.id.tvLowHumidityTitle)

        val warningTextView = requireView().findViewById<WarningTextView>(R.id.warningTextView)

        // Nothing in this class makes the top bar visible again.
        topbar.visibility = View.INVISIBLE


        tvPreViewTitle.text = TextManager.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvHighTempTitle.text = TextManager.getText(StringKey.COMMON_MAX)

        tvLowTempTitle.text = TextManager.getText(StringKey.COMMON_MIN)

        tvHighHumidityTitle.text = TextManager.getText(StringKey.COMMON_MAX)

        tvLowHumidityTitle.text = TextManager.getText(StringKey.COMMON_MIN)

        tvDevices.text = TextManager.getText(StringKey.SUB_DEVICE_MANAGE)
        tvHistory.text = TextManager.getText(StringKey.SENSOR_HISTORY_RECORD)

        // sampleTempF feeds only the comfort-index calculation; the large temperature digits are
        // set from string literals below.
        val sampleTempF = 65.3f  // 华氏度
        val lowTempCelsius = 15.0f
        val highTempCelsius = 23.5f // 摄氏度
        val highTempF = 74.3f
        val lowTempF = 59.0f


        // Unit 0 shows the Celsius label, and any other value shows the Fahrenheit label.
        val tempUnit = if (Business.mHome?.temperatureUnit != 0) {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }


        // A null home gives a null unit, which fails this check and takes the Fahrenheit branch,
        // the same choice the label made above.
        if (Business.mHome?.temperatureUnit == 0) {
            tvBigTemp.text = "18"
            tvSmallTemp.text = ".5"
            tvTempUnit.text = tempUnit
            // A Float prints with one decimal, so 15.0f becomes "15.0"; buildNumberSpans then
            // spans only the unit label after the digits.
            tvHighTemp.setText(buildNumberSpans("${(highTempCelsius)}${tempUnit}"), TextView.BufferType.SPANNABLE)
            tvLowTemp.setText(buildNumberSpans("${(lowTempCelsius)}${tempUnit}"), TextView.BufferType.SPANNABLE)
        } else {
            tvBigTemp.text = "65"
            tvSmallTemp.text = ".3"
            tvTempUnit.text = tempUnit
            tvHighTemp.setText(buildNumberSpans("${(highTempF)}${tempUnit}"), TextView.BufferType.SPANNABLE)
            tvLowTemp.setText(buildNumberSpans("${(lowTempF)}${tempUnit}"), TextView.BufferType.SPANNABLE)
        }


        val sampleHumidity = 65
        val highHumidity = 68
        val lowHumidity = 55

        tvBigHumidity.text = "65"
        tvHighHumidity.setText(buildNumberSpans("${highHumidity}%"), TextView.BufferType.SPANNABLE)
        tvLowHumidity.setText(buildNumberSpans("${lowHumidity}%"), TextView.BufferType.SPANNABLE)


        val pressureHpa = 1012
        val pressureInHg = 29.88
        val pressureMmHg = 759
        // Unit 0 shows only the part of the localized text before its first "/"; split always
        // returns at least one element, so index 0 exists even without a slash. Unit 1 is inHg,
        // and any other value, including a null home, falls through to mmHg.
        if (Business.mHome?.airPressureUnit == 0) {
            tvAirPressure.text = pressureHpa.toString()
            val hpaUnit = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
            val hpaList = hpaUnit.split("/")
            tvAirPressureUnit.text = hpaList[0]
        } else if (Business.mHome?.airPressureUnit == 1) {
            tvAirPressure.text = pressureInHg.toString()
            tvAirPressureUnit.text = (TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_INHG))
        } else {
            tvAirPressure.text = pressureMmHg.toString()
            tvAirPressureUnit.text = (TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG))
        }

        // 根据示例温湿度计算舒适度指数
        val STEP_VALUES = ClimateCalc.STEP_VALUES

        // The index always comes from the Fahrenheit sample 65.3 and 65% humidity, whichever
        // temperature unit the home uses.
        var displayIndex = ClimateCalc.adjustForHumidity(sampleTempF.toDouble(), sampleHumidity)

        weatherIndexView.setComfortIndexSmooth(displayIndex)
    }

    /**
     * Handles "single" messages only when they are addressed to this fragment's TAG, the target
     * passed to BackgroundSelectFragment. A non-single UPDATE_HOME_FRAGMENT message reloads the
     * device data instead.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.mode == "single") {
            if (msg.target == TAG) {
                when (msg.action) {
                    Action.CHANGE_DEVICE_BG -> {
                        // These casts throw ClassCastException if a sender puts other types in the
                        // data slots.
                        val mid = msg.data1 as String // 设备的mid
                        val addr = msg.data2 as Int // 子设备的addr
                        val url = msg.data3 as String
                        // Events for another device or another sub-device address are dropped
                        // before any field changes.
                        if (mid != this.mid || addr != this.addr) return
                        // Type 1 replaces the server path and type 2 the phone path. Any other
                        // type is stored but changes neither path, and refreshViews then handles
                        // it like type 2.
                        bgType = msg.data4 as Int // 背景类型
                        if (bgType == 1) { // 服务器图片
                            bgPath = url
                        } else if (bgType == 2) { // 用户自定义
                            customPath = url
                        }
                        backgroundList.clear()
                        backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                        refreshViews()
                    }
                    else -> {}
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            loadDevice()
        }
    }

    /**
     * Each editing dialog writes its result into a field and repaints through refreshViews, so the
     * preview shows unsaved edits.
     */
    override fun setListeners() {
        // Same save-or-discard flow as the hardware back key in onKeyDown.
        btnPreViewBack.bindClick {
            if (!hasPendingChanges()) {
                popBackStack()
                return@bindClick
            }
            val builder = HintDialog.DialogBuilder(getAppContext())
            builder.setHintText(TextManager.getText(StringKey.SAVE_HINT))
            builder.setCancelListener(
                TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)
            ) { dialog ->
                dialog.dismiss()
                popBackStack()
            }
            builder.setConfirmListener(
                TextManager.getText(StringKey.BUTTON_SAVE_TEXT)
            ) {
                saveStyle()
            }
            builder.fitHintGravity(false).show()
        }

        btnPreViewSave.bindClick {
            saveStyle()
        }


        btnTextColor.bindClick {
            val builder = ColorDiyDialog.DialogBuilder(getAppContext())
            builder.setColorText(textColor)
            // Each pick overwrites textColor at once and repaints; nothing reaches the device
            // until saveStyle.
            builder.setColorChangeListener { colorStr ->
                textColor = colorStr
                refreshViews()
            }
            builder.dialog.show()
        }

        btnTransparent.bindClick {
            val builder = TransparentSetDialog.DialogBuilder(getAppContext())
            builder.setProgress(transparency)
            // Each progress change makes refreshViews reload the background image and blend it
            // again with the new alpha.
            builder.setOnProgressListener {
                transparency = it
                refreshViews()
            }
            builder.dialog.show()
        }

        btnBackground.bindClick {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            // MID and addr are echoed back in the picker's reply, and dealMsg checks them before
            // it applies the new background.
            bundle.putString("target", TAG) // 回传到这个模块
            val fragment = BackgroundSelectFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    /**
     * Second half of a phone-image save: the uploaded file path replaces bgPath, so the stored
     * style points at the upload. For example, color FFFFFF, transparency 80 and upload path p
     * give "FFFFFF,50,p". The presenter call is posted to the host's UI thread and is skipped when
     * there is no host activity or no device.
     */
    override fun onUploadSuccess(filePath: String) {
        bgPath = filePath
        styleText = textColor + "," + transparency.toString(16) + "," + bgPath
        // saveStyle starts the upload only when bgType is 2, so while it is still 2 the uploaded
        // path is also sent as the custom path.
        val customPath: String = if (bgType == 2) bgPath else ""
        hwsActivity?.runOnUiThread {
            mainDevice?.let {
                mPresenter.setDeviceStyle(styleText, it, customPath)
            }
        }
    }

    /**
     * Called once the presenter has stored the style; both save paths end here by leaving the
     * page.
     */
    override fun onStyleUpdated() {
        popBackStack()
    }


    /**
     * Reads the main device and sub device from Business again by mid and addr, and finishes the
     * host activity when the main device is gone. The model of the device at address 1 decides
     * which module list of the sub device is checked: the v7 list for HWS388WRF_V7, the other list
     * otherwise.
     */
    private fun loadDevice() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            hwsActivity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        val mainSubDevice = Business.getSubDevice(mid, 1)
        if (mainSubDevice?.modelCode != ProductModel.HWS388WRF_V7.modelCode) {
            if (subDevice?.weatherStationModules == null) return
        } else {
            if (subDevice?.v7WeatherStationModules == null) return
        }
    }

    /**
     * Returns the input with ScaleSpan(1.43f) over every run of characters other than digits, '.'
     * and '-'. It builds a masked copy in which each such numeric character becomes '@'
     * one-for-one, so indices in the copy match the builder. For example, "68%" masks to "@@%" and
     * gets one span from 2 to 3, and "-3.5" plus a two-character unit masks to "@@@@" plus the
     * unit, with a span from 4 to 6. A literal '@' in the input counts as numeric and gets no
     * span.
     */
    fun buildNumberSpans(input: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        val numbers: MutableList<String> = "0,1,2,3,4,5,6,7,8,9,.,-".split(",").toMutableList()

        var str = input
        builder.append(str)

        for (strItem in numbers) {
            var tempStr = ""
            // Each pattern is a single character, so it is replaced by a single '@' and the length
            // is kept.
            for (i in 0 until strItem.length) {
                tempStr += '@'
            }
            str = str.replace(strItem, tempStr)
        }

        // 每段非数字的文字都放大显示
        var startIndex = 0
        while (startIndex < str.length) {
            if (str[startIndex] != '@') {
                var endIndex = startIndex + 1
                while (endIndex < str.length && str[endIndex] != '@') {
                    endIndex++
                }
                // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of a span is not added to
                // it.
                builder.setSpan(ScaleSpan(1.43f), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                startIndex = endIndex
                continue
            }
            startIndex++
        }
        return builder
    }

    // 是否有更改
    private fun hasPendingChanges(): Boolean {
        // 获取原始设置
        var originalColorStr: String = "FFFFFF"
        // These defaults and "FFFFFF" above equal the field initialisers, so an empty initialStyle
        // compares equal to untouched fields.
        var originalTransparencyStr: Int = 100
        var originalWallpaperUrlStr = ""
        // Parsed the same way as in onCreate, so unedited fields reproduce these values;
        // "FF0000,64,a.png" gives FF0000, 100 and a.png. A color or transparency that cannot be
        // parsed keeps its default and is only logged.
        if (initialStyle.isNotEmpty()) {
            val hex2f = initialStyle.split(",")
            try {
                Color.parseColor("#${hex2f[0]}")
                originalColorStr = hex2f[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (hex2f.size > 1) originalTransparencyStr = hex2f[1].toInt(16)
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            // Beyond the parsed values, any phone image selection (bgType 2) counts as a change,
            // which sends saveStyle down the upload path.
            if (hex2f.size > 2) originalWallpaperUrlStr = hex2f[2]
        }

        // 比较原始值和新值
        return originalColorStr != textColor || originalWallpaperUrlStr != bgPath || originalTransparencyStr != transparency || bgType == 2
    }


    // 修改刷新界面 带上字体颜色
    private fun refreshViews() {
        // Device data is reloaded first, which finishes the host activity if the device has gone.
        loadDevice()
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, and that
        // happens before any view is changed.
        val textColorInt = Color.parseColor("#$textColor")

        tvBigTemp.setTextColor(textColorInt)
        tvSmallTemp.setTextColor(textColorInt)
        tvTempUnit.setTextColor(textColorInt)
        tvBigHumidity.setTextColor(textColorInt)
        tvHumidityUnit.setTextColor(textColorInt)
        tvAirPressure.setTextColor(textColorInt)
        tvAirPressureUnit.setTextColor(textColorInt)

        tvHighTemp.setTextColor(textColorInt)
        tvHighTempTitle.setTextColor(textColorInt)
        tvLowTemp.setTextColor(textColorInt)
        tvLowTempTitle.setTextColor(textColorInt)

        tvHighHumidity.setTextColor(textColorInt)
        tvHighHumidityTitle.setTextColor(textColorInt)
        tvLowHumidity.setTextColor(textColorInt)
        tvLowHumidityTitle.setTextColor(textColorInt)

        // SRC_IN keeps the icon's shape and alpha but replaces its colors with the text color.
        val colorFilter = PorterDuffColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivAirPressure.colorFilter = colorFilter


        // A server background with no path falls back to the default drawable and hides the
        // transparency button, because no image is blended.
        if (bgType == 1) {
            if (bgPath.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            } else {
                btnTransparent.visibility = View.VISIBLE
                // The loaded bitmap gets the transparency alpha and is overlaid with the
                // img_bg_mask bitmap; the result becomes the content background, and the mask and
                // alpha bitmaps are passed along to setBackgroundAndRecycle.
                Glide.with(this).asBitmap().checkLoad(bgPath).into(
                    object : BitmapTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap) {
                            val bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                            val decodeResource = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val overlayBitmap = BitmapUtils.overlayBitmap(bitmap, decodeResource)
                            llContent.setBackgroundAndRecycle(BitmapDrawable(resources, overlayBitmap), decodeResource, bitmap)
                        }

                        // Nothing happens on clear; the background set in onResourceReady stays in
                        // place.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    }
                )
            }
        } else { // 自定义地址
            // Any bgType other than 1 loads the phone file at customPath, blended the same way,
            // and keeps the transparency button visible.
            btnTransparent.visibility = View.VISIBLE
            Glide.with(this).asBitmap().load(File(customPath)).into(object : BitmapTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap) {
                    val bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                    val decodeResource = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val overlayBitmap = BitmapUtils.overlayBitmap(bitmap, decodeResource)
                    llContent.setBackgroundAndRecycle(BitmapDrawable(resources, overlayBitmap), decodeResource, bitmap)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    /**
     * Runs before the views exist: it reads MID, finishes the host when the device is unknown, and
     * seeds initialStyle, styleText and the editable fields from the device's stored style.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = requireArguments()
        mid = bundle.getString("MID", "")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            hwsActivity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        // A device with no style gives an empty string, which leaves textColor, transparency and
        // bgPath at their initialisers.
        initialStyle = mainDevice?.style ?: "" // mainDevice?.style 如果为null就赋值 ""
        styleText = initialStyle
        if (styleText.isNotEmpty()) {
            val hex2f = styleText.split(",")
            try {
                Color.parseColor("#${hex2f[0]}")
                textColor = hex2f[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                // Parsed as hex, so "50" becomes 80; a bad value is logged and transparency stays
                // at 100.
                if (hex2f.size > 1) transparency = hex2f[1].toInt(16)
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            // A style with fewer than three parts keeps bgPath empty, which refreshViews shows as
            // the default background when bgType is 1.
            if (hex2f.size > 2) bgPath = hex2f[2]
        }
    }

    /**
     * 保存
     */
    private fun saveStyle() {
        // With nothing changed, saving just leaves the page.
        if (!hasPendingChanges()) {
            popBackStack()
            return
        }
        // 用户上传
        if (bgType == 2) {
            // The style is stored only later, when onUploadSuccess runs with the uploaded path.
            mPresenter.uploadFile(customPath)
        } else {
            // Int.toString(16) writes lowercase hex, so color 00FF00, transparency 255 and path
            // bg.png give "00FF00,ff,bg.png", which toInt(16) reads back.
            styleText = textColor + "," + transparency.toString(16) + "," + bgPath
            // bgType is never 2 in this branch, so the custom path sent is always empty.
            val customPath: String = if (bgType == 2) bgPath else ""
            // With no main device the save returns without leaving the page.
            mainDevice?.let {
                mPresenter.setDeviceStyle(styleText, it, customPath)
            } ?: return
        }
    }

    /**
     * Stops the comfort-index animation only if initView has bound the view, so a fragment
     * destroyed before its views existed skips this step.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (::weatherIndexView.isInitialized) {
                weatherIndexView.stopAnimation()
            }
        } catch (e: UninitializedPropertyAccessException) {
            Logger.logError(TAG, ExceptionUtil.getStackTraceText(e))
        }
    }

    /**
     * Makes this fragment the presenter's view again and repaints from the current fields; this
     * needs initView to have bound the views already.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.mView = this

        refreshViews()
    }
}
