package helper

import app.text.TextManager
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import org.json.JSONObject
import text.StringKey

/**
 * Puts a title by key into a hint dialog being built (the first argument names the text source the
 * caller reads; every one of them reads TextManager, so it is not used), and builds request bodies.
 */
object DialogUtils {

    private fun text(key: StringKey): String = TextManager.TextLookup.getText(key)

    /** The dialog's title is the text of key. */
    @JvmStatic
    fun setTitle(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = builder.setTitle(text(key))

    /** A JSON body that starts with one pair. */
    @JvmStatic
    fun buildParams(name: String, value: Any?): JSONObject = JSONObject().put(name, value)
}
