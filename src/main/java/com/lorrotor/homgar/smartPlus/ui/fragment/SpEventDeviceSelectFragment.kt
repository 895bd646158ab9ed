/*
 * Lets the user pick a device for an event from a list whose first row is a blank entry meaning no
 * device. Tapping a row posts an EventDeviceEffect, carrying null for that first row or the chosen
 * DevicePanel otherwise, and then pops back. initView must fill lvDevice and btnBack before
 * initData binds clicks on them.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import app.ui.adapter.EventDeviceAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.msg.EventDeviceEffect

class SpEventDeviceSelectFragment : BaseFragment() {
    companion object{
        const val DEFAULT_VALUE = 0
    }

    var devicePanels : ArrayList<DevicePanel> = arrayListOf()

    lateinit var lvDevice: ListView
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView

    override fun initData() {
        ClickBinder.bindClick(btnBack) { popBackStack() }
        ClickBinder.bindItemClick(lvDevice) { _, _, pos, _ ->
            if (pos == DEFAULT_VALUE) {
                // Row 0 is the blank entry, so no panel is sent.
                postEvent(EventDeviceEffect(null))
            } else {
                // The blank entry sits at index 0, so list positions map straight onto
                // devicePanels indices.
                val devicePanel = devicePanels[pos]
                postEvent(EventDeviceEffect(devicePanel))
            }
            popBackStack()
        }
    }

    override fun initView() {
        lvDevice = requireView().findViewById(R.id.lvDevice)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)

        // The blank first entry added after this call is created by reflection, which throws
        // unless DevicePanel has an accessible no-argument constructor.
        devicePanels = Business.getAllDevicePanels(
            Business.getDeviceList(),
            1,
            true,
            true
        )
        // Empty entry at the top stands for "no device"
        devicePanels.add(0, DevicePanel::class.java.newInstance())
        val adapter = EventDeviceAdapter(appContext, devicePanels)
        lvDevice.adapter = adapter
    }

    override fun getLayoutId(): Int = R.layout.fragment_event_device

    /**
     * The title is applied again on every resume, not only once in initView.
     */
    override fun onResume() {
        super.onResume()
        setTextFromResult(TextManager, StringKey.EVENT_DEVICE_TITLE, tvTitle)
    }
}
