package events

import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.msg.EventMsg

/** A message for the one screen named target. */
object MsgBuilder {
    @JvmStatic
    fun createTargetMsg(target: String): EventMsg = UtilityHelper.createEventMsg(target)

    @JvmStatic
    fun forTarget(target: String): EventMsg = createTargetMsg(target)
}
