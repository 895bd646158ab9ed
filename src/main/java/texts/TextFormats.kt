package texts

import app.text.TextManager
import text.StringKey

/** Number-and-unit texts ("5" + "min"). */
object TextFormats {

    /**
     * Appends the unit text of [unitKey] to the number already in [builder] and returns the whole
     * text. [source] names the text source the caller holds; every source reads TextManager.
     */
    @JvmStatic
    fun appendUnit(source: Any?, unitKey: StringKey, builder: StringBuilder): String =
        builder.append(TextManager.TextLookup.getText(unitKey)).toString()
}
