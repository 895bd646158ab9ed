package listener

import com.lorrotor.homgar.ui.fragment.device.HTP115FRF.HTP115FRFFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/** Confirm of the "is watering" hint on the HTP115 panel: stops the pump. */
class HintConfirmListener(private val fragment: HTP115FRFFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        fragment.getPresenter().setPumpMode(fragment.mid, fragment.addr, fragment.subDevice?.sid, 0, 0)
    }
}
