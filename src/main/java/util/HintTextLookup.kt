package util

import app.text.TextManager
import text.StringKey

/** The app's texts by key and the add-device hints, read from TextManager's dictionaries. */
object HintTextLookup {

    fun getString(key: StringKey): String = TextManager.TextLookup.getText(key)

    /** The add-device timeout hint of a gateway code; type 1 is the AP way, 2 the LAN way. */
    fun getHint(type: Int, code: String): String = TextManager.TextLookup.getAddDeviceTimeoutHint(type, code)

    /** The text of an add-device error code. */
    fun getErrorText(code: Int): String = TextManager.TextLookup.getAddDeviceErrText(code)
}
