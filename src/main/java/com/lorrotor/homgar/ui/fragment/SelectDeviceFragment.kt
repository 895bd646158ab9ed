/*
 * Presents a list of devices for the user to pick from and reports the choice back as a
 * DeviceEffect. onCreate reads the current device's MID and a list of model codes from the
 * arguments. initViews filters a copy of the business device list against them and binds it to the
 * ListView. A tap sends the chosen device through notifyEffect and pops back. The host activity is
 * finished whenever the current device cannot be found.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.DeviceEffect
import app.util.ViewUtils
import common.ActivityUtils
import adapter.DeviceAdapter
import app.ui.ClickBinder
import text.StringKey
import app.text.TextManager

class SelectDeviceFragment : BaseFragment() {

    companion object {
        const val DEFAULT_MODE = 0
    }

    lateinit var btnBack: ImageButton

    lateinit var tvTitle: TextView
    lateinit var lvDevice: ListView
    var deviceMid = ""
    var device: MainDevice? = null
    val map = mutableMapOf<Any, Any>()
    override fun getLayoutId(): Int {
        return R.layout.fragment_select_device
    }

    override fun initViews() {
        this.lvDevice = requireView().findViewById(R.id.lvDevice)
        this.tvTitle = requireView().findViewById(R.id.tvTitle)
        this.btnBack = requireView().findViewById(R.id.btnBack)

        // Removals are made on a copy, so the list from Business is left unchanged.
        deviceList= Business.getDeviceList().clone() as ArrayList<MainDevice>
        // Keep only other devices whose model code is among the requested ones
        val removing= mutableListOf<MainDevice>()
        for (mainDevice in deviceList) {
            if (mainDevice.MID != this.deviceMid && modelCodes.contains(mainDevice.modelCode)) continue
            removing.add(mainDevice)
        }
        // Removal runs in a second pass because removing while iterating the same ArrayList with
        // for-each throws ConcurrentModificationException.
        for (mainDevice in removing) {
            deviceList.remove(mainDevice)
        }
        val adapter = DeviceAdapter(requireContext(), deviceList)
        this.lvDevice.adapter = adapter
    }

    var modelCodes = ArrayList<Int>()
    var deviceList = ArrayList<MainDevice>()

    override fun setupListeners() {
        ClickBinder.bindClick(this.btnBack) { popBackStack() }
        // Position n indexes deviceList directly, since the adapter was built on that same
        // filtered list.
        ClickBinder.bindItemClick(this.lvDevice) { _: AdapterView<*>, _: View, n: Int, _: Long ->
            notifyEffect(DeviceEffect(deviceList[n]))
            popBackStack()
            Unit
        }
    }

    override fun clearCache() {
        map.clear()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        deviceMid = requireArguments().getString("MID", "")
        modelCodes = requireArguments().getIntegerArrayList("data") as ArrayList<Int>
        device = Business.getMainDevice(deviceMid)
        device?: run{
            ActivityUtils.findActivity(this)?.finish()
        }
        // With no codes passed, the current device's own model code is used, so only its siblings
        // are offered; if it has model code 5, only other devices with code 5 remain.
        if (modelCodes.isEmpty()){
            device?.let { modelCodes.add(it.modelCode) }
        }
    }

    override fun onResume() {
        super.onResume()
        ViewUtils.applyText(TextManager.TextLookup, StringKey.ADD_DEVICE_SELECT, tvTitle)
        // The device is looked up again on every resume, so removing it elsewhere closes the
        // screen on return.
        device = Business.getMainDevice(deviceMid)
        device?: run{
            ActivityUtils.findActivity(this)?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
