package helpers

import app.dispatch2.EventMsgFactory
import com.lorrotor.homgar.msg.EventMsg

/** EventBus messages of the device screens and services: making them and testing their mode. */
object EventHelper {

    /** A "single" message addressed to the screen or service named target. */
    @JvmStatic
    fun createTargetMsg(target: String): EventMsg = EventMsgFactory.createTargetMsg(target)

    /** True when the message is in mode ("multi" or "single"); paramName names the argument checked. */
    @JvmStatic
    fun matchesMode(msg: EventMsg, paramName: String, mode: String): Boolean = msg.mode == mode

    @JvmStatic
    fun hasType(msg: EventMsg, paramName: String, mode: String): Boolean = matchesMode(msg, paramName, mode)
}
