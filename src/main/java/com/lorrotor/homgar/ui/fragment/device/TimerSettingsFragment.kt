/*
 * Edits one timer on one port of a sub-device and writes that port's whole timer list back through
 * TimerPresenter. onCreate turns the argument string into tempTimer, or into a default TimerBean
 * for the port. initView shows tempTimer, and the time picker and the mode and repeat dialogs then
 * change it in place. Leaving by the back button or back key compares its serialized form with the
 * original and offers to save. Saving merges it into the port's timer list, rejects clashing start
 * times, sorts the list and sends it only when the port holds at most 8 timers.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.TimerBean
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGTimePicker
import sort.TimerOrderComparator
import app.dialog.ModeSelectDialog
import app.dialog.RepeatDialog
import app.ui.bind
import app.ui.adapter.dispatchResult
import app.ui.adapter.setTextFromResult
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.ui.fragment.home.NoOpHintHandler
import app.device.mvp.BackActionListener
import app.device.TimerPresenter
import app.dialog.showHintDialog
import text.showToast

class TimerSettingsFragment : BaseMvpFragment<TimerPresenter>(), BackActionListener {
    private lateinit var titleText: TextView
    private lateinit var timeText: TextView
    lateinit var modeText: TextView
    private lateinit var modeTitleText: TextView
    lateinit var repeatText: TextView
    private lateinit var repeatTitleText: TextView
    private lateinit var startTimeTitleText: TextView

    private lateinit var startTimePicker: HGTimePicker
    private lateinit var backButton: ImageButton
    private lateinit var saveButton: ImageButton
    private lateinit var modeLayout: RelativeLayout
    private lateinit var repeatLayout: RelativeLayout
    private lateinit var startTimeLayout: RelativeLayout
    private lateinit var chevronIcon: ImageView

    /**
     * Working timer that the picker, the dialogs and saveTimer all read and change. It is set in
     * onCreate, which runs before the view exists, so initView can rely on it.
     */
    lateinit var tempTimer: TimerBean
    /**
     * mid, iotId and deviceAddr are copied into tempTimer in onCreate and are passed again to
     * setSubDeviceParam when saving.
     */
    private var mid = ""
    private var iotId = ""
    private var deviceAddr = 0
    /**
     * onCreate overwrites this with the "port" argument, which Bundle.getInt returns as 0 when it
     * is absent.
     */
    private var port = 1
    /**
     * A value of -1 means a new timer that is appended to the list; any other value is the index
     * of the timer to replace. saveTimer can reset it to -1.
     */
    private var planIndex = -1
    /**
     * Serialized form of the timer as it was opened, and empty for a new timer; isModified
     * compares against it.
     */
    private var timerData = ""

    override fun getLayoutId2() = R.layout.fragment_hcs003frf_timer_settings

    override fun initView() {
        // The presenter is created here, and onResume sets mView again on every resume.
        presenter = TimerPresenter()
        presenter.mView = this

        titleText = requireView().findViewById(R.id.tvTitle)
        timeText = requireView().findViewById(R.id.tvTime)
        modeText = requireView().findViewById(R.id.tvMode)
        modeTitleText = requireView().findViewById(R.id.tvModeTitle)
        repeatText = requireView().findViewById(R.id.tvRepeat)
        repeatTitleText = requireView().findViewById(R.id.tvRepeatTitle)
        startTimeTitleText = requireView().findViewById(R.id.tvStartTime)
        
        startTimePicker = requireView().findViewById(R.id.tpStartTime)

        backButton = requireView().findViewById(R.id.btnBack)
        saveButton = requireView().findViewById(R.id.btnSave)
        modeLayout = requireView().findViewById(R.id.rlMode)
        repeatLayout = requireView().findViewById(R.id.rlRepeat)
        startTimeLayout = requireView().findViewById(R.id.rlStartTime)
        chevronIcon = requireView().findViewById(R.id.ivChevron)
        
        // A timeUnit of 1 selects 12-hour display for both the text and the picker; any other
        // value, or no home at all, gives 24-hour display.
        if (Business.mHome?.timeUnit == 1) {
            timeText.text = tempTimer.getStartTime(true)
            startTimePicker.is12Hour = true
        } else {
            timeText.text = tempTimer.getStartTime(false)
            startTimePicker.is12Hour = false
        }
        var repeatTime = tempTimer.getRepeatTime()
        val colon = if (Business.language == "zh-CN") "：" else ":"
        // Only repeatMode 0 gets the "once" label as a prefix. The colon is full-width for zh-CN
        // and ASCII otherwise.
        if (tempTimer.repeatMode == 0) {
            repeatTime = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_ONCE) + colon + repeatTime
        }
        repeatText.text = repeatTime
        modeText.text = tempTimer.getModeName()
        startTimePicker.setTime(tempTimer.hour, tempTimer.minute)
        // The picker starts expanded, so the chevron starts at 90 degrees; the start-time toggle
        // keeps the two in step.
        chevronIcon.rotation = 90f
        startTimePicker.visibility = View.VISIBLE
    }

    override fun initData() {
        backButton.bind {
            // Follows the same flow as onKeyDown. With unsaved changes, a dialog offers Discard,
            // which dismisses it and leaves, or Save, which runs saveTimer without dismissing the
            // dialog here. With no changes, the screen is left at once.
            if (isModified(0)) {
                val builder = HintDialog.DialogBuilder(appContext)
                TextManager.showHintDialog(StringKey.SAVE_HINT, builder)
                builder.setCancelListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    {
                        it.dismiss()
                        popBackStack()
                    }
                )
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT),
                    {
                        saveTimer(this)
                    }
                )
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }

        saveButton.bind {
            saveTimer(this)
        }

        startTimeLayout.bind {
            // Only VISIBLE and GONE are toggled; a picker that is INVISIBLE stays as it is.
            if (startTimePicker.visibility == View.VISIBLE) {
                startTimePicker.visibility = View.GONE
                chevronIcon.rotation = 0f
            } else if (startTimePicker.visibility == View.GONE) {
                startTimePicker.visibility = View.VISIBLE
                chevronIcon.rotation = 90f
            }
        }

        repeatLayout.bind {
            RepeatDialog(appContext, 1, tempTimer.repeatMode, TimerRepeatSelector(this)).show()
        }

        modeLayout.bind {
            ModeSelectDialog(appContext, 1, tempTimer.mode, TimerModeSelectListener(this)).show()
        }

        // Each picker change is written straight into tempTimer, and the time is redrawn in the
        // same 12- or 24-hour form chosen in initView.
        startTimePicker.mListener = object : HGTimePicker.OnTimeChangedListener {
            override fun onTimeChanged(hour: Int, minute: Int) {
                tempTimer.hour = hour
                tempTimer.minute = minute
                if (Business.mHome?.timeUnit == 1) {
                    timeText.text = tempTimer.getStartTime(true)
                } else {
                    timeText.text = tempTimer.getStartTime(false)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing string arguments become "" and missing ints become 0, except planIndex, which
        // defaults to -1 for a new timer.
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        deviceAddr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        planIndex = requireArguments().getInt("planIndex", -1)
        timerData = requireArguments().getString("data", "")
        // If the data string does not parse to a timer, a default TimerBean for the port is used,
        // so tempTimer is always assigned here.
        tempTimer = TimerBean.getTimerByParam(timerData, port)
            ?: TimerBean(port = port)
        tempTimer.MID = mid
        tempTimer.iotId = iotId
        tempTimer.addr = deviceAddr
    }

    override fun onResume() {
        super.onResume()
        // The view is attached again on every resume, and the titles below are refreshed from
        // TextManager each time.
        presenter.mView = this
        TextManager.TextLookup.let {
            it.setTextFromResult(StringKey.TIMER_SETTINGS_TITLE, titleText)
            startTimeTitleText.text = it.getText(StringKey.COMMON_START_TIME)
            repeatTitleText.text = it.getText(StringKey.PLAN_SETTINGS_REPEAT)
            modeTitleText.text = it.getText(StringKey.TIMER_SETTINGS_ACTION)
        }
    }

    /**
     * Type 0 is the leave check and type 1 the save check. A timer opened with data counts as
     * modified only when its serialized form differs from timerData. For a new timer, type 0
     * reports a change only if it differs from a default TimerBean for the port. Type 1 always
     * returns true, so saving an untouched new timer still sends it.
     */
    private fun isModified(type: Int): Boolean {
        if (timerData.isEmpty()) {
            if (type == 0) {
                val defaultTimer = TimerBean(port = port)
                if (TimerBean.getParamByTimer(defaultTimer) == TimerBean.getParamByTimer(tempTimer)) {
                    return false
                }
            }
        } else if (timerData == TimerBean.getParamByTimer(tempTimer)) {
            return false
        }
        return true
    }

    override fun onBack() {
        popBackStack()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 4 is KeyEvent.KEYCODE_BACK. That key is consumed by returning true whether or not a
        // dialog is shown; every other key returns false.
        if (keyCode == 4) {
            if (isModified(0)) {
                val builder = HintDialog.DialogBuilder(appContext)
                TextManager.showHintDialog(StringKey.SAVE_HINT, builder)
                builder.setCancelListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    {
                        it.dismiss()
                        popBackStack()
                    }
                )
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT),
                    {
                        saveTimer(this)
                    }
                )
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    companion object {
        /**
         * Takes the edited timer out of [timers] (the last one when [pos] is -1) and reports
         * whether another timer starts at the same minute on an overlapping schedule.
         */
        private fun isConflicting(timers: ArrayList<TimerBean>?, pos: Int): Boolean {
            // The list is changed here: the edited timer is removed from it, so callers pass a
            // list they do not reuse.
            if (timers == null) return false
            var timer: TimerBean
            if (pos == -1) {
                // With pos -1 the edited timer is the last entry, because saveTimer appends it to
                // the end of the port string; this relies on getTimersByParam keeping string
                // order.
                timer = timers.removeAt(timers.size - 1)
            } else {
                timer = timers.removeAt(pos)
            }
            // Start times are compared as minutes of the day. For example, 7:05 becomes 7*60+5 =
            // 425, and it clashes only with another start at 425.
            when (timer.repeatMode) {
                // A mode-0 timer clashes only with another mode-0 timer on the same year, month
                // and day at the same minute.
                0 -> {
                    for (timerBean in timers) {
                        if (timerBean.repeatMode == 0 &&
                            timer.year == timerBean.year &&
                            timer.month == timerBean.month &&
                            timer.day == timerBean.day &&
                            timerBean.hour * 60 + timerBean.minute == timer.hour * 60 + timer.minute
                        ) return true
                    }
                }

                // A mode-1 timer clashes with every other timer at the same minute, whatever that
                // timer's mode.
                1 -> {
                    for (timerBean in timers) {
                        timerBean.repeatMode
                        if (timerBean.hour * 60 + timerBean.minute == timer.hour * 60 + timer.minute) return true
                    }
                }

                // Mode 2 and mode 3 each clash with modes 1 and 4 and with their own mode, but not
                // with each other or with mode 0.
                2 -> for (timerBean in timers) if ((timerBean.repeatMode == 1 || timerBean.repeatMode == 2 || timerBean.repeatMode == 4) && timerBean.hour * 60 + timerBean.minute == timer.hour * 60 + timer.minute) return true
                3 -> for (timerBean in timers) if ((timerBean.repeatMode == 1 || timerBean.repeatMode == 3 || timerBean.repeatMode == 4) && timerBean.hour * 60 + timerBean.minute == timer.hour * 60 + timer.minute) return true
                // A mode-4 timer clashes with modes 1 to 3 on the minute alone, while two mode-4
                // timers also need a shared day. The day loop runs over timerBean.repeatDay, so
                // timer.repeatDay must be at least as long.
                4 -> for (timerBean in timers) if (timerBean.repeatMode == 1 || timerBean.repeatMode == 2 || timerBean.repeatMode == 3) {
                    if (timerBean.hour * 60 + timerBean.minute == timer.hour * 60 + timer.minute) return true
                } else if (timerBean.repeatMode == 4 && timerBean.hour * 60 + timerBean.minute == timer.hour * 60 + timer.minute) {
                    // custom days only clash when both timers share a day
                    for (dayIndex in 0 until timerBean.repeatDay.size) if (timer.repeatDay[dayIndex] && timerBean.repeatDay[dayIndex]) return true
                }
            }
            return false
        }
        
        @JvmStatic
        fun saveTimer(fragment: TimerSettingsFragment) {
            // isTakeOn stays true even when canTakeOn then fails and nothing is saved.
            fragment.tempTimer.isTakeOn = true
            if (!fragment.tempTimer.canTakeOn())
                TextManager.showToast(StringKey.TIMER_INVALID_TIME)
            else {
                // Only a timer opened with data can be unchanged here; it skips the device write
                // and leaves the screen.
                if (fragment.isModified(1)) {
                    val subDevice = Business.getSubDevice(fragment.mid, fragment.deviceAddr)
                    // Without a matching sub-device the save stops without any message. All edits
                    // below go into the value returned by copy().
                    val copy = subDevice?.copy() ?: return
                    var timerParamByPort = copy.getTimerParamByPort(fragment.port)
                    // An empty port string takes the else branch, where this timer alone becomes
                    // the port's list and is sent with no clash or count check.
                    if (timerParamByPort.length > 0) {
                        // An index past the port's timers (they changed since the screen opened)
                        // saves the timer as a new one.
                        if (fragment.planIndex >= (TimerBean.getTimersByParam(timerParamByPort, fragment.port)?.size ?: 0)) fragment.planIndex = -1
                        if (fragment.planIndex == -1) {
                            // Appending keeps the new timer last, which isConflicting expects when
                            // given -1.
                            timerParamByPort = "$timerParamByPort,${TimerBean.getParamByTimer(fragment.tempTimer)}"
                        } else {
                            val timers =
                                TimerBean.getTimersByParam(timerParamByPort, fragment.port)
                            if (timers != null) {
                                // Only the entry at planIndex is replaced.
                                for (i in timers.indices) {
                                    if (i == fragment.planIndex) {
                                        timers[i] = fragment.tempTimer
                                    }
                                }
                                timerParamByPort = TimerBean.getParamByTimers(timers)
                            }
                        }
                        copy.setTimerParamByPort(timerParamByPort, fragment.port)
                        val arrayList =
                            TimerBean.getTimersByParam(copy.getTimerParamByPort(fragment.port), fragment.port)
                        // isConflicting gets a freshly parsed list and removes an entry from it.
                        // The count below therefore parses the string again.
                        val isConflicting = isConflicting(arrayList, fragment.planIndex)
                        if (isConflicting) {
                            val dialogBuilder: HintDialog.DialogBuilder =
                                HintDialog.DialogBuilder(fragment.appContext)
                            TextManager.showHintDialog(
                                StringKey.PLAN_SETTINGS_PLAN_REPEAT,
                                dialogBuilder
                            )
                            // A single confirm button closes the hint. The copy is dropped and the
                            // screen stays open for further edits.
                            dialogBuilder.setSingleButtonListener(
                                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                NoOpHintHandler.INSTANCE
                            )
                            dialogBuilder.fitHintGravity(false).show()
                        } else {
                            val timersByParam: ArrayList<TimerBean>? =
                                TimerBean.getTimersByParam(copy.getTimerParamByPort(fragment.port), fragment.port)
                            var i: Int
                            if (timersByParam != null) {
                                // The list is written back in TimerOrderComparator order, so the
                                // device receives it sorted, and old indexes may then point to
                                // other timers.
                                timersByParam.sortWith(TimerOrderComparator(3))
                                copy.setTimerParamByPort(TimerBean.getParamByTimers(timersByParam), fragment.port)
                                i = timersByParam.size
                            } else i = 0
                            // With 9 or more timers the hint is shown and nothing is sent; a null
                            // parse counts as 0. Otherwise the copy's whole param is sent, with an
                            // empty hid when there is no home.
                            if (i > 8) TextManager.dispatchResult(
                                StringKey.TIMER_ADD_MORE_HINT
                            ) else fragment.presenter
                                .setSubDeviceParam(
                                    fragment.deviceAddr, Business.mHome?.hid ?: "", fragment.mid, fragment.iotId,
                                    copy.param
                                )
                        }
                    } else {
                        copy.setTimerParamByPort(TimerBean.getParamByTimer(fragment.tempTimer), fragment.port)
                        fragment.presenter
                            .setSubDeviceParam(
                                fragment.deviceAddr, Business.mHome?.hid ?: "", fragment.mid, fragment.iotId,
                                copy.param
                            )
                    }
                } else {
                    // The timer is unchanged, so the screen is left without sending anything.
                    fragment.popBackStack()
                }
            }
        }
    }
}
