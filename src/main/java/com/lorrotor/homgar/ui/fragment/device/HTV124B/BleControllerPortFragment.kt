/*
 * Shows one watering port of a controller sub-device: its watering state, remaining or last-run
 * figures, next planned run and a linked soil sensor's temperature and humidity, and lets the user
 * start continuous or mist watering. onCreate reads the "MID", "addr" and "port" arguments and
 * looks up the devices and panels through Business. initViews must run before any refresh, because
 * every lateinit view and animation is bound there. onResume and the status events from EventBus
 * rebuild state and call refreshUi. A one-second RefreshThread posts to UiHandler to alternate the
 * last-water and next-plan layouts, and refreshUi pauses that alternation through autoRefresh
 * while the port is watering.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import callback.IrrigationDialogModeListener
import callback.IrrigationDialogStartListener
import callback.IrrigationWateringConfirmListener
import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BleIrrigationModeBean
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.text.DateFormatter
import app.text.TextManager
import app.text.Logger
import text.StringKey
import contract.FragmentContract
import app.dialog.DurationPickerDialog
import helper.BundleUtils
import text.BundleFactory
import app.util.ViewUtils
import app.ui.adapter.ViewUtilsKt
import common.ToastHolder
import mvp.IrrigationPresenter
import net.Request
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import model.DeviceModels
import app.helpers.AppUtils
import app.dialog.MiscUtils
import theme.ThemeColors
import listener.ButtonTouchListener
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar

/**
 * Fragment for a single port; the presenter is created in initViews and re-attached in onResume,
 * and the device and panel fields are replaced whenever status events or onResume reload them.
 */
class BleControllerPortFragment : BaseMvpFragment<IrrigationPresenter?>(), FragmentContract {
    /**
     * Gateway id from the "MID" argument; it keys every Business lookup here.
     */
    private var mid: String = ""
    /**
     * Sub-device address and port from the arguments; together with mid they select the SubDevice
     * and its port panel.
     */
    private var addr = 1
    private var port = 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * Last request returned by the presenter in startIrrigationTask; it is public and is only
     * written in this class.
     */
    var request: Request? = null

    private lateinit var continuousButton: Button
    private lateinit var mistButton: Button
    private lateinit var planButton: Button
    private lateinit var statisticsButton: Button
    private lateinit var lastWaterConsText: TextView
    private lateinit var nextWorkText: TextView
    private lateinit var remainWateringText: TextView
    private lateinit var nameText: TextView
    private lateinit var valueText: TextView
    private lateinit var dateText: TextView
    private lateinit var amPmText: TextView
    private lateinit var timeText: TextView
    private lateinit var dayText: TextView
    private lateinit var temperatureText: TextView
    private lateinit var humidityText: TextView
    private lateinit var remainTimeText: TextView
    private lateinit var wateringStatusImage: ImageView
    private lateinit var remainTimeLayout: ConstraintLayout
    private lateinit var lastWaterLayout: ConstraintLayout
    private lateinit var nextPlanLayout: ConstraintLayout
    private lateinit var bgRingImage: ImageView
    private lateinit var waterImage: ImageView

    /**
     * Worker started in onStart and stopped in onStop; at most one is kept in this field at a
     * time.
     */
    private var refreshThread: RefreshThread? = null
    private var mainPanel: DevicePanel? = null
    private var subPanel: DevicePanel? = null
    /**
     * Panel built from the soil sensor linked to this port, or null when the port has no linked
     * sensor or that sensor cannot be found.
     */
    private var soilPanel: DevicePanel? = null
    /**
     * Written on the UI side by refreshUi and read by RefreshThread each second, hence volatile;
     * false freezes the layout alternation while watering.
     */
    @Volatile
    private var autoRefresh: Boolean = true
    private var uiHandler: UiHandler = UiHandler()
    /**
     * Hex color without '#', taken from the first field of the sub-device style; it is used only
     * while both gateway and sub-device are online.
     */
    private var valueColor: String = "FFFFFF"
    /**
     * Gray used for all tinting whenever either panel is offline.
     */
    private val defaultColor = "CCCCCC"

    // 流水灯动画
    private lateinit var irrigationAnim: AnimationDrawable
    /**
     * Both animations are inflated in initViews and tinted in refreshUi; only one is attached to
     * wateringStatusImage at a time.
     */
    private lateinit var mistAnim: AnimationDrawable

    @SuppressLint("HandlerLeak")
    private inner class UiHandler : Handler() {
        /**
         * Message codes: refreshUi shows the last-water layout, refreshData shows the next-plan
         * layout after refreshing its text.
         */
        val refreshUi = 1
        val refreshData = 2
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                refreshUi -> {
                    // Views are touched only while resumed, so a tick that arrives after onPause
                    // changes nothing.
                    if (isResumed) {
                        remainTimeLayout.visibility = View.GONE
                        lastWaterLayout.visibility = View.VISIBLE
                        nextPlanLayout.visibility = View.GONE
                    }
                }
                refreshData -> {
                    if (isResumed) {
                        remainTimeLayout.visibility = View.GONE
                        lastWaterLayout.visibility = View.GONE
                        // Text is updated before the layout becomes visible so the plan never
                        // flashes stale values.
                        updateNextPlanTime()
                        nextPlanLayout.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Ticks once per second and, every fifth counted second, asks UiHandler to switch which info
     * layout is visible.
     */
    private inner class RefreshThread : Thread() {
        /**
         * Counts only seconds with autoRefresh true; it is not reset when watering pauses
         * counting, so the cycle resumes where it stopped.
         */
        private var secondsCounter = 0
        @Volatile
        private var stoped = false
        /**
         * SystemClock.sleep ignores interrupts, so the loop ends through this flag after the
         * current one-second sleep, not immediately.
         */
        override fun interrupt() {
            super.interrupt()
            stoped = true
        }

        override fun run() {
            super.run()
            while (!stoped) {
                SystemClock.sleep(1000)
                if (autoRefresh) {
                    secondsCounter++
                    if (secondsCounter % 5 == 0) {
                        if (secondsCounter % 2 == 0) {
                            uiHandler.sendEmptyMessage(uiHandler.refreshUi)
                        } else {
                            // The next plan is shown only when the port has a plan time and the
                            // sub-device battery state is not 3, the value that makes the buttons
                            // show the no-power hint; otherwise the last-water layout stays.
                            if (subDevice?.getPortNextPlanTime(port)?.isNotEmpty() == true && (subPanel == null || subPanel!!.bat != 3)) {
                                uiHandler.sendEmptyMessage(uiHandler.refreshData)
                            } else {
                                uiHandler.sendEmptyMessage(uiHandler.refreshUi)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing "addr" or "port" arguments read as 0 via getInt; a missing MID becomes an empty
        // string.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, addr)
        mainPanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
        // Initial panels come from the current device list; subPanel is looked up here and later
        // only has its status fields refreshed, never replaced.
        subPanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, port, 0)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initViews() {
        // Presenter is created here, so anything reaching presenter must run after initViews.
        presenter = IrrigationPresenter()
        (presenter as IrrigationPresenter?)!!.view = this
        continuousButton = requireView().findViewById(R.id.btnContinuous)
        mistButton = requireView().findViewById(R.id.btnMist)
        planButton = requireView().findViewById(R.id.btnPlan)
        statisticsButton = requireView().findViewById(R.id.btnStatistics)
        lastWaterConsText = requireView().findViewById(R.id.tvLastWaterCons)
        nextWorkText = requireView().findViewById(R.id.tvNextWork)
        remainWateringText = requireView().findViewById(R.id.tvRemainWatering)
        nameText = requireView().findViewById(R.id.tvName)
        valueText = requireView().findViewById(R.id.tvValue)
        dateText = requireView().findViewById(R.id.tvDate)
        amPmText = requireView().findViewById(R.id.tvAmPm)
        timeText = requireView().findViewById(R.id.tvTime)
        dayText = requireView().findViewById(R.id.tvDay)
        temperatureText = requireView().findViewById(R.id.tvTemperature)
        humidityText = requireView().findViewById(R.id.tvHumidity)
        remainTimeText = requireView().findViewById(R.id.tvRemainTime)
        wateringStatusImage = requireView().findViewById(R.id.ivWateringStatus)
        remainTimeLayout = requireView().findViewById(R.id.remainTimeView)
        lastWaterLayout = requireView().findViewById(R.id.lastWaterView)
        nextPlanLayout = requireView().findViewById(R.id.nextPlanView)
        bgRingImage = requireView().findViewById(R.id.bgRing)
        waterImage = requireView().findViewById(R.id.ivWater)

        // Builds a two-state icon so toggling isSelected on the button swaps between the plain and
        // themed selected images.
        val continuousDrawable = StateListDrawable()
        continuousDrawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            mContext.getDrawable(R.mipmap.btn_continuous)
        )
        continuousDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            ThemeColors.getDrawable(
                mContext,
                R.mipmap.btn_continuous_selected
            )
        )
        // setCompoundDrawables needs explicit bounds, otherwise the drawable would draw with empty
        // size.
        continuousDrawable.setBounds(
            0,
            0,
            continuousDrawable.minimumWidth,
            continuousDrawable.minimumHeight
        )
        continuousButton.setCompoundDrawables(null, continuousDrawable, null, null)

        val mistDrawable = StateListDrawable()
        mistDrawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            mContext.getDrawable(R.mipmap.btn_spray)
        )
        mistDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            ThemeColors.getDrawable(mContext, R.mipmap.btn_spray_selected)
        )
        mistDrawable.setBounds(0, 0, mistDrawable.minimumWidth, mistDrawable.minimumHeight)
        mistButton.setCompoundDrawables(null, mistDrawable, null, null)

        // 浇水动画
        irrigationAnim = resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        // Casts assume both resources are animation-list drawables; refreshUi later tints them and
        // starts or stops them.
        mistAnim = resources.getDrawable(R.drawable.bg_watering_mist) as AnimationDrawable
    }

    /**
     * 从完整的是时间中解析出周几
     * @return 周几：周一 / 周二...
     */
    private fun getWeekdayText(nextTimeStr: String): String {
        // Input must match this pattern; updateNextPlanTime reads the same string by fixed
        // character positions.
        val formatDateString = "yyyy/MM/dd HH:mm"
        val date = BundleUtils.parseDate(formatDateString, nextTimeStr)
        // An unparseable string yields an empty weekday instead of an error.
        if (date != null) {
            val calendar = Calendar.getInstance()
            calendar.time = date
            // DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday, each mapped to its short
            // localized name.
            return when (calendar[Calendar.DAY_OF_WEEK]) {
                Calendar.SUNDAY -> TextManager.TextLookup.getText(StringKey.WEEK_SUNDAY_S)
                Calendar.MONDAY -> TextManager.TextLookup.getText(StringKey.WEEK_MONDAY_S)
                Calendar.TUESDAY -> TextManager.TextLookup.getText(StringKey.WEEK_TUESDAY_S)
                Calendar.WEDNESDAY -> TextManager.TextLookup.getText(StringKey.WEEK_WEDNESDAY_S)
                Calendar.THURSDAY -> TextManager.TextLookup.getText(StringKey.WEEK_THURSDAY_S)
                Calendar.FRIDAY -> TextManager.TextLookup.getText(StringKey.WEEK_FRIDAY_S)
                Calendar.SATURDAY -> TextManager.TextLookup.getText(StringKey.WEEK_SATURDAY_S)
                else -> ""
            }
        }
        return ""
    }

    /**
     * 更新下次浇水时间布局时间信息
     */
    private fun updateNextPlanTime() {
        // Empty when there is no sub-device or no plan for this port, in which case the layout is
        // left unchanged.
        val nextTimeStr = subDevice?.getPortNextPlanTime(port) ?: ""
        if (nextTimeStr.isNotEmpty()) {
            try {
                // Fixed offsets follow the yyyy/MM/dd HH:mm layout: year 0-4, month 5-7, day 8-10,
                // hour 11-13, minute 14-16.
                val year = nextTimeStr.substring(0, 4)
                val month = nextTimeStr.substring(5, 7)
                val day = nextTimeStr.substring(8, 10)
                var hour = nextTimeStr.substring(11, 13)
                val min = nextTimeStr.substring(14, 16)
                val calendar = Calendar.getInstance()
                calendar[Calendar.YEAR] = year.toInt()
                // Calendar months are zero-based, so a month field of 03 becomes 2.
                calendar[Calendar.MONTH] = month.toInt() - 1
                calendar[Calendar.DATE] = day.toInt()
                calendar[Calendar.HOUR_OF_DAY] = hour.toInt()
                calendar[Calendar.MINUTE] = min.toInt()
                // The home's date format is applied to the rebuilt time; a null home passes a null
                // format to DateFormatter.
                dateText.text = DateFormatter.format(Business.getMHome()?.dateFormat, calendar.time)
                // timeUnit 1 switches to 12-hour display with a morning or afternoon label; any
                // other value or no home keeps the 24-hour text.
                if (Business.getMHome() != null && Business.getMHome()!!.timeUnit == 1) {
                    val h = hour.toInt()
                    amPmText.visibility = View.VISIBLE
                    val textId = if (h < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON
                    amPmText.text = TextManager.TextLookup.getText(textId)
                    // Trace: hour 0 becomes "12" morning, 9 becomes "09", 12 stays "12" afternoon,
                    // 14 becomes "02", 23 becomes "11".
                    hour = if (h < 12) {
                        if (h == 0) {
                            "12"
                        } else {
                            if (h < 10) {
                                "0$h"
                            } else {
                                h.toString()
                            }
                        }
                    } else {
                        if (h == 12) {
                            "12"
                        } else {
                            if (h - 12 < 10) {
                                "0" + (h - 12)
                            } else {
                                (h - 12).toString()
                            }
                        }
                    }
                } else {
                    amPmText.visibility = View.GONE
                }
                timeText.text = "$hour:$min"
                dayText.text = getWeekdayText(nextTimeStr)
            } catch (e: NumberFormatException) {
                MiscUtils.logThrowable(e, Logger.instance, TAG)
            }
        }
    }

    /**
     * Writes the remaining watering time as hh:mm:ss and may switch to the remaining-time layout;
     * the loop body runs at most once and uses break as an early exit.
     */
    private fun updateRemainTime() {
        while (isResumed && subPanel != null) {
            val span1 = RemainHoursSpan(mContext)
            val span2 = RemainMinutesSpan(mContext)
            val span3 = RemainSecondsSpan(mContext)
            val ssb = SpannableStringBuilder()
            // The panel's irrigation end time in seconds, compared against device-clock seconds.
            val startTime = subPanel!!.irrigationEndTime
            val nowTime = System.currentTimeMillis() / 1000
            // Local seconds are shifted by the API time difference so both sides use the same
            // clock.
            var remain = startTime - (nowTime + Business.getApiTimeDiff() - 0)
            // An end time already passed shows zeros and skips the layout switch.
            if (remain < 0) {
                ssb.append("00:00:00")
                // Each span covers one two-digit field: 0-2 hours, 3-5 minutes, 6-8 seconds,
                // skipping the colons.
                ssb.setSpan(span1, 0, 2, 0)
                ssb.setSpan(span2, 3, 5, 0)
                ssb.setSpan(span3, 6, 8, 0)
                remainTimeText.setText(ssb, TextView.BufferType.SPANNABLE)
                break
            }
            try {
                // Trace: 3725 s gives sec 5, then 62 min gives min 2, then hour 1, shown as
                // "01:02:05".
                val sec = remain % 60
                remain /= 60
                val min = remain % 60
                remain /= 60
                val hour = remain
                var hText = if (hour >= 10L) hour.toString() else "0$hour"
                var mText = if (min >= 10L) min.toString() else "0$min"
                var sText = if (sec >= 10L) sec.toString() else "0$sec"
                ssb.append("$hText:$mText:$sText")
                ssb.setSpan(span1, 0, 2, 0)
                ssb.setSpan(span2, 3, 5, 0)
                ssb.setSpan(span3, 6, 8, 0)
                remainTimeText.setText(ssb, TextView.BufferType.SPANNABLE)
                // Only when another layout is showing does it try to switch; offline panels or
                // stopped mode (0) leave the current layout in place.
                if (remainTimeLayout.visibility != View.VISIBLE || lastWaterLayout.visibility == View.VISIBLE || nextPlanLayout.visibility == View.VISIBLE) {
                    if (!subPanel!!.isTakeOn || mainPanel == null || !mainPanel!!.isTakeOn) {
                        break
                    }
                    if (subPanel!!.workMode == 0) {
                        break
                    }
                    remainTimeLayout.visibility = View.VISIBLE
                    lastWaterLayout.visibility = View.GONE
                    nextPlanLayout.visibility = View.GONE
                }
            } catch (e: NumberFormatException) {
                ssb.append("--:--:--")
                ssb.setSpan(span1, 0, 2, 0)
                ssb.setSpan(span2, 3, 5, 0)
                ssb.setSpan(span3, 6, 8, 0)
                remainTimeText.setText(ssb, TextView.BufferType.SPANNABLE)
            }
            break
        }
    }

    /**
     * Recomputes colors, watering state, info layout and soil readings from the panels; callers
     * are onResume and status events, and views must already be bound.
     */
    private fun refreshUi() {
        if (!isResumed) {
            return
        }
        val deviceList = Business.getDeviceList()
        // Without a main panel nothing is redrawn; otherwise mainPanel is replaced with the fresh
        // one.
        val mainDevicePanel = Business.getMainDevicePanel(deviceList, mid) ?: return
        mainPanel = mainDevicePanel
        val style = subDevice?.style
        if (style != null && style.isNotEmpty()) {
            val styleSplit = style.split(",")
            // Only a six-character first field that Color.parseColor accepts as "#RRGGBB" replaces
            // valueColor; anything else is logged and the previous color stays.
            if (styleSplit[0].length == 6) {
                try {
                    Color.parseColor("#" + styleSplit[0])
                    valueColor = styleSplit[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            if (styleSplit.size > 1) {
                @Suppress("UNUSED_VARIABLE")
                val bgColor = styleSplit[1]
            }
        }
        var color = defaultColor
        // The style color applies only when both sub-device and gateway are online; otherwise
        // everything is drawn in defaultColor.
        if (subPanel != null && mainPanel != null && subPanel!!.isTakeOn && mainPanel != null && mainPanel!!.isTakeOn) {
            color = valueColor
        }
        val dynamicColor = AppUtils.parseColorString('#', color)
        // 动画着色
        irrigationAnim.colorFilter = PorterDuffColorFilter(dynamicColor, PorterDuff.Mode.SRC_IN)
        mistAnim.colorFilter = PorterDuffColorFilter(dynamicColor, PorterDuff.Mode.SRC_IN)
        bgRingImage.setColorFilter(dynamicColor, PorterDuff.Mode.SRC_IN)
        waterImage.setColorFilter(dynamicColor, PorterDuff.Mode.SRC_IN)
        lastWaterConsText.setTextColor(dynamicColor)
        nextWorkText.setTextColor(dynamicColor)
        remainWateringText.setTextColor(dynamicColor)
        nameText.setTextColor(dynamicColor)
        valueText.setTextColor(dynamicColor)
        dateText.setTextColor(dynamicColor)
        amPmText.setTextColor(dynamicColor)
        timeText.setTextColor(dynamicColor)
        dayText.setTextColor(dynamicColor)
        temperatureText.setTextColor(dynamicColor)
        humidityText.setTextColor(dynamicColor)
        remainTimeText.setTextColor(dynamicColor)
        // Second color for the soil icons and humidity text, with the same online rule as the
        // first.
        var color2 = defaultColor
        if (subPanel != null && subPanel!!.isTakeOn && mainPanel != null && mainPanel!!.isTakeOn) {
            color2 = valueColor
        }
        val dynamicColor2 = AppUtils.parseColorString('#', color2)
        if (subDevice != null) {
            // Empty or missing port description clears the name instead of showing "null".
            nameText.text = if (subDevice!!.getDescByPort(port).isNullOrEmpty()) "" else subDevice?.getDescByPort(port)
        }
        if (subPanel != null) {
            var needAnim = false
            var isSubAllTakeOn =
                false
            // Watering state is shown only when gateway and sub-device are both online; otherwise
            // the offline branch shows last consumption with both buttons unselected.
            if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
                isSubAllTakeOn = true
            }
            if (isSubAllTakeOn) {
                when (subPanel!!.workMode) {
                    0 -> {
                        // 停止浇水
                        needAnim = false
                        // While stopped this only sets the countdown text; the layout switch
                        // inside it is skipped because workMode is 0.
                        updateRemainTime()
                        // Appends the volume unit, liters when volumeUnit is 0 and gallons
                        // otherwise or with no home.
                        val value = SpannableString((subPanel?.lastWaterCons ?: 0.0F).toString() + (if ((Business.getMHome() != null) && (Business.getMHome()!!.volumeUnit == 0)) TextManager.TextLookup.getText(
                            StringKey.UNIT_CAPACITY_L
                        ) else TextManager.TextLookup.getText(
                            StringKey.UNIT_CAPACITY_GAL
                        )))
                        // The unit starts right after the number text, so only it is halved:
                        // "12.5" plus "L" spans from 4 to 5.
                        value.setSpan(
                            RelativeSizeSpan(0.5f),
                            (subPanel?.lastWaterCons ?: 0.0f).toString().length,
                            value.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        valueText.text = value
                        irrigationAnim.stop()
                        mistAnim.stop()
                        continuousButton.isSelected = false
                        mistButton.isSelected = false
                        // Next plan text is skipped in battery state 3, matching RefreshThread,
                        // which also never shows the plan layout then.
                        if (!(subPanel != null && subPanel!!.bat == 3)) {
                            updateNextPlanTime()
                        }
                    }

                    1 -> {
                        // 正在连续浇水
                        continuousButton.isSelected = isSubAllTakeOn
                        mistButton.isSelected = false
                        // needAnim marks an active watering mode and later pins the remaining-time
                        // layout.
                        needAnim = true
                        wateringStatusImage.setImageDrawable(irrigationAnim)
                        irrigationAnim.start()
                        mistAnim.stop()
                    }

                    2 -> {
                        // 正在喷雾浇水
                        continuousButton.isSelected = false
                        mistButton.isSelected = isSubAllTakeOn
                        needAnim = true
                        wateringStatusImage.setImageDrawable(mistAnim)
                        irrigationAnim.stop()
                        mistAnim.start()
                    }
                }
            } else {
                val value = SpannableString((subPanel?.lastWaterCons ?: 0.0F).toString() + (if ((Business.getMHome() != null) && (Business.getMHome()!!.volumeUnit == 0)) TextManager.TextLookup.getText(
                    StringKey.UNIT_CAPACITY_L
                ) else TextManager.TextLookup.getText(
                    StringKey.UNIT_CAPACITY_GAL
                )))
                value.setSpan(
                    RelativeSizeSpan(0.5f),
                    (subPanel?.lastWaterCons ?: 0.0f).toString().length,
                    value.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                valueText.text = value
                continuousButton.isSelected = false
                mistButton.isSelected = false
            }
            // Re-checks online state so an offline port never keeps the watering layout.
            if (subPanel?.isTakeOn != true || mainPanel?.isTakeOn != true) {
                needAnim = false
            }
            if (needAnim) {
                // Stops RefreshThread from counting so the remaining-time layout is not swapped
                // out while watering.
                autoRefresh = false
                remainTimeLayout.visibility = View.VISIBLE
                lastWaterLayout.visibility = View.GONE
                nextPlanLayout.visibility = View.GONE
                updateRemainTime()
            } else {
                // Resumes alternation, starting from the last-water layout.
                autoRefresh = true
                remainTimeLayout.visibility = View.GONE
                lastWaterLayout.visibility = View.VISIBLE
                nextPlanLayout.visibility = View.GONE
            }
        }

        // Temperature unit is Celsius when temperatureUnit is 0, Fahrenheit otherwise or with no
        // home.
        val unit =
            if (Business.getMHome() != null && Business.getMHome()!!.temperatureUnit == 0) TextManager.TextLookup.getText(
                StringKey.UNIT_TEMPERATURE_CELSIUS
            ) else TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)

        if (soilPanel != null && DeviceModels.isSoilSensor(soilPanel!!.pCode)) {
            // A soil sensor of an unknown model hides both readings entirely (GONE).
            if (soilPanel == null || !GlobalModelUtils.isKnownModel(soilPanel!!.modelCode)) {
                temperatureText.visibility = View.GONE
                humidityText.visibility = View.GONE
            } else {
                temperatureText.visibility = View.VISIBLE
                humidityText.visibility = View.VISIBLE
                // Icons are redrawn only for the two known soil sensor product codes; other soil
                // pCodes keep their current text and icons.
                if (soilPanel!!.pCode == DeviceModels.SOIL_SENSOR.pCode || soilPanel!!.pCode == DeviceModels.SECOND_SENSOR.pCode) {
                    val drawableL = mContext.resources.getDrawable(R.mipmap.img_soil_temperature).mutate()
                    val drawableO: Drawable = if (soilPanel!!.pCode == DeviceModels.SECOND_SENSOR.pCode) {
                        mContext.resources.getDrawable(R.mipmap.img_hcs666x_temp).mutate()
                    } else {
                        mContext.resources.getDrawable(R.mipmap.img_soil_temperature).mutate()
                    }
                    drawableO.colorFilter =
                        PorterDuffColorFilter(dynamicColor2, PorterDuff.Mode.SRC_IN)
                    // Scales the chosen icon to the reference icon's height, keeping its aspect: a
                    // 60x40 icon against a 30-high reference gives rate 1.333 and bounds 45x30.
                    val rate = drawableO.minimumHeight
                        .toFloat() / drawableL.minimumHeight.toFloat()
                    drawableO.setBounds(
                        0,
                        0,
                        (drawableO.minimumWidth / rate).toInt(),
                        drawableL.minimumHeight
                    )
                    temperatureText.setCompoundDrawables(drawableO, null, null, null)
                    val isSubTakeOn = soilPanel?.isTakeOn ?: false
                    val isMainTakeOn = mainPanel?.isTakeOn ?: false
                    // A displayTemperature of 5000 falls into the "--" branch; 32767 shows "HH"
                    // and -32768 shows "LL", otherwise one decimal place with the unit.
                    if (isSubTakeOn && isMainTakeOn && soilPanel!!.displayTemperature != 5000f) {
                        if (soilPanel!!.displayTemperature == 32767f) {
                            temperatureText.text = "HH"
                        } else if (soilPanel!!.displayTemperature == -32768f) {
                            temperatureText.text = "LL"
                        } else {
                            temperatureText.text = ViewUtils.formatNumber(
                                BigDecimal(soilPanel!!.displayTemperature.toString()),
                                1, 4, StringBuilder(), unit
                            )
                        }
                        // A humidity of -1 is shown as "0%" rather than formatted.
                        humidityText.text = if (soilPanel!!.humidity != -1) {
                            BundleFactory.formatHumidity(soilPanel!!, StringBuilder(), '%')
                        } else {
                            "0%"
                        }
                        // 湿度值超过土湿阈值时使用红色
                        val blePortParam = subDevice?.let {
                            ControllerPortParam.getBlePortParam(
                                it.getPortParamByPort(port), it, port
                            )
                        }
                        // -1 means no threshold; it is replaced only when the port has a linked
                        // soil device in its parameters.
                        var breakHumidityValue = -1
                        if (blePortParam != null && blePortParam.soilDevice != 0) {
                            breakHumidityValue = blePortParam.breakHumidityValue
                            // A zero threshold disables the warning; with threshold 60 and
                            // humidity 72 the text and icon turn red.
                            if (breakHumidityValue != 0 && soilPanel!!.humidity > breakHumidityValue) {
                                humidityText.setTextColor(resources.getColor(R.color.text_red_humidity))
                                val drawable = mContext.resources.getDrawable(R.mipmap.img_soil_moisture_red)
                                    .mutate()
                                drawable.setBounds(
                                    0, 0, drawable.minimumWidth, drawable.minimumHeight
                                )
                                humidityText.setCompoundDrawables(drawable, null, null, null)
                            } else {
                                humidityText.setTextColor(dynamicColor2)
                                val drawable =
                                    mContext.resources.getDrawable(R.mipmap.img_soil_moisture).mutate()
                                drawable.colorFilter =
                                    PorterDuffColorFilter(dynamicColor2, PorterDuff.Mode.SRC_IN)
                                drawable.setBounds(
                                    0, 0, drawable.minimumWidth, drawable.minimumHeight
                                )
                                humidityText.setCompoundDrawables(drawable, null, null, null)
                            }
                        }
                    } else {
                        // No usable reading while online checks fail or temperature is 5000:
                        // placeholders with the normal icon.
                        temperatureText.text = "--$unit"
                        humidityText.text = "--%"
                        humidityText.setTextColor(dynamicColor2)
                        val drawable = mContext.resources.getDrawable(R.mipmap.img_soil_moisture).mutate()
                        drawable.colorFilter =
                            PorterDuffColorFilter(dynamicColor2, PorterDuff.Mode.SRC_IN)
                        drawable.setBounds(
                            0, 0, drawable.minimumWidth, drawable.minimumHeight
                        )
                        humidityText.setCompoundDrawables(drawable, null, null, null)
                    }
                }
            }
        } else {
            // No linked soil sensor: placeholders are set but hidden with INVISIBLE, so the views
            // keep their space in the layout.
            temperatureText.text = "--$unit"
            humidityText.text = "--%"
            humidityText.setTextColor(dynamicColor2)
            val drawable = mContext.resources.getDrawable(R.mipmap.img_soil_moisture).mutate()
            drawable.colorFilter = PorterDuffColorFilter(dynamicColor2, PorterDuff.Mode.SRC_IN)
            drawable.setBounds(
                0, 0, drawable.minimumWidth, drawable.minimumHeight
            )
            humidityText.setCompoundDrawables(null, null, drawable, null)
            temperatureText.visibility = View.INVISIBLE
            humidityText.visibility = View.INVISIBLE
        }
    }

    /**
     * Runs on the main thread, so it may touch views directly; only messages accepted by
     * matchesMode with "msg" and "multi" are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (!ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            return
        }
        if (msg.action == Action.UPDATE_WORK_TIME) {
            // Work-time updates only refresh the countdown text, not the whole screen.
            updateRemainTime()
        } else if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
            Logger.logError(TAG, "UPDATE_STATUS_CHANGE")
            // Reloads the sub-device first; if it is gone the event is dropped before any panel is
            // touched.
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                return
            }

            // Panels are updated in place with the latest status data and timestamps, so later
            // reads of isTakeOn and workMode use the new status.
            mainPanel?.statusParam = Business.getMainStatusParam(mid)
            mainPanel?.statusTime = Business.getMainStatusTimestamp(mid)
            subPanel?.statusParam = Business.getSubDevicePortStatusParam(mid, addr, port)
            subPanel?.statusTime = Business.getSubDeviceStatusTimestamp(mid, addr)

            var portDeviceAddr = 0
            val portParam = subDevice!!.getPortParamByPort(port)
            // Rebuilds soilPanel from the port parameter's soilDevice address, reading that
            // sensor's status from port 1.
            val portPlanUi = ControllerPortParam.getBlePortParam(portParam, subDevice!!, port)
            if (portPlanUi != null && portPlanUi.soilDevice != 0) {
                portDeviceAddr = portPlanUi.soilDevice
                val soilDevice = Business.getSubDevice(mid, portDeviceAddr)
                if (soilDevice != null) {
                    soilPanel = DevicePanel(
                        mid + "_" + soilDevice.addr,
                        soilDevice.name ?: "",
                        soilDevice.getDescByPort(port),
                        soilDevice.addr,
                        1,
                        soilDevice.modelCode,
                        soilDevice.model,
                        soilDevice.pcode,
                        soilDevice.softVer,
                        Business.getSubDevicePortStatusParam(
                            mid, soilDevice.addr, 1
                        )
                    )
                } else {
                    soilPanel = null
                }
            } else {
                soilPanel = null
            }

            val p = presenter as IrrigationPresenter?
            val workMode = subPanel?.workMode ?: -1
            // The presenter's refreshFlag is set when the panel mode and the presenter's
            // workingFlag agree: both zero, or both positive.
            if (workMode == 0 && p!!.workingFlag == 0) {
                p.refreshFlag = true
            } else if (workMode > 0 && p!!.workingFlag > 0) {
                p.refreshFlag = true
            }
            refreshUi()
        } else if (msg.action == Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC) {
            // Only a disconnect of this screen's sub-device, matched by did, triggers a redraw.
            val did = msg.data1 as String
            val dId = subDevice?.did
            if (dId == did) {
                refreshUi()
            }
        }
    }

    override fun initListeners() {
        // Guards run in order: gateway disabled, battery state 3, then offline; the first failing
        // check shows its hint and stops.
        ClickBinder.bind(continuousButton) {
            if (mainDevice?.enabled != 1) {
                showHintToast(StringKey.GATEWAY_DISABLE_HINT, Toast.LENGTH_LONG)
                return@bind
            }
            if (subPanel != null && subPanel!!.bat == 3) {
                showHintToast(StringKey.CONTROLLER_NO_POWER, Toast.LENGTH_LONG)
                return@bind
            }
            if (mainPanel == null || subPanel == null || !mainPanel!!.isTakeOn || !subPanel!!.isTakeOn) {
                showHintToast(StringKey.DEVICE_OFFLINE, Toast.LENGTH_LONG)
                return@bind
            }
            controlIrrigation(1)
        }
        // Touch listeners are attached separately from the click handlers, each with its own
        // numeric argument.
        continuousButton.setOnTouchListener(
            ButtonTouchListener(
                this,
                2
            )
        )
        mistButton.setOnTouchListener(
            ButtonTouchListener(
                this,
                1
            )
        )
        planButton.setOnTouchListener(
            ButtonTouchListener(
                this,
                4
            )
        )
        statisticsButton.setOnTouchListener(
            ButtonTouchListener(
                this,
                3
            )
        )
        ClickBinder.bind(mistButton) {
            if (mainDevice?.enabled != 1) {
                showHintToast(StringKey.GATEWAY_DISABLE_HINT, Toast.LENGTH_LONG)
                return@bind
            }
            if (subPanel != null && subPanel!!.bat == 3) {
                showHintToast(StringKey.CONTROLLER_NO_POWER, Toast.LENGTH_LONG)
                return@bind
            }
            if (mainPanel == null || subPanel == null || !mainPanel!!.isTakeOn || !subPanel!!.isTakeOn) {
                showHintToast(StringKey.DEVICE_OFFLINE, Toast.LENGTH_LONG)
                return@bind
            }
            controlIrrigation(2)
        }
        ClickBinder.bind(planButton) {
            // The plan screen opens only when the main device is known, since its iotId is passed
            // along.
            if (mainDevice != null) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                bundle.putInt("port", port)
                bundle.putString("iot_id", mainDevice!!.iotId)
                val fragment = BleControllerPortPlanFragment()
                fragment.arguments = bundle
                this.startFragment(fragment)
            }
        }
        ClickBinder.bind(statisticsButton) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            bundle.putInt("port", port)
            val intent = Intent(mContext, ChartWebActivity::class.java)
            // Statistics arguments are nested as one Bundle under the "data" extra.
            intent.putExtra("data", bundle)
            startActivity(intent)
        }
        ClickBinder.bind(temperatureText) {
            if (soilPanel != null) {
                val arguments = Bundle()
                arguments.putString("id", soilPanel!!.ID)
                arguments.putInt("pCode", soilPanel!!.pCode)
                // The second-sensor product code opens its own detail screen; any other soil
                // sensor opens the default sensor screen.
                val cls: Class<out QMUIFragment> =
                    if (soilPanel!!.pCode == DeviceModels.SECOND_SENSOR.pCode) SecondSensorFragment::class.java else SensorFragment::class.java
                startActivity(
                    QMUIFragmentActivity.intentOf(
                        mContext,
                        DeviceActivity::class.java,
                        cls,
                        arguments
                    )
                )
            }
        }
        // Same navigation as the temperature text, so tapping either reading opens the linked
        // sensor.
        ClickBinder.bind(humidityText) {
            if (soilPanel != null) {
                val arguments = Bundle()
                arguments.putString("id", soilPanel!!.ID)
                arguments.putInt("pCode", soilPanel!!.pCode)
                val cls: Class<out QMUIFragment> =
                    if (soilPanel!!.pCode == DeviceModels.SECOND_SENSOR.pCode) SecondSensorFragment::class.java else SensorFragment::class.java
                startActivity(
                    QMUIFragmentActivity.intentOf(
                        mContext,
                        DeviceActivity::class.java,
                        cls,
                        arguments
                    )
                )
            }
        }
    }

    /**
     * 居中显示提示文案，应用在前台且文案非空时才显示
     */
    private fun showHintToast(key: StringKey, duration: Int) {
        val text = TextManager.TextLookup.getText(key)
        if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
            // Cancels the shared previous toast first, so repeated taps replace the hint instead
            // of queueing several.
            ToastHolder.toast?.cancel()
            val toast = Toast.makeText(HomgarApp.getContext(), text, duration)
            ToastHolder.toast = toast
            toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    override fun onStart() {
        super.onStart()
        // Stops any thread left from an earlier start before creating a fresh one, keeping one
        // ticker per started fragment.
        if (refreshThread != null) {
            refreshThread!!.interrupt()
            refreshThread = null
        }
        refreshThread = RefreshThread()
        refreshThread!!.start()
    }

    override fun onStop() {
        super.onStop()
        if (refreshThread != null) {
            refreshThread!!.interrupt()
        }
        // Cleared even when no thread existed, so onStart always creates a new one.
        refreshThread = null
    }

    override fun onResume() {
        super.onResume()
        (presenter as IrrigationPresenter?)!!.view = this
        // Labels are set on every resume, so they follow the currently loaded texts.
        ViewUtilsKt.setTextFromResult(
            TextManager.TextLookup,
            StringKey.CONTROLLER_LAST_WATER_CONSUMPTION,
            lastWaterConsText
        )
        nextWorkText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_NEXT_IRRIGATION_TIME)
        remainWateringText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        continuousButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        mistButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_MIST)
        planButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN)
        statisticsButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_STATISTICS)

        // Without a sub-device the method returns before rebuilding soil data or redrawing.
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            return
        }

        val portParam = subDevice!!.getPortParamByPort(port)
        val portPlanUi = ControllerPortParam.getBlePortParam(portParam, subDevice!!, port)
        // Same soil-panel rebuild as in dealEventMsg, from the port parameter's soilDevice
        // address.
        if (portPlanUi != null && portPlanUi.soilDevice != 0) {
            val soilDevice = Business.getSubDevice(mid, portPlanUi.soilDevice)
            if (soilDevice != null) {
                soilPanel = DevicePanel(
                    mid + "_" + soilDevice.addr,
                    soilDevice.name ?: "",
                    soilDevice.getDescByPort(port),
                    soilDevice.addr,
                    1,
                    soilDevice.modelCode,
                    soilDevice.model,
                    soilDevice.pcode,
                    soilDevice.softVer,
                    Business.getSubDevicePortStatusParam(mid, soilDevice.addr, 1)
                )
            } else {
                soilPanel = null
            }
        } else {
            soilPanel = null
        }
        subPanel?.statusParam = Business.getSubDevicePortStatusParam(mid, addr, port)
        subPanel?.statusTime = Business.getSubDeviceStatusTimestamp(mid, addr)
        // Runs after the status fields are refreshed so the redraw uses current data.
        refreshUi()
    }

    /**
     * 控制浇水
     * @param action 1：连续浇水 2：喷雾浇水
     */
    private fun controlIrrigation(action: Int) {
        // Operations rejected by Business.canOperateDevice for this mid and sid show a hint and
        // stop.
        if (!Business.canOperateDevice(subDevice?.mid ?: "", subDevice?.sid)) {
            showHintToast(StringKey.FREQUENTLY_OPERATE_HINT, Toast.LENGTH_SHORT)
            return
        }
        val workMode = subPanel?.workMode
        // A null workMode (no subPanel) matches no branch, so nothing opens.
        when (workMode) {
            0 -> {
                // 停止状态
                val portPlanUi = subDevice?.let {
                    ControllerPortParam.getBlePortParam(it.getPortParamByPort(port), it, port)
                }
                // Default duration is 600 when the port has no parameter or no duration.
                var duration = portPlanUi?.duration ?: 600
                val irrigationDialog = DurationPickerDialog(mContext, duration)
                // Only mist mode binds the port parameter to the dialog, with a flag that is true
                // when the home owner or rightCode is 1.
                if (action == 2) {
                    irrigationDialog.bindPortParam(
                        portPlanUi,
                        Business.getMHome()?.owner == 1 || Business.getMHome()?.rightCode == 1,
                        IrrigationDialogModeListener(this, irrigationDialog)
                    )
                }
                // The start listener receives this fragment and the chosen action.
                irrigationDialog.show(IrrigationDialogStartListener(this, action))
            }
            1 -> {
                // 正在连续浇水
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT,
                    builder
                )
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    IrrigationWateringConfirmListener(this)
                )
                builder.create().show()
            }
            2 -> {
                // 正在喷雾浇水
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT,
                    builder
                )
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    IrrigationWateringConfirmListener(this)
                )
                builder.create().show()
            }
        }
    }

    /**
     * Parameters shadow the fields of the same names, so the request uses the passed mid, addr and
     * port, not this screen's own.
     */
    fun startIrrigationTask(
        mid: String, sid: String, addr: Int, workMode: Int, port: Int, time: Int
    ) {
        var request: Request
        // BLE sub-devices get a one-entry mode list of workMode, time and 0; other devices use
        // startIrrigation, the only path that uses sid.
        if (subDevice != null && Business.isBleDevice(
                subDevice!!.pcode, subDevice!!.modelCode
            )
        ) {
            val modeList: MutableList<BleIrrigationModeBean> =
                ArrayList<BleIrrigationModeBean>()
            modeList.add(BleIrrigationModeBean(workMode, time, 0))
            request = (presenter as IrrigationPresenter?)!!.startBleIrrigation(
                mid, addr, port, modeList
            )
        } else {
            request = (presenter as IrrigationPresenter?)!!.startIrrigation(
                addr, workMode, port, time, mid, sid
            )
        }
        // The local request is copied into the public field for later use.
        this.request = request
    }

    override fun saveOperateTime() {
        // Records the operation time through Business with the same mid and sid pair
        // controlIrrigation passes to canOperateDevice; nothing happens without a sub-device.
        subDevice?.let { device ->
            Business.setLastOperateTime(device.mid ?: "", device.sid)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_controller_port
    }

    /**
     * Rain delay selection does nothing on this screen.
     */
    override fun onRainDelaySelected(item: RainDelaySelectDialog.Duration) {}

    companion object {
        const val ZERO = 0
    }
}
