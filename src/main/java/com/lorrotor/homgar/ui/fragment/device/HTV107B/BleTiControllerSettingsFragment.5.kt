package com.lorrotor.homgar.ui.fragment.device.HTV107B

import a3.BundleFactory
import a4.BundleUtils
import a4.EventBusHelper
import a4.ParamCheck
import a4.ViewUtils
import android.os.SystemClock
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import j3.BleTiControllerView
import l5.HintTextProvider
import l5.StringKey
import n3.BleTiControllerPresenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// Settings screen for a BLE controller. This section covers the deletion flow, the delayed
// callback started after a delete request, adding sub-devices, and handling incoming event
// messages.
// Members used here but declared in other sections:
//   var port2TvDescTitle: TextView
//   fun finishWithUpdate()
//   fun refreshViews()
//   fun onBleStateChanged()
class BleTiControllerSettingsFragment : BaseMvpFragment<BleTiControllerPresenter>(),
    BleTiControllerView {

    private var deviceMid = ""
    private var subDeviceAddr = -1
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null
    private var controllerDevice: SubDevice? = null
    private var firstLoad = true
    private var deleting = false
    private var isActive = false
    private var countdownThread: DelayedCallbackThread? = null

    private var tvDisplacement: TextView? = null
    private var port2TvDurationTitle: TextView? = null
    private var tvSelectRfPowerTitle: TextView? = null
    private lateinit var tvSelectRfPower: TextView
    private var imageIcon24: ImageView? = null

    /**
     * Runs the callback about two seconds after start() unless interrupt() is called first.
     * SystemClock.sleep does not end early on interrupt, so a cancel takes effect only at the next
     * check, up to one second later.
     */
    class DelayedCallbackThread(val callback: () -> Unit) : Thread() {
        var remainingSeconds = 2
        var cancelled = false
        override fun interrupt() {
            super.interrupt()
            cancelled = true
        }
        override fun run() {
            while (remainingSeconds > 0) {
                if (cancelled) return
                SystemClock.sleep(1000L)
                remainingSeconds--
            }
            // Checked again after the loop so that a cancel during the last sleep still stops the
            // callback.
            if (!cancelled) callback()
        }
    }

    private fun refreshRfPower() {
        // 0, 1 and 2 map to low, normal and high. Any other value, or no controller, leaves the
        // text unchanged.
        when (controllerDevice?.RFPower) {
            0 -> ViewUtils.setText(HintTextProvider.instance, StringKey.DEVICE_LOW, tvSelectRfPower)
            1 -> ViewUtils.setText(HintTextProvider.instance, StringKey.DEVICE_NORMAL, tvSelectRfPower)
            2 -> ViewUtils.setText(HintTextProvider.instance, StringKey.DEVICE_HIGH, tvSelectRfPower)
        }
    }

    override fun deleteDevice(confirmed: Boolean) {
        isActive = confirmed
        val sub = subDevice
        if (sub != null && mainDevice?.modelCode == 0) {
            // The timer starts before the delete request is sent, so the screen still closes after
            // about two seconds if no delete reply arrives.
            countdownThread = DelayedCallbackThread {
                ai.a.a(requireHostContext()) {
                    hideLoading()
                    finishWithUpdate()
                }
            }.also { it.start() }

            val deleteMsg = EventMsg()
            deleteMsg.target = "BleService"
            deleteMsg.action = Action.BLE_EVENT_DELETE_DEVICE
            deleteMsg.data1 = sub.did
            EventBus.getDefault().post(deleteMsg)

            EventMsg().run {
                target = "BleService"
                EventBusHelper.postWithAction(this, Action.BLE_EVENT_STOP_SCAN, this)
            }
            // Set only on this path, so a not-connected reply closes the screen only while a
            // delete is pending.
            deleting = true
        } else {
            hideLoading()
            finishWithUpdate()
        }
    }

    override fun startAddSubDevice(addDeviceConfigBean: AddDeviceConfigBean) {
        // Throws if the config has no steps.
        val firstStep: AddDeviceStep = addDeviceConfigBean.steps[0]
        // With no stored main device, nothing is started.
        val main = Business.getMainDevice(deviceMid) ?: return
        val args = BundleFactory.createWithInt("add_device_branch", 1).apply {
            BundleUtils.putStepAndConfig(firstStep, this, "add_device_step", "add_device_config", addDeviceConfigBean)
            // Falls back to "0" when there is no sub-device.
            putString("device_id", subDevice?.did ?: "0")
        }
        // modelCode 0 opens the BLE step screen. Any other model also needs MID and iot_id.
        val target: Class<out BaseFragment?> = if (main.modelCode == 0) {
            AddSubBleDeviceStepFragment::class.java
        } else {
            args.putString("MID", main.mid)
            args.putString("iot_id", main.iotId)
            AddSubDeviceStepFragment::class.java
        }
        startActivity(QMUIFragmentActivity.intentOf(requireHostContext(), SmartConfigActivity::class.java, target, args))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only messages that pass this check are routed by target. The others are handled only for
        // the two actions below.
        if (ParamCheck.matches(msg, "msg", "single")) {
            when {
                msg.target == "ControllerSettingsFragment" -> when (msg.action) {
                    Action.UPDATE_WATER_CORRECTION -> {
                        // The sender must put Ints in data1..data3, or these casts throw
                        // ClassCastException.
                        val correction = msg.data1 as Int
                        val pressure = msg.data2 as Int
                        val port = msg.data3 as Int
                        // Parses the stored port string, changes two fields and writes it back.
                        // Without a controller the default param is edited, and the result is
                        // dropped because the write-back is skipped.
                        val param = controllerDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        param.correctionFactor = correction
                        param.pressureFactor = pressure
                        controllerDevice?.setPortParam(param.getBleParamByPort(port), port)
                        // Views are touched only while resumed. Otherwise only firstLoad is set.
                        if (isResumed) refreshViews() else firstLoad = true
                    }
                    Action.UPDATE_DEVICE_STYLE -> {
                        val device = Business.getSubDevice(deviceMid, subDeviceAddr)
                        // Re-reads the stored sub-device. If it is gone, both styles become null.
                        subDevice?.style = device?.style
                        controllerDevice?.style = device?.style
                    }
                    else -> {
                    }
                }
                msg.target == "BleTiControllerSettingsFragment" -> when (msg.action) {
                    Action.UPDATE_MIST_PARAM -> {
                        val time = msg.data1 as Int
                        val interval = msg.data2 as Int
                        val port = msg.data3 as Int
                        val param = controllerDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        param.mistTime = time
                        param.mistInterval = interval
                        controllerDevice?.setPortParam(param.getBleParamByPort(port), port)
                        if (isResumed) refreshViews() else firstLoad = true
                    }
                    // Unlike UPDATE_MIST_PARAM, this writes the same mist values to both the
                    // controller and the sub-device.
                    Action.SET_MIST_PARAM -> {
                        val time = msg.data1 as Int
                        val interval = msg.data2 as Int
                        val port = msg.data3 as Int
                        // controller
                        val controllerParam = controllerDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        controllerParam.mistTime = time
                        controllerParam.mistInterval = interval
                        controllerDevice?.setPortParam(controllerParam.getBleParamByPort(port), port)
                        // sub device
                        val subParam = subDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        subParam.mistTime = time
                        subParam.mistInterval = interval
                        subDevice?.setPortParam(subParam.getBleParamByPort(port), port)
                        if (isResumed) refreshViews() else firstLoad = true
                    }
                    Action.UPDATE_STOP_HUM -> {
                        val stop = msg.data1 as Int
                        val port = msg.data2 as Int
                        val param = controllerDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        // Writes and refreshes only when the value changed, so repeated events
                        // cause no extra work.
                        if (param.breakHumidityValue != stop) {
                            param.breakHumidityValue = stop
                            controllerDevice?.setPortParam(param.getBleParamByPort(port), port)
                            if (isResumed) refreshViews() else firstLoad = true
                        }
                    }
                    Action.UPDATE_START_HUM -> {
                        val spec = msg.data1 as String
                        val port = msg.data2 as Int
                        // Compares the spec string for this port, so an unchanged spec is ignored.
                        if (spec != controllerDevice?.getLowHumidityIrrByPort(port)) {
                            controllerDevice?.setLowHumidityIrrParamByPort(spec, port)
                            if (isResumed) refreshViews() else firstLoad = true
                        }
                    }
                    Action.UPDATE_WATER_CORRECTION -> {
                        val correction = msg.data1 as Int
                        val pressure = msg.data2 as Int
                        val port = msg.data3 as Int
                        val param = controllerDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        param.correctionFactor = correction
                        param.pressureFactor = pressure
                        controllerDevice?.setPortParam(param.getBleParamByPort(port), port)
                        if (isResumed) refreshViews() else firstLoad = true
                    }
                    Action.UPDATE_DEVICE_STYLE -> {
                        val device = Business.getSubDevice(deviceMid, subDeviceAddr)
                        subDevice?.style = device?.style
                        controllerDevice?.style = device?.style
                    }
                    else -> {
                    }
                }
                // The null check keeps a message with a null target from matching when there is no
                // sub-device or its did is null.
                subDevice?.did != null && msg.target == subDevice?.did -> when (msg.action) {
                    Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC -> {
                    }
                    Action.BLE_RECEIVER_DELETE_DEVICE -> {
                        hideLoading()
                        finishWithUpdate()
                    }
                    Action.BLE_RECEIVER_NOT_CONNECTED -> {
                        hideLoading()
                        // Loading is always hidden, but the screen closes only during a delete,
                        // where losing the connection counts as done.
                        if (deleting) finishWithUpdate()
                    }
                    else -> {
                    }
                }
                else -> {
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            mainDevice = Business.getMainDevice(deviceMid)
            // The main device was removed, so this screen closes.
            if (mainDevice == null) {
                androidx.activity.m.a0(this)?.runOnUiThread { finishWithUpdate() }
            }
        } else if (msg.action == Action.UPDATE_SOIL_SENSOR) {
            // Ignores soil-sensor events for any device other than this sub-device.
            if (msg.data1 != subDevice?.did) return
            val soil = msg.data2 as Int
            val port = msg.data3 as Int
            val param = controllerDevice?.let {
                ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
            } ?: ControllerPortParam()
            if (param.soilDevice != soil) {
                param.soilDevice = soil
                controllerDevice?.setPortParam(param.getBleParamByPort(port), port)
                if (isResumed) refreshViews() else firstLoad = true
            }
        }
    }
}
