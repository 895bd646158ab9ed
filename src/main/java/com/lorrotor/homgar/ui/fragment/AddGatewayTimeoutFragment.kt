/*
 * Shows the screen reached when adding a gateway device times out, reports the attempt over UDP,
 * and offers to retry or to switch to the other pairing mode. onCreate copies the arguments bundle
 * into fields. If data, ssid or localIP is missing, it returns to the device chooser. Otherwise it
 * builds an AddWifiDevBean from phone and connection state plus any scanned devices and sends it
 * as a UDP message. initViews fills the texts, choosing the subtitle and a per-device hint by
 * type, and bindListeners wires back, retry and switch. The hide_button flag hides retry and
 * switch, and makes back pop only this screen.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.helpers.AppUtils
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.AddWifiDevBean
import connection.ConnectionManager
import device.PhoneState
import app.text.Logger
import text.StringKey
import app.text.TextManager
import product.ProductCodes.DeviceModelInfo
import org.json.JSONException
import java.util.Locale

class AddGatewayTimeoutFragment : BaseFragment() {
    companion object {
        private const val DEFAULT_CODE = 0
    }

    /**
     * Any non-zero value selects the AP timeout subtitle, but only 1 adds the "_ap" part to the
     * hint key.
     */
    private var type = DEFAULT_CODE

    private var hideButton: Boolean = false

    private var data: DeviceModelInfo? = null

    private var scanDevs: ArrayList<AddScanDevBean>? = null

    private val cache = hashMapOf<Any, Any>()

    private var ssid: String = ""

    private var password: String = ""

    private var bssid: String = ""

    private var localIp: String = ""

    /**
     * Falls back to 120 when the argument is absent, and is passed to the bean unchanged.
     */
    private var elapsedTime: Int = 120

    private lateinit var btnBack: ImageButton
    private lateinit var btnSwitch: Button
    private lateinit var btnRetry: Button
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView

    /**
     * Mirrors the btnBack handler. Returning true consumes the back key, and false leaves every
     * other key to other handlers.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hideButton) {
                popBack()
            } else {
                // Unwinds to ChooseAllDeviceFragment, dropping the intermediate add-device
                // screens.
                popBackStack(ChooseAllDeviceFragment::class.java)
            }
            return true
        }
        return false
    }

    override fun bindListeners() {
        ClickBinder.bind(btnBack) {
            if (hideButton) {
                popBack()
            } else {
                popBackStack(ChooseAllDeviceFragment::class.java)
            }
        }
        ClickBinder.bind(btnRetry) {
            popBackStack(AddGatewayWifiFragment::class.java)
        }
        ClickBinder.bind(btnSwitch) {
            // Forwards the credentials and device data so the guide screen starts with them. Type
            // and hide_button are not forwarded.
            val bundle = Bundle()
            bundle.putString("ssid", this.ssid)
            bundle.putString("password", this.password)
            bundle.putString("bssid", this.bssid)
            bundle.putString("localIP", this.localIp)
            bundle.putParcelable("data", this.data)
            // The branch maps type 0, whose timeout texts are the non-AP ones, to
            // AddGatewayApGuideFragment. Every other type goes to AddGatewayGuideFragment.
            when (type) {
                DEFAULT_CODE -> switchToFragment(AddGatewayApGuideFragment().apply { this.arguments = bundle });
                else -> switchToFragment(AddGatewayGuideFragment().apply { this.arguments = bundle });
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt gives 0 for a missing key, so an absent type behaves as DEFAULT_CODE.
        this.type = requireArguments().getInt("type")
        this.hideButton = requireArguments().getBoolean("hide_button")
        this.ssid = requireArguments().getString("ssid", "")
        this.password = requireArguments().getString("password", "")
        this.bssid = requireArguments().getString("bssid", "")
        this.localIp = requireArguments().getString("localIP", "")
        val errCode = requireArguments().getInt("errCode", DEFAULT_CODE)
        this.elapsedTime = requireArguments().getInt("elapsedTime", 120)
        this.scanDevs = requireArguments().getParcelableArrayList<AddScanDevBean>("scanDevs")
            ?.toCollection(ArrayList())
        this.data = requireArguments().getParcelable("data")
        // A missing device model, SSID or local IP leaves nothing to report, so no UDP message is
        // sent in that case.
        if (this.data == null || this.ssid.isEmpty() || this.localIp.isEmpty()) {
            popBackStack(ChooseAllDeviceFragment::class.java)
        } else {
            // Records the phone's Wi-Fi, location, permission and connection state at the moment
            // of timeout, along with the error code and elapsed time. Status is always 0 here.
            val bean = AddWifiDevBean(
                Business.UID, type = this.type, wifiEnabled = PhoneState.isWifiEnabled(hostContext()),
                permissionGranted = AppUtils.isPermissionGranted(), ssid = this.ssid, password = this.password,
                locationEnabled = PhoneState.isLocationEnabled(hostContext()),
                connected = ConnectionManager.getInstance().isConnected(),
                deviceId = this.data?.deviceId ?: "", errCode = errCode, elapsedTime = this.elapsedTime, status = 0
            )
            // Adds each scanned device to the report, in list order. A null list adds none.
            this.scanDevs?.forEach {
                bean.updateAddScanDevs(it)
            }
            UdpUtils.sendUdpMessage(bean.toString())
        }
    }

    override fun initViews() {
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSwitch = requireView().findViewById(R.id.btnSwitch)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnRetry = requireView().findViewById(R.id.btnRetry)
        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        if (type == DEFAULT_CODE) {
            tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_TIME_OUT)
        } else {
            tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_AP_TIME_OUT)
        }
        val deviceId = this.data?.deviceId ?: ""
        val typeStr = if (type == 1) "_ap" else ""
        // For example, deviceId "ABC" with type 1 gives "abc_add_device_ap_time_out_hint", and
        // with type 0 gives "abc_add_device_time_out_hint". With no data, the key starts with
        // "_add_device".
        val hintKey = deviceId.lowercase(Locale.getDefault()) + "_add_device" + typeStr + "_time_out_hint"
        val textJson = TextManager.globalText
        // A missing key falls back to the device code itself
        var hint: String = if (textJson != null) {
            try {
                textJson.getString(hintKey)
            } catch (e: JSONException) {
                Logger.logError("getAddDeviceTimeoutText", "no such key:$hintKey")
                deviceId
            }
        } else {
            deviceId
        }
        // Use the English text when no localized hint exists
        if ((hint.isEmpty() || hint == deviceId) && Business.language != "en") {
            val englishTextJson = TextManager.englishText
            if (englishTextJson != null) {
                try {
                    // If the English text also lacks the key, hint keeps its earlier value, which
                    // is the device ID or an empty string.
                    hint = englishTextJson.getString(hintKey)
                } catch (e: JSONException) {
                    Logger.logError("getEnglishAddDeviceTimeoutText", "no such key:$hintKey")
                }
            } else {
                Logger.logError("getEnglishAddDeviceTimeoutText", "englishTextJson is empty")
            }
        }
        tvHint.text = hint
        btnRetry.text = TextManager.TextLookup.getText(StringKey.BUTTON_RETRY)
        btnSwitch.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_OTHER_MODE)
        // The button texts are still set above, so showing the buttons again needs only a
        // visibility change.
        if (hideButton) {
            btnRetry.visibility = View.GONE
            btnSwitch.visibility = View.GONE
        }
    }

    override fun clearCache() {
        cache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override val layoutId = R.layout.fragment_add_gateway_timeout

}
