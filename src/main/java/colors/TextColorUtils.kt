package colors

import android.content.Context
import android.widget.TextView

/** Sets a view's text colour from a colour resource. */
object TextColorUtils {
    @JvmStatic
    fun setTextColorRes(context: Context, colorRes: Int, view: TextView) = view.setTextColor(context.getColor(colorRes))
}
