package common

import app.text.TextManager
import i18n.Strings
import text.StringKey

/** The app's texts by key, read from TextManager's dictionaries, and the pairing hints. */
object HintTextProvider {

    fun getString(key: StringKey): String = TextManager.TextLookup.getText(key)

    fun string(key: StringKey): String = getString(key)

    fun getText(key: StringKey): String = getString(key)

    fun getHintText(key: StringKey): String = getString(key)

    /** The pairing hint that names the gateway and the device being paired to it. */
    fun format(gatewayName: String, deviceName: String): String = Strings.pairingHint(gatewayName, deviceName)

    /** The add-device timeout hint of a gateway code; type 1 is the AP way, 2 the LAN way. */
    fun formatString(type: Int, code: String): String = TextManager.TextLookup.getAddDeviceTimeoutHint(type, code)

    object HintTextLookup {
        fun getString(key: StringKey): String = HintTextProvider.getString(key)
    }

    val Companion: HintTextLookup
        get() = HintTextLookup

    val instance: HintTextLookup
        get() = HintTextLookup
}
