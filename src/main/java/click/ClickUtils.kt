package click

import android.view.View
import app.ui.ClickBinder

/** Click bindings that ignore a repeated tap (see ClickBinder). */
object ClickUtils {

    @JvmStatic
    fun onClick(view: View?, action: (View) -> Any?) = ClickBinder.bindClick(view, action)
}
