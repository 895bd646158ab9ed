/*
 * Shows one sub-device's live CO2 reading, temperature, humidity, daily minimum and maximum, and
 * warning threshold on a single screen. The screen is styled with a colour and an optional
 * background image taken from the sub-device's style string. onCreate resolves the main device id
 * and sub-device address from the "id" argument and looks up the sub-device and both panels in
 * Business. initView binds the views and starts a background RefreshThread, while onResume and
 * EventBus messages call refreshPanel, which re-reads that data and repaints everything.
 * RefreshThread polls every five seconds and flips isStatusNotToday when the status timestamp
 * falls on a different calendar day than now in the home's time zone, which changes how the
 * minimum and maximum are chosen.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0530THO

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.onClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import app.device.mvp.SensorView
import ext.reactViewActivity
import app.ui.listeners.SettingsTouchListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.device.SubDeviceCommandPresenter
import span.ScaleSpan
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone

class HCS0530THOFragment: BaseMvpFragment<SubDeviceCommandPresenter>(), SensorView {

    /**
     * mainDeviceId and subDeviceAddr keep these defaults, an empty id and address 1, when the "id"
     * argument is null or empty; otherwise onCreate fills them from it.
     */
    private var mainDeviceId = ""
    private var subDeviceAddr = 1
    private var subDevice: SubDevice? = null
    /**
     * Both panels must be non-null and have isTakeOn true for the screen to show live values, the
     * custom colour and the custom background.
     */
    private var devicePanel: DevicePanel? = null
    private var mainDevicePanel: DevicePanel? = null
    /**
     * Read from the "new_device" argument; initView schedules a presenter refresh only when it is
     * true.
     */
    private var newDevice: Boolean = false
    private lateinit var contentLayout: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSettings: ImageButton
    private lateinit var tvValue: TextView
    private lateinit var tvUnit: TextView
    private lateinit var tvMinValue: TextView
    private lateinit var tvMaxValue: TextView
    private lateinit var bgRing: ImageView
    private lateinit var clStatus: ConstraintLayout
    private lateinit var clOffline: ConstraintLayout
    private lateinit var clHistory: ConstraintLayout
    lateinit var tvHistory: TextView
    private lateinit var ivDevice: ImageView
    private lateinit var tvDeviceStatus: TextView
    private lateinit var tvMinValueTitle: TextView
    private lateinit var tvMaxValueTitle: TextView
    private lateinit var ivWarningTitle: ImageView
    private lateinit var tvWarningValue: TextView
    private lateinit var warningTextView: WarningTextView
    private lateinit var lineView: View
    private lateinit var tvTemperature: TextView
    private lateinit var tvHumidity: TextView
    /**
     * Written by RefreshThread on its own thread and read by refreshPanel; when true, the min and
     * max rows show the current concentration instead of the stored daily extremes.
     */
    private var isStatusNotToday = false
    /**
     * Created with the fragment, started in initView and stopped from onDestroy; it keeps a
     * reference to this fragment while running.
     */
    private val refreshThread = RefreshThread(this)

    private var colorHex = "FFFFFF" // 字体颜色
    private var bgImageUrl = "" // 背景图
    /**
     * Replaced from the second style element, parsed as hexadecimal, so "50" becomes 80.
     */
    private var alpha = 100 // 透明度
    /**
     * Used instead of colorHex whenever either panel is missing or offline.
     */
    private var defaultColor = "CCCCCC"

    /**
     * Wires the three click targets; settings and history both pass the main device id under "MID"
     * and the sub-device address under "addr".
     */
    override fun initData() {
        btnBack.apply {
            onClick {
                popBackStack()
            }
        }
        btnSettings.apply {
            onClick {
                val bundle = Bundle()
                bundle.putString("MID", mainDeviceId)
                bundle.putInt("addr", subDeviceAddr)
                startFragment(HCS0530THOSettingsFragment().apply {
                    arguments = bundle
                })
            }
        }
        clHistory.apply {
            onClick {
                val bundle = Bundle()
                bundle.putString("MID", mainDeviceId)
                bundle.putInt("addr", subDeviceAddr)
                // The bundle is nested under the single "data" extra rather than spread into the
                // intent.
                Intent(this@HCS0530THOFragment.mContext, ChartWebActivity::class.java).also {
                    it.putExtra("data", bundle)
                    startActivity(it)
                }
            }
            // Adds a SettingsTouchListener built with this fragment and 1, alongside the click
            // handler.
            setOnTouchListener(SettingsTouchListener(this@HCS0530THOFragment, 1))
        }
    }

    /**
     * Creates the presenter and links it to this view before anything uses it, then binds the
     * views; requireView() means this must run after the layout is inflated.
     */
    override fun initView() {
        presenter = SubDeviceCommandPresenter()
        presenter.mView = this
        contentLayout = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvValue = requireView().findViewById(R.id.tvValue)
        tvUnit = requireView().findViewById(R.id.tvUnit)
        tvMinValue = requireView().findViewById(R.id.tvMinValue)
        tvMaxValue = requireView().findViewById(R.id.tvMaxValue)
        @Suppress("UNUSED_VARIABLE")
        val ivValueStatus: ImageView = requireView().findViewById(R.id.ivValueStatus)
        bgRing = requireView().findViewById(R.id.bgRing)
        clStatus = requireView().findViewById(R.id.clStatus)
        clHistory = requireView().findViewById(R.id.clHistory)
        tvHistory = requireView().findViewById(R.id.tvHistory)
        clOffline = requireView().findViewById(R.id.clOffline)
        ivDevice = requireView().findViewById(R.id.ivDevice)
        tvDeviceStatus = requireView().findViewById(R.id.tvDeviceStatus)
        tvMinValueTitle = requireView().findViewById(R.id.tvMinValueTitle)
        tvMaxValueTitle = requireView().findViewById(R.id.tvMaxValueTitle)
        ivWarningTitle = requireView().findViewById(R.id.ivWarningTitle)
        tvWarningValue = requireView().findViewById(R.id.tvWarningValue)
        warningTextView = requireView().findViewById(R.id.warningTextView)
        lineView = requireView().findViewById(R.id.lineView)
        tvTemperature = requireView().findViewById(R.id.tvTemperature)
        tvHumidity = requireView().findViewById(R.id.tvHumidity)

        // tvDeviceStatus keeps this text; refreshPanel only changes its colour.
        tvHistory.text = TextManager.getText(StringKey.SENSOR_HISTORY_RECORD)
        tvDeviceStatus.text = TextManager.getText(StringKey.STATUS_OFFLINE)
        //图片
        val model = GlobalModelUtils.findModelByModelCode(subDevice?.modelCode ?: 0)
        val imageUrl = model?.smallImage
        Glide.with(this@HCS0530THOFragment).checkLoad(imageUrl).centerCrop().placeholder(R.mipmap.img_device_default).into(ivDevice)

        // The product check reads the sub-device at address 1, not subDeviceAddr; the refresh is
        // scheduled only for a new device whose pcode matches ProductModel.V.
        Business.getSubDevice(mainDeviceId, 1)?.let {
            if(it.pcode == ProductModel.V.pCode && newDevice) {
                presenter.scheduleRefresh(subDeviceAddr, mainDeviceId)
            }
        }
        // Started after all views are bound, so the refreshPanel calls it posts find initialized
        // views.
        refreshThread.start()

    }

    /**
     * Runs on the main thread; only "multi" messages carrying one of the three listed actions
     * trigger a repaint, deferred through runAfterAnimation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.mode == "multi") {
            if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                runAfterAnimation {
                    refreshPanel()
                }
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                runAfterAnimation {
                    refreshPanel()
                }
            }
        }
    }

    /**
     * Reloads the sub-device and both panels from Business, then repaints every view; its callers
     * (onResume, EventBus on MAIN, RefreshThread via runOnUiThread) all run it on the main thread.
     */
    fun refreshPanel() {
        // 主设备不存在
        if (Business.getMainDevice(mainDeviceId) == null){
            reactViewActivity?.finish()
        } else {
            // 子设备不存在
            subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
            if (subDevice == null) {
                reactViewActivity?.finish()
            } else {
                devicePanel = Business.getSubDevicePanel(Business.deviceList, mainDeviceId, subDeviceAddr, 1, 0)
                mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mainDeviceId)
            }
        }

        // The style is comma-separated: for "FF0000,50,bg.png", colorHex becomes "FF0000", alpha
        // 80 and bgImageUrl "bg.png". A colour that is not six characters or fails parsing leaves
        // the previous colorHex in place.
        val temp = subDevice?.style
        if (!temp.isNullOrEmpty()) {
            val styles = temp.split(",")
                // 第一个元素为颜色
                if (styles[0].length == 6) {
                    try {
                        // parseColor is called only to validate; its result is discarded and the
                        // raw hex string is stored.
                        Color.parseColor("#${styles[0]}")
                        colorHex = styles[0]
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(TAG, "字体颜色错误")
                    }
                }

                try {
                    if (styles.size > 1) {
                        // A non-hex second element leaves alpha unchanged and is only logged.
                        alpha = styles[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }

                //第三个元素为背景图片
                if (styles.size > 2) {
                    // These fields persist across calls, so a later style with no third element
                    // keeps the earlier background URL.
                    bgImageUrl = styles[2]
                }
        }

        // The custom colour applies only when both panels are online; otherwise every text, icon
        // and the ring use defaultColor.
        val needPriceDriving = devicePanel?.isTakeOn == true && mainDevicePanel?.isTakeOn == true
        val colorTest = if (needPriceDriving) colorHex else defaultColor
        val color = Color.parseColor("#$colorTest")

        tvMaxValue.setTextColor(color)
        tvMinValue.setTextColor(color)
        tvMaxValueTitle.setTextColor(color)
        tvMinValueTitle.setTextColor(color)
        tvWarningValue.setTextColor(color)
        lineView.setBackgroundColor(color)
        tvValue.setTextColor(color)
        tvUnit.setTextColor(color)
        tvTemperature.setTextColor(color)
        tvHumidity.setTextColor(color)
        tvDeviceStatus.setTextColor(color)

        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the resource. setBounds is needed because setCompoundDrawables uses the bounds
        // as they are set.
        var tempDrawable: Drawable = mContext.resources.getDrawable(R.mipmap.img_module_temp_v7).mutate()
        tempDrawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        tempDrawable.setBounds(0, 0, tempDrawable.minimumWidth, tempDrawable.minimumHeight)
        tvTemperature.setCompoundDrawables(tempDrawable, null, null, null)

        var humidityDrawable: Drawable = mContext.resources.getDrawable(R.mipmap.img_module_humidity_v7).mutate()
        humidityDrawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        humidityDrawable.setBounds(0, 0, humidityDrawable.minimumWidth, humidityDrawable.minimumHeight)
        tvHumidity.setCompoundDrawables(humidityDrawable, null, null, null)

        ivWarningTitle.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        bgRing.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        // Missing or offline panels always get the offline background, whatever bgImageUrl holds.
        if (devicePanel == null || mainDevicePanel == null || !devicePanel!!.isTakeOn || !mainDevicePanel!!.isTakeOn) {
            contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        } else {
            // The image loads asynchronously; the previous background stays until the bitmap
            // arrives.
            if (bgImageUrl.isNotEmpty()) {
                Glide.with(this)
                    .asBitmap()
                    .checkLoad(bgImageUrl)
                    .into(object : CustomTarget<Bitmap?>() {
                        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap?>?) {
                            //设置背景（将图片拉伸至布局宽高）
                            val width = contentLayout.width
                            val height = contentLayout.height
                            // Before layout is measured (width or height 0) the bitmap is used
                            // unscaled; otherwise it is stretched to fill the layout exactly,
                            // ignoring aspect ratio.
                            val stretchedBitmap = if (width > 0 && height > 0) Bitmap.createScaledBitmap(bitmap, width, height, true) else bitmap
                            val stretchedDrawable: Drawable = BitmapDrawable(mContext.resources, stretchedBitmap)
                            contentLayout.background = stretchedDrawable
                        }

                        // The background is left as is when Glide clears the target.
                        override fun onLoadCleared(placeholder: Drawable?) {

                        }
                    })
            } else {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
            }
        }
        
        // Reset on each repaint; it is switched on again below only when the current concentration
        // reaches the warning value.
        warningTextView.setHighCo2WarningOn(false)

        // temperatureUnit 0 selects Celsius; any other value, or a null home, selects Fahrenheit.
        val unit = if (Business.mHome?.temperatureUnit == 0) TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS) else TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        // 温湿度数据
        devicePanel?.let { subPanel ->
            tvTitle.text = subPanel.name
            // Becomes true only when both devices are online and the concentration is not -1; it
            // decides whether the min and max rows may show the current reading.
            var hasWifiStatus = false
            if (subPanel.isTakeOn && mainDevicePanel?.isTakeOn == true) {
                clStatus.visibility = View.VISIBLE
                clOffline.visibility = View.GONE
                bgRing.visibility = View.VISIBLE

                // -1 means no warning value; tvWarningValue is set again after the min and max
                // rows.
                if (subPanel.co2WarningValue != -1) {
                    var text = "${subPanel.co2WarningValue}PPM"
                    var spannableString = SpannableString(text)
                    spannableString.setSpan(
                        ScaleSpan(2.0f), text.length - 3,
                        text.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    tvWarningValue.text = spannableString
                } else {
                    tvWarningValue.text = TextManager.getText(StringKey.DEVICE_BAT_NONE)
                }

                if (subPanel.co2Concentration != -1) {
                    hasWifiStatus = true

                    // Reaching the threshold counts: with warning 1000 and concentration 1000, the
                    // value and unit turn red over the colour set above, and the warning view is
                    // switched on.
                    if (subPanel.co2WarningValue != -1 && subPanel.co2Concentration >= subPanel.co2WarningValue) {
                        val color = resources.getColor(R.color.text_red_humidity);
                        tvValue.setTextColor(color)
                        tvUnit.setTextColor(color)

                        warningTextView.setHighCo2WarningOn(true)
                    }

                    var co2Value = "${subPanel.co2Concentration}"
                    tvValue.text = co2Value
                } else {
                    tvValue.text = "--"
                }
  
                // 32767 and -32768 show as HH and LL; other values are rounded half up to one
                // decimal through the float's string form, so 23.45 shows as 23.5.
                val temValue = when (subPanel.displayTemperature) {
                    32767f -> {
                        "HH$unit"
                    }

                    -32768f -> {
                        "LL$unit"
                    }

                    else -> {
                        "${BigDecimal(subPanel.displayTemperature.toString()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                    }
                }
                tvTemperature.text = temValue
                tvHumidity.text = ("${subPanel.humidity}%")

            } else {
                // Sub-device or main device offline: the value block is hidden, the offline block
                // shown, and both readings replaced with dashes.
                clStatus.visibility = View.GONE
                clOffline.visibility = View.VISIBLE
                bgRing.visibility = View.VISIBLE
                tvTemperature.text = "--${unit}"
                tvHumidity.text = "--%"
            }

            // When both devices are online and a stored maximum exists, the current reading
            // replaces it if the status is from another day or exceeds it; max 900 with current
            // 950 gives "950PPM". Otherwise the current reading is shown if present, else "--PPM".
            var text =
                    if (mainDevicePanel!!.isTakeOn && subPanel.isTakeOn && subPanel.maxCo2Concentration != -1) {
                        if (isStatusNotToday && hasWifiStatus) {
                            "${subPanel.co2Concentration}PPM"
                        } else if (hasWifiStatus && subPanel.co2Concentration > subPanel.maxCo2Concentration) {
                            "${subPanel.co2Concentration}PPM"
                        } else {
                            "${subPanel.maxCo2Concentration}PPM"
                        }
                    } else if (isStatusNotToday && hasWifiStatus) {
                        "${subPanel.co2Concentration}PPM"
                    } else if (hasWifiStatus) {
                        "${subPanel.co2Concentration}PPM"
                    } else {
                        "--PPM"
                    }
            var spannableString = SpannableString(text)
            // Every branch ends in "PPM", so the last three characters given the ScaleSpan are
            // always that unit.
            spannableString.setSpan(
                ScaleSpan(2.0f), text.length - 3,
                text.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            tvMaxValue.text = spannableString

            // Mirrors the maximum row: the current reading replaces the stored minimum when it is
            // lower or from another day; min 400 with current 380 gives "380PPM".
            text = if (mainDevicePanel!!.isTakeOn && subPanel.isTakeOn && subPanel.minCo2Concentration != -1) {
                if (isStatusNotToday && hasWifiStatus) {
                    "${subPanel.co2Concentration}PPM"
                } else if (hasWifiStatus && subPanel.co2Concentration < subPanel.minCo2Concentration) {
                    "${subPanel.co2Concentration}PPM"
                } else {
                    "${subPanel.minCo2Concentration}PPM"
                }
            } else if (isStatusNotToday && hasWifiStatus) {
                "${subPanel.co2Concentration}PPM"
            } else if (hasWifiStatus) {
                "${subPanel.co2Concentration}PPM"
            } else {
                "--PPM"
            }
            spannableString = SpannableString(text)
            spannableString.setSpan(ScaleSpan(2.0f), text.length - 3, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            tvMinValue.text = spannableString

            // This sits outside the online check, so it runs even when offline, and its text is
            // the one left on screen.
            if (subPanel.co2WarningValue != -1) {
                text = "${subPanel.co2WarningValue}PPM"
                spannableString = SpannableString(text)
                spannableString.setSpan(
                    ScaleSpan(2.0f), text.length - 3,
                    text.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                tvWarningValue.text = spannableString
            } else {
                tvWarningValue.text = TextManager.getText(StringKey.DEVICE_BAT_NONE)
            }
        }
    }

    /**
     * The "id" argument holds the main device id and address joined by an underscore, so "abc_3"
     * gives "abc" and 3. If either device is unknown, the activity is finished and the panels stay
     * null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            mainDeviceId = id.split("_")[0]
            subDeviceAddr = id.split("_")[1].toInt()
        }

        newDevice = requireArguments().getBoolean("new_device")

        // 主设备不存在
        if (Business.getMainDevice(mainDeviceId) == null){
            reactViewActivity?.finish()
            return
        }
        // 子设备不存在
        subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
        if (subDevice == null) {
            reactViewActivity?.finish()
            return
        }
        // refreshPanel repeats this lookup with the same arguments, so keep the two in step.
        devicePanel = Business.getSubDevicePanel(Business.deviceList, mainDeviceId, subDeviceAddr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mainDeviceId)
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground repaints from the current Business data.
        refreshPanel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The overridden interrupt also sets stopRequested, so the loop ends even if the interrupt
        // arrives outside sleep.
        refreshThread.interrupt()
    }

    override fun getLayoutId(): Int = R.layout.fragment_hcs0530tho

    /**
     * Background poller that holds the fragment; each cycle compares today's date with the status
     * date and calls refreshPanel on the UI thread only when the result changes.
     */
    private class RefreshThread(private val fragment: HCS0530THOFragment) : Thread() {
        private var stopRequested = false

        override fun interrupt() {
            super.interrupt()
            stopRequested = true
        }

        override fun run() {
            while (!stopRequested) {
                try {
                    val mPanel = fragment.mainDevicePanel
                    val panel = fragment.devicePanel
                    // Checked only while both panels are online; otherwise isStatusNotToday keeps
                    // its last value.
                    if (mPanel != null && panel != null && mPanel.isTakeOn && fragment.devicePanel?.isTakeOn == true) {
                        val currentTime = System.currentTimeMillis()
                        // Dates are compared in the home's time zone, not the phone's; mHome must
                        // be non-null here.
                        val calendar = Calendar.getInstance(TimeZone.getTimeZone(Business.mHome!!.timeZone))
                        calendar.setTimeInMillis(currentTime)
                        val currentYear = calendar.get(Calendar.YEAR)
                        val currentMonth = calendar.get(Calendar.MONTH) + 1
                        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

                        // The same calendar is reused for the status time; a null statusTime
                        // becomes epoch 0, which lands on a different day from today.
                        calendar.setTimeInMillis(fragment.devicePanel?.statusTime ?: 0L)
                        val statusYear = calendar.get(Calendar.YEAR)
                        val statusMonth = calendar.get(Calendar.MONTH) + 1
                        val statusDay = calendar.get(Calendar.DAY_OF_MONTH)
                        // A status at 23:50 yesterday and a current time of 00:05 give true, so
                        // the min and max rows switch to the current reading.
                        val isNotToday = currentYear != statusYear || currentMonth != statusMonth || currentDay != statusDay
                        // Repaints only when the flag changes, not on every five-second cycle.
                        if (isNotToday != fragment.isStatusNotToday) {
                            fragment.isStatusNotToday = isNotToday
                            // Skipped when detached; the flag is still stored and used by the next
                            // refreshPanel.
                            if (fragment.isAttachedToActivity()) {
                                fragment.reactViewActivity?.runOnUiThread {
                                    fragment.refreshPanel()
                                }
                            }
                        }
                    }
                    sleep(5000)
                } catch (e: InterruptedException) {
                    stopRequested = true
                }
            }
        }
    }
}
