package listener

import android.os.Bundle
import app.dialog.DurationPickerDialog
import com.lorrotor.homgar.ui.fragment.device.HTV107B.BleTiControllerPortFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleMistModeSettingsFragment

/**
 * A tap on the mist values of BleTiControllerPortFragment's irrigation dialog opens the BLE mist
 * mode settings for the screen's port (launcher_type 1, as the Wi-Fi port screen does), then
 * dismisses the dialog.
 */
class IrrigationCallback(
    private val fragment: BleTiControllerPortFragment,
    private val dialog: DurationPickerDialog
) : () -> Unit {
    override fun invoke() {
        // With no sub device nothing is opened, but the dialog is still dismissed.
        fragment.subDevice?.let { device ->
            val bundle = Bundle()
            bundle.putString("data", device.getPortParamByPort(fragment.port))
            bundle.putInt("port", fragment.port)
            bundle.putInt("launcher_type", 1)
            bundle.putString("MID", fragment.mid)
            bundle.putInt("addr", fragment.addr)
            fragment.startFragment(BleMistModeSettingsFragment().apply { arguments = bundle })
        }
        dialog.dismiss()
    }
}
