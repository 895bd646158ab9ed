package system

import android.content.Context
import app.util.Defaults

/** The Wi-Fi the phone is on and the app's plain notifications (see Defaults). */
object SystemUtils {

    @JvmStatic
    fun getWifiSsid(context: Context): String = Defaults.getSsid(context)

    @JvmStatic
    fun getWifiMac(context: Context): String = Defaults.getBssid(context)

    @JvmStatic
    fun showNotification(context: Context, title: String, content: String) = Defaults.showNotification(context, title, content)
}
