package events

import app.dispatch2.EventMsgFactory
import com.lorrotor.homgar.msg.EventMsg

/** A message for the one screen named target. */
object MsgBuilder {
    @JvmStatic
    fun createTargetMsg(target: String): EventMsg = EventMsgFactory.createTargetMsg(target)

    @JvmStatic
    fun forTarget(target: String): EventMsg = createTargetMsg(target)
}
