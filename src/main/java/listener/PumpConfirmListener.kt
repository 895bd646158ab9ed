package listener

import com.lorrotor.homgar.ui.fragment.device.HTP115FRF.HTP115FRFFragment

/** The picked watering duration (seconds) starts the HTP115 pump. */
class PumpConfirmListener(private val fragment: HTP115FRFFragment) : (Int) -> Unit {
    override fun invoke(duration: Int) {
        fragment.getPresenter().setPumpMode(fragment.mid, fragment.addr, fragment.subDevice?.sid, 1, duration)
    }
}
