package adapter

import app.text.TextManager
import app.text.ToastUtil
import text.StringKey

/** Shows the text of a key in a short toast; the source argument names the caller's text source. */
object ToastHelper {

    @JvmStatic
    fun showText(source: Any?, key: StringKey) = ToastUtil.showShortToast(TextManager.TextLookup.getText(key))

    @JvmStatic
    fun showResultTextToast(source: Any?, key: StringKey) = showText(source, key)
}
