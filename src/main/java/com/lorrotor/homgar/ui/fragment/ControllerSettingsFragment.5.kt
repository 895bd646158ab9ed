package com.lorrotor.homgar.ui.fragment

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.SubDevice
import common.Logger
import common.StringKey
import common.Strings
import contract.ControllerSettingsView
import presenter.ControllerSettingsPresenter
import screen.DimenUtils
import views.showText

class ControllerSettingsFragment :
    BaseMvpFragment<ControllerSettingsPresenter>(), ControllerSettingsView {
  
  lateinit var nameText: TextView
  lateinit var iconRight: ImageView
  
  lateinit var port1View: LinearLayout
  lateinit var port1StationText: TextView
  lateinit var port1DescText: TextView
  lateinit var port1MistModeText: TextView
  lateinit var port1DurationText: TextView
  lateinit var port1SoilHygrText: TextView
  lateinit var port1StopIrrHumLayout: RelativeLayout
  lateinit var port1StopIrrHumText: TextView
  lateinit var port1StartIrrHumLayout: RelativeLayout
  lateinit var port1StartIrrHumText: TextView
  
  lateinit var port2View: LinearLayout
  lateinit var port2StationText: TextView
  lateinit var port2DescText: TextView
  lateinit var port2MistModeText: TextView
  lateinit var port2DurationText: TextView
  lateinit var port2SoilHygrText: TextView
  lateinit var port2StopIrrHumLayout: RelativeLayout
  lateinit var port2StopIrrHumText: TextView
  lateinit var port2StartIrrHumLayout: RelativeLayout
  lateinit var port2StartIrrHumText: TextView
  
  lateinit var port3View: LinearLayout
  lateinit var port3StationText: TextView
  lateinit var port3DescText: TextView
  lateinit var port3MistModeText: TextView
  lateinit var port3DurationText: TextView
  lateinit var port3SoilHygrText: TextView
  lateinit var port3StopIrrHumLayout: RelativeLayout
  lateinit var port3StopIrrHumText: TextView
  lateinit var port3StartIrrHumLayout: RelativeLayout
  lateinit var port3StartIrrHumText: TextView
  
  lateinit var port4View: LinearLayout
  lateinit var port4StationText: TextView
  lateinit var port4DescText: TextView
  lateinit var port4MistModeText: TextView
  lateinit var port4DurationText: TextView
  lateinit var port4SoilHygrText: TextView
  lateinit var port4StopIrrHumLayout: RelativeLayout
  lateinit var port4StopIrrHumText: TextView
  lateinit var port4StartIrrHumLayout: RelativeLayout
  lateinit var port4StartIrrHumText: TextView
  
  
  private var needsRefresh: Boolean = true
  
  private var deviceId: String = ""
  private var currentDevice: SubDevice? = null
  
  // Shows one row per port of the current device and fills each row with that port's parameters.
  fun refreshUi() {
    // Cleared at the start, so the flag is false after any completed refresh, whichever port count
    // ends the method early.
    needsRefresh = false
    // With no current device, the name is blank.
    nameText.text = currentDevice?.name ?: ""
    // No branch matches a null device or a portNum outside 1 to 4. In that case the row visibility
    // and station labels keep whatever the layout or the previous call left.
    when (currentDevice?.portNum) {
      1 -> {
        port1View.visibility = View.VISIBLE
        port2View.visibility = View.GONE
        port3View.visibility = View.GONE
        port4View.visibility = View.GONE
        // A single-port controller shows no station label.
        port1StationText.text = ""
      }
      
      2 -> {
        port1View.visibility = View.VISIBLE
        port2View.visibility = View.VISIBLE
        port3View.visibility = View.GONE
        port4View.visibility = View.GONE
        // With two ports, port 1 is labelled as the left valve and port 2 as the right valve.
        Strings.showText(StringKey.CONTROLLER_VALVE_LEFT, port1StationText)
        port2StationText.text = Strings.getString(StringKey.CONTROLLER_VALVE_RIGHT)
        // Each station label is fixed at 30 dp, converted to pixels for the current context. Fresh
        // LayoutParams replace the old ones on every refresh.
        port1StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimenUtils.dp2px(requireContext(), 30)
        )
        port2StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimenUtils.dp2px(requireContext(), 30)
        )
      }
      
      3 -> {
        port1View.visibility = View.VISIBLE
        port2View.visibility = View.VISIBLE
        port3View.visibility = View.VISIBLE
        port4View.visibility = View.GONE
        port1StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimenUtils.dp2px(requireContext(), 30)
        )
        port2StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimenUtils.dp2px(requireContext(), 30)
        )
        port3StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimenUtils.dp2px(requireContext(), 30)
        )
      }
      
      4 -> {
        port1View.visibility = View.VISIBLE
        port2View.visibility = View.VISIBLE
        port3View.visibility = View.VISIBLE
        port4View.visibility = View.VISIBLE
        port1StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimenUtils.dp2px(requireContext(), 30)
        )
        port2StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimenUtils.dp2px(requireContext(), 30)
        )
        port3StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimenUtils.dp2px(requireContext(), 30)
        )
        port4StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimenUtils.dp2px(requireContext(), 30)
        )
      }
    }

    // With no device or no stored port string, "" is parsed. A null parse result falls back to a
    // default ControllerPortParam, so the rows below always get a value.
    val portParam = ControllerPortParam.getPortParam(currentDevice?.getPortParamByPort(1) ?: "")?: ControllerPortParam()
    Logger.debug(logTag, "portParam1:$portParam")
    // Uses the port description first, then customerModel, then model. When all three are null,
    // the text is set to null and shows empty.
    port1DescText.text =
        currentDevice?.getDescByPort(1) ?: (currentDevice?.customerModel
            ?: (currentDevice?.model))
    port1MistModeText.text = portParam.mistModeParam
    port1DurationText.text = portParam.durationParam
    // A soilDevice of 0 means no soil sensor is bound to this port. Both humidity rows are then
    // hidden and the sensor text shows the "none" string.
    val isSoilDeviceEmptyPort1 = portParam.soilDevice == 0
    
    if (isSoilDeviceEmptyPort1) {
      port1StopIrrHumLayout.visibility = View.GONE
      port1StartIrrHumLayout.visibility = View.GONE
      port1SoilHygrText.text = Strings.getString(StringKey.CONTROLLER_SETTINGS_NONE)
    } else {
      port1StopIrrHumLayout.visibility = View.VISIBLE
      // The start-irrigation humidity row appears only when a sensor is bound and the device
      // reports newPortParam as true.
      if (currentDevice?.newPortParam == true) {
        port1StartIrrHumLayout.visibility = View.VISIBLE
      } else {
        port1StartIrrHumLayout.visibility = View.GONE
      }
      // If the sensor id is not found among deviceId's sub-devices, the text is set to null and
      // the view shows nothing.
      port1SoilHygrText.text =
          Business.getSubDevice(deviceId, portParam.soilDevice)?.displayName
    }

    // A threshold of 40 shows as "40%". A value of 0 or below shows the disabled string instead.
    port1StopIrrHumText.text =
        if (portParam.breakHumidityValue > 0) "${portParam.breakHumidityValue}%" else Strings.getString(
            StringKey.DEVICE_DISABLE
        )
    port1StartIrrHumText.text =
        currentDevice?.getLowHumidityIrrStatusByPort(1)

    // Ports 2 to 4 are filled only up to portNum. A null device counts as 0 ports, so only port 1
    // is filled. Rows past portNum keep their old text, but the branch above has hidden them.
    if ((currentDevice?.portNum ?: 0) <= 1) {
      return
    }
    
    val portParam2 = ControllerPortParam.getPortParam(currentDevice?.getPortParamByPort(2) ?: "")?: ControllerPortParam()
    Logger.debug(logTag, "portParam2:$portParam2")
    port2DescText.text =
        currentDevice?.getDescByPort(2) ?: (currentDevice?.customerModel
            ?: (currentDevice?.model))
    port2MistModeText.text = portParam2.mistModeParam
    port2DurationText.text = portParam2.durationParam
    val isSoilDeviceEmptyPort2 = portParam2.soilDevice == 0
    
    if (isSoilDeviceEmptyPort2) {
      port2StopIrrHumLayout.visibility = View.GONE
      port2StartIrrHumLayout.visibility = View.GONE
      port2SoilHygrText.text = Strings.getString(StringKey.CONTROLLER_SETTINGS_NONE)
    } else {
      port2StopIrrHumLayout.visibility = View.VISIBLE
      if (currentDevice?.newPortParam == true) {
        port2StartIrrHumLayout.visibility = View.VISIBLE
      } else {
        port2StartIrrHumLayout.visibility = View.GONE
      }
      port2SoilHygrText.text = Business.getSubDevice(deviceId, portParam2.soilDevice)?.displayName
    }

    port2StopIrrHumText.text =
        if (portParam2.breakHumidityValue > 0) "${portParam2.breakHumidityValue}%" else Strings.getString(
            StringKey.DEVICE_DISABLE
        )
    port2StartIrrHumText.text =
        currentDevice?.getLowHumidityIrrStatusByPort(2)

    if ((currentDevice?.portNum ?: 0) <= 2) {
      return
    }
    
    val portParam3 = ControllerPortParam.getPortParam(currentDevice?.getPortParamByPort(3) ?: "")?: ControllerPortParam()
    port3DescText.text =
        currentDevice?.getDescByPort(3) ?: (currentDevice?.customerModel
            ?: (currentDevice?.model))
    port3MistModeText.text = portParam3.mistModeParam
    port3DurationText.text = portParam3.durationParam
    val isSoilDeviceEmptyPort3 = portParam3.soilDevice == 0
    
    if (isSoilDeviceEmptyPort3) {
      port3StopIrrHumLayout.visibility = View.GONE
      port3StartIrrHumLayout.visibility = View.GONE
      port3SoilHygrText.text = Strings.getString(StringKey.CONTROLLER_SETTINGS_NONE)
    } else {
      port3StopIrrHumLayout.visibility = View.VISIBLE
      if (currentDevice?.newPortParam == true) {
        port3StartIrrHumLayout.visibility = View.VISIBLE
      } else {
        port3StartIrrHumLayout.visibility = View.GONE
      }
      port3SoilHygrText.text = Business.getSubDevice(deviceId, portParam3.soilDevice)?.displayName
    }

    port3StopIrrHumText.text =
        if (portParam3.breakHumidityValue > 0) portParam3.breakHumidityValue.toString() else Strings.getString(
            StringKey.DEVICE_DISABLE
        )
    port3StartIrrHumText.text =
        currentDevice?.getLowHumidityIrrStatusByPort(3)

    if ((currentDevice?.portNum ?: 0) <= 3) {
      return
    }
    
    val portParam4 = ControllerPortParam.getPortParam(currentDevice?.getPortParamByPort(4) ?: "")?: ControllerPortParam()
    port4DescText.text =
        currentDevice?.getDescByPort(4) ?: (currentDevice?.customerModel
            ?: (currentDevice?.model))
    port4MistModeText.text = portParam4.mistModeParam
    port4DurationText.text = portParam4.durationParam
    val isSoilDeviceEmptyPort4 = portParam4.soilDevice == 0
    
    if (isSoilDeviceEmptyPort4) {
      port4StopIrrHumLayout.visibility = View.GONE
      port4StartIrrHumLayout.visibility = View.GONE
      port4SoilHygrText.text = Strings.getString(StringKey.CONTROLLER_SETTINGS_NONE)
    } else {
      port4StopIrrHumLayout.visibility = View.VISIBLE
      if (currentDevice?.newPortParam == true) {
        port4StartIrrHumLayout.visibility = View.VISIBLE
      } else {
        port4StartIrrHumLayout.visibility = View.GONE
      }
      port4SoilHygrText.text = Business.getSubDevice(deviceId, portParam4.soilDevice)?.displayName
    }

    port4StopIrrHumText.text =
        if (portParam4.breakHumidityValue > 0) portParam4.breakHumidityValue.toString() else Strings.getString(
            StringKey.DEVICE_DISABLE
        )
    port4StartIrrHumText.text =
        currentDevice?.getLowHumidityIrrStatusByPort(4)
  }
}
