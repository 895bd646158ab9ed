package hint

import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import helper.DialogUtils
import text.StringKey

/** Shows a hint dialog with one button labelled with the text of buttonKey (see DialogUtils). */
object HintDialogHelper {
    @JvmStatic
    fun showConfirm(buttonKey: StringKey, builder: HintDialog.DialogBuilder, center: Boolean) =
        DialogUtils.showHintDialog(buttonKey, builder, center)
}
