/*
 * Collects the Wi-Fi name and password for adding a gateway, checks location and Bluetooth
 * permissions, and forwards everything to AddGatewayGuideFragment. onCreate reads the device model
 * from the arguments and registers the permission launchers, then initViews fills the texts, warns
 * about 5 GHz Wi-Fi and shows the permission prompt. The next button either warns about an empty
 * password or runs checkBlePermission with WifiNextAction. The network monitor, registered in
 * onStart and released in onDestroy, drives onNetWorkStateChange, which keeps the next button and
 * the 5 GHz warning in step with the connection. wifiHintDialog is shared by the empty-password
 * prompt and both 5 GHz warnings.
 */
package com.lorrotor.homgar.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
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
import androidx.core.content.ContextCompat
import ble.BluetoothHelper
import callback.ChangeDeviceErrorCallback
import callback.ChangeDeviceSuccessCallback
import callback.PresenterErrorCallback2
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import app.text.Logger
import text.StringKey
import app.text.TextManager
import listener.click
import helper.FragmentHelper
import kotlin.jvm.internal.Ref
import listener.BleSettingsListener
import app.ui.listeners.PasswordFocusListener
import product.ProductCodes
import task.FoundDeviceRunnable
import theme.ThemeColors
import util.LocalIpUtils
import wifi.WifiHelper
import app.util.Defaults
import wifi.WifiUtils

class AddGatewayWifiFragment : BaseFragment() {

    /**
     * Tracks the password toggle; initViews sets it to true, so the password starts in plain text.
     */
    private var passwordVisible: Boolean = false
    private var hintDialog: HintDialog? = null
    /**
     * Holds either the empty-password prompt or a 5 GHz warning; each new dialog replaces the
     * reference, and its isShowing state keeps a second 5 GHz warning from stacking on top.
     */
    private var wifiHintDialog: HintDialog? = null
    /**
     * Holds the permission prompt; showPermissionHint builds a new one only when this one is not
     * showing, and a showing one also suppresses the 5 GHz warnings.
     */
    private var permissionDialog: HintDialog? = null
    /**
     * Set when the permission dialog sends the user to the app details settings; onResume clears
     * it.
     */
    private var awaitingSettingsReturn = false


    private var networkDialog: HintDialog? = null
    /**
     * Holds the Bluetooth-off prompt from checkBlePermission; a showing one is dismissed before a
     * new one is built.
     */
    private var bleDialog: HintDialog? = null

    private lateinit var iconView: ImageView
    private lateinit var lineView: View
    private lateinit var backButton: ImageButton
    private lateinit var switchButton: ImageButton
    private lateinit var showPasswordButton: ImageButton
    private lateinit var nextButton: Button
    private lateinit var passwordInput: EditText
    private lateinit var iconView2: ImageView
    private lateinit var lineView2: View
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var hintView: TextView
    private lateinit var selectHintView: TextView
    private lateinit var wifiNameInput: EditText
    private lateinit var wifiLayout: ConstraintLayout
    private lateinit var wifiNameHintView: TextView


    /**
     * Read from the "data" argument in onCreate, which pops back if it is absent; handed on to the
     * guide under the same key.
     */
    private var deviceInfo: ProductCodes.DeviceModelInfo? = null
    /**
     * Launched by the permission dialog with the array chosen in showPermissionHint; its result
     * goes to PresenterErrorCallback2.
     */
    private lateinit var requestWifiBlePermissionLaunch: ActivityResultLauncher<Array<String>>
    private lateinit var requestLocationPermissionLaunch: ActivityResultLauncher<Array<String>>
    /**
     * Read here only under the key "WIFI_BLE"; a missing entry counts as false, which makes
     * showPermissionHint treat the prompt as a first request.
     */
    private val permissionGrantedCache:HashMap<String,Boolean> = HashMap()
    /**
     * Emptied by clearCache, which onDestroyView calls.
     */
    private val cache = LinkedHashMap<Any, Any>()
    /**
     * Set by openGuideFragment and reset in onResume; while true, onNetWorkStateChange raises no 5
     * GHz warning.
     */
    private var navigatedToGuide = false


    companion object {
        /**
         * Permission sets by API level: Android 12 (S) and later use the three Bluetooth
         * permissions, 9 (P) to 11 both location permissions, and older versions coarse location
         * only.
         */
        val coarseLocationPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationPermissions =
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val wifiPermissions =
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val blePermissions =
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)

        /**
         * Packs the typed SSID and password, the BSSID from Defaults, the current local IP and the
         * device model into the guide fragment's arguments, then navigates and raises
         * navigatedToGuide.
         */
        fun openGuideFragment(fragment: AddGatewayWifiFragment) {
            val bssid = Defaults.getBssid(fragment.appContext())
            val password = fragment.passwordInput.text.toString()
            val localIP = LocalIpUtils.getLocalIp()

            val bundle = Bundle().apply {
                putString("ssid", fragment.wifiNameInput.text.toString())
                putString("password", password)
                putString("bssid", bssid)
                putString("localIP", localIP)
                putParcelable("data", fragment.deviceInfo)
            }
            val frg = AddGatewayGuideFragment()
            frg.arguments = bundle
            fragment.startFragment(frg)

            fragment.navigatedToGuide = true
        }

        /**
         * Picks the permission set for the running API level, as showPermissionHint does for
         * Bluetooth and location. Only when all are granted and Bluetooth is off does it show a
         * prompt; in every other case, including missing permissions, afterAllow runs at once.
         */
        fun checkBlePermission(fragment: AddGatewayWifiFragment, afterAllow: () -> Unit) {

            val permissionArr = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> blePermissions
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> locationPermissions
                else -> coarseLocationPermissions
            }
            val granted = permissionArr.all {
                ContextCompat.checkSelfPermission(fragment.appContext(), it) == PackageManager.PERMISSION_GRANTED
            }
            // With permissions granted, Bluetooth itself still has to be switched on
            if (
                granted &&
                !BluetoothHelper.getInstance().isBluetoothEnabled()) {

                // Only a showing dialog is dismissed; a dialog that is not showing is simply
                // replaced by the new reference.
                if (fragment.bleDialog != null) {
                    if (fragment.bleDialog?.isShowing == true) {
                        fragment.bleDialog?.dismiss()
                        fragment.bleDialog = null
                    }
                }
                val dialog = HintDialog.DialogBuilder(fragment.appContext()).apply {
                    setMessage(TextManager.TextLookup.getText(StringKey.OPEN_BLE_HINT))
                    setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT),
                        BleSettingsListener.INSTANCE,
                    )
                    // Cancel still runs afterAllow, so Bluetooth being off does not stop the flow
                    // once the user declines to change it.
                    setNegativeButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT),
                        { _ ->
                            afterAllow.invoke()
                        },
                    )
                }.build()
                fragment.bleDialog = dialog
                fragment.bleDialog?.show()
            } else {
                afterAllow.invoke()
            }
        }
    }

    override fun bindClickListeners() {


        backButton.click {
            popBackStack()
        }
        // Opens the system Wi-Fi settings so the user can switch networks; the new task flag
        // starts the settings screen in its own task.
        switchButton.click {
            startActivity(
                Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        }
        // Swaps between plain and hidden text; each branch moves the cursor back to the end, since
        // changing the transformation method can reset the selection.
        showPasswordButton.click {
            if (passwordVisible) {
                passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
                passwordInput.setSelection(passwordInput.text.length)
                showPasswordButton.setImageResource(R.mipmap.btn_show_disable)
                passwordVisible = false
            } else {
                passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
                passwordInput.setSelection(passwordInput.text.length)
                showPasswordButton.setImageResource(R.mipmap.btn_show_enable)
                passwordVisible = true
            }
        }
        // An empty Wi-Fi name does nothing. An empty password asks the user to confirm through
        // ContinueWifiPasswordListener; otherwise checkBlePermission runs WifiNextAction, right
        // away or after the Bluetooth prompt.
        nextButton.click {
            if (wifiNameInput.text.isEmpty()) return@click

            val isPasswordMissing = passwordInput.text.isEmpty()
            when {

                isPasswordMissing -> {
                    // Any showing dialog in this shared field, including a 5 GHz warning, is
                    // closed before the empty-password prompt replaces it.
                    if (wifiHintDialog != null) {
                        if (wifiHintDialog?.isShowing == true) {
                            wifiHintDialog?.dismiss()
                            wifiHintDialog = null
                        }
                    }
                    val dialog = HintDialog.DialogBuilder(appContext()).apply {
                        setMessage(TextManager.TextLookup.getText(StringKey.EMPTY_WIFI_PASSWORD_HINT))
                        setPositiveButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONTINUE_TEXT),
                            ContinueWifiPasswordListener(this@AddGatewayWifiFragment),
                        )
                    }.build()
                    wifiHintDialog = dialog
                    wifiHintDialog?.show()
                }

                else -> {
                    checkBlePermission(
                        this@AddGatewayWifiFragment,
                        WifiNextAction(this@AddGatewayWifiFragment),
                    )
                }
            }

        }
        // Enables next only when a name is present and the global network state equals the WIFI
        // name, e.g. typing "Home" while on mobile data keeps it disabled; onNetWorkStateChange
        // applies the same rule when the network changes instead of the text.
        wifiNameInput.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable) {
                    nextButton.isEnabled = (s.isNotEmpty()) && (Business.networkState == NetWorkState.WIFI.name)
                }
            },
        )

        passwordInput.onFocusChangeListener = PasswordFocusListener(this, 0)
    }

    /**
     * Registration must happen here, before the fragment starts, as the Activity Result API
     * requires. requireArguments throws if there is no argument bundle at all; a missing "data"
     * entry pops back and returns early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        deviceInfo = requireArguments().getParcelable("data")
        if (deviceInfo == null) {
            popBackStack()
            return
        }
        Logger.logError(logTag, "目标model: ${deviceInfo?.model}")
        requestWifiBlePermissionLaunch =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PresenterErrorCallback2(this@AddGatewayWifiFragment, 25))
        requestLocationPermissionLaunch =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ChangeDeviceSuccessCallback(this@AddGatewayWifiFragment, 26))
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ChangeDeviceErrorCallback(this@AddGatewayWifiFragment, 21))
    }

    /**
     * Pairs with the registration in onStart.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetWorkMonitorManager.getInstance().unregister(this)
    }

    /**
     * Marked for the network monitor registered in onStart. It stores the new state globally in
     * Business, where the text watcher also reads it, and recomputes the next button.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError(logTag, "onNetWorkStateChange")
        Logger.logError("onNetWorkStateChange", netWorkState.name)
        Business.networkState =netWorkState.name
        nextButton.isEnabled =
            (wifiNameInput.text.isNotEmpty()) &&
                (Business.networkState == NetWorkState.WIFI.name)

        // On 2.4 GHz, any showing wifiHintDialog is dismissed, and because the field is shared
        // this also closes an empty-password prompt. On 5 GHz a non-cancellable warning appears
        // unless the guide was just opened or another dialog is showing. Any other state leaves
        // the dialogs alone.
        when {
            WifiHelper.is24G(appContext()) -> {
                if (wifiHintDialog != null) {
                    if (wifiHintDialog?.isShowing == true) {
                        wifiHintDialog?.dismiss()
                        wifiHintDialog = null
                    }
                }
            }
            WifiUtils.is5GWiFi(appContext()) -> {
                if (!navigatedToGuide &&
                    (wifiHintDialog?.isShowing != true) &&
                    (networkDialog?.isShowing != true) &&
                    (permissionDialog?.isShowing != true)
                ) {
                    val dialog =
                        HintDialog.DialogBuilder(appContext()).apply {
                            setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_5G_ERR))
                            this.dialog.setCancelable(false)
                            setPositiveButton(
                                TextManager.TextLookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT),
                                { _ ->
                                    startActivity(
                                        Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        },
                                    )
                                },
                            )
                        }.build()
                    wifiHintDialog = dialog
                    wifiHintDialog?.show()
                }
            }
        }

        // Only refreshes while resumed; onResume refreshes anyway, which catches up on changes
        // that arrive while paused.
        if (isResumed) {
            refreshWifiInfo()
        }
    }

    override fun onPause() {
        super.onPause()
        Logger.logError(logTag, "onPause")
    }

    override fun onResume() {
        super.onResume()
        // Clears the guide flag when the user comes back, so the 5 GHz warning can show again.
        navigatedToGuide = false
        if (awaitingSettingsReturn) {
            awaitingSettingsReturn = false
        }
        refreshWifiInfo()
    }

    override fun onStart() {
        super.onStart()
        NetWorkMonitorManager.getInstance().register(this)
    }

    /**
     * Binds the views, fills the localized texts, shows the password in plain text by default,
     * sets the subtitle and Wi-Fi fields by frequency band, and finally runs the permission
     * prompt.
     */
    override fun initViews() {


        iconView = requireView().findViewById(R.id.ivIcon)
        lineView = requireView().findViewById(R.id.line)
        backButton = requireView().findViewById(R.id.btnBack)
        switchButton = requireView().findViewById(R.id.btnSwitch)
        showPasswordButton = requireView().findViewById(R.id.btnShow)
        nextButton = requireView().findViewById(R.id.btnNext)
        passwordInput = requireView().findViewById(R.id.etPassword)
        iconView2 = requireView().findViewById(R.id.ivIcon2)
        lineView2 = requireView().findViewById(R.id.line2)
        titleView = requireView().findViewById(R.id.tvTitle)
        subtitleView = requireView().findViewById(R.id.tvSubTitle)
        hintView = requireView().findViewById(R.id.tvHint)
        selectHintView = requireView().findViewById(R.id.tvHint1)
        wifiNameInput = requireView().findViewById(R.id.etWifiName)
        wifiLayout = requireView().findViewById(R.id.clWifi)
        wifiNameHintView = requireView().findViewById(R.id.tvWifiNameHint)

        titleView.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        subtitleView.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_TITLE)
        selectHintView.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_SELECT)
        wifiNameInput.hint = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_NAME)
        passwordInput.hint = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_PASSWORD)
        nextButton.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)

        val hintText = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_HINT)
        val hyperLinkText = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_HINT_HYPER_LINK)
        // The index is taken from the text before replacement, so it marks where the link text
        // starts afterwards. For example, "See [hyper_link] now" with link text "router tips"
        // gives a start of 4 and an end of 15. Only the first placeholder gets the span.
        val linkStartIndex = hintText.indexOf("[hyper_link]")
        val formattedHintText =
            hintText.replace(
                "[hyper_link]",
                hyperLinkText,
            )
        val linkEndIndex = linkStartIndex + hyperLinkText.length

        val spannableBuilder = SpannableStringBuilder().append(formattedHintText)
        // -1 means the placeholder is missing, so the hint shows without a link.
        if (linkStartIndex != -1) {
            spannableBuilder.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startFragment(RouterSettingsHintFragment())
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = ThemeColors.getColor(appContext(), 1)
                        ds.isUnderlineText = false
                    }
                },
                linkStartIndex,
                linkEndIndex,
                0,
            )
        }
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        hintView.movementMethod = LinkMovementMethod.getInstance()
        hintView.setText(spannableBuilder, TextView.BufferType.SPANNABLE)
        passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
        passwordInput.setSelection(passwordInput.text.length)
        showPasswordButton.setImageResource(R.mipmap.btn_show_enable)
        passwordVisible = true
        iconView.isSelected = true
        lineView.isSelected = true
        // On 2.4 GHz the Wi-Fi name area is hidden and the 2.4 subtitle is used. On 5 GHz the area
        // stays visible and a warning appears with both a connect and an OK button; unlike the
        // network callback, this one does not check navigatedToGuide.
        when {
            WifiHelper.is24G(appContext()) -> {
                if (wifiHintDialog != null) {
                    if (wifiHintDialog?.isShowing == true) {
                        wifiHintDialog?.dismiss()
                        wifiHintDialog = null
                    }
                }
                wifiLayout.visibility = View.GONE
                subtitleView.text =
                    TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_TITLE_2_4)
            }
            WifiUtils.is5GWiFi(appContext()) -> {
                wifiLayout.visibility = View.VISIBLE
                subtitleView.text =
                    TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_TITLE)
                if ((wifiHintDialog?.isShowing != true) &&
                    (networkDialog?.isShowing != true) &&
                    (permissionDialog?.isShowing != true)
                ) {
                    val dialog =
                        HintDialog.DialogBuilder(appContext()).apply {
                            setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_5G_ERR))
                            this.dialog.setCancelable(false)
                            setPositiveButton(
                                TextManager.TextLookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT),
                                { _ ->
                                    startActivity(
                                        Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        },
                                    )
                                },
                            )
                            setNegativeButton(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT), { _ -> })
                        }.build()
                    wifiHintDialog = dialog
                    wifiHintDialog?.show()
                }
            }
            else -> {
                wifiLayout.visibility = View.VISIBLE
                subtitleView.text =
                    TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_TITLE)
            }
        }
        // Runs after the band check and tests only permissionDialog, so it can open over a 5 GHz
        // warning.
        showPermissionHint()
    }

    /**
     * Chooses the permissions and the message by API level. On S and later, for example, granted
     * location but missing Bluetooth asks only for the three Bluetooth permissions with the
     * Bluetooth hint, while both missing asks for all five with the combined hint. When everything
     * is granted the combined set is still chosen, but fullyGranted then skips the dialog.
     */
    fun showPermissionHint() {
        // True when the cache holds no true entry for "WIFI_BLE".
        val firstRequest = !(permissionGrantedCache["WIFI_BLE"] ?: false)
        var msg = TextManager.TextLookup.getText(StringKey.GET_WIFI_PERM_HINT)
        var permissions = locationPermissions
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                permissions = wifiPermissions
                val authedWifi = wifiPermissions.all {
                    ContextCompat.checkSelfPermission(appContext(), it) == PackageManager.PERMISSION_GRANTED
                }
                val authedBle = blePermissions.all {
                    ContextCompat.checkSelfPermission(appContext(), it) == PackageManager.PERMISSION_GRANTED
                }
                if (!authedWifi && !authedBle) {
                    msg = TextManager.TextLookup.getText(StringKey.GET_WIFI_BLE_PERM_HINT)
                    permissions = permissions + blePermissions
                } else if (!authedBle) {
                    msg = TextManager.TextLookup.getText(StringKey.GET_BLE_PERM_HINT)
                    permissions = blePermissions
                } else if (!authedWifi) {
                    msg = TextManager.TextLookup.getText(StringKey.GET_WIFI_PERM_HINT)
                } else {
                    msg = TextManager.TextLookup.getText(StringKey.GET_WIFI_BLE_PERM_HINT)
                    permissions = permissions + blePermissions
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                permissions = locationPermissions
            }
            else -> {
                permissions = coarseLocationPermissions
            }
        }
        // A denied permission without rationale can only be granted from the app settings
        var allowDirectSettings = false
        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after a permanent denial, which is why the settings path below also requires
        // firstRequest to be false.
        for (p in permissions.filter({ ContextCompat.checkSelfPermission(appContext(), it) != PackageManager.PERMISSION_GRANTED })) {
            if (!requireActivity().shouldShowRequestPermissionRationale(p)) {
                allowDirectSettings = true
            }
        }
        var buttonText = TextManager.TextLookup.getText(StringKey.BUTTON_AUTHORIZED_TEXT)
        // Only a later request that meets a permanent denial switches to the settings message and
        // button.
        if (!firstRequest && allowDirectSettings) {
            msg = TextManager.TextLookup.getText(StringKey.PERM_DENIED_HINT)
            buttonText = TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT)
        }

        val fullyGranted = permissions.all {
            ContextCompat.checkSelfPermission(appContext(), it) == PackageManager.PERMISSION_GRANTED
        }
        // Shows a prompt only when some chosen permission is still missing and no permission
        // prompt is already on screen.
        if (!fullyGranted &&
            (
                permissionDialog?.isShowing != true
                )
        ) {
            val dialog =
                HintDialog.DialogBuilder(appContext()).apply {
                    setMessage(msg)
                    // The dialog cannot be dismissed by back or an outside touch, so the button is
                    // the only way out.
                    this.dialog.setCancelable(false)
                    this.dialog.setCanceledOnTouchOutside(false)
                    setPositiveButton(
                        buttonText,
                        { _ ->
                            if (!firstRequest && allowDirectSettings) {
                                awaitingSettingsReturn = true
                                val context = appContext()
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.data = Uri.fromParts("package", context.packageName, null)
                                try {
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                requestWifiBlePermissionLaunch.launch(permissions)
                            }
                        },
                    )
                }.build()
            permissionDialog = dialog
            permissionDialog?.show()
        }
    }

    /**
     * Looks for a network with Wi-Fi transport on the interface "wlan0" and posts the result to
     * the UI thread through FoundDeviceRunnable with 4, this fragment and the BooleanRef as a
     * mutable box. If no activity is found, nothing is posted.
     */
    fun refreshWifiInfo() {
        Logger.logError(logTag, "updateWifiInfo")

        // Connected to Wi-Fi when some Wi-Fi transport runs on the wlan0 interface
        val valid = Ref.BooleanRef()
        val connectivityManager =
            HomgarApp.getInstance().applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (network in connectivityManager.allNetworks) {
            val linkProperties = connectivityManager.getLinkProperties(network)
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

            // Networks with null capabilities are skipped, and null link properties never match
            // the interface name; the loop stops at the first match.
            if (networkCapabilities != null &&
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                linkProperties?.interfaceName == "wlan0") {
                valid.element = true
                break
            }
        }
        val activity: Activity? = FragmentHelper.findActivity(this)
        activity?.runOnUiThread(
            FoundDeviceRunnable(
                4,
                valid,
                this
            )
        )
    }

    override fun clearCache() {
        cache.clear()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_gateway_wifi
    }

    /**
     * The cache goes with the view, so a recreated view starts empty.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
