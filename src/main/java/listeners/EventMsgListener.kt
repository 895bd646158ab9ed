package listeners

import app.text.DpCodec

/**
 * Carried by a BLE control request (EventMsg.listener): told when the command times out, fails or
 * is sent.
 */
interface EventMsgListener {
    fun onTimeout()

    fun onError(code: DpCodec.OrderCode, errorCode: Int)

    fun onOvertime()

    fun onSuccess(status: String, isAppSend: Boolean)
}
