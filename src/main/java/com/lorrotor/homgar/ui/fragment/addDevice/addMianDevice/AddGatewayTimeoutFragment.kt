/*
 * Shows the result screen after a gateway could not be added, and reports that failure once when
 * the screen is created. onCreate copies the Wi-Fi details, elapsed time, scanned devices and
 * device model out of the arguments, then sends an AddWifiDevBean through UdpUtils. initViews and
 * initListeners later use the stored type and hideButton values to pick texts and behaviour. Type
 * 0 and any other type lead to opposite setup guides, so the user can switch pairing mode and keep
 * the same Wi-Fi values. The back button and the hardware back key share one rule for where to
 * return.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.AddWifiDevBean
import com.lorrotor.homgar.ui.fragment.addDevice.ChooseAllDeviceFragment
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import network.DeviceNetInfo
import permission.PermissionUtils
import app.text.TextManager
import text.StringKey
import viewext.onViewClick

class AddGatewayTimeoutFragment : BaseFragment() {

    /**
     * Pairing mode of the attempt that failed: 0 selects the ADD_DEVICE_TIME_OUT subtitle and
     * offers the AP guide as the other mode; any other value selects the AP timeout text and
     * offers the regular guide.
     */
    private var type = 0
    /**
     * When true, retry and switch are hidden and back pops only this screen instead of returning
     * to ChooseAllDeviceFragment.
     */
    private var hideButton = false


    private lateinit var btnBack: ImageButton
    private lateinit var btnSwitch: Button
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var btnRetry: Button

    private var deviceInfo: DeviceModel? = null
    private var scanDevs: ArrayList<AddScanDevBean>? = null

    private var ssid = ""
    private var password = ""
    private var bssid = ""

    private var localIP = ""
    /**
     * Time value put into the failure report; it stays 120 when the arguments carry no
     * elapsedTime.
     */
    private var elapsedTime = 120

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_gateway_timeout
    }

    override fun initViews() {
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSwitch = requireView().findViewById(R.id.btnSwitch)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnRetry = requireView().findViewById(R.id.btnRetry)

        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        if (type == 0) {
            tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_TIME_OUT)
        } else {
            tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_AP_TIME_OUT)
        }
        tvHint.text = TextManager.TextLookup.getAddDeviceTimeoutHint(type, deviceInfo?.deviceName ?: "")
        btnRetry.text = TextManager.TextLookup.getText(StringKey.BUTTON_RETRY)
        btnSwitch.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_OTHER_MODE)

        if (hideButton) {
            btnRetry.visibility = View.GONE
            btnSwitch.visibility = View.GONE
        }
    }

    override fun initListeners() {
        // Same destinations as onKeyDown, so the on-screen and hardware back act alike.
        btnBack.onViewClick {
            if (hideButton) {
                popBackStack()
            } else {
                popBackStack(ChooseAllDeviceFragment::class.java)
            }
        }
        btnRetry.onViewClick {
            // Retry unwinds the stack back to AddGatewayWifiFragment.
            popBackStack(AddGatewayWifiFragment::class.java)
        }
        btnSwitch.onViewClick {
            // The Wi-Fi values and device model are forwarded unchanged, so the other mode's guide
            // starts with them.
            val args = Bundle()
            args.putString("ssid", ssid)
            args.putString("password", password)
            args.putString("bssid", bssid)
            args.putString("localIP", localIP)
            args.putParcelable("data", deviceInfo)
            if (type == 0) {
                startFragment(AddGatewayApGuideFragment().apply {
                    arguments = args
                })
            } else {
                startFragment(AddGatewayGuideFragment().apply {
                    arguments = args
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = requireArguments().getInt("type")
        hideButton = requireArguments().getBoolean("hide_button")
        ssid = requireArguments().getString("ssid", "")
        password = requireArguments().getString("password", "")
        bssid = requireArguments().getString("bssid", "")
        localIP = requireArguments().getString("localIP", "")
        requireArguments().getInt("errCode", 0)
        elapsedTime = requireArguments().getInt("elapsedTime", 120)
        scanDevs = requireArguments().getParcelableArrayList<AddScanDevBean>("scanDevs")?.toCollection(ArrayList())
        deviceInfo = requireArguments().getParcelable("data")
        // Without a device model, SSID or local IP the screen leaves at once and returns before
        // the report is built, so nothing is sent over UDP.
        if (deviceInfo == null || ssid.isEmpty() || localIP.isEmpty()) {
            popBackStack(ChooseAllDeviceFragment::class.java)
            return
        }
        // Report the failed add attempt together with the devices found during the scan
        val addFailedBean = AddWifiDevBean(
            Business.UID,
            "a",
            type,
            PermissionUtils.hasLocationPermission(hostActivity()),
            DeviceNetInfo.isWifiEnabled(),
            ssid,
            "",
            PermissionUtils.isLocationServiceOn(hostActivity()),
            DeviceNetInfo.isNetworkAvailable(),
            deviceInfo?.deviceName ?: "",
            0,
            elapsedTime,
            0
        ).apply {
            // Each device from the scan list is added to the report; a missing list adds none.
            scanDevs?.forEach { updateAddScanDevs(it) }
        }
        // The report goes out as the bean's toString() text.
        UdpUtils.sendUdpMessage(addFailedBean.toString())
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hideButton) {
                popBackStack()
            } else {
                popBackStack(ChooseAllDeviceFragment::class.java)
            }
            // Back is consumed here; other keys return false so they are left to the caller.
            return true
        }
        return false
    }
}
