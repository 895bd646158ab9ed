package a4

import app.dispatch2.EventMsgFactory
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg

/** Sets the action of a message and posts a message on the EventBus. */
object EventBusHelper {
    @JvmStatic
    fun post(msg: EventMsg, action: Action, post: EventMsg) = EventMsgFactory.setActionAndPost(msg, action, post)
}
