/*
 * Collects the Wi-Fi name and password for automatic device setup and hands them to the setup
 * screen through an EventBus message. Before the Next button does anything, the screen needs
 * location (and, on Android 12+, Bluetooth) permissions, location services and a Wi-Fi connection.
 * A chain of checks runs from creation, resume, location-setting changes and network callbacks:
 * checkPermissions leads to checkWifiStatus, which leads to updateWifiInfo. Warnings share a few
 * dialog fields, and each field keeps at most one visible dialog. A 5 GHz warning that cannot be
 * shown in onCreate is deferred through pendingFrequencyCheck to the first successful
 * checkWifiStatus.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
import android.provider.Settings.ACTION_WIFI_SETTINGS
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
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.activity.ReactViewUtils
import app.dialog.MiscUtils
import app.text.LocationUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import ble2.BleHelper
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.ui.fragment.addDevice.RouterSettingsHintFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import org.greenrobot.eventbus.EventBus
import app.util.ListUtils
import app.ui.ClickBinder
import theme.ThemeColors
import app.util.Defaults

class AddAutoWifiFragment : BaseFragment() {

    private lateinit var ivIcon: ImageView
    private lateinit var line: View
    private lateinit var btnBack: ImageButton
    private lateinit var btnSwitch: ImageButton
    private lateinit var btnShow: ImageButton
    lateinit var btnNext: Button
    lateinit var etPassword: EditText


    lateinit var ivIcon2: ImageView
    lateinit var line2: View
    private lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView

    private lateinit var tvHint: TextView
    private lateinit var tvHint1: TextView
    lateinit var etWifiName: EditText

    lateinit var clWifi: ConstraintLayout


    lateinit var tvWifiNameHint: TextView


    /**
     * Tracks whether the password is shown as plain text; initView sets it to true, so the field
     * starts out readable.
     */
    private var passwordVisible = false

    @JvmField var hintDialog: HintDialog? = null

    /**
     * Shared by the access-point, empty-password, space-password and 5 GHz warnings, so a new
     * warning replaces a visible one instead of stacking on it.
     */
    @JvmField var wifiErrorDialog: HintDialog? = null
    /**
     * Guards checkPermissions: while this dialog is visible, repeated calls from onResume or the
     * location observer do not open another one.
     */
    @JvmField var permissionDialog: HintDialog? = null


    /**
     * Registered in onCreate; its result callback re-enters the check chain through
     * checkWifiStatus, whatever the user granted.
     */
    private lateinit var requestWifiBlePermissionLauncher: ActivityResultLauncher<Array<String>>

    /**
     * Wires the click, text and focus listeners onto the views that initView looks up, so those
     * view fields must already be assigned.
     */
    override fun initData() {
        ClickBinder.bind(btnBack) {
            popBackStack()
        }

        // Opens the system Wi-Fi settings so the user can join another network; onResume then
        // re-runs the checks.
        ClickBinder.bind(btnSwitch) {
            val intent = Intent(ACTION_WIFI_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        ClickBinder.bind(btnShow) {
            if (passwordVisible) {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                etPassword.setSelection(etPassword.text.length)
                btnShow.setImageResource(R.mipmap.btn_show_disable)
                passwordVisible = false
            } else {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etPassword.setSelection(etPassword.text.length)
                btnShow.setImageResource(R.mipmap.btn_show_enable)
                passwordVisible = true
            }
        }

        ClickBinder.bind(btnNext) {
            // With an empty Wi-Fi name the click does nothing, even if the button is enabled.
            if (etWifiName.text.isNotEmpty()) {

                // The permission set depends on the SDK level: 31 and above, 28 to 30, or older.
                val wifiPermissions = if (Build.VERSION.SDK_INT >= 31) {
                    ListUtils.wifiPermissionsS
                } else if (Build.VERSION.SDK_INT >= 28) {
                    ListUtils.wifiPermissionsP
                } else {
                    ListUtils.wifiPermissionsLegacy
                }
                val hasWifiPermissions = wifiPermissions.all {
                    ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
                }
                // The access-point check runs only when permissions are granted and location is
                // on. Otherwise it is skipped and the flow falls through to the password checks
                // below.
                if (hasWifiPermissions && LocationUtils.isGpsEnabled(appContext)) {
                    val ssid: String = Defaults.getSsid(appContext)
                    val macAddress: String = Defaults.getMacAddress(appContext)

                    val ssids: List<String> = ssid.split("_")
                    val macs: List<String> = macAddress.split(":")

                    // Refuse the device's own access point as the target network
                    if (ssid.startsWith("HomGar_")) {
                        // Example: SSID "HomGar_ab12" gives ["HomGar", "ab12"], and MAC
                        // "11:22:33:44:AB:12" gives six parts. The last two parts, lowercased and
                        // joined, make "ab12", which equals the suffix, so the phone is on the
                        // device's own network.
                        if (ssids.size == 2 && macs.size == 6) {
                            val sn: String = ssids[1].lowercase()

                            val mac = macs[4].lowercase() + macs[5].lowercase()
                            if (sn == mac) {
                                // Dismisses a visible warning first so that only one error dialog
                                // is tracked; a warning that is not showing is simply overwritten.
                                wifiErrorDialog?.let {
                                    if (it.isShowing) {
                                        it.dismiss()
                                        wifiErrorDialog = null
                                    }
                                }

                                val hintDialogBuilder = HintDialog.DialogBuilder(appContext)
                                MiscUtils.showHintDialog(
                                    TextManager.lookup,
                                    StringKey.ERROR_AP_WIFI_HINT,
                                    hintDialogBuilder
                                )
                                hintDialogBuilder.setSingleButtonListener(
                                    TextManager.lookup.getText(StringKey.BUTTON_OK_TEXT)
                                ) { }

                                wifiErrorDialog = hintDialogBuilder.fitHintGravity(false)
                                wifiErrorDialog?.show()
                                // Leaves the click handler, so nothing is sent while the phone is
                                // on the device's own access point.
                                return@bind
                            }
                        }
                    }

                }

                val password = etPassword.text.toString()

                // An empty password is allowed but needs confirmation; Continue still goes through
                // the Bluetooth check and sends the empty password.
                if (password.isEmpty()) {

                    wifiErrorDialog?.let {
                        if (it.isShowing) {
                            it.dismiss()
                            wifiErrorDialog = null
                        }
                    }

                    val hintDialogBuilder = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(
                        TextManager.lookup, StringKey.EMPTY_WIFI_PASSWORD_HINT, hintDialogBuilder
                    )
                    /* 继续 */
                    hintDialogBuilder.setConfirmListener(
                        TextManager.lookup.getText(StringKey.BUTTON_CONTINUE_TEXT)
                    ) {
                        checkBleAndRun { sendWifiInfo(this) }
                    }


                    wifiErrorDialog = hintDialogBuilder.fitHintGravity(false)
                    wifiErrorDialog?.show()
                } else if (password.startsWith(" ") || password.endsWith(" ")) {

                    // Leading or trailing spaces are warned about but kept. After Continue, the
                    // password is sent exactly as typed.
                    wifiErrorDialog?.let {
                        if (it.isShowing) {
                            it.dismiss()
                            wifiErrorDialog = null
                        }
                    }

                    val hintDialogBuilder = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(
                        TextManager.lookup, StringKey.SPACE_PASSWORD_HINT, hintDialogBuilder
                    )
                    hintDialogBuilder.setConfirmListener(
                        TextManager.lookup.getText(StringKey.BUTTON_CONTINUE_TEXT)
                    ) {
                        checkBleAndRun { sendWifiInfo(this) }
                    }

                    wifiErrorDialog = hintDialogBuilder.fitHintGravity(false)
                    wifiErrorDialog?.show()
                } else {

                    // No warning is needed, so the Bluetooth check runs and then the Wi-Fi info is
                    // sent.
                    checkBleAndRun { sendWifiInfo(this) }
                }

            }
        }

        // Keeps Next enabled only while a name is present and the last network callback reported
        // Wi-Fi.
        etWifiName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


            }

            // Example: typing "Home" while Business.networkState equals the WIFI name enables
            // Next. Clearing the field, or a state such as mobile data, disables it.
            override fun afterTextChanged(s: Editable) {
                btnNext.isEnabled =
                    s.isNotEmpty() && Business.networkState == NetWorkState.WIFI.name
            }
        })

        // Highlights the password row's icon and underline while it has focus.
        etPassword.setOnFocusChangeListener { _, hasFocus ->
            ivIcon2.isSelected = hasFocus
            line2.isSelected = hasFocus
        }
    }


    /**
     * Looks up every view from the inflated layout and fills in the localized texts. It then
     * registers the location-setting observer and starts the permission chain.
     */
    override fun initView() {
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


        setTextFromResult(TextManager.lookup, StringKey.ADD_DEVICE, tvTitle)

        tvSubTitle.setText(TextManager.lookup.getText(StringKey.ADD_DEVICE_WIFI_TITLE))

        tvHint1.setText(TextManager.lookup.getText(StringKey.ADD_DEVICE_WIFI_SELECT))

        etWifiName.hint = TextManager.lookup.getText(StringKey.ADD_DEVICE_WIFI_NAME)

        etPassword.hint = TextManager.lookup.getText(StringKey.ADD_DEVICE_WIFI_PASSWORD)

        btnNext.setText(TextManager.lookup.getText(StringKey.BUTTON_NEXT_TEXT))

        // Builds the hint with an inline link: the placeholder in the hint text is replaced by the
        // link text, and that range becomes clickable.
        val text3 = TextManager.lookup.getText(StringKey.ADD_DEVICE_WIFI_HINT)
        val text4 = TextManager.lookup.getText(StringKey.ADD_DEVICE_WIFI_HINT_HYPER_LINK)

        // Example: for hint "Tap [hyper_link] for help" and link text "here", start is 4, the text
        // becomes "Tap here for help" and end is 8. Only the first placeholder gets the span.
        val start = text3.indexOf("[hyper_link]")
        val text5 = text3.replace("[hyper_link]", text4)
        val end = start + text4.length
        val spannable = SpannableStringBuilder()
        spannable.append(text5)
        // If the placeholder is missing, indexOf gives -1 and the hint is shown as plain text with
        // no link.
        if (start != -1) {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    this@AddAutoWifiFragment.startFragment(RouterSettingsHintFragment())
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.setColor(ThemeColors.getColor(appContext, 1))
                    ds.setUnderlineText(false)
                }
            }, start, end, 0)
        }

        // LinkMovementMethod is what lets a ClickableSpan inside a TextView receive taps.
        tvHint.movementMethod = LinkMovementMethod.getInstance()
        tvHint.setText(spannable, TextView.BufferType.SPANNABLE)

        // The password starts visible, which matches the enabled eye icon set next.
        etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
        etPassword.setSelection(etPassword.text.length)
        btnShow.setImageResource(R.mipmap.btn_show_enable)
        passwordVisible = true


        // Marks the Wi-Fi name row as selected from the start.
        ivIcon.isSelected = true
        line.isSelected = true


        // Handler() binds to the looper of the calling thread, here the main thread, so observer
        // callbacks are delivered there.
        locationObserver = LocationObserver(
            appContext,
            Handler()
        )

        // Watches the secure location_mode setting only, without descendant URIs. It is
        // unregistered in onDestroy.
        val uriFor = Settings.Secure.getUriFor("location_mode")
        locationObserver.context.contentResolver.registerContentObserver(
            uriFor,
            false,
            locationObserver
        )


        // In BLE mode only the password is asked for: the Wi-Fi name block is hidden and the
        // subtitle becomes the generic enter-value hint.
        if (Defaults.isBleMode(appContext)) {

            wifiErrorDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                    wifiErrorDialog = null
                }
            }

            clWifi.visibility = View.GONE
            val addDeviceWifiPasswordText =
                TextManager.lookup.getText(StringKey.ADD_DEVICE_WIFI_PASSWORD)

            val enterValueHintText =
                TextManager.lookup.getText(StringKey.ENTER_VALUE_HINT)

            // Fills the [name] placeholder with the password label. If the hint text is null, the
            // subtitle is set to null.
            tvSubTitle.setText(
                enterValueHintText?.replace(
                    "[name]",
                    addDeviceWifiPasswordText
                )
            )
        } else if (Defaults.isWifiMode(appContext)) {
            clWifi.visibility = View.VISIBLE
            tvSubTitle.setText(TextManager.lookup.getText(StringKey.ADD_DEVICE_WIFI_TITLE))
        } else {
            clWifi.visibility = View.VISIBLE
            tvSubTitle.setText(TextManager.lookup.getText(StringKey.ADD_DEVICE_WIFI_TITLE))
        }

        // Runs the permission check as soon as the views exist; onResume will run it again.
        checkPermissions()


    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_gateway_wifi
    }

    /**
     * Called by NetWorkMonitorManager for methods carrying this annotation, between register in
     * onStart and unregister in onDestroy.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError(baseTag, "onNetWorkStateChange")
        Logger.logError("onNetWorkStateChange", netWorkState.name)

        // Stored in shared Business state, which the name TextWatcher reads to decide whether Next
        // is enabled.
        Business.networkState = netWorkState.name

        // The button is updated through runOnUiThread, so the view change happens on the main
        // thread whatever thread delivered the callback. If no activity is found, the update is
        // skipped.
        ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
            btnNext.isEnabled =
                etWifiName.text.isNotEmpty() && Business.networkState == NetWorkState.WIFI.name
        }

        // Wi-Fi details are refreshed only while the fragment is resumed, not while it is in the
        // background.
        if (isResumed) {
            updateWifiInfo()
        }
    }

    /**
     * Runs the action only after Bluetooth permissions are checked. If they are missing, the
     * permission chain starts instead and the action is dropped, so the user must press Next
     * again.
     */
    private fun checkBleAndRun(action: () -> Unit) {

        val bluetoothPermissions = if (Build.VERSION.SDK_INT >= 31) {
            blePermissions
        } else if (Build.VERSION.SDK_INT >= 28) {
            locationPermissions28
        } else {
            coarseLocationPermissions
        }

        val hasPermissions = bluetoothPermissions.all {
            ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
        }

        if (hasPermissions) {

            // When BleHelper reports no connection, the user gets a choice: Settings opens
            // Bluetooth settings without running the action, and Cancel runs the action anyway.
            if (!BleHelper.getInstance().isConnected) {

                bleDialog?.let {
                    if (it.isShowing) {
                        it.dismiss()
                        bleDialog = null
                    }
                }


                val hintDialogBuilder = HintDialog.DialogBuilder(appContext)

                MiscUtils.showHintDialog(
                    TextManager.lookup, StringKey.ANDROID_OPEN_BLE_HINT, hintDialogBuilder
                )

                hintDialogBuilder.setConfirmListener(
                    TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT)
                ) {
                    // The settings result is ignored; the checks are re-run by onResume on return.
                    settingsLauncher.launch(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                hintDialogBuilder.setCancelListener(
                    TextManager.lookup.getText(StringKey.BUTTON_CANCEL_TEXT)
                ) {
                    action()
                }

                bleDialog = hintDialogBuilder.fitHintGravity(false)
                bleDialog?.show()


            } else {
                action()
            }
        } else {
            /* 检测权限 */
            checkPermissions()
        }
    }

    /**
     * Holds the location-services dialog, so checkWifiStatus can replace it and the location
     * observer can dismiss it.
     */
    @JvmField var locationDialog: HintDialog? = null
    private var bleDialog: HintDialog? = null

    /**
     * Set before opening the app's details settings and cleared on the next resume.
     */
    var returnedFromSettings: Boolean = false

    /**
     * Picks the missing permissions and a matching hint, then shows a non-cancelable dialog that
     * either requests them or sends the user to app settings. When everything is already granted,
     * it goes on to checkWifiStatus.
     */
    fun checkPermissions() {
        val permissions = if (Build.VERSION.SDK_INT >= 31) {
            locationPermissions31
        } else if (Build.VERSION.SDK_INT >= 28) {
            locationPermissions28
        } else {
            coarseLocationPermissions
        }

        // True once this fragment has launched the system request. Later it tells a permanently
        // denied permission apart from one never asked, because both report no rationale.
        val wifiBleRequest = permissionCache.get("WIFI_BLE") ?: false
        var hintText: String = TextManager.lookup.getText(StringKey.GET_WIFI_PERM_HINT)

        val newPerms: Array<String>
        // Below SDK 31 only location permissions are requested; Bluetooth runtime permissions
        // exist only from 31.
        if (Build.VERSION.SDK_INT < 31) {
            newPerms = permissions
        } else {
            val hasWifiPermissions = permissions.all {

                ContextCompat.checkSelfPermission(
                    this.appContext,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }
            val hasBlePermissions = blePermissions.all {

                ContextCompat.checkSelfPermission(
                    this.appContext,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }

            // Example: location granted but Bluetooth scan missing gives the BLE hint and requests
            // only the three Bluetooth permissions. Both missing requests all five with the
            // combined hint.
            newPerms =
                if (!hasWifiPermissions && !hasBlePermissions) {
                    hintText = TextManager.lookup.getText(StringKey.ANDROID_GET_WIFI_BLE_PERM_HINT)
                    permissions + blePermissions
                } else if (!hasBlePermissions) {
                    hintText = TextManager.lookup.getText(StringKey.GET_BLE_PERM_HINT)
                    blePermissions
                } else if (!hasWifiPermissions) {
                    hintText = TextManager.lookup.getText(StringKey.GET_WIFI_PERM_HINT)
                    permissions
                } else {
                    hintText = TextManager.lookup.getText(StringKey.ANDROID_GET_WIFI_BLE_PERM_HINT)
                    permissions + blePermissions
                }
        }

        // True when a missing permission can no longer be requested by a dialog
        val shouldShowRationale = newPerms.filter {

            ContextCompat.checkSelfPermission(
                this.appContext,
                it
            ) != PackageManager.PERMISSION_GRANTED
        }.any {

            !ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                it
            )
        }
        var dialogSettingsButtonText =
            TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT)
        // After the first request, a missing permission with no rationale can only be granted in
        // system settings. The hint then switches to the denied text and the confirm button opens
        // app settings.
        if (wifiBleRequest && shouldShowRationale) {
            hintText = TextManager.lookup.getText(StringKey.ANDROID_PERM_DENIED_HINT)
            dialogSettingsButtonText =

                TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT)
        }
        val hasWifiPermissions = newPerms.all {

            ContextCompat.checkSelfPermission(
                this.appContext,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
        // The name covers the whole combined set, Bluetooth included on SDK 31 and above.
        if (!hasWifiPermissions) {
            val permissionDialog = permissionDialog
            // The local copy allows the null check and the isShowing read on the same value.
            if (permissionDialog == null || !permissionDialog.isShowing) {
                val alertDialogBuilder = HintDialog.DialogBuilder(this.appContext)
                alertDialogBuilder.setHintText(hintText)
                // The dialog cannot be dismissed by back or outside touch; the user must pick
                // Settings or Cancel.
                alertDialogBuilder.dialog.setCancelable(false)
                alertDialogBuilder.dialog.setCanceledOnTouchOutside(false)
                alertDialogBuilder.setConfirmListener(dialogSettingsButtonText) {
                    if (wifiBleRequest && shouldShowRationale) {
                        this.returnedFromSettings = true
                        val context = this.appContext
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null as String?))
                        try {
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // The flag is set before launching, so the next pass can recognise a
                        // permanent denial.
                        permissionCache["WIFI_BLE"] = true
                        this.requestWifiBlePermissionLauncher.launch(newPerms)
                    }
                }
                // Declining permissions leaves the screen.
                alertDialogBuilder.setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_CANCEL_TEXT)) { _ ->
                    popBackStack()
                }
                this.permissionDialog = alertDialogBuilder.fitHintGravity(false)
                this.permissionDialog?.show()
            }
        } else {
            // All permissions are present, so the check moves on to location services and the
            // Wi-Fi state.
            checkWifiStatus()
        }
    }




    /**
     * Requires location services to be on, shows a deferred 5 GHz warning at most once, then
     * refreshes the Wi-Fi name and the Next button.
     */
    fun checkWifiStatus() {
        /* 检查位置信息是否开启 */
        if (!LocationUtils.isGpsEnabled(appContext)) {
            // A visible old location dialog is dismissed before a new one is built, so repeated
            // calls show one.
            locationDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                    locationDialog = null
                }
            }

            val hintDialogBuilder = HintDialog.DialogBuilder(appContext)
            MiscUtils.showHintDialog(
                TextManager.lookup,
                StringKey.ANDROID_ADD_DEVICE_WIFI_LOCATION,
                hintDialogBuilder
            )
            // Location must be turned on or the screen left; Cancel pops the fragment.
            hintDialogBuilder.dialog.setCancelable(false)
            /* 去设置 */
            hintDialogBuilder.setConfirmListener(
                TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT)
            ) {
                val intent = Intent(ACTION_LOCATION_SOURCE_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            /* 取消 */
            hintDialogBuilder.setCancelListener(
                TextManager.lookup.getText(StringKey.BUTTON_CANCEL_TEXT),
            ) { popBackStack() }

            locationDialog = hintDialogBuilder.fitHintGravity(false)
            locationDialog?.show()
            return
        }
        // Consumed here, so the 5 GHz check deferred from onCreate runs only on the first pass
        // that gets past the location check.
        if (pendingFrequencyCheck) {
            pendingFrequencyCheck = false
            /*1 检查wifi频率*/
            val wifiManager =
                appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val frequency = wifiInfo.frequency
            // WifiInfo.frequency is in MHz. Example: 5180 falls in 4901..5899 and triggers the
            // warning, while 2412 does not.
            if (frequency in 4901..5899) { //wifi5g网络

                // Skips the warning if any other tracked dialog is showing, so it never stacks
                // over them.
                if (wifiErrorDialog?.isShowing != true
                    && locationDialog?.isShowing != true
                    && permissionDialog?.isShowing != true
                ) {
                    val hintDialogBuilder = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(
                        TextManager.lookup,
                        StringKey.ANDROID_ADD_DEVICE_WIFI_5G_ERR,
                        hintDialogBuilder
                    )
                    hintDialogBuilder.dialog.setCancelable(false)

                    /* 去设置 */
                    hintDialogBuilder.setConfirmListener(
                        TextManager.lookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT)
                    ) {
                        val intent = Intent(ACTION_WIFI_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                    /* 取消 */
                    hintDialogBuilder.setCancelListener(
                        TextManager.lookup.getText(StringKey.BUTTON_OK_TEXT),
                    ) { }


                    wifiErrorDialog = hintDialogBuilder.fitHintGravity(false)
                    wifiErrorDialog?.show()
                }
            }
        }
        // Runs on each pass once location is on, even when the 5 GHz warning was just shown.
        updateWifiInfo()
    }

    /**
     * Detects a Wi-Fi link by scanning all networks. If one is found, it copies the current SSID
     * into the name field. Next is enabled only when connected and the name is non-empty.
     */
    private fun updateWifiInfo() {

        Logger.logError(baseTag, "updateWifiInfo")

        val connectivityManager =
            HomgarApp.context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var isWifiConnected = false

        // A network counts only if it has the given transport and its interface is named "wlan0";
        // the first match stops the loop.
        for (network in connectivityManager.allNetworks) {
            val linkProperties = connectivityManager.getLinkProperties(network)
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            if (networkCapabilities != null && networkCapabilities.hasTransport(1) && linkProperties != null && linkProperties.getInterfaceName()
                    .equals("wlan0")
            ) {
                isWifiConnected = true
                break
            }
        }

        ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
            if (isWifiConnected) {
                // setText fires the TextWatcher, which sets the button from Business.networkState.
                // The assignment below runs afterward and decides the final state.
                etWifiName.setText(Defaults.getSsid(appContext))
            }
            btnNext.isEnabled = isWifiConnected && etWifiName.text.isNotEmpty()
        }
    }

    /**
     * Passed through to the setup screen as data3; onCreate replaces the initial -1 with the
     * argument.
     */
    private var position: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -2 is the default for a missing "position" argument, so without it the fragment pops
        // itself at once.
        position = requireArguments().getInt("position", -2)
        if (position == -2) {
            popBackStack()
            return
        }

        // Result launchers have to be registered in onCreate, before the fragment is started, or
        // registration throws.
        requestWifiBlePermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                checkWifiStatus()
            }
        // Used only to open Bluetooth settings; nothing is done with the result.
        settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

        val permissions = if (Build.VERSION.SDK_INT >= 31) {
            locationPermissions31
        } else if (Build.VERSION.SDK_INT >= 28) {
            locationPermissions28
        } else {
            coarseLocationPermissions
        }


        //检查5g网络
        val wifiManager =
            appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val mWifiInfo = wifiManager.connectionInfo
        val frequency = mWifiInfo.frequency

        // Warns about a 5 GHz connection right away if permissions and location allow it;
        // otherwise the warning is deferred.
        if (frequency in 4901..5899) {

            val hasLocationPermission = permissions.all {
                ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
            }
            if (hasLocationPermission && LocationUtils.isGpsEnabled(appContext)) {

                // If another dialog is already visible, the method returns without showing the
                // warning and without setting pendingFrequencyCheck, so that warning is lost.
                wifiErrorDialog?.let {
                    if (it.isShowing) {
                        return
                    }
                }

                locationDialog?.let {
                    if (it.isShowing) {
                        return
                    }
                }

                permissionDialog?.let {
                    if (it.isShowing) {
                        return
                    }
                }


                val hintDialogBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager.lookup,
                    StringKey.ANDROID_ADD_DEVICE_WIFI_5G_ERR,
                    hintDialogBuilder
                )
                hintDialogBuilder.dialog.setCancelable(false)

                /* 去设置 */
                hintDialogBuilder.setConfirmListener(
                    TextManager.lookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT)
                ) {
                    val intent = Intent(ACTION_WIFI_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                /* 取消 */
                hintDialogBuilder.setCancelListener(
                    TextManager.lookup.getText(StringKey.BUTTON_OK_TEXT),
                ) { }


                wifiErrorDialog = hintDialogBuilder.fitHintGravity(false)
                wifiErrorDialog?.show()


                return
            }
            // Reached only when permissions or location are not ready; checkWifiStatus shows the
            // warning later.
            pendingFrequencyCheck = true
        }


    }

    /**
     * Undoes the registrations from onStart and initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetWorkMonitorManager.instance.unregister(this)

        locationObserver.context.contentResolver.unregisterContentObserver(locationObserver)
    }


    /**
     * Registers for network callbacks while the fragment is visible.
     */
    override fun onStart() {
        super.onStart()
        NetWorkMonitorManager.instance.register(this)
    }


    /**
     * Re-runs the whole check chain each time the user comes back, for example from any of the
     * settings screens.
     */
    override fun onResume() {
        super.onResume()
        if (returnedFromSettings) {
            returnedFromSettings = false
        }
        checkPermissions()
    }

    /**
     * Reacts to changes of the location_mode setting by re-running the permission and location
     * checks.
     */
    inner class LocationObserver(
        val context: Context,
        handler: Handler
    ) : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            Logger.logError(baseTag, "LocationObserver onChange")

            // Any mode other than LOCATION_MODE_OFF counts as enabled; a missing setting falls
            // back to off.
            val isLocationEnabled = Settings.Secure.getInt(
                context.contentResolver,
                "location_mode",
                Settings.Secure.LOCATION_MODE_OFF
            ) != Settings.Secure.LOCATION_MODE_OFF

            Logger.logError(baseTag, "isLocationEnabled:$isLocationEnabled")

            // The recheck is posted 100 ms later on the main looper. The location dialog is
            // dismissed first when location is on, so checkWifiStatus can proceed or rebuild it.
            Handler(Looper.getMainLooper()).postDelayed({
                if (isLocationEnabled) {
                    locationDialog?.dismiss()
                }
                checkPermissions()
            }, 100)

        }
    }

    private lateinit var settingsLauncher: ActivityResultLauncher<Intent>

    private lateinit var locationObserver: LocationObserver

    /**
     * Set in onCreate when a 5 GHz warning could not be shown yet; cleared by checkWifiStatus.
     */
    private var pendingFrequencyCheck: Boolean = false

    /**
     * Instance state only, so a newly created fragment starts with no recorded request.
     */
    val permissionCache: MutableMap<String, Boolean> = HashMap()

    companion object {

        // Permission sets by SDK level: coarse location below 28, coarse and fine from 28.
        val coarseLocationPermissions: Array<String> = arrayOf(
            ACCESS_COARSE_LOCATION
        )

        val locationPermissions28: Array<String> = arrayOf(
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION
        )

        val locationPermissions31: Array<String> = arrayOf(
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION
        )


        // Bluetooth runtime permissions, used only on SDK 31 and above.
        @RequiresApi(Build.VERSION_CODES.S)
        private val blePermissions: Array<String> = arrayOf(
            BLUETOOTH_SCAN,
            BLUETOOTH_CONNECT,
            BLUETOOTH_ADVERTISE
        )


        // Packs the name, password and position into one event for the setup screen, posts it on
        // the default EventBus and closes this screen. The values are sent exactly as entered.
        fun sendWifiInfo(fragment: AddAutoWifiFragment) {
            val password = fragment.etPassword.text.toString()
            val targetMsg = UtilityHelper.createEventMsg("AddAutoMainFragment")
            targetMsg.setAction(Action.AUTO_RECEIVE_WIFI_INFO)
            targetMsg.setData1(fragment.etWifiName.text.toString())
            targetMsg.setData2(password)
            // Lets the receiver match the reply to the entry that opened this screen.
            targetMsg.setData3(fragment.position)
            EventBus.getDefault().post(targetMsg)
            // Pops right after posting, so the user returns to the screen that opened this one.
            fragment.popBackStack()
        }
    }
}
