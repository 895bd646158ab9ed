/*
 * Lists device panels with a placeholder row on top and hands the picked panel back to the
 * fragment that opened it. initView loads the panels and sets the adapter. initData wires the back
 * button and the row taps, which need the views from initView to be assigned first. Tapping a row
 * posts an EventDeviceEffect and closes the screen.
 */
package com.lorrotor.homgar.ui.fragment.device

import app.ui.adapter.EventDeviceAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import text.StringKey
import app.text.StringResources
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.msg.EventDeviceEffect
import listener.bindClick
import listener.bindItemClick
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

class EventDeviceSelectFragment : BaseFragment() {

    lateinit var deviceListView: ListView
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView

    /**
     * Replaced in initView. Index 0 is the placeholder, so a list position is also an index here:
     * tapping position 2 reads devicePanels[2].
     */
    var devicePanels = ArrayList<DevicePanel>()

    override fun getLayoutId2(): Int = R.layout.fragment_event_device
    override fun initData() {

        backButton.bindClick {
            popBackStack()
        }
        // Position 0 sends a null panel. Any other position sends the matching list element.
        deviceListView.bindItemClick { _, _, it, _ ->
            if (it == NO_POSITION)
                notifyEffect(EventDeviceEffect(null))
            else
                notifyEffect(EventDeviceEffect(devicePanels[it]))
            popBackStack()
        }
    }
    override fun initView() {
        deviceListView = requireView().findViewById(R.id.lvDevice)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)

        devicePanels = Business.getAllDevicePanels(Business.deviceList, 1, true, true)
        // The first row stands for "no device"
        devicePanels.add(0, DevicePanel::class.java.newInstance())
        // The adapter gets the same list, placeholder included, so rows and indices stay aligned.
        deviceListView.adapter = EventDeviceAdapter(appContext, devicePanels)
    }

    override fun onResume() {
        super.onResume()
        // The title is set on every resume, not only once in initView.
        setTextFromResult(StringResources, StringKey.EVENT_DEVICE_TITLE, titleView)
    }

    companion object {
        private const val NO_POSITION = 0
    }
}
