package callback

import android.os.Bundle
import app.dialog.DurationPickerDialog
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerPortFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleMistModeSettingsFragment

/**
 * A tap on the mist values of BleControllerPortFragment's irrigation dialog opens the BLE mist
 * mode settings for the port the screen shows (its "MID", "addr" and "port" arguments;
 * launcher_type 1, as the other port screens do), then dismisses the dialog.
 */
class IrrigationDialogModeListener(
    private val fragment: BleControllerPortFragment,
    private val dialog: DurationPickerDialog
) : () -> Unit {
    override fun invoke() {
        val args = fragment.requireArguments()
        val mid = args.getString("MID", "")
        val addr = args.getInt("addr")
        val port = args.getInt("port")
        // With no sub device nothing is opened, but the dialog is still dismissed.
        Business.getSubDevice(mid, addr)?.let { device ->
            val bundle = Bundle()
            bundle.putString("data", device.getPortParamByPort(port))
            bundle.putInt("port", port)
            bundle.putInt("launcher_type", 1)
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            fragment.startFragment(BleMistModeSettingsFragment().apply { arguments = bundle })
        }
        dialog.dismiss()
    }
}
