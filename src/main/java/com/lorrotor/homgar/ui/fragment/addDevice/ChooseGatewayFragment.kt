/*
 * Lists the gateways that match a product model passed in the arguments, and sends the chosen one
 * back to AddAutoMainFragment through EventBus. devices starts as a copy of Business.deviceList.
 * initView filters it in place and hands it to the grid adapter, and item clicks index into that
 * same filtered list, so grid positions line up. A pick is rejected when the device is disabled,
 * or when its panel is missing or not taken on.
 */
package com.lorrotor.homgar.ui.fragment.addDevice

import android.os.Bundle
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import text.StringKey
import app.text.StringResources
import app.ui.adapter.MainDeviceAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.utils.GlobalModelUtils
import org.greenrobot.eventbus.EventBus
import app.ui.ClickBinder

class ChooseGatewayFragment : BaseFragment() {
    private lateinit var deviceGrid: GridView
    private lateinit var backButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var hintText: TextView
    private var deviceModel: ProductModel.DeviceModel? = null
    @Suppress("UNCHECKED_CAST")
    private val devices = (Business.deviceList.clone() as? ArrayList<MainDevice>) ?: arrayListOf()
    private var position = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceModel = requireArguments().getParcelable("data")
        // Without a model the fragment pops itself and returns before position is read, which
        // leaves position at -1.
        if (deviceModel == null) {
            popBackStack()
            return
        }
        // A missing key gives -2. Only values of 0 or above lead to the result event being posted.
        position = requireArguments().getInt("position", -2)
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_choose_main_device
    }

    override fun initView() {
        deviceGrid = requireView().findViewById(R.id.gvDevice)
        backButton = requireView().findViewById(R.id.btnBack)
        titleText = requireView().findViewById(R.id.tvTitle)
        hintText = requireView().findViewById(R.id.tvHint)
        titleText.setTextFromResult(StringResources.lookup, StringKey.ADD_DEVICE)
        hintText.text = StringResources.lookup.text(StringKey.ADD_CHILD_SELECT_GATEWAY_HINT)
        val deviceModel = deviceModel
        if (deviceModel != null) {
            var i = 0
            while (i < devices.size) {
                val device = devices[i]
                if (!GlobalModelUtils.isDeviceMatch(device, deviceModel)) {
                    // The index is not advanced after a removal, because the next item shifts into
                    // slot i. For [A, B, C] with only A matching, i moves to 1, then stays at 1
                    // while B and then C are removed.
                    devices.removeAt(i)
                    continue
                }
                i++
            }
        }
        deviceGrid.adapter = MainDeviceAdapter(appContext, devices)
    }

    override fun initData() {
        ClickBinder.bindClick(backButton) {
            popBackStack()
        }
        ClickBinder.bindItemClick(deviceGrid) { _, _, i, _ ->
            val device = devices[i]
            if (device.enabled == 0) {
                UtilityHelper.dispatchResult(StringResources.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindItemClick
            }
            val panel =
                Business.getMainDevicePanel(Business.deviceList, device.mid)
            if (panel == null || !panel.isTakeOn) {
                UtilityHelper.dispatchResult(StringResources.lookup, StringKey.DEVICE_OFFLINE)
                return@bindItemClick
            }
            // With no valid position the checks still run, but nothing is posted and the screen
            // stays open.
            if (position >= 0) {
                val targetMsg = UtilityHelper.createEventMsg("AddAutoMainFragment").apply {
                    action = Action.AUTO_RECEIVE_GATEWAY_INFO
                    data1 = device.mid
                    data2 = position
                }
                EventBus.getDefault().post(targetMsg)
                popBackStack()
            }
        }
    }
}
