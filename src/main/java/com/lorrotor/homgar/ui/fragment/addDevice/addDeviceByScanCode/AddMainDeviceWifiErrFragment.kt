/*
 * Shows the network-configuration failure screen after adding a main device, with the error text
 * and a list of suggested Wi-Fi names. onCreate reads the arguments and sends a UDP report every
 * time, whatever elapsedTime holds. initView then builds the views from those fields. The Wi-Fi
 * list adapter wraps the wifiNames list, so onCreate has to fill that list before initView runs.
 * Back and retry both call popBackStack with AddMainDeviceWifiFragment's class.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import app.ui.adapter.WifiListAdapter
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ble2.BleHelper
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.AddWifiDevBean
import text.StringKey
import app.text.TextManager
import app.util.ArrayUtils
import network.IpUtils
import app.ui.ClickBinder

class AddMainDeviceWifiErrFragment : BaseFragment() {

    private lateinit var backButton: ImageView
    private lateinit var titleView: TextView
    private lateinit var subTitleView: TextView
    private lateinit var hintView: TextView
    private lateinit var wifiTitleView: TextView
    private lateinit var wifiListView: RecyclerView
    private lateinit var retryButton: Button

    /**
     * Read from "addScanDev". When it is present, its errCode chooses the hint text, and when it
     * is null, the hint shows UNKNOWN_ERROR.
     */
    private var scanDevice: AddScanDevBean? = null
    /**
     * Replaced by a copy of the "wifiList" argument when that key exists. Otherwise it stays empty
     * and the suggestion list shows no rows.
     */
    private var wifiNames = arrayListOf<String>()

    private var type = DEFAULT_VALUE
    private var groupCode = ""
    private var ssid = ""
    private var password = ""
    private var elapsedTime = 120
    private var scanDevices: java.util.ArrayList<AddScanDevBean>? = null

    private lateinit var wifiAdapter: WifiListAdapter

    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_device_wifi_err
    }

    override fun initView() {
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        subTitleView = requireView().findViewById(R.id.tvSubTitle)
        hintView = requireView().findViewById(R.id.tvHint)
        wifiTitleView = requireView().findViewById(R.id.tvWiFiTitle)
        wifiListView = requireView().findViewById(R.id.rvWiFi)
        retryButton = requireView().findViewById(R.id.btnRetry)


        titleView.apply {
            text = TextManager.getText(StringKey.ADD_DEVICE)
        }


        subTitleView.setText(TextManager.getText(StringKey.ADD_DEVICE_DISTRIBUTE_NETWORK_FAIL))
        wifiTitleView.setText(TextManager.getText(StringKey.ADD_DEVICE_WIFI_SUGGEST))


        // errCode is read inside the apply block on scanDevice. The elvis branch runs only when
        // scanDevice is null.
        scanDevice?.apply {
            hintView.text = TextManager.getAddDeviceErrText(errCode)
        } ?: let {
            hintView.setText(TextManager.getText(StringKey.UNKNOWN_ERROR))
        }

        retryButton.setText(TextManager.getText(StringKey.BUTTON_RETRY))

        // The adapter gets the list wifiNames points to at this moment. Reassigning wifiNames
        // later would not reach the adapter.
        wifiAdapter = WifiListAdapter(getFragmentContext(), wifiNames)
        wifiListView.layoutManager = LinearLayoutManager(getFragmentContext())
        wifiListView.adapter = wifiAdapter

    }


    override fun initData() {
        // Back and retry have the same action, so both return the flow to the Wi-Fi entry step.
        ClickBinder.bindClick(backButton) {
            popBackStack(AddMainDeviceWifiFragment::class.java)
        }
        ClickBinder.bindClick(retryButton) {
            popBackStack(AddMainDeviceWifiFragment::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scanDevice = requireArguments().getParcelable("addScanDev")

        // The string list is copied into a fresh ArrayList before it is assigned to wifiNames.
        requireArguments().getStringArrayList("wifiList")?.let {
            val c = ArrayList<String>()
            it.toCollection(c)
            wifiNames = c
        }
        type = requireArguments().getInt("type")
        ssid = requireArguments().getString("ssid", "")
        password = requireArguments().getString("password", "")
        requireArguments().getString("bssid", "")
        requireArguments().getString("localIP", "")
        // Defaults to 120 when absent. Unlike the timeout screen, -1 gets no special handling
        // here.
        elapsedTime = requireArguments().getInt("elapsedTime", 120)
        // The parcelable list is copied. A missing key leaves scanDevices null, and then the
        // report carries no scanned devices.
        scanDevices =
            requireArguments().getParcelableArrayList<AddScanDevBean>("scanDevs")
                ?.let {
                    val p = java.util.ArrayList<AddScanDevBean>()
                    it.toCollection(p)
                    return@let p
                }

        groupCode = requireArguments().getString("groupCode", "")

        // The model field carries groupCode here, which is an empty string when absent. The
        // password is masked to asterisks of the same length, and status is fixed at 0.
        val addDevProtocol = AddWifiDevBean(
            UID = Business.UID,
            type = type,
            locationPerm = ArrayUtils.hasLocationPermission(getFragmentContext()),
            isWIFIOn = IpUtils.isWifiConnected(),
            wifiName = ssid,
            wifiPwd = "*".repeat(password.length),
            blePerm = ArrayUtils.isLocationEnabled(getFragmentContext()),
            isBleOn = BleHelper.getInstance().isConnected,
            groupCode = groupCode,
            isSuc = 0,
            scanDuration = elapsedTime
        )

        // Each scanned device is added to the bean through updateAddScanDevs before serialization.
        scanDevices?.forEach {
            addDevProtocol.updateAddScanDevs(it)
        }

        // The bean's toString output is the message body that goes out over UDP.
        UdpUtils.sendUdpMessage(addDevProtocol.toString())
    }

    companion object {
        private const val DEFAULT_VALUE = 0
    }

}
