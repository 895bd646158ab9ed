package utils

import app.text.TextManager
import text.StringKey

/** The app's texts by key, read from TextManager's dictionaries. */
object StringHolder {

    fun getString(key: StringKey): String = TextManager.TextLookup.getText(key)
}
