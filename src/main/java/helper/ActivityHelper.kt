package helper

import android.app.Activity
import androidx.fragment.app.Fragment

/** The activity of a fragment, or null once it is detached. */
object ActivityHelper {
    @JvmStatic
    fun getBaseActivity(fragment: Fragment): Activity? = fragment.activity
}
