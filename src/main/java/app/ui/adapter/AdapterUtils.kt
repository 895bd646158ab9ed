package app.ui.adapter

import android.widget.TextView
import app.text.TextManager
import text.StringKey

/** Puts the text of a key on a list row's view; the source names the caller's text source. */
object AdapterUtils {
    @JvmStatic
    fun setText(source: Any?, key: StringKey, view: TextView) {
        view.text = TextManager.TextLookup.getText(key)
    }
}
