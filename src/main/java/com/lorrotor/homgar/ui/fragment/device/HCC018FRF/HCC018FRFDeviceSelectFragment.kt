/*
 * Lets the user pick a controller panel (linkType 0) or sensor panel (any other linkType) under a
 * main device to link to one slot, then reports the choice back to the settings screen. onCreate
 * reads the arguments and decodes param into the panels already bound in nine slots. initView
 * fetches the linkable panels, removes the bound ones except the current panel, and builds the
 * list. A click encodes the picked panel's addr and port as hex strings, posts them on the
 * EventBus and pops back.
 */
package com.lorrotor.homgar.ui.fragment.device.HCC018FRF

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import text.StringKey
import app.text.StringResources
import app.ui.adapter.SoilSensorBindAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus
import app.ui.onClick
import listener.onItemClick

class HCC018FRFDeviceSelectFragment : BaseFragment() {

    private lateinit var backButton: ImageButton
    private lateinit var soilSensorList: ListView
    private lateinit var titleView: TextView
    private var mainDeviceId = ""
    private var position = 0
    private var linkType = 0
    private var deviceId = ""
    private var deviceAddr = 0
    private var devicePort = 1
    private var param = ""

    private var subDevicePanel: DevicePanel? = null

    var linkedPanels = ArrayList<DevicePanel>()
    private var boundPanels = ArrayList<DevicePanel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainDeviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        devicePort = requireArguments().getInt("port")
        linkType = requireArguments().getInt("type")
        deviceId = requireArguments().getString("device_id", "")
        param = requireArguments().getString("param", "")
        position = requireArguments().getInt("position")

        // The panel now at deviceAddr/devicePort; initView keeps it in the list even when it also
        // appears among the bound panels.
        subDevicePanel = Business.getSubDevicePanel(
            Business.getDeviceList(), mainDeviceId, deviceAddr, devicePort, 1
        )

        if (linkType == 0) {
            // param holds nine hex address/port pairs, two digits each
            if (param.length >= 36) {
                // Slot i reads four characters from offset i*4, e.g. "0A01" gives addr 0x0A = 10
                // and port 1.
                for (i in 0..8) {
                    var addr = 0
                    var port = 0
                    try {
                        addr = param.substring(i * 4, i * 4 + 2).toInt(16)
                        port = param.substring(i * 4 + 2, i * 4 + 4).toInt(16)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        // A malformed pair becomes 0/0 so the range check below skips the slot
                        // instead of failing.
                        addr = 0
                        port = 0
                    }
                    // Only addresses 1..40 with a nonzero port are looked up, so a "0000" slot
                    // counts as empty.
                    if (addr in 1..40 && port > 0) {
                        val boundPanelTmp = Business.getSubDevicePanel(
                            Business.getDeviceList(), mainDeviceId, addr, port, 1
                        )
                        if (boundPanelTmp != null) {
                            boundPanels.add(boundPanelTmp)
                        }
                    }
                }
            }
        } else if (linkType == 1) {
            // param holds nine two-digit hex addresses
            if (param.length >= 18) {
                for (i in 0..8) {
                    var addr = 0
                    try {
                        // Slot i reads two characters from offset i*2, e.g. "1F" gives 31; on a
                        // parse error addr stays 0 and the slot is skipped.
                        addr = param.substring(i * 2, i * 2 + 2).toInt(16)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                    if (addr in 1..40) {
                        // Sensor mode has no port in param, so the lookup always uses port 1.
                        val boundPanelTmp = Business.getSubDevicePanel(
                            Business.getDeviceList(), mainDeviceId, addr, 1, 1
                        )
                        if (boundPanelTmp != null) {
                            boundPanels.add(boundPanelTmp)
                        }
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_soil_sensor_binding

    override fun initView() {
        this.soilSensorList = this.requireView().findViewById(R.id.lvSoilSensor)
        this.backButton = this.requireView().findViewById(R.id.btnBack)
        this.titleView = this.requireView().findViewById(R.id.tvTitle)

        val mainDevice: MainDevice? = Business.getMainDevice(mainDeviceId)
        if (mainDevice != null) {
            // If the main device is not found, linkedPanels keeps its empty initial list and the
            // screen shows nothing.
            linkedPanels = if (linkType == 0) {
                Business.getLinkedControllerPanel(mainDevice, 1)
            } else {
                Business.getLinkedSensorPanel(mainDevice, 1)
            }

        }
        // drop panels already bound elsewhere, but keep the current one
        var i = 0
        // i advances only when nothing is removed, because removeAt shifts the next element into
        // index i.
        while (i < linkedPanels.size) {
            val d = linkedPanels[i]
            // Panels are matched by ID; the current panel is skipped so it stays selectable.
            if (subDevicePanel != null && d.ID == subDevicePanel!!.ID) {
                i++
                continue
            }
            var flag = false
            for (j in boundPanels.indices) {
                if (boundPanels[j].ID == d.ID) {
                    flag = true
                }
            }
            if (flag) {
                linkedPanels.removeAt(i)
            } else i++
        }

        // The adapter shows the same filtered list the click handler indexes, so the clicked row
        // position maps straight into linkedPanels.
        val soilSensorBindAdapter = SoilSensorBindAdapter(appContext, linkedPanels, subDevicePanel)
        soilSensorList.adapter = soilSensorBindAdapter
    }

    override fun initData() {
        backButton.onClick {
            popBackStack()
        }
        this.soilSensorList.onItemClick { _, _, pos, _ ->
            val panel = linkedPanels[pos]
            // The event is addressed by the settings fragment's simple class name, so the receiver
            // can tell it is meant for that screen.
            val msg: EventMsg = UtilityHelper.createEventMsg(
                HCC018FRFSettingsFragment::class.java.simpleName
            )
            if (linkType == 0) {
                msg.action = Action.UPDATE_CONTROLLER_LINK
            } else {
                msg.action = Action.UPDATE_SENSOR_LINK
            }
            msg.data1 = deviceId
            // The position argument is passed back unchanged with the device ID so the receiver
            // knows which slot changed.
            msg.data2 = position

            // Pads to two lowercase hex digits: addr 10 becomes "0a", addr 31 becomes "1f"; port
            // below is encoded the same way.
            var s = if (panel.addr < 16) {
                "0" + panel.addr.toString(16)
            } else {
                panel.addr.toString(16)
            }
            msg.data3 = s
            s = if (panel.port < 16) {
                "0" + panel.port.toString(16)
            } else {
                panel.port.toString(16)
            }
            msg.data4 = s
            EventBus.getDefault().post(msg)
            popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        // The title is set on each resume, worded for the mode chosen by linkType.
        if (linkType == 0) {
            setTextFromResult(StringResources.instance, StringKey.DEVICE_SELECT_CONTROLLER, titleView)
        } else {
            setTextFromResult(StringResources.instance, StringKey.DEVICE_SELECT_SENSOR, titleView)
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
