package common

import android.app.Activity
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.lorrotor.homgar.base.HomGarBaseActivity

/** The activity of a fragment, and the map camera moves the map screens make. */
object ActivityUtils {

    /** The activity the fragment is attached to, or null once it is detached. */
    @JvmStatic
    fun findActivity(fragment: Fragment): Activity? = fragment.activity

    @JvmStatic
    fun getActivity(fragment: Fragment): Activity? = findActivity(fragment)

    @JvmStatic
    fun activityOf(fragment: Fragment): Activity? = findActivity(fragment)

    @JvmStatic
    fun getHostActivity(fragment: Fragment): Activity? = findActivity(fragment)

    @JvmStatic
    fun getHomGarActivity(fragment: Fragment): HomGarBaseActivity? = fragment.activity as? HomGarBaseActivity

    /** A camera move to target at the zoom level. */
    @JvmStatic
    fun cameraUpdate(target: LatLng, zoom: Float): CameraUpdate = CameraUpdateFactory.newLatLngZoom(target, zoom)
}
