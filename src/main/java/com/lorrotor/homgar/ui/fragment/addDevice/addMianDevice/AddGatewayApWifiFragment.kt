/*
 * Shows the step of adding a device where the user joins the phone to the device's Wi-Fi hotspot
 * and is then sent on to the next step. onCreate reads the connection arguments. initViews sets up
 * the texts and an optional link to a failure screen. bindListeners wires the guide checkbox and
 * the next button. checkApConnection decides whether the phone is on the right hotspot and stores
 * the result in apConnected. It runs on every resume and on each network change while resumed, and
 * the next button reads apConnected to either open the system Wi-Fi settings or go on.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.format.Formatter
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import wifi.WifiUtils

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState

import network.DeviceNetInfo
import permission.PermissionUtils
import app.ui.ClickBinder
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import model.DeviceModels
import theme.ThemeColors
import app.text.LocationUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.util.Locale

/**
 * 本地配网页面，连接设备热点
 */
class AddGatewayApWifiFragment : BaseFragment() {

    /**
     * Connection values read from the arguments in onCreate, empty when absent, and passed
     * unchanged to whichever fragment is started next.
     */
    lateinit var ssid: String
    lateinit var password: String
    lateinit var bssid: String
    lateinit var localIp: String
    /**
     * Device record from the "data" argument, forwarded as "data" to the next fragments and used
     * to decide whether the failure link is shown.
     */
    var subDeviceInfo: DeviceModel? = null

    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView
    lateinit var tvHint1: TextView
    lateinit var tvHint2: TextView
    lateinit var tvHyperLink: TextView
    lateinit var btnNext: Button
    lateinit var cbGuide: CheckBox
    lateinit var tvGuideHint: TextView
    lateinit var llCheckView: LinearLayout
    lateinit var llCheck: LinearLayout

    // CONNECT_AP_PENDING or CONNECT_AP_SUCCESS
    var apConnected = CONNECT_AP_PENDING

    /**
     * Arguments are read with requireArguments(), so this fragment must be created with a Bundle
     * or it throws here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ssid = requireArguments().getString("ssid", "")
        password = requireArguments().getString("password", "")
        bssid = requireArguments().getString("bssid", "")
        localIp = requireArguments().getString("localIP", "")
        subDeviceInfo = requireArguments().getParcelable("data")
        // When "data" is missing, popBackStack() runs straight away. The back button makes the same call.
        if (subDeviceInfo == null) {
            popBackStack()
        }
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
        // The link stays visible when the device has no sub-device list or it has zero or one
        // entry. With two or more entries it is hidden.
        when (subDeviceInfo?.subDevices?.size) {
            null, 0 -> tvHyperLink.visibility = View.VISIBLE
            1 ->

                if (subDeviceInfo?.subDevices!![0].modelCode == DeviceModels.SubDeviceHws388Primary.modelCode
                    || subDeviceInfo?.subDevices!![0].modelCode == DeviceModels.SubDeviceHws388Secondary.modelCode
                ) {
                    tvHyperLink.visibility = View.VISIBLE
                } else {
                    tvHyperLink.visibility = View.VISIBLE
                }
            else -> tvHyperLink.visibility = View.GONE
        }
        // The whole failure text is made into one tappable span, so a tap anywhere on it opens the
        // timeout screen.
        if (tvHyperLink.visibility == View.VISIBLE) {
            val hyperlinkText: String =
                TextManager.TextLookup.getText(StringKey.ADD_DEVICE_AP_FAILED)
            val spannableString = SpannableStringBuilder()
            spannableString.append(hyperlinkText)
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val values = Bundle()
                    // The timeout screen gets the same ssid, password, bssid, localIP and data as
                    // this screen, plus its own type and hide_button flags.
                    values.putInt("type", 1)
                    values.putBoolean("hide_button", true)
                    values.putString("ssid", ssid)
                    values.putString("password", password)
                    values.putString("bssid", bssid)
                    values.putString("localIP", localIp)
                    values.putParcelable("data", subDeviceInfo)
                    val timeoutFragment = AddGatewayTimeoutFragment()
                    timeoutFragment.arguments = values
                    startFragment(timeoutFragment)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // The link is drawn in a theme colour and without the default underline.
                    ds.color = ThemeColors.getThemeColor(getFragmentContext(), 1)
                    ds.isUnderlineText = false
                }
            }, 0, hyperlinkText.length, 0)
            // Without LinkMovementMethod, the TextView would not deliver taps to the
            // ClickableSpan.
            tvHyperLink.movementMethod = LinkMovementMethod.getInstance()
            tvHyperLink.setText(spannableString, TextView.BufferType.SPANNABLE)
        }
    }

    override fun bindListeners() {
        ClickBinder.bindClick(btnBack) {
            popBackStack()
        }
        // The next button's enabled state follows the guide checkbox, so the user must tick it
        // before going on.
        cbGuide.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            btnNext.isEnabled = isChecked
        }
        // Tapping anywhere on the row toggles the checkbox, which in turn runs the listener above.
        llCheck.setOnClickListener { cbGuide.isChecked = !cbGuide.isChecked }
        ClickBinder.bindClick(btnNext) {
            // While the hotspot is not confirmed, the button only opens the system Wi-Fi settings.
            // Once the user returns, onResume runs the check again.
            if (apConnected == CONNECT_AP_PENDING) {
                startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS).apply {
                    // NEW_TASK lets the settings screen start even though this call does not come
                    // from an Activity's own task flow.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } else {
                // The DHCP server address of the current Wi-Fi network, which is the hotspot when
                // the check has passed, is turned from WifiManager's int form into dotted text and
                // passed on as serverIP.
                val serverIp: String = Formatter.formatIpAddress(
                    (getFragmentContext().applicationContext
                        .getSystemService(Context.WIFI_SERVICE) as WifiManager)
                        .getDhcpInfo()
                        .serverAddress
                )
                val values = Bundle()
                values.putString("ssid", ssid)
                values.putString("bssid", bssid)
                values.putString("password", password)
                values.putString("serverIP", serverIp)
                values.putString("localIP", localIp)
                values.putParcelable("data", subDeviceInfo)
                val fragment = AddGatewayApFragment()
                fragment.arguments = values
                startFragment(fragment)
            }
        }
    }

    /**
     * Checks whether the phone is joined to the gateway hotspot and updates the next button.
     */
    fun checkApConnection() {
        // The required permission set depends on the API level: 31 and up, 28 to 30, and below 28
        // each use their own list.
        val permissions = when {
            Build.VERSION.SDK_INT >= 31 -> PermissionUtils.PERMISSIONS_API_31
            Build.VERSION.SDK_INT >= 28 -> PermissionUtils.PERMISSIONS_API_28
            else -> PermissionUtils.PERMISSIONS_DEFAULT
        }
        // When a permission is missing or location is off, the method returns without touching
        // apConnected or the button text, so the last result stays in force.
        if (PermissionUtils.hasPermissions(getFragmentContext(), *permissions)
            && LocationUtils.isLocationEnabled(getFragmentContext())
        ) {
            val connectionInfo = (getFragmentContext().getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .connectionInfo
            // With no connection info, the state falls back to pending and the button reverts to
            // the connect label.
            if (connectionInfo == null) {
                apConnected = CONNECT_AP_PENDING
                btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_GO_CONNECT)
                return
            }
            val apSsid: String = WifiUtils.getSsid(getFragmentContext())
            // Only SSIDs that begin with one of the two accepted prefixes go on to the BSSID
            // comparison.
            if (!(apSsid.startsWith("HomGar_") || apSsid.startsWith("HG_"))) {
                apConnected = CONNECT_AP_PENDING
                btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_GO_CONNECT)
                return
            }
            val apBssid: String = WifiUtils.getBssid(getFragmentContext())
            // Example: SSID "HG_A1B2" splits into ["HG", "A1B2"]. BSSID "00:11:22:33:a1:b2" splits
            // into six parts whose last two join to "a1b2". Both are lower-cased, so they match.
            // An SSID with a second underscore splits into three parts and fails.
            val split: List<String> = apSsid.split("_")
            val split2: List<String> = apBssid.split(":")
            // The hotspot name suffix must match the last two bytes of the BSSID
            if (split.size == 2
                && split2.size == 6
                && split[1].lowercase(Locale.getDefault()) ==
                        split2[4].lowercase(Locale.getDefault()) + split2[5].lowercase(Locale.getDefault())
            ) {
                // Only this branch sets the success state, which changes the next button from
                // opening settings to going on to AddGatewayApFragment.
                apConnected = CONNECT_AP_SUCCESS
                btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
                Logger.logError(
                    logTag,
                    "local ip:" + DeviceNetInfo.getLocalIp()
                )
            } else {
                apConnected = CONNECT_AP_PENDING
                btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_GO_CONNECT)
            }
        }
    }

    /**
     * Called by NetWorkMonitorManager while this fragment is registered. Changes that arrive when
     * the fragment is not resumed are only logged and recorded, because onResume runs the check
     * anyway.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError("onNetWorkStateChange", netWorkState.name)
        Business.setNetworkState(netWorkState.name)
        Logger.logError(logTag, "onNetWorkStateChange")
        if (isResumed) {
            checkApConnection()
        }
    }

    /**
     * The permission/location hint row is shown only when the same checks as in checkApConnection
     * fail. The check is called in both branches, but it does nothing in the failing one.
     */
    override fun onResume() {
        super.onResume()
        val permissions = when {
            Build.VERSION.SDK_INT >= 31 -> PermissionUtils.PERMISSIONS_API_31
            Build.VERSION.SDK_INT >= 28 -> PermissionUtils.PERMISSIONS_API_28
            else -> PermissionUtils.PERMISSIONS_DEFAULT
        }
        if (PermissionUtils.hasPermissions(getFragmentContext(), *permissions)
            && LocationUtils.isLocationEnabled(getFragmentContext())
        ) {
            llCheckView.visibility = View.GONE
            checkApConnection()
        } else {
            llCheckView.visibility = View.VISIBLE
            checkApConnection()
        }

    }

    /**
     * Registration runs from onStart until onDestroy, and onNetWorkStateChange filters events by
     * isResumed.
     */
    override fun onStart() {
        super.onStart()
        NetWorkMonitorManager.getInstance().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        NetWorkMonitorManager.getInstance().unregister(this)
    }

    /**
     * The two states of apConnected. Any value other than CONNECT_AP_PENDING makes the next button
     * go on to the next step.
     */
    companion object {
        //Waiting for connection
        private const val CONNECT_AP_PENDING = 0

        //connected
        private const val CONNECT_AP_SUCCESS = 1
    }
}
