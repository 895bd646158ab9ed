package app.ui

import android.view.View
import app.ui.ClickBinder

// Click bindings that ignore a repeated tap (see ClickBinder), under the names the screens call.

@Suppress("UNCHECKED_CAST")
infix fun <T : View, R> T.onClick(action: (T) -> R) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.bind(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }
