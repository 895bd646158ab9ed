/*
 * Builds a centred, full-width version-update dialog with a hint text, cancel, confirm and ignore
 * buttons, a divider and an ignore row. Only the cancel button is labelled and wired here, through
 * VersionUpdateDismissListener. The other views are exposed as fields, and DialogBuilder only
 * creates the dialog and exposes it for callers to configure.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.VersionUpdateDismissListener
import com.lorrotor.homgar.R
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder

class VersionUpdateDialog(context: Context) : BaseDialog(context) {
    @JvmField val hintText: TextView
    val cancelButton: TextView
    val divider: View
    val confirmButton: TextView
    val ignoreButton: TextView
    val ignoreLayout: LinearLayout

    init {
        setContentView(R.layout.dialog_version_update)

        window?.setGravity(Gravity.CENTER)
        window?.setWindowAnimations(R.style.dialog_animation)
        val attributes = window?.attributes
        // Only the width is changed; the height keeps the window's existing value.
        attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = attributes
        this.hintText = findViewById(R.id.tvHint)
        this.cancelButton = findViewById(R.id.btnCancel)
        this.divider = findViewById(R.id.vLine)
        this.confirmButton = findViewById(R.id.btnConfirm)
        this.ignoreButton = findViewById(R.id.btnIgnore)
        this.ignoreLayout = findViewById(R.id.llIgnore)
        val textManager = TextManager.lookup
        this.cancelButton.text = textManager.getText(StringKey.BUTTON_CANCEL_TEXT)

        ClickBinder.setOnClick(this.cancelButton, VersionUpdateDismissListener(this))
    }

    class DialogBuilder(context: Context) {
        @JvmField val dialog: VersionUpdateDialog = VersionUpdateDialog(context)
    }
}
