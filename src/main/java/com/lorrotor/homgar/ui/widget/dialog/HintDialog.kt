/*
 * Shows a centered, full-width message dialog with an optional title, a hint text, and cancel and
 * confirm buttons separated by a divider. The nested DialogBuilder fills in text and binds the
 * caller's callbacks, either as a two-button dialog or, by hiding cancel and the divider, as a
 * single-button one. create or fitHintGravity then returns the dialog, with the hint alignment
 * pending until layout. Many builder methods are aliases forwarding to setHintText,
 * setConfirmListener, setCancelListener or setSingleButtonListener.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView
import app.dialog.HintDialogDismissListener
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import listener.bindClick

class HintDialog(context: Context) : BaseDialog(context) {
    init {
        setContentView(R.layout.dialog_hint)
        window?.let {
            it.setGravity(Gravity.CENTER)
            val params = it.attributes
            params?.width = WindowManager.LayoutParams.MATCH_PARENT
            params?.height = WindowManager.LayoutParams.WRAP_CONTENT
            window?.attributes = params
        }
    }

    val titleView: TextView = findViewById(R.id.tvTitle)
    @JvmField val hintView: TextView = findViewById(R.id.tvHint)

    val cancelButton: TextView = findViewById(R.id.btnCancel)
    val divider: View = findViewById(R.id.vLine)
    @JvmField val confirmButton: TextView = findViewById(R.id.btnConfirm)

    /**
     * Set true only by setSingleButtonText, since setSingleButtonListener hides the same views but
     * leaves it false.
     */
    @JvmField var singleButtonMode = false

    @JvmField var hintColor: Int = 0
    /** The iotId of the found device this hint belongs to (the add-device screens dismiss by it). */
    @JvmField var tag: String = ""
    var text: String = ""

    init {
        cancelButton.text = TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)

        cancelButton.bindClick(HintDialogDismissListener(this))
    }

    class DialogBuilder(context: Context) {
        @JvmField val dialog = HintDialog(context)

        /**
         * Unlike the single-button setters, the apply-based setters return the builder for
         * chaining. The cancel label and handler set here replace those from init.
         */
        fun <R> setCancelListener(text: String, listener: (HintDialog) -> R): DialogBuilder = apply {
            dialog.cancelButton.text = text
            dialog.cancelButton.bindClick(HintDialogConfirm(this, listener))
        }

        fun <R> setConfirmListener(text: String, listener: (HintDialog) -> R): DialogBuilder = apply {
            dialog.confirmButton.text = text
            dialog.confirmButton.bindClick(HintDialogCommit(this, listener))
        }

        /**
         * Works like setConfirmListener but also sets the label color and binds
         * HintDialogCommitAlt, and it returns nothing, so it cannot be chained.
         */
        fun <R> setConfirmListenerWithColor(text: String, textColor: Int, listener: (HintDialog) -> R) {
            dialog.confirmButton.text = text
            dialog.confirmButton.setTextColor(textColor)
            dialog.confirmButton.bindClick(HintDialogCommitAlt(this, listener))
        }

        /**
         * Turns the dialog into a single confirm button that runs HintDialogDismiss rather than a
         * caller callback.
         */
        fun setSingleButtonText(text: String) {
            dialog.singleButtonMode = true
            dialog.cancelButton.visibility = View.GONE
            dialog.divider.visibility = View.GONE
            dialog.confirmButton.text = text
            dialog.confirmButton.bindClick(HintDialogDismiss(this))
        }

        /**
         * Makes the same layout change as setSingleButtonText but uses the caller's callback,
         * wrapped in HintDialogCommitBase.
         */
        fun <R> setSingleButtonListener(text: String, listener: (HintDialog) -> R) {
            dialog.cancelButton.visibility = View.GONE
            dialog.divider.visibility = View.GONE
            dialog.confirmButton.text = text
            dialog.confirmButton.bindClick(HintDialogCommitBase(this, listener))
        }

        fun setContent(text: String) = setHintText(text)
        fun <R> setNegativeButton(text: String, listener: (HintDialog) -> R) = setCancelListener(text, listener)
        fun <R> setPositiveButton(text: String, listener: (HintDialog) -> R) = setConfirmListener(text, listener)
        fun <R> setConfirmButton(text: String, listener: (HintDialog) -> R) = setConfirmListener(text, listener)
        fun <R> setSingleButton(text: String, listener: (HintDialog) -> R) = setSingleButtonListener(text, listener)
        fun <R> setButton(text: String, listener: (HintDialog) -> R) = setConfirmListener(text, listener)
        fun setMessage(text: String) = setHintText(text)
        /**
         * Only registers the gravity listener and returns the dialog, and with the default true a
         * wrapping hint stays centered.
         */
        fun create(center: Boolean = true): HintDialog = fitHintGravity(center)

        fun setHintText(text: String) {
            dialog.hintView.text = text
        }

        fun setName(text: String): DialogBuilder {
            setHintText(text)
            return this
        }

        fun setDialogCancelable(cancelable: Boolean): DialogBuilder {
            dialog.setCancelable(cancelable)
            return this
        }

        fun <R> addButton(text: String, listener: (HintDialog) -> R): DialogBuilder {
            setConfirmListener(text, listener)
            return this
        }

        fun <R> setOkButton(text: String, listener: (HintDialog) -> R) {
            setSingleButtonListener(text, listener)
        }

        /**
         * With false the window behind the dialog is not dimmed.
         */
        fun setDimBehind(dim: Boolean): HintDialog {
            // Only ever clears the dim flag, so passing true leaves the window flags as they are.
            if (!dim) dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            return dialog
        }

        fun setTitle(text: String) {
            dialog.titleView.text = text
            // An empty title is set to GONE, so it takes no space above the hint.
            if (text.isNotEmpty()) {
                dialog.titleView.visibility = View.VISIBLE
            } else {
                dialog.titleView.visibility = View.GONE
            }
        }

        fun fitHintGravity(center: Boolean): HintDialog {
            dialog.hintView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removed on the first layout pass so the alignment is decided once, from
                        // the line count at that point.
                        dialog.hintView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // With center false, a hint of two or more lines becomes left-aligned,
                        // while a single line is always centered whatever center is.
                        if (dialog.hintView.lineCount > 1) {
                            if (center)
                                dialog.hintView.gravity = Gravity.CENTER
                            else
                                dialog.hintView.gravity = Gravity.LEFT
                        } else
                            dialog.hintView.gravity = Gravity.CENTER
                    }
                }
            )
            return dialog
        }
    }
}
