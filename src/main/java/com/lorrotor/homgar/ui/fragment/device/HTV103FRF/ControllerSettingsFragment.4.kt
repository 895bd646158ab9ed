package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.device.mvp.ControllerSettingsView
import app.activity.ReactViewUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.SubDevicePresenter
import app.dialog.CommonUtils

/**
 * Settings screen of a controller sub device. Keeps the port parameters of the
 * shown device in sync with the event bus messages addressed to it.
 */
class ControllerSettingsFragment : BaseMvpFragment<SubDevicePresenter>(), ControllerSettingsView {

    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    var subDevice2: SubDevice? = null
    var mid: String = ""
    var address: Int = -1
    var autoRefresh = true

    override fun onAddDeviceConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        // Throws if the config carries no steps, because only the first step is read.
        val step = addDeviceConfigBean.steps[0]
        // Nothing starts when no main device is registered under mid.
        Business.getMainDevice(mid)?.let { mainDevice ->
            val bundle = CommonUtils.createIntBundle("add_device_branch", 1)
            CommonUtils.putStepAndConfig(step , bundle, "add_device_step", "add_device_config", addDeviceConfigBean)
            bundle.putString("MID", mainDevice.mid)
            bundle.putString("iot_id", mainDevice.iotId)
            // Sends "0" when there is no sub device or it has no did.
            bundle.putString("device_id", subDevice?.did?:"0")
            startActivity(QMUIFragmentActivity.intentOf(
                    appContext,
                    SmartConfigActivity::class.java,
                    AddSubDeviceStepFragment::class.java,
                    bundle
            ))
        }
    }

    /**
     * Handles bus events on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only "single" messages aimed at this fragment by class name reach the port handlers.
        // Soil sensor updates are instead filtered by did.
        if (msg.msg == "single") {
            if(msg.target == "ControllerSettingsFragment"){
                if (msg.action == Action.UPDATE_MIST_PARAM) {
                    // The sender must put Int values in data1 to data3, or these casts throw.
                    val mistTime = msg.data1 as Int
                    val mistInterval = msg.data2 as Int
                    val port = msg.data3 as Int
                    // With no stored value for the port, an empty string is parsed, and a null
                    // result falls back to a default ControllerPortParam that is then filled in.
                    val portParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(port) ?: "") ?: ControllerPortParam()
                    portParam.mistTime = mistTime
                    portParam.mistInterval = mistInterval
                    // UPDATE_* actions edit only subDevice2. Nothing is written when it is null,
                    // but the views are still refreshed.
                    subDevice2?.setPortParam(portParam.paramByPort, port)
                    // Views are redrawn only while resumed. Otherwise autoRefresh is set instead.
                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        autoRefresh = true
                    }
                } else if (msg.action == Action.SET_MIST_PARAM) {
                    val mistTime = msg.data1 as Int
                    val mistInterval = msg.data2 as Int
                    val port = msg.data3 as Int

                    var portParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(port) ?: "")
                    portParam = portParam ?: ControllerPortParam()
                    portParam.mistTime = mistTime
                    portParam.mistInterval = mistInterval
                    subDevice2?.setPortParam(portParam.paramByPort, port)

                    // Unlike the UPDATE_* actions, SET_MIST_PARAM writes the same mist values into
                    // subDevice as well.
                    portParam = ControllerPortParam.getPortParam(subDevice?.getPortParamByPort(port) ?: "")
                    portParam = portParam ?: ControllerPortParam()
                    portParam.mistTime = mistTime
                    portParam.mistInterval = mistInterval
                    subDevice?.setPortParam(portParam.paramByPort, port)

                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        autoRefresh = true
                    }
                } else if (msg.action == Action.UPDATE_STOP_HUM) {
                    val humValue = msg.data1 as Int
                    val port = msg.data2 as Int
                    val portParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(port) ?: "") ?: ControllerPortParam()
                    // An unchanged value skips both the write and the refresh.
                    if(portParam.breakHumidityValue != humValue) {
                        portParam.breakHumidityValue = humValue
                        subDevice2?.setPortParam(portParam.paramByPort, port)
                        if (isResumed) {
                            refreshPortViews()
                        } else {
                            autoRefresh = true
                        }
                    }
                }else if (msg.action == Action.UPDATE_START_HUM) {
                    val humParam = msg.data1 as String
                    val port = msg.data2 as Int
                    // The low humidity parameter is kept as a String and compared as a whole.
                    if(humParam != subDevice2?.getLowHumidityIrrByPort(port)) {
                        subDevice2?.setLowHumidityIrrParamByPort(humParam, port)
                        if (isResumed) {
                            refreshPortViews()
                        } else {
                            autoRefresh = true
                        }
                    }
                }else if (msg.action == Action.UPDATE_WATER_CORRECTION) {
                    val waterCorrection = msg.data1 as Int
                    val pressureValue = msg.data2 as Int
                    val port = msg.data3 as Int
                    val portParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(port) ?: "") ?: ControllerPortParam()
                    portParam.correctionFactor = waterCorrection
                    portParam.pressureFactor = pressureValue
                    subDevice2?.setPortParam(portParam.paramByPort, port)

                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        autoRefresh = true
                    }
                }else if (msg.action == Action.UPDATE_DEVICE_STYLE) {
                    val subDev = Business.getSubDevice(mid, address)
                    // A failed lookup sets both styles to null.
                    subDevice?.style = subDev?.style
                    subDevice2?.style = subDev?.style
                }
            }
        }else {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                mainDevice = Business.getMainDevice(mid)
                if (mainDevice == null) {
                    // Pops the fragment once its main device is gone. No pop happens when there is
                    // no host activity.
                    ReactViewUtils.getHostActivity(this)?.runOnUiThread {
                        pop()
                    }
                }
            }else if (msg.action == Action.UPDATE_SOIL_SENSOR) {
                // This action is not addressed by target, so events for other sub devices are
                // dropped here. They are also dropped when subDevice is null but data1 is not.
                if(msg.data1 != subDevice?.did){
                    return
                }

                val soilSensor = msg.data2 as Int
                val port = msg.data3 as Int
                val portParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(port) ?: "") ?: ControllerPortParam()
                if(portParam.soilDevice != soilSensor) {
                    portParam.soilDevice = soilSensor
                    subDevice2?.setPortParam(portParam.paramByPort, port)
                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        autoRefresh = true
                    }
                }
            }
        }
    }
}
