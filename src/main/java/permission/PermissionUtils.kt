/*
 * Gathers the permission and device-state checks in one place. The permission lists and the Wi-Fi
 * and location checks come from ListUtils; only the single-permission checks call the platform
 * directly.
 */
package permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.util.ListUtils

/** Permission and device-state checks of the add-device screens. */
object PermissionUtils {

    /**
     * The lists are for Android 12 and up, 9 and up, and older, the same lists NetUtils exposes.
     */
    @JvmField
    val PERMISSIONS_API_31 = ListUtils.permissionsApi31

    @JvmField
    val PERMISSIONS_API_28 = ListUtils.permissionsApi28

    @JvmField
    val PERMISSIONS_DEFAULT = ListUtils.permissionsBase

    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)

    @JvmStatic
    fun hasPermissions(context: Context, vararg permissions: String): Boolean = ListUtils.hasPermissions(context, *permissions)

    /**
     * Fine location only; a grant of coarse location alone gives false.
     */
    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean =
        checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean = ListUtils.isLocationEnabled(context)

    /**
     * The same check as isLocationEnabled under a second name.
     */
    @JvmStatic
    fun isLocationServiceOn(context: Context): Boolean = ListUtils.isLocationEnabled(context)

    @JvmStatic
    fun isWifiEnabled(context: Context): Boolean = ListUtils.isWifiEnabled(context)
}
