package wifi

import android.content.Context
import app.util.Defaults

/** The Wi-Fi the phone is on, as the add-device screens ask about it. */
object WifiHelper {

    @JvmStatic
    fun getSsid(context: Context): String = Defaults.getSsid(context)

    @JvmStatic
    fun getBssid(context: Context): String = Defaults.getBssid(context)

    @JvmStatic
    fun is5G(context: Context): Boolean = WifiUtils.is5GWiFi(context)

    @JvmStatic
    fun is24G(context: Context): Boolean = Defaults.isWifiMode(context) && !is5G(context)

    /** No Wi-Fi to offer the device: only the password is asked for. */
    @JvmStatic
    fun isPasswordOnly(context: Context): Boolean = Defaults.isWifiUnavailable(context)

    /** The phone is on a Wi-Fi, whose name is shown for the device to join. */
    @JvmStatic
    fun isWifiNameRequired(context: Context): Boolean = Defaults.isWifiSettingsNeeded(context)
}
