package language

import app.text.TextManager
import org.json.JSONObject
import text.StringKey

/** The app's texts by key and the loaded text dictionaries, read from TextManager. */
object StringManager {

    fun resolve(key: StringKey): String = TextManager.TextLookup.getText(key)

    fun getText(key: StringKey): String = resolve(key)

    fun getValByString(key: StringKey): String = resolve(key)

    /** The text dictionary of the current language (null until loaded). */
    val textJson: JSONObject?
        get() = TextManager.globalText

    /** The English text dictionary, the fallback of a missing text (null for English itself). */
    val englishTextJson: JSONObject?
        get() = TextManager.englishText
}
