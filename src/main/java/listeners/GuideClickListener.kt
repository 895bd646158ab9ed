package listeners

import android.view.View
import com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice.AddGatewayGuideFragment

/**
 * A tap on the row around the guide's checkbox of AddGatewayGuideFragment ([mode] 0) toggles the
 * checkbox, as a tap on the box itself does.
 */
class GuideClickListener(private val fragment: AddGatewayGuideFragment, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.cbGuide.isChecked = !fragment.cbGuide.isChecked
    }
}
