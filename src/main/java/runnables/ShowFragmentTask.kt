/*
 * Turns one gateway-search event into changes on the AddGatewayFragment's shared state: its
 * hintDialogs, foundDevices with mAdapter and rvDevice, and pendingHintDialog. Each kind 8 hint is
 * tagged with the device's iotId and stamped with the elapsed seconds of elapsedTimer, so one
 * iotId gets at most one hint and TickTask can close it by age. Other kinds do nothing.
 */
package runnables

import app.text.TextManager
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice.AddGatewayFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import text.StringKey

/**
 * UI work of the gateway search screen, by kind. Kind 8: a new gateway answered; it joins the list
 * and a hint offers to add it (the hint's button does what a tap on its row does). Kind 7: a BLE
 * smart-config failure; its text shows in one single-button hint, replacing another text.
 */
class ShowFragmentTask(
    private val fragment: AddGatewayFragment,
    private val kind: Int,
    private val payload: Any?
) : Runnable {
    override fun run() {
        val f = fragment
        when (kind) {
            8 -> {
                val device = payload as FoundDevice
                // Only the first answer of an iotId gets a hint; a repeat still joins the list
                // below.
                if (f.hintDialogs.none { it.tag == device.iotId }) {
                    val model = GlobalModelUtils.findModelByModelName(device.name)
                    // The row's name falls back to device.name when no model matches or its
                    // displayModel is empty.
                    val name = model?.displayModel?.takeIf { it.isNotEmpty() } ?: device.name
                    val builder = HintDialog.DialogBuilder(f.getHostContext())
                    builder.setHintText(TextManager.getText(StringKey.ADD_DEVICE_HINT).replace("[device-name]", name))
                    builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_ADD_DEVICE_TEXT)) {
                        // The row is looked up by iotId when the button is tapped, not when the
                        // hint is made; a device no longer listed (-1) opens nothing.
                        f.hintDialogs.filter { dialog -> dialog.isShowing }.forEach { dialog -> dialog.dismiss() }
                        val position = f.foundDevices.indexOfFirst { found -> found.iotId == device.iotId }
                        if (position >= 0) f.mAdapter.listener?.onItemClick(position)
                    }
                    builder.dialog.tag = device.iotId
                    // hintColor holds the second the hint was made, not a colour; TickTask closes
                    // the hint 30 s later.
                    builder.dialog.hintColor = f.elapsedTimer.elapsedSeconds
                    val dialog = builder.create(false)
                    f.hintDialogs.add(dialog)
                    // While a single-button hint is in the list, the new hint waits there unshown.
                    if (f.hintDialogs.none { it.singleButtonMode }) dialog.show()
                }
                f.foundDevices.add(device)
                f.mAdapter.notifyItemInserted(f.foundDevices.size - 1)
                f.rvDevice.scrollToPosition(maxOf(f.foundDevices.size - 1, 0))
            }
            7 -> {
                val text = payload as String
                val shown = f.pendingHintDialog
                // The same text still showing is left as it is; any other text replaces the old
                // hint.
                if (shown != null && shown.isShowing && shown.hintView.text.toString() == text) return
                shown?.dismiss()
                val builder = HintDialog.DialogBuilder(f.getHostContext())
                builder.setHintText(text)
                builder.setSingleButtonListener(TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)) { it.dismiss() }
                f.pendingHintDialog = builder.create(false)
                f.pendingHintDialog?.show()
            }
        }
    }
}
