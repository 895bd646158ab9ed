package i18n

import android.widget.TextView
import app.text.TextManager
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import text.StringKey

/**
 * The app's texts by key, read from TextManager's dictionaries. stringManager, manager,
 * stringResolver, instance, current, Companion and StringResolver all answer the same texts.
 */
object Strings {

    fun getString(key: StringKey): String = TextManager.TextLookup.getText(key)

    fun resolve(key: StringKey): String = getString(key)

    operator fun get(key: StringKey): String = getString(key)

    fun getText(key: StringKey): String = getString(key)

    fun showText(key: StringKey, view: TextView) {
        view.text = getString(key)
    }

    /** Puts the text of key as the hint of the dialog being built. */
    fun applyHint(key: StringKey, builder: HintDialog.DialogBuilder) {
        builder.setHintText(getString(key))
    }

    /** The web page texts named in fields, as JSON. */
    fun getLangJson(fields: String): String = TextManager.TextLookup.getWebTextJson(fields)

    fun resolveLangConfig(fields: String): String = getLangJson(fields)

    /** The pairing hint that names the gateway and the device being paired to it. */
    fun getStringByCompare(gatewayName: String, deviceName: String): String =
        pairingHint(gatewayName, deviceName)

    internal fun pairingHint(gatewayName: String, deviceName: String): String {
        val text = getString(StringKey.ADD_CHILD_PREPARE_HINT)
        return try {
            String.format(text, gatewayName, deviceName)
        } catch (e: java.util.IllegalFormatException) {
            text
        }
    }

    object StringResolver {
        fun getString(key: StringKey): String = Strings.getString(key)

        fun resolve(key: StringKey): String = Strings.getString(key)

        fun get(key: StringKey): String = Strings.getString(key)
    }

    val stringManager: Strings
        get() = this

    val manager: Strings
        get() = this

    val stringResolver: Strings
        get() = this

    val instance: Strings
        get() = this

    val current: Strings
        get() = this

    val Companion: Strings
        get() = this
}
