/*
 * Lets the user create or edit one watering plan for a single port of a sub device and sends the
 * result to the device through a BlePlanPresenter. onCreate reads the arguments, loads the main
 * and sub device, and parses the plan string into tempPlan, or builds a default plan when there is
 * none. initView binds the views, and initData wires the pickers and dialogs so that each of them
 * writes straight into tempPlan. refreshUi redraws every row from tempPlan. savePlan validates
 * tempPlan and merges it into the port's plan string. It then checks repeat and overlap limits on
 * this port and on the other ports before calling requestSubDeviceParam, and onRefresh closes the
 * screen.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGPumpDurationPicker
import com.lorrotor.homgar.ui.widget.timePicker.HGTimePicker
import com.lorrotor.homgar.ui.widget.timePicker.HGValveDurationPicker
import app.device.mvp.ParamUpdateView
import app.dialog.DatePickerDialog
import app.dialog.ModeSelectDialog
import app.dialog.PlanTypeDialog
import app.dialog.RepeatDialog
import app.helpers.getHomGarActivity
import app.dialog.MiscUtils
import helper.PlanSortComparator
import listener.NewPlanPortConflictConfirmListener
import listener.PortConflictConfirmListener
import listener.DismissHintDialogAction
import app.device.BlePlanPresenter
import org.jetbrains.anko.runOnUiThread
import task.DialogTask
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import viewext.onViewClick
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar

/**
 * Acts as the presenter's ParamUpdateView. Of that interface only onRefresh does anything here: it
 * pops this screen off the back stack on the main thread.
 */
class BlePlanSettingsFragment : BaseMvpFragment<BlePlanPresenter>(), ParamUpdateView {

    lateinit var tvTitle: TextView
    lateinit var tvTime: TextView
    lateinit var tvDuration: TextView
    lateinit var tvVolume: TextView
    lateinit var tvDurationTitle: TextView
    lateinit var tvVolumeTitle: TextView
    lateinit var tvMode: TextView
    lateinit var tvModeTitle: TextView
    lateinit var tvRepeat: TextView
    lateinit var tvRepeatTitle: TextView
    lateinit var tvEffectiveDate: TextView
    lateinit var tvEffectiveDateTitle: TextView
    lateinit var tvStartTime: TextView
    lateinit var tpStartTime: HGTimePicker
    lateinit var dpValveDuration: HGValveDurationPicker
    lateinit var dpPumpDuration: HGPumpDurationPicker
    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var rlDuration: RelativeLayout
    lateinit var rlVolume: RelativeLayout
    lateinit var rlMode: RelativeLayout
    lateinit var rlRepeat: RelativeLayout
    lateinit var rlEffectiveDate: RelativeLayout
    lateinit var rlStartTime: RelativeLayout
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var tvHint: TextView
    lateinit var llMistMode: LinearLayout
    lateinit var tvMistMode: TextView
    lateinit var tvMistTime: TextView
    lateinit var tvMistTimeValue: TextView
    lateinit var tvInterval: TextView
    lateinit var tvIntervalValue: TextView
    lateinit var rlType: RelativeLayout
    lateinit var tvTypeTitle: TextView
    lateinit var tvType: TextView
    lateinit var llDuration: LinearLayout
    lateinit var llVolume: LinearLayout
    lateinit var rlProtectTime: RelativeLayout
    lateinit var tvProtectTimeTitle: TextView
    lateinit var ivChevron7: ImageView
    lateinit var tvProtectTime: TextView
    lateinit var dpProtectTime: HGValveDurationPicker
    lateinit var llMode: LinearLayout

    /**
     * The working plan. Every picker, dialog and savePlan reads or writes this one object. It is
     * assigned in onCreate, so any use before that throws.
     */
    lateinit var tempPlan: PlanBeanNew
    /**
     * Filled by loadDevices on every refreshUi. It stays null if the device cannot be found; in
     * that case the pump checks below treat the device as a valve.
     */
    var subDevice: SubDevice? = null
    /**
     * Taken from the "MID" argument. Both loadDevices and the presenter call use it to find the
     * device.
     */
    var mid: String = ""
    var iotId: String = ""
    /**
     * Taken from the "addr" argument. It selects the sub device under mid.
     */
    var addr: Int = 0
    /**
     * Taken from the "port" argument. Every plan string is read and written through this port.
     */
    var port: Int = 1
    /**
     * -1 marks a new plan, which savePlan appends and checkPlanLimits removes from the end. Any
     * other value is the index of the plan being replaced.
     */
    var planIndex: Int = -1
    /**
     * The plan string as it was passed in. An empty string means a new plan, and isPlanChanged
     * compares tempPlan's encoding against this value.
     */
    var originalData: String = ""
    /**
     * Passed to every getParamByPlan and getParamByPlans call, so it decides how plans are
     * encoded. refreshUi clears it for a flow valve whose softVer is at most 9.
     */
    var useLegacyVolume = true
    /**
     * Set once in onCreate. When true, the effective-date row is hidden and the repeat dialog
     * opens with type 0.
     */
    var legacyFirmware = false
    /**
     * Set by loadDevices. savePlan checks the online state only when its modelCode is 0.
     */
    var mainDevice: MainDevice? = null

    companion object {

        /**
         * Static entry point for the save button, the save choice of the leave dialogs and
         * possibly outside callers. Each failed check shows a toast or hint and returns without
         * sending anything. Only the paths that pass every check reach requestSubDeviceParam.
         */
        @JvmStatic
        fun savePlan(fragment: BlePlanSettingsFragment) {
            // Check if device is online
            val mainDev = fragment.mainDevice
            // A null main device skips the online check. For a non-zero modelCode the check is
            // also skipped. For modelCode 0 the sub device must be found in the device list and
            // report isTakeOn.
            if (mainDev != null) {
                val modelCode = mainDev.modelCode
                if (modelCode == 0) {
                    val devices = Business.getDeviceList()
                    val sub = Business.getSubDevicePanel(devices, fragment.mid, fragment.addr, fragment.port, 0)
                    if (sub == null || !sub.isTakeOn) {
                        ToastUtil.showShortToast(TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE))
                        return
                    }
                }
            }

            val temp = fragment.tempPlan
            // Sets the flag on tempPlan itself before validation, so it stays set even when a
            // check below returns early.
            temp.isTakeOn = true

            // In duration mode a zero duration is refused. Water-usage fields are not checked in
            // this mode.
            if (fragment.tempPlan.planControlMode == PlanBeanNew.PlanControlMode.MODE_DURATION) {
                if (fragment.tempPlan.duration == 0) {
                    ToastUtil.showShortToast(TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION_DURATION_SHORT_HINT))
                    return
                }
            }

            // In water-usage mode both the volume and the maximum protect time must be non-zero.
            if (fragment.tempPlan.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                val volume = fragment.tempPlan.tempWaterVolume
                if (volume == 0.0f) {
                    ToastUtil.showShortToast(TextManager.TextLookup.getText(StringKey.PLAN_WATER_USAGE_ERR))
                    return
                }
                if (fragment.tempPlan.tempMaxProtectTime == 0) {
                    ToastUtil.showShortToast(TextManager.TextLookup.getText(StringKey.PLAN_MAX_DURATION_ERR))
                    return
                }
            }

            // Passing 1 makes a new plan, one with empty originalData, always count as changed. An
            // existing plan whose encoding is unchanged goes straight to the final else branch and
            // only pops the screen.
            if (fragment.isPlanChanged(1)) {
                // If the sub device is not found, the let block does not run, and the method ends
                // silently without a toast or navigation.
                val device = Business.getSubDevice(fragment.mid, fragment.addr)
                device?.copy()?.let { copy ->
                    var planParams = copy.getPlanParamByPort(fragment.port)

                    // A non-empty string means the port already has plans that the edit must be
                    // merged into. The else branch handles a port with no plans yet.
                    if (planParams.isNotEmpty()) {
                        // For a new plan the encoding is appended after a comma. With 5 existing
                        // plans the new one becomes the sixth; with 6 the limit toast is shown,
                        // with "[max]" replaced by "6".
                        if (fragment.planIndex == -1) {
                            val plansByParam = PlanBeanNew.getPlansByParam(planParams, fragment.port)
                            val planCount = plansByParam?.size ?: 0

                            if (planCount < 6) {
                                val sb = StringBuilder().append(planParams).append(',')
                                sb.append(PlanBeanNew.getParamByPlan(fragment.tempPlan, fragment.useLegacyVolume))
                                planParams = sb.toString()
                            } else {
                                val hint = TextManager.TextLookup.getText(StringKey.IRRIGATION_PLAN_MAX_HINT).replace("[max]", "6")
                                ToastUtil.showShortToast(hint)
                                return
                            }
                        } else {
                            // For an existing plan, only the entry at planIndex is replaced and
                            // the whole list is encoded again. If parsing returns null, planParams
                            // stays as it was.
                            val plans = PlanBeanNew.getPlansByParam(planParams, fragment.port)
                            if (plans != null) {
                                for (i in plans.indices) {
                                    if (i == fragment.planIndex) {
                                        plans[i] = fragment.tempPlan
                                    }
                                }
                                planParams = PlanBeanNew.getParamByPlans(plans, fragment.useLegacyVolume)
                            }
                        }

                        // Writes the merged string into the copy. checkPlanLimits and findFreePort
                        // read plans back through getPlanParamByPort on that copy.
                        copy.setPlanParamByPort(planParams, fragment.port)

                        // 1 means the plan repeats or overlaps, 2 means the duration is over the
                        // limit, and 0 lets the save go on. The hints for 1 and 2 only offer a
                        // dismiss button, so nothing is sent.
                        val checkResult = fragment.checkPlanLimits(copy)
                        when (checkResult) {
                            1 -> {
                                val dialogBuilder = HintDialog.DialogBuilder(fragment.getFragmentContext())
                                dialogBuilder.setHintText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_PLAN_REPEAT))
                                dialogBuilder.setSingleButtonListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DismissHintDialogAction.INSTANCE)
                                dialogBuilder.fitHintGravity(false).show()
                            }
                            2 -> {
                                val dialogBuilder = HintDialog.DialogBuilder(fragment.getFragmentContext())
                                dialogBuilder.setHintText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_PLAN_OVERTIME))
                                dialogBuilder.setSingleButtonListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DismissHintDialogAction.INSTANCE)
                                dialogBuilder.fitHintGravity(false).show()
                            }
                            else -> {
                                // The value is the first other port whose plans clash with
                                // tempPlan, or -1 when no port clashes.
                                val conflictPort = fragment.findFreePort(copy)
                                if (conflictPort != -1) {
                                    val msg = TextManager.TextLookup.getText(StringKey.MULTI_PORT_PLAN_REPEAT_HINT)

                                    val pcode = copy.pcode
                                    var deviceName = ""
                                    // Only a dual valve that is not the lite model names its ports
                                    // left or right: port 1 is left and any other port is right.
                                    if (pcode == ProductModel.DUAL_VALVE.pCode && copy.modelCode != ProductModel.DUAL_VALVE_LITE.modelCode) {
                                        deviceName = if (conflictPort == 1) {
                                            TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_LEFT)
                                        } else {
                                            TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT)
                                        }
                                    }

                                    // Every other device uses the zone-port text plus the number.
                                    // A space is added when the language asks for one, for example
                                    // the ZONE_PORT text, a space and 2.
                                    if (deviceName.isEmpty()) {
                                        val zonePort = TextManager.TextLookup.getText(StringKey.ZONE_PORT)
                                        val suffix = if (Business.getLanguageBean().needSpace) {
                                            zonePort + ' '
                                        } else {
                                            zonePort
                                        }
                                        deviceName = suffix + conflictPort
                                    }

                                    val finalMsg = msg.replace("[device_name]", deviceName)
                                    val dialogBuilder = HintDialog.DialogBuilder(fragment.getFragmentContext())
                                    dialogBuilder.setHintText(finalMsg)
                                    // The confirm button hands the prepared copy and this fragment
                                    // to PortConflictConfirmListener, so sending after the user
                                    // accepts the clash is left to that listener.
                                    dialogBuilder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), PortConflictConfirmListener(copy, fragment))
                                    dialogBuilder.fitHintGravity(false).show()
                                } else {
                                    // Without a clash the port's plans are sorted by
                                    // PlanSortComparator(1). They are then encoded back into the
                                    // copy, so the order sent to the device is the sorted one.
                                    val plans = PlanBeanNew.getPlansByParam(copy.getPlanParamByPort(fragment.port), fragment.port)
                                    if (plans != null) {
                                        plans.sortWith(PlanSortComparator(1))
                                        copy.setPlanParamByPort(PlanBeanNew.getParamByPlans(plans, fragment.useLegacyVolume), fragment.port)
                                    }

                                    // More than 6 plans shows the limit toast instead of sending.
                                    // An empty or unparsable list counts as 0 and is sent.
                                    val planCount = plans?.size ?: 0
                                    if (planCount > 6) {
                                        val hint = TextManager.TextLookup.getText(StringKey.IRRIGATION_PLAN_MAX_HINT).replace("[max]", "6")
                                        ToastUtil.showShortToast(hint)
                                    } else {
                                        // Without a current home the hid is sent as an empty
                                        // string.
                                        val hid = Business.mHome?.hid ?: ""
                                        // Sends the whole param of the copy, not just this port's
                                        // string. The screen closes later through onRefresh.
                                        fragment.presenter.requestSubDeviceParam(
                                            fragment.addr,
                                            hid,
                                            fragment.mid,
                                            fragment.iotId,
                                            copy.param
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // The port had no plans, so the copy still holds an empty string for it.
                        // checkPlanLimits then takes the branch that passes tempPlan to
                        // getPortMaxSeasonMultiple.
                        val checkResult = fragment.checkPlanLimits(copy)
                        when (checkResult) {
                            1 -> {
                                val dialogBuilder = HintDialog.DialogBuilder(fragment.getFragmentContext())
                                dialogBuilder.setHintText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_PLAN_REPEAT))
                                dialogBuilder.setSingleButtonListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DismissHintDialogAction.INSTANCE)
                                dialogBuilder.fitHintGravity(false).show()
                            }
                            2 -> {
                                val dialogBuilder = HintDialog.DialogBuilder(fragment.getFragmentContext())
                                dialogBuilder.setHintText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_PLAN_OVERTIME))
                                dialogBuilder.setSingleButtonListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DismissHintDialogAction.INSTANCE)
                                dialogBuilder.fitHintGravity(false).show()
                            }
                            else -> {
                                val conflictPort = fragment.findFreePort(copy)
                                if (conflictPort != -1) {
                                    val msg = TextManager.TextLookup.getText(StringKey.MULTI_PORT_PLAN_REPEAT_HINT)

                                    val pcode = copy.pcode
                                    var deviceName = ""
                                    if (pcode == ProductModel.DUAL_VALVE.pCode && copy.modelCode != ProductModel.DUAL_VALVE_LITE.modelCode) {
                                        deviceName = if (conflictPort == 1) {
                                            TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_LEFT)
                                        } else {
                                            TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT)
                                        }
                                    }

                                    if (deviceName.isEmpty()) {
                                        val zonePort = TextManager.TextLookup.getText(StringKey.ZONE_PORT)
                                        val suffix = if (Business.getLanguageBean().needSpace) {
                                            zonePort + ' '
                                        } else {
                                            zonePort
                                        }
                                        deviceName = suffix + conflictPort
                                    }

                                    val finalMsg = msg.replace("[device_name]", deviceName)
                                    val dialogBuilder = HintDialog.DialogBuilder(fragment.getFragmentContext())
                                    dialogBuilder.setHintText(finalMsg)
                                    // Same clash dialog as above, but the confirm goes to
                                    // NewPlanPortConflictConfirmListener, because the copy's port
                                    // string has not been set to the new plan yet.
                                    dialogBuilder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), NewPlanPortConflictConfirmListener(copy, fragment))
                                    dialogBuilder.fitHintGravity(false).show()
                                } else {
                                    // Only now is the port string set, to tempPlan alone. It is
                                    // parsed again right after so the count check matches the
                                    // other branch.
                                    copy.setPlanParamByPort(PlanBeanNew.getParamByPlan(fragment.tempPlan, fragment.useLegacyVolume), fragment.port)
                                    val plans = PlanBeanNew.getPlansByParam(copy.getPlanParamByPort(fragment.port), fragment.port)
                                    if (plans != null) {
                                        plans.sortWith(PlanSortComparator(1))
                                    }

                                    val planCount = plans?.size ?: 0
                                    if (planCount > 6) {
                                        val hint = TextManager.TextLookup.getText(StringKey.IRRIGATION_PLAN_MAX_HINT).replace("[max]", "6")
                                        ToastUtil.showShortToast(hint)
                                    } else {
                                        val hid = Business.mHome?.hid ?: ""
                                        fragment.presenter.requestSubDeviceParam(
                                            fragment.addr,
                                            hid,
                                            fragment.mid,
                                            fragment.iotId,
                                            copy.param
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Nothing changed, so the screen simply closes without contacting the device.
                fragment.popBackStack()
            }
        }
    }

    /**
     * Only the back key is handled. The method returns true so the key is consumed after the
     * dialog or pop, and returns false for every other key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Passing 0 means a new plan counts as changed only when its encoding differs from a
            // default plan. Just opening and leaving a new plan therefore asks nothing.
            if (isPlanChanged(0)) {
                val dialogBuilder = HintDialog.DialogBuilder(getFragmentContext())
                dialogBuilder.setHintText(TextManager.TextLookup.getText(StringKey.SAVE_HINT))
                dialogBuilder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                // Choosing save runs the same savePlan path as the save button, so every
                // validation toast and conflict dialog can still appear.
                dialogBuilder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) { _ ->
                    savePlan(this)
                }
                dialogBuilder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    /**
     * Wires every click and picker callback. Each callback mutates tempPlan and refreshes only the
     * label it touches; the full refreshUi runs only from initView, onResume and the dialog
     * actions.
     */
    override fun initData() {
        // Same leave flow as the back key, but the discard and save choices go through
        // PlanSettingsHintDismissAction and PlanSettingsHintConfirmAction with this fragment.
        btnBack.onViewClick {
            if (isPlanChanged(0)) {
                val dialogBuilder = HintDialog.DialogBuilder(getFragmentContext())
                dialogBuilder.setHintText(TextManager.TextLookup.getText(StringKey.SAVE_HINT))
                dialogBuilder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT), PlanSettingsHintDismissAction(this))
                dialogBuilder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT), PlanSettingsHintConfirmAction(this))
                dialogBuilder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }

        btnSave.onViewClick {
            savePlan(this)
        }

        // Opening the start-time picker closes the duration and protect-time pickers. A rotation
        // of 90 marks a row as open.
        rlStartTime.onViewClick {
            when (tpStartTime.visibility) {
                View.VISIBLE -> {
                    tpStartTime.visibility = View.GONE
                    ivChevron1.rotation = 0.0f
                }
                View.GONE -> {
                    dpValveDuration.visibility = View.GONE
                    dpPumpDuration.visibility = View.GONE
                    dpProtectTime.visibility = View.GONE
                    tpStartTime.visibility = View.VISIBLE
                    ivChevron1.rotation = 90.0f
                    ivChevron3.rotation = 0.0f
                    ivChevron7.rotation = 0.0f
                }
            }
        }

        // A pump uses the pump duration picker and any other device uses the valve picker, so only
        // one of them is ever toggled here. Opening it closes only the start-time picker, leaving
        // the protect-time picker as it is.
        rlDuration.onViewClick {
            val targetView: View = if (subDevice != null && subDevice!!.pcode == ProductModel.PUMP.pCode) {
                dpPumpDuration
            } else {
                dpValveDuration
            }

            when (targetView.visibility) {
                View.VISIBLE -> {
                    targetView.visibility = View.GONE
                    ivChevron3.rotation = 0.0f
                }
                View.GONE -> {
                    tpStartTime.visibility = View.GONE
                    targetView.visibility = View.VISIBLE
                    ivChevron1.rotation = 0.0f
                    ivChevron3.rotation = 90.0f
                }
            }
        }

        // Opens the volume dialog preset with tempWaterVolume. Its confirm goes to
        // WaterVolumeConfirmListener, and a DialogTask built with this fragment, 20 and the dialog
        // is started on a new thread right after show.
        rlVolume.onViewClick {
            val builder = WaterVolumeDialog.DialogBuilder(getFragmentContext())
            builder.setTitle(0, TextManager.TextLookup.getText(StringKey.WATER_USAGE_INPUT_HINT))
            builder.setValue(tempPlan.tempWaterVolume)
            builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), WaterVolumeConfirmListener(this))
            val dialog = builder.dialog
            dialog.show()
            Thread(DialogTask(this, 20, dialog)).start()
        }

        // Opening the protect-time picker closes only the start-time picker and resets the
        // start-time chevron.
        rlProtectTime.onViewClick {
            when (dpProtectTime.visibility) {
                View.VISIBLE -> {
                    dpProtectTime.visibility = View.GONE
                    ivChevron7.rotation = 0.0f
                }
                View.GONE -> {
                    tpStartTime.visibility = View.GONE
                    dpProtectTime.visibility = View.VISIBLE
                    ivChevron1.rotation = 0.0f
                    ivChevron7.rotation = 90.0f
                }
            }
        }

        // The dialog type is 0 for legacy firmware, 4 for a pump and 3 otherwise. The current
        // repeatMode is passed so the dialog opens on it.
        rlRepeat.onViewClick {
            val repeatType = if (legacyFirmware) {
                0
            } else {
                if (subDevice != null && subDevice!!.pcode == ProductModel.PUMP.pCode) {
                    4
                } else {
                    3
                }
            }

            val dialog = RepeatDialog(getFragmentContext(), repeatType, tempPlan.repeatMode, RepeatClickAction(this))
            dialog.show()
        }

        rlEffectiveDate.onViewClick {
            // The default date is written into tempPlan before the dialog opens, so it stays even
            // if the dialog is dismissed without a choice.
            if (tempPlan.effectiveDate == null) {
                tempPlan.effectiveDate = T4Date.getT4DateCurrentTime()
            }

            val dialog = DatePickerDialog(getFragmentContext(), EffectiveDateSelectAction(this))
            val effectiveDate = tempPlan.effectiveDate!!
            // The dialog takes the year as an offset from 2020 and a zero-based month, so month 3
            // is passed as 2. The day is passed unchanged.
            dialog.setDate(effectiveDate.year - 2020, effectiveDate.month - 1, effectiveDate.date)
            dialog.show()
        }

        // The mode dialog opens with type 0 and the current mode. PlanModeSetAction receives the
        // choice.
        rlMode.onViewClick {
            val dialog = ModeSelectDialog(getFragmentContext(), 0, tempPlan.mode, PlanModeSetAction(this))
            dialog.show()
        }

        rlType.onViewClick {
            // Switches between duration and water-usage control. PlanModeSelectAction receives the
            // choice, and refreshUi shows the matching row.
            val dialog = PlanTypeDialog(getFragmentContext(), tempPlan.planControlMode, PlanModeSelectAction(this))
            dialog.show()
        }

        // Each wheel change updates the plan's hour and minute at once. The label uses 12-hour
        // form only when the home's timeUnit is 1.
        tpStartTime.setMListener { hour, minute ->
            tempPlan.hour = hour
            tempPlan.minute = minute
            val is12Hour = Business.mHome?.timeUnit == 1
            tvTime.text = tempPlan.getStartTime(is12Hour)
        }

        // The valve picker gives hours and minutes, and the plan stores seconds: 1 and 30 give
        // 3600 + 1800 = 5400.
        dpValveDuration.setMListener { hours, minutes ->
            tempPlan.duration = (hours * 60 * 60) + (minutes * 60)
            tvDuration.text = tempPlan.getDurationTime()
        }

        // refreshUi feeds this picker a duration split by 60 into its minute and second wheels, so
        // the plan stores seconds here too: 2 and 30 give 150.
        dpPumpDuration.setMListener { hours, minutes ->
            tempPlan.duration = (hours * 60) + minutes
            tvDuration.text = tempPlan.getDurationTime()
        }

        // Stored in seconds like the valve duration: 0 and 45 give 2700. The label comes from
        // getProtectTime.
        dpProtectTime.setMListener { hours, minutes ->
            tempPlan.tempMaxProtectTime = (hours * 60 * 60) + (minutes * 60)
            tvProtectTime.text = tempPlan.getProtectTime()
        }
    }

    /**
     * Creates the presenter before any click can reach savePlan; onResume later attaches this
     * fragment as its view. It finishes with refreshUi, so tempPlan must already exist, which
     * onCreate ensures.
     */
    override fun initView() {
        presenter = BlePlanPresenter()

        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvDuration = requireView().findViewById(R.id.tvDuration)
        tvVolume = requireView().findViewById(R.id.tvVolume)
        tvDurationTitle = requireView().findViewById(R.id.tvDurationTitle)
        tvVolumeTitle = requireView().findViewById(R.id.tvVolumeTitle)
        tvMode = requireView().findViewById(R.id.tvMode)
        tvModeTitle = requireView().findViewById(R.id.tvModeTitle)
        tvRepeat = requireView().findViewById(R.id.tvRepeat)
        tvRepeatTitle = requireView().findViewById(R.id.tvRepeatTitle)
        tvEffectiveDate = requireView().findViewById(R.id.tvEffectiveDate)
        tvEffectiveDateTitle = requireView().findViewById(R.id.tvEffectiveDateTitle)
        tvStartTime = requireView().findViewById(R.id.tvStartTime)
        tpStartTime = requireView().findViewById(R.id.tpStartTime)
        dpValveDuration = requireView().findViewById(R.id.dpValveDuration)
        dpPumpDuration = requireView().findViewById(R.id.dpPumpDuration)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSave = requireView().findViewById(R.id.btnSave)
        rlDuration = requireView().findViewById(R.id.rlDuration)
        rlVolume = requireView().findViewById(R.id.rlVolume)
        rlMode = requireView().findViewById(R.id.rlMode)
        rlRepeat = requireView().findViewById(R.id.rlRepeat)
        rlEffectiveDate = requireView().findViewById(R.id.rlEffectiveDate)
        rlStartTime = requireView().findViewById(R.id.rlStartTime)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        tvHint = requireView().findViewById(R.id.tvHint)
        llMistMode = requireView().findViewById(R.id.llMistMode)
        tvMistMode = requireView().findViewById(R.id.tvMistMode)
        tvMistTime = requireView().findViewById(R.id.tvMistTime)
        tvMistTimeValue = requireView().findViewById(R.id.tvMistTimeValue)
        tvInterval = requireView().findViewById(R.id.tvInterval)
        tvIntervalValue = requireView().findViewById(R.id.tvIntervalValue)
        rlType = requireView().findViewById(R.id.rlType)
        tvTypeTitle = requireView().findViewById(R.id.tvTypeTitle)
        tvType = requireView().findViewById(R.id.tvType)
        llDuration = requireView().findViewById(R.id.llDuration)
        llVolume = requireView().findViewById(R.id.llVolume)
        rlProtectTime = requireView().findViewById(R.id.rlProtectTime)
        tvProtectTimeTitle = requireView().findViewById(R.id.tvProtectTimeTitle)
        ivChevron7 = requireView().findViewById(R.id.ivChevron7)
        tvProtectTime = requireView().findViewById(R.id.tvProtectTime)
        dpProtectTime = requireView().findViewById(R.id.dpProtectTime)
        llMode = requireView().findViewById(R.id.llMode)

        // The plan-type row and the volume block are shown only for a sub device that supports
        // flow. refreshUi may hide them again for old flow-valve firmware.
        if (subDevice != null && subDevice!!.isSupportFlow) {
            rlType.visibility = View.VISIBLE
            llVolume.visibility = View.VISIBLE
        } else {
            rlType.visibility = View.GONE
            llVolume.visibility = View.GONE
        }

        // The screen opens with the start-time picker expanded, and the chevron is turned to
        // match.
        tpStartTime.visibility = View.VISIBLE
        ivChevron1.rotation = 90.0f

        if (legacyFirmware) {
            rlEffectiveDate.visibility = View.GONE
        } else {
            rlEffectiveDate.visibility = View.VISIBLE
        }

        // A pump has no mode choice, so its mode row is hidden. Nothing here shows the row again.
        val isPump = subDevice != null && subDevice!!.pcode == ProductModel.PUMP.pCode
        if (isPump) {
            llMode.visibility = View.GONE
        }

        refreshUi()
    }

    /**
     * Same-day clash test between tempPlan and one other plan, returning true when their runs
     * meet. A controller plan uses minutes, so durations are truncated: 90 s counts as 1 minute.
     * When waterVolume is 1.0 the protect time is used instead of the duration.
     */
    fun conflictsWithPlan(plan: PlanBeanNew): Boolean {
        var conflict = true
        if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
            // Controller plans are compared in minutes of the day
            val start = tempPlan.hour * 60 + tempPlan.minute
            val end = (if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60) + start
            val planStart = plan.hour * 60 + plan.minute
            val planEnd = (if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60) + planStart
            // Both directions are tested, so either run starting inside the other counts as
            // overlap. Runs that only touch, one ending exactly where the other starts, do not
            // count.
            var overlap = (start <= planStart && planStart < end) || (start + 1 <= planEnd && planEnd <= end)
            if ((planStart <= start && start < planEnd) || (planStart + 1 <= end && end <= planEnd)) {
                overlap = true
            }
            // If either run passes midnight and its tail reaches past the other's start, conflict
            // stays true. Example: 23:00 for 120 min gives 1380 to 1500, and a plan at 00:30 (30)
            // fails 1500 − 1440 < 31, so the result is true.
            if ((end <= 1440 || end - 1440 < planStart + 1) && (planEnd <= 1440 || planEnd - 1440 < start + 1)) {
                conflict = overlap
            }
        } else {
            // Other plans are compared in seconds of the day
            val start = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
            val end = tempPlan.duration + start
            val planStart = plan.hour * 60 * 60 + plan.minute * 60
            val planEnd = plan.duration + planStart
            var overlap = (start <= planStart && planStart < end) || (start + 1 <= planEnd && planEnd <= end)
            if ((planStart <= start && start < planEnd) || (planStart + 1 <= end && end <= planEnd)) {
                overlap = true
            }
            // The same wrap rule in seconds. A tail ending at or before the other run's start
            // leaves the plain overlap result in charge.
            if ((end <= 86400 || end - 86400 < planStart + 1) && (planEnd <= 86400 || planEnd - 86400 < start + 1)) {
                conflict = overlap
            }
        }
        return conflict
    }

    /**
     * Called from onCreate and from every refreshUi, so the device fields always reflect the
     * current cache. A missing main device finishes the activity and returns before subDevice is
     * read, which leaves subDevice as it was.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            getHomGarActivity()?.finish()
            return
        }

        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            getHomGarActivity()?.finish()
        }
    }

    /**
     * Reads this port's season string as 12 hex byte pairs and returns the largest unsigned value.
     * For example, pairs 50 and 78 give 80 and 120, so the result is 120. Any string that is null,
     * empty or not exactly 24 characters gives 100.
     */
    fun getMaxSeasonValue(port: Int): Int {
        val seasonParam = subDevice?.getSeasonParam(port)

        if (!(seasonParam == null || seasonParam.isEmpty()) && seasonParam.length == 24) {
            val size = seasonParam.length / 2
            val byteArray = ByteArray(size)

            try {
                for (i in 0 until size) {
                    val startIndex = i * 2
                    val endIndex = startIndex + 2
                    val hexPair = seasonParam.substring(startIndex, endIndex)
                    // A pair that is not hex throws inside the try, so it also falls back to 100.
                    byteArray[i] = (hexPair.toInt(16) and 255).toByte()
                }

                // The maximum starts from the first byte, so the loop never has to compare against
                // an unset value.
                var result = byteArray[0].toInt() and 255
                for (i in 0 until size) {
                    val value = byteArray[i].toInt() and 255
                    if (value > result) {
                        result = value
                    }
                }
                return result
            } catch (e: Exception) {
                MiscUtils.logThrowable(e, Logger.instance, logTag)
                return 100
            }
        }

        return 100
    }

    /**
     * Splits the value by 60. The quotient gets the TIME_MINUTE_S text and the remainder gets the
     * TIME_SECOND_S text: 90 becomes 1 plus the minute text plus 30 plus the second text, and 60
     * drops the second part.
     */
    fun formatDuration(seconds: Int): String {
        val hours = seconds / 60
        val minutes = seconds % 60

        val hoursPart = if (hours > 0) {
            StringBuilder().append(hours).append(TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S)).toString()
        } else {
            ""
        }

        val minutesPart = if (minutes > 0) {
            StringBuilder().append(minutes).append(TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)).toString()
        } else {
            ""
        }

        var result = StringBuilder(hoursPart).append(minutesPart).toString()
        // Both parts are empty only for 0, which is shown as 0 with the second text so the label
        // is never blank.
        if (result.isEmpty()) {
            result = StringBuilder().append('0').append(TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)).toString()
        }

        return result
    }

    /**
     * Returns 2 when the duration is over the limit, 1 when plans repeat or overlap, and 0 when
     * the save may continue. It reads the port string already written into subDev, so savePlan
     * must store the merged string first.
     */
    fun checkPlanLimits(subDev: SubDevice): Int {
        val plans = PlanBeanNew.getPlansByParam(subDev.getPlanParamByPort(port), port)
        val isPump = subDev.pcode == ProductModel.PUMP.pCode

        // Every parsed plan is typed as pump or controller first. conflictsWithPlan and
        // hasPlanOverlap pick their units from that type.
        plans?.forEach { plan ->
            plan.type = if (isPump) PlanBeanNew.PlanType.TYPE_PUMP else PlanBeanNew.PlanType.TYPE_CONTROLLER
        }

        val pcode = subDev.pcode
        if (pcode != ProductModel.PUMP.pCode) {
            val maxSeasonValue = getMaxSeasonValue(port)
            val planControlMode = tempPlan.planControlMode

            // Not checked for pumps or water-usage plans. Duration 3600 × 100 = 360000 passes,
            // while 50000 × 100 = 5000000 exceeds 4320000 and returns 2.
            if (planControlMode != PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                if ((tempPlan.duration * maxSeasonValue) > 4320000) {
                    return 2
                }
            }
        }

        if (plans != null) {
            // For a pump, the plan being saved is taken out of the list: the last entry for a new
            // plan, the planIndex entry for an edit. The others are then checked against tempPlan
            // by hasPlanOverlap.
            if (subDev.pcode == ProductModel.PUMP.pCode) {
                if (planIndex == -1) {
                    plans.removeAt(plans.size - 1)
                } else {
                    plans.removeAt(planIndex)
                }

                return if (hasPlanOverlap(ArrayList(plans))) {
                    1
                } else {
                    0
                }
            }
            // For other devices the port's value from getPortMaxSeasonMultiple must reach the
            // largest season value; if it falls short, 1 is returned.
            if (subDev.getPortMaxSeasonMultiple(port) < getMaxSeasonValue(port)) {
                return 1
            }
        } else if (subDev.pcode != ProductModel.PUMP.pCode) {
            // With no parsable plans the overload that also takes tempPlan is used, so the new
            // plan still counts in the comparison.
            if (subDev.getPortMaxSeasonMultiple(port, tempPlan) < getMaxSeasonValue(port)) {
                return 1
            }
        }

        return 0
    }

    /**
     * The argument only matters for a new plan. A non-zero value always reports a change, and 0
     * compares against the encoding of a default plan. For an existing plan, tempPlan's encoding
     * is compared with originalData.
     */
    fun isPlanChanged(context: Int): Boolean {
        if (originalData.isEmpty()) {
            if (context != 0) {
                return true
            }

            val isPump = subDevice != null && subDevice!!.pcode == ProductModel.PUMP.pCode
            // The default must match the one onCreate builds: a pump starts with duration 30 and
            // pump type, any other device with the plain default.
            val emptyPlan = if (isPump) {
                PlanBeanNew(duration = 30, port = port, type = PlanBeanNew.PlanType.TYPE_PUMP)
            } else {
                PlanBeanNew(port = port)
            }

            val originalParam = PlanBeanNew.getParamByPlan(emptyPlan, useLegacyVolume)
            val currentParam = PlanBeanNew.getParamByPlan(tempPlan, useLegacyVolume)

            return !originalParam.equals(currentParam)
        } else {
            val currentParam = PlanBeanNew.getParamByPlan(tempPlan, useLegacyVolume)
            return !originalData.equals(currentParam)
        }
    }

    /**
     * Checks every port from 1 to portNumber except this one and returns the first port that
     * clashes, or -1. With a null portNumber only port 1 is checked. On port 2 of 3, port 1 is
     * checked before port 3.
     */
    fun findFreePort(subDevice: SubDevice): Int {
        val portNumber = subDevice.portNumber ?: 1

        for (i in 1..portNumber) {
            if (i != port) {
                // A pump port clashes when its plans overlap tempPlan in time. Any other device
                // clashes when the port's getPortMaxSeasonMultiple with tempPlan is below the
                // season maximum of this fragment's own port.
                if (subDevice.pcode == ProductModel.PUMP.pCode) {
                    val plans = PlanBeanNew.getPlansByParam(subDevice.getPlanParamByPort(i), i)
                    if (subDevice.pcode == ProductModel.PUMP.pCode) {
                        plans?.forEach { plan ->
                            plan.type = PlanBeanNew.PlanType.TYPE_PUMP
                        }
                    } else {
                        plans?.forEach { plan ->
                            plan.type = PlanBeanNew.PlanType.TYPE_CONTROLLER
                        }
                    }
                    if (plans != null && hasPlanOverlap(plans)) {
                        return i
                    }
                } else {
                    if (subDevice.getPortMaxSeasonMultiple(i, tempPlan) < getMaxSeasonValue(port)) {
                        return i
                    }
                }
            }
        }

        return -1
    }

    /**
     * Chooses the test by tempPlan.repeatMode 1 to 5, and within each by the other plan's mode.
     * Any other repeatMode returns false. The first clash found returns true at once.
     */
    fun hasPlanOverlap(checkPlans: ArrayList<PlanBeanNew>): Boolean {
        val repeatMode = tempPlan.repeatMode

        // With repeatMode 1, every plan gets the same-day test, whatever its own repeat mode.
        if (repeatMode == 1) {
            for (plan in checkPlans) {
                if (conflictsWithPlan(plan)) {
                    return true
                }
            }
            return false
        }

        // With repeatMode 2, plans in modes 1, 2, 4 and 5 get the same-day test. Mode 3 only needs
        // the cross-midnight test below.
        if (repeatMode == 2) {
            for (plan in checkPlans) {
                when (plan.repeatMode) {
                    1, 2, 4, 5 -> if (conflictsWithPlan(plan)) return true
                    3 -> {
                        // Only a run that passes midnight can meet a run of the next day
                        if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                            var start = tempPlan.hour * 60 + tempPlan.minute
                            var end = (if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60) + start
                            // The flag is flipped when the other plan passes midnight, so it ends
                            // true only when exactly one of the two runs does. Two runs that both
                            // pass midnight are never compared here.
                            var crossesMidnight = end > 1440
                            var planStart = plan.hour * 60 + plan.minute
                            var planEnd = (if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60) + planStart
                            if (planEnd > 1440) {
                                crossesMidnight = !crossesMidnight
                            }
                            if (crossesMidnight) {
                                // The run that passes midnight stays in place and the other is
                                // moved one day later (1440 minutes). Its early-morning window can
                                // then be compared with the tail. Example: 1380 to 1500 meets 30
                                // to 60 moved to 1470 to 1500.
                                if (end > 1440) {
                                    planStart += 1440
                                    planEnd += 1440
                                    if ((start <= planStart && planStart < end) || (planStart + 1 <= end && end <= planEnd)) {
                                        return true
                                    }
                                } else {
                                    start += 1440
                                    end += 1440
                                    if ((planStart <= start && start < planEnd) || (start + 1 <= planEnd && planEnd <= end)) {
                                        return true
                                    }
                                }
                            }
                        } else {
                            // Same cross-midnight test for pump plans, done in seconds with a day
                            // of 86400. Durations are used as they are, with no protect-time swap.
                            val start = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                            val end = tempPlan.duration + start
                            var crossesMidnight = end > 86400
                            val planStart = plan.hour * 60 * 60 + plan.minute * 60
                            val planEnd = plan.duration + planStart
                            if (planEnd > 86400) {
                                crossesMidnight = !crossesMidnight
                            }
                            if (crossesMidnight) {
                                if (end > 86400) {
                                    val shiftedStart = planStart + 86400
                                    if ((start <= shiftedStart && shiftedStart < end) || (shiftedStart + 1 <= end && end <= planEnd + 86400)) {
                                        return true
                                    }
                                } else {
                                    val shiftedStart = start + 86400
                                    if ((planStart <= shiftedStart && shiftedStart < planEnd) || (shiftedStart + 1 <= planEnd && planEnd <= end + 86400)) {
                                        return true
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false
        }

        // Mirror of mode 2: plans in modes 1, 3, 4 and 5 get the same-day test, and only mode 2
        // plans get the cross-midnight test.
        if (repeatMode == 3) {
            for (plan in checkPlans) {
                when (plan.repeatMode) {
                    1, 3, 4, 5 -> if (conflictsWithPlan(plan)) return true
                    2 -> {
                        // Only a run that passes midnight can meet a run of the next day
                        if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                            var start = tempPlan.hour * 60 + tempPlan.minute
                            var end = (if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60) + start
                            var crossesMidnight = end > 1440
                            var planStart = plan.hour * 60 + plan.minute
                            var planEnd = (if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60) + planStart
                            if (planEnd > 1440) {
                                crossesMidnight = !crossesMidnight
                            }
                            if (crossesMidnight) {
                                if (end > 1440) {
                                    planStart += 1440
                                    planEnd += 1440
                                    if ((start <= planStart && planStart < end) || (planStart + 1 <= end && end <= planEnd)) {
                                        return true
                                    }
                                } else {
                                    start += 1440
                                    end += 1440
                                    if ((planStart <= start && start < planEnd) || (start + 1 <= planEnd && planEnd <= end)) {
                                        return true
                                    }
                                }
                            }
                        } else {
                            val start = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                            val end = tempPlan.duration + start
                            var crossesMidnight = end > 86400
                            val planStart = plan.hour * 60 * 60 + plan.minute * 60
                            val planEnd = plan.duration + planStart
                            if (planEnd > 86400) {
                                crossesMidnight = !crossesMidnight
                            }
                            if (crossesMidnight) {
                                if (end > 86400) {
                                    val shiftedStart = planStart + 86400
                                    if ((start <= shiftedStart && shiftedStart < end) || (shiftedStart + 1 <= end && end <= planEnd + 86400)) {
                                        return true
                                    }
                                } else {
                                    val shiftedStart = start + 86400
                                    if ((planStart <= shiftedStart && shiftedStart < planEnd) || (shiftedStart + 1 <= planEnd && planEnd <= end + 86400)) {
                                        return true
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false
        }

        // With repeatMode 4, plans in modes 1, 2 and 3 get the same-day test. Mode 4 is compared
        // over a whole week and mode 5 against its start weekday; any other mode is skipped.
        if (repeatMode == 4) {
            for (plan in checkPlans) {
                when (plan.repeatMode) {
                    1, 2, 3 -> if (conflictsWithPlan(plan)) return true
                    4 -> {
                        // Runs are laid out over one week; runs of day 0 are repeated one week later
                        val aList = ArrayList<Int>()
                        val bList = ArrayList<Int>()
                        if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                            for (day in tempPlan.repeatDay.indices) {
                                if (tempPlan.repeatDay[day]) {
                                    // Each chosen day becomes a start and end pair, offset by
                                    // whole days of 1440 minutes. Day 0 is added again one week
                                    // later, so a run on the last day that passes the end of the
                                    // week can meet it.
                                    val start = day * 1440 + (tempPlan.hour * 60 + tempPlan.minute)
                                    val end = (if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60) + start
                                    aList.add(start)
                                    aList.add(end)
                                    if (day == 0) {
                                        aList.add(start + 10080)
                                        aList.add(end + 10080)
                                    }
                                }
                            }
                            for (day in plan.repeatDay.indices) {
                                if (plan.repeatDay[day]) {
                                    val start = day * 1440 + (plan.hour * 60 + plan.minute)
                                    val end = (if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60) + start
                                    bList.add(start)
                                    bList.add(end)
                                    if (day == 0) {
                                        bList.add(start + 10080)
                                        bList.add(end + 10080)
                                    }
                                }
                            }
                        } else {
                            for (day in tempPlan.repeatDay.indices) {
                                if (tempPlan.repeatDay[day]) {
                                    val start = 86400 * day + (tempPlan.hour * 60 * 60 + tempPlan.minute * 60)
                                    val end = tempPlan.duration + start
                                    aList.add(start)
                                    aList.add(end)
                                    if (day == 0) {
                                        aList.add(start + 604800)
                                        aList.add(end + 604800)
                                    }
                                }
                            }
                            for (day in plan.repeatDay.indices) {
                                if (plan.repeatDay[day]) {
                                    val start = 86400 * day + (plan.hour * 60 * 60 + plan.minute * 60)
                                    val end = plan.duration + start
                                    bList.add(start)
                                    bList.add(end)
                                    if (day == 0) {
                                        bList.add(start + 604800)
                                        bList.add(end + 604800)
                                    }
                                }
                            }
                        }
                        // Values are read in pairs, and every run of tempPlan is tested against
                        // every run of the other plan. Example: day 6 at 23:00 for 120 min (10020
                        // to 10140) meets the day 0 copy at 00:30 (10110).
                        var aIndex = 0
                        while (aIndex * 2 + 1 < aList.size) {
                            val aStart = aList[aIndex * 2]
                            val aEnd = aList[aIndex * 2 + 1]
                            var bIndex = 0
                            while (bIndex * 2 + 1 < bList.size) {
                                val bStart = bList[bIndex * 2]
                                val bEnd = bList[bIndex * 2 + 1]
                                if ((aStart <= bStart && bStart < aEnd)
                                    || (aStart + 1 <= bEnd && bEnd <= aEnd)
                                    || (bStart <= aStart && aStart < bEnd)
                                    || (bStart + 1 <= aEnd && aEnd <= bEnd)
                                ) {
                                    return true
                                }
                                bIndex++
                            }
                            aIndex++
                        }
                    }
                    5 -> {
                        // Only an interval that is a whole number of weeks keeps the mode 5 plan
                        // on one weekday. Any other interval falls back to the same-day test.
                        if (plan.intervalNum % 7 == 0) {
                            for (day in tempPlan.repeatDay.indices) {
                                if (tempPlan.repeatDay[day]) {
                                    val calendar = Calendar.getInstance()
                                    calendar.timeInMillis = plan.effectiveDate!!.dayTimeStamp
                                    // Calendar's DAY_OF_WEEK starts at 1 for Sunday, so
                                    // subtracting 1 gives 0 to 6. The plan's effectiveDate must be
                                    // set, or the !! throws.
                                    val planDay = calendar.get(Calendar.DAY_OF_WEEK) - 1
                                    val dayDiff = Math.abs(planDay - day)
                                    if (dayDiff == 0) {
                                        val start = tempPlan.hour * 3600 + tempPlan.minute * 60
                                        val end = (if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime else tempPlan.duration) + start
                                        val planStart = plan.hour * 3600 + plan.minute * 60
                                        val planEnd = (if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime else plan.duration) + planStart
                                        if ((start <= planStart && planStart < end)
                                            || (start + 1 <= planEnd && planEnd <= end)
                                            || (planStart <= start && start < planEnd)
                                            || (planStart + 1 <= end && end <= planEnd)
                                        ) {
                                            return true
                                        }
                                    } else if (dayDiff == 1) {
                                        val start = tempPlan.hour * 3600 + tempPlan.minute * 60
                                        val end = (if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime else tempPlan.duration) + start
                                        val planStart = plan.hour * 3600 + plan.minute * 60
                                        val planEnd = (if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime else plan.duration) + planStart
                                        // On adjacent days, only the earlier run's tail past
                                        // midnight is tested against the later run's start.
                                        // Example: end 90000 reaches 90000 − 86400 = 3600 seconds
                                        // into the next day.
                                        val overflows = if (day > planDay) {
                                            planEnd > 86400 && planEnd - 86400 >= start + 1
                                        } else {
                                            end > 86400 && end - 86400 >= planStart + 1
                                        }
                                        if (overflows) {
                                            return true
                                        }
                                    }
                                }
                            }
                        } else if (conflictsWithPlan(plan)) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        // With repeatMode 5, plans in modes 1, 2 and 3 get the same-day test. Mode 4 is matched
        // against tempPlan's start weekday and mode 5 by the day cycle of the two intervals.
        if (repeatMode == 5) {
            for (plan in checkPlans) {
                when (plan.repeatMode) {
                    1, 2, 3 -> if (conflictsWithPlan(plan)) return true
                    4 -> {
                        if (tempPlan.intervalNum % 7 == 0) {
                            for (day in plan.repeatDay.indices) {
                                if (plan.repeatDay[day]) {
                                    val calendar = Calendar.getInstance()
                                    // Here the weekday comes from tempPlan's effectiveDate, so a
                                    // mode 5 plan being saved must have a date set.
                                    calendar.timeInMillis = tempPlan.effectiveDate!!.dayTimeStamp
                                    val tempDay = calendar.get(Calendar.DAY_OF_WEEK) - 1
                                    val dayDiff = Math.abs(tempDay - day)
                                    if (dayDiff == 0) {
                                        val start = tempPlan.hour * 3600 + tempPlan.minute * 60
                                        val end = (if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime else tempPlan.duration) + start
                                        val planStart = plan.hour * 3600 + plan.minute * 60
                                        val planEnd = (if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime else plan.duration) + planStart
                                        if ((start <= planStart && planStart < end)
                                            || (start + 1 <= planEnd && planEnd <= end)
                                            || (planStart <= start && start < planEnd)
                                            || (planStart + 1 <= end && end <= planEnd)
                                        ) {
                                            return true
                                        }
                                    } else if (dayDiff == 1) {
                                        val start = tempPlan.hour * 3600 + tempPlan.minute * 60
                                        val end = (if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime else tempPlan.duration) + start
                                        val planStart = plan.hour * 3600 + plan.minute * 60
                                        val planEnd = (if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime else plan.duration) + planStart
                                        val overflows = if (tempDay > day) {
                                            planEnd > 86400 && planEnd - 86400 >= start + 1
                                        } else {
                                            end > 86400 && end - 86400 >= planStart + 1
                                        }
                                        if (overflows) {
                                            return true
                                        }
                                    }
                                }
                            }
                        } else if (conflictsWithPlan(plan)) {
                            return true
                        }
                    }
                    5 -> {
                        val tempInterval = tempPlan.intervalNum
                        val planInterval = plan.intervalNum
                        val maxInterval = Math.max(tempInterval, planInterval)
                        val minInterval = Math.min(tempInterval, planInterval)
                        // Only when one interval is a multiple of the other do their run days
                        // repeat in step. Otherwise the same-day test is used.
                        if (maxInterval % minInterval == 0) {
                            val dayMillis: Long = 86400000
                            // Both effective dates are turned into whole day numbers. The gap is
                            // taken modulo the smaller interval: intervals 2 and 4 with dates 3
                            // days apart give an offset of 1.
                            val tempDays = tempPlan.effectiveDate!!.dayTimeStamp / dayMillis
                            val planDays = plan.effectiveDate!!.dayTimeStamp / dayMillis
                            val dayOffset: Int
                            val tempLater: Boolean
                            if (tempDays > planDays) {
                                dayOffset = (tempDays - planDays).toInt() % minInterval
                                tempLater = true
                            } else {
                                dayOffset = (planDays - tempDays).toInt() % minInterval
                                tempLater = false
                            }
                            if (dayOffset == 0) {
                                val start = tempPlan.hour * 3600 + tempPlan.minute * 60
                                val end = (if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime else tempPlan.duration) + start
                                val planStart = plan.hour * 3600 + plan.minute * 60
                                val planEnd = (if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime else plan.duration) + planStart
                                if ((start <= planStart && planStart < end)
                                    || (start + 1 <= planEnd && planEnd <= end)
                                    || (planStart <= start && start < planEnd)
                                    || (planStart + 1 <= end && end <= planEnd)
                                ) {
                                    return true
                                }
                            } else if (dayOffset == 1 || dayOffset == minInterval - 1) {
                                val start = tempPlan.hour * 3600 + tempPlan.minute * 60
                                val end = (if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime else tempPlan.duration) + start
                                val planStart = plan.hour * 3600 + plan.minute * 60
                                val planEnd = (if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime else plan.duration) + planStart
                                val overflows = if (tempLater && dayOffset == 1) {
                                    planEnd > 86400 && planEnd - 86400 >= start + 1
                                } else {
                                    end > 86400 && end - 86400 >= planStart + 1
                                }
                                if (overflows) {
                                    return true
                                }
                            }
                        } else if (conflictsWithPlan(plan)) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        return false
    }

    /**
     * Must run before any view code, because it creates tempPlan, which refreshUi reads. The
     * argument keys are "MID", "iot_id", "addr", "port", "planIndex" and "data".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        planIndex = requireArguments().getInt("planIndex", -1)
        originalData = requireArguments().getString("data", "")
        // Loads the devices first, because the legacy flag, the plan type and the defaults below
        // all depend on subDevice.
        loadDevices()

        val pcode = subDevice?.pcode
        // Pumps are legacy below firmware 9, and a null or non-numeric softVer counts as -1, which
        // is legacy. The listed valve models are always legacy, any other pcode is not, and a null
        // pcode is not.
        legacyFirmware = if (pcode != null && pcode == ProductModel.PUMP.pCode) {
            val softVer = subDevice?.softVer
            val version = if (softVer != null) softVer.toIntOrNull() ?: -1 else -1
            version < 9
        } else {
            pcode != null && (pcode == ProductModel.FLOW_VALVE.pCode || pcode == ProductModel.DUAL_VALVE.pCode ||
                    pcode == ProductModel.MULTI_VALVE.pCode || pcode == ProductModel.MULTI_VALVE_PLUS.pCode)
        }

        // The type is decided once from the device and written onto the plan, whether it was
        // parsed or built as a default.
        val planType = if (subDevice != null && subDevice!!.pcode == ProductModel.PUMP.pCode) {
            PlanBeanNew.PlanType.TYPE_PUMP
        } else {
            PlanBeanNew.PlanType.TYPE_CONTROLLER
        }

        // The passed string is parsed with false as the third argument, whatever useLegacyVolume
        // holds. A null result, such as for an empty string, leads to a default plan with pump
        // duration 30 or the plain default.
        val parsedPlan = PlanBeanNew.getPlanByParam(originalData, port, false)
        tempPlan = parsedPlan ?: run {
            if (subDevice != null && subDevice!!.pcode == ProductModel.PUMP.pCode) {
                PlanBeanNew(duration = 30, port = port)
            } else {
                PlanBeanNew(port = port)
            }
        }

        val currentPlan = tempPlan
        currentPlan.type = planType
        currentPlan.MID = mid
        currentPlan.iotId = iotId
        currentPlan.addr = addr

        // Only a new plan on non-legacy firmware gets today as its effective date. A parsed plan
        // keeps its own date.
        if (parsedPlan == null && !legacyFirmware) {
            currentPlan.effectiveDate = T4Date.getT4DateCurrentTime()
        }
    }

    /**
     * Sets the labels again on every resume, so they follow the current language. It ends with
     * refreshUi so the values are also read again from tempPlan and the device cache.
     */
    override fun onResume() {
        super.onResume()
        // The view is set on every resume before refreshUi and any save can reach the presenter.
        presenter.view = this

        tvTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_TITLE)

        tvStartTime.text = TextManager.TextLookup.getText(StringKey.COMMON_START_TIME)
        tvDurationTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_DURATION)
        tvVolumeTitle.text = TextManager.TextLookup.getText(StringKey.COMMON_WATER_CONSUMPTION)
        tvRepeatTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT)
        tvEffectiveDateTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_EFFECTIVE_DATE)
        tvModeTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_MODE)
        tvHint.text = TextManager.TextLookup.getText(StringKey.MIST_MODE_HINT_1)
        tvMistMode.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_MIST)

        // Chinese uses a full-width colon after the mist and interval labels; every other language
        // uses an ASCII colon.
        val colon = if (Business.getLanguage() == "zh-CN") "：" else ":"
        tvMistTime.text = TextManager.TextLookup.getText(StringKey.MIST_MODE_MIST) + colon
        tvInterval.text = TextManager.TextLookup.getText(StringKey.MIST_MODE_INTERVAL) + colon

        tvProtectTimeTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_MAX_DURATION)
        tvTypeTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_TYPE)

        refreshUi()
    }

    /**
     * Redraws every value from tempPlan and the current device cache. It is safe to call again
     * after any dialog changes tempPlan. It reloads the devices first, so a device that has
     * disappeared finishes the activity.
     */
    fun refreshUi() {
        loadDevices()

        val is12Hour = Business.mHome?.timeUnit == 1
        tvTime.text = tempPlan.getStartTime(is12Hour)
        tpStartTime.`set12Hour`(is12Hour)

        tvRepeat.text = tempPlan.getRepeatTime()
        tvEffectiveDate.text = tempPlan.getEffectiveDate()
        tvMode.text = tempPlan.getModeName()

        // Mode 2 shows the mist block with the port's mist time and interval. When the port
        // parameters lack them, 10 and 30 are used and formatted by formatDuration.
        if (tempPlan.mode == 2) {
            val device = subDevice
            if (device != null) {
                llMistMode.visibility = View.VISIBLE
                val portParam = device.getPortParamByPort(port)
                val param = ControllerPortParam.getBlePortParam(portParam, device, port)
                tvMistTimeValue.text = formatDuration(param?.mistTime ?: 10)
                tvIntervalValue.text = formatDuration(param?.mistInterval ?: 30)

                // Make both values clickable
                val builder = SpannableStringBuilder()
                builder.append(tvMistTimeValue.text.toString())
                val mistTimeSpan = MistModeLinkSpan(device, this)
                builder.setSpan(mistTimeSpan, 0, tvMistTimeValue.text.length, 0)
                tvMistTimeValue.movementMethod = LinkMovementMethod.getInstance()
                tvMistTimeValue.setText(builder, TextView.BufferType.SPANNABLE)
                builder.clear()
                builder.append(tvIntervalValue.text.toString())
                val intervalSpan = MistModeLinkSpanAlt(device, this)
                builder.setSpan(intervalSpan, 0, tvIntervalValue.text.length, 0)
                tvIntervalValue.movementMethod = LinkMovementMethod.getInstance()
                tvIntervalValue.setText(builder, TextView.BufferType.SPANNABLE)
            }
        } else {
            llMistMode.visibility = View.GONE
        }

        // The start-time picker is moved to the plan's time even when it is hidden, so it shows
        // the right value once opened.
        tpStartTime.setTime(tempPlan.hour, tempPlan.minute)

        if (tempPlan.planControlMode == PlanBeanNew.PlanControlMode.MODE_DURATION) {
            llVolume.visibility = View.GONE
            llDuration.visibility = View.VISIBLE
            tvType.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_DURATION)
            tvDuration.text = tempPlan.getDurationTime()

            // The pump duration is in seconds, shown as minutes on the minute wheel and seconds on
            // the second wheel. 0 and 60 minutes each load their own second list. Example: 150
            // gives 2 and 30 and takes the default branch.
            if (subDevice != null && subDevice!!.pcode == ProductModel.PUMP.pCode) {
                val hours = tempPlan.duration / 60
                val minutes = tempPlan.duration % 60
                when (hours) {
                    0 -> {
                        WheelPicker.updateData(dpPumpDuration.secondWheel, dpPumpDuration.zeroMinuteSeconds)
                        dpPumpDuration.currentSeconds = dpPumpDuration.zeroMinuteSeconds
                        dpPumpDuration.minuteWheel.setValue("0")
                        dpPumpDuration.secondWheel.setValue(minutes.toString())
                        // Calling the listener writes the wheel values back into tempPlan.duration
                        // and the label. In the 0 branch the seconds are read from the wheel's
                        // current item. The ?. skips this while initData has not set a listener
                        // yet.
                        dpPumpDuration.mListener?.onDurationChanged(0, Integer.parseInt(dpPumpDuration.secondWheel.currentItem))
                    }
                    60 -> {
                        WheelPicker.updateData(dpPumpDuration.secondWheel, dpPumpDuration.maxMinuteSeconds)
                        dpPumpDuration.currentSeconds = dpPumpDuration.maxMinuteSeconds
                        dpPumpDuration.minuteWheel.setValue("60")
                        dpPumpDuration.secondWheel.setValue("0")
                        dpPumpDuration.mListener?.onDurationChanged(60, 0)
                    }
                    else -> {
                        WheelPicker.updateData(dpPumpDuration.secondWheel, dpPumpDuration.defaultSeconds)
                        dpPumpDuration.currentSeconds = dpPumpDuration.defaultSeconds
                        dpPumpDuration.minuteWheel.setValue(hours.toString())
                        dpPumpDuration.secondWheel.setValue(minutes.toString())
                        dpPumpDuration.mListener?.onDurationChanged(hours, minutes)
                    }
                }
            } else {
                // Converted from seconds to whole hours and minutes, so leftover seconds are not
                // shown: 5430 gives 1 and 30.
                val hours = (tempPlan.duration / 60) / 60
                val minutes = (tempPlan.duration / 60) % 60
                dpValveDuration.setValues(hours, minutes)
            }
        } else {
            llVolume.visibility = View.VISIBLE
            llDuration.visibility = View.GONE
            tvType.text = TextManager.TextLookup.getText(StringKey.COMMON_WATER_CONSUMPTION)

            val waterVolumeText: String
            // volumeUnit 0 shows litres. A whole amount has no decimal, so 12.0 becomes 12, and
            // any other amount is rounded half up to one place, so 12.35 becomes 12.4.
            if (Business.mHome?.volumeUnit == 0) {
                val tempWaterVolume = tempPlan.tempWaterVolume
                waterVolumeText = if (tempWaterVolume == Math.floor(tempPlan.tempWaterVolume.toDouble()).toFloat()) {
                    StringBuilder().append(tempPlan.tempWaterVolume.toInt())
                        .append(TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L)).toString()
                } else {
                    StringBuilder().append(BigDecimal(tempPlan.tempWaterVolume.toString()).setScale(1, BigDecimal.ROUND_HALF_UP))
                        .append(TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L)).toString()
                }
            } else {
                // Litres to US gallons
                var gallons = BigDecimal((tempPlan.tempWaterVolume * 0.2642f).toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                if (gallons > 1585.0f) {
                    gallons = 1585.0f
                }
                waterVolumeText = if (gallons == Math.floor(gallons.toDouble()).toFloat()) {
                    StringBuilder().append(gallons.toInt())
                        .append(TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)).toString()
                } else {
                    StringBuilder().append(BigDecimal(gallons.toString()).setScale(1, BigDecimal.ROUND_HALF_UP))
                        .append(TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)).toString()
                }
            }

            tvVolume.text = waterVolumeText
            tvProtectTime.text = tempPlan.getProtectTime()

            // The protect-time picker gets whole hours and minutes from the stored seconds, like
            // the valve duration picker.
            val hours = (tempPlan.tempMaxProtectTime / 60) / 60
            val minutes = (tempPlan.tempMaxProtectTime / 60) % 60
            dpProtectTime.setValues(hours, minutes)
        }

        // Only when both rows are visible is a flow valve with softVer at most 9 switched to the
        // other encoding, with both rows hidden. A non-numeric softVer throws and is caught, so
        // the rows stay.
        if (rlType.visibility == View.VISIBLE && rlVolume.visibility == View.VISIBLE) {
            val device = subDevice
            if (device != null) {
                try {
                    if (device.modelCode == ProductModel.FLOW_VALVE.modelCode) {
                        val softVer = device.softVer
                        val version = if (softVer != null) softVer.toInt() else -1
                        if (version <= 9) {
                            useLegacyVolume = false
                            rlVolume.visibility = View.GONE
                            rlType.visibility = View.GONE
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun getLayoutId2(): Int = R.layout.fragment_plan_settings

    override fun onRefresh() {
        // R2 is posted through runOnUiThread, so it runs on the main thread whichever thread calls
        // onRefresh.
        getFragmentContext().runOnUiThread {
            popBackStack()
        }
    }

    /**
     * Left empty; rain-delay choices do not apply to this screen.
     */
    override fun onRainDelaySelected(option: RainDelaySelectDialog.Duration?) {
    }
}
