package helper

import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import text.StringKey
import app.dialog.MiscUtils

/** Fills hint dialogs by text key. */
object DialogHelper {

    @JvmStatic
    fun setHintMessage(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) = MiscUtils.showHintDialog(source, key, builder)
}
