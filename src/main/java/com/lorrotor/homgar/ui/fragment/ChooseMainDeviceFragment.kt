/*
 * Lists the main devices that a sub-device can be bound to, keeping only those compatible with the
 * model info passed under "data". The device list is copied when the fragment is built and then
 * filtered in place by initViews before being handed to the grid adapter. Tapping a device first
 * requires it to be enabled and its panel to be online. A VD201 model then opens
 * VD201CreateFragment with only the MID; any other model opens AddChildDeviceGuideFragment.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.MainDeviceAdapter
import android.os.Bundle
import android.view.Gravity
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.ToastHolder
import listener.bindClick
import listener.bindItemClick
import text.StringKey
import app.text.TextManager
import product.ProductCodes
import product.ProductCodes.DeviceModelInfo

/**
 * 选择主设备绑定子设备
 */
class ChooseMainDeviceFragment : BaseFragment() {

    private lateinit var deviceGrid: GridView
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var hintView: TextView

    /**
     * ArrayList.clone is a shallow copy, so removing entries here leaves Business.deviceList
     * untouched; if the cast fails the list starts empty.
     */
    private val devices: ArrayList<MainDevice> = Business.deviceList.clone() as? ArrayList<MainDevice> ?: arrayListOf()
    private var guideData: DeviceModelInfo? = null

    override fun getLayoutId(): Int = R.layout.fragment_choose_main_device

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the argument is missing the fragment pops itself, and the null-safe blocks below
        // then skip the filtering and the VD201 branch.
        guideData = requireArguments().getParcelable("data")
        if (guideData == null) {
            popBackStack()
        }
    }

    override fun initViews() {
        deviceGrid = requireView().findViewById(R.id.gvDevice)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        hintView = requireView().findViewById(R.id.tvHint)

        titleView.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        hintView.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_SELECT_GATEWAY_HINT)
        // 只保留支持该子设备型号的主设备
        var pos = 0
        // pos advances only when a device is kept, because removeAt shifts the next device into
        // the same index; for [A, B, C] with B unsupported, pos goes 0→1, B is removed, C moves to
        // index 1 and is checked there.
        guideData?.let { guideData ->
            while (pos < devices.size) {
                val device = devices[pos]
                if (!GlobalModelUtils.hasMatchModel(device, guideData)) {
                    devices.removeAt(pos)
                } else {
                    pos++
                }
            }
        }

        // The adapter gets this same filtered list, so grid positions match indices in devices.
        deviceGrid.adapter = MainDeviceAdapter(getFragmentContext(), devices)
    }

    override fun initListeners() {
        backButton.bindClick {
            popBackStack()
        }
        deviceGrid.bindItemClick { _, _, position, _ ->
            val device = devices[position]
            if (device.enabled == 0) {
                showToastConditioned(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                return@bindItemClick
            }
            // The panel is looked up in the full shared list by MID, since the copy only holds the
            // candidates.
            val devicePanel = Business.getMainDevicePanel(Business.deviceList, device.MID)
            // A missing panel and an isTakeOn that is not true are both treated as offline.
            if (devicePanel?.isTakeOn != true) {
                showToastConditioned(TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE))
                return@bindItemClick
            }
            guideData?.let { guideData ->
                if (guideData.type == ProductCodes.VD201.type) {
                    val bundle = Bundle().apply {
                        putString("MID", device.MID)
                    }
                    startFragment(VD201CreateFragment().apply { arguments = bundle })
                    return@bindItemClick
                }
            }
            val bundle = Bundle().apply {
                putString("MID", device.MID)
                putString("iot_id", device.iotId)
                putParcelable("data", guideData)
                putInt("type", 1)
            }
            startFragment(AddChildDeviceGuideFragment().apply { arguments = bundle })
        }
    }

    // 居中显示提示,并取消上一条提示
    private fun showToastConditioned(message: String) {
        // Nothing is shown when no activity is counted or the message is empty; cancelling the
        // held toast first keeps rapid taps from queueing messages.
        if (HomgarApp.getApp().activityCount > 0 && message.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            val toast = Toast.makeText(HomgarApp.getContext(), message, Toast.LENGTH_SHORT)
            ToastHolder.toast = toast
            toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    companion object {
        const val NONE = 0
    }
}
