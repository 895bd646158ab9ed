package host

import android.app.Activity
import androidx.fragment.app.Fragment

/** The activity of a fragment, or null once it is detached. */
object HostUtils {
    @JvmStatic
    fun getBaseActivity(fragment: Fragment): Activity? = fragment.activity
}
