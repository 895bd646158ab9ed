package listeners

import tools.BleOrder

/**
 * Carried by a BLE control request (EventMsg.listener): told when the command times out or fails.
 */
interface EventMsgListener {
    fun onTimeout()

    fun onError(code: BleOrder.OrderCode, errorCode: Int)
}
