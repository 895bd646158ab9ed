package app.dialog

import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import text.StringKey

/** Puts the text of key as the hint of the dialog being built (the receiver is not read). */
fun Any.showHintDialog(key: StringKey, builder: HintDialog.DialogBuilder) = MiscUtils.showHintDialog(this, key, builder)
