package app.percent

import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSeasonFragment
import com.lorrotor.homgar.ui.widget.dialog.PercentSelectDialog

/**
 * The percentage picked for one month in BlePlanSeasonFragment's dialog: it goes into that
 * month's byte, the season param is written again from the 12 bytes (two hex digits a month, as
 * the screen reads it) and the months are redrawn. Saving compares that param with the device's.
 */
class PercentSelectListener(
    private val fragment: BlePlanSeasonFragment,
    private val index: Int
) : PercentSelectDialog.ValueSelectedListener {

    override fun onValueSelected(value: Int) {
        val values = fragment.seasonValues ?: return
        values[index] = value.toByte()
        fragment.seasonParam = values.joinToString("") { "%02X".format(it.toInt() and 255) }
        fragment.refreshMonthViews()
    }
}
