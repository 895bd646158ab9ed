package com.lorrotor.homgar.ui.fragment.device.HTV107B

import android.os.Bundle
import android.os.SystemClock
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import click.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice.AddChildBleDeviceGuideFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice.AddChildDeviceGuideFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.BindingSoilSensorFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerStyleFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerInformationFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleMistModeSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.StopWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.WaterCorrectionFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import contract.BleTiControllerView
import dialogs.IrrigationDialog
import dialogs.RfPowerDialog
import i18n.HintTextProvider
import i18n.StringKey
import presenter.BleTiControllerPresenter
import shared.BundleFactory
import shared.ColorUtils
import support.BundleUtils
import support.DialogTextHelper
import toast.ToastHolder

/**
 * Settings screen for a controller with two ports. Each port has its own row set (suffix 1 or 2)
 * that passes the port number 1 or 2 on to the next screen. Most rows act only when
 * canControlDevice() is true. Displacement, water correction and delete instead check the home's
 * owner or rightCode flag directly.
 */
class BleTiControllerSettingsFragment : BaseMvpFragment<BleTiControllerPresenter>(), BleTiControllerView {
    var mainDevice: MainDevice? = null

    var controllerDevice: SubDevice? = null

    lateinit var btnSave: ImageButton

    lateinit var btnBack: ImageButton

    lateinit var btnDelete: ImageButton

    lateinit var rlName: RelativeLayout

    lateinit var rlDesc1: RelativeLayout

    lateinit var rlDesc2: RelativeLayout

    lateinit var rlCustomization: RelativeLayout

    lateinit var rlMistMode1: RelativeLayout

    lateinit var rlMistMode2: RelativeLayout

    lateinit var rlDuration1: RelativeLayout

    lateinit var rlDuration2: RelativeLayout

    lateinit var rlSelectRfPower: RelativeLayout

    lateinit var rlInfo: RelativeLayout

    lateinit var rlDisplacement: RelativeLayout

    lateinit var ivSelectRfPowerHelp: ImageView

    lateinit var nameValue: TextView

    lateinit var descValue: TextView

    lateinit var port2TvDescTitle: TextView

    lateinit var imageIcon24: ImageView

    lateinit var mistModeValue: TextView

    lateinit var durationValue: TextView

    lateinit var imageIcon25: ImageView

    lateinit var rlStartIrrHum1: RelativeLayout

    lateinit var rlStopIrrHum1: RelativeLayout

    lateinit var rlSoilHygr1: RelativeLayout

    lateinit var rlWaterCorrection1: RelativeLayout

    lateinit var rlStartIrrHum2: RelativeLayout

    lateinit var rlStopIrrHum2: RelativeLayout

    lateinit var rlSoilHygr2: RelativeLayout

    lateinit var rlWaterCorrection2: RelativeLayout

    /**
     * Stays -1 until assigned. Every sub-screen receives this value as "addr", so opening one
     * before it is set passes -1.
     */
    private var subDeviceAddr: Int = -1

    private var deviceMid: String = ""

    lateinit var portView3: LinearLayout

    var subDevice: SubDevice? = null

    // Counts down two seconds, then runs the callback unless interrupted first.
    class DelayedCallbackThread constructor(private val callback: () -> Unit) : Thread() {
        /**
         * This counts ticks, not milliseconds: each tick is one SystemClock.sleep(1000). Changing
         * it to 5 delays the callback to about five seconds.
         */
        private var seconds: Int = 2
        private var cancelled: Boolean = false

        /**
         * SystemClock.sleep does not stop early on interrupt, so this override records the request
         * in a flag that the countdown loop checks. A cancel issued during a sleep therefore takes
         * effect only after that one-second sleep ends.
         */
        override fun interrupt() {
            super.interrupt()
            cancelled = true
        }

        /**
         * The callback runs on this background thread, not the main thread, about two seconds
         * after start (two ticks of 1000 ms). It is skipped if cancellation was seen before or
         * after the last tick.
         */
        override fun run() {
            while (this.seconds > 0 && !this.cancelled) {
                SystemClock.sleep(1000)
                this.seconds--
            }
            if (!this.cancelled) {
                this.callback.invoke()
            }
        }
    }

    override fun bindClickListeners() {
        ClickBinder.bindClick(btnBack) {
            val fragment = this
            // The back button leaves without asking only when name, portDescribe and param all
            // match between controllerDevice and subDevice. Two nulls count as equal, so with both
            // devices null this navigates straight back.
            if (fragment.controllerDevice?.name == fragment.subDevice?.name) {
                val portDescribe = fragment.controllerDevice?.portDescribe
                val portDescribe2 = fragment.subDevice?.portDescribe
                if (portDescribe == portDescribe2) {
                    val param = fragment.controllerDevice?.param
                    val param2 = if (fragment.subDevice != null) fragment.subDevice?.param else null
                    if (param == param2) {
                        fragment.navigateBack()
                        return@bindClick
                    }
                }
            }
            // Any difference in those three fields opens a save/discard dialog instead of leaving.
            // Discard and save are handled by DiscardCallback and SaveCallback.
            val builder = HintDialog.DialogBuilder(fragment.activityContext())
            DialogTextHelper.setHintText(HintTextProvider.HintTextLookup, StringKey.SAVE_HINT, builder)
            builder.setNegativeButton(
                HintTextProvider.HintTextLookup.getString(StringKey.BUTTON_DISCARD_TEXT),
                DiscardCallback(fragment)
            )
            builder.setPositiveButton(
                HintTextProvider.HintTextLookup.getString(StringKey.BUTTON_SAVE_TEXT),
                SaveCallback(fragment)
            )
            builder.create().show()
        }
        // Save sends the current settings at once, with no confirmation dialog.
        ClickBinder.bindClick(btnSave) {
            syncSettingsWithDevice(this)
        }
        ClickBinder.bindClick(rlName) {
            val fragment = this
            if (fragment.canControlDevice()) {
                val builder = EditDialog.DialogBuilder(fragment.activityContext())
                val text = HintTextProvider.HintTextLookup.getString(StringKey.DEVICE_NAME)
                builder.dialog.titleView.text = text
                builder.setHint(HintTextProvider.HintTextLookup.getString(StringKey.DEVICE_NAME_INPUT_HINT))
                builder.setDefaults()
                // A null controllerDevice or null name starts the editor empty.
                val name = fragment.controllerDevice?.name ?: ""
                builder.setContent(name)
                builder.setPositiveButton(
                    HintTextProvider.HintTextLookup.getString(StringKey.BUTTON_CONFIRM_TEXT),
                    NameCallback(fragment)
                )
                builder.dialog.show()
            }
        }
        // Which style screen opens depends only on subDevice.isSupportFlow. A null subDevice
        // selects BleTiControllerStyleFragment.
        ClickBinder.bindClick(rlCustomization) {
            val fragment = this
            if (fragment.canControlDevice()) {
                val bundle = Bundle()
                bundle.putString("MID", fragment.deviceMid)
                bundle.putInt("addr", fragment.subDeviceAddr)
                val isSupportFlow = fragment.subDevice?.isSupportFlow == true
                if (isSupportFlow) {
                    fragment.w2(ControllerStyleFragment().apply {
                        this.arguments = bundle
                    })
                } else {
                    fragment.w2(BleTiControllerStyleFragment().apply {
                        this.arguments = bundle
                    })
                }
            }
        }
        // Viewing device information is not gated by canControlDevice or by the owner/rightCode
        // check. MID and addr are added on top of the bundle built from the clicked view.
        ClickBinder.bindClick(rlInfo) {
            val bundle = BundleUtils.fromView(it, "it")
            val fragment = this
            bundle.putString("MID", fragment.deviceMid)
            bundle.putInt("addr", fragment.subDeviceAddr)
            fragment.w2(BleControllerInformationFragment().apply {
                this.arguments = bundle
            })
        }
        ClickBinder.bindClick(ivSelectRfPowerHelp) {
            ColorUtils.setButton(
                StringKey.BUTTON_OK_TEXT,
                HintDialog.DialogBuilder(activityContext()).also {
                    DialogTextHelper.setHintText(HintTextProvider.HintTextLookup, StringKey.TRANSMISSION_POWER_HINT, it)
                })
        }
        ClickBinder.bindClick(rlSelectRfPower) {
            val fragment = this
            // Both conditions are needed before the dialog can read rfPower. requireNotNull gives
            // a non-null local that the smart cast can use.
            if (fragment.canControlDevice() && fragment.controllerDevice != null) {
                val subDevice = fragment.controllerDevice
                requireNotNull(subDevice)
                val power = subDevice.rfPower
                // The current rfPower goes to both the dialog and the callback, so the callback
                // has the value from before the change.
                RfPowerDialog(fragment.activityContext(), power, RfPowerCallback(power, subDevice, fragment)).show()
            }
        }
        ClickBinder.bindClick(rlDisplacement) {
            val fragment = this
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                // modelCode falls back to 0 when subDevice is null, so the lookup still runs and
                // its result is put in the bundle unchanged.
                val modelInfo = GlobalModelUtils.findDeviceInfo(fragment.subDevice?.modelCode ?: 0)
                // A mainDevice modelCode of 0 is treated as having no gateway. Replacement then
                // goes through SmartConfigActivity with the BLE add guide rather than the in-app
                // add-child flow. If mainDevice is null, the comparison is false and the gateway
                // path below is used.
                if (fragment.mainDevice?.modelCode == 0) {
                    val bundle = Bundle()
                    bundle.putString("MID", fragment.deviceMid)
                    bundle.putParcelable("data", modelInfo)
                    bundle.putString("device_id", fragment.subDevice?.did)
                    if (fragment.mainDevice?.modelCode == 0) {
                        bundle.putInt("type", 3)
                    } else {
                        bundle.putInt("type", 4)
                    }
                    val intent = QMUIFragmentActivity.v(
                        fragment.activityContext(),
                        SmartConfigActivity::class.java,
                        AddChildBleDeviceGuideFragment::class.java,
                        bundle
                    )
                    fragment.activityContext().startActivity(intent)
                    return@bindClick
                }
                // Only enabled == 1 counts as enabled. Null or any other value blocks the action.
                val enabled = fragment.mainDevice?.enabled
                val isEnabled = enabled == 1
                if (!isEnabled) {
                    val hint = HintTextProvider.HintTextLookup.getString(StringKey.GATEWAY_DISABLE_HINT)
                    // The toast appears only when session.current().count > 0 and the hint text is
                    // non-empty. In every case the click ends here without navigating. The
                    // previous toast is cancelled first so messages do not queue. Gravity 17 is
                    // Gravity.CENTER.
                    if (HomgarApp.session.current().count > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.AppCompanion.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bindClick
                    }
                    return@bindClick
                }
                // Gateway path: unlike the no-gateway path, this also passes iot_id and uses type
                // 2.
                val bundle = Bundle()
                bundle.putString("MID", fragment.deviceMid)
                bundle.putString("iot_id", fragment.mainDevice?.iotId)
                bundle.putParcelable("data", modelInfo)
                bundle.putString("device_id", fragment.subDevice?.did)
                bundle.putInt("type", 2)
                fragment.w2(AddChildDeviceGuideFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(rlDesc1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { device ->
                    val builder = EditDialog.DialogBuilder(fragment.activityContext())
                    builder.dialog.titleView.text =
                        HintTextProvider.HintTextLookup.getString(StringKey.DEVICE_DESCRIPTION)
                    builder.setHint(HintTextProvider.HintTextLookup.getString(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                    // The port-1 description is edited with '|' set as the builder's separator,
                    // and the same applies to port 2.
                    val content = device.getDescByPort(1)
                    builder.setContent(content)
                    builder.setSeparator('|')
                    builder.setPositiveButton(
                        HintTextProvider.HintTextLookup.getString(StringKey.BUTTON_CONFIRM_TEXT),
                        DescriptionCallback(device, fragment)
                    )
                    builder.dialog.show()
                }
            }
        }
        // The raw, unparsed port-1 parameter string is handed over as "data" and may be null.
        ClickBinder.bindClick(rlMistMode1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { controllerDevice ->
                    val portParam = controllerDevice.getPortParamByPort(1)
                    val bundle = Bundle()
                    bundle.putString("data", portParam)
                    bundle.putInt("port", 1)
                    bundle.putString("MID", fragment.deviceMid)
                    bundle.putInt("addr", fragment.subDeviceAddr)
                    fragment.w2(BleMistModeSettingsFragment().apply {
                        this.arguments = bundle
                    })
                }
            }
        }
        ClickBinder.bindClick(rlDuration1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { controllerDevice ->
                    val portParam =
                        ControllerPortParam.getBlePortParam(controllerDevice.getPortParamByPort(1), controllerDevice, 1)
                    // 600 is the initial duration whenever the port-1 parameter string cannot be
                    // turned into a ControllerPortParam.
                    IrrigationDialog(fragment.activityContext(), portParam?.duration ?: 600).setOnConfirmListener(
                        DurationCallback(
                            portParam,
                            controllerDevice,
                            fragment
                        )
                    )
                }
            }
        }
        ClickBinder.bindClick(rlSoilHygr1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                // Soil sensors cannot be linked without a gateway (modelCode 0). The hint is shown
                // under the same session and empty-text conditions as the other toasts.
                val isNoGateway = mainDevice?.modelCode == 0
                if (isNoGateway) {
                    val hint = HintTextProvider.HintTextLookup.getString(StringKey.BLE_SENSOR_LINK_NO_GATEWAY_HINT)
                    if (HomgarApp.session.current().count > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.AppCompanion.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bindClick
                    }
                    return@bindClick
                }
                fragment.controllerDevice?.let { controllerDevice ->
                    val bundle = Bundle()
                    bundle.putString("MID", fragment.deviceMid)
                    bundle.putInt("addr", fragment.subDeviceAddr)
                    bundle.putInt("port", 1)
                    bundle.putInt("type", 0)
                    bundle.putString("device_id", controllerDevice.did)
                    var portParam =
                        ControllerPortParam.getBlePortParam(controllerDevice.getPortParamByPort(1), controllerDevice, 1)
                    // A null parse result is replaced by default parameters so the soilDevice
                    // check below can still run.
                    if (portParam == null) {
                        portParam = ControllerPortParam()
                    }
                    // A soilDevice of 0 means no sensor is bound. "data" is added only when the
                    // bound sensor is found for this MID. Otherwise the binding screen opens
                    // without a preselected sensor.
                    if (portParam.soilDevice != 0) {
                        val subDevice = Business.getSubDevice(fragment.deviceMid, portParam.soilDevice)
                        if (subDevice != null) {
                            bundle.putInt("data", subDevice.addr)
                        }
                    }
                    fragment.w2(BindingSoilSensorFragment.newInstance(bundle))
                }
            }
        }
        ClickBinder.bindClick(rlStopIrrHum1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                val bundle = Bundle()
                // "target" carries this page's tag to the humidity screen.
                bundle.putString("target", fragment.pageTag)
                bundle.putInt("port", 1)
                val device = fragment.controllerDevice
                // With no controllerDevice, default parameters are used, so the screen still opens
                // for port 1. A null port string is passed as an empty string.
                var portParam =
                    if (device != null) ControllerPortParam.getBlePortParam(
                        device.getPortParamByPort(1) ?: "",
                        device,
                        1
                    ) else ControllerPortParam()
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }
                // A breakHumidityValue of 0 is left out of the bundle rather than sent as 0.
                if (portParam.breakHumidityValue != 0) {
                    bundle.putInt("data", portParam.breakHumidityValue)
                }
                fragment.w2(StopWateringHumidityFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(rlStartIrrHum1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                // An empty string is passed when there is no device or no stored value for port 1.
                val lowHumidityIrrByPort = fragment.controllerDevice?.getLowHumidityIrrByPort(1) ?: ""
                val bundle = Bundle()
                bundle.putInt("port", 1)
                bundle.putString("data", lowHumidityIrrByPort)
                bundle.putString("MID", fragment.deviceMid)
                bundle.putInt("addr", fragment.subDeviceAddr)
                fragment.w2(StartWateringHumidityFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(rlWaterCorrection1) {
            val fragment = this
            // Water correction checks owner/rightCode and an enabled gateway instead of
            // canControlDevice.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                val enabled = fragment.mainDevice?.enabled
                val commandList = enabled == 1
                if (!commandList) {
                    val hint = HintTextProvider.HintTextLookup.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.session.current().count > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.AppCompanion.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bindClick
                    }
                    return@bindClick
                }
                val bundle = BundleFactory.withInt("port", 1)
                val device = fragment.controllerDevice
                var portParam =
                    if (device != null) ControllerPortParam.getBlePortParam(
                        device.getPortParamByPort(1) ?: "",
                        device,
                        1
                    ) else ControllerPortParam()
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }
                // Both factors are always sent; with unparsable input they are the defaults of a
                // new ControllerPortParam.
                bundle.putInt("waterCorrection", portParam.correctionFactor)
                bundle.putInt("waterPressure", portParam.pressureFactor)
                fragment.w2(WaterCorrectionFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(rlDesc2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { device ->
                    val builder = EditDialog.DialogBuilder(fragment.activityContext())
                    builder.dialog.titleView.text =
                        HintTextProvider.HintTextLookup.getString(StringKey.DEVICE_DESCRIPTION)
                    builder.setHint(HintTextProvider.HintTextLookup.getString(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                    builder.setContent(device.getDescByPort(2))
                    builder.setSeparator('|')
                    builder.setPositiveButton(
                        HintTextProvider.HintTextLookup.getString(StringKey.BUTTON_CONFIRM_TEXT),
                        Desc2Callback(fragment)
                    )
                    builder.dialog.show()
                }
            }
        }
        ClickBinder.bindClick(rlMistMode2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { controllerDevice ->
                    val portParam = controllerDevice.getPortParamByPort(2)
                    val bundle = Bundle()
                    bundle.putString("data", portParam)
                    bundle.putInt("port", 2)
                    bundle.putString("MID", fragment.deviceMid)
                    bundle.putInt("addr", fragment.subDeviceAddr)
                    fragment.w2(BleMistModeSettingsFragment().apply {
                        this.arguments = bundle
                    })
                }
            }
        }
        ClickBinder.bindClick(rlDuration2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { controllerDevice ->
                    val portParam =
                        ControllerPortParam.getBlePortParam(controllerDevice.getPortParamByPort(2), controllerDevice, 2)
                    // Port 2 uses the same 600 default as port 1 when parsing fails.
                    IrrigationDialog(fragment.activityContext(), portParam?.duration ?: 600).setOnConfirmListener(
                        Duration2Callback(
                            portParam,
                            controllerDevice,
                            fragment
                        )
                    )
                }
            }
        }
        ClickBinder.bindClick(rlSoilHygr2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                val isNoGateway = mainDevice?.modelCode == 0
                if (isNoGateway) {
                    val hint = HintTextProvider.HintTextLookup.getString(StringKey.BLE_SENSOR_LINK_NO_GATEWAY_HINT)
                    if (HomgarApp.session.current().count > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.AppCompanion.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bindClick
                    }
                    return@bindClick
                }
                fragment.controllerDevice?.let { controllerDevice ->
                    val bundle = Bundle()
                    bundle.putString("MID", fragment.deviceMid)
                    bundle.putInt("addr", fragment.subDeviceAddr)
                    bundle.putInt("port", 2)
                    bundle.putInt("type", 0)
                    bundle.putString("device_id", controllerDevice.did)
                    var portParam =
                        ControllerPortParam.getBlePortParam(controllerDevice.getPortParamByPort(2), controllerDevice, 2)
                    if (portParam == null) {
                        portParam = ControllerPortParam()
                    }
                    if (portParam.soilDevice != 0) {
                        val subDevice = Business.getSubDevice(fragment.deviceMid, portParam.soilDevice)
                        if (subDevice != null) {
                            bundle.putInt("data", subDevice.addr)
                        }
                    }
                    fragment.w2(BindingSoilSensorFragment.newInstance(bundle))
                }
            }
        }
        ClickBinder.bindClick(rlStopIrrHum2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                val dev = fragment.controllerDevice
                // Unlike port 1, nothing opens for port 2 when controllerDevice is null.
                if (dev != null) {
                    val bundle = Bundle()
                    bundle.putString("target", fragment.pageTag)
                    bundle.putInt("port", 2)
                    var portParam = ControllerPortParam.getBlePortParam(
                        dev.getPortParamByPort(2),
                        dev,
                        2
                    )
                    if (portParam == null) {
                        portParam = ControllerPortParam()
                    }
                    if (portParam.breakHumidityValue != 0) {
                        bundle.putInt("data", portParam.breakHumidityValue)
                    }
                    fragment.w2(StopWateringHumidityFragment().apply {
                        this.arguments = bundle
                    })
                }
            }
        }
        ClickBinder.bindClick(rlStartIrrHum2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                // An empty string is passed when there is no device or no stored value for port 2.
                val lowHumidityIrrByPort = fragment.controllerDevice?.getLowHumidityIrrByPort(2) ?: ""
                val bundle = Bundle()
                bundle.putInt("port", 2)
                bundle.putString("data", lowHumidityIrrByPort)
                bundle.putString("MID", fragment.deviceMid)
                bundle.putInt("addr", fragment.subDeviceAddr)
                fragment.w2(StartWateringHumidityFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(rlWaterCorrection2) {
            val fragment = this
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                val enabled = fragment.mainDevice?.enabled
                val commandList = enabled == 1
                if (!commandList) {
                    val hint = HintTextProvider.HintTextLookup.getString(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.session.current().count > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.AppCompanion.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bindClick
                    }
                    return@bindClick
                }
                val bundle = BundleFactory.withInt("port", 2)
                val device = fragment.controllerDevice
                var portParam = if (device != null) ControllerPortParam.getBlePortParam(
                    device.getPortParamByPort(2) ?: "",
                    device,
                    2
                ) else ControllerPortParam()
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }
                bundle.putInt("waterCorrection", portParam.correctionFactor)
                bundle.putInt("waterPressure", portParam.pressureFactor)
                fragment.w2(WaterCorrectionFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        // Only a home owner or a user with rightCode 1 sees the delete confirmation. Deletion
        // itself happens in DeleteCallback.
        ClickBinder.bindClick(btnDelete) {
            val fragment = this
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                val builder = HintDialog.DialogBuilder(fragment.activityContext())
                DialogTextHelper.setHintText(HintTextProvider.HintTextLookup, StringKey.DEL_DEVICE_HINT, builder)
                builder.setPositiveButton(
                    HintTextProvider.HintTextLookup.getString(StringKey.BUTTON_CONFIRM_TEXT),
                    DeleteCallback(fragment)
                )
                builder.create().show()
            }
        }
    }
}
