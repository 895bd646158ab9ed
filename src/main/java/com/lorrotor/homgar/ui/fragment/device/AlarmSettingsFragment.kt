/*
 * Lets the user create or edit one alarm on a sub-device and save it back into the device
 * parameters. onCreate decodes the alarm from the "data" argument into tempAlarm. initView fills
 * the screen from it, and initData wires the rows and the time picker to change it in place.
 * saveAlarm, in the companion, switches the alarm on, validates it and merges it into a copy of
 * the sub-device's alarm list, then checks for a clash with alarms of the same repeat mode before
 * sending the sorted list through the presenter; onParamUpdated then leaves the screen. hasChanges
 * decides whether leaving needs a save prompt.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.BacklightPresenter
import app.device.mvp.BacklightContract
import app.dialog.MiscUtils
import app.dialog.RepeatDialog
import app.dialog.SnoozeDialog
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ScheduleComparator
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AlarmBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGTimePicker
import listener.DismissHintDialogAction
import app.ui.ClickBinder

class AlarmSettingsFragment : BaseMvpFragment<BacklightPresenter>(), BacklightContract {
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: ImageButton
    private lateinit var rlTime: RelativeLayout
    private lateinit var tvTimeTitle: TextView
    private lateinit var tvTime: TextView
    private lateinit var tpTime: HGTimePicker
    private lateinit var rlSnooze: RelativeLayout
    private lateinit var tvSnoozeTitle: TextView
    lateinit var tvSnooze: TextView
    private lateinit var rlRepeat: RelativeLayout
    private lateinit var tvRepeatTitle: TextView
    lateinit var tvRepeat: TextView
    private lateinit var ivChevron1: ImageView

    /**
     * Working copy of the alarm being edited. It is set in onCreate, so it exists before initView
     * and initData read it, and every edit on screen writes into it.
     */
    lateinit var tempAlarm: AlarmBean
    private var mid = ""
    /**
     * Sub-device address used for every lookup and written into tempAlarm.
     */
    private val addr = 1
    /**
     * -1 means a new alarm appended at the end of the list; any other value is the position of the
     * alarm being replaced.
     */
    private var alarmIndex = -1
    /**
     * Encoded form of the alarm as it arrived, empty for a new alarm; hasChanges compares against
     * it.
     */
    private var data = ""
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * Read once when the fragment is built; with no home loaded the comparison is false and the
     * 24-hour format is used.
     */
    private val is12Hour = Business.mHome?.timeUnit == 1

    override fun getLayoutId2(): Int = R.layout.fragment_alarm_settings

    /**
     * Returning true consumes the back key so the host does not also handle it. With unsaved
     * edits, a hint dialog offers discard, which closes the screen, or save, which runs saveAlarm.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasChanges(0)) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveAlarm(this)
                }
                builder.fitHintGravity(false).show()
            } else popBackStack()
            return true
        }
        return false
    }

    override fun initData() {
        // Same unsaved-edits check as the back key, but here the dialog buttons use separate
        // action objects built with this fragment.
        ClickBinder.bindClick(btnBack) {
            if (hasChanges(0)) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                    AlarmExitConfirmAction(this)
                )
                builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT), AlarmDeleteConfirmAction(this))
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }
        ClickBinder.bindClick(btnSave) { saveAlarm(this) }
        ClickBinder.bindClick(rlTime) {
            if (tpTime.visibility != View.VISIBLE) {
                tpTime.visibility = View.VISIBLE
            } else {
                tpTime.visibility = View.GONE
            }
        }
        ClickBinder.bindClick(rlSnooze) {
            SnoozeDialog(appContext, tempAlarm.snoozeMode, AlarmSnoozeSelectListener(this))
                .show()
        }
        ClickBinder.bindClick(rlRepeat) {
            // Maps tempAlarm.repeatDay onto the preset the RepeatDialog opens with. The result is
            // 0 when repeatMode is not 1, 2 when all seven days are set, 3 when exactly indices 1
            // to 5 are set, 4 when only indices 0 and 6 are set, and 1 otherwise. For example,
            // [false,true,true,true,true,true,false] clears noRepeat at index 0 and weekend at
            // index 1 but keeps weekday, giving 3.
            var mode = 0
            if (tempAlarm.repeatMode == 1) {
                var noRepeat = true
                var weekday = true
                var weekend = true
                for (i in 0..6) {
                    if (!tempAlarm.repeatDay[i]) noRepeat = false

                    if (tempAlarm.repeatDay[i] && i in 1..5) {
                        weekend = false
                    }
                    // 仅星期一到星期五选中
                    if (!tempAlarm.repeatDay[i] && i in 1..5) {
                        weekday = false
                    }
                    // 仅星期天和六选中,其余不选中
                    if (!tempAlarm.repeatDay[i] && (i == 0 || i == 6)) {
                        weekend = false
                    }
                    if (tempAlarm.repeatDay[i] && (i == 0 || i == 6)) {
                        weekday = false
                    }
                }
                mode = if (noRepeat) {
                    2
                } else if (weekday) {
                    3
                } else if (weekend) {
                    4
                } else {
                    1
                }
            }
            RepeatDialog(appContext, 2, mode, AlarmRepeatModeListener(this)).show()
        }
        // Each picker change writes straight into tempAlarm and redraws the time label, so saving
        // never reads the picker.
        tpTime.mListener = object : HGTimePicker.OnTimeChangedListener {
            override fun onTimeChanged(hour: Int, minute: Int) {
                tempAlarm.hour = hour
                tempAlarm.minute = minute
                tvTime.text = tempAlarm.getStartTime(is12Hour)
            }
        }
    }

    override fun initView() {
        // The presenter is created here, so saveAlarm, which calls it, can only work after
        // initView.
        presenter = BacklightPresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        rlTime = requireView().findViewById(R.id.rlTime)
        tvTimeTitle = requireView().findViewById(R.id.tvTimeTitle)
        tvTime = requireView().findViewById(R.id.tvTime)
        tpTime = requireView().findViewById(R.id.tpTime)
        rlSnooze = requireView().findViewById(R.id.rlSnooze)
        tvSnoozeTitle = requireView().findViewById(R.id.tvSnoozeTitle)
        tvSnooze = requireView().findViewById(R.id.tvSnooze)
        rlRepeat = requireView().findViewById(R.id.rlRepeat)
        tvRepeatTitle = requireView().findViewById(R.id.tvRepeatTitle)
        tvRepeat = requireView().findViewById(R.id.tvRepeat)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        val ivChevron2 = requireView().findViewById<ImageView>(R.id.ivChevron2)
        val ivChevron3 = requireView().findViewById<ImageView>(R.id.ivChevron3)

        setTextFromResult(TextManager, StringKey.ALARM_SETTINGS, tvTitle)
        tvTimeTitle.text = TextManager.getText(StringKey.COMMON_TIME)
        tvSnoozeTitle.text = TextManager.getText(StringKey.ALARM_SNOOZE)
        tvRepeatTitle.text = TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT)
        tvTime.text = tempAlarm.getStartTime(is12Hour)
        tpTime.set12Hour(is12Hour)
        tpTime.setTime(tempAlarm.hour, tempAlarm.minute)
        tvRepeat.text = tempAlarm.repeatTime
        tvSnooze.text = tempAlarm.snoozeStr
        ivChevron1.rotation = 90F
        tpTime.visibility = View.VISIBLE
    }

    /**
     * Finishes the host activity when the main device or the sub-device at addr is missing. The
     * early return skips the sub-device lookup once the main device is missing.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    /**
     * Returns false when nothing needs saving. When data is present, that means tempAlarm encodes
     * back to data. For a new alarm (empty data), only cancelType 0 can return false, and only
     * when tempAlarm.param matches the encoding of a default AlarmBean. cancelType 1, used by
     * saveAlarm, always counts a new alarm as changed.
     */
    fun hasChanges(cancelType: Int): Boolean {
        if (data.isEmpty()) {
            if (cancelType == 0 && AlarmBean.getParamByAlarmBean(AlarmBean()) ==
                tempAlarm.param) return false
        } else if (data == AlarmBean.getParamByAlarmBean(tempAlarm)) {
            return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        alarmIndex = requireArguments().getInt("alarmIndex", -1)
        data = requireArguments().getString("data", "")
        // Devices load before tempAlarm is built because its iotId comes from the main device; if
        // that is missing, the activity is asked to finish and iotId falls back to an empty
        // string.
        loadDevices()
        // Empty or undecodable data gives a default AlarmBean.
        tempAlarm = AlarmBean.getAlarmByParam(data) ?: AlarmBean()
        tempAlarm.MID = mid
        tempAlarm.iotId = mainDevice?.iotId ?: ""
        tempAlarm.addr = addr
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches the view and reloads both devices on every resume, so saveAlarm works from
        // the sub-device as Business holds it now.
        presenter.view = this
        loadDevices()
    }

    fun onStateChanged(state: Int) {}

    fun onShowLoading() {}

    fun onHideLoading() {}

    fun onRequestComplete() {}

    override fun onLoadFailed(message: String?) {}

    /**
     * Contract callback for a finished parameter update; it closes the screen.
     */
    override fun onParamUpdated() {
        popBackStack()
    }

    companion object {
        const val DEFAULT_INDEX = 0

        @JvmStatic
        fun saveAlarm(fragment: AlarmSettingsFragment) {
            // Set before validation, so every alarm saved here is stored switched on. canTakeOn
            // then rejects an invalid time with a toast and nothing is sent.
            fragment.tempAlarm.isTakeOn = true
            if (!fragment.tempAlarm.canTakeOn()) {
                MiscUtils.showToast(TextManager, StringKey.ALARM_INVALID_TIME)
            } else if (fragment.hasChanges(1)) {
                // With no sub-device loaded, the save stops without any message.
                val subDevice = fragment.subDevice ?: return
                val newSubDevice = subDevice.copy()
                val alarmBeans = newSubDevice.weatherSensorAlarms
                // An index past the end of the list replaces nothing.
                if (fragment.alarmIndex != -1) {
                    if (alarmBeans.size > fragment.alarmIndex) {
                        alarmBeans[fragment.alarmIndex] = fragment.tempAlarm
                    }
                } else {
                    alarmBeans.add(fragment.tempAlarm)
                }
                newSubDevice.weatherSensorAlarmsParam =
                    AlarmBean.getParamByAlarms(alarmBeans) // set the new param by the new list

                // read the list again from the new param and take the edited alarm out of it
                val otherBeans = newSubDevice.weatherSensorAlarms
                val paramBean: AlarmBean
                if (fragment.alarmIndex == -1) {
                    // A new alarm was appended, so it is the last entry; an edited one sits at
                    // alarmIndex.
                    paramBean = otherBeans[otherBeans.size - 1]
                    otherBeans.removeAt(otherBeans.size - 1)
                } else {
                    paramBean = otherBeans[fragment.alarmIndex]
                    otherBeans.removeAt(fragment.alarmIndex)
                }

                // 去重
                val _alarmBeans: MutableList<AlarmBean> = mutableListOf()
                otherBeans.forEach { it ->
                    if (it.repeatMode == paramBean.repeatMode) _alarmBeans.add(it)
                }
                var isDuplicate = false
                if (_alarmBeans.size > 0) {
                    // Times compare as minutes since midnight, so 7:30 gives 7*60+30 = 450. Mode 0
                    // alarms clash only when the year, month and day also match. Repeat mode 1
                    // alarms must first share a day, and other modes clash on time alone. One
                    // clash is enough.
                    _alarmBeans.forEach { it ->
                        var is1 = true
                        // With repeat mode 1, another alarm only counts when both have at least
                        // one selected day in common.
                        if (fragment.tempAlarm.repeatMode == 1) {
                            // This inner flag shadows the outer isDuplicate and only feeds is1. It
                            // becomes true when some index is set in both day arrays.
                            var isDuplicate = false
                            for (i in fragment.tempAlarm.repeatDay.indices) {
                                if (fragment.tempAlarm.repeatDay[i] && it.repeatDay[i]) isDuplicate = true
                            }
                            is1 = isDuplicate
                        }
                        if (is1) {
                            if (fragment.tempAlarm.repeatMode == 0) {
                                if (fragment.tempAlarm.year == it.year && fragment.tempAlarm.month == it.month
                                    && fragment.tempAlarm.day == it.day
                                ) { // 日期相同
                                    if ((fragment.tempAlarm.hour * 60 + fragment.tempAlarm.minute) == (it.hour * 60 + it.minute)) { // 时间相同
                                        isDuplicate = true
                                    }
                                }
                            } else {
                                if ((fragment.tempAlarm.hour * 60 + fragment.tempAlarm.minute) == (it.hour * 60 + it.minute)) { // 时间相同
                                    isDuplicate = true
                                }
                            }
                        }
                    }
                }
                // A clash shows a hint and sends nothing, so the device keeps its old alarms.
                if (isDuplicate) {
                    val builder = HintDialog.DialogBuilder(fragment.appContext)
                    MiscUtils.showHintDialog(TextManager, StringKey.PLAN_SETTINGS_PLAN_REPEAT, builder)
                    builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT), DismissHintDialogAction.INSTANCE)
                    builder.fitHintGravity(false).show()
                } else {
                    // Sorting comes after the clash check, so alarmIndex still matched list
                    // positions above. The sorted list is encoded and sent with the home id, the
                    // main device iotId and the original subDevice object.
                    alarmBeans.sortWith(ScheduleComparator(1))
                    newSubDevice.weatherSensorAlarmsParam =
                        AlarmBean.getParamByAlarms(alarmBeans) // save again
                    fragment.presenter.updateSubDeviceParam(
                        Business.mHome?.hid ?: "",
                        fragment.mainDevice?.iotId ?: "",
                        newSubDevice.param,
                        subDevice,
                    )
                }
            } else {
                // Nothing changed, so the screen closes without sending.
                fragment.popBackStack()
            }
        }
    }
}
