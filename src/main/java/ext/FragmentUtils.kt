package ext

import android.app.Activity
import androidx.fragment.app.Fragment

/** Fragment helpers of the screens. */
object FragmentUtils {

    @JvmStatic
    fun activityOf(fragment: Fragment): Activity? = fragment.activity
}
