package helper

import com.lorrotor.homgar.api.Business

/** The user's place in the current home. */
object HomeHelper {
    /** 1 when the user owns the current home. */
    @JvmStatic
    fun getOwner(business: Business): Int = business.mHome?.owner ?: 0
}
