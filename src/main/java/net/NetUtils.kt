package net

import android.content.Context
import app.util.Defaults
import app.util.ListUtils

/** Wi-Fi and location checks of the gateway set-up screens. */
object NetUtils {

    /** Location permissions for reading the Wi-Fi the phone is on: Android 12+, 9+, older. */
    @JvmField
    val PERMISSIONS_S: Array<String> = ListUtils.permissionsApi31

    @JvmField
    val PERMISSIONS_P: Array<String> = ListUtils.permissionsApi28

    @JvmField
    val PERMISSIONS_BASE: Array<String> = ListUtils.permissionsBase

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean = Defaults.isWifiMode(context)

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean = ListUtils.isLocationEnabled(context)

    @JvmStatic
    fun hasPermissions(context: Context, vararg permissions: String): Boolean =
        ListUtils.hasPermissions(context, *permissions)
}
