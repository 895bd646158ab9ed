/*
 * Reads the phone's network state without needing a caller's context: the local IPv4 address,
 * whether Wi-Fi is on, and whether any network is active.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import com.lorrotor.homgar.HomgarApp
import app.util.ListUtils

/** The phone's network state for the add-device reports. */
object DeviceNetInfo {

    @JvmStatic
    fun getLocalIp(): String = IpUtils.getLocalIp()

    @JvmStatic
    fun isWifiEnabled(): Boolean = ListUtils.isWifiEnabled(HomgarApp.context)

    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        val manager = HomgarApp.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any active network counts, whatever its transport.
        return manager.activeNetwork != null
    }
}
