/*
 * Collects the Wi-Fi name and password for adding a gateway and then opens AddGatewayGuideFragment
 * with them. onCreate reads the "data" model from the arguments and registers the
 * permission-result callbacks. initViews must bind the views before initListeners attaches
 * handlers to them. Along the way the fragment asks for location and Bluetooth permissions,
 * refuses to go on while the phone is on the device's own "HomGar_" hotspot, and warns about 5 GHz
 * networks and about empty or space-padded passwords. The dialog fields, guideOpened and
 * permissionCache are the state shared by the view setup, the click handlers, the network-monitor
 * callback and the lifecycle hooks.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice

import network.DeviceNetInfo
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import permission.PermissionUtils
import wifi.WifiUtils
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.ui.fragment.addDevice.RouterSettingsHintFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import listener.bindClick
import ble2.BleHelper
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import java.util.Locale
import theme.ThemeColors
import app.text.TextManager
import app.text.LocationUtils
import app.text.Logger
import text.StringKey

import app.activity.ReactViewUtils
class AddGatewayWifiFragment : BaseFragment() {

    /**
     * Permission sets are chosen by API level throughout: API 31+ uses wifiPermissions and/or
     * blePermissions, API 28+ uses both location permissions, and older releases use only coarse
     * location.
     */
    companion object {
        private val coarseLocationPermissions = arrayOf("android.permission.ACCESS_COARSE_LOCATION")
        private val locationPermissions = arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")

        /**
         * Wi-Fi details such as the SSID can only be read with location permission, so the "Wi-Fi"
         * set holds the same two location permissions as locationPermissions.
         */
        private val wifiPermissions = arrayOf(
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
        )

        /**
         * These are the runtime Bluetooth permissions, checked and requested only on API 31 and
         * later.
         */
        private val blePermissions = arrayOf(
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE"
        )
    }

    override fun getLayoutId(): Int = R.layout.fragment_add_gateway_wifi

    private lateinit var ivIcon: ImageView
    private lateinit var line: View
    private lateinit var btnBack: ImageButton
    private lateinit var btnSwitch: ImageButton
    private lateinit var btnShow: ImageButton
    private lateinit var etPassword: EditText

    private lateinit var btnNext: Button

    private lateinit var ivIcon2: ImageView
    private lateinit var line2: View
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvHint1: TextView
    private lateinit var etWifiName: EditText

    private lateinit var clWifi: ConstraintLayout
    private lateinit var tvWifiNameHint: TextView
    /**
     * Parcelable model passed in under "data". Without it onCreate pops back at once;
     * openGuideFragment forwards it unchanged under the same key.
     */
    private var wifiInfo: DeviceModel? = null

    /**
     * WiFi/BLE权限请求
     */
    private lateinit var requestWifiBlePermissionLaunch: ActivityResultLauncher<Array<String>>

    /**
     * Its result callback only refreshes the SSID through updateWifiInfo.
     */
    private lateinit var locationPermissionLauncher: ActivityResultLauncher<Array<String>>

    private lateinit var wifiSettingsLauncher: ActivityResultLauncher<Intent>
    /**
     * Key "WIFI_BLE" becomes true when the last multi-permission request came back with any
     * denial. updatePermissionHint reads it to decide whether to send the user to app settings
     * instead of asking again.
     */
    private val permissionCache = HashMap<String, Boolean>()

    /**
     * Tracks which transformation etPassword uses. initViews starts it as true, meaning the
     * password is shown.
     */
    private var passwordVisible = false
    override fun initListeners() {
        btnBack.bindClick { popBackStack() }
        // Opens the system Wi-Fi settings so the user can switch networks. The new-task flag
        // launches it as its own task.
        btnSwitch.bindClick {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        // After each swap of the transformation method, the selection is reset to the end of the
        // text so the cursor does not jump while typing.
        btnShow.bindClick {
            if (passwordVisible) {
                // 隐藏密码
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                etPassword.setSelection(etPassword.text.length)
                btnShow.setImageResource(R.mipmap.btn_show_disable)
                passwordVisible = false
            } else {
                // 显示密码
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etPassword.setSelection(etPassword.text.length)
                btnShow.setImageResource(R.mipmap.btn_show_enable)
                passwordVisible = true
            }
        }
        // The Next flow: an empty name stops here, then the own-hotspot check runs, then the
        // password checks. Every path that continues goes through checkBleAndRun before opening
        // the guide.
        btnNext.bindClick {
            // 检查名称是否为空
            if (this.etWifiName.text.length == 0)
                return@bindClick
            // The hotspot check runs only when the full API-level permission set from
            // PermissionUtils is granted and location services are on, because SSID and BSSID
            // reads depend on them. Otherwise the flow goes straight to the password checks.
            if ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PermissionUtils.PERMISSIONS_API_31
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PermissionUtils.PERMISSIONS_API_28
                    else PermissionUtils.PERMISSIONS_DEFAULT)
                    .all { ContextCompat.checkSelfPermission(getSafeContext(), it) == PackageManager.PERMISSION_GRANTED }
                && LocationUtils.isLocationEnabled(getSafeContext())
            ) {
                val ssid = WifiUtils.getSsid(getSafeContext())
                val bssid = WifiUtils.getBssid(getSafeContext())
                // Example: ssid "HomGar_a1b2" splits into ["HomGar", "a1b2"], and bssid
                // "00:11:22:33:A1:B2" splits into six parts whose last two, lowercased and joined,
                // give "a1b2". That is a match, so the phone is on the device's hotspot and
                // ERROR_AP_WIFI_HINT is shown. An SSID with a second underscore splits into three
                // parts and skips the check.
                val ssidObj = ssid.split("_")
                val bssidObj = bssid.split(":")
                // 已连接到设备自身的热点（SSID 后缀与 BSSID 末两段相同）
                if (ssid.startsWith("HomGar_") && ssidObj.size == 2 && bssidObj.size == 6) {
                    if (ssidObj[1].lowercase(Locale.getDefault()) ==
                        bssidObj[4].lowercase(Locale.getDefault()) + bssidObj[5].lowercase(Locale.getDefault())
                    ) {
                        // Any open error dialog is dismissed before it is replaced, so only the
                        // newest one stays on screen and stays referenced.
                        if (wifiErrorDialog?.isShowing == true) {
                            wifiErrorDialog?.dismiss()
                            wifiErrorDialog = null
                        }
                        wifiErrorDialog = HintDialog.DialogBuilder(getSafeContext())
                            .apply {
                                setMessage(TextManager.TextLookup.getText(StringKey.ERROR_AP_WIFI_HINT))
                                setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)) {
                                }
                            }
                            .create()
                        wifiErrorDialog?.show()
                        return@bindClick
                    }
                }
            }
            // An empty password, or one with a leading or trailing space, only raises a warning.
            // Its Continue button still proceeds through checkBleAndRun. Any other password
            // proceeds directly.
            val password = etPassword.text.toString()
            if (password.length == 0) {
                if (wifiErrorDialog?.isShowing == true) {
                    wifiErrorDialog?.dismiss()
                    wifiErrorDialog = null
                }
                wifiErrorDialog = HintDialog.DialogBuilder(getSafeContext())
                    .apply {
                        setMessage(TextManager.TextLookup.getText(StringKey.EMPTY_WIFI_PASSWORD_HINT))
                        setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONTINUE_TEXT)) {
                            checkBleAndRun {
                                openGuideFragment()
                            }
                        }
                    }
                    .create()
                wifiErrorDialog?.show()
            } else if (password.startsWith(" ") || password.endsWith(" ")) {
                if (wifiErrorDialog?.isShowing == true) {
                    wifiErrorDialog?.dismiss()
                    wifiErrorDialog = null
                }
                wifiErrorDialog = HintDialog.DialogBuilder(getSafeContext())
                    .apply {
                        setMessage(TextManager.TextLookup.getText(StringKey.SPACE_PASSWORD_HINT))
                        setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONTINUE_TEXT)) {
                            checkBleAndRun {
                                openGuideFragment()
                            }
                        }
                    }
                    .create()
                wifiErrorDialog?.show()
            } else {
                checkBleAndRun {
                    openGuideFragment()
                }
            }
        }
        // Next is enabled only when the name is non-empty and Business.networkState equals the
        // WIFI state name. onNetWorkStateChange applies the same rule when the network changes.
        etWifiName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                btnNext.isEnabled = s.isNotEmpty() && Business.networkState == NetWorkState.WIFI.name
            }
        })

        // The selection is posted so it runs after the focus change has placed the cursor, leaving
        // it at the end of the text.
        etPassword.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.post { (v as EditText).setSelection(v.text.length) }
            }
        }

    }

    /**
     * Binds every view, fills in the localized texts, builds the clickable router-settings hint,
     * shows the password in clear text, lays out the Wi-Fi section according to the current
     * connection, and finally shows the permission dialog if needed.
     */
    override fun initViews() {
        ivIcon = requireView().findViewById(R.id.ivIcon)
        line = requireView().findViewById(R.id.line)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSwitch = requireView().findViewById(R.id.btnSwitch)
        btnShow = requireView().findViewById(R.id.btnShow)
        btnNext = requireView().findViewById(R.id.btnNext)
        etPassword = requireView().findViewById(R.id.etPassword)

        ivIcon2 = requireView().findViewById(R.id.ivIcon2)
        line2 = requireView().findViewById(R.id.line2)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvHint1 = requireView().findViewById(R.id.tvHint1)
        etWifiName = requireView().findViewById(R.id.etWifiName)

        clWifi = requireView().findViewById(R.id.clWifi)
        tvWifiNameHint = requireView().findViewById(R.id.tvWifiNameHint)
        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_TITLE)
        tvHint1.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_SELECT)
        etWifiName.hint = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_NAME)
        etPassword.hint = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_PASSWORD)
        btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        val hintText: String = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_HINT)
        val hyperText = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_HINT_HYPER_LINK)
        // Example: hintText "See [hyper_link] now" with hyperText "router settings" gives
        // hyperIndex 4 and the text "See router settings now". hyperEndIndex is 4 + 15 = 19, so
        // the span covers exactly "router settings". When the placeholder is absent, hyperIndex is
        // -1 and no span is set.
        val hyperIndex = hintText.indexOf("[hyper_link]")
        val finallyHint = hintText.replace("[hyper_link]", hyperText)
        val hyperEndIndex = hyperIndex + hyperText.length
        val spannableString = SpannableStringBuilder()
        spannableString.append(finallyHint)
        if (hyperIndex != -1) {
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startFragment(RouterSettingsHintFragment())
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // The link takes its colour from ThemeColors and drops the default underline
                    // that ClickableSpan draws.
                    ds.color = ThemeColors.getColor(getSafeContext(), 1)
                    ds.isUnderlineText = false
                }
            }, hyperIndex, hyperEndIndex, 0)
        }
        // LinkMovementMethod is what lets the ClickableSpan in tvHint receive taps.
        tvHint.movementMethod = LinkMovementMethod.getInstance()
        tvHint.setText(spannableString, TextView.BufferType.SPANNABLE)
        // The password starts visible, matching the btn_show_enable icon and passwordVisible =
        // true.
        etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
        etPassword.setSelection(etPassword.text.length)
        btnShow.setImageResource(R.mipmap.btn_show_enable)
        passwordVisible = true
        ivIcon.isSelected = true
        line.isSelected = true
        // When isWifiConnected is true, the manual block clWifi is hidden and the 2.4 GHz subtitle
        // is used. When is5GWiFi is true instead, clWifi is shown and a non-cancelable 5G warning
        // appears. In any other case clWifi is shown with the default subtitle.
        if (WifiUtils.isWifiConnected(getSafeContext())) {
            if (wifiErrorDialog?.isShowing == true) {
                wifiErrorDialog?.dismiss()
                wifiErrorDialog = null
            }
            clWifi.visibility = View.GONE
            tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ANDROID_ADD_DEVICE_WIFI_TITLE_2_4)
        } else if (WifiUtils.is5GWiFi(getSafeContext())) {
            clWifi.visibility = View.VISIBLE
            tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_TITLE)
            // The 5G warning is skipped while the error, Wi-Fi hint or permission dialog is
            // already showing, so dialogs are not stacked.
            if (wifiErrorDialog?.isShowing != true && wifiHintDialog?.isShowing != true && permissionHintDialog?.isShowing != true) {
                wifiErrorDialog = HintDialog.DialogBuilder(getSafeContext())
                    .apply {
                        setMessage(TextManager.TextLookup.getText(StringKey.ANDROID_ADD_DEVICE_WIFI_5G_ERR))
                        dialog.setCancelable(false)
                        setPositiveButton(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT)) {
                            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }
                        setNegativeButton(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)) {
                        }
                    }
                    .create()
                wifiErrorDialog?.show()
            }
        } else {
            clWifi.visibility = View.VISIBLE
            tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_TITLE)
        }
        // Runs each time the views are created, so missing permissions are asked for as soon as
        // the page appears.
        updatePermissionHint()
    }

    /**
     * Set just before the user is sent to the app-details settings screen. onResume clears it.
     */
    private var returnedFromAppSettings = false

    private var hintDialog: HintDialog? = null
    private var wifiHintDialog: HintDialog? = null
    private var wifiErrorDialog: HintDialog? = null
    private var permissionHintDialog: HintDialog? = null
    private var bleOpenDialog: HintDialog? = null

    /**
     * Picks the permission list and the dialog text, then shows a non-cancelable dialog only if
     * something in the list is still missing. Example on API 31 with location granted but
     * Bluetooth denied: the hint is GET_BLE_PERM_HINT and blePermissions is requested.
     */
    private fun updatePermissionHint() {
        val deniedForever = permissionCache["WIFI_BLE"] ?: false
        val requestPermissionList: Array<String>
        var hint = TextManager.TextLookup.getText(StringKey.GET_WIFI_PERM_HINT)
        requestPermissionList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val isWifiGranted = wifiPermissions.all {
                ContextCompat.checkSelfPermission(getSafeContext(), it) == PackageManager.PERMISSION_GRANTED
            }
            val isBleGranted = blePermissions.all {
                ContextCompat.checkSelfPermission(getSafeContext(), it) == PackageManager.PERMISSION_GRANTED
            }
            when {
                !isWifiGranted && !isBleGranted -> {
                    hint = TextManager.TextLookup.getText(StringKey.ANDROID_GET_WIFI_BLE_PERM_HINT)
                    wifiPermissions + blePermissions
                }
                !isBleGranted -> {
                    hint = TextManager.TextLookup.getText(StringKey.GET_BLE_PERM_HINT)
                    blePermissions
                }
                !isWifiGranted -> {
                    hint = TextManager.TextLookup.getText(StringKey.GET_WIFI_PERM_HINT)
                    wifiPermissions
                }
                else -> {
                    // When everything is granted, this branch only fills the variables. The
                    // all-granted test below keeps the dialog from appearing.
                    hint = TextManager.TextLookup.getText(StringKey.ANDROID_GET_WIFI_BLE_PERM_HINT)
                    wifiPermissions + blePermissions
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationPermissions
        } else {
            coarseLocationPermissions
        }
        // 有未授权且不再显示说明的权限
        val shouldShowRationale = requestPermissionList
            .filter { ContextCompat.checkSelfPermission(getSafeContext(), it) != PackageManager.PERMISSION_GRANTED }
            .any { perm -> !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), perm) }
        var btnText = TextManager.TextLookup.getText(StringKey.BUTTON_AUTHORIZED_TEXT)
        // Only an earlier denial plus no rationale turns the dialog into "go to settings", with
        // ANDROID_PERM_DENIED_HINT and the settings button text.
        if (deniedForever && shouldShowRationale) {
            hint = TextManager.TextLookup.getText(StringKey.ANDROID_PERM_DENIED_HINT)
            btnText = TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT)
        }

        if (!requestPermissionList.all {
                ContextCompat.checkSelfPermission(getSafeContext(), it) == PackageManager.PERMISSION_GRANTED
            }) {
            // At most one permission dialog is created at a time. If one is already showing, this
            // call leaves it as it is.
            if (permissionHintDialog?.isShowing != true) {
                permissionHintDialog = HintDialog.DialogBuilder(getSafeContext())
                    .apply {
                        setMessage(hint)
                        dialog.setCancelable(false)
                        dialog.setCanceledOnTouchOutside(false)
                        // On the settings path, the app-details screen for this package is opened.
                        // Otherwise the missing permissions are requested, and the result callback
                        // registered in onCreate calls this method again.
                        setPositiveButton(btnText) {
                            if (deniedForever && shouldShowRationale) {
                                returnedFromAppSettings = true
                                val context = getSafeContext()
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.data = Uri.fromParts("package", context.packageName, null)
                                // If the settings screen cannot be started, the exception is only
                                // printed.
                                try {
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                requestWifiBlePermissionLaunch.launch(requestPermissionList)
                            }
                        }
                    }.create()
                permissionHintDialog?.show()
            }
        }
    }

    /**
     * Runs block once the Bluetooth check allows it. If the API-level permissions are not all
     * granted, block runs immediately. With them granted, BleHelper's isConnected result decides:
     * true runs block. False shows a dialog where Settings opens Bluetooth settings without
     * running block, and Cancel runs block.
     */
    private fun checkBleAndRun(block: () -> Unit) {
        val perms = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> blePermissions
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> locationPermissions
            else -> coarseLocationPermissions
        }
        val hasAllPermissions = perms.all {
            ContextCompat.checkSelfPermission(getSafeContext(), it) == PackageManager.PERMISSION_GRANTED
        }
        if (!hasAllPermissions) {
            block()
            return
        }
        val bleEnabled = BleHelper.getInstance().isConnected()
        if (!bleEnabled) {
            if (bleOpenDialog?.isShowing == true) {
                bleOpenDialog?.dismiss()
                bleOpenDialog = null
            }
            bleOpenDialog = HintDialog.DialogBuilder(getSafeContext())
                .apply {
                    setMessage(TextManager.TextLookup.getText(StringKey.ANDROID_OPEN_BLE_HINT))
                    setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT)) {
                        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    }
                    setNegativeButton(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)) {
                        block()
                    }
                }
                .create()
            bleOpenDialog?.show()
        } else {
            block()
        }
    }

    /**
     * Hands the typed name (not a freshly read SSID), the password, the current BSSID, the local
     * IP and the "data" model to the guide fragment in a bundle.
     */
    private fun openGuideFragment() {
        val bssid: String = WifiUtils.getBssid(getSafeContext())
        val password: String = etPassword.text.toString()
        val localIP: String = DeviceNetInfo.getLocalIp()
        val bundle = Bundle()
        bundle.putString("ssid", etWifiName.text.toString())
        bundle.putString("password", password)
        bundle.putString("bssid", bssid)
        bundle.putString("localIP", localIP)
        bundle.putParcelable("data", wifiInfo)
        val guideFragment = AddGatewayGuideFragment().apply { arguments = bundle }
        startFragment(guideFragment)
        // While set, onNetWorkStateChange does not raise the 5G warning. onResume resets it when
        // this page is shown again.
        guideOpened = true
    }

    //是否打开了向导
    private var guideOpened = false

    /**
     * Called by NetWorkMonitorManager while this fragment is registered. It stores the state name
     * in Business.networkState, which the name TextWatcher also reads, then updates Next. It
     * closes the error dialog once Wi-Fi counts as connected and raises the 5G warning otherwise.
     * Unlike the one in initViews, this warning has only the go-to-connect button.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError(logTag, "onNetWorkStateChange")
        Logger.logError("onNetWorkStateChange", netWorkState.name)
        Business.networkState = netWorkState.name
        val canNext = etWifiName.text.length > 0 && Business.networkState == NetWorkState.WIFI.name
        btnNext.isEnabled = canNext
        if (WifiUtils.isWifiConnected(getSafeContext())) {
            if (wifiErrorDialog?.isShowing == true) {
                wifiErrorDialog?.dismiss()
                wifiErrorDialog = null
            }
        } else if (WifiUtils.is5GWiFi(getSafeContext()) && !guideOpened) {
            if (wifiErrorDialog?.isShowing != true && wifiHintDialog?.isShowing != true && permissionHintDialog?.isShowing != true) {
                wifiErrorDialog = HintDialog.DialogBuilder(getSafeContext())
                    .apply {
                        setMessage(TextManager.TextLookup.getText(StringKey.ANDROID_ADD_DEVICE_WIFI_5G_ERR))
                        dialog.setCancelable(false)
                        setPositiveButton(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT)) {
                            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }
                    }
                    .create()
                wifiErrorDialog?.show()
            }
        }
        // The SSID is refreshed only while the fragment is resumed, so it does not touch the name
        // field while the page is in the background.
        if (isResumed) {
            updateWifiInfo()
        }
    }

    /**
     * Reads the model and registers the result callbacks. The Activity Result API requires
     * registering before the fragment is started. A missing model pops back and returns before any
     * launcher is registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wifiInfo = requireArguments().getParcelable("data")
        if (wifiInfo == null) {
            popBackStack()
            return
        }
        Logger.logError(logTag, "目标model: ${wifiInfo?.model}")
        // 注册WiFi/BLE权限请求结果回调
        requestWifiBlePermissionLaunch = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            permissionCache["WIFI_BLE"] = result.values.any { !it }
            // Dismissing first lets updatePermissionHint build a fresh dialog with text matching
            // the new grant state. The SSID is then re-read, since the permissions may now allow
            // it.
            permissionHintDialog?.dismiss()
            updatePermissionHint()
            updateWifiInfo()
        }
        // 注册位置权限
        locationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            updateWifiInfo()
        }
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            updateWifiInfo()
        }
        wifiSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {

        }
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onDestroy means network callbacks keep
        // arriving after onStop, until the fragment is destroyed.
        NetWorkMonitorManager.getInstance().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        NetWorkMonitorManager.getInstance().unregister(this)
    }

    /**
     * Scans every network known to ConnectivityManager and stops at the first one with Wi-Fi
     * transport on interface "wlan0". If one is found, the name field is overwritten with the
     * current SSID on the UI thread. If no HomGar activity is returned, nothing is set.
     */
    private fun updateWifiInfo() {
        Logger.logError(logTag, "updateWifiInfo")
        var wlanConnected = false
        val connectivityManager = HomgarApp.getInstance().applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks = connectivityManager.allNetworks
        for (network in networks) {
            val linkProperties: LinkProperties? = connectivityManager.getLinkProperties(network)
            val networkCapabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(network)
            if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                linkProperties?.interfaceName == "wlan0"
            ) {
                wlanConnected = true
                break
            }
        }
        ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
            if (wlanConnected) {
                etWifiName.setText(WifiUtils.getSsid(getSafeContext()))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Logger.logError(logTag, "onPause")
    }

    /**
     * Resetting guideOpened re-enables the 5G warning after returning from the guide. The SSID is
     * re-read, for example after the user comes back from the Wi-Fi settings.
     */
    override fun onResume() {
        super.onResume()
        guideOpened = false
        if (returnedFromAppSettings) {
            returnedFromAppSettings = false
        }
        updateWifiInfo()
    }
}
