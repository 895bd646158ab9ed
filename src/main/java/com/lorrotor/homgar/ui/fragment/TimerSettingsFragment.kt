/*
 * Shows a screen for creating or editing one timer plan on one port of a sub-device, and saves it
 * through TimerPresenter. onCreate builds the working TimerBean from the fragment arguments,
 * initViews fills the views from it, and the time picker and dialogs edit it in place. On save,
 * the bean is turned back into a parameter string and merged into the port's existing timer list.
 * The merged list is then checked for start-time clashes and for the plan count limit before the
 * device's whole param is sent. Back navigation compares serialized timers to decide whether to
 * ask before discarding.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.TimerBean
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGTimePicker
import app.ui.listeners.PlanComparator
import app.device.mvp.TimerView
import helper.DialogUtils
import app.ui.adapter.ViewUtilsKt
import text.StringKey
import app.text.TextManager
import picker.ModePickerDialog
import picker.RepeatPickerDialog
import presenter.TimerPresenter
import common.ToastHolder

class TimerSettingsFragment : BaseMvpFragment<TimerPresenter>(), TimerView {
    /**
     * Identifiers from the arguments; they are stamped onto tempTimer and passed to presenter.save
     * and Business.getSubDevice.
     */
    private var mid: String = ""
    private var iotId: String = ""
    private var deviceAddr: Int = 0
    private var port: Int = 1
    /**
     * Position of the edited plan in the port's timer list; -1 means the timer is new and gets
     * appended on save.
     */
    private var planIndex: Int = -1
    /**
     * Serialized form of the timer as it was on entry, or empty for a new timer; isTimerChanged
     * compares against it.
     */
    private var dataParam: String = ""
    /**
     * Working timer that every editor on this screen changes; only its serialized form reaches the
     * device.
     */
    private lateinit var tempTimer: TimerBean

    private lateinit var tvTitle: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvMode: TextView
    private lateinit var tvModeTitle: TextView
    private lateinit var tvRepeat: TextView
    private lateinit var tvRepeatTitle: TextView
    private lateinit var tvStartTime: TextView
    private lateinit var tpStartTime: HGTimePicker
    private lateinit var btnBack: ImageButton
    private lateinit var btnSave: ImageButton
    private lateinit var rlMode: RelativeLayout
    private lateinit var rlRepeat: RelativeLayout
    private lateinit var rlStartTime: RelativeLayout
    private lateinit var ivChevron: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        deviceAddr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        planIndex = requireArguments().getInt("planIndex", -1)
        dataParam = requireArguments().getString("data", "")
        // A missing or unparsable "data" string falls back to a fresh timer for this port, so
        // tempTimer is never null after onCreate.
        tempTimer = TimerBean.getTimerByParam(dataParam, port)
            ?: TimerBean(port = port)
        tempTimer.MID = mid
        tempTimer.iotId = iotId
        tempTimer.addr = deviceAddr
    }

    override fun onResume() {
        super.onResume()
        // The presenter is re-pointed at this fragment on every resume, not only when initViews
        // creates it.
        presenter.view = this
        // Labels are read from TextManager on each resume; the lateinit views must already be set
        // by initViews, or this access throws.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.TIMER_SETTINGS_TITLE, tvTitle)
        tvStartTime.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_STARTING_TIME)
        tvRepeatTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT)
        tvModeTitle.text = TextManager.TextLookup.getText(StringKey.TIMER_SETTINGS_ACTION)
    }

    override fun initViews() {
        // Creates the presenter here, so anything that uses presenter must run after initViews.
        presenter = TimerPresenter()
        presenter.view = this

        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvMode = requireView().findViewById(R.id.tvMode)
        tvModeTitle = requireView().findViewById(R.id.tvModeTitle)
        tvRepeat = requireView().findViewById(R.id.tvRepeat)
        tvRepeatTitle = requireView().findViewById(R.id.tvRepeatTitle)
        tvStartTime = requireView().findViewById(R.id.tvStartTime)
        tpStartTime = requireView().findViewById(R.id.tpStartTime)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSave = requireView().findViewById(R.id.btnSave)
        rlMode = requireView().findViewById(R.id.rlMode)
        rlRepeat = requireView().findViewById(R.id.rlRepeat)
        rlStartTime = requireView().findViewById(R.id.rlStartTime)
        ivChevron = requireView().findViewById(R.id.ivChevron)

        // A home timeUnit of 1 selects 12-hour text and a 12-hour picker; any other value, or no
        // home, uses 24-hour.
        if (Business.mHome?.timeUnit == 1) {
            tvTime.text = tempTimer.getStartTime(true)
            tpStartTime.set12Hour(true)
        } else {
            tvTime.text = tempTimer.getStartTime(false)
            tpStartTime.set12Hour(false)
        }

        var time = tempTimer.getRepeatTime()
        // Chinese text uses a full-width colon between the "once" label and the time.
        val colon = if (Business.language == "zh-CN") "：" else ":"

        // Only repeat mode 0 is shown with the repeat-once label in front of its repeat time.
        if (tempTimer.repeatMode == 0) {
            time = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_ONCE) + colon + time
        }

        tvRepeat.text = time
        tvMode.text = tempTimer.getModeName()
        // Starts the picker at the timer's stored time, so an unedited timer keeps its time.
        tpStartTime.setTime(tempTimer.hour, tempTimer.minute)
    }

    override fun setupClickListeners() {
        ClickBinder.bind(btnBack) {
            // Type 0 treats an untouched new timer as unchanged, so leaving without edits pops at
            // once.
            if (isTimerChanged(0)) {
                val builder = HintDialog.DialogBuilder(getHostContext())
                DialogUtils.setTitle(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setActionButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    DiscardListener(this)
                )
                builder.build().show()
            } else {
                popBackStack()
            }
        }

        ClickBinder.bind(btnSave) {
            // Marks the timer as on before canTakeOn is asked, so the check applies to the timer
            // as it will be saved.
            tempTimer.setTakeOn(true)

            if (!tempTimer.canTakeOn()) {
                val invalidTimeStr = TextManager.TextLookup.getText(StringKey.TIMER_INVALID_TIME)
                // The invalid-time toast is shown only for a logged-in user id above 0 and a
                // non-empty text; otherwise the tap does nothing.
                if (HomgarApp.get().userId > 0) {
                    if (invalidTimeStr.isNotEmpty()) {
                        // The shared toast is cancelled first so repeated taps replace the message
                        // instead of queuing it.
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.getAppContext(), invalidTimeStr, Toast.LENGTH_LONG)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
            } else if (isTimerChanged(1)) {
                val subDevice =
                    Business.getSubDevice(mid, deviceAddr)?.copy()

                subDevice?.let { device ->
                    var param = device.getTimerParamByPort(port)

                    if (param.isNotEmpty()) {
                        // An index past the port's timers (they changed since this screen opened)
                        // saves the timer as a new one.
                        if (planIndex >= (TimerBean.getTimersByParam(param, port)?.size ?: 0)) planIndex = -1
                        if (planIndex == -1) {
                            // A new timer is joined to the existing string with a comma, so it
                            // becomes the last entry when parsed again.
                            param += "," + TimerBean.getParamByTimer(tempTimer)
                        } else {
                            val timerList = TimerBean.getTimersByParam(param, port)

                            timerList?.let { list ->
                                for (i in list.indices) {
                                    if (i == planIndex) {
                                        // Only the entry at planIndex is replaced.
                                        list[i] = tempTimer
                                    }
                                }
                                param = TimerBean.getParamByTimers(list)
                            }
                        }

                        device.setTimerParamByPort(param, port)

                        // Re-parses the merged string so the clash check sees timers exactly as
                        // they will be stored.
                        val planList = TimerBean.getTimersByParam(
                            device.getTimerParamByPort(port),
                            port
                        )

                        // Whether the edited timer starts at the same time as another plan on matching days
                        var repeat = false

                        if (planList != null) {
                            // The edited timer is taken out of the list: the last entry when
                            // appended, or the entry at planIndex; the rest are compared against
                            // it.
                            val timer =
                                if (planIndex == -1) {
                                    val timerToCheck = planList[planList.size - 1]
                                    planList.removeAt(planList.size - 1)
                                    timerToCheck
                                } else {
                                    val timerToCheck = planList[planIndex]
                                    planList.removeAt(planIndex)
                                    timerToCheck
                                }

                            // Times are compared as minutes since midnight, e.g. 7:30 gives 7 * 60
                            // + 30 = 450.
                            when (timer.repeatMode) {
                                // A mode 0 timer clashes only with another mode 0 timer on the
                                // same year, month and day at the same minute.
                                0 -> {
                                    for (temp in planList) {
                                        if (temp.repeatMode == 0 &&
                                            timer.year == temp.year &&
                                            timer.month == temp.month &&
                                            timer.day == temp.day &&
                                            temp.hour * 60 + temp.minute == timer.hour * 60 + timer.minute
                                        ) {
                                            repeat = true
                                            break
                                        }
                                    }
                                }

                                // A mode 1 timer clashes with any other plan at the same minute,
                                // whatever that plan's mode.
                                1 -> {
                                    for (temp in planList) {
                                        if (temp.hour * 60 + temp.minute == timer.hour * 60 + timer.minute) {
                                            repeat = true
                                            break
                                        }
                                    }
                                }

                                // A mode 2 timer clashes at the same minute with plans in modes 1,
                                // 2 or 4; modes 0 and 3 are ignored.
                                2 -> {
                                    for (temp in planList) {
                                        if (temp.repeatMode == 1 || temp.repeatMode == 2 || temp.repeatMode == 4) {
                                            if (temp.hour * 60 + temp.minute == timer.hour * 60 + timer.minute) {
                                                repeat = true
                                                break
                                            }
                                        }
                                    }
                                }

                                // A mode 3 timer clashes at the same minute with plans in modes 1,
                                // 3 or 4; modes 0 and 2 are ignored.
                                3 -> {
                                    for (temp in planList) {
                                        if (temp.repeatMode == 1 || temp.repeatMode == 3 || temp.repeatMode == 4) {
                                            if (temp.hour * 60 + temp.minute == timer.hour * 60 + timer.minute) {
                                                repeat = true
                                                break
                                            }
                                        }
                                    }
                                }

                                // A mode 4 timer clashes at the same minute with modes 1, 2 or 3
                                // outright, and with another mode 4 plan only when both have the
                                // same repeatDay flag set.
                                4 -> {
                                    for (temp in planList) {
                                        if (temp.repeatMode == 1 || temp.repeatMode == 2 || temp.repeatMode == 3) {
                                            if (temp.hour * 60 + temp.minute == timer.hour * 60 + timer.minute) {
                                                repeat = true
                                                break
                                            }
                                        } else if (temp.repeatMode == 4) {
                                            if (temp.hour * 60 + temp.minute == timer.hour * 60 + timer.minute) {
                                                // The inner break leaves only the day loop; the
                                                // outer loop keeps going, but repeat stays true.
                                                for (i in temp.repeatDay.indices) {
                                                    if (timer.repeatDay[i] && temp.repeatDay[i]) {
                                                        repeat = true
                                                        break
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // On a clash only a notice is shown and nothing is saved; the merged
                        // string lives only on the copied device.
                        if (repeat) {
                            val builder =
                                HintDialog.DialogBuilder(getHostContext())
                            DialogUtils.setTitle(
                                TextManager.TextLookup,
                                StringKey.PLAN_SETTINGS_PLAN_REPEAT,
                                builder
                            )
                            builder.setConfirmButton(
                                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                ConfirmClickListener.instance
                            )
                            builder.build().show()
                        } else {
                            val plans = TimerBean.getTimersByParam(
                                device.getTimerParamByPort(port),
                                port
                            )

                            if (plans != null) {
                                // Plans are sorted with PlanComparator(1) and written back, so the
                                // saved string is in comparator order, not in edit order.
                                plans.sortWith(PlanComparator(1))
                                device.setTimerParamByPort(TimerBean.getParamByTimers(plans), port)
                            }

                            // More than 8 plans blocks the save: adding a ninth gives size 9 > 8,
                            // which shows the hint and sends nothing.
                            if ((plans?.size ?: 0) > 8) {
                                val tipsStr =
                                    TextManager.TextLookup.getText(StringKey.TIMER_ADD_MORE_HINT)
                                if (HomgarApp.get().userId > 0) {
                                    if (tipsStr.isNotEmpty()) {
                                        ToastHolder.toast?.cancel()
                                        ToastHolder.toast = Toast.makeText(
                                            HomgarApp.getAppContext(),
                                            tipsStr,
                                            Toast.LENGTH_SHORT
                                        )
                                        ToastHolder.toast?.setGravity(
                                            Gravity.CENTER,
                                            0,
                                            0
                                        )
                                        ToastHolder.toast?.show()
                                    }
                                }
                            } else {
                                // Sends the device's whole param, so the other ports' timers are
                                // sent along with this port's new list.
                                presenter.save(
                                    deviceAddr,
                                    Business.mHome?.HID ?: "",
                                    mid,
                                    iotId,
                                    device.param
                                )
                            }
                        }
                    } else {
                        // With no existing timers on this port, the edited timer alone becomes the
                        // port's string and is saved without the clash or count checks.
                        device.setTimerParamByPort(TimerBean.getParamByTimer(tempTimer), port)
                        presenter.save(deviceAddr, Business.mHome?.HID ?: "", mid, iotId, device.param)
                    }
                }
            } else {
                // Save with no changes just leaves the screen.
                popBackStack()
            }
        }

        ClickBinder.bind(rlStartTime) {
            // Toggles the picker between shown and gone and swaps the chevron to match; an
            // INVISIBLE picker matches neither branch and is left as is.
            when (tpStartTime.visibility) {
                View.VISIBLE -> {
                    tpStartTime.visibility = View.GONE
                    ivChevron.setImageResource(R.mipmap.img_chevron)
                }

                View.GONE -> {
                    tpStartTime.visibility = View.VISIBLE
                    ivChevron.setImageResource(R.mipmap.img_chevron_down)
                }
            }
        }

        ClickBinder.bind(rlRepeat) {
            // The picker gets the current repeat mode and a listener holding this fragment.
            RepeatPickerDialog(
                getHostContext(),
                1,
                tempTimer.repeatMode,
                RepeatSelectedListener(this)
            ).show()
        }

        ClickBinder.bind(rlMode) {
            ModePickerDialog(
                getHostContext(),
                1,
                ModePickerListener(this)
            ).show()
        }

        // The picker is the only control here that changes hour and minute; each change updates
        // tempTimer and redraws the time in the home's 12- or 24-hour format.
        tpStartTime.setMListener(object : HGTimePicker.OnTimeChangedListener {
            override fun onTimeChanged(hour: Int, minute: Int) {
                tempTimer.hour = hour
                tempTimer.minute = minute

                if (Business.mHome?.timeUnit == 1) {
                    tvTime.text = tempTimer.getStartTime(true)
                } else {
                    tvTime.text = tempTimer.getStartTime(false)
                }
            }
        })
    }

    /**
     * Back key is always consumed; it follows the same discard rule as btnBack, and other keys
     * return false so they pass on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isTimerChanged(0)) {
                val builder = HintDialog.DialogBuilder(getHostContext())
                DialogUtils.setTitle(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setActionButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    { dialog ->
                        dialog.dismiss()
                        popBackStack()
                    }
                )
                builder.build().show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    /**
     * Compares serialized strings, not fields, so only differences that getParamByTimer writes out
     * count as changes.
     */
    private fun isTimerChanged(type: Int): Boolean {
        // For a new timer, type 0 compares with a fresh default timer for this port, while every
        // other type falls through and reports a change.
        if (dataParam.isEmpty()) {
            if (type == 0) {
                val defTimerParam = TimerBean.getParamByTimer(
                    TimerBean(port = port)
                )
                val tempTimerParam = TimerBean.getParamByTimer(tempTimer)

                if (defTimerParam == tempTimerParam) {
                    return false
                }
            }
        } else if (dataParam == TimerBean.getParamByTimer(tempTimer)) {
            return false
        }

        return true
    }

    /**
     * Closing the screen through the presenter's cancel path pops it from the back stack.
     */
    override fun onCancel() {
        this.popBackStack()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs003frf_timer_settings
    }
}
