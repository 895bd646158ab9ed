/*
 * Wraps a deferred call as a Runnable: the constructor captures a target object, two inputs and an
 * integer kind, and run later casts them and acts on the target. Kind 2 sends Bluetooth data, kind
 * 3 routes a SmartConfigActivity's back stack, and kinds 4 and 5 ask a style fragment's presenter
 * to create a pending transaction.
 */
package app.dispatch2

import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.BleDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorStyleFragment
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFStyleFragment
import org.greenrobot.eventbus.EventBus

/** Runs one of several deferred actions, selected by [kind], on the captured objects. */
class SwitchTask(
    val target: Any?,
    val argument: Any?,
    val payload: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        // Each kind expects fixed types for target, argument and payload, and a mismatch throws
        // ClassCastException. Kinds other than 2 to 5 do nothing.
        when (kind) {
            2 -> {
                (target as BleService).run {
                    val data = argument as ByteArray
                    val device = payload as BleDevice?
                    Thread.sleep(500)
                    bluetoothManager.sendData(data, device)
                }
            }
            3 -> {
                (target as SmartConfigActivity).run {
                    val string = argument as String
                    val event = payload as EventMsg
                    // If no fragment matches the name, the activity finishes.
                    if (hasFragment(string)) {
                        if (resumed) {
                            // Flag 0 pops entries above the named one but keeps the named entry on
                            // top.
                            supportFragmentManager.popBackStackImmediate(string, 0)
                            // A router event carrying data2 is posted only when data2 is present.
                            if (event.data2 != null) {
                                EventBus.getDefault().post(UtilityHelper.createEventMsg(string).apply {
                                    action = Action.FRAGMENT_ROUTER
                                    data1 = event.data2 as String
                                })
                            }
                        } else {
                            // While the activity is not resumed, the fragment manager is left
                            // alone and both names are only stored in fields.
                            targetFragment = string
                            wifiFragment = event.data2 as String
                        }
                    } else finish()
                }
            }
            4 -> {
                (target as SensorStyleFragment).run {
                    // Missing home or main device falls back to empty ids, so the presenter always
                    // receives non-null strings.
                    presenter.createPendingTransaction(
                        Business.mHome?.hid?:"",
                        mainDevice?.iotId?:"",
                        style,
                        argument as SubDevice,
                        payload as String
                    )
                }
            }
            5 -> {
                (target as HCS008FRFStyleFragment).run{
                    // Same call as kind 4, made on an HCS008FRFStyleFragment.
                    presenter.createPendingTransaction(
                        Business.mHome?.hid?: "",
                        mainDevice?.iotId?: "",
                        style,
                        argument as SubDevice,
                        payload as String
                    )
                }
            }
        }
    }
}
