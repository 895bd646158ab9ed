/*
 * Fourteen infix extensions on any View subtype, all with the same body: each hands the receiver
 * to ClickBinder.bindClick with a lambda that casts the view it receives back to T and passes it
 * to the caller's action, so the caller works with the concrete type. The cast is unchecked and
 * holds when the view given back is the receiver itself.
 */
package ui

import android.view.View
import app.ui.ClickBinder

// Click bindings that ignore a repeated tap (see ClickBinder), under the names the screens call.

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setOnClick(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

/**
 * Infix use reads as button onSingleClick { it.isEnabled = false }, with it typed as Button rather
 * than View.
 */
@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.onSingleClick(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.clicks(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.clickWithTrigger(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setClickAction(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setClickListener(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.clickBinder(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.clickNoDouble(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.addThrottledClick(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.avoidFastClick(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.bindCLick(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setNoRepeatClickListener(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setOnClicks(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

/**
 * Like every binding here, it returns whatever ClickBinder.bindClick returns.
 */
@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setOnDebouncedClickListener(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }
