package zone

import android.view.View
import com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerSettingsFragment

/**
 * The zone 1 row of TiCoreControllerSettingsFragment ([index] 0) opens or closes that zone's
 * settings; the chevron turns to 90 degrees when open and back to 0 when closed.
 */
class ZoneClickListener(private val fragment: TiCoreControllerSettingsFragment, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val content = fragment.llContent1
        when (content.visibility) {
            View.GONE -> {
                fragment.ivChevron1.rotation = 90f
                content.visibility = View.VISIBLE
            }
            View.VISIBLE -> {
                fragment.ivChevron1.rotation = 0f
                content.visibility = View.GONE
            }
        }
    }
}
