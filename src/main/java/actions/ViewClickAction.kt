package actions

import android.view.View
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.fragment.device.TariffItemSettingsFragment

/**
 * The start-time row of TariffItemSettingsFragment ([index] 3): closes the end-time picker and
 * opens or closes the start-time picker, its chevron at 90 degrees when open and 0 when closed
 * (the end-time row works the same way the other way round).
 */
class ViewClickAction(private val fragment: TariffItemSettingsFragment, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val root = fragment.requireView()
        root.findViewById<View>(R.id.tpEndTime).visibility = View.GONE
        root.findViewById<View>(R.id.ivChevron3).rotation = 0f
        val startPicker = root.findViewById<View>(R.id.tpStartTime)
        val startChevron = root.findViewById<View>(R.id.ivChevron2)
        if (startPicker.visibility == View.GONE) {
            startPicker.visibility = View.VISIBLE
            startChevron.rotation = 90f
        } else {
            startPicker.visibility = View.GONE
            startChevron.rotation = 0f
        }
    }
}
