/*
 * Shows a preview of a sensor's display panel, filled with fixed sample temperature, humidity,
 * pressure, dew point, apparent temperature and comfort readings. The user can change its text
 * color, background transparency and background image, then save them as one style string.
 * onCreate loads the device pair and parses the stored style into textColor, transparency and
 * bgPath. initView binds the views and writes the sample values in the home's units, and onResume
 * and each background event call applyTextColor, which tints the text and icons and rebuilds the
 * masked background. Saving compares against initialStyle through hasStyleChanged, then either
 * uploads a local file or sends the style through the presenter's createPendingTransaction.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF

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
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import com.lorrotor.homgar.ui.widget.ComfortIndexView
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog

import com.bumptech.glide.Glide

import app.device.SubDeviceStylePresenter
import app.device.mvp.MessageView
import app.text.BitmapUtils
import app.text.ClimateCalc
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.bind
import app.helpers.getHomGarActivity
import org.greenrobot.eventbus.Subscribe
import span.PercentSpan
import app.image.BitmapTarget

import java.io.File
import java.math.BigDecimal

/**
 * Implements MessageView, so the presenter can call back showError and onRetry. The presenter is
 * created in initView and re-attached to this view in onResume.
 */
class HCS999FRF_PStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {
    companion object {
        const val FLAG_NONE = 0
        @JvmStatic
        fun saveStyle(fragment: HCS999FRF_PStyleFragment) {
            if (fragment.hasStyleChanged()) {
                if (fragment.bgType == 2) {
                    fragment.presenter.uploadFile(fragment.bgFilePath)
                } else {
                    // Transparency is written in hex, so textColor "FFFFFF", transparency 100 and
                    // an empty bgPath give "FFFFFF,64,". onCreate and hasStyleChanged read it back
                    // with toInt(16).
                    val builder = StringBuilder()
                    builder.append(fragment.textColor)
                        .append(',')
                        .append(fragment.transparency.toString(16))
                        .append(',')
                    fragment.styleText = builder.append(fragment.bgPath).toString()
                    val bgPath = if (fragment.bgType == 2) fragment.bgPath else ""
                    // Business.mHome, mainDevice and subDevice must be non-null here, or the !!
                    // operators throw NullPointerException.
                    fragment.presenter.createPendingTransaction(
                        Business.mHome!!.hid,
                        fragment.mainDevice!!.iotId,
                        fragment.styleText,
                        fragment.subDevice!!,
                        bgPath
                    )
                }
            } else {
                // Nothing differs from the stored style, so the screen is left without involving
                // the presenter.
                fragment.popBackStack()
            }
        }
    }

    private lateinit var btnPreViewBack: ImageButton
    private lateinit var tvPreViewTitle: TextView
    private lateinit var btnPreViewSave: ImageButton
    private lateinit var tvTempUnit: TextView
    private lateinit var tvRHUnit: TextView
    private lateinit var tvAirPressureUnit: TextView
    private lateinit var tvSmallTemp: TextView
    private lateinit var tvBigTemp: TextView
    private lateinit var tvMaxTemp: TextView
    private lateinit var tvMinTemp: TextView
    private lateinit var tvSmallRH: TextView
    private lateinit var tvBigRH: TextView
    private lateinit var tvMaxHumidity: TextView
    private lateinit var tvMinHumidity: TextView
    private lateinit var tvSmallAirPressure: TextView
    private lateinit var tvBigAirPressure: TextView
    private lateinit var tvMaxAirPressure: TextView
    private lateinit var tvMinAirPressure: TextView
    private lateinit var tvMinAirPressureUnit1: TextView
    private lateinit var tvMinAirPressureUnit2: TextView
    private lateinit var tvMaxAirPressureUnit1: TextView
    private lateinit var tvMaxAirPressureUnit2: TextView
    private lateinit var tvTDTitle: TextView
    private lateinit var tvFeelLikeTitle: TextView
    private lateinit var tvTD: TextView
    private lateinit var tvSsdHint: TextView
    private lateinit var tvHistory: TextView
    private lateinit var comfortIndexView: ComfortIndexView
    private lateinit var btnTransparent: ImageButton
    private lateinit var btnBackground: ImageButton
    private lateinit var topbar: RelativeLayout
    private lateinit var llContent: LinearLayout
    private lateinit var ivTemp: ImageView
    private lateinit var ivHumidity: ImageView
    private lateinit var ivAirPressure: ImageView
    private lateinit var ivTempTrend: ImageView
    private lateinit var ivHumTrend: ImageView
    private lateinit var ivAirPressureTrend: ImageView
    private lateinit var ivStatus1: ImageView
    private lateinit var ivStatus2: ImageView
    private lateinit var btnTextColor: ImageButton
    private lateinit var tvFeelLike: TextView
    private lateinit var viewLine1: View
    private lateinit var viewLine2: View

    /**
     * Device id from the "MID" argument. Together with addr, it selects the main and sub device in
     * Business and filters incoming background events.
     */
    var mid: String = ""
    var addr: Int = 0
    /**
     * Re-read by refreshDevices. A null value makes onCreate and refreshDevices finish the hosting
     * activity.
     */
    @JvmField var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * With 1, bgPath holds the background, and an empty bgPath means the built-in image. With 2,
     * bgFilePath holds a local file. The value is set by CHANGE_DEVICE_BG events, and while it is
     * 2 hasStyleChanged always reports a change.
     */
    var bgType = 1
    /**
     * Last built style, in the form "color,transparency hex,background path". It starts equal to
     * initialStyle.
     */
    var styleText = ""
    /**
     * Style as loaded in onCreate. hasStyleChanged re-parses it on every call to get the baseline
     * to compare against.
     */
    var initialStyle = ""
    var bgPath = ""
    var bgFilePath = ""
    /**
     * Six hex digits without '#'. applyTextColor adds the '#', and Color.parseColor throws
     * IllegalArgumentException if the result is not a valid color.
     */
    @JvmField var textColor = "FFFFFF"
    /**
     * Passed to BitmapUtils.setBitmapAlpha when the background is built, and written in hex in the
     * style, so 100 becomes "64".
     */
    @JvmField var transparency = 100
    /**
     * Replaced as a whole on each matching CHANGE_DEVICE_BG event with the list carried in data5.
     */
    val backgroundList = ArrayList<BackgroundBean>()
    // Fixed sample readings shown in the preview
    private val maxTempCelsius = 23.5f
    private val minTempCelsius = 15.0f
    /**
     * Input to the dew point, apparent temperature and comfort calculations in both unit branches.
     * The big temperature digits are separate literals and are not derived from it.
     */
    private val baseTempCelsius = 65.3f
    private val maxTempFahrenheit = 74.3f
    private val minTempFahrenheit = 59f
    private val baseHumidity = 65
    private val maxHumidity = 68
    private val minHumidity = 55
    /**
     * Shown as the big pressure value only when airPressureUnit is 0. The max and min labels in
     * that case use the Pa fields.
     */
    private val maxPressureHpa = 1012
    private val maxPressurePa = 1030
    private val minPressurePa = 1000
    private val maxPressureInhg = 30.42
    private val minPressureInhg = 29.53
    private val baseMmHg = 759
    private val maxPressureMmHg = 773
    private val minPressureMmHg = 750


    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs999frf_p_style
    }

    /**
     * Consumes only the back key and returns false for every other key, so those are handled
     * elsewhere. With unsaved changes it asks first. Discard dismisses the dialog and pops the
     * screen, and Save goes through saveStyle.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        if (!hasStyleChanged()) {
            popBackStack()
        } else {
            val builder = HintDialog.DialogBuilder(appContext)
            builder.setHintText(TextManager.getText(StringKey.SAVE_HINT))
            builder.setCancelListener(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                dialog.dismiss()
                popBackStack()
            }
            builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) { saveStyle(this) }
            builder.fitHintGravity(false).show()
        }
        return true
    }



    /**
     * Wires the click handlers. Each one reads the current field values when clicked, not when it
     * is bound.
     */
    override fun initData() {
        // Same check as onKeyDown. Here the dialog buttons get HCS999FRF_PStyleExitConfirm and
        // HCS999FRF_PStyleResetConfirm objects holding this fragment, instead of inline lambdas.
        btnPreViewBack.bind {
            if (!hasStyleChanged()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(appContext)
                builder.setHintText(TextManager.getText(StringKey.SAVE_HINT))
                builder.setCancelListener(
                    TextManager.getText(
                        StringKey.BUTTON_DISCARD_TEXT
                    ), HCS999FRF_PStyleExitConfirm(this)
                )
                builder.setConfirmListener(TextManager.getText(
                    StringKey.BUTTON_SAVE_TEXT
                ), HCS999FRF_PStyleResetConfirm(this))
                builder.fitHintGravity(false).show()
            }
        }

        // Saves without a confirmation. saveStyle itself pops the screen when nothing changed.
        btnPreViewSave.bind {
            saveStyle(this)
        }

        // The color dialog starts from the current textColor, and changes come back through
        // HCS999FRF_PStyleTextChange, which is given this fragment.
        btnTextColor.bind {
            val builder = ColorDiyDialog.DialogBuilder(appContext)
            builder.setColorText(textColor)
            builder.setColorChangeListener(HCS999FRF_PStyleTextChange(this))
            val dialog = builder.dialog

            dialog.show()
        }

        // The slider starts at the current transparency, and changes come back through
        // HCS999FRF_PStyleIntChange.
        btnTransparent.bind {
            val builder = TransparentSetDialog.DialogBuilder(appContext)
            builder.setProgress(transparency)
            builder.setOnProgressListener(HCS999FRF_PStyleIntChange(this))
            val dialog = builder.dialog

            dialog.show()
        }

        // Sends MID, addr and this fragment's TAG as target. dealMsg accepts a CHANGE_DEVICE_BG
        // event only when its target is TAG and its mid and addr match, so the selection returns
        // to this instance for this device.
        btnBackground.bind {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            bundle.putString("target", TAG)
            val fragment = BackgroundSelectFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    /**
     * Assigns the lateinit views that applyTextColor and the click handlers use, so it must run
     * before them. Touching a view earlier throws UninitializedPropertyAccessException. It also
     * creates the presenter and writes every sample value once, in the home's current units.
     */
    override fun initView() {
        presenter = SubDeviceStylePresenter()
        presenter.view = this
        topbar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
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
        comfortIndexView = requireView().findViewById(R.id.comfortIndexView)
        tvSsdHint = requireView().findViewById(R.id.tvSsdHint)
        tvHistory = requireView().findViewById(R.id.tvHistory)
        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        // The top bar is hidden in this preview.
        topbar.visibility = View.INVISIBLE

        // Throws if no home is loaded. A temperatureUnit of 1 selects Fahrenheit, and every other
        // value falls through to Celsius.
        val mHome = Business.mHome!!
        val temperatureUnitText = if (mHome.temperatureUnit == 1) {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }

        when (mHome.temperatureUnit) {
            1 -> {
                tvTempUnit.text = temperatureUnitText
                // The big reading is written as fixed integer and fraction literals, not derived
                // from a field.
                tvBigTemp.text = "65"
                tvSmallTemp.text = ".3"
                // StringBuilder.append(Float) prints 74.3f as "74.3" and 59f as "59.0", and each
                // is followed by the unit text.
                val maxTempText = StringBuilder().append(maxTempFahrenheit).append(temperatureUnitText).toString()
                SpannableString(maxTempText).apply {
                    // The span covers only the string's last character, which is the last
                    // character of the unit text.
                    setSpan(PercentSpan(0.2f, 2), maxTempText.length - 1, maxTempText.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.also { tvMaxTemp.text = it }
                val minTempText = StringBuilder().append(minTempFahrenheit).append(temperatureUnitText).toString()
                SpannableString(minTempText).apply {
                    setSpan(PercentSpan(0.2f, 2), minTempText.length - 1, minTempText.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.also { tvMinTemp.text = it }
                // Unit flag 1 asks ClimateCalc for the Fahrenheit result, matching this branch.
                // The result is appended as returned, without the one-decimal rounding the Celsius
                // branch applies.
                val tdDegFahrenheit = ClimateCalc.lookupLevel(baseHumidity, baseTempCelsius, 1).toString() + temperatureUnitText
                SpannableString(
                    tdDegFahrenheit
                ).apply {
                    setSpan(
                        PercentSpan(0.2f, 2), tdDegFahrenheit.length - 1, tdDegFahrenheit.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.also { tvTD.text = it }
                // setScale(1, 4) uses rounding mode 4, BigDecimal.ROUND_HALF_UP, so for example
                // 61.25 is shown as 61.3.
                val feelLikeFahrenheit = BigDecimal(
                    ClimateCalc.calcWetBulbTemp(
                        baseTempCelsius,
                        baseHumidity,
                        1
                    )
                ).setScale(1, 4).toString() + temperatureUnitText
                SpannableString(
                    feelLikeFahrenheit
                ).apply {
                    setSpan(
                        PercentSpan(0.2f, 2), feelLikeFahrenheit.length - 1, feelLikeFahrenheit.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.also { tvFeelLike.text = it }
            }

            else -> {
                tvTempUnit.text = temperatureUnitText
                // Celsius sample digits, also fixed literals.
                tvBigTemp.text = "18"
                tvSmallTemp.text = ".5"
                // 23.5f prints as "23.5" and 15.0f prints as "15.0", each before the unit text.
                val maxTempText = StringBuilder().append(maxTempCelsius).append(temperatureUnitText).toString()
                SpannableString(maxTempText).apply {
                    setSpan(PercentSpan(0.2f, 2), maxTempText.length - 1, maxTempText.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.also { tvMaxTemp.text = it }
                val minTempText = StringBuilder().append(minTempCelsius).append(temperatureUnitText).toString()
                SpannableString(minTempText).apply {
                    setSpan(PercentSpan(0.2f, 2), minTempText.length - 1, minTempText.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.also { tvMinTemp.text = it }
                // Goes through its string form into BigDecimal and is rounded half up to one
                // decimal, so 12.34 shows as 12.3 and 12.35 as 12.4.
                val tdCelsius = ClimateCalc.lookupLevel(baseHumidity, baseTempCelsius, 0)
                val tdDegCelsius = StringBuilder()
                    .append(BigDecimal(tdCelsius.toString()).setScale(1, 4))
                    .append(temperatureUnitText)
                    .toString()
                SpannableString(
                    tdDegCelsius
                ).apply {
                    setSpan(
                        PercentSpan(0.2f, 2), tdDegCelsius.length - 1, tdDegCelsius.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.also { tvTD.text = it }
                // Same half-up, one-decimal rounding as the Fahrenheit branch, but with unit flag
                // 0.
                val feelLikeCelsius = BigDecimal(
                    ClimateCalc.calcWetBulbTemp(
                        baseTempCelsius,
                        baseHumidity,
                        0
                    )
                ).setScale(1, 4).toString() + temperatureUnitText
                SpannableString(
                    feelLikeCelsius
                ).apply {
                    setSpan(
                        PercentSpan(0.2f, 2), feelLikeCelsius.length - 1, feelLikeCelsius.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.also { tvFeelLike.text = it }
            }
        }
        // Humidity has no unit choice. The max and min labels end with a literal '%', so the span
        // falls on the percent sign, for example 68 gives "68%".
        tvBigRH.text = baseHumidity.toString()
        val maxRHPercent = StringBuilder().append(maxHumidity).append('%').toString()
        SpannableString(maxRHPercent)
            .apply {
                setSpan(PercentSpan(0.2f, 2),
                    maxRHPercent.length - 1, maxRHPercent.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            .also { tvMaxHumidity.text = it }
        val minRHPercent = StringBuilder().append(minHumidity).append('%').toString()
        SpannableString(minRHPercent)
            .apply {
                setSpan(PercentSpan(0.2f, 2),
                    minRHPercent.length - 1, minRHPercent.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            .also { tvMinHumidity.text = it }

        // Unit 0 splits the Pa unit text on '/', which needs at least two parts or indexing [1]
        // throws IndexOutOfBoundsException. The first part goes to the main and first unit labels,
        // and the second part to the small value and second unit labels. Values outside 0..2 leave
        // these views untouched here.
        when (mHome.airPressureUnit) {
            0 -> {
                tvBigAirPressure.text = maxPressureHpa.toString()
                TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_PA).split("/").apply {
                    tvAirPressureUnit.text = this[0]
                    tvSmallAirPressure.text = this[1]
                    tvMaxAirPressureUnit1.text = this[0]
                    tvMaxAirPressureUnit2.text = this[1]
                    tvMinAirPressureUnit1.text = this[0]
                    tvMinAirPressureUnit2.text = this[1]
                    tvMaxAirPressure.text = maxPressurePa.toString()
                    tvMinAirPressure.text = minPressurePa.toString()
                }
            }

            1 -> {
                // Unit 1 shows a fixed split reading. The unit text is not split, so both second
                // unit labels are cleared.
                tvBigAirPressure.text = "29"
                tvSmallAirPressure.text = ".88"
                val unitText = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                tvAirPressureUnit.text = unitText
                tvMaxAirPressureUnit1.text = unitText
                tvMinAirPressureUnit1.text = unitText
                tvMaxAirPressureUnit2.text = ""
                tvMinAirPressureUnit2.text = ""
                tvMaxAirPressure.text = maxPressureInhg.toString()
                tvMinAirPressure.text = minPressureInhg.toString()
            }
            2 -> {
                // Unit 2 shows the whole mmHg sample with no fraction part, so the small value is
                // cleared.
                tvBigAirPressure.text = baseMmHg.toString()
                val unitText = TextManager.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                tvAirPressureUnit.text = unitText
                tvSmallAirPressure.text = ""
                tvMaxAirPressureUnit1.text = unitText
                tvMinAirPressureUnit1.text = unitText
                tvMaxAirPressureUnit2.text = ""
                tvMinAirPressureUnit2.text = ""
                tvMaxAirPressure.text = maxPressureMmHg.toString()
                tvMinAirPressure.text = minPressureMmHg.toString()
            }
        }
        // Trend arrows are fixed for the preview. applyTextColor tints them later with SRC_IN.
        ivTempTrend.setImageResource(R.mipmap.img_trend_up)
        ivHumTrend.setImageResource(R.mipmap.img_trend_down)
        ivAirPressureTrend.setImageResource(R.mipmap.img_trend_up)
        // The comfort value is used twice. It is rounded half up to an integer with setScale(0, 4)
        // to choose the hint, and converted with toInt() for the comfort view. A value of 58.6
        // therefore gives the hint level 59, which falls in 59..70.
        val formattedValue = ClimateCalc.adjustForHumidity(baseTempCelsius, baseHumidity)
        val comfortLevel = BigDecimal(formattedValue).setScale(0, 4).toInt()
        comfortIndexView.setComfortIndex(formattedValue.toInt())
        // The ranges follow each other without gaps from Int.MIN_VALUE to Int.MAX_VALUE, so each
        // rounded level picks exactly one hint. For example, 25 gives COLD_4, 26 gives COLD_3 and
        // 86 or more gives HOT_4.
        val comfortHint = when (comfortLevel) {
            in Int.MIN_VALUE..25 -> TextManager.getText(
                StringKey.WEATHER_COLD_4_HINT
            )
            in 26..38 -> TextManager.getText(
                StringKey.WEATHER_COLD_3_HINT
            )
            in 39..50 -> TextManager.getText(
                StringKey.WEATHER_COLD_2_HINT
            )
            in 51..58 -> TextManager.getText(
                StringKey.WEATHER_COLD_1_HINT
            )
            in 59..70 -> TextManager.getText(StringKey.WEATHER_NICE_HINT)
            in 71..75 -> TextManager.getText(
                StringKey.WEATHER_HOT_1_HINT
            )
            in 76..79 -> TextManager.getText(
                StringKey.WEATHER_HOT_2_HINT
            )
            in 80..85 -> TextManager.getText(
                StringKey.WEATHER_HOT_3_HINT
            )
            in 86..Int.MAX_VALUE -> TextManager.getText(
                StringKey.WEATHER_HOT_4_HINT
            )
            else -> ""
        }
        // Marquee scrolling needs a single-line, selected view, so these settings are applied
        // together, and only when the hint text actually changes.
        if (tvSsdHint.text != comfortHint) {
            tvSsdHint.text = comfortHint
            tvSsdHint.ellipsize = TextUtils.TruncateAt.MARQUEE
            tvSsdHint.setSingleLine()
            tvSsdHint.isSelected = true
            tvSsdHint.isFocusable = true
            tvSsdHint.isFocusableInTouchMode = true
        }
    }

    /**
     * Each time the fragment comes back to the front, it re-attaches the presenter view and
     * reloads the localized titles. It then re-applies colors and background, which also re-checks
     * that both devices still exist.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        tvPreViewTitle.text = TextManager.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvTDTitle.text = TextManager.getText(StringKey.WEATHER_DEW_POINT)
        tvFeelLikeTitle.text = TextManager.getText(StringKey.WEATHER_APPARENT_TEMPERATURE)
        tvHistory.text= TextManager.getText(StringKey.SENSOR_HISTORY_RECORD)
        applyTextColor()
    }

    /**
     * Runs before the views exist, so it only reads the arguments and the stored style. A missing
     * main or sub device finishes the hosting activity and returns before parsing, leaving the
     * defaults FFFFFF, 100 and an empty path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString(
            "MID",
            ""
        )
        addr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            getHomGarActivity()?.finish()
            return
        }
        subDevice = Business.getSubDevice(
            mid,
            addr
        )
        if (subDevice == null) {
            getHomGarActivity()?.finish()
            return
        }
        // Style format: "<text color hex>,<transparency hex>,<background path>"
        initialStyle = subDevice?.style.orEmpty()
        styleText = initialStyle
        // An empty stored style keeps the default text color, transparency and background path.
        if (initialStyle.length > 0) {
            // The color is only read when the first field is exactly six characters; transparency
            // and path are read either way. Transparency is hex, so "64" gives 100.
            val params = styleText.split(",")
            // parseColor is called only to validate. It throws IllegalArgumentException for text
            // that is not a color, and textColor then keeps its previous value.
            if (params[0].length == 6) {
                try {
                    Color.parseColor("#${params[0]}")
                    textColor = params[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }
            }
            try {
                // A field that is not hex is logged and transparency stays at 100. For example,
                // "FFFFFF,zz" leaves it unchanged, while "FFFFFF,32" gives 50.
                if (params.size > 1) {
                    transparency = params[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            // The format depends on the path containing no comma. Only params[2] is kept, so
            // anything after a further comma is dropped.
            if (params.size > 2) {
                bgPath = params[2]
            }
        }
    }

    /**
     * EventBus handler with no threadMode, so it runs on the poster's thread. That thread must be
     * the main thread, because applyTextColor touches views. A background change needs mode
     * "single" and target TAG, and any other mode carrying UPDATE_HOME_FRAGMENT only refreshes the
     * device references.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.mode == "single") {
            if (msg.target == TAG) {
                if (msg.action == Action.CHANGE_DEVICE_BG) {
                    // The payload is cast without checks: data1 is the id, data2 the address,
                    // data3 the path, data4 the type and data5 the list. A sender using other
                    // types causes ClassCastException.
                    val msgMid = msg.data1 as String
                    val msgAddr = msg.data2 as Int
                    val payload = msg.data3 as String
                    if (msgMid == mid && msgAddr == addr) {
                        val type = msg.data4 as Int
                        bgType = type
                        // Type 1 stores a path in bgPath and type 2 a local file in bgFilePath.
                        // Any other type still replaces bgType, and applyTextColor then loads
                        // bgFilePath for it as it does for 2.
                        if (type == 1) {
                            bgPath = payload
                        } else if (type == 2) {
                            bgFilePath = payload
                        }
                        backgroundList.clear()
                        backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                        // Redraws with the new background, keeping the current text color and
                        // transparency.
                        applyTextColor()
                    }
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            // Only the device references are refreshed here; nothing is redrawn.
            refreshDevices()
        }
    }

    /**
     * Applies textColor to all readings, titles, divider lines and icons, then rebuilds the
     * llContent background from bgType, bgPath, bgFilePath and transparency. refreshDevices runs
     * first, and even if it finishes the activity, this method carries on.
     */
    fun applyTextColor() {
        refreshDevices()
        val textColorInt = Color.parseColor("#$textColor")
        tvBigTemp.setTextColor(textColorInt)
        tvSmallTemp.setTextColor(textColorInt)
        tvTempUnit.setTextColor(textColorInt)
        tvMaxTemp.setTextColor(textColorInt)
        tvMinTemp.setTextColor(textColorInt)
        tvBigRH.setTextColor(textColorInt)
        tvSmallRH.setTextColor(textColorInt)
        tvRHUnit.setTextColor(textColorInt)
        tvMaxHumidity.setTextColor(textColorInt)
        tvMinHumidity.setTextColor(textColorInt)
        tvBigAirPressure.setTextColor(textColorInt)
        tvSmallAirPressure.setTextColor(textColorInt)
        tvMaxAirPressure.setTextColor(textColorInt)
        tvMinAirPressure.setTextColor(textColorInt)
        tvAirPressureUnit.setTextColor(textColorInt)
        tvMinAirPressureUnit1.setTextColor(textColorInt)
        tvMinAirPressureUnit2.setTextColor(textColorInt)
        tvMaxAirPressureUnit1.setTextColor(textColorInt)
        tvMaxAirPressureUnit2.setTextColor(textColorInt)
        tvTDTitle.setTextColor(textColorInt)
        tvTD.setTextColor(textColorInt)
        tvFeelLikeTitle.setTextColor(textColorInt)
        tvFeelLike.setTextColor(textColorInt)
        tvSsdHint.setTextColor(textColorInt)
        viewLine1.setBackgroundColor(textColorInt)
        viewLine2.setBackgroundColor(textColorInt)
        ivTemp.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivTempTrend.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivHumidity.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivHumTrend.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivAirPressure.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivAirPressureTrend.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivStatus1.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivStatus2.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        // mutate() gives this drawable its own state, so the color filter does not spread to other
        // users of the same resource. One instance is scaled to 85% of its minimum size (40x40
        // becomes 34x34) and shared by the three max labels. setCompoundDrawables needs these
        // explicit bounds.
        resources.getDrawable(R.mipmap.img_high_value).mutate().also { drawable ->
            drawable.colorFilter = PorterDuffColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
            val compoundScale = 0.85f
            val targetWidth = (drawable.minimumWidth * compoundScale).toInt()
            val targetHeight = (drawable.minimumHeight * compoundScale).toInt()
            drawable.setBounds(0, 0, targetWidth, targetHeight)
            tvMaxHumidity.setCompoundDrawables(drawable, null, null, null)
            tvMaxTemp.setCompoundDrawables(drawable, null, null, null)
            tvMaxAirPressure.setCompoundDrawables(drawable, null, null, null)
        }
        // Same tint and 85% scaling for the low-value icon, shared by the three min labels.
        resources.getDrawable(R.mipmap.img_low_value).mutate().also { drawable ->
            drawable.colorFilter = PorterDuffColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
            val compoundScale = 0.85f
            drawable.setBounds(0, 0, (drawable.minimumWidth * compoundScale).toInt(), (drawable.minimumHeight * compoundScale).toInt())
            tvMinHumidity.setCompoundDrawables(drawable, null, null, null)
            tvMinTemp.setCompoundDrawables(drawable, null, null, null)
            tvMinAirPressure.setCompoundDrawables(drawable, null, null, null)
        }
        // A bgType of 1 with an empty bgPath uses the built-in image, and a bgType of 1 with a
        // path loads it through checkLoad. Any other type loads the file at bgFilePath. Each route
        // fades the image by transparency and overlays the mask.
        if (bgType == 1) {
            if (bgPath.isEmpty()) {
                val bgBitmap = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_hcs999frf)
                val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                // Only overlayResult stays in use as the background, so it must be a bitmap
                // distinct from the three that are recycled below.
                val alphaBitmap = BitmapUtils.setBitmapAlpha(bgBitmap, transparency)
                val overlayResult = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                val drawable = BitmapDrawable(resources, overlayResult)
                llContent.background = drawable
                bgBitmap.recycle()
                maskBitmap.recycle()
                alphaBitmap.recycle()
            } else {
                // Glide.with(this) ties the load to the fragment's lifecycle, as does the file load
                // below.
                Glide.with(this)
                    .asBitmap()
                    .checkLoad(bgPath)
                    .into(object : BitmapTarget<Bitmap>() {
                        // The bitmap Glide delivers is not recycled here, because Glide manages
                        // it. Only maskBitmap and alphaBitmap are recycled.
                        override fun onResourceReady(resource: Bitmap) {
                            val bgBitmap = resource
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val alphaBitmap = BitmapUtils.setBitmapAlpha(bgBitmap, transparency)
                            val processedBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                            val drawable = BitmapDrawable(resources, processedBitmap)
                            llContent.background = drawable
                            maskBitmap.recycle()
                            alphaBitmap.recycle()
                        }

                        // Left empty, so the background set in onResourceReady stays in place when
                        // the load is cleared.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        } else {
            // Same fade-and-mask steps as above, applied to the local file at bgFilePath.
            Glide.with(this)
                .asBitmap()
                .load(File(bgFilePath))
                .into(object : BitmapTarget<Bitmap>() {


                    override fun onResourceReady(resource: Bitmap) {
                        val bgBitmap = resource
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val alphaBitmap = BitmapUtils.setBitmapAlpha(bgBitmap, transparency)
                        val processedBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                        val drawable = BitmapDrawable(resources, processedBitmap)
                        llContent.background = drawable
                        maskBitmap.recycle()
                        alphaBitmap.recycle()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Re-reads both device objects from Business by mid and addr, and finishes the hosting
     * activity if either is gone. It returns nothing, so callers are not told.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(
            mid
        )
        if (mainDevice == null) {
            getHomGarActivity()?.finish()
        } else {
            subDevice = Business.getSubDevice(
                mid,
                addr
            )
            // The Elvis form finishes only when subDevice is null.
            subDevice ?: getHomGarActivity()?.finish()
        }
    }

    /**
     * Stores filePath as bgPath, rebuilds the style string as saveStyle does, and sends it with
     * createPendingTransaction on the UI thread. When bgType is 2 the path also goes in the last
     * argument, which is empty otherwise. Nothing is sent when subDevice or the activity is null.
     */
    override fun showError(filePath: String) {
        bgPath = filePath
        val builder = StringBuilder()
        builder.append(textColor)
            .append(',')
            .append(transparency.toString(16))
            .append(',')
        styleText = builder.append(bgPath).toString()
        val newBgPath = if (bgType == 2) bgPath else ""
        subDevice?.also { subDevice ->
            getHomGarActivity()?.runOnUiThread {
                // Business.mHome!! and mainDevice!! throw inside the UI-thread block if either is
                // null.
                presenter.createPendingTransaction(
                    Business.mHome!!.hid,
                    mainDevice!!.iotId,
                    styleText,
                    subDevice,
                    newBgPath
                )
            }
        }
    }

    /**
     * Leaves the screen without sending anything further.
     */
    override fun onRetry() {
        popBackStack()
    }

    /**
     * Re-parses initialStyle on each call with the same defaults as the fields and compares the
     * result with the current values. A bgType of 2 always counts as a change, because bgFilePath
     * is not part of the stored style. Example: stored "FFFFFF,64," with transparency now 80 gives
     * true, because hex 64 is 100.
     */
    fun hasStyleChanged() : Boolean {
        var initTextColor: String = "FFFFFF"
        var initTransparency: Int = 100
        var initBgPath: String = ""
        if (initialStyle.length > 0) {
            val params = initialStyle.split(",")
            try {
                // Unlike onCreate, this accepts any first field that parseColor accepts, not only
                // six-character ones.
                Color.parseColor("#" + params[0])
                initTextColor = params[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (params.size > 1) {
                    initTransparency = params[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (params.size > 2) {
                initBgPath = params[2]
            }
        }
        return initTextColor != textColor || initBgPath != bgPath || initTransparency != transparency || bgType == 2
    }

}
