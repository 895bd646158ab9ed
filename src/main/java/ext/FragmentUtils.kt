package ext

import android.app.Activity
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.msg.EventMsg
import text.StringKey

/** Fragment and message helpers of the screens. */
object FragmentUtils {

    @JvmStatic
    fun activityOf(fragment: Fragment): Activity? = fragment.activity

    @JvmStatic
    fun getActivity(fragment: Fragment): Activity? = fragment.activity

    @JvmStatic
    fun findActivity(fragment: Fragment): Activity? = fragment.activity

    @JvmStatic
    fun isMatch(msg: EventMsg, paramName: String, mode: String): Boolean = ViewUtilsKt.matchesMode(msg, paramName, mode)

    @JvmStatic
    fun setTextFromResult(source: Any?, key: StringKey, view: TextView) {
        view.text = TextManager.TextLookup.getText(key)
    }
}
