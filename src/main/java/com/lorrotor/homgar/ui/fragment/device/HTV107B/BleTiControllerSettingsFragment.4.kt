package com.lorrotor.homgar.ui.fragment.device.HTV107B

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import helper.ViewUtils
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.SubDevice
import common.HintTextProvider
import common.Logger
import common.StringKey
import presenter.BleTiControllerPresenter
import contract.BleTiControllerView
import util.DensityUtil

// Settings screen of a BLE controller: shows the name, station rows and irrigation settings of each port.
class BleTiControllerSettingsFragment : BaseMvpFragment<BleTiControllerPresenter>(), BleTiControllerView {
    var controllerDevice: SubDevice? = null
    var deviceMid: String = ""
    var firstLoad = true

    lateinit var tvName: TextView
    lateinit var tvHint: TextView
    lateinit var ivIcon: ImageView

    lateinit var portView1: LinearLayout
    lateinit var tvStation1: TextView
    lateinit var tvDesc1: TextView
    lateinit var tvMistMode1: TextView
    lateinit var tvDuration1: TextView
    lateinit var tvSoilHygr1: TextView
    lateinit var rlStopIrrHum1: RelativeLayout
    lateinit var tvStopIrrHum1: TextView
    lateinit var rlStartIrrHum1: RelativeLayout
    lateinit var tvStartIrrHum1: TextView

    lateinit var portView2: LinearLayout
    lateinit var tvStation2: TextView
    lateinit var tvDesc2: TextView
    lateinit var tvMistMode2: TextView
    lateinit var tvDuration2: TextView
    lateinit var tvSoilHygr2: TextView
    lateinit var rlStopIrrHum2: RelativeLayout
    lateinit var tvStopIrrHum2: TextView
    lateinit var rlStartIrrHum2: RelativeLayout
    lateinit var tvStartIrrHum2: TextView

    lateinit var portView3: LinearLayout
    lateinit var tvStation3: TextView
    lateinit var tvDesc3: TextView
    lateinit var tvMistMode3: TextView
    lateinit var tvDuration3: TextView
    lateinit var tvSoilHygr3: TextView
    lateinit var rlStopIrrHum3: RelativeLayout
    lateinit var tvStopIrrHum3: TextView
    lateinit var rlStartIrrHum3: RelativeLayout
    lateinit var tvStartIrrHum3: TextView

    lateinit var portView4: LinearLayout
    lateinit var tvStation4: TextView
    lateinit var tvDesc4: TextView
    lateinit var tvMistMode4: TextView
    lateinit var tvDuration4: TextView
    lateinit var tvSoilHygr4: TextView
    lateinit var rlStopIrrHum4: RelativeLayout
    lateinit var tvStopIrrHum4: TextView
    lateinit var rlStartIrrHum4: RelativeLayout
    lateinit var tvStartIrrHum4: TextView


    // Refreshes the labels, station rows and irrigation rows of each port from the controller's device data.
    @SuppressLint("SetTextI18n")
    fun refreshViews(){
        // Cleared at the start of every refresh, before any view work, so the flag reads false
        // once this method has run.
        firstLoad = false
        tvName.text = controllerDevice?.name ?:""
        refreshRfPower()
        val portNum = controllerDevice?.portNumber
        // A null port count, or one outside 1 to 4, matches no branch, so the port rows keep
        // whatever visibility they had before.
        when(portNum ){
            1 -> {
                portView1.visibility = View.VISIBLE
                // With a single port the station label is emptied and only the first port row
                // stays visible.
                tvStation1.text = ""
                portView2.visibility = View.GONE
                portView3.visibility = View.GONE
                portView4.visibility = View.GONE
            }
            2->{
                // With two or more ports, each station label gets a fresh full-width, 30 dp high
                // LayoutParams. A new LayoutParams starts with zero margins, so any margins set in
                // the layout file are dropped.
                tvStation1.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dp2px(
                        context,
                        30
                    )
                )
                tvStation2.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dp2px(
                        context,
                        30
                    )
                )
                portView1.visibility = View.VISIBLE
                portView2.visibility = View.VISIBLE
                portView3.visibility = View.GONE
                portView4.visibility = View.GONE
                // The left label goes through ViewUtils.setHintText, while the right label is read
                // straight from HintTextProvider.
                ViewUtils.setHintText(HintTextProvider, StringKey.CONTROLLER_VALVE_LEFT, tvStation1)
                tvStation2.text = HintTextProvider.getString(StringKey.CONTROLLER_VALVE_RIGHT)
            }
            3->{
                tvStation1.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dp2px(
                        context,
                        30
                    )
                )
                tvStation2.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dp2px(
                        context,
                        30
                    )
                )
                tvStation3.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dp2px(
                        context,
                        30
                    )
                )
                portView1.visibility = View.VISIBLE
                portView2.visibility = View.VISIBLE
                portView3.visibility = View.VISIBLE
                portView4.visibility = View.GONE
            }
            4->{
                tvStation1.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dp2px(
                        context,
                        30
                    )
                )
                tvStation2.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dp2px(
                        context,
                        30
                    )
                )
                tvStation3.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dp2px(
                        context,
                        30
                    )
                )
                tvStation4.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dp2px(
                        context,
                        30
                    )
                )
                portView1.visibility = View.VISIBLE
                portView2.visibility = View.VISIBLE
                portView3.visibility = View.VISIBLE
                portView4.visibility = View.VISIBLE
            }
        }
        // Port 1 is always parsed, even when the port count is null or 0. A missing port string is
        // passed as "", and a null device falls back to a default ControllerPortParam.
        val portParam1 =
            controllerDevice?.let { ControllerPortParam.getBlePortParam(it.getPortParamByPort(1) ?: "", it, 1) } ?: ControllerPortParam()
        Logger.log(logTag, "portParam1:$portParam1")
        // The description falls back from the per-port description to displayModel, then to model.
        // If all three are null, the text is null.
        tvDesc1.text = controllerDevice?.getDescByPort(1) ?: controllerDevice?.displayModel ?: controllerDevice?.model
        tvMistMode1.text = portParam1.mistModeParam
        tvDuration1.text = portParam1.durationParam
        // A soilDevice of 0 shows the "none" text and hides both humidity rows. Any other id shows
        // the stop row and looks up the soil device's name.
        var soilDeviceName: String? = if(portParam1.soilDevice == 0){
            rlStopIrrHum1.visibility = View.GONE
            rlStartIrrHum1.visibility = View.GONE
            HintTextProvider.getString(StringKey.CONTROLLER_SETTINGS_NONE)
        }else{
            rlStopIrrHum1.visibility = View.VISIBLE
            // The start-humidity row appears only when newPortParam is true. A null device or a
            // null flag hides it.
            if(controllerDevice?.newPortParam == true){
                rlStartIrrHum1.visibility = View.VISIBLE
            }else{
                rlStartIrrHum1.visibility = View.GONE
            }
            // The lookup uses deviceMid together with the soil device id. If no sub-device is
            // found, the label gets null text.
            Business.getSubDevice(deviceMid, portParam1.soilDevice)?.getDisplayName()

        }
        tvSoilHygr1.text = soilDeviceName
        // A stop value above zero is shown as a percentage, for example 45 becomes "45%". Zero or
        // a negative value shows the disabled text.
        var stopTrrig ="${
            if(portParam1.breakHumidityValue > 0){
                portParam1.breakHumidityValue.toString() + "%"
            }else{
                HintTextProvider.getString(StringKey.DEVICE_DISABLE)
            }
        }"
        tvStopIrrHum1.text = stopTrrig
        // The start-irrigation status comes from the device for this port. A null device leaves
        // the text null.
        tvStartIrrHum1.text = controllerDevice?.getLowHumidityIrrStatusByPort(1)
        // Defaults to 0 when the device or its port count is null, so only port 1 is filled in.
        // Rows for ports beyond the count are not touched and keep earlier text.
        var num =controllerDevice?.portNumber?:0
        // Port 2 is filled only when the controller reports at least two ports. It follows the
        // same soil-device and humidity rules as port 1.
        if(num >1){
            val portParam2 =
                controllerDevice?.let {
                    ControllerPortParam.getBlePortParam(
                        it.getPortParamByPort(2) ?: "",
                        it,
                        2
                    )
                } ?: ControllerPortParam()
            Logger.log(logTag, "portParam2:$portParam2")
            tvDesc2.text = controllerDevice?.getDescByPort(2) ?: controllerDevice?.displayModel ?: controllerDevice?.model
            tvMistMode2.text = portParam2.mistModeParam
            tvDuration2.text = portParam2.durationParam
            // The shared soilDeviceName variable is overwritten for each port, so every label must
            // be set before the next port reuses it.
            soilDeviceName= if(portParam2.soilDevice==0){
                rlStopIrrHum2.visibility = View.GONE
                rlStartIrrHum2.visibility = View.GONE
                HintTextProvider.getString(StringKey.CONTROLLER_SETTINGS_NONE)

            }else{
                rlStopIrrHum2.visibility = View.VISIBLE
                if(controllerDevice?.newPortParam == true){
                    rlStartIrrHum2.visibility = View.VISIBLE
                }else{
                    rlStartIrrHum2.visibility = View.GONE
                }
                Business.getSubDevice(deviceMid, portParam2.soilDevice)?.getDisplayName()
            }
            tvSoilHygr2.text = soilDeviceName
            stopTrrig =
                "${if(portParam2.breakHumidityValue > 0){
                    portParam2.breakHumidityValue.toString() + "%"
                }else{
                    HintTextProvider.getString(StringKey.DEVICE_DISABLE)
                }}"
            tvStopIrrHum2.text = stopTrrig
            tvStartIrrHum2.text = controllerDevice?.getLowHumidityIrrStatusByPort(2)
        }
        // Port 3 is filled only when the controller reports at least three ports.
        if(num >2){
            val portParam3 =
                controllerDevice?.let {
                    ControllerPortParam.getBlePortParam(
                        it.getPortParamByPort(3) ?: "",
                        it,
                        3
                    )
                } ?: ControllerPortParam()
            tvDesc3.text = controllerDevice?.getDescByPort(3) ?: controllerDevice?.displayModel ?: controllerDevice?.model
            tvMistMode3.text = portParam3.mistModeParam
            tvDuration3.text = portParam3.durationParam
            soilDeviceName= if(portParam3.soilDevice==0){
                rlStopIrrHum3.visibility = View.GONE
                rlStartIrrHum3.visibility = View.GONE
                HintTextProvider.getString(StringKey.CONTROLLER_SETTINGS_NONE)
            }else{
                rlStopIrrHum3.visibility = View.VISIBLE
                if(controllerDevice?.newPortParam == true){
                    rlStartIrrHum3.visibility = View.VISIBLE
                }else{
                    rlStartIrrHum3.visibility = View.GONE
                }
                Business.getSubDevice(deviceMid, portParam3.soilDevice)?.getDisplayName()
            }
            tvSoilHygr3.text = soilDeviceName
            // For this port the stop value is shown as the bare number, for example 45 becomes
            // "45". Zero or below shows the disabled text.
            stopTrrig =
                "${if(portParam3.breakHumidityValue > 0){
                    portParam3.breakHumidityValue.toString()
                }else{
                    HintTextProvider.getString(StringKey.DEVICE_DISABLE)
                }}"
            tvStopIrrHum3.text = stopTrrig
            tvStartIrrHum3.text = controllerDevice?.getLowHumidityIrrStatusByPort(3)
        }
        // Port 4 is filled only when the controller reports four or more ports.
        if(num >3){
            val portParam4 =
                controllerDevice?.let {
                    ControllerPortParam.getBlePortParam(
                        it.getPortParamByPort(4) ?: "",
                        it,
                        4
                    )
                } ?: ControllerPortParam()
            tvDesc4.text = controllerDevice?.getDescByPort(4) ?: controllerDevice?.displayModel ?: controllerDevice?.model
            tvMistMode4.text = portParam4.mistModeParam
            tvDuration4.text = portParam4.durationParam
            soilDeviceName= if(portParam4.soilDevice==0){
                rlStopIrrHum4.visibility = View.GONE
                rlStartIrrHum4.visibility = View.GONE
                HintTextProvider.getString(StringKey.CONTROLLER_SETTINGS_NONE)
            }else{
                rlStopIrrHum4.visibility = View.VISIBLE
                if(controllerDevice?.newPortParam == true){
                    rlStartIrrHum4.visibility = View.VISIBLE
                }else{
                    rlStartIrrHum4.visibility = View.GONE
                }
                Business.getSubDevice(deviceMid, portParam4.soilDevice)?.getDisplayName()
            }
            tvSoilHygr4.text = soilDeviceName
            stopTrrig =
                "${if(portParam4.breakHumidityValue > 0){
                    portParam4.breakHumidityValue.toString()
                }else{
                    HintTextProvider.getString(StringKey.DEVICE_DISABLE)
                }}"
            tvStopIrrHum4.text = stopTrrig
            tvStartIrrHum4.text = controllerDevice?.getLowHumidityIrrStatusByPort(4)
        }
    }
}
