package helper

import app.text.TextManager
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import org.json.JSONObject
import text.StringKey

/**
 * Puts texts by key into a hint dialog being built. The first argument names the text source the
 * caller reads (every one of them reads TextManager), so it is not used.
 */
object DialogUtils {

    private fun text(key: StringKey): String = TextManager.TextLookup.getText(key)

    /** The dialog's hint (its message) is the text of key. */
    @JvmStatic
    fun setMessage(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = builder.setHintText(text(key))

    @JvmStatic
    fun setContent(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    @JvmStatic
    fun applyText(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    @JvmStatic
    fun applyContent(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    @JvmStatic
    fun setHintContent(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    @JvmStatic
    fun setHintText(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    @JvmStatic
    fun setHint(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    @JvmStatic
    fun setHintMessage(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    @JvmStatic
    fun setHintFromKey(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    @JvmStatic
    fun setLocalizedContent(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    @JvmStatic
    fun setDialogText(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    @JvmStatic
    fun setDialogContent(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = setMessage(source, key, builder)

    /** The dialog's title is the text of key. */
    @JvmStatic
    fun setTitle(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = builder.setTitle(text(key))

    /**
     * Shows the dialog with one button labelled with the text of buttonKey; center keeps a
     * multi-line hint centred.
     */
    @JvmStatic
    fun showHintDialog(buttonKey: StringKey, builder: HintDialog.DialogBuilder, center: Boolean) {
        builder.setSingleButtonText(text(buttonKey))
        builder.fitHintGravity(center).show()
    }

    /** A JSON body that starts with one pair. */
    @JvmStatic
    fun buildParams(name: String, value: Any?): JSONObject = JSONObject().put(name, value)
}
