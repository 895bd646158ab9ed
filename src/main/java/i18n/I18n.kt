package i18n

import app.text.TextManager
import text.StringKey

/** The app's texts by key and by error code, read from TextManager's dictionaries. */
object I18n {

    fun getString(key: StringKey): String = TextManager.TextLookup.getText(key)

    fun getText(key: StringKey): String = getString(key)

    fun resolve(key: StringKey): String = getString(key)

    /** The text of a server error code. */
    fun resolveCode(code: Int): String = TextManager.TextLookup.getErrorCodeText(code)

    val Companion: I18n
        get() = this
}
