package tools

import android.app.Activity
import androidx.fragment.app.Fragment

/** Small lookups of the plan screens. */
object Tools {

    /** The fragment's activity, or null once it is detached. */
    @JvmStatic
    fun findActivity(fragment: Fragment): Activity? = fragment.activity
}
