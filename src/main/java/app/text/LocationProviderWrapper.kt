package app.text

import android.location.LocationListener
import android.location.LocationManager
import com.lorrotor.homgar.HomgarApp

/**
 * first holds the system LocationManager and second the LocationListeners registered with it, so
 * removeUpdates can unregister them all.
 */
class LocationProviderWrapper {
    constructor() {
        first = HomgarApp.context.getSystemService("location") as LocationManager
        second = ArrayList<LocationListener>()
    }

    var first: Any? = null
    var second: Any? = null

    fun removeUpdates() {
        val iterator = (second as ArrayList<LocationListener>).iterator()
        while (iterator.hasNext()) {
            // Each removal is caught on its own, so one rejected listener doesn't stop the rest.
            try {
                (first as LocationManager).removeUpdates(iterator.next())
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
    }
}
