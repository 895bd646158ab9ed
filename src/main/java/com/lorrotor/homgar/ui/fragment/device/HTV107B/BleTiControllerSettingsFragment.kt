package com.lorrotor.homgar.ui.fragment.device.HTV107B

import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import contract.BleTiControllerView
import language.HintTextProvider
import language.StringKey
import presenters.BleTiControllerPresenter
import toast.ToastHolder

class BleTiControllerSettingsFragment : BaseMvpFragment<BleTiControllerPresenter>(), BleTiControllerView {
    var mainDevice: MainDevice? = null
    var controllerDevice: SubDevice? = null
    var subDevice: SubDevice? = null
    var deviceMid: String = ""
    /**
     * -1 stays until an address is assigned, and it is passed as given to the sub device lookup.
     */
    var subDeviceAddr: Int = -1
    var firstLoad: Boolean = true
    var isActive: Boolean = false
    var deleting: Boolean = false
    var countdownThread: DelayedCallbackThread? = null

    var imageButton1: ImageButton? = null
    var imageButton2: ImageButton? = null
    var imageButton3: ImageButton? = null
    var imageView1: ImageView? = null
    var imageView2: ImageView? = null
    var imageView3: ImageView? = null
    var imageView4: ImageView? = null
    var textView1: TextView? = null
    var textView2: TextView? = null
    var textView3: TextView? = null
    var textView4: TextView? = null
    var itemLayout1: RelativeLayout? = null
    var textView5: TextView? = null
    var itemLayout2: RelativeLayout? = null
    var itemLayout3: RelativeLayout? = null
    var itemLayout4: RelativeLayout? = null
    var textView6: TextView? = null
    var itemLayout5: RelativeLayout? = null
    var imageView5: ImageView? = null
    var textView7: TextView? = null
    var textView8: TextView? = null
    var dividerView: View? = null
    var linearLayout1: LinearLayout? = null
    var textView9: TextView? = null
    var textView10: TextView? = null
    var textView11: TextView? = null
    var textView12: TextView? = null
    var textView13: TextView? = null
    var textView14: TextView? = null
    var textView15: TextView? = null
    var itemLayout6: RelativeLayout? = null
    var itemLayout7: RelativeLayout? = null
    var itemLayout8: RelativeLayout? = null
    var itemLayout9: RelativeLayout? = null
    var itemLayout10: RelativeLayout? = null
    var itemLayout11: RelativeLayout? = null
    var itemLayout12: RelativeLayout? = null
    var textView16: TextView? = null
    var textView17: TextView? = null
    var textView18: TextView? = null
    var textView19: TextView? = null
    var textView20: TextView? = null
    var textView21: TextView? = null
    var textView22: TextView? = null
    var imageView6: ImageView? = null
    var imageView7: ImageView? = null
    var imageView8: ImageView? = null
    var imageView9: ImageView? = null
    var imageView10: ImageView? = null
    var imageView11: ImageView? = null
    var imageView12: ImageView? = null
    var linearLayout2: LinearLayout? = null
    var textView23: TextView? = null
    var textView24: TextView? = null
    var textView25: TextView? = null
    var textView26: TextView? = null
    var textView27: TextView? = null
    var textView28: TextView? = null
    var textView29: TextView? = null
    var itemLayout13: RelativeLayout? = null
    var itemLayout14: RelativeLayout? = null
    var itemLayout15: RelativeLayout? = null
    var itemLayout16: RelativeLayout? = null
    var itemLayout17: RelativeLayout? = null
    var itemLayout18: RelativeLayout? = null
    var itemLayout19: RelativeLayout? = null
    var textView30: TextView? = null
    var textView31: TextView? = null
    var textView32: TextView? = null
    var textView33: TextView? = null
    var textView34: TextView? = null
    var textView35: TextView? = null
    var textView36: TextView? = null
    var imageView13: ImageView? = null
    var imageView14: ImageView? = null
    var imageView15: ImageView? = null
    var imageView16: ImageView? = null
    var imageView17: ImageView? = null
    var imageView18: ImageView? = null
    var imageView19: ImageView? = null
    var linearLayout3: LinearLayout? = null
    var textView37: TextView? = null
    var textView38: TextView? = null
    var textView39: TextView? = null
    var textView40: TextView? = null
    var textView41: TextView? = null
    var textView42: TextView? = null
    var textView43: TextView? = null
    var itemLayout20: RelativeLayout? = null
    var itemLayout21: RelativeLayout? = null
    var itemLayout22: RelativeLayout? = null
    var textView44: TextView? = null
    var textView45: TextView? = null
    var textView46: TextView? = null
    var textView47: TextView? = null
    var textView48: TextView? = null
    var textView49: TextView? = null
    var textView50: TextView? = null
    var imageView20: ImageView? = null
    var imageView21: ImageView? = null
    var imageView22: ImageView? = null
    var imageView23: ImageView? = null
    var imageView24: ImageView? = null
    var imageView25: ImageView? = null
    var imageView26: ImageView? = null
    var linearLayout4: LinearLayout? = null
    var textView51: TextView? = null
    var textView52: TextView? = null
    var textView53: TextView? = null
    var textView54: TextView? = null
    var textView55: TextView? = null
    var textView56: TextView? = null
    var textView57: TextView? = null
    var itemLayout23: RelativeLayout? = null
    var itemLayout24: RelativeLayout? = null
    var itemLayout25: RelativeLayout? = null
    var textView58: TextView? = null
    var textView59: TextView? = null
    var textView60: TextView? = null
    var textView61: TextView? = null
    var textView62: TextView? = null
    var textView63: TextView? = null
    var textView64: TextView? = null
    var imageView27: ImageView? = null
    var imageView28: ImageView? = null
    var imageView29: ImageView? = null
    var imageView30: ImageView? = null
    var imageView31: ImageView? = null
    var imageView32: ImageView? = null
    var imageView33: ImageView? = null

    // Runs the callback after a two-second countdown unless interrupted first.
    class DelayedCallbackThread(
        val callback: () -> Unit
    ) : Thread() {
        var cancelled = false
        var remainingSeconds: Int = 2

        override fun interrupt() {
            super.interrupt()
            // The flag is set as well as the thread interrupt because the sleep in run() ignores
            // interrupts and only this flag stops the countdown.
            cancelled = true
        }

        override fun run() {
            // With remainingSeconds at 2 this sleeps twice for 1000 ms, so the callback fires
            // about 2 s after start().
            while (remainingSeconds > 0) {
                if (cancelled) return

                // SystemClock.sleep does not end early on interrupt(), so a cancel is only seen
                // after the current one-second wait finishes.
                SystemClock.sleep(1000L)
                remainingSeconds -= 1
            }

            // Checked again after the loop because a cancel during the last sleep would otherwise
            // still run the callback.
            if (!cancelled) callback()
        }
    }

    // Checks the home permission and that the device is online or the gateway enabled;
    // shows a toast when the device cannot be controlled.
    private fun canControlDevice(): Boolean {
        // A null home gives false on both checks, so control is refused when no home is loaded.
        val canControlPermission = Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
        if (!canControlPermission) return false

        mainDevice?.let { mainDevice ->
            if (mainDevice.modelCode == 0) {
                // A modelCode of 0 is judged by the sub device's own state; any other model is
                // judged by the gateway's enabled flag.
                val subDevice = Business.getSubDevicePanel(Business.deviceList, deviceMid, subDeviceAddr, 1, 0)
                // The != true test also treats a missing sub device, or a null isTakeOn, as
                // offline.
                if (subDevice?.isTakeOn != true) {
                    val text = HintTextProvider.getText(StringKey.DEVICE_OFFLINE)
                    // The toast is shown only while at least one activity is counted as running
                    // and the hint text is not empty.
                    if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                        // Any earlier toast is cancelled first so that repeated taps replace the
                        // message instead of queueing more.
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return false
                }
            } else {
                if (mainDevice.enabled != 1) {
                    val text = HintTextProvider.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return false
                }
            }

            return true
        }

        // Reached only when mainDevice is null, and no toast is shown in that case.
        return false
    }

    // Sends the edited settings to the device only if name, port description or param changed.
    private fun syncSettingsWithDevice() {
        // If both objects are null every field matches, so this reports no changes rather than
        // returning silently.
        if (subDevice?.name == controllerDevice?.name &&
            subDevice?.portDescribe == controllerDevice?.portDescribe &&
            subDevice?.param == controllerDevice?.param
        ) {
            notifyNoChanges()
            return
        }

        // Null here returns without sending anything and without notifying the view.
        val edited = subDevice ?: return
        val original = controllerDevice ?: return
        // An empty hid or iotId is passed on when the home or main device is missing; nothing here
        // rejects it.
        val hid = Business.mHome?.hid ?: ""
        val iotId = mainDevice?.iotId ?: ""
        syncResult = presenter.updateSubDevice(hid, iotId, edited, original)
    }

    companion object {
        @JvmField
        val requestCode = 0
    }
}
