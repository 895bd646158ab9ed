package app.text

import android.graphics.ColorSpace
import android.location.LocationListener
import android.location.LocationManager
import android.util.Pair
import com.lorrotor.homgar.HomgarApp

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
/**
 * first and second hold different types depending on the constructor. Each method casts them to
 * the pair it expects, so a call on an instance built by another constructor throws
 * ClassCastException.
 */
class LocationProviderWrapper : d9.v_2, OnCompleteListener {
    constructor() {
        first = HomgarApp.context.getSystemService("location") as LocationManager
        second = ArrayList<LocationListener>()
    }

    constructor(registry: dc.l_2, listener: TaskCompletionSource) {
        second = registry
        first = listener
    }

    constructor(locationTracker: d9.v_2, registry: d9.x_2) {
        first = locationTracker
        second = registry
    }

    constructor(i: Int, i1: Int, colorSpace: ColorSpace?) {
        // A -1 in either size gives no pair: (640, 480) becomes Pair(640, 480), (-1, 480) becomes
        // null.
        first = if (i == -1 || i1 == -1) null else Pair(i, i1)
        second = colorSpace
    }

    var first: Any? = null
    var second: Any? = null

    override fun a(key: r7.c): b8.a_2? {
        // The lookup goes to first. second then gets c on a miss (null) or b on a hit, before the
        // result is returned.
        val res = (first as d9.v_2).a(key)
        if (res == null) {
            (second as d9.x_2).c(key)
        } else {
            (second as d9.x_2).b(key)
        }
        return res
    }

    override fun b(key: r7.c, value: b8.a_2?): b8.a_2? {
        (second as d9.x_2).a(key)
        return (first as d9.v_2).b(key, value)
    }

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

    override fun onComplete(result: Task) {
        (second as dc.l_2).b.remove((first as TaskCompletionSource))
    }

    override fun c(geofence: d9.y_2): Int {
        return (first as d9.v_2).c(geofence)
    }

    override fun d(filter: f9.f_2): Boolean {
        return (first as d9.v_2).d(filter)
    }
}
