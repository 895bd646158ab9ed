/*
 * Lets the user restyle a sensor device's display card and previews it with fixed sample readings.
 * The style has three parts: text color, background transparency, and a preset or custom
 * background image. onCreate parses the sub-device's stored style string
 * "color,hexTransparency,backgroundPath" into textColor, transparency and bgFilePath. initViews
 * binds the views and fills in sample values for the home's unit settings. applyStyle repaints the
 * preview from those fields plus backgroundType; it runs on resume, after each dialog result and
 * after each background event. On save, a custom image goes to StylePresenter.uploadBackground and
 * the save finishes in onFileUploaded, while a preset is saved at once; onSaveSuccess and
 * onSaveError both leave the screen.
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
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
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
import com.lorrotor.homgar.ui.widget.ComfortIndexView
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import contract.StyleView
import app.ui.onClick
import org.greenrobot.eventbus.Subscribe
import app.device.mvp.StylePresenter
import span.RatioSpan
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import utils.TemperatureUtils
import java.io.File
import java.math.BigDecimal

/**
 * 设备风格定制窗口
 */
class HCS999FRF_PStyleFragment : BaseMvpFragment<StylePresenter>(),StyleView{
    /**
     * Main device id read from the "MID" argument. Together with deviceAddr it locates both
     * devices and filters incoming background events.
     */
    private var deviceId: String = ""
    private var deviceAddr: Int = 0
    /**
     * The style string that gets saved. It starts equal to the original and is rebuilt at save
     * time as textColor, transparency in hex and bgFilePath, joined by commas.
     */
    var backgroundConfig: String = ""
    /**
     * The style as loaded in onCreate, never reassigned afterwards. isStyleChanged and
     * checkOriginalBackground parse it again to compare it with the current choices.
     */
    private var originalStyle: String = ""
    /**
     * Six hex digits with no '#'. applyStyle adds the '#' before Color.parseColor, which throws
     * IllegalArgumentException on a malformed value.
     */
    private var textColor: String = "FFFFFF"
    /**
     * Stored in the style string as hex, so the default 100 is written as "64". applyStyle passes
     * it to BitmapUtils.setBitmapAlpha for every background.
     */
    private var transparency: Int = 100
    /**
     * Server-side background path, appended to Business.IMAGE_URL when loading. When it is empty
     * and backgroundType is 1, the built-in default bitmap is used instead.
     */
    private var bgFilePath: String = ""
    /**
     * Local file path of a user-chosen image. It is only set by a background event of type 2 and
     * is what gets loaded from disk and uploaded on save.
     */
    private var bgFileUrl: String = ""
    /**
     * applyStyle loads from bgFilePath only when this is 1 and from bgFileUrl otherwise. A value
     * of 2 also makes isStyleChanged return true and makes save upload first.
     */
    private var backgroundType: Int = 1// 1: 预设背景, 2: 自定义背景
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null
    /**
     * Preset backgrounds received with the last background event. checkOriginalBackground treats
     * an original path not found here as custom; while the list is empty that check never finds a
     * custom background.
     */
    private val backgroundList = ArrayList<BackgroundBean>()

    // 预览示例数据
    private val maxTempCelsius = 23.5f
    private val minTempCelsius = 15.0f
    /**
     * Reading fed into the dew point, apparent temperature and comfort index calculations in both
     * unit branches. The large temperature shown on screen comes from separate literal strings.
     */
    private val sampleTemperature = 65.3f
    private val maxTempFahrenheit = 74.3f
    private val minTempFahrenheit = 59.0f
    private val sampleHumidity = 65
    private val maxHumidity = 68
    private val minHumidity = 55
    // 气压示例数据
    private val maxAirPressureHpa = 1012
    private val maxAirPressurePa = 1030
    private val minAirPressurePa = 1000
    private val maxAirPressureInHg = 30.42
    private val minAirPressureInHg = 29.53
    private val bigAirPressureMmHg = 759
    private val maxAirPressureMmHg = 773
    private val minAirPressureMmHg = 750

    /**
     * Requires a "MID" string and an "addr" int in the arguments. If either device lookup fails,
     * the host activity is finished and parsing is skipped, so the style fields keep their
     * defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        deviceId = requireArguments().getString("MID","") ?: ""

        deviceAddr = requireArguments().getInt("addr")

        // Both devices must exist. The save paths later dereference them with !!.
        mainDevice = Business.getMainDevice(deviceId)
        // 主子设备状态失败
        if(mainDevice == null){
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId,deviceAddr)
        if(subDevice == null){
            activity?.finish()
            return
        }
        // 原始风格
        originalStyle = subDevice?.style?:""
        // 待保存风格
        backgroundConfig = originalStyle

        // 初始化原风格
        if(originalStyle.isNotEmpty()){
            // split always returns at least one element, so styleList[0] exists even for "abc". A
            // string ending in "," gives an empty last entry.
            val styleList = originalStyle.split(",")
            // 字体颜色 必填
            if(styleList[0].length == 6){
                try {
                    Color.parseColor("#${styleList[0]}")
                    textColor = styleList[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }
            }
            // 透明度 选填
            try {
                if(styleList.size > 1){
                    // Parsed as base 16, so "32" becomes 50 and "64" becomes 100. A value that is
                    // not hex is logged and the default 100 is kept.
                    transparency = styleList[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            // 背景地址 选填
            if(styleList.size > 2){
                // Whatever follows the second comma is taken as the background path. In the
                // example above it is "bg/a.png".
                bgFilePath = styleList[2]
            }
        }
    }

    override fun getLayoutId() = R.layout.fragment_hcs999frf_p_style

    private lateinit var topBar: RelativeLayout
    private lateinit var contentLayout: LinearLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var titleText: TextView
    private lateinit var btnPreViewSave: ImageButton
    private lateinit var tempIcon: ImageView
    private lateinit var humidityIcon: ImageView
    private lateinit var airPressureIcon: ImageView
    private lateinit var bigTempText: TextView
    private lateinit var smallTempText: TextView
    private lateinit var tempTrendIcon: ImageView
    private lateinit var tvTempUnit: TextView
    private lateinit var minTempText: TextView
    private lateinit var maxTempText: TextView
    private lateinit var bigHumidityText: TextView
    private lateinit var smallHumidityText: TextView
    private lateinit var humidityTrendIcon: ImageView
    private lateinit var tvRHUnit: TextView
    private lateinit var minHumidityText: TextView
    private lateinit var maxHumidityText: TextView
    private lateinit var bigAirPressureText: TextView
    private lateinit var tvSmallAirPressure: TextView
    private lateinit var airPressureTrendIcon: ImageView
    private lateinit var airPressureUnitText: TextView
    private lateinit var tvMinAirPressure: TextView
    private lateinit var tvMinAirPressureUnit1: TextView
    private lateinit var tvMinAirPressureUnit2: TextView
    private lateinit var maxAirPressureText: TextView
    private lateinit var maxAirPressureUnit1Text: TextView
    private lateinit var maxAirPressureUnit2Text: TextView
    private lateinit var statusIcon1: ImageView
    private lateinit var dewPointTitleText: TextView
    private lateinit var dewPointValueText: TextView
    private lateinit var feelLikeTitleText: TextView
    private lateinit var feelLikeValueText: TextView
    private lateinit var statusIcon2: ImageView
    private lateinit var divider1: View
    private lateinit var comfortIndexView: ComfortIndexView
    private lateinit var hintText: TextView
    private lateinit var historyLinkText: TextView
    private lateinit var btnTextColor: ImageButton
    private lateinit var btnTransparent: ImageButton
    private lateinit var divider2: View
    private lateinit var backgroundButton: ImageButton

    override fun initViews() {
        // The presenter is created here so that listeners and onResume can use it. onResume
        // reassigns the view each time the fragment returns to the foreground.
        presenter = StylePresenter()
        presenter.view = this
        this.topBar = requireView().findViewById(R.id.topbar)
        this.contentLayout = requireView().findViewById(R.id.llContent)
        this.btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        this.titleText = requireView().findViewById(R.id.tvPreViewTitle)
        this.btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
        this.tempIcon = requireView().findViewById(R.id.ivTemp)
        this.humidityIcon = requireView().findViewById(R.id.ivHumidity)
        this.airPressureIcon = requireView().findViewById(R.id.ivAirPressure)
        this.bigTempText = requireView().findViewById(R.id.tvBigTemp)
        this.smallTempText = requireView().findViewById(R.id.tvSmallTemp)
        this.tempTrendIcon = requireView().findViewById(R.id.ivTempTrend)
        this.tvTempUnit = requireView().findViewById(R.id.tvTempUnit)
        this.minTempText = requireView().findViewById(R.id.tvMinTemp)
        this.maxTempText = requireView().findViewById(R.id.tvMaxTemp)
        this.bigHumidityText = requireView().findViewById(R.id.tvBigRH)
        this.smallHumidityText = requireView().findViewById(R.id.tvSmallRH)
        this.humidityTrendIcon = requireView().findViewById(R.id.ivHumTrend)
        this.tvRHUnit = requireView().findViewById(R.id.tvRHUnit)
        this.minHumidityText = requireView().findViewById(R.id.tvMinHumidity)
        this.maxHumidityText = requireView().findViewById(R.id.tvMaxHumidity)
        this.bigAirPressureText = requireView().findViewById(R.id.tvBigAirPressure)
        this.tvSmallAirPressure = requireView().findViewById(R.id.tvSmallAirPressure)
        this.airPressureTrendIcon = requireView().findViewById(R.id.ivAirPressureTrend)
        this.airPressureUnitText = requireView().findViewById(R.id.tvAirPressureUnit)
        this.tvMinAirPressure = requireView().findViewById(R.id.tvMinAirPressure)
        this.tvMinAirPressureUnit1 = requireView().findViewById(R.id.tvMinAirPressureUnit1)
        this.tvMinAirPressureUnit2 = requireView().findViewById(R.id.tvMinAirPressureUnit2)
        this.maxAirPressureText = requireView().findViewById(R.id.tvMaxAirPressure)
        this.maxAirPressureUnit1Text = requireView().findViewById(R.id.tvMaxAirPressureUnit1)
        this.maxAirPressureUnit2Text = requireView().findViewById(R.id.tvMaxAirPressureUnit2)
        this.statusIcon1 = requireView().findViewById(R.id.ivStatus1)
        this.dewPointTitleText = requireView().findViewById(R.id.tvTDTitle)
        this.dewPointValueText = requireView().findViewById(R.id.tvTD)
        this.feelLikeTitleText = requireView().findViewById(R.id.tvFeelLikeTitle)
        this.feelLikeValueText = requireView().findViewById(R.id.tvFeelLike)
        this.statusIcon2 = requireView().findViewById(R.id.ivStatus2)
        this.divider1 = requireView().findViewById(R.id.viewLine1)
        this.divider2 = requireView().findViewById(R.id.viewLine2)
        this.comfortIndexView = requireView().findViewById(R.id.comfortIndexView)
        this.hintText = requireView().findViewById(R.id.tvSsdHint)
        this.historyLinkText = requireView().findViewById(R.id.tvHistory)
        this.btnTextColor = requireView().findViewById(R.id.btnTextColor)
        this.btnTransparent = requireView().findViewById(R.id.btnTransparent)
        this.backgroundButton = requireView().findViewById(R.id.btnBackground)
        topBar.visibility = View.INVISIBLE

        // A temperatureUnit of 1 selects Fahrenheit. Any other value falls through to Celsius.
        val temperatureUnitSymbol = if(Business.mHome!!.temperatureUnit == 1){
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }else{
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }

        if(Business.mHome!!.temperatureUnit == 1){
            tvTempUnit.text = temperatureUnitSymbol
            // The large reading is split across two views, with the integer part in one and the
            // decimal part in the other.
            bigTempText.text = "65"
            smallTempText.text = ".3"
            // The RatioSpan covers only the last character of the string. With a multi-character
            // unit symbol, only its final character gets the span.
            val maxTempStr = maxTempFahrenheit.toString() + temperatureUnitSymbol
            val maxTempSpan = SpannableString(maxTempStr).apply {
                setSpan(RatioSpan(0.2f,2),maxTempStr.length - 1,maxTempStr.length,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            maxTempText.text = maxTempSpan
            val minTempStr = minTempFahrenheit.toString() + temperatureUnitSymbol
            val minTempSpan = SpannableString(minTempStr).apply {
                setSpan(RatioSpan(0.2f,2),minTempStr.length - 1,minTempStr.length,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            minTempText.text = minTempSpan
            // In the Fahrenheit branch the dew point is appended as returned, with no rounding.
            // The Celsius branch below rounds it to one decimal.
            val dewPoint = TemperatureUtils.getDewPoint(sampleHumidity, sampleTemperature, 1)
            val dewPointStr = dewPoint.toString() + temperatureUnitSymbol
            val dewPointSpan = SpannableString(dewPointStr).apply {
                setSpan(RatioSpan(0.2f,2),dewPointStr.length - 1,dewPointStr.length,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            dewPointValueText.text = dewPointSpan
            val feelLike = TemperatureUtils.getApparentTemperature(sampleTemperature, sampleHumidity, 1)
            // BigDecimal(double) starts from the exact binary value, and HALF_UP then rounds to
            // one decimal. For example, 71.25 becomes "71.3".
            val feelLikeStr = BigDecimal(feelLike).setScale(1,BigDecimal.ROUND_HALF_UP).toString() + temperatureUnitSymbol
            val feelLikeSpan = SpannableString(feelLikeStr).apply {
                setSpan(RatioSpan(0.2f,2),feelLikeStr.length - 1,feelLikeStr.length,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            feelLikeValueText.text = feelLikeSpan

        }else{
            tvTempUnit.text = temperatureUnitSymbol
            bigTempText.text = "18"
            smallTempText.text = ".5"
            val maxTempStr = maxTempCelsius.toString() + temperatureUnitSymbol
            val maxTempSpan = SpannableString(maxTempStr).apply {
                setSpan(RatioSpan(0.2f,2),maxTempStr.length - 1,maxTempStr.length,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            maxTempText.text = maxTempSpan
            val minTempStr = minTempCelsius.toString() + temperatureUnitSymbol
            val minTempSpan = SpannableString(minTempStr).apply {
                setSpan(RatioSpan(0.2f,2),minTempStr.length - 1,minTempStr.length,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            minTempText.text = minTempSpan
            val dewPoint = TemperatureUtils.getDewPoint(sampleHumidity, sampleTemperature, 0)
            // The dew point is widened to double before rounding. Rounding follows the same
            // HALF_UP rule at one decimal as the apparent temperature.
            val dewPointStr = BigDecimal(dewPoint.toDouble()).setScale(1,BigDecimal.ROUND_HALF_UP).toString() + temperatureUnitSymbol
            val dewPointSpan = SpannableString(dewPointStr).apply {
                setSpan(RatioSpan(0.2f,2),dewPointStr.length - 1,dewPointStr.length,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            dewPointValueText.text = dewPointSpan
            val feelLike = TemperatureUtils.getApparentTemperature(sampleTemperature, sampleHumidity, 0)
            val feelLikeStr = BigDecimal(feelLike).setScale(1,BigDecimal.ROUND_HALF_UP).toString() + temperatureUnitSymbol
            val feelLikeSpan = SpannableString(feelLikeStr).apply {
                setSpan(RatioSpan(0.2f,2),feelLikeStr.length - 1,feelLikeStr.length,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            feelLikeValueText.text = feelLikeSpan
        }

        // Only the integer humidity goes into the large view. smallHumidityText keeps whatever
        // text the layout gives it.
        bigHumidityText.text = sampleHumidity.toString()
        // The '%' is the last character here, so it is the character the RatioSpan covers.
        val maxHumidityStr = "$maxHumidity%"
        val maxHumiditySpan = SpannableString(maxHumidityStr).apply {
            setSpan(RatioSpan(0.2f,2),maxHumidityStr.length - 1,maxHumidityStr.length,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        maxHumidityText.text = maxHumiditySpan
        val minHumidityStr = "$minHumidity%"
        val minHumiditySpan = SpannableString(minHumidityStr).apply {
            setSpan(RatioSpan(0.2f,2),minHumidityStr.length - 1,minHumidityStr.length,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        minHumidityText.text = minHumiditySpan

        // 0 means Pa, 1 means inHg and 2 means mmHg. Any other value leaves all pressure texts as
        // the layout defines them.
        when(Business.mHome!!.airPressureUnit){
            0 -> {
                bigAirPressureText.text = maxAirPressureHpa.toString()
                // The localized Pa unit text is split on '/' and both halves are used. The text
                // must contain a '/', or units[1] throws.
                val units = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")
                airPressureUnitText.text = units[0]
                tvSmallAirPressure.text = units[1]
                maxAirPressureUnit1Text.text = units[0]
                maxAirPressureUnit2Text.text = units[1]
                tvMinAirPressureUnit1.text = units[0]
                tvMinAirPressureUnit2.text = units[1]
                maxAirPressureText.text = maxAirPressurePa.toString()
                tvMinAirPressure.text = minAirPressurePa.toString()
            }
            1 -> {
                // As with temperature, the inHg reading is shown as an integer part and a decimal
                // part in two views.
                bigAirPressureText.text = "29"
                tvSmallAirPressure.text = ".88"
                val inHgUnit = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                airPressureUnitText.text = inHgUnit
                maxAirPressureUnit1Text.text = inHgUnit
                tvMinAirPressureUnit1.text = inHgUnit
                // inHg and mmHg use a single unit label, so the second unit views are cleared.
                maxAirPressureUnit2Text.text = ""
                tvMinAirPressureUnit2.text = ""
                maxAirPressureText.text = maxAirPressureInHg.toString()
                tvMinAirPressure.text = minAirPressureInHg.toString()
            }
            2 -> {
                bigAirPressureText.text = bigAirPressureMmHg.toString()
                val mmHgUnit = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                airPressureUnitText.text = mmHgUnit
                tvSmallAirPressure.text = ""
                maxAirPressureUnit1Text.text = mmHgUnit
                tvMinAirPressureUnit1.text = mmHgUnit
                maxAirPressureUnit2Text.text = ""
                tvMinAirPressureUnit2.text = ""
                maxAirPressureText.text = maxAirPressureMmHg.toString()
                tvMinAirPressure.text = minAirPressureMmHg.toString()
            }
        }

        tempTrendIcon.setImageResource(R.mipmap.img_trend_up)
        humidityTrendIcon.setImageResource(R.mipmap.img_trend_down)
        airPressureTrendIcon.setImageResource(R.mipmap.img_trend_up)

        // The advice band uses the HALF_UP rounded value, but the gauge gets a truncated value.
        // For example, 58.6 picks the 59..70 band while setComfortIndex receives 58.
        val feelLikeTemp = TemperatureUtils.getComfortIndex(sampleTemperature, sampleHumidity)
        val feelLikeTempInt = BigDecimal(feelLikeTemp).setScale(0,BigDecimal.ROUND_HALF_UP).toInt()
        comfortIndexView.setComfortIndex(feelLikeTemp.toInt())
        // The bands are contiguous: up to 25, 26–38, 39–50, 51–58, 59–70, 71–75, 76–79, 80–85, and
        // 86 or more. Every integer falls into one of them.
        val adviceText = when {
            feelLikeTempInt <= 25 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_4_HINT)
            feelLikeTempInt in 26..38 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_3_HINT)
            feelLikeTempInt in 39..50 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_2_HINT)
            feelLikeTempInt in 51..58 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_1_HINT)
            feelLikeTempInt in 59..70 -> TextManager.TextLookup.getText(StringKey.WEATHER_NICE_HINT)
            feelLikeTempInt in 71..75 -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_1_HINT)
            feelLikeTempInt in 76..79 -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_2_HINT)
            feelLikeTempInt in 80..85 -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_3_HINT)
            else -> {
                if(feelLikeTempInt >= 86){
                    TextManager.TextLookup.getText(StringKey.WEATHER_HOT_4_HINT)
                }else{
                    ""
                }
            }
        }
        // The marquee setup runs only when the text actually changes. The view has to be
        // single-line, selected and focusable for a marquee to scroll.
        if(hintText.text != adviceText){
            hintText.text = adviceText
            hintText.ellipsize = TextUtils.TruncateAt.MARQUEE
            hintText.setSingleLine()
            hintText.isSelected = true
            hintText.isFocusable = true
            hintText.isFocusableInTouchMode = true
        }

    }

    override fun initListeners() {
        // 回退事件
        btnPreViewBack.onClick {
            // With nothing changed the fragment closes right away. Otherwise a confirmation dialog
            // appears, and choosing discard closes the fragment without saving.
            if(!isStyleChanged()){
                popBackStack()
            }else{
                HintDialog.DialogBuilder(mContext).also {
                    it.setMessage(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                    it.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)){ dialog->
                        dialog.dismiss()
                        popBackStack()
                    }
                }.create().show()
            }
        }
        // 保存
        btnPreViewSave.onClick {
            // An unchanged style just closes the screen. Type 2 does not save in this branch; the
            // save for a custom image happens in onFileUploaded, using the path it receives.
            if(isStyleChanged()){
                if(backgroundType == 2){
                    // 自定义图片先上传
                    presenter.uploadBackground(bgFileUrl)
                }else{
                    // 保存风格
                    backgroundConfig = "$textColor,${transparency.toString(16)},$bgFilePath"
                    // In this branch backgroundType is not 2, so fileUrl is the empty string.
                    val fileUrl = if(backgroundType == 2) bgFilePath else ""
                    // Relies on onCreate having found both devices; reloadDevices keeps them
                    // current.
                    presenter.saveStyle(subDevice!!,Business.mHome!!.hid,mainDevice!!.iotId,backgroundConfig,fileUrl)
                }
            }else{
                popBackStack()
            }

        }
        // 显示文字颜色设置
        btnTextColor.onClick {
            // The color dialog opens with the current color. Its result is uppercased and only
            // repaints the preview; nothing is stored until save.
            val dialogBuilder = ColorDiyDialog.DialogBuilder(mContext)
            dialogBuilder.setColor(textColor)
            dialogBuilder.setListener(object : ColorDiyDialog.IOnDialogClickListener{
                override fun onPositiveButtonClicked(color: String) {
                    textColor = color.uppercase()
                    applyStyle()
                }
            })
            dialogBuilder.dialog.show()
        }

        // 显示透明度设置
        btnTransparent.onClick {
            // Works like the color dialog: the chosen value replaces transparency and the preview
            // is repainted without saving.
            val dialogBuilder = TransparentSetDialog.DialogBuilder(mContext)
            dialogBuilder.setTransparency(transparency)
            dialogBuilder.setListener(object : TransparentSetDialog.IOnDialogClickListener{
                override fun onPositiveButtonClicked(value: Int) {
                    transparency = value
                    applyStyle()
                }
            })
            dialogBuilder.dialog.show()
        }

        // 背景设置
        backgroundButton.onClick {
            // Passing TAG as "target" lets dealMsg accept only the resulting "single" messages
            // addressed to this fragment.
            val bundle = Bundle()
            bundle.putString("MID",deviceId)
            bundle.putInt("addr",deviceAddr)
            bundle.putString("target",TAG)
            val backgroundSelectFragment = BackgroundSelectFragment()
            backgroundSelectFragment.arguments = bundle
            startFragment(backgroundSelectFragment)
        }
    }

    /**
     * The preview repaints on every resume, including the return from background selection.
     */
    override fun onResume() {
        super.onResume()
        // Localized titles are also set here on each resume.
        presenter.view = this
        titleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        dewPointTitleText.text = TextManager.TextLookup.getText(StringKey.WEATHER_DEW_POINT)
        feelLikeTitleText.text = TextManager.TextLookup.getText(StringKey.WEATHER_APPARENT_TEMPERATURE)
        historyLinkText.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        applyStyle()
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if(msg.type == "single"){
            if (msg.target!=TAG){
                return
            }
            when(msg.action){
                Action.CHANGE_DEVICE_BG->{
                    // The payload casts throw ClassCastException if a sender puts other types in
                    // data1 to data5.
                    val mid = msg.data1 as String
                    val addr = msg.data2 as Int
                    val backgroundTemp = msg.data3 as String
                    // A message for another device or address is dropped before any field changes.
                    if(mid != deviceId || addr != deviceAddr){
                        return
                    }
                    // Type 1 replaces bgFilePath and type 2 replaces bgFileUrl. Any other value
                    // updates neither path, but applyStyle then takes its custom branch, because
                    // it tests only for 1.
                    backgroundType = msg.data4 as Int
                    if(backgroundType == 1){
                        bgFilePath = backgroundTemp
                    }else if(backgroundType == 2){
                        bgFileUrl = backgroundTemp
                    }
                    // The preset list is replaced, not merged, so checkOriginalBackground sees
                    // only the latest list.
                    backgroundList.clear()
                    backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    applyStyle()
                }
            }
        }else{
            when(msg.action){
                Action.UPDATE_HOME_FRAGMENT->{
                   reloadDevices()
                }
            }
        }

    }

    // 重新加载设备
    private fun reloadDevices(){
        // 主子设备状态失败
        mainDevice = Business.getMainDevice(deviceId)
        // Fetches both devices again so that later saves use current objects. If either one is
        // gone, the host activity is finished.
        if(mainDevice == null){
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId,deviceAddr)
        if(subDevice == null){
            activity?.finish()
            return
        }
    }

    // 是否更改了风格
    private fun isStyleChanged():Boolean{

        // These defaults match the field initializers, so an empty original style compared with
        // untouched fields yields no change.
        var originalTextColor = "FFFFFF"
        var originalTransparency = 100
        var originalBgFilePath = ""
        if(originalStyle.isNotEmpty()){
            val styleArray = originalStyle.split(",")
            // 字体颜色
            try {
                // Unlike onCreate, this parse has no six-character check.
                Color.parseColor("#${styleArray[0]}")
                originalTextColor = styleArray[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            // 透明度
            try {
                if(styleArray.size > 1){
                    originalTransparency = styleArray[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            // 背景地址
            if(styleArray.size > 2){
                // backgroundType 2 counts as a change even if the same file is chosen again, so a
                // custom background always goes through upload and save.
                originalBgFilePath = styleArray[2]
            }
        }

        // 风格是否发生改变（字体颜色、透明度、背景[预设或自定义]）
        return originalTextColor != textColor || originalBgFilePath != bgFilePath || originalTransparency != transparency || backgroundType == 2
    }

    // 检查自定义背景
    override fun checkOriginalBackground(){
        // 是否同一张背景
        var isSameBackground = false
        // 是否为自定义背景
        var isOriginalCustomBackground = false
        // 图片地址
        var bgOriginalFileUrl = ""

        // The original background counts as custom only if the preset list is non-empty, the
        // original style has a non-empty third field, and no preset's filePath equals it.
        if(originalStyle.isNotEmpty() && backgroundList.isNotEmpty()){
            val styleArray = originalStyle.split(",")
            if(styleArray.size > 2 && styleArray[2].isNotEmpty()){
                val originalBgFilePath = styleArray[2]
                // 遍历背景预设图片，看是否与传递进来的相同
                for (bg in backgroundList) {
                    if(originalBgFilePath == bg.filePath){
                        isSameBackground = true
                        break
                    }
                }
                // Example: original "FFFFFF,64,user/x.png" with no preset path "user/x.png" leads
                // to deleteBackground("user/x.png"). A matching preset leads to popBackStack
                // instead.
                if(!isSameBackground){
                    // 自定义背景
                    isOriginalCustomBackground = true
                    // 背景图片地址
                    bgOriginalFileUrl = originalBgFilePath
                }
            }
        }

        if(isOriginalCustomBackground){
            presenter.deleteBackground(bgOriginalFileUrl)
        }else{
            popBackStack()
        }

    }

    // 监听屏幕按键
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Follows the same discard-confirmation flow as the on-screen back button. KEYCODE_BACK is
        // reported as consumed, and every other key returns false.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if(!isStyleChanged()){
                    popBackStack()
                }else{
                    HintDialog.DialogBuilder(mContext).also {
                        it.setMessage(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                        it.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)){ dialog->
                            dialog.dismiss()
                            popBackStack()
                        }
                    }.create().show()
                }
                true
            }
            else -> false
        }
    }

    /**
     * Calls reloadDevices first, then applies the current textColor to every preview text, divider
     * and icon. The background is rebuilt from backgroundType, bgFilePath or bgFileUrl, and
     * transparency.
     */
    private fun applyStyle(){
        reloadDevices()
        // Throws IllegalArgumentException if textColor is not a color Color.parseColor accepts
        // after the '#' is added.
        val color = Color.parseColor("#$textColor")
        // 设置字体颜色
        bigTempText.setTextColor(color)
        smallTempText.setTextColor(color)
        tvTempUnit.setTextColor(color)
        maxTempText.setTextColor(color)
        minTempText.setTextColor(color)
        bigHumidityText.setTextColor(color)
        smallHumidityText.setTextColor(color)
        tvRHUnit.setTextColor(color)
        maxHumidityText.setTextColor(color)
        minHumidityText.setTextColor(color)
        bigAirPressureText.setTextColor(color)
        tvSmallAirPressure.setTextColor(color)
        maxAirPressureText.setTextColor(color)
        tvMinAirPressure.setTextColor(color)
        airPressureUnitText.setTextColor(color)
        tvMinAirPressureUnit1.setTextColor(color)
        tvMinAirPressureUnit2.setTextColor(color)
        maxAirPressureUnit1Text.setTextColor(color)
        maxAirPressureUnit2Text.setTextColor(color)
        dewPointTitleText.setTextColor(color)
        dewPointValueText.setTextColor(color)
        feelLikeTitleText.setTextColor(color)
        feelLikeValueText.setTextColor(color)
        hintText.setTextColor(color)

        divider1.setBackgroundColor(color)
        divider2.setBackgroundColor(color)
        // SRC_IN keeps each icon's shape and replaces its colors with the text color.
        tempIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        tempTrendIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        humidityIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        humidityTrendIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        airPressureIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        airPressureTrendIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        statusIcon1.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        statusIcon2.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same resource.
        resources.getDrawable(R.mipmap.img_high_value).mutate().apply {
            colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            // 原始图标尺寸
            val drawableWidth = minimumWidth
            val drawableHeight = minimumHeight
            // 缩放比例
            val scale = 0.85f
            // setCompoundDrawables uses the bounds set here as they are, so the icon is drawn at
            // 85% of its minimum size. For example, 40x40 becomes 34x34.
            val scaledWidth = (drawableWidth * scale).toInt()
            val scaledHeight = (drawableHeight * scale).toInt()
            // 制定缩放后图标边界
            setBounds(0, 0, scaledWidth, scaledHeight)
            maxHumidityText.setCompoundDrawables(this, null, null, null)
            maxTempText.setCompoundDrawables(this, null, null, null)
            maxAirPressureText.setCompoundDrawables(this, null, null, null)
        }
        // The low-value icon gets the same tinting and 85% scaling as the high-value icon above.
        resources.getDrawable(R.mipmap.img_low_value).mutate().apply {
            colorFilter = PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN)
            // 原始图标尺寸
            val drawableWidth = minimumWidth
            val drawableHeight = minimumHeight
            // 缩放比例
            val scale = 0.85f
            val scaledWidth = (drawableWidth * scale).toInt()
            val scaledHeight = (drawableHeight * scale).toInt()
            // 制定缩放后图标边界
            setBounds(0, 0, scaledWidth, scaledHeight)
            minHumidityText.setCompoundDrawables(this,null,null,null)
            minTempText.setCompoundDrawables(this,null,null,null)
            tvMinAirPressure.setCompoundDrawables(this,null,null,null)
        }
        // 预设背景
        if(backgroundType == 1){
            // 默认背景
            if(bgFilePath.isEmpty()){
                // Default background: decode the built-in image, apply transparency, then overlay
                // the mask. The intermediate bitmaps are recycled after use; finalBitmap is not,
                // because the new drawable keeps it.
                val bg = BitmapFactory.decodeResource(resources,R.mipmap.shape_bg_hcs999frf)
                val alphaBg = BitmapUtils.setBitmapAlpha(bg,transparency)
                val mask = BitmapFactory.decodeResource(resources,R.mipmap.img_bg_mask)
                val finalBitmap = BitmapUtils.overlayBitmap(alphaBg,mask)
                contentLayout.background = BitmapDrawable(resources, finalBitmap)
                bg.recycle()
                mask.recycle()
                alphaBg.recycle()
            }else{
                // Loads the preset from the server path. Glide.with(this) ties the request to this
                // fragment's lifecycle.
                val bitmapRequestBuilder = Glide.with(this)
                    .asBitmap()
                bitmapRequestBuilder.load(Business.IMAGE_URL + bgFilePath)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // Glide owns the resource bitmap, so only the bitmaps created here are
                            // recycled.
                            val alphaBg = BitmapUtils.setBitmapAlpha(resource,transparency)
                            val mask = BitmapFactory.decodeResource(resources,R.mipmap.img_bg_mask)
                            val finalBitmap = BitmapUtils.overlayBitmap(alphaBg,mask)
                            contentLayout.background = BitmapDrawable(resources, finalBitmap)
                            mask.recycle()
                            alphaBg.recycle()
                        }

                        // Left empty, so whatever background was last set stays on contentLayout.
                        override fun onLoadCleared(placeholder: Drawable?) {

                        }

                    })

            }
        }else{// 自定义背景
            // Like the preset branch, this request is bound to the fragment.
            val bitmapRequestBuilder = Glide.with(this)
                .asBitmap()

            // Loads the user's local file by path.
            bitmapRequestBuilder.load(File(bgFileUrl))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Builds the background the same way as the preset branch, with
                        // transparency and the mask applied before it is set.
                        val alphaBg = BitmapUtils.setBitmapAlpha(resource,transparency)
                        val mask = BitmapFactory.decodeResource(resources,R.mipmap.img_bg_mask)
                        val finalBitmap = BitmapUtils.overlayBitmap(alphaBg,mask)
                        contentLayout.background = BitmapDrawable(resources, finalBitmap)
                        mask.recycle()
                        alphaBg.recycle()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }

                })
        }
    }

    /**
     * Completes the custom-background save: the uploaded path replaces bgFilePath and goes into
     * backgroundConfig. Because backgroundType is 2 on this path, the same path is passed as
     * fileUrl.
     */
    override fun onFileUploaded(
        fileId: String,
        filePath: String
    ) {
        // 对应上传图片的path
        bgFilePath = filePath
        // 数据存放格式为 ：颜色,透明度16进制,背景地址
        backgroundConfig = "$textColor,${transparency.toString(16)},$bgFilePath"
        val fileUrl = if(backgroundType == 2) bgFilePath else ""
        // 保存风格
        presenter.saveStyle(subDevice!!,Business.mHome!!.hid,mainDevice!!.iotId,backgroundConfig,fileUrl)
    }

    /**
     * Leaves the screen once the style has been saved.
     */
    override fun onSaveSuccess() {
        popBackStack()
    }

    /**
     * A failed save also leaves the screen, so the user's changes are not kept.
     */
    override fun onSaveError() {
        popBackStack()
    }
}
