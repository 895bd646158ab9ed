package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.ToastHolder
import contract.ControllerSettingsView
import dialog.DurationPickerDialog
import ext.skinClick
import helper.DialogTextHelper
import language.LanguageManager
import language.StringKey
import model.ProductCodes
import presenter.ControllerSettingsPresenter

/**
 * Settings screen for one controller sub-device. Edits go into currentDevice, and back and save
 * compare it with originalDevice to decide whether anything changed.
 */
class ControllerSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter>(),
    ControllerSettingsView {

    lateinit var backButton: ImageButton
    lateinit var saveButton: ImageButton
    lateinit var nameLayout: RelativeLayout
    lateinit var customizationLayout: RelativeLayout
    lateinit var infoLayout: RelativeLayout
    lateinit var displacementLayout: RelativeLayout
    lateinit var deleteButton: ImageButton
    lateinit var descRow1: RelativeLayout
    lateinit var mistModeRow1: RelativeLayout
    lateinit var durationRow1: RelativeLayout
    lateinit var port1SoilHygrLayout: RelativeLayout
    lateinit var port1StopIrrHumLayout: RelativeLayout
    lateinit var port1StartIrrHumLayout: RelativeLayout
    lateinit var port1WaterCorrectionLayout: RelativeLayout
    lateinit var descRow2: RelativeLayout
    lateinit var mistModeRow2: RelativeLayout
    lateinit var durationRow2: RelativeLayout
    lateinit var port2SoilHygrLayout: RelativeLayout
    lateinit var port2StopIrrHumLayout: RelativeLayout
    lateinit var port2StartIrrHumLayout: RelativeLayout
    lateinit var port2WaterCorrectionLayout: RelativeLayout
    lateinit var port3DescText: TextView
    lateinit var port3MistModeTitle: TextView
    lateinit var iconLeft: ImageView
    lateinit var iconRight: ImageView
    lateinit var port3StartIrrHumText: TextView
    /**
     * deviceId ("" until set) and address (-1 until set) are passed on as "MID" and "addr" to
     * every child screen that needs to find this sub-device.
     */
    var deviceId = ""
    var address = -1
    var mainDevice: MainDevice? = null
    var currentDevice: SubDevice? = null
    /**
     * originalDevice is the snapshot that back and save compare against: name, desc and param are
     * checked field by field.
     */
    var originalDevice: SubDevice? = null

    override fun initListeners() {
        backButton.skinClick {
            // If name, desc and param all match the snapshot, the screen closes at once. If both
            // devices are null, the comparisons also match, so the screen closes without asking.
            // Any difference brings up the discard hint instead.
            if (currentDevice?.name == originalDevice?.name
                && currentDevice?.desc == originalDevice?.desc
                && currentDevice?.param == originalDevice?.param
            ) finish()
            else {
                HintDialog.DialogBuilder(mContext).also {
                    DialogTextHelper.setHintContent(LanguageManager, StringKey.DISCARD_HINT, it)
                    it.setPositiveButton(
                        LanguageManager.getString(StringKey.BUTTON_DISCARD_TEXT),
                        DiscardChangesListener(this@ControllerSettingsFragment)
                    )
                }.create().show()
            }
        }
        // When there are no changes, save only closes the screen and sends no request.
        saveButton.skinClick {
            if (currentDevice?.name == originalDevice?.name
                && currentDevice?.desc == originalDevice?.desc
                && currentDevice?.param == originalDevice?.param
            ) finish()
            else {
                val current = currentDevice
                val original = originalDevice
                // The update needs both the edited device and the snapshot. If either is null
                // while they differ, the tap does nothing: no request and no close.
                if (current != null && original != null) {
                    // The request handle is kept in lastRequest. A missing home or gateway sends
                    // "" for the HID or iotId rather than skipping the call.
                    lastRequest = presenter().updateSubDevice(
                        Business.mHome?.HID ?: "",
                        mainDevice?.iotId ?: "",
                        current,
                        original
                    )
                }
            }
        }

        nameLayout.skinClick {
            // only the owner or a member with rightCode 1 may edit; a disabled gateway shows a hint
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                // The else below belongs to this enabled check, not to the permission check above
                // it. A user without owner or rightCode 1 gets no response at all. A permitted
                // user whose gateway is not enabled gets the disabled-gateway toast.
                if (mainDevice?.enabled == 1) {
                    EditDialog.DialogBuilder(mContext).also {
                        it.dialog.titleView.text =
                            LanguageManager.getString(StringKey.DEVICE_NAME)
                        it.setInputHint(LanguageManager.getString(StringKey.DEVICE_NAME_INPUT_HINT))
                        it.limitInput()
                        it.setInputText(currentDevice?.name ?: "")
                        it.setPositiveButton(
                            LanguageManager.getString(StringKey.BUTTON_CONFIRM_TEXT),
                            NameConfirmListener(this@ControllerSettingsFragment)
                        )
                    }.dialog.show()
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    // The toast is only shown while at least one activity is alive and the hint
                    // text is non-empty. It uses the application context, so it does not depend on
                    // this fragment's context.
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        // ToastHolder keeps a single shared toast. Cancelling the previous one
                        // first stops repeated taps from queuing a stack of identical toasts.
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        // setGravity is applied to the new toast before it is shown through the
                        // holder.
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        customizationLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    Bundle().also {
                        it.putString("MID", deviceId)
                        it.putInt("addr", address)
                        ControllerStyleFragment().let { controllerStyleFragment ->
                            controllerStyleFragment.arguments = it
                            i2(
                                controllerStyleFragment
                            )
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Device information is read-only, so it opens with no permission or gateway check.
        infoLayout.skinClick {
            Bundle().also { bundle ->
                bundle.putString("MID", deviceId)
                bundle.putInt("addr", address)
                ControllerInformationFragment().let {
                    it.arguments = bundle
                    i2(it)
                }
            }
        }

        displacementLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    // A missing snapshot or modelCode looks up model code 0. The result, possibly
                    // null, is passed as "data".
                    val search = GlobalModelUtils.getModelByCode(originalDevice?.modelCode ?: 0)
                    Bundle().also {
                        it.putString("MID", deviceId)
                        it.putString("iot_id", mainDevice?.iotId)
                        it.putParcelable("data", search)
                        it.putString("device_id", originalDevice?.DID)
                        // "type" 2 opens the add-child-device guide for an existing device,
                        // identified by "device_id", rather than for a new one.
                        it.putInt("type", 2)
                        AddChildDeviceGuideFragment().let { addChildDeviceGuideFragment ->
                            addChildDeviceGuideFragment.arguments = it
                            i2(
                                addChildDeviceGuideFragment
                            )
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        descRow1.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let {
                        EditDialog.DialogBuilder(mContext).also { m ->
                            m.dialog.titleView.text =
                                LanguageManager.getString(StringKey.DEVICE_DESCRIPTION)
                            m.setInputHint(LanguageManager.getString(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                            // The dialog edits only port 1's part of the description, read through
                            // getDescByPort(1).
                            m.setInputText(it.getDescByPort(1))
                            // '|' cannot be typed into a port description.
                            m.excludeChar('|')
                            m.setPositiveButton(
                                LanguageManager.getString(StringKey.BUTTON_CONFIRM_TEXT),
                                Port1DescConfirmListener(it, this@ControllerSettingsFragment)
                            )
                        }.dialog.show()
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        mistModeRow1.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let {
                        Bundle().also { bundle ->
                            bundle.putString("data", it.getPortParamByPort(1))
                            bundle.putInt("port", 1)
                            MistModeSettingsFragment().let { mistModeSettingsFragment ->
                                mistModeSettingsFragment.arguments = bundle
                                i2(
                                    mistModeSettingsFragment
                                )
                            }
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        durationRow1.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let {
                        // getPortParam returns null when port 1 has no usable param. The picker
                        // then starts at 600, and the listener is given the null param.
                        ControllerPortParam.getPortParam(it.getPortParamByPort(1)).let { param ->
                            DurationPickerDialog(mContext, param?.duration ?: 600)
                                .showWithCallback(DurationConfirmListener(param, it, this@ControllerSettingsFragment))
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        port1SoilHygrLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let { origin ->
                        Bundle().also { bundle ->
                            bundle.putString("MID", deviceId)
                            bundle.putInt("addr", address)
                            bundle.putInt("port", 1)
                            // "type" 0 and the port number tell the binding screen which port of
                            // this controller the soil sensor is for.
                            bundle.putInt("type", 0)
                            bundle.putString("device_id", origin.DID)
                            // A missing or unparsable port param falls back to a default
                            // ControllerPortParam, so soilDevice can be read without null checks.
                            var param = ControllerPortParam.getPortParam(origin.getPortParamByPort(1))
                            if (param == null) param = ControllerPortParam()
                            // A soilDevice of 0 means no sensor is bound. In that case, or when
                            // the sensor is no longer found, no "data" key is set and the binding
                            // screen opens with nothing selected.
                            if (param.soilDevice != 0)
                                Business.getSubDevice(deviceId, param.soilDevice)?.let { device -> bundle.putInt("data", device.addr) }
                            // On a dual-port controller, the sensor already bound to the other
                            // port (port 2) is passed as a string in "temp_bound_sensors". This
                            // lets the binding screen see it alongside the one for this port.
                            if (origin.pCode == ProductCodes.DUAL_PORT.code) {
                                var param1 =
                                    ControllerPortParam.getPortParam(origin.getPortParamByPort(2))
                                if (param1 == null) param1 = ControllerPortParam()
                                if (param1.soilDevice != 0) {
                                    Business.getSubDevice(deviceId, param1.soilDevice)?.let { device ->
                                        bundle.putString(
                                            "temp_bound_sensors",
                                            device.addr.toString()
                                        )
                                    }
                                }
                            }
                            BindingSoilSensorFragment().let { bindingSoilSensorFragment ->
                                bindingSoilSensorFragment.arguments = bundle
                                i2(
                                    bindingSoilSensorFragment
                                )
                            }
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        port1StopIrrHumLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    Bundle().also { bundle ->
                        bundle.putString("target", fragmentTag)
                        bundle.putInt("port", 1)
                        (currentDevice?.getPortParamByPort(1) ?: "").let { portParam ->
                            var param =
                                ControllerPortParam.getPortParam(portParam)
                            if (param == null) param = ControllerPortParam()
                            // A breakHumidityValue of 0 is left out of the bundle, so the next
                            // screen sees no "data" rather than a threshold of 0.
                            if (param.breakHumidityValue != 0) bundle.putInt("data", param.breakHumidityValue)
                        }
                        StopWateringHumidityFragment().let {
                            it.arguments = bundle
                            i2(it)
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        port1StartIrrHumLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    (currentDevice?.getLowHumidityIrrByPort(1) ?: "").let { param ->
                        Bundle().also { bundle ->
                            bundle.putInt("port", 1)
                            bundle.putString("data", param)
                            bundle.putString("MID", deviceId)
                            bundle.putInt("addr", address)
                            StartWateringHumidityFragment().let {
                                it.arguments = bundle
                                i2(it)
                            }
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        port1WaterCorrectionLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    Bundle().also { bundle ->
                        bundle.putInt("port", 1)
                        (currentDevice?.getPortParamByPort(1) ?: "").let { portParam ->
                            var param =
                                ControllerPortParam.getPortParam(portParam)
                            if (param == null) param = ControllerPortParam()
                            // Both factors are always passed. Without a parsed param they carry
                            // the defaults of ControllerPortParam().
                            bundle.putInt("waterCorrection", param.correctionFactor)
                            bundle.putInt("waterPressure", param.pressureFactor)
                        }
                        WaterCorrectionFragment().let {
                            it.arguments = bundle
                            i2(it)
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        descRow2.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let {
                        EditDialog.DialogBuilder(mContext).also { m ->
                            m.dialog.titleView.text =
                                LanguageManager.getString(StringKey.DEVICE_DESCRIPTION)
                            m.setInputHint(LanguageManager.getString(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                            // Same as port 1, but it reads port 2's part of the description. The
                            // port 2 listener is not given the device.
                            m.setInputText(it.getDescByPort(2))
                            m.excludeChar('|')
                            m.setPositiveButton(
                                LanguageManager.getString(StringKey.BUTTON_CONFIRM_TEXT),
                                Port2DescConfirmListener(this@ControllerSettingsFragment)
                            )
                        }.dialog.show()
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        mistModeRow2.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let { device ->
                        Bundle().also { bundle ->
                            bundle.putString("data", device.getPortParamByPort(2))
                            bundle.putInt("port", 2)
                            MistModeSettingsFragment().let {
                                it.arguments = bundle
                                i2(it)
                            }
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        durationRow2.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let {
                        // Same as port 1: with no usable port 2 param, the picker starts at 600
                        // and the listener receives null.
                        ControllerPortParam.getPortParam(it.getPortParamByPort(2)).let { param ->
                            DurationPickerDialog(mContext, param?.duration ?: 600)
                                .showWithCallback(DurationConfirmListener2(param, it, this@ControllerSettingsFragment))
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        port2SoilHygrLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let { origin ->
                        Bundle().also { bundle ->
                            bundle.putString("MID", deviceId)
                            bundle.putInt("addr", address)
                            bundle.putInt("port", 2)
                            bundle.putInt("type", 0)
                            bundle.putString("device_id", origin.DID)
                            // Port 2 mirror of the port 1 binding flow. Here "data" is port 2's
                            // sensor address and "temp_bound_sensors" is port 1's.
                            var param = ControllerPortParam.getPortParam(origin.getPortParamByPort(2))
                            if (param == null) param = ControllerPortParam()
                            if (param.soilDevice != 0)
                                Business.getSubDevice(deviceId, param.soilDevice)?.let { device ->
                                    bundle.putInt(
                                        "data",
                                        device.addr
                                    )
                                }
                            // On dual-port controllers, this checks the sensor bound to port 1 so
                            // its address travels with the request.
                            if (origin.pCode == ProductCodes.DUAL_PORT.code) {
                                var param1 =
                                    ControllerPortParam.getPortParam(origin.getPortParamByPort(1))
                                if (param1 == null) param1 = ControllerPortParam()
                                if (param1.soilDevice != 0) {
                                    Business.getSubDevice(deviceId, param1.soilDevice)?.let { device ->
                                        bundle.putString(
                                            "temp_bound_sensors",
                                            device.addr.toString()
                                        )
                                    }
                                }
                            }
                            BindingSoilSensorFragment().let {
                                it.arguments = bundle
                                i2(it)
                            }
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        port2StopIrrHumLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    // Unlike port 1, the port 2 stop-humidity screen opens only when currentDevice
                    // is present.
                    currentDevice?.let { origin ->
                        Bundle().also { bundle ->
                            bundle.putString("target", fragmentTag)
                            bundle.putInt("port", 2)
                            origin.getPortParamByPort(2).let { portParam ->
                                var param =
                                    ControllerPortParam.getPortParam(portParam)
                                if (param == null) param = ControllerPortParam()
                                // A zero threshold is omitted from the bundle, the same as for
                                // port 1.
                                if (param.breakHumidityValue != 0) bundle.putInt("data", param.breakHumidityValue)
                            }
                            StopWateringHumidityFragment().let {
                                it.arguments = bundle
                                i2(it)
                            }
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        port2StartIrrHumLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    (currentDevice?.getLowHumidityIrrByPort(2) ?: "").let { param ->
                        Bundle().also { bundle ->
                            bundle.putInt("port", 2)
                            bundle.putString("data", param)
                            bundle.putString("MID", deviceId)
                            bundle.putInt("addr", address)
                            StartWateringHumidityFragment().let {
                                it.arguments = bundle
                                i2(it)
                            }
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        port2WaterCorrectionLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    // Unlike port 1, the port 2 correction screen needs currentDevice before it
                    // opens.
                    currentDevice?.let { device ->
                        Bundle().also { bundle ->
                            bundle.putInt("port", 2)
                            device.getPortParamByPort(2).let { portParam ->
                                var param =
                                    ControllerPortParam.getPortParam(portParam)
                                if (param == null) param = ControllerPortParam()
                                bundle.putInt("waterCorrection", param.correctionFactor)
                                bundle.putInt("waterPressure", param.pressureFactor)
                            }
                            WaterCorrectionFragment().let {
                                it.arguments = bundle
                                i2(it)
                            }
                        }
                    }
                } else {
                    val hint = LanguageManager.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        deleteButton.skinClick {
            // Delete checks only the permission, not whether the gateway is enabled. Users without
            // permission get no response. The actual delete happens only after the confirm button
            // in the hint dialog.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                HintDialog.DialogBuilder(mContext).also {
                    DialogTextHelper.setHintContent(LanguageManager, StringKey.DEL_DEVICE_HINT, it)
                    it.setPositiveButton(
                        LanguageManager.getString(StringKey.BUTTON_CONFIRM_TEXT),
                        DeleteConfirmListener(this@ControllerSettingsFragment)
                    )
                }.create().show()
        }
    }

}
