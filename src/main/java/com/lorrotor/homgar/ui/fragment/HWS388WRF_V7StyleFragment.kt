/*
 * Lets the user preview and change how a weather-station device card looks: its text colour,
 * background image and the image's transparency. The preview shows fixed sample readings, not live
 * data. onCreate parses the device's stored style string "colorHex,transparencyHex,bgPath" into
 * fields, initViews fills in the sample values, and onResume calls applyStyle, which recolours the
 * text and loads the background through Glide. A background choice arrives through the EventBus
 * handler dealMsg, which updates the fields and reapplies the style. Saving rebuilds the style
 * string for the presenter; a locally picked image is uploaded first, the save continues in
 * onImageUploaded, and onStyleSaved then closes the screen.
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
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.lorrotor.homgar.ui.widget.WeatherIndexView
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import contract.StyleView
import app.ui.onClick
import app.device.mvp.StylePresenter
import org.greenrobot.eventbus.Subscribe
import product.ProductCodes
import span.DigitSpan
import app.text.BitmapUtils
import util.ComfortIndex
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.io.File

/**
 * Implements StyleView so the StylePresenter can call back into onStyleSaved, onBackgroundReset
 * and onImageUploaded.
 */
class HWS388WRF_V7StyleFragment : BaseMvpFragment<StylePresenter>(), StyleView {

    lateinit var topbar: RelativeLayout
    lateinit var llContent: LinearLayout
    lateinit var btnPreViewBack: ImageButton
    lateinit var tvPreViewTitle: TextView
    lateinit var btnPreViewSave: ImageButton
    lateinit var btnTextColor: ImageButton
    lateinit var btnTransparent: ImageButton
    lateinit var btnBackground: ImageButton
    lateinit var weatherIndexView: WeatherIndexView
    lateinit var tvBigTemp: TextView
    lateinit var tvTempUnit: TextView
    lateinit var tvSmallTemp: TextView
    lateinit var tvBigHumidity: TextView
    lateinit var tvHumidityUnit: TextView
    lateinit var tvAirPressureUnit: TextView
    lateinit var tvAirPressure: TextView
    lateinit var ivAirPressure: ImageView
    lateinit var tvDevices: TextView
    lateinit var tvHistory: TextView
    
    // 趋势指标组件
    lateinit var tvHighTemp: TextView
    lateinit var tvHighTempTitle: TextView
    lateinit var tvLowTemp: TextView
    lateinit var tvLowTempTitle: TextView
    lateinit var tvHighHumidity: TextView
    lateinit var tvHighHumidityTitle: TextView
    lateinit var tvLowHumidity: TextView
    lateinit var tvLowHumidityTitle: TextView
    
    /**
     * Re-read from Business in onCreate and in refreshMainDevice; if the main device is missing,
     * the hosting activity is finished.
     */
    protected var subDevice: SubDevice? = null
    protected var mainDevice: MainDevice? = null
    private var mainDeviceId = ""
    /**
     * Never read from the fragment arguments, so every device lookup and the background selector
     * use address 1.
     */
    private var subDeviceAddr = 1
    /**
     * Comma-joined style string. onCreate replaces it with the stored style, and saving rebuilds
     * it as colour hex, transparency in hex and background path.
     */
    private var styleConfig = ",100,"
    /**
     * The style as stored on the device when the screen opened; hasStyleChanged and onBackPressed
     * compare against it.
     */
    private var initialStyle = ""
    /**
     * Server-side background path, loaded as Business.IMAGE_URL followed by this value when bgType
     * is 1.
     */
    private var bgFilePath = ""
    /**
     * Local file path of a picked image; it is used only when bgType is 2 and is uploaded on save.
     */
    private var customFilePath = ""
    /**
     * 1 means a server background in bgFilePath and 2 means a local image in customFilePath;
     * applyStyle treats any value other than 1 the same as 2.
     */
    private var bgType = 1
    /**
     * Hex colour digits without the leading '#', which applyStyle and the parsers add before
     * calling Color.parseColor.
     */
    private var textColorHex = "FFFFFF"
    /**
     * Read from and written back to the style string in base 16, so 100 is stored as "64".
     */
    private var transparency = 100
    /**
     * Backgrounds delivered with the last CHANGE_DEVICE_BG message; onBackPressed checks the
     * original background path against this list.
     */
    private val backgroundList = mutableListOf<BackgroundBean>()
    
    // 固定的默认温湿度数据（用于舒适度指数）
    private val DEFAULT_TEMP = 65.3f
    private val DEFAULT_HUMIDITY = 65
    
    // 固定的默认趋势数据
    private val DEFAULT_HIGH_TEMP_C = 23.5f
    private val DEFAULT_LOW_TEMP_C = 15.0f
    private val DEFAULT_HIGH_TEMP_F = 74.3f
    private val DEFAULT_LOW_TEMP_F = 59.0f
    private val DEFAULT_HIGH_HUMIDITY = 68
    private val DEFAULT_LOW_HUMIDITY = 55
    
    // 固定气压数据（以不同单位显示）
    private val DEFAULT_PRESSURE_PA = 1012
    private val DEFAULT_PRESSURE_INHG = 29.88
    private val DEFAULT_PRESSURE_MMHG = 759

    /**
     * Presenter callback after a successful save; closes this screen.
     */
    override fun onStyleSaved() {
        popBackStack()
    }

    /**
     * Presenter callback after resetBackground, which is reached from onBackPressed; closes this
     * screen.
     */
    override fun onBackgroundReset() {
        popBackStack()
    }

    /**
     * Second half of a save that uses a local image. filePath is the uploaded image's path; it
     * becomes bgFilePath and the third part of the style string. Uploads start only when bgType is
     * 2, so customBgPath here is that uploaded path. Example: colour "FF0000" with transparency 80
     * gives "FF0000,50,<filePath>".
     */
    override fun onImageUploaded(fileId: String, filePath: String) {
        bgFilePath = filePath
        val styleBuilder = StringBuilder()
        styleBuilder.append(textColorHex).append(',')
        styleBuilder.append(Integer.toString(transparency, 16)).append(',')
        styleBuilder.append(bgFilePath)
        styleConfig = styleBuilder.toString()
        val customBgPath = if (bgType == 2) bgFilePath else ""
        mainDevice?.let { presenter.saveStyle(styleConfig, it, customBgPath) }
    }

    /**
     * Messages other than "single" only trigger a device refresh, and only on
     * UPDATE_HOME_FRAGMENT. A "single" message must carry this fragment's target. A
     * CHANGE_DEVICE_BG message is applied only when data1 and data2 match this device id and
     * address. In it, data3 is the chosen path, data4 the background type and data5 the background
     * list; a payload of another type throws ClassCastException.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.what != "single") {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                this.refreshMainDevice()
            }
            return
        }
        if (msg.target != this.target) {
            return
        }
        if (msg.action == Action.CHANGE_DEVICE_BG) {
            val mId = msg.data1 as String
            val addr = msg.data2 as Int
            val filePath = msg.data3 as String
            if (mId == this.mainDeviceId && addr == this.subDeviceAddr) {
                // Stored even when it is neither 1 nor 2. In that case neither path changes, but
                // applyStyle then takes its local-file branch.
                bgType = msg.data4 as Int
                if (bgType == 1) {
                    bgFilePath = filePath
                } else if (bgType == 2) {
                    customFilePath = filePath
                }
                // Cleared first so the list holds only the backgrounds from the latest message.
                backgroundList.clear()
                backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                this.applyStyle()
            }
        }
    }

    /**
     * Consumes the back key by returning true, and asks for confirmation before discarding unsaved
     * changes; other keys are not consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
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
                builder.create().show()
            }
            return true
        }
        return false
    }

    override fun initListeners() {
        // Same discard check as onKeyDown, but the confirm action is handed to
        // DialogInterfaceUtil3 along with this fragment.
        btnPreViewBack.onClick {
            if (!hasStyleChanged()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(mContext)
                builder.setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    DialogInterfaceUtil3(this)
                )
                builder.create().show()
            }
        }
        // With no changes the save button just closes the screen. A local image (bgType 2) is
        // uploaded first and the save finishes in onImageUploaded; any other type builds the style
        // string here and saves it directly.
        btnPreViewSave.onClick {
            if (hasStyleChanged()) {
                if (bgType == 2) {
                    presenter.uploadImage(customFilePath)
                } else {
                    val styleBuilder = StringBuilder()
                    styleBuilder.append(textColorHex).append(',')
                    styleBuilder.append(Integer.toString(transparency, 16)).append(',')
                    styleBuilder.append(bgFilePath)
                    styleConfig = styleBuilder.toString()
                    // In this branch bgType is never 2, so an empty string is always passed.
                    val customBgPath = if (bgType == 2) bgFilePath else ""
                    mainDevice?.let { presenter.saveStyle(styleConfig, it, customBgPath) }
                }
            } else {
                popBackStack()
            }
        }
        // Opens the colour picker seeded with the current colour; the picked value goes to
        // DialogInterfaceUtil4, which receives this fragment.
        btnTextColor.onClick {
            val builder = ColorDiyDialog.DialogBuilder(mContext)
            builder.setColor(textColorHex)
            builder.setListener(DialogInterfaceUtil4(this))
            builder.dialog.show()
        }
        // Opens the transparency dialog seeded with the current value; the result goes to
        // DialogInterfaceUtil5.
        btnTransparent.onClick {
            val builder = TransparentSetDialog.DialogBuilder(mContext)
            builder.setTransparency(transparency)
            builder.setListener(DialogInterfaceUtil5(this))
            builder.dialog.show()
        }
        // Passes the same device id, address and target that dealMsg checks when a
        // CHANGE_DEVICE_BG message arrives.
        btnBackground.onClick {
            val fragment = BackgroundSelectFragment()
            val args = Bundle()
            args.putString("MID", mainDeviceId)
            args.putInt("addr", subDeviceAddr)
            args.putString("target", target)
            fragment.arguments = args
            startFragment(fragment)
        }
    }

    /**
     * Pushes the current fields onto the views; it is called from onResume and after each
     * background change. It refreshes the device, recolours every reading, unit and trend label
     * with textColorHex, tints the pressure icon, and then sets the background. textColorHex must
     * parse as a colour here, because this call is not wrapped in a try as it is in onCreate.
     */
    fun applyStyle() {
        this.refreshMainDevice()
        
        val textColor = Color.parseColor("#$textColorHex")
        
        // 应用文字颜色到所有主要文本元素
        tvBigTemp.setTextColor(textColor)
        tvSmallTemp.setTextColor(textColor)
        tvTempUnit.setTextColor(textColor)
        tvBigHumidity.setTextColor(textColor)
        tvHumidityUnit.setTextColor(textColor)
        tvAirPressure.setTextColor(textColor)
        tvAirPressureUnit.setTextColor(textColor)
        
        // 应用文字颜色到趋势组件
        tvHighTemp.setTextColor(textColor)
        tvHighTempTitle.setTextColor(textColor)
        tvLowTemp.setTextColor(textColor)
        tvLowTempTitle.setTextColor(textColor)
        tvHighHumidity.setTextColor(textColor)
        tvHighHumidityTitle.setTextColor(textColor)
        tvLowHumidity.setTextColor(textColor)
        tvLowHumidityTitle.setTextColor(textColor)
        
        // 应用气压图标颜色
        val colorFilter = PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        ivAirPressure.colorFilter = colorFilter
        
        // 背景图片处理逻辑
        if (bgType == 1) {
            // With no server image, the default card shape is used and the transparency button is
            // hidden, since there is no image for it to act on.
            if (bgFilePath.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent!!.visibility = View.GONE
            } else {
                btnTransparent!!.visibility = View.VISIBLE
                // Glide.with(this) ties the load to this fragment's lifecycle.
                val bitmapRequest: RequestBuilder<Bitmap> = Glide.with(this)
                    .asBitmap()
                bitmapRequest.load("${Business.IMAGE_URL}$bgFilePath")
                    .into(object : CustomTarget<Bitmap>() {
                        // Applies the transparency to the downloaded bitmap, lays the img_bg_mask
                        // image over it, and sets the result as the content background. The mask
                        // and the alpha-adjusted bitmap are recycled after the merged bitmap has
                        // been wrapped; the bitmap Glide delivered is not recycled here.
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            val originalBitmap = resource
                            val transparencyBitmap = BitmapUtils.setBitmapAlpha(originalBitmap, transparency)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val mergedBitmap = BitmapUtils.overlayBitmap(transparencyBitmap, maskBitmap)
                            val drawable = BitmapDrawable(resources, mergedBitmap)
                            llContent.background = drawable
                            maskBitmap.recycle()
                            transparencyBitmap.recycle()
                        }

                        // Left empty, so the background that was set stays in place when Glide
                        // clears this target.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        } else {
            // Any bgType other than 1 loads customFilePath from local storage and builds the
            // background the same way as for the server image.
            btnTransparent!!.visibility = View.VISIBLE
            val bitmapRequest = Glide.with(this)
                .asBitmap()
            val imageFile = File(customFilePath)
            bitmapRequest.load(imageFile)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val originalBitmap = resource
                        val transparencyBitmap = BitmapUtils.setBitmapAlpha(originalBitmap, transparency)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val mergedBitmap = BitmapUtils.overlayBitmap(transparencyBitmap, maskBitmap)
                        val drawable = BitmapDrawable(resources, mergedBitmap)
                        llContent.background = drawable
                        maskBitmap.recycle()
                        transparencyBitmap.recycle()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Reloads the main device and the selected sub device from Business, and finishes the activity
     * if the main device is gone. The module list comes from v7WeatherStationModules when the sub
     * device at address 1 has the V7 weather station model code, and from weatherStationModules
     * otherwise. It falls back to an empty list when subDevice is null.
     */
    fun refreshMainDevice() {
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        
        subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
        val primarySubDevice = Business.getSubDevice(mainDeviceId, 1)
        val finalSubDevice = if (primarySubDevice?.modelCode == ProductCodes.V7_WEATHER_STATION.code) {
            subDevice?.v7WeatherStationModules ?: ArrayList()
        } else {
            subDevice?.weatherStationModules ?: ArrayList()
        }
    }

    /**
     * Returns the text with a DigitSpan on each run of characters that are not digits, '.' or '-',
     * which here are the unit parts. Each replaced token is one character long, so the masked copy
     * keeps the same indices as the original. Example: "68%" masks to "@@%", giving one span from
     * index 2 to 3 over "%"; "15.0" alone gets no span. An '@' already in the text is treated like
     * a digit.
     */
    fun buildDigitSpans(text: String): SpannableStringBuilder {
        val spannable = SpannableStringBuilder()
        
        spannable.append(text)
        
        val digits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        var modifiedText = text
        for (digit in digits) {
            val replacement = "@".repeat(digit.length)
            modifiedText = modifiedText.replace(digit, replacement)
        }
        
        var i = 0
        while (i < modifiedText.length) {
            if (modifiedText[i] != '@') {
                val start = i
                while (i < modifiedText.length && modifiedText[i] != '@') {
                    i++
                }
                spannable.setSpan(DigitSpan(), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                i++
            }
        }
        
        return spannable
    }

    /**
     * Re-parses initialStyle with the same defaults and fallbacks as onCreate, so a part that
     * fails to parse compares equal to its untouched field. Example: initialStyle
     * "FF0000,64,a.png" with the fields still "FF0000", 100 and "a.png" gives false. bgType 2
     * always counts as a change; customFilePath itself is never compared.
     */
    fun hasStyleChanged(): Boolean {
        var currentColor = "FFFFFF"
        var currentTransparency = 100
        var currentBgPath = ""
        if (initialStyle.isNotEmpty()) {
            val styleParts = initialStyle.split(",")
            try {
                Color.parseColor("#" + styleParts[0])
                currentColor = styleParts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(target, "字体颜色错误")
            }
            try {
                if (styleParts.size > 1) {
                    currentTransparency = Integer.parseInt(styleParts[1], 16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(target, "透明度值错误")
            }
            if (styleParts.size > 2) {
                currentBgPath = styleParts[2]
            }
        }
        return currentColor != textColorHex || currentBgPath != bgFilePath || currentTransparency != transparency || bgType == 2
    }

    /**
     * When there is a stored style and a background list, checks whether the stored background
     * path is still in the list. If it is not, the presenter is asked to reset it, and
     * onBackgroundReset then closes the screen. In every other case the screen closes directly.
     */
    override fun onBackPressed() {
        if (initialStyle.isEmpty() || backgroundList.isEmpty()) {
            this.popBackStack()
        } else {
            val styleParts = initialStyle.split(",")
            if (styleParts.size > 2) {
                var backgroundExists = false
                val bgPath = styleParts[2]
                for (background in backgroundList) {
                    if (bgPath == background.filePath) {
                        backgroundExists = true
                        break
                    }
                }
                if (!backgroundExists) {
                    presenter.resetBackground(bgPath)
                } else {
                    this.popBackStack()
                }
            } else {
                this.popBackStack()
            }
        }
    }

    /**
     * Creates the presenter before looking up the views, then fills the preview with fixed sample
     * values instead of live readings.
     */
    override fun initViews() {
        presenter = StylePresenter()
        presenter.view = this
        
        // 初始化视图组件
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
        
        // 主要数据显示组件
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
        
        // 趋势指标组件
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
        
        // 基础设置
        topbar.visibility = View.INVISIBLE
        tvPreViewTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvDevices.text = TextManager.TextLookup.getText(StringKey.SUB_DEVICE_MANAGE)
        tvHistory.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        
        // 设置默认温度单位
        val tempUnitText = if (Business.mHome?.temperatureUnit != 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }
        
        // 设置大温度显示（使用固定值）
        if (Business.mHome?.temperatureUnit != 0) {
            tvBigTemp.text = "65"
            tvSmallTemp.text = ".3"
            tvTempUnit.text = tempUnitText
            
            // 设置趋势温度显示（华氏）
            tvHighTemp.setText(buildDigitSpans(DEFAULT_HIGH_TEMP_F.toString() + tempUnitText), TextView.BufferType.SPANNABLE)
            tvLowTemp.setText(buildDigitSpans(DEFAULT_LOW_TEMP_F.toString() + tempUnitText), TextView.BufferType.SPANNABLE)
        } else {
            tvBigTemp.text = "18"
            tvSmallTemp.text = ".5"
            tvTempUnit.text = tempUnitText
            
            // 设置趋势温度显示（摄氏）
            tvHighTemp.setText(buildDigitSpans(DEFAULT_HIGH_TEMP_C.toString() + tempUnitText), TextView.BufferType.SPANNABLE)
            tvLowTemp.setText(buildDigitSpans(DEFAULT_LOW_TEMP_C.toString() + tempUnitText), TextView.BufferType.SPANNABLE)
        }
        
        // 设置湿度（使用固定值）
        tvBigHumidity.text = "65"
        tvHighHumidity.setText(buildDigitSpans(DEFAULT_HIGH_HUMIDITY.toString() + "%"), TextView.BufferType.SPANNABLE)
        tvLowHumidity.setText(buildDigitSpans(DEFAULT_LOW_HUMIDITY.toString() + "%"), TextView.BufferType.SPANNABLE)
        
        // 设置气压显示（根据单位设置对应的值）
        when (Business.mHome?.airPressureUnit) {
            1 -> {
                tvAirPressure.text = DEFAULT_PRESSURE_INHG.toString()
                tvAirPressureUnit.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
            }
            0 -> {
                tvAirPressure.text = DEFAULT_PRESSURE_PA.toString()
                // Keeps only the text before the first '/' of the Pa unit string.
                val paUnit = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")[0]
                tvAirPressureUnit.text = paUnit
            }
            else -> {
                tvAirPressure.text = DEFAULT_PRESSURE_MMHG.toString()
                tvAirPressureUnit.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            }
        }
        
        // 设置舒适度指数（根据固定温湿度值计算）
        val comfortLevel = ComfortIndex.calculate(DEFAULT_TEMP, DEFAULT_HUMIDITY)
        weatherIndexView.setComfortIndexSmooth(comfortLevel)
    }

    /**
     * Reads the main device id from the "MID" argument and finishes the activity if no such device
     * exists, returning before any style is parsed. Otherwise it copies the stored style into
     * initialStyle and styleConfig and parses its parts into the editable fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        mainDeviceId = args.getString("MID", "")
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
        initialStyle = mainDevice?.style ?: ""
        styleConfig = initialStyle
        // split always returns at least one part, so index 0 always exists. A colour that fails to
        // parse leaves textColorHex at "FFFFFF" and is only logged.
        if (initialStyle.isNotEmpty()) {
            val styleParts = styleConfig.split(",")
            try {
                Color.parseColor("#" + styleParts[0])
                textColorHex = styleParts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(target, "字体颜色错误")
            }
            try {
                // Parsed in base 16, so "64" gives 100; a value that fails to parse keeps the
                // default of 100.
                if (styleParts.size > 1) {
                    transparency = Integer.parseInt(styleParts[1], 16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(target, "透明度值错误")
            }
            if (styleParts.size > 2) {
                bgFilePath = styleParts[2]
            }
        }
    }

    /**
     * weatherIndexView may still be unassigned if the views were never initialised; the resulting
     * UninitializedPropertyAccessException is only logged.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            weatherIndexView.release()
        } catch (e: UninitializedPropertyAccessException) {
            val errorInfo = e.message.toString()
            Logger.logError(target, errorInfo)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hws388wrf_v7_style
    }

    /**
     * Re-attaches the presenter's view and reapplies the style on every resume, so the preview
     * matches the current fields after returning from another screen.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        this.applyStyle()
    }
}
