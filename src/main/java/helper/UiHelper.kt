package helper

import android.widget.TextView
import app.text.TextManager
import text.StringKey

/** Puts the text of a key on a view; the source argument names the caller's text source. */
object UiHelper {

    @JvmStatic
    fun showText(source: Any?, key: StringKey, view: TextView) {
        view.text = TextManager.TextLookup.getText(key)
    }
}
