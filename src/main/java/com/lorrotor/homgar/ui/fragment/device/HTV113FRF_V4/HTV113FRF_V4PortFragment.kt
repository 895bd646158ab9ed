/*
 * Shows the state of one port on a sub-device under a gateway, and lets the user start or stop a
 * manual run or open that port's plan screen. onCreate reads mid, addr and port from the arguments
 * and loads the device and panel objects from Business. initView binds the views and the animated
 * drawables, and initData wires the two buttons. After that, onResume and EventBus messages drive
 * refreshPanels, which tints the views and picks the countdown, next-plan or no-plan layout.
 * refreshRemainTime only formats the countdown from subPanel's end time, so work-time ticks can
 * call it on its own. mainPanel, subPanel and subDevice are shared state that resume and status
 * events replace or update before each refresh.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.UtilityHelper
import app.text.DateUtils
import app.device.DeviceModePresenter
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.helpers.AppUtils
import irrigation.DurationConfirmListener
import irrigation.IrrigationStopListener
import irrigation.MistStopListener
import app.ui.listeners.AlphaTouchListener
import app.device.mvp.DeviceModeView
import app.dialog.DurationPickerDialog
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.touch2.FragmentTouchListener

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortPlanFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

import java.util.Calendar

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import app.ui.ClickBinder

import theme.ThemeColors

/**
 * Implements DeviceModeView so the presenter it creates in initView can call back into
 * onDeviceModeSet.
 */
class HTV113FRF_V4PortFragment : BaseMvpFragment<DeviceModePresenter>(), DeviceModeView {
    companion object {
        const val zeroValue: Int = 0
    }
    /**
     * mid, addr and port are always overwritten in onCreate from the fragment arguments, so these
     * defaults never reach Business lookups.
     */
    var mid: String = ""
    var addr: Int = 1
    var port: Int = 1
    /**
     * These four may each be null when a Business lookup finds nothing, so every use goes through
     * a safe call or an elvis default.
     */
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    var mainPanel: DevicePanel? = null
    var subPanel: DevicePanel? = null

    /**
     * refreshPanels replaces this with the first style field whenever that field is exactly six
     * characters long. The value persists into later refreshes even when a later style has no such
     * field.
     */
    private var activeColor:String = "FFFFFF"
    /**
     * Used whenever either the gateway panel or the sub panel is offline, whatever the style says.
     */
    private val inactiveColor:String = "CCCCCC"


    lateinit var btnContinuous: Button
    lateinit var btnPlan: Button
    lateinit var tvNextWork: TextView
    lateinit var tvRemainWatering: TextView
    lateinit var tvDate: TextView
    lateinit var tvAmPm: TextView
    lateinit var tvTime: TextView
    lateinit var tvDay: TextView
    lateinit var tvRemainTime: TextView
    lateinit var ivWateringStatus: ImageView
    lateinit var remainTimeView: ConstraintLayout
    lateinit var nextPlanView: ConstraintLayout
    lateinit var bgRing: ImageView
    lateinit var clNoPlan: ConstraintLayout
    lateinit var tvNoPlan: TextView
    lateinit var tvName: TextView
    /**
     * Both animations are created once here. refreshPanels swaps which one ivWateringStatus shows,
     * tints both, and starts one while stopping the other.
     */
    lateinit var irrigationAnimDrawable: AnimationDrawable
    lateinit var mistAnimDrawable: AnimationDrawable

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initView() {
        // The presenter is created here, so initView must run before onResume, which rebinds
        // presenter.view.
        presenter = DeviceModePresenter()
        presenter.view = this
        btnContinuous = requireView().findViewById(R.id.btnContinuous)
        btnPlan = requireView().findViewById(R.id.btnPlan)
        tvNextWork = requireView().findViewById(R.id.tvNextWork)
        tvRemainWatering = requireView().findViewById(R.id.tvRemainWatering)
        tvDate = requireView().findViewById(R.id.tvDate)
        tvAmPm = requireView().findViewById(R.id.tvAmPm)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvDay = requireView().findViewById(R.id.tvDay)
        tvRemainTime = requireView().findViewById(R.id.tvRemainTime)
        ivWateringStatus = requireView().findViewById(R.id.ivWateringStatus)
        remainTimeView = requireView().findViewById(R.id.remainTimeView)
        nextPlanView = requireView().findViewById(R.id.nextPlanView)
        bgRing = requireView().findViewById(R.id.bgRing)
        clNoPlan = requireView().findViewById(R.id.clNoPlan)
        tvNoPlan = requireView().findViewById(R.id.tvNoPlan)
        tvName = requireView().findViewById(R.id.tvName)
        val drawable = ThemeColors.getDrawable(appContext, R.mipmap.btn_continuous_selected)
        val stateListDrawable = StateListDrawable()
        // A negative attribute matches when the state is absent, so the unselected look comes from
        // btn_continuous and the selected look from the themed drawable below.
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_selected), appContext.getDrawable(R.mipmap.btn_continuous))
        stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), drawable)
        // The bounds are needed because setCompoundDrawables draws with the drawable's own bounds.
        // Without them the top icon would have zero size.
        stateListDrawable.setBounds(
            0,
            0,
            stateListDrawable.getMinimumWidth(),
            stateListDrawable.getMinimumHeight()
        )
        btnContinuous.setCompoundDrawables(null, stateListDrawable, null, null)
        // The cast throws if the resource is not an animation-list.
        irrigationAnimDrawable = this.resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable;
        mistAnimDrawable = this.resources.getDrawable(R.drawable.bg_watering_mist) as AnimationDrawable;
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {
        // The checks run in a fixed order: gateway enabled (a null mainDevice counts as disabled),
        // controller power, both panels online, rate limit, and only then the work mode. The first
        // check that fails shows its message and ends the click.
        ClickBinder.bindClick(btnContinuous) {
            // 网关禁用提示
            if (mainDevice?.enabled != 1) {
                MiscUtils.showToast(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            // 控制器是离线/不能工作状态下提示
            if (subPanel?.bat == 3) {
                MiscUtils.showToast(TextManager, StringKey.CONTROLLER_NO_POWER)
                return@bindClick
            }
            // 网关和控制器离线提示
            if (mainPanel?.isTakeOn ?: false && subPanel?.isTakeOn ?: false) {
                // Repeated operations on the same sub-device are rate limited. onDeviceModeSet
                // records the time this check reads.
                if (!Business.canOperateDevice(subDevice?.mid ?: "", subDevice?.sid)) {
                    UtilityHelper.dispatchResult(TextManager, StringKey.FREQUENTLY_OPERATE_HINT)
                    return@bindClick
                }
                // 0: 空闲, 1: 灌溉, 2: 喷雾
                when (subPanel?.workMode) {
                    // When idle, the picker opens with the port's stored duration. It falls back
                    // to 600 when there is no stored param or getPortParam yields null.
                    0 -> {
                        val param:String = subDevice?.getPortParamByPort(port) ?: ""
                        val portParam = ControllerPortParam.getPortParam(param)

                        val duration = portParam?.duration ?: 600

                        val dialog = DurationPickerDialog(appContext, duration)
                        dialog.showWithConfirmListener(DurationConfirmListener(this))
                    }
                    // Irrigation and mist show the same hint text; only the stop listener given to
                    // the confirm button differs.
                    1 -> {
                        val builder = HintDialog.DialogBuilder(appContext)
                        MiscUtils.showHintDialog(TextManager, StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT, builder)
                        builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT), IrrigationStopListener(this))
                        builder.fitHintGravity(false).show()
                    }
                    2 -> {
                        val builder = HintDialog.DialogBuilder(appContext)
                        MiscUtils.showHintDialog(TextManager, StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT, builder)
                        builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT), MistStopListener(this))
                        builder.fitHintGravity(false).show()
                    }
                }
            } else {
                // This is reached when either the gateway panel or the sub panel is offline, or
                // when either is null.
                MiscUtils.showToast(TextManager, StringKey.DEVICE_OFFLINE)
            }
        }

        // The touch listeners are added alongside the click bindings; they don't replace them.
        btnContinuous.setOnTouchListener(FragmentTouchListener(this, 3))
        btnPlan.setOnTouchListener(AlphaTouchListener(this, 6))
        ClickBinder.bindClick(btnPlan) {
            // Nothing happens while mainDevice is null, because the plan screen needs its iotId as
            // well as the ids of this port.
            mainDevice?.let {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                bundle.putInt("port", port)
                bundle.putString("iot_id", it.iotId)
                val fragment = ControllerPortPlanFragment()
                fragment.setArguments(bundle)
                addFragment(fragment)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only messages that ViewUtilsKt.matchesMode accepts for "msg" and "multi" are handled;
        // all others are ignored.
        if (!ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            return
        }
        if (msg.action == Action.UPDATE_WORK_TIME) {
            // Work-time ticks refresh only the countdown text. They don't reload device state.
            refreshRemainTime()
        } else if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
            Logger.logError(tag, "UPDATE_STATUS_CHANGE")
            // subDevice is reloaded before the panels. If it is now missing, the views keep their
            // previous state.
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                return
            }
            mainPanel?.statusParam = Business.getMainStatusParam(mid)
            mainPanel?.statusTime = Business.getMainStatusTimestamp(mid)
            subPanel?.statusParam = Business.getSubDevicePortStatusParam(mid, addr, port)
            subPanel?.statusTime = Business.getSubDeviceStatusTimestamp(mid, addr)
            // refreshPanels itself looks up mainPanel again from the device list before using it.
            refreshPanels()
        }
    }

    fun getWeekName(str: String): String {
        val parseDate = DateUtils.parseDate("yyyy/MM/dd HH:mm", str)
        if (parseDate != null) {
            val instance = Calendar.getInstance()
            instance.time = parseDate
            // Calendar field 7 is DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday.
            when (instance[7]) {
                1 -> return TextManager.getText(StringKey.WEEK_SUNDAY_S)
                2 -> return TextManager.getText(StringKey.WEEK_MONDAY_S)
                3 -> return TextManager.getText(StringKey.WEEK_TUESDAY_S)
                4 -> return TextManager.getText(StringKey.WEEK_WEDNESDAY_S)
                5 -> return TextManager.getText(StringKey.WEEK_THURSDAY_S)
                6 -> return TextManager.getText(StringKey.WEEK_FRIDAY_S)
                7 -> return TextManager.getText(StringKey.WEEK_SATURDAY_S)
            }
        }
        // An empty string is returned when the text does not parse as "yyyy/MM/dd HH:mm".
        return ""
    }

    /**
     * Three separate span types are used because one span object can cover only one range of a
     * Spannable; setting it again moves it. Each instance styles one field of HH:MM:SS.
     */
    class HourSpan(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)
    class MinuteSpan(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)
    class SecondSpan(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)

    fun refreshRemainTime() {
        /**
         * Ticks and events that arrive while the fragment is not resumed are dropped; onResume
         * redraws through refreshPanels.
         */
        if (!isResumed) {
            return
        }
        val panel = subPanel ?: return
        val hourSpan = HourSpan(appContext)
        val minuteSpan = MinuteSpan(appContext)
        val secondSpan = SecondSpan(appContext)
        val builder = SpannableStringBuilder()
        /**
         * irrigationEndTime is compared in epoch seconds. Example: 3725 seconds left gives seconds
         * 5, minutes 2, hours 1, so the text is "01:02:05".
         */
        val remainSeconds = panel.irrigationEndTime - System.currentTimeMillis() / 1000
        if (remainSeconds >= 0) {
            try {
                val seconds = remainSeconds % 60
                val minutes = remainSeconds / 60 % 60
                val hours  = remainSeconds / 60 / 60
                builder.append(
                    "${if (hours < 10) "0$hours" else "$hours"}:${if (minutes < 10) "0$minutes" else "$minutes"}:${if (seconds < 10) "0$seconds" else "$seconds"}"
                )
                // Offsets 0–2, 3–5 and 6–8 are the two-digit hour, minute and second fields either
                // side of the colons.
                builder.setSpan(hourSpan, 0, 2, 0)
                builder.setSpan(minuteSpan, 3, 5, 0)
                builder.setSpan(secondSpan, 6, 8, 0)
                tvRemainTime.setText(builder, TextView.BufferType.SPANNABLE)
                // A tick switches to the countdown layout only when the port is running (workMode
                // not 0) and both panels are online, so an idle port keeps its plan layout.
                if ((remainTimeView.visibility != View.VISIBLE) || (clNoPlan.visibility == View.VISIBLE) || (nextPlanView.visibility == View.VISIBLE)) {
                    if (panel.isTakeOn && mainPanel?.isTakeOn ?: false && panel.workMode != 0) {
                        remainTimeView.visibility = View.VISIBLE
                        clNoPlan.visibility = View.GONE
                        nextPlanView.visibility = View.GONE
                    }
                }
            } catch (e: NumberFormatException) {
                // Shows placeholder dashes in the same layout if the number formatting fails.
                builder.append("--:--:--")
                builder.setSpan(hourSpan, 0, 2, 0)
                builder.setSpan(minuteSpan, 3, 5, 0)
                builder.setSpan(secondSpan, 6, 8, 0)
                tvRemainTime.setText(builder, TextView.BufferType.SPANNABLE)
            }
        } else {
            // Once the end time has passed, the countdown shows zeros instead of a negative value.
            builder.append("00:00:00")
            builder.setSpan(hourSpan, 0, 2, 0)
            builder.setSpan(minuteSpan, 3, 5, 0)
            builder.setSpan(secondSpan, 6, 8, 0)
            tvRemainTime.setText(builder, TextView.BufferType.SPANNABLE)
        }
    }

    fun refreshPanels() {
        if (!isResumed) {
            return
        }
        // If the gateway panel is missing from the device list, the method stops before touching
        // any view. Otherwise the freshly looked-up panel replaces mainPanel.
        val mainDevicePanel = Business.getMainDevicePanel(Business.getDeviceList(), mid) ?: return
        mainPanel = mainDevicePanel
        var shopField1 = ""
        var shopField2 = ""
        subDevice?.let {
            val style = it.style
            if (!style.isNullOrEmpty()) {
                // style is comma-separated. Example: "00AA11,x" makes activeColor "00AA11", while
                // a first field of any other length leaves activeColor unchanged.
                val shopFields = style.split(",")
                if (shopFields[0].length == 6) {
                    try {
                        shopField1 = shopFields[0]
                        activeColor = shopField1
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(tag, "字体颜色错误")
                    }
                }
                if (shopFields.size > 1) {
                    shopField2 = shopFields[1]
                }
            }
        }
        // Online means both panels report isTakeOn; a null panel counts as offline.
        val shopColor = if (subPanel?.isTakeOn ?: false && mainPanel?.isTakeOn ?: false) {
            activeColor
        } else {
            inactiveColor
        }
        // The six-character value gets the '#' prefix before parsing, and the resulting color
        // tints the animations, the ring and every label.
        val colorInt = AppUtils.parseColorString('#', shopColor)
        irrigationAnimDrawable.setColorFilter(PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN));
        mistAnimDrawable.setColorFilter(PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN));
        bgRing.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
        tvNextWork.setTextColor(colorInt)
        tvRemainWatering.setTextColor(colorInt)
        tvNoPlan.setTextColor(colorInt)
        tvDate.setTextColor(colorInt)
        tvAmPm.setTextColor(colorInt)
        tvTime.setTextColor(colorInt)
        tvDay.setTextColor(colorInt)
        tvRemainTime.setTextColor(colorInt)
        tvName.setTextColor(colorInt)
        subPanel?.let {
            // 控制器不能工作
            if (it.bat == 3) {
                // The cannot-work state overrides every other layout and the work mode, and it
                // clears the button's selected state.
                ViewUtilsKt.setTextFromResult(TextManager, StringKey.STATUS_CAN_NOT_WORK, tvNoPlan)
                clNoPlan.visibility = View.VISIBLE
                nextPlanView.visibility = View.GONE
                remainTimeView.visibility = View.GONE
                btnContinuous.isSelected = false
            } else {
                val workMode = it.workMode
                // 0: 空闲, 1: 灌溉, 2: 喷雾
                val isWorking = when (workMode) {
                    0 -> {
                        // In idle mode this call only repaints the countdown text; it cannot
                        // switch layouts because workMode is 0.
                        refreshRemainTime()
                        ViewUtilsKt.setTextFromResult(TextManager, StringKey.DEVICE_NO_PLAN, tvNoPlan)
                        irrigationAnimDrawable.stop()
                        mistAnimDrawable.stop()
                        btnContinuous.isSelected = false

                        if (subPanel?.bat != 3) {
                            // The next plan time is expected in the "yyyy/MM/dd HH:mm" form; the
                            // substrings below and getWeekName both rely on those fixed positions.
                            val nextPlanTime = subDevice?.getPortNextPlanTime(port) ?: ""
                            if (nextPlanTime.isNotEmpty()) {
                                try {
                                    val year = nextPlanTime.substring(0, 4)
                                    val month = nextPlanTime.substring(5, 7)
                                    val day = nextPlanTime.substring(8, 10)
                                    var hour = nextPlanTime.substring(11, 13)
                                    val minute = nextPlanTime.substring(14, 16)

                                    val calendar = Calendar.getInstance()
                                    calendar.set(Calendar.YEAR, Integer.parseInt(year))
                                    // Calendar months start at 0, so the parsed month is reduced
                                    // by one.
                                    calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1)
                                    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day))
                                    // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE.
                                    // Seconds keep the current time's value, which the date
                                    // formatter below is given along with the rest.
                                    calendar[11] = Integer.parseInt(hour)
                                    calendar[12] = Integer.parseInt(minute)
                                    tvDate.text = DateFormatter.formatDateTimeOf(
                                        Business.mHome?.dateFormat,
                                        calendar.time
                                    )
                                    // timeUnit 1 selects the 12-hour form with a morning or
                                    // afternoon label; any other value hides the label and keeps
                                    // the 24-hour hour.
                                    if (Business.mHome?.timeUnit == 1) {
                                        val hourInt = Integer.parseInt(hour)

                                        tvAmPm.visibility = View.VISIBLE
                                        if (hourInt < 12) {
                                            tvAmPm.text = TextManager.getText(StringKey.DAY_MORNING)

                                            // Examples: hour 0 shows as "12" morning, and hour 9
                                            // as "09" morning.
                                            hour = when (hourInt) {
                                                0 -> "12"
                                                else -> if (hourInt >= 10) hourInt.toString() else "0$hourInt"
                                            }

                                        } else {
                                            tvAmPm.text = TextManager.getText(StringKey.DAY_AFTERNOON)

                                            // Examples: hour 12 shows as "12" afternoon, and hour
                                            // 14 as "02" afternoon.
                                            hour = when (hourInt) {
                                                12 -> "12"
                                                else -> {
                                                    val _hourInt = hourInt - 12
                                                    if (_hourInt < 10) "0$_hourInt" else _hourInt.toString()
                                                }
                                            }
                                        }
                                    } else {
                                        tvAmPm.visibility = View.GONE
                                    }
                                    tvTime.text = "$hour:$minute"
                                    tvDay.text = getWeekName(nextPlanTime)

                                } catch (e: NumberFormatException) {
                                    // A short or non-numeric time string throws here. It is
                                    // logged, and the date views keep whatever they showed before.
                                    CommonUtils.logNumberFormatError(e, Logger.instance, tag)
                                }
                            }
                        }
                        false
                    }
                    1 -> {
                        // The manual button looks selected only while irrigating with both panels
                        // online. Mist mode below always clears it.
                        btnContinuous.isSelected = (mainPanel?.isTakeOn ?: false) && subPanel?.isTakeOn ?: false
                        ivWateringStatus.setImageDrawable(irrigationAnimDrawable)
                        irrigationAnimDrawable.start()
                        mistAnimDrawable.stop()
                        true
                    }

                    2 -> {
                        btnContinuous.isSelected = false
                        ivWateringStatus.setImageDrawable(mistAnimDrawable)
                        irrigationAnimDrawable.stop()
                        mistAnimDrawable.start()
                        true
                    }
                    else -> false
                }
                // The countdown layout needs an irrigation or mist mode and both panels online.
                // Any other mode, or an offline panel, falls through to the plan layouts.
                val isWaterBobing = isWorking && subPanel?.isTakeOn ?: false && mainPanel?.isTakeOn ?: false
                if (isWaterBobing) {
                    remainTimeView.visibility = View.VISIBLE
                    clNoPlan.visibility = View.GONE
                    nextPlanView.visibility = View.GONE
                    refreshRemainTime()
                } else {
                    remainTimeView.visibility = View.GONE
                    // When not counting down, the layout depends only on whether a next plan time
                    // exists: next-plan view if it does, the no-plan message otherwise.
                    val str = subDevice?.getPortNextPlanTime(port) ?: ""
                    if (str.isNotEmpty()) {
                        clNoPlan.visibility = View.GONE
                        nextPlanView.visibility = View.VISIBLE
                    } else {
                        clNoPlan.visibility = View.VISIBLE
                        nextPlanView.visibility = View.GONE
                    }
                }
            }
        }
        subDevice?.let {
            // A null description becomes an empty name.
            val desc = it.getDescByPort(port) ?: ""
            val name = if (desc.length == 0) {
                ""
            } else {
                it.getDescByPort(port)
            }
            tvName.text = name
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_htv113frf_v4_port
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 for a missing key, so a missing addr or port becomes 0, not the field's
        // default of 1.
        mid = this.requireArguments().getString("MID", "")
        addr = this.requireArguments().getInt("addr")
        port = this.requireArguments().getInt("port")
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, addr)
        mainPanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
        // This looks up the same panels that refreshPanels and dealEventMsg later update in place
        // or replace.
        subPanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, port, zeroValue)
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is rebound on every resume before any refresh can lead to a
        // callback.
        presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager, StringKey.CONTROLLER_NEXT_IRRIGATION_TIME, tvNextWork)
        tvRemainWatering.setText(TextManager.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME))
        btnContinuous.setText(TextManager.getText(StringKey.DEVICE_MANUAL_FLUSH))
        btnPlan.setText(TextManager.getText(StringKey.PLAN_TITLE))
        // subDevice is reloaded on each resume. If it has gone, the labels are still set but the
        // panels are not refreshed.
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            return
        }
        subPanel?.let {
            // The port status is copied into the existing subPanel before refreshPanels reads its
            // workMode, bat and isTakeOn.
            it.statusParam = Business.getSubDevicePortStatusParam(mid, addr, port)
            it.statusTime = Business.getSubDeviceStatusTimestamp(mid, addr)
        }
        refreshPanels()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Records the operation time under the same key, mid (or "") plus sid, that
     * Business.canOperateDevice reads in the manual-run click.
     */
    override fun onDeviceModeSet() {
        subDevice?.let {
            Business.setLastOperateTime(it.mid ?: "", it.sid)
        }
    }
}
