/*
 * A centered dialog where the user types a tariff value into a text field with a localized title,
 * hint and buttons. The dialog passes itself to a text watcher on the field and to a cancel action
 * on the cancel button. inputEdit and confirmButton are @JvmField so that code working from the
 * dialog reads them as plain fields. Nothing here binds the confirm button. The builder only
 * constructs the dialog.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.dialog.TariffInputCancelAction
import app.dialog.TariffInputTextWatcher
import text.StringKey
import app.text.TextManager
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import app.ui.ClickBinder

class TariffInputDialog(context: Context) : BaseDialog(context) {

    val mContext: Context
    val nameText: TextView
    @JvmField val inputEdit: EditText
    val cancelButton: TextView
    @JvmField val confirmButton: TextView
    val divider: View

    init {
        // The constructor's context is kept so it can be used after init.
        this.mContext = context
        setContentView(R.layout.dialog_tariff_input)
        // Unlike the bottom-sheet dialogs, this one is centered and has no window animation set.
        window?.setGravity(Gravity.CENTER)
        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params

        nameText = findViewById(R.id.tvName)
        inputEdit = findViewById(R.id.editText)
        cancelButton = findViewById(R.id.btnCancel)
        confirmButton = findViewById(R.id.btnConfirm)
        divider = findViewById(R.id.line)

        TextManager.lookup.setTextFromResult(StringKey.DEVICE_TARIFF, nameText)
        cancelButton.text = TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)
        confirmButton.text = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
        inputEdit.hint = TextManager.getText(StringKey.ENTER_TARIFF_VALUE_HINT)

        // Each edit to the field is reported to a watcher that holds this dialog.
        inputEdit.addTextChangedListener(TariffInputTextWatcher(this))
        ClickBinder.bind(cancelButton, TariffInputCancelAction(this))
    }

    class DialogBuilder(context: Context) {
        @JvmField val dialog = TariffInputDialog(context)
    }
}
