/*
 * Shows the live and stored water readings of one sub-device and keeps them current. onCreate
 * reads the device ids from the arguments, and loadDevices pulls the main device, the sub device
 * and both panels from Business. refreshUi re-reads that state every time and repaints all value
 * views, colors and the background. refreshUi is triggered by onResume, event-bus messages, the
 * StatusListener callbacks and, while the panel reports waterSwitch on, a background
 * WaterRefreshThread. That thread ticks every 3 s and posts to UiHandler. initData wires clicks on
 * views that initView binds, so initView has to run first.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.MaskedBackgroundCallback
import app.ui.TouchHighlightListener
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
import app.device.mvp.StatusListener
import app.activity.ReactViewUtils
import app.ui.onClick
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.device.SubDeviceStatusPresenter
import span.ScaleSpan
import app.device.link.LinkTask
import app.text.Logger
import text.StringKey
import app.text.StringResources

/**
 * Implements StatusListener so the presenter created in initView can push status changes back
 * here.
 */
class HCS008FRFFragment : BaseMvpFragment<SubDeviceStatusPresenter>(), StatusListener {
    /**
     * Read from the "pCode" argument; initView compares it with the HCS008FRF product code before
     * it schedules a LinkTask.
     */
    var productCode: Int = 0
    /**
     * mainId and subAddress come from the "id" argument in onCreate; they keep "" and 1 when that
     * argument is missing or empty.
     */
    var mainId: String = ""
    var subAddress: Int = 1
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    var subDevicePanel: DevicePanel? = null
    var mainDevicePanel: DevicePanel? = null
    /**
     * From the "new_device" argument; initView only schedules a LinkTask when it is true.
     */
    var newDevice: Boolean = false

    /**
     * Cleared and set by APP_BACKGROUND and APP_FOREGROUND events; while false, WaterRefreshThread
     * still ticks but skips its refreshUi call.
     */
    var inForeground: Boolean = true

    lateinit var contentLayout: ConstraintLayout
    lateinit var backButton: ImageButton
    lateinit var settingsButton: ImageButton
    lateinit var titleView: TextView
    lateinit var statisticsButton: Button

    lateinit var totalWaterTitleView: TextView
    lateinit var totalWaterView: TextView
    lateinit var todayWaterTitleView: TextView
    lateinit var todayWaterView: TextView
    lateinit var lastWaterUsageTitleView: TextView
    lateinit var lastWaterUsageView: TextView
    lateinit var lastWaterTimeTitleView: TextView
    lateinit var lastWaterTimeView: TextView
    lateinit var waterFlowTitleView: TextView
    lateinit var waterFlowView: TextView
    lateinit var realtimeWaterUsageTitleView: TextView
    lateinit var realtimeWaterUsageView: TextView
    lateinit var realtimeWaterTimeTitleView: TextView
    lateinit var realtimeWaterTimeView: TextView

    lateinit var waterStateImage: ImageView
    /**
     * Non-null only while both panels are online and waterSwitch is on; refreshUi and onDestroy
     * interrupt it and null it out.
     */
    var refreshThread: WaterRefreshThread? = null
    var speedFlag: Boolean = false
    /**
     * Holds the latest timestamp delivered through onStatusTime.
     */
    var lastTimestamp: Long = 0
    /**
     * Replaced by the first style field only when that field is 6 characters long and
     * Color.parseColor accepts it with a leading "#".
     */
    var textColorHex: String = "FFFFFF"
    var backgroundImageUrl: String = ""
    /**
     * Parsed as hexadecimal from the second style field, so "80" gives 128 and "64" gives 100.
     */
    @JvmField var opacity: Int = 100
    /**
     * Used in place of textColorHex whenever either panel is offline or missing.
     */
    var defaultColorHex: String = "CCCCCC"
    /**
     * Holds the color int applied last, so the 14 value and title views are recolored only when
     * the chosen color changes.
     */
    var lastAppliedColor: Int = -1

    var uiHandler: UiHandler = UiHandler()

    /**
     * Set to false by handler message 3 and to true by message 4 and by
     * WaterRefreshThread.isInterrupted.
     */
    var blinkState: Boolean = true

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs008frf
    }

    /**
     * Wires the back, settings and statistics buttons; it uses views that initView binds, so it
     * relies on initView having run.
     */
    override fun initData() {
        statisticsButton.setOnTouchListener(TouchHighlightListener(this, 0))

        backButton.onClick {
            popBackStack()
        }

        // The settings screen receives the same "MID" and "addr" pair that identifies this
        // sub-device.
        settingsButton.onClick {
            val arguments = Bundle()
            arguments.putString("MID", mainId)
            arguments.putInt("addr", subAddress)
            HCS008FRFSettingsFragment().apply {
                this.arguments = arguments
                this@HCS008FRFFragment.startFragment(this)
            }
        }

        statisticsButton.onClick {
            val arguments = Bundle()
            arguments.putString("MID", mainId)
            arguments.putInt("addr", subAddress)
            // The bundle is nested under the "data" extra rather than passed as the intent's own
            // extras.
            startActivity(Intent(appContext, ChartWebActivity::class.java).apply { this.putExtra("data", arguments) })
        }
    }

    override fun initView() {
        // The presenter is created here; onResume assigns its view again before each refresh.
        presenter = SubDeviceStatusPresenter()
        presenter.view = this

        contentLayout = requireView().findViewById<ConstraintLayout>(R.id.llContent)
        statisticsButton = requireView().findViewById<Button>(R.id.btnStatistics)
        backButton = requireView().findViewById<ImageButton>(R.id.btnBack)
        settingsButton = requireView().findViewById<ImageButton>(R.id.btnSettings)
        titleView = requireView().findViewById<TextView>(R.id.tvTitle)
        totalWaterTitleView = requireView().findViewById(R.id.tvTotalWaterTitle)
        totalWaterView = requireView().findViewById(R.id.tvTotalWater)
        todayWaterTitleView = requireView().findViewById(R.id.tvTodayWaterTitle)
        todayWaterView = requireView().findViewById(R.id.tvTodayWater)
        lastWaterUsageTitleView = requireView().findViewById(R.id.tvLastWaterUsage)
        lastWaterUsageView = requireView().findViewById(R.id.tvLastWaterUsageValue)
        lastWaterTimeTitleView = requireView().findViewById<TextView>(R.id.tvLastWaterTime)
        lastWaterTimeView = requireView().findViewById<TextView>(R.id.tvLastWaterTimeValue)
        realtimeWaterUsageTitleView = requireView().findViewById<TextView>(R.id.tvRealtimeWaterUsage)
        realtimeWaterUsageView = requireView().findViewById<TextView>(R.id.tvRealtimeWaterUsageValue)
        realtimeWaterTimeTitleView = requireView().findViewById<TextView>(R.id.tvRealtimeWaterTime)
        realtimeWaterTimeView = requireView().findViewById<TextView>(R.id.tvRealtimeWaterTimeValue)
        waterFlowTitleView = requireView().findViewById<TextView>(R.id.tvWaterFlow)
        waterFlowView = requireView().findViewById<TextView>(R.id.tvWaterFlowValue)
        waterStateImage = requireView().findViewById<ImageView>(R.id.ivWaterState)

        totalWaterTitleView.text = StringResources.getText(StringKey.COMMON_TOTAL)
        todayWaterTitleView.text = StringResources.getText(StringKey.DEVICE_TODAY_WATER_USAGE)
        waterFlowTitleView.text = StringResources.getText(StringKey.DEVICE_REALTIME_WATER_FLOW)
        realtimeWaterUsageTitleView.text = StringResources.getText(StringKey.DEVICE_REALTIME_WATER_USAGE)
        realtimeWaterTimeTitleView.text = StringResources.getText(StringKey.DEVICE_CURRENT_WATER_TIME)
        lastWaterUsageTitleView.text = StringResources.getText(StringKey.DEVICE_LAST_WATER_USAGE)
        lastWaterTimeTitleView.text = StringResources.getText(StringKey.DEVICE_LAST_WATER_TIME)

        statisticsButton.text = StringResources.getText(StringKey.SENSOR_HISTORY_RECORD)

        // Always reads address 1 of the main device, whatever subAddress is.
        val firstSubDevice = Business.getSubDevice(
            mainId, 1
        )
        if (productCode == ProductModel.HCS008FRF.pCode && mainDevice != null) {
            // && binds tighter than ||, so any one of three cases qualifies: the address-1 sub
            // device is a link sub device, the main device is a link hub, or it is a link gateway.
            if (firstSubDevice != null && firstSubDevice.pcode == ProductModel.LINK_SUB_DEVICE.pCode || mainDevice != null && mainDevice!!.modelCode == ProductModel.LINK_HUB.modelCode || mainDevice != null && mainDevice!!.modelCode == ProductModel.LINK_GATEWAY.modelCode) {
                if (newDevice) {
                    // The LinkTask runs on the main looper 1000 ms later, and only for a newly
                    // added device.
                    Handler(Looper.getMainLooper()).postDelayed(
                        LinkTask(
                            subAddress, 1, presenter, mainId
                        ), 1000L
                    )
                }
            }
        }
    }

    /**
     * Receives event-bus messages on the main thread; only messages whose mode is "multi" are
     * handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.mode != "multi") return
        // Status-change, status-complete and home-update actions all lead to a full refreshUi.
        if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
            refreshUi()
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshUi()
        } else if (msg.action == Action.APP_BACKGROUND) {
            this.inForeground = false
        } else if (msg.action == Action.APP_FOREGROUND) {
            this.inForeground = true
        }
    }

    /**
     * Reloads the devices and panels from Business; if the main or sub device is missing, it
     * finishes the host activity and returns false. A true result still allows either panel to be
     * null.
     */
    fun loadDevices(): Boolean {
        this.mainDevice = Business.getMainDevice(this.mainId)
        if (this.mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return false
        } else {
            this.subDevice = Business.getSubDevice(
                this.mainId, this.subAddress
            )
            if (this.subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
                return false
            } else {
                this.subDevicePanel = Business.getSubDevicePanel(
                    Business.getDeviceList(), this.mainId, this.subAddress, 1, 0
                )
                this.mainDevicePanel = Business.getMainDevicePanel(
                    Business.getDeviceList(), this.mainId
                )
                return true
            }
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds and leaves out any zero part. For example,
     * 3725 gives 1 hour, 2 minutes and 5 seconds; 3600 gives only "1" plus the hour unit; 0 falls
     * through to "0" plus the hour unit.
     */
    fun formatDuration(s: Long): String {
        val sec = s % 60
        var min = s / 60
        val hour = min / 60
        min %= 60

        var hourStr = ""
        if (hour > 0) {
            hourStr = "${hour}${StringResources.getText(StringKey.TIME_HOUR_S)}"
        }

        var minStr = ""
        if (min > 0) {
            minStr = "${min}${StringResources.getText(StringKey.TIME_MINUTE_S)}"
        }

        var secStr = ""
        if (sec > 0) {
            secStr = "${sec}${StringResources.getText(StringKey.TIME_SECOND_S)}"
        }

        var result = "$hourStr$minStr$secStr"

        // 特殊情况：全部为0时仍显示0小时
        if (result.isEmpty()) {
            result = "0${StringResources.getText(StringKey.TIME_HOUR_S)}"
        }

        return result
    }

    /**
     * Scales every run of characters outside digits, '.' and '-' by 1.5. In "12.5L" only "L" is
     * scaled, at span 4 to 5. In "--L" the dashes count as numeric, so only "L" grows; in "- -"
     * the single space is scaled.
     */
    fun highlightUnits(text: String): SpannableStringBuilder {
        val spannable = SpannableStringBuilder()
        val numbers = arrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '-')
        spannable.append(text)

        var i = 0
        while (i < text.length) {
            if (text[i] !in numbers) {
                var j = i + 1
                while (j < text.length && text[j] !in numbers) {
                    j++
                }
                // 高亮从i到j-1的单位文本
                spannable.setSpan(
                    ScaleSpan(1.5f),
                    i,
                    j,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Jumping to j leaves i on a numeric character or at the end, so each unit run
                // gets exactly one span.
                i = j
            } else {
                i++
            }
        }
        return spannable
    }

    /**
     * Main render path. It reloads the devices, applies the style, picks the color and background,
     * chooses the units, and then fills every value view or blanks it.
     */
    fun refreshUi() {
        // Stops when loadDevices has already finished the activity, so none of the views below are
        // touched in that case.
        if (!this.loadDevices()) {
            return
        }
        // The style is comma-separated as color, opacity and background URL. A null or empty style
        // keeps the values from earlier calls. For example, "00FF00,80" sets the color to 00FF00
        // and the opacity to 128, and keeps the old URL.
        subDevice?.style?.takeIf { it.isNotEmpty() }?.let {
            val styleList = it.split(",")
            val first = styleList[0]
            if (first.length == 6) {
                try {
                    Color.parseColor("#$first")
                    textColorHex = first
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                // A non-hex second field only logs, and the previous opacity stays in place.
                if (styleList.size > 1) opacity = styleList[1].toInt(16)
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styleList.size > 2) backgroundImageUrl = styleList[2]
        }

        // The custom color is used only when both panels report isTakeOn; otherwise the grey
        // default is used.
        val textColor = if (subDevicePanel?.isTakeOn == true && mainDevicePanel?.isTakeOn == true) {
            textColorHex
        } else {
            defaultColorHex
        }
        val colorValue = Color.parseColor("#$textColor")

        if (colorValue != lastAppliedColor) {
            totalWaterView.setTextColor(colorValue)
            totalWaterTitleView.setTextColor(colorValue)
            todayWaterTitleView.setTextColor(colorValue)
            todayWaterView.setTextColor(colorValue)
            lastWaterUsageTitleView.setTextColor(colorValue)
            lastWaterUsageView.setTextColor(colorValue)
            lastWaterTimeTitleView.setTextColor(colorValue)
            lastWaterTimeView.setTextColor(colorValue)
            realtimeWaterUsageTitleView.setTextColor(colorValue)
            realtimeWaterUsageView.setTextColor(colorValue)
            realtimeWaterTimeTitleView.setTextColor(colorValue)
            realtimeWaterTimeView.setTextColor(colorValue)
            waterFlowTitleView.setTextColor(colorValue)
            waterFlowView.setTextColor(colorValue)
            lastAppliedColor = colorValue
        }

        // An offline or missing panel gets the offline background. Online, a non-empty style URL
        // is loaded as a bitmap into MaskedBackgroundCallback; otherwise the default device shape
        // is used.
        if (subDevicePanel == null || mainDevicePanel == null || !subDevicePanel!!.isTakeOn || !mainDevicePanel!!.isTakeOn) {
            contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        } else {
            if (backgroundImageUrl.isNotEmpty()) {
                val requestBuilder = Glide.with(this).asBitmap()
                requestBuilder.checkLoad(backgroundImageUrl).into(MaskedBackgroundCallback(this))
            } else {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
            }
        }

        titleView.text = subDevice?.displayName
        // With no sub panel, only the color, background and title change; the value views keep
        // their previous text.
        if (subDevicePanel != null) {
            val home = Business.mHome
            // volumeUnit 0 selects liters. Any other value, including a null home, selects
            // gallons.
            val capacityUnit = if (home?.volumeUnit == 0) {
                StringResources.getText(StringKey.UNIT_CAPACITY_L)
            } else {
                StringResources.getText(StringKey.UNIT_CAPACITY_GAL)
            }

            val flowUnit = if (home?.volumeUnit == 0) {
                StringResources.getText(StringKey.UNIT_WATER_FLOW_L)
            } else {
                StringResources.getText(StringKey.UNIT_WATER_FLOW_GAL)
            }

            // The offline branch shows "--" with units in every field, resets the image to the
            // still water icon and stops the refresh thread.
            if (mainDevicePanel?.isTakeOn != true || subDevicePanel?.isTakeOn != true) {
                totalWaterView.setText(highlightUnits("--$capacityUnit"), TextView.BufferType.SPANNABLE)
                todayWaterView.setText(highlightUnits("--$capacityUnit"), TextView.BufferType.SPANNABLE)
                waterFlowView.setText(highlightUnits("--$flowUnit"), TextView.BufferType.SPANNABLE)
                lastWaterUsageView.setText(highlightUnits("--$capacityUnit"), TextView.BufferType.SPANNABLE)
                lastWaterTimeView.setText(highlightUnits("--"), TextView.BufferType.SPANNABLE)
                realtimeWaterUsageView.setText(highlightUnits("--$capacityUnit"), TextView.BufferType.SPANNABLE)
                realtimeWaterTimeView.setText(highlightUnits("--"), TextView.BufferType.SPANNABLE)
                waterStateImage.setImageResource(R.mipmap.img_008_water)
                if (refreshThread != null) {
                    refreshThread?.interrupt()
                    refreshThread = null
                }
            } else {
                // The thread is started when waterSwitch is on and no live thread exists. A thread
                // that died from an exception is still non-null but not alive, so it is replaced
                // here.
                if (subDevicePanel?.waterSwitch == true) {
                    if (refreshThread == null || !refreshThread!!.isAlive) {
                        refreshThread?.interrupt()
                        refreshThread = null
                        refreshThread = WaterRefreshThread()
                        refreshThread!!.start()
                    }
                } else {
                    refreshThread?.interrupt()
                    refreshThread = null
                }

                val totalWaterText = if (mainDevicePanel?.isTakeOn == true && subDevicePanel?.isTakeOn == true) {
                    // A value of -1 means no reading, so "--" is shown with the unit instead of a
                    // number.
                    if (subDevicePanel!!.totalWaterUsage == -1f) {
                        "--" + capacityUnit
                    } else {
                        subDevicePanel!!.totalWaterUsage.toString() + capacityUnit
                    }
                } else {
                    "--" + capacityUnit
                }
                totalWaterView.setText(highlightUnits(totalWaterText), TextView.BufferType.SPANNABLE)

                val todayWaterText = if (mainDevicePanel?.isTakeOn == true && subDevicePanel?.isTakeOn == true) {
                    if (subDevicePanel!!.todayWaterUsage == -1f) {
                        "--" + capacityUnit
                    } else {
                        subDevicePanel!!.todayWaterUsage.toString() + capacityUnit
                    }
                } else {
                    "--" + capacityUnit
                }
                todayWaterView.setText(highlightUnits(todayWaterText), TextView.BufferType.SPANNABLE)

                val waterFlowText = subDevicePanel!!.waterRealSpeed.toString() + flowUnit

                // The animated watering GIF is loaded only while the real speed is positive and
                // the host activity exists and is not finishing; otherwise the still image is
                // shown.
                if (subDevicePanel!!.waterRealSpeed > 0f) {
                    appContext
                    if (waterStateImage.context != null) {
                        val activity = ReactViewUtils.getHomGarActivity(this)
                        if (activity != null && !activity.isFinishing) {
                            val ctx = appContext

                            Glide.with(ctx).asGif().load(R.mipmap.img_008_watering)
                                .placeholder(R.mipmap.img_008_water).into(waterStateImage)
                        }
                    }
                } else {
                    waterStateImage.setImageResource(R.mipmap.img_008_water)
                }
                waterFlowView.setText(highlightUnits(waterFlowText), TextView.BufferType.SPANNABLE)

                val realtimeWaterUsageText = if (subDevicePanel!!.currentWaterUsage == -1f) {
                    "--$capacityUnit"
                } else {
                    // A zero reading with waterSwitch off shows "- -" with no unit. With the
                    // switch on, 0 is shown with the unit.
                    if (subDevicePanel!!.currentWaterUsage == 0f && !subDevicePanel!!.waterSwitch) {
                        "- -"
                    } else {
                        "${subDevicePanel!!.currentWaterUsage}$capacityUnit"
                    }
                }
                realtimeWaterUsageView.setText(highlightUnits(realtimeWaterUsageText), TextView.BufferType.SPANNABLE)

                val realtimeWaterTimeText = if (subDevicePanel!!.currentWaterDuration == -1L) {
                    "--"
                } else {
                    // Same rule as the usage field. -1 shows "--", and 0 with the switch off shows
                    // "- -"; any other value goes through formatDuration, so 125 shows 2 minutes
                    // and 5 seconds.
                    if (subDevicePanel!!.currentWaterDuration == 0L && !subDevicePanel!!.waterSwitch) "- -"
                    else formatDuration(subDevicePanel!!.currentWaterDuration)
                }
                realtimeWaterTimeView.setText(highlightUnits(realtimeWaterTimeText), TextView.BufferType.SPANNABLE)

                val lastWaterUsageText = if (subDevicePanel!!.lastWaterUsage == -1f) {
                    "--$capacityUnit"
                } else {
                    "${subDevicePanel!!.lastWaterUsage}$capacityUnit"
                }
                lastWaterUsageView.setText(highlightUnits(lastWaterUsageText), TextView.BufferType.SPANNABLE)

                // Unlike the realtime duration, a 0 here is not special-cased, so formatDuration
                // renders it as "0" plus the hour unit.
                val lastWaterTimeText = if (subDevicePanel!!.lastWaterDuration == -1L) {
                    "--"
                } else {
                    formatDuration(subDevicePanel!!.lastWaterDuration)
                }
                lastWaterTimeView.setText(highlightUnits(lastWaterTimeText), TextView.BufferType.SPANNABLE)
            }
        }
    }

    /**
     * The "id" argument must be "<mainId>_<address>" with an integer address. For example, "a1_3"
     * gives mainId "a1" and subAddress 3.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = requireArguments().getString("id")
        if (id != null && id.isNotEmpty()) {
            mainId = id.split("_")[0]
            subAddress = id.split("_")[1].toInt()
        }
        newDevice = requireArguments().getBoolean("new_device")
        productCode = requireArguments().getInt("pCode")
        // Loading here fills mainDevice before initView checks it when deciding on a LinkTask.
        loadDevices()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Messages the thread already queued would refresh the destroyed screen, so they go too.
        uiHandler.removeCallbacksAndMessages(null)
        // Interrupting sets the thread's stopped flag, so its loop ends even if the interrupt
        // arrives outside sleep.
        if (refreshThread != null && refreshThread!!.isAlive) {
            refreshThread?.interrupt()
            refreshThread = null
        }
    }

    /**
     * The presenter's view is set again on each resume before the screen is redrawn from current
     * data.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        refreshUi()
    }

    // Every 3 s alternates the handler messages 3 and 4 while watering
    inner class WaterRefreshThread : Thread() {
        /**
         * Set by interrupt; run checks it both before and after each sleep.
         */
        var stopped = false
        /**
         * Its parity picks the message. The first tick (count 1) sends 4, the second sends 3, and
         * so on.
         */
        var count = 0

        override fun interrupt() {
            stopped = true
            super.interrupt()
        }

        /**
         * Returns the thread's interrupt status and, as a side effect, sets blinkState back to
         * true.
         */
        override fun isInterrupted(): Boolean {
            blinkState = true
            return super.isInterrupted()
        }

        /**
         * Any exception, including the InterruptedException from sleep, logs and ends the thread.
         * refreshUi can start a new one later.
         */
        override fun run() {
            super.run()
            while (!stopped) {
                try {
                    sleep(3000L)
                    if (stopped) break
                    count++
                    if (count % 2 == 0) {
                        uiHandler.sendEmptyMessage(3)
                    } else {
                        uiHandler.sendEmptyMessage(4)
                    }
                    // The refresh is posted onto the activity's UI thread because this loop runs
                    // on a worker thread.
                    if (inForeground) {
                        ReactViewUtils.getHomGarActivity(this@HCS008FRFFragment)?.runOnUiThread {
                            refreshUi()
                        }
                    }
                } catch (e: InterruptedException) {
                    Logger.logError(TAG, "isInterrupt")
                    return
                } catch (e: Exception) {
                    Logger.logError(TAG, e.stackTraceToString())
                    return
                }
            }
        }
    }

    /**
     * Uses the no-argument Handler constructor, so it serves the looper of the thread that
     * constructs the fragment.
     */
    @SuppressLint("HandlerLeak")
    inner class UiHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Messages 1 and 2 set speedFlag false and true; 3 and 4 set blinkState false and
            // true. Each case then calls refreshUi, and other codes are ignored.
            when (msg.what) {
                1 -> {
                    synchronized(speedFlag as Any) {
                        speedFlag = false
                        refreshUi()
                    }
                }

                2 -> {
                    synchronized(speedFlag as Any) {
                        speedFlag = true
                        refreshUi()
                    }
                }

                3 -> {
                    synchronized(blinkState as Any) {
                        blinkState = false
                        refreshUi()
                    }
                }

                4 -> {
                    synchronized(blinkState as Any) {
                        blinkState = true
                        refreshUi()
                    }
                }
            }
        }
    }

    /**
     * Called by the presenter; it stores the timestamp and redraws on the UI thread. Nothing is
     * redrawn when there is no host activity.
     */
    override fun onStatusTime(timestamp: Long) {
        lastTimestamp = timestamp
        ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
            this.refreshUi()
        }
    }

    /**
     * Same UI-thread redraw as onStatusTime, without storing anything.
     */
    override fun onStatusUpdated() {
        ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
            this.refreshUi()
        }
    }

    companion object {
        const val defaultIndex: Int = 0
    }
}
