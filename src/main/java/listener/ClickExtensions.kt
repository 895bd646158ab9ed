/*
 * Every function here forwards to ClickBinder: the view ones go through bindClick and the list
 * ones through bindItemClick. Names in the same group therefore behave the same and differ only in
 * what the calling screens write.
 */
package listener

import android.view.View
import android.widget.AdapterView
import app.ui.ClickBinder

// Click bindings that ignore a repeated tap (see ClickBinder), under the names the screens call.

@Suppress("UNCHECKED_CAST")
infix fun <T : View, R> T.bindClick(action: (T) -> R) = ClickBinder.bindClick(this) { action(it as T) }

/**
 * The view handed back is cast to T so the action gets the receiver's own type; the cast relies on
 * that view being the bound one.
 */
@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.click(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.setOnSingleClickListener(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

@Suppress("UNCHECKED_CAST")
infix fun <T : View> T.clickV(action: (T) -> Unit) = ClickBinder.bindClick(this) { action(it as T) }

/**
 * Item clicks pass through unchanged: parent, row view, position and id.
 */
fun AdapterView<*>.bindItemClick(action: (AdapterView<*>, View, Int, Long) -> Unit) = ClickBinder.bindItemClick(this, action)

fun AdapterView<*>.onItemClick(action: (AdapterView<*>, View, Int, Long) -> Unit) = ClickBinder.bindItemClick(this, action)

fun AdapterView<*>.itemClick(action: (AdapterView<*>, View, Int, Long) -> Unit) = ClickBinder.bindItemClick(this, action)
