/*
 * Shows and controls one port of a sub-device attached to a main device: a status ring tinted with
 * the port's style colour, continuous and mist watering buttons, a countdown, the last water use,
 * the next planned run and the readings of a linked soil sensor. onCreate reads MID, addr and port
 * from the arguments and loads the devices and panels from Business. onResume relabels the views,
 * finds the soil sensor and calls refreshUi, which redraws everything from mainPanel, subPanel and
 * soilPanel. EventBus status messages reload the same state on the main thread and redraw. A
 * WateringTicker thread runs from onStart to onStop and posts to UiHandler to swap the idle views
 * every five seconds, gated by the volatile showRemainTime flag.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import java.math.BigDecimal
import java.util.Calendar
import app.device.mvp.DeviceSettingView
import app.device.DeviceSettingPresenter
import app.dialog.ColoredLinkSpan
import app.dialog.DurationPickerDialog
import app.ui.adapter2.ControllerResetConfirmAction
import app.ui.adapter2.ControllerResetDialogAction
import app.ui.adapter2.IrrigationDurationAction
import app.ui.adapter2.OpenMistSettingsAction
import app.touch.FragmentTouchListener
import app.touch.TouchDispatcher
import app.ui.TouchHighlightListener
import app.ui.listeners.SettingsTouchListener
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.createEmptyBundle
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.device.CommonUtils
import app.dialog.MiscUtils
import app.helpers.AppUtils
import adapter.GatewayViewUtilsKt.appendScaled
import theme.ThemeColors
import app.ui.ClickBinder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements DeviceSettingView for a DeviceSettingPresenter that initView creates and onResume
 * reattaches; of the view callbacks, only onDeviceOperated does any work here.
 */
class ControllerPortFragment : BaseMvpFragment<DeviceSettingPresenter>(),
    DeviceSettingView {
    companion object {
        /**
         * Zero means "not set" when compared with ControllerPortParam fields: a soilDevice of 0
         * means no linked sensor is looked up, and a breakHumidityValue of 0 turns off the red
         * humidity warning.
         */
        const val ZERO_VALUE = 0
    }

    /**
     * Six hex digits without '#', taken from the first comma-separated part of subDevice.style
     * when that part has length 6 and Color.parseColor accepts it. refreshUi tints with it only
     * while both panels are online, and an invalid style leaves the previous value in place.
     */
    private var colorHex: String = "FFFFFF"
    /**
     * Grey tint used for text, animations and icons whenever the gateway panel or the port panel
     * is missing or offline.
     */
    private val defaultColorHex = "CCCCCC"
    /**
     * Key of the main device, filled from the "MID" argument in onCreate and used in every
     * Business lookup and in the bundles passed to the plan and statistics screens.
     */
    @JvmField var mid: String = ""
    /**
     * Sub-device address within mid and port number on it, both read from arguments in onCreate;
     * getInt yields 0 when the key is missing.
     */
    @JvmField var addr: Int = 1
    @JvmField var port: Int = 1
    /**
     * Loaded once in onCreate; the watering buttons require enabled == 1 on it, and the plan
     * button passes its iotId.
     */
    @JvmField var mainDevice: MainDevice? = null
    /**
     * Reloaded in onCreate, onResume and on status events. It supplies the port parameters, the
     * port description and the next plan time, and its mid and sid are the key for the operation
     * throttle.
     */
    @JvmField var subDevice: SubDevice? = null
    /** The mode request in flight, as the irrigation and reset dialogs keep it. */
    @JvmField var saveTask: io.reactivex.disposables.Disposable? = null
    /**
     * Gateway panel; refreshUi reloads it on every call and returns early when Business has none,
     * so nothing is redrawn without it.
     */
    private var mainPanel: DevicePanel? = null
    /**
     * Port panel, fetched once in onCreate; later only its statusParam and statusTime are
     * replaced. Its isTakeOn, workMode, bat, irrigationEndTime and lastWaterCons drive most of the
     * screen.
     */
    private var subPanel: DevicePanel? = null
    /**
     * Panel of the soil sensor linked through the port's soilDevice address, rebuilt in onResume
     * and on status events; null hides or blanks the temperature and humidity views.
     */
    private var soilPanel: DevicePanel? = null
    /**
     * Written on the main thread by refreshUi and read by the WateringTicker thread, hence
     * volatile. True while idle, which lets the ticker rotate the last-water and next-plan views;
     * false while the countdown is shown.
     */
    @Volatile
    private var showRemainTime = true
    /**
     * At most one ticker runs: onStart interrupts any old one before starting a new one, and
     * onStop ends it.
     */
    private var ticker: WateringTicker? = null
    /**
     * Handler() binds to the looper of the thread that builds the fragment, so messages from the
     * ticker thread are handled there rather than on the ticker thread.
     */
    private val uiHandler = UiHandler()
    /**
     * Bound in initView; refreshUi toggles isSelected on the continuous and mist buttons to switch
     * their StateListDrawable icons.
     */
    lateinit var btnContinuous: Button
    lateinit var btnMist: Button
    lateinit var btnPlan: Button
    lateinit var btnStatistics: Button
    private lateinit var tvLastWaterCons: TextView
    private lateinit var tvNextWork: TextView
    private lateinit var tvRemainWatering: TextView
    private lateinit var tvName: TextView
    private lateinit var tvValue: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvAmPm: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvDay: TextView
    private lateinit var tvTemperature: TextView
    private lateinit var tvHumidity: TextView
    private lateinit var tvRemainTime: TextView
    private lateinit var ivWateringStatus: ImageView
    private lateinit var remainTimeView: ConstraintLayout
    private lateinit var lastWaterView: ConstraintLayout
    private lateinit var nextPlanView: ConstraintLayout
    private lateinit var bgRing: ImageView
    private lateinit var ivWater: ImageView
    /**
     * Frame animations loaded in initView, tinted with the current colour by refreshUi, and
     * started or stopped by work mode: one for continuous watering, one for mist.
     */
    private lateinit var irrigationAnimDrawable: AnimationDrawable
    private lateinit var mistAnimDrawable: AnimationDrawable

    /**
     * Records the operation time under the same mid and sid pair that startWatering later passes
     * to Business.canOperateDevice; nothing is recorded when subDevice is null.
     */
    override fun onDeviceOperated() {
        val device = subDevice
        if (device != null) {
            Business.setLastOperateTime(device.mid ?: "", device.sid)
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initView() {
        presenter = DeviceSettingPresenter()
        requirePresenter().view = this
        btnContinuous = requireView().findViewById(R.id.btnContinuous)
        btnMist = requireView().findViewById(R.id.btnMist)
        btnPlan = requireView().findViewById(R.id.btnPlan)
        btnStatistics = requireView().findViewById(R.id.btnStatistics)
        tvLastWaterCons = requireView().findViewById(R.id.tvLastWaterCons)
        tvNextWork = requireView().findViewById(R.id.tvNextWork)
        tvRemainWatering = requireView().findViewById(R.id.tvRemainWatering)
        tvName = requireView().findViewById(R.id.tvName)
        tvValue = requireView().findViewById(R.id.tvValue)
        tvDate = requireView().findViewById(R.id.tvDate)
        tvAmPm = requireView().findViewById(R.id.tvAmPm)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvDay = requireView().findViewById(R.id.tvDay)
        tvTemperature = requireView().findViewById(R.id.tvTemperature)
        tvHumidity = requireView().findViewById(R.id.tvHumidity)
        tvRemainTime = requireView().findViewById(R.id.tvRemainTime)
        ivWateringStatus = requireView().findViewById(R.id.ivWateringStatus)
        remainTimeView = requireView().findViewById(R.id.remainTimeView)
        lastWaterView = requireView().findViewById(R.id.lastWaterView)
        nextPlanView = requireView().findViewById(R.id.nextPlanView)
        bgRing = requireView().findViewById(R.id.bgRing)
        ivWater = requireView().findViewById(R.id.ivWater)

        // Unselected state shows the plain icon, selected state the themed one; refreshUi picks
        // between them by setting btnContinuous.isSelected.
        val drawable1 = StateListDrawable()
        drawable1.addState(
            IntArray(1) { -android.R.attr.state_selected },
            getAppContext().getDrawable(R.mipmap.btn_continuous)
        )
        drawable1.addState(
            IntArray(1) { android.R.attr.state_selected },
            ThemeColors.getDrawable(getAppContext(), R.mipmap.btn_continuous_selected)
        )
        // setCompoundDrawables draws a drawable only within bounds already set on it, so the
        // bounds are set to the drawable's minimum size before attaching it above the button text.
        drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight())
        btnContinuous.setCompoundDrawables(null, drawable1, null, null)

        // Same pair of states for the mist button, using the spray icons.
        val drawable2 = StateListDrawable()
        drawable2.addState(
            IntArray(1) { -android.R.attr.state_selected },
            getAppContext().getDrawable(R.mipmap.btn_spray)
        )
        drawable2.addState(
            IntArray(1) { android.R.attr.state_selected },
            ThemeColors.getDrawable(getAppContext(), R.mipmap.btn_spray_selected)
        )
        drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight())
        btnMist.setCompoundDrawables(null, drawable2, null, null)
        // The cast assumes these resources are animation lists; any other drawable type throws
        // ClassCastException here.
        irrigationAnimDrawable =
            getResources().getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        mistAnimDrawable =
            getResources().getDrawable(R.drawable.bg_watering_mist) as AnimationDrawable
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {

        // Checks run in this order: gateway enabled, then the port's bat is not 3, then both
        // panels online. For example, an enabled gateway with bat 3 shows CONTROLLER_NO_POWER even
        // when online, and a null subPanel passes the battery check but then gets DEVICE_OFFLINE.
        ClickBinder.bindClick(btnContinuous) {
            if (this@ControllerPortFragment.mainDevice != null && this@ControllerPortFragment.mainDevice!!.enabled == 1) {
                if (this@ControllerPortFragment.subPanel == null || this@ControllerPortFragment.subPanel!!.bat != 3) {
                    if (this@ControllerPortFragment.mainPanel == null || !this@ControllerPortFragment.mainPanel!!.isTakeOn || this@ControllerPortFragment.subPanel == null || !this@ControllerPortFragment.subPanel!!.isTakeOn) {
                        MiscUtils.showToast(TextManager.Companion, StringKey.DEVICE_OFFLINE)
                    } else {
                        // Type 1 marks the continuous request; startWatering hands it to
                        // IrrigationDurationAction.
                        this@ControllerPortFragment.startWatering(this@ControllerPortFragment, 1)
                    }
                } else {
                    MiscUtils.showToast(TextManager.Companion, StringKey.CONTROLLER_NO_POWER)
                }
            } else {
                MiscUtils.showToast(TextManager.Companion, StringKey.GATEWAY_DISABLE_HINT)
            }
        }

        // Touch handling is set separately from the ClickBinder click handlers; each button gets
        // its own listener class with the int passed unchanged.
        btnContinuous.setOnTouchListener(
            SettingsTouchListener(
                this,
                4
            )
        )
        btnMist.setOnTouchListener(
            TouchHighlightListener(
                this,
                1
            )
        )
        btnPlan.setOnTouchListener(FragmentTouchListener(this, 3))
        btnStatistics.setOnTouchListener(
            TouchDispatcher(
                this,
                2
            )
        )

        // Same checks as the continuous button; type 2 makes startWatering add the mist settings
        // to the dialog.
        ClickBinder.bindClick(btnMist) {
            if (this@ControllerPortFragment.mainDevice != null && this@ControllerPortFragment.mainDevice!!.enabled == 1) {
                if (this@ControllerPortFragment.subPanel == null || this@ControllerPortFragment.subPanel!!.bat != 3) {
                    if (this@ControllerPortFragment.mainPanel == null || !this@ControllerPortFragment.mainPanel!!.isTakeOn || this@ControllerPortFragment.subPanel == null || !this@ControllerPortFragment.subPanel!!.isTakeOn) {
                        MiscUtils.showToast(TextManager.Companion, StringKey.DEVICE_OFFLINE)
                    } else {
                        // Type 2 marks the mist request.
                        this@ControllerPortFragment.startWatering(this@ControllerPortFragment, 2)
                    }
                } else {
                    MiscUtils.showToast(TextManager.Companion, StringKey.CONTROLLER_NO_POWER)
                }
            } else {
                MiscUtils.showToast(TextManager.Companion, StringKey.GATEWAY_DISABLE_HINT)
            }
        }

        // Does nothing until mainDevice has loaded, since iotId is read from it. The plan screen
        // gets MID, addr, port and iot_id and is pushed with startFragment.
        ClickBinder.bindClick(btnPlan) {
            val v = this@ControllerPortFragment
            if (v.mainDevice != null) {
                val bundle = Bundle()
                bundle.putString("MID", v.mid)
                bundle.putInt("addr", v.addr)
                bundle.putInt("port", v.port)
                bundle.putString("iot_id", v.mainDevice!!.iotId)
                val fPlan = ControllerPortPlanFragment()
                fPlan.setArguments(bundle)
                v.startFragment(fPlan)
            }
        }

        // Unlike the plan button, this one needs no loaded device; MID, addr and port go inside a
        // bundle stored under the "data" extra of the ChartWebActivity intent.
        ClickBinder.bindClick(btnStatistics) {
            val bundle = createEmptyBundle(it, "it")
            bundle.putString("MID", this@ControllerPortFragment.mid)
            bundle.putInt("addr", this@ControllerPortFragment.addr)
            bundle.putInt("port", this@ControllerPortFragment.port)

            val intent = Intent(
                this@ControllerPortFragment.getAppContext(),
                ChartWebActivity::class.java
            )
            intent.putExtra("data", bundle)
            this@ControllerPortFragment.startActivity(intent)
        }

        // Opens the linked sensor's detail screen inside DeviceActivity: SecondSensorFragment when
        // the pCode equals SECOND_SOIL_SENSOR, otherwise SensorFragment. Without a soilPanel the
        // tap does nothing.
        ClickBinder.bindClick(tvTemperature) {
            val v = this@ControllerPortFragment
            if (v.soilPanel != null) {
                val bundle = Bundle()
                bundle.putString("id", v.soilPanel!!.ID)
                bundle.putInt("pCode", v.soilPanel!!.pCode)
                val fragmentClass =
                    if (v.soilPanel!!.pCode == ProductModel.SECOND_SOIL_SENSOR.pCode) SecondSensorFragment::class.java
                    else SensorFragment::class.java
                val intent = QMUIFragmentActivity.intentOf(
                    v.getAppContext(),
                    DeviceActivity::class.java,
                    fragmentClass,
                    bundle
                )
                v.startActivity(intent)
            }
        }

        // Same navigation as the temperature tap, so either reading leads to the sensor's screen.
        ClickBinder.bindClick(tvHumidity) {
            val v = this@ControllerPortFragment
            if (v.soilPanel != null) {
                val bundle = Bundle()
                bundle.putString("id", v.soilPanel!!.ID)
                bundle.putInt("pCode", v.soilPanel!!.pCode)
                val fragmentClass =
                    if (v.soilPanel!!.pCode == ProductModel.SECOND_SOIL_SENSOR.pCode) SecondSensorFragment::class.java
                    else SensorFragment::class.java
                val intent = QMUIFragmentActivity.intentOf(
                    v.getAppContext(),
                    DeviceActivity::class.java,
                    fragmentClass,
                    bundle
                )
                v.startActivity(intent)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(eventMsg: EventMsg) {
        if (matchesMode(eventMsg, "msg", "multi")) {
            if (eventMsg.action == Action.UPDATE_WORK_TIME) {
                updateRemainTime()
                return
            }
            if (eventMsg.action == Action.UPDATE_STATUS_CHANGE || eventMsg.action == Action.UPDATE_STATUS_COMPLETE) {
                Logger.logError(tag, "UPDATE_STATUS_CHANGE")
                // If the sub-device has gone, the handler returns before touching the panels, so
                // the screen keeps its last drawn state.
                subDevice = Business.getSubDevice(mid, addr)
                if (subDevice == null) return
                // Both panels get fresh status data in place; refreshUi reloads mainPanel anyway,
                // but subPanel is never refetched, so this update is what keeps it current.
                mainPanel?.statusParam = (Business.getMainStatusParam(mid))
                mainPanel?.statusTime = (Business.getMainStatusTimestamp(mid))
                subPanel?.statusParam = (Business.getSubDevicePortStatusParam(mid, addr, port))
                subPanel?.statusTime = (Business.getSubDeviceStatusTimestamp(mid, addr))
                val portParam = ControllerPortParam.getPortParam(
                    subDevice?.getPortParamByPort(
                        port
                    ) ?: ""
                )
                // soilDevice holds the address of the linked sensor. Its panel id is mid + "_" +
                // addr (for example "M1" with addr 5 gives "M1_5"), and its readings come from
                // port 1 of that sensor.
                if (portParam != null && portParam.soilDevice != ZERO_VALUE) {
                    val device = Business.getSubDevice(mid, portParam.soilDevice)
                    soilPanel = if (device != null) {
                        DevicePanel(
                            mid + "_" + device.addr,
                            device.name ?: "",
                            device.getDescByPort(port),
                            device.addr, 1,
                            device.modelCode,
                            device.model, device.pcode, device.softVer,
                            Business.getSubDevicePortStatusParam(mid, device.addr, 1)
                        )
                    } else {
                        null
                    }
                } else {
                    soilPanel = null
                }
                // Runs only after the sub-device, panels and soil panel are all current, so one
                // redraw reflects the whole update.
                refreshUi()
            }
        }
    }

    /**
     * Parses "yyyy/MM/dd HH:mm" and maps Calendar.DAY_OF_WEEK to the localised short weekday. A
     * string that fails to parse gives "", and so does any weekday value outside the seven cases.
     */
    private fun formatWeekDay(nextWorkTime: String): String {
        val date = CommonUtils.parseDate("yyyy/MM/dd HH:mm", nextWorkTime)
        if (date != null) {
            val c = Calendar.getInstance()
            c.time = date
            when (c[Calendar.DAY_OF_WEEK]) {
                Calendar.MONDAY -> {
                    return TextManager.lookup(StringKey.WEEK_MONDAY_S)
                }

                Calendar.TUESDAY -> {
                    return TextManager.lookup(StringKey.WEEK_TUESDAY_S)
                }

                Calendar.WEDNESDAY -> {
                    return TextManager.lookup(StringKey.WEEK_WEDNESDAY_S)
                }

                Calendar.THURSDAY -> {
                    return TextManager.lookup(StringKey.WEEK_THURSDAY_S)
                }

                Calendar.FRIDAY -> {
                    return TextManager.lookup(StringKey.WEEK_FRIDAY_S)
                }

                Calendar.SATURDAY -> {
                    return TextManager.lookup(StringKey.WEEK_SATURDAY_S)
                }

                Calendar.SUNDAY -> {
                    return TextManager.lookup(StringKey.WEEK_SUNDAY_S)
                }

                else -> return ""
            }
        }
        return ""
    }

    /**
     * Fills tvDate, tvAmPm, tvTime and tvDay from the port's next plan time and does nothing when
     * it is empty. The fixed offsets match the "yyyy/MM/dd HH:mm" layout, so the string needs at
     * least 16 characters; only NumberFormatException is caught.
     */
    private fun updateNextPlanTime() {
        val portNextPlanTime = subDevice?.getPortNextPlanTime(port) ?: ""
        if (portNextPlanTime.isNotEmpty()) {
            try {
                val year = portNextPlanTime.substring(0, 4)
                val month = portNextPlanTime.substring(5, 7)
                val day = portNextPlanTime.substring(8, 10)
                val hour = portNextPlanTime.substring(11, 13)
                val minute = portNextPlanTime.substring(14, 16)
                val f = Calendar.getInstance()
                f.set(Calendar.YEAR, Integer.parseInt(year))
                // Calendar months start at 0, so a month of "03" is stored as 2.
                f.set(Calendar.MONTH, Integer.parseInt(month) - 1)
                f.set(Calendar.DATE, Integer.parseInt(day))
                f.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour))
                f.set(Calendar.MINUTE, Integer.parseInt(minute))
                // The date part is formatted with the home's dateFormat; the time is built by hand
                // below so that the home's timeUnit can pick a 12- or 24-hour clock.
                tvDate.text = DateFormatter.formatDateTimeOf(
                    Business.mHome?.dateFormat,
                    f.getTime()
                )
                // 12-hour display
                if (Business.mHome?.timeUnit == 1) {
                    // Maps 0 to "12" in the morning, 9 to "09", 12 to "12" in the afternoon and 15
                    // to "03" in the afternoon; the minute keeps its two digits from the string.
                    val hour = hour.toInt()
                    tvAmPm.visibility = View.VISIBLE
                    val amStr: StringKey =
                        if (hour < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON
                    tvAmPm.text = TextManager.lookup(amStr)
                    val hourString =
                        if (hour < 12) (if (hour == 0) "12" else if (hour < 10) "0$hour" else hour.toString()) else (if (hour == 12) "12" else (if (hour - 12 < 10) "0" + (hour - 12) else (hour - 12).toString()))
                    tvTime.text = "$hourString:$minute"
                } else {
                    tvAmPm.visibility = View.GONE
                    // The 24-hour clock shows the raw substrings, so leading zeros such as "07"
                    // stay.
                    tvTime.text = "$hour:$minute"
                }
                tvDay.text = formatWeekDay(portNextPlanTime)
            } catch (e: NumberFormatException) {
                MiscUtils.logThrowable(e, Logger.instance, tag)
            }
        }
    }

    /**
     * Callers pass this fragment as v. The throttle check runs first; after that the dialog
     * depends on the port's current workMode, not on which button was pressed. Mode 0 opens the
     * duration picker, modes 1 and 2 open a hint dialog, and a null or other mode shows nothing.
     */
    private fun startWatering(
        v: ControllerPortFragment,
        type: Int
    ) {
        if (!Business.canOperateDevice(
                v.subDevice?.mid ?: "",
                v.subDevice?.sid
            )
        ) {
            UtilityHelper.dispatchResult(TextManager.Companion, StringKey.FREQUENTLY_OPERATE_HINT)
            return
        }
        // Read from the panel as last refreshed, so a stale status gives a stale choice of dialog.
        val workMode = v.subPanel?.workMode
        when (workMode) {
            0 -> {
                val portParam =
                    ControllerPortParam.getPortParam(v.subDevice?.getPortParamByPort(v.port) ?: "")
                // A missing or unparseable port parameter starts the picker at 600; otherwise the
                // port's stored duration is used.
                val mtime = portParam?.duration ?: 600
                val durationPickerDialog = DurationPickerDialog(v.getAppContext(), mtime)
                // Mist requests also show the mist time (default 10) and interval (default 30) in
                // the picker's mist section.
                if (type == 2) {
                    // Only the home owner or a member with edit rights may change the mist timings
                    val flagNewUi: Boolean =
                        Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
                    val onConfirm = OpenMistSettingsAction(v, durationPickerDialog)
                    durationPickerDialog.mistModeText.text =
                        TextManager.lookup(StringKey.CONTROLLER_MIST)
                    val dot: String =
                        if (Business.getLanguage() == "zh-CN") "：" else ":"
                    durationPickerDialog.mistTimeText.text =
                        TextManager.lookup(StringKey.MIST_MODE_MIST) + dot
                    durationPickerDialog.mistTimeValueText.text =
                        DurationPickerDialog.formatDuration(portParam?.mistTime ?: 10)
                    durationPickerDialog.intervalLabel.text =
                        TextManager.lookup(StringKey.MIST_MODE_INTERVAL) + dot
                    durationPickerDialog.intervalValueText.text =
                        DurationPickerDialog.formatDuration(portParam?.mistInterval ?: 30)
                    durationPickerDialog.mistModeLayout.visibility = View.VISIBLE
                    // With edit rights, the mist time and interval texts become tappable: each
                    // gets a ColoredLinkSpan wrapping OpenMistSettingsAction, and
                    // LinkMovementMethod is needed for taps to reach a ClickableSpan. One builder
                    // is filled, set, cleared and filled again for the interval.
                    if (flagNewUi) {
                        val mistTimeClickSpan = ColoredLinkSpan(onConfirm, durationPickerDialog)
                        val mistTextSpannable = SpannableStringBuilder()
                        mistTextSpannable.append(durationPickerDialog.mistTimeValueText.text.toString())
                        mistTextSpannable.setSpan(
                            mistTimeClickSpan, 0,
                            durationPickerDialog.mistTimeValueText.text.length, 0
                        )
                        durationPickerDialog.mistTimeValueText.setMovementMethod(
                            LinkMovementMethod.getInstance()
                        )
                        durationPickerDialog.mistTimeValueText.setText(
                            mistTextSpannable,
                            TextView.BufferType.SPANNABLE
                        )
                        mistTextSpannable.clear()
                        val intervalClickSpan =
                            ColoredLinkSpan(onConfirm, durationPickerDialog)
                        mistTextSpannable.append(durationPickerDialog.intervalValueText.text.toString())
                        mistTextSpannable.setSpan(
                            intervalClickSpan,
                            0,
                            durationPickerDialog.intervalValueText.text.length,
                            0
                        )
                        durationPickerDialog.intervalValueText.setMovementMethod(
                            LinkMovementMethod.getInstance()
                        )
                        durationPickerDialog.intervalValueText.setText(
                            mistTextSpannable,
                            TextView.BufferType.SPANNABLE
                        )
                    }
                }
                // The confirm action gets the request type, so the same picker serves continuous
                // (1) and mist (2) starts.
                durationPickerDialog.showWithConfirmListener(
                    IrrigationDurationAction(
                        v,
                        type
                    )
                )
            }

            // The port is already in work mode 1. Confirming runs ControllerResetDialogAction
            // instead of opening a new duration.
            1 -> {
                val hintDialog = HintDialog.DialogBuilder(v.getAppContext())
                MiscUtils.showHintDialog(
                    TextManager.Companion,
                    StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT,
                    hintDialog
                )
                hintDialog.setConfirmListener(
                    TextManager.lookup(StringKey.BUTTON_CONFIRM_TEXT),
                    ControllerResetDialogAction(v)
                )
                hintDialog.fitHintGravity(false).show()
            }

            // Work mode 2 shows the same hint text, but confirming runs
            // ControllerResetConfirmAction.
            2 -> {
                val hintDialog = HintDialog.DialogBuilder(v.getAppContext())
                MiscUtils.showHintDialog(
                    TextManager.Companion,
                    StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT,
                    hintDialog
                )
                hintDialog.setConfirmListener(
                    TextManager.lookup(StringKey.BUTTON_CONFIRM_TEXT),
                    ControllerResetConfirmAction(v)
                )
                hintDialog.fitHintGravity(false).show()
            }
        }
    }

    /**
     * Does nothing unless the fragment is resumed and subPanel exists. irrigationEndTime is
     * compared with the current time in whole seconds, and the rest is shown as hh:mm:ss. For
     * example, 3725 seconds gives h=1, m=2, s=5, shown as "01:02:05". A past end time shows
     * "00:00:00".
     */
    private fun updateRemainTime() {
        if (!isResumed || subPanel == null) return
        val hourSpan = HourSpan(getAppContext())
        val minuteSpan = MinuteSpan(getAppContext())
        val secondSpan = SecondSpan(getAppContext())
        val spannableString = SpannableStringBuilder()
        // Dividing currentTimeMillis by 1000 puts now in epoch seconds, the same unit as
        // irrigationEndTime.
        val seconds = subPanel!!.irrigationEndTime - System.currentTimeMillis() / 1000
        if (seconds >= 0) {
            try {
                val s = seconds % 60
                val m = seconds / 60 % 60
                val h = seconds / 60 / 60
                val ss = if (s < 10) "0$s" else s.toString()
                val ms = if (m < 10) "0$m" else m.toString()
                val hs = if (h < 10) "0$h" else h.toString()
                spannableString.append("$hs:$ms:$ss")
                // The offsets 0–2, 3–5 and 6–8 cover the two-digit fields around the colons. Three
                // separate span objects are needed because attaching one span object again only
                // moves it.
                spannableString.setSpan(hourSpan, 0, 2, 0)
                spannableString.setSpan(minuteSpan, 3, 5, 0)
                spannableString.setSpan(secondSpan, 6, 8, 0)

                tvRemainTime.setText(spannableString, TextView.BufferType.SPANNABLE)
                // Bring the countdown to front unless it is already the only view shown
                if ((remainTimeView.visibility != 0 || lastWaterView.visibility == 0 || nextPlanView.visibility == 0) && subPanel!!.isTakeOn && mainPanel != null && mainPanel!!.isTakeOn && subPanel!!.workMode != 0) {
                    remainTimeView.visibility = View.VISIBLE
                    lastWaterView.visibility = View.GONE
                    nextPlanView.visibility = View.GONE
                }
            } catch (e: NumberFormatException) {
                // Same layout with dashes, keeping the span offsets valid.
                val a = "--"
                spannableString.append("$a:$a:$a")
                spannableString.setSpan(hourSpan, 0, 2, 0)
                spannableString.setSpan(minuteSpan, 3, 5, 0)
                spannableString.setSpan(secondSpan, 6, 8, 0)
                tvRemainTime.setText(spannableString, TextView.BufferType.SPANNABLE)
            }
        } else {
            // Once the end time has passed, the countdown stays at zero until a status update
            // changes the mode.
            val a = "00"
            spannableString.append("$a:$a:$a")
            spannableString.setSpan(hourSpan, 0, 2, 0)
            spannableString.setSpan(minuteSpan, 3, 5, 0)
            spannableString.setSpan(secondSpan, 6, 8, 0)
            tvRemainTime.setText(spannableString, TextView.BufferType.SPANNABLE)

        }
    }

    /**
     * Returns at once when not resumed, and before drawing anything when Business has no gateway
     * panel. Otherwise the order is: style colour, tint, port name, work-mode section and then the
     * soil section, which may return early.
     */
    private fun refreshUi() {
        var u: String

        if (!isResumed) {
            return
        }
        mainPanel = Business.getMainDevicePanel(Business.getDeviceList(), mid) ?: return
        subDevice?.also {
            // The first comma-separated part of style must be six characters and a valid colour;
            // for example "00A0FF,..." sets colorHex to "00A0FF". A wrong length leaves colorHex
            // unchanged without logging, and an invalid colour is logged.
            it.style?.takeIf { s -> s.isNotEmpty() }?.split(",")?.let { parts ->
                when {
                    parts[0].length == 6 -> try {
                        Color.parseColor("#${parts[0]}")
                        colorHex = parts[0]
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(tag, "字体颜色错误")
                    }
                }
                if (parts.size > 1) parts[1]
            }
        }
        val colorCode: String = defaultColorHex
        // Grey is chosen whenever either panel is missing or offline, so stale readings never show
        // in the port colour.
        val color =
            colorCode.takeIf { subPanel == null || !subPanel!!.isTakeOn || mainPanel == null || !mainPanel!!.isTakeOn }
                ?: colorHex
        // The colour string is passed along with a '#' prefix, since colorHex and defaultColorHex
        // are stored without one.
        val mColor = AppUtils.parseColorString('#', color)
        irrigationAnimDrawable.setColorFilter(PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN))
        mistAnimDrawable.setColorFilter(PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN))
        bgRing.setColorFilter(mColor, PorterDuff.Mode.SRC_IN)
        ivWater.setColorFilter(mColor, PorterDuff.Mode.SRC_IN)
        tvLastWaterCons.setTextColor(mColor)
        tvNextWork.setTextColor(mColor)
        tvRemainWatering.setTextColor(mColor)
        tvName.setTextColor(mColor)
        tvValue.setTextColor(mColor)
        tvDate.setTextColor(mColor)
        tvAmPm.setTextColor(mColor)
        tvTime.setTextColor(mColor)
        tvDay.setTextColor(mColor)
        tvTemperature.setTextColor(mColor)
        tvHumidity.setTextColor(mColor)
        tvRemainTime.setTextColor(mColor)
        // Icons follow the same online rule as text and are tinted with mIconColor below.
        val iconColorHex = defaultColorHex
        val iconColor =
            if (subPanel == null || !subPanel!!.isTakeOn || mainPanel == null || !mainPanel!!.isTakeOn) iconColorHex else colorHex
        val mIconColor = AppUtils.parseColorString('#', iconColor)
        // A null or empty port description clears the name instead of leaving the previous one.
        subDevice?.also {
            tvName.text = when {
                it.getDescByPort(port).isNullOrEmpty() -> ""
                else -> subDevice?.getDescByPort(port)
            }
        }
        if (subPanel != null) {
            // This local shadows the field and first means "both panels online"; it is reassigned
            // below to decide the view swap.
            var showRemainTime = mainPanel != null && mainPanel!!.isTakeOn && subPanel != null && subPanel!!.isTakeOn
            var watering = false
            if (showRemainTime) {
                // Work mode 0 is idle: the countdown is refreshed, the last water use is shown,
                // both buttons are deselected and both animations stopped.
                when (subPanel!!.workMode) {
                    0 -> {
                        updateRemainTime()
                        val lastWaterCons = subPanel?.lastWaterCons ?: 0F
                        // A volumeUnit of 0 selects litres; any other value, or no home, selects
                        // gallons.
                        if (Business.mHome == null || Business.mHome?.volumeUnit != 0) {
                            u = TextManager.lookup(StringKey.UNIT_CAPACITY_GAL)
                        } else {
                            u = TextManager.lookup(StringKey.UNIT_CAPACITY_L)
                        }
                        val spanText = "${lastWaterCons}${u}"
                        val span = SpannableString(spanText)
                        // The unit part is drawn at half size; for 12.5 and "L", "12.5L" gets
                        // RelativeSizeSpan(0.5) from index 4 to 5.
                        span.setSpan(
                            RelativeSizeSpan(0.5F),
                            lastWaterCons.toString().length,
                            spanText.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        tvValue.text = span
                        irrigationAnimDrawable.stop()
                        mistAnimDrawable.stop()
                        btnContinuous.isSelected = false
                        btnMist.isSelected = false
                        // The next plan time is skipped when bat is 3, matching the ticker, which
                        // then never shows the next-plan view.
                        if (subPanel?.bat != 3) {
                            updateNextPlanTime()
                        }
                    }

                    // Work mode 1 is continuous watering: that button is selected and the
                    // irrigation animation is put in the status image and started.
                    1 -> {
                        btnContinuous.isSelected = (mainPanel != null
                                && mainPanel!!.isTakeOn)
                                && (subPanel != null && subPanel!!.isTakeOn)
                        btnMist.isSelected = false
                        ivWateringStatus.setImageDrawable(irrigationAnimDrawable)
                        irrigationAnimDrawable.start()
                        mistAnimDrawable.stop()
                        watering = true
                    }

                    // Work mode 2 is mist: the mist button is selected and the mist animation
                    // plays instead.
                    2 -> {
                        btnContinuous.isSelected = false
                        btnMist.isSelected = (mainPanel != null
                                && mainPanel!!.isTakeOn)
                                && (subPanel != null && subPanel!!.isTakeOn)
                        ivWateringStatus.setImageDrawable(mistAnimDrawable)
                        irrigationAnimDrawable.stop()
                        mistAnimDrawable.start()
                        watering = true
                    }
                }
            } else {
                // Offline ports still show the last water use, but with no selected button or
                // animation change.
                val lastWaterCons = subPanel!!.lastWaterCons
                if (Business.mHome == null || Business.mHome?.volumeUnit != 0) {
                    u = TextManager.lookup(StringKey.UNIT_CAPACITY_GAL)
                } else {
                    u = TextManager.lookup(StringKey.UNIT_CAPACITY_L)
                }
                val spanText = "$lastWaterCons$u"
                val span = SpannableString(spanText)
                span.setSpan(
                    RelativeSizeSpan(0.5F),
                    lastWaterCons.toString().length,
                    spanText.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                tvValue.text = span
                btnContinuous.isSelected = false
                btnMist.isSelected = false
            }
            // Only modes 1 and 2 with both panels online show the countdown; the field is then set
            // false, so the ticker stops rotating views. Any other case sets it true and shows the
            // last-water view.
            showRemainTime =
                watering && subPanel != null && subPanel!!.isTakeOn && (mainPanel != null && mainPanel!!.isTakeOn)
            if (showRemainTime) {
                this.showRemainTime = false
                remainTimeView.visibility = View.VISIBLE
                lastWaterView.visibility = View.GONE
                nextPlanView.visibility = View.GONE
                updateRemainTime()
            } else {
                this.showRemainTime = true
                remainTimeView.visibility = View.GONE
                lastWaterView.visibility = View.VISIBLE
                nextPlanView.visibility = View.GONE
            }
        }

        // A temperatureUnit of 0 selects Celsius; any other value, or no home, selects Fahrenheit.
        if (Business.mHome == null || Business.mHome?.temperatureUnit != 0) {
            u = TextManager.lookup(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            u = TextManager.lookup(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }

        var displayTemperatureText: String
        // With no linked sensor or an unknown pCode, placeholders are written and both views are
        // made INVISIBLE, which keeps their layout space, and the method ends.
        if (soilPanel == null || !ProductModel.isKnownPCode(soilPanel!!.pCode)) {
            displayTemperatureText = "--$u"
            tvTemperature.text = displayTemperatureText
            tvHumidity.text = "--%"
            tvHumidity.setTextColor(mIconColor)
            val temperatureDrawable =
                getAppContext().resources.getDrawable(R.mipmap.img_soil_moisture)
                    .mutate()
            temperatureDrawable.setColorFilter(
                PorterDuffColorFilter(
                    mIconColor,
                    PorterDuff.Mode.SRC_IN
                )
            )
            temperatureDrawable.setBounds(
                0,
                0,
                temperatureDrawable.getMinimumWidth(),
                temperatureDrawable.getMinimumHeight()
            )
            tvHumidity.setCompoundDrawables(null, null, temperatureDrawable, null)
            tvTemperature.setVisibility(View.INVISIBLE)
            tvHumidity.setVisibility(View.INVISIBLE)
            return
        }

        // An unknown modelCode removes both views with GONE; a known one shows them and fills them
        // by pCode.
        soilPanel?.also {
            if (!GlobalModelUtils.isKnownModel(it.modelCode)) {
                tvTemperature.visibility = View.GONE
                tvHumidity.visibility = View.GONE
            } else {
                tvTemperature.visibility = View.VISIBLE
                tvHumidity.visibility = View.VISIBLE
                // Only the two soil sensor pCodes are drawn; any other pCode leaves the views
                // visible with their earlier content.
                when (it.pCode) {
                    ProductModel.SOIL_SENSOR.pCode,
                    ProductModel.SECOND_SOIL_SENSOR.pCode
                    -> {
                        // drawable1 is used only for its height; the second sensor type swaps in
                        // its own icon for drawable2.
                        val drawable1 =
                            getAppContext().resources.getDrawable(R.mipmap.img_soil_temperature)
                                .mutate()
                        var drawable2 =
                            getAppContext().resources.getDrawable(R.mipmap.img_soil_temperature)
                                .mutate()
                        when (it.pCode == ProductModel.SECOND_SOIL_SENSOR.pCode) {
                            true -> {
                                drawable2 =
                                    getAppContext().resources.getDrawable(R.mipmap.img_hcs666x_temp)
                                        .mutate()
                            }

                            else -> {}
                        }
                        drawable2.setColorFilter(
                            PorterDuffColorFilter(
                                mIconColor,
                                PorterDuff.Mode.SRC_IN
                            )
                        )
                        // Scale the icon to the height of the soil temperature icon
                        drawable2.setBounds(
                            0, 0,
                            (drawable2.getMinimumWidth() / (drawable2.getMinimumHeight()
                                .toFloat() / drawable1.getMinimumHeight())).toInt(),
                            drawable1.getMinimumHeight()
                        )
                        // The earlier bounds keep the aspect ratio at the reference height: an
                        // icon of 40×60 with a reference height of 30 gets 40/(60/30) = 20 wide
                        // and 30 high.
                        tvTemperature.setCompoundDrawables(drawable2, null, null, null)
                        // Readings are shown only when both the sensor and the gateway are online;
                        // otherwise the else branch writes placeholders.
                        if (it.isTakeOn && (mainPanel != null && mainPanel!!.isTakeOn)) {
                            // Three fixed readings are not shown as numbers: 5000 shows "--" with
                            // the unit, 32767 shows "HH" and -32768 shows "LL".
                            if (it.displayTemperature == 5000.0f) {
                                displayTemperatureText = "--$u"
                                tvTemperature.text = displayTemperatureText
                            } else {
                                if (it.displayTemperature == 32767.0f) {
                                    tvTemperature.text = "HH"
                                } else {
                                    if (it.displayTemperature == -32768.0f) {
                                        tvTemperature.text = "LL"
                                    } else {
                                        displayTemperatureText =
                                            it.displayTemperature.toString()
                                        // The float goes through its string form, so BigDecimal
                                        // gets the digits toString prints rather than the float's
                                        // full binary expansion.
                                        val bigDecimal = BigDecimal(displayTemperatureText)
                                        val spannableString =
                                            appendScaled(
                                                bigDecimal,
                                                1,
                                                4,
                                                StringBuilder(),
                                                u
                                            )

                                        tvTemperature.text = spannableString
                                    }
                                }
                            }
                            // -1 means no humidity reading, shown as "--%" with the grey moisture
                            // icon.
                            if (it.humidity != -1) {
                                tvHumidity.text = "${it.humidity}%"
                            } else {
                                tvHumidity.text = "--%"
                                tvHumidity.setTextColor(mIconColor)
                                val temperatureDrawable21 =
                                    getAppContext().resources.getDrawable(R.mipmap.img_soil_moisture)
                                        .mutate()
                                temperatureDrawable21.setColorFilter(
                                    PorterDuffColorFilter(
                                        mIconColor,
                                        PorterDuff.Mode.SRC_IN
                                    )
                                )
                                temperatureDrawable21.setBounds(
                                    0, 0,
                                    temperatureDrawable21.getMinimumWidth(),
                                    temperatureDrawable21.getMinimumHeight()
                                )
                                tvHumidity.setCompoundDrawables(
                                    temperatureDrawable21,
                                    null,
                                    null,
                                    null
                                )
                            }
                            val pp =
                                ControllerPortParam.getPortParam(
                                    subDevice?.getPortParamByPort(
                                        port
                                    )
                                        ?: ""
                                )
                            // The red warning needs a linked sensor and a non-zero
                            // breakHumidityValue, and it fires only strictly above it: with 60, a
                            // reading of 72 turns red and 60 does not. The red icon is used
                            // untinted.
                            if (pp != null && pp.soilDevice != ZERO_VALUE) {
                                // Humidity above the configured break value is shown in red
                                if (pp.breakHumidityValue != ZERO_VALUE && it.humidity > pp.breakHumidityValue) {
                                    tvHumidity.setTextColor(resources.getColor(R.color.text_red_humidity))
                                    val textDrawableNoCorn =
                                        getAppContext().resources.getDrawable(R.mipmap.img_soil_moisture_red)
                                            .mutate()
                                    textDrawableNoCorn.setBounds(
                                        0, 0, textDrawableNoCorn.getMinimumWidth(),
                                        textDrawableNoCorn.getMinimumHeight()
                                    )
                                    tvHumidity.setCompoundDrawables(
                                        textDrawableNoCorn, null,
                                        null, null
                                    )
                                } else {
                                    tvHumidity.setTextColor(mIconColor)
                                    val d =
                                        getAppContext().resources.getDrawable(R.mipmap.img_soil_moisture).mutate()
                                    d.setColorFilter(
                                        PorterDuffColorFilter(
                                            mIconColor,
                                            PorterDuff.Mode.SRC_IN
                                        )
                                    )
                                    d.setBounds(0, 0, d.minimumWidth, d.minimumHeight)
                                    tvHumidity.setCompoundDrawables(d, null, null, null)
                                }
                            }
                            // Ends the refresh once the online sensor values are drawn.
                            return
                        } else {
                            // An offline sensor or gateway keeps both views visible but writes
                            // placeholders and tints the moisture icon grey.
                            displayTemperatureText = "--$u"
                            tvTemperature.text = displayTemperatureText
                            tvHumidity.text = "--%"
                            tvHumidity.setTextColor(mIconColor)
                            val temperatureDrawable2 =
                                getAppContext().resources.getDrawable(R.mipmap.img_soil_moisture)
                                    .mutate()
                            temperatureDrawable2.setColorFilter(
                                PorterDuffColorFilter(
                                    mIconColor,
                                    PorterDuff.Mode.SRC_IN
                                )
                            )
                            temperatureDrawable2.setBounds(
                                0,
                                0,
                                temperatureDrawable2.getMinimumWidth(),
                                temperatureDrawable2.getMinimumHeight()
                            )
                            tvHumidity.setCompoundDrawables(temperatureDrawable2, null, null, null)
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * requireArguments throws if no arguments were set. The devices and both panels are loaded
     * here; subPanel is fetched only here, with the port and a fixed last argument of 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, addr)
        mainPanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
        subPanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, port, 0)
    }

    /**
     * Reattaches the presenter view and relabels every view in the current language. If the
     * sub-device has gone it returns before refreshUi, leaving the earlier content. Otherwise it
     * finds the soil sensor, replaces the port status and redraws.
     */
    override fun onResume() {
        super.onResume()
        requirePresenter().view = this
        setTextFromResult(TextManager.Companion, StringKey.DEVICE_LAST_WATER_USAGE, tvLastWaterCons)
        tvNextWork.text = TextManager.lookup(StringKey.CONTROLLER_NEXT_IRRIGATION_TIME)
        tvRemainWatering.text = TextManager.lookup(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        btnContinuous.text = TextManager.lookup(StringKey.CONTROLLER_CONTINUOUS_IRRIGATION)
        btnMist.text = TextManager.lookup(StringKey.CONTROLLER_MIST)
        btnPlan.text = TextManager.lookup(StringKey.PLAN_TITLE)
        btnStatistics.text = TextManager.lookup(StringKey.CONTROLLER_STATISTICS)
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) return
        // A soilDevice of 0 is turned into null, so no lookup is made for an unlinked port.
        val pp = ControllerPortParam.getPortParam(subDevice!!.getPortParamByPort(port) ?: "")
            ?.takeIf { p -> p.soilDevice != ZERO_VALUE }
        if (pp != null) {
            val device = Business.getSubDevice(mid, pp.soilDevice)
            if (device != null) {
                // Built the same way as in dealEventMsg: id mid_addr and readings from port 1 of
                // the sensor.
                soilPanel = DevicePanel(
                    mid + "_" + device.addr,
                    device.name ?: "",
                    device.getDescByPort(port),
                    device.addr,
                    1,
                    device.modelCode,
                    device.model, device.pcode, device.softVer,
                    Business.getSubDevicePortStatusParam(mid, device.addr, 1)
                )
            } else {
                soilPanel = null
            }
        } else {
            soilPanel = null
        }
        subPanel?.statusParam = (Business.getSubDevicePortStatusParam(mid, addr, port))
        subPanel?.statusTime = (Business.getSubDeviceStatusTimestamp(mid, addr))
        refreshUi()
    }

    /**
     * Any leftover ticker is stopped before a new one starts, so two loops never post at the same
     * time.
     */
    override fun onStart() {
        super.onStart()
        ticker?.interrupt()
        ticker = null
        ticker = WateringTicker()
        ticker!!.start()
    }

    /**
     * SystemClock.sleep does not end early on interrupt, so the thread sees the stopped flag after
     * finishing its current one-second sleep.
     */
    override fun onStop() {
        super.onStop()
        ticker?.interrupt()
        ticker = null
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_controller_port
    }

    override fun updateDuration(option: RainDelaySelectDialog.Duration?) {
    }

    /**
     * All three spans apply R.style.style_monospace; updateRemainTime attaches one of each to the
     * hour, minute and second fields.
     */
    class SecondSpan(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)

    class MinuteSpan(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)

    class HourSpan(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)

    @SuppressLint("HandlerLeak")
    private inner class UiHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val what = msg.what
            when (what) {
                1 -> if (isResumed) {
                    remainTimeView.visibility = View.GONE
                    lastWaterView.visibility = View.VISIBLE
                    nextPlanView.visibility = View.GONE
                }

                2 -> if (isResumed) {
                    remainTimeView.visibility = View.GONE
                    lastWaterView.visibility = View.GONE
                    updateNextPlanTime()
                    nextPlanView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Wakes once a second until interrupted; while the port is idle it asks UiHandler to swap
     * views every fifth tick.
     */
    private inner class WateringTicker : Thread() {
        /**
         * Counts only ticks taken while showRemainTime is true, because the && skips the increment
         * otherwise; it continues from where it stopped when watering ends.
         */
        private var tickCount: Int = 0
        @Volatile
        private var stopped = false

        /**
         * Besides the normal interrupt, sets the volatile flag that the loop checks, since
         * SystemClock.sleep does not end the loop on interrupt.
         */
        override fun interrupt() {
            super.interrupt()
            this.stopped = true
        }

        // Every 5 seconds while idle, alternate between the last-water view and the next-plan view
        override fun run() {
            // Thread.run() with no Runnable does nothing, so the work is the loop below.
            super.run()
            while (!this.stopped) {
                SystemClock.sleep(1000L)
                // For example, tick 5 is odd and shows the next plan if one exists and bat is not
                // 3, or else the last water; tick 10 is even and shows the last water. So the two
                // views alternate every five seconds.
                if (showRemainTime && ++tickCount % 5 == 0) {
                    if (tickCount % 2 == 0) {
                        uiHandler.sendEmptyMessage(1)
                    } else if (subDevice?.getPortNextPlanTime(port)?.isNotEmpty() == true && (subPanel == null || subPanel!!.bat != 3)) {
                        uiHandler.sendEmptyMessage(2)
                    } else {
                        uiHandler.sendEmptyMessage(1)
                    }
                }
            }
        }
    }

}
