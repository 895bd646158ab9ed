package app.helpers

import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus

/** Sets the action of a message and posts a message on the EventBus. */
object EventPoster {

    @JvmStatic
    fun setActionAndPost(msg: EventMsg, action: Action, post: EventMsg) {
        msg.action = action
        EventBus.getDefault().post(post)
    }

    @JvmStatic
    fun postWithAction(msg: EventMsg, action: Action, post: EventMsg) = setActionAndPost(msg, action, post)
}
