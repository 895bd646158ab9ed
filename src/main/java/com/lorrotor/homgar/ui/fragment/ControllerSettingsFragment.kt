package com.lorrotor.homgar.ui.fragment

import android.app.Activity
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import callbacks.UiRunnable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import contract.ControllerSettingsView
import extensions.ActivityUtils
import i18n.StringKey
import i18n.Strings
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.ControllerSettingsPresenter
import utils.DialogUtils
import utils.ViewUtils

class ControllerSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter?>(), ControllerSettingsView {
    var iconLeft: ImageView? = null

    var titleText: TextView? = null

    var backButton: ImageButton? = null

    var deleteButton: ImageButton? = null

    var saveButton: ImageButton? = null

    var infoLayout: RelativeLayout? = null

    var infoText: TextView? = null

    var iconRight: ImageView? = null

    var nameLayout: RelativeLayout? = null

    var nameTitleText: TextView? = null

    var nameText: TextView? = null

    var displacementText: TextView? = null

    var customizationText: TextView? = null

    var port1View: LinearLayout? = null
    var address: Int = -1

    var port1DescText: TextView? = null

    var port1StationText: TextView? = null

    var port1DescTitle: TextView? = null

    var port1SoilHygrText: TextView? = null

    var port1DurationText: TextView? = null

    var port1DurationTitle: TextView? = null

    var port1MistModeText: TextView? = null

    var port1MistModeTitle: TextView? = null

    var port1StartIrrHumText: TextView? = null

    var port1StartIrrHumTitle: TextView? = null

    var port1StopIrrHumText: TextView? = null

    var port1StopIrrHumTitle: TextView? = null

    var port1WaterCorrectionTitle: TextView? = null

    var port1SoilHygrTitle: TextView? = null

    var descRow1: RelativeLayout? = null

    var durationRow1: RelativeLayout? = null

    var mistModeRow1: RelativeLayout? = null

    var port1StartIrrHumLayout: RelativeLayout? = null

    var port1StopIrrHumLayout: RelativeLayout? = null

    var port2View: LinearLayout? = null

    var port2DescText: TextView? = null

    var port2StationText: TextView? = null

    var port2DescTitle: TextView? = null

    var port2SoilHygrText: TextView? = null

    var port2DurationText: TextView? = null

    var port2DurationTitle: TextView? = null

    var port2MistModeText: TextView? = null

    var port2MistModeTitle: TextView? = null

    var port2StartIrrHumText: TextView? = null

    var port2StartIrrHumTitle: TextView? = null

    var port2StopIrrHumText: TextView? = null

    var port2StopIrrHumTitle: TextView? = null

    var port2WaterCorrectionTitle: TextView? = null

    var port2SoilHygrTitle: TextView? = null

    var descRow2: RelativeLayout? = null

    var durationRow2: RelativeLayout? = null

    var mistModeRow2: RelativeLayout? = null

    var port2StartIrrHumLayout: RelativeLayout? = null

    var port2StopIrrHumLayout: RelativeLayout? = null

    var port3View: LinearLayout? = null

    var port3DescText: TextView? = null

    var port3StationText: TextView? = null

    var port3DescTitle: TextView? = null

    var port3SoilHygrText: TextView? = null

    var port3DurationText: TextView? = null

    var port3DurationTitle: TextView? = null

    var port3MistModeText: TextView? = null

    var port3MistModeTitle: TextView? = null

    var port3StartIrrHumText: TextView? = null

    var port3StartIrrHumTitle: TextView? = null

    var port3StopIrrHumText: TextView? = null

    var port3StopIrrHumTitle: TextView? = null

    var port3WaterCorrectionTitle: TextView? = null

    var port3SoilHygrTitle: TextView? = null

    var port3DescLayout: RelativeLayout? = null

    var port3DurationLayout: RelativeLayout? = null

    var port3MistModeLayout: RelativeLayout? = null

    var port3StartIrrHumLayout: RelativeLayout? = null

    var port3StopIrrHumLayout: RelativeLayout? = null

    var port4View: LinearLayout? = null

    var port4DescText: TextView? = null

    var port4StationText: TextView? = null

    var port4DescTitle: TextView? = null

    var port4SoilHygrText: TextView? = null

    var port4DurationText: TextView? = null

    var port4DurationTitle: TextView? = null

    var port4MistModeText: TextView? = null

    var port4MistModeTitle: TextView? = null

    var port4StartIrrHumText: TextView? = null

    var port4StartIrrHumTitle: TextView? = null

    var port4StopIrrHumText: TextView? = null

    var port4StopIrrHumTitle: TextView? = null

    var port4WaterCorrectionTitle: TextView? = null

    var port4SoilHygrTitle: TextView? = null

    var port4DescLayout: RelativeLayout? = null

    var port4DurationLayout: RelativeLayout? = null

    var port4MistModeLayout: RelativeLayout? = null

    var port4StartIrrHumLayout: RelativeLayout? = null

    var port4StopIrrHumLayout: RelativeLayout? = null

    var mainChevron1: ImageView? = null

    var mainChevron2: ImageView? = null

    var mainChevron3: ImageView? = null

    var port1Chevron1: ImageView? = null

    var port1Chevron2: ImageView? = null

    var port1Chevron3: ImageView? = null

    var port1Chevron4: ImageView? = null

    var port1Chevron5: ImageView? = null

    var port1Chevron6: ImageView? = null

    var port1Chevron7: ImageView? = null

    var port2Chevron3: ImageView? = null

    var port2Chevron4: ImageView? = null

    var port2Chevron5: ImageView? = null

    var port2Chevron6: ImageView? = null

    var port2Chevron7: ImageView? = null

    var port3Chevron1: ImageView? = null

    var port3Chevron2: ImageView? = null

    var port3Chevron3: ImageView? = null

    var port3Chevron4: ImageView? = null

    var port3Chevron5: ImageView? = null

    var port3Chevron6: ImageView? = null

    var port3Chevron7: ImageView? = null

    var port4Chevron1: ImageView? = null

    var port4Chevron2: ImageView? = null

    var port4Chevron3: ImageView? = null

    var port4Chevron4: ImageView? = null

    var port4Chevron5: ImageView? = null

    var port4Chevron6: ImageView? = null

    var port4Chevron7: ImageView? = null

    var originalDevice: SubDevice? = null
    var currentDevice: SubDevice? = null
    var deviceId: String = ""
    var mainDevice: MainDevice? = null
    var itemCache: LinkedHashMap<Any?, Any?> = LinkedHashMap<Any?, Any?>()

    /**
     * Set instead of redrawing when an update arrives while the fragment is not resumed. It starts
     * as true.
     */
    var needsRefresh: Boolean = true

    /**
     * Handles the back key. Returns true (consumed) for back, whether the screen closes at once or
     * a dialog is shown, and false for every other key so the host can handle it.
     */
    override fun b2(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 检查当前设备和原始设备是否有变化
            val hasChanged = currentDevice?.name != originalDevice?.name ||
                    currentDevice?.desc != originalDevice?.desc ||
                    currentDevice?.param != originalDevice?.param

            // Nothing to lose, so the screen closes at once with no dialog.
            if (!hasChanged) {
                // 没有变化，直接退出
                e2()
                return true
            }

            // 有变化，显示提示对话框
            val builder = HintDialog.DialogBuilder(m2())

            // 设置提示文本
            DialogUtils.setHintText(Strings.stringManager, StringKey.DISCARD_HINT, builder)

            // 只添加丢弃按钮
            builder.setPositiveButton(Strings.StringResolver.resolve(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                dialog.dismiss()
                // Dismiss first, then leave the screen.
                e2()
            }

            builder.build().show()
            return true
        }
        return false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // The target check below only guards this branch. UPDATE_HOME_FRAGMENT and
        // UPDATE_SOIL_SENSOR are reached only when isValid returns false, so they run regardless
        // of msg.target.
        if (ViewUtils.isValid(msg, "msg", "single")) {
            if ("ControllerSettingsFragment" != msg.target) {
                return
            }
            if (Action.UPDATE_MIST_PARAM == msg.action) {
                // The data fields are cast unchecked, so a message with other types throws
                // ClassCastException on the main thread.
                val delayTime = msg.data1 as Int
                val runTime = msg.data2 as Int
                val port = msg.data3 as Int // 端口号

                // 获取当前端口参数
                val param: String = currentDevice?.getPortParamByPort(port) ?: ""
                // A missing or unparsable port param falls back to a default ControllerPortParam.
                // The update then writes defaults plus the new values to that port.
                var portParam: ControllerPortParam? = ControllerPortParam.Companion.getPortParam(param)

                // 如果参数为空，创建一个新的
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }

                // 更新参数
                portParam.mistTime = delayTime
                portParam.mistInterval = runTime

                // 设置回设备
                currentDevice?.setPortParam(portParam.getParamByPort(), port)

                // 检查是否可见
                if (isResumed()) {
                    // The redraw runs even when currentDevice is null and nothing was written.
                    refreshUi()
                } else {
                    needsRefresh = true
                }
            } else if (Action.SET_MIST_PARAM == msg.action) {
                val delayTime = msg.data1 as Int
                val runTime = msg.data2 as Int
                val port = msg.data3 as Int // 端口号


                // 更新当前端口的参数 (currentDevice)
                var param: String = currentDevice?.getPortParamByPort(port) ?: ""
                var portParam: ControllerPortParam? = ControllerPortParam.Companion.getPortParam(param)
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }
                portParam.mistTime = delayTime
                portParam.mistInterval = runTime
                currentDevice?.setPortParam(portParam.getParamByPort(), port)

                // 更新 originalDevice 的参数
                param = originalDevice?.getPortParamByPort(port) ?: ""
                // Parsed again from originalDevice rather than reused. Its other fields may differ
                // from currentDevice, and only the mist fields are overwritten.
                portParam = ControllerPortParam.Companion.getPortParam(param)
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }
                portParam.mistTime = delayTime
                portParam.mistInterval = runTime
                originalDevice?.setPortParam(portParam.getParamByPort(), port)

                if(isResumed()){
                    refreshUi()
                }else{
                    needsRefresh = true
                }
            } else if (Action.UPDATE_STOP_HUM == msg.action) {
                val param: String
                val stopTemp = msg.data1 as Int // 整数
                val subPort = msg.data2 as Int // 整数

                // 获取当前端口的参数
                param = currentDevice?.getPortParamByPort(subPort) ?: ""
                var portParam: ControllerPortParam? = ControllerPortParam.Companion.getPortParam(param)
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }

                // 只有值变化了才更新设备参数
                if (portParam.breakHumidityValue != stopTemp) {
                    portParam.breakHumidityValue = stopTemp
                    currentDevice?.setPortParam(portParam.getParamByPort(), subPort)

                    // 检查是否可见
                    if (isResumed()) {
                        refreshUi()
                    } else {
                        needsRefresh = true
                    }
                }
            } else if (Action.UPDATE_START_HUM == msg.action) {
                // Unlike the other actions, data1 here is a String (the low-humidity irrigation
                // param). data2 is the port.
                val param: String = msg.data1 as String
                val subPort: Int = msg.data2 as Int

                // 只有值变化才更新设备
                if (param != currentDevice?.getLowHumidityIrrByPort(subPort)) {
                    currentDevice?.setLowHumidityIrrParamByPort(param, subPort)

                    // 检查是否可见
                    if (isResumed()) {
                        refreshUi()
                    } else {
                        needsRefresh = true
                    }
                }
            } else if (Action.UPDATE_WATER_CORRECTION == msg.action) {
                // Overwritten on every message, even when the values are equal, unlike the
                // stop-humidity and soil-sensor branches.
                val correctionFactor = msg.data1 as Int // 校正系数
                val pressureFactor = msg.data2 as Int // 压力系数
                val port = msg.data3 as Int // 端口号
                val param: String = currentDevice?.getPortParamByPort(port) ?: ""
                var portParam: ControllerPortParam? = ControllerPortParam.Companion.getPortParam(param)

                // 如果参数为空，创建一个新的
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }

                // 更新参数
                portParam.correctionFactor = correctionFactor
                portParam.pressureFactor = pressureFactor

                // 设置回设备
                currentDevice?.setPortParam(portParam.getParamByPort(), port)

                // 检查是否可见
                if (isResumed()) {
                    refreshUi()
                } else {
                    needsRefresh = true
                }
            }
        } else if (Action.UPDATE_HOME_FRAGMENT == msg.action) {
            // Re-reads the main device by deviceId. If it is no longer found, UiRunnable(this, 5)
            // is posted to the UI thread. Nothing is posted if the fragment has no activity.
            mainDevice = Business.getMainDevice(deviceId)
            if (mainDevice == null) {
                val activity: Activity? = ActivityUtils.getActivity(this)
                activity?.runOnUiThread(UiRunnable(this, 5))
            }
        } else if (Action.UPDATE_SOIL_SENSOR == msg.action) {
            // 检查是否是当前设备
            if (msg.data1 != originalDevice?.getDID()) {
                return
            }

            // data2 is the soil device index and data3 the port.
            val soilDeviceIndex = msg.data2 as Int
            val portIndex = msg.data3 as Int

            // 获取当前端口参数
            val param: String = currentDevice?.getPortParamByPort(portIndex) ?: ""
            var portParam: ControllerPortParam? = ControllerPortParam.Companion.getPortParam(param)

            if (portParam == null) {
                portParam = ControllerPortParam()
            }

            // 只有值变化才更新设备
            if (portParam.soilDevice != soilDeviceIndex) {
                portParam.soilDevice = soilDeviceIndex
                currentDevice?.setPortParam(portParam.getParamByPort(), portIndex)

                // 检查是否可见
                if (isResumed()) {
                    refreshUi()
                } else {
                    needsRefresh = true
                }
            }
        }
    }
}
