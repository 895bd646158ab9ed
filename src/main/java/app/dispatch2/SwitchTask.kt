package app.dispatch2

import android.content.Intent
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
import com.google.firebase.messaging.EnhancedIntentService
import org.greenrobot.eventbus.EventBus
import app.dispatch2.f3_2

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import com.google.android.gms.tasks.TaskCompletionSource
/** Runs one of several deferred actions, selected by [kind], on the captured objects. */
class SwitchTask(
    val target: Any?,
    val argument: Any?,
    val payload: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        // Each kind expects fixed types for target, argument and payload, and a mismatch throws
        // ClassCastException. Any kind other than 0 to 5 goes to the last branch.
        when (kind) {
            0 -> (target as f3_2).b(payload as v.p1_2, argument as Completer)
            1 -> {
                (target as y.f1_2).apply {
                    val previous = argument as y.f1_2.a_2?
                    val next = payload as y.f1_2.a_2
                    previous?.let { a.i(it) }
                    a.f(next)
                }
            }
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
                    // If no fragment has this name, the activity is finished instead.
                    if (hasFragment(string)) {
                        // The back stack is only popped while resumed. Otherwise the target and
                        // data2 are stored on the activity.
                        if (resumed) {
                            // Flag 0 pops down to the named entry but keeps it on the stack.
                            supportFragmentManager.popBackStackImmediate(string, 0)
                            if (event.data2 != null) {
                                EventBus.getDefault().post(UtilityHelper.createTargetMsg(string).apply {
                                    action = Action.FRAGMENT_ROUTER
                                    data1 = event.data2 as String
                                })
                            }
                        } else {
                            targetFragment = string
                            wifiFragment = event.data2 as String
                        }
                    } else finish()
                }
            }
            4 -> {
                (target as SensorStyleFragment).run {
                    // A missing home or device id is sent as an empty string.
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
                    presenter.createPendingTransaction(
                        Business.mHome?.hid?: "",
                        mainDevice?.iotId?: "",
                        style,
                        argument as SubDevice,
                        payload as String
                    )
                }
            }
            else -> {
                EnhancedIntentService.b(target as EnhancedIntentService, argument as Intent, payload as TaskCompletionSource)
            }
        }
    }
}
