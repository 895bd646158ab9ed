package event

import android.content.DialogInterface
import com.lorrotor.homgar.ui.widget.dialog.ToastDialog

/**
 * However a ToastDialog closes, its countdown stops: dismiss() ends the countdown thread (a
 * second dismiss of a closed dialog does nothing more).
 */
class ToastDismissListener(private val toastDialog: ToastDialog) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        toastDialog.dismiss()
    }
}
