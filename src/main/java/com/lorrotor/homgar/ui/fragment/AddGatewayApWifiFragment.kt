/*
 * Walks the user through joining the gateway's own Wi-Fi access point before setup continues.
 * onCreate reads the home network credentials and the device model from the arguments. initViews
 * fills in the texts and may build a tappable link that forwards those same values to
 * AddGatewayTimeoutFragment. onResume and network change callbacks call refreshWifiState, which
 * sets wifiState and the Next label. Next opens the system Wi-Fi settings while wifiState is 0,
 * and once it is 1 it hands the credentials and the DHCP server address to AddGatewayApFragment.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.format.Formatter
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import theme.ThemeColors
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import app.text.LocationUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import device.DeviceType
import app.ui.ClickBinder
import app.helpers.AppUtils
import net.NetUtils
import wifi.WifiUtils

class AddGatewayApWifiFragment : BaseFragment() {
    lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView
    lateinit var tvHint1: TextView
    lateinit var tvHint2: TextView
    lateinit var tvHyperLink: TextView
    lateinit var btnNext: Button
    lateinit var llCheckView: LinearLayout
    lateinit var llCheck: LinearLayout

    lateinit var cbGuide: CheckBox
    lateinit var tvGuideHint: TextView
    lateinit var btnBack: ImageButton

    /**
     * 0 means the phone is not on a matching gateway access point and 1 means it is; only
     * refreshWifiState writes it, and the Next handler reads it.
     */
    var wifiState = 0
    /**
     * Set in onCreate from the arguments, falling back to an empty string when the key is missing,
     * and forwarded unchanged to whichever fragment opens next.
     */
    lateinit var mSsid: String
    lateinit var mPassword: String
    lateinit var mBssid: String
    lateinit var mLocalIp: String
    /**
     * Parcelable model info from the "data" argument; it is passed along to both follow-up
     * fragments.
     */
    var deviceData: DeviceType.DeviceModelInfo? = null

    companion object {
        const val defaultValue = 0
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_gateway_reconnect_wifi
    }

    override fun initViews() {
        btnBack = requireView().findViewById(R.id.btnBack)
        btnNext = requireView().findViewById(R.id.btnNext)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint1 = requireView().findViewById(R.id.tvHint1)
        tvHint2 = requireView().findViewById(R.id.tvHint2)
        tvHyperLink = requireView().findViewById(R.id.tvHyperLink)
        val ivDevice: ImageView = requireView().findViewById(R.id.ivDevice)
        cbGuide = requireView().findViewById(R.id.cbGuide)
        tvGuideHint = requireView().findViewById(R.id.tvGuideHint)
        llCheck = requireView().findViewById(R.id.llCheck)
        llCheckView = requireView().findViewById(R.id.llCheckView)

        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CONNECT_AP)
        tvHint1.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CONNECT_AP_HINT_1)
        tvHint2.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CONNECT_AP_HINT_2)
        btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_GO_CONNECT)
        tvGuideHint.text = TextManager.TextLookup.getText(StringKey.ALL_STEPS_COMPLETED)

        // With no sub devices the failure link is shown, and with more than one it is hidden.
        val subDevices = deviceData?.subDevices
        if (subDevices.isNullOrEmpty()) {
            tvHyperLink.visibility = View.VISIBLE
        } else if (subDevices.isNotEmpty() && subDevices.size == 1) {
            val device = subDevices[0]
            val modelCode = device.modelCode
            val isVisible = (modelCode == DeviceType.AP_SUB_DEVICE_PRIMARY.code || modelCode == DeviceType.AP_SUB_DEVICE_SECONDARY.code)
            tvHyperLink.visibility = if (isVisible) View.VISIBLE else View.VISIBLE
        } else {
            tvHyperLink.visibility = View.GONE
        }

        // The span is attached only when the link ended up visible, so a hidden link never gets a
        // click handler.
        if (tvHyperLink.visibility == View.VISIBLE) {
            val text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_AP_FAILED)
            val spannableString = SpannableStringBuilder()
            spannableString.append(text)

            val span = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Type 1 and hide_button true are sent alongside the same credentials and
                    // model data that the Next path sends.
                    val bundle = Bundle().apply {
                        putInt("type", 1)
                        putBoolean("hide_button", true)
                        putString("ssid", mSsid)
                        putString("password", mPassword)
                        putString("bssid", mBssid)
                        putString("localIP", mLocalIp)
                        putParcelable("data", deviceData)
                    }
                    startFragment(AddGatewayTimeoutFragment().apply {
                        arguments = bundle
                    })
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Uses theme colour index 1 instead of the default link colour and drops the
                    // underline, so the link matches the app styling.
                    ds.color = ThemeColors.getColor(hostContext(), 1)
                    ds.isUnderlineText = false
                }
            }
            // The span covers the whole text, so a tap anywhere on the link triggers onClick.
            spannableString.setSpan(span, 0, text.length, 0)
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            tvHyperLink.movementMethod = LinkMovementMethod.getInstance()
            tvHyperLink.setText(spannableString, TextView.BufferType.SPANNABLE)
        }
    }

    override fun onResume() {
        super.onResume()
        // API 31 and up uses PERMISSIONS_S, 28 to 30 uses PERMISSIONS_P, and older versions use
        // PERMISSIONS_BASE; refreshWifiState picks the same way.
        val permissions = if (Build.VERSION.SDK_INT >= 31) {
            NetUtils.PERMISSIONS_S
        } else if (Build.VERSION.SDK_INT >= 28) {
            NetUtils.PERMISSIONS_P
        } else {
            NetUtils.PERMISSIONS_BASE
        }
        // The permission and location panel shows until both conditions hold. Rechecking on every
        // resume updates the button after the user comes back from Wi-Fi settings.
        if (NetUtils.hasPermissions(hostContext(), *permissions) && LocationUtils.isLocationEnabled(hostContext())) {
            llCheckView.visibility = View.GONE
        } else {
            llCheckView.visibility = View.VISIBLE
        }
        refreshWifiState()
    }

    override fun onStart() {
        super.onStart()
        // Registration in onStart is paired with unregistration in onDestroy, and it lets
        // onNetWorkStateChange receive updates.
        NetWorkMonitorManager.getInstance().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        NetWorkMonitorManager.getInstance().unregister(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Each string gets a non-null default, so all four lateinit fields are set before any
        // later code reads them.
        mSsid = requireArguments().getString("ssid", "")
        mPassword = requireArguments().getString("password", "")
        mBssid = requireArguments().getString("bssid", "")
        mLocalIp = requireArguments().getString("localIP", "")
        deviceData = requireArguments().getParcelable("data")
        // Without model data the fragment leaves through popBackStack.
        if (deviceData == null) {
            popBackStack()
        }
    }

    override fun initListeners() {
        ClickBinder.bind(btnBack) {
            popBackStack()
        }
        // Next is enabled only while the guide box is checked.
        cbGuide.setOnCheckedChangeListener { _, isChecked ->
            btnNext.isEnabled = isChecked
        }
        llCheck.setOnClickListener {
            // Tapping the whole row flips the checkbox, which in turn runs the listener above.
            cbGuide.isChecked = !cbGuide.isChecked
        }
        ClickBinder.bind(btnNext) {
            if (wifiState == 0) {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                // FLAG_ACTIVITY_NEW_TASK lets the settings screen open as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                val serverIP = Formatter.formatIpAddress((hostContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).dhcpInfo.serverAddress)
                val bundle = Bundle().apply {
                    putString("ssid", mSsid)
                    putString("bssid", mBssid)
                    putString("password", mPassword)
                    putString("serverIP", serverIP)
                    putString("localIP", mLocalIp)
                    putParcelable("data", deviceData)
                }
                startFragment(AddGatewayApFragment().apply {
                    arguments = bundle
                })
            }
        }
    }

    /**
     * The state name is stored in Business every time, but the button is refreshed only while
     * resumed, because onResume refreshes it anyway.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError("onNetWorkStateChange", netWorkState.name)
        Business.setNetworkState(netWorkState.name)
        Logger.logError(TAG, "onNetWorkStateChange")
        if (isResumed) {
            refreshWifiState()
        }
    }

    /**
     * Does nothing when permissions or location are missing, so wifiState and the label keep their
     * previous values.
     */
    fun refreshWifiState() {
        val permissions = if (Build.VERSION.SDK_INT >= 31) {
            NetUtils.PERMISSIONS_S
        } else if (Build.VERSION.SDK_INT >= 28) {
            NetUtils.PERMISSIONS_P
        } else {
            NetUtils.PERMISSIONS_BASE
        }
        if (NetUtils.hasPermissions(hostContext(), *permissions) && LocationUtils.isLocationEnabled(hostContext())) {
            val wifiManager = hostContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
            // No connection info counts as not connected, and the button goes back to the connect
            // prompt.
            if (wifiManager.connectionInfo == null) {
                wifiState = 0
                btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_GO_CONNECT)
            } else {
                val connectedSSID = WifiUtils.getSsid(hostContext())
                // Any network whose SSID lacks the "HomGar_" prefix is treated as the wrong
                // network.
                if (!connectedSSID.startsWith("HomGar_")) {
                    wifiState = 0
                    btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_GO_CONNECT)
                } else {
                    val bssidResult = WifiUtils.getBssid(hostContext())
                    val ssidParts = connectedSSID.split("_")
                    val bssidParts = bssidResult.split(":")
                    // The gateway's AP name ends with the last two bytes of its BSSID
                    if (ssidParts.size == 2 && bssidParts.size == 6) {
                        // Example: SSID "HomGar_A1B2" with BSSID "aa:bb:cc:dd:a1:b2" gives mac
                        // "a1b2" and suffixes "a1" + "b2", a match. An extra underscore in the
                        // SSID makes ssidParts.size 3, which skips the check.
                        val mac = ssidParts[1].lowercase()
                        val bssidSuffix = bssidParts[4].lowercase()
                        val bssidSuffix2 = bssidParts[5].lowercase()
                        if (mac == bssidSuffix + bssidSuffix2) {
                            wifiState = 1
                            btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
                            // The local IP is only logged here; the mLocalIp value from the
                            // arguments is what gets forwarded.
                            val msg = "local ip:" + AppUtils.getLocalIp()
                            Logger.logError(TAG, msg)
                            return
                        }
                    }
                    // Reached by any SSID or BSSID that fails to split as expected or does not
                    // match, so it resets wifiState to 0.
                    wifiState = 0
                    btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_GO_CONNECT)
                }
            }
        }
    }
}
