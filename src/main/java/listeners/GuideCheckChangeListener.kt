package listeners

import android.widget.CompoundButton
import com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice.AddGatewayGuideFragment

/**
 * The guide's confirmation checkbox of AddGatewayGuideFragment: Next is enabled while the step is
 * confirmed.
 */
class GuideCheckChangeListener(private val fragment: AddGatewayGuideFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        fragment.btnNext.isEnabled = isChecked
    }
}
