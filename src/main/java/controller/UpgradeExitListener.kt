package controller

import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * Exit in BleControllerFragment's forced firmware upgrade prompt: the device can't be used before
 * the upgrade, so the prompt closes and the device's page is left.
 */
class UpgradeExitListener(private val fragment: BleControllerFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        fragment.activity?.finish()
    }
}
