/*
 * Shows a selectable list of device panels, with an extra first row that means "no device". The
 * chosen row is reported by posting an EventDeviceEffect message, and then the fragment pops
 * itself off the back stack. initViews builds devicePanels and hands it to the adapter. The click
 * handler indexes that same list, so a list position is always its index.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.DeviceListAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import clicks.clickWith
import clicks.itemClickWith
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.msg.EventDeviceEffect
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt

class EventDeviceSelectFragment: BaseFragment() {
    private lateinit var deviceListView: ListView
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView

    private val cache = mutableMapOf<Any, Any>()
    private var devicePanels = arrayListOf<DevicePanel>()

    override fun clearCache() {
        cache.clear()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_event_device
    }

    override fun initViews() {
        deviceListView = requireView().findViewById(R.id.lvDevice)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)


        // Rebuilt from Business.deviceList each time the view is created. The placeholder has to
        // be inserted after this call, not before.
        devicePanels = Business.getAllDevicePanels(Business.deviceList, 1, true)
        // Empty entry at the top stands for "no device"
        devicePanels.add(0, DevicePanel::class.java.newInstance())

        val adapter = DeviceListAdapter(
            getFragmentContext(),
            devicePanels
        )

        deviceListView.adapter = adapter
    }

    override fun bindListeners() {
        backButton.clickWith {
            popBackStack()
        }

        deviceListView.itemClickWith { _, _, position, _ ->
            val i: Int = position
            // Position 0 is the placeholder and posts null. Any other position, such as 3, posts
            // devicePanels[3], which is the third panel returned by getAllDevicePanels.
            if (i == NONE_POSITION) {
                postMessage(EventDeviceEffect(null))
            } else {
                postMessage(EventDeviceEffect(devicePanels[i]))
            }
            // Runs after either message is posted, so a selection always closes the screen.
            popBackStack()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the cache each time the view is torn down.
        clearCache()
    }

    override fun onResume() {
        super.onResume()
        // Sets the title on every resume, not only when the view is first built.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.EVENT_DEVICE_TITLE, titleView)

    }

    companion object {
        private const val NONE_POSITION = 0
    }
}
