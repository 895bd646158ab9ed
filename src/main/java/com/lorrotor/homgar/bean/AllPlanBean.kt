/*
 * Pairs an untyped data value with an Int dataType; companion constants 1 to 5 name its values,
 * defaulting to TYPE_PLAN.
 */
package com.lorrotor.homgar.bean

data class AllPlanBean(
    var data: Any = Any(),
    var dataType: Int = TYPE_PLAN
) {

    companion object {
        const val TYPE_PLAN: Int = 1
        const val TYPE_TIMER: Int = 2
        const val TYPE_ALARM: Int = 3
        const val TYPE_MULTI_ZONE_PLAN: Int = 4
        const val TYPE_LOCAL_PLAN: Int = 5
    }
}
