package app.text

import text.StringKey

/** The app's texts by key, read from TextManager's dictionaries. */
object StringLookup {

    @JvmStatic
    fun getText(key: StringKey): String = TextManager.TextLookup.getText(key)

    @JvmStatic
    fun get(key: StringKey): String = getText(key)
}
