/*
 * Edits the two mist-mode durations of one controller port, the mist time and the pause interval,
 * each chosen on a collapsible minute/second picker. onCreate reads the arguments and parses the
 * port parameters, initView binds views and loads the stored seconds into the pickers as a
 * baseline, and initData wires clicks and picker listeners that refresh the summary labels. Every
 * save goes through the companion saveSettings, which pops when nothing changed and rejects values
 * below 5. Otherwise it either updates the stored sub-device through the presenter when
 * launcherType is 1, or posts an event back to ControllerSettingsFragment.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.device.ControllerSettingsPresenter
import app.device.mvp.ControllerSettingsView
import app.dialog.MiscUtils
import app.helpers.AppUtils
import text.StringKey
import app.text.TextManager
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.charToBuilder
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGValveDurationPicker
import app.ui.ClickBinder

import org.greenrobot.eventbus.EventBus
class MistModeSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter>(), ControllerSettingsView {
    private lateinit var intervalChevron: ImageView
    private lateinit var mistChevron: ImageView
    private lateinit var btnBack: ImageButton
    private lateinit var rlMistTime: RelativeLayout
    private lateinit var rlMistInterval: RelativeLayout
    private lateinit var dpInterval: HGValveDurationPicker
    private lateinit var dpMist: HGValveDurationPicker
    private lateinit var btnSave: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvMistTime: TextView
    private lateinit var tvInterval: TextView
    private lateinit var tvMistInterval: TextView
    private lateinit var tvTime: TextView

    /**
     * Baseline mist time in seconds, as initView splits it with /60 and %60; back navigation and
     * saveSettings compare the picker value against it to detect unsaved changes.
     */
    private var mistTime: Int = 10
    /**
     * Baseline interval in seconds, used like mistTime for change detection and overwritten in
     * initView when portParam is present.
     */
    private var mistInterval: Int = 0x1E  // 30
    /**
     * Parsed from the "data" argument in onCreate; when it is null the defaults above stay, and a
     * launcherType 1 save writes nothing because its let block is skipped.
     */
    private var portParam: ControllerPortParam? = null
    /**
     * Read from the arguments only when launcherType is 1, together with mainDeviceId, to look up
     * the sub-device to update.
     */
    private var subAddress: Int = 1
    private var mainDeviceId: String = ""
    /**
     * A value of 1 makes saveSettings update the stored sub-device itself; any other value hands
     * the new values back through an EventBus message instead.
     */
    private var launcherType: Int = 0
    /**
     * Port index sent with every posted message and passed to setPortParam.
     */
    private var port: Int = 1
    private var dataString: String = ""

    override fun onSubDeviceDeleted() {
    }

    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
    }

    /**
     * Handles the hardware back key the same way as btnBack. It returns true whether it pops or
     * shows the dialog, so the back press is consumed, and returns false for any other key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.launcherType == 1) {
                val _mistTime = dpMist.getValue()
                val mistDurationVal: Int = dpInterval.getValue()

                // Unsaved-change check: the dialog only appears when launcherType is 1 and at
                // least one picker differs from the loaded baseline.
                if (mistTime == _mistTime && mistInterval == mistDurationVal) {
                    popBackStack()
                } else {
                    val createHintDialogBuilder = HintDialog.DialogBuilder(
                        this.appContext
                    )
                    MiscUtils.showHintDialog(
                        TextManager.lookup,
                        StringKey.SAVE_HINT,
                        createHintDialogBuilder
                    )
                    createHintDialogBuilder.setCancelListener(
                        TextManager.lookup.getText(
                            StringKey.BUTTON_DISCARD_TEXT
                        )
                    ) { dialog ->
                        dialog.dismiss()
                        this.popBackStack()
                    }
                    createHintDialogBuilder.setConfirmListener(
                        TextManager.lookup.getText(
                            StringKey.BUTTON_SAVE_TEXT
                        )
                    ) {
                        // Saving from the dialog goes through saveSettings, so the same 5-second
                        // minimum and the same save paths apply.
                        MistModeSettingsFragment.saveSettings(this)
                    }
                    createHintDialogBuilder.fitHintGravity(false).show()
                }
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    override fun onSubDeviceUpdated() {
        // Runs as the view callback after a sub-device update. It posts SET_MIST_PARAM with the
        // current picker values and the port to ControllerSettingsFragment and then pops, which is
        // where the launcherType 1 save path ends.
        val miostDistTimeVal = dpMist.getValue()
        val intervalVal = dpInterval.getValue()
        val msg = UtilityHelper.createEventMsg("ControllerSettingsFragment")
        msg.action = Action.SET_MIST_PARAM
        msg.setData1(miostDistTimeVal)
        msg.setData2(intervalVal)
        msg.setData3(this.port)
        EventBus.getDefault().post(msg)
        popBackStack()
    }

    override fun initData() {
        // Same unsaved-change logic as onKeyDown, bound to the on-screen back button.
        ClickBinder.bindClick(this.btnBack) {
            if (launcherType == 1) {
                val _mistDistTimeVal = dpMist.getValue()
                val _intervalVal = dpInterval.getValue()

                if (mistTime == _mistDistTimeVal && mistInterval == _intervalVal) {
                    popBackStack()
                } else {
                    val createHintDialogBuilder = HintDialog.DialogBuilder(this.appContext)
                    MiscUtils.showHintDialog(
                        TextManager.lookup,
                        StringKey.SAVE_HINT,
                        createHintDialogBuilder
                    )
                    createHintDialogBuilder.setCancelListener(
                        TextManager.lookup.getText(
                            StringKey.BUTTON_DISCARD_TEXT
                        )
                    ) { dialog ->
                        dialog.dismiss()
                        this.popBackStack()
                    }
                    createHintDialogBuilder.setConfirmListener(
                        TextManager.lookup.getText(
                            StringKey.BUTTON_SAVE_TEXT
                        )
                    ) {
                        MistModeSettingsFragment.saveSettings(this)
                    }
                    createHintDialogBuilder.fitHintGravity(false).show()
                }
            } else {
                popBackStack()
            }
        }

        ClickBinder.bindClick(btnSave) {
            MistModeSettingsFragment.saveSettings(this)
        }

        // Accordion behaviour: opening the mist picker collapses the interval picker, and a
        // chevron rotated to 90 marks the open row. A picker that is INVISIBLE matches neither
        // branch, so clicking leaves it unchanged.
        ClickBinder.bindClick(rlMistTime) {
            val mistTimeVisibility = dpMist.getVisibility()
            if (mistTimeVisibility != View.VISIBLE) {
                if (mistTimeVisibility == View.GONE) {
                    dpMist.setVisibility(View.VISIBLE)
                    mistChevron.setRotation(90.0f)
                    dpInterval.setVisibility(View.GONE)
                    intervalChevron.setRotation(0.0f)
                }
            } else {
                dpMist.setVisibility(View.GONE)
                mistChevron.setRotation(0.0f)
            }
        }

        // Mirror of the mist row: opening the interval picker collapses the mist picker.
        ClickBinder.bindClick(rlMistInterval) {
            val timeToChange = dpInterval.getVisibility()
            if (timeToChange != View.VISIBLE) {
                if (timeToChange == View.GONE) {
                    dpInterval.setVisibility(View.VISIBLE)
                    intervalChevron.setRotation(90.0f)
                    dpMist.setVisibility(View.GONE)
                    mistChevron.setRotation(0.0f)
                }
            } else {
                dpInterval.setVisibility(View.GONE)
                intervalChevron.setRotation(0.0f)
            }
        }

        // Each picker refreshes only its own label; selector 1 targets tvTime and selector 2
        // targets tvInterval.
        dpMist.setMListener(object : HGValveDurationPicker.OnDurationChangedListener {
            override fun onDurationChanged(minute: Int, second: Int) {
                updateTimeText(minute, second, 1)
            }
        })

        val confirmText = object : HGValveDurationPicker.OnDurationChangedListener {
            override fun onDurationChanged(minute: Int, second: Int) {
                updateTimeText(minute, second, 2)
            }
        }

        this.dpInterval.setMListener(confirmText)
    }

    override fun initView() {
        // The presenter is created here and its view is set again in onResume.
        this.presenter =  ControllerSettingsPresenter()
        presenter.view = this
        dpMist = requireView().findViewById(R.id.dpMist)
        dpInterval = requireView().findViewById(R.id.dpInterval)
        btnSave = requireView().findViewById(R.id.btnSave)
        rlMistInterval = requireView().findViewById(R.id.rlMistInterval)
        rlMistTime = requireView().findViewById(R.id.rlMistTime)
        mistChevron = requireView().findViewById(R.id.ivChevron1)
        intervalChevron = requireView().findViewById(R.id.ivChevron2)
        tvTitle = requireView().findViewById(R.id.tvTitle)

        tvTime = requireView().findViewById(R.id.tvTime)
        tvMistInterval = requireView().findViewById(R.id.tvMistInterval)
        tvInterval = requireView().findViewById(R.id.tvInterval)
        tvMistTime = requireView().findViewById(R.id.tvMistTime)
        btnBack = requireView().findViewById(R.id.btnBack)

        // Stored values replace the defaults, and the null fallbacks repeat the field defaults of
        // 10 and 30 seconds.
        if (this.portParam != null) {
            mistTime = portParam?.mistTime ?: 10
            mistInterval = portParam?.mistInterval ?: 30
        }

        // Splits stored seconds for the picker, so 75 becomes 1 minute and 15 seconds.
        val minutes = mistTime / 60
        val seconds = mistTime % 60
        dpMist.setValues(minutes, seconds)
        updateTimeText(minutes, seconds, 1)

        val minutes2 = mistInterval / 60
        val seconds2 = mistInterval % 60
        dpInterval.setValues(minutes2, seconds2)
        updateTimeText(minutes2, seconds2, 2)

        // The mist picker starts expanded; the interval picker keeps the visibility from the
        // layout.
        dpMist.setVisibility(View.VISIBLE)
        mistChevron.setRotation(90.0f)
    }

    /**
     * Builds a duration label that leaves out zero parts. For example, (2, 0) gives only the
     * minute part and (0, 45) only the second part. The latest argument picks the target view, and
     * values other than 1 or 2 update nothing.
     */
    private fun updateTimeText(
        first: Int,
        second: Int,
        latest: Int,
    ) {
        var str = ""
        val sb2 = AppUtils.newBuilderWith(if (first > 0) AppUtils.appendMappedName(TextManager.lookup, StringKey.TIME_MINUTE_S, UtilityHelper.intToBuilder(first)) else "")
        if (second > 0) {
            str = AppUtils.appendMappedName(TextManager.lookup, StringKey.TIME_SECOND_S, UtilityHelper.intToBuilder(second))
        }
        val sb3 = sb2.append(str).toString()
        // Show "0 seconds" when both parts are zero
        val l = if (sb3.length == 0) {
            AppUtils.appendMappedName(TextManager.lookup, StringKey.TIME_SECOND_S, charToBuilder('0'))
        } else {
            sb3
        }

        if (latest == 1) {
            tvTime.setText(l)
        } else if (latest == 2) {
            tvInterval.setText(l)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments; a missing "port"
        // or "launcher_type" reads as 0.
        dataString = requireArguments().getString("data", "")
        port = requireArguments().getInt("port")
        portParam = ControllerPortParam.getPortParam(dataString)
        launcherType = requireArguments().getInt("launcher_type")
        if (launcherType == 1) {
            mainDeviceId = requireArguments().getString("MID", "")
            subAddress = requireArguments().getInt("addr")
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // Localized labels are set again on every resume rather than once in initView.
        setTextFromResult(TextManager.lookup, StringKey.CONTROLLER_MIST, tvTitle)
        tvMistTime.setText(TextManager.lookup.getText(StringKey.MIST_MODE_MIST))
        tvMistInterval.setText(TextManager.lookup.getText(StringKey.MIST_MODE_INTERVAL))
    }

    override fun getLayoutId(): Int = R.layout.fragment_mist_mode_settings

    companion object {
        /**
         * Save entry point shared by the save button and both save dialogs. Unchanged values just
         * pop. Both values must be at least 5 to save; otherwise the error hint is shown and the
         * fragment stays open, so a mist time of 3 with an interval of 30 is rejected.
         */
        fun saveSettings(context: MistModeSettingsFragment) {
            val dpMistTime = context.dpMist.getValue()
            val mistIntervalVal = context.dpInterval.getValue()

            if (context.mistTime == dpMistTime && context.mistInterval == mistIntervalVal) {
                context.popBackStack()
            } else if (dpMistTime >= 5 && mistIntervalVal >= 5) {
                // The parsed portParam is changed in place before the sub-device lookup. The
                // fragment stays open here, and onSubDeviceUpdated later pops it.
                if (context.launcherType == 1) {
                    val mainDevice = Business.getMainDevice(context.mainDeviceId)
                    val currentSubDevice = Business.getSubDevice(context.mainDeviceId, context.subAddress)

                    val controllerPortParameter = context.portParam
                    controllerPortParameter?.let {
                        it.mistTime = dpMistTime
                        it.mistInterval = mistIntervalVal

                        if (currentSubDevice != null) {
                            // Works on a copy so the presenter receives both the new and the
                            // original sub-device.
                            val newSubDevice = currentSubDevice.copy().apply {
                                setPortParam(controllerPortParameter.paramByPort, context.port)
                            }

                            context.presenter.updateSubDevice(
                                Business.mHome?.hid ?: "",
                                mainDevice?.iotId ?: "",
                                newSubDevice,
                                currentSubDevice
                            )
                        } else {
                            // With no stored sub-device for this address, the screen closes
                            // without calling the presenter.
                            context.popBackStack()
                        }
                    }
                } else {
                    // Non-launcher path: posts UPDATE_MIST_PARAM with both values and the port,
                    // then pops at once without waiting for any response.
                    val msg = UtilityHelper.createEventMsg("ControllerSettingsFragment")
                    msg.action = Action.UPDATE_MIST_PARAM
                    msg.setData1(dpMistTime)
                    msg.setData2(mistIntervalVal)
                    msg.setData3(context.port)
                    EventBus.getDefault().post(msg)

                    context.popBackStack()
                }
            } else {
                // Reached when either duration is below 5, including when it is 0.
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.MIST_MODE_ERR_HINT)
            }
        }
    }

}
