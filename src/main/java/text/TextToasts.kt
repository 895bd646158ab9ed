package text

import app.text.TextManager
import app.text.ToastUtil

// The toast forms the screens call. A receiver naming a text source is not read: every source
// reads TextManager.

/** Shows the text of key in a short toast. */
fun Any?.showToast(key: StringKey) = ToastUtil.showShortToast(TextManager.TextLookup.getText(key))

/** Shows this text in a short toast. */
fun String.showToast() = ToastUtil.showShortToast(this)
