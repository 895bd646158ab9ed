package util

import app.text.TextManager
import text.StringKey

/** The app's texts by key, read from TextManager's dictionaries. */
object LanguageUtil {

    fun getString(key: StringKey): String = TextManager.TextLookup.getText(key)

    fun getText(key: StringKey): String = getString(key)
}
