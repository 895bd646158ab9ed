package app.ui.click

import android.view.View
import app.ui.ClickBinder

// Click bindings that ignore a repeated tap (see ClickBinder), under the names the screens call.

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setNoDoubleClickListener(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }
