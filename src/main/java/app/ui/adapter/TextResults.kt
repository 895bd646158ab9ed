package app.ui.adapter

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.text.TextManager
import app.text.ToastUtil
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus
import text.StringKey

// Extension forms of the helpers in ViewUtilsKt and UtilityHelper, as the screens call them. A
// receiver or first argument naming a text source is not read: every source reads TextManager.

fun TextView.setTextFromResult(key: StringKey) {
    text = TextManager.TextLookup.getText(key)
}

fun TextView.setTextFromResult(source: Any?, key: StringKey) = setTextFromResult(key)

fun Any?.setTextFromResult(key: StringKey, view: TextView) = view.setTextFromResult(key)

/** Shows the text of key in a short toast. */
fun Any?.dispatchResult(key: StringKey) = ToastUtil.showShortToast(TextManager.TextLookup.getText(key))

/** True when the message is in the given mode ("multi" or "single"). */
fun EventMsg.matchesMode(paramName: String, mode: String): Boolean = ViewUtilsKt.matchesMode(this, paramName, mode)

/** Sets action on this message and posts post on the EventBus. */
fun EventMsg.setActionAndPost(action: Action, post: EventMsg) {
    this.action = action
    EventBus.getDefault().post(post)
}

fun View.createEmptyBundle(label: String): Bundle = ViewUtilsKt.createEmptyBundle(this, label)
