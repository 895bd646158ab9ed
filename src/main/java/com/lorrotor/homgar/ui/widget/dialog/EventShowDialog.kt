/*
 * Shows a centered, full-width dialog with a title, a hint text and cancel and confirm buttons,
 * with cancel bound to EventDialogDismissListener from the start. The nested DialogBuilder sets
 * the title and can reduce the buttons to a single confirm button. Its fitHintGravity chooses the
 * hint alignment once the text has been laid out.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.dialog.EventDialogDismissListener
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import listener.bindClick

class EventShowDialog(context: Context) : BaseDialog(context) {
    init {
        setContentView(R.layout.dialog_event_show)
        window?.let {
            it.setGravity(Gravity.CENTER)
            val params = it.attributes
            params?.width = WindowManager.LayoutParams.MATCH_PARENT
            params?.height = WindowManager.LayoutParams.WRAP_CONTENT
            window?.attributes = params
        }
    }

    val titleView = findViewById<TextView>(R.id.tvTitle)
    val hintView = findViewById<TextView>(R.id.tvHint)

    val buttonLayout = findViewById<ConstraintLayout>(R.id.llButton)
    val cancelButton = findViewById<TextView>(R.id.btnCancel)
    val confirmButton = findViewById<TextView>(R.id.btnConfirm)

    init {
        cancelButton.text = TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)

        cancelButton.bindClick(EventDialogDismissListener(this))
    }

    class DialogBuilder(context: Context) {
        val dialog = EventShowDialog(context)

        /**
         * Hides cancel so confirm stands alone, then labels confirm and binds
         * EventShowDismissAction to it.
         */
        fun setSingleButton(text: String) {
            dialog.cancelButton.visibility = View.GONE
            dialog.confirmButton.text = text
            dialog.confirmButton.bindClick(EventShowDismissAction(this))
        }

        fun setTitle(text: String) {
            dialog.titleView.text = text
        }

        fun fitHintGravity(): EventShowDialog {
            // Gravity depends on lineCount, which is known only after layout, so the decision
            // waits for a global layout pass.
            dialog.hintView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removed on its first call so the alignment is set once: a hint wrapping
                        // to two or more lines is left-aligned, and a single line is centered.
                        dialog.hintView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        if (dialog.hintView.lineCount > 1)
                            dialog.hintView.gravity = Gravity.LEFT
                        else
                            dialog.hintView.gravity = Gravity.CENTER
                    }
                }
            )
            return dialog
        }
    }

}
