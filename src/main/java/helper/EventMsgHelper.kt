package helper

import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg

/** EventBus messages: testing their mode, posting them with an action. */
object EventMsgHelper {

    /** True when the message is in mode ("multi" or "single"); paramName names the argument checked. */
    @JvmStatic
    fun isType(msg: EventMsg, paramName: String, mode: String): Boolean = ViewUtilsKt.matchesMode(msg, paramName, mode)

    @JvmStatic
    fun sendWithAction(msg: EventMsg, action: Action, post: EventMsg) = ViewUtilsKt.setActionAndPost(msg, action, post)
}
