/*
 * Shows one watering port of a controller sub-device and lets the user start or cancel watering,
 * open the port's plans and set or cancel a rain delay. onCreate reads the MID, addr and port
 * arguments and looks up the main device, the sub-device and their panels in Business. initViews
 * binds the views and starts RefreshThread. The full redraw is refreshUi, which re-reads the
 * devices, tints every view and switches between the status text, the next-plan view and the
 * remaining-time view. It runs on resume, every 5 s through RefreshThread and RefreshHandler, on
 * EventBus status messages and on presenter data changes. refreshUi reads lateinit views, so
 * initViews must have run before it.
 */
package com.lorrotor.homgar.ui.fragment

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
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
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
import common.ActivityUtils
import common.ToastHolder
import app.dialog.DurationPickerDialog
import theme.ThemeColors
import ext.CharUtils
import app.dialog.MiscUtils
import app.util.ViewUtils
import listener.CancelWateringConfirmListener
import listener.StartWateringConfirmListener
import listener.WateringDurationListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.ControllerPortPresenter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import view.ControllerPortView

class TiCoreControllerPortFragment : BaseMvpFragment<ControllerPortPresenter>(), ControllerPortView {
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * Key for every Business lookup in loadDevices; it is also passed on as "MID" to the plan
     * fragment.
     */
    var deviceMid = ""
    var deviceAddress = 1//设备地址
    var portNumber = 1 //端口号
    /**
     * Live snapshots for the gateway and for this port. isTakeOn, bat, workMode and
     * irrigationEndTime drive every branch of the UI, and loadDevices reassigns them on each
     * refresh.
     */
    var mainPanel: DevicePanel? = null
    var subPanel: DevicePanel? = null
    /**
     * Created with the fragment, started once in initViews and stopped in onDestroy.
     */
    val refreshThread: RefreshThread = RefreshThread()
    /**
     * Six hex digits without '#'. It is replaced by the first item of subDevice.style when that
     * item parses as a color, and it is used only while both panels are online.
     */
    var activeColor = "FFFFFF"
    /**
     * Grey tint used whenever the main panel or the sub panel is offline or missing.
     */
    val inactiveColor = "CCCCCC"

    @SuppressLint("HandlerLeak")
    val refreshHandler: RefreshHandler = RefreshHandler()
    /**
     * Loaded in initViews and tinted in refreshUi. Only one of the two runs at a time, chosen by
     * workMode 1 or 2.
     */
    lateinit var irrigationAnimDrawable: AnimationDrawable
    lateinit var mistAnimDrawable: AnimationDrawable
    lateinit var btnContinuous: Button
    lateinit var btnPlan: Button
    lateinit var btnRainDelay: Button
    lateinit var tvNextWork: TextView
    lateinit var tvRemainWatering: TextView
    lateinit var tvName: TextView
    lateinit var tvDate: TextView
    lateinit var tvTime: TextView
    lateinit var tvStatus: TextView
    lateinit var tvRemainTime: TextView
    lateinit var ivWateringStatus: ImageView
    lateinit var remainTimeView: ConstraintLayout
    lateinit var nextPlanView: ConstraintLayout
    lateinit var bgRing: ImageView
    lateinit var tvNextPlanHint: TextView

    lateinit var llRainDelayHint: LinearLayout
    lateinit var ivRainDelay: ImageView
    lateinit var tvRainDelayHint: TextView

    companion object {
        const val logIndex = 0
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when no bundle was set. Missing "addr" or "port" keys read as 0,
        // not as the field defaults of 1.
        deviceMid = this.requireArguments().getString("MID", "")
        deviceAddress = requireArguments().getInt("addr")
        portNumber = requireArguments().getInt("port")
        // May finish the host activity when either device is not found.
        loadDevices()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The overridden interrupt also sets the thread's stopped flag, so the refresh loop ends
        // instead of sleeping again.
        refreshThread.interrupt()
    }

    override fun onResume() {
        super.onResume()
        // The view is set again on every resume, as well as when the presenter is created in
        // initViews.
        presenter.setView(this)
        // Localized labels are reapplied on each resume, then refreshUi runs last so the dynamic
        // texts it writes are not overwritten.
        ViewUtils.bindText(
            TextManager.TextLookup,
            StringKey.CONTROLLER_NEXT_IRRIGATION_TIME,
            tvNextWork
        )
        tvRemainWatering.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        btnContinuous.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        btnPlan.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN)
        btnRainDelay.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_DELAY)
        tvRainDelayHint.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_DELAY_TURN_ON_HINT)
        refreshUi()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initViews() {
        // A new presenter is built each time the views are initialised, and it replaces any
        // earlier one.
        presenter = ControllerPortPresenter()
        presenter.setView(this)
        btnContinuous = requireView().findViewById(R.id.btnContinuous)
        btnRainDelay = requireView().findViewById(R.id.btnRainDelay)
        btnPlan = requireView().findViewById(R.id.btnPlan)
        tvNextWork = requireView().findViewById(R.id.tvNextWork)
        tvRemainWatering = requireView().findViewById(R.id.tvRemainWatering)
        tvName = requireView().findViewById(R.id.tvName)
        tvDate = requireView().findViewById(R.id.tvDate)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvStatus = requireView().findViewById(R.id.tvStatus)
        tvRemainTime = requireView().findViewById(R.id.tvRemainTime)
        ivWateringStatus = requireView().findViewById(R.id.ivWateringStatus)
        remainTimeView = requireView().findViewById(R.id.remainTimeView)
        nextPlanView = requireView().findViewById(R.id.nextPlanView)
        bgRing = requireView().findViewById(R.id.bgRing)
        tvNextPlanHint = requireView().findViewById(R.id.tvNextPlanHint)
        llRainDelayHint = requireView().findViewById(R.id.llRainDelayHint)
        ivRainDelay = requireView().findViewById(R.id.ivRainDelay)
        tvRainDelayHint = requireView().findViewById(R.id.tvRainDelayHint)

        // The unselected state is listed first because StateListDrawable picks the first matching
        // entry. The plain mipmap shows when the button is not selected, and the themed copy shows
        // when refreshUi marks it selected.
        val continuousDrawable = StateListDrawable()
        continuousDrawable.addState(intArrayOf(-android.R.attr.state_selected),
            this.hostContext().getDrawable(R.mipmap.btn_continuous_ti_core))
        continuousDrawable.addState(intArrayOf(android.R.attr.state_selected),
            ThemeColors.getDrawable(hostContext(), R.mipmap.btn_continuous_ti_core))
        // setCompoundDrawables uses the drawable's own bounds, so without these bounds the icon
        // would draw at zero size.
        continuousDrawable.setBounds(0, 0, continuousDrawable.minimumWidth, continuousDrawable.minimumHeight)
        btnContinuous.setCompoundDrawables(null, continuousDrawable, null, null)

        val rainDelayDrawable = StateListDrawable()
        rainDelayDrawable.addState(intArrayOf(-android.R.attr.state_selected),
            hostContext().getDrawable(R.mipmap.img_rain_delay_ti_core))
        rainDelayDrawable.addState(intArrayOf(android.R.attr.state_selected),
            ThemeColors.getDrawable(hostContext(), R.mipmap.img_rain_delay_ti_core))
        rainDelayDrawable.setBounds(0, 0, rainDelayDrawable.minimumWidth, rainDelayDrawable.minimumHeight)
        btnRainDelay.setCompoundDrawables(null, rainDelayDrawable, null, null)

        // The casts throw ClassCastException if these resources are not animation lists.
        irrigationAnimDrawable = this.resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        mistAnimDrawable = this.resources.getDrawable(R.drawable.bg_watering_mist) as AnimationDrawable

        // The first refresh tick arrives 5 s after this call, because the thread sleeps before
        // each message.
        refreshThread.start()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_ti_core_controller_port
    }

    override fun initClickListeners() {
        ClickBinder.bind(btnContinuous) {


            // A null mainDevice also counts as disabled, since null != 1.
            if (mainDevice?.enabled != 1) {
                val gatewayDisableHint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // The toast shows only when the app status is above 0 and the localized text is
                // not empty. The shared toast is cancelled first so repeated taps don't queue
                // several.
                if (HomgarApp.AppState.current().status > 0 && gatewayDisableHint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast =
                        Toast.makeText(
                            HomgarApp.AppContextHolder.get(),
                            gatewayDisableHint,
                            Toast.LENGTH_LONG
                        )
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bind
            }


            // A bat value of 3 is checked before the online state, so it blocks starting or
            // cancelling even while both panels are online.
            if (subPanel?.bat == 3) {
                val tip = TextManager.TextLookup.getText(StringKey.CONTROLLER_NO_POWER)
                if (HomgarApp.AppState.current().status > 0 && tip.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast =
                        Toast.makeText(HomgarApp.AppContextHolder.get(), tip, Toast.LENGTH_LONG)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
                // workMode 0 opens the duration picker to start watering, and 1 or 2 ask to cancel
                // the run in progress. Any other value ignores the tap.
                when (subPanel?.workMode) {
                    0 -> {
                        val portParam = ControllerPortParam.getPortParam(
                            subDevice?.getPortParamByPort(portNumber) ?: ""
                        )
                        // 600 is the picker's start value when the port has no parsed parameter.
                        // Otherwise the stored duration is used.
                        var duration = 600
                        if (portParam != null) {
                            duration = portParam.duration
                        }
                        val durationPickerDialog = DurationPickerDialog(hostContext(), duration)
                        durationPickerDialog.showWithListener(
                            WateringDurationListener(
                                this@TiCoreControllerPortFragment
                            )
                        )
                    }

                    // Modes 1 and 2 show the same hint and the same cancel listener.
                    1 -> {
                        val builder = HintDialog.DialogBuilder(hostContext())
                        MiscUtils.showHintDialog(
                            TextManager.TextLookup,
                            StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT,
                            builder
                        )
                        builder.setConfirmButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            CancelWateringConfirmListener(
                                this@TiCoreControllerPortFragment
                            )
                        )
                        builder.create().show()
                    }

                    2 -> {
                        val builder = HintDialog.DialogBuilder(hostContext())
                        MiscUtils.showHintDialog(
                            TextManager.TextLookup,
                            StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT,
                            builder
                        )
                        builder.setConfirmButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            CancelWateringConfirmListener(
                                this@TiCoreControllerPortFragment
                            )
                        )
                        builder.create().show()
                    }
                }
            } else {
                val offlineTip = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                if (HomgarApp.AppState.current().status > 0 && offlineTip.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast =
                        Toast.makeText(HomgarApp.AppContextHolder.get(), offlineTip, Toast.LENGTH_LONG)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            }
        }
        ClickBinder.bind(btnPlan) {

            // The plan fragment gets the same MID, addr and port keys that onCreate reads, plus
            // the gateway iot_id. Nothing happens while mainDevice is null.
            val arguments = Bundle()
            if (null != mainDevice) {
                arguments.putString("MID", deviceMid)
                arguments.putInt("addr", deviceAddress)
                arguments.putInt("port", portNumber)
                arguments.putString("iot_id", mainDevice!!.iotId)
                val fragment = TiCoreControllerPortPlanFragment()
                fragment.arguments = arguments
                this.navigateTo(fragment)
            }
        }
        ClickBinder.bind(btnRainDelay) {

            // portParam may be null here, and it is passed to both listeners as it is.
            val portParam = ControllerPortParam.getPortParam(
                subDevice?.getPortParamByPort(portNumber) ?: ""
            )
            // This is the same test refreshUi uses for the button's selected state, so a selected
            // button leads to the cancel dialog. The home time zone falls back to an empty string
            // when no home is loaded.
            val open = portParam
                ?.rainDelayDate
                ?.isOpen(Business.mHome?.timeZone ?: "") == true
            if (open) {
                val builder = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.IRRIGATION_DELAY_CANCEL_HINT,
                    builder
                )
                builder.setConfirmButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    RainDelayCancelListener(
                        portParam,
                        this@TiCoreControllerPortFragment
                    )
                )
                builder.create().show()
            } else {
                val rainDelaySelectDialogBuilder = RainDelaySelectDialog.DialogBuilder(hostContext())
                rainDelaySelectDialogBuilder.setListener(
                    RainDelaySelectListener(
                        portParam,
                        this@TiCoreControllerPortFragment
                    )
                )
                rainDelaySelectDialogBuilder.dialog.show()
            }
        }
    }

    /**
     * Every refresh re-reads the devices from Business. When the main device or the sub-device is
     * missing, it finishes the host activity and returns before the panels are read, so the panels
     * keep their earlier values.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (null == mainDevice) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceMid, deviceAddress)
        if (null == subDevice) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        mainPanel = Business.getMainDevicePanel(Business.deviceList, deviceMid)
        // The sub panel is matched by MID, address and this port number.
        subPanel =
            Business.getSubDevicePanel(Business.deviceList, deviceMid, deviceAddress, portNumber, 0)
    }

    /**
     * Writes the remaining run time as hh:mm:ss and the next-plan marquee line. It can also switch
     * the layout to the remaining-time view.
     */
    fun refreshRemainTime() {
        if (!isResumed) {
            return
        }
        if (null == subPanel) {
            return
        }
        // There are three separate span instances because setting the same span object again on a
        // Spannable moves it instead of adding a second one.
        val hourSpan: TimerHourSpan = TimerHourSpan(hostContext())
        val minuteSpan: TimerMinuteSpan = TimerMinuteSpan(hostContext())
        val secondSpan: TimerSecondSpan = TimerSecondSpan(hostContext())
        val ssb: SpannableStringBuilder = SpannableStringBuilder()
        val time = subPanel!!.irrigationEndTime

        // irrigationEndTime is compared with the clock in seconds. For example, an end 3725 s
        // ahead gives s = 5, i = 62 % 60 = 2 and h = 1, which shows as "01:02:05".
        val remainTime = time - System.currentTimeMillis() / 1000

        if (remainTime >= 0) {
            try {
                val s = remainTime % 60
                val i = remainTime / 60 % 60
                val h = remainTime / 60 / 60
                val ss = if (s < 10) "0$s" else s.toString()
                val ii = if (i < 10) "0$i" else i.toString()
                val hh = if (h < 10) "0$h" else h.toString()
                ssb.append("$hh:$ii:$ss")
                // The span ranges 0–2, 3–5 and 6–8 cover the hour, minute and second digits of the
                // fixed hh:mm:ss layout.
                ssb.setSpan(hourSpan, 0, 2, 0)
                ssb.setSpan(minuteSpan, 3, 5, 0)
                ssb.setSpan(secondSpan, 6, 8, 0)
                tvRemainTime.setText(ssb, TextView.BufferType.SPANNABLE)
                // skip when only the remaining time is already shown
                if (remainTimeView.visibility != View.VISIBLE || tvStatus.visibility == View.VISIBLE || nextPlanView.visibility == View.VISIBLE) {
                    // It switches to the remaining-time view only when both panels are online and
                    // the port is running (workMode not 0). This keeps the idle layout chosen by
                    // refreshUi.
                    if (subPanel!!.isTakeOn && mainPanel?.isTakeOn == true) {
                        if (subPanel!!.workMode != 0) {
                            remainTimeView.visibility = View.VISIBLE
                            tvStatus.visibility = View.GONE
                            nextPlanView.visibility = View.GONE
                        }
                    }
                }
            } catch (e: NumberFormatException) {
                ssb.append("--:--:--")
                ssb.setSpan(hourSpan, 0, 2, 0)
                ssb.setSpan(minuteSpan, 3, 5, 0)
                ssb.setSpan(secondSpan, 6, 8, 0)
                tvRemainTime.setText(ssb, TextView.BufferType.SPANNABLE)
            }
        } else {
            // An end time already in the past shows zeros.
            ssb.append("00:00:00")
            ssb.setSpan(hourSpan, 0, 2, 0)
            ssb.setSpan(minuteSpan, 3, 5, 0)
            ssb.setSpan(secondSpan, 6, 8, 0)
            tvRemainTime.setText(ssb, TextView.BufferType.SPANNABLE)
        }


        // A missing panel passes 0 to the next-plan lookup.
        val irrigationEndTime = subPanel?.irrigationEndTime ?: 0L

        val nextPlanTimeString =
            subDevice?.getPortNextPlanTime(portNumber, irrigationEndTime) ?: ""
        if (nextPlanTimeString.isNotEmpty()) {
            try {
                // Fixed offsets expect the year at 0–4, the month at 5–7, the day at 8–10, the
                // hour at 11–13 and the minute at 14–16. Only hour.toInt in the 12-hour branch can
                // raise the NumberFormatException caught below.
                val year = nextPlanTimeString.substring(0, 4)
                val month = nextPlanTimeString.substring(5, 7)
                val day = nextPlanTimeString.substring(8, 10)
                val hour = nextPlanTimeString.substring(11, 13)
                val minute = nextPlanTimeString.substring(14, 16)
                val df = Business.mHome?.dateFormat
                val simpleDateFormat = ToastHolder.dateFormat(df)
                var simpleDate = simpleDateFormat.format
                // The yyyy, MM and dd tokens in the home's date pattern are replaced literally,
                // and the rest of the pattern stays as it is.
                simpleDate = simpleDate.replace("yyyy", year)
                simpleDate = simpleDate.replace("MM", month)
                simpleDate = simpleDate.replace("dd", day)

                var simpleTime = "$hour:$minute"

                // A timeUnit of 1 selects the 12-hour clock. For example, hour 0 shows "12" with
                // the morning text, 9 shows "09", 12 shows "12" with the afternoon text and 13
                // shows "01" with the afternoon text.
                if (Business.mHome?.timeUnit == 1) {
                    val h = hour.toInt()
                    val apm =
                        TextManager.TextLookup.getText(if (h < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON)
                    val hh = if (h < 12) {
                        if (h == 0) "12" else if (h >= 10) h.toString() else "0$h"
                    } else {
                        if (h == 12) "12" else (h - 12).let { hh -> if (hh < 10) "0$hh" else hh.toString() }
                    }
                    // isApmStart puts the morning or afternoon marker before the time instead of
                    // after it.
                    simpleTime = if (Business.languageBean.isApmStart)
                        "$apm $hh:$minute"
                    else
                        "$hh:$minute $apm"
                }


                var hint =
                    TextManager.TextLookup.getText(StringKey.NEXT_PLAN_TIME) + (if (Business.language == "zh-CN") "：" else ":") + simpleDate + " " + simpleTime

                // The text is rewritten only when it changed or the view was hidden, so the 5 s
                // ticks do not reset the marquee each time.
                if (tvNextPlanHint.text.toString() != hint || tvNextPlanHint.visibility == View.GONE) {
                    tvNextPlanHint.visibility = View.VISIBLE

                    tvNextPlanHint.text = hint
                    tvNextPlanHint.ellipsize = TextUtils.TruncateAt.MARQUEE
                    tvNextPlanHint.isSingleLine = true
                    // The MARQUEE ellipsize scrolls only while the single-line TextView is
                    // selected or focused.
                    tvNextPlanHint.isSelected = true
                    tvNextPlanHint.isFocusable = true
                    tvNextPlanHint.isFocusableInTouchMode = true
                }

            } catch (e: NumberFormatException) {
                //错误处理
                tvNextPlanHint.visibility = View.GONE
            }
        } else {
            tvNextPlanHint.visibility = View.GONE
        }


    }

    /**
     * Returns at once unless the fragment is resumed, so ticks and events that arrive while paused
     * change nothing.
     */
    fun refreshUi() {
        if (!isResumed) {
            return
        }
        loadDevices()
        // style is split on commas, and its first item is taken as the port's color. It is kept
        // only when it has six characters and Color.parseColor accepts it with a '#'. activeColor
        // is not reset when style later becomes empty.
        if (!subDevice?.style.isNullOrEmpty()) {
            val split = subDevice!!.style!!.split(",")
            val icon = split[0]
            if (icon.length == 6) {
                try {
                    Color.parseColor("#$icon")
                    activeColor = icon
                } catch (e: IllegalArgumentException) {
                    Logger.logError(logTag, "字体颜色错误")
                }
            }
            val extra = if (split.size > 1) {
                split[1]
            } else {
                ""
            }
        }

        // The custom color is used only while both gateway and port are online. Otherwise every
        // tint below turns grey.
        val isUseActive = subPanel?.isTakeOn == true && mainPanel?.isTakeOn == true

        val textColor = if (isUseActive) activeColor else inactiveColor
        val textColorInt = CharUtils.parseHex('#', textColor)
        // SRC_IN replaces the drawable's colors with the tint and keeps its alpha.
        irrigationAnimDrawable.colorFilter = PorterDuffColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        mistAnimDrawable.colorFilter = PorterDuffColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivRainDelay.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)

        bgRing.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)

        tvNextWork.setTextColor(textColorInt)
        tvRemainWatering.setTextColor(textColorInt)
        tvName.setTextColor(textColorInt)
        tvDate.setTextColor(textColorInt)
        tvTime.setTextColor(textColorInt)
        tvStatus.setTextColor(textColorInt)
        tvRemainTime.setTextColor(textColorInt)
        tvNextPlanHint.setTextColor(textColorInt)
        tvRainDelayHint.setTextColor(textColorInt)

        Color.parseColor("#$textColor")
        if (null != subDevice) {
            // A null or empty description shows as an empty name.
            val name = if (subDevice!!.getDescByPort(portNumber).isNullOrEmpty()) {
                ""
            } else {
                subDevice?.getDescByPort(portNumber)
            }
            tvName.text = name
        }
        // The default is the offline text. The branches below overwrite it for the no-power and
        // online cases.
        ViewUtils.bindText(TextManager.TextLookup, StringKey.STATUS_OFFLINE, tvStatus)
        // A bat value of 3 takes priority over the online state and hides both the plan view and
        // the timer view.
        if (subPanel != null && subPanel!!.bat == 3) {
            tvStatus.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_NO_POWER)
            tvStatus.visibility = View.VISIBLE
            btnContinuous.isSelected = false
            nextPlanView.visibility = View.GONE
            remainTimeView.visibility = View.GONE
        } else if (subPanel != null && mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
            // While online, the idle text is the default. workMode 0 may replace the status text
            // with the next-plan view.
            tvStatus.text =
                TextManager.TextLookup.getText(StringKey.NO_CURRENT_WATERING_SCHEDULE)
            when (subPanel?.workMode) {
                // Idle port: the timer text is refreshed, then hidden along with the animations.
                // The next plan's date and time are shown when the lookup returns text, and the
                // status text otherwise.
                0 -> {
                    refreshRemainTime()
                    irrigationAnimDrawable.stop()
                    mistAnimDrawable.stop()
                    tvStatus.visibility = View.VISIBLE
                    remainTimeView.visibility = View.GONE
                    nextPlanView.visibility = View.GONE
                    btnContinuous.isSelected = false
                    if (subPanel?.bat != 3) {
                        val nextPlanTimeString =
                            subDevice?.getPortNextPlanTime(portNumber) ?: ""
                        if (nextPlanTimeString.isNotEmpty()) {
                            try {
                                val year = nextPlanTimeString.substring(0, 4)
                                val month = nextPlanTimeString.substring(5, 7)
                                val day = nextPlanTimeString.substring(8, 10)
                                val hour = nextPlanTimeString.substring(11, 13)
                                val minute = nextPlanTimeString.substring(14, 16)
                                val df = Business.mHome?.dateFormat
                                val simpleDateFormat =
                                    ToastHolder.dateFormat(df)
                                var simpleDate = simpleDateFormat.format
                                simpleDate = simpleDate.replace("yyyy", year)
                                simpleDate = simpleDate.replace("MM", month)
                                simpleDate = simpleDate.replace("dd", day)
                                tvDate.text = simpleDate
                                if (Business.mHome?.timeUnit == 1) {
                                    val h = hour.toInt()
                                    val apm =
                                        TextManager.TextLookup.getText(if (h < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON)
                                    val hh = if (h < 12) {
                                        if (h == 0) "12" else if (h >= 10) h.toString() else "0$h"
                                    } else {
                                        if (h == 12) "12" else (h - 12).let { hh -> if (hh < 10) "0$hh" else hh.toString() }
                                    }
                                    if (Business.languageBean.isApmStart) {
                                        tvTime.text = "$apm $hh:$minute"
                                    } else {
                                        tvTime.text = "$hh:$minute $apm"
                                    }
                                } else {
                                    tvTime.text = "$hour:$minute"
                                }
                                // The date and time parsed, so the plan view replaces the status
                                // text.
                                nextPlanView.visibility = View.VISIBLE
                                remainTimeView.visibility = View.GONE
                                tvStatus.visibility = View.GONE
                            } catch (e: NumberFormatException) {
                                //错误处理
                                MiscUtils.logThrowable(e, Logger.instance, logTag)
                                // A bad hour logs the error and falls back to the status text.
                                nextPlanView.visibility = View.GONE
                                remainTimeView.visibility = View.GONE
                                tvStatus.visibility = View.VISIBLE
                            }
                        } else {
                            nextPlanView.visibility = View.GONE
                            remainTimeView.visibility = View.GONE
                            tvStatus.visibility = View.VISIBLE
                        }
                    } else {
                        tvStatus.text =
                            TextManager.TextLookup.getText(StringKey.CONTROLLER_NO_POWER)
                    }
                }

                // workMode 1 shows the countdown with the irrigation animation. Any workMode other
                // than 0, 1 or 2 leaves the visibilities as they were and changes only the status
                // text.
                1 -> {
                    btnContinuous.isSelected =
                        mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true
                    refreshRemainTime()
                    remainTimeView.visibility = View.VISIBLE
                    tvStatus.visibility = View.GONE
                    nextPlanView.visibility = View.GONE
                    ivWateringStatus.setImageDrawable(irrigationAnimDrawable)
                    irrigationAnimDrawable.start()
                    mistAnimDrawable.stop()
                }

                // workMode 2 shows the countdown with the mist animation and stops the irrigation
                // one.
                2 -> {
                    btnContinuous.isSelected =
                        mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true
                    refreshRemainTime()
                    remainTimeView.visibility = View.VISIBLE
                    tvStatus.visibility = View.GONE
                    nextPlanView.visibility = View.GONE
                    ivWateringStatus.setImageDrawable(mistAnimDrawable)
                    irrigationAnimDrawable.stop()
                    mistAnimDrawable.start()
                }
            }
        } else {
            // Either panel is offline or missing, so the offline text set above stays visible.
            tvStatus.visibility = View.VISIBLE
            btnContinuous.isSelected = false
            nextPlanView.visibility = View.GONE
            remainTimeView.visibility = View.GONE
        }

        // Rain-delay state is recomputed from the port parameter on every refresh, so the button
        // selection and the hint follow the latest device data.
        val isRain = ControllerPortParam.getPortParam(
            subDevice?.getPortParamByPort(portNumber) ?: ""
        )
            ?.rainDelayDate
            ?.isOpen(Business.mHome?.timeZone ?: "") == true
        btnRainDelay.isSelected = isRain
        llRainDelayHint.visibility = if (isRain) View.VISIBLE else View.GONE


    }

    /**
     * Sends message 1 every 5 s until interrupt sets stopped. The flag is what ends the loop,
     * because the InterruptedException is caught and logged inside it.
     */
    inner class RefreshThread : Thread() {
        var stopped: Boolean = false


        override fun interrupt() {
            this.stopped = true
            super.interrupt()
        }

        override fun run() {
            super.run()
            while (!this.stopped) {
                try {
                    sleep(5000L)
                    refreshHandler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    Logger.logError(this@TiCoreControllerPortFragment.logTag, "PlanThread is interrupt")
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    inner class RefreshHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                this@TiCoreControllerPortFragment.refreshUi()
            }
        }
    }

    /**
     * The three span classes share one monospace style so that the digits keep a constant width
     * while the timer counts.
     */
    class TimerSecondSpan(context: Context) :
        TextAppearanceSpan(context, R.style.style_monospace)

    class TimerMinuteSpan(context: Context) :
        TextAppearanceSpan(context, R.style.style_monospace)

    class TimerHourSpan(context: Context) :
        TextAppearanceSpan(context, R.style.style_monospace)


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (!ViewUtils.matches(msg, "msg", "multi")) {
            return
        }
        /**
         * A work-time update refreshes only the countdown, and is skipped while bat is 3. Status
         * changes and home updates trigger a full redraw.
         */
        if (msg.action == Action.UPDATE_WORK_TIME) {
            if (subPanel?.bat != 3) {
                refreshRemainTime()
            }

        } else if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
            Logger.logError(logTag, "UPDATE_STATUS_CHANGE")
            refreshUi()
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshUi()
        }
    }

    /**
     * Presenter callback: any data change repaints the whole port view.
     */
    override fun onDataChanged() {
        this.refreshUi()
    }

    override fun onBackgroundUpdate() {

    }


    /**
     * Created lazily and emptied whenever the view is destroyed.
     */
    private val viewCache by lazy { mutableMapOf<Any, Any>() }
    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
