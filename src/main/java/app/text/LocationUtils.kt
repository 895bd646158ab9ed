/*
 * Reports location as on only when the GPS provider is enabled; isLocationEnabled checks no other
 * provider and simply returns the result of isGpsEnabled.
 */
package app.text

import android.content.Context
import android.location.LocationManager

object LocationUtils {
    const val DEFAULT_VALUE = 0
    private val TAG = LocationUtils::class.simpleName

    @JvmStatic
    fun isGpsEnabled(context: Context): Boolean {
        return (context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(
            LocationManager.GPS_PROVIDER
        )
    }

    fun isLocationEnabled(context: Context): Boolean = isGpsEnabled(context)
}
