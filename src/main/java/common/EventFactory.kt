package common

import app.dispatch2.EventMsgFactory
import com.lorrotor.homgar.msg.EventMsg

/** Makes EventBus messages (see EventMsgFactory). */
object EventFactory {

    @JvmStatic
    fun create(mode: String): EventMsg = EventMsgFactory.create(mode)
}
