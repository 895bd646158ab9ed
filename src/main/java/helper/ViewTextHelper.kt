package helper

import android.widget.TextView
import app.text.TextManager
import text.StringKey

/** Texts of the login screens' views. */
object ViewTextHelper {

    /** Shows the text of key in the view; [source] is the text source the caller holds (TextManager). */
    @JvmStatic
    fun setTextFromResult(source: Any?, key: StringKey, view: TextView) {
        view.text = TextManager.TextLookup.getText(key)
    }
}
