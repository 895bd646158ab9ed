package click

import android.view.View
import app.ui.ClickBinder

/** Click bindings that ignore a repeated tap (see ClickBinder). */
object ClickUtils {

    @JvmStatic
    fun <R> onClick(view: View?, action: (View) -> R) = ClickBinder.bindClick(view, action)
}
