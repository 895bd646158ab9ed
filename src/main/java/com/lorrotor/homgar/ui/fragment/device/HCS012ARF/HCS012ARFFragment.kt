/*
 * Shows a sensor sub-device's accumulated rainfall for 1 hour, 24 hours, 7 days and in total, and
 * opens its settings and history screens. onCreate reads the "id", "new_device" and "pCode"
 * arguments and loads the main device, the sub-device and their panels from Business; if either
 * device is missing, the host activity is finished. initView looks up the views and sets their
 * labels, and initData, which uses those views, adds the click handlers. onResume and matching
 * EventBus messages call refreshData, which reloads the devices, applies the sub-device's style
 * string and fills in the values. mid and address select the device for every lookup and for both
 * navigation bundles.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS012ARF

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.SubDeviceCommandPresenter
import app.device.mvp.SensorView
import app.helpers.AppUtils
import app.image.MaskedImageTarget
import span.ScaleSpan
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.matchesMode
import app.ui.listeners.AlphaTouchListener
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.ui.ClickBinder

class HCS012ARFFragment : BaseMvpFragment<SubDeviceCommandPresenter>(), SensorView {
    /**
     * Set from the "pCode" argument and compared only with COMBO_HUB when deciding whether to
     * schedule a refresh.
     */
    var pCode: Int = 0
    var mid = ""
    /**
     * Stays 1 unless onCreate finds an "id" argument, in which case it becomes the integer after
     * the underscore.
     */
    var address = 1
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    var subDevicePanel: DevicePanel? = null
    var mainDevicePanel: DevicePanel? = null
    var newDevice = false

    lateinit var contentLayout: LinearLayout
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var settingsButton: ImageButton
    lateinit var ringBackground: ImageView
    lateinit var near1HourTitle: TextView
    lateinit var value1Hour: TextView
    lateinit var unit1Hour: TextView
    lateinit var title24Hour: TextView
    lateinit var value24Hour: TextView
    lateinit var title7Day: TextView
    lateinit var value7Day: TextView
    lateinit var titleTotal: TextView
    lateinit var valueTotal: TextView
    lateinit var historyLayout: LinearLayout
    lateinit var historyView: TextView
    /**
     * Six hex digits without '#'. It changes only when the first style field is six characters
     * long and parses as a color.
     */
    var activeColor = "FFFFFF"
    var backgroundUrl = ""
    var opacity = 100
    /**
     * Used whenever a panel is missing or either panel is not taken on.
     */
    var inactiveColor = "CCCCCC"
    /**
     * Caches the last applied color so views are recolored only on a change. Because it starts as
     * white, an effective color of FFFFFF never recolors the views.
     */
    var currentTextColor = Color.WHITE

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs012arf
    }

    override fun initData() {
        ClickBinder.bind(backButton) {
            this@HCS012ARFFragment.popBackStack()
        }
        ClickBinder.bind(settingsButton) {
            // The settings fragment receives the same "MID" and "addr" keys that the history
            // screen gets.
            val bundle = Bundle().apply { putString("MID", mid); putInt("addr", address) }
            this@HCS012ARFFragment.startFragment(HCS012ARFSettingsFragment().apply { arguments = bundle })
        }
        ClickBinder.bind(historyLayout) {
            val bundle = Bundle().apply { putString("MID", mid); putInt("addr", address) }
            // The bundle travels nested under the "data" extra, not as separate extras.
            startActivity(Intent(appContext, ChartWebActivity::class.java).apply { putExtra("data", bundle) })
        }
        historyLayout.setOnTouchListener(AlphaTouchListener(this, 1))
    }

    override fun initView() {
        // onResume sets presenter.view again before every refresh.
        presenter = SubDeviceCommandPresenter()
        presenter.view = this

        // 初始化视图
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        settingsButton = requireView().findViewById(R.id.btnSettings)
        ringBackground = requireView().findViewById(R.id.bgRing)
        near1HourTitle = requireView().findViewById(R.id.tvNear1HourTitle)
        value1Hour = requireView().findViewById(R.id.tvValue1hour)
        unit1Hour = requireView().findViewById(R.id.tvUnit1hour)
        title24Hour = requireView().findViewById(R.id.tvTitle24Hour)
        value24Hour = requireView().findViewById(R.id.tvValue24Hour)
        title7Day = requireView().findViewById(R.id.tvTitle7Day)
        value7Day = requireView().findViewById(R.id.tvValue7Day)
        titleTotal = requireView().findViewById(R.id.tvTitleTotal)
        valueTotal = requireView().findViewById(R.id.tvValueTotal)
        historyLayout = requireView().findViewById(R.id.llHistory)
        historyView = requireView().findViewById(R.id.tvHistory)

        near1HourTitle.text = TextManager.getString(StringKey.DEVICE_1_HOUR_ACCUMULATED)
        title24Hour.text = TextManager.getString(StringKey.DEVICE_24_HOUR_ACCUMULATED)
        title7Day.text = TextManager.getString(StringKey.DEVICE_7_DAY_ACCUMULATED)
        titleTotal.text = TextManager.getString(StringKey.COMMON_TOTAL)
        historyView.text = TextManager.getString(StringKey.SENSOR_HISTORY_RECORD)

        // Always checks the sub-device at address 1 of mid, whatever the address field holds.
        val thisSubDevice = Business.getSubDevice(mid, 1)
        // A refresh is scheduled only when all four conditions hold: pCode is COMBO_HUB, a main
        // device is loaded, the address-1 sub-device is PRIMARY_SENSOR, and new_device was true.
        if (pCode == ProductModel.COMBO_HUB.pCode) {
            if (mainDevice != null) {
                if (thisSubDevice != null && thisSubDevice.pcode == ProductModel.PRIMARY_SENSOR.pCode) {
                    if (newDevice) presenter.scheduleRefresh(address, mid)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Status-change, status-complete and home-update actions all lead to the same refresh,
        // deferred through runAfterAnimation; other actions are ignored.
        if (msg.matchesMode("msg", "multi")) {
            if (msg.action === Action.UPDATE_STATUS_CHANGE || msg.action === Action.UPDATE_STATUS_COMPLETE) {
                runAfterAnimation { refreshData() }
            } else {
                if (msg.action === Action.UPDATE_HOME_FRAGMENT) {
                    runAfterAnimation { refreshData() }
                }
            }
        }
    }

    // 数字以外的部分（如单位）放大显示
    fun styleNumbers(value: String): SpannableStringBuilder {
        // Each digit, '.' and '-' is replaced by a single '@' in a copy, so the copy keeps the
        // indices of value. Every run of other characters then gets a 2x ScaleSpan. For example,
        // "12.5mm" becomes "@@@@mm", so indices 4 to 6 ("mm") are enlarged. "--mm" enlarges only
        // "mm".
        val spannableStringBuilder = SpannableStringBuilder()
        val nums = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        spannableStringBuilder.append(value)
        var temp = value
        for (num in nums) {
            val rep = "@".repeat(num.length)
            temp = temp.replace(num, rep)
        }
        var i = 0
        while (i < temp.length) {
            if (temp[i] != '@') {
                var j = i + 1
                while (j < temp.length) {
                    if (temp[j] == '@') {
                        break
                    }
                    j++
                }
                // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is not
                // scaled.
                spannableStringBuilder.setSpan(ScaleSpan(2f), i, j, 33)
                i = j
            } else {
                i++
            }
        }
        return spannableStringBuilder
    }

    fun refreshData() {
        // Both devices and both panels are fetched again on every call, so the view follows
        // changes in Business data.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, address)
            if (subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            } else {
                subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mid, address, 1, 0)
                // 获取主机状态
                mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)
            }
        }
        
        // 应用自定义字段
        val styleStr = subDevice?.style
        // The style is split on commas as color, hex opacity and background URL. For example,
        // "FF0000,80" sets activeColor to FF0000 and opacity to 128. An empty style leaves the
        // values from the previous refresh in place.
        if (!styleStr.isNullOrEmpty()) {
            val styleParts = styleStr.split(",")
            // A color that is not exactly six characters is silently kept at the previous value. A
            // six-character color that fails parseColor is logged and also kept.
            if (styleParts[0].length == 6) {
                try {
                    Color.parseColor("#${styleParts[0]}")
                    activeColor = styleParts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(logTag, "字体颜色错误")
                }
            }
            try {
                if (styleParts.size > 1) {
                    // Parsed as base 16. A value that is not hex is logged and leaves the previous
                    // opacity.
                    opacity = styleParts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(logTag, "透明度值错误")
            }
            if (styleParts.size > 2) {
                backgroundUrl = styleParts[2]
            }
        }
        
        // 如果设备离线或主机未连接，使用灰色样式
        val textColor = if (subDevicePanel == null || mainDevicePanel == null ||
            !subDevicePanel!!.isTakeOn || !mainDevicePanel!!.isTakeOn) {
            inactiveColor
        } else {
            activeColor
        }
        
        val intColor = AppUtils.parseColorString('#', textColor)
        // The value views, their titles and the ring background get the new color; the ring is
        // tinted with SRC_IN. The unit is marked by the enlarged span only.
        if (intColor != currentTextColor) {
            near1HourTitle.setTextColor(intColor)
            value1Hour.setTextColor(intColor)
            unit1Hour.setTextColor(intColor)
            title24Hour.setTextColor(intColor)
            value24Hour.setTextColor(intColor)
            title7Day.setTextColor(intColor)
            value7Day.setTextColor(intColor)
            titleTotal.setTextColor(intColor)
            valueTotal.setTextColor(intColor)
            // 同时设置背景环颜色
            ringBackground.setColorFilter(intColor, PorterDuff.Mode.SRC_IN)
            
            currentTextColor = intColor
        }
        
        // Uses the same offline test as the text color, so grey text always comes with the offline
        // background.
        if (subDevicePanel == null || mainDevicePanel == null || !subDevicePanel!!.isTakeOn || !mainDevicePanel!!.isTakeOn) {
            // 离线状态，使用离线背景
            contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        } else {
            // A non-empty backgroundUrl from the style is loaded as a bitmap into
            // MaskedImageTarget; otherwise the default device background is set.
            if (backgroundUrl.isNotEmpty()) {
                // 加载自定义背景
                Glide.with(this@HCS012ARFFragment)
                    .asBitmap()
                    .checkLoad(backgroundUrl)
                    .into(MaskedImageTarget(this))
            } else {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
            }
        }

        val currentSubDevicePanel = subDevicePanel
        if (currentSubDevicePanel != null) {
            titleView.text = currentSubDevicePanel.name
            // Only lengthUnit 0 gives millimetres. Any other value, or a missing home, gives
            // inches.
            val unit = if (Business.mHome?.lengthUnit == 0) TextManager.getString(StringKey.UNIT_LENGTH_MM) else TextManager.getString(StringKey.UNIT_LENGTH_INCH)
            unit1Hour.text = unit
            // When offline, every value shows "--". value1Hour has its own unit view, while the
            // other three values carry the unit inline through styleNumbers.
            if (mainDevicePanel == null || !mainDevicePanel!!.isTakeOn || !currentSubDevicePanel.isTakeOn) {
                value1Hour.text = "--"
                value24Hour.setText(styleNumbers("--$unit"), TextView.BufferType.SPANNABLE)
                value7Day.setText(styleNumbers("--$unit"), TextView.BufferType.SPANNABLE)
                valueTotal.setText(styleNumbers("--$unit"), TextView.BufferType.SPANNABLE)
            } else {
                // Panel rainfall values are shown exactly as their string form, with no conversion
                // between millimetres and inches.
                value1Hour.text = "${currentSubDevicePanel.oneHourRainfall}"
                value24Hour.setText(styleNumbers("${currentSubDevicePanel.oneDayRainfall}$unit"), TextView.BufferType.SPANNABLE)
                value7Day.setText(styleNumbers("${currentSubDevicePanel.sevenDayRainfall}$unit"), TextView.BufferType.SPANNABLE)
                valueTotal.setText(styleNumbers("${currentSubDevicePanel.totalRainFall}$unit"), TextView.BufferType.SPANNABLE)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id is expected as "mid_address", for example "A1_3" gives mid "A1" and address 3.
        // Without an underscore, split[1] throws, and a non-integer address makes toInt throw.
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            val split = id.split("_")
            mid = split[0]
            address = split[1].toInt()
        }
        newDevice = requireArguments().getBoolean("new_device")
        pCode = requireArguments().getInt("pCode")
        mainDevice = Business.getMainDevice(mid)
        // The early return after finishing leaves both panels null, so a refresh before the
        // activity closes shows the offline state.
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, address)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mid, address, 1, 0)
        // 获取主机状态
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // Refreshing here means values and style are current every time the fragment comes back to
        // the foreground.
        refreshData()
    }

    companion object {
        @JvmField
        val ZERO_INDEX = 0
    }
}
