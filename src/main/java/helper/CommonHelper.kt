package helper

import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.msg.EventMsg

/** Rights in the current home and the message shortcuts of the settings screens. */
object CommonHelper {

    /** The user's right code in the current home (1: manager). */
    @JvmStatic
    fun getRightCode(business: Business): Int = business.mHome?.rightCode ?: 0

    @JvmStatic
    fun tagEquals(msg: EventMsg, paramName: String, mode: String): Boolean = ViewUtilsKt.matchesMode(msg, paramName, mode)
}
