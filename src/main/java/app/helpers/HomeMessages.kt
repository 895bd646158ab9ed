package app.helpers

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.Home

/** The home version a change answer carries. */
object HomeMessages {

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
