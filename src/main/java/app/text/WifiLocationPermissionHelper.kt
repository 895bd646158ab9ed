/*
 * Walks an activity through what it needs before it can read the current Wi-Fi SSID: location
 * permissions (plus Bluetooth permissions on Android 12 and newer), the system location switch and
 * a Wi-Fi connection. It reports the SSID, or an empty string, through resultCallback.
 * checkPermissions either shows a permission dialog or moves on to checkLocationAndWifi. That
 * method shows a location-settings dialog, or an optional 5 GHz warning, and then calls
 * updateWifiInfo, which goes back to checkPermissions when permissions are still missing. A
 * location-mode content observer and a network monitor registration, both set up in init, restart
 * this work on the main thread when location or connectivity changes.
 */
package app.text

import text.StringKey

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.util.Defaults
import app.device.SharedCallback
import androidx.activity.result.ActivityResultCallback
import app.dialog.MiscUtils
import app.dispatch.TaskRunnable
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState

/**
 * resultCallback receives the last stored SSID on success, or an empty string when there is no
 * Wi-Fi or GPS is off.
 */
class WifiLocationPermissionHelper(@JvmField val activity: AppCompatActivity, private val resultCallback: (String) -> Unit) {
    /**
     * Set to true just before the app details settings screen is opened from the permission
     * dialog.
     */
    var permissionSettingsOpened = false
    /**
     * Read under the key WIFI_BLE in checkPermissions, where a missing key counts as false; a
     * stored true switches the dialog to the settings path.
     */
    val permissionResults = HashMap<String, Boolean?>()
    /**
     * Each dialog reference is kept so later calls can test isShowing and avoid stacking the same
     * dialog twice.
     */
    @JvmField var wifiDialog: HintDialog? = null
    @JvmField var locationDialog: HintDialog? = null
    @JvmField var permissionDialog: HintDialog? = null
    /**
     * Reset to false at the end of updateWifiInfo on every path.
     */
    var wifiUpdating = false
    /**
     * When this is true and GPS is on, checkLocationAndWifi runs the 5 GHz check once and clears
     * the flag before showing any dialog.
     */
    var pendingWifiSettings = false

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the helper, so
     * onChange is delivered there.
     */
    var locationObserver: LocationObserver = LocationObserver(activity, Handler())

    companion object {
        private val TAG = WifiLocationPermissionHelper.Companion::class.java.simpleName
        private val COARSE_LOCATION_PERMISSIONS = arrayOf("android.permission.ACCESS_COARSE_LOCATION")
        private val LOCATION_PERMISSIONS_LEGACY = arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")
        private val LOCATION_PERMISSIONS = arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")
        private val BLUETOOTH_PERMISSIONS = arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE")
    }

    /**
     * AndroidX requires registerForActivityResult to run before the activity reaches STARTED, so
     * the helper must be built early in the activity's lifecycle.
     */
    private val permissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), SharedCallback(this, 12) as ActivityResultCallback<Map<String, Boolean>>)

    init {
        // Watches only the LOCATION_MODE setting itself (notifyForDescendants is false), so
        // toggling location in system settings triggers LocationObserver.
        val locationModeUri = android.provider.Settings.Secure.getUriFor(
            android.provider.Settings.Secure.LOCATION_MODE
        )
        activity.contentResolver.registerContentObserver(
            locationModeUri,
            false,
            locationObserver
        )
        // Registers this object so onNetWorkStateChange, marked with @NetWorkMonitor, receives
        // connectivity changes.
        NetWorkMonitorManager.getInstance().register(this)
    }

    inner class LocationObserver(val context: Context, handler: Handler?) :
        ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            Logger.logError(TAG, "LocationObserver onChange")
            // If the setting cannot be read, the default LOCATION_MODE_OFF makes the result count
            // as disabled.
            val locationMode = Settings.Secure.getInt(
                context.contentResolver,
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
            )
            val isLocationEnabled =
                locationMode != Settings.Secure.LOCATION_MODE_OFF
            Logger.logError(TAG, "isLocationEnabled:$isLocationEnabled")
            val handler = Handler(Looper.getMainLooper())
            // The task runs on the main looper after 100 ms, whichever thread delivered onChange.
            handler.postDelayed(ScreenTransitionTask(0, this@WifiLocationPermissionHelper, isLocationEnabled), 100L)
        }
    }

    fun checkPermissions() {
        val wifiBleDenied = permissionResults["WIFI_BLE"] ?: false
        val permissions: Array<String>
        var hintText = StringResources.getLookup().getText(StringKey.GET_WIFI_PERM_HINT)
        // On S and newer the Bluetooth runtime permissions are requested alongside location; on P
        // to R the two location permissions are requested, and below P only coarse location.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                val locationGranted = allGranted(activity, LOCATION_PERMISSIONS)
                val bluetoothGranted = allGranted(activity, BLUETOOTH_PERMISSIONS)
                permissions = when {
                    // Picks the request set and hint from what is still missing; with Bluetooth
                    // granted but location denied, only LOCATION_PERMISSIONS is requested.
                    !locationGranted && !bluetoothGranted -> {
                        hintText = StringResources.getLookup().getText(StringKey.ANDROID_GET_WIFI_BLE_PERM_HINT)
                        LOCATION_PERMISSIONS + BLUETOOTH_PERMISSIONS
                    }
                    !bluetoothGranted -> {
                        hintText = StringResources.getLookup().getText(StringKey.GET_BLE_PERM_HINT)
                        BLUETOOTH_PERMISSIONS
                    }
                    !locationGranted -> {
                        hintText = StringResources.getLookup().getText(StringKey.GET_WIFI_PERM_HINT)
                        LOCATION_PERMISSIONS
                    }
                    else -> {
                        hintText = StringResources.getLookup().getText(StringKey.ANDROID_GET_WIFI_BLE_PERM_HINT)
                        LOCATION_PERMISSIONS + BLUETOOTH_PERMISSIONS
                    }
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> permissions = LOCATION_PERMISSIONS_LEGACY
            else -> permissions = COARSE_LOCATION_PERMISSIONS
        }
        var permissionDenied = false
        // permissionDenied becomes true if any permission is ungranted and the system offers no
        // rationale for it, a state it also reports before the very first request.
        for (permission in permissions) {
            val granted = allGranted(activity, arrayOf(permission))
            if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                permissionDenied = true
            }
        }
        var confirmText = StringResources.getLookup().getText(StringKey.BUTTON_OK_TEXT)
        // Only when a prior WIFI_BLE denial is stored does the dialog change to a denial hint with
        // a Settings button instead of a new request.
        if (wifiBleDenied && permissionDenied) {
            hintText = StringResources.getLookup().getText(StringKey.ANDROID_PERM_DENIED_HINT)
            confirmText = StringResources.getLookup().getText(StringKey.BUTTON_SETTINGS_TEXT)
        }
        if (!allGranted(activity, permissions)) {
            // Skips creating a dialog while one is already on screen, so repeated calls do not
            // stack dialogs.
            if (permissionDialog == null || !(permissionDialog?.isShowing ?: false)) {
                val dialogBuilder = HintDialog.DialogBuilder(activity)
                dialogBuilder.setHintText(hintText)
                dialogBuilder.dialog.setCancelable(false)
                dialogBuilder.dialog.setCanceledOnTouchOutside(false)
                // The callback captures the flags and permission set as they are now, so later
                // changes to permissionResults do not affect this dialog.
                dialogBuilder.setConfirmListener(confirmText, PermissionRequestCallback(wifiBleDenied, permissionDenied, permissions))
                dialogBuilder.setCancelListener(StringResources.getLookup().getText(StringKey.BUTTON_CANCEL_TEXT), PermissionCancelCallback)
                permissionDialog = dialogBuilder.fitHintGravity(false)
                permissionDialog?.show()
            }
        } else {
            checkLocationAndWifi()
        }
    }

    private inner class PermissionRequestCallback(private val wifiBleDenied: Boolean, private val permissionDenied: Boolean, private val permissions: Array<String>) : (HintDialog) -> Unit {
        override fun invoke(dialog: HintDialog) {
            // Same condition as the Settings label, so the button always does what its text says.
            if (wifiBleDenied && permissionDenied) {
                permissionSettingsOpened = true
                val context = activity
                val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                val uri = android.net.Uri.fromParts("package", context.packageName, null)
                intent.setData(uri)
                // Failures to start the settings screen are only printed, and the user stays on
                // the dialog's host activity.
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Results go to the SharedCallback registered with permissionLauncher, not back
                // into this method.
                permissionLauncher.launch(permissions)
            }
        }
    }

    /**
     * Does nothing itself, so cancelling only closes the dialog and no request is made.
     */
    object PermissionCancelCallback : (HintDialog) -> Unit {
        override fun invoke(dialog: HintDialog) {

        }
    }

    private fun allGranted(context: Context, perms: Array<String>): Boolean {
        // all returns true for an empty array, which is how updateWifiInfo treats pre-O devices as
        // already having permission.
        return perms.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun checkLocationAndWifi() {
        val isGpsEnabled = LocationUtils.isGpsEnabled(activity)
        if (isGpsEnabled) {
            if (pendingWifiSettings) {
                pendingWifiSettings = false
                val wifiManager = activity
                    .applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                // The frequency is in MHz; 4901 to 5899 covers the 5 GHz band, so 5180 shows the
                // warning while 2437 does not.
                val frequency = wifiManager.connectionInfo.frequency
                if (frequency in 4901..5899) {
                    // The warning appears only while none of the three dialogs is on screen.
                    if (wifiDialog == null || !wifiDialog!!.isShowing) {
                        if (locationDialog == null || !locationDialog!!.isShowing) {
                            if (permissionDialog == null || !permissionDialog!!.isShowing) {
                                val dialogBuilder = HintDialog.DialogBuilder(activity)
                                MiscUtils.showHintDialog(
                                    StringResources.getLookup(),
                                    StringKey.ANDROID_ADD_DEVICE_WIFI_5G_ERR,
                                    dialogBuilder
                                )
                                dialogBuilder.dialog.setCancelable(false)
                                dialogBuilder.setConfirmListener(StringResources.getLookup().getText(StringKey.ADD_DEVICE_GO_TO_CONNECT)) { dialog ->
                                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    activity.startActivity(intent)
                                }
                                dialogBuilder.setCancelListener(StringResources.getLookup().getText(StringKey.BUTTON_OK_TEXT), WifiHintNoOpCallback)
                                wifiDialog = dialogBuilder.fitHintGravity(false)
                                wifiDialog?.show()
                            }
                        }
                    }
                }
            }
            // Runs whether or not a 5 GHz warning was shown.
            updateWifiInfo()
        } else {
            // Any older location dialog is dismissed first, so each call leaves exactly one on
            // screen.
            if (locationDialog != null && locationDialog!!.isShowing) {
                locationDialog!!.dismiss()
                locationDialog = null
            }
            val dialogBuilder = HintDialog.DialogBuilder(activity)
            MiscUtils.showHintDialog(
                StringResources.getLookup(),
                StringKey.ANDROID_ADD_DEVICE_WIFI_LOCATION,
                dialogBuilder
            )
            dialogBuilder.dialog.setCancelable(false)
            dialogBuilder.setConfirmListener(StringResources.getLookup().getText(StringKey.BUTTON_SETTINGS_TEXT)) { dialog ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
            // Cancel only closes the dialog; no callback reports back, so the caller learns
            // nothing until location changes and the observer fires.
            dialogBuilder.setCancelListener(StringResources.getLookup().getText(StringKey.BUTTON_CANCEL_TEXT), LocationHintNoOpCallback)
            locationDialog = dialogBuilder.fitHintGravity(false)
            locationDialog?.show()
        }
    }

    object LocationHintNoOpCallback : (HintDialog) -> Unit {
        override fun invoke(dialog: HintDialog) {

        }
    }

    object WifiHintNoOpCallback : (HintDialog) -> Unit {
        override fun invoke(dialog: HintDialog) {

        }
    }

    fun updateWifiInfo() {
        Logger.logError(TAG, "updateWifiInfo")
        val cm = HomgarApp.context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var isWifi = false
        // Wi-Fi is detected either from the stored network state or from any network that has
        // Wi-Fi transport on interface wlan0; either one is enough.
        for (network in cm.allNetworks) {
            val lp = cm.getLinkProperties(network)
            val nc = cm.getNetworkCapabilities(network)
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && lp?.interfaceName == "wlan0") {
                isWifi = true
                break
            }
        }
        if (Business.networkState == NetWorkState.WIFI.name || isWifi) {
            // Permission set by SDK level: on S and newer only location is checked here, without
            // the Bluetooth set that checkPermissions may request; below O the set is empty.
            val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                LOCATION_PERMISSIONS
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                LOCATION_PERMISSIONS_LEGACY
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                COARSE_LOCATION_PERMISSIONS
            else emptyArray<String>()
            // Missing permissions send control back to checkPermissions, and resultCallback is not
            // called on that path.
            if (allGranted(activity, perms)) {
                if (LocationUtils.isGpsEnabled(activity)) {
                    // The SSID comes from Defaults, not from WifiManager.
                    val ssid = Defaults.getLastWifiSsid(activity)
                    resultCallback.invoke(ssid)
                } else {
                    resultCallback.invoke("")
                }
            } else {
                checkPermissions()
            }
        } else {
            resultCallback.invoke("")
        }
        wifiUpdating = false
    }

    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError(TAG, "onNetWorkStateChange")
        Logger.logError("onNetWorkStateChange", netWorkState.name)
        // Stores the state name that updateWifiInfo compares against NetWorkState.WIFI.name.
        Business.networkState = netWorkState.name
        // The follow-up work is handed to TaskRunnable on the UI thread, because monitor callbacks
        // may arrive on another thread.
        activity.runOnUiThread(TaskRunnable(this, 28))
    }
}
