/*
 * Shows a read-only information page for one sub-device, identified by the MID string and addr
 * integer passed in the fragment arguments. onCreate looks up the sub-device and its panel through
 * Business. initViews binds the views and fills in ID, model, address, signal, battery and
 * firmware from those two objects, and onResume fills in the label texts from TextManager. Because
 * initViews reads subDevice and devicePanel, both lookups have to finish in onCreate first. The
 * back button pops this fragment off the back stack.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SubDevice
import listener.bindClick
import text.StringKey
import app.text.TextManager

class ControllerInformationFragment : BaseFragment() {

    private lateinit var tvDeviceId: TextView
    private lateinit var tvDeviceModel: TextView
    private lateinit var tvDeviceAddress: TextView
    private lateinit var tvRssi: TextView
    private lateinit var tvBat: TextView
    private lateinit var tvFirmwareVer: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvDeviceIdTitle: TextView
    private lateinit var tvDeviceModelTitle: TextView
    private lateinit var tvDeviceAddressTitle: TextView
    private lateinit var tvBatTitle: TextView
    private lateinit var tvRssiTitle: TextView
    private lateinit var tvFirmwareVerTitle: TextView
    private lateinit var btnBack: ImageButton
    
    private var deviceMid: String = ""
    private var address: Int = 0
    private var subDevice: SubDevice? = null
    private var devicePanel: DevicePanel? = null

    override val layoutId: Int
        get() = R.layout.fragment_controller_settings_info

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 获取传递的参数
        deviceMid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        
        // 获取设备信息
        subDevice = Business.getSubDevice(deviceMid, address)
        // The panel carries the live state (isTakeOn, rssi, bat) used for the signal and battery
        // rows, and is found in the current device list from Business.
        devicePanel = Business.getSubDevicePanel(Business.getDeviceList(), deviceMid, address, 1, 0)
    }

    override fun initViews() {
        tvDeviceId = requireView().findViewById(R.id.tvDeviceId)
        tvDeviceModel = requireView().findViewById(R.id.tvDeviceModel)
        tvDeviceAddress = requireView().findViewById(R.id.tvDeviceAddress)
        tvRssi = requireView().findViewById(R.id.tvRssi)
        tvBat = requireView().findViewById(R.id.tvBat)
        tvFirmwareVer = requireView().findViewById(R.id.tvFirmwareVer)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvDeviceIdTitle = requireView().findViewById(R.id.tvDeviceIdTitle)
        tvDeviceModelTitle = requireView().findViewById(R.id.tvDeviceModelTitle)
        tvDeviceAddressTitle = requireView().findViewById(R.id.tvDeviceAddressTitle)
        tvBatTitle = requireView().findViewById(R.id.tvBatTitle)
        tvRssiTitle = requireView().findViewById(R.id.tvRssiTitle)
        tvFirmwareVerTitle = requireView().findViewById(R.id.tvFirmwareVerTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        
        // 设置设备信息
        tvDeviceId.text = subDevice?.DID
        // A custom model name is shown if set. When it is empty, the plain model is used instead,
        // so customerModel "" with model "X1" shows "X1". A null customerModel leaves the text
        // null.
        tvDeviceModel.text = subDevice?.customerModel?.ifEmpty { subDevice?.model ?: "" }
        tvDeviceAddress.text = subDevice?.addr.toString()
        
        // 设置信号强度和电量
        if (devicePanel?.isTakeOn == true) {
            tvRssi.text = devicePanel?.rssi.toString()
            // Maps the battery code to a text key: 0 is none, 1 normal, 2 low and 3 lack. Any
            // other code, or null, falls back to none, so bat 7 shows the same text as bat 0.
            val batKey = when (devicePanel?.bat) {
                0 -> StringKey.DEVICE_BAT_NONE
                1 -> StringKey.DEVICE_BAT_NORMAL
                2 -> StringKey.DEVICE_BAT_LOW
                3 -> StringKey.DEVICE_BAT_LACK
                else -> StringKey.DEVICE_BAT_NONE
            }
            tvBat.text = TextManager.TextLookup.getText(batKey)
        } else {
            // Without a live connection the signal always reads 0, but a lack-of-battery state
            // (bat 3) is still reported. Every other code shows none.
            tvRssi.text = "0"
            if (devicePanel?.bat == 3) {
                tvBat.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
            } else {
                tvBat.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            }
        }
        
        // 设置固件版本
        tvFirmwareVer.text = subDevice?.softVer
    }

    override fun initListeners() {
        btnBack.bindClick {
            popBackStack()
        }
    }

    /**
     * Label texts are fetched again on every resume rather than once in initViews, so they follow
     * whatever TextManager returns at that moment.
     */
    override fun onResume() {
        super.onResume()
        // 设置标题和标签文本
        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION)
        tvDeviceIdTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        tvDeviceModelTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        tvDeviceAddressTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        tvBatTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        tvRssiTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_RF_RSSI)
        tvFirmwareVerTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
    }
}
