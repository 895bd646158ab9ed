package wifi

import android.content.Context
import app.util.Defaults

/** The Wi-Fi the phone is on, as the add-device screens ask about it. */
object WifiHelper {

    @JvmStatic
    fun is24G(context: Context): Boolean = Defaults.isWifiMode(context) && !WifiUtils.is5GWiFi(context)
}
