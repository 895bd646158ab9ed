package app.irrigation

import android.widget.CompoundButton
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4AutoFlushingFragment

/**
 * The auto-flushing screen's suspend check box: while it is checked the duration and volume values
 * are greyed, as initView shows them for the stored state, to match the pickers that stay closed.
 */
class StartIrrigationCheckListener(
    private val fragment: HTV113FRF_V4AutoFlushingFragment
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val color = fragment.appContext.resources.getColor(if (isChecked) R.color.color_999999 else R.color.color_666666)
        fragment.volumeText.setTextColor(color)
        fragment.durationText.setTextColor(color)
    }
}
