/*
 * Edits one watering plan for one port of a sub-device and uploads that port's updated plan list.
 * onCreate reads the device address, port, plan index and original serialised plan from the
 * arguments, and builds tempPlan. tempPlan is the working copy that every picker, dialog and
 * listener writes into. initViews and onResume render it through refreshViews. savePlan checks
 * tempPlan and merges it into the port's plan string on a copy of the sub-device. It then refuses
 * a clash on the same port (isPlanOverlapping), asks before a clash on another port
 * (findConflictingPort), and finally sorts and passes the result to the presenter.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import ui.setOnClick
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.PlanBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGPumpDurationPicker
import com.lorrotor.homgar.ui.widget.timePicker.HGTimePicker
import com.lorrotor.homgar.ui.widget.timePicker.HGValveDurationPicker
import com.lorrotor.homgar.utils.GlobalModelUtils
import contract.PlanSettingsView
import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import app.text.TextManager
import text.StringKey
import listener.DismissHintDialogAction
import listener.FirstPlanPortRepeatConfirmListener
import listener.PortRepeatConfirmListener
import model.DeviceModels
import presenter.PlanSettingsPresenter
import app.dialog.ModeSelectDialog
import com.lorrotor.homgar.bean.PlanBeanNew
import app.dialog.PlanTypeDialog
import app.dialog.RepeatDialog
import sorting.PlanSorter
import task.DialogTask
import common.ToastHolder
import java.math.BigDecimal
import kotlin.math.floor

import app.activity.ReactViewUtils
/**
 * tempPlan and subDevice are set in onCreate, which the fragment lifecycle runs before the view
 * exists. initViews, onResume and every click handler read tempPlan without checking it, so that
 * order must hold.
 */
class PlanSettingsFragment() : BaseMvpFragment<PlanSettingsPresenter>(),
    PlanSettingsView {

    /**
     * Address of the sub-device under its main device. Together with mid, it selects the device
     * through Business.getSubDevice in both loadDevice and savePlan.
     */
    var addr: Int = 0
    /**
     * Port whose plans are edited, counted from 1 as findConflictingPort loops 1..portNumber.
     * onCreate replaces the default with the argument, and Bundle.getInt gives 0 when the argument
     * is absent.
     */
    var port: Int = 1
    /**
     * -1 means a new plan is being added. Any other value is the position of the edited plan in
     * the port's list, which savePlan replaces and isPlanOverlapping removes before comparing.
     */
    var planIndex: Int = -1
    /**
     * Serialised plan the screen opened with, empty for a new plan. onCreate parses it into
     * tempPlan, and isPlanUnchanged compares tempPlan's serialisation against it to decide whether
     * anything was edited.
     */
    var data: String = ""

    /**
     * Passed to every PlanBean serialisation call in this class. refreshViews clears it for the
     * legacy volume controller on firmware 9 or lower, so that device's plans are written with
     * this flag off.
     */
    var volumeEnabled: Boolean = true

    /**
     * All lateinit views are bound in initViews. Reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvTitle: TextView
    lateinit var tvTime: TextView
    lateinit var tvDuration: TextView
    lateinit var tvVolume: TextView
    lateinit var tvDurationTitle: TextView
    lateinit var tvVolumeTitle: TextView
    lateinit var tvMode: TextView // 运行模式
    lateinit var tvModeTitle: TextView // 运行模式
    lateinit var tvRepeat: TextView
    lateinit var tvRepeatTitle: TextView
    lateinit var tvStartTime: TextView
    lateinit var tpStartTime: HGTimePicker // 时间选择器
    /**
     * Two duration pickers share one row. dpPumpDuration works in minutes and seconds for pump
     * devices, and dpValveDuration in hours and minutes for everything else. rlDuration and
     * refreshViews each pick the one that matches the device.
     */
    lateinit var dpValveDuration: HGValveDurationPicker
    lateinit var dpPumpDuration: HGPumpDurationPicker
    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var rlDuration: RelativeLayout
    lateinit var rlVolume: RelativeLayout
    lateinit var rlMode: RelativeLayout
    lateinit var rlRepeat: RelativeLayout
    lateinit var rlStartTime: RelativeLayout
    /**
     * Each chevron turns to 90 degrees while its picker is open and back to 0 when closed.
     * ivChevron1 goes with the start time picker, ivChevron3 with the duration pickers, and
     * ivChevron7 with the protection time picker.
     */
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron3: ImageView

    // 雾化模式组件
    lateinit var tvHint: TextView
    lateinit var llMistMode: LinearLayout // 整个雾化模式布局
    lateinit var tvMistMode: TextView // 雾化模式标题
    lateinit var tvMistTime: TextView // 雾化时间标题
    lateinit var tvMistTimeValue: TextView // 雾化时间值
    lateinit var tvInterval: TextView // 间歇时长标题
    lateinit var tvIntervalValue: TextView // 间歇时长值

    // 计划类型选择
    lateinit var rlType: RelativeLayout
    lateinit var tvTypeTitle: TextView
    lateinit var tvType: TextView

    // 运行模式布局
    lateinit var llMode: LinearLayout
    lateinit var llDuration: LinearLayout // 运行时长
    lateinit var llVolume: LinearLayout // 运行水量
    lateinit var rlProtectTime: RelativeLayout // 安全保护布局
    lateinit var tvProtectTimeTitle: TextView
    lateinit var ivChevron7: ImageView
    lateinit var tvProtectTime: TextView // 安全保护运行值
    lateinit var dpProtectTime: HGValveDurationPicker // 最大运行时长（安全保护）

    /**
     * Main device id and IoT id from the arguments. onCreate stamps both onto tempPlan, and
     * savePlan passes both to the presenter on upload.
     */
    var mid: String = ""
    var iotId: String = ""
    /**
     * loadDevice reloads this on every refreshViews. It is null when Business knows no such
     * device, and then every pump test below falls through to the controller behaviour.
     */
    var subDevice: SubDevice? = null // 子设备
    /**
     * The plan being edited. Picker callbacks and dialog listeners change it in place,
     * refreshViews draws it, and savePlan serialises it.
     */
    lateinit var tempPlan: PlanBean // 临时计划

    companion object {
        const val ZERO_FLAG = 0

        /**
         * Checks tempPlan and, if it passes, writes it into the port's plan list and uploads. Each
         * refusal shows a centred short toast, or a dialog, and returns without saving. A toast
         * appears only while the app counts at least one activity and the hint text is non-empty.
         * When Business has no sub-device for mid and addr, nothing happens at all.
         */
        @JvmStatic
        fun savePlan(fg: PlanSettingsFragment) {
            // Set before any check, so it stays set on tempPlan even when the save is refused
            // below.
            fg.tempPlan.isTakeOn = true
            // A duration plan with zero seconds is refused, for example a valve picker left at 0
            // hours 0 minutes.
            if (fg.tempPlan.planControlMode == PlanBean.PlanControlMode.MODE_DURATION && fg.tempPlan.duration == 0) {
                val hint = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION_DURATION_SHORT_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    // The previous toast is cancelled and the new one kept in ToastHolder.current,
                    // so repeated taps replace the message instead of queueing toasts one after
                    // another.
                    ToastHolder.current?.cancel()
                    ToastHolder.current =
                        Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
                return
            }

            // A water-usage plan needs both a non-zero volume and a non-zero maximum protection
            // time. The volume is checked first, so when both are zero only the volume hint
            // appears.
            if (fg.tempPlan.planControlMode == PlanBean.PlanControlMode.MODE_WATER_USAGE) {
                if (fg.tempPlan.tempWaterVolume == 0f) {
                    val hint = TextManager.TextLookup.getText(StringKey.PLAN_WATER_USAGE_ERR)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.current?.cancel()
                        ToastHolder.current =
                            Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.current?.show()
                    }
                    return
                }
                if (fg.tempPlan.tempMaxProtectTime == 0) {
                    val hint = TextManager.TextLookup.getText(StringKey.PLAN_MAX_DURATION_ERR)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.current?.cancel()
                        ToastHolder.current =
                            Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.current?.show()
                    }
                    return
                }
            }
            // isPlanUnchanged returns true when the plan differs, and checkMode 1 always counts a
            // new plan as changed. An edit that serialises back to the original data leaves
            // through popBackStack() without any upload.
            if (!fg.isPlanUnchanged(1)) {
                fg.popBackStack()
                return
            }

            // The rest of the save works on the object returned by copy(). Every later step reads
            // and writes plan strings on that object, and it is what finally goes to the
            // presenter.
            val dev = Business.getSubDevice(fg.mid, fg.addr)
            val subDevice = dev?.copy()

            if (subDevice != null) {
                // The port's serialised plan list. An empty string means the port has no plans
                // yet, and the save takes the first-plan branch further down.
                var paramByPort = subDevice.getPlanParamByPort(fg.port)
                var portDesc = ""
                if (paramByPort.isNotEmpty()) {
                    // Both adding and editing end with the whole port string rebuilt in
                    // paramByPort before it is written back.
                    if (fg.planIndex == -1) {
                        // 添加计划
                        val plans = PlanBean.getPlansByParam(paramByPort, fg.port)
                        // With five or fewer existing plans (a null list counts as 0), the
                        // serialised plan is appended after a comma, giving six at most. At six or
                        // more only the hint is shown, and nothing is saved.
                        if ((plans?.size ?: 0) < 6) {
                            paramByPort = "$paramByPort,${
                                PlanBean.getParamByPlan(
                                    fg.tempPlan,
                                    fg.volumeEnabled
                                )
                            }"
                        } else {
                            val hint2 = TextManager.TextLookup.getText(StringKey.IRRIGATION_ADD_MORE_HINT)
                            if (HomgarApp.getInstance().activityCount > 0 && hint2
                                    .isNotEmpty()
                            ) {
                                ToastHolder.current?.cancel()
                                ToastHolder.current =
                                    Toast.makeText(
                                        HomgarApp.appContext(),
                                        hint2,
                                        Toast.LENGTH_SHORT
                                    )
                                ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                                ToastHolder.current?.show()
                            }
                            return
                        }
                    } else {
                        // 编辑计划
                        val plans = PlanBean.getPlansByParam(paramByPort, fg.port)
                        // If the stored string does not parse into a list, paramByPort stays as it
                        // was and the edit is not applied. A planIndex outside the list matches no
                        // position, so nothing is replaced in that case either.
                        if (plans != null) {
                            for (index in 0 until plans.size) {
                                if (index == fg.planIndex) {
                                    plans[index] = fg.tempPlan
                                }
                            }
                            paramByPort = PlanBean.getParamByPlans(plans, fg.volumeEnabled)
                        }
                    }
                    // The merged string must be written back before the checks below.
                    // isPlanOverlapping and the final sort read the plans from subDevice, not from
                    // paramByPort. For an added plan, isPlanOverlapping treats the last entry as
                    // the edited one, which matches the append done above.
                    subDevice.setPlanParamByPort(paramByPort, fg.port)

                    // A clash with another plan on the same port stops the save completely. The
                    // dialog only offers a confirm button that dismisses it.
                    if (fg.isPlanOverlapping(subDevice)) {
                        // 检测到时间重叠，弹窗提示。
                        val builder = HintDialog.DialogBuilder(fg.getFragmentContext())
                        MiscUtils.showHintDialog(
                            TextManager.TextLookup,
                            StringKey.PLAN_SETTINGS_PLAN_REPEAT,
                            builder
                        )
                        builder.setSingleButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            DismissHintDialogAction.INSTANCE
                        )
                        builder.create().show()
                    } else {
                        // 时间没有重叠，检测当前是否与其他通道重叠
                        val portOfPlanRepeat = fg.findConflictingPort(subDevice)
                        if (portOfPlanRepeat != -1) {
                            // 有重复提示
                            var hint = TextManager.TextLookup.getText(StringKey.MULTI_PORT_PLAN_REPEAT_HINT)
                            // On the dual valve controller (but not dualValveVariant), port 1 is
                            // named by the left-valve text and any other port by the right-valve
                            // text. Everywhere else the zone text is followed by the number, with
                            // a space when the language needs one. For example, a zone word and
                            // port 2 give the word, a space and 2.
                            if (subDevice.pcode == DeviceModels.dualValveController.pcode && subDevice.modelCode != DeviceModels.dualValveVariant.modelCode) {
                                portDesc = if (portOfPlanRepeat == 1) {
                                    TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_LEFT)
                                } else {
                                    TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT)
                                }
                            }

                            if (portDesc.isEmpty()) {
                                val str = TextManager.TextLookup.getText(StringKey.ZONE_PORT)
                                portDesc = (if (Business.languageBean.needSpace) "$str " else str) + portOfPlanRepeat
                            }

                            // The [device_name] placeholder in the localised hint is replaced with
                            // the port name built above.
                            hint = hint.replace("[device_name]", portDesc)

                            val repeatDialogBuilder = HintDialog.DialogBuilder(fg.getFragmentContext())
                            repeatDialogBuilder.setHintText(hint)
                            repeatDialogBuilder.setPositiveButton(
                                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                PortRepeatConfirmListener(
                                    subDevice,
                                    fg
                                )
                            )
                            repeatDialogBuilder.create().show()
                        } else {
                            // 其他通道无重复，可以保存计划。
                            val plans =
                                PlanBean.getPlansByParam(
                                    subDevice.getPlanParamByPort(fg.port),
                                    fg.port
                                )

                            if (plans != null) {
                                plans.sortWith(PlanSorter(2))
                                subDevice.setPlanParamByPort(
                                    PlanBean.getParamByPlans(plans, fg.volumeEnabled),
                                    fg.port
                                )
                            }
                            // More than six plans can only reach this point when editing a port
                            // that already held that many, because the add path refuses at six.
                            if ((plans?.size ?: 0) > 6) {
                                val hint = TextManager.TextLookup.getText(StringKey.IRRIGATION_ADD_MORE_HINT)
                                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                                    ToastHolder.current?.cancel()
                                    ToastHolder.current =
                                        Toast.makeText(
                                            HomgarApp.appContext(),
                                            hint,
                                            Toast.LENGTH_SHORT
                                        )
                                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                                    ToastHolder.current?.show()
                                }
                            } else {
                                // Sends subDevice.param, not just this port's string, and an empty
                                // home id when no home is loaded. The screen stays open here;
                                // onPlanSaved is what pops it.
                                fg.getPresenter().updatePlan(
                                    fg.addr,
                                    Business.mHome?.hid ?: "",
                                    fg.mid,
                                    fg.iotId,
                                    subDevice.param
                                )
                            }
                        }
                    }
                } else {
                    // 新计划（首次创建），先检测是否与其他通道重叠
                    val portOfPlanRepeat = fg.findConflictingPort(subDevice)
                    if (portOfPlanRepeat != -1) {
                        var hint = TextManager.TextLookup.getText(StringKey.MULTI_PORT_PLAN_REPEAT_HINT)
                        // Same port naming as the edit path: left or right on the dual valve
                        // controller, otherwise the zone text and the number.
                        if (subDevice.pcode == DeviceModels.dualValveController.pcode && subDevice.modelCode != DeviceModels.dualValveVariant.modelCode) {
                            portDesc = if (portOfPlanRepeat == 1) {
                                TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_LEFT)
                            } else {
                                TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT)
                            }
                        }

                        if (portDesc.isEmpty()) {
                            val str = TextManager.TextLookup.getText(StringKey.ZONE_PORT)
                            portDesc = (if (Business.languageBean.needSpace) "$str " else str) + portOfPlanRepeat
                        }

                        hint = hint.replace("[device_name]", portDesc)

                        val repeatDialogBuilder = HintDialog.DialogBuilder(fg.getFragmentContext())
                        repeatDialogBuilder.setHintText(hint)
                        // FirstPlanPortRepeatConfirmListener receives a subDevice whose string for
                        // this port is still the empty one read above. The edit path, by contrast,
                        // wrote its merged string before asking.
                        repeatDialogBuilder.setPositiveButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            FirstPlanPortRepeatConfirmListener(
                                subDevice,
                                fg
                            )
                        )
                        repeatDialogBuilder.create().show()
                    } else {
                        // The port's list becomes the single serialised tempPlan.
                        subDevice.setPlanParamByPort(
                            PlanBean.getParamByPlan(fg.tempPlan, fg.volumeEnabled),
                            fg.port
                        )
                        // The list is parsed back and sorted in place, but in this branch the
                        // sorted order is not written to subDevice.
                        val plans =
                            PlanBean.getPlansByParam(
                                subDevice.getPlanParamByPort(fg.port),
                                fg.port
                            )
                        if (plans != null) {
                            plans.sortWith(PlanSorter(2))
                        }
                        if ((plans?.size ?: 0) > 6) {
                            val hint = TextManager.TextLookup.getText(StringKey.IRRIGATION_ADD_MORE_HINT)
                            if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                                ToastHolder.current?.cancel()
                                ToastHolder.current =
                                    Toast.makeText(
                                        HomgarApp.appContext(),
                                        hint,
                                        Toast.LENGTH_SHORT
                                    )
                                ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                                ToastHolder.current?.show()
                            }
                        } else {
                            fg.getPresenter().updatePlan(
                                fg.addr,
                                Business.mHome?.hid ?: "",
                                fg.mid,
                                fg.iotId,
                                subDevice.param
                            )
                        }
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_plan_settings
    }

    /**
     * Binds every view, hides the rows the device model does not use, opens the start time picker
     * and draws tempPlan. The refreshViews call relies on onCreate having already set tempPlan and
     * subDevice.
     */
    override fun initViews() {
        // The presenter is created here. onResume later attaches this fragment to it as its view.
        mPresenter = PlanSettingsPresenter()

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

        // subDevice was loaded in onCreate, and a missing device falls back to model code 0.
        // code (the model's series code) may be null, in which case neither branch matches and all rows stay visible.
        val modelCode = subDevice?.modelCode ?: 0
        GlobalModelUtils.findModelByModelCode(modelCode)?.code.let {
            // Pump model: the mode, plan type and volume rows are hidden, so the plan can only be
            // a duration plan.
            if (it == DeviceModels.pump.modelCode.toString()) { // 加压泵
                llMode.visibility = View.GONE
                rlType.visibility = View.GONE
                llVolume.visibility = View.GONE
            } else if (it == DeviceModels.noVolumeController.modelCode.toString()) {
                rlType.visibility = View.GONE
                llVolume.visibility = View.GONE
            }
        }
        // The start time picker opens first, with its chevron turned to match; tapping rlStartTime
        // toggles both.
        tpStartTime.visibility = View.VISIBLE
        ivChevron1.rotation = 90f

        refreshViews()
    }

    /**
     * Wires the buttons, the expanding pickers and the selection dialogs. Each picker callback
     * writes straight into tempPlan and updates only its own label. Dialog results go through
     * listener classes that receive this fragment.
     */
    override fun bindListeners() {
        btnBack.setOnClick {
            // The save or discard prompt appears only when isPlanUnchanged(0) reports a
            // difference. Otherwise the screen leaves through popBackStack() directly.
            if (isPlanUnchanged(0)) {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.SAVE_HINT,
                    builder
                )
                builder.setNegativeButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    popBackStack()
                }
                // Save runs the full savePlan checks. This lambda does not dismiss the prompt
                // itself.
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
                ) {
                    savePlan(this@PlanSettingsFragment)
                }
                builder.create().show()
            } else {
                popBackStack()
            }
        }

        btnSave.setOnClick {
            savePlan(this)
        }

        rlStartTime.setOnClick {
            // 根据当前状态打开或关闭开始时间选择器
            when (tpStartTime.visibility) {
                View.VISIBLE -> {
                    tpStartTime.visibility = View.GONE
                    ivChevron1.rotation = 0f
                }

                // Opening the start time picker closes both duration pickers and the protection
                // picker and resets their chevrons. Closing it changes nothing else.
                View.GONE -> {
                    dpValveDuration.visibility = View.GONE
                    dpPumpDuration.visibility = View.GONE
                    dpProtectTime.visibility = View.GONE
                    tpStartTime.visibility = View.VISIBLE
                    ivChevron1.rotation = 90f
                    ivChevron3.rotation = 0f
                    ivChevron7.rotation = 0f
                }
            }
        }

        // The picker follows the device: dpPumpDuration for a pump, and dpValveDuration otherwise,
        // including when subDevice is null.
        rlDuration.setOnClick {
            // 根据当前状态打开或关闭持时选择器
            val picker = if (subDevice != null && subDevice!!.pcode == DeviceModels.pump.pcode) {
                // 加压泵
                dpPumpDuration
            } else {
                dpValveDuration
            }

            when (picker.visibility) {
                View.VISIBLE -> {
                    picker.visibility = View.GONE
                    ivChevron3.rotation = 0f
                }

                // Opening a duration picker closes only the start time picker. The protection
                // picker is left as it was.
                View.GONE -> {
                    tpStartTime.visibility = View.GONE
                    picker.visibility = View.VISIBLE
                    ivChevron1.rotation = 0f
                    ivChevron3.rotation = 90f
                }
            }
        }

        // The volume is edited in a dialog seeded with tempWaterVolume. WaterVolumeConfirmListener
        // receives this fragment, and DialogTask is started on a separate thread with the dialog.
        rlVolume.setOnClick {
            val context = getFragmentContext()
            val volumeDialogBuilder = WaterVolumeDialog.DialogBuilder(context)
            volumeDialogBuilder.setHint(0, TextManager.TextLookup.getText(StringKey.PLAN_WATER_VOLUME_HINT))
            volumeDialogBuilder.setVolume(tempPlan.tempWaterVolume)
            volumeDialogBuilder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                WaterVolumeConfirmListener(this)
            )
            val waterVolumeDialog = volumeDialogBuilder.dialog
            waterVolumeDialog.show()
            Thread(DialogTask(this, 6, waterVolumeDialog)).start()
        }

        rlProtectTime.setOnClick {
            // 根据当前状态打开或关闭最大持时选择器
            when (dpProtectTime.visibility) {
                View.VISIBLE -> {
                    dpProtectTime.visibility = View.GONE
                    ivChevron7.rotation = 0f
                }

                // Opening the protection picker closes only the start time picker, so a duration
                // picker may stay open beside it.
                View.GONE -> {
                    tpStartTime.visibility = View.GONE
                    dpProtectTime.visibility = View.VISIBLE
                    ivChevron1.rotation = 0f
                    ivChevron7.rotation = 90f
                }
            }
        }

        // 选择重复方式
        rlRepeat.setOnClick {
            RepeatDialog(
                getFragmentContext(),
                0,
                tempPlan.repeatMode,
                RepeatSelectListener(this)
            ).show()
        }

        // 选择运行模式
        rlMode.setOnClick {
            ModeSelectDialog(
                getFragmentContext(),
                0,
                tempPlan.mode,
                ModeSelectListener(this)
            ).show()
        }

        // 选择计划类型（运行时间/运行水量）
        rlType.setOnClick {
            // The control mode is converted to PlanBeanNew's enum by constant name. valueOf throws
            // IllegalArgumentException if a name in PlanBean's enum has no match there.
            PlanTypeDialog(
                getFragmentContext(),
                PlanBeanNew.PlanControlMode.valueOf(tempPlan.planControlMode.name),
                PlanTypeSelectListener(this)
            ).show()
        }

        // A start time change updates tempPlan at once and redraws the label. It uses the 12-hour
        // form when the home's timeUnit is 1, and the 24-hour form otherwise.
        tpStartTime.setMListener(object : HGTimePicker.OnTimeChangedListener {
            override fun onTimeChanged(hour: Int, minute: Int) {
                tempPlan.hour = hour
                tempPlan.minute = minute
                if (Business.mHome?.timeUnit == 1) {
                    tvTime.text = tempPlan.getStartTime(true)
                } else {
                    tvTime.text = tempPlan.getStartTime(false)
                }
            }
        })

        // Valve duration is stored in seconds from hours and minutes. For example, 1 h 15 min
        // gives 15*60 + 3600 = 4500.
        dpValveDuration.setMListener(object : HGValveDurationPicker.OnDurationChangedListener {
            override fun onDurationChanged(hour: Int, minute: Int) {
                tempPlan.duration = minute * 60 + hour * 60 * 60
                tvDuration.text = tempPlan.getDurationTime()
            }
        })

        // Pump duration is stored in seconds from minutes and seconds. For example, 2 min 30 s
        // gives 150.
        dpPumpDuration.setMListener(object : HGPumpDurationPicker.OnDurationChangedListener {
            override fun onDurationChanged(minute: Int, second: Int) {
                tempPlan.duration = minute * 60 + second
                tvDuration.text = tempPlan.getDurationTime()
            }
        })

        // Maximum protection time uses the same hours-and-minutes to seconds conversion into
        // tempMaxProtectTime. For example, 2 h 0 min gives 7200.
        dpProtectTime.setMListener(object : HGValveDurationPicker.OnDurationChangedListener {
            override fun onDurationChanged(hour: Int, minute: Int) {
                tempPlan.tempMaxProtectTime = minute * 60 + hour * 60 * 60
                tvProtectTime.text = tempPlan.getProtectTime()
            }
        })
    }

    /**
     * Reloads subDevice from Business and finishes the hosting activity when either the main
     * device or the sub-device is missing. finish() does not stop the caller, so onCreate and
     * refreshViews carry on with subDevice possibly null and depend on their own null checks.
     */
    fun loadDevice() {
        val mainDevice = Business.getMainDevice(mid)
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
     * Formats seconds as minutes plus seconds with localised unit words and no spaces, leaving out
     * a zero part. 125 gives 2, the minute unit, 5 and the second unit, while 60 gives only the
     * minute part. Any value whose two parts are both not positive, such as 0 or -5, gives 0 with
     * the second unit.
     */
    fun formatDuration(duration: Int): String {
        val minute = duration / 60
        val second = duration % 60

        val minuteText = if (minute > 0) {
            "$minute${TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S)}"
        } else {
            ""
        }
        val secondText = if (second > 0) {
            "$second${TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)}"
        } else {
            ""
        }

        var total = minuteText + secondText
        if (total.isEmpty()) {
            total = "0${TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)}"
        }
        return total
    }

    /**
     * Redraws every value from tempPlan and shows or hides rows by mode and control type. It is
     * called from initViews and onResume, and loads the device first. It never changes tempPlan;
     * its only change to state is clearing volumeEnabled for old firmware.
     */
    fun refreshViews() {
        loadDevice()
        // 开始时间
        if (Business.mHome?.timeUnit == 1) {
            // The home's timeUnit 1 selects the 12-hour label and picker. Any other value, or no
            // loaded home, gives 24-hour.
            tvTime.text = tempPlan.getStartTime(true)
            tpStartTime.set12Hour(true)
        } else {
            tvTime.text = tempPlan.getStartTime(false)
            tpStartTime.set12Hour(false)
        }
        // 重复模式
        tvRepeat.text = tempPlan.getRepeatTime()
        tvMode.text = tempPlan.getModeName()

        // Mode 2 shows the mist rows, but only when subDevice is loaded. With no device, the mist
        // layout keeps whatever visibility it already had.
        if (tempPlan.mode == 2) {
            // 雾化模式（显示雾化时间和间歇时长）
            subDevice?.let { subDevice ->
                llMistMode.visibility = View.VISIBLE

                val param =
                    ControllerPortParam.getPortParam(subDevice.getPortParamByPort(port))
                // Without a port parameter, the mist time falls back to 10 and the interval to 30.
                // Both are seconds, since formatDuration reads them that way.
                tvMistTimeValue.text = formatDuration(param?.mistTime ?: 10)
                tvIntervalValue.text = formatDuration(param?.mistInterval ?: 30)

                // Each value is rebuilt as a span over its whole text, so a tap anywhere on it
                // reaches MistModeLinkSpan or SecondMistModeLinkSpan. LinkMovementMethod is set so
                // the TextView passes taps on to its spans.
                val spannableString = SpannableStringBuilder()
                spannableString.append(tvMistTimeValue.text.toString())

                // 雾化时间点击事件
                spannableString.setSpan(
                    MistModeLinkSpan(subDevice, this@PlanSettingsFragment),
                    0,
                    tvMistTimeValue.text.length,
                    0
                )

                tvMistTimeValue.movementMethod = LinkMovementMethod.getInstance()
                tvMistTimeValue.setText(spannableString, TextView.BufferType.SPANNABLE)

                // 雾化间隔时长点击事件
                spannableString.clear()
                // The same builder is cleared and reused for the interval text, with a span for
                // the interval value.
                spannableString.append(tvIntervalValue.text.toString())
                spannableString.setSpan(
                    SecondMistModeLinkSpan(subDevice, this@PlanSettingsFragment),
                    0,
                    tvIntervalValue.text.length,
                    0
                )
                tvIntervalValue.movementMethod = LinkMovementMethod.getInstance()
                tvIntervalValue.setText(spannableString, TextView.BufferType.SPANNABLE)
            }
        } else {
            llMistMode.visibility = View.GONE
        }

        // 更新时间选择器
        tpStartTime.setTime(tempPlan.hour, tempPlan.minute)
        // MODE_DURATION shows the duration row and seeds the matching picker. Every other control
        // mode shows the volume row and the protection time instead, and tvType gets the matching
        // label.
        if (tempPlan.planControlMode == PlanBean.PlanControlMode.MODE_DURATION) {
            llVolume.visibility = View.GONE
            llDuration.visibility = View.VISIBLE
            ViewUtilsKt.setTextFromResult(
                TextManager.TextLookup,
                StringKey.PLAN_SETTINGS_DURATION,
                tvType
            )
            tvDuration.text = tempPlan.getDurationTime()
            // The pump picker is seeded in minutes and seconds, so 150 gives 2 and 30. The valve
            // picker uses hours and minutes, so 4500 gives 1 and 15, and any leftover seconds are
            // dropped.
            if (subDevice != null && subDevice!!.pcode == DeviceModels.pump.pcode) {
                dpPumpDuration.setDuration(
                    tempPlan.duration / 60,
                    tempPlan.duration % 60
                )
            } else {
                dpValveDuration.setDuration(
                    tempPlan.duration / 60 / 60,
                    tempPlan.duration / 60 % 60
                )
            }
        } else {
            llVolume.visibility = View.VISIBLE
            llDuration.visibility = View.GONE
            ViewUtilsKt.setTextFromResult(
                TextManager.TextLookup,
                StringKey.PLAN_WATER_VOLUME,
                tvType
            )
            // volumeUnit 0 shows litres. A whole number prints without decimals (12.0 gives 12);
            // otherwise the value is rounded half-up to one decimal through its string form (12.25
            // gives 12.3).
            tvVolume.text = if (Business.mHome?.volumeUnit == 0) {
                if (tempPlan.tempWaterVolume == floor(tempPlan.tempWaterVolume.toDouble())
                        .toFloat()
                ) {
                    "${tempPlan.tempWaterVolume.toInt()}${TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L)}"
                } else {
                    "${
                        BigDecimal(tempPlan.tempWaterVolume.toString()).setScale(
                            1,
                            BigDecimal.ROUND_HALF_UP
                        )
                    }${TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L)}"
                }
            } else {
                // 升转加仑
                var gal =
                    BigDecimal((tempPlan.tempWaterVolume * 0.2642f).toString()).setScale(
                        1,
                        BigDecimal.ROUND_HALF_UP
                    ).toFloat()
                // Any other unit shows gallons: litres times 0.2642, rounded half-up to one
                // decimal, then capped at 1585. For example, 10 L gives 2.642 and shows 2.6, while
                // 6000 L gives 1585.2 and shows 1585.
                if (gal > 1585f) {
                    gal = 1585f
                }
                // A whole gallon figure prints without decimals, and any other figure with one
                // decimal.
                if (gal == floor(gal.toDouble()).toFloat()) {
                    "${gal.toInt()}${TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)}"
                } else {
                    "${
                        BigDecimal(gal.toString()).setScale(
                            1,
                            BigDecimal.ROUND_HALF_UP
                        )
                    }${TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)}"
                }
            }

            // 安全保护
            tvProtectTime.text = tempPlan.getProtectTime()
            // The protection picker is seeded in hours and minutes, so 5400 seconds gives 1 and
            // 30.
            dpProtectTime.setDuration(
                tempPlan.tempMaxProtectTime / 60 / 60,
                tempPlan.tempMaxProtectTime / 60 % 60
            )
        }

        // The firmware check runs only while both the type and volume rows are visible and a
        // device is loaded. A model whose rows initViews hid is therefore never checked. Once this
        // check hides the rows, later refreshes skip it, but volumeEnabled stays false.
        if (rlType.visibility == View.VISIBLE) {
            // 版本过低检测
            if (rlVolume.visibility == View.VISIBLE && subDevice != null) {
                // The legacy volume controller with softVer 9 or lower loses volume plans:
                // volumeEnabled is cleared and both rows are hidden. A null softVer counts as -1,
                // so it also qualifies. A softVer that is not a number throws
                // NumberFormatException, which is caught and leaves everything unchanged.
                try {
                    // 根据版本
                    if (subDevice!!.modelCode == DeviceModels.legacyVolumeController.modelCode && (subDevice!!.softVer?.toInt()
                            ?: -1) <= 9
                    ) {
                        volumeEnabled = false
                        rlVolume.visibility = View.GONE
                        rlType.visibility = View.GONE
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads the arguments, loads the device and builds tempPlan before any view exists. Missing
     * string arguments become empty strings and planIndex becomes -1, while addr and port become
     * 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        planIndex = requireArguments().getInt("planIndex", -1)
        data = requireArguments().getString("data", "")
        loadDevice()

        val type = if (subDevice != null && subDevice!!.pcode == DeviceModels.pump.pcode) {
            // 加压泵
            PlanBean.PlanType.TYPE_PUMP
        } else {
            PlanBean.PlanType.TYPE_CONTROLLER
        }

        // A data string that parses gives the plan being edited; otherwise a default is used, with
        // a 30-second duration for a pump. isPlanUnchanged builds the same defaults, so the two
        // must be changed together or an untouched new plan will read as edited.
        tempPlan = PlanBean.getPlanByParam(data, port) ?: if (subDevice != null && subDevice!!.pcode == DeviceModels.pump.pcode) {
            // 默认计划
            PlanBean(duration = 30, port = port)
        } else {
            // 默认计划
            PlanBean(port = port)
        }

        // The type always follows the device, replacing whatever the parsed data held. MID, iotId
        // and addr from the arguments are stamped on as well.
        tempPlan.type = type
        if (subDevice != null && subDevice!!.pcode == DeviceModels.pump.pcode) {
            tempPlan.type = PlanBean.PlanType.TYPE_PUMP
        } else {
            tempPlan.type = PlanBean.PlanType.TYPE_CONTROLLER
        }
        tempPlan.MID = mid
        tempPlan.iotId = iotId
        tempPlan.addr = addr
    }

    /**
     * Attaches this fragment to the presenter as its view, fills every fixed label with localised
     * text and redraws, so these run again each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        getPresenter().mView = this

        ViewUtilsKt.setTextFromResult(
            TextManager.TextLookup,
            StringKey.PLAN_SETTINGS_TITLE,
            tvTitle
        )

        tvStartTime.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_STARTING_TIME)
        tvDurationTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_DURATION)
        tvVolumeTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_WATER_VOLUME)
        tvRepeatTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT)
        tvModeTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_MODE)
        tvHint.text = TextManager.TextLookup.getText(StringKey.MIST_MODE_HINT_1)
        tvMistMode.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_MIST_MODE)

        // 中文使用全角冒号
        val maohao = if (Business.language == "zh-CN") "\uff1a" else ":"
        tvMistTime.text = "${TextManager.TextLookup.getText(StringKey.MIST_MODE_MIST)}${maohao}"
        tvInterval.text = "${TextManager.TextLookup.getText(StringKey.MIST_MODE_INTERVAL)}${maohao}"
        tvProtectTimeTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_MAX_DURATION)
        tvTypeTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_TYPE)

        refreshViews()
    }

    /**
     * Handles only the back key, with the same flow as btnBack. Returning true consumes the key,
     * while returning false for any other key leaves it to be handled elsewhere.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        }
        if (isPlanUnchanged(0)) {
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            MiscUtils.showHintDialog(
                TextManager.TextLookup,
                StringKey.SAVE_HINT,
                builder
            )
            // Discard dismisses the prompt before popBackStack(). Save goes through the same checks as the
            // save button.
            builder.setNegativeButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                it.dismiss()
                popBackStack()
            }
            builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                savePlan(this)
            }
            builder.create().show()
        } else {
            popBackStack()
        }

        return true
    }

    override fun onRainDelaySelected(option: RainDelaySelectDialog.Duration) {}

    /**
     * Closes the screen after a successful save.
     */
    override fun onPlanSaved() {
        popBackStack()
    }

    // 检查当前计划是否与本通道其他计划时间重叠
    fun isPlanOverlapping(subDevice: SubDevice): Boolean {
        // Reads the port's plans back from subDevice, so savePlan must write the merged string
        // first. Types are first reset from the device code, because the unit below depends on
        // them. The edited entry is removed: the last one for a new plan, or the one at planIndex
        // otherwise. It supplies only its repeatMode, and every time compared comes from tempPlan.
        // Controller plans are measured in minutes and pump plans in seconds, chosen by the other
        // plan's type.
        val plans = PlanBean.getPlansByParam(subDevice.getPlanParamByPort(port), port)

        // 更改计划类型
        if (subDevice.pcode == DeviceModels.pumpDevice().productCode()) {
            // 加压泵
            if (plans != null) {
                for (plan in plans) {
                    plan.type = PlanBean.PlanType.TYPE_PUMP
                }
            }
        } else {
            if (plans != null) {
                for (plan in plans) {
                    plan.type = PlanBean.PlanType.TYPE_CONTROLLER
                }
            }
        }

        // A port string that does not parse (null list) can never overlap.
        if (plans != null) {
            // 取出正在编辑的计划，剩余计划用于比较
            val editingPlan: PlanBean
            if (planIndex == -1) {
                editingPlan = plans[plans.size - 1]
                plans.removeAt(plans.size - 1)
            } else {
                editingPlan = plans[planIndex]
                plans.removeAt(planIndex)
            }
            val plansForAnalysis = ArrayList(plans)

            // Which pairs are compared, and whether wrapping past midnight is considered, depends
            // on both repeat modes. A repeatMode outside 1 to 4 never overlaps.
            when (editingPlan.repeatMode) {
                1 -> {
                    // Repeat mode 1 is compared with every other plan, whatever that plan's own
                    // mode is.
                    for (p in plansForAnalysis) {
                        if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                            // 以分钟计
                            val startA = tempPlan.hour * 60 + tempPlan.minute
                            // A plan whose waterVolume equals 1f spans its tempMaxProtectTime;
                            // otherwise it spans its duration. The seconds are cut down to whole
                            // minutes, so 90 seconds counts as 1 minute and 59 seconds as none.
                            val endA =
                                startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                            val startB = p.hour * 60 + p.minute
                            val endB =
                                startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                            // The four checks test interval overlap: B starts inside A, B ends
                            // inside A, A starts inside B, or A ends inside B. Back-to-back plans
                            // do not clash. A at 06:00 for 30 min is 360..390, and B starting at
                            // 06:30 begins at 390, so none of the four checks holds.
                            if (startA <= startB && startB < endA) return true
                            if (startA + 1 <= endB && endB <= endA) return true
                            if (startB <= startA && startA < endB) return true
                            if (startB + 1 <= endA && endA <= endB) return true
                            // 跨天
                            if (endA > 24 * 60 && endA - 24 * 60 >= startB + 1) return true
                            if (endB > 24 * 60 && endB - 24 * 60 >= startA + 1) return true
                        } else {
                            // 以秒计
                            val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                            // Pump plans use the same checks in seconds, with 86400 as the day.
                            // The raw duration is used, with no waterVolume choice.
                            val endA = startA + tempPlan.duration
                            val startB = p.hour * 60 * 60 + p.minute * 60
                            val endB = startB + p.duration
                            if (startA <= startB && startB < endA) return true
                            if (startA + 1 <= endB && endB <= endA) return true
                            if (startB <= startA && startA < endB) return true
                            if (startB + 1 <= endA && endA <= endB) return true
                            if (endA > 86400 && endA - 86400 >= startB + 1) return true
                            if (endB > 86400 && endB - 86400 >= startA + 1) return true
                        }
                    }
                    return false
                }

                2 -> {
                    // Repeat mode 2 uses the same-day checks with wrapping against modes 1, 2 and
                    // 4. Against mode 3, it tests only the case where exactly one plan crosses
                    // midnight.
                    for (p in plansForAnalysis) {
                        when (p.repeatMode) {
                            1, 2, 4 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    if (startA <= startB && startB < endA) return true
                                    if (startA + 1 <= endB && endB <= endA) return true
                                    if (startB <= startA && startA < endB) return true
                                    if (startB + 1 <= endA && endA <= endB) return true
                                    if (endA > 24 * 60 && endA - 24 * 60 >= startB + 1) return true
                                    if (endB > 24 * 60 && endB - 24 * 60 >= startA + 1) return true
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    if (startA <= startB && startB < endA) return true
                                    if (startA + 1 <= endB && endB <= endA) return true
                                    if (startB <= startA && startA < endB) return true
                                    if (startB + 1 <= endA && endA <= endB) return true
                                    if (endA > 86400 && endA - 86400 >= startB + 1) return true
                                    if (endB > 86400 && endB - 86400 >= startA + 1) return true
                                }
                            }

                            3 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    // 仅一个计划跨天时，将另一个计划顺延一天后比较
                                    if ((endA > 24 * 60) != (endB > 24 * 60)) {
                                        // The plan that does not cross midnight is shifted by a
                                        // day. For example, A at 23:30 for 60 min is 1410..1470,
                                        // and B at 00:10 for 30 min is 10..40. Shifted, B becomes
                                        // 1450..1480, and 1410 <= 1450 < 1470 reports a clash.
                                        // When neither plan or both plans cross midnight, the pair
                                        // is not tested at all.
                                        if (endA > 24 * 60) {
                                            val nextStartB = startB + 24 * 60
                                            val nextEndB = endB + 24 * 60
                                            if (startA <= nextStartB && nextStartB < endA) return true
                                            if (nextStartB + 1 <= endA && endA <= nextEndB) return true
                                        } else {
                                            val nextStartA = startA + 24 * 60
                                            val nextEndA = endA + 24 * 60
                                            if (startB <= nextStartA && nextStartA < endB) return true
                                            if (nextStartA + 1 <= endB && endB <= nextEndA) return true
                                        }
                                    }
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    // Seconds version of the same one-sided wrap test, with 86400
                                    // as one day.
                                    if ((endA > 86400) != (endB > 86400)) {
                                        if (endA > 86400) {
                                            val nextStartB = startB + 86400
                                            if (startA <= nextStartB && nextStartB < endA) return true
                                            if (nextStartB + 1 <= endA && endA <= endB + 86400) return true
                                        } else {
                                            val nextStartA = startA + 86400
                                            if (startB <= nextStartA && nextStartA < endB) return true
                                            if (nextStartA + 1 <= endB && endB <= endA + 86400) return true
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return false
                }

                3 -> {
                    // Repeat mode 3 uses the full checks with wrapping against modes 1 and 4, only
                    // the one-sided wrap against mode 2, and only the four same-day checks against
                    // mode 3.
                    for (p in plansForAnalysis) {
                        when (p.repeatMode) {
                            1, 4 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    if (startA <= startB && startB < endA) return true
                                    if (startA + 1 <= endB && endB <= endA) return true
                                    if (startB <= startA && startA < endB) return true
                                    if (startB + 1 <= endA && endA <= endB) return true
                                    if (endA > 24 * 60 && endA - 24 * 60 >= startB + 1) return true
                                    if (endB > 24 * 60 && endB - 24 * 60 >= startA + 1) return true
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    if (startA <= startB && startB < endA) return true
                                    if (startA + 1 <= endB && endB <= endA) return true
                                    if (startB <= startA && startA < endB) return true
                                    if (startB + 1 <= endA && endA <= endB) return true
                                    if (endA > 86400 && endA - 86400 >= startB + 1) return true
                                    if (endB > 86400 && endB - 86400 >= startA + 1) return true
                                }
                            }

                            // Against a mode 2 plan, only the case where exactly one plan crosses
                            // midnight is tested, as in mode 2 against mode 3.
                            2 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    if ((endA > 24 * 60) != (endB > 24 * 60)) {
                                        if (endA > 24 * 60) {
                                            val nextStartB = startB + 24 * 60
                                            val nextEndB = endB + 24 * 60
                                            if (startA <= nextStartB && nextStartB < endA) return true
                                            if (nextStartB + 1 <= endA && endA <= nextEndB) return true
                                        } else {
                                            val nextStartA = startA + 24 * 60
                                            val nextEndA = endA + 24 * 60
                                            if (startB <= nextStartA && nextStartA < endB) return true
                                            if (nextStartA + 1 <= endB && endB <= nextEndA) return true
                                        }
                                    }
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    if ((endA > 86400) != (endB > 86400)) {
                                        if (endA > 86400) {
                                            val nextStartB = startB + 86400
                                            if (startA <= nextStartB && nextStartB < endA) return true
                                            if (nextStartB + 1 <= endA && endA <= endB + 86400) return true
                                        } else {
                                            val nextStartA = startA + 86400
                                            if (startB <= nextStartA && nextStartA < endB) return true
                                            if (nextStartA + 1 <= endB && endB <= endA + 86400) return true
                                        }
                                    }
                                }
                            }

                            3 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    // Two mode 3 plans are compared within a single day only; a
                                    // span past midnight is not wrapped.
                                    if ((startA <= startB && startB < endA) ||
                                        (startA + 1 <= endB && endB <= endA) ||
                                        (startB <= startA && startA < endB) ||
                                        (startB + 1 <= endA && endA <= endB)
                                    ) {
                                        return true
                                    }
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    if ((startA <= startB && startB < endA) ||
                                        (startA + 1 <= endB && endB <= endA) ||
                                        (startB <= startA && startA < endB) ||
                                        (startB + 1 <= endA && endA <= endB)
                                    ) {
                                        return true
                                    }
                                }
                            }
                        }
                    }
                    return false
                }

                4 -> {
                    // In mode 4, a controller clash with a mode 1, 2 or 3 plan is only recorded in
                    // overlapping, and the loop goes on. Pump clashes and weekly clashes return at
                    // once. The final answer is true in every one of these cases.
                    var overlapping = false
                    for (p in plansForAnalysis) {
                        when (p.repeatMode) {
                            1, 2, 3 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    // Controller against mode 1, 2 or 3: the same-day checks and
                                    // the wrap test used in mode 1 each set the flag instead of
                                    // returning.
                                    if ((startA <= startB && startB < endA) || (startA + 1 <= endB && endB <= endA)) {
                                        overlapping = true
                                    }
                                    if ((startB <= startA && startA < endB) || (startB + 1 <= endA && endA <= endB)) {
                                        overlapping = true
                                    }
                                    if ((endA > 24 * 60 && endA - 24 * 60 >= startB + 1) ||
                                        (endB > 24 * 60 && endB - 24 * 60 >= startA + 1)
                                    ) {
                                        overlapping = true
                                    }
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    // Pump plans return at the first clash.
                                    if (startA <= startB && startB < endA) return true
                                    if (startA + 1 <= endB && endB <= endA) return true
                                    if (startB <= startA && startA < endB) return true
                                    if (startB + 1 <= endA && endA <= endB) return true
                                    if (endA > 86400 && endA - 86400 >= startB + 1) return true
                                    if (endB > 86400 && endB - 86400 >= startA + 1) return true
                                }
                            }

                            4 -> {
                                // 按星期展开为一周内的时间段（第一天的时间段再追加到周末之后）
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    // Each selected day d adds a pair: start = d*1440 plus the
                                    // start minute, and its end. Day 0 is added again 10080
                                    // minutes (seven days) later, so a span running past the last
                                    // day can meet it. For example, day 6 at 23:30 for 60 min is
                                    // 10050..10110. B on day 0 at 00:10 for 30 min is shifted to
                                    // 10090..10120, and 10050 <= 10090 < 10110 is a clash.
                                    val aList = ArrayList<Int>()
                                    for (day in tempPlan.repeatDay.indices) {
                                        if (tempPlan.repeatDay[day]) {
                                            val start = day * 1440 + (tempPlan.minute + tempPlan.hour * 60)
                                            val end = start + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                            aList.add(start)
                                            aList.add(end)
                                            if (day == 0) {
                                                aList.add(start + 10080)
                                                aList.add(end + 10080)
                                            }
                                        }
                                    }
                                    val bList = ArrayList<Int>()
                                    for (day in p.repeatDay.indices) {
                                        if (p.repeatDay[day]) {
                                            val start = day * 1440 + (p.minute + p.hour * 60)
                                            val end = start + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                            bList.add(start)
                                            bList.add(end)
                                            if (day == 0) {
                                                bList.add(start + 10080)
                                                bList.add(end + 10080)
                                            }
                                        }
                                    }
                                    // Every span of A is tested against every span of B with the
                                    // four overlap checks. No separate wrap test is applied here.
                                    for (aIndex in 0 until aList.size / 2) {
                                        val startA = aList[aIndex * 2]
                                        val endA = aList[aIndex * 2 + 1]
                                        for (bIndex in 0 until bList.size / 2) {
                                            val startB = bList[bIndex * 2]
                                            val endB = bList[bIndex * 2 + 1]
                                            if ((startA <= startB && startB < endA) ||
                                                (startA + 1 <= endB && endB <= endA) ||
                                                (startB <= startA && startA < endB) ||
                                                (startB + 1 <= endA && endA <= endB)
                                            ) {
                                                return true
                                            }
                                        }
                                    }
                                } else {
                                    // Seconds version: days are 86400 apart, and day 0 is repeated
                                    // 604800 seconds (seven days) later.
                                    val aList = ArrayList<Int>()
                                    for (day in tempPlan.repeatDay.indices) {
                                        if (tempPlan.repeatDay[day]) {
                                            val start = 86400 * day + tempPlan.minute * 60 + tempPlan.hour * 60 * 60
                                            val end = tempPlan.duration + start
                                            aList.add(start)
                                            aList.add(end)
                                            if (day == 0) {
                                                aList.add(start + 604800)
                                                aList.add(end + 604800)
                                            }
                                        }
                                    }
                                    val bList = ArrayList<Int>()
                                    for (day in p.repeatDay.indices) {
                                        if (p.repeatDay[day]) {
                                            val start = 86400 * day + p.minute * 60 + p.hour * 60 * 60
                                            val end = p.duration + start
                                            bList.add(start)
                                            bList.add(end)
                                            if (day == 0) {
                                                bList.add(start + 604800)
                                                bList.add(end + 604800)
                                            }
                                        }
                                    }
                                    for (aIndex in 0 until aList.size / 2) {
                                        val startA = aList[aIndex * 2]
                                        val endA = aList[aIndex * 2 + 1]
                                        for (bIndex in 0 until bList.size / 2) {
                                            val startB = bList[bIndex * 2]
                                            val endB = bList[bIndex * 2 + 1]
                                            if ((startA <= startB && startB < endA) ||
                                                (startA + 1 <= endB && endB <= endA) ||
                                                (startB <= startA && startA < endB) ||
                                                (startB + 1 <= endA && endA <= endB)
                                            ) {
                                                return true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // True when any controller clash with a mode 1, 2 or 3 plan was recorded
                    // above.
                    return overlapping
                }

                else -> return false
            }
        }
        // No parsable plans on the port means no overlap.
        return false
    }

    /**
     * Returns true when tempPlan differs from what the screen opened with, whatever the name says.
     * Back handling passes 0: a new plan is compared with the same default plan onCreate builds.
     * Any other checkMode answers true for a new plan without comparing. For an existing plan,
     * checkMode is ignored and tempPlan's serialisation is compared with data. Both sides are
     * serialised with the current volumeEnabled.
     */
    fun isPlanUnchanged(checkMode: Int): Boolean {
        if (data.isEmpty()) {
            if (checkMode != 0) {
                return true
            }
            val defaultPlan = if (subDevice != null && subDevice!!.pcode == DeviceModels.pump.pcode) {
                // Mirrors onCreate's defaults, 30 seconds for a pump. If either copy changes
                // alone, an untouched new plan would compare as different and show the save prompt
                // on back.
                PlanBean(duration = 30, port = port, type = PlanBean.PlanType.TYPE_PUMP)
            } else {
                PlanBean(port = port)
            }
            if (PlanBean.getParamByPlan(defaultPlan, volumeEnabled) != PlanBean.getParamByPlan(tempPlan, volumeEnabled)) {
                return true
            }
        } else if (data != PlanBean.getParamByPlan(tempPlan, volumeEnabled)) {
            return true
        }

        return false
    }

    // 查找与当前计划时间重叠的其他通道，没有则返回 -1
    fun findConflictingPort(subDevice: SubDevice): Int {
        // Checks tempPlan against the plans on every other port of subDevice, from 1 to
        // portNumber, and returns the first port that clashes, or -1. portNumber falls back to 1,
        // which leaves only the edited port and so nothing to check. Unlike isPlanOverlapping, the
        // wrap test here also requires the wrapped end to land inside the other plan. In repeat
        // mode 4, controller clashes with mode 1, 2 or 3 plans are only stored, and the search
        // goes on.
        val portNum = subDevice.portNumber ?: 1
        var conflictPort = -1
        for (portId in 1..portNum) {
            // The edited port is skipped; its own plans are checked by isPlanOverlapping in
            // savePlan's edit path.
            if (portId == port) continue

            // Each other port's plans are parsed fresh, and their type is reset from the device
            // code before comparing, because the minute or second unit below depends on it.
            val currentPortPlans =
                PlanBean.getPlansByParam(subDevice.getPlanParamByPort(portId), portId)
            // 更改计划类型
            if (subDevice.pcode == DeviceModels.pumpDevice().productCode()) {
                // 加压泵
                if (currentPortPlans != null) {
                    for (plan in currentPortPlans) {
                        plan.type = PlanBean.PlanType.TYPE_PUMP
                    }
                }
            } else {
                if (currentPortPlans != null) {
                    for (plan in currentPortPlans) {
                        plan.type = PlanBean.PlanType.TYPE_CONTROLLER
                    }
                }
            }

            // A port whose string does not parse into plans is skipped.
            if (currentPortPlans == null) continue

            // tempPlan's repeatMode picks the branch. A value outside 1 to 4 matches none, so no
            // port is reported for it.
            when (tempPlan.repeatMode) {
                1 -> {
                    for (p in currentPortPlans) {
                        // The other plan's type picks the unit for both plans. Controllers use
                        // minutes, with the waterVolume 1f choice of span; pumps use seconds with
                        // the raw duration.
                        if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                            // 以分钟计
                            val startA = tempPlan.hour * 60 + tempPlan.minute
                            val endA =
                                startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                            val startB = p.hour * 60 + p.minute
                            val endB =
                                startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                            // Same four interval checks as isPlanOverlapping, returning this port
                            // on the first hit.
                            if (startA <= startB && startB < endA) return portId
                            if (startA + 1 <= endB && endB <= endA) return portId
                            if (startB <= startA && startA < endB) return portId
                            if (startB + 1 <= endA && endA <= endB) return portId
                            // 跨天
                            if (endA > 24 * 60 && startB + 1 <= endA - 24 * 60 && endA - 24 * 60 <= endB) return portId
                            if (endB > 24 * 60 && startA + 1 <= endB - 24 * 60 && endB - 24 * 60 <= endA) return portId
                        } else {
                            // 以秒计
                            val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                            val endA = startA + tempPlan.duration
                            val startB = p.hour * 60 * 60 + p.minute * 60
                            val endB = startB + p.duration
                            if (startA <= startB && startB < endA) return portId
                            if (startA + 1 <= endB && endB <= endA) return portId
                            if (startB <= startA && startA < endB) return portId
                            if (startB + 1 <= endA && endA <= endB) return portId
                            // Pump plans use the same checks in seconds, with an 86400-second day.
                            if (endA > 86400 && startB + 1 <= endA - 86400 && endA - 86400 <= endB) return portId
                            if (endB > 86400 && startA + 1 <= endB - 86400 && endB - 86400 <= endA) return portId
                        }
                    }
                }

                // Mode 2 uses the full checks with wrapping against modes 1, 2 and 4, and only the
                // one-sided wrap against mode 3.
                2 -> {
                    for (p in currentPortPlans) {
                        when (p.repeatMode) {
                            1, 2, 4 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    if (startA <= startB && startB < endA) return portId
                                    if (startA + 1 <= endB && endB <= endA) return portId
                                    if (startB <= startA && startA < endB) return portId
                                    if (startB + 1 <= endA && endA <= endB) return portId
                                    if (endA > 24 * 60 && startB + 1 <= endA - 24 * 60 && endA - 24 * 60 <= endB) return portId
                                    if (endB > 24 * 60 && startA + 1 <= endB - 24 * 60 && endB - 24 * 60 <= endA) return portId
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    if (startA <= startB && startB < endA) return portId
                                    if (startA + 1 <= endB && endB <= endA) return portId
                                    if (startB <= startA && startA < endB) return portId
                                    if (startB + 1 <= endA && endA <= endB) return portId
                                    if (endA > 86400 && startB + 1 <= endA - 86400 && endA - 86400 <= endB) return portId
                                    if (endB > 86400 && startA + 1 <= endB - 86400 && endB - 86400 <= endA) return portId
                                }
                            }

                            3 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    // 仅一个计划跨天时，将另一个计划顺延一天后比较
                                    if ((endA > 24 * 60) != (endB > 24 * 60)) {
                                        // When A is the one that does not cross midnight, A is
                                        // shifted by a day instead. For example, A at 00:10 for 30
                                        // min becomes 1450..1480, B at 23:30 for 60 min is
                                        // 1410..1470, and 1410 <= 1450 < 1470 is a clash.
                                        if (endA > 24 * 60) {
                                            val nextStartB = startB + 24 * 60
                                            val nextEndB = endB + 24 * 60
                                            if (startA <= nextStartB && nextStartB < endA) return portId
                                            if (nextStartB + 1 <= endA && endA <= nextEndB) return portId
                                        } else {
                                            val nextStartA = startA + 24 * 60
                                            val nextEndA = endA + 24 * 60
                                            if (startB <= nextStartA && nextStartA < endB) return portId
                                            if (nextStartA + 1 <= endB && endB <= nextEndA) return portId
                                        }
                                    }
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    if ((endA > 86400) != (endB > 86400)) {
                                        if (endA > 86400) {
                                            val nextStartB = startB + 86400
                                            if (startA <= nextStartB && nextStartB < endA) return portId
                                            if (nextStartB + 1 <= endA && endA <= endB + 86400) return portId
                                        } else {
                                            val nextStartA = startA + 86400
                                            if (startB <= nextStartA && nextStartA < endB) return portId
                                            if (nextStartA + 1 <= endB && endB <= endA + 86400) return portId
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Mode 3 pairs as in isPlanOverlapping: wrap checks against modes 1 and 4, the
                // one-sided wrap against mode 2, and same-day checks only against mode 3.
                3 -> {
                    for (p in currentPortPlans) {
                        when (p.repeatMode) {
                            1, 4 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    if (startA <= startB && startB < endA) return portId
                                    if (startA + 1 <= endB && endB <= endA) return portId
                                    if (startB <= startA && startA < endB) return portId
                                    if (startB + 1 <= endA && endA <= endB) return portId
                                    if (endA > 24 * 60 && startB + 1 <= endA - 24 * 60 && endA - 24 * 60 <= endB) return portId
                                    if (endB > 24 * 60 && startA + 1 <= endB - 24 * 60 && endB - 24 * 60 <= endA) return portId
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    if (startA <= startB && startB < endA) return portId
                                    if (startA + 1 <= endB && endB <= endA) return portId
                                    if (startB <= startA && startA < endB) return portId
                                    if (startB + 1 <= endA && endA <= endB) return portId
                                    if (endA > 86400 && startB + 1 <= endA - 86400 && endA - 86400 <= endB) return portId
                                    if (endB > 86400 && startA + 1 <= endB - 86400 && endB - 86400 <= endA) return portId
                                }
                            }

                            // One-sided wrap only: when both plans or neither plan crosses
                            // midnight, this pair is never tested.
                            2 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    if ((endA > 24 * 60) != (endB > 24 * 60)) {
                                        if (endA > 24 * 60) {
                                            val nextStartB = startB + 24 * 60
                                            val nextEndB = endB + 24 * 60
                                            if (startA <= nextStartB && nextStartB < endA) return portId
                                            if (nextStartB + 1 <= endA && endA <= nextEndB) return portId
                                        } else {
                                            val nextStartA = startA + 24 * 60
                                            val nextEndA = endA + 24 * 60
                                            if (startB <= nextStartA && nextStartA < endB) return portId
                                            if (nextStartA + 1 <= endB && endB <= nextEndA) return portId
                                        }
                                    }
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    if ((endA > 86400) != (endB > 86400)) {
                                        if (endA > 86400) {
                                            val nextStartB = startB + 86400
                                            if (startA <= nextStartB && nextStartB < endA) return portId
                                            if (nextStartB + 1 <= endA && endA <= endB + 86400) return portId
                                        } else {
                                            val nextStartA = startA + 86400
                                            if (startB <= nextStartA && nextStartA < endB) return portId
                                            if (nextStartA + 1 <= endB && endB <= endA + 86400) return portId
                                        }
                                    }
                                }
                            }

                            // Two mode 3 plans use the same-day checks only, with no wrapping past
                            // midnight.
                            3 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    if ((startA <= startB && startB < endA) ||
                                        (startA + 1 <= endB && endB <= endA) ||
                                        (startB <= startA && startA < endB) ||
                                        (startB + 1 <= endA && endA <= endB)
                                    ) {
                                        return portId
                                    }
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    if ((startA <= startB && startB < endA) ||
                                        (startA + 1 <= endB && endB <= endA) ||
                                        (startB <= startA && startA < endB) ||
                                        (startB + 1 <= endA && endA <= endB)
                                    ) {
                                        return portId
                                    }
                                }
                            }
                        }
                    }
                }

                // Mode 4: a controller clash with a mode 1, 2 or 3 plan only sets conflictPort,
                // and the search goes on through later plans and ports. Pump clashes and weekly
                // clashes return the port at once.
                4 -> {
                    for (p in currentPortPlans) {
                        when (p.repeatMode) {
                            1, 2, 3 -> {
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    val startA = tempPlan.hour * 60 + tempPlan.minute
                                    val endA =
                                        startA + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                    val startB = p.hour * 60 + p.minute
                                    val endB =
                                        startB + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                    if ((startA <= startB && startB < endA) || (startA + 1 <= endB && endB <= endA)) {
                                        conflictPort = portId
                                    }
                                    if ((startB <= startA && startA < endB) || (startB + 1 <= endA && endA <= endB)) {
                                        conflictPort = portId
                                    }
                                    if ((endA > 24 * 60 && startB + 1 <= endA - 24 * 60 && endA - 24 * 60 <= endB) ||
                                        (endB > 24 * 60 && startA + 1 <= endB - 24 * 60 && endB - 24 * 60 <= endA)
                                    ) {
                                        conflictPort = portId
                                    }
                                } else {
                                    val startA = tempPlan.hour * 60 * 60 + tempPlan.minute * 60
                                    val endA = startA + tempPlan.duration
                                    val startB = p.hour * 60 * 60 + p.minute * 60
                                    val endB = startB + p.duration
                                    // A pump clash returns this port immediately, unlike the
                                    // controller case just above.
                                    if (startA <= startB && startB < endA) return portId
                                    if (startA + 1 <= endB && endB <= endA) return portId
                                    if (startB <= startA && startA < endB) return portId
                                    if (startB + 1 <= endA && endA <= endB) return portId
                                    if (endA > 86400 && startB + 1 <= endA - 86400 && endA - 86400 <= endB) return portId
                                    if (endB > 86400 && startA + 1 <= endB - 86400 && endB - 86400 <= endA) return portId
                                }
                            }

                            4 -> {
                                // 按星期展开为一周内的时间段（第一天的时间段再追加到周末之后）
                                if (p.type == PlanBean.PlanType.TYPE_CONTROLLER) {
                                    // Weekly spans in minutes, with day 0 repeated 10080 minutes
                                    // later to catch a span that crosses into the next week. Every
                                    // pair of spans then gets the four overlap checks.
                                    val aList = ArrayList<Int>()
                                    for (day in tempPlan.repeatDay.indices) {
                                        if (tempPlan.repeatDay[day]) {
                                            val start = day * 1440 + (tempPlan.minute + tempPlan.hour * 60)
                                            val end = start + (if (tempPlan.waterVolume == 1f) tempPlan.tempMaxProtectTime else tempPlan.duration) / 60
                                            aList.add(start)
                                            aList.add(end)
                                            if (day == 0) {
                                                aList.add(start + 10080)
                                                aList.add(end + 10080)
                                            }
                                        }
                                    }
                                    val bList = ArrayList<Int>()
                                    for (day in p.repeatDay.indices) {
                                        if (p.repeatDay[day]) {
                                            val start = day * 1440 + (p.minute + p.hour * 60)
                                            val end = start + (if (p.waterVolume == 1f) p.tempMaxProtectTime else p.duration) / 60
                                            bList.add(start)
                                            bList.add(end)
                                            if (day == 0) {
                                                bList.add(start + 10080)
                                                bList.add(end + 10080)
                                            }
                                        }
                                    }
                                    for (aIndex in 0 until aList.size / 2) {
                                        val startA = aList[aIndex * 2]
                                        val endA = aList[aIndex * 2 + 1]
                                        for (bIndex in 0 until bList.size / 2) {
                                            val startB = bList[bIndex * 2]
                                            val endB = bList[bIndex * 2 + 1]
                                            if ((startA <= startB && startB < endA) ||
                                                (startA + 1 <= endB && endB <= endA) ||
                                                (startB <= startA && startA < endB) ||
                                                (startB + 1 <= endA && endA <= endB)
                                            ) {
                                                return portId
                                            }
                                        }
                                    }
                                } else {
                                    // Same weekly expansion in seconds, with 604800 as the week
                                    // and 86400 between days.
                                    val aList = ArrayList<Int>()
                                    for (day in tempPlan.repeatDay.indices) {
                                        if (tempPlan.repeatDay[day]) {
                                            val start = 86400 * day + tempPlan.minute * 60 + tempPlan.hour * 60 * 60
                                            val end = tempPlan.duration + start
                                            aList.add(start)
                                            aList.add(end)
                                            if (day == 0) {
                                                aList.add(start + 604800)
                                                aList.add(end + 604800)
                                            }
                                        }
                                    }
                                    val bList = ArrayList<Int>()
                                    for (day in p.repeatDay.indices) {
                                        if (p.repeatDay[day]) {
                                            val start = 86400 * day + p.minute * 60 + p.hour * 60 * 60
                                            val end = p.duration + start
                                            bList.add(start)
                                            bList.add(end)
                                            if (day == 0) {
                                                bList.add(start + 604800)
                                                bList.add(end + 604800)
                                            }
                                        }
                                    }
                                    for (aIndex in 0 until aList.size / 2) {
                                        val startA = aList[aIndex * 2]
                                        val endA = aList[aIndex * 2 + 1]
                                        for (bIndex in 0 until bList.size / 2) {
                                            val startB = bList[bIndex * 2]
                                            val endB = bList[bIndex * 2 + 1]
                                            if ((startA <= startB && startB < endA) ||
                                                (startA + 1 <= endB && endB <= endA) ||
                                                (startB <= startA && startA < endB) ||
                                                (startB + 1 <= endA && endA <= endB)
                                            ) {
                                                return portId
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
        // This is -1 unless a mode 4 controller clash was recorded, in which case it is the last
        // port recorded.
        return conflictPort
    }

}
