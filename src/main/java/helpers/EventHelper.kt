package helpers

import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.msg.EventMsg

/** EventBus messages of the device screens and services: making them. */
object EventHelper {

    /** A "single" message addressed to the screen or service named target. */
    @JvmStatic
    fun createTargetMsg(target: String): EventMsg = UtilityHelper.createEventMsg(target)
}
