/*
 * Lets the user pick a gateway for the device being added, then opens AddSubDeviceStepFragment for
 * it. onCreate reads the add-device config from the arguments and posts FINISH_SCAN_CODE on
 * EventBus. initView narrows a private copy of the device list to gateways that match the config's
 * model and binds it to the grid. A grid click refuses gateways that are disabled or offline;
 * otherwise it passes the config and the gateway's identifiers on.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager.TextLookup
import app.helpers.getHomGarActivity
import listener.click
import listener.itemClick
import org.greenrobot.eventbus.EventBus
import app.ui.adapter.MainDeviceAdapter
import text.showToast

class ChooseMainDeviceFragment : BaseFragment() {
    private var deviceConfig: AddDeviceConfigBean? = null
    /**
     * ArrayList.clone gives a separate list, so removals in initView do not change the list
     * Business holds. If the cast fails, the grid starts empty.
     */
    private val mainDevices: ArrayList<MainDevice> =
        (Business.getDeviceList().clone() as? ArrayList<MainDevice>) ?: ArrayList()
    private lateinit var gvDevice: GridView
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvHint: TextView

    override fun initView() {
        gvDevice = requireView().findViewById(R.id.gvDevice)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvTitle.text = TextLookup.getText(StringKey.ADD_DEVICE)
        tvHint.text = TextLookup.getText(StringKey.ADD_CHILD_SELECT_GATEWAY_HINT)
        val addDeviceModel: ProductModel.DeviceModel? =
            GlobalModelUtils.findModelByModelCode(deviceConfig?.modelCode ?: 0)
        if (addDeviceModel != null) {
            var i = 0
            while (i < mainDevices.size) {
                // After removeAt, i-- cancels the following i++, so the element that shifted into
                // slot i is checked next. For [A,B,C] with B rejected, C moves to index 1 and is
                // tested on the next pass.
                if (!GlobalModelUtils.isDeviceMatch(mainDevices[i], addDeviceModel)) {
                    mainDevices.removeAt(i)
                    i--
                }
                i++
            }
        }
        val adapter = MainDeviceAdapter(appContext, mainDevices)
        gvDevice.adapter = adapter
    }

    override fun initData() {
        btnBack.click { popBackStack() }
        gvDevice.itemClick { _, _, pos, _ ->
            val device = mainDevices[pos]
            // Only an explicit enabled value of 0 blocks the gateway; a null value is allowed.
            if (device.enabled != null && device.enabled == 0) {
                TextLookup.showToast(StringKey.GATEWAY_DISABLE_HINT)
                return@itemClick
            }
            // Online state is read from the panel found by mid in the full Business list, not the
            // filtered copy; a missing panel counts as offline.
            val panel = Business.getMainDevicePanel(Business.getDeviceList(), device.mid)
            if (panel == null || !panel.isTakeOn) {
                TextLookup.showToast(StringKey.DEVICE_OFFLINE)
                return@itemClick
            }
            val args = Bundle()
            args.putInt("add_device_branch", 1)
            val deviceStep = deviceConfig?.steps?.get(0)
            // With no config or first step, the bundle carries only the branch, yet the fragment
            // is still started.
            if (deviceStep != null) {
                args.putInt("add_device_step", deviceStep.step)
                args.putParcelable("add_device_config", deviceConfig)
                args.putString("MID", device.mid)
                args.putString("iot_id", device.iotId)
            }
            val fragment = AddSubDeviceStepFragment()
            fragment.arguments = args
            startFragment(fragment)
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_choose_main_device
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        args.getInt("add_device_branch")
        args.getInt("add_device_step")
        deviceConfig = args.getParcelable("add_device_config")
        if (deviceConfig == null) {
            val activity: HomGarBaseActivity? = getHomGarActivity()
            activity?.finish()
        } else {
            Logger.info(
                logTag,
                "目标model: " + deviceConfig?.model,
            )
        }
        // Posted on every onCreate, including when a missing config has just finished the
        // activity.
        val msg = EventMsg()
        msg.action = Action.FINISH_SCAN_CODE
        EventBus.getDefault().post(msg)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
