/*
 * Builds a pick list of device panels and reports the one the user taps back as an
 * EventDeviceEffect. The list always starts with an empty placeholder panel, followed by either
 * the main device's panel or one panel per port of a sub-device. The device id and address come
 * from the fragment arguments. They decide which branch initView takes. A tap posts the choice and
 * closes the fragment.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import text.StringKey
import app.text.StringResources
import app.ui.ClickBinder
import app.ui.adapter.EventDeviceAdapter
import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.msg.EventDeviceEffect

class EventZoneFragment : BaseFragment() {

    private var mid: String = ""
    /**
     * Zero selects the main-device branch in initView, and any other value is treated as a
     * sub-device address under mid.
     */
    private var addr: Int = 0
    private var devicePanels = ArrayList<DevicePanel>()

    private lateinit var deviceListView: ListView
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView

    companion object {
        private const val DEFAULT_INDEX = 0
    }

    override fun getLayoutId2(): Int = R.layout.fragment_event_device

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if no bundle was set, while missing keys fall back to an empty
        // mid and address 0.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr", 0)
    }

    override fun initView() {
        deviceListView = requireView().findViewById(R.id.lvDevice)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)

        // The empty panel at the first position stands for "no device"
        val devicePanel = DevicePanel::class.java.newInstance()
        devicePanels.add(DEFAULT_INDEX, devicePanel)

        if (addr == 0) {
            val temp = Business.getMainDevicePanel(
                Business.getDeviceList(), this.mid, 1
            )
            if (temp != null) devicePanels.add(temp)
        } else {
            val subDevice = Business.getSubDevice(mid, addr)
            if (subDevice != null) {
                // A null portNumber is treated as one port, so portNumber 3 queries ports 1, 2 and
                // 3. Ports whose panel lookup returns null are skipped, so a list position need
                // not equal its port number.
                for (i in 1..(subDevice.portNumber ?: 1)) {
                    val device = Business.getSubDevicePanel(
                        Business.getDeviceList(), mid, addr, i, 1
                    )
                    if (device != null) {
                        devicePanels.add(device)
                    }
                }
            }
        }

        val adapter = EventDeviceAdapter(appContext, devicePanels)
        deviceListView.adapter = adapter
    }

    override fun initData() {

        ClickBinder.bindClick(backButton) {
            popBackStack()
        }

        ClickBinder.bindItemClick(deviceListView) { _, _, position, _ ->
            if (position == 0) {
                notifyEffect(EventDeviceEffect(null))
            } else {
                notifyEffect(EventDeviceEffect(devicePanels[position]))
            }
            popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        // The title is set again on every resume rather than once in initView.
        ViewUtilsKt.setTextFromResult(StringResources, StringKey.ZONE_PORT, titleView)
    }

}
