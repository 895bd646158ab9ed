package helper

import android.widget.TextView
import app.text.TextManager
import text.StringKey

/** Puts the text of a key on a view; the source names the caller's text source. */
object TextHelper {
    @JvmStatic
    fun setTextFromResult(source: Any?, key: StringKey, view: TextView) {
        view.text = TextManager.TextLookup.getText(key)
    }
}
