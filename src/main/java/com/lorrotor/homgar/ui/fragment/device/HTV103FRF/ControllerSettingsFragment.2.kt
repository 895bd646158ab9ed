package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.device.SubDevicePresenter6
import app.device.mvp.ControllerSettingsView
import app.dialog.MiscUtils
import app.dialog2.DurationPickerDialog
import text.StringKey
import text.StringResources
import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.StopWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.WaterCorrectionFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import ui.ClickBinder

/**
 * Settings screen for a two-port controller. subDevice2 is the copy that every editor here reads,
 * and subDevice is what it is compared against. Any difference between them in name, portDescribe
 * or param counts as an unsaved edit when leaving.
 */
class ControllerSettingsFragment : BaseMvpFragment<SubDevicePresenter6>(), ControllerSettingsView {

    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    var subDevice2: SubDevice? = null
    var mid: String = ""
    var address = -1

    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var deviceIcon: ImageView
    lateinit var btnDelete: ImageButton

    lateinit var rlName: RelativeLayout
    lateinit var rlInfo: RelativeLayout
    lateinit var rlCustomization: RelativeLayout
    lateinit var rlDisplacement: RelativeLayout

    lateinit var rlDesc1: RelativeLayout
    lateinit var rlDesc2: RelativeLayout
    lateinit var rlSoilHygr1: RelativeLayout
    lateinit var rlStopIrrHum1: RelativeLayout
    lateinit var rlStartIrrHum1: RelativeLayout
    lateinit var rlWaterCorrection1: RelativeLayout
    lateinit var rlSoilHygr2: RelativeLayout
    lateinit var rlStopIrrHum2: RelativeLayout
    lateinit var rlStartIrrHum2: RelativeLayout
    lateinit var rlWaterCorrection2: RelativeLayout
    lateinit var rlDuration1: RelativeLayout
    lateinit var rlMistMode1: RelativeLayout
    lateinit var rlDuration2: RelativeLayout
    lateinit var rlMistMode2: RelativeLayout

    lateinit var mistModeText3: TextView
    lateinit var descTitle3: TextView
    lateinit var port3StopIrrHumTitle: TextView

    override fun initData() {
        ClickBinder.onClick(btnBack) {
            // Nothing was edited: leave without asking to save
            if ((subDevice2?.name == subDevice?.name) &&
                (subDevice2?.portDescribe == subDevice?.portDescribe) &&
                (subDevice2?.param == subDevice?.param)
            ) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(StringResources, StringKey.SAVE_HINT, builder)
                // Discard and save each get their own listener. The dialog is shown only when
                // something differs.
                builder.setCancelListener(
                    StringResources.getText(StringKey.BUTTON_DISCARD_TEXT),
                    ControllerSettingsExitDialogListener(this@ControllerSettingsFragment)
                )
                builder.setConfirmListener(
                    StringResources.getText(StringKey.BUTTON_SAVE_TEXT), ControllerSettingsConfirmListener(
                        this@ControllerSettingsFragment
                    )
                )
                builder.fitHintGravity(false)
                    .show()
            }
        }

        ClickBinder.onClick(btnSave) {
            // Saves without comparing against subDevice, so it runs even when nothing changed.
            saveSettings(this@ControllerSettingsFragment)
        }

        // Only the home owner or a member with edit rights may change settings
        ClickBinder.onClick(rlName) {
            // Users without rights get no feedback, and the click does nothing. A null mHome fails
            // this check.
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                // A missing or disabled gateway blocks editing and shows the gateway-disabled hint
                // instead.
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    val oldName = StringResources.getText(StringKey.DEVICE_NAME)
                    // The "[name]" placeholder in the shared hint text is filled with this field's
                    // label.
                    val hint = StringResources.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", oldName)
                    val builder = EditDialog.DialogBuilder(appContext)
                    builder.dialog.titleView.text = oldName
                    builder.setHint(hint)
                    builder.setDefaultFilter()
                    // The dialog is prefilled from the working copy and left empty if it is
                    // missing.
                    builder.setText(subDevice2?.name ?: "")
                    builder.setConfirmListener(
                        StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        ControllerSettingsNameEditListener(hint, this@ControllerSettingsFragment)
                    )
                    builder.dialog.show()
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        ClickBinder.onClick(rlCustomization) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    // The child screen finds the device again by "MID" and "addr". address stays
                    // -1 until it is set.
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", address)
                    val frag = ControllerStyleFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        // Device information is open to every user, with no rights or gateway check.
        ClickBinder.onClick(rlInfo) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", address)
            val frag = ControllerInformationFragment()
            frag.arguments = bundle
            startFragment(frag)
        }

        ClickBinder.onClick(rlDisplacement) {
            if (Business.mHome != null &&
                (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
            ) {
                if (mainDevice == null || mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(
                        StringResources, StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }

        ClickBinder.onClick(rlDesc1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    // A null working copy makes the click do nothing, with no hint.
                    subDevice2?.let {
                        val oldName = StringResources.getText(StringKey.DEVICE_DESCRIPTION)
                        val hint = StringResources.getText(StringKey.ENTER_VALUE_HINT).replace(
                            "[name]",
                            oldName
                        )

                        val builder = EditDialog.DialogBuilder(appContext)
                        builder.dialog.titleView.text = oldName
                        builder.setHint(hint)
                        // The dialog is prefilled with port 1's current description from the
                        // working copy.
                        builder.setText(it.getDescByPort(1))
                        builder.setAllowedChars('|')
                        builder.setConfirmListener(
                            StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            ControllerSettingsPort1DescEditListener(
                                it,
                                this@ControllerSettingsFragment
                            )
                        )
                        builder.dialog.show()
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }
        ClickBinder.onClick(rlMistMode1) {
            // A null mHome or mainDevice makes the == 1 comparisons false. This gives the same
            // result as the explicit null checks in the other handlers.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        // The mist screen gets port 1's raw parameter string as "data".
                        bundle.putString("data", it.getPortParamByPort(1))
                        bundle.putInt("port", 1)
                        val frag = MistModeSettingsFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        ClickBinder.onClick(rlDuration1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let { subDevice ->
                        val controllerPortParam = ControllerPortParam.getPortParam(subDevice.getPortParamByPort(1))
                        DurationPickerDialog(
                            appContext,
                            controllerPortParam?.duration ?: 600
                        ).showWithConfirmListener(
                            ControllerSettingsPort1DurationListener(
                                controllerPortParam,
                                subDevice,
                                this@ControllerSettingsFragment
                            )
                        )
                    }
                } else {
                    UtilityHelper.dispatchResult(
                        StringResources, StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }

        ClickBinder.onClick(rlSoilHygr1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        bundle.putString("MID", mid)
                        bundle.putInt("addr", address)
                        // "port" picks which of the two outputs the sensor binding applies to.
                        bundle.putInt("port", 1)
                        bundle.putInt("type", 0)
                        bundle.putString("device_id", it.did)

                        var controllerPortParam = ControllerPortParam.getPortParam(
                            it.getPortParamByPort(1)
                        )

                        // A missing or unparsable parameter is replaced by a default, so
                        // soilDevice reads as its default value.
                        if (controllerPortParam == null) {
                            controllerPortParam = ControllerPortParam()
                        }

                        // A soilDevice of 0 means no sensor is bound. "data" is put only when that
                        // id still resolves to a sub device under this mid, so a stale id sends no
                        // "data" at all.
                        if (controllerPortParam.soilDevice != 0) {
                            val soilDevice = Business.getSubDevice(mid, controllerPortParam.soilDevice)
                            if (soilDevice != null) {
                                bundle.putInt("data", soilDevice.addr)
                            }
                        }

                        // For model C, the sensor bound to the other port is also passed, as
                        // "temp_bound_sensors". controllerPortParam is reassigned here, so "data"
                        // must be put before this block or it would take port 2's sensor.
                        if (it.pcode == ProductModel.C.pCode) {
                            controllerPortParam = ControllerPortParam.getPortParam(
                                it.getPortParamByPort(2)
                            )

                            if (controllerPortParam == null) {
                                controllerPortParam = ControllerPortParam()
                            }

                            if (controllerPortParam.soilDevice != 0) {
                                val soilDevice2 = Business.getSubDevice(mid, controllerPortParam.soilDevice)
                                if (soilDevice2 != null) {
                                    // A single address is sent as a string, not as an int.
                                    bundle.putString("temp_bound_sensors", "${soilDevice2.addr}")
                                }
                            }
                        }

                        val frag = BindingSoilSensorFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        ClickBinder.onClick(rlStopIrrHum1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    // This fragment's TAG goes to the stop-humidity screen as "target".
                    bundle.putString("target", TAG)
                    bundle.putInt("port", 1)

                    // If subDevice2 is null, the empty string is parsed. A default
                    // ControllerPortParam stands in whenever parsing yields null, so the screen
                    // still opens.
                    val controllerPortParam = ControllerPortParam.getPortParam(
                        subDevice2?.getPortParamByPort(1) ?: ""
                    ) ?: ControllerPortParam()

                    // A breakHumidityValue of 0 is treated as not set, so no "data" is put rather
                    // than passing 0.
                    if (controllerPortParam.breakHumidityValue != 0) {
                        bundle.putInt("data", controllerPortParam.breakHumidityValue)
                    }
                    val frag = StopWateringHumidityFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        ClickBinder.onClick(rlStartIrrHum1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    // The raw low-humidity string is passed unparsed. It is empty when subDevice2
                    // is null.
                    val oldData = subDevice2?.getLowHumidityIrrByPort(1) ?: ""
                    val bundle = Bundle()
                    bundle.putInt("port", 1)
                    bundle.putString("data", oldData)
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", address)
                    val frag = StartWateringHumidityFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }
        ClickBinder.onClick(rlWaterCorrection1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    bundle.putInt("port", 1)
                    // Falls back to a default ControllerPortParam, so the correction and pressure
                    // factors passed are its defaults when port 1 has no usable parameter.
                    var controllerPortParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(1) ?: "")
                    if (controllerPortParam == null) {
                        controllerPortParam = ControllerPortParam()
                    }
                    // Both factors are read from the same parsed port parameter.
                    bundle.putInt("waterCorrection", controllerPortParam.correctionFactor)
                    bundle.putInt("waterPressure", controllerPortParam.pressureFactor)
                    val frag = WaterCorrectionFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } else {
                    UtilityHelper.dispatchResult(
                        StringResources, StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }

        ClickBinder.onClick(rlDesc2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val oldName = StringResources.getText(StringKey.DEVICE_DESCRIPTION)
                        // Same hint construction as port 1, using the description label.
                        val hint = StringResources.getText(StringKey.ENTER_VALUE_HINT).replace(
                            "[name]",
                            oldName
                        )

                        val builder = EditDialog.DialogBuilder(appContext)
                        builder.dialog.titleView.text = oldName
                        builder.setHint(hint)
                        // The dialog is prefilled with port 2's description.
                        builder.setText(it.getDescByPort(2))
                        builder.setAllowedChars('|')
                        builder.setConfirmListener(
                            StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            ControllerSettingsPort2DescEditListener(this@ControllerSettingsFragment)
                        )
                        builder.dialog.show()
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }
        ClickBinder.onClick(rlMistMode2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        // Port 2's raw parameter string goes to the same mist screen as for port
                        // 1.
                        bundle.putString("data", it.getPortParamByPort(2))
                        bundle.putInt("port", 2)
                        val frag = MistModeSettingsFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        ClickBinder.onClick(rlDuration2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let { subDevice ->
                        val controllerPortParam = ControllerPortParam.getPortParam(subDevice.getPortParamByPort(2))
                        DurationPickerDialog(
                            appContext,
                            controllerPortParam?.duration ?: 600
                        ).showWithConfirmListener(
                            ControllerSettingsPort2DurationListener(
                                controllerPortParam,
                                subDevice,
                                this@ControllerSettingsFragment
                            )
                        )
                    }
                } else {
                    UtilityHelper.dispatchResult(
                        StringResources, StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }

        ClickBinder.onClick(rlSoilHygr2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        bundle.putString("MID", mid)
                        bundle.putInt("addr", address)
                        bundle.putInt("port", 2)
                        bundle.putInt("type", 0)
                        bundle.putString("device_id", it.did)
                        // Port 2's parameter is parsed first. Its sensor becomes "data".
                        var controllerPortParam = ControllerPortParam.getPortParam(it.getPortParamByPort(2))

                        if (controllerPortParam == null) {
                            controllerPortParam = ControllerPortParam()
                        }

                        if (controllerPortParam.soilDevice != 0) {
                            val soilDevice = Business.getSubDevice(mid, controllerPortParam.soilDevice)
                            if (soilDevice != null) {
                                bundle.putInt("data", soilDevice.addr)
                            }
                        }

                        // Mirror of the port 1 handler with the ports swapped: "data" is port 2's
                        // sensor and "temp_bound_sensors" is port 1's.
                        if (it.pcode == ProductModel.C.pCode) {
                            controllerPortParam = ControllerPortParam.getPortParam(
                                it.getPortParamByPort(1)
                            )

                            if (controllerPortParam == null) {
                                controllerPortParam = ControllerPortParam()
                            }

                            if (controllerPortParam.soilDevice != 0) {
                                val soilDevice2 = Business.getSubDevice(mid, controllerPortParam.soilDevice)
                                if (soilDevice2 != null) {
                                    // Sent as a string, as for port 1.
                                    bundle.putString("temp_bound_sensors", "${soilDevice2.addr}")
                                }
                            }
                        }

                        val frag = BindingSoilSensorFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        ClickBinder.onClick(rlStopIrrHum2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    // Unlike port 1, nothing opens while subDevice2 is null.
                    subDevice2?.let {
                        val bundle = Bundle()
                        bundle.putString("target", TAG)
                        bundle.putInt("port", 2)

                        val controllerPortParam = ControllerPortParam.getPortParam(
                            it.getPortParamByPort(2)
                        ) ?: ControllerPortParam()

                        // Same rule as port 1: a value of 0 sends no "data".
                        if (controllerPortParam.breakHumidityValue != 0) {
                            bundle.putInt("data", controllerPortParam.breakHumidityValue)
                        }
                        val frag = StopWateringHumidityFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        ClickBinder.onClick(rlStartIrrHum2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    // Port 2 counterpart; the string is empty when subDevice2 is null.
                    val oldData = subDevice2?.getLowHumidityIrrByPort(2) ?: ""
                    val bundle = Bundle()
                    bundle.putInt("port", 2)
                    bundle.putString("data", oldData)
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", address)
                    val frag = StartWateringHumidityFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }
        ClickBinder.onClick(rlWaterCorrection2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        bundle.putInt("port", 2)
                        // Port 2 counterpart, except that nothing opens while subDevice2 is null.
                        var controllerPortParam = ControllerPortParam.getPortParam(it.getPortParamByPort(2))
                        if (controllerPortParam == null) {
                            controllerPortParam = ControllerPortParam()
                        }
                        bundle.putInt("waterCorrection", controllerPortParam.correctionFactor)
                        bundle.putInt("waterPressure", controllerPortParam.pressureFactor)
                        val frag = WaterCorrectionFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(
                        StringResources, StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }


        ClickBinder.onClick(btnDelete) {
            // Deleting needs owner or edit rights but not an enabled gateway. A null mHome leaves
            // the click with no effect.
            if (Business.mHome?.owner == 1 || (Business.mHome?.rightCode == 1)) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(StringResources, StringKey.DEL_DEVICE_HINT, builder)
                builder.setConfirmListener(
                    StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    ControllerSettingsDeviceRemoveListener(this@ControllerSettingsFragment)
                )
                builder.fitHintGravity(false)
                    .show()
            }
        }
    }
}
