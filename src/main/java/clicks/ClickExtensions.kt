package clicks

import android.view.View
import android.widget.AdapterView
import app.ui.ClickBinder

// Click bindings that ignore a repeated tap (see ClickBinder), under the names the screens call.

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.clickWith(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

fun AdapterView<*>.itemClickWith(action: (AdapterView<*>, View, Int, Long) -> Unit) = ClickBinder.bindItemClick(this, action)
