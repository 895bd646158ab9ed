package controller

import android.os.Bundle
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerFirmwareFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * Confirm in BleControllerFragment's firmware upgrade prompt: the prompt closes and the
 * controller's firmware screen opens for the device the screen shows (its "id" argument,
 * "mid_addr" or "mid_addr_port").
 */
class NotifyConfirmListener(private val fragment: BleControllerFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        val parts = fragment.arguments?.getString("id")?.split("_") ?: return
        if (parts.size < 2) return
        val args = Bundle()
        args.putString("MID", parts[0])
        args.putInt("addr", parts[1].toInt())
        val firmwareFragment = BleControllerFirmwareFragment()
        firmwareFragment.arguments = args
        fragment.startFragment(firmwareFragment)
    }
}
