package helpers

import com.lorrotor.homgar.api.Business

/** The id of the current home, the account the device requests are made under. */
fun account(business: Business): String = business.mHome?.hid ?: ""
