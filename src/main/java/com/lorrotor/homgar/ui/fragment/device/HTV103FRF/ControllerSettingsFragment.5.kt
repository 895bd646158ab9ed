package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import app.ui.adapter.setTextFromResult
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.SubDevice
import app.device.mvp.ControllerSettingsView
import jg.DensityUtils
import app.device.SubDevicePresenter
import app.text.Logger
import app.text.StringKey
import app.text.TextManager

/**
 * Shows per-port settings for a sub-device with up to four ports. Each port shows its description,
 * mist mode, duration, soil sensor and humidity thresholds.
 */
class ControllerSettingsFragment() : BaseMvpFragment<SubDevicePresenter>(), ControllerSettingsView {

    /**
     * Used as the key, together with a port's soilDevice, to find the soil sensor sub-device.
     */
    public var mid: String = ""
    public var autoRefresh: Boolean = true

    public lateinit var nameText: TextView
    public var deviceIcon: ImageView? = null

    public lateinit var port1View: LinearLayout
    public lateinit var port1StopIrrHumRow: RelativeLayout
    public lateinit var port1StartIrrHumRow: RelativeLayout

    public lateinit var port1Station: TextView
    lateinit var port1StartIrrHum: TextView
    lateinit var port1StopIrrHum: TextView

    public lateinit var port1SoilHygr: TextView

    public lateinit var port2View: LinearLayout
    public lateinit var port2StopIrrHumRow: RelativeLayout
    public lateinit var port2StartIrrHumRow: RelativeLayout

    public lateinit var port2Station: TextView
    lateinit var port2StartIrrHum: TextView
    lateinit var port2StopIrrHum: TextView

    public lateinit var port2SoilHygr: TextView

    public lateinit var portView3Layout: LinearLayout
    public lateinit var port3StopIrrHumRow: RelativeLayout
    public lateinit var port3StartIrrHumRow: RelativeLayout

    public lateinit var port3Station: TextView
    lateinit var port3StartIrrHum: TextView
    lateinit var port3StopIrrHum: TextView

    public lateinit var port3SoilHygr: TextView

    public lateinit var port4View: LinearLayout
    public lateinit var port4StopIrrHumRow: RelativeLayout
    public lateinit var port4StartIrrHumRow: RelativeLayout

    public lateinit var port4Station: TextView
    lateinit var port4StartIrrHum: TextView
    lateinit var port4StopIrrHum: TextView

    public lateinit var port4SoilHygr: TextView

    public lateinit var descText1: TextView
    public lateinit var mistModeText1: TextView
    public lateinit var durationText1: TextView
    public var subDevice2: SubDevice? = null

    public lateinit var descText2: TextView
    lateinit var mistModeText2: TextView
    lateinit var durationText2: TextView

    public lateinit var descText3: TextView
    lateinit var mistModeText3: TextView
    lateinit var durationText3: TextView

    public lateinit var descText4: TextView
    lateinit var mistModeText4: TextView
    lateinit var durationText4: TextView

    /**
     * Reads everything from subDevice2, which should be assigned before this is called. Views for
     * ports above portNumber are hidden but not updated.
     */
    public fun refreshPortViews() {
        // Cleared on every refresh and never set back to true in this method.
        autoRefresh = false
        // Shows an empty name when no sub-device is set.
        nameText.text = this.subDevice2?.name ?: ""

        // A null portNumber or a value outside 1 to 4 matches no branch and leaves every port
        // view's visibility as it was.
        if (this.subDevice2?.portNumber == 1) {
            port1View.visibility = View.VISIBLE
            // With a single port, the station label is blanked and its layout params are left
            // alone.
            port1Station.text = ""
            port2View.visibility = View.GONE
            portView3Layout.visibility = View.GONE
            port4View.visibility = View.GONE
        } else if (this.subDevice2?.portNumber == 2) {
            // With several ports, each visible station label is given full width and a fixed
            // height of 30 dp. For example, at density 2.0 that is 60 px.
            port1Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port2Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))

            port1View.visibility = View.VISIBLE
            port2View.visibility = View.VISIBLE
            portView3Layout.visibility = View.GONE
            port4View.visibility = View.GONE

            setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_VALVE_LEFT, port1Station)
            port2Station.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT)
        } else if (this.subDevice2?.portNumber == 3) {
            port1Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port2Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port3Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))

            port1View.visibility = View.VISIBLE
            port2View.visibility = View.VISIBLE
            portView3Layout.visibility = View.VISIBLE
            port4View.visibility = View.GONE
        } else if (this.subDevice2?.portNumber == 4) {
            port1Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port2Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port3Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port4Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))

            port1View.visibility = View.VISIBLE
            port2View.visibility = View.VISIBLE
            portView3Layout.visibility = View.VISIBLE
            port4View.visibility = View.VISIBLE
        }

        val portParam1 = this.subDevice2?.getPortParamByPort(1) ?: ""
        // A null sub-device or a port with no parameter gives an empty string here; if parsing
        // yields null, a default ControllerPortParam is used, so the text fields below always get
        // values. The same variable is reassigned for ports 2 to 4 before each use.
        var portParam: ControllerPortParam = ControllerPortParam.getPortParam(portParam1) ?: ControllerPortParam()
        Logger.logError(logTag, "portParam1:" + portParam)
        // Falls back to displayModel, then to model, when the port has no description.
        descText1.text = this.subDevice2?.getDescByPort(1) ?: this.subDevice2?.displayModel ?: this.subDevice2?.model
        mistModeText1.text = portParam.mistModeParam
        durationText1.text = portParam.durationParam

        var soil1: String? = ""

        // A soilDevice of 0 hides both humidity rows and shows the DEVICE_BAT_NONE text in place
        // of a sensor name. Any other value is looked up as a sub-device id.
        if (portParam.soilDevice == 0) {
            port1StopIrrHumRow.visibility = View.GONE
            port1StartIrrHumRow.visibility = View.GONE
            soil1 = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
        } else {
            port1StopIrrHumRow.visibility = View.VISIBLE
            // The start-humidity row needs both a non-zero soilDevice and getNewPortParam() true.
            // A null subDevice2 counts as false, so the row is hidden.
            port1StartIrrHumRow.visibility = if (this.subDevice2?.getNewPortParam() ?: false) View.VISIBLE else View.GONE

            // The lookup is keyed by mid, so mid must be set before refreshing. If no sub-device
            // is found, the soil text becomes null.
            val subDevice = Business.getSubDevice(mid, portParam.soilDevice)
            soil1 = subDevice?.displayName
        }
        port1SoilHygr.text = soil1
        // A positive threshold is shown as a percentage, for example 45 becomes "45%". Zero or a
        // negative value shows the DEVICE_DISABLE text.
        port1StopIrrHum.text = if (portParam.breakHumidityValue > 0) (portParam.breakHumidityValue.toString() + "%") else TextManager.TextLookup.getText(
            StringKey.DEVICE_DISABLE)
        port1StartIrrHum.text = this.subDevice2?.getLowHumidityIrrStatusByPort(1)

        // The port 1 block always runs. Later blocks run only when portNumber is larger than the
        // previous port index. A null portNumber counts as 0, so only port 1 is filled.
        if ((this.subDevice2?.portNumber ?: 0) > 1) {
            val portParam2 = this.subDevice2?.getPortParamByPort(2) ?: ""
            portParam = ControllerPortParam.getPortParam(portParam2) ?: ControllerPortParam()
            Logger.logError(logTag, "portParam2:" + portParam)
            descText2.text = this.subDevice2?.getDescByPort(2) ?: this.subDevice2?.displayModel ?: this.subDevice2?.model
            mistModeText2.text = portParam.mistModeParam
            durationText2.text = portParam.durationParam

            var soil2: String? = ""
            if (portParam.soilDevice == 0) {
                port2StopIrrHumRow.visibility = View.GONE
                port2StartIrrHumRow.visibility = View.GONE
                soil2 = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            } else {
                port2StopIrrHumRow.visibility = View.VISIBLE
                port2StartIrrHumRow.visibility = if (this.subDevice2?.getNewPortParam() ?: false) View.VISIBLE else View.GONE

                val subDevice = Business.getSubDevice(mid, portParam.soilDevice)
                soil2 = subDevice?.displayName
            }
            port2SoilHygr.text = soil2
            port2StopIrrHum.text = if (portParam.breakHumidityValue > 0) (portParam.breakHumidityValue.toString() + "%") else TextManager.TextLookup.getText(
                StringKey.DEVICE_DISABLE)

            port2StartIrrHum.text = this.subDevice2?.getLowHumidityIrrStatusByPort(2)
        }

        if ((this.subDevice2?.portNumber ?: 0) > 2) {
            val portParam3 = this.subDevice2?.getPortParamByPort(3) ?: ""
            portParam = ControllerPortParam.getPortParam(portParam3) ?: ControllerPortParam()
            descText3.text = this.subDevice2?.getDescByPort(3) ?: this.subDevice2?.displayModel ?: this.subDevice2?.model
            mistModeText3.text = portParam.mistModeParam
            durationText3.text = portParam.durationParam

            var soil3: String? = ""

            if (portParam.soilDevice == 0) {
                port3StopIrrHumRow.visibility = View.GONE
                port3StartIrrHumRow.visibility = View.GONE
                soil3 = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            } else {
                port3StopIrrHumRow.visibility = View.VISIBLE
                port3StartIrrHumRow.visibility = if (this.subDevice2?.getNewPortParam() ?: false) View.VISIBLE else View.GONE

                val subDevice = Business.getSubDevice(mid, portParam.soilDevice)
                soil3 = subDevice?.displayName
            }
            port3SoilHygr.text = soil3
            port3StopIrrHum.text = if (portParam.breakHumidityValue > 0) (portParam.breakHumidityValue.toString()) else TextManager.TextLookup.getText(
                StringKey.DEVICE_DISABLE)
            port3StartIrrHum.text = this.subDevice2?.getLowHumidityIrrStatusByPort(3)
        }

        if ((this.subDevice2?.portNumber ?: 0) > 3) {
            val portParam4 = this.subDevice2?.getPortParamByPort(4) ?: ""
            portParam = ControllerPortParam.getPortParam(portParam4) ?: ControllerPortParam()

            descText4.text = this.subDevice2?.getDescByPort(4) ?: this.subDevice2?.displayModel ?: this.subDevice2?.model
            mistModeText4.text = portParam.mistModeParam
            durationText4.text = portParam.durationParam

            var soil4: String? = ""
            if (portParam.soilDevice == 0) {
                port4StopIrrHumRow.visibility = View.GONE
                port4StartIrrHumRow.visibility = View.GONE
                soil4 = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            } else {
                port4StopIrrHumRow.visibility = View.VISIBLE
                port4StartIrrHumRow.visibility = if (this.subDevice2?.getNewPortParam() ?: false) View.VISIBLE else View.GONE

                val subDevice = Business.getSubDevice(mid, portParam.soilDevice)
                soil4 = subDevice?.displayName
            }
            port4SoilHygr.text = soil4
            port4StopIrrHum.text = if (portParam.breakHumidityValue > 0) (portParam.breakHumidityValue.toString()) else TextManager.TextLookup.getText(
                StringKey.DEVICE_DISABLE)
            port4StartIrrHum.text = this.subDevice2?.getLowHumidityIrrStatusByPort(4)
        }
    }

}
