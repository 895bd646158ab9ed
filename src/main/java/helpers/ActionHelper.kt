package helpers

import app.dispatch2.EventMsgFactory
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg

/** Sets the action of a message and posts a message on the EventBus. */
object ActionHelper {
    @JvmStatic
    fun setActionAndPost(msg: EventMsg, action: Action, post: EventMsg) = EventMsgFactory.setActionAndPost(msg, action, post)
}
