package app.dispatch2

import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg

/** Sets the action of a message and posts a message on the EventBus. */
object EventSender {
    @JvmStatic
    fun send(msg: EventMsg, action: Action, post: EventMsg) = EventMsgFactory.setActionAndPost(msg, action, post)
}
