/*
 * Shows one sub-device's rainfall figures (last hour, 24 hours, 7 days, total) with a unit,
 * colours and a background. These come from the sub-device's style string and from whether its
 * panels are on. onCreate reads the address and sub-device number from the arguments and finishes
 * the host activity if either device cannot be found. findViews binds the views and creates the
 * presenter, and every onResume calls loadDevices, which reads the devices from Business again and
 * repaints. Values pass through buildSpannable so that their non-numeric parts are enlarged.
 * Clicks open a settings fragment or a chart activity with the same MID/addr pair, and matching
 * EventBus messages post work on the main thread.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.bumptech.glide.Glide
import app.text.Logger
import text.StringKey
import app.text.TextManager
import contract.SecondSensorView
import helper.FragmentHelper
import events.ImageLoader
import presenter.SecondSensorPresenter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import product.ProductCodes
import span.ScaleSpan
import target.BackgroundTarget
import app.dispatch2.DispatchRunnable
import helper.BundleUtils
import app.helpers.AppUtils
import app.util.ViewUtils

/**
 * The device state lives in mutable fields that loadDevices refreshes. The lateinit view fields
 * can only be used after findViews has run.
 */
class HCS012ARFFragment : BaseMvpFragment<SecondSensorPresenter>(), SecondSensorView {

    companion object {
        const val ZERO = 0
    }

    /**
     * Filled from the "id" argument; they stay "" and 1 when that argument is null or empty.
     */
    var deviceAddr = ""
    var subDevice = 1
    var mainDevice: MainDevice? = null
    var subDeviceInfo: SubDevice? = null
    var subPanel: DevicePanel? = null
    var mainPanel: DevicePanel? = null
    /**
     * Together with deviceId, decides in findViews whether presenter.loadData is called.
     */
    var newDevice = false
    var deviceId = 0

    lateinit var contentLayout: LinearLayout
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var settingsButton: ImageButton
    lateinit var bgRing: ImageView
    lateinit var nearHourTitle: TextView
    lateinit var value1hour: TextView
    lateinit var unit1hour: TextView
    lateinit var title24Hour: TextView
    lateinit var value24Hour: TextView
    lateinit var title7Day: TextView
    lateinit var value7Day: TextView
    lateinit var titleTotal: TextView
    lateinit var valueTotal: TextView
    lateinit var historyLayout: LinearLayout
    lateinit var historyText: TextView

    /**
     * Emptied through clearCache when the view is destroyed.
     */
    val cache = LinkedHashMap<Any, Any?>()

    /**
     * Hex RGB strings without '#'. textColor keeps this default until a valid style string
     * replaces it.
     */
    var textColor: String = "FFFFFF"
    var tempTrendIcon: String = ""
    var transparency: Int = 100
    var fallbackColor: String = "CCCCCC"
    /**
     * The colour last applied to the texts and the ring. loadDevices repaints only when the new
     * colour differs from it.
     */
    var lastColor: Int = -1

    override fun getLayoutId(): Int = R.layout.fragment_hcs012arf

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Expects "address_number": for example, "A1B2_3" gives deviceAddr "A1B2" and subDevice 3.
        // A value with no '_' or a non-numeric second part throws here.
        val idStr = requireArguments().getString("id")
        if (!idStr.isNullOrEmpty()) {
            val parts = idStr.split("_")
            deviceAddr = parts[0]
            subDevice = parts[1].toInt()
        }
        newDevice = requireArguments().getBoolean("new_device")
        deviceId = requireArguments().getInt("pCode")
        mainDevice = Business.getMainDevice(deviceAddr)
        if (mainDevice == null) {
            // Returning after finish skips the panel lookups, so both panels stay null.
            FragmentHelper.hostActivity(this)?.finish()
            return
        }
        subDeviceInfo = Business.getSubDevice(deviceAddr, subDevice)
        if (subDeviceInfo == null) {
            FragmentHelper.hostActivity(this)?.finish()
            return
        }
        subPanel = Business.getSubDevicePanel(Business.getDeviceList(), deviceAddr, subDevice, 1, 0)
        mainPanel = Business.getMainDevicePanel(Business.getDeviceList(), deviceAddr)
    }

    override fun onResume() {
        super.onResume()
        // Sets the view again and reloads on every resume, so the screen shows current Business
        // data each time it comes back into view. This relies on findViews having already created
        // the presenter.
        presenter.view = this
        loadDevices()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun clearCache() { cache.clear() }

    override fun findViews() {
        presenter = SecondSensorPresenter()
        presenter.view = this
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        settingsButton = requireView().findViewById(R.id.btnSettings)
        bgRing = requireView().findViewById(R.id.bgRing)
        nearHourTitle = requireView().findViewById(R.id.tvNear1HourTitle)
        value1hour = requireView().findViewById(R.id.tvValue1hour)
        unit1hour = requireView().findViewById(R.id.tvUnit1hour)
        title24Hour = requireView().findViewById(R.id.tvTitle24Hour)
        value24Hour = requireView().findViewById(R.id.tvValue24Hour)
        title7Day = requireView().findViewById(R.id.tvTitle7Day)
        value7Day = requireView().findViewById(R.id.tvValue7Day)
        titleTotal = requireView().findViewById(R.id.tvTitleTotal)
        valueTotal = requireView().findViewById(R.id.tvValueTotal)
        historyLayout = requireView().findViewById(R.id.llHistory)
        historyText = requireView().findViewById(R.id.tvHistory)

        ViewUtils.bindString(TextManager.TextLookup, StringKey.DEVICE_1_HOUR_ACCUMULATED, nearHourTitle)
        title24Hour.text = TextManager.TextLookup.getText(StringKey.DEVICE_24_HOUR_ACCUMULATED)
        title7Day.text = TextManager.TextLookup.getText(StringKey.DEVICE_7_DAY_ACCUMULATED)
        titleTotal.text = TextManager.TextLookup.getText(StringKey.DEVICE_TOTAL_CUMULATIVE)
        historyText.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)

        val sub1 = Business.getSubDevice(deviceAddr, 1)
        // Loads data only for an HCS012ARF product code on a newly added device whose sub-device 1
        // exists and carries the paired-sensor code. Every other case shows only what Business
        // already holds.
        if (deviceId == ProductCodes.HCS012ARF.code && mainDevice != null && (sub1 != null && sub1.pCode == ProductCodes.PAIRED_SENSOR.code) && newDevice) {
            presenter.loadData(subDevice, deviceAddr)
        }
    }

    // Spans every run of characters that are not digits, '.' or '-'
    fun buildSpannable(s: String): SpannableStringBuilder {
        val spannable = SpannableStringBuilder()
        var tempStr = s
        val keys = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        spannable.append(tempStr)
        // Each key and its replacement are one character long, so tempStr keeps the indices of the
        // original text. Spans found in tempStr therefore land on the same characters in
        // spannable.
        keys.forEach { key ->
            val replacement = "@".repeat(key.length)
            tempStr = tempStr.replace(key, replacement)
        }
        // For "12.5mm", tempStr becomes "@@@@mm": indices 0 to 3 are skipped and one
        // ScaleSpan(2.0f) covers 4 to 6. An '@' already present in the input is skipped as if it
        // were a digit.
        var startIndex = 0
        while (true) {
            if (startIndex >= tempStr.length) break
            if (tempStr[startIndex] == '@') {
                startIndex++
                continue
            }
            // With no later '@', the run extends to the end of the text.
            val endIndex = tempStr.indexOf("@", startIndex).let { if (it < 0) tempStr.length else it }
            spannable.setSpan(
                ScaleSpan(2.0f),
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            startIndex = endIndex
        }
        return spannable
    }

    fun loadDevices() {
        // Looked up again on each call instead of reusing onCreate's values. A missing device
        // finishes the host activity, but the method carries on with the fields it already holds.
        mainDevice = Business.getMainDevice(deviceAddr)
        if (mainDevice == null) {
            FragmentHelper.hostActivity(this)?.finish()
        } else {
            subDeviceInfo = Business.getSubDevice(deviceAddr, subDevice)
            if (subDeviceInfo == null) {
                FragmentHelper.hostActivity(this)?.finish()
            } else {
                subPanel = Business.getSubDevicePanel(Business.getDeviceList(), deviceAddr, subDevice, 1, 0)
                mainPanel = Business.getMainDevicePanel(Business.getDeviceList(), deviceAddr)
            }
        }

        // Style: text color, hex transparency, background image
        subDeviceInfo?.style?.let { styleInfo ->
            if (styleInfo.isNotEmpty()) {
                // The style string is comma-separated as colour, transparency, icon. For
                // "FF8800,80,bg.png", textColor becomes "FF8800", transparency 128 and
                // tempTrendIcon "bg.png". A first part that is not six characters long, or that
                // Color.parseColor rejects, leaves textColor unchanged.
                val parts = styleInfo.split(",")
                if (parts[0].length == 6) {
                    try {
                        val colorStr = "#${parts[0]}"
                        Color.parseColor(colorStr)
                        textColor = parts[0]
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(logTag, "字体颜色错误")
                    }
                }
                try {
                    if (parts.size > 1) {
                        // Read as hex; a part that does not parse is logged and the earlier value
                        // is kept.
                        transparency = parts[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(logTag, "透明度值错误")
                }
                if (parts.size > 2) {
                    tempTrendIcon = parts[2]
                }
            }
        }

        // The style colour applies only when both the sub panel and the main panel are on;
        // otherwise the fallback grey is used.
        val finalColor = if (subPanel?.isTakeOn == true && mainPanel?.isTakeOn == true) {
            textColor
        } else {
            fallbackColor
        }
        val colorInt = AppUtils.parseColorString('#', finalColor)
        if (colorInt != lastColor) {
            nearHourTitle.setTextColor(colorInt)
            value1hour.setTextColor(colorInt)
            unit1hour.setTextColor(colorInt)
            title24Hour.setTextColor(colorInt)
            value24Hour.setTextColor(colorInt)
            title7Day.setTextColor(colorInt)
            value7Day.setTextColor(colorInt)
            titleTotal.setTextColor(colorInt)
            valueTotal.setTextColor(colorInt)
            bgRing.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
            lastColor = colorInt
        }

        when {
            // The off state is tested first, so a style icon is shown only while both panels are
            // on.
            subPanel == null || mainPanel?.isTakeOn != true || subPanel?.isTakeOn != true -> {
                contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            }
            tempTrendIcon.isNotEmpty() -> {
                val builder = Glide.with(this).asBitmap()
                // The icon path is appended to Business.IMAGE_URL and loaded as a bitmap into a
                // BackgroundTarget tied to this fragment.
                ImageLoader.load(StringBuilder().append(Business.IMAGE_URL), tempTrendIcon, builder).into(BackgroundTarget(this))
            }
            else -> {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
            }
        }

        subPanel?.let { panel ->
            titleView.text = panel.name
            // A lengthUnit of 0 selects millimetres; any other value, or a null mHome, falls back
            // to inches.
            val unit = Business.mHome?.takeIf { it.lengthUnit == 0 }?.let {
                TextManager.TextLookup.getText(StringKey.UNIT_LENGTH_MM)
            } ?: TextManager.TextLookup.getText(StringKey.UNIT_LENGTH_INCH)

            unit1hour.text = unit
            // The one-hour value is plain text because its unit has its own view. The other three
            // carry the unit inside the text, where buildSpannable enlarges it.
            if (mainPanel?.isTakeOn == true && panel.isTakeOn) {
                value1hour.text = "${panel.oneHourRainfall}"
                value24Hour.setText(buildSpannable("${panel.oneDayRainfall}$unit"), TextView.BufferType.SPANNABLE)
                value7Day.setText(buildSpannable("${panel.sevenDayRainfall}$unit"), TextView.BufferType.SPANNABLE)
                valueTotal.setText(buildSpannable("${panel.totalRainFall}$unit"), TextView.BufferType.SPANNABLE)
            } else {
                // In "--mm" both dashes are numeric keys, so only the unit part is enlarged.
                value1hour.text = "--"
                value24Hour.setText(buildSpannable("--$unit"), TextView.BufferType.SPANNABLE)
                value7Day.setText(buildSpannable("--$unit"), TextView.BufferType.SPANNABLE)
                valueTotal.setText(buildSpannable("--$unit"), TextView.BufferType.SPANNABLE)
            }
        }
    }

    override fun initListeners() {
        ClickBinder.bind(backButton) { popBackStack() }
        ClickBinder.bind(settingsButton) {
            // The settings fragment gets the main device under "MID" and the sub-device number
            // under "addr".
            val bundle = BundleUtils.newBundle(it, "it")
            bundle.putString("MID", deviceAddr)
            bundle.putInt("addr", subDevice)
            startFragment(
                HCS012ARFSettingsFragment().apply {
                    arguments = bundle
                }
            )
        }
        ClickBinder.bind(historyLayout) {
            val bundle = BundleUtils.newBundle(it, "it")
            bundle.putString("MID", deviceAddr)
            bundle.putInt("addr", subDevice)
            // The chart activity receives the same MID/addr pair, nested as a Bundle under the
            // "data" extra.
            val intent = Intent(hostContext(), ChartWebActivity::class.java)
            intent.putExtra("data", bundle)
            startActivity(intent)
        }
    }

    /**
     * Delivered on the main thread, and only while this fragment is registered with EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(eventMsg: EventMsg<Any?>) {
        // Only messages that match "msg" and "multi" are handled; every other action is ignored.
        if (ViewUtils.matches(eventMsg, "msg", "multi")) {
            when (eventMsg.action) {
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE ->
                    this.runOnUi(DispatchRunnable(this, 4))
                Action.UPDATE_HOME_FRAGMENT ->
                    this.runOnUi(androidx.appcompat.widget.x0_2(this, 4))
                else -> {}
            }
        }
    }
}
