package app.helpers

import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.msg.EventMsg

/** Messages to the home screen, and the home version a change answer carries. */
object HomeMessages {

    @JvmStatic
    fun createTargetMsg(target: String): EventMsg = UtilityHelper.createEventMsg(target)

    /**
     * Takes the home version of a change answer (any answer with a homeVersion) into the current
     * home and returns that home, or null when there is no current home or no version.
     */
    @JvmStatic
    fun updateHomeVersion(response: Any?, business: Business): Home? {
        val version = response?.let { readHomeVersion(it) } ?: return null
        business.updateCurrentHomeParamVer(version)
        return business.mHome
    }

    private fun readHomeVersion(response: Any): Long? = try {
        val getter = response.javaClass.getMethod("getHomeVersion")
        (getter.invoke(response) as? Number)?.toLong()
    } catch (e: ReflectiveOperationException) {
        null
    }
}
