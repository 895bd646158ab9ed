package common

import app.text.TextManager
import text.StringKey

/** The pairing hints of the add-device screens, read from TextManager's dictionaries. */
object HintTextProvider {

    /** The pairing hint that names the gateway and the device being paired to it. */
    fun format(gatewayName: String, deviceName: String): String {
        val text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
        return try {
            String.format(text, gatewayName, deviceName)
        } catch (e: java.util.IllegalFormatException) {
            text
        }
    }
}
