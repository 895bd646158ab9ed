package support

import com.lorrotor.homgar.api.Business

/** 1 when the user owns the current home. */
fun permissionFlag(business: Business): Int = business.mHome?.owner ?: 0

/** 1 when the user has the manage right in the current home it shares. */
fun sharePermissionFlag(business: Business): Int = business.mHome?.rightCode ?: 0
