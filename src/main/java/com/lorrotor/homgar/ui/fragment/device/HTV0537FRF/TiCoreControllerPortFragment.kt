/*
 * Shows and controls one port of a sub device that hangs off a main device. onCreate reads the
 * MID, addr and port arguments, and loadDevices looks up both devices and their live panels
 * through Business. refreshView then colours the views and chooses which of three areas is
 * visible: the status text, the remaining-time ring or the next-plan block. It decides from the
 * battery, online and workMode values. refreshView runs on resume, on EventBus status events and
 * every 5 seconds through RefreshThread and handler, and it does nothing unless the fragment is
 * resumed. Button clicks send mode and rain-delay changes through DeviceSettingPresenter; the
 * DeviceSettingView callbacks onDeviceOperated and updateDuration record the operation and show
 * the result.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.activity.ReactViewUtils
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import ui.setClickListener
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.ui.widget.dialog.DelayToastDialog
import app.device.DeviceSettingPresenter
import app.dialog.CommonUtils
import app.dialog.MiscUtils.showHintDialog
import app.dialog.MiscUtils.showToast
import app.dialog.DurationPickerDialog
import listener.ButtonTouchListener
import app.touch2.FragmentTouchListener
import app.device.mvp.DeviceSettingView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import res.getTintedDrawable
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.listeners.AlphaTouchListener
import app.helpers.AppUtils

class TiCoreControllerPortFragment : BaseMvpFragment<DeviceSettingPresenter>(), DeviceSettingView {
    /**
     * Each span class gets its own instance per render because a span object set twice on one
     * Spannable is moved, not copied, so one shared span could cover only one of the hour, minute
     * and second ranges.
     */
    internal class HourTimeSpan(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)
    internal class MinuteTimeSpan(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)
    internal class SecondTimeSpan(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)

    /**
     * Stays empty until onCreate copies the "MID" argument; loadDevices uses it as the lookup key
     * for both devices.
     */
    var mid: String = ""
    /**
     * Sub device address within the main device; replaced in onCreate from the "addr" argument.
     */
    var addr: Int = 1
    /**
     * Port on the sub device that this screen controls; replaced in onCreate from the "port"
     * argument and passed to every port-specific lookup and command.
     */
    var port: Int = 1
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * Live state of the gateway; its isTakeOn must be true, together with the sub panel's, for the
     * port to count as online.
     */
    private var mainDevicePanel: DevicePanel? = null
    /**
     * Live state of this port. Its bat, isTakeOn, workMode and irrigationEndTime drive every
     * visibility decision in refreshView and updateRemainTime.
     */
    private var subDevicePanel: DevicePanel? = null
    /**
     * Loaded in initView and tinted in each refreshView; shown in ivWateringStatus while workMode
     * is 1.
     */
    private lateinit var irrigationAnimDrawable: AnimationDrawable
    /**
     * Loaded in initView; shown and started while workMode is 2.
     */
    private lateinit var mistAnimDrawable: AnimationDrawable
    /**
     * Created with the fragment, started at the end of initView and interrupted in onDestroy.
     */
    private val refreshThread: RefreshThread = RefreshThread()

    lateinit var btnContinuous: Button
    lateinit var btnPlan: Button
    lateinit var btnRainDelay: Button
    private lateinit var tvNextWork: TextView
    private lateinit var tvRemainWatering: TextView
    private lateinit var tvName: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvRemainTime: TextView
    private lateinit var ivWateringStatus: ImageView
    private lateinit var remainTimeView: ConstraintLayout
    private lateinit var tvStatus: TextView
    private lateinit var nextPlanView: ConstraintLayout
    private lateinit var bgRing: ImageView
    private lateinit var tvNextPlanHint: TextView
    private lateinit var llRainDelayHint: LinearLayout
    private lateinit var ivRainDelay: ImageView
    private lateinit var tvRainDelayHint: TextView
    /**
     * Six hex digits without '#'. refreshView overwrites it with the first comma-separated entry
     * of the sub device style when that entry is six characters and parses as a colour.
     */
    private var textColor = "FFFFFF"
    /**
     * Colour used instead of textColor whenever either panel is missing or offline, so offline
     * state shows in grey.
     */
    private val defaultColor = "CCCCCC"
    /**
     * At most one rain-delay toast is kept here; updateDuration and onDestroy dismiss it before
     * dropping the reference.
     */
    private var delayToastDialog: DelayToastDialog? = null

    // Posts a refresh to the main thread every 5 seconds until interrupted
    inner class RefreshThread : Thread() {
        /**
         * Checked once per loop pass. interrupt sets it before waking the sleep, so the loop exits
         * right after the InterruptedException is logged.
         */
        var stopped = false

        override fun interrupt() {
            stopped = true
            super.interrupt()
        }

        /**
         * Sends message 1 every 5 seconds to handler; the handler runs refreshView on its own
         * thread, so this background thread never touches views.
         */
        override fun run() {
            super.run()
            while (!stopped) {
                try {
                    sleep(5000)
                    handler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    Logger.logError(TAG, "PlanThread is interrupt")
                }
            }
        }
    }

    /**
     * Records the last operation time under the sub device's mid and sid, the same key the
     * continuous button passes to Business.canOperateDevice before it sends another command.
     */
    override fun onDeviceOperated() {
        subDevice?.let { device ->
            Business.setLastOperateTime(device.mid ?: "", device.sid)
        }
    }

    /**
     * Wires the three buttons. All click paths read the fields filled by loadDevices, so they see
     * the state from the last refresh.
     */
    override fun initData() {
        // Guards run in order and stop at the first failure: gateway enabled flag must equal 1,
        // battery must not be the no-power value 3, both panels must be online, and Business must
        // allow another operation on this sub device.
        this.btnContinuous.setClickListener {
            val main = this.mainDevice
            val _main_enable = main?.enabled
            val main_enable: Boolean = main != null && _main_enable != null && _main_enable == 1
            if (!main_enable) {
                showToast(
                    TextManager, StringKey.GATEWAY_DISABLE_HINT
                )
                return@setClickListener
            }

            if (this.subDevicePanel?.bat == 3) {
                showToast(
                    TextManager, StringKey.CONTROLLER_NO_POWER
                )
                return@setClickListener
            }

            if (!(this.mainDevicePanel?.isTakeOn == true && this.subDevicePanel?.isTakeOn == true)) {
                showToast(
                    TextManager, StringKey.DEVICE_OFFLINE
                )
                return@setClickListener
            }

            // Unlike the guards above, this one reports through UtilityHelper.dispatchResult
            // rather than showToast.
            if (!Business.canOperateDevice(this.subDevice?.mid ?: "", this.subDevice?.sid)) {
                UtilityHelper.dispatchResult(
                    TextManager, StringKey.FREQUENTLY_OPERATE_HINT
                )
                return@setClickListener
            }

            // Action depends on the current mode: idle (0) opens a duration picker to start
            // watering, while 1 or 2 asks for confirmation and then stops. Any other or null mode
            // makes the click do nothing.
            when (this.subDevicePanel?.workMode) {
                0 -> {
                    // The picker starts at the port's saved duration. It falls back to 600 when
                    // the port has no parameter string, the string yields no ControllerPortParam,
                    // or its duration is null.
                    val duration: Int = ControllerPortParam.getPortParam(
                        this.subDevice?.getPortParamByPort(this.port) ?: ""
                    )?.duration ?: 600

                    DurationPickerDialog(
                        this.appContext, duration
                    ).showWithConfirmListener { min: Int ->
                        // Mode 1 waters the port for the chosen duration.
                        this.presenter.setDeviceMode(
                            this.addr, this.port, 1, min, this.mid, this.mainDevice?.iotId ?: ""
                        )
                    }
                }

                1 -> {
                    // Same confirmation dialog and text as the mist case; only the confirm action
                    // class differs, and both send the same stop command.
                    val watering = HintDialog.DialogBuilder(
                        this.appContext
                    )
                    showHintDialog(
                        TextManager,
                        StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT, watering
                    )
                    watering.setConfirmListener(
                        TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        this.StopIrrigationListener()
                    )
                    watering.fitHintGravity(false).show()
                }

                2 -> {
                    val mist = HintDialog.DialogBuilder(
                        this.appContext
                    )
                    showHintDialog(
                        TextManager,
                        StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT, mist
                    )
                    mist.setConfirmListener(
                        TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        this.StopMistListener()
                    )
                    mist.fitHintGravity(false).show()
                }
            }
        }

        // Opens the plan screen for this port. The argument keys MID, addr and port match those
        // onCreate reads, and iot_id carries the gateway id. Nothing happens while mainDevice is
        // null.
        this.btnPlan.setClickListener {
            if (this.mainDevice != null) {
                val fragmentArgs = Bundle()
                fragmentArgs.putString("MID", this.mid)
                fragmentArgs.putInt("addr", this.addr)
                fragmentArgs.putInt("port", this.port)
                fragmentArgs.putString("iot_id", this.mainDevice?.iotId)
                val fragment = TiCoreControllerPortPlanFragment()
                fragment.arguments = fragmentArgs
                addFragment(fragment)
            }
        }

        // Toggles rain delay. If the port param has an open rainDelayDate, it offers to cancel;
        // otherwise it offers 24/48/72 hour choices. param can be null only on the select path,
        // because the cancel path requires it.
        this.btnRainDelay.setClickListener {
            val param: ControllerPortParam? =
                ControllerPortParam.getPortParam(this.subDevice?.getPortParamByPort(this.port) ?: "")
            val isRainDelayTurnOn: Boolean = param != null && param.rainDelayDate != null && param.rainDelayDate!!.isOpen
            if (isRainDelayTurnOn) {
                val builder = HintDialog.DialogBuilder(
                    this.appContext
                )
                showHintDialog(
                    TextManager,
                    StringKey.IRRIGATION_DELAY_CANCEL_HINT, builder
                )
                builder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    this.RainDelayConfirmListener(param)
                )
                builder.fitHintGravity(
                    false
                ).show()
            } else {
                val builder = RainDelaySelectDialog.DialogBuilder(
                    this.appContext
                )
                builder.setOnConfirmListener(this.RainDelayConfirmAction(param))
                builder.dialog.show()
            }
        }

        this.btnContinuous.setOnTouchListener(
            AlphaTouchListener(
                this, 2
            )
        )
        this.btnPlan.setOnTouchListener(
            ButtonTouchListener(
                this, 5
            )
        )
        this.btnRainDelay.setOnTouchListener(
            FragmentTouchListener(
                this, 2
            )
        )
    }

    /**
     * Must run before initData and any refresh, because it creates the presenter and binds every
     * lateinit view those methods use. It also builds two-state button icons and starts the
     * periodic refresh.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initView() {
        presenter = DeviceSettingPresenter()
        presenter.view = this
        btnContinuous = requireView().findViewById<Button>(
            R.id.btnContinuous
        )
        btnRainDelay = requireView().findViewById<Button>(
            R.id.btnRainDelay
        )
        btnPlan = requireView().findViewById<Button>(
            R.id.btnPlan
        )
        tvNextWork = requireView().findViewById<TextView>(
            R.id.tvNextWork
        )
        tvRemainWatering = requireView().findViewById<TextView>(
            R.id.tvRemainWatering
        )
        tvName = requireView().findViewById<TextView>(
            R.id.tvName
        )
        tvDate = requireView().findViewById<TextView>(
            R.id.tvDate
        )
        tvTime = requireView().findViewById<TextView>(
            R.id.tvTime
        )
        tvStatus = requireView().findViewById<TextView>(
            R.id.tvStatus
        )
        tvRemainTime = requireView().findViewById<TextView>(
            R.id.tvRemainTime
        )
        ivWateringStatus = requireView().findViewById<ImageView>(
            R.id.ivWateringStatus
        )
        remainTimeView = requireView().findViewById<ConstraintLayout>(
            R.id.remainTimeView
        )
        nextPlanView = requireView().findViewById<ConstraintLayout>(
            R.id.nextPlanView
        )
        bgRing = requireView().findViewById<ImageView>(
            R.id.bgRing
        )
        tvNextPlanHint = requireView().findViewById<TextView>(
            R.id.tvNextPlanHint
        )
        llRainDelayHint = requireView().findViewById<LinearLayout>(
            R.id.llRainDelayHint
        )
        ivRainDelay = requireView().findViewById<ImageView>(
            R.id.ivRainDelay
        )
        tvRainDelayHint = requireView().findViewById<TextView>(
            R.id.tvRainDelayHint
        )

        // Unselected state shows the plain icon and selected state the tinted one. refreshView
        // sets btnContinuous.isSelected while watering or misting, so the icon colour follows the
        // port state.
        val stateDrawable: StateListDrawable = StateListDrawable()
        stateDrawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            appContext.getDrawable(R.mipmap.btn_continuous_ti_core)
        )
        stateDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            appContext.getTintedDrawable(R.mipmap.btn_continuous_ti_core)
        )
        // setCompoundDrawables draws using the drawable's own bounds, so without setBounds the
        // icon would have zero size and not appear.
        stateDrawable.setBounds(0, 0, stateDrawable.minimumWidth, stateDrawable.minimumHeight)
        btnContinuous.setCompoundDrawables(null, stateDrawable, null, null)

        val rainDelayStateDrawable: StateListDrawable = StateListDrawable()
        rainDelayStateDrawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            appContext.getDrawable(R.mipmap.img_rain_delay_ti_core)
        )
        rainDelayStateDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            appContext.getTintedDrawable(R.mipmap.img_rain_delay_ti_core)
        )
        // Same reason as for the continuous icon: the bounds must be set before
        // setCompoundDrawables.
        rainDelayStateDrawable.setBounds(
            0, 0, rainDelayStateDrawable.minimumWidth, rainDelayStateDrawable.minimumHeight
        )
        btnRainDelay.setCompoundDrawables(null, rainDelayStateDrawable, null, null)

        irrigationAnimDrawable = resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        mistAnimDrawable = resources.getDrawable(R.drawable.bg_watering_mist) as AnimationDrawable
        refreshThread.start()
    }

    /**
     * Delivered on the main thread, so the view updates here need no handler. Events that fail the
     * matchesMode check are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (!matchesMode(msg, "msg", "multi")) {
            return
        }
        // A work-time tick only redraws the countdown and skips it while the battery reports the
        // no-power value 3. Status changes, completion and home refreshes reload everything
        // through refreshView.
        if (msg.action === Action.UPDATE_WORK_TIME) {
            if (subDevicePanel?.bat != 3) {
                updateRemainTime()
            }
            return
        }
        if (msg.action === Action.UPDATE_STATUS_CHANGE
            || msg.action === Action.UPDATE_STATUS_COMPLETE
        ) {
            Logger.logError(
                TAG,
                "UPDATE_STATUS_CHANGE"
            )
            refreshView()
            return
        }
        if (msg.action === Action.UPDATE_HOME_FRAGMENT) {
            refreshView()
        }
    }

    /**
     * Fetches fresh device objects from Business on each call. If either device is gone, it
     * finishes the host activity and returns early, leaving both panel fields holding their
     * previous values.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(this.mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(
            this.mid, this.addr
        )
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        mainDevicePanel = Business.getMainDevicePanel(
            Business.deviceList, this.mid
        )
        // The sub panel is looked up per port, so two ports of one sub device get separate panels.
        subDevicePanel = Business.getSubDevicePanel(
            Business.deviceList, this.mid, this.addr, port, 0
        )
    }

    /**
     * Renders the countdown as HH:MM:SS and the next-plan hint line. It returns early if the
     * fragment is not resumed or has no sub panel.
     */
    private fun updateRemainTime() {
        if (!this.isResumed) {
            return
        }
        if (this.subDevicePanel == null) {
            return
        }
        val hourSpan = HourTimeSpan(this.appContext)
        val minuteSpan = MinuteTimeSpan(this.appContext)
        val secondSpan = SecondTimeSpan(this.appContext)
        val builder = SpannableStringBuilder()
        // irrigationEndTime is compared against epoch seconds. For example, an end 3725 seconds
        // away gives second 5, minute 62 % 60 = 2 and hour 1, shown as "01:02:05".
        val seconds: Long =
            this.subDevicePanel!!.irrigationEndTime - (System.currentTimeMillis() / 1000)
        if (seconds >= 0) {
            try {
                var second: Long = seconds % 60
                var minute: Long = (seconds / 60) % 60
                var hour: Long = (seconds / 60) / 60
                val secondStr = if (second < 10) "0$second" else second.toString()
                val minuteStr = if (minute < 10) "0$minute" else minute.toString()
                val hourStr = if (hour < 10) "0$hour" else hour.toString()
                builder.append("$hourStr:$minuteStr:$secondStr")
                // Span ranges 0-2, 3-5 and 6-8 are the hour, minute and second digits of an
                // eight-character HH:MM:SS string.
                builder.setSpan(hourSpan, 0, 2, 0)
                builder.setSpan(minuteSpan, 3, 5, 0)
                builder.setSpan(secondSpan, 6, 8, 0)
                tvRemainTime.setText(builder, TextView.BufferType.SPANNABLE)
                // Brings the countdown forward only when another area is showing or the countdown
                // is hidden, and only while both panels are online and the mode is not idle.
                if ((remainTimeView.visibility != View.VISIBLE || tvStatus.visibility == View.VISIBLE || nextPlanView.visibility == View.VISIBLE)
                    && this.subDevicePanel!!.isTakeOn && (this.mainDevicePanel != null && this.mainDevicePanel!!.isTakeOn) && this.subDevicePanel!!.workMode != 0
                ) {
                    remainTimeView.visibility = View.VISIBLE
                    tvStatus.visibility = View.GONE
                    nextPlanView.visibility = View.GONE
                }
            } catch (e: NumberFormatException) {
                builder.append("--:--:--")
                builder.setSpan(hourSpan, 0, 2, 0)
                builder.setSpan(minuteSpan, 3, 5, 0)
                builder.setSpan(secondSpan, 6, 8, 0)
                tvRemainTime.setText(builder, TextView.BufferType.SPANNABLE)
            }
        } else {
            // An end time already in the past shows zeros instead of a negative countdown.
            builder.append("00:00:00")
            builder.setSpan(hourSpan, 0, 2, 0)
            builder.setSpan(minuteSpan, 3, 5, 0)
            builder.setSpan(secondSpan, 6, 8, 0)
            tvRemainTime.setText(builder, TextView.BufferType.SPANNABLE)
        }

        // The next plan time is computed relative to the current watering end time, or 0 when
        // there is no panel value.
        val nextPlanTimeStr: String = this.subDevice?.getPortNextPlanTimeNew(
            this.port, (this.subDevicePanel?.irrigationEndTime ?: 0L)
        ) ?: ""
        if (nextPlanTimeStr.isNotEmpty()) {
            try {
                // The string is read by position: year 0-4, month 5-7, day 8-10, hour 11-13 and
                // minute 14-16, with the characters at 4, 7, 10 and 13 skipped as separators. A
                // non-numeric field makes toInt throw NumberFormatException, which hides the hint.
                val ys = nextPlanTimeStr.substring(0, 4)
                val ms = nextPlanTimeStr.substring(5, 7)
                val ds = nextPlanTimeStr.substring(8, 10)
                val hs = nextPlanTimeStr.substring(11, 13)
                val mis = nextPlanTimeStr.substring(14, 16)
                val calendar = java.util.Calendar.getInstance()
                calendar.set(java.util.Calendar.YEAR, ys.toInt())
                // Calendar months are zero-based, so the parsed month is reduced by one.
                calendar.set(java.util.Calendar.MONTH, ms.toInt() - 1)
                calendar.set(java.util.Calendar.DAY_OF_MONTH, ds.toInt())
                calendar.set(java.util.Calendar.HOUR_OF_DAY, hs.toInt())
                calendar.set(java.util.Calendar.MINUTE, mis.toInt())

                val datetimeText: String = DateFormatter.formatDateTimeOf(
                    Business.mHome?.dateFormat, calendar.time
                )

                // Time unit 1 selects a 12-hour clock. Hour 00 becomes "12" morning, 09 stays "09"
                // morning, 12 stays "12" afternoon, and 13 becomes "01" afternoon. isApmStart puts
                // the morning/afternoon word before or after the time.
                val timeText: String = if (Business.mHome?.timeUnit == 1) {
                    val hour = hs.toInt()
                    val dayNight = TextManager
                        .getText(if (hour < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON)
                    val hourNum = if (hour < 12) {
                        if (hour == 0) "12" else if (hour < 10) "0$hour" else hour.toString()
                    } else {
                        if (hour == 12) "12" else (hour - 12).let { if (it < 10) "0$it" else it.toString() }
                    }
                    if (Business.languageBean.isApmStart) "$dayNight $hourNum:$mis"
                    else "$hourNum:$mis $dayNight"
                } else {
                    "$hs:$mis"
                }
                // For zh-CN the label is joined with a full-width colon; every other language uses
                // an ASCII colon.
                val nextPlanHintText =
                    TextManager.getText(StringKey.NEXT_PLAN_TIME) + (if (Business.language == "zh-CN") "：" else ":") + datetimeText + " " + timeText
                // Text and marquee settings are applied only when the text changes or the hint was
                // hidden, so the scrolling is not restarted on every countdown tick.
                if (tvNextPlanHint.text.toString() != nextPlanHintText || tvNextPlanHint.visibility == View.GONE) {
                    tvNextPlanHint.visibility = View.VISIBLE
                    tvNextPlanHint.text = nextPlanHintText
                    // A marquee scrolls only in single-line mode while the view is selected and
                    // focusable, so all of these are set together.
                    tvNextPlanHint.ellipsize = TextUtils.TruncateAt.MARQUEE
                    tvNextPlanHint.setSingleLine(true)
                    tvNextPlanHint.isSelected = true
                    tvNextPlanHint.isFocusable = true
                    tvNextPlanHint.isFocusableInTouchMode = true
                }
            } catch (e: NumberFormatException) {
                tvNextPlanHint.visibility = View.GONE
            }
        } else {
            tvNextPlanHint.visibility = View.GONE
        }
    }

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> refreshView()
            }
        }
    }

    /**
     * Arguments are required here; requireArguments throws if the fragment was created without a
     * bundle. The devices are loaded before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.mid = requireArguments().getString("MID", "")
        this.addr = requireArguments().getInt("addr")
        this.port = requireArguments().getInt("port")
        this.loadDevices()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the 5-second loop so no further refresh messages are posted.
        refreshThread.interrupt()
        if (delayToastDialog != null && delayToastDialog!!.isShowing) {
            delayToastDialog!!.dismiss()
            delayToastDialog!!.cancel()
            delayToastDialog = null
        }
    }

    /**
     * Re-attaches the presenter view and resets all labels from TextManager on every resume, then
     * refreshes once straight away rather than waiting for the next 5-second tick.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this

        setTextFromResult(
            TextManager, StringKey.CONTROLLER_NEXT_IRRIGATION_TIME, tvNextWork
        )
        tvRemainWatering.setText(
            TextManager.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        )
        btnContinuous.setText(
            TextManager.getText(StringKey.CONTROLLER_IRRIGATION)
        )
        btnPlan.setText(
            TextManager.getText(StringKey.PLAN_TITLE)
        )
        btnRainDelay.setText(
            TextManager.getText(StringKey.IRRIGATION_DELAY)
        )
        tvRainDelayHint.setText(
            TextManager.getText(StringKey.IRRIGATION_DELAY_TURN_ON_HINT)
        )
        refreshView()
    }

    /**
     * Reloads the devices, then applies colour, name, status area, animation and rain-delay state.
     * The early return also drops refresh messages that arrive while the fragment is not resumed.
     */
    private fun refreshView() {
        if (!this.isResumed) {
            return
        }
        this.loadDevices()

        val style = subDevice?.style
        if (!style.isNullOrEmpty()) {
            // Only the first style entry is checked; Color.parseColor throws
            // IllegalArgumentException for an invalid hex value, and then textColor keeps its last
            // good value.
            val styles = style.split(",")
            if (styles[0].length == 6) {
                try {
                    Color.parseColor("#" + styles[0])
                    textColor = styles[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            if (styles.size > 1) {
                val iconColor = styles[1]
            }
        }

        // Every tinted view and animation receives one colour: the style colour when both panels
        // are online, otherwise the grey default.
        val currentColor = AppUtils.parseColorString('#', if (subDevicePanel?.isTakeOn == true && mainDevicePanel?.isTakeOn == true) textColor else defaultColor)
        irrigationAnimDrawable.setColorFilter(PorterDuffColorFilter(currentColor, PorterDuff.Mode.SRC_IN))
        mistAnimDrawable.setColorFilter(PorterDuffColorFilter(currentColor, PorterDuff.Mode.SRC_IN))
        ivRainDelay.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN)
        bgRing.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN)
        tvNextWork.setTextColor(currentColor)
        tvRemainWatering.setTextColor(currentColor)
        tvName.setTextColor(currentColor)
        tvDate.setTextColor(currentColor)
        tvTime.setTextColor(currentColor)
        tvStatus.setTextColor(currentColor)
        tvRemainTime.setTextColor(currentColor)
        tvNextPlanHint.setTextColor(currentColor)
        tvRainDelayHint.setTextColor(currentColor)
        Color.parseColor("#" + (if (subDevicePanel?.isTakeOn == true && mainDevicePanel?.isTakeOn == true) textColor else defaultColor))

        subDevice?.let { device ->
            tvName.text = if (device.getDescByPort(port).isNullOrEmpty()) "" else subDevice?.getDescByPort(port)
        }
        // Starts from the offline text; the branches below replace it for no power and for the
        // online case, so the offline branch keeps it.
        setTextFromResult(TextManager, StringKey.STATUS_OFFLINE, tvStatus)
        // Exactly one of status text, next-plan block and countdown is meant to be visible.
        // Battery value 3 takes precedence over online state, and the online branch chooses by
        // workMode.
        if (subDevicePanel != null) {
            when {
                subDevicePanel?.bat == 3 -> {
                    tvStatus.text = TextManager.getText(StringKey.CONTROLLER_NO_POWER)
                    tvStatus.visibility = View.VISIBLE
                    btnContinuous.isSelected = false
                    nextPlanView.visibility = View.GONE
                    remainTimeView.visibility = View.GONE
                }

                mainDevicePanel?.isTakeOn != true || subDevicePanel?.isTakeOn != true -> {
                    tvStatus.visibility = View.VISIBLE
                    btnContinuous.isSelected = false
                    nextPlanView.visibility = View.GONE
                    remainTimeView.visibility = View.GONE
                }
                else -> {
                    tvStatus.text = TextManager.getText(StringKey.NO_CURRENT_WATERING_SCHEDULE)
                    // Modes not listed here, including null, set the status text but leave the
                    // visibility of all three areas unchanged.
                    when (subDevicePanel?.workMode) {
                        // Watering: the button turns selected, the countdown shows and the
                        // irrigation animation runs with the mist animation stopped.
                        1 -> {
                            btnContinuous.isSelected =
                                (mainDevicePanel?.isTakeOn == true && subDevicePanel?.isTakeOn == true)
                            updateRemainTime()
                            remainTimeView.visibility = View.VISIBLE
                            tvStatus.visibility = View.GONE
                            nextPlanView.visibility = View.GONE
                            ivWateringStatus.setImageDrawable(irrigationAnimDrawable)
                            irrigationAnimDrawable.start()
                            mistAnimDrawable.stop()
                        }

                        // Idle: both animations stop and the status text shows. If a next plan
                        // time parses, the date and time views replace the status text.
                        0 -> {
                            updateRemainTime()
                            irrigationAnimDrawable.stop()
                            mistAnimDrawable.stop()
                            tvStatus.visibility = View.VISIBLE
                            remainTimeView.visibility = View.GONE
                            nextPlanView.visibility = View.GONE
                            btnContinuous.isSelected = false
                            if (subDevicePanel?.bat == 3) {
                                tvStatus.text = TextManager.getText(StringKey.CONTROLLER_NO_POWER)
                            } else {
                                // Uses the same character positions as the hint parsing in
                                // updateRemainTime. An empty result or a non-numeric field leaves
                                // the status text showing.
                                val nextPlanTime = subDevice?.getPortNextPlanTime(port).orEmpty()
                                if (nextPlanTime.isNotEmpty()) {
                                    try {
                                        val year = nextPlanTime.substring(0, 4)
                                        val month = nextPlanTime.substring(5, 7)
                                        val day = nextPlanTime.substring(8, 10)
                                        val hour = nextPlanTime.substring(11, 13)
                                        val minute = nextPlanTime.substring(14, 16)
                                        val calendar: java.util.Calendar =
                                            java.util.Calendar.getInstance()
                                        calendar.set(
                                            java.util.Calendar.YEAR, year.toInt()
                                        )
                                        calendar.set(
                                            java.util.Calendar.MONTH, month.toInt() - 1
                                        )
                                        calendar.set(
                                            java.util.Calendar.DAY_OF_MONTH, day.toInt()
                                        )
                                        calendar.set(
                                            java.util.Calendar.HOUR_OF_DAY, hour.toInt()
                                        )
                                        calendar.set(
                                            java.util.Calendar.MINUTE, minute.toInt()
                                        )
                                        tvDate.text = DateFormatter.formatDateTimeOf(
                                            Business
                                                .mHome?.dateFormat, calendar.time
                                        )
                                        if (Business.mHome?.timeUnit == 1) {
                                            val hh = hour.toInt()
                                            val TimeOf = if (hh < 12) StringKey.DAY_MORNING
                                            else StringKey.DAY_AFTERNOON
                                            val Text =
                                                TextManager.getText(TimeOf)
                                            // Same 12-hour conversion as in updateRemainTime; for
                                            // example, hour 00 gives "12" and hour 15 gives "03".
                                            val RealTime =
                                                if (hh < 12) (if (hh == 0) "12" else if (hh < 10) "0$hh" else hh.toString())
                                                else (if (hh == 12) "12" else (hh - 12).let { if (it < 10) "0$it" else it.toString() })
                                            if (Business.languageBean.isApmStart) tvTime.text =
                                                "$Text $RealTime:$minute"
                                            else tvTime.text = "$RealTime:$minute $Text"
                                        } else {
                                            tvTime.text = "$hour:$minute"
                                        }
                                        nextPlanView.visibility = View.VISIBLE
                                        remainTimeView.visibility = View.GONE
                                        tvStatus.visibility = View.GONE
                                    } catch (e: NumberFormatException) {
                                        CommonUtils.logNumberFormatError(
                                            e, Logger.instance, TAG
                                        )
                                        nextPlanView.visibility = View.GONE
                                        remainTimeView.visibility = View.GONE
                                        tvStatus.visibility = View.VISIBLE
                                    }
                                } else {
                                    nextPlanView.visibility = View.GONE
                                    remainTimeView.visibility = View.GONE
                                    tvStatus.visibility = View.VISIBLE
                                }
                            }
                        }

                        // Misting: like watering, but the mist animation is shown and running and
                        // the irrigation animation is stopped.
                        2 -> {
                            btnContinuous.isSelected =
                                (mainDevicePanel?.isTakeOn == true && subDevicePanel?.isTakeOn == true)
                            updateRemainTime()
                            remainTimeView.visibility = View.VISIBLE
                            tvStatus.visibility = View.GONE
                            nextPlanView.visibility = View.GONE
                            ivWateringStatus.setImageDrawable(mistAnimDrawable)
                            irrigationAnimDrawable.stop()
                            mistAnimDrawable.start()
                        }
                    }
                }
            }
        } else {
            // No sub panel found: the status text shows its offline text and the button is
            // cleared.
            tvStatus.visibility = View.VISIBLE
            btnContinuous.isSelected = false
            nextPlanView.visibility = View.GONE
            remainTimeView.visibility = View.GONE
        }

        // Rain delay counts as on only when the port param parses and its rainDelayDate is present
        // and open. The result drives the selected icon and the hint row.
        val controllerPortParam: ControllerPortParam? =
            ControllerPortParam.getPortParam(subDevice?.getPortParamByPort(port) ?: "")
        val isRainDelayTurnOn: Boolean =
            controllerPortParam != null && controllerPortParam.rainDelayDate != null && controllerPortParam.rainDelayDate!!.isOpen
        btnRainDelay.isSelected = isRainDelayTurnOn
        if (isRainDelayTurnOn) {
            llRainDelayHint.visibility = View.VISIBLE
        } else {
            llRainDelayHint.visibility = View.GONE
        }
    }

    /**
     * Handler for the rain-delay choice dialog. It hands the chosen duration on to the package's
     * RainDelayConfirmAction together with this fragment.
     */
    private inner class RainDelayConfirmAction internal constructor(var param: ControllerPortParam?) : (RainDelaySelectDialog.Duration) -> Unit {
        // RainDelaySelectConfirm dismisses the dialog after this runs.
        override fun invoke(duration: RainDelaySelectDialog.Duration) {
            val hour: Int
            when (duration) {
                RainDelaySelectDialog.Duration.DURATION_24 -> hour = 24
                RainDelaySelectDialog.Duration.DURATION_48 -> hour = 48
                RainDelaySelectDialog.Duration.DURATION_72 -> hour = 72
                else -> hour = 0
            }
            // The package's RainDelayConfirmAction writes the delay date (hour / 24 days) into the
            // port param and sends it.
            com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.RainDelayConfirmAction(param, this@TiCoreControllerPortFragment)
                .invoke(duration)
        }
    }

    /**
     * Handler for the cancel dialog. With a null param it does nothing, but the cancel dialog is
     * only opened once a param has been found.
     */
    private inner class RainDelayConfirmListener internal constructor(var param: ControllerPortParam?) : (HintDialog) -> Unit {
        override fun invoke(dialog: HintDialog) {
            // The package's RainDelayConfirmListener clears the delay date and sends the param.
            param?.let {
                com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.RainDelayConfirmListener(it, this@TiCoreControllerPortFragment)
                    .invoke(dialog)
            }
        }
    }

    /**
     * Confirm action of the stop-watering dialog opened while workMode is 1.
     */
    private inner class StopIrrigationListener internal constructor() : (HintDialog) -> Unit {
        override fun invoke(dialog: HintDialog) {
            // Mode 0 with no duration stops the port.
            presenter.setDeviceMode(
                this@TiCoreControllerPortFragment.addr,
                this@TiCoreControllerPortFragment.port, 0, 0,
                this@TiCoreControllerPortFragment.mid,
                this@TiCoreControllerPortFragment.mainDevice?.iotId ?: ""
            )
        }
    }

    /**
     * Confirm action of the stop-misting dialog opened while workMode is 2. It sends the same mode
     * 0 stop command as StopIrrigationListener.
     */
    private inner class StopMistListener internal constructor() : (HintDialog) -> Unit {
        override fun invoke(dialog: HintDialog) {
            presenter.setDeviceMode(
                this@TiCoreControllerPortFragment.addr,
                this@TiCoreControllerPortFragment.port, 0, 0,
                this@TiCoreControllerPortFragment.mid,
                this@TiCoreControllerPortFragment.mainDevice?.iotId ?: ""
            )
        }
    }

    /**
     * View callback for a rain-delay result. DURATION_24, 48 or 72 show the turn-on hint with
     * "[hour_num]" replaced, for example "48". Null or any other value shows the turn-off hint.
     */
    override fun updateDuration(duration: RainDelaySelectDialog.Duration?) {
        val hour: Int
        when (duration) {
            RainDelaySelectDialog.Duration.DURATION_24 -> hour = 24
            RainDelaySelectDialog.Duration.DURATION_48 -> hour = 48
            RainDelaySelectDialog.Duration.DURATION_72 -> hour = 72
            else -> hour = 0
        }
        val hintText = if (hour > 0) TextManager.getText(StringKey.RAIN_DELAY_TURN_ON_HINT)
            .replace("[hour_num]", "" + hour)
        else TextManager.getText(StringKey.RAIN_DELAY_TURN_OFF_HINT)
        // Closes a toast that is still showing, so a new result never stacks a second dialog.
        if (delayToastDialog != null && delayToastDialog!!.isShowing) {
            delayToastDialog!!.dismiss()
            delayToastDialog!!.cancel()
            delayToastDialog = null
        }
        val builder = DelayToastDialog.DialogBuilder(
            appContext
        )
        builder.dialog.hintView.text = hintText
        delayToastDialog = builder.build()
        delayToastDialog?.show()
        // Refreshes so the rain-delay button and hint row pick up the new port param.
        refreshView()
    }

    override fun getLayoutId2(): Int {
            return R.layout.fragment_ti_core_controller_port
        }

    companion object {
        const val defaultIndex = 0
    }
}
