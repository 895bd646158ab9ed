/*
 * Shows a centered, full-width dialog with a title, one text field and cancel and confirm buttons,
 * configured through the nested DialogBuilder. The constructor binds EditDialogDismissListener to
 * cancel, adds a focus listener and a text watcher to the field, and wires an optional clear
 * button. The builder then replaces the button handlers, sets the hint and text, and installs
 * input filters. Many builder methods are aliases that forward to setHint, setText,
 * setConfirmListener or setAllowedChars.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import app.dialog.CharBlacklistFilter
import app.dialog.ClearButtonTextWatcher
import app.dialog.ClearTextListener
import app.dialog.EditDialogDismissListener
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import app.addauto.listeners.AccountFocusListener
import listener.bindClick

class EditDialog(context: Context) : BaseDialog(context) {
    init {
        setContentView(R.layout.dialog_edit)
        window?.let {
            it.setGravity(Gravity.CENTER)
            val params = it.attributes
            params?.width = WindowManager.LayoutParams.MATCH_PARENT
            params?.height = WindowManager.LayoutParams.WRAP_CONTENT
            window?.attributes = params
        }
    }

    val nameView: TextView = findViewById(R.id.tvName)
    val editText: EditText = findViewById(R.id.editText)

    val cancelButton: TextView = findViewById(R.id.btnCancel)
    val confirmButton: TextView = findViewById(R.id.btnConfirm)
    val divider: View = findViewById(R.id.line)
    /**
     * Stays null unless the lookup below runs, so every use goes through a safe call.
     */
    var clearButton: ImageButton? = null

    /** The title view, under the names the screens also read it by. */
    val tvTitle: TextView get() = nameView
    val titleView: TextView get() = nameView

    init {
        // Skipped when the app name is RainPoint
        if ("HomGar" != "RainPoint")
            clearButton = findViewById(R.id.btnClear)

        cancelButton.text = TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)
        confirmButton.text = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)

        cancelButton.bindClick(EditDialogDismissListener(this))
        editText.setOnFocusChangeListener(AccountFocusListener(this, 3))
        editText.addTextChangedListener(ClearButtonTextWatcher(this))

        clearButton?.bindClick(ClearTextListener(this))
    }

    class DialogBuilder(context: Context) {
        val dialog = EditDialog(context)

        /**
         * Replaces the handler bound in init with EditDialogCancelClick, and the button label is
         * left unchanged.
         */
        fun <R> setCancelListener(text: String, listener: () -> R) {
            dialog.cancelButton.bindClick(EditDialogCancelClick(this, listener))
        }

        fun <R> setConfirmListener(text: String, listener: (EditDialog, String) -> R) {
            dialog.confirmButton.text = text
            dialog.confirmButton.bindClick(EditDialogConfirmClick(listener, this))
        }

        fun setHint(text: String) {
            dialog.editText.hint = text
            // Hints longer than 29 characters are shown at 12dp through an AbsoluteSizeSpan over
            // the whole string. A 30-character hint shrinks, while a 29-character one keeps the
            // field's own size.
            if (text.length > 29) {
                val spannableString = SpannableString(text)
                val size = 12
                val ssAbsoluteSizeSpan = AbsoluteSizeSpan(size, true)
                spannableString.setSpan(ssAbsoluteSizeSpan, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) //设置字体大小
                dialog.editText.hint = SpannableString(spannableString)
            }
        }

        /** The same calls under the names other screens use. */
        fun <R> setPositiveButton(text: String, listener: (EditDialog, String) -> R) = setConfirmListener(text, listener)
        fun setEditHint(text: String) = setHint(text)
        fun setEditText(text: String) = setText(text)
        fun setContent(text: String) = setText(text)
        /**
         * Like setSeparator, this forwards to setAllowedChars, which puts the given characters
         * into a blacklist filter.
         */
        fun setForbiddenChar(vararg blockedChars: Char) = setAllowedChars(*blockedChars)
        fun setSeparator(vararg blockedChars: Char) = setAllowedChars(*blockedChars)
        fun create() = dialog.create()
        fun setSingleLine() = dialog.editText.setSingleLine()
        fun setDesc(text: String) = setHint(text)

        /**
         * Moves the cursor to the end of the new text.
         */
        fun setText(text: String) {
            dialog.editText.setText(text)
            dialog.editText.setSelection(dialog.editText.text.length)
        }

        /**
         * Replaces any filters already on the field with a CharBlacklistFilter holding the given
         * characters and a 50-character length limit.
         */
        fun setAllowedChars(vararg blockedChars: Char) {
            val filter = CharBlacklistFilter()

            filter.blockedChars = blockedChars.toList().toTypedArray()

            dialog.editText.filters = arrayOf(filter, InputFilter.LengthFilter(50))
        }

        /**
         * Stops both the back key and outside touches from cancelling the dialog.
         */
        fun disableCancel() {
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
