package wifi

import android.content.Context
import android.net.wifi.WifiManager
import app.text.PreferenceDelegate
import app.util.Defaults

/** The Wi-Fi the phone is on and whether it is a device's own access point. */
object WifiUtils {

    private fun wifiInfo(context: Context) =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo

    @JvmStatic
    fun getSsid(context: Context): String = Defaults.getSsid(context)

    @JvmStatic
    fun getBssid(context: Context): String = Defaults.getBssid(context)

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean = Defaults.isWifiMode(context)

    /** True on a 5 GHz network, which the devices cannot join. */
    @JvmStatic
    fun is5GWiFi(context: Context): Boolean {
        val frequency = wifiInfo(context)?.frequency ?: return false
        return frequency in 4900..5900
    }

    /**
     * True when the phone is on a device's own access point: its name is "<prefix>_<suffix>" and
     * the suffix is the end of the access point's address (for example "HG_a1b2" with an address
     * ending "a1:b2").
     */
    @JvmStatic
    fun isConnectedToAp(context: Context): Boolean {
        val parts = getSsid(context).split("_")
        val bytes = getBssid(context).split(":")
        if (parts.size != 2 || bytes.size != 6) return false
        val suffix = parts[1]
        if (suffix.isEmpty() || suffix.length % 2 != 0 || suffix.length > 12) return false
        val tail = bytes.takeLast(suffix.length / 2).joinToString("")
        return tail.equals(suffix, ignoreCase = true)
    }

    /** The password last entered for the Wi-Fi the phone is on ("" when none was kept). */
    @JvmStatic
    fun getApPassword(context: Context): String =
        PreferenceDelegate.preferences?.getString("wifi_${getSsid(context)}", "") ?: ""
}
