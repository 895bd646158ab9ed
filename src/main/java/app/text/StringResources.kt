package app.text

import android.widget.TextView
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import org.json.JSONObject
import text.StringKey

/**
 * The app's texts by key, read from TextManager's dictionaries, with the shortcuts the screens
 * use to put a text on a view or in a toast. lookup, defaultLookup, instance, StringLookup,
 * Lookup, TextLookup and Companion all answer the same texts.
 */
object StringResources {

    @JvmStatic
    fun getText(key: StringKey): String = TextManager.TextLookup.getText(key)

    @JvmStatic
    fun getString(key: StringKey): String = getText(key)

    object StringLookup {
        @JvmStatic
        fun getText(key: StringKey): String = StringResources.getText(key)

        @JvmStatic
        fun get(key: StringKey): String = getText(key)

        fun getString(key: StringKey): String = getText(key)

        fun text(key: StringKey): String = getText(key)

        operator fun invoke(key: StringKey): String = getText(key)
    }

    object Lookup {
        @JvmStatic
        fun getText(key: StringKey): String = StringResources.getText(key)
    }

    object TextLookup {
        @JvmStatic
        fun getText(key: StringKey): String = StringResources.getText(key)
    }

    object Companion {
        @JvmStatic
        fun getText(key: StringKey): String = StringResources.getText(key)
    }

    /** The lookup the screens read texts through (the text helpers take any source). */
    @JvmField
    val lookup = StringLookup

    @JvmField
    val defaultLookup = StringLookup

    @JvmField
    val instance = StringLookup

    @JvmStatic
    fun getLookup(): StringLookup = StringLookup

    operator fun invoke(key: StringKey): String = getText(key)

    operator fun get(key: StringKey): String = getText(key)

    fun setTextFromResult(key: StringKey, view: TextView) {
        view.text = getText(key)
    }

    fun bindButtonText(key: StringKey, view: TextView) = setTextFromResult(key, view)

    fun setHintText(key: StringKey, builder: HintDialog.DialogBuilder) {
        builder.setHintText(getText(key))
    }

    fun showToast(key: StringKey) = ToastUtil.showShortToast(getText(key))

    fun showHint(key: StringKey) = showToast(key)

    fun dispatchResult(key: StringKey) = showToast(key)

    /** Loads the dictionaries the first time and reloads them later; callback runs when loaded. */
    fun loadLanguage(callback: () -> Unit) = TextManager.lookup.ensureLoaded { callback() }

    /** Reloads the dictionaries, for example after the language changed. */
    fun refreshLanguage(callback: () -> Unit) = TextManager.lookup.reload { callback() }

    fun getProductColumnText(column: Int?): String = TextManager.TextLookup.getProductColumnText(column)

    fun getTextByCode(column: Int?): String = getProductColumnText(column)

    fun getProductText(code: String): String = TextManager.TextLookup.getProductText(code) ?: ""

    fun getWebTextJson(fields: String): String = TextManager.TextLookup.getWebTextJson(fields)

    val textJson: JSONObject?
        get() = TextManager.globalText

    val privateTextJson: JSONObject?
        get() = TextManager.globalPrivateText

    val englishTextJson: JSONObject?
        get() = TextManager.englishText

    val englishPrivateTextJson: JSONObject?
        get() = TextManager.englishPrivateText
}
