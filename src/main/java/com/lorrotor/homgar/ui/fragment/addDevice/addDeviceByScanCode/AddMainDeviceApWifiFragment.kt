/*
 * Shows the add-device step that asks the user to join the device's own Wi-Fi access point, then
 * hands the flow on to the next configured step. onCreate reads the flow's arguments and turns AP
 * mode on through Business, and onDestroy turns it off again. onStart registers the fragment with
 * NetWorkMonitorManager. Network changes and onResume both call updateConnectStatus, which sets
 * currentStep and the next button's label. The next button then either opens the system Wi-Fi
 * settings or starts the fragment chosen for the following step in config.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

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

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState

import app.adddevice.FragmentCheckListener
import app.adddevice.FragmentClickListener
import app.helpers.getHomGarActivity
import app.text.LocationUtils
import app.text.Logger
import text.StringKey
import app.text.StringResources
import network.IpUtils
import app.util.ListUtils
import listener.click
import theme.ThemeColors
import wifi.WifiUtils

class AddMainDeviceApWifiFragment : BaseFragment() {
    /**
     * ssid, password, bssid and localIp are read from the arguments in onCreate, defaulting to "",
     * and are forwarded unchanged in every outgoing bundle.
     */
    private lateinit var ssid: String

    private lateinit var password: String

    private lateinit var bssid: String

    private lateinit var localIp: String

    /**
     * Position of this page in config.steps; the next page is looked up as step + 1.
     */
    private var step: Int = 0

    /**
     * When this is null, onCreate finishes the hosting activity.
     */
    private var config: AddDeviceConfigBean? = null

    /**
     * Group number that a step's group must equal for that step to be picked next.
     */
    private var branch: Int = 0

    /**
     * Only forwarded to the next fragment.
     */
    private var needFilter: Boolean = false

    private lateinit var titleView: TextView

    private lateinit var subTitleView: TextView

    private lateinit var hint1View: TextView

    private lateinit var hint2View: TextView

    private lateinit var hyperLinkView: TextView

    private lateinit var deviceImage: ImageView

    /**
     * Not private, so it can be reached from outside this class; its checked-change events go to a
     * FragmentCheckListener built with index 0.
     */
    lateinit var guideCheckBox: CheckBox

    private lateinit var guideHintView: TextView

    private lateinit var checkLayout: LinearLayout

    /**
     * Shown by onResume when the location permissions or GPS are missing.
     */
    private lateinit var checkLayoutView: LinearLayout


    private lateinit var backButton: ImageButton

    /**
     * Its label is rewritten by updateConnectStatus to match currentStep.
     */
    lateinit var nextButton: Button

    override fun getLayoutId2(): Int = R.layout.fragment_add_gateway_reconnect_wifi

    /**
     * Views are looked up through requireView(), so this needs the fragment's view to exist
     * already.
     */
    override fun initView() {
        backButton = requireView().findViewById(R.id.btnBack)
        nextButton = requireView().findViewById(R.id.btnNext)
        titleView = requireView().findViewById(R.id.tvTitle)
        subTitleView = requireView().findViewById(R.id.tvSubTitle)
        hint1View = requireView().findViewById(R.id.tvHint1)
        hint2View = requireView().findViewById(R.id.tvHint2)
        hyperLinkView = requireView().findViewById(R.id.tvHyperLink)
        deviceImage = requireView().findViewById(R.id.ivDevice)
        guideCheckBox = requireView().findViewById(R.id.cbGuide)
        guideHintView = requireView().findViewById(R.id.tvGuideHint)
        checkLayout = requireView().findViewById(R.id.llCheck)
        checkLayoutView = requireView().findViewById(R.id.llCheckView)
        if ("1" == 1.toString() || "1" == 2.toString()) {
            deviceImage.setImageResource(R.mipmap.bg_ap_wifi)
        } else {
            deviceImage.setImageResource(R.mipmap.bg_ap_wifi_1)
        }

        titleView.setText(StringResources.lookup.getText(StringKey.ADD_DEVICE))

        subTitleView.setText(StringResources.lookup.getText(StringKey.ADD_DEVICE_CONNECT_AP))

        hint1View.setText(StringResources.lookup.getText(StringKey.ADD_DEVICE_CONNECT_AP_HINT_1))

        hint2View.setText(StringResources.lookup.getText(StringKey.ADD_DEVICE_CONNECT_AP_HINT_2))

        nextButton.setText(StringResources.lookup.getText(StringKey.BUTTON_GO_CONNECT))

        guideHintView.setText(StringResources.lookup.getText(StringKey.ALL_STEPS_COMPLETED))

        // initView reads config, which onCreate fills in; a null config gives model code 0.
        val modelCode = config?.modelCode ?: 0

        val productMainModel = GlobalModelUtils.findMainProductByModelCode(modelCode)

        // subSize is null when no product matches or the product has no default sub devices. Null,
        // 0 and 1 all show the link, and 2 or more hide it; for example, 3 sub devices give GONE.
        val subSize = productMainModel?.defaultSubDevice?.size

        if (subSize == null || subSize == 0) {
            hyperLinkView.visibility = View.VISIBLE
        } else if (subSize == 1) {
            val subType = productMainModel?.defaultSubDevice?.get(0)?.modelCode
            if (subType == ProductModel.SUB_MODEL_PRIMARY.modelCode || subType == ProductModel.SUB_MODEL_SECONDARY.modelCode) {
                hyperLinkView.visibility = View.VISIBLE
            } else {
                hyperLinkView.visibility = View.VISIBLE
            }
        } else {
            hyperLinkView.visibility = View.GONE
        }

        // Makes the whole failure text one clickable span that opens the timeout page.
        if (hyperLinkView.visibility == View.VISIBLE) {
            val str = StringResources.lookup.getText(StringKey.ADD_DEVICE_AP_FAILED)
            val ssb = SpannableStringBuilder()
            ssb.append(str)
            ssb.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The bundle repeats this page's arguments so the timeout page receives the
                    // same flow state; type and elapsedTime are fixed values here.
                    val type = 1

                    val bundle = Bundle()
                    bundle.putInt("add_device_branch", branch)
                    bundle.putInt("type", type)
                    bundle.putString("ssid", ssid)
                    bundle.putString("password", password)
                    bundle.putString("bssid", bssid)
                    bundle.putString("localIP", localIp)
                    bundle.putParcelable("add_device_config", config)
                    bundle.putInt("elapsedTime", -1)
                    startFragment(
                        AddMainDeviceTimeoutFragment().apply {
                            arguments = bundle
                        }
                    )
                }

                // Colors the link with theme color 1 and removes the underline a ClickableSpan
                // draws by default.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    val color = ThemeColors.getColor(appContext, 1)
                    ds.color = color
                    ds.isUnderlineText = false
                }
            }, 0, str.length, 0)
            // Without LinkMovementMethod the TextView would not pass taps to the span's onClick.
            hyperLinkView.movementMethod = LinkMovementMethod.getInstance()
            hyperLinkView.setText(ssb, TextView.BufferType.SPANNABLE)
        }
    }

    override fun initData() {
        backButton.click {
            popBackStack()
        }

        guideCheckBox.setOnCheckedChangeListener(FragmentCheckListener(this, 0))

        checkLayout.setOnClickListener(FragmentClickListener(this, 0))
        nextButton.click {
            // currentStep 0 means the phone is not on the device's AP, so the system Wi-Fi screen
            // is opened; FLAG_ACTIVITY_NEW_TASK is added because the intent is started as a new
            // task.
            if (currentStep == 0) {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                // Guards that steps remain; for example, 5 steps with step 2 proceeds, while step
                // 5 with 5 steps does nothing.
                val size = config?.steps?.size ?: 0
                if (size > step) {
                    val systemService = appContext.applicationContext.getSystemService(Context.WIFI_SERVICE)
                    // findLast returns the last entry matching step + 1 and this branch, so if
                    // there are duplicates the last one wins; if none match, the tap does nothing.
                    val nextStep = config?.steps?.findLast {
                        it.step == step + 1 && it.group == branch
                    }
                    if (nextStep != null) {
                        val wifiManager = systemService as WifiManager
                        val dhcpInfo = wifiManager.dhcpInfo
                        // formatIpAddress turns the DHCP server's integer address into a dotted
                        // string, which is passed on as serverIP.
                        val ip = Formatter.formatIpAddress(dhcpInfo.serverAddress)
                        val bundle = Bundle()
                        bundle.putString("ssid", ssid)
                        bundle.putString("bssid", bssid)
                        bundle.putString("password", password)
                        bundle.putString("serverIP", ip)
                        bundle.putString("localIP", localIp)
                        bundle.putParcelable("add_device_config", config)
                        bundle.putInt("add_device_step", nextStep.step)
                        bundle.putInt("add_device_branch", branch)
                        bundle.putBoolean("need_filter", needFilter)
                        // The step's flag picks the fragment class; any other flag yields null and
                        // no navigation.
                        val fragment = when (nextStep.flag) {
                            "normal" -> {
                                AddMainDeviceStepFragment().apply {
                                    arguments = bundle
                                }
                            }

                            "smart_config" -> {
                                AddMainDeviceFragment().apply {
                                    arguments = bundle
                                }
                            }

                            "ap_config" -> {
                                AddMainDeviceApFragment().apply {
                                    arguments = bundle
                                }
                            }

                            "wifi" -> {
                                AddMainDeviceWifiFragment().apply {
                                    arguments = bundle
                                }
                            }

                            else -> {
                                null
                            }
                        }
                        if (fragment != null) {
                            startFragment(fragment)
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds 0 while not on the device's AP and 1 once connected. Only updateConnectStatus sets it,
     * and the next button reads it.
     */
    @JvmField var currentStep = 0

    /**
     * Changes nothing unless the location permissions for this API level are granted and GPS is
     * on; in that case currentStep and the label keep their previous values.
     */
    private fun updateConnectStatus() {
        // The permission set depends on the API level: API 31 and up, API 28 to 30, and older
        // versions each use their own array.
        val fineLocationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ListUtils.permissionsApi31
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ListUtils.permissionsApi28
        } else {
            ListUtils.permissionsBase
        }
        if (ListUtils.hasPermissions(appContext, *fineLocationPermission)) {
            if (LocationUtils.isGpsEnabled(appContext)) {
                val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val connectionInfo = wifiManager.connectionInfo
                // A null connection info is treated like being off the AP.
                if (connectionInfo == null) {
                    currentStep = 0
                    nextButton.setText(StringResources.lookup.getText(StringKey.BUTTON_GO_CONNECT))
                } else if (WifiUtils.isConnectedToAp(appContext)) {
                    currentStep = 1
                    nextButton.setText(StringResources.lookup.getText(StringKey.BUTTON_NEXT_TEXT))
                    Logger.logError(TAG, "local ip:" + IpUtils.getLocalIp())
                } else {
                    currentStep = 0
                    nextButton.setText(StringResources.lookup.getText(StringKey.BUTTON_GO_CONNECT))
                }
            }
        }
    }

    /**
     * Missing string arguments become "", missing ints become 0, and a missing flag becomes false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ssid = requireArguments().getString("ssid", "")
        password = requireArguments().getString("password", "")
        bssid = requireArguments().getString("bssid", "")
        localIp = requireArguments().getString("localIP", "")
        step = requireArguments().getInt("add_device_step")
        config = requireArguments().getParcelable("add_device_config")
        branch = requireArguments().getInt("add_device_branch")
        needFilter = requireArguments().getBoolean("need_filter")
        if (config != null) {
            Logger.logError(TAG, "目标model: ${config?.model}")
        } else {
            getHomGarActivity()?.finish()
        }
        // Paired with setApMode(false) in onDestroy, so AP mode stays on for this fragment's whole
        // lifetime.
        Business.setApMode(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made in onStart and clears AP mode.
        NetWorkMonitorManager.getInstance().unregister(this)
        Business.setApMode(false)
    }

    /**
     * Called with each network state change while registered; the state's name is always passed to
     * Business, but the UI is only refreshed when the fragment is resumed, because onResume
     * refreshes it itself.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError("onNetWorkStateChange", netWorkState.name)
        Business.setNetworkState(netWorkState.name)
        Logger.logError(TAG, "onNetWorkStateChange")
        if (isResumed) {
            updateConnectStatus()
        }
    }

    /**
     * Shows the check layout when the permissions or GPS are missing, and hides it otherwise;
     * updateConnectStatus runs in both cases.
     */
    override fun onResume() {
        super.onResume()
        val fineLocationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ListUtils.permissionsApi31
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ListUtils.permissionsApi28
        } else {
            ListUtils.permissionsBase
        }
        if (ListUtils.hasPermissions(appContext, *fineLocationPermission) && LocationUtils.isGpsEnabled(appContext)) {
            checkLayoutView.visibility = View.GONE
            updateConnectStatus()
        } else {
            checkLayoutView.visibility = View.VISIBLE
            updateConnectStatus()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here makes onNetWorkStateChange receive network changes from this point on.
        NetWorkMonitorManager.getInstance().register(this)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
