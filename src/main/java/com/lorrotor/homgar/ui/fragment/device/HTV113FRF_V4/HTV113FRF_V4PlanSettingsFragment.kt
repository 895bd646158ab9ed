/*
 * Edits one irrigation plan on a single port of a sub-device and writes it back into that device's
 * plan parameter. onCreate builds the working plan, tempPlan, either by decoding the "data"
 * argument or by building a default. The pickers and the repeat dialog wired in initData change
 * tempPlan, and refreshViews copies it into the labels. The companion savePlan checks tempPlan,
 * merges it into a copy of the sub-device, tests for overlaps on the same port (hasPlanConflict)
 * and then on the other ports (findConflictingPort), and only then hands the parameter to the
 * presenter. onSetSubDeviceSuccess closes the screen, and isPlanModified decides whether leaving
 * asks to save.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4

import app.addauto.listeners.NoOpDialogAction
import app.irrigation.PlanSaveAction
import app.irrigation.PlanTempSaveAction
import app.activity.ReactViewUtils
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.TextBuilder
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGTimePicker
import com.lorrotor.homgar.ui.widget.timePicker.HGValveDurationPicker
import app.helpers.AppUtils
import app.ui.listeners.PlanComparator
import app.device.mvp.SubDeviceSettingView
import app.dialog.RepeatDialog
import app.util.ViewUtils
import app.dialog.MiscUtils
import app.device.SubDeviceSettingPresenter
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt

/**
 * Fragment that is both the MVP view (SubDeviceSettingView) for SubDeviceSettingPresenter and the
 * holder of the working plan. The view references below are lateinit and are bound in initView.
 * initData and refreshViews dereference them, so both depend on initView having run first.
 * Controller-type plans are compared in minutes since midnight and all other plans in seconds,
 * which is why most checks below appear twice, once with 1440 and once with 86400.
 */
class HTV113FRF_V4PlanSettingsFragment : BaseMvpFragment<SubDeviceSettingPresenter>(), SubDeviceSettingView {
    lateinit var tvTitle: TextView
    lateinit var tvTime: TextView
    lateinit var tvRepeat: TextView
    /**
     * Start-time picker. Its changes go straight into tempPlan.hour and tempPlan.minute, and it is
     * shown in alternation with dpValveDuration.
     */
    lateinit var tpStartTime: HGTimePicker
    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var rlRepeat: RelativeLayout
    lateinit var rlStartTime: RelativeLayout
    /**
     * Chevron of the start-time row. It is turned 90 degrees while tpStartTime is open and reset
     * to 0 when it closes; ivChevron3 does the same for the duration row.
     */
    lateinit var ivChevron1: ImageView
    lateinit var rlDuration: RelativeLayout
    lateinit var ivChevron3: ImageView
    lateinit var tvDuration: TextView
    /**
     * Hours-and-minutes picker whose value is stored in tempPlan.duration as seconds.
     */
    lateinit var dpValveDuration: HGValveDurationPicker

    lateinit var tvFlushMode: TextView
    lateinit var tvFlush: TextView

    /**
     * Main-device id from the "MID" argument. With addr it looks the sub-device up in Business,
     * and it is copied into tempPlan.
     */
    var mid = ""
    var iotId = ""
    /**
     * Sub-device address from the "addr" argument. It is the second key of every
     * Business.getSubDevice lookup and is passed to presenter.setSubDevice.
     */
    var addr = 0
    /**
     * Port whose plan list is edited. It is the key for getPlanParamByPort and setPlanParamByPort,
     * and findConflictingPort skips it.
     */
    var port = 1   //电磁阀通道
    /**
     * Position of the edited plan in the port's plan list. The value -1, which is also the default
     * when the argument is missing, means a new plan: savePlan appends it and hasPlanConflict then
     * takes the last entry as the edited one.
     */
    var planIndex = -1
    /**
     * Encoded plan as it was when the screen opened, or empty for a new plan. isPlanModified
     * compares the re-encoded tempPlan against it.
     */
    var data = ""
    /**
     * Working copy built in onCreate. Every picker and dialog writes into it and savePlan encodes
     * it. Being lateinit, it must not be read before onCreate has run.
     */
    lateinit var tempPlan: PlanBeanNew
    /**
     * Passed to every getParamByPlan and getParamByPlans call, so the original plan and the edited
     * plans are encoded the same way. No code in this class reassigns it.
     */
    var includeFlag = true
    /**
     * Set by finishIfDeviceMissing and null before that or when the lookup fails. onCreate and
     * isPlanModified read it only to decide whether the default plan is a pump plan.
     */
    var subDevice: SubDevice? = null

    lateinit var tvRepeatTitle: TextView
    lateinit var tvDurationTitle: TextView
    lateinit var tvStartTime: TextView

    /**
     * Reports whether tempPlan differs from the plan the screen started with. For a new plan
     * (empty data), a non-zero flag forces true, so savePlan, which passes 1, always goes on to
     * save a new plan. The back handlers pass 0 and compare against a freshly built default, so an
     * untouched new plan can leave without a prompt. For an existing plan, the string in data is
     * compared with the re-encoded tempPlan.
     */
    fun isPlanModified(flag: Int): Boolean {
        if (data.isEmpty()) {
            if (flag != 0) {
                return true
            }
            // The default is rebuilt with the same pump-versus-other split that onCreate uses
            // (duration 30 for a pump sub-device). This lets an unchanged new plan compare equal;
            // a null subDevice counts as not a pump.
            val device = subDevice
            val isPump: Boolean = if (device != null) {
                device.pcode == ProductModel.PUMP_MODEL.pCode
            } else {
                false
            }
            val defaultPlan: PlanBeanNew = if (isPump) {
                PlanBeanNew(duration = 30, port = port, type = PlanBeanNew.PlanType.TYPE_PUMP)
            } else {
                PlanBeanNew(port = port)
            }
            // Encoded strings are compared rather than fields. Any difference that shows in the
            // encoding counts as a change, and fields the encoding leaves out do not.
            if (PlanBeanNew.getParamByPlan(defaultPlan, includeFlag) != PlanBeanNew.getParamByPlan(tempPlan, includeFlag)) {
                return true
            }
        } else {
            if (data != PlanBeanNew.getParamByPlan(tempPlan, includeFlag)) {
                return true
            }
        }
        return false
    }

    /**
     * Closes the hosting activity when Business no longer knows either the main device (mid) or
     * its sub-device (mid, addr). As a side effect it refreshes the subDevice field, which
     * onCreate reads right after the call. It does not signal its outcome, so the caller's code
     * after the call still runs even when finish() was requested.
     */
    fun finishIfDeviceMissing() {
        val device = Business.getMainDevice(mid)
        if (device != null) {
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                // When getHomGarActivity returns null, nothing is finished and the method just
                // returns.
                val activity: HomGarBaseActivity? = ReactViewUtils.getHomGarActivity(this)
                if (activity != null) {
                    activity.finish()
                }
            }
        } else {
            val activity: HomGarBaseActivity? = ReactViewUtils.getHomGarActivity(this)
            if (activity != null) {
                activity.finish()
            }
        }
    }

    /**
     * Wires every click and picker callback. Only btnSave and the save path of the back dialog
     * lead to savePlan; every other handler only writes into tempPlan or toggles views. The
     * handlers capture the fragment and so rely on onCreate having set tempPlan.
     */
    override fun initData() {
        ClickBinder.setOnClick(btnBack) {
            // Back prompts only when isPlanModified(0) reports a change. The discard and save
            // buttons are handled by PlanSettingsExitDialogListener and
            // PlanSettingsResetDialogListener, both given this fragment. With no change, the
            // fragment pops itself at once.
            if (isPlanModified(0)) {
                val builder = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                    PlanSettingsExitDialogListener(this@HTV113FRF_V4PlanSettingsFragment)
                )
                builder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                    PlanSettingsResetDialogListener(this@HTV113FRF_V4PlanSettingsFragment)
                )
                builder.fitHintGravity(false).show()
            } else {
                this@HTV113FRF_V4PlanSettingsFragment.popBackStack()
            }
        }

        ClickBinder.setOnClick(btnSave) {
            // Save goes through the companion savePlan, the same entry point the back-key dialog
            // in onKeyDown uses.
            savePlan(this@HTV113FRF_V4PlanSettingsFragment)
        }

        // The start-time and duration pickers act as an accordion: opening one hides the other and
        // resets its chevron, and a chevron turned 90 degrees marks the open section. An INVISIBLE
        // picker falls into the empty else branch and is left as it is.
        ClickBinder.setOnClick(rlStartTime) {
            when (tpStartTime.getVisibility()) {
                View.VISIBLE -> {
                    tpStartTime.setVisibility(View.GONE)
                    ivChevron1.rotation = 0f
                }
                View.GONE -> {
                    dpValveDuration.setVisibility(View.GONE)
                    tpStartTime.setVisibility(View.VISIBLE)
                    ivChevron1.rotation = 90f
                    ivChevron3.rotation = 0f
                }
                else -> {}
            }
        }

        // Same toggle for the duration picker. This when has no else arm, so an INVISIBLE picker
        // is likewise left unchanged.
        ClickBinder.setOnClick(rlDuration) {
            when (dpValveDuration.getVisibility()) {
                View.VISIBLE -> {
                    dpValveDuration.visibility = View.GONE
                    ivChevron3.rotation = 0f
                }
                View.GONE -> {
                    tpStartTime.visibility = View.GONE
                    dpValveDuration.visibility = View.VISIBLE
                    ivChevron1.rotation = 0f
                    ivChevron3.rotation = 90f
                }
            }
        }

        // Opens RepeatDialog seeded with the current tempPlan.repeatMode. The chosen mode comes
        // back through PlanSettingsRepeatModeListener, which is given this fragment.
        ClickBinder.setOnClick(rlRepeat) {
            RepeatDialog(
                getAppContext(),
                0,
                tempPlan.repeatMode,
                PlanSettingsRepeatModeListener(this@HTV113FRF_V4PlanSettingsFragment)
            ).show()
        }

        tpStartTime.setMListener(object : HGTimePicker.OnTimeChangedListener {
            override fun onTimeChanged(hour: Int, minute: Int) {
                tempPlan.hour = hour
                tempPlan.minute = minute
                // A timeUnit of 1 on the current home selects the 12-hour rendering, the same test
                // refreshViews uses for the picker. A null home or any other value gives the
                // 24-hour form.
                if (Business.mHome?.timeUnit == 1) {
                    tvTime.text = tempPlan.getStartTime(true)
                } else {
                    tvTime.text = tempPlan.getStartTime(false)
                }
            }
        })

        dpValveDuration.setMListener(object : HGValveDurationPicker.OnDurationChangedListener {
            override fun onDurationChanged(hour: Int, minute: Int) {
                // Duration is kept in seconds. For example, 1 h 15 min gives (1 * 60 + 15) * 60 =
                // 4500, which refreshViews later splits back into 4500 / 60 / 60 = 1 hour and
                // (4500 / 60) % 60 = 15 minutes.
                tempPlan.duration = (hour * 60 + minute) * 60
                // A zero duration is shown as the character '0' followed by the minute-unit text,
                // built through ViewUtilsKt, rather than through getDurationTime. savePlan refuses
                // a zero duration only when planControlMode is MODE_DURATION.
                if (hour == 0 && minute == 0) {
                    tvDuration.setText(ViewUtilsKt.charToBuilder('0').append(TextManager.getText(StringKey.TIME_MINUTE_S)).toString())
                } else {
                    tvDuration.text = tempPlan.getDurationTime()
                }
            }
        })
    }

    /**
     * Binds every view, creates the presenter and sets the fixed flush labels. The presenter's
     * view is attached later, in onResume. The start-time picker opens expanded with its chevron
     * turned, and refreshViews fills the values from tempPlan, which onCreate must already have
     * built.
     */
    override fun initView() {
        presenter = SubDeviceSettingPresenter()
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvRepeat = requireView().findViewById(R.id.tvRepeat)

        tvRepeatTitle = requireView().findViewById(R.id.tvRepeatTitle)
        tvStartTime = requireView().findViewById(R.id.tvStartTime)
        tpStartTime = requireView().findViewById(R.id.tpStartTime)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSave = requireView().findViewById(R.id.btnSave)
        rlRepeat = requireView().findViewById(R.id.rlRepeat)
        rlStartTime = requireView().findViewById(R.id.rlStartTime)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        rlDuration = requireView().findViewById(R.id.rlDuration)
        tvDurationTitle = requireView().findViewById(R.id.tvDurationTitle)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        tvDuration = requireView().findViewById(R.id.tvDuration)
        dpValveDuration = requireView().findViewById(R.id.dpValveDuration)

        tvFlushMode =  requireView().findViewById(R.id.tvFlushMode)
        tvFlush = requireView().findViewById(R.id.tvFlush)

        // The flush labels are set once here. Unlike the title, start-time and repeat labels, they
        // are not set again in onResume.
        ViewUtilsKt.setTextFromResult(TextManager, StringKey.DEVICE_FLUSH_MODE, tvFlushMode)
        tvFlush.setText(TextManager.getText(StringKey.DEVICE_FLUSH))
        // The duration row takes the DEVICE_FLUSH_DERATION text as its title, so the duration
        // picked below is labelled with that text.
        tvDurationTitle.setText(TextManager.getText(StringKey.DEVICE_FLUSH_DERATION))

        tpStartTime.setVisibility(View.VISIBLE)
        ivChevron1.rotation = 90f
        refreshViews()
    }

    /**
     * Checks tempPlan against the other plans on the same port of the given device copy; savePlan
     * has already put tempPlan into that copy's parameter. It returns true as soon as one rule
     * matches. The rule depends on the repeat mode of the entry taken out as the edited plan and
     * on each other plan's mode. A null plan list, or a mode outside 1 to 4 for the edited entry,
     * gives false.
     */
    fun hasPlanConflict(device: SubDevice): Boolean {
        val plans: ArrayList<PlanBeanNew>? = PlanBeanNew.getPlansByParam(
            device.getPlanParamByPort(port),
            port
        )

        // Re-tags every decoded plan by device kind, because each test below chooses minute or
        // second arithmetic from plan.type. TYPE_CONTROLLER plans are compared in minutes since
        // midnight and all other plans in seconds.
        if (device.pcode == ProductModel.pumpModel().pCode) {
            if (plans != null) {
                for (plan: PlanBeanNew in plans) {
                    plan.type = PlanBeanNew.PlanType.TYPE_PUMP
                }
            }
        } else {
            if (plans != null) {
                for (plan: PlanBeanNew in plans) {
                    plan.type = PlanBeanNew.PlanType.TYPE_CONTROLLER
                }
            }
        }


        if (plans != null) {
            val conflictPlan: PlanBeanNew

            // The edited entry is removed so that a plan is not compared with itself. A new plan
            // was appended by savePlan and is therefore last; an existing one sits at planIndex.
            // Only its repeatMode is used afterwards, and the times compared always come from
            // tempPlan.
            if (planIndex == -1) {
                conflictPlan = plans[plans.size - 1]
                plans.removeAt(plans.size - 1)
            } else {
                conflictPlan = plans[planIndex]
                plans.removeAt(planIndex)
            }

            // All branches below loop over this copy of the remaining entries.
            val plans2: MutableList<PlanBeanNew> = ArrayList<PlanBeanNew>(plans)

            // Branches on the edited entry's repeat mode. The numbers are compared as they stand.
            // Mode 4 is the only one for which repeatDay is read, and only when both plans use it.
            when (conflictPlan.repeatMode) {
                2 -> {
                    for (plan in plans2) {
                        when (plan.repeatMode) {
                            // Plans in modes 1, 2 and 4 get the overlap test and the midnight-wrap
                            // test. A plan whose repeatMode is outside 1 to 4 matches no arm and
                            // is skipped.
                            1, 2, 4 -> {
                                if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                    // Controller plans are measured in minutes since midnight. The
                                    // run length is duration / 60, or tempMaxProtectTime / 60 when
                                    // waterVolume equals 1.0f. Integer division drops leftover
                                    // seconds, so a 90-second duration counts as 1 minute and a
                                    // 30-second one as 0.
                                    val aStartTime =
                                        tempPlan.hour * 60 + tempPlan.minute
                                    val aEndTime =
                                        aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                    val bStartTime =
                                        plan.hour * 60 + plan.minute
                                    val bEndTime =
                                        bStartTime + if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60

                                    // Intervals are half-open, so back-to-back plans do not clash.
                                    // With a = 480..510 and b = 500..520, 480 <= 500 < 510 reports
                                    // a conflict. With a = 480..510 and b = 510..540, all four
                                    // tests fail, because each comparison is strict on one side.
                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                        || bStartTime <= aStartTime && aStartTime < bEndTime
                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                    ) {
                                        return true
                                    }
                                    // A run that passes midnight is wrapped by subtracting 1440
                                    // from its end and testing it against the other start.
                                    // Example: a starts 23:30 (1410) for 60 minutes, so aEnd =
                                    // 1470 and the wrapped end is 30. A plan b at 00:10 (10) gives
                                    // 30 >= 11, a conflict, while b at 00:30 (30) gives 30 >= 31,
                                    // no conflict.
                                    if (aEndTime > 1440 && aEndTime - 1440 >= bStartTime + 1) {
                                        return true
                                    }
                                    if (bEndTime > 1440 && bEndTime - 1440 >= aStartTime + 1) {
                                        return true
                                    }
                                } else {
                                    // Non-controller plans take their start from
                                    // MiscUtils.computeMinuteOffset. Because duration in seconds
                                    // is added to it and the wrap limit is 86400, it is handled
                                    // here as seconds since midnight.
                                    val aStartTime =
                                        MiscUtils.computeMinuteOffset(
                                            tempPlan,
                                            60,
                                            ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                        )
                                    val aEndTime = aStartTime + tempPlan.duration
                                    val bStartTime =
                                        MiscUtils.computeMinuteOffset(plan, 60, ViewUtilsKt.hourProduct(plan, 60, 60))
                                    val bEndTime = bStartTime + plan.duration
                                    // Same half-open overlap and midnight wrap as the controller
                                    // branch, folded into one condition with 86400 in place of
                                    // 1440.
                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                        || bStartTime <= aStartTime && aStartTime < bEndTime
                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                        || aEndTime > 86400 && aEndTime - 86400 >= bStartTime + 1
                                        || bEndTime > 86400 && bEndTime - 86400 >= aStartTime + 1
                                    ) {
                                        return true
                                    }
                                }
                            }

                            3 -> {
                                // Against a mode-3 plan, no same-day overlap is tested here. Only
                                // the case where exactly one of the two runs crosses midnight is
                                // checked, under the existing comment below.
                                if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                    var aStartTime =
                                        tempPlan.hour * 60 + tempPlan.minute
                                    var aEndTime =
                                        aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                    var bStartTime =
                                        plan.hour * 60 + plan.minute
                                    var bEndTime =
                                        bStartTime + if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60

                                    // only one of the two plans runs past midnight
                                    if ((aEndTime > 1440) != (bEndTime > 1440)) {
                                        // The plan that stays within the day is moved 1440 minutes
                                        // later, so both sit on one timeline. Example: a =
                                        // 1410..1470 and b = 10..40 turns b into 1450..1480, and
                                        // 1410 <= 1450 < 1470 reports a conflict. When both or
                                        // neither run crosses midnight, this block checks nothing.
                                        if (aEndTime > 1440) {
                                            bStartTime += 1440
                                            bEndTime += 1440
                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return true
                                            }
                                        } else {
                                            aStartTime += 1440
                                            aEndTime += 1440
                                            if (bStartTime <= aStartTime && aStartTime < bEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                            ) {
                                                return true
                                            }
                                        }
                                    }
                                } else {
                                    var aStartTime =
                                        MiscUtils.computeMinuteOffset(
                                            tempPlan,
                                            60,
                                            ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                        )
                                    var aEndTime = aStartTime + tempPlan.duration
                                    var bStartTime =
                                        MiscUtils.computeMinuteOffset(plan, 60, ViewUtilsKt.hourProduct(plan, 60, 60))
                                    var bEndTime = bStartTime + plan.duration

                                    // only one of the two plans runs past midnight
                                    if ((aEndTime > 86400) != (bEndTime > 86400)) {
                                        // Seconds version of the same shift: the run that stays
                                        // within the day is moved 86400 later before the overlap
                                        // test.
                                        if (aEndTime > 86400) {
                                            bStartTime += 86400
                                            bEndTime += 86400
                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return true
                                            }
                                        } else {
                                            aStartTime += 86400
                                            aEndTime += 86400
                                            if (bStartTime <= aStartTime && aStartTime < bEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                            ) {
                                                return true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // No plan matched a rule for this mode, so no same-port conflict is reported.
                    return false
                }

                // When the edited plan is in mode 1, every other plan gets the overlap and
                // midnight-wrap tests, whatever its own repeat mode.
                1 -> {
                    for (plan in plans2) {
                        if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                            val aStartTime =
                                tempPlan.hour * 60 + tempPlan.minute
                            val aEndTime =
                                aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                            val bStartTime =
                                plan.hour * 60 + plan.minute
                            val bEndTime =
                                bStartTime + if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60

                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                || bStartTime <= aStartTime && aStartTime < bEndTime
                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                            ) {
                                return true
                            }
                            if (aEndTime > 1440 && aEndTime - 1440 >= bStartTime + 1) {
                                return true
                            }
                            if (bEndTime > 1440 && bEndTime - 1440 >= aStartTime + 1) {
                                return true
                            }
                        } else {
                            val aStartTime =
                                MiscUtils.computeMinuteOffset(
                                    tempPlan,
                                    60,
                                    ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                )
                            val aEndTime = aStartTime + tempPlan.duration
                            val bStartTime =
                                MiscUtils.computeMinuteOffset(plan, 60, ViewUtilsKt.hourProduct(plan, 60, 60))
                            val bEndTime = bStartTime + plan.duration
                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                || bStartTime <= aStartTime && aStartTime < bEndTime
                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                || aEndTime > 86400 && aEndTime - 86400 >= bStartTime + 1
                                || bEndTime > 86400 && bEndTime - 86400 >= aStartTime + 1
                            ) {
                                return true
                            }
                        }
                    }
                    return false
                }

                // Mode 3 against mode 2 tests only the one-sided midnight shift. Against mode 3 it
                // tests only the plain overlap, with no wrap. Against modes 1 and 4 it tests both
                // overlap and wrap.
                3 -> {
                    for (plan in plans2) {
                        when (plan.repeatMode) {
                            2 -> {
                                if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                    var aStartTime =
                                        tempPlan.hour * 60 + tempPlan.minute
                                    var aEndTime =
                                        aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                    var bStartTime =
                                        plan.hour * 60 + plan.minute
                                    var bEndTime =
                                        bStartTime + if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60

                                    // only one of the two plans runs past midnight
                                    if ((aEndTime > 1440) != (bEndTime > 1440)) {
                                        if (aEndTime > 1440) {
                                            bStartTime += 1440
                                            bEndTime += 1440
                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return true
                                            }
                                        } else {
                                            aStartTime += 1440
                                            aEndTime += 1440
                                            if (bStartTime <= aStartTime && aStartTime < bEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                            ) {
                                                return true
                                            }
                                        }
                                    }
                                } else {
                                    var aStartTime =
                                        MiscUtils.computeMinuteOffset(
                                            tempPlan,
                                            60,
                                            ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                        )
                                    var aEndTime = aStartTime + tempPlan.duration
                                    var bStartTime =
                                        MiscUtils.computeMinuteOffset(plan, 60, ViewUtilsKt.hourProduct(plan, 60, 60))
                                    var bEndTime = bStartTime + plan.duration

                                    // only one of the two plans runs past midnight
                                    if ((aEndTime > 86400) != (bEndTime > 86400)) {
                                        if (aEndTime > 86400) {
                                            bStartTime += 86400
                                            bEndTime += 86400
                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return true
                                            }
                                        } else {
                                            aStartTime += 86400
                                            aEndTime += 86400
                                            if (bStartTime <= aStartTime && aStartTime < bEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                            ) {
                                                return true
                                            }
                                        }
                                    }
                                }
                            }

                            3 -> {
                                if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                    val aStartTime =
                                        tempPlan.hour * 60 + tempPlan.minute
                                    val aEndTime =
                                        aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                    val bStartTime =
                                        plan.hour * 60 + plan.minute
                                    val bEndTime =
                                        bStartTime + if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60

                                    // Between two mode-3 plans no wrap is tested, so a run ending
                                    // after 1440 conflicts only through its unwrapped interval.
                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                        || bStartTime <= aStartTime && aStartTime < bEndTime
                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                    ) {
                                        return true
                                    }
                                } else {
                                    val aStartTime =
                                        MiscUtils.computeMinuteOffset(
                                            tempPlan,
                                            60,
                                            ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                        )
                                    val aEndTime = aStartTime + tempPlan.duration
                                    val bStartTime =
                                        MiscUtils.computeMinuteOffset(plan, 60, ViewUtilsKt.hourProduct(plan, 60, 60))
                                    val bEndTime = bStartTime + plan.duration
                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                        || bStartTime <= aStartTime && aStartTime < bEndTime
                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                    ) {
                                        return true
                                    }
                                }
                            }

                            // Mode-1 and mode-4 plans get the same overlap and wrap tests that
                            // mode-2 uses for them.
                            1, 4 -> {
                                if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                    val aStartTime =
                                        tempPlan.hour * 60 + tempPlan.minute
                                    val aEndTime =
                                        aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                    val bStartTime =
                                        plan.hour * 60 + plan.minute
                                    val bEndTime =
                                        bStartTime + if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60

                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                        || bStartTime <= aStartTime && aStartTime < bEndTime
                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                    ) {
                                        return true
                                    }
                                    if (aEndTime > 1440 && aEndTime - 1440 >= bStartTime + 1) {
                                        return true
                                    }
                                    if (bEndTime > 1440 && bEndTime - 1440 >= aStartTime + 1) {
                                        return true
                                    }
                                } else {
                                    val aStartTime =
                                        MiscUtils.computeMinuteOffset(
                                            tempPlan,
                                            60,
                                            ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                        )
                                    val aEndTime = aStartTime + tempPlan.duration
                                    val bStartTime =
                                        MiscUtils.computeMinuteOffset(plan, 60, ViewUtilsKt.hourProduct(plan, 60, 60))
                                    val bEndTime = bStartTime + plan.duration
                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                        || bStartTime <= aStartTime && aStartTime < bEndTime
                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                        || aEndTime > 86400 && aEndTime - 86400 >= bStartTime + 1
                                        || bEndTime > 86400 && bEndTime - 86400 >= aStartTime + 1
                                    ) {
                                        return true
                                    }
                                }
                            }
                        }
                    }
                    return false
                }

                // Mode 4 is the one branch that does not stop at the first controller match
                // against modes 1 to 3. It records the match in conflict and keeps looping, then
                // returns conflict after the loop. A non-controller overlap or any matching mode-4
                // pair still returns true at once.
                4 -> {
                    var conflict = false
                    for (plan in plans2) {
                        when (plan.repeatMode) {
                            1, 2, 3 -> {
                                if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                    val aStartTime =
                                        tempPlan.hour * 60 + tempPlan.minute
                                    val aEndTime =
                                        aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                    val bStartTime =
                                        plan.hour * 60 + plan.minute
                                    val bEndTime =
                                        bStartTime + if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60

                                    // The two halves of the usual four-way overlap test are split
                                    // into separate ifs here. Either one sets the flag, which
                                    // makes the result the same as the combined test.
                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                    ) {
                                        conflict = true
                                    }
                                    if (bStartTime <= aStartTime && aStartTime < bEndTime
                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                    ) {
                                        conflict = true
                                    }
                                    // The midnight wrap in either direction sets the flag as well,
                                    // with the same arithmetic as the one-sided checks above.
                                    if (aEndTime > 1440 && aEndTime - 1440 >= bStartTime + 1
                                        || bEndTime > 1440 && bEndTime - 1440 >= aStartTime + 1
                                    ) {
                                        conflict = true
                                    }
                                } else {
                                    val aStartTime =
                                        MiscUtils.computeMinuteOffset(
                                            tempPlan,
                                            60,
                                            ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                        )
                                    val aEndTime = aStartTime + tempPlan.duration
                                    val bStartTime =
                                        MiscUtils.computeMinuteOffset(plan, 60, ViewUtilsKt.hourProduct(plan, 60, 60))
                                    val bEndTime = bStartTime + plan.duration
                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                        || bStartTime <= aStartTime && aStartTime < bEndTime
                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                        || aEndTime > 86400 && aEndTime - 86400 >= bStartTime + 1
                                        || bEndTime > 86400 && bEndTime - 86400 >= aStartTime + 1
                                    ) {
                                        return true
                                    }
                                }
                            }

                            4 -> {
                                // Two mode-4 plans are expanded into runs across a week. Each set
                                // repeatDay index i adds a start of hour * 60 + minute + i * 1440
                                // and its end. The list alternates start and end, so the loops
                                // below read it two values at a time.
                                if (plan.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                    val aList: MutableList<Int> = ArrayList<Int>()

                                    for (i in 0..<tempPlan.repeatDay.size) {
                                        if (tempPlan.repeatDay[i]) {
                                            val startTime =
                                                tempPlan.hour * 60 + tempPlan.minute + i * 60 * 24
                                            val endTime =
                                                startTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                            aList.add(startTime)
                                            aList.add(endTime)

                                            // the first day is also checked one week later
                                            if (i == 0) {
                                                aList.add(startTime + 7 * 24 * 60)
                                                aList.add(endTime + 7 * 24 * 60)
                                            }
                                        }
                                    }
                                    val bList: MutableList<Int> = ArrayList<Int>()

                                    for (i in 0..<plan.repeatDay.size) {
                                        if (plan.repeatDay[i]) {
                                            val startTime =
                                                plan.hour * 60 + plan.minute + i * 60 * 24
                                            val endTime =
                                                startTime + if (plan.waterVolume == 1.0f) plan.tempMaxProtectTime / 60 else plan.duration / 60
                                            bList.add(startTime)
                                            bList.add(endTime)

                                            // the first day is also checked one week later
                                            if (i == 0) {
                                                bList.add(startTime + 7 * 24 * 60)
                                                bList.add(endTime + 7 * 24 * 60)
                                            }
                                        }
                                    }
                                    // Every run of tempPlan is tested against every run of plan,
                                    // and size / 2 is the number of runs. Example of why day 0 is
                                    // repeated a week later: a run on day 6 at 23:30 for 60
                                    // minutes spans 10050..10110. A run on day 0 at 00:10 for 30
                                    // minutes spans 10..40 and, shifted a week, 10090..10120,
                                    // where 10050 <= 10090 < 10110 catches the overlap across the
                                    // week boundary.
                                    for (i in 0..<aList.size / 2) {
                                        val startTime = aList[i * 2]
                                        val endTime = aList[i * 2 + 1]
                                        for (j in 0..<bList.size / 2) {
                                            val bStartTime = bList[j * 2]
                                            val bEndTime = bList[j * 2 + 1]

                                            if (startTime <= bStartTime && bStartTime < endTime
                                                || startTime + 1 <= bEndTime && bEndTime <= endTime
                                                || bStartTime <= startTime && startTime < bEndTime
                                                || bStartTime + 1 <= endTime && endTime <= bEndTime
                                            ) {
                                                return true
                                            }
                                        }
                                    }
                                } else {
                                    val aList: MutableList<Int> = ArrayList<Int>()

                                    // Seconds version of the weekly expansion. Each set day adds i
                                    // * 86400, and day 0 is repeated 7 * 86400 = 604800 seconds
                                    // later.
                                    for (i in 0..<tempPlan.repeatDay.size) {
                                        if (tempPlan.repeatDay[i]) {
                                            val startTime =
                                                MiscUtils.computeMinuteOffset(
                                                    tempPlan,
                                                    60,
                                                    ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                                ) + i * 60 * 60 * 24
                                            val endTime = startTime + tempPlan.duration
                                            aList.add(startTime)
                                            aList.add(endTime)

                                            // the first day is also checked one week later
                                            if (i == 0) {
                                                aList.add(startTime + 7 * 60 * 60 * 24)
                                                aList.add(endTime + 7 * 60 * 60 * 24)
                                            }
                                        }
                                    }
                                    val bList: MutableList<Int> = ArrayList<Int>()

                                    for (i in 0..<plan.repeatDay.size) {
                                        if (plan.repeatDay[i]) {
                                            val startTime =
                                                MiscUtils.computeMinuteOffset(
                                                    plan,
                                                    60,
                                                    ViewUtilsKt.hourProduct(plan, 60, 60)
                                                ) + i * 60 * 60 * 24
                                            val endTime = startTime + plan.duration
                                            bList.add(startTime)
                                            bList.add(endTime)

                                            // the first day is also checked one week later
                                            if (i == 0) {
                                                bList.add(startTime + 7 * 60 * 60 * 24)
                                                bList.add(endTime + 7 * 60 * 60 * 24)
                                            }
                                        }
                                    }
                                    for (i in 0..<aList.size / 2) {
                                        val startTime = aList[i * 2]
                                        val endTime = aList[i * 2 + 1]
                                        for (j in 0..<bList.size / 2) {
                                            val bStartTime = bList[j * 2]
                                            val bEndTime = bList[j * 2 + 1]

                                            if (startTime <= bStartTime && bStartTime < endTime
                                                || startTime + 1 <= bEndTime && bEndTime <= endTime
                                                || bStartTime <= startTime && startTime < bEndTime
                                                || bStartTime + 1 <= endTime && endTime <= bEndTime
                                            ) {
                                                return true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // True only if a controller plan in modes 1 to 3 set the flag, because every
                    // other match has already returned.
                    return conflict
                }
            }
        }
        // Reached when the port's parameter decodes to null, or when the edited entry's mode is
        // outside 1 to 4.
        return false
    }

    /**
     * Handles the hardware back key (keyCode 4 is KeyEvent.KEYCODE_BACK) with the same rule as
     * btnBack: it prompts only if isPlanModified(0). The dialog buttons are inline here. Discard
     * dismisses the dialog and pops; save calls savePlan and does not dismiss the dialog itself.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == 4) {
            if (this.isPlanModified(0)) {
                val builder = HintDialog.DialogBuilder(
                    getAppContext()
                )
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { dialog: HintDialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT)
                ) { _: HintDialog ->
                    savePlan(this)
                }
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
            // The key is consumed whether or not a dialog was shown. Any other key returns false
            // so the caller can handle it.
            return true
        }
        return false
    }

    /**
     * Looks for a clash between tempPlan and the plans stored on every other port of the device
     * copy. It walks ports 1..portNumber and skips port. It returns a port number with an overlap,
     * or -1 when there is none. The per-mode rules follow hasPlanConflict, except that tempPlan's
     * own repeatMode picks the branch and the midnight wrap also needs the wrapped end to land
     * inside the other run.
     */
    fun findConflictingPort(param: SubDevice): Int {
        var conflictPort = -1
        // A null portNumber is treated as 1. With portNumber null and port 1 the loop body never
        // runs and -1 is returned; with portNumber 2 and port 1 only port 2 is examined.
        for (i in 1..(param.portNumber ?: 1)) {
            if (i != port) {
                val plans: ArrayList<PlanBeanNew>? =
                    PlanBeanNew.getPlansByParam(
                        param.getPlanParamByPort(i),
                        i
                    )
                // Plans read from each other port are re-tagged by device kind, as in
                // hasPlanConflict, so the minute or second arithmetic below picks the right
                // branch.
                if (param.pcode == ProductModel.pumpModel().pCode) {
                    if (plans != null) {
                        for (p: PlanBeanNew in plans) {
                            p.type = PlanBeanNew.PlanType.TYPE_PUMP
                        }
                    }
                } else {
                    if (plans != null) {
                        for (p: PlanBeanNew in plans) {
                            p.type = PlanBeanNew.PlanType.TYPE_CONTROLLER
                        }
                    }
                }


                if (plans != null) {
                    // tempPlan's repeat mode picks the rule. A value outside 1 to 4, or a null
                    // plan list, checks nothing for this port, and the loop moves on.
                    when (tempPlan.repeatMode) {
                        1 -> {
                            for (p in plans) {
                                if (p.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                    // Minutes since midnight, with the same run-length choice
                                    // between duration and tempMaxProtectTime as in
                                    // hasPlanConflict.
                                    val aStartTime =
                                        tempPlan.hour * 60 + tempPlan.minute
                                    val aEndTime =
                                        aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                    val bStartTime =
                                        p.hour * 60 + p.minute
                                    val bEndTime =
                                        bStartTime + if (p.waterVolume == 1.0f) p.tempMaxProtectTime / 60 else p.duration / 60

                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                        || bStartTime <= aStartTime && aStartTime < bEndTime
                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                    ) {
                                        return i
                                    }
                                    // Here the wrapped end, aEnd minus 1440, must fall within
                                    // bStart + 1 .. bEnd. Example: aEnd = 1470 wraps to 30. A plan
                                    // b = 10..40 matches (11 <= 30 <= 40), while b = 40..60 does
                                    // not, because 30 < 41.
                                    if (aEndTime > 1440 && bStartTime + 1 <= aEndTime - 1440 && aEndTime - 1440 <= bEndTime) {
                                        return i
                                    }
                                    // Mirror image: b's run crosses midnight and its wrapped end
                                    // must fall within a's interval.
                                    if (bEndTime > 1440 && aStartTime + 1 <= bEndTime - 1440 && bEndTime - 1440 <= aEndTime) {
                                        return i
                                    }
                                } else {
                                    // Seconds branch for non-controller plans, with 86400 as the
                                    // day length in the wrap tests.
                                    val aStartTime =
                                        MiscUtils.computeMinuteOffset(
                                            tempPlan,
                                            60,
                                            ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                        )
                                    val aEndTime = aStartTime + tempPlan.duration
                                    val bStartTime =
                                        MiscUtils.computeMinuteOffset(p, 60, ViewUtilsKt.hourProduct(p, 60, 60))
                                    val bEndTime = bStartTime + p.duration
                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                        || bStartTime <= aStartTime && aStartTime < bEndTime
                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                    ) {
                                        return i
                                    }
                                    if (aEndTime > 86400 && bStartTime + 1 <= aEndTime - 86400 && aEndTime - 86400 <= bEndTime) {
                                        return i
                                    }
                                    if (bEndTime > 86400 && aStartTime + 1 <= bEndTime - 86400 && bEndTime - 86400 <= aEndTime) {
                                        return i
                                    }
                                }
                            }
                        }

                        // In mode 2, plans in modes 1, 2 and 4 get the full overlap and bounded
                        // wrap tests; mode-3 plans get only the one-sided midnight shift.
                        2 -> {
                            for (p in plans) {
                                when (p.repeatMode) {
                                    1, 2, 4 -> {
                                        if (p.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                            val aStartTime =
                                                tempPlan.hour * 60 + tempPlan.minute
                                            val aEndTime =
                                                aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                            val bStartTime =
                                                p.hour * 60 + p.minute
                                            val bEndTime =
                                                bStartTime + if (p.waterVolume == 1.0f) p.tempMaxProtectTime / 60 else p.duration / 60

                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                || bStartTime <= aStartTime && aStartTime < bEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return i
                                            }
                                            if (aEndTime > 1440 && bStartTime + 1 <= aEndTime - 1440 && aEndTime - 1440 <= bEndTime) {
                                                return i
                                            }
                                            if (bEndTime > 1440 && aStartTime + 1 <= bEndTime - 1440 && bEndTime - 1440 <= aEndTime) {
                                                return i
                                            }
                                        } else {
                                            val aStartTime =
                                                MiscUtils.computeMinuteOffset(
                                                    tempPlan,
                                                    60,
                                                    ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                                )
                                            val aEndTime = aStartTime + tempPlan.duration
                                            val bStartTime =
                                                MiscUtils.computeMinuteOffset(p, 60, ViewUtilsKt.hourProduct(p, 60, 60))
                                            val bEndTime = bStartTime + p.duration
                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                || bStartTime <= aStartTime && aStartTime < bEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return i
                                            }
                                            if (aEndTime > 86400 && bStartTime + 1 <= aEndTime - 86400 && aEndTime - 86400 <= bEndTime) {
                                                return i
                                            }
                                            if (bEndTime > 86400 && aStartTime + 1 <= bEndTime - 86400 && bEndTime - 86400 <= aEndTime) {
                                                return i
                                            }
                                        }
                                    }

                                    3 -> {
                                        if (p.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                            var aStartTime =
                                                tempPlan.hour * 60 + tempPlan.minute
                                            var aEndTime =
                                                aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                            var bStartTime =
                                                p.hour * 60 + p.minute
                                            var bEndTime =
                                                bStartTime + if (p.waterVolume == 1.0f) p.tempMaxProtectTime / 60 else p.duration / 60

                                            // only one of the two plans runs past midnight
                                            if ((aEndTime > 1440) != (bEndTime > 1440)) {
                                                if (aEndTime > 1440) {
                                                    bStartTime += 1440
                                                    bEndTime += 1440
                                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                                    ) {
                                                        return i
                                                    }
                                                } else {
                                                    aStartTime += 1440
                                                    aEndTime += 1440
                                                    if (bStartTime <= aStartTime && aStartTime < bEndTime
                                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                    ) {
                                                        return i
                                                    }
                                                }
                                            }
                                        } else {
                                            var aStartTime =
                                                MiscUtils.computeMinuteOffset(
                                                    tempPlan,
                                                    60,
                                                    ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                                )
                                            var aEndTime = aStartTime + tempPlan.duration
                                            var bStartTime =
                                                MiscUtils.computeMinuteOffset(p, 60, ViewUtilsKt.hourProduct(p, 60, 60))
                                            var bEndTime = bStartTime + p.duration

                                            // only one of the two plans runs past midnight
                                            if ((aEndTime > 86400) != (bEndTime > 86400)) {
                                                if (aEndTime > 86400) {
                                                    bStartTime += 86400
                                                    bEndTime += 86400
                                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                                    ) {
                                                        return i
                                                    }
                                                } else {
                                                    aStartTime += 86400
                                                    aEndTime += 86400
                                                    if (bStartTime <= aStartTime && aStartTime < bEndTime
                                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                    ) {
                                                        return i
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // In mode 3, mode-2 plans get only the midnight shift, mode-3 plans only
                        // the plain overlap, and modes 1 and 4 the overlap plus the bounded wrap.
                        3 -> {
                            for (p in plans) {
                                when (p.repeatMode) {
                                    2 -> {
                                        if (p.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                            var aStartTime =
                                                tempPlan.hour * 60 + tempPlan.minute
                                            var aEndTime =
                                                aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                            var bStartTime =
                                                p.hour * 60 + p.minute
                                            var bEndTime =
                                                bStartTime + if (p.waterVolume == 1.0f) p.tempMaxProtectTime / 60 else p.duration / 60

                                            // only one of the two plans runs past midnight
                                            if ((aEndTime > 1440) != (bEndTime > 1440)) {
                                                if (aEndTime > 1440) {
                                                    bStartTime += 1440
                                                    bEndTime += 1440
                                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                                    ) {
                                                        return i
                                                    }
                                                } else {
                                                    aStartTime += 1440
                                                    aEndTime += 1440
                                                    if (bStartTime <= aStartTime && aStartTime < bEndTime
                                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                    ) {
                                                        return i
                                                    }
                                                }
                                            }
                                        } else {
                                            var aStartTime =
                                                MiscUtils.computeMinuteOffset(
                                                    tempPlan,
                                                    60,
                                                    ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                                )
                                            var aEndTime = aStartTime + tempPlan.duration
                                            var bStartTime =
                                                MiscUtils.computeMinuteOffset(p, 60, ViewUtilsKt.hourProduct(p, 60, 60))
                                            var bEndTime = bStartTime + p.duration

                                            // only one of the two plans runs past midnight
                                            if ((aEndTime > 86400) != (bEndTime > 86400)) {
                                                if (aEndTime > 86400) {
                                                    bStartTime += 86400
                                                    bEndTime += 86400
                                                    if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                        || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                                    ) {
                                                        return i
                                                    }
                                                } else {
                                                    aStartTime += 86400
                                                    aEndTime += 86400
                                                    if (bStartTime <= aStartTime && aStartTime < bEndTime
                                                        || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                    ) {
                                                        return i
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    3 -> {
                                        if (p.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                            val aStartTime =
                                                tempPlan.hour * 60 + tempPlan.minute
                                            val aEndTime =
                                                aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                            val bStartTime =
                                                p.hour * 60 + p.minute
                                            val bEndTime =
                                                bStartTime + if (p.waterVolume == 1.0f) p.tempMaxProtectTime / 60 else p.duration / 60
                                            // Between two mode-3 plans only the unwrapped
                                            // intervals are compared, with no midnight handling.
                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                || bStartTime <= aStartTime && aStartTime < bEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return i
                                            }
                                        } else {
                                            val aStartTime =
                                                MiscUtils.computeMinuteOffset(
                                                    tempPlan,
                                                    60,
                                                    ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                                )
                                            val aEndTime = aStartTime + tempPlan.duration
                                            val bStartTime =
                                                MiscUtils.computeMinuteOffset(p, 60, ViewUtilsKt.hourProduct(p, 60, 60))
                                            val bEndTime = bStartTime + p.duration
                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                || bStartTime <= aStartTime && aStartTime < bEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return i
                                            }
                                        }
                                    }

                                    // Modes 1 and 4 get the same overlap and bounded wrap tests as
                                    // in the mode-1 branch.
                                    1, 4 -> {
                                        if (p.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                            val aStartTime =
                                                tempPlan.hour * 60 + tempPlan.minute
                                            val aEndTime =
                                                aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                            val bStartTime =
                                                p.hour * 60 + p.minute
                                            val bEndTime =
                                                bStartTime + if (p.waterVolume == 1.0f) p.tempMaxProtectTime / 60 else p.duration / 60

                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                || bStartTime <= aStartTime && aStartTime < bEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return i
                                            }
                                            if (aEndTime > 1440 && bStartTime + 1 <= aEndTime - 1440 && aEndTime - 1440 <= bEndTime) {
                                                return i
                                            }
                                            if (bEndTime > 1440 && aStartTime + 1 <= bEndTime - 1440 && bEndTime - 1440 <= aEndTime) {
                                                return i
                                            }
                                        } else {
                                            val aStartTime =
                                                MiscUtils.computeMinuteOffset(
                                                    tempPlan,
                                                    60,
                                                    ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                                )
                                            val aEndTime = aStartTime + tempPlan.duration
                                            val bStartTime =
                                                MiscUtils.computeMinuteOffset(p, 60, ViewUtilsKt.hourProduct(p, 60, 60))
                                            val bEndTime = bStartTime + p.duration
                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                || bStartTime <= aStartTime && aStartTime < bEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return i
                                            }
                                            if (aEndTime > 86400 && bStartTime + 1 <= aEndTime - 86400 && aEndTime - 86400 <= bEndTime) {
                                                return i
                                            }
                                            if (bEndTime > 86400 && aStartTime + 1 <= bEndTime - 86400 && bEndTime - 86400 <= aEndTime) {
                                                return i
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // In mode 4, a controller plan in modes 1 to 3 stores i in conflictPort
                        // and keeps scanning, so a later port with the same kind of match replaces
                        // it. Non-controller overlaps and mode-4 pairs return the port at once.
                        4 -> {
                            for (p in plans) {
                                when (p.repeatMode) {
                                    1, 2, 3 -> {
                                        if (p.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                            val aStartTime =
                                                tempPlan.hour * 60 + tempPlan.minute
                                            val aEndTime =
                                                aStartTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                            val bStartTime =
                                                p.hour * 60 + p.minute
                                            val bEndTime =
                                                bStartTime + if (p.waterVolume == 1.0f) p.tempMaxProtectTime / 60 else p.duration / 60

                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                            ) {
                                                conflictPort = i
                                            }
                                            if (bStartTime <= aStartTime && aStartTime < bEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                conflictPort = i
                                            }
                                            // Bounded wrap in both directions, folded into one
                                            // condition. A match records the port rather than
                                            // returning it.
                                            if (aEndTime > 1440 && bStartTime + 1 <= aEndTime - 1440 && aEndTime - 1440 <= bEndTime
                                                || bEndTime > 1440 && aStartTime + 1 <= bEndTime - 1440 && bEndTime - 1440 <= aEndTime
                                            ) {
                                                conflictPort = i
                                            }
                                        } else {
                                            val aStartTime =
                                                MiscUtils.computeMinuteOffset(
                                                    tempPlan,
                                                    60,
                                                    ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                                )
                                            val aEndTime = aStartTime + tempPlan.duration
                                            val bStartTime =
                                                MiscUtils.computeMinuteOffset(p, 60, ViewUtilsKt.hourProduct(p, 60, 60))
                                            val bEndTime = bStartTime + p.duration

                                            if (aStartTime <= bStartTime && bStartTime < aEndTime
                                                || aStartTime + 1 <= bEndTime && bEndTime <= aEndTime
                                                || bStartTime <= aStartTime && aStartTime < bEndTime
                                                || bStartTime + 1 <= aEndTime && aEndTime <= bEndTime
                                            ) {
                                                return i
                                            }
                                            if (aEndTime > 86400 && bStartTime + 1 <= aEndTime - 86400 && aEndTime - 86400 <= bEndTime) {
                                                return i
                                            }
                                            if (bEndTime > 86400 && aStartTime + 1 <= bEndTime - 86400 && bEndTime - 86400 <= aEndTime) {
                                                return i
                                            }
                                        }
                                    }

                                    4 -> {
                                        if (p.type == PlanBeanNew.PlanType.TYPE_CONTROLLER) {
                                            // Same weekly expansion as the mode-4 case of
                                            // hasPlanConflict. The loop variables are j, k and n
                                            // because i already holds the port number here.
                                            val aList: MutableList<Int> = ArrayList<Int>()

                                            for (j in 0..<tempPlan.repeatDay.size) {
                                                if (tempPlan.repeatDay[j]) {
                                                    val startTime =
                                                        tempPlan.hour * 60 + tempPlan.minute + j * 60 * 24
                                                    val endTime =
                                                        startTime + if (tempPlan.waterVolume == 1.0f) tempPlan.tempMaxProtectTime / 60 else tempPlan.duration / 60
                                                    aList.add(startTime)
                                                    aList.add(endTime)

                                                    // the first day is also checked one week later
                                                    if (j == 0) {
                                                        aList.add(startTime + 7 * 24 * 60)
                                                        aList.add(endTime + 7 * 24 * 60)
                                                    }
                                                }
                                            }
                                            val bList: MutableList<Int> = ArrayList<Int>()

                                            for (j in 0..<p.repeatDay.size) {
                                                if (p.repeatDay[j]) {
                                                    val startTime =
                                                        p.hour * 60 + p.minute + j * 60 * 24
                                                    val endTime =
                                                        startTime + if (p.waterVolume == 1.0f) p.tempMaxProtectTime / 60 else p.duration / 60
                                                    bList.add(startTime)
                                                    bList.add(endTime)

                                                    // the first day is also checked one week later
                                                    if (j == 0) {
                                                        bList.add(startTime + 7 * 24 * 60)
                                                        bList.add(endTime + 7 * 24 * 60)
                                                    }
                                                }
                                            }
                                            for (j in 0..<aList.size / 2) {
                                                val startTime = aList[j * 2]
                                                val endTime = aList[j * 2 + 1]
                                                for (k in 0..<bList.size / 2) {
                                                    val bStartTime = bList[k * 2]
                                                    val bEndTime = bList[k * 2 + 1]
                                                    if (startTime <= bStartTime && bStartTime < endTime
                                                        || startTime + 1 <= bEndTime && bEndTime <= endTime
                                                        || bStartTime <= startTime && startTime < bEndTime
                                                        || bStartTime + 1 <= endTime && endTime <= bEndTime
                                                    ) {
                                                        return i
                                                    }
                                                }
                                            }
                                        } else {
                                            val aList: MutableList<Int> = ArrayList<Int>()

                                            for (k in 0..<tempPlan.repeatDay.size) {
                                                if (tempPlan.repeatDay[k]) {
                                                    val startTime =
                                                        MiscUtils.computeMinuteOffset(
                                                            tempPlan,
                                                            60,
                                                            ViewUtilsKt.hourProduct(tempPlan, 60, 60)
                                                        ) + k * 60 * 60 * 24
                                                    val endTime = startTime + tempPlan.duration
                                                    aList.add(startTime)
                                                    aList.add(endTime)

                                                    // the first day is also checked one week later
                                                    if (k == 0) {
                                                        aList.add(startTime + 7 * 60 * 60 * 24)
                                                        aList.add(endTime + 7 * 60 * 60 * 24)
                                                    }
                                                }
                                            }
                                            val bList: MutableList<Int> = ArrayList<Int>()

                                            for (n in 0..<p.repeatDay.size) {
                                                if (p.repeatDay[n]) {
                                                    val startTime =
                                                        MiscUtils.computeMinuteOffset(
                                                            p,
                                                            60,
                                                            ViewUtilsKt.hourProduct(p, 60, 60)
                                                        ) + n * 60 * 60 * 24
                                                    val endTime = startTime + p.duration
                                                    bList.add(startTime)
                                                    bList.add(endTime)

                                                    // the first day is also checked one week later
                                                    if (n == 0) {
                                                        bList.add(startTime + 7 * 60 * 60 * 24)
                                                        bList.add(endTime + 7 * 60 * 60 * 24)
                                                    }
                                                }
                                            }
                                            // Pairwise test of every weekly run of tempPlan
                                            // against every run of p; a match returns this port at
                                            // once.
                                            for (j in 0..<aList.size / 2) {
                                                val startTime = aList[j * 2]
                                                val endTime = aList[j * 2 + 1]
                                                for (k in 0..<bList.size / 2) {
                                                    val bStartTime = bList[k * 2]
                                                    val bEndTime = bList[k * 2 + 1]

                                                    if (startTime <= bStartTime && bStartTime < endTime
                                                        || startTime + 1 <= bEndTime && bEndTime <= endTime
                                                        || bStartTime <= startTime && startTime < bEndTime
                                                        || bStartTime + 1 <= endTime && endTime <= bEndTime
                                                    ) {
                                                        return i
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Either -1, or the port recorded by the mode-4 branch when no immediate return happened.
        return conflictPort
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_htv113frf_v4_plansettings
    }

    /**
     * Copies tempPlan into every label and picker. It first re-checks the device, which may
     * request finish() and refreshes subDevice, then continues regardless. It is called from
     * initView and onResume, and reads only tempPlan, so values picked earlier are shown again
     * after a pause.
     */
    fun refreshViews() {
        finishIfDeviceMissing()
        // A timeUnit of 1 sets both the label text and the picker to 12-hour mode; a null home or
        // any other value gives 24-hour mode.
        if (Business.mHome?.timeUnit == 1) {
            tvTime.text = tempPlan.getStartTime(true)
            tpStartTime.set12Hour(true)
        } else {
            tvTime.text = tempPlan.getStartTime(false)
            tpStartTime.set12Hour(false)
        }
        tvRepeat.text = tempPlan.getRepeatTime()
        tpStartTime.setTime(tempPlan.hour, tempPlan.minute)
        tvDuration.text = tempPlan.getDurationTime()
        // The picker gets whole hours and the remaining minutes. Seconds below a full minute are
        // dropped, so the pump default of 30 shows as 0 h 0 min.
        dpValveDuration.setValues(
            tempPlan.duration / 60 / 60,
            (tempPlan.duration / 60) % 60
        )
    }

    /**
     * Reads the launch arguments and builds tempPlan before any view exists. The plan is decoded
     * from data for this port. When getPlanByParam returns null, a default is used, with duration
     * 30 for pump sub-devices and the constructor values otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was started without arguments. Missing strings
        // fall back to empty, missing "addr" and "port" read as 0 through getInt, and a missing
        // "planIndex" reads as -1.
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        planIndex = requireArguments().getInt("planIndex", -1)
        data = requireArguments().getString("data", "")

        // Must run before the default is chosen, because it fills subDevice, which the pump check
        // below reads.
        this.finishIfDeviceMissing()
        val type: PlanBeanNew.PlanType = PlanBeanNew.PlanType.TYPE_CONTROLLER
        var plan: PlanBeanNew? = PlanBeanNew.getPlanByParam(
            data,
            port
        )
        if (plan == null) {
            val device = subDevice
            val isPump: Boolean = if (device != null) {
                device.pcode == ProductModel.PUMP_MODEL.pCode
            } else {
                false
            }
            plan = if (isPump) {
                PlanBeanNew(duration = 30, port = port)
            } else {
                PlanBeanNew(port = port)
            }
        }

        tempPlan = plan
        // Every plan edited here is tagged TYPE_CONTROLLER, pump defaults included. The overlap
        // tests branch only on the other plan's type, never on tempPlan's.
        tempPlan.type = type
        tempPlan.MID = mid
        tempPlan.iotId = iotId
        tempPlan.addr = addr
    }

    /**
     * Attaches this fragment as the presenter's view, reloads the localized title, start-time and
     * repeat labels, then refreshes the values from tempPlan. Every resume repeats all of this.
     */
    override fun onResume() {
        super.onResume()

        presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager, StringKey.PLAN_SETTINGS_TITLE, tvTitle)

        tvStartTime.setText(TextManager.getText(StringKey.COMMON_START_TIME))
        tvRepeatTitle.setText(TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT))
        refreshViews()
    }

    /**
     * Presenter callback after setSubDevice succeeds. A save request through the presenter closes
     * the editor here, not at the moment setSubDevice is called.
     */
    override fun onSetSubDeviceSuccess() {
        popBackStack()
    }

    companion object {
        const val DEFAULT_INDEX: Int = 0

        /**
         * Checks tempPlan, merges it into a copy of the sub-device, runs the same-port and
         * cross-port conflict checks and, if all pass, sends the updated parameter through the
         * presenter. It is static and takes the fragment as an argument, and is called from the
         * save button and from the back-key dialog. Each rejection returns before anything is
         * sent.
         */
        @JvmStatic
        fun savePlan(planSettingsFragment: HTV113FRF_V4PlanSettingsFragment) {
            // isTakeOn is set before any check, so it stays true on tempPlan even when the save is
            // refused below.
            planSettingsFragment.tempPlan.isTakeOn = true
            // In duration mode a zero duration is refused. In water-usage mode both
            // tempWaterVolume and tempMaxProtectTime must be non-zero. Other control modes skip
            // both checks.
            if (planSettingsFragment.tempPlan.planControlMode == PlanBeanNew.PlanControlMode.MODE_DURATION) {
                if (planSettingsFragment.tempPlan.duration == 0) {
                    UtilityHelper.dispatchResult(
                        TextManager,
                        StringKey.CONTROLLER_IRRIGATION_DURATION_SHORT_HINT
                    )
                    return
                }
            }
            if (planSettingsFragment.tempPlan.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                if (planSettingsFragment.tempPlan.tempWaterVolume == 0.0f) {
                    UtilityHelper.dispatchResult(TextManager, StringKey.PLAN_WATER_USAGE_ERR)
                    return
                }

                if (planSettingsFragment.tempPlan.tempMaxProtectTime == 0) {
                    UtilityHelper.dispatchResult(TextManager, StringKey.PLAN_MAX_DURATION_ERR)
                    return
                }
            }

            // For a new plan this is always true, because flag 1 skips the comparison. An existing
            // plan that was not changed closes the screen without contacting the device.
            if (planSettingsFragment.isPlanModified(1)) {
                val subDevice: SubDevice? = Business.getSubDevice(
                    planSettingsFragment.mid,
                    planSettingsFragment.addr
                )
                // All edits below go to the result of copy(), not to the instance returned by
                // Business.getSubDevice. A missing sub-device means nothing is sent and no message
                // is shown.
                val param: SubDevice? = if (subDevice != null) subDevice.copy() else null

                if (param != null) {
                    var planParam: String =
                        param.getPlanParamByPort(planSettingsFragment.port)
                    var deviceName = ""
                    // A non-empty parameter means the port already holds plans, so tempPlan is
                    // merged in and checked against them. An empty one goes to the else branch,
                    // where only other ports are checked.
                    if (planParam.length > 0) {
                        // A new plan (planIndex -1) is appended after the existing ones, which is
                        // why hasPlanConflict later takes the last entry as the edited plan.
                        if (planSettingsFragment.planIndex == -1) {
                            val plans: ArrayList<PlanBeanNew>? =
                                PlanBeanNew.getPlansByParam(
                                    planParam,
                                    planSettingsFragment.port
                                )
                            // A port holds at most 6 plans. With 6 already present, the toast is
                            // shown and nothing is saved.
                            if ((if (plans != null) plans.size else 0) < 6) {
                                planParam = TextBuilder.startWith(planParam, ',').append(
                                    PlanBeanNew.getParamByPlan(
                                        planSettingsFragment.tempPlan,
                                        planSettingsFragment.includeFlag
                                    )
                                ).toString()
                            } else {
                                ToastUtil.showShortToast(
                                    TextManager.getText(StringKey.IRRIGATION_PLAN_MAX_HINT)
                                        .replace("[max]", "6")
                                )
                                return
                            }
                        } else {
                            // An existing plan replaces the entry at planIndex and the whole list
                            // is re-encoded. If planIndex lies beyond the list, nothing is
                            // replaced. If decoding gives null, planParam keeps its original text.
                            val plans: ArrayList<PlanBeanNew>? =
                                PlanBeanNew.getPlansByParam(
                                    planParam,
                                    planSettingsFragment.port
                                )
                            if (plans != null) {
                                val size = plans.size

                                for (index in 0..<size) {
                                    if (index == planSettingsFragment.planIndex) {
                                        plans[index] = planSettingsFragment.tempPlan
                                    }
                                }

                                planParam = PlanBeanNew.getParamByPlans(
                                    plans,
                                    planSettingsFragment.includeFlag
                                )
                            }
                        }

                        // The merged string is written into the copy before either check runs,
                        // because both hasPlanConflict and findConflictingPort read plans from
                        // param.
                        param.setPlanParamByPort(
                            planParam,
                            planSettingsFragment.port
                        )
                        // A same-port conflict stops the save. The dialog has a single confirm
                        // button bound to NoOpDialogAction, and savePlan returns without sending.
                        if (planSettingsFragment.hasPlanConflict(param)) {
                            val builder =
                                HintDialog.DialogBuilder(planSettingsFragment.getAppContext())
                            MiscUtils.showHintDialog(
                                TextManager,
                                StringKey.PLAN_SETTINGS_PLAN_REPEAT,
                                builder
                            )
                            builder.setSingleButtonListener(
                                TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                NoOpDialogAction.INSTANCE
                            )
                            builder.fitHintGravity(false).show()
                        } else {
                            // A clash on another port is reported in a dialog instead of sending
                            // directly. Its confirm button passes param and the fragment to
                            // PlanSaveAction.
                            val conflictingPort: Int =
                                planSettingsFragment.findConflictingPort(param)
                            if (conflictingPort != -1) {
                                val hint: String =
                                    TextManager.getText(StringKey.MULTI_PORT_PLAN_REPEAT_HINT)
                                // Names the other port. On a VALVE_CONTROLLER that is not the
                                // single-valve model, port 1 is the left valve and any other port
                                // the right. Otherwise deviceName stays empty and the zone-port
                                // label is joined with the port number, with a space after the
                                // label when the current language needs one.
                                if (param.pcode == ProductModel.VALVE_CONTROLLER.pCode
                                    && param.modelCode != ProductModel.SINGLE_VALVE_MODEL.modelCode
                                ) {
                                    deviceName = if (conflictingPort == 1) {
                                        TextManager.getText(StringKey.CONTROLLER_VALVE_LEFT)
                                    } else {
                                        TextManager.getText(StringKey.CONTROLLER_VALVE_RIGHT)
                                    }
                                }

                                if (deviceName.isEmpty()) {
                                    val zonePort: String = TextManager.getText(StringKey.ZONE_PORT)
                                    deviceName = AppUtils.concatWithInt(
                                        if (Business.languageBean.needSpace) ViewUtils.appendChar(zonePort, ' ') else zonePort,
                                        conflictingPort
                                    )
                                }

                                // The hint is expected to contain the [device_name] placeholder;
                                // if it does not, replace leaves the text unchanged.
                                val hintText = hint.replace("[device_name]", deviceName)
                                val builder =
                                    HintDialog.DialogBuilder(planSettingsFragment.getAppContext())
                                builder.setHintText(hintText)
                                builder.setConfirmListener(
                                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                    PlanSaveAction(param, planSettingsFragment)
                                )
                                builder.fitHintGravity(false).show()
                            } else {
                                // No conflict anywhere: the port's plans are re-read from param,
                                // sorted with PlanComparator(2) and written back, so the list sent
                                // is in sorted order rather than insertion order.
                                val plans: ArrayList<PlanBeanNew>? =
                                    PlanBeanNew.getPlansByParam(
                                        param.getPlanParamByPort(planSettingsFragment.port),
                                        planSettingsFragment.port
                                    )
                                if (plans != null) {
                                    plans.sortWith(PlanComparator(2))
                                    param.setPlanParamByPort(
                                        PlanBeanNew.getParamByPlans(
                                            plans,
                                            planSettingsFragment.includeFlag
                                        ),
                                        planSettingsFragment.port
                                    )
                                }

                                // The count is checked again after merging. More than 6 plans
                                // shows the limit toast and sends nothing; exactly 6 passes.
                                if ((if (plans != null) plans.size else 0) > 6) {
                                    ToastUtil.showShortToast(
                                        TextManager.getText(StringKey.IRRIGATION_PLAN_MAX_HINT)
                                            .replace("[max]", "6")
                                    )
                                } else {
                                    val presenter = planSettingsFragment.presenter
                                    // A null home sends an empty hid. param.param is passed to the
                                    // presenter after setPlanParamByPort has updated the copy.
                                    val hid: String = Business.mHome?.hid ?: ""
                                    presenter.setSubDevice(
                                        planSettingsFragment.addr,
                                        hid,
                                        planSettingsFragment.mid,
                                        planSettingsFragment.iotId,
                                        param.param
                                    )
                                }
                            }
                        }
                    } else {
                        // Empty port: nothing on this port can overlap, so only other ports are
                        // checked. A clash shows the same named-port dialog, but its confirm
                        // button goes to PlanTempSaveAction instead of PlanSaveAction.
                        val conflictingPort: Int = planSettingsFragment.findConflictingPort(param)
                        if (conflictingPort != -1) {
                            val hint: String =
                                TextManager.getText(StringKey.MULTI_PORT_PLAN_REPEAT_HINT)
                            if (param.pcode == ProductModel.VALVE_CONTROLLER.pCode
                                && param.modelCode != ProductModel.SINGLE_VALVE_MODEL.modelCode
                            ) {
                                deviceName = if (conflictingPort == 1) {
                                    TextManager.getText(StringKey.CONTROLLER_VALVE_LEFT)
                                } else {
                                    TextManager.getText(StringKey.CONTROLLER_VALVE_RIGHT)
                                }
                            }

                            if (deviceName.isEmpty()) {
                                val zonePort: String = TextManager.getText(StringKey.ZONE_PORT)
                                deviceName = AppUtils.concatWithInt(
                                    if (Business.languageBean.needSpace) ViewUtils.appendChar(zonePort, ' ') else zonePort,
                                    conflictingPort
                                )
                            }

                            val hintText = hint.replace("[device_name]", deviceName)
                            val builder =
                                HintDialog.DialogBuilder(planSettingsFragment.getAppContext())
                            builder.setHintText(hintText)
                            builder.setConfirmListener(
                                TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                PlanTempSaveAction(param, planSettingsFragment)
                            )
                            builder.fitHintGravity(false).show()
                        } else {
                            // With no clash, the port's parameter becomes the encoding of tempPlan
                            // alone.
                            param.setPlanParamByPort(
                                PlanBeanNew.getParamByPlan(
                                    planSettingsFragment.tempPlan,
                                    planSettingsFragment.includeFlag
                                ),
                                planSettingsFragment.port
                            )
                            val plans: ArrayList<PlanBeanNew>? =
                                PlanBeanNew.getPlansByParam(
                                    param.getPlanParamByPort(planSettingsFragment.port),
                                    planSettingsFragment.port
                                )
                            // Here the sorted list is only counted. Unlike the branch above, it is
                            // not written back into param.
                            if (plans != null) {
                                plans.sortWith(PlanComparator(2))
                            }

                            if ((if (plans != null) plans.size else 0) > 6) {
                                ToastUtil.showShortToast(
                                    TextManager.getText(StringKey.IRRIGATION_PLAN_MAX_HINT)
                                        .replace("[max]", "6")
                                )
                            } else {
                                val presenter = planSettingsFragment.presenter
                                val hid: String = Business.mHome?.hid ?: ""
                                presenter.setSubDevice(
                                    planSettingsFragment.addr,
                                    hid,
                                    planSettingsFragment.mid,
                                    planSettingsFragment.iotId,
                                    param.param
                                )
                            }
                        }
                    }
                }
            } else {
                // An existing plan that was not changed closes the editor without sending
                // anything.
                planSettingsFragment.popBackStack()
            }
        }
    }
}
