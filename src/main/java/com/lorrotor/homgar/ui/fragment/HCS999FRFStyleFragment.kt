/*
 * Shows a preview of a sensor panel filled with fixed sample temperature and humidity readings,
 * lets the user change its text color, transparency and background, and saves the result as a
 * comma-separated style string on the sub device. onCreate parses the device's saved style into
 * fields. initView binds the views and fills in the sample values. onResume and applyStyle then
 * paint the colors and background. The dialogs and event-bus messages change those fields and
 * repaint. Saving either uploads a custom background first and saves in onUploadSuccess, or saves
 * at once; onSaveStyleSuccess may delete the previous background before the screen closes.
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
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import ext.FragmentExt
import contract.StyleView
import presenter.SubDevicePanelStylePresenter
import org.greenrobot.eventbus.Subscribe
import listener.bindClick
import span.UnitSpan
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.TextManager
import text.StringKey
import app.text.Logger
import util.WeatherCalc

import java.io.File
import java.math.BigDecimal

class HCS999FRFStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(), StyleView {

    /**
     * Non-back keys return false so the host handles them. The back key is always consumed; it
     * closes at once when nothing changed, and otherwise asks for confirmation, closing only when
     * the discard button is pressed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        if (!isStyleChanged()) {
            popBackStack()
        }else{
            val builder = HintDialog.DialogBuilder(hostContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
            builder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
            ) {
                it.dismiss()
                popBackStack()
            }
            builder.build().show()
        }
        return true
    }

    /**
     * Taken from the "MID" argument; used to look up both devices and to match incoming background
     * messages.
     */
    private var deviceId = ""
    /**
     * Taken from the "addr" argument; together with deviceId it identifies the sub device in
     * Business lookups and event filtering.
     */
    private var subDeviceAddr = 0
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null

    private lateinit var contentLayout: LinearLayout

    private lateinit var topBar: RelativeLayout
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var saveButton: ImageButton

    private lateinit var textColorButton: ImageButton
    private lateinit var transparentButton: ImageButton
    private lateinit var backgroundButton: ImageButton

    private lateinit var tempIcon: ImageView
    private lateinit var humidityIcon: ImageView

    private lateinit var bigTempView: TextView
    private lateinit var smallTempView: TextView
    private lateinit var tempUnitView: TextView
    private lateinit var tempTrendIcon: ImageView

    private lateinit var minTempView: TextView
    private lateinit var maxTempView: TextView

    private lateinit var bigHumidityView: TextView
    private lateinit var smallHumidityView: TextView
    private lateinit var humidityUnitView: TextView
    private lateinit var humidityTrendIcon: ImageView

    private lateinit var minHumidityView: TextView
    private lateinit var maxHumidityView: TextView

    private lateinit var status1Icon: ImageView
    private lateinit var dewPointTitleView: TextView
    private lateinit var dewPointView: TextView

    private lateinit var status2Icon: ImageView
    private lateinit var feelLikeTitleView: TextView
    private lateinit var feelLikeView: TextView

    private lateinit var comfortView: ComfortIndexView
    private lateinit var hintView: TextView
    private lateinit var historyView: TextView

    private lateinit var line1: View
    private lateinit var line2: View

    /**
     * Only written when saving, as "color,hexTransparency,backgroundPath", and then passed to the
     * presenter.
     */
    private var style = ""
    /**
     * The style stored on the sub device when the screen opened; isStyleChanged and
     * onSaveStyleSuccess compare against it, so it is never changed afterwards.
     */
    private var initialStyle = ""

    /**
     * Server-side background path, loaded by prefixing Business.IMAGE_URL; empty means the
     * built-in background resource.
     */
    private var bgFilePath = ""
    /**
     * Local file path of a user-picked image; it is drawn only when bgType is not 1 and uploaded
     * when saving with bgType 2.
     */
    private var customBgPath = ""
    /**
     * Chooses the background source in applyStyle: 1 draws bgFilePath (or the built-in image), any
     * other value draws customBgPath.
     */
    private var bgType = 1
    /**
     * Six hex digits without the leading '#'; applyStyle prepends '#' before Color.parseColor.
     */
    private var textColorHex = "FFFFFF"
    /**
     * Stored as an int and written to the style string in hex, so the default 100 is saved as
     * "64".
     */
    private var transparency = 100

    /**
     * Replaced by each CHANGE_DEVICE_BG message; onSaveStyleSuccess checks the old background
     * against it to decide whether to delete that background.
     */
    private val backgroundList: ArrayList<BackgroundBean> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs999frf_style
    }


    /**
     * Fixed sample readings for the preview; nothing here comes from the device. feelLikeInputTemp
     * is the temperature passed to every WeatherCalc call in both unit branches.
     */
    private val maxTempCelsiusBase = 23.5f
    private val minTempCelsiusBase = 15.0f
    private val feelLikeInputTemp = 65.3f
    private val maxTempFahrenheitBase = 74.3f
    private val minTempFahrenheitBase = 59.0f
    private val humidityValue = 65
    private val maxHumidityValue = 68
    private val minHumidityValue = 55

    /**
     * The arguments must carry "MID" and "addr". If either device is missing, the host activity is
     * finished and parsing is skipped, so the fields keep their defaults. Example: style
     * "FF0000,50,bg/a.png" gives textColorHex "FF0000", transparency 0x50 = 80 and bgFilePath
     * "bg/a.png"; "FF0000" alone leaves transparency at 100 and the background empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceId = requireArguments().getString("MID", "")
        subDeviceAddr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            FragmentExt.activityOf(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, subDeviceAddr)
        if (subDevice == null) {
            FragmentExt.activityOf(this)?.finish()
            return
        }
        initialStyle = subDevice?.style ?: ""
        style = initialStyle
        // Style format: text color, transparency (hex), background path
        if (style.isNotEmpty()) {
            val styleArray = style.split(",")
            // The text color is read only when the first field is exactly six characters and
            // parseColor accepts it; transparency and background are read either way.
            if (styleArray[0].length == 6) {
                try {
                    Color.parseColor("#${styleArray[0]}")
                    textColorHex = styleArray[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }
            }
            try {
                if (styleArray.size > 1) {
                    // A non-hex field such as "zz" throws and is caught below, leaving the default
                    // 100.
                    transparency = styleArray[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styleArray.size > 2) {
                bgFilePath = styleArray[2]
            }
        }
    }

    /**
     * Repaints on every resume, which also covers returning from the background picker. applyStyle
     * reloads the devices first, so the host can finish here if a device was removed.
     */
    override fun onResume() {
        super.onResume()
        // Attaches this fragment as the presenter's view again each time, since the presenter
        // calls back into onSaveStyleSuccess, onUploadSuccess and the delete callbacks.
        mPresenter.mView = this
        CommonUtils.setText(TextManager.TextLookup, StringKey.DEVICE_INTERFACE_CUSTOMIZATION, titleView)
        dewPointTitleView.text = TextManager.TextLookup.getText(StringKey.WEATHER_DEW_POINT)
        feelLikeTitleView.text = TextManager.TextLookup.getText(StringKey.WEATHER_APPARENT_TEMPERATURE)
        historyView.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        applyStyle()
    }

    /**
     * The presenter is created here, so this has to run before onResume or any click touches
     * mPresenter. The sample values are written once; later restyling only changes colors and
     * background.
     */
    override fun initView() {
        mPresenter = SubDevicePanelStylePresenter()
        mPresenter.mView = this
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnPreViewBack)
        titleView = requireView().findViewById(R.id.tvPreViewTitle)
        saveButton = requireView().findViewById(R.id.btnPreViewSave)
        tempIcon = requireView().findViewById(R.id.ivTemp)
        humidityIcon = requireView().findViewById(R.id.ivHumidity)
        bigTempView = requireView().findViewById(R.id.tvBigTemp)
        smallTempView = requireView().findViewById(R.id.tvSmallTemp)
        tempUnitView = requireView().findViewById(R.id.tvTempUnit)
        tempTrendIcon = requireView().findViewById(R.id.ivTempTrend)
        minTempView = requireView().findViewById(R.id.tvMinTemp)
        maxTempView = requireView().findViewById(R.id.tvMaxTemp)
        bigHumidityView = requireView().findViewById(R.id.tvBigRH)
        smallHumidityView = requireView().findViewById(R.id.tvSmallRH)
        humidityUnitView = requireView().findViewById(R.id.tvRHUnit)
        humidityTrendIcon = requireView().findViewById(R.id.ivHumTrend)
        minHumidityView = requireView().findViewById(R.id.tvMinHumidity)
        maxHumidityView = requireView().findViewById(R.id.tvMaxHumidity)
        status1Icon = requireView().findViewById(R.id.ivStatus1)
        dewPointTitleView = requireView().findViewById(R.id.tvTDTitle)
        dewPointView = requireView().findViewById(R.id.tvTD)
        status2Icon = requireView().findViewById(R.id.ivStatus2)
        feelLikeTitleView = requireView().findViewById(R.id.tvFeelLikeTitle)
        feelLikeView = requireView().findViewById(R.id.tvFeelLike)
        hintView = requireView().findViewById(R.id.tvSsdHint)
        comfortView = requireView().findViewById(R.id.comfortIndexView)
        historyView = requireView().findViewById(R.id.tvHistory)
        line1 = requireView().findViewById(R.id.viewLine1)
        line2 = requireView().findViewById(R.id.viewLine2)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        transparentButton = requireView().findViewById(R.id.btnTransparent)
        topBar.visibility = View.INVISIBLE
        // Business.mHome must be set or the !! throws. Unit code 1 selects the Fahrenheit label,
        // and every other value selects Celsius.
        val temperatureUnit = when (Business.mHome!!.temperatureUnit) {
            1 -> TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
            else -> TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }
        when (Business.mHome!!.temperatureUnit) {
            1 -> {
                tempUnitView.text = temperatureUnit
                bigTempView.text = "65"
                smallTempView.text = ".3"
                val maxText = "$maxTempFahrenheitBase$temperatureUnit"
                val maxSpannable = SpannableString(maxText)
                // The span covers only the last character of the string. For "74.3" followed by
                // the unit label, only the label's final character is styled.
                maxSpannable.setSpan(UnitSpan(0.2f, 2), maxText.length - 1, maxText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                maxTempView.text = maxSpannable
                val minText = "$minTempFahrenheitBase$temperatureUnit"
                val minSpannable = SpannableString(minText)
                minSpannable.setSpan(UnitSpan(0.2f, 2), minText.length - 1, minText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                minTempView.text = minSpannable
                // In this branch the dew point is printed exactly as WeatherCalc returns it, while
                // the Celsius branch rounds it to one decimal first.
                val dewPointText = "${WeatherCalc.dewPoint(humidityValue, feelLikeInputTemp, 1)}$temperatureUnit"
                val dewPointSpannable = SpannableString(dewPointText)
                dewPointSpannable.setSpan(UnitSpan(0.2f, 2), dewPointText.length - 1, dewPointText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                dewPointView.text = dewPointSpannable
                // setScale(1, ROUND_HALF_UP) keeps one decimal, so for example 67.25 becomes 67.3
                // before the unit is appended.
                val feelLikeValue = BigDecimal(WeatherCalc.apparentTemperature(feelLikeInputTemp, humidityValue, 1))
                    .setScale(1, BigDecimal.ROUND_HALF_UP)
                val feelLikeText = "$feelLikeValue$temperatureUnit"
                val feelLikeSpannable = SpannableString(feelLikeText)
                feelLikeSpannable.setSpan(UnitSpan(0.2f, 2), feelLikeText.length - 1, feelLikeText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                feelLikeView.text = feelLikeSpannable
            }
            else -> {
                tempUnitView.text = temperatureUnit
                bigTempView.text = "18"
                smallTempView.text = ".5"
                val maxText = "$maxTempCelsiusBase$temperatureUnit"
                val maxSpannable = SpannableString(maxText)
                maxSpannable.setSpan(UnitSpan(0.2f, 2), maxText.length - 1, maxText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                maxTempView.text = maxSpannable
                val minText = "$minTempCelsiusBase$temperatureUnit"
                val minSpannable = SpannableString(minText)
                minSpannable.setSpan(UnitSpan(0.2f, 2), minText.length - 1, minText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                minTempView.text = minSpannable
                // The dew point is computed with unit flag 0 and then rounded half-up to one
                // decimal, e.g. 12.84 becomes "12.8".
                val dewPointValue =
                    BigDecimal(WeatherCalc.dewPoint(humidityValue, feelLikeInputTemp, 0).toDouble())
                        .setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                val dewPointText = "$dewPointValue$temperatureUnit"
                val dewPointSpannable = SpannableString(dewPointText)
                dewPointSpannable.setSpan(UnitSpan(0.2f, 2), dewPointText.length - 1, dewPointText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                dewPointView.text = dewPointSpannable
                val feelLikeValue = BigDecimal(WeatherCalc.apparentTemperature(feelLikeInputTemp, humidityValue, 0))
                    .setScale(1, BigDecimal.ROUND_HALF_UP)
                val feelLikeText = "$feelLikeValue$temperatureUnit"
                val feelLikeSpannable = SpannableString(feelLikeText)
                feelLikeSpannable.setSpan(UnitSpan(0.2f, 2), feelLikeText.length - 1, feelLikeText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                feelLikeView.text = feelLikeSpannable
            }
        }
        // Only the large humidity digits are set; smallHumidityView keeps whatever text the layout
        // gives it.
        bigHumidityView.text = humidityValue.toString()
        val maxHumidityText = "$maxHumidityValue\u0025"
        val maxHumiditySpannable = SpannableString(maxHumidityText)
        maxHumiditySpannable.setSpan(UnitSpan(0.2f, 2), maxHumidityText.length - 1, maxHumidityText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        maxHumidityView.text = maxHumiditySpannable
        val minHumidityText = "$minHumidityValue\u0025"
        val minHumiditySpannable = SpannableString(minHumidityText)
        minHumiditySpannable.setSpan(UnitSpan(0.2f, 2), minHumidityText.length - 1, minHumidityText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        minHumidityView.text = minHumiditySpannable
        // The trend arrows are fixed for the preview: temperature up, humidity down.
        tempTrendIcon.setImageResource(R.mipmap.img_trend_up)
        humidityTrendIcon.setImageResource(R.mipmap.img_trend_down)
        val comfortIndex = WeatherCalc.comfortIndex(feelLikeInputTemp, humidityValue)
        // The gauge gets the truncated index while the hint uses the rounded one. For example,
        // 58.6 shows 58 on the gauge but selects the 59..70 hint.
        val comfortIndexRounded = BigDecimal(comfortIndex).setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
        comfortView.setComfortIndex(comfortIndex.toInt())
        // The ranges cover every integer, so the else branch is never taken.
        val comfortText = when {
            comfortIndexRounded <= 25 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_4_HINT)
            comfortIndexRounded in 26..38 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_3_HINT)
            comfortIndexRounded in 39..50 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_2_HINT)
            comfortIndexRounded in 51..58 -> TextManager.TextLookup.getText(StringKey.WEATHER_COLD_1_HINT)
            comfortIndexRounded in 59..70 -> TextManager.TextLookup.getText(StringKey.WEATHER_NICE_HINT)
            comfortIndexRounded in 71..75 -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_1_HINT)
            comfortIndexRounded in 76..79 -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_2_HINT)
            comfortIndexRounded in 80..85 -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_3_HINT)
            comfortIndexRounded >= 86 -> TextManager.TextLookup.getText(StringKey.WEATHER_HOT_4_HINT)
            else -> ""
        }
        // Setting the text and the marquee properties only on a change avoids restarting the
        // scroll. The marquee needs single-line mode and a selected view to move.
        if (hintView.text != comfortText) {
            hintView.text = comfortText
            hintView.ellipsize = TextUtils.TruncateAt.MARQUEE
            hintView.setSingleLine()
            hintView.isSelected = true
            hintView.isFocusable = true
            hintView.isFocusableInTouchMode = true
        }
    }

    /**
     * Looks both devices up again after home data changes and finishes the host if either is gone.
     * It does not touch the style fields being edited.
     */
    private fun reloadDevices() {
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            FragmentExt.activityOf(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, subDeviceAddr)
        if (subDevice == null) {
            FragmentExt.activityOf(this)?.finish()
        }
    }

    /**
     * Closes the screen right away unless the original style named a background and a background
     * list has been received. In that case the old background is deleted only when none of the
     * offered backgrounds has that path, and the delete callbacks then close the screen. Example:
     * initial "FFFFFF,64,old.png" with a list lacking "old.png" calls deleteBackground("old.png").
     */
    override fun onSaveStyleSuccess() {
        if (initialStyle.isEmpty() || backgroundList.isEmpty()) {
            popBackStack()
            return
        }
        val styles = initialStyle.split(",")
        if (styles.size <= 2 || styles[2].isEmpty()) {
            popBackStack()
            return
        }
        // The previous background is deleted when it is no longer among the offered backgrounds
        val hasMatch = backgroundList.any { it.filePath == styles[2] }
        if (!hasMatch) {
            mPresenter.deleteBackground(styles[2])
        } else {
            popBackStack()
        }
    }

    /**
     * Parses initialStyle again with the same defaults as the fields, then compares. Example:
     * initial "FFFFFF,64," splits into three parts with an empty background, which matches
     * untouched fields, so the result is false. Here the color is accepted whenever parseColor
     * accepts it, with no six-character check. A picked local image (bgType 2) always counts as a
     * change.
     */
    private fun isStyleChanged(): Boolean {
        var savedTextColor = "FFFFFF"
        var savedBackground = ""
        var savedTransparency = 100
        if (initialStyle.isNotEmpty()) {
            val styles = initialStyle.split(",")
            try {
                Color.parseColor("#${styles[0]}")
                savedTextColor = styles[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (styles.size > 1) {
                    savedTransparency = styles[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styles.size > 2) {
                savedBackground = styles[2]
            }
        }
        return savedTextColor != textColorHex || bgFilePath != savedBackground || transparency != savedTransparency || bgType == 2
    }

    /**
     * Recolors every text, divider and icon with the current text color, then rebuilds the
     * background. It runs on resume and after each background message, so it must be callable many
     * times.
     */
    private fun applyStyle() {
        reloadDevices()
        val textColor = Color.parseColor("#$textColorHex")

        bigTempView.setTextColor(textColor)
        smallTempView.setTextColor(textColor)
        tempUnitView.setTextColor(textColor)
        maxTempView.setTextColor(textColor)
        minTempView.setTextColor(textColor)
        bigHumidityView.setTextColor(textColor)
        smallHumidityView.setTextColor(textColor)
        humidityUnitView.setTextColor(textColor)
        maxHumidityView.setTextColor(textColor)
        minHumidityView.setTextColor(textColor)
        dewPointTitleView.setTextColor(textColor)
        dewPointView.setTextColor(textColor)
        feelLikeTitleView.setTextColor(textColor)
        feelLikeView.setTextColor(textColor)
        hintView.setTextColor(textColor)
        line1.setBackgroundColor(textColor)
        line2.setBackgroundColor(textColor)
        // SRC_IN keeps each icon's shape and replaces its pixels with the text color.
        tempIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        tempTrendIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        humidityIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        humidityTrendIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        status1Icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        status2Icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)

        // mutate() gives this drawable its own state, so the color filter does not affect other
        // users of the same resource.
        val maxIcon = resources.getDrawable(R.mipmap.img_high_value).mutate()
        maxIcon.colorFilter = PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        val maxIconWidth = maxIcon.minimumWidth
        val maxIconHeight = maxIcon.minimumHeight
        // setCompoundDrawables draws the drawable with the bounds it already has, so they are set
        // to its natural size first.
        maxIcon.setBounds(0, 0, maxIconWidth, maxIconHeight)
        maxHumidityView.setCompoundDrawables(maxIcon, null, null, null)
        // The same tinted drawable instance is placed on both the humidity and temperature max
        // labels.
        maxTempView.setCompoundDrawables(maxIcon, null, null, null)

        val minIcon = resources.getDrawable(R.mipmap.img_low_value).mutate()
        minIcon.colorFilter = PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        val minIconWidth = minIcon.minimumWidth
        val minIconHeight = minIcon.minimumHeight
        minIcon.setBounds(0, 0, minIconWidth, minIconHeight)
        minHumidityView.setCompoundDrawables(minIcon, null, null, null)
        minTempView.setCompoundDrawables(minIcon, null, null, null)

        if (bgType == 1) {
            if (bgFilePath.isEmpty()) {
                // The built-in background is made see-through by the transparency value and
                // overlaid with the mask. The inputs are recycled only after the result bitmap has
                // been built, and the result stays in use as the layout background.
                val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_hcs999frf)
                val transparentBitmap = BitmapUtils.setBitmapAlpha(bitmap, transparency)
                val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                val resultBitmap = BitmapUtils.overlayBitmap(transparentBitmap, maskBitmap)
                contentLayout.background = BitmapDrawable(resources, resultBitmap)
                bitmap.recycle()
                maskBitmap.recycle()
                transparentBitmap.recycle()
            } else {
                // Loaded asynchronously, so the background appears later. The Glide-provided
                // bitmap itself is not recycled here, only the mask and the alpha copy.
                Glide.with(this).asBitmap()
                    .load("${Business.IMAGE_URL}$bgFilePath")
                    .into(object : BitmapTarget<Bitmap>() {
                        override fun onBitmapReady(resource: Bitmap) {
                            val transparentBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                            val maskBitmap =
                                BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val resultBitmap = BitmapUtils.overlayBitmap(transparentBitmap, maskBitmap)
                            contentLayout.background = BitmapDrawable(resources, resultBitmap)
                            maskBitmap.recycle()
                            transparentBitmap.recycle()
                        }

                        // Nothing to release, because the composed bitmap is owned by the layout
                        // background, not by this target.
                        override fun onCleared(placeholder: Drawable?) {}
                    })
            }
        } else {
            // Any bgType other than 1 loads the local file at customBgPath and composes it the
            // same way as the remote image.
            Glide.with(this)
                .asBitmap()
                .load(File(customBgPath))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onBitmapReady(resource: Bitmap) {
                        val transparentBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap =
                            BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val resultBitmap = BitmapUtils.overlayBitmap(transparentBitmap, maskBitmap)
                        contentLayout.background = BitmapDrawable(resources, resultBitmap)
                        maskBitmap.recycle()
                        transparentBitmap.recycle()
                    }

                    override fun onCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * The back button mirrors onKeyDown, with the discard confirmation handled by
     * BackClickListener.
     */
    override fun initListener() {
        backButton.bindClick {
            if (!isStyleChanged()) {
                popBackStack()
            }else{
                val builder = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    BackClickListener(this)
                )
                builder.build().show()
            }

        }
        // With no change it just closes. A picked local image is uploaded first, and saving
        // continues in onUploadSuccess with the server path. Otherwise the style is saved
        // directly.
        saveButton.bindClick {
            if (isStyleChanged()) {
                if (bgType == 2) {
                    mPresenter.uploadBackground(customBgPath)
                } else {
                    // Example: color "FF0000" with transparency 80 gives "FF0000,50,bg/a.png".
                    // toString(16) writes lowercase, e.g. 255 as "ff", which toInt(16) reads back.
                    style = "$textColorHex,${transparency.toString(16)},$bgFilePath"
                    // This branch only runs when bgType is not 2, so the request path passed here
                    // is always empty.
                    val requestPath = if (bgType == 2) bgFilePath else ""
                    mPresenter.saveStyle(subDevice!!, CommonUtils.currentHomeId(Business), mainDevice!!.iotId, style, requestPath)
                }
            } else {
                popBackStack()
            }
        }
        // The dialog starts at the current color, and its result is handled by
        // TextColorClickListener.
        textColorButton.bindClick {
            val builder = ColorDiyDialog.DialogBuilder(hostContext())
            builder.setColor(textColorHex)
            builder.setListener(TextColorClickListener(this))
            builder.dialog.show()
        }
        // The dialog starts at the current transparency, and its result is handled by
        // TransparentClickListener.
        transparentButton.bindClick {
            val builder = TransparentSetDialog.DialogBuilder(hostContext())
            builder.setTransparency(transparency)
            builder.setListener(TransparentClickListener(this))
            builder.dialog.show()
        }
        // Passes this fragment's TAG as "target" so the reply message can be recognized in
        // dealMsg.
        backgroundButton.bindClick {
            val bundle = Bundle()
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", subDeviceAddr)
            bundle.putString("target", TAG)
            val fragment1 = BackgroundSelectFragment()
            fragment1.arguments = bundle
            startFragment(fragment1)
        }
    }

    /**
     * Background changes apply only when a "single" message targets this fragment's TAG and names
     * the same device and address. data4 of 1 sets the server path and 2 sets the local path; any
     * other value changes neither, but still replaces the list and repaints. A home update only
     * refreshes the device lookups.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (CommonUtils.isMsgOf(msg, "msg", "single")) {
            if (msg.target == TAG && msg.action == Action.CHANGE_DEVICE_BG) {
                val devId = msg.data1 as String
                val addr = msg.data2 as Int
                val filePath = msg.data3 as String
                if (devId == deviceId && addr == subDeviceAddr) {
                    bgType = msg.data4 as Int
                    if (bgType == 1) bgFilePath = filePath
                    if (bgType == 2) customBgPath = filePath
                    backgroundList.clear()
                    backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    applyStyle()
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            reloadDevices()
        }
    }

    /**
     * Both delete outcomes close the screen, so a failed delete does not keep the user here.
     */
    override fun onDeleteSuccess() {
        popBackStack()
    }

    override fun onDeleteFailed() {
        popBackStack()
    }

    /**
     * The uploaded file's server path becomes the background saved in the style string. bgType is
     * still 2 at this point, so the same path is also sent as the request path.
     */
    override fun onUploadSuccess(fileId: String, filePath: String) {
        bgFilePath = filePath
        style = "$textColorHex,${transparency.toString(16)},$bgFilePath"
        val requestPath = if (bgType == 2) bgFilePath else ""
        mPresenter.saveStyle(subDevice!!, CommonUtils.currentHomeId(Business), mainDevice!!.iotId, style, requestPath)
    }

}
