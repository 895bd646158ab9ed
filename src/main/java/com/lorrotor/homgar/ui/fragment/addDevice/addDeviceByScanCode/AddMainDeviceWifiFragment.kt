/*
 * Collects the Wi-Fi name and password a main device will be set up with, then hands them to the
 * next setup fragment chosen from the add-device config. onCreate reads the flow arguments,
 * registers the result launchers and may queue a 5 GHz warning in pendingWifi5gCheck. initView and
 * initData build the screen and wire the buttons. checkPermissions is the shared gate, re-run from
 * initView, onResume, network changes and the location observer; it leads to checkWifiConditions
 * and then updateWifiInfo once permissions are granted. Pressing Next runs the hotspot and
 * password checks, then checkBlePermission, which finally calls navigateToStep; the dialog fields
 * ensure only one dialog of each kind is shown at a time.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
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
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import ble2.BleHelper
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseFragmentActivity
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.addDevice.RouterSettingsHintFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import app.helpers.getHomGarActivity
import app.helpers.AppUtils
import app.helpers.TransformUtils
import app.dialog.MiscUtils
import network.IpUtils
import org.greenrobot.eventbus.EventBus
import app.util.ListUtils
import app.text.LocationUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder.bindClick
import theme.ThemeColors
import app.util.Defaults
import java.util.Locale

class AddMainDeviceWifiFragment : BaseFragment() {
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
     * Mirrors the password field's transformation; initView starts it as true with the text shown,
     * and btnShow flips both together.
     */
    private var passwordVisible = false
    /**
     * Branch and step come from the fragment arguments; navigateToStep looks for the entry with
     * step + 1 in the same group.
     */
    private var addDeviceBranch = 0
    private var addDeviceStep = 0
    /**
     * When true, goBack returns to the connection chooser fragment instead of simply popping this
     * fragment.
     */
    private var fromLanTimeout = false
    private var addDeviceConfig: AddDeviceConfigBean? = null
    /**
     * Set after navigateToStep starts the next fragment and cleared again in onResume.
     */
    @JvmField var navigatedToStep = false
    /**
     * Kept so a new error dialog can dismiss the one already showing, and so the 5 GHz warning is
     * not stacked on top of another dialog.
     */
    @JvmField var wifiErrorDialog: HintDialog? = null
    @JvmField var locationDialog: HintDialog? = null
    @JvmField var permissionDialog: HintDialog? = null
    private var bluetoothDialog: HintDialog? = null
    private var needFilter = false
    /**
     * Set in onCreate when a 5 GHz link was seen before permissions or GPS allowed showing the
     * warning; checkWifiConditions consumes it once.
     */
    private var pendingWifi5gCheck = false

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
        setTextFromResult(TextManager, StringKey.ADD_DEVICE, tvTitle)
        tvSubTitle.text = TextManager.getText(StringKey.ADD_DEVICE_WIFI_TITLE)
        tvHint1.text = TextManager.getText(StringKey.ADD_DEVICE_WIFI_SELECT)
        etWifiName.hint = TextManager.getText(StringKey.ADD_DEVICE_WIFI_NAME)
        etPassword.hint = TextManager.getText(StringKey.ADD_DEVICE_WIFI_PASSWORD)
        btnNext.text = TextManager.getText(StringKey.BUTTON_NEXT_TEXT)

        // 设置点击链接文字的样式
        val hint = TextManager.getText(StringKey.ADD_DEVICE_WIFI_HINT)
        // The index is taken from the raw hint before the replacement, and it stays valid because
        // text before the placeholder is unchanged. For example, "See [hyper_link] now" gives
        // index 4, and a 15-character link text gets a span over 4..19. Only the first placeholder
        // gets a span.
        val linkTxt = TextManager.getText(StringKey.ADD_DEVICE_WIFI_HINT_HYPER_LINK)
        val linkIndex = hint.indexOf("[hyper_link]")
        val hintCodeTxt = hint.replace("[hyper_link]", linkTxt)

        // 定义 SpannableStringBuilder 并设置链接
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(hintCodeTxt)
        // Without the placeholder the hint is shown as plain text with no click target.
        if (linkIndex != -1) {
            spannableStringBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // 处理点击事件
                    startFragment(RouterSettingsHintFragment())
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color =  ThemeColors.getColor(getAppContext(), 1)
                    ds.isUnderlineText = false // 去除下划线
                }
            }, linkIndex, linkIndex + linkTxt.length, 0)
        }

        // 设置 TextView 的文本内容为 SpannableStringBuilder
        tvHint.movementMethod = LinkMovementMethod.getInstance()
        tvHint.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
        // The password starts out visible; the cursor is moved to the end because changing the
        // transformation can reset the selection.
        etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
        etPassword.setSelection(etPassword.getText().length)
        btnShow.setImageResource(R.mipmap.btn_show_enable)
        passwordVisible = true
        ivIcon.setSelected(true)
        line.setSelected(true)
        // 创建 LocationObserver 实例并注册
        locationObserver = LocationObserver(getAppContext(), Handler())
        locationObserver.context.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor("location_mode"),
            false,
            locationObserver
        )
        // When Defaults reports Wi-Fi as unavailable, the name row is hidden and the subtitle asks
        // only for the password; any open Wi-Fi error dialog is closed first. The other two
        // branches show the name row with the usual title.
        if (Defaults.isWifiUnavailable(getAppContext())) {
            if (wifiErrorDialog != null && wifiErrorDialog!!.isShowing()) {
                wifiErrorDialog?.dismiss()
                wifiErrorDialog = null
            }
            clWifi.setVisibility(View.GONE)
            val passwordHint = TextManager.getText(StringKey.ADD_DEVICE_WIFI_PASSWORD)
            tvSubTitle.text = TextManager.getText(StringKey.ENTER_VALUE_HINT).replace(
                "[name]", passwordHint
            )
        } else if (Defaults.isWifiSettingsNeeded(getAppContext())) {
            clWifi.setVisibility(View.VISIBLE)
            tvSubTitle.text = TextManager.getText(StringKey.ADD_DEVICE_WIFI_TITLE)
        } else {
            clWifi.setVisibility(View.VISIBLE)
            tvSubTitle.text = TextManager.getText(StringKey.ADD_DEVICE_WIFI_TITLE)
        }
        // Runs the permission gate as soon as the views exist, so dialogs can appear on first
        // display.
        checkPermissions()
    }

    override fun initData() {
        bindClick(btnBack) {
            goBack()
        }
        bindClick(btnSwitch) {
            //跳转到WiFi设置页面
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        bindClick(btnShow) {
            // 切换输入框的密码显示状态
            if (passwordVisible) {
                // 隐藏密码
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance())
                etPassword.setSelection(etPassword.getText().length)
                btnShow.setImageResource(R.mipmap.btn_show_disable)
                passwordVisible = false
            } else {
                // 显示密码
                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                etPassword.setSelection(etPassword.getText().length)
                btnShow.setImageResource(R.mipmap.btn_show_enable)
                passwordVisible = true
            }
        }
        bindClick(btnNext) {
            // Next does nothing while the Wi-Fi name is empty. The permission set depends on the
            // API level in the same way as in onCreate.
            if (etWifiName.getText().isNotEmpty()) {
                // 根据权限检查
                val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ListUtils.wifiPermsApi31
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ListUtils.wifiPermsApi28
                } else {
                    ListUtils.locationPerms
                }

                // 检查权限是否都已授予
                val allPermissionsGranted = permissions.all {
                    ContextCompat.checkSelfPermission(getAppContext(), it) == PackageManager.PERMISSION_GRANTED
                }
                //检测是否连接HomGar热点
                if (allPermissionsGranted && LocationUtils.isGpsEnabled(getAppContext())) {
                    val ssid = Defaults.getSsid(getAppContext())
                    val bssid = Defaults.getBssid(getAppContext())
                    val ssidParts = ssid.split("_")
                    val bssidParts = bssid.split(":")
                    // The phone counts as joined to a device hotspot when the SSID suffix equals
                    // the last two BSSID octets. For example, "HomGar_A1B2" with a BSSID ending
                    // ":a1:b2" gives "a1b2" == "a1b2", so an error is shown and Next stops. An
                    // SSID with a second underscore splits into more than two parts and skips this
                    // check.
                    if (ssid.startsWith("HomGar_") && ssidParts.size == 2 && bssidParts.size == 6) {
                        // 热点名后缀与 BSSID 最后两段相同，说明连接的是设备热点
                        val ssidSuffix = ssidParts[1].lowercase(Locale.ENGLISH)
                        val bssidSuffix =
                            bssidParts[4].lowercase(Locale.ENGLISH) + bssidParts[5].lowercase(
                                Locale.ENGLISH
                            )
                        if (ssidSuffix == bssidSuffix) {
                            if (wifiErrorDialog != null && wifiErrorDialog!!.isShowing()) {
                                wifiErrorDialog?.dismiss()
                                wifiErrorDialog = null
                            }
                            val dialog = HintDialog.DialogBuilder(getAppContext())
                            MiscUtils.showHintDialog(
                                TextManager,
                                StringKey.ERROR_AP_WIFI_HINT,
                                dialog
                            )
                            dialog.setSingleButtonListener(
                                TextManager.getText(StringKey.BUTTON_OK_TEXT)
                            ) { }
                            // The returned dialog is stored so a later error can dismiss it first.
                            wifiErrorDialog = dialog.fitHintGravity(false)
                            wifiErrorDialog?.show()
                            return@bindClick
                        }
                    }
                }


                // An empty password, or one with leading or trailing spaces, shows a warning whose
                // Continue button still proceeds. Any other password proceeds at once, and every
                // path goes through checkBlePermission.
                val password = etPassword.getText().toString()
                if (password.isEmpty()) {
                    if (wifiErrorDialog != null && wifiErrorDialog!!.isShowing()) {
                        wifiErrorDialog?.dismiss()
                        wifiErrorDialog = null
                    }
                    val dialog = HintDialog.DialogBuilder(getAppContext())
                    MiscUtils.showHintDialog(
                        TextManager,
                        StringKey.EMPTY_WIFI_PASSWORD_HINT,
                        dialog
                    )
                    dialog.setConfirmListener(
                        TextManager.getText(StringKey.BUTTON_CONTINUE_TEXT)
                    ) {
                        checkBlePermission { navigateToStep(this@AddMainDeviceWifiFragment) }
                    }
                    wifiErrorDialog = dialog.fitHintGravity(false)
                    wifiErrorDialog?.show()
                } else if (password.startsWith(" ") || password.endsWith(" ")) {
                    if (wifiErrorDialog != null && wifiErrorDialog!!.isShowing()) {
                        wifiErrorDialog?.dismiss()
                        wifiErrorDialog = null
                    }
                    val dialog = HintDialog.DialogBuilder(getAppContext())
                    MiscUtils.showHintDialog(
                        TextManager,
                        StringKey.SPACE_PASSWORD_HINT,
                        dialog
                    )
                    dialog.setConfirmListener(
                        TextManager.getText(StringKey.BUTTON_CONTINUE_TEXT)
                    ) {
                        checkBlePermission { navigateToStep(this@AddMainDeviceWifiFragment) }
                    }
                    wifiErrorDialog = dialog.fitHintGravity(false)
                    wifiErrorDialog?.show()
                } else {
                    checkBlePermission { navigateToStep(this@AddMainDeviceWifiFragment) }
                }
            }
        }
        // Next is enabled only when the name is non-empty and the last network state stored in
        // Business is the WIFI name string.
        etWifiName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                btnNext.setEnabled(s.length > 0 && Business.getNetworkState() == NetWorkState.WIFI.name)
            }
        })
        // Highlights the password icon and underline while that field has focus.
        etPassword.setOnFocusChangeListener { _, hasFocus ->
            ivIcon2.setSelected(hasFocus)
            line2.setSelected(hasFocus)
        }
    }

    /**
     * Set by WifiBlePermissionClick before it opens the app settings, and cleared again in
     * onResume.
     */
    private var returnedFromSettings = false
    fun goBack() {
        // If this activity already holds the chooser fragment, the back stack is popped to it.
        // Otherwise, same-type activities are finished from newest to oldest until one holding the
        // chooser is found; that one is kept alive.
        if (fromLanTimeout) {
            val homGarActivity = getHomGarActivity() as? BaseFragmentActivity
            if (homGarActivity?.hasFragment("AddMainDeviceConnectionChooseFragment") == true) {
                popBackStack(AddMainDeviceConnectionChooseFragment::class.java)
                return
            }
            val activitiesOfSameType =
                HomgarApp.getInstance().getActivitiesOfSameType(requireActivity())
            var i = activitiesOfSameType.size - 1
            while (i >= 0) {
                val activity = activitiesOfSameType[i].get() as BaseFragmentActivity
                if (activity.hasFragment("AddMainDeviceConnectionChooseFragment")) {
                    break
                }
                activity.finish()
                i--
            }
            //发送消息打开SmartConfigActivity
            val msg: EventMsg = UtilityHelper.createEventMsg("SmartConfigActivity")
            msg.action = Action.FRAGMENT_ROUTER
            msg.data1 = "AddMainDeviceConnectionChooseFragment"
            EventBus.getDefault().post(msg)
        } else {
            popBackStack()
        }
    }

    fun checkWifiConditions() {
        // With GPS on, the queued 5 GHz warning is shown at most once, and only when no other
        // dialog is visible; the Wi-Fi info is refreshed either way. With GPS off, a location
        // dialog is shown whose Cancel leaves the screen.
        if (LocationUtils.isGpsEnabled(getAppContext())) {
            // 检查 Wifi AP 频率是否为 5G
            if (pendingWifi5gCheck) {
                pendingWifi5gCheck = false
                val wifiMgr = getAppContext().applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                val freq = wifiMgr.getConnectionInfo().frequency
                // WifiInfo reports frequency in MHz, and the half-open range covers 4901 to 5899.
                // For example, 5180 warns and 2437 does not.
                if (freq in 4901..<5900 && wifiErrorDialog?.isShowing != true && locationDialog?.isShowing != true && permissionDialog?.isShowing != true) {
                    val dialog = HintDialog.DialogBuilder(getAppContext())
                    MiscUtils.showHintDialog(
                        TextManager,
                        StringKey.ANDROID_ADD_DEVICE_WIFI_5G_ERR,
                        dialog
                    )
                    // Not cancelable, so the user must press one of the two buttons.
                    dialog.dialog.setCancelable(false)
                    dialog.setConfirmListener(
                        TextManager.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT)
                    ) {
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                    dialog.setCancelListener(
                        TextManager.getText(StringKey.BUTTON_OK_TEXT),
                        CloseDialogClick
                    )
                    wifiErrorDialog = dialog.fitHintGravity(false)
                    wifiErrorDialog?.show()
                }
            }

            updateWifiInfo()
        } else {
            if (locationDialog != null && locationDialog!!.isShowing) {
                locationDialog?.dismiss()
                locationDialog = null
            }
            val dialog = HintDialog.DialogBuilder(getAppContext())
            MiscUtils.showHintDialog(
                TextManager,
                StringKey.ANDROID_ADD_DEVICE_WIFI_LOCATION,
                dialog
            )
            // Not cancelable; Settings opens the location source page, and the observer reacts
            // when the location mode changes.
            dialog.dialog.setCancelable(false)
            dialog.setConfirmListener(
                TextManager.getText(StringKey.BUTTON_SETTINGS_TEXT)
            ) {
                val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                locationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(locationIntent)
            }
            dialog.setCancelListener(
                TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)
            ) { popBackStack() }
            locationDialog = dialog.fitHintGravity(false)
            locationDialog?.show()
        }
    }

    /**
     * Key "WIFI_BLE" becomes true once a permission request has returned. Before the first
     * request, shouldShowRequestPermissionRationale is also false, so this flag is what separates
     * "never asked" from "permanently denied".
     */
    @JvmField val permHintFlags = HashMap<String, Boolean>()

    private lateinit var requestWifiBlePermissionLaunch: ActivityResultLauncher<Array<String>>

    /**
     * On API 31+, the hint and permission set depend on which group is missing: both missing asks
     * for both, Bluetooth only asks for Bluetooth, and Wi-Fi only asks for location. When both
     * groups are granted, the combined set passes the check below and checkWifiConditions runs.
     */
    fun checkPermissions() {
        val locationName = "WIFI_BLE"
        val locationPerm = permHintFlags[locationName] ?: false
        var hintTxt = TextManager.getText(StringKey.GET_WIFI_PERM_HINT)
        val perms: Array<String>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val wifiPermsLocationOk = wifiPermsApi31.all {
                ContextCompat.checkSelfPermission(getAppContext(), it) == PackageManager.PERMISSION_GRANTED
            }
            val blePermsOk = bleEnablePermissionsApi31.all {
                ContextCompat.checkSelfPermission(getAppContext(), it) == PackageManager.PERMISSION_GRANTED
            }
            if (!wifiPermsLocationOk && !blePermsOk) {
                hintTxt = TextManager.getText(StringKey.ANDROID_GET_WIFI_BLE_PERM_HINT)
                perms = wifiPermsApi31 + bleEnablePermissionsApi31
            } else if (!blePermsOk) { // Bluetooth 权限未同意
                hintTxt = TextManager.getText(StringKey.GET_BLE_PERM_HINT)
                perms = bleEnablePermissionsApi31
            } else if (!wifiPermsLocationOk) { // Bluetooth 权限同意，WIFI 未同意
                hintTxt = TextManager.getText(StringKey.GET_WIFI_PERM_HINT)
                perms = wifiPermsApi31
            } else { // Bluetooth 和 WIFI 权限都已同意
                hintTxt = TextManager.getText(StringKey.ANDROID_GET_WIFI_BLE_PERM_HINT)
                perms = wifiPermsApi31 + bleEnablePermissionsApi31
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            perms = wifiPermsApi28
        } else {
            perms = locationPerms
        }

        // Any missing permission without a rationale marks the set as permanently denied. This
        // matters only after a request has been made, which is checked below.
        val missingPermissions = perms.filter {
            ContextCompat.checkSelfPermission(getAppContext(), it) != PackageManager.PERMISSION_GRANTED
        }
        var permanentlyDenied = false
        missingPermissions.forEach { perm ->
            if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), perm)) {
                permanentlyDenied = true
            }
        }

        var hintBtnTxt = TextManager.getText(StringKey.BUTTON_SETTINGS_TEXT)
        // For example, after one request with a permission denied as "don't ask again", the denied
        // hint is shown and the confirm button leads to the app settings.
        if(locationPerm && permanentlyDenied){
            hintTxt = TextManager.getText(StringKey.ANDROID_PERM_DENIED_HINT)
            hintBtnTxt = TextManager.getText(StringKey.BUTTON_SETTINGS_TEXT)

        }

        if (!perms.all {
                ContextCompat.checkSelfPermission(getAppContext(), it) == PackageManager.PERMISSION_GRANTED
            }
        ) {
            // While a permission dialog is showing, repeated calls from onResume, network changes
            // or the observer do nothing.
            if (permissionDialog == null || !permissionDialog!!.isShowing()) {
                val dialog = HintDialog.DialogBuilder(getAppContext())
                dialog.setHintText(hintTxt)
                dialog.dialog.setCancelable(false)
                dialog.dialog.setCanceledOnTouchOutside(false)
                // The click object captures locationPerm, permanentlyDenied and perms as they are
                // now, so a later press acts on this snapshot.
                dialog.setConfirmListener(hintBtnTxt, WifiBlePermissionClick(locationPerm, permanentlyDenied,this, perms))
                dialog.setCancelListener(TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)) {
                    popBackStack()
                }
                permissionDialog = dialog.fitHintGravity(false)
                permissionDialog?.show()
            }
        } else {
            // 调用函数检查 WiFi 条件
            checkWifiConditions()
        }
    }

    /**
     * Wi-Fi access counts only if some network has Wi-Fi transport on interface wlan0. The UI
     * update runs on the activity's UI thread and is skipped if there is no activity.
     */
    fun updateWifiInfo() {
        Logger.logError(TAG, "updateWifiInfo")
        var wifiAccess = false

        val connectivityManager = HomgarApp.getContext().applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val allNetworks = connectivityManager.allNetworks

        for (network in allNetworks) {
            val linkProperties = connectivityManager.getLinkProperties(network)
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                val interfaceName = linkProperties?.interfaceName
                // 对于 Android 设备，通常 wlan0 是主要的 Wi-Fi 接口
                if (interfaceName == "wlan0") {
                    wifiAccess = true
                    break
                }
            }
        }

        // Update UI on the main thread
        val homGarActivity = getHomGarActivity()
        homGarActivity?.runOnUiThread {
            if (wifiAccess) {
                // Overwrites anything typed in the name field with the current SSID.
                etWifiName.setText(Defaults.getSsid(getAppContext()))
            }
            btnNext.setEnabled(wifiAccess && etWifiName.getText().isNotEmpty())
        }
    }

    /**
     * Takes the fragment explicitly and is called with this fragment. It runs only while the
     * config lists more steps than the current step number.
     */
    fun navigateToStep(fragment: AddMainDeviceWifiFragment) {
        val bssid = Defaults.getBssid(fragment.getAppContext())
        val password = fragment.etPassword.getText().toString()
        //获取本机ip
        val localIp = IpUtils.getLocalIp()
        //判断当前机器有没有下一个步骤
        val size = fragment.addDeviceConfig?.steps?.size ?: 0
        if (size > fragment.addDeviceStep) {
            // lastOrNull picks the last matching entry. For example, at step 1 in branch 0 with
            // entries (1,0), (2,0) and (2,1), it picks (2,0).
            val step: AddDeviceStep? = fragment.addDeviceConfig?.steps?.lastOrNull { addDeviceStep ->
                addDeviceStep.step == (fragment.addDeviceStep + 1) && addDeviceStep.group == fragment.addDeviceBranch
            }

            if (step != null) {
                // These argument keys are what the next fragment reads: the credentials, the
                // phone's local IP, the config and the new step number.
                val args = Bundle().apply {
                    putString("ssid", fragment.etWifiName.getText().toString())
                    putString("password", password)
                    putString("bssid", bssid)
                    putString("localIP", localIp)
                    putParcelable("add_device_config", fragment.addDeviceConfig)
                    putInt("add_device_step", step.step)
                    putInt("add_device_branch", fragment.addDeviceBranch)
                    putBoolean("need_filter", fragment.needFilter)
                }
                var targetFragment: BaseFragment? = null
                // The step's flag selects the next screen; an unknown flag leaves targetFragment
                // null, and nothing happens.
                when (step.flag) {
                    "ap_wifi" -> {
                        targetFragment = AddMainDeviceApWifiFragment()
                        targetFragment.arguments = args
                    }

                    "ap_config" -> {
                        targetFragment = AddMainDeviceApFragment()
                        targetFragment.arguments = args
                    }

                    "smart_config" -> {
                        targetFragment = AddMainDeviceFragment()
                        targetFragment.arguments = args
                    }
                    "normal" -> {
                        targetFragment = AddMainDeviceStepFragment()
                        targetFragment.arguments = args
                    }
                }
                if (targetFragment != null) {
                    fragment.startFragment(targetFragment)
                    fragment.navigatedToStep = true
                }
            }
        }
    }

    /**
     * Called through NetWorkMonitorManager after onStart registers this fragment. It stores the
     * state name for the name field's text watcher, reruns the permission gate on the UI thread,
     * and refreshes the Wi-Fi info only while the fragment is resumed.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError(TAG, "onNetWorkStateChange")
        Logger.logError("onNetWorkStateChange", netWorkState.name)
        Business.setNetworkState(netWorkState.name)
        // 切换到主线程执行下一步操作
        val activity = getHomGarActivity()
        activity?.runOnUiThread {
            this@AddMainDeviceWifiFragment.checkPermissions()
        }
        if (isResumed) {
            updateWifiInfo()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if no arguments were passed, so the caller must supply this
        // bundle.
        fromLanTimeout = requireArguments().getBoolean("fromLANTimeOut")
        addDeviceBranch = requireArguments().getInt("add_device_branch")
        addDeviceStep = requireArguments().getInt("add_device_step")
        addDeviceConfig =
            requireArguments().getParcelable<AddDeviceConfigBean?>("add_device_config")
        needFilter = requireArguments().getBoolean("need_filter")
        // Without a config the activity is finished, but the rest of onCreate still runs.
        if(addDeviceConfig != null){
            val c = AppUtils.newBuilderWith("目标model: ")
            TransformUtils.logBuilt(c, addDeviceConfig?.model, Logger.instance, TAG)
        }else {
           val activity = getHomGarActivity()
            activity?.finish()
        }
        // 注册权限请求的回调
        requestWifiBlePermissionLaunch = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            //WIFI_BLE 权限
            permHintFlags["WIFI_BLE"] = true
        }
        // The settings result is ignored.
        settingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {  // Empty lambda if no action is needed
        }

        // 根据权限检查
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wifiPermsApi31
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            wifiPermsApi28
        } else {
            locationPerms
        }

        /* check 5G*/
        val curFreq = (getAppContext().applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .connectionInfo.frequency
        // On a 5 GHz link the warning is shown at once when permissions and GPS allow it and no
        // other dialog is visible. Otherwise it is deferred through pendingWifi5gCheck to
        // checkWifiConditions.
        if (curFreq in 4901..<5900) {
            // 检查权限是否都已授予
            val allPermissionsGranted = permissions.all {
                ContextCompat.checkSelfPermission(getAppContext(), it) == PackageManager.PERMISSION_GRANTED
            }
            if (allPermissionsGranted && LocationUtils.isGpsEnabled(getAppContext())) {
                if (wifiErrorDialog?.isShowing == true) return
                if (locationDialog?.isShowing == true) return
                if (permissionDialog?.isShowing == true) return
                val dialog = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.ANDROID_ADD_DEVICE_WIFI_5G_ERR,
                    dialog
                )
                dialog.dialog.setCancelable(false)
                dialog.setConfirmListener(
                    TextManager.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT)
                ) {
                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                dialog.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_OK_TEXT),
                    DismissHintClick
                )
                wifiErrorDialog = dialog.fitHintGravity(false)
                wifiErrorDialog?.show()
            } else {
                pendingWifi5gCheck = true
            }


        }
    }

    /**
     * Balances the registrations made in onStart and initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetWorkMonitorManager.getInstance().unregister(this)
        locationObserver.context.contentResolver.unregisterContentObserver(locationObserver)
    }

    override fun onPause() {
        super.onPause()
        Logger.logError(TAG, "onPause")
    }

    /**
     * Returning from the system settings or a permission request lands here, so the permission
     * gate is re-run to pick up any change.
     */
    override fun onResume() {
        super.onResume()
        navigatedToStep = false
        if (returnedFromSettings) {
            returnedFromSettings = false
        }
        checkPermissions()
    }

    private lateinit var locationObserver: LocationObserver
    lateinit var settingsLauncher: ActivityResultLauncher<Intent>
    /**
     * Watches the secure location_mode setting. On a change, it waits 100 ms on the main looper,
     * closes the location dialog if location is now on, and reruns checkPermissions, which either
     * shows a new dialog or refreshes the Wi-Fi info.
     */
    private inner class LocationObserver(
        val context: Context,
        handler: Handler?
    ) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)

            Logger.logError(TAG, "LocationObserver onChange")

            // 检查位置信息是否开启
            val isLocationEnabled = Settings.Secure.getInt(
                context.contentResolver,
                "location_mode",
                Settings.Secure.LOCATION_MODE_OFF
            ) != Settings.Secure.LOCATION_MODE_OFF

            Logger.logError(TAG, "isLocationEnabled:$isLocationEnabled")

            // Delay the UI update if needed
            Handler(Looper.getMainLooper()).postDelayed({
                if (isLocationEnabled) {
                    locationDialog?.dismiss()
                }
                checkPermissions()
            }, 100)
        }

    }

    override fun onStart() {
        super.onStart()
        NetWorkMonitorManager.getInstance().register(this@AddMainDeviceWifiFragment)
    }

    /**
     * The back key follows the same route as the back button and is always consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack()
            return true
        }
        return false
    }

    /**
     * Cancel-button handler for the 5 GHz dialog in checkWifiConditions, with an empty body.
     */
    private object CloseDialogClick : (HintDialog) -> Unit {
        override fun invoke(p1: HintDialog) {}
    }

    /**
     * Cancel-button handler for the 5 GHz dialog in onCreate, with an empty body.
     */
    private object DismissHintClick : (HintDialog) -> Unit {
        override fun invoke(p1: HintDialog) {}
    }

    companion object {
        /**
         * The API 28 and API 31 Wi-Fi sets hold the same two location permissions; below API 28,
         * only coarse location is checked.
         */
        @JvmField val locationPerms = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        @JvmField val wifiPermsApi28 = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        @JvmField val wifiPermsApi31 = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        private val bleEnablePermissionsApi31 = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE

        )
    }

    /**
     * Runs the action only when the level-specific permissions are granted and BleHelper's
     * provider reports isConnected(). Otherwise it shows a Bluetooth dialog, replacing any open
     * one. When permissions are missing, it falls back to checkPermissions and the action is
     * dropped, so the user has to press Next again.
     */
    fun checkBlePermission(blePermissionsAction: () -> Unit) {
        //蓝牙权限
        val bleEnablePermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bleEnablePermissionsApi31
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            wifiPermsApi28
        } else {
            locationPerms
        }
        //核实查询权限
        if (bleEnablePermissions.all {
                ContextCompat.checkSelfPermission(getAppContext(), it) == PackageManager.PERMISSION_GRANTED
            }
        ) {
            val isEnabled = BleHelper.getProvider().instance.isConnected()

            if (isEnabled) {
                blePermissionsAction()
            } else {
                if (bluetoothDialog != null && bluetoothDialog!!.isShowing) {
                    bluetoothDialog?.dismiss()
                    bluetoothDialog = null
                }

                val dialog = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(TextManager,
                        StringKey.ANDROID_OPEN_BLE_HINT, dialog)

                dialog.setConfirmListener(
                     TextManager.getText(StringKey.BUTTON_SETTINGS_TEXT)
                ) {
                    val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }

                dialog.setCancelListener(
                     TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)
                ) { }

                // 创建并显示对话框
                bluetoothDialog = dialog.fitHintGravity(false)
                bluetoothDialog?.show()
            }
        } else {
            checkPermissions()
        }

    }

    /**
     * Layout inflated by BaseFragment.
     */
    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_gateway_wifi
    }

    // 定义 click 事件处理
    private class WifiBlePermissionClick(
        private val locationPerm: Boolean,
        private val permanentlyDenied: Boolean,
        private val fragment: AddMainDeviceWifiFragment,
        private val perms: Array<String>
    ) : (HintDialog) -> Unit {
        override fun invoke(dialog: HintDialog) {
            if (locationPerm &&  permanentlyDenied) {
                fragment.returnedFromSettings = true
                val context = fragment.getAppContext()
                val localIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // ACTION_APPLICATION_DETAILS_SETTINGS expects a "package:" URI naming the app.
                val uri = Uri.fromParts("package", context.packageName, null)
                localIntent.setData(uri)
                // A failure to start the settings page is only printed, and the dialog's button
                // does nothing further.
                try {
                    context.startActivity(localIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                fragment.requestWifiBlePermissionLaunch.launch(perms)

            }
        }
    }

}
