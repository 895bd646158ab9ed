package helper

import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import text.StringKey

/** Fills and shows hint dialogs by text key (see DialogUtils). */
object DialogHelper {

    @JvmStatic
    fun setMessage(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun setHintMessage(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun setHintText(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun showHint(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun showHintDialog(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = DialogUtils.setMessage(source, key, builder)

    /** Shows the dialog with one button labelled with the text of buttonKey. */
    @JvmStatic
    @JvmOverloads
    fun showWithButton(buttonKey: StringKey, builder: HintDialog.DialogBuilder, center: Boolean = false) =
        DialogUtils.showHintDialog(buttonKey, builder, center)

    @JvmStatic
    fun showPositiveButton(buttonKey: StringKey, builder: HintDialog.DialogBuilder, center: Boolean) =
        DialogUtils.showHintDialog(buttonKey, builder, center)

    @JvmStatic
    fun showConfirm(buttonKey: StringKey, builder: HintDialog.DialogBuilder, center: Boolean) =
        DialogUtils.showHintDialog(buttonKey, builder, center)
}
