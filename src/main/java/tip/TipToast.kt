package tip

import app.text.TextManager
import app.text.ToastUtil
import text.StringKey

/** Shows the text of a key in a short toast; the source names the caller's text source. */
object TipToast {
    @JvmStatic
    fun show(source: Any?, key: StringKey) = ToastUtil.showShortToast(TextManager.TextLookup.getText(key))
}
