package com.lorrotor.homgar.ui.widget.dialog

import android.view.View

/**
 * Click handler for the ninth date format row (list index 8): closes the dialog and hands
 * on that entry's own id.
 */
class YearMonthDayDotClick(
    private val builder: UnitSelectDialog.DialogBuilder,
    private val onSelected: (Int) -> Unit
) : (View) -> Unit {
    override fun invoke(view: View) {
        builder.dialog.dismiss()
        onSelected(builder.dateFormats[8].id)
    }
}
