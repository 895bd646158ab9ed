package ext

import app.text.TextManager
import app.text.ToastUtil
import text.StringKey

/** Shows the text of key as a short toast; [source] is the text source the caller holds (TextManager). */
fun showTextToast(source: Any?, key: StringKey) = ToastUtil.showShortToast(TextManager.getText(key))
