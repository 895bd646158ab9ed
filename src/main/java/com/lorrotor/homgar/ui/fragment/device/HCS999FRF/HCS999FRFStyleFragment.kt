/*
 * Lets the user restyle one sub-device's climate card, meaning its text color, background
 * transparency and background picture, on a preview filled with fixed sample readings, and then
 * save the result as a comma-separated style string. onCreate finds the device from the MID and
 * addr arguments and parses its stored style into textColor, transparency and backgroundPath.
 * initData binds the views and writes the sample values. onResume and every later edit call
 * updateColors to repaint the preview. Edits come from the color and transparency dialogs and,
 * through dealMsg, from BackgroundSelectFragment. saveStyle uses isChanged against the stored
 * style, then either passes an album file to the presenter's upload or sends the style string.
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
import ext.singleClick
import app.device.mvp.MessageView
import org.greenrobot.eventbus.Subscribe
import app.activity.ReactViewUtils
import app.device.SubDeviceStylePresenter
import span.PercentSpan
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.ClimateCalc
import app.text.Logger
import text.StringKey
import app.text.StringResources
import java.io.File
import java.math.BigDecimal

class HCS999FRFStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {

    private lateinit var topBar: RelativeLayout
    private lateinit var llContent: LinearLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var tvPreViewTitle: TextView
    private lateinit var btnPreViewSave: ImageButton

    private lateinit var ivTemp: ImageView
    private lateinit var ivHumidity: ImageView
    private lateinit var tvBigTemp: TextView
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
    private lateinit var tvTDTitle: TextView
    private lateinit var tvTD: TextView

    private lateinit var ivStatus2: ImageView
    private lateinit var tvFeelLikeTitle: TextView
    private lateinit var tvFeelLike: TextView

    private lateinit var comfortIndexView: ComfortIndexView
    private lateinit var tvSsdHint: TextView
    private lateinit var tvHistory: TextView

    private lateinit var viewLine1: View
    private lateinit var viewLine2: View

    private lateinit var btnTextColor: ImageButton
    private lateinit var btnBackground: ImageButton
    private lateinit var btnTransparent: ImageButton

    /**
     * mid and addr identify the sub-device; both come from the fragment arguments in onCreate and
     * are matched against background-change events in dealMsg.
     */
    private var mid: String = ""
    private var addr: Int = 0
    @JvmField var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * The style as stored on the sub-device when the fragment was created; isChanged re-parses it
     * to decide whether anything needs saving.
     */
    private var originalStyle: String = ""
    /**
     * Style string sent to the presenter: textColor, transparency in hex and background path
     * joined by commas, so white at 100 with path p gives "FFFFFF,64,p".
     */
    @JvmField var combinedStyle: String = ""
    /**
     * Hex color digits without the leading '#'; updateColors prepends '#' before Color.parseColor,
     * so a value that cannot be parsed makes that call throw.
     */
    @JvmField var textColor: String = "FFFFFF"
    private var backgroundPath: String = ""
    /**
     * Integer the style stores in hex and updateColors hands to BitmapUtils.setBitmapAlpha; stays
     * 100 when the stored style gives no valid value.
     */
    @JvmField var transparency: Int = 100
    /**
     * Local file path of a picture chosen from the album, used when backgroundType is 2; choosing
     * one leaves backgroundPath as it was.
     */
    private var albumPath: String = ""
    /**
     * 1 selects backgroundPath, or the bundled picture when that is empty; updateColors treats
     * every other value as an album file in albumPath.
     */
    private var backgroundType: Int = 1
    private val backgroundList: ArrayList<BackgroundBean> = ArrayList()

    /**
     * Fixed sample readings for the preview, not device data; the Fahrenheit figures match the
     * Celsius ones, e.g. 23.5 °C × 9/5 + 32 = 74.3 °F, 15.0 °C gives 59.0 °F, and baseTemp 65.3 °F
     * is the 18.5 °C shown in the Celsius branch.
     */
    private val maxTempC = 23.5f
    private val minTempC = 15.0f
    private val baseTemp = 65.3f
    private val maxTempF = 74.3f
    private val minTempF = 59.0f
    /**
     * Sample humidity percentages; baseHumidity is the current value and also feeds the
     * ClimateCalc calls in initData.
     */
    private val baseHumidity = 65
    private val maxHumidity = 68
    private val minHumidity = 55

    companion object {
        const val DEFAULT_INDEX = 0

        @JvmStatic
        fun saveStyle(fragment: HCS999FRFStyleFragment) {
            if (fragment.isChanged()) {
                // An album picture (type 2) is passed to presenter.uploadFile, and no style string
                // is sent from this branch.
                if (fragment.backgroundType == 2) {
                    fragment.presenter.uploadFile(fragment.albumPath)
                } else {
                    fragment.combinedStyle = "${fragment.textColor},${fragment.transparency.toString(16)},${fragment.backgroundPath}"
                    // Here backgroundType is never 2, so the empty string is passed as
                    // originalPath.
                    val originalPath = if (fragment.backgroundType == 2) fragment.backgroundPath else ""
                    // The !! on Business.mHome, mainDevice and subDevice throw if any is null at
                    // save time; onCreate finishes the activity when the device lookups fail.
                    fragment.presenter.createPendingTransaction(
                        Business.mHome!!.hid.toString(),
                        fragment.mainDevice!!.iotId,
                        fragment.combinedStyle,
                        fragment.subDevice!!,
                        originalPath
                    )
                }
            } else {
                fragment.exitFragment()
            }
        }
    }

    /**
     * Returns true for the back key so the fragment handles leaving itself: it closes at once when
     * isChanged is false, otherwise asks whether to discard or save; other keys return false and
     * are left to the caller.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isChanged()) {
                exitFragment()
            } else {
                val builder = HintDialog.DialogBuilder(appContext)
                builder.setContent(StringResources.lookup.getText(StringKey.SAVE_HINT))
                builder.setNegativeButton(StringResources.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    exitFragment()
                }
                builder.setPositiveButton(StringResources.lookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveStyle(this)
                }
                builder.create(false).show()
            }
            return true
        }
        return false
    }

    /**
     * Wires the toolbar and the three style buttons; the back button repeats the onKeyDown prompt,
     * and every handler is registered through singleClick.
     */
    override fun initListener() {
        btnPreViewBack.singleClick {
            if (!isChanged()) {
                exitFragment()
            } else {
                val builder = HintDialog.DialogBuilder(appContext)
                builder.setContent(StringResources.lookup.getText(StringKey.SAVE_HINT))
                builder.setNegativeButton(StringResources.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    exitFragment()
                }
                builder.setPositiveButton(StringResources.lookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveStyle(this)
                }
                builder.create(false).show()
            }
        }

        btnPreViewSave.singleClick { saveStyle(this) }

        btnTextColor.singleClick {
            ColorDiyDialog.DialogBuilder(appContext).apply {
                setColorText(this@HCS999FRFStyleFragment.textColor)
                // The picked color is written straight into textColor and repainted, so the
                // preview changes live and isChanged sees it; it must be hex without '#', as
                // updateColors prepends one.
                setColorChangeListener { color ->
                    this@HCS999FRFStyleFragment.textColor = color
                    updateColors()
                }
            }.dialog.show()
        }

        btnTransparent.singleClick {
            TransparentSetDialog.DialogBuilder(appContext).apply {
                setProgress(this@HCS999FRFStyleFragment.transparency)
                // Each progress change updates transparency and repaints the background
                // immediately.
                setOnProgressListener { progress ->
                    this@HCS999FRFStyleFragment.transparency = progress
                    updateColors()
                }
            }.dialog.show()
        }

        btnBackground.singleClick {
            // The request carries MID, addr and this fragment's TAG; dealMsg applies a background
            // change only when its target equals TAG and its data1 and data2 match mid and addr.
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
     * Creates the presenter, binds every view and fills the preview with sample readings in the
     * home's temperature unit; textColor and the background are applied later by updateColors, not
     * here.
     */
    override fun initData() {
        presenter = SubDeviceStylePresenter()
        presenter.view = this
        topBar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
        ivTemp = requireView().findViewById(R.id.ivTemp)
        ivHumidity = requireView().findViewById(R.id.ivHumidity)
        tvBigTemp = requireView().findViewById(R.id.tvBigTemp)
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
        tvTDTitle = requireView().findViewById(R.id.tvTDTitle)
        tvTD = requireView().findViewById(R.id.tvTD)
        ivStatus2 = requireView().findViewById(R.id.ivStatus2)
        tvFeelLikeTitle = requireView().findViewById(R.id.tvFeelLikeTitle)
        tvFeelLike = requireView().findViewById(R.id.tvFeelLike)
        tvSsdHint = requireView().findViewById(R.id.tvSsdHint)
        comfortIndexView = requireView().findViewById(R.id.comfortIndexView)
        tvHistory = requireView().findViewById(R.id.tvHistory)
        viewLine1 = requireView().findViewById(R.id.viewLine1)
        viewLine2 = requireView().findViewById(R.id.viewLine2)
        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)

        // 4 is View.INVISIBLE: the top bar is hidden but still takes its layout space.
        topBar.setVisibility(4)
        // temperatureUnit 1 selects the Fahrenheit label and sample values; any other value falls
        // through to Celsius.
        val unitStr = if (Business.mHome!!.temperatureUnit == 1) {
            StringResources.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            StringResources.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }
        if (Business.mHome!!.temperatureUnit == 1) {
            tvTempUnit.text = unitStr
            // The big and small texts split the current reading at the decimal point: 65.3 becomes
            // "65" and ".3".
            tvBigTemp.text = "65"
            tvSmallTemp.text = ".3"
            // PercentSpan covers only the final character, which is the last character of the unit
            // label on temperature lines and "%" on humidity lines.
            tvMaxTemp.text = SpannableString("$maxTempF$unitStr").apply {
                setSpan(
                    PercentSpan(0.2f, 2),
                    length - 1,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            tvMinTemp.text = SpannableString("$minTempF$unitStr").apply {
                setSpan(
                    PercentSpan(0.2f, 2),
                    length - 1,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            // The third ClimateCalc argument follows the unit branch, 1 here and 0 in the Celsius
            // branch, while baseTemp is passed as 65.3 in both.
            tvTD.text = SpannableString(
                "${ClimateCalc.lookupLevel(baseHumidity, baseTemp, 1)}$unitStr"
            ).apply {
                setSpan(
                    PercentSpan(0.2f, 2),
                    length - 1,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            // Rounded to one decimal half-up before the unit is appended, so a result of 66.25
            // shows as 66.3.
            tvFeelLike.text = SpannableString(
                "${
                    BigDecimal(ClimateCalc.apparentTemperature(baseTemp, baseHumidity, 1))
                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                }$unitStr"
            ).apply {
                setSpan(
                    PercentSpan(0.2f, 2),
                    length - 1,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        } else {
            tvTempUnit.text = unitStr
            // 18.5 is the Celsius equivalent of baseTemp.
            tvBigTemp.text = "18"
            tvSmallTemp.text = ".5"
            tvMaxTemp.text = SpannableString("$maxTempC$unitStr").apply {
                setSpan(
                    PercentSpan(0.2f, 2),
                    length - 1,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            tvMinTemp.text = SpannableString("$minTempC$unitStr").apply {
                setSpan(
                    PercentSpan(0.2f, 2),
                    length - 1,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            // Unlike the Fahrenheit branch, this value goes through its string form into
            // BigDecimal and is rounded to one decimal half-up, so a whole value such as 12 shows
            // as 12.0.
            tvTD.text = SpannableString(
                "${
                    BigDecimal(ClimateCalc.lookupLevel(baseHumidity, baseTemp, 0).toString())
                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                }$unitStr"
            ).apply {
                setSpan(
                    PercentSpan(0.2f, 2),
                    length - 1,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            tvFeelLike.text = SpannableString(
                "${
                    BigDecimal(ClimateCalc.apparentTemperature(baseTemp, baseHumidity, 0))
                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                }$unitStr"
            ).apply {
                setSpan(
                    PercentSpan(0.2f, 2),
                    length - 1,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        tvBigRH.text = baseHumidity.toString()
        tvMaxHumidity.text = SpannableString("$maxHumidity%").apply {
            setSpan(PercentSpan(0.2f, 2), length - 1, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        tvMinHumidity.text = SpannableString("$minHumidity%").apply {
            setSpan(PercentSpan(0.2f, 2), length - 1, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // The trend arrows are fixed for the preview: temperature up, humidity down.
        ivTempTrend.setImageResource(R.mipmap.img_trend_up)
        ivHumTrend.setImageResource(R.mipmap.img_trend_down)
        // ssd feeds two places with different rounding: the gauge gets ssd.toInt(), which
        // truncates, while the hint uses half-up rounding, so 70.6 puts the gauge at 70 but picks
        // the 71..75 HOT_1 hint.
        val ssd = ClimateCalc.adjustForHumidity(baseTemp, baseHumidity)
        val comPareSsd = BigDecimal(ssd).setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
        comfortIndexView.setComfortIndex(ssd.toInt())
        // The ranges run contiguously from 25 and below up to 86 and above; a rounded index of 65
        // falls in 59..70 and shows the WEATHER_NICE_HINT text.
        val hintText: String = when {
            comPareSsd <= 25 -> StringResources.lookup.getText(StringKey.WEATHER_COLD_4_HINT)
            comPareSsd in 26..38 -> StringResources.lookup.getText(StringKey.WEATHER_COLD_3_HINT)
            comPareSsd in 39..50 -> StringResources.lookup.getText(StringKey.WEATHER_COLD_2_HINT)
            comPareSsd in 51..58 -> StringResources.lookup.getText(StringKey.WEATHER_COLD_1_HINT)
            comPareSsd in 59..70 -> StringResources.lookup.getText(StringKey.WEATHER_NICE_HINT)
            comPareSsd in 71..75 -> StringResources.lookup.getText(StringKey.WEATHER_HOT_1_HINT)
            comPareSsd in 76..79 -> StringResources.lookup.getText(StringKey.WEATHER_HOT_2_HINT)
            comPareSsd in 80..85 -> StringResources.lookup.getText(StringKey.WEATHER_HOT_3_HINT)
            comPareSsd >= 86 -> StringResources.lookup.getText(StringKey.WEATHER_HOT_4_HINT)
            else -> ""
        }
        // The marquee is set up only when the text changes; a MARQUEE ellipsize scrolls only on a
        // single-line TextView that is selected.
        if (tvSsdHint.text != hintText) {
            tvSsdHint.text = hintText
            tvSsdHint.ellipsize = TextUtils.TruncateAt.MARQUEE
            tvSsdHint.setSingleLine()
            tvSsdHint.isSelected = true
            tvSsdHint.isFocusable = true
            tvSsdHint.isFocusableInTouchMode = true
        }
    }

    /**
     * Receives EventBus messages. A single-mode CHANGE_DEVICE_BG event addressed to TAG carries
     * mid in data1, addr in data2, the picked path in data3, the background type in data4 and a
     * BackgroundBean list in data5.
     */
    @Subscribe
    fun dealMsg(event: EventMsg) {
        if (event.mode == "single") {
            if (event.target == TAG && event.action == Action.CHANGE_DEVICE_BG) {
                // These unchecked casts run before the mid and addr comparison, so every event
                // with this target and action must carry a String, an Int and a String in data1 to
                // data3.
                val targetMid = event.data1 as String
                val targetAddr = event.data2 as Int
                val path = event.data3 as String

                if (targetMid == mid && targetAddr == addr) {
                    this.backgroundType = event.data4 as Int
                    // Type 1 stores the path in backgroundPath and type 2 in albumPath, leaving
                    // the other path unchanged; any other type updates neither path but is still
                    // kept in backgroundType.
                    if (this.backgroundType == 1) {
                        backgroundPath = path
                    } else if (this.backgroundType == 2) {
                        albumPath = path
                    }
                    this.backgroundList.clear()
                    this.backgroundList.addAll(event.data5 as ArrayList<BackgroundBean>)
                    updateColors()
                }
            }
        } else if (event.action == Action.UPDATE_HOME_FRAGMENT) {
            // Reached only for events whose mode is not "single"; it just re-resolves the devices.
            refreshDevices()
        }
    }

    /**
     * Takes filePath as the new backgroundPath, rebuilds combinedStyle and sends it through
     * presenter.createPendingTransaction on the UI thread.
     */
    override fun showError(filePath: String) {
        backgroundPath = filePath
        combinedStyle = "${textColor},${transparency.toString(16)},${backgroundPath}"
        // With an album picture (type 2) the received path is also passed as originalPath;
        // otherwise originalPath is empty.
        val originalPath = if (backgroundType == 2) backgroundPath else ""
        // Nothing is sent when subDevice is null or when getHomGarActivity returns null.
        subDevice?.let {
            ReactViewUtils.getHomGarActivity(this@HCS999FRFStyleFragment)?.runOnUiThread {
                presenter.createPendingTransaction(
                    Business.mHome!!.hid.toString(),
                    mainDevice!!.iotId,
                    combinedStyle,
                    it,
                    originalPath
                )
            }
        }
    }

    /**
     * Re-reads both devices from Business by mid and addr and finishes the hosting activity if
     * either is gone; finish() does not stop the caller, so updateColors keeps repainting after
     * it.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        }
    }

    /**
     * Parses originalStyle with fallbacks of white, 100 and an empty path, and reports a change
     * when any field differs from the current value; an album background (type 2) always counts as
     * a change. For "FFFFFF,64,x" with untouched fields it returns false, and switching textColor
     * to "000000" makes it true.
     */
    fun isChanged(): Boolean {
        var parsedTextColor = "FFFFFF"
        var parsedTransparency = 100
        var parsedBackgroundPath = ""
        if (originalStyle.isNotEmpty()) {
            val styleParts = originalStyle.split(",")
            // Unlike onCreate, no length check applies here: any color string that
            // Color.parseColor accepts is taken.
            styleParts[0].apply {
                try {
                    Color.parseColor("#$this")
                    parsedTextColor = styleParts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                if (styleParts.size > 1) {
                    // Radix 16: "64" parses to 100 and "ff" to 255; a bad value leaves 100.
                    parsedTransparency = Integer.parseInt(styleParts[1], 16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styleParts.size > 2) {
                parsedBackgroundPath = styleParts[2]
            }
        }
        return parsedTextColor != textColor || parsedBackgroundPath != backgroundPath || parsedTransparency != transparency || backgroundType == 2
    }

    /**
     * Repaints the preview from textColor, transparency and the background fields: it re-checks
     * the devices, tints every text, divider and icon with one color, then rebuilds the background
     * bitmap, through Glide when a path has to be loaded.
     */
    fun updateColors() {
        refreshDevices()
        // Color.parseColor throws IllegalArgumentException on a malformed textColor; onCreate only
        // assigns values it managed to parse.
        val colorInt = Color.parseColor("#$textColor")
        tvBigTemp.setTextColor(colorInt)
        tvSmallTemp.setTextColor(colorInt)
        tvTempUnit.setTextColor(colorInt)
        tvMaxTemp.setTextColor(colorInt)
        tvMinTemp.setTextColor(colorInt)
        tvBigRH.setTextColor(colorInt)
        tvSmallRH.setTextColor(colorInt)
        tvRHUnit.setTextColor(colorInt)
        tvMaxHumidity.setTextColor(colorInt)
        tvMinHumidity.setTextColor(colorInt)
        tvTDTitle.setTextColor(colorInt)
        tvTD.setTextColor(colorInt)
        tvFeelLikeTitle.setTextColor(colorInt)
        tvFeelLike.setTextColor(colorInt)
        tvSsdHint.setTextColor(colorInt)
        viewLine1.setBackgroundColor(colorInt)
        viewLine2.setBackgroundColor(colorInt)
        // SRC_IN keeps each icon's shape and fills its pixels with the text color.
        ivTemp.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        ivTempTrend.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        ivHumidity.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        ivHumTrend.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        ivStatus1.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        ivStatus2.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)

        // mutate() gives this drawable its own state so the color filter is not shared with other
        // drawables from the same resource; setCompoundDrawables draws nothing without bounds,
        // hence setBounds. One instance serves both max-value lines.
        val maxIcon = resources.getDrawable(R.mipmap.img_high_value).mutate()
        maxIcon.colorFilter = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        val maxIconWidth = maxIcon.minimumWidth
        val maxIconHeight = maxIcon.minimumHeight
        maxIcon.setBounds(0, 0, maxIconWidth, maxIconHeight)
        tvMaxHumidity.setCompoundDrawables(maxIcon, null, null, null)
        tvMaxTemp.setCompoundDrawables(maxIcon, null, null, null)

        val minIcon = resources.getDrawable(R.mipmap.img_low_value).mutate()
        minIcon.colorFilter = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        minIcon.setBounds(0, 0, minIcon.minimumWidth, minIcon.minimumHeight)
        tvMinHumidity.setCompoundDrawables(minIcon, null, null, null)
        tvMinTemp.setCompoundDrawables(minIcon, null, null, null)

        if (backgroundType == 1) {
            // Type 1 with no path uses the bundled shape_bg_hcs999frf picture synchronously; the
            // intermediate bitmaps are recycled, while combinedBitmap is kept because llContent
            // now draws it.
            if (backgroundPath.isEmpty()) {
                val baseBitmap = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_hcs999frf)
                val scaledBitmap = BitmapUtils.setBitmapAlpha(baseBitmap, transparency)
                val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                val combinedBitmap = BitmapUtils.overlayBitmap(scaledBitmap, maskBitmap)
                llContent.setBackground(BitmapDrawable(resources, combinedBitmap))
                baseBitmap.recycle()
                maskBitmap.recycle()
                scaledBitmap.recycle()
            } else {
                // A non-empty path loads through the checkLoad extension; the result arrives later
                // in onResourceReady, so transparency is read when the load finishes, and
                // baseBitmap is not recycled here.
                Glide.with(this).asBitmap().checkLoad(backgroundPath).into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(baseBitmap: Bitmap) {
                        val scaledBitmap = BitmapUtils.setBitmapAlpha(baseBitmap, transparency)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val combinedBitmap = BitmapUtils.overlayBitmap(scaledBitmap, maskBitmap)
                        llContent.setBackground(BitmapDrawable(resources, combinedBitmap))
                        maskBitmap.recycle()
                        scaledBitmap.recycle()
                    }

                    // Clearing the load does nothing, so the background already set on llContent
                    // stays.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            }
        } else {
            // Album pictures are local files. This load is tied to this fragment's lifecycle too.
            Glide.with(this).asBitmap().load(File(albumPath))
                .into(object : BitmapTarget<Bitmap>() {
                    // Same alpha-and-mask steps as the type 1 path load, applied to the album
                    // file.
                    override fun onResourceReady(baseBitmap: Bitmap) {
                        val scaledBitmap = BitmapUtils.setBitmapAlpha(baseBitmap, transparency)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val combinedBitmap = BitmapUtils.overlayBitmap(scaledBitmap, maskBitmap)
                        llContent.setBackground(
                            BitmapDrawable(
                                resources,
                                combinedBitmap
                            )
                        )
                        maskBitmap.recycle()
                        scaledBitmap.recycle()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Reads MID and addr from the arguments (requireArguments throws when none were set), resolves
     * both devices and finishes the activity if either is missing; otherwise it keeps the stored
     * style and parses it into the editable fields, which else keep white, 100 and an empty path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            } else {
                // A null style becomes the empty string, which isChanged treats the same as having
                // no stored style.
                originalStyle = subDevice!!.style.orEmpty()
                combinedStyle = originalStyle
                // Style format: "<text color hex>,<transparency hex>,<background path>"
                if (originalStyle.isNotEmpty()) {
                    val styleParts = combinedStyle.split(",")
                    // The stored color is used only when it has six characters; transparency and
                    // path are read either way. "FFFFFF,64,x" gives white, 100 and "x".
                    if (styleParts[0].length == 6) {
                        styleParts[0].apply {
                            try {
                                Color.parseColor("#${styleParts[0]}")
                                textColor = styleParts[0]
                            } catch (e: IllegalArgumentException) {
                                Logger.logError(TAG, "字体颜色值错误")
                            }
                        }
                    }
                    try {
                        if (styleParts.size > 1) {
                            // Transparency is stored in hex, so "64" gives 100; a value that fails
                            // to parse keeps the default and is only logged.
                            transparency = Integer.parseInt(styleParts[1], 16)
                        }
                    } catch (e: NumberFormatException) {
                        Logger.logError(TAG, "透明度值错误")
                    }
                    if (styleParts.size > 2) {
                        backgroundPath = styleParts[2]
                    }
                }
            }
        }
    }

    /**
     * Reattaches this fragment as the presenter's view, sets the localized titles and repaints;
     * updateColors reads the lateinit views, so initData must have bound them before this runs.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        tvPreViewTitle.text = StringResources.lookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvTDTitle.text = StringResources.lookup.getText(StringKey.WEATHER_DEW_POINT)
        tvFeelLikeTitle.text = StringResources.lookup.getText(StringKey.WEATHER_APPARENT_TEMPERATURE)
        tvHistory.text = StringResources.lookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        updateColors()
    }

    override fun getLayoutId2(): Int = R.layout.fragment_hcs999frf_style

    override fun onRetry() {
        exitFragment()
    }
}
