package ext

import android.view.View
import app.ui.ClickBinder

/** On a click the view shrinks a little and springs back, then the action runs (repeat clicks filtered). */
infix fun <T : View> T.clickWithScaleAnimation(action: (T) -> Unit) = ClickBinder.bindClick(this) { view ->
    view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).withEndAction {
        view.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
    }.start()
    @Suppress("UNCHECKED_CAST")
    action(view as T)
}
