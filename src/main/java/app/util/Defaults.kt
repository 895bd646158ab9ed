package app.util

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

/**
 * The Wi-Fi the phone is on (name, access point, whether there is one), the main-thread executor
 * and the app's plain notifications.
 */
object Defaults {

    /** The channel HomgarApp creates at start. */
    private const val CHANNEL_ID = "1086"
    private val notificationIds = AtomicInteger()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val mainExecutor = Executor { mainHandler.post(it) }

    // ---- Wi-Fi -------------------------------------------------------------------------------

    private fun wifiInfo(context: Context) =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo

    /** True while the phone's active network is Wi-Fi. */
    private fun isWifiConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** The name of the Wi-Fi the phone is on, without quotes; "" when it is not known. */
    @JvmStatic
    fun getSsid(context: Context): String {
        val ssid = wifiInfo(context)?.ssid ?: return ""
        if (ssid == WifiManager.UNKNOWN_SSID) return ""
        return ssid.removeSurrounding("\"")
    }

    @JvmStatic
    fun getWifiSsid(context: Context): String = getSsid(context)

    @JvmStatic
    fun getLastWifiSsid(context: Context): String = getSsid(context)

    /** The address of the access point the phone is on; "" when it is not known. */
    @JvmStatic
    fun getBssid(context: Context): String = wifiInfo(context)?.bssid ?: ""

    @JvmStatic
    fun getWifiBssid(context: Context): String = getBssid(context)

    @JvmStatic
    fun getMacAddress(context: Context): String = getBssid(context)

    /** No Wi-Fi to offer the device: the add screens then ask for the password only. */
    @JvmStatic
    fun isWifiUnavailable(context: Context): Boolean = !isWifiConnected(context)

    @JvmStatic
    fun isBleMode(context: Context): Boolean = isWifiUnavailable(context)

    /** The phone is on a Wi-Fi: the add screens show it for the device to join. */
    @JvmStatic
    fun isWifiSettingsNeeded(context: Context): Boolean = isWifiConnected(context)

    @JvmStatic
    fun isWifiMode(context: Context): Boolean = isWifiConnected(context)

    // ---- threads and notifications -----------------------------------------------------------

    /** Runs the callbacks on the main thread. */
    @JvmStatic
    fun callbackExecutor(): Executor = mainExecutor

    /** Posts a notification that opens the app when tapped. */
    @JvmStatic
    fun showNotification(context: Context, title: String, content: String) {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        builder.setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationIds.incrementAndGet(), builder.build())
    }
}
