package util

import android.widget.TextView
import app.text.TextManager
import text.StringKey

/** The app's texts by key, read from TextManager's dictionaries. */
object StringResolver {

    fun resolve(key: StringKey): String = TextManager.TextLookup.getText(key)

    fun getString(key: StringKey): String = resolve(key)

    fun get(key: StringKey): String = resolve(key)

    fun applyText(key: StringKey, view: TextView) {
        view.text = resolve(key)
    }

    /** The hint of a warning (alert) code. */
    fun getAlertHint(code: Int): String = TextManager.TextLookup.getWarningCodeText(code)
}
