package adapter

import app.dispatch2.EventMsgFactory
import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.msg.EventMsg

/** Messages for one screen and their mode checks. */
object EventMsgUtils {

    @JvmStatic
    fun create(target: String): EventMsg = EventMsgFactory.createTargetMsg(target)

    @JvmStatic
    fun matchesMode(msg: EventMsg, paramName: String, mode: String): Boolean = ViewUtilsKt.matchesMode(msg, paramName, mode)

    @JvmStatic
    fun matches(msg: EventMsg, paramName: String, mode: String): Boolean = matchesMode(msg, paramName, mode)

    @JvmStatic
    fun isType(msg: EventMsg, paramName: String, mode: String): Boolean = matchesMode(msg, paramName, mode)
}
