/*
 * Every binding here goes through ClickBinder.bindClick, so all of them share one repeat-tap
 * filter and differ only in name. Each wraps the action so that it gets the clicked view cast back
 * to its own type T.
 */
package ext

import android.view.View
import app.ui.ClickBinder

// Click bindings that ignore a repeated tap (see ClickBinder), under the names the screens call.

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.singleClick(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

/**
 * The cast to T is unchecked because T is erased at runtime; it holds only while the callback
 * receives the same view the binding was made on.
 */
@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.clickNoRepeat(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.bindNoMultiClick(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.clickDebounce(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.clickIt(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setBindClick(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setDebouncedClickListener(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setOnPreventMultiClickListener(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.skinClick(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

/**
 * This is a plain-function form for Java callers. It is exported as clickDebounceOf because the
 * clickDebounce extension already compiles to a static clickDebounce(View, Function1) with the
 * same signature.
 */
@JvmName("clickDebounceOf")
fun <T : View> clickDebounce(view: T, action: (T) -> Unit) = view.clickDebounce(action)
