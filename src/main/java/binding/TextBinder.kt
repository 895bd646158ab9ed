package binding

import android.widget.TextView
import app.ui.adapter.setTextFromResult
import text.StringKey

/**
 * Puts the text of a StringKey on a button. The text source the callers name is not read: every
 * source reads TextManager.
 */
object TextBinder {
    @JvmStatic
    fun bindButtonText(source: Any?, key: StringKey, view: TextView) = view.setTextFromResult(key)
}
