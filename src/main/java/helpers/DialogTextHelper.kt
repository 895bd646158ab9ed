package helpers

import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import helper.DialogUtils
import text.StringKey

/** Puts the text of a key into a hint dialog being built (see DialogUtils). */
object DialogTextHelper {

    @JvmStatic
    fun setMessage(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun setHint(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun setHintText(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun setHintContent(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun setContent(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun applyText(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun applyHint(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)
}
