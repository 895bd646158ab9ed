package com.lorrotor.homgar.ui.widget.dialog

import android.view.View

/**
 * Click handler for the fifth date format row (list index 4): closes the dialog and hands
 * on that entry's own id.
 */
class MonthDayYearDashClick(
    private val builder: UnitSelectDialog.DialogBuilder,
    private val onSelected: (Int) -> Unit
) : (View) -> Unit {
    override fun invoke(view: View) {
        builder.dialog.dismiss()
        onSelected(builder.dateFormats[4].id)
    }
}
