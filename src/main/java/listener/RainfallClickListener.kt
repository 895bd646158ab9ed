package listener

import android.view.View
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.ui.fragment.device.RainfallCorrectionFragment

/**
 * The rainfall row of RainfallCorrectionFragment ([index] 2) opens or closes the correction
 * wheel, its chevron at 90 degrees when open and 0 when closed. Only the home's owner or an
 * admin may edit, as the screen itself checks.
 */
class RainfallClickListener(private val fragment: RainfallCorrectionFragment, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return
        val root = fragment.requireView()
        val correction = root.findViewById<View>(R.id.rlRainfallCorrection)
        val chevron = root.findViewById<View>(R.id.ivChevron1)
        when (correction.visibility) {
            View.GONE -> {
                correction.visibility = View.VISIBLE
                chevron.rotation = 90f
            }
            View.VISIBLE -> {
                correction.visibility = View.GONE
                chevron.rotation = 0f
            }
        }
    }
}
