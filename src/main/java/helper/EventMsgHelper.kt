package helper

import app.dispatch2.EventMsgFactory
import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg

/** EventBus messages: making them, testing their mode, posting them with an action. */
object EventMsgHelper {

    @JvmStatic
    fun create(target: String): EventMsg = EventMsgFactory.createTargetMsg(target)

    /** True when the message is in mode ("multi" or "single"); paramName names the argument checked. */
    @JvmStatic
    fun isType(msg: EventMsg, paramName: String, mode: String): Boolean = ViewUtilsKt.matchesMode(msg, paramName, mode)

    @JvmStatic
    fun matches(msg: EventMsg, paramName: String, mode: String): Boolean = isType(msg, paramName, mode)

    @JvmStatic
    fun matchesMode(msg: EventMsg, paramName: String, mode: String): Boolean = isType(msg, paramName, mode)

    @JvmStatic
    fun setActionAndPost(msg: EventMsg, action: Action, post: EventMsg) = EventMsgFactory.setActionAndPost(msg, action, post)

    @JvmStatic
    fun sendWithAction(msg: EventMsg, action: Action, post: EventMsg) = EventMsgFactory.setActionAndPost(msg, action, post)
}
